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
import java.util.LinkedList;
import java.util.Queue;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.serviceHelper.CycleTablesServiceHelper;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.business.util.ModelUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.util.ReportListUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import com.google.common.collect.Lists;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.BillList;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import java.util.Optional;
import java.util.function.Predicate;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.serviceHelper.ReportRecordHelper;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.formplugin.util.DimensionUtil;
import kd.fi.bcm.formplugin.util.ReportRecordUtil;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import java.util.Date;
import kd.bos.dataentity.SqlParameter;
import kd.bos.db.DB;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.reportlist.cache.ReportRedisCache;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.enums.TemplateUsageEnum;
import kd.fi.bcm.common.util.LongUtil;
import com.google.common.collect.ArrayListMultimap;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import kd.bos.data.BusinessDataWriter;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.orm.query.QCP;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.common.datatypeutil.DataTypeConvertUtil;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.report.ReportType;
import java.util.Iterator;
import kd.bos.form.events.BeforeClosedEvent;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import com.alibaba.fastjson.JSONObject;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.epm.EPMUtils;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.formplugin.report.merge.ReportMergeTaskHelper;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListFilterParameter;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.serviceHelper.PeriodSettingHelper;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import java.util.concurrent.atomic.AtomicBoolean;
import kd.bos.form.IClientViewProxy;
import kd.bos.mvc.form.ClientViewProxy;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.business.serviceHelper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.mergecontrol.MergeCondition;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.enums.report.CheckResultEnum;
import kd.fi.bcm.common.enums.template.CycleTableTaskEnum;
import kd.fi.bcm.common.model.MessageInfo;
import kd.fi.bcm.common.model.ResultBox;
import com.google.common.collect.TreeMultimap;
import java.util.Objects;
import kd.bos.base.BaseShowParameter;
import kd.bos.form.IFormView;
import kd.fi.bcm.business.serviceHelper.MyTaskStatusHelper;
import kd.fi.bcm.formplugin.template.util.SaveTemplateUtil;
import com.alibaba.fastjson.JSONArray;
import com.google.common.base.Joiner;
import com.google.common.collect.Ordering;
import java.util.Comparator;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.serviceHelper.ConvertServiceHelper;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.msservice.MsServiceHelper;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanFactory;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Table;
import kd.bos.dataentity.entity.CloneUtils;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.fi.bcm.business.carry.CarryContext;
import kd.fi.bcm.business.carry.CarryServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.CurrencyTool;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.dimension.DataFromEnum;
import java.util.LinkedHashMap;
import kd.bos.list.events.ListRowClickEvent;
import com.alibaba.fastjson.JSON;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.LocalDate;
import kd.bos.exception.KDException;
import kd.bos.form.events.BeforeExportFileEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.fi.bcm.business.extdata.ConvertExtParam;
import kd.fi.bcm.business.serviceHelper.ExtConvertServiceHelper;
import kd.fi.bcm.formplugin.util.SXSSFUtil;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.io.Serializable;

/**
 * 报表体系列表
 *
 */
@SuppressWarnings("unchecked")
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
    /**
     * Static, so one map is shared by every instance of this plugin in the JVM rather than held
     * per page. The non-CT completion path resets it to null, and actionYbCarried hands its
     * contents to the carry-forward form.
     */
    private static Map<String, ArrayList<Object>> logMessageMap = null;

	/**
	 * When true, the org tab is hidden and the entity field is shown instead.
	 */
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
    public void tabSelected(TabSelectEvent evt) {
        checkmodel(false);
        // The selected tab is cached before the tab info and tree are rebuilt from it.
        String currentTab = evt.getTabKey();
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


	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// 区分有组织树和没有组织树两种情况
		if (withoutOrgTree) {
			// 隐藏组织树
			getView().setVisible(false, "tabpageap_entity", "flexpanelap24", "flexpanelap231");
			Tab tab = getControl("tabap");
			tab.selectTab(isCycleTablesView() ? "ctTabInfo" : "tabpageap_template");
		} else {
			// 隐藏组织字段
			getView().setVisible(false, "entity");
		}

		// 套表和模板只展示其中一个树，隐藏另外一个
		getView().setVisible(false, isCycleTablesView() ? "tabpageap_template" : "tabpageap_cycletables");

		String modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model");
		// 获取显示模板分类类型
		String showType = (String) getModel().getValue("showtmptype");
		getPageCache().put("showtmptype", showType);

		if (StringUtils.isEmpty(modelId)) {
			// No model is available: clear the cached id and stop before any tree or list is
			// loaded.
			getPageCache().put("KEY_MODEL_ID", null);
			getView().showTipNotification(ResManager.loadKDString("\u6ca1\u6709\u4f53\u7cfb\u53ef\u4ee5\u4f7f\u7528\u3002", "ReportListPlugin_4", "fi-bcm-formplugin", new Object[0]));
			return;
		} else {

			if (isFromReportQuery()) {
				// 报表查询时隐藏操作按钮
				getView().setVisible(false,
						"baritemap_ok",
						"baritemap_cancel",
						"baritemap_submit",
						"baritemap_return",
						"btn_delete",
						"btn_convert",
						"initperiodlist",
						"btn_report_merge");
			}

			// 查询条件全选
			setAllCheckbox(true);
			setCheckbox("box_all", true);
			//设置默认值
			refreshBillByUserSelect(new ArrayList<>(dimKeys), false);
			getPageCache().put("excludeRate", "true");
			// 初始化准则类型
			initCslschemeValue(modelId, false);

			// 隐藏版本
			getView().setVisible(false, "version");
			// 检查体系是否有默认币
			if (!dealCurrencyF7()) {
				getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u4f53\u7cfb\u6ca1\u6709\u9ed8\u8ba4\u5e01, \u8bf7\u5347\u7ea7\u4f53\u7cfb\u3002", "ReportListPlugin_5", "fi-bcm-formplugin",
						new Object[0]));
				return;
			}
			// Re-read the model id from the page cache, so the steps below use the id stored there
			// rather than the one read when the form opened.
			modelId = getPageCache().get("KEY_MODEL_ID");
			if (ApplicationTypeEnum.RPT.getAppnum().equals(ModelUtil.queryApp(this.getView()).getAppnum())) {
				// 隐藏一键合并
				getView().setVisible(false, "onekeymerge");
			}
			if (isRPT()) {
				// 隐藏一键合并、准则方案、RPA开始执行和查看日志
				getView().setVisible(false, "onekeymerge", "cslscheme", "btn_start_rpa", "btn_rpa_log");
			}
			if (isCsl()) {
				// 隐藏一键合并和批量导出
				getView().setVisible(false, "onekeymerge");
				getView().setVisible(false, "btn_batchexport");
			}
			if (isFromReportQuery()) {
				// 报表查询时隐藏RPA导入、复制历史数据、多个报表合并
				getView().setVisible(false, "btn_rpadataimport", "btn_copyhis", "btn_report_merge");
			}
			getView().setVisible(isCycleTablesView(), "template_view");
			getView().setVisible(!isCycleTablesView(), "cycletable_view");
			String showOrgType = getModel().getValue("showorgtype").toString();
			getPageCache().put("showorgtype", showOrgType);
			if (!kd.bos.dataentity.utils.StringUtils.isEmpty(modelId)) {
				String currentTab = getPageCache().get("tabSelected");
				// Tab to prepare: the cached tab if any; otherwise the org tab, or, without an org
				// tree, the cycle table or template tab depending on the view.
				refreshNoSelectedTabTreeCache(StringUtil.isEmptyString(currentTab) ? (withoutOrgTree ? (isCycleTablesView() ? "tabpageap_cycletables" : "tabpageap_template")
						: "tabpageap_entity") : currentTab);
				refreshTree(Long.valueOf(modelId));
				refreshBillList(getF7id(null));
			}
		}
		checkGradeOrgScheme();
		// 设置导入按钮不可以用
		getView().setEnable(false, "btn_rpadataimport");
	}

	/**
	 * True only if the model has a currency member numbered "DC". Without it the form stops
	 * loading after a tip.
	 */
	private boolean dealCurrencyF7() {
		boolean dealStatus = true;
		QFilter qf = QFilter.of("model =? and dimension.number=? and number=?", new Object[]
				{getModelId(), DimTypesEnum.CURRENCY.getNumber(),
				 "DC"});
		DynamicObject cur = QueryServiceHelper.queryOne("bcm_currencymembertree", "id", new QFilter[]
				{qf});
		if (cur == null) {
			dealStatus = false;
		}
		return dealStatus;
	}

	/**
	 * 是否是报表查询选择报表
	 */
	private boolean isFromReportQuery() {
		String used = (String) getView().getFormShowParameter().getCustomParam("used");
		return "queryreport".equals(used);
	}

	/**
	 * 是否由cwpreport场景打开
	 */
	private boolean isCWPReport() {
		String used = (String) getView().getFormShowParameter().getCustomParam("used");
		return "cwpreport".equals(used);
	}

	/**
	 * Requires a period to be set; a null period value fails here.
	 */
	protected boolean isLeafPeriod() {
		DynamicObject period = (DynamicObject) getValue("period");
		return period.getBoolean("isleaf");
	}

	private void refreshTree(Long modelid) {
		if (modelid == null) {
			DynamicObject modelDynamicObject = (DynamicObject) getModel().getValue("model");
			if (modelDynamicObject != null) {
				modelid = modelDynamicObject.getLong("id");
			}
		}
		// On the first build, remember the current tab and its tree control key. Later calls,
		// including the empty-model branch, read the tree key from the cache.
		String currentTab = getPageCache().get("tabSelected");
		if (currentTab == null) {
			Tab tab = getControl("tabap");
			currentTab = tab.getCurrentTab();
			getPageCache().put("tabSelected", currentTab);
			getPageCache().put("treeEntity", getTabMap(currentTab).get("tree_key"));
		}
		if (modelid != null) {
			buildLeftTree(modelid, currentTab);
		} else {
			// Without a model, the tree of the current tab is emptied instead of built.
			TreeView tree = (TreeView) getControl(getPageCache().get("treeEntity"));
			tree.deleteAllNodes();
		}
	}

	private void buildLeftTree(Long modelid, String currentTab) {
		String formId = this.getView().getFormShowParameter().getFormId();
		AbstractTreeNode<Object> root = buildTreeCache(currentTab);
		if (root != null) {
			// Only these list forms store the org display names from the thread cache in the page
			// cache when the org tab is built.
			if ("tabpageap_entity".equals(currentTab) && formId != null && ("bcm_report_list".equals(formId)
					|| "bcm_cslreport_list".equals(formId) || "bcm_report_search".equals(formId))) {
				Map<String, String> treeCacheMap = ThreadCache.get("orgrealnames", HashMap::new);
				getPageCache().put("treeCacheMap", ObjectSerialUtil.toByteSerialized(treeCacheMap));
			}
			initTree(root, currentTab);
		}
	}

	private DynamicObjectCollection getTreeListORM(String currentTab, Long modelid) {
		QFilter filterModel = new QFilter("model", "=", modelid);
		DynamicObjectCollection doc = null;
		if ("tabpageap_template".equals(currentTab)) {
			QFilter filterType = TemplateCatalogTypeEnum.getTemplateCalcog();
			// Users without root permission on the model get catalogs marked NO removed.
			// "permClass" is dropped first so the permission map is rebuilt for this entity rather
			// than reused from another one.
			if (MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(modelid)) == false) {
				getPageCache().remove("permClass");
				PermClassCache.cachePermission(getPageCache(), "bcm_templatecatalog", String.valueOf(getModelId()));
				List<Long> noPerms = PermClassCache.getPermissionMap(getPageCache(), DataTypeEnum.NO.getIndex());
				filterType.and("id", "not in", noPerms);
			}
			doc = ReportListUtil.getCollection("bcm_templatecatalog", new QFilter[]{filterModel, filterType}, "sequence");
		} else if ("tabpageap_cycletables".equals(currentTab)) {
			QFilter rootFilter = new QFilter("model", "=", modelid).and("number", "=", "root");
			// If the model check throws, only the root cycle table is returned, so the tree shows
			// just its root.
			try {
				checkmodel();
			} catch (Exception e) {
				return ReportListUtil.getCollection("bcm_cycletable", new QFilter[]{rootFilter}, "sequence");
			}
			TreeModel<?> tm = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
			if (tm == null) {
				getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u7528\u6237\u6ca1\u6709\u4efb\u4f55\u7ec4\u7ec7\u6210\u5458\u6743\u9650\u3002", "ReportListPlugin_12", "fi-bcm-formplugin", new Object[0]));
				return null;
			}

			OrgTreeNode orgroot = (OrgTreeNode) tm.getRoot();
			Set<Long> orgIds = getSelectedOrgIds(orgroot);
			Set<Long> orgrange = getOrgRangeBaseMember(orgIds);


			Set<Long> cycleTablesSetDisByOrg = CycleTablesServiceHelper.getCycleTablesSetDisByOrg(modelid, orgrange);
			// No cycle table is distributed to the selected org range, so return without a
			// collection (null at this point).
			if (cycleTablesSetDisByOrg == null || cycleTablesSetDisByOrg.isEmpty()) return doc;
			getExitCtReport(orgrange, cycleTablesSetDisByOrg);
			QFilter qFilter = new QFilter("id", "in", cycleTablesSetDisByOrg);


			// Same permission pruning as the template tab, but computed for cycle tables.
			if (MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(modelid)) == false) {
				getPageCache().remove("permClass");
				PermClassCache.cachePermission(getPageCache(), "bcm_cycletable", String.valueOf(getModelId()));
				List<Long> noPerms = PermClassCache.getPermissionMap(getPageCache(), DataTypeEnum.NO.getIndex());
				qFilter.and("id", "not in", noPerms);
			}
			HashMap<String, Long> f7id = getF7id(null);
			if (f7id != null) {
				qFilter.and("scenario", "=", f7id.get("scenariof7id"));
			}
			// OR-ing the root filter keeps the root node in the result, even when permission or
			// scenario filters exclude every other cycle table.
			doc = ReportListUtil.getCollection("bcm_cycletable", new QFilter[]{qFilter.or(rootFilter)}, "sequence");
		}
		return doc;
	}

	/**
	 * Adds to cycleTablesSetDisByOrg in place the cycle tables that already have reports for the
	 * selected orgs and scenario filter.
	 */
	private void getExitCtReport(Set<Long> orgrange, Set<Long> cycleTablesSetDisByOrg) {
		HashMap<String, Long> f7id = getF7id(null);
		IDataModel dataModel = getModel();
		DynamicObject currencyDyn = (DynamicObject) dataModel.getValue("currency");
		boolean isEcCurrency = false;
		if (currencyDyn != null) {
			// Same value as currencyDyn; only its number decides whether the currency is EC or DC.
			DynamicObject currencyF7model = (DynamicObject) getModel().getValue("currency");
			currencyF7model.getLong("id");
			isEcCurrency = CurrencyEnum.EC.number.equals(currencyF7model.getString("number")) || CurrencyEnum.DC.number.equals(currencyF7model.getString("number"));
		}
		Map<Long, Pair<Long, String>> orgId2CyDys = new HashMap<>(16);
		if (isEcCurrency) {
			orgId2CyDys = DimensionServiceHelper.getCurrencyDynaByOrgIds(getModelId(), orgrange.stream().collect(Collectors.toList()));
		}
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_cycletablereport", "entity,cycletable,currency", new QFilter[]{getFilter(f7id), new QFilter("entity", "in", orgrange)});
		if (dynamicObjects == null || dynamicObjects.isEmpty()) return;
		for (DynamicObject dyo : dynamicObjects) {
			long orgId = dyo.getLong("entity");
			if (isEcCurrency && !orgId2CyDys.isEmpty()) {
				// For EC or DC currency, skip report rows whose currency differs from the org's
				// own currency. Orgs missing from the map, or an empty map, keep every row.
				if (orgId2CyDys.containsKey(orgId) && dyo.getLong("currency") != orgId2CyDys.get(orgId).p1) {
					continue;
				}
			}
			cycleTablesSetDisByOrg.add(dyo.getLong("cycletable"));
		}
	}

	private void initTree(AbstractTreeNode<Object> root, String currentTab) {
		String treeId = getPageCache().get("treeEntity");
		TreeView tree = (TreeView) getControl(treeId);
		if ("tabpageap_entity".equals(currentTab)) {
			tree.setRootVisible(false);
		} else {
			// 非组织树页签时禁用RPA导入
			getView().setEnable(false, "btn_rpadataimport");
		}
		if (root != null) {
			TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel(root);
			treemodel.buildEntryTree(tree);
			// An empty tree is still rendered, but nothing is focused and no tab info or tree
			// cache is written.
			if (root.getChildren() == null || root.getChildren().size() == 0) {
				return;
			}
			TreeNode selectnode = findCacheNode(root, currentTab, treemodel);
			tree.focusNode(selectnode);
			// On the report list, a leaf selection disables one-key merge.
			if ("bcm_report_list".equals(getView().getEntityId()) && selectnode.isLeaf()) {
				getView().setEnable(Boolean.valueOf(false), new String[]{"onekeymerge"});
			}
			if ("tabpageap_entity".equals(currentTab)) {
				if (selectnode.isLeaf()) {
					// 组织树叶子节点才能点击RPA导入
					getView().setEnable(true, "btn_rpadataimport");
				}
				// The last TabInfo argument is true when the selected node's parent id is "0",
				// i.e. it is top level.
				getPageCache().put("orgTabInfo",
						SerializationUtils.toJsonString(new TabInfo(Long.parseLong(selectnode.getId()), selectnode.getText(), "0".equals(selectnode.getParentid()))));
				getPageCache().put("entityselectedNodeId", selectnode.getId());
				expandAllSelected(treemodel, tree);
				// Cache the built tree under a key for each tab. The cycle table tab reads
				// "cache_treeentity" to get the org selection.
				treemodel.ache2page(getPageCache(), "cache_treeentity");
			} else if ("tabpageap_template".equals(currentTab)) {
				expandAllSelected(treemodel, tree);
				treemodel.ache2page(getPageCache(), "cache_treetemplate");
				getPageCache().put("tempTabInfo",
						SerializationUtils.toJsonString(new TabInfo(Long.parseLong(selectnode.getId()), selectnode.getText(), "0".equals(selectnode.getParentid()))));
			} else if ("tabpageap_cycletables".equals(currentTab)) {
				expandAllSelected(treemodel, tree);
				treemodel.ache2page(getPageCache(), "cache_treecycletables");
				getPageCache().put("ctTabInfo",
						SerializationUtils.toJsonString(new TabInfo(Long.parseLong(selectnode.getId()), selectnode.getText(), "0".equals(selectnode.getParentid()))));
			}
		}
	}

	private TreeNode findCacheNode(AbstractTreeNode<Object> root, String currentTab, TreeModel<AbstractTreeNode<Object>> treemodel) {
		String selectnode = null;
		if ("tabpageap_entity".equals(currentTab)) {
			selectnode = GuidePageUtils.getUserSelectOrg(getView(), getUserId(), getModelId(), isCsl(), false);
			// The selected org is the last entry of the "selectorgs" list. On first use the list
			// is seeded with the user's saved org, so later builds reuse it instead of asking
			// again.
			if (getPageCache().get("selectorgs") != null) {
				List<String> selects = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("selectorgs"));
				selectnode = selects.get(selects.size() - 1);
			} else {
				List<String> selectnodes = new ArrayList();
				selectnodes.add(selectnode);
				getPageCache().put("selectorgs", ObjectSerialUtil.toByteSerialized(selectnodes));
			}
		} else if ("tabpageap_template".equals(currentTab)) {
			selectnode = getPageCache().get("templateselectedNodeId");
		} else if ("tabpageap_cycletables".equals(currentTab)) {
			selectnode = getPageCache().get("ctselectedNodeId");
		}

		// With no remembered node, or with the root remembered, the org tab focuses the first
		// child of the root, because the root is hidden there. The other tabs focus the root
		// itself, whose parent id "0" marks it as top level.
		if (selectnode == null || selectnode.equals(root.getId())) {
			if (root.getChildren() != null && root.getChildren().size() > 0 && "tabpageap_entity".equals(currentTab)) {
				AbstractTreeNode firstTreeNode = (AbstractTreeNode) root.getChildren().get(0);

				return new TreeNode(firstTreeNode.getParent().getId(), firstTreeNode.getId(), firstTreeNode.getName());
			} else {
				return new TreeNode("0", root.getId(), root.getName());
			}
		}

		// Breadth-first search for the remembered node id. The leaf flag is set from its children
		// so callers can enable leaf-only actions.
		Queue<ITreeNode<Object>> queue = new LinkedList();
		queue.add(root);

		while (!queue.isEmpty()) {
			ITreeNode<Object> node = queue.poll();
			List<ITreeNode<Object>> children = node.getChildren();
			if (node.getId().equals(selectnode)) {
				boolean isleaf = children == null || children.isEmpty();
				TreeNode result = new TreeNode(node.getParent().getId(), node.getId(), node.getName());
				result.setLeaf(isleaf);
				return result;
			}

			if (children != null && children.size() != 0) {
				for (ITreeNode<Object> child : children) {
					queue.add(child);
				}
			}
		}
		// The remembered template or cycle table node is no longer in the tree, so reset the
		// cached selection to the root. The next build then starts from a node that exists.
		if (!"tabpageap_entity".equals(currentTab)) {
			getPageCache().put(isCycleTablesView() ? "ctselectedNodeId" : "templateselectedNodeId", root.getId());
		}
		return new TreeNode("0", root.getId(), root.getName());
	}

	private void expandAllSelected(TreeModel<AbstractTreeNode<Object>> treemodel, TreeView treeView) {
		if ("treeview_entity".equals(treeView.getKey()) && getPageCache().get("selectorgs") != null) {

			List<String> selects = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("selectorgs"));
			if (treemodel.getRoot() instanceof OrgTreeNode) {
				OrgTreeNode root = (OrgTreeNode) treemodel.getRoot();
				for (String nodeid : selects) {
					OrgTreeNode node = (OrgTreeNode) treemodel.searchByNodeId(nodeid);
					if (node != null && node.getId() != null && !node.getId().equals(root.getId())) {
						// Walk up from each remembered org and expand every ancestor below the
						// root, so the selected node is visible. The root itself is never expanded
						// here, and the loop stops as soon as a parent id equals the root id.
						for (String parentid = node.getParent().getId(); !parentid.equals(root.getId()); parentid = node.getParent().getId()) {
							treeView.expand(parentid);
							node = (OrgTreeNode) node.getParent();
						}
					}
				}
			}

		} else if ("treeview_template".equals(treeView.getKey()) && getPageCache().get("templateselectedNodeId") != null
				|| "treeview_cycletables".equals(treeView.getKey()) && getPageCache().get("ctselectedNodeId") != null) {
			// The cache key follows the view type, so template and cycle table views each restore
			// their own selection.
			AbstractTreeNode<Object> treeNode = treemodel
					.searchByNodeId(getPageCache().get(isCycleTablesView() ? "ctselectedNodeId" : "templateselectedNodeId"));
			if (treeNode instanceof TemplateTreeNode) {
				TemplateTreeNode tmplnode = (TemplateTreeNode) treeNode;
				AbstractTreeNode<Object> rootObj = treemodel.getRoot();
				if (rootObj instanceof TemplateTreeNode) {
					TemplateTreeNode root = (TemplateTreeNode) rootObj;
					if (tmplnode != null && tmplnode.getId() != null && !tmplnode.getId().equals(root.getId())) {
						// Same upward walk as for orgs: expand each ancestor of the remembered
						// template or cycle table node, stopping at the root.
						for (String parentid = tmplnode.getParent().getId(); !parentid.equals(root.getId()); parentid = tmplnode.getParent().getId()) {
							treeView.expand(parentid);
							tmplnode = (TemplateTreeNode) tmplnode.getParent();
						}
					}
				}
			}
		}
	}

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        String selectedNodeId = (String) e.getNodeId();
        if (selectedNodeId.isEmpty()) {
            // The filter "1" = 0 matches no rows, so an empty node id empties the list instead of
            // showing it unfiltered.
            doRefreshBillList(new QFilter("1", "=", 0));
            return;
        }
        String treeviewId = getPageCache().get("treeEntity");
        // Only the entity tree checks member permission; template and cycle tables clicks skip it.
        if ("treeview_entity".equals(treeviewId) && !isOrgMemberHavePerm(selectedNodeId)) {
            doRefreshBillList(new QFilter("1", "=", 0));
            this.getView().showTipNotification(ResManager.loadKDString("\u60a8\u6ca1\u6709\u5f53\u524d\u64cd\u4f5c\u5bf9\u5e94\u7684\u6210\u5458\u6743\u9650\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002", "ReportListPlugin_6", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if ("treeview_entity".equals(treeviewId)) {
            // 记录选中过的组织节点
            TreeModel<AbstractTreeNode<Object>> orgTreeModel = (TreeModel) TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
            List<String> selectnodes = new ArrayList<>();
            if (this.getPageCache().get("selectorgs") != null) {
                selectnodes = (List<String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("selectorgs"));
            }
            // Removing before adding keeps each id once and moves the latest click to the end,
            // e.g. [A, B] then clicking A gives [B, A].
            selectnodes.remove(selectedNodeId);
            selectnodes.add(selectedNodeId);
            // Saved before the tree model check, so the click is recorded even when the tree cache
            // is missing.
            getPageCache().put("selectorgs", ObjectSerialUtil.toByteSerialized(selectnodes));
            // Without a cached tree model, this returns before the selected id is stored and
            // before the list refreshes.
            if (orgTreeModel == null) {
                return;
            }

            OrgTreeNode orgNode = (OrgTreeNode) orgTreeModel.searchByNodeId(selectedNodeId);
            // An unknown or root node zeroes the counts, but processing goes on.
            if (orgNode == null || orgNode.getParent() == null) {
                setAllLabelZero();
            }

            UserSelectServiceHelper.setEntity(getUserId(), getModelId(), selectedNodeId);
            String identification = this.getView().getEntityId();

            if ("bcm_report_list".equals(identification) && orgNode != null) {
                // The merge button shows only for nodes with children; data import stays enabled
                // either way.
                if (orgNode.getChildSize() > 0) {
                    getView().setVisible(true, "btn_report_merge");
                    getView().setEnable(true, "onekeymerge");
                    getView().setEnable(true, "btn_rpadataimport");
                } else {
                    getView().setVisible(false, "btn_report_merge");
                    getView().setEnable(false, "onekeymerge");
                    getView().setEnable(true, "btn_rpadataimport");
                }
            }
            getPageCache().put("entityselectedNodeId", selectedNodeId);
        } else if ("treeview_template".equals(treeviewId)) {
            getPageCache().put("templateselectedNodeId", selectedNodeId);
        } else { // 套表树
            getPageCache().put("ctselectedNodeId", selectedNodeId);
        }

        // Runs only after the selected id for the clicked tree is cached.
        treeNodeClickCache(selectedNodeId, treeviewId);
        this.refreshTreeAndBillList();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        HashMap<String, Long> dimensionMap = new HashMap<>(16);
        // 无组织树时组织也作为过滤维度
        List<String> otherDim = null;
        // These dimensions must all be set before the list can be filtered. Entity is included
        // only when no org tree supplies it.
        if (withoutOrgTree) {
            otherDim = Lists.newArrayList(
                    "model",
                    "scenario",
                    "year",
                    "period",
                    "currency",
                    "entity");
        } else {
            otherDim = Lists.newArrayList(
                    "model",
                    "scenario",
                    "year",
                    "period", "currency");
        }
        String propertyName = e.getProperty().getName();

        // A new model invalidates every per-model cache: permissions, trees, tab info and selected
        // orgs.
        if ("model".equals(propertyName)) {
            this.getPageCache().remove("permMap");
            this.getPageCache().remove("distributemap");
            this.getPageCache().remove("selectorgs");
            this.getPageCache().remove("cache_treetemplate");
            this.getPageCache().remove("cache_treeentity");
            this.getPageCache().remove("tempTabInfo");
            this.getPageCache().remove("orgTabInfo");
            this.getPageCache().remove("cache_treecycletables");
            this.getPageCache().remove("ctTabInfo");
            this.getPageCache().remove("showorgtype");
            this.getPageCache().remove("entityselectedNodeId");

            // Values set between beginInit and endInit do not fire propertyChanged, so resetting
            // these fields does not re-enter this handler. That is why updateView is called
            // explicitly after endInit.
            this.getModel().beginInit();
            this.getModel().setValue("combofield", "me");
            this.getModel().setValue("showorgtype", 4);
            Label orgLabel = (Label) this.getView().getControl("orglabel");
            orgLabel.setText("");
            this.getModel().endInit();

            this.getView().updateView("combofield");
            this.getView().updateView("showorgtype");

            this.getView().updateView("flexpanelap24");

            // Only the first change row is read.
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            // Runs before the null check, so it also runs when the model is cleared.
            propertyChangedModelUse(new ArrayList<>(dimKeys));
            if (newValue != null) {
                // Later calls in this request read the model id from this thread cache entry.
                ThreadCache.put("getModelId", newValue.getLong("id"));

                // Without a default currency, the handler stops before the trees are cleared.
                if (!dealCurrencyF7()) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u4f53\u7cfb\u6ca1\u6709\u9ed8\u8ba4\u5e01, \u8bf7\u5347\u7ea7\u4f53\u7cfb\u3002", "ReportListPlugin_5", "fi-bcm-formplugin", new Object[0]));
                    return;
                }

                initCslschemeValue(newValue.getString("id"), false);
                TreeView tree = (TreeView) this.getControl("treeview_entity");
                tree.deleteAllNodes();
                // Only one of the template and cycle tables trees is cleared, depending on the
                // current view.
                tree = (TreeView) this.getControl(isCycleTablesView() ? "treeview_cycletables" : "treeview_template");
                tree.deleteAllNodes();
                this.getPageCache().put("tabSelected", "tabpageap_entity");
                String currentTab = "tabpageap_entity";
                refreshNoSelectedTabTreeCache(currentTab);
                // 用户已选维度齐全时切到组织页签
                if (checkDimOfUserSelected(false)) {
                    Tab tab = (Tab) this.getControl("tabap");
                    tab.selectTab("tabpageap_entity");
                    tab.activeTab("tabpageap_entity");
                    dimensionMap = getF7id(null);
                    // A pending search is reapplied, trimmed and lower-cased, and then the
                    // "noData" flag is dropped.
                    if (this.getPageCache().get("searchValue") != null && !"".equals(this.getPageCache().get("searchValue"))) {
                        searchMember(this.getPageCache().get("searchValue").toLowerCase(Locale.ENGLISH).trim(), true);
                        getPageCache().remove("noData");
                    }
                }
            } else {
                // A cleared model leaves the map null, so the fallback branch below empties the
                // list and zeroes the counts.
                dimensionMap = null;
            }
        } else if (dimKeys.contains(propertyName)) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            // 维度使用范围
            Boolean isSureReturn = propertyChangedDimUse(propertyName, newValue, false, true);
            // A false result stops all further refreshing.
            if (!isSureReturn) {
                return;
            }
            if (newValue == null) {
                dimensionMap = null;
            } else {
                // The changed dimension comes from newValue, so it is dropped from the list of
                // dimensions still read from the model.
                otherDim.remove(propertyName);
                // F7 id 及对应的维度 id
                dimensionMap = doPrepareDimensionAndMemberId(propertyName, newValue, otherDim);
            }
            // 切换年或期间时刷新公共维度和树
            if (("year".equals(propertyName) || "period".equals(propertyName))
                    && this.getModel().getValue("model") != null && this.getModel().getValue("year") != null && this.getModel().getValue("period") != null) {
                String currentTab = this.getPageCache().get("tabSelected");
                refreshCommonDim();
                refreshNoSelectedTabTreeCache(StringUtil.isEmptyString(currentTab) ? "tabpageap_entity" : currentTab);
                this.refreshTree(null);
            }

            // An entity change replaces the map with the full F7 ids.
            if ("entity".equals(propertyName)) {
                dimensionMap = getF7id(null);
            }

            refreshBillList(dimensionMap);
            // After any dimension change, every status box and "box_all" is checked again.
            setAllCheckbox(true);
            setCheckbox("box_all", true);
        } else if ("box_unweave".equals(propertyName) || "box_weaving".equals(propertyName) || "box_complete".equals(propertyName)
                || "box_commit".equals(propertyName) || "box_back".equals(propertyName)) {

            // "box_all" is true only when all five status boxes are true; each box must hold a
            // non-null Boolean. It is set inside beginInit so its own handler does not fire.
            boolean value = (boolean) this.getModel().getValue("box_unweave") && (boolean) this.getModel().getValue("box_weaving")
                    && (boolean) this.getModel().getValue("box_complete") && (boolean) this.getModel().getValue("box_commit") && (boolean) this.getModel().getValue("box_back");
            this.getModel().beginInit();

            setCheckbox("box_all", value);

            this.getModel().endInit();
            // This is null when any dimension is unset, and the fallback branch then empties the
            // list.
            dimensionMap = getCurrentFilterParam(otherDim);

        } else if ("box_all".equals(propertyName)) {
            // 选择全部的时候，选上所有的
            boolean value = (boolean) this.getModel().getValue("box_all");
            this.getModel().beginInit();
            setAllCheckbox(value);
            this.getModel().endInit();
            dimensionMap = getCurrentFilterParam(otherDim);
        } else if ("cslscheme".equals(propertyName)) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            // 记录用户选择的体系
            saveUserChangedCslscheme(newValue);
            // Without an org tree, the entity is a filter dimension, so a scheme change clears it.
            if (withoutOrgTree) {
                this.getModel().setValue("entity", null);
            }
            // A cleared scheme falls through to the fallback branch, which empties the list.
            if (newValue != null) {
                refreshTree(null);
                refreshBillList(getF7id(null));
                return;
            }
        }
        // With no complete filter map, only display options are handled here. Any other property
        // empties the list.
        if (dimensionMap == null || dimensionMap.size() == 0) {
            if ("combofield_ct".equals(propertyName)) {
                ChangeData[] changeSet = e.getChangeSet();
                String newValue = (String) changeSet[0].getNewValue();
                this.getPageCache().put("showcttype", newValue);
                refreshBillList(getF7id(null));
            } else if ("combofield".equals(propertyName)) { // 下属组织入口
                ChangeData[] changeSet = e.getChangeSet();
                String newValue = (String) changeSet[0].getNewValue();
                String oldValue = (String) changeSet[0].getOldValue();
                // The old value is cached before asking for confirmation.
                this.getPageCache().put("oldValue", oldValue);
                // The level options take effect only in their confirmation callbacks; "me"
                // refreshes at once.
                if ("alllevel".equals(newValue)) { // 所有下级
                    checkmodel();
                    this.getView().showConfirm(ResManager.loadKDString("\u542f\u7528\u5305\u542b\u6240\u6709\u4e0b\u7ea7\u7684\u9009\u9879\u53ef\u80fd\u4f1a\u7b49\u5f85\u8f83\u957f\u65f6\u95f4\uff0c\u786e\u5b9a\u542f\u7528\uff1f", "ReportListPlugin_7", "fi-bcm-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("allsubordinate_comfirm", this));

                } else if ("directlevel".equals(newValue)) { // 直接下级
                    checkmodel();
                    this.getView().showConfirm(ResManager.loadKDString("\u542f\u7528\u5305\u542b\u76f4\u63a5\u4e0b\u7ea7\u7684\u9009\u9879\u53ef\u80fd\u4f1a\u7b49\u5f85\u8f83\u957f\u65f6\u95f4\uff0c\u786e\u5b9a\u542f\u7528\uff1f", "ReportListPlugin_8", "fi-bcm-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("directLevel_comfirm", this));

                } else if ("allleaf".equals(newValue)) { // 所有末级
                    checkmodel();
                    this.getView().showConfirm(ResManager.loadKDString("\u542f\u7528\u5305\u542b\u6240\u6709\u672b\u7ea7\u7684\u9009\u9879\u53ef\u80fd\u4f1a\u7b49\u5f85\u8f83\u957f\u65f6\u95f4\uff0c\u786e\u5b9a\u542f\u7528\uff1f", "ReportListPlugin_85", "fi-bcm-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("allleaf_comfirm", this));

                } else if ("me".equals(newValue)) {
                    refreshBillList(getF7id(null));
                }
            } else if ("showorgtype".equals(propertyName)) { // 组织显示类型
                String showType = (String) this.getModel().getValue("showorgtype");
                this.getPageCache().put("showorgtype", showType);
                this.refreshTree(null);
            } else if ("showtmptype".equals(propertyName) || "showcttype".equals(propertyName)) { // 模板显示类型
                ChangeData[] changeSet = e.getChangeSet();
                String showType = (String) changeSet[0].getNewValue();
                this.getPageCache().put(propertyName, showType);
                this.refreshTree(null);
            } else {
                BillList billList = (BillList) this.getView().getControl("billlistap");
                billList.setFilter(new QFilter("1", "=", 0));
                billList.refresh();
                setAllLabelZero();
            }
        } else {
            refreshBillList(dimensionMap);
        }
    }

    /**
     * 按当前页签刷新标签文本和当前树标识
     *
     * @param currentTab tabpageap_entity表示组织页签,否则为模板或套表页签
     */
    private void refreshTabInfo(String currentTab) {

        // 更新组织或者模板标签
        if ("tabpageap_entity".equals(currentTab)) {
            // On the entity tab, this label shows the template or cycle tables selection from the
            // other tab.
            Label orgLabel = (Label) this.getView().getControl("templatelabel");
            if (orgLabel != null) {
                String tempMessage = ResManager.loadKDString("\u6a21\u677f\uff1a", "ReportListPlugin_9", "fi-bcm-formplugin", new Object[0]);
                String ctMessage = ResManager.loadKDString("\u5957\u8868", "ReportListPlugin_112", "fi-bcm-formplugin", new Object[0]);
                orgLabel.setText((isCycleTablesView() ? ctMessage : tempMessage) + getTabInfo(isCycleTablesView() ? "ctTabInfo" : "tempTabInfo").name);
            }
            getPageCache().put("treeEntity", "treeview_entity");
            getView().setEnable(true, "onekeymerge");
        } else if ("tabpageap_template".equals(currentTab) || "tabpageap_cycletables".equals(currentTab)) {
            Label orgLabel = (Label) this.getView().getControl(isCycleTablesView() ? "orglabel_ctview" : "orglabel");
            if (orgLabel != null) {
                orgLabel.setText(String.format(ResManager.loadKDString("\u7ec4\u7ec7\uff1a%s", "ReportListPlugin_113", "fi-bcm-formplugin", new Object[0]), getTabInfo("orgTabInfo").name));
            }
            // "treeEntity" picks which branch treeNodeClick takes.
            getPageCache().put("treeEntity", isCycleTablesView() ? "treeview_cycletables" : "treeview_template");
            getView().setEnable(false, "onekeymerge");
        }
    }

    /**
     * Box keys are "box_" plus each status number; setCheckbox skips keys with no matching
     * property.
     */
    private void setAllCheckbox(boolean value) {
        for (ReportStatusEnum reportStatusEnum : ReportStatusEnum.values()) {
            setCheckbox("box_" + reportStatusEnum.number(), value);
        }
    }

    private void setCheckbox(String key, boolean value) {
        DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
        IDataEntityProperty iDataEntityProperty = properties.get(key);
        // A status with no checkbox property is ignored.
        if (iDataEntityProperty == null) {
            return;
        }
        this.getModel().setValue(key, value);
        this.getView().updateView(key);
    }

    /**
     * 所有标签显示为0
     */
    private void setAllLabelZero() {
        for (ReportStatusEnum reportStatusEnum : ReportStatusEnum.values()) {
            setCount("lab_" + reportStatusEnum.number(), 0);
        }
        // The total label is zeroed along with the per-status labels.
        setCount("lab_all", 0);
    }


    /**
     * 获取当前过滤维度的成员ID及维度ID
     */
    protected HashMap<String, Long> getCurrentFilterParam(List<String> filters) {

        // Returns null as soon as any listed dimension is unset, and the partial map is discarded.
        // Member ids go under "<key>f7id". Dimension ids go under "bcm_<key>membertree", except
        // year, which uses "bcm_fymembertree". For example, period gives "periodf7id" and
        // "bcm_periodmembertree", while model gives only "modelf7id".
        HashMap<String, Long> map = new HashMap<>(16);
        for (String key : filters) {
            DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(key);
            if (dynamicObject == null) {
                return null;
            } else {
                map.put(key + "f7id", dynamicObject.getLong("id"));//成员ID
                if ("year".equals(key)) {
                    map.put("bcm_fymembertree", dynamicObject.getLong("dimension.id"));
                } else if (!"model".equals(key)) {
                    map.put("bcm_" + key + "membertree", dynamicObject.getLong("dimension.id"));//维度ID
                } else {
                    if ("version".equals(key)) {
                        map.put("bcm_eb_" + key + "membertree", dynamicObject.getLong("dimension.id"));//维度ID
                    }
                }
            }
        }

        return map;
    }

    /**
     * 获取当前参数的某个属性值，如编码+名称
     */
    protected HashMap<String, String> getCurrentFilterParam(List<String> filters, String filtField) {
        // Same null rule; values are the named field's string for each dimension.
        HashMap<String, String> map = new HashMap<>();
        for (String key : filters) {
            DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(key);
            if (dynamicObject == null) {
                return null;
            } else {
                map.put(key, dynamicObject.getString(filtField));
            }
        }
        return map;
    }

    /**
     * 获取当前参数的id值
     */
    private Map<String, Long> getCurrentFilterParamId(List<String> filters) {

        // Same null rule; member ids are keyed by the plain property name.
        Map<String, Long> map = new HashMap<>(16);
        for (String key : filters) {
            DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(key);
            if (dynamicObject == null) {
                return null;
            } else {
                map.put(key, dynamicObject.getLong("id"));//成员ID
            }
        }
        return map;
    }

    /**
     * 确认回调
     * Description:
     *
     * @param evt
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        switch (callBackId) {
            case "allsubordinate_comfirm":// 全部下级
                // On Cancel, combofield goes back to the cached oldValue between beginInit and
                // endInit, so restoring it does not rerun the change handling. updateView then
                // pushes the restored value to the client.
                if (MessageBoxResult.Cancel.equals(evt.getResult())) {
                    String oldValue = getPageCache().get("oldValue");
                    getModel().beginInit();
                    getModel().setValue("combofield", oldValue);
                    getModel().endInit();
                    getView().updateView("combofield");
                }else {
                    refreshTreeAndBillList();
                }
                break;
            case "directLevel_comfirm": // 直属下级
                if (MessageBoxResult.Cancel.equals(evt.getResult())) {
                    String oldValue = getPageCache().get("oldValue");
                    getModel().beginInit();
                    getModel().setValue("combofield", oldValue);
                    getModel().endInit();
                    getView().updateView("combofield");
                }else {
                    refreshTreeAndBillList();
                }
                break;
            case "allleaf_comfirm": // 全部末级
                if (MessageBoxResult.Cancel.equals(evt.getResult())) {
                    String oldValue = getPageCache().get("oldValue");
                    getModel().beginInit();
                    getModel().setValue("combofield", oldValue);
                    getModel().endInit();
                    getView().updateView("combofield");
                }else {
                    refreshTreeAndBillList();
                }
                break;
            case "btn_delete"://删除报表提示
                switch (evt.getResult()) {
                    case Yes:
                        // Check status is reset after deletion, and the list is refreshed only
                        // after the result has been shown.
                        OperationResult operationResult = ReportRecordHelper.delReportRecord(getSelectedPks(),
                                this.getView());
                        resetChkCheckStatus();
                        // 显示结果并刷新
                        ShowOperationMsgUtil.showOperationResultMulti(operationResult, "", this.getView(), null);
                        this.refreshList();break;
                    default:
                        break;
                }
                break;
            case "confirm_allcompletereport":
                if(!MessageBoxResult.Yes.equals(evt.getResult())){
                    return;
                }
                // A missing cache key falls back to "[]", so the list is empty instead of null.
                List<Object> arsuccessIds = SerializationUtils.fromJsonString(Optional.ofNullable(getPageCache().get("saveReportIds")).orElse("[]"), List.class);//存放成功编制的ID
                List<Object> arsuccessIdsForCt = SerializationUtils
                        .fromJsonString(Optional.ofNullable(getPageCache().get("saveReportIdsforct")).orElse("[]"),
                                List.class);//存放成功编制的周期表ID
                List<DynamicObject> NotSaveTemplate = (List) SerializationUtils
                        .deSerializeFromBase64(getPageCache().get("notSaveTemplate"));//未保存
                List<String> WrongStatusTemplateName = SerializationUtils
                        .fromJsonString(Optional.ofNullable(getPageCache().get("WrongStatusTemplateName")).orElse("[]"),
                                List.class);//状态错误的模板
                List<String> CheckErrorTemplateName = SerializationUtils
                        .fromJsonString(Optional.ofNullable(getPageCache().get("CheckErrorTemplateName")).orElse("[]"),
                                List.class);//检查错误的模板
                Set<String> wrongStatusCycleTableName = SerializationUtils.fromJsonString(Optional.ofNullable(
                        getPageCache().get("wrongStatusCycleTableName")).orElse("[]"), Set.class);//状态错误的周期表
                Set<String> failCtList = SerializationUtils
                        .fromJsonString(Optional.ofNullable(getPageCache().get("org_ctnumber_faillist")).orElse("[]"),
                                Set.class);

                Set<Long> orgSet = SerializationUtils.fromJsonString(
                        Optional.ofNullable(getPageCache().get("org_select_list")).orElse("[]"), Set.class);

                /*CTCHECK*/
                Map<Pair<Object, Object>, Pair<List<Long>, List<Long>>> orgCtCheckTemplateResult = null;
                Map<Pair<Object, Object>, Long> ctOrgRptStatusMap = null;
                Map<Pair<Object, Object>, DynamicObject> orgCtReportMap = null;
                Map<Long, String> temNameMap = null;
                Map<Pair<Long, Long>, Set<Long>> pairMap = null;
                Map<Long,String> allCtNameMap = null;
                Map<Pair<Object, Object>, Pair<List<Long>, List<Long>>> orgCtTemplateResult = null;
                // The cycle-table maps are read only when all three main keys are cached.
                // Otherwise they stay null and every cycle-table step below is skipped.
                if (getPageCache().get("org_ct_template_result") != null
                        && getPageCache().get("ct_org_rptstatusmap") != null
                        && getPageCache().get("org_ct_reportList") != null) {
                    orgCtCheckTemplateResult = (Map) SerializationUtils
                            .deSerializeFromBase64(getPageCache().get("org_ct_template_result"));
                    ctOrgRptStatusMap = (Map) SerializationUtils.deSerializeFromBase64(getPageCache().get("ct_org_rptstatusmap"));
                    orgCtReportMap = (Map) SerializationUtils.deSerializeFromBase64(getPageCache().get("org_ct_reportList"));
                    temNameMap = (Map) SerializationUtils.deSerializeFromBase64(getPageCache().get("temNameMap"));
                    pairMap = (Map) SerializationUtils.deSerializeFromBase64(getPageCache().get("pairMap"));
                    allCtNameMap = (Map) SerializationUtils.deSerializeFromBase64(getPageCache().get("allCtNameMap"));
                    orgCtTemplateResult = (Map) SerializationUtils.deSerializeFromBase64(getPageCache().get("orgCtTemplateResult"));
                }

                // These keys are cleared only after they have been read above, so a second
                // confirmation cannot act on the same saved selection again.
                getPageCache().put("saveReportIds", null);
                getPageCache().put("notSaveTemplate", null);
                getPageCache().put("WrongStatusTemplateName", null);
                getPageCache().put("wrongStatusCycleTableName", null);
                List<Object> successIds = new ArrayList<>();
                OperationResult operationResult = new OperationResult();
                // A cached OperationResult keeps its own bill count. The count is only computed
                // when there is none.
                if (getPageCache().get("operationResult") != null) {
                    operationResult = (OperationResult) ObjectSerialUtil
                            .deSerializedBytes(getPageCache().get("operationResult"));
                } else {
                    // For example, 3 saved + 1 wrong status + 2 not saved + 0 check errors gives
                    // 6, plus one per entry of orgCtReportMap when that map is present.
                    int count = arsuccessIds.size() + WrongStatusTemplateName.size() +
                            NotSaveTemplate.size() + CheckErrorTemplateName.size();
                    if (orgCtReportMap != null) {
                        count += orgCtReportMap.size();
                    }
                    operationResult.setBillCount(count);
                }

                // Each template without a report gets its own try: a KDBizException records an
                // error for that template and the loop moves on. Any other failure, such as a null
                // year or period, rolls back every report saved in this loop and is rethrown as a
                // KDBizException.
                try (TXHandle tx = TX.required()) {
                    try {
                        for (DynamicObject notsave : NotSaveTemplate) {
                            List<Long> templateIds = new ArrayList<>();
                            templateIds.add(Long.valueOf(notsave.get("template.id").toString()));
                            // When copyfrom is "0" the entity's own id is used as the org id.
                            // Otherwise the copyfrom value is used.
                            String entity = notsave.get("entity.copyfrom").toString();
                            Long orgId = Long.valueOf(kd.bos.dataentity.utils.StringUtils.equalsIgnoreCase(entity, "0") ?
                                    notsave.get("entity.id").toString() : entity);
                            Long yearId = ((DynamicObject)this.getModel().getValue("year")).getLong("id");
                            Long periodId = ((DynamicObject)this.getModel().getValue("period")).getLong("id");
                            try {
                                // 编制报表
                                List<Long> savereports = ReportRecordUtil.batchSaveNewReportRecords(templateIds,
                                        ((DynamicObject)this.getModel().getValue("model")).get("id"),
                                        DimensionUtil.getOrgCurrency((DynamicObject)this.getModel().getValue("currency"),
                                                orgId, yearId, periodId),
                                        orgId, ((DynamicObject)this.getModel().getValue("scenario")).get("id"), yearId, periodId,
                                        ReportStatusEnum.WEAVING, isCsl());
                                // Only one template id is passed in, so only the first returned
                                // report id is used.
                                successIds.add(savereports.get(0));
                                // The new report id is added to the p1 list of its org and
                                // cycle-table check result, so the cycle-table completion below
                                // also covers it. The lookup goes from (orgId, template id) to a
                                // status id, then to (orgId, status id).
                                if (orgCtCheckTemplateResult != null && ctOrgRptStatusMap != null && orgCtTemplateResult != null) {
                                    Pair<Object, Object> pair = Pair.onePair(orgId, notsave.get("template.id"));
                                    Long id = ctOrgRptStatusMap.get(pair);
                                    if (id != null) {
                                        Pair<Long, Long> onePair = Pair.onePair(orgId, id);
                                        if (orgCtCheckTemplateResult.get(onePair) != null
                                                && orgCtCheckTemplateResult.get(onePair).p1 != null) {
                                            orgCtCheckTemplateResult.get(onePair).p1.add(savereports.get(0));
                                        }
                                    }
                                }

                                // This entry is added even when saving succeeded. It uses Error
                                // level with the UNWEAVE code, so the user is told that the report
                                // was generated automatically before the status action ran on it.
                                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                                operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%s:报表未编制，已自动生成报表并执行对应操作。", "ReportListPlugin_11",
                                                "fi-bcm-formplugin", new Object[0]),
                                        notsave.get("template.name")));
                                operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                                operateErrorInfo.setErrorCode(ReportStatusEnum.UNWEAVE.status());
                                operationResult.addErrorInfo(operateErrorInfo);
                            } catch (KDBizException e) {
                                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                                operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%s:个性化模板状态异常，请检查并保存模板。", "ReportListPlugin_11",
                                                "fi-bcm-formplugin", new Object[0]),
                                        notsave.get("template.name")));
                                operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                                operateErrorInfo.setErrorCode(ReportStatusEnum.UNWEAVE.status());
                                operationResult.addErrorInfo(operateErrorInfo);
                            }
                        }
                    } catch (Throwable throwable) {
                        tx.markRollback();
                        throw new KDBizException(throwable.getMessage());
                    }
                }

                // Reports created just now come first, followed by those saved before the
                // confirmation.
                successIds.addAll(arsuccessIds);
                actionComplete(successIds, WrongStatusTemplateName, CheckErrorTemplateName, operationResult, ReportStatusEnum.COMPLETE,
                        "baritemap_ok", wrongStatusCycleTableName, failCtList, null);
                if (isShowCTStatus() && isCycleTablesView() && orgCtReportMap != null && orgCtCheckTemplateResult != null) {
                    // The cycle-table ids are appended after actionComplete has returned, so only
                    // the cycle-table completion receives them.
                    if (!arsuccessIdsForCt.isEmpty()) {
                        successIds.addAll(arsuccessIdsForCt);
                    }
                    actionCompleteForCtrpt(ReportStatusEnum.COMPLETE, orgCtCheckTemplateResult, orgCtReportMap,
                            successIds, orgSet, "baritemap_ok");
                    removeCtCache();
                } else {
                    // This field is static, so it is shared by every instance of this plugin in
                    // the JVM.
                    logMessageMap = null;
                }
                break;
            default:
                break;
        }
    }

    /**
     * The tree is rebuilt only when the entity tab is selected and all five filter fields are set.
     * The bill list is always refreshed.
     */
    private void refreshTreeAndBillList() {
        String currentTab = getPageCache().get("tabSelected");
        if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(currentTab)
                && currentTab.equals("tabpageap_entity")
                && getF7id(null) != null){
            buildTreeCache(isCycleTablesView()?"tabpageap_cycletables":"tabpageap_template");
        }
        this.refreshBillList(getF7id(null));
    }

    private void removeCtCache() {
        getPageCache().put("ct_org_rptstatusmap", null);
        getPageCache().put("org_ct_reportList", null);
        getPageCache().put("org_ct_template_result", null);
        getPageCache().put("org_ctnumber_faillist", null);
        getPageCache().put("org_select_list", null);
        getPageCache().put("saveReportIdsforct", null);
        getPageCache().put("operationResult", null);
        getPageCache().put("pairMap", null);
        getPageCache().put("orgCtTemplateResult",null);
        getPageCache().put("temNameMap",null);
        getPageCache().put("allCtNameMap",null);

    }

    /**
     * 删除报表后，重置检查状态
     */
    private void resetChkCheckStatus() {
        // 只处理模型 情景 财年 期间 币别维
        List<String> dimId = Lists.newArrayList("model", "scenario", "year", "period", "currency");
        Map<String, Long> mapId = getCurrentFilterParamId(dimId);
        // If the filter ids cannot be resolved, the reset is skipped with a warning and the
        // deletion itself stands.
        if (mapId == null) {
            log.warn("getCurrentFilterParamId return null!");
            return;
        }
        ICalContext ctx = new CalContext(getModelNumber(), mapId.get("model"), mapId.get("year"), mapId.get("period"), mapId.get("scenario"));
        ctx.setProperty("currencyId", mapId.get("currency"));
        QFilter filter = new QFilter("id", "in", getSelectedPks());
        Map<Object, DynamicObject> doc = BusinessDataServiceHelper.loadFromCache("bcm_reportlistentity", "template.number,entity.number,reportstatus",
                filter.toArray());
        // Template numbers are grouped by org number, leaving out completed and committed reports.
        // For example, org A with T1 and T2 gives {A: [T1, T2]}.
        Map<String, List<String>> org2TempNums = doc.values()
                .stream().filter(filterByReportStatus())
                .collect(Collectors.groupingBy(dy -> dy.getString("entity.number"),
                        Collectors.mapping(dy -> dy.getString("template.number"), Collectors.toList())));
        ctx.setProperty("org2TempNums", org2TempNums);
        List<String> dimNum = Lists.newArrayList("currency", "year", "period");
        Map<String, String> mapNum = getCurrentFilterParam(dimNum, "number");
        ctx.setProperty("currency", mapNum.get("currency"));
        ctx.setProperty("year", mapNum.get("year"));
        ctx.setProperty("period", mapNum.get("period"));
        // A failed reset is rolled back and only logged, not rethrown, so the deletion result is
        // still shown and the list still refreshes.
        try (TXHandle tx = TX.required()) {
            try {
                ChkCheckServiceHelper.resetCheckStatus(ctx);
            } catch (Throwable e) {
                tx.setRollback(true);
                log.error("resetCheckStatus error!", e);
            }
        }

    }

    /**
     * Keeps only reports whose status is neither COMPLETE nor COMMIT.
     */
    private Predicate<DynamicObject> filterByReportStatus() {
        return dy -> !ReportStatusEnum.COMPLETE.status().equals(dy.getString("reportstatus"))
                && !ReportStatusEnum.COMMIT.status().equals(dy.getString("reportstatus"));
    }



    /**
     * 创建数据提供者构造器之前通知事件
     * Description:
     * @param args
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
    }

    /**
     * 根据树节点和视图已有数据查询以及变化的维度、成员等信息，将维度成员id存入Map中
     * @param dataChangeDim
     * @param newValue
     * @param otherDim
     * @return
     */
    private HashMap<String, Long> doPrepareDimensionAndMemberId(String dataChangeDim, DynamicObject newValue, List<String> otherDim) {
        // 维度id(key)，成员id(value)
        HashMap<String, Long> dimensionMap = new HashMap<String, Long>(16);
        dimensionMap.put(dataChangeDim + "f7id", newValue.getLong("id"));
        if("year".equals(dataChangeDim)) {
            //年维度的树设置的树形维度成员属性还是bcm_fymembertree
            dimensionMap.put("bcm_fymembertree", newValue.getLong("dimension.id"));
        }
        else if("version".equals(dataChangeDim)) {
            dimensionMap.put("bcm_eb_" + dataChangeDim + "membertree", newValue.getLong("dimension.id"));
        }
        else{
            dimensionMap.put("bcm_" + dataChangeDim + "membertree", newValue.getLong("dimension.id"));
        }
        for (String key : otherDim) {
            DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(key);
            // An empty entity is skipped. Any other empty dimension makes the whole result null.
            if(dynamicObject == null) {
                if("entity".equals(key)) {
                    continue;
                }
                return null;
            }
            dimensionMap.put(key + "f7id", dynamicObject.getLong("id"));
            if("year".equals(key)) {
                dimensionMap.put("bcm_fymembertree", dynamicObject.getLong("dimension.id"));
            }
            else if("model".equals(key)){
                if("version".equals(key)) {
                    dimensionMap.put("bcm_eb" + key + "membertree", dynamicObject.getLong("dimension.id"));
                }
            }
            else{
                dimensionMap.put("bcm_" + key + "membertree", dynamicObject.getLong("dimension.id"));
            }
        }
        return dimensionMap;
    }

    /**
     * 根据维度和成员id，查询
     * Description:
     * @param f7IdMap
     */
    private HashMap<String, Long> getF7id(HashMap<String, Long> f7IdMap) {
        // 判断Map非空
        if(f7IdMap != null) {
            return f7IdMap;
        }

        // 初始化f7
        DynamicObject modelDynamicObject = (DynamicObject) this.getModel().getValue("model");
        DynamicObject scenarioDynamicObject = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject fyearDynamicObject = (DynamicObject) this.getModel().getValue("year");
        DynamicObject periodDynamicObject = (DynamicObject) this.getModel().getValue("period");
        DynamicObject currencyDynamicObject = (DynamicObject) this.getModel().getValue("currency");
        // 判断，空指针
        if(modelDynamicObject == null || scenarioDynamicObject == null ||
                fyearDynamicObject == null || periodDynamicObject == null ||
                currencyDynamicObject == null) {
            return null;
        }
        // 初始化, key, value
        HashMap<String, Long> map = new HashMap<String, Long>(9);
        map.put("modelf7id", modelDynamicObject.getLong("id"));
        // scenario
        map.put("scenariof7id", scenarioDynamicObject.getLong("id"));
        map.put("bcm_scenemembertree", scenarioDynamicObject.getLong("dimension.id"));
        // year
        map.put("yearf7id", fyearDynamicObject.getLong("id"));
        map.put("bcm_fymembertree", fyearDynamicObject.getLong("dimension.id"));
        // period
        map.put("periodf7id", periodDynamicObject.getLong("id"));
        map.put("bcm_periodmembertree", periodDynamicObject.getLong("dimension.id"));
        // currency
        map.put("currencyf7id", currencyDynamicObject.getLong("id"));
        map.put("bcm_currencymembertree", currencyDynamicObject.getLong("dimension.id"));
        return map;
    }

    /**
     * 根据选中的模型，对Filter添加上过滤参数
     */
    private QFilter getFilter(HashMap<String, Long> F7idMap) {
        // 判断非空
        if(F7idMap != null ) {
            // 过滤参数
            QFilter qFiltermodelid = new QFilter("model", "=", F7idMap.get("modelf7id"));
            QFilter qFilterscenarioid = new QFilter("scene", "=", F7idMap.get("scenariof7id"));
            QFilter qFilterfyearid = new QFilter("fyear", "=", F7idMap.get("yearf7id"));
            QFilter qFilterperiodid = new QFilter("period", "=", F7idMap.get("periodf7id"));
            // 叠加过滤参数
            return qFiltermodelid.and(qFilterscenarioid).and(qFilterfyearid).and(qFilterperiodid);
        }
        return null;
    }

    /**
     * A root user always passes. A member missing from the map, or having no cached map at all,
     * also passes, so only an explicit NOPERM denies.
     */
    private boolean isOrgMemberHavePerm(String memId){
        if(Boolean.parseBoolean(this.getPageCache().get("isroot"))){
            return true;
        }
        Map<String, Integer> permMap = getCachePermMap();
        Integer permNum = null;
        if (permMap!=null) {
            permNum = permMap.get(memId);
        }

        return permNum==null || PermEnum.NOPERM.getValue()!=permNum;
    }
    /**
     * The JSON is parsed once per plugin instance. Later changes to the cached "permMap" are not
     * picked up once the field is set.
     */
    private Map<String, Integer> getCachePermMap(){
        if(this.permMap!=null){
            return permMap;
        }
        String permMap = this.getPageCache().get("permMap");
        if (permMap==null) {
            return null;
        }
        this.permMap = SerializationUtils.fromJsonString(permMap, Map.class);
        return this.permMap;
    }

    /**
     * Unlike isOrgMemberHavePerm, a member missing from the map, or a missing map, counts as
     * NOPERM here. A root user always gets READWRITE.
     */
    private Integer getOrgMemberPerm(String memId){
        if(Boolean.parseBoolean(this.getPageCache().get("isroot"))){
            return PermEnum.READWRITE.getValue();
        }
        Map<String, Integer> permMap = getCachePermMap();
        Integer permNum = null;
        if (permMap!=null) {
            permNum = permMap.get(memId);
        }
        if (permNum!=null) {
            return permNum;
        }
        return PermEnum.NOPERM.getValue();
    }
    /**
     * 设置按钮是否可用
     * @param enabled
     */
    private void setBtnEnableByPerm(boolean enabled){
        this.getView().setEnable(enabled, "baritemap_ok","baritemap_cancel"
                ,"baritemap_return","baritemap_submit","baritemap_checkup"
                ,"btn_delete","btn_convert","btn_ybcarried","btn_copyhis","onekeymerge","btn_report_merge");
    }

    /**
     * These toolbar items are always switched together.
     */
    private void setBtnEnable(boolean enabled) {
        getView().setEnable(enabled, "baritemap_ok", "baritemap_cancel", "baritemap_submit", "baritemap_checkup",
                "btn_delete", "btn_convert", "btn_ybcarried", "btn_copyhis", "onekeymerge", "btn_report_merge");
    }

    private void refreshBillList(HashMap<String, Long> f7IdMap) {
        if (f7IdMap == null || f7IdMap.isEmpty()) {
            // 通过传递必为false的过滤条件空集合清空列表
            doRefreshBillList(new QFilter("1", "=", 0));
            return;
        }
        // Rows of this group are removed before rebuilding, otherwise rows from the previous
        // selection would remain under the same groupid.
        doDeleteReportList();
        if (isShowCTStatus() && isCycleTablesView()) {
            doPrepareReportListByCt(f7IdMap);
        } else {
            doPrepareReportList(f7IdMap);
        }
        // Only rows written for this group are shown.
        doRefreshBillList(new QFilter("groupid", "=", gainGroupId()));
        this.setBtnEnableByPerm(true);
    }

    private void doPrepareReportListByCt(HashMap<String, Long> f7IdMap) {
        setCheckBoxNum(null);
        // With no node chosen yet, the id from the cycle-table tab info is the default.
        if (getPageCache().get("ctselectedNodeId") == null) {
            getPageCache().put("ctselectedNodeId", Long.toString(getTabInfo("ctTabInfo").getId()));
        }
        // 树节点的信息
        String selectCtNode = getPageCache().get("ctselectedNodeId");
        Set<Long> cycleTablesIds = getCycleTablesIds(selectCtNode); // 配置到的套表ID
        // Nothing is written, so the list stays empty after the delete in refreshBillList.
        if (cycleTablesIds == null || cycleTablesIds.isEmpty()) {
            return;
        }
        TreeModel<?> tm = TreeModel.toTreeModel(this.getPageCache(), "cache_treeentity");
        if (tm == null) {
            this.getView().showTipNotification(ResManager.loadKDString("当前用户没有任何组织成员权限。", "ReportListPlugin_12", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        OrgTreeNode orgroot = (OrgTreeNode) tm.getRoot();
        Set<Long> orgIds = this.getSelectedOrgIds(orgroot);
        final Set<Long> orgrange = this.getOrgRangeBaseMember(orgIds);
        Map<Long, Pair<Long, String>> org_curr = new HashMap<>(16);
        Pair<Boolean, QFilter> booleanQFilterPair = dealEcOrDc(orgrange, org_curr);
        QFilter currencyfilter = booleanQFilterPair.p2;
        boolean isEcCurrency = booleanQFilterPair.p1;

        QFilter orgPermFilter = new QFilter("entity", "in", orgrange);
        QFilter qFilter = null;
        TreeModel<?> treeModel = TreeModel.toTreeModel(getPageCache(), "cache_treecycletables");
        if (treeModel == null) {
            return;
        }
        TemplateTreeNode templateTreeNode = (TemplateTreeNode) treeModel.searchByNodeId(selectCtNode);
        // For the root node, no cycle-table filter applies, so all cycle-table reports within the
        // org and currency filters are read.
        if ("root".equals(templateTreeNode.getNumber())) {
            qFilter = new QFilter("1", "=", 1);
        } else {
            qFilter = new QFilter("cycletable", "in", cycleTablesIds);
        }
        // 已编制的套表报告
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bcm_cycletablereport",
                "id,cycletable,cycletable.name,cycletable.number,"
                        + "entity,cycletabstatus,creator,createtime,modifier,modifytime,currency" + getAddNewSelect(), new QFilter[]{currencyfilter, orgPermFilter, qFilter, getFilter(f7IdMap)});
        List<DynamicObject> objectList = dynamicObjectCollection.isEmpty() ? new ArrayList<>(16) : dynamicObjectCollection.stream().collect(Collectors.toList());
        // In EC mode, a report stays only if its currency equals its org's own currency. Orgs
        // missing from org_curr drop out.
        if (isEcCurrency && !dynamicObjectCollection.isEmpty() && org_curr != null && !org_curr.isEmpty()) {
            objectList = dynamicObjectCollection.stream().filter(dynamicObject ->
                    org_curr.get(dynamicObject.getLong("entity")) != null && dynamicObject.getLong("currency") == org_curr.get(Long.valueOf(dynamicObject.getLong("entity"))).p1).collect(Collectors.toList());
        }
        List<DynamicObject> reportList = new ArrayList<>(10); // 最终结果
        Map<Long, Set<Long>> cycleTablesToOrg = CycleTablesServiceHelper.getCycleTablesDisByOrg(getModelId(), orgrange);
        // Must run before getReportListByCT: it deletes stale cycle-table reports, creates missing
        // ones and rewrites objectList in place, which getReportListByCT then reads.
        dealUnWeavingCtReport(cycleTablesToOrg, objectList, cycleTablesIds, orgrange, org_curr, isEcCurrency, currencyfilter);
        // 处理未编制的并且有报告的套表
        getReportListByCT(f7IdMap, objectList, reportList, cycleTablesIds, orgrange, cycleTablesToOrg, org_curr, isEcCurrency);
        // 重组报告列表
        this.updateReportList(reportList, true);
    }

    /**
     * Reconciles cycle-table reports with template reports. Existing cycle-table reports that
     * match an (org, cycle table) pair backed by an assigned template report are kept. Unmatched
     * ones in WEAVING status are deleted. Pairs with template reports but no cycle-table report
     * get new records. When no template report is found at all, every cycle-table report in
     * objectList is deleted.
     */
    private void dealUnWeavingCtReport(Map<Long, Set<Long>> cycleTablesToOrg, List<DynamicObject> objectList, Set<Long> cycleTablesIds, Set<Long> orgrange, Map<Long, Pair<Long, String>> orgId2CyDys, boolean isEcCurrency, QFilter currencyfilter) {
        HashMap<String, Long> f7IdMap = new HashMap<>(16);
        f7IdMap = getF7id(null);
        if (f7IdMap == null) {
            return;
        }
        Map<Long, Set<Long>> cycleTablesDetail = CycleTablesServiceHelper.getTmplDisCycleTablesDetail(getModelId(), cycleTablesIds);
        Set<Long> selectTemplateIdSet = new HashSet<>(16);
        cycleTablesDetail.values().forEach(templates ->
                selectTemplateIdSet.addAll(templates)
        );
        Set<Long> rTempIds = new HashSet<>(selectTemplateIdSet);
        Map<Long, Set<Long>> distributeMap = getDistributeMapFromCacheNew(this.getModelId(), selectTemplateIdSet, orgrange);
        // 这里获取的是分配的数据 构造成表-> 组织
        distributeMap = this.delNoOrgMember(distributeMap, orgrange);
        // 这里获取的也是最新的所有的模板数据
        Map<Long, Long> source2Right = TemplateUtil.getRightTplIdByVersioned(f7IdMap.get("modelf7id"), f7IdMap.get("yearf7id"), f7IdMap.get("periodf7id"), rTempIds);
        List<Pair<String, String>> dimensionPairList = getDimensionPairList(isEcCurrency);
        rTempIds = new HashSet<>(source2Right.values());
        // 隔离了版本模板
        List<TemplateModel> templateModelList = ReportRedisCache.queryTemplateModelFromCache(rTempIds, true);
        for (TemplateModel templateModel : templateModelList) {
            boolean flag = handleTemplateViewPageDim(dimensionPairList, templateModel, true);
            // Templates excluded by the page dimensions, and query-only templates, are left out,
            // so their reports are not read.
            if(flag || templateModel.getUsage().equals(TemplateUsageEnum.FORQUERY.getValue())) {
                rTempIds.remove(templateModel.getId());
            }
        }
        QFilter templateFilter = new QFilter("template", "in", rTempIds);
        QFilter orgPermFilter = new QFilter("entity", "in", orgrange);
		DynamicObjectCollection reportColls = QueryServiceHelper.query(ReportListPlugin.class.getName(), "bcm_reportentity",
                "id,model,scene,fyear,period,template,template.number,template.group,entity,reportstatus,creator,createtime,modifier,modifytime,currency,description" + getAddNewSelect(),
                new QFilter[]{templateFilter, currencyfilter, orgPermFilter, getFilter(f7IdMap), getReportTypeFilter()},
                null);
        List<DynamicObject> dynamicObjectList = new ArrayList<>(16);
        List<Long> idList = new ArrayList<>(16);
        if (!reportColls.isEmpty()) {
           if (isEcCurrency) {
               dynamicObjectList = reportColls.stream().filter(dynamicObject -> orgId2CyDys.get(dynamicObject.getLong("entity")) != null && orgId2CyDys.get(dynamicObject.getLong("entity")).p1 == dynamicObject.getLong("currency")).collect(Collectors.toList());
           } else {
               dynamicObjectList = reportColls.stream().collect(Collectors.toList());
           }
            // If the currency filter removes every report, objectList is left unchanged and
            // nothing is created.
            if (!dynamicObjectList.isEmpty()) {
                Map<Long, Set<Long>> finalDistributeMap1 = distributeMap;
                dynamicObjectList = dynamicObjectList.stream().filter(dynamicObject -> {
                    long orgId = dynamicObject.getLong("entity");
                    long templateId =  dynamicObject.getLong("template");
                    // Keeps only reports whose template is assigned to the report's org.
                    if (finalDistributeMap1.get(templateId) != null && finalDistributeMap1.get(templateId).contains(orgId))
                        return true;
                    return false;
                }).collect(Collectors.toList());// 过滤出已分配的报表
                Map<Pair<Long, Long>, DynamicObject> orgCtDyoMap = new HashMap<>(16);
                if (!dynamicObjectList.isEmpty()) {
                    // 当不为空的情况下
                    dynamicObjectList.forEach(dyo -> {
                        long orgId = dyo.getLong("entity");
                        long templateId =  dyo.getLong("template");
                        // Orgs with no distributed cycle table are skipped, so their reports never
                        // form a pair.
                        if (orgrange.contains(orgId) && cycleTablesToOrg.get(orgId) != null)
                            for (Long cycleTablesId : cycleTablesIds) {
                                Set<Long> orgDisCt = cycleTablesToOrg.get(orgId);
                                if (orgDisCt.contains(cycleTablesId)) {
                                    Set<Long> ctDisTemplate = cycleTablesDetail.get(cycleTablesId);
                                    Pair<Long, Long> pair = Pair.onePair(orgId, cycleTablesId);
                                    // Only the first template report found for an (org, cycle
                                    // table) pair is kept; it is the source for any new
                                    // cycle-table record.
                                    if (ctDisTemplate.contains(templateId) && !orgCtDyoMap.containsKey(pair)) {
                                        orgCtDyoMap.put(pair, dyo);
                                    }
                                }
                            }

                    });
                }
                List<DynamicObject> dyoList = new ArrayList<>(16);
                if (!objectList.isEmpty()) {
                    objectList.forEach(dyo -> {
                        long orgId = dyo.getLong("entity");
                        long ctId = dyo.getLong("cycletable");
                        Pair<Long, Long> pair = Pair.onePair(orgId, ctId);
                        if (orgCtDyoMap.containsKey(pair)) {
                            dyoList.add(dyo);
                            // Removing matched pairs leaves in orgCtDyoMap only pairs that have a
                            // template report but no cycle-table report record yet.
                            orgCtDyoMap.remove(pair);// 存在的就移除
                        } else if (ReportStatusEnum.WEAVING.status().equals(dyo.getString("cycletabstatus"))) {
                            idList.add(dyo.getLong("id")); // 正在编制 未分配 -> 删除
                        }
                    });
                }
                if (!orgCtDyoMap.isEmpty()) {
                   // 将库中已有数据 但是套表状态属性没有的数据 构造成bcm_cycletablereport 添加到未编制评估的数据中去
                   List<Long> records = ReportRecordUtil.batchSaveNewCtReportRecords(orgCtDyoMap);
                   DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bcm_cycletablereport",
                           "id,model,scene,fyear,period,cycletable,cycletable.name,cycletable.number,"
                                   + "entity,cycletabstatus,creator,createtime,modifier,modifytime,currency" + getAddNewSelect(), new QFilter[]{new QFilter("id", "in", records)});
                   if (!dynamicObjectCollection.isEmpty()) {
                       dynamicObjectCollection.forEach(dyo -> {
                           dyoList.add(dyo);
                       });
                   }
                }
                // 更新调用方持有的列表
                objectList.clear();
                objectList.addAll(dyoList);
            }
        } else {
            // 没有报表时 删除全部套表报告
            if (!objectList.isEmpty()) {
                objectList.forEach(dyo -> {
                    idList.add(dyo.getLong("id"));
                });
                objectList.clear();
            }
        }
        // All deletions collected above go out in one batch.
        if (!idList.isEmpty()) {
            DeleteServiceHelper.delete("bcm_cycletablereport", new QFilter[]{new QFilter("id", "in", idList)});
        }
    }
    /**
     * 查询报表记录
     *
     * @param F7idMap          查询报表的过滤字段集合
     * @param reportColls      套表报告集合 查询出来所有的套表报告
     * @param reportList       返回报表列表数据集合
     * @param selectCtNodes    选中的套表ids
     * @param orgrange         组织范围
     * @param cycleTablesToOrg 分配情况  key 组织  value 对应的套表
     * @param orgId2CyDys      组织对应的币种
     * @param isEcCurrency     是否按组织币种
     */
    private void getReportListByCT(HashMap<String, Long> F7idMap, List<DynamicObject> reportColls,
                                   List<DynamicObject> reportList, Set<Long> selectCtNodes,
                                   Set<Long> orgrange, Map<Long, Set<Long>> cycleTablesToOrg,
                                   Map<Long, Pair<Long, String>> orgId2CyDys, boolean isEcCurrency) {

        F7idMap = getF7id(F7idMap);
        if (F7idMap == null) {
            return;
        }
        if (selectCtNodes == null || selectCtNodes.isEmpty()) {
            return;
        }
        // reportColls按组织ID和套表ID转为Map
        Map<Long, Map<Long, DynamicObject>> dyoMap = new HashMap<>(16);
        if(reportColls != null && !reportColls.isEmpty()) {
            reportColls.forEach(ctReport -> {
                long entityId = ctReport.getLong("entity");
                if(!dyoMap.containsKey(entityId)) {
                    dyoMap.put(entityId, new HashMap<>(10));
                }
                Map<Long, DynamicObject> dynamicObjectMap = dyoMap.get(entityId);
                dynamicObjectMap.put(ctReport.getLong("cycletable"),ctReport);
            });
        }
        HashMap<String, Long> finalF7idMap = F7idMap;
        // One row per selected cycle table distributed to each org in range, with or without a
        // report. Reports of orgs outside orgrange never get a row.
        orgrange.stream().forEach(orgId -> {
            selectCtNodes.stream().forEach(nodeId -> {
                if(cycleTablesToOrg.containsKey(orgId) && cycleTablesToOrg.get(orgId).contains(nodeId)) {
                    DynamicObject dynamicObject = null;
                    if (dyoMap.containsKey(orgId) && dyoMap.get(orgId).containsKey(nodeId)) {
                        // Matched entries are removed so the pass over leftovers below does not
                        // add them a second time.
                        dynamicObject = dyoMap.get(orgId).remove(nodeId);
                        if ( dyoMap.get(orgId) == null || dyoMap.get(orgId).isEmpty()) {
                            dyoMap.remove(orgId);
                        }
                    }
                    addReportToList(dynamicObject, finalF7idMap, orgId, nodeId, reportList, isEcCurrency, orgId2CyDys);
                }
            });
            // 将剩余的数据填充到报表列表中去
            if (dyoMap != null && dyoMap.containsKey(orgId) && dyoMap.get(orgId) != null) {
                Map<Long, DynamicObject> objectMap = dyoMap.get(orgId);
                objectMap.entrySet().forEach(entry -> addReportToList(entry.getValue(), finalF7idMap, orgId, entry.getKey(), reportList, isEcCurrency, orgId2CyDys));
            }
        });
    }

    /**
     * Builds one list row; the audit and commit fields are copied only when a cycle-table report
     * exists.
     */
    private void addReportToList(DynamicObject dyo, HashMap<String, Long> finalF7idMap, long orgId, long id, List<DynamicObject> reportList, boolean isEcCurrency, Map<Long, Pair<Long, String>> orgId2CyDys) {
        DynamicObject reportListObject = BusinessDataServiceHelper.newDynamicObject("bcm_reportlistentity");
        if (dyo != null) {
            reportListObject.set("modifier", dyo.getLong("modifier"));
            reportListObject.set("modifytime", dyo.getDate("modifytime"));
            reportListObject.set("sendbacker", dyo.getLong("sendbacker"));
            reportListObject.set("sendbacktime", dyo.getDate("sendbacktime"));
            reportListObject.set("sendbacktimes", dyo.get("sendbacktimes"));
            reportListObject.set("commitor", dyo.getLong("commitor"));
            reportListObject.set("committime", dyo.getDate("committime"));
            reportListObject.set("committimes", dyo.get("committimes"));
            reportListObject.set("firstcommittime", dyo.getDate("firstcommittime"));
            reportListObject.set("completetime", dyo.getDate("completetime"));
            reportListObject.set("completer", dyo.get("completer"));
            reportListObject.set("cycletablerpt", dyo.getLong("id"));//关联到套表报告
        }
        reportListObject.set("groupid", gainGroupId());
        reportListObject.set("model", finalF7idMap.get("modelf7id"));
        reportListObject.set("scene", finalF7idMap.get("scenariof7id"));    // 保存场景
        reportListObject.set("fyear", finalF7idMap.get("yearf7id"));    // 保存年份
        reportListObject.set("period", finalF7idMap.get("periodf7id")); // 保存期间
        // Org currency wins only in EC mode when the org has an entry. For example, an org mapped
        // to a pair with p1 = 7 gets currency 7, and an org missing from the map falls back to
        // currencyf7id.
        Long currId = isEcCurrency && orgId2CyDys.get(orgId) != null?orgId2CyDys.get(orgId).p1 :finalF7idMap.get("currencyf7id");
        reportListObject.set("currency", currId);
        reportListObject.set("entity", orgId); //保存组织ID
        // Rows without a cycle-table report show as not yet woven.
        reportListObject.set("reportstatus", dyo == null ? ReportStatusEnum.UNWEAVE.status() : dyo.getString("cycletabstatus"));    //无套表报告时为未编制
        reportListObject.set("creator", getUserId());
        reportListObject.set("createtime", new Date());
        reportListObject.set("cycletable", id);
        reportListObject.set("report", null);
        reportList.add(reportListObject);
    };

    private void doDeleteReportList() {
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":fgroupid", 1, gainGroupId());
        DB.execute(BCMConstant.DBROUTE, "delete from t_bcm_reportlist where fgroupid = ? ", params);
    }

    /**
     * Returns null for an empty id or a missing tree cache. The tree read depends on whether the
     * cycle-table view is active.
     */
    private Set<Long> getTemplateIds(String selectedNodeId, boolean includeAllSubordinate, boolean includeDirectLevel) {
        Set<Long> templateIdSet = new HashSet<>();
        if (selectedNodeId == null || selectedNodeId.isEmpty()) {
            return null;
        }
        TreeModel<?> treeModel = TreeModel.toTreeModel(getPageCache(),
                isCycleTablesView() ? "cache_treecycletables" : "cache_treetemplate");
        if (treeModel == null) {
            return null;
        }
        TemplateTreeNode templateTreeNode = (TemplateTreeNode) treeModel.searchByNodeId(selectedNodeId);
        getTemplateIdsByTreeNode(templateTreeNode, includeAllSubordinate, includeDirectLevel, templateIdSet);
        return templateIdSet;
    }

    /**
     * Returns null when the id is "root", empty or not a stored cycle table, or when the tree
     * cache or node is missing. Otherwise returns the single node id, or for a node numbered
     * "root", the ids of its direct children that are not templates.
     */
    private Set<Long> getCycleTablesIds(String selectedNodeId) {
        Set<Long> templateIdSet = new HashSet<>();
        if ("root".equals(selectedNodeId)) {
            return null;
        }
        if (selectedNodeId == null || selectedNodeId.isEmpty()) {
            return null;
        }
        if (!QueryServiceHelper.exists("bcm_cycletable", LongUtil.toLong(selectedNodeId))) {
            return null;
        }
        TreeModel<?> treeModel = TreeModel.toTreeModel(getPageCache(), "cache_treecycletables");
        if (treeModel == null) {
            return null;
        }
        TemplateTreeNode templateTreeNode = (TemplateTreeNode) treeModel.searchByNodeId(selectedNodeId);
        if (templateTreeNode == null) {
            if (isCycleTablesView()) {
                Label orgLabel = (Label) this.getView().getControl("templatelabel");
                String ctMessage = ResManager.loadKDString("套表", "ReportListPlugin_112", "fi-bcm-formplugin", new Object[0]);
                orgLabel.setText(ctMessage + getTabInfo("ctTabInfo").name);
                // A node missing from the tree resets the selection to the tree root for the next
                // refresh.
                getPageCache().put("ctselectedNodeId", treeModel.getRoot().getId());
            }
            return null;
        }
        if (!"root".equals(templateTreeNode.getNumber())) {
            templateIdSet.add(LongUtil.toLong(templateTreeNode.getId()));
            return templateIdSet;
        }
        // 根节点时取其下非模板的子节点
        templateTreeNode.getChildren().forEach(childNode -> {
            if (!((TemplateTreeNode) childNode).isIstemplate()) {
                templateIdSet.add(LongUtil.toLong(childNode.getId()));
            }
        });
        return templateIdSet;
    }

	private void getTemplateIdsByTreeNode(TemplateTreeNode templateTreeNode, boolean isSubordinate, boolean inDirect,
			Set<Long> templateIds) {
		if (templateTreeNode == null) {
			return;
		}
		if (templateTreeNode.isIstemplate()) {
			templateIds.add(Long.valueOf(templateTreeNode.getId()));
		} else {
			// Without the org tree, templates are not read from the tree's children. They are
			// queried from the database for every catalog in the subtree, so templates absent from
			// the loaded tree can still be found.
			if (withoutOrgTree) {
				List<ITreeNode<Object>> allChild = new ArrayList<>(4 << 2);
				getAllChildNode(templateTreeNode, allChild);
				QFilter filter = new QFilter("model", QCP.equals, getModelId());
				QFilter usage = new QFilter("usage", QCP.equals, '1');
				// The "queryreport" page lists templates of any usage. Other pages only list usage
				// '1'.
				if ("queryreport".equals(getFormCustomParam("used"))) {
					usage = null;
				}
				if (usage != null)
					filter.and(usage);
				QFilter templatetype = new QFilter("templatetype", QCP.in,
						Lists.newArrayList(TemplateTypeEnum.FIX.getType() + "", TemplateTypeEnum.DYNA.getType() + ""));
				filter.and(templatetype);
				filter.and(new QFilter("status", QCP.equals, '1'));
				filter.and(new QFilter("templatecatalog", QCP.in,
						DataTypeConvertUtil.convert(allChild.stream().map(n -> n.getId()).collect(Collectors.toList()))));
				GuidePageUtils.filterCatalogTree(getView(), filter);
				TemplateUtil.addFilterForUserAuth(filter, this.getModelId(),
						Long.valueOf(RequestContext.get().getUserId()));
				DynamicObjectCollection tempColls = TreeBuilder.getTempTreeDynamicObjects(() -> new QFilter[] { filter },
						null);
				templateIds.addAll(tempColls.stream().map(t -> t.getLong("id")).collect(Collectors.toList()));
				return;
			}
			// Direct template children are always taken. A catalog child is opened one level only
			// when isSubordinate or inDirect is set, and deeper catalogs are entered only with
			// isSubordinate. For example, with catalog A > B > C > template t, inDirect alone
			// stops at C, while isSubordinate recurses into C and reaches t.
			final List<ITreeNode<Object>> children = templateTreeNode.getChildren();
			for (ITreeNode<Object> node : children) {
				if (((TemplateTreeNode) node).isIstemplate()) {
					templateIds.add(Long.valueOf(node.getId()));
				} else if (isSubordinate || inDirect) {
					final List<ITreeNode<Object>> childrenNodes = node.getChildren();
					for (ITreeNode<Object> childNode : childrenNodes) {
						if (((TemplateTreeNode) childNode).isIstemplate()) {
							templateIds.add(Long.valueOf(childNode.getId()));
						} else {
							if (isSubordinate) {
								getTemplateIdsByTreeNode((TemplateTreeNode) childNode, isSubordinate, inDirect,
										templateIds);
							}
						}
					}
				}
			}
		}
	}

	// 获取所有后代结点
	private void getAllChildNode(ITreeNode<Object> node, List<ITreeNode<Object>> list) {
		// Every node in the subtree ends up in the list: leaves through the base case, and inner
		// nodes after each of their children, so an inner node appears once per child. The list
		// only feeds the "templatecatalog in" filter, where repeated ids make no difference.
		if (node.getChildren() == null || node.getChildren().isEmpty()) {
			list.add(node);
			return;
		}
		for (ITreeNode<Object> c : node.getChildren()) {
			getAllChildNode(c, list);
			list.add(node);
		}
	}

	@Override
	public void packageData(PackageDataEvent e) {
		super.packageData(e);
		// Only list column cells are rewritten. The entity name cell shows the value from the
		// cached tree map for the row's org number, or null when that number is missing.
		if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
			String key = ((ColumnDesc) e.getSource()).getKey();
			if ("entity.name".equals(key)) {
				Map<String, String> treeCacheMap = (Map<String, String>) ObjectSerialUtil
						.deSerializedBytes(this.getPageCache().get("treeCacheMap"));
				String orgNumber = e.getRowData().getString("entity.number");
				e.setFormatValue(treeCacheMap.get(orgNumber));
			}
		}
	}


	private List<DynamicObject> createReportList(HashMap<String, Long> f7IdMap, Set<Long> selectTemplateIdSet,
			Set<Long> orgrange) {
		Object modelId = f7IdMap.get("modelf7id");
		Set<Long> selectEntityIdSet = new HashSet<>(4 << 2);
		// 如果没有数据表
		if (selectTemplateIdSet == null) {
			// A null set means the ids are taken from the currently selected tab.
			selectTemplateIdSet = getSelectTemplateIdSet(null);
		}

		if (selectTemplateIdSet == null || selectTemplateIdSet.isEmpty()) {
			return null;
		}

		final List<DynamicObject> reportList = new ArrayList<>();

		DynamicObject currencyF7model = (DynamicObject) getModel().getValue("currency");
		long defCpId = currencyF7model.getLong("id");

		// 币别是本位币/记账本位币，数据源没有币别维度和币别信息。 币别是外币取外币。
		boolean isEcCurrency = CurrencyEnum.EC.number.equals(currencyF7model.getString("number"))
				|| CurrencyEnum.DC.number.equals(currencyF7model.getString("number"));
		QFilter currencyfilter;
		// For a foreign currency, reports are filtered by that currency. EC and DC data carry no
		// currency, so an always-true filter is used instead.
		if (!isEcCurrency) {
			currencyfilter = new QFilter("currency", QCP.equals, currencyF7model.getLong("id"));
		} else {
			currencyfilter = new QFilter("1", QCP.equals, 1);
		}
		TreeModel<?> tm = TreeModel.toTreeModel(this.getPageCache(), "cache_treeentity");
		if (tm == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("当前用户没有任何组织成员权限。", "ReportListPlugin_12", "fi-bcm-formplugin", new Object[0]));
			return null;
		}
		Set<Long> orgIds = new HashSet<>(10);
		// With no org range given, it is taken from the permitted nodes of the cached org tree. A
		// given range is first turned into base members so that it matches the entity ids stored
		// on reports.
		if (orgrange == null) {
			OrgTreeNode orgroot = (OrgTreeNode) tm.getRoot();
			orgIds = getSelectedOrgIds(orgroot);
			orgrange = getOrgRangeBaseMember(orgIds);
		} else {
			// 委托分录ID是原始成员
			orgrange = QueryMemberDetailsHelper.change2BaseMember(orgrange);
			orgIds = orgrange;
		}
		QFilter orgPermFilter = new QFilter("entity", QCP.in, orgrange);

		// 查询数据表编号，可能会有版本。
		Map<String, Long> templateNumber2Id = TemplateUtil.getTemplateNumbersByIds(selectTemplateIdSet);
		QFilter templateFilter = new QFilter("template.number", QCP.in, templateNumber2Id.keySet());

		DynamicObjectCollection reportColls = QueryServiceHelper.query(ReportListPlugin.class.getName(), "bcm_reportentity",
				"id,template,template.number,template.group,entity,reportstatus,creator,createtime,modifier,modifytime,currency,description" + getAddNewSelect(),
				new QFilter[] { templateFilter, // 数据表
						currencyfilter,
						orgPermFilter,//过滤组织
						getFilter(f7IdMap),
						getReportTypeFilter() }, 
				null);
		Set<Long> existReportIds = TemplateUtil.getExistReportIds(reportColls, templateNumber2Id);

		//获取历史版本的报表数据
		Set<Long> allReportAndTemps = new HashSet<>(selectTemplateIdSet.size() + existReportIds.size());
		allReportAndTemps.addAll(existReportIds);
		allReportAndTemps.addAll(selectTemplateIdSet);

		//预先转换旧版本的的数据表为空报表的数据表
		Map<Long, Long> allSource2Right = TemplateUtil.getRightTplIdByVersioned(f7IdMap.get("modelf7id"),
				f7IdMap.get("yearf7id"), f7IdMap.get("periodf7id"), allReportAndTemps);

		Map<Long, Long> existSource2Right = new HashMap<>(4 << 2);
		//过滤出已存在的报表，即sourceTemId和targetTemId都有值的数据
		Map<Long, Long> source2Right = new HashMap<>(4 << 2);
		for (Map.Entry<Long, Long> entry :
				allSource2Right.entrySet()) {
			if (existReportIds.contains(entry.getKey())) {
				existSource2Right.put(entry.getKey(), entry.getValue());
				//不是已经存在的报表，则过滤出需要新增的数据表
			} else if (selectTemplateIdSet.contains(entry.getKey())) {
				source2Right.put(entry.getKey(), entry.getValue());
			}
		}
		//要遍历的数据表替换为实际版本的数据表
		selectTemplateIdSet.clear();
		selectTemplateIdSet.addAll(existReportIds);
		selectTemplateIdSet.addAll(source2Right.values());

		//已经填报的数据表，以及实际使用历史版本的数据
		Collection<DynamicObject> templates = BusinessDataServiceHelper.loadFromCache("bcm_templateentity",
				"id, number, versionnumber, group", new QFBuilder("id", QCP.in, selectTemplateIdSet).toArray())
				.values();

		TemplateUtil.filterVersionTemplateTree(templates);
		// This empties the set the caller passed in. From here on the method works on the fresh
		// set built on the next line, so a caller's set is left empty once the method gets this
		// far.
		selectTemplateIdSet.clear();
		selectTemplateIdSet = templates.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
		// Collectors.toMap throws IllegalStateException on a duplicate key, so at this point
		// templates may hold at most one entry per group.
		Map<Long, Long> group2Id = templates.stream().collect(Collectors.toMap(t -> t.getLong("group"), t -> t.getLong("id")));

		// 数据权限过滤
		TemplateUtil.addFilterForUserAuth(selectTemplateIdSet, this.getModelId(),
				Long.valueOf(RequestContext.get().getUserId()));

		// A copy is passed so that the callee cannot change selectTemplateIdSet.
		Map<Long, Set<Long>> distributeMap = getDistributeMapFromCacheNew(modelId, new HashSet<Long>(selectTemplateIdSet),
				orgrange); // 目标组织+数据表+币别+详细分配规则
		distributeMap = delNoOrgMember(distributeMap, orgrange);

		if (distributeMap == null || distributeMap.isEmpty()) {
			return null;
		}

		boolean isFromReportWeave = !isFromReportQuery();
		List<Pair<String, String>> dimensionPairList = getDimensionPairList(isEcCurrency);

		Map<Long, DynamicObject> org_curr = DimensionUtil.getCurrencyDynasByModelId((Long) modelId, orgrange,
				f7IdMap.get("yearf7id"), f7IdMap.get("periodf7id"));

		List<TemplateModel> templateModelList = ReportRedisCache.queryTemplateModelFromCache(selectTemplateIdSet,
				isFromReportWeave);
		boolean isNewModel = QueryDimensionServiceHelper.checkInfoInModel("number", "number", "CurrentYear",
				"bcm_fymembertree", String.valueOf(getModelId()));

		// With no consolidation scheme selected, 0 is passed as the scheme id.
		long cslschemeId = getModel().getValue("cslscheme") == null ? 0L
				: ((DynamicObject) getModel().getValue("cslscheme")).getLong("id");
		Map<String, Pair<Integer, Integer>> statusMap = ChkCheckServiceHelper.getChkStatusMap(
				f7IdMap.get("modelf7id").longValue(), orgrange, f7IdMap.get("yearf7id").longValue(),
				f7IdMap.get("scenariof7id").longValue(), f7IdMap.get("periodf7id").longValue(), org_curr, cslschemeId);

		//查询版本号为1的数据表
		DynamicObjectCollection firstVersionTmps = QueryServiceHelper.query("bcm_templateentity",
				"id,number,group", new QFilter[]{new QFilter("group", QCP.in, group2Id.keySet()), new QFilter("versionnumber", QCP.equals, BigDecimal.ONE)});
		HashMap<Long, Long> tmpId2FirVerTmpIdMap = new HashMap<>(firstVersionTmps.size());
		firstVersionTmps.forEach(t -> {
			// The key is the group's current template id, taken through group2Id, not the id of
			// the version-1 template. The value is the version-1 template id of the same group.
			tmpId2FirVerTmpIdMap.put(group2Id.get(t.getLong("group")), t.getLong("id"));
		});

		for (TemplateModel templateModel : templateModelList) {
			long templateId = templateModel.getId(); // 数据表
			long group = templateModel.getGroup();

			// 检查数据表是否有维度。
			boolean flag = handleTemplateViewPageDim(dimensionPairList, templateModel, isNewModel);

			if (flag) {
				continue;
			}

			// 根据数据表过滤组织。
			Set<Long> entityIdSet = distributeMap.get(templateId);
			if (entityIdSet == null || entityIdSet.isEmpty()) {
				continue;
			}
			Map<String, Boolean> iscurrencyinner = new HashMap<>(4 << 2);
			for (Long entityId : entityIdSet) {
				// 组织数据权限过滤。
				if (!orgrange.contains(entityId)) {
					continue;
				}

				boolean istrue = true;

				// Only for EC and DC does doByCurrency decide whether this org and template pair
				// gets a row. For a foreign currency, every permitted org does.
				if (isEcCurrency) {
					istrue = doByCurrency(f7IdMap, reportColls, entityId, templateModel, iscurrencyinner, org_curr,
							defCpId);
				}
				if (istrue) {
					// This is false on consolidation, query and CWP report pages.
					boolean fromCompiling = !isCsl() && !isFromReportQuery() && !isCWPReport();
					getReportList(f7IdMap, entityId, templateId, group, reportColls, reportList, statusMap, org_curr,
							isEcCurrency, fromCompiling, existSource2Right, tmpId2FirVerTmpIdMap);
				}
			}
		}
		// 查询已删除并且配置已删除的报表列表
		getDeleteDistributionReportList(f7IdMap, selectTemplateIdSet, selectEntityIdSet, reportColls, reportList);

		return reportList;
	}

	/*
	 * 重新准备报表列表
	 */
	private void doPrepareReportList(HashMap<String, Long> f7IdMap) {
		//每次重新构建都先重置无权限复选框
		setCheckBoxNum(null);

		final List<DynamicObject> reportList = createReportList(f7IdMap, null, null);
		if (reportList == null || reportList.isEmpty()) {// 没有数据表的情况。
			return;
		}

		updateReportList(reportList, true);
	}

	private List<DynamicObject> updateReportList(List<DynamicObject> reportList, boolean isSetStatus) {
		// 设置流程名。
		setProcessName(reportList);

		// 归并下
		change2OriginalEntity(reportList);

		// 保存报表数据。
		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_reportlistentity");
		List<DynamicObject> dynamicObjects = new ArrayList<>(4 << 2);
		if (!reportList.isEmpty()) {
			int orm_maxobjects = 200000 >> 1;
			int fetchSize = orm_maxobjects;
			// Saves in batches of 100000 (200000 >> 1). For example, 250000 rows are saved as
			// 100000, 100000 and 50000. The loop then stops because fetchSize becomes 0 at pos ==
			// size, so an exact multiple never saves an empty batch.
			for (int pos = 0; pos <= reportList.size() && fetchSize > 0; pos += fetchSize) {
				fetchSize = orm_maxobjects;
				if (fetchSize > reportList.size() - pos) {
					fetchSize = reportList.size() - pos;
				}
				if (fetchSize > 0) {
					DynamicObject[] objects = (DynamicObject[]) BusinessDataWriter.save(dynamicObject.getDynamicObjectType(),
							reportList.subList(pos, pos + fetchSize).toArray(new DynamicObject[0]));
					// The saved objects are returned only when statuses are not being set.
					// Otherwise an empty list is returned.
					if (!isSetStatus) {
						dynamicObjects.addAll(Arrays.stream(objects).collect(Collectors.toList()));
					}
				}
			}
		}

		// 更新所有报表状态数据
		if (isSetStatus) {
			setAllReportStatus4Import(reportList);

			//设置无权限的复选框的值
			setCheckBoxNum(reportList);
		}

		return dynamicObjects;
	}

	private String getAddNewSelect() {
		// 多一个提交人列字段
		return ",sendbacker,sendbacktime,sendbacktimes,commitor,committime,committimes,firstcommittime,completer,completetime";
	}

	private Set<Long> getSelectedOrgIds(OrgTreeNode orgroot) {
		Set<Long> orgIds = new HashSet<>();
		Set<Long> orgIdsWithoutShareNode = new HashSet<>();
		getPermOrg(orgroot, orgIds, orgIdsWithoutShareNode);

		// 查找可编辑组织的 仅限表内模型需要实现组织切面查询
		if (isCM() || isRPT()) {
			Map<String, Integer> permMap = getCachePermMap();

			if (permMap != null) {
				// Orgs whose cached permission value is 3 are dropped. When no permission map is
				// cached, nothing is dropped.
				Set<Long> permOrgs = permMap.entrySet().stream().filter(x -> x.getValue() != 3)
						.map(x -> Long.valueOf(x.getKey())).collect(Collectors.toSet());
				orgIds.retainAll(permOrgs);
			}
		}
		// The permission filter is applied before the conversion to base members, so it compares
		// the tree's own member ids.
		orgIds = QueryMemberDetailsHelper.change2BaseMember(orgIds);
		return orgIds;
	}



	private List<Pair<String, String>> getDimensionPairList(boolean isEcCurrency) {
		List<Pair<String, String>> dimensionPairList = Lists.newArrayList(Pair.onePair("scenario", "bcm_scenemembertree"),
				Pair.onePair("year", "bcm_fymembertree"), Pair.onePair("period", "bcm_periodmembertree"));

		if (withoutOrgTree) {
			return dimensionPairList;
		}
		// 币别非外币的时候，不检查币别
		if (!isEcCurrency) {
			dimensionPairList.add(Pair.onePair("currency", "bcm_currencymembertree"));
		}
		return dimensionPairList;
	}

	/**
	 * 
	 * @param cycleTablesId 周期表的id
	 * @return 获取数据表id列表
	 */
	private Set<Long> getSelectTemplateIdSet(String cycleTablesId) {
		TabInfo tempTabInfo = getTabInfo(isCycleTablesView() ? "ctTabInfo" : "tempTabInfo");
		Set<Long> selectTemplateIdSet = getTemplateIds(
				cycleTablesId == null ? tempTabInfo.id + "" : cycleTablesId, true, false);
		// 非模型管理员也要过滤
		boolean modelManager = MemberPermHelper.isModelManager(getModelId());
		if (!modelManager) {
			// 是否无权限
			ArrayListMultimap<String, Long> map = PermClassEntityHelper
					.getPermissionMap("bcm_templateentity", String.valueOf(getModelId()), String.valueOf(getUserId()));
			// Ids under key "1" are removed from the selection. Model managers skip this check
			// entirely.
			List<Long> noPermIds = map.get("1");
			if (!CollectionUtils.isEmpty(noPermIds)&&selectTemplateIdSet!=null) {
					selectTemplateIdSet = selectTemplateIdSet.stream().filter(id -> !noPermIds.contains(id)).collect(Collectors.toSet());
					
			}
		}
		return selectTemplateIdSet;
	}

	// 将报表上的基础成员组织换回原始组织
	private void change2OriginalEntity(List<DynamicObject> reportList) {
		if (reportList == null || reportList.isEmpty()) {
			return;
		}
		Set<Long> originalOrgIds = getOrgRange();
		Map<Long, Long> mapIds = getEntityBaseMemberIds(originalOrgIds);
		Map<Long, Long> base2OrginalMap = new HashMap<>();
		// This inverts the map to base → original. If two originals share one base member, the
		// last one put wins.
		mapIds.entrySet().forEach(e -> base2OrginalMap.put(e.getValue(), e.getKey()));
		for (DynamicObject r : reportList) {
			// Rows can carry the entity either as a property or as a nested id, and either as an
			// object or as a plain id, so every form is handled.
			String field = r.getDataEntityType().getProperties().containsKey("entity") ? "entity" : "entity.id";
			boolean isDynaObject = r.get(field) instanceof DynamicObject;
			Long tmpId = isDynaObject ? r.getDynamicObject(field).getLong("id") : r.getLong(field);
			if (base2OrginalMap.containsKey(tmpId)) {
				if (isDynaObject) {
					r.getDynamicObject(field).set("id", base2OrginalMap.get(tmpId));
				} else {
					r.set(field, base2OrginalMap.get(tmpId));
				}
			}
		}
	}

	protected QFilter getReportTypeFilter() {
		// Rows with an empty report type count as normal reports.
		return new QFilter("reporttype", QCP.equals, ReportType.NORMAL.index)
				.or(new QFilter("reporttype", QCP.equals, ""));
	}

	private void setProcessName(List<DynamicObject> reportList) {
		Long modelId = this.getModelId();
		DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(modelId, "bcm_model", "reporttype");
		String reporttype = model.getString("reporttype");
		ApplicationTypeEnum enumByIndex = ApplicationTypeEnum.getEnumByIndex(reporttype);
		String appNum = enumByIndex.getAppnum();
		switch (appNum) {
		case "rpt":
			for (DynamicObject dynamicObject : reportList) {
				dynamicObject.set("process", ResManager.loadKDString("个别报表", "ReportListPlugin_14", "fi-bcm-formplugin", new Object[0]));
			}
			break;
		case "cm":
			Map<Long, Boolean> orgLeafInfo = queryOrgLeafInfo(getOrgRange());
			for (DynamicObject dyna : reportList) {
				// The containsKey check also keeps a missing entry from being unboxed as a null
				// Boolean. Orgs that are not leaves, or that are missing from the map, are named
				// as consolidated.
				if (orgLeafInfo.containsKey(dyna.getLong("entity")) && orgLeafInfo.get(dyna.getLong("entity"))) {
					dyna.set("process", ResManager.loadKDString("个别报表", "ReportListPlugin_14", "fi-bcm-formplugin", new Object[0]));
				} else {
					dyna.set("process", ResManager.loadKDString("合并报表", "ReportListPlugin_15", "fi-bcm-formplugin", new Object[0]));
				}
			}
			break;
		// Other application types leave the process field unchanged.
		default:
			break;
		}
	}

    /**
     * Walks the tree children first. Every node goes into orgIds, but nodes with the share storage
     * type are left out of orgIdsWithoutShareNode.
     */
    private void getPermOrg(OrgTreeNode orgroot, Set<Long> orgIds, Set<Long> orgIdsWithoutShareNode) {
        if (orgroot.getChildren() != null && orgroot.getChildren().size() > 0) {
            for (ITreeNode<Object> treeNode : orgroot.getChildren()) {
                getPermOrg((OrgTreeNode) treeNode, orgIds, orgIdsWithoutShareNode);
            }
        }

        orgIds.add(Long.valueOf(orgroot.getId()));
        if (!orgroot.getStoragetype().equals(StorageTypeEnum.SHARE.getOIndex())) {
            orgIdsWithoutShareNode.add(Long.valueOf(orgroot.getId()));
        }
    }

    /**
     * Returns true as soon as one view or page dimension member is outside the template's selected
     * range. The scenario dimension is checked only when the template is saved by dimension. The
     * selected F7 value must be non-null.
     */
    private boolean handleTemplateViewPageDim(List<Pair<String, String>> dimensionPairList, TemplateModel templateModel,
                                              boolean isNewModel) {
        for (int i = 0; i < dimensionPairList.size(); i++) {// 遍历视图维度、选用；
            if (templateModel.isSaveByDim()
                    || !DimEntityNumEnum.SCENARIO.getEntityNum().equals(dimensionPairList.get(i).p2)) {


                String f7Key = dimensionPairList.get(i).p1;
                DynamicObject dynamicObject = (DynamicObject) getModel().getValue(f7Key);//页面上选中的成员
                boolean isInnerRange = TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2, templateModel,
                        Long.valueOf(dynamicObject.getLong("id")));// 判断成员是否选用；
                // For new models, a year outside the range still counts as in range when the
                // CurrentYear or LastYear member is in range. Period uses CurrentPeriod and
                // LastPeriod in the same way.
                if (isNewModel && f7Key.equals("year")) {
                    if (!isInnerRange) {// 若没有取到值，取当前年与上一年
                        isInnerRange = TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2, templateModel,
                                getIdByNumber(dimensionPairList.get(i).p2, "CurrentYear", templateModel.getModelId()))
                                || TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2, templateModel,
                                getIdByNumber(dimensionPairList.get(i).p2, "LastYear", templateModel.getModelId()));

                    }
                } else if (isNewModel && f7Key.equals("period") && !isInnerRange) {
                    // 若没有取到值， 取当期与上期
                    isInnerRange = TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2, templateModel,
                            getIdByNumber(dimensionPairList.get(i).p2, "CurrentPeriod", templateModel.getModelId()))
                            || TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2, templateModel,
                            getIdByNumber(dimensionPairList.get(i).p2, "LastPeriod", templateModel.getModelId()));
                }
                if (!isInnerRange) {// 若有维度成员未被选用，则返回 true
                    return true;
                }
            }
        }

        return false;
    }

    /**
     *
     * 描述：批量查询单位节点是否为叶子节点信息
     */
    private Map<Long, Boolean> queryOrgLeafInfo(Set<Long> ids) {
        // The map holds the requested ids plus, for share nodes, the id of the node they copy
        // from. A copy-from id of 0 adds nothing.
        Map<Long, Boolean> leafInfo = new HashMap<>(ids.size());
        long copyFromId = 0;
        long modelId = ((DynamicObject) getModel().getValue("model")).getLong("id");
        for (Long id : ids) {
            IDNumberTreeNode node = MemberReader.findMemberById(
                    ((DynamicObject) getModel().getValue("model")).getLong("id"), "bcm_entitymembertree", id);
            leafInfo.put(id, node.isLeaf());
            // 共享记录取共享的真实节点信息
            if (node.isShare()) {
                copyFromId = node.getCopyfromId();
                if (copyFromId != 0) {
                    leafInfo.put(copyFromId,
                            MemberReader.findMemberById(modelId, "bcm_entitymembertree", copyFromId).isLeaf());
                }
            }

        }
        return leafInfo;
    }

    private Object getIdByNumber(String entity, String number, Long modelId) {

        // Cached per thread under the entity and number only, so repeated lookups in one request
        // skip the query.
        return ThreadCache.get("id:" + entity + "|" + number, () -> {
            DynamicObject at = BusinessDataServiceHelper.loadSingleFromCache(entity, "id",
                    new QFilter[] { new QFilter("number", "=", number),
                            new QFilter("model", "=", modelId) });
            return at.getLong("id");
        });
    }


    /**
     * 设置复选框里的数量
     */
    private void setCheckBoxNum(List<DynamicObject> reportList) {
        // Counts are taken before filtering, so each label shows the total for its status even
        // when that status is unchecked. The checkbox state is cached after the list is filtered.
        setReportStatusCheckboxCount(reportList);
        removeNotInCheckboxs(reportList);
        cacheCheckBox();
    }

    private Map<Long, Set<Long>> getDistributeMapFromCacheNew(Object modelId, Set<Long> selectTemplateIdSet,
                                                              Set<Long> orgRangeBsaeMembers) {
        return TemplateRangeService.getTemplate2OrgMapOfDispense(Long.valueOf(modelId.toString()), selectTemplateIdSet,
                orgRangeBsaeMembers);
    }

    private void cacheCheckBox() {
        List<String> boxstatus = new ArrayList<>();
        for (ReportStatusEnum rse : ReportStatusEnum.values()) {
            String key = "box_" + rse.number();
            DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
            IDataEntityProperty iDataEntityProperty = properties.get(key);
            if (iDataEntityProperty != null) {
                Object value = this.getModel().getValue(key);
                if ((Boolean) value) {
                    boxstatus.add(rse.status());
                }
            }
        }
        // The page cache holds the status values as they are, not upper-cased as in
        // getCheckboxStatus.
        this.getPageCache().put("reportstatus", SerializationUtils.toJsonString(boxstatus));
    }

    /**
     * 移除当前复选框中没有被勾选的状态
     */
    private void removeNotInCheckboxs(List<DynamicObject> reportList) {
        List<String> statusCheckbox = getCheckboxStatus();
        if (reportList != null) {
            // Both sides are upper-cased with Locale.ENGLISH, so the match does not depend on the
            // server's default locale.
            reportList.removeIf(obj -> !statusCheckbox.contains(obj.getString("reportstatus").toUpperCase(Locale.ENGLISH)));
        }
    }

    /**
     * 获取所有被勾选的状态
     */
    private List<String> getCheckboxStatus() {
        List<String> statusCheckbox = new ArrayList<>();
        // The "all" box overrides the individual boxes.
        if ((Boolean) this.getModel().getValue("box_all")) { // 全选
            for (ReportStatusEnum reportStatusEnum : ReportStatusEnum.values()) {
                statusCheckbox.add(reportStatusEnum.status().toUpperCase(Locale.ENGLISH));
            }
            return statusCheckbox;
        }
        // 逐个复选框判断勾选状态
        for (ReportStatusEnum reportStatusEnum : ReportStatusEnum.values()) {
            String key = "box_" + reportStatusEnum.number();
            DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
            IDataEntityProperty iDataEntityProperty = properties.get(key);
            // A status with no box field on this form is never added, so its reports are dropped
            // unless "all" is checked.
            if (iDataEntityProperty != null) {
                Object value = this.getModel().getValue(key);
                if ((Boolean) value) {
                    statusCheckbox.add(reportStatusEnum.status().toUpperCase(Locale.ENGLISH));
                }
            }
        }
        return statusCheckbox;
    }

    /**
     * 设置复选框里的数量
     */
    private void setReportStatusCheckboxCount(List<DynamicObject> reportList) {
        Map<ReportStatusEnum, Integer> statusCountMap = new HashMap<>(16);
        // Every status starts at 0 so each label is rewritten, even for statuses with no reports.
        for (ReportStatusEnum reportStatusEnum : ReportStatusEnum.values()) {
            statusCountMap.put(reportStatusEnum, 0);
        }
        if (reportList != null) {
            for (DynamicObject dynamicObject : reportList) {
                ReportStatusEnum key = ReportStatusEnum.getStatusEnumBy(dynamicObject.getString("reportstatus"));
                statusCountMap.put(key, statusCountMap.get(key) + 1);
            }
            this.setCount("lab_all", reportList.size());
        } else {

            this.setCount("lab_all", 0);//如果为0需要设置否则不显示
        }

        setStatusCountLabel(statusCountMap);
    }

    /**
     * 设置每个状态前面的数量
     */
    private void setStatusCountLabel(Map<ReportStatusEnum, Integer> statusCountMap) {
        for (Map.Entry<ReportStatusEnum, Integer> entry : statusCountMap.entrySet()) {
            this.setCount("lab_" + entry.getKey().number(), entry.getValue());
        }
    }

    private void setCount(String labelName, int count) {
        Label lab = this.getControl(labelName);
        if (lab != null) {
            // The count is shown in full-width parentheses, e.g. "（3）".
            lab.setText("（" + count + "）");
        }
    }

    private Boolean doByCurrency(HashMap<String, Long> F7idMap, DynamicObjectCollection reportColls,
                                 Long entityId, TemplateModel templatemodel, Map<String, Boolean> iscurrencyinner,
                                 Map<Long, DynamicObject> org_curr, Long defCpId) {
        // An entity with no currency in org_curr returns false and leaves reportColls unchanged.
        if (!org_curr.containsKey(entityId)) {
            return false;
        }
        long definiteCurrencyId = org_curr.get(entityId).getLong("id");
        // 移除当前单位下币种与该单位币种不一致的报表
        Iterator<DynamicObject> iterator = reportColls.iterator();
        // Only this entity's reports are checked. Any whose currency differs from the entity's
        // currency are removed from the shared collection.
        while (iterator.hasNext()) {
            DynamicObject reportDynaObj = iterator.next();
            if (reportDynaObj.getLong("entity") != entityId) {
                continue;
            }
            long reportCurrencyId = reportDynaObj.getLong("currency");
            if (definiteCurrencyId == reportCurrencyId) {
                continue;
            }
            iterator.remove();

        }
        String currencyNum = org_curr.get(entityId).getString("number");
        Boolean isCurrencyInTemplateInnerRange = iscurrencyinner.get(currencyNum);

        // The result is memoized by currency number, so later entities with the same currency skip
        // the range checks. The currency counts as in range if either check passes.
        if (null == isCurrencyInTemplateInnerRange) {
            isCurrencyInTemplateInnerRange = TemplateRangeService.isInnerRangeNotAnalyCY("bcm_currencymembertree",
                    templatemodel, definiteCurrencyId, defCpId);
            // 本币判断
            isCurrencyInTemplateInnerRange = isCurrencyInTemplateInnerRange || TemplateRangeService.isInnerRange("bcm_currencymembertree",
                    templatemodel, definiteCurrencyId, defCpId);


            iscurrencyinner.put(currencyNum, isCurrencyInTemplateInnerRange);
        }
        return isCurrencyInTemplateInnerRange;
    }

    private void getReportList(HashMap<String, Long> F7idMap, Long entityId, Long templateid, Long group,
                               DynamicObjectCollection reportColls, List<DynamicObject> reportList,
                               Map<String, Pair<Integer, Integer>> statusMap, Map<Long, DynamicObject> orgmap,
                               boolean isEcCurrency, boolean fromCompiling, Map<Long, Long> existSource2Right,
                               Map<Long, Long> tmpId2FirVerTmpIdMap) {
        F7idMap = getF7id(F7idMap);
        // Unresolved F7 ids or an empty org map add no row at all.
        if (F7idMap == null || orgmap == null || orgmap.isEmpty()) return;
        boolean hasReport = false;
        DynamicObject reportListObject = BusinessDataServiceHelper.newDynamicObject("bcm_reportlistentity");// 构造报表对象
        reportListObject.set("groupid", gainGroupId());
        reportListObject.set("model", F7idMap.get("modelf7id"));
        reportListObject.set("scene", F7idMap.get("scenariof7id"));
        reportListObject.set("fyear", F7idMap.get("yearf7id"));
        reportListObject.set("period", F7idMap.get("periodf7id"));
        reportListObject.set("currency", F7idMap.get("currencyf7id"));
        reportListObject.set("description", ResManager.loadKDString("注释", "ReportListPlugin_105", "fi-bcm-formplugin"));// 赋注释
        Iterator<DynamicObject> iterator = reportColls.iterator();
        while (iterator.hasNext()) {
            DynamicObject reportObject = iterator.next();

            // && binds tighter than ||, so a report is skipped when both its template and its
            // template group differ, or when its entity differs. A group match alone is enough to
            // take the report.
            if (templateid != reportObject.getLong("template") && group != reportObject.getLong("template.group")
					|| !entityId.equals(reportObject.getLong("entity"))) {
                continue;
            }
            hasReport = true;
            reportListObject.set("report", reportObject.getLong("id"));
            reportListObject.set("entity", reportObject.getLong("entity"));
            reportListObject.set("reportstatus", reportObject.getString("reportstatus"));
            reportListObject.set("creator", getUserId());
            reportListObject.set("createtime", new Date());
            reportListObject.set("modifier", reportObject.getLong("modifier"));
            reportListObject.set("modifytime", reportObject.get("modifytime"));
            reportListObject.set("sendbacker", reportObject.get("sendbacker"));
            reportListObject.set("sendbacktime", reportObject.get("sendbacktime"));
            reportListObject.set("sendbacktimes", reportObject.get("sendbacktimes"));
            reportListObject.set("commitor", reportObject.get("commitor"));
            reportListObject.set("committime", reportObject.get("committime"));
            reportListObject.set("committimes", reportObject.get("committimes"));
            reportListObject.set("firstcommittime", reportObject.get("firstcommittime"));
            reportListObject.set("completetime", reportObject.get("completetime"));
            reportListObject.set("completer", reportObject.get("completer"));
            reportListObject.set("template", reportObject.getLong("template"));
            // The matched report is removed so that a later call for another template of the same
            // group and entity cannot pick it up again. break means at most one report is taken
            // per call.
            iterator.remove();// 把拿到值的报表从列表中主动删除
            break;
        }
        // With no matching report, a placeholder row with status UNWEAVE and a null report is
        // listed instead. Its template is the mapped id from existSource2Right when there is one.
        if (!hasReport) {
            reportListObject.set("report", null);
            reportListObject.set("entity", entityId);
            reportListObject.set("reportstatus", ReportStatusEnum.UNWEAVE.status());
            reportListObject.set("creator", getUserId());
            reportListObject.set("createtime", new Date());
            reportListObject.set("template", existSource2Right.get(templateid) !=  null ? existSource2Right.get(templateid) : templateid);
        }
        // When isEcCurrency is set, the entity's own currency id replaces the selected one. isEC
        // is also true when the selected currency equals the entity's currency, e.g. selected 10
        // and entity currency 10.
        long curid = F7idMap.get("currencyf7id");
        if (isEcCurrency) {
            curid = orgmap.get(entityId).getLong("id");
        }
        boolean isEC = isEcCurrency;
        if (orgmap.get(entityId) != null) {
            isEC = isEcCurrency || (curid == orgmap.get(entityId).getLong("id"));
        }
        // Without a consolidation scheme, the id "0" is passed to the check service.
        String cslSchemeId = getModel().getValue("cslscheme") == null ? "0" : ((DynamicObject) getModel().getValue("cslscheme")).getString("id");
        // The template id is mapped to its first version id before the status lookup.
        Pair<Integer, Integer> status = ChkCheckServiceHelper.getStatus(cslSchemeId, reportListObject.getString("entity"), tmpId2FirVerTmpIdMap.get(reportListObject.getLong("template")),
				String.valueOf(curid), statusMap, isEC);

        reportListObject.set("checkresult", status.p1);
        reportListObject.set("chkresult", status.p2);
        reportList.add(reportListObject);// 把自定义的报表对象放到集合中缓存
    }

    /**
     * 得到已分配报表列表-分配范围改变
     */
    private void getDeleteDistributionReportList(HashMap<String, Long> F7idMap, Set<Long> selecttemplateidList,
                                                 Set<Long> selectentityidSet, DynamicObjectCollection reportColls,
                                                 List<DynamicObject> reportList) {
        // On the template tab, rows are limited to the selected templates. On the entity tab, they
        // are limited to the selected entities. On any other tab, every report is listed.
        String currentTab = this.getPageCache().get("tabSelected");
        for (DynamicObject reportObject : reportColls) {
            if ("tabpageap_template".equals(currentTab)) {
                if (!selecttemplateidList.contains(reportObject.get("template")))
                    continue;
            } else if ("tabpageap_entity".equals(currentTab)) {
                if (!selectentityidSet.contains(reportObject.getLong("entity")))
                    continue;
            }

            DynamicObject reportListObject = BusinessDataServiceHelper.newDynamicObject("bcm_reportlistentity");// 构造报表对象
            reportListObject.set("groupid", gainGroupId());
            reportListObject.set("template", reportObject.getLong("template"));
            F7idMap = getF7id(F7idMap);
            if (F7idMap != null) {
                reportListObject.set("model", F7idMap.get("modelf7id"));
                reportListObject.set("scene", F7idMap.get("scenariof7id"));
                reportListObject.set("fyear", F7idMap.get("yearf7id"));
                reportListObject.set("period", F7idMap.get("periodf7id"));
                reportListObject.set("currency", F7idMap.get("currencyf7id"));
            }
            reportListObject.set("report", reportObject.getLong("id"));
            reportListObject.set("entity", reportObject.getLong("entity"));
            reportListObject.set("reportstatus", reportObject.getString("reportstatus"));

            reportListObject.set("modifier", reportObject.getLong("modifier"));
            reportListObject.set("modifytime", reportObject.get("modifytime"));
            reportList.add(reportListObject);// 把自定义的报表对象放到集合中缓存
        }
    }



    private void doRefreshBillList(QFilter filter) {
        BillList billList = this.getView().getControl("billlistap");
        billList.clearSelection();
        // Stored selected keys are cleared along with the list selection.
        this.getPageCache().put("PKS", null);
        List<String> checkBoxStatus = this.getCheckboxStatus();
        // The list shows only the checked statuses, compared in upper case.
        filter.and(new QFilter("reportstatus", "in", checkBoxStatus));
        billList.setFilter(filter);
        billList.setOrderBy("entity.longnumber,template.number,template.templatecatalog.longnumber, template.createtime");
        billList.refresh();
        // Copy is disabled because the selection was just cleared.
        this.getView().setEnable(Boolean.FALSE, new String[] { "baritemap_copy" });
    }

    private boolean isSelectEntityTab() {
        return "tabpageap_entity".equals(this.getPageCache().get("tabSelected"));
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Report list rows are deleted before the base close handling runs.
        doDeleteReportList();
        super.beforeClosed(e);
    }

    @SDKMark(description = "")
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Selected primary keys are collected and cached under "PKS" before any other check, so
        // the cache holds the current selection even when a later branch returns early.
        BillList billList = getControl("billlistap");
        ListSelectedRowCollection coll = billList.getSelectedRows();
        Object[] PKS = new Object[coll.size()];
        for (int i = 0; i < coll.size(); i++) {
            ListSelectedRow row = coll.get(i);
            PKS[i] = row.getPrimaryKeyValue();
        }
        getPageCache().put("PKS", ObjectSerialUtil.toByteSerialized(PKS));

        // Exit and refresh skip checkmodel(), so they still work without a usable model selection.
        if (!"baritemap_exit".equals(itemKey) && !"baritemap_refresh".equals(itemKey)) {
            checkmodel();
        }
        // With model parameter CM012 on, the listed keys first check the period status of the
        // selected org for the chosen scenario, year and period. A closed or unopened period shows
        // a tip and returns before the switch, so none of these actions run.
        if (ConfigServiceHelper.getBoolParam(getModelId(), "CM012")) {
            List<String> itemKeys = Lists.newArrayList("baritemap_ok", "baritemap_cancel", "baritemap_submit", "baritemap_return", "baritemap_checkup", "btn_delete", "btn_convert", "btn_ybcarried", "btn_copyhis", "onekeymerge", "baritemap_copy",
                    "btn_report_merge");
            if (itemKeys.contains(itemKey)) {
                DynamicObject orgObject = getSelectedEntity();
                String orgNumber = orgObject.getString("number");
                long yearid = ((DynamicObject) getModel().getValue("year")).getLong("id");
                long periodid = ((DynamicObject) getModel().getValue("period")).getLong("id");
                long scenarioid = ((DynamicObject) getModel().getValue("scenario")).getLong("id");
                if (!checkPeriodStatus(getModelId(), orgNumber, scenarioid, yearid, periodid, "datastatus")) {
                    getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "ReportListPlugin_16", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
            }
        }
        switch (itemKey) {
            case "btn_start_rpa":
                startRpa();
                break;
            case "btn_rpa_log":
                rpaLog();
                break;
            case "baritemap_viewdes":
                break;
            // Clears the cached distribute map and list before rebuilding. With no cached tab, the
            // entity tab is used as the current one. It returns instead of breaking, and nothing
            // follows the switch either way.
            case "baritemap_refresh": {
                getPageCache().remove("distributemap");
                String currentTab = this.getPageCache().get("tabSelected");
                refreshCommonDim();
                refreshNoSelectedTabTreeCache(StringUtil.isEmptyString(currentTab) ? "tabpageap_entity" : currentTab);
                refreshTree(null);
                getPageCache().remove("llist");
                refreshBillList(getF7id(null));
                return;
            }
            case "btn_delete":
                actionDelete();
                break;
            case "btn_convert":
                actionCovertAsAllInOne();
                break;
            case "btn_ybcarried":
                actionYbCarried();
                break;
            case "btn_copyhis":
                actionCopyHis();
                break;
            case "baritemap_report":
                actionResult();
                break;
            case "baritemap_checkup":
                // Template selection here depends on checkSelected(), while commitall and report
                // merge always pass true. A null or empty result ends the click.
                DynamicObject[] selectTemplate = getSelectTemplates(checkSelected());
                if (selectTemplate == null || selectTemplate.length == 0) {
                    return;
                }
                actionCheckUp();
                break;
            case "commitall":
                DynamicObject[] arr = getSelectTemplates(true);
                if (ArrayUtils.isEmpty(arr)) {
                    return;
                }
                // The selected templates are kept in the page cache as a JSON list under
                // "selectTemplates".
                getPageCache().put("selectTemplates", SerializationUtils.toJsonString(Arrays.asList(arr)));
                break;
            case "btn_batchprint":
            case "btn_batchexport":
                showMultiBatchExportView(itemKey);
                break;
            case "btn_olapdataimport":
                openOlapDataImportDataPage();
                break;
            case "baritemap1":
                openMultiPeriodReport();
                break;
            case "btn_rpadataimport":
                // Runs the same refresh sequence as baritemap_refresh before opening the RPA
                // import dialog.
                getPageCache().remove("distributemap");
                String rpadataimport = this.getPageCache().get("tabSelected");
                refreshCommonDim();
                refreshNoSelectedTabTreeCache(StringUtil.isEmptyString(rpadataimport) ? "tabpageap_entity" : rpadataimport);
                refreshTree(null);
                getPageCache().remove("llist");
                refreshBillList(getF7id(null));
                openRpaDataImport();
                break;
            case "btn_openexcel":
                DynamicObject[] selectTemplates = getSelectTemplates(checkSelected());
                if (selectTemplates == null || selectTemplates.length == 0) {
                    return;
                }
                getView().showTipNotification(ResManager.loadKDString("请确保已安装WPS或Office和最新版本的EPM客户端，如无法打开请联系系统管理员。", "ReportListPlugin_90", "fi-bcm-formplugin", new Object[0]));
                // Only each selected row's template.id goes to the EPM report object. The tip is
                // shown before the download starts.
                List<Long> selectTemplateIds = Arrays.stream(selectTemplates).map(dynamicObject -> dynamicObject.getLong("template.id")).collect(Collectors.toList());
                JSONObject reportObject = getEPMReportObject(selectTemplateIds);
                String epmUrl = EPMUtils.getEPMUrl(getApplicationType().index, getModelId(), reportObject);
                getView().download(epmUrl);
                break;
            case "btn_elicit_data":
                getView().invokeOperation("exportlist");
                break;
            case "cycletable_view":
            case "template_view":
                boolean flag;
                if ("cycletable_view".equals(itemKey)) {
                    getView().setVisible(false, new String[]{"baritemap_checkup", "btn_delete", "btn_convert", "btn_copyhis", "importandexport", "onekeymerge", "btn_batchprint", "btn_batchexport", "baritemap1", "btn_openexcel", "initperiodlist"});
                    getView().setVisible(true, new String[]{"template_view"});
                    getView().setVisible(false, new String[]{"cycletable_view"});
                } else {
                    getView().setVisible(false, new String[]{"template_view"});
                    getView().setVisible(true, new String[]{"cycletable_view"});
                    getView().setVisible(true, new String[]{"baritemap_checkup", "btn_delete", "btn_convert", "btn_copyhis", "importandexport", "onekeymerge", "btn_batchprint", "btn_batchexport", "baritemap1", "btn_openexcel", "initperiodlist"});
                }
                if (isFromReportQuery()) {
                    getView().setVisible(false, new String[]{"btn_rpadataimport", "btn_copyhis", "btn_report_merge", "baritemap_ok", "baritemap_cancel", "baritemap_submit", "baritemap_return", "btn_delete", "btn_convert", "initperiodlist"});
                }
                // Stores the negation of the current isCycleTablesView() result under
                // is_cycletables_view_key, and flag is read only after this put.
                getPageCache().put("is_cycletables_view_key", Boolean.toString((!isCycleTablesView())));
                flag = isCycleTablesView();
                String currentTab = this.getPageCache().get("tabSelected");
                if (flag) {
                    this.getView().setVisible(true, new String[]{"tabpageap_cycletables"});
                    this.getView().setVisible(false, new String[]{"tabpageap_template"});
                } else {
                    this.getView().setVisible(true, new String[]{"tabpageap_template"});
                    this.getView().setVisible(false, new String[]{"tabpageap_cycletables"});
                }
                // The tab is switched programmatically only when the entity tab is not the current
                // one. "isnotips" is set for that span and removed once the tree and list are
                // refreshed.
                boolean isNoEntityTab = !"tabpageap_entity".equals(currentTab);
                if (isNoEntityTab) {
                    getPageCache().put("isnotips", "true");
                    Tab tab = this.getControl("tabap");
                    tab.selectTab(flag ? "tabpageap_cycletables" : "tabpageap_template");
                    tab.activeTab(flag ? "tabpageap_cycletables" : "tabpageap_template");
                }
                AbstractTreeNode<Object> treeNode = buildTreeCache(flag ? "tabpageap_cycletables" : "tabpageap_template");
                if (treeNode != null) {
                    cacheTabInfo(treeNode, flag ? "tabpageap_cycletables" : "tabpageap_template");
                }
                // Tab info is refreshed only when staying on the entity tab, since the other
                // branch has already selected and activated the target tab.
                if ("tabpageap_entity".equals(currentTab)) {
                    refreshTabInfo(currentTab);
                }
                this.refreshTree(getModelId());
                refreshBillList(getF7id(null));
                if (isNoEntityTab) {
                    getPageCache().remove("isnotips");
                }
                break;
            case "initperiodlist":
                openPeriodList();
                break;
            case "btn_report_merge":
                // The merge-control permission check runs only when isCM() is true. Templates are
                // then required and the merge task is built from the current model, scenario,
                // year, period and selected org.
                if (isCM()) {
                    doCheckPermission("bcm_mergecontrollist", "13X5UC=DY6XF");
                }
                DynamicObject[] templates = getSelectTemplates(true);
                if (templates == null || templates.length == 0) return;
                DynamicObject model = (DynamicObject) getModel().getValue("model");
                DynamicObject scene = (DynamicObject) getModel().getValue("scenario");
                DynamicObject year = (DynamicObject) getModel().getValue("year");
                DynamicObject period = (DynamicObject) getModel().getValue("period");
                DynamicObject org = getSelectedEntity();
                ExecuteContext executeContext = ReportMergeTaskHelper.getReportListCslExecuteContext(model, scene, year, period, org);
                executeContext.setReports(templates);
                ReportMergeTaskHelper.createTask(this, executeContext);
                break;
            case "btn_floating_area_defaults":
                showFloatingAreaDefaultsView();
                break;
            // submit/return not handled here fall through to the generic status handling
            case "baritemap_submit":
                if (actionCommitOrSendback(coll, PKS, "commit_callback")) break;
            case "baritemap_return":
                if (actionCommitOrSendback(coll, PKS, "sendback_callback")) break;
            default:
                dealLogMessage();
                templatesStatusClickEvent(itemKey, null);
        }


    }

    private void rpaLog(){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_rpaschemetasklist");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCustomParam("billFormId", "bcm_rpaschemetasklist");
        // Opened in a new main tab aimed at "_submaintab_". The model id comes from the model F7
        // selection, not from getModelId().
        formShowParameter.setCaption(ResManager.loadKDString("执行日志",
                "ISRpaSchemeListPlugin_19", "fi-bcm-formplugin", new Object[0]));
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter
                .setCustomParam("model", UserSelectUtil.getF7SelectId(this.getView(), "model"));
        formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
        this.getView().showForm(formShowParameter);
    }

    private void startRpa() {
        // Each id stays 0 when its dimension is not selected, so the parameter form always
        // receives a Long value.
        Long year = 0L;
        Long period = 0L;
        Long sceneod = 0L;
        DynamicObject yearDo = ((DynamicObject) this.getModel().getValue("year"));
        DynamicObject periodDo = ((DynamicObject) this.getModel().getValue("period"));
        DynamicObject sceneDo = ((DynamicObject) this.getModel().getValue("scenario"));
        if(yearDo!=null){
            year = yearDo.getLong("id");
        }
        if(periodDo!=null){
            period = periodDo.getLong("id");
        }
        if(sceneDo!=null){
            sceneod = sceneDo.getLong("id");
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setParentPageId(getView().getPageId());

        formShowParameter.setFormId("bcm_isrpaexecuteparam");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        formShowParameter.setCustomParam("actionType", "reportPage");
        formShowParameter.setCustomParam("pageYear", year);
        formShowParameter.setCustomParam("pagePeriod",period);
        formShowParameter.setCustomParam("pageSceneod", sceneod);

        // The dialog result comes back to this plugin under the callback key "rpaexecuteparam".
        CloseCallBack closeCallBack = new CloseCallBack(this, "rpaexecuteparam");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    private void showFloatingAreaDefaultsView() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_report_float_defaults");
        param.getOpenStyle().setShowType(ShowType.Modal);
        // A root page id is set only when this view has a parent view.
        if (getView().getParentView() != null) {
            param.setRootPageId(getView().getParentView().getPageId());
        }
        param.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
        param.setCaption(ResManager.loadKDString("浮动区域显示默认设置", "ReportListPlugin_110", "fi-bcm-formplugin", new Object[0]));
        // Closing the defaults dialog returns to this plugin under the "refresh" callback key.
        CloseCallBack closeCallBack = new CloseCallBack(this, "refresh");
        param.setCloseCallBack(closeCallBack);
        getView().showForm(param);
    }


    /**
     * Handles submit or return directly only when model parameter CM037 is on and exactly one row
     * is selected. In the cycle-tables view it also requires that cycle-table status is not shown.
     * It returns true only after acting, so false leaves the click to the code that follows the
     * call.
     */
    private boolean actionCommitOrSendback(ListSelectedRowCollection coll, Object[] PKS, String actionId) {
        if (ConfigServiceHelper.getBoolParam(getModelId(), "CM037") && coll.size() == 1) {
            if (!(isCycleTablesView())) {
                actionCommitOrCallback(actionId, PKS);
                dealLogMessage();
                return true;
            } else if (!isShowCTStatus()) {
                actionCommitOrCallback(actionId, PKS);
                dealLogMessage();
                return true;
            }
        }
        return false;

    }


    /**
     * A failure while loading the log message map is only logged. logMessageMap is static, so it
     * keeps its previous value, which every instance of this plugin shares.
     */
    private void dealLogMessage(){
        try {
            logMessageMap = getlogMessageMap();
        } catch (Exception e) {
            logger.error(e);
        }

    }

    private JSONObject getEPMReportObject(List<Long> selectTemplateIds) {
        // The org comes from the cached entity tree selection, not from getSelectedEntity().
        Long orgId = LongUtil.toLong(getPageCache().get("entityselectedNodeId"));
        DynamicObject scenarioDy = ((DynamicObject) this.getModel().getValue("scenario"));
        DynamicObject yearDy = ((DynamicObject) this.getModel().getValue("year"));
        DynamicObject periodDy = (DynamicObject) this.getModel().getValue("period");
        DynamicObject currencyDy = (DynamicObject) this.getModel().getValue("currency");
        JSONObject reportObject = new JSONObject();
        reportObject.put("ReportIds", selectTemplateIds);
        reportObject.put("EntityId", orgId);
        reportObject.put("YearId", yearDy.getLong("id"));
        reportObject.put("PeriodId", periodDy.getLong("id"));
        reportObject.put("CurrencyId", currencyDy.getLong("id"));
        reportObject.put("ScenarioId", scenarioDy.getLong("id"));
        // ReportFormType is 0 when this list was opened from report query and 1 otherwise.
        reportObject.put("ReportFormType", isFromReportQuery() ? 0 : 1);
        return reportObject;
    }

    private void openPeriodList() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_initperiodlist");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(showParameter);
    }

    private void openRpaDataImport() {
        DynamicObject sceneDy = ((DynamicObject) this.getModel().getValue("scenario"));

        DynamicObject yearDy = (DynamicObject) this.getModel().getValue("year");
        DynamicObject periodDy = (DynamicObject) this.getModel().getValue("period");
        DynamicObject cyDy = (DynamicObject) this.getModel().getValue("currency");
        DynamicObject cslschemeDy = (DynamicObject) this.getModel().getValue("cslscheme");

        DynamicObject modelDy = (DynamicObject) this.getModel().getValue("model");

        // The scenario is required. A missing one aborts with a business exception before any org
        // lookup.
        if (sceneDy == null) {
            throw new KDBizException(ResManager.loadKDString("请选择情景", "ReportListPlugin_20", "fi-bcm-formplugin", new Object[0]));

        }
        DynamicObject orgDy = this.getSelectedEntity();

        // The org must be selected and must not be the "Entity" member itself. The null test comes
        // first so getString is never called on null.
        if (orgDy == null || orgDy.getString("number").equals("Entity")) {
            throw new KDBizException(ResManager.loadKDString("请选择具体组织", "ReportListPlugin_21", "fi-bcm-formplugin", new Object[0]));
        }

        // The period, org member permission and merge flow-status checks run in this order before
        // the import form is built.
        handlePeriodManager(modelDy, orgDy, sceneDy, yearDy, periodDy);
        checkOrgMemberPerm(modelDy.getLong("id"), orgDy.getLong("id"));
        checkMergeECFlowstatusOfOrg(modelDy.getLong("id"), orgDy, sceneDy, yearDy, periodDy, cyDy);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_rpadataimport");

        showParameter.setCustomParam("modelId", modelDy.getLong("id"));
        showParameter.setCustomParam("modelNum", modelDy.getString("number"));

        showParameter.setCustomParam("scenarioId", sceneDy.getLong("id"));
        showParameter.setCustomParam("scenarioNum", sceneDy.getString("number"));

        showParameter.setCustomParam("yearId", yearDy.getLong("id"));

        showParameter.setCustomParam("yearNum", yearDy.getString("number"));
        showParameter.setCustomParam("periodId", periodDy.getLong("id"));
        showParameter.setCustomParam("periodNum", periodDy.getString("number"));
        showParameter.setCustomParam("currencyId", cyDy.getLong("id"));
        showParameter.setCustomParam("currencyNum", cyDy.getString("number"));

        showParameter.setCustomParam("entityId", orgDy.getLong("id"));
        showParameter.setCustomParam("entityNum", orgDy.getString("number"));

        showParameter.setCustomParam("cslschemeId", cslschemeDy.getLong("id"));
        showParameter.setCustomParam("cslschemeNum", cslschemeDy.getString("number"));
        showParameter.setCustomParam("all4Import", this.getPageCache().get("all4Import"));

        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The import form opens in add-new status. Its close callback is created without a target
        // plugin or action key.
        showParameter.setStatus(OperationStatus.ADDNEW);
        CloseCallBack closeCallBack = new CloseCallBack();
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);

    }


	private void checkMergeECFlowstatusOfOrg(long modelId, DynamicObject orgDy, DynamicObject sceneDy, DynamicObject yearDy, DynamicObject periodDy, DynamicObject cyDy) {
		// All four members are required before the merge-flow lookup runs.
		if (sceneDy == null || yearDy == null || periodDy == null || cyDy == null) {
			throw new KDBizException(ResManager.loadKDString("情景,财年,期间,币别为必选", "ReportListPlugin_87", "fi-bcm-formplugin", new Object[0]));
		}
		Pair<Long, String> entityPair = Pair.onePair(orgDy.getLong("id"), orgDy.getString("number"));
		Pair<Long, String> scene = Pair.onePair(sceneDy.getLong("id"), sceneDy.getString("number"));
		Pair<Long, String> periodPair = Pair.onePair(periodDy.getLong("id"), periodDy.getString("number"));
		Pair<Long, String> yearPair = Pair.onePair(yearDy.getLong("id"), yearDy.getString("number"));

		// Only this one org is queried, so any returned id means it is blocked for import.
		Set<Long> orgSet = IntegrationUtil.getMergeECFlowstatusOfOrgs(modelId, scene.p1, yearPair.p1, periodPair.p1, new Long[]{entityPair.p1});
		if (orgSet.size() > 0) {
			throw new KDBizException(ResManager.loadKDString("当前组织报表的智能合并默认币流程已提升、已提交或已归档，不能执行导入。", "ReportListPlugin_22", "fi-bcm-formplugin", new Object[0]));
		}
	}


	/**
	 * Users whose limited model list contains this model skip the per-org check. Everyone else
	 * needs write permission on the org in the model's entity dimension.
	 */
	private void checkOrgMemberPerm(Long modelId, Long orgId) {
		Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
		if (modelIds.contains(modelId)) {
			return;
		}
		long orgDimId = DimensionServiceHelper.getIdByNum("bcm_dimension", modelId, DimEntityNumEnum.ENTITY.getNumber());
		Set<Long> writePermissionIds = MemberPermHelper.getWritePermissionIds("bcm_entitymembertree", orgDimId, modelId);
		if (!writePermissionIds.contains(orgId)) {
			throw new KDBizException(ResManager.loadKDString("当前用户无此组织数据写入权限，不能执行导入。", "ReportListPlugin_23", "fi-bcm-formplugin", new Object[0]));
		}
	}


	private void handlePeriodManager(DynamicObject modelDy, DynamicObject orgDy, DynamicObject sceneDy, DynamicObject yearDy, DynamicObject periodDy) {
		// The period status check runs only when model parameter CM012 is on. It uses the org
		// number but the scene, year and period ids.
		boolean periodManage = ConfigServiceHelper.getBoolParam(modelDy.getLong("id"), "CM012");
		if (periodManage) {
			Pair<Long, String> entityPair = Pair.onePair(orgDy.getLong("id"), orgDy.getString("number"));
			Pair<Long, String> scene = Pair.onePair(sceneDy.getLong("id"), sceneDy.getString("number"));
			Pair<Long, String> periodPair = Pair.onePair(periodDy.getLong("id"), periodDy.getString("number"));
			Pair<Long, String> yearPair = Pair.onePair(yearDy.getLong("id"), yearDy.getString("number"));
			boolean dataStatus = PeriodSettingHelper.checkPeriodStatus(modelDy.getLong("id"), entityPair.p2, scene.p1, yearPair.p1, periodPair.p1, "datastatus");
			if (!dataStatus) {
				throw new KDBizException(ResManager.loadKDString("当前组织数据期间未开启或已关闭，无法进行操作。", "ReportListPlugin_24", "fi-bcm-formplugin", new Object[0]));
			}
		}
	}


	@Override
	public Set<Long> unionPermEntityIds() {
		// The result holds at most the one entity node selected in the tree, and is empty when
		// none is selected.
		String entityId = getPageCache().get("entityselectedNodeId");
		if (StringUtils.isEmpty(entityId)) {
			return Collections.emptySet();
		}
		Set<Long> entityIds = new HashSet<>(1);
		entityIds.add(Long.valueOf(entityId));
		return entityIds;
	}


	private void openMultiPeriodReport() {
		if (!checkSelected()) {
			return;
		}
		BasedataEditSingleMemberF7 periodF7 = (BasedataEditSingleMemberF7) getControl("period");
		List<QFilter> qFilters = null;
		// The scenario on the period F7's own model wins, and the form's scenario is the fallback.
		DynamicObject scenarioDy = (DynamicObject) periodF7.getModel().getValue(scenario);
		if (scenarioDy == null) {
			scenarioDy = (DynamicObject) getValue(scenario);
		}
		QFilter filter = DimensionServiceHelper.getFilter(getModelId(), scenarioDy.getLong("id"));
		Set<Long> noPermIds = MemberPermHelper.getNoPermMembers("bcm_periodmembertree", Long.valueOf(getModelId()));
		// A null filter means the scenario has no applicable periods set, so only a tip is shown.
		// Otherwise periods the user lacks permission on are excluded and the current period is
		// preselected.
		if (filter != null) {
			qFilters = new ArrayList<>(10);
			qFilters.add(filter);
			qFilters.add(new QFilter("id", "not in", noPermIds));
			IDataEntityType complexType = ((BasedataProp) periodF7.getProperty()).getComplexType();
			ListShowParameter para = ShowFormHelper.createShowListForm(complexType.getName(), true);
			DynamicObject period = (DynamicObject) getModel().getValue("period");
			para.setSelectedRow(period.get("id"));
			if (qFilters != null && qFilters.size() > 0) {
				para.setListFilterParameter(new ListFilterParameter(qFilters, null));
			}
			para.setHasRight(true);
			para.getOpenStyle().setShowType(ShowType.Modal);
			para.setCloseCallBack(new CloseCallBack(this, "openMultiPeriodReport"));
			getView().showForm((FormShowParameter) para);
		} else {
			getView().showTipNotification(ResManager.loadKDString("请设置情景适用期间。", "ReportListPlugin_17", "fi-bcm-formplugin", new Object[0]));
		}
	}


	private void openOlapDataImportDataPage() {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bcm_dataimport");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		getView().showForm(showParameter);
	}


	public void showMultiBatchExportView(String key) {
		DynamicObject sceneDy = (DynamicObject) getModel().getValue(scenario);
		DynamicObject yearDy = (DynamicObject) getModel().getValue(year);
		DynamicObject periodDy = (DynamicObject) getModel().getValue(period);
		DynamicObject cyDy = (DynamicObject) getModel().getValue("currency");
		if (sceneDy == null) {
			throw new KDBizException(ResManager.loadKDString("请选择情景", "ReportListPlugin_20", "fi-bcm-formplugin", new Object[0]));
		}
		FormShowParameter fm = new FormShowParameter();
		fm.setParentFormId(getView().getFormShowParameter().getFormId());
		// Only "btn_batchprint" opens the print form; every other key opens the export form.
		if ("btn_batchprint".equals(key)) {
			fm.setFormId("bcm_reportlistmultiprint");
		} else {
			fm.setFormId("bcm_reportlistmultiexport");
		}
		fm.setCustomParam("KEY_MODEL_ID", Long.valueOf(getModelId()));
		fm.setCustomParam(scenario, Long.valueOf(sceneDy.getLong("id")));
		// Only the scenario is mandatory. A missing year, period or currency is passed as 0.
		fm.setCustomParam(year, Long.valueOf((yearDy == null) ? 0L : yearDy.getLong("id")));
		fm.setCustomParam(period, Long.valueOf((periodDy == null) ? 0L : periodDy.getLong("id")));
		fm.setCustomParam("currency", Long.valueOf((cyDy == null) ? 0L : cyDy.getLong("id")));
		DynamicObject orgDy = getSelectedEntity();
		DynamicObject[] temps = getSelectTemplates(false);
		if (temps == null) {
			String tempId = getPageCache().get("templateselectedNodeId");
			// The template tree's root node cannot be exported. It is rejected before the org
			// check, and this path returns without opening a form.
			if (tempId != null && tempId.equals("root")) {
				getView().showTipNotification(ResManager.loadKDString("当前不可选择root根节点。", "ReportListPlugin_84", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			// With no template node selected, this sends {0} rather than an empty array.
			fm.setCustomParam("selecttemplate", kd.bos.dataentity.utils.StringUtils.isEmpty(tempId) ? new Long[]{Long.valueOf(0L)} : new Long[]{Long.valueOf(tempId)});
		} else {
			// order the selected templates as the cached primary keys
			Object[] pks = (Object[]) ObjectSerialUtil.deSerializedBytes(getPageCache().get("PKS"));
			DynamicObject[] sortTemps = new DynamicObject[temps.length];
			// Selected template ids must be distinct, since Collectors.toMap throws
			// IllegalStateException on a duplicate key. Lookups use the cached PKS entries, so
			// those must be Long values to match these keys.
			Map<Long, DynamicObject> dyMaps = Arrays.stream(temps).collect(Collectors.toMap(k -> Long.valueOf(k.getLong("id")), v -> v));
			for (int i = 0; i < pks.length; i++) {
				sortTemps[i] = dyMaps.get(pks[i]);
			}
			Long[] ids = DynamicObjectCollectionUtil.getFieldPKArray(sortTemps, "template.id");
			fm.setCustomParam("selecttemplate", (ids == null || ids.length == 0) ? new Long[]{Long.valueOf(0L)} : ids);
		}
		// The org numbered "Entity" is refused, so a concrete org is required.
		if (orgDy != null && orgDy.getString("number").equals("Entity")) {
			throw new KDBizException(ResManager.loadKDString("请选择具体组织", "ReportListPlugin_21", "fi-bcm-formplugin", new Object[0]));
		}
		Long[] ids = DynamicObjectCollectionUtil.getFieldPKArray(temps, "entity.id");
		long orgId = getTabInfo("orgTabInfo").id;
		String orgName = getTabInfo("orgTabInfo").name;
		// The org parameter is chosen in this order: entity ids of the selected rows, then the
		// selected org, then the org tab's id. When the tab name is still the placeholder "组织",
		// the tab fallback becomes 0. For example, with no rows selected, no org and tab id 42,
		// this sends {42}.
		fm.setCustomParam("org", (ids == null || ids.length == 0) ? ((orgDy == null) ? ("组织".equals(orgName) ? new Long[]{Long.valueOf(0L)} : new Long[]{Long.valueOf(orgId)}) : new Long[]{Long.valueOf(orgDy.getLong("id"))}) : ids);
		fm.setStatus(OperationStatus.EDIT);
		fm.setCustomParam("KEY_MODEL_NUMBER", getModelNumber());
		fm.setParentPageId(getView().getPageId());
		fm.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		getView().showForm(fm);
	}


	private void refreshCommonDim() {
		initCslschemeValue(String.valueOf(getModelId()), false);
		// If initialisation leaves no org view set, the user is told to pick one.
		if (getModel().getValue("cslscheme") == null) {
			getView().showTipNotification(ResManager.loadKDString("请先选择组织视图。", "GuideBasePlugin_0", "fi-bcm-formplugin", new Object[0]));
		}
	}


	private void actionCheckUp() {
		Map<Pair<Object, Object>, CheckResultenum> result = checkUpChk(true, false);
		if (result != null) {
			getView().showSuccessNotification(ResManager.loadKDString("勾稽检查完成。", "ReportListPlugin_25", "fi-bcm-formplugin", new Object[0]));
			try {
				Map<Long, List<String>> map = getChklogMessageMap();
				// Only FAIL and SUCCESS results are logged; other states are skipped. The message
				// list is read as org name, number and name at indices 0 to 2.
				result.forEach((k, v) -> {
					if (v.getIndex() == CheckResultenum.FAIL.getIndex() || v.getIndex() == CheckResultenum.SUCCESS.getIndex()) {
						List<String> msgList = map.get(k.p2);
						if (msgList != null) {
							String orgName = msgList.get(0);
							String number = msgList.get(1);
							String name = msgList.get(2);
							if (v.getIndex() == CheckResultenum.FAIL.getIndex()) {
								writeFailLog(ResManager.loadKDString("勾稽检查", "ReportListPlugin_26", "fi-bcm-formplugin", new Object[0]), String.format(ResManager.loadKDString("%1$s %2$s %3$s,勾稽检查失败", "ReportListPlugin_27", "fi-bcm-formplugin", new Object[0]), new Object[]{orgName, number, name}));
							}
							if (v.getIndex() == CheckResultenum.SUCCESS.getIndex()) {
								writeSuccessLog(ResManager.loadKDString("勾稽检查", "ReportListPlugin_26", "fi-bcm-formplugin", new Object[0]), String.format(ResManager.loadKDString("%1$s %2$s %3$s,勾稽检查成功", "ReportListPlugin_28", "fi-bcm-formplugin", new Object[0]), new Object[]{orgName, number, name}));
							}
						}
					}
				});
			} catch (Exception exception) {
			}
		}
		// The list refreshes even when the check returned null and no notification was shown.
		refreshBillList(getF7id(null));
	}


	@Override
	public void writeSuccessLog(String opName, String objNumber) {
		writeLog(opName, objNumber);
	}


	@Override
	public void writeFailLog(String opName, String objNumber) {
		writeLog(opName, objNumber);
	}


	private boolean checkSelected() {
		BillList list = (BillList) getControl("billlistap");
		// Returns false after showing a tip when no list row is selected.
		if (list.getSelectedRows().size() < 1) {
			getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "ReportListPlugin_29", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		return true;
	}


	private Object[] getSelectedPks() {
		BillList list = (BillList) getControl("billlistap");
		return list.getSelectedRows().getPrimaryKeyValues();
	}


	/**
	 * Without the org tree the entity field is used. Otherwise the cached tree selection is
	 * loaded, with id 0 when nothing is selected.
	 */
	private DynamicObject getSelectedEntity() {
		if (this.withoutOrgTree) {
			return (DynamicObject) getModel().getValue("entity");
		}
		String orgId = getPageCache().get("entityselectedNodeId");
		return BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(StringUtils.isNotEmpty(orgId) ? Long.parseLong(orgId) : 0L), "bcm_entitymembertree");
	}


	private void actionCovertAsAllInOne() {
		DynamicObject selectorg = getSelectedEntity();
		// Level 1 is the tree root, which cannot be converted.
		if (selectorg == null || 1 == selectorg.getInt("level")) {
			getView().showTipNotification(ResManager.loadKDString("请先选择根节点外的组织。", "ReportListPlugin_30", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		DynamicObject model = (DynamicObject) getModel().getValue("model");
		DynamicObject scenario = (DynamicObject) getModel().getValue("scenario");
		DynamicObject year = (DynamicObject) getModel().getValue("year");
		DynamicObject period = (DynamicObject) getModel().getValue("period");
		if (model == null || scenario == null || year == null || period == null) {
			getView().showTipNotification(ResManager.loadKDString("请先选择财年期间。", "ReportListPlugin_31", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_reportconvert");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("KEY_MODEL_ID", Long.valueOf(model.getLong("id")));
		formShowParameter.setCustomParam("bcm_scenemembertree", Long.valueOf(scenario.getLong("id")));
		formShowParameter.setCustomParam("bcm_fymembertree", Long.valueOf(year.getLong("id")));
		formShowParameter.setCustomParam("bcm_periodmembertree", Long.valueOf(period.getLong("id")));
		formShowParameter.setCustomParam("bcm_entitymembertree", Long.valueOf(selectorg.getLong("id")));
		// Conversion covers every report of the org, whichever rows are selected.
		String tip = ResManager.loadKDString("折算选中组织的所有报表，与是否选中报表无关。", "ReportListPlugin_32", "fi-bcm-formplugin", new Object[0]);
		formShowParameter.setCustomParam("tip", tip);
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "convert_confirm"));
		getView().showForm(formShowParameter);
	}


	private void actionCopyHis() {
		DynamicObject model = (DynamicObject) getModel().getValue("model");
		DynamicObject year = (DynamicObject) getModel().getValue("year");
		// The first fiscal year has no earlier year to copy from. It is rejected before row
		// selection is checked.
		if (ModelUtil.isFirstYear(model.getLong("id"), year.getLong("id"))) {
			getView().showTipNotification(ResManager.loadKDString("所选财年为当前体系的第一个财年，请选择其他财年后重试。", "ReportListPlugin_34", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		if (!checkSelected()) {
			return;
		}
		Map<String, Object> value = new HashMap<>();
		FormShowParameter param = new FormShowParameter();
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setCaption(ResManager.loadKDString("操作确认", "ReportListPlugin_33", "fi-bcm-formplugin", new Object[0]));
		param.setFormId("bcm_confirm_copyhis");
		// The confirm form receives an empty parameter map.
		param.setCustomParams(value);
		param.setCloseCallBack(new CloseCallBack(this, "bcm_confirm_copyhis"));
		getView().showForm(param);
	}


    /**
     * 打开结转确认界面（结转上一财年数据）
     */
    private void actionYbCarried() {
        if (!checkSelected()) return;
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        QFilter modelqfilter = new QFilter("model", "=", model.getLong("id"));
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        // The first year has no previous year to carry from.
        if (ModelUtil.isFirstYear(model.getLong("id"), year.getLong("id"))) {
            this.getView().showTipNotification(ResManager.loadKDString("所选财年为当前体系的第一个财年，请选择其他财年后重试。", "ReportListPlugin_34", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        DynamicObject yearobj = QueryServiceHelper.queryOne("bcm_fymembertree", "dseq", new QFilter[]{new QFilter("id", "=", year.getLong("id"))});
        // Together with "dseq desc" and a limit of 1, this picks the nearest earlier member. For
        // example, the selected year at dseq 5 with earlier FY members at 2 and 4 yields the one
        // at 4.
        QFilter seqqfilter = new QFilter("dseq", "<", (Object) yearobj.get("dseq"));
        // Only members whose number starts with FY count as years.
        QFilter numberqf = new QFilter("number", "like", "FY%");
        DynamicObjectCollection lastyearobj = QueryServiceHelper.query("bcm_fymembertree", "id", new QFilter[]{seqqfilter, modelqfilter, numberqf}, "dseq desc", 1);
        String orgid = this.getPageCache().get("entityselectedNodeId");
        DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject period = (DynamicObject) this.getModel().getValue(ReportListPlugin.period);
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_carryconfirm");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", model.getLong("id"));
        formShowParameter.setCustomParam("bcm_scenemembertree", scenario.getLong("id"));
        formShowParameter.setCustomParam("bcm_fymembertree", year.getLong("id"));
        formShowParameter.setCustomParam("bcm_periodmembertree", period.getLong("id"));
        formShowParameter.setCustomParam("bcm_currencymembertree", currency.getLong("id"));
        formShowParameter.setCustomParam("orgid", orgid);
        // This assumes an earlier year was found, which is why first-year selections return early
        // above.
        formShowParameter.setCustomParam("lastyearid", lastyearobj.get(0).getLong("id"));
        formShowParameter.setCustomParam("carryids", this.getSelectedPks());
        HashMap<String, ArrayList<Object>> logMap = this.getlogMessageMap();
        formShowParameter.setCustomParam("logMap", logMap);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 确认后将选定报表的状态重置为未编制
     */
    private void actionDelete() {
        if (!checkSelected()) return;
        // Nothing changes here. The reset happens in the handler for "btn_delete" after the user
        // confirms, and report data is kept.
        this.getView().showConfirm(
                ResManager.loadKDString("确定将已选定报表的状态重置为“未编制”？重置为未编制状态的报表将会保留报表数据。",
                        "ReportListPlugin_35", "fi-bcm-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("btn_delete"));
    }

    /**
     * 报表状态：完成，打回，取消，上报 ，点击事件进行中间处理
     * key
     * baritemap_ok：完成
     * baritemap_submit：上报
     * baritemap_return：打回
     * baritemap_cancel: 取消
     */
    private void templatesStatusClickEvent(String srcItemKey, Map<String, String> data) {
        // Any other key returns before any query or cache change.
        List<String> itemKeys = Lists.newArrayList("baritemap_ok", "baritemap_cancel", "baritemap_submit", "baritemap_return");
        if (!itemKeys.contains(srcItemKey)) {
            return;
        }
        // This stays empty unless completion runs its check.
        Map<Pair<Object, Object>, CheckResultenum> results = new HashMap<>();
        DynamicObject[] templates = getSelectTemplates(true);
        //勾稽检查结果
        if ("baritemap_ok".equals(srcItemKey)) {

            List<String> otherDim = Lists.newArrayList("model", "scenario", "year", period, "currency");
            Map<String, String> map = getCurrentFilterParam(otherDim, "number");
            // The notification does not end the method. Processing continues with an empty result
            // map.
            if (null == map) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择维度成员。", "ReportListPlugin_57", "fi-bcm-formplugin"));
            } else {
                // This is true only when the plugin is in neither consolidation nor report query.
                boolean fromCompiling = !isCsl() && !isFromReportQuery();//是否编制端，合并或报表查询是非编制端
                long cslschemeId = ((DynamicObject) this.getModel().getValue("cslscheme")).getLong("id");
                results = ReportServiceHelper.checkUpChkForCt(map, templates, false, fromCompiling, getModelId(), getModelNumber(), isCsl(), isCWPReport(),isFromReportQuery(),isCycleTablesView(),isShowCTStatus(),this.getSelectedPks(),cslschemeId);
            }
        }
        //去掉操作成功后的跳转
        ((ClientViewProxy) getView().getService(IClientViewProxy.class)).removeAction("showForm");
        // No further work is done when getSelectTemplates returns null.
        if (templates != null) {
            //设置总记录数，用于默认提示语的描述
            OperationResult operationResult = new OperationResult();
            operationResult.setBillCount(templates.length);
            //完成成功数据
            List<Object> successIds = new ArrayList<>();
            //未编制的报表
            List<DynamicObject> NotSaveTemplate = new ArrayList<>();
            //状态不正确的
            List<String> WrongStatusTemplateName = new ArrayList<>();
            //勾稽校验不通过的
            List<String> CheckErrorTemplateName = new ArrayList<>();
            //修改后的报表状态
            ReportStatusEnum reportStatus = null;
            String opName = "";
            List<Long> templateIdList = new ArrayList<>(16);
            // This can hold duplicates; it is turned into a set for the cycle-table preparation.
            List<Long> baseEntityIdSet = new ArrayList<>(16);
            Map<Long, Long> entityMap = new HashMap<>(16);
            //收集模板id及组织对应的基础成员id
            for (DynamicObject template : templates) {
                long templateId = template.getLong("template.id");
                templateIdList.add(templateId);
                long entityId = template.getLong("entity.id");
                // The base member is looked up once per selected row, so duplicate entities repeat
                // the lookup.
                Long baseMemberId = QueryMemberDetailsHelper.getBaseMemberId(entityId, "bcm_entitymembertree");
                entityMap.put(entityId,baseMemberId);
                baseEntityIdSet.add(baseMemberId);
            }
            DynamicObject sceneObj = (DynamicObject) this.getModel().getValue("scenario");
            DynamicObject yearObj = (DynamicObject) this.getModel().getValue("year");
            DynamicObject period = (DynamicObject) this.getModel().getValue(ReportListPlugin.period);
            DynamicObject cyobj = (DynamicObject) this.getModel().getValue("currency");
            QFilter modelid = new QFilter("model", "=", this.getModelId());
            QFilter scenceid = new QFilter("scene", "=", sceneObj.getLong("id"));
            QFilter fyid = new QFilter("fyear", "=", yearObj.getLong("id"));
            QFilter periodid = new QFilter(ReportListPlugin.period, "=", period.getLong("id"));
            QFilter templateId = new QFilter("template", "in", templateIdList);
            QFilter entityid = new QFilter("entity", "in", baseEntityIdSet);
            DynamicObjectCollection reports = QueryServiceHelper.query("bcm_reportentity", "id,reportstatus,model,fyear,period,scene,currency,entity,template",
                    new QFilter[]{modelid, scenceid, fyid, periodid, templateId, entityid,getReportTypeFilter()});
            HashMap<String, DynamicObject> objectObjectHashMap = new HashMap<>(reports.size());
            for (DynamicObject report : reports) {
                // The key is model_fyear_period_currency_entity_template, e.g. model 10, year 20,
                // period 30, currency 40, entity 50, template 60 gives "10_20_30_40_50_60". Scene
                // is left out because the query already fixes it. A later duplicate row overwrites
                // an earlier one.
                String reportKey = String.format("%s_%s_%s_%s_%s_%s", report.getString("model"), report.getString("fyear"), report.getString(ReportListPlugin.period), report.getString("currency"), report.getString("entity"), report.getString("template"));
                objectObjectHashMap.put(reportKey, report);
            }
            Map<Long, Pair<Long, String>> orgId2CyDys = DimensionServiceHelper.getCurrencyDynaByOrgIds(getModelId(), baseEntityIdSet);
            //ct报表集合
            Map<Pair<Object, Object>, DynamicObject> orgCtReportMap = new HashMap<>(16);
            //组织+模板 -> 循环表id
            Map<Pair<Object, Object>,Long> ctOrgRptStatusMap = new HashMap<>(16);
            //temp+num name
            Map<Long,String> temNameMap = new HashMap<>(16);
            //当前模板对应的ct集合(可能为空)
            Map<Pair<Long, Long>, Set<Long>> pairMap = preDataForCtView(baseEntityIdSet.stream().collect(Collectors.toSet()),temNameMap);

            getCtReportRecord(orgCtReportMap, ctOrgRptStatusMap, entityMap, orgId2CyDys);
            //是否为多ct情况
            boolean  isDoCt = isCycleTablesView() && isShowCTStatus();
            if (isDoCt){
                // Complete and submit count the templates plus the cycle-table reports; cancel and
                // return count only the cycle-table reports. For example, 3 templates and 2 CT
                // reports give 5 or 2.
                operationResult.setBillCount(!"baritemap_cancel".equals(srcItemKey) && !"baritemap_return".equals(srcItemKey)?templates.length+orgCtReportMap.size():orgCtReportMap.size());
            }
            Set<String> failCtList = new HashSet<>(16);
            Map<Pair<Object, Object>, Pair<List<Long>,List<Long>>> orgCtCheckTemplateResult = new HashMap<>(16);
            Map<Pair<Object, Object>, Pair<List<Long>,List<Long>>> orgCtTemplateResult = new HashMap<>(16);
            //状态不正确的循环表名
            Set<String> wrongStatusCycleTableName = new HashSet<>(16);
            Set<Long> orgSet = new HashSet<>(16);
            List<Object> successIdsForCt = new ArrayList<>(16);
            Map<Long, String> allCtNameMap = new HashMap<>(16);

            for (DynamicObject template : templates) {
                Long orgId = entityMap.get(template.get("entity.id"));
                orgSet.add(orgId);
                //获取当前行管理组织+模板id
                Pair<Object, Object> pair = Pair.onePair(orgId, template.get("template.id"));
                Long ctId = null;
                if (ctOrgRptStatusMap != null && ctOrgRptStatusMap.containsKey(pair)) {
                    ctId = ctOrgRptStatusMap.get(pair);
                }
                // With no cycle table the pair is (org, null), so all plain templates of an
                // organisation share one bucket.
                Pair<Object, Object> pair1 = Pair.onePair(orgId, ctId);
                String ctReportStatus = null;
                String cycleTableName = null;
                //获取对应ct报表的po-表id-状态
                if (ctId != null && !orgCtReportMap.isEmpty() && orgCtReportMap.containsKey(pair1)) {
                    DynamicObject dynamicObject = orgCtReportMap.get(pair1);
                    // A cycle-table record can come from two entity types whose status and name
                    // fields differ. Each branch reads the fields of its own type.
                    if ("bcm_cycletablereport".equals(dynamicObject.getDynamicObjectType().getName())) {
                        ctReportStatus = dynamicObject.getString("cycletabstatus");
                        cycleTableName = dynamicObject.getDynamicObject("cycletable").getString("name");
                    } else {
                        ctReportStatus = dynamicObject.getString("reportstatus");
                        cycleTableName = dynamicObject.getString("cycletable.name");
                    }
                    allCtNameMap.put(ctId,cycleTableName);
                }
                Long reportid = template.getLong("report.id");
                String status = template.getString("reportstatus");
                Long id = template.getLong("template.id");
                // A report id of 0 means the list row carries no report. The report, if one
                // exists, is found by rebuilding its dimension key and looking it up.
                if (reportid.longValue() == 0L) {
                    String currencyNumber = template.getString("currency.number");
                    long currencyId;
                    // EC and DC are not stored on reports. They are replaced by the organisation's
                    // own currency id so the key matches the saved report's currency.
                    if ("EC".equals(currencyNumber) || "DC".equals(currencyNumber)) {
                        currencyId = orgId2CyDys.get(orgId).p1;
                    } else {
                        currencyId = template.getLong("currency.id");
                    }
                    // The parts must stay in the same order as the key built from the queried
                    // reports. The entity part is the base member id and the currency is the
                    // resolved one, so the two keys line up.
                    String templateKey = String.format("%s_%s_%s_%s_%s_%s", template.getString("model.id"), template.getString("fyear.id"), template.getString("period.id"), currencyId, Long.toString(orgId), template.getString("template.id"));
                    DynamicObject reportRecord = objectObjectHashMap.get(templateKey);
                    if (reportRecord != null) {
                        reportid = reportRecord.getLong("id");
                        status = reportRecord.getString("reportstatus");
                    }
                }
                // The check results are keyed by the row's own entity id, not the base member id.
                // Outside completion, or when no members were chosen, this is always null.
                CheckResultenum result = results.get(Pair.onePair(template.get("entity.id"), template.get("template.id")));
                String templatename = template.getString("template.name");
                // A mutable holder that the complete check receives; cancel, submit and return set
                // it directly below.
                AtomicBoolean flag = new AtomicBoolean(false);
                String message = null;
                boolean isContinue = false;
                switch (srcItemKey) {
                    //完成
                    case "baritemap_ok":
                        // Outside the multi-CT view completion always proceeds. Inside it,
                        // completion proceeds only while the cycle-table report is neither
                        // complete nor committed.
                        isContinue = !isDoCt;
                        if (isDoCt){
                            isContinue = !ReportStatusEnum.COMPLETE.status().equals(ctReportStatus)&&!ReportStatusEnum.COMMIT.status().equals(ctReportStatus);
                        }
                        verifyCompleteStatus(operationResult, template, status, successIds, reportid, isContinue,ctReportStatus,isDoCt,cycleTableName,successIdsForCt,wrongStatusCycleTableName,message,result,CheckErrorTemplateName,flag,NotSaveTemplate,WrongStatusTemplateName);
                        reportStatus = ReportStatusEnum.COMPLETE;
                        opName = ResManager.loadKDString("编制完成", "ReportListPlugin_36", "fi-bcm-formplugin", new Object[0]);
                        break;
                    //取消编制完成
                    case "baritemap_cancel":

                        if (isDoCt){
                            // Cancel in the multi-CT view needs a complete cycle-table report.
                            // Otherwise it needs the CT status to be neither complete nor
                            // committed, which holds when there is no CT record.
                            isContinue = ReportStatusEnum.COMPLETE.status().equals(ctReportStatus);
                        }else {
                            isContinue = !ReportStatusEnum.COMPLETE.status().equals(ctReportStatus) && !ReportStatusEnum.COMMIT.status().equals(ctReportStatus);
                        }
                        verifyCancelStatus(operationResult, template, status, successIds, reportid, isContinue,ctReportStatus,isDoCt,cycleTableName,successIdsForCt,wrongStatusCycleTableName,message);
                        reportStatus = ReportStatusEnum.WEAVING;
                        // Outside the multi-CT view, a template that belongs to a cycle table but
                        // did not succeed marks that table as failed.
                        flag.set(isDoCt?false:(!(successIds.contains(reportid) ) && ctId!=null));
                        opName = ResManager.loadKDString("取消编制完成", "ReportListPlugin_38", "fi-bcm-formplugin", new Object[0]);
                        break;
                    //上报
                    case "baritemap_submit":
                        // Submit always proceeds outside the multi-CT view. Inside it, the
                        // cycle-table report must already be complete.
                        isContinue = !isDoCt || ReportStatusEnum.COMPLETE.status().equals(ctReportStatus);
                        verifySubmitStatus(operationResult, template, status, successIds, reportid, isContinue,ctReportStatus,isDoCt,cycleTableName,successIdsForCt,wrongStatusCycleTableName,message);
                        reportStatus = ReportStatusEnum.COMMIT;
                        opName = ResManager.loadKDString("上报", "ReportListPlugin_40", "fi-bcm-formplugin", new Object[0]);
                        // Unlike cancel and return, submit sets the failure flag in both views. A
                        // report counts as successful if it is in either success list.
                        flag.set(!(successIds.contains(reportid) || successIdsForCt.contains(reportid) ) && ctId!=null);
                        break;
                    //打回
                    case "baritemap_return":
                        if (isDoCt){
                            isContinue = ReportStatusEnum.COMMIT.status().equals(ctReportStatus);
                        }else{
                            isContinue = !ReportStatusEnum.COMPLETE.status().equals(ctReportStatus) && !ReportStatusEnum.COMMIT.status().equals(ctReportStatus);
                        }
                        verifyBackStatus(operationResult, template, status, templatename, successIds, reportid, isContinue,ctReportStatus,isDoCt,cycleTableName,wrongStatusCycleTableName,message,failCtList);
                        reportStatus = ReportStatusEnum.BACK;
                        opName = ResManager.loadKDString("打回", "ReportListPlugin_44", "fi-bcm-formplugin", new Object[0]);
                        flag.set(isDoCt?false:(!(successIds.contains(reportid) ) && ctId!=null));
                        break;
                    default:
                        break;
                }
                //返回ct报表的参数计算
                if (!orgCtCheckTemplateResult.containsKey(pair1)){
                    orgCtCheckTemplateResult.put(pair1, Pair.onePair(new ArrayList<>(16),new ArrayList<>(16)));
                }

                if (!orgCtTemplateResult.containsKey(pair1)){
                    orgCtTemplateResult.put(pair1, Pair.onePair(new ArrayList<>(16),new ArrayList<>(16)));
                }
                // Only rows with an existing report that passed the status gate are sorted into
                // success or failure.
                if (reportid.longValue() != 0L && isContinue){
                    if (flag.get()){
                        orgCtCheckTemplateResult.get(pair1).p2.add(reportid);
                        failCtList.add(cycleTableName);
                        orgCtTemplateResult.get(pair1).p2.add(id);
                    }
                    else {
                        orgCtCheckTemplateResult.get(pair1).p1.add(reportid);
                        orgCtTemplateResult.get(pair1).p1.add(id);

                        if (!successIds.contains(reportid) || !successIdsForCt.contains(reportid)){
                            successIdsForCt.add(reportid);
                        }
                    }
                }

                // Rows without a report are recorded only for completion. A failed check puts id 0
                // into the report failure list.
                if (reportid.longValue() == 0L){
                    if (srcItemKey.equals("baritemap_ok")){
                        if (result == CheckResultenum.FAIL){
                            orgCtCheckTemplateResult.get(pair1).p2.add(reportid);
                            orgCtTemplateResult.get(pair1).p2.add(id);
                        }else {
                            orgCtTemplateResult.get(pair1).p1.add(id);
                        }
                    }
                }

            }

            // The label is cached for the confirm callback. srcItemKey is fixed, so every row sets
            // the same label.
            getPageCache().put("opName", opName);
            //先确定有无未编制
            if ("baritemap_ok".equals(srcItemKey) || "baritemap_submit".equals(srcItemKey)) {
                mergeOperationResult(pairMap, orgCtCheckTemplateResult, operationResult, temNameMap, allCtNameMap, NotSaveTemplate, orgCtTemplateResult, wrongStatusCycleTableName, failCtList);
            }
            //若存在未编制的报表，选择是否标记为完成
            if (!NotSaveTemplate.isEmpty()) {

                // The confirm callback runs in a later request, so everything it needs is parked
                // in the page cache. These keys must match the ones the
                // "confirm_allcompletereport" handler reads back.
                getPageCache().put("saveReportIds", SerializationUtils.toJsonString(successIds));
                getPageCache().put("notSaveTemplate", ObjectSerialUtil.toByteSerialized(NotSaveTemplate));
                getPageCache().put("WrongStatusTemplateName", SerializationUtils.toJsonString(WrongStatusTemplateName));
                getPageCache().put("CheckErrorTemplateName", SerializationUtils.toJsonString(CheckErrorTemplateName));
                getPageCache().put("wrongStatusCycleTableName",SerializationUtils.toJsonString(wrongStatusCycleTableName));
                // Cycle-table state is cached only in the multi-CT view and only when there is
                // something to apply. Otherwise the callback finds none of these keys.
                if (!orgCtCheckTemplateResult.isEmpty() && !orgCtReportMap.isEmpty()&&!ctOrgRptStatusMap.isEmpty()&&isDoCt){
                    getPageCache().put("ct_org_rptstatusmap",SerializationUtils.serializeToBase64(ctOrgRptStatusMap));
                    getPageCache().put("org_ct_reportList",SerializationUtils.serializeToBase64(orgCtReportMap));
                    getPageCache().put("org_ct_template_result",SerializationUtils.serializeToBase64(orgCtCheckTemplateResult));
                    getPageCache().put("org_ctnumber_faillist",SerializationUtils.toJsonString(failCtList));
                    getPageCache().put("org_select_list",SerializationUtils.toJsonString(orgSet));
                    getPageCache().put("saveReportIdsforct", SerializationUtils.toJsonString(successIdsForCt));
                    getPageCache().put("operationResult", ObjectSerialUtil.toByteSerialized(operationResult));
                    getPageCache().put("pairMap", ObjectSerialUtil.toByteSerialized(pairMap));
                    getPageCache().put("orgCtTemplateResult", ObjectSerialUtil.toByteSerialized(orgCtTemplateResult));
                    getPageCache().put("temNameMap", ObjectSerialUtil.toByteSerialized(temNameMap));
                    getPageCache().put("allCtNameMap", ObjectSerialUtil.toByteSerialized(allCtNameMap));
                }
                // The answer is handled under "confirm_allcompletereport" using the cached state
                // above.
                this.getView().showConfirm(
                        ResManager.loadKDString("部分报表未编制，是否确认标记编制完成？",
                                "ReportListPlugin_47", "fi-bcm-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("confirm_allcompletereport"));
            } else {//直接标记为完成

                actionComplete( successIds, WrongStatusTemplateName, CheckErrorTemplateName, operationResult, reportStatus,srcItemKey, wrongStatusCycleTableName, failCtList, data);
                if (isDoCt && !orgCtCheckTemplateResult.isEmpty() && !orgCtReportMap.isEmpty()){
                    if (!successIdsForCt.isEmpty()){
                        // Cycle-table successes are merged in before the CT step, so from here
                        // successIds no longer holds only template reports.
                        successIds.addAll(successIdsForCt);
                    }
                    actionCompleteForCtrpt(reportStatus,orgCtCheckTemplateResult, orgCtReportMap,successIds,orgSet,srcItemKey);
                }else {
                    // With no cycle-table step to run, the shared log map is cleared.
                    logMessageMap = null;
                }

            }

        }

    }

	/**
	 * @Description	验证完成状态
	 */
	private void verifyCompleteStatus(OperationResult operationResult, DynamicObject template, String status,
			List<Object> successIds, Long reportid, boolean isContinue, String ctReportStatus, boolean isDoCt,
			String cycleTableName, List<Object> successIdsForCt, Set<String> wrongStatusCycleTableName, String message,
			CheckResultenum result, List<String> CheckErrorTemplateName, AtomicBoolean flag,
			List<DynamicObject> NotSaveTemplate, List<String> WrongStatusTemplateName) {
		DynamicObject scenarioDy = (DynamicObject) getModel().getValue("scenario");
		DynamicObject yearDy = (DynamicObject) getModel().getValue("year");
		DynamicObject periodDy = (DynamicObject) getModel().getValue("period");
		long modelId = getModelId();
		if(isDoCt){
			// In cycle-table mode this replaces the caller's isContinue, but only inside this
			// call, since Java passes it by value. A cycle table already COMPLETE or COMMIT stops
			// here.
			isContinue = !ReportStatusEnum.COMPLETE.status().equals(ctReportStatus) && !ReportStatusEnum.COMMIT.status().equals(ctReportStatus);
			if(!isContinue){
				wrongStatusCycleTableName.add(cycleTableName);
				message = ReportServiceHelper.verifyCompeteStatus(template, status, modelId, getModelNumber(), scenarioDy, yearDy, periodDy, isContinue, cycleTableName);
				dealOperationResult(operationResult, message);
			}
		}
		if(isContinue){
			if (result == CheckResultenum.FAIL) {
				CheckErrorTemplateName.add(template.getString("template.name"));
				flag.set(true);
			} else {
				message = ReportServiceHelper.verifyCompeteStatus(template, status, modelId, getModelNumber(), scenarioDy, yearDy, periodDy, isContinue, cycleTableName);
				if (message != null) {
					dealOperationResult(operationResult, message);
				} else if (ReportStatusEnum.WEAVING.status().equals(status) || ReportStatusEnum.BACK.status().equals(status)) {
					wrongStatusCycleTableName.add(cycleTableName);
					successIds.add(reportid);
				} else {
					// UNWEAVE reports are neither success nor error. mergeOperationResult groups
					// them by entity so they are not counted as uneditable templates.
					if (ReportStatusEnum.UNWEAVE.status().equals(status)) {
						NotSaveTemplate.add(template);
					} else {
						WrongStatusTemplateName.add(template.getString("template.name"));
						// The flag is overwritten, not OR-ed, so a later call can clear a true
						// left by an earlier template. It stays false only in cycle-table mode
						// with a COMPLETE or COMMIT report, and only then does the report count
						// toward successIdsForCt.
						flag.set((!ReportStatusEnum.COMPLETE.status().equals(status) && !ReportStatusEnum.COMMIT.status().equals(status) || !isDoCt));
						if (!flag.get()) {
							successIdsForCt.add(reportid);
						}
					}
				}
			}
		}
	}

	/**
	 * @Description	验证取消状态
	 */
	private void verifyCancelStatus(OperationResult operationResult, DynamicObject template, String status,
			List<Object> successIds, Long reportid, boolean isContinue, String ctReportStatus, boolean isDoCt,
			String cycleTableName, List<Object> successIdsForCt, Set<String> wrongStatusCycleTableName, String message) {
		// In cycle-table mode only the table name is recorded on failure. No service check runs
		// and no id is added to successIds.
		if(isDoCt){
			if(!isContinue){
				wrongStatusCycleTableName.add(cycleTableName);
			}
		}else{
			DynamicObject scenarioDy = (DynamicObject) getModel().getValue("scenario");
			DynamicObject yearDy = (DynamicObject) getModel().getValue("year");
			DynamicObject periodDy = (DynamicObject) getModel().getValue("period");
			// yearDy and periodDy must be set on the model, or the id lookup fails.
			DynamicObject currencyDy = OrgCurrencyServiceHelper.getCurrencyDynById(Long.valueOf(template.getLong("entity.id")), Long.valueOf(yearDy.getLong("id")), Long.valueOf(periodDy.getLong("id")));
			long modelId = getModelId();
			Map<String, Object> temp = ReportServiceHelper.getMap(template);
			// The same service call builds the rejection message when isContinue is false. When it
			// is true, a non-null return is a warning and null means the report passes.
			if (!isContinue) {
				message = ReportServiceHelper.verifyCancelStatus(temp, status, modelId, getModelNumber(), scenarioDy, yearDy, periodDy, currencyDy, isContinue, cycleTableName);
				dealOperationResult(operationResult, message);
			} else {
				String warningInfo = ReportServiceHelper.verifyCancelStatus(temp, status, modelId, getModelNumber(), scenarioDy, yearDy, periodDy, currencyDy, isContinue, cycleTableName);
				if (warningInfo != null) {
					dealOperationResult(operationResult, warningInfo);
				} else {
					successIds.add(reportid);
				}
			}
		}
	}

	/**
	 * @Description	验证打回状态
	 */
	private void verifyBackStatus(OperationResult operationResult, DynamicObject template, String status,
			String templatename, List<Object> successIds, Long reportid, boolean isContinue, String ctReportStatus,
			boolean isDoCt, String cycleTableName, Set<String> wrongStatusCycleTableName, String message,
			Set<String> failCtList) {
		if(isDoCt){
			// Back is allowed only while the cycle table is COMMIT. A rejected table is recorded
			// both as wrong status and as failed.
			isContinue = ReportStatusEnum.COMMIT.status().equals(ctReportStatus);
			if(!isContinue){
				wrongStatusCycleTableName.add(cycleTableName);
				failCtList.add(cycleTableName);
			}
		}else{
			DynamicObject scenarioDy = (DynamicObject) getModel().getValue("scenario");
			DynamicObject yearDy = (DynamicObject) getModel().getValue("year");
			DynamicObject periodDy = (DynamicObject) getModel().getValue("period");
			DynamicObject currencyDy = OrgCurrencyServiceHelper.getCurrencyDynById(Long.valueOf(template.getLong("entity.id")), Long.valueOf(yearDy.getLong("id")), Long.valueOf(periodDy.getLong("id")));
			long modelId = getModelId();
			Map<String, Object> temp = ReportServiceHelper.getMap(template);
			if (!isContinue) {
				message = ReportServiceHelper.verifyBackStatus(temp, status, modelId, getModelNumber(), scenarioDy, yearDy, periodDy, currencyDy, isContinue, cycleTableName);
				dealOperationResult(operationResult, message);
			} else {
				
				long eneityId = template.getLong("entity.id");
				// The entity's parent id is needed for the permission check, which runs before the
				// back status is verified.
				DynamicObject dy = BusinessDataServiceHelper.loadSingle(eneityId, "bcm_entitymembertree");
				long pid = dy.getLong("parent.id");
				
				long dimensionId = queryDimensionId(modelId,DimTypesEnum.ENTITY.getNumber());
				MemberPermHelper.checkEntityMemberPerm(pid,eneityId, modelId,dimensionId);
				
				String warningInfo = ReportServiceHelper.verifyBackStatus(temp, status, modelId, getModelNumber(), scenarioDy, yearDy, periodDy, currencyDy, isContinue, cycleTableName);
				if (warningInfo != null) {
					dealOperationResult(operationResult, warningInfo);
				} else {
					successIds.add(reportid);
				}
			}
		}
	}

	/**
	 * @Description	验证上报状态
	 */
	private void verifySubmitStatus(OperationResult operationResult, DynamicObject template, String status, List<Object> successIds,
			Long reportid, boolean isContinue, String ctReportStatus, boolean isDoCt, String cycleTableName, List<Object> successIdsForCt,
			Set<String> wrongStatusCycleTableName, String message) {
		DynamicObject scenarioDy = (DynamicObject)getModel().getValue("scenario");
		DynamicObject yearDy = (DynamicObject)getModel().getValue("year");
		DynamicObject periodDy = (DynamicObject)getModel().getValue("period");
		DynamicObject currencyDy = OrgCurrencyServiceHelper.getCurrencyDynById(Long.valueOf(template.getLong("entity.id")),
				Long.valueOf(yearDy.getLong("id")), Long.valueOf(periodDy.getLong("id")));
		Map<String, Object> temp = ReportServiceHelper.getMap(template);
		if(isContinue){
			// Only COMPLETE reports can be submitted. In cycle-table mode a COMMIT report still
			// counts toward successIdsForCt, even though the message is added.
			if(!ReportStatusEnum.COMPLETE.status().equals(status)){
				if(ReportStatusEnum.COMMIT.status().equals(status) && isDoCt){
					successIdsForCt.add(reportid);
				}
				dealOperationResult(operationResult, String.format(ResManager.loadKDString("%s:只可上报编制完成状态的报表。", "ReportListPlugin_114", "fi-bcm-formplugin", new Object[0]), template.getString("template.name")));
			}else{
				String warningInfo = ReportServiceHelper.verifySubmitStatus(temp, status, getModelId(), getModelNumber(), scenarioDy, yearDy, periodDy, 
						currencyDy, getModel().getValue("cslscheme"), isContinue, cycleTableName);
				if (warningInfo != null) {
					dealOperationResult(operationResult, warningInfo);
				} else {
					successIds.add(reportid);
				}
			}
		}else{
			// The service is called with isContinue false only to produce the rejection text.
			wrongStatusCycleTableName.add(cycleTableName);
			message = ReportServiceHelper.verifySubmitStatus(temp, status, getModelId(), getModelNumber(), scenarioDy, yearDy, periodDy, 
					currencyDy, getModel().getValue("cslscheme"), isContinue, cycleTableName);
			dealOperationResult(operationResult, message);
		}
	}

	/**
	 * @Description	合并操作结果
	 */
	private void mergeOperationResult(Map<Pair<Long, Long>, Set<Long>> pairMap,
			Map<Pair<Object, Object>, Pair<List<Long>, List<Long>>> orgCtCheckTemplateResult,
			OperationResult operationResult, Map<Long, String> temNameMap, Map<Long, String> allCtNameMap,
			List<DynamicObject> NotSaveTemplate, Map<Pair<Object, Object>, Pair<List<Long>, List<Long>>> orgCtTemplateResult,
			Set<String> wrongStatusCycleTableName, Set<String> failCtList) {
		// Merging applies only in cycle-table view with cycle-table status shown. Otherwise every
		// argument is left untouched.
		if(isCycleTablesView() && isShowCTStatus()){
			Map<Long, List<Long>> notSaveTemplateMap = new HashMap<>(16);
        	if(!NotSaveTemplate.isEmpty()) {
        		NotSaveTemplate.forEach(dynamicObject -> {
        			long entityId = dynamicObject.getLong("entity.id");
        			if(!notSaveTemplateMap.containsKey(entityId)) {
        				notSaveTemplateMap.put(entityId, new ArrayList<>(16));
        			}
        			List<Long> list = notSaveTemplateMap.get(entityId);
        			long templateId = dynamicObject.getLong("template.id");
        			list.add(templateId);
        		});
        	}
        	orgCtTemplateResult.entrySet().forEach(entry->{
        		Pair<Object, Object> key = entry.getKey();
        		if(pairMap.containsKey(key)) {
            		// The key's first element is the org id, so it must be a Long here.
            		Long orgId = (Long)key.p1;
            		List<Long> notSaveTemplates = new ArrayList<>(16);
            		if(notSaveTemplateMap.containsKey(orgId)) {
            			notSaveTemplates = notSaveTemplateMap.get(orgId);
            		}
            		Set<Long> templates = pairMap.get(key);
            		Pair<List<Long>, List<Long>> pair = entry.getValue();
            		List<Long> successIds = pair.p1;
            		List<Long> errorIds = pair.p2;
            		List<Long> finalErrorIds = errorIds;
            		StringBuffer errTemplateName = new StringBuffer();
            		List<Long> finalNotSaveTemplates = notSaveTemplates;
            		Pair<List<Long>, List<Long>> finalPair = pair;
            		Pair<List<Long>, List<Long>> pair1 = orgCtCheckTemplateResult.get(key);
            		templates.forEach(id->{
            			// A template expected for this org and cycle table that is in none of the
            			// success, error or unsaved lists is reported as one the user cannot edit.
            			if(!successIds.contains(id) && !finalErrorIds.contains(id) && !finalNotSaveTemplates.contains(id)) {
            				String name = "";
            				if(temNameMap.containsKey(id)) {
            					name = temNameMap.get(id);
            				}
            				errTemplateName.append(name).append(",");
            				if(pair1!=null) {
            					pair1.p2.add(id);
            				}
            			}
            		});
            		orgCtCheckTemplateResult.put(key, pair1);
            		if(errTemplateName.length()!=0) {
            			String errCtName = "";
        				if(allCtNameMap.containsKey(key.p2)) {
        					errCtName = allCtNameMap.get(key.p2);
        				}
        				// A cycle table already flagged for wrong status gets no second message
        				// here. Once this error is added, its name is dropped from failCtList.
        				if(!wrongStatusCycleTableName.contains(errCtName)){
        					OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        					// errTemplateName keeps its trailing comma: names A and B give "A,B,".
        					operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%1$s套表下存在你不能编辑的报表[%2$s]，套表操作失败。", "ReportListPlugin_107", "fi-bcm-formplugin", new Object[0]), errCtName, errTemplateName));
        					operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
        					operationResult.addErrorInfo(operateErrorInfo);
        					failCtList.remove(errCtName);
        				}
                    }
            		// errorIds and pair are rebuilt locally as every expected template not in
            		// successIds.
            		errorIds = templates.stream().filter(id->{
            			return !successIds.contains(id);
            		}).collect(Collectors.toList());
            		pair = Pair.onePair(successIds, errorIds);
            	}
        	});
		}
	}

	/**
	 * @Description	为套表视图预计算每个组织、套表下对应的模板
	 * @param orgrange		组织范围
	 * @param temNameMap	记录未通过表页维度校验的模板名称
	 * @return				Map<orgId+ctId,Set<tempId>>
	 */
	private Map<Pair<Long, Long>, Set<Long>> preDataForCtView(Set<Long> orgrange, Map<Long, String> temNameMap){
		Map<Pair<Long, Long>, Set<Long>> map = new HashMap<>(16);
		if(isShowCTStatus() && isCycleTablesView()){
			// Only the rows currently selected in the list are considered.
			QFilter filter = new QFilter("id", "in", getSelectedPks());
			BillList billList = (BillList) this.getView().getControl("billlistap");
			Map<Long, List<Long>> orgCtMap = new HashMap<>(16);
			DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(billList.getEntityType().getName(),getSelector(),new QFilter[]{filter});
			if(!dynamicObjectCollection.isEmpty()) {
				Set<Long> ctSet=new HashSet<>(16);
				dynamicObjectCollection.forEach(dyo -> {
					long ctId = dyo.getLong("cycletable.id");
					ctSet.add(ctId);
					long entityId = dyo.getLong("entity.id");
					// Org keys use the base member id, so several selected rows for one base
					// entity share one list.
					entityId = QueryMemberDetailsHelper.getBaseMemberId(entityId, "bcm_entitymembertree");
					if(!orgCtMap.containsKey(entityId)) {
						orgCtMap.put(entityId, new ArrayList<>(16));
					}
					List<Long> ctList = orgCtMap.get(entityId);
					ctList.add(ctId);
				});
				Set<Long> allTempIds = TemplateRangeService.getAllTemplateIdByModel(getModelId());
				Map<Long, Set<Long>> disMaps = TemplateRangeService.getTemplate2OrgMapOfDispense(getModelId(), allTempIds, orgrange);
				disMaps = delNoOrgMember(disMaps, orgrange);
				Set<Long> tempIds=disMaps.keySet();
				HashMap<String, Long> f7IdMap = getF7id(null);
				Set<Long> rTempIds=new HashSet<>(16);
				// When no F7 ids are found, rTempIds stays empty, and every (org, cycle table)
				// entry in the result gets an empty set.
				if(f7IdMap != null){
					// Template ids are swapped for their versioned ids for the chosen model, year
					// and period. The filter below compares the cycle table's template ids against
					// these.
					Map<Long, Long> source2Right = TemplateUtil.getRightTplIdByVersioned(f7IdMap.get("modelf7id"),f7IdMap.get("yearf7id"),f7IdMap.get("periodf7id"), tempIds);
					List<Pair<String, String>> dimensionPairList = getDimensionPairList(false);
					rTempIds= new HashSet<>(source2Right.values());
					List<TemplateModel> templateModelList = ReportRedisCache.queryTemplateModelFromCache(rTempIds, true);
					for (TemplateModel templateModel : templateModelList) {
						boolean flag = handleTemplateViewPageDim(dimensionPairList, templateModel, true);
						// Templates for which the page-dimension check returns true, and
						// query-only templates, are dropped. Only the kept ones get names in
						// temNameMap.
						if (flag || templateModel.getUsage().equals(TemplateUsageEnum.FORQUERY.getValue())) {
							rTempIds.remove(templateModel.getId());
						}else{
							temNameMap.put(templateModel.getId(),templateModel.getName());
						}
					}
				}
				Map<Long, Set<Long>> cycleTablesDetail = CycleTablesServiceHelper.getTmplDisCycleTablesDetail(getModelId(), ctSet);
				Set<Long> finalRTempIds = rTempIds;
				Map<Long, Set<Long>> finalDisMaps = disMaps;
				orgCtMap.entrySet().forEach(entry->{
					Long orgId = entry.getKey();
					List<Long> value = entry.getValue();
					cycleTablesDetail.entrySet().forEach(entry1->{
						Long ctId = entry1.getKey();
						if(value.contains(ctId)) {
							Set<Long> finaTemplates = new HashSet<>(16);
							Set<Long> tempSet = entry1.getValue().stream().filter(id -> finalRTempIds.contains(id)).collect(Collectors.toSet());
                            // 取分布在orgId下的模板id
							tempSet.forEach(id->{
								// A template is kept only if it is dispensed to this org.
								if (finalDisMaps.get(id)!=null && finalDisMaps.get(id).contains(orgId)){
                                    finaTemplates.add(id);
                                }
							});
							// Every selected cycle table of an org gets an entry, even when the
							// set is empty.
							map.put(Pair.onePair(orgId, ctId),finaTemplates);
						}
					});
				});
			}
		}
		return map;
	}
	
	private void actionCommitOrCallback(String actionId, Object[] PKS) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_rptdescription");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		// Only the first selected key is used, so PKS must hold at least one element.
		Map<String, String> data = ReportServiceHelper.getDataMap(Long.valueOf(PKS[0].toString()));
        // data must hold numeric entity, fyear and period values. The resolved currency is stored
        // back as a string.
        Object currency = DimensionUtil.getOrgCurrency((DynamicObject)getModel().getValue("currency"), Long.valueOf(data.get("entity")), Long.valueOf(data.get("fyear")), Long.valueOf(data.get("period")));
        data.put("currency", currency.toString());
        // The dialog opens only after the status check passes. Its close callback carries actionId
        // so the caller can tell commit from back.
        if(checkReportStatus(actionId,data)){
        	formShowParameter.setCustomParam("data", SerializationUtils.serializeToBase64(data));
            formShowParameter.setCloseCallBack(new CloseCallBack(this,actionId));
            getView().showForm(formShowParameter);
        }
	}
	
	private boolean checkReportStatus(String actionId, Map<String, String> data) {
		// Any actionId other than "commit_callback" is treated as back and requires COMMIT status.
		if("commit_callback".equals(actionId)){
			if(!ReportStatusEnum.COMPLETE.status().equals(data.get("reportstatus"))){
				getView().showTipNotification(ResManager.loadKDString("只可上报编制完成状态的报表。",
						"ReportListPlugin_39", "fi-bcm-formplugin", new Object[0]));
				return false;
			}
		}else{
			if(!ReportStatusEnum.COMMIT.status().equals(data.get("reportstatus"))){
				getView().showTipNotification(ResManager.loadKDString("只可打回已上报状态的报表。", 
						"ReportListPlugin_43", "fi-bcm-formplugin", new Object[0]));
				return false;
			}
		}
		return true;
	}

    /**
     * 自动单据提交流程
     */
    private void autoCommitOrgProcess(Set<Long> orgIds) {
        // Runs only in the cycle-table view with status shown and when model parameter CM036 is
        // on.
        if (!(this.isCycleTablesView() && this.isShowCTStatus())
                || !ConfigServiceHelper.getBoolParam(getModelId(), "CM036")) {
            return;
        }
        //ct到组织映射
        Map<Long, Set<Long>> cycleTablesDisByOrg = CycleTablesServiceHelper.getCycleTablesDisByOrg(getModelId(), orgIds);
        Map<Long, Set<Long>> map = new HashMap<>(cycleTablesDisByOrg.size());
        Set<Long> ctSet = new HashSet<>(16);
        // Only cycle tables of the ONLYREJECT task in this model, and in the current scenario when
        // F7 values exist, can trigger automatic submission.
        QFilter qFilter = new QFilter("belongtask", QCP.equals, CycleTableTaskEnum.ONLYREJECT.getCode());
        qFilter.and("model", QCP.equals, getModelId());
        HashMap<String, Long> f7id = getF7id(null);
        if (f7id != null) {
            qFilter.and("scenario", QCP.equals, f7id.get("scenariof7id"));
        }
        List<Object> list = QueryServiceHelper.queryPrimaryKeys("bcm_cycletable",
                new QFilter[]{qFilter}, "number", -1);
        if (list.isEmpty()) {
            return;
        }
        // Keeps, per organization, only the distributed cycle tables that are in the ONLYREJECT
        // list; organizations with none are left out of the map.
        cycleTablesDisByOrg.forEach((orgId, ctIds) -> {
            if (ctIds != null && !ctIds.isEmpty()) {
                ctIds.forEach(id -> {
                    if (list.contains(id)) {
                        if (!map.containsKey(orgId)) {
                            map.put(orgId, new HashSet<>(16));
                        }
                        map.get(orgId).add(id);
                        ctSet.add(id);
                    }
                });
            }
        });
        if (ctSet.isEmpty() || map.isEmpty()) {
            return;
        }
        QFilter statusFilter = new QFilter("cycletabstatus", QCP.equals, ReportStatusEnum.COMMIT.status());
        QFilter orgFilter = new QFilter("entity", QCP.in, map.keySet());
        QFilter ctQfilter = new QFilter("cycletable", QCP.in, ctSet);
        DynamicObjectCollection objects = QueryServiceHelper.query("bcm_cycletablereport",
                "id,entity.id,cycletable.id",
                new QFilter[]{getFilter(getF7id(null)), statusFilter, orgFilter, ctQfilter});
        if (objects == null || objects.isEmpty()) {
            return;
        }
        // Removing every table that already has a committed report leaves, per organization, the
        // tables still outstanding.
        objects.forEach(dyo -> {
            if (map.get(dyo.getLong("entity.id")) != null) {
                map.get(dyo.getLong("entity.id")).remove(dyo.getLong("cycletable.id"));
            }
        });
        Set<Long> commitOrgs = new HashSet<>(orgIds.size());
        // Only organizations whose only-reject cycle tables all have a committed report end up
        // with an empty set here. Organizations with no matching only-reject table never entered
        // the map, so they are never auto-submitted.
        map.forEach((key, value) -> {
            if (value == null || value.isEmpty()) {
                commitOrgs.add(key);
            }
        });
        if (commitOrgs.isEmpty()) {
            return;
        }
        // Without the F7 model, scenario, year and period ids the member numbers cannot be
        // resolved, so nothing is submitted.
        HashMap<String, Long> F7idMap = getF7id(null);
        if (F7idMap == null) {
            return;
        }
        Long modelId = F7idMap.get("modelf7id");
        Long scenarioId = F7idMap.get("scenariof7id");
        Long yearId = F7idMap.get("yearf7id");
        Long periodId = F7idMap.get("periodf7id");
        String modelNumber = MemberReader.findModelNumberById(modelId);
        String sceneNumber = MemberReader.findScenaMemberById(modelNumber, scenarioId).getNumber();
        String yearNumber = MemberReader.findFyMemberById(modelNumber, yearId).getNumber();
        String periodNumber = MemberReader.findPeriodMemberById(modelNumber, periodId).getNumber();
        commitOrgs.forEach(orgId -> {
            McStatus mcStatus = McStatus.getMcStatus(modelId, orgId, scenarioId, yearId, periodId);
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelNumber, orgId);
            String orgNumber = orgNode.getNumber();
            FixedItem fixedItem = FixedItem.newOne(SimpleItem.newOne(modelId, modelNumber)
                    , SimpleItem.newOne(scenarioId, sceneNumber)
                    , SimpleItem.newOne(yearId, yearNumber)
                    , SimpleItem.newOne(periodId, periodNumber));
            List<SimpleItem> orgList = Collections.singletonList(SimpleItem.newOne(orgId, orgNumber));
            fixedItem.setOrgList(orgList);
            MergeControlService mergeControlService = MergeControlService.getInstance();
            // Organizations whose flow is already submitted are skipped. For the rest, leaf
            // organizations that need calculation are calculated first, then the commit stage
            // operation runs.
            if (!mcStatus.getFlow().isSubmit()) {
                if(mcStatus.getCalculate().isNeeded() && orgNode.isLeaf()) {
                    MergeCondition mergeCondition = mergeControlService.getDefaultCalculateCondition();
                    mergeControlService.syncExecuteCalculate(fixedItem, mergeCondition);
                }
                Map<String, Object> stageConditionMap = new HashMap<>(16);
                stageConditionMap.put("stepid", null);
                stageConditionMap.put("opinion", ResManager.loadKDString("报表上报联动提交", "MergeControlPlugin_176", "fi-bcm-formplugin"));
                stageConditionMap.put("includeson", "1");
                stageConditionMap.put("stageoptype", StageOpTypeEnum.COMMIT.getCode());
                stageConditionMap.put("isEc", "EC");
                ResultBox resultBox = mergeControlService.stageOp(fixedItem, stageConditionMap);
                if (!resultBox.isSuccess()) {
                    List<MessageInfo> messageList = resultBox.getMessageList();
                    List<String> errorMsg = messageList.stream().map(MessageInfo::getMessage).collect(Collectors.toList());
                    // One notification per organization; failure messages from the result box are
                    // joined with commas.
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("组织[%1$s]在[%2$s]年[%3$s]期[%4$s]情景下的本位币流程提交失败：[%5$s]",
                            "ReportListPlugin_126", "fi-bcm-formplugin"),
                            orgNode.getName()
                            , MemberReader.findFyMemberById(modelNumber, yearId).getName()
                            , MemberReader.findPeriodMemberById(modelNumber, periodId).getName()
                            , MemberReader.findScenaMemberById(modelNumber, scenarioId).getName()
                            , String.join(",", errorMsg)));
                } else {
                    this.getView().showSuccessNotification(String.format(ResManager.loadKDString("组织[%1$s]在[%2$s]年[%3$s]期[%4$s]情景下的本位币流程已经提交",
                            "ReportListPlugin_99", "fi-bcm-formplugin"),
                            orgNode.getName()
                            , MemberReader.findFyMemberById(modelNumber, yearId).getName()
                            , MemberReader.findPeriodMemberById(modelNumber, periodId).getName()
                            , MemberReader.findScenaMemberById(modelNumber, scenarioId).getName()));
                }
            }
        });

    }

    /**
     * 操作结果信息
     */
    public void dealOperationResult(OperationResult operationResult, String message) {
        // Adds a single error-level entry carrying the message to the operation result.
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        operateErrorInfo.setMessage(message);
        operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
        operationResult.addErrorInfo(operateErrorInfo);
    }

    /**
     * 周期表状态映射信息
     */
    public void getCtReportRecord(Map<Pair<Object, Object>, DynamicObject> orgCtReportMap,
                                  Map<Pair<Object, Object>, Long> ctOrgRptStatusMap,
                                  Map<Long, Long> entityMap,
                                  Map<Long, Pair<Long, String>> orgId2CyDys) {
        QFilter filter = new QFilter("id", QCP.in, getSelectedPks());
        BillList billList = (BillList) this.getView().getControl("billlistap");
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(billList.getEntityType().getName(),
                getSelector(), new QFilter[]{filter});
        List<DynamicObject> objectList = dynamicObjectCollection.stream().collect(Collectors.toList());
        // flag is true unless this is the cycle-table view with status shown; in that case the
        // selected rows are templates, and their cycle-table reports are loaded instead.
        boolean flag = !isShowCTStatus() || !isCycleTablesView();
        if (flag) {
            Set<Long> templateIds = new HashSet<>(dynamicObjectCollection.size());
            dynamicObjectCollection.forEach(dynamicObject -> templateIds.add(dynamicObject.getLong("template.id")));
            QFilter templateFilter = new QFilter("report_entry.template.id", QCP.in, templateIds);
            QFilter orgFilter = new QFilter("entity.id", QCP.in, entityMap.values());
            // The currency field must hold a value; EC and DC both skip the currency filter.
            DynamicObject currencyF7model = (DynamicObject) this.getModel().getValue("currency");
            currencyF7model.getLong("id");
            boolean isEcCurrency = CurrencyEnum.EC.number.equals(currencyF7model.getString("number"))
                    || CurrencyEnum.DC.number.equals(currencyF7model.getString("number"));
            QFilter currencyfilter = null;
            if (!isEcCurrency) {
                currencyfilter = new QFilter("currency", QCP.equals, currencyF7model.getLong("id"));
            } else {
                // A filter that always matches, so the filter array keeps the same shape whether
                // or not a currency restriction applies.
                currencyfilter = new QFilter("1", QCP.equals, 1);
            }
            DynamicObject[] objects = BusinessDataServiceHelper.load("bcm_cycletablereport",
                    "id,entity,entity.id,cycletable,cycletable.name,cycletabstatus,report_entry,report_entry.template,currency.id",
                    new QFilter[]{templateFilter, getFilter(getF7id(null)), orgFilter, currencyfilter});
            objectList.clear();
            // Replaces the selected rows with the loaded cycle-table reports. The result is a
            // fixed-size list, so it is only read afterwards.
            objectList = Arrays.asList(objects.clone());
            if (isEcCurrency) {
                // With EC or DC no currency filter was applied, so rows are kept only when their
                // currency equals the organization's entry in orgId2CyDys. Organizations missing
                // from that map are dropped.
                objectList = objectList.stream().filter(dyn -> orgId2CyDys.get(dyn.getLong("entity.id")) != null && orgId2CyDys.get(dyn.getLong("entity.id")).p1 == dyn.getLong("currency.id")).collect(Collectors.toList());
            }
        }
        objectList.forEach(dynamicObject -> {
            Long ctId = dynamicObject.getLong("cycletable.id");
            // Rows not linked to a cycle table carry no status to map and are skipped.
            if (ctId == null || 0 == ctId) {
                return;
            }
            Long orgId = dynamicObject.getLong("entity.id");
            if (!flag) {
                // In the cycle-table view the row's entity id is translated through entityMap; an
                // id missing from the map yields a null organization key.
                orgId = entityMap.get(orgId);
            }
            orgCtReportMap.put(Pair.onePair(orgId, ctId), dynamicObject);
            Set<Long> templateIdSet = getSelectTemplateIdSet(ctId.toString());
            // Outside the cycle-table view, when no templates are selected for this cycle table,
            // the templates listed on the report entries are used instead.
            if (!isCycleTablesView() && (templateIdSet == null || templateIdSet.isEmpty())) {
                if (dynamicObject.getDynamicObjectCollection("report_entry") != null) {
                    templateIdSet = new HashSet<>(16);
                    for (DynamicObject dyo : dynamicObject.getDynamicObjectCollection("report_entry")) {
                        templateIdSet.add(dyo.getLong("template.id"));
                    }
                }
            }
            if (!templateIdSet.isEmpty()) {
                for (Long id : templateIdSet) {
                    // Keyed by (organization, template); a later cycle table sharing the same pair
                    // overwrites the earlier value.
                    ctOrgRptStatusMap.put(Pair.onePair(orgId, id), dynamicObject.getLong("cycletable.id"));
                }
            }

        });
    }

    @SuppressWarnings("unchecked")
    private void actionCompleteForCtrpt(ReportStatusEnum reportStatus,
                                        Map<Pair<Object, Object>, Pair<List<Long>, List<Long>>> orgCtCheckTemplateResult,
                                        Map<Pair<Object, Object>, DynamicObject> orgCtReportMap,
                                        List<Object> successIds, Set<Long> orgSet, String itemkey) {
        if (orgCtCheckTemplateResult == null
                || orgCtCheckTemplateResult.isEmpty()) {
            return;
        }
        //获取报表物理id
        Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("bcm_reportentity", "id,template.id", new QFilter("id", QCP.in, successIds).toArray());
        //完全不存在
        List<DynamicObject> notSaveCtFail = new ArrayList<>(16);
        List<DynamicObject> notSaveCt = new ArrayList<>(16);
        //存在对应的周期表报表
        List<Long> saveCtFail = new ArrayList<>(16);
        //存在对应的周期表报表且所有模板检查没通过
        List<Long> saveCtFailAll = new ArrayList<>(16);
        List<Long> saveCt = new ArrayList<>(16);
        //映射周期表的所有报表
        Map<Pair<Object, Object>, List<DynamicObject>> orgCtReportList = new HashMap<>(16);
        List<String> failCtNumberList = new ArrayList<>(16);
        orgCtCheckTemplateResult.entrySet().forEach(entry -> {
            Pair<Object, Object> pair = entry.getKey();
            List<Long> failList = entry.getValue().p2;
            List<Long> successList = entry.getValue().p1;
            // A pair with no checked templates changes nothing and is skipped.
            if (failList.isEmpty() && successList.isEmpty()) {
                return;
            }
            DynamicObject dynamicObject = orgCtReportMap.get(pair);
            // A cycletablerpt.id of 0 means no cycle-table report exists yet for this organization
            // and cycle table, so the row is queued for creation rather than update.
            boolean isNotExitCtreport = dynamicObject.getLong("cycletablerpt.id") == 0;
            if (failList.isEmpty()) {
                if (!orgCtReportList.containsKey(pair)) {
                    orgCtReportList.put(pair, new ArrayList<>(16));
                }
                successList.forEach(id -> orgCtReportList.get(pair).add(objectMap.get(id)));
                if (isNotExitCtreport) {
                    // 所有模板检查通过：当周期表上没有相关报表时需要新建一张报表并将状态改为编制完成
                    notSaveCt.add(dynamicObject);
                } else {
                    // 所有模板检查通过：当周期表上有报表时，按检查成功更新报表
                    saveCt.add(dynamicObject.getLong("cycletablerpt.id"));
                }
            } else if (successList.isEmpty()) {
                // Any failed template marks the cycle table number as failed, which decides the
                // success or failure log text below.
                failCtNumberList.add(dynamicObject.getString("cycletable.number"));
                if (isNotExitCtreport) {
                    //  当周期表上没有相关报表时则报表状态新建编制中
                    notSaveCtFail.add(dynamicObject);
                } else {
                    // 所有模板检查没通过：当周期表上有报表时，按检查失败更新报表
                    saveCtFailAll.add(dynamicObject.getLong("cycletablerpt.id"));
                }
            } else {
                failCtNumberList.add(dynamicObject.getString("cycletable.number"));
                if (isNotExitCtreport) {
                    // 部分模板检查没通过且没有对应的周期表报表，需要生成一张新的报表，报表的状态是编制中
                    notSaveCtFail.add(dynamicObject);
                } else {
                    // 部分模板检查没通过且有对应的周期表报表，需要更新报表
                    saveCtFail.add(dynamicObject.getLong("cycletablerpt.id"));
                }
            }
        });
        // 保存周期表
        // 所有模板检查没通过：当周期表上有报表时，按检查失败更新报表
        if (!saveCtFailAll.isEmpty()) {
            // Existing reports are updated with FAIL when every template failed, OTHER when only
            // some failed, and SUCCESS when all passed; missing reports are created as WEAVING or
            // COMPLETE.
            ReportRecordUtil.updateCtReportStatus(reportStatus, saveCtFailAll.toArray(), CheckResultEnum.FAIL.index, orgCtReportList);
        }
        // 当周期表上没有相关报表时则报表状态新建编制中
        if (!notSaveCtFail.isEmpty()) {
            ReportRecordUtil.batchSaveNewCtReportRecords(notSaveCtFail, ReportStatusEnum.WEAVING, orgCtReportList);
        }
        // 所有模板检查通过：当周期表上没有相关报表时需要新建一张报表并将状态改为编制完成
        if (!notSaveCt.isEmpty()) {
            ReportRecordUtil.batchSaveNewCtReportRecords(notSaveCt, ReportStatusEnum.COMPLETE, orgCtReportList);
        }
        // 部分模板检查没通过且有对应的周期表报表，需要更新报表
        if (!saveCtFail.isEmpty()) {
            ReportRecordUtil.updateCtReportStatus(reportStatus, saveCtFail.toArray(), CheckResultEnum.OTHER.index, orgCtReportList);
        }
        // 所有模板检查通过：当周期表上有报表时，按检查成功更新报表
        if (!saveCt.isEmpty()) {
            ReportRecordUtil.updateCtReportStatus(reportStatus, saveCt.toArray(), CheckResultEnum.SUCCESS.index, orgCtReportList);
        }
        if (logMessageMap != null) {
            List selectIds = new ArrayList(16);
            Iterator<Map.Entry<String, ArrayList<Object>>> it = logMessageMap.entrySet().iterator();
            while (it.hasNext()) {
                selectIds.add(it.next().getKey());
            }
            for (Object selectId : selectIds) {
                // Entries holding exactly five values are treated as cycle-table log entries;
                // index 0 is the organization, 2 the number and 3 the name used below.
                boolean isCt = logMessageMap.get(selectId.toString()).size() == 5;
                if (isCt) {
                    Object org = logMessageMap.get(selectId.toString()).get(0);
                    Object number = logMessageMap.get(selectId.toString()).get(2);
                    Object name = logMessageMap.get(selectId.toString()).get(3);
                    // Only these four actions write a log line; any other item key logs nothing.
                    if ("baritemap_cancel".equals(itemkey)) {
                        if (!failCtNumberList.contains(number)) {
                            writeLog(ResManager.loadKDString("取消编制完成", "ReportListPlugin_38", "fi-bcm-formplugin"), String.format(ResManager.loadKDString("%1$s %2$s %3$s,取消编制完成成功", "ReportListPlugin_53", "fi-bcm-formplugin"), org, number, name));
                        } else {
                            writeLog(ResManager.loadKDString("取消编制完成", "ReportListPlugin_38", "fi-bcm-formplugin"), String.format(ResManager.loadKDString("%1$s %2$s %3$s,取消编制完成失败", "ReportListPlugin_54", "fi-bcm-formplugin"), org, number, name));
                        }
                    }
                    if ("baritemap_ok".equals(itemkey)) {
                        if (!failCtNumberList.contains(number)) {
                            writeLog(ResManager.loadKDString("编制完成", "ReportListPlugin_36", "fi-bcm-formplugin"), String.format(ResManager.loadKDString("%1$s %2$s %3$s,编制完成成功", "ReportListPlugin_55", "fi-bcm-formplugin"), org, number, name));
                        } else {
                            writeLog(ResManager.loadKDString("编制完成", "ReportListPlugin_36", "fi-bcm-formplugin"), String.format(ResManager.loadKDString("%1$s %2$s %3$s,编制完成失败", "ReportListPlugin_56", "fi-bcm-formplugin"), org, number, name));
                        }
                    }
                    if ("baritemap_submit".equals(itemkey)) {
                        if (!failCtNumberList.contains(number)) {
                            writeLog(ResManager.loadKDString("上报", "ReportListPlugin_40", "fi-bcm-formplugin"), String.format(ResManager.loadKDString("%1$s %2$s %3$s,上报成功", "ReportListPlugin_41", "fi-bcm-formplugin"), org, number, name));
                        } else {
                            writeLog(ResManager.loadKDString("上报", "ReportListPlugin_40", "fi-bcm-formplugin"), String.format(ResManager.loadKDString("%1$s %2$s %3$s,上报失败", "ReportListPlugin_42", "fi-bcm-formplugin"), org, number, name));
                        }
                    }
                    if ("baritemap_return".equals(itemkey)) {
                        if (!failCtNumberList.contains(number)) {
                            writeLog(ResManager.loadKDString("打回", "ReportListPlugin_44", "fi-bcm-formplugin"), String.format(ResManager.loadKDString("%1$s %2$s %3$s,打回成功", "ReportListPlugin_45", "fi-bcm-formplugin"), org, number, name));
                        } else {
                            writeLog(ResManager.loadKDString("打回", "ReportListPlugin_44", "fi-bcm-formplugin"), String.format(ResManager.loadKDString("%1$s %2$s %3$s,打回失败", "ReportListPlugin_46", "fi-bcm-formplugin"), org, number, name));
                        }
                    }
                }
            }
        }
        // The map is static, so it is cleared after every run to keep these log entries from being
        // written again on the next action.
        logMessageMap = null;

        // Auto-submission runs only for the submit action and only when at least one existing
        // cycle-table report passed every template check; newly created reports in notSaveCt do
        // not trigger it.
        if("baritemap_submit".equals(itemkey)&& !saveCt.isEmpty()){
            //周期表上报后自动提交组织流程
            autoCommitOrgProcess(orgSet);
        }
        refreshList();

    }

    public Long entityStoredOrShared(DynamicObject template) {
        // Returns entity.copyfrom when it is non-zero, otherwise entity.id.
        if (template.getLong("entity.copyfrom") != 0) {
            return template.getLong("entity.copyfrom");
        } else {
            return template.getLong("entity.id");
        }
    }

    /**
     * 执行报表状态变更操作（编制完成、取消编制完成、上报、打回）后的结果回写
     * @param successIds 执行成功的报表Ids
     * @param WrongStatusTemplateNames 状态错误的list
     * @param CheckErrorTemplateNames 校验未通过报表的list
     * @param operationResult operationResult
     * @param reportStatus reportStatus
     * @param itemkey 方法key
     * @param wrongStatusCycleTableName 状态错误的循环套表名称set
     * @param failCtList 错误循环套表name
     * @param data 上报、打回时的描述数据
     */
    private void actionComplete(List<Object> successIds, List<String> WrongStatusTemplateNames,
        List<String> CheckErrorTemplateNames, OperationResult operationResult, ReportStatusEnum reportStatus,
        String itemkey, Set<String> wrongStatusCycleTableName, Set<String> failCtList, Map<String, String> data) {
        // Stays empty when no report succeeded, so no submit tip is shown in that case.
        List<String> tipMsg = new ArrayList<>(10);
        if (!successIds.isEmpty()) {
            // TX.required joins an open transaction or starts one. Any failure rolls back the
            // status update, the description save and the task sync together, and is rethrown as
            // KDBizException carrying only the message.
            try (TXHandle tx = TX.required()) {
                try {
                    tipMsg = ReportServiceHelper.updateReportStatus(reportStatus, successIds.toArray());
                    //描述存值
                    if (("baritemap_submit".equals(itemkey) || "baritemap_return".equals(itemkey)) && data != null) {
                        ReportServiceHelper.updateDescription(successIds.toArray(), data);
                        ReportServiceHelper.saveDescriptionData(getModelId(),successIds.toArray(),data,itemkey);
                    }
                    // Builds bcm_reportentity objects with only the id set, one per successful
                    // report, as input for the task status sync.
                    DynamicObject[] successRec = new DynamicObject[successIds.size()];
                    for (int i = 0; i < successIds.size(); i++) {
                        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("bcm_reportentity");
                        report.set("id", successIds.get(i));
                        successRec[i] = report;
                    }
                    MyTaskStatusHelper.synchronizeTaskStatus(successRec, false);
                } catch (Throwable e) {
                    tx.markRollback();
                    throw new KDBizException(e.getMessage());
                }
            }
        }
        int error = 0;// 异常的记录数
        for (String ss : WrongStatusTemplateNames) {
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo
                .setMessage(String.format(ResManager.loadKDString(" %s:只可对状态为编制中、已打回的报表执行编制完成操作。", "ReportListPlugin_51", "fi-bcm-formplugin", new Object[0]), ss));
            operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
            operationResult.addErrorInfo(operateErrorInfo);
        }
        // 校验未通过的加入错误信息
        for (String ss : CheckErrorTemplateNames) {
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo
                .setMessage(String.format(ResManager.loadKDString(" %s:校验检查不通过，不能执行编制完成操作。", "ReportListPlugin_52", "fi-bcm-formplugin", new Object[0]), ss));
            operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
            operationResult.addErrorInfo(operateErrorInfo);
        }
        // Selected rows minus successes. The two message loops above do not change this count.
        error = getSelectedPks().length - successIds.size();
        // 正常的记录，前段需要显示成功信息
        for (Object obj : successIds) {
            operationResult.addSuccessPkId(obj);
        }
        String message = null;// 错误类型拼接的字符串
        // Only the four action keys set a message. It is appended to each wrong-status cycle table
        // name.
        switch (itemkey) {
            case "baritemap_ok":
                message = ResManager.loadKDString(" : 只可对状态为未编制、编制中和已打回的套表执行编制完成操作。", "ReportListPlugin_91", "fi-bcm-formplugin", new Object[0]);
                break;
            case "baritemap_cancel":
                message = ResManager.loadKDString(" : 只可对状态为编制完成的套表执行取消编制完成的操作。", "ReportListPlugin_92", "fi-bcm-formplugin", new Object[0]);
                break;
            case "baritemap_submit":
                message = ResManager.loadKDString(" : 只可上报编制完成状态的套表。", "ReportListPlugin_93", "fi-bcm-formplugin", new Object[0]);
                break;
            case "baritemap_return":
                message = ResManager.loadKDString(" : 只可打回已上报状态的套表。", "ReportListPlugin_94", "fi-bcm-formplugin", new Object[0]);
                break;
        }
        if (isCycleTablesView() && isShowCTStatus()) {
            // Each failed cycle table adds one to the count, and each wrong-status table adds
            // another in the loop below.
            error += failCtList.size();
            failCtList.forEach(failNumber -> {
                // A table that already has a wrong-status message gets no generic failure message,
                // so each table is reported only once.
                boolean ctFailMsgIsExist = Objects.nonNull(wrongStatusCycleTableName) && !wrongStatusCycleTableName.isEmpty() && wrongStatusCycleTableName.contains(failNumber);
                if (!ctFailMsgIsExist) {
                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                    operateErrorInfo.setMessage(String.format(ResManager.loadKDString("套表 %s : 执行失败", "ReportListPlugin_97", "fi-bcm-formplugin", new Object[0]), failNumber));
                    operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                    operationResult.addErrorInfo(operateErrorInfo);
                }
            });
            for (String ss : wrongStatusCycleTableName) {
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setMessage(ss+ message);
                operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                operationResult.addErrorInfo(operateErrorInfo);
                error += 1;
            }
        }
        //无失败套表时，按单据数补足成功记录
        if (failCtList.isEmpty() && isCycleTablesView() && isShowCTStatus()){
            // Pads success entries so that bill count equals successes plus errors. For example,
            // 10 bills with 6 successes and 2 errors gives a count of 2, adding ids 0 and 1.
            int count = operationResult.getBillCount() - operationResult.getSuccessPkIds().size() - operationResult.getAllErrorInfo().size();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    operationResult.addSuccessPkId(i);
                }
            }
        }
        if ("baritemap_ok".equals(itemkey)) {
            if (isCycleTablesView() && isShowCTStatus()) {
                // In the cycle table view the earlier total is discarded. Errors are recounted
                // with every error code except the UNWEAVE status value counted, and a null code
                // is counted as an error.
                error = 0;
                for (OperateErrorInfo errorInfo : operationResult.getAllErrorInfo()) {
                    if (errorInfo.getErrorCode() == null || !ReportStatusEnum.UNWEAVE.status().equals(errorInfo.getErrorCode())) {
                        error += 1;
                    }
                }
            }
            ShowOperationMsgUtil.showOperationResultMulti(operationResult, "", getView(), null, error);
        } else {
            ShowOperationMsgUtil.showOperationResultMulti(operationResult, "", getView(), null);
        }
        if ("baritemap_submit".equals(itemkey) || "baritemap_return".equals(itemkey)) {
            // The tree is refreshed only when the cycle tables tab is the selected one.
            String currentTab = getPageCache().get("tabSelected");
            if (currentTab != null && "tabpageap_cycletables".equals(currentTab)) {
                refreshTree(getModelId());
            }
        }
        refreshBillList(getF7id(null));

        // Tips from the status update are shown only after submit, one per line.
        if ("baritemap_submit".equals(itemkey) && !tipMsg.isEmpty()) {
            StringBuilder allTipMsg = new StringBuilder();
            for (String msg : tipMsg) {
                allTipMsg.append(msg).append('\n');
            }
            getView().showTipNotification(allTipMsg.toString());
        }

        boolean flag = isCycleTablesView() && isShowCTStatus();
        HashMap<String, String> reportIdMap = new HashMap<>(16);
        // In the cycle table view successIds are bcm_reportentity ids; otherwise they are matched
        // against report.id of the list entity. When several rows share a template, the last one
        // wins in reportIdMap.
        QFilter filter = new QFilter(flag ? "id" : "report.id", "in", successIds);
        DynamicObjectCollection collection = QueryServiceHelper.query(flag ? "bcm_reportentity" : "bcm_reportlistentity", flag ? "template.id,id" : "template.id, report.id", new QFilter[] {filter});
        for (DynamicObject col : collection) {
            reportIdMap.put(col.getString("template.id"), flag ? col.getString("id") : col.getString("report.id"));
        }
        List selectIds = new ArrayList<>();
        if (logMessageMap != null) {
            Iterator<Map.Entry<String, ArrayList<Object>>> it = logMessageMap.entrySet().iterator();
            while (it.hasNext()) {
                selectIds.add(it.next().getKey());
            }
            for (Object selectId : selectIds) {
                Object org = logMessageMap.get(selectId.toString()).get(0);
                Object number = logMessageMap.get(selectId.toString()).get(2);
                Object name = logMessageMap.get(selectId.toString()).get(3);
                // Uses the report id stored in the entry if there is one, otherwise the id looked
                // up by this key. The lookup only hits when the keys are template ids, matching
                // reportIdMap.
                Object reportId = logMessageMap.get(selectId.toString()).get(1) == null ? reportIdMap.get(selectId.toString()) : logMessageMap.get(selectId.toString()).get(1);
                // An entry of five elements marks a cycle table, and no log line is written for it
                // here.
                boolean isCt = logMessageMap.get(selectId.toString()).size() == 5;
                if (!isCt) {
                    if ("baritemap_cancel".equals(itemkey)) {
                        if (successIds.size() == 0 || reportId == null || !successIds.toString().contains(reportId.toString())) {
                            writeLog(ResManager.loadKDString("取消编制完成", "ReportListPlugin_38", "fi-bcm-formplugin", new Object[0]), String.format(ResManager.loadKDString("%1$s %2$s %3$s,取消编制完成失败", "ReportListPlugin_54", "fi-bcm-formplugin", new Object[0]), org, number, name));
                        } else {
                            writeLog(ResManager.loadKDString("取消编制完成", "ReportListPlugin_38", "fi-bcm-formplugin", new Object[0]), String.format(ResManager.loadKDString("%1$s %2$s %3$s,取消编制完成成功", "ReportListPlugin_53", "fi-bcm-formplugin", new Object[0]), org, number, name));
                        }
                    }
                    if ("baritemap_ok".equals(itemkey)) {
                        if (successIds.size() == 0 || reportId == null || !successIds.toString().contains(reportId.toString())) {
                            writeLog(ResManager.loadKDString("编制完成", "ReportListPlugin_36", "fi-bcm-formplugin", new Object[0]), String.format(ResManager.loadKDString("%1$s %2$s %3$s,编制完成失败", "ReportListPlugin_56", "fi-bcm-formplugin", new Object[0]), org, number, name));
                        } else {
                            writeLog(ResManager.loadKDString("编制完成", "ReportListPlugin_36", "fi-bcm-formplugin", new Object[0]), String.format(ResManager.loadKDString("%1$s %2$s %3$s,编制完成成功", "ReportListPlugin_55", "fi-bcm-formplugin", new Object[0]), org, number, name));
                        }
                    }
                    if ("baritemap_submit".equals(itemkey)) {
                        if (successIds.size() == 0 || reportId == null || !successIds.toString().contains(reportId.toString())) {
                            writeLog(ResManager.loadKDString("上报", "ReportListPlugin_40", "fi-bcm-formplugin", new Object[0]), String.format(ResManager.loadKDString("%1$s %2$s %3$s,上报失败", "ReportListPlugin_42", "fi-bcm-formplugin", new Object[0]), org, number, name));
                        } else {
                            writeLog(ResManager.loadKDString("上报", "ReportListPlugin_40", "fi-bcm-formplugin", new Object[0]), String.format(ResManager.loadKDString("%1$s %2$s %3$s,上报成功", "ReportListPlugin_41", "fi-bcm-formplugin", new Object[0]), org, number, name));
                        }
                    }
                    if ("baritemap_return".equals(itemkey)) {
                        if (successIds.size() == 0 || reportId == null || !successIds.toString().contains(reportId.toString())) {
                            writeLog(ResManager.loadKDString("打回", "ReportListPlugin_44", "fi-bcm-formplugin", new Object[0]), String.format(ResManager.loadKDString("%1$s %2$s %3$s,打回失败", "ReportListPlugin_46", "fi-bcm-formplugin", new Object[0]), org, number, name));
                        } else {
                            writeLog(ResManager.loadKDString("打回", "ReportListPlugin_44", "fi-bcm-formplugin", new Object[0]), String.format(ResManager.loadKDString("%1$s %2$s %3$s,打回成功", "ReportListPlugin_45", "fi-bcm-formplugin", new Object[0]), org, number, name));
                        }
                    }
                }
            }
        }
        // The log data is cleared only outside the cycle table view. In that view it is kept after
        // this call.
        if (!flag) {
            logMessageMap = null;
        }
    }

    /**
     * Status must match truestatus exactly; truestatus must not be null. A match adds the report
     * to successIds, and a mismatch adds an error with the template number prefixed.
     */
    private void verifyStatus(OperationResult operationResult, List<Object> successIds, Long reportid, String reportstatus, String truestatus, String templatenumber, String message) {
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        if (!truestatus.equals(reportstatus)) {
            operateErrorInfo.setMessage(templatenumber + " : " + message);
            operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
            operationResult.addErrorInfo(operateErrorInfo);
        } else {
            successIds.add(reportid);
        }
    }

    /**
     * The check report page id is derived from the main page id, so each main page reuses a single
     * check report tab instead of opening another.
     */
    private void actionResult() {
        // 打开或刷新校验报告页面
        IFormView mainPageView = getView().getMainView();
        if (mainPageView != null) {
            String pageId = "checkReport" + mainPageView.getPageId();
            IFormView childView = mainPageView.getView(pageId);
            // Pushes the current dimension values into the existing page before refreshing and
            // activating it.
            if (childView != null) { // 子页面已存在，刷新并激活
                updateChkReportF7(childView);
                childView.updateView();
                childView.activate();
                getView().sendFormAction(childView);
            } else {// 若子页面不存在，则打开
                openNewTabView(pageId);
            }
        } else { // 当前报表列表作为主页面打开
            // Without a main view the list page's own id is used as the key.
            openNewTabView("checkReport" + getView().getPageId());
        }
    }

    private void openNewTabView(String pageId) {
        Object model = getModel().getValue("model");
        Object cslscheme = getModel().getValue("cslscheme");
        Object scenario = getModel().getValue("scenario");
        Object year = getModel().getValue("year");
        Object period = getModel().getValue("period");
        Object currency = getModel().getValue("currency");
        Map<String, Object> values = new HashMap<>();
        values.put("page", "reportlist");
        values.put("model", model == null ? null : ((DynamicObject) model).getString("id"));
        values.put("KEY_MODEL_ID", model == null ? null : ((DynamicObject) model).getString("id"));
        // An empty scheme is passed as 0 while the other empty dimensions are passed as null.
        values.put("cslscheme", cslscheme == null ? 0L : ((DynamicObject) cslscheme).getString("id"));
        values.put("scenario", scenario == null ? null : ((DynamicObject) scenario).getString("id"));
        values.put("year", year == null ? null : ((DynamicObject) year).getString("id"));
        values.put("period", period == null ? null : ((DynamicObject) period).getString("id"));
        values.put("currency", currency == null ? null : ((DynamicObject) currency).getString("id"));
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParams(values);
        showParameter.setPageId(pageId);
        // The tab is attached to the parent view when there is one, otherwise to this list page.
        if (getView().getParentView() != null) {
            showParameter.setParentPageId(getView().getParentView().getPageId());
        } else {
            showParameter.setParentPageId(getView().getPageId());
        }
        showParameter.setFormId("bcm_chkspeechlist");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(showParameter);
    }

    private void updateChkReportF7(IFormView childView) {
        Object model = getModel().getValue("model");
        Object cslscheme = getModel().getValue("cslscheme");
        Object scenario = getModel().getValue("scenario");
        Object year = getModel().getValue("year");
        Object period = getModel().getValue("period");
        getModel().getValue("currency");

        childView.getModel().setValue("model", model == null ? null : ((DynamicObject) model).getString("id"));
        // Same defaults as openNewTabView: an empty scheme becomes 0.
        childView.getModel().setValue("cslscheme", cslscheme == null ? 0L : ((DynamicObject) cslscheme).getString("id"));
        childView.getModel().setValue("scenario", scenario == null ? null : ((DynamicObject) scenario).getString("id"));
        childView.getModel().setValue("year", year == null ? null : ((DynamicObject) year).getString("id"));
        childView.getModel().setValue("period", period == null ? null : ((DynamicObject) period).getString("id"));
    }

    /**
     * 校验检查
     *
     * @return 各报表的校验结果；未选择维度成员时为null
     */
    private Map<Pair<Object, Object>, CheckResultenum> checkUpChk(boolean clickCheck, boolean fromCompiling) {
        List<String> otherDim = Lists.newArrayList("model", "scenario", "year", "period", "currency");
        Map<String, String> map = getCurrentFilterParam(otherDim, "number");
        // Returns null when the dimension filter cannot be built. Callers must check for null
        // before using the result.
        if (map == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择维度成员。", "ReportListPlugin_57", "fi-bcm-formplugin", new Object[0]));
            return null;
        }
        //获取界面上的方案
        long cslschemeId = ((DynamicObject) getModel().getValue("cslscheme")).getLong("id");
        return ReportServiceHelper.checkUpChkForCt(map, null, clickCheck, fromCompiling, getModelId(), getModelNumber(), isCsl(), isCWPReport(), isFromReportQuery(), isCycleTablesView(), isShowCTStatus(), getSelectedPks(), cslschemeId);
    }

    /**
     * 编制非财务表
     *
     * @param template    template
     * @param menuPageID  menuPageID
     * @param parentView  parentView
     */
    private void openNoFinanaialPage(DynamicObject template, String menuPageID, IFormView parentView) {
        BaseShowParameter base = new BaseShowParameter();
        base.setPageId(menuPageID);
        base.setFormId("bcm_nofinancialentity");
        base.setParentPageId(parentView.getPageId());
        Long NoFinanaialPK = getNoFinanaialPK(template);
        // A result of 0 opens the form without a pk, edit status or report id.
        if (NoFinanaialPK != 0L) {
            base.setPkId(NoFinanaialPK);
            base.setStatus(OperationStatus.EDIT);
            base.setCustomParam("reportid", template.getLong("report.id"));
        }
        base.setParentFormId(parentView.getEntityId());
        base.setCustomParam("listid", template.getLong("id"));
        base.setCustomParam("template_id", template.getLong("template.id"));
        base.setCustomParam("listPageID", getView().getPageId());
        base.setCustomParam("dimensionPk", getDimensionPK(template));
        base.setCaption(String.format(ResManager.loadKDString("编制非财务信息-%s", "ReportListPlugin_58", "fi-bcm-formplugin", new Object[0]), template.getString("template.name")));
        base.getOpenStyle().setShowType(ShowType.NewTabPage);
        base.getOpenStyle().setTargetKey("_submaintab_");
        parentView.showForm(base);
        // Sends the parent view's pending actions to the client so the new tab appears.
        getView().sendFormAction(parentView);
    }

    /**
     * 多标签打开系统报表 openMultTabReportProcessPage
     *
     * @param templates 选中的报表记录
     */
    private void openMultTabReportProcessPage(DynamicObject[] templates) {
        // A null array does nothing.
        if (templates == null) {
            return;
        }
        List<DynamicObject> notFinList = new ArrayList<>();
        List<DynamicObject> finList = new ArrayList<>();
        for (DynamicObject template : templates) {
            boolean isfintemplate = template.getBoolean("template.isfintemplate");
            boolean isoldtemplate = template.getBoolean("template.isoldtemplate");
            // A single old template stops the whole batch. The check runs before any template is
            // opened, so nothing opens.
            if (isoldtemplate) {
                SaveTemplateUtil.showOldTemplateTips(getModelId(), getView());
                return;
            }
            if (isfintemplate) {
                finList.add(template);
            } else {
                notFinList.add(template);
            }
        }
        //非财务初始化
        handleOpenNotFinTemplate(notFinList);
        //财务初始化
        TreeMultimap<Long, DynamicObject> sortMap = sortTemplates(finList);
        if (sortMap != null) {
            sortMap.keySet().forEach(e -> handleOpenFinTemplate(sortMap.get(e)));
        }
    }

    /**
     * 组织排序规则。
     */
    private TreeMultimap<Long, DynamicObject> sortTemplates(List<DynamicObject> templates) {
        // Returns null rather than an empty map when there are no templates, so callers must check
        // for null.
        if (templates.isEmpty()) {
            return null;
        }
        // On the entity tab, rows are keyed by entity and ordered by template number; otherwise
        // they are keyed by template and ordered by entity id. Both compare as strings, so entity
        // id "10" sorts before "9".
        Comparator<DynamicObject> cp = isSelectEntityTab()
                ? ((d1, d2) -> d1.getString("template.number").compareTo(d2.getString("template.number")))
                : (d1, d2) -> d1.getString("entity.id").compareTo(d2.getString("entity.id"));
        // TreeMultimap drops a value that compares equal to one already under the same key. Two
        // rows with the same template number under one entity keep only the first.
        TreeMultimap<Long, DynamicObject> multiMap = TreeMultimap.create(Ordering.natural(), cp);
        templates.forEach(e -> {
            if (isSelectEntityTab()) {
                multiMap.put(e.getLong("entity.id"), e);
            } else {
                multiMap.put(e.getLong("template.id"), e);
            }
        });
        return multiMap;
    }

    /**
     * 打开财务模板对应的报表处理页面，已打开时激活并追加页签
     */
    private void handleOpenFinTemplate(Collection<DynamicObject> templates) {
        // The postman is built from the first row only. Later rows just add pairs and list ids.
        // With no rows it stays null and nothing is opened.
        AbstractReportPostman postman = null;
        Long templateId = null;
        for (DynamicObject template : templates) {
            if (templateId == null) {
                templateId = template.getLong("template.id");
            }
            if (postman == null) {
                // 初始化PM
                postman = ReportPostmanFactory.getReportPostman(isSelectEntityTab(), template);
            }
            // When sorted by entity, a pair is (template, report). Otherwise it is (entity,
            // report), which is why the first pair's p1 is read as an entity id further down.
            if (postman.isSortByEntity()) {
                postman.addPair(template.get("template.id"), template.get("report.id"));
            } else {
                postman.addPair(template.get("entity.id"), template.get("report.id"));
            }
            postman.addReportListId(template.getLong("id"));
        }
        IFormView mainPageView = getView().getMainView();
        IFormView parentView = getView().getParentView();
        if (postman != null) {
            String menuPageID = getMenuPageId(postman);
            // The report-query branch keeps the page id as the isolation key. The other branches
            // replace it with a fixed form id.
            String mutexisolation = menuPageID;
            // A new tab is only created when no view with this page id exists. Otherwise the open
            // tab is reused and the new reports are appended to it.
            if (mainPageView == null || mainPageView.getView(menuPageID) == null) {
                FormShowParameter formShowParameter = new FormShowParameter();
                String selectedNodeId = getPageCache().get("entityselectedNodeId");
                formShowParameter.setCustomParam("ruleentity", selectedNodeId);
                // Opens read-only when the period is not a leaf, or when the list was opened from
                // report query.
                formShowParameter.setCustomParam("isonlyquery", String.valueOf(!isLeafPeriod() || isFromReportQuery()));
                formShowParameter.setCustomParam("isselectentitytab", isSelectEntityTab());
                formShowParameter.setPageId(menuPageID);
                if (isCWPReport()) {
                    String moduleName = ResManager.loadKDString("表式调整", "ReportListPlugin_60", "fi-bcm-formplugin", new Object[0]);
                    String caption = getOpenFormDynamicObject(postman).getString("name");
                    formShowParameter.setCaption(surgeCaption(moduleName, caption, postman));
                    formShowParameter.setFormId("bcm_cwpportproces");
                    mutexisolation = "bcm_cwpportproces";
                } else if(isCsl()) {
                    formShowParameter.setFormId("bcm_cslreportprocess");
                    String moduleName = ResManager.loadKDString("合并录入", "ReportListPlugin_61", "fi-bcm-formplugin", new Object[0]);
                    String caption = getOpenFormDynamicObject(postman).getString("name");
                    formShowParameter.setCaption(surgeCaption(moduleName, caption, postman));
                    formShowParameter.setCustomParam("processtype", "cste");
                    mutexisolation = "bcm_cslreportprocess";
                } else if (isFromReportQuery()) {
                    formShowParameter.setFormId("bcm_cslreportprocess");
                    String moduleName = ResManager.loadKDString("报表查询", "ReportListPlugin_62", "fi-bcm-formplugin", new Object[0]);
                    String caption = getOpenFormDynamicObject(postman).getString("name");
                    formShowParameter.setCustomParam("processtype", "query");
                    formShowParameter.setCaption(surgeCaption(moduleName, caption, postman));
                } else {
                    formShowParameter.setFormId("bcm_cslreportprocess");
                    String moduleName = ResManager.loadKDString("报表编制", "ReportListPlugin_63", "fi-bcm-formplugin", new Object[0]);
                    DynamicObject entity = getOpenFormDynamicObject(postman);
                    DynamicObject model = (DynamicObject) getModel().getValue("model");
                    String number = model.getString("number");
                    formShowParameter.setCustomParam("model_number", number);
                    formShowParameter.setCaption(surgeCaption(moduleName, entity.getString("name"), postman));
                    if (postman.isSortByEntity()) {
                        formShowParameter.setCustomParam("orgpermvalue", getOrgMemberPerm(entity.getString("id")).toString());
                    } else {
                        formShowParameter.setCustomParam("orgpermvalue", getOrgMemberPerm(postman.getPairs().get(0).p1.toString()).toString());
                    }
                    formShowParameter.setCustomParam("processtype", "rpt");
                    formShowParameter.setCustomParam("menutype", "report");
                    mutexisolation = "bcm_reportlist";
                }
                // 模型id
                formShowParameter.setCustomParam("KEY_MODEL_ID", Long.toString(getModelId()));
                formShowParameter.setCustomParam("mutexisolation", mutexisolation);
                // The whole postman is handed to the child form in serialized byte form, not as a
                // reference.
                formShowParameter.setCustomParam("reportpostman", ObjectSerialUtil.toByteSerialized(postman));
                if ( isCM() && this.getModel().getValue("cslscheme") != null) {
                    formShowParameter.setCustomParam("cslscheme", ((DynamicObject)this.getModel().getValue("cslscheme")).getString("id"));
                }
                formShowParameter.setCustomParam("listPageID", getView().getPageId());
                formShowParameter.setCustomParam("groupId", getPageCache().get("groupId"));
                formShowParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
                formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "quit_process"));
                // When both views exist, the tab is shown through the parent view so it lands in
                // the parent's tab area. sendFormAction then pushes the pending action to the
                // client.
                if (parentView != null && mainPageView != null) {
                    formShowParameter.setParentPageId(parentView.getPageId());
                    formShowParameter.setParentFormId(parentView.getEntityId());
                    parentView.showForm(formShowParameter);
                    getView().sendFormAction(parentView);
                } else {
                    getView().showForm(formShowParameter);
                }
            } else {
                IFormView childFormView = mainPageView.getView(menuPageID);
                childFormView.activate();
                FormViewPluginProxy pluginProxy = childFormView.getService(FormViewPluginProxy.class);
                // Effectively final copy, so the lambda can use it.
                AbstractReportPostman pm = postman;
                // Every plugin of the open form that implements IIncreaseReportTab receives the
                // postman and adds the new report tabs.
                pluginProxy.getPlugIns().forEach(e -> {
                    if (IIncreaseReportTab.class.isAssignableFrom(e.getClass())) {
                        ((IIncreaseReportTab) e).increaseReportTab(pm);
                    }
                });
                getView().sendFormAction(childFormView);
            }
        }
    }

    private String surgeCaption(String moduleName, String caption, AbstractReportPostman postman) {
        // In multi-period mode the period name goes into the caption, giving "module-period :
        // caption"; otherwise it is "module : caption".
        if (isOpenMultiPeriodReport) {
            String modelNum = this.getModelNum();
            return String.format("%s-%s : %s", moduleName, MemberReader.findPeriodMemberById(modelNum, (Long) postman.getPeriodPK()).getName(), caption);
        }
        return moduleName + " : " + caption;
    }

    private DynamicObject getOpenFormDynamicObject(AbstractReportPostman pm) {

        DynamicObject entity = QueryServiceHelper.queryOne(pm.getTabSort().getEntityNumber(), "name,id,number",
                new QFilter[] { new QFilter("id", "=", ConvertUtil.convertObjToLong(pm.getSortViewPK())) });
        DynamicObject year = (DynamicObject) getModel().getValue("year");
        DynamicObject period = (DynamicObject) getModel().getValue("period");
        // The single entity is wrapped in a collection only so the version filter for the chosen
        // year and period can be applied to it.
        DynamicObjectCollection dys = new DynamicObjectCollection();
        dys.add(entity);
        // 过滤版本维度成员
        EntityVersioningUtil.filterVersionOrgTree(dys, getModelId(), year.getString("number"), period.getLong("id"));
        return entity;
    }

    /**
     * 打开非财务模板页面，已打开时激活
     */
    private void handleOpenNotFinTemplate(List<DynamicObject> templates) {
        IFormView mainPageView = getView().getMainView();
        IFormView parentView = getView().getParentView();
        for (DynamicObject template : templates) {
            // One page per template and entity pair. parentView and mainPageView are dereferenced
            // here, so both must exist.
            String menuPageID = template.get("template.id") + parentView.getPageId() + template.getLong("entity.id");
            if (mainPageView.getView(menuPageID) == null) {
                openNoFinanaialPage(template,menuPageID, parentView);
            } else {
                IFormView childFormView = mainPageView.getView(menuPageID);
                childFormView.activate();
                getView().sendFormAction(childFormView);
            }
        }

    }

    private String getMenuPageId(AbstractReportPostman pm) {
        // The tab id combines prefix, sort key, list page id and the scenario, year, period and
        // currency numbers. The same entity with another period therefore gets its own tab, e.g.
        // "Prefix_Ent_" + 1001 + list page id + "S-FY-P-C".
        return getMenuPagePrefix() + (pm.isSortByEntity() ? pm.getEntityPK(null) : pm.getTemplatePK(null)) + getView().getPageId() + isolationByPageFilterInfo(pm);
    }

    private String isolationByPageFilterInfo(AbstractReportPostman pm) {
        // Each PK is cast to Long, and each member must be found in the model, or building the id
        // fails.
        String modelNum = ((DynamicObject) getModel().getValue(model)).getString("number");
        List<String> otherDim = Lists.newArrayList(MemberReader.findScenaMemberById(modelNum, (Long) pm.getScenarioPK()).getNumber(),
                MemberReader.findFyMemberById(modelNum, (Long) pm.getYearPK()).getNumber(),
                MemberReader.findPeriodMemberById(modelNum, (Long) pm.getPeriodPK()).getNumber(),
                MemberReader.findCurrencyMemberById(modelNum, (Long) pm.getCurrencyPK()).getNumber());
        return Joiner.on('-').join(otherDim);
    }

    private String getMenuPagePrefix() {
        return isSelectEntityTab() ? "Prefix_Ent_" : "Prefix_Template_";
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object data = evt.getReturnData();

        // Only "quit_process" and "bcm_confirm_copyhis" leave the switch with break and reach
        // callbackCopyHis. Every other action returns early.
        switch (actionId){
            case "convert_confirm":
                if (data != null) {
                    @SuppressWarnings("unchecked")
                    List<Pair<Long, String>> cvtPaths = (List<Pair<Long, String>>) data;
                    DynamicObject selectorg = this.getSelectedEntity();
                    Long yearId = ((DynamicObject)getModel().getValue("year")).getLong("id");
                    Long periodId = ((DynamicObject)this.getModel().getValue("period")).getLong("id");
                    Pair<Long, String> entity = Pair.onePair(selectorg.getLong("id"), selectorg.getString("number"));
                    // 当前环境的折算路径
                    List<Pair<Long, String>> nowPaths = ConvertServiceHelper.getCurrectCvtPath(cvtPaths, entity.p1, yearId, periodId);
                    ExecuteContext covertctx = getCovertContext(entity);
                    covertctx.setNowPaths(nowPaths);
                    // An empty result from the convert service counts as success. Only then does
                    // the post-conversion step run.
                    String error = MsServiceHelper.invokeMcConvertService(covertctx.toString());
                    if (kd.bos.dataentity.utils.StringUtils.isEmpty(error)) {
                        try {
                            extModelConvert(covertctx); //折算后的处理
                        } catch (Exception e) {
                           // An exception in the post-conversion step is turned into the error
                           // text, so it is reported and logged like a service failure.
                           error = e.getMessage();
                        }
                    }
                    if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(error)) {
                        this.getView().showMessage(ResManager.loadKDString("折算存在问题", "ReportListPlugin_64", "fi-bcm-formplugin", new Object[0]), error, MessageTypes.Default);
                        this.writeLog(ResManager.loadKDString("折算", "ReportListPlugin_65", "fi-bcm-formplugin", new Object[0]), ResManager.loadKDString("折算失败。", "ReportListPlugin_66", "fi-bcm-formplugin", new Object[0]));
                    } else {
                        this.getView().showSuccessNotification(ResManager.loadKDString("折算成功。", "ReportListPlugin_67", "fi-bcm-formplugin", new Object[0]));
                        this.writeLog(ResManager.loadKDString("折算", "ReportListPlugin_65", "fi-bcm-formplugin", new Object[0]), ResManager.loadKDString("折算成功。", "ReportListPlugin_67", "fi-bcm-formplugin", new Object[0]));
                    }
                }
                return;
            case "quit_process":
                if(data != null) {
                    Map<Long , Map<String, Object>> refleshRecords = (Map<Long, Map<String,Object>>)data;
                    Set<Long> ids = new HashSet<>(refleshRecords.size());
                    refleshRecords.keySet().forEach(e -> {
                        ids.add(e);
                    });
                    if(!ids.isEmpty()) {
                        try {
                            // The Long is unboxed, so this is a numeric check. A 0 key asks for a
                            // full list refresh instead of updating single records.
                            if(ids.iterator().next() == 0) {
                                refreshList();
                                // Leaves the switch, not just the if, so callbackCopyHis still
                                // runs after the full refresh.
                                break;
                            }
                            // Loads the affected list rows, writes back each returned field value,
                            // and saves them in one batch. Any failure falls back to a full
                            // refresh.
                            Map<Object, DynamicObject> reportlists = BusinessDataServiceHelper.loadFromCache(ids.toArray(), "bcm_reportlistentity");
                            reportlists.entrySet().forEach(e -> {
                                refleshRecords.get(e.getKey()).entrySet().forEach(r -> {
                                    e.getValue().set(r.getKey(), r.getValue());
                                });
                            });
                            // The new object is only used to get the entity type for the batch
                            // save.
                            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_reportlistentity");
                            BusinessDataWriter.save(dynamicObject.getDataEntityType(), reportlists.values().toArray());
                            doRefreshBillList(new QFilter("groupid", "=", this.gainGroupId()));
                        } catch (Exception e) {
                           refreshList();
                        }
                    }
                }
                break;
            case"bcm_confirm_copyhis":
                break;
            case "copy_data":
                if (data != null) {
                    // The notification stays visible for 3000 ms.
                    this.getView().showSuccessNotification(data.toString(),3000);
                }
                return;
            case "openMultiPeriodReport":
                if (data != null) {
                    ListSelectedRowCollection rows = (ListSelectedRowCollection) data;
                    // Lists.transform returns a lazy view, so the mapping runs again each time the
                    // list is read.
                    List<Long> periods = Lists.transform(rows, row -> selectedPeriodId(row));
                    openMultiPeriodReport(periods);
                }
                return;
            case "commit_callback":
                if (data != null) {
                   templatesStatusClickEvent("baritemap_submit", (Map<String,String>)data);
                }
                return;
            case "sendback_callback":
                if (data != null) {
                   templatesStatusClickEvent("baritemap_return", (Map<String,String>)data);
                }
                return;
            case "mergeTaskCloseBack":
                if(data != null){
                    // taskinfo must be a JSON string with a "data" object that holds orgName,
                    // successTmp and success. On failure it must also hold a number array.
                    String taskInfoJson = (String) ((Map<?, ?>) data).get("taskinfo");
                    JSONObject taskInfo = JSONObjectUtil.parseObjectOrder(taskInfoJson);
                    String orgName = taskInfo.getJSONObject("data").getString("orgName");
                    JSONArray successTmpArray = taskInfo.getJSONObject("data").getJSONArray("successTmp");
                    String successTmpNumberJoin = String.join(" ", successTmpArray.toJavaList(String.class));
                    if(taskInfo.getJSONObject("data").getBoolean("success")){
                        this.getView().showSuccessNotification(ResManager.loadKDString("按报表合并汇总完成。", "ReportListPlugin_106", "fi-bcm-formplugin"));
                        this.writeLog(ResManager.loadKDString("按表合并汇总", "ReportListPlugin_127", "fi-bcm-formplugin", new Object[0]),
                                String.format(ResManager.loadKDString("%1$s 模板：%2$s 按表合并汇总成功。", "ReportListPlugin_128", "fi-bcm-formplugin", new Object[0]), orgName, successTmpNumberJoin));
                    }else{
                        JSONArray numberArray = taskInfo.getJSONObject("data").getJSONArray("number");
                        StringBuilder allErrorMsg = new StringBuilder();
                        // Each template number that could not be merged gets one line, ending in
                        // CRLF.
                        numberArray.forEach(s -> allErrorMsg.append(s).append(":").append(ResManager.loadKDString("编制状态为“编制完成”或“已上报”，不可合并", "ReportListPlugin_109", "fi-bcm-formplugin"))
                                .append("\r\n"));
                        String msg = ResManager.loadKDString("按报表合并汇总, 存在未汇总的模板详情", "ReportListPlugin_108", "fi-bcm-formplugin");
                        this.getView().showMessage(msg, allErrorMsg.toString(), MessageTypes.Default);
                        String errorTmpNumberJoin = String.join(" ", numberArray.toJavaList(String.class));
                        this.writeLog(ResManager.loadKDString("按表合并汇总", "ReportListPlugin_127", "fi-bcm-formplugin", new Object[0]), String.format(
                                ResManager.loadKDString("%1$s 模板：%2$s 按表合并汇总失败。", "ReportListPlugin_129", "fi-bcm-formplugin", new Object[0]), orgName, errorTmpNumberJoin));
                    }
                }
                return;
            case "rpaexecuteparam":
                // 启动 报表机器人 回调处理
                if (data != null && "Start_RPA_OK".equals(data)) {
                   this.getView().showSuccessNotification(ResManager.loadKDString("报表机器人启动成功。", "ISRpaExecuteParamPlugin_9", "fi-bcm-formplugin", new Object[0]));
                }
                return;
                default:
                    return;
        }
        callbackCopyHis(evt);
    }

    /** A row picked in the period list: its period id. */
    private Long selectedPeriodId(ListSelectedRow row) {
        return (Long) row.getPrimaryKeyValue();
    }

    private void openMultiPeriodReport(List<Long> period) {
        // The flag is set before the empty check, so it is true even when nothing is opened.
        isOpenMultiPeriodReport = true;
        if (period == null || period.isEmpty()) {
            return;
        }
        DynamicObjectCollection periodsObj = QueryServiceHelper.query("bcm_periodmembertree", "name", new QFilter[]{new QFilter("id", "in", period)}, "number");
        String  periodsTemp="";
        if (periodsObj != null && period.size() > 0) {
            // Strips brackets and the PlainObject marker from the query result text, leaving the
            // period names for the log line.
            periodsTemp = periodsObj.toString().replaceAll("(?:\\[|\\]|PlainObject)", "");
        }
        DynamicObject[] templates = getSelectTemplates(true);

        Map<String, Long> filter = getF7id(null);
        List<Long> tmpIds = Arrays.stream(templates)
                .map(t -> t.getLong("template.id"))
                .collect(Collectors.toList());
        // Table rows are period ids and columns are template ids; the grouped opening below reads
        // it.
        Table<Long, Long, Long> result = TemplateUtil.getRightTplIdByVBatchPeriod(getModelId(), filter.get("yearf7id"), period, tmpIds, false);

        //判断当前页面选择期间是否也被批量选择了
        DynamicObject periodDyna = (DynamicObject) this.getModel().getValue(ReportListPlugin.period);
        // Remove by boxed Long so List.remove(Object) runs, not remove(int index). This also takes
        // the page's own period out of the caller's list, so the report queries and gap filling
        // below cover only the other periods.
        boolean includeCurrentPeriod = period.remove(Long.valueOf(periodDyna.getLong("id")));

        //根据当前选择的页签排序
        Comparator<DynamicObject> cp = isSelectEntityTab() ? (d1, d2) -> d1.getString("template.number").compareTo(d2.getString("template.number")) : (d1, d2) -> d1.getString("entity.id").compareTo(d2.getString("entity.id"));
        //定义一个自动对Key和Value进行排序的MultiMap
        TreeMultimap<String, DynamicObject> period2Templates = TreeMultimap.create(Ordering.natural(), cp);
        Map<String, DynamicObject> templateNumMap = new HashMap<>(templates != null ? templates.length : 10);
        if (templates != null) {
            for (DynamicObject t : templates) {
                templateNumMap.put(t.getString("template.number"), t);
                if (includeCurrentPeriod) {
                    // put keeps one value per comparator-equal record, so under each key a
                    // template number (entity tab) or entity id (other tab) appears at most once.
                    // A second record that compares equal is dropped.
                    period2Templates.put(packPeriodAndOrgKey(t), t);
                }
            }
        }

        // Stored reports are queried and gaps filled only when periods other than the page's
        // period were chosen.
        if (!period.isEmpty()) {
            Set<Long> templateIds = new HashSet<>(10);
            HashMultimap<Long, String> selectOrg2TmplMap = HashMultimap.create();
            Set<Long> selectOrgIds = new HashSet<>(8);
            //获取选择的组织Id
            for (DynamicObject t : templates) {
                selectOrgIds.add(t.getLong("entity.id"));
            }
            //获取选择的组织的ShareId
            Map<Long, Long> base2ShareOrgMap=getEntityBaseMemberIds(selectOrgIds);
            //按 ShareId = TplNum的格式组织数据保存到selectOrg2TmplMap
            for (DynamicObject t : templates) {
                // Keys are share ids, so templates of orgs that map to the same share id gather
                // under one key.
                selectOrg2TmplMap.put(base2ShareOrgMap.get(t.getLong("entity.id")), t.getString("template.number"));
            }

            for (DynamicObject template : templates) {
                templateIds.add(template.getLong("template.id"));
            }
            Map<String, Long> templateNumber2Id = TemplateUtil.getTemplateNumbersByIds(templateIds);
            // The report query and the gap filling run on share ids, not the selected entity ids.
            Set<Long> orgrange = new HashSet<>(base2ShareOrgMap.values());

            if (filter != null) {
                Map<Long, DynamicObject> org_curr = DimensionUtil.getCurrencyDynasByModelId(filter.get("modelf7id"), orgrange, filter.get("yearf7id"), filter.get("periodf7id"));

                QFBuilder qf = new QFBuilder();
                qf.add("model", "=", filter.get("modelf7id"));
                qf.and("fyear", "=", filter.get("yearf7id"));
                qf.and("period", "in", period);
                qf.and("scene", "=", filter.get("scenariof7id"));
                qf.add("template.number", "in", templateNumber2Id.keySet());

                boolean isEC = isSelectEC();
                String selector = getRptSelector();
                for (Long org : orgrange) {
                    QFBuilder qftemp = new QFBuilder();
                    qftemp.add("entity", "=", org);
                    // In EC mode each org uses its own currency from org_curr; otherwise every org
                    // uses the page currency.
                    qftemp.and("currency", "=", isEC ? Long.valueOf(org_curr.get(org).getLong("id")) : filter.get("currencyf7id"));
                    qftemp.and(qf);
                    DynamicObjectCollection reportColls = QueryServiceHelper.query(
                            ReportListPlugin.class.getName(), "bcm_reportentity",
                            selector, qftemp.toArray(), null);
                    for (DynamicObject rpt : reportColls) {
                        // Stored reports are reshaped into list records so they share the key
                        // format and value shape of the selected rows.
                        period2Templates.put(packPeriodAndOrgKey(rpt), trans2ReportListRecord(rpt));
                    }
                }
            }
            //补齐各期间下缺失的模板记录
            aligningTemplate(period2Templates, period, orgrange, templateNumMap, selectOrg2TmplMap);
            //转换成实际的实体数组
            change2OriginalEntity(new ArrayList<>(period2Templates.values()));
        }
        //进行分组打开
        period2Templates.asMap().values().forEach(e -> {
            List<DynamicObject> fe=new ArrayList<>(e.size());
            for(DynamicObject report:e){
                // Only records whose (period id, template id) pair has a cell in result are
                // opened. A group with none still opens with an empty array.
                if(result.get(report.getLong("period.id"),report.getLong("template.id"))!=null){
                    fe.add(report);
                }
            }
            openMultTabReportProcessPage(fe.toArray(new DynamicObject[0]));
        });
        // Only the group with the lowest key in natural order is logged, with one log entry per
        // record.
        Collection<DynamicObject> value=period2Templates.asMap().firstEntry().getValue();
        String log="";
        if(value!=null&&value.size()>0){
            for(DynamicObject item:value){
                log=item.getString("entity.number")+" "+item.getString("entity.name")+" "+item.getString("template.number")+" "+item.getString("template.name")
                        +OpItemEnum.OPEN_MUTI_PERIOD.getName()+periodsTemp+OpItemEnum.REPORT.getName()+ ResultStatusEnum.SUCCESS.getName();
                writeLog(OpItemEnum.OPEN_MUTI_PERIOD.getName()+OpItemEnum.REPORT.getName(),log);
            }
        }
    }

    /**
     * Reference fields are stubs that carry only an id, plus number fields where given; "report"
     * holds the source report's id.
     */
    private DynamicObject trans2ReportListRecord(DynamicObject report) {
        DynamicObject reportListObject = BusinessDataServiceHelper.newDynamicObject("bcm_reportlistentity");
        trans2ObjectByGivenAndSet(reportListObject, "model", PairList.newWithParam("id", report.getLong("model.id")));
        trans2ObjectByGivenAndSet(reportListObject, "scene", PairList.newWithParam("id", report.getLong("scene.id")));
        trans2ObjectByGivenAndSet(reportListObject, "fyear", PairList.newWithParam("id", report.getLong("fyear.id")));
        trans2ObjectByGivenAndSet(reportListObject, "period", PairList.newWithParam("id", report.getLong("period.id")));
        trans2ObjectByGivenAndSet(reportListObject, "currency", PairList.newWithParam("id", report.getLong("currency.id")));
        trans2ObjectByGivenAndSet(reportListObject, "report", PairList.newWithParam("id", report.getLong("id")));
        trans2ObjectByGivenAndSet(reportListObject, "entity", PairList.newWithParam("id", report.get("entity.id")).addPair("number", report.get("entity.number")));
        trans2ObjectByGivenAndSet(reportListObject, "template", PairList.newWithParam("id", report.get("template.id")).addPair("number", report.get("template.number")).addPair("isfintemplate", report.get("template.isfintemplate")));
        return reportListObject;
    }

    private void trans2ObjectByGivenAndSet(DynamicObject target, String tarPropName, PairList<String, Object> values) {
        // The property must be a BasedataProp, or the cast throws. Each stub is built from that
        // property's base entity.
        String entity = ((BasedataProp) target.getDataEntityType().getProperties().get(tarPropName)).getBaseEntityId();
        DynamicObject dyna = BusinessDataServiceHelper.newDynamicObject(entity);
        values.forEach(v -> dyna.set(v.p1, v.p2));
        target.set(tarPropName, dyna);
    }

    private void aligningTemplate(TreeMultimap<String, DynamicObject> period2Templates, List<Long> period, Set<Long> orgrange, Map<String, DynamicObject> selectTmplNumMap, HashMultimap<Long, String> selectOrg2TmplMap) {
        // Keys are built from every remaining period paired with either the share org ids (entity
        // tab) or the selected template numbers. For example, 2 periods and 3 orgs give 6 keys.
        List<List<Object>> cartesList = Lists.cartesianProduct(new List[]{period, isSelectEntityTab() ? new ArrayList<>(orgrange) : new ArrayList<>(selectTmplNumMap.keySet())});
        CloneUtils clone = new CloneUtils(true, true);
        List<DynamicObject> notExistRecords;
        Map<Long, Set<Long>> distributeMap = getDistributeMapFromCacheNew(this.getModelId(), new HashSet<>(Lists.transform(new ArrayList<>(selectTmplNumMap.values()), t -> t.getLong("template.id"))), orgrange);
        DynamicObject modelDo = EntityVersioningUtil.getModelFilter(getModelId());
        Map<Long, List<DynamicObject>> templateGroups = TemplateUtil.getAllInPeriodTmpl(selectTmplNumMap.values().stream().map(t -> t.getLong("template.id")).collect(Collectors.toSet()));
        String yearNum = ((DynamicObject) this.getModel().getValue("year")).getString("number");
        Map<Long, DynamicObject> id2Periods = EntityVersioningUtil.mapIdPeriod2Entity(getModelId());
        for (List<Object> item : cartesList) {
            // Built the same way as packPeriodAndOrgKey, so a lookup hits the records already
            // stored under that key.
            String key = joiner(Arrays.asList(getPeriodNumber((Long) item.get(0)), item.get(1)));
            Map<Object, DynamicObject> templateNumber2DynaMap = templateNumber2DynaMap(period2Templates.get(key));
            if (isSelectEntityTab()) {
                notExistRecords = selectTmplNumMap.values().stream()
                        .filter(p -> !templateNumber2DynaMap.containsKey(p.getString("template.number")))
                        .collect(Collectors.toList());
                notExistRecords.forEach(r -> {
                    Set<Long> dispenseOrgIds1 = distributeMap.get(r.getLong("template.id"));
                    // Since && binds tighter than ||, a template is skipped when its distribution
                    // set exists and lacks this org, or when this org did not select that template
                    // number. A template with no distribution entry is not limited by
                    // distribution.
                    if (dispenseOrgIds1 != null && !dispenseOrgIds1.contains(item.get(1)) || !selectOrg2TmplMap.get((Long) item.get(1)).contains(r.getString("template.number")))
                        return;
                    DynamicObject copy1 = (DynamicObject) clone.clone(r);
                    // A null report id marks the copy as having no stored report; period and
                    // entity come from the current combination.
                    copy1.set("report.id", null);
                    copy1.set("period.id", item.get(0));
                    copy1.set("entity.id", item.get(1));
                    period2Templates.put(key, copy1);
                    // Among the template's in-period versions, the one whose range covers the
                    // period's first and last day supplies the id. If several match, the last one
                    // wins; if none match, the selected template id stays.
                    for (DynamicObject t : templateGroups.get(r.getLong("template.id"))) {
                        DynamicObject periodDo = id2Periods.get(item.get(0));
                        Date firstDate = EntityVersioningUtil.getFilterDay(true, modelDo, yearNum, periodDo);
                        Date lastDate = EntityVersioningUtil.getFilterDay(false, modelDo, yearNum, periodDo);
                        if (TemplateUtil.isRange(firstDate, lastDate, t)) {
                            copy1.set("template.id", t.getLong("id"));
                        }
                    }
                });

            } else {
                // On this tab the key's second part is a template number, and every org without a
                // record under that key gets a copy of that template.
                List<Long> notExistOrgRecords = orgrange.stream()
                        .filter(p -> !templateNumber2DynaMap.containsKey(p))
                        .collect(Collectors.toList());
                Set<Long> dispenseOrgIds=null;
                for (Long org : notExistOrgRecords) {
                    DynamicObject template = selectTmplNumMap.get(item.get(1));
                    dispenseOrgIds=distributeMap.get(template.getLong("template.id"));
                    if(dispenseOrgIds!=null&&!dispenseOrgIds.contains(org)||!selectOrg2TmplMap.get(org).contains(template.getString("template.number")))continue;
                    DynamicObject copy = (DynamicObject) clone.clone(template);
                    copy.set("report.id", null);
                    copy.set("period.id", item.get(0));
                    copy.set("entity.id", org);
                    period2Templates.put(key, copy);
                }
            }
        }

    }

    /**
     * On the entity tab this indexes a key's records by template number, otherwise by entity id,
     * which is the part the key does not fix.
     */
    private Map<Object, DynamicObject> templateNumber2DynaMap(Iterable<DynamicObject> it) {
        Map<Object, DynamicObject> templateNumMap = new HashMap<>(16);
        it.forEach(dyna -> templateNumMap.put(
                isSelectEntityTab() ? dyna.getString("template.number") : dyna.getLong("entity.id"),
                dyna));
        return templateNumMap;
    }

    /**
     * The key is "periodNumber|entityId" on the entity tab and "periodNumber|templateNumber"
     * otherwise.
     */
    private String packPeriodAndOrgKey(DynamicObject dyna) {
        return joiner(Arrays.asList(getPeriodNumber((Long) dyna.getLong("period.id")), isSelectEntityTab() ? dyna.getLong("entity.id") : dyna.getString("template.number")));
    }

    private String getModelNum() {
        return ((DynamicObject) getModel().getValue("model")).getString("number");
    }

    private String getPeriodNumber(Long periodId) {
        return MemberReader.findPeriodMemberById(getModelNum(), periodId).getNumber();
    }

    private String joiner(List<?> keys) {
        return Joiner.on('|').join(keys);
    }

    private String getRptSelector() {
        return "id,template.id,template.number,template.isfintemplate,scene.id,period.id,period.number,fyear.id,fyear.number,model.id,entity.id,entity.number,currency.id,currency.number";
    }

    /**
     * With no currency on the page this is false.
     */
    private boolean isSelectEC() {
        DynamicObject currencyDyna = (DynamicObject) getModel().getValue("currency");
        if (currencyDyna != null) {
            return CurrencyEnum.EC.number.equals(currencyDyna.getString("number"));
        }
        return false;
    }

    private ExecuteContext getCovertContext(Pair<Long, String> org) {
        DynamicObject modeldo = (DynamicObject) this.getModel().getValue("model");
        DynamicObject scenariodo = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject yeardo = (DynamicObject) this.getModel().getValue("year");
        DynamicObject perioddo = (DynamicObject) this.getModel().getValue(period);
        ExecuteContext ctx = new ExecuteContext(SimpleItem.newOne(modeldo.get("id"), modeldo.getString("number")),
                SimpleItem.newOne(org.p1,org.p2), SimpleItem.newOne(yeardo.get("id"), yeardo.getString("number")),
                SimpleItem.newOne(perioddo.get("id"), perioddo.getString("number")),
                SimpleItem.newOne(scenariodo.get("id"), scenariodo.getString("number")), false);
        // Checks and investment elimination generation are skipped; PC and EC rules still run.
        ctx.setSkipCheck(true);
        ctx.setSkipPcRule(false);
        ctx.setSkipEcRule(false);
        ctx.setSkipGenInvElim(true);
        return ctx;
    }

    private void callbackCopyHis(ClosedCallBackEvent evt) {
        Object rt = evt.getReturnData();
        if (rt instanceof Integer) {
            int type = (int) rt;
            // Only return codes 1 and 2 start the copy; other values and non-Integer data are
            // ignored.
            if (type == 1 || type == 2) {
                executeCopyHis(type);
            }
        }
    }

    //结转
    private void executeCopyHis(int type) {
        DynamicObject obj = getSelectedEntity();
        Pair<Long, String> entityPair = Pair.onePair(obj.getLong("id"), obj.getString("number"));
        Pair<Long, String> modelPair = getPair("model");
        Pair<Long, String> scenePair = getPair("scenario");
        Pair<Long, String> yearPair = getPair("year");
        Pair<Long, String> periodPair = getPair("period");
        Pair<Long, String> currencyPair = getPair("currency");

        // The set starts with every exchange-rate member of the model that is valid in the chosen
        // year and period. The single-org or subtree numbers are added on top of that.
        Set<String> entities = new HashSet<>();
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", getPair("model").p1);
        qf.add("isexchangerate", "=", "1");
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_entitymembertree", "id, number, parent.number", qf.toArray());
        EntityVersioningUtil.filterVersionOrgTree(dcs, modelPair.p1, yearPair.p1, periodPair.p1);
        dcs.forEach(e -> entities.add(e.getString("number")));
        // A type of 1 carries only the selected org; any other value carries its whole subtree,
        // matched by long number prefix.
        if (type == 1) {//单组织
            entities.add(entityPair.p2);
        } else {
            DynamicObject org = QueryDimensionServiceHelper.getMemMsgById(entityPair.p1.toString(), "bcm_entitymembertree");
            DynamicObjectCollection result = QueryServiceHelper.query("bcm_entitymembertree", "id, number, parent.number", new QFilter[]{new QFilter("longnumber", "like", org.getString("longnumber") + "%"), new QFilter("model", "=", getPair("model").p1)});
            EntityVersioningUtil.filterVersionOrgTree(result, modelPair.p1, yearPair.p1, periodPair.p1);
            result.forEach(e -> {
                entities.add(e.getString("number"));
                // Besides each member's own number, a "parent_child" key is added for every member
                // of the subtree, so virtual merge nodes under each parent are carried too.
                entities.add(e.getString("parent.number") + "_" + e.getString("number"));//虚拟合并
            });
        }
        OperationResult operationResult = new OperationResult();
        Set<Long> templateids = new HashSet<>(10);
        qf.clear();
        qf.add("id", "in", getSelectedPks());
        // The bill count is the number of selected rows, not the number of reports found, so the
        // result summary counts skipped rows as well.
        operationResult.setBillCount(getSelectedPks().length);
        QueryServiceHelper.query("bcm_reportlistentity", "id, template", qf.toArray()).forEach(e -> templateids.add(e.getLong("template")));
        qf.clear();
        qf.add("template.id", "in", templateids);
        qf.and("entity.number", "in", entities);
        qf.add("model", "=", modelPair.p1);
        qf.and("fyear", "=", yearPair.p1);
        qf.and("scene", "=", scenePair.p1);
        qf.and("period", "=", periodPair.p1);
        // EC、DC 币种时不按币种过滤
        if(! "EC".equals(currencyPair.p2) && ! "DC".equals(currencyPair.p2))
            qf.and("currency", "=", currencyPair.p1);
        // Only reports that are complete or committed are fetched. Each one becomes an error entry
        // and marks its org as confirmed, so it is excluded from the carry below.
        qf.and("reportstatus", "in", new String[] {ReportStatusEnum.COMPLETE.status(), ReportStatusEnum.COMMIT.status()});
        DynamicObjectCollection col = QueryServiceHelper.query("bcm_reportentity", "id, template,template.name,template.id,entity.number, reportstatus", qf.toArray());
        DynamicObjectCollection error = new DynamicObjectCollection();
        col.forEach(e -> {
            if(e.getString("reportstatus").equals(ReportStatusEnum.COMPLETE.status()) || e.getString("reportstatus").equals(ReportStatusEnum.COMMIT.status())) {
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%s: 编制完成或已上报的报表无法执行此操作。",
                        "ReportRecordHelper_5", "fi-bcm-business")
                        , e.getString("template.name")));
                operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                operationResult.addErrorInfo(operateErrorInfo);
                error.add(e);
            }});
        qf.clear();
        Set<String> changetypes = new HashSet<>();
        qf.add("model", "=", modelPair.p1);
        qf.add("ismerge", "=", false);
        qf.add("datafrom", "!=", Character.valueOf(DataFromEnum.NULL.getValue()));
        QueryServiceHelper.query("bcm_changetypemembertree", "id, number, datafrom", qf.toArray()).forEach(e -> changetypes.add(e.getString("number")));
        // With no non-merge change type that has a data source in the model, nothing is carried,
        // but the selected-row count and the error messages are still shown.
        if(changetypes.size() > 0) {
            Map<Long, Set<String>> confirmedOrgsMap = new HashMap<>();
            col.forEach(e -> {
                Set<String> confirmedOrgs = confirmedOrgsMap.get(e.getLong("template"));
                if (confirmedOrgs == null) {
                    confirmedOrgs = new HashSet<>();
                    confirmedOrgsMap.put(e.getLong("template"), confirmedOrgs);
                }
                confirmedOrgs.add(e.getString("entity.number"));
            });
            templateids.forEach(templateid -> {
                Set<String> confirmedOrgs = confirmedOrgsMap.get(templateid);
                Set<String> orgs = new HashSet<>();
                entities.forEach(entity -> {
                    // An entity is carried only if its number does not end with the number of any
                    // org whose report for this template is already complete or committed. This
                    // drops both the plain "C" and the virtual "P_C" key when "C" is confirmed.
                    if((confirmedOrgs == null || ! confirmedOrgs.stream().anyMatch(org -> entity.endsWith(org)))) orgs.add(entity);
                });
                if(orgs.size() > 0) {
                    carryByTemplate(templateid, modelPair, entityPair, scenePair, yearPair, periodPair, currencyPair, changetypes, orgs);
                }
            });
        }
        ShowOperationMsgUtil.showOperationResultMulti(operationResult, "", getView(), null, error.size());
        HashMap<String, ArrayList<Object>> map = null;
        // The carry has already run and its messages are shown, so a failure while writing logs is
        // only logged.
        try {
            map = getlogMessageMap();
            Iterator<Map.Entry<String, ArrayList<Object>>> iterator = map.entrySet().iterator();
            while (iterator.hasNext()) {
                ArrayList<Object> value = iterator.next().getValue();
                String orgName = (String) value.get(0);
                String number = (String) value.get(2);
                String name = (String) value.get(3);
                writeLog(ResManager.loadKDString("获取上年同期数", "ReportListPlugin_70", "fi-bcm-formplugin"), String.format(ResManager.loadKDString("%1$s %2$s %3$s,获取上年同期数成功", "ReportListPlugin_71", "fi-bcm-formplugin"), orgName, number, name));
            }
        } catch (Exception e) {
            logger.error(e);
        }
    }

    private void carryByTemplate(Long templateid, Pair<Long, String> modelPair, Pair<Long, String> entityPair, Pair<Long, String> scenePair,
                                 Pair<Long, String> yearPair, Pair<Long, String> periodPair, Pair<Long, String> currencyPair, Set<String> changetypes, Set<String> orgs) {
        Set<String> accounts = new HashSet<>(16);
        Set<String> cts = new HashSet<>(16);
        TemplateModel templateModel = TemplateUtil.getTempModel(templateid);
        List<Map<String, Set<String>>> scope = SpreadMemUtil.analysisMemberFromSheet(SpreadMemUtil.querySpreadManager(templateid), TemplateUtil.getTempModel(templateid), new String[] {DimTypesEnum.CHANGETYPE.getNumber(), DimTypesEnum.ACCOUNT.getNumber()});
        scope.forEach(e -> {
            // Only sheet areas that hold at least one of the model's carry change types contribute
            // their accounts and change types.
            if (e.get(PresetConstant.CHANGETYPE_DIM) != null && e.get(PresetConstant.CHANGETYPE_DIM).stream().anyMatch(m -> changetypes.contains(m))) {
                accounts.addAll(e.get(PresetConstant.ACCOUNT_DIM));
                cts.addAll(e.get(PresetConstant.CHANGETYPE_DIM));
            }
        });
        // Change types are narrowed to the carry set, but accounts are not: every account from a
        // qualifying area stays in scope.
        cts.removeIf(e -> changetypes.stream().noneMatch(e::equals));
        // 折算币别时按模板的流程成员换算币别
        Pair<Long, String> processedCurrencyPair = null;
        // For a translated currency, the target currency comes from the template's process member.
        // "EIRpt" is used when the template's view point has no process dimension.
        if(CurrencyTool.isTransCurrency(currencyPair.p2)) {
            String process = null;
            for(ViewPointDimensionEntry viewPointDimensionEntry : templateModel.getViewPointDimensionEntries()) {
                if(DimTypesEnum.PROCESS.getNumber().equals(viewPointDimensionEntry.getDimension().getNumber())) {
                    process = viewPointDimensionEntry.getMember().getNumber();
                    break;
                }
            }
            if(process == null) {
                process = "EIRpt";
            }
            Pair<String, String> transCurrencyPair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), entityPair.p1, process, currencyPair.p2, 0L, 0L);
            // The translated pair carries only a currency number; its id is null.
            processedCurrencyPair = Pair.onePair(null, transCurrencyPair.p2);
        } else {
            processedCurrencyPair = currencyPair;
        }
        // The carry runs only when at least one change type is left after filtering.
        if (! cts.isEmpty())
            CarryServiceHelper.carry(new CarryContext(modelPair, entityPair, scenePair, yearPair, periodPair, processedCurrencyPair, orgs, accounts, cts));
    }

    private Pair<Long, String> getPair(String field) {
        DynamicObject obj = ((DynamicObject) getModel().getValue(field));
        // Every header filter read through here is required. A missing one stops the action before
        // any query runs.
        if(obj == null)
            throw new KDBizException(ResManager.loadKDString("请选择通用过滤条件。", "ReportListPlugin_49", "fi-bcm-formplugin" , new Object[0]));
        return Pair.onePair(obj.getLong("id"), obj.getString("number"));
    }

    private String getModelNumber(){
        DynamicObject model = BusinessDataServiceHelper.loadSingle(Long.valueOf(getModelId()), "bcm_model");
        return model.getString("number");
    }

    /**
     * Year, period and currency come from the page header; entity, model and template come from
     * the given row. If several records match, the first id is returned. 0L means no record
     * exists.
     */
    private Long getNoFinanaialPK(DynamicObject template){

        // 按年、期间、币种、组织、体系、模板查询
        DynamicObject dobyear = (getModel().getDataEntity()).getDynamicObject("year");
        DynamicObject dobperiod = (getModel().getDataEntity()).getDynamicObject("period");
        DynamicObject dobcurrency = (getModel().getDataEntity()).getDynamicObject("currency");
        Long entityid = template.getLong("entity.id");
        Long modelid = template.getLong("model.id");
        Long templateid = template.getLong("template.id");
        QFilter qf1 = new QFilter("year", "=", dobyear.getLong("id"));
        QFilter qf2 = new QFilter("period", "=", dobperiod.getLong("id"));
        QFilter qf3 = new QFilter("currency", "=", dobcurrency.getLong("id"));
        QFilter qf4 = new QFilter("entity", "=", entityid);
        QFilter qf5 = new QFilter("model", "=", modelid);
        QFilter qf6 = new QFilter("template", "=", templateid);
        DynamicObjectCollection dyob = QueryServiceHelper.query(
                "bcm_nofinancialentity", "id", new QFilter[] { qf1, qf2, qf3,qf4 ,qf5, qf6 });
        if((dyob!=null)&&(dyob.size()>0)){
            return dyob.get(0).getLong("id");
        }
        return 0L;
    }


    /**
     * Builds a JSON key from the header's scenario, year, period and currency ids plus the row's
     * entity id. The model id is stored as a string, not a number.
     */
    private String getDimensionPK(DynamicObject template){
        List<String> dimKeys = Lists.newArrayList("scenario", "year", "period","currency");
        JSONObject dimInfoMap = new JSONObject();
        for (String key : dimKeys) {
            DynamicObject dimObj = (getModel().getDataEntity()).getDynamicObject(key);
            dimInfoMap.put(key, dimObj.getLong("id"));
        }
        dimInfoMap.put("entity", template.getLong("entity.id"));
        dimInfoMap.put("model", template.getString("model.id"));
        return dimInfoMap.toJSONString();
    }

    /**
     * Returns null when nothing is cached as selected. The "select a row first" tip is shown only
     * if isCanNoSelect is true.
     */
    private DynamicObject[] getSelectTemplates(boolean isCanNoSelect){
        if (getPageCache().get("PKS") != null) {
            Object[] PKS = (Object[]) ObjectSerialUtil.deSerializedBytes(getPageCache().get("PKS"));
            if (PKS != null && PKS.length != 0) {
                QFilter filter = new QFilter("id", "in", PKS);
                BillList billList = this.getControl("billlistap");
                DynamicObject[] dynamicObjects = QueryServiceHelper.query(billList.getEntityType().getName(), getSelector(), new QFilter[]{filter}).toArray(new DynamicObject[0]);
                // In the cycle-table view with CT status shown, the selection is replaced by the
                // reports generated for the selected rows' cycle tables. Otherwise an empty list
                // comes back and the original rows are returned.
                List<DynamicObject> objectList = ctTransformReport(dynamicObjects);
                if (objectList != null && !objectList.isEmpty()) {
                    List<Long> pkList = new ArrayList(objectList.size());
                    objectList.forEach(dyo -> {
                        pkList.add(dyo.getLong("id"));
                    });
                    // The same selector is used as for the first query, so callers get rows of one
                    // shape either way.
                    return QueryServiceHelper.query(billList.getEntityType().getName(), getSelector(), (new QFilter("id", "in", pkList)).toArray()).toArray(new DynamicObject[0]);
                }
                return dynamicObjects;
            }
        }
        if (isCanNoSelect) {
            getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。",
                    "ReportListPlugin_29", "fi-bcm-formplugin", new Object[0]));
        }
        return null;
    }

    /**
     * Returns null for empty input and an empty list when the cycle-table view or its CT status is
     * off; callers must treat both as "no transformation".
     */
    private List<DynamicObject> ctTransformReport(DynamicObject[] dynamicObjects) {
        if (dynamicObjects != null && dynamicObjects.length != 0) {
            List<DynamicObject> dynamicObjectList = new ArrayList(10);
            if (!this.isCycleTablesView() || !this.isShowCTStatus()) {
                return dynamicObjectList;
            } else {
                Set<Long> selectTemplateIdSet = new HashSet(dynamicObjects.length);
                Set<Long> orgrange = new HashSet(dynamicObjects.length);

                for (DynamicObject dynamicObject : dynamicObjects) {
                    orgrange.add(dynamicObject.getLong("entity.id"));
                    selectTemplateIdSet.addAll(this.getSelectTemplateIdSet(dynamicObject.getString("cycletable.id")));
                }

                // The report list is built from every template reachable through the selected
                // cycle tables, limited to the selected rows' entities.
                dynamicObjectList = this.updateReportList(this.createReportList(this.getF7id((HashMap) null), selectTemplateIdSet, orgrange), false);
                return dynamicObjectList;
            }
        } else {
            return null;
        }
    }

    private String getSelector() {
        return "id,template.id,template.number,template.name,report.id,report.template.number,model.number,model.id,reportstatus,model.reporttype,entity.id,entity.name,entity.number,entity.isleaf,entity.copyfrom,template.isfintemplate,template.isoldtemplate,scene.id,fyear.id,period.id,currency.id,currency.number,checkresult,cycletable,cycletable.id,cycletable.number,cycletable.name,cycletablerpt.id";
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // The description column opens only the description dialog and skips the data-source
        // check.
        if ("description".equals(args.getFieldName())){
            this.ShowDescription();
            args.setCancel(true);
            return;
        }
        // The model's data source must be reachable before any report page opens; otherwise the
        // click fails with an error.
        if (!OlapServiceHelper.checkConnection(getModelNumber())) {
            throw new KDBizException(ResManager.loadKDString("数据源连接失败，请检查体系数据源配置。",
                    "ReportListPlugin_124", "fi-bcm-formplugin", new Object[0]));
        }
        openMultTabReportProcessPage(getSelectTemplates(true));
        // Cancelling stops the list's default open from running after the report pages are opened
        // here.
        args.setCancel(true);
        BillList billlistap = this.getControl("billlistap");
        billlistap.clearSelection();
        HashMap<String, ArrayList<Object>> map = getlogMessageMap();
        Iterator<Map.Entry<String, ArrayList<Object>>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            ArrayList<Object> value = iterator.next().getValue();
            String orgName = (String) value.get(0);
            String number = (String) value.get(1);
            String name = (String) value.get(2);
            // Rows without an org name are not written to the success log.
            if (orgName != null)
                writeSuccessLog(ResManager.loadKDString("查看", "ReportListPlugin_75", "fi-bcm-formplugin"), String.format(ResManager.loadKDString(
                        "%1$s %2$s %3$s,查看成功", "ReportListPlugin_76", "fi-bcm-formplugin"), orgName, number, name));
        }
    }

    private void ShowDescription() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_showdescription");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        BillList billList = this.getControl("billlistap");
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
        // The description form gets the clicked row's key; the current row, not the
        // multi-selection, decides what is shown.
        formShowParameter.setCustomParam("reportRecordId", currentSelectedRowInfo.getPrimaryKeyValue());
        String entityId = getView().getEntityId();
        formShowParameter.setCustomParam("entityId", entityId);
        DynamicObject currency = (DynamicObject)(getModel().getValue("currency"));
        // The currency object is passed as Base64 text, since custom parameters carry plain values
        // to the other form.
        formShowParameter.setCustomParam("currency", SerializationUtils.serializeToBase64(currency));
        DynamicObject[] reportRecord = BusinessDataServiceHelper.load(new Object[]{currentSelectedRowInfo.getPrimaryKeyValue()}, billList.getEntityType());
        boolean reportstatus = reportRecord[0].getString("reportstatus").equals(ReportStatusEnum.COMMIT.status());
        boolean isSubmit = checkMCStatus();
        // The description is treated as committed if either the record's status is COMMIT or
        // checkMCStatus reports it as submitted.
        formShowParameter.setCustomParam("isCommit",reportstatus||isSubmit);
        getView().showForm(formShowParameter);
    }

	/**
	 * 刷新列表
	 */
	@Override
	public void refreshList() {
		// Reloads the list with the F7 ids currently selected on the page.
		refreshBillList(getF7id(null));
	}

	private Map<Long, List<String>> getChklogMessageMap() {
        List<Object> selectIdList = new ArrayList<>(); //list集合，存储的选择行的Id
        BillList billlistap  = (BillList) this.getView().getControl("billlistap"); //取列表控件，获取选中行
        ListSelectedRowCollection cos  = billlistap.getSelectedRows();
        for(ListSelectedRow listSelectedRow:cos){
            selectIdList.add(listSelectedRow.getPrimaryKeyValue());
        }
        String selectFields = "entity.name,template.number,template.name,report.id,template.id";
        DynamicObjectCollection load = QueryServiceHelper.query(billlistap.getEntityType().getName(),selectFields,
                new QFilter[] {new QFilter("id", "in", selectIdList)});
        // Keyed by template.id, so a later row with the same template replaces an earlier one, and
        // LinkedHashMap keeps query order. Each value holds entity name, template number, template
        // name and report id, in that order.
        Map<Long, List<String>> map = new LinkedHashMap<>(load.size());
        for (DynamicObject dynamicObject : load) {
            List<String> list=new ArrayList<>();
            list.add(dynamicObject.getString("entity.name"));
            list.add(dynamicObject.getString("template.number"));
            list.add(dynamicObject.getString("template.name"));
            list.add(dynamicObject.getString("report.id"));
            map.put(dynamicObject.getLong("template.id"),list);
        }
		return map;
	}

	private HashMap<String,ArrayList<Object>> getlogMessageMap() {
		ArrayList selectIdList = new ArrayList(); //list集合，存储的选择行的Id
		BillList billlistap  = (BillList) this.getView().getControl("billlistap"); //取列表控件，获取选中行
		ListSelectedRowCollection cos  = billlistap.getSelectedRows();
		for(ListSelectedRow listSelectedRow:cos){
			selectIdList.add(listSelectedRow.getPrimaryKeyValue());
		}
		DynamicObject[] load = BusinessDataServiceHelper.load(selectIdList.toArray(), billlistap.getEntityType());
		// Values here are ordered entity name, report id, number, name, which differs from
		// getChklogMessageMap.
		HashMap<String, ArrayList<Object>> map = new HashMap<>();
		for (DynamicObject dynamicObject : load) {
			ArrayList<Object> list=new ArrayList<>();
			list.add(dynamicObject.getString("entity.name"));
			list.add(dynamicObject.getString("report.id"));
			// In the cycle-table view, a row with template.id 0 is a cycle-table row. It is keyed
			// by cycletable.id and gets a fifth element, "cycletable", as a marker.
			if (isCycleTablesView() && dynamicObject.getLong("template.id") == 0){
				//cycle tables
				list.add(dynamicObject.getString("cycletable.number"));
				list.add(dynamicObject.getString("cycletable.name"));
				list.add("cycletable");
				map.put(dynamicObject.getString("cycletable.id"), list);

				// Each template picked under that cycle table also gets its own entry, keyed by
				// its tree node id. These entries have four elements and no marker.
				Set<Long> templateIdSet = getSelectTemplateIdSet(dynamicObject.getString("cycletable.id"));
				if (templateIdSet != null && !templateIdSet.isEmpty()) {
					TreeModel<?> treeModel = TreeModel.toTreeModel(getPageCache(), "cache_treecycletables");
					if (treeModel != null) {
						templateIdSet.forEach(id -> {
							ArrayList<Object> list1 = new ArrayList<>(10);
							list1.add(dynamicObject.getString("entity.name"));
							list1.add(dynamicObject.getString("report.id"));
							TemplateTreeNode nodeId = (TemplateTreeNode) treeModel.searchByNodeId(Long.toString(id));
							list1.add(nodeId.getNumber());
							list1.add(nodeId.getName());
							map.put(nodeId.getId(), list1);
						});
					}
				}
			} else {
				list.add(dynamicObject.getString("template.number"));
				list.add(dynamicObject.getString("template.name"));
				map.put(dynamicObject.getString("template.id"), list);
			}

		}
		return map;

	}


	/**
	 * 列表行双击事件，打开报表处理页面
	 */
	@Override
	public void listRowDoubleClick(ListRowClickEvent evt) {
		// 弹出页面
		openMultTabReportProcessPage(getSelectTemplates(true));
		// Cancelled so only the report processing page opens on double-click.
		evt.setCancel(true);
	}

	/**
	 * 选择列表时对相关按钮的控制
	 */
	@Override
	public void listRowClick(ListRowClickEvent evt) {
		super.listRowClick(evt);
		Object[] PKS = evt.getListSelectedRowCollection().getPrimaryKeyValues();
		// The selected keys are kept in the page cache so later requests can read them.
		this.getPageCache().put("PKS", ObjectSerialUtil.toByteSerialized(PKS));
		// 是否包含只读组织
		boolean isContainReadOnlyOrg = false;
		boolean hasCommit = false;
		boolean hasPCCommit = false;
		BillList billList = (BillList) this.getView().getControl("billlistap");
		Set<Long> ids =
				ConvertUtil.convertArrayToLong(evt.getListSelectedRowCollection().getPrimaryKeyValues());
		if (evt.getListSelectedRowCollection().size() > 0) {
			QFilter filter = new QFilter("id", "in", ids);
			DynamicObject[] tpls = QueryServiceHelper.query(billList.getEntityType().getName(), getSelector(),
					new QFilter[] {filter}).toArray(new DynamicObject[0]);
			if (tpls != null && tpls.length > 0) {
				for (DynamicObject dy : tpls) {
					// One read-only org is enough to disable the buttons, so the scan stops at the
					// first one.
					if (PermEnum.READONLY.getValue() == getOrgMemberPerm(dy.getString("entity.id"))) {
						isContainReadOnlyOrg = true;
						break;
					}
				}
				Set<Long> orgIds = new HashSet<>(16);
				for (DynamicObject dy : tpls) {
					orgIds.add(dy.getLong("entity.id"));
				}
				HashMap<String, Long> F7idMap = getF7id(null);
				if (null != F7idMap) {
					Map<Long, McStatus> mcStatus = McStatus.batchGetMcStatus(F7idMap.get("modelf7id"), orgIds,
							F7idMap.get("scenariof7id"), F7idMap.get("yearf7id"), F7idMap.get("periodf7id"));
					// hasCommit is true if any selected org's flow is submitted, and hasPCCommit
					// likewise for the PC flow.
					hasCommit = mcStatus.entrySet().stream().anyMatch(statusEntry -> {
						if(statusEntry.getValue().getFlow().isSubmit()){
							return true;
						}
						return false;
					});
					hasPCCommit = mcStatus.entrySet().stream().anyMatch(statusEntry -> {
						if(statusEntry.getValue().getPcFlow().isSubmit()){
							return true;
						}
						return false;
					});

					DynamicObject currencyF7model = (DynamicObject) this.getModel().getValue("currency");
					String currencyNum = currencyF7model.getString("number");
					Map<Long, DynamicObject> org_curr = DimensionUtil.getCurrencyDynasByModelId(F7idMap.get("modelf7id").longValue(), orgIds, F7idMap.get("yearf7id"), F7idMap.get("periodf7id"));
					// Only the org the HashSet yields first is compared. With several orgs
					// selected, set order decides which currency that is.
					String orgCurrencyNum = org_curr.get(orgIds.toArray()[0]).getString("number");

					// For DC, EC or the org's own currency, the buttons follow the org's submit
					// status.
					if ("DC".equals(currencyNum) || "EC".equals(currencyNum) || currencyNum.equals(orgCurrencyNum)) {
						this.getView().setEnable(!hasCommit,
								new String[] { "baritemap_ok", "baritemap_cancel", "baritemap_return",
										"baritemap_submit", "baritemap_checkup", "btn_delete", "btn_ybcarried",
										"btn_copyhis", "onekeymerge", "btn_report_merge" });
					}
					// 上级币种与当前币种一致时，按上级提交状态控制按钮
					DynamicObject org = OrgCurrencyServiceHelper.getParentOrgModelAndCurrency(LongUtil.toLong(orgIds.toArray()[0]),
							F7idMap.get("yearf7id"), F7idMap.get("periodf7id"));
					// This check runs after the one above. When both apply, the parent-currency
					// submit status decides the final state. It applies only when level is 3 or
					// more.
					if(org.getInt("level") >= 3){
						String parentCurrencyNum = org.getString("currency.number");
						if (parentCurrencyNum.equals(currencyNum)) {
							this.getView()
									.setEnable(!hasPCCommit,
											new String[] { "baritemap_ok", "baritemap_cancel", "baritemap_return",
													"baritemap_submit", "baritemap_checkup", "btn_delete",
													"btn_ybcarried", "btn_copyhis", "onekeymerge",
													"btn_report_merge" });
						}
					}
				}
			}
		}
		// Skipped once something is submitted, so buttons disabled above are not enabled again.
		if (!hasCommit) {
			setBtnEnable(!isContainReadOnlyOrg);
		}
		// 存在组织分配只读按钮
		if (evt.getListSelectedRowCollection().size() > 0) {
			// ids holds list-row keys, not org ids. Only one row's org is checked for versioning
			// read-only.
			Optional<Long> orgId = ids.stream().findFirst();
			if (orgId.isPresent()) {
				QFilter filter = new QFilter("id", "=", orgId.get());
				DynamicObject tpl = QueryServiceHelper.queryOne(billList.getEntityType().getName(), "entity.id",
						new QFilter[] {filter});
				if (tpl == null) {
					return;
				}
				DynamicObject org = BusinessDataServiceHelper.loadSingle(tpl.getLong("entity.id"),
						"bcm_entitymembertree");
				// 是否是版本分配只读
				if (!hasCommit && !isContainReadOnlyOrg && org != null) {
					boolean isReadOnlyByOrgVersioning = EntityVersioningUtil.isLiquidation(org, this.getModelId(),
							((DynamicObject) this.getModel().getValue("year")).getString("id"),
							((DynamicObject) this.getModel().getValue("period")).getString("id"));
					setBtnEnable(!isReadOnlyByOrgVersioning);
				}
			}
		}
	}

	/**
	 * 校验所选项目是否满足要求
	 */
	private void checkmodel() {
		checkmodel(true);
	}

	/**
	 * 单据检验
	 * 
	 * @param needOrg
	 *            是否需要验证组织
	 */
	private void checkmodel(boolean needOrg) {
		// Checks run in a fixed order: model, scenario, year, period, then org. The first missing
		// value throws.
		String modelid = this.getPageCache().get("KEY_MODEL_ID");
		if (kd.bos.dataentity.utils.StringUtils.isEmpty(modelid)) {
			throw new KDBizException(ResManager.loadKDString("请先选择体系。", "ReportListPlugin_77", "fi-bcm-formplugin", new Object[0]));
		}
		IDataModel dataModel = this.getModel();
		DynamicObject scenceDyn = (DynamicObject) dataModel.getValue("scenario");
		if (scenceDyn == null) {
			throw new KDBizException(ResManager.loadKDString("请选择情景。", "ReportListPlugin_78", "fi-bcm-formplugin", new Object[0]));
		}

		DynamicObject yearDyn = (DynamicObject) dataModel.getValue("year");
		if (yearDyn == null) {
			throw new KDBizException(ResManager.loadKDString("请选择财年。", "ReportListPlugin_79", "fi-bcm-formplugin", new Object[0]));
		}

		DynamicObject periodDyn = (DynamicObject) dataModel.getValue("period");
		if (periodDyn == null) {
			throw new KDBizException(ResManager.loadKDString("请选择期间。", "ReportListPlugin_80", "fi-bcm-formplugin", new Object[0]));
		}

		if (needOrg) {
			DynamicObject orgDyn = getSelectedEntity();
			if (orgDyn == null) {
				throw new KDBizException(ResManager.loadKDString("请选择组织。", "ReportListPlugin_81", "fi-bcm-formplugin", new Object[0]));
			}
		}
	}

	/**
	 * 按名称搜索树节点并定位
	 *
	 */
	private void searchMember(String text, boolean isentity) {
		List<String> list = new ArrayList<>(10);
		TreeView  treeView;
		TreeModel<? extends AbstractTreeNode<Object>> treeModel;
		if (isentity) {
			treeView = this.getControl("treeview_entity");
			treeModel = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
		} else if (isCycleTablesView()) {
			treeView = this.getControl("treeview_cycletables");
			treeModel = TreeModel.toTreeModel(getPageCache(), "cache_treecycletables");
		} else {
			treeView = this.getControl("treeview_template");
			treeModel = TreeModel.toTreeModel(getPageCache(), "cache_treetemplate");
		}
		if (treeModel == null) {
			return;
		}

		ITreeNode root = (ITreeNode) treeModel.getRoot();
		List<? extends AbstractTreeNode<Object>> lists = treeModel.seekAllChildrenIf(root.getId(),
				p -> p.getName().toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH)));
		for (AbstractTreeNode<Object> node : lists) {
			list.add(node.getId());
		}
		if (list.size() > 0) {
			if (isentity) {
				// Stores the matching ids for this tree and resets the focus index to the first
				// match.
				this.getPageCache().put("llist", SerializationUtils.toJsonString(list));
				this.getPageCache().put("lfocus", "0");
			} else if (isCycleTablesView()) {
				this.getPageCache().put("clist", SerializationUtils.toJsonString(list));
				this.getPageCache().put("cfocus", "0");
			} else {
				this.getPageCache().put("rlist", SerializationUtils.toJsonString(list));
				this.getPageCache().put("rfocus", "0");
			}
			String focusnode = list.get(0);
			ITreeNode<Object> parent = treeModel.searchByNodeId(focusnode).getParent();
			String parentId = parent == null ? null : parent.getId();
			treeView.focusNode(new TreeNode(parentId, focusnode, ""));
			treeView.treeNodeClick(parentId, focusnode);

			// 逐级展开上级节点
			while (parentId != null) {
				String temp = parentId;
				treeView.expand(temp);
				if(treeModel.searchByNodeId(temp).getParent() == null){
					break;
				}
				parentId = treeModel.searchByNodeId(temp).getParent().getId();
			}
		} else {
			this.getPageCache().remove("llist");
			this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "ReportListPlugin_82", "fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * 遍历树获取树节点
	 */
	public static Queue<ITreeNode<Object>> getQueue(ITreeNode<Object> root) {
		Queue<ITreeNode<Object>> queue = new LinkedList<>();
		Queue<ITreeNode<Object>> result = new LinkedList<>();
		queue.add(root);
		while (!queue.isEmpty()) {
			ITreeNode<Object> node = queue.poll();
			result.add(node);
			List<ITreeNode<Object>> children = node.getChildren();
			if (children.size() != 0) {
				for (ITreeNode<Object> child : children) {
					queue.add(child);
				}
			}
		}
		return result;
	}

	/**
	 * 删除分配表中不属于组织范围内的成员
	 */
	private Map<Long, Set<Long>> delNoOrgMember(Map<Long, Set<Long>> distributeMap, Set<Long> orgRangeBaseMember) {
		// Entries with a null or empty set are dropped. retainAll changes the caller's sets in
		// place, and a kept entry may end up empty.
		Map<Long, Set<Long>> distributeMapTemp = new HashMap<>();
		distributeMap.forEach((p, v) -> {
			if (v == null || v.size() == 0) {
				return;
			}
			v.retainAll(orgRangeBaseMember);
			distributeMapTemp.put(p, v);
		});
		return distributeMapTemp;
	}

	/**
	 * 取当前公司下的基础成员id
	 */
	private Set<Long> getOrgRangeBaseMember(Set<Long> allOrgIds) {
		// Never returns null. When no member of the range is in allOrgIds, the result is an empty
		// set.
		Set<Long> realOrgIdSet = getOrgRangeBaseMemberIn(allOrgIds);
		// if empty then null pointer
		if (realOrgIdSet == null) {
			return new HashSet(16);
		}
		return realOrgIdSet;
	}

	/**
	 * 取当前公司下的基础成员id
	 */
	private Set<Long> getOrgRangeBaseMemberIn(Set<Long> allOrgIds) {
		// The cache key is fixed and does not include allOrgIds. Within one thread cache, a second
		// call with other ids gets the first result. Returns null when nothing matches.
		return (Set<Long>) ThreadCache.get("getOrgRangeBaseMember", () -> {
			Set<Long> selectOrgIdSet = QueryMemberDetailsHelper.change2BaseMember(getOrgRange());
			Set<Long> realOrgIdSet = new HashSet<>(16);
			for (Long orgId : selectOrgIdSet) {
				if (allOrgIds.contains(orgId)) {
					realOrgIdSet.add(orgId);
				}
			}
			if (realOrgIdSet.isEmpty()) {
				return null;
			}
			return realOrgIdSet;
		});
	}

	private Set<Long> getOrgRange() {
		// Without an org tree, the range is just the selected entity.
		if (withoutOrgTree) {
			return Sets.newHashSet(getSelectedEntity().getLong("id"));
		}
		Set<Long> orgRange = new HashSet<>();

		String scope_cache = (String) this.getValue("combofield");

		TabInfo orgTabInfo = this.getTabInfo("orgTabInfo");
		long selectOrgId = orgTabInfo.id; // 存入的是组织 member Id
		// Scope "me" takes only the selected org, "alllevel" the node and all its descendants, and
		// "allleaf" only its leaf descendants. Any other scope takes the direct children only.
		if (StringUtil.equals("me", scope_cache)) {
			orgRange.add(selectOrgId);
			return orgRange;
		}
		TreeModel<?> tm = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
		OrgTreeNode root = (OrgTreeNode) tm.getRoot();

		ITreeNode<Object> treeNode = root.getTreeNode(selectOrgId + "", 99);
		if ("alllevel".equals(scope_cache)) {
			if (treeNode != null) {
				getAllChildren(treeNode, orgRange);
			}
		} else if ("allleaf".equals(scope_cache)) {
			if (treeNode != null) {
				getAllLeafChildren(treeNode, orgRange);
			}
		} else {
			List<ITreeNode<Object>> children = treeNode.getChildren();
			children.forEach(e -> {
				orgRange.add(ConvertUtil.convertStrToLong(e.getId()));
			});
		}
		return orgRange;
	}

	public void getAllChildren(ITreeNode<Object> root, Set<Long> set) {
		// Adds every visited node and its direct children. Overlaps are absorbed by the Set.
		root.iterate(999, v -> {
			set.add(ConvertUtil.convertStrToLong(v.getId()));
			if (!v.isLeaf()) {
				List<ITreeNode<Object>> children = v.getChildren();
				for (Iterator<ITreeNode<Object>> iterator = children.iterator(); iterator.hasNext();) {
					ITreeNode<Object> child = iterator.next();
					set.add(ConvertUtil.convertStrToLong(child.getId()));
				}
			}
		});
	}

	public void getAllLeafChildren(ITreeNode<Object> root, Set<Long> set) {
		// Collects leaves only. The start node counts as well if it is itself a leaf.
		root.iterate(999, v -> {
			if (v.isLeaf()) {
				set.add(ConvertUtil.convertStrToLong(v.getId()));
			}
			if (!v.isLeaf()) {
				List<ITreeNode<Object>> children = v.getChildren();
				for (Iterator<ITreeNode<Object>> iterator = children.iterator(); iterator.hasNext();) {
					ITreeNode<Object> child = iterator.next();
					if (child.isLeaf()) {
						set.add(ConvertUtil.convertStrToLong(child.getId()));
					}
				}
			}
		});

	}

	public TabInfo getTabInfo(String tabKey) {
		String tabCache = this.getPageCache().get(tabKey);
		if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(tabCache)) {
			return SerializationUtils.fromJsonString(tabCache, TabInfo.class);
		}
		// With nothing cached for this tab, a fresh TabInfo is built for the current view.
		return new TabInfo(isCycleTablesView());
	}

	private void treeNodeClickCache(String selectedNodeId, String treeviewId) {
		// 缓存选中状态
		boolean isSelectRoot;
		if ("treeview_template".equals(treeviewId) || "treeview_cycletables".equals(treeviewId)) {
			Map<String, String> tabMap = getTabMap("treeview_template".equals(treeviewId) ?
					"tabpageap_template" :  "tabpageap_cycletables");
			TreeModel<AbstractTreeNode<Object>> tempTreeModel = TreeModel.toTreeModel(getPageCache(), tabMap.get("cache_key"));
			AbstractTreeNode<Object> tempNode = tempTreeModel.searchByNodeId(selectedNodeId);
			// For template trees the stored flag is the negation of isIstemplate. For the org tree
			// it is whether the node has no parent.
			isSelectRoot = ((TemplateTreeNode) tempNode).isIstemplate();
			if (isSelectRoot && isShowCTStatus()) {
				// show template status when a template node is selected
				this.getModel().setValue("combofield_ct", "templatestatus");
			}
			// The id "root" is stored as 0, since Long.parseLong would throw on it.
			this.getPageCache().put("treeview_template".equals(treeviewId) ? "tempTabInfo" : "ctTabInfo", SerializationUtils
					.toJsonString(new TabInfo("root".equals(selectedNodeId) ? 0 : Long.parseLong(selectedNodeId),
					tempNode.getName(), !isSelectRoot)));
		} else {
			TreeModel<AbstractTreeNode<Object>> orgTreeModel = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
			OrgTreeNode orgNode = (OrgTreeNode)orgTreeModel.searchByNodeId(selectedNodeId);
			// A node missing from the cached org tree leaves orgTabInfo unchanged.
			if (orgNode == null) {
				return;
			}
			isSelectRoot = orgNode.getParent() == null;
			this.getPageCache().put("orgTabInfo", SerializationUtils
					.toJsonString(new TabInfo("root".equals(selectedNodeId) ? 0
							: Long.parseLong(selectedNodeId),
							orgNode.getFinalname(), isSelectRoot)));

		}

	}

    // 重建并缓存当前未选中页签的树
    private void refreshNoSelectedTabTreeCache(String currentTab) {
        // From the org tab this rebuilds the template or cycle-table tree, depending on the view.
        // From any other tab it rebuilds the org tree. A null root, meaning an empty tree, is not
        // cached.
        AbstractTreeNode<Object> root = kd.bos.dataentity.utils.StringUtils.equals(currentTab, "tabpageap_entity")
                ? buildTreeCache(isCycleTablesView() ? "tabpageap_cycletables" : "tabpageap_template")
                : buildTreeCache("tabpageap_entity");
        if (root != null) {
            cacheTabInfo(root, kd.bos.dataentity.utils.StringUtils.equals(currentTab, "tabpageap_entity")
                    ? (isCycleTablesView() ? "tabpageap_cycletables" : "tabpageap_template") : "tabpageap_entity");
        }
    }

    private AbstractTreeNode<Object> buildTreeCache(String currentTab) {
        // The cycle-table view and the template view keep their display type under different cache
        // keys.
        String showtmptype = getPageCache().get(isCycleTablesView() ? "showcttype" : "showtmptype");
        // 模板，套表树形
        if (kd.bos.dataentity.utils.StringUtils.equals("tabpageap_template", currentTab) || kd.bos.dataentity.utils.StringUtils.equals("tabpageap_cycletables", currentTab)) {
            DynamicObjectCollection rootNodecollection = getTreeListORM(currentTab, getModelId());
            // With no catalog rows, a tip is shown and null is returned, and nothing is cached for
            // this tab.
            if (rootNodecollection == null || rootNodecollection.size() == 0) {
                showNullTreeTip(currentTab);
                return null;
            }
            AbstractTreeNode<Object> root = (AbstractTreeNode) new TemplateTreeNode("root", ResManager.loadKDString("全部", "ReportListPlugin_83", "fi-bcm-formplugin"));
            if (kd.bos.dataentity.utils.StringUtils.equals("tabpageap_template", currentTab) || kd.bos.dataentity.utils.StringUtils.equals("tabpageap_cycletables", currentTab)) {
                QFilter qFilter = new QFilter("model", "=", getModelId());
                // 非报表查询进入时，只取用途为编制的模板
                QFilter usageFilter = new QFilter("usage", "=", "1");
                // Entry from report query drops the usage condition. The permission block below
                // can still add usage = 1 for users who are not model managers.
                if("queryreport".equals(getFormCustomParam("used"))){
                    usageFilter = null;
                }
                if(usageFilter!=null) {
                    qFilter.and(usageFilter);
                }
                // Only fixed and dynamic templates with status 1 are listed.
                qFilter.and(new QFilter("templatetype", "in", new String[]{String.valueOf(TemplateTypeEnum.FIX.getType()), String.valueOf(TemplateTypeEnum.DYNA.getType())}));
                qFilter.and("status", "=", "1");
                GuidePageUtils.filterCatalogTree(getView(), qFilter);
                TemplateUtil.addFilterForUserAuth(qFilter, getModelId(), Long.valueOf(RequestContext.get().getUserId()));

                /* 处理版本场景*/
                Set<Long> orgrange = new HashSet(10);
                Set<Long> rTempIds = new HashSet(16);
                Map<Long, Set<Long>> disMaps = new HashMap(16);
                // Version handling runs only when an org node other than the root (id 0) is
                // selected and the org tree is already cached. Otherwise orgrange, disMaps and
                // rTempIds stay empty.
                if (!(getTabInfo("orgTabInfo") == null || getTabInfo("orgTabInfo").id == 0 || getPageCache().get("cache_treeentity") == null)) {
                    TreeModel<?> treeModel = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
                    OrgTreeNode orgroot = (OrgTreeNode) treeModel.getRoot();
                    Set<Long> orgIds = getSelectedOrgIds(orgroot);
                    //处理组织范围
                    orgrange = getOrgRangeBaseMember(orgIds);
                    // 所有模型的模板ID
                    Set<Long> allTempIds = TemplateRangeService.getAllTemplateIdByModel(getModelId());
                    // 模板--组织
                    disMaps = TemplateRangeService.getTemplate2OrgMapOfDispense(getModelId(), allTempIds, orgrange);
                    // 删减不合理的组织
                    disMaps = delNoOrgMember(disMaps, orgrange);
                    // Only templates that are still dispensed to some org in the range after
                    // pruning are resolved.
                    Set<Long> tempIds = disMaps.keySet();
                    HashMap<String, Long> f7IdMap = getF7id(null);
                    rTempIds = new HashSet<>(16);
                    // With no F7 ids, no id condition is added, so the tree is not limited by
                    // version.
                    if (f7IdMap != null) {
                        //当前模型对应版本方案
                        Map<Long, Long> source2Right = TemplateUtil.getRightTplIdByVersioned(f7IdMap.get("modelf7id"), f7IdMap.get("yearf7id"), f7IdMap.get("periodf7id"), tempIds);
                        // 维度处理模板想要的维度
                        List<Pair<String, String>> dimensionPairList = getDimensionPairList(false);
                        // The right ids for the version replace the source ids. Any template for
                        // which handleTemplateViewPageDim returns true is dropped.
                        rTempIds = new HashSet<>(source2Right.values());
                        List<TemplateModel> templateModelList = ReportRedisCache.queryTemplateModelFromCache(rTempIds,false);
                        for(TemplateModel templateModel:templateModelList){
                            boolean flag = handleTemplateViewPageDim(dimensionPairList, templateModel, true);
                            if(flag){
                                rTempIds.remove(templateModel.getId());
                            }
                        }
                        qFilter.and(new QFilter("id", "in", rTempIds));
                    }
                }

                /* 处理货币 */
                Map<Long, Pair<Long, String>> org_curr = new HashMap<>(16);
                // dealEcOrDc also fills org_curr as a side effect, and that map goes into the
                // cycle-table tree.
                Pair<Boolean, QFilter> booleanQFilterPair = dealEcOrDc(orgrange, org_curr);
                QFilter currencyfilter = booleanQFilterPair.p2;
                boolean isEcCurrency = booleanQFilterPair.p1;
                /* 处理权限 */
                if (!MemberPermHelper.isModelManager(getModelId())) {
                    // Ids stored under key "1" of the permission map are excluded. Model managers
                    // skip this whole block.
                    ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_templateentity", getModelId()+"", RequestContext.get().getUserId());
                    List<Long> noPermIds = map.get("1");
                    qFilter.and(new QFilter("id", "not in", noPermIds));
                    if (!isFromReportQuery()) {
                        qFilter.and(new QFilter("usage", "=", "1"));
                    }
                }
                // When withoutOrgTree is set, the tree is built without qFilter, so none of the
                // model, usage, status, permission or version conditions apply.
                if (withoutOrgTree) {
                    root = (AbstractTreeNode) TreeBuilder.getTemplateTreeNew(rootNodecollection, (TemplateTreeNode) root, showtmptype);
                }else if (kd.bos.dataentity.utils.StringUtils.equals("tabpageap_cycletables", currentTab)) {
                    // The filter reaches the tree builder through a lambda, so qFilter must stay
                    // effectively final. Add further conditions with and() rather than by
                    // reassigning it.
                    root = (AbstractTreeNode) TreeBuilder.getCycleTablesTree(rootNodecollection, (TemplateTreeNode) root, () -> new QFilter[] { qFilter }, showtmptype, null, getModelId(), orgrange, getFilter(getF7id(null)), rTempIds, isEcCurrency, org_curr, currencyfilter, isFromReportQuery());
                } else {
                    root = (AbstractTreeNode) TreeBuilder.getTemplateTreeNew(rootNodecollection, (TemplateTreeNode) root, () -> new QFilter[] { qFilter }, showtmptype, null);
                }
                root = (AbstractTreeNode) (TemplateTreeNode) TreeBuilder.setOpen(root);
            }
            cacheRoot(currentTab, root);
            return root;
        } else {
            //从缓存获取组织
            String showorgtype = getPageCache().get("showorgtype");
            // A null org tree means the user sees no org, so a tip is shown instead.
            OrgTreeNode root = initOrgTree(getModelId(), showorgtype, isCsl(), true);
            if (root == null) {
                showNullTreeTip(currentTab);
                return null;
            } else {
                TreeBuilder.setOpen(root);
                cacheRoot(currentTab, (AbstractTreeNode) root);
                return (AbstractTreeNode) root;
            }
        }
    }

    private void showNullTreeTip(String currentTab) {
        String treeId = getPageCache().get("treeEntity");
        if (StringUtil.isEmptyString(treeId))
            treeId = "treeview_entity";
        TreeView tree;
        tree = (TreeView)this.getControl(treeId);
        if("treeview_entity".equals(currentTab)){
            tree.deleteAllNodes();
        }

        // Any value under "isnotips" suppresses the tip.
        if(getPageCache().get("isnotips") == null){
            // The message depends on the view, not on which tab came up empty.
            this.getView().showTipNotification(isCycleTablesView() ?
                    ResManager.loadKDString("当前组织没有任何套表的权限。", "ReportListPlugin_104", "fi-bcm-formplugin") :
                    ResManager.loadKDString("当前用户没有任何组织成员权限。", "ReportListPlugin_12", "fi-bcm-formplugin"));
        }
    }
    /**
     * A null root is ignored. The tree is stored under the cache_key of the tab, so an unknown tab
     * yields a null key.
     */
    private void cacheRoot(String currentTab, AbstractTreeNode<Object> root) {
        if (root != null) {
            cacheTabInfo(root, currentTab);
            root.SetIsOpened(true);
            TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel(root);
            ((TreeModel) treemodel).ache2page(getPageCache(), getTabMap(currentTab).get("cache_key"));
        }
    }
    private Pair<Boolean, QFilter> dealEcOrDc(Set<Long> orgrange, Map<Long, Pair<Long, String>> org_curr) {
        HashMap<String, Long> map = getF7id(null);
        boolean isEcCurrency = false;
        // This condition is always true, so callers can apply the returned filter whatever
        // currency is chosen.
        QFilter currencyfilter = new QFilter("1", "=", 1); // 恒为真的条件
        // If the F7 ids or the currency are missing, the result is (false, always-true filter).
        if (map != null) {
            IDataModel dataModel = getModel();
            DynamicObject currencyDyn = (DynamicObject) dataModel.getValue("currency");
            if (currencyDyn != null) {
                DynamicObject currencyF7model = (DynamicObject) getModel().getValue("currency");
                // For EC or DC the currency depends on each org. The filter then stays always true
                // and org_curr is filled with org id to (currency id, number). For any other
                // currency, org_curr stays empty and the filter matches that currency id.
                isEcCurrency = CurrencyEnum.EC.number.equals(currencyF7model.getString("number")) ||
                        CurrencyEnum.DC.number.equals(currencyF7model.getString("number"));
                if (!isEcCurrency) {
                    // 非EC、DC时按所选货币过滤
                    currencyfilter.clearNests();
                    currencyfilter = new QFilter("currency", "=", currencyF7model.getLong("id"));
                } else {
                    Map<Long, DynamicObject> currencyDynasByModelId = DimensionUtil.getCurrencyDynasByModelId(map.get("modelf7id"), orgrange, map.get("yearf7id"), map.get("periodf7id"));
                    currencyDynasByModelId.entrySet().forEach(entry -> {
                        DynamicObject dynamicObject = entry.getValue();
                        org_curr.put(entry.getKey(), Pair.onePair(dynamicObject.getLong("id"),dynamicObject.getString("number")));
                    });
                }
            }
        }
        return Pair.onePair(isEcCurrency, currencyfilter);
    }
    private void cacheTabInfo(AbstractTreeNode<Object> root, String cacheTab) {
        // findCacheNode must find a node, or the next line throws. Ids of nodes other than the
        // root must parse as long.
        TreeNode treeNode = findCacheNode(root, cacheTab, null);
        String cacheTabinfo = (String) ((Map) getTabMap(cacheTab)).get("tabinfo_key");
        TabInfo tabInfo = getTabInfo(cacheTab);
        // When the root "全部" is selected, the stored tab info and label stay as they were.
        if (!treeNode.getId().equals("root")) {
            tabInfo.id = Long.parseLong(treeNode.getId());
            tabInfo.name = treeNode.getText();
            try {
                // If serialization fails, the error is only logged and the previous cached tab
                // info is kept.
                getPageCache().put(cacheTabinfo, SerializationUtils.toJsonString(tabInfo));
            } catch (KDException e) {
                log.error(e);
            }

            if (!"tabpageap_entity".equals(cacheTab)) {
                Label orgLabel = (Label) getView().getControl("templatelabel");
                if (orgLabel != null) {
                    String tempMessage = ResManager.loadKDString("模板：", "ReportListPlugin_9", "fi-bcm-formplugin");
                    String ctMessage = ResManager.loadKDString("套表", "ReportListPlugin_112", "fi-bcm-formplugin");
                    // The label reads the tab info for the current view, which is the template or
                    // cycle-table tab, not necessarily cacheTab.
                    orgLabel.setText((isCycleTablesView() ? ctMessage : tempMessage) + getTabInfo(isCycleTablesView() ? "ctTabInfo" : "tempTabInfo").name);
                }
            }
        }
    }

    /**
     * An unknown tab leaves every value in the map null. The keys themselves are always present.
     */
    private Map<String, String> getTabMap(String tabpageap) {
        Map<String, String> map = new HashMap(10);
        String tree = null;
        String tabInfo = null;
        String cache = null;
        String rowcache = null;
        String focus = null;
        switch(tabpageap) {
            case "tabpageap_template":
                tabInfo = "tempTabInfo";
                tree = "treeview_template";
                cache = "cache_treetemplate";
                rowcache = "rlist";
                focus = "rfocus";
                break;
            case "tabpageap_entity":
                tabInfo = "orgTabInfo";
                tree = "treeview_entity";
                cache = "cache_treeentity";
                rowcache = "llist";
                focus = "lfocus";
                break;
            case "tabpageap_cycletables":
                tabInfo = "ctTabInfo";
                tree = "treeview_cycletables";
                cache = "cache_treecycletables";
                rowcache = "clist";
                focus = "cfocus";
        }

        map.put("tree_key", tree);
        map.put("tabinfo_key", tabInfo);
        map.put("cache_key", cache);
        map.put("focus_key", focus);
        map.put("rowcache_key", rowcache);
        return map;
    }

    /**
     * 当前模型、组织、情景、年度、期间下的流程是否为提交状态
     * @return boolean
     */
    private boolean checkMCStatus() {
        // getSelectedEntity may return null, so check the dimensions with
        // checkDimOfUserSelected(true) before calling this.
        String modelId = UserSelectUtil.getF7SelectId(this.getView(), model);
        String scenarioId = UserSelectUtil.getF7SelectId(this.getView(), "scenario");
        String yearId = UserSelectUtil.getF7SelectId(this.getView(), "year");
        String periodId = UserSelectUtil.getF7SelectId(this.getView(), period);
        DynamicObject orgDy = getSelectedEntity();
        String orgId = orgDy.getString("id");
        McStatus mcStatus = McStatus.getMcStatus(modelId, orgId, scenarioId, yearId, periodId);
        return mcStatus.getFlow().isSubmit();
    }
    /**
     * 缓存未编制、编制中报表的模板及其状态，供导入使用
     */
    private void setAllReportStatus4Import(List<DynamicObject> reportList) {
        // The old value is cleared first, so a stale map never survives. Only unweaved and weaving
        // reports are kept, and for the same template the last report wins.
        getPageCache().put("all4Import", null);
        Map<Long, String> all4Import = new HashMap<>(16);
        for (DynamicObject report : reportList) {
            if (ReportStatusEnum.UNWEAVE.status().equals(report.getString("reportstatus"))
                    || ReportStatusEnum.WEAVING.status().equals(report.getString("reportstatus"))) {
                all4Import.put(report.getLong("template"), report.getString("reportstatus"));
            }
        }
        getPageCache().put("all4Import", JSON.toJSONString(all4Import));
    }
    /**
     * 用户是否选择了主页面左侧的维度
     */
    private boolean checkDimOfUserSelected(boolean needOrg) {
        // The model id comes from the page cache, not from the F7 on the form.
        String modelid = this.getPageCache().get("KEY_MODEL_ID");
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(modelid))
            return false;

        IDataModel dataModel = getModel();
        // 情景、年度、期间都须已选择
        DynamicObject scenceDyn = (DynamicObject) dataModel.getValue("scenario");
        if (scenceDyn == null)
            return false;

        DynamicObject yearDyn = (DynamicObject) dataModel.getValue("year");
        if (yearDyn == null)
            return false;

        DynamicObject periodDyn = (DynamicObject) dataModel.getValue("period");
        if (periodDyn == null)
            return false;

        // 组织
        if (!needOrg) {
            return true;
        } else if (getSelectedEntity() == null) {
            return false;
        }

        return true;
    }

    /**
     * 设置引出文件名
     */
    @Override
    public void beforeExportFile(BeforeExportFileEvent e) {
        LocalDate now = LocalDate.now();
        // Month and day are not zero-padded, so 7 March gives the suffix "37".
        String fileName = String.format(ResManager.loadKDString("引出列表_报表编制_%1$s%2$s", "ReportListPlugin_117", "fi-bcm-formplugin"), now.getMonthValue(), now.getDayOfMonth());
        e.setFileName(fileName);
    }

    /**
     * 在引出文件首行写入当前页面的维度信息
     */
    @Override
    public void afterExportFile(ExportFileEvent e) {
        File file = e.getFile();
        // With no file there is nothing to rewrite, and no log is written.
        if (file != null) {
            Workbook wb = null;
            FileOutputStream out = null;
            try {
                // The XSSFWorkbook constructor reads the whole stream into memory. Only after that
                // is the same file reopened for writing, and opening it truncates it.
                try (FileInputStream fis = new FileInputStream(file)) {
                    //创建excel对象
                    wb = new XSSFWorkbook(fis);
                    //Sheet1
                        XSSFSheet sheet = (XSSFSheet) wb.getSheetAt(0);
                        PairList<String, String> exportPageInfo = getExportPageInfo();
                        // After this call, row 0 must hold at least exportPageInfo.size() cells,
                        // because the loop writes into them without null checks.
                        SXSSFUtil.insertRows(sheet,0,2,0,exportPageInfo.size());
                        for(int i = 0; i < exportPageInfo.size(); ++i) {
                            String value = (exportPageInfo.getPair(i).p1) + ":" + (exportPageInfo.getPair(i).p2);
                            sheet.getRow(0).getCell(i).setCellValue(value);
                        }

                    out = new FileOutputStream(file);
                    wb.write(out);
                    out.flush();
                }
            } catch (Throwable ex){
                throw new KDBizException(ex.getMessage());
            } finally {
                // Streams are closed and the export log is written whether or not the rewrite
                // succeeded.
                SXSSFUtil.close(wb, out);
                this.writeLog(ResManager.loadKDString("导出","AbstractMultiReportPlugin_80",
                        "fi-bcm-formplugin"),
                        ResManager.loadKDString("引出列表_报表编制","ReportListPlugin_86", "fi-bcm-formplugin"));
            }
        }
    }
    private void extModelConvert(ExecuteContext covertctx) {
        List<Pair<Long,String>> paths = covertctx.getNowPaths();
        // Inside this method, model, entity and period are locals that shadow the static
        // constants. Each id must give a numeric string.
        Pair<Long, String> model = Pair.onePair(Long.valueOf(covertctx.getModel().id.toString()), covertctx.getModel().number);
        Pair<Long, String> entity = Pair.onePair(covertctx.getOrg().getId(), covertctx.getOrg().getNumber());
        SimpleItem scenario = covertctx.getScenario();
        Pair<Long, String> scene = Pair.onePair(Long.valueOf(scenario.id.toString()), scenario.number);
        SimpleItem fy = covertctx.getFy();
        Pair<Long, String> fy1 = Pair.onePair(Long.valueOf(fy.id.toString()), fy.number);
        SimpleItem period = covertctx.getPeriod();
        Pair<Long, String> period1 = Pair.onePair(Long.valueOf(period.id.toString()), period.number);
        Map<String, String[]> map = ExtConvertServiceHelper.buildPageDims(paths, entity, fy1, period1, scene);
        List<ConvertExtParam> params = getConvertExtParams(map, paths, model, entity, fy1, period1, scene);
        ExtConvertServiceHelper.convertByPathOfExtendModel(params);
    }

    private List<ConvertExtParam> getConvertExtParams(Map<String, String[]> map,
                                                      List<Pair<Long,String>> cvtPaths, Pair<Long, String> model,
                                                      Pair<Long, String> entity, Pair<Long, String> fy,
                                                      Pair<Long, String> period, Pair<Long, String> scene) {
        List<ConvertExtParam> params = new ArrayList<>(16);
        Set<Long> templateIds = getSelectTemplateIdSet(null);
        Map<Long, List<String>> result = ExtConvertServiceHelper.getExtModelByTemplistIds(templateIds, model.p1);
        for(Map.Entry<Long, List<String>> ext : result.entrySet()) {
            // Each ext-model list is read at index 0 and index 1, so it needs at least two
            // entries. A null param is skipped.
            ConvertExtParam param = ExtConvertServiceHelper.getConvertExtParam(cvtPaths, map, ext.getValue().get(0)
                    , ext.getValue().get(1), model, entity, fy, period, scene);
            if(param != null) {
                params.add(param);
            }
        }
        return params;
    }

    private PairList<String, String> getExportPageInfo() {
        // The entity is taken from the node id cached under "entityselectedNodeId", not from the
        // model, so it depends on what was last stored there.
        Long orgId = LongUtil.toLong(getPageCache().get("entityselectedNodeId"));
        IDNumberTreeNode entityMember = MemberReader.findEntityMemberById(getModelNum(), orgId);
        // Pairs are added in display order: model name, entity, scenario, year, period, currency.
        // Every model field read below is expected to be filled.
        PairList<String, String> pageInfo = new PairList<>();
        pageInfo.add(Pair.onePair(ResManager.loadKDString("体系", "ReportListPlugin_111", "fi-bcm-formplugin", new Object[0]), ((DynamicObject) this.getModel().getValue("model")).getString("name")));
        pageInfo.add(Pair.onePair(DimTypesEnum.ENTITY.getName(), entityMember.getName()));
        pageInfo.add(Pair.onePair(DimTypesEnum.SCENARIO.getName(), ((DynamicObject) this.getModel().getValue("scenario")).getString("name")));
        pageInfo.add(Pair.onePair(DimTypesEnum.YEAR.getName(), ((DynamicObject) this.getModel().getValue("year")).getString("name")));
        pageInfo.add(Pair.onePair(DimTypesEnum.PERIOD.getName(), ((DynamicObject) this.getModel().getValue("period")).getString("name")));
        pageInfo.add(Pair.onePair(DimTypesEnum.CURRENCY.getName(), ((DynamicObject) this.getModel().getValue("currency")).getString("name")));
        return pageInfo;
    }

    private static Long templateIdOf(DynamicObject t) {
        // Reads the id through the "template" reference path.
        return t.getLong("template.id");
    }

    private static Long primaryKeyOf(ListSelectedRow r) {
        // The cast assumes every list row's primary key is a Long; any other key type throws
        // ClassCastException here.
        return (Long) r.getPrimaryKeyValue();
    }

    /**
     * Tab页签分类对象
     *
     */
    static class TabInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Tab的id
         */
        @JsonProperty
        private long id;

        /**
         * Tab的名称
         */
        @JsonProperty
        private String name;

        /**
         * Defaults to true, so both label-only constructors keep the root selected and leave id at
         * 0.
         */
        @JsonProperty
        private boolean isSelcectRoot = true;


        TabInfo() {
            this.name = ResManager.loadKDString("模板分类", "ReportListPlugin_0", "fi-bcm-formplugin", new Object[0]);
        }

        TabInfo(boolean isCt) {
            this.name = isCt ? ResManager.loadKDString("套表", "ReportListPlugin_98", "fi-bcm-formplugin", new Object[0]) : ResManager.loadKDString("模板分类", "ReportListPlugin_0", "fi-bcm-formplugin", new Object[0]);
        }

        TabInfo(long id, String name, boolean isSelcectRoot) {
            this.id = id;
            this.name = name;
            this.isSelcectRoot = isSelcectRoot;
        }

        public static long getSerialVersionUID() {
            // Must stay equal to serialVersionUID.
            return (long) 1;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isSelcectRoot() {
            return isSelcectRoot;
        }

        public void setSelcectRoot(boolean selcectRoot) {
            isSelcectRoot = selcectRoot;
        }
    }
}
