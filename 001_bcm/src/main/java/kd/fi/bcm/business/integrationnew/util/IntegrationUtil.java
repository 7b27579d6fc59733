/*
 * Static helpers that read scheme setup and run-time facts for integration, mostly by loading or
 * querying bcm_ entities filtered by scheme or model id. The three getAsstIn* methods each keep
 * the mapped source keys that are not in GL_KEYS, and getAsstInAll unions their results.
 * getSrcOrgProfitCenter reads a SingleMapModel, which only answers for the Entity dimension after
 * its buildTar has run for that dimension. clearOlapData reads the cube cells in a scope and
 * writes them back as null. copy clones a scheme and its dependent rows under fresh ids and saves
 * them in one call.
 */
package kd.fi.bcm.business.integrationnew.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.business.permission.cache.MemPermClassCacheManager;
import kd.fi.bcm.business.permission.cache.MembPermCacheManager;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Queries and helpers of the integration schemes: the dimension and member mappings, the combine
 * groups, the source accounting items, the schemes that apply, and clearing the target data.
 */
public class IntegrationUtil {

    /** Source keys of the general ledger itself, not accounting items. */
    private static final Set<String> GL_KEYS = new HashSet<>(Arrays.asList("Account", "AccountView", "AccountBookType",
            "ChangeType", "AccessType", "Entity", "Currency", "Period", "Year"));

    /**
     * Every member is static, so the class is never instantiated.
     */
    private IntegrationUtil() {
    }

    /** The scheme's dimension mappings with their source and target entries and default values. */
    public static DynamicObject[] queryDefaultAndMemMapping(Long schemeId) {
        // The entry collections are loaded with the header, so callers can walk both sides and
        // their default values without another query; rows of every mappedtype come back.
        return BusinessDataServiceHelper.load("bcm_isdimmap",
                "id,scheme,mappedtype,isdimmapsrcentry,isdimmapsrcentry.srcdimension,isdimmapsrcentry.isdimmapsrcdefval,"
                        + "isdimmaptargentry,isdimmaptargentry.tagdimension,isdimmaptargentry.tagdimtype,isdimmaptargentry.isdimmaptargdefval",
                new QFilter("scheme", "=", schemeId).toArray());
    }

    /** The source base data (dimensions) of the scheme: id, number, entitynumber. */
    public static DataSet queryISBaseDataList(Long schemeId) {
        // A null order-by leaves the row order to the query.
        return QueryServiceHelper.queryDataSet("IntegrationUtil.queryISBaseDataList", "bcm_isbaseentlist",
                "id,number,entitynumber", new QFilter("scheme", "=", schemeId).toArray(), null);
    }

    /** The dimensions of the model: id, number, membermodel. */
    public static DataSet queryDimensionList(Long modelId) {
        return QueryServiceHelper.queryDataSet("IntegrationUtil.queryDimensionList", "bcm_dimension",
                "id,number,membermodel", new QFilter("model", "=", modelId).toArray(), null);
    }

    /**
     * The combine group rows (bcm_isgroupmap) of the scheme, limited to the templates when given,
     * in their order (dseq), as the mapping form saves them (schemeid, dseq).
     */
    public static DynamicObjectCollection queryCombine(Long schemeId, Long orgId, Set<Long> templateIds, Long periodId) {
        // schemeid is the only filter in every case.
        QFBuilder qf = new QFBuilder("schemeid", "=", schemeId);
        // A null or empty template set adds no filter, so every group of the scheme is returned.
        if (templateIds != null && !templateIds.isEmpty()) {
            qf.add("templateid", "in", templateIds);
        }
        // Sorting by dseq makes callers meet the groups in the order the form saved them.
        DynamicObject[] groups = BusinessDataServiceHelper.load("bcm_isgroupmap",
                "id,schemeid,group,dseq,srctype,isdyna,templateid,computeoprt,isgroupsrcexprentry,isgroupsrcmapentry,isgrouptargmapentry",
                qf.toArray(), "dseq");
        DynamicObjectCollection coll = new DynamicObjectCollection();
        coll.addAll(Arrays.asList(groups));
        return coll;
    }

    /** Source member numbers of the single-member mappings onto each of the given target members. */
    public static Map<Long, Set<String>> queryCommonMemMapping(Long schemeId, Long orgId, Long currencyId, Long fyId, Long periodId) {
        // Keys are target member ids; a target that no single mapping points at is absent, so get
        // returns null for it rather than an empty set.
        Map<Long, Set<String>> result = new HashMap<>(4);
        DynamicObject[] singles = BusinessDataServiceHelper.load("bcm_issinglemap",
                "targmembid,srcmembnumber,issinglemapentry,issinglemapentry.srcmemnumber",
                new QFilter("schemeid", "=", schemeId).and("targmembid", "in", Arrays.asList(orgId, currencyId, fyId, periodId)).toArray());
        for (DynamicObject single : singles) {
            // Several mapping rows for the same target merge into one set; the LinkedHashSet drops
            // repeated numbers and keeps the order they were first seen.
            Set<String> numbers = result.computeIfAbsent(single.getLong("targmembid"), k -> new LinkedHashSet<>());
            DynamicObjectCollection entries = single.getDynamicObjectCollection("issinglemapentry");
            // With no entry rows the header's srcmembnumber is the source; otherwise only the
            // entries count. For example, header "1001" with entries "A" and "B" yields {A, B}.
            if (entries.isEmpty()) {
                numbers.add(single.getString("srcmembnumber"));
            } else {
                entries.forEach(e -> numbers.add(e.getString("srcmemnumber")));
            }
        }
        return result;
    }

    /** The accounting items (source dimensions) taken through single-dimension relations. */
    public static Set<String> getAsstInSingle(IIntegrateContext ctx) {
        Set<String> result = new HashSet<>(8);
        // Only the source side of each relation is read; keys such as "Account" or "Period" are
        // dropped, any other key is kept.
        for (DimMappedRelation.SingleDimRelationPair pair : ctx.getMappedRelation().getSingleMappedRelationPair().values()) {
            String key = pair.getSourceDimItem().getDimItem().getMappedKey();
            if (!GL_KEYS.contains(key)) {
                result.add(key);
            }
        }
        return result;
    }

    /** The accounting items with source default members. */
    public static Set<String> getAsstInSrcDef(IIntegrateContext ctx) {
        Set<String> result = new HashSet<>(8);
        for (DimMappedRelation.DimAndDefValRela def : ctx.getSourceDefaultValsMap().values()) {
            String key = def.getDimItem().getMappedKey();
            if (!GL_KEYS.contains(key)) {
                result.add(key);
            }
        }
        return result;
    }

    /** The accounting items the mapped row takes. */
    public static Set<String> getAsstInCombo(MappedRow mappedRow) {
        Set<String> result = new HashSet<>(8);
        // The row's source mapping keys are the dimensions it reads from.
        for (String key : mappedRow.getSrcMapped().keySet()) {
            if (!GL_KEYS.contains(key)) {
                result.add(key);
            }
        }
        return result;
    }

    @SafeVarargs
    public static Set<String> getAsstInAll(Set<String>... assts) {
        // Null arguments are skipped, and a call with no arguments returns an empty set.
        Set<String> all = new HashSet<>(16);
        for (Set<String> asst : assts) {
            if (asst != null) {
                all.addAll(asst);
            }
        }
        return all;
    }

    /**
     * The source organisation the run's organisation is mapped from (orgid, orgnumber; itself when
     * no single-member mapping exists) and the accounting items common to it (comassist).
     */
    public static Map<String, Object> getSrcOrgProfitCenter(IIntegrateContext ctx, SingleMapModel singleMapModel) {
        // The exact org number is tried first, then the wildcard "*" mapping.
        Pair<Long, String> src = singleMapModel.getSrc("Entity", ctx.getOrg().p2);
        if (src == null) {
            src = singleMapModel.getSrc("Entity", "*");
        }
        Map<String, Object> result = new HashMap<>(4);
        // With no mapping, or a mapping whose source number is "*", the run's own org is used. For
        // example, org "A01" mapped from "S01" gives S01's id and number. A mapping row with no
        // entry rows was stored with source id 0, so orgid is 0 then.
        result.put("orgid", src == null || "*".equals(src.p2) ? ctx.getOrg().p1 : src.p1);
        result.put("orgnumber", src == null || "*".equals(src.p2) ? ctx.getOrg().p2 : src.p2);
        // The comassist map is always empty here.
        result.put("comassist", new HashMap<String, List<String>>(1));
        return result;
    }

    public static void debugSql(WatchLogger log, String table, QFBuilder builder, List<String> selectors) {
        // Delegates to the same-named helper in the integration.util package.
        kd.fi.bcm.business.integration.util.IntegrationUtil.debugSql(log, table, builder, selectors);
    }

    /** The exchange-rate organisations of the model. */
    public static List<Long> getRateOrgIdList(Long modelId) {
        List<Long> ids = new ArrayList<>(4);
        // Only tree members flagged isexchangerate within the model are taken.
        QueryServiceHelper.query("bcm_entitymembertree", "id",
                new QFilter("model", "=", modelId).and("isexchangerate", "=", true).toArray()).forEach(d -> ids.add(d.getLong("id")));
        return ids;
    }

    /** Adds the currencies the scheme maps for an exchange-rate organisation to the run. */
    public static void saveRateSchemeCurrency2IntEntity(IntegrateEntity intEntity, Long schemeId, String orgNum) {
        String modelNum = intEntity.getModel().p2;
        // Every single mapping of the scheme is read, whatever its dimension.
        DynamicObject[] singles = BusinessDataServiceHelper.load("bcm_issinglemap", "targmembid,targmembnumber",
                new QFilter("schemeid", "=", schemeId).toArray());
        for (DynamicObject single : singles) {
            String number = single.getString("targmembnumber");
            // A target number that is not a currency member of the model is skipped.
            if (MemberReader.findCurrencyMemberByNum(modelNum, number) == kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode) {
                continue;
            }
            Pair<Long, String> currency = Pair.onePair(single.getLong("targmembid"), number);
            // A currency already on the run, matched by number, is not added again, so repeating
            // the call adds nothing new.
            boolean exists = intEntity.getCurrency4Rate().stream().anyMatch(p -> p.p2.equals(number));
            if (!exists) {
                intEntity.addRateOrgSchemeCurrencyPair(currency.p1, currency.p2);
            }
        }
    }

    /** Clears the cube data in the scope: each dimension to the members cleared. */
    public static void clearOlapData(String modelNumber, Map<String, Set<String>> dimMembers) {
        // The query selects every dimension of the model, so each row carries a full cell
        // coordinate.
        List<String> dims = new ArrayList<>(MemberReader.getDimensionShortNumber2NumberMap(modelNumber).values());
        String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
        SQLBuilder sql = new SQLBuilder(modelNumber);
        // Each map entry limits one dimension to its members; a dimension missing from the map is
        // not filtered, so all its members are in scope.
        dimMembers.forEach((dim, members) -> sql.addFilter(dim, members.toArray(new String[0])));
        sql.addSelectField(dims.toArray(new String[0]));
        sql.addMeasures(measure);
        MDResultSet rs = OlapServiceHelper.queryData(sql);
        CellSet cellSet = new CellSet(dims.toArray(new String[0]), new String[] {measure});
        // The cell set is filled by hand for writing, not from a query result.
        cellSet.setFromQuery(false);
        int count = 0;
        // Each returned cell is set to null on the money measure in the same dimension order as
        // the selectors, which clears it on save.
        while (rs.next()) {
            String[] members = new String[dims.size()];
            for (int i = 0; i < dims.size(); i++) {
                members[i] = rs.getRow().getString(dims.get(i));
            }
            cellSet.set(members, measure, null);
            count++;
        }
        // Nothing is written when the scope held no cells.
        if (count > 0) {
            SaveCommandInfo info = new SaveCommandInfo();
            info.setDimensions(dims.toArray(new String[0]));
            info.setMeasures(new String[] {measure});
            OlapServiceHelper.saveData(info, cellSet, modelNumber);
        }
    }

    /** The organisations whose consolidation is submitted or archived for the period. */
    public static Set<Long> getMergeECFlowstatusOfOrgs(Long modelId, Long sceneId, Long yearId, Long periodId, Long[] orgIds) {
        Set<Long> result = new HashSet<>(4);
        // An org counts when its flow is submitted or its data is archived; either is enough.
        for (Long orgId : orgIds) {
            McStatus mc = McStatus.getMcStatus(modelId, orgId, sceneId, yearId, periodId);
            if (mc.getFlow().isSubmit() || mc.getArchive().isArchive()) {
                result.add(orgId);
            }
        }
        return result;
    }

    /**
     * Removes the schemes that do not apply: whose target default scenario is another scenario.
     */
    public static void filterSchemeByScenarioAndDate(long modelId, String scenario, String period, String year, Collection<Long> schemeIds) {
        // Nothing to filter, so no query runs.
        if (schemeIds == null || schemeIds.isEmpty()) {
            return;
        }
        DynamicObject[] maps = BusinessDataServiceHelper.load("bcm_isdimmap",
                "scheme,mappedtype,isdimmaptargentry,isdimmaptargentry.tagdimension,isdimmaptargentry.isdimmaptargdefval",
                new QFilter("scheme", "in", schemeIds).and("mappedtype", "=", "2").toArray());
        Set<Long> other = new HashSet<>(4);
        for (DynamicObject map : maps) {
            // A map that yields no Scenario entry leaves its scheme in. Otherwise the scheme
            // survives only if a default value's targetmemnum equals scenario; with scenario "S1"
            // and defaults {"S2"} it is removed.
            ISImportModeUtil.getTarLackDimDefEntry(new DynamicObject[] {map}, "Scenario").ifPresent(entry -> {
                boolean hasScenario = entry.getDynamicObjectCollection("isdimmaptargdefval").stream()
                        .anyMatch(d -> scenario.equals(d.getString("targetmemnum")));
                if (!hasScenario) {
                    Object scheme = map.get("scheme");
                    // The scheme field may hold a loaded object or a plain id.
                    other.add(scheme instanceof DynamicObject ? ((DynamicObject) scheme).getLong("id") : map.getLong("scheme"));
                }
            });
        }
        // The caller's collection is changed in place, so it must support removal.
        schemeIds.removeIf(other::contains);
    }

    /** The model's schemes whose combine groups write to any of the templates. */
    public static List<Long> querySchemeIdsByTemplateIds(Long modelId, Set<Long> templateIds) {
        // A scheme met through several groups is listed once, in first-seen order.
        Set<Long> ids = new LinkedHashSet<>(8);
        QueryServiceHelper.query("bcm_isgroupmap", "scheme.id as schemeid,scheme.model.id as modelid",
                new QFilter("templateid", "in", templateIds).toArray()).forEach(d -> {
                    // The model check runs in memory on every group row that matched the
                    // templates.
                    if (d.getLong("modelid") == modelId) {
                        ids.add(d.getLong("schemeid"));
                    }
                });
        return new ArrayList<>(ids);
    }

    /** The model's schemes from the EAS ledger or reports to the group model. */
    public static List<Long> querySchemeIdsByEAS2NG(Long modelId) {
        List<Long> ids = new ArrayList<>(4);
        // Source scheme number must be EASACC or EASREP and target number NG.
        QueryServiceHelper.query("bcm_isscheme", "id",
                new QFilter("model", "=", modelId).and("issrc.number", "in", Arrays.asList("EASACC", "EASREP"))
                        .and("istarg.number", "=", "NG").toArray()).forEach(d -> ids.add(d.getLong("id")));
        return ids;
    }

    /** Copies the scheme with its mappings and groups under a new number and name; the new id. */
    public static Long copy(Long schemeId, Object number, Object name) {
        CloneUtils cloneUtils = new CloneUtils(true, true);
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme");
        DynamicObject newScheme = (DynamicObject) cloneUtils.clone(scheme.getDataEntityType(), scheme);
        // Only id, number and name change on the cloned header; its other fields are kept.
        long newId = GlobalIdUtil.genGlobalLongId();
        newScheme.set("id", newId);
        newScheme.set("number", number);
        newScheme.set("name", name);
        List<DynamicObject> toSave = new ArrayList<>(16);
        toSave.add(newScheme);
        // bcm_isgroupmap points at its scheme through schemeid, the other three through scheme.
        for (String entity : new String[] {"bcm_isbaseentlist", "bcm_isdimmap", "bcm_isgroupmap", "bcm_isimportmode"}) {
            String schemeKey = "bcm_isgroupmap".equals(entity) ? "schemeid" : "scheme";
            for (DynamicObject dy : BusinessDataServiceHelper.load(entity, "*", new QFilter(schemeKey, "=", schemeId).toArray())) {
                DynamicObject copy = (DynamicObject) cloneUtils.clone(dy.getDataEntityType(), dy);
                // Each clone gets its own new id and is re-pointed at the new scheme.
                copy.set("id", GlobalIdUtil.genGlobalLongId());
                copy.set(schemeKey, newId);
                toSave.add(copy);
            }
        }
        // Single mappings are keyed by schemeid and copied the same way.
        for (DynamicObject dy : BusinessDataServiceHelper.load("bcm_issinglemap", "*", new QFilter("schemeid", "=", schemeId).toArray())) {
            DynamicObject copy = (DynamicObject) cloneUtils.clone(dy.getDataEntityType(), dy);
            copy.set("id", GlobalIdUtil.genGlobalLongId());
            copy.set("schemeid", newId);
            toSave.add(copy);
        }
        // All clones go to one save call, header first.
        SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        return newId;
    }

    /** The user's permission on the member by member control, or its default permission. */
    public static PermEnum getMemePerm(long modelId, String dimNumber, String memNumber) {
        MembPermCacheManager manager = new MembPermCacheManager(modelId);
        PermEnum perm = manager.getMemPermControlTypeAllowNull(dimNumber, memNumber);
        // A member without its own control type falls back to its default permission.
        return perm != null ? perm : manager.getMemDefaultPermType(dimNumber, memNumber);
    }

    /** The user's permission on the member by its permission class. */
    public static PermEnum getMemeClassPerm(long modelId, String dimNumber, String memNumber) {
        return new MemPermClassCacheManager(modelId).getMemPermClassType(dimNumber, memNumber);
    }

    /** "dimension|member" of the first member the user has no permission on; null when none. */
    public static String checkDimMemberPerm(Map<String, String> dimMembers, long modelId) {
        for (Map.Entry<String, String> e : dimMembers.entrySet()) {
            // The first entry in map order where either check gives NOPERM wins; for example
            // {"Entity": "A01"} denied gives "Entity|A01".
            if (PermEnum.NOPERM == getMemePerm(modelId, e.getKey(), e.getValue())
                    || PermEnum.NOPERM == getMemeClassPerm(modelId, e.getKey(), e.getValue())) {
                return e.getKey() + "|" + e.getValue();
            }
        }
        return null;
    }
}
