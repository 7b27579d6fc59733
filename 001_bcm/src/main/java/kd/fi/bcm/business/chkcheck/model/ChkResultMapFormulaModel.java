package kd.fi.bcm.business.chkcheck.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A check formula matched with its calculated result: each function call of the formula (e.g. V(...)) gets
 * a key (@1@, @2@, ...) and the value the result text shows in its place. The result text is the formula
 * with each call replaced by its value; where it does not line up with the formula the values stay empty.
 */
public class ChkResultMapFormulaModel extends LinkedHashMap<String, String> {

    private static final long serialVersionUID = 1L;
    private final String formula;
    private final String result;
    /** The formula with each call replaced by its key. */
    private String abstractFormula = "";
    /** The texts between the calls, as they stand in the formula. */
    private final List<String> literals = new ArrayList<>();

    public ChkResultMapFormulaModel(String formula, String result) {
        this.formula = formula == null ? "" : formula;
        this.result = result == null ? "" : result;
        init();
    }

    /** Splits the formula into its calls and matches the result's values to them. */
    public void init() {
        clear();
        literals.clear();
        StringBuilder abstractSb = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        int i = 0;
        int n = 0;
        while (i < formula.length()) {
            int end = callEnd(i);
            if (end > i) {
                String key = "@" + (++n) + "@";
                literals.add(literal.toString());
                literal.setLength(0);
                put(key, "");
                abstractSb.append(key);
                i = end;
            } else {
                literal.append(formula.charAt(i));
                abstractSb.append(formula.charAt(i));
                i++;
            }
        }
        literals.add(literal.toString());
        abstractFormula = abstractSb.toString();
        matchValues();
    }

    /** The end (exclusive) of a call "Name(...)" starting at i, or i when none starts there. */
    private int callEnd(int i) {
        if (!Character.isLetter(formula.charAt(i)) || (i > 0 && Character.isLetterOrDigit(formula.charAt(i - 1)))) {
            return i;
        }
        int j = i;
        while (j < formula.length() && (Character.isLetterOrDigit(formula.charAt(j)) || formula.charAt(j) == '_')) {
            j++;
        }
        if (j >= formula.length() || formula.charAt(j) != '(') {
            return i;
        }
        int depth = 0;
        boolean quoted = false;
        for (; j < formula.length(); j++) {
            char c = formula.charAt(j);
            if (c == '"' || c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')' && --depth == 0) {
                return j + 1;
            }
        }
        return i;
    }

    private void matchValues() {
        List<String> keys = new ArrayList<>(keySet());
        if (keys.isEmpty() || !result.startsWith(literals.get(0))) {
            return;
        }
        int pos = literals.get(0).length();
        List<String> values = new ArrayList<>(keys.size());
        for (int k = 0; k < keys.size(); k++) {
            String next = literals.get(k + 1);
            int end = k == keys.size() - 1 && next.isEmpty() ? result.length() : result.indexOf(next, pos + 1);
            if (end < 0 || (next.isEmpty() && k < keys.size() - 1)) {
                return;
            }
            values.add(result.substring(pos, end).trim());
            pos = end + next.length();
        }
        for (int k = 0; k < keys.size(); k++) {
            put(keys.get(k), values.get(k));
        }
    }

    /** The formula with each call replaced by its key. */
    public String getAbstractFormula() {
        return abstractFormula;
    }

    /** The formula as a text template: each call is the placeholder {key}. */
    public String getFormulaExpression() {
        String expression = abstractFormula;
        for (String key : keySet()) {
            expression = expression.replace(key, "{" + key + "}");
        }
        return expression;
    }
}
