package kd.fi.bcm.formplugin.invest;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/** The common part of the investment share pages: export of their data and the status texts of their log. */
public abstract class AbstractInvShareBasePlugin extends AbstractBaseListPlugin implements TreeNodeClickListener {

    /** Exports the rows of the entity that the filters select, with the entity's export template. */
    protected void exportData(String entityName, QFilter[] filters) {
        exportData(entityName, filters, null);
    }

    protected String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "AbstractInvShareBasePlugin_0", "fi-bcm-formplugin", new Object[0]);
    }

    protected String getOperationStstusFail() {
        return ResManager.loadKDString("失败", "AbstractInvShareBasePlugin_1", "fi-bcm-formplugin", new Object[0]);
    }
}
