/*
 * Fills back, for each V function, the money amount of the cube cells that match a set of members.
 * The static helpers run in order: contextMembers gives one member per dimension from the context,
 * addParamMembers lays the parameter members over them, and readCell queries and sums.
 * CvtCalculate, VDmCalculate and the list calculations reuse these helpers with a changed member
 * map or cube.
 */
package kd.fi.bcm.business.formula.calculate;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;

/**
 * V: the value of a cell of the context's cube. The members come from the parameters
 * ("shortnumber.member"), the rest from the context (entity, year, period, scenario, currency, process).
 */
public class VCalculate extends AbstractCalculate<VFormula> {

    @Override
    protected void initFormula() {
    }

    @Override
    protected void execCalculate(List<VFormula> formulas) {
        for (VFormula f : formulas) {
            Map<String, String> members = contextMembers(_ctx);
            // When a parameter names an unknown dimension, the function keeps the exception
            // addParamMembers set and is not filled back.
            if (addParamMembers(_ctx.getCubeNumber(), f, f.getParamList(), members)) {
                f.fillBack(readCell(_ctx.getCubeNumber(), members));
            }
        }
    }

    /** The members the context runs for, by dimension number. */
    static Map<String, String> contextMembers(ICalContext ctx) {
        Map<String, String> members = new HashMap<>();
        put(members, DimTypesEnum.ENTITY.getNumber(), ctx.getOrg());
        put(members, DimTypesEnum.YEAR.getNumber(), ctx.getYear());
        put(members, DimTypesEnum.PERIOD.getNumber(), ctx.getPeriod());
        put(members, DimTypesEnum.SCENARIO.getNumber(), ctx.getScenario());
        put(members, DimTypesEnum.CURRENCY.getNumber(), ctx.getCurrency());
        put(members, DimTypesEnum.PROCESS.getNumber(), ctx.getProcess());
        return members;
    }

    private static void put(Map<String, String> members, String dim, String member) {
        // A null or empty context member is left out. That dimension then gets no filter, and
        // readCell sums across all its members.
        if (member != null && !member.isEmpty()) {
            members.put(dim, member);
        }
    }

    /** Adds the "shortnumber.member" parameters; false (with the exception set) when one names no dimension. */
    static boolean addParamMembers(String cube, IFormula f, List<ParamItem> params, Map<String, String> members) {
        Map<String, String> shortNumber2Num = MemberReader.getDimensionShortNumber2NumberMap(cube);
        for (ParamItem item : params) {
            String[] pair = VFormula.splitDimAndMemb(item.toString());
            // A parameter that does not split into exactly a dimension and a member is skipped
            // without an exception.
            if (pair.length != 2) {
                continue;
            }
            // A short number is replaced by its dimension number. A key that is not a short number
            // is kept as given, so a full dimension number also passes the check below.
            String dim = shortNumber2Num.getOrDefault(pair[0], pair[0]);
            if (!shortNumber2Num.containsValue(dim)) {
                f.setException(new InvalidParamException("dimension \"" + pair[0] + "\" not found"));
                return false;
            }
            // A later parameter on the same dimension replaces an earlier one and the context's
            // member.
            members.put(dim, pair[1]);
        }
        return true;
    }

    /** The sum of the cells that have the members, null when there is none. */
    static BigDecimal readCell(String cube, Map<String, String> members) {
        SQLBuilder sql = new SQLBuilder(cube);
        sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        // Every member becomes both a selected field and a filter, so only cells matching all of
        // them are read.
        members.forEach((dim, member) -> {
            sql.addSelectField(dim);
            sql.addFilter(dim, member);
        });
        MDResultSet rs = OlapServiceHelper.queryData(sql);
        // The sum starts as null, so no rows, or only null amounts, give null rather than zero.
        // Amounts 10, null and 5 give 15.
        BigDecimal sum = null;
        while (rs.next()) {
            BigDecimal v = rs.getBigDecimal(FacTabFieldDefEnum.FIELD_MONEY.getField());
            if (v != null) {
                sum = sum == null ? v : sum.add(v);
            }
        }
        return sum;
    }
}
