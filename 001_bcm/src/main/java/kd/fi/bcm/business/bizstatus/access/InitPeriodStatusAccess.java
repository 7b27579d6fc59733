/*
 * Locks opening-balance cells in two modes. When the page fixes currency, entity, scenario, year,
 * period and process, the currency, initialisation-period and first-period facts are computed once
 * in doPrePareData. Otherwise each cell computes them from its own members. Either way the lock
 * applies only when the model has a change-type dimension and the cell's change type is BOP.
 */
package kd.fi.bcm.business.bizstatus.access;

import com.google.common.collect.Table;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.serviceHelper.InitPeriodServiceHelper;
import kd.fi.bcm.business.serviceHelper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.PeriodUtils;

/**
 * 初始化期间业务状态：
 * 模型存在异动维度且异动类型为BOP时，按币种、组织初始化期间及首期判断是否锁定
 */
public class InitPeriodStatusAccess extends AbstractBizStatusAccess {
    /**
     * Set only when all six fixed dimensions exist and both the selected and the local currency
     * resolve; if either is null, neither mode is active and every cell is left unlocked.
     */
    private boolean readyTolockAll=false;
    /**
     * Set when any of the six fixed dimensions is missing, switching to per-cell evaluation.
     */
    private boolean checkSingle=false;
    private boolean isEcOrCnyCurrency;
    private boolean isInitPeriod;
    private boolean isFirstPeriod;

    public InitPeriodStatusAccess(BizStatusContext ctx) {
        super(ctx);
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.InitPeriodControl.getCode();
    }

    @Override
    protected void doPrePareData() {
        if(getFixDimension().containsKey(DimTypesEnum.CURRENCY.getNumber())
                && getFixDimension().containsKey(DimTypesEnum.ENTITY.getNumber())
                && getFixDimension().containsKey(DimTypesEnum.SCENARIO.getNumber())
                && getFixDimension().containsKey(DimTypesEnum.YEAR.getNumber())
                && getFixDimension().containsKey(DimTypesEnum.PERIOD.getNumber())
                && getFixDimension().containsKey(DimTypesEnum.PROCESS.getNumber())){
            // Page-level facts are computed once and reused for every cell.
            isInitPeriod = isInitPeriod();
            isFirstPeriod = isFirstPeriod();
            // 选择的币种
            String selectCurrency = getMemberNumber(DimTypesEnum.CURRENCY.getNumber());
            // 选择的组织的本位币
            String localCurrency = OrgCurrencyServiceHelper.getOrgModelAndCurrency( getMemberFromFixDim(DimTypesEnum.ENTITY.getNumber()).getId(),
                    getMemberNumber(DimTypesEnum.YEAR.getNumber()),
                    getMemberFromFixDim(DimTypesEnum.PERIOD.getNumber()).getId()).getString("currency.number");
            // 选择的是DC币种时，按组织和过程取实际币种
            if(CurrencyEnum.DC.number.equals(selectCurrency)){
                Set<Long> orgIdSet = new HashSet<>(16);
                orgIdSet.add( getMemberFromFixDim(DimTypesEnum.ENTITY.getNumber()).getId());
                Set<String> proNumSet = new HashSet<>(16);
                proNumSet.add(getMemberNumber(DimTypesEnum.PROCESS.getNumber()));
                // The table maps org id and process number to the actual currency; a missing entry
                // yields null and turns off the page-wide mode.
                Table<Long, String, String> currencyTableByOrgIdAndProNum =  TransMemberUtil.getCurrencyTableByOrgIdAndProNum(orgIdSet, proNumSet, getModelId());
                selectCurrency = currencyTableByOrgIdAndProNum.get(getMemberFromFixDim(DimTypesEnum.ENTITY.getNumber()).getId(), getMemberNumber(DimTypesEnum.PROCESS.getNumber()));
            }

            if(selectCurrency != null && localCurrency != null){
                // For example, selected USD with local USD counts as local, and so does selected
                // EC; selected HKD with local USD does not.
                isEcOrCnyCurrency= CurrencyEnum.EC.number.equals(selectCurrency) || selectCurrency.equals(localCurrency);
                readyTolockAll = true;
            }
        }else {
            checkSingle = true;
        }

    }

    @Override
    public boolean doCheckSingle(Map<String, String> comb) {
        if(readyTolockAll){
            // Lock rule traced: local currency, initialisation period and not the first period
            // give false||false||false, so the cell stays open; the same in the first period locks
            // it.
            String changetypeNum = comb.get(DimTypesEnum.CHANGETYPE.getNumber());
            // 仅当模型存在异动维度且异动类型为BOP时判断锁定
            if(MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(getModelId())) && "BOP".equals(changetypeNum)){
                // 非本位币、非初始化期间或首期时锁定
                return !isEcOrCnyCurrency || !isInitPeriod || isFirstPeriod;
            }
        }else if(checkSingle){
            // Per-cell mode reads every member from the combination; the year is passed by number,
            // the entity, scenario and period by id.
            String currency = comb.get(DimTypesEnum.CURRENCY.getNumber());
            String entity = comb.get(DimTypesEnum.ENTITY.getNumber());
            String scenario = comb.get(DimTypesEnum.SCENARIO.getNumber());
            String year = comb.get(DimTypesEnum.YEAR.getNumber());
            String period = comb.get(DimTypesEnum.PERIOD.getNumber());
            String changetype = comb.get(DimTypesEnum.CHANGETYPE.getNumber());
            long orgId=getMemberId(PresetConstant.ENTITY_DIM,entity);
            long scenarioId = getMemberId(PresetConstant.SCENE_DIM,scenario);
            long periodId=getMemberId(PresetConstant.PERIOD_DIM,period);

            // The local currency is looked up for each cell from its org, year number and period.
            String localCurrency = OrgCurrencyServiceHelper.getOrgModelAndCurrency( orgId, year, periodId).getString("currency.number");
            // 选择的是DC币种时，按组织和过程取实际币种
            if(CurrencyEnum.DC.number.equals(currency)){
                String process = comb.get(DimTypesEnum.PROCESS.getNumber());
                Set<Long> orgIdSet = new HashSet<>(16);
                orgIdSet.add(orgId);
                Set<String> proNumSet = new HashSet<>(16);
                proNumSet.add(process);
                currency = TransMemberUtil.getCurrencyTableByOrgIdAndProNum(orgIdSet, proNumSet, getModelId()).get(orgId, process);
            }

            // Here a null local currency only fails the comparison, so the cell can still count as
            // local through EC.
            boolean isEcOrCnyCurrency = CurrencyEnum.EC.number.equals(currency) || (localCurrency != null && localCurrency.equals(currency));
            boolean isInitPeriod = InitPeriodServiceHelper.isInitPeriod(getModelId(), orgId, scenarioId, year, periodId);
            boolean isFirstPeriod = PeriodUtils.isFirstPeriod(period);
            // 仅当模型存在异动维度且异动类型为BOP时判断锁定
            if(MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(getModelId())) && "BOP".equals(changetype)){
                // 非本位币、非初始化期间或首期时锁定
                return !isEcOrCnyCurrency || !isInitPeriod || isFirstPeriod;
            }
        }
        // Reached when neither mode applies, the model has no change-type dimension, or the change
        // type is not BOP.
        return false;
    }

    /**
     * 判断所选年期是否为组织的初始化期间
     * @return true 是初始化期间  false 不是初始化期间
     */
    private boolean isInitPeriod() {
        // 所选组织
        long orgId = getMemberFromFixDim(DimTypesEnum.ENTITY.getNumber()).getId();
        // 所选场景
        long scenarioId = getMemberFromFixDim(DimTypesEnum.SCENARIO.getNumber()).getId();
        // 所选年
        String selectYearNum = getMemberNumber(DimTypesEnum.YEAR.getNumber());
        // 所选期间
        long selectPeriodId = getMemberFromFixDim(DimTypesEnum.PERIOD.getNumber()).getId();
        return InitPeriodServiceHelper.isInitPeriod(getModelId(),orgId,scenarioId,selectYearNum,selectPeriodId);
    }

    /**
     * 判断所选期间是否为首期
     *
     * @return true 所选期间是首期  false 所选期间是非首期
     */
    private boolean isFirstPeriod() {
        String selectPeriodNum = getMemberNumber(DimTypesEnum.PERIOD.getNumber());
        // Judged only from the period member number.
        return PeriodUtils.isFirstPeriod(selectPeriodNum);
    }
}
