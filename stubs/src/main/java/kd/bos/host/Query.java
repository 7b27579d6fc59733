// Stand-in helper: runs a query ("f1, f2.x, f3 as y", filters, order) on the store's objects into plain rows; see HOST.md "Data".
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Query {
    private Query() {
    }

    /** One selected item: its expression (a path, * or an aggregate) and the key it is returned under. */
    public static final class Item {
        public final String expr;
        public final String alias;
        public final String aggregate;
        public final String arg;

        Item(String expr, String alias) {
            this.expr = expr;
            this.alias = alias;
            int p = expr.indexOf('(');
            String fn = p > 0 ? expr.substring(0, p).trim().toLowerCase() : null;
            if (fn != null && expr.endsWith(")") && (fn.equals("count") || fn.equals("sum") || fn.equals("max") || fn.equals("min")
                    || fn.equals("avg"))) {
                aggregate = fn;
                arg = expr.substring(p + 1, expr.length() - 1).trim();
            } else {
                aggregate = null;
                arg = null;
            }
        }
    }

    /** Splits "f1, f2.x, f3 as y" into items; a dotted path keeps its dotted key unless aliased. */
    public static List<Item> parseSelect(String select) {
        List<Item> items = new ArrayList<>();
        if (select == null || select.trim().isEmpty()) {
            return items;
        }
        for (String part : splitTop(select)) {
            String s = part.trim();
            if (s.isEmpty()) {
                continue;
            }
            String lower = s.toLowerCase();
            int as = lower.lastIndexOf(" as ");
            String expr = s;
            String alias = s;
            if (as > 0 && s.lastIndexOf(')') < as) {
                expr = s.substring(0, as).trim();
                alias = s.substring(as + 4).trim();
            } else {
                int sp = s.lastIndexOf(' ');
                if (sp > 0 && s.lastIndexOf(')') < sp && s.substring(0, sp).trim().matches("[\\w.]+(\\(.*\\))?|.*\\)")) {
                    expr = s.substring(0, sp).trim();
                    alias = s.substring(sp + 1).trim();
                }
            }
            items.add(new Item(expr, alias));
        }
        return items;
    }

    /** Splits at commas outside parentheses and quotes. */
    private static List<String> splitTop(String s) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        boolean quote = false;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') {
                quote = !quote;
            } else if (!quote && c == '(') {
                depth++;
            } else if (!quote && c == ')') {
                depth--;
            } else if (!quote && depth == 0 && c == ',') {
                parts.add(s.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(s.substring(start));
        return parts;
    }

    /** Runs the query on the entity's stored objects (a blank select: all fields); top < 0 means all rows. */
    public static List<DynamicObject> run(String entity, String select, QFilter[] filters, String orderBy, int top) {
        List<Item> items = parseSelect(select == null || select.trim().isEmpty() ? "*" : select);
        List<DynamicObject> objects = Store.all(entity);
        String entry = entryOf(objects, items, filters);
        List<Function<String, List<Object>>> contexts = new ArrayList<>();
        List<DynamicObject> roots = new ArrayList<>();
        for (DynamicObject obj : objects) {
            List<DynamicObject> rows = null;
            if (entry != null) {
                rows = new ArrayList<>(obj.getDynamicObjectCollection(entry));
            }
            if (rows == null || rows.isEmpty()) {
                rows = Collections.singletonList(null);
            }
            for (DynamicObject row : rows) {
                Function<String, List<Object>> ctx = context(obj, entry, row);
                if (matches(ctx, filters)) {
                    contexts.add(ctx);
                    roots.add(obj);
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            List<Integer> order = new ArrayList<>();
            for (int i = 0; i < contexts.size(); i++) {
                order.add(i);
            }
            order.sort(comparator(orderBy, i -> contexts.get(i)));
            List<Function<String, List<Object>>> c2 = new ArrayList<>();
            List<DynamicObject> r2 = new ArrayList<>();
            for (int i : order) {
                c2.add(contexts.get(i));
                r2.add(roots.get(i));
            }
            contexts.clear();
            contexts.addAll(c2);
            roots.clear();
            roots.addAll(r2);
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        List<DynamicObject> out = new ArrayList<>();
        boolean aggregate = items.stream().anyMatch(it -> it.aggregate != null);
        if (aggregate) {
            out.add(aggregateRow(rowType, items, contexts));
            return out;
        }
        for (int i = 0; i < contexts.size() && (top < 0 || out.size() < top); i++) {
            DynamicObject row = new DynamicObject(rowType);
            for (Item it : items) {
                if ("*".equals(it.expr)) {
                    for (Map.Entry<String, Object> e : roots.get(i).getValues().entrySet()) {
                        if (!(e.getValue() instanceof DynamicObjectCollection)) {
                            row.set(e.getKey(), Values.plain(e.getValue()));
                        }
                    }
                } else if (!it.expr.matches("[\\w.]+")) {
                    // an expression (case when, convert, arithmetic) over the row's paths
                    Function<String, List<Object>> c = contexts.get(i);
                    row.set(it.alias, Values.plain(Expr.parse(it.expr).eval(path -> first(c.apply(path)))));
                } else {
                    Object v = first(contexts.get(i).apply(it.expr));
                    if (v == null && Store.type(entity).getProperty(it.expr) instanceof kd.bos.entity.property.BasedataProp) {
                        // a base data field selected by its bare name reads as its id, 0 for none
                        v = 0L;
                    }
                    row.set(it.alias, v);
                }
            }
            out.add(row);
        }
        return out;
    }

    private static DynamicObject aggregateRow(DynamicObjectType rowType, List<Item> items, List<Function<String, List<Object>>> contexts) {
        DynamicObject row = new DynamicObject(rowType);
        for (Item it : items) {
            if (it.aggregate == null) {
                // A plain item beside an aggregate takes the first matching row's value, or null
                // when none match; SQL refuses such a column without GROUP BY, and run has no way
                // to pass one.
                row.set(it.alias, contexts.isEmpty() ? null : first(contexts.get(0).apply(it.expr)));
                continue;
            }
            List<Object> vals = new ArrayList<>();
            for (Function<String, List<Object>> c : contexts) {
                vals.add("*".equals(it.arg) ? 1 : first(c.apply(it.arg)));
            }
            row.set(it.alias, aggregate(it.aggregate, vals));
        }
        return row;
    }

    /** count, sum, max, min, avg over values (nulls skipped). */
    public static Object aggregate(String fn, List<Object> vals) {
        List<Object> present = new ArrayList<>();
        for (Object v : vals) {
            if (v != null) {
                present.add(v);
            }
        }
        switch (fn) {
            case "count":
                return present.size();
            // With no non-null values the sum stays zero here, whereas SQL's SUM, which the
            // platform's database query runs, gives null in that case.
            case "sum": {
                BigDecimal s = BigDecimal.ZERO;
                for (Object v : present) {
                    s = s.add(Values.toDecimal(v) == null ? BigDecimal.ZERO : Values.toDecimal(v));
                }
                return s;
            }
            case "avg": {
                if (present.isEmpty()) {
                    return null;
                }
                BigDecimal s = (BigDecimal) aggregate("sum", present);
                return s.divide(BigDecimal.valueOf(present.size()), 10, java.math.RoundingMode.HALF_UP);
            }
            case "max":
            case "min": {
                Object best = null;
                for (Object v : present) {
                    if (best == null || ("max".equals(fn) ? Values.compare(v, best) > 0 : Values.compare(v, best) < 0)) {
                        best = v;
                    }
                }
                return best;
            }
            default:
                throw new IllegalArgumentException("aggregate not known to the stand-in: " + fn);
        }
    }

    static Object first(List<Object> vs) {
        if (vs.isEmpty()) {
            return null;
        }
        return Values.plain(vs.get(0));
    }

    private static boolean matches(Function<String, List<Object>> ctx, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(ctx)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Resolves paths against the object; a path into the given entry reads the current entry row. */
    private static Function<String, List<Object>> context(DynamicObject obj, String entry, DynamicObject row) {
        return path -> {
            if (entry != null && row != null) {
                if (path.equalsIgnoreCase(entry)) {
                    return Collections.singletonList(row.getPkValue());
                }
                if (path.toLowerCase().startsWith(entry.toLowerCase() + ".")) {
                    return QFilter.resolve(row, path.substring(entry.length() + 1));
                }
            }
            if (entry != null && row == null && path.toLowerCase().startsWith(entry.toLowerCase() + ".")) {
                return Collections.singletonList(null);
            }
            return QFilter.resolve(obj, path);
        };
    }

    /** The entry whose rows the query runs over: the first entry a selected path goes into. */
    private static String entryOf(List<DynamicObject> objects, List<Item> items, QFilter[] filters) {
        Set<String> heads = new LinkedHashSet<>();
        for (Item it : items) {
            String p = it.aggregate != null ? it.arg : it.expr;
            if (p.indexOf('.') > 0) {
                heads.add(p.substring(0, p.indexOf('.')));
            }
        }
        for (String head : heads) {
            for (DynamicObject o : objects) {
                if (o.getValues().get(head) instanceof DynamicObjectCollection) {
                    return head;
                }
            }
        }
        return null;
    }

    /** Orders by "a asc, b desc" using the resolver of each element. */
    public static <T> Comparator<T> comparator(String orderBy, Function<T, Function<String, List<Object>>> fields) {
        Comparator<T> result = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String key = words[0];
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<T> c = (a, b) -> Values.compare(first(fields.apply(a).apply(key)), first(fields.apply(b).apply(key)));
            if (desc) {
                c = c.reversed();
            }
            result = result == null ? c : result.thenComparing(c);
        }
        return result == null ? (a, b) -> 0 : result;
    }
}
