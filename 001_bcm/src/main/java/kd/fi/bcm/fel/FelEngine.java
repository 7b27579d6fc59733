package kd.fi.bcm.fel;

import kd.fi.bcm.fel.context.FelContext;
import kd.fi.bcm.fel.parser.FelNode;

/** Parses and evaluates expressions such as "A + B * 2" or "C == null ? A : B" against a context. */
public interface FelEngine {

    Object eval(String expression);

    FelNode parse(String expression);

    FelContext getContext();

    void setContext(FelContext context);
}
