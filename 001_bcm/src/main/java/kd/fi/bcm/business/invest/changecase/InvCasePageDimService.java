package kd.fi.bcm.business.invest.changecase;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Reads a page dimension of an investment change case (bcm_invcasepagedim): the case
 * (invchangecase), model, scenario and year, the source org and period (srcorg, srcperiod) and the
 * target parent org, org and period (tarparentorg, tarorg, tarperiod). References may be loaded
 * objects or plain ids; a missing reference reads as id 0 and number "".
 */
public class InvCasePageDimService {
    private InvCasePageDimService() {
    }

    private static long id(DynamicObject pageDim, String field) {
        Object val = pageDim.get(field);
        if (val instanceof DynamicObject) {
            return ((DynamicObject) val).getLong("id");
        }
        if (val instanceof Number) {
            return ((Number) val).longValue();
        }
        if (val instanceof String && !((String) val).isEmpty()) {
            return Long.parseLong((String) val);
        }
        return 0L;
    }

    private static String number(DynamicObject pageDim, String field) {
        Object val = pageDim.get(field);
        if (val instanceof DynamicObject) {
            String number = ((DynamicObject) val).getString("number");
            return number == null ? "" : number;
        }
        return "";
    }

    public static long getCaseId(DynamicObject pageDim) { return id(pageDim, "invchangecase"); }
    public static String getCaseNumber(DynamicObject pageDim) { return number(pageDim, "invchangecase"); }
    public static long getModelId(DynamicObject pageDim) { return id(pageDim, "model"); }
    public static long getScenarioId(DynamicObject pageDim) { return id(pageDim, "scenario"); }
    public static long getYearId(DynamicObject pageDim) { return id(pageDim, "year"); }
    public static long getSrcOrgId(DynamicObject pageDim) { return id(pageDim, "srcorg"); }
    public static String getSrcOrgNumber(DynamicObject pageDim) { return number(pageDim, "srcorg"); }
    public static long getSrcPeriodId(DynamicObject pageDim) { return id(pageDim, "srcperiod"); }
    public static String getSrcPeriodNumber(DynamicObject pageDim) { return number(pageDim, "srcperiod"); }
    public static long getTarParentOrgId(DynamicObject pageDim) { return id(pageDim, "tarparentorg"); }
    public static String getTarParentOrgNumber(DynamicObject pageDim) { return number(pageDim, "tarparentorg"); }
    public static long getTarOrgId(DynamicObject pageDim) { return id(pageDim, "tarorg"); }

    /** The target org's number, or the stored tarorgnumber when the org itself is not loaded. */
    public static String getTarOrgNumber(DynamicObject pageDim) {
        String number = number(pageDim, "tarorg");
        if (number.isEmpty() && pageDim.getDataEntityType().getProperties().containsKey("tarorgnumber")) {
            String stored = pageDim.getString("tarorgnumber");
            return stored == null ? "" : stored;
        }
        return number;
    }

    public static long getTarPeriodId(DynamicObject pageDim) { return id(pageDim, "tarperiod"); }
    public static String getTarPeriodNumber(DynamicObject pageDim) { return number(pageDim, "tarperiod"); }
}
