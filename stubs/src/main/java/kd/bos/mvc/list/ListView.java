// Stand-in for the platform's ListView: an open list form; its bill list ("billlistap") hands its events to the list plug-ins.
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.FormSpec;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView {
    public static final String BILL_LIST = "billlistap";
    /** Whether the bill list took the show parameter's filters (once), and this request's plug-ins listen to it. */
    private boolean filtered;
    private boolean wired;

    public ListView(FormSpec spec, FormShowParameter parameter, String pageId, IFormView parentView) {
        super(spec, parameter, pageId, parentView);
        if (!spec.getControls().containsKey(BILL_LIST)) {
            spec.addControl(BILL_LIST, BillList.class.getName());
        }
    }

    public BillList getBillList() {
        Control c = getControl(BILL_LIST);
        BillList list = (BillList) c;
        if (!filtered) {
            filtered = true;
            FormShowParameter p = getFormShowParameter();
            if (list.getBillFormId() == null) {
                list.setBillFormId(p instanceof ListShowParameter && ((ListShowParameter) p).getBillFormId() != null
                        ? ((ListShowParameter) p).getBillFormId() : getSpec().getEntityId());
            }
            if (p instanceof ListShowParameter) {
                ListFilterParameter given = ((ListShowParameter) p).getListFilterParameter();
                list.getFilterParameter().getQFilters().addAll(given.getQFilters());
                if (given.getFilter() != null) {
                    list.getFilterParameter().getQFilters().add(given.getFilter());
                }
                if (list.getFilterParameter().getOrderBy() == null) {
                    list.getFilterParameter().setOrderBy(given.getOrderBy());
                }
            }
        }
        if (!wired) {
            wired = true;
            for (IFormPlugin plugin : getPlugIns()) {
                if (plugin instanceof IListPlugin) {
                    list.addListPlugin((IListPlugin) plugin);
                }
            }
            list.addHyperClickListener(this::billListHyperLinkClick);
            list.addListRowDoubleClickListener(new ListRowClickListener() {
                @Override
                public void listRowDoubleClick(ListRowClickEvent evt) {
                    if (!evt.isCancel() && evt.getCurrentListSelectedRow() != null) {
                        showBill(evt.getCurrentListSelectedRow().getPrimaryKeyValue(), OperationStatus.EDIT);
                    }
                }
            });
        }
        return list;
    }

    /** The list's listeners go with the request's plug-ins; the next ones are wired when the list is reached. */
    @Override
    public void dropListeners() {
        super.dropListeners();
        wired = false;
    }

    /** A hyperlink in the list: the list plug-ins hear billListHyperLinkClick; unless one cancels, the row's bill opens. */
    private void billListHyperLinkClick(HyperLinkClickEvent evt) {
        HyperLinkClickArgs args = new HyperLinkClickArgs(evt);
        for (IFormPlugin plugin : getPlugIns()) {
            if (plugin instanceof IListPlugin) {
                ((IListPlugin) plugin).billListHyperLinkClick(args);
            }
        }
        Object pk = getBillList().getFocusRowPkId();
        if (!args.isCancel() && pk != null) {
            showBill(pk, OperationStatus.VIEW);
        }
    }

    /** Opens the list's bill form (a new one when pk is null) under the list's application; the list plug-ins may change or cancel it in beforeShowBill. */
    public void showBill(Object pk, OperationStatus status) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(getBillList().getBillFormId());
        p.setPkId(pk);
        p.setStatus(status);
        p.setAppId(getFormShowParameter().getAppId());
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, p);
        for (IFormPlugin plugin : getPlugIns()) {
            if (plugin instanceof IListPlugin) {
                ((IListPlugin) plugin).beforeShowBill(e);
            }
        }
        if (!e.isCancel()) {
            showForm(p);
        }
    }

    /** Reads the list's rows (plug-ins hear setFilter and the packing). */
    public void loadList() {
        getBillList().refresh();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return getBillList().getSelectedRows();
    }
}
