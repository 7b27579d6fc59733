package kd.fi.bcm.spread.formula;

import kd.fi.bcm.spread.formula.expr.Expression;

/** Visits the nodes of a formula until {@link #handle} answers false. */
public interface IBreakableExpressionHandler extends IExpressionHandler {

    boolean handle(Expression expr);

    @Override
    default void visit(Expression expr) {
        handle(expr);
    }
}
