/*
 * Turns a selected area of a disclosure template into a reusable component. The dialog is
 * prefilled from the caller's custom parameters. On confirm it checks the input, saves a
 * bcm_component_info record holding the serialized sheet slice, stores its permission class and
 * registers a matching module under the disclosure system of the current model. That disclosure
 * system id comes from getFidmmodel, which queries it again on every call. The catalog filter, the
 * permission class filter, the page enabling and the save all depend on that id. The dialog closes
 * and returns "true" to its parent only when every check passes.
 */
package kd.fi.bcm.formplugin.disclosure.template;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.disclosure.design.ReportDatasetHelper;
import kd.fi.bcm.spread.domain.view.Sheet;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 控件编辑界面插件
 */
public class ComponentEditPlugin extends AbstractBaseFormPlugin {

    /**
     * Field key of the permission class picker; the same key is used to read the chosen class when
     * saving.
     */
    private static String PERMCLASS="permclass";
    /**
     * Key handed to the permission class helpers to name the disclosure system the classes belong
     * to.
     */
    private static String FIDMMODEL="fidmmodel";

    @Override
    public void initialize() {
        super.initialize();
        BasedataEdit catalog = (BasedataEdit) this.getControl("catalog");
        // Each time the catalog picker opens, one filter is built and applied to both the list
        // rows and the tree, so the tree cannot show catalogs the list hides.
        catalog.addBeforeF7SelectListener(e -> {
            QFilter qf = new QFilter("model.model", "=", this.getModelId());
            qf.and("catalogtype", "in", Arrays.asList("0", "1"));
            addModuleCataLogPermFilter(qf);
            e.addCustomQFilter(qf);
            ((ListShowParameter) e.getFormShowParameter()).getTreeFilterParameter().setQFilters(Collections.singletonList(qf));
        });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_cancel", "btn_confrim");
        BasedataEdit permClass= (BasedataEdit) this.getView().getControl(PERMCLASS);
        // Limits the permission class picker to the current disclosure system; when none exists,
        // getFidmmodel yields null and that null is passed on as is.
        PermClassEntityHelper.setPermClassFilter(permClass, getFidmmodel(), FIDMMODEL);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.initPageData();
    }

    private void initPageData() {
        // The template field is locked after being set, so the component stays bound to the
        // template the dialog was opened from.
        this.getView().getModel().setValue("selectedarea", this.getFormCustomParam("selectedarea"));
        this.getView().getModel().setValue("template", this.getFormCustomParam("templateId"));
        this.getView().setEnable(false, "template");
        // With no disclosure system there is nothing to pick catalogs from, and confirming then
        // stops at the first check in saveComponentInfo.
        if (Objects.isNull(getFidmmodel())) {
            this.getView().setEnable(false,"catalog");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "btn_confrim":
                // On any failed check the dialog stays open so the user can correct the input.
                if (this.saveComponentInfo()) {
                    this.getView().close();
                }
                break;
            case "btn_cancel":
                this.getView().close();
                break;
            default:
        }
    }

    /**
     * Checks run in order: disclosure system exists, then number, name and catalog are filled,
     * then the number is unused; each failure shows a message and returns false before anything is
     * written.
     */
    private boolean saveComponentInfo() {
        // 信息保存
        Long fidmmodelId = this.getFidmmodel();
        if (Objects.isNull(fidmmodelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("对应披露体系不存在，请先创建披露体系。","ComponentEditPlugin_1","fi-bcm-formplugin", new Object[]{}));
            return false;
        }
        if (this.getModel().getValue("number") == null || this.getModel().getValue("name") == null || this.getModel().getValue("catalog") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写必填项。","ComponentEditPlugin_2","fi-bcm-formplugin", new Object[]{}));
            return false;
        } else if (this.checkFidmModuleNumber(fidmmodelId, (String) this.getModel().getValue("number"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("编码重复。","ReportDesignPlugin_22","fi-bcm-formplugin", new Object[]{}));
            return false;
        }else{
            // sheet序列化
            Sheet sheet = ObjectSerialUtil.deSerializedBytes((String) this.getFormCustomParam("sheet"));
            DynamicObject info = BusinessDataServiceHelper.newDynamicObject("bcm_component_info");
            info.set("template", this.getFormCustomParam("templateId"));
            info.set("selectedarea", this.getFormCustomParam("selectedarea"));
            info.set("number", this.getModel().getValue("number"));
            info.set("name", this.getModel().getValue("name"));
            info.set("permclass",this.getModel().getValue("permclass") );
            info.set("description", this.getModel().getValue("description"));
            info.set("catalog", this.getModel().getValue("catalog") == null ? 0L : this.getModel().getValue("catalog"));
            // The custom parameter "sheet" is first decoded from its string form into a Sheet and
            // then stored here re-encoded as Base64 text.
            info.set("slice", SerializationUtils.serializeToBase64(sheet));
            info.set("model", this.getModelId());
            // The component is saved before its permission class and module are written; the
            // module map later reads the component's id and permclass id.
            SaveServiceHelper.save(new DynamicObject[]{info});

            PermClassEntityHelper.savePermClass(info,FIDMMODEL);

            // 维度组件
            saveFidmMudule (info, fidmmodelId);
            this.getView().returnDataToParent("true");
            return true;
        }
    }

    /**
     * Takes the id of the first fidm_model row whose model equals the current model, or null when
     * there is none.
     */
    private Long getFidmmodel(){
        Long fidmmodelId = null;
        // 披露体系
        QFilter filter = new QFilter("model", "=", this.getModelId());
        DynamicObjectCollection fidmmodelList = QueryServiceHelper.query("fidm_model", "id,number,name", new QFilter[]{filter});
        if (CollectionUtils.isNotEmpty(fidmmodelList)) {
            fidmmodelId = fidmmodelList.get(0).getLong("id");
        }
        return fidmmodelId;
    }

    /**
     * True when a module with this number already exists under the given disclosure system.
     */
    private boolean checkFidmModuleNumber(Long fidmmodelId, String number) {
        return QueryServiceHelper.exists("fidm_modulerepository",
                new QFilter("model", "=", fidmmodelId).and("number", "=", number).toArray());
    }

    /**
     * 模型维度保存
     *
     * @param component
     * @param fidmmodelId
     */
    private void saveFidmMudule(DynamicObject component, Long fidmmodelId) {
        // Collects the parameters for ReportDatasetHelper.saveModuleByReportSection; number, name
        // and description come from the saved component.
        Map<String, Object> moduleMap = new HashMap<>();
        moduleMap.put("fidmmodelId", fidmmodelId);
        moduleMap.put("number", component.getString("number"));
        moduleMap.put("name", component.getString("name"));
        moduleMap.put("description", component.getString("description"));

        DynamicObject catalog = (DynamicObject) this.getValue("catalog");
        // The catalog is read from the form rather than from the saved record, and its id is null
        // when no catalog is chosen.
        Long catalogId = Objects.nonNull(catalog) ? catalog.getLong("id") : null;

        moduleMap.put("catalogId", catalogId);
        moduleMap.put("permclassId", component.getLong("permclass.id") );
        moduleMap.put("componentId", component.getLong("id"));

        // 获取页面维度： Map<String, String>类型
        List<Map<String, String>> reportDims = JacksonUtils.fromJson((String) this.getFormCustomParam("pageDimension"), List.class);
        // The page dimensions arrive as JSON text in the custom parameter "pageDimension" and are
        // parsed into a list of maps before being passed on.
        moduleMap.put("reportDims", reportDims);
        ReportDatasetHelper.saveModuleByReportSection(moduleMap);
    }

    /**
     * Reads the catalog ids stored under key "1" of the fidm_modulecatalog permission map for this
     * user and disclosure system, and adds them to the given filter as a "not in" condition.
     */
    private void addModuleCataLogPermFilter(QFilter catalogBuilder) {
        Set<Long> noPermsCataLog = new HashSet<>(16);

        // 排除无权限的目录
        noPermsCataLog.addAll(PermClassEntityHelper.getFIDMPermissionMap("fidm_modulecatalog", this.getFidmmodel(), this.getUserId()).get("1"));
        // An empty set adds no condition, so no "not in" with an empty list reaches the query.
        if (noPermsCataLog.size() != 0) {
            catalogBuilder.and(new QFilter("id", "not in", noPermsCataLog));
        }
    }
}
