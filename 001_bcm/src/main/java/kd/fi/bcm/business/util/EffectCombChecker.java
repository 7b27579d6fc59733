package kd.fi.bcm.business.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.dimension.DataFromEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;

/**
 * Which process / audit trail combinations of a model take data entered in a report. The members'
 * "datasource" (1 report entry, 2 journal, 3 table adjustment) says how data may enter them; the
 * audit trails under CWP (consolidation working papers) are entered only through ERAdj, and in the
 * report application also through the entity input processes.
 */
public class EffectCombChecker {

    private static final String CWP = "CWP";
    private static final String CWP_PROCESS = "ERAdj";
    private static final Set<String> RPT_WP_PROCESSES = new HashSet<>();

    static {
        RPT_WP_PROCESSES.add("EIRpt");
        RPT_WP_PROCESSES.add("IRpt");
    }

    private final long modelId;
    private Map<String, String> processDataSource;
    private Map<String, String> auditTrailDataSource;
    private Set<String> atCWPNums;
    private Set<String> specialCTNumbers;

    public EffectCombChecker(long modelId) {
        this.modelId = modelId;
    }

    /** True for a CWP audit trail with the process that enters working paper adjustments (ERAdj). */
    public boolean checkCWP(String bpNum, String atNum) {
        return CWP_PROCESS.equals(bpNum) && getAtCWPNums().contains(atNum);
    }

    /** True for a CWP audit trail with an entity input process, which the report application enters. */
    public boolean checkWPforRpt(String bpNum, String atNum) {
        return bpNum != null && RPT_WP_PROCESSES.contains(bpNum) && getAtCWPNums().contains(atNum);
    }

    /** True when the audit trail takes data entered in a report. */
    public boolean checkAtCanWrite(String atNum) {
        return hasSource(getAuditTrailDataSource().get(atNum), DataSourceEnum.REPORTENTRY);
    }

    /**
     * True when the process takes data entered in a report: for a leaf org a report entry process,
     * for a parent org (whose data is consolidated) one that also takes table adjustments.
     */
    public boolean checkBpCanWrite(boolean isLeaf, String bpNum) {
        String source = getProcessDataSource().get(bpNum);
        if (isLeaf) {
            return hasSource(source, DataSourceEnum.REPORTENTRY);
        }
        return hasSource(source, DataSourceEnum.REPORTENTRY) && hasSource(source, DataSourceEnum.TABLEADJUSTMENT);
    }

    /** CWP and the audit trails under it. */
    public Set<String> getAtCWPNums() {
        if (atCWPNums == null) {
            Set<String> nums = new HashSet<>();
            if (MemberReader.isExistAuditTrailDimension(modelId)) {
                IDNumberTreeNode cwp = MemberReader.findMemberByNumber(modelId, SysDimensionEnum.AuditTrail.getNumber(), CWP);
                if (cwp != null && cwp != IDNumberTreeNode.NotFoundTreeNode) {
                    nums.add(cwp.getNumber());
                    cwp.getAllChildren().forEach(c -> nums.add(c.getNumber()));
                }
            }
            atCWPNums = nums;
        }
        return atCWPNums;
    }

    /** The change types (not merged) that take their value from the previous period, like the openings. */
    public Set<String> getSpecialCTNumbers() {
        if (specialCTNumbers == null) {
            Set<String> nums = new HashSet<>();
            if (MemberReader.isExistChangeTypeDimension(modelId)) {
                QFilter filter = new QFilter("model", "=", modelId)
                        .and("ismerge", "=", Boolean.FALSE)
                        .and("datafrom", "!=", String.valueOf(DataFromEnum.NULL.getValue()));
                QueryServiceHelper.query("bcm_changetypemembertree", "number", filter.toArray())
                        .forEach(row -> nums.add(row.getString("number")));
            }
            specialCTNumbers = nums;
        }
        return specialCTNumbers;
    }

    private Map<String, String> getProcessDataSource() {
        if (processDataSource == null) {
            processDataSource = dataSources("bcm_processmembertree");
        }
        return processDataSource;
    }

    private Map<String, String> getAuditTrailDataSource() {
        if (auditTrailDataSource == null) {
            auditTrailDataSource = dataSources("bcm_audittrialmembertree");
        }
        return auditTrailDataSource;
    }

    private Map<String, String> dataSources(String entity) {
        Map<String, String> map = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "number,datasource", new QFilter("model", "=", modelId).toArray())) {
            map.put(row.getString("number"), row.getString("datasource"));
        }
        return map;
    }

    private static boolean hasSource(String dataSource, DataSourceEnum source) {
        return dataSource != null && dataSource.contains(source.getOIndex());
    }
}
