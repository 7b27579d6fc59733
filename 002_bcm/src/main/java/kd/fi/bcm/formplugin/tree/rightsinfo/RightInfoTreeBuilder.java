/*
 * Builds a flat account tree. getAccountTreeListCollection reads id and name from
 * bcm_accountmembertree for the given ids, and within one model when modelid is nonzero.
 * getAccountTreeNode then hangs each row directly under a "全部" root, without nesting.
 */
package kd.fi.bcm.formplugin.tree.rightsinfo;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 用于生成树形控件
 *
 */
public class RightInfoTreeBuilder {
    private static DynamicObjectCollection getAccountTreeListCollection(List<Long> ids, long modelid) {
        DynamicObjectCollection doc;
        QFBuilder qFilter = new QFBuilder();
        // modelid 0 drops the model condition, so accounts are matched by id alone.
        if (modelid != 0) {
            qFilter.add("model", "=", modelid);
        }
        qFilter.add("id", "in", ids);
        doc = QueryServiceHelper.query("bcm_accountmembertree", "id,name",
                qFilter.toArray());

        return doc;
    }

    public static AccountTreeNode getAccountTreeNode(List<Long> ids, long modelid) {
        DynamicObjectCollection rootNodeList = getAccountTreeListCollection(ids, modelid);
        AccountTreeNode root = new AccountTreeNode("root",
                ResManager.loadKDString("全部", "RightInfoTreeBuilder_0", "fi-bcm-formplugin", new Object[0]));

        // Children keep the order of the query result; no parent-child links between accounts are
        // built.
        for (DynamicObject dy : rootNodeList) {
            AccountTreeNode accountTreeNode = new AccountTreeNode(dy.getString("id"), dy.getString("name"));
            root.addChild(accountTreeNode);
        }
        return root;
    }
}
