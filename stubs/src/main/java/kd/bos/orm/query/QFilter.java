// Stand-in for the platform's QFilter: path, operator and value, joined with and/or, evaluated against a DynamicObject; see HOST.md "Data".
package kd.bos.orm.query;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Expr;
import kd.bos.host.Values;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String equals = QCP.equals;
    public static final String in = QCP.in;
    private String property;
    private final String cp;
    private Object value;
    private final Object[] params;
    private boolean expressValue;
    private transient Expr.Node expr;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
        this.params = null;
    }

    /** With isExpressValue the value is an expression (a field path or a literal), evaluated per object. */
    public QFilter(String property, String cp, Object value, boolean isExpressValue) {
        this(property, cp, value);
        this.expressValue = isExpressValue;
    }

    private QFilter(String expression, Object[] params) {
        this.property = expression;
        this.cp = null;
        this.params = params == null ? new Object[0] : params;
    }

    /** A filter from a condition text with ? parameters, e.g. "model = ? and number like ?". */
    public static QFilter of(String expression, Object... params) {
        return new QFilter(expression, params);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"and", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"or", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** Splits a chain joined only by "and" into its single filters; otherwise this filter alone. */
    public QFilter[] recombine() {
        List<QFilter> parts = new ArrayList<>();
        for (Object[] n : nests) {
            if (!"and".equals(n[0])) {
                return new QFilter[] {this};
            }
        }
        QFilter head = cp == null ? new QFilter(property, params) : new QFilter(property, cp, value, expressValue);
        parts.add(head);
        for (Object[] n : nests) {
            parts.addAll(java.util.Arrays.asList(((QFilter) n[1]).recombine()));
        }
        return parts.toArray(new QFilter[0]);
    }

    public void clearNests() {
        nests.clear();
    }

    public void __setProperty(String property) {
        this.property = property;
        this.expr = null;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    @com.alibaba.fastjson.annotation.JSONField(name = "cp")
    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public QFilter copy() {
        QFilter c = cp == null ? new QFilter(property, params) : new QFilter(property, cp, value, expressValue);
        for (Object[] n : nests) {
            c.nests.add(new Object[] {n[0], ((QFilter) n[1]).copy()});
        }
        return c;
    }

    public String toSerializedString() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(this);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /** The filter toSerializedString wrote. */
    public static QFilter fromSerializedString(String serialized) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(serialized)))) {
            return (QFilter) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** True when the object satisfies this filter; a path through entry rows holds when any row satisfies it. */
    public boolean test(DynamicObject obj) {
        return test(path -> resolve(obj, path));
    }

    /** Evaluates against a resolver giving all values a path reaches; "and" binds tighter than "or", as in SQL. */
    public boolean test(Function<String, List<Object>> fields) {
        boolean any = false;
        boolean group = testSelf(fields);
        for (Object[] n : nests) {
            if ("or".equals(n[0])) {
                any |= group;
                group = ((QFilter) n[1]).test(fields);
            } else {
                group = group && ((QFilter) n[1]).test(fields);
            }
        }
        return any || group;
    }

    private boolean testSelf(Function<String, List<Object>> fields) {
        if (cp == null) {
            if (expr == null) {
                expr = Expr.parse(property, params);
            }
            return Expr.test(expr, path -> {
                List<Object> vs = fields.apply(path);
                return vs.isEmpty() ? null : vs.get(0);
            });
        }
        List<Object> vs = Values.isNumeric(property) ? Collections.singletonList(Values.toDecimal(property)) : fields.apply(property);
        if (vs.isEmpty()) {
            vs = Collections.singletonList(null);
        }
        Object target = value;
        if (expressValue && value instanceof String) {
            target = Expr.parse((String) value).eval(path -> {
                List<Object> found = fields.apply(path);
                return found.isEmpty() ? null : found.get(0);
            });
        }
        for (Object v : vs) {
            if (match(Values.plain(v), target)) {
                return true;
            }
        }
        return false;
    }

    private boolean match(Object v, Object value) {
        switch (cp) {
            case "is null":
                return isEmpty(v);
            case "is not null":
                return !isEmpty(v);
            case "in":
            case "not in": {
                boolean found = false;
                for (Object x : flatten(value)) {
                    if (x != null && Values.equal(orDefault(v, x), x)) {
                        found = true;
                        break;
                    }
                }
                return found == "in".equals(cp);
            }
            case "like":
                return Values.like(v, value);
            case "not like":
                return !Values.like(v, value);
            case "ftlike":
            case "match": {
                String s = Values.toStr(v);
                String w = Values.toStr(value);
                return s != null && w != null && s.toLowerCase().contains(w.replace("%", "").toLowerCase());
            }
            default: {
                Object x = Values.plain(value);
                // The platform stores an empty text as " ": a blank value compares as an empty one.
                if (x == null || x instanceof String && ((String) x).trim().isEmpty()) {
                    return "=".equals(cp) ? isEmpty(v) : ("!=".equals(cp) || "<>".equals(cp)) && !isEmpty(v);
                }
                int c = Values.compare(orDefault(v, x), x);
                switch (cp) {
                    case "=":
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
                    case "<=":
                        return c <= 0;
                    default:
                        throw new IllegalArgumentException("operator not known to the stand-in: " + cp);
                }
            }
        }
    }

    private static boolean isEmpty(Object v) {
        return v == null || (v instanceof String && ((String) v).trim().isEmpty());
    }

    /** A value never set reads as the stored default of the compared kind: 0, false, '' . */
    private static Object orDefault(Object v, Object like) {
        if (v != null) {
            return v;
        }
        like = Values.plain(like);
        if (like instanceof Number) {
            return BigDecimal.ZERO;
        }
        if (like instanceof Boolean) {
            return Boolean.FALSE;
        }
        if (like instanceof Date) {
            return null;
        }
        return "";
    }

    private static List<Object> flatten(Object v) {
        List<Object> out = new ArrayList<>();
        if (v instanceof java.util.Collection) {
            for (Object x : (java.util.Collection<?>) v) {
                out.addAll(flatten(x));
            }
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
                out.addAll(flatten(java.lang.reflect.Array.get(v, i)));
            }
        } else if (v != null) {
            out.add(Values.plain(v));
        }
        return out;
    }

    /** All values a dotted path reaches from the object, through nested objects and every row of a collection. */
    public static List<Object> resolve(Object obj, String path) {
        List<Object> out = new ArrayList<>();
        resolve(obj, path, out);
        return out;
    }

    private static void resolve(Object obj, String path, List<Object> out) {
        if (obj instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) obj) {
                resolve(row, path, out);
            }
            return;
        }
        if (!(obj instanceof DynamicObject)) {
            if (obj != null && ("id".equalsIgnoreCase(path) || "fbasedataid".equalsIgnoreCase(path))) {
                out.add(obj);
            } else if (path.isEmpty()) {
                out.add(obj);
            }
            return;
        }
        DynamicObject d = (DynamicObject) obj;
        if (path.isEmpty() || d.getValues().containsKey(path)) {
            out.add(path.isEmpty() ? d : d.get(path));
            return;
        }
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        String rest = dot < 0 ? "" : path.substring(dot + 1);
        Object v = d.get(head);
        if (v == null && head.equals(d.getDataEntityType().getName()) && dot > 0) {
            resolve(d, rest, out);
        } else if (v instanceof DynamicObjectCollection && rest.isEmpty()) {
            for (DynamicObject row : (DynamicObjectCollection) v) {
                out.add(row.get("fbasedataid") != null ? row.get("fbasedataid") : row);
            }
        } else if (rest.isEmpty()) {
            out.add(v);
        } else if (v instanceof DynamicObjectCollection && "id".equalsIgnoreCase(rest)) {
            // the id of a multi-value base data field's row is that of the object owning the row
            for (DynamicObject row : (DynamicObjectCollection) v) {
                if (row.getValues().containsKey("fbasedataid")) {
                    out.add(d.getPkValue());
                } else {
                    resolve(row, rest, out);
                }
            }
        } else if ((v instanceof Number || v instanceof String) && kd.bos.host.Store.key(v) instanceof Long
                && kd.bos.host.Store.entityOf(v, head) != null) {
            // a base data field holding its plain id leads on to the object stored under that id
            resolve(kd.bos.host.Store.get(kd.bos.host.Store.entityOf(v, head), v), rest, out);
        } else {
            resolve(v, rest, out);
        }
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(cp == null ? property : property + " " + cp + " " + value);
        for (Object[] n : nests) {
            b.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        }
        return b.toString();
    }
}
