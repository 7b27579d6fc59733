/*
 * Wraps one configured rule as an if block of script: a comment line with the rule's number and
 * name, the condition's script as the test, an optional log call, and the run's script as the
 * body.
 */
package kd.fi.bcm.computing.logicconfig.function;

/** A configured rule: when its condition holds, its run; headed by its number and name, logging when asked. */
public class BizRuleFunctionIf extends BizRuleFunction {

    private final BizRuleFunction condition;
    private final BizRuleFunction runs;
    private final String logicLog;
    private final String logicName;
    private final String logicNumber;

    public BizRuleFunctionIf(BizRuleFunction condition, BizRuleFunction runs, String logicLog, String logicName, String logicNumber) {
        this.condition = condition;
        this.runs = runs;
        this.logicLog = logicLog;
        this.logicName = logicName;
        this.logicNumber = logicNumber;
    }

    @Override
    public String generateScript() {
        // Each line ends with the platform's separator, so the generated text depends on the
        // system it runs on.
        String nl = System.lineSeparator();
        StringBuilder sb = new StringBuilder();
        sb.append("// ").append(logicNumber).append(' ').append(logicName).append(nl);
        sb.append("if (").append(condition.generateScript()).append(") {").append(nl);
        if (logicLog != null && !logicLog.isEmpty()) {
            // Only a non-empty logicLog adds the call, e.g. log("checked", "R01"); both values
            // pass through quote, so quotes and backslashes are escaped.
            sb.append("    log(").append(quote(logicLog)).append(", ").append(quote(logicNumber)).append(");").append(nl);
        }
        sb.append("    ").append(runs.generateScript()).append(nl);
        sb.append('}').append(nl);
        return sb.toString();
    }

    @Override
    public String toString() {
        // The stored form of the rule is just its number.
        return logicNumber;
    }
}
