/*
 * Keeps a parsed parameter next to its display text. toString gives the parameter's value form,
 * stripping one pair of surrounding quotes from strings, and equals and hashCode rest on that
 * form.
 */
package kd.fi.bcm.business.formula.param;

import java.io.Serializable;
import java.util.Objects;

import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * A parameter of a function: the value parsed from the expression (text, number, nested expression, ...).
 */
public class ParamItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object param;
    private String text;
    private Object errorMsg;

    public ParamItem(Object param) {
        // A null parameter gets empty text.
        this(param, param == null ? "" : param.toString());
    }

    public ParamItem(Object param, String text) {
        this.param = param;
        this.text = text;
    }

    public Object getParam() {
        return param;
    }

    /** Replaces the parameter (a default, a mapped member, ...). */
    public void fixParam(Object param) {
        this.param = param;
        // The text is rebuilt from the new parameter, so afterwards getText no longer shows what
        // the expression held.
        this.text = param == null ? "" : param.toString();
    }

    /** The parameter as written in the expression. */
    public String getText() {
        return text;
    }

    public Object getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(Object errorMsg) {
        this.errorMsg = errorMsg;
    }

    @Override
    public boolean equals(Object o) {
        // Compares printed forms: "\"A\"" equals "A", and the number 1 equals the string "1".
        // errorMsg and text are ignored.
        return o instanceof ParamItem && Objects.equals(toString(), o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        if (param instanceof StringExpr) {
            return ((StringExpr) param).getValue();
        }
        if (param instanceof String) {
            String s = ((String) param).trim();
            // Trims first, so " \"x\" " gives x. A lone quote mark stays as it is because its
            // length is below 2, and "\"\"" gives an empty string.
            return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
        }
        return param == null ? "" : param.toString();
    }
}
