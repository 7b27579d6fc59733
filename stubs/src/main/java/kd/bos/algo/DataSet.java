// Stand-in for the platform's DataSet: rows with a RowMeta, read once; its operations work on those rows; see HOST.md "Data".
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Function;

import kd.bos.host.Expr;
import kd.bos.host.Query;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;

    public DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    /** The rows not yet read. */
    List<Object[]> remaining() {
        return rows.subList(cursor, rows.size());
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(meta, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    public DataSet copy() {
        return new DataSet(meta, new ArrayList<>(remaining()));
    }

    Function<String, Object> fields(Object[] row) {
        return name -> {
            int i = meta.getFieldIndex(name, false);
            if (i < 0) {
                throw new IllegalArgumentException("no field " + name + " in " + Arrays.toString(meta.getFieldNames()));
            }
            return row[i];
        };
    }

    public DataSet filter(String expression) {
        return filter(expression, Collections.emptyMap());
    }

    /** Keeps the rows the condition holds for; named values in the map stand in for their names. */
    public DataSet filter(String expression, Map<String, Object> params) {
        Expr.Node n = Expr.parse(expression);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : remaining()) {
            Function<String, Object> f = fields(r);
            if (Expr.test(n, name -> params != null && params.containsKey(name) ? params.get(name) : f.apply(name))) {
                out.add(r);
            }
        }
        cursor = rows.size();
        return new DataSet(meta, out);
    }

    public DataSet where(String expression) {
        return filter(expression);
    }

    public DataSet select(String fields) {
        return select(new String[] {fields});
    }

    /** Computes the listed expressions ("a", "b as c", "a + b as d") for each row. */
    public DataSet select(String... fields) {
        List<Query.Item> items = new ArrayList<>();
        for (String f : fields) {
            items.addAll(Query.parseSelect(f));
        }
        List<Expr.Node> nodes = new ArrayList<>();
        for (Query.Item it : items) {
            nodes.add(Expr.parse(it.expr));
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : remaining()) {
            Object[] o = new Object[items.size()];
            for (int i = 0; i < o.length; i++) {
                o[i] = nodes.get(i).eval(fields(r));
            }
            out.add(o);
        }
        Field[] fs = new Field[items.size()];
        for (int i = 0; i < fs.length; i++) {
            int src = meta.getFieldIndex(items.get(i).expr, false);
            fs[i] = new Field(items.get(i).alias, src >= 0 ? meta.getDataType(src) : typeOf(out, i));
        }
        cursor = rows.size();
        return new DataSet(new RowMeta(fs), out);
    }

    static DataType typeOf(List<Object[]> rows, int col) {
        for (Object[] r : rows) {
            if (r[col] != null) {
                return DataType.of(r[col]);
            }
        }
        return DataType.AnyType;
    }

    public DataSet addField(String expression, String alias) {
        return addFields(new String[] {expression}, new String[] {alias});
    }

    private DataSet addFields(String[] expressions, String[] aliases) {
        String[] items = new String[meta.getFieldCount() + expressions.length];
        String[] names = meta.getFieldNames();
        for (int i = 0; i < names.length; i++) {
            items[i] = names[i];
        }
        for (int i = 0; i < expressions.length; i++) {
            items[names.length + i] = "(" + expressions[i] + ") as " + aliases[i];
        }
        return selectItems(items);
    }

    private DataSet selectItems(String[] items) {
        List<Query.Item> parsed = new ArrayList<>();
        for (String s : items) {
            parsed.add(Query.parseSelect(s).get(0));
        }
        String[] joined = new String[parsed.size()];
        for (int i = 0; i < joined.length; i++) {
            joined[i] = parsed.get(i).expr + " as " + parsed.get(i).alias;
        }
        return select(joined);
    }

    /** Orders by "a", "b desc". */
    public DataSet orderBy(String[] fields) {
        List<Object[]> out = new ArrayList<>(remaining());
        out.sort(Query.comparator(String.join(",", fields), r -> name -> Collections.singletonList(fields(r).apply(name))));
        cursor = rows.size();
        return new DataSet(meta, out);
    }

    public DataSet distinct() {
        Map<List<Object>, Object[]> seen = new LinkedHashMap<>();
        for (Object[] r : remaining()) {
            seen.putIfAbsent(Arrays.asList(r), r);
        }
        cursor = rows.size();
        return new DataSet(meta, new ArrayList<>(seen.values()));
    }

    public DataSet union(DataSet other) {
        return union(new DataSet[] {other});
    }

    /** This DataSet's rows followed by the others' (matched by position). */
    public DataSet union(DataSet[] others) {
        List<Object[]> out = new ArrayList<>(remaining());
        for (DataSet o : others) {
            out.addAll(o.remaining());
            o.cursor = o.rows.size();
        }
        cursor = rows.size();
        return new DataSet(meta, out);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields == null ? new String[0] : fields);
    }

    public JoinDataSet join(DataSet right) {
        return join(right, JoinType.INNER);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return join(right, JoinType.LEFT);
    }

    public int count(String field, boolean distinct) {
        List<Object[]> rs = remaining();
        if (!distinct) {
            return rs.size();
        }
        int i = meta.getFieldIndex(field);
        return (int) rs.stream().map(r -> r[i]).distinct().count();
    }

    @Override
    public String toString() {
        return Arrays.toString(meta.getFieldNames()) + " x " + remaining().size();
    }
}
