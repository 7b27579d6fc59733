/*
 * Holds one expression's parse outcome. The success constructor keeps the rewritten text, its
 * functions and their codes in the same order. The failure constructor keeps only the exception,
 * leaving both lists empty and the parsed text null.
 */
package kd.fi.bcm.business.formula.express;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.formula.model.IFormula;

/**
 * An expression added for calculation: as written, as parsed (each function replaced by its
 * variable), its functions, or the exception that stopped the parse.
 */
public class ExpressStatus {

    private final String express;
    private String parseExpr;
    private final List<IFormula> formulas = new ArrayList<>();
    private final List<String> childParseExpr = new ArrayList<>();
    private Exception exception;

    public ExpressStatus(String express, String parseExpr, List<IFormula> formulas) {
        this.express = express;
        this.parseExpr = parseExpr;
        // The functions are copied into this object's own list; the getters return these lists
        // themselves, so callers can change them.
        this.formulas.addAll(formulas);
        for (IFormula f : formulas) {
            childParseExpr.add(f.getUUID());
        }
    }

    public ExpressStatus(String express, Exception exception) {
        this.express = express;
        this.exception = exception;
    }

    public String getExpress() {
        return express;
    }

    public String getParseExpr() {
        return parseExpr;
    }

    public List<String> getChildParseExpr() {
        return childParseExpr;
    }

    public List<IFormula> getFormulas() {
        return formulas;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public boolean hasException() {
        return exception != null;
    }

    @Override
    public String toString() {
        return express;
    }
}
