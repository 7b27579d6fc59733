// Stand-in for the platform's GroupbyDataSet: groups a DataSet's rows and computes the asked aggregates; see HOST.md "Data".
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.Query;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] keys;
    private final List<String[]> aggregates = new ArrayList<>();
    private final Map<Integer, CustomAggFunction<?>> custom = new java.util.HashMap<>();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    private GroupbyDataSet add(String fn, String field, String alias) {
        aggregates.add(new String[] {fn, field, alias});
        return this;
    }

    public GroupbyDataSet sum(String field) {
        return add("sum", field, field);
    }

    public GroupbyDataSet min(String field) {
        return add("min", field, field);
    }

    /** An aggregate the application defines, over one field. */
    public GroupbyDataSet agg(CustomAggFunction<?> function, String field, String alias) {
        custom.put(aggregates.size(), function);
        return add("custom", field, alias);
    }

    private static <T> Object applyCustom(CustomAggFunction<T> f, List<Object> vals) {
        T acc = f.newAggValue();
        for (Object v : vals) {
            acc = f.addValue(acc, v);
        }
        return f.getResult(acc);
    }

    /** One row per distinct key: the key fields, then each aggregate in the order asked. */
    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        int[] keyIdx = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            keyIdx[i] = meta.getFieldIndex(keys[i]);
        }
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] r : source.remaining()) {
            Object[] k = new Object[keys.length];
            for (int i = 0; i < keys.length; i++) {
                k[i] = r[keyIdx[i]];
            }
            groups.computeIfAbsent(Arrays.asList(k), x -> new ArrayList<>()).add(r);
        }
        source.close();
        List<Object[]> out = new ArrayList<>();
        for (Map.Entry<List<Object>, List<Object[]>> g : groups.entrySet()) {
            Object[] o = new Object[keys.length + aggregates.size()];
            for (int i = 0; i < keys.length; i++) {
                o[i] = g.getKey().get(i);
            }
            for (int a = 0; a < aggregates.size(); a++) {
                String[] agg = aggregates.get(a);
                List<Object> vals = new ArrayList<>();
                int idx = agg[1] == null ? -1 : meta.getFieldIndex(agg[1]);
                for (Object[] r : g.getValue()) {
                    vals.add(idx < 0 ? 1 : r[idx]);
                }
                Object v = custom.containsKey(a) ? applyCustom(custom.get(a), vals) : Query.aggregate(agg[0], vals);
                if (idx >= 0 && ("sum".equals(agg[0]) || "max".equals(agg[0]) || "min".equals(agg[0])) && v != null) {
                    v = kd.bos.host.Values.convert(v, meta.getDataType(idx).getJavaType());
                }
                o[keys.length + a] = v;
            }
            out.add(o);
        }
        Field[] fs = new Field[keys.length + aggregates.size()];
        for (int i = 0; i < keys.length; i++) {
            fs[i] = new Field(keys[i], meta.getDataType(keyIdx[i]));
        }
        for (int a = 0; a < aggregates.size(); a++) {
            String[] agg = aggregates.get(a);
            DataType t = custom.containsKey(a) ? custom.get(a).getDataType() : "count".equals(agg[0]) ? DataType.IntegerType
                    : "avg".equals(agg[0]) ? DataType.BigDecimalType : meta.getDataType(meta.getFieldIndex(agg[1]));
            fs[keys.length + a] = new Field(agg[2], t);
        }
        return new DataSet(new RowMeta(fs), out);
    }
}
