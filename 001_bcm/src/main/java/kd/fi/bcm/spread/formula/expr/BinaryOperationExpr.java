/*
 * Binary operator node with two operand children. Output writes left, the operator text and right
 * with no spaces added, and wraps the whole in parentheses only when the flag is set. Child
 * indices follow children(): 0 is left, 1 is right.
 */
package kd.fi.bcm.spread.formula.expr;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

/** left operator right, e.g. A1+B1; a parenthesised source keeps its parentheses. */
public class BinaryOperationExpr extends Expression {

    private String operator;
    private Expression left;
    private Expression right;
    /**
     * Only setParenthesized changes it; it starts false, so output omits parentheses unless a
     * caller sets it.
     */
    private boolean parenthesized;

    public BinaryOperationExpr(String operator, Expression left, Expression right) {
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    public String getOperator() {
        return operator;
    }

    public Expression getLeft() {
        return left;
    }

    public void setLeft(Expression left) {
        this.left = left;
    }

    public Expression getRight() {
        return right;
    }

    public void setRight(Expression right) {
        this.right = right;
    }

    public void setParenthesized(boolean parenthesized) {
        this.parenthesized = parenthesized;
    }

    @Override
    public List<Expression> children() {
        return Arrays.asList(left, right);
    }

    @Override
    public void setChild(int index, Expression child) {
        // Any index other than 0 replaces the right operand, so index 5 sets right rather than
        // throwing.
        if (index == 0) {
            left = child;
        } else {
            right = child;
        }
    }

    @Override
    protected void outputSelf(StringBuffer sb, Function<Expression, String> custom) {
        if (parenthesized) {
            sb.append('(');
        }
        left.output(sb, custom);
        sb.append(operator);
        right.output(sb, custom);
        if (parenthesized) {
            sb.append(')');
        }
    }
}
