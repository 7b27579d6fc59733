/*
 * Computes the number of months between a start year-month and an end year-month, given as four
 * arguments: start year, start month, end year and end month. The count is filled back into each
 * formula. getFieldStr resolves each argument from a keyword tied to the context year or period,
 * or from a "key@field" reference into a map stored in the context. If any part cannot be
 * resolved, the result is 0.
 */
package kd.fi.bcm.business.formula.calculate;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.time.temporal.Temporal;
import java.util.List;
import java.util.Map;

import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.model.PnFormula;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

public class PnCalculate extends AbstractCalculate<PnFormula> {
    @Override
    protected void execCalculate(List<PnFormula> formulas) {
        formulas.forEach((formula) -> {
            Long result = 0L;
            ParamList paramList = formula.getParamList();
            String sy = getFieldStr(paramList.get(0).toString());
            String sm = getFieldStr(paramList.get(1).toString());
            String ey = getFieldStr(paramList.get(2).toString());
            String em = getFieldStr(paramList.get(3).toString());
            if (!StringUtils.isEmpty(sy) && !StringUtils.isEmpty(sm) && !StringUtils.isEmpty(ey) && !StringUtils.isEmpty(em)) {
                // Both dates fall on the first of their month, so ChronoUnit.MONTHS counts
                // calendar months: 2023-01 to 2023-06 gives 5, and an end before the start gives a
                // negative count. LocalDate.parse needs at least a four-digit year and a two-digit
                // month, so a month of "3" would throw.
                Temporal startDate = LocalDate.parse(String.format("%s-%s-01", sy, sm));
                Temporal endDate = LocalDate.parse(String.format("%s-%s-01", ey, em));
                result = ChronoUnit.MONTHS.between(startDate, endDate);
            }
            formula.fillBack(result);
        });
    }

    @Override
    protected void initFormula() {
    }

    /**
     * Turns one argument into a year or month string, stripping "FY" from year numbers and "M_M"
     * from month numbers; for example "FY2024" becomes "2024" and "M_M03" becomes "03". Returns
     * null when nothing matches.
     */
    private String getFieldStr(String paramItem) {
        if ("currentYear".equals(paramItem)) {
            IDNumberTreeNode year = MemberReader.findFyMemberById(MemberReader.findModelNumberById(_ctx.getModelId()), _ctx.getYearId());
            if (year != IDNumberTreeNode.NotFoundTreeNode && year.getNumber().startsWith("FY")) {
                return year.getNumber().substring(2);
            }
        } else if ("currentPeriod".equals(paramItem)) {
            IDNumberTreeNode period = MemberReader.findPeriodMemberById(MemberReader.findModelNumberById(_ctx.getModelId()), _ctx.getPeriodId());
            if (period != IDNumberTreeNode.NotFoundTreeNode && period.getNumber().startsWith("M_M")) {
                return period.getNumber().substring(3);
            }
        } else if ("startYear".equals(paramItem)) {
            IDNumberTreeNode year = MemberReader.findFyMemberById(MemberReader.findModelNumberById(_ctx.getModelId()), _ctx.getYearId());
            if (year != IDNumberTreeNode.NotFoundTreeNode && year.getNumber().startsWith("FY")) {
                return year.getNumber().substring(2);
            }
        } else if ("startPeriod".equals(paramItem)) {
            return "01";
        }
        // Keyword cases whose member was not found or lacked the prefix fall through to here. The
        // text before "@" names a context property that must hold a map, and the text after it is
        // the key read from that map.
        if (paramItem.contains("@")) {
            String[] split = paramItem.split("@");
            String model = split[0];
            String dim = split[1];
            Map<String, Object> syIntrRow = (Map<String, Object>) _ctx.getProperty(model);
            Object syStr = syIntrRow.get(dim);
            if (syStr != null && syStr.toString().startsWith("FY")) {
                return syStr.toString().substring(2);
            }
            if (syStr != null && syStr.toString().startsWith("M_M")) {
                return syStr.toString().substring(3);
            }
        }
        return null;
    }
}
