/*
 * Sums the cells of sumRange, or of range when it is omitted, whose matching range cell meets the
 * criterion. Cells pair up by position in the row-by-row lists, and only Number cells are added.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import java.math.BigDecimal;
import java.util.List;

import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamList;

/**
 * SUMIF(range, criterion[, sumRange]): the sum of the cells (of sumRange, else of range) whose cell of
 * range meets the criterion (a value, or a comparison such as ">0").
 */
public class SumIfCalculate extends ExcelFormulaCalculate {

    @Override
    protected void calculateFormula(IFormula f) {
        ParamList pl = f.getParamList();
        if (pl.size() != 2 && pl.size() != 3) {
            f.setException(new InvalidParamException("SUMIF needs 2 or 3 parameters"));
            return;
        }
        List<Object> range = areaValues(pl.get(0));
        List<Object> sumRange = pl.size() == 3 ? areaValues(pl.get(2)) : range;
        // The criterion is evaluated and then turned into text, so a number 5 becomes "5" and null
        // becomes "null".
        String criterion = String.valueOf(calcExpr(pl.get(1)));
        BigDecimal sum = BigDecimal.ZERO;
        // Stopping at the shorter list leaves the extra cells of the longer one out.
        for (int i = 0; i < range.size() && i < sumRange.size(); i++) {
            Object v = sumRange.get(i);
            if (v instanceof Number && meets(range.get(i), criterion)) {
                sum = sum.add(new BigDecimal(v.toString()));
            }
        }
        f.setValue(sum);
    }

    private boolean meets(Object value, String criterion) {
        // Two-character operators are tried first so that ">=5" is not read as ">" with the
        // operand "=5".
        for (String op : new String[]{">=", "<=", "<>", ">", "<", "="}) {
            if (criterion.startsWith(op)) {
                String operand = criterion.substring(op.length());
                // Text comparison applies when either side is not numeric, and then only = and <>
                // can be true: "<>x" against "abc" is true, while ">x" is false.
                if (!(value instanceof Number) || !isNumber(operand)) {
                    return "=".equals(op) ? operand.equals(String.valueOf(value)) : "<>".equals(op) && !operand.equals(String.valueOf(value));
                }
                // BigDecimal compareTo ignores scale, so 5 and 5.00 compare equal.
                int cmp = new BigDecimal(value.toString()).compareTo(new BigDecimal(operand));
                switch (op) {
                    case ">=": return cmp >= 0;
                    case "<=": return cmp <= 0;
                    case "<>": return cmp != 0;
                    case ">": return cmp > 0;
                    case "<": return cmp < 0;
                    default: return cmp == 0;
                }
            }
        }
        // With no operator, the criterion matches equal text, or an equal number when it is a
        // plain decimal such as "-3.5", so "5" matches 5.0.
        return criterion.equals(String.valueOf(value))
                || value instanceof Number && criterion.matches("-?\\d+(\\.\\d+)?") && new BigDecimal(criterion).compareTo(new BigDecimal(value.toString())) == 0;
    }

    private static boolean isNumber(String s) {
        try {
            new BigDecimal(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
