package kd.fi.bcm.business.formula.param;

import java.util.ArrayList;

/**
 * The parameters of a function, in order.
 */
public class ParamList extends ArrayList<ParamItem> {

    private static final long serialVersionUID = 1L;
}
