/*
 * Static entry points that turn a member, a defined property value or a template into sets of
 * detail member ids or numbers for a model. Most methods build a new
 * DistributionDetailsSpreadLogic on every call and return its result, so no state is shared
 * between calls. The rest build a MembRangeItem from entity, member or value id, number, range and
 * model, then collect each matched item's id or number through the matchItems callback. The
 * defined-property variants pass true as the fifth MembRangeItem argument, and the plain member
 * variants pass false.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * description:成员明细查询
 */
public class QueryMemberDetailsHelper {

    /**
     * description:获取顶层成员明细
     *
     * @param mid
     * @param membermodel
     * @return java.lang.Long
     */
    public static Long getBaseMemberId(Long mid, String membermodel) {
        // A fresh logic object per call means callers need no setup or call order here.
        DistributionDetailsSpreadLogic ddsl = new DistributionDetailsSpreadLogic();
        return ddsl.getBaseMemberId(mid, membermodel);
    }

    /**
     * description:获取顶层成员明细对象
     *
     * @param mid
     * @param membermodel
     * @param selectedFields 查询字段
     * @return DynamicObject
     */
    public static DynamicObject getBaseMember(Long mid, String membermodel, String selectedFields[]) {
        DistributionDetailsSpreadLogic ddsl = new DistributionDetailsSpreadLogic();
        return ddsl.getBaseMember(mid, membermodel, selectedFields);
    }


    public static List<DynamicObject> queryAllChild(String entity, Long entityid, String modelid) {
        DistributionDetailsSpreadLogic ddsl = new DistributionDetailsSpreadLogic();
        return ddsl.queryAllChild(entity, entityid, modelid);
    }

    public static List<DynamicObject> queryAllChild4Dim(String entity, Object memberId, Object dimensionId) {
        DistributionDetailsSpreadLogic ddsl = new DistributionDetailsSpreadLogic();
        return ddsl.queryAllChild4Dim(entity, memberId, dimensionId);
    }

    public static Set<Long> change2BaseMember(Set<Long> mids) {
        DistributionDetailsSpreadLogic ddsl = new DistributionDetailsSpreadLogic();
        return ddsl.change2BaseMember(mids);
    }

    public static Set<Long> getTemplateByOrg(Long orgId, Object modelid) {
        DistributionDetailsSpreadLogic ddsl = new DistributionDetailsSpreadLogic();
        return ddsl.getTemplateIdSet(modelid, orgId);
    }

    public static Map<Long, Set<Long>> getTemplateMapByOrg(Set<Long> orgIds, Object modelid) {
        DistributionDetailsSpreadLogic ddsl = new DistributionDetailsSpreadLogic();
        return ddsl.getTemplateIdSetMap(modelid, orgIds);
    }

    /**
     * description:根据模板Id计算分配明细
     * @param tempalteIds
     * @param modelid
     * @return
     */
    public static Map<Long,/*模版ID*/ Set<Long/*分配ID/明细ID*/>> getOrgIdsByTemplateInBatch(Collection<Long> tempalteIds, Object modelid) {
        DistributionDetailsSpreadLogic ddsl = new DistributionDetailsSpreadLogic();
        return ddsl.getDistributionDetailsByTemplate(tempalteIds,modelid,true);
    }

    @Deprecated
    public static Set<Long> getOrgIdsByTemplate(Long tempalteIds, Object modelId) {
        // The single template id is wrapped in a one-element list for the batch lookup, and only
        // that id's entry is read back; when the batch map has no entry for it, an empty mutable
        // set is returned instead of null.
        Map<Long, Set<Long>> resultMap = getOrgIdsByTemplateInBatch(Collections.singletonList(tempalteIds), modelId);
        Set<Long> result  = resultMap.get(tempalteIds);
        if (result== null){
            result = new HashSet<>();
        }
        return result;
    }


    public static Set<Long> queryMemberIdsByListData(long modelId, String entityId, List<Map<String, String>> list) {
        Set<Long> dimVals = new HashSet<>();
        for (Map<String, String> map : list) {
            // A missing or blank "pid" becomes 0, which selects the plain member path in
            // queryMemberDetails; for example {"pid":" ","id":"123","scope":"10"} gives pid 0.
            // "id" and "scope" have no such fallback, so a missing or non-numeric value throws
            // NumberFormatException.
            long pid = map.get("pid") == null ? 0 : StringUtils.isEmpty(map.get("pid").trim()) ? 0 : Long.parseLong(map.get("pid").trim());
            // Ids from every row go into one set, so a member reached by several rows appears
            // once.
            dimVals.addAll(queryMemberDetails(entityId, String.valueOf(modelId), pid, Long.parseLong(map.get("id")), Integer.parseInt(map.get("scope"))));
        }
        return dimVals;
    }

    /**
     * description:查询明细成员ID
     * @param modelid
     * @param entity
     * @param pid
     * @param mid
     * @param range
     * @return
     */
    private static Set<Long> queryMemberDetails(String entity, String modelid, long pid, long mid, int range) {
        Set<Long> set = new HashSet<>();
        // A pid of 0 treats mid as a dimension member; any other pid treats mid as a defined
        // property value id, whose number is then loaded from bcm_definedpropertyvalue. Both paths
        // pass OTHERS, so isRootEntity is false here and the starting member is never removed.
        if (pid == 0) {
            set.addAll(queryMemberIdsByRange(entity, mid, range, modelid, DetailTypeEnum.OTHERS));
        } else {
            set.addAll(getMemberIdsByDefinedRange(entity, mid, range, modelid, DetailTypeEnum.OTHERS));
        }
        return set;
    }

    /**
     * description:查询明细成员ID
     * @param entity
     * @param memberid
     * @param range
     * @param modelid
     * @return
     */
    public static Set<Long> queryMemberIdsByRange(String entity, Long memberid, int range, String modelid, DetailTypeEnum type) {
        Set<Long> ids = new HashSet<>();
        // The member number comes from MemberReader using the model id parsed from the string, so
        // modelid must be a numeric string.
        new MembRangeItem(entity, memberid, MemberReader.findMemberById(Long.parseLong(modelid), entity, memberid).getNumber(), range, false, modelid).matchItems(c -> ids.add((Long) c.id));

        // The starting member is removed only when both hold: the range is one of 10, 30, 50 or
        // 110, and isRootEntity is true. For example, range 10 with type TEMPLATEDIS on a member
        // whose number equals the entity dimension number drops that member's id; the same member
        // with range 20, or with type OTHERS, keeps it.
        if ((range == 10 || range == 30 || range == 50 || range == 110) && isRootEntity(entity, memberid, type, modelid)) {
            ids.remove(memberid);
        }
        return ids;
    }

    /**
     * description:模板分配时，判断成员是否为组织维度的根成员
     * @param entity
     * @param memberid
     * @param type
     * @param modelid
     * @return
     */
    private static boolean isRootEntity(String entity, Long memberid, DetailTypeEnum type,Object modelid) {
        if (DetailTypeEnum.TEMPLATEDIS == type) {
            // The lookup always uses bcm_entitymembertree, whatever entity the caller queried, and
            // compares the member's number with the ENTITY dimension number.
            return MemberReader.findMemberById(Long.parseLong(modelid.toString()),"bcm_entitymembertree",memberid).getNumber().equals(DimTypesEnum.ENTITY.getNumber());
        }
        return false;
    }

    public static Map<Long, Integer> queryMemberIdsMapByRange(String entity, Long memberid, int range, String modelid, DetailTypeEnum type) {
        DistributionDetailsSpreadLogic ddsl = new DistributionDetailsSpreadLogic();
        return ddsl.chooseMethodMapByRange(entity, range, memberid, modelid, "parent", type);
    }

    public static List<DynamicObject> queryMemberByRange(String entity, Long memberid, int range, String modelid, DetailTypeEnum type) {
        DistributionDetailsSpreadLogic ddsl = new DistributionDetailsSpreadLogic();
        return ddsl.chooseMethodColByRange(entity, range, memberid, modelid, "parent", type);
    }

    public static Set<String> queryMemberNumbersByRange(String entity, Long memberid, String memberNumer, int range, String modelid, DetailTypeEnum type) {
        DistributionDetailsSpreadLogic ddsl = new DistributionDetailsSpreadLogic();
        return ddsl.chooseMethodByRange4Number(entity, range, memberid, memberNumer, modelid, "parent", type);
    }

    public static Set<Long> getMemberIdsByDefinedRange(String entity, Long valueid, String number, int range, String modelid, DetailTypeEnum type) {
        // A null or empty number falls back to the overload that reads the number from the stored
        // property value.
        if (StringUtils.isEmpty(number)) {
            return getMemberIdsByDefinedRange(entity, valueid, range, modelid, type);
        }
        Set<Long> result = new HashSet<>();
        // The int range is mapped through RangeEnum.getRangeByVal and the model id is converted
        // with LongUtil.toLong before the match runs.
        new MembRangeItem(entity, valueid, number, RangeEnum.getRangeByVal(range), true, LongUtil.toLong(modelid)).matchItems(c -> result.add((Long) c.id));
        return result;
    }

    /**
     * description:查询明细成员ID
     * @param entity
     * @param valueid
     * @param range
     * @param modelid
     * @return
     */
    public static Set<Long> getMemberIdsByDefinedRange(String entity, Long valueid, int range, String modelid, DetailTypeEnum type) {
        // The property value is read through the cache and only its number field is needed.
        DynamicObject pr = BusinessDataServiceHelper.loadSingleFromCache("bcm_definedpropertyvalue", "number", new QFilter[]{new QFilter("id", "=", valueid)});
        if (pr == null) {
            // An unknown value id stops the call with a business exception that carries the id,
            // rather than returning an empty set.
            throw new KDBizException(String.format(ResManager.loadKDString("找不到id为%s的自定义属性值", "QueryMemberDetailsHelper_0", "fi-bcm-business", new Object[0]), valueid));
        }
        Set<Long> result = new HashSet<>();
        new MembRangeItem(entity, valueid, pr.getString("number"), RangeEnum.getRangeByVal(range), true, LongUtil.toLong(modelid)).matchItems(c -> result.add((Long) c.id));
        return result;
    }

    /**
     * description:查询明细成员ID
     * @param entity
     * @param valueid
     * @param number
     * @param range
     * @param modelid
     * @return
     */
    public static Map<Long, Integer> getMemberIdsMapByDefinedRange(String entity, Long valueid, String number, int range, String modelid, DetailTypeEnum type) {
        Map<Long, Integer> result = new HashMap<>();
        // Unlike the sibling methods, the model id is passed on as the original string.
        new MembRangeItem(entity, valueid, number, RangeEnum.getRangeByVal(range), true, modelid).matchItems(c -> {
            Long id = (Long) c.id;
            // putIfAbsent seeds 0 and computeIfPresent then adds 1, so the map counts matches per
            // id: an id matched once maps to 1, and one matched twice maps to 2.
            result.putIfAbsent(id, 0);
            result.computeIfPresent(id, (k, v) -> v + 1);
        });
        return result;
    }

    public static Set<String> getMemberIdsByDefinedRange4Number(String entity, Long valueid, String number, int range, String modelid, DetailTypeEnum type) {
        Set<String> result = new HashSet<>();
        // Collects numbers instead of ids, with the same range and flag handling as the id variant
        // above.
        new MembRangeItem(entity, valueid, number, RangeEnum.getRangeByVal(range), true, LongUtil.toLong(modelid)).matchItems(c -> result.add(c.number));
        return result;
    }

    public static Map<String, Set<String>> getMemberIdsByRange(String entity, Long valueId, String number, int range, String modelId, DetailTypeEnum type) {
        // The result always has exactly two keys, "numbers" and "ids"; ids are stored as strings
        // via toString so both sets share a type.
        Map<String, Set<String>> result = new HashMap<>(16);
        Set<String> numbers = new HashSet<>(16);
        Set<String> ids = new HashSet<>(16);
        // Here the flag is false, as for plain members, and the range is converted through
        // RangeEnum; queryMemberIdsByRange instead passes the raw int.
        new MembRangeItem(entity, valueId, number, RangeEnum.getRangeByVal(range), false, modelId).matchItems(c -> {
            numbers.add(c.number);
            ids.add(c.id.toString());
        });
        result.put("numbers", numbers);
        result.put("ids", ids);
        return result;
    }

    public static Set<String> getMemberIdsByRange4Number(String entity, Long valueId, String number, int range, String modelId, DetailTypeEnum type) {
        Set<String> result = new HashSet<>();
        new MembRangeItem(entity, valueId, number, RangeEnum.getRangeByVal(range), false, modelId).matchItems(c -> result.add(c.number));
        return result;
    }

    /**
     * description:根据自定义属性ID获取自定义属性明细
     * @param propertyid
     * @return
     */
    public static DynamicObject getDefinedPropertyById(Long propertyid) {
        DistributionDetailsSpreadLogic ddsl = new DistributionDetailsSpreadLogic();
        return ddsl.getDefinedPropertyById(propertyid);
    }

    public static List<DynamicObject> getDefinedPropertyByIds(Collection<?> ids) {
        DistributionDetailsSpreadLogic ddsl = new DistributionDetailsSpreadLogic();
        return ddsl.getDefinedPropertyDynObjectByIds(ids);
    }

    public static DynamicObject queryOrgMemberDateById(Object pkId) {
        QFilter filter = new QFilter("id", "=", pkId);
        // Only id, parent, dimension, model and isleaf are selected, so the returned row holds
        // just those fields.
        return QueryServiceHelper.queryOne("bcm_entitymembertree", "id,parent,dimension,model,isleaf",
                new QFilter[]{filter});
    }

    public static Set<Long> queryAllDistributeOrg(String modelid, boolean isCheckPerm) {
        DistributionDetailsSpreadLogic ddsl = new DistributionDetailsSpreadLogic();
        return ddsl.getDistributionDetails(modelid, isCheckPerm);
    }

    @Deprecated
    public static HashMap<String, Long> getDetailNumbers(String entity, Long memberid, int range, String modelid, DetailTypeEnum type) {
        DistributionDetailsSpreadLogic ddsl = new DistributionDetailsSpreadLogic();
        // Delegates with the literal "parent" as one argument, as the other chooseMethod calls in
        // this class do.
        return ddsl.chooseMethodByRange4NumberDetail(entity, range, memberid, modelid, "parent", type);
    }

    public static Set<Long> queryMemberIdsByRangeOfExt(String entity, Long memberid, int range, String modelid, DetailTypeEnum type) {
        Set<Long> ids = new HashSet<>();
        // Same flow as queryMemberIdsByRange, but the number comes from this class's
        // findMemberById query rather than MemberReader.
        new MembRangeItem(entity, memberid, findMemberById(Long.parseLong(modelid), entity, memberid).getString("number"), range, false, modelid).matchItems(c -> ids.add((Long) c.id));

        // The same root-removal rule applies here: ranges 10, 30, 50 or 110, combined with
        // TEMPLATEDIS on the entity root.
        if ((range == 10 || range == 30 || range == 50 || range == 110) && isRootEntity(entity, memberid, type, modelid)) {
            ids.remove(memberid);
        }
        return ids;
    }

    /**
     * 配置模型 根据ID查询成员
     *
     * @param modelId
     * @param entityNumber
     * @param membId
     * @return
     */
    public static DynamicObject findMemberById(long modelId, String entityNumber, Long membId) {
        QFilter qf1 = new QFilter("model", "=", modelId);
        QFilter qf2 = new QFilter("id", "=", membId);
        // Filtering on both model and id limits the match to the given model, and only the number
        // column is returned.
        return QueryServiceHelper.queryOne(entityNumber, "number", new QFilter[]{qf1, qf2});
    }

}
