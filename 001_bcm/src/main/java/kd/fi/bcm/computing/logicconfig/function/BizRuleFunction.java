package kd.fi.bcm.computing.logicconfig.function;

/** A part of a configured rule that turns into rule script; toString gives the part as it is stored. */
public abstract class BizRuleFunction {

    public abstract String generateScript();

    /** The text as a script string literal. */
    protected static String quote(String s) {
        return '"' + (s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "")) + '"';
    }
}
