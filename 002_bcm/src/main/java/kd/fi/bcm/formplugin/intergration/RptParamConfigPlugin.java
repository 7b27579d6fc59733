/*
 * Edits the CM018 configuration record of the current model: a check-report switch plus an entry
 * grid of organization members, each with a range value. On bind, it fills each row's pid from a
 * lookup of defined properties and loads the stored switch. New data takes its number, name and
 * description from ConfigEnum. The add-row button opens a modal member picker, and its
 * "selectmember" callback merges the returned rows into the grid. Saving writes the switch to
 * bcm_configsetting and then invokes the form's save operation, which runs the range check in
 * beforeDoOperation.
 */
package kd.fi.bcm.formplugin.intergration;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * @Description 集成相关配置设置
 */
public class RptParamConfigPlugin extends AbstractBaseFormPlugin{
    private static final String ENTITY = "entity";
    private static final String RANGE_VALUE = "rangevalue";
    private static final String CHECK_REPORT = "checkreport";
    /**
     * Key of the entry grid of chosen organization members, also used as its entry entity name.
     */
    public static final String SELECT_ORG_ENTITY_ID = "dentity";
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The entry block runs only when the form's model defines the dentity property.
        if(getModel().getProperty(SELECT_ORG_ENTITY_ID)!=null){
            // Each row's oid must be a numeric string, as it is parsed to Long for the lookup.
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(SELECT_ORG_ENTITY_ID);
            // 为自定义属性成员回填所属属性id
            Set<Long> collect = entryEntity.stream()
                    .map(entity -> Long.parseLong(entity.getString("oid"))).collect(Collectors.toSet());
            List<DynamicObject> definedDynamicObjects =QueryMemberDetailsHelper.getDefinedPropertyByIds(collect);
            // Maps each defined-property member id to its owning property id; Collectors.toMap
            // throws IllegalStateException if the same id appears twice.
            Map<String, String> id2PidMap = definedDynamicObjects.stream()
                    .collect(Collectors.toMap(dy -> dy.getString("id"), dy -> dy.getString("propertyid.id")));
            // Rows whose oid is not a defined-property member keep their current pid.
            for (int i = 0; i < entryEntity.size(); i++) {
               String pid = id2PidMap.get(entryEntity.get(i).getString("oid"));
               if (null != pid) {
                 getModel().setValue("pid", pid, i);
               }
            }
            //重置为false
            getModel().setDataChanged(false);
            DynamicObject cm018Info = getCM018Info();
            // The stored config is read as a boolean, so a stored "1" shows the switch on.
            getModel().setValue(CHECK_REPORT,cm018Info.getBoolean("config"));

        }
        // View mode hides saving and disables the whole panel; edit mode locks only the identity
        // fields and the model.
        if (OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
            this.getView().setVisible(false, "btnsave");
            this.getView().setEnable(false, "flexpanelap");
        }
        if (OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())) {
            this.getView().setEnable(false, "number");
            this.getView().setEnable(false, "name");
            this.getView().setEnable(false, "description");
            this.getView().setEnable(false, "model");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new record is always the CM018 setting, bound to the current model.
        ConfigEnum configDataByNumber = ConfigEnum.getConfigDataByNumber("CM018");
        getModel().setValue("number", configDataByNumber.getNumber());
        getModel().setValue("name", configDataByNumber.getName());
        getModel().setValue("description", configDataByNumber.getDescription());
        getModel().setValue("model", getModelId());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //绑定事件
        this.addClickListeners("addrow", "deleterow", "btnsave");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent){
        super.beforeF7Select(beforeF7SelectEvent);
        // The model id comes from the form's custom parameters, not from the page cache written in
        // showSelectOrgView.
        Long modelId = (Long) this.getFormCustomParam("KEY_MODEL_ID");
        QFilter qFilter = new QFilter("model", "=", modelId);
        // The Scenario dimension is excluded from the F7 list for this model.
        qFilter.and("number", "!=", SysDimensionEnum.Scenario.getNumber());
        beforeF7SelectEvent.getCustomQFilters().add(qFilter);

    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Keys other than the three registered buttons fall through with no action.
        switch (key) {
        case "btnsave":
            save();
            break;
        case "addrow":
            showSelectOrgView();
            break;
        case "deleterow":
            deleteOrgMember();
            break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        DynamicObjectCollection olddoc = getModel().getEntryEntity(SELECT_ORG_ENTITY_ID);
        // Only the member picker's callback is handled; null return data means the picker closed
        // without a choice.
        switch (actionId) {
        case "selectmember":
            if (e.getReturnData() != null) {
                DynamicObjectCollection newdoc = (DynamicObjectCollection) e.getReturnData();
                selectOrgMember(olddoc, newdoc);
            }
        default:
            break;
        }
    }


    /**
     * 组织维的成员选好放到选择组织中
     *
     * @param olddoc 原来的分录
     * @param newdoc 选择后的分录
     */
    private void selectOrgMember(DynamicObjectCollection olddoc, DynamicObjectCollection newdoc) {
        IDataModel model = getModel();

        boolean isexist = false;
        Set<Integer> list = new HashSet<>(16);
        // The rows selected before the merge are captured now so they stay selected afterwards.
        EntryGrid eg = this.getControl(SELECT_ORG_ENTITY_ID);
        int[] rows = eg.getSelectRows();
        // Returned rows are read by position: 2 num, 3 entity, 4 oid, 5 range value, 6 pid.
        for (DynamicObject newone : newdoc) {
            isexist = false;
            for (DynamicObject oldone : olddoc) {
                // A row counts as a duplicate only if both oid and range match, so the same member
                // with range "90" beside an existing "110" row still gets a new row.
                if (newone.get(4).equals(oldone.get("oid"))
                        && newone.get(5).equals(oldone.get(RANGE_VALUE))) {
                    isexist = true;
                    break;
                }
            }
            if (!isexist) {
                int index = model.createNewEntryRow(SELECT_ORG_ENTITY_ID);
                model.setValue(ENTITY, newone.get(3), index);
                model.setValue(RANGE_VALUE, newone.get(5), index);
                model.setValue("oid", newone.get(4), index);
                model.setValue("pid", newone.get(6), index);
                model.setValue("num", newone.get(2), index);
                list.add(index);
            }
        }
        // The grid selection becomes the union of the newly added rows and the earlier selection.
        for (int t : rows) {
            list.add(t);
        }
        // With nothing added and nothing selected, the grid selection is left untouched.
        if (list.size() == 0) {
            return;
        }
        // The set is copied into an array; its iteration order is not sorted, so the focused row,
        // rows[0], is whichever index the HashSet yields first.
        rows = new int[list.size()];
        int index = 0;

        for (Integer row : list) {
            rows[index++] = row;
        }
        eg.selectRows(rows, rows[0]);
    }



    /**
     * 弹出成员选择表单
     */
    private void showSelectOrgView() {
        long modelId = getModelId();
        // The model id is stored in the page cache as a string.
        this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_mulmemberf7base_dis");

        // The picker is told which dimension to list through the "dimension" custom parameter,
        // here "1".
        formShowParameter.setCustomParam("dimension", "1");
        formShowParameter.setCaption(ResManager.loadKDString("成员选择 - 组织",
                    "RptParamConfigPlugin_0", "fi-bcm-formplugin", new Object[0]));

        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Closing the modal returns to closedCallBack with action id "selectmember".
        CloseCallBack closeCallBack = new CloseCallBack(this, "selectmember");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }


    /**
     * 删除行数据
     */
    private void deleteOrgMember() {
        EntryGrid eg = this.getControl(SELECT_ORG_ENTITY_ID);
        // Selection is read from the entry state; with none, a tip is shown and no rows are
        // deleted.
        int[] row = eg.getEntryState().getSelectedRows();
        if (row.length < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "RptParamConfigPlugin_1", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        this.getModel().deleteEntryRows(SELECT_ORG_ENTITY_ID, row);
    }

    private void save() {
        // The switch value is unboxed in the if below.
        Boolean checkReport = (Boolean)getModel().getValue(CHECK_REPORT);
        // Loads the CM018 record of this model with the fields it updates.
        QFBuilder qfBuilder = new QFBuilder("number", "=", "CM018").add("model", "=", this.getModelId());
        DynamicObject dy = BusinessDataServiceHelper.loadSingle("bcm_configsetting", "id,config,number,modifytime,modifier", qfBuilder.toArray());
        // The config field stores the switch as the string "1" or "0".
        if (checkReport) {
            dy.set("config", "1");
        }else {
            dy.set("config", "0");
        }
        // The config record is written first; the form's own save runs after it through
        // invokeOperation.
        dy.set("modifytime", TimeServiceHelper.now());
        dy.set("modifier", getUserId());
        SaveServiceHelper.update(dy);
        // Clearing the changed flag before save and close keeps the close from asking about
        // unsaved changes.
        getModel().setDataChanged(false);
        getView().invokeOperation("save");
        getView().getParentView()
                .showSuccessNotification(ResManager.loadKDString("保存成功", "RptParamConfigPlugin_7", "fi-bcm-formplugin", new Object[0]));
        getView().close();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The check runs before every operation on the form, not only save.
        beforeSaveCheck();
    }

    private void beforeSaveCheck() {
        // 自定义属性不能设置范围。
        DynamicObjectCollection dentity = getModel().getEntryEntity("dentity");
        for (int i = 0; i < dentity.size(); i++) {
            // A row with a non-blank pid may not use range "110" or "90"; for example, the third
            // row (i = 2) fails with a message naming row 3 and that row's entity.
            if (!getModel().getValue("pid", i).toString().trim().isEmpty() && (getModel().getValue(RANGE_VALUE, i).equals("110") || getModel().getValue(RANGE_VALUE, i).equals("90"))) {
                throw new KDBizException(String.format(
                    ResManager.loadKDString("第%1$s行，组织【%2$s】为自定义属性，不能选择【所有_仅明细成员】或【所有_仅非明细成员】范围",
                        "RptParamConfigPlugin_2", "fi-bcm-formplugin", new Object[0]),
                    i + 1, getModel().getValue(ENTITY, i)));
            }
        }
    }

    /**
    * @Description 校验当前用户是否有该体系的管理权限
    * @param searchmodel 体系
    * @return 有权限返回true
    */
    private boolean checkModelPermByUserId(DynamicObject searchmodel) {
        // With no model given, a tip is shown and false is returned.
        if (searchmodel == null) {
            this.getView().showTipNotification(ResManager.loadKDString("体系参数不能为空。", "RptParamConfigPlugin_3", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        // Permission is looked up by the model's masterId, among the users listed in bcm_modelperm
        // entries.
        QFilter qFilter = new QFilter("model", "=", searchmodel.getLong("masterId"));
        DynamicObjectCollection dyc = QueryServiceHelper.query("bcm_modelperm", "modelpermentry.eusers", qFilter.toArray());
        // When no listed user equals the current user, the model's name is fetched only to build
        // the refusal tip.
        if (!dyc.stream().anyMatch(d -> d.getLong("modelpermentry.eusers") == getUserId())) {
            QFilter nameFilter = new QFilter("masterId", "=", searchmodel.getLong("masterId"));
            DynamicObject dy = QueryServiceHelper.queryOne("bcm_model", "name", nameFilter.toArray());
            String name = dy.getString("name");
            this.getView().showTipNotification(String
                    .format(
                            ResManager.loadKDString("没有%s体系管理权，不能修改。", "RptParamConfigPlugin_4",
                                    "fi-bcm-formplugin", new Object[0]),
                            name));
            return false;
        }
        return true;
    }

    private DynamicObject getCM018Info() {
        // Reads the CM018 setting of the current model; afterBindData takes its config field as
        // the check-report value.
        QFilter qFilter = new QFilter("model", "=", getModelId()).and("number", "=", "CM018");
        return QueryServiceHelper.queryOne("bcm_configsetting", "id, number, config", qFilter.toArray());
    }
}
