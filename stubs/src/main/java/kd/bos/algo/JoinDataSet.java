// Stand-in for the platform's JoinDataSet: pairs the rows of two DataSets on equal fields; see HOST.md "Data".
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.host.Values;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[] {leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public JoinDataSet select(String[] leftFields) {
        return select(leftFields, new String[0]);
    }

    private boolean match(Object[] l, Object[] r) {
        for (String[] pair : on) {
            Object a = l[left.getRowMeta().getFieldIndex(pair[0])];
            Object b = r[right.getRowMeta().getFieldIndex(pair[1])];
            if (a == null || b == null || !Values.equal(a, b)) {
                return false;
            }
        }
        return true;
    }

    public DataSet finish() {
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        List<Object[]> ls = new ArrayList<>(left.remaining());
        List<Object[]> rs = new ArrayList<>(right.remaining());
        left.close();
        right.close();
        List<Object[]> pairs = new ArrayList<>();
        boolean[] rightUsed = new boolean[rs.size()];
        for (Object[] l : ls) {
            boolean any = false;
            for (int j = 0; j < rs.size(); j++) {
                if (type == JoinType.CROSS || match(l, rs.get(j))) {
                    pairs.add(new Object[] {l, rs.get(j)});
                    rightUsed[j] = true;
                    any = true;
                }
            }
            if (!any && (type == JoinType.LEFT || type == JoinType.FULL)) {
                pairs.add(new Object[] {l, null});
            }
        }
        if (type == JoinType.RIGHT || type == JoinType.FULL) {
            for (int j = 0; j < rs.size(); j++) {
                if (!rightUsed[j]) {
                    pairs.add(new Object[] {null, rs.get(j)});
                }
            }
        }
        List<String> items = new ArrayList<>();
        List<Integer> sides = new ArrayList<>();
        for (String f : leftFields == null ? lm.getFieldNames() : leftFields) {
            items.add(f);
            sides.add(0);
        }
        for (String f : rightFields == null ? rm.getFieldNames() : rightFields) {
            items.add(f);
            sides.add(1);
        }
        List<kd.bos.host.Query.Item> parsed = new ArrayList<>();
        List<kd.bos.host.Expr.Node> nodes = new ArrayList<>();
        for (String item : items) {
            kd.bos.host.Query.Item it = kd.bos.host.Query.parseSelect(item).get(0);
            parsed.add(it);
            nodes.add(kd.bos.host.Expr.parse(it.expr));
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] p : pairs) {
            Object[] o = new Object[items.size()];
            for (int i = 0; i < o.length; i++) {
                int side = sides.get(i);
                o[i] = nodes.get(i).eval(name -> field(p, side, name, lm, rm));
            }
            out.add(o);
        }
        Field[] fields = new Field[items.size()];
        for (int i = 0; i < fields.length; i++) {
            RowMeta m = sides.get(i) == 0 ? lm : rm;
            int src = m.getFieldIndex(parsed.get(i).expr, false);
            fields[i] = new Field(parsed.get(i).alias, src >= 0 ? m.getDataType(src) : DataSet.typeOf(out, i));
        }
        return new DataSet(new RowMeta(fields), out);
    }

    /** A name read from the item's own side first, else from the other side. */
    private static Object field(Object[] pair, int side, String name, RowMeta lm, RowMeta rm) {
        RowMeta[] metas = {lm, rm};
        for (int s : new int[] {side, 1 - side}) {
            int i = metas[s].getFieldIndex(name, false);
            if (i >= 0) {
                Object[] row = (Object[]) pair[s];
                return row == null ? null : row[i];
            }
        }
        throw new IllegalArgumentException("no field " + name + " in the joined data sets");
    }
}
