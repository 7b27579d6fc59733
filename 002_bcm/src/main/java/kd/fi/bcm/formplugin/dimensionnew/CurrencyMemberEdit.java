/*
 * Form plugin for editing currency dimension members on top of DimensionMemberBaseEdit, using
 * bcm_currencymember and bcm_currencymembertree. It only adjusts which fields can be edited. On
 * load it locks fields for shared storage and for the issysmember parameter "9". After new data is
 * created, it reloads the member row by the id parameter to lock name for issysmember "1" or "2",
 * and name plus number for currencies under the model's TCF process member. Both paths end by
 * clearing the dirty flag.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimensionnew.prpertychangeaction.PropertyChangeTips;

public class CurrencyMemberEdit extends DimensionMemberBaseEdit {

    @Override
    protected String getModelType() {
        return "bcm_currencymember";
    }

    @Override
    protected String getTreeModelType() {
        return "bcm_currencymembertree";
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        FormShowParameter fParameter = getView().getFormShowParameter();
        String storagetypecurrency = (String) fParameter.getCustomParam("isstorage");
        // This is the same shared check as in the other member forms: the isstorage parameter must
        // equal the localized text of the shared label.
        if (ResManager.loadKDString("共享", "CurrencyMemberEdit_0", "fi-bcm-formplugin", new Object[0])
                .equals(storagetypecurrency)) {
            getView().setEnable(Boolean.valueOf(false), new String[] { "name" });
            getView().setEnable(Boolean.valueOf(false), new String[] { "number" });
            getView().setEnable(Boolean.valueOf(false), new String[] { "storagetype" });
            getView().setEnable(Boolean.valueOf(false), new String[] { "description" });
        }
        // 系统预制成员，不允许修改名称
        String issysmember = (String) fParameter.getCustomParam("issysmember");
        if ("9".equals(issysmember)) {
            getView().setEnable(Boolean.valueOf(false), new String[] { "name" });
        }

        IDataModel iDataModel = getModel(); // 解决数据在变换时弹出保存框问题
        iDataModel.setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        PropertyChangeTips.afterOpenPage(getModel(), getView());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The id parameter selects the member row from the tree entity with the base selector.
        // Anything other than exactly one row is reported as a member that no longer exists, and
        // no fields are locked.
        String id = (String) getView().getFormShowParameter().getCustomParam("id");
        QFilter fdimenId = new QFilter("id", QCP.equals, id);
        QFilter filters[] = new QFilter[] { fdimenId };
        DynamicObjectCollection dcs = QueryServiceHelper.query(getClass().getName(), getTreeModelType(), getSelector(),
                filters, "");
        if (dcs != null && dcs.size() == 1) {
            DynamicObject dynamicObject = dcs.get(0);
            if ("1".equals(dynamicObject.getString("issysmember"))
                    || "2".equals(dynamicObject.getString("issysmember"))) {
                getView().setEnable(Boolean.valueOf(false), new String[] { "name" });
            }
            // isTCFCurrency reads the number from the form model, so it depends on that number
            // already being in the form data.
            if (isTCFCurrency(id)) {
                getView().setEnable(Boolean.valueOf(false), new String[] { "name" });
                getView().setEnable(Boolean.valueOf(false), new String[] { "number" });
            }
        } else {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("该维度成员已经不存在！", "CurrencyMemberEdit_1", "fi-bcm-formplugin", new Object[0]));
        }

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

    /**
     * Looks up the process member numbered TCF in the model given by the modelId parameter; zero
     * or several matches give false. Otherwise it collects the numbers of currency tree members
     * whose parent is that TCF id and checks whether the form's number is among them.
     */
    private boolean isTCFCurrency(String id) {
        QFilter filter = new QFilter("number", QCP.equals, "TCF");
        QFilter filter2 = new QFilter("model.id", QCP.equals, this.getView().getFormShowParameter().getCustomParam("modelId"));
        QFilter[] filters = { filter, filter2 };
        DynamicObjectCollection dcs = QueryServiceHelper.query(getClass().getName(), "bcm_processmembertree", "id", filters, "");
        if (dcs == null || dcs.size() != 1) { // 如果流程维度没有TCF成员，就谈不上是否属于TCF了
            return false;
        } else {
            filter = new QFilter("parent", QCP.equals, dcs.get(0).getString("id"));
            filter2 = new QFilter("model.id", QCP.equals,
                    this.getView().getFormShowParameter().getCustomParam("modelId"));
            filters = new QFilter[] { filter, filter2 };
            dcs = QueryServiceHelper.query(getClass().getName(), "bcm_currencymembertree", "number", filters, "");
            List<String> ls = new ArrayList<>();
            if (dcs != null && dcs.size() > 0) {
                for (DynamicObject currency : dcs) {
                    ls.add(currency.getString("number"));
                }
            }
            // An empty list, from a TCF member with no children, gives false.
            return ls.contains(getModel().getValue("number"));
        }
    }

}
