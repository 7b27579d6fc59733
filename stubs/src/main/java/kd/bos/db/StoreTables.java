// Stand-in helper: the tables of schema.sql as views of the one store (see HOST.md "Data"). Before SQL runs, each
// table it names is filled from its entity's stored objects; after SQL that writes a table, the table's rows go back
// into the store. A table t_x holds entity x unless schema.sql names another ("-- t_x = entity" or "entity.entry");
// column fid is the id (of an entry table: fentryid the row's id, fid its parent's, fseq its seq), a column fname the
// field name, or the base data field name where the column adds "id" (fmodelid: model), or a field named as the column.
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.host.Store;
import kd.bos.host.Values;

final class StoreTables {
    private static final Pattern WRITE = Pattern.compile("^\\s*(?:update|delete\\s+from|delete|insert\\s+into|merge\\s+into)\\s+([\\w.]+)",
            Pattern.CASE_INSENSITIVE);
    /** table (lower case) -> entity, or entity.entry for an entry table. */
    private static final Map<String, String> TABLES = new LinkedHashMap<>();

    private StoreTables() {
    }

    static void declare(String table, String target) {
        TABLES.put(table.toLowerCase(Locale.ROOT), target);
    }

    static void table(String table) {
        TABLES.putIfAbsent(table.toLowerCase(Locale.ROOT), table.toLowerCase(Locale.ROOT).replaceFirst("^t_", ""));
    }

    /** Fills every table the SQL names from the store. */
    static void fill(Connection c, String sql) throws SQLException {
        String lower = sql.toLowerCase(Locale.ROOT);
        for (String t : TABLES.keySet()) {
            if (Pattern.compile("\\b" + t + "\\b").matcher(lower).find()) {
                fillTable(c, t);
            }
        }
    }

    /** After SQL that writes one of the tables: its rows become the stored objects. */
    static void written(Connection c, String sql) throws SQLException {
        Matcher m = WRITE.matcher(sql);
        if (m.find() && TABLES.containsKey(m.group(1).toLowerCase(Locale.ROOT))) {
            storeTable(c, m.group(1).toLowerCase(Locale.ROOT));
        }
    }

    private static Map<String, Integer> columns(Connection c, String table) throws SQLException {
        Map<String, Integer> cols = new LinkedHashMap<>();
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + table + " WHERE 1 = 0")) {
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                cols.put(md.getColumnName(i).toLowerCase(Locale.ROOT), md.getColumnType(i));
            }
        }
        return cols;
    }

    private static void fillTable(Connection c, String table) throws SQLException {
        Map<String, Integer> cols = columns(c, table);
        String target = TABLES.get(table);
        List<Object[]> rows = new ArrayList<>();
        int dot = target.indexOf('.');
        for (DynamicObject obj : Store.stored(dot < 0 ? target : target.substring(0, dot))) {
            if (dot < 0) {
                rows.add(row(cols, obj, null, 0));
                continue;
            }
            Object entry = obj.getValues().get(target.substring(dot + 1));
            if (entry instanceof DynamicObjectCollection) {
                int seq = 0;
                for (DynamicObject r : (DynamicObjectCollection) entry) {
                    rows.add(row(cols, r, obj, ++seq));
                }
            }
        }
        try (Statement st = c.createStatement()) {
            st.execute("DELETE FROM " + table);
        }
        if (rows.isEmpty()) {
            return;
        }
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (").append(String.join(",", cols.keySet()))
                .append(") VALUES (");
        for (int i = 0; i < cols.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        try (PreparedStatement ps = c.prepareStatement(sql.append(')').toString())) {
            for (Object[] r : rows) {
                for (int i = 0; i < r.length; i++) {
                    ps.setObject(i + 1, r[i]);
                }
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    private static Object[] row(Map<String, Integer> cols, DynamicObject obj, DynamicObject parent, int seq) {
        Object[] row = new Object[cols.size()];
        int i = 0;
        for (Map.Entry<String, Integer> col : cols.entrySet()) {
            Object v;
            String name = col.getKey();
            if (parent != null && "fentryid".equals(name)) {
                v = obj.getPkValue();
            } else if (parent != null && "fid".equals(name)) {
                v = parent.getPkValue();
            } else if (parent != null && "fseq".equals(name)) {
                v = obj.getValues().containsKey("seq") ? obj.getValues().get("seq") : seq;
            } else if ("fid".equals(name)) {
                v = obj.getPkValue();
            } else {
                String k = field(obj, name);
                v = k == null ? null : obj.getValues().get(k);
            }
            row[i++] = jdbc(v, col.getValue());
        }
        return row;
    }

    /** The field a column holds: fname is name, fxid the base data field x. */
    private static String field(DynamicObject obj, String column) {
        String name = column.startsWith("f") ? column.substring(1) : column;
        String k = key(obj, name);
        if (k == null && name.endsWith("id") && name.length() > 2) {
            k = key(obj, name.substring(0, name.length() - 2));
        }
        // a field named as its column (fstatus)
        return k == null ? key(obj, column) : k;
    }

    private static String key(DynamicObject obj, String name) {
        for (String k : obj.getValues().keySet()) {
            if (k.equalsIgnoreCase(name)) {
                return k;
            }
        }
        DynamicObjectType t = obj.getDynamicObjectType();
        IDataEntityProperty p = t == null ? null : t.getProperty(name);
        return p == null ? null : p.getName();
    }

    private static Object jdbc(Object v, int sqlType) {
        v = Values.plain(v);
        if (v == null) {
            return null;
        }
        switch (sqlType) {
            case Types.BIGINT:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return Values.isNumeric(v) ? (Object) Values.toLong(v) : null;
            case Types.DECIMAL:
            case Types.NUMERIC:
                return Values.isNumeric(v) ? Values.toDecimal(v) : null;
            case Types.TIMESTAMP:
            case Types.DATE:
                java.util.Date d = Values.toDate(v);
                return d == null ? null : new java.sql.Timestamp(d.getTime());
            default:
                // A boolean is kept in SQL as '1' or '0'.
                return v instanceof Boolean ? ((Boolean) v ? "1" : "0") : Values.toStr(v);
        }
    }

    private static void storeTable(Connection c, String table) throws SQLException {
        String target = TABLES.get(table);
        int dot = target.indexOf('.');
        String entity = dot < 0 ? target : target.substring(0, dot);
        Map<Object, List<Map<String, Object>>> byId = new LinkedHashMap<>();
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + table)) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    Object v = rs.getObject(i);
                    row.put(md.getColumnName(i).toLowerCase(Locale.ROOT), v instanceof java.sql.Clob ? Values.toStr(v) : v);
                }
                byId.computeIfAbsent(Store.key(row.get("fid")), k -> new ArrayList<>()).add(row);
            }
        }
        if (dot < 0) {
            Set<Object> kept = new HashSet<>();
            for (Map.Entry<Object, List<Map<String, Object>>> e : byId.entrySet()) {
                kept.add(e.getKey());
                DynamicObject obj = Store.storedObject(entity, e.getKey());
                boolean isNew = obj == null;
                if (isNew) {
                    obj = Store.newObject(entity);
                    obj.getValues().put("id", e.getKey());
                }
                put(obj, e.getValue().get(0), "fid");
                if (isNew) {
                    Store.save(obj);
                }
            }
            for (DynamicObject obj : Store.stored(entity)) {
                if (!kept.contains(Store.key(obj.getPkValue()))) {
                    Store.delete(entity, obj.getPkValue());
                }
            }
            return;
        }
        String entryKey = target.substring(dot + 1);
        for (DynamicObject parent : Store.stored(entity)) {
            List<Map<String, Object>> rows = byId.getOrDefault(Store.key(parent.getPkValue()), new ArrayList<>());
            rows.sort((a, b) -> Values.compare(a.get("fseq"), b.get("fseq")));
            Object old = parent.getValues().get(entryKey);
            Map<Object, DynamicObject> oldRows = new LinkedHashMap<>();
            if (old instanceof DynamicObjectCollection) {
                for (DynamicObject r : (DynamicObjectCollection) old) {
                    oldRows.put(Store.key(r.getPkValue()), r);
                }
            } else if (rows.isEmpty()) {
                continue;
            }
            DynamicObjectType rowType = Store.type(entity).getEntryType(entryKey);
            DynamicObjectCollection entry = new DynamicObjectCollection(rowType, parent);
            for (Map<String, Object> row : rows) {
                Object entryId = Store.key(row.get("fentryid"));
                DynamicObject r = entryId == null ? null : oldRows.get(entryId);
                if (r == null) {
                    // a row the SQL inserted without its id gets one, as every entry row has
                    r = new DynamicObject(rowType);
                    r.getValues().put("id", entryId == null || Long.valueOf(0L).equals(entryId) ? Store.nextId() : entryId);
                }
                put(r, row, "fentryid", "fid");
                entry.add(r);
            }
            parent.getValues().put(entryKey, entry);
        }
    }

    /** Puts a row's columns into the object's fields, each converted to the field's kind. */
    private static void put(DynamicObject obj, Map<String, Object> row, String... skip) {
        Set<String> skipped = new HashSet<>(java.util.Arrays.asList(skip));
        for (Map.Entry<String, Object> col : row.entrySet()) {
            if (skipped.contains(col.getKey())) {
                continue;
            }
            Object v = col.getValue();
            String k = "fseq".equals(col.getKey()) ? "seq" : field(obj, col.getKey());
            if (k == null) {
                if (v == null) {
                    continue;
                }
                k = col.getKey().startsWith("f") ? col.getKey().substring(1) : col.getKey();
            }
            Object cur = obj.getValues().get(k);
            DynamicObjectType t = obj.getDynamicObjectType();
            IDataEntityProperty p = t == null ? null : t.getProperty(k);
            if (cur instanceof DynamicObject || p instanceof BasedataProp) {
                Object pk = Store.key(v);
                if (pk == null || Long.valueOf(0L).equals(pk) || "".equals(pk)) {
                    v = null;
                } else {
                    DynamicObject ref = new DynamicObject(cur instanceof DynamicObject ? ((DynamicObject) cur).getDynamicObjectType()
                            : Store.type(((BasedataProp) p).getBaseEntityId()));
                    ref.getValues().put("id", pk);
                    v = ref;
                }
            } else if (v != null && (cur instanceof Boolean || p instanceof BooleanProp)) {
                v = Values.toBool(v);
            } else if (v != null && (cur instanceof String || cur instanceof ILocaleString)) {
                v = Values.toStr(v);
            } else if (v != null && cur instanceof Long) {
                v = Values.toLong(v);
            } else if (v != null && cur instanceof Integer) {
                v = Values.toInt(v);
            } else if (v != null && cur instanceof java.math.BigDecimal) {
                v = Values.toDecimal(v);
            }
            obj.getValues().put(k, v);
        }
    }
}
