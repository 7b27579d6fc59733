/*
 * Shows the permitted common templates of one model as a draggable list and saves the order the
 * user arranges as each template's sequence. When the form opens, the model id passed by the
 * caller drives modelChange, which builds permission and catalog filters and loads the templates.
 * When a model has several versions of one number, they collapse to one row, and the ids per
 * number are cached under NUMBER_LIST. bindEntry renders one text field per template into a page
 * kept on the view, and drop events reorder that page. OK, or a confirmed cancel, writes positions
 * back and returns true to the parent.
 */
package kd.fi.bcm.formplugin.template;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.PageBasicInfo;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.page.model.util.DragUtil;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.util.ReportListUtil;

public class TemplateListOrderPopupPlugin extends AbstractBaseListPlugin implements DynamicPage {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok", "btncancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model id comes only from the caller's show parameter; the field is then locked, so
        // later reloads come from propertyChanged.
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        this.getModel().setValue("model", modelId);
        this.getModel().setValue("textfield", ResManager.loadKDString("编码 | 名称", "TemplateListOrderPopupPlugin_2", "fi-bcm-formplugin", new Object[0]));
        getView().setEnable(false, "model");
        modelChange(modelId);
    }

    /**
     * 根据模型变化加载页面
     */
    private void modelChange(String modelid) {
        // Cached so that later code on this page can read the current model id.
        this.getPageCache().put("KEY_MODEL_ID", modelid);
        QFBuilder ajustBuilder = new QFBuilder();
        ajustBuilder.add("model", "=", LongUtil.toLong(modelid));

        // 常用模板
        ajustBuilder.add("templatetype", "in", TemplateTypeEnum.getCommonTemplateType());

        // 根据报表类权限过滤报表
        ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_templateentity", modelid, String.valueOf(getUserId()));
        // Key "1" of the permission multimap holds the template ids excluded for this user; they
        // are filtered out below unless the user has root permission on the model.
        List<Long> noPermIds = map.get("1");
        // 用户是模型管理员时不过滤
        if (!MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(getModelId()))) {
            ajustBuilder.and("id", "not in", noPermIds);
        }

        QFilter modelFilter = new QFilter("model", "=", Long.valueOf(modelid));
        QFilter filterType = TemplateCatalogTypeEnum.getTemplateCalcog();
        // 模板目录权限过滤
        PermClassCache.cachePermission(this.getPageCache(), "bcm_templatecatalog", modelid);
        // Catalogs the user has no permission on, read back from the page cache filled by the
        // previous line.
        List<Long> noPerms = PermClassCache.getPermissionMap(getPageCache(), DataTypeEnum.NO.getIndex());
        // 用户是模型管理员时不过滤
        if (!MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(getModelId()))) {
            filterType.and("id", "not in", noPerms);
        }
        DynamicObjectCollection doc = ReportListUtil.getCollection("bcm_templatecatalog",
                new QFilter[] { modelFilter,filterType }, "sequence");
        // Only catalogs reachable from the root through permitted parents survive, so templates
        // under a hidden catalog's subtree are excluded as well.
        Set<Long> catalogIds = getCatalog(doc);
        ajustBuilder.and("templatecatalog_id", "in", catalogIds);
        // Sorted by sequence then number, so the list starts in the currently saved order.
        DynamicObject[] adjustStatus = BusinessDataServiceHelper.load("bcm_templateentity",
                    "id,number,name,sequence,versionnumber", ajustBuilder.toArray(), ORDERBY_STR);

        // With a single row there are no versions to merge, so NUMBER_LIST is not cached and the
        // save path falls back to one id per row.
        if(adjustStatus.length > 1) {
            adjustStatus = filterVersionTemplate(adjustStatus);
        }
        bindEntry(adjustStatus);
    }

    /**
     * Runs inside beginInit/endInit so the value sets do not raise change events; with no
     * templates nothing is rendered and no page is stored, which click reports as having no data.
     */
    private void bindEntry(DynamicObject[] adjustStatus){
        this.getModel().beginInit();
        if (adjustStatus.length > 0){
            Page page = new Page();
            Area area = new Area(PANEL);
            String sign = "";
            LocaleString width = new LocaleString("90%");
            Long seq =0L;
            for  (int j = 0 ; j<adjustStatus.length ; j++){
                // The sign is derived from the template id, so each control key is unique per
                // template.
                sign =  "sign_"+adjustStatus[j].getString("id");
                TextEditElement textEditElement = createTextEditElement(adjustStatus[j].getString("number") , sign.toLowerCase() ,  width , 1 , seq);
                // seq records the 1-based loaded position; templateChangedSeq compares it with the
                // current position to detect a reorder.
                textEditElement.addUserObject("seq", j+1);
                textEditElement.addUserObject("template_number_id", adjustStatus[j].getLong("id"));
                textEditElement.addUserObject("template_number", adjustStatus[j].getString("number"));
                area.addElement(textEditElement);
            }
            page.addArea(area);
            // The page is stored on the view so customEvent and click can read it back; updatePage
            // then pushes the controls to the client.
            setPage(this.getView(), page);
            page.updatePage(this.getView());
            page.setChangeable(true);
            setDraggable(page);
            // Display text is filled in only after the page has been pushed to the view, as
            // "number | name" per row.
            for  (int j = 0 ; j<adjustStatus.length ; j++){
                sign =  "sign_"+adjustStatus[j].getString("id");
                StringBuilder stringBuffer = new StringBuilder() ;
                stringBuffer.append(adjustStatus[j].getString("number")).append(" | ") .append(adjustStatus[j].getString("name")) ;
                setValue(sign, stringBuffer.toString());
            }
        }
        this.getModel().endInit();
        this.getView().updateView();
    }

    /**
     * Marks every element control as both a drag source and a drop target, which is what produces
     * the "drop" custom events.
     */
    private void setDraggable(Page page) {
        page.getAreaList().forEach(a -> {
            a.getElementListList().forEach(e -> {
                getView().getControl(e.getSign()).setDroppable(true);
                getView().getControl(e.getSign()).setDraggable(true);
            });
        });

    }

    /**
     * 创建一个text element
     */
    private TextEditElement createTextEditElement(String name ,String sign ,LocaleString width ,int editStyle ,long seq){
        // Label hidden with zero width, so only the "number | name" text shows at 30px height; the
        // seq argument is not used here.
        TextEditElement textEditElement = new  TextEditElement(name , sign, "");
        textEditElement.setEditStyle(editStyle);
        textEditElement.setWidth(width);
        textEditElement.setFieldStyle(1);
        textEditElement.setShowLabel(false);
        textEditElement.setHeight(new LocaleString("30px"));
        textEditElement.setLabelWidth(new LocaleString("0%"));
        textEditElement.setFieldTextAlign("left");
        textEditElement.setLock("new");
        return  textEditElement;
    }
    private Style getStyle() {
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("10px");
        style.setMargin(margin);
        return style;
    }

    /**
     * After a successful drop the reordered page is re-rendered, stored again, and its controls
     * are made draggable once more.
     */
    @Override public void customEvent(CustomEventArgs e) {
        String name = e.getEventName();
        if ("drop".equals(name)) {
            String eventArgs = e.getEventArgs();
            Page page = getPage(this.getView());
            boolean rebuildPageState = rebuildPage(page, eventArgs);
            if (rebuildPageState) {
                page.updatePage(this.getView());
                setPage(this.getView(), page);
                setDraggable(page);
            }
        }
    }

    /**
     * 重新排序
     */
    private boolean rebuildPage(Page page, String command) {
        // msg[0] is the drop target sign and msg[1] the dragged element sign, as decoded by
        // DragUtil.
        String[] msg = DragUtil.translateMessage(command);
        PageBasicInfo target = page.seaechSign(msg[0]);
        Element source = (Element) page.seaechSign(msg[1]);
        String dropSign =  source.getSign();
        Area sourceArea = source.getArea();
        Area targetArea = ((Element) target).getArea();
        Element dropElement = source;
        // The target index is taken before removal. In [A,B,C,D], dropping D on B gives index 1,
        // and the list becomes [A,D,B,C]. Dropping A on C gives index 2; after removal the list is
        // [B,C,D], so the result is [B,C,A,D]. Moving down therefore lands after the target.
        int i = targetArea.getElementListList().indexOf(target);
        targetArea.removeElememt(dropSign);
        // Removing from both areas keeps the element from being listed twice when source and
        // target areas differ.
        sourceArea.removeElememt(dropSign);
        dropElement.setArea(targetArea);
        targetArea.getElementListList().add(i, dropElement);
        return true;
    }

    /**
     * Saved order first, with number breaking ties between equal sequences.
     */
    private static String ORDERBY_STR = "sequence asc,number asc";

    /**
     * Page cache key for the JSON map from template number to every version id.
     */
    private static String NUMBER_LIST = "numberlist";

    /**
     * Key of the single area holding all rows; click and confirmCallBack look it up by this sign.
     */
    private static String PANEL = "datapanel";

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Every button is gated by the base validator before anything else runs.
        if (!this.validator()) {
            return;
        }
        Page page = getPage(this.getView());
        // With no page or no panel area there is nothing to save; cancel still closes, OK just
        // shows the tip.
        if (null == page) {
            this.getView().showTipNotification(ResManager.loadKDString("没有任何数据，不需要保存。", "TemplateListOrderPopupPlugin_1", "fi-bcm-formplugin", new Object[0]));
            if ("btncancel".equals(key)) {
                getView().close();
            }
            return;
        }
        Area area = (Area) page.seaechSign(PANEL);
        if (area == null) {
            this.getView().showTipNotification(ResManager.loadKDString("没有任何数据，不需要保存。", "TemplateListOrderPopupPlugin_1", "fi-bcm-formplugin", new Object[0]));
            if ("btncancel".equals(key)) {
                getView().close();
            }

            return;
        }
        List<Element> elementList = area.getElementListList();

        switch (key) {
            case "btnok":
                if (elementList.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("没有任何数据，不需要保存。", "TemplateListOrderPopupPlugin_1", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // Saves, logs success, and returns true so the parent knows the order changed.
                templateSequenceOrderSave(elementList);
                writeLog(OpItemEnum.SAVE.getName(), OpItemEnum.SAVE.getName() + ResultStatusEnum.SUCCESS.getName());
                this.getView().setReturnData(true);
                this.getView().returnDataToParent(true);
                getView().close();
                break;
            case "btncancel":
                // The method returns true when every row is still at its loaded position, so
                // unchanged lists close directly and only changed ones prompt to save.
                if (templateChangedSeq(elementList)) {
                    getView().close();
                } else {
                    this.getView().showConfirm(ResManager.loadKDString("模板顺序发生了变化，是否进行保存？", "MultiViewTemplateProcess_69", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("exit_save", this));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String key = e.getCallBackId();
        if ("exit_save".equals(key)) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                // Mirrors the OK path but writes no operation log; a No answer just closes without
                // saving.
                Area area = (Area) getPage(this.getView()).seaechSign(PANEL);
                List<Element> elementList = area.getElementListList();
                if (elementList.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("没有任何数据，不需要保存。", "TemplateListOrderPopupPlugin_1", "fi-bcm-formplugin", new Object[0]));
                    getView().close();
                    return;
                }
                templateSequenceOrderSave(elementList);
                this.getView().setReturnData(true);
                this.getView().returnDataToParent(true);
                getView().close();
            } else {
                getView().close();
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Switching the model rebuilds the whole list for the new model.
        if (key.equals("model")) {
            DynamicObject modelDyn = (DynamicObject) this.getModel().getValue("model");
            if (modelDyn != null) {
                modelChange(modelDyn.getString("id"));
            }
        }
    }

    /**
     * Seeds the set with the root parent 0 so that top-level catalogs qualify, then removes 0 so
     * it is not used as a catalog id.
     */
    private Set<Long> getCatalog(DynamicObjectCollection doc) {
        Set<Long> ids = new HashSet<>();
        ids.add(0L);
        getIds(ids, doc);
        ids.remove(0L);
        return ids;
    }

    /**
     * Each pass adds catalogs whose parent is already collected and carries the rest to the next
     * pass. For A(parent 0), B(parent A) and C(parent X, not loaded), listed as B, A, C: the first
     * pass adds A, the second adds B, and the third leaves only C, so the size is unchanged and
     * recursion stops. Each recursion either shrinks the input or returns, so it terminates.
     */
    private void getIds(Set<Long> ids, DynamicObjectCollection doc) {
        Long id = null;
        Long parent = null;
        DynamicObjectCollection newDoc = new DynamicObjectCollection();
        for (DynamicObject obj : doc) {

            id = obj.getLong("id");
            parent = obj.getLong("parent");
            if (ids.contains(parent)) {
                ids.add(id);
            } else {
                newDoc.add(obj);
            }
        }
        if (doc.size() == newDoc.size()) {
            return;
        }
        getIds(ids, newDoc);
    }

    private DynamicObject[] filterVersionTemplate(DynamicObject[] adjustStatus) {
        Map<String, List<Long>> stringListMap = new HashMap<>(adjustStatus.length);
        Map<String, DynamicObject> dyCollections = new LinkedHashMap<>(adjustStatus.length);
        for (DynamicObject dynamicObject : adjustStatus) {
            List<Long> ids = new ArrayList<>(8);
            String number = dynamicObject.getString("number");
            // Keeps the highest versionnumber per number, and on a tie the later row wins.
            // LinkedHashMap keeps the position where a number first appeared, so the saved order
            // is preserved. Example: T1 v1 (id 10) and T1 v2 (id 11) keep id 11.
            if (!dyCollections.containsKey(number) || dyCollections.get(number).getInt("versionnumber") <= dynamicObject.getInt("versionnumber")) {
                dyCollections.put(number, dynamicObject);
            }
            // Collects every id per number regardless of version, so T1 maps to [10, 11] and all
            // versions can be re-sequenced together.
            if (stringListMap.containsKey(number)) {
                stringListMap.get(number).add(dynamicObject.getLong("id"));
            } else {
                ids.add(dynamicObject.getLong("id"));
                stringListMap.put(number, ids);
            }
        }
        if (!dyCollections.isEmpty()) {
            adjustStatus = dyCollections.values().toArray(new DynamicObject[0]);
        }
        if (!stringListMap.isEmpty()) {
            this.getPageCache().put(NUMBER_LIST, JSONObject.toJSONString(stringListMap));
        }
        return adjustStatus;
    }

    /**
     * Sequence is the 1-based current position. Example: rows [T2, T1] where T1 has ids 10 and 11
     * give T2 sequence 1, and ids 10 and 11 both sequence 2.
     */
    private void templateSequenceOrderSave(List<Element> elementList) {
        DynamicObject entity = null;
        String stringListMap = this.getPageCache().get(NUMBER_LIST);
        // the number list is only cached when more than one template was loaded
        @SuppressWarnings("unchecked") Map<String, Object> hashMap = stringListMap == null ? new HashMap<String, Object>()
                : (Map<String, Object>) SerializationUtils.fromJsonString(stringListMap, HashMap.class);
        List<DynamicObject> notVersionTemplate = new ArrayList<>(hashMap.size());
        Map<String, String> idSequenceMap = new HashMap<>(elementList.size());
        for (int i = 0; i < elementList.size(); i++) {
            entity = BusinessDataServiceHelper.newDynamicObject("bcm_templateentity");
            Element obj = elementList.get(i);
            Long templateId = Long.valueOf(obj.getUserObject("template_number_id").toString());
            int sequence = i + 1;
            String number = obj.getUserObject("template_number").toString();
            idSequenceMap.put(Long.toString(templateId), Integer.toString(sequence));
            // Fans out to every version id only when the cached list has more than one id;
            // otherwise only the displayed row's id is updated.
            if (hashMap.containsKey(number) && (hashMap.get(number) instanceof List && ((List<?>) hashMap.get(number)).size() > 1)) {
                for (Long id : (List<Long>) hashMap.get(number)) {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_templateentity");
                    dynamicObject.set("id", id);
                    dynamicObject.set("sequence", sequence);
                    notVersionTemplate.add(dynamicObject);
                }
            } else {
                entity.set("id", templateId);
                entity.set("sequence", sequence);
                notVersionTemplate.add(entity);
            }
        }
        OperateOption op = OperateOption.create();
        // Only sequence is set on these objects, and the option asks the save not to update the
        // modification date.
        op.setVariableValue("updateModifyDate", "false");
        SaveServiceHelper.update(notVersionTemplate.toArray(new DynamicObject[notVersionTemplate.size()]), op);
        List<Long> ids = notVersionTemplate.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        // Cached template data for the model is cleared for each id whose sequence was written.
        TemplateServiceHelper.removeTemplateModelCacheByIds(getModelId(), ids.toArray());
        // The id-to-sequence map is also put into the page cache.
        getPageCache().put(idSequenceMap);
    }

    private boolean templateChangedSeq(List<Element> elementList) {
        for (int i = 0; i < elementList.size(); i++) {
            // Returns false at the first row whose loaded seq differs from its current 1-based
            // position; an empty list returns true.
            if (Long.parseLong(elementList.get(i).getUserObject("seq").toString()) != (i + 1)) {
                return false;
            }
        }
        return true;
    }

}
