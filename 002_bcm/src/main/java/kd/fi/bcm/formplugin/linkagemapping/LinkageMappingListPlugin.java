/*
 * Drives the list page for linkage mappings: a template tree on the left, a list of mappings
 * filtered by the focused tree node, and toolbar actions that add, copy, enable, disable, delete,
 * check, export, import and upgrade mappings. Model and scenario choices are cached as strings
 * under KEY_MODEL_ID and KEY_SCENARIO_ID, and the tree is rebuilt from them. refreshTemplateTree
 * writes TREE_CACHE and CATALOG_ID_LIST, and setFilter, getFocusTemplateId, search and up/down
 * navigation read them back, so the tree must be built before the list filter runs. A clicked node
 * id is kept under selectFocusTemplateId and takes priority over the tree's own focus.
 */
package kd.fi.bcm.formplugin.linkagemapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.link.LinkageMappingServiceHelper;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.linkagemapping.util.LinkageMappingUtil;
import kd.fi.bcm.formplugin.util.CodeRuleUtil;
import kd.fi.bcm.formplugin.util.ReportListUtil;
import kd.fi.bcm.formplugin.util.SearchUtil;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * @description : 联动映射查询页面
 *
 */

public class LinkageMappingListPlugin extends AbstractBaseListPlugin {

    /**
     * Control key of the template tree. Tree events, search, up/down navigation and every filter
     * built from the focused node use it.
     */
    private static final String TEMPLATE_TREE = "treeviewap";

    private static final String BILLLISTAP = "billlistap";
    private static final String ZERO_STR = "0";
    /**
     * Page cache key holding the JSON of the root's first child. Search, up/down navigation,
     * catalog filtering and clearTreeAndList all read it.
     */
    private static final String TREE_CACHE = "tree_cache";
    /**
     * Id given to the synthetic node for mappings without a template. The list filter maps it to
     * template id 0, and getFocusTemplateId returns 0 for it.
     */
    private static final String NOTEMPLATEID = "NOTEMPLATEID123456";
    /**
     * Page cache key for the JSON list of catalog ids kept in the tree. isTemplateCatalog uses it
     * to tell catalog nodes from template nodes.
     */
    private static final String CATALOG_ID_LIST = "CATALOG_ID_LIST";
    /**
     * Field of the page's own data model. When it is checked, templates are shown even if no
     * mapping references them, and the "no template" node is added.
     */
    private static final String INCLUDENOMAPPING = "includenomapping";
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String NUMBER = "number";
    private static final String STR_MODEL = "model";
    private static final String SCENARIO = "scenario";
    /**
     * These getters each load a localized label at call time. The labels become the operation name
     * and status text passed to writeOperationLog.
     */
    private String getOperationCopy() {
        return ResManager.loadKDString("复制", "LinkageMappingListPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]);
    }
    private String getOperationView() {
        return ResManager.loadKDString("查看", "LinkageMappingListPlugin_2", FI_BCM_FORMPLUGIN, new Object[0]);
    }
    private String getOperationDisadle() {
        return ResManager.loadKDString("禁用", "LinkageMappingListPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]);
    }
    private String getOperationAdle() {
        return ResManager.loadKDString("启用", "LinkageMappingListPlugin_4", FI_BCM_FORMPLUGIN, new Object[0]);
    }
    private String getOperationDel() {
        return ResManager.loadKDString("删除", "LinkageMappingListPlugin_5", FI_BCM_FORMPLUGIN, new Object[0]);
    }
    private String getOperationDoubleCheck() {
        return ResManager.loadKDString("重复校验", "LinkageMappingListPlugin_6", FI_BCM_FORMPLUGIN, new Object[0]);
    }
    private String getOperationUpdate() {
        return ResManager.loadKDString("更新全部标识", "LinkageMappingListPlugin_7", FI_BCM_FORMPLUGIN, new Object[0]);
    }
    private String getOperationExport() {
        return ResManager.loadKDString("导出", "LinkageMappingListPlugin_8", FI_BCM_FORMPLUGIN, new Object[0]);
    }
    private String getOperationImport() {
        return ResManager.loadKDString("导入", "LinkageMappingListPlugin_9", FI_BCM_FORMPLUGIN, new Object[0]);
    }
    private String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "LinkageMappingListPlugin_10", FI_BCM_FORMPLUGIN, new Object[0]);
    }
    private String getOperationStsusFail() {
        return ResManager.loadKDString("失败", "LinkageMappingListPlugin_11", FI_BCM_FORMPLUGIN, new Object[0]);
    }
    @Override
    public void initialize() {
        super.initialize();
        // Binds the list to the linkage mapping entity, so the rows and the primary keys of
        // selected rows refer to bcm_linkagemapping records.
        BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
        // 设置分录界面标识
        billList.setBillFormId("bcm_linkagemapping");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The two vector buttons step through search results in the tree. They are handled in
        // click.
        this.addClickListeners("vectorap_up", "vectorap_down");

        // 添加树节点事件监听
        TreeView tree = this.getControl(TEMPLATE_TREE);
        tree.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                // A node click does nothing until both a model and a scenario are chosen. Each
                // guard shows its own tip.
                if(isNoModel()){
                    return;
                }
                if(isNoScenario()){//检查情景不为空
                    return;
                }
                // 清除已经勾选的数据
                getPageCache().put("selectFocusTemplateId",(String)evt.getNodeId());
                // refreshList reloads the list, which calls setFilter and then buildListQfilter.
                // That method reads the node id just cached, so the put must come first.
                refreshList();
            }
        });

        // 注册查找框的监听事件
        final IFormView view = this.getView();
        final IPageCache pageCache = this.getPageCache();
        // Search runs against the cached tree (TREE_CACHE) rather than the server. An empty input
        // resets the cached result list to null and shows a tip instead of searching.
        Search search = getControl("searchap");
        // 输入框回车监听
        search.addEnterListener(event -> {
            // 获取查找内容,前端查找
            if(StringUtils.isNotEmpty(event.getText())){
                // 执行查询算法
                SearchUtil.searchMember(event.getText(), false, view, pageCache, tree, TREE_CACHE);
            }else {
                //清空查询缓存
                pageCache.put("resultlist",null);
                getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
            }
        });
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args){
        super.billListHyperLinkClick(args);
        // The default hyperlink handling is cancelled so the mapping opens in this plugin's own
        // edit tab. The view is logged only if the record can still be found by its id.
        args.setCancel(true);
        // 获取要编辑的联动映射
        BillList list =  (BillList) args.getHyperLinkClickEvent().getSource();
        // 打开联动映射编辑界面
        showLinkageMappingEditForm(list.getFocusRowPkId().toString(), null);
        DynamicObject data = QueryServiceHelper.queryOne("bcm_linkagemapping","id, status,name,number", new QFBuilder("id","=",list.getFocusRowPkId()).toArray());
        if (data != null) {
            writeOperationLog(getOperationView(), data.getString("number"), data.getString("name"), getOperationStstusSuccess());
        }
    }

    // 监听主表双击事件
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        super.listRowDoubleClick(evt);
        // 获取要编辑的分录
        BillList billList = (BillList)this.getView().getControl(BILLLISTAP);

        // Uses the first selected row as the double-clicked record, so the clicked row is expected
        // to be in the list selection. The default double-click action is then cancelled.
        showLinkageMappingEditForm(billList.getSelectedRows().get(0).getPrimaryKeyValue().toString(), null);
        evt.setCancel(true);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model id comes from the page's custom parameters. A blank value, "0", or an entry
        // from the guide page skips saving the user selection, and the data model keeps whatever
        // refreshBillByUserSelect fills in.
        String modelId = (String)this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        if (!GuidePageUtils.isFromGuide(this.getView()) && !StringUtils.isEmpty(modelId) && !"0".equals(modelId)) {
            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
            UserSelectModel sm = UserSelectUtil.getUserSelectAfterCreateNewData(this.getView(), modelId, false);
            String scenarioId = sm.getScene();
            //如果场景为空携带默认场景
            if(StringUtil.isEmptyString(scenarioId)||ZERO_STR.equals(scenarioId)){
                scenarioId = getDefualtScearioId(modelId);
                sm.setScene(scenarioId);
            }
            savetUserSelectWhenOtherChange(SCENARIO, new UserSelectModel());
        }
        this.refreshBillByUserSelect(Collections.singletonList(SCENARIO),false);
        // Both values are cached as strings. refreshTemplateTree and check later parse them with
        // Long.parseLong, so model_id and scenario_id must be non-null here.
        this.getPageCache().put("KEY_MODEL_ID", this.getModel().getValue("model_id").toString());
        this.getPageCache().put("KEY_SCENARIO_ID", this.getModel().getValue("scenario_id").toString());
        refreshTemplateTree();
        // Passes false because the first load of the list already applies setFilter. Only the
        // selection is cleared here.
        refreshList(false);
    }

    private String getDefualtScearioId(String modelId) {
        // Returns the id of the first row the query yields among the model's leaf scenario
        // members. No order is given, so with several leaves the choice follows the database.
        QFilter mQf = new QFilter(STR_MODEL,"=",modelId);
        QFilter leafQf =  new QFilter("isleaf","=",true);
        DynamicObject object = QueryServiceHelper.queryOne("bcm_scenemembertree", "id", new QFilter[]{mQf,leafQf});
        return object ==null ? ZERO_STR:object.getString("id");
    }

    // 刷新修改模板树
    private void refreshTemplateTree() {
        // Rebuilds the whole template tree for the cached model and the current scenario.
        // Templates outside the scenario's range are dropped, and only catalogs on the path to a
        // remaining template are kept.
        if(isNoScenario()){
            return;
        }
        // Throws NumberFormatException if KEY_MODEL_ID has not been cached yet, so the model id
        // must be cached before the first call.
        long modelId = Long.parseLong(this.getPageCache().get("KEY_MODEL_ID"));
        TreeView treeView = this.getControl(TEMPLATE_TREE);

        treeView.deleteAllNodes();

        // 是否显示不区分模板
        DynamicObjectCollection templateCollection;
        // Both branches load all enabled templates of the model. When the box is unchecked,
        // templates not referenced by any mapping entry for this model and scenario are removed.
        boolean flag = (boolean) this.getModel().getValue(INCLUDENOMAPPING);
        if (flag) {
            templateCollection = this.getTemplateCollection(modelId);
        } else{
            templateCollection =this.getTemplateCollection(modelId);
            removeTemNoLinkagemapping(templateCollection,modelId,getScenarioId());
        }
        ArrayList<Object> ids = new ArrayList<>();
        for (DynamicObject dynamicObject : templateCollection) {
            ids.add(dynamicObject.getLong("id"));
        }
        // 过滤不在情景范围内的模板
        Long cpId = ((DynamicObject)this.getModel().getDataEntity().get("scenario")).getLong("id");
        List<TemplateModel> templist = TemplateRangeService.getTemplateModels(ids, false, true);
        Set<Long> notInSet = new HashSet<>();
        for (TemplateModel templateModel : templist) {
            if (!TemplateRangeService.isInnerRange("bcm_scenemembertree", templateModel, cpId)) {
                notInSet.add(templateModel.getId());
            }
        }

        TemplateUtil.filterVersionTemplateTree(templateCollection);
        Set<Long> parents = new HashSet<>();
        // Removes templates outside the scenario range and collects the catalog id of each one
        // that is kept. These catalogs seed the ancestor walk.
        for (Iterator<DynamicObject> it = templateCollection.iterator(); it.hasNext();) {
            DynamicObject object = it.next();
            long templateId = object.getLong("id");
            if(notInSet.contains(templateId)){
                it.remove();
                continue;
            }
            parents.add(object.getLong("templatecatalog"));
        }
        DynamicObjectCollection templateCatalogCollection = this.getTemplateCatalogCollection(modelId);
        // 逐层向上收集上级目录，直到不再新增
        int prevSize = -1;
        int size = parents.size();
        while (size != prevSize) {
            prevSize = size;
            for (Iterator<DynamicObject> it = templateCatalogCollection.iterator(); it.hasNext(); ) {
                DynamicObject object = it.next();
                long id = object.getLong("id");
                if (parents.contains(id)) {
                    parents.add(object.getLong("parent"));
                }
            }
            size = parents.size();
        }
        // Catalogs not on any path to a kept template are removed, so empty branches do not appear
        // in the tree.
        for (Iterator<DynamicObject> it = templateCatalogCollection.iterator(); it.hasNext(); ) {
            DynamicObject object = it.next();
            long catalogId = object.getLong("id");
            if (!parents.contains(catalogId)) {
                it.remove();
            }
        }
        //目录，叶节点为模板
        List<Long> catalogIdList = new ArrayList<>();
        templateCatalogCollection.forEach(catalog -> {
            catalogIdList.add(catalog.getLong("id"));
        });
        // The list is cached so later events can tell catalog nodes from template nodes without
        // querying again.
        this.getPageCache().put(CATALOG_ID_LIST, SerializationUtils.toJsonString(catalogIdList));
        TreeNode rootNode = ReportListUtil.getTemplateTree(templateCatalogCollection, templateCollection, new ArrayList<>(), "0", new TreeNode());
        BCMTreeUtils.spreadAllNode(rootNode);
        treeView.addNode(rootNode);

        // When nothing was built, TREE_CACHE keeps its previous value and no node is focused.
        List<TreeNode> children = rootNode.getChildren();
        if (children == null || children.isEmpty()) {
            return;
        }
        // Caches and focuses the top catalog node. buildListQfilter compares a focused catalog
        // with this cached node's id to decide whether to include template 0.
        this.getPageCache().put(TREE_CACHE, SerializationUtils.toJsonString(children.get(0)));
        treeView.focusNode(children.get(0));
        // 添加不区分模板节点
        if(flag){
            List<TreeNode> list = children.get(0).getChildren();
            if(list==null){
                children.get(0).addChild(new TreeNode(rootNode.getId(), NOTEMPLATEID, ResManager.loadKDString("不区分模板", "LinkageMappingListPlugin_12", FI_BCM_FORMPLUGIN, new Object[0])));
            }else{
                list.add(0, new TreeNode(rootNode.getId(), NOTEMPLATEID, ResManager.loadKDString("不区分模板", "LinkageMappingListPlugin_12", FI_BCM_FORMPLUGIN, new Object[0])));
            }
        }
    }

    /**
     * Removes every template from the collection that no mapping entry of the given model and
     * scenario references. The collection is changed in place.
     */
    private void removeTemNoLinkagemapping(DynamicObjectCollection templateCollection, long modelId, Object scenarioId) {
        Iterator<DynamicObject> iterator = templateCollection.iterator();
        ArrayList<Long> ids = new ArrayList<>();
        ArrayList<Long> dbids = new ArrayList<>();
        while (iterator.hasNext()) {
            DynamicObject object = iterator.next();
            long templateId = object.getLong("id");
            ids.add(templateId);
        }
            QFilter q = new QFilter("entryentity.template", "in", ids);
            q.and(new QFilter("model", "=", modelId));
            q.and(new QFilter("scenario","=",scenarioId));
            DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bcm_linkagemapping", "entryentity.template", q.toArray(), null);
        try {
            if (ds != null) {
                // Grouping by the template field with no aggregation gives one row per distinct
                // referenced template id. The finally block closes the source data set even if
                // reading fails.
                GroupbyDataSet dss = ds.groupBy(new String[]{"entryentity.template"});
                DataSet dsg = dss.finish();
                for (Row row : dsg) {
                    dbids.add(row.getLong("entryentity.template"));
                }
            }
        }finally {
            if(ds!=null){
                ds.close();
            }
        }
        iterator = templateCollection.iterator();
        while (iterator.hasNext()) {
            DynamicObject object = iterator.next();
            long templateId = object.getLong("id");
            // dbids is a list, so each check scans it. The cost grows with templates times
            // referenced templates.
            if(!dbids.contains(templateId)){
                iterator.remove();
            }
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Casts the source to Vector. The plugin registers only the two vector buttons for clicks,
        // so only they are expected here.
        String key = ((Vector) evt.getSource()).getKey();

        if ("vectorap_up".equals(key) || "vectorap_down".equals(key)) {
            String[] btns = new String[]{"vectorap_up", "vectorap_down"};

            // Moves the focus to the previous or next search hit using the same cache key that the
            // search listener filled.
            SearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), key, this.getControl(TEMPLATE_TREE), btns, TREE_CACHE);

        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        Map<String, Boolean> param = new HashMap<>(16);
        // Maps each user-defined dimension of the model to a column key: the first "dim" in the
        // key becomes "userdefined" and ".name" is appended. Example: a hypothetical key dim2
        // named Product gives caption Product for column userdefined2.name.
        Map<String, String> userDefinedDimSet = DimensionServiceHelper.getUserDefineDimensionNameAndMapByModel(this.getModelId(), true);
        Map<String, String> temp = new HashMap<>(userDefinedDimSet.size());
        userDefinedDimSet.forEach((dimNum, dimName) -> temp.put(dimNum.replaceFirst("dim", "userdefined") + ".name", dimName));
        // 我的公司成员是否支持，无法交换，只能通过bList设置是否显示
        boolean isSpptMyCompany = DimensionServiceHelper.existsMyCompanyDim(this.getModelId());
        if (args.getListColumns() != null) {
            List<IListColumn> listColumns = args.getListColumns();
            // User-defined columns with no matching dimension in the model are removed from the
            // list. The my-company name column is shown or hidden depending on whether the model
            // has a my-company dimension.
            listColumns.removeIf(column -> {
                if (column.getListFieldKey().contains("userdefined")) {
                    if (!temp.containsKey(column.getListFieldKey())) {
                        return true;
                    }
                    column.setCaption(new LocaleString(temp.get(column.getListFieldKey())));
                } else if (column.getListFieldKey().equals("mycompany.name")) {
                    if (isSpptMyCompany) {
                        column.setVisible(1);
                    } else {
                        column.setVisible(0);
                    }
                }
                param.put(column.getListFieldKey(), column.getVisible() != 0);
                return false;
            });
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Sorting by entry group number and sequence after number and modify time keeps each
        // mapping's entries together, in their stored order.
        e.getQFilters().add(this.buildListQfilter());
        e.setOrderBy("number,modifytime,entryentity.groupnum,entryentity.seq");
    }

    /**
     * 控制列表数据刷新
     */
    private void refreshList() {
        refreshList(true);
    }
    /**
     * Always clears the selection so rows picked under a previous filter are not acted on. A
     * reload happens only when needRefresh is true.
     */
    private void refreshList(boolean needRefresh) {
        BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
        billList.clearSelection();
        if (needRefresh) {
            billList.refresh();
        }
    }

    /**
     * 获取列表数据查询filter
     */
    private QFilter buildListQfilter() {
        // The casts to long require model_id and scenario_id to hold values. A missing one throws
        // before any query runs.
        IDataModel model = this.getModel();
        long modelID = (long) model.getValue("model_id");
        long scenarioID = (long) model.getValue("scenario_id");
        TreeView treeView = this.getControl(TEMPLATE_TREE);
        String focusNodeId = this.getSelectFocusTreeId();
        // 按体系，情景过滤
        QFilter qm = new QFilter(STR_MODEL,"=",modelID);
        QFilter qs = new QFilter(SCENARIO,"=",scenarioID);
        QFilter qt = null;
        // 按模板过滤
        if(StringUtils.isNotEmpty(focusNodeId)) {
            if(NOTEMPLATEID.equals(focusNodeId)){
                qt = new QFilter("entryentity.template","=",0L);
            }else if (isTemplateCatalog(Long.parseLong(focusNodeId))) {
                // 获取不同层级模板
                List<Long> list;
                // For a catalog node, every template id under that node is collected. When the
                // node is the cached top catalog, 0 is added as well so mappings with no template
                // also appear.
                String treeCache = this.getPageCache().get(TREE_CACHE);
                if (StringUtils.isNotEmpty(treeCache)) {
                    TreeNode treenode = SerializationUtils.fromJsonString(treeCache, TreeNode.class);
                    TreeNode selectedNode = findFocusNode(focusNodeId, treenode);
                    if (selectedNode != null) {
                        list = TemplateUtil.getTemplateIds(getModelId(), Long.valueOf(selectedNode.getId()));
                        if(focusNodeId.equals(treenode.getId())){
                            list.add(0L);
                        }
                        qt = new QFilter("entryentity.template", "in", list);
                    }
                }
            }else{
                 // For a template node, filtering uses the template's group rather than its id, so
                 // mappings of every template in that group match.
                 DynamicObject template = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(focusNodeId), "bcm_templateentity", "group");
                 if(template!=null){
                     Long groupId = template.getLong("group");
                     qt = new QFilter("entryentity.template.group", "=", groupId);
                 }
            }
        }

        ArrayList<Long> list = new ArrayList<>();
        // Entry-level conditions are resolved here into a distinct set of header ids. The final
        // filter then holds only id, model and scenario conditions, which keeps the list at one
        // row set per mapping. Both data sets are closed in finally.
        DataSet dataset = QueryServiceHelper.queryDataSet("bcm_linkagemapping", "bcm_linkagemapping", "id", new QFilter[]{qm, qs, qt}, null);
        DataSet distinctSet = dataset.distinct();
        try {
            distinctSet.forEachRemaining(row -> list.add(row.getLong("id")));
        } finally {
            distinctSet.close();
            dataset.close();
        }
        QFilter listQfilter = new QFilter("id","in",list);
        listQfilter.and(qm);
        listQfilter.and(qs);

        return listQfilter;
    }

    // 递归查询树节点
    private TreeNode findFocusNode(String focusNodeId, TreeNode treenode) {
        // Depth-first, pre-order search. It returns the first node whose id equals focusNodeId, or
        // null when no node in the subtree matches.
        String id = treenode.getId();
        if (focusNodeId.equals(id)) {
            return treenode;
        } else {
            List<TreeNode> subList = treenode.getChildren();
            if (subList != null && !subList.isEmpty()) {
                for (TreeNode subNode : subList) {
                    TreeNode matched = findFocusNode(focusNodeId, subNode);
                    if (matched != null) {
                        return matched;
                    }
                }
                return null;
            } else {
                return null;
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Handles changes to three fields: the include-unmapped checkbox, the model and the
        // scenario. Every branch keeps the page cache in step with the data model.
        String propName = e.getProperty().getName();
        if (INCLUDENOMAPPING.equals(propName)) {
            if (isNoScenario()) {// 检查情景不为空
                clearTreeAndList();
            } else {
                refreshTemplateTree();
                refreshList();
            }
        } else if (STR_MODEL.equals(propName)) {
            // An unchanged model does nothing. A new model resets the cached scenario to "0",
            // clears the scenario field and empties the tree and list, since templates belong to a
            // model. A cleared model is set back to the cached one.
            String modelId = UserSelectUtil.getF7SelectId(this.getView(), STR_MODEL);
            if (modelId != null) {
                if (modelId.equals(this.getPageCache().get("KEY_MODEL_ID"))) {
                    return;
                }
                this.getPageCache().put("KEY_MODEL_ID", modelId);
                this.getPageCache().put("KEY_SCENARIO_ID", ZERO_STR);
                this.getModel().setValue(SCENARIO, null);
                clearTreeAndList();
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
            } else {
                this.getModel().setValue(STR_MODEL, this.getPageCache().get("KEY_MODEL_ID"));
            }
        } else if (SCENARIO.equals(propName)) {
            // The same guard applies to the scenario. A new scenario rebuilds the tree and list
            // and saves the user's selection. A cleared scenario is restored from the cache.
            String scenarioId = UserSelectUtil.getF7SelectId(this.getView(), SCENARIO);
            if (scenarioId != null) {
                if (scenarioId.equals(this.getPageCache().get("KEY_SCENARIO_ID"))) {
                    return;
                }
                this.getPageCache().put("KEY_SCENARIO_ID", scenarioId);
                refreshTemplateTree();
                refreshList();
                savetUserSelectWhenOtherChange(SCENARIO, new UserSelectModel());
            } else {
                this.getModel().setValue(SCENARIO, this.getPageCache().get("KEY_SCENARIO_ID"));
            }
        }
    }

    /**
     * Shows only the cached top catalog node, with its children removed, plus the "no template"
     * node if the checkbox is on. That node is re-cached, and the list data and selection are
     * emptied.
     */
    private void clearTreeAndList() {
        TreeView treeView = this.getControl(TEMPLATE_TREE);
        treeView.deleteAllNodes();
        String treeCache = this.getPageCache().get(TREE_CACHE);
        if (StringUtils.isNotEmpty(treeCache)) {
            TreeNode treenode = SerializationUtils.fromJsonString(treeCache, TreeNode.class);
            if(treenode!=null){
                List<TreeNode> children = treenode.getChildren();
                if(children!=null){
                    children.clear();
                }
                // 添加不区分模板节点
                boolean flag = (boolean) this.getModel().getValue(INCLUDENOMAPPING);;
                if(flag){
                    treenode.addChild(new TreeNode(treenode.getId(), NOTEMPLATEID, ResManager.loadKDString("不区分模板", "LinkageMappingListPlugin_12", FI_BCM_FORMPLUGIN, new Object[0])));
                }
                // Wraps the node in an empty root, matching the shape refreshTemplateTree adds to
                // the view, whose first child is the cached node.
                TreeNode wrapper = new TreeNode();
                wrapper.addChild(treenode);
                treeView.addNode(wrapper);
                BCMTreeUtils.spreadAllNode(wrapper);
                this.getPageCache().put(TREE_CACHE, SerializationUtils.toJsonString(treenode));;
            }
        }
        BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
        billList.clearData();
        billList.clearSelection();
    }

    /**
     * Returns the focused template id. It returns 0 when nothing is focused, when the "no
     * template" node is focused, or when a catalog is focused; only the first and last show a tip,
     * and only if isShowTip is true.
     */
    private long getFocusTemplateId(boolean isShowTip) {
        TreeView treeView = this.getControl(TEMPLATE_TREE);
        String focusNodeId = this.getSelectFocusTreeId();
        if (StringUtils.isEmpty(focusNodeId)) {
            if(isShowTip){
            this.getView().showTipNotification(ResManager.loadKDString("请选择报表模板。", "LinkageMappingListPlugin_13", FI_BCM_FORMPLUGIN, new Object[0]), 3000);}
            return 0L;
        }
        if(NOTEMPLATEID.equals(focusNodeId)){
            return 0L;
        }
        if (isTemplateCatalog(Long.parseLong(focusNodeId))) {
            if(isShowTip) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择报表模板。", "LinkageMappingListPlugin_13", FI_BCM_FORMPLUGIN, new Object[0]), 3000);
            }
            return 0L;
        }
        return Long.parseLong(focusNodeId);
    }
    private boolean isTemplateCatalog(long focusNodeId){
        // Checks membership against the list refreshTemplateTree cached. It depends on that method
        // having run for the current model.
        List<Long> catalogIdList = (List<Long>)SerializationUtils.fromJsonString(this.getPageCache().get(CATALOG_ID_LIST), List.class);
        return catalogIdList.contains(focusNodeId);
    }

    private DynamicObjectCollection getTemplateCatalogCollection(long modelId) {
        QFilter filter = new QFilter(STR_MODEL, "=", modelId);
        // Returns the model's catalogs in sequence order, with the parent ids the ancestor walk in
        // refreshTemplateTree needs.
        return QueryServiceHelper.query("bcm_templatecatalog", "id,number,name,parent,isleaf",
                new QFilter[]{filter}, "sequence");
    }

    private DynamicObjectCollection getTemplateCollection(long modelId) {
        //所有模板
        QFBuilder filter = new QFBuilder(STR_MODEL, "=", modelId);
        // Keeps templates whose catalog type is not in the no-template catalog types, or that sit
        // in the catalog numbered root. Only status "1" templates are returned, ordered by number.
        filter.add("templatecatalog.catalogtype", "not in", TemplateCatalogTypeEnum.getNoTemplateCalcog())
                .or("templatecatalog.number", "=", "root");
        filter.add("status", "=", "1");
        return QueryServiceHelper.query("bcm_templateentity", "id,name,templatecatalog,number,versionnumber,group",
                filter.toArray(), NUMBER);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "bar_add":
                addLinkageMapping();
                break;
            case "bar_delete":
                BillList entryGrid = (BillList)this.getView().getControl(BILLLISTAP);
                ListSelectedRowCollection idxs = entryGrid.getSelectedRows();
                // Delete needs a selection. The confirm text is filled with the selected row count
                // and the length of the primary key array. The deletion itself runs in
                // confirmCallBack.
                if (idxs == null || idxs.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择数据。", "LinkageMappingListPlugin_14", FI_BCM_FORMPLUGIN, new Object[0]));
                    return;
                }
                int length = idxs.getPrimaryKeyValues().length;
                this.getView().showConfirm(String.format(ResManager.loadKDString("已选择%1$d条（%2$d）张，是否删除选择的数据？", "LinkageMappingListPlugin_15", FI_BCM_FORMPLUGIN, new Object[0]), idxs.size(), length), MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener("comfirm_delete", this));
                break;
            case "bar_refresh":
                refreshTreeAndList();
                break;
            case "bar_import":
                // The import is logged as successful before the import operation is started.
                writeOperationLog(getOperationImport(), this.getOperationStstusSuccess());
                invokeOperation("bcm_linkagemapping", "kd.fi.bcm.formplugin.linkagemapping." + "LinkageMappingImport",
                        ResManager.loadKDString("联动映射", "LinkageMappingListPlugin_16", FI_BCM_FORMPLUGIN, new Object[0]), "LinkageMappingImport");
                break;
            case "bar_export":
                // An empty selection only shows a tip. Otherwise the selected primary keys are
                // deduplicated into a set and exported. A failure is logged and then rethrown, and
                // the outer catch wraps any exception in KDBizException with its message.
                try {
                	BillList billList = (BillList) this.getControl(BILLLISTAP);
                	ListSelectedRowCollection ls= billList.getSelectedRows();
                	if (ls.size() == 0) {
						this.getView().showTipNotification(
								ResManager.loadKDString("请选择记录。", "LinkageMappingListPlugin_17", FI_BCM_FORMPLUGIN, new Object[0]));
						return;
					}
                	Set<Object> set = new HashSet<>();
                	for (ListSelectedRow row : ls) {
                		set.add(row.getPrimaryKeyValue());
					}
                	try {
                		exportData("bcm_linkagemapping", new QFilter("id","in",set).toArray(), null);
                		writeOperationLog(getOperationExport(), getOperationStstusSuccess());
                	} catch (Exception e) {
                		writeOperationLog(getOperationExport(), getOperationStsusFail());
						throw e;
					}
                    
                } catch (Exception e) {
                    throw new KDBizException(e.getMessage());
                }
                break;
            case "bar_enable":
                // Enable and disable only ask for confirmation here. The status changes run in
                // setEnable and setDisable after the user confirms.
                if(isNoSelectedRow()){
                    return;
                }
                //启用之前先做数据校验，规则为：启用的存在重复
                this.getView().showConfirm(ResManager.loadKDString("是否启用选择的数据？", "LinkageMappingListPlugin_18", FI_BCM_FORMPLUGIN, new Object[0]), MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener("comfirm_enable", this));
                break;
            case "bar_disable":
                if(isNoSelectedRow()){
                    return;
                }
                this.getView().showConfirm(ResManager.loadKDString("是否禁用选择的数据？", "LinkageMappingListPlugin_19", FI_BCM_FORMPLUGIN, new Object[0]), MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener("comfirm_disable", this));
                break;
            case "bar_check":
                check();
                break;
            case "bar_upgrade":
            	upgrade();
                break;
            case "bar_updatelinktag":
                updateLinkTag();
                break;
            case "bar_copy":
                copy();
                // The tree is rebuilt after copying because copies can add template references
                // that a tree filtered to referenced templates did not show.
                refreshTreeAndList();
                break;
            default:
                break;
        }
    }
    private void copy() {
        // Runs in its own new transaction. On failure the transaction is marked for rollback,
        // every record is logged as failed, and the error is rethrown as KDBizException. The
        // handle is closed in finally.
        TXHandle txHandle = TX.requiresNew();
        try {
            DynamicObject[] records = getSelectedRecords(
                    ResManager.loadKDString("请选择要复制的记录。", "LinkageMappingListPlugin_20", FI_BCM_FORMPLUGIN, new Object[0]));
            try {
                if (records != null) {
                    DynamicObject[] copyDy = new DynamicObject[records.length];
                    for (int i = 0; i < records.length; i++) {
                        // Each selected record is cloned through OrmUtils.clone, and the clones
                        // are what get renamed and saved.
                        copyDy[i] = (DynamicObject) OrmUtils.clone(records[i], false, true);
                    }
                    records = copyDy;
                    for (DynamicObject obj : records) {
                        // The number comes from the code rule when one exists. Otherwise "copy" is
                        // appended, and values longer than 56 characters are cut to 55 first.
                        // Example: 60 characters become 55 + 4 = 59, while exactly 56 characters
                        // stays whole and becomes 60.
                        String codeRuleNumber = CodeRuleUtil.getCodeRuleNumber("bcm_linkagemapping","modifytime");
                        if (codeRuleNumber == null) {
                            obj.set(NUMBER, obj.getString(NUMBER).length() > 56 ? obj.getString(NUMBER).substring(0, 55) + "copy"
                                    : obj.getString(NUMBER) + "copy");
                        } else {
                            obj.set(NUMBER, codeRuleNumber);
                        }
                        obj.set("name", new LocaleString(obj.getString("name").length() > 56
                                ? obj.getString("name").substring(0, 55) + "copy" : obj.getString("name") + "copy"));
                        // Copies are always saved as not enabled, so they must pass the enable
                        // checks in setEnable before use.
                        obj.set("status", "0");//复制后全部启用置为未启用
                    }
                    SaveServiceHelper.save(records);
                    for (int i = 0; i < records.length; i++) {
                        writeOperationLog(getOperationCopy(), records[i].getString(NUMBER),
                                records[i].getString("name"), getOperationStstusSuccess());
                    }
                }
            } catch (Exception e) {
                txHandle.markRollback();
                for (int i = 0; i < records.length; i++) {
                    writeOperationLog(getOperationCopy(), records[i].getString(NUMBER),
                            records[i].getString("name"), getOperationStsusFail());
                }
                throw new KDBizException(e.getMessage());
            }
        } finally {
            if (txHandle != null) {
                txHandle.close();
            }
        }
    }
    /**
     * Returns null when no rows are selected, showing the tip only if a message is given.
     * Otherwise it loads the full objects by primary key with the list's entity type.
     */
    private DynamicObject[] getSelectedRecords(String noSelectedMsg) {
        BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
        if (billList.getSelectedRows().size() == 0) {
            if (StringUtils.isNotEmpty(noSelectedMsg)) {
                this.getView().showTipNotification(noSelectedMsg);
            }
            return null;
        } else {
            return BusinessDataServiceHelper.load(billList.getSelectedRows().getPrimaryKeyValues(), billList.getEntityType());
        }
    }

	private void upgrade() {
		// 将分录中未设置我的公司的数据更新为“无我的公司”
		long modelId = this.getModelId();
        if (modelId != 0) {
        	QFBuilder qf = new QFBuilder("model", "=", modelId);
    		qf.add("number", "=", "MCNone");// 取无我的公司
    		DynamicObject mcNone = BusinessDataServiceHelper.loadSingleFromCache("bcm_mycompanymembertree",
                    "id", qf.toArray());
            if (mcNone != null) {
            	QFBuilder qfu = new QFBuilder("model", "=", modelId);
        		qfu.add("entryentity.mycompany", "=", 0);
                DynamicObject[] toUpgrade = BusinessDataServiceHelper.load("bcm_linkagemapping",
                		"entryentity.mycompany, entryentity.mycompanyrange", qfu.toArray());
                for (DynamicObject dy : toUpgrade) {
                	DynamicObjectCollection entrys = dy.getDynamicObjectCollection("entryentity");
                	for (DynamicObject entry : entrys) {
						if (entry.getDynamicObject("mycompany") == null) {
							entry.set("mycompany", mcNone);
							entry.set("mycompanyrange", 10);
						}
					}
				}
                SaveServiceHelper.save(toUpgrade);
            }
        }
        
        
        this.getView().showSuccessNotification(ResManager.loadKDString("升级完成。", "LinkageMappingListPlugin_21", FI_BCM_FORMPLUGIN, new Object[0]));
	}

    private void check() {
    	List<Long> ids = new ArrayList<>();
    	// Primary keys are converted to Long through their string form. An empty selection passes
    	// an empty list to validateAll.
    	getSelectedRowIds().forEach(id -> ids.add(Long.valueOf(id.toString())));
        // The scenario comes from the page cache, so it reflects the last scenario accepted in
        // propertyChanged. A non-empty result is shown as message details.
        String validateResult = LinkageMappingServiceHelper.validateAll(this.getModelId(), Long.parseLong(this.getPageCache().get("KEY_SCENARIO_ID")), ids);
        if (validateResult.length() > 0) {
            this.getView().showMessage(ResManager.loadKDString("检查结果如下，请点击“展示详情”。", "LinkageMappingListPlugin_22", FI_BCM_FORMPLUGIN, new Object[0]), validateResult, MessageTypes.Default);
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("无重复数据。", "LinkageMappingListPlugin_23", FI_BCM_FORMPLUGIN, new Object[0]));
        }
        // One success log entry is written per selected mapping still found, whatever the check
        // returned.
        DynamicObjectCollection data = QueryServiceHelper.query("bcm_linkagemapping","id, status,name,number",new QFBuilder("id","in",getSelectedRowIds()).toArray());
        for(int i=0;i<data.size();i++){
            writeOperationLog(getOperationDoubleCheck(),data.get(i).getString(NUMBER), data.get(i).getString("name"), getOperationStstusSuccess());
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        int result = mbce.getResult().getValue();
        switch (callBackId) {
            case "comfirm_delete":
                // Each confirmed action runs only when the dialog result value equals 6. Any other
                // result, and any unknown callback id, does nothing.
                if (result == 6) {
                    deleteLinkageMapping();
                }
                break;
            case "comfirm_enable":
                if (result == 6) {
                    setEnable();
                }
                break;
            case "comfirm_disable":
                if (result == 6) {
                    setDisable();
                }
                break;
            default:
                break;
        }
    }

    private Object getScenarioId() {
        // Requires the scenario field to hold an object. Callers first check it with isNoScenario
        // or at the add guard.
        long scenarioId= ((DynamicObject)this.getModel().getDataEntity().get(SCENARIO)).getLong("id");
        return scenarioId;
    }

    private void setEnable() {
        long modelId = this.getModelId();
        DynamicObject[] mappingCollection = BusinessDataServiceHelper.load("bcm_linkagemapping","id, status,name,number", new QFBuilder("id","in",getSelectedRowIds()).toArray());

        StringBuilder failMessage = new StringBuilder();
        failMessage.append(ResManager.loadKDString("下列数据存在内部重复，启用失败\n", "LinkageMappingListPlugin_24", FI_BCM_FORMPLUGIN, new Object[0]));
        boolean hasFail = false;
        // Numbers of selected mappings already enabled are collected first. They count as failures
        // in the summary and are named in the tip.
        List<String> status = Stream.of(mappingCollection).filter(dynamicObject -> dynamicObject.getBoolean("status"))
                .map(dynamicObject -> (dynamicObject.getString(NUMBER))).collect(Collectors.toList());
        int count = mappingCollection.length;
        int sucessCount = 0;
        for (DynamicObject dy : mappingCollection) {
            //仅处理未启用的数据
            if (!dy.getBoolean("status")) {
                long id = dy.getLong("id");
                // Each disabled mapping is checked only against its own entries. A non-empty
                // validation text marks it failed and keeps its status.
                DynamicObjectCollection dys = LinkageMappingServiceHelper.queryToValidate(id);
                String validateResult = LinkageMappingServiceHelper.validateSelf(modelId, dys, false);
                if (validateResult.length() > 0) {
                    hasFail = true;
                    failMessage.append(validateResult);
                    writeOperationLog(getOperationAdle(), dy.getString(NUMBER), dy.getString("name"), getOperationStsusFail());
                } else {
                    dy.set("status", "1");
                    sucessCount++;
                    writeOperationLog(getOperationAdle(), dy.getString(NUMBER), dy.getString("name"), getOperationStstusSuccess());
                }
            }
        }
        if (hasFail) {
            this.getView().showMessage(ResManager.loadKDString("启用结果如下，请点击“展示详情”。", "LinkageMappingListPlugin_25", FI_BCM_FORMPLUGIN, new Object[0]), failMessage.toString(), MessageTypes.Default);
        } else if (CollectionUtils.isEmpty(status)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "LinkageMappingListPlugin_26", FI_BCM_FORMPLUGIN, new Object[0]));
        } else {

            String msg = String.format(ResManager.loadKDString("\n存在已启用的数据不能再次启用。%s", "LinkageMappingListPlugin_27", FI_BCM_FORMPLUGIN, new Object[0]), status);

            // Failures are count minus successes, so already-enabled rows count as failures.
            // Example: 5 selected, 2 already enabled, 3 pass validation gives "3 succeeded, 2
            // failed" plus the two numbers.
            this.getView().showTipNotification(String.format(ResManager.loadKDString("成功启用%1$d条，失败%2$d条。%3$s", "LinkageMappingListPlugin_28", FI_BCM_FORMPLUGIN, new Object[0]), sucessCount,count - sucessCount, msg));

        }
        // Saves all loaded objects after the message is shown. Only those set to "1" above change
        // status.
        SaveServiceHelper.save(mappingCollection);
        refreshList();
    }

    private void setDisable() {
        DynamicObject[] mappingCollection = BusinessDataServiceHelper.load("bcm_linkagemapping","id, status,name,number", new QFBuilder("id","in",getSelectedRowIds()).toArray());
        int count = mappingCollection.length;
        int sucessCount =0;
        List<String> status= new ArrayList<>();
        for (int i = 0; i < mappingCollection.length; i++) {
            // Enabled mappings are set to "0". Those already disabled are listed as failures.
            // Example: 4 selected with 1 already disabled gives "3 succeeded, 1 failed".
            if(mappingCollection[i].getBoolean("status")){
                mappingCollection[i].set("status","0");
                sucessCount ++;
                writeOperationLog(getOperationDisadle(), mappingCollection[i].getString(NUMBER), mappingCollection[i].getString("name"), getOperationStstusSuccess());
            }else{
                status.add(mappingCollection[i].getString(NUMBER));
            }
        }

        SaveServiceHelper.save(mappingCollection);
        if(CollectionUtils.isEmpty(status)){
            this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "LinkageMappingListPlugin_29", FI_BCM_FORMPLUGIN, new Object[0]));
        }else{
            String msg = String.format(ResManager.loadKDString("\n存在已禁用的数据不能再次禁用。%s", "LinkageMappingListPlugin_30", FI_BCM_FORMPLUGIN, new Object[0]),status);
            this.getView().showTipNotification(String.format(ResManager.loadKDString("成功禁用%1$d条，失败%2$d条。", "LinkageMappingListPlugin_31", FI_BCM_FORMPLUGIN, new Object[0]),sucessCount, count-sucessCount).concat(msg));
        }
        refreshList();
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Wraps the default provider so each page of rows is post-processed. Non-leaf
        // intercompany, my-company and userdefined1 to userdefined6 members get a suffix that
        // marks them as covering all lower detail members.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection doc = super.getData(start, limit);
                if (doc.isEmpty()) {
                    return doc;
                }
                // Properties are read from the first row's type. My-company and user-defined
                // fields are touched only when present, while the intercompany field is read
                // without that check.
                DataEntityPropertyCollection properties = doc.get(0).getDataEntityType().getProperties();
                String suffix = ResManager.loadKDString("的所有下级明细成员", "LinkageMappingListPlugin_32", FI_BCM_FORMPLUGIN, new Object[0]);
                // 投资方、内部单位、用户自定义添加描述
                for (DynamicObject d : doc) {
                    DynamicObject ic = (DynamicObject) d.get("entryentity.intercompany");
                    if (ic != null && !ic.getBoolean("isleaf")) {
                        // The contains check stops the suffix being added twice when the same
                        // member object comes back already renamed.
                        if (!ic.getString("name").contains(suffix)) {
                            ic.set("name", ic.getString("name") + suffix);
                        }
                    }
                    if (properties.containsKey("entryentity.mycompany")) {
                        DynamicObject mc = (DynamicObject) d.get("entryentity.mycompany");
                        if (mc != null && !mc.getBoolean("isleaf")) {
                            if (!mc.getString("name").contains(suffix)) {
                                mc.set("name", mc.getString("name") + suffix);
                            }
                        }
                    }
                    for (int i = 1; i <= 6; i++) {
                        if (properties.containsKey("entryentity." + "userdefined" + i)) {
                            DynamicObject udf = (DynamicObject) d.get("entryentity." + "userdefined" + i);
                            if (udf != null && !udf.getBoolean("isleaf")) {
                                if (!udf.getString("name").contains(suffix)) {
                                    udf.set("name", udf.getString("name") + suffix);
                                }
                            }
                        }
                    }
                }
                return doc;
            }
        });
    }
    /**
     * 获得模板树焦点
     */
    private String getSelectFocusTreeId(){
        // A node id stored by a tree click wins over the tree control's focus. Rebuilding the tree
        // does not reset it, so a clicked node stays the filter source until another click.
        String focusId = this.getPageCache().get("selectFocusTemplateId");
        if(StringUtils.isEmpty(focusId)){
            focusId = ((TreeView) getControl(TEMPLATE_TREE)).getTreeState().getFocusNodeId();
        }
        return focusId;
    }
    // 刷新树和列表
    private void refreshTreeAndList() {

        // Remembers the current focus id, rebuilds the tree (which focuses the top node), then
        // focuses the remembered id again through a node with only that id. Only after that is the
        // list reloaded.
        if(isNoScenario()){
            return;
        }
        TreeView treeView = (TreeView) this.getControl(TEMPLATE_TREE);
        // 保存勾选的树节点
        String focusNodeId = this.getSelectFocusTreeId();

        refreshTemplateTree();

        TreeNode node = new TreeNode("", focusNodeId, "");
        treeView.focusNode(node);

        refreshList();
    }

    private void  deleteLinkageMapping(){
        // Deletion is logged as successful up front. Only selected mappings with status "0" are
        // deleted; reloading the selection afterwards finds the enabled ones left, and each of
        // them gets a failure line.
        writeOperationLog(getOperationDel(),getOperationStstusSuccess());
        // 删除联动映射
        //未启用才能删除
        int delete = DeleteServiceHelper.delete("bcm_linkagemapping",new QFBuilder("id","in",getSelectedRowIds().toArray()).and("status", "=","0").toArray());
        DynamicObject[] mappingCollection = BusinessDataServiceHelper.load("bcm_linkagemapping","id, status,name,number", new QFBuilder("id","in",getSelectedRowIds()).toArray());
        List<String> failMsg = Arrays.stream(mappingCollection).filter(dynamicObject -> dynamicObject.getBoolean("status"))
                .map(dynamicObject -> String.format(ResManager.loadKDString("%s：只能删除未启用的数据。", "LinkageMappingListPlugin_33", FI_BCM_FORMPLUGIN, new Object[0]),dynamicObject.getString(NUMBER))).collect(Collectors.toList());
        // The counts are the selected id count, the delete count, and their difference. Example: 4
        // selected with 1 enabled gives 4, 3 and 1 when the delete reports 3 removed.
        String msg = String.format(ResManager.loadKDString("共%1$s张单据，成功%2$s张，失败%3$s张", "LinkageMappingListPlugin_34", FI_BCM_FORMPLUGIN, new Object[0]),getSelectedRowIds().size(),delete,(getSelectedRowIds().size()-delete));
        ShowOperationMsgUtil.showOperationResultMulti(failMsg, "", this.getView(), msg);
        this.refreshList();
    }
    private boolean isNoSelectedRow() {
        BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
        if (billList.getSelectedRows().size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据。", "LinkageMappingListPlugin_14", FI_BCM_FORMPLUGIN, new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * A set is used so several selected rows with the same primary key count once. The delete
     * summary and all id filters use this size.
     */
    private Set<Object>getSelectedRowIds() {
        Set<Object> set = new HashSet<>();
        BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
        for (ListSelectedRow row : billList.getSelectedRows()) {
            set.add(row.getPrimaryKeyValue());
        }
        return set;
    }

    // 点击添加按钮
    private void addLinkageMapping() {
        // Adding needs a model, a scenario, and a focused template or the "no template" node. A
        // focused catalog or nothing focused stops with the tip from getFocusTemplateId.
        IDataModel model = this.getModel();
        if (model.getValue(STR_MODEL) == null) {
            this.getView().showTipNotification(ResManager.loadKDString("体系不能为空。", "LinkageMappingListPlugin_35", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        if (model.getValue(SCENARIO) == null) {
            this.getView().showTipNotification(ResManager.loadKDString("情景不能为空。", "LinkageMappingListPlugin_36", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        TreeView treeView = (TreeView) this.getControl(TEMPLATE_TREE);
        String focusNodeId = this.getSelectFocusTreeId();
        long focusTemplateId = this.getFocusTemplateId(true);
        if (focusTemplateId == 0 && !NOTEMPLATEID.equals(focusNodeId)) {
            return;
        }
        if(isNoScenario()){
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_linkagebaseinfoset");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        showParameter.setCustomParam("KEY_SCENARIO_ID", this.getScenarioId());
        // When the focus id is 0 no template is found, so the proposed number starts with DEFAULT.
        // The code rule number is always appended after a hyphen.
        DynamicObject template = QueryServiceHelper.queryOne("bcm_templateentity", "id, number", new QFBuilder("id", "=", focusTemplateId).toArray());
        showParameter.setCustomParam(NUMBER, (template == null ? "DEFAULT" : template.getString(NUMBER))
                + "-" + CodeRuleUtil.getCodeRuleNumber("bcm_linkagemapping", "modifytime"));
        // When the modal closes, closedCallBack receives the entered base info under
        // "addLinkageMapping" and opens the editor with it.
        CloseCallBack callBack = new CloseCallBack(this, "addLinkageMapping");
        showParameter.setCloseCallBack(callBack);
        this.getView().showForm(showParameter);
    }
    private boolean isNoScenario() {
        if (this.getModel().getValue(SCENARIO) == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择情景。", "LinkageMappingListPlugin_37", FI_BCM_FORMPLUGIN, new Object[0]));
            return true;
        }
        return false;
    }
    private boolean isNoModel() {
        if (this.getModel().getValue(STR_MODEL) == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "LinkageMappingListPlugin_38", FI_BCM_FORMPLUGIN, new Object[0]));
            return true;
        }
        return false;
    }
    private void showLinkageMappingEditForm(String viewId, Map<String, Object> addMap) {
        IFormView mainPageView = this.getView().getMainView();
        IFormView parentView = this.getView().getParentView();
        // The tab's page id is this page's id plus viewId. For a new mapping viewId is null and
        // concatenation appends the text null, so new-mapping tabs from this page share one id and
        // an open one is reactivated.
        String pageId = this.getView().getPageId() + viewId;
        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            this.getView().sendFormAction(childFormView);
        } else {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_linkagemappingconfig");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("modelId", this.getModelId());
            showParameter.setCustomParam("scenarioId", this.getPageCache().get("KEY_SCENARIO_ID"));
            // The template id is taken without a tip and is 0 for catalogs, the "no template"
            // node, or no focus.
            showParameter.setCustomParam("templateId", String.valueOf(this.getFocusTemplateId(false)));
            if (viewId != null) {
                showParameter.setCustomParam("viewId", viewId);
            }
            if (addMap != null) {
                showParameter.setCustomParam("baseInfo", addMap);
            }
            showParameter.setPageId(pageId);

            CloseCallBack callBack = new CloseCallBack(this, "refresh");
            showParameter.setCloseCallBack(callBack);
            // The tab is opened through the parent view when there is one, and sendFormAction
            // pushes that view's pending actions to the client.
            if (parentView == null) {
                this.getView().showForm(showParameter);
            } else {
                parentView.showForm(showParameter);
                this.getView().sendFormAction(parentView);
            }
        }
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        // Closing the editor or the import form reloads the list. An import reports success only
        // when it returned data.
        if ("refresh".equals(actionId) || "import".equals(actionId)) {
            refreshList();
            if ("import".equals(actionId) && evt.getReturnData() != null) {
                this.getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "LinkageMappingListPlugin_39", FI_BCM_FORMPLUGIN, new Object[0]));
            }
        } else if ("addLinkageMapping".equals(actionId)) {
            Map<String, Object> addMap = (Map<String, Object>) evt.getReturnData();
            if (addMap != null) {
                // 打开联动映射编辑界面
                showLinkageMappingEditForm(null, addMap);
            }
        }
    }

    private void updateLinkTag() {
        // Clears every link tag of the model and then sets them again, passing null as the second
        // argument. With no model, a failure is logged and a business exception is thrown.
        if (this.getModelId() != 0L) {
            long modelId = this.getModelId();
            LinkageMappingUtil.clearAllLinkTag(modelId);
            LinkageMappingUtil.setLinkTag(modelId, null);
            this.getView().showMessage(ResManager.loadKDString("更新全部模板联动标识成功。", "LinkageMappingListPlugin_40", FI_BCM_FORMPLUGIN, new Object[0]));
            writeOperationLog(getOperationUpdate(), this.getOperationStstusSuccess());
        } else {
        	writeOperationLog(getOperationUpdate(), this.getOperationStsusFail());
            throw new KDBizException(ResManager.loadKDString("请先选择体系。", "LinkageMappingListPlugin_41", FI_BCM_FORMPLUGIN, new Object[0]));
        }
    }

}
