/*
 * Runs a business-rule list page that shows a catalog tree of process members beside a bill list
 * of rule-to-process binding rows (bcm_bizrulealloprocess), both limited to the selected model.
 * The page cache holds the shared state: the model id, the focused tree node, the serialized flat
 * tree, a hide-invalid flag and a map of catalog numbers to node ids. setFilter reads that state
 * on every list refresh, so code that changes it calls refreshList afterwards. Toolbar clicks
 * either act at once (enable, disable, export, refresh) or open a confirm box or child form, and
 * confirmCallBack or closedCallBack finishes the work when the user answers. List rows carry
 * binding ids, and getRuleIdByRuleProcessId maps them to bcm_bizruleentity ids before any rule
 * record is read or written.
 */
package kd.fi.bcm.formplugin.computing;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.MemberTreeNode;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.util.BizRuleUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.BizRuleCatalogEnum;
import kd.fi.bcm.common.enums.BizRuleRunStatusEnum;
import kd.fi.bcm.common.enums.rule.BizRuleTypeEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.util.BillListHyperLinkClickUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.lang3.ArrayUtils;

public class BizRuleListPlugin extends AbstractBaseListPlugin implements IRefreshList {

    /**
     * Callback id for the delete confirmation; confirmCallBack matches on it to run the deletion.
     */
    private static final String DELETEBIZRULE_COMFIRM = "deletebizrule_comfirm";
    private static final String KEY_BIZRULECATALOG = "bizrulecatalog";
    private static final String KEY_BILLLISTAP = "billlistap";
    /**
     * Key used both as the show-parameter name for an incoming model id and as the page-cache key
     * for the current model; initTree and several actions parse the cached value, so modelChange
     * must have stored it first.
     */
    private static final String modelCacheKey = "KEY_MODEL_ID";
    private static final String allocate_formid = "bcm_brallocate";
    private static final String commitbizrule_comfirm = "commitbizrule_comfirm";
    /**
     * Page-cache key under which beforeItemClick stores the serialized primary keys of the rows
     * selected when a toolbar item is pressed.
     */
    private static final String billlist_selected_idlist = "BILLLIST_SELECTED_IDLIST";
    /**
     * Page-cache key of the focused catalog node id; "-1" marks the common library pseudo-node and
     * "0" the tree root.
     */
    public static final String FOCUS_NODE_ID = "FOCUS_NODE_ID";
    /**
     * Catalog numbers whose tree node ids initTree records, keyed by number, in the
     * canAddBizRuleCatalogMap page-cache entry.
     */
    public static final Set<String> CAN_ADD_BIZRULE_CATALOG_SET
            = Sets.newHashSet(BizRuleCatalogEnum.Normal.getNumber()
            , BizRuleCatalogEnum.BFLY.getNumber(),
            BizRuleCatalogEnum.PC.getNumber(), BizRuleCatalogEnum.IRpt.getNumber(),
            BizRuleCatalogEnum.Tra.getNumber(), BizRuleCatalogEnum.CS.getNumber(),
            BizRuleCatalogEnum.EICA.getNumber(), BizRuleCatalogEnum.EIT.getNumber(),
            BizRuleCatalogEnum.EOE.getNumber(), BizRuleCatalogEnum.ECF.getNumber(),
            BizRuleCatalogEnum.EOther.getNumber(), BizRuleCatalogEnum.ADJ.getNumber(),
            BizRuleCatalogEnum.DADJ.getNumber(), BizRuleCatalogEnum.DEJE.getNumber());

    /**
     * Page-cache key of the JSON object that maps catalog numbers to node ids.
     */
    private static final String can_add_biz_rule_catalog_map = "canAddBizRuleCatalogMap";
    private static final String bar_import = "bar_import";
    private static final String bar_export = "bar_export";


    /**
     * The getOperation* helpers return localized labels for operation-log entries; each one loads
     * a resource by its key from the fi-bcm-formplugin project, so the text follows the user's
     * language.
     */
    private static String getOperationDel(){
        return ResManager.loadKDString( "删除", "BizRuleListPlugin_1", "fi-bcm-formplugin", new Object[0]);
    }

    private static String getOperationSubmit(){
        return ResManager.loadKDString( "提交", "BizRuleListPlugin_2", "fi-bcm-formplugin", new Object[0]);
    }

    private static String getOperationExport(){
        return ResManager.loadKDString( "导出完整规则", "BizRuleListPlugin_55", "fi-bcm-formplugin", new Object[0]);
    }

    private static String getOperationExportDetail(){
        return ResManager.loadKDString( "导出全部有运行版内容的业务规则，", "BizRuleListPlugin_56", "fi-bcm-formplugin", new Object[0]);
    }

    private static String getOperationEnable(){
        return ResManager.loadKDString( "生效", "BizRuleListPlugin_3", "fi-bcm-formplugin", new Object[0]);
    }

    private static String getOperationDisenable(){
        return ResManager.loadKDString( "失效", "BizRuleListPlugin_4", "fi-bcm-formplugin", new Object[0]);
    }

    private static String getOperationView(){
        return ResManager.loadKDString( "查看", "BizRuleListPlugin_5", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * Status labels appended to log entries to record whether an operation succeeded or failed.
     */
    private static String getOperationStstusSuccess(){
        return ResManager.loadKDString( "成功", "BizRuleListPlugin_6", "fi-bcm-formplugin", new Object[0]);
    }

    private static String getOperationStstusFail(){
        return ResManager.loadKDString( "失败", "BizRuleListPlugin_7", "fi-bcm-formplugin", new Object[0]);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Binds the filter container to the binding entity, so its filter fields apply to the
        // list's own rows.
        FilterContainer fc = this.getControl("filtercontainerap");
        fc.setBillFormId("bcm_bizrulealloprocess");
        fc.setTitle(new LocaleString(ResManager.loadKDString("业务规则", "BizRuleListPlugin_8", "fi-bcm-formplugin", new Object[0])));
        BillList billList = getView().getControl(KEY_BILLLISTAP);
        // Fills the display text of computed columns as each row is packaged. The first three
        // branches join names with a trailing ';', so two periods named P1 and P2 show as
        // "P1;P2;". A cell is left unformatted when no record is found.
        billList.addPackageDataListener(packageDataEvent -> {
            String key = ((ColumnDesc) packageDataEvent.getSource()).getKey();
            if ("bizrule.listperiods".equals(key)) {
                // Restricts scope records to the period dimension, then looks up every period
                // member of the model by id to turn the stored member ids into names. The member
                // map is loaded inside the listener, so it is fetched again for each row that
                // renders this column.
                long periodDimensionId = BizRuleUtil.getPeriodDimensionId(getModelId());
                Map<Long, MemberTreeNode> membersMap = TreeStructureServiceHelper.getAllMember(
                        "bcm_periodmembertree",
                        getModelId(),
                        Pair.onePair(
                                (Supplier<String>) () -> "", (Function<DynamicObject, Map>) obj -> null));
                long id = packageDataEvent.getRowData().getLong("bizrule.id");
                QFilter filter = new QFilter("bizrule", "=", id);
                filter.and("dimension", "=", periodDimensionId);
                Collection<DynamicObject> scopeColl = BusinessDataServiceHelper.loadFromCache("bcm_bizrulescope",
                        "member",
                        new QFilter[]{filter}).values();
                if (!scopeColl.isEmpty()) {
                    StringBuilder stringBuilder = new StringBuilder();
                    for (DynamicObject scope : scopeColl) {
                        stringBuilder.append(membersMap.get(scope.getLong("member")).getName()).append(';');
                    }
                    packageDataEvent.setFormatValue(stringBuilder.toString());
                }
            } else if ("bizrule.listscatalog".equals(key)) {
                long id = packageDataEvent.getRowData().getLong("bizrule.id");
                // Scenario names come from the rule's multi-valued scatalog field; entries whose
                // referenced base data is empty are skipped.
                DynamicObject rule = BusinessDataServiceHelper.loadSingleFromCache(id, "bcm_bizruleentity", "id, name, number, scatalog");
                DynamicObjectCollection scenarios = rule.getDynamicObjectCollection("scatalog");
                if (!scenarios.isEmpty()) {
                    StringBuilder stringBuilder = new StringBuilder();
                    for (DynamicObject scenario : scenarios) {
                        if (ObjectUtils.isEmpty(scenario.getDynamicObject("fbasedataid"))) {
                            continue;
                        }
                        stringBuilder.append(scenario.getDynamicObject("fbasedataid").getString("name")).append(';');
                    }
                    packageDataEvent.setFormatValue(stringBuilder.toString());
                }
            } else if ("bizrule.listtemplate".equals(key)) {
                long id = packageDataEvent.getRowData().getLong("bizrule.id");
                QFilter filter = new QFilter("bizrule", "=", id);
                // Reads every allocation record of this rule, so a rule allocated to two templates
                // shows both template names.
                Collection<DynamicObject> ruleCollection = BusinessDataServiceHelper.loadFromCache("bcm_brallocateentity",
                        "template.name",
                        new QFilter[]{filter}).values();
                if (!ruleCollection.isEmpty()) {
                    StringBuilder stringBuilder = new StringBuilder();
                    for (DynamicObject rule : ruleCollection) {
                        stringBuilder.append(rule.getString("template.name")).append(';');
                    }
                    packageDataEvent.setFormatValue(stringBuilder.toString());
                }
            } else if ("bizrule.type".equals(key)) {
                String type = packageDataEvent.getRowData().getString("bizrule.type");
                // rules without a type are shown as script rules
                if (StringUtils.isEmpty(type)) {
                    packageDataEvent.setFormatValue(BizRuleTypeEnum.SCRIPT.getDesc());
                }

            }

        });
    }

    @Override
    public String getModelSign() {
        // Field key of the model selector; afterCreateNewData passes it to UserSelectUtil when it
        // restores the user's remembered model.
        return "modelbd";
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addListeners();
    }

    /**
     * Search and pager clicks both just refresh, so setFilter re-applies the cached node and model
     * filters. A tree click stores the node id in the page cache before refreshing because
     * setFilter reads the focused node from there.
     */
    private void addListeners() {
        this.addClickListeners("btnadd", "btndel", "btnedit");
        TreeView treeView = getControl(KEY_BIZRULECATALOG);
        BillList billList = getControl(KEY_BILLLISTAP);
        FilterContainer fc = this.getControl("filtercontainerap");
        fc.addSearchClickListener(evt -> refreshList());
        billList.addPagerClickListener(pagerClickEvent -> refreshList());
        treeView.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);
                // Selection is cleared after the node changes so later toolbar actions don't act
                // on rows from the previously shown node.
                getPageCache().put(FOCUS_NODE_ID, evt.getNodeId().toString());
                billList.clearSelection();
                refreshList();
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Returns at once when the show parameter carries no app id, leaving the model, tree and
        // list unset.
        if (StringUtils.isEmpty(getView().getFormShowParameter().getAppId())) {
            return;
        }

        // A model id passed in by the caller takes priority. An empty or "0" value falls back to
        // the user's remembered selection; otherwise the passed id is saved as the new remembered
        // choice.
        String modelId = getView().getFormShowParameter().getCustomParam(modelCacheKey);

        if (StringUtils.isEmpty(modelId) || modelId.equals("0")) {
            modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), getModelSign());
        } else {
            UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
        }

        // When no model can be found, the always-false filter 1 != 1 empties the list and a tip
        // says the model does not exist.
        if (StringUtils.isEmpty(modelId) || modelId.equals("0")) {
            BillList billList = getView().getControl("billlistap");
            billList.setFilter(new QFilter("1", "!=", 1));
            getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
        } else {
            getModel().setValue("modelbd", modelId);
            modelChange(modelId);
        }
    }

    /**
     * The global-enable item is visible only while global enable is off for the model; the
     * global-disable item is hidden in both cases.
     */
    private void setGlobalEnableBar(boolean globalEnable){
        getView().setVisible(!globalEnable, "bar_globalenable");
        getView().setVisible(false, "bar_globaldisable");
    }

    /**
     * 体系切换
     */
    private void modelChange(String modelId) {
        // The model id is cached first because initTree parses it from the page cache. The tree is
        // rebuilt before the list refreshes, so FOCUS_NODE_ID and treelist are current when
        // setFilter runs.
        getPageCache().put(modelCacheKey, modelId);
        setGlobalEnableBar(BizRuleUtil.checkGlobalEnableByModel(Long.valueOf(modelId)));
        FilterParameter fp = new FilterParameter();
        QFilter filter = new QFilter("model", "=", Long.parseLong(modelId));
        fp.setFilter(filter);
        BillList billList = this.getControl(KEY_BILLLISTAP);
        billList.setFilterParameter(fp);
        billList.clearSelection();
        refreshTree();
        refreshList();
    }


    /**
     * 刷新列表
     */
    @Override
    public void refreshList() {
        BillList billList = getControl(KEY_BILLLISTAP);
        billList.refresh();
    }


    /**
     * Collects, depth first, the ids of every descendant of nodeId from flat maps holding "id" and
     * "parentid"; nodeId itself is not added. For a chain A to B to C, a call for A adds B and
     * then C. Each level rescans the whole list.
     */
    private void queryAllChildNodeList(String nodeId, List<Map<String, String>> treeList, List<String> allChildNodeList) {
        for (Map<String, String> map : treeList) {
            if (map.get("parentid").equals(nodeId)) {
                allChildNodeList.add(map.get("id"));
                queryAllChildNodeList(map.get("id"), treeList, allChildNodeList);
            }
        }
    }

    /**
     * Walks the direct children of nodeId. At the first child flagged isleaf it adds that id and
     * stops. Each non-leaf child reached before that has all of its descendants added through
     * queryAllChildNodeList, which ignores leaf flags. initTree only checks whether the result is
     * empty.
     */
    private void queryAllChildNodeListByIsleaf(String nodeId, List<Map<String, String>> treeList, List<String> allChildNodeList) {
        for (Map<String, String> map : treeList) {
            if (map.get("parentid").equals(nodeId)) {
                if (Boolean.parseBoolean(map.get("isleaf"))) {
                    allChildNodeList.add(map.get("id"));
                    break;
                } else {
                    queryAllChildNodeList(map.get("id"), treeList, allChildNodeList);
                }
            }
        }
    }

    /**
     * 刷新树
     */
    private void refreshTree() {
        // Existing nodes are deleted first so that initTree does not add a second copy of the
        // tree.
        TreeView tree = getControl(KEY_BIZRULECATALOG);
        tree.deleteAllNodes();
        initTree();
    }

    /**
     * The focused node is read before the rebuild because initTree can overwrite FOCUS_NODE_ID
     * with "0" when it meets the root member. For the CM or RPT apps the saved id is put back,
     * clicked and focused so the list stays on the user's node. Other apps keep what initTree set.
     */
    private void refreshTree4Click() {
        String nodeId = getPageCache().get(FOCUS_NODE_ID);
        refreshTree();
        if ((isCM()|| isRPT()) && StringUtils.isNotEmpty(nodeId)) {
            getPageCache().put(FOCUS_NODE_ID, nodeId);
            TreeView tree = (TreeView) getControl(KEY_BIZRULECATALOG);
            tree.treeNodeClick("", nodeId);
            TreeNode bizrulecatalog = new TreeNode("", nodeId, "");
            tree.focusNode(bizrulecatalog);
        }
    }

    private void initTree() {
        TreeNode bizrulecatalog = new TreeNode();
        // Requires the model id in the page cache; parseLong throws if modelChange has not stored
        // it yet.
        long modelid = Long.parseLong(getPageCache().get(modelCacheKey));
        String selectFields = "id,name,number,parent,isleaf";
        QFilter fmodelid = new QFilter("model", "=", modelid);
        QFilter[] filters = {fmodelid};
        String orderBys = "dseq";
        // Loads all process members of the model in dseq order; the tree and the flat lists below
        // keep that order.
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_processmembertree", selectFields, filters, orderBys);

        // The second query returns leaves not flagged as business-rule members; those are then
        // removed from dcs by id, so the only leaves left in the tree can hold rules.
        fmodelid.and("isbizrule", "=", false).and("isleaf", "=", true);
        filters = new QFilter[]{fmodelid};
        DynamicObjectCollection dcsLeaf = QueryServiceHelper.query("bcm_processmembertree", selectFields, filters, orderBys);
        // Iterates over a clone so that members can be removed from dcs inside the loop; each
        // member is compared by id with every excluded leaf.
        DynamicObjectCollection dcsClone = (DynamicObjectCollection) dcs.clone();
        for (DynamicObject obj : dcsClone) {
            for (DynamicObject objExt : dcsLeaf) {
                if (obj.get("id").equals(objExt.get("id"))) {
                    dcs.remove(obj);
                    break;
                }
            }
        }


        // tmpList is the complete flat tree, including isleaf, and is used to find descendants;
        // treeList holds only the nodes that will be displayed.
        List<Map<String, String>> tmpList = new ArrayList<>(10);
        List<Map<String, String>> treeList = new ArrayList<>(10);
        Map<String, String> canAddBizRuleCatalogMap = new HashMap<>(16);
        String appid = getView().getFormShowParameter().getAppId();
        if (dcs != null && dcs.size() > 0) {
            for (DynamicObject dynamicObject : dcs) {
                StringBuilder sb = new StringBuilder();
                Map<String, String> memberMap = new HashMap<>(16);
                memberMap.put("id", dynamicObject.getString("id"));
                memberMap.put("number", dynamicObject.getString("number"));
                memberMap.put("name", sb.append(dynamicObject.getString("name"))
                        .append("(")
                        .append(dynamicObject.getString("number"))
                        .append(")").toString());
                memberMap.put("parentid", dynamicObject.getString("parent"));
                memberMap.put("isleaf", dynamicObject.getString("isleaf"));

                if (appid.equals(ApplicationTypeEnum.EB.getAppnum()) && treeList.size() > 1) {
                    break;
                }

                tmpList.add(memberMap);
            }

            // Members numbered TCF, BPNone and TARPT are hidden together with their whole
            // subtrees. noChildNodeList gathers non-leaf members under which the leaf check finds
            // nothing, and those are hidden too.
            List<String> tcfAllChildNodeList = new ArrayList<>(16);
            List<String> bpNoneAllChildNodeList = new ArrayList<>(16);
            List<String> tarptAllChildNodeList = new ArrayList<>(16);
            List<String> noChildNodeList = new ArrayList<>(16);


            for (DynamicObject dynamicObject : dcs) {
                String number = dynamicObject.getString("number");
                String id = dynamicObject.getString("id");
                boolean isleaf = dynamicObject.getBoolean("isleaf");


                if ("TCF".equals(number)) {
                    queryAllChildNodeList(id, tmpList, tcfAllChildNodeList);
                    tcfAllChildNodeList.add(id);
                } else if ("BPNone".equals(number)) {
                    queryAllChildNodeList(id, tmpList, bpNoneAllChildNodeList);
                    bpNoneAllChildNodeList.add(id);
                } else if ("TARPT".equals(number)) {
                    queryAllChildNodeList(id, tmpList, tarptAllChildNodeList);
                    tarptAllChildNodeList.add(id);
                } else {
                    // Leaves are kept as they are; only non-leaf members go through the emptiness
                    // check.
                    if (!isleaf) {
                        List<String> tmpNoChildNodeList = new ArrayList<>(16);
                        queryAllChildNodeListByIsleaf(id, tmpList, tmpNoChildNodeList);
                        if (tmpNoChildNodeList.size() == 0) {
                            noChildNodeList.add(id);
                        }
                    } else {
                        continue;
                    }
                }
            }

            //添加公共库
            Map<String, String> memberByCommonLibMap = new HashMap<>(4);
            // Pseudo-node for the common library, with id "-1" directly under root "0"; setFilter
            // shows rows bound to member -1 when it is focused.
            memberByCommonLibMap.put("id", "-1");
            memberByCommonLibMap.put("number", "commonlib");
            memberByCommonLibMap.put("name", ResManager.loadKDString("公共库(None)", "BizRuleListPlugin_12", "fi-bcm-formplugin", new Object[0]));
            memberByCommonLibMap.put("parentid", "0");
            //公有库固定在顶部
            treeList.add(memberByCommonLibMap);


            for (DynamicObject dynamicObject : dcs) {
                StringBuilder sb = new StringBuilder();
                Map<String, String> memberMap = new HashMap<>(16);
                String nodeId = dynamicObject.getString("id");
                //过滤不显示的节点
                if (tcfAllChildNodeList.contains(nodeId)
                        || bpNoneAllChildNodeList.contains(nodeId)
                        || noChildNodeList.contains(nodeId)
                        || tarptAllChildNodeList.contains(nodeId)
                ) {
                    continue;
                }


                memberMap.put("id", dynamicObject.getString("id"));
                memberMap.put("number", dynamicObject.getString("number"));
                memberMap.put("name", sb.append(dynamicObject.getString("name"))
                        .append("(")
                        .append(dynamicObject.getString("number"))
                        .append(")").toString());
                memberMap.put("parentid", dynamicObject.getString("parent"));


                // treeList already holds the common library, so in the EB app the first displayed
                // member raises its size to 2 and the next pass stops. EB therefore shows only the
                // common library and one member.
                if (appid.equals(ApplicationTypeEnum.EB.getAppnum()) && treeList.size() > 1) {
                    break;
                }

                treeList.add(memberMap);

                // A member whose parent is "0" is the root member. The root TreeNode then takes id
                // "0", and both the focused node and rootnodeid are set to it, so a fresh tree
                // starts focused on the root.
                if ("0".equals(dynamicObject.get("parent").toString())) {
                    //默认聚焦根节点
                    bizrulecatalog.setId("0");
                    getPageCache().put(FOCUS_NODE_ID, "0");
                    getPageCache().put("rootnodeid", "0");
                } else {
                    // Non-root members with a number in CAN_ADD_BIZRULE_CATALOG_SET are recorded
                    // by number; if the same number appears again, the later id replaces the
                    // earlier one.
                    if (CAN_ADD_BIZRULE_CATALOG_SET.contains(dynamicObject.getString("number"))) {
                        canAddBizRuleCatalogMap.put(dynamicObject.getString("number"), dynamicObject.getString("id"));
                    }
                }
            }
        }

        // The root has no parent; its id stays unset unless a root member was found above.
        bizrulecatalog.setParentid("");
        bizrulecatalog.setText(ResManager.loadKDString("规则分类", "BizRuleListPlugin_13", "fi-bcm-formplugin", new Object[0]));

        // Cached even when empty, in which case the value is the JSON "{}".
        getPageCache().put(can_add_biz_rule_catalog_map, JSON.toJSONString(canAddBizRuleCatalogMap));
        // setFilter reads this entry to find the children of the focused node; when no process
        // members were found, nothing is written here.
        if (treeList.size() > 0) {
            this.getPageCache().put("treelist", SerializationUtils.toJsonString(treeList));
        }
        BCMTreeUtils.setEntryNode(bizrulecatalog, treeList, "0");
        BCMTreeUtils.spreadAllNode(bizrulecatalog);
        TreeView tree = getControl(KEY_BIZRULECATALOG);
        tree.addNode(bizrulecatalog);
        tree.focusNode(bizrulecatalog);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (!validator()) {
            return;
        }
        String name = e.getProperty().getName();
        switch (name) {
            case "treecheckbox":
                refreshList();
                break;
            case "modelbd":
                // When the selection is cleared, the cached model id is written back into the
                // field. Selecting the model that is already cached returns early, so the tree is
                // not rebuilt.
                String modelId = UserSelectUtil.getF7SelectId(getView(), "modelbd");
                if (modelId == null) {
                    this.getModel().setValue("modelbd", this.getPageCache().get(modelCacheKey));
                    break;
                }
                if (modelId.equals(getPageCache().get(modelCacheKey))) {
                    return;
                }

                UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
                modelChange(modelId);
                break;
            case "hideinvalidrule":
                // The flag is mirrored into the hideinvalidtag entry that setFilter reads; while
                // it is set, moveup and movedown are disabled.
                boolean flag = (boolean) this.getModel().getValue("hideinvalidrule");
                if (flag) {
                    getView().setEnable(Boolean.FALSE, new String[]{"moveup", "movedown"});
                    getPageCache().put("hideinvalidtag", "1");
                } else {
                    getView().setEnable(Boolean.TRUE, new String[]{"moveup", "movedown"});
                    getPageCache().remove("hideinvalidtag");
                }
                refreshList();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Runs before itemClick and stores the selected primary keys in the page cache as
        // serialized bytes; itemClick in this class reads the selection from the list itself.
        BillList billList = this.getControl(KEY_BILLLISTAP);
        List<Object> idList = new ArrayList<>(10);
        billList.getSelectedRows().forEach(e -> idList.add(e.getPrimaryKeyValue()));
        getPageCache().put(billlist_selected_idlist, ObjectSerialUtil.toByteSerialized(idList));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (!validator()) {
            return;
        }
        //检查模型是否存在
        DynamicObject model = ((DynamicObject) this.getModel().getValue("modelbd"));
        // Every toolbar action requires a model; without one a business exception is raised and
        // the action stops.
        if (model == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择体系", "BizRuleListPlugin_19", "fi-bcm-formplugin", new Object[0]));
        }

        String key = evt.getItemKey();
        BillList billList = getControl(KEY_BILLLISTAP);
        String modelId = getPageCache().get(modelCacheKey);
        switch (key) {
            // On the common library node a script rule is created directly. Elsewhere the user
            // first picks a rule type in a modal form, and closedCallBack, under action id
            // bcm_ruleconfigtype, opens the matching editor.
            case "bar_add":
                FormShowParameter formShowParameter = new FormShowParameter();
                if (getIsCommon()) {
                    addBizRule("bcm_bizruleentity",BizRuleTypeEnum.SCRIPT.getType());
                } else {
                    formShowParameter.setFormId("bcm_ruleconfigtype");
                    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_ruleconfigtype"));
                    getView().showForm(formShowParameter);
                }
                break;
            // Only asks for confirmation here, showing the number of selected rows;
            // confirmCallBack performs the deletion.
            case "bar_delete":
                if (billList.getSelectedRows() == null || billList.getSelectedRows().isEmpty()) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要删除的业务规则。", "BizRuleListPlugin_20", "fi-bcm-formplugin", new Object[0]));
                } else {
                    getView().showConfirm(String.format(ResManager.loadKDString("已选择%s条，是否删除选择的数据？", "BizRuleListPlugin_21", "fi-bcm-formplugin", new Object[0]), billList.getSelectedRows().size()), MessageBoxOptions.YesNo, new ConfirmCallBackListener(DELETEBIZRULE_COMFIRM, this));
                }
                break;
            // commitBizRule only checks the selection and opens a confirm box; the content copy
            // runs in confirmCallBack.
            case "bar_commit":
                commitBizRule();
                refreshList();
                break;
            case "bar_enable":
            case "bar_disable":
                // With no selection, disable shows a tip while enable does nothing. Rule ids are
                // resolved from the binding rows. The model's calculation status is updated only
                // if at least one rule actually changes state: disabling a rule at status 1
                // counts, disabling one already at 2 does not.
                boolean isEnable = key.equals("bar_enable");
                if (billList.getSelectedRows() == null || billList.getSelectedRows().isEmpty()) {
                    if (!isEnable) {
                        getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "BizRuleListPlugin_52", "fi-bcm-formplugin", new Object[0]));
                    }
                } else {
                    List<Object> idList = new ArrayList<>(10);
                    billList.getSelectedRows().forEach(e -> idList.add(e.getPrimaryKeyValue()));
                    if (isChange(idList,isEnable)) {
                        BizRuleHelper.updateCalculateStatus(modelId);
                    }
                    updateBizRuleStatus(getRuleIdByRuleProcessId(idList), isEnable);

                    // Writes one log entry per selected binding row, taking the rule's number and
                    // name through the binding.
                    QFilter qcf=new QFilter("id", "in", idList);
                    DynamicObjectCollection data=QueryServiceHelper.query("bcm_bizrulealloprocess",
                            "bizrule.name,bizrule.number",new QFilter[]{qcf});

                    if (isEnable){
                        for(int i=0;i<data.size();i++){
                            writeOperationLog(getOperationEnable(),data.get(i).getString("bizrule.number"),data.get(i).getString("bizrule.name"),getOperationStstusSuccess());
                        }
                    }else {
                        for(int i=0;i<data.size();i++){
                            writeOperationLog(getOperationDisenable(),data.get(i).getString("bizrule.number"),data.get(i).getString("bizrule.name"),getOperationStstusSuccess());
                        }
                    }
                    refreshList();
                    getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "BizRuleListPlugin_23", "fi-bcm-formplugin", new Object[0]));

                }

                break;
            case "bar_allocate":
                showAllocateForm();
                break;
            case "bar_executeinfo":
                showExecInfoForm(key);
                break;
            // Rebuilds the tree, keeping the focused node where refreshTree4Click restores it,
            // then clears the selection and reloads the list.
            case "bar_refresh":
                refreshTree4Click();
                billList.clearSelection();
                refreshList();
                break;
            case bar_import:
                showImportView(model, key);
                break;
            case bar_export:
                // The export helper returns null on success or an error message on failure; both
                // outcomes are logged, and only a failure is shown to the user.
                String errMsg = BizRuleExportHelper.exportBizRule(this.getClientViewProxy(), model.getLong("id"), model.getString("shownumber"), getUserId());
                if (errMsg != null) {
                    writeLog(getOperationExport(),getOperationExportDetail()+getOperationStstusFail());
                    this.getView().showErrorNotification(errMsg);
                }else {
                    writeLog(getOperationExport(),getOperationExportDetail()+getOperationStstusSuccess());
                }
                break;
            case "bar_sort":
                bizRuleSort();
                break;
            // The retrieval page opens in a main tab whose page id combines this page id, the item
            // key and the model id.
            case "bar_retrieval":
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("bcm_bizruleentitretrieva");
                showParameter.setCustomParam("KEY_MODEL_ID", modelId);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setPageId(getPageId(key));
                this.getView().showForm(showParameter);
                break;
            default:
                break;
        }
    }

    /**
     * For page id "P1", key "bar_executeinfo" and model 100 this returns "P1bar_executeinfo100",
     * so each model gets its own tab for the same action.
     */
    private String getPageId(String key) {
        return this.getView().getPageId() + key + getModelId();
    }

    /**
     * The close callback's action id is the item key, which closedCallBack matches to report
     * success and refresh when the import form returns "OK".
     */
    private void showImportView(DynamicObject model, String key) {
        FormShowParameter formparam = new FormShowParameter();
        formparam.setFormId("bcm_bizruleimport");
        formparam.getOpenStyle().setShowType(ShowType.Modal);
        formparam.setStatus(OperationStatus.ADDNEW);
        formparam.setCustomParam("modelId", model.getLong("id"));
        formparam.setCustomParam("modelNum", model.getString("shownumber"));
        formparam.setCustomParam("userId", getUserId());
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        formparam.setCloseCallBack(closeCallBack);
        this.getView().showForm(formparam);
    }

    //是否是生效操作是选择的业务相关数据
    public boolean isChange(List<Object> idList, boolean isEnable) {
        DynamicObject[] objs = getBizRuleEntitys(idList);
        if (ArrayUtils.isEmpty(objs)) return false;
        for (DynamicObject obj : objs) {
            Integer status = obj.getInt("status");
            if ((status == 1 && !isEnable) || (status == 2 && isEnable)) return true;
        }
        return false;
    }

    /**
     * Returns true if any selected rule has status 1, the enabled value written by
     * updateBizRuleStatus; the commit flow uses it to decide whether the calculation status needs
     * updating.
     */
    public boolean isChange(List<Object> idList) {
        DynamicObject[] objs = getBizRuleEntitys(idList);
        if (ArrayUtils.isEmpty(objs)) return false;
        for (DynamicObject obj : objs) {
            Integer status = obj.getInt("status");
            if (status == 1) return true;
        }
        return false;
    }


    /**
     * The ids passed in are binding ids and are turned into rule ids first; only id, status and
     * runstatus are loaded.
     */
    public DynamicObject[] getBizRuleEntitys(List<Object> idList) {
        QFilter filter = new QFilter("id", "in", getRuleIdByRuleProcessId(idList).toArray());
        return BusinessDataServiceHelper.load("bcm_bizruleentity","id,status,runstatus", new QFilter[]{filter});
    }

    /**
     * 业务规则排序
     */
    private void bizRuleSort() {
        // The sort form gets the focused node as processid along with the model, and opens only
        // when the current list page has rows; when it returns "OK", closedCallBack refreshes the
        // list.
        String nodeId = getPageCache().get(FOCUS_NODE_ID);
        BillList billList = getControl(KEY_BILLLISTAP);
        ListSelectedRowCollection ls = billList.getCurrentListAllRowCollection();
        if (ls == null || ls.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("没有规则需要排序。", "BizRuleListPlugin_54", "fi-bcm-formplugin", new Object[0]));
        } else {          
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "bizrulesort"));
            formShowParameter.setCustomParam("processid", nodeId);
            formShowParameter.setCustomParam("model", getModelId());
            formShowParameter.setFormId("bcm_bizrulesort");
            getView().showForm(formShowParameter);
        }
    }

    /**
     * checkSelection shows the tip and returns true when nothing is selected, so no confirmation
     * is shown in that case.
     */
    private void commitBizRule() {
        if (checkSelection(ResManager.loadKDString("请选择需要提交的业务规则。", "BizRuleListPlugin_33", "fi-bcm-formplugin", new Object[0]))) {
            return;
        }

        this.getView().showConfirm(ResManager.loadKDString("提交后调试版内容将会覆盖到运行版，确定提交？", "BizRuleListPlugin_34", "fi-bcm-formplugin", new Object[0])
                , MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(commitbizrule_comfirm, this));
    }


    /**
     * Copies each selected rule's debug content into its run content, stamps the modifier and
     * time, marks runstatus as committed and saves all rules in one call. It then calls
     * BizRuleUtil.globalDisableBizRule for the model and clears the selection.
     */
    private void commitBizRule(String modelId) {
        BillList billList = getControl(KEY_BILLLISTAP);
        List<Object> ids = new ArrayList<>(10);
        billList.getSelectedRows().forEach(e -> ids.add(e.getPrimaryKeyValue()));
        QFilter filter = new QFilter("id", "in", getRuleIdByRuleProcessId(ids));
        DynamicObject[] array = BusinessDataServiceHelper
                .load("bcm_bizruleentity",
                        "id, content, debug, modifier, modifytime, runstatus", new QFilter[] { filter });
        if (array != null && array.length > 0)
        {
            for(DynamicObject rule : array)
            {
                rule.set("content", rule.get("debug"));
                rule.set("modifier", RequestContext.get().getUserId());
                rule.set("modifytime", TimeServiceHelper.getTimeStamp());
                rule.set("runstatus", BizRuleRunStatusEnum.COMMITED.getIndex());
            }
            SaveServiceHelper.save(array);
        }
        BizRuleUtil.globalDisableBizRule(modelId,this);
        billList.clearSelection();
    }

    /**
     * 检查是否选择
     *
     * @param tips
     * @return true 没有选择
     */
    private boolean checkSelection(String tips) {
        BillList billList = getControl(KEY_BILLLISTAP);
        if (billList.getSelectedRows() == null || billList.getSelectedRows().size() == 0) {
            getView().showTipNotification(tips);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String nodeId = getPageCache().get(FOCUS_NODE_ID);
        String tag = getPageCache().get("hideinvalidtag");
        // With hide-invalid on, only rows whose rule has status "1" and non-null content remain.
        if ("1".equals(tag)) {
            QFilter tagFilter = new QFilter("bizrule.status", "=", "1");
            tagFilter.and("bizrule.content", "is not null", null);
            e.getQFilters().add(tagFilter);
        }
        //处理公共库数据
        if ("-1".equals(nodeId)) {
            // Common library rows are those bound to member -1, and all editing items are shown
            // for them.
            QFilter filter0 = new QFilter("member", "=", -1);
            e.getQFilters().add(filter0);
            getView().setVisible(Boolean.TRUE, new String[]{"bar_add", "bar_delete", "bar_commit",
                    "bar_enable", "bar_sort"});
        }
        //处理非公共库
        else {
            // Without a cached tree the focused node cannot be checked, so an always-false filter
            // empties the list.
            String str = getPageCache().get("treelist");
            if (str == null) {
                e.getQFilters().add(new QFilter("1", "!=", 1));
                return;
            }
            List<String> nodeids = Lists.newArrayList();
            // Only the focused node itself is matched; rules bound to its descendants are not
            // included.
            nodeids.add(nodeId);
            List<Long> collect = nodeids.stream().map(Long::parseLong).collect(Collectors.toList());
            QFilter qFilter1 = new QFilter("member", "in", collect);
            List<Map<String, String>> treeList = (List<Map<String, String>>) SerializationUtils.fromJsonString(str, List.class);
            List<String> list = new ArrayList<>(10);
            // A node that has any descendant in the cached tree shows no rows and hides the
            // editing items, so rules are only listed and edited at childless nodes. For example,
            // focusing the root "0", which has children, gives an empty list.
            queryAllChildNodeList(nodeId, treeList, list);
            if (list.size() > 0) {
                getView().setVisible(Boolean.FALSE, new String[]{"bar_add", "bar_delete", "bar_commit",
                        "bar_enable", "bar_sort"});
                e.getQFilters().add(new QFilter("1", "!=", 1));
                return;
            }
            boolean isEdit = true;
            // In the RPT app the editing items are shown only for the EIRpt, ERAdj, IRpt and RAdj
            // process members; other apps keep them visible.
            if (isRPT()) {
                IDNumberTreeNode process = MemberReader.findMemberById(getModelId(), "bcm_processmembertree", Long.parseLong(nodeId));
                if (!("EIRpt".equals(process.getNumber()) || "ERAdj".equals(process.getNumber())
                        || "IRpt".equals(process.getNumber()) || "RAdj".equals(process.getNumber()))) {
                    isEdit = false;
                }
            }
            getView().setVisible(isEdit, new String[]{"bar_add", "bar_delete", "bar_commit",
                    "bar_enable", "bar_sort"});
            e.getQFilters().add(qFilter1);

        }
        // Excludes rules soft-deleted by updateBizRule, limits rows to the current model and
        // orders them by execsort.
        QFilter filter = new QFilter("bizrule.deletestatus", "=", false);
        filter.and("model", "=", getModelId());
        e.getQFilters().add(filter);

        e.setOrderBy("execsort");
    }

    /**
     * 执行情况
     */
    private void showExecInfoForm(String key) {
        // If a tab with this page id is already open in the main view, it is activated instead of
        // a second one being opened, and sendFormAction passes that view's actions along with this
        // response.
        IFormView mainPageView = this.getView().getMainView();
        String pageId = getPageId(key);
        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView pageView = mainPageView.getView(pageId);

            pageView.activate();
            this.getView().sendFormAction(pageView);
        } else {
            ListShowParameter param = new ListShowParameter();
            param.setFormId("bcm_brexecuteinfo");
            param.setBillFormId("bcm_brexecuteinfoentity");
            param.setCustomParam("modelid", getPageCache().get(modelCacheKey));
            param.setPageId(pageId);
            // The parent page id is set only when this view has a parent.
            IFormView pageView = this.getView().getParentView();
            if (pageView != null) {
                param.setParentPageId(this.getView().getParentView().getPageId());
            }
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setCaption(ResManager.loadKDString("执行情况", "BizRuleListPlugin_46", "fi-bcm-formplugin", new Object[0]));
            this.getView().showForm(param);
        }


    }

    /**
     * 规则维护
     */
    private void showAllocateForm() {
        // Opens the allocation page in a main tab as a child of this page, passing the cached
        // model id as "modelid".
        FormShowParameter param = new FormShowParameter();
        param.setFormId(allocate_formid);
        param.setCustomParam("modelid", getPageCache().get(modelCacheKey));
        param.setParentPageId(this.getView().getPageId());
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setCaption(ResManager.loadKDString("业务规则分配", "BizRuleListPlugin_47", "fi-bcm-formplugin", new Object[0]));
        this.getView().showForm(param);
    }


    /**
     * Deletes softly: each rule gets deletestatus true, which setFilter excludes, and the modifier
     * and time are stamped. Saving is skipped when nothing was loaded, since the entity type is
     * taken from the first element. If any rule was enabled, the model's calculation status is
     * updated.
     */
    private void updateBizRule(List<Object> idList) {

        DynamicObject[] entitys = BusinessDataServiceHelper.load("bcm_bizruleentity", "status,deletestatus,modifier,modifytime", new QFilter[]{new QFilter("id", "in", idList.toArray())});
        boolean hasEnableRule = false;
        for (DynamicObject e : entitys) {
            e.set("deletestatus", true);
            e.set("modifier", RequestContext.get().getUserId());
            e.set("modifytime", TimeServiceHelper.getTimeStamp());
            if ("1".equals(e.getString("status")))
                hasEnableRule = true;
        }
        if (entitys.length > 0)
            BusinessDataServiceHelper.save(entitys[0].getDynamicObjectType(), entitys);
        if (hasEnableRule)
            BizRuleHelper.updateCalculateStatus(String.valueOf(getModelId()));

    }

    private void updateBizRuleStatus(List<Object> idList, boolean isEnable) {
        Map<String, Object> saveInfo = new HashMap<>(16);
        // Status 1 means enabled and 2 disabled; isChange and setFilter rely on this encoding.
        saveInfo.put("status", isEnable ? 1 : 2);
        saveInfo.put("modifier", RequestContext.get().getUserId());
        saveInfo.put("modifytime", TimeServiceHelper.getTimeStamp());
        QFilter filter = new QFilter("id", "in", idList.toArray());
        // The field list for the load comes from the map's keys: keySet().toString() gives "[a, b,
        // c]", and dropping the brackets leaves "a, b, c", so only those three fields are loaded.
        String properties = saveInfo.keySet().toString().substring(1, saveInfo.keySet().toString().length() - 1);
        DynamicObject[] entitys = BusinessDataServiceHelper.load("bcm_bizruleentity", properties, new QFilter[]{filter});
        if (entitys.length > 0) {
            for (DynamicObject e : entitys) {
                for (Map.Entry<String, Object> entry : saveInfo.entrySet())
                    e.set(entry.getKey(), entry.getValue());
            }
            // The save type is taken from the first entity, which is why the length check comes
            // first.
            BusinessDataServiceHelper.save(entitys[0].getDynamicObjectType(), entitys);
        }
    }

    @Override
    public String getBizEntityNumber() {
        // The list's entity is the binding entity, so row primary keys are binding ids, not rule
        // ids.
        return "bcm_bizrulealloprocess";
    }

    private void addBizRule(String formId, String type) {
        String focusNodeId = getPageCache().get(FOCUS_NODE_ID);
        String rootNodeId = getPageCache().get("rootnodeid");
        // A focused node is required, and outside the RPT app rules cannot be created on the root
        // node.
        if (focusNodeId == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择业务规则所属的分类。", "BizRuleListPlugin_48", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if ((!isRPT()) && rootNodeId.equals(focusNodeId)) {
            getView().showTipNotification(ResManager.loadKDString("不可在此分类上创建业务规则，请选择其他分类后重试。", "BizRuleListPlugin_49", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        JSONObject catalog = new JSONObject();

        // Both catalog ids are looked up; the RPT app uses the Normal catalog and other apps the
        // IRpt catalog, while scatalog is set to the focused tree node.
        long normalId = getNormalProcessCatalogId();
        long iRptId = getIrptProcessCatalogId();

        if (isRPT()) {
            catalog.put("id", normalId);
            catalog.put("processcatalog", normalId);
        } else {
            catalog.put("id", iRptId);
            catalog.put("processcatalog", iRptId);
        }

        catalog.put("scatalog", focusNodeId);

        BillShowParameter formShowParameter = new BillShowParameter();
        // The editor is told whether the rule belongs to the common library, the "-1" node.
        if ("-1".equals(focusNodeId)) {
            formShowParameter.setCustomParam("iscommon", true);
        } else {
            formShowParameter.setCustomParam("iscommon", false);
        }
        formShowParameter.setCustomParam("nodeId", focusNodeId);
        formShowParameter.setBillStatus(BillOperationStatus.ADDNEW);
        formShowParameter.setFormId(formId);
        formShowParameter.setCaption(String.format(ResManager.loadKDString("业务规则-%s","BizRuleListPlugin_51",
                "fi-bcm-formplugin",new Object[0]),BizRuleTypeEnum.getEnumByType(type).getDesc()));
        // The editor gets the model id, the catalog JSON, this page's id and addFlag "1". The
        // close callback's action id is the form id: bcm_bizruleentity refreshes through its own
        // case, and bcm_bizruleentityconfig falls to the default case, which also refreshes.
        formShowParameter.setCustomParam(modelCacheKey, getPageCache().get(modelCacheKey));
        formShowParameter.setCustomParam("catalog", catalog.toJSONString());
        formShowParameter.setCustomParam("listPageID", getView().getPageId());
        formShowParameter.setCustomParam("addFlag", "1");
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        CloseCallBack closeCallBack = new CloseCallBack(this, formId);
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Looks up a catalog by model and number and uses the query result directly, so the catalog
     * must exist for the model.
     */
    private long getIrptProcessCatalogId() {
        QFilter filter = new QFilter("model", "=", getModelId());
        filter.and("number", "=", BizRuleCatalogEnum.IRpt.getNumber());
        return QueryServiceHelper.queryOne("bcm_bizrulecatalog", "id", new QFilter[]{filter}).getLong("id");
    }

    private long getNormalProcessCatalogId() {
        QFilter filter = new QFilter("model", "=", getModelId());
        filter.and("number", "=", BizRuleCatalogEnum.Normal.getNumber());
        return QueryServiceHelper.queryOne("bcm_bizrulecatalog", "id", new QFilter[]{filter}).getLong("id");
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        if (DELETEBIZRULE_COMFIRM.equals(callBackId)) {
            if (mbce.getResult().equals(MessageBoxResult.Yes)) {
                BillList billList = getControl(KEY_BILLLISTAP);

                // Template ids are collected from the allocation records before those records are
                // deleted, because they are needed afterwards to renumber each template's
                // execution order; the TreeSet removes duplicates.
                List<Object> ids = new ArrayList<>(10);
                billList.getSelectedRows().forEach(e -> ids.add(e.getPrimaryKeyValue()));
                List ruleIds = getRuleIdByRuleProcessId(ids);

                QFilter filter = new QFilter("bizrule", "in", ruleIds);
                DynamicObjectCollection collection = QueryServiceHelper.query("bcm_brallocateentity",
                        "id, template, bizrule",
                        new QFilter[] {filter});
                Set<Long> templateIdSet = new TreeSet<>();
                collection.forEach(e -> templateIdSet.add(e.getLong("template")));

                // Soft-deletes the rules first, which also updates the calculation status when an
                // enabled rule is among them.
                updateBizRule(ruleIds);
                QFilter filter1 = new QFilter("bizrule", "in", ruleIds);

                // Log data is read through the binding rows before they are deleted below; after
                // that deletion this query would find nothing.
                QFilter qcf=new QFilter("id", "in", ids);
                DynamicObjectCollection data=QueryServiceHelper.query("bcm_bizrulealloprocess",
                        "bizrule.name,bizrule.number",new QFilter[]{qcf});
                for(int i=0;i<data.size();i++){
                    writeOperationLog(getOperationDel(),data.get(i).getString("bizrule.number"),data.get(i).getString("bizrule.name"),getOperationStstusSuccess());

                }

                BusinessDataWriter.delete("bcm_brallocateentity", new QFilter[]{filter1}); // 直接删除规则维护表记录
                BusinessDataWriter.delete("bcm_brexecuteinfoentity", new QFilter[]{filter1}); // 删除执行信息表记录
                BusinessDataWriter.delete("bcm_bizrulealloprocess", new QFilter[]{filter1}); // 删除规则维护绑定的执行流程表记录
                //处理模板下的排序问题
                for (Long id : templateIdSet) {
                    // Renumbers the remaining allocation records of each affected template from 1
                    // up in their existing execseq order, closing gaps: records at 1, 2 and 3 with
                    // 2 deleted become 1 and 2.
                    QFilter filter2 = new QFilter("template", "=", id);
                    DynamicObject[] records = BusinessDataServiceHelper.load("bcm_brallocateentity",
                            "id, template, bizrule, execseq",
                            new QFilter[] {filter2}, "execseq");
                    if(records != null && records.length > 0) {
                        for(int i = 0; i < records.length;i++) {
                            records[i].set("execseq", i + 1);
                        }
                        SaveServiceHelper.save(records);
                    }

                }
                getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "BizRuleListPlugin_50", "fi-bcm-formplugin", new Object[0]));
                refreshList();
                billList.clearSelection();
            }

        } else if (commitbizrule_comfirm.equals(callBackId)) {
            if (mbce.getResult().equals(MessageBoxResult.Yes)) {
                BillList billList = getControl(KEY_BILLLISTAP);
                List<Object> ids = new ArrayList<>(10);
                billList.getSelectedRows().forEach(e -> ids.add(e.getPrimaryKeyValue()));



                QFilter qcf=new QFilter("id", "in", ids);
                DynamicObjectCollection data=QueryServiceHelper.query("bcm_bizrulealloprocess",
                        "bizrule.name,bizrule.number",new QFilter[]{qcf});
                for(int i=0;i<data.size();i++){
                    writeOperationLog(getOperationSubmit(),data.get(i).getString("bizrule.number"),data.get(i).getString("bizrule.name"),getOperationStstusSuccess());

                }
                // isChange runs before the commit saves, checking whether any selected rule is
                // enabled and so needs a calculation status update.
                String modelId=getPageCache().get(modelCacheKey);
                boolean changeFlag=isChange(ids);
                if (changeFlag)
                    BizRuleHelper.updateCalculateStatus(modelId);
                // The commit reads the selection from the list again and clears it when done.
                commitBizRule(modelId);
                refreshList();
            }

        }
    }

    /**
     * 业务规则双击
     *
     * @param evt
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        BillList list = (BillList) evt.getSource();
        if (!list.getSelectedRows().isEmpty()) {

            // Loads the focused row's reference data to get the bound rule's id, name and type.
            // The event is then cancelled so the list's default double-click handling does not
            // also run.
            DynamicObject dynamicObject = list.getModel().loadReferenceData(list.getEntityType(), list.getFocusRowPkId());
            String id = dynamicObject.get("bizrule.id").toString();
            String name = dynamicObject.get("bizrule.name").toString();
            String type = dynamicObject.get("bizrule.type").toString();
            editBizRule(id, name,type);
        }

        evt.setCancel(true);
    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Opens the same editor as a double click and writes a view log entry afterwards;
        // cancelling the event stops the default hyperlink handling.
        DynamicObject row = BillListHyperLinkClickUtil.getDynamicObjectFromEvt(args, "bizrule.id,bizrule.name,bizrule.number,bizrule.type");
        String bizRuleId = row.getString("bizrule.id");
        String bizRuleName = row.getString("bizrule.name");
        String bizRuleNumber = row.getString("bizrule.number");
        String type = row.getString("bizrule.type");
        editBizRule(bizRuleId, bizRuleName,type);
        args.setCancel(true);
        writeOperationLog(getOperationView(),bizRuleNumber,bizRuleName,getOperationStstusSuccess());
    }

    /**
     * True only when the focused node is the common library node "-1".
     */
    private boolean getIsCommon(){
        String focusNodeId = getPageCache().get(FOCUS_NODE_ID);
        boolean isCommon = false;
        if ("-1".equals(focusNodeId)) {
            isCommon = true;
        }
        return isCommon;
    }

    private void editBizRule(String bizRuleId, String bizRuleName,String type) {
        String focusNodeId = getPageCache().get(FOCUS_NODE_ID);
        if (focusNodeId == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择业务规则所属的分类。", "BizRuleListPlugin_48", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        Map<String, Object> openParameter = new HashMap<>(16);
        // Type "2" opens the configuration editor; any other value, including an empty one, opens
        // the script editor.
        if ("2".equals(type)){
            openParameter.put("formId", "bcm_bizruleentityconfig");
        }else {
            openParameter.put("formId", "bcm_bizruleentity");
        }

        openParameter.put("pkId", bizRuleId);
        openParameter.put("listPageID", this.getView().getPageId());
        openParameter.put("iscommon", getIsCommon());
        openParameter.put("nodeId", focusNodeId);
        IFormView mainPageView = this.getView().getMainView();
        IFormView parentView = this.getView().getParentView();


        // a page id cached under the rule id points to an already opened page
        if (getPageCache().get(bizRuleId) != null) {
            // When that page is still open it is shown again in edit mode with a fresh caption and
            // close callback; otherwise the code goes on to the default page id.
            String pageId = getPageCache().get(bizRuleId);
            if (mainPageView != null && mainPageView.getView(pageId) != null) {
                IFormView childFormView = mainPageView.getView(pageId);
                childFormView.activate();
                FormShowParameter showParameter = childFormView.getFormShowParameter();
                showParameter.setPageId(pageId);
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setCaption(String.format(ResManager.loadKDString("业务规则-%s", "BizRuleListPlugin_51",
                        "fi-bcm-formplugin", new Object[0]), bizRuleName));
                CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_bizruleentity");
                showParameter.setCloseCallBack(closeCallBack);
                if (ObjectUtils.isEmpty(parentView)) {
                    this.getView().showForm(showParameter);
                } else {
                    parentView.showForm(showParameter);
                    this.getView().sendFormAction(parentView);
                }
                return;
            }
        }
        // The default page id is this page id plus the rule id, so opening the same rule again
        // reuses one tab instead of opening duplicates.
        String pageId = this.getView().getPageId() + bizRuleId;

        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            this.getView().sendFormAction(childFormView);
        } else {
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
            showParameter.setPageId(pageId);
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCaption(String.format(ResManager.loadKDString("业务规则-%s", "BizRuleListPlugin_51",
                    "fi-bcm-formplugin", new Object[0]), bizRuleName));
            CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_bizruleentity");
            showParameter.setCloseCallBack(closeCallBack);
            // When this list is embedded in a parent view, the parent shows the editor and
            // sendFormAction passes the parent's actions along with this response.
            if (ObjectUtils.isEmpty(parentView)) {
                this.getView().showForm(showParameter);
            } else {
                parentView.showForm(showParameter);
                this.getView().sendFormAction(parentView);
            }
        }
    }

    /**
     * 关闭事件
     *
     * @param evt
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        Object returnData = evt.getReturnData();
        String actionId = evt.getActionId();
        // Unknown action ids refresh the list. The type-choice form returns a type string, and a
        // value matching neither the config nor the script type opens nothing.
        switch (actionId) {
            case "bcm_bizruleentity":
                refreshList();
                break;
            case "bizrulesort":
                if ("OK".equals(returnData)) {
                    refreshList();
                }
                break;
            case bar_import:
                if ("OK".equals(returnData)) {
                    getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "BizRuleListPlugin_53", "fi-bcm-formplugin", new Object[0]));
                    refreshList();
                }
                break;
            case "bcm_ruleconfigtype":
                if(BizRuleTypeEnum.CONFIG.getType().equals(returnData)){
                    addBizRule("bcm_bizruleentityconfig",returnData.toString());
                }else if(BizRuleTypeEnum.SCRIPT.getType().equals(returnData)){
                    addBizRule("bcm_bizruleentity",returnData.toString());
                }
                break;
            default:
                refreshList();
        }

    }

    /**
     * Maps binding ids to the primary keys of their bound rules, one per loaded binding; two rows
     * bound to the same rule give that rule's key twice. The order follows the load result, not
     * the input list.
     */
    private List getRuleIdByRuleProcessId(List<Object> idList) {
        QFilter filter = new QFilter("id", "in", idList);
        DynamicObject[] ruleIds = BusinessDataServiceHelper.load("bcm_bizrulealloprocess", "bizrule", new QFilter[]{filter});
        return Stream.of(ruleIds).map(v -> v.getDynamicObject("bizrule").getPkValue()).collect(Collectors.toList());
    }
}
