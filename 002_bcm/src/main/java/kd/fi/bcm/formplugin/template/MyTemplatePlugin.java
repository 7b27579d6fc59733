/*
 * Drives a list page that shows which report templates apply to the organization picked in a tree
 * for the chosen model, and lets the user open or reset an organization's personalized copy.
 * Choosing a model, clicking a node, toggling subordinates or changing the currency scheme all
 * lead to PrepareData, which computes bcm_mytemplatelist rows stamped with this page's id and
 * saves them; refreshBillList then narrows the list to those rows. The rows are per-page scratch
 * data, so deleteTemplateByPageid clears them before each recompute and again when the page
 * closes. The page cache holds the state shared between events: model id, selected node,
 * previously selected nodes, the serialized tree list, the permission map and the hide-history
 * flag. Resetting deletes personalization rows and cell formulas for the selected template-and-org
 * pairs inside one transaction.
 */
package kd.fi.bcm.formplugin.template;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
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
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.MyTemplateUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.PermClassUtils;
import kd.fi.bcm.formplugin.template.util.SaveTemplateUtil;
import kd.fi.bcm.formplugin.util.ReportListUtil;
import kd.fi.bcm.formplugin.util.SearchUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * List plugin for the page; it also receives tree node clicks directly, so treeNodeClick is
 * invoked by the tree control and by the refresh button's simulated click.
 */
public class MyTemplatePlugin extends AbstractBaseListPlugin implements TreeNodeClickListener {
    private static final String TREEVIEW_ORG = "treeview_org";
    private static final String BILLLISTAP = "billlistap";

    /**
     * Page-cache key for the current model id; it is also passed under the same name as a custom
     * parameter to the template editing form.
     */
    public static final String modelCacheKey = "KEY_MODEL_ID";
    private static final String MODEL = "model";

    private static final String ALLSUBORDINATE = "allsubordinate";
    private static final String CTL_SHOWORGTYPE = "showorgtype";
    /**
     * Cache key for the organization display type; refreshTree reads the type from here rather
     * than from the form field, so the two must be kept in step.
     */
    private static final String CACHE_SHOWORGTYPE = "cache_showorgtype";
    /**
     * Cache key for the id of the node whose templates were last prepared; setFilter and the model
     * and scheme handlers fall back to it.
     */
    private static final String CACHE_SELECTNODE = "cache_selectnode";
    /**
     * Cache key for a serialized set of every node id selected on this page, used by
     * expandAllSelected to re-open their ancestors after the tree is rebuilt.
     */
    private static final String SELECTORGS = "selectorgs";
    private static final String BTN_SHOWHISTORY = "btn_showhistory";
    private static final String BTN_HIDEHISTORY = "btn_hidehistory";
    /**
     * Field on bcm_mytemplatelist rows that ties each row to the page that generated it, so
     * concurrent pages never see or delete each other's rows.
     */
    private static final String PAGE_ID = "pageid";
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String BTN_RESET = "btn_reset";
    private static final String NUMBER = "number";
    // 查找上一个
    private static final String SEARCH_BEFORE = "searchbefore";
    // 查找下一个
    private static final String SEARCH_NEXT = "searchnext";
    // 业务操作-版本编号
    private static final String VERSION_NUMBER = "versionnumber";

    /**
     * Localized operation name and status texts written to the operation log by the reset, view
     * and failure paths.
     */
    private static String getOperationReduction() {
        return ResManager.loadKDString("还原", "MyTemplatePlugin_0", FI_BCM_FORMPLUGIN, new Object[0]);
    }

    private static String getOperationView() {
        return ResManager.loadKDString("查看", "MyTemplatePlugin_1", FI_BCM_FORMPLUGIN, new Object[0]);
    }

    private static String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "MyTemplatePlugin_2", FI_BCM_FORMPLUGIN, new Object[0]);
    }

    private static String getOperationStstusFail() {
        return ResManager.loadKDString("失败", "MyTemplatePlugin_3", FI_BCM_FORMPLUGIN, new Object[0]);
    }


    @Override
    public void initialize() {
        super.initialize();
    }

    // 设置过滤条件
    @Override
    public void setFilter(SetFilterEvent e) {
        // Called by the list when it loads; unlike refreshBillList it checks permission silently
        // and always applies getMyTemplateIdsQFilter, which itself decides whether history
        // versions are hidden.
        super.setFilter(e);
        TreeView orgTreeView = getControl(TREEVIEW_ORG);
        String selOrgId = orgTreeView.getTreeState().getFocusNodeId();
        QFilter filters = null;
        // The tree may report no focused node, so the node cached by initTree or treeNodeClick is
        // used instead.
        selOrgId = selOrgId == null ? getPageCache().get(CACHE_SELECTNODE) : selOrgId;
        if (StringUtils.isEmpty(selOrgId)) {
            // A condition that never matches, so with no node selected the list comes up empty
            // instead of showing every row.
            filters = new QFilter("1", "!=", 1);
        } else if (isOrgMemberHavePerm(selOrgId, false)) {
            filters = new QFilter(PAGE_ID, "=", getView().getPageId());
            filters = getMyTemplateIdsQFilter(filters);
        } else {
            filters = new QFilter("1", "!=", 1);
        }
        e.getQFilters().add(filters);
    }

    /**
     * Order matters here: the model id must be in the page cache before refreshTree and
     * PrepareData run, since both read it from there, and refreshTree (through initTree) is what
     * stores CACHE_SELECTNODE for the check below.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A model id of "0" is treated like a missing one, so no tree or rows are built.
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), MODEL);
        String showType = (String) getModel().getValue(CTL_SHOWORGTYPE);
        // Cached before refreshTree, which reads the display type from the cache rather than from
        // the field.
        getPageCache().put(CACHE_SHOWORGTYPE, showType);
        if (StringUtils.isNotEmpty(modelId) && !modelId.equals("0")) {
            this.getModel().setValue(MODEL, modelId);
            getPageCache().put(modelCacheKey, modelId);
            // 初始化外币方案
            initCslschemeValue(modelId, false);
            refreshTree(modelId);
            // Passing true hides history versions by default and shows the button that brings them
            // back.
            showBtnhistory(true);
            // 准备数据
            if (getPageCache().get(CACHE_SELECTNODE) != null) {
                PrepareData(getPageCache().get(CACHE_SELECTNODE));
            }
            refreshBillList();
        }
        // Runs whether or not a model was found.
        checkGradeOrgScheme();
        // 设置还原权限控制
        checkItemAuthForHide("baritemap_alteracct", BTN_RESET);
    }

    // 注册监听(树型控件)
    @Override
    public void registerListener(EventObject e) {
        // Wires the org tree, list paging, row clicks, the currency scheme F7, the tree search box
        // and the previous/next search buttons to this plugin.
        super.registerListener(e);
        TreeView orgTreeView = this.<TreeView>getControl(TREEVIEW_ORG);
        orgTreeView.addTreeNodeClickListener(this);
        BillList billList = getView().<BillList>getControl(BILLLISTAP);
        // Each page change re-applies the page-id filter and ordering through refreshBillList.
        billList.addPagerClickListener(new PagerClickListener() {
            @Override
            public void pagerClick(PagerClickEvent pagerClickEvent) {
                refreshBillList();
            }
        });
        billList.addListRowDoubleClickListener(this);
        billList.addListRowClickListener(this);

        // View, cache and tree are captured here because the anonymous search listener below uses
        // them.
        IFormView view = getView();
        // 外币方案注册监听
        addBeforeF7SelectListener("cslscheme");

        IPageCache pageCache = getPageCache();
        TreeView treeView = getControl("treeview_org");
        Search sl = getControl("entitysearchap");
        sl.addEnterListener(new SearchEnterListener() {

            @Override
            public void search(SearchEnterEvent searchEvent) {
                // Empty search text clears the cached result list, so the previous/next buttons
                // have nothing left to step through.
                if (searchEvent.getText() == null || "".equals(searchEvent.getText())) {
                    getPageCache().put("resultlist", null);
                    getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                } else {
                    // Text is lower-cased with a fixed English locale and trimmed before matching
                    // tree members.
                    SearchUtil.searchMember(searchEvent.getText().toLowerCase(Locale.ENGLISH).trim(),
                            false, view, pageCache, treeView, "treeview_org");
                }

            }

        });
        addClickListeners(SEARCH_BEFORE, SEARCH_NEXT);
    }

    /**
     * Only the cslscheme field gets a listener; any other key passed in is ignored, as is a key
     * whose control is missing.
     */
    protected void addBeforeF7SelectListener(String... idenitiys) {
        for (String idenitiy : idenitiys) {
            BasedataEdit edit = getControl(idenitiy);
            if (edit != null && "cslscheme".equalsIgnoreCase(idenitiy)) {
                edit.addBeforeF7SelectListener(this);
                // Keeps the scheme numbered "DefaultRateScheme" out of the F7 choices.
                edit.setQFilter(new QFilter(NUMBER, "!=", "DefaultRateScheme"));
            }
        }
    }

    // 节点单击
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Stores the node as the page's and the user's selection, remembers it for later
        // expansion, then deletes this page's rows before PrepareData so rows from the previous
        // node do not stay in the list.
        String orgId = evt.getNodeId().toString();
        if (StringUtils.isNotEmpty(orgId)) {
            getPageCache().put(CACHE_SELECTNODE, orgId);
            // Persists the choice per user and model so initTree can restore it the next time the
            // tree is built.
            UserSelectServiceHelper.setEntity(getUserId(), getModelId(), orgId);
            Set<String> selectnodes = new HashSet<>();
            if (getPageCache().get(SELECTORGS) != null) {
                selectnodes = (Set<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(SELECTORGS));
            }
            selectnodes.add(orgId);
            getPageCache().put(SELECTORGS, ObjectSerialUtil.toByteSerialized(selectnodes));
            deleteTemplateByPageid();
            PrepareData(orgId);
            refreshBillList();
        }
    }

    // 工具栏单击
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Routes toolbar buttons: open the selected templates, rebuild and recompute, reset with
        // confirmation, or toggle history versions.
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("baritemap_alteracct".equals(key)) {
            openForm();
        } else if ("baritemap_refresh".equals(key)) {
            // The tree is rebuilt first, because initTree may change the focus; the focused node
            // is read only after that.
            refreshTree(getPageCache().get(modelCacheKey));
            TreeView orgTreeView = getControl(TREEVIEW_ORG);
            String selOrgId = orgTreeView.getTreeState().getFocusNodeId();
            deleteTemplateByPageid();
            if (selOrgId != null && StringUtils.isNotEmpty(selOrgId)) {
                // Reuses the node-click path so the rows for the focused node are recomputed
                // exactly as a real click would do it.
                TreeNodeEvent tevt = new TreeNodeEvent(evt, null, selOrgId);
                treeNodeClick(tevt);
            }
            refreshBillList();
        } else if (BTN_RESET.equals(key)) {
            BillList billList = getControl(BILLLISTAP);
            // An empty selection stops here with a business exception, so the confirm box is never
            // shown.
            if (billList.getSelectedRows().size() == 0) {
                throw new KDBizException(
                        ResManager.loadKDString("请选择要执行的数据。", "MyTemplatePlugin_4", FI_BCM_FORMPLUGIN, new Object[0]));
            }
            // The callback id BTN_RESET routes the answer to the matching case in confirmCallBack.
            this.getView().showConfirm(ResManager.loadKDString("将清除选中组织的报表模板的个性化内容，覆盖为对应模板的最新内容，确定执行？",
                    "MyTemplatePlugin_5", FI_BCM_FORMPLUGIN, new Object[0]), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(BTN_RESET, this));
        } else if (BTN_HIDEHISTORY.equals(key) || BTN_SHOWHISTORY.equals(key)) {
            // Clicking "hide history" passes true, which shows the "show history" button and sets
            // the cache flag; the other button reverses both.
            boolean isShowHistory = StringUtil.equals(BTN_HIDEHISTORY, key);
            showBtnhistory(isShowHistory);
            refreshBillList();
        }
    }

    /**
     * Only a Yes answer to the reset confirmation acts; every other callback id goes to the base
     * class.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        switch (callBackId) {
            case BTN_RESET:
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    // Every delete below runs in one transaction, so a failure in any of them
                    // leaves no partial reset behind.
                    try (TXHandle tx = TX.required()) {
                        try {
                            BillList billList = getControl(BILLLISTAP);
                            // Primary keys of the selected bcm_mytemplatelist rows; each row
                            // carries one template id and one entity id.
                            Object[] selectRows = billList.getSelectedRows().getPrimaryKeyValues();
                            Map<Object, DynamicObject> mytemplates = BusinessDataServiceHelper
                                    .loadFromCache(selectRows, "bcm_mytemplatelist");
                            // If none of the selected rows can be loaded, nothing is deleted and
                            // nothing is logged.
                            if (mytemplates.size() == 0) {
                                return;
                            }

                            // Starting from a condition that is always false lets each pair be
                            // OR-ed in; two rows (T1, O1) and (T2, O2) give (false) OR
                            // (template=T1 AND org=O1) OR (template=T2 AND org=O2).
                            QFBuilder qfBuilder = new QFBuilder("1", "!=", 1);
                            mytemplates.values().forEach(mytemplate -> {
                                qfBuilder.or(new QFilter("template", "=", LongUtil.toLong((Object) mytemplate.get("template.id")))
                                        .and("org", "=", LongUtil.toLong((Object) mytemplate.get("entity.id"))));
                            });

                            // Personalization rows are deleted for every selected template-and-org
                            // pair. The cell formulas below are deleted for the same pairs.
                            DeleteServiceHelper.delete("bcm_intergration_entity", qfBuilder.toArray());
                            DeleteServiceHelper.delete("bcm_orgrpttemplate", qfBuilder.toArray());

                            // Limits the cell-formula delete to the current model before adding
                            // the pairs.
                            QFilter delFilter = new QFilter("model", "=", getModelId());
                            // Each row's org id is turned into its member number, because
                            // bcm_cellformula is filtered by org number rather than by id.
                            QFilter pairFilter = new QFilter("1", "!=", 1);
                            mytemplates.values().forEach(mytemplate -> {
                                // Finds the model number, then the entity member by id within that
                                // model, and takes its number for the filter.
                                String orgNumber = MemberReader
                                        .findEntityMemberById(MemberReader.findModelNumberById(getModelId()),
                                                LongUtil.toLong((Object) mytemplate.get("entity.id")))
                                        .getNumber();
                                pairFilter.or(new QFilter("orgnumber", "=", orgNumber)
                                        .and("template", "=", mytemplate.getLong("template.id")));
                            });
                            // Combines as model = current AND (false OR pair1 OR pair2 ...), so
                            // only formulas of the selected pairs in this model are removed.
                            delFilter.and(pairFilter);
                            DeleteServiceHelper.delete("bcm_cellformula", new QFilter[]{delFilter});
                            // The list is refreshed from the existing page rows; they are not
                            // recomputed here.
                            refreshBillList();
                            this.getView()
                                    .showSuccessNotification(ResManager.loadKDString("还原成功。", "MyTemplatePlugin_6",
                                            FI_BCM_FORMPLUGIN, new Object[0]));
                            // One success entry per reset template, written only after every
                            // delete has returned.
                            mytemplates.values().forEach(mytemplate -> writeOperationLog(getOperationReduction(),
                                    mytemplate.getString(NUMBER), mytemplate.getString("name"), getOperationStstusSuccess()));
                        } catch (Throwable failure) {
                            BillList billList = getControl(BILLLISTAP);
                            Object[] selectRows = billList.getSelectedRows().getPrimaryKeyValues();
                            Map<Object, DynamicObject> mytemplates = BusinessDataServiceHelper
                                    .loadFromCache(selectRows, "bcm_mytemplatelist");
                            mytemplates.values().forEach(mytemplate -> writeOperationLog(getOperationReduction(),
                                    mytemplate.getString(NUMBER), mytemplate.getString("name"), getOperationStstusFail()));
                            tx.markRollback();
                            throw failure;
                        }
                    }
                }
                break;
            default:
                super.confirmCallBack(e);
                break;
        }
    }

    /**
     * Search previous/next buttons step through the cached search results and move the tree focus;
     * other controls are left to the base class.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (SEARCH_BEFORE.equals(key) || SEARCH_NEXT.equals(key)) {
            String[] btns = {SEARCH_BEFORE, SEARCH_NEXT};
            SearchUtil.getLeftOrRight(getPageCache(), getView(), key, getControl(TREEVIEW_ORG), btns, TREEVIEW_ORG);
        }
    }

    /***
     * 准备数据
     */
    private void PrepareData(String orgId) {
        // 获取页面缓存的模板模型
        String modelId = getPageCache().get(modelCacheKey);
        // With subordinates ticked, the organization's descendants on the tree are included.
        // Nothing is inserted when the tree list or model id is not cached. Existing rows are not
        // deleted here, so callers that change the selection clear them first.
        boolean ishaveChild = (boolean) getModel().getValue(ALLSUBORDINATE);
        Set<String> orgSet = getOrgCollection(orgId, ishaveChild);
        if (orgSet == null || StringUtils.isEmpty(modelId)) {
            return;
        }
        insertTemplate(modelId, orgSet);
    }

    /***
     * 获取当前组织需要取报表模板的组织列表
     *
     * @param orgId       当前组织
     * @param ishaveChild 包含下级
     * @return
     */
    private Set<String> getOrgCollection(String orgId, boolean ishaveChild) {
        // Builds the set from the tree list JSON cached by getTreeNodeByModelId and returns null
        // when that cache is missing, which tells PrepareData to do nothing.
        Set<String> orglist = new HashSet<>();
        String tree = getPageCache().get("treeList");
        if (tree == null) {
            return null;
        }
        // Only the "id" entries are used; the tree list already reflects the display type and the
        // permission handling applied when the tree was built.
        List<Map<String, String>> treelist = SerializationUtils.fromJsonString(tree, List.class);
        Set<String> set = new HashSet<>();
        set.add(orgId);
        if (ishaveChild) {
            Set<String> all = new HashSet<>(16);
            for (Map<String, String> m : treelist) {
                all.add(m.get("id"));
            }
            // 寻找所有子节点
            for (IDNumberTreeNode child : MemberReader
                    .findEntityMemberById(getCurModelNumber(), Long.parseLong(orgId)).getAllChildren()) {
                if (all.contains(child.getId().toString())) {
                    set.add(child.getId().toString());
                }
            }
        }
        // 是否拥有节点的权限
        for (String oid : set) {
            // Permission is checked without messages; ids with no permission are dropped, so the
            // result may be empty.
            if (isOrgMemberHavePerm(oid, false)) {
                orglist.add(oid);
            }
        }
        return orglist;
    }

    // 根据pageid删除表中的数据。
    private void deleteTemplateByPageid() {
        // Only rows stamped with this page's id are removed, so other open pages keep their rows.
        String pageid = getView().getPageId();
        QFilter qf = new QFilter(PAGE_ID, "=", pageid);
        DeleteServiceHelper.delete("bcm_mytemplatelist", new QFilter[]{qf});
    }

    /**
     * 1、准备组织数据(就那些组织可以拿到相同的参数)
     * 2、条件查询模板中包含的数据
     * 3、计算组织下的模板(通过组织、需要计算的模板。每个符合条件的组织下都存在该模板)
     * 4、计算范围（制定范围的涉及到组织之间模板计算设置）
     * 5、先将任务存到这个表里面。
     * 6、使用组织的模板展示在报表模板信息界面。
     *
     * @param modelId
     * @param orgId
     */
    private void insertTemplate(String modelId, Set<String> orgId) {
        // Saves at most 1000 objects per call; for example 2500 rows are saved as 1000, 1000, then
        // the remaining 500 after the loop. An empty or null collection saves nothing.
        Collection<DynamicObject> dyobList = getCurrentOrgTempalte(modelId, orgId);
        if (!CollectionUtils.isEmpty(dyobList)) {
            if (dyobList.size() <= 1000) {
                SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("bcm_mytemplatelist"), dyobList.toArray());
            } else {
                Set<DynamicObject> temp = Sets.newHashSetWithExpectedSize(1000);
                for (DynamicObject dyob : dyobList) {
                    temp.add(dyob);
                    if (temp.size() == 1000) {
                        SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("bcm_mytemplatelist"), temp.toArray());
                        temp.clear();
                    }
                }
                if (!CollectionUtils.isEmpty(temp)) {
                    SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("bcm_mytemplatelist"), temp.toArray());
                }
            }
        }
    }

    // 刷新树
    public void refreshTree(String modelId) {
        // Builds the tree for the model and the cached display type; when no tree can be built,
        // for example with an empty model id, the control is simply emptied.
        String showType = getPageCache().get(CACHE_SHOWORGTYPE);
        // 取顶级
        TreeNode treeNode = getTreeNodeByModelId(modelId, showType);
        if (treeNode != null) {
            initTree(treeNode);
        } else {
            clearTree();
        }
    }

    /***
     * 获取我的模板中需要计算的列表
     *
     * @param orgIds 计算基准的组织参数
     * @return
     */
    private Collection<DynamicObject> getCurrentOrgTempalte(String modelId, Set<String> orgIds) {
        // Returns one unsaved bcm_mytemplatelist row per organization number, template and
        // version. Template ids are gathered per input org and merged by org number; each row
        // points to the first matching member whose storagetype is not "3", and is flagged 1 in
        // isorgrpt when a bcm_orgrpttemplate row exists for that template and member.
        Map<String, DynamicObject> dynaobjCollections = new HashMap<>(16);

        HashMap<String, Long> noShareOrgMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, Set<Long>> templateIdMap = new HashMap<>(16);
        Set<Long> allTemplateId = Sets.newHashSetWithExpectedSize(16);
        // 基准组织
        Set<Long> orgIdSet = orgIds.stream().map(orgId -> {
            return LongUtil.toLong(orgId);
        }).collect(Collectors.toSet());
        // 获取底层组织
        orgIdSet = QueryMemberDetailsHelper.change2BaseMember(orgIdSet);
        Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache(orgIdSet.toArray(),
                "bcm_entitymembertree");

        // 组织基准码
        Set<String> orgNumbers = orgMap.values().stream().map(org -> {
            return org.getString(NUMBER);
        }).collect(Collectors.toSet());

        // 按编码查找非共享存储的组织
        QFilter qf1 = new QFilter(NUMBER, "in", orgNumbers);
        QFilter qf2 = new QFilter("storagetype", "!=", "3");
        QFilter qf3 = new QFilter("model", "=", LongUtil.toLong(modelId));
        Map<Object, DynamicObject> noShareOrg = BusinessDataServiceHelper
                .loadFromCache("bcm_entitymembertree", "id,number", new QFilter[]{qf2, qf3, qf1});
        // Only the first id met for each number is kept, so several members sharing a number
        // resolve to one entity id.
        for (DynamicObject org : noShareOrg.values()) {
            if (null == noShareOrgMap.get(org.getString(NUMBER))) {
                noShareOrgMap.put(org.getString(NUMBER), org.getLong("id"));
            }
        }

        // 获取参数组织上，所有设置的模板
        Map<Long, Set<Long>> templateIdsMap = MyTemplateUtil.getTemplateIdsByDistributionMap(modelId, orgIdSet);

        for (Map.Entry<Object, DynamicObject> entry : orgMap.entrySet()) {
            String orgNumber = entry.getValue().getString(NUMBER);
            Set<Long> templateIds = templateIdsMap.get(entry.getValue().getLong("id"));
            allTemplateId.addAll(templateIds);
            // Org ids with the same number share one set, so their template ids are unioned;
            // allTemplateId gathers every id so the template entities load in one call.
            if (templateIdMap.containsKey(orgNumber)) {
                templateIdMap.get(orgNumber).addAll(templateIds);
            } else {
                templateIdMap.put(orgNumber, Sets.newHashSet(templateIds));
            }
        }

        // 获取所有的模板实体
        Map<Object, DynamicObject> templateObjs = BusinessDataServiceHelper.loadFromCache(allTemplateId.toArray(),
                "bcm_templateentity");

        // 获取所有的有个性化信息的模板数据了。
        QFilter filter = new QFilter("model", "=", getModelId());
        // All personalization rows of the model are loaded once and keyed "templateId-orgId", e.g.
        // template 100 and org 200 give "100-200".
        Map<Object, DynamicObject> orgTemplateOrginMap = BusinessDataServiceHelper
                .loadFromCache("bcm_orgrpttemplate", "template,org,creator,createtime,modifier,modifytime",
                        filter.toArray());
        Map<String, DynamicObject> orgTemplateMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject orgTemplate : orgTemplateOrginMap.values()) {
            String key = orgTemplate.getString("template.id") + "-" + orgTemplate.getString("org.id");
            orgTemplateMap.put(key, orgTemplate);
        }

        templateIdMap.forEach((orgNumber, tempIds) -> {
            // Null when no qualifying member carries this number, in which case the row gets no
            // entity.
            Long orgbaseid = noShareOrgMap.get(orgNumber);
            for (Long templateId : tempIds) {
                DynamicObject myTemplateObj = BusinessDataServiceHelper.newDynamicObject("bcm_mytemplatelist");
                myTemplateObj.set("entity", orgbaseid);
                myTemplateObj.set("template", templateId);
                myTemplateObj.set(PAGE_ID, this.getView().getPageId());
                DynamicObject templateObj = templateObjs.get(templateId);
                // A template id with no loaded entity is skipped, and its new object is simply not
                // kept.
                if (templateObj == null) {
                    continue;
                }
                String number = templateObj.getString(NUMBER);
                myTemplateObj.set(NUMBER, number);
                myTemplateObj.set("name", templateObj.get("name"));
                myTemplateObj.set("templatecatalog", templateObj.get("templatecatalog"));
                myTemplateObj.set(VERSION_NUMBER, templateObj.get(VERSION_NUMBER));
                myTemplateObj.set("effectivedate", templateObj.get("effectivedate"));
                myTemplateObj.set("expiringdate", templateObj.get("expiringdate"));
                myTemplateObj.set("recordcreatetime", new Date());
                myTemplateObj.set("usage", templateObj.get("usage"));
                myTemplateObj.set("status", templateObj.get("status"));
                // Default for rows with no personalization; it is overwritten with 1 below when a
                // matching row exists.
                myTemplateObj.set("isorgrpt", 0);

                // Built the same way as the keys of orgTemplateMap, so it matches only
                // personalization on the member chosen for this number.
                String key = templateId + "-" + orgbaseid;
                DynamicObject orgTemplate = orgTemplateMap.get(key);

                if (orgTemplate != null) {
                    // 创建人为空时取修改人，创建时间为空时取修改时间
                    myTemplateObj.set("creator", orgTemplate.get("creator") != null ? orgTemplate.get("creator") : orgTemplate.get("modifier"));
                    myTemplateObj.set("createtime", orgTemplate.get("createtime") != null ? orgTemplate.get("createtime") : orgTemplate.get("modifytime"));
                    myTemplateObj.set("modifier", orgTemplate.get("modifier"));
                    myTemplateObj.set("modifytime", orgTemplate.get("modifytime"));
                    myTemplateObj.set("isorgrpt", 1);
                }
                // 按组织、编码和版本号去重
                BigDecimal versionNumber = (BigDecimal) templateObj.get(VERSION_NUMBER);
                // The version is formatted through float with one decimal, e.g. 2 becomes "V2.0".
                // Versions that format to the same text share a key, and a later row replaces an
                // earlier one.
                String version = String.format("V%.1f", versionNumber.floatValue());
                // Key such as "E01-T1 V2.0" for org number E01, template number T1 and version 2.
                dynaobjCollections.put(orgNumber + "-" + number + " " + version, myTemplateObj);
            }

        });

        return dynaobjCollections.values();
    }

    // 我的模板查询
    private void refreshBillList() {
        // Selection is cleared first because reset and open act on selected keys, which may no
        // longer belong to the new row set.
        BillList billList = getView().<BillList>getControl(BILLLISTAP);
        billList.clearSelection();
        TreeView orgTreeView = getControl(TREEVIEW_ORG);
        String selOrgId = orgTreeView.getTreeState().getFocusNodeId();
        QFilter filters = null;
        if (StringUtils.isEmpty(selOrgId)) {
            filters = new QFilter("1", "!=", 1);
        } else if (isOrgMemberHavePerm(selOrgId, true)) {
            filters = new QFilter(PAGE_ID, "=", getView().getPageId());
            // 隐藏历史版本报表模板
            if (getPageCache().get("isHideHistory") != null) {
                // Permission and latest-version narrowing are applied only while the hide-history
                // flag is set; otherwise only the page-id filter is used.
                filters = getMyTemplateIdsQFilter(filters);
            }

        } else {
            filters = new QFilter("1", "!=", 1);
        }

        billList.setFilter(filters);
        // 根据模板视图配置的顺序进行排序
        billList.setOrderBy("template.sequence asc,number asc");
        billList.refresh();

    }

    /**
     * Returns "id in (...) AND permission filter" over this page's rows. Non-managers lose
     * templates listed under key "1" of the permission map; the perm-class filter is added to the
     * given filter, which is changed in place. While history is hidden only the highest version
     * survives.
     */
    protected QFilter getMyTemplateIdsQFilter(QFilter qFilter1) {
        boolean modelManager = MemberPermHelper.isModelManager(getModelId());
        QFilter qFilter = new QFilter("1", "=", 1);
        if (!modelManager) {
            ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_templateentity",
                    String.valueOf(getModelId()), String.valueOf(getUserId()));
            List<Long> noPermIds = map.get("1");
            if (!CollectionUtils.isEmpty(noPermIds)) {
                qFilter = new QFilter("template.id", "not in", noPermIds);
            }
        }

        qFilter1.and(PermClassUtils.getTemplatePermClassFilter(getModelId()));
        // Only the columns that the version filters and the id list read are loaded.
        Map<Object, DynamicObject> templates = BusinessDataServiceHelper.loadFromCache("bcm_mytemplatelist",
                "id, entity, number, versionnumber", qFilter1.toArray());
        // 隐藏历史版本报表模板
        if (getPageCache().get("isHideHistory") != null) {
            Collection<DynamicObject> values = templates.values();
            boolean ishaveChild = (boolean) getModel().getValue(ALLSUBORDINATE);
            // With subordinates, rows are grouped per organization as well as per number, so each
            // organization keeps its own latest version; without them TemplateUtil decides which
            // rows to keep.
            if (ishaveChild) {
                filterVersionMyTemplateTree(values);
            } else {
                TemplateUtil.filterVersionTemplateTree(values);
            }
            List<Long> ids = new ArrayList<>(16);
            values.forEach(t -> ids.add(t.getLong("id")));
            return new QFilter("id", "in", ids).and(qFilter);
        } else {
            // Without the hide flag every row that passed the filters is kept by id.
            return new QFilter("id", "in", ConvertUtil.convertObjsToLongs(templates.keySet())).and(qFilter);
        }
    }

    /**
     * Removes rows in place, keeping the one with the highest versionnumber in each
     * number-and-entity group; e.g. T1 for entity 5 at versions 1.0 and 2.0 keeps only the 2.0
     * row. The collection must support removeIf.
     */
    public static void filterVersionMyTemplateTree(Collection<DynamicObject> templateColls) {
        Set<Long> passes = new HashSet<>();
        // 按照编码和组织分组
        Map<String, List<DynamicObject>> templateGroups = templateColls.stream()
                .collect(Collectors.groupingBy(e -> e.getString(NUMBER) + e.getString("entity.id")));
        templateGroups.forEach((number, tmpList) -> {
            if (tmpList.size() == 1) {
                passes.add(tmpList.get(0).getLong("id"));
            } else {
                tmpList.sort(new Comparator<DynamicObject>() {
                    @Override
                    public int compare(DynamicObject o1, DynamicObject o2) {
                        // Negating the comparison sorts by descending version, so index 0 holds
                        // the latest one; among equal versions the first in list order is kept.
                        return -1 * (o1.getBigDecimal(VERSION_NUMBER).compareTo(o2.getBigDecimal(VERSION_NUMBER)));
                    }
                });
                passes.add(tmpList.get(0).getLong("id"));
            }
        });
        templateColls.removeIf(t -> {
            if (passes.contains(t.getLong("id"))) {
                return false;
            }
            return true;
        });
    }

    /**
     * 这里需要将 opened 设置成true，这样树上就能够全展开了。
     *
     * @param root
     */
    private void initTree(TreeNode root) {
        // Restores the user's saved entity selection, or falls back to the first child of the
        // root, or to the root when there are no children. Focus, remembered nodes and the tree
        // JSON are cached only when the chosen node is not the root.
        TreeView tree = clearTree();
        if (tree == null) {
            return;
        }
        // Only the root is marked open here; the deeper ancestors of remembered nodes are expanded
        // by expandAllSelected.
        root.setIsOpened(true);
        tree.addNode(root);
        tree.setRootVisible(false);
        String selectId = (String) UserSelectServiceHelper.getEntity(getUserId(), getModelId());
        TreeNode selectNode = getSelectNode(root, selectId);
        // 选择组织不在树上时，选中第一个子节点
        if (selectNode == null || selectNode.getId().equals(root.getId())) {
            selectNode = root.getChildren() != null && !root.getChildren().isEmpty() ? root.getChildren().get(0) : root;
            // The fallback choice is saved as the user's selection so the next build starts from
            // it.
            UserSelectServiceHelper.setEntity(getUserId(), getModelId(), selectNode.getId());
        }
        if (!root.getId().equals(selectNode.getId())) {
            this.getPageCache().put(CACHE_SELECTNODE, selectNode.getId());
            Set<String> selectnodes = new HashSet<>();
            if (getPageCache().get(SELECTORGS) != null) {
                selectnodes = (Set<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(SELECTORGS));
            }
            selectnodes.add(selectNode.getId());
            getPageCache().put(SELECTORGS, ObjectSerialUtil.toByteSerialized(selectnodes));
            tree.focusNode(selectNode);
            expandAllSelected(root, tree);
            // The tree is cached as JSON under the same key as the control.
            getPageCache().put(TREEVIEW_ORG, SerializationUtils.toJsonString(root));
        }
    }

    // 展开所有选中过的节点的上级
    private void expandAllSelected(TreeNode root, TreeView tree) {
        // For each remembered node still on the tree, walks parent ids upward and expands each one
        // until it reaches the root or an empty parent id; e.g. C under B under A under the root
        // expands B and A.
        if (getPageCache().get(SELECTORGS) != null) {
            Set<String> orgs = (Set<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(SELECTORGS));
            for (String selectid : orgs) {
                TreeNode selectNode = getSelectNode(root, selectid);
                if (selectNode != null) {
                    String parentid = selectNode.getParentid();
                    while (parentid != null && !parentid.equals(root.getId()) && !StringUtil.isEmptyString(parentid)) {
                        tree.expand(parentid);
                        if (selectNode != null) {
                            parentid = selectNode.getParentid();
                            if (parentid != null) {
                                selectNode = getSelectNode(root, parentid);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * @param root     获取树的根结点
     * @param selectid
     * @return
     */
    private TreeNode getSelectNode(TreeNode root, String selectid) {
        // Depth-first search returning the first node whose id matches, or null for an empty id or
        // no match.
        if (!StringUtils.isEmpty(selectid)) {
            if (selectid.equals(root.getId())) {
                return root;
            }
            List<TreeNode> children = root.getChildren();
            if (children != null && children.size() > 0) {
                for (TreeNode child : children) {
                    TreeNode selectNode = getSelectNode(child, selectid);
                    if (selectNode != null) {
                        return selectNode;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 根据模型ID查询树
     *
     * @return
     */
    private TreeNode getTreeNodeByModelId(String modelId, String showType) {
        // Caches the tree list as JSON under "treeList", where getOrgCollection reads it back,
        // before the tree nodes are built; an empty model id returns null and leaves that cache
        // untouched.
        if (StringUtils.isNotEmpty(modelId)) {
            List<Map<String, String>> rootNodeList = getTreeList(modelId);
            getPageCache().put("treeList", SerializationUtils.toJsonString(rootNodeList));
            if (rootNodeList != null) {
                return ReportListUtil.getTree(rootNodeList, showType, false);
            }
        }
        return null;
    }

    /**
     * 清除树
     *
     * @return
     */
    private TreeView clearTree() {
        // Returns the control so initTree can add the new root; if the control is missing it
        // returns null and initTree stops.
        TreeView tree = getControl(TREEVIEW_ORG);
        if (tree != null) {
            tree.deleteAllNodes();
        }
        return tree;
    }

    /**
     * 获取树数据
     *
     * @param modelid
     * @return
     */
    private List<Map<String, String>> getTreeList(String modelid) {
        // delOrgMenberPerm is applied to the organization rows before they are turned into the
        // flat id list used for the tree.
        DynamicObjectCollection doc = getOrgDynamicObjectCollection(modelid);
        delOrgMenberPerm(doc, modelid);
        return ReportListUtil.getTreeList(doc);
    }

    /**
     * Opens an editing tab for every selected row, reading each row's template id and entity id
     * and name, then loading the full template; with no selection it only shows a tip.
     */
    private void openForm() {

        BillList list = getControl(BILLLISTAP);
        Object[] pks = list.getSelectedRows().getPrimaryKeyValues();
        if (pks.length > 0) {
            for (Object obt : pks) {
                DynamicObject dyna = list.getModel().loadReferenceData(list.getEntityType(), obt);
                long templateid = dyna.getLong("template.id");
                long orgid = dyna.getLong("entity.id");
                String orgname = dyna.getString("entity.name");
                handleOpenProcess(BusinessDataServiceHelper.loadSingle(templateid, "bcm_templateentity"), orgid,
                        orgname);
            }
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择报表模板记录。", "MyTemplatePlugin_7", FI_BCM_FORMPLUGIN, new Object[0]));
        }

    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        openForm();
        args.setCancel(true);
        BillList list = getControl(BILLLISTAP);
        Object[] pks = list.getSelectedRows().getPrimaryKeyValues();
        if (pks.length > 0) {
            for (Object obt : pks) {
                DynamicObject dy = list.getModel().loadReferenceData(list.getEntityType(), obt);
                this.writeOperationLog(getOperationView(), dy.getString(NUMBER), dy.getString("name"),
                        getOperationStstusSuccess());
            }
        }
    }

    /**
     * Double-click opens the selection the same way and cancels the default row handling.
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        openForm();
        evt.setCancel(true);
    }

    /***
     * 触发编辑事件
     *
     * @param dyna
     * @param orgid
     */
    private void handleOpenProcess(DynamicObject dyna, long orgid, String orgname) {
        // Only templates whose isfintemplate flag is true are opened; the rest only show a tip.
        TemplateModel template = constructTemplateModel(dyna);
        // 判断是否财务模板
        boolean isnofi = dyna.getBoolean("isfintemplate");
        if (!isnofi) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("非财务模板不允许编辑。", "MyTemplatePlugin_8", FI_BCM_FORMPLUGIN, new Object[0]));
        } else {
            openTemplateProcessPage(template, orgid, orgname);
        }
    }

    /***
     * 根据实体对象生成报表模板模型对象
     *
     * @param dyna
     * @return
     */
    private TemplateModel constructTemplateModel(DynamicObject dyna) {
        // Fills a fresh TemplateModel from the loaded template entity.
        TemplateModel template = new TemplateModel();
        template.loadDynaObj2Model(dyna);
        return template;
    }

    /***
     * 编辑个性化报表模板
     *
     * @param template
     * @param orgid
     */
    private void openTemplateProcessPage(TemplateModel template, long orgid, String orgname) {
        // The tab page id joins the list page id, template id and org id, so a second open of the
        // same template and organization activates the existing tab. Old-format templates show a
        // tip and open nothing; otherwise a new main tab opens from the parent view when a main
        // view exists.
        IFormView mainPageView = this.getView().getMainView();
        String pageId = this.getView().getPageId() + template.getId() + orgid;
        IFormView parentView = this.getView().getParentView();
        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            getView().sendFormAction(childFormView);
        } else {
            boolean isNewPage = !template.isOldTemplate();
            if (!isNewPage) {
                SaveTemplateUtil.showOldTemplateTips(getModelId(), getView());
                return;
            }
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bcm_mytemplatemulview");
            formShowParameter.setPageId(pageId);
            formShowParameter.setCustomParam(modelCacheKey, getPageCache().get(modelCacheKey));
            formShowParameter.setCustomParam("listPageID", getView().getPageId());
            formShowParameter.setCustomParam("orgid", orgid);
            formShowParameter.setCaption(orgname + "-" + template.getName());
            // The template model travels to the editor as serialized bytes, together with model
            // id, org id and this list's page id.
            formShowParameter.setCustomParam("template_model", ObjectSerialUtil.toByteSerialized(template));
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
            formShowParameter.setCustomParam("List_entry", Boolean.TRUE);
            formShowParameter.setCustomParam("rank", getPageCache().get("rank"));
            formShowParameter.setCustomParam("isOnlyAcct", "true");
            CloseCallBack closeCallBack = new CloseCallBack(this, "processClosedCallBack");
            formShowParameter.setCloseCallBack(closeCallBack);
            if (mainPageView == null) {
                this.getView().showForm(formShowParameter);
            } else {
                formShowParameter.setParentPageId(parentView.getPageId());
                formShowParameter.setParentFormId(parentView.getEntityId());
                parentView.showForm(formShowParameter);
                this.getView().sendFormAction(parentView);
            }
        }
    }

    /**
     * A model change clears the cache and rows, resets the display type to "4" in both field and
     * cache, then rebuilds. A scheme change keeps the model but also clears and rebuilds;
     * subordinates only recompute rows; a display type change only rebuilds the tree.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        switch (e.getProperty().getName()) {
            case MODEL:
                // 选择包含下级还原为false
                this.getModel().setValue(ALLSUBORDINATE, false);
                String modelId = UserSelectUtil.getF7SelectId(this.getView(), MODEL);
                if (modelId == null) {
                    // A cleared model field is put back to the cached model and nothing is
                    // recomputed.
                    this.getModel().setValue(MODEL, this.getPageCache().get(modelCacheKey));
                    break;
                } else if (modelId.equals(this.getPageCache().get(modelCacheKey))) {
                    // Re-selecting the same model returns at once, so the rows and tree stay as
                    // they are.
                    return;
                }
                UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
                getPageCache().put(modelCacheKey, modelId);
                getModel().setValue(CTL_SHOWORGTYPE, "4");
                getPageCache().put(CACHE_SHOWORGTYPE, "4");
                // Must run before refreshTree, so that initTree picks its node from the user's
                // saved selection and not from the old model's cache.
                deletePageCache();
                // 当选择模型时默认设置模型关联的外币方案
                initCslschemeValue(modelId, true);
                refreshTree(modelId);
                if (getPageCache().get(CACHE_SELECTNODE) != null) {
                    PrepareData(getPageCache().get(CACHE_SELECTNODE));
                }
                refreshBillList();
                break;
            case "cslscheme":
                this.saveUserChangedCslscheme((DynamicObject) e.getChangeSet()[0].getNewValue());
                String modelIdTmp = UserSelectUtil.getF7SelectId(this.getView(), MODEL);
                deletePageCache();
                refreshTree(modelIdTmp);
                if (getPageCache().get(CACHE_SELECTNODE) != null) {
                    PrepareData(getPageCache().get(CACHE_SELECTNODE));
                }
                refreshBillList();
                break;
            case ALLSUBORDINATE:
                TreeView treeview = getControl(TREEVIEW_ORG);
                this.getView().showLoading(new LocaleString(ResManager.loadKDString("数据加载中，请稍后...",
                        "MyTemplatePlugin_9", FI_BCM_FORMPLUGIN, new Object[0])));
                deleteTemplateByPageid();
                // Recomputes for the node the tree has in focus, with the subordinate setting just
                // changed.
                PrepareData(treeview.getTreeState().getFocusNodeId());
                refreshBillList();
                this.getView().hideLoading();
                break;
            case CTL_SHOWORGTYPE:
                String showType = (String) getModel().getValue(CTL_SHOWORGTYPE);
                getPageCache().put(CACHE_SHOWORGTYPE, showType);
                refreshTree(getPageCache().get(modelCacheKey));
                break;
            default:
                break;
        }
    }

    /**
     * Deletes this page's rows and the selection, tree and search state; the model id, tree list
     * and permission map stay cached.
     */
    private void deletePageCache() {
        deleteTemplateByPageid();
        getPageCache().remove(CACHE_SELECTNODE);
        getPageCache().remove(SELECTORGS);
        getPageCache().remove(TREEVIEW_ORG);
        getPageCache().remove("resultlist");
        getPageCache().remove("focus");
    }

    // 表关闭时候。执行该方法。
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Removes this page's scratch rows so they do not remain after the page closes.
        super.beforeClosed(e);
        deleteTemplateByPageid();
    }

    /**
     * 判断选择组织是否无权限 参数：memId为组织ID
     */
    private boolean isOrgMemberHavePerm(String memId, boolean isshowmsg) {
        // "isroot" set to true grants every node. Otherwise an empty id is denied, and a node is
        // denied only when the cached permMap holds NOPERM for it; ids missing from the map are
        // allowed. The message is shown only when isshowmsg is true.
        if (Boolean.parseBoolean(getPageCache().get("isroot"))) {
            return true;
        }
        if (StringUtils.isEmpty(memId)) {
            if (isshowmsg) {
                this.getView().showTipNotification(MessageConstant.getMEMBER_NOPERM());
            }
            return false;
        }
        Map<String, Integer> permMap = (Map<String, Integer>) SerializationUtils
                .fromJsonString(this.getPageCache().get("permMap"), Map.class);
        if (permMap.get(memId) != null && PermEnum.NOPERM.getValue() == permMap.get(memId)) {
            if (isshowmsg) {
                this.getView().showTipNotification(MessageConstant.getMEMBER_NOPERM());
            }
            return false;
        }
        return true;
    }

    /**
     * Only the presence of the "isHideHistory" cache key matters to refreshBillList and
     * getMyTemplateIdsQFilter; true sets it and shows the "show history" button, false removes it
     * and shows the "hide" button.
     */
    private void showBtnhistory(Boolean isShowHistory) {
        getView().setVisible(isShowHistory, BTN_SHOWHISTORY);
        getView().setVisible(!isShowHistory, BTN_HIDEHISTORY);
        if (isShowHistory) {
            getPageCache().put("isHideHistory", "true");
        } else {
            getPageCache().remove("isHideHistory");
        }
    }

}
