/*
 * Maintains one permission-class record from an edit dialog and saves it when the confirm button
 * is clicked. For a new record, the number is first checked for duplicates under the caller's
 * "model" and then under its "fidmmodel". The error text depends on whether the form runs in the
 * FIDM or FAR application. After the checks pass, the record is stamped with its owning model,
 * modifier and time, then saved. Outside FIDM/FAR, operation and data-permission logs are written.
 * The dialog then returns "success" to its parent and closes. afterBindData makes the number
 * read-only once the record has a primary key.
 */
package kd.fi.bcm.formplugin.permissionclass;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.log.DataPermLogHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.util.QFBuilder;

public class PermissionClassEdit extends AbstractBasePlugIn {
    private static final String BTN_CONFIRM = "confirm";
    private static final String MODEL = "model";
    private static final String FIDMMODEL = "fidmmodel";
    private static final String MODELTYPE = "modeltype";
    private static final String MODIFIER = "modifier";
    private static final String MODIFY_TIME = "modifytime";
    /**
     * Value passed back to the parent form after a successful save.
     */
    private static final String SUCCESS = "success";



    /**
     * The three helpers return localized labels that are joined into log messages, such as
     * "<number>," followed by operation and status.
     */
    private String getOperationCreateNew() {
        return ResManager.loadKDString("新增", "PermissionClassEdit_1", "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationStatusSuccess() {
        return ResManager.loadKDString("成功", "PermissionClassEdit_2", "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationStatusUpdate() {
        return ResManager.loadKDString("修改", "PermissionClassEdit_3", "fi-bcm-formplugin", new Object[0]);
    }

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(BTN_CONFIRM);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_CONFIRM.equals(key)) {
            // Duplicate checks run only in ADDNEW status; an edited record keeps its number
            // because afterBindData disables that field.
            if (this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
                // 新增时校验权限类编码是否重复
                QFBuilder range = new QFBuilder();
                range.add("model", "=", this.getView().getFormShowParameter().getCustomParam("model"));
                range.and("number", "=", this.getModel().getValue("number"));
                // Both checks query the form's own entity, so the number is unique per model and
                // also per fidmmodel, whichever application opened the dialog.
                boolean exists = QueryServiceHelper.exists(this.getModel().getDataEntityType().getName(), range.toArray());
                if (exists) {
                    // A clash inside the current application's own model gets the plain duplicate
                    // message; a clash in the other application's model gets a message naming that
                    // application.
                    if (!isFIDM()) {
                        this.getView().showErrorNotification(ResManager.loadKDString("权限类编码重复。", "PermissionClassEdit_0",
                                "fi-bcm-formplugin", new Object[0]));
                    } else {
                        this.getView().showErrorNotification(ResManager.loadKDString("权限类编码不能与合并报表同体系中其他权限类编码重复。",
                                "PermissionClassEdit_4", "fi-bcm-formplugin", new Object[0]));
                    }
                    return;
                }
                QFBuilder fidmRange = new QFBuilder();
                fidmRange.add(new QFilter("fidmmodel", "=", this.getView().getFormShowParameter().getCustomParam("fidmmodel")));
                fidmRange.and("number", "=", this.getModel().getValue("number"));
                boolean fidmExists = QueryServiceHelper.exists(this.getModel().getDataEntityType().getName(), fidmRange.toArray());
                if (fidmExists) {
                    if (isFIDM()) {
                        this.getView().showErrorNotification(ResManager.loadKDString("权限类编码重复。", "PermissionClassEdit_0",
                                "fi-bcm-formplugin", new Object[0]));
                    } else {
                        this.getView().showErrorNotification(ResManager.loadKDString("权限类编码不能与披露管理同体系中其他权限类编码重复。",
                                "PermissionClassEdit_5", "fi-bcm-formplugin", new Object[0]));
                    }
                    return;
                }
            }
            // The custom params are cast straight to Long, so the caller must pass them as Long
            // values; modelId is also the id written into both logs.
            Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam(MODEL);
            // FIDM/FAR stores the record under fidmmodel, and other apps store it under model;
            // only one of the two fields is set here.
            if (isFIDM()){
                Long dmModelId = (Long) this.getView().getFormShowParameter().getCustomParam(FIDMMODEL);
                this.getModel().setValue(FIDMMODEL, dmModelId);
            }else {
                this.getModel().setValue(MODEL, modelId);
            }
            this.getModel().setValue(MODIFIER, RequestContext.get().getUserId());
            this.getModel().setValue(MODIFY_TIME, new Date());
            // The record is saved before any logging, so a logging failure below cannot undo the
            // save.
            SaveServiceHelper.save(new DynamicObject[]{this.getModel().getDataEntity()});
            String number = (String) this.getModel().getValue("number");
            String log = String.format("%s,%s%s", number, getOperationCreateNew(), getOperationStatusSuccess());
            // The "edit" custom param, not the form status, picks between the update and
            // create-new wording in both logs.
            String edit = (String) this.getView().getFormShowParameter().getCustomParam("edit");
            // Operation logs are written only outside FIDM/FAR.
            if(!isFIDM()){
                if ("edit".equals(edit)) {
                    String updatelog = String.format("%s,%s%s", number, getOperationStatusUpdate(), getOperationStatusSuccess());
                    OperationLogUtil.writeOperationLog(this.getView(), getOperationStatusUpdate(), updatelog, modelId);
                } else {
                    OperationLogUtil.writeOperationLog(this.getView(), getOperationCreateNew(), log, modelId);
                }
            }
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            // isAddNew is false only for EDIT status, and it decides below whether the
            // data-permission log is stored at all.
            boolean isAddNew = true;
            if (status == OperationStatus.EDIT) {
                isAddNew = false;
            }
            try {
                if (!isFIDM()) {
                    // Exactly one data-permission log is built. Its operation name follows the
                    // "edit" param, but it is inserted only when isAddNew is true.
                    ArrayList<DynamicObject> permlogs = new ArrayList<>(1);
                    String appId = this.getView().getFormShowParameter().getAppId();
                    DynamicObject logs = null;
                    if ("edit".equals(edit)) {
                        logs = DataPermLogHelper.newPermClassControlLog(modelId, number, DataPermLogMultiLangEnum.PermCLASS_MODIFY.getOperateName(), appId);
                    } else {
                        logs = DataPermLogHelper.newPermClassControlLog(modelId, number, DataPermLogMultiLangEnum.PermCLASS_AddNew.getOperateName(), appId);
                    }
                    permlogs.add(logs);
                    if (isAddNew && permlogs.size() > 0) {
                        DataPermLogHelper.batchInsertDataPermLog(permlogs);
                    }
                }
            } catch (KDException e) {
                e.printStackTrace();
            }
            //保存后将结果返回给父页面
            this.getView().returnDataToParent(SUCCESS);
            this.getView().close();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // A primary key of 0 means a record not yet saved, so only stored records lock the number
        // field; the cast assumes a Long key.
        if ((Long) this.getModel().getDataEntity().getPkValue() != 0) {
            this.getView().setEnable(false, new String[]{"number"});
            this.getView().updateView("number");
        }
    }


    /**
     * FIDM and FAR share one behaviour here: the fidmmodel owner, swapped duplicate messages and
     * no logging.
     */
    private boolean isFIDM(){
        String appId = this.getView().getFormShowParameter().getAppId();
        return Objects.equals(ApplicationTypeEnum.FIDM.appnum,appId)||Objects.equals(ApplicationTypeEnum.FAR.appnum,appId);
    }

    /**
     * Model type "1" and "2" are read from the same custom param by these two checks.
     */
    private boolean isCmModel(){
        String modeltype = (String) this.getView().getFormShowParameter().getCustomParam(MODELTYPE);
        return "1".equals(modeltype);
    }

    private boolean isEpmModel(){
        String modeltype = (String) this.getView().getFormShowParameter().getCustomParam(MODELTYPE);
        return "2".equals(modeltype);
    }

}
