/*
 * Builds the test of a rule's if block from its checks, one checkCondition call per check, joined
 * with " && " in priority order. toString keeps the checks in their given order for storage.
 */
package kd.fi.bcm.computing.logicconfig.function;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.fi.bcm.computing.logicconfig.expression.BizRuleIfCondition;

/** The condition of a configured rule: all checks must hold, tested by priority. */
public class BizRuleFunctionIfCondition extends BizRuleFunction {

    private final List<BizRuleIfCondition> conditions;

    public BizRuleFunctionIfCondition(List<BizRuleIfCondition> conditions) {
        // A null list becomes empty, so generateScript then gives "true".
        this.conditions = conditions == null ? new ArrayList<>() : conditions;
    }

    /** checkCondition(memberTree, condition, method, value) && ...; "true" without checks. */
    @Override
    public String generateScript() {
        if (conditions.isEmpty()) {
            return "true";
        }
        // Sorts a copy, so the order toString stores stays as given. The sort is stable, so checks
        // of equal priority keep their list order; e.g. priorities 2, 1, 1 put the two 1s first,
        // in their original order.
        List<BizRuleIfCondition> sorted = new ArrayList<>(conditions);
        sorted.sort(Comparator.comparingInt(BizRuleIfCondition::getPriority));
        StringBuilder sb = new StringBuilder();
        for (BizRuleIfCondition c : sorted) {
            if (sb.length() > 0) {
                sb.append(" && ");
            }
            // A null dimension or method still passes an argument: the empty literal "" produced
            // by quote.
            sb.append("checkCondition(").append(quote(c.getDimension() == null ? null : c.getDimension().getMemberTreemodel()))
                    .append(", ").append(quote(c.getConditionNumber()))
                    .append(", ").append(quote(c.getMethod() == null ? null : c.getMethod().getValue()))
                    .append(", ").append(quote(c.getCheckValue())).append(')');
        }
        return sb.toString();
    }

    /** Each condition's stored row followed by ';'. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (BizRuleIfCondition c : conditions) {
            sb.append(c).append(';');
        }
        return sb.toString();
    }
}
