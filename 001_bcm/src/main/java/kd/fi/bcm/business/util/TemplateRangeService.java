/*
 * Decides whether a member id of a given member entity falls inside a report template's scope, and
 * loads templates, permitted organizations and template-to-organization distribution maps for a
 * model. The range checks share one RangeStatus holder: viewpoint, page-dimension, page-property
 * and then row/column checks run in that order, and each returns at once when an earlier check has
 * already marked the status inner. Page and property checks expand a member by its scope through
 * MembRangeItem, and the static defCpId adds a second id to match while the isInnerRange overload
 * that takes defId runs. Template loaders put two maps of member rows, keyed "entity|id", into
 * ThreadCache while they build models, and remove them afterwards. Distribution maps are built
 * from distribution rows and cached per model number in the application cache; the partial variant
 * also keeps a global common cache.
 */
package kd.fi.bcm.business.util;

import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.HashMultimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.cache.MembPermCacheManager;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.DistributionDetailsSpreadLogic;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.ColDimensionEntry;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.RowDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.TemplateUsageEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;

public class TemplateRangeService
{
    /**
     * Set by the isInnerRange overload that takes isCollect and left at that value after it
     * returns; being static, it is shared by every caller on every thread.
     */
    private static boolean isDoCollect = false;

    /**
     * Extra id that the page, filter and property handlers match in addition to cpId; while it is
     * null only cpId is matched.
     */
    private static Object defCpId = null;

    /**
     * Stores defId in the static defCpId for the duration of this call and clears it afterwards.
     * While it is set, page, filter or property checks on any thread, through any overload, also
     * match against that id.
     */
    public static boolean isInnerRange(String entity, TemplateModel template, Object cpId, Object defId)
    {
        defCpId = defId;
        try {
            return isInnerRange(entity, template, cpId);
        } finally {
            defCpId = null;
        }
    }

    /**
     * The same chain as isInnerRange, but it matches against defId instead of cpId, and cpId is
     * not read. It does not set defCpId, though a value set by a running call of the first
     * overload still applies.
     */
    public static boolean isInnerRangeNotAnalyCY(String entity, TemplateModel template, Object cpId, Object defId)
    {
        RangeStatus status = new RangeStatus();
        handleViewPointRange(status, entity, template, defId);
        handlePageDimRange(status, entity, template, defId);
        handlePagePropRange(status, entity, template, defId);
        handleInnerRowOrColRange(status, entity, template);
        return status.isInner;
    }

    public static boolean isInnerRange(String entity, TemplateModel template, Object cpId, boolean isCollect){
        // Stored before the checks run and never reset here, so the value carries over into later
        // calls of the other overloads.
        isDoCollect = isCollect;
        RangeStatus status = new RangeStatus();
        handleViewPointRange(status, entity, template, cpId);
        handlePageDimRange(status, entity, template, cpId);
        handlePagePropRange(status, entity, template, cpId);
        handleInnerRowOrColRange(status, entity, template);
        return status.isInner;
    }


    public static boolean isInnerRange(String entity, TemplateModel template, Object cpId)
    {
        RangeStatus status = new RangeStatus();
        // The overall result is an OR of all four checks, so the order only affects how much work
        // is done: each handler returns immediately once status is inner, and the row/column
        // fallback runs last.
        handleViewPointRange(status, entity, template, cpId);
        handlePageDimRange(status, entity, template, cpId);
        handlePagePropRange(status, entity, template, cpId);
        handleInnerRowOrColRange(status, entity, template);
        return status.isInner;
    }

    public static boolean isInnerPageRange(String entity, TemplateModel template, Object cpId)
    {
        // Only page dimensions and page properties are checked, with no row/column fallback. An
        // entity that appears in neither therefore yields false here, while isInnerRange yields
        // true for it.
        RangeStatus status = new RangeStatus();
        handlePageDimRange(status, entity, template, cpId);
        handlePagePropRange(status, entity, template, cpId);
        return status.isInner;
    }

    /**
     * Collects the member numbers of the dimension numbered dimNum across the template. Row and
     * column entries contribute their listed numbers without scope expansion, and only the first
     * matching entry per area and axis is read. Page members and properties are expanded by their
     * scope through MembRangeItem, so a page member adds every number its scope matches, not just
     * its own.
     */
    public static Set<String> findMembsBySpecificDim(String dimNum, TemplateModel template)
    {
        Set<String> membs = new HashSet<>();

        for (AreaRangeEntry area : template.getAreaRangeEntries())
        {
            for (RowDimensionEntry entry : area.getRowDimEntries())
            {
                if (entry.getDimension().getNumber().equals(dimNum))
                {
                    entry.getMembers().forEach(m -> membs.add(m.getNumber()));
                    break;
                }
            }
            for (ColDimensionEntry entry : area.getColDimEntries())
            {
                if (entry.getDimension().getNumber().equals(dimNum))
                {
                    entry.getMembers().forEach(m -> membs.add(m.getNumber()));
                    break;
                }
            }
        }
        for (ViewPointDimensionEntry entry : template.getViewPointDimensionEntries())
        {
            if (entry.getDimension().getNumber().equals(dimNum))
            {
                membs.add(entry.getMember().getNumber());
                // Returning here means that page dimension and page property members are not
                // collected when dimNum is a viewpoint dimension, although row and column members
                // gathered above are kept.
                return membs;
            }
        }
        for (PageDimensionEntry entry : template.getPageDimensionEntries()) {
            if (entry.getDimension().getNumber().equals(dimNum))
                entry.getMembers().forEach(m -> new MembRangeItem(entry.getDimension().getMemberEntityNumber(),
                        Long.valueOf(m.getId()), m.getNumber(),
                        RangeEnum.getRangeByVal(m.getScope()), false, Long.valueOf(template.getModelId())).matchItems(c -> membs.add(c.number)));
        }
        for (PageDimPropEntry entry : template.getPagePropEntries()) {
            if (entry.getDimension().getNumber().equals(dimNum))
                entry.getAllMembProperties().forEach(p -> new MembRangeItem(entry.getDimension().getMemberEntityNumber(),
                        Long.valueOf(p.getId()), p.getNumber(),
                        RangeEnum.getRangeByVal(p.getScope()), true, Long.valueOf(template.getModelId())).matchItems(c -> membs.add(c.number)));
        }
        return membs;
    }

    /**
     * Mutable result holder passed through the handle methods. It only ever moves from false to
     * true, and every handler returns early once it is true.
     */
    public static class RangeStatus
    {
        private boolean isInner = false;

        public boolean isInner()
        {
            return isInner;
        }
    }

    public static void handleInnerRowOrColRange(RangeStatus status, String entity, TemplateModel template)
    {
        if (status.isInner) return;
        //行和列维度范围 跟 模板显示范围 无关
        status.isInner = template.getAreaRangeEntries().stream().anyMatch(e ->
        {
            boolean flag;
            // For MSN templates the columns come from the extended column entries, whose
            // dimension/member pairs are each checked, instead of from the plain column entries.
            if(template.getTemplateType() == TemplateTypeEnum.MSN.getType()){
                flag = e.getColDimEntriesExt().stream().anyMatch(ext -> ext.getDimMembers().toList().stream().anyMatch(dimMemberPair -> dimMemberPair.p1.getMemberEntityNumber().equals(entity)));
            }else {
               flag =  e.getColDimEntries().stream().anyMatch(p -> p.getDimension().getMemberEntityNumber().equals(entity));
            }
            return e.getRowDimEntries().stream().anyMatch(p -> p.getDimension().getMemberEntityNumber().equals(entity)) || flag;
        });
        if (status.isInner) return;

        // Fallback: an entity that is not used anywhere as a viewpoint, page or page-property
        // dimension is not restricted by the template, so it counts as inner. For example, an
        // entity found in the page dimensions but with cpId unmatched, and absent from rows and
        // columns, stays false; an entity absent from every dimension becomes true.
        boolean isNotInPageOrViewDim = (template.getViewPointDimensionEntries().stream().noneMatch(p -> p.getDimension().getMemberEntityNumber().equals(entity))
                && template.getPageDimensionEntries().stream().noneMatch(p -> p.getDimension().getMemberEntityNumber().equals(entity))
                && template.getPagePropEntries().stream().noneMatch(p -> p.getDimension().getMemberEntityNumber().equals(entity)));
        if (!status.isInner && isNotInPageOrViewDim)
            status.isInner = true;
    }

    /**
     * Marks the status inner when a viewpoint entry for this entity has exactly cpId as its member
     * id. The comparison calls cpId.equals, so cpId must be non-null whenever such an entry
     * exists, and it must be the same boxed type as the member id for equals to succeed.
     */
    public static void handleViewPointRange(RangeStatus status, String entity, TemplateModel template, Object cpId)
    {
        if (status.isInner) return;
        List<ViewPointDimensionEntry> list = template.getViewPointDimensionEntries();
        for (ViewPointDimensionEntry e : list)
            if (e.getDimension().getMemberEntityNumber().equals(entity)
                    && cpId.equals(e.getMember().getId()))
            {
                status.isInner = true;
                break;
            }
    }

    /**
     * Reports only whether the entity is used as a viewpoint dimension at all, whatever its
     * member.
     */
    public static boolean handleViewPointRange(String entity, TemplateModel template){
        for (ViewPointDimensionEntry entry : template.getViewPointDimensionEntries()) {
            if (entry.getDimension().getMemberEntityNumber().equals(entity))
            {
                return true;
            }
        }
        return false;
    }

    public static void handlePageDimRange(RangeStatus status, String entity, TemplateModel template, Object cpId)
    {
        if(status.isInner)return;
        // anyMatch is used only to stop iterating once status is set; its boolean result is
        // discarded, and the outcome travels through status.
        template.getPageDimensionEntries().stream().anyMatch(e ->
        {
            if(e.getDimension().getMemberEntityNumber().equals(entity)){
                e.getMembers().stream().anyMatch(m -> {
                    // While defCpId is set, a member matches if its scope covers either cpId or
                    // defCpId. Both MembRangeItem instances are built from the same member, with
                    // the stored scope and the property flag false.
                    if(defCpId!=null){
                        boolean isMatchedDe = new MembRangeItem(entity, m.getId(), m.getNumber(),
                                m.getScope(), false, template.getModelId()).isMatched(defCpId);
                        boolean isMatched = new MembRangeItem(entity, m.getId(), m.getNumber(),
                                m.getScope(), false, template.getModelId()).isMatched(cpId);
                        if(isMatched || isMatchedDe){
                            status.isInner = true;
                        }
                    }else{
                        boolean isMatched = new MembRangeItem(entity, m.getId(), m.getNumber(),
                                m.getScope(), false, template.getModelId()).isMatched(cpId);
                        if(isMatched){
                            status.isInner = true;
                        }
                    }
                    return status.isInner;
                });
            }
            return status.isInner;
        });
    }

    /**
     * Uses the same matching and defCpId rule as handlePageDimRange, but over the template's
     * filter dimension entries.
     */
    public static void handleFilterDimRange(RangeStatus status, String entity, TemplateModel template, Object cpId) {
        if (status.isInner)return;
        template.getFilterDimensionEntries().stream().anyMatch(e ->
        {
            if(e.getDimension().getMemberEntityNumber().equals(entity)){
                e.getMembers().stream().anyMatch(m -> {
                    if(defCpId!=null){
                        boolean isMatchedDe = new MembRangeItem(entity, m.getId(), m.getNumber(),
                                m.getScope(), false, template.getModelId()).isMatched(defCpId);
                        boolean isMatched = new MembRangeItem(entity, m.getId(), m.getNumber(),
                                m.getScope(), false, template.getModelId()).isMatched(cpId);
                        if(isMatched || isMatchedDe){
                            status.isInner = true;
                        }
                    }else{
                        boolean isMatched = new MembRangeItem(entity, m.getId(), m.getNumber(),
                                m.getScope(), false, template.getModelId()).isMatched(cpId);
                        if(isMatched){
                            status.isInner = true;
                        }
                    }
                    return status.isInner;
                });
            }
            return status.isInner;
        });
    }

    public static void handlePagePropRange(RangeStatus status, String entity, TemplateModel template, Object cpId)
    {
        if (status.isInner)return;
        // Property entries are matched with the property flag true, and their stored scope is
        // converted through RangeEnum.getRangeByVal, unlike page members, whose scope is passed as
        // stored.
        template.getPagePropEntries().stream().anyMatch(e ->
        {
            if(e.getDimension().getMemberEntityNumber().equals(entity)){
                e.getAllMembProperties().stream().anyMatch(p ->{
                    if(defCpId!=null){
                        boolean isMatchedDe = new MembRangeItem(entity, p.getId(), p.getNumber(),
                                RangeEnum.getRangeByVal(p.getScope()), true, template.getModelId()).isMatched(defCpId);
                        boolean isMatch = new MembRangeItem(entity, p.getId(), p.getNumber(),
                                RangeEnum.getRangeByVal(p.getScope()), true, template.getModelId()).isMatched(cpId);
                        if(isMatch || isMatchedDe){
                            status.isInner = true;
                        }
                    }else{
                        boolean isMatch = new MembRangeItem(entity, p.getId(), p.getNumber(),
                                RangeEnum.getRangeByVal(p.getScope()), true, template.getModelId()).isMatched(cpId);
                        if(isMatch){
                            status.isInner = true;
                        }
                    }
                    return status.isInner;
                });
            }
            return status.isInner;
        });

    }

    public static void handleFilterPropRange(RangeStatus status, String entity, TemplateModel template, Object cpId)
    {
        if (status.isInner) return;
        template.getFilterDimensionEntries().stream().anyMatch(e ->
        {
            if(e.getDimension().getMemberEntityNumber().equals(entity)){
                // Only custom filter members are considered, and each is replaced by its member
                // property, which is then matched like a page property under the same defCpId
                // rule.
                e.getMembers().stream().filter(m -> m.isCustom()).map(m -> m.getMembProperty()).anyMatch(p ->{
                    if(defCpId!=null){
                        boolean isMatchedDe = new MembRangeItem(entity, p.getId(), p.getNumber(),
                                RangeEnum.getRangeByVal(p.getScope()), true, template.getModelId()).isMatched(defCpId);
                        boolean isMatch = new MembRangeItem(entity, p.getId(), p.getNumber(),
                                RangeEnum.getRangeByVal(p.getScope()), true, template.getModelId()).isMatched(cpId);
                        if(isMatch || isMatchedDe){
                            status.isInner = true;
                        }
                    }else{
                        boolean isMatch = new MembRangeItem(entity, p.getId(), p.getNumber(),
                                RangeEnum.getRangeByVal(p.getScope()), true, template.getModelId()).isMatched(cpId);
                        if(isMatch){
                            status.isInner = true;
                        }
                    }
                    return status.isInner;
                });
            }
            return status.isInner;
        });
    }

    /**
     * 获取下发对象所在范围内的模板
     *
     * @param modelId
     * @return
     */
    public static List<TemplateModel> getDispTemplateModels(Object modelId, boolean isExcludeNoFormulaTemplate, boolean isOnlyWeaveTmpl)
    {
        List<TemplateModel> templates = new ArrayList<>();
        // Template ids come from the model's distribution rows, deduplicated and kept in
        // first-seen order.
        Set<Long> ids = getDispenseTemplateIds(modelId);
        List<TemplateModel> ss =  getCompleteTemplateModels(ids);
        // Templates saved by dimension are dropped from the fully loaded models.
        List<TemplateModel> resultList = ss.stream().filter(temp->!temp.isSaveByDim()).collect(Collectors.toList());
        templates.addAll(resultList);

        return templates;
    }

    public static List<TemplateModel> getWholeTemplateModels(Collection<?> ids){
        Pair<List<TemplateModel>, Collection<Object>> pairs = TemplateServiceHelper.getTemplateModelsFromCache(ids);
        List<TemplateModel> templateModels = pairs.p1;
        // p2 holds the ids that the cache could not supply. Each is loaded on its own and appended
        // after the cached models, so cached models come first in the result.
        pairs.p2.forEach(id-> {
            templateModels.add(TemplateServiceHelper.getTemplateModelById(id));
        });
        return templateModels;
    }

    public static List<TemplateModel> getTemplateModels(Collection<?> ids, boolean isExcludeNoFormulaTemplate, boolean isOnlyWeaveTmpl)
    {
        List<TemplateModel> templates = new ArrayList<>();

        // The id collection is replaced by the templates referenced by integration-formula rows
        // among the given ids. A template referenced by several rows appears more than once in
        // that list.
        if (isExcludeNoFormulaTemplate)
            ids = getExistIntergrateFormulaTemplates(ids);

        //从缓存获取
        Pair<List<TemplateModel>, Collection<Object>> pairs = TemplateServiceHelper.getTemplateModelsFromCache(ids);
        // From here on, ids holds only the cache misses.
        ids = pairs.p2 ;
        pairs.p1.forEach(e -> {
            // Cached models that are not financial templates are skipped. With isOnlyWeaveTmpl,
            // only those whose usage equals FORWEAVE are kept, mirroring the usage filter on the
            // database load below.
            if (e.isFinTemplate())
            {
                if (!isOnlyWeaveTmpl) { //不需要过滤
                    templates.add(e);
                } else if (isOnlyWeaveTmpl && TemplateUsageEnum.FORWEAVE.getValue().equals(e.getUsage())) { //如果是做数据编织的模板
                    templates.add(e);
                }
            }
        });

        //处理不在缓存中的模板
        if (!ids.isEmpty())
        {
            QFBuilder fb = new QFBuilder();
            fb.add("isfintemplate", "=", "1").add("id", "in", ids);
            if (isOnlyWeaveTmpl) {
                fb.add("usage", "=", "1");
            }
            // The misses are loaded with the simple-model selector and ordered by createtime, so
            // database-loaded templates follow the cached ones in creation order.
            DynamicObject[] dynas = BusinessDataServiceHelper.load("bcm_templateentity", TemplateModel.getSimpleModelSeleter(),
                    fb.toArray(), "createtime");
            // Page and viewpoint member ids are grouped by the member entity of their dimension
            // (membermodel), so each entity is queried once below.
            Map<String, Set<Long>> idMap = new HashMap<>();
            Map<String, Set<Long>> idViewPointMap = new HashMap<>();
            for (DynamicObject dyna : dynas)
            {
                DynamicObjectCollection entries = dyna.getDynamicObjectCollection("pagemembentry");
                for (DynamicObject entry : entries)
                {
                    DynamicObject dim = entry.getDynamicObject("pagedimension");
                    Long memId = entry.getLong("pagemembid");
                    Set<Long> memIds = idMap.computeIfAbsent(dim.getString("membermodel"), key -> new HashSet<>());
                    memIds.add(memId);
                }
                DynamicObjectCollection viePointEntries = dyna.getDynamicObjectCollection("viewpointmembentry");
                for (DynamicObject entry : viePointEntries)
                {
                    DynamicObject dim = entry.getDynamicObject("viewdimension");
                    Long memId = entry.getLong("viewmembid");
                    Set<Long> memIds = idViewPointMap.computeIfAbsent(dim.getString("membermodel"), key -> new HashSet<>());
                    memIds.add(memId);
                }
            }
            Map<String, DynamicObject> memMap = new HashMap<>();
            Map<String, DynamicObject> viewPointMap = new HashMap<>();//单独处理视角成员
            String selectFields = "id,name,number";
            for (Map.Entry<String, Set<Long>> entry : idMap.entrySet())
            {
                Map<Object, DynamicObject> memCollMap = BusinessDataServiceHelper.loadFromCache(entry.getKey(), selectFields,
                        new QFilter[] { new QFilter("id", "in", entry.getValue()) });
                // Keys have the form entity + "|" + id; for example, member 42 of entity E is
                // stored under "E|42".
                memCollMap.forEach((k, v) -> memMap.put(entry.getKey() + "|" + v.getLong("id"), v));
            }
            for (Map.Entry<String, Set<Long>> entry : idViewPointMap.entrySet())
            {
                Map<Object, DynamicObject> memCollMap = BusinessDataServiceHelper.loadFromCache(entry.getKey(), selectFields,
                        new QFilter[] { new QFilter("id", "in", entry.getValue()) });
                memCollMap.forEach((k, v) -> viewPointMap.put(entry.getKey() + "|" + v.getLong("id"), v));
            }
            // Viewpoint members go into their own map and key, separate from page members, even
            // when both use the same entity.
            ThreadCache.put("dim-mem", memMap);
            ThreadCache.put("dim-mem-viewpoint", viewPointMap);
            for (DynamicObject d : dynas)
            {
                TemplateModel t = new TemplateModel();
                t.loadDynaObj2SimpleModel(d);
                t.setUsage(d.getString("usage"));
                templates.add(t);
            }
            ThreadCache.remove("dim-mem");
            ThreadCache.remove("dim-mem-viewpoint");
        }

        return templates;
    }

    /**
     * 获取有权限访问的组织信息。包含共享节点。
     *
     * @param modelId
     * @return
     */
    public static DynamicObjectCollection getHavePermOrgSetWithShare(Object modelId)
    {
        DynamicObjectCollection orgs = getHavePermOrgSet(modelId);
        // Re-queries by number without the share-storage filter, so every node in this model that
        // carries a permitted node's number comes back, share copies included, together with
        // copyfrom and longnumber.
        List<String> numbers = orgs.stream().map(e -> e.getString("number")).collect(Collectors.toList());
        DynamicObjectCollection allOrgsWithShare = QueryServiceHelper.query("bcm_entitymembertree",
                "id,name,number,copyfrom,longnumber", new QFBuilder().add("number", "in", numbers)
                        .add("model", "=", LongUtil.toLong(modelId)).toArray());
        return allOrgsWithShare;
    }

    /**
     * 获取全数据范围组织信息，含共享
     *
     * @param modelId
     * @return
     */
    public static DynamicObjectCollection getHavePermAllDataOrgSetWithShare(Object modelId, boolean isleaf)
    {
        DynamicObjectCollection orgs = getHavePermOrgSet(modelId, isleaf);
        List<String> numbers = orgs.stream().map(e -> e.getString("number")).collect(Collectors.toList());
        // Also fetches each node's business-change and name-change records. Sorting by dseq and
        // then by each record set's seq keeps a node's records in sequence.
        DynamicObjectCollection allData = QueryServiceHelper.query("bcm_entitymembertree",
                "id,name,number,isleaf,copyfrom,longNumber,bizchangerds.changetype, bizchangerds.bizeffdate, bizchangerds.bizexpdate, namechangerds.namerds,namechangerds.nameeffdate,namechangerds.nameexpdate", new QFBuilder()
                        .add("number", "in", numbers).add("model", "=", LongUtil.toLong(modelId)).toArray(), "dseq, bizchangerds.seq, namechangerds.seq");
        return allData;
    }

    /**
     * 获取有权限访问的组织信息
     *
     * @param modelId
     * @return
     */
    public static DynamicObjectCollection getHavePermOrgSet(Object modelId){
        // The one-argument form lists leaf nodes only.
        return getHavePermOrgSet(modelId, true);
    }
    public static DynamicObjectCollection getHavePermOrgSet(Object modelId, boolean isleaf)
    {
        // Ids returned by getNoPermReadOnlyMembers are excluded from the query; a null or empty
        // result adds no id condition.
        Set<Long> noPerms = MemberPermHelper.getNoPermReadOnlyMembers("bcm_entitymembertree", modelId);
        QFBuilder qfb = new QFBuilder().add("model", "=", LongUtil.toLong(modelId));
        qfb.add("isleaf", "=", isleaf? "1" : "0");
        qfb.add("storagetype", "!=", StorageTypeEnum.SHARE.index); //过滤掉共享实体
        // Nodes whose parent is 0 and exchange-rate nodes are left out, as are share-storage
        // nodes.
        qfb.add("parent", "!=", 0L);
        qfb.add("isexchangerate", "=", false);
        DynamicObjectCollection orgs;
        if (noPerms != null && !noPerms.isEmpty())
            orgs = QueryServiceHelper.query("bcm_entitymembertree", "id,name,number,longnumber",
                    qfb.add("id", "not in", noPerms.toArray()).toArray(), "id asc");
        else
            orgs = QueryServiceHelper.query("bcm_entitymembertree", "id,name,number,longnumber", qfb.toArray(), "id asc");
        return orgs;

    }

    /**
     * 获取有权限访问的组织信息
     *
     * @param modelId
     * @return
     */
    public static DynamicObjectCollection getHavePermOrgSet_task(Object modelId)
    {
        MembPermCacheManager membPermCacheManager= new MembPermCacheManager(modelId);
        // p1 decides how p2 is read: 0 means p2 lists the only members allowed, and any other
        // value means p2 lists members to exclude.
        Pair<Integer,Set<Long>> perms = membPermCacheManager.getMembPermInfo(DimTypesEnum.ENTITY.getNumber());

        // modelId is used as given here, without LongUtil conversion, and no isleaf condition is
        // added, so parent and leaf nodes both come back.
        QFBuilder qfb = new QFBuilder().add("model", "=", modelId);
        qfb.add("storagetype", "!=", StorageTypeEnum.SHARE.index); //过滤掉共享实体
        qfb.add("parent", "!=", 0L);
        qfb.add("isexchangerate", "=", false);

        DynamicObjectCollection orgs ;

        boolean isManager = MemberPermHelper.getLimitedModelListByUser().contains(modelId);

        // A user for whom this model is in the limited model list gets every node, with no
        // permission filter applied.
        if(isManager){//如果是管理员则没有任何过滤
            orgs = QueryServiceHelper.query("bcm_entitymembertree", "id,name,number,isleaf", qfb.toArray(), "longnumber asc,level asc");
            return orgs;
        }

        // For example, p1 = 0 with p2 = {5, 7} returns only nodes 5 and 7; p1 = 1 with p2 = {5}
        // returns every node but 5; p1 = 0 with an empty p2 returns an empty collection without
        // querying.
        if (perms.p1 == 0){//没有权限
            if (perms.p2.isEmpty()){//真的什么成员都没有
                orgs = new DynamicObjectCollection();
            }else {
                orgs = QueryServiceHelper.query("bcm_entitymembertree", "id,name,number,isleaf",qfb.add("id", "in", perms.p2.toArray()).toArray(), "longnumber asc,level asc");
            }

        } else{//有删除的权限
            if (perms.p2.isEmpty()){//真的什么都没被删
                orgs = QueryServiceHelper.query("bcm_entitymembertree", "id,name,number,isleaf", qfb.toArray(), "longnumber asc,level asc");
            }else {
                orgs = QueryServiceHelper.query("bcm_entitymembertree", "id,name,number,isleaf", qfb.add("id", "not in", perms.p2.toArray()).toArray(), "longnumber asc,level asc");
            }

        }

        return orgs;

    }

    /**
     * 从集成公式实体中获取被关联的模板
     **/
    private static List<Object> getExistIntergrateFormulaTemplates(Collection<?> disps)
    {
        List<Object> ids = new ArrayList<>();
        // The try-with-resources closes the DataSet even when iteration throws.
        try (DataSet ds = QueryServiceHelper.queryDataSet("getExistIntergrateFormulaTemplates",
            "bcm_intergration_entity", "template",
            new QFBuilder().add("template", "in", disps).toArray(), null))
        {
            Iterator<Row> iter = ds.iterator();
            Row data = null;
            while (iter != null && iter.hasNext())
            {
                data = iter.next();
                ids.add(data.get("template"));
            }

        }
        return ids;
    }

    public static Set<Long> getDispenseTemplateIds(Object modelId)
    {
        Collection<DynamicObject> collection = getDispenseTemplateId(modelId);
        // The LinkedHashSet drops templates that are distributed to several targets, while keeping
        // first-seen order.
        Set<Long> ids = new LinkedHashSet<>(collection.size());
        Long id = null;
        for (DynamicObject e : collection)
        {
            id = e.getLong("template.id");
            ids.add(id);
        }
        return ids;
    }

    public static Collection<DynamicObject> getDispenseTemplateId(Object modelId)
    {
        Collection<DynamicObject> collection = BusinessDataServiceHelper
            .loadFromCache("bcm_distributionentity", "template.id",
                new QFilter[] { new QFilter("model", "=", LongUtil.toLong(modelId)) })
            .values();
        return collection;
    }

    public static Collection<DynamicObject> getDispenseTemplate(Object modelId)
    {
        // Unlike getDispenseTemplateId, this loads every field and passes modelId without LongUtil
        // conversion.
        Collection<DynamicObject> collection = BusinessDataServiceHelper
            .loadFromCache("bcm_distributionentity",
                new QFilter[] { new QFilter("model", "=", modelId) })
            .values();
        return collection;
    }


    public static HashMultimap<Long, MembRangeItem> getTemplateDispenseMap(Long modelId)
    {
        // HashMultimap keeps one entry per template and equal item, so repeated equal rows
        // collapse into one.
        HashMultimap<Long, MembRangeItem> dispenses = HashMultimap.create();
        DynamicObject[] coll = new DistributionDetailsSpreadLogic()
                .queryDistributeCollectionByModelId(modelId);
        // Each distribution row targets either an organization (entity) or a defined property
        // value. The organization wins when both are set, and rows with neither are skipped. The
        // property flag on MembRangeItem records which kind of target it is, and memrangdecombo
        // gives the scope.
        for (DynamicObject dis : coll)
        {
            DynamicObject dyna = dis.getDynamicObject("entity");
            if (dyna != null)
            {
                long org = dyna.getLong("id");
                dispenses.put(dis.getLong("template.id"), new MembRangeItem("bcm_entitymembertree", org, dyna.getString("longnumber"),
                        dyna.getString("number"), RangeEnum.getRangeByVal(dis.getInt("memrangdecombo")), false, modelId));
            }
            else {
                dyna = dis.getDynamicObject("definedpropertyvalue");
                if (dyna != null) {
                    dispenses.put(dis.getLong("template.id"), new MembRangeItem("bcm_entitymembertree",
                            dyna.getLong("id"), dyna.getString("longnumber"),
                            dyna.getString("number"), RangeEnum.getRangeByVal(dis.getInt("memrangdecombo")), true, modelId));
                }
            }
        }
        return dispenses;
    }


    public static Map<Long, Set<Long>> getTemplate2OrgMapOfDispense(Long modelId){
        if(modelId == null){
            return new HashMap<>();
        }

        // The model number keys the application cache. A non-empty cached value is deserialized
        // and returned without rebuilding.
        String modelNum = QueryServiceHelper.queryOne("bcm_model", "number", new QFBuilder().add("id", "=", modelId).toArray()).getString("number");
        String cache = AppCacheServiceHelper.getTemplateDispenseCache(modelNum);
        if(StringUtils.isNotEmpty(cache)){
            return (Map)ObjectSerialUtil.deSerializedBytes(cache);
        }

        Map<Long, Set<Long>> map = new HashMap<>();
        HashMultimap<Long, MembRangeItem> dispenses = getTemplateDispenseMap(modelId);
        // All items of one template are expanded by scope and unioned; for example, two items
        // matching {10} and {10, 21} give that template {10, 21}.
        dispenses.entries().forEach(e -> {
            if (!map.containsKey(e.getKey()))
                map.put(e.getKey(), new HashSet<>());

            Set<Long> temp = map.get(e.getKey());
            e.getValue().matchItems(c -> temp.add((Long) c.id));
        });
        // The freshly built map is stored, so later calls for this model take the cached branch
        // above.
        AppCacheServiceHelper.cacheTemplateDispenseCache(modelNum, ObjectSerialUtil.toByteSerialized(map));
        return map;
    }

    /**
     * Returns, per requested template, its distributed org ids restricted to dispenseOrgIds, or
     * all of them when dispenseOrgIds is empty. templateIds is modified: after the call it holds
     * only the ids that were absent from the cache, so callers must pass a mutable set whose
     * contents they no longer need.
     */
    public static Map<Long, Set<Long>> getTemplate2OrgMapOfDispense(Long modelId, Set<Long> templateIds, Set<Long> dispenseOrgIds ){
        Map<Long, Set<Long>> map = new HashMap<>();

        String modelNum = getModelNumber(modelId);

        // The global cache is filled first from the JSON kept in the application cache. The
        // TypeReference makes keys and values Long, so the get(id) lookups below match. When no
        // JSON is stored, the map is computed for just the requested templates.
        Map<Long, Set<Long>> localCache = (Map)GlobalCacheServiceHelper.getOrLoadFromCommonCache("template_dis_cache_"+modelNum, () -> {
            String serial = AppCacheServiceHelper.getTemplateDispenseCacheByPart(modelNum);
            if(StringUtils.isNotEmpty(serial)){
                return ObjectSerialUtil.parseObject(serial, new TypeReference<Map<Long, Set<Long>>> (){}, new Feature[0]);
            }
            return getTemplate2OrgMapOfDispense(modelId, templateIds);
        });

        templateIds.forEach(id -> {
            Set<Long> allOrgSet = localCache.get(id);
            if (allOrgSet != null) {
                // For example, cache 1→{10, 12} with dispenseOrgIds {10, 11} gives 1→{10}. With an
                // empty dispenseOrgIds it gives a copy of {10, 12}, so changing the result does
                // not touch the cache.
                map.put(id, dispenseOrgIds.isEmpty() ? new HashSet<>(allOrgSet) : dispenseOrgIds.stream().filter(p -> allOrgSet.contains(p)).collect(Collectors.toSet()));
            }
        });
        templateIds.removeAll(localCache.keySet());
        if(!templateIds.isEmpty()){
            Map<Long, Set<Long>> diffMap = getTemplate2OrgMapOfDispense(modelId, templateIds);
            templateIds.stream().forEach(id -> {
                if(diffMap.containsKey(id)){
                    Set<Long> allOrgSet = diffMap.get(id);
                    map.put(id, dispenseOrgIds.isEmpty() ? new HashSet<>(allOrgSet) : dispenseOrgIds.stream().filter(p -> allOrgSet.contains(p)).collect(Collectors.toSet()));
                }
            });

            // Requested templates without any distribution are cached with an empty set, so next
            // time they count as cached and are not queried again; the whole map is then written
            // back to both caches. For example, if {2, 3} were missing and diffMap is {2→{11}},
            // the cache gains 2→{11} and 3→{}.
            templateIds.forEach(e -> localCache.compute(e, (k, v) -> diffMap.containsKey(e) ? diffMap.get(e) : new HashSet<>(0)));
            AppCacheServiceHelper.cacheTemplateDispenseCacheByPart(modelNum, ObjectSerialUtil.toJson(localCache));
            GlobalCacheServiceHelper.replaceCache(CacheTypeEnum.CommonCache, "template_dis_cache_" + modelNum, localCache);
        }
        return map;
    }

    private static String getModelNumber(Long modelId){
        return  MemberReader.findModelNumberById(modelId);
    }


    /**
     * 获取模板、组织分配映射关系，允许只传特定的模板列表
     * @param modelId
     * @param templateIds
     * @return
     */
    public static HashMultimap<Long, MembRangeItem> getTemplateDispenseMap(Long modelId, Set<Long> templateIds)
    {
        HashMultimap<Long, MembRangeItem> dispenses = HashMultimap.create();
        // Uses the same row handling as the model-wide version, limited to templateIds; modelId is
        // passed in its string form, so it must be non-null.
        DynamicObject[] coll = new DistributionDetailsSpreadLogic()
                .queryDistributeCollectionByTemplate(templateIds, modelId.toString());
        for (DynamicObject dis : coll)
        {
            DynamicObject dyna = dis.getDynamicObject("entity");
            if (dyna != null)
            {
                long org = dyna.getLong("id");
                dispenses.put(dis.getLong("template.id"), new MembRangeItem("bcm_entitymembertree", org, dyna.getString("longnumber"),
                        dyna.getString("number"), RangeEnum.getRangeByVal(dis.getInt("memrangdecombo")), false, modelId));
            }
            else {
                dyna = dis.getDynamicObject("definedpropertyvalue");
                if (dyna != null) {
                    dispenses.put(dis.getLong("template.id"), new MembRangeItem("bcm_entitymembertree",
                            dyna.getLong("id"), dyna.getString("longnumber"),
                            dyna.getString("number"), RangeEnum.getRangeByVal(dis.getInt("memrangdecombo")), true, modelId));
                }
            }
        }
        return dispenses;
    }

    /**
     * 获取模板、组织分配映射关系，允许只传特定的模板列表
     * @param modelId
     * @param templateIds
     * @return
     */
    public static Map<Long, Set<Long>> getTemplate2OrgMapOfDispense(Long modelId, Set<Long> templateIds){
        // Only templates that have at least one distribution row get a key in the result.
        Map<Long, Set<Long>> map = new HashMap<>();
        HashMultimap<Long, MembRangeItem> dispenses = getTemplateDispenseMap(modelId, templateIds);
        dispenses.entries().forEach(e -> {
            if (!map.containsKey(e.getKey()))
                map.put(e.getKey(), new HashSet<>());

            Set<Long> temp = map.get(e.getKey());
            // Each range item's expansion is memoized in ThreadCache under genKey(null), so an
            // item shared by several templates is expanded once per thread cache. The matched ids
            // are converted to base members through change2BaseMember before merging, whereas the
            // model-wide version keeps the raw matched ids.
            temp.addAll((Set)ThreadCache.get(e.getValue().genKey(null), () -> {
                Set<Long> ids = new HashSet<>();
                e.getValue().matchItems(c->ids.add((Long) c.id));
                return MemberReader.change2BaseMember(modelId, "bcm_entitymembertree", ids);
            }));
        });
        return map;
    }

    public static Set<Long> getAllTemplateIdByModel(Object modelId)
    {
        Set<Long> ids = new LinkedHashSet<>(16);
        // Only financial templates (isfintemplate = 1) of the model are returned, in load order.
        for (DynamicObject e : BusinessDataServiceHelper.load("bcm_templateentity", "id",
            new QFilter[] { new QFilter("model", "=", modelId).and("isfintemplate", "=", "1") }))
        {
            ids.add(e.getLong("id"));
        }
        return ids;
    }

    /**
     * 批量加载完整的模板模型。
     * 
     * @param ids
     * @return
     */
    public static List<TemplateModel> getCompleteTemplateModels(Collection<?> ids)
    {
        List<TemplateModel> templates = new ArrayList<>(10);
        // Loads full template objects by primary key with the whole entity type, rather than the
        // simple selector used in getTemplateModels; the templates are then built with
        // loadDynaObj2Model.
        DynamicObject[] dynas = BusinessDataServiceHelper.load(ids.toArray(),
                EntityMetadataCache.getDataEntityType("bcm_templateentity"));
        Map<String, Set<Long>> idMap = new HashMap<>(10);
        Map<String, Set<Long>> idViewPointMap = new HashMap<>(10);
        for (DynamicObject dyna : dynas) {
            DynamicObjectCollection entries = dyna.getDynamicObjectCollection("pagemembentry");
            for (DynamicObject entry : entries)
            {
                DynamicObject dim = entry.getDynamicObject("pagedimension");
                Long memId = entry.getLong("pagemembid");
                Set<Long> memIds = idMap.computeIfAbsent(dim.getString("membermodel"), key -> new HashSet<>());
                memIds.add(memId);
            }
            DynamicObjectCollection viePointEntries = dyna.getDynamicObjectCollection("viewpointmembentry");
            for (DynamicObject entry : viePointEntries)
            {
                DynamicObject dim = entry.getDynamicObject("viewdimension");
                Long memId = entry.getLong("viewmembid");
                Set<Long> memIds = idViewPointMap.computeIfAbsent(dim.getString("membermodel"), key -> new HashSet<>());
                memIds.add(memId);
            }
        }
        Map<String, DynamicObject> memMap = new HashMap<>(10);
        Map<String, DynamicObject> viewPointMap = new HashMap<>(10);//单独处理视角成员
        String selectFields = "id,name,number";
        for (Map.Entry<String, Set<Long>> entry : idMap.entrySet())
        {
            // Member rows are queried directly here, rather than through the cache that
            // getTemplateModels uses.
            DynamicObjectCollection memColl = QueryServiceHelper.query(entry.getKey(), selectFields,
                    new QFilter[] { new QFilter("id", "in", entry.getValue()) });
            
            for (DynamicObject obj : memColl)
                memMap.put(entry.getKey() + '|' + obj.getLong("id"), obj);
        }
        for (Map.Entry<String, Set<Long>> entry : idViewPointMap.entrySet())
        {
            DynamicObjectCollection memColl = QueryServiceHelper.query(entry.getKey(), selectFields,
                    new QFilter[] { new QFilter("id", "in", entry.getValue()) });
    
            for (DynamicObject obj : memColl)
                viewPointMap.put(entry.getKey() + '|' + obj.getLong("id"), obj);
        }
        ThreadCache.put("dim-mem", memMap);
        ThreadCache.put("dim-mem-viewpoint", viewPointMap);
        for (DynamicObject d : dynas)
        {
            TemplateModel t = new TemplateModel();
            t.loadDynaObj2Model(d);
            t.setUsage(d.getString("usage"));
            templates.add(t);
        }
        
        ThreadCache.remove("dim-mem");
        ThreadCache.remove("dim-mem-viewpoint");
        return templates;
    }


    public static Map<Long,Set<Long>> queryDistributeCollectionByModelIdForExcel(Object modelId, Set<Long> orgIds){
        // 模板IDs
        Collection<DynamicObject> templateCollections = BusinessDataServiceHelper.loadFromCache("bcm_templateentity",
                "id, number, versionnumber", new QFilter[] { new QFilter("model", "=", modelId),
                        new QFilter("status", "=", "1") }).values();
        //过滤最新版本的模板
        TemplateUtil.filterVersionTemplateTree(templateCollections);

        Set<Long> templateCollectionsIds = templateCollections.stream().map(x->x.getLong("id")).collect(Collectors.toSet());
        Map<Long,Long> baseOrgIdMap = TreeStructureServiceHelper.getEntityBaseMemberIds(orgIds);
        // orgIds is replaced by the base member ids that the given orgs map to, so the comparison
        // happens on base members, the same kind of id that the partial dispense map stores
        // through change2BaseMember.
        orgIds = new HashSet<>(baseOrgIdMap.values());
        // modelId must be a Long here because of the cast. A freshly collected id set is passed,
        // so the removeAll inside does not alter data the caller holds.
        return getTemplate2OrgMapOfDispense((Long)modelId,templateCollectionsIds,orgIds);
    }
}
