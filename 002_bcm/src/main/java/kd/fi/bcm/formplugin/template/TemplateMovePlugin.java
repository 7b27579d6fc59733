/*
 * Builds a dialog in which the user picks a catalog node from a tree and moves the rows selected
 * in the parent view's bill list under that node. On bind, initTree queries the model's catalog
 * rows and drops those the user has no permission for. It assembles a tree under the row whose
 * parent is 0 and caches both the flat list and the serialized root in the page cache. The search
 * box matches node text against that cached root without regard to case and focuses the first hit.
 * Clicking bar_add reads the focused node, moves the selected rows according to the entryentity
 * parameter, returns the node id to the parent and closes.
 */
package kd.fi.bcm.formplugin.template;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.ReportListUtil;

public class TemplateMovePlugin extends AbstractBaseFormPlugin {
    /**
     * Page-cache and control keys; several methods below use the same strings as literals rather
     * than these constants, so renaming a constant here leaves those uses unchanged.
     */
    protected static final String ROWLIST = "rowlist";
    protected static final String FOCUS = "focus";
    protected static final String TREEROOT = "treeroot";
    protected static final String TEMPLATECATALOG = "templatecatalog";

    /**
     * Loads the localized label for the move operation from the fi-bcm-formplugin resource bundle.
     */
    private static final String getOperationMove(){
        return ResManager.loadKDString("移动", "TemplateMovePlugin_0", "fi-bcm-formplugin", new Object[0]);
    }

    private static final String getOperationStstusSuccess(){
        return ResManager.loadKDString("成功", "TemplateMovePlugin_1", "fi-bcm-formplugin", new Object[0]);
    }

    private static final String getOperationStstusFail(){
        return ResManager.loadKDString("失败", "TemplateMovePlugin_2", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * Attaches the Enter listener to the searchap box; the listener calls back into this plugin's
     * page cache and view.
     */
    public void initialize() {
        super.initialize();
        Search se = (Search) getControl("searchap");
        se.addEnterListener(new SearchEnterListener() {
            public void search(SearchEnterEvent event) {
                // Empty or null input clears the cached match list and shows a tip instead of
                // searching. Whitespace-only input passes this check, and the trim below turns it
                // into an empty string, which every node text contains.
                if (event.getText() == null || "".equals(event.getText())) {
                    TemplateMovePlugin.this.getPageCache().put(TemplateMovePlugin.ROWLIST, null);
                    TemplateMovePlugin.this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                } else {
                    TemplateMovePlugin.this.searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim());
                }
            }
        });
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only bar_add is acted on in click; bar_cancel reaches the default branch there.
        addClickListeners(new String[]{"bar_add", "bar_cancel"});
    }

    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        initTree();
    }

    /**
     * The root node is created empty, and its id is set only when a row with parent 0 is found and
     * visible.
     */
    private void initTree() {
        TreeNode templatecatalog = new TreeNode();
        String algoKey = getClass().getName();
        String modelID = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        String entityName = (String) this.getView().getFormShowParameter().getCustomParam("cataLogEntryentity");
        String selectFields = "id,name,number,parent";
        QFilter fmodelid = new QFilter("model", "=", LongUtil.toLong(modelID));
        // The OR with parent.id = 0 keeps the root row in the result even when the catalog-type
        // filter built from the JSON array would exclude it.
        QFilter cataLogType = ReportListUtil.fromJsonArrayToQFilter((JSONArray) this.getView().getFormShowParameter().getCustomParam("cataLogType")).or("parent.id", "=", (Object) 0);
        QFilter[] filters = new QFilter[]{fmodelid, cataLogType};
        String orderBys = "sequence";
        String headid = "";
        String headName = "";
        DynamicObjectCollection dcs = QueryServiceHelper.query(algoKey, entityName, selectFields, filters, orderBys);
        // Permissions must be cached for this entity and model before getPermissionMap reads them
        // from the same page cache.
        PermClassCache.cachePermission(getPageCache(), entityName, modelID);
        // A user with root permission on the model sees every row; any other user skips rows whose
        // id is in the NO-permission list.
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(getModelId()));
        List<Long> noPerms = PermClassCache.getPermissionMap(getPageCache(), DataTypeEnum.NO.getIndex());
        List<Map<String, String>> treeList = new ArrayList<>();
        // The stale focus id is removed first, so nothing is left under that key when no root row
        // is found.
        getPageCache().remove("focusnodeid");
        if (dcs != null && dcs.size() > 0) {
            for (DynamicObject task : dcs) {
                if (adminUserBol || !noPerms.contains(task.getLong("id"))) {
                    Map<String, String> memberMap = new HashMap(16);
                    memberMap.put("id", task.get("id").toString());
                    memberMap.put("number", (String)task.get("number"));
                    memberMap.put("name", (String)task.get("name"));
                    memberMap.put("parentid", task.get("parent").toString());
                    treeList.add(memberMap);
                    // A row whose parent id is "0" becomes the tree root. If several such rows
                    // come back, the last one in sequence order sets the id and both cache
                    // entries.
                    if ("0".equals(task.get("parent").toString())) {
                        headid = task.get("id").toString();
                        headName = this.getRootName();
                        templatecatalog.setId(headid);
                        this.getPageCache().put("focusnodeid", headid);
                        this.getPageCache().put("headnodeid", headid);
                    }
                }
            }
        }

        templatecatalog.setParentid("");
        templatecatalog.setText(headName);
        getPageCache().put("treelist", SerializationUtils.toJsonString(treeList));
        // Children are attached from the flat list under headid and then all expanded, before the
        // empty-root check.
        BCMTreeUtils.setEntryNode(templatecatalog, treeList, headid);
        BCMTreeUtils.spreadAllNode(templatecatalog);
        // When no visible root row exists, the method returns without adding a node to the control
        // and without caching treeroot.
        if (StringUtils.isEmpty(templatecatalog.getId())) {
            return;
        }

        TreeView tree = (TreeView)this.getControl("templatecatalog");
        tree.addNode(templatecatalog);
        tree.focusNode(templatecatalog);
        // searchMember deserializes this snapshot, so later searches work on the tree as built
        // here.
        this.getPageCache().put("treeroot", SerializationUtils.toJsonString(templatecatalog));
    }

    /**
     * Chooses the root label by the caller's pluginName parameter. Template-list callers get key
     * TemplateMovePlugin_3, and change-case-setting callers get TemplateMovePlugin_5. Any other
     * value, null included, gets AdjModelMovePlugin_0.
     */
    protected String getRootName() {
        if ("kd.fi.bcm.formplugin.template.TemplateListPlugin".equals(this.getView().getFormShowParameter().getCustomParam("pluginName"))) {
            return ResManager.loadKDString("模板分类", "TemplateMovePlugin_3", "fi-bcm-formplugin", new Object[0]);
        } else {
            return "kd.fi.bcm.formplugin.invest.changecase.InvChangeDataCaseSettingListPlugin".equals(this.getView().getFormShowParameter().getCustomParam("pluginName")) ? ResManager.loadKDString("方案分类", "TemplateMovePlugin_5", "fi-bcm-formplugin", new Object[0]) : ResManager.loadKDString("分录分类", "AdjModelMovePlugin_0", "fi-bcm-formplugin", new Object[0]);
        }
    }

    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        switch(key)
        {
            case "bar_add":
                movetemplate();
                break;
            default:
                break;
        }

    }

    /**
     * Only delegates to the base class.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

    /**
     * Moves the parent list's selected rows into the catalog focused in the tree. An entryentity
     * matching no case moves nothing, but the dialog still returns the node id and closes.
     */
    private void movetemplate() {
        TreeView tree = (TreeView) this.getControl("templatecatalog");
        Map<String, Object> map = tree.getTreeState().getFocusNode();
        // The focused node's id is the target catalog id passed to every move branch.
        String newnodeId = (String)map.get("id");
        String entryentity = (String) this.getView().getFormShowParameter().getCustomParam("entryentity");
        BillList billList =(BillList)this.getView().getParentView().getControl("billlistap");
        // The selected rows are serialized into the parent's page cache under selectData before
        // any move runs.
        getView().getParentView().getPageCache().put("selectData", toByteSerialized(billList.getSelectedRows()));
        Set<Object> reportNumbers = new HashSet<>();
        // The row key depends on the entity: number for report templates and change cases, bill
        // number for investment elimination templates. The set drops duplicate keys.
        switch (entryentity){
            case "bcm_templateentity":
                billList.getSelectedRows().forEach(p -> reportNumbers.add(p.getNumber()));
                TemplateUtil.moveReportTemplate(getModelId(),reportNumbers,newnodeId);
                break;
            case "bcm_invelimtemplate":
                billList.getSelectedRows().forEach(p -> reportNumbers.add(p.getBillNo()));
                TemplateUtil.moveInvTemplate(getModelId(),reportNumbers,newnodeId);
                break;
            case "bcm_invchangecaseentity":
                billList.getSelectedRows().forEach(p -> reportNumbers.add(p.getNumber()));
                TemplateUtil.moveChangCaseTemplate(getModelId(),reportNumbers,newnodeId);
                break;
            // Adjustment rows are loaded by primary key, limited to the current model. Their
            // templatecatalog field is set to the new node id, and they are saved directly.
            case "bcm_rptadjust":
                QFBuilder qfBuilder = new QFBuilder();
                qfBuilder.add("id","in",billList.getSelectedRows().getPrimaryKeyValues());
                qfBuilder.add("model","=",getModelId());
                DynamicObject[] dos = BusinessDataServiceHelper.load("bcm_rptadjust", "templatecatalog", qfBuilder.toArray());
                Arrays.stream(dos).forEach(p ->
                        p.set("templatecatalog",newnodeId)
                );
                SaveServiceHelper.save(dos);
                break;
        }
        // The parent view receives the target node id as the dialog result.
        this.getView().returnDataToParent(newnodeId);
        this.getView().close();
    }

    /**
     * Joins the iterator's elements as "(a, b)"; for 1, 2, 3 it gives "(1, 2, 3)", and an empty
     * iterator gives "()".
     */
    public String toListString(Iterator<Object> iterator) {
        if (!iterator.hasNext()) {
            return "()";
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append('(');

            while(true) {
                Object e = iterator.next();
                sb.append(e);
                if (!iterator.hasNext()) {
                    return sb.append(')').toString();
                }

                sb.append(',').append(' ');
            }
        }
    }

    /**
     * Rebuilds the tree from the cached treeroot, so the nodes sent to the control are fresh
     * copies, not the control's own nodes.
     */
    private void searchMember(String text) {
        TreeNode root = SerializationUtils.fromJsonString(getPageCache().get("treeroot"), TreeNode.class);
        TreeView mTree = (TreeView)this.getControl("templatecatalog");
        List<TreeNode> treeNodes = new ArrayList<>();
        treeNodes = getTreeNodeListByText(root, treeNodes, text);
        List<TreeNode> alltreeNodes = new ArrayList<>();
        // Every text contains the empty string, so this pass collects all nodes, which are then
        // marked opened to expand the whole tree.
        alltreeNodes = getTreeNodeListByText(root, alltreeNodes, "");
        for (TreeNode treeNode : alltreeNodes) {
            treeNode.setIsOpened(true);
        }
        mTree.updateNodes(alltreeNodes);
        if (treeNodes.size() > 0) {
            // Caches all matches and a focus position of "0", so the first match in depth-first
            // order is the one focused here.
            getPageCache().put("rowlist", SerializationUtils.toJsonString(treeNodes.toArray()));
            TreeNode asd = treeNodes.get(0);
            getPageCache().put("focus", "0");
            mTree.updateNode(asd);
            mTree.focusNode(asd);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "TemplateMovePlugin_4", "fi-bcm-formplugin", new Object[0]));
        }

    }

    /**
     * Walks the tree depth-first, parent before children, adding each node whose text contains the
     * given text without regard to case. It appends to and returns the list passed in. With root
     * "Category", child "Sales" and text "sal", the result is [Sales].
     */
    private List<TreeNode> getTreeNodeListByText(TreeNode node, List<TreeNode> treeNodes, String text) {
        if (node.getText().toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH))) {
            treeNodes.add(node);
        }

        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                this.getTreeNodeListByText(child, treeNodes, text);
            }
        }

        return treeNodes;
    }
}
