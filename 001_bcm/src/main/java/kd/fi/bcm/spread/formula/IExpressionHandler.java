package kd.fi.bcm.spread.formula;

import kd.fi.bcm.spread.formula.expr.Expression;

/** Visits every node of a formula, parents before children. */
public interface IExpressionHandler {

    void visit(Expression expr);
}
