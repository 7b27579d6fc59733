/*
 * Runs a list page of permission-class records for one disclosure model. The list filter shows
 * only rows whose fidmmodel matches the current model id, and toolbar clicks open a modal add
 * form, start an import or export, or ask to confirm a delete. The add button and the hyperlink
 * edit both build their form parameters through getBaseShowParameter, which registers a close
 * callback under the refresh action id, so closedCallBack refreshes the list when the form returns
 * "success". Deleting takes two steps: itemClick shows a Yes/No confirm, then confirmCallBack
 * reads the selection again, blocks the delete if any class is distributed or referenced, and
 * otherwise deletes and refreshes.
 */
package kd.fi.bcm.formplugin.disclosure.perm;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseDMListPlugin;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;
import kd.fi.bcm.formplugin.importhelper.AbsCommonImport;

/**
 * 披露权限类列表界面
 */
public class FIDMPermissionClassList extends AbstractBaseDMListPlugin {
    /**
     * Toolbar item keys matched in itemClick; BUTTON_REFRESH is also the action id of the form's
     * close callback.
     */
    private static final String BUTTON_ADD = "btn_add";
    private static final String BUTTON_DELETE = "btn_delete";
    private static final String BUTTON_REFRESH = "btn_refresh";
    private static final String ENTITY_NAME = "bcm_permissionclass";
    private static final String MODELTYPE = "modeltype";
    private static final String BILLLISTAP = "billlistap";
    /**
     * Callback id that ties the delete confirm dialog to confirmCallBack.
     */
    private static final String FORCE_DELETE = "forceDelete";
    /**
     * Value the edit form returns on close that triggers the save notice and the list refresh.
     */
    private static final String SUCCESS = "success";
    private static final String BUTTON_EXPORT = "btn_export";
    private static final String BUTTON_IMPORT = "btn_import";

    /**
     * "model" is a field on this page that afterCreateNewData sets and locks; FIDMMODEL is the
     * property used both to filter rows and as a custom parameter for the form.
     */
    private static final String Model = "model";
    private static final String FIDMMODEL = "fidmmodel";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The before-F7 listener is registered only when the page has a basedata field keyed by
        // the model sign.
        BasedataEdit basedataEdit = this.getControl(this.getModelSign());
        if (null != basedataEdit) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // With no disclosure model id, the base setup, the locked model field and the refresh are
        // all skipped.
        Long modelId = getDMModelId();
        if(modelId == null){
            return;
        }
        super.afterCreateNewData(e);
        this.getModel().setValue(Model, modelId);
        // Locking the field keeps the page tied to the model it opened with.
        getView().setEnable(Boolean.FALSE, Model);
        refreshBillList();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String key = evt.getItemKey();
        Long modelId = getDMModelId();
        BillList billList = this.getView().getControl(BILLLISTAP);
        // The add branch is the only one that uses these parameters, and it opens the form in
        // ADDNEW status.
        BaseShowParameter bs = getBaseShowParameter(ENTITY_NAME);

        switch (key) {
            case BUTTON_ADD:
                bs.setStatus(OperationStatus.ADDNEW);
                this.getView().showForm(bs);
                break;
            case BUTTON_REFRESH:
                refreshBillList();
                break;
            case BUTTON_DELETE:
                // The selection is read here only to pick the prompt; confirmCallBack reads it
                // again when the user answers, so the delete acts on the rows selected at that
                // moment.
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();

                if (CollectionUtils.isEmpty(selectedRows)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选中操作行。", "PermissionClassFormPlugin_4", "fi-bcm-formplugin"));
                    return;
                }
                if (selectedRows.size() > 0) {
                    ConfirmCallBackListener confirm = new ConfirmCallBackListener(FORCE_DELETE, this);
                    String tip = "";
                    // One selected row gets the singular prompt, and two or more get the plural
                    // one.
                    if (selectedRows.size() == 1) {
                        tip = ResManager.loadKDString("您确认删除该权限类吗？", "PermissionClassFormPlugin_5", "fi-bcm-formplugin");
                    } else {
                        tip = ResManager.loadKDString("您确认删除多个权限类吗？", "PermissionClassFormPlugin_6", "fi-bcm-formplugin");

                    }
                    this.getView().showConfirm(tip, MessageBoxOptions.YesNo, confirm);
                }
                break;
            case BUTTON_IMPORT:
                CloseCallBack closeCallBack = new CloseCallBack(this, "importdataback");
                ApplicationTypeEnum typeEnum = ApplicationTypeEnum.getApplication(this.getBizAppId());
                String listName = ResManager.loadKDString("权限类", "PermissionClassFormPlugin_7", "fi-bcm-formplugin");
                // The import runs with this entity, the named import class and the current model
                // id; listName is the label shown for the list.
                AbsCommonImport.invokeOperation(ENTITY_NAME, "kd.fi.bcm.formplugin.disclosure.perm.FidmPermissionClassImport", closeCallBack, getModelId(), typeEnum, this.getView(), listName);
                break;
            case BUTTON_EXPORT:
                try {
                    QFBuilder filter = new QFBuilder();
                    // The export is always scoped to the current model, and selected rows narrow
                    // it further: selecting rows 11 and 12 adds "id in (11, 12)", while an empty
                    // selection exports every row of the model.
                    filter.add(new QFilter(FIDMMODEL, "=", modelId));
                    BillList list = this.getView().getControl(BILLLISTAP);
                    if (list.getSelectedRows().size() != 0) {
                        ListSelectedRowCollection rows = list.getSelectedRows();
                        List<Object> ids = new ArrayList<>();
                        for (ListSelectedRow row : rows) {
                            ids.add(row.getPrimaryKeyValue());
                        }
                        filter.add("id", "in", ids);
                    }
                    this.exportData(list.getBillFormId(), filter.toArray(), ResManager.loadKDString("权限类列表导出", "PermissionClassFormPlugin_8", "fi-bcm-formplugin"));
                } catch (Exception e) {
                    this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("导出失败：%s", "PermissionClassFormPlugin_9", "fi-bcm-formplugin"), e.getMessage()));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shared by the add and edit paths, these parameters open the form modally with the model id
     * under the model-sign key (0 when there is no model object), the disclosure model id and the
     * model type; BUTTON_REFRESH as the close action id lets closedCallBack refresh the list.
     */
    private BaseShowParameter getBaseShowParameter(String entityName) {
        Long modelId = getOriModelId();
        BaseShowParameter bs = new BaseShowParameter();
        bs.setFormId(entityName);
        bs.getOpenStyle().setShowType(ShowType.Modal);
        bs.setCustomParam(getModelSign(), modelId);
        Long dmModelId = getDMModelId();
        bs.setCustomParam(FIDMMODEL, dmModelId);
        bs.setCustomParam(MODELTYPE, getModelType());
        CloseCallBack closeBack = new CloseCallBack(this, BUTTON_REFRESH);
        bs.setCloseCallBack(closeBack);
        return bs;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        // Only a Yes on the delete confirm goes on; No, or callbacks from other dialogs, end after
        // the super handling.
        if (FORCE_DELETE.equals(mbce.getCallBackId()) && MessageBoxResult.Yes.equals(mbce.getResult())) {
            Long modelId = getDMModelId();
            BillList billList = this.getView().getControl(BILLLISTAP);
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            List<Long> list = new ArrayList<>();
            for (ListSelectedRow selectedRow : selectedRows) {
                // Primary keys are cast to Long, so the list's row keys must hold Long values.
                list.add((Long) selectedRow.getPrimaryKeyValue());
            }
            //校验权限是否被使用
            if (PermClassEntityHelper.checkDistribute(list, modelId, FIDMMODEL) || PermClassEntityHelper.checkIsItReferenced(list, modelId, FIDMMODEL)) {
                this.getView().showTipNotification(ResManager.loadKDString("权限类已被引用不能删除。", "PermissionClassFormPlugin_11", "fi-bcm-formplugin"));
                return;
            }
            try {
                // If the delete throws, the error is shown and the list stays as it was; the
                // success notice and refresh run only when the delete returns.
                DeleteServiceHelper.delete(billList.getEntityType(), list.toArray());
            } catch (KDException e) {
                log.error(e);
                this.getView().showErrorNotification(e.getMessage());
                return;
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "PermissionClassFormPlugin_15", "fi-bcm-formplugin"));
            refreshBillList();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object data = closedCallBackEvent.getReturnData();
        // Only String return data is considered, so a null or non-String result from the closed
        // form causes no refresh.
        if (data instanceof String) {
            String status = (String) data;
            if (BUTTON_REFRESH.equals(closedCallBackEvent.getActionId()) && SUCCESS.equals(status)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "PermissionClassFormPlugin_12", "fi-bcm-formplugin"));
                refreshBillList();
            }
        }
    }

    private void refreshBillList() {
        BillList billList = this.getView().getControl(BILLLISTAP);
        // Clearing the selection before the refresh keeps deleted or stale rows from staying
        // selected for later button clicks.
        billList.clearSelection();
        billList.refresh();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // With no model id the filter "1 != 1" is always false, so the list shows no rows rather
        // than the rows of every model.
        Long modelId = getDMModelId();
        if (modelId != null) {
            e.getQFilters().add(new QFilter(FIDMMODEL, "=", modelId));
        } else {
            e.getQFilters().add(new QFilter("1", "!=", 1));
        }
    }

    /**
     * Returns 0L when getDMModel returns null; this value goes to the form under the model-sign
     * key.
     */
    private Long getOriModelId() {
        DynamicObject DMMModel = getDMModel();
        if (DMMModel != null) {
            return DMMModel.getLong("id");
        } else {
            return 0L;
        }
    }

    private String getModelType() {
        // The model type stays in the page cache for the life of the page, so after a value is
        // found fidm_model is not loaded again.
        String modelType = getPageCache().get(MODELTYPE);
        if (modelType != null) {
            return modelType;
        } else {
            Long modelId = getDMModelId();
            // A null or 0 model id returns null without caching anything, so the lookup runs again
            // on the next call.
            if (modelId == null || modelId == 0L) {
                return null;
            }
            DynamicObject dmmodel = BusinessDataServiceHelper.loadSingleFromCache(modelId, "fidm_model");
            modelType = dmmodel.getString("modeltype");
            getPageCache().put(MODELTYPE, modelType);
            return modelType;
        }
    }

    /**
     * 单据列表超链接 编辑
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default hyperlink navigation is cancelled, and the form is opened below with this
        // plugin's own parameters.
        args.setCancel(true);
        // Users with root permission on the model skip the finer check; other users need
        // checkPermission to return non-zero for this app, entity and permission item, or a
        // KDBizException stops the edit.
        if (!MemberPermHelper.ifUserHasRootPermByModel(getUserId(), String.valueOf(getModelId()))) {
            int is = BcmBasePluginUtil.checkPermission(this.getUserId(), getModelId(),
                    AppMetadataCache.getAppInfo(this.getBizAppId()).getId(),
                    this.getView().getEntityId(), "4715a0df000000ac");
            if (is == 0) {
                throw new KDBizException(ResManager.loadKDString("您没有此操作权限！", "PermissionClassFormPlugin_13", "fi-bcm-formplugin"));
            }
        }
        BillList list = (BillList) this.getControl(BILLLISTAP);
        BaseShowParameter bs = getBaseShowParameter(list.getBillFormId());
        // The focused row's primary key opens that record in EDIT status, and the extra "edit"
        // parameter is passed on to the form.
        bs.setPkId(list.getFocusRowPkId());
        bs.setStatus(OperationStatus.EDIT);
        bs.setCustomParam("edit", "edit");
        this.getView().showForm(bs);
    }
}
