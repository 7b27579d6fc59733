package kd.fi.bcm.spread.formula;

import kd.fi.bcm.spread.formula.expr.Expression;

/** Replaces each node of a formula by what {@link #handle} returns for it; the replacement's children are walked. */
public interface IEditableExpressionHandler extends IExpressionHandler {

    Expression handle(Expression expr);

    @Override
    default void visit(Expression expr) {
        handle(expr);
    }
}
