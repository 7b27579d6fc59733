/*
 * Gives the application one static entry point to a model's cube, named by the model number. Data
 * goes through OlapConnection and OlapCommand: queries become MDResultSet rows or CellSets, writes
 * go through saveData, and scripts and roll-ups are handed to OlapScriptRunner or OlapScriptHost
 * with the dimension list read from bcm_dimension. The member outline (members with storage types,
 * parent-to-child aggregation factors), together with captions, short numbers and process shield
 * rules, lives in static concurrent maps keyed by cube. Only this class changes those maps, so
 * they hold whatever this process has been told since it started.
 */
package kd.fi.bcm.business.serviceHelper;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.common.collect.Multimap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.MembersKey;
import kd.bos.olap.dataSources.AggFactorMetadataItem;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.script.AggScriptBuilder;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.MDResultSetMetaData;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kotlin.Pair;

/**
 * The application's access to a model's cube (named by the model number): data through the OLAP
 * command, and the cube's own member outline (members, storage types, aggregation factors) kept here.
 */
public class OlapServiceHelper {

    /** cube -> dimension -> member -> storage type. */
    private static final Map<String, Map<String, Map<String, MemberStorageTypes>>> OUTLINE = new ConcurrentHashMap<>();
    /** cube -> dimension -> parent -> aggregation factors of its children. */
    private static final Map<String, Map<String, Map<String, List<AggFactorMetadataItem>>>> FACTORS = new ConcurrentHashMap<>();
    /**
     * Cube to caption, stored as "showNumber name".
     */
    private static final Map<String, String> CAPTIONS = new ConcurrentHashMap<>();
    /** cube -> dimension number -> short number. */
    private static final Map<String, Map<String, String>> SHORT_NUMBERS = new ConcurrentHashMap<>();
    /** cube -> process members shielded per entity kind ("leaf" / "merge"). */
    private static final Map<String, Map<String, List<String>>> SHIELD_RULES = new ConcurrentHashMap<>();

    private static Map<String, MemberStorageTypes> members(String cube, String dim) {
        // Creates the inner maps on first access, so it never returns null, and reading an unknown
        // cube or dimension leaves an empty entry behind.
        return OUTLINE.computeIfAbsent(cube, k -> new ConcurrentHashMap<>()).computeIfAbsent(dim, k -> new ConcurrentHashMap<>());
    }

    private static Map<String, List<AggFactorMetadataItem>> factors(String cube, String dim) {
        // Same lazy creation as members, for the factor lists.
        return FACTORS.computeIfAbsent(cube, k -> new ConcurrentHashMap<>()).computeIfAbsent(dim, k -> new ConcurrentHashMap<>());
    }

    // ---------------------------------------------------------------- data

    public static MDResultSet queryData(SQLBuilder sql) {
        String[] dims = sql.getSelectField();
        // With no measures asked for, the money measure is read.
        String[] measures = sql.getMeasures().length == 0 ? new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()}
                : sql.getMeasures();
        List<DimensionFilterItem> filters = new ArrayList<>();
        // Each filter pair is a dimension and its member array.
        sql.getFilters().forEach(f -> filters.add(new DimensionFilterItem(f.p1, Arrays.asList(f.p2))));
        CellSet cells;
        try (OlapConnection connection = new OlapConnection(sql.getCubecatalog())) {
            cells = new OlapCommand(connection).ExecuteCellSet(dims, measures, filters);
        }
        MDResultSetMetaData meta = new MDResultSetMetaData();
        Arrays.stream(dims).forEach(meta::addColumnMeta);
        Arrays.stream(measures).forEach(meta::addColumnMeta);
        MDResultSet rs = new MDResultSet(meta, dims.length);
        // Rows are keyed by cell members and gather every measure into one row, in first-seen
        // order. Example: measures [money, x], cell K with money=5 and x=7 gives K [5,7]; a cell
        // found only in x gives [null,7].
        Map<MembersKey, Object[]> rows = new LinkedHashMap<>();
        for (int m = 0; m < measures.length; m++) {
            Iterator<Pair<MembersKey, Object>> it = cells.getMetricEntries(measures[m]);
            while (it.hasNext()) {
                Pair<MembersKey, Object> cell = it.next();
                rows.computeIfAbsent(cell.getFirst(), k -> new Object[measures.length])[m] = cell.getSecond();
            }
        }
        // A top of zero or less means no limit; the limit is applied after all cells have been
        // read.
        int top = sql.getTop();
        for (Map.Entry<MembersKey, Object[]> e : rows.entrySet()) {
            if (top > 0 && rs.getCount() >= top) {
                break;
            }
            String[] members = new String[dims.length];
            for (int i = 0; i < dims.length; i++) {
                members[i] = e.getKey().getKey(i);
            }
            rs.addRow(members, e.getValue());
        }
        return rs;
    }

    /** The cells the query asks for that hold no data yet, each with empty measures. */
    public static MDResultSet madeUpData(SQLBuilder sql) {
        MDResultSet stored = queryData(sql);
        // A combination counts as stored when its members joined with "|" are among the keys of
        // asMap.
        Set<String> existing = stored.asMap().keySet();
        String[] dims = sql.getSelectField();
        MDResultSetMetaData meta = new MDResultSetMetaData();
        Arrays.stream(dims).forEach(meta::addColumnMeta);
        // Unlike queryData, the measures are taken as given with no money default, so this can be
        // empty.
        Arrays.stream(sql.getMeasures()).forEach(meta::addColumnMeta);
        MDResultSet rs = new MDResultSet(meta, dims.length);
        Map<String, String[]> filter = new HashMap<>();
        sql.getFilters().forEach(f -> filter.put(f.p1, f.p2));
        List<String[]> combos = new ArrayList<>();
        combos.add(new String[0]);
        for (String dim : dims) {
            String[] values = filter.get(dim);
            // A selected dimension without filter values would make the combinations unbounded, so
            // an empty result is returned.
            if (values == null || values.length == 0) {
                return rs;
            }
            List<String[]> next = new ArrayList<>();
            for (String[] c : combos) {
                for (String v : values) {
                    String[] n = Arrays.copyOf(c, c.length + 1);
                    n[c.length] = v;
                    next.add(n);
                }
            }
            // Cartesian product in dimension order; for example 2 entities by 3 periods give 6
            // combinations.
            combos = next;
        }
        for (String[] c : combos) {
            if (!existing.contains(String.join("|", c))) {
                // Every measure of a made-up row is null.
                rs.addRow(c, new Object[sql.getMeasures().length]);
            }
        }
        return rs;
    }

    // ---------------------------------------------------------------- scripts

    /**
     * Runs the run(SCOPE,"v(...)=expression"); statements of the script on the cube; each SCOPE is
     * the name of a ScopeInfo (or ScopeBuilder) among the params.
     */
    public static void excuteScript(String cube, String script, Map<String, Object> params) {
        // The dimension list is read from bcm_dimension on every call.
        new OlapScriptRunner(cube, dimensionsOf(cube)).runScript(script, params);
    }

    /**
     * Runs the script (JavaScript, see OlapScriptHost) on the cube for the members of the params
     * (dimension -> (id, number) pair; a ScopeInfo or ScopeBuilder as a named scope); its value.
     */
    public static Object excuteScriptNew(String cube, String script, Map<String, Object> params) {
        Map<String, List<String>> common = new LinkedHashMap<>();
        if (params != null) {
            params.forEach((dim, value) -> {
                // Only Pair params with a non-null p2 become single-member filters under the
                // param's key; every param, scopes included, is also passed on as is.
                if (value instanceof kd.fi.bcm.common.Pair && ((kd.fi.bcm.common.Pair<?, ?>) value).p2 != null) {
                    common.put(dim, java.util.Collections.singletonList(String.valueOf(((kd.fi.bcm.common.Pair<?, ?>) value).p2)));
                }
            });
        }
        return new OlapScriptHost(cube, params, common, null).eval(script);
    }

    /**
     * Runs the rules (id, script) of each parameter on the model's cube for its common members, one
     * after the other; the failure message of each rule that failed, by rule id. The LOG messages of
     * a rule go to ThreadCache under its id.
     */
    public static Map<Long, String> excuteScript4ReportParams(String modelNumber, List<BizRuleExecParam> params, ApplicationTypeEnum app) {
        Map<Long, String> result = new LinkedHashMap<>();
        for (BizRuleExecParam param : params) {
            Map<String, List<String>> common = new LinkedHashMap<>();
            // The p2 of each common param becomes that dimension's single member.
            param.getCommonParam().getParams().forEach((dim, m) -> {
                if (m != null && m.p2 != null) {
                    common.put(dim, java.util.Collections.singletonList(m.p2));
                }
            });
            // External params come after, so they replace the common member of the same dimension
            // with their whole list.
            param.getCommonParam().getExternalParams().forEach((dim, ms) -> common.put(dim, Arrays.asList(ms)));
            for (kd.fi.bcm.common.Pair<Long, String> rule : param.getBizRuleList()) {
                // Each rule runs in its own try, so one failure does not stop the rules after it.
                try {
                    new OlapScriptHost(modelNumber, null, common, String.valueOf(rule.p1), param.getCommonParam().getParams()).eval(rule.p2);
                } catch (RuntimeException e) {
                    // A null message falls back to toString; a rule id that fails more than once
                    // has its messages joined with line separators.
                    String msg = e.getMessage() == null ? e.toString() : e.getMessage();
                    result.merge(rule.p1, msg, (a, b) -> a + System.lineSeparator() + b);
                }
            }
        }
        return result;
    }

    /** Rolls each paired member of the aggregation up from its descendants, over the builder's scope. */
    public static void excuteAggScript(String cube, AggScriptBuilder agg) {
        // The dimension list is read from bcm_dimension on every call.
        new OlapScriptRunner(cube, dimensionsOf(cube)).aggregate(agg);
    }

    /**
     * Runs a query function of the cube by name. "getFactors" with the param "dimension,member" lists the
     * aggregation factors of that member (one "child operator" a line); with "dimension" alone, those of every
     * parent of the dimension ("parent: child operator").
     */
    public static String excuteCustomFunction(String cube, String function, String param) {
        if (!"getFactors".equals(function)) {
            throw new IllegalArgumentException("Unknown cube function: " + function);
        }
        // p[0] is the dimension and p[1], when present, the parent member.
        String[] p = param.split(",");
        // Read from the in-memory factors; an unknown dimension yields an empty string.
        Map<String, List<AggFactorMetadataItem>> all = factors(cube, p[0].trim());
        StringBuilder out = new StringBuilder();
        all.forEach((parent, list) -> {
            if (p.length > 1 && !parent.equals(p[1].trim())) {
                return;
            }
            for (AggFactorMetadataItem f : list) {
                // Example: "Entity,P" gives lines like "C1 +", while "Entity" alone gives "P: C1
                // +".
                out.append(p.length > 1 ? "" : parent + ": ").append(f.getMemberName()).append(' ').append(f.getOperator())
                        .append(System.lineSeparator());
            }
        });
        return out.toString();
    }

    public static void saveData(SaveCommandInfo info, CellSet cellSet, String cube) {
        // A null cell set causes no write.
        if (cellSet == null) {
            return;
        }
        // The writer is closed before the connection, in the reverse order of opening.
        try (OlapConnection connection = new OlapConnection(cube);
             OlapDataWriter writer = new OlapCommand(connection, info).CreateWriter()) {
            cellSet.Save(writer);
        }
    }

    /**
     * Same write as the three-argument form.
     */
    public static void saveData(SaveCommandInfo info, CellSet cellSet, String cube, boolean checkMembers) {
        saveData(info, cellSet, cube);
    }

    /**
     * Same write as the three-argument form.
     */
    public static void saveData(SaveCommandInfo info, CellSet cellSet, String cube, boolean checkMembers, boolean writeLog) {
        saveData(info, cellSet, cube);
    }

    private static CellSet cellsOf(String cube, String dim, Collection<String> members) {
        List<String> dims = dimensionsOf(cube);
        List<DimensionFilterItem> filters = new ArrayList<>();
        // A null dimension adds no filter, so every cell of the cube is read.
        if (dim != null) {
            filters.add(new DimensionFilterItem(dim, members));
        }
        try (OlapConnection connection = new OlapConnection(cube)) {
            return new OlapCommand(connection).ExecuteCellSet(dims.toArray(new String[0]),
                    new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()}, filters);
        }
    }

    static List<String> dimensionsOf(String cube) {
        List<String> dims = new ArrayList<>();
        for (DynamicObject d : QueryServiceHelper.query("bcm_dimension", "number",
                new QFilter("model.number", "=", cube).toArray(), "dseq")) {
            dims.add(d.getString("number"));
        }
        return dims;
    }

    public static boolean hasData(String cube, String dim, String member) {
        return cellsOf(cube, dim, java.util.Collections.singletonList(member)).getCount() > 0;
    }

    public static boolean hasOlapData(String cube, List<String> members, String dim) {
        return cellsOf(cube, dim, members).getCount() > 0;
    }

    public static Map<String, Boolean> judgeExistMDDataByMember(String cube, String dim, Set<String> members) {
        Map<String, Boolean> result = new HashMap<>();
        for (String m : members) {
            // One cube query per member.
            result.put(m, hasData(cube, dim, m));
        }
        return result;
    }

    private static void removeData(String cube, String dim, Collection<String> members) {
        List<String> dims = dimensionsOf(cube);
        // Only cells that hold data are read, and each is written back with null.
        CellSet cells = cellsOf(cube, dim, members);
        String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
        CellSet clear = new CellSet(dims.toArray(new String[0]), new String[]{measure});
        Iterator<Pair<MembersKey, Object>> it = cells.getMetricEntries(measure);
        while (it.hasNext()) {
            clear.set(it.next().getFirst(), measure, null);
        }
        SaveCommandInfo info = new SaveCommandInfo();
        info.setDimensions(dims);
        info.setMeasures(new String[]{measure});
        saveData(info, clear, cube);
    }

    public static void backupCube(String cube, File file) throws IOException {
        List<String> dims = dimensionsOf(cube);
        String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
        List<Object[]> cells = new ArrayList<>();
        // A null dimension reads every cell of the money measure.
        Iterator<Pair<MembersKey, Object>> it = cellsOf(cube, null, null).getMetricEntries(measure);
        while (it.hasNext()) {
            Pair<MembersKey, Object> cell = it.next();
            String[] members = new String[dims.size()];
            for (int i = 0; i < members.length; i++) {
                members[i] = cell.getFirst().getKey(i);
            }
            cells.add(new Object[]{members, cell.getSecond()});
        }
        try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(file.toPath()))) {
            // The dimension list goes first and the cells second, each cell as [member array,
            // value]; restoreCubeFromFile reads them back in the same order.
            out.writeObject(new ArrayList<>(dims));
            out.writeObject(cells);
        }
    }

    @SuppressWarnings("unchecked")
    public static void restoreCubeFromFile(String cube, long datasourceId, File file) {
        List<String> dims;
        List<Object[]> cells;
        try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(file.toPath()))) {
            dims = (List<String>) in.readObject();
            cells = (List<Object[]>) in.readObject();
        } catch (ClassNotFoundException e) {
            // Both failures are rethrown unchecked, so callers need no throws clause.
            throw new java.io.UncheckedIOException(new IOException(e));
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
        // The dimensions come from the file, not from the cube's current list.
        CellSet set = new CellSet(dims.toArray(new String[0]), new String[]{measure});
        set.setFromQuery(false);
        cells.forEach(c -> set.set((String[]) c[0], measure, c[1]));
        SaveCommandInfo info = new SaveCommandInfo();
        info.setDimensions(dims);
        info.setMeasures(new String[]{measure});
        saveData(info, set, cube);
    }

    // ---------------------------------------------------------------- outline

    public static List<String> getMemberNumbers(String cube, String dim) {
        // Returns a copy, so callers cannot change the outline through it.
        return new ArrayList<>(members(cube, dim).keySet());
    }

    public static void addMember(String cube, String dim, String number) {
        // putIfAbsent keeps an existing member's storage type.
        members(cube, dim).putIfAbsent(number, MemberStorageTypes.Stored);
    }

    public static void createMember(String cube, String dim, String number) {
        addMember(cube, dim, number);
    }

    /** Adds the member below its parent, aggregating into it with the operator (1 adds, 2 subtracts, else skipped). */
    public static void createMember(String cube, String dim, String number, int aggOprt, String parent) {
        // With a null parent only the member is registered.
        addMember(cube, dim, number);
        if (parent != null) {
            factors(cube, dim).computeIfAbsent(parent, k -> new CopyOnWriteArrayList<>())
                    .add(kd.fi.bcm.business.util.OlapUtils.createAggFactorMetadataItem(number, aggOprt));
        }
    }

    public static void batchCreateDimensionMembers(String cube, String dim, String[] numbers) {
        for (String n : numbers) {
            addMember(cube, dim, n);
        }
    }

    /** Members as (number, aggregation operator, parent number). */
    public static void batchCreateDimensionMembers(String cube, String dim, List<Tuple<String, Integer, String>> members) {
        for (Tuple<String, Integer, String> m : members) {
            addMember(cube, dim, m.p1);
            // A null parent registers the member alone.
            if (m.p3 != null) {
                factors(cube, dim).computeIfAbsent(m.p3, k -> new CopyOnWriteArrayList<>())
                        .add(kd.fi.bcm.business.util.OlapUtils.createAggFactorMetadataItem(m.p1, m.p2));
            }
        }
    }

    public static Set<String> batCheckMemberIsExistOlap(String dim, String[] numbers, String cube) {
        Set<String> notExist = new HashSet<>();
        Map<String, MemberStorageTypes> known = members(cube, dim);
        for (String n : numbers) {
            // Numbers missing from this process's outline; duplicates collapse in the returned
            // set.
            if (!known.containsKey(n)) {
                notExist.add(n);
            }
        }
        return notExist;
    }

    public static void dropDimensionMember(String cube, String dim, String number) {
        // Drops the member, its own child list as a parent, and its entry under every parent.
        members(cube, dim).remove(number);
        factors(cube, dim).remove(number);
        factors(cube, dim).values().forEach(l -> l.removeIf(f -> f.getMemberName().equals(number)));
    }

    public static void dropDimensionMemberForce(String cube, String dim, String number) {
        // Data is cleared before the member leaves the outline.
        removeData(cube, dim, java.util.Collections.singletonList(number));
        dropDimensionMember(cube, dim, number);
    }

    public static void batchDropDimensionMembers(String cube, String dim, Collection<String> numbers) {
        numbers.forEach(n -> dropDimensionMember(cube, dim, n));
    }

    public static void batchDropDimensionMembersForce(String cube, String dim, Collection<String> numbers) {
        // One query and one write clear all the members' data before the outline is changed.
        removeData(cube, dim, numbers);
        numbers.forEach(n -> dropDimensionMember(cube, dim, n));
    }

    public static void alterMemberStorageType(String cube, String dim, String number, MemberStorageTypes type) {
        // put also adds the member when it is absent.
        members(cube, dim).put(number, type);
    }

    public static void batchAlterMemberStorageType(String cube, String dim, Map<String, MemberStorageTypes> types) {
        members(cube, dim).putAll(types);
    }

    /** Removes the factors parent -> (child, operator). */
    public static void batchDropAggFactor(String cube, String dim, Multimap<String, ? extends kd.fi.bcm.common.Pair<String, ?>> factors) {
        factors.entries().forEach(e -> {
            List<AggFactorMetadataItem> list = factors(cube, dim).get(e.getKey());
            if (list != null) {
                // Children are matched by number (p1) alone; a parent without a list is skipped.
                list.removeIf(f -> f.getMemberName().equals(e.getValue().p1));
            }
        });
    }

    public static void dropAggFactor(String cube, String dim, String number, int aggOprt, String parent) {
        List<AggFactorMetadataItem> list = factors(cube, dim).get(parent);
        if (list != null) {
            // Matched by child number alone; an unknown parent changes nothing.
            list.removeIf(f -> f.getMemberName().equals(number));
        }
    }

    /** Replaces the factors of each parent by the ones given. */
    public static void batchRepairAggFactor(String cube, String dim, Map<String, List<AggFactorMetadataItem>> factors) {
        // Each list is copied into a CopyOnWriteArrayList, so later removeIf calls work on it and
        // the caller's list is not held.
        factors.forEach((parent, list) -> factors(cube, dim).put(parent, new CopyOnWriteArrayList<>(list)));
    }

    public static void clearDimMemberCache(String cube, String dim) {
        members(cube, dim).clear();
        factors(cube, dim).clear();
    }

    public static void updateCubeCaption(String cube, String name, String showNumber) {
        // For example showNumber "M01" and name "Group" give "M01 Group".
        CAPTIONS.put(cube, showNumber + " " + name);
    }

    public static boolean checkConnection(String cube) {
        try (OlapConnection connection = new OlapConnection(cube)) {
            return connection.getCubeName() != null;
        }
    }

    /** The in-memory cube stores members with the DynamicCalc storage type. */
    public static Boolean checkCubeIsEnableDynamic(String cube) {
        return Arrays.asList(MemberStorageTypes.values()).contains(MemberStorageTypes.DynamicCalc);
    }

    /** The OLAP data source configured (bcm_datasourceedit), 0 when there is none. */
    public static long selectDatasource(boolean onlyEnabled) {
        List<DynamicObject> rows = QueryServiceHelper.query("bcm_datasourceedit", "id", null);
        // The id of the first row returned, with no filter on the query.
        return rows.isEmpty() ? 0L : rows.get(0).getLong("id");
    }

    /** Gives the cube the short numbers of the model's dimensions. */
    public static void syncDimensionShortNumber2Cube(String cube) {
        Map<String, String> map = new ConcurrentHashMap<>();
        for (DynamicObject d : QueryServiceHelper.query("bcm_dimension", "number,shortnumber",
                new QFilter("model.number", "=", cube).toArray())) {
            map.put(d.getString("number"), d.getString("shortnumber"));
        }
        // Replaces the cube's whole short number map at once.
        SHORT_NUMBERS.put(cube, map);
    }

    /**
     * Sets which process members hold no data for which entities: merge-node entities
     * ("parent_child") take only the merge processes, single entities the others.
     */
    public static void setProcessShieldRule(String cube) {
        List<String> mergeProcesses = new ArrayList<>();
        List<String> leafProcesses = new ArrayList<>();
        for (DynamicObject p : QueryServiceHelper.query("bcm_processmembertree", "number",
                new QFilter("model.number", "=", cube).and("isleaf", "=", true).toArray())) {
            String number = p.getString("number");
            (kd.fi.bcm.common.OrgRelaProcessMembPool.isRelaProcess(number) ? mergeProcesses : leafProcesses).add(number);
        }
        Map<String, List<String>> rules = new HashMap<>();
        // Each entity kind maps to what it shields: merge entities shield the leaf processes, and
        // single entities shield the merge processes.
        rules.put("merge", leafProcesses);
        rules.put("leaf", mergeProcesses);
        SHIELD_RULES.put(cube, rules);
    }

    /** Adds each merge-node entity ("parent_child") to its parent's aggregation factors. */
    public static void repairEntityWithParentFactor(String cube, Set<String> entityNumbers) {
        String dim = "Entity";
        for (String number : entityNumbers) {
            int at = number.indexOf('_');
            // The parent is the text before the first '_', so "P1_C1" goes under "P1"; a number
            // without '_' is only added as a member.
            String parent = at < 0 ? null : number.substring(0, at);
            addMember(cube, dim, number);
            if (parent != null) {
                List<AggFactorMetadataItem> factors = factors(cube, dim).computeIfAbsent(parent, k -> new CopyOnWriteArrayList<>());
                // Removing before adding leaves one "+" factor however often the entity is
                // repaired.
                factors.removeIf(f -> f.getMemberName().equals(number));
                factors.add(new AggFactorMetadataItem(number, "+"));
            }
        }
    }
}
