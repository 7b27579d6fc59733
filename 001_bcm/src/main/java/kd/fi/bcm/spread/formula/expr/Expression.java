package kd.fi.bcm.spread.formula.expr;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/** A node of a parsed spreadsheet formula; {@link #toString()} gives the formula text back. */
public abstract class Expression {

    /** The child nodes, in order. */
    public List<Expression> children() {
        return Collections.emptyList();
    }

    /** Replaces the child at index. */
    public void setChild(int index, Expression child) {
        throw new IndexOutOfBoundsException(String.valueOf(index));
    }

    public void output(StringBuffer sb) {
        output(sb, null);
    }

    /** Writes the formula text; where custom gives a text for a node, that text is written instead. */
    public void output(StringBuffer sb, Function<Expression, String> custom) {
        String text = custom == null ? null : custom.apply(this);
        if (text != null) {
            sb.append(text);
        } else {
            outputSelf(sb, custom);
        }
    }

    protected abstract void outputSelf(StringBuffer sb, Function<Expression, String> custom);

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        output(sb);
        return sb.toString();
    }
}
