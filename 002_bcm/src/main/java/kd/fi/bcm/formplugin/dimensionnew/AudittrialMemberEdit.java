/*
 * Handles the audit trail member edit form. After load or creation, it hides the data-collection
 * checkbox except on the member numbered "DataCollection" and clears the dirty flag. It also
 * manages the member's permission class: registerListener filters that control by model, load
 * fills it, shared members get it locked, and afterDoOperation writes it back only after a
 * successful save.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.dimensionnew.prpertychangeaction.PropertyChangeTips;

/**
 * 审计线索维度成员编辑界面。
 * <p>父类：{@link DimensionMemberBaseEdit}</p>
 */
public class AudittrialMemberEdit extends DimensionMemberBaseEdit {
    /**
     * The only member number for which the isdatacollect control stays visible.
     */
    private static String KEYNUMBER = "DataCollection";
    private static String ctl_isdatacollect = "isdatacollect";

    @Override
    protected String getModelType() {
        return "bcm_audittrialmember";
    }

    @Override
    protected String getTreeModelType() {
        return "bcm_audittrialmembertree";
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        PropertyChangeTips.afterOpenPage(this.getModel(), this.getView());
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        IDataModel iDataModel = this.getModel();
        // 隐藏数据采集
        hideDataCollection(iDataModel);

        // 初始化是否为脏数据，由于初始加载存在脏数据
        iDataModel.setDataChanged(false);

        //加载权限类
        PermClassEntityHelper.loadPermClass(this.getModel(), this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"),
                StorageTypeEnum.SHARE.index.equals(getModel().getValue("storagetype")));
        // Shared members cannot change their permission class.
        if (StorageTypeEnum.SHARE.index.equals(getModel().getValue("storagetype"))) {
            this.getView().setEnable(false, "permclass");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Limits the permission class selector by the model id passed in KEY_MODEL_ID.
        PermClassEntityHelper.setPermClassFilter((BasedataEdit) this.getControl("permclass"),
                this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        IDataModel iDataModel = this.getModel();
        // 隐藏数据采集
        hideDataCollection(iDataModel);

        // 初始化是否为脏数据，由于初始加载存在脏数据
        iDataModel.setDataChanged(false);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // The permission class is saved after a successful save operation, with the form status passed along.
        super.afterDoOperation(e);
        if (!"save".equals(e.getOperateKey()) || e.getOperationResult() == null || !e.getOperationResult().isSuccess()) {
            return;
        }
        //保存权限类
        PermClassEntityHelper.savePermClass(this.getModel(), this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"),
                this.getView().getFormShowParameter().getStatus());
    }

    /**
     * 隐藏数据采集
     */
    private void hideDataCollection(IDataModel iDataModel) {
        Object number = iDataModel.getValue("number");
        // Compared as an object, so a null or any other number hides the control.
        if (!KEYNUMBER.equals(number)) {
            getView().setVisible(false, ctl_isdatacollect);
        }
    }
}
