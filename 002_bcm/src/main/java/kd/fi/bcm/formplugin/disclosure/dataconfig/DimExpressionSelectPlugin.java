/*
 * Form plugin registered as a tab-select, tab-batch-close, tree-node-click and list-refresh
 * listener. initialize only calls the parent, and tabSelected, refreshList and tabBatchClose have
 * empty bodies, so selecting a tab, batch-closing tabs or a refresh request triggers no action
 * here.
 */
package kd.fi.bcm.formplugin.disclosure.dataconfig;

import kd.bos.form.control.events.TabBatchCloseEvent;
import kd.bos.form.control.events.TabBatchCloseListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;

/**
 * 选择维度表达式
 * 
 * 
 */
public class DimExpressionSelectPlugin extends AbstractBaseDMFormPlugin implements TabSelectListener, TabBatchCloseListener, TreeNodeClickListener, IRefreshList {


    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {

    }

    @Override
    public void refreshList() {

    }

    public void tabBatchClose(TabBatchCloseEvent tabBatchCloseEvent) {

    }
    
}
