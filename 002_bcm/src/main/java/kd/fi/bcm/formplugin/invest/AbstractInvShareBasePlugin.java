package kd.fi.bcm.formplugin.invest;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/** The common part of the investment share pages: export of their data and the status texts of their log. */
public abstract class AbstractInvShareBasePlugin extends AbstractBaseListPlugin implements TreeNodeClickListener {

    /** The pages' organisation tree reports its clicks to the page. */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        if (getView().getControl("tree_org") instanceof TreeView) {
            ((TreeView) getView().getControl("tree_org")).addTreeNodeClickListener(this);
        }
    }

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
