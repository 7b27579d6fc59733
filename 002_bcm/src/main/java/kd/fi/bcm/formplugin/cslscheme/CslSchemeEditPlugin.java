package kd.fi.bcm.formplugin.cslscheme;

import java.util.EventObject;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.LongUtil;

/**
 * The organisation view edit form (bcm_cslscheme) that CslSchemeListPlugin opens: a new view ("isScheme", node
 * type 1) or view category ("isSchemeClass", node type 0) takes the model and parent its opener hands it; the save
 * returns the saved ids to the list, which rebuilds its tree and list.
 * Read from the callers: the list shows the views whose longnumber lies below the focused node's
 * (parent longnumber + "." + number), so a new node's longnumber is built from its parent's.
 */
public class CslSchemeEditPlugin extends AbstractBasePlugIn {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
            Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
            this.getModel().setValue("model", params.get("model"));
            this.getModel().setValue("parent", LongUtil.toLong(params.get("parent")));
            this.getModel().setValue("nodetype", Boolean.TRUE.equals(params.get("isScheme")) ? "1" : "0");
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        if (e.getSource() instanceof Save) {
            String number = (String) this.getModel().getValue("number");
            DynamicObject parent = QueryServiceHelper.queryOne("bcm_cslscheme", "longnumber",
                    new QFilter("id", "=", this.getModel().getValue("parent")).toArray());
            this.getModel().setValue("longnumber", parent == null ? number : parent.getString("longnumber") + "." + number);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if (e.getSource() instanceof Save && e.getOperationResult().isSuccess()) {
            this.getView().returnDataToParent(e.getOperationResult().getSuccessPkIds());
            this.getView().close();
        }
    }
}
