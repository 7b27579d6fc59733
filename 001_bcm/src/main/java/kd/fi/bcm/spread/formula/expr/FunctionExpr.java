/*
 * Function call node whose parameter list may mix Expression nodes with plain values. Only the
 * Expression entries count as children, so children() and setChild index those entries and skip
 * the rest. Output writes the name, then every parameter comma-separated inside parentheses.
 */
package kd.fi.bcm.spread.formula.expr;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** A function call NAME(p1, p2, ...); parameters are expressions. */
public class FunctionExpr extends Expression {

    private String funcionName;
    /**
     * The constructor turns a null list into an empty one; setParameters stores its argument
     * unchanged.
     */
    private List<Object> parameters;

    public FunctionExpr(String funcionName, List<Object> parameters) {
        this.funcionName = funcionName;
        this.parameters = parameters == null ? new ArrayList<>() : parameters;
    }

    public String getFuncionName() {
        return funcionName;
    }

    public void setFuncionName(String funcionName) {
        this.funcionName = funcionName;
    }

    public List<Object> getParameters() {
        return parameters;
    }

    public void setParameters(List<Object> parameters) {
        this.parameters = parameters;
    }

    @Override
    public List<Expression> children() {
        List<Expression> list = new ArrayList<>();
        for (Object p : parameters) {
            if (p instanceof Expression) {
                list.add((Expression) p);
            }
        }
        return list;
    }

    @Override
    public void setChild(int index, Expression child) {
        int i = -1;
        for (int k = 0; k < parameters.size(); k++) {
            // i counts Expression parameters only: with parameters [A1, "x", B1], index 1 replaces
            // B1 at list position 2.
            if (parameters.get(k) instanceof Expression && ++i == index) {
                parameters.set(k, child);
                return;
            }
        }
        throw new IndexOutOfBoundsException(String.valueOf(index));
    }

    @Override
    protected void outputSelf(StringBuffer sb, Function<Expression, String> custom) {
        sb.append(funcionName).append('(');
        for (int i = 0; i < parameters.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            Object p = parameters.get(i);
            // An Expression parameter is written through output, so custom replacements reach it
            // too. Any other non-null value is appended in its string form. A null leaves an empty
            // slot between commas.
            if (p instanceof Expression) {
                ((Expression) p).output(sb, custom);
            } else if (p != null) {
                sb.append(p);
            }
        }
        sb.append(')');
    }
}
