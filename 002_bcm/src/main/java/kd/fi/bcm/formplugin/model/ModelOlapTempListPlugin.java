package kd.fi.bcm.formplugin.model;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.common.util.LongUtil;

/**
 * The scheme picker of the cube data copy and clear page (bcm_modelolap_temp, opened by
 * ModelOlapOperationPlugin's btn_change with isCopy, isShowLog and model): lists the model's
 * bcm_modelolap_record schemes, copy schemes (detail rows of type "0" and "1") or clear schemes
 * (type "2") as isCopy says, the saved ones (storage type "1") or, with isShowLog, the run records
 * (storage type "0", a reading of the parameter's name: the opener hands false); OK returns the chosen
 * record's primary key.
 */
public class ModelOlapTempListPlugin extends AbstractListPlugin {
    private static final String BILLLISTAP = "billlistap";
    private static final String BTNOK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTNOK);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        FormShowParameter p = getView().getFormShowParameter();
        boolean isCopy = Boolean.TRUE.equals(p.getCustomParam("isCopy"));
        boolean isShowLog = Boolean.TRUE.equals(p.getCustomParam("isShowLog"));
        e.getQFilters().add(new QFilter("model", "=", LongUtil.toLong(p.getCustomParam("model"))));
        e.getQFilters().add(new QFilter("storagetype", "=", isShowLog ? "0" : "1"));
        e.getQFilters().add(isCopy ? new QFilter("entryentity.type", "in", new String[] {"0", "1"})
                : new QFilter("entryentity.type", "=", "2"));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (BTNOK.equals(((Control) evt.getSource()).getKey())) {
            ListSelectedRowCollection rows = ((BillList) getControl(BILLLISTAP)).getSelectedRows();
            if (rows.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请选择方案。", "ModelOlapTempListPlugin_0", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            getView().returnDataToParent(rows.get(0).getPrimaryKeyValue());
            getView().close();
        }
    }
}
