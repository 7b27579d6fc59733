/*
 * For each V_DS function, splits the second parameter on commas into "shortnumber.member" items
 * and lays them over the context's members through VCalculate.addParamMembers. It then fills back
 * a value chosen by MANY: the summed amount from readCell, or the map of matching cells from
 * rows().
 */
package kd.fi.bcm.business.formula.calculate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.formula.model.VDsFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;

/**
 * V_DS: the value of a list (data set) item. The second parameter lists the members as "shortnumber.member" separated by commas; the
 * other members come from the context.
 */
public class VDsCalculate extends AbstractCalculate<VDsFormula> {

    /**
     * False fills back a single summed amount; true fills back the map of matching cells instead.
     */
    private static final boolean MANY = false;

    @Override
    protected void initFormula() {
    }

    @Override
    protected void execCalculate(List<VDsFormula> formulas) {
        for (VDsFormula f : formulas) {
            Map<String, String> members = VCalculate.contextMembers(_ctx);
            List<ParamItem> dims = new ArrayList<>();
            // The first parameter is not read here. With fewer than two parameters no member is
            // added, so only the context's members filter the cells.
            if (f.getParamList().size() > 1) {
                for (String s : f.getParamList().get(1).toString().split(",")) {
                    // Blank pieces are dropped, as from a doubled or trailing comma. For example,
                    // "E.A01, P.B," gives the two items "E.A01" and "P.B".
                    if (!s.trim().isEmpty()) {
                        dims.add(new ParamItem(s.trim()));
                    }
                }
            }
            // An unknown dimension leaves the exception set by addParamMembers and skips the
            // fill-back.
            if (VCalculate.addParamMembers(_ctx.getCubeNumber(), f, dims, members)) {
                f.fillBack(MANY ? rows(members) : VCalculate.readCell(_ctx.getCubeNumber(), members));
            }
        }
    }

    /** The matching cells, members joined by "|" -> value. */
    private Map<String, Object> rows(Map<String, String> members) {
        SQLBuilder sql = new SQLBuilder(_ctx.getCubeNumber());
        sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        members.forEach((dim, member) -> {
            sql.addSelectField(dim);
            sql.addFilter(dim, member);
        });
        return OlapServiceHelper.queryData(sql).asMap();
    }
}
