/*
 * Prefills a new enum item's model and dimension from the opener, and after a successful save
 * tells the opener whether an edit or an add was saved, then closes.
 */
package kd.fi.bcm.formplugin.dimension;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * 枚举项新增/编辑（bcm_enumitem）：新增时取枚举列表传入的体系与维度；保存成功后向枚举列表返回
 * addSuccess 或 editSuccess（EnumList 据此刷新枚举项树）并关闭
 */
public class EnumItemEditPlugin extends AbstractBaseFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The opener passes KEY_MODEL_ID and dimensionID, which become the item's model and
        // dimension.
        getModel().setValue("model", getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        getModel().setValue("dimension", getView().getFormShowParameter().getCustomParam("dimensionID"));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Only a successful save reports and closes; a failed save leaves the form open.
        if ("save".equals(e.getOperateKey()) && e.getOperationResult().isSuccess()) {
            // Any open status other than EDIT counts as an add.
            boolean isEdit = OperationStatus.EDIT.equals(getView().getFormShowParameter().getStatus());
            getView().returnDataToParent(isEdit ? "editSuccess" : "addSuccess");
            getView().close();
        }
    }
}
