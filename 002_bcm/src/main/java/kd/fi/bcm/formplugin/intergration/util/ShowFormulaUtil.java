package kd.fi.bcm.formplugin.intergration.util;

import java.util.Locale;

import kd.bos.form.FormShowParameter;
import kd.fi.bcm.business.model.formula.Formula;

/** Opening the guide page of a report function. */
public class ShowFormulaUtil {

    /** The page that edits the function's parameters: the member page for V, the report function page otherwise. */
    public static void selectGuidePage(Formula formula, FormShowParameter parameter, Long modelId) {
        if ("v".equalsIgnoreCase(formula.getNumber())) {
            parameter.setFormId("bcm_vformula");
            parameter.setCustomParam("formulanumber", formula.getNumber().toUpperCase(Locale.ENGLISH));
        } else {
            parameter.setFormId("RptFormulaEditPlugin");
        }
        parameter.setCustomParam("KEY_MODEL_ID", modelId);
    }

    /** The formula with its text in lower case, except what stands in quotes (member numbers). */
    public static String formula2LowerCase(String formula) {
        StringBuilder sb = new StringBuilder(formula.length());
        char quote = 0;
        for (char c : formula.toCharArray()) {
            if (quote == 0 && (c == '"' || c == '\'')) {
                quote = c;
            } else if (c == quote) {
                quote = 0;
            }
            sb.append(quote == 0 ? Character.toLowerCase(c) : c);
        }
        return sb.toString();
    }
}
