package kd.fi.bcm.business.convert.factor;

import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.business.sql.MDResultSetMetaData;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.util.PeriodUtils;

/**
 * Points a factor's members at the cell it stands for: converted amounts and rates are read in the
 * target currency, other amounts in the source currency; previous-period factors move year and period
 * back one period; converted amounts go to the conversion audit trail when one is set.
 */
public class CvtFactorParser {
    private CvtFactorParser() {
    }

    public static void parseParamsByFactor(CvtFactor factor, MDResultSetMetaData metadata, ICvtContext ctx) {
        if (factor == null) {
            return;
        }
        String[] params = factor.getParams();
        int currIdx = index(metadata, PresetConstant.CURRENCY_DIM, params);
        if (currIdx >= 0) {
            params[currIdx] = factor.isCvtAmount() || factor.isRate() ? ctx.getCvtCurrencyVo().number : ctx.getSrcCurrencyVo().number;
        }
        int atIdx = index(metadata, PresetConstant.AUDITTRIAL_DIM, params);
        if (atIdx >= 0 && factor.isCvtAmount() && ctx.getConvertAudittrial() != null) {
            params[atIdx] = ctx.getConvertAudittrial();
        }
        int yearIdx = index(metadata, PresetConstant.FY_DIM, params);
        int periodIdx = index(metadata, PresetConstant.PERIOD_DIM, params);
        if (yearIdx >= 0 && periodIdx >= 0) {
            if (factor.isPrevious()) {
                String[] last = PeriodUtils.getLastPeriodIncludeYear(ctx.getModelVo().number, ctx.getCvtYearVo().number,
                        ctx.getCvtPeriodVo().number, true);
                if (last != null && last.length > 1 && last[0] != null && last[1] != null) {
                    params[yearIdx] = last[0];
                    params[periodIdx] = last[1];
                }
            } else {
                params[yearIdx] = ctx.getCvtYearVo().number;
                params[periodIdx] = ctx.getCvtPeriodVo().number;
            }
        }
    }

    private static int index(MDResultSetMetaData metadata, String dim, String[] params) {
        int i = metadata.getColIndex(dim);
        return i >= 0 && i < params.length ? i : -1;
    }
}
