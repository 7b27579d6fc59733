/*
 * Drives a disclosure-model report list page made of three parts: a template tree, dimension
 * member selectors built at runtime, and a bill list of reports filtered by both.
 * afterCreateNewData caches the model type and ids, builds the tree with initTreeDm and builds the
 * selectors with initF7. Their cached JSON values (the flat tree list, the visible selector keys
 * and the dimension id map) are later read by setFilter, onGetControl, beforeF7Select and
 * propertyChanged, so those handlers rely on that setup having run first. Tree clicks, selector
 * changes and toolbar actions update the page cache and call refrushBillList, which makes the list
 * run setFilter again. Generation, upload, workflow and change-log actions open modal pages whose
 * close callbacks refresh the list; deletion goes through a confirm dialog and one transaction.
 */
package kd.fi.bcm.formplugin.disclosure.report;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.helper.WebOfficeBrowserHelper;
import kd.bos.mvc.form.helper.WebOfficeBrowserParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.disclosure.enums.DiscTemplateCatalogTypeEnum;
import kd.fi.bcm.business.disclosure.enums.DmDimMemberEntityEnum;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.BaseEditElement;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseDMListPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.disclosure.util.DmReportGenerateHelper;
import kd.fi.bcm.formplugin.disclosure.util.ReportChapterHelper;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 报告列表插件（服务端）
 */
public class DmMyReportListPlugin extends AbstractBaseDMListPlugin
        implements DynamicPage, TreeNodeClickListener, HyperLinkClickListener, CreateListColumnsListener {

    /**
     * Serves as both the key of the model field on the page and the page-cache key holding the
     * model object's id string.
     */
    protected static final String MODEL = "model";
    protected static final String TREEVIEW = "treeview";
    private static final String BILL_LIST_AP = "billlistap";
    /**
     * Page-cache key for the id of the focused tree node, which may be a catalog or a template.
     * setFilter, report generation and initPageFocus all read it.
     */
    private static final String FOCUSNODEID = "focusNodeId";
    private static final String PARENTNODEID = "parentNodeId";
    /**
     * Page-cache key for the JSON list of flattened tree nodes. Each node is a map with id, name,
     * number, parentid and type ("catalog" or "template").
     */
    private static final String TREELIST = "treelist";
    private static final String TEMPLATE = "template";
    private static final String DIMTYPE = "dimtype";
    /**
     * Page-cache key for the JSON map from lower-case dimension number to dimension id. initF7
     * fills it.
     */
    private static final String DIMF7MAP = "dimf7map";
    private static final String REPORTLIST = "reportList";
    /**
     * Page-cache key for the JSON list of lower-case dimension numbers that received a selector.
     * These strings are also the model field keys of those selectors.
     */
    private static final String VISIABLEF7 = "visiableF7";
    /**
     * registerListener writes "0" and treeNodeClick writes "1". propertyChanged refreshes the list
     * only while the value is "0".
     */
    private static final String TREENODECLICKFLAG = "treenodeclick";
    private static final String BCMENTITY = "bcmentity";
    private static final String EPMENTITY = "epmentity";
    /**
     * The constants from BCMFY to VERSION, together with BCMENTITY and EPMENTITY, are report field
     * names for dimension members. changeDimNumber2F7Sign and createListColumns use them to build
     * filters and list columns.
     */
    private static final String BCMFY = "year";
    private static final String EPMPERIOD = "budgetperiod";
    private static final String BCMPERIOD = "period";
    private static final String VERSION = "version";
    /**
     * Dimension numbers that get a selector when the model type is "1". EPMDIM below plays the
     * same role for type "2".
     */
    protected static final Set<String> BCMDIM = new HashSet<>(Arrays.asList("Entity", "Year", "Period"));
    protected static final Set<String> EPMDIM = new HashSet<>(Arrays.asList("Entity", "BudgetPeriod", "Version"));
    /**
     * Keys that initPageFocus copies from returned selector data into the model. Any other key in
     * that data is ignored.
     */
    protected static final Set<String> F7KEY = new HashSet<>(
            Arrays.asList("entity", BCMFY, BCMPERIOD, EPMPERIOD, VERSION, "datatype"));

    private static final Log LOGGER = LogFactory.getLog(DmMyReportListPlugin.class);
    /**
     * Page-cache key for the permission value of the last clicked report. It is handed to the view
     * and edit pages as "reportperm".
     */
    private static final String REPORTPERM = "reportperm";

    /**
     * Loads the localized caption used for the model selector that initF7 creates.
     */
    private String getModelDescription() {
        return ResManager.loadKDString("体系", "DmMyReportListPlugin_11", "fi-bcm-formplugin");
    }

    /**
     * Sets the list's host form and registers this plugin for column creation and list filtering.
     * Through the filter listener, every list refresh applies the tree, selector and permission
     * conditions built in setFilter.
     */
    @Override
    public void initialize() {
        super.initialize();
        // The list control is fetched again in registerListener, which sets the same host form
        // before the click listeners are added.
        BillList billList = (BillList) getView().getControl(BILL_LIST_AP);
        // 宿主表单标识
        billList.setBillFormId("fidm_report");
        // 绑定自定义列表数据
        billList.addCreateListColumnsListener(this);
        billList.addSetFilterListener(this::setFilter);

    }

    // 注册事件
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView templateTree = (TreeView) getControl(TREEVIEW);
        // 增加单击事件
        getPageCache().put(TREENODECLICKFLAG, "0");
        templateTree.addTreeNodeClickListener(this);
        BillList billList = (BillList) getView().getControl(BILL_LIST_AP);
        // 宿主表单标识
        billList.setBillFormId("fidm_report");
        // 绑定超链接点击事件
        billList.addHyperClickListener(this);
        billList.addListRowClickListener(this);
    }

    /**
     * Caches the clicked node and its parent and sets the tree-click flag to "1". It then
     * refreshes the list, so setFilter reads the new focus node.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        getPageCache().put(FOCUSNODEID, evt.getNodeId().toString());
        getPageCache().put(PARENTNODEID, evt.getParentNodeId().toString());
        getPageCache().put(TREENODECLICKFLAG, "1");
        refrushBillList();
    }

    /**
     * Enables or disables the delete, workflow, archive and upload buttons together. listRowClick
     * and refreshPermCache are the only callers.
     */
    private void controlButtonEnable(Boolean status) {
        // 定义需要控制权限的按钮集合
        getView().setEnable(status, "delete", "btn_submit", "btn_back", "btn_audit", "btn_unaudit", "btn_archiver",
                "btn_cancelarchiver", "btn_upload");
    }

    /**
     * Returns early, caching nothing, when no model is available. Otherwise the order matters: the
     * model type and ids must be cached before initTreeDm and initF7 read them. initF7Value runs
     * last because it sets values on selectors that initF7 has just created.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObject model = getDMModel();
        if (model == null) {
            return;
        }
        Long modelId = this.getDMModelId();
        DynamicObject dmmodel = BusinessDataServiceHelper.loadSingleFromCache(modelId, "fidm_model");
        // The model type drives the dimension entity, the selector set, the filter fields and the
        // list columns. Per the comments below, "1" is the business model and "2" is the EPM
        // model.
        String modelType = dmmodel.getString("modeltype");
        // 存储体系类型
        getPageCache().put(DIMTYPE, modelType);
        getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        // MODEL caches the id of the getDMModel object, while KEY_MODEL_ID caches getDMModelId.
        // initF7, onGetControl and beforeF7Select read the former; setFilter and itemClick read
        // the latter.
        getPageCache().put(MODEL, model.getString("id"));
        // 查询版模树节点
        initTreeDm();
        // 初始化F7控件
        initF7();
        // Shows the current model in the model selector and locks it, so the user cannot switch
        // models from this page.
        getModel().setValue(MODEL, modelId);
        getView().setEnable(false, MODEL);

        // 初始化F7控制值
        initF7Value();
    }

    /**
     * Returns true only when a node is focused and at least one fidm_chapter row has it as its
     * template. A focused node without chapters shows a tip; with no focused node it returns false
     * silently.
     */
    private boolean checkHaveChapterIds() {
        Long selectedId = LongUtil.toLong(getPageCache().get(FOCUSNODEID));
        if (selectedId != null) {
            // 若模板未关联章节，不能生成报告
            if (QueryServiceHelper.exists("fidm_chapter",
                    new QFilter("template", "=", selectedId).toArray())) {
                return true;
            } else {
                getView().showTipNotification(ResManager.loadKDString("请先进入模板编辑页面，新增章节后再生成报告。",
                        "DiscTemplateListPlugin_20", "fi-bcm-formplugin"));
            }
        }
        return false;
    }

    // 加载树形信息
    private void initTreeDm() {
        String headid = "";
        String headName = "";

        String nodeid = getPageCache().get(FOCUSNODEID);
        // The "templateId" parameter is cleared once read. Later rebuilds, such as the refresh
        // action, therefore keep the user's own focus instead of jumping back to the template the
        // page was opened with.
        if (this.getFormCustomParam("templateId") != null) {
            nodeid = this.getFormCustomParam("templateId").toString();
            getPageCache().put(FOCUSNODEID, nodeid);
            getView().getFormShowParameter().setCustomParam("templateId", null);

        }

        TreeNode templatecatalog = new TreeNode();
        String templatecatalogSelectField = "id,name,number,parent,catalogtype";
        QFBuilder templatecatalogQFBuilder = new QFBuilder();

        String templateSelectField = "id,name,number,templatecatalog";
        QFBuilder templateQFBuilder = new QFBuilder();

        templateQFBuilder.add(new QFilter("model", "=", this.getDMModelId()));

        templatecatalogQFBuilder.add(new QFilter("model", "=", this.getDMModelId()));
        // Catalogs are further limited to the catalog types that match the current business app
        // id.
        templatecatalogQFBuilder.add(DiscTemplateCatalogTypeEnum.getCatalogTypeQfByAppId(this.getBizAppId()));

        // 添加权限条件
        addPermClassFilter(templatecatalogQFBuilder, templateQFBuilder);

        String orderBys = "sequence";
        // Catalogs are ordered by sequence, and each catalog's templates are appended right after
        // it. The flat list therefore follows catalog order.
        DynamicObjectCollection templateCataLogList = QueryServiceHelper.query(this.getClass().getName(),
                "fidm_tmplcatalog", templatecatalogSelectField,
                templatecatalogQFBuilder.toArray(), orderBys);
        DynamicObjectCollection templateList = QueryServiceHelper.query("fidm_template",
                templateSelectField, templateQFBuilder.toArray());

        // 查询出所有的模板 根据目录id组织数据{目录id,[{id：xxx,name:xxxx},{id:yyyy,name:yyyy}]}
        Map<Long, List<Map<String, String>>> templateMap = new HashMap<>(templateList.size());
        if (templateList != null && templateList.size() != 0) {
            for (DynamicObject template : templateList) {
                Long templatecatalogId = template.getLong("templatecatalog");
                Map<String, String> templateInfo = new HashMap<>(3);
                templateInfo.put("id", template.getString("id"));
                templateInfo.put("name", template.getString("name"));
                templateInfo.put("number", template.getString("number"));
                if (templateMap.get(templatecatalogId) == null) {
                    List<Map<String, String>> newTemplate = new ArrayList<>();
                    newTemplate.add(templateInfo);
                    templateMap.put(templatecatalogId, newTemplate);
                } else {
                    List<Map<String, String>> oldTemplate = templateMap.get(templatecatalogId);
                    oldTemplate.add(templateInfo);
                }
            }
        }

        List<Map<String, String>> treeList = new ArrayList<>(16);
        if (templateCataLogList != null && templateCataLogList.size() != 0) {
            for (DynamicObject templateCataLog : templateCataLogList) {
                Map<String, String> memberMap = new HashMap<>(16);
                memberMap.put("id", templateCataLog.get("id").toString());
                memberMap.put("number", (String) templateCataLog.get("number"));
                memberMap.put("name", (String) templateCataLog.get("name"));
                memberMap.put("parentid", templateCataLog.get("parent").toString());
                memberMap.put("type", "catalog");
                treeList.add(memberMap);
                // The catalog whose parent is "0" becomes the root; if several match, the last one
                // wins. If none match, the root id stays empty, the tree is left empty and the
                // cached focus is removed.
                if ("0".equals(templateCataLog.get("parent").toString())) {
                    headid = templateCataLog.get("id").toString();
                    headName = templateCataLog.get("name").toString();
                    templatecatalog.setId(headid);
                    getPageCache().put("headnodeid", headid);
                }
                // Templates are only attached under a catalog present in the query. A template
                // whose catalog was excluded by permissions or by catalog type never appears.
                if (templateMap.get(templateCataLog.getLong("id")) != null) {
                    List<Map<String, String>> templateInfoList = templateMap.get(templateCataLog.getLong("id"));
                    for (Map<String, String> templateInfo : templateInfoList) {
                        Map<String, String> templateMemberMap = new HashMap<>(16);
                        templateMemberMap.put("id", templateInfo.get("id"));
                        templateMemberMap.put("name", templateInfo.get("name"));
                        templateMemberMap.put("number", templateInfo.get("number"));
                        templateMemberMap.put("parentid", templateCataLog.getString("id"));
                        // Type "template" lets checkTemplate tell templates apart from catalogs.
                        // Parentid links each template to its owning catalog for buildRelationMap.
                        templateMemberMap.put("type", TEMPLATE);
                        treeList.add(templateMemberMap);
                    }
                }
            }
        }
        templatecatalog.setIcon("kdfont kdfont-wenjianjia");
        templatecatalog.setParentid("");
        templatecatalog.setText(headName);
        // 将树形list加入page缓存中
        getPageCache().put(TREELIST, SerializationUtils.toJsonString(treeList));
        BCMTreeUtils.setEntryNodeDm(templatecatalog, treeList, headid);
        BCMTreeUtils.spreadAllNode(templatecatalog);
        TreeView tree = (TreeView) this.getControl(TREEVIEW);
        // All nodes are removed before the root is added, so rebuilding on refresh does not leave
        // a second copy of the tree.
        tree.deleteAllNodes();
        if (StringUtils.isEmpty(templatecatalog.getId())) {
            getPageCache().remove(FOCUSNODEID);
            return;
        }
        tree.addNode(templatecatalog);

        // 找到激活节点
        TreeNode fo = findFocusNodeById(nodeid, templatecatalog);
        if (fo == null) {
            fo = templatecatalog;
            getPageCache().put(FOCUSNODEID, fo.getId());
        }
        tree.focusNode(fo);
        getPageCache().put(FOCUSNODEID, fo.getId());
        getPageCache().put(PARENTNODEID, fo.getParentid());
    }

    /**
     * Adds "not in" conditions for the catalog and template ids that the permission helper returns
     * under key "1" for this user and model. Catalogs and templates are checked separately, so a
     * visible template still disappears if its catalog is excluded.
     */
    private void addPermClassFilter(QFBuilder templatecatalogQFBuilder, QFBuilder templateQFBuilder) {
        // 权限管理
        List<Long> noPermCatalogId = new ArrayList<>();
        noPermCatalogId.addAll(
                PermClassEntityHelper.getFIDMPermissionMap("fidm_tmplcatalog",
                        this.getDMModelId(), Long.valueOf(getUserId())).get("1"));
        templatecatalogQFBuilder.add(new QFilter("id", "not in", noPermCatalogId));

        List<Long> noPermTemplateId = new ArrayList<>();
        noPermTemplateId.addAll(
                PermClassEntityHelper.getFIDMPermissionMap("fidm_template",
                        this.getDMModelId(), Long.valueOf(getUserId())).get("1"));
        templateQFBuilder.add(new QFilter("id", "not in", noPermTemplateId));
    }

    /**
     * Depth-first search that returns the first node whose id equals the given id. An empty id or
     * a null tree gives null.
     */
    private TreeNode findFocusNodeById(String id, TreeNode tree) {
        if (StringUtils.isEmpty(id) || tree == null) {
            return null;
        }
        if (id.equals(tree.getId())) {
            return tree;
        } else {
            if (tree.getChildren() != null) {
                for (TreeNode c : tree.getChildren()) {
                    TreeNode fc = findFocusNodeById(id, c);
                    if (fc != null) {
                        return fc;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Clears the selection and the cached report permission and re-enables the buttons. The
     * refresh then makes the list call setFilter with the current cache and selector values.
     */
    protected void refrushBillList() {
        BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
        billList.setClearSelection(true);
        this.refreshPermCache();
        billList.refresh();
    }

    /**
     * Dropping the cached permission keeps a later view or edit page from receiving the permission
     * of a report that is no longer selected.
     */
    private void refreshPermCache() {
        getPageCache().remove("reportperm");
        controlButtonEnable(Boolean.TRUE);
    }

    // 树形寻找叶子节点列表
    private Set<Long> findLeafNodeList(Long focusNodeId, SetMultimap<Long, Long> relationMap) {

        Set<Long> leafNodeId = new HashSet<>(16);
        if (relationMap.get(focusNodeId) == null || relationMap.get(focusNodeId).size() == 0) {
            leafNodeId.add(focusNodeId);
        } else {
            Set<Long> childNodeList = relationMap.get(focusNodeId);
            for (Long childNode : childNodeList) {
                leafNodeId.addAll(findLeafNodeList(childNode, relationMap));
            }
        }
        return leafNodeId;
    }

    /**
     * 查询出树形的父子关系 ｛父节点id ，子节点id｝Long → 无序不可重复MultiMap
     */
    private SetMultimap<Long, Long> buildRelationMap() {
        SetMultimap<Long, Long> relationMap = HashMultimap.create();
        List<Map<String, String>> treeList = SerializationUtils.fromJsonString(getPageCache().get(TREELIST),
                List.class);
        for (Map<String, String> tree : treeList) {
            Long parent = LongUtil.toLong(tree.get("parentid"));
            relationMap.put(parent, LongUtil.toLong(tree.get("id")));
        }
        return relationMap;
    }

    /**
     * Starts from "id in" the report ids that setFilter cached for the focused templates. It then
     * ANDs an equality for each visible selector that has a value, turning the selector key into a
     * report field via changeDimNumber2F7Sign. Example: model type "1" with the year selector on
     * member 700 adds year = 700.
     */
    private QFilter getPageF7Filter() {
        // 获取可见的F7控件的唯一标识以及缓存的报告list
        List<String> F7Sign = SerializationUtils.fromJsonString(getPageCache().get(VISIABLEF7), List.class);
        Set<Long> reportList = new HashSet<>(16);
        if (getPageCache().get(REPORTLIST) != null) {
            reportList.addAll(SerializationUtils.fromJsonString(getPageCache().get(REPORTLIST), Set.class));
        }
        String modelType = getPageCache().get(DIMTYPE);
        QFilter qFilter = new QFilter("id", "in", reportList);
        for (String f7 : F7Sign) {
            if (getModel().getValue(f7) != null) {
                // Selector values are member objects; only their id goes into the filter.
                Long memberId = ((DynamicObject) getModel().getValue(f7)).getLong("id");
                if (qFilter == null) {
                    qFilter = new QFilter(changeDimNumber2F7Sign(f7, modelType), "=", memberId);
                } else {
                    qFilter.and(new QFilter(changeDimNumber2F7Sign(f7, modelType), "=", memberId));
                }
            }
        }
        return qFilter;
    }

    /**
     * Checks the permission of the first selected row only, and uses it to enable or disable the
     * workflow buttons and to cache the value for the view and edit pages.
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        // 获取所有选中行主键
        BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
        if (billList.getSelectedRows().size() > 0) {
            Object[] selectNodeIds = billList.getSelectedRows().getPrimaryKeyValues();
            // Falls back to 0 when the selection yields no primary key array.
            Long selectNodeId = 0L;
            if (selectNodeIds != null) {
                selectNodeId = LongUtil.toLong(selectNodeIds[0]);
            }
            String perm = PermClassEntityHelper.getSingleFIDMPermission("fidm_report", selectNodeId,
                    this.getDMModelId(), this.getUserId(), "fidmmodel");
            // Permission "2" on the clicked report disables the workflow, delete and upload
            // buttons. It also stores the value so the view and edit pages receive it as
            // reportperm. The cached value is cleared when another row without it is clicked, or
            // by refreshPermCache on the next list refresh.
            if (StringUtil.equals("2", perm)) {
                getPageCache().put(REPORTPERM, perm);
                controlButtonEnable(Boolean.FALSE);
            } else {
                getPageCache().remove(REPORTPERM);
                controlButtonEnable(Boolean.TRUE);
            }
        } else {
            // With nothing selected, the buttons are re-enabled.
            controlButtonEnable(Boolean.TRUE);
        }

    }

    // 清空F7控件的值
    private void refreshPageF7() {
        List<String> F7Sign = SerializationUtils.fromJsonString(getPageCache().get(VISIABLEF7), List.class);
        for (String f7 : F7Sign) {
            if (getModel().getValue(f7) != null) {
                getModel().setValue(f7, null);
            }
        }
    }

    // 初始化F7控件
    private void initF7() {
        Page page = new Page();// 页面
        Area area = new Area("f7flex");// 组件area
        String modelType = getPageCache().get(DIMTYPE);
        String entityName = "";
        Long modelId = LongUtil.toLong(getPageCache().get(MODEL));
        String dimSelectField = "id,name,number,membermodel";
        QFilter dimFilter = new QFilter("model", "=", modelId);
        // Model type decides the dimension entity and which dimension numbers are allowed: BCMDIM
        // for "1", EPMDIM for "2".
        if ("1".equals(modelType)) {
            // 业务体系模型
            entityName = "bcm_dimension";
            dimFilter.and(new QFilter("number", "in", BCMDIM));
        } else if ("2".equals(modelType)) {
            // EPM体系模型
            entityName = "epm_dimension";
            dimFilter.and(new QFilter("number", "in", EPMDIM));
        }
        BaseEditElement model = new BaseEditElement(getModelDescription(), MODEL,
                "fidm_model");
        DmSingleF7ServiceHelper.BuildF7StyleList(model);
        area.addElement(model);
        DynamicObject[] dimCollection = BusinessDataServiceHelper.load(entityName, dimSelectField,
                new QFilter[]{dimFilter}, "dseq");
        // 维度存起来
        Map<String, Long> dimF7Map = new HashMap<>(dimCollection.length);
        List<String> F7Sign = new ArrayList<>(16);
        for (DynamicObject dim : dimCollection) {
            Long dimId = dim.getLong("id");
            String dimName = dim.getLocaleString("name").getLocaleValue();
            String dimNumber = dim.getString("number");
            String membermodel = dim.getString("membermodel");
            // Keys are lower-cased so they match the report field names used by
            // changeDimNumber2F7Sign and the F7KEY set.
            dimF7Map.put(dimNumber.toLowerCase(), dimId);
            BaseEditElement baseEdit = new BaseEditElement(dimName, dimNumber.toLowerCase(), membermodel);
            DmSingleF7ServiceHelper.BuildF7StyleList(baseEdit);
            F7Sign.add(dimNumber.toLowerCase());
            area.addElement(baseEdit);
        }
        getPageCache().put(VISIABLEF7, SerializationUtils.toJsonString(F7Sign));
        getPageCache().put(DIMF7MAP, SerializationUtils.toJsonString(dimF7Map));
        page.addArea(area);
        // setPage stores the page so that getPage in onGetControl can find its elements;
        // updatePage then renders it into the "f7flex" area.
        setPage(getView(), page);
        page.updatePage(getView());
    }

    // 初始化F7控件的值
    private void initF7Value() {
        if (this.getFormCustomParam("diminfo") != null) {
            Map<String, Long> dimMap = SerializationUtils.fromJsonString((String) this.getFormCustomParam("diminfo"),
                    Map.class);
            initPageFocus(dimMap);
        }
    }

    /**
     * Overridden with an empty body, so the superclass's afterBindData is not called for this
     * page.
     */
    @Override
    public void afterBindData(EventObject e) {

    }

    /**
     * For elements of the dynamic page whose key is in the dimension map, supplies a member
     * selector bound to the current model and dimension. It shows member names and routes
     * selection through beforeF7Select. The model element is not in the map, so it keeps its
     * default control.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        getBcmControl(e);
        if (getPage(getView()) != null) {
            // 根据key 获取标识创建控件
            Element c = getPage(getView()).findElementBySign(e.getKey());
            if (c != null) {
                Map<String, Long> f7DimMap = SerializationUtils.fromJsonString(getPageCache().get(DIMF7MAP),
                        Map.class);
                if (f7DimMap.containsKey(e.getKey())) {
                    Long dimId = f7DimMap.get(e.getKey());
                    String modelType = getPageCache().get(DIMTYPE);
                    // 样式2的控件
                    BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBaseDataEditSingleMemberF7Dm(getView(),
                            getModel(), LongUtil.toLong(getPageCache().get(MODEL)), dimId, e.getKey(), null, false,
                            SingleF7TypeEnum.DM, false, Integer.parseInt(modelType));
                    // 使用name控制展示形式
                    f7.setDisplayProp("name");
                    // 注册
                    f7.addBeforeF7SelectListener(this);
                    e.setControl(f7);
                }
            }
        }
    }

    /**
     * For dimension selectors (every key except the model), limits members to the current model
     * and dimension. Year and period selectors also exclude the members numbered
     * LastYear/CurrentYear or LastPeriod/CurrentPeriod. For model type "1", only members the user
     * can read and write are offered.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String dimKey = ((BasedataEdit)beforeF7SelectEvent.getSource()).getKey();
        if(!StringUtil.equals(MODEL, dimKey)) {
            Map<String, Long> f7DimMap = SerializationUtils.fromJsonString(getPageCache().get(DIMF7MAP),
                    Map.class);
            Long dimId = f7DimMap.get(dimKey);
            Long modelid = LongUtil.toLong(getPageCache().get(MODEL));
            QFilter qFilter = new QFilter("model", "=", modelid);
            // The same model-and-dimension filter is set as the selector's custom filter and also
            // placed first in the list handed to the event.
            qFilter.and(new QFilter("dimension", "=", dimId));  
            ((BasedataEditSingleMemberF7)beforeF7SelectEvent.getSource()).setCustomFilter(qFilter);
            List<QFilter> filterList = new ArrayList<>(1);
            filterList.add(qFilter);
            if(DmDimMemberEntityEnum.BCM_YEAR.getNumber().equalsIgnoreCase(dimKey)) {
                filterList.add(new QFilter("number", "!=", "LastYear").and(new QFilter("number", "!=","CurrentYear")));
            } else if(DmDimMemberEntityEnum.BCM_PERIOD.getNumber().equalsIgnoreCase(dimKey)) {
                filterList.add(new QFilter("number", "!=", "LastPeriod").and(new QFilter("number", "!=","CurrentPeriod")));
            }
            //增加维度管控
            String modeType  = getPageCache().get(DIMTYPE);
            if ("1".equals(modeType)) {
            // 业务体系模型
                DynamicObject dim = BusinessDataServiceHelper.loadSingleFromCache(dimId, getDimensionType());
                String oriEntity = dim.getString("membermodel");
                Set<Long> hasPermIds = MemberPermHelper.getReadAndWritePermissionIds(oriEntity, dimId, modelid);
                filterList.add(new QFilter("id", "in", hasPermIds));            
            } 
            beforeF7SelectEvent.setCustomQFilters(filterList);       
        } 
    }

    /**
     * Refreshes the list only when a dimension selector changed and the tree-click flag is "0".
     * Changes to the model field or any other property do nothing here.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 获取唯一标识
        String name = e.getProperty().getName();
        String treeNodeClickFlag = getPageCache().get(TREENODECLICKFLAG);
        // 获取需要展示的维度
        List<String> F7Sign = SerializationUtils.fromJsonString(getPageCache().get(VISIABLEF7), List.class);
        if (F7Sign.contains(name) && "0".equals(treeNodeClickFlag)) {
            // 根据条件展示出符合条件的报告
            // 根据F7信息查询符合条件的报告
            refrushBillList();
        }
    }

    /**
     * Dispatches toolbar item keys. The selection, the model id from KEY_MODEL_ID and the focused
     * node id are read up front for all branches.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String opKey = evt.getItemKey();
        BillList control = (BillList) getControl(BILL_LIST_AP);
        ListSelectedRowCollection selectedRowCollection = control.getSelectedRows();
        Long modelId = LongUtil.toLong(getPageCache().get("KEY_MODEL_ID"));
        Long focusNodeId = LongUtil.toLong(getPageCache().get(FOCUSNODEID));

        switch (opKey) {
            case "delete":
                deleteReport();
                break;
            // Opens openEditPage for the first selected row; other selected rows are ignored.
            case "report_cat":
                if (selectedRowCollection.size() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择一行数据。",
                            "DmMyReportListPlugin_1", "fi-bcm-formplugin"));
                    return;
                } else {
                    openEditPage(LongUtil.toLong(selectedRowCollection.get(0).getPrimaryKeyValue()), modelId);
                }
                break;
            // Rebuilds the tree, which keeps the focus if the node still exists, then clears the
            // selectors and reloads the list.
            case "baritemap_refresh":
                initTreeDm();
                refreshPageF7();
                refrushBillList();
                break;
            case "btn_upload":
                openUpload();
                break;
            // Needs a valid focused id and a cached tree list. checkTemplate receives the matching
            // node and decides whether the generate page opens. If the focused id is not in the
            // list, the loop ends without any message.
            case "generatereport":
                if (LongUtil.isvalidLong(focusNodeId) && getPageCache().get(TREELIST) != null) {
                    List<Map<String, String>> treeList = SerializationUtils
                            .fromJsonString(getPageCache().get(TREELIST), List.class);
                    for (Map<String, String> tree : treeList) {
                        if (focusNodeId.toString().equals(tree.get("id"))) {
                            checkTemplate(tree, focusNodeId, "generate");
                            return;
                        }
                    }
                } else {
                    getView().showTipNotification(ResManager.loadKDString("请选择一个模板。",
                            "DmMyReportListPlugin_12", "fi-bcm-formplugin"));
                    return;
                }
                break;
            case "btn_submit":
            case "btn_back":
            case "btn_audit":
            case "btn_unaudit":
            case "btn_archiver":
            case "btn_cancelarchiver":
                updateReportStatus(opKey);
                break;
            // Regenerates the documents of all selected reports by chapter, then queries their
            // docurl. Only the first returned row's document is downloaded, so several selected
            // reports still produce a single file.
            case "btn_download":
                if (selectedRowCollection.size() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择一行数据。",
                            "DmMyReportListPlugin_1", "fi-bcm-formplugin"));
                    return;
                } else {
                    String errInfo = ResManager.loadKDString("打印报告失败。", "DmMyReportListPlugin_1",
                            "fi-bcm-formplugin");
                    List<Object> reports = selectedRowCollection.stream().map(row -> row.getPrimaryKeyValue())
                            .collect(Collectors.toList());
                    List<Long> ids = new ArrayList<Long>(reports.size());
                    for (Object report : reports) {
                        // The cast requires every selected primary key to be a Long.
                        ids.add((Long) report);
                    }
                    DmReportGenerateHelper.generateBatchReportByChapter(ids, modelId);
                    DynamicObjectCollection docs = QueryServiceHelper.query("fidm_report",
                            "docurl,template.id", new QFilter("id", "in", reports).toArray());
                    if (docs.size() == 0) {
                        getView().showErrorNotification(errInfo);
                        break;
                    }
                    String docUrl = UrlService.getAttachmentFullUrl(docs.get(0).getString("docurl"));
                    IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
                    clientViewProxy.addAction("download", docUrl);
                }
                break;
            // Same checks as "generatereport", but the generate page opens in "batchgenerate"
            // mode.
            case "batchgeneratereport":
                if (LongUtil.isvalidLong(focusNodeId) && getPageCache().get(TREELIST) != null) {
                    List<Map<String, String>> treeListMap = SerializationUtils
                            .fromJsonString(getPageCache().get(TREELIST), List.class);
                    for (Map<String, String> tree : treeListMap) {
                        if (focusNodeId.toString().equals(tree.get("id"))) {
                            checkTemplate(tree, focusNodeId, "batchgenerate");
                            return;
                        }
                    }
                } else {
                    getView().showTipNotification(ResManager.loadKDString("请选择一个模板。",
                            "DmMyReportListPlugin_12", "fi-bcm-formplugin"));
                    return;
                }
                break;
            // Opens openReportPage, the fidm_cat_report page, for the first selected row.
            case "report_edit":
                if (selectedRowCollection.size() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择一行数据。",
                            "DmMyReportListPlugin_1", "fi-bcm-formplugin"));
                    return;
                } else {
                    openReportPage(LongUtil.toLong(selectedRowCollection.get(0).getPrimaryKeyValue()), this.getDMModelId());
                }
                break;
            default:
                break;
        }

    }

    /**
     * Only template nodes are accepted; catalog nodes show the "select a template" tip. Checks run
     * in this order: the template must exist, must have chapters, and must have status true before
     * the generate page opens in the given mode.
     */
    private void checkTemplate(Map<String, String> tree, Long focusNodeId, String operateMode) {
        if (TEMPLATE.equals(tree.get("type"))) {
            DynamicObject tmpl = BusinessDataServiceHelper.loadSingleFromCache(focusNodeId,
                    "fidm_template", "status");
            if (tmpl == null) {
                getView().showTipNotification(ResManager.loadKDString("该模板已不存在。",
                        "DmMyReportListPlugin_23", "fi-bcm-formplugin"));
                return;
            }
            if (!checkHaveChapterIds()) {
                return;
            }
            if (tmpl.getBoolean("status")) {
                // 打开生成报告页面
                openGeneratePage(focusNodeId, this.getDMModelId(), operateMode);
            } else {
                getView().showTipNotification(ResManager.loadKDString("该模板已禁用，请先启用。",
                        "DmMyReportListPlugin_22", "fi-bcm-formplugin"));
            }
        } else {
            getView().showTipNotification(ResManager.loadKDString("请选择一个模板。",
                    "DmMyReportListPlugin_12", "fi-bcm-formplugin"));
        }
    }

    // 更新报告流程状态
    private void updateReportStatus(String opKey) {

        BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
        ListSelectedRowCollection selectedRowCollection = billList.getSelectedRows();
        if (selectedRowCollection == null || selectedRowCollection.size() != 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择一行数据。",
                    "DmMyReportListPlugin_1", "fi-bcm-formplugin"));
            return;
        }
        ListSelectedRow selectedRow = selectedRowCollection.get(0);
        StringBuilder info = new StringBuilder(16);
        // The prefix's only underscore is its last character, so split("_")[1] yields the letter.
        // Example: btn_audit gives "updateReportStatuscallBackId_C" and the operation type "C".
        StringBuilder callBackId = new StringBuilder("updateReportStatuscallBackId_");
        if ("btn_submit".equals(opKey)) {
            info.append(String.format(ResManager.loadKDString("您正在对名称为 %s 的报告进行提交，是否继续？",
                    "DmMyReportListPlugin_2", "fi-bcm-formplugin"), selectedRow.getName()));
            callBackId.append("A");

        } else if ("btn_back".equals(opKey)) {
            info.append(String.format(ResManager.loadKDString("您正在对名称为 %s 的报告进行打回，是否继续？",
                    "DmMyReportListPlugin_3", "fi-bcm-formplugin"), selectedRow.getName()));
            callBackId.append("B");

        } else if ("btn_audit".equals(opKey)) {
            info.append(String.format(ResManager.loadKDString("您正在对名称为 %s 的报告进行审核，是否继续？",
                    "DmMyReportListPlugin_4", "fi-bcm-formplugin"), selectedRow.getName()));
            callBackId.append("C");

        } else if ("btn_unaudit".equals(opKey)) {
            info.append(String.format(ResManager.loadKDString("您正在对名称为 %s 的报告进行反审核，是否继续？",
                    "DmMyReportListPlugin_5", "fi-bcm-formplugin"), selectedRow.getName()));
            callBackId.append("D");

        } else if ("btn_archiver".equals(opKey)) {
            info.append(String.format(ResManager.loadKDString("您正在对名称为 %s 的报告进行归档，是否继续？",
                    "DmMyReportListPlugin_6", "fi-bcm-formplugin"), selectedRow.getName()));
            callBackId.append("E");

        } else if ("btn_cancelarchiver".equals(opKey)) {
            info.append(String.format(ResManager.loadKDString("您正在对名称为 %s 的报告进行反归档，是否继续？",
                    "DmMyReportListPlugin_7", "fi-bcm-formplugin"), selectedRow.getName()));
            callBackId.append("F");

        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("fidm_flowcommitpage");
        formShowParameter.setCustomParam("info", info.toString());
        formShowParameter.setCaption(ResManager.loadKDString("操作确认", "DmMyReportListPlugin_20", "fi-bcm-formplugin"));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, callBackId.toString()));
        this.getView().showForm(formShowParameter);

    }

    /**
     * Acts only on the "deleteReport" confirmation answered with Yes; any other callback id or
     * answer is handed to the superclass only.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("deleteReport".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // All four deletes run in one transaction: chapter modules, report dimension rows, the
            // report, then its permission-entity rows for this model. Any exception rolls all of
            // them back, is logged and is reported to the user as an error. Only the first selected
            // row is deleted.
            try (TXHandle tx = TX.required()) {
                try {
                    BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
                    ListSelectedRowCollection selectedRowCollection = billList.getSelectedRows();
                    // The selection is read again when the user confirms, not when the prompt was
                    // shown.
                    Long selectRow = LongUtil.toLong(selectedRowCollection.get(0).getPrimaryKeyValue());
                    // 删除章节模块
                    ReportChapterHelper.delChapterModule(selectRow);
                    // 删除报告维度数据
                    QFilter reportDimFilter = new QFilter("report", "=", selectRow);
                    DeleteServiceHelper.delete("fidm_report_dim",
                            new QFilter[]{reportDimFilter});
                    // 删除报告
                    QFilter reportFilter = new QFilter("id", "=", selectRow);
                    DeleteServiceHelper.delete("fidm_report", new QFilter[]{reportFilter});
                    // 删除实体权限表中的数据
                    QFilter permFilter = new QFilter("entityid", "=", selectRow);
                    permFilter.and("fidmmodel", "=", this.getDMModelId());
                    DeleteServiceHelper.delete("bcm_permclass_entity", new QFilter[]{permFilter});
                    // The refresh runs inside the try, so an exception while refreshing also rolls
                    // back the deletes.
                    refrushBillList();
                    getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
                            "DmMyReportListPlugin_10", "fi-bcm-formplugin"));
                } catch (Exception e) {
                    tx.markRollback();
                    LOGGER.error(e.getMessage(), e);
                    getView().showErrorNotification(ResManager.loadKDString("删除失败。",
                            "DmMyReportListPlugin_24", "fi-bcm-formplugin"));
                }
            }
        }
    }

    /**
     * Handles three action ids. "close_upload_page" (also used by the change-log list) just
     * refreshes. Status callbacks update the flow and refresh. "close_generate_page" clears the
     * selectors, refreshes and restores the focus and selector values from the returned data.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if ("close_upload_page".equals(evt.getActionId())) {
            refrushBillList();
        } else if (evt.getActionId().startsWith("updateReportStatuscallBackId_")) {
            // Status changes run only when the confirmation page returned a Map. Closing it
            // without return data changes nothing and does not refresh.
            if (evt.getReturnData() != null && evt.getReturnData() instanceof Map) {
                Map<String, String> returnData = (Map<String, String>) evt.getReturnData();
                String remark = returnData.get("remark");
                String opType = evt.getActionId().split("_")[1];
                BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
                ListSelectedRowCollection selectedRowCollection = billList.getSelectedRows();
                // Applies the operation to the first row selected when the confirmation page
                // closes.
                Long selectId = LongUtil.toLong(selectedRowCollection.get(0).getPrimaryKeyValue());
                Boolean isSucess = Boolean.TRUE;
                try {
                    // 更新流程状态,异常
                    ReportFlowStatusHelper.updateFlowStatus(selectId, opType, remark);
                } catch (KDBizException e) {
                    isSucess = Boolean.FALSE;
                    getView().showMessage(e.getMessage());
                }

                if (isSucess) {
                    getView().showSuccessNotification(ResManager.loadKDString("流程操作成功。",
                            "ReportEditPlgin_6", "fi-bcm-formplugin"));
                }
                // 更新
                refrushBillList();
            }
        } else if ("close_generate_page".equals(evt.getActionId())) {
            refreshPageF7();
            refrushBillList();
            Map<String, String> returnData = (Map<String, String>) evt.getReturnData();
            if (returnData != null) {
                // The generate page returns its selector values as JSON under "f7Info".
                // initPageFocus copies only the F7KEY entries into the model.
                Map<String, Long> f7Info = SerializationUtils.fromJsonString(returnData.get("f7Info"), Map.class);
                initPageFocus(f7Info);
            }

        }
    }

    /**
     * Focuses the tree node for the cached focus id, then copies only entries whose key is in
     * F7KEY into the model. Example: {"year":700,"foo":1} sets year to 700 and ignores foo.
     */
    private void initPageFocus(Map<String, Long> f7Info) {
        TreeView templateTree = (TreeView) getView().getControl(TREEVIEW);
        // The node passed to focusNode is built fresh from the cached flat list, not taken from
        // the tree control.
        TreeNode focusNode = findFocusTreeNode();
        templateTree.focusNode(focusNode);

        for (Map.Entry<String, Long> f7 : f7Info.entrySet()) {
            if (F7KEY.contains(f7.getKey())) {
                getModel().setValue(f7.getKey(), f7.getValue());
            }
        }
    }

    /**
     * Scans the cached tree list for the cached focus id and returns a node with that entry's
     * parent, id and name. It returns null when the id is not in the list.
     */
    private TreeNode findFocusTreeNode() {
        Long focusTemplateId = LongUtil.toLong(getPageCache().get(FOCUSNODEID));
        List<Map<String, String>> treeList = SerializationUtils.fromJsonString(getPageCache().get(TREELIST),
                List.class);
        for (Map<String, String> m : treeList) {
            if (focusTemplateId.toString().equals(m.get("id"))) {
                return new TreeNode(m.get("parentid"), m.get("id"), m.get("name"));
            }
        }
        return null;
    }

    /**
     * Cancels the list's own handling of the attachmentflag link. hyperLinkClick handles that
     * field by opening the upload page.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        if ("attachmentflag".equals(args.getFieldName())) {
            args.setCancel(true);
        }
    }

    /**
     * Dispatches on the clicked field of the focused row. Attachment opens the upload page, status
     * or isarchived opens the change log for that field, and name opens the report page.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // 获取当前控件
        BillList list = (BillList) hyperLinkClickEvent.getSource();
        // 获取焦点行数据主键id
        Object pkId = list.getFocusRowPkId();
        if ("attachmentflag".equals(hyperLinkClickEvent.getFieldName())) {
            openUploadPage(pkId.toString());
        } else if ("status".equals(hyperLinkClickEvent.getFieldName())
                || "isarchived".equals(hyperLinkClickEvent.getFieldName())) {
            openFlowListPage(pkId.toString(), hyperLinkClickEvent.getFieldName());
        } else if ("name".equals(hyperLinkClickEvent.getFieldName())) {
            openReportPage(LongUtil.toLong(pkId.toString()), this.getDMModelId());
        }
    }

    /**
     * Opens a modal list of change-log rows for the current model, this report and this field,
     * ordered by dealtime. It reuses the "close_upload_page" callback, so closing the list
     * refreshes the report list.
     */
    private void openFlowListPage(String entitykey, String fieldkey) {
        ListShowParameter formShowParameter = new ListShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 设置单据标识
        formShowParameter.setFormId("fidm_fieldchangelog_list");
        QFilter qf = new QFilter("model", "=", this.getDMModelId());
        qf.and(new QFilter("entitykey", "=", LongUtil.toLong(entitykey)));
        qf.and(new QFilter("dealfieldkey", "=", fieldkey));
        ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
        filterParameter.setFilter(qf);
        filterParameter.setOrderBy("dealtime");
        formShowParameter.setCaption(
                ResManager.loadKDString("操作记录", "DmMyReportListPlugin_21", "fi-bcm-formplugin"));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "close_upload_page"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Unlike report_cat and report_edit, upload requires exactly one selected row.
     */
    private void openUpload() {
        BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
        ListSelectedRowCollection selectedRowCollection = billList.getSelectedRows();
        if (selectedRowCollection == null || selectedRowCollection.size() != 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择一行数据。",
                    "DmMyReportListPlugin_1", "fi-bcm-formplugin"));
            return;
        }
        Long selectRow = LongUtil.toLong(selectedRowCollection.get(0).getPrimaryKeyValue());
        openUploadPage(selectRow.toString());
    }

    /**
     * Passes the report id as "pkId". The "close_upload_page" callback refreshes the list when the
     * upload page closes.
     */
    private void openUploadPage(String reportId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("fidm_report_upload");
        formShowParameter.setCustomParam("pkId", reportId);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "close_upload_page"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 打开报告查看页面
     *
     * @param reportId 报告id
     * @param modelId  模型id
     */
    private void openReportPage(Long reportId, Long modelId) {
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("report_id", reportId);
        customParams.put("appId", this.getBizAppId());
        // Null unless the last row click cached permission "2"; refrushBillList clears it.
        customParams.put("reportperm", getPageCache().get(REPORTPERM));
        customParams.put("KEY_MODEL_ID", modelId);
        customParams.put("dmmodelid", modelId);
        WebOfficeBrowserParam webOfficeBrowserParam = new WebOfficeBrowserParam(
                "fidm_cat_report");
        webOfficeBrowserParam.setParams(customParams);
        webOfficeBrowserParam.setHideAddressBar(true);
        String url = WebOfficeBrowserHelper.buildUrl(webOfficeBrowserParam);
        getView().openUrl(url);
    }

    /**
     * 打开报告编辑页面
     *
     * @param reportId 报告id
     * @param modelId  模型id
     */
    private void openEditPage(Long reportId, Long modelId) {
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("report_id", reportId);
        customParams.put("appId", this.getBizAppId());
        customParams.put("KEY_MODEL_ID", modelId);
        customParams.put("reportperm", getPageCache().get(REPORTPERM));
        customParams.put("dmmodelid", modelId);
        WebOfficeBrowserParam webOfficeBrowserParam = new WebOfficeBrowserParam(
                "fidm_report_edit");
        webOfficeBrowserParam.setParams(customParams);
        webOfficeBrowserParam.setHideAddressBar(true);
        String url = WebOfficeBrowserHelper.buildUrl(webOfficeBrowserParam);
        getView().openUrl(url);
    }

    /**
     * Checks only the first selected row. Its status must be "1" before the Yes/No confirmation
     * opens; confirmCallBack then performs the delete under the "deleteReport" callback id.
     */
    private void deleteReport() {
        BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
        ListSelectedRowCollection selectedRowCollection = billList.getSelectedRows();

        if (selectedRowCollection == null || selectedRowCollection.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择一行数据。",
                    "DmMyReportListPlugin_1", "fi-bcm-formplugin"));
            return;
        } else {
            Long reportId = LongUtil.toLong(selectedRowCollection.get(0).getPrimaryKeyValue());
            DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId,
                    "fidm_report");
            // 状态1为未提交
            if ("1".equals(report.getString("status"))) {
                String info = ResManager.loadKDString("是否删除?", "DmMyReportListPlugin_8",
                        "fi-bcm-formplugin");
                getView().showConfirm(info, MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener("deleteReport", this));
            } else {
                getView().showTipNotification(ResManager.loadKDString("只能删除状态为未提交的报告。",
                        "DmMyReportListPlugin_9", "fi-bcm-formplugin"));
                return;
            }
        }
    }

    /**
     * 打开报告生成页面
     *
     * @param templateId 模板id
     * @param modelId    模型id
     * @param type       generate,batchgenerate
     */
    private void openGeneratePage(Long templateId, Long modelId, String type) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("fidm_report_generate");
        formShowParameter.setCustomParam("templateId", templateId);
        formShowParameter.setCustomParam("modelId", modelId);
        formShowParameter.setCustomParam("type", type);
        formShowParameter.setCustomParam("classname", DmMyReportListPlugin.class.getName());
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "close_generate_page"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Maps a lower-case selector key to the report field for the model type. Example: type "1"
     * with "entity" gives "bcmentity"; type "2" with "budgetperiod" gives "budgetperiod". An
     * unknown key or model type gives "".
     */
    private String changeDimNumber2F7Sign(String dimNumber, String modeltype) {
        String result = "";
        if ("1".equals(modeltype)) {
            switch (dimNumber) {
                case "entity":
                    result = BCMENTITY;
                    break;
                case "year":
                    result = BCMFY;
                    break;
                case "period":
                    result = BCMPERIOD;
                    break;
                default:
                    break;
            }
        } else if ("2".equals(modeltype)) {
            switch (dimNumber) {
                case "entity":
                    result = EPMENTITY;
                    break;
                case "budgetperiod":
                    result = EPMPERIOD;
                    break;
                case "version":
                    result = VERSION;
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Hides the param and paramnumber columns and inserts four dimension columns right after the
     * attachmentflag column, or at positions 1 to 4 if that column is absent. Type "1" adds
     * scenario, entity, year and period; type "2" adds data type, entity, budget period and
     * version. Example: attachmentflag at index 5 puts the new columns at 6 to 9.
     */
    @Override
    public void createListColumns(BeforeCreateListColumnsArgs args) {
        String modelType = getPageCache().get(DIMTYPE);
        List<IListColumn> colnumlist = args.getListColumns();
        int index = 0;
        for (IListColumn column : colnumlist) {
            if ("attachmentflag".equals(column.getListFieldKey())) {
                // If more than one column has this key, the last one found sets the insert
                // position.
                index = colnumlist.indexOf(column);
            }

            if ("param".equals(column.getListFieldKey())) {
                column.setVisible(0);
            } else if ("paramnumber".equals(column.getListFieldKey())) {
                column.setVisible(0);
            } else {
                continue;
            }

        }
        if ("1".equals(modelType)) {
            // 业务体系模型
            ListColumn scenario = createListColumn("scenario.name",
                    ResManager.loadKDString("情景", "DmMyReportListPlugin_13",
                            "fi-bcm-formplugin"),
                    index + 1);
            colnumlist.add(index + 1, scenario);
            ListColumn entity = createListColumn(BCMENTITY + ".name",
                    ResManager.loadKDString("组织", "DmMyReportListPlugin_14",
                            "fi-bcm-formplugin"),
                    index + 2);
            colnumlist.add(index + 2, entity);
            ListColumn year = createListColumn(BCMFY + ".name",
                    ResManager.loadKDString("财年", "DmMyReportListPlugin_15",
                            "fi-bcm-formplugin"),
                    index + 3);
            colnumlist.add(index + 3, year);
            ListColumn period = createListColumn(BCMPERIOD + ".name",
                    ResManager.loadKDString("期间", "DmMyReportListPlugin_16",
                            "fi-bcm-formplugin"),
                    index + 4);
            colnumlist.add(index + 4, period);
        } else if ("2".equals(modelType)) {
            // EPM体系模型
            ListColumn datatype = createListColumn("datatype.name",
                    ResManager.loadKDString("数据类型", "DmMyReportListPlugin_17",
                            "fi-bcm-formplugin"),
                    index + 1);
            colnumlist.add(index + 1, datatype);
            ListColumn entity = createListColumn(EPMENTITY + ".name",
                    ResManager.loadKDString("组织", "DmMyReportListPlugin_14",
                            "fi-bcm-formplugin"),
                    index + 2);
            colnumlist.add(index + 2, entity);
            ListColumn version = createListColumn(EPMPERIOD + ".name",
                    ResManager.loadKDString("预算期间", "DmMyReportListPlugin_18",
                            "fi-bcm-formplugin"),
                    index + 3);
            colnumlist.add(index + 3, version);
            ListColumn budgetperiod = createListColumn(VERSION + ".name",
                    ResManager.loadKDString("版本", "DmMyReportListPlugin_19",
                            "fi-bcm-formplugin"),
                    index + 4);
            colnumlist.add(index + 4, budgetperiod);
        }
    }

    /**
     * Creates a sortable, filterable column that shows field key as both key and field name, with
     * a fixed 8% width and colIndex as its sequence.
     */
    private ListColumn createListColumn(String key, String caption, int colIndex) {
        ListColumn col = new ListColumn();
        col.setCaption(new LocaleString(caption));
        col.setColumnOrderAndFilter(true);
        col.setListFieldKey(key);
        col.setKey(key);
        col.setFieldName(key);
        col.setSeq(colIndex);
        col.setWidth(new LocaleString("8%"));
        return col;
    }

    // 过滤融合列表展示报告的条件
    @Override
    public void setFilter(SetFilterEvent e) {
        if (getModel().getValue("model") != null && getPageCache().get(FOCUSNODEID) != null) {
            Long focusTemplateNodeId = LongUtil.toLong(getPageCache().get(FOCUSNODEID));
            SetMultimap<Long, Long> relationMap = HashMultimap.create();
            relationMap.putAll(buildRelationMap());
            Set<Long> leafNodeList = findLeafNodeList(focusTemplateNodeId, relationMap);
            QFilter qFilter = new QFilter("template", "in", leafNodeList);
            Long modelId = LongUtil.toLong(getPageCache().get("KEY_MODEL_ID"));
            qFilter.and(new QFilter("model", "=", modelId));
            qFilter.and(new QFilter("ispreview", "=", Boolean.FALSE));
            DynamicObjectCollection reportCollection = QueryServiceHelper
                    .query("fidm_report", "id", new QFilter[]{qFilter});
            Set<Long> reportIdSet = new HashSet<>(reportCollection.size());
            reportIdSet.addAll(reportCollection.stream().map((report) -> {
                return report.getLong("id");
            }).collect(Collectors.toSet()));
            // The matching report ids must be cached before getPageF7Filter runs, because that
            // method builds its "id in" condition from this cache entry.
            getPageCache().put(REPORTLIST, SerializationUtils.toJsonString(reportIdSet));
            qFilter.and(getPageF7Filter());

            // 权限管理
            Set<Long> noPermId = new HashSet<>(16);
            noPermId.addAll(
                    PermClassEntityHelper.getFIDMPermissionMap("fidm_report",
                            LongUtil.toLong(getPageCache().get("KEY_MODEL_ID")), getUserId())
                            .get("1"));
            qFilter.and("id", "not in", noPermId);

            e.getQFilters().add(qFilter);
            e.setOrderBy("name");
        } else {
            // The comparison "1" != 1 matches no row, so the list stays empty until a model and a
            // node are available.
            e.getQFilters().add(new QFilter("1", "!=", 1));
        }
    }

    /**
     * Returns "epm_dimension" only for model type "2"; type "1" and any other or missing value
     * give "bcm_dimension".
     */
    private String getDimensionType() {
        String modelType = getPageCache().get(DIMTYPE);
        if ("1".equals(modelType)) {
            // 业务体系模型
            return "bcm_dimension";
        } else if ("2".equals(modelType)) {
            // EPM体系模型
            return "epm_dimension";
        }
        return "bcm_dimension";
    }
}
