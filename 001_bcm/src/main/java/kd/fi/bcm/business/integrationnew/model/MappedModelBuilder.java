/*
 * Builds and caches the in-memory mapping model for an integration context. It produces member
 * items from base-data and dimension queries, dimension mapping relations, and mapping groups
 * split into combine and formula kinds. Each public builder checks ThreadCache under a key made
 * from the context's schema and model, queries only on a miss, and stores the result for later
 * calls on the same thread. Group building resolves dimension items and the mapping relation
 * through the context, so the context must be able to supply both first.
 */
package kd.fi.bcm.business.integrationnew.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation.DimAndDefValRela;
import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation.SingleDimRelationPair;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDefaultVal;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedTargetItem;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.spread.formula.EncoderService;

/**
 * @Description 聚合数据集的映射内模模型构建类，
 * 主要功能包含：
 * 1。 构建集团维度内模
 * 2。 构建业务对象内模
 * 3。 维度映射关系
 * 4。 合并权重组
 * 5。 合并分录行
 */
public class MappedModelBuilder {

    /**
     * Supplies the schema, model, org, period and template ids for queries and resolves dimension
     * items and the mapping relation; it also collects every template id seen while building
     * groups.
     */
    private IIntegrateContext _ctx ;

    public MappedModelBuilder(IIntegrateContext ctx) {
        this._ctx = ctx;
    }

    //构建合并权重组
    public List<MappedGroup> buildCombineMappedGroup() {
        // This and buildFormulaMappedGroup share one query pass: whichever runs first fills both
        // cache entries.
        return  getFromCache(true);
    }

    //构建按公式取数权重组
    public List<MappedGroup> buildFormulaMappedGroup(){
        return getFromCache(false);
    }

    /**
     * 构建维度映射关系的内部模型
     */
    public DimMappedRelation buildDimMappedRelation() {
        // When the query finds no mappings, the exception is thrown before anything is cached, so
        // the next call queries again.
        DimMappedRelation relation = (DimMappedRelation) ThreadCache.get(getCacheKey()+"|DimMappedRelation");
        if (relation == null) {
            DynamicObject[] mappeds = IntegrationUtil.queryDefaultAndMemMapping(_ctx.getSchema().p1);
            if (mappeds == null || mappeds.length == 0) {
                throwException(ResManager.loadKDString("找不到维度映射关系！", "MappedModelBuilder_0", "fi-bcm-business", new Object[0]));
            }
            relation = new DimMappedRelation();
            for (DynamicObject dyna : mappeds) {
                int mappedType = dyna.getInt("mappedtype");
                // Type 1 is a one-to-one dimension pair, 2 and 3 give default members for the
                // target or source side, and 4 adds dimensions to the shared multi-dimension pair;
                // any other value aborts the whole build.
                switch (mappedType) {
                    case 1:
                        transSingleMapped(dyna, relation);
                        break;
                    case 2:
                        transDefValMapped(dyna, relation, false);
                        break;
                    case 3:
                        transDefValMapped(dyna, relation, true);
                        break;
                    case 4:
                        transMultiDimMapped(dyna, relation);
                        break;
                    default:
                        throwException(ResManager.loadKDString("未知维度映射类型[%d]",
                                "MappedModelBuilder_1", "fi-bcm-business", new Object[0]), mappedType);
                        break;
                }
            }
            ThreadCache.put(getCacheKey()+"|DimMappedRelation", relation);
        }
        return relation;
    }

    /**
     * Only the first source and first target entry rows are read. The pair is keyed by the
     * mapping's own id and tagged type 1.
     */
    private void transSingleMapped(DynamicObject dyna, DimMappedRelation relation) {
        DynamicObjectCollection srcEntry = dyna.getDynamicObjectCollection("isdimmapsrcentry");
        DynamicObjectCollection targEntry = dyna.getDynamicObjectCollection("isdimmaptargentry");
        DynamicObject targEntry0 = targEntry.get(0);
        //针对拓展结构不用进来
        if ("bcm_structofextend".equals(targEntry0.getString("tagdimtype"))) {
            return;
        }
        DimAndDefValRela src = new DimAndDefValRela(
                _ctx.getMappedDimItemById(srcEntry.get(0).getLong("srcdimension.id")));
        DimAndDefValRela targ = new DimAndDefValRela(
                _ctx.getMappedDimItemById(targEntry0.getLong("tagdimension.id")));
        SingleDimRelationPair pair = new SingleDimRelationPair(
                dyna.getLong("id"), 1);
        pair.setSourceDimItem(src);
        pair.setTargetDimItem(targ);
        pair.setDimMappedId(dyna.getLong("id"));
        relation.addSingleDimRelation(pair);
    }

    /**
     * isDefSrcVal selects every field name, so one loop reads either the source or the target
     * entry tree. One pair is made per entry row, keyed by that row's id rather than the mapping
     * id, and only the side the defaults belong to is set.
     */
    private void transDefValMapped(DynamicObject dyna, DimMappedRelation relation, boolean isDefSrcVal) {
        DynamicObjectCollection entry = dyna.getDynamicObjectCollection(
                isDefSrcVal ? "isdimmapsrcentry" : "isdimmaptargentry");
        for (DynamicObject def : entry) {
            MappedDimItem dim = _ctx.getMappedDimItemById(
                    def.getLong(isDefSrcVal ? "srcdimension.id" : "tagdimension.id"));
            DimAndDefValRela defval = new DimAndDefValRela(dim);
            DynamicObjectCollection entries = def.getDynamicObjectCollection(
                    isDefSrcVal ? "isdimmapsrcdefval" : "isdimmaptargdefval");
            for (DynamicObject val : entries) {
                defval.addMappedDefaultVal(new MappedDefaultVal(
                        val.getLong(isDefSrcVal ? "srcmemb" : "tagmemb"),
                        val.getString(isDefSrcVal ? "soucememnum" : "targetmemnum"), dim));
            }
            // Type 3 marks source-side defaults and type 2 target-side defaults, matching the
            // switch in buildDimMappedRelation.
            SingleDimRelationPair pair = new SingleDimRelationPair(
                    def.getLong("id"), isDefSrcVal ?
                    3 : 2);
            if (isDefSrcVal) {
                pair.setSourceDimItem(defval);
            } else {
                pair.setTargetDimItem(defval);
            }
            relation.addSingleDimRelation(pair);
        }
    }

    /**
     * All type-4 mappings write into the single multi-dimension pair owned by the relation, keyed
     * by dimension id, so several mappings merge and a repeated id replaces the earlier item.
     */
    private void transMultiDimMapped(DynamicObject dyna, DimMappedRelation relation) {
        DynamicObjectCollection srcEntry = dyna.getDynamicObjectCollection("isdimmapsrcentry");
        DynamicObjectCollection targEntry = dyna.getDynamicObjectCollection("isdimmaptargentry");
        for (DynamicObject item : srcEntry) {
            relation.getMultiDimRelaionPair().getSourceDimMap().put(item.getLong("srcdimension.id"),
                    _ctx.getMappedDimItemById(item.getLong("srcdimension.id")));
        }
        for (DynamicObject item : targEntry) {
            relation.getMultiDimRelaionPair().getTargetDimMap().put(item.getLong("tagdimension.id"),
                    _ctx.getMappedDimItemById(item.getLong("tagdimension.id")));
        }
    }

    private void throwException(String msg, Object ... params) {
        throw new KDBizException(String.format(msg, params));
    }

    private void throwException(String msg) {
        throw new KDBizException(msg);
    }

    /**
     * 构建集团维度内模
     */
    public Map<Long, MappedDimItem> buildMappedDimModel(){
        Map<Long, MappedDimItem> dimMapped = (Map<Long, MappedDimItem>) ThreadCache.get(getCacheKey()+"|basedatalist");
        if (dimMapped == null) {
            dimMapped = new HashMap<>();
            // Base data for the schema is loaded first, then dimension members for the model; an
            // id present in both ends up with the dimension-list item because it is put later.
            try (DataSet ds = IntegrationUtil.queryISBaseDataList(_ctx.getSchema().p1)) {
                packMappedDimModel(dimMapped, ds, "entitynumber");
            }
            try (DataSet ds = IntegrationUtil.queryDimensionList(_ctx.getModel().p1)) {
                packMappedDimModel(dimMapped, ds, "membermodel");
            }
            ThreadCache.put(getCacheKey()+"|basedatalist", dimMapped);
        }
        return dimMapped;
    }

    /**
     * Reads rows until the data set is exhausted; the entity number comes from entitynumber for
     * base data and membermodel for dimensions, and the mapping key is simply the member number.
     */
    private void packMappedDimModel(Map<Long, MappedDimItem> dimMapped, DataSet ds, String entityField) {
        while (ds.hasNext()) {
            Row r = ds.next();
            Long id = r.getLong("id");
            String number = r.getString("number");
            String mappedKey = number;
            String entityNumber = r.getString(entityField);
            dimMapped.put(id, new MappedDimItem(id, number, mappedKey, entityNumber));
        }
    }

    /**
     * A miss on the requested entry rebuilds both lists from one query and overwrites both cache
     * entries, then reads the requested one back. A missing kind is cached as an empty list, so
     * later calls on this thread skip the query.
     */
    private List<MappedGroup> getFromCache(boolean isNormal) {

        List<MappedGroup> groups = (List<MappedGroup>) ThreadCache.get(getCacheKey()+ "|"+( isNormal ?"combine" : "formula"));
        if (groups == null) {
            Map<String, Map<Integer, MappedGroup>> groupTypes = transDyna2Model();
            // srctype "1" rows form combine groups and "2" rows formula groups; each list follows
            // HashMap value order.
            Map<Integer, MappedGroup> combineGroupMap = groupTypes.get("1");
            ThreadCache.put(getCacheKey() + "|combine", combineGroupMap != null ?
                    new ArrayList<>(combineGroupMap.values()) : new ArrayList<>(0));
            Map<Integer, MappedGroup> formulaGroupMap = groupTypes.get("2");
            ThreadCache.put(getCacheKey()+ "|formula", formulaGroupMap != null ?
                    new ArrayList<>(formulaGroupMap.values()) : new ArrayList<>(0));
            groups = isNormal ? (List<MappedGroup>) ThreadCache.get(getCacheKey()+ "|combine") :
                    (List<MappedGroup>) ThreadCache.get(getCacheKey()+ "|formula");
        }
        return groups;
    }

    /**
     * Returns srctype to group number to group, so rows sharing both values land in one
     * MappedGroup in query order; an empty query result gives an empty map.
     */
    private Map<String, Map<Integer, MappedGroup>> transDyna2Model() {
        DynamicObjectCollection coll = IntegrationUtil.queryCombine(
                _ctx.getSchema().p1, _ctx.getOrg().p1, _ctx.getAllVersionTemplateIds(),
                _ctx.getPeriod().p1);
        Map<String, Map<Integer, MappedGroup>> map = new HashMap<>();
        if (coll.size() > 0) {
            MappedGroup group = null;
            EncoderService coder = new EncoderService();
            for (DynamicObject dyna : coll) {
                String srctype = dyna.getString("srctype");
                Integer groupNum = dyna.getInt("group");
                boolean isFloat = dyna.getBoolean("isdyna");
                // srctype is read as a string for grouping and as an int here, so a formula row is
                // one whose srctype is 2.
                boolean isFromFormula = dyna.getInt("srctype") == 2;
                Long templateId = dyna.getLong("templateid_id");
                int oprt = dyna.getInt("computeoprt");
                // Every template id that has a combine row is recorded in the context.
                _ctx.getTemplateIds().add(templateId);
                Map<Integer, MappedGroup> tmpMap = map.computeIfAbsent(srctype, key -> new HashMap<>());
                group  = tmpMap.computeIfAbsent(groupNum, g->  new MappedGroup());
                MappedRow row = null;
                // Formula rows carry only the first expression entry and a code from the encoder
                // created once for this call.
                if (isFromFormula) {
                    row = new MappedRow(dyna.getDynamicObjectCollection("isgroupsrcexprentry")
                            .get(0).getString("expressions"), coder.getCode());
                } else {
                    // Other rows pass whether they are floating and whether computeoprt equals -1,
                    // then take a source item from every source map entry.
                    row = new MappedRow(isFloat, oprt == -1);
                    DynamicObjectCollection entry = dyna.getDynamicObjectCollection("isgroupsrcmapentry");
                    for (DynamicObject tmp : entry) {
                        row.addMappedSourceItem(buildSourceMapped(tmp));
                    }
                }
                DynamicObjectCollection entry = dyna.getDynamicObjectCollection("isgrouptargmapentry");
                for (DynamicObject tmp : entry) {
                    row.addMappedTargetItem(buildTargetMapped(tmp));
                }
                // Each follow-value source dimension is linked to the first single-dimension
                // relation found between it and any target dimension of the row; targets are tried
                // in map order and the loop stops at the first hit, so a source without such a
                // relation stays unlinked.
                for (MappedSourceItem src : row.getSrcMapped().values()) {
                    if (src.isFollowValue()) {
                        for (MappedTargetItem targ : row.getTargMapped().values()) {
                            SingleDimRelationPair dimRela = _ctx.getMappedRelation()
                                    .getSingleDimRelaBySrcAndTargDim(src.getMappedDim(), targ.getMappedDim());
                            if (dimRela != null) {
                                row.mapSrcDim2Relation(src.getMappedDim(), dimRela);
                                break;
                            }
                        }
                    }
                }
                group.addMappedRow(row);
            }
        }
        return map;
    }

    private MappedSourceItem buildSourceMapped(DynamicObject dyna) {
        String membNum = dyna.getString("srcmembnumber");
        long membId = dyna.getLong("srcmember");
        long dimId = dyna.getLong("srcdimension");
        long prop = dyna.getLong("srcpropertyid");
        int seq = dyna.getInt("seq");
        int scope = dyna.getInt("scope");
        int priority = dyna.getInt("priority");
        boolean isFloatDim = dyna.getBoolean("isdynadim");
        boolean isFloatText = dyna.getBoolean("istext");
        MappedSourceItem item = new MappedSourceItem(membId, membNum,
                _ctx.getMappedDimItemById(dimId), seq, scope, isFloatDim, isFloatText);
        item.setPropId(prop);
        item.setPriority(priority);
        //构建单维度映射关系的维度后续维度
        DimMappedRelation relation = _ctx.getMappedRelation();
        // Follow-value is set when the member number ends with defaultall in any case, e.g.
        // DIM_DefaultAll, or when the dimension has a type-1 relation whose target dimension is
        // not among the multi-dimension targets. Locale.ENGLISH keeps the lowercasing independent
        // of the default locale.
        if (membNum.toLowerCase(Locale.ENGLISH).endsWith("defaultall") ||
                (relation.getSingeDimRelationByDimId(dimId) != null &&
                        relation.getSingeDimRelationByDimId(dimId).getMappedType() == 1 &&
                        !relation.getMultiDimRelaionPair().getTargetDimMap().containsKey(
                                relation.getSingeDimRelationByDimId(dimId).getTargetDimItem().getDimItem().getId()))) {
            item.setFollowValueFlag(true);
        }
        return item;
    }

    private MappedTargetItem buildTargetMapped(DynamicObject dyna) {
        String membNum = dyna.getString("tarmembnumber");
        long membId = dyna.getLong("tarmember");
        long dimId = dyna.getLong("tardimension");
        return new MappedTargetItem(membId, membNum, _ctx.getMappedDimItemById(dimId));
    }

    /**
     * Every cache entry is this prefix plus a suffix, e.g. S|M|combine for p2 values S and M, so
     * builders on one thread with equal values reuse each other's results.
     */
    private String getCacheKey() {
        return this._ctx.getSchema().p2 +"|"+ this._ctx.getModel().p2;
    }

}
