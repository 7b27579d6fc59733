/*
 * String literal node written inside double quotes with each inner quote doubled: the value a"b is
 * written as "a""b", and a null value writes "".
 */
package kd.fi.bcm.spread.formula.expr;

import java.util.function.Function;

public class StringExpr extends Expression {

    private String value;

    public StringExpr(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    protected void outputSelf(StringBuffer sb, Function<Expression, String> custom) {
        sb.append('"').append(value == null ? "" : value.replace("\"", "\"\"")).append('"');
    }
}
