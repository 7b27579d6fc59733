/*
 * Runs two kinds of writes on a model's cube: assignment statements of the form
 * run(SCOPE,"v(...)=expression") and roll-ups of paired members from their descendants. runScript
 * splits the script with the RUN pattern, turns each named scope into dimension filters through
 * scopeFilters, and hands each assignment to runExpression. runExpression parses both sides with
 * Parser, queries each v(...) term, maps every cell read to the target cells it feeds, evaluates
 * the expression per target and saves one CellSet. aggregate gets signed leaf weights from
 * collectLeaves, sums the leaf cells into the parent and saves them. Every read goes through query
 * and every write through save, on the cube and dimension order fixed at construction.
 */
package kd.fi.bcm.business.serviceHelper;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.MembersKey;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.business.script.AggScriptBuilder;
import kd.fi.bcm.business.script.ScopeBuilder;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.computing.ScopeInfo;
import kotlin.Pair;

/**
 * Runs the cube scripts the application builds on the cube of a model:
 * <ul>
 * <li>run(SCOPE,"v('Dim@member,...')=expression"); where SCOPE names a ScopeInfo parameter and the
 * expression adds, subtracts, multiplies or divides v(...) cells, numbers and null: every cell of
 * the scope with the left side's members gets the expression, each v(...) read at the cell's
 * members with its own members put in;</li>
 * <li>aggregations: each paired member of a dimension gets the sum of its descendants (children
 * with their own descendants) over the scope.</li>
 * </ul>
 */
class OlapScriptRunner {

    /**
     * Group 1 is the scope name and group 2 the quoted body; the body accepts backslash-escaped
     * characters, so an escaped quote inside it does not end it, and the trailing semicolon is
     * optional.
     */
    private static final Pattern RUN = Pattern.compile("run\\s*\\(\\s*([A-Za-z_0-9]+)\\s*,\\s*\"((?:[^\"\\\\]|\\\\.)*)\"\\s*\\)\\s*;?");
    /**
     * The single measure read and written by every query and save in this class.
     */
    private static final String MEASURE = FacTabFieldDefEnum.FIELD_MONEY.getField();

    private final String cube;
    /**
     * Dimension numbers in cube order; every cell key built here is a list with one member per
     * dimension in this order, and MembersKey.getKey(i) is read by the same index.
     */
    private final List<String> dims;

    OlapScriptRunner(String cube, List<String> dims) {
        this.cube = cube;
        this.dims = dims;
    }

    // ------------------------------------------------------------------ run(...)

    void runScript(String script, Map<String, Object> params) {
        // A null or blank script writes nothing and does not throw.
        if (script == null || script.trim().isEmpty()) {
            return;
        }
        Matcher m = RUN.matcher(script);
        // Where the previous match ended, so the text between statements can be checked.
        int end = 0;
        boolean any = false;
        while (m.find()) {
            // Text other than whitespace before the first run statement or between two of them is
            // rejected rather than skipped.
            if (!script.substring(end, m.start()).trim().isEmpty()) {
                throw new IllegalArgumentException("unsupported script: " + script.substring(end, m.start()).trim());
            }
            // Missing params or an unknown scope name give null here, which scopeFilters turns
            // into an empty filter map, so the statement then spans the whole cube.
            Object scope = params == null ? null : params.get(m.group(1));
            // Only the escaped double quote is unescaped, so v("...") written with escaped quotes
            // reaches the parser with plain quotes; other escapes stay as written.
            runExpression(m.group(2).replace("\\\"", "\""), scopeFilters(scope));
            end = m.end();
            any = true;
        }
        // A script without any run statement, or with trailing text, throws; the statements before
        // the trailing text have already been saved, because each one runs as soon as it is
        // matched.
        if (!any || !script.substring(end).trim().isEmpty()) {
            throw new IllegalArgumentException("unsupported script: " + script.substring(end).trim());
        }
    }

    /**
     * Dimension to allowed members, in insertion order; a later filter on the same dimension
     * replaces an earlier one, and any other object, null included, gives an empty map.
     */
    static Map<String, List<String>> scopeFilters(Object scope) {
        Map<String, List<String>> filters = new LinkedHashMap<>();
        if (scope instanceof ScopeInfo) {
            for (DimensionFilterItem f : ((ScopeInfo) scope).getFilters()) {
                filters.put(f.getName(), f.getValues());
            }
        } else if (scope instanceof ScopeBuilder) {
            ((ScopeBuilder) scope).getScopeAndDimNum().forEach((d, ms) -> filters.put(d, Arrays.asList(ms)));
        }
        return filters;
    }

    void runExpression(String expression, Map<String, List<String>> scope) {
        // The split is at the first '=', so the left side cannot contain one, and a further '=' on
        // the right is rejected by the parser as unexpected text.
        int eq = expression.indexOf('=');
        if (eq < 0) {
            throw new IllegalArgumentException("not an assignment: " + expression);
        }
        Parser lhsParser = new Parser(expression.substring(0, eq));
        Node lhs = lhsParser.parse();
        // The left side must be a single v(...) term; for example v('Account@A')+1 parses as an
        // addition and is refused.
        if (!(lhs instanceof VNode)) {
            throw new IllegalArgumentException("the left side is not a cell: " + expression);
        }
        // The target fixes these dimensions; every other dimension ranges over the scope, or over
        // the whole cube where the scope does not list it.
        Map<String, String> target = ((VNode) lhs).members;
        Parser rhsParser = new Parser(expression.substring(eq + 1));
        Node rhs = rhsParser.parse();
        // Terms are in the order the parser met them, and each VNode's index is its position here,
        // so slot t of every value array belongs to terms.get(t).
        List<VNode> terms = rhsParser.terms;

        // target cell -> value of each term there
        Map<List<String>, BigDecimal[]> values = new LinkedHashMap<>();
        for (int t = 0; t < terms.size(); t++) {
            Map<String, String> own = terms.get(t).members;
            // One query per term: the scope is narrowed to the target's members, then the term's
            // own members are applied last and win on any shared dimension.
            CellSet cells = query(withMembers(withMembers(scope, target), own));
            Iterator<Pair<MembersKey, Object>> it = cells.getMetricEntries(MEASURE);
            while (it.hasNext()) {
                Pair<MembersKey, Object> cell = it.next();
                BigDecimal v = toDecimal(cell.getSecond());
                // Null or non-numeric cells are skipped, so at that target the term counts as
                // missing.
                if (v == null) {
                    continue;
                }
                for (List<String> key : targetKeys(cell.getFirst(), own, target, scope)) {
                    // The array has one slot per term; if two cells map to the same target and
                    // term, the later one overwrites the earlier.
                    values.computeIfAbsent(key, k -> new BigDecimal[terms.size()])[t] = v;
                }
            }
        }
        // cells the left side holds now: emptied when nothing on the right reaches them
        CellSet existing = query(withMembers(scope, target));
        Iterator<Pair<MembersKey, Object>> it = existing.getMetricEntries(MEASURE);
        while (it.hasNext()) {
            // putIfAbsent keeps values already gathered; the new entries get all-null arrays,
            // which the write loop below turns into null, clearing those cells.
            values.putIfAbsent(keyOf(it.next().getFirst()), new BigDecimal[terms.size()]);
        }
        if (terms.isEmpty()) {
            // a constant (or null) for every cell of the scope the left side holds
            BigDecimal constant = rhs.eval(new BigDecimal[0]);
            // A null constant adds no keys, so only the cells the left side already holds are
            // written, each with null.
            if (constant != null) {
                // scopeKeys gives keys only when the scope and target together name members for
                // every dimension, so a constant reaches new cells only in that case.
                List<List<String>> keys = scopeKeys(withMembers(scope, target));
                keys.forEach(k -> values.putIfAbsent(k, new BigDecimal[0]));
            }
        }
        CellSet result = new CellSet(dims.toArray(new String[0]), new String[]{MEASURE});
        result.setFromQuery(false);
        values.forEach((key, termValues) -> {
            // When every term is missing at a target, the cell is written null instead of being
            // evaluated; for example v(B)+v(C) with neither present gives null, with only B=5 it
            // gives 5, because a missing term counts as 0 inside the expression.
            boolean none = terms.size() > 0 && Arrays.stream(termValues).allMatch(v -> v == null);
            result.set(key.toArray(new String[0]), MEASURE, none ? null : rhs.eval(termValues));
        });
        save(result);
    }

    /** The sum of the cells with the members over the scope; null when none holds a value. */
    BigDecimal read(Map<String, String> members, Map<String, List<String>> scope) {
        BigDecimal sum = null;
        // The members replace the scope on their dimensions; for example scope Entity in {E1,E2}
        // with Entity@E3 reads only E3.
        Iterator<Pair<MembersKey, Object>> it = query(withMembers(scope, members)).getMetricEntries(MEASURE);
        while (it.hasNext()) {
            BigDecimal v = toDecimal(it.next().getSecond());
            if (v != null) {
                sum = sum == null ? v : sum.add(v);
            }
        }
        return sum;
    }

    List<String> getDims() {
        return dims;
    }

    /** The target cells a cell read for a term stands for. */
    private List<List<String>> targetKeys(MembersKey key, Map<String, String> own, Map<String, String> target,
            Map<String, List<String>> scope) {
        // Builds the cartesian product one dimension at a time. Example: dims [Account, Entity],
        // target Account@A, term v('Entity@E1'), scope Entity in {E1,E2}: a read cell (A,E1)=5
        // gives the keys (A,E1) and (A,E2), and both get 5 for that term.
        List<List<String>> keys = new ArrayList<>();
        keys.add(new ArrayList<>(dims.size()));
        for (int i = 0; i < dims.size(); i++) {
            String dim = dims.get(i);
            List<String> members;
            // Target members always win.
            if (target.containsKey(dim)) {
                members = Collections.singletonList(target.get(dim));
            } else if (own.containsKey(dim) && scope.containsKey(dim)) {
                // the term read one member of a dimension the target spans over the scope
                members = scope.get(dim);
            } else {
                // Otherwise the member of the cell read carries over; this also covers a term
                // member on a dimension the scope leaves open, so the target gets that same
                // member.
                members = Collections.singletonList(key.getKey(i));
            }
            List<List<String>> next = new ArrayList<>(keys.size() * members.size());
            for (List<String> k : keys) {
                for (String member : members) {
                    List<String> n = new ArrayList<>(k);
                    n.add(member);
                    next.add(n);
                }
            }
            keys = next;
        }
        return keys;
    }

    /** Every cell of the filters when each dimension is limited to listed members; none otherwise. */
    private List<List<String>> scopeKeys(Map<String, List<String>> filters) {
        // Starts from one empty key and multiplies it out; for example 2 entities by 3 accounts
        // give 6 keys.
        List<List<String>> keys = new ArrayList<>();
        keys.add(new ArrayList<>());
        for (String dim : dims) {
            List<String> members = filters.get(dim);
            // Any dimension without listed members would make the set unbounded, so no keys are
            // returned at all.
            if (members == null || members.isEmpty()) {
                return Collections.emptyList();
            }
            List<List<String>> next = new ArrayList<>();
            for (List<String> k : keys) {
                for (String member : members) {
                    List<String> n = new ArrayList<>(k);
                    n.add(member);
                    next.add(n);
                }
            }
            keys = next;
        }
        return keys;
    }

    // ------------------------------------------------------------------ aggregation

    void aggregate(AggScriptBuilder agg) {
        // The builder's scope applies to every pair.
        Map<String, List<String>> scope = scopeFilters(agg);
        PairList<String, String> aggDims = agg.getAggDims();
        // Pairs run in order, each saved before the next, so a later pair can read a parent an
        // earlier pair has just written.
        for (kd.fi.bcm.common.Pair<String, String> p : aggDims) {
            aggregate(p.p1, p.p2, scope);
        }
    }

    private void aggregate(String dim, String member, Map<String, List<String>> scope) {
        int dimIndex = dims.indexOf(dim);
        IDNumberTreeNode node = MemberReader.findMemberByNumber(cube, dim, member);
        // Returns without writing when the dimension is not in the cube, the member is not found,
        // or the member has no children.
        if (dimIndex < 0 || node == null || node == IDNumberTreeNode.NotFoundTreeNode || node.getChildren().isEmpty()) {
            return;
        }
        Map<String, BigDecimal> leaves = new LinkedHashMap<>();
        // Leaf number to signed weight.
        collectLeaves(node, BigDecimal.ONE, leaves);
        Map<String, String> fixed = new HashMap<>(1);
        Map<String, List<String>> filters = new LinkedHashMap<>(scope);
        // The leaves replace any filter the scope had on this dimension.
        filters.put(dim, new ArrayList<>(leaves.keySet()));
        Map<List<String>, BigDecimal> sums = new LinkedHashMap<>();
        Iterator<Pair<MembersKey, Object>> it = query(filters).getMetricEntries(MEASURE);
        while (it.hasNext()) {
            Pair<MembersKey, Object> cell = it.next();
            BigDecimal v = toDecimal(cell.getSecond());
            if (v == null) {
                continue;
            }
            List<String> key = keyOf(cell.getFirst());
            BigDecimal factor = leaves.get(key.get(dimIndex));
            // Replacing the leaf by the parent collapses every leaf cell with the same other
            // members onto one key. Example: P = C1 + C2 - C3 with (C1,E1)=10 and (C3,E1)=4 gives
            // (P,E1)=10-4=6.
            key.set(dimIndex, member);
            sums.merge(key, v.multiply(factor), BigDecimal::add);
        }
        fixed.put(dim, member);
        // Parent cells in the scope that no leaf reached are put in with null, so saving clears
        // them.
        Iterator<Pair<MembersKey, Object>> old = query(withMembers(scope, fixed)).getMetricEntries(MEASURE);
        while (old.hasNext()) {
            sums.putIfAbsent(keyOf(old.next().getFirst()), null);
        }
        CellSet result = new CellSet(dims.toArray(new String[0]), new String[]{MEASURE});
        result.setFromQuery(false);
        sums.forEach((key, v) -> result.set(key.toArray(new String[0]), MEASURE, v));
        save(result);
    }

    /**
     * The leaves under the node with the sign they add with: a child whose aggregation operator is
     * "-" subtracts, one with "~" is left out.
     */
    private void collectLeaves(IDNumberTreeNode node, BigDecimal sign, Map<String, BigDecimal> leaves) {
        for (IDNumberTreeNode child : node.getChildren()) {
            String op = child.getAggOprt();
            // A "~" child is skipped together with its whole subtree.
            if ("~".equals(op)) {
                continue;
            }
            // Signs multiply down the tree, so a "-" child under a "-" parent adds.
            BigDecimal childSign = "-".equals(op) ? sign.negate() : sign;
            if (child.getChildren().isEmpty()) {
                // A leaf reached through two branches adds its weights; for example +1 and -1 give
                // 0.
                leaves.merge(child.getNumber(), childSign, BigDecimal::add);
            } else {
                collectLeaves(child, childSign, leaves);
            }
        }
    }

    // ------------------------------------------------------------------ cube access

    private static Map<String, List<String>> withMembers(Map<String, List<String>> scope, Map<String, String> members) {
        // Works on a copy, so the caller's scope is left unchanged; each member replaces that
        // dimension's list with a single member.
        Map<String, List<String>> filters = new LinkedHashMap<>(scope);
        members.forEach((d, m) -> filters.put(d, Collections.singletonList(m)));
        return filters;
    }

    private CellSet query(Map<String, List<String>> filters) {
        List<DimensionFilterItem> items = new ArrayList<>(filters.size());
        filters.forEach((d, ms) -> items.add(new DimensionFilterItem(d, ms)));
        // Each query opens its own connection, closed by try-with-resources after the cell set is
        // returned.
        try (OlapConnection connection = new OlapConnection(cube)) {
            return new OlapCommand(connection).ExecuteCellSet(dims.toArray(new String[0]), new String[]{MEASURE}, items);
        }
    }

    private void save(CellSet cells) {
        // An empty cell set causes no write.
        if (cells.getCount() == 0) {
            return;
        }
        SaveCommandInfo info = new SaveCommandInfo();
        info.setDimensions(dims);
        info.setMeasures(new String[]{MEASURE});
        OlapServiceHelper.saveData(info, cells, cube);
    }

    private List<String> keyOf(MembersKey key) {
        // A mutable list, so aggregate can replace the member at one index.
        List<String> members = new ArrayList<>(dims.size());
        for (int i = 0; i < dims.size(); i++) {
            members.add(key.getKey(i));
        }
        return members;
    }

    private static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            // Going through toString keeps the printed digits; for example a Double 0.1 becomes
            // exactly 0.1 rather than its binary expansion.
            return new BigDecimal(v.toString());
        }
        // Strings are parsed; blank or unparseable text gives null, which callers treat as no
        // value.
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ------------------------------------------------------------------ expressions

    private interface Node {
        /** The value with each term's value; a missing term counts as 0. */
        BigDecimal eval(BigDecimal[] termValues);
    }

    /**
     * Used by every operator so that a missing or null operand counts as zero.
     */
    private static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }

    /**
     * A v(...) term: its members and its slot in the term value array.
     */
    private static final class VNode implements Node {
        private final Map<String, String> members;
        private final int index;

        VNode(Map<String, String> members, int index) {
            this.members = members;
            this.index = index;
        }

        @Override
        public BigDecimal eval(BigDecimal[] termValues) {
            // An index past the array counts as missing.
            BigDecimal v = index < termValues.length ? termValues[index] : null;
            return v == null ? BigDecimal.ZERO : v;
        }
    }

    /** expression := term (('+'|'-') term)*; term := factor (('*'|'/') factor)*; factor := v('..') | number | null | (expression) | -factor */
    private static final class Parser {
        private final String text;
        /**
         * Read cursor into text, moved forward by skip, take and factor.
         */
        private int pos;
        /**
         * Every v(...) parsed so far, in order; runExpression reads this after parse.
         */
        private final List<VNode> terms = new ArrayList<>();

        Parser(String text) {
            this.text = text;
        }

        Node parse() {
            Node n = expression();
            skip();
            // Text left over after a complete expression is an error; for example "1 2" fails at
            // "2".
            if (pos < text.length()) {
                throw new IllegalArgumentException("unexpected '" + text.substring(pos) + "' in " + text);
            }
            return n;
        }

        private void skip() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private boolean take(char c) {
            // Whitespace before the character is skipped even when the character does not match.
            skip();
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        private Node expression() {
            Node left = term();
            while (true) {
                if (take('+')) {
                    Node a = left;
                    Node b = term();
                    // Operators chain to the left, so a-b-c is (a-b)-c; a null operand counts as
                    // zero, so null+5 is 5.
                    left = vals -> nz(a.eval(vals)).add(nz(b.eval(vals)));
                } else if (take('-')) {
                    Node a = left;
                    Node b = term();
                    left = vals -> nz(a.eval(vals)).subtract(nz(b.eval(vals)));
                } else {
                    return left;
                }
            }
        }

        private Node term() {
            Node left = factor();
            while (true) {
                if (take('*')) {
                    Node a = left;
                    Node b = factor();
                    left = vals -> nz(a.eval(vals)).multiply(nz(b.eval(vals)));
                } else if (take('/')) {
                    Node a = left;
                    Node b = factor();
                    left = vals -> {
                        BigDecimal d = nz(b.eval(vals));
                        // Division by zero gives zero instead of an exception; other quotients are
                        // rounded to 34 significant digits, so 1/3 is 0.333... with 34 threes.
                        return d.signum() == 0 ? BigDecimal.ZERO : nz(a.eval(vals)).divide(d, MathContext.DECIMAL128);
                    };
                } else {
                    return left;
                }
            }
        }

        private Node factor() {
            skip();
            if (take('(')) {
                Node n = expression();
                if (!take(')')) {
                    throw new IllegalArgumentException("')' expected in " + text);
                }
                return n;
            }
            // Unary minus applies to a single factor, so -2*3 is (-2)*3.
            if (take('-')) {
                Node n = factor();
                return vals -> nz(n.eval(vals)).negate();
            }
            if (text.startsWith("null", pos)) {
                pos += 4;
                // On its own it yields null, which clears the cell; inside arithmetic it counts as
                // zero.
                return vals -> null;
            }
            // Both v( and V( are accepted.
            if (text.startsWith("v(", pos) || text.startsWith("V(", pos)) {
                pos += 2;
                skip();
                char quote = text.charAt(pos);
                if (quote != '\'' && quote != '"') {
                    throw new IllegalArgumentException("quoted members expected in " + text);
                }
                // The spec runs to the next quote of the same kind, so a member cannot contain
                // that quote character.
                int close = text.indexOf(quote, pos + 1);
                String spec = text.substring(pos + 1, close);
                pos = close + 1;
                if (!take(')')) {
                    throw new IllegalArgumentException("')' expected in " + text);
                }
                Map<String, String> members = new LinkedHashMap<>();
                // "Account@A, Entity@E1" gives {Account=A, Entity=E1}; parts without '@' or
                // starting with it are dropped, and a repeated dimension keeps the last member.
                for (String part : spec.split(",")) {
                    int at = part.indexOf('@');
                    if (at > 0) {
                        members.put(part.substring(0, at).trim(), part.substring(at + 1).trim());
                    }
                }
                // The index is the current count, so the first v(...) gets slot 0.
                VNode v = new VNode(members, terms.size());
                terms.add(v);
                return v;
            }
            int start = pos;
            // Only digits and dots are read, with no sign or exponent; text such as "1.2.3" makes
            // the BigDecimal constructor throw NumberFormatException.
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                pos++;
            }
            if (start == pos) {
                throw new IllegalArgumentException("unexpected '" + text.substring(pos) + "' in " + text);
            }
            BigDecimal number = new BigDecimal(text.substring(start, pos));
            return vals -> number;
        }
    }
}
