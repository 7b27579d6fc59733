package kd.fi.bcm.formplugin.report;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;

/**
 * 报表体系列表
 *
 */
public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList {

    // 常量定义
    //周期表相关
    private final static String TREEVIEW_CYCLETABLES = "treeview_cycletables";
    private final static String TABPAGEAP_CYCLETABLES = "tabpageap_cycletables";
    private final static String CACHE_TREECYCLETABLES = "cache_treecycletables";
    private static final String IS_CYCLETABLES_VIEW_KEY = "is_cycletables_view_key";
    private static final String TABINFO_KEY = "tabinfo_key";
    private static final String CACHE_KEY = "cache_key";
    private static final String TREE_KEY = "tree_key";
    private static final String ROWCACHE_KEY = "rowcache_key";
    private static final String FOCUS_KEY = "focus_key";
    private static final String ENTITYSEARCHAP = "entitysearchap";
    private static final String TEMPLATESEARCHAP = "templatesearchap";
    private static final String CYCLETABLESSEARCH = "cycletablessearch";
    private static final String treeview_entity = "treeview_entity";
    private static final String treeview_template = "treeview_template";
    private static final String cache_treeorg = "cache_treeentity";
    private static final String cache_treetemplate = "cache_treetemplate";
    private final static String tabap = "tabap";
    private final static String tabpageap_entity = "tabpageap_entity";
    private final static String tabpageap_template = "tabpageap_template";
    private final static String allsubordinate = "alllevel";
    private final static String directLevel = "directlevel";
    private final static String billlistap = "billlistap";
    private final static String selectorgs = "selectorgs";
    private final static String btn_complate = "baritemap_ok";

    private final static String btn_cancel = "baritemap_cancel";

    private final static String btn_commit = "baritemap_submit";
    private final static String btn_sendback = "baritemap_return";
    private final static String btn_viewdes = "baritemap_viewdes";
    private final static String btn_refresh = "baritemap_refresh";
    private final static String btn_checkup = "baritemap_checkup";
    private final static String btn_result = "baritemap_report";
    private final static String btn_ybcarried = "btn_ybcarried";
    private final static String btn_copy = "baritemap_copy";
    private final static String btn_start_rpa = "btn_start_rpa";
    private final static String btn_rpa_log = "btn_rpa_log";
    private static final String model = "model";
    /**
     * 情景
     */
    private static final String scenario = "scenario";
    /**
     * 年
     */
    private static final String year = "year";
    /**
     * 期间
     */
    private static final String period = "period";
    /**
     * 币别
     */
    private static final String currency = "currency";
    /**
     * 版本
     */
    private static final String version = "version";
    /**
     * 主体
     */
    private static final String entity = "entity";
    /**
     * Version is not in this set, so it gets no single-member F7 source type here.
     */
    private final static Set<String> dimKeys = Sets.newHashSet(scenario, year, period, currency, entity);
    private static final String modelf7id = "modelf7id";
    private static final String scenariof7id = "scenariof7id";
    private static final String yearf7id = "yearf7id";
    private static final String periodf7id = "periodf7id";
    private static final String currencyf7id = "currencyf7id";
    private static final String modelCacheKey = "KEY_MODEL_ID";

    private static final String PREFIX_ENT = "Prefix_Ent_"; // tab的key以entity
    private static final String PREFIX_TEMPLATE = "Prefix_Template_"; // tab的key以template
    private static final String showorgtype_cache = "showorgtype";
    private static final String showtmptype_cache = "showtmptype";
    private static final String SHOWCTTYPE_CACHE = "showcttype";
    private static final String SHOW_CTSTATUS = "ctstatus";
    private static final String SHOW_TEMPLATESTATUS = "templatestatus";
    private static final String NAME = "name";
    private static final String NUMBER = "number";
    private static final String ID = "id";
    private static final String PKS_CAHE = "PKS";
    private static final String box_unweave = "box_unweave";
    private static final String box_weaving = "box_weaving";
    private static final String box_complete = "box_complete";

    private static final String box_commit = "box_commit";
    private static final String box_back = "box_back";

    private final static String prefix_lab = "lab_";
    private final static String queryreport = "queryreport"; //从综合报表查询列表中跳转过来的
    protected final static String ROWLLIST = "llist";
    protected final static String LFOCUS = "lfocus";
    protected final static String ROWRLIST = "rlist";
    protected final static String RFOCUS = "rfocus";
    protected final static String ROWCLIST = "clist";
    protected final static String CFOCUS = "cfocus";


    private static final String treeview_id_cache = "treeEntity";

    protected final static String TABINFO_ORG = "orgTabInfo";
    protected final static String TABINFO_TEMP = "tempTabInfo";
    protected final static String TABINFO_CYCLETABLES = "ctTabInfo";
    protected final static String CYCLETABLES_SELECTEDNODEID = "ctselectedNodeId";

    protected final static String CACHE_ORG_CT_REPORTLIST = "org_ct_reportList";
    protected final static String CACHE_ORG_CT_TEMPLATE_RESULT = "org_ct_template_result";

    protected final static String CACHE_CT_ORG_RPTSTATUSMAP = "ct_org_rptstatusmap";

    protected final static String CACHE_ORG_CTNUMBER_FAILLIST = "org_ctnumber_faillist";

    protected final static String CACHE_SELECT_ORG = "org_select_list";
    private static Map<String, ArrayList<Object>> logMessageMap = null;

    private boolean withoutOrgTree = false;

    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ReportListPlugin.class);

    private static final String ctl_cslscheme = "cslscheme";

    private Map<String, Integer> permMap;

    // 是否可以选择多个期间
    private boolean isOpenMultiPeriodReport = false;

    @Override
    public void initialize() {


        super.initialize();

        // 单成员F7的数据源类型
        Map<String, SingleF7TypeEnum> map = new HashMap<>(8);
        // Every dimension in dimKeys starts as LEAF. Period on the report search form and entity
        // are then passed again with ROOT after this call.
        asMapF7toType(new ArrayList<>(dimKeys), SingleF7TypeEnum.LEAF, map);
        // 从期间过来的单据列表过滤时间范围
        if ("bcm_report_search".equals(getView().getEntityId())) {
            // 期间维度是单成员下拉框并且数据源是树，单独处理
            asMapF7toType(Collections.singletonList(period), SingleF7TypeEnum.ROOT, map);
        }
        // 过滤合并主体
        asMapF7toType(Collections.singletonList(entity), SingleF7TypeEnum.ROOT, map);
        initSingleMemberF7(map);

        // 根据黑名单去掉相应的功能或者按钮
        if (BlackListUtils.hasFeatureInCm("CMTra")) {
            getView().setVisible(false, "btn_convert");
        }
        if (BlackListUtils.hasFeatureInCm("CMlist")) {
            getView().setVisible(false, "btn_openexcel");
        }
        if (BlackListUtils.hasFeatureInCm("CMOther")) {
            getView().setVisible(false, "initperiodlist");
        }
        if (BlackListUtils.hasFeatureInCm("CMMI")) {
            getView().setVisible(false, "btn_rpadataimport");
        }

        // This app type hides more conversion and merge buttons. Otherwise only copy and
        // carry-over are hidden.
        if (ConfigServiceHelper.isHwApp()) {
            getView().setVisible(false, btn_ybcarried, "onekeymerge", "baritemap", "baritemap_copy", "baritemap1", "btn_convert");
        } else {
            getView().setVisible(false, "baritemap_copy", btn_ybcarried);
        }

    }

    /**
     * Hook for the consolidation view. Here it is false, so the process column is not hidden for
     * that reason.
     */
    protected boolean isCsl() {
        return false;
    }

    @Override
    public boolean isSingleF7() {
        return true;
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = getControl(tabap);
        tab.addItemClickListener(this);
        tab.addTabSelectListener(this);

        ///////////////////////////////  Tab-组织/////////////////////////////////////////////////
        TreeView orgTreeView = getControl(treeview_entity);
        orgTreeView.addTreeNodeClickListener(this);
        ///////////////////////////////  Tab-模板/////////////////////////////////////////////////
        TreeView modelTreeView = getControl(treeview_template);
        modelTreeView.addTreeNodeClickListener(this);
        ///////////////////////////////  Tab-周期表/////////////////////////////////////////////////
        TreeView ctTreeView = getControl(TREEVIEW_CYCLETABLES);
        // The cycle-table tree may be absent from the form, so it is null-checked. The entity and
        // template trees are expected to exist.
        if (ctTreeView != null) {
            ctTreeView.addTreeNodeClickListener(this);
        }
        ///////////////////////////////  组件搜索框/////////////////////////////////////////////////
        addClickListeners("searchbefore", "searchnext",
                "searchbefore1", "searchnext1",
                "searchbefore2", "searchnext2");
        addSearchEnterListener(ENTITYSEARCHAP);
        // Decided once, when listeners are registered. Only one of the template and cycle-table
        // search boxes gets an enter listener, chosen by the cached view flag at that moment.
        addSearchEnterListener(isCycleTablesView() ? CYCLETABLESSEARCH : TEMPLATESEARCHAP);

        BasedataEdit f = getControl("entity");
        if(f != null) {
            // The same listener could fire for another source, so the key is checked before the
            // flag is set.
            f.addBeforeF7SelectListener(evt -> {
                if(((BasedataEdit) evt.getSource()).getKey().equals("entity")) {
                    FormShowParameter showParameter = evt.getFormShowParameter();
                    showParameter.setCustomParam("cslschemeisselect", Boolean.TRUE);
                }
            });
        }


        // Unlike "entity", this control is used without a null check, so the form must contain it.
        BasedataEdit edit = (BasedataEdit)  getView().getControl(ctl_cslscheme);
        // 折算方案F7中排除默认汇率方案
        edit.addBeforeF7SelectListener(evt -> {
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // The default rate scheme is kept out of the translation scheme choices.
            QFilter qf = new QFilter(NUMBER, "!=", "DefaultRateScheme");
            listShowParameter.getListFilterParameter().setFilter(qf);
        });

    }

    @Override
    public void setSingleF7Filter(BasedataEditSingleMemberF7 bdEdit) {
        super.setSingleF7Filter(bdEdit);
        if (DimTypesEnum.PERIOD.getNumber().equalsIgnoreCase(bdEdit.getDimNumber())) {

            // Only the period F7 is narrowed, to the members configured for the chosen scenario.
            Set<Long> range = getPeriodMemberByRange();
            QFilter qf = new QFilter(ID, "in", range.toArray());
            bdEdit.setCustomFilter(qf);
        }
    }

    /**
     * 取当前情景下配置的期间成员
     */
    private Set<Long> getPeriodMemberByRange() {
        final Set<Long> pk = new HashSet<>(12);
        // A scenario must be picked first, because the period choices depend on it.
        DynamicObject dynamicObject = (DynamicObject) getModel().getValue(scenario);
        if (null == dynamicObject) {
            throw new KDBizException(ResManager.loadKDString("请选择情景!", "AbstractMultiReportPlugin_149", "fi-bcm-formplugin", new Object[0]));
        }
        Long id = dynamicObject.getLong(ID);
        // Period members come from the scenario's "sceneperiod" multi-basedata rows, each holding
        // its member under "fbasedataid".
        DynamicObjectCollection col = (DynamicObjectCollection) BusinessDataServiceHelper.loadSingle("bcm_scenemembertree", "id,sceneperiod", new QFBuilder(ID, "=", id).toArray()).get("sceneperiod");
        if (col != null) {
            col.forEach(e -> pk.add(e.getDynamicObject("fbasedataid").getLong(ID)));
        }
        return pk;
    }



    private void addSearchEnterListener(String searchKey) {
        Search sl = getControl(searchKey);
        String temp = null;
        boolean isOrg = false;
        switch (searchKey) {
            case ENTITYSEARCHAP:
                temp = ROWLLIST;
                isOrg = true;
                break;
            case TEMPLATESEARCHAP:

                temp = ROWRLIST;
                break;
            case CYCLETABLESSEARCH:
                temp = ROWCLIST;
                break;
            default:
                break;
        }
        String finalTemp = temp;
        boolean finalIsOrg = isOrg;
        sl.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {

                // The text is cached even when empty, so the previous and next buttons see an
                // empty value and stop with the prompt to search first.
                getPageCache().put("searchValue", event.getText());
                if (event.getText() != null && !"".equals(event.getText())) {
                    // Input is lowercased with a fixed English locale and then trimmed. A text of
                    // only spaces passes the empty check and is searched as "".
                    searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim(), finalIsOrg);
                } else {
                    // Clears this tab's match list, so later previous and next clicks report that
                    // there is no data.
                    getPageCache().put(finalTemp, null);
                    getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                }
            }
        });
    }



    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // Button suffixes select the tab: no suffix is the entity tree, "1" is the template tree
        // and "2" is the cycle-table tree.
        if ("searchbefore".equals(key) || "searchnext".equals(key) || "searchbefore1".equals(key) || "searchnext1".equals(key) || "searchbefore2".equals(key) || "searchnext2".equals(key)) {
            int rowCount = 0;
            String currentTab = null;
            if ("searchbefore".equals(key) || "searchnext".equals(key)) {
                currentTab = tabpageap_entity;
            } else if ("searchbefore1".equals(key) || "searchnext1".equals(key)) {
                currentTab = tabpageap_template;
            } else {
                currentTab = TABPAGEAP_CYCLETABLES;
            }
            final Map<String, String> tabMap = getTabMap(currentTab);
            if (tabMap == null || tabMap.isEmpty()) {
                return;
            }
            TreeView treeView = this.<TreeView>getControl(tabMap.get(TREE_KEY));
            TreeModel treeModel = TreeModel.toTreeModel(getPageCache(), tabMap.get(CACHE_KEY));
            String rowcache = getPageCache().get(tabMap.get(ROWCACHE_KEY));
            String count = getPageCache().get(tabMap.get(FOCUS_KEY));
            // The focus index is kept as a string; when it is absent, navigation starts from index
            // 0.
            if (count != null) {
                rowCount = Integer.parseInt(count);
            }
            if (rowcache != null) {
            } else {
                getView().showTipNotification(MessageConstant.getNO_DATA());
                return;
            }
            if (getPageCache().get("searchValue") != null && !"".equals(getPageCache().get("searchValue"))) {
            } else {
                getView().showTipNotification(ResManager.loadKDString("请先输入需要搜索的内容后按回车键。", "ReportListPlugin_1", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // Ids of the nodes that matched the last search, in search order. The focus index
            // stored in the page cache points into this list.
            List<Long> rowList = (List<Long>) SerializationUtils.fromJsonString(rowcache, List.class);
            if ("searchbefore".equals(key) || "searchbefore1".equals(key) || "searchbefore2".equals(key)) {
                // "Previous" stops at index 0 and never goes negative.
                if (rowCount != 0) {
                    rowCount--;
                } else {
                    getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "ReportListPlugin_2", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
            } else if ("searchnext".equals(key) || "searchnext1".equals(key) || "searchnext2".equals(key)) {
                // "Next" stops at the last match. For example, with 3 matches and focus 2, it
                // shows the last-item tip instead of moving to 3.
                if (rowList.size() - 1 != rowCount) {
                    rowCount++;
                } else {
                    getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "ReportListPlugin_3", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
            }
            // A null or empty entry is skipped without saving the new index, so the stored focus
            // stays where it was.
            if (!ObjectUtils.isEmpty(rowList.get(rowCount))) {
                String focusnode = String.valueOf(rowList.get(rowCount));
                getPageCache().put(tabMap.get(FOCUS_KEY), String.valueOf(rowCount));
                ITreeNode<Object> parent = treeModel.searchByNodeId(focusnode).getParent();
                String parentId = parent == null ? null : parent.getId();
                treeView.focusNode(new TreeNode(parentId, focusnode, ""));
                treeView.treeNodeClick(parentId, focusnode);
                // 逐级展开选中节点的上级
                while (parentId != null) {
                    String temp = parentId;
                    treeView.expand(temp);
                    if (treeModel.searchByNodeId(temp).getParent() == null) {
                        return;
                    }
                    parentId = treeModel.searchByNodeId(temp).getParent().getId();
                }
            }

        }
    }


    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        // 按分组和报表状态过滤
        QFilter qFilter = new QFilter("groupid", "=", gainGroupId());
        qFilter.and(new QFilter("reportstatus", "in", getCheckboxStatus()));

        // When the cycle-table view shows cycle-table status, reports with no cycle table are left
        // out.
        if (isCycleTablesView() && isShowCTStatus()) {
            qFilter.and("cycletable", "!=", 0);
        }
        e.getQFilters().add(qFilter);
        // Sorts by entity, then template order, then cycle-table sequence.
        e.setOrderBy("entity.longnumber,template.sequence,template.number, template.templatecatalog.longnumber, template.createtime,cycletable.sequence");
    }

    @Override
    public void tabSelected(TabSelectEvent arg0) {
        checkmodel(false);
        // The selected tab is cached before the tab info and tree are rebuilt from it.
        String currentTab = arg0.getTabKey();
        getPageCache().put("tabSelected", currentTab);
        refreshTabInfo(currentTab);
        refreshTree(null);
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        List<IListColumn> columns = args.getListColumns();
        boolean isqueryreport = isFromReportQuery();
        for (IListColumn listColumn : columns) {
            // Columns are identified by their string form. The template usage column is shown only
            // when the list was opened from the report query. Every other column is reset to
            // visible, so the hiding below always starts from a full set.
            if (listColumn.toString().equals("template.usage")) {
                if (!isqueryreport) {
                    listColumn.setVisible(0);
                } else {
                    listColumn.setVisible(1);
                }
            } else {
                listColumn.setVisible(1);
            }
        }
        // 根据tab页的状态隐藏对应的列
        String values = getPageCache().get("reportstatus");
        // The cached value is a list of status codes checked by substring. When it is missing, no
        // status-based hiding happens.
        if (values != null) {
            if (!values.contains(ReportStatusEnum.UNWEAVE.status()) && !values.contains(ReportStatusEnum.WEAVING.status()) && !values.contains(ReportStatusEnum.COMPLETE.status())) {
                // Modifier columns only matter for unweave, weaving or complete reports.
                cloumnsVisible(columns, "modifier", "modifytime");
            }
            if (!values.contains(ReportStatusEnum.COMMIT.status())) {
                cloumnsVisible(columns, "commitor", "committime", "firstcommittime");
            }
            if (!values.contains(ReportStatusEnum.BACK.status())) {
                cloumnsVisible(columns, "sendbacktimes", "sendbacker", "sendbacktime");
            }
            // The commit count is kept when either committed or sent-back reports are shown.
            if (!values.contains(ReportStatusEnum.COMMIT.status()) && !values.contains(ReportStatusEnum.BACK.status())) {
                cloumnsVisible(columns, "committimes");
            }
        }
        // 如果是综合报表跳转过来的，则需要隐藏输入流程，否则展示
        if (isFromReportQuery() == true) {
            cloumnsVisible(columns, "process", "report.sendbacker.name", "report.sendbacktime", "report.commitor.name", "report.committime");
        }

        // 合并场景下隐藏进程列
        if (isCsl()) {
            cloumnsVisible(columns, "process");
        }
        if (isCWPReport()) {
            cloumnsVisible(columns, "process", "reportstatus", "modifier.name", "modifytime", "sendbacktimes", "sendbacker.name", "sendbacktime", "commitor.name", "committime", "firstcommittime",
                    "committimes", "template.usage", "checkresult", "modifier.name", "modifytime");
        }

        // 周期表相关字段显示
        if (isShowCTStatus() && isCycleTablesView()) {
            cloumnsVisible(columns, "template.name", "template.number", "template.usage", "template.templatecatalog.name", "template.versionnumber", "checkresult");
        } else {
            cloumnsVisible(columns, "cycletable.number", "cycletable.name", "cycletable.belongtask");
        }

        // The description column appears only when the model parameter CM037 is on.
        if (!ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "CM037")) {
            cloumnsVisible(columns, "description");
        }
        cloumnsVisible(columns, "chkresult");//去除审核列
        args.setListColumns(columns);
    }

    private void cloumnsVisible(List<IListColumn> columns, String... column) {
        for (IListColumn listColumn : columns) {
            for (String col : column) {
                // Matching is by substring of the column key, so one name hides every column that
                // contains it. For example, "committime" also hides "firstcommittime" and
                // "committimes", and "modifier" also hides "modifier.name".
                if (listColumn.toString().contains(col)) {
                    listColumn.setVisible(0);
                    break;
                }
            }
        }
    }

    private boolean isCycleTablesView() {
        // Only a cached value of "true" (any case) counts as the cycle-table view. A missing value
        // means false.
        return getPageCache().get(IS_CYCLETABLES_VIEW_KEY) != null && Boolean.parseBoolean(getPageCache().get(IS_CYCLETABLES_VIEW_KEY));
    }

    private boolean isShowCTStatus() {
        // True for any cached value other than the template-status one, including when nothing is
        // cached.
        return !SHOW_TEMPLATESTATUS.equals(getPageCache().get(SHOWCTTYPE_CACHE));
    }

}
