package kd.fi.bcm.formplugin.util;

import java.util.List;

import kd.fi.bcm.formplugin.workingpaper.model.Column4Cache;

/**
 * Formulas of working paper columns, which refer to other columns in the quoted, bracketed form
 * ("number").
 */
public class WpFormulaUtil {

    /** The formula with every column reference ("number") shown by the column's header name. */
    public static String transFormula2Chinese(String formula, List<Column4Cache> columnList) {
        if (formula == null || columnList == null) {
            return formula;
        }
        String result = formula;
        for (Column4Cache column : columnList) {
            if (column.getNumber() != null && column.getHeaderName() != null) {
                result = result.replace("(\"" + column.getNumber() + "\")", "(\"" + column.getHeaderName() + "\")");
            }
        }
        return result;
    }
}
