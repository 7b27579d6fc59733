/*
 * Runs the list page for adjustment and elimination entries: a left organization tree (or a flat
 * list mode), header selectors for model, scenario, year, period and consolidation scheme, and a
 * bill list whose rows match those selectors and the tree selection. Selector and tree events
 * update page-cache entries (selected node, selected-node history, organization scope, the
 * serialized tree model, permission maps) and then call refreshBillList, which rebuilds the list
 * filter in getRefreshRightListFilter. Toolbar clicks in itemClick either open child forms whose
 * results come back through closedCallBack, or start asynchronous operations whose progress form
 * refreshes the list when closed. The DISPLAY_FLAG cache entry chooses between summary and
 * entry-level detail, which decides the columns shown and the entry fields loaded. Data permission
 * for the focused node is kept as "1"/"0" under DataPermControl and gates some toolbar buttons in
 * tree mode.
 */
package kd.fi.bcm.formplugin.adjust.report;

import com.google.common.base.Predicates;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.query.PageRowCacheUtils;
import kd.bos.mvc.list.ListUserConfig;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.IDataPermControl;
import kd.fi.bcm.business.adjust.controller.AdjustShowStyleController;
import kd.fi.bcm.business.adjust.model.AdjustBatchCreateParam;
import kd.fi.bcm.business.adjust.model.AdjustDataSaveParam;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustBatchOrgTreeNodeThreadExcute;
import kd.fi.bcm.business.adjust.operation.AdjustChargeOperation;
import kd.fi.bcm.business.adjust.operation.AdjustCheckTarLinkRepeatOperation;
import kd.fi.bcm.business.adjust.operation.AdjustClearOperation;
import kd.fi.bcm.business.adjust.operation.AdjustContinueOperation;
import kd.fi.bcm.business.adjust.operation.AdjustCreateLinkageOperation;
import kd.fi.bcm.business.adjust.operation.AdjustFlowCancelOperation;
import kd.fi.bcm.business.adjust.operation.AdjustFlowOperation;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.operation.AdjustOperationThreadHelper;
import kd.fi.bcm.business.adjust.operation.AdjustSaveOperation;
import kd.fi.bcm.business.adjust.operation.OperationRunable;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckPermValidator;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.sql.util.QCfilterUtils;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.AdjustControlConstant;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.JournalTypeEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MulTiF7FilterTempleUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.adjust.factory.AdjustFilterColumnFactory;
import kd.fi.bcm.formplugin.adjust.factory.AdjustSchemeContext;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 调整抵销分录序时簿.
 */
public class RptAdjustdListPlugin extends AbstractAdjustBaseListPlugin implements IDataPermControl,
        SetFilterListener, TreeNodeClickListener, FilterContainerInitListener, BeforeFilterF7SelectListener {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(RptAdjustdListPlugin.class);

    /**
     * The four header selectors that must all hold a value for collectDimensionF7Map to return a
     * non-empty map; afterCreateNewData caches their user-selected ids and the export requires
     * each of them.
     */
    protected static final List<String> f7KEYS = Arrays.asList("model", "scenario", "year", "period");

    /**
     * Selectors set up as leaf-only single-member F7s in initialize and refreshed from the user's
     * saved selection in initF7Value; unlike f7KEYS this list has currency instead of model.
     */
    protected static final List<String> dimKeys = Arrays.asList("scenario", "year", "period", "currency");

    /**
     * Field key of the model selector; it is a compile-time constant so propertyChanged can use it
     * as a switch label.
     */
    private static final String model = "model";

    /**
     * Control key of the left organization tree.
     */
    private static final String treeId = "treeview_entity";

    /**
     * Page-cache key for the history of clicked tree node ids, stored byte-serialized;
     * findCacheNode re-focuses the last entry and expandAllSelected expands the ancestors of every
     * entry.
     */
    private static final String selectorgs = "selectorgs";

    /**
     * Page-cache key for the JSON list of node ids matched by the last tree search; LFOCUS holds
     * the index of the match currently focused.
     */
    protected static final String ROWLLIST = "llist";

    /**
     * Page-cache key under which initTree stores the tree model; search, tree clicks, range
     * resolution and batch auto-elimination read it back.
     */
    private static final String cache_treeorg = "cache_treeentity";

    protected static final String LFOCUS = "lfocus";

    /**
     * Checkbox key that makes the organization scope RangeEnum.VALUE_50; propertyChanged keeps it
     * and directLevel mutually exclusive.
     */
    private static final String allsubordinate = "alllevel";

    /**
     * Checkbox key that makes the organization scope RangeEnum.VALUE_30.
     */
    private static final String directLevel = "directlevel";

    /**
     * Page-cache key whose value "detail" or "detail_link" switches to entry-level columns; any
     * other value, or no value, means the summary view.
     */
    protected static final String DISPLAY_FLAG = "display_flag";

    /**
     * Close-callback id of the selection dialog opened for elimination; handled with
     * action_continue by handleActionECs.
     */
    private static final String action_elim = "action_elim";

    private static final String action_continue = "action_continue";

    /**
     * Page-cache key where initTree stores the tree's root id.
     */
    private static final String cache_rootentity = "cache_rootentity";

    /**
     * Page-cache key for a JSON map from selector key to selected id, written at load and updated
     * when scenario, year or period change.
     */
    private static final String f7CACHEKEY = "f7Cache";

    /**
     * Looked up by entry number when formatting the currencytext column; a number missing from the
     * map gives a null display value.
     */
    private Map<String, String> adjNumtocys = Maps.newHashMap();

    private static final String JOURNAL_TYPE = "journaltype";

    /**
     * Columns loaded by transformContinueAndNormal; that method reads only id, number and
     * journaltype from them.
     */
    private static final String selectFields =
            "id,number,name,model,scenario,year,period,audittrail,spreadjson,data,iscontinuous,process,status,journaltype,balancetype,description,entity,extend,checkrecord,modifystatus,checkstatus,checkmsg,bussnesstype,updatecycle,belongorg,inputmode,entrysource,cvtbeforecurrency,allshareorg";

    /**
     * Toolbar keys for the three journal-type conversions, all routed to batchChangeJournalType.
     */
    private static final String ACTION_NORMAL_TO_PERIOD = "btn_normal_to_period";

    private static final String ACTION_NORMAL_TO_YEAR = "btn_normal_to_year";

    private static final String ACTION_CONTINUE_TO_NORMAL = "btn_continue_to_normal";

    /**
     * Values stored under the adjustListStype cache key: "1" is the flat list style, "0" the
     * organization-tree style.
     */
    private static final String adjust_ListType = "1";

    private static final String adjust_OrgTreeType = "0";

    /**
     * It holds the number and name of the selected entries for the log methods.
     */
    private Map<String, ArrayList<String>> logMessageMap = null;

    /**
     * Read through isExistAuditFlow while building summary columns; when true the status column
     * becomes a hyperlink to the status history.
     */
    private boolean existAuditFlow = false;// 是否存在调整流程

    /**
     * Tree mode is used whenever ConfigServiceHelper.isHwApp() is false; only when it is true does
     * the cached style decide, and then a missing cache entry counts as list mode.
     */
    private boolean isOrgTreeType() {
        // 是否组织树型
        return !ConfigServiceHelper.isHwApp() || adjust_OrgTreeType
                .equals(this.getPageCache().get("adjustListStype"));
    }

    /**
     * 保存默认的调整列表样式.
     * 
     * @param adjustType 列表样式
     * @param isAotoUser 是否更新选择器
     */
    private void changeAdjListStype(String adjustType, boolean isAotoUser) {
        // 切换调整的列表样式
        this.getPageCache().put("adjustListStype", adjustType);
        // Only an explicit user switch writes the style back to the saved user selection;
        // afterCreateNewData passes false because it is just mirroring the saved value.
        if (isAotoUser) {
            UserSelectModel user = UserSelectServiceHelper.getUserSelect(Long.toString(getUserId()),
                    "issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel",
                    ApplicationTypeEnum.CM);
            // The saved flag is true for the list style ("1") and false for the tree style;
            // onlyModel is cleared on every save.
            user.setAdjustListType(adjust_ListType.equals(adjustType));
            user.setOnlyModel(false);
            UserSelectServiceHelper.saveUserSelect(user);
        }

    }

    /**
     * Saves the list's current page size under its bill form id so loadPageRowFromDB restores it
     * next time, then drops this page's paging cache.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // 保存当前的分页行数

        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListUserConfig listUserConfig = new ListUserConfig();
        listUserConfig.setPageRows(billList.getPageRow());
        listUserConfig.store(billList.getBillFormId());

        // 清理分页缓存
        PageRowCacheUtils.clearPageRowcache(this.getView().getPageId());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);
    }

    /**
     * Points the bill list at the adjustment entity and routes its data-provider, column,
     * packaging and filter events to this plugin's own handlers, so the same methods serve both
     * the list control and the form events.
     */
    @Override
    public void initialize() {
        super.initialize();

        BillList billList = (BillList) this.getView().getControl("billlistap");
        billList.setBillFormId("bcm_rptadjust");
        // The provider listener is an anonymous class that delegates, so
        // beforeCreateListDataProvider stays the single place where the custom provider is built.
        billList.addCreateListDataProviderListener(new CreateListDataProviderListener() {
            @Override
            public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
                RptAdjustdListPlugin.this.beforeCreateListDataProvider(args);
            }
        });
        billList.addCreateListColumnsListener(this::beforeCreateListColumns);
        billList.addBeforePackageDataListener(this::beforePackageData);
        billList.addSetFilterListener(this::setFilter);
        billList.addPackageDataListener(this::packageData);

        FilterContainer fc = this.getControl("filtercontainerap");
        fc.getContext();
        // The filter container must use the same entity as the bill list so its fields resolve
        // against adjustment entries.
        fc.setBillFormId("bcm_rptadjust"); // 设置过滤控件的关联的模型上下文
        // 设置标题
        fc.setTitle(
                new LocaleString(ResManager.loadKDString("调整抵销分录序时簿", "RptAdjustdListPlugin_0", "fi-bcm-formplugin")));
        // 侦听控件初始化事件
        fc.addFilterContainerInitListener(this);

        // 添加过滤栏F7前置事件
        fc.addBeforeF7SelectListener(this);

        // 初始化控件F7数据
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        // Each dimension in dimKeys is mapped to the LEAF F7 type before the single-member F7
        // controls are initialized.
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
    }

    @Override
    public void filterContainerInit(FilterContainerInitEvent filterContainerInitEvent) {
        // 添加方案过滤字段
        AdjustFilterColumnFactory filterFactory = new AdjustFilterColumnFactory(getModelId(), this.getView());
        // Scheme filter columns depend on the current model; getModelId returns 0 when no model is
        // selected yet.
        filterContainerInitEvent.getSchemeFilterColumns().addAll(filterFactory.createSchemeFilterColumn());
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs e) {

        super.beforeCreateListColumns(e);
        // 根据是否启用多币种功能模块加载字段
        if (BlackListUtils.hasFeatureInCm("CMTraJur")) {
            for (IListColumn listColumn : e.getListColumns()) {
                if ("multiplecurrency".equals(listColumn.getListFieldKey())) {
                    listColumn.setVisible(0);
                }
            }
        }

        // handle display column
        if ("detail".equals(this.getPageCache().get(DISPLAY_FLAG))
                || "detail_link".equals(this.getPageCache().get(DISPLAY_FLAG))) {// 明细，明细关联摘要，只展示部分列
            // Detail mode: approval and cancel columns are hidden, entry-level columns are set to
            // 63 (shown), and process, currency text, entry source and extend-from are hidden.
            for (IListColumn listColumn : e.getListColumns()) {
                if ("cancelsubmitter.name".equals(listColumn.getListFieldKey())
                        || "cancelsubmittime".equals(listColumn.getListFieldKey())
                        || "ratifier.name".equals(listColumn.getListFieldKey())
                        || "ratifytime".equals(listColumn.getListFieldKey())
                        || "cancelratifier.name".equals(listColumn.getListFieldKey())
                        || "cancelratifytime".equals(listColumn.getListFieldKey())) {
                    listColumn.setVisible(0);
                }
                // This list includes dim1 to dim6; the later dim rule hides them again unless the
                // model defines them as user dimensions.
                if ("id".equals(listColumn.getListFieldKey()) || "dseq".equals(listColumn.getListFieldKey())
                        || "sumary".equals(listColumn.getListFieldKey()) || "org".equals(listColumn.getListFieldKey())
                        || "account".equals(listColumn.getListFieldKey())
                        || "changetype".equals(listColumn.getListFieldKey())
                        || "mycompany".equals(listColumn.getListFieldKey()) || "icorg".equals(listColumn.getListFieldKey())
                        || "multigaap".equals(listColumn.getListFieldKey())
                        || "modifier.name".equals(listColumn.getListFieldKey())
                        || "dim1".equals(listColumn.getListFieldKey()) || "dim2".equals(listColumn.getListFieldKey())
                        || "dim3".equals(listColumn.getListFieldKey()) || "dim4".equals(listColumn.getListFieldKey())
                        || "dim5".equals(listColumn.getListFieldKey()) || "dim6".equals(listColumn.getListFieldKey())
                        || "debit".equals(listColumn.getListFieldKey()) || "credit".equals(listColumn.getListFieldKey())) {
                    listColumn.setVisible(63);
                }
                if ("process".equals(listColumn.getListFieldKey())
                        || "currencytext".equals(listColumn.getListFieldKey())
                        || "entrysource".equals(listColumn.getListFieldKey())
                        || "extendfrom".equals(listColumn.getListFieldKey())) {
                    listColumn.setVisible(0);
                }
                // My-company and multi-GAAP columns are shown only when the model actually has
                // those dimensions.
                if ("mycompany".equals(listColumn.getListFieldKey())
                        && !DimensionServiceHelper.existsMyCompanyDim(getModelId())) {
                    listColumn.setVisible(0);
                }
                if ("multigaap".equals(listColumn.getListFieldKey())
                        && !DimensionServiceHelper.existsMGMultiGAAPDim(getModelId())) {
                    listColumn.setVisible(0);
                }
                // 自定义维度列显示，其余未使用的dim列隐藏
                Object modelid = this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
                // User-defined dimension columns are shown and the loop skips to the next column
                // so the dim-prefix rule below cannot hide them; for example dim2 defined by the
                // model stays visible while dim5 undefined is hidden.
                if (DimensionServiceHelper.getExitUserDefinedDim(modelid).contains(listColumn.getListFieldKey())) {
                    listColumn.setVisible(63);
                    continue;
                }
                if (listColumn.getListFieldKey() != null && listColumn.getListFieldKey().startsWith("dim")) {
                    listColumn.setVisible(0);
                }
            }
        } else {// 汇总，隐藏部分列
            // Summary mode: every entry-level column, the id and the approval columns are hidden
            // so one row per entry header remains.
            for (IListColumn listColumn : e.getListColumns()) {
                if ("id".equals(listColumn.getListFieldKey()) || "cancelsubmitter.name".equals(listColumn.getListFieldKey())
                        || "cancelsubmittime".equals(listColumn.getListFieldKey())
                        || "ratifier.name".equals(listColumn.getListFieldKey())
                        || "ratifytime".equals(listColumn.getListFieldKey())
                        || "cancelratifier.name".equals(listColumn.getListFieldKey())
                        || "cancelratifytime".equals(listColumn.getListFieldKey())
                        || "dseq".equals(listColumn.getListFieldKey()) || "sumary".equals(listColumn.getListFieldKey())
                        || "org".equals(listColumn.getListFieldKey()) || "account".equals(listColumn.getListFieldKey())
                        || "changetype".equals(listColumn.getListFieldKey())
                        || "mycompany".equals(listColumn.getListFieldKey()) || "icorg".equals(listColumn.getListFieldKey())
                        || "multigaap".equals(listColumn.getListFieldKey()) || "process".equals(listColumn.getListFieldKey())
                        || "entrysource".equals(listColumn.getListFieldKey())
                        || "allshareorg".equals(listColumn.getListFieldKey())
                        || "currencytext".equals(listColumn.getListFieldKey())
                        || "dim1".equals(listColumn.getListFieldKey()) || "dim2".equals(listColumn.getListFieldKey())
                        || "dim3".equals(listColumn.getListFieldKey()) || "dim4".equals(listColumn.getListFieldKey())
                        || "dim5".equals(listColumn.getListFieldKey()) || "dim6".equals(listColumn.getListFieldKey())
                        || "debit".equals(listColumn.getListFieldKey())
                        || "audittrail.name".equals(listColumn.getListFieldKey())
                        || "credit".equals(listColumn.getListFieldKey())) {
                    // Debit and credit are cast to DecimalListColumn and told to show zero values
                    // and trailing zeros before being hidden.
                    if ("debit".equals(listColumn.getListFieldKey())
                            || "credit".equals(listColumn.getListFieldKey())) { // 借贷列不隐藏小数位的0，显示0值
                        ((DecimalListColumn) listColumn).setNoDisplayScaleZero(false);
                        ((DecimalListColumn) listColumn).setZeroShow(true);
                    }
                    listColumn.setVisible(0);
                }

                // The status column is a hyperlink only when isExistAuditFlow is true;
                // hyperLinkClick then opens the status history.
                if ("status".equals(listColumn.getListFieldKey()) && isExistAuditFlow()) {
                    listColumn.setHyperlink(true);// 设置状态列为超链接，点击查看分录状态历史
                }
            }
        }

    }

    /**
     * Entry-level list fields collected by the custom data provider's setListFields;
     * beforePackageData adds their properties to the page data type and isContainField searches
     * them.
     */
    private List<ListField> newListFields = new ArrayList<>(10);

    @Override
    public void packageData(PackageDataEvent e) {
        // Only column-level packaging events are handled; the source class must be ColumnDesc or a
        // subclass.
        if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
            String key = ((ColumnDesc) e.getSource()).getKey();
            switch (key) {
                case "currencytext": // 币种
                    // Currency text is taken from adjNumtocys keyed by the row's entry number.
                    e.setFormatValue(adjNumtocys.get(e.getRowData().getString("number")));
                    break;
                case "debit": // 借方
                    // A zero amount is shown as an empty cell, otherwise the amount without
                    // trailing zeros, for example 12.500 becomes 12.5.
                    BigDecimal debit = e.getRowData().getBigDecimal("adjustdata.debit");
                    e.setFormatValue(BigDecimal.ZERO.compareTo(debit) == 0 ? "" : debit.stripTrailingZeros());
                    break;
                case "credit": // 贷方
                    BigDecimal credit = e.getRowData().getBigDecimal("adjustdata.credit");
                    e.setFormatValue(BigDecimal.ZERO.compareTo(credit) == 0 ? "" : credit.stripTrailingZeros());
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        if ("detail".equals(this.getPageCache().get(DISPLAY_FLAG))
                || "detail_link".equals(this.getPageCache().get(DISPLAY_FLAG))) {// 明细或明细联查展示数据行时添加新增字段数据
            // In detail modes the page data type needs each entry-level property so rows can carry
            // those values; summary mode skips this because those fields were removed from the
            // query.
            DynamicObjectCollection pageData = e.getPageData();
            DynamicObjectType dt = pageData.getDynamicObjectType();
            // Only the eighteen adjustdata fields named here are added, even if newListFields
            // holds others.
            for (ListField listField : newListFields) {
                // 只添加明细列的属性
                if ("adjustdata.id".equals(listField.getFieldName())
                        || "adjustdata.dseq".equals(listField.getFieldName())
                        || "adjustdata.sumary".equals(listField.getFieldName())
                        || "adjustdata.org".equals(listField.getFieldName())
                        || "adjustdata.account".equals(listField.getFieldName())
                        || "adjustdata.changetype".equals(listField.getFieldName())
                        || "adjustdata.mycompany".equals(listField.getFieldName())
                        || "adjustdata.icorg".equals(listField.getFieldName())
                        || "adjustdata.multigaap".equals(listField.getFieldName())
                        || "adjustdata.dim1".equals(listField.getFieldName())
                        || "adjustdata.dim2".equals(listField.getFieldName())
                        || "adjustdata.dim3".equals(listField.getFieldName())
                        || "adjustdata.dim4".equals(listField.getFieldName())
                        || "adjustdata.dim5".equals(listField.getFieldName())
                        || "adjustdata.dim6".equals(listField.getFieldName())
                        || "adjustdata.debit".equals(listField.getFieldName())
                        || "adjustdata.credit".equals(listField.getFieldName())
                        || "adjustdata.merge".equals(listField.getFieldName())) {
                    dt.addProperty((DynamicProperty) listField.getFieldProp());
                }
            }
        }
    }

    /**
     * Linear search of newListFields by field name.
     */
    protected boolean isContainField(String key) {
        for (ListField listField : newListFields) {
            if (key.equals(listField.getFieldName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Replaces the list's data provider with ListDataProviderExt4Adjust so entry-level fields
        // and the business-type combo can be adjusted before loading.
        args.setListDataProvider(new ListDataProviderExt4Adjust() { // 自定义的调整分录的数据提供器

            @Override
            public void setListFields(List<ListField> listFields) {

                // Each known adjustdata field gets a fresh placeholder property with its own name
                // and is appended to newListFields; debit and credit use DecimalProp with zero
                // display on.
                for (ListField listField : listFields) {
                    if ("adjustdata.id".equals(listField.getFieldName())) {
                        DynamicProperty dp = new DynamicProperty();
                        dp.setName("adjustdata.id");
                        listField.setFieldProp(dp);
                        newListFields.add(listField);
                    } else if ("adjustdata.dseq".equals(listField.getFieldName())) {
                        DynamicProperty dp = new DynamicProperty();
                        dp.setName("adjustdata.dseq");
                        listField.setFieldProp(dp);
                        newListFields.add(listField);
                    } else if ("adjustdata.sumary".equals(listField.getFieldName())) {
                        DynamicProperty dp = new DynamicProperty();
                        dp.setName("adjustdata.sumary");
                        listField.setFieldProp(dp);
                        newListFields.add(listField);
                    } else if ("adjustdata.org".equals(listField.getFieldName())) {
                        DynamicProperty dp = new DynamicProperty();
                        dp.setName("adjustdata.org");
                        listField.setFieldProp(dp);
                        newListFields.add(listField);
                    } else if ("adjustdata.account".equals(listField.getFieldName())) {
                        DynamicProperty dp = new DynamicProperty();
                        dp.setName("adjustdata.account");
                        listField.setFieldProp(dp);
                        newListFields.add(listField);
                    } else if ("adjustdata.changetype".equals(listField.getFieldName())) {
                        DynamicProperty dp = new DynamicProperty();
                        dp.setName("adjustdata.changetype");
                        listField.setFieldProp(dp);
                        newListFields.add(listField);
                    } else if ("adjustdata.mycompany".equals(listField.getFieldName())) {
                        DynamicProperty dp = new DynamicProperty();
                        dp.setName("adjustdata.mycompany");
                        listField.setFieldProp(dp);
                        newListFields.add(listField);
                    } else if ("adjustdata.icorg".equals(listField.getFieldName())) {
                        DynamicProperty dp = new DynamicProperty();
                        dp.setName("adjustdata.icorg");
                        listField.setFieldProp(dp);
                        newListFields.add(listField);
                    } else if ("adjustdata.multigaap".equals(listField.getFieldName())) {
                        DynamicProperty dp = new DynamicProperty();
                        dp.setName("adjustdata.multigaap");
                        listField.setFieldProp(dp);
                        newListFields.add(listField);
                    } else if ("adjustdata.dim1".equals(listField.getFieldName())) {
                        DynamicProperty dp = new DynamicProperty();
                        dp.setName("adjustdata.dim1");
                        listField.setFieldProp(dp);
                        newListFields.add(listField);
                    } else if ("adjustdata.dim2".equals(listField.getFieldName())) {
                        DynamicProperty dp = new DynamicProperty();
                        dp.setName("adjustdata.dim2");
                        listField.setFieldProp(dp);
                        newListFields.add(listField);
                    } else if ("adjustdata.dim3".equals(listField.getFieldName())) {
                        DynamicProperty dp = new DynamicProperty();
                        dp.setName("adjustdata.dim3");
                        listField.setFieldProp(dp);
                        newListFields.add(listField);
                    } else if ("adjustdata.dim4".equals(listField.getFieldName())) {
                        DynamicProperty dp = new DynamicProperty();
                        dp.setName("adjustdata.dim4");
                        listField.setFieldProp(dp);
                        newListFields.add(listField);
                    } else if ("adjustdata.dim5".equals(listField.getFieldName())) {
                        DynamicProperty dp = new DynamicProperty();
                        dp.setName("adjustdata.dim5");
                        listField.setFieldProp(dp);
                        newListFields.add(listField);
                    } else if ("adjustdata.dim6".equals(listField.getFieldName())) {
                        DynamicProperty dp = new DynamicProperty();
                        dp.setName("adjustdata.dim6");
                        listField.setFieldProp(dp);
                        newListFields.add(listField);
                    } else if ("adjustdata.debit".equals(listField.getFieldName())) {
                        DecimalProp dp = new DecimalProp();
                        dp.setZeroShow(true); // 显示0值
                        dp.setName("adjustdata.debit");
                        listField.setFieldProp(dp);
                        newListFields.add(listField);
                    } else if ("adjustdata.credit".equals(listField.getFieldName())) {
                        DecimalProp dp = new DecimalProp();
                        dp.setZeroShow(true); // 显示0值
                        dp.setName("adjustdata.credit");
                        listField.setFieldProp(dp);
                        newListFields.add(listField);
                    } else if ("adjustdata.merge".equals(listField.getFieldName())) {
                        DynamicProperty dp = new DynamicProperty();
                        dp.setName("adjustdata.merge");
                        listField.setFieldProp(dp);
                        newListFields.add(listField);
                    } else if ("bussnesstype".equals(listField.getFieldName())) {
                        try {
                            // The source combo property is cloned and the clone, with the new
                            // items, is set back as the list field's source property.
                            ComboProp comboProp = (ComboProp) ((ComboProp) listField.getSrcFieldProp()).clone();
                            List<ValueMapItem> comboItems = new ArrayList<>();
                            List<Pair<LocaleString, String>> bussinessType =
                                    AdjustModelUtil.getBussinessType(RptAdjustdListPlugin.this.getModelId(), false);
                            for (Pair<LocaleString, String> pair : bussinessType) {
                                ValueMapItem valueMapItem = new ValueMapItem(null, pair.p2, pair.p1);
                                comboItems.add(valueMapItem);
                            }
                            comboProp.setComboItems(comboItems);
                            listField.setSrcFieldProp(comboProp);
                        } catch (Exception e) {
                            // Any failure here, including the casts or the clone, is rethrown as
                            // KDBizException carrying the full throwable text.
                            throw new KDBizException(ThrowableHelper.toString(e));
                        }

                    }
                }
                // 添加列表展示的字段
                if (!"detail".equals(RptAdjustdListPlugin.this.getPageCache().get(DISPLAY_FLAG))
                        && !"detail_link".equals(RptAdjustdListPlugin.this.getPageCache().get(DISPLAY_FLAG))) {// 汇总进行过滤
                    // In summary mode the collected entry-level fields are taken out of the query,
                    // so rows are per entry header.
                    listFields.removeAll(newListFields); // 移除展示的字段
                }

                // The superclass receives the possibly reduced field list.
                super.setListFields(listFields);
            }

        });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        FilterContainer fc = this.getControl("filtercontainerap");
        // Clicking search in the filter container rebuilds the list with its filters through
        // doRefreshBillList.
        fc.addSearchClickListener(evt -> doRefreshBillList(evt));

        // Tree clicks go to treeNodeClick on this plugin.
        TreeView orgTreeView = this.getControl(treeId);
        orgTreeView.addTreeNodeClickListener(this);
        BillList billList = (BillList) this.getView().getControl("billlistap");
        billList.addHyperClickListener(this::hyperLinkClick);

        // searchbefore and searchnext step through tree search results; entity opens the
        // organization multi-select; all three are handled in click.
        addClickListeners("searchbefore", "searchnext", "entity");

        Search sl = this.getControl("entitysearchap");
        sl.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                // Empty search text clears the cached match list so the previous/next buttons
                // report that a search is needed.
                if (event.getText() == null || "".equals(event.getText())) {
                    RptAdjustdListPlugin.this.getPageCache().put(RptAdjustdListPlugin.ROWLLIST, null);
                    RptAdjustdListPlugin.this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                } else {
                    // The search text is lower-cased with the English locale and trimmed before
                    // matching.
                    RptAdjustdListPlugin.this.searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim(), true);
                }

            }
        });
        // These F7 controls may be absent from the layout, so listeners are added only when the
        // control exists.
        BasedataEdit templatecatalog = this.getControl("templatecatalog");
        if (templatecatalog != null) {
            templatecatalog.addBeforeF7SelectListener(this);
        }

        BasedataEdit cslscheme = this.getControl("cslscheme");
        if (cslscheme != null) {
            cslscheme.addBeforeF7SelectListener(this);
        }

    }

    private void searchMember(String text, boolean isentity) {
        // Case-insensitive substring search over the names of every node under the cached tree's
        // root.
        TreeView treeView = this.getControl(treeId);
        TreeModel<? extends AbstractTreeNode<Object>> treeModel =
                TreeModel.toTreeModel(this.getPageCache(), cache_treeorg);
        // Without a cached tree model (initTree did not store one) the search fails with a no-data
        // message.
        if (treeModel == null) {
            throw new KDBizException(ResManager.loadKDString("暂无相关数据。", "RptAdjustdListPlugin_1", "fi-bcm-formplugin"));
        }
        ITreeNode<?> root = treeModel.getRoot();
        List<? extends AbstractTreeNode<Object>> lists = treeModel.seekAllChildrenIf(root.getId(),
                p -> p.getName().toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH)));
        List<String> list = new ArrayList<>(lists.size());
        for (AbstractTreeNode<Object> node : lists) {
            list.add(node.getId());
        }
        // Matches are cached as JSON and the focus index reset to 0, so click can step through
        // them in tree order.
        if (list.size() > 0) {
            this.getPageCache().put(ROWLLIST, SerializationUtils.toJsonString(list));
            this.getPageCache().put(LFOCUS, "0");
            String focusnode = list.get(0);

            // The first match is focused and clicked so the list refreshes for it.
            ITreeNode<Object> parent =
                    treeModel.searchByNodeId(focusnode).getParent();
            String parentId = parent == null ? null : parent.getId();
            treeView.focusNode(new TreeNode(parentId, focusnode, ""));
            treeView.treeNodeClick(parentId, focusnode);
            // Ancestors are expanded bottom-up until a node without parent; for C under B under
            // root A this expands B, then A, and stops.
            while (parentId != null) {
                String temp = parentId;
                treeView.expand(temp);
                if (treeModel.searchByNodeId(temp).getParent() == null) {
                    break;
                }
                parentId = treeModel.searchByNodeId(temp).getParent().getId();
            }
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("暂无相关数据。", "RptAdjustdListPlugin_1", "fi-bcm-formplugin"));
        }

    }

    @Override
    public void click(EventObject evt) {

        String key = ((Control) evt.getSource()).getKey();
        // Moves the focus index back or forward through the cached search matches and re-clicks
        // that node.
        if ("searchbefore".equals(key) || "searchnext".equals(key)) {// 查找成员上一行或者下一行

            int rowCount = 0;// 判断是否是第一行或最末一行
            TreeView treeView = this.getControl(treeId);
            TreeModel<?> treeModel = TreeModel.toTreeModel(this.getPageCache(), cache_treeorg);
            String rowcache = this.getPageCache().get(ROWLLIST);
            String count = this.getPageCache().get(LFOCUS);
            if (count != null) {
                rowCount = Integer.parseInt(count);
            }

            // No cached match list means no search has run since the page opened or the last empty
            // search.
            if (rowcache == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先输入需要搜索的内容后按回车键。", "RptAdjustdListPlugin_2", "fi-bcm-formplugin"));
                return;
            }
            // Ids come back from JSON; String.valueOf below makes the lookup work whatever element
            // type deserialization produced.
            List<Long> rowList = (List<Long>) SerializationUtils.fromJsonString(rowcache, List.class);

            // At index 0 "previous" only warns; with three matches at index 2 "next" only warns;
            // otherwise the index moves by one.
            if (("searchbefore").equals(key)) {
                if (0 == rowCount) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("当前选中的是第一条内容。", "RptAdjustdListPlugin_3", "fi-bcm-formplugin"));
                    return;
                }
                rowCount = rowCount - 1;
            } else if ("searchnext".equals(key)) {
                if ((rowList.size() - 1 == rowCount)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("当前选中的是最后一条内容。", "RptAdjustdListPlugin_4", "fi-bcm-formplugin"));
                    return;
                }
                rowCount = rowCount + 1;
            }
            String focusnode = String.valueOf(rowList.get(rowCount));

            // The new index is stored before focusing so repeated clicks continue from it.
            this.getPageCache().put(LFOCUS, String.valueOf(rowCount));

            ITreeNode<Object> parent = treeModel.searchByNodeId(focusnode).getParent();
            String parentId = parent == null ? null : parent.getId();
            treeView.focusNode(new TreeNode(parentId, focusnode, ""));
            treeView.treeNodeClick(parentId, focusnode);
            // Same upward expansion as searchMember, so the focused node is visible.
            while (parentId != null) {
                String temp = parentId;
                treeView.expand(temp);
                if (treeModel.searchByNodeId(temp).getParent() == null) {
                    break;
                }
                parentId = treeModel.searchByNodeId(temp).getParent().getId();
            }
        } else if ("entity".equals(key)) {

            // Opens the multi-member F7 for the Entity dimension; the selection returns through
            // the EntityList callback.
            FormShowParameter para = MulTiF7FilterTempleUtils.createMulTiF7ShowParameter(this.getPageCache(),
                    this.getModelId(), "Entity", null);
            DimensionScope dimensionScope = this.getOrgDimensionScope();
            // set org range into cache
            this.getPageCache().remove("Entity");
            // The current main-organization scope, if any, is cached under "Entity" as JSON for
            // the dialog to preselect.
            if (dimensionScope != null) {
                this.getPageCache().put("Entity", SerializationUtils.toJsonString((dimensionScope.getdimMembers())));
            }
            para.setCustomParam("sign", "Entity");
            para.setCustomParam("cslschemeEnable", true);
            para.setCustomParam("memrangdeEnable", true);
            CloseCallBack closeCallBack = new CloseCallBack(this, "EntityList");
            para.setCloseCallBack(closeCallBack);
            this.getView().showForm(para);
        }
    }

    /**
     * Page-cache key for the Base64-serialized DimensionScope of the main-organization selection,
     * used to resolve the organization range in list mode.
     */
    private static String orgDimensionScope = "orgDimensionScope";

    private static final String btn_sharesetting = "btn_sharesetting";

    private static final String btn_shareentrysearch = "btn_shareentrysearch";

    private static final String action_delete = "action_delete";

    @SuppressWarnings("unchecked")
    private DimensionScope getOrgDimensionScope() {
        // Returns null when no scope is cached.
        String orgCache = this.getPageCache().get(orgDimensionScope);
        if (StringUtils.isEmpty(orgCache)) {
            return null;
        } else {
            return (DimensionScope) SerializationUtils.deSerializeFromBase64(orgCache);
        }
    }

    private Set<Long> getResolvedSelectOrgRange() {
        Set<Long> result = new HashSet<>(16);

        // Tree mode: the range is the selected node widened by cache_orgScope; node ids "0" and
        // "-1" and a missing selection contribute nothing.
        if (this.isOrgTreeType()) {
            String selectedNodeId = this.getPageCache().get("selectedNodeId");
            if (selectedNodeId != null && !"0".equals(selectedNodeId) && !"-1".equals(selectedNodeId)) {
                String orgScope = this.getPageCache().get("cache_orgScope");
                result.addAll(this.getOrgInRange(Long.valueOf(selectedNodeId), orgScope));
            }
        } else {
            // List mode: the cached main-organization scope decides; without one, every node of
            // the cached tree is taken.
            DimensionScope ds = getOrgDimensionScope();
            if (ds == null) {
                TreeModel<? extends AbstractTreeNode<Object>> treeModel =
                        TreeModel.toTreeModel(this.getPageCache(), cache_treeorg);
                if (treeModel != null) {
                    // The predicate is used only for its side effect of adding each descendant id
                    // to the result.
                    treeModel.seekAllChildrenIf(treeModel.getRoot().getId(),
                            treeNode -> result.add(LongUtil.toLong(treeNode.getId())));
                }
            } else {
                result.addAll(ds.getResolveScopeIds());
            }
        }

        // Users with root permission on the model keep every organization found.
        boolean isAdmin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),
                String.valueOf(this.getModelId()));

        // Other users lose the organizations listed as having no permission on the model's Entity
        // dimension.
        if (!isAdmin) {
            // 获取没有权限的组织
            Set<Long> noPermOrg = MemberPermHelper.getNoPermissionIds("bcm_entitymembertree",
                    MemberReader.getDimensionIdByNum(getModelId(), "Entity"), getModelId());
            result.removeAll(noPermOrg);
        }

        // An empty range becomes the single id 0 so callers always receive a non-empty set.
        if (result.isEmpty()) {
            result.add(0L);
        } else {

            if (!MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),
                    String.valueOf(this.getModelId()))) {
                Set<Long> noPermissionIds = MemberPermHelper.getNoPermissionIds("bcm_entitymembertree",
                        MemberReader.getDimensionIdByNum(getModelId(), "Entity"), getModelId());
                // 组织权限过滤
                result.removeAll(noPermissionIds);
            }

        }

        return result;
    }

    // 序时簿超链接点击事件
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Checks the permission item for this entity before looking at the clicked row.
        String entityId = this.getView().getEntityId();// 单据标识
        this.doCheckPermission(entityId, "47150e89000000ac");
        String fieldName = hyperLinkClickEvent.getFieldName();
        // 获取序时簿实体
        BillList list = (BillList) hyperLinkClickEvent.getSource();
        // The row is re-read from the database because it may have been deleted since the list
        // loaded.
        Object pkId = list.getFocusRowPkId(); // 获取选中的行的Id
        DynamicObject dynamicObject =
                QueryServiceHelper.queryOne("bcm_rptadjust", "number,name,status", new QFilter("id", "=", pkId).toArray());
        if (null == dynamicObject) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前选中数据已被删除,请刷新。", "RptAdjustdListPlugin_124",
                    "fi-bcm-formplugin"));
            return;
        }
        String number = dynamicObject.getString("number");
        String name = dynamicObject.getString("name");
        String opName = ResManager.loadKDString("查看", "AdjustTemplateList_11", "fi-bcm-formplugin");
        // The log object is "number name" of the clicked entry.
        String objNumber = number + " " + name;

        try {
            // The entry number opens the entry form; the status opens the status history; any
            // other hyperlink field only writes the view log.
            if ("number".equals(fieldName)) {// 分录编号：打开分录单据
                this.openAdjustPage(pkId);
            } else if ("status".equals(fieldName)) { // 状态：打开分录处理状态历史表单
                this.openDealInfoPage(pkId);
            }
            this.writeSuccessLog(opName, objNumber);
        } catch (Exception e) {
            // On failure a failure log is written and the message is rethrown as KDBizException.
            this.writeFailLog(opName, objNumber);
            log.info(e.getMessage());
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 打开分录处理状态历史表单.
     *
     * @param pkId 序时簿当前行的Id
     */
    private void openDealInfoPage(Object pkId) {
        // Modal status-history form keyed by the entry id with module value "2".
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("mcid", pkId);
        parameter.setCustomParam("module", "2");
        parameter.setFormId("bcm_viewdealinfo");
        parameter.setCaption(
                ResManager.loadKDString("分录状态历史查看", "RptAdjustdListPlugin_8", "fi-bcm-formplugin"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(parameter);
    }

    /**
     * 打开分录单据页面，查看明细数据.
     *
     * @param pkId 序时簿当前行的Id
     */
    private void openAdjustPage(Object pkId) {

        // Loads the full adjustment model; getAdjustModel turns any failure into KDBizException.
        AdjustModel am = this.getAdjustModel(pkId);

        String sProcess = "";
        // The model selector value is used both for the query filter and for the model parameters
        // of the opened page.
        DynamicObject col = (DynamicObject) this.getModel().getValue(model);
        // 从数据库查询 process 和 entrysource
        QFilter qFilter = new QFilter("model", "=", col.getLong("id"));
        // Process, entry source and link-creation type are read only for an entry of the current
        // model; no row shows a not-exists tip.
        qFilter.and("id", "=", pkId);
        DynamicObject solu = QueryServiceHelper.queryOne("bcm_rptadjust", "process,entrysource,linkcreatetype",
                new QFilter[] {qFilter});

        if (solu != null) {
            sProcess = solu.getString("process");

            IFormView mainPageView = getView().getMainView();
            IFormView parentView = getView().getParentView();

            // pageId规则：pageId + AppId + userId + "-" + 分录id + (link/source)
            boolean isLinkagePage =
                    solu.getString("entrysource").equals(ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue()) || solu
                            .getString("entrysource").equals(ElimHeaderSourceEnum.SHARE_LINKAGE.getValue());

            // One tab per list page, app, user, entry id and kind; for example list page P, app A,
            // user U, entry 5 and a linkage entry give PAU-5link.
            String pageId = this.getView().getPageId() + this.getBizAppId() + this.getUserId() + "-" + am.getId()
                    + (isLinkagePage ? "link" : "source");

            // 已经打开页面的激活
            if (mainPageView != null && mainPageView.getView(pageId) != null) {
                // A tab already open for this entry is activated instead of opening a second one.
                IFormView childFormView = mainPageView.getView(pageId);
                childFormView.activate();
                this.getView().sendFormAction(childFormView);
            } else {

                // 打开分录单据
                String opentype = getOpenTypeByProcess(sProcess);
                // The entry opens in a new main tab inside the sub-main tab target.
                FormShowParameter param = new FormShowParameter();
                param.setPageId(pageId);
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                param.getOpenStyle().setTargetKey("_submaintab_");
                param.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID")); // 传递多个参数
                param.setCustomParam("KEY_SCENARIO_ID", (Long) this.getModel().getValue("scenario_id"));
                param.setCustomParam("opentype", opentype); // 对应打开页面的引擎
                param.setCustomParam("model", col.getLong("id"));
                param.setCustomParam("modelNumber", col.getString("number"));
                param.setCustomParam("OpenSource", "hyperLink");
                // When no model was loaded the selected tree node is used as the owning
                // organization, otherwise the entry's belong-org.
                param.setCustomParam("selectedNodeId",
                        am == null ? this.getPageCache().get("selectedNodeId") : am.getBelongOrg().toString());
                param.setCustomParam("process", sProcess);
                param.setCustomParam("templatecatalog", am != null ? am.getTemplatecatalog() : null);
                param.setCustomParam("inputMode", "summoney");
                DynamicObject cslscheme = (DynamicObject) this.getModel().getValue("cslscheme");
                param.setCustomParam("cslscheme", cslscheme != null ? cslscheme.getLong("id") : null);
                param.setCustomParam("read", this.getPageCache().get("read"));

                AdjustModel adjust = null;
                // Without a loaded model a default one is built and passed instead.
                if (am == null) {
                    adjust = buildDefaultAdjustModel(null, new AdjustModel());
                } else {
                    // 设置留痕信息
                    if (am.getCheckrecordId() != 0L) {
                        setCheckrecordInfo(am);
                    }
                    // The loaded model gets check-record details first when its check-record id is
                    // non-zero.
                    adjust = am;
                }
                // The linkage flag is stored on the model so the entry form knows which page kind
                // it is.
                adjust.put("isIncludeLinkage", isLinkagePage);
                // set permClass cache
                putPermClassCache(adjust, param, pkId);
                // Linkage entries also need the current year number and period id.
                if (isLinkagePage) {
                    // 联动分录需要设置期间和财年
                    param.setCustomParam("yearNum", ((DynamicObject) this.getModel().getValue("year")).getString("number"));
                    param.setCustomParam("periodId", ((DynamicObject) this.getModel().getValue("period")).getLong("id"));
                }
                adjust.setLinkCreateType(solu.getString("linkcreatetype"));

                param.setCustomParam("multiplecurrency", am != null ? am.getMultiplecurrency() : null);
                param.setFormId("bcm_adjustoffset_entry");
                // The largest group index of the entry is passed to the entry form.
                int maxgroup = AdjustModelUtil.getMaxGroupIndex(adjust.getId());
                param.setCustomParam("maxgroup", maxgroup);
                param.setCustomParam("isLinkPage", isLinkagePage);
                // The model goes to the entry form byte-serialized under adjust_model.
                param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(adjust));
                param.setCaption(isLinkagePage
                        ? ResManager.loadKDString("联动分录", "RptAdjustdListPlugin_10", "fi-bcm-formplugin")
                        : ResManager.loadKDString("调整抵销分录", "RptAdjustdListPlugin_11", "fi-bcm-formplugin"));

                param.setCloseCallBack(new CloseCallBack(this, "openPage"));
                // 是否有编辑权限
                if (checkOrgMemberIsOnlyRead(this.getPageCache().get("selectedNodeId"))) {
                    // The entry opens read-only when the selected tree node is read-only for the
                    // user, otherwise editable.
                    param.setStatus(OperationStatus.VIEW);
                } else {
                    param.setStatus(OperationStatus.EDIT);
                }

                // 有上级页面时在上级页面打开
                if (parentView == null) {// 上级页面为空时，可直接打开
                    this.getView().showForm(param);
                } else {
                    parentView.showForm(param);
                    this.getView().sendFormAction(parentView);
                }
            }

        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("该记录已经不存在。", "RptAdjustdListPlugin_9", "fi-bcm-formplugin"));
        }
    }

    /**
     * 把分录权限的缓存放入到pageCache
     *
     * @param adjust 分录模型
     * @param param 打开参数
     * @param pkId 分录id
     */
    private void putPermClassCache(AdjustModel adjust, FormShowParameter param, Object pkId) {
        // The entry's permission class, when one exists, is put on the model passed to the entry
        // form.
        DynamicObject perm =
                PermClassEntityHelper.getPermissionClassEntity("bcm_rptadjust", (Long) pkId, this.getModelId());
        if (perm != null) {
            adjust.setPermClass(perm.get("permclass"));
        }

        // readOnly is the JSON list of entry ids the user may only read, written by
        // addPermClassFilter; a listed entry is opened with read = "true".
        String readOnly = this.getPageCache().get("readOnly");
        if (null != readOnly) {
            List<Long> onlyRead =
                    (List<Long>) SerializationUtils.fromJsonString(this.getPageCache().get("readOnly"), List.class);
            if (onlyRead.contains(pkId)) {
                param.setCustomParam("read", "true");
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        // Order matters: header values must exist before the tree is built, the tree before
        // setBusinessType reads its focus, and both before the list refresh.
        super.afterCreateNewData(e);

        // Runs the superclass check of the graded organization scheme before selectors are filled.
        this.checkGradeOrgScheme();
        // A merge-view opening takes all dimensions from form parameters; otherwise they come from
        // the user's saved selection.
        if (this.isMergeOpenView()) {
            this.setPageDimForMergeOpenView();
        } else {
            initF7Value();
        }

        // 初始化控件F7数据
        Map<String, Object> f7KeyMap = new HashMap<String, Object>(16);
        // Caches, per header selector, the id UserSelectUtil reports for this view; empty ids are
        // left out.
        for (String key : f7KEYS) {
            String f7id = UserSelectUtil.getF7SelectId(this.getView(), key);
            if (!StringUtils.isEmpty(f7id)) {
                f7KeyMap.put(key, f7id);
            }
        }
        // propertyChanged later updates this map when scenario, year or period change.
        this.getPageCache().put(f7CACHEKEY, SerializationUtils.toJsonString(f7KeyMap));

        // The user's saved selection decides whether the page starts in list or tree style.
        UserSelectModel user = UserSelectServiceHelper.getUserSelect(Long.toString(getUserId()),
                "issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel",
                ApplicationTypeEnum.CM);

        // 调整的树形结构与列表结构显示, 默认和选择器保持同步
        changeAdjListStype(user.isAdjustListType() ? "1" : "0", false);

        // Builds the tree and focuses the remembered organization, which also sets selectedNodeId
        // and the data permission flag.
        refreshTree();
        // Uses the tree's focused node, so it must follow refreshTree.
        setBusinessType();
        // Copy and share pages override the selectors and refresh the list themselves.
        initCopyFromPage(); // 页面初始化
        // 根据是否启用各个功能模块显示或者隐藏按钮
        setVisilble();
        // Loads the list with the final selector values and tree selection.
        refreshBillList();
        // 加载分页行数
        loadPageRowFromDB();
        // Feature checks for "CMTraJur" and "CMLink" hide buttons that belong to those features.
        if (BlackListUtils.hasFeatureInCm("CMTraJur")) {
            // 隐藏按钮
            this.getView().setVisible(false, "btn_entrysearch", "btn_createlinkage", "btn_sharefromother",
                    "btn_shareentrysearch", "adjustcvtsetting");
        }
        if (BlackListUtils.hasFeatureInCm("CMLink")) {
            // 隐藏联动按钮
            this.getView().setVisible(false, "btn_entrysearch", "btn_createlinkage", "btn_detail_link", "btn_checkTarLinkRepeat");
        }
    }

    private boolean isMergeOpenView() {
        // A merge-view opening is signalled by the enterType parameter "mergeView".
        return this.getFormCustomParam("enterType") != null && "mergeView".equals(this.getFormCustomParam("enterType"));
    }

    private void setPageDimForMergeOpenView() {
        // All five ids are required parameters; a missing one fails on unboxing.
        long modelId = (Long) this.getFormCustomParam("modelId");
        long scenarioId = (Long) this.getFormCustomParam("scenarioId");
        long yearId = (Long) this.getFormCustomParam("yearId");
        long perioId = (Long) this.getFormCustomParam("perioId");
        long orgId = (Long) this.getFormCustomParam("selectedOrgid");

        // Sets the header selectors directly from the parameters.
        this.getModel().setValue(model, modelId);
        this.getModel().setValue("scenario", scenarioId);
        this.getModel().setValue("year", yearId);
        this.getModel().setValue("period", perioId);
        this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        // The consolidation scheme is taken from the selected organization's member record.
        this.getModel().setValue("cslscheme",
                QueryServiceHelper
                        .queryOne("bcm_entitymembertree", "cslscheme", new QFilter[] {new QFilter("id", "=", orgId)})
                        .get("cslscheme"));

        // Builds a main-organization scope holding the one organization with range value 10 and
        // stores both its text and its serialized form.
        SchemeContext schemeContext = new SchemeContext(modelId);
        Map<Long, Integer> orgIdScopeMap = new HashMap<>(8);
        orgIdScopeMap.put(orgId, 10);
        DimensionScope ds = new DimensionScope(Long.toString(modelId),
                schemeContext.getDimensionByNumber("Entity"), orgIdScopeMap);
        this.getModel().setValue("entity", ds.toString());
        this.getPageCache().put(orgDimensionScope, SerializationUtils.serializeToBase64(ds));

        // The organization also becomes the only entry of the selected-node history, so the tree
        // focuses it.
        List<String> selectnodes = new ArrayList<>(10);
        Map<String, String> batch = new HashMap<>(16);
        selectnodes.add(String.valueOf(orgId));
        batch.put(selectorgs, ObjectSerialUtil.toByteSerialized(selectnodes));
        this.getPageCache().put(batch);
        // Sets the selected node the list filter will use.
        this.getPageCache().put("selectedNodeId", String.valueOf(orgId));
    }

    /**
     * 根据是否启用各个功能模块显示或者隐藏按钮.
     */
    private void setVisilble() {
        // Hides these entry-level controls; any exception, for example a key missing from the
        // layout, is ignored.
        try {
            this.getView().setVisible(false, "dseq", "sumary", "org", "account", "changetype", "mycompany", "icorg", "debit",
                    "credit");
        } catch (Exception e) {
        }
        // The create-linkage button is shown only when isCM017 is true.
        if (!isCM017()) {
            this.getView().setVisible(false, new String[] {"btn_createlinkage"});
        }
        // 复制页面显示币种
        this.getView().setVisible(isCopyFrom(), new String[] {"currency"});
    }

    private void setBusinessType() {
        // Does nothing unless the tree has a focused node.
        TreeView tree = getControl(treeId);
        String focusNodeId = tree.getTreeState().getFocusNodeId();
        if (StringUtils.isNotEmpty(focusNodeId)) {
            // The leaf flag of the focused organization and whether an organization scope is
            // cached decide which business types are offered.
            boolean isleaf = BusinessDataServiceHelper
                    .loadSingleFromCache(Long.valueOf(focusNodeId), "bcm_entitymembertree", "isleaf").getBoolean("isleaf");
            boolean iscontainslevel = this.getPageCache().get("cache_orgScope") != null;
            AdjustModelUtil.setBusinessType(getModel(), getControl("bussnesstype"), getModelId(), isleaf, false, null,
                    iscontainslevel);
        }
        
    }

    /**
     * 初始化默认的控件值.
     */
    private void initF7Value() {
        // Fills scenario, year, period and currency from the user's saved selection.
        this.refreshBillByUserSelect(dimKeys, false);
        
        // A selectedOrgid parameter selects that organization, takes its consolidation scheme,
        // saves it as the user's current entity and makes it the selected node.
        String selectedOrgid = (String) this.getFormCustomParam("selectedOrgid");
        if (StringUtil.isEmptyString(selectedOrgid)) {
            // Without it the default consolidation scheme of the model is used.
            initCslschemeValue(String.valueOf(this.getModelId()), false);
        } else {
            this.getModel().setValue("cslscheme",
                    QueryServiceHelper
                            .queryOne("bcm_entitymembertree", "cslscheme",
                                    new QFilter[] {new QFilter("id", "=", LongUtil.toLong(selectedOrgid))})
                            .get("cslscheme"));
            UserSelectServiceHelper.setEntity(getUserId(), getModelId(), selectedOrgid);
            getPageCache().put("selectedNodeId", selectedOrgid);
        }
    }

    /**
     * 从复制或共享页面打开时设置初始化控件值.
     */
    @SuppressWarnings("unchecked")
    private void initCopyFromPage() {

        // Copy pages hide the filter panel, journal-type and business-type fields and lock the
        // model, then take their selectors from the opener.
        if (this.getView().getPageId().startsWith("copyFrom")) {
            this.getView().setVisible(false, "flexpanelap", "journaltype", "bussnesstype");
            this.getView().setEnable(false, new String[] {model});// 设置Model控件为不可点击状态
            FormShowParameter parameter = this.getView().getFormShowParameter();

            this.getModel().setValue(model, parameter.getCustomParam("KEY_MODEL_ID")); // 体系
            this.getModel().setValue("year", parameter.getCustomParam("bcm_fymembertree")); // 年
            this.getModel().setValue("scenario", parameter.getCustomParam("bcm_scenemember")); // 情景
            this.getModel().setValue("period", parameter.getCustomParam("bcm_periodmembertree")); // 期间

            // The consolidation scheme also comes from the opener.
            this.getModel().setValue("cslscheme", parameter.getCustomParam("cslscheme"));// 设置口径方案
            // 默认上一期间的记录
            String[] lastPeriod =
                    PeriodUtils.getLastPeriodIncludeYear(
                            ((DynamicObject) this.getModel().getValue(model)).getString("number"),
                            ((DynamicObject) this.getModel().getValue("year")).getString("number"),
                            ((DynamicObject) this.getModel().getValue("period")).getString("number"), true);
            // Copy pages default to the previous period; a null year in the result leaves the
            // opener's year and period in place.
            if (lastPeriod[0] != null) {
                // Filter on the model id from the KEY_MODEL_ID parameter.
                QFilter model = new QFilter("model", "=", LongUtil.toLong((String) parameter.getCustomParam("KEY_MODEL_ID")));
                QFilter year = new QFilter("number", "=", lastPeriod[0]);
                //特殊处理M13
                if ("M_M13".equals(((DynamicObject) this.getModel().getValue("period")).getString("number"))) {
                    // When the current period is M_M13 the period looked up is forced to M_M12.
                    lastPeriod[1] = "M_M12";
                }
                QFilter period = new QFilter("number", "=", lastPeriod[1]);
                // Year and period members are looked up by number inside the model.
                DynamicObject lastyear = BusinessDataServiceHelper.loadSingleFromCache("bcm_fymembertree", "id", new QFilter[] {model, year});
                DynamicObject lastperiod = BusinessDataServiceHelper.loadSingleFromCache("bcm_periodmembertree", "id", new QFilter[] {model, period});
                this.getModel().setValue("year", lastyear.get("id"));
                this.getModel().setValue("period", lastperiod.get("id"));
            }
            // Rebuilds the tree for the copied model, then restores the opener's organization
            // scope and selection.
            refreshTree();
            this.refreshOrgScope(parameter.getCustomParam("directlevel"), parameter.getCustomParam("alllevel"),
                    parameter.getCustomParam("bcm_entitymembertree"));

            // The opener's organization becomes the only history entry and the tree is rebuilt so
            // it is focused.
            if (this.getFormCustomParam("bcm_entitymembertree") != null) {
                this.getPageCache().put("selectedNodeId",
                        (String) this.getFormCustomParam("bcm_entitymembertree"));
                List<String> selectnodes = new ArrayList<>(10);
                selectnodes.add(this.getFormCustomParam("bcm_entitymembertree"));
                this.getPageCache().put(selectorgs, ObjectSerialUtil.toByteSerialized(selectnodes));
                buildLeftTree(getModelId());
            }
        } else if (this.isShareFrom()) {
            // Share pages hide the same fields and lock model, scenario, period and year.
            this.getView().setVisible(false, new String[] {"flexpanelap", "journaltype", "bussnesstype"});
            this.getView().setEnable(false, new String[] {model, "scenario", "period", "year"});
            FormShowParameter parameter = this.getView().getFormShowParameter();
            this.getModel().setValue(model, parameter.getCustomParam("KEY_MODEL_ID")); // 体系
            this.getModel().setValue("year", parameter.getCustomParam("bcm_fymembertree")); // 年
            this.getModel().setValue("scenario", parameter.getCustomParam("bcm_scenemember")); // 情景
            this.getModel().setValue("period", parameter.getCustomParam("bcm_periodmembertree")); // 期间
            refreshTree();
        }

        // Runs for every opening, not only copy and share pages.
        this.refreshBillList();

    }

    private void refreshOrgScope(Object directLevelValue, Object allsubordinateValue, Object selectedNodeId) {
        // The old scope is always dropped first; direct level wins when both flags are true.
        this.getPageCache().remove("cache_orgScope");
        // Flags are compared through their string form, so both Boolean true and the text "true"
        // match.
        if (directLevelValue != null && "true".equals(directLevelValue + "")) {
            getModel().setValue(directLevel, true);
            this.getPageCache().put("cache_orgScope", String.valueOf(RangeEnum.VALUE_30.getValue()));
        } else if (allsubordinateValue != null && "true".equals(allsubordinateValue + "")) {
            getModel().setValue(allsubordinate, true);
            this.getPageCache().put("cache_orgScope", String.valueOf(RangeEnum.VALUE_50.getValue()));
        }
        // A non-null node id becomes the selected node.
        if (selectedNodeId != null) {
            this.getPageCache().put("selectedNodeId", selectedNodeId + "");
        }
    }

    private void refreshTree() {
        // Model id 0 is used when no model is selected.
        Long modelId = Long.valueOf(0);
        DynamicObject modelDynamicObject = (DynamicObject) this.getModel().getValue(model);
        if (modelDynamicObject != null) {
            modelId = modelDynamicObject.getLong("id");
        }
        buildLeftTree(modelId);
    }

    /**
     * 根据体系来构造组织树.
     */
    private void buildLeftTree(Long modelid) {

        // The organization display type decides how initOrgTree builds the tree.
        String showType = (String) this.getModel().getValue("showorgtype");
        AbstractTreeNode<Object> root =
                (AbstractTreeNode<Object>) initOrgTree(modelid.longValue(), showType, false, false);
        // A null root means the user has no organization permission: a tip is shown and the tree
        // is emptied.
        if (root == null) {
            this.getView().showTipNotification(ResManager.loadKDString("当前用户没有任何组织成员权限。", "AbstractChkListPlugin_1",
                    "fi-bcm-formplugin"));
            TreeView tree = this.getControl(treeId);
            tree.deleteAllNodes();
            return;
        }

        // 设置树是否展开
        root = (AbstractTreeNode) (OrgTreeNode) TreeBuilder.setOpen(root);
        // The root and each node iterate reaches with depth 1 are marked opened.
        root.SetIsOpened(true);

        root.iterate(1, child -> {
            AbstractTreeNode<Object> temp = (AbstractTreeNode<Object>) child;
            temp.SetIsOpened(true);
        });

        // initTree builds the control, focuses a node and caches the model.
        initTree(root);

    }

    /**
     * 初始化左侧树.
     */
    private void initTree(AbstractTreeNode<Object> root) {
        // 添加树
        TreeView tree = this.getControl(treeId);
        // A root without children stops after building the control, so no node is focused and no
        // tree model is cached.
        if (root != null) {
            TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<>(root);
            treemodel.buildEntryTree(tree);
            if (root.getChildren() == null) {// 如果根节点的子节点为空，则不需要处理
                return;
            }
            // 选中缓存的树节点
            TreeNode selectnode = findCacheNode(root, treemodel);
            // Focuses the remembered node; findCacheNode also writes selectedNodeId, which is
            // written again here.
            tree.focusNode(selectnode);
            this.getPageCache().put("selectedNodeId", selectnode.getId());
            // Data permission holds for model managers or when the node's cached permission equals
            // READWRITE; a node missing from the map counts as READWRITE.
            this.setDataPerm(isModelManager(getModelId()) || getCachePermMap()
                    .getOrDefault(selectnode.getId(), PermEnum.READWRITE.getValue()) == PermEnum.READWRITE.getValue());
            // 展开到选中节点
            expandAllSelected(treemodel, tree);
            // The tree model is cached under cache_treeentity and the root id under
            // cache_rootentity for later searches and clicks.
            treemodel.ache2page(this.getPageCache(), "cache_treeentity");
            this.getPageCache().put("cache_rootentity", root.getId());
        }
    }

    /**
     * 找到相应的树节点.
     */
    private TreeNode findCacheNode(AbstractTreeNode<Object> root, TreeModel<AbstractTreeNode<Object>> treemodel) {

        // The user's remembered organization is fetched first; the last selected-node history
        // entry replaces it when history exists.
        String selectnode = GuidePageUtils.getUserSelectOrg(getView(), getUserId(), getModelId(), false, false);
        // Without history the remembered organization becomes the first history entry.
        if (this.getPageCache().get(selectorgs) != null) {
            List<String> selects = (List<String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(selectorgs));
            selectnode = selects.get(selects.size() - 1);
        } else {
            List<String> selectnodes = new ArrayList<>(10);
            selectnodes.add(selectnode);
            this.getPageCache().put(selectorgs, ObjectSerialUtil.toByteSerialized(selectnodes));
        }
        List<ITreeNode<Object>> rootChildren = root.getChildren();

        // No selection or the root itself selects the first child of the root, or the root when it
        // has none.
        if (selectnode == null || selectnode.equals(root.getId())) {
            if (rootChildren != null && rootChildren.size() > 0) {
                ITreeNode<Object> temp = rootChildren.get(0);
                this.getPageCache().put("selectedNodeId", temp.getId());
                return new TreeNode("0", temp.getId(), temp.getName());
            } else {// 否则选中根节点
                return new TreeNode("0", root.getId(), root.getName());
            }
        }
        // selectedNodeId is set to the sought id before knowing it is in the tree; the fallbacks
        // below overwrite it.
        this.getPageCache().put("selectedNodeId", selectnode);
        // 循环查找当前用户选中的组织节点
        Queue<ITreeNode<Object>> queue = new LinkedList<>();
        // Breadth-first search from the root for the selected id.
        queue.add(root);
        while (!queue.isEmpty()) {
            ITreeNode<Object> node = queue.poll();
            // The match cannot be the root here, so its parent is non-null.
            if (node.getId().equals(selectnode)) {
                return new TreeNode(node.getParent().getId(), node.getId(), "");
            }
            List<ITreeNode<Object>> children = node.getChildren();
            if (children.size() != 0) {
                for (ITreeNode<Object> child : children) {
                    queue.add(child);
                }
            }
        }
        // 没有找到之前选择的组织，则选中第一个子节点
        if (rootChildren != null && rootChildren.size() > 0) {
            // A selection missing from this tree falls back to the root's first child, or to the
            // root with selectedNodeId "0".
            ITreeNode<Object> temp = rootChildren.get(0);
            this.getPageCache().put("selectedNodeId", temp.getId());
            return new TreeNode("0", temp.getId(), temp.getName());
        } else {// 否则选中根节点
            this.getPageCache().put("selectedNodeId", "0");
            return new TreeNode("0", root.getId(), root.getName());
        }
    }

    private void expandAllSelected(TreeModel<AbstractTreeNode<Object>> treemodel, TreeView treeView) {

        // For each history node found in the tree, every ancestor below the root is expanded.
        if (this.getPageCache().get(selectorgs) != null) {
            List<String> selects = (List<String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(selectorgs));
            OrgTreeNode root = (OrgTreeNode) treemodel.getRoot();
            for (String nodeid : selects) {
                OrgTreeNode node = (OrgTreeNode) treemodel.searchByNodeId(nodeid);
                // Ids missing from the current tree and the root itself are skipped.
                if (node == null || node.getId() == null) {
                    continue;
                } else {
                    if (node.getId().equals(root.getId())) {
                        continue;
                    } else {
                        String parentid = node.getParent().getId();
                        // For root, A, B, C with history [C] this expands B, then A, and stops
                        // when the parent is the root.
                        while (!parentid.equals(root.getId())) {
                            treeView.expand(parentid);
                            node = (OrgTreeNode) node.getParent();
                            parentid = node.getParent().getId();
                        }
                    }
                }
            }
        }
    }

    /**
     * 过滤栏顶部F7数据改变.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The superclass runs first; the rest reacts by property name.
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Whatever branch runs, the list selection is cleared at the end unless a branch returns
        // early.
        BillList billList = (BillList) this.getControl("billlistap");

        // Emptying the main organization drops its cached scope before the list refresh.
        if ("entity".equals(propertyName)) {// 主组织改变
            // Checks the new value of the entity change.
            if (ObjectUtils.isEmpty(e.getChangeSet()[0].getNewValue())) {
                this.getPageCache().remove(orgDimensionScope);
            }
            refreshBillList();
            return;
        } else if ("cslscheme".equals(propertyName)) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();// 新值
            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();// 旧值
            // The consolidation scheme cannot be cleared: the old value is restored and nothing
            // else runs.
            if (newValue == null && oldValue != null) {
                this.getModel().setValue(e.getProperty().toString(), Long.valueOf(oldValue.getLong("id")));
                return;
            }
        }
        // Changing the organization display type stores it in the cache and rebuilds the tree.
        if ("showorgtype".equals(propertyName)) {
            String showType = (String) this.getModel().getValue("showorgtype");
            this.getPageCache().put("showorgtype", showType);
            refreshTree();
        } else if (!model.equals(propertyName) && !"scenario".equals(propertyName) && !"year".equals(propertyName)
                && !"period".equals(propertyName)) {
            // Journal type, business type and catalog changes only refresh the list.
            if ("journaltype".equals(propertyName) || "bussnesstype".equals(propertyName)
                    || "templatecatalog".equals(propertyName)) {
                refreshBillList();
            } else if ("cslscheme".equals(propertyName)) {
                DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
                // A new consolidation scheme is saved as the user's choice, then the tree and list
                // are rebuilt for it.
                saveUserChangedCslscheme(newValue);// 保存口径方案
                buildLeftTree(this.getModelId());
                refreshBillList();
            }
        } else {// 体系、情景、财年、期间
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();// 新值
            String key = e.getProperty().getName(); // 属性的key
            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue(); // 旧值
            // 不能为空
            if (newValue == null && oldValue != null) {
                this.getModel().setValue(e.getProperty().toString(), Long.valueOf(oldValue.getLong("id")));
                return;
            } else if (newValue != null && oldValue != null && newValue.getPkValue().equals(oldValue.getPkValue())) {// oldValue=newValue
                return;
            }

            // Loads the cached selector-id map so it can be kept in step with the change.
            String f7Str = this.getPageCache().get(f7CACHEKEY);
            Map<String, Object> f7KeyMap = new HashMap<>();
            if (f7Str != null) {
                f7KeyMap = (Map<String, Object>) SerializationUtils.fromJsonString(f7Str, Map.class);
            }
            // Model, scenario, year and period cannot be cleared; clearing restores the old value
            // and choosing the same record does nothing.
            switch (key) {
                case model: // 体系
                    // A model change reloads the page size, records the model id in the thread
                    // cache and reinitializes the dimension selectors.
                    this.loadPageRowFromDB(); // 加载分页行数
                    ThreadCache.put("getModelId",newValue.getLong("id"));
                    this.propertyChangedModelUse(dimKeys);
                    // Everything tied to the old model is reset: main organization, scope,
                    // consolidation scheme, selector map, selected node and history, and the
                    // flow-status caches.
                    this.getModel().setValue("entity", null); // 清空默认主组织
                    this.getPageCache().remove(orgDimensionScope);
                    refreshCommonDim();
                    f7KeyMap.clear();
                    this.getPageCache().put("allPoint", null);
                    this.getPageCache().remove("selectedNodeId");
                    this.getPageCache().remove(selectorgs);
                    this.getPageCache().remove("isExistAuditFlow");// 切换模型要清除单据的flow状态缓存
                    this.getPageCache().remove("radifyPerm");// 切换模型要清除单据的flow权限状态缓存
                    billList.clearSelection();
                    // 根据 CM017 显示或隐藏“生成联动分录”按钮
                    if (isCM017()) {
                        this.getView().setVisible(true, new String[] {"btn_createlinkage"});
                    } else {
                        this.getView().setVisible(false, new String[] {"btn_createlinkage"});
                    }
                    // The tree is rebuilt for the new model before the list refreshes.
                    buildLeftTree(this.getModelId());
                    refreshBillList();
                    break;
                case "period": // 期间
                case "year": // 财年
                case "scenario": // 情景
                    // propertyChangedDimUse decides whether to continue; false stops here.
                    Boolean isSureReturn = propertyChangedDimUse(key, newValue, false, false);
                    if (!isSureReturn) {
                        return;
                    }
                    // The selector-id map is updated and written back, so other pages get the new
                    // ids.
                    if (newValue != null) {
                        f7KeyMap.put(key, newValue.getLong("id"));
                    } else {
                        f7KeyMap.remove(key);
                    }
                    this.getPageCache().put(f7CACHEKEY, SerializationUtils.toJsonString(f7KeyMap));
                    this.getPageCache().remove("isExistAuditFlow");// 清除单据的flow状态缓存
                    this.getPageCache().remove("radifyPerm");// 清除单据的flow权限状态缓存
                    // The tree carries permission data, so it is rebuilt for the new scenario,
                    // year or period before the list refresh.
                    refreshTree(); // 树上面有权限信息，所以需要刷新树
                    refreshBillList();
                    billList.clearSelection();
                    break;
                default:
                    break;
            }
        }
        // The two scope checkboxes exclude each other; the counterpart is reset inside beginInit
        // and endInit and then pushed to the client with updateView.
        if (allsubordinate.equals(propertyName)) {
            if ((boolean) e.getChangeSet()[0].getNewValue()) {
                getModel().beginInit();
                getModel().setValue(directLevel, false);
                getModel().endInit();
                this.getView().updateView(directLevel);
                // Checking all levels stores scope VALUE_50 and reloads the selected node.
                this.getPageCache().put("cache_orgScope", String.valueOf(RangeEnum.VALUE_50.getValue()));
                // treeNodeClick gets the same node id, so it does not reset the scope set just
                // above; with no selected node the list is cleared.
                if (this.getPageCache().get("selectedNodeId") != null) {
                    treeNodeClick(
                            new TreeNodeEvent(propertyName, null, this.getPageCache().get("selectedNodeId")));
                } else {
                    billList.clearData();
                }

            } else {
                // Unchecking clears the scope, so only the selected node is used.
                getModel().beginInit();
                getModel().setValue(allsubordinate, false);
                getModel().endInit();
                this.getView().updateView(allsubordinate);
                this.getPageCache().remove("cache_orgScope");
                if (this.getPageCache().get("selectedNodeId") != null) {
                    treeNodeClick(
                            new TreeNodeEvent(propertyName, null, this.getPageCache().get("selectedNodeId")));
                } else {
                    billList.clearData();
                }

            }

        } else if (directLevel.equals(propertyName)) {
            // Checking direct level stores scope VALUE_30 and reloads the selected node.
            if ((boolean) e.getChangeSet()[0].getNewValue()) {
                getModel().beginInit();
                getModel().setValue(allsubordinate, false);
                getModel().endInit();
                this.getView().updateView(allsubordinate);
                this.getPageCache().put("cache_orgScope", String.valueOf(RangeEnum.VALUE_30.getValue()));
                if (this.getPageCache().get("selectedNodeId") != null) {
                    treeNodeClick(
                            new TreeNodeEvent(propertyName, null, this.getPageCache().get("selectedNodeId")));
                } else {
                    billList.clearData();
                }

            } else {
                // Unchecking direct level clears the scope the same way.
                getModel().beginInit();
                getModel().setValue(directLevel, false);
                getModel().endInit();
                this.getView().updateView(directLevel);
                this.getPageCache().remove("cache_orgScope");
                if (this.getPageCache().get("selectedNodeId") != null) {
                    treeNodeClick(
                            new TreeNodeEvent(propertyName, null, this.getPageCache().get("selectedNodeId")));
                } else {
                    billList.clearData();
                }

            }
        }

        // 清除单据列表选中的内容
        billList.clearSelection();

    }

    /**
     * 刷新右侧列表.
     */
    protected void refreshBillList() {
        // Passing null for both filter lists means no filters from the filter container.
        refreshRigthList(null, null);
    }

    /**
     * 过滤栏点击查询之后动作.
     */
    private void doRefreshBillList(SearchClickEvent evt) {

        // Does nothing until a model is selected.
        QFBuilder qf = new QFBuilder();
        DynamicObject modelDy = (DynamicObject) this.getModel().getValue(model);
        if (null != modelDy) {

            // The model condition, fast filters and filter parameters are combined into the
            // header-level filter list.
            qf.add("model", "=", modelDy.getLong("id"));
            if (evt.getFastQFilters() != null) {
                qf.add(evt.getFastQFilters());
            }
            if (evt.getFilterParameter().getQFilters() != null) {
                qf.add(evt.getFilterParameter().getQFilters());
            }

            // Scheme filters are split into header filters (p1) and entry filters (p2); the
            // combined filters from above are added to p1.
            Pair<List<QFilter>, List<QFilter>> schemeQFilter =
                    AdjustSchemeContext.batchConvertQFilter((List) evt.getFilterValues().get("schemefilter"));
            // Header filters now hold the scheme and combined filters.
            schemeQFilter.p1.addAll(qf.toList());

            // merge字段是特殊处理
            schemeQFilter.p2.parallelStream().filter(p -> "merge".equals(p.getProperty()))
                    .forEach(p -> p.and(new QFilter("process.number", "in", OrgRelaProcessMembPool.getRelaProcessMembPool())));

            // 加载序时簿
            refreshRigthList(schemeQFilter.p1, schemeQFilter.p2);
        }
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        // The entry opens in edit mode through openRptAdjustEntry and the default double-click
        // action is cancelled.
        super.listRowDoubleClick(evt);

        Object pkId = evt.getCurrentListSelectedRow().getPrimaryKeyValue();
        openRptAdjustEntry(OperationStatus.EDIT, getAdjustModel(pkId));

        evt.setCancel(true);
    }

    @Override
    protected AdjustModel getAdjustModel(Object pkId) {
        AdjustModel adjust = null;
        try {
            // Any throwable from loading becomes KDBizException with the throwable's message.
            adjust = super.getAdjustModel(pkId);
            return adjust;
        } catch (Throwable t) {
            throw new KDBizException(t.getMessage());
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The superclass filter runs first, then the process rewrite, then permission exclusions.
        super.setFilter(e);
        // 处理单据过滤的特殊字段
        dealSpecialField(e);
        // 添加权限过滤字段
        addPermClassFilter(e);

    }

    private void dealSpecialField(SetFilterEvent e) {
        // 处理单据过滤的特殊字段
        List<QFilter> allFilters = new ArrayList<>(16);
        // Filters whose property is process are replaced; all others pass through unchanged.
        List<QFilter> qFilters = e.getQFilters();
        for (QFilter qf : qFilters) {
            if (StringUtil.equals(qf.getProperty(), "process")) {// 流程字段的处理:根据模型查询流程，然后过滤
                // The user's process condition is applied to process names of the current model to
                // find matching process numbers.
                qf.__setProperty("name");
                List<String> process = QueryServiceHelper
                        .query("bcm_processmembertree", "number",
                                qf.and("model", "=", getModelId()).toArray())
                        .stream().map(t -> t.getString("number")).collect(Collectors.toList());
                // The process condition becomes process in those numbers, an empty list when no
                // name matches.
                allFilters.add(new QFilter("process", "in", process));
            } else {
                allFilters.add(qf);
            }
        }
        // The filter list is replaced with the rewritten one.
        e.setQFilters(allFilters);
    }

    protected boolean isShareFrom() {
        return this.getView().getPageId().startsWith("shareFrom");
    }

    protected boolean isCopyFrom() {
        return this.getView().getPageId().startsWith("copyFrom");
    }

    private void addPermClassFilter(SetFilterEvent e) {

        // Both read-only caches are cleared on every filter pass and rebuilt below for
        // non-managers.
        this.getPageCache().remove("readOnly");
        this.getPageCache().remove("read");
        // Model managers skip all permission-class filtering.
        boolean modelManager = MemberPermHelper.isModelManager(this.getModelId());

        if (!modelManager) { // 计算当前用户对当前页面的权限
            ArrayListMultimap<String, Long> map =
                    PermClassEntityHelper.getPermissionMap("bcm_rptadjust", String.valueOf(this.getModelId()), String.valueOf(this.getUserId()));
            // Ids under key "1" are excluded from the list.
            List<Long> noPermIds = map.get("1");

            if (!CollectionUtils.isEmpty(noPermIds)) {
                QFilter qFilter = new QFilter("id", "not in", noPermIds);
                e.getQFilters().add(qFilter);
            }
            // 放入只读权限的id
            if (map.get("2") != null) {
                // Guava's get returns an empty list for a missing key, so readOnly is cached for
                // every non-manager, possibly as an empty list.
                this.getPageCache().put("readOnly", SerializationUtils.toJsonString(map.get("2")));
            }
        }

    }

    private QFilter getAdjCaltlogQFilter() {
        // Caches the user's catalog permissions in the page cache before they are read below.
        PermClassCache.cachePermission(this.getPageCache(), "bcm_templatecatalog", String.valueOf(getModelId()));
        DynamicObject adjCaltlog = (DynamicObject) this.getValue("templatecatalog");
        // A selected catalog that is not a root (parent id neither "0" nor empty) filters the list
        // to exactly that catalog.
        if (adjCaltlog != null && !StringUtil.equals(adjCaltlog.getString("parent.id"), "0")
                && !StringUtil.isEmptyString(adjCaltlog.getString("parent.id"))) {
            return new QFilter("templatecatalog", "=", adjCaltlog.getLong("id"));
        }
        boolean isAdmin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId())
                , String.valueOf(this.getModelId()));
        // Admins see every catalog, so no filter is added.
        if (isAdmin) {
            return null;
        }
        // Other users see entries with no catalog or the root catalog, plus entries in adjustment
        // catalogs they have permission on.
        QFilter fmodelid = new QFilter("model", "=", getModelId());
        QFilter ftype = new QFilter("catalogtype", "=", String.valueOf(TemplateCatalogTypeEnum.ADJCATALOG.getType()))
                .or("parent.id", "=", 0);
        QFilter tempFilter = new QFilter("templatecatalog.id", "is null", null).or("templatecatalog.number", "=", "root");
        DynamicObjectCollection maps = QueryServiceHelper.query("bcm_templatecatalog", "id, parent.id", fmodelid.and(ftype).toArray(),
                "level");
        Set<Long> ids = PermClassCache.getPermissionIds(this.getPageCache(), maps);
        // With no permitted catalog only the no-catalog and root conditions remain.
        return ids.size() > 0 ? tempFilter.or("templatecatalog.id", "in", ids) : tempFilter;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        // Every F7 except the model selector requires a model first.
        if (!getModelSign().equals(key) && getModelId() == 0) {
            throw new KDBizException(ResManager.loadKDString("请先选择体系。", "RptAdjustdListPlugin_119", "fi-bcm-formplugin"));
        }
        // The catalog F7 shows only adjustment catalogs and root nodes of the current model.
        if ("templatecatalog".equals(key)) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // 调整分录分类，只显示调整分类和根节点
            QFilter fmodelid = new QFilter("model", "=", getModelId());
            QFilter ftype = new QFilter("catalogtype", "=", TemplateCatalogTypeEnum.ADJCATALOG.getType() + "")
                    .or("parent.id", "=", 0);
            QFilter finalFilters = fmodelid.and(ftype);
            // Non-admin users are further limited to catalogs they have permission on.
            boolean isAdmin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),
                    String.valueOf(this.getModelId()));
            if (!isAdmin) {
                Map<Object, DynamicObject> maps = BusinessDataServiceHelper.loadFromCache("bcm_templatecatalog", "id, parent.id",
                        finalFilters.toArray(), "level");
                Set<Long> ids = PermClassCache.getPermissionIds(this.getPageCache(), maps.values());
                // No permitted catalog adds the condition 1 = 0, so the F7 lists nothing.
                if (CollectionUtils.isEmpty(ids)) { // 无权限，不显示任何分类
                    finalFilters.and("1", "=", 0);
                } else { // 有权限，取其交集。
                    finalFilters.and("id", "in", ids);
                }
            }
            // The F7 filter replaces the list filter and F7 click filtering is turned off.
            showParameter.setF7ClickByFilter(false);
            showParameter.getListFilterParameter().setFilter(finalFilters);
            return;
        }
        // Other fields go to the superclass F7 handling.
        super.beforeF7Select(beforeF7SelectEvent);
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent e) {
        // Filter-bar F7s reuse the form F7 logic: the "detail." prefix is removed and a
        // stand-alone edit with that key is passed to beforeF7Select.
        String realFieldName = e.getFieldName().replace("detail.", "");
        BasedataEdit fieldEdit = new BasedataEdit();
        fieldEdit.setFieldKey(realFieldName);
        fieldEdit.setKey(realFieldName);
        BeforeF7SelectEvent beforeF7SelectEvent = new BeforeF7SelectEvent(fieldEdit, -1, null);
        beforeF7SelectEvent.setFormShowParameter(new ListShowParameter());
        this.beforeF7Select(beforeF7SelectEvent);
        // Filters built by the form-level handler are taken over and restricted to the current
        // model.
        List<QFilter> qFilterList = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().getQFilters();
        qFilterList.add(new QFilter("model", "=", getModelId()));
        e.setQfilters(qFilterList);
    }

    protected void moveAdjReport() {
        // Does nothing beyond the tip when no row is selected.
        DynamicObject[] tempObjs = getSelectedTempDynaObjs(ResManager.loadKDString("请选择要移动的模板记录。", "RptAdjustdListPlugin_13", "fi-bcm-formplugin"));
        if (tempObjs != null) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_templatemove");
            showParameter.setCustomParam("KEY_MODEL_ID", this.getModelId() + "");
            // The move form's catalogs are adjustment catalogs or roots, passed in recombined
            // form.
            QFilter catalogtype =
                    new QFilter("catalogtype", "=", TemplateCatalogTypeEnum.ADJCATALOG.getType() + "").or("parent.id", "=", "0");
            showParameter.setCustomParam("cataLogType", (catalogtype.recombine()));
            showParameter.setCustomParam("entryentity", "bcm_rptadjust");
            showParameter.setCustomParam("cataLogEntryentity", "bcm_templatecatalog");
            // The currently selected catalog is passed as the start node.
            showParameter.setCustomParam("nodeid", this.getValue("templatecatalog_id"));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_templatemove");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }
    }

    protected DynamicObject[] getSelectedTempDynaObjs(String noSelectedMsg) {
        BillList billList = (BillList) this.getView().getControl("billlistap");
        // Returns null when no row is selected, showing the message only when it is not empty.
        if (billList.getSelectedRows().size() == 0) {
            if (StringUtils.isNotEmpty(noSelectedMsg)) {
                this.getView().showTipNotification(noSelectedMsg);
            }
            return null;
        }
        // Loads the full records of the selected rows by primary key.
        return BusinessDataServiceHelper.load(billList.getSelectedRows().getPrimaryKeyValues(), billList.getEntityType());
    }

    @Override
    public void checkPerm(String opkey) {
        // Cancel operations are checked against the permission of the operation they undo.
        if ("btn_cancel_submit".equals(opkey)) {
            opkey = "btn_submit";
        } else if ("btn_cancel_ratify".equals(opkey)) {
            opkey = "btn_ratify";
        }
        super.checkPerm(opkey);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The superclass handles the click first; all branches below need the five header
        // selectors.
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        BillList billList = (BillList) this.getControl("billlistap");
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        DynamicObject csl = (DynamicObject) this.getModel().getValue("cslscheme");
        // Any missing selector stops the click with a tip.
        if (model == null || year == null || scenario == null || period == null || csl == null) { // 这些都为空或者一个为空，都不会进行操作
            this.getView().showTipNotification(
                    ResManager.loadKDString("体系、情景、财年、期间、组织视图为必选项。", "RptAdjustdListPlugin_14", "fi-bcm-formplugin"));
            return;
        }

        // 鉴权
        if (isOrgTreeType() && AdjustControlConstant.isBtnDataPermControl(AdjustControlConstant.ListPage, itemKey) && !getDataPerm()) {
            // 组织维度需要进行数据权限的控制
            this.getView().showTipNotification(
                    ResManager.loadKDString("您没有当前操作对应的成员权限，请重新选择。", "RptAdjustdListPlugin_89", "fi-bcm-formplugin"));
            return;
        }

        // Buttons marked for data-permission control are refused in tree mode when the focused
        // node lacks write permission.
        switch (itemKey) {
            case "btn_catalog":// 分类维护
                this.showAdjManger();
                break;
            case "btn_move": // 移动调整模板
                moveAdjReport();
                break;
            case "btn_copyfrom":
                this.showCopyFrom();
                break;
            case "btn_addnew": // 新增调整分录( 新增弹出‘基本信息’界面)
                openAddNewAdjustPage();
                break;
            case "btn_addbytmp": // 点击‘模板新增’弹出模板选择界面
                // Template selection list filtered to the model and to business types allowed for
                // the selected node.
                ListShowParameter lsp = ShowFormHelper.createShowListForm("bcm_adjusttemplate", false);
                lsp.setBillFormId("bcm_adjusttemplate");
                QFilter qFilter = new QFilter("model", "=", getModelId());
                // 只显示可用业务类型的模板
                boolean selectedNodeIsLeaf = this.isOrgTreeType() && this.isSelectLeafEntity();
                // With the last argument true, setBusinessType returns the allowed combo items,
                // whose values restrict the templates.
                List<ComboItem> bussnesstypeComboItemList = AdjustModelUtil.setBusinessType(getModel(), this.getControl("bussnesstype"),
                        getModelId(), selectedNodeIsLeaf, true, null, false);
                qFilter.and("bussnesstype", "in", AdjustModelUtil.getBussnesstypesFromCombo(bussnesstypeComboItemList));
                lsp.getListFilterParameter().setFilter(qFilter);
                lsp.setCloseCallBack(new CloseCallBack(this, "addbytmp"));
                this.getView().showForm(lsp);
                break;
            case "btn_refresh":// 刷新数据
                // Refresh drops the cached flow status and ratify permission and rebuilds tree and
                // list.
                this.getPageCache().remove("isExistAuditFlow");// 刷新，清除单据流程缓存
                this.getPageCache().remove("radifyPerm");// 刷新，清除单据权限缓存
                refreshTree();
                refreshBillList();
                break;
            case "btn_delete": // 删除调整抵销分录
                doDelete();
                break;
            case "btn_search": // 查询调整抵销分录
                showSearchView();
                break;
            // Continue and eliminate both open the next-period selection form; the result goes to
            // handleActionECs.
            case "btn_continue": // 点击‘下期延续’按钮弹出类型选择框
                final String caption = ResManager.loadKDString("延续", "RptAdjustdListPlugin_50", "fi-bcm-formplugin");
                openAdjustSelectPage(action_continue, caption);
                break;
            case "btn_elim": // 抵消
                openAdjustSelectPage(action_elim, AdjustOperTypeEnum.CHARGEOPERATION.getName());
                break;
            case "btn_audit": // 审核
            case "btn_ratify": // 批准
            case "btn_submit": // 提交
                // Forward flow operations run asynchronously; the two groups differ only in
                // whether the cancel operation class is used.
                flowStatusClickEvent(AdjustOperTypeEnum.getEnumByOperation(itemKey), false);
                break;
            case "btn_back": // 驳回
            case "btn_cancel_submit":// 撤销提交
            case "btn_cancel_ratify":// 撤销批准
                flowStatusClickEvent(AdjustOperTypeEnum.getEnumByOperation(itemKey), true);
                break;
            case "btn_adddiffentry": { // 添加汇率差
                // Computes rate differences synchronously for the selected entry ids in the
                // current model, scenario, year and period.
                Map<String, Object> f7KeyMap = collectDimensionF7Map();

                // 获取选中行
                final Object[] adjustids = billList.getSelectedRows().getPrimaryKeyValues();

                if (adjustids.length > 0) {
                    OperationResult op = AdjustConvertUtil.calRateDiff(((Long) f7KeyMap.get("model")),
                            ((Long) f7KeyMap.get("scenario")), (Long) f7KeyMap.get("year"), (Long) f7KeyMap.get("period"),
                            Arrays.stream(adjustids).map(p -> (Long) p).collect(Collectors.toSet()));
                    if (op.isSuccess()) {
                        this.getView().showSuccessNotification(
                                ResManager.loadKDString("计算汇率差成功。", "RptAdjustdListPlugin_16", "fi-bcm-formplugin"));
                        this.writeSuccessLog(ResManager.loadKDString("汇率差计算", "RptAdjustdListPlugin_17", "fi-bcm-formplugin"),
                                ResManager.loadKDString("计算汇率差成功。", "RptAdjustdListPlugin_16", "fi-bcm-formplugin"));
                    } else {
                        // On failure the selection's numbers and names are loaded so each row gets
                        // its own log line.
                        logMessageMap = getlogMessageMap();
                        handleOperationLog(op, ResManager.loadKDString("汇率差计算", "RptAdjustdListPlugin_17", "fi-bcm-formplugin"));
                    }

                } else {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请至少选择一条数据。", "RptAdjustdListPlugin_18", "fi-bcm-formplugin"));
                }

                break;
            }

            // 发起投资抵销分录
            case "btn_invannacc": {
                // Opens the investment elimination form for the current model in a new tab.
                FormShowParameter para = new FormShowParameter();
                para.setFormId("bcm_invelimannacc");
                para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                Map<String, Object> params = new HashMap<>(16);
                params.put("model", getModelId());
                para.setCustomParams(params);
                this.getView().showForm(para);
                break;
            }
            case "btn_detailed": // 明细
                this.showDetailList("btn_detailed");
                break;
            case "btn_detail_link": // 明细关联摘要
                this.showDetailList("btn_detail_link");
                break;
            case "btn_sharefromother": // 共享其他组织分录
                showShareFromOther();
                break;
            case "btn_shareentrysearch": // 查看共享给其他组织的分录
                openShareSearchPage();
                break;
            case "btn_gencontinue": // 生成延续
                // Starts continuation for the selected organization range, then refreshes; the
                // operations run asynchronously.
                generateContinueJournal();
                refreshBillList();
                break;
            case ACTION_NORMAL_TO_PERIOD:
            case ACTION_NORMAL_TO_YEAR:
            case ACTION_CONTINUE_TO_NORMAL:
                // All three conversion keys share one handler.
                batchChangeJournalType(evt.getItemKey());
                break;
            case "btn_export":
                isNotHwP002Export();
                break;
            case "btn_import":
                // Import goes through invokeOperation with the import plugin class.
                this.importExcel(model, csl, "hw_unittest_import".equals(itemKey));
                break;
            case "btn_createlinkage":
                // 生成联动分录
                ListSelectedRowCollection colls = billList.getSelectedRows();
                // Linkage creation first asks whether to keep user changes; the answer arrives in
                // the confirm_creatlinkage callback.
                if (colls != null && colls.size() > 0) {
                    FormShowParameter parameter = new FormShowParameter();
                    parameter.setCloseCallBack(new CloseCallBack(this, "confirm_creatlinkage"));
                    parameter.setFormId("bcm_confirm_creatlinkage");
                    parameter.setCaption(ResManager.loadKDString("生成联动分录", "RptAdjustdListPlugin_26", "fi-bcm-formplugin"));
                    parameter.getOpenStyle().setShowType(ShowType.Modal);
                    this.getView().showForm(parameter);
                } else {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择要执行的数据。", "RptAdjustdListPlugin_25", "fi-bcm-formplugin"));
                    return;
                }
                break;

            case "btn_save":
                final ListSelectedRowCollection selectRows = billList.getSelectedRows();
                // Batch save opens a floating parameter form; the save runs in the bcm_adjust_save
                // callback on the rows selected at that time.
                if (selectRows != null && !selectRows.isEmpty()) {
                    // 选中数据，弹出界面
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("bcm_adjust_save");
                    showParameter.setCustomParam("model", getModelId());
                    showParameter.setCloseCallBack(new CloseCallBack(this, "bcm_adjust_save"));
                    showParameter.getOpenStyle().setShowType(ShowType.Floating);
                    this.getView().showForm(showParameter);

                } else {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请至少选择一行数据进行操作。", "RptAdjustdListPlugin_28", "fi-bcm-formplugin"));
                    return;
                }
                break;
            case "btn_changeliststyle": // 切换为列表结构
            case "btn_changeorgstyle": // 切换为组织结构
                // Switching style saves it to the user selection, updates visibility and
                // refreshes.
                boolean isDirList = "btn_changeliststyle".equalsIgnoreCase(itemKey);
                String adjustType = isDirList ? adjust_ListType : adjust_OrgTreeType;
                this.changeAdjListStype(adjustType, true);

                this.setVisilble();
                this.refreshBillList();

                break;
            case "showoperlog": // 操作日志
                FormShowParameter para = new FormShowParameter();
                para.setFormId("bcm_modelolap_recordpage");
                para.setCustomParam("model", this.getModelId());
                para.setCustomParam("adjust", true);
                para.setCaption(ResManager.loadKDString("操作日志", "RptAdjustdListPlugin_31", "fi-bcm-formplugin"));
                para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(para);
                break;
            case "showadjusttemplatelist":
                FormShowParameter para1 = new FormShowParameter();
                para1.setFormId("bcm_adjusttemplatelist");
                para1.setCustomParam("model", this.getModelId());
                // The template list receives the model and the consolidation scheme id, 0 when
                // none.
                para1.setCustomParam("cslscheme", this.getObjId(this.getModel().getValue("cslscheme")));
                para1.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(para1);
                break;
            case "btn_checkTarLinkRepeat":
                final ListSelectedRowCollection selectRow = billList.getSelectedRows();
                if (selectRow != null && !selectRow.isEmpty()) {
                    Map<String, Object> f7Map = collectDimensionF7Map();
                    // The target-link duplicate check runs asynchronously on the selected ids; its
                    // log form is opened before the run starts.
                    AdjustCheckTarLinkRepeatOperation tarLinkCheckService = new AdjustCheckTarLinkRepeatOperation(
                            getModelId(),
                            ((Long) f7Map.get("scenario")),
                            (Long) f7Map.get("year"),
                            (Long) f7Map.get("period"),
                            Arrays.stream(selectRow.getPrimaryKeyValues()).map(LongUtil::toLong).collect(Collectors.toList())
                    );
                    this.openAdjustOperLog(AdjustOperTypeEnum.CHECKTARLINKREPEATOPERATION);
                    tarLinkCheckService.asynexcute();
                } else {
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("请至少选择一行数据进行操作。", "RptAdjustdListPlugin_28", "fi-bcm-formplugin"));
                    return;
                }
                break;

            case "adjustcvtsetting":
                this.openAdjustcvtSetting();
                break;
            case "bcm_createautoelim":
                // Auto elimination requires the selected node to be an entity member of the model;
                // the settings form returns the parameters to the bcm_createautoelim callback.
                IDNumberTreeNode org = MemberReader.findEntityMemberById(
                        MemberReader.findModelNumberById(this.getModelId()), LongUtil.toLong(this.getPageCache().get("selectedNodeId")));
                if (IDNumberTreeNode.NotFoundTreeNode.equals(org)) {//未找到组织
                    this.getView().showTipNotification(ResManager.loadKDString("请选择组织。", "RptAdjustdListPlugin_120", "fi-bcm-formplugin"));
                    return;
                }
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("bcm_createautoelimset");
                showParameter.setCustomParam("model", this.getModelId());
                showParameter.setCustomParam("selectNodeId", this.getPageCache().get("selectedNodeId"));
                showParameter.setCloseCallBack(new CloseCallBack(this, "bcm_createautoelim"));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(showParameter);
                break;
            default:
                break;
        }

    }

    private void openAddNewAdjustPage() {
        DynamicObject model = (DynamicObject) this.getModel().getValue("model"), // 调整分录体系
                year, scenario, period, csl;
        String journaltype, bussnesstype;

        // Passes model id and number, and journal type and business type only when set.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("model", model.get("id"));
        showParameter.setCustomParam("modelNumber", model.get("number"));
        journaltype = (String) this.getModel().getValue(JOURNAL_TYPE);// 调整分类
        bussnesstype = (String) this.getModel().getValue("bussnesstype");
        year = (DynamicObject) this.getModel().getValue("year");
        scenario = (DynamicObject) this.getModel().getValue("scenario");
        period = (DynamicObject) this.getModel().getValue("period");
        csl = (DynamicObject) this.getModel().getValue("cslscheme");
        if (journaltype != null) {
            showParameter.setCustomParam(JOURNAL_TYPE, journaltype);
        }
        if (bussnesstype != null) {
            showParameter.setCustomParam("bussnesstype", bussnesstype);
        }
        if (this.isOrgTreeType()) {
            String selectedNodeId = this.getPageCache().get("selectedNodeId");
            // Tree mode needs a selected node that is not the Entity dimension root.
            if (selectedNodeId == null || selectedNodeId.isEmpty()) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请选择组织节点。", "RptAdjustdListPlugin_113", "fi-bcm-formplugin"));
                return;
            }
            //过滤组织维度根节点
            DynamicObject focusOrg = QueryDimensionServiceHelper.getMemMsgById(selectedNodeId, "bcm_entitymembertree");
            // The dimension root is recognized by its number equal to the ENTITY dimension number.
            if (focusOrg == null || DimTypesEnum.ENTITY.getNumber().equals(focusOrg.getString("number"))) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请选择组织节点。", "RptAdjustdListPlugin_113", "fi-bcm-formplugin"));
                return;
            }
            showParameter.setCustomParam("selectedNodeId", selectedNodeId);
        }
        // List mode opens without an organization; the leaf flag is true only in tree mode with a
        // leaf node selected.
        showParameter.setCustomParam("isOrgTreeType", this.isOrgTreeType());
        showParameter.setCustomParam("cslscheme", csl.getLong("id"));
        showParameter.setCustomParam("period", period.getLong("id"));
        showParameter.setCustomParam("scenario", scenario.getLong("id"));
        showParameter.setCustomParam("year", year.getLong("id"));
        showParameter.setCustomParam("selectedNodeIsLeaf", this.isOrgTreeType() && this.isSelectLeafEntity());// 左侧树节点是否末级
        showParameter.setFormId("bcm_adjust_basicinfo");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The basic-info form returns its data to the newPage callback, which opens the entry
        // form.
        showParameter.setCloseCallBack(new CloseCallBack(this, "newPage"));
        this.getView().showForm(showParameter);
    }

    private void openAdjustcvtSetting() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_adjustcvtsetting");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    private void isNotHwP002Export() {
        BillList billList = this.getControl("billlistap");
        // Every header selector except currency must be set; each becomes an equality condition.
        QFBuilder qfBuilder = new QFBuilder();
        // 获取体系、情景、财年、期间
        for (String key : f7KEYS) {
            Object f7Id = this.getModel().getValue(key + "_id");
            if (Objects.isNull(f7Id)) {
                throw new KDBizException(ResManager.loadKDString("体系情景财年期间不能为空。", "RptAdjustdListPlugin_20", "fi-bcm-formplugin"));
            }
            qfBuilder.add(key, "=", f7Id);
        }
        // 根据当前选中的数据进行筛选导出
        Object[] ids = billList.getSelectedRows().getPrimaryKeyValues();
        // With rows selected only those are exported; otherwise, when a node is selected, the same
        // filter as the list refresh is added.
        if (ids == null || ids.length == 0) {
            if (!StringUtil.isEmptyString(this.getPageCache().get("selectedNodeId"))) {
                qfBuilder.add(this.getRefreshRightListFilter(null, null).getQFilters());
            }
        } else {
            qfBuilder.add("id", "in", ids);
        }

        // 按分录类型和业务类型筛选
        Arrays.asList("journaltype", "bussnesstype").stream().filter(key -> this.getValue(key) != null)
                .forEach(key -> qfBuilder.add(key, "=", this.getValue(key)));
        Map<String, ArrayList<String>> map = null;
        String opName = ResManager.loadKDString("导出", "RptAdjustdListPlugin_21", "fi-bcm-formplugin");
        try {
            // Log names and numbers come from the current selection, so nothing is logged when no
            // row is selected.
            map = getlogMessageMap();
            // The detail-link display mode selects the detail-link export layout.
            String url = AbjustExportUtil.export(getBizAppId(), qfBuilder, true, "detail_link".equals(this.getPageCache().get(DISPLAY_FLAG)));
            if (StringUtils.isNotEmpty(url)) {
                // A returned URL is sent to the client as a download action.
                this.getClientViewProxy().addAction("download", url);
            }
            if (map != null) {
                for (ArrayList<String> mv : map.values()) {
                    this.writeSuccessLog(opName, mv.get(0) + " " + mv.get(1));
                }
            }
        } catch (IOException e) {
            // An IOException logs failure for each selected row and is rethrown as
            // RuntimeException.
            if (map != null) {
                for (ArrayList<String> mv : map.values()) {
                    this.writeFailLog(opName, mv.get(0) + " " + mv.get(1));
                }
            }
            log.error("export adjust record error.", e);
            throw new RuntimeException(e);
        }
    }

    private void importExcel(DynamicObject model, DynamicObject csl, boolean isHwUnittest) {
        String msg = ResManager.loadKDString("调整抵销分录", "RptAdjustdListPlugin_24", "fi-bcm-formplugin");
        String plugin = "kd.fi.bcm.formplugin.adjust.importplugin.AdjustCommonImportPlugin";
        // The import closes back through the IMPORT_CLOSE callback id.
        invokeOperation("bcm_rptadjust", plugin, msg, "IMPORT_CLOSE");
    }

    /**
     * 生成自动抵销
     */
    private void batchGenAutoElim(String selectedNodeId, AdjustBatchCreateParam param) {
        // Operation context from the current dimensions and consolidation scheme.
        Map<String, Object> f7Map = collectDimensionF7Map();
        AdjustOperationContext actx = new AdjustOperationContext(getModelId(), (Long) f7Map.get("scenario"),
                (Long) f7Map.get("year"), (Long) f7Map.get("period"));
        actx.setCslId((Long) this.getModel().getValue("cslscheme_id"));

        IDNumberTreeNode nodeTree = MemberReader.findEntityMemberById(actx.getModelNum(), LongUtil.toLong(selectedNodeId));
        // An unknown organization stops with a tip and nothing runs.
        if (nodeTree == IDNumberTreeNode.NotFoundTreeNode) {//未找到组织
            this.getView().showTipNotification(ResManager.loadKDString("请选择组织。", "RptAdjustdListPlugin_120", "fi-bcm-formplugin"));
            return;
        } else {
            final TreeModel<? extends AbstractTreeNode<Object>> treeModel =
                    TreeModel.toTreeModel(this.getPageCache(), cache_treeorg);
            // The node is taken from the cached tree model to count the organizations the run
            // covers.
            ITreeNode<?> node = treeModel.searchByNodeId(selectedNodeId);
            AtomicInteger count = new AtomicInteger();
            // Scope 1 counts just the node; any other scope counts each node iterate visits with
            // depth 10.
            if (param.getScope() == 1) {
                count.set(1);
            } else {
                node.iterate(10, tree -> {
                    count.getAndIncrement();
                });
            }

            // The thread helper runs the batch executor for the node; getCount reports the number
            // computed above.
            AdjustOperationThreadHelper.excuteInThread(AdjustOperTypeEnum.CREATEAUTOOPERATION, f7Map, new OperationRunable() {

                @Override
                public void run(Map<String, Object> f7Map, AdjRecordLog log) {
                    AdjustBatchOrgTreeNodeThreadExcute excutor =
                            new AdjustBatchOrgTreeNodeThreadExcute(actx, LongUtil.toLong(selectedNodeId), param, log);
                    excutor.excute();
                }

                @Override
                public int getCount() {
                    return count.get();
                }
            });
        }
    }

    private void showAdjManger() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("KEY_MODEL_ID", getModelId());
        // Closing the catalog maintenance form refreshes the list through the default callback
        // branch.
        parameter.setCloseCallBack(new CloseCallBack(this, "bcm_adjustmange"));
        parameter.setFormId("bcm_adjustmange");
        parameter.setCaption(
                ResManager.loadKDString("调整抵销分录分类维护", "RptAdjustdListPlugin_34", "fi-bcm-formplugin"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
    }

    /**
     * 打开明细表单.
     */
    public void showDetailList(String key) {
        FormShowParameter formShowParameter = new FormShowParameter();
        // A fixed page id per list page means one detail tab per list page.
        formShowParameter.setPageId(this.getView().getPageId() + "bcm_rptadjust_list_dt");
        // The detail form gets the model, scheme, scenario, year and period ids, 0 for empty ones.
        Map<String, Object> currentViewFilter = getCurrentViewFilter();
        formShowParameter.setCustomParams(currentViewFilter);
        String treeNodeId = this.getPageCache().get("selectedNodeId");
        // No selected node gives organization id 0.
        formShowParameter.setCustomParam("orgId",
                StringUtils.isEmpty(treeNodeId) ? Long.valueOf(0L) : Long.valueOf(treeNodeId));
        formShowParameter.setCustomParam("key", key);
        if (getView().getParentView() != null) {
            formShowParameter.setParentPageId(this.getView().getParentView().getPageId());
        }
        formShowParameter.setCustomParam("isnewopen", key);
        formShowParameter.setFormId("bcm_rptadjust_list_dt");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "close"));

        // An already open detail tab is activated; showForm still runs with the new parameters.
        if (this.getView().getMainView() != null) {
            IFormView view = this.getView().getMainView().getView(this.getView().getPageId() + "bcm_rptadjust_list_dt");
            if (view != null) {
                view.activate();
            }
        }

        this.getView().showForm(formShowParameter);
    }

    /**
     * 获取当前界面的过滤条件.
     */
    protected Map<String, Object> getCurrentViewFilter() {
        // Every id is 0 when its selector is empty.
        long modelId = this.getObjId(this.getModel().getValue(model));
        long cslschemeId = this.getObjId(this.getModel().getValue("cslscheme"));
        long scenarioId = this.getObjId(this.getModel().getValue("scenario"));
        long yearId = this.getObjId(this.getModel().getValue("year"));
        long periodId = this.getObjId(this.getModel().getValue("period"));
        Map<String, Object> map = Maps.newHashMap();
        map.put("KEY_MODEL_ID", modelId);
        map.put("cslscheme", cslschemeId);
        map.put("scenario", scenarioId);
        map.put("year", yearId);
        map.put("period", periodId);
        return map;
    }

    private Long getObjId(Object dy) {
        // Null gives 0, otherwise the record's id.
        Predicate<Object> isNull = Predicates.isNull();
        return isNull.test(dy) ? 0L : ((DynamicObject) dy).getLong("id");
    }

    private void refreshCommonDim() {
        // Re-reads the default consolidation scheme for the current model.
        this.initCslschemeValue(String.valueOf(this.getModelId()), false);

    }

    /**
     * 打开共享分录查询界面.
     */
    public void openShareSearchPage() {
        // 创建参数
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection colls = billList.getSelectedRows();
        IFormView view = this.getView();

        // 获取选中行
        if (colls != null && colls.size() > 0) {
            Object[] primaryKeyValues = colls.getPrimaryKeyValues();
            // The share search list is limited to the selected entry ids; its return value opens
            // an entry through openShareAdjustPage.
            QFilter filter = new QFilter("id", "in", Stream.of(primaryKeyValues).collect(Collectors.toSet()));
            ListShowParameter formShowParameter = new ListShowParameter();
            formShowParameter.setFormId("bcm_adjustsharesearch");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

            // 设置过滤条件
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            listFilterParameter.setFilter(filter);

            formShowParameter.setCloseCallBack(new CloseCallBack(this, btn_shareentrysearch));
            this.getView().showForm(formShowParameter);
        } else {
            view.showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据。", "RptAdjustdListPlugin_25", "fi-bcm-formplugin"));
        }

    }

    /**
     * 动态设置数据处理菜单项名称.
     */
    protected void setDataHandleName(String name) {
        Map<String, Object> language = new HashMap<>(16);
        Map<String, Object> parm = new HashMap<>(16);
        // The language tag has "-" replaced by "_", for example zh-CN becomes zh_CN, and keys the
        // new caption.
        language.put(Lang.get().getLangTag().replace("-", "_"), name);
        parm.put("text", language);
        this.getView().updateControlMetadata("data_handle", parm);
    }

    /**
     * 左侧树当前选中节点是否末级节点
     * 
     * @return 是否末级
     */
    private boolean isSelectLeafEntity() {
        String selectedNodeId = this.getPageCache().get("selectedNodeId");
        // Throws when no node is selected.
        if (selectedNodeId != null) {
            // Looks up the node's base member while excluding storage type 3, which treeNodeClick
            // treats as a shared organization.
            DynamicObject entity = QueryServiceHelper.queryOne("bcm_entitymembertree", "isleaf",
                    new QFBuilder().add("id", "=", Long.valueOf(getEntityBaseMemberId(Long.valueOf(selectedNodeId))))
                            .add("storagetype", "!=", "3")
                            .toArray());
            if (entity.getBoolean("isleaf")) {
                return true;
            } else {
                return false;
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("请选择组织", "RptAdjustdListPlugin_44", "fi-bcm-formplugin"));
        }
    }

    private void doDelete() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection colls = billList.getSelectedRows();
        // Deletion needs a selection and a confirmation; the answer arrives in confirmCallBack.
        if (colls != null && colls.size() > 0) {
            this.getView().showConfirm(
                    ResManager.loadKDString("将要删除调整抵销分录记录，是否继续删除？", "RptAdjustdListPlugin_47", "fi-bcm-formplugin"),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(action_delete, this));
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据。", "RptAdjustdListPlugin_25", "fi-bcm-formplugin"));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only the delete confirmation with Yes proceeds.
        if (action_delete.equals(messageBoxClosedEvent.getCallBackId())
                && com.google.common.base.Objects.equal(messageBoxClosedEvent.getResult(), MessageBoxResult.Yes)) {
            this.handleDelete();
        }
    }

    private void handleDelete() {
        DynamicObject yearDyn = (DynamicObject) this.getModel().getValue("year");
        DynamicObject modelDyn = (DynamicObject) this.getModel().getValue(model);
        DynamicObject periodDyn = (DynamicObject) this.getModel().getValue("period");
        DynamicObject scenarioDyn = (DynamicObject) this.getModel().getValue("scenario");
        BillList billList = this.getControl("billlistap");
        // The rows selected at confirmation time are deleted asynchronously, then the operation
        // log opens and refreshes the list on close.
        List<Long> listSelectedRows =
                Arrays.stream(billList.getSelectedRows().getPrimaryKeyValues()).map(LongUtil::toLong)
                        .collect(Collectors.toList());

        AdjustClearOperation clearOper =
                new AdjustClearOperation(modelDyn.getLong("id"), scenarioDyn.getLong("id"), yearDyn.getLong("id"),
                        periodDyn.getLong("id"), listSelectedRows);
        clearOper.asynexcute();
        openAdjustOperLog(AdjustOperTypeEnum.DELETEOPERATION);

    }

    /**
     * 打开调整抵销分录结转期间选择界面.
     */
    private void openAdjustSelectPage(String action, String caption) {

        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
        // Needs at least one selected entry.
        if (CollectionUtils.isEmpty(listSelectedRows)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要操作的调整抵销分录。", "RptAdjustdListPlugin_60", "fi-bcm-formplugin"));
            return;
        }

        IDataModel dataModel = this.getModel();

        DynamicObject yearDyn = (DynamicObject) dataModel.getValue("year");
        DynamicObject modelDyn = (DynamicObject) dataModel.getValue(model);
        DynamicObject periodDyn = (DynamicObject) dataModel.getValue("period");
        DynamicObject scenarioDyn = (DynamicObject) dataModel.getValue("scenario");

        // Model, year and period must be set.
        if (yearDyn == null || modelDyn == null || periodDyn == null) {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("请选择体系，财年，期间。", "RptAdjustdListPlugin_61", "fi-bcm-formplugin"));
        } else {
            // 获取下一期间的年和期间
            String perid = periodDyn.getString("id");
            String modelId = modelDyn.getString("id");
            String yearid = yearDyn.getString("id");
            // The next period is resolved from the current model, year and period; null means
            // there is none.
            String[] yap = QCfilterUtils.getNextPeriod(modelId, yearid, perid, "1");
            if (yap == null) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("不存在下一期间，请检查后重试。", "RptAdjustdListPlugin_62", "fi-bcm-formplugin"));
            } else {
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("bcm_adjustelimselect");
                formShowParameter.setCaption(caption);
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setCloseCallBack(new CloseCallBack(this, action));
                // The selection form receives the next year and period plus the selected entry ids
                // and scenario.
                formShowParameter.setCustomParam("year", yap[0]);
                formShowParameter.setCustomParam("period", yap[1]);
                formShowParameter.setCustomParam("model", modelId);
                formShowParameter.setCustomParam("adjustIds", listSelectedRows.getPrimaryKeyValues());
                formShowParameter.setCustomParam("bcm_scenemember", scenarioDyn.getLong("id"));
                this.getView().showForm(formShowParameter);
            }
        }
    }

    /**
     * 显示分录查询界面.
     */
    private void showSearchView() {
        ListShowParameter param = new ListShowParameter();
        // The query form receives the model, the selector-id map, open type, business type and
        // journal type.
        param.setCustomParam("KEY_MODEL_ID", String.valueOf(this.getModelId()));
        param.setBillFormId("bcm_rptadjustdata");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setFormId("bcm_rptadjustquery_edit");
        String opentype = (String) this.getFormCustomParam("opentype");
        param.setCustomParam(f7CACHEKEY, SerializationUtils.toJsonString(collectDimensionF7Map()));
        param.setCustomParam("opentype", opentype);
        param.setCustomParam("bussnesstype", this.getModel().getValue("bussnesstype"));
        param.setCustomParam(JOURNAL_TYPE, this.getModel().getValue(JOURNAL_TYPE));

        Set<Long> orgRange = new HashSet<>();
        // The organization range is just the selected node, or empty when none or "0".
        if (this.getPageCache().get("selectedNodeId") != null
                && !"0".equals(this.getPageCache().get("selectedNodeId"))) {
            // 序时簿分录查询
            orgRange.add(LongUtil.toLong(this.getPageCache().get("selectedNodeId")));
        }
        // The range is passed byte-serialized.
        param.setCustomParam("orgRange", ObjectSerialUtil.toByteSerialized(orgRange));
        param.setStatus(OperationStatus.ADDNEW);
        param.setCaption(
                ResManager.loadKDString("调整抵销分录查询列表", "RptAdjustdListPlugin_63", "fi-bcm-formplugin"));
        this.getView().showForm(param);
    }

    /**
     * 回调结果处理.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);

        final String actionId = evt.getActionId();
        BillList billList = (BillList) this.getView().getControl("billlistap");
        // Every callback first reloads log names and numbers from the current selection.
        logMessageMap = getlogMessageMap();
        switch (actionId) {
            case "refreshBillList": // 刷新界面
                refreshBillList();
                break;
            case "bcm_reportadjustcopyto": // 复制至
                // Copy returns a flag string; four parts separated by "_" are flag, direct level,
                // all levels and node, for example "true_false_true_123" shows the carry-over
                // message and selects node 123 with all levels.
                if (evt.getReturnData() != null) {
                    String isSure = (String) evt.getReturnData();
                    String[] sures = isSure.split("_");
                    if (sures.length == 4) {
                        isSure = sures[0];
                        // The list filter is set to the selected entity before the tree, scope and
                        // list are refreshed.
                        QFilter filter = new QFilter("entity", "=", this.getPageCache().get("selectedNodeId"));
                        FilterParameter fp = new FilterParameter();
                        fp.setFilter(filter);
                        billList.setFilterParameter(fp);
                        refreshTree();
                        this.refreshOrgScope(sures[1], sures[2], sures[3]);
                        refreshBillList();
                    }
                    // Flag "true" shows the carry-over message, anything else the copy message.
                    this.getView().showSuccessNotification("true".equals(isSure)
                            ? ResManager.loadKDString("结转成功", "RptAdjustdListPlugin_64", "fi-bcm-formplugin")
                            : ResManager.loadKDString("复制成功。", "RptAdjustdListPlugin_65", "fi-bcm-formplugin"));
                }
                break;
            case "bcm_rptadjustdraft_entry":
                refreshBillList();
                break;
            case "newPage": // 新增--基本信息-->分录单据
                // New-entry data is completed with year, period, scenario, tree mode, scheme and
                // selected node before the entry form opens with its template.
                Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
                if (returnData != null) {
                    Map<String, Object> f7Map = collectDimensionF7Map();
                    returnData.put("yearId", f7Map.get("year"));
                    returnData.put("perioId", f7Map.get("period"));
                    returnData.put("scenarioId", f7Map.get("scenario"));
                    returnData.put("isOrgTreeType", this.isOrgTreeType());
                    returnData.put("cslscheme", this.getValue("cslscheme_id"));
                    returnData.put("selectedNodeId",
                            this.isOrgTreeType() ? this.getPageCache().get("selectedNodeId") : null);
                    this.openAdjustOffsetEntry(OperationStatus.ADDNEW, null, returnData, (Long) returnData.get("template"));

                }
                break;
            case "bcm_templatemove":
            case "openPage": // 修改编辑
                refreshBillList();
                break;
            // Both selection dialogs lead to the same charge operation.
            case action_elim: // 抵消
            case action_continue: // 延续
                handleActionECs(evt);
                break;
            case btn_shareentrysearch: // 查看共享
                openShareAdjustPage(evt);
                break;
            case btn_sharesetting: // 分录共享设置的回调
                if (evt.getReturnData() != null) {
                    openAdjustOperLog(AdjustOperTypeEnum.SHAREOPERATION);
                }
                break;
            case "addbytmp":// 模板新增
                if (evt.getReturnData() != null) {
                    // Only the first selected template is used.
                    ListSelectedRowCollection tmps = (ListSelectedRowCollection) evt.getReturnData();
                    Long tmpid = (Long) (tmps.get(0).getPrimaryKeyValue());
                    Map<String, Object> returnData1 = new HashMap<>(16);
                    Map<String, Object> f7Map = collectDimensionF7Map();
                    returnData1.put("yearId", f7Map.get("year"));
                    returnData1.put("perioId", f7Map.get("period"));
                    returnData1.put("scenarioId", f7Map.get("scenario"));
                    returnData1.put("isOrgTreeType", this.isOrgTreeType());
                    returnData1.put("selectedNodeId",
                            this.isOrgTreeType() ? this.getPageCache().get("selectedNodeId") : null);
                    // In tree mode the merge value is the selected node id.
                    returnData1.put("merge",
                            this.isOrgTreeType() ? this.getPageCache().get("selectedNodeId") : null);
                    this.openAdjustOffsetEntry(OperationStatus.ADDNEW, null, returnData1, tmpid);
                }
                break;
            case "sharefromother": // 共享录入
                if (evt.getReturnData() != null) {
                    openAdjustOperLog(AdjustOperTypeEnum.SHAREOPERATION);
                }
                break;
            case "confirm_creatlinkage":
                // 生成联动分录
                if (evt.getReturnData() != null) {// 选择是否保留用户修改
                    // Answer "2" means keep user modifications.
                    String result = (String) evt.getReturnData();
                    createLinkage(result.equals("2"));
                    this.refreshBillList();
                }
                break;
            case "bcm_adjust_save":
                if (evt.getReturnData() != null) {
                    // Saves the rows selected now with the returned parameters asynchronously.
                    AdjustDataSaveParam dataSaveParam = (AdjustDataSaveParam) evt.getReturnData();// 参数
                    ListSelectedRowCollection selectRows = billList.getSelectedRows();
                    AdjustSaveOperation saveOperation = new AdjustSaveOperation(this.getModelId(),
                            Arrays.stream(selectRows.getPrimaryKeyValues())
                                    .map(p -> (Long) p)
                                    .collect(Collectors.toList()),
                            dataSaveParam);
                    saveOperation.asynexcute();
                    this.openAdjustOperLog(AdjustOperTypeEnum.SAVEOPERATION);
                }
                break;
            case "bcm_createautoelim":
                if (evt.getReturnData() != null) {
                    AdjustBatchCreateParam dataSaveParam = (AdjustBatchCreateParam) evt.getReturnData();// 参数
                    // Batch auto elimination for the selected node; the log form opens right
                    // after.
                    this.batchGenAutoElim(this.getPageCache().get("selectedNodeId"), dataSaveParam);
                    this.openAdjustOperLog(AdjustOperTypeEnum.CREATEAUTOOPERATION);
                }
                break;
            case "EntityList": // 主组织
                if (evt.getReturnData() != null) {
                    DynamicObjectCollection selectOrg = (DynamicObjectCollection) evt.getReturnData();
                    // An empty selection clears the main organization and its scope; otherwise a
                    // new scope is built and cached.
                    if (selectOrg.isEmpty()) {
                        this.getModel().setValue("entity", null);
                        this.getPageCache().remove(orgDimensionScope);
                    } else {
                        SchemeContext schemeContext1 = new SchemeContext(this.getModelId());
                        DimensionScope ds = new DimensionScope(Long.toString(this.getModelId()),
                                schemeContext1.getDimensionByNumber("Entity"), selectOrg);
                        this.getModel().setValue("entity", ds.toString());
                        this.getPageCache().put(orgDimensionScope, SerializationUtils.serializeToBase64(ds));
                    }
                }
                // The list refreshes even when the dialog returned nothing.
                refreshBillList();
                break;
            case "adjust_back": // 驳回
                refreshBillList();
                break;
            // Any other action id refreshes the list.
            default:
                refreshBillList();
                break;
        }

    }

    private void createLinkage(boolean isKeepModified) {
        // Selected ids plus current scenario, year and period go to the asynchronous linkage
        // operation.
        List<Long> pks = Arrays.stream(((BillList) this.getView().getControl("billlistap")).getSelectedRows().getPrimaryKeyValues())
                .map(LongUtil::toLong).collect(Collectors.toList());

        AdjustCreateLinkageOperation createLinkageOperation = new AdjustCreateLinkageOperation(this.getModelId(),
                (Long) this.getValue("scenario_id"), (Long) this.getValue("year_id"),
                (Long) this.getValue("period_id"), pks, isKeepModified);
        createLinkageOperation.asynexcute();
        this.openAdjustOperLog(AdjustOperTypeEnum.CREATE_LINKAGE_OPERATION);
    }

    /**
     * 打开共享查询返回的分录页面.
     * 
     * @param evt 回调事件
     */
    private void openShareAdjustPage(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        // The returned value is the entry id to open.
        if (returnData != null) {
            this.openAdjustPage(returnData);
        }
    }

    /**
     * 获取弹出页面传递过来的参数，执行抵消或者延续操作.
     */
    private void handleActionECs(ClosedCallBackEvent evt) {
        // Reloads log names and numbers for the current selection.
        logMessageMap = getlogMessageMap();
        Object returnData = evt.getReturnData();
        AdjustChargeOperation acs = null;
        if (returnData != null) {
            @SuppressWarnings("unchecked")
            Map<String, Long> yearPeriod = (Map<String, Long>) returnData;
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection colls = billList.getSelectedRows();
            if (colls != null && colls.size() > 0) {

                Map<String, Object> f7Value = collectDimensionF7Map();
                // The returned year and period replace the current ones, so the charge runs into
                // the chosen target period.
                f7Value.put("year", yearPeriod.get("year"));
                f7Value.put("period", yearPeriod.get("period"));

                // The same charge operation serves both elimination and continuation.
                acs =
                        new AdjustChargeOperation(((Long) f7Value.get("model")),
                                ((Long) f7Value.get("scenario")),
                                (Long) f7Value.get("year"),
                                (Long) f7Value.get("period"),
                                Arrays.stream(colls.getPrimaryKeyValues()).map(LongUtil::toLong).collect(Collectors.toList()));
                acs.asynexcute();
                AdjustOperationThreadHelper.openAdjustOperLog(this.getView(), AdjustOperTypeEnum.CHARGEOPERATION, f7Value, null);
            } else {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择要执行的数据。", "RptAdjustdListPlugin_25", "fi-bcm-formplugin"));
            }
        }
    }

    /**
     * 日志处理.
     */
    private void handleOperationLog(OperationResult operationResult, String opName) {
        try {
            // Collects the entry numbers that failed, taken as the text before the first ':' of
            // each error's string form.
            List<OperateErrorInfo> errorList = operationResult.getAllErrorInfo();
            List<String> errNumbers = new ArrayList<>(10);
            for (OperateErrorInfo operateErrorInfo : errorList) {
                String number =
                        StringUtils.substringBefore(operateErrorInfo.toString(), ":");

                if (number != null && !errNumbers.contains(number)) {
                    errNumbers.add(number.trim());
                }

            }
            // Each entry in logMessageMap gets one line: number, name and operation name with
            // failure or success depending on whether its number was among the errors.
            PairList<String, String> logs = new PairList<>();
            logMessageMap.entrySet().forEach(entry -> {
                String orgNumber = entry.getValue().get(0);
                String name = entry.getValue().get(1);
                boolean isErr = errNumbers.contains(orgNumber);
                String tips = isErr ? ResManager.loadKDString("失败。", "RptAdjustdListPlugin_74", "fi-bcm-formplugin")
                        : ResManager.loadKDString("成功。", "RptAdjustdListPlugin_75", "fi-bcm-formplugin");
                logs.addPair(opName, orgNumber + " " + name + "," + opName + tips);
            });
            // Logs are written against the model id.
            this.writeBatchLogs(logs, ((DynamicObject) getModel().getValue(model)).getLong("id"));
            // logMessageMap is cleared after use. Callers fill it from the current
            // selection just before calling this.
            logMessageMap = null;
        } catch (Exception e) {
            // Logging errors are only logged; the result message and list refresh still happen.
            log.error(e);
        }

        ShowOperationMsgUtil.showOperationResultMulti(operationResult, "", this.getView(), null);
        this.refreshBillList();
    }

    /**
     * 序时簿调整分录提交、审核、批准、驳回、撤销提交、撤销批准点击事件.
     * 
     * @param operTypeEnum 操作类型
     * @param isCancelOpertaion 是否撤销操作
     */
    private void flowStatusClickEvent(AdjustOperTypeEnum operTypeEnum, boolean isCancelOpertaion) {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection colls = billList.getSelectedRows();
        // Needs a selection; the operation runs asynchronously and its log form refreshes the list
        // on close.
        if (colls != null && colls.size() > 0) {
            OperationResult operationResult = new OperationResult();
            operationResult.setBillCount(colls.size());
            List<Long> pks = new ArrayList<>(10);
            Arrays.stream(colls.getPrimaryKeyValues()).forEach(p -> pks.add((Long) p));

            // Cancel operations use AdjustFlowCancelOperation; forward ones AdjustFlowOperation.
            AdjustFlowOperation adSubOp = isCancelOpertaion
                    ? new AdjustFlowCancelOperation(Long.valueOf(this.getModelId()), pks, operTypeEnum)
                    : new AdjustFlowOperation(Long.valueOf(this.getModelId()), pks, operTypeEnum);

            adSubOp.asynexcute();
            this.openAdjustOperLog(operTypeEnum);
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据。", "RptAdjustdListPlugin_25", "fi-bcm-formplugin"));
        }
    }

    private HashMap<String, ArrayList<String>> getlogMessageMap() {
        ArrayList<Object> selectIdList = new ArrayList<Object>(10);
        BillList billlistap = (BillList) getView().getControl("billlistap");
        ListSelectedRowCollection cos = billlistap.getSelectedRows();
        // Map keyed by primary-key string, each value [number, name] loaded from the selected
        // records.
        for (ListSelectedRow listSelectedRow : cos) {
            selectIdList.add(listSelectedRow.getPrimaryKeyValue());
        }
        DynamicObject[] load = BusinessDataServiceHelper.load(selectIdList.toArray(), billlistap.getEntityType());
        HashMap<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>(16);
        for (DynamicObject dynamicObject : load) {
            ArrayList<String> list = new ArrayList<>(10);
            list.add(dynamicObject.getString("number"));
            list.add(dynamicObject.getString("name"));
            map.put(dynamicObject.getPkValue().toString(), list);
        }
        return map;
    }

    /**
     * 复制
     */
    private void showCopyFrom() {
        FormShowParameter parameter = new FormShowParameter();
        IDataModel dataModel = this.getModel();
        DynamicObject yearDyn = (DynamicObject) dataModel.getValue("year");
        DynamicObject modelDyn = (DynamicObject) dataModel.getValue(model);
        DynamicObject periodDyn = (DynamicObject) dataModel.getValue("period");
        DynamicObject cslschemeDyn = (DynamicObject) dataModel.getValue("cslscheme");
        // Model, year and period must be set; scenario is read without a check.
        if (yearDyn == null || modelDyn == null || periodDyn == null) {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("请选择体系，财年，期间。", "RptAdjustdListPlugin_61", "fi-bcm-formplugin"));
        } else {
            // 按钮参数
            parameter.setCustomParam("KEY_MODEL_ID", modelDyn.getString("id"));
            parameter.setCustomParam("bcm_fymembertree", yearDyn.getLong("id"));
            parameter.setCustomParam("bcm_scenemember", ((DynamicObject) dataModel.getValue("scenario")).getLong("id"));
            parameter.setCustomParam("bcm_periodmembertree", periodDyn.getLong("id"));
            parameter.setCustomParam(JOURNAL_TYPE, dataModel.getValue(JOURNAL_TYPE));
            parameter.setCustomParam("bussnesstype", dataModel.getValue("bussnesstype"));

            // Passes the scope checkboxes and selected node so the copy page can restore them.
            parameter.setCustomParam("directlevel", dataModel.getValue("directlevel"));
            parameter.setCustomParam("alllevel", dataModel.getValue("alllevel"));
            parameter.setCustomParam("bcm_entitymembertree", this.getPageCache().get("selectedNodeId"));
            parameter.setCustomParam("cslscheme", cslschemeDyn == null ? null : cslschemeDyn.getPkValue());// 口径方案
            parameter.setCustomParam("bcm_templatecatalog",
                    this.getModel().getValue("templatecatalog") == null ? null : getModel().getValue("templatecatalog_id"));
            // The copy result returns to the bcm_reportadjustcopyto callback.
            parameter.setCloseCallBack(new CloseCallBack(this, "bcm_reportadjustcopyto"));
            parameter.setFormId("bcm_reportadjustcopyfrom");
            String str = ResManager.loadKDString("复制其他期间分录到", "RptAdjustdListPlugin_87", "fi-bcm-formplugin");
            // 设置表单标题
            parameter.setCaption(String.format(str + " %s%s", yearDyn.getString("name"), periodDyn.getString("name")));
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(parameter);
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        // Refreshes after the donothing-del operation.
        if ("donothing-del".equals(key)) {
            this.refreshBillList();
        }
    }

    /**
     * 共享其他组织分录.
     */
    private void showShareFromOther() {
        FormShowParameter parameter = new FormShowParameter();
        IDataModel dataModel = this.getModel();
        DynamicObject yearDyn = (DynamicObject) dataModel.getValue("year");
        DynamicObject modelDyn = (DynamicObject) dataModel.getValue(model);
        DynamicObject periodDyn = (DynamicObject) dataModel.getValue("period");
        DynamicObject cslschemeDyn = (DynamicObject) dataModel.getValue("cslscheme");
        // Model, year and period must be set.
        if (yearDyn == null || modelDyn == null || periodDyn == null) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择体系，财年，期间。", "RptAdjustdListPlugin_61", "fi-bcm-formplugin"));
        } else {
            // 按钮参数
            parameter.setCustomParam("KEY_MODEL_ID", modelDyn.getString("id"));
            parameter.setCustomParam("bcm_fymembertree", yearDyn.getLong("id"));
            parameter.setCustomParam("bcm_scenemember", ((DynamicObject) dataModel.getValue("scenario")).getLong("id"));
            parameter.setCustomParam("bcm_periodmembertree", periodDyn.getLong("id"));
            parameter.setCustomParam(JOURNAL_TYPE, dataModel.getValue(JOURNAL_TYPE));
            parameter.setCustomParam("bussnesstype", dataModel.getValue("bussnesstype"));

            parameter.setCustomParam("directlevel", dataModel.getValue("directlevel"));
            parameter.setCustomParam("alllevel", dataModel.getValue("alllevel"));
            parameter.setCustomParam("bcm_entitymembertree", this.getPageCache().get("selectedNodeId"));
            parameter.setCustomParam("cslscheme", cslschemeDyn == null ? null : cslschemeDyn.getPkValue());// 口径方案

            // The focused tree node is both a parameter and part of the caption, so a focused node
            // is needed.
            parameter.setCustomParam("selectorgid", ((TreeView) getControl(treeId)).getTreeState().getFocusNodeId()); // 选中树的节点的id
            parameter.setCloseCallBack(new CloseCallBack(this, "sharefromother"));
            parameter.setFormId("bcm_sharefromother");
            parameter.setCaption(String.format(
                    ResManager.loadKDString("共享其他组织分录 到  %1$s", "RptAdjustdListPlugin_88", "fi-bcm-formplugin"),
                    ((TreeView) getControl(treeId)).getTreeState().getFocusNode().get("text")));
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
        // Tree clicks require a model.
        if (getModelId() == 0) {
            throw new KDBizException(ResManager.loadKDString("请先选择体系。", "RptAdjustdListPlugin_119", "fi-bcm-formplugin"));
        }
        String selectedId = treeNodeEvent.getNodeId().toString();
        IPageCache pageCache = this.getPageCache();
        // Moving to a different node resets the scope checkboxes and cached scope.
        if (this.getPageCache().get("selectedNodeId") != null
                && !selectedId.equals(this.getPageCache().get("selectedNodeId"))) {
            // 切换节点时清除组织范围
            selectedNodeIdChanged();
        }
        Map<String, String> batch = new HashMap<>(16);
        // 缓存选中的节点
        batch.put("selectedNodeId", selectedId);

        TreeModel<? extends AbstractTreeNode<Object>> treeModel =
                TreeModel.toTreeModel(pageCache, cache_treeorg);
        // 查找到根节点
        ITreeNode root = treeModel.getRoot();
        // Finds the clicked node in the cached tree to read its leaf flag.
        List<? extends AbstractTreeNode<Object>> lists = treeModel.seekAllChildrenIf(root.getId(),
                p -> p.getId().equals(treeNodeEvent.getNodeId().toString()));
        if (lists != null && lists.size() > 0) {
            boolean isLeaf = lists.get(0).isLeaf();
            //共享组织也需要处理isleaf属性
            if (isLeaf && StringUtil.equals("3", ((OrgTreeNode) lists.get(0)).getStoragetype())) {
                // A leaf node with storage type "3" is re-checked by number, because another
                // member with that number may not be a leaf.
                isLeaf = shareEntityIsLeaf(((OrgTreeNode) lists.get(0)).getNumber());
            }
            // The leaf flag and whether a scope is cached decide the business-type choices,
            // keeping the current value when still allowed.
            batch.put("selectedNodeIsLeaf", String.valueOf(isLeaf));
            Object value = this.getModel().getValue("bussnesstype");
            boolean iscontainslevel = this.getPageCache().get("cache_orgScope") != null;
            AdjustModelUtil.setBusinessType(getModel(), this.getControl("bussnesstype"), getModelId(), isLeaf,
                    false, value, iscontainslevel);

        }
        List<String> selectnodes = new ArrayList<>(10);
        if (pageCache.get(selectorgs) != null) {
            selectnodes = (List<String>) ObjectSerialUtil.deSerializedBytes(pageCache.get(selectorgs));
        }
        // The clicked id moves to the end of the history; history [A, B, C] and a click on B give
        // [A, C, B].
        if (selectnodes.contains(selectedId)) {
            selectnodes.remove(selectedId);
        }
        selectnodes.add(selectedId);
        batch.put(selectorgs, ObjectSerialUtil.toByteSerialized(selectnodes));
        // Selected node, leaf flag and history are written in one batch.
        pageCache.put(batch);
        // 根据成员权限设置数据权限
        setDataPerm(isModelManager(getModelId()) || getCachePermMap()
                .getOrDefault(selectedId, PermEnum.READWRITE.getValue()) == PermEnum.READWRITE.getValue());

        // 无数据权限时记录用户选择的组织
        if (!this.getDataPerm()) {
            // Without data permission the clicked organization is saved as the user's current
            // entity.
            UserSelectServiceHelper.setEntity(getUserId(), getModelId(), selectedId);
        }
        // Refreshes the list for the new node.
        refreshBillList();

    }

    /**
     * 共享组织是否是叶子节点
     * 
     * @param number 组织编码
     * @return 是否叶子节点
     */
    private boolean shareEntityIsLeaf(String number) {
        boolean isLeaf = true;
        QFilter modelFilter = new QFilter("model", "=", getModelId());
        QFilter numberFilter = new QFilter("number", "=", number);
        // The organization counts as non-leaf when any member of the model with that number has
        // isleaf "0".
        QFilter leafFilter = new QFilter("isleaf", "=", "0");
        DynamicObjectCollection cols = QueryServiceHelper.query("bcm_entitymembertree", "id, isleaf",
                new QFilter[] {modelFilter, numberFilter, leafFilter});
        if (cols != null && cols.size() > 0) {
            isLeaf = false;
        }
        return isLeaf;
    }

    /**
     * Node-id-to-permission map, read once from the permMap cache entry and then kept for this
     * plugin instance.
     */
    private Map<String, Integer> permMap;

    /** 获取缓存的成员权限 */
    @SuppressWarnings("unchecked")
    private Map<String, Integer> getCachePermMap() {
        if (permMap != null) {
            return permMap;
        }
        // Later changes to the permMap cache entry are not seen by an instance that already loaded
        // it.
        permMap = (Map<String, Integer>) SerializationUtils.fromJsonString(this.getPageCache().get("permMap"), Map.class);
        return permMap;

    }

    private void selectedNodeIdChanged() {
        // Both scope checkboxes are reset inside beginInit and endInit, then pushed to the client
        // and the cached scope removed.
        getModel().beginInit();
        getModel().setValue(allsubordinate, false);
        getModel().setValue(directLevel, false);
        getModel().endInit();
        this.getView().updateView(allsubordinate);
        this.getView().updateView(directLevel);
        this.getPageCache().remove("cache_orgScope");
    }

    /**
     * 收集当前单据F7的维度.
     */
    private Map<String, Object> collectDimensionF7Map() {
        Map<String, Object> f7KeyMap = new HashMap<>(4);
        // 收集维度F7
        for (String key : f7KEYS) {
            DynamicObject col = (DynamicObject) this.getModel().getValue(key);
            // All or nothing: any empty selector returns an empty map, which callers treat as not
            // ready.
            if (col != null) {
                f7KeyMap.put(key, col.getLong("id"));
            } else {
                return new HashMap<>(1);
            }
        }
        return f7KeyMap;
    }

    /**
     * 根据单据维度F7，调整分录过滤条件和剩余的过滤条件重刷右侧列表.
     */
    private void refreshRigthList(List<QFilter> adjustQF, List<QFilter> entryQF) {
        BillList billList = this.getControl("billlistap");
        // Selection is cleared before the new filter is applied.
        billList.clearSelection();
        // Sets the filter built from selectors, tree selection and the given lists, then reloads.
        billList.setFilterParameter(getRefreshRightListFilter(adjustQF, entryQF));
        billList.refresh();
        // 根据显示列表默认按钮
        AdjustShowStyleController.refreshListShowStyle(this.getView(), getModelId());
        // The feature checks run after the style controller so their hides come last.
        if (BlackListUtils.hasFeatureInCm("CMTraJur")) {
            // 隐藏按钮
            this.getView().setVisible(false, "btn_entrysearch", "btn_createlinkage", "btn_sharefromother", "btn_shareentrysearch");
        }
        if (BlackListUtils.hasFeatureInCm("CMLink")) {
            // 隐藏按钮
            this.getView().setVisible(false, "btn_entrysearch", "btn_createlinkage", "btn_detail_link", "btn_checkTarLinkRepeat");
        }
        if (BlackListUtils.hasFeatureInCm("CMTra")) {
            // 隐藏按钮
            this.getView().setVisible(false, "btn_adddiffentry");
        }
    }

    /**
     * 获取刷新列表的过滤条件.
     */
    private FilterParameter getRefreshRightListFilter(List<QFilter> adjustQF, List<QFilter> entryQF) {

        FilterParameter fp = new FilterParameter();
        Map<String, Object> filterMap = collectDimensionF7Map();
        // With an empty selector the list is cleared and the always-false condition 1 = 0 added.
        if (filterMap.isEmpty()) {
            BillList billList = this.getControl("billlistap");
            billList.clearData();
            fp.getQFilters().add(new QFilter("1", "=", 0));
        } else {
            // A realProcess parameter limits entries to those process numbers.
            if (this.getFormCustomParam("realProcess") != null) {
                if (entryQF == null) {
                    entryQF = new ArrayList<>(16);
                }
                entryQF.add(new QFilter("process.number", "in", this.getFormCustomParam("realProcess")));
            }

            Set<Object> adjustIds = new HashSet<>(16);
            // collectAdjust maps organization id to entry ids for the resolved range; the union is
            // kept, so {101: [1, 2], 102: [2, 3]} gives ids {1, 2, 3}.
            Map<Long, Set<Object>> orgMap = AdjustmentServiceHelper.collectAdjust(getModelId(), ((Long) filterMap.get("scenario")),
                    (Long) filterMap.get("year"), (Long) filterMap.get("period"), getResolvedSelectOrgRange(), entryQF);
            orgMap.forEach((orgId, adjustSet) -> adjustIds.addAll(adjustSet));

            // Header filters from the filter container are added unchanged.
            if (adjustQF != null) {
                fp.getQFilters().addAll(adjustQF);
            }

            // The catalog permission filter applies only when getAdjCaltlogQFilter returns one.
            QFilter caltLofQf = getAdjCaltlogQFilter();// 分录分类
            if (caltLofQf != null) {
                fp.getQFilters().add(caltLofQf);
            }

            // Only entries found for the organization range can appear.
            fp.getQFilters().add(new QFilter("id", "in", adjustIds));

            // 根据是否是合并界面添加状态过滤字段
            if (this.isMergeOpenView()) {
                // Merge view: adjustStatus 0 shows only audited entries, any other value only
                // non-audited ones.
                int adjustStatus = (Integer) this.getFormCustomParam("adjustStatus");
                if (adjustStatus == 0) {// 查询调整状态为审核的序时簿
                    fp.getQFilters().add(new QFilter("status", "=", RptAdjustStatusEnum.AUDIT.status()));
                } else {// 查询调整状态不为审核的序时簿
                    fp.getQFilters().add(new QFilter("status", "!=", RptAdjustStatusEnum.AUDIT.status()));
                }
            } else if (this.isShareFrom()) {
                // 共享页面只查询已审核的分录
                fp.getQFilters().add(new QFilter("status", "=", RptAdjustStatusEnum.AUDIT.status()));
            }

            // 只加载传入的分录
            if (this.getFormCustomParam("adjustIds") != null) {
                // An adjustIds parameter also limits the list to those ids.
                fp.getQFilters().add(new QFilter("id", "in", this.getFormCustomParam("adjustIds")));
            }
        }
        return fp;
    }

    private Set<Long> getOrgInRange(Long selectedOrgNodeId, String orgScope) {

        // A null node gives an empty range.
        if (selectedOrgNodeId == null) {
            return new HashSet<>();
        }

        // No scope, or VALUE_10, gives just the node itself.
        if (orgScope == null || orgScope.isEmpty() || Integer.parseInt(orgScope) == RangeEnum.VALUE_10.getValue()) {
            Set<Long> orgInRange = new HashSet<>(16);
            orgInRange.add(selectedOrgNodeId);
            return orgInRange;
        }

        // Wider scopes need the cached tree; none gives an empty range.
        TreeModel<? extends AbstractTreeNode<Object>> treeModel =
                TreeModel.toTreeModel(getPageCache(), cache_treeorg);
        if (treeModel == null) {
            return new HashSet<>();
        }
        List<? extends AbstractTreeNode<Object>> treeNodes = null;
        int scope = Integer.parseInt(orgScope);
        // VALUE_50 (all-levels checkbox) uses seekChildrenByGivenNode; VALUE_30 (direct-level
        // checkbox) uses seekChildrenIf accepting every node; any other value gives an empty
        // range.
        if (scope == RangeEnum.VALUE_50.getValue()) {
            // get sub orgs
            treeNodes = treeModel.seekChildrenByGivenNode(selectedOrgNodeId.toString(), true);
        } else if (scope == RangeEnum.VALUE_30.getValue()) {
            treeNodes = treeModel.seekChildrenIf(selectedOrgNodeId.toString(), true, node -> true);
        }
        if (treeNodes == null || treeNodes.isEmpty()) {
            return new HashSet<>();
        }
        Set<Long> orgInRange = new HashSet<>(treeNodes.size());
        for (AbstractTreeNode<Object> treeNode : treeNodes) {
            String orgId = treeNode.getId();
            if (orgId != null && !orgId.isEmpty()) {
                orgInRange.add(Long.valueOf(orgId));
            }
        }
        // The numbers of the found organizations are looked up.
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_entitymembertree", "number, member",
                new QFilter("id", "in", orgInRange).toArray());
        // Every member of the model with one of those numbers is added, so the same organization
        // number in other places is included.
        query = QueryServiceHelper.query("bcm_entitymembertree", "id",
                new QFilter("number", "in", query.stream().map(v -> v.get("number")).collect(Collectors.toSet()))
                        .and(QFilter.of("model = ?", this.getModelId()))
                        .toArray());
        Set<Long> temp = orgInRange;
        query.forEach(row -> temp.add(row.getLong("id")));
        return orgInRange;
    }

    @Override
    public long getModelId() {
        // 0 when no model is selected.
        DynamicObject modelDy = (DynamicObject) this.getModel().getValue(model);
        if (null != modelDy) {
            return modelDy.getLong("id");
        }
        return 0L;
    }

    /**
     * 生成期间延续和年度延续.
     */
    private void generateContinueJournal() {
        DynamicObject scenarioDy = (DynamicObject) getModel().getValue("scenario");
        DynamicObject yearDy = (DynamicObject) getModel().getValue("year");
        DynamicObject periodDy = (DynamicObject) getModel().getValue("period");

        // Period continuation and year continuation run as two asynchronous operations, each
        // resolving the organization range on its own.
        AdjustContinueOperation periodContinue =
                new AdjustContinueOperation(this.getModelId(), scenarioDy.getLong("id"), yearDy.getLong("id"), periodDy.getLong("id"),
                        getResolvedSelectOrgRange(), JournalTypeEnum.PERIOD);
        periodContinue.asynexcute();

        AdjustContinueOperation yearContinue =
                new AdjustContinueOperation(this.getModelId(), scenarioDy.getLong("id"), yearDy.getLong("id"), periodDy.getLong("id"),
                        getResolvedSelectOrgRange(), JournalTypeEnum.YEAR);
        yearContinue.asynexcute();

        // One log form is opened for both runs.
        this.openAdjustOperLog(AdjustOperTypeEnum.PERIODCONTINUEOPERATION);
    }

    private void openAdjustOperLog(AdjustOperTypeEnum continueoperation, CloseCallBack closeCallBack) {
        // Adds the scheme and model id to the selector map even when that map came back empty.
        Map<String, Object> f7Map = collectDimensionF7Map();
        f7Map.put("cslscheme", this.getModel().getValue("cslscheme_id"));
        f7Map.put("model", this.getModelId());
        AdjustOperationThreadHelper.openAdjustOperLog(this.getView(), continueoperation, f7Map, closeCallBack);
    }

    private void openAdjustOperLog(AdjustOperTypeEnum continueoperation) {
        // Closing the log form refreshes the list.
        this.openAdjustOperLog(continueoperation, new CloseCallBack(this, "refreshBillList"));
    }

    private OperationResult transformContinueAndNormal(List<JournalTypeEnum> sources, JournalTypeEnum target, Object[] ids) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "in", ids);
        // Loads the selected entries to check their journal types.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bcm_rptadjust", selectFields, qfBuilder.toArray());
        Set<Long> usefulSet = new HashSet<>(16);
        Map<Long, DynamicObject> unUsefulSMap = new HashMap<>();
        OperationResult operationResult = new OperationResult();
        operationResult.setBillCount(ids.length);
        // Entries whose type is in sources are eligible; others become errors below.
        Set<String> typeSet = sources.stream().map(JournalTypeEnum::getKey).collect(Collectors.toSet());
        for (DynamicObject dynamicObject : dynamicObjects) {
            String type = dynamicObject.getString(JOURNAL_TYPE);
            if (typeSet.contains(type)) {
                usefulSet.add(dynamicObject.getLong("id"));
            } else {
                unUsefulSMap.put(dynamicObject.getLong("id"), dynamicObject);
            }
            // Every loaded id is added as success, then replaced by the eligible set.
            operationResult.addSuccessPkId(dynamicObject.getLong("id"));
        }

        // For three selected entries, two normal and one continued, converting normal to period
        // keeps the two normal ones as candidates and bill count 3.
        operationResult.setSuccessPkIds(new ArrayList<>(usefulSet));

        // 业务校验
        AdjustmentServiceHelper.checkAdjustByValidator(this.getModelId(), operationResult.getSuccessPkIds(), validatorConfig -> {
            validatorConfig.setValidateResult(operationResult);
            validatorConfig.addValidator(new AdjustCheckPermValidator());
        });

        // 只更新校验通过的记录
        if (operationResult.getSuccessPkIds().size() > 0) {
            // Only eligible ids that pass the permission validator are updated.
            usefulSet.retainAll(operationResult.getSuccessPkIds());
            batchUpdateJournalType(this.getControl("billlistap"), usefulSet, target.getKey());
        }
        // 不满足条件的记录放到失败中归档
        if (unUsefulSMap.size() > 0) {
            for (Map.Entry<Long, DynamicObject> entry : unUsefulSMap.entrySet()) {
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                // The error text depends on whether the conversion starts from normal or from
                // continued entries; each error reads "number: message".
                String err = sources.contains(JournalTypeEnum.NORMAL)
                        ? ResManager.loadKDString("只能对常规分录操作才能成功", "RptAdjustdListPlugin_107", "fi-bcm-formplugin")
                        : ResManager.loadKDString("只有延续类分录才能执行延续转常规的操作", "RptAdjustdListPlugin_108", "fi-bcm-formplugin");
                errorInfo.setMessage(entry.getValue().getString("number") + ": " + err);
                errorInfo.setPkValue(entry.getKey());
                errorInfo.setErrorLevel(ErrorLevel.Error.name());
                operationResult.addErrorInfo(errorInfo);
            }
        }

        return operationResult;
    }

    private void batchUpdateJournalType(BillList billList, Set<Long> idSet, String journalType) {
        // Sets journal type, modifier and modify time on each record and saves them in one call.
        DynamicObject[] rptAdjustArray = BusinessDataServiceHelper.load(idSet.toArray(), billList.getEntityType());
        for (DynamicObject dy : rptAdjustArray) {
            dy.set(JOURNAL_TYPE, journalType);
            dy.set("modifier", getUserId());
            dy.set("modifytime", TimeServiceHelper.now());
        }
        SaveServiceHelper.save(rptAdjustArray);
    }

    private void batchChangeJournalType(String key) {
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        OperationResult operationResult = new OperationResult();
        if (selectedRows != null && selectedRows.size() > 0) {
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            String logType = "";
            // Picks source types, target type and log label for the key.
            switch (key) {
                case ACTION_NORMAL_TO_PERIOD:
                    operationResult = transformContinueAndNormal(Arrays.asList(JournalTypeEnum.NORMAL), JournalTypeEnum.PERIOD, primaryKeyValues);
                    logType = ResManager.loadKDString("常规转按期延续", "RptAdjustdListPlugin_110", "fi-bcm-formplugin");
                    break;
                case ACTION_NORMAL_TO_YEAR:
                    operationResult = transformContinueAndNormal(Arrays.asList(JournalTypeEnum.NORMAL), JournalTypeEnum.YEAR, primaryKeyValues);
                    logType = ResManager.loadKDString("常规转按年延续", "RptAdjustdListPlugin_111", "fi-bcm-formplugin");
                    break;
                case ACTION_CONTINUE_TO_NORMAL:
                    operationResult =
                            transformContinueAndNormal(Arrays.asList(JournalTypeEnum.PERIOD, JournalTypeEnum.YEAR), JournalTypeEnum.NORMAL, primaryKeyValues);
                    logType = ResManager.loadKDString("延续转常规", "RptAdjustdListPlugin_112", "fi-bcm-formplugin");
                    break;
                default:
                    break;
            }
            // Log names come from the current selection; handleOperationLog also refreshes the
            // list.
            logMessageMap = getlogMessageMap();
            handleOperationLog(operationResult, logType);
            this.refreshBillList();
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据。", "RptAdjustdListPlugin_25", "fi-bcm-formplugin"));
        }
    }

    private boolean isExistAuditFlow() {
        return this.existAuditFlow;
    }

    private void loadPageRowFromDB() {
        // 设置上一次保存的分页行数
        BillList billList = (BillList) this.getView().getControl("billlistap");
        // Restores the page size stored by beforeClosed, when one exists.
        ListUserConfig listUserConfig = ListUserConfig.retrieve(billList.getBillFormId());
        if (listUserConfig != null) {
            billList.setPageRow(listUserConfig.getPageRows());
        }
    }

    @Override
    public void setDataPerm(boolean hasDataPerm) {
        // Stored as "1" or "0" in the page cache.
        this.getPageCache().put("DataPermControl", hasDataPerm ? "1" : "0");
    }

    @Override
    public boolean getDataPerm() {
        // Anything but "0", including no entry, counts as having permission.
        return !"0".equals(this.getPageCache().get("DataPermControl"));
    }

}
