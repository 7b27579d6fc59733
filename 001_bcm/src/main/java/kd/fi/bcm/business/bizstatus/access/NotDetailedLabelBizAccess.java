/*
 * Locks combinations that touch non-leaf or label-storage members, or an entity flagged as an
 * exchange-rate entity, with exceptions by process, audit trail and change type. The constructor
 * reads the isConInput parameter. doPrePareData judges the fixed dimensions once. When the entity
 * is not fixed, beforeCheckSingle collects each combination's entity number. doCheckSingle judges
 * the row and column members, and on its first need builds the exchange-rate entity set from the
 * numbers collected so far. Call order matters: numbers added after that first build are not
 * queried.
 */
package kd.fi.bcm.business.bizstatus.access;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.report.cache.NoPluginCache;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;

/**
 * description:成员自环境管控-组织维、流程维是非明细/标识未知
 */
public class NotDetailedLabelBizAccess extends AbstractBizStatusAccess {

    public NotDetailedLabelBizAccess(BizStatusContext ctx) {
        super(ctx);
        // Read once per instance; when true, EIRpt with EntityInput is never locked.
        isConInput = ConfigServiceHelper.getBoolParam(_ctx.getQueryCommandInfo().getModelNumber(), "isConInput");

    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.MemberSelfControl.getCode();
    }
    private Set<String> exchangeRateOrgInfo;
    private boolean isNotDetailedLabelForFix = false;
    private boolean isOrgInFix = false;
    private boolean isNotDetailedLabelOrg = false;
    private Set<String> orgNumbers = new HashSet<>(4);
    private IPageCache cache = new NoPluginCache();
    Map<String, DataTypeAcctCacheInfo> datatypemap=new HashMap<>(16);
    private boolean isConInput = false;

    @Override
    protected void doPrePareData() {

        QueryStatusCommandInfo queryCommandInfo =_ctx.getQueryCommandInfo();
        Map<String, String> fixDimension = queryCommandInfo.getFixDimension();

        if (fixDimension.containsKey(DimTypesEnum.ENTITY.getNumber())) {
            // A fixed entity member whose number equals the entity dimension's own number makes
            // the whole view count as non-detailed, so doCheckSingle returns true for every
            // combination.
            if (DimTypesEnum.ENTITY.getNumber().equals(getMemberFromFixDim(DimTypesEnum.ENTITY.getNumber()).getNumber())) {
                isNotDetailedLabelForFix = true;
                stopPreData();
            } else {
                isOrgInFix = true;
                orgNumbers.add(fixDimension.get(DimTypesEnum.ENTITY.getNumber()));
            }

        }

        if (isOrgInFix) {
            // With the entity fixed, only the other fixed dimensions decide the fixed-view flag;
            // the entity's own status is kept separately below.
            isNotDetailedLabelForFix = fixDimension.entrySet()
                    .stream()
                    .filter(f -> !DimTypesEnum.ENTITY.getNumber().equals(f.getKey()))
                    .anyMatch(f -> isLeafOrLabel(f.getKey(), f.getValue()));

            // Kept for per-cell use: the fixed entity's non-detailed status applies to every
            // combination.
            if (isLeafOrLabel(DimTypesEnum.ENTITY.getNumber(), fixDimension.get(DimTypesEnum.ENTITY.getNumber()))) {
                isNotDetailedLabelOrg = true;
            }
        } else {
            // With no fixed entity, every fixed dimension is checked.
            isNotDetailedLabelForFix = fixDimension.entrySet()
                    .stream()
                    .anyMatch(f -> isLeafOrLabel(f.getKey(), f.getValue()));
        }
    }

    @Override
    public void beforeCheckSingle(Map<String, String> comb) {
        // Entity numbers are gathered here only when the entity varies by cell;
        // createOrgIsExchangeRateOrg queries them later.
        if (!isNotDetailedLabelForFix && !isOrgInFix) {
            orgNumbers.add(comb.get(DimTypesEnum.ENTITY.getNumber()));
        }
    }

    @Override
    protected boolean doCheckSingle(Map<String, String> comb) {

        //固定维度有非明细/未标识的或者固定维度有主体维度且主体是对应币种主体 则固定维度就无权限
        if (!isNotDetailedLabelForFix && !isOrgInFixAndExchangeRateOrg()) {

            // Only row and column members count here, so fixed dimensions and null values are
            // dropped.
            Map<String, String> fixDimension = getFixDimension();
            Map<String, String> rowColDimension = comb.entrySet()
                    .stream()
                    .filter(c -> !fixDimension.containsKey(c.getKey()) && c.getValue() != null)
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

            boolean isNotDetailedLabelForRowCol;
            if (isOrgInFix) {
                isNotDetailedLabelForRowCol = rowColDimension
                        .entrySet()
                        .stream()
                        .anyMatch(rc -> {
                            // The Extends dimension is ignored, and only in the fixed-entity
                            // branch.
                            if (rc.getKey().equals("Extends")) {
                                return false;
                            }
                            return isLeafOrLabel(rc.getKey(), rc.getValue());
                        });
            } else {
                // The entity is left out here because its status is judged separately below.
                isNotDetailedLabelForRowCol = rowColDimension
                        .entrySet()
                        .stream()
                        .anyMatch(rc -> !DimTypesEnum.ENTITY.getNumber().equals(rc.getKey())
                                && isLeafOrLabel(rc.getKey(), rc.getValue()));
            }

            if (isNotDetailedLabelForRowCol) {
                return true;
            }
            // Ensures the exchange-rate set exists before the lookup; it is built on the first
            // call only.
            createOrgIsExchangeRateOrg();
            String orgNumber = comb.get(DimTypesEnum.ENTITY.getNumber());
            boolean isExchangeRateOrg = isExchangeRateOrg(orgNumber);
            //行列维度中的主体是对应币种主体，则无权限
            if (isExchangeRateOrg) {
                return true;
            }

            String processNumber = comb.get(DimTypesEnum.PROCESS.getNumber());
            String at = comb.get(DimTypesEnum.AUDITTRIAL.getNumber());
            // Starts from the fixed entity's status and is replaced by the cell's own entity
            // status when the entity is not fixed.
            boolean currOrgisNotDetailedLabel = isNotDetailedLabelOrg;
            if (!isOrgInFix) {
                currOrgisNotDetailedLabel = isLeafOrLabel(DimTypesEnum.ENTITY.getNumber(), comb.get(DimTypesEnum.ENTITY.getNumber()));
            }
            // CSTE, or a CWP-type audit trail, on a non-detailed entity is never locked.
            if ("CSTE".equals(processNumber) || _ctx.getEffCombChecker().getAtCWPNums().contains(at) ) {
                if (currOrgisNotDetailedLabel) {
                    return false;
                }
            }

            // A non-detailed entity can still be unlocked for the special change-type cases of
            // specialCtController.
            if (currOrgisNotDetailedLabel) {
                // 特殊控制逻辑
                if (specialCtController(comb)) return false;
            }

            // 开启isConInput参数时不控制
            if ("EIRpt".equals(processNumber) && "EntityInput".equals(at) && isConInput) return false;
            // EIRpt with EntityInput on a non-detailed entity stays editable only for text cells;
            // datatypemap caches data-type results across calls.
            if ("EIRpt".equals(processNumber) && "EntityInput".equals(at) && currOrgisNotDetailedLabel) {
                DataTypeEnum cellDataType = CellDataTypeUtil.getCellDataType(Long.valueOf(getModelId()),cache,comb,datatypemap);
                return cellDataType != DataTypeEnum.TXT;
            }
            // In every other case, the combination is locked exactly when the entity is
            // non-detailed.
            return currOrgisNotDetailedLabel;
        }
        // A non-detailed fixed view, or a fixed exchange-rate entity, locks every combination.
        return true;
    }

    /**
     * 特殊控制逻辑
     *
     * @param comb 坐标
     */
    private boolean specialCtController(Map<String, String> comb) {
        String processNumber = comb.get(DimTypesEnum.PROCESS.getNumber());
        String atNumber = comb.get(DimTypesEnum.AUDITTRIAL.getNumber());
        String ctNumber = comb.get(DimTypesEnum.CHANGETYPE.getNumber());

        // The change types allowed here are BFLY, BBOY01 and the special change types supplied by
        // the checker.
        Set<String> ctSet = new HashSet<>(16);
        ctSet.add("BFLY");
        ctSet.add("BBOY01");
        ctSet.addAll(_ctx.getEffCombChecker().getSpecialCTNumbers());
        List<String> processList = Arrays.asList("EIRpt", "IRpt");
        // Example: change type BFLY with process IRpt and audit trail EntityInput returns true;
        // the same change type with ERAdj needs the CWP audit trail.
        if (ctSet.contains(ctNumber) && ((processList.contains(processNumber) && "EntityInput".equals(atNumber))
                || ("ERAdj".equals(processNumber) && "CWP".equals(atNumber)))) {
            return true;
        }
        return false;
    }

    /**
     * 固定维度有主体且是对应币种主体
     */
    private boolean isOrgInFixAndExchangeRateOrg() {
        if (isOrgInFix) {
            createOrgIsExchangeRateOrg();
            Map<String, String> fixDimension = getFixDimension();
            return isExchangeRateOrg(fixDimension.get(DimTypesEnum.ENTITY.getNumber()));
        }
        return false;
    }

    /**
     * 成员是否是非明细或标识未知
     */
    public boolean isLeafOrLabel(String dimNumber, String memNum) {

        // Cached per thread under a key of "lf" plus the dimension and member numbers. The value
        // is true when the member has children or uses label storage.
        Boolean isLeaf = ThreadCache.get("lf" + dimNumber + memNum, () -> {
            IDNumberTreeNode member = getMember(dimNumber, memNum);
            return !member.isLeaf() || StorageTypeEnum.LABEL == member.getStorageType();
        });

        return isLeaf;
    }

    /**
     * 是否为对应币种主体
     */
    private boolean isExchangeRateOrg(String orgNumber) {
        String trueNumber = orgNumber;
        // For a number containing an underscore, the segment after the first underscore is used;
        // for example "A_B" gives "B".
        if (trueNumber.contains("_")) {
            trueNumber = orgNumber.split("_")[1];
        }
        return exchangeRateOrgInfo.contains(trueNumber);
    }

    /**
     * 构造对应币种主体
     */
    private void createOrgIsExchangeRateOrg() {
        // Built once per instance from the collected entity numbers, with the same underscore
        // rule. It keeps only entities of the model whose isexchangerate flag is true.
        if (exchangeRateOrgInfo == null) {
            exchangeRateOrgInfo = new HashSet<>();
            QFilter qFilter = new QFilter("model", "=", getModelId());
            Set<String> numbers = new HashSet<>(16);
            orgNumbers
                    .stream()
                    .forEach(number -> {
                        String trueNumber = number;
                        if (number.contains("_")) {
                            trueNumber = number.split("_")[1];
                        }
                        numbers.add(trueNumber);
                    });
            qFilter.and("number", "in", numbers);
            qFilter.and("isexchangerate", "=", true);
            DynamicObjectCollection orgs = QueryServiceHelper.query(SysDimensionEnum.Entity.getMemberTreemodel(), "number,isexchangerate", new QFilter[]{qFilter});
            orgs.forEach(org -> exchangeRateOrgInfo.add(org.getString("number")));
        }
    }

}
