/*
 * A leaf of the expression tree: it has no children, and evaluating it reads its name from the
 * context given at that moment, so the same node can give different values in different contexts.
 */
package kd.fi.bcm.fel.parser;

import java.util.Collections;
import java.util.List;

import kd.fi.bcm.fel.context.FelContext;

/** A variable; it evaluates to what the context holds under its name. */
public class VarAstNode implements FelNode {

    private final String name;

    public VarAstNode(String name) {
        this.name = name;
    }

    @Override
    public String getText() {
        return name;
    }

    @Override
    public List<FelNode> getChildren() {
        return Collections.emptyList();
    }

    @Override
    public Object eval(FelContext context) {
        return context.get(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
