/*
 * Runs scheduled formula data collection for the selected organisations and templates. doOperation
 * keeps only leaf organisations and templates the user may write, and pairs each organisation with
 * every template distributed to it as "orgId#templateId" marks. Those marks become an
 * organisation-to-template multimap, each template id is swapped for its version valid in the
 * plan's year and period, and the result goes to DataCollectUtil.easyBatchExecuteDCNew. An empty
 * organisation or template set ends with a warning and false, and a failed batch response throws
 * with its back data.
 */
package kd.fi.bcm.task;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.model.excel.ApiResponseModel;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.formplugin.util.DataCollectUtil;

/***
 * @description 数据采集定时任务
 */
public class FormulaCollectionOperator extends Operator {


    @Override
    public boolean doOperation(DynamicObject operator, Map<String, Object> paramMap) {
        checkPermission(getModelId(), "bcm_datacollection", "1GB4V51GHCE/");
        DynamicObject paramEntity = getExecParams(operator);
        calYearAndPeriod(paramEntity);

        String entityStr = paramEntity.getString("entity");
        Set<Long> entityIdSet = toBaseId("bcm_entitymembertree", getEntitySet(entityStr));
        // Only leaf members are kept. For example, a range giving a parent and its two leaf
        // children reduces to the two children.
        entityIdSet = getLeafId(MemberReader.findModelNumberById(getModelId()), entityIdSet);
        if (entityIdSet.isEmpty()) {
            getWarningMsg().add(ResManager.loadKDString("无可用组织，不能执行公式取数。", "FormulaCollectionOperator_2", "fi-bcm-formplugin",
                    new Object[0]));
            return false;
        }
        DynamicObjectCollection templates = paramEntity.getDynamicObjectCollection(DispatchParamKeyConstant.template);
        Set<Long> templateIdSet = getTemplateIdSet(templates);

        // 过滤无写入权限的模板
        // 非模型管理员按照模板分配规则过滤无权限模板来处理
        if (!MemberPermHelper.isModelManager(getModelId())) {
            // Model managers keep every selected template. For example, selected templates
            // {10,11,12} with key "2" mapped to [11] leave {10,12}.
            ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_templateentity", getModelId() + "", RequestContext.get().getUserId());
            // 无权限
            List<Long> noPermIds = map.get("1");
            if (noPermIds != null) {
                templateIdSet.removeAll(noPermIds);
            }
            // 只读权限
            List<Long> readPermIds = map.get("2");
            if (readPermIds != null) {
                templateIdSet.removeAll(readPermIds);
            }
        }

        if(templateIdSet.isEmpty()){
            getWarningMsg().add(ResManager.loadKDString("无可用模板，请检查所选模板是否有写入权限。", "FormulaCollectionOperator_1", "fi-bcm-formplugin",
                    new Object[0]));
            return false;
        }

        Set<String> markSet = getMarkSet(entityIdSet, templateIdSet);
        Multimap<Long, Long> markMap = reverseMarkSet(markSet);
        Multimap<Long, Long> realSelectRow = HashMultimap.create();
        // 按顺序执行
        boolean executeorder = paramEntity.getBoolean("executeorder");
        // 是否重复执行
        boolean reexecute = paramEntity.getBoolean("reexecute");

        // Entries whose template has no versioned id are dropped here, so markMap can end up empty
        // even when markSet was not.
        markMap = getLastVermarkMap(markMap);

        ApiResponseModel apiResponseModel = DataCollectUtil.easyBatchExecuteDCNew(markMap,
                getDynamicObject(getModelId(), "bcm_model"),
                getDynamicObject(getScenarioId(), "bcm_scenemembertree"),
                getDynamicObject(getYearId(), "bcm_fymembertree"),
                getDynamicObject(getPeriodId(), "bcm_periodmembertree"),
                reexecute, executeorder, realSelectRow, (Long)paramMap.get("logId"));

        if (!apiResponseModel.isSuccess()) {
            throw new KDBizException(apiResponseModel.getBackData().toString());
        }

        return true;
    }

    /**
     * 获取最新的版本模板id
     * @param markMap
     * @return
     */
    private Multimap<Long, Long> getLastVermarkMap(Multimap<Long, Long> markMap) {
        Multimap<Long, Long> newMarkMap = HashMultimap.create();
        Set<Long> idSet = new HashSet<>(markMap.values());
        Long newId = null;
        // All distinct template ids are resolved in one call. For example, {5→[10,12]} with a
        // version map of {10→20} becomes {5→[20]}.
        Map<Long, Long> newVerMap = TemplateUtil.getRightTplIdByVersioned(getModelId(), getYearId(), getPeriodId(),
                idSet);
        for (Map.Entry<Long, Long> entry : markMap.entries()) {
            newId = newVerMap.get(entry.getValue());
            if (newId == null) {
                continue;
            }
            newMarkMap.put(entry.getKey(), newVerMap.get(entry.getValue()));
        }
        return newMarkMap;
    }

    /**
     * 将组织#模板id 的集合转换成<组织id  模板id> 的map映射
     * @param markSet
     * @return
     */
    private Multimap<Long, Long> reverseMarkSet(Set<String> markSet) {
        Multimap<Long, Long> markMap = HashMultimap.create();
        String[] split = null;
        for (String mark : markSet) {
            // Each mark is split on '#', so "5#10" becomes key 5 with value 10. The HashMultimap
            // collapses repeated pairs.
            split = mark.split("#");
            markMap.put(Long.valueOf(split[0]), Long.valueOf(split[1]));
        }
        return markMap;
    }

    /**
     * 获取组织#模板id 的标识符集合
     * @param entityIdSet
     * @param templateIdSet
     * @return
     */
    private Set<String> getMarkSet(Set<Long> entityIdSet, Set<Long> templateIdSet) {
        // The distribution map is keyed by template id with the organisation ids it is dispensed
        // to. Templates absent from it match no organisation through the empty-set default.
        Map<Long, Set<Long>> distributeMap = TemplateRangeService.getTemplate2OrgMapOfDispense(getModelId(), new HashSet<>(templateIdSet), entityIdSet);
        Set<String> markSet = new HashSet<>();
        for (Long entityId : entityIdSet) {
            for (Long templateId : templateIdSet) {
                if (distributeMap.getOrDefault(templateId, Collections.emptySet()).contains(entityId)) {
                    markSet.add(entityId + "#" + templateId);
                }
            }
        }
        return markSet;
    }

    /**
     *  获取所选模板的id集合
     * @param templates
     * @return
     */
    private Set<Long> getTemplateIdSet(DynamicObjectCollection templates) {
        Set<Long> resSet = new HashSet<>();
        for (DynamicObject obj : templates) {
            // The set removes duplicate template ids across rows.
            resSet.add(obj.getLong("fbasedataid_id"));
        }
        return resSet;
    }

    /**
     * 过滤出所选组织成员的末级成员
     * @param modelNum
     * @param queryMemberIdsByRange
     * @return
     */
    private Set<Long> getLeafId(String modelNum, Set<Long> queryMemberIdsByRange) {
        Set<Long> res = new HashSet<>();
        IDNumberTreeNode entity = null;
        for (Long id : queryMemberIdsByRange) {
            entity = MemberReader.findEntityMemberById(modelNum, id);
            if (entity.isLeaf()) {
                res.add(id);
            }
        }
        return res;
    }
}
