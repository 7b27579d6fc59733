/*
 * Parses a formula string into an Expression tree with a recursive-descent parser. Precedence runs
 * from lowest to highest: comparison, concatenation, addition, multiplication, power, unary sign
 * and percent, then primaries. parse creates a one-shot parser over the trimmed text, runs
 * comparison() from position 0, and fails if any non-blank text remains. walk dispatches on the
 * handler type: breakable handlers may stop early, editable ones may replace nodes, and plain ones
 * visit every node, parents first. getOuterLastFunction reuses parse and collects the function
 * calls not nested inside other functions.
 */
package kd.fi.bcm.spread.formula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.spread.formula.expr.AreaExpr;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.IntExpr;
import kd.fi.bcm.spread.formula.expr.NameExpr;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;
import kd.fi.bcm.spread.formula.expr.UnaryOperationExpr;

/** Parses spreadsheet formulas (with or without the leading '=') into expression trees and walks them. */
public class ExcelFormulaPaserHelper {

    /**
     * Group 1 is an optional '$' before one to three column letters (group 2), and group 3 an
     * optional '$' before the row digits (group 4). For example, "$B12" gives "$", "B", "" and
     * "12".
     */
    private static final Pattern REF = Pattern.compile("(\\$?)([A-Za-z]{1,3})(\\$?)([0-9]+)");

    private final String text;
    /**
     * Index of the next unread character. A failed accept does not rewind it, so pos stays past
     * any blanks that accept skipped.
     */
    private int pos;

    private ExcelFormulaPaserHelper(String text) {
        this.text = text;
    }

    public static Expression parse(String formula) {
        if (formula == null) {
            throw new ParseException("formula is null");
        }
        // Removes a single leading '=' only after trimming, so " =1+2" parses as 1+2.
        String f = formula.trim();
        if (f.startsWith("=")) {
            f = f.substring(1);
        }
        ExcelFormulaPaserHelper p = new ExcelFormulaPaserHelper(f);
        // comparison is the lowest-precedence rule, so it consumes as much text as the grammar
        // allows.
        Expression e = p.comparison();
        p.skipBlank();
        // Leftover text means the grammar stopped early. For "1 2", the number 1 is read, the
        // blank is skipped, and the parse fails with "unexpected '2' at 2".
        if (p.pos < p.text.length()) {
            throw new ParseException("unexpected '" + p.text.charAt(p.pos) + "' at " + p.pos + " in " + formula);
        }
        return e;
    }

    /** Visits every node, parents first; a breakable handler stops the walk with false, an editable one replaces nodes. */
    public static Expression walk(Expression expr, IExpressionHandler handler) {
        // For a breakable handler the input tree is always returned unchanged, whether or not the
        // walk stopped early.
        if (handler instanceof IBreakableExpressionHandler) {
            walkBreakable(expr, (IBreakableExpressionHandler) handler);
            return expr;
        }
        if (handler instanceof IEditableExpressionHandler) {
            return walkEditable(expr, (IEditableExpressionHandler) handler);
        }
        // A null root is skipped; children are walked in the order that children() lists them.
        if (expr != null) {
            handler.visit(expr);
            for (Expression child : expr.children()) {
                walk(child, handler);
            }
        }
        return expr;
    }

    private static boolean walkBreakable(Expression expr, IBreakableExpressionHandler handler) {
        if (expr == null) {
            return true;
        }
        // A false answer ends the whole walk, not just this subtree, because every caller up the
        // chain returns false at once.
        if (!handler.handle(expr)) {
            return false;
        }
        for (Expression child : expr.children()) {
            if (!walkBreakable(child, handler)) {
                return false;
            }
        }
        return true;
    }

    private static Expression walkEditable(Expression expr, IEditableExpressionHandler handler) {
        if (expr == null) {
            return null;
        }
        // The handler sees each node before its children. A null result cuts off the subtree, and
        // if the handler returns a replacement, that replacement's children are walked instead of
        // the original's.
        Expression result = handler.handle(expr);
        if (result != null) {
            List<Expression> children = result.children();
            for (int i = 0; i < children.size(); i++) {
                Expression child = walkEditable(children.get(i), handler);
                // setChild is called only when the result differs by identity, so an untouched
                // subtree is never written back.
                if (child != children.get(i)) {
                    result.setChild(i, child);
                }
            }
        }
        return result;
    }

    /** The last function call on the outermost level of the formula (not nested in another function). */
    public static FunctionExpr getOuterLastFunction(String formula) {
        List<FunctionExpr> outer = new ArrayList<>();
        // Parses the whole formula first, so a syntax error anywhere throws ParseException here as
        // well.
        collectOuterFunctions(parse(formula), outer);
        if (outer.isEmpty()) {
            throw new ParseException("no function in " + formula);
        }
        return outer.get(outer.size() - 1);
    }

    private static void collectOuterFunctions(Expression e, List<FunctionExpr> outer) {
        // Recursion stops at a function, so its arguments are never searched.
        // "SUM(A1)+MAX(B1,MIN(C1))" collects SUM and MAX but not MIN, and the last one collected
        // is returned.
        if (e instanceof FunctionExpr) {
            outer.add((FunctionExpr) e);
            return;
        }
        if (e != null) {
            for (Expression child : e.children()) {
                collectOuterFunctions(child, outer);
            }
        }
    }

    private void skipBlank() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    /**
     * Matches a literal after skipping blanks. Where one operator is a prefix of another, callers
     * must try the longer one first.
     */
    private boolean accept(String op) {
        skipBlank();
        if (text.startsWith(op, pos)) {
            pos += op.length();
            return true;
        }
        return false;
    }

    private Expression comparison() {
        Expression left = concat();
        while (true) {
            String op = null;
            // Two-character operators come before their one-character prefixes, so "<=" is not
            // read as "<" followed by "=".
            for (String o : new String[]{"<>", "<=", ">=", "=", "<", ">"}) {
                if (accept(o)) {
                    op = o;
                    break;
                }
            }
            if (op == null) {
                return left;
            }
            // The loop makes comparisons left-associative: "a=b=c" builds (a=b)=c.
            left = new BinaryOperationExpr(op, left, concat());
        }
    }

    private Expression concat() {
        Expression left = additive();
        while (accept("&")) {
            // & binds more loosely than + and -, so "A1&1+2" concatenates A1 with (1+2).
            left = new BinaryOperationExpr("&", left, additive());
        }
        return left;
    }

    private Expression additive() {
        Expression left = multiplicative();
        while (true) {
            if (accept("+")) {
                left = new BinaryOperationExpr("+", left, multiplicative());
            } else if (accept("-")) {
                left = new BinaryOperationExpr("-", left, multiplicative());
            } else {
                return left;
            }
        }
    }

    private Expression multiplicative() {
        Expression left = power();
        while (true) {
            if (accept("*")) {
                left = new BinaryOperationExpr("*", left, power());
            } else if (accept("/")) {
                left = new BinaryOperationExpr("/", left, power());
            } else {
                return left;
            }
        }
    }

    private Expression power() {
        Expression left = unary();
        // ^ is left-associative in this grammar: "2^3^2" becomes (2^3)^2.
        while (accept("^")) {
            left = new BinaryOperationExpr("^", left, unary());
        }
        return left;
    }

    private Expression unary() {
        // A sign binds more tightly than ^ here, because power() calls unary() for each operand,
        // so "-2^2" parses as (-2)^2.
        if (accept("-")) {
            return new UnaryOperationExpr("-", unary());
        }
        if (accept("+")) {
            return new UnaryOperationExpr("+", unary());
        }
        Expression e = primary();
        // Percent is postfix and can repeat: "5%%" wraps the 5 twice.
        while (accept("%")) {
            e = new UnaryOperationExpr("%", e);
        }
        return e;
    }

    private Expression primary() {
        skipBlank();
        if (pos >= text.length()) {
            throw new ParseException("unexpected end of formula: " + text);
        }
        char c = text.charAt(pos);
        if (c == '(') {
            pos++;
            Expression inner = comparison();
            // Parentheses leave no node of their own; an operation inside them only gets its
            // parenthesized flag set. Around a literal, reference or call they vanish entirely.
            if (!accept(")")) {
                throw new ParseException("missing ')' in " + text);
            }
            if (inner instanceof BinaryOperationExpr) {
                ((BinaryOperationExpr) inner).setParenthesized(true);
            } else if (inner instanceof UnaryOperationExpr) {
                ((UnaryOperationExpr) inner).setParenthesized(true);
            }
            return inner;
        }
        if (c == '"') {
            return new StringExpr(readString());
        }
        // A leading '.' also starts a number, as in ".5".
        if (Character.isDigit(c) || c == '.') {
            return number();
        }
        String sheet = null;
        // A quoted sheet name keeps its quotes: "'My Sheet'!A1" yields the sheet "'My Sheet'" and
        // then reads "A1".
        if (c == '\'') {
            int end = text.indexOf('\'', pos + 1);
            if (end < 0 || end + 1 >= text.length() || text.charAt(end + 1) != '!') {
                throw new ParseException("bad sheet name in " + text);
            }
            sheet = text.substring(pos, end + 1);
            pos = end + 2;
        }
        String word = readWord();
        // Nothing readable starts here, for example a stray ')' or ','.
        if (word.isEmpty()) {
            throw new ParseException("unexpected '" + c + "' at " + pos + " in " + text);
        }
        // An unquoted word directly followed by '!' becomes the sheet name, as in "Sheet1!B2".
        if (sheet == null && pos < text.length() && text.charAt(pos) == '!') {
            sheet = word;
            pos++;
            word = readWord();
        }
        skipBlank();
        // Only a word without a sheet can start a call. "Sheet1!SUM(" becomes the name
        // "Sheet1!SUM", and the '(' is left unread.
        if (sheet == null && pos < text.length() && text.charAt(pos) == '(') {
            pos++;
            List<Object> params = new ArrayList<>();
            // An immediate ')' gives an empty parameter list, as in "NOW()".
            if (!accept(")")) {
                do {
                    params.add(comparison());
                } while (accept(","));
                if (!accept(")")) {
                    throw new ParseException("missing ')' after parameters of " + word);
                }
            }
            return new FunctionExpr(word, params);
        }
        // Words that fail the reference pattern, such as "TRUE" or "ABCD1" (four letters), become
        // names, with the sheet prefixed back on.
        ReferenceExpr ref = toReference(word, sheet);
        if (ref == null) {
            return new NameExpr(sheet == null ? word : sheet + "!" + word);
        }
        // The saved position lets a ':' that is not followed by a reference be given back, leaving
        // a single reference.
        int save = pos;
        if (accept(":")) {
            skipBlank();
            // The end cell of an area gets no sheet name of its own.
            ReferenceExpr end = toReference(readWord(), null);
            if (end != null) {
                return new AreaExpr(ref, end);
            }
            pos = save;
        }
        return ref;
    }

    private ReferenceExpr toReference(String word, String sheet) {
        Matcher m = REF.matcher(word);
        if (!m.matches()) {
            return null;
        }
        // The row becomes 0-based, so A1 gives row 0, and pos2X supplies the column. The third
        // argument is true when the row has no '$', and the fourth when the column has none. A row
        // number too long for an int makes parseInt throw NumberFormatException.
        ReferenceExpr ref = new ReferenceExpr(Integer.parseInt(m.group(4)) - 1, ExcelUtils.pos2X(m.group(2)),
                m.group(3).isEmpty(), m.group(1).isEmpty());
        ref.setSheetName(sheet);
        return ref;
    }

    private String readWord() {
        int start = pos;
        while (pos < text.length()) {
            char ch = text.charAt(pos);
            // '.', '$', '@' and '#' count as word characters, so "$A$1" and dotted names are read
            // whole.
            if (Character.isLetterOrDigit(ch) || ch == '_' || ch == '.' || ch == '$' || ch == '@' || ch == '#') {
                pos++;
            } else {
                break;
            }
        }
        return text.substring(start, pos);
    }

    private String readString() {
        StringBuilder sb = new StringBuilder();
        pos++;
        while (pos < text.length()) {
            char ch = text.charAt(pos++);
            if (ch == '"') {
                // A doubled quote inside a string stands for one quote character, so the text a""b
                // reads as a"b.
                if (pos < text.length() && text.charAt(pos) == '"') {
                    sb.append('"');
                    pos++;
                } else {
                    return sb.toString();
                }
            } else {
                sb.append(ch);
            }
        }
        // Reached only when the text ends before a closing quote.
        throw new ParseException("unclosed string in " + text);
    }

    private Expression number() {
        int start = pos;
        // Digits and dots are taken together, so "1.2.3" reaches BigDecimal and throws
        // NumberFormatException rather than ParseException.
        while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
            pos++;
        }
        // An exponent with an optional sign may follow, as in "1.5E-3".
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
        BigDecimal d = new BigDecimal(s);
        // A plain digit string becomes an Integer when its value fits in 31 bits, otherwise a
        // Long: "2147483647" stays an Integer and "2147483648" becomes a Long. Anything with a dot
        // or an exponent keeps the BigDecimal.
        if (s.indexOf('.') < 0 && s.indexOf('E') < 0 && s.indexOf('e') < 0) {
            return new IntExpr(d.unscaledValue().bitLength() < 32 ? (Number) d.intValue() : (Number) d.longValue());
        }
        return new IntExpr(d);
    }
}
