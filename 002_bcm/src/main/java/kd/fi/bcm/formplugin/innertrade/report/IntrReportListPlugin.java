/*
 * Lists inter-company working-paper templates for one selected organisation and lets the user fill
 * them in and move them between statuses. The user picks a model, scenario, year, period, currency
 * and optional template groups, and the left tree shows the non-leaf entity members the user may
 * see. Clicking a tree node caches the member id under "entityselectedNodeId" and rebuilds the
 * entryentity grid. The grid takes the templates dispensed to that entity, filters them by
 * organisation, catalog and template permission, and joins each template with its
 * bcm_intrreportentity record for the chosen dimensions. Toolbar items act on the selected grid
 * rows and then reload the grid: status moves, adjustment generation and table reset, each after a
 * period-open check. A hyperlink opens a filling tab or reuses one that is already open, and the
 * page cache carries the tree, search hits, selection history and permission maps between events.
 */
package kd.fi.bcm.formplugin.innertrade.report;

import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.innertrade.adjust.AdjustRecordHelper;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.business.innertrade.report.IntrReportHelper;
import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.serviceHelper.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.innertrade.IntrReportStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.cslscheme.CslSchemeUtils;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.innertrade.report.multi.IntrReportPostmanByTemplate;
import kd.fi.bcm.formplugin.report.IIncreaseReportTab;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.util.OrgUtils;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 底稿填报
 */
public class IntrReportListPlugin extends AbstractBaseListPlugin implements TreeNodeClickListener, IRefreshList {

    //实体维树形
    private static final String treeview_entity = "treeview_entity";
    //模板维树形
    private static final String treeview_template = "treeview_template";
    //组织树缓存
    private static final String cache_treeorg = "cache_treeentity";
    /**
     * Page cache key of the template tree that searchMember reads when it is asked to search
     * templates rather than entities.
     */
    private static final String cache_treetemplate = "cache_treetemplate";
    private static final String allsubordinate = "alllevel";
    private static final String directLevel = "directlevel";
    private static final String selectorgs = "selectorgs";

    //填报状态
    private static final String btn_complete = "baritemap_ok";
    private static final String btn_cancel = "baritemap_cancel";
    private static final String btn_commit = "baritemap_submit";
    private static final String btn_sendback = "baritemap_return";
    //生成分录
    private static final String btn_genadjust = "btn_genadjust";
    //刷新树
    private static final String btn_refresh = "baritemap_refresh";

    //公共用户选择器
    private static final String model = "model";
    private static final String currency = "currency";
    private static final String type = "type";
    /**
     * Property keys of the common dimensions. initialize binds them as leaf-level single-member
     * pickers, and afterCreateNewData and propertyChanged pass them as a group to the inherited
     * user-selection helpers; model and type are not in this set.
     */
    private static final Set<String> dimKeys = Sets.newHashSet("scenario","year","period",currency);
    private static final String modelf7id = "modelf7id";
    private static final String scenariof7id = "scenariof7id";
    private static final String yearf7id = "yearf7id";
    private static final String periodf7id = "periodf7id";
    private static final String currencyf7id = "currencyf7id";
    private static final String typef7id = "typef7id";

    //公共维度缓存
    private static final String modelCacheKey = "KEY_MODEL_ID";//模型ID
    //展现类型
    private static final String showorgtype_cache = "showorgtype";
    /**
     * Field names used when copying template values into grid rows and when reading member ids
     * from the dimension objects.
     */
    private static final String NAME = "name";
    private static final String NUMBER = "number";
    private static final String ID = "id";

    //底稿分录
    private static final String entryentity = "entryentity";

    //缓存列表左焦点 左列表
    protected static final String ROWLLIST = "llist";
    /**
     * Holds, as a decimal string, the index into the ROWLLIST hit list of the hit that is now
     * focused; searchMember resets it to "0" and the previous and next buttons move it by one.
     */
    protected static final String LFOCUS = "lfocus";
    //缓存列表左焦点 右列表
    protected static final String ROWRLIST = "rlist";
    protected static final String RFOCUS = "rfocus";
    //缓存体系树形节点
    private static final String treeview_id_cache = "treeEntity";


    /**
     * Prefix of the page ids built by getMenuPageId, so that a later click with the same entity
     * and dimensions finds the filling tab that is already open.
     */
    public static final String PREFIX_TEMPLETE = "Innertrade_Template_";

    // 维度权限map的缓存键
    public static final String ORG_PERM_MAP = "orgPermMap";
    /**
     * Like ORG_PERM_MAP, each of these keys holds a serialized map from member id to permission
     * class value, filled by cacheAllPermMap and read by filterByPerm.
     */
    public static final String CATALOG_PERM_MAP = "catalogPermMap";
    public static final String TMPL_PERM_MAP = "tmplPermMap";
    /**
     * Page cache key of the serialized set of template ids that filterByPerm marks read-only
     * because the user has read-only permission on the selected organisation; checkReadOnly reads
     * it.
     */
    public static final String READ_ONLY_TMPL_IDS = "readOnlyTmplIds";
    //重置底稿
    public static final String btn_reset="btn_reset";
    /**
     * Callback id of the reset confirmation, so that confirmCallBack can send a Yes answer to
     * resetTable.
     */
    private static final String RESET_TABLE = "reset_table";

    // 需要接受报表周期检查的操作
    private static final Set<String> PERIOD_CHECK_BTNS = Sets.newHashSet(btn_complete, btn_cancel,
            btn_commit, btn_sendback, btn_genadjust, btn_reset);
    //存储的无权限目录数据
    public static final String CATALOG_NOPERM_IDSET = "catalog_noperm_idset";

    //允许重置的状态集合
    Set<IntrReportStatusEnum> RESET_STATUS = Sets.newHashSet(IntrReportStatusEnum.UNWEAVE,IntrReportStatusEnum.EDITING,IntrReportStatusEnum.REJECTED);

    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(IntrReportListPlugin.class);
    private static final String ctl_cslscheme = "cslscheme";
    /**
     * Memo of the member permission map decoded from page cache key "permMap", so that repeated
     * lookups in the same plugin instance skip the JSON parse.
     */
    private Map<String,Integer> permMap;


    @Override
    public void initialize() {
        super.initialize();
        //处理公共维度
         Map<String, SingleF7TypeEnum> map = new HashMap<>();
        // Every common dimension key is mapped to LEAF, so each picker offers only leaf members;
        // the map is then handed to the inherited single-member F7 setup.
        asMapF7toType(new ArrayList<>(dimKeys), SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //注册树形控件的节点点击事件
        TreeView orgTreeView = this.getControl(treeview_entity);
        // Node clicks in the entity tree go to treeNodeClick, which stores the selection and
        // reloads the grid.
        orgTreeView.addTreeNodeClickListener(this);

        // These buttons are routed to click, which handles only the searchbefore and searchnext
        // keys.
        addClickListeners("searchbefore","searchnext","searchbefore1","searchnext1");
        Search sl = this.getControl("entitysearchap");
        // Pressing Enter lower-cases and trims the text and searches the entity tree. Empty text
        // clears the cached hit list, so the previous and next buttons then ask the user to search
        // first.
        sl.addEnterListener(event -> {
            if (event.getText()!=null && !"".equals(event.getText())) {
                searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim(), true);
            } else {
                getPageCache().put(ROWLLIST, null);
                this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
            }
        });
        //公共维度
        MulBasedataEdit type = this.getControl(IntrReportListPlugin.type);
        // The template group picker and the currency picker both get their list filters in
        // beforeF7Select.
        type.addBeforeF7SelectListener(this);

        BasedataEdit curF7 = this.getControl(currency);
        curF7.addBeforeF7SelectListener(this);

        //分录
        EntryGrid eg = this.getControl(entryentity);
        // A hyperlink on a grid row opens the filling page. Paging rebuilds the whole grid,
        // because refreshEntryEntityList clears it and loads it again.
        eg.addHyperClickListener(this::hyperLinkClick);
        eg.addPagerClickListener(pagerClickEvent -> refreshEntryEntityList());

    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String f7Key = beforeF7SelectEvent.getProperty().getName();

        // 处理模板分组过滤
        if(IntrReportListPlugin.type.equals(f7Key)){
            // Filters are set only when the picker opens as a list; other show parameters are left
            // as they are.
            if (beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter) {
                List<QFilter> qFilters = new ArrayList<>();
                qFilters.add(new QFilter("model.id", "=", getModelId()));
                // Group choices are limited to catalog nodes of the current model whose long
                // number starts with "root.InnerTrade", so only that subtree is offered.
                qFilters.add(new QFilter("longnumber", "like", "root.InnerTrade%"));

                // Catalog ids that cacheAllPermMap stored as having no permission are excluded.
                // The key is removed when there are none, so in that case no "not in" filter is
                // added.
                if(getPageCache().get(CATALOG_NOPERM_IDSET)!= null){
                    List<Long> noPermCatlogPerm = (List<Long>)ObjectSerialUtil.deSerializedBytes(getPageCache().get(CATALOG_NOPERM_IDSET));
                    qFilters.add(new QFilter("id", "not in", noPermCatlogPerm));
                }

                // 加过滤后，重新赋值
                ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                // The generic bos_listf7 list form shows the filtered rows, sorted by long number.
                formShowParameter.setFormId("bos_listf7");
                formShowParameter.getListFilterParameter().setQFilters(qFilters);
                // 设置分组排序
                formShowParameter.getListFilterParameter().setOrderBy("longnumber");
            }
        }else if(currency.equals(f7Key)){
            if (beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter) {
                List<QFilter> qFilters = new ArrayList<>();
                qFilters.add(new QFilter("model.id", "=", getModelId()));
                // Currency choices come from the current model, leave out the numbers listed in
                // IntrConstant.CURRENCYNUM, and include only leaf members.
                qFilters.add(new QFilter("number", "not in", IntrConstant.CURRENCYNUM));
                //仅需要叶子节点
                qFilters.add(new QFilter("isleaf", "=", true));

                // 加过滤后，重新赋值
                ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                formShowParameter.setFormId("bos_listf7");
                formShowParameter.getListFilterParameter().setQFilters(qFilters);
            }
        }
    }


    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("searchbefore".equals(key) || "searchnext".equals(key)) {
            // Focus index into the hit list; it stays 0 when LFOCUS is not cached yet.
            int rowCount = 0;
            TreeView treeView = this.getControl(treeview_entity);
            TreeModel treeModel = TreeModel.toTreeModel(getPageCache(), cache_treeorg);
            // ROWLLIST holds the JSON list of hit ids written by searchMember. Without it there is
            // nothing to step through, so a tip asks for a search first.
            String rowcache = getPageCache().get(ROWLLIST);
            String count = getPageCache().get(LFOCUS);
            if (count != null) {
                rowCount = Integer.parseInt(count);
            }
            if (null == rowcache) {
                getView().showTipNotification(ResManager.loadKDString("请先输入需要搜索的内容后按回车键。",
                        "ReportListPlugin_1", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            List<Long> rowList = (List<Long>) SerializationUtils.fromJsonString(rowcache, List.class);
            if ("searchbefore".equals(key)) {
                // Index 0 blocks stepping back and index size-1 blocks stepping forward, so
                // rowCount stays within 0..size-1. For example, with 3 hits and focus at 2, next
                // only shows the last-item tip.
                if (0 == rowCount) {
                    getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。",
                            "ReportListPlugin_2", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                rowCount--;
            } else if ("searchnext".equals(key)) {
                if (rowList.size() - 1 == rowCount) {
                    getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。",
                            "ReportListPlugin_3", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                rowCount++;
            }
            // The new index is stored only when the entry at that index is not empty, so the next
            // step starts from the node that is actually focused.
            if(!ObjectUtils.isEmpty(rowList.get(rowCount))){
                String focusnode = String.valueOf(rowList.get(rowCount));
                getPageCache().put(LFOCUS, String.valueOf(rowCount));
                // The parent id is needed because TreeNode and treeNodeClick both take a parent id
                // and a node id; the click reloads the grid for the hit the same way a user click
                // does.
                ITreeNode parent = treeModel.searchByNodeId(focusnode).getParent();
                String parentId = parent == null ? null : parent.getId();
                treeView.focusNode(new TreeNode(parentId, focusnode, ""));
                treeView.treeNodeClick(parentId, focusnode);
                // Walks up from the parent, expanding each ancestor, until it reaches one with no
                // parent, so that the focused node is visible however deep it lies.
                while (parentId != null) {
                    String temp = parentId;
                    treeView.expand(temp);
                    if (((AbstractTreeNode) treeModel.searchByNodeId(temp).getParent()) == null) {
                        break;
                    }
                    parentId = ((AbstractTreeNode) treeModel.searchByNodeId(temp).getParent()).getId();
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //数据清空
        this.getModel().deleteEntryData(entryentity);
        // The model comes from the user's saved selection for the "model" field; an empty id means
        // no model is available to this user.
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model");
        // With no model, the cached model id is cleared and loading stops, because every later
        // step queries by model.
        if (StringUtils.isEmpty(modelId)) {
            getPageCache().put(modelCacheKey, null);
            this.getView().showTipNotification(ResManager.loadKDString("没有体系可以使用。",
                    "ReportListPlugin_4", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // Fills scenario, year, period and currency from the user's saved choices before the
        // currency check and the tree build read them.
        refreshBillByUserSelect(new ArrayList<>(IntrReportListPlugin.dimKeys), false);
        initCslschemeValue(modelId, false);

        //判断体系是否存在默认币DC
        if (!dealCurrencyF7()) {
            // Without a DC currency member in the model, loading stops here, before the permission
            // maps are cached and the tree is built.
            this.getView().showTipNotification(ResManager.loadKDString("当前体系没有默认币, 请升级体系。",
                    "ReportListPlugin_5", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // From here on, the model id is the one in page cache key KEY_MODEL_ID, which
        // cacheAllPermMap and checkDimOfUserSelected also read; the tree is built only when it is
        // non-empty.
        modelId = getPageCache().get(modelCacheKey);
        // The permission maps must be cached before refreshTree. The tree build ends in
        // refreshEntryEntityList, whose filterByPerm deserializes these maps.
        cacheAllPermMap();
        Object showOrgType = this.getModel().getValue(showorgtype_cache);
        // buildTreeCache reads the show type from the page cache, not from the model, so it is
        // copied there before the tree is built.
        getPageCache().put(showorgtype_cache, showOrgType.toString());
        if (!kd.bos.dataentity.utils.StringUtils.isEmpty(modelId)) {
            refreshTree(Long.valueOf(modelId));
        }

        // 检查分组方案
        checkGradeOrgScheme();

    }

    /**
     * 处理币种F7选择器
     */
    private boolean dealCurrencyF7() {
        boolean dealStatus = true; // 处理状态，成功或失败
        // Looks for a currency member numbered DC in the current model's currency dimension and
        // returns false when the query finds no row.
        QFilter qf = QFilter.of("model =? and dimension.number=? and number=?", getModelId(), DimTypesEnum.CURRENCY.getNumber(), "DC");
        DynamicObject one = QueryServiceHelper.queryOne("bcm_currencymembertree", "id", new QFilter[]{qf});
        if (null == one) {
            dealStatus = false;
        }
        return dealStatus;
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();

        // 校验组织，期间是否开启
        if (PERIOD_CHECK_BTNS.contains(itemKey)) {
            // checkOrgPeriodOpen throws KDBizException when dimensions are missing or the period
            // is not open, and that aborts the switch below. Refresh is not in the checked set.
            checkOrgPeriodOpen();
        }

        // Each status button passes its target status, and updateRptStatus works out which current
        // statuses may move to it. Reset only asks for confirmation here; the work runs in
        // confirmCallBack when the answer is Yes.
        switch (itemKey) {
            case btn_complete:
                updateRptStatus(IntrReportStatusEnum.COMPLETE);
                break;
            case btn_cancel:
                updateRptStatus(IntrReportStatusEnum.EDITING);
                break;
            case btn_commit:
                updateRptStatus(IntrReportStatusEnum.REPORTED);
                break;
            case btn_sendback:
                updateRptStatus(IntrReportStatusEnum.REJECTED);
                break;
            case btn_genadjust:
                generateAdjust();
                break;
            case btn_reset:
                showConfirm(ResManager.loadKDString("确认是否清空底稿数据且将底稿编制状态重置为未编制？","IntrReportListPlugin_23", "fi-bcm-formplugin", new Object[0]), RESET_TABLE);
                break;
            case btn_refresh:
                refreshTree(null);
                break;
            default:
                break;

        }
    }

    private void resetTable(){
        // getReportStatus groups the selected rows by status and throws when no row is selected,
        // so the reset stops before anything changes.
        Map<IntrReportStatusEnum, Set<FourTuple<Long, String, String, Long>>> reportStatus = getReportStatus();
        Set<FourTuple<Long, String, String, Long>> unweaveRpts = reportStatus.get(IntrReportStatusEnum.UNWEAVE);
        Set<FourTuple<Long, String, String, Long>> editingRpts = reportStatus.get(IntrReportStatusEnum.EDITING);
        Set<FourTuple<Long, String, String, Long>> rejectedRpts = reportStatus.get(IntrReportStatusEnum.REJECTED);
        // If none of the selected templates is UNWEAVE, EDITING or REJECTED, nothing is reset and
        // only a tip is shown.
        if (CollectionUtils.isEmpty(unweaveRpts) && CollectionUtils.isEmpty(editingRpts) && CollectionUtils.isEmpty(rejectedRpts)) {
            this.getView().showTipNotification(ResManager.loadKDString("仅未编制、编制中或已打回状态的底稿允许进行整表重置。", "IntrReportListPlugin_21", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        StringBuilder message = new StringBuilder(16);
        // Every selected template gets a line in the result. Templates in a resettable status are
        // reset unless they are read-only, and templates in any other status are listed as failed.
        for (Map.Entry<IntrReportStatusEnum, Set<FourTuple<Long, String, String, Long>>> kv : reportStatus.entrySet()) {
            if(RESET_STATUS.contains(kv.getKey())){
                for (FourTuple<Long, String, String, Long> data : kv.getValue()) {
                    //只读权限的底稿不处理
                    if(!checkReadOnly(data.item1)){
                        // getIntrParam takes the entity from the page cache and the other
                        // dimensions from the form, so all selected templates are reset for the
                        // same entity, scenario, year, period and currency.
                        IntrReportHelper.resetTable(getIntrParam(data.item1));
                        message.append(data.item2).append(" ").append(data.item3).append("：").append(ResManager.loadKDString("整表重置成功。", "IntrReportListPlugin_22", "fi-bcm-formplugin", new Object[0])).append("\n");
                    }else{
                        message.append(data.item2).append(" ").append(data.item3).append("：").append(ResManager.loadKDString("当前用户无此底稿权限。", "IntrReportListPlugin_25", "fi-bcm-formplugin", new Object[0])).append("\n");
                    }
                }
            }else{
                for (FourTuple<Long, String, String, Long> data : kv.getValue()) {
                    message.append(data.item2).append(" ").append(data.item3).append("：").append(ResManager.loadKDString("整表重置失败。", "IntrReportListPlugin_24", "fi-bcm-formplugin", new Object[0])).append("\n");
                }
            }
        }
        // The summary lists one "number name: result" line per template, and the same text is
        // written to the operation log.
        this.getView().showMessage(ResManager.loadKDString("仅未编制、编制中或已打回状态的底稿允许进行整表重置，整表重置结果：", "IntrReportListPlugin_19", "fi-bcm-formplugin", new Object[0]), message.toString(), MessageTypes.Commit);
        //记录操作日志
        writeLog(ResManager.loadKDString("整表重置", "IntrReportListPlugin_20", "fi-bcm-formplugin", new Object[0]), message.toString());
        // Rebuilds the grid so that the reset rows show their new status.
        refreshEntryEntityList();
    }

    protected void showConfirm(String msg,String callBackId) {
        // The callback id travels with the listener, and confirmCallBack switches on it when the
        // dialog closes.
        this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId, this));
    }

    private IntrMergeParam getIntrParam(Long templateId){
        // Precondition: model, scenario, year, period and currency are set on the form and a
        // selected entity is cached; each is dereferenced directly.
        DynamicObject model = (DynamicObject) this.getModel().getValue(IntrReportListPlugin.model);
        IDNumberTreeNode entity = MemberReader.findMemberById(getModelId(), "bcm_entitymembertree",
                LongUtil.toLong(getPageCache().get("entityselectedNodeId")));
        DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        // The model is passed as its id with its shownumber, and its plain number is set
        // separately on the parameter; the entity is passed with id, number and long number.
        IntrMergeParam param = new IntrMergeParam(new Pair(model.getLong("id"), model.getString("shownumber")), templateId,
                new Tuple(entity.getId(), entity.getNumber(), entity.getLongNumber()), new Pair(scenario.getLong("id"), scenario.getString("number")),
                new Pair(year.getLong("id"), year.getString("number")), new Pair(period.getLong("id"), period.getString("number")),
                new Pair(currency.getLong("id"), currency.getString("number")));
        param.setModelNumber(model.getString("number"));
        return param;
    }

    // 校验选中组织对应的报表周期是否开启
    private void checkOrgPeriodOpen() {
        Map<String, Long> f7Map = getF7id();
        // getF7id returns null when any of the five dimensions is unset. Model, scenario, year and
        // period are then checked one by one, and a missing one aborts the action with an
        // exception.
        if (null == f7Map || null== f7Map.get(modelf7id)
                || null== f7Map.get(scenariof7id) || null== f7Map.get(yearf7id) || null==f7Map.get(periodf7id)) {
            throw new KDBizException(ResManager.loadKDString("请补全搜索条件。","IntrReportListPlugin_18", "fi-bcm-formplugin", new Object[0]));
        }
        // The period check runs only when the model's boolean config parameter CM012 is true;
        // otherwise every action goes ahead.
        boolean periodManage = ConfigServiceHelper.getBoolParam(f7Map.get(modelf7id), "CM012");
        if (periodManage) {
            String selectEntityId = getPageCache().get("entityselectedNodeId");
            // The entity is resolved from the cached selected node id within the model found by
            // its number; the status row is then looked up by that entity's number.
            IDNumberTreeNode entity = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(f7Map.get(modelf7id)),
                    Long.valueOf(selectEntityId));
            DynamicObject checkRows = PeriodSettingHelper.batchSelectPeriodStatusOpenbyUntreated(f7Map.get(modelf7id),
                    entity.getNumber(), f7Map.get(scenariof7id), f7Map.get(yearf7id), f7Map.get(periodf7id));
            // A missing status row, or a row whose datastatus is "B", counts as not open and
            // throws with the entity's name.
            if (null == checkRows || "B".equals(checkRows.getString("datastatus"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("\"%s\"没有打开数据期间，操作失败。","IntrReportListPlugin_17", "fi-bcm-formplugin", new Object[0]),entity.getName()));
            }
        }
    }

    private void generateAdjust() {
        Map<IntrReportStatusEnum, Set<FourTuple<Long, String, String, Long>>> reportStatus = getReportStatus();
        // Only selected templates whose report is REPORTED are passed on to adjustment generation.
        Set<FourTuple<Long, String, String, Long>> reportedRpts = reportStatus.get(IntrReportStatusEnum.REPORTED);
        StringBuilder message = new StringBuilder(16);
        // When no selected row is REPORTED, only a tip is shown and no log is written.
        if (null != reportedRpts && reportedRpts.size() > 0) {
            for (FourTuple<Long, String, String, Long> data : reportedRpts) {
                //只读权限的底稿不处理
                if(!checkReadOnly(data.item1)){
                    // The report is loaded again by its id (item4, the report id set by
                    // mergeDataByStatus). Its model, template and dimension ids drive
                    // generateAdjustInfo, whose "message" entry goes into the summary.
                    String selectFields = "id,reportstatus,currency.id,completer,completetime,commitor,committime,firstcommittime,committimes,sendbacker,sendbacktime,sendbacktimes,creator,createtime,modifier,modifytime,model.id,papertemplate.id,entity.id,scenario.id,year.id,period.id,currency.id";
                    DynamicObject report = BusinessDataServiceHelper.loadSingle(data.item4, "bcm_intrreportentity", selectFields);
                    Map<String, String> result = AdjustRecordHelper.generateAdjustInfo(report.getLong("model.id"), report.getLong("papertemplate.id"), report.getLong("scenario.id"),
                            report.getLong("year.id"), report.getLong("period.id"), report.getLong("currency.id"), report.getLong("entity.id"));
                    message.append(data.item2).append(" ").append(data.item3).append("：").append(result.get("message")).append("\n");
                }else{
                    message.append(data.item2).append(" ").append(data.item3).append("：").append(ResManager.loadKDString("当前用户无此底稿权限。", "IntrReportListPlugin_25", "fi-bcm-formplugin", new Object[0])).append("\n");
                }

            }
            // One summary for all rows, then an operation log entry and a grid reload to show the
            // results.
            this.getView().showMessage(ResManager.loadKDString("仅已上报状态的抵销底稿可生成分录，生成分录结果：", "IntrReportListPlugin_15", "fi-bcm-formplugin", new Object[0]), message.toString(),MessageTypes.Commit);
            //记录操作日志
            writeLog(ResManager.loadKDString("生成分录", "IntrReportListPlugin_16", "fi-bcm-formplugin", new Object[0]), message.toString());
            refreshEntryEntityList();
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("所选抵销底稿不是已上报状态，不可生成分录。", "IntrReportListPlugin_14", "fi-bcm-formplugin", new Object[0]));
        }

    }

    /**
     * 底稿状态流转
     */
    private void updateRptStatus(IntrReportStatusEnum statusEnum) {
        Map<IntrReportStatusEnum, Set<FourTuple<Long, String, String, Long>>> reportStatus = getReportStatus();
        Set<FourTuple<Long, String, String, Long>> needDeal = new HashSet<>(14);
        // Allowed moves: EDITING or REJECTED to COMPLETE, COMPLETE to EDITING, COMPLETE to
        // REPORTED, and REPORTED to REJECTED. Selected rows in any other status are left out here
        // and listed by showResult as being in the wrong status.
        if (IntrReportStatusEnum.COMPLETE == statusEnum) {
            //编制完成
            needDeal.addAll(reportStatus.get(IntrReportStatusEnum.EDITING));
            needDeal.addAll(reportStatus.get(IntrReportStatusEnum.REJECTED));
        } else if (IntrReportStatusEnum.EDITING == statusEnum) {
            //编制中
            needDeal.addAll(reportStatus.get(IntrReportStatusEnum.COMPLETE));
        } else if (IntrReportStatusEnum.REPORTED == statusEnum) {
            //已上报
            needDeal.addAll(reportStatus.get(IntrReportStatusEnum.COMPLETE));
        } else if (IntrReportStatusEnum.REJECTED == statusEnum) {
            //已打回
            needDeal.addAll(reportStatus.get(IntrReportStatusEnum.REPORTED));
        }
        // Maps template id to error text for rows whose update threw; showResult uses it to split
        // needDeal into success and error.
        Map<Long, String> errortmpl = new HashMap<>(16);
        for (FourTuple<Long, String, String, Long> data : needDeal) {
            // The try is inside the loop, so one failure does not stop the other rows. A read-only
            // template is sent down the same exception path so that it is listed with its error.
            try {
                //只读权限的底稿不处理
                if (checkReadOnly(data.item1)) {
                    throw new KDBizException(ResManager.loadKDString("当前用户无此底稿权限。", "IntrReportListPlugin_25", "fi-bcm-formplugin", new Object[0]));
                }
                // Updates the report record (item4) to the target status value in the current
                // user's name.
                IntrReportHelper.updateStatus(RequestContext.get().getCurrUserId(), data.item4, statusEnum.value, Boolean.FALSE);
            } catch (KDBizException e) {
                errortmpl.put(data.item1, e.getMessage());
            }
        }
        showResult(reportStatus, needDeal, errortmpl, statusEnum);
        refreshEntryEntityList();
    }

    /**
     * 消息提示
     */
    private void showResult(Map<IntrReportStatusEnum, Set<FourTuple<Long, String, String, Long>>> reportStatus, Set<FourTuple<Long, String, String, Long>> needDeal, Map<Long, String> errortmpl, IntrReportStatusEnum statusEnum) {
        String statusInfo = "";
        String operationName = "";
        // Picks the wrong-status message, whose %1$s takes "number name", and the operation name
        // that is used as the log title.
        switch (statusEnum) {
            case EDITING:
                statusInfo = ResManager.loadKDString("%1$s :操作失败，取消编制完成只能操作已编制完成状态的底稿。", "IntrReportListPlugin_3", "fi-bcm-formplugin", new Object[0]);
                operationName = ResManager.loadKDString("取消编制完成", "IntrReportListPlugin_10", "fi-bcm-formplugin", new Object[0]);
                break;
            case COMPLETE:
                statusInfo = ResManager.loadKDString("%1$s :操作失败，编制完成只能操作编制中或被打回状态的底稿。", "IntrReportListPlugin_4", "fi-bcm-formplugin", new Object[0]);
                operationName = ResManager.loadKDString("编制完成", "IntrReportListPlugin_11", "fi-bcm-formplugin", new Object[0]);
                break;
            case REPORTED:
                statusInfo = ResManager.loadKDString("%1$s :操作失败，上报只能操作编制完成状态的底稿。", "IntrReportListPlugin_5", "fi-bcm-formplugin", new Object[0]);
                operationName = ResManager.loadKDString("上报", "IntrReportListPlugin_12", "fi-bcm-formplugin", new Object[0]);
                break;
            case REJECTED:
                statusInfo = ResManager.loadKDString("%1$s :操作失败，打回只能操作已上报状态的底稿。", "IntrReportListPlugin_6", "fi-bcm-formplugin", new Object[0]);
                operationName = ResManager.loadKDString("打回", "IntrReportListPlugin_13", "fi-bcm-formplugin", new Object[0]);
                break;
            default:
                break;

        }
        Set<FourTuple<Long, String, String, Long>> totalDatas = new HashSet<>(16);
        Set<FourTuple<Long, String, String, Long>> wrongStatus = new HashSet<>(16);
        // totalDatas collects every selected row across all status groups, UNWEAVE included, and
        // any row not in needDeal is counted as wrong status.
        reportStatus.values().forEach(set -> {
            set.forEach(e -> {
                totalDatas.add(e);
                if (!needDeal.contains(e)) {
                    wrongStatus.add(e);
                }
            });
        });
        //执行的数据
        String title = String.format(ResManager.loadKDString("共操作%1$d条数据，其中成功%2$d条，失败%3$d条","IntrReportListPlugin_7", "fi-bcm-formplugin", new Object[0]), totalDatas.size(), (needDeal.size() - errortmpl.size()), (totalDatas.size() - (needDeal.size() - errortmpl.size())));
        // Rows in needDeal are split by whether errortmpl holds their template id. Example: 5
        // selected, 3 eligible and 1 error gives a title of 5 total, 2 succeeded and 3 failed.
        Set<FourTuple<Long, String, String, Long>> success = needDeal.stream().filter(e -> !errortmpl.containsKey(e.item1)).collect(Collectors.toSet());
        Set<FourTuple<Long, String, String, Long>> error = needDeal.stream().filter(e -> errortmpl.containsKey(e.item1)).collect(Collectors.toSet());

        StringBuilder message = new StringBuilder(16);
        for (FourTuple<Long, String, String, Long> data : success) {
            //打回需要删除分录数据
            if(IntrReportStatusEnum.REJECTED == statusEnum){
                // A successful send-back message also says that the entries generated from the
                // report were sent back and deleted.
                message.append(String.format(ResManager.loadKDString("%1$s :操作成功，底稿所生成的分录已被同步打回并删除。","IntrReportListPlugin_26", "fi-bcm-formplugin", new Object[0]),data.item2 + " " + data.item3)).append("\n");
            }else{
                message.append(String.format(ResManager.loadKDString("%1$s :操作成功。","IntrReportListPlugin_8", "fi-bcm-formplugin", new Object[0]),data.item2 + " " + data.item3)).append("\n");
            }
        }
        // 处理不符合流转状态的数据
        for (FourTuple<Long, String, String, Long> data : wrongStatus) {
            // Rows that were not eligible get the status-specific message chosen above.
            message.append(String.format(statusInfo, data.item2 + " " + data.item3)).append("\n");
        }
        // 处理执行出错的数据
        for (FourTuple<Long, String, String, Long> data : error) {
            // Rows whose update threw get their exception message appended after their name.
            message.append(String.format(ResManager.loadKDString("%1$s :操作失败，%2$s","IntrReportListPlugin_9", "fi-bcm-formplugin", new Object[0]), data.item2 + " " + data.item3, errortmpl.get(data.item1))).append("\n");
        }
        this.getView().showMessage(title, message.toString(), MessageTypes.Commit);
        // The full message text is written to the operation log under the operation name.
        writeLog(operationName, message.toString());
    }

    /**
     * 获取需要处理的底稿,区分各底稿状态
     */
    private Map<IntrReportStatusEnum, Set<FourTuple<Long, String, String, Long>>> getReportStatus() {
        // Result has all five status keys, each mapped to a set that may be empty, so callers can
        // call addAll or iterate without null checks.
        Map<IntrReportStatusEnum, Set<FourTuple<Long, String, String, Long>>> result = new HashMap<>(16);
        DynamicObjectCollection entryData = this.getModel().getEntryEntity(entryentity);
        EntryGrid eg = this.getControl(entryentity);
        // The selection indexes point into the grid rows, which refreshEntryEntityList fills in
        // template order.
        int[] selectRows = eg.getSelectRows();
        // An empty selection throws, which stops the calling action before it does any work.
        if (selectRows == null || selectRows.length == 0) {
            throw new KDBizException(ResManager.loadKDString("请先选择需要操作的数据。","IntrReportListPlugin_2", "fi-bcm-formplugin", new Object[0]));
        }
        // Keyed by template id, so each template appears once. The tuple holds the template id,
        // number and name, plus the row's tradedataid as item4.
        Map<Long, FourTuple<Long, String, String, Long>> selectTmps = new HashMap<>(16);
        //获取选中的模板
        for (int i : selectRows) {
            DynamicObject rowData = entryData.get(i);
            selectTmps.put(rowData.getLong("templateid"), new FourTuple<>(rowData.getLong("templateid"), rowData.getString("templatenumber"), rowData.getString("templatename"), rowData.getLong("tradedataid")));
        }
        //获取业务数据
        Map<Long, DynamicObject> innerTradeRpts = getInnerTradeRpts(getF7id(), selectTmps.keySet());
        //未编制的
        List<Long> unweaveTmpIds = selectTmps.keySet().stream().filter(key -> innerTradeRpts.get(key) == null).collect(Collectors.toList());
        // Selected templates that have no report record under the current dimensions and entity
        // are UNWEAVE; their tuples come straight from the grid.
        result.put(IntrReportStatusEnum.UNWEAVE, selectTmps.entrySet().stream().filter(e -> !innerTradeRpts.containsKey(e.getKey())).map(e -> e.getValue()).collect(Collectors.toSet()));

        // Groups the found reports by their reportstatus string, which mergeDataByStatus matches
        // against each status enum's value.
        Map<String, List<DynamicObject>> reportstatusMap = innerTradeRpts.values().stream().collect(Collectors.groupingBy(e -> e.getString("reportstatus")));

        result.put(IntrReportStatusEnum.EDITING, mergeDataByStatus(IntrReportStatusEnum.EDITING, reportstatusMap, selectTmps));
        result.put(IntrReportStatusEnum.COMPLETE, mergeDataByStatus(IntrReportStatusEnum.COMPLETE, reportstatusMap, selectTmps));
        result.put(IntrReportStatusEnum.REPORTED, mergeDataByStatus(IntrReportStatusEnum.REPORTED, reportstatusMap, selectTmps));
        result.put(IntrReportStatusEnum.REJECTED, mergeDataByStatus(IntrReportStatusEnum.REJECTED, reportstatusMap, selectTmps));
        return result;
    }

    //将查询到的底稿数据,按照与选中一致的状态合并
    private Set<FourTuple<Long, String, String, Long>> mergeDataByStatus(IntrReportStatusEnum statusEnum, Map<String, List<DynamicObject>> reportstatusMap, Map<Long, FourTuple<Long, String, String, Long>> selectTmps) {
        Set<FourTuple<Long, String, String, Long>> result = new HashSet<>(16);
        // Reports are looked up by the enum's stored value; a status with no reports gives an
        // empty set.
        List<DynamicObject> list = reportstatusMap.get(statusEnum.value);
        if (list != null && list.size() > 0) {
            for (DynamicObject dyn : list) {
                long tmplId = dyn.getLong("papertemplate.id");
                long reportId = dyn.getLong("id");
                // The template is always found, because getInnerTradeRpts queried only the
                // selected template ids.
                FourTuple<Long, String, String, Long> selectTmp = selectTmps.get(tmplId);
                // The tuple is rebuilt with the queried report's own id as item4, so that status
                // updates and adjustment generation act on that record.
                result.add(new FourTuple<Long, String, String, Long>(selectTmp.item1, selectTmp.item2, selectTmp.item3, reportId));
            }
        }
        return result;
    }

    private void refreshTree(Long modelid) {
        // 刷新树
        if (modelid == null) {
            // With no id given, the model is read from the form; with no model, the tree is
            // cleared instead of rebuilt.
            DynamicObject modelDynamicObject = (DynamicObject) this.getModel().getValue("model");
            if (modelDynamicObject == null) {
                modelid = null;
            } else {
                modelid = modelDynamicObject.getLong("id");
            }
        }
        if(modelid != null){
            buildLeftTree(modelid);
        }else{
            // The tree control to clear is found through the key stored under page cache key
            // treeEntity.
            TreeView tree = this.getControl(getPageCache().get(treeview_id_cache));
            tree.deleteAllNodes();
        }

    }

    private void buildLeftTree(Long modelid) {
        // buildTreeCache returns null when the user can see no organisation; it has already
        // emptied the tree and shown a tip, so nothing more happens.
        AbstractTreeNode<Object> root = buildTreeCache();
        if (root != null) {
            // The node list is fetched again and handed, with the root, to
            // OrgUtils.dealNoMergeOrgs before the tree is rendered.
            DynamicObjectCollection rootNodecollection = getTreeListORM(modelid);
            OrgUtils.dealNoMergeOrgs(rootNodecollection, this.getModel(), (OrgTreeNode) root);
            initTree(root);
        }
    }

    private AbstractTreeNode<Object> buildTreeCache() {
        // Uses the current model id from getModelId rather than any id passed to the caller.
        DynamicObjectCollection rootNodecollection = getTreeListORM(getModelId());

        if (rootNodecollection == null || rootNodecollection.size() == 0) {
            TreeView tree = this.getControl("treeview_entity");
            tree.deleteAllNodes();
            this.getView().showTipNotification(ResManager.loadKDString("当前用户没有任何组织成员权限。",
                    "ReportListPlugin_12", "fi-bcm-formplugin", new Object[0]));
            return null;
        }

        String showType = getPageCache().get(showorgtype_cache);
        // Builds the organisation tree in the show type cached from the showorgtype field.
        AbstractTreeNode<Object> root = (AbstractTreeNode<Object>) (Object) (TreeBuilder.getOrgCslTree(rootNodecollection, showType, false));
        if (root != null) {
            // The root is opened, and the tree model is serialized to the page cache under
            // cache_treeentity so that click, search and treeNodeClick can rebuild it.
            root = (AbstractTreeNode<Object>) (OrgTreeNode) TreeBuilder.setOpen(root);
            root.SetIsOpened(true);
            TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<>(root);
            treemodel.ache2page(this.getPageCache(), cache_treeorg);
        }
        return root;
    }

    private DynamicObjectCollection getTreeListORM(Long modelid) {
        // Steps run in order on the same list: load the model's organisation members, apply
        // OrgUtils.dealNoMergeOrgs with no root, drop members without permission, drop leaf
        // members, then cache the list.
        DynamicObjectCollection doc = getOrgDynamicObjectCollection(modelid);
        OrgUtils.dealNoMergeOrgs(doc, this.getModel(), null);
        delOrgMenberPerm(doc, modelid);
        removeLeafNode(doc);
        cacheTree(doc);
        return doc;
    }

    private void removeLeafNode(DynamicObjectCollection doc) {
        // Removing through the iterator is needed to delete entries while looping over the
        // collection.
        Iterator<DynamicObject> permIt = doc.iterator();
        while(permIt.hasNext()){
            DynamicObject dd = permIt.next();
            if(dd.getBoolean("isleaf")){
                permIt.remove();
            }
        }
    }

    private void initTree(AbstractTreeNode<Object> root) {
        TreeView tree = this.getControl("treeview_entity");
        // The root is hidden, so its children are the top visible nodes.
        tree.setRootVisible(false);
        if (root != null) {
            TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<>(root);
            ((TreeModel) treemodel).buildEntryTree(tree);

            // With no children, nothing is selected and the grid is not loaded.
            if (root.getChildren() == null || root.getChildren().size() == 0) {
                return;
            }
            // The chosen node is focused and its id cached as the selected entity before
            // refreshEntryEntityList, which reads that key.
            TreeNode selectnode = findCacheNode(root);
            tree.focusNode(selectnode);
            this.getPageCache().put("entityselectedNodeId", selectnode.getId());
            // Every remembered selection is made visible by expanding its ancestors, and the tree
            // model is then cached again.
            expandAllSelected(treemodel, tree);
            treemodel.ache2page(getPageCache(), cache_treeorg);
            refreshEntryEntityList();
        }
    }

    private TreeNode findCacheNode(AbstractTreeNode<Object> root) {
        String selectnode = null;
        // The user's saved organisation for this model is the default choice.
        selectnode = GuidePageUtils.getUserSelectOrg(this.getView(), getUserId(), getModelId(), isCsl(), false);
        // A selection history in the page cache overrides the default with its last element, the
        // most recent click, because treeNodeClick moves each clicked id to the end. Otherwise the
        // history is seeded with the default.
        if (getPageCache().get("selectorgs") != null) {
            List<String> selects = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("selectorgs"));
            selectnode = selects.get(selects.size() - 1);
        } else {
            List<String> selectnodes = new ArrayList<>();
            selectnodes.add(selectnode);
            getPageCache().put("selectorgs", ObjectSerialUtil.toByteSerialized(selectnodes));
        }
        // 如果选中节点不是刚打开的树的根节点
        if (selectnode != null && !selectnode.equals(root.getId())) {
            // Breadth-first search from the root for the remembered id; the first match is
            // returned with its parent id and leaf flag.
            Queue<ITreeNode<Object>> queue = new LinkedList<>();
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
            // 如果上次选中节点不是刚打开的树的根节点，却没找到，就找根节点的第一个子节点
            if (root.getChildren() != null && root.getChildren().size() > 0) {
                // When the remembered node is not in the tree, the first child of the root is
                // chosen.
                AbstractTreeNode firstTreeNode = (AbstractTreeNode) root.getChildren().get(0);
                return new TreeNode(firstTreeNode.getParent().getId(), firstTreeNode.getId(), firstTreeNode.getName());
            } else {
                // A root with no children is returned itself, with "0" as its parent id.
                return new TreeNode("0", root.getId(), root.getName());
            }

        } else { // 如果上次选中节点是刚打开的树的根节点，就找根节点的第一个子节点
            if (root.getChildren() != null && root.getChildren().size() > 0) {
                // The same fallback applies when there is no remembered node or it is the root:
                // first child, else the root with parent "0".
                AbstractTreeNode firstTreeNode = (AbstractTreeNode) root.getChildren().get(0);
                return new TreeNode(firstTreeNode.getParent().getId(), firstTreeNode.getId(), firstTreeNode.getName());
            } else {
                return new TreeNode("0", root.getId(), root.getName());
            }

        }


    }

    protected boolean isCsl() {
        // Passed to GuidePageUtils as the consolidation flag when the saved organisation is read;
        // subclasses may override it.
        return false;
    }

    private void expandAllSelected(TreeModel<AbstractTreeNode<Object>> treemodel, TreeView treeView) {
        // Acts only on the entity tree, and only when a selection history exists.
        if (treeview_entity.equals(treeView.getKey())) {
            if (getPageCache().get("selectorgs") != null) {
                List<String> selects = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("selectorgs"));
                OrgTreeNode root = (OrgTreeNode) treemodel.getRoot();
                // For each remembered id found in the tree that is not the root, expands every
                // ancestor below the root. Example: with path root > A > B > C, selecting C
                // expands B and then A.
                for (String nodeid : selects) {
                    OrgTreeNode node = (OrgTreeNode) treemodel.searchByNodeId(nodeid);
                    if (node != null && node.getId() != null && !node.getId().equals(root.getId())) {
                        String parentid = node.getParent().getId();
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

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // An empty node id means there is no real node, so the click is ignored.
        String selectedNodeId = (String) evt.getNodeId();
        //如果节点不存在 进行判断 返回
        if (selectedNodeId.isEmpty())
            return;
        // A shared member is replaced by the member it was copied from, so the permission check,
        // history and grid query all use the source member.
        IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(getModelId()), Long.valueOf(selectedNodeId));
        if (entityNode.isShare()) {
            selectedNodeId = String.valueOf(entityNode.getCopyfromId());
        }

        //校验组织成员权限
        if (!isOrgMemberHavePerm(selectedNodeId)) {
            // Without member permission, the grid is cleared and handling stops before the
            // selection is recorded.
            this.getModel().deleteEntryData(entryentity);
            this.getView().showTipNotification(ResManager.loadKDString("您没有当前操作对应的成员权限，请重新选择。",
                    "ReportListPlugin_6", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        TreeModel<AbstractTreeNode<Object>> orgTreeModel = TreeModel.toTreeModel(getPageCache(), cache_treeorg);
        List<String> selectnodes = new ArrayList<>();
        if (getPageCache().get("selectorgs") != null) {
            selectnodes = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("selectorgs"));
        }
        // The history works as a move-to-end list. For example, [A, B, C] with A clicked becomes
        // [B, C, A], and findCacheNode later takes the last entry.
        selectnodes.remove(selectedNodeId);
        selectnodes.add(selectedNodeId);
        getPageCache().put("selectorgs", ObjectSerialUtil.toByteSerialized(selectnodes));

        // The history is saved even when no cached tree exists, but then the selected entity is
        // not updated.
        if (orgTreeModel == null) {
            return;
        }

        OrgTreeNode orgNode = (OrgTreeNode) orgTreeModel.searchByNodeId(selectedNodeId);

        // 处理用户默认的选择过滤
        UserSelectServiceHelper.setEntity(getUserId(), getModelId(), selectedNodeId);
        // The cached entity id drives the grid query, the period check, reset and the button
        // state.
        getPageCache().put("entityselectedNodeId", selectedNodeId);

        // Button state depends on the newly selected entity's currency, so it is updated before
        // the grid is reloaded.
        updateButtonStyle();

        refreshEntryEntityList();
    }

    private void updateButtonStyle(){
        // Uses the cached selected entity and the form's currency; both must be set.
        Long currentOrgId = LongUtil.toLong(getPageCache().get("entityselectedNodeId"));
        IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(getModelId()), currentOrgId);

        String selectCurrency = ((DynamicObject) this.getModel().getValue("currency")).getString("number");
        // Action buttons are enabled when the currency number is DC or EC or equals the entity's
        // own currency. Example: an entity whose currency differs from the chosen non-DC, non-EC
        // currency gets all six buttons disabled.
        if("DC".equals(selectCurrency) || "EC".equals(selectCurrency)
                || selectCurrency.equals(entityNode.getCurrency())) {
            //基础公共币, 功能币支持
            getView().setEnable(Boolean.TRUE,btn_complete, btn_cancel, btn_commit,btn_sendback,btn_genadjust,btn_reset);
        }else{
            //非基础公共币不支持
            getView().setEnable(Boolean.FALSE,btn_complete, btn_cancel, btn_commit,btn_sendback,btn_genadjust,btn_reset);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // This local list shadows the field of the same name and includes model, but model is
        // handled by the first branch.
        List<String> dimKeys = Lists.newArrayList(model, "scenario", "year", "period", "currency");
        String propertyName = e.getProperty().getName();
        if (model.equals(propertyName)) {
            // Clears the permission, distribution, selection history and tree caches, so nothing
            // from the previous model is reused.
            getPageCache().remove("permMap");
            getPageCache().remove("distributemap");
            getPageCache().remove(IntrReportListPlugin.selectorgs);
            getPageCache().remove(IntrReportListPlugin.cache_treeorg);
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            propertyChangedModelUse(new ArrayList<>(IntrReportListPlugin.dimKeys));

            // Permission maps are rebuilt before refreshTree, because the grid load at the end of
            // the tree build reads them.
            cacheAllPermMap();

            if (newValue != null) {
                // 放到线程缓存中
                ThreadCache.put("getModelId", newValue.getLong("id"));

                //判断体系是否存在默认币DC
                if (!dealCurrencyF7()) {
                    // Without a DC member, the tree is not rebuilt and the final grid refresh is
                    // skipped.
                    this.getView().showTipNotification(ResManager.loadKDString("当前体系没有默认币, 请升级体系。",
                            "ReportListPlugin_5", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                initCslschemeValue(newValue.getString("id"), true);
                // Old nodes are removed before the tree is built for the new model.
                TreeView tree = this.getControl(treeview_entity);
                tree.deleteAllNodes();
                refreshTree(newValue.getLong("id"));
            }
        } else if (dimKeys.contains(propertyName)) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            // When the inherited handler returns false, handling stops here and the grid refresh
            // at the end is skipped.
            Boolean isSureReturn = propertyChangedDimUse(propertyName,newValue, false, true);
            if (!isSureReturn) return;

            // A change of year or period, once model, year and period are all set, resets the
            // default consolidation scheme and rebuilds the tree.
            if(("year".equals(propertyName) || "period".equals(propertyName)) && getModel().getValue(IntrReportListPlugin.model) != null
                    && getModel().getValue("year") != null && getModel().getValue("period") != null){
                refreshCommonDim();
                refreshTree(null);
            }
            if("scenario".equals(propertyName)){
                // A new scenario clears the period, so a period from the old scenario is not kept.
                getModel().setValue("period",null);
            }
            if(currency.equals(propertyName)){
                // A currency change re-evaluates the buttons, since their state depends on the
                // currency number.
                updateButtonStyle();
            }
        } else if (ctl_cslscheme.equals(propertyName)) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            // The user's scheme choice is saved and the tree rebuilt. The method returns early
            // because initTree already reloads the grid when the tree has nodes.
            saveUserChangedCslscheme(newValue);
            refreshTree(null);
            return;
        } else if (showorgtype_cache.equals(propertyName)) {
            // 展现类型发生变化,重新构建树形结构
            String showType = (String) this.getModel().getValue(showorgtype_cache);
            // The show type is copied to the page cache, where buildTreeCache reads it.
            getPageCache().put(showorgtype_cache, showType);
            refreshTree(null);
        }
        // Every other handled change ends by rebuilding the grid for the current selection.
        refreshEntryEntityList();
    }

    /**
     * 加载权限缓存到pagecache
     */
    private void cacheAllPermMap() {
        // 1 处理组织权限
        ArrayListMultimap<String, Long> orgPerm = PermClassEntityHelper.getPermissionMapBatch("bcm_entitymembertree", String.valueOf(getPageCache().get(modelCacheKey)),
                String.valueOf(RequestContext.get().getCurrUserId()));
        // The multimap maps a permission class value to member ids; it is inverted to id to class.
        // When an id appears under several classes, the numerically smaller value is kept; for
        // example, classes "2" and "1" keep "1".
        Map<Long, String> orgPermMap  = orgPerm.entries().stream().collect(
                Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey, (v1,v2)->{
                    if(Integer.parseInt(v1)<Integer.parseInt(v2)){
                        return v1;
                    }else{
                        return v2;
                    }
                })
        );

        // 2 处理模板目录的权限
        ArrayListMultimap<String, Long> catalogPerm = PermClassEntityHelper.getPermissionMapBatch("bcm_papertemplatecatalog", String.valueOf(getPageCache().get(modelCacheKey)),
                String.valueOf(RequestContext.get().getCurrUserId()));
        // Catalog permissions are inverted the same way, keeping the smaller class value per
        // catalog id.
        Map<Long, String> catalogPermMap  = catalogPerm.entries().stream().collect(
                Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey, (v1,v2)->{
                    if(Integer.parseInt(v1)<Integer.parseInt(v2)){
                        return v1;
                    }else{
                        return v2;
                    }
                })
        );
        //缓存加单独缓存 无权限 catalog
        List<Long> noPermCatlogPerm = catalogPerm.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue()).stream().collect(Collectors.toList());
        // 3 处理模板的权限
        ArrayListMultimap<String, Long> tmplPerm = PermClassEntityHelper.getPermissionMapBatch("bcm_papertemplate", String.valueOf(getPageCache().get(modelCacheKey)),
                String.valueOf(RequestContext.get().getCurrUserId()));
        // Template permissions are inverted the same way, keeping the smaller class value per
        // template id.
        Map<Long, String> tmplPermMap  = tmplPerm.entries().stream().collect(
                Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey, (v1,v2)->{
                    if(Integer.parseInt(v1)<Integer.parseInt(v2)){
                        return v1;
                    }else{
                        return v2;
                    }
                })
        );

        // The three maps are serialized into the page cache for filterByPerm, which runs on every
        // grid reload.
        getPageCache().put(ORG_PERM_MAP, ObjectSerialUtil.toByteSerialized(orgPermMap));
        getPageCache().put(CATALOG_PERM_MAP, ObjectSerialUtil.toByteSerialized(catalogPermMap));
        getPageCache().put(TMPL_PERM_MAP, ObjectSerialUtil.toByteSerialized(tmplPermMap));
        
        // No-permission catalog ids are cached only when there are some; otherwise the key is
        // removed so that the group picker adds no "not in" filter.
        if(!kd.bos.orm.util.CollectionUtils.isEmpty(noPermCatlogPerm)){
            getPageCache().put(CATALOG_NOPERM_IDSET, ObjectSerialUtil.toByteSerialized(noPermCatlogPerm));
        }else{
            getPageCache().remove(CATALOG_NOPERM_IDSET);
        }

    }

    protected HashMap<String, String> getCurrentFilterParam(List<String> filters, String filtField) {

        // Maps each filter property to the chosen field of its value, and returns null as soon as
        // any property is unset.
        HashMap<String, String> map = new HashMap<>();
        for (String key : filters) {
            DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(key);
            if (dynamicObject == null)
                return null;
            map.put(key, dynamicObject.getString(filtField));
        }
        return map;
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();

        switch (callBackId) {
            case "btn_delete":
                // On Yes to btn_delete, an empty message is shown and the grid is rebuilt.
                switch (evt.getResult()) {
                    case Yes:
                        getView().showMessage("");
                        refreshList();
                        break;
                }
                break;
            case RESET_TABLE:
                // Resets only on an explicit Yes; No closes without any change.
                if (evt.getResult().equals(MessageBoxResult.Yes)) {
                    resetTable();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
    }


    /**
     * 获取常用维公共维
     */
    private HashMap<String, Long> getF7id() {
        DynamicObject modelDynamicObject = (DynamicObject) this.getModel().getValue(model);
        DynamicObject scenarioDynamicObject = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject fyearDynamicObject = (DynamicObject) this.getModel().getValue("year");
        DynamicObject periodDynamicObject = (DynamicObject) this.getModel().getValue("period");
        DynamicObject currencyDynamicObject = (DynamicObject) this.getModel().getValue(currency);
        // Returns null if any of the five dimensions is unset; callers treat null as incomplete
        // input.
        if (null == modelDynamicObject
                || null == scenarioDynamicObject
                || null == fyearDynamicObject
                || null == periodDynamicObject
                || null == currencyDynamicObject)
            return null;
        // Member ids go under the *f7id keys, and each dimension's id goes under the name of that
        // dimension's member tree entity.
        HashMap<String, Long> map = new HashMap<>(9);
        //体系
        map.put(modelf7id, modelDynamicObject.getLong(ID));
        //场景维
        map.put(scenariof7id, scenarioDynamicObject.getLong(ID));
        map.put("bcm_scenemembertree", scenarioDynamicObject.getLong("dimension.id"));
        //年度
        map.put(yearf7id, fyearDynamicObject.getLong(ID));
        map.put("bcm_fymembertree", fyearDynamicObject.getLong("dimension.id"));
        //期间
        map.put(periodf7id, periodDynamicObject.getLong(ID));
        map.put("bcm_periodmembertree", periodDynamicObject.getLong("dimension.id"));
        //币种
        map.put(currencyf7id, currencyDynamicObject.getLong(ID));
        map.put("bcm_currencymembertree", currencyDynamicObject.getLong("dimension.id"));

        return map;
    }

    private QFilter getFilter(HashMap<String, Long> F7idMap) {


        if (F7idMap != null) {
            QFilter qFiltermodelid = new QFilter("model", "=", F7idMap.get(modelf7id));
            QFilter qFilterscenarioid = new QFilter("scenario", "=", F7idMap.get(scenariof7id));
            QFilter qFilterfyearid = new QFilter("year", "=", F7idMap.get(yearf7id));
            QFilter qFilterperiodid = new QFilter("period", "=", F7idMap.get(periodf7id));
            QFilter qFiltercurrencyid = new QFilter("currency", "=", F7idMap.get(currencyf7id));

            //获取币种主数据对象
            DynamicObject currencyF7model = (DynamicObject) this.getModel().getValue("currency");

            // For DC or EC, the currency filter is replaced by the entity's own currency for that
            // year and period. If none is found, null is returned and no reports are queried, so
            // every template shows as UNWEAVE.
            boolean isEcCurrency = CurrencyEnum.EC.number.equals(currencyF7model.getString("number")) || CurrencyEnum.DC.number.equals(currencyF7model.getString("number"));
            if (isEcCurrency) {
                //从币种表中取币种
                DynamicObject currencyDyn = OrgCurrencyServiceHelper.getCurrencyDynById(LongUtil.toLong(getPageCache().get("entityselectedNodeId")), F7idMap.get(yearf7id), F7idMap.get(periodf7id));
                if (null == currencyDyn) return null;
                qFiltercurrencyid = new QFilter("currency", "=", currencyDyn.getLong("id"));
            }

            // All five conditions must match.
            return qFiltermodelid.and(qFilterscenarioid).and(qFilterfyearid).and(qFilterperiodid).and(qFiltercurrencyid);
        }
        return null;
    }

    /**
     * 判断是否有对应成员权限
     */
    private boolean isOrgMemberHavePerm(String memId) {
        // A true "isroot" flag in the page cache grants every member.
        if (Boolean.parseBoolean(getPageCache().get("isroot"))) {
            return true;
        }

        Map<String, Integer> permMap = getCachePermMap();
        Integer permNum = null;
        if (permMap != null)
            permNum = permMap.get(memId);
        // A missing map or missing entry counts as permitted; only an explicit NOPERM value
        // denies.
        return permNum == null || PermEnum.NOPERM.getValue() != permNum.intValue();
    }

    private Map<String, Integer> getCachePermMap() {
        // Decodes the JSON once per plugin instance; a missing cache key gives null, which callers
        // treat as no restriction.
        if (this.permMap != null) {
            return this.permMap;
        }

        String permMap = getPageCache().get("permMap");
        if (permMap == null)
            return null;
        this.permMap = (Map<String, Integer>) SerializationUtils.fromJsonString(permMap, Map.class);
        return this.permMap;
    }

    /**
     * 获取当前用户对组织一般成员权限，主要用于判断操作报表权限
     */
    private Integer getOrgMemberPerm(String memId) {
        // Root users get READWRITE; otherwise a missing entry yields NOPERM, unlike
        // isOrgMemberHavePerm, which allows it.
        if (Boolean.parseBoolean(getPageCache().get("isroot"))) {
            return PermEnum.READWRITE.getValue();
        }

        Map<String, Integer> permMap = getCachePermMap();
        Integer permNum = null;
        if (permMap != null) {
            permNum = permMap.get(memId);
        }
        if (permNum != null) {
            return permNum;
        }
        return PermEnum.NOPERM.getValue();
    }

    /**
     * 根据权限，设置按钮权限
     */
    private void setBtnEnableByPerm(boolean enabled) {
        // Toggles only the complete, cancel and submit buttons.
        this.getView().setEnable(enabled, btn_complete, btn_cancel, btn_commit);
    }

    private void refreshEntryEntityList() {
        // The grid is cleared first, so any early return below leaves it empty.
        this.getModel().deleteEntryData(entryentity);
        if (!checkDimOfUserSelected())
            return;
        HashMap<String, Long> f7IdMap = getF7id();
        if (f7IdMap == null || f7IdMap.isEmpty())
            return;
        //查询模板列表
        Map<Long, DynamicObject> distributedTemps = getAllTemplateByOrg(f7IdMap);
        //根据目录和模板权限过滤
        filterByPerm(distributedTemps.values());
        // filterByPerm removes entries through the values() iterator, which also removes them from
        // distributedTemps; if nothing is left, the grid stays empty.
        if (distributedTemps == null || distributedTemps.size() <= 0)
            return;
        //查询底稿列表
        Map<Long, DynamicObject> innerTradeRpts = getInnerTradeRpts(f7IdMap, distributedTemps.keySet());
        // One row is created per visible template in map order (template number, then sequence).
        // Rows are filled by index and the view is updated once after endInit.
        getModel().beginInit();
        int row = 0;
        getModel().batchCreateNewEntryRow(entryentity, distributedTemps.size());
        for (DynamicObject tempObj : distributedTemps.values()) {
            DynamicObject rptObj = innerTradeRpts.get(tempObj.getLong("id"));
            DynamicObject rowObj = this.getModel().getEntryRowEntity(entryentity, row);
            rowObj.set("templateid", tempObj.getString("id"));
            rowObj.set("templatenumber", tempObj.get(NUMBER));
            rowObj.set("templatename", tempObj.get(NAME));
            rowObj.set("templatecatalog", tempObj.get("templatecatalog"));
            // Shows the version with one decimal place, e.g. a version number of 2 becomes "V2.0".
            rowObj.set("version", String.format("V%.1f", tempObj.getBigDecimal("versionnumber").floatValue()));
            // A template with a report record shows that report's id, entity, status and
            // completion, commit and send-back details.
            if (rptObj != null) {
                //已编制
                rowObj.set("tradedataid", rptObj.get(ID));
                rowObj.set("entitynumber", rptObj.get("entity.number"));
                rowObj.set("entityname", rptObj.get("entity.name"));
                rowObj.set("entityid", rptObj.get("entity.id"));
                rowObj.set("completestatus", rptObj.get("reportstatus"));
                rowObj.set("completer", rptObj.get("completer"));
                rowObj.set("completetime", rptObj.get("completetime"));
                rowObj.set("rejectcount", rptObj.get("sendbacktimes"));
                rowObj.set("rejecter", rptObj.get("sendbacker"));
                rowObj.set("rejecttime", rptObj.get("sendbacktime"));
                rowObj.set("commiter", rptObj.get("commitor"));
                rowObj.set("committime", rptObj.get("committime"));
                rowObj.set("firstcommittime", rptObj.get("firstcommittime"));
                rowObj.set("commitcount", rptObj.get("committimes"));
            } else {
                //未编制
                rowObj.set("completestatus", IntrReportStatusEnum.UNWEAVE.value);
                IDNumberTreeNode entity = MemberReader.findMemberById(getModelId(), "bcm_entitymembertree", LongUtil.toLong(getPageCache().get("entityselectedNodeId")));
                if (entity != null && entity.getId() != -1L) {
                    rowObj.set("entitynumber", entity.getNumber());
                    rowObj.set("entityname", entity.getName());
                    rowObj.set("entityid", entity.getId());
                }
            }
            row++;
        }
        getModel().endInit();
        // The grid is refreshed, then made read-only so that rows are changed only through the
        // actions.
        getView().updateView(entryentity);

        //单据体不可编辑
        getView().setEnable(false, entryentity);
    }

    /**
     * 根据组织、目录和模板权限过滤，组织只读的模板记为只读
     */
    private void filterByPerm(Collection<DynamicObject> values) {
        //只读的模板
        Set<Long> readOnlyIds = new HashSet<>(16);
        //如果是管理员
        Boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(RequestContext.get().getCurrUserId(),
                String.valueOf(getPageCache().get(modelCacheKey)));
        // Admin users keep every template, and no read-only set is written.
        if(adminUserBol){
            return;
        }

        // Permissions are checked against the cached selected entity; the three maps come from
        // cacheAllPermMap.
        Long currentOrgId = LongUtil.toLong(getPageCache().get("entityselectedNodeId"));
        Map<Long, String> orgPermMap  = (Map<Long, String>)  ObjectSerialUtil.deSerializedBytes(getPageCache().get(ORG_PERM_MAP));
        Map<Long, String> catalogPermMap  = (Map<Long, String>)  ObjectSerialUtil.deSerializedBytes(getPageCache().get(CATALOG_PERM_MAP));
        Map<Long, String> tmplPermMap  = (Map<Long, String>)  ObjectSerialUtil.deSerializedBytes(getPageCache().get(TMPL_PERM_MAP));
        Iterator<DynamicObject> it = values.iterator();
        while(it.hasNext()){
            DynamicObject dyn = it.next();
            Long catalogId = dyn.getLong("templatecatalog_id");
            Long id = dyn.getLong("id");
            // A template is removed when the organisation, its catalog or the template itself has
            // NOPERM. Otherwise, read-only permission on the organisation marks it read-only;
            // catalog and template read-only values are not checked here.
            if(compareValue(orgPermMap.get(currentOrgId),PermClassEntityHelper.PermClassEnum.NOPERM)
                || compareValue(catalogPermMap.get(catalogId),PermClassEntityHelper.PermClassEnum.NOPERM)
                || compareValue(tmplPermMap.get(id),PermClassEntityHelper.PermClassEnum.NOPERM)){
                // Removing through this iterator deletes the entry from the map that backs the
                // values collection.
                it.remove();
            }else if(compareValue(orgPermMap.get(currentOrgId),PermClassEntityHelper.PermClassEnum.READONLY)){
                readOnlyIds.add(id);
            }
        }
        // The read-only set is written even when empty, replacing any set cached for an earlier
        // entity.
        getPageCache().put(READ_ONLY_TMPL_IDS, ObjectSerialUtil.toByteSerialized(readOnlyIds));
    }

    private boolean compareValue(String value,PermClassEntityHelper.PermClassEnum perm){
        // A blank or missing permission value matches no class, so members with no entry are
        // neither removed nor marked read-only.
        if(org.apache.commons.lang3.StringUtils.isBlank(value)){
            return false;
        }
        return perm.getValue().equals(value);

    }

    private Map<Long, DynamicObject> getInnerTradeRpts(HashMap<String, Long> f7IdMap, Set<Long> tempids) {
        Map<Long, DynamicObject> result = new HashMap<>(16);
        // A null filter (incomplete dimensions or no currency found) gives an empty map, so every
        // template shows as UNWEAVE.
        QFilter filter = getFilter(f7IdMap);
        if (filter == null)
            return result;
        // The report must belong to the selected entity and to one of the given templates.
        filter.and(new QFilter("entity.id", "=", LongUtil.toLong(getPageCache().get("entityselectedNodeId"))));
        filter.and(new QFilter("papertemplate.id", "in", tempids));
        //报表列表查询字段
        DynamicObject[] rpts = BusinessDataServiceHelper.load("bcm_intrreportentity",
                "id,papertemplate.id,entity,reportstatus,completer,completetime,commitor,committime,firstcommittime,committimes,sendbacker,sendbacktime,sendbacktimes",
                new QFilter[]{filter});
        if (rpts != null && rpts.length > 0) {
            // Keyed by template id with no merge function, so two reports for one template would
            // make Collectors.toMap throw IllegalStateException.
            result = Arrays.stream(rpts).collect(Collectors.toMap(e -> e.getLong("papertemplate.id"), k -> k));
        }
        return result;
    }

    private Map<Long, DynamicObject> getAllTemplateByOrg(HashMap<String, Long> f7IdMap) {
        Map<Long, DynamicObject> result = new HashMap<>(16);

        //构造组织对象
        IDNumberTreeNode org = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(f7IdMap.get("modelf7id")),
                LongUtil.toLong(getPageCache().get("entityselectedNodeId")));
        // Dispensed templates are looked up for the entity's base tree node rather than for the
        // member itself.
        IDNumberTreeNode baseOrg = org.getBaseTreeNode();
        //获取选择框中选择的分组
        DynamicObjectCollection typeDyns = (DynamicObjectCollection) this.getModel().getValue("type");
        Set<Long> types = new HashSet<>(16);
        // Selected groups come from the type multi-select, skipping empty entries; with no group
        // chosen, an empty set is passed.
        if (typeDyns != null && !typeDyns.isEmpty()) {
            types = typeDyns.stream().filter(e -> e.getDynamicObject("fbasedataid") != null).map(e -> e.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
        }
        Set<Long> tmplIds = IntrTemplateHelper.queryDispensedTmpls(f7IdMap.get("modelf7id"), f7IdMap.get("scenariof7id"), Sets.newHashSet(baseOrg.getId()), types);
        if(tmplIds != null && tmplIds.size()>0){
            //获取某个期间的模板版本信息
            Map<Long, Long> tplIdByVersioned = IntrTemplateHelper.getRightTplIdByVersioned(f7IdMap.get("modelf7id"), f7IdMap.get("yearf7id"), f7IdMap.get("periodf7id"), tmplIds);
            QFilter filter = new QFilter("model", "=", f7IdMap.get("modelf7id"));
            filter.and(new QFilter("id", "in", tplIdByVersioned.values()));
            // Only templates with status "1" in this model are listed.
            filter.and(new QFilter("status", "=", "1"));
            DynamicObject[] temps = BusinessDataServiceHelper.load("bcm_papertemplate", "id,number,name,templatecatalog,versionnumber",
                    new QFilter[]{filter}, "number asc,sequence asc");
            if(temps != null && temps.length > 0){
                // A LinkedHashMap keeps the number-then-sequence order for the grid; if an id
                // repeats, the first one wins.
                result = Arrays.stream(temps).collect(Collectors.toMap(e -> e.getLong("id"), k -> k,(u,v)->u,LinkedHashMap::new));
            }
        }
        return result;
    }

    private void refreshCommonDim(){
        //设置默认合并方案
        CslSchemeUtils.setDefaultCslSchemeValue(getModelId() + "", false, getView());
        this.getView().updateView(ctl_cslscheme);
    }

    /**
     * 检查用户选择框中是否已选择公共维
     */
    private boolean checkDimOfUserSelected() {
        //获取体系
        String modelid = getPageCache().get(IntrReportListPlugin.modelCacheKey);
        // Returns false when any of these is missing: the cached model id, scenario, year, period,
        // currency or the selected entity; the grid then stays empty.
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(modelid)) {
            return false;
        }
        //场景维度 年度 期间 币种
        IDataModel dataModel = getModel();
        DynamicObject scenceDyn = (DynamicObject) dataModel.getValue("scenario");
        if (scenceDyn == null)
            return false;
        DynamicObject yearDyn = (DynamicObject) dataModel.getValue("year");
        if (yearDyn == null)
            return false;
        DynamicObject periodDyn = (DynamicObject) dataModel.getValue("period");
        if (periodDyn == null)
            return false;
        DynamicObject currencyDyn = (DynamicObject) dataModel.getValue(IntrReportListPlugin.currency);
        if (currencyDyn == null)
            return false;
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(getPageCache().get("entityselectedNodeId"))) {
            return false;
        }
        return true;

    }

    private void searchMember(String text, boolean isentity) {
        List<String> list = new ArrayList<>(10);
        TreeView treeView;
        TreeModel<? extends AbstractTreeNode<Object>> treeModel;
        // The entity tree and the template tree each have their own control and cache key; only
        // entity search is wired up in registerListener.
        if (isentity) {
            treeView = this.getControl("treeview_entity");
            treeModel = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
        } else {
            treeView = this.getControl("treeview_template");
            treeModel = TreeModel.toTreeModel(getPageCache(), "cache_treetemplate");
        }
        // Without a cached tree there is nothing to search and nothing is shown.
        if (treeModel == null)
            return;
        ITreeNode root = treeModel.getRoot();
        // Case-insensitive substring match on node names over all descendants of the root; for
        // example, "ab" matches a node named "Lab".
        List<? extends AbstractTreeNode<Object>> lists = treeModel.seekAllChildrenIf(root.getId(), p -> (p.getName()).toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH)));
        for (AbstractTreeNode<Object> node : lists) {
            list.add(node.getId());
        }

        // Hits are cached as JSON with focus at index 0, where click continues from. The first hit
        // is focused, clicked and made visible by expanding its ancestors.
        if (list.size() > 0) {
            if (isentity) {
                getPageCache().put(ROWLLIST, SerializationUtils.toJsonString(list));
                getPageCache().put(LFOCUS, "0");
            } else {
                getPageCache().put(ROWRLIST, SerializationUtils.toJsonString(list));
                getPageCache().put(RFOCUS, "0");
            }
            String focusnode = list.get(0);
            ITreeNode parent = ((AbstractTreeNode<Object>) treeModel.searchByNodeId(focusnode)).getParent();
            String parentId = parent == null ? null : parent.getId();
            treeView.focusNode(new TreeNode(parentId, focusnode, ""));
            treeView.treeNodeClick(parentId, focusnode);
            while (parentId != null) {
                String temp = parentId;
                treeView.expand(temp);
                if (((AbstractTreeNode<Object>) treeModel.searchByNodeId(temp)).getParent() == null) {
                    break;
                }
                parentId = ((AbstractTreeNode<Object>) treeModel.searchByNodeId(temp)).getParent().getId();
            }
        } else {
            // No match leaves the previous hit list in the cache and shows a tip.
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。",
                    "ReportListPlugin_82", "fi-bcm-formplugin", new Object[0]));
        }
    }

    @Override
    public void refreshList() {
        // Grid refresh requested from outside goes through the same full rebuild.
        refreshEntryEntityList();
    }

    /**
     * 超链接事件监听
     */
    public void hyperLinkClick(HyperLinkClickEvent e) {

        //填报
        if ("templatenumber".equals(e.getFieldName())) {
            // Only the template number column opens the filling page; clicks on other link fields
            // do nothing.
            DynamicObject rowData = this.getModel().getEntryRowEntity(entryentity, e.getRowIndex());
            Map<String, Long> f7Map = getF7id();
            // With incomplete dimensions nothing opens.
            if (f7Map != null) {
                IntrReportPostmanByTemplate param = new IntrReportPostmanByTemplate(rowData.getLong("templateid"),
                        f7Map.get(scenariof7id), f7Map.get(yearf7id), f7Map.get(periodf7id), f7Map.get(currencyf7id), f7Map.get(modelf7id));
                //计算是否有权限过滤条件, 当前用户匹配到了只读权限时, 控制页面底稿只读用
                param.setReadonly(checkReadOnly(rowData.getLong("templateid")));
                // The entity pair is added first, because getMenuPageId reads pair 0 as the
                // entity; the template pair follows.
                param.addPair(rowData.getLong("entityid"), rowData.getString("entitynumber"));
                param.addPair(rowData.getString("templatenumber"), rowData.getString("templatename"));
                IFormView mainPageView = this.getView().getMainView();
                IFormView parentView = this.getView().getParentView();
                // The page id depends on the entity, this list page and the dimension numbers, but
                // not on the template.
                String menuPageID = getMenuPageId(param);
                // An open tab with this page id is activated, and each plugin implementing
                // IIncreaseReportTab is given the postman, so another template of the same entity
                // is added to the existing tab.
                if (mainPageView != null && mainPageView.getView(menuPageID) != null) {
                    IFormView childFormView = mainPageView.getView(menuPageID);
                    childFormView.activate();
                    FormViewPluginProxy pluginProxy = childFormView.getService(FormViewPluginProxy.class);
                    AbstractReportPostman pm = param;
                    pluginProxy.getPlugIns().forEach((item) -> {
                        if (IIncreaseReportTab.class.isAssignableFrom(item.getClass())) {
                            IIncreaseReportTab.class.cast(item).increaseReportTab(pm);
                        }

                    });
                    this.getView().sendFormAction(childFormView);
                } else {
                    // Otherwise a new bcm_innertradereport tab is opened in the sub-main tab area,
                    // with the serialized postman as custom parameter "reportpostman".
                    FormShowParameter formShowParameter = new FormShowParameter();
                    formShowParameter.setFormId("bcm_innertradereport");
                    formShowParameter.setCustomParam("reportpostman", ObjectSerialUtil.toByteSerialized(param));
                    String caption = ResManager.loadKDString("内部抵销填报", "InnerTradeReportListPlugin_0",
                            "fi-bcm-formplugin", new Object[0]);
                    formShowParameter.setCaption(caption + " : " + rowData.getString("entityname"));
                    formShowParameter.setPageId(menuPageID);
                    formShowParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
                    formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
                    // Inside a main view, the form is shown through the parent view and the action
                    // sent there; otherwise this view opens it.
                    if (parentView != null && mainPageView != null) {
                        formShowParameter.setParentPageId(parentView.getPageId());
                        formShowParameter.setParentFormId(parentView.getEntityId());
                        parentView.showForm(formShowParameter);
                        this.getView().sendFormAction(parentView);
                    } else {
                        this.getView().showForm(formShowParameter);
                    }
                }
            }
        }
    }

    /**
     * 校验当前链接template是否表示只读状态
     */
    private boolean checkReadOnly(Long templateId) {
        // A blank cache value or an id not in the set means editable.
        String readOnlyStr = getPageCache().get(READ_ONLY_TMPL_IDS);
        if(org.apache.commons.lang3.StringUtils.isNotBlank(readOnlyStr)){
            Set<Long> readOnlyIds = (Set<Long>) ObjectSerialUtil.deSerializedBytes(readOnlyStr);
            if(readOnlyIds != null && readOnlyIds.contains(templateId)){
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    private String getMenuPageId(IntrReportPostmanByTemplate param) {
        // Builds Innertrade_Template_<entity pk>_<this page
        // id>_<scenario>-<year>-<period>-<currency>, with the four dimension member numbers joined
        // by getF7NumKey.
        return PREFIX_TEMPLETE + param.getEntityPK(param.getPairs().get(0)) + "_" + this.getView().getPageId() + "_" + this.getF7NumKey(param);
    }

    private String getF7NumKey(IntrReportPostmanByTemplate pm) {
        // Looks up each dimension member by the postman's id within the form's model and joins
        // their numbers with '-'.
        String modelNum = ((DynamicObject) this.getModel().getValue(IntrReportListPlugin.model)).getString("number");
        List<String> otherDim = Lists.newArrayList(MemberReader.findScenaMemberById(modelNum, (Long)pm.getScenarioPK()).getNumber(),
                MemberReader.findFyMemberById(modelNum, (Long)pm.getYearPK()).getNumber(),
                MemberReader.findPeriodMemberById(modelNum, (Long)pm.getPeriodPK()).getNumber(),
                MemberReader.findCurrencyMemberById(modelNum, (Long)pm.getCurrencyPK()).getNumber());
        return Joiner.on('-').join(otherDim);
    }

}
