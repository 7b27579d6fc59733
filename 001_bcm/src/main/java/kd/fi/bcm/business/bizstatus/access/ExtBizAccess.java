/*
 * Flags each cell for the external-business status unless it falls into one of the open input
 * cases. doPrePareData records once whether the page's fixed entity is a non-leaf or label member.
 * doCheckSingle needs seven fixed dimensions. It compares the cell's process, audit trail and
 * currency with its entity's currency and with the org's auto-convert rate setting.
 */
package kd.fi.bcm.business.bizstatus.access;

import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.convert.query.ExchangeQueryService;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;

public class ExtBizAccess extends AbstractBizStatusAccess {
    /**
     * True when the fixed entity is a non-leaf or label member, as reported by isLeafOrLabel.
     */
    private boolean isNotDetailedLabelOrg =false;

    /**
     * Audit trail members that count as input for the open cases.
     */
    private static Set<String> inputATs = Sets.newHashSet("EntityInput","DataCollection");

    public ExtBizAccess(BizStatusContext ctx) {
        super(ctx);
    }

    @Override
    protected void doPrePareData() {
        QueryStatusCommandInfo queryCommandInfo = _ctx.getQueryCommandInfo();
        Map<String, String> fixDimension = queryCommandInfo.getFixDimension();
        if(isLeafOrLabel(DimTypesEnum.ENTITY.getNumber(),fixDimension.get(DimTypesEnum.ENTITY.getNumber()))){
            isNotDetailedLabelOrg =true;
        }
    }

    @Override
    protected boolean doCheckSingle(Map<String, String> comb) {
        QueryStatusCommandInfo queryCommandInfo = _ctx.getQueryCommandInfo();
        Map<String, String> fixDimension = queryCommandInfo.getFixDimension();
        // Without all seven fixed dimensions no cell is flagged.
        if (fixDimension.containsKey(DimTypesEnum.ENTITY.getNumber())
            && fixDimension.containsKey(DimTypesEnum.SCENARIO.getNumber())
            && fixDimension.containsKey(DimTypesEnum.YEAR.getNumber())
            && fixDimension.containsKey(DimTypesEnum.PERIOD.getNumber())
            && fixDimension.containsKey(DimTypesEnum.CURRENCY.getNumber())
            && fixDimension.containsKey(DimTypesEnum.PROCESS.getNumber())
            && fixDimension.containsKey(DimTypesEnum.AUDITTRIAL.getNumber())) {
            Long orgId = getMemberId(DimTypesEnum.ENTITY.getNumber());
            Long sceneId = getMemberId(DimTypesEnum.SCENARIO.getNumber());
            Long yearId = getMemberId(DimTypesEnum.YEAR.getNumber());
            Long periodId = getMemberId(DimTypesEnum.PERIOD.getNumber());
            String currencyNum = getFixDimension().get(DimTypesEnum.CURRENCY.getNumber());
            // DC and EC are replaced by the cell's currency member; any other fixed currency is
            // used as is.
            if (currencyNum.equals("DC") || currencyNum.equals("EC")){
                currencyNum=comb.get(DimTypesEnum.CURRENCY.getNumber());
            }
            //查询汇率的折算方法
            boolean isAutoConvert = (Boolean) ExchangeQueryService.queryOrgRate(getModelId(), orgId, sceneId, yearId, periodId).get("isautoconvert");
            String processNumber = comb.get(DimTypesEnum.PROCESS.getNumber());
            String at= comb.get(DimTypesEnum.AUDITTRIAL.getNumber());
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(_ctx.getQueryCommandInfo().getModelNumber(), comb.get(DimTypesEnum.ENTITY.getNumber()));
            // Compared with the currency of the cell's own entity, not the fixed one.
            boolean isEC = currencyNum.equals(orgNode.getCurrency());
            boolean isPOrg = this.isNotDetailedLabelOrg;
            boolean isInMerge = _ctx.getQueryCommandInfo().isBizGroupInMerge();
            // Open cases, which return false: EIRpt in the entity's currency, or IRpt in another
            // currency without auto-conversion, both with an input audit trail. For a non-leaf or
            // label entity they apply only outside group merge. For example, a leaf entity with
            // process IRpt, audit trail DataCollection, a foreign currency and no auto-conversion
            // stays open.
            if (!isPOrg && "EIRpt".equals(processNumber) && isEC && inputATs.contains(at)
                ) {
                return false;
            }
            if (isPOrg && "EIRpt".equals(processNumber) && isEC && inputATs.contains(at)
                && !isInMerge) {
                return false;
            }
            if (!isPOrg && "IRpt".equals(processNumber) && !isEC && inputATs.contains(at) && !isAutoConvert) {
                return false;
            }
            if (isPOrg && "IRpt".equals(processNumber) && !isEC && inputATs.contains(at) && !isAutoConvert
                && !isInMerge) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Cached per thread under lf plus dimension and member number, e.g. lfEntityE01; true for a
     * non-leaf member or one stored as a label.
     */
    public boolean isLeafOrLabel(String dimNumber, String memNum) {
        return ThreadCache.get("lf"+dimNumber+memNum, () -> {
            IDNumberTreeNode member = getMember(dimNumber, memNum);
            return !member.isLeaf() || StorageTypeEnum.LABEL == member.getStorageType();
        });
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.ExtBizControl.getCode();
    }
}
