package kd.fi.bcm.fel.parser;

import java.util.List;

import kd.fi.bcm.fel.context.FelContext;

/** A node of a parsed expression: its text (a variable's name, an operator, a constant) and its operands. */
public interface FelNode {

    String getText();

    List<FelNode> getChildren();

    Object eval(FelContext context);
}
