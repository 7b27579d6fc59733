package kd.fi.bcm.business.formula.model;

import kd.fi.bcm.business.formula.param.ParamList;

/**
 * The V function: the value of a cell given as dimension.member parameters ("E.Entity1").
 */
public class VFormula extends Formula {

    private static final long serialVersionUID = 1L;

    private static final String NAME = "V";

    public static String getVName() {
        return NAME;
    }

    @Override
    public String getName() {
        return NAME;
    }

    /** "dim.member" (or "dim:member") as {dim, member}; a text without separator as itself. */
    public static String[] splitDimAndMemb(String text) {
        int dot = text.indexOf('.');
        int colon = text.indexOf(':');
        int at = dot < 0 ? colon : (colon < 0 ? dot : Math.min(dot, colon));
        return at < 0 ? new String[]{text} : new String[]{text.substring(0, at), text.substring(at + 1)};
    }

    public void initParam(ParamList params) {
        setParamList(params);
    }
}
