/*
 * A recursive-descent parser: each precedence level is one method that calls the next tighter
 * level. The chain runs from conditional through or, and, comparison, additive, multiplicative and
 * unary down to primary, so tighter operators end up deeper in the tree. All levels share the text
 * and pos cursor, which parse resets on each call. The tree holds ConstNode leaves for literals,
 * VarAstNode leaves for other names and OpNode for operators. OpNode evaluates its children on
 * demand and does all number work with the MathContext given here. Syntax errors throw
 * EvalException.
 */
package kd.fi.bcm.fel.parser;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.fi.bcm.fel.FelEngine;
import kd.fi.bcm.fel.context.FelContext;
import kd.fi.bcm.fel.exception.EvalException;

/**
 * Parses expressions into nodes: numbers, strings ('..' or ".."), null/true/false, variables, unary
 * - and !, * / %, + -, comparisons (< <= > >= == !=), && ||, and cond ? a : b; numbers calculate as
 * BigDecimal with the engine's precision.
 */
public class AntlrParser implements Parser {

    private final MathContext mathContext;
    /**
     * Cursor state shared by the parsing methods during one parse call; it is the reason parse is
     * synchronized.
     */
    private String text;
    private int pos;

    public AntlrParser(FelEngine engine) {
        // Engines that don't report a precision get DECIMAL128, which is 34 significant digits.
        this(engine instanceof PrecisionHolder ? ((PrecisionHolder) engine).getMathContext() : MathContext.DECIMAL128);
    }

    public AntlrParser(MathContext mathContext) {
        this.mathContext = mathContext;
    }

    /** An engine that tells the precision its numbers calculate with. */
    public interface PrecisionHolder {
        MathContext getMathContext();
    }

    @Override
    public synchronized FelNode parse(String expression) {
        this.text = expression;
        this.pos = 0;
        FelNode node = conditional();
        skipBlank();
        // Text left over after a full expression is an error, e.g. "1 2" parses 1 and then fails
        // on '2' at 2.
        if (pos < text.length()) {
            throw new EvalException("unexpected '" + text.charAt(pos) + "' at " + pos + " in " + expression);
        }
        return node;
    }

    private void skipBlank() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    /**
     * Matches the literal text only, after skipping whitespace, so callers must try longer
     * operators first.
     */
    private boolean accept(String op) {
        skipBlank();
        if (text.startsWith(op, pos)) {
            pos += op.length();
            return true;
        }
        return false;
    }

    private FelNode conditional() {
        FelNode cond = or();
        if (accept("?")) {
            // Both branches recurse into conditional, so it is right-associative: "a ? b : c ? d :
            // e" means a ? b : (c ? d : e).
            FelNode yes = conditional();
            if (!accept(":")) {
                throw new EvalException("missing ':' in " + text);
            }
            FelNode no = conditional();
            return new OpNode("?:", mathContext, cond, yes, no);
        }
        return cond;
    }

    private FelNode or() {
        FelNode left = and();
        while (accept("||")) {
            // The loop builds left-nested nodes, so chains group from the left; the same pattern
            // holds at every binary level.
            left = new OpNode("||", mathContext, left, and());
        }
        return left;
    }

    private FelNode and() {
        FelNode left = comparison();
        while (accept("&&")) {
            left = new OpNode("&&", mathContext, left, comparison());
        }
        return left;
    }

    private FelNode comparison() {
        FelNode left = additive();
        while (true) {
            String op = null;
            // Two-character operators come first; otherwise "<=" would match as "<" followed by an
            // unparsable "=".
            for (String o : new String[]{"==", "!=", "<=", ">=", "<", ">"}) {
                if (accept(o)) {
                    op = o;
                    break;
                }
            }
            if (op == null) {
                return left;
            }
            // Comparisons chain, so "1 < 2 < 3" becomes ((1<2)<3), and compare then fails on true
            // against 3.
            left = new OpNode(op, mathContext, left, additive());
        }
    }

    private FelNode additive() {
        FelNode left = multiplicative();
        while (true) {
            if (accept("+")) {
                left = new OpNode("+", mathContext, left, multiplicative());
            } else if (accept("-")) {
                // For example, "10 - 3 - 2" gives ((10-3)-2) = 5.
                left = new OpNode("-", mathContext, left, multiplicative());
            } else {
                return left;
            }
        }
    }

    private FelNode multiplicative() {
        FelNode left = unary();
        while (true) {
            if (accept("*")) {
                left = new OpNode("*", mathContext, left, unary());
            } else if (accept("/")) {
                left = new OpNode("/", mathContext, left, unary());
            } else if (accept("%")) {
                left = new OpNode("%", mathContext, left, unary());
            } else {
                return left;
            }
        }
    }

    private FelNode unary() {
        if (accept("-")) {
            // Recursion allows stacked signs: "2 - -3" is 2 - neg(3) = 5, and a leading '+' leaves
            // no node at all.
            return new OpNode("neg", mathContext, unary());
        }
        if (accept("+")) {
            return unary();
        }
        if (accept("!")) {
            return new OpNode("!", mathContext, unary());
        }
        return primary();
    }

    private FelNode primary() {
        skipBlank();
        if (pos >= text.length()) {
            throw new EvalException("unexpected end of expression: " + text);
        }
        char c = text.charAt(pos);
        if (c == '(') {
            pos++;
            FelNode inner = conditional();
            // A parenthesis restarts at conditional, so any expression fits inside.
            if (!accept(")")) {
                throw new EvalException("missing ')' in " + text);
            }
            return inner;
        }
        if (c == '\'' || c == '"') {
            // There are no escapes: the literal ends at the next quote of the same kind, so 'a"b'
            // holds a double quote. The node's text keeps the quotes; its value doesn't.
            int end = text.indexOf(c, pos + 1);
            if (end < 0) {
                throw new EvalException("unclosed string in " + text);
            }
            String s = text.substring(pos + 1, end);
            pos = end + 1;
            return new ConstNode(c + s + c, s);
        }
        // A leading '.' also starts a number, e.g. ".5".
        if (Character.isDigit(c) || c == '.') {
            int start = pos;
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                pos++;
            }
            if (pos < text.length() && (text.charAt(pos) == 'E' || text.charAt(pos) == 'e')) {
                pos++;
                if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
                    pos++;
                }
                while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
                    pos++;
                }
            }
            String s = text.substring(start, pos);
            // The literal keeps its exact digits; rounding to the precision happens only in
            // operations. Malformed digits such as "1.2.3" throw NumberFormatException from
            // BigDecimal, not EvalException.
            return new ConstNode(s, new BigDecimal(s));
        }
        int start = pos;
        // Digits are handled above, so a name can't start with one but may contain them, e.g.
        // "A1".
        while (pos < text.length() && isNameChar(text.charAt(pos))) {
            pos++;
        }
        String name = text.substring(start, pos);
        if (name.isEmpty()) {
            // Nothing matched at this point, e.g. "a + )" fails on ')'.
            throw new EvalException("unexpected '" + c + "' at " + pos + " in " + text);
        }
        // Keywords are case-sensitive, so "NULL" becomes a variable.
        switch (name) {
            case "null":
                return new ConstNode(name, null);
            case "true":
                return new ConstNode(name, Boolean.TRUE);
            case "false":
                return new ConstNode(name, Boolean.FALSE);
            default:
                return new VarAstNode(name);
        }
    }

    private static boolean isNameChar(char ch) {
        return Character.isLetterOrDigit(ch) || ch == '_' || ch == '$' || ch == '@' || ch == '#';
    }

    /** A constant. */
    static class ConstNode implements FelNode {

        private final String text;
        private final Object value;

        ConstNode(String text, Object value) {
            this.text = text;
            this.value = value;
        }

        @Override
        public String getText() {
            return text;
        }

        @Override
        public List<FelNode> getChildren() {
            return Collections.emptyList();
        }

        @Override
        public Object eval(FelContext context) {
            return value;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /** An operator with its operands. */
    static class OpNode implements FelNode {

        private final String op;
        private final MathContext mc;
        private final List<FelNode> children;

        OpNode(String op, MathContext mc, FelNode... children) {
            this.op = op;
            this.mc = mc;
            // Arrays.asList gives a fixed-size list, so callers of getChildren can't add or remove
            // children.
            this.children = Arrays.asList(children);
        }

        @Override
        public String getText() {
            return op;
        }

        @Override
        public List<FelNode> getChildren() {
            return children;
        }

        @Override
        public Object eval(FelContext ctx) {
            switch (op) {
                case "?:":
                    // Only the chosen branch is evaluated; && and || below skip the right side
                    // once the left side decides.
                    return isTrue(children.get(0).eval(ctx)) ? children.get(1).eval(ctx) : children.get(2).eval(ctx);
                case "&&":
                    return isTrue(children.get(0).eval(ctx)) && isTrue(children.get(1).eval(ctx));
                case "||":
                    return isTrue(children.get(0).eval(ctx)) || isTrue(children.get(1).eval(ctx));
                case "!":
                    return !isTrue(children.get(0).eval(ctx));
                case "neg":
                    // Negation rounds to the precision.
                    return toNumber(children.get(0).eval(ctx)).negate(mc);
                default:
                    // Both operands are evaluated, left first, before the operator is applied.
                    return binary(children.get(0).eval(ctx), children.get(1).eval(ctx));
            }
        }

        private Object binary(Object a, Object b) {
            switch (op) {
                case "==":
                    // == and != go through same, which compares numbers by value, not by scale.
                    return same(a, b);
                case "!=":
                    return !same(a, b);
                case "<":
                    return compare(a, b) < 0;
                case "<=":
                    return compare(a, b) <= 0;
                case ">":
                    return compare(a, b) > 0;
                case ">=":
                    return compare(a, b) >= 0;
                case "+":
                    // Concatenates only when a side is non-numeric text. For example, "a" + 1
                    // gives "a1", while "1" + 2 adds to 3, and null + 1 fails in toNumber.
                    if (a instanceof String && !isNumeric(a) || b instanceof String && !isNumeric(b)) {
                        return String.valueOf(a) + b;
                    }
                    return toNumber(a).add(toNumber(b), mc);
                case "-":
                    return toNumber(a).subtract(toNumber(b), mc);
                case "*":
                    return toNumber(a).multiply(toNumber(b), mc);
                case "/":
                    // Division by zero is caught here; remainder by zero below is not, and there
                    // BigDecimal throws ArithmeticException.
                    if (toNumber(b).signum() == 0) {
                        throw new EvalException("division by zero: " + this);
                    }
                    // Rounded to the precision, e.g. 1 / 3 with 10 digits gives 0.3333333333.
                    return toNumber(a).divide(toNumber(b), mc);
                case "%":
                    return toNumber(a).remainder(toNumber(b), mc);
                default:
                    throw new EvalException("unknown operator " + op);
            }
        }

        private static boolean isTrue(Object v) {
            // Only Boolean counts; null or the text "true" throws.
            if (v instanceof Boolean) {
                return (Boolean) v;
            }
            throw new EvalException("not a boolean: " + v);
        }

        private static boolean isNumeric(Object v) {
            if (v instanceof Number) {
                return true;
            }
            if (v instanceof String) {
                // Numeric text is trimmed first, so " 12 " and "1e3" count as numbers, while ""
                // does not.
                try {
                    new BigDecimal(((String) v).trim());
                    return true;
                } catch (NumberFormatException e) {
                    return false;
                }
            }
            return false;
        }

        private static BigDecimal toNumber(Object v) {
            if (v instanceof BigDecimal) {
                return (BigDecimal) v;
            }
            // valueOf keeps the double's shortest text; other Numbers and numeric strings parse
            // from their trimmed text.
            if (v instanceof Double || v instanceof Float) {
                return BigDecimal.valueOf(((Number) v).doubleValue());
            }
            if (v instanceof Number || isNumeric(v)) {
                return new BigDecimal(v.toString().trim());
            }
            throw new EvalException("not a number: " + v);
        }

        private static boolean same(Object a, Object b) {
            if (a == null || b == null) {
                // null equals only null.
                return a == b;
            }
            if (isNumeric(a) && isNumeric(b)) {
                // compareTo ignores scale, so "2.0" == 2 is true.
                return toNumber(a).compareTo(toNumber(b)) == 0;
            }
            // Otherwise equal text also matches, e.g. true == "true".
            return Objects.equals(a, b) || a.toString().equals(b.toString());
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private static int compare(Object a, Object b) {
            // Numbers are tried first, so "10" < "9" compares values and is false. Other values
            // must be Comparable, with b of a's class or a subclass, so "10" < "a" compares as
            // strings, and null on either side throws.
            if (isNumeric(a) && isNumeric(b)) {
                return toNumber(a).compareTo(toNumber(b));
            }
            if (a instanceof Comparable && b != null && a.getClass().isInstance(b)) {
                return ((Comparable) a).compareTo(b);
            }
            throw new EvalException("cannot compare " + a + " with " + b);
        }

        @Override
        public String toString() {
            // Prints fully parenthesized, e.g. 1+2*3 becomes (1+(2*3)); negation and ! get no
            // parentheses.
            List<String> parts = new ArrayList<>();
            for (FelNode c : children) {
                parts.add(c.toString());
            }
            switch (op) {
                case "?:":
                    return "(" + parts.get(0) + "?" + parts.get(1) + ":" + parts.get(2) + ")";
                case "neg":
                    return "-" + parts.get(0);
                case "!":
                    return "!" + parts.get(0);
                default:
                    return "(" + parts.get(0) + op + parts.get(1) + ")";
            }
        }
    }
}
