// Stand-in for the platform's data storage: the one in-memory store, entity number -> id -> DynamicObject; see HOST.md "Data".
package kd.bos.host;

import java.io.Reader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.olap.common.MembersKey;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.metadata.StringMetadataBuilder;

public final class Store {
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();
    /** id -> the entities that store an object of that id (ids may repeat across entities, as across tables). */
    private static final Map<Object, java.util.LinkedHashSet<String>> ENTITY_OF_ID = new HashMap<>();
    private static long seq = 1L << 31;
    private static final int REF_DEPTH = 4;
    /** The seed key of cube cells (see loadCells). */
    public static final String OLAP_KEY = "olap";

    private Store() {
    }

    /** The next id of the one sequence. */
    public static synchronized long nextId() {
        return ++seq;
    }

    public static synchronized long[] nextIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = ++seq;
        }
        return ids;
    }

    /** The one type of an entity number: a bill or base data type as the registry names it, with its declared fields. */
    public static synchronized MainEntityType type(String entity) {
        MainEntityType t = TYPES.get(entity.toLowerCase());
        if (t == null) {
            FormSpec spec = spec(entity);
            t = spec != null && "bill".equals(spec.getKind()) ? new BillEntityType(entity) : new BasedataEntityType(entity);
            if (spec != null) {
                declare(t, spec.getFields());
                for (Map.Entry<String, Map<String, String>> e : spec.getEntries().entrySet()) {
                    t.registerProperty(e.getKey(), DynamicObjectCollection.class);
                    declare(t.getEntryType(e.getKey()), e.getValue());
                }
            }
            TYPES.put(entity.toLowerCase(), t);
        }
        return t;
    }

    private static void declare(DynamicObjectType t, Map<String, String> fields) {
        for (Map.Entry<String, String> f : fields.entrySet()) {
            String kind = f.getValue() == null ? "" : f.getValue();
            FieldProp p;
            if (kind.startsWith("basedata:")) {
                BasedataProp b = new BasedataProp();
                b.setBaseEntityId(kind.substring("basedata:".length()));
                p = b;
            } else if ("text".equals(kind)) {
                p = new TextProp();
            } else if ("multilang".equals(kind) || kind.isEmpty() && "name".equalsIgnoreCase(f.getKey())) {
                // a name the registry gives no type is a multi-language text, as on the platform
                p = new MuliLangTextProp();
            } else if ("decimal".equals(kind)) {
                p = new DecimalProp();
            } else if ("boolean".equals(kind)) {
                p = new BooleanProp();
            } else if ("date".equals(kind)) {
                p = new DateProp();
            } else if ("combo".equals(kind)) {
                p = new ComboProp();
            } else {
                p = new FieldProp();
            }
            p.setName(f.getKey());
            // A text, combo, decimal or check box column of the platform is never null (unset: blank, 0).
            p.setEnableNull(!(p instanceof TextProp || p instanceof ComboProp || p instanceof BooleanProp || p instanceof DecimalProp)
                    || p instanceof MuliLangTextProp);
            t.addProperty(p);
        }
    }

    /**
     * The registry's spec of a form id, or null. It is looked up by name through kd.bos.host.Host so that the
     * store does not depend on the form host's classes.
     */
    public static FormSpec spec(String formId) {
        try {
            if (hostMethods == null) {
                Class<?> host = Class.forName("kd.bos.host.Host");
                hostMethods = new java.lang.reflect.Method[] {host.getMethod("isRegistered", String.class), host.getMethod("spec", String.class)};
            }
            if (Boolean.TRUE.equals(hostMethods[0].invoke(null, formId))) {
                return (FormSpec) hostMethods[1].invoke(null, formId);
            }
            return null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /** Host.isRegistered and Host.spec, looked up once. */
    private static volatile java.lang.reflect.Method[] hostMethods;

    public static DynamicObject newObject(String entity) {
        return new DynamicObject(type(entity));
    }

    /** An id in the form the store keys it by: whole numbers as Long. */
    public static Object key(Object id) {
        id = Values.plain(id);
        if (id instanceof Number && !(id instanceof BigDecimal && ((BigDecimal) id).scale() > 0)) {
            return ((Number) id).longValue();
        }
        if (id instanceof String && ((String) id).matches("-?\\d{1,18}")) {
            return Long.valueOf((String) id);
        }
        return id;
    }

    /** The entity whose rows an entity number reads: the entity the registry gives that form id, else the number itself. */
    private static String storedAs(String entity) {
        FormSpec spec = spec(entity);
        String e = spec == null ? null : spec.getEntityId();
        return (e == null || e.isEmpty() ? entity : e).toLowerCase();
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(storedAs(entity), k -> new LinkedHashMap<>());
    }

    /** Copies of all stored objects of the entity, references to stored objects read afresh. */
    public static synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject o : table(entity).values()) {
            out.add(resolve(copy(o), REF_DEPTH));
        }
        return out;
    }

    /** A copy of the stored object; read through a view (a form id the registry joins to another entity), of the view's type. */
    public static synchronized DynamicObject get(String entity, Object id) {
        DynamicObject o = table(entity).get(key(id));
        return o == null ? null : resolve(copy(o, storedAs(entity).equalsIgnoreCase(entity) ? o.getDynamicObjectType() : type(entity)), REF_DEPTH);
    }

    /** The stored objects themselves (not copies), for the SQL tables that view them; see kd.bos.db.StoreTables. */
    public static synchronized List<DynamicObject> stored(String entity) {
        return new ArrayList<>(table(entity).values());
    }

    public static synchronized DynamicObject storedObject(String entity, Object id) {
        return table(entity).get(key(id));
    }

    public static synchronized boolean exists(String entity, Object id) {
        return table(entity).containsKey(key(id));
    }

    /** The entity an id was last stored under. */
    public static synchronized String entityOf(Object id) {
        return entityOf(id, null);
    }

    /**
     * The entity a reference of the field points into where the field names none: the one entity storing the id, else
     * the one named after the field (model: bcm_model), else the last stored under it.
     */
    public static synchronized String entityOf(Object id, String field) {
        java.util.LinkedHashSet<String> entities = ENTITY_OF_ID.get(key(id));
        if (entities == null || entities.isEmpty()) {
            return null;
        }
        String last = null;
        for (String e : entities) {
            if (field != null && entities.size() > 1 && (e.equals(field.toLowerCase()) || e.endsWith("_" + field.toLowerCase()))) {
                return e;
            }
            last = e;
        }
        return last;
    }

    /**
     * Fills what a save fills: where the entity has them and the object holds none, a new object's creator,
     * createtime, modifier and modifytime, a stored one's modifier and modifytime (the current user, now).
     */
    public static synchronized void stamp(DynamicObject obj) {
        boolean isNew = !exists(obj.getDataEntityType().getName(), obj.getPkValue());
        java.sql.Timestamp now = new java.sql.Timestamp(System.currentTimeMillis());
        for (String field : new String[] {"creator", "createtime", "modifier", "modifytime"}) {
            if (obj.containsProperty(field) && obj.get(field) == null && (isNew || field.startsWith("modif"))) {
                obj.set(field, field.endsWith("time") ? now : currentUser());
            }
        }
    }

    private static DynamicObject currentUser() {
        DynamicObject user = get("bos_user", Settings.getUserId());
        if (user == null) {
            user = newObject("bos_user");
            user.setPkValue(Settings.getUserId());
        }
        return user;
    }

    /** Stores the object (a copy); an object or entry row without id gets the next id. */
    public static synchronized DynamicObject save(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        giveIds(obj);
        Object id = key(obj.getPkValue());
        if (!(obj.getPkValue() instanceof String)) {
            obj.setPkValue(id);
        }
        markStored(obj);
        DynamicObject stored = copy(obj);
        orderBySeq(stored);
        table(entity).put(id, stub(stored, true));
        ENTITY_OF_ID.computeIfAbsent(id, k -> new java.util.LinkedHashSet<>()).add(entity.toLowerCase());
        return obj;
    }

    /** Entry rows are stored in the order of their seq (a row holding none, by its place), as they are read back. */
    private static void orderBySeq(DynamicObject obj) {
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                Map<DynamicObject, Integer> seqs = new java.util.IdentityHashMap<>();
                for (DynamicObject row : rows) {
                    seqs.put(row, row.getInt("seq"));
                    orderBySeq(row);
                }
                List<DynamicObject> ordered = new ArrayList<>(rows);
                ordered.sort(java.util.Comparator.comparingInt(seqs::get));
                rows.clear();
                rows.addAll(ordered);
            }
        }
    }

    private static void markStored(DynamicObject obj) {
        obj.getDataEntityState().setFromDatabase(true);
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    markStored(row);
                }
            }
        }
    }

    public static synchronized boolean delete(String entity, Object id) {
        Object k = key(id);
        java.util.LinkedHashSet<String> entities = ENTITY_OF_ID.get(k);
        if (entities != null) {
            entities.remove(entity.toLowerCase());
        }
        return table(entity).remove(k) != null;
    }

    /** A copy of everything stored, for restoring on a rollback. */
    public static synchronized Object snapshot() {
        Map<String, Map<Object, DynamicObject>> tables = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Object, DynamicObject>> t : TABLES.entrySet()) {
            Map<Object, DynamicObject> rows = new LinkedHashMap<>();
            for (Map.Entry<Object, DynamicObject> r : t.getValue().entrySet()) {
                rows.put(r.getKey(), copy(r.getValue()));
            }
            tables.put(t.getKey(), rows);
        }
        Map<Object, java.util.LinkedHashSet<String>> ids = new HashMap<>();
        for (Map.Entry<Object, java.util.LinkedHashSet<String>> e : ENTITY_OF_ID.entrySet()) {
            ids.put(e.getKey(), new java.util.LinkedHashSet<>(e.getValue()));
        }
        return new Object[] {tables, ids};
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        Object[] s = (Object[]) snapshot;
        TABLES.clear();
        TABLES.putAll((Map<String, Map<Object, DynamicObject>>) s[0]);
        ENTITY_OF_ID.clear();
        ENTITY_OF_ID.putAll((Map<Object, java.util.LinkedHashSet<String>>) s[1]);
    }

    private static boolean noId(Object id) {
        id = Values.plain(id);
        return id == null || (id instanceof Number && ((Number) id).longValue() == 0L) || "".equals(id) || "0".equals(id);
    }

    private static void giveIds(DynamicObject obj) {
        if (noId(obj.getPkValue())) {
            // A text primary key (left blank) gets its id as text.
            obj.setPkValue("".equals(obj.getPkValue()) ? (Object) Long.toString(nextId()) : (Object) nextId());
        } else {
            Object k = key(obj.getPkValue());
            if (k instanceof Long && (Long) k > seq) {
                seq = (Long) k;
            }
        }
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (row.getDataEntityType() == null || !TABLES.containsKey(String.valueOf(row.getDataEntityType().getName()).toLowerCase())) {
                        giveIds(row);
                    }
                }
            }
        }
    }

    /** A deep copy: nested objects and entry rows are copied, other values shared. */
    public static DynamicObject copy(DynamicObject obj) {
        return copy(obj, obj.getDynamicObjectType());
    }

    private static DynamicObject copy(DynamicObject obj, DynamicObjectType type) {
        DynamicObject c = new DynamicObject(type);
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            c.getValues().put(e.getKey(), copyValue(e.getValue(), c));
        }
        c.setParent(obj.getParent());
        c.getDataEntityState().setFromDatabase(true);
        return c;
    }

    private static Object copyValue(Object v, DynamicObject parent) {
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection src = (DynamicObjectCollection) v;
            DynamicObjectCollection rows = new DynamicObjectCollection(src.getDynamicObjectType(), parent);
            for (DynamicObject row : src) {
                rows.add(copy(row));
            }
            return rows;
        }
        if (v instanceof DynamicObject) {
            return copy((DynamicObject) v);
        }
        return v;
    }

    /** Where a nested object is itself stored, keep only its type and id (read afresh on load). */
    private static DynamicObject stub(DynamicObject obj, boolean top) {
        if (!top && !noId(obj.getPkValue()) && entityOf(obj.getPkValue()) != null) {
            DynamicObject s = new DynamicObject(obj.getDynamicObjectType());
            s.getValues().put(keyName(obj), key(obj.getPkValue()));
            return s;
        }
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObject) {
                e.setValue(stub((DynamicObject) v, false));
            } else if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                for (int i = 0; i < rows.size(); i++) {
                    stub(rows.get(i), true);
                }
            }
        }
        return obj;
    }

    private static String keyName(DynamicObject obj) {
        for (String k : obj.getValues().keySet()) {
            if ("id".equalsIgnoreCase(k)) {
                return k;
            }
        }
        return "id";
    }

    /**
     * The entity a reference of the field points into: its own type's when that holds the id; none when its type is an
     * entity that holds no rows (an unstored user: it stays a bare id); else see entityOf.
     */
    private static String entityOfRef(DynamicObject ref, String field) {
        Object k = key(ref.getPkValue());
        String own = ref.getDataEntityType() == null ? null : String.valueOf(ref.getDataEntityType().getName()).toLowerCase();
        if (own != null && TABLES.containsKey(storedAs(own)) && TABLES.get(storedAs(own)).containsKey(k)) {
            return own;
        }
        return ref.getDataEntityType() instanceof MainEntityType && table(own).isEmpty() ? null : entityOf(k, field);
    }

    /** A multi-language field: one the registry types so, or a name the type doesn't declare as plain text. */
    private static boolean multiLang(DynamicObject obj, String field) {
        kd.bos.dataentity.metadata.IDataEntityProperty p = obj.getDynamicObjectType() == null ? null : obj.getDynamicObjectType().getProperty(field);
        return p instanceof MuliLangTextProp || ("name".equalsIgnoreCase(field) && p == null);
    }

    /** References read afresh from the store; multi-language texts handed out as OrmLocaleValue, as loaded objects hold them. */
    private static DynamicObject resolve(DynamicObject obj, int depth) {
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof String && multiLang(obj, e.getKey())) {
                e.setValue(new kd.bos.dataentity.entity.OrmLocaleValue((String) v));
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                String entity = noId(ref.getPkValue()) ? null : entityOfRef(ref, e.getKey());
                DynamicObject stored = entity == null ? null : table(entity).get(key(ref.getPkValue()));
                if (stored != null && depth > 0) {
                    DynamicObject fresh = copy(stored);
                    fresh.setParent(obj);
                    e.setValue(resolve(fresh, depth - 1));
                } else if (depth > 0) {
                    resolve(ref, depth - 1);
                }
            } else if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    resolve(row, depth);
                }
            }
        }
        return obj;
    }

    /**
     * Loads seed rows: { "bcm_model": [ {"id": 1, "number": "M1", ...} ], ... }. A nested object is a
     * nested DynamicObject (a reference where its id is stored; ids best unique across entities), an array
     * of objects an entry; whole numbers under keys ending in "id" are Long. The key "olap" holds cube cells (loadCells).
     */
    public static synchronized void loadJson(Reader reader) {
        JSONObject root = JSON.parseObject(readAll(reader));
        for (String entity : root.keySet()) {
            JSONArray rows = root.getJSONArray(entity);
            if (OLAP_KEY.equals(entity)) {
                loadCells(rows);
                continue;
            }
            for (int i = 0; i < rows.size(); i++) {
                // a seed row is stored as a save stores it
                DynamicObject obj = fromJson(type(entity), rows.getJSONObject(i));
                stamp(obj);
                save(obj);
            }
        }
    }

    /**
     * Writes seeded cube cells through the cube stand-in: [{"model": "M1", "members": {"Entity": "ORG_A", ...},
     * "value": 100, "measure": "fmoney"}]; the cube is the model's number, the measure fmoney unless named.
     */
    private static void loadCells(JSONArray cells) {
        for (int i = 0; i < cells.size(); i++) {
            JSONObject cell = cells.getJSONObject(i);
            JSONObject members = cell.getJSONObject("members");
            String measure = cell.getString("measure") == null ? "fmoney" : cell.getString("measure");
            SaveCommandInfo info = new SaveCommandInfo();
            info.setDimensions(new ArrayList<>(members.keySet()));
            info.setMeasures(new String[] {measure});
            try (OlapConnection connection = new OlapConnection(cell.getString("model"));
                    OlapDataWriter writer = new OlapDataWriter(connection, info)) {
                writer.write(new MembersKey(members.values().toArray(), StringMetadataBuilder.INSTANCE), measure,
                        cell.get("value") instanceof Number ? Values.toDecimal(cell.get("value")) : cell.get("value"));
            }
        }
    }

    private static String readAll(Reader reader) {
        StringBuilder b = new StringBuilder();
        char[] buf = new char[8192];
        try {
            for (int n; (n = reader.read(buf)) > 0;) {
                b.append(buf, 0, n);
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return b.toString();
    }

    private static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            Object v = e.getValue();
            if (v instanceof JSONObject) {
                kd.bos.dataentity.metadata.IDataEntityProperty p = type.getProperty(e.getKey());
                String base = p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : null;
                v = fromJson(base != null ? type(base) : type.getEntryType(e.getKey()), (JSONObject) v);
            } else if (v instanceof JSONArray && !((JSONArray) v).isEmpty() && ((JSONArray) v).get(0) instanceof JSONObject) {
                DynamicObjectCollection rows = new DynamicObjectCollection(type.getEntryType(e.getKey()), obj);
                for (int i = 0; i < ((JSONArray) v).size(); i++) {
                    rows.add(fromJson(rows.getDynamicObjectType(), ((JSONArray) v).getJSONObject(i)));
                }
                v = rows;
            } else if (v instanceof Integer && e.getKey().toLowerCase().endsWith("id")) {
                v = ((Integer) v).longValue();
            } else if (v instanceof Number && type.getProperty(e.getKey()) instanceof DecimalProp) {
                // a decimal field holds a BigDecimal, as the platform reads it
                v = new BigDecimal(v.toString());
            }
            obj.set(e.getKey(), v);
        }
        return obj;
    }
}
