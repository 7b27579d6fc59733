/*
 * Edits the HW parameter record of bcm_hwparam. Choosing a model clears the form and loads that
 * model's existing record, if one exists, into the bill model. Single-member F7 pickers are set up
 * for audittrail, entity and account. The target process, defined dimension and defined member
 * pickers are limited to the current model or to the chosen dimension. Toolbar items add and
 * remove rows in two entry grids. A save closes the form only when validation succeeds, and a log
 * entry is written whether it succeeds or fails.
 */
package kd.fi.bcm.formplugin.config;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;

import org.apache.commons.collections4.map.HashedMap;

/**
 * HW参数编辑
 */
public class HWConfigEditPlugin extends AbstractBaseFormPlugin {
    /**
     * Fields that get single-member F7 pickers; getType maps entity and account to COMMON and
     * audittrail to LEAF.
     */
    private static Set<String> dimKeys = Sets.newHashSet("audittrail","entity","account");
    private static String entryentity = "entryentity";
    private static String batchentryentity = "batchentryentity";
    private static String DEFINED_ID = "definedid";
    private static String DEFINED_MEM_ID = "definedmemid";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("confirm"); // 注册点击事件
        this.addItemClickListeners("toolbarap", "advcontoolbarap");
        BasedataEdit edit = this.getControl("tragetprocess");
        edit.addBeforeF7SelectListener(this);
        BasedataEdit edit1 = this.getView().getControl(DEFINED_MEM_ID);
        edit1.addBeforeF7SelectListener(this);

        BasedataEdit edit2 = this.getView().getControl(DEFINED_ID);
        edit2.addBeforeF7SelectListener(this);
    }

    /**
     * 初始化事件
     *
     */
    @Override
    public void initialize() {
        // Builds the field-to-type map and passes it to initSingleMemberF7, which uses it to set
        // up the member pickers.
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        asMapF7toType(new ArrayList<>(dimKeys), SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
    }

    @Override
    public void asMapF7toType(List<String> dimKeys, SingleF7TypeEnum type,
                              Map<String, SingleF7TypeEnum> map) {
        // Each key gets the type returned by getType; a repeated key overwrites its earlier entry.
        dimKeys.forEach(k -> map.put(k, getType(k, type)));
    }

    /**
     * 公司、科目使用普通选择类型，其余维度使用传入的类型
     */
    public SingleF7TypeEnum getType(String key, SingleF7TypeEnum type) {
        // Example: ("audittrail", LEAF) returns LEAF, while ("entity", LEAF) returns COMMON.
        if (key.equals("entity") || key.equals("account")) {
            return SingleF7TypeEnum.COMMON;
        } else {
            return type;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        boolean issuccess = e.getOperationResult().getValidateResult().isSuccess();
        // Only the save operation is handled: on success the form closes and a success log is
        // written, on failure only a failure log is written.
        if(issuccess && "save".equals(e.getOperateKey())){
            this.getView().close();
            this.writeLog(ResManager.loadKDString( "新增保存", "HWConfigEditPlugin_0", "fi-bcm-formplugin",new Object[0]  ), ResManager.loadKDString( "新增保存成功", "HWConfigEditPlugin_1", "fi-bcm-formplugin",new Object[0] ));
        } else if ("save".equals(e.getOperateKey())) {
            this.writeLog(ResManager.loadKDString( "新增保存", "HWConfigEditPlugin_0", "fi-bcm-formplugin",new Object[0]  ), ResManager.loadKDString( "新增保存失败", "HWConfigEditPlugin_2", "fi-bcm-formplugin",new Object[0] ));
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key){
            case "addrow":
                this.getModel().createNewEntryRow(entryentity);
                break;
            case "deleterow":
                int nameRowCount = this.getModel().getEntryRowCount(entryentity);
                // Removes the last row: with 3 rows, index 2 is deleted.
                this.getModel().deleteEntryRow(entryentity,nameRowCount - 1 );
                break;
            case "add":
                this.getModel().createNewEntryRow(batchentryentity);
                break;
            case "delete":
                Control control = this.getControl(batchentryentity);
                // Removes every row selected in the batch grid at once.
                int[] selectRows = ((EntryGrid) control).getSelectRows();
                this.getModel().deleteEntryRows(batchentryentity,selectRows);
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if("model".equals(name)){
            // The form is cleared first, so if the new model has no record it stays blank instead
            // of keeping the old model's values.
            this.clearData();
            QFBuilder builder = new QFBuilder("model",  "=",getModelId());
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bcm_hwparam",
                    "id,model,type,issrc,istarg,isscheme,isview,entryentity.id,entryentity.srcprocess,entryentity.tragetprocess,entryentity.Seq,entryentity.EntryID,audittrail",
                    builder.toArray());
            if (dynamicObjects != null && dynamicObjects.length > 0) {
                ((BillModel) this.getModel()).load(dynamicObjects[0].getPkValue());
                this.getView().updateView();
            }
        }
        if (DEFINED_ID.equals(name)){
            // A member chosen for the old dimension is cleared, because the member picker is
            // filtered by the defined dimension.
            this.getModel().setValue(DEFINED_MEM_ID,null);
        }


    }

    /**
     * 清除数据
     */
    private void clearData(){
        // Resets the flags and both grids while the model field keeps its value.
        this.getModel().setValue("type",null);
        this.getModel().setValue("issrc",null);
        this.getModel().setValue("istarg",null);
        this.getModel().setValue("isscheme",null);
        this.getModel().deleteEntryData(entryentity);
        this.getModel().deleteEntryData(batchentryentity);
        this.getModel().setValue(DEFINED_MEM_ID,null);
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        if(((BasedataEdit)event.getSource()).getKey().equals("tragetprocess")){
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            QFilter filter = new QFilter("model",QCP.equals,this.getModelId());
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }
        if (((BasedataEdit) event.getSource()).getKey().equals(DEFINED_MEM_ID)) { // 过滤条件
            DynamicObject defined = (DynamicObject) this.getModel().getValue(DEFINED_ID);
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();

            // 1=1 is a neutral starting point; with no dimension chosen, 1=-1 makes the list
            // empty, otherwise it shows members of the chosen dimension.
            QFilter filter = new QFilter("1",QCP.equals, "1");
            if (null == defined) {
                filter.and("1",QCP.equals, -1);
            } else {
                filter.and("dimension",QCP.equals,defined.getString("id"));
            }
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }
        if (((BasedataEdit) event.getSource()).getKey().equals(DEFINED_ID)) { // 过滤条件
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            // Only non-system dimensions (issysdimension 0) of the current model can be chosen.
            QFilter filter = new QFilter("model.id",QCP.equals, this.getModelId());
            filter.and("issysdimension",QCP.equals, 0);
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }
    }
    @Override
    protected void initBasedataEditSingleMemberF7(String f7Key, BasedataEditSingleMemberF7 f7) {
        // The entity picker gets enableScheme set to false, and a two-slot map is created first
        // when it has no custom data.
        if (f7Key.equalsIgnoreCase("entity")){
            Object customData = f7.getCustomData();
            if (customData == null){
                customData = new HashedMap(2);
            }
            ((Map)customData).put("enableScheme", false);
            f7.setCustomData((Map<String, Object>) customData);
        }
    }
}
