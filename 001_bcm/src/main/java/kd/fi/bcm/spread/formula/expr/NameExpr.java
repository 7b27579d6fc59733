package kd.fi.bcm.spread.formula.expr;

import java.util.function.Function;

/** A bare name such as TRUE or a defined name. */
public class NameExpr extends Expression {

    private String name;

    public NameExpr(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    protected void outputSelf(StringBuffer sb, Function<Expression, String> custom) {
        sb.append(name);
    }
}
