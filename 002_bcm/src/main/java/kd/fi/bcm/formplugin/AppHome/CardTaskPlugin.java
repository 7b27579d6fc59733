/*
 * Shows the current user's pending, done and total task counts as three clickable labels, and
 * opens the matching task list when one is clicked. The counts are computed once after data
 * creation by building the user's task tree, setting node statuses and counting them. That same
 * step stores the parent page id in the page cache, which showListView later reads, so clicks rely
 * on afterCreateNewData having run.
 */
package kd.fi.bcm.formplugin.AppHome;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.bcm.business.util.ModelUtil;
import kd.fi.bcm.formplugin.tree.task.TaskTreeBulider;
import kd.fi.bcm.formplugin.tree.task.TaskTreeNode;
import kd.fi.bcm.formplugin.util.Counter;
import kd.fi.bcm.formplugin.util.MyTaskTreeUtil;
import kd.fi.bcm.formplugin.util.OpenMenuPageUtil;
import kd.fi.bcm.formplugin.util.PageParamModel;

public class CardTaskPlugin extends AbstractFormPlugin {
    public void initialize() {
        super.initialize();
        // These keys match the labels filled in inittasknum and the cases handled in click.
        this.addClickListeners(new String[]{"pendingnum", "donenum", "allnum"});
    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.inittasknum();
    }

    private void inittasknum() {
        boolean isTrue = true;
        String userId = RequestContext.get().getUserId();
        Map<String, Integer> map = new HashMap<>();
        Counter count = new Counter();
        TaskTreeBulider builder = new TaskTreeBulider();
        TaskTreeNode root = builder.initTree(userId, isTrue, isTrue, isTrue, isTrue, isTrue, ModelUtil.queryApp(this.getView()));
        // With no tree, the counter is read untouched, so the labels show its starting values.
        if (root != null) {
            TreeNode virtualRoot = root.toTreeNode();
            MyTaskTreeUtil.setTreeNodeStatus(virtualRoot);
            MyTaskTreeUtil.countNumber(virtualRoot, count);
        }

        map.put("pendingnum", count.getTaskUndone());
        // The total is done plus undone; for example, 3 done and 2 undone show 5.
        map.put("allnum", count.getTaskDone() + count.getTaskUndone());
        map.put("donenum", count.getTaskDone());

        for (Map.Entry<String, Integer> entry : map.entrySet()) {
            ((Label) this.getControl(entry.getKey())).setText(entry.getValue().toString());
        }

        String parentPage = this.getView().getParentView().getPageId();
        this.getPageCache().put("appPageId", parentPage);
    }

    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        String key = ctl.getKey();
        FormShowParameter param = new FormShowParameter();
        // pendingnum opens bcm_executetask with status unoverdue, while donenum and allnum both
        // open bcm_mytask with their own status; any other key opens nothing.
        switch (key) {
            case "pendingnum":
                param.setCustomParam("status", "unoverdue");
                this.showListView("bcm_executetask", param);
                break;
            case "donenum":
                param.setCustomParam("status", "done");
                this.showListView("bcm_mytask", param);
                break;
            case "allnum":
                param.setCustomParam("status", "all");
                this.showListView("bcm_mytask", param);
                break;
            default:
                break;
        }

    }

    private void showListView(String formid, FormShowParameter param) {
        // The cached appPageId from inittasknum is passed along with the form id and the status
        // parameter built in click.
        PageParamModel pageModel = new PageParamModel(this.getView(), true, this.getPageCache().get("appPageId"), formid, param);
        OpenMenuPageUtil.showFormViewByParam(pageModel);
    }
}
