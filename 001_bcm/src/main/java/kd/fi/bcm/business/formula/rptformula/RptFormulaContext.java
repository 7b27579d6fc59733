package kd.fi.bcm.business.formula.rptformula;

import java.util.Locale;

/**
 * A report information formula of a cell, rptinfo("field") or rptdate("field"): the field of the
 * report of the template and group.
 */
public class RptFormulaContext {

    private final String formula;
    private final Long templateId;
    private final String groupId;

    public RptFormulaContext(String formula, Long templateId, String groupId) {
        this.formula = formula;
        this.templateId = templateId;
        this.groupId = groupId;
    }

    /** The field the formula names, null when the formula names none. */
    public Object getResult() {
        String f = formula.trim();
        if (f.startsWith("=")) {
            f = f.substring(1);
        }
        int open = f.indexOf('(');
        int close = f.lastIndexOf(')');
        if (open < 0 || close < open || !RptFormulaUtil.rptformulas.contains(f.substring(0, open).trim().toLowerCase(Locale.ENGLISH))) {
            return null;
        }
        String field = f.substring(open + 1, close).trim().replace("\"", "");
        return RptFormulaUtil.getRptInfo(templateId, field, groupId);
    }
}
