/*
 * Drives a preview dialog that asks the user to pick one member for each dimension a disclosure
 * template uses, then generates the report URL for the parent form. afterCreateNewData looks up
 * the template's dimensions and builds one member-picker field per dimension. It also stores the
 * model id, the model type, the template dimension map and a field-to-dimension-id map in the page
 * cache, the two maps as JSON. onGetControl, beforeF7Select and click all read those cache entries
 * back, so they depend on afterCreateNewData having run first. beforeF7Select narrows each picker
 * to the template's members of that dimension. click checks that every picker is filled, generates
 * the URL, returns it to the parent and closes the dialog.
 */
package kd.fi.bcm.formplugin.disclosure.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.disclosure.enums.DmDimMemberEntityEnum;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.BaseEditElement;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.disclosure.util.DmReportGenerateHelper;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;

public class ReportPreviewEditPlugin extends AbstractBaseDMFormPlugin implements DynamicPage {

    /**
     * MODEL and TEMPLATE are the custom-parameter keys the opener passes; MODELTYPE is both the
     * field read from fidm_model and the page-cache key for its value.
     */
    private static final String MODEL = "modelId";
    private static final String MODELTYPE = "modeltype";
    private static final String TEMPLATE = "templateId";
    public static final String ENTITYNAME = "entity";
    /**
     * Page-cache keys for the two JSON maps built in afterCreateNewData and read by the later
     * handlers.
     */
    public static final String DIMF7MAP = "dimf7map";
    public static final String TEMPLATEDIMMAP = "templatedimmap";

    @Override
    public void registerListener(java.util.EventObject e) {
        // Only the preview button gets a click listener; the picker fields are wired up in
        // onGetControl instead.
        this.addClickListeners(new String[]{"btnpreview"});
    }

    @Override
    public void afterCreateNewData(java.util.EventObject e) {
        // The casts assume the opener passed both ids as Long values.
        Long templateId = (Long) this.getView().getFormShowParameter().getCustomParam(TEMPLATE);
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam(MODEL);
        DynamicObject dmmodel = BusinessDataServiceHelper.loadSingleFromCache(modelId, "fidm_model");
        String modelType = dmmodel.getString(MODELTYPE);
        // The passed model id is cached before getDMModel() is called, then replaced by the id of
        // the model that call returns; later reads of KEY_MODEL_ID see the replaced value.
        getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        DynamicObject DMMModel = getDMModel();
        getPageCache().put("KEY_MODEL_ID", DMMModel.getString("id"));
        getPageCache().put(MODELTYPE, modelType);

        //维度成员组合F7过滤条件,组合为 "dimension/dim number/dim name/dim entity name"
        Map<String, Set<Long>> templateDimMap = new LinkedHashMap<>(16);
        // Each key holds four slash-separated parts, and each value holds the member ids the
        // template allows for that dimension; the LinkedHashMap keeps the helper result's
        // iteration order, so the fields are built in that order.
        templateDimMap.putAll(DmSingleF7ServiceHelper.getTemplateDimKey(templateId, DMMModel.getLong("id"), modelType));
        getPageCache().put(TEMPLATEDIMMAP, SerializationUtils.toJsonString(templateDimMap));

        // 创建页面信息
        Area area = new Area("flexpanelap");
        Page page = new Page();
        //F7字段与维度成员组合 fieldKey  dimNumber->dimId
        Map<String, Long> dimF7Map = new LinkedHashMap<>(templateDimMap.size());
        int index = 1;
        // For a key "12/Period/Period/e", dimensionId is 12, the field key is "Period", the label
        // is "Period", and dimF7Map gets "period" -> 12. A key with fewer than four parts would
        // make the array indexes throw.
        for (Map.Entry<String, Set<Long>> entry : templateDimMap.entrySet()) {
            // 获内容及字段信息
            String dimKey = entry.getKey();
            String[] splitDimKey = dimKey.split("/");
            Long dimensionId = LongUtil.toLong(splitDimKey[0]);
            String dimNumber = splitDimKey[1];
            String dimName = splitDimKey[2];
            String entityName = splitDimKey[3];

            // Lowercased because click reads the field values by the lowercase number, and
            // onGetControl looks up the dimension id in this map by control key.
            dimF7Map.put(dimNumber.toLowerCase(), dimensionId);

            //创建字段
            BaseEditElement baseEdit = new BaseEditElement(dimName, dimNumber, entityName);
            //构建样式
            DmSingleF7ServiceHelper.BuildF7StyleForPreview(baseEdit, index);
            index++;
            area.addElement(baseEdit);
        }
        getPageCache().put("dimf7map", SerializationUtils.toJsonString(dimF7Map));
        page.addArea(area);
        // setPage stores the page on the view; onGetControl and its null check read it back
        // through getPage.
        setPage(this.getView(), page);
        page.updatePage(this.getView());
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // 获取页面信息
        if (getPage(this.getView()) != null) {
            Element c = getPage(this.getView()).findElementBySign(e.getKey());
            if (c != null) {
                // 当前绑定的维度
                Map<String, Long> f7DimMap = (Map<String, Long>) SerializationUtils.fromJsonString(getPageCache().get(DIMF7MAP), Map.class);
                // A key missing from the cached map gives a null dimension id, which is passed on
                // to the picker factory.
                Long dimId = f7DimMap.get(e.getKey());
                String modelType = getPageCache().get(MODELTYPE);
                // 构造绑定F7 
                BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBaseDataEditSingleMemberF7Dm(this.getView(), this.getModel(), LongUtil.toLong(getPageCache().get("KEY_MODEL_ID")), dimId, e.getKey(), null, false, SingleF7TypeEnum.DM, false, Integer.parseInt(modelType));
                f7.setDisplayProp("name");
                // Registering this plugin as the listener routes each picker's selection through
                // beforeF7Select below.
                f7.addBeforeF7SelectListener(this);
                // 绑定控件
                e.setControl(f7);
            }
        }

    }

    @Override
    public void click(java.util.EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btnpreview".equals(key)) {
            //获取维度成员组合F7过滤条件
            Map<String, Set<Long>> templateDimMap = (Map<String, Set<Long>>) SerializationUtils.fromJsonString(getPageCache().get(TEMPLATEDIMMAP), Map.class);
            Map<String, DynamicObject> keyValue = new HashMap<>(16);
            // 遍历f7模型类型
            for (String F7Key : templateDimMap.keySet()) {
                String[] F7Split = F7Key.split("/");
                String F7Number = F7Split[1];
                String F7Name = F7Split[2];
                // 不能为空
                if (this.getModel().getValue(F7Number.toLowerCase()) == null) {
                    BasedataEdit f7 = (BasedataEdit) this.getControl(F7Number.toLowerCase());
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("%s不能为空。", "ReportPreviewEditPlugin_1", "fi-bcm-formplugin", new Object[0]), F7Name));
                    return;
                }
                // 绑定到维度上 来过滤模板中的维度
                keyValue.put(F7Number.toLowerCase(), (DynamicObject) this.getModel().getValue(F7Number.toLowerCase()));
            }

            // 获取报告URL
            String url = "";
            // When the parent is the report-design form, only the chapter given in the "chapter"
            // parameter is generated; under any other parent the whole template is generated.
            if (this.getView().getParentView().getFormShowParameter().getFormId().equals("fidm_reportdesign")) {
                url = DmReportGenerateHelper.generateReportOfChapter((Long) this.getView().getFormShowParameter().getCustomParam(MODEL), (Long) this.getView().getFormShowParameter().getCustomParam(TEMPLATE), getPageCache().get(DIMF7MAP), getPageCache().get(MODELTYPE), keyValue, (Long) this.getView().getFormShowParameter().getCustomParam("chapter"));
            } else {
                url = DmReportGenerateHelper.generateReport((Long) this.getView().getFormShowParameter().getCustomParam(MODEL), (Long) this.getView().getFormShowParameter().getCustomParam(TEMPLATE), getPageCache().get(DIMF7MAP), getPageCache().get(MODELTYPE), keyValue);
            }
            // 回传到父页面
            returnDataToParent(url);
            // The URL is handed to the parent before the dialog closes.
            this.getView().close();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        // 维度成员过滤组合
        Map<String, Set<Long>> templateDimMap = (Map<String, Set<Long>>) SerializationUtils.fromJsonString(getPageCache().get(TEMPLATEDIMMAP), Map.class);
        // 当前f7的key，映射templateDimMap
        String dimKey = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        Map<String, Long> f7DimMap = (Map<String, Long>) SerializationUtils.fromJsonString(getPageCache().get(DIMF7MAP), Map.class);
        // The period picker cannot open before a scenario is chosen, but only when the form has a
        // scenario field; the business exception stops the selection.
        if ("period".equals(dimKey) && f7DimMap.containsKey("scenario") && this.getModel().getValue("scenario") == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择情景。", "ReportPreviewEditPlugin_0", "fi-bcm-formplugin", new Object[0]));
        } else {
            String modelType = getPageCache().get(MODELTYPE);
            Long dimId = 0L;
            //获取过滤条件
            Long modelid = LongUtil.toLong(getPageCache().get("KEY_MODEL_ID"));
            // Every picker is limited to members of the cached model; the dimension and member-id
            // conditions are added only when a template entry matches.
            QFilter qFilter = new QFilter("model", "=", modelid);
            // Finds the template entry whose number equals the control key exactly
            // (case-sensitive). It adds that entry's dimension and, when the set is non-empty, its
            // member ids; an empty set allows any member of that dimension in the model.
            for (Map.Entry<String, Set<Long>> templateDim : templateDimMap.entrySet()) {
                String templatMapKey = templateDim.getKey();
                String[] splitDimKey = templatMapKey.split("/");
                String dimNumber = splitDimKey[1];
                dimId = LongUtil.toLong(splitDimKey[0]);
                if (!dimKey.equals(dimNumber)) {
                    continue;
                }
                Set<Long> memberList = new HashSet(16);
                memberList.addAll(templateDim.getValue());
                if (memberList.size() != 0) {
                    qFilter.and(new QFilter("id", "in", memberList));
                }
                qFilter.and(new QFilter("dimension", "=", dimId));
                break;
            }

            ((BasedataEditSingleMemberF7) beforeF7SelectEvent.getSource()).setCustomFilter(qFilter);
            List<QFilter> filterList = new ArrayList(1);
            filterList.add(qFilter);
            //屏蔽特殊成员
            if (DmDimMemberEntityEnum.BCM_YEAR.getNumber().equalsIgnoreCase(dimKey)) {
                filterList.add(new QFilter("number", "!=", "LastYear").and(new QFilter("number", "!=", "CurrentYear")));
            } else if (DmDimMemberEntityEnum.BCM_PERIOD.getNumber().equalsIgnoreCase(dimKey)) {
                filterList.add(new QFilter("number", "!=", "LastPeriod").and(new QFilter("number", "!=", "CurrentPeriod")));
            }
            //对于bcm模型，去掉无权限的成员过滤
            if ("1".equals(modelType)) {
                // 成员权限
                DynamicObject dim = BusinessDataServiceHelper.loadSingleFromCache(dimId, "bcm_dimension");
                String oriEntity = dim.getString("memberform");
                Set<Long> hasPermIds = MemberPermHelper.getReadAndWritePermissionIds(oriEntity, dimId, modelid);
                filterList.add(new QFilter("id", "in", hasPermIds));
            }
            beforeF7SelectEvent.setCustomQFilters(filterList);
        }
    }

    @Override
    public void afterBindData(java.util.EventObject e) {
    }

    /**
     * Looks up one epm_model by a fixed shownumber and returns its id.
     */
    private Long getEPMModel() {
        String selectField = "id";
        QFilter qFilter = new QFilter("shownumber", "=", "you");
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", selectField, new QFilter[]{qFilter});
        return model.getLong("id");
    }

    /**
     * Builds a template-style map from a fixed list of dimension numbers instead of from a
     * template. modeltype "1" selects the first list and any other value selects the second.
     */
    private Map<String, Set<Long>> initPageTest(Long templateId, Long modelId, String modeltype) {
        Map<String, Set<Long>> templateMap = new HashMap<>(16);
        String selectField = "id,number,name,membermodel";
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("model", "=", modelId));
        List<String> numberList = new ArrayList<>();
        if (modeltype.equals("1")) {
            numberList.add("Entity");
            numberList.add("Scenario");
            numberList.add("Year");
            numberList.add("Period");
            numberList.add("Currency");
            numberList.add("AuditTrail");
            numberList.add("ChangeType");
            numberList.add("InternalCompany");
        } else {
            numberList.add("Version");
            numberList.add("Datatype");
            numberList.add("Entity");
            numberList.add("Budgetperiod");
            numberList.add("Currency");
            numberList.add("ChangeType");
            numberList.add("InternalCompany");
            numberList.add("Metric");
        }
        qfBuilder.add(new QFilter("number", "in", numberList));
        DynamicObject[] dimList = null;
        // The dimension table is epm_dimension only for model type "2"; every other value,
        // including "1", reads bcm_dimension.
        if ("2".equals(modeltype)) {
            dimList = BusinessDataServiceHelper.load("epm_dimension", selectField, qfBuilder.toArray());
        } else {
            dimList = BusinessDataServiceHelper.load("bcm_dimension", selectField, qfBuilder.toArray());
        }
        for (DynamicObject dim : dimList) {
            String dimId = dim.getString("id");
            String dimNum = dim.getString("number");
            String dimName = dim.getString("name");
            String dimEName = dim.getString("membermodel");
            // Keys use the same id/number/name/entity layout that afterCreateNewData and
            // beforeF7Select split, with the number lowercased; each set stays empty, which
            // beforeF7Select treats as no member restriction.
            String dimKey = dimId + "/" + dimNum.toLowerCase() + "/" + dimName + "/" + dimEName;
            Set<Long> memberList = new HashSet<>();
            templateMap.put(dimKey, memberList);
        }

        return templateMap;
    }

}
