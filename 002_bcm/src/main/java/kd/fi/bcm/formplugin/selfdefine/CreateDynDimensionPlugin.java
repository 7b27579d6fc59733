/*
 * Drives the form that creates or edits a model dimension, wiring field defaults, control
 * visibility and the confirm button to the dimension record. afterCreateNewData seeds model,
 * sequence and status for new records, beforeBindData and afterBindData build the storage-type
 * combo and decide which controls are shown, and propertyChanged keeps that combo and the
 * hide-default field consistent as the user edits. On confirm, beforeClick fills member-model
 * fields for new records or checks the hide default and writes the hide flag for edited ones.
 * afterDoOperation stores "success" in the page cache under "status" after a successful "save",
 * and click only maps the default member and closes the form once that cache entry is present.
 */
package kd.fi.bcm.formplugin.selfdefine;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integrationnew.bcmdimmap.BcmISDimMapUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ModelServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.util.ModelUtil;
import kd.fi.bcm.business.util.UpgradeUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseBasicPlugIn;
import kd.fi.bcm.formplugin.util.DimensionUtil;

/**
 *
 * 新增维度
 *
 */
public class CreateDynDimensionPlugin extends AbstractBaseBasicPlugIn implements ClickListener {

    /**
     * Resource project name passed to every ResManager.loadKDString call in this plugin to look up
     * localized texts.
     */
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private final static String NUMBER = "number";
    private final static String STATUS = "status";
    private final static String SUCCESS = "success";
    private final static String BAR_CONFIRM = "bar_confirm";
    private static final String STORAGE_TYPE = "storagetype";//存储类型
    /**
     * Checkbox key; while it is true the storage-type combo also offers the DYNAMIC option, and
     * turning it off moves a DYNAMIC value back to STORAGE.
     */
    private static final String ISEXCDYCOMPUTE = "isexcdycompute";
    private static final String ISHIDE = "ishide"; //是否隐藏
    private static final String HIDEDEFAULTS = "hidedefaults";//隐藏维度默认值

    @Override
    public void initialize() {
        super.initialize();
        addItemClickListeners("toolbarap");
        // The application returned here is not used; click queries it again to check for the EB
        // application type.
        ModelUtil.queryApp(getView());
        getView().setVisible(false, "asstacttype");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BAR_CONFIRM, "bar_cancel");

        // The hide-default control may be absent from the layout, so the F7 listener is only
        // attached when it exists; beforeF7Select then narrows its list.
        BasedataEdit hideDefaults = (BasedataEdit) this.getControl(HIDEDEFAULTS);
        if (hideDefaults != null) {
            hideDefaults.addBeforeF7SelectListener(this);
        }

    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // KEY_MODEL_ID must be passed as a numeric string by the caller; Long.parseLong below
        // throws if it is missing or not a number.
        String mid = (String) this.getView().getFormShowParameter().getCustomParams().get("KEY_MODEL_ID");
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // Only new records get seeded values, so editing never resets an existing sequence or
        // status.
        if (OperationStatus.ADDNEW.equals(status)) {
            this.getModel().setValue("model", mid);
            // Next sequence is one past the model's current maximum, e.g. a maximum of 7 gives 8.
            this.getModel().setValue("dseq", QueryDimensionServiceHelper.getMaxDseq(mid) + 1);
            this.getModel().setValue(STATUS, "C");
        }
        // 判断模型是否启用了动态维度，如果未启用，动态计算复选框隐藏
        if (!ModelServiceHelper.isDynamicComputing(Long.parseLong(mid))) {
            getView().setVisible(false, ISEXCDYCOMPUTE);
        }
    }

    /**
     * 判断是否动态计算的期间（其他）维度是否已启用
     */
    private boolean isPeriodDimDynamicComputingOtherOpen(boolean isPeriodDim, String mid) {
        if (isPeriodDim) {
            return UpgradeUtil.existPeriodInfoForModel(LongUtil.toLong(mid));
        }
        return false;
    }

    /**
     * 判断维度是否启用了动态维度
     *
     * @param dimensionId 维度id
     * @return true | false
     */
    private boolean isDimensionDynamicComputing(long dimensionId) {
        // Only the id and isexcdycompute columns of bcm_dimension are loaded for the flag lookup.
        DynamicObject dimensionObj = BusinessDataServiceHelper.loadSingle(dimensionId, "bcm_dimension", "id, isexcdycompute");
        return dimensionObj.getBoolean("isexcdycompute");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        OperationStatus status = getView().getFormShowParameter().getStatus();

        ComboEdit comboeditStorageType = (ComboEdit) this.getControl(STORAGE_TYPE);
        // The combo list is rebuilt on every bind: the three fixed items, plus DYNAMIC when the
        // flag is set.
        List<ComboItem> cbItems = new ArrayList<>(10);
        getStorageTypeItems(cbItems);

        // The flag is read here before the new-record branch below sets it to true.
        if (this.getModel().getDataEntity().getBoolean(ISEXCDYCOMPUTE)) {
            // 如果勾选【不共享】（即是Dynamic），添加下拉选项“动态”
            cbItems.add(new ComboItem(new LocaleString(StorageTypeEnum.DYNAMIC.getName()), StorageTypeEnum.DYNAMIC.getOIndex()));
        }
        comboeditStorageType.setComboItems(cbItems);

        String memberModel = String.valueOf(this.getModel().getValue("membermodel"));
        boolean isHide = this.getModel().getDataEntity().getBoolean(ISHIDE);

        if (OperationStatus.ADDNEW.equals(status)) { // 新增时的处理
            this.getModel().setValue(ISEXCDYCOMPUTE, true);
            this.getModel().setValue(STORAGE_TYPE, StorageTypeEnum.DYNAMIC.getOIndex());
            // Marks the seeded defaults as unchanged so they do not count as user edits.
            this.getModel().setDataChanged(false);
            // A new dimension cannot be hidden, so both hide controls are removed from view.
            getView().setVisible(false, ISHIDE);
            getView().setVisible(false, HIDEDEFAULTS);
        } else {
            // When editing, the hide controls are kept only for dimensions whose members live in
            // the user-defined member tree.
            if (!("bcm_userdefinedmembertree").equals(memberModel)) {
                getView().setVisible(false, ISHIDE);
                getView().setVisible(false, HIDEDEFAULTS);
            }
        }
        // The default member can only be chosen while the dimension is marked hidden;
        // propertyChanged re-enables it when ishide is ticked.
        if (!isHide) {
            getView().setEnable(false, HIDEDEFAULTS);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        OperationStatus status = getView().getFormShowParameter().getStatus();
        if (!OperationStatus.ADDNEW.equals(status)) {
            // Codes are fixed once the dimension exists, so number and shortnumber become
            // read-only when editing.
            getView().setEnable(false, NUMBER, "shortnumber");
            // 判断当前模型是否启用动态维度，决定是否显示“动态计算”复选框
            String number = this.getModel().getValue(NUMBER).toString();
            // 合并抵消模型，实体维度要隐藏“动态计算”复选框
            boolean canDy = !isCM() || !DimTypesEnum.ENTITY.getNumber().equals(number);

            // 期间维度动态计算已启用并且当前维度是期间维度就不显示动态计算
            boolean isPeriodDim = DimTypesEnum.PERIOD.getNumber().equals(number);
            // The checkbox is shown only when the CM006 parameter is on, the dimension is not the
            // entity dimension of a consolidation model, and it is not the period dimension of a
            // model that already has period info; e.g. the entity dimension in a consolidation
            // model stays hidden.
            this.getView().setVisible(ConfigServiceHelper.getBoolParam(this.getModelId(), "CM006") && canDy
                    && !isPeriodDimDynamicComputingOtherOpen(isPeriodDim, String.valueOf(this.getModelId())), ISEXCDYCOMPUTE);
        }
    }

    /**
     * Left empty, so loading data adds nothing beyond the default handling.
     */
    @Override
    public void afterLoadData(EventObject e) {

    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Rebuilds the combo so its items always match the current checkbox value.
        if (propName.equals(ISEXCDYCOMPUTE)) { // 不共享
            ComboEdit comboeditStorageType = (ComboEdit) this.getControl(STORAGE_TYPE);
            List<ComboItem> cbItems = new ArrayList<>();
            getStorageTypeItems(cbItems);
            if (this.getModel().getDataEntity().getBoolean(ISEXCDYCOMPUTE)) {
                // 如果勾选【不共享】（即是Dynamic），添加下拉选项“动态”
                cbItems.add(new ComboItem(new LocaleString(StorageTypeEnum.DYNAMIC.getName()), StorageTypeEnum.DYNAMIC.getOIndex()));
                // 并且设置存储类型为动态
                this.getModel().setValue(STORAGE_TYPE, StorageTypeEnum.DYNAMIC.getOIndex());
            } else {
                Object storagetype = this.getModel().getValue("storagetype");
                // 先判断当前选中值，如果已经选中动态，改为存储
                if (storagetype != null && storagetype.toString().equals(StorageTypeEnum.DYNAMIC.getOIndex())) {
                    this.getModel().setValue("storagetype", StorageTypeEnum.STORAGE.getOIndex());
                }
            }
            comboeditStorageType.setComboItems(cbItems);
        } else if (propName.equals(ISHIDE)) {
            if (this.getModel().getDataEntity().getBoolean(ISHIDE)) {
                this.getView().setEnable(true, HIDEDEFAULTS);
            } else {
                this.getView().setEnable(false, HIDEDEFAULTS);
                // Clears the default member when the dimension is no longer hidden, so no stale
                // default stays on the record.
                this.getModel().setValue(HIDEDEFAULTS, "");
            }
        }
    }

    /**
     * Appends to the caller's list rather than returning a new one; item values are "1", "2" and
     * "4", and DYNAMIC is added separately by the callers.
     */
    private void getStorageTypeItems(List<ComboItem> cbItems) {
        cbItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("标签", "CreateDynDimensionPlugin_0", FI_BCM_FORMPLUGIN, new Object[0])), "1"));
        cbItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("存储", "CreateDynDimensionPlugin_1", FI_BCM_FORMPLUGIN, new Object[0])), "2"));
        cbItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("不共享", "CreateDynDimensionPlugin_2", FI_BCM_FORMPLUGIN, new Object[0])), "4"));
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // Only the confirm button is handled; cancel clicks pass through with no extra work.
        String key = ((Control) evt.getSource()).getKey();
        if (BAR_CONFIRM.equals(key)) {
            OperationStatus status = getView().getFormShowParameter().getStatus();
            Object hideDefaults = this.getModel().getValue(HIDEDEFAULTS);
            boolean isHide = this.getModel().getDataEntity().getBoolean(ISHIDE);
            String number = this.getModel().getDataEntity().getString(NUMBER);
            String membermodel = String.valueOf(this.getModel().getValue("membermodel"));
            if (OperationStatus.ADDNEW.equals(status)) { // 新增数据
                // New dimensions always get the user-defined member model, table and form, so
                // click later treats them as user-defined.
                this.getModel().setValue("membermodel", "bcm_userdefinedmembertree");
                this.getModel().setValue("membertable", "t_bcm_structofdefined");
                this.getModel().setValue("memberform", "bcm_userdefinedmembertree");
                // The mapped field is derived from the model id in the show parameters.
                String fieldmapped = DimensionUtil.getMappedSeq(getView().getFormShowParameter().getCustomParams().get("KEY_MODEL_ID").toString());
                this.getModel().setValue("fieldmapped", fieldmapped);
            } else {
                if (("bcm_userdefinedmembertree").equals(membermodel)) {
                    if (isHide) {
                        // Editing a hidden user-defined dimension requires a default member;
                        // cancelling the event stops the click from going further.
                        if (hideDefaults == null) {
                            getView().showTipNotification(ResManager.loadKDString("当设置维度为隐藏时，需要设置隐藏维度的默认值成员！", "CreateDynDimensionPlugin_6", FI_BCM_FORMPLUGIN, new Object[0]),
                                    3000);
                            evt.setCancel(true);
                            return;
                        } else {
                            // The hide flag is written through QueryDimensionServiceHelper here,
                            // in beforeClick, independent of how any later save turns out.
                            QueryDimensionServiceHelper.updateHide(getModelId(), number, isHide); // 更新隐藏字段
                        }
                    } else {
                        QueryDimensionServiceHelper.updateHide(getModelId(), number, isHide); // 更新隐藏字段
                    }
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String key = evt.getOperateKey();
        // Only the "save" operation is tracked; a failed save writes nothing to the page cache, so
        // click leaves the form open.
        if ("save".equals(key)) {
            if (evt.getOperationResult().isSuccess()) {
                getPageCache().put(STATUS, SUCCESS);
            } else {
                List<IOperateInfo> errorInfos = evt.getOperationResult().getAllErrorOrValidateInfo();
                if (errorInfos.size() > 0) {
                    IOperateInfo firstError = errorInfos.get(0);
                    firstError.getMessage();
                } else {
                    evt.getOperationResult().getMessage();
                }
            }
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BAR_CONFIRM.equals(key)) {
            OperationStatus status = getView().getFormShowParameter().getStatus();
            String newnumber = String.valueOf(this.getModel().getValue(NUMBER));
            // EB+项目维度编码不能取“Project”，这是预置在空间中的预留编码
            if (ApplicationTypeEnum.EB.getAppnum().equals(ModelUtil.queryApp(getView()).getAppnum()) && newnumber.equalsIgnoreCase(SysDimensionEnum.Project.getNumber())) {
                getView().showTipNotification(ResManager.loadKDString("该维度是系统预置维度，请修该维度编码", "CreateDynDimensionPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]),
                        3000);
                return;
            }
            String newname = String.valueOf(this.getModel().getValue("name"));
            String shortnumber = String.valueOf(this.getModel().getValue("shortnumber"));
            // The model id comes from the show parameters, not from the model field on the record.
            long modelId = Long.parseLong(getView().getFormShowParameter().getCustomParams().get("KEY_MODEL_ID").toString());
            String membermodel = String.valueOf(this.getModel().getValue("membermodel"));
            if (OperationStatus.ADDNEW.equals(status)) { // 新增数据
                // Nothing happens on confirm until afterDoOperation has recorded a successful save
                // in the page cache.
                if (SUCCESS.equals(getPageCache().get(STATUS))) {
                    if (("bcm_userdefinedmembertree").equals(membermodel)) {
                        // After a save, the user-defined dimension's "None" member is registered
                        // as its default mapping target.
                        setUserDimMapTargDef(modelId, membermodel, shortnumber);
                    }
                    getView().showSuccessNotification(ResManager.loadKDString("保存成功", "CreateDynDimensionPlugin_4", FI_BCM_FORMPLUGIN, new Object[0]));
                    // The parent form receives "addNew" before this form closes.
                    getView().returnDataToParent("addNew");
                    getView().close();
                }
            } else if (OperationStatus.EDIT.equals(status)) { // 编辑数据
                if (SUCCESS.equals(getPageCache().get(STATUS))) {
                    if (("bcm_userdefinedmembertree").equals(membermodel)) {
                        setUserDimMapTargDef(modelId, membermodel, shortnumber);
                    }
                    // Edits close without a success tip or returned data.
                    getView().close();
                }
            }
        }
    }

    /**
     * Finds the member in entityNum whose number is the short code followed by "None", within this
     * model and dimension, e.g. short code "P1" looks up "P1None", and passes its id to
     * BcmISDimMapUtil as the dimension's default map target.
     */
    private void setUserDimMapTargDef(long modelId, String entityNum, String dimShortNum) {
        // The dimension id is read from the record's id field, so the record must already carry an
        // id when this runs.
        long dimensionId = Long.parseLong(getModel().getValue("id").toString());
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("number", "=", dimShortNum + "None");
        qFilter.and("dimension", "=", dimensionId);
        DynamicObject dimObj = BusinessDataServiceHelper.loadSingle(entityNum, "id", new QFilter[]{qFilter});
        BcmISDimMapUtil bcmISDimMapUtil = new BcmISDimMapUtil();
        bcmISDimMapUtil.setDimMapTargDef(modelId, dimensionId, dimObj.getLong("id"));
    }

    /**
     * Loads the short code's "None" member with all its fields, matching on model and number only,
     * and renames it by putting newName into the localized "不区分%s" pattern before saving.
     */
    private void updateXNoneName(long modelId, String entityNum, String dimShortNum, String newName) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("number", "=", dimShortNum + "None");
        DynamicObject dimObj = BusinessDataServiceHelper.loadSingle(entityNum, "*", new QFilter[]{qFilter});
        // 修改对应【不区分】成员的名称
        dimObj.set("name", new LocaleString(String.format(ResManager.loadKDString("不区分%s", "CreateDynDimensionPlugin_5", FI_BCM_FORMPLUGIN, new Object[0]), newName)));
        SaveServiceHelper.save(new DynamicObject[]{dimObj});
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        // Only the hide-default field is filtered; F7 selects on other fields pass through
        // unchanged.
        if(((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals(HIDEDEFAULTS)) {
            if (StringUtils.isNotEmpty(HIDEDEFAULTS) && getControl(HIDEDEFAULTS) != null) {

                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                // Filters already set on the control are kept, and the dimension and model
                // condition is added on top.
                List<QFilter> qFilterList = ((BasedataEdit) getControl(HIDEDEFAULTS)).getQFilters();
                if (qFilterList == null) {
                    qFilterList = new ArrayList<>();
                }
                //获取当前维度的id
                Object dimensionId = getModel().getDataEntity().getPkValue();
                // Restricts the list to members of the current dimension in the current model, so
                // the default member always belongs to this dimension.
                QFilter qFilter = new QFilter("dimension", "=", dimensionId);
                qFilter.and("model", "=", getModelId());
                qFilterList.add(qFilter);
                showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));

            }
        }
    }


}
