// Stand-in helper: parses and evaluates the condition and value expressions of QFilter.of and DataSet; see HOST.md "Data".
package kd.bos.host;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

public final class Expr {
    /** A parsed expression; evaluates against a resolver from field name (or dotted path) to value. */
    public interface Node {
        Object eval(Function<String, Object> fields);
    }

    private final List<String> tokens = new ArrayList<>();
    private final Object[] params;
    private int pos;
    private int param;

    private Expr(String text, Object[] params) {
        this.params = params == null ? new Object[0] : params;
        tokenize(text);
    }

    public static Node parse(String text, Object... params) {
        Expr e = new Expr(text, params);
        Node n = e.or();
        if (e.pos < e.tokens.size()) {
            throw new IllegalArgumentException("unexpected '" + e.tokens.get(e.pos) + "' in: " + text);
        }
        return n;
    }

    public static boolean test(Node n, Function<String, Object> fields) {
        return Values.toBool(n.eval(fields));
    }

    private void tokenize(String s) {
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder b = new StringBuilder("'");
                i++;
                while (i < s.length()) {
                    if (s.charAt(i) == '\'') {
                        if (i + 1 < s.length() && s.charAt(i + 1) == '\'') {
                            b.append('\'');
                            i += 2;
                            continue;
                        }
                        break;
                    }
                    b.append(s.charAt(i++));
                }
                i++;
                tokens.add(b.toString());
            } else if (Character.isDigit(c)) {
                int j = i;
                while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                    j++;
                }
                if (j < s.length() && (s.charAt(j) == 'L' || s.charAt(j) == 'l')) {
                    tokens.add(s.substring(i, j));
                    j++;
                } else {
                    tokens.add(s.substring(i, j));
                }
                i = j;
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                int j = i;
                while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '.'
                        || s.charAt(j) == '$')) {
                    j++;
                }
                tokens.add(s.substring(i, j));
                i = j;
            } else if (i + 1 < s.length() && Arrays.asList("!=", "<>", ">=", "<=", "==", "||", "&&").contains(s.substring(i, i + 2))) {
                tokens.add(s.substring(i, i + 2));
                i += 2;
            } else {
                tokens.add(String.valueOf(c));
                i++;
            }
        }
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : null;
    }

    private boolean accept(String word) {
        String t = peek();
        if (t != null && t.equalsIgnoreCase(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private boolean acceptTwo(String a, String b) {
        if (pos + 1 < tokens.size() && tokens.get(pos).equalsIgnoreCase(a) && tokens.get(pos + 1).equalsIgnoreCase(b)) {
            pos += 2;
            return true;
        }
        return false;
    }

    private void expect(String word) {
        if (!accept(word)) {
            throw new IllegalArgumentException("expected '" + word + "' at " + peek() + " in " + tokens);
        }
    }

    private Node or() {
        Node left = and();
        while (accept("or") || accept("||")) {
            Node l = left;
            Node r = and();
            left = f -> Values.toBool(l.eval(f)) || Values.toBool(r.eval(f));
        }
        return left;
    }

    private Node and() {
        Node left = not();
        while (accept("and") || accept("&&")) {
            Node l = left;
            Node r = not();
            left = f -> Values.toBool(l.eval(f)) && Values.toBool(r.eval(f));
        }
        return left;
    }

    private Node not() {
        if (accept("not") || accept("!")) {
            Node n = not();
            return f -> !Values.toBool(n.eval(f));
        }
        return comparison();
    }

    private Node comparison() {
        Node left = additive();
        String t = peek();
        if (t == null) {
            return left;
        }
        if (accept("is")) {
            boolean neg = accept("not");
            expect("null");
            return f -> {
                Object v = left.eval(f);
                boolean isNull = v == null || "".equals(v);
                return neg != isNull;
            };
        }
        boolean neg = false;
        if (acceptTwo("not", "in") || acceptTwo("not", "like")) {
            neg = true;
            pos--;
        }
        if (accept("in")) {
            expect("(");
            List<Node> items = new ArrayList<>();
            if (!accept(")")) {
                do {
                    items.add(additive());
                } while (accept(","));
                expect(")");
            }
            boolean n = neg;
            return f -> {
                Object v = left.eval(f);
                boolean found = false;
                for (Node item : items) {
                    for (Object x : flatten(item.eval(f))) {
                        if (v != null && x != null && Values.equal(v, x)) {
                            found = true;
                        }
                    }
                }
                return n != found;
            };
        }
        if (accept("like")) {
            Node r = additive();
            boolean n = neg;
            return f -> n != Values.like(left.eval(f), r.eval(f));
        }
        for (String op : new String[] {"=", "==", "!=", "<>", ">", ">=", "<", "<="}) {
            if (accept(op)) {
                Node r = additive();
                return f -> compare(op, left.eval(f), r.eval(f));
            }
        }
        return left;
    }

    static boolean compare(String op, Object a, Object b) {
        if (a == null || b == null) {
            if ("=".equals(op) || "==".equals(op)) {
                return a == null && b == null;
            }
            if ("!=".equals(op) || "<>".equals(op)) {
                return (a == null) != (b == null);
            }
            return false;
        }
        int c = Values.compare(a, b);
        switch (op) {
            case "=":
            case "==":
                return c == 0;
            case "!=":
            case "<>":
                return c != 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            default:
                return c <= 0;
        }
    }

    static List<Object> flatten(Object v) {
        List<Object> out = new ArrayList<>();
        if (v instanceof Collection) {
            for (Object x : (Collection<?>) v) {
                out.addAll(flatten(x));
            }
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
                out.addAll(flatten(java.lang.reflect.Array.get(v, i)));
            }
        } else {
            out.add(v);
        }
        return out;
    }

    private Node additive() {
        Node left = multiplicative();
        while (true) {
            if (accept("+")) {
                Node l = left;
                Node r = multiplicative();
                left = f -> {
                    Object a = l.eval(f);
                    Object b = r.eval(f);
                    if (a instanceof String || b instanceof String) {
                        return (a == null ? "" : Values.toStr(a)) + (b == null ? "" : Values.toStr(b));
                    }
                    return arith('+', a, b);
                };
            } else if (accept("-")) {
                Node l = left;
                Node r = multiplicative();
                left = f -> arith('-', l.eval(f), r.eval(f));
            } else {
                return left;
            }
        }
    }

    private Node multiplicative() {
        Node left = unary();
        while (true) {
            String t = peek();
            if ("*".equals(t) || "/".equals(t) || "%".equals(t)) {
                pos++;
                Node l = left;
                Node r = unary();
                char op = t.charAt(0);
                left = f -> arith(op, l.eval(f), r.eval(f));
            } else {
                return left;
            }
        }
    }

    static Object arith(char op, Object a, Object b) {
        BigDecimal x = Values.toDecimal(a);
        BigDecimal y = Values.toDecimal(b);
        if (x == null || y == null) {
            return null;
        }
        switch (op) {
            case '+':
                return x.add(y);
            case '-':
                return x.subtract(y);
            case '*':
                return x.multiply(y);
            case '/':
                return y.signum() == 0 ? null : x.divide(y, 10, RoundingMode.HALF_UP).stripTrailingZeros();
            default:
                return x.remainder(y);
        }
    }

    private Node unary() {
        if (accept("-")) {
            Node n = unary();
            return f -> arith('-', BigDecimal.ZERO, n.eval(f));
        }
        return primary();
    }

    private Node primary() {
        String t = peek();
        if (t == null) {
            throw new IllegalArgumentException("unexpected end of expression " + tokens);
        }
        pos++;
        if ("(".equals(t)) {
            Node n = or();
            expect(")");
            return n;
        }
        if ("?".equals(t)) {
            Object v = params[param++];
            return f -> v;
        }
        if (t.startsWith("'")) {
            String v = t.substring(1);
            return f -> v;
        }
        if (Character.isDigit(t.charAt(0))) {
            Object v = t.contains(".") ? (Object) new BigDecimal(t) : (Object) Long.valueOf(t);
            if (v instanceof Long && (Long) v <= Integer.MAX_VALUE) {
                v = Integer.valueOf(t);
            }
            Object c = v;
            return f -> c;
        }
        if ("null".equalsIgnoreCase(t)) {
            return f -> null;
        }
        if ("true".equalsIgnoreCase(t) || "false".equalsIgnoreCase(t)) {
            Boolean v = Boolean.valueOf(t);
            return f -> v;
        }
        if ("case".equalsIgnoreCase(t)) {
            List<Node[]> whens = new ArrayList<>();
            while (accept("when")) {
                Node c = or();
                expect("then");
                whens.add(new Node[] {c, or()});
            }
            Node otherwise = accept("else") ? or() : (f -> null);
            expect("end");
            return f -> {
                for (Node[] w : whens) {
                    if (Values.toBool(w[0].eval(f))) {
                        return w[1].eval(f);
                    }
                }
                return otherwise.eval(f);
            };
        }
        if ("cast".equalsIgnoreCase(t) && accept("(")) {
            Node value = or();
            expect("as");
            String type = tokens.get(pos++).toLowerCase();
            expect(")");
            return f -> castTo(value.eval(f), type);
        }
        if ("convert".equalsIgnoreCase(t) && accept("(")) {
            // convert(type[(n)], value)
            String type = tokens.get(pos++).toLowerCase();
            if (accept("(")) {
                pos++;
                expect(")");
            }
            expect(",");
            Node value = or();
            expect(")");
            return f -> castTo(value.eval(f), type);
        }
        if (accept("(")) {
            List<Node> args = new ArrayList<>();
            if (!accept(")")) {
                do {
                    args.add(or());
                } while (accept(","));
                expect(")");
            }
            return function(t.toLowerCase(), args);
        }
        String name = t;
        return f -> f.apply(name);
    }

    private static Node function(String name, List<Node> args) {
        switch (name) {
            case "isnull":
            case "ifnull":
            case "coalesce":
            case "nvl":
                return f -> {
                    for (Node a : args) {
                        Object v = a.eval(f);
                        if (v != null) {
                            return v;
                        }
                    }
                    return null;
                };
            case "concat":
                return f -> {
                    StringBuilder b = new StringBuilder();
                    for (Node a : args) {
                        Object v = a.eval(f);
                        b.append(v == null ? "" : Values.toStr(v));
                    }
                    return b.toString();
                };
            case "upper":
                return f -> upperLower(args.get(0).eval(f), true);
            case "lower":
                return f -> upperLower(args.get(0).eval(f), false);
            case "abs":
                return f -> {
                    BigDecimal d = Values.toDecimal(args.get(0).eval(f));
                    return d == null ? null : d.abs();
                };
            case "tostring":
            case "to_char":
                return f -> Values.toStr(args.get(0).eval(f));
            case "substring":
            case "substr":
                return f -> {
                    String s = Values.toStr(args.get(0).eval(f));
                    if (s == null) {
                        return null;
                    }
                    int from = Math.max(0, Values.toInt(args.get(1).eval(f)) - 1);
                    int to = args.size() > 2 ? Math.min(s.length(), from + Values.toInt(args.get(2).eval(f))) : s.length();
                    return from >= s.length() ? "" : s.substring(from, to);
                };
            // Only the function names above are parsed here, and any other name throws, unlike the
            // platform's expressions, which also accept functions this switch lacks.
            default:
                throw new IllegalArgumentException("function not known to the stand-in: " + name);
        }
    }

    private static Object castTo(Object v, String type) {
        switch (type) {
            case "string":
            case "varchar":
                return Values.toStr(v);
            case "long":
            case "bigint":
                return v == null ? null : Values.toLong(v);
            case "int":
            case "integer":
                return v == null ? null : Values.toInt(v);
            case "bigdecimal":
            case "decimal":
                return Values.toDecimal(v);
            case "boolean":
                return v == null ? null : Values.toBool(v);
            case "date":
                return Values.toDate(v);
            default:
                throw new IllegalArgumentException("cast to a type not known to the stand-in: " + type);
        }
    }

    private static Object upperLower(Object v, boolean upper) {
        String s = Values.toStr(v);
        return s == null ? null : upper ? s.toUpperCase() : s.toLowerCase();
    }
}
