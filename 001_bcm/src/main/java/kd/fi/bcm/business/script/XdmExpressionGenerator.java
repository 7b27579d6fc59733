package kd.fi.bcm.business.script;

import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * Writes a user-defined formula as its formula function X("serialized model"), the form that
 * ChkFormulaServiceHelper#parseXdmFormula reads back.
 */
public class XdmExpressionGenerator {

    public static String generateFormulaFunction(CommonFormulaModel model) {
        return "X(\"" + ObjectSerialUtil.toByteSerialized(model) + "\")";
    }
}
