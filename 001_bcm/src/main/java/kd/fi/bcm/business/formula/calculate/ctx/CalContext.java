package kd.fi.bcm.business.formula.calculate.ctx;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * The context of a calculation: the model (cube) and the organisation, year, period, scenario and
 * currency members it runs for. Ids are read from the members when asked, unless given.
 */
public class CalContext extends AbstractCalContext {

    private final String org;
    private final String year;
    private final String period;
    private final String scenario;
    private final String currency;
    private Long modelId;
    private Long yearId;
    private Long periodId;
    private Long scenarioId;
    private String commonDimension;
    private String process;
    private List<String> processList = new ArrayList<>();
    private Map<String, Long> bpNumber2Id;

    public CalContext() {
        this(null, null, null, null, null, null);
    }

    public CalContext(String cubeNumber, String org, String year, String period, String scenario, String currency) {
        super(cubeNumber);
        this.org = org;
        this.year = year;
        this.period = period;
        this.scenario = scenario;
        this.currency = currency;
    }

    /**
     * A context for several organisations (number, id) in one process, without a currency: the first
     * organisation is the context's; all their ids are the "orgIds" property, the process's id "processIds"
     * (a scheduled check, ChkCheckServiceHelper.intelligentScheduleCheck, checks each of them in a context of its own).
     * The list is typed Object so that a null third argument still picks the constructor above.
     */
    @SuppressWarnings("unchecked")
    public CalContext(String cubeNumber, String process, Object orgList, String year, String period, String scenario) {
        this(cubeNumber, firstOrg((List<Pair<String, Long>>) orgList), year, period, scenario, null);
        List<Pair<String, Long>> orgs = (List<Pair<String, Long>>) orgList;
        this.process = process;
        this.processList.add(process);
        List<Long> orgIds = new ArrayList<>(orgs.size());
        orgs.forEach(o -> orgIds.add(o.p2));
        setProperty("orgIds", orgIds);
        List<Long> processIds = new ArrayList<>(1);
        Long processId = idOf(DimTypesEnum.PROCESS.getNumber(), process);
        if (processId != null) {
            processIds.add(processId);
        }
        setProperty("processIds", processIds);
    }

    /** A context given by ids, without an organisation or currency. */
    public CalContext(String cubeNumber, Long modelId, Long yearId, Long periodId, Long scenarioId) {
        this(cubeNumber, null, yearId == null ? null : MemberReader.findFyMemberById(cubeNumber, yearId).getNumber(),
                periodId == null ? null : MemberReader.findPeriodMemberById(cubeNumber, periodId).getNumber(),
                scenarioId == null ? null : MemberReader.findScenaMemberById(cubeNumber, scenarioId).getNumber(), null);
        this.modelId = modelId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.scenarioId = scenarioId;
    }

    private static String firstOrg(List<Pair<String, Long>> orgs) {
        return orgs.isEmpty() ? null : orgs.get(0).p1;
    }

    private Long idOf(String dim, String number) {
        if (number == null || getCubeNumber() == null) {
            return null;
        }
        IDNumberTreeNode node = MemberReader.findMemberByNumber(getCubeNumber(), dim, number);
        return node == IDNumberTreeNode.NotFoundTreeNode ? null : node.getId();
    }

    @Override
    public String getYear() {
        return year;
    }

    @Override
    public String getPeriod() {
        return period;
    }

    @Override
    public String getOrg() {
        return org;
    }

    @Override
    public String getScenario() {
        return scenario;
    }

    @Override
    public String getCurrency() {
        return currency;
    }

    @Override
    public String getCommonDimension() {
        return commonDimension;
    }

    @Override
    public void setCommonDimension(String val) {
        this.commonDimension = val;
    }

    @Override
    public Long getModelId() {
        if (modelId == null && getCubeNumber() != null) {
            modelId = MemberReader.findModelIdByNum(getCubeNumber());
        }
        return modelId;
    }

    @Override
    public Long getYearId() {
        return yearId != null ? yearId : idOf(DimTypesEnum.YEAR.getNumber(), year);
    }

    @Override
    public Long getPeriodId() {
        return periodId != null ? periodId : idOf(DimTypesEnum.PERIOD.getNumber(), period);
    }

    @Override
    public Long getOrgId() {
        return idOf(DimTypesEnum.ENTITY.getNumber(), org);
    }

    @Override
    public Long getScenarioId() {
        return scenarioId != null ? scenarioId : idOf(DimTypesEnum.SCENARIO.getNumber(), scenario);
    }

    @Override
    public Long getCurrencyId() {
        return idOf(DimTypesEnum.CURRENCY.getNumber(), currency);
    }

    @Override
    public List<String> getProcessList() {
        return processList;
    }

    @Override
    public void setProcessList(List<String> processList) {
        this.processList = processList;
    }

    @Override
    public String getProcess() {
        return process;
    }

    @Override
    public void setProcess(String process) {
        this.process = process;
    }

    @Override
    public Map<String, Long> getBpNumber2Id() {
        return bpNumber2Id;
    }

    @Override
    public void setBpNumber2Id(Map<String, Long> bpNumber2Id) {
        this.bpNumber2Id = bpNumber2Id;
    }

    /** True once a check's preparation has run on the context (it maps the process numbers to their ids). */
    @Override
    public boolean isFilled() {
        return bpNumber2Id != null;
    }
}
