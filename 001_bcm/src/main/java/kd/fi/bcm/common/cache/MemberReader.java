/*
 * model and modelId resolve an id or a number, and dimensions lists a model's dimensions ordered
 * by dseq. loadTree turns one member entity's rows into IDNumberTreeNode objects in two passes: it
 * builds every node, then links parents, children and shared copies. Every member finder goes
 * through loadTree, so each lookup rebuilds the whole tree of an entity or dimension before
 * choosing members. Callers that look up many members pay for a full load each time, while
 * change2BaseMember(String, Set) queries only the ids it is given.
 */
package kd.fi.bcm.common.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Reads models, their dimensions and the members of each dimension as trees of {@link IDNumberTreeNode}.
 * A model is named by its id or its number; every read goes to the store, so it sees the latest data.
 * A member that is not found is {@link IDNumberTreeNode#NotFoundTreeNode}.
 */
public class MemberReader {
    private static final String MODEL = "bcm_model";
    private static final String DIMENSION = "bcm_dimension";
    private static final String ENTITY = "bcm_entitymembertree";

    // ---- models ----

    /** A model by its id, or by its number when given a string that is a model number. */
    private static DynamicObject model(Object modelIdOrNumber) {
        // A string is tried as a number first, and again as an id only when no model has that
        // number and the string is all digits. So "1001" with no model numbered so loads the model
        // with id 1001, while an unknown "ABC" gives null with no second query. Any other input
        // goes straight to the id query.
        String select = "id,number,shownumber,name";
        if (modelIdOrNumber instanceof String) {
            DynamicObject m = QueryServiceHelper.queryOne(MODEL, select, new QFilter("number", "=", modelIdOrNumber).toArray());
            if (m != null || !isNumeric((String) modelIdOrNumber)) {
                return m;
            }
        }
        return QueryServiceHelper.queryOne(MODEL, select, new QFilter("id", "=", LongUtil.toLong(modelIdOrNumber)).toArray());
    }

    private static boolean isNumeric(String s) {
        // False for the empty string, so an empty model number never falls through to an id
        // lookup.
        return !s.isEmpty() && s.chars().allMatch(Character::isDigit);
    }

    private static Long modelId(Object modelIdOrNumber) {
        // A Number is taken as the id without checking that the model exists. A failed lookup
        // gives 0L, which callers then use as a model filter.
        if (modelIdOrNumber instanceof Number) {
            return ((Number) modelIdOrNumber).longValue();
        }
        DynamicObject m = model(modelIdOrNumber);
        return m == null ? 0L : m.getLong("id");
    }

    /**
     * Goes through model(), so a model number works here as well as an id. The empty string means
     * no match.
     */
    public static String findModelNumberById(Object modelId) {
        DynamicObject m = model(modelId);
        return m == null ? "" : m.getString("number");
    }

    public static String findModelSNumberById(Object modelId) {
        DynamicObject m = model(modelId);
        return m == null ? "" : m.getString("shownumber");
    }

    public static Long findModelIdByNum(String modelNumber) {
        // Matches the number only, with no fallback to an id, and gives 0L when no model has it.
        DynamicObject m = QueryServiceHelper.queryOne(MODEL, "id", new QFilter("number", "=", modelNumber).toArray());
        return m == null ? 0L : m.getLong("id");
    }

    public static String findModelNumberByShowNum(String showNumber) {
        // Maps a display number to the internal number, or to the empty string when none matches.
        DynamicObject m = QueryServiceHelper.queryOne(MODEL, "number", new QFilter("shownumber", "=", showNumber).toArray());
        return m == null ? "" : m.getString("number");
    }

    // ---- dimensions ----

    private static DynamicObjectCollection dimensions(Object model) {
        // Ordered by dseq, so every map built from this list keeps that order in its
        // LinkedHashMap.
        return QueryServiceHelper.query(DIMENSION, "id,number,name,shortnumber,membermodel,dseq,issysdimension",
                new QFilter("model", "=", modelId(model)).toArray(), "dseq");
    }

    private static DynamicObject dimension(Object model, String dimNumber) {
        // Reloads all dimensions of the model and scans them. The match is exact and
        // case-sensitive, and a model with no such dimension gives null.
        for (DynamicObject d : dimensions(model)) {
            if (d.getString("number").equals(dimNumber)) {
                return d;
            }
        }
        return null;
    }

    public static Long getDimensionIdByNum(Object model, String dimNumber) {
        DynamicObject d = dimension(model, dimNumber);
        return d == null ? 0L : d.getLong("id");
    }

    public static String getDimensionNumById(Object dimensionId) {
        DynamicObject d = QueryServiceHelper.queryOne(DIMENSION, "number", new QFilter("id", "=", LongUtil.toLong(dimensionId)).toArray());
        return d == null ? "" : d.getString("number");
    }

    public static String getDimensionNameById(Object dimensionId) {
        DynamicObject d = QueryServiceHelper.queryOne(DIMENSION, "name", new QFilter("id", "=", LongUtil.toLong(dimensionId)).toArray());
        return d == null ? "" : d.getString("name");
    }

    public static boolean isExistDimension(Object model, String dimNumber) {
        return dimension(model, dimNumber) != null;
    }

    public static boolean isExistChangeTypeDimension(Object model) {
        return isExistDimension(model, DimEntityNumEnum.CHANGETYPE.getNumber());
    }

    public static boolean isExistAuditTrailDimension(Object model) {
        return isExistDimension(model, DimEntityNumEnum.AUDITTRIAL.getNumber());
    }

    public static Map<String, String> getDimensionShortNumber2NumberMap(Object model) {
        Map<String, String> map = new LinkedHashMap<>();
        // If two dimensions share a short number, the later one's number replaces the value while
        // the key keeps its first position.
        dimensions(model).forEach(d -> map.put(d.getString("shortnumber"), d.getString("number")));
        return map;
    }

    public static Map<String, String> getDimensionNumber2nameMap(Object model) {
        Map<String, String> map = new LinkedHashMap<>();
        dimensions(model).forEach(d -> map.put(d.getString("number"), d.getString("name")));
        return map;
    }

    public static Map<String, String> getDimNumberMapNameById(Object modelId) {
        return getDimensionNumber2nameMap(modelId);
    }

    public static Map<String, String> getUsetDefineDimNumberMapNameById(Object modelId) {
        Map<String, String> map = new LinkedHashMap<>();
        // Keeps only the dimensions not flagged as system dimensions.
        dimensions(modelId).stream().filter(d -> !d.getBoolean("issysdimension"))
                .forEach(d -> map.put(d.getString("number"), d.getString("name")));
        return map;
    }

    public static Map<String, DynamicObject> getDimDyoByModelId(Object modelId) {
        Map<String, DynamicObject> map = new LinkedHashMap<>();
        dimensions(modelId).forEach(d -> map.put(d.getString("number"), d));
        return map;
    }

    /** Dimension number -> its position among the model's dimensions. */
    public static Map<String, Integer> getMemberNum2Dseq(Object model) {
        Map<String, Integer> map = new LinkedHashMap<>();
        dimensions(model).forEach(d -> map.put(d.getString("number"), d.getInt("dseq")));
        return map;
    }

    /** Dimension short number -> its position among the model's dimensions. */
    public static Map<String, Integer> getMemberShortNum2Dseq(Object model) {
        Map<String, Integer> map = new LinkedHashMap<>();
        dimensions(model).forEach(d -> map.put(d.getString("shortnumber"), d.getInt("dseq")));
        return map;
    }

    /** The entity holding the members of the dimension. */
    public static String getEntityNumberByDim(Object model, String dimNumber) {
        DynamicObject d = dimension(model, dimNumber);
        String entity = d == null ? null : d.getString("membermodel");
        // Falls back to the enum's entity for the dimension number when the dimension is absent or
        // has no member entity set.
        return entity == null || entity.isEmpty() ? DimEntityNumEnum.getEntieyNumByNumber(dimNumber) : entity;
    }

    // ---- member trees ----

    /** All members of the model in the entity, by id, linked into trees. */
    public static Map<Long, IDNumberTreeNode> getAllNodeFromCache(String entityNumber, Object model) {
        // Passes no dimension id, so every row of the entity for the model is loaded, whatever its
        // dimension.
        return loadTree(entityNumber, model, null);
    }

    private static Map<Long, IDNumberTreeNode> loadTree(String entityNumber, Object model, Long dimensionId) {
        // modelId, findModelNumberById and dimensions each query the model table, so one tree load
        // makes several model queries before the member query.
        Long modelId = modelId(model);
        String modelNumber = findModelNumberById(modelId);
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("model", "=", modelId));
        // A zero or null dimension id leaves the filter off, so the load covers every dimension
        // stored in the entity for this model.
        if (dimensionId != null && dimensionId != 0L) {
            filters.add(new QFilter("dimension", "=", dimensionId));
        }
        // The currency field is selected only for the entity member tree, and it is read back only
        // for that tree below.
        String select = "id,number,name,longnumber,level,dseq,isleaf,storagetype,copyfrom,parent,dimension,aggoprt"
                + (ENTITY.equals(entityNumber) ? ",currency" : "");
        DynamicObject[] rows = BusinessDataServiceHelper.load(entityNumber, select, filters.toArray(new QFilter[0]));
        // Dimension id -> number for the model. Rows whose dimension id is not here take the
        // number the enum derives from the entity instead.
        Map<Long, String> dimNumbers = new LinkedHashMap<>();
        for (DynamicObject d : dimensions(modelId)) {
            dimNumbers.put(d.getLong("id"), d.getString("number"));
        }
        Map<Long, IDNumberTreeNode> nodes = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            // Pass one builds a node per row with the row attached. Nothing is linked yet, because
            // a parent row may come later in the result.
            IDNumberTreeNode node = new IDNumberTreeNode(row.getLong("id"), row.getString("number"), row.getString("name"));
            node.setData(row);
            node.setLongNumber(row.getString("longnumber"));
            node.setLevel(row.getInt("level"));
            node.setdSeq(row.getInt("dseq"));
            node.setLeaf(row.getBoolean("isleaf"));
            node.setStorageType(StorageTypeEnum.stringToStorageType(row.getString("storagetype")));
            node.setCopyfromId(LongUtil.toLong(row.get("copyfrom")));
            node.setParentId(LongUtil.toLong(row.get("parent")));
            node.setModelId(modelId);
            node.setModelNumber(modelNumber);
            Long dimId = LongUtil.toLong(row.get("dimension"));
            node.setDimId(dimId);
            node.setDimNumber(dimNumbers.getOrDefault(dimId, DimEntityNumEnum.getNumberByEntieyNum(entityNumber)));
            node.setDataEntityNumber(entityNumber);
            Object agg = row.get("aggoprt");
            node.setAggOprt(agg == null ? null : agg.toString());
            if (ENTITY.equals(entityNumber)) {
                Object currency = row.get("currency");
                // A referenced currency yields its number, and any other non-null value yields its
                // text.
                node.setCurrency(currency instanceof DynamicObject ? ((DynamicObject) currency).getString("number")
                        : currency == null ? null : currency.toString());
            }
            // Keyed by id, in load order, so a repeated id would replace the earlier node.
            nodes.put(node.getId(), node);
        }
        List<IDNumberTreeNode> sorted = new ArrayList<>(nodes.values());
        // Pass two links in ascending dSeq order so each children and shareNodes list comes out
        // sorted, and List.sort is stable, so equal dSeq keep load order. P (id 1, dseq 1), A (id
        // 2, parent 1, dseq 2) and shared S (id 3, parent 1, copyfrom 2, dseq 3) give P with
        // children [A, S]. S is based on A, and A's shareNodes is [S].
        sorted.sort((a, b) -> Integer.compare(a.getdSeq(), b.getdSeq()));
        for (IDNumberTreeNode node : sorted) {
            // A parent not in this load, such as id 0, leaves the node a root with a null parent.
            IDNumberTreeNode parent = nodes.get(node.getParentId());
            if (parent != null) {
                node.setParent(parent);
                parent.addChild(node);
            }
            if (node.isShare()) {
                IDNumberTreeNode base = nodes.get(node.getCopyfromId());
                if (base != null) {
                    node.setBaseTreeNode(base);
                    base.getShareNodes().add(node);
                }
            }
        }
        // The returned map itself stays in load order, not dSeq order.
        return nodes;
    }

    private static Collection<IDNumberTreeNode> dimNodes(Object model, String dimNumber) {
        String entity = getEntityNumberByDim(model, dimNumber);
        // Only the user-defined member entity is narrowed to this dimension's id. Any other entity
        // is loaded whole for the model.
        Long dimId = "bcm_userdefinedmembertree".equals(entity) ? getDimensionIdByNum(model, dimNumber) : null;
        return loadTree(entity, model, dimId).values();
    }

    public static Collection<IDNumberTreeNode> getAllNodeByDimNum(String dimNumber, Object model) {
        return dimNodes(model, dimNumber);
    }

    public static IDNumberTreeNode findMemberById(Object model, String entityNumber, Object id) {
        // Looks up by entity rather than dimension, so no dimension filter applies. An unknown id
        // gives the sentinel.
        IDNumberTreeNode node = loadTree(entityNumber, model, null).get(LongUtil.toLong(id));
        return node == null ? IDNumberTreeNode.NotFoundTreeNode : node;
    }

    public static IDNumberTreeNode findMemberByNumber(Object model, String dimNumber, String number) {
        return findMemberByPredicate(model, dimNumber, n -> n.getNumber().equals(number), IDNumberTreeNode.NotFoundTreeNode);
    }

    public static IDNumberTreeNode findMemberByIgnorCaseNumber(Object model, String dimNumber, String number) {
        return findMemberByPredicate(model, dimNumber, n -> n.getNumber().equalsIgnoreCase(number), IDNumberTreeNode.NotFoundTreeNode);
    }

    /** The first member of the dimension that matches, or null. */
    public static IDNumberTreeNode findMemberByPredicate(Object model, String dimNumber, Predicate<IDNumberTreeNode> predicate) {
        // Unlike the number lookups, this overload signals a miss with null, not the sentinel.
        return findMemberByPredicate(model, dimNumber, predicate, null);
    }

    private static IDNumberTreeNode findMemberByPredicate(Object model, String dimNumber, Predicate<IDNumberTreeNode> predicate,
                                                          IDNumberTreeNode otherwise) {
        // A shared copy numbered "A" loaded before the stored "A" still loses to it in the first
        // pass. The second pass runs only when no non-shared member matches, and then returns the
        // first matching shared copy in load order.
        List<IDNumberTreeNode> nodes = new ArrayList<>(dimNodes(model, dimNumber));
        // a stored member is preferred to the members that share it
        for (IDNumberTreeNode n : nodes) {
            if (!n.isShare() && predicate.test(n)) {
                return n;
            }
        }
        for (IDNumberTreeNode n : nodes) {
            if (predicate.test(n)) {
                return n;
            }
        }
        return otherwise;
    }

    /** Hands every member of the dimension to the consumer. */
    public static void findMemberByConsumer(Object model, String dimNumber, Consumer<IDNumberTreeNode> consumer) {
        // Members arrive in load order, not tree order.
        dimNodes(model, dimNumber).forEach(consumer);
    }

    public static boolean isExistMember(Object model, String dimNumber, String number) {
        // Compared by identity with the sentinel, so only a lookup miss gives false.
        return findMemberByNumber(model, dimNumber, number) != IDNumberTreeNode.NotFoundTreeNode;
    }

    public static boolean isDynamicStorageType(Object model, String dimNumber, String number) {
        // A missing member is judged by the sentinel's DEFAULT storage type.
        return findMemberByNumber(model, dimNumber, number).getStorageType() == StorageTypeEnum.DYNAMIC;
    }

    /** Whether every dimension member named in the map (dimension number -> member number) is a leaf. */
    public static boolean isAllLeaf4DataTrace(String modelNumber, Map<String, String> memberMap) {
        // Each entry reloads its whole dimension, and an empty map gives true.
        for (Map.Entry<String, String> e : memberMap.entrySet()) {
            IDNumberTreeNode node = findMemberByNumber(modelNumber, e.getKey(), e.getValue());
            if (node == IDNumberTreeNode.NotFoundTreeNode || !node.isLeaf()) {
                return false;
            }
        }
        return true;
    }

    public static Map<String, String> getMemberNumber2NameMap(Object model, String dimNumber) {
        Map<String, String> map = new LinkedHashMap<>();
        // putIfAbsent keeps the name of the first member with each number in load order, so a
        // later shared copy does not replace it.
        dimNodes(model, dimNumber).forEach(n -> map.putIfAbsent(n.getNumber(), n.getName()));
        return map;
    }

    /** Member number -> its position in the tree (parents first, children by sequence), for the given members. */
    public static Map<String, Integer> getMemberNumber2SequenceMap(Object model, String dimNumber, Set<Long> ids) {
        Map<String, Integer> map = new LinkedHashMap<>();
        List<IDNumberTreeNode> ordered = new ArrayList<>();
        // Roots come in load order, each followed by its subtree in pre-order. A member whose
        // parent was not loaded counts as a root.
        for (IDNumberTreeNode n : dimNodes(model, dimNumber)) {
            if (n.getParent() == null) {
                ordered.add(n);
                ordered.addAll(n.getAllChildren());
            }
        }
        int seq = 0;
        for (IDNumberTreeNode n : ordered) {
            // seq++ runs before putIfAbsent even when the number is already present, so repeats
            // leave gaps: A, B, A, C give A=0, B=1, C=3. Null or empty ids keep every member.
            if (ids == null || ids.isEmpty() || ids.contains(n.getId())) {
                map.putIfAbsent(n.getNumber(), seq++);
            }
        }
        return map;
    }

    /** The ids with each shared member replaced by the member it shares. */
    public static Set<Long> change2BaseMember(Object model, String entityNumber, Set<Long> ids) {
        // Ids not in the load are kept as given, and so are shared members whose base was not
        // loaded.
        Map<Long, IDNumberTreeNode> nodes = loadTree(entityNumber, model, null);
        Set<Long> result = new HashSet<>();
        for (Long id : ids) {
            IDNumberTreeNode node = nodes.get(id);
            result.add(node == null ? id : node.getBaseTreeNode().getId());
        }
        return result;
    }

    public static Set<Long> change2BaseMember(String entityNumber, Set<Long> ids) {
        Set<Long> result = new HashSet<>();
        // Returns before querying, so an empty id set never reaches an "in" filter.
        if (ids.isEmpty()) {
            return result;
        }
        Map<Long, Long> copyFrom = new LinkedHashMap<>();
        // Queries only the given ids, without a model filter, instead of loading a whole tree.
        for (DynamicObject row : QueryServiceHelper.query(entityNumber, "id,storagetype,copyfrom", new QFilter("id", "in", ids).toArray())) {
            if (StorageTypeEnum.isShare(row.getString("storagetype"))) {
                copyFrom.put(row.getLong("id"), LongUtil.toLong(row.get("copyfrom")));
            }
        }
        for (Long id : ids) {
            Long base = copyFrom.get(id);
            // Non-shared ids, ids the query missed and shares with copyfrom 0 all stay as given.
            result.add(base == null || base == 0L ? id : base);
        }
        return result;
    }

    public static List<String> change2MemberNumsById(Object model, String entityNumber, Collection<Long> ids) {
        // Ids with no member are skipped, so the list can be shorter than ids. Order follows ids,
        // and a repeated id repeats its number.
        Map<Long, IDNumberTreeNode> nodes = loadTree(entityNumber, model, null);
        List<String> numbers = new ArrayList<>();
        for (Long id : ids) {
            IDNumberTreeNode node = nodes.get(id);
            if (node != null) {
                numbers.add(node.getNumber());
            }
        }
        return numbers;
    }

    /** Whether a member with these business change records is in force on the date. */
    public static boolean isEffective(Date date, DynamicObjectCollection bizChangeRecords) {
        for (DynamicObject rd : bizChangeRecords) {
            Date eff = rd.getDate("bizeffdate");
            Date exp = rd.getDate("bizexpdate");
            // A record covers the date when its start is on or before it and its end is after it,
            // and a missing bound is open. So a member is in force on its start date but not on
            // its end date, and an empty collection gives false.
            if ((eff == null || !eff.after(date)) && (exp == null || exp.after(date))) {
                return true;
            }
        }
        return false;
    }

    // ---- members of the preset dimensions ----

    public static IDNumberTreeNode findEntityMemberById(Object model, Object id) {
        // The id lookups below name the member entity directly. The number lookups go through the
        // dimension number and getEntityNumberByDim.
        return findMemberById(model, ENTITY, id);
    }

    public static IDNumberTreeNode findFyMemberById(Object model, Object id) {
        return findMemberById(model, "bcm_fymembertree", id);
    }

    public static IDNumberTreeNode findPeriodMemberById(Object model, Object id) {
        return findMemberById(model, "bcm_periodmembertree", id);
    }

    public static IDNumberTreeNode findScenaMemberById(Object model, Object id) {
        return findMemberById(model, "bcm_scenemembertree", id);
    }

    public static IDNumberTreeNode findCurrencyMemberById(Object model, Object id) {
        return findMemberById(model, "bcm_currencymembertree", id);
    }

    public static IDNumberTreeNode findProcessMemberById(Object model, Object id) {
        return findMemberById(model, "bcm_processmembertree", id);
    }

    public static IDNumberTreeNode findEntityMemberByNum(Object model, String number) {
        return findMemberByNumber(model, DimEntityNumEnum.ENTITY.getNumber(), number);
    }

    public static IDNumberTreeNode findFyMemberByNum(Object model, String number) {
        return findMemberByNumber(model, DimEntityNumEnum.YEAR.getNumber(), number);
    }

    public static IDNumberTreeNode findPeriodMemberByNum(Object model, String number) {
        return findMemberByNumber(model, DimEntityNumEnum.PERIOD.getNumber(), number);
    }

    public static IDNumberTreeNode findScenaMemberByNum(Object model, String number) {
        return findMemberByNumber(model, DimEntityNumEnum.SCENARIO.getNumber(), number);
    }

    public static IDNumberTreeNode findCurrencyMemberByNum(Object model, String number) {
        return findMemberByNumber(model, DimEntityNumEnum.CURRENCY.getNumber(), number);
    }

    public static IDNumberTreeNode findProcessMemberByNum(Object model, String number) {
        return findMemberByNumber(model, DimEntityNumEnum.PROCESS.getNumber(), number);
    }
}
