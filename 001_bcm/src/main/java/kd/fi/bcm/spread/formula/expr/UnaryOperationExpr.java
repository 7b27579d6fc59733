/*
 * Unary operator node with one operand child. The operator text decides placement: "%" is written
 * after the operand and any other text before it. Parentheses wrap the whole only when the flag is
 * set.
 */
package kd.fi.bcm.spread.formula.expr;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/** A prefix sign (-A1, +A1) or a postfix percent (A1%). */
public class UnaryOperationExpr extends Expression {

    private String operator;
    private Expression operand;
    private boolean parenthesized;

    public UnaryOperationExpr(String operator, Expression operand) {
        this.operator = operator;
        this.operand = operand;
    }

    public String getOperator() {
        return operator;
    }

    public Expression getOperand() {
        return operand;
    }

    public void setOperand(Expression operand) {
        this.operand = operand;
    }

    public void setParenthesized(boolean parenthesized) {
        this.parenthesized = parenthesized;
    }

    @Override
    public List<Expression> children() {
        return Collections.singletonList(operand);
    }

    @Override
    public void setChild(int index, Expression child) {
        // The index is ignored, so any value replaces the single operand.
        operand = child;
    }

    @Override
    protected void outputSelf(StringBuffer sb, Function<Expression, String> custom) {
        if (parenthesized) {
            sb.append('(');
        }
        // Example: "%" on B2 writes B2%, while "-" writes -B2.
        if ("%".equals(operator)) {
            operand.output(sb, custom);
            sb.append(operator);
        } else {
            sb.append(operator);
            operand.output(sb, custom);
        }
        if (parenthesized) {
            sb.append(')');
        }
    }
}
