package kd.fi.bcm.business.convert.convertor;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.business.convert.factor.CvtEquation;
import kd.fi.bcm.business.convert.factor.CvtFactor;
import kd.fi.bcm.business.convert.factor.CvtFactorExpress;
import kd.fi.bcm.business.convert.factor.CvtFactorFactory;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.IMDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.CvtFactorEnum;

/**
 * Converts profit and loss and cash flow accounts on a year to date basis: the converted year to date
 * amount is the year to date amount at the current rate, so the period's converted amount follows as
 * the difference to the previous period.
 */
public class LossOrCashFlowAcctConvertor4YDT extends AbstractConvertor {

    public LossOrCashFlowAcctConvertor4YDT(ICvtContext ctx) {
        super(ctx);
    }

    @Override
    protected String[] getAccountTypeEnumFilterVals() {
        return new String[]{AccountTypeEnum.LOSS.index, AccountTypeEnum.CASHFLOW.index};
    }

    @Override
    protected boolean willGoBizConvertLogic() {
        return true;
    }

    @Override
    protected CvtEquation genEquation(String[] params) {
        CvtFactor left = CvtFactorFactory.instance(CvtFactorEnum.PeriodYDTCvtAmount, params);
        CvtFactorExpress right = new CvtFactorExpress(CvtFactorFactory.instance(CvtFactorEnum.PeriodYDTAmount, params));
        right.multiply(CvtFactorFactory.instance(CvtFactorEnum.Rate, params));
        return new CvtEquation(left, right);
    }

    /**
     * Clears the target cells of the period the run did not produce: every stored target cell of the
     * converted scope whose key is not among the collected values is added with a null value. With
     * includeGenerated, the produced cells are cleared as well.
     */
    protected void resetGenData2Null(boolean includeGenerated) {
        List<String> crossDims = getFilterFields();
        Set<String> produced = new HashSet<>(saveValPairs.size());
        if (!includeGenerated) {
            saveValPairs.forEach(p -> produced.add(String.join("|", p.p1)));
        } else {
            saveValPairs.clear();
        }
        SQLBuilder sql = buildSQL(false);
        sql.replaceOrAddFilter(PresetConstant.CURRENCY_DIM, _ctx.getCvtCurrencyVo().number);
        sql.replaceOrAddFilter(PresetConstant.FY_DIM, _ctx.getCvtYearVo().number);
        sql.replaceOrAddFilter(PresetConstant.PERIOD_DIM, _ctx.getCvtPeriodVo().number);
        if (!checkHasAcctFilter(sql)) {
            return;
        }
        IMDResultSet rs = OlapServiceHelper.queryData(sql);
        rs.beforeFirst();
        while (rs.next()) {
            String[] key = new String[crossDims.size()];
            for (int i = 0; i < key.length; i++) {
                key[i] = rs.getString(crossDims.get(i));
            }
            if (produced.add(String.join("|", key))) {
                saveValPairs.add(Pair.onePair(key, null));
            }
        }
    }
}
