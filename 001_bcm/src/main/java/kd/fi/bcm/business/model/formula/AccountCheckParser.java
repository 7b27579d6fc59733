package kd.fi.bcm.business.model.formula;

/**
 * Checks the text of a data collection formula: quotes closed and brackets balanced.
 */
public class AccountCheckParser {

    /** The problem found in the formula, null when there is none. */
    public String check(String formula) {
        int depth = 0;
        boolean quoted = false;
        for (char c : formula.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')' && --depth < 0) {
                return "unbalanced brackets: " + formula;
            }
        }
        if (quoted) {
            return "unclosed quote: " + formula;
        }
        return depth == 0 ? null : "unbalanced brackets: " + formula;
    }
}
