/*
 * Form plugin for data-sort dimension members that adds nothing to DimensionMemberBaseEdit except
 * naming its entities and clearing the dirty flag after load and after new data is created. The
 * other overrides only delegate to the base class.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;

public class DataSortMemberEdit extends DimensionMemberBaseEdit {

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        IDataModel iDataModel = getModel(); // 解决数据在变换时弹出保存框问题
        iDataModel.setDataChanged(false);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel iDataModel = getModel(); // 解决数据在变换时弹出保存框问题
        iDataModel.setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    protected String getModelType() {
        // The base class works against these entity names: bcm_datasortmember for the member form
        // and bcm_datasortmembertree for the tree.
        return "bcm_datasortmember";
    }

    @Override
    protected String getTreeModelType() {
        return "bcm_datasortmembertree";
    }

}
