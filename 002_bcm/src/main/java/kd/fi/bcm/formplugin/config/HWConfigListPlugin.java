/*
 * Backs a list page of parameter configuration records, which are edited in the modal form
 * "bcm_hwparam". The toolbar add button and the list hyperlinks both go through openForm, and
 * closing that form with the "close" callback refreshes the list so edits show at once. Switching
 * tabs swaps which of the "flex1" and "flex2" panels is visible and reloads the list. setFilter
 * limits rows to models the user may access, or to ids granted by function permission.
 */
package kd.fi.bcm.formplugin.config;

import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.serviceHelper.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.ModelUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

public class HWConfigListPlugin extends AbstractBaseListPlugin implements TabSelectListener {

    private static final String GLOBALPARAMETER = "globalparameter";

    private static final String LOCALPAAPMETER = "localparameter";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList bl = (BillList) this.getControl("billlistap");
        bl.addHyperClickListener(this::billListHyperLinkClick);
    }

    /**
     * Registering setFilter on the list control applies the permission filter below each time the
     * list loads its rows.
     */
    @Override
    public void initialize() {
        super.initialize();
        BillList bl = (BillList) this.getControl("billlistap");
        bl.addSetFilterListener(this::setFilter);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //进入初始化默认为全局参数
        this.getView().setVisible(false, "flex2");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("btn_add".equals(key)) {
            this.openForm(0L);
        } else if ("btn_refresh".equals(key)) {
            //刷新
            this.refresh();
        }
    }

    /**
     * A focusId of 0 opens a blank form for a new record, and any other value opens the record
     * with that primary key in edit mode. The "close" action id is what closedCallBack matches to
     * refresh the list.
     */
    private void openForm(Long focusId) {
        BaseShowParameter formShowParameter = new BaseShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("bcm_hwparam");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "close"));
        if (focusId != 0L) {
            formShowParameter.setStatus(OperationStatus.EDIT);
            formShowParameter.setPkId(focusId);
        }
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if ("close".equals(actionId)) {
            this.refresh();
        }
    }

    private void refresh() {
        BillList bl = (BillList) this.getControl("billlistap");
        bl.refresh();
    }

    private void billListHyperLinkClick(HyperLinkClickEvent event) {
        BillList list = (BillList) event.getSource();
        Long id = (Long) list.getFocusRowPkId();
        this.openForm(id);
    }

    /**
     * Selection is cleared first so rows picked under one tab are not carried into the other.
     * Example: tab key "localparameter" sets flag true, which hides "flex1" and shows "flex2"; any
     * other tab key does the reverse.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        BillList bl = (BillList) this.getControl("billlistap");
        bl.clearSelection();
        boolean flag = StringUtils.equals(LOCALPAAPMETER, tabSelectEvent.getTabKey());
        this.getView().setVisible(!flag, "flex1");
        this.getView().setVisible(flag, "flex2");
        this.refresh();
    }

    /**
     * Adds one filter to those already set. A row passes when the user has member permission for
     * its model, or when its id is among those the permission helper returns for this entity and
     * the current application.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> filterList = e.getQFilters();
        QFilter haspermid = new QFilter("id", "in", BcmFunPermissionHelper.getEffectiveByPermModel(this.getView().getEntityId(), ModelUtil.queryApp(this.getView())));
        filterList.add(MemberPermHelper.getModelPermFilter("model.id").or(haspermid));
    }

}
