/*
 * Builds the import form for the account dimension, with a left tree of source accounts and a
 * right tree rooted at the model's "Account" member. For EB, BGMD and BGBD apps the left tree
 * comes from enabled expense items. For CM and RPT apps it comes from the account table of the
 * ledger matching the chosen organisation and book type. The organisation and type choices are
 * kept in the application cache under a model-and-user key: afterCreateNewData restores them, and
 * propertyChanged stores them and rebuilds the left tree. For each member being written,
 * assembleOtherInfo derives fields from the left node's data, afterSave creates the OLAP member,
 * and afterTxResyncShareNode resyncs the shared node structure.
 */
package kd.fi.bcm.formplugin.dimension.imp;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.struct.ShareNodeStructSyncHelper;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.IntergrationUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.util.ModelUtil;

/**
 * @Description 科目导入插件
 */
public class AccountImportPlugin extends DimensionImportBasePlugin implements ClickListener, TreeNodeQueryListener {

    // 应用类型标识
    public static final String appNome="appNome";
    /**
     * Metric member loaded by getMetricMember on first need and reused for later members handled
     * by this plugin instance; while the lookup finds nothing it stays null and is queried again
     * on the next member.
     */
    private DynamicObject metric;

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册组织与科目类型的F7选择监听
        BasedataEdit org = (BasedataEdit) this.getControl("orgunit");
        org.addBeforeF7SelectListener(this);
        BasedataEdit accounttype = (BasedataEdit) this.getControl("accounttype");
        accounttype.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The application type is stored in the page cache under appNome as its enum string, and
        // it decides which fields are shown.
        ApplicationTypeEnum appName=ModelUtil.queryApp(getView());
        this.getPageCache().put(appNome,appName.toString());
        // EB、BGMD、BGBD应用默认来源为2并隐藏组织与科目类型，其他应用可以手动选择组织与科目类型
        if (ApplicationTypeEnum.EB==appName || ApplicationTypeEnum.BGMD==appName || ApplicationTypeEnum.BGBD==appName){
            this.getModel().setValue("source", "2");
            this.getView().setVisible(false, new String[] { "orgunit" });
            this.getView().setVisible(false, new String[] { "accounttype" });
        }else {
            // For non-budget apps the source, organisation, account type and panel controls are
            // made visible so the user can pick the ledger that feeds the left tree.
            this.getView().setVisible(true, new String[] { "source" });
            this.getView().setVisible(true, new String[] { "orgunit" });
            this.getView().setVisible(true, new String[] { "accounttype" });
            this.getView().setVisible(true, new String[] { "flexpanelap14" });
            // 从应用缓存中填充用户上一次选择的组织与科目类型
            this.getModel().setValue("orgunit", getUserSelect("orgunit"));
            this.getModel().setValue("accounttype", getUserSelect("accounttype"));
            //初始化左侧树
            this.initLeftTree();
        }
    }

    /**
     * Only the organisation and account type fields are handled. The id is cached only when a
     * value is present, but the left tree is rebuilt even when the field was cleared; for CM and
     * RPT apps cmInitLeftTree then leaves the tree empty.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // 缓存用户所选的组织与科目类型，并刷新左侧树
        if ("orgunit".equals(propName)) {
            DynamicObject orgUnit = (DynamicObject) this.getModel().getValue("orgunit");
            if(orgUnit!=null){
                cacheUserSelect("orgunit", orgUnit.getString("id"));
            }
            this.initLeftTree();
        }
        if ("accounttype".equals(propName)) {
            DynamicObject accountType = (DynamicObject) this.getModel().getValue("accounttype");
            if (accountType!=null) {
                cacheUserSelect("accounttype", accountType.getString("id"));
            }
            this.initLeftTree();
        }
    }

    /*
     * 折叠全部
     */
    protected void collapseAll() {
        // Takes the cached left root, marks it opened, lets collapseChild walk its children, then
        // redraws the view with just that root.
        TreeNode leftRoot =getCacheLeftRoot();
        TreeView treeleft = (TreeView) this.getView().getControl("treeleft");
        if (leftRoot != null && leftRoot.getChildren() != null) {
            leftRoot.setIsOpened(true);
            collapseChild(leftRoot ,treeleft);
        }
        treeleft.deleteAllNodes();
        treeleft.addNode(leftRoot);
    }

    /**
     * Picks the tree source by application type; for any application type other than those five
     * the tree is left as it is.
     */
    @Override
    protected void initLeftTree() {
        ApplicationTypeEnum appName=ModelUtil.queryApp(getView());
        if(ApplicationTypeEnum.EB==appName || ApplicationTypeEnum.BGMD==appName || ApplicationTypeEnum.BGBD==appName){
            this.ebInitLeftTree();
        }else if (ApplicationTypeEnum.CM==appName||ApplicationTypeEnum.RPT==appName){
            this.cmInitLeftTree();
        }
    }

    /**
     * 初始化科目信息结构
     */
    private void ebInitLeftTree() {
        // Adds the expense item tree under the node with id "root", expands it and caches the root
        // so collapseAll can redraw from it.
        TreeView treeleft = (TreeView) this.getView().getControl("treeleft");
        TreeNode totalRoot = getEbLeftRoot();
        treeleft.addNode(totalRoot);
        treeleft.expand("root");
        // 缓存左侧树
        this.cacheLeftRoot(totalRoot);
    }

    /**
     * 根据所选组织与科目类型填充左侧科目树
     */
    protected void cmInitLeftTree() {
        // Reads the selected organisation and book type, finds the ledger for both, and loads that
        // ledger's account table into a tree under a synthetic root.
        TreeView treeleft = (TreeView) this.getView().getControl("treeleft");
        // The view is cleared first so a missing selection, ledger or account table leaves an
        // empty tree rather than the previous organisation's accounts.
        treeleft.deleteAllNodes();
        if(this.getModel().getValue("orgunit")==null||this.getModel().getValue("accounttype")==null){
            return;
        }
        DynamicObject org = (DynamicObject) this.getModel().getValue("orgunit");
        DynamicObject accounttype = (DynamicObject) this.getModel().getValue("accounttype");
        // Both filters must match, so the ledger is the one for this organisation and this book
        // type; only its account table id and period type are read.
        QFilter orgFilter = new QFilter("org.id", QCP.equals, org.getLong("id"));
        QFilter bookFilter = new QFilter("bookstype.id", QCP.equals, accounttype.getLong("id"));
        DynamicObject book = QueryServiceHelper.queryOne(IntergrationUtil.getAccountBookMetadataNumber(),
                "accounttable,periodType", new QFilter[] { orgFilter, bookFilter });

        if(book==null){
            this.getView().showTipNotification(ResManager.loadKDString("无法获取账簿！", "AccountImportPlugin_0", "fi-bcm-formplugin"));
            return;
        }
        // A ledger whose account table id is 0 gets a tip and no tree, because the account query
        // below filters by that id.
        if(book.getLong("accounttable")==0){
            this.getView().showTipNotification(ResManager.loadKDString("无法获取科目表！", "AccountImportPlugin_1", "fi-bcm-formplugin"));
            return;
        }
        TreeNode totalRoot = new TreeNode();
        totalRoot.setId("root");
        totalRoot.setText(ResManager.loadKDString("科目根节点", "AccountImportPlugin_2", "fi-bcm-formplugin"));
        totalRoot.setData(new HashMap<>());
        Long atId = book.getLong("accounttable");
        // The parent column is read as the parent account's id, which links rows into the tree
        // below.
        String selectFields_A = "id, parent,number,name,dc,accounttype.name,accounttype.accounttype";// 查询字段
        QFilter attreefilter = new QFilter("accounttable", QCP.equals, atId);
        // The base data filter for the organisation limits accounts to those this organisation may
        // use within the account table, and ordering by number fixes which duplicate is kept.
        QFilter orgFilter1 = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", org.getLong("id"));
        QFilter filters[] = { attreefilter,orgFilter1};// 查询条件
        String orderBys_A = "number";// 排序字段
        DynamicObjectCollection accounts = QueryServiceHelper.query(getClass().getName(), "bd_accountview",
                selectFields_A, filters, orderBys_A);
        if (accounts.size() > 0) {
            // 同一个树的科目，编号不能重复
            Set<String> accountNums = new HashSet<>(16);
            // dataInTable maps account id to node data, and searchChild maps a parent id to its
            // comma-joined child ids; for example, accounts 11 and 12 under account 10 give the
            // entry "10" → "11,12".
            Map<String, Map<String, String>> dataInTable = new HashMap<>(16);
            Map<String, String> searchChild = new HashMap<>(16);
            for (DynamicObject account : accounts) {
                // When a number repeats, only the first row in number order is kept. Later rows
                // never enter dataInTable or searchChild.
                if (accountNums.contains(account.getString("number"))) {
                    continue;
                }
                accountNums.add(account.getString("number"));
                String id= account.getString("id");
                String parentid = account.getString("parent");
                Map<String, String> data = new HashMap<>(16);
                data.put("id", id);
                data.put("name", account.getString("name"));
                data.put("number", account.getString("number"));
                data.put("parentid", parentid);
                data.put("dc", account.getString("dc"));
                // The base data type code is stored as its localized name, because
                // assembleOtherInfo matches names, not codes.
                data.put("accounttype",getBaseAccountTypeName(account.getString("accounttype.accounttype")));
                data.put("isNew", "1");
                dataInTable.put(id, data);
                // Rows with an empty parent are not registered as anyone's child, so they can only
                // appear through the roots list.
                if (StringUtils.isNotEmpty(parentid)) {
                    String idstr =searchChild.get(parentid);
                    if (idstr != null) {
                        searchChild.put(parentid, idstr + "," + id);
                    }else{
                        searchChild.put(parentid, id); 
                    }
                }
            }
            // A row becomes a top-level node when its parent is "0" or its parent was not loaded,
            // for example because the filter excluded it. Without this rule such accounts and
            // their subtrees would vanish from the tree.
            List<DynamicObject> roots = new ArrayList<>(10);
            for (DynamicObject account : accounts) {
                String parentid = account.getString("parent");
                if ("0".equals(parentid) || !dataInTable.containsKey(parentid)) {
                    roots.add(account);
                }
            }
            for (DynamicObject account : roots) {
                String rootId = account.getString("id");
                Map<String, String> nodeData = dataInTable.get(rootId);
                TreeNode accountLeft = new TreeNode();
                accountLeft.setId(rootId);
                // Rows skipped as duplicates have no node data and are dropped here, even though
                // the loop above may have listed them as roots.
                if (nodeData == null) {
                    continue;
                }
                accountLeft.setText(nodeData.get("number") + " " + nodeData.get("name"));
                accountLeft.setParentid(nodeData.get("parentid"));
                nodeData.put("isNew", "1");
                accountLeft.setData(nodeData);
                // The subtree is built before the node is attached, so the whole branch is
                // complete when it joins the root.
                expandleftNextLevel(dataInTable, searchChild, accountLeft);
                accountLeft.setIsOpened(true);
                accountLeft.setExpend(true);
                totalRoot.addChild(accountLeft);
                // The parent id is overwritten with "root" after attaching, so a top-level node
                // whose real parent was not loaded still points at the synthetic root.
                accountLeft.setParentid(totalRoot.getId());
            }
        }
        treeleft.addNode(totalRoot);
        treeleft.expand("root");
        // 缓存左侧树
        this.cacheLeftRoot(totalRoot);
    }

    /**
     * Builds children depth first from searchChild and takes each child's data from dataInTable.
     * Every listed child id is in dataInTable, because both maps are filled in the same loop pass.
     */
    private void expandleftNextLevel(Map<String, Map<String, String>> dataInTable, Map<String, String> searchChild,
                                     TreeNode accountLeft) {
        // No entry in searchChild means the node is a leaf and the recursion stops.
        String children = searchChild.get(accountLeft.getId());
        if (StringUtils.isNotEmpty(children)) {
            String[] childIds = children.split(",");
            for (String childId : childIds) {
                Map<String, String> nodeData = dataInTable.get(childId);
                TreeNode childLeft = new TreeNode();
                childLeft.setId(nodeData.get("id"));
                childLeft.setText(nodeData.get("number") + " " + nodeData.get("name"));
                childLeft.setParentid(nodeData.get("parentid"));
                nodeData.put("isNew", "1");
                childLeft.setData(nodeData);
                expandleftNextLevel(dataInTable, searchChild, childLeft);
                // 添加到父节点下
                accountLeft.addChild(childLeft);
                childLeft.setParentid(accountLeft.getId());
            }
        }
    }

    /**
     * 填充左侧树(EB)
     */
    protected TreeNode getEbLeftRoot() {
        // Only expense items with enable "1" and status "C" are loaded, and their number and name
        // become the node text.
        QFilter q1 = new QFilter("enable", QCP.equals, "1");
        QFilter q2 = new QFilter("status", QCP.equals, "C");
        Set<String> numbers = new HashSet<>();
        // Sorting by level and then long number places parents before their children, so the
        // parent lookup below usually finds a node that was already added.
        try (DataSet ds = QueryServiceHelper.queryDataSet(OrgViewServiceHelper.class.getName(), "er_expenseitemedit",
                "id,longnumber,number,parent,name,isleaf", new QFilter[] { q1, q2 }, "level,longnumber")) {
            TreeNode totalRoot = new TreeNode();
            totalRoot.setId("root");
            totalRoot.setText(ResManager.loadKDString("科目根节点", "AccountImportPlugin_2", "fi-bcm-formplugin"));
            totalRoot.setData(new HashMap<>());
            totalRoot.setChildren(new ArrayList<>());
            for (Row row : ds) {
                // Rows with a blank name or number are skipped, and so are later rows repeating a
                // number, so the first row per number wins.
                if (org.apache.commons.lang3.StringUtils.isBlank(row.getString("name"))
                        || org.apache.commons.lang3.StringUtils.isBlank(row.getString("number"))) {// 字段为空 直接跳过
                    continue;
                }
                if (numbers.contains(row.getString("number"))) {
                    continue;
                }
                numbers.add(row.getString("number"));
                TreeNode treeNode = new TreeNode();
                String id = row.getString("id");
                String number = row.getString("number");
                String parent = row.getString("parent");
                String name = row.getString("name");
                Boolean isleaf = row.getBoolean("isleaf");

                treeNode.setId(id);
                treeNode.setText(number + " " + name);

                Map<String, String> data =new HashMap<>() ;
                data.put("isNew", "1");
                data.put("name", name);
                data.put("number", number);
                data.put("id", id);
                data.put("isleaf", isleaf.toString());

                // Items with no parent or parent "0" go straight under the root with parent
                // recorded as "root".
                if (StringUtils.isEmpty(parent)||parent.equals("0")) {
                    treeNode.setParentid("root");
                    data.put("parent", "root");
                    treeNode.setData(data);
                    List<TreeNode> children =totalRoot.getChildren();
                    children.add(treeNode);
                    continue;
                }

                // Searches the tree built so far for the parent's id. If the parent was skipped or
                // not yet placed, the item is attached under the root instead of being lost.
                TreeNode parentNode = totalRoot.getTreeNode(parent, 20);
                if (parentNode == null) {
                    treeNode.setParentid("root");
                    data.put("parent", "root");
                    parentNode = totalRoot; //父节点为空，放在根节点下
                } else {
                    treeNode.setParentid(parent);
                    data.put("parent", parent);
                }
                treeNode.setData(data);
                // 添加到父节点下
                List<TreeNode> children = parentNode.getChildren();
                // Nodes that have not had children yet get their child list created here.
                if (children == null) {
                    children = new ArrayList<>();
                    parentNode.setChildren(children);
                }
                children.add(treeNode);
            }
            return totalRoot;
        }
    }

    /**
     * Queries the member entity named in the page cache for rows numbered "Account" in the cached
     * model, ordered by dseq, and uses the first row as the right root. At least one such row must
     * exist.
     */
    @Override
    protected TreeNode getRightRoot() {
        TreeNode rootRight = new TreeNode();
        String membermodel = this.getPageCache().get("membermodel");
        String modelId = this.getPageCache().get("modelID");

        QFilter fnumber = new QFilter("number", QCP.equals, "Account");
        QFilter fmodel = new QFilter("model", QCP.equals, LongUtil.toLong(modelId));
        QFilter[] filters = { fnumber, fmodel };
        DynamicObjectCollection dcs = QueryServiceHelper.query(getClass().getName(), membermodel, getRightSelector(), filters, "dseq" );
        DynamicObject rightRootDy = dcs.iterator().next();

        String rightRootId = rightRootDy.getString("id");
        String name = rightRootDy.getString("name");
        String number = rightRootDy.getString("number");
        rootRight.setId(rightRootId);
        rootRight.setText(concatText(number, name));
        // The whole queried row is kept as node data, unlike the left nodes, which carry string
        // maps.
        rootRight.setData(rightRootDy);
        return rootRight;
    }

    @Override
    protected void setNodeText(DynamicObject task, TreeNode orgRight) {
        orgRight.setText(concatText(task.getString("number"), task.getString("name")));
    }

    private String concatText(String number, String name) {
        return new StringBuffer(number).append(" ").append(name).toString();
    }

    /**
     * Sets fixed defaults on the tree member, then derives direction, type and exchange from the
     * left node's data map. For budget apps it then overrides type and direction and may add one
     * metric entry.
     */
    @Override
    protected void assembleOtherInfo(DynamicObject treeMem, Map<String, String> data) {
        // 新增的Account默认值：
        treeMem.set("aggoprt", "1");        // 聚合运算符为+
        treeMem.set("accountuse", "1");        // 科目用途为用于录入
        treeMem.set("datatype", "1");        // 数据类型为货币
        treeMem.set("isparticipmerge", "1");        // 合并金额参与运算
        treeMem.set("isrelateorg", "0");        // 是否关联组织为否
        treeMem.set("isyearendcarried", "0");        // 是否年结结转为否

        // 科目方向取上层导入界面的取值
        if ("1".equals(data.get("dc"))) {
            // A dc of "1" gives direction "1". Any other value, including a missing one, gives
            // "2".
            treeMem.set("drcrdirect", "1");        // drcrdirect为科目方向
        } else {
            treeMem.set("drcrdirect", "2");
        }

        // 科目类型默认资产，取值为1
        // 科目类未全导入的，默认为资产
        String accountType = data.get("accounttype");
        // The type name from the left node is matched against AccountType names, with asset "1" as
        // the fallback. For example, base code "1" becomes liability and then index "2". A name
        // such as cost has no enum constant, so it stays "1".
        AccountType[] ats = AccountType.values();
        treeMem.set("accounttype", "1");
        for (AccountType t : ats) {
            if (t.getName().equals(accountType)) {
                treeMem.set("accounttype", t.index);
                break;
            }
        }
        // exchange：资产、负债、权益为1，损益、现金流量为2，其他为0
        treeMem.set("exchange", "0");
        // Asset, liability and equity give exchange "1", profit-and-loss and cash flow give "2",
        // and any other name keeps "0". For example, liability gives "1".
        if (ResManager.loadKDString("资产", "AccountImportPlugin_3", "fi-bcm-formplugin").equals(accountType) ||
                ResManager.loadKDString("负债", "AccountImportPlugin_4", "fi-bcm-formplugin").equals(accountType) ||
                ResManager.loadKDString("权益", "AccountImportPlugin_5", "fi-bcm-formplugin").equals(accountType)) {
            treeMem.set("exchange", "1");
        } else if (ResManager.loadKDString("损益", "AccountImportPlugin_6", "fi-bcm-formplugin").equals(accountType) ||
                ResManager.loadKDString("现金流量", "AccountImportPlugin_7", "fi-bcm-formplugin").equals(accountType)) {
            treeMem.set("exchange", "2");
        }

        if (ApplicationTypeEnum.isEBOrBGMDOrBGBDOrBGM(ModelUtil.queryApp(this.getView()))) {
            // For these apps the type and direction set above are replaced by fixed values,
            // whatever the source account said.
            treeMem.set("accounttype", "50");
            treeMem.set("drcrdirect", "0");

            // 预算共享自动带入默认计量值
            if (ApplicationTypeEnum.isBGMDOrBGBDOrBGM(ModelUtil.queryApp(this.getView()))) {

                // The metric is fetched once per plugin instance rather than once per member.
                if (metric == null) {
                    metric = this.getMetricMember();
                }
                // With no Money metric in the model, the member keeps its other defaults but gets
                // no metric entry.
                if (metric == null) {
                    return;
                }
                // One entry row is added per member; istopoly copies the metric's isagg flag.
                DynamicObjectCollection entryentity = (DynamicObjectCollection)treeMem.get("entryentity");
                DynamicObject newMetric = entryentity.addNew();
                newMetric.set("metric",metric);
                newMetric.set("istopoly",metric.getBoolean("isagg"));
                newMetric.set("databytime","0");
                newMetric.set("skip","0");
                newMetric.set("change","1");

            }
        }
    }

    /**
     * Looks up the metric member numbered "Money" in the current model and returns null when none
     * exists.
     */
    private DynamicObject getMetricMember(){
        QFilter q1 = new QFilter("number", QCP.equals, "Money");
        QFilter q2 = new QFilter("model", QCP.equals, getModelId());
        return ORM.create().queryOne("eb_metricmembertree", "id,datatype,masterid,name,number,isagg", new QFilter[] { q1,q2 });
    }

    @Override
    protected String getModelType() {
        return "bcm_accountmember";
    }

    @Override
    protected String getTreeModelType() {
        return "bcm_accountmembertree";
    }

    /**
     * Each constant pairs a localized name with the index string stored in the member's
     * accounttype field. The indexes skip 4 to 6, and matching by name depends on both sides being
     * loaded in the current language.
     */
    public enum AccountType {
        ZC(new MultiLangEnumBridge("资产", "AccountImportPlugin_3", "fi-bcm-formplugin"), "1"),
        FZ(new MultiLangEnumBridge("负债", "AccountImportPlugin_4", "fi-bcm-formplugin"), "2"),
        QY(new MultiLangEnumBridge("权益", "AccountImportPlugin_5", "fi-bcm-formplugin"), "3"),
        XJLL(new MultiLangEnumBridge("现金流量", "AccountImportPlugin_7", "fi-bcm-formplugin"), "7"),
        HLL(new MultiLangEnumBridge("汇率类", "AccountImportPlugin_11", "fi-bcm-formplugin"), "8"),
        FCWL(new MultiLangEnumBridge("非财务类", "AccountImportPlugin_12", "fi-bcm-formplugin"), "9"),
        SY(new MultiLangEnumBridge("损益", "AccountImportPlugin_6", "fi-bcm-formplugin"), "10"),
        QT(new MultiLangEnumBridge("其他", "AccountImportPlugin_13", "fi-bcm-formplugin"), "11");
        private MultiLangEnumBridge bridge = null;
        private String index;

        AccountType(MultiLangEnumBridge bridge, String index) {
            this.bridge = bridge;
            this.index = index;
        }

        public String toString() {
            return bridge.loadKDString();
        }

        public String getIndex() {
            return index;
        }

        /**
         * Scans the constants by index. A null code, or a code with no constant such as "4", gives
         * null; for example, "10" gives the profit-and-loss name.
         */
        public static String getName(String code) {
            if (code == null) {
                return null;
            }
            for (AccountType se : AccountType.values()) {
                if (code.equals(se.index)) {
                    return se.getName();
                }
            }
            return null;
        }

        /**
         * Unknown names fall back to the asset index "1", the same default assembleOtherInfo uses.
         */
        public static String getIndexByName(String name) {
            for (AccountType type : AccountType.values()) {
                if (type.getName().equals(name)) {
                    return type.getIndex();
                }
            }
            return ZC.getIndex();
        }

        public String getName() {
            return bridge.loadKDString();
        }
    }

    /**
     * 科目基础数据
     * 科目类型值转科目类型名称
     * @param index
     * @return
     */
    public static String getBaseAccountTypeName(String index) {
        // Maps base data type codes 0 to 7 to localized names. These codes differ from AccountType
        // indexes: here "0" is asset and "1" is liability, while AccountType uses "1" for asset.
        // Any other code yields null.
        String name = "";
        Map<String,String> mapping = new HashMap<>();
        mapping.put("0", ResManager.loadKDString("资产", "AccountImportPlugin_3", "fi-bcm-formplugin"));
        mapping.put("1", ResManager.loadKDString("负债", "AccountImportPlugin_4", "fi-bcm-formplugin"));
        mapping.put("2", ResManager.loadKDString("权益", "AccountImportPlugin_5", "fi-bcm-formplugin"));
        mapping.put("3", ResManager.loadKDString("成本", "AccountImportPlugin_14", "fi-bcm-formplugin"));
        mapping.put("4", ResManager.loadKDString("损益", "AccountImportPlugin_6", "fi-bcm-formplugin"));
        mapping.put("5", ResManager.loadKDString("表外", "AccountImportPlugin_15", "fi-bcm-formplugin"));
        mapping.put("6", ResManager.loadKDString("共同", "AccountImportPlugin_16", "fi-bcm-formplugin"));
        mapping.put("7", ResManager.loadKDString("其他", "AccountImportPlugin_13", "fi-bcm-formplugin"));
        name = mapping.get(index);
        return  name;
    }

    /**
     * F7 filtering for the organisation and account type lookups is left to the base class.
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        beforeF7SelectEvent.getSource();

    }

    @Override
    protected void afterOperator() throws KDBizException {
        super.afterOperator();
    }

    /**
     * Reads the dimension id from the form's custom parameters. The shared node structure of the
     * account member tree is resynced only when a model id is in the page cache.
     */
    @Override
    protected void afterTxResyncShareNode() throws KDBizException {
        //重新同步科目共享节点结构
        String dimensionId = (String) this.getView().getFormShowParameter().getCustomParam("dimensionId");
        //模型ID为空不执行
        String modelId = this.getPageCache().get("modelID");
        if (modelId != null) {
            ShareNodeStructSyncHelper.resyncShareNodeStructure("bcm_accountmembertree", LongUtil.toLong(modelId), LongUtil.toLong(dimensionId));
        }
    }

    @Override
    protected String getSlipMsg() {
        return ResManager.loadKDString("已经跳过已存在的科目。", "AccountImportPlugin_8", "fi-bcm-formplugin");
    }

    @Override
    protected String getBackSlipMsg() {
        return ResManager.loadKDString("已经跳过已保存的科目和共享科目。如需清除已保存的科目，请在成员列表中删除；如需清除连带共享科目，请在共享的原节点进行清除。", "AccountImportPlugin_9", "fi-bcm-formplugin");
    }

    /**
     * For every app except BGBD, creates the member in OLAP under the model number from the page
     * cache, using the member's number, its aggregation operator as an int and the parent number.
     * Any exception is rethrown as a business exception carrying the original message, so the save
     * reports the OLAP failure.
     */
    @Override
    protected void afterSave(DynamicObject basemem, DynamicObject treeMem, int newIndex, String parentNumber) throws KDBizException {
        // BGBD应用以外同步创建olap成员
        ApplicationTypeEnum applicationTypeEnum = ModelUtil.queryApp(getView());
        if(applicationTypeEnum != ApplicationTypeEnum.BGBD){
            try {
                OlapServiceHelper.createMember(getPageCache().get("modelNum"),
                        "Account", treeMem.getString("number"),
                        treeMem.getInt("aggoprt"),parentNumber);
            } catch (Exception e) {
                throw new KDBizException(String.format(ResManager.loadKDString("olap侧处理失败：%s", "AccountImportPlugin_10", "fi-bcm-formplugin"), e.getMessage()));
            }
        }
    }
    /**
     * Stores the choice under a key scoped to model and current user, so choices in different
     * models or by different users do not overwrite each other.
     */
    private void cacheUserSelect(String key,String value) {
        String cacheKey = cacheKey(key);
        AppCacheServiceHelper.put(cacheKey,value);
    }
    /**
     * Returns the cached value as a string, or null when nothing is cached under the key.
     */
    private String getUserSelect(String key) {
        String cacheKey = cacheKey(key);
        Object value = AppCacheServiceHelper.get(cacheKey);
        return value ==null? null : value.toString();
    }

    /**
     * Key format is model id, user id and field name joined by underscores; for example, model
     * 1001, user 42 and "orgunit" give "1001_42_orgunit".
     */
    private String cacheKey(String key) {
        return getModelId()+"_"+ RequestContext.get().getCurrUserId()+"_"+key;
    }
}
