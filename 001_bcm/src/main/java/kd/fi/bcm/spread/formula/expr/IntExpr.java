package kd.fi.bcm.spread.formula.expr;

import java.math.BigDecimal;
import java.util.function.Function;

/** A number literal; whole numbers hold an Integer or Long, others a BigDecimal. */
public class IntExpr extends Expression {

    private Number value;

    public IntExpr(Number value) {
        this.value = value;
    }

    public Number getValue() {
        return value;
    }

    public void setValue(Number value) {
        this.value = value;
    }

    @Override
    protected void outputSelf(StringBuffer sb, Function<Expression, String> custom) {
        sb.append(value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value));
    }
}
