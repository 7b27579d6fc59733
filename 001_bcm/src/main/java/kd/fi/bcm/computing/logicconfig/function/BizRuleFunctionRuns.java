/*
 * Joins a rule's scope and calculation into one run call: the scope's script goes in as an object
 * literal and the calculation's script as a quoted string, e.g. run({...}, "a + b");. The stored
 * form is the two parts joined by "=>".
 */
package kd.fi.bcm.computing.logicconfig.function;

/** Runs a rule's calculation over its scope: run(scope, "calculation"). */
public class BizRuleFunctionRuns extends BizRuleFunction {

    private final BizRuleFunction scope;
    private final BizRuleFunction calculation;

    public BizRuleFunctionRuns(BizRuleFunction scope, BizRuleFunction calculation) {
        this.scope = scope;
        this.calculation = calculation;
    }

    @Override
    public String generateScript() {
        return "run(" + scope.generateScript() + ", " + quote(calculation.generateScript()) + ");";
    }

    @Override
    public String toString() {
        return scope + "=>" + calculation;
    }
}
