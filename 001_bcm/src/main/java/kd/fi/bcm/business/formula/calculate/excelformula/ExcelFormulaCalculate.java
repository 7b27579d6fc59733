/*
 * Base for the spreadsheet functions: initFormula first marks parameters whose nested value is an
 * exception, then execCalculate runs each function's calculateFormula. Any exception thrown there
 * is stored on that function, so the rest of the batch still runs. Parameters are resolved through
 * the nested data provider, through the external provider for cell names, or by the context's
 * calculate engine.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.calculate.IExternalDataProvider;
import kd.fi.bcm.business.formula.calculate.INestDataProvider;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.spread.formula.util.AreaReference;
import kd.fi.bcm.spread.formula.util.CellReference;

/**
 * Base of the spreadsheet functions: each function is calculated on its own from its parameters.
 */
public abstract class ExcelFormulaCalculate extends AbstractCalculate<IFormula> {

    protected abstract void calculateFormula(IFormula f);

    @Override
    protected void initFormula() {
        for (IFormula f : originalFormulas) {
            for (ParamItem item : f.getParamList()) {
                // The lookup key is the parameter's text; a nested value that is an exception
                // leaves its message on the item, which IFERROR reads to skip its first value.
                Object nested = nestedValue(item.toString());
                if (nested instanceof Exception) {
                    item.setErrorMsg(((Exception) nested).getMessage());
                }
            }
        }
    }

    @Override
    protected void execCalculate(List<IFormula> formulas) {
        for (IFormula f : formulas) {
            try {
                calculateFormula(f);
            } catch (Exception e) {
                f.setException(e);
            }
        }
    }

    private Object nestedValue(String name) {
        INestDataProvider provider = _ctx.getNestDataProvider();
        return provider != null && provider.containsKey(name) ? provider.get(name) : null;
    }

    /** The value of a parameter: a literal as it is, anything else evaluated as an expression. */
    protected Object calcExpr(ParamItem item) {
        Object param = item.getParam();
        if (param == null || param instanceof Number) {
            return param;
        }
        String text = param.toString().trim();
        // A text wrapped in double quotes is a literal, so "\"abc\"" gives abc; the length check
        // keeps a lone quote character from being read as a literal.
        if (text.startsWith("\"") && text.endsWith("\"") && text.length() >= 2) {
            return text.substring(1, text.length() - 1);
        }
        // Otherwise a name already computed by the nested provider wins over evaluating the text
        // with the engine.
        INestDataProvider provider = _ctx.getNestDataProvider();
        if (provider != null && provider.containsKey(text)) {
            return provider.get(text);
        }
        return _ctx.getCalculateService().getCalculateEngine().calculate(text);
    }

    /** Evaluates a condition: a boolean as it is, a number is true when not zero. */
    protected boolean calcPredicateExpr(Object param) {
        Object v = calcExpr(param instanceof ParamItem ? (ParamItem) param : new ParamItem(param));
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            // Going through BigDecimal lets any Number type be compared with zero: 0.0 gives
            // false, -2 gives true.
            return new BigDecimal(v.toString()).signum() != 0;
        }
        // An evaluation that returned a runtime exception as its value is rethrown, so the calling
        // function fails.
        if (v instanceof RuntimeException) {
            throw (RuntimeException) v;
        }
        // Any other value counts as true only when its text reads true in any letter case; null is
        // false.
        return v != null && Boolean.parseBoolean(v.toString());
    }

    /** The value of a cell the function refers to: from the sheet, else from the calculated functions. */
    protected Object getRefValue(String cellName, ParamItem item) {
        IExternalDataProvider external = _ctx.getExternalDataProvider();
        // The sheet's own cell values take precedence; then comes the nested result for the
        // parameter text, then evaluation of the parameter.
        if (external != null && external.containsKey(cellName)) {
            return external.get(cellName);
        }
        Object nested = nestedValue(item.toString());
        return nested != null ? nested : calcExpr(item);
    }

    /** The values of the cells of an area parameter, row by row. */
    protected List<Object> areaValues(ParamItem item) {
        AreaReference area = item.getParam() instanceof AreaReference ? (AreaReference) item.getParam()
                : new AreaReference(item.toString());
        CellReference[] cells = area.getCells();
        List<Object> values = new ArrayList<>();
        // cells[0] and cells[1] are taken as the first and last corners, with rows outer and
        // columns inner, so a 2x2 area yields its first row left to right, then its second. When
        // the second corner lies before the first, the list is empty.
        for (int r = cells[0].getRow(); r <= cells[1].getRow(); r++) {
            for (int c = cells[0].getCol(); c <= cells[1].getCol(); c++) {
                String cell = ExcelUtils.xy2Pos(c, r);
                values.add(getRefValue(cell, new ParamItem(cell)));
            }
        }
        return values;
    }
}
