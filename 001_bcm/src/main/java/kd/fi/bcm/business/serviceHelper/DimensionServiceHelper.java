/*
 * Finds the member-tree entity that holds each dimension's members, and reads a model's dimensions
 * and members, nearly always narrowed to the model. Scenario period rules come from
 * scenePeriodIds, where an empty set means every period is allowed; getFilter, buildPeriodFilter
 * and checkSPConfig each rely on that rule. getNotSyncDimensionMember compares each dimension's
 * relational members with the cube's member numbers in both directions. New members pass through
 * the init chain, which stamps audit fields, status and leaf flag. newMember then fills in tree
 * position, saves the member and clears the parent's leaf flag. The create methods add the member
 * to the cube only after it has been created in the table.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Reads and creates the dimensions (bcm_dimension) of a model and their members (the member tree entities).
 */
public class DimensionServiceHelper {

    private static final String DIM = "bcm_dimension";
    private static final String USERDEFINED = "bcm_userdefinedmembertree";

    public static String getDimMembEntityNumByDimNum(String dimNumber) {
        String entity = DimEntityNumEnum.getEntieyNumByNumber(dimNumber);
        // Dimensions that the enum does not map fall back to the user-defined member tree.
        return entity == null || entity.isEmpty() ? USERDEFINED : entity;
    }

    public static String getDimMembEntityNumByShortNum(String shortNumber) {
        // The shortnumber lookup is not limited to a model. A missing dimension falls back to the
        // user-defined tree, and a blank membermodel falls back to the mapping by dimension
        // number.
        DynamicObject dim = QueryServiceHelper.queryOne(DIM, "number,membermodel", new QFilter("shortnumber", "=", shortNumber).toArray());
        if (dim == null) {
            return USERDEFINED;
        }
        String membermodel = dim.getString("membermodel");
        return membermodel == null || membermodel.isEmpty() ? getDimMembEntityNumByDimNum(dim.getString("number")) : membermodel;
    }

    public static long getIdByNum(String entity, long modelId, String number) {
        // Returns 0 when the model has no row with that number.
        DynamicObject row = QueryServiceHelper.queryOne(entity, "id", modelFilter(modelId).and("number", "=", number).toArray());
        return row == null ? 0L : row.getLong("id");
    }

    private static QFilter modelFilter(long modelId) {
        return new QFilter("model", "=", modelId);
    }

    private static boolean existsDim(long modelId, String number) {
        return QueryServiceHelper.exists(DIM, modelFilter(modelId).and("number", "=", number).toArray());
    }

    public static boolean existsMyCompanyDim(long modelId) {
        return existsDim(modelId, PresetConstant.MYCOMPANY_DIM);
    }

    public static boolean existsMGMultiGAAPDim(long modelId) {
        return existsDim(modelId, DimTypesEnum.MULTIGAAP.getNumber());
    }

    public static boolean isCM02Model(long modelId) {
        return ConfigServiceHelper.getBoolParam(modelId, "CM02");
    }

    public static DynamicObject getMemberDy(String shortNumber, long modelId, String number) {
        return queryMemberIdByNumber(getDimMembEntityNumByShortNum(shortNumber), modelId, number);
    }

    public static DynamicObject queryMemberIdByNumber(String entity, long modelId, String number) {
        // Returns the row with the id field only, or null when no member has the number.
        return QueryServiceHelper.queryOne(entity, "id", modelFilter(modelId).and("number", "=", number).toArray());
    }

    public static DynamicObject queryMemberNameByNumber(String entity, long modelId, String number) {
        return QueryServiceHelper.queryOne(entity, "id,number,name", modelFilter(modelId).and("number", "=", number).toArray());
    }

    public static DynamicObject queryDimensionMemberByNumber(String entity, long modelId, String number) {
        return QueryServiceHelper.queryOne(entity, "id,number,name,parent,isleaf,storagetype,dimension.name", modelFilter(modelId).and("number", "=", number).toArray());
    }

    public static List<Long> getYearIdsByModel(long modelId) {
        List<Long> ids = new ArrayList<>();
        // Year ids in dseq order.
        for (DynamicObject row : QueryServiceHelper.query("bcm_fymembertree", "id", modelFilter(modelId).toArray(), "dseq")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    private static DynamicObjectCollection dims(long modelId, String fields) {
        // Dimensions come in dseq order, and the lists and linked maps built from them keep that
        // order.
        return QueryServiceHelper.query(DIM, fields, modelFilter(modelId).toArray(), "dseq");
    }

    public static List<String> getDimensionNumListByModel(long modelId) {
        List<String> list = new ArrayList<>();
        for (DynamicObject row : dims(modelId, "number")) {
            list.add(row.getString("number"));
        }
        return list;
    }

    public static List<String> getAllDim(long modelId) {
        return getDimensionNumListByModel(modelId);
    }

    public static void getDimensionBymodelOnConsumer(long modelId, String fields, Consumer<DynamicObject> consumer) {
        dims(modelId, fields).forEach(consumer);
    }

    public static DynamicObject getDimensionMessage(long modelId, String memberEntity, String fields, QFilter filter) {
        // The dimension is the one whose membermodel equals the given entity; the optional filter
        // is ANDed in and the first match is returned.
        QFilter qf = modelFilter(modelId).and("membermodel", "=", memberEntity);
        if (filter != null) {
            qf.and(filter);
        }
        return QueryServiceHelper.queryOne(DIM, fields, qf.toArray());
    }

    private static DynamicObjectCollection userDefinedDims(long modelId) {
        return QueryServiceHelper.query(DIM, "number,name,fieldmapped,issysdimension",
                modelFilter(modelId).and("issysdimension", "=", false).toArray(), "dseq");
    }

    /** The numbers of the model's own (not system) dimensions; the model is given by its id (a Long or its text). */
    public static List<String> getUserDefineDimensionNumListByModel(Object modelId) {
        List<String> list = new ArrayList<>();
        for (DynamicObject row : userDefinedDims(LongUtil.toLong(modelId))) {
            list.add(row.getString("number"));
        }
        return list;
    }

    /** Field the dimension is mapped to -> its name (or number when byNumber). */
    public static Map<String, String> getUserDefineDimensionNameAndMapByModel(long modelId, boolean byNumber) {
        Map<String, String> map = new LinkedHashMap<>();
        for (DynamicObject row : userDefinedDims(modelId)) {
            // Two dimensions mapped to the same field keep only the later one, in dseq order.
            map.put(row.getString("fieldmapped"), row.getString(byNumber ? "number" : "name"));
        }
        return map;
    }

    /** Number (or field mapped when byField) -> name. */
    public static Map<String, String> getUserDefineDimensionNumAndNameByModel(long modelId, boolean byField) {
        Map<String, String> map = new LinkedHashMap<>();
        for (DynamicObject row : userDefinedDims(modelId)) {
            map.put(row.getString(byField ? "fieldmapped" : "number"), row.getString("name"));
        }
        return map;
    }

    public static Set<String> getExitUserDefinedDim(Object modelId) {
        Set<String> set = new HashSet<>();
        for (DynamicObject row : userDefinedDims(LongUtil.toLong(modelId))) {
            set.add(row.getString("fieldmapped"));
        }
        return set;
    }

    /** Dimension number -> the field it is mapped to. */
    public static Map<String, String> getDimensionNumMapped(long modelId) {
        Map<String, String> map = new LinkedHashMap<>();
        for (DynamicObject row : dims(modelId, "number,fieldmapped")) {
            map.put(row.getString("number"), row.getString("fieldmapped"));
        }
        return map;
    }

    public static Map<Long, Pair<Long, String>> getCurrencyDynaByOrgIds(long modelId, Long[] orgIds) {
        return getCurrencyDynaByOrgIds(modelId, Arrays.asList(orgIds));
    }

    /** Entity member id -> (currency member id, currency number). */
    public static Map<Long, Pair<Long, String>> getCurrencyDynaByOrgIds(long modelId, Collection<Long> orgIds) {
        Map<Long, Pair<Long, String>> result = new HashMap<>();
        // Both lookups go through currency numbers. An organisation without a currency, or whose
        // currency is not a member of this model, is left out. For example, an org with "USD" and
        // a model member USD with id 7 gives org id -> (7, "USD").
        DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree", "id,currency.number",
                new QFilter("id", "in", orgIds).toArray());
        Map<String, Long> currencyIds = new HashMap<>();
        for (DynamicObject cy : QueryServiceHelper.query("bcm_currencymembertree", "id,number", modelFilter(modelId).toArray())) {
            currencyIds.put(cy.getString("number"), cy.getLong("id"));
        }
        for (DynamicObject org : orgs) {
            String number = org.getString("currency.number");
            if (number != null && currencyIds.containsKey(number)) {
                result.put(org.getLong("id"), Pair.onePair(currencyIds.get(number), number));
            }
        }
        return result;
    }

    public static String getDefaultScenarioNumber(long modelId, long templateId) {
        long model = modelId;
        // A non-zero template takes its model in place of modelId; a template id that is not found
        // keeps modelId.
        if (templateId != 0L) {
            DynamicObject template = QueryServiceHelper.queryOne("bcm_templateentity", "model", new QFilter("id", "=", templateId).toArray());
            if (template != null) {
                model = template.getLong("model");
            }
        }
        DynamicObjectCollection scenes = QueryServiceHelper.query("bcm_scenemembertree", "number",
                modelFilter(model).and("isleaf", "=", true).toArray(), "dseq");
        // The first leaf scenario in dseq order; an empty string when the model has none.
        return scenes.isEmpty() ? "" : scenes.get(0).getString("number");
    }

    public static DynamicObjectCollection getScenePeriod(long modelId, long sceneId) {
        // The full object is loaded because sceneperiod is an entry collection. An unknown
        // scenario gives an empty collection, which callers read as no restriction.
        DynamicObject scene = BusinessDataServiceHelper.loadSingle("bcm_scenemembertree", "sceneperiod",
                modelFilter(modelId).and("id", "=", sceneId).toArray());
        return scene == null ? new DynamicObjectCollection() : scene.getDynamicObjectCollection("sceneperiod");
    }

    private static Set<Long> scenePeriodIds(long modelId, long sceneId) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject p : getScenePeriod(modelId, sceneId)) {
            // Each entry's fbasedataid is a period; the set drops repeats.
            ids.add(p.getDynamicObject("fbasedataid").getLong("id"));
        }
        return ids;
    }

    /** Periods the scenario allows; every period of the model when it names none. */
    public static QFilter getFilter(long modelId, long sceneId) {
        Set<Long> ids = scenePeriodIds(modelId, sceneId);
        QFilter filter = modelFilter(modelId);
        // An empty set leaves only the model condition, so every period passes.
        return ids.isEmpty() ? filter : filter.and("id", "in", ids);
    }

    public static void buildPeriodFilter(long modelId, long sceneId, FormShowParameter parameter) {
        Set<Long> ids = scenePeriodIds(modelId, sceneId);
        // Nothing is set when the scenario names no periods.
        if (!ids.isEmpty()) {
            parameter.setCustomParam("scenePeriodIds", new ArrayList<>(ids));
        }
    }

    public static void hazySearch(long modelId, long sceneId, BasedataEdit f7) {
        f7.setQFilter(getFilter(modelId, sceneId));
    }

    /** Clears the period field when the scenario does not allow the period it holds. */
    public static void checkSPConfig(boolean clearWhenEmptyScene, DynamicObject scene, long modelId, IDataModel model, String periodKey) {
        // Nothing to check when no period is chosen. Without a scenario, the field is cleared only
        // when the flag asks for it. With a scenario, it is cleared only when the scenario lists
        // periods and the chosen one is not among them.
        DynamicObject period = (DynamicObject) model.getValue(periodKey);
        if (period == null) {
            return;
        }
        if (scene == null) {
            if (clearWhenEmptyScene) {
                model.setValue(periodKey, null);
            }
            return;
        }
        Set<Long> ids = scenePeriodIds(modelId, scene.getLong("id"));
        if (!ids.isEmpty() && !ids.contains(period.getLong("id"))) {
            model.setValue(periodKey, null);
        }
    }

    public static List<String> getAdjATMember(long modelId) {
        List<String> list = new ArrayList<>();
        // Returns an empty list when the model has no ADJ member; otherwise ADJ comes first.
        DynamicObject adj = QueryServiceHelper.queryOne("bcm_audittrialmembertree", "longnumber",
                modelFilter(modelId).and("number", "=", "ADJ").toArray());
        if (adj == null) {
            return list;
        }
        list.add("ADJ");
        // Descendants share ADJ's longnumber followed by "!", the same separator newMember uses.
        // For example, "X!ADJ" matches "X!ADJ!A1" and "X!ADJ!A1!B".
        QFilter filter = modelFilter(modelId).and("longnumber", "like", adj.getString("longnumber") + "!%");
        for (DynamicObject row : QueryServiceHelper.query("bcm_audittrialmembertree", "number", filter.toArray())) {
            list.add(row.getString("number"));
        }
        return list;
    }

    public static String getMemberNumber(String entity, Object member) {
        // A DynamicObject that carries number needs no query; one without it is looked up by its
        // primary key, and any other value is used as the id. An unknown id gives "".
        if (member instanceof DynamicObject) {
            DynamicObject dy = (DynamicObject) member;
            if (dy.containsProperty("number")) {
                return dy.getString("number");
            }
            member = dy.getPkValue();
        }
        DynamicObject row = QueryServiceHelper.queryOne(entity, "number", new QFilter("id", "=", member).toArray());
        return row == null ? "" : row.getString("number");
    }

    public static int getDSeq(long parentId, String entity, String className) {
        int max = 0;
        // Takes the largest dseq among the parent's children plus 1. For example, siblings with 1,
        // 4 and 2 give 5, and no children gives 1.
        for (DynamicObject row : QueryServiceHelper.query(entity, "dseq", new QFilter("parent", "=", parentId).toArray())) {
            max = Math.max(max, row.getInt("dseq"));
        }
        return max + 1;
    }

    /** The dimensions numbered in dims (in any case, as display settings keep them lower-cased), keyed by dimKey -> member key -> member. */
    public static Map<String, Map<String, DynamicObject>> queryAllDimMember(List<String> dims, long modelId, String dimKey, String memberKey, String fields) {
        Map<String, Map<String, DynamicObject>> result = new HashMap<>();
        Set<String> wanted = new HashSet<>();
        // Both sides are lower-cased with Locale.ENGLISH so that the default locale cannot change
        // how letters map.
        dims.forEach(d -> wanted.add(d.toLowerCase(Locale.ENGLISH)));
        for (DynamicObject dim : QueryServiceHelper.query(DIM, "number,membermodel," + dimKey, modelFilter(modelId).toArray())) {
            if (!wanted.contains(dim.getString("number").toLowerCase(Locale.ENGLISH))) {
                continue;
            }
            String entity = dim.getString("membermodel");
            if (entity == null || entity.isEmpty()) {
                entity = getDimMembEntityNumByDimNum(dim.getString("number"));
            }
            Map<String, DynamicObject> members = new HashMap<>();
            QFilter mf = modelFilter(modelId).and("dimension.number", "=", dim.getString("number"));
            // memberKey is added to the fields so the key is always read; when two members share a
            // key, the later row wins.
            for (DynamicObject m : QueryServiceHelper.query(entity, fields + "," + memberKey, mf.toArray())) {
                members.put(m.getString(memberKey), m);
            }
            // The outer key is the dimension's dimKey field, not the number used for matching.
            result.put(dim.getString(dimKey), members);
        }
        return result;
    }

    public static Map<String, Map<String, DynamicObject>> queryAllDimMemberByCache(String cubeNumber, List<String> dims) {
        // The cube number is looked up as a model number; an unknown one gives an empty map.
        // Results are keyed by dimension shortnumber and member number.
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("number", "=", cubeNumber).toArray());
        if (model == null) {
            return new HashMap<>();
        }
        return queryAllDimMember(dims, model.getLong("id"), "shortnumber", "number", "name,number,dimension.name");
    }

    /**
     * Members stored in the relational tables that the model's cube lacks, and the cube's members no relational
     * member stands for, one record each; an organisation is also kept in the cube as parent_child (as the sync
     * creates it).
     */
    public static List<Map<String, String>> getNotSyncDimensionMember(String cubeNumber, long modelId) {
        List<Map<String, String>> records = new ArrayList<>();
        for (DynamicObject dim : dims(modelId, "number,name,membermodel")) {
            String entity = dim.getString("membermodel");
            if (entity == null || entity.isEmpty()) {
                entity = getDimMembEntityNumByDimNum(dim.getString("number"));
            }
            Set<String> cube = new HashSet<>(OlapServiceHelper.getMemberNumbers(cubeNumber, dim.getString("number")));
            // A working copy that loses every cube number a relational member accounts for; what
            // remains exists only in the cube.
            Set<String> olapMembers = new HashSet<>(cube);
            QFilter mf = modelFilter(modelId).and("dimension.number", "=", dim.getString("number"));
            for (DynamicObject m : QueryServiceHelper.query(entity, "id,number,name,parent.number", mf.toArray())) {
                // an organisation counts as synced with its number or its parent_child number in the cube; both are its own
                String parentChild = DimTypesEnum.ENTITY.getNumber().equals(dim.getString("number"))
                        ? m.getString("parent.number") + "_" + m.getString("number") : null;
                // Both forms are removed. For non-entity dimensions parentChild is null, and
                // removing null changes nothing. For example, parent "G" and number "A" also clear
                // "G_A".
                olapMembers.remove(m.getString("number"));
                olapMembers.remove(parentChild);
                // A member is reported as missing only when neither its number nor its
                // parent_child form is in the cube.
                if (!cube.contains(m.getString("number")) && !cube.contains(parentChild)) {
                    Map<String, String> record = new HashMap<>();
                    record.put("dimensionNum", dim.getString("number"));
                    record.put("dimensionName", dim.getString("name"));
                    record.put("relationMemberId", m.getString("id"));
                    record.put("relationMemberNum", m.getString("number"));
                    record.put("relationMemberName", m.getString("name"));
                    record.put("parentNum", m.getString("parent.number"));
                    records.add(record);
                }
            }
            for (String olapMember : olapMembers) {
                Map<String, String> record = new HashMap<>();
                record.put("dimensionNum", dim.getString("number"));
                record.put("dimensionName", dim.getString("name"));
                record.put("olapMember", olapMember);
                records.add(record);
            }
        }
        // Returns null, not an empty list, when nothing is out of sync.
        return records.isEmpty() ? null : records;
    }

    public static void initCommonDyObject(DynamicObject dy) {
        // The user id must parse as a long. Creator and modifier get the same user and the same
        // timestamp.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        Date now = new Date();
        dy.set("creator", userId);
        dy.set("createtime", now);
        dy.set("modifier", userId);
        dy.set("modifytime", now);
    }

    public static void initObject4BaseInfo(DynamicObject dy) {
        initCommonDyObject(dy);
        dy.set("status", "C");
        dy.set("enable", "1");
    }

    public static void initDimensionDyObject(DynamicObject dy) {
        initObject4BaseInfo(dy);
        // A new member starts as a leaf; newMember clears the parent's flag instead.
        dy.set("isleaf", true);
    }

    public static void initDimensionDyObjectWithOrg(DynamicObject dy) {
        initDimensionDyObject(dy);
        dy.set("createorg", RequestContext.get().getOrgId());
    }

    private static DynamicObject newMember(String entity, long modelId, String dimNumber, DynamicObject parent, String number, String name) {
        // A dimension that is not found leaves the member with dimension 0.
        DynamicObject dim = QueryServiceHelper.queryOne(DIM, "id", modelFilter(modelId).and("number", "=", dimNumber).toArray());
        DynamicObject member = BusinessDataServiceHelper.newDynamicObject(entity);
        initDimensionDyObjectWithOrg(member);
        member.set("number", number);
        member.set("name", name);
        member.set("model", modelId);
        member.set("dimension", dim == null ? 0L : dim.getLong("id"));
        member.set("parent", parent == null ? 0L : parent.getLong("id"));
        // The parent row must carry id, longnumber, level and isleaf, as both callers query.
        // Without a parent, or with a blank parent longnumber, the longnumber is just the number;
        // otherwise, for example, "P" and "USD" give "P!USD".
        String parentLong = parent == null ? "" : parent.getString("longnumber");
        member.set("longnumber", parentLong == null || parentLong.isEmpty() ? number : parentLong + "!" + number);
        member.set("level", parent == null ? 1 : parent.getInt("level") + 1);
        // Top-level members get dseq 1; others go after their parent's existing children.
        member.set("dseq", parent == null ? 1 : getDSeq(parent.getLong("id"), entity, DimensionServiceHelper.class.getName()));
        SaveServiceHelper.save(new DynamicObject[]{member});
        // The parent is a query row, so it is loaded again as a full object before its leaf flag
        // is saved; the member itself is saved first.
        if (parent != null && parent.getBoolean("isleaf")) {
            DynamicObject p = BusinessDataServiceHelper.loadSingle(parent.getLong("id"), entity);
            p.set("isleaf", false);
            SaveServiceHelper.save(new DynamicObject[]{p});
        }
        return member;
    }

    /** Adds a currency member under the currency root (number = dimension number); null when it exists. */
    public static DynamicObject createCurrencyMemberWithoutOlap(long modelId, String modelNumber, String number, String name, String className) {
        String entity = "bcm_currencymembertree";
        // Returns null when the model already has a currency member with this number, so nothing
        // is added to the cube.
        if (queryMemberIdByNumber(entity, modelId, number) != null) {
            return null;
        }
        String dimNumber = DimTypesEnum.CURRENCY.getNumber();
        // The parent is the member whose number equals the currency dimension number; if there is
        // none, the new member becomes a top-level member.
        DynamicObject root = QueryServiceHelper.queryOne(entity, "id,longnumber,level,isleaf", modelFilter(modelId).and("number", "=", dimNumber).toArray());
        return newMember(entity, modelId, dimNumber, root, number, name);
    }

    public static DynamicObject createCurrencyMember(long modelId, String modelNumber, String number, String name, String className) {
        DynamicObject member = createCurrencyMemberWithoutOlap(modelId, modelNumber, number, name, className);
        // A null result means the number already existed, so the cube is left unchanged.
        if (member != null) {
            OlapServiceHelper.addMember(modelNumber, DimTypesEnum.CURRENCY.getNumber(), number);
        }
        return member;
    }

    /** Adds the currency as a process member under the process member "CS". */
    public static DynamicObject createProcessMember(long modelId, DynamicObject currency, String modelNumber, String className) {
        String entity = "bcm_processmembertree";
        String number = currency.getString("number");
        // The currency's number becomes the process member number; an existing one gives null and
        // no cube change.
        if (queryMemberIdByNumber(entity, modelId, number) != null) {
            return null;
        }
        String dimNumber = DimTypesEnum.PROCESS.getNumber();
        // The parent is the process member numbered "CS"; when it is missing, the member is
        // created at the top level.
        DynamicObject parent = QueryServiceHelper.queryOne(entity, "id,longnumber,level,isleaf", modelFilter(modelId).and("number", "=", "CS").toArray());
        DynamicObject member = newMember(entity, modelId, dimNumber, parent, number, currency.getString("name"));
        OlapServiceHelper.addMember(modelNumber, dimNumber, number);
        return member;
    }
}
