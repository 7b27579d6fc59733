/*
 * Builds, once and in the constructor, the context for generating internal-trade adjustment
 * entries. It reads the model's flags, resolves the merge org and the scenario, year, period and
 * currency members into id/number pairs, maps the model's dimensions by number, and collects the
 * long numbers of the orgs in scope. initModeInfo must run before initEntityVersion, because it
 * sets mergeOrgLongNumber and entity, which the org query and the no-merge filter read. After
 * construction, getters and setters only expose or replace values; nothing is recomputed.
 */
package kd.fi.bcm.business.innertrade.adjust;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.MergeControlHelper;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 分录生成上下文
 */
public class AdjustICContext {

    private Long modelId;
    private Long mergeOrgId;
    private String mergeOrgNumber;
    private String mergeOrgLongNumber;
    private Long yearId;
    private Long periodId;
    private Long scenarioId;
    private Long currencyId;
    private Long templateId;
    private boolean existAuditTrail;
    private boolean existChangeType;
    private boolean isSpptdatasort;
    private boolean isSpptmultrule;
    private boolean existsMyCompanyDim;
    /**
     * Long numbers ("!"-separated paths) of the orgs in scope, including the merge org itself. It
     * is replaced wholesale in initEntityVersion.
     */
    private Set<String> entityVersion = new HashSet<>(16);
    /**
     * Dimension rows keyed by dimension number.
     */
    private Map<String, DynamicObject> allDims = new HashMap<>(16);

    // 基础成员对象
    private Pair<Long, String> model;
    private Pair<Long, String> scenario;
    private Pair<Long, String> year;
    private Pair<Long, String> period;
    private Pair<Long, String> currency;
    /**
     * Holds the merge org's id, number and long number (p1, p2, p3).
     */
    private Tuple<Long, String, String> entity;

    public AdjustICContext(Long modelId, Long mergeOrgId, Long yearId, Long periodId, Long scenarioId, Long currencyId, Long templateId) {
        this.modelId = modelId;
        this.mergeOrgId = mergeOrgId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.scenarioId = scenarioId;
        this.currencyId = currencyId;
        this.templateId = templateId;

        // Must come first: it fills mergeOrgLongNumber and entity. Without it, the org filter
        // below would match "null!%" and entity.p3 would throw a NullPointerException.
        initModeInfo();
        initAllDims();
        initEntityVersion();
    }

    // 初始化组织维度版本
    private void initEntityVersion() {
        // Selects the model's orgs that are inner orgs, or also non-leaf orgs outside HwApp, and
        // that are not exchange-rate members.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", modelId);
        QFilter qFilter = new QFilter("isinnerorg", "=", true);
        if (!ConfigServiceHelper.isHwApp()) {//非HwApp时，非末级组织也要取
            qFilter.or("isleaf", "=", false);
        }
        qfBuilder.add(qFilter);
        qfBuilder.add("isexchangerate", "=", false);
        // A prefix match on the long number plus separator, so all descendants qualify; the merge
        // org itself is added below.
        qfBuilder.add("longnumber", "like", mergeOrgLongNumber + "!%");
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_entitymembertree", "id, longnumber, number",
                qfBuilder.toArray());

        // The year's number, not its id, is what the versioning filter takes. doc is read
        // afterwards, so only rows still in it reach entityVersion.
        IDNumberTreeNode yearMember = MemberReader.findMemberById(modelId, "bcm_fymembertree", yearId);
        EntityVersioningUtil.filterOrgOnCheck(doc, modelId, yearMember.getNumber(), periodId);
        // Collected into a set, so duplicate long numbers collapse.
        entityVersion = doc.stream().map(e -> e.getString("longnumber")).collect(Collectors.toSet());

        // 添加合并本级组织
        entityVersion.add(mergeOrgLongNumber);

        // A null or empty result leaves entityVersion as is. Both removeIf calls mutate
        // collections in place, including the set returned by the helper.
        Set<String> noMergeNums = MergeControlHelper.getNoMergeByNumber(modelId, scenarioId, yearId, periodId);
        if (noMergeNums != null && noMergeNums.size() > 0) {
            // Numbers that are segments of the merge org's own long number are never excluded, so
            // the merge org and its ancestors stay in.
            noMergeNums.removeIf(num -> ("!" + entity.p3 + "!").contains("!" + num + "!"));
            // Segment match: a remaining number "K" removes every long number with "K" as a segment,
            // which takes out that org and all its descendants.
            entityVersion.removeIf(longNum -> noMergeNums.stream().anyMatch(num -> ("!" + longNum + "!").contains("!" + num + "!")));
        }
    }

    /**
     * modelId must name an existing bcm_model row, because the queried row is used without a null
     * check.
     */
    private void initModeInfo() {
        QFilter modelFilter = new QFilter("id", "=", modelId);
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model",
                "id,number,shownumber,isspptmultrule, isspptdatasort, defineddim",
                        new QFilter[] {modelFilter});
        this.existAuditTrail = MemberReader.isExistAuditTrailDimension(model.getLong("id"));
        this.existChangeType = MemberReader.isExistChangeTypeDimension(model.getLong("id"));
        this.isSpptdatasort = model.getBoolean("isspptdatasort");
        this.isSpptmultrule = model.getBoolean("isspptmultrule");
        this.existsMyCompanyDim = DimensionServiceHelper.existsMyCompanyDim(model.getLong("id"));
        IDNumberTreeNode orgMember = MemberReader.findMemberById(modelId, "bcm_entitymembertree", mergeOrgId);
        // An id of -1 means the merge org is not a member of the model's org dimension. This is
        // reported as a KDBizException carrying the id.
        if (orgMember.getId() == -1){
            throw new KDBizException(String.format(ResManager.loadKDString("组织维度未找到组织成员：%s", "AdjustICContext_01", "fi-bcm-business"),mergeOrgId));
        }
        this.mergeOrgNumber = orgMember.getNumber();
        this.mergeOrgLongNumber = orgMember.getLongNumber();
        // initEntityVersion reads p3 of this tuple to spare the merge org's own path segments.
        this.entity = new Tuple<Long, String, String>(this.mergeOrgId, this.mergeOrgNumber, this.mergeOrgLongNumber);

        // 初始化基础信息
        this.model = Pair.onePair(modelId, model.getString("shownumber"));
        // The scenario, year, period and currency pairs take their ids from the found nodes.
        // Unlike the org, these are not checked for -1.
        IDNumberTreeNode scenNode = MemberReader.findMemberById(modelId, "bcm_scenemembertree", scenarioId);
        this.scenario = Pair.onePair(scenNode.getId(), scenNode.getNumber());
        IDNumberTreeNode fyNode = MemberReader.findMemberById(modelId, "bcm_fymembertree", yearId);
        this.year = Pair.onePair(fyNode.getId(), fyNode.getNumber());
        IDNumberTreeNode periodNode = MemberReader.findMemberById(modelId, "bcm_periodmembertree", periodId);
        this.period = Pair.onePair(periodNode.getId(), periodNode.getNumber());
        IDNumberTreeNode curNode = MemberReader.findMemberById(modelId, "bcm_currencymembertree", currencyId);
        this.currency = Pair.onePair(curNode.getId(), curNode.getNumber());


    }

    /**
     * The rows are sorted by dseq, but that order is lost in the HashMap. Collectors.toMap throws
     * IllegalStateException if two dimensions share a number.
     */
    private void initAllDims() {
        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "id, number, shortnumber, fieldmapped, issysdimension",
                new QFBuilder().add("model", "=", getModelId()).toArray(), "dseq");
        this.allDims = dims.stream().collect(Collectors.toMap(e -> e.getString("number"), e -> e));
    }

    /**
     * Returns the live map, so changes made by callers show here.
     */
    public Map<String, DynamicObject> getAllDims() {
        return allDims;
    }

    public void setAllDims(Map<String, DynamicObject> allDims) {
        this.allDims = allDims;
    }

    public Long getModelId() {
        return modelId;
    }

    /**
     * Setters replace only their own field. Changing modelId here does not reload allDims,
     * entityVersion or the member pairs.
     */
    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public boolean isExistAuditTrail() {
        return existAuditTrail;
    }

    public void setExistAuditTrail(boolean existAuditTrail) {
        this.existAuditTrail = existAuditTrail;
    }


    public boolean isExistChangeType() {
        return existChangeType;
    }

    public void setExistChangeType(boolean existChangeType) {
        this.existChangeType = existChangeType;
    }

    public boolean isSpptdatasort() {
        return isSpptdatasort;
    }

    public void setSpptdatasort(boolean spptdatasort) {
        isSpptdatasort = spptdatasort;
    }

    public boolean isSpptmultrule() {
        return isSpptmultrule;
    }

    public void setSpptmultrule(boolean spptmultrule) {
        isSpptmultrule = spptmultrule;
    }



    public boolean isExistsMyCompanyDim() {
        return existsMyCompanyDim;
    }

    public void setExistsMyCompanyDim(boolean existsMyCompanyDim) {
        this.existsMyCompanyDim = existsMyCompanyDim;
    }

    public Long getMergeOrgId() {
        return mergeOrgId;
    }

    public void setMergeOrgId(Long mergeOrgId) {
        this.mergeOrgId = mergeOrgId;
    }

    public String getMergeOrgNumber() {
        return mergeOrgNumber;
    }

    public void setMergeOrgNumber(String mergeOrgNumber) {
        this.mergeOrgNumber = mergeOrgNumber;
    }

    public String getMergeOrgLongNumber() {
        return mergeOrgLongNumber;
    }

    public void setMergeOrgLongNumber(String mergeOrgLongNumber) {
        this.mergeOrgLongNumber = mergeOrgLongNumber;
    }

    public Long getYearId() {
        return yearId;
    }

    public void setYearId(Long yearId) {
        this.yearId = yearId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    /**
     * Returns the live set, not a copy.
     */
    public Set<String> getEntityVersion() {
        return entityVersion;
    }

    public void setEntityVersion(Set<String> entityVersion) {
        this.entityVersion = entityVersion;
    }

    public Long getScenarioId() {
        return scenarioId;
    }

    public void setScenarioId(Long scenarioId) {
        this.scenarioId = scenarioId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Pair<Long, String> getModel() {
        return model;
    }

    public void setModel(Pair<Long, String> model) {
        this.model = model;
    }

    public Pair<Long, String> getScenario() {
        return scenario;
    }

    public void setScenario(Pair<Long, String> scenario) {
        this.scenario = scenario;
    }

    public Pair<Long, String> getYear() {
        return year;
    }

    public void setYear(Pair<Long, String> year) {
        this.year = year;
    }

    public Pair<Long, String> getPeriod() {
        return period;
    }

    public void setPeriod(Pair<Long, String> period) {
        this.period = period;
    }

    public Pair<Long, String> getCurrency() {
        return currency;
    }

    public void setCurrency(Pair<Long, String> currency) {
        this.currency = currency;
    }

    public Tuple<Long, String, String> getEntity() {
        return entity;
    }

    public void setEntity(Tuple<Long, String, String> entity) {
        this.entity = entity;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }
}
