/*
 * Builds one registration map per entry of the fixed function list, in list order, from the
 * formula definition loaded by that number. Each map always carries the name, a return type of 1
 * and a description map. When a definition is found, it supplies the argument count, any minimum
 * argument count and the description text. Otherwise the description stays empty and no argument
 * count is set, except for V.
 */
package kd.fi.bcm.formplugin.invest.sheet.formula;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.RegisterCustomFormulaMethod;

/** The functions the investment sheet template registers with the spread: those the sheet's formula handlers compute. */
public class InvestFormulaRegisterHelper {
    private static final String[] FUNCTIONS = {"V", "P", "ESP"};

    public static List<Map<String, Object>> getRegisterInvestFormulaList(Long modelId) {
        List<Map<String, Object>> list = new ArrayList<>(FUNCTIONS.length);
        for (String name : FUNCTIONS) {
            Formula f = ResourcesLoaderUtil.getFormulaByNumber(name);
            Map<String, Object> formula = new HashMap<>(4);
            formula.put(RegisterCustomFormulaMethod.FORMULANAME.k(), name);
            formula.put(RegisterCustomFormulaMethod.RETURENTYPE.k(), 1);
            Map<String, Object> description = new HashMap<>(2);
            if (f != null) {
                // A definition with no parameter list registers zero arguments.
                formula.put(RegisterCustomFormulaMethod.ARGSNUM.k(), f.getParam() == null ? 0 : f.getParam().size());
                if (f.getMinArgs() != null) {
                    formula.put("minArgs", f.getMinArgs());
                }
                description.put(RegisterCustomFormulaMethod.DESCRIPTION.k(), f.getName());
                description.put(RegisterCustomFormulaMethod.PARAMETERS.k(), f.getParam());
            }
            // For V with a real model id, the number of dimension rows of the model replaces the
            // definition's count; a null or 0 id keeps the definition's count.
            if ("V".equals(name) && modelId != null && modelId != 0L) {
                // V takes one argument per dimension of the model.
                formula.put(RegisterCustomFormulaMethod.ARGSNUM.k(),
                        QueryServiceHelper.query("bcm_dimension", "id", new QFilter[]{new QFilter("model", "=", modelId)}).size());
            }
            formula.put(RegisterCustomFormulaMethod.DESCRIPTIONIFNO.k(), description);
            list.add(formula);
        }
        return list;
    }
}
