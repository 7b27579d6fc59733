/*
 * Checks report templates that contain extend data areas before they are saved or enabled, and
 * records which extend data models each template references in bcm_extmodelref rows. The checks
 * run in this order: the required page dimensions, that each referenced extend model exists in the
 * model, that no two areas of one template reference the same extend model, that no other template
 * already holds the extend model, and that the area's float dimensions and fields exist. Lookups
 * of extend models and extend field numbers are cached per thread, keyed by scheme id. During
 * batch enable, one map from template number to referenced extend model numbers is shared across
 * the loop and grows as each template passes.
 */
package kd.fi.bcm.formplugin.template.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.TemplateUsageEnum;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;

public class TemplateExtendModelRefUtil {
    private static final String KEY_MODEL = "model";
    private static final String KEY_EXTMODEL = "extmodel";
    private static final String KEY_TEMPLATE = "template";
    private static final String KEY_USAGE = "usage";
    private static final String KEY_ISONLYREAD = "isonlyread";
    private static final String KEY_STATUS = "status";
    /**
     * isExtTemplateCheckDimension requires that all seven of these dimension numbers appear as
     * page dimensions. It compares the count of matches with the size of this list.
     */
    private static final List<String> extTemplateNeedDim = Arrays.asList("Scenario","Year","Period","Entity","Currency","Process","AuditTrail");

    /**
     * 批量启用前校验
     * @param templateModelList
     * @param operationResult
     * @param modelId
     * @return
     */
    public static List<Long> batchCheckBeforeSave(List<TemplateModel> templateModelList, OperationResult operationResult, Long modelId) {
        // Loaded once for the whole batch with isValidTemplate true. singleCheckBeforeSave adds
        // each passing template to it, so later templates are checked against earlier ones in the
        // same batch.
        Map<String,Set<String>> allExtModelRef = getALLExtModelRef(modelId, true);
        List<Long> failList = new ArrayList<>(16);
        for(TemplateModel template: templateModelList){
            // Built for each template and appended to whatever specific reason the check throws.
            String errorMessage = String.format(ResManager.loadKDString("编码%s的报表模板无法启用", "TemplateListPlugin_65", "fi-bcm-formplugin"), template.getNumber());
            try {
                // A null SpreadManager makes the check parse the template's rpt data. A non-null
                // operationResult marks this call as the enable path.
                singleCheckBeforeSave(template, null, errorMessage,allExtModelRef,operationResult);
            }catch (KDBizException e) {
                // Each failure becomes an error-level entry and the loop continues, so every
                // template is checked. The returned list holds only the ids of the templates that
                // failed.
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setMessage(e.getMessage());
                operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                operationResult.addErrorInfo(operateErrorInfo);
                failList.add(template.getId());
            }
        }
        return failList;
    }

    /**
     * 保存或启用前检查
     * @param template
     * @param sm
     * @param errorMessage 自定义错误信息
     * @param allExtModelRef
     * @param operationResult
     */
    public static void singleCheckBeforeSave(TemplateModel template, SpreadManager sm, String errorMessage,Map<String,Set<String>> allExtModelRef,OperationResult operationResult) {
        // Templates not saved by dimension skip every check.
        if (template.isSaveByDim()) {
            Long modelId = template.getModelId();
            // The mode is inferred from which arguments are non-null. checkBeforeSave passes sm
            // and a null result, which means save. batchCheckBeforeSave passes a null sm and a
            // result, which means enable. If both are null, exceptSet stays empty and isCheckExt
            // is false.
            boolean isFromSave = sm != null;
            boolean isFromEnable = operationResult != null;
            if (sm == null) {
                sm = JsonSerializerUtil.toSpreadManager(template.getRptData());
            }
            Set<PositionInfo> postionInfoSet = sm.getAreaManager().getPostionInfoSet();
            if (!postionInfoSet.isEmpty()) {
                Set<String> exceptSet = new HashSet<>(16);
                // The checks and the database lookups below run only when at least one area
                // carries extend info.
                if (postionInfoSet.stream().anyMatch(ps -> ps.getExtendInfo() != null)) {
                    Map<String, Long> allExtendDataModel = getAllExtendDataModel(modelId);
                    // Throws before any per-area check if the required page dimensions are
                    // incomplete.
                    isExtTemplateCheckDimension(template, errorMessage);
                    if (isFromSave) {
                        Set<String> numberList = new HashSet<>(16);
                        numberList.add(template.getNumber());
                        // The number currently stored for this id is also excluded, alongside the
                        // template's own number. This keeps a template whose number changed from
                        // clashing with its own earlier references.
                        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_templateentity", "id,number", new QFilter[]{new QFilter("id", "=", template.getId())});
                        if (dynamicObject != null) {
                            numberList.add(dynamicObject.getString("number"));
                        }
                        // Holds the extend models referenced by other templates that match
                        // getExtModelRef's filter. Its key set becomes the set of numbers this
                        // template may not use.
                        Map<String, Long> extModelRef = getExtModelRef(modelId, numberList);
                        if (!extModelRef.isEmpty()) {
                            exceptSet = extModelRef.keySet();
                        }
                    } else if (isFromEnable) {
                        // On enable, every number referenced by other templates in the shared map
                        // is forbidden, as computed by getExceptExtendDataModel.
                        exceptSet = getExceptExtendDataModel(allExtModelRef, template.getNumber());
                    }
                    // The conflict check applies only to templates that are not read-only and
                    // whose usage equals FORWEAVE. It also requires the enable path, or a save of
                    // a template whose status is already ENABLE. The existence and duplicate
                    // checks apply regardless.
                    boolean isCheckExt = !template.getIsOnlyRead() && template.getUsage().equals(TemplateUsageEnum.FORWEAVE.getValue()) && (isFromEnable || (isFromSave && TemplateModel.TplStatus.ENABLE == template.getStatus()));
                    Set<String> extModelNumbers = new HashSet<>(16);
                    for (PositionInfo ps : postionInfoSet) {
                        ExtendInfo extendInfo = ps.getExtendInfo();
                        if (extendInfo != null) {
                            String number = extendInfo.getExtModelNumber();
                            // The per-area checks run in a fixed order: existence in this model,
                            // then a duplicate within this template, then a conflict with other
                            // templates, then the fields. The first failure throws.
                            if (!allExtendDataModel.containsKey(number)) {
                                throw new KDBizException(String.format(ResManager.loadKDString("数据模型%1$s在当前体系不存在，%2$s。", "TemplateExtendModelRefUtil_3", "fi-bcm-formplugin"), number, errorMessage));
                            }
                            // extModelNumbers holds the numbers seen in earlier areas of this
                            // template, so a second area with the same number fails here.
                            if (extModelNumbers.contains(number)) {
                                throw new KDBizException(String.format(ResManager.loadKDString("当前模板中多个拓展数据区域引用了同一个数据模型%1$s，%2$s。",
                                        "TemplateExtendModelRefUtil_0", "fi-bcm-formplugin"), number,errorMessage));
                            }
                            if (isCheckExt && exceptSet.contains(number)) {
                                throw new KDBizException(String.format(ResManager.loadKDString("当前模板中拓展数据区域%1$s已经被其他模板引用了，%2$s",
                                        "TemplateExtendModelRefUtil_1", "fi-bcm-formplugin"), number, errorMessage));
                            }
                            extModelNumbers.add(number);
                            checkColField(extendInfo, modelId,errorMessage);
                        }
                    }
                    // Example: templates A and B both reference extend model X, and isCheckExt
                    // holds for B. A passes, so the map gains A→{X}. For B, exceptSet then
                    // contains X, so B fails. A template that threw never reaches this line.
                    if (isFromEnable && !extModelNumbers.isEmpty()){
                        allExtModelRef.put(template.getNumber(),extModelNumbers);
                    }
                }
            }
        }
    }

    /**
     * Returns the union of all referenced numbers minus the set held by the given template number.
     * Example: map {A:{X,Y}, B:{Y,Z}} with number A gives {X,Y,Z} minus {X,Y}, which is {Z}. An
     * empty map gives an empty set.
     */
    public static Set<String> getExceptExtendDataModel(Map<String, Set<String>> allExtModelRef, String number) {
        Set<String> exceptSet = new HashSet<>(16);
        if(!allExtModelRef.isEmpty()){
            allExtModelRef.values().forEach(sets -> {
                exceptSet.addAll(sets);
            });
            Set<String> set = allExtModelRef.get(number);
            if(set != null){
                exceptSet.removeAll(set);
            }
        }
        return exceptSet;
    }

    public static void checkBeforeSave(SpreadManager sm, TemplateModel template, String errorMessage) {
        // Save-path entry. It passes a fresh empty map and a null result, so the enable-only
        // branches are skipped.
        singleCheckBeforeSave(template,sm,errorMessage,new HashMap<>(),null);
    }

    /**
     * 检查当前拓展维数据区域的多维字段和字段是否存在当前模型中
     *
     * @param extendInfo     拓展信息类
     * @param schemeId       体系id
     * @param errorMessage  自定义错误信息
     */
    private static void checkColField(ExtendInfo extendInfo, long schemeId,String errorMessage) {
        // schemeId receives the model id from singleCheckBeforeSave. The field numbers come from
        // the per-thread cache.
        Set<String> extColFieldNumbers = getExtColFieldNumbers(schemeId);
        List<String> cols = extendInfo.getCols();
        List<String> floatDimNums = extendInfo.getFloatDimNums();
        // key-number,value-name
        Map<String, String> dimNumberMapName = MemberReader.getDimNumberMapNameById(schemeId);
        //字段-浮动维是否存在
        List<String> notExitDimNumber = floatDimNums.stream().filter(floatNumber -> !dimNumberMapName.containsKey(floatNumber)).collect(Collectors.toList());
        // Every float dimension number must be a dimension number of the model. All missing ones
        // are reported together in one message.
        if (!notExitDimNumber.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("当前模板中拓展数据区域多维字段 %1$s 不存在，%2$s",
                    "TemplateExtendModelRefUtil_5", "fi-bcm-formplugin"), notExitDimNumber.toString(), errorMessage));
        }
        //去除浮动维后的剩余值要为拓展模型精确维
        cols = cols.stream().filter(colNumber -> !floatDimNums.contains(colNumber)).collect(Collectors.toList());
        //字段-字段是否存在
        if (!cols.isEmpty()) {
            // Only columns that are not float dimensions are checked, against the extend field
            // numbers. Example: cols [Entity, F1] with floatDimNums [Entity] leaves [F1], which
            // must be in the set.
            List<String> notExitCol = cols.stream().filter(colNumber -> !extColFieldNumbers.contains(colNumber)).collect(Collectors.toList());
            if (!notExitCol.isEmpty()) {
                throw new KDBizException(String.format(ResManager.loadKDString("当前模板中拓展数据区域字段 %1$s 不存在，%2$s",
                        "TemplateExtendModelRefUtil_4", "fi-bcm-formplugin"), notExitCol.toString(),errorMessage));
            }
        }
    }

    /**
     * 获取模型内所有拓展多维字段的number-Set
     * @param schemeId
     * @return
     */
    public static Set<String> getExtColFieldNumbers(Long schemeId) {
        // The cache key combines the method name and schemeId. Later calls in the same thread
        // reuse the first result, even if bcm_membofextend changed in between.
        return (Set<String>) ThreadCache.get("getExtColFieldNumbers" + schemeId, () -> {
            Set<String> numberSet = new HashSet<>(16);
            QFilter qFilter = new QFilter("model", "=", schemeId);
            DynamicObjectCollection objects = QueryServiceHelper.query("bcm_membofextend", "id,number", new QFilter[]{qFilter});
            if(!objects.isEmpty()){
                objects.forEach(dyo -> {
                    numberSet.add(dyo.getString("number"));
                });
            }
            return numberSet;
        });
    }

    /**
     * 获取this模型的拓展数据模型 key-number-value-id
     * @param schemeId
     * @return
     */
    public static Map<String,Long> getAllExtendDataModel(Long schemeId){
        // Maps extend model number to id for the model, cached per thread under a key built from
        // the method name and schemeId. Callers use containsKey on it for existence checks and get
        // for ids.
        return  (Map<String, Long>) ThreadCache.get("getAllExtendDataModel" + schemeId, ()->{
            QFilter modelQFilter = new QFilter(KEY_MODEL, "=", schemeId);
            Map<String, Long> map = new HashMap<>(16);
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_extendsmodel", "id,number", modelQFilter.toArray());
            if(!dynamicObjects.isEmpty()){
                dynamicObjects.forEach(dyo -> map.put(dyo.getString("number"), dyo.getLong("id")));
            }
            return map;
        });
    }

    /**
     * 判断包含拓展数据区域的模板是否精确到纬度
     */
    public static void isExtTemplateCheckDimension(TemplateModel template, String errorMessage){
        // Collects the ids of the page dimensions whose number is one of the seven required ones.
        List<Long> dimIds = new ArrayList<>();
        template.getPageDimensionEntries().forEach(p -> {
            if (extTemplateNeedDim.contains(p.getDimension().getNumber())){
                dimIds.add(p.getDimension().getId());
            }
        });
        // Fails unless the number of matches equals seven. An empty page dimension list also
        // fails.
        if(dimIds.isEmpty() || dimIds.size() != extTemplateNeedDim.size()){
            throw new KDBizException(String.format(ResManager.loadKDString("%s，设置拓展维数据区域时，情景、财年、期间、组织、币别、过程和审计线索维度必须要在页面维，请检查页面维后重试。",
                    "TemplateExtendModelRefUtil_6", "fi-bcm-formplugin"), errorMessage));
        }
    }

    /**
     * 判断模板是否为单拓展模板（没有其他多色数据区域）
     * @param sm
     * @param templateModel
     * @return
     */
    public static boolean isSingleExtTemplate(SpreadManager sm,TemplateModel templateModel) {
        Set<PositionInfo> postionInfoSet = sm.getAreaManager().getPostionInfoSet();
        // This is true only when the template has an extend area and every area range has
        // neither row nor column dimensions.
        boolean isExt = postionInfoSet.isEmpty() ? false : postionInfoSet.stream().anyMatch(ps -> ps.getExtendInfo() != null);
        // allMatch is true when there are no area range entries at all.
        if(isExt && templateModel.getAreaRangeEntries().stream().allMatch(areaRangeEntry -> areaRangeEntry.getRowDimEntries().isEmpty() && areaRangeEntry.getColDimEntries().isEmpty())){
            return true;
        }
        return false;
    }

    /**
     * 同步保存
     * @param newtemplateModels
     */
    public static void batchSaveExtModelRefTemplate(List<TemplateModel> newtemplateModels) {
        // The model id is taken from the first template and used for every row. An empty list
        // makes get(0) throw.
        long modelId = newtemplateModels.get(0).getModelId();
        Map<String, Long> allExtendDataModel = getAllExtendDataModel(modelId);
        List<DynamicObject> saveDyoList=new ArrayList<>(16);
        newtemplateModels.forEach(templateModel -> {
            if(templateModel.isSaveByDim()){
                // This parses getData, whereas singleCheckBeforeSave parses getRptData when no
                // SpreadManager is given.
                SpreadManager sm = JsonSerializerUtil.toSpreadManager(templateModel.getData());
                Set<PositionInfo> postionInfoSet = sm.getAreaManager().getPostionInfoSet();
                if (!postionInfoSet.isEmpty()) {
                    postionInfoSet.forEach(ps -> {
                        ExtendInfo extendInfo = ps.getExtendInfo();
                        if (extendInfo != null) {
                            // One reference row is built per area that has extend info, linking
                            // model, extend model id and template id.
                            DynamicObject dyo = ORM.create().newDynamicObject("bcm_extmodelref");
                            dyo.set(KEY_MODEL, modelId);
                            // If the number is not in the model's extend models, the extmodel
                            // value set is null.
                            dyo.set(KEY_EXTMODEL,allExtendDataModel.get(extendInfo.getExtModelNumber()));
                            dyo.set(KEY_TEMPLATE, templateModel.getId());
                            saveDyoList.add(dyo);
                        }
                    });
                }
            }
        });
        // Rows from all templates are written in a single save call, and only when at least one
        // exists.
        if(!saveDyoList.isEmpty()){
            SaveServiceHelper.save(saveDyoList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 保存拓展维度模板的引用拓展模型
     *
     * @param sm            strin  转换后的核心类
     * @param templateModel 模板模型类
     */
    public static void saveExtModelRefTemplate(SpreadManager sm, TemplateModel templateModel) {
        long modelId = templateModel.getModelId();
        long templateId =templateModel.getId();
        //保存前检验
        checkBeforeSave(sm,templateModel,ResManager.loadKDString("不能保存","TemplateExtendModelRefUtil_2", "fi-bcm-formplugin"));
        // The old rows are removed first so that the following insert replaces, rather than adds
        // to, this template's references.
        clearExtModelRefTemplate(templateId, modelId);
        saveExtModelRefTemplate(modelId,templateId,sm);
    }

    /**
     * 新增保存拓展维度模板的引用拓展模型
     * @param modelId
     * @param templateId
     * @param sm
     */
    public static void saveExtModelRefTemplate(long modelId,long templateId,SpreadManager sm) {
        // A spread with no areas writes nothing. The method also deletes nothing itself.
        Set<PositionInfo> postionInfoSet = sm.getAreaManager().getPostionInfoSet();
        if (postionInfoSet.isEmpty()) {
            return;
        }
        List<DynamicObject> dyoList=new ArrayList<>(16);
        Map<String, Long> map = getAllExtendDataModel(modelId);
        postionInfoSet.forEach(ps -> {
            ExtendInfo extendInfo = ps.getExtendInfo();
            if (extendInfo != null) {
                DynamicObject dyo = ORM.create().newDynamicObject("bcm_extmodelref");
                dyo.set(KEY_MODEL, modelId);
                dyo.set(KEY_EXTMODEL, map.get(extendInfo.getExtModelNumber()));
                dyo.set(KEY_TEMPLATE, templateId);
                dyoList.add(dyo);
            }
        });
        if(!dyoList.isEmpty()){
            // All rows are saved with the entity type of the first row, which is bcm_extmodelref.
            SaveServiceHelper.save(dyoList.get(0).getDataEntityType(), dyoList.toArray());
        }
    }

    /**
     * 清除该模板之前的引用关系
     * before save the template,remove the extmmodelref
     *
     * @param templateId id of template
     * @param modelId  id of model
     */
    public static void clearExtModelRefTemplate(Long templateId, Long modelId) {
        QFilter modelQFilter = new QFilter(KEY_MODEL, "=", modelId);
        // Both filters apply, so only this template's rows within this model are removed.
        DeleteServiceHelper.delete("bcm_extmodelref", new QFilter[]{new QFilter(KEY_TEMPLATE, "=", templateId), modelQFilter});
    }


    /**
     * 查询除指定编码外已启用模板引用的拓展模型 key-number,value-id
     * @param modelId
     * @param number
     * @return
     */
    public static Map<String, Long> getExtModelRef(Long modelId, Object number) {
        QFilter modelQFilter = new QFilter(KEY_MODEL, "=", modelId);
        // Templates are kept only if their usage is "1", their status is "1" and isonlyread is
        // "0".
        QFilter qFilter = new QFilter(KEY_USAGE, "=", "1");
        qFilter.and(KEY_STATUS, "=", "1");
        qFilter.and(KEY_ISONLYREAD, "=", "0");
        // A Set of numbers is excluded with "not in". Any other value is compared with "!=".
        if (number instanceof Set) {
            qFilter.and("number", "not in", number);
        } else {
            qFilter.and("number", "!=", number);
        }
        List<Object> list = QueryServiceHelper.queryPrimaryKeys("TemplateExtendModelRefUtil", "bcm_templateentity", new QFilter[]{modelQFilter, qFilter}, "", -1);
        Map<String, Long> map = new HashMap<>(16);
        // With no matching templates, the method returns early and skips the reference query.
        if (list.isEmpty()) {
            return map;
        }
        QFilter templQFilter = new QFilter(KEY_TEMPLATE, "in", list);
        // modelQFilter.and adds the template-id filter to the model filter, giving a single
        // combined condition.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_extmodelref", "id,extmodel.id,extmodel.number", new QFilter[]{modelQFilter.and(templQFilter)});
        if (!dynamicObjects.isEmpty()) {
            // The map is keyed by extend model number, so a number referenced by several templates
            // yields one entry.
            dynamicObjects.forEach(dyo -> map.put(dyo.getString("extmodel.number"), dyo.getLong("extmodel.id")));
        }
        return map;
    }

    /**
     * 获取所有的模板的extmodelref number - Set<extmodelref number>
     * @param modelId
     * @param isValidTemplate 是否是有效的already enable模板
     * @return
     */
    public static Map<String, Set<String>> getALLExtModelRef(Long modelId, boolean isValidTemplate) {
        Map<String, Set<String>> map = new HashMap<>(16);
        QFilter modelQFilter = new QFilter(KEY_MODEL, "=", modelId);
        QFilter qFilter = null;
        // With isValidTemplate true, only references from templates with usage "1", status "1" and
        // isonlyread "0" are read. This is the same rule getExtModelRef applies.
        if(isValidTemplate){
            qFilter = new QFilter("template.usage", "=", "1");
            qFilter.and("template.status", "=", "1");
            qFilter.and("template.isonlyread", "=", "0");
        }else {
            // A condition that always holds, so only the model filter narrows the query.
            qFilter = new QFilter("1","=",1);
        }
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_extmodelref", "id,template.number,extmodel.id,extmodel.number", new QFilter[]{modelQFilter, qFilter});
        if (!dynamicObjects.isEmpty()) {
            dynamicObjects.forEach(dyo -> {
                String templateNumebr = dyo.getString("template.number");
                // A set is created the first time a template number appears, and each row then
                // adds its extend model number to it.
                if(map.get(templateNumebr) == null){
                    map.put(templateNumebr,new HashSet<>());
                }
                Set<String> extmodelSet = map.get(templateNumebr);
                extmodelSet.add(dyo.getString("extmodel.number"));
            });
        }
        return map;
    }

}
