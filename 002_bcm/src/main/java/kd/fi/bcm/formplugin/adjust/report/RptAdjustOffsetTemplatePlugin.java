/*
 * Runs the template tab of an adjustment and offset entry page. A left tab holds an org tree and a
 * template tree, and clicking a template opens it as a spreadsheet report tab where amounts are
 * typed into data cells. Each accepted edit becomes an entry map from dimension number to member
 * number, plus "summoney". These entries are kept serialized in the page cache under
 * "updateEntryList" with keys "<tab>_<row>!<col>", while displayed values go to a separate per-tab
 * cache that afterLoadReport replays after a reload. Entries reach the entry page through sendMsg
 * commands, either when that page asks with "getEntry"/"getEntryForSave" or when the user switches
 * org and agrees to create entries. Linkage mappings whose effective periods apply are drawn as
 * corner marks and extra context menu items, and state shared between events lives in the page
 * cache under the key constants below.
 */
package kd.fi.bcm.formplugin.adjust.report;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.link.LinkageMappingServiceHelper;
import kd.fi.bcm.business.convert.convertor.ConvertDifferenceHandle;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.CslSchemeServiceHelper;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin;
import kd.fi.bcm.formplugin.report.multi.ReportCacheService;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.multi.ReportTabManager;
import kd.fi.bcm.formplugin.report.multi.ReportTabModel;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanByEntity;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanByTemplateStyleView;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.MarkSpecialCell;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.formplugin.util.ReportListUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.util.DynamicUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 调整页签 - 模版页签
 */
public class RptAdjustOffsetTemplatePlugin extends AbstractMultiReportPlugin implements TabSelectListener,
        TreeNodeClickListener, SubPage {

    /**
     * Keys of the form's controls and of page-cache entries. State that several event handlers
     * share is passed through the page cache under these names rather than through fields.
     */
    private static final String tabap = "tabap";
    private static final String tabpageap_entity = "myorg_tree";
    private static final String tabpageap_template = "myreport_tree";
    private static final String treeview_id_cache = "treeEntity";
    private static final String treeview_entity = "treeview_entity";
    private static final String treeview_template = "treeview_template";
    /**
     * Page-cache keys under which initTree stores the serialized org and template tree models.
     * searchMember, click, treeNodeClick and queryLinkageEntryTemplate read these models back
     * instead of rebuilding the trees.
     */
    private static final String cache_treeorg = "cache_treeentity";
    private static final String cache_treetemplate = "cache_treetemplate";
    /**
     * Serialized list of the org node ids the user has picked, with the most recent last.
     * findCacheNode takes the last element as the org to focus, and expandAllSelected expands the
     * ancestors of every element.
     */
    private static final String selectorgs = "selectorgs";
    private static final String REPORT_TAB = "reporttab";
    /**
     * Key of the active report tab. It prefixes every pending-entry key ("<tab>_<row>!<col>") and
     * indexes the per-tab display cache, so it must be set before a cell edit is recorded.
     */
    private static final String tabkey_selected = "tabkey_selected";
    /**
     * Used both as the custom event name that asks for a tab to close and as the client command
     * sent back to remove that tab.
     */
    private static final String CMDNAMEKEY = "closeTab";
    /**
     * Search state for the two trees. ROWLLIST/LFOCUS hold the JSON list of hit ids and the
     * current index for the org tree, and ROWRLIST/RFOCUS do the same for the template tree;
     * searchMember writes them and click steps through them.
     */
    private static final String ROWLLIST = "llist";
    private static final String ROWRLIST = "rlist";
    private static final String LFOCUS = "lfocus";
    private static final String RFOCUS = "rfocus";

    /**
     * Wraps the page cache for report tab info and per-tab models. It is created in initialize, so
     * later handlers can assume it is set.
     */
    private ReportCacheService cacheService;
    /**
     * Model of the selected report tab, loaded lazily by getCurrentTabModel. Until it is loaded,
     * cacheCurrentTabModel does nothing.
     */
    private ReportTabModel currTabModel;
    /**
     * Action id of the linkage template list dialog. closedCallBack passes the dialog's returned
     * value to treeNodeClick as a node id.
     */
    private static final String querylinktmpl = "querylinktmpl";
    /**
     * Corner-mark texts indexed by linkage type. Index 0 is the blank text used when a mark is
     * hidden, so linkage types read from mappings must stay within 0 to 3 or the lookup throws.
     */
    private static final String[] tag = {"", "A", "T", "S"};

    //需要隐藏的按钮 复制、剪切、粘贴选项、 清除内容、筛选、排序、粘贴、粘贴公式、粘贴值、
    //粘贴格式、粘贴值和数字格式、粘贴公式和数字格式、插入注释
    private static final String[] needHide = {"copy", "cut", "pasteOptions", "clearContents", "filter", "sort",
            "pasteAll", "pasteFormula", "pasteValues", "pasteFormatting", "pasteValuesFormatting", "pasteFormulaFormatting",
            "insertComment"};

    /**
     * 单元格操作缓存
     */
    private static final String cellTabCache = "cellTabCache";

    /**
     * The model id is copied from the show parameters into the page cache only when the caller
     * passed one.
     */
    @Override
    public void initialize() {
        super.initialize();
        cacheService = new ReportCacheService(getPageCache());
        Object modelId = getView().getFormShowParameter().getCustomParam("model");
        if (Objects.nonNull(modelId)) {
            getPageCache().put("KEY_MODEL_ID", modelId.toString());
        }
    }

    /**
     * Wires both trees, both tab controls, the four search-step buttons, the two search boxes and
     * the spreadsheet update hook to this plugin.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Both trees share one click handler. treeNodeClick tells them apart by the tree id cached
        // in treeview_id_cache, not by the event source.
        TreeView orgTreeView = (TreeView) this.getControl(treeview_entity);
        orgTreeView.addTreeNodeClickListener(this);
        TreeView modelTreeView = (TreeView) this.getControl(treeview_template);
        modelTreeView.addTreeNodeClickListener(this);

        // The left tab (org or template tree) and the report tab both report to tabSelected, which
        // branches on the key of the tab control.
        Tab tab = (Tab) this.getControl(tabap);
        tab.addItemClickListener(this);
        tab.addTabSelectListener(this);
        Tab reportTab = (Tab) this.getControl(REPORT_TAB);
        reportTab.addItemClickListener(this);
        reportTab.addTabSelectListener(this);

        this.addClickListeners("searchbefore", "searchnext", "searchbefore1", "searchnext1");
        Search sl = (Search) this.getControl("entitysearchap");
        Search sr = (Search) this.getControl("entitysearchap1");
        // Search text is lower-cased and trimmed before the lookup, and searchMember lower-cases
        // node names too, so typing "ABC" matches a node named "xabcx". An empty box stores null
        // under a hit-list key and only shows the no-input tip.
        sl.addEnterListener(new SearchEnterListener() {
            public void search(SearchEnterEvent event) {
                if (event.getText() != null && !"".equals(event.getText())) {
                    String text = event.getText().toLowerCase(Locale.ENGLISH).trim();
                    searchMember(text, false);
                } else {
                    getPageCache().put(ROWLLIST, null);
                    RptAdjustOffsetTemplatePlugin.this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                }
            }
        });
        // The second search box searches the org tree (isentity true). Its hits are stepped
        // through by the "searchbefore1"/"searchnext1" buttons.
        sr.addEnterListener(new SearchEnterListener() {
            public void search(SearchEnterEvent event) {
                if (event.getText() != null && !"".equals(event.getText())) {
                    String text = event.getText().toLowerCase(Locale.ENGLISH).trim();
                    searchMember(text, true);
                } else {
                    getPageCache().put(ROWRLIST, null);
                    RptAdjustOffsetTemplatePlugin.this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                }
            }
        });

        registerAfterEvent(EventConstant.ActionName.CELL_SELECT, event -> {
        });
        // Before a value reaches a cell, the cell's account member is looked up in the model. For
        // a calculated account the update is cancelled, the client cell is pushed back to empty
        // and a tip is shown, so calculated accounts cannot be typed into.
        registerBeforeEvent(EventConstant.ActionName.UPDATE_VALUE, event -> {
            Object source = event.getSource();
            if (source instanceof Cell) {
                Cell cell = ((Cell) source);
                // Stays null when the cell's user-object dimensions contain no account entry; the
                // query then filters on a null number.
                String accNumber = null;
                Map<String, String> numberMap = cell.getMemberFromUserObjectDimNumbers();
                for (Map.Entry<String, String> entry : numberMap.entrySet()) {
                    String key = entry.getKey();
                    if (DimTypesEnum.ACCOUNT.getNumber().equals(key)) {
                        accNumber = entry.getValue();
                        break;
                    }
                }
                QFilter[] filter = new QFilter[]{new QFilter("model", "=", this.getModelId()),
                        new QFilter("number", "=", accNumber)};
                DynamicObject dyn = QueryServiceHelper.queryOne("bcm_accountmembertree", "number,iscaltype", filter);
                if (dyn != null) {
                    boolean iscaltype = dyn.getBoolean("iscaltype");
                    if (iscaltype) {
                        // Besides cancelling the event, a null value is sent to the client for the
                        // same row and column, so the displayed cell is blanked as well.
                        event.setCancel(true);
                        List<Map<String, Object>> cellValues = new ArrayList<>(10);
                        cellValues.add(AdjustModelUtil.packedUpdateCellMap(cell.getRow(), cell.getCol(), null));
                        SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", cellValues);
                        this.getView().showTipNotification(ResManager.loadKDString("不能编辑计算类科目。", "RptAdjustOffsetTemplatePlugin_0", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                }
            }
        });

    }

    /**
     * 检查单元格
     */
    @Override
    public void rptAdjustOffsetTemplateUpdateValue(Cell selectCell) {
        // Validates a typed data cell and records it as a pending entry. The checks run in the
        // order leaf members, then calculated account, then account validity, and the first
        // failure decides the message. Formula cells return before anything is styled or cached,
        // while non-data cells skip the checks and only receive the tint and display-cache update
        // at the end.
        if (selectCell.isMdDataDomain()) {
            if (selectCell.hasFormula()) {
                return;
            }
            String errormsg = null;
            //检查实体与模板维是否为叶子成员
            if (!isAllLeafMember(selectCell)) {
                errormsg = ResManager.loadKDString("非明细成员不可输入数据。", "RptAdjustOffsetTemplatePlugin_1", "fi-bcm-formplugin", new Object[0]);
            } else if (hasCaltypeAccount(selectCell)) {
                errormsg = ResManager.loadKDString("不能编辑计算类科目。", "RptAdjustOffsetTemplatePlugin_0", "fi-bcm-formplugin", new Object[0]);
            } else {
                // Validity is checked against the dimension combination returned by getDomainMap;
                // a combination outside the account's allowed values is rejected.
                if (!inAccountDimValMap(getDomainMap(selectCell))) {
                    errormsg = ResManager.loadKDString("包含不符合科目有效性设置的维度组合不可输入数据。", "RptAdjustOffsetTemplatePlugin_2", "fi-bcm-formplugin", new Object[0]);
                }
            }

            // A rejected value is erased on both the cell object and the client. The early return
            // keeps it out of the pending entries and the display cache.
            if (StringUtils.isNotEmpty(errormsg)) {

                selectCell.setValue(null);
                this.mergeInvokeUpdateValueCommands(packedUpdateCellMap(selectCell.getRow(), selectCell.getCol(), null));
                this.getView().showTipNotification(errormsg, 1500);
                return;
            }
            // Pending entries are keyed by report tab and position: tab "t1", row 5, column 3
            // gives "t1_5!3". removeTabCache drops all entries of a tab by this prefix.
            LinkedHashMap<String, Map<String, Object>> entryList = getUpdateListFromCache();
            Sheet sheet = this.getEffectiveSheet();
            String spreadTabKey = this.getPageCache().get(tabkey_selected);
            Cell cell = sheet.getCell(selectCell.getRow(), selectCell.getCol());
            // Empty when the cell has no KEY_DIM_FLAG members, in which case the pending list is
            // left unchanged.
            Map<String, Object> entry = buildSingleEntryData(cell);
            String key = spreadTabKey + "_" + selectCell.getRow() + "!" + selectCell.getCol();
            if (entry.size() > 0) {
                // 金额字段统一处理为BigDecimal类型
                BigDecimal summory = InvestUtils.convertToBigDecimal(entry.get("summoney"));
                // A null amount (value cleared or not numeric) removes any earlier entry for the
                // cell, so clearing a cell also withdraws its pending entry.
                if (summory == null) {
                    entryList.remove(key);
                } else {
                    entry.put("summoney", summory);
                    entryList.put(key, entry);
                }
            }
            if (entryList != null) {
                // 暂存在页面缓存中
                this.getPageCache().put("updateEntryList", ObjectSerialUtil.toByteSerialized(entryList));
            }
        }
        // 更新单元格背景色为浅蓝
        this.setUpdateColumnBackColor(selectCell.getRow(), selectCell.getCol(), 1, 1);

        // 更新页面单元格缓存
        this.updateCellCache(selectCell.getRow(), selectCell.getCol(), selectCell.getValue());
        // 更新单元格右下角预警
        updateFloatCellCornerMark();
        // The spread model is cached after the marks are updated, so the next event starts from
        // the state just produced.
        this.cacheSpreadModel();
    }

    /**
     * 检查单元格当前的科目维度（科目维成员或者科目维）是否是计算类科目
     *
     * @param selectCell
     * @return
     */

    private boolean hasCaltypeAccount(Cell selectCell) {
        // The cell's own dimensions are checked first, then the viewpoint and page dimensions.
        // Only the first dimension numbered "Account" (in any case) is tested, and only by its
        // first member. If that dimension has no members, the search stops and returns false
        // instead of trying later Account dimensions.
        List<String> caltypeAccounts = this.getAllCaltypeAccountsFromCache();
        List<IDimension> dimensions = new ArrayList<>(10);
        dimensions.addAll(selectCell.getDimensions());
        dimensions.addAll(this.getSpreadModel().getFilter().getViewPointDomain().getDimensions());
        dimensions.addAll(this.getSpreadModel().getFilter().getPageDomain().getDimensions());
        for (IDimension dimension : dimensions) {
            if (!"Account".equalsIgnoreCase(dimension.getNumber())) {
                continue;
            }
            if (dimension.getMembers() != null && dimension.getMembers().size() != 0) {
                return caltypeAccounts.contains(dimension.getMembers().get(0).getNumber());
            } else {
                break;
            }
        }
        return false;
    }


    /**
     * 从缓存中获取所有计算类科目
     */
    private List<String> getAllCaltypeAccountsFromCache() {
        List<String> accounts = null;
        // The list of calculated accounts is queried once per page and then kept serialized under
        // "CaltypeAccount"; later calls only deserialize it.
        String cache = this.getPageCache().get("CaltypeAccount");
        if (StringUtils.isNotEmpty(cache)) {
            return (List<String>) deSerializedBytes(cache);
        } else {
            accounts = QueryServiceHelper.query("bcm_accountmembertree", "number",
                    new QFilter[]{
                            new QFilter("iscaltype", "=", true),
                            new QFilter("model", "=", this.getModelId())
                    }).stream()
                    .map(dyn -> dyn.getString("number"))
                    .collect(Collectors.toList());
            if (accounts == null) {
                return new ArrayList<>(10);
            }
            this.getPageCache().put("CaltypeAccount", toByteSerialized(accounts));
        }
        return accounts;

    }


    /**
     * 单元格清除数据填充修改后同步到前端
     */
    @Override
    public void rptAdjustOffsetTemplateUpdateNullValue(Cell cell) {
        // Called when a cell is cleared. It removes the pending entry stored under the same
        // "<tab>_<row>!<col>" key that rptAdjustOffsetTemplateUpdateValue builds.
        LinkedHashMap<String, Map<String, Object>> entryList = getUpdateListFromCache();
        String spreadTabKey = this.getPageCache().get(tabkey_selected);
        String key = spreadTabKey + "_" + cell.getRow() + "!" + cell.getCol();
        entryList.remove(key);
        if (entryList != null) {
            this.getPageCache().put("updateEntryList", ObjectSerialUtil.toByteSerialized(entryList));
        }
    }

    /**
     * 判断维度是否为叶子结点
     *
     * @param cell
     * @return
     */
    private boolean isAllLeafMember(Cell cell) {

        //Check viewpointdimension
        boolean allLeaf = this.getTemplateModel().getViewPointDimensionEntries().stream().allMatch(entry -> isLeaf(entry));
        //Check cell userobject for viewpoint
        allLeaf = allLeaf && ((List<DimMember>) cell.getUserObject("KEY_DIM_FLAG")).stream().allMatch(member -> isLeaf(member));
        // Viewpoint entries of the template are checked before the cell's own KEY_DIM_FLAG
        // members. Because && stops at the first non-leaf, cell members are only queried when
        // every viewpoint member is a leaf. Each member costs one database lookup, and the cell
        // must carry KEY_DIM_FLAG for the cast and stream to work.
        return allLeaf;
    }

    /**
     * 判断维度是否为叶子结点
     *
     * @param entry
     * @return
     */
    private boolean isLeaf(ViewPointDimensionEntry entry) {
        // The dimension number picks the member entity. All custom dimensions share
        // bcm_userdefinedmembertree, so the dimension number is added to the filter; without it, a
        // member number could match members of any custom dimension of the model.
        String entityNum = DimEntityNumEnum.getEntieyNumByNumber(entry.getDimension().getNumber());
        QFBuilder filters = new QFBuilder("model", "=", this.getModelId());
        filters.add("number", "=", entry.getMember().getNumber());
        if ("bcm_userdefinedmembertree".equals(entityNum)) {
            filters.add("dimension.number", "=", entry.getDimension().getNumber());
        }
        DynamicObject memberDyn = BusinessDataServiceHelper.loadSingle(entityNum, "isleaf", filters.toArray());
        // A member that cannot be found counts as a leaf, so an unknown member never makes the
        // leaf check fail.
        if (memberDyn == null) {
            return true;
        }
        return memberDyn.getBoolean("isleaf");
    }

    /**
     * 判断维度是否为叶子结点
     *
     * @param member
     * @return
     */
    private boolean isLeaf(DimMember member) {
        // Same lookup as the viewpoint overload, driven by a cell member instead of a viewpoint
        // entry.
        String entityNum = DimEntityNumEnum.getEntieyNumByNumber(member.getDimension().getNumber());
        QFBuilder filters = new QFBuilder("model", "=", this.getModelId());
        filters.add("number", "=", member.getNumber());
        if ("bcm_userdefinedmembertree".equals(entityNum)) {
            filters.add("dimension.number", "=", member.getDimension().getNumber());
        }
        DynamicObject memberDyn = BusinessDataServiceHelper.loadSingle(entityNum, "isleaf", filters.toArray());
        if (memberDyn == null) {
            return true;
        }
        return memberDyn.getBoolean("isleaf");
    }

    /**
     * 确定维度成员所生成的单元格数据
     */
    @Override
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        // After the base fill-back writes the chosen member, marks are recomputed because a new
        // member can change which linkage mappings hit. The chosen name goes into the display
        // cache so reloadCellValue can replay it after a reload.
        super.setSpreadF7Item(arg);
        updateFloatCellCornerMark();
        // 更新背景色
        this.setUpdateColumnBackColor(arg.getR(), arg.getC(), 1, 1);
        // 更新页面单元格缓存
        this.updateCellCache(arg.getR(), arg.getC(), arg.getName());

        this.cacheSpreadModel();

    }

    /**
     * 更新浮动成员对应单元格的预警符号
     */
    private void updateFloatCellCornerMark() {
        // A调整 S抵消 T调整+抵消
        // 缓存浮动模板B1中所有可能预警id
        if (this.getPageCache().get("linkageEntryIdsMaybe") == null) {
            // Candidate linkage entry ids live in the user object "linkageIdsMay" of cell (1,1).
            // They are cached once, and tabSelected resets the cache to null so each newly
            // selected report reads them again.
            Object linkageEntryIdsMaybe = this.getEffectiveSheet().getCell(1, 1).getUserObject("linkageIdsMay");
            if (linkageEntryIdsMaybe != null) {
                this.getPageCache().put("linkageEntryIdsMaybe", (String) linkageEntryIdsMaybe);
            }
        }

        if (this.getPageCache().get("linkageEntryIdsMaybe") != null) {
            // With null maps, this only returns the comma-separated ids of linkage mappings whose
            // effective periods cover the current year and period. An empty result leaves existing
            // marks untouched.
            String applicableLinkIds = getApplicableLinkageIds(this.getPageCache().get("linkageEntryIdsMaybe"), null, null);

            // 有生效的打标逻辑
            if (!StringUtils.isEmpty(applicableLinkIds)) {

                // 清除浮动模板已有角标
                clearFloatCornerMark();

                // The menu is first sent with the hide flag on. It is sent again with the flag
                // off, together with the needHide list, only when some cell was marked below.
                addLinkageMenu(true);

                // Mapping ids are parsed from the string, e.g. "7,9" becomes [7, 9]. Each mapping
                // is then matched against every data cell of the sheet.
                String[] linkageIds = applicableLinkIds.split(",");
                List<Long> linkageIdsList = new ArrayList<Long>(linkageIds.length);
                for (String linkageid : linkageIds) {
                    linkageIdsList.add(Long.valueOf(linkageid));
                }

                DynamicObjectCollection linkMappingCol = LinkageMappingServiceHelper.queryByIds(linkageIdsList);
                long modelid = getModelId();
                Map<String, String> userdefinedDim = LinkageMappingServiceHelper.getUserDefinedDim(modelid);
                // Works as a flag that the lambda in hitFloatRowColDim can set: any hit adds true,
                // so a non-empty set means at least one cell was marked.
                Set<Boolean> ischanged = new HashSet<Boolean>(16);
                for (DynamicObject linkmappingEntry : linkMappingCol) {
                    hitFloatRowColDim(modelid, userdefinedDim, this.getTemplateModel(), linkmappingEntry, ischanged);
                }
                // 如果本次有命中，则重新设置右击菜单
                if (ischanged.size() > 0) {
                    addLinkageMenu(false);
                }
            }
        }
        // Clipboard options are set on every call, whether or not any linkage applied.
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), this.getSpreadKey());
        invoker.setWorksheetOptions(SpreadProperties.SetWorkSheetOptions.CLIPBOARDOPTIONS.k(), 1);
    }


    // 清除浮动模板右下角打标
    private void clearFloatCornerMark() {

        // Cells are collected first and unmarked afterwards. Only cells carrying
        // "cornerMark_float" are cleared, which also drops their "linkIds"; marks drawn by
        // setLinkageTag do not set that key.
        List<Cell> needClearCells = new ArrayList<Cell>(10);
        this.getEffectiveSheet().iteratorCells(cell1 -> {
            if (cell1.getUserObject("cornerMark_float") != null) {
                cell1.removeUserObject("cornerMark_float");
                cell1.removeUserObject("linkIds");
                needClearCells.add(cell1);
            }
        });

        for (Cell cell : needClearCells) {
            // Type 0 picks the blank text, and false hides the mark.
            setFloatLinkTag(cell, 0, false);
        }

    }

    /**
     * 判断浮动行、列是否打标
     *
     * @param modelid
     * @param userdefinedDim
     * @param tm
     * @param linkmappingEntry
     * @param ischanged
     */
    private void hitFloatRowColDim(Object modelid, Map<String, String> userdefinedDim,
                                   TemplateModel tm, DynamicObject linkmappingEntry,
                                   Set<Boolean> ischanged) {
        // Holds the allowed member numbers per dimension for this mapping. It is filled on first
        // use, so each dimension is queried once per mapping rather than once per cell.
        Map<String, Set<String>> linkDimNubmersMap = new HashMap<String, Set<String>>(16);

        this.getEffectiveSheet().iteratorCells(cell -> {
            if (cell.isMdDataDomain()) {
                boolean isHit = true;
                List<IDimMember> userObject = cell.getMemberFromUserObject();
                // Cells without members in their user object are not marked here. Only account,
                // intercompany, change type, my-company and the model's custom dimensions are
                // compared, so a cell whose members all belong to other dimensions counts as a
                // hit.
                if (userObject != null && userObject.size() > 0) {
                    ListIterator<IDimMember> idimmember = userObject.listIterator();
                    while (idimmember.hasNext()) {
                        IDimMember idim = idimmember.next();
                        String number = idim.getDimension().getNumber();
                        // cell中包含（科目、往来单位、变动类型、我方公司，自定义维度）的，才需要进行计算
                        if (DimTypesEnum.ACCOUNT.getNumber().equals(number)
                                || DimTypesEnum.INTERCOMPANY.getNumber().equals(number)
                                || DimTypesEnum.CHANGETYPE.getNumber().equals(number)
                                || DimTypesEnum.MYCOMPANY.getNumber().equals(number)
                                || (userdefinedDim.size() > 0 && userdefinedDim.containsKey(number))) {

                            // The first cell that needs a dimension triggers the lookup; later
                            // cells reuse the cached set.
                            if (linkDimNubmersMap.get(number) == null) {
                                linkDimNubmersMap.put(number, LinkageMappingServiceHelper.getRowColLinkMemNumbers(modelid, userdefinedDim, number, idim.getDimension().getNumber(), linkmappingEntry));
                            }
                            // 如果分录中设置的值中不包含当前单元格中的值
                            if (!linkDimNubmersMap.get(number).contains(idim.getNumber())) {
                                isHit = false;
                                break;
                            }
                        }
                    }
                    // 命中后：1、当前单元格右下角产生预警符（以记录userobject的方式打标记）；
                    //       2、记录命中的联动单id。
                    if (isHit) {
                        // A hit stores the mapping's linkage type as the float mark and prepends
                        // the mapping id to "linkIds": an existing "12" and mapping 34 give
                        // "34,12". When several mappings hit one cell, the type of the last one is
                        // the one displayed.
                        ischanged.add(true);
                        cell.setUserObject("cornerMark_float", linkmappingEntry.getInt("entryentity.linkagetype"));

                        String newlinkId = Long.toString(linkmappingEntry.getLong("id"));
                        if (cell.getUserObject("linkIds") != null && !StringUtils.isEmpty((String) cell.getUserObject("linkIds"))) {
                            newlinkId = newlinkId + "," + (String) cell.getUserObject("linkIds");
                        }

                        cell.setUserObject("linkIds", newlinkId);

                        setFloatLinkTag(cell, linkmappingEntry.getInt("entryentity.linkagetype"), true);
                    }
                }
            }
        });
    }

    /**
     * 设置单元格右下角标
     *
     * @param cell
     * @param tagType   角标类型，对应 tag 的下标
     * @param isDisplay 是否显示
     */
    private void setFloatLinkTag(Cell cell, int tagType, boolean isDisplay) {

        // 浮动模板需要设置右下角
        List<Map<String, Object>> parameters = new ArrayList<Map<String, Object>>(10);
        // Builds one setCornerMark request for a single-cell range at the cell's row and column.
        // The text comes from tag by type, and the colours are fixed.
        Map<String, Object> parameter = new HashMap<String, Object>(16);
        Map<String, Integer> rangedetail = new HashMap<String, Integer>(16);
        rangedetail.put("r", cell.getRow());
        rangedetail.put("c", cell.getCol());
        rangedetail.put("rc", 1);
        rangedetail.put("cc", 1);
        parameter.put("range", new Map[]{rangedetail});
        // 是否显示 true 显示  false 不显示
        parameter.put("vi", isDisplay);
        // 需要显示的文字
        parameter.put("text", tag[tagType]);
        parameter.put("bc", "#5582f3");
        parameter.put("fc", "white");
        // 1是左上角，0是右下角
        parameter.put("pos", new int[]{0});
        parameters.add(parameter);

        if (parameters.size() > 0) {
            SpreadClientInvoker.invokeMethod(this.getClientViewProxy(), "setCornerMark", "report",
                    parameters.toArray());
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Handles two dialogs: the F7 member list opened from a float cell ("cellF7") and the
        // linkage template list (querylinktmpl). Null return data ends handling at once.
        super.closedCallBack(evt);
        String actionId = evt.getActionId();

        switch (actionId) {
            case "cellF7":
                if (evt.getReturnData() == null) {
                    return;
                }
                ListSelectedRowCollection allSelectRows = (ListSelectedRowCollection) evt.getReturnData();
                // Selected rows are laid out from the selection start cell: direction 2 fills
                // downwards, and any other value fills rightwards. Three rows chosen at row 4,
                // column 2 in direction 2 tint and cache (4,2), (5,2) and (6,2).
                int startRowNumber = this.getSelectorStartRow();
                int startColNumber = this.getSelectorStartCol();
                int direct = getFloatDirect(this.getSpreadModel(), startRowNumber, startColNumber);

                // 根据方向设置多行或多列
                if (direct == 2) {
                    setUpdateColumnBackColor(startRowNumber, startColNumber, allSelectRows.size(), 1);
                } else {
                    setUpdateColumnBackColor(startRowNumber, startColNumber, 1, allSelectRows.size());
                }
                for (ListSelectedRow lr : allSelectRows) {
                    String displayText = "";
                    // 浮动需要对单元格进行更新
                    PositionInfo pi = TemplateFloatUtil.getPositionInfobyMemberCell(this.getSpreadModel(), startRowNumber, startColNumber);
                    PositionInfo.FloatMemDisplayPattern fd = pi.getFloatMemDisplayPattern();
                    if (fd.name().equals("NAME")) {
                        displayText = lr.getName();
                    } else if (fd.name().equals("NUMBER")) {
                        displayText = lr.getNumber();
                    } else {
                        displayText = lr.getName() + "|" + lr.getNumber();
                    }
                    updateCellCache(startRowNumber, startColNumber, displayText);

                    if (direct == 2) {
                        startRowNumber++;
                    } else {
                        startColNumber++;
                    }
                }
                // 重新根据浮动标记显示右下角预警
                updateFloatCellCornerMark();
                this.cacheSpreadModel();
                break;
            // The returned value is treated as a node id. Which branch of treeNodeClick runs
            // depends on the tree id cached for the active left tab.
            case querylinktmpl:
                if (evt.getReturnData() == null) {
                    return;
                }
                TreeNodeEvent newEvent = new TreeNodeEvent(evt, null, evt.getReturnData());
                treeNodeClick(newEvent);
                break;
            default:
                break;
        }
    }

    /**
     * 获取浮动的方向(1横向 2竖向)
     *
     * @param spreadModel
     * @param r
     * @param c
     * @return
     */
    private int getFloatDirect(SpreadManager spreadModel, int r, int c) {

        // Defaults to 2 (vertical) when the cell lies in no dynamic range. The cell is turned into
        // a position string, tested as the one-cell range "pos:pos" against each base point's
        // dynamic range, and the first match gives the direction.
        int direct = 2;
        String position = ExcelUtils.xy2Pos(c, r);
        outer:
        for (PositionInfo positionInfo : spreadModel.getAreaManager().getPostionInfoSet()) {
            String spreadArea = positionInfo.getAreaRange();
            for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {
                spreadArea = basePointInfo.getDynaRange();
                if (SpreadAreaUtil.isInArea(position + ":" + position, spreadArea)) {
                    direct = basePointInfo.getDirect();
                    break outer;
                }
            }
        }
        return direct;
    }

    /**
     * 更新页面单元格缓存
     *
     * @param r
     * @param c
     * @param v
     */
    private void updateCellCache(int r, int c, Object v) {
        // The display cache maps tab key to a map from "row;col" to the displayed value. For
        // example, row 5, column 3 on tab "t1" with value 100 becomes {"t1": {"5;3": 100}}. The
        // whole map is deserialized and re-serialized on every call, and reloadCellValue splits
        // the key on ";" to restore the cells.
        IPageCache pageCache = this.getPageCache();
        String spreadTabKey = pageCache.get("tabkey_selected");
        String cacheCell = pageCache.get(cellTabCache);
        Map<String, Map<String, Object>> cellTabMap = null;
        if (StringUtils.isEmpty(cacheCell)) {
            cellTabMap = new HashMap<>(16);
        } else {
            cellTabMap = (Map<String, Map<String, Object>>) ObjectSerialUtil.deSerializedBytes(cacheCell);
        }
        Map<String, Object> cellValues = cellTabMap.get(spreadTabKey);
        if (cellValues == null) {
            cellValues = new HashMap<>(16);
            cellTabMap.put(spreadTabKey, cellValues);
        }
        cellValues.put(r + ";" + c, v);
        pageCache.put(cellTabCache, ObjectSerialUtil.toByteSerialized(cellTabMap));
    }

    /**
     * Finds every descendant of the tree root whose lower-cased name contains the text. It stores
     * the hit ids and resets the step index to 0, then focuses and clicks the first hit and
     * expands its ancestors.
     */
    private void searchMember(String text, boolean isentity) {
        TreeView treeView;
        TreeModel<? extends AbstractTreeNode<Object>> treeModel;
        if (isentity) {
            treeView = (TreeView) this.getControl(treeview_entity);
            treeModel = TreeModel.toTreeModel(this.getPageCache(), cache_treeorg);
        } else {
            treeView = (TreeView) this.getControl(treeview_template);
            treeModel = TreeModel.toTreeModel(this.getPageCache(), cache_treetemplate);
        }
        ITreeNode root = treeModel.getRoot();

        // 根据名称模糊查询用户输入的内容，忽略大小写
        List<? extends AbstractTreeNode<Object>> lists = treeModel.seekAllChildrenIf(root.getId(),
                node -> node.getName().toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH)));

        List<String> list = new ArrayList<>(lists.size());
        for (AbstractTreeNode<Object> node : lists) {
            list.add(node.getId());
        }

        // Hits go to the org-tree keys when isentity is true and to the template-tree keys
        // otherwise, matching the keys that click reads for the corresponding buttons.
        if (list.size() > 0) {
            if (isentity) {
                this.getPageCache().put(ROWLLIST, SerializationUtils.toJsonString(list));
                this.getPageCache().put(LFOCUS, "0");
            } else {
                this.getPageCache().put(ROWRLIST, SerializationUtils.toJsonString(list));
                this.getPageCache().put(RFOCUS, "0");
            }

            String focusnode = list.get(0);
            ITreeNode<Object> parent = treeModel.searchByNodeId(focusnode).getParent();
            String parentId = parent == null ? null : parent.getId();
            treeView.focusNode(new TreeNode(parentId, focusnode, ""));
            treeView.treeNodeClick(parentId, focusnode);
            // Walks upwards from the parent, expanding each ancestor, until a node is missing from
            // the model or has no parent (the root).
            while (parentId != null) {
                String temp = parentId;
                treeView.expand(temp);
                if (treeModel.searchByNodeId(temp) == null
                        || treeModel.searchByNodeId(temp).getParent() == null) {
                    break;
                }
                parentId = treeModel.searchByNodeId(temp).getParent().getId();
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "RptAdjustOffsetTemplatePlugin_3", "fi-bcm-formplugin", new Object[0]));

        }
    }

    @Override
    public void click(EventObject evt) {
        // The "…1" buttons step through org-tree hits and the others through template-tree hits.
        // The step index defaults to 0 when none is cached.
        String key = ((Control) evt.getSource()).getKey();
        if ("searchbefore".equals(key) || "searchnext".equals(key)
                || "searchbefore1".equals(key) || "searchnext1".equals(key)) {
            TreeView treeView;
            TreeModel treeModel;
            String rowcache;
            int rowCount = 0;
            if ("searchbefore1".equals(key) || "searchnext1".equals(key)) {
                treeView = (TreeView) this.getControl(treeview_entity);
                treeModel = TreeModel.toTreeModel(this.getPageCache(), cache_treeorg);
                rowcache = this.getPageCache().get(ROWLLIST);
                String count = this.getPageCache().get(LFOCUS);
                rowCount = count != null ? Integer.parseInt(count) : rowCount;
            } else {
                treeView = (TreeView) this.getControl(treeview_template);
                treeModel = TreeModel.toTreeModel(this.getPageCache(), cache_treetemplate);
                rowcache = this.getPageCache().get(ROWRLIST);
                String count = this.getPageCache().get(RFOCUS);
                rowCount = count != null ? Integer.parseInt(count) : rowCount;
            }
            // No hit list means no search has been run yet for that tree.
            if (rowcache == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先输入需要搜索的内容后按回车键。", "RptAdjustOffsetTemplatePlugin_4", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // Ids are passed through String.valueOf below, so the element type declared here does
            // not matter at runtime.
            List<Long> rowList = SerializationUtils.fromJsonString(rowcache, List.class);
            // 上一条
            // 判断第一条
            if ("searchbefore".equals(key) || "searchbefore1".equals(key)) {
                // Stepping is clamped to the hit list: with 3 hits, "before" at index 0 and "next"
                // at index 2 show a tip instead of moving.
                if (0 == rowCount) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("当前选中的是第一条内容。", "RptAdjustOffsetTemplatePlugin_5", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                rowCount--;
            } else if ("searchnext".equals(key) || "searchnext1".equals(key)) {
                // 下一条
                if (rowList.size() - 1 == rowCount) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "RptAdjustOffsetTemplatePlugin_6", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                rowCount++;
            }

            // The new index is saved before focusing, so the next press continues from here.
            String focusnode = String.valueOf(rowList.get(rowCount));
            if ("searchbefore1".equals(key) || "searchnext1".equals(key)) {
                this.getPageCache().put(LFOCUS, String.valueOf(rowCount));
            } else {
                this.getPageCache().put(RFOCUS, String.valueOf(rowCount));
            }
            ITreeNode<Object> parent = treeModel.searchByNodeId(focusnode).getParent();
            String parentId = parent == null ? null : parent.getId();
            treeView.focusNode(new TreeNode(parentId, focusnode, ""));
            treeView.treeNodeClick(parentId, focusnode);
            while (parentId != null) {
                String temp = parentId;
                treeView.expand(temp);
                if (treeModel.searchByNodeId(temp) == null
                        || treeModel.searchByNodeId(temp).getParent() == null) {
                    break;
                }
                parentId = treeModel.searchByNodeId(temp).getParent().getId();
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Skipped for mock data creation. Otherwise the picked-org list is seeded with the
        // caller's selected node, and the left tree is built for the current tab.
        super.afterCreateNewData(e);

        if (this.isMockCreateNewData()) {
            return;
        }

        String selectnode = (String) this.getView().getFormShowParameter().getCustomParam("selectedNodeId");
        List<String> selectnodes = new ArrayList<>(10);
        selectnodes.add(selectnode);
        this.getPageCache().put(selectorgs, ObjectSerialUtil.toByteSerialized(selectnodes));
        this.refreshTree();

        // For business types where isAdj is false, the left side opens on the template tree, so
        // the tree is built again for that tab.
        if (!selectnodes.isEmpty() && !isAdj()) {
            // 左树默认设置为报表tab页签
            Tab tab = (Tab) this.getControl(tabap);
            tab.activeTab(tabpageap_template);
            this.getPageCache().put("tabSelected", tabpageap_template);
            this.refreshTree();
        }

        /* 设置当前模型的币种*/
        QFilter idFilter = new QFilter("number", "=", "EC");
        QFilter modelFilter = new QFilter("model", "=", this.getModelId());
        List<Object> currency = QueryServiceHelper.queryPrimaryKeys("bcm_currencymembertree", new QFilter[]{idFilter, modelFilter}, null, 1);
        this.getPageCache().put("currencyId", currency.get(0).toString());
        // 传值 牵动模板清单类需要
        this.setDataToPostMan();

        // The lock flag from the show parameters is written only when none is cached, so a value
        // already set through the "islock" message is kept.
        Boolean isLock = (Boolean) this.getView().getFormShowParameter().getCustomParam("isLock");
        if (isLock != null && isLock) {
            if (getPageCache().get(lockCache) == null) {
                getPageCache().put(lockCache, isLock.toString());
            }
        }
    }

    public BigDecimal getZoom() {
        // A missing or empty zoom means a scale of 1; otherwise the string is parsed, e.g. "1.2"
        // gives 1.2.
        String zoom = (String) this.getView().getFormShowParameter().getCustomParam("zoomChange");
        return StringUtils.isNotEmpty(zoom) ? new BigDecimal(zoom) : BigDecimal.ONE;
    }

    @Override
    public void zoomChange(BigDecimal zoomChange) {
        // Zoom changes are forwarded to the entry page rather than applied here.
        CommandParam com = new CommandParam("bcm_adjustoffset_template", "bcm_adjustoffset_entry", "zoomChange", zoomChange);
        sendMsg(this.getView(), com);
    }

    @Override
    public boolean isOpenZoomChange() {
        return true;
    }

    /**
     * 传值 牵动模板清单类需要
     */
    private void setDataToPostMan() {
        // Runs only when the form sits inside a parent view. The org, year, period and scenario
        // params must then be present, since each is read with toString.
        IFormView parent = this.getView().getParentView();
        if (parent != null) {
            Object selectOrgId = this.getView().getFormShowParameter().getCustomParam("selectOrgId");
            String selectorg = selectOrgId.toString();
            String yearId = this.getView().getFormShowParameter().getCustomParam("yearId").toString();
            String perioId = this.getView().getFormShowParameter().getCustomParam("perioId").toString();
            String scenarioId = this.getView().getFormShowParameter().getCustomParam("scenarioId").toString();

            ReportPostmanByEntity postman = new ReportPostmanByEntity(
                    selectorg, scenarioId, yearId, perioId, this.getPageCache().get("currencyId"), this.getModelId());
            this.collectCommonDimensionInfo(postman);

        }
    }

    private void refreshTree() {
        // Remembers the active left tab under "tabSelected", taking it from the tab control the
        // first time. It then maps that tab to the tree control id that buildLeftTree, initTree
        // and treeNodeClick read from treeview_id_cache.
        Long modelid = this.getModelId();
        String currentTab = this.getPageCache().get("tabSelected");
        Tab tab = (Tab) this.getControl(tabap);
        if (currentTab == null) {
            currentTab = tab.getCurrentTab();
            this.getPageCache().put("tabSelected", currentTab);
        }
        if (tabpageap_entity.equals(currentTab)) {
            this.getPageCache().put(treeview_id_cache, treeview_entity);
        } else if (tabpageap_template.equals(currentTab)) {
            this.getPageCache().put(treeview_id_cache, treeview_template);
        }
        // The tree is rebuilt only while refreshFlag is false.
        if (!refreshFlag) {
            buildLeftTree(modelid, currentTab);
            this.cacheTrueOrFalseFlag(currentTab, true);
        }
    }

    /**
     * Per-instance flag, false by default, that decides whether refreshTree rebuilds the tree.
     */
    private boolean refreshFlag = false;
    /**
     * Memoises the JSON "permMap" cache entry for getCachePermMap.
     */
    private Map<String, Integer> permMap;
    /**
     * Cached as "true" or "false". When true, tree clicks and double clicks on locked cells only
     * show a tip, and selected report tabs are locked after loading.
     */
    private static final String lockCache = "lockCache";

    /**
     * 构造左树
     *
     * @param modelid
     * @param currentTab
     */
    private void buildLeftTree(Long modelid, String currentTab) {
        // An empty tree source (no visible org, or no catalog) clears the active tree and shows
        // the no-permission tip.
        DynamicObjectCollection rootNodecollection = this.getTreeListORM(currentTab, modelid);
        if (rootNodecollection == null || rootNodecollection.size() == 0) {
            String treeId = getPageCache().get(treeview_id_cache);
            TreeView tree = (TreeView) getControl(treeId);
            tree.deleteAllNodes();
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("当前用户没有任何组织成员权限。", "RptAdjustOffsetTemplatePlugin_7", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        AbstractTreeNode<Object> root = null;

        if (tabpageap_entity.equals(currentTab)) {

            String mergeOrgId = (String) this.getView().getFormShowParameter().getCustomParam("selectOrgId");
            String busstype = (String) this.getView().getFormShowParameter().getCustomParam("bussinessType");
            String showType = (String) this.getModel().getValue("showorgtype");
            // The org tree is built with the display type from the "showorgtype" field. It is then
            // narrowed to the subtree of the selected merge org when that org is found within
            // depth 999; otherwise the full tree is kept and logged.
            root = (AbstractTreeNode<Object>) TreeBuilder.getOrgCslTree(rootNodecollection, showType, false);
            // For self-level adjust or offset types, leaf children are removed under every node,
            // so only orgs that have children remain. When isOnlyLeafAdj holds, non-leaf children
            // lose their own children.
            boolean isMergeAdjust = BusinessTypeEnum.ADJUSTSELFLEVEL.getName().equals(busstype)
                    || BusinessTypeEnum.OFFSETSELFLEVEL.getName().equals(busstype);
            // mergeinSpread is read only when the first two conditions hold, and it must then be
            // present because it is unboxed.
            boolean isOnlyLeafAdj = ConfigServiceHelper.isHwApp()
                    && isAdj() && !((boolean) this.getView().getFormShowParameter().getCustomParam("mergeinSpread"));
            if (null == root.getTreeNode(mergeOrgId, 999)) {
                log.info("RptAdjustOffsetTemplatePlugin#buildLeftTree mergeOrgId is :" + mergeOrgId + "\n old tree is :" + root.toString());
            } else {
                root = (AbstractTreeNode<Object>) root.getTreeNode(mergeOrgId, 999);
            }
            root.iterate(999, node -> {
                if (!node.isLeaf()) {
                    List<ITreeNode<Object>> children = node.getChildren();
                    Iterator<ITreeNode<Object>> iterator = children.iterator();
                    while (iterator.hasNext()) {
                        ITreeNode<Object> child = iterator.next();
                        if (isMergeAdjust && child.isLeaf()) {
                            iterator.remove();
                            continue;
                        }
                        if (isOnlyLeafAdj && !child.isLeaf()) {
                            child.getChildren().clear();
                        }
                    }
                }
            });
            root = TreeBuilder.setOpen((OrgTreeNode) root);
            root.SetIsOpened(true);
        } else if (tabpageap_template.equals(currentTab)) {
            // For the template tree, candidates are the model's templates with usage 1, saved by
            // dimension and with status 1. They are then filtered by permission, by the version
            // valid for the chosen year and period, and by whether their scenario range contains
            // the chosen scenario.
            String showType = "2";
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("model", "=", modelid);
            qfBuilder.add("usage", "=", "1");
            qfBuilder.add("issavebydim", "=", "1");
            // 调整模板排除多维填报和外部表模板
            qfBuilder.add("templatetype", "not in", new String[]{Integer.toString(TemplateTypeEnum.MSN.getType()),
                    Integer.toString(TemplateTypeEnum.OTHERWP.getType()), Integer.toString(TemplateTypeEnum.DYNAMICREPORT.getType())});
            qfBuilder.add("status", "=", "1");
            DynamicObjectCollection templateColls = QueryServiceHelper.query("bcm_templateentity", "issavebydim,id,number", qfBuilder.toArray());
            // 权限过滤
            Set<Long> havePermIds = new HashSet<>(16);
            dealHavePermTemplates(templateColls, modelid, havePermIds);
            if (havePermIds.size() > 0) {
                // 查询版本化 Map 获取版本化中正确的id
                Map<Long, Long> source2Right = TemplateUtil.getRightTplIdByVersioned(this.getModelId(),
                        getCommonParam("yearId"), getCommonParam("perioId"), havePermIds);
                havePermIds.clear();
                havePermIds.addAll(source2Right.values());
                // 场景公共维影响范围
                Long scenarioId = getCommonParam("scenarioId");
                List<TemplateModel> templateModels = TemplateRangeService.getTemplateModels(havePermIds, false, true);
                for (TemplateModel t : templateModels) {
                    // Templates whose scenario range excludes the current scenario are removed
                    // from the set that the tree filter uses.
                    if (!TemplateRangeService.isInnerRange("bcm_scenemembertree", t, scenarioId)) {
                        havePermIds.remove(t.getId());
                    }
                }
            }
            // The "All" root has id "0"; treeNodeClick ignores clicks on it.
            root = (AbstractTreeNode) new TemplateTreeNode("0",
                    ResManager.loadKDString("全部", "RptAdjustOffsetTemplatePlugin_9", "fi-bcm-formplugin", new Object[0]));
            // The filter supplier captures havePermIds, so the tree shows only the templates left
            // in the set after the steps above.
            root = (AbstractTreeNode) TreeBuilder.getTemplateTreeNew(rootNodecollection, (TemplateTreeNode) root, () -> new QFilter[]{new QFilter("id", "in", havePermIds)}, showType, null);
            root.SetIsOpened(true);
            root.setId("0");
        }
        initTree(root, currentTab);
    }

    private Long getCommonParam(String param) {
        // Reads a custom param as a Long: "12345" gives 12345, while a missing value or "0" gives
        // 0, so callers never get null.
        return !(this.getView().getFormShowParameter().getCustomParam(param) == null
                || "0".equals(this.getView().getFormShowParameter().getCustomParam(param).toString()))
                ? Long.parseLong(this.getView().getFormShowParameter().getCustomParam(param).toString())
                : 0L;
    }

    /**
     * 获取树形序列化实体Collection
     */
    private DynamicObjectCollection getTreeListORM(String currentTab, Long modelid) {
        // For the org tab, the consolidation scheme comes from the selected org's record, or from
        // the "cslscheme" param when that org is not found; the year number and period id complete
        // the query. For the template tab, the result is catalogs of catalog type plus the root
        // catalog, minus catalogs without permission unless "isroot" is "true", ordered by
        // sequence.
        QFilter filterModel = new QFilter("model", "=", modelid);
        DynamicObjectCollection doc = null;
        Long yearId = getCommonParam("yearId");
        Long perioId = getCommonParam("perioId");
        if (tabpageap_entity.equals(currentTab)) {
            CslSchemeServiceHelper.QueryOrgParam param = CslSchemeServiceHelper.QueryOrgParam.of("model", String.valueOf(modelid));
            String mergeOrgId = (String) this.getView().getFormShowParameter().getCustomParam("selectOrgId");
            DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "cslscheme.number,cslscheme.id", new QFilter("id", "=", LongUtil.toLong(mergeOrgId)).toArray());
            if (org == null) {
                Long schemeDyn = this.getCommonParam("cslscheme");
                if (modelid != null && schemeDyn != null) {
                    DynamicObject cslSchemeDyn = BusinessDataServiceHelper.loadSingleFromCache(schemeDyn, "bcm_cslscheme");
                    if (null != cslSchemeDyn)
                        param.setCslScheme(Pair.of(cslSchemeDyn.getLong("id"), cslSchemeDyn.getString("number")));
                }
            } else {
                param.setCslScheme(Pair.of(org.getLong("cslscheme.id"), org.getString("cslscheme.number")));
            }
            QFilter qFilter = new QFilter("model", "=", modelid);
            qFilter.and("id", "=", yearId);
            if (modelid != null) {
                // The model number and year id are resolved to the year member's number through
                // MemberReader, so the year member must exist or getNumber throws.
                String yearNumber = MemberReader.findFyMemberById(MemberReader.findModelNumberById(modelid), yearId).getNumber();
                param.setYearNum(yearNumber);
            }
            param.setPeriodId(String.valueOf(perioId));
            doc = CslSchemeServiceHelper.getOrgDynamicObjectCollection(param);
            delOrgMenberPerm(doc, modelid);
        } else if (tabpageap_template.equals(currentTab)) {
            QFilter filterCatalogType = new QFilter("catalogtype", "=", Character.valueOf(TemplateCatalogTypeEnum.TEMPLATECATALOG.getType())).or("number", "=", "root");
            PermClassCache.cachePermission(this.getPageCache(), "bcm_templatecatalog", this.getModelId() + "");
            List<Long> noPerms = PermClassCache.getPermissionMap(this.getPageCache(), DataTypeEnum.NO.getIndex());
            if (!StringUtil.equals("true", this.getPageCache().get("isroot"))) {
                filterCatalogType.and("id", "not in", noPerms);
            }
            doc = ReportListUtil.getCollection("bcm_templatecatalog", new QFilter[]{filterModel, filterCatalogType}, "sequence");
        }
        return doc;
    }

    /**
     * 1、按分配而来
     * 2、组织是否在查看组织权限内
     * 3、若有模板权限，方式同现调整模板界面
     *
     * @param allTemplates
     * @param modelId
     * @param havePermIds
     * @return
     */
    private DynamicObjectCollection dealHavePermTemplates(DynamicObjectCollection allTemplates, Long modelId, Set<Long> havePermIds) {
        // Users with root permission on the model keep every template. For other users, a template
        // is kept only when it has a distribution entry, the selected org's number is among the
        // base members of the distributed orgs, and it is not in the no-permission list stored
        // under "1".
        DynamicObjectCollection havePermTemplates = new DynamicObjectCollection();
        boolean ifUserHasRootPermByModel = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(modelId));
        if (ifUserHasRootPermByModel) {// 若当前用户为根节点
            havePermIds.addAll(allTemplates.stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toSet()));
            return allTemplates;
        }
        Map<Long, Set<Long>> distributeMap = getDistributeMapFromCache(modelId, allTemplates.size());
        // 模板权限set
        ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_templateentity", getModelId() + "", String.valueOf(getUserId()));
        List<Long> noPermIds = map.get("1");
        for (DynamicObject template : allTemplates) {
            Set<Long> entityIdSet = distributeMap.get(template.getLong("id"));
            if (entityIdSet != null) {
                Set<String> entityNumberSet = TreeStructureServiceHelper.getEntityBaseMemberNumbers(entityIdSet).keySet();
                // Relies on selectOrgId having been cached by findCacheNode or treeNodeClick. It
                // is looked up again for each template.
                IDNumberTreeNode selectOrgNum = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(modelId), Long.valueOf(getPageCache().get("selectOrgId")));
                if (entityNumberSet.contains(selectOrgNum.getNumber())) {
                    // 模板没有无权限
                    if (CollectionUtils.isEmpty(noPermIds) || !noPermIds.contains(template.getLong("id"))) {
                        havePermTemplates.add(template);
                        havePermIds.add(template.getLong("id"));
                    }
                }
            }
        }
        // Callers read the kept ids from havePermIds; the returned collection holds the same
        // templates.
        return havePermTemplates;
    }

    /**
     * 获取分布map
     *
     * @param modelId
     * @param templateSize
     * @return
     */
    private Map<Long, Set<Long>> getDistributeMapFromCache(Long modelId, int templateSize) {
        // The map is rebuilt when it is absent or when its size differs from the template count.
        // An empty map is never cached, so it is recomputed on each call.
        String distribute = this.getPageCache().get("distributemap");
        if (distribute == null) {
            Map<Long, Set<Long>> distributeMap = getDistributeMap(modelId);
            if (!distributeMap.isEmpty()) {
                this.getPageCache().put("distributemap", ObjectSerialUtil.toByteSerialized(distributeMap));
            }
            return distributeMap;
        }
        Map<Long, Set<Long>> distributeMap = (Map<Long, Set<Long>>) ObjectSerialUtil.deSerializedBytes(distribute);
        if (templateSize != (distributeMap).size()) {
            distributeMap = getDistributeMap(modelId);
            if (!distributeMap.isEmpty()) {
                this.getPageCache().put("distributemap", ObjectSerialUtil.toByteSerialized(distributeMap));
            }
        }
        return distributeMap;
    }

    /**
     * 获取分布map
     *
     * @param modelid
     * @return
     */
    private Map<Long, Set<Long>> getDistributeMap(Long modelid) {
        // Maps each dispensed template to its org ids. Orgs the user has no permission on are
        // removed from each set in place before it is stored.
        Set<Long> templateids = TemplateRangeService.getDispenseTemplateIds(modelid);
        Map<Long, Set<Long>> orgMap = QueryMemberDetailsHelper.getOrgIdsByTemplateInBatch(templateids, modelid);
        Map<Long, Set<Long>> distributeMap = new HashMap<>(orgMap.size());
        for (Map.Entry<Long, Set<Long>> en : orgMap.entrySet()) {
            delNoPermMember(en.getValue(), modelid);
            distributeMap.put(en.getKey(), en.getValue());
        }
        return distributeMap;
    }

    /**
     * 去掉无权限的
     *
     * @param entityIdSet
     * @param modelid
     */
    private void delNoPermMember(Set<Long> entityIdSet, Long modelid) {
        // Only orgs explicitly marked NOPERM are removed; orgs absent from the permission map
        // stay.
        Map<Long, Integer> permMap = getPermMap(modelid);
        Iterator<Long> itPks = entityIdSet.iterator();
        while (itPks.hasNext()) {
            Integer perm = permMap.get(itPks.next());
            if (perm != null && perm == PermEnum.NOPERM.getValue()) {
                itPks.remove();
            }
        }
    }

    /**
     * 获取权限map
     *
     * @param modelid
     * @return
     */
    private Map<Long, Integer> getPermMap(Long modelid) {
        // Entity member permissions for the model's entity dimension are cached under "permOrgMap"
        // when not empty; later calls only deserialize them.
        String distribute = this.getPageCache().get("permOrgMap");
        if (distribute != null) {
            return (Map<Long, Integer>) ObjectSerialUtil.deSerializedBytes(distribute);
        }
        Map<Long, Integer> permMap = MemberPermHelper.getMemberPermission("bcm_entitymembertree", this.queryDimensionId(modelid, PresetConstant.ENTITY_DIM), modelid);
        if (!permMap.isEmpty()) {
            this.getPageCache().put("permOrgMap", ObjectSerialUtil.toByteSerialized(permMap));
        }
        return permMap;
    }

    private void initTree(AbstractTreeNode<Object> root, String currentTab) {
        // Builds the tree control from the root. A root with null children stops here, without
        // focusing or caching.
        String treeId = getPageCache().get(treeview_id_cache);
        TreeView tree = (TreeView) getControl(treeId);
        if (root != null) {
            TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<>(root);
            treemodel.buildEntryTree(tree);
            if (root.getChildren() == null) {
                return;
            }
            // For the org tab, findCacheNode also caches and broadcasts the selected org, so the
            // entry page follows the focused node.
            TreeNode selectnode = findCacheNode(root, currentTab);
            tree.focusNode(selectnode);
            // 缓存筛选左树
            if (tabpageap_entity.equals(currentTab)) {
                // For the org tab, ancestors of all picked orgs are expanded and the model is
                // cached under cache_treeorg; the template tab caches under cache_treetemplate.
                // Search and click depend on these cached models.
                this.getPageCache().put("entityselectedNodeId", selectnode.getId());
                expandAllSelected(treemodel, tree);
                ((TreeModel<?>) treemodel).ache2page(this.getPageCache(), cache_treeorg);
            } else if (tabpageap_template.equals(currentTab)) {
                this.getPageCache().put("templateselectedNodeId", selectnode.getId());
                ((TreeModel<?>) treemodel).ache2page(this.getPageCache(), cache_treetemplate);
            }

        }
    }

    /**
     * 定位左树节点
     */
    private TreeNode findCacheNode(AbstractTreeNode<Object> root, String currentTab) {
        // The org picked last in this page wins over the caller's selectedNodeId. An empty id,
        // "0", or the root under adjust business types falls back to the root's first child, or to
        // the root if it has no children.
        String selectnode = null;
        if (tabpageap_entity.equals(currentTab)) {
            if (StringUtils.isEmpty(selectnode)) { // 取自上个界面选中的组织
                selectnode = (String) this.getView().getFormShowParameter().getCustomParam("selectedNodeId");
            }
            // 取自页面的组织
            List<String> selects = (List<String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(selectorgs));
            if (!selects.isEmpty()) {
                selectnode = selects.get(selects.size() - 1);
            }
            if (StringUtils.isEmpty(selectnode) || "0".equals(selectnode)
                    || (isAdj() && root.getId().equals(selectnode))) {
                selectnode = (root.getChildren() != null && !root.getChildren().isEmpty())
                        ? root.getChildren().get(0).getId()
                        : root.getId();
            }
            // The chosen org is cached as selectOrgId and sent to the entry page as "changeOrg".
            this.getPageCache().put("selectOrgId", selectnode);
            CommandParam newCom = new CommandParam("bcm_adjustoffset_template", "bcm_adjustoffset_entry", "changeOrg", selectnode);
            sendMsg(this.getView(), newCom);
        } else if (tabpageap_template.equals(currentTab)) {
            // For the template tab, the last opened template is focused again.
            selectnode = this.getPageCache().get("templateselectedNodeId");
        }

        // Breadth-first search by id from the root. A hit returns a node with its parent id; a
        // miss, or a selection equal to the root, returns the root with parent "0".
        if (selectnode != null && !selectnode.equals(root.getId())) {

            Queue<ITreeNode<Object>> queue = new LinkedList<ITreeNode<Object>>();
            queue.add(root);
            while (!queue.isEmpty()) {
                ITreeNode<Object> node = queue.poll();
                if (node.getId().equals(selectnode)) { // 找到目标节点
                    return new TreeNode(node.getParent().getId(), node.getId(), "");
                }
                List<ITreeNode<Object>> children = node.getChildren();
                if (children.size() == 0) {
                    continue;
                }
                for (ITreeNode<Object> child : children) {
                    queue.add(child);
                }
            }
            return new TreeNode(("0"), root.getId(), root.getName());
        }

        return new TreeNode(("0"), root.getId(), root.getName());
    }

    private void expandAllSelected(TreeModel<AbstractTreeNode<Object>> treemodel, TreeView treeView) {
        // The focused node is moved to the end of the picked list (removed, then added, so it
        // appears once). For each picked node, the ancestors below the root are expanded: with
        // root R > A > B > C and C picked, B and then A are expanded, and the walk stops at R.
        String cache = this.getPageCache().get(selectorgs);
        List<String> selects = cache != null
                ? (List<String>) ObjectSerialUtil.deSerializedBytes(cache) : new ArrayList<>(10);
        selects.remove(treeView.getTreeState().getFocusNodeId());
        selects.add(treeView.getTreeState().getFocusNodeId());
        ITreeNode<Object> root = treemodel.getRoot();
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
        this.getPageCache().put(selectorgs, ObjectSerialUtil.toByteSerialized(selects));
    }

    @Override
    public void treeNodeClick(TreeNodeEvent event) {
        // While entries are locked, a click has no effect beyond a tip.
        String selectedNodeId = (String) event.getNodeId();
        String treeviewId = this.getPageCache().get(treeview_id_cache);
        // 查看模式不弹层
        String lockStr = this.getPageCache().get(lockCache);
        if (StringUtils.isNotEmpty(lockStr) && Boolean.parseBoolean(lockStr)) {
            this.getView().showTipNotification(ResManager.loadKDString("分录已提交或已审核，不能输入", "RptAdjustOffsetTemplatePlugin_10", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        if (treeview_entity.equals(treeviewId)) {
            TreeModel<AbstractTreeNode<Object>> orgTreeModel = (TreeModel<AbstractTreeNode<Object>>) ObjectSerialUtil
                    .deSerializedBytes(this.getPageCache().get("cache_treeentity"));
            // Under adjust business types the root org cannot be chosen; the tree is rebuilt and a
            // tip names the business type.
            if (isAdj() && selectedNodeId.equals(orgTreeModel.getRoot().getId())) {
                this.refreshTree(); // 刷新左树
                BusinessTypeEnum buss = BusinessTypeEnum
                        .searchByName(this.getView().getFormShowParameter().getCustomParam("bussinessType").toString());
                this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("业务类型为 %s，需选择下级组织。", "RptAdjustOffsetTemplatePlugin_11", "fi-bcm-formplugin", new Object[0]),
                        buss.getText()));
                return;
            }
            // The clicked org is moved to the end of the picked list and cached as both the
            // selected node and selectOrgId before the entry page is told.
            List<String> selectnodes = new ArrayList<>(10);
            if (this.getPageCache().get(selectorgs) != null) {
                selectnodes = (List<String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(selectorgs));
            }
            selectnodes.remove(selectedNodeId);
            selectnodes.add(selectedNodeId);
            this.getPageCache().put(selectorgs, ObjectSerialUtil.toByteSerialized(selectnodes));
            this.getPageCache().put("entityselectedNodeId", selectedNodeId);
            this.getPageCache().put("selectOrgId", selectedNodeId);
            // 已填写数据时询问是否生成分录
            LinkedHashMap<String, Map<String, Object>> entryList = getUpdateListFromCache();
            // With pending entries, the user is asked whether to create entries, and
            // confirmCallBack then sends "changeOrg". Without pending entries, "changeOrg" is sent
            // at once.
            if (entryList.size() > 0) {
                this.getView().showConfirm(ResManager.loadKDString("已经在报表中填写了数据，是否要生成分录？", "RptAdjustOffsetTemplatePlugin_12", "fi-bcm-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("addEntry_comfirm", this));
            } else {
                CommandParam newCom = new CommandParam("bcm_adjustoffset_template", "bcm_adjustoffset_entry", "changeOrg", this.getPageCache().get("selectOrgId"));
                sendMsg(this.getView(), newCom);
            }
        } else if (treeview_template.equals(treeviewId)) {
            // The "All" root and catalog nodes (ids found among the catalog rows) are ignored, so
            // only template nodes open a report. The catalog list is queried again on each click.
            if ("0".equals(selectedNodeId)) {
                return;
            }
            DynamicObjectCollection treeListORM = getTreeListORM(tabpageap_template, getModelId());
            if (treeListORM == null) {
                return;
            }
            if (treeListORM.stream().anyMatch(dy -> dy.getString("id").equals(selectedNodeId))) {
                return;
            }
            this.getPageCache().put("templateselectedNodeId", selectedNodeId);
            // Opens the template as a report tab and applies the zoom passed by the caller, then
            // sends the tab manager to the entry page.
            this.changeTemplate(Long.valueOf(selectedNodeId));
            // valueZoom赋值给spreadmodel
            Map<String, Object> params = new HashMap<>(16);
            params.put("zoom", this.getZoom());
            SpreadClientInvoker.invokeZoomSetChange(this.getClientViewProxy(), this.getSpreadKey(), params);
            CommandParam newCom = new CommandParam("bcm_adjustoffset_template", "bcm_adjustoffset_entry", "addSelectedTap", this.getReportTabInfoManager());
            sendMsg(this.getView(), newCom);
        }
    }

    private boolean isAdj() {
        // True when the business type, looked up by name, has a process number that the org
        // relation pool treats as a relation process.
        String busstype = (String) this.getView().getFormShowParameter().getCustomParam("bussinessType");
        return OrgRelaProcessMembPool.isRelaProcess(BusinessTypeEnum.searchByName(busstype).getProcessNumber());
    }

    @SuppressWarnings("unchecked")
    private Map<String, Integer> getCachePermMap() {
        // Memoised in the field; the first call parses the JSON stored under "permMap".
        if (permMap != null) {
            return permMap;
        }
        permMap = (Map<String, Integer>) SerializationUtils.fromJsonString(this.getPageCache().get("permMap"), Map.class);
        return permMap;
    }


    private void changeTemplate(Long templateId) {
        // Resolves the template id valid for the year and period. If loading the versioned
        // template throws, the method returns silently. Otherwise "viewDim" records that a report
        // was opened, which dealMsg checks before sending entries.
        IPageCache pageCache = getPageCache();
        Set<Long> templates = new HashSet<>(1);
        templates.add(templateId);
        Map<Long, Long> source2Right = TemplateUtil.getRightTplIdByVersioned(this.getModelId(),
                getCommonParam("yearId"), getCommonParam("perioId"), templates);
        if (!source2Right.isEmpty() && source2Right.get(templateId) != null) {
            DynamicObject dynamicObject = null;
            try {
                dynamicObject = BusinessDataServiceHelper.loadSingle(source2Right.get(templateId),
                        "bcm_templateentity");
            } catch (Exception e) {
                // 版本化刷新数据后，之前的记录可能已被删除
                return;
            }
            // 标记当前tb有打开过的报表
            pageCache.put("viewDim", "haveOpenReport");
            TemplateModel template = new TemplateModel();
            template.loadDynaObj2Model(dynamicObject);
            AbstractReportPostman pm = new ReportPostmanByTemplateStyleView(
                    template.getId(), getCommonParam("scenarioId"),
                    getCommonParam("yearId"), getCommonParam("perioId"), null, this.getModelId());
            this.increaseReportTab(pm);
        } else {
            this.getView().showMessage(ResManager.loadKDString("当前模板在已选财年期间不存在生效的版本，请检查模板版本化信息。", "RptAdjustOffsetTemplatePlugin_13", "fi-bcm-formplugin", new Object[0]));
        }
    }

    @Override
    public long getModelId() {
        // The "model" param must be present, because the cast unboxes it.
        return (long) this.getView().getFormShowParameter().getCustomParam("model");
    }

    @Override
    public Map<DimTypesEnum, Object> getCurrentReportCommonParam(String filtField) {
        // Adds the entity from the form's entity field when the form has that field and it is set.
        // The currency comes from the "currencyId" show parameter, not from the page-cache value
        // set in afterCreateNewData.
        Map<DimTypesEnum, Object> currentReportCommonParam = super.getCurrentReportCommonParam(filtField);

        Predicate<String> testControl = name -> this.getModel().getProperty(name) != null;
        if (testControl.test("bcm_entitymembertree")) {
            DynamicObject orgEntity = (DynamicObject) this.getModel().getValue("bcm_entitymembertree");
            if (orgEntity != null) {
                currentReportCommonParam.put(DimTypesEnum.ENTITY, orgEntity.get(filtField));
            }
        }
        currentReportCommonParam.put(DimTypesEnum.CURRENCY, this.getView().getFormShowParameter().getCustomParam("currencyId"));
        return currentReportCommonParam;
    }

    /**
     * 新增报表页签并激活
     *
     * @param postman
     */
    @Override
    public void increaseReportTab(AbstractReportPostman postman) {
        // Tab names come from one query over all pairs, and each pair becomes a tab. The first
        // newly added tab is activated after the tab control is rebuilt, and then the first pair's
        // tab is activated anyway, so reopening an open template switches to its tab. A lone tab
        // is marked selected and the manager is cached again.
        Map<Object, DynamicObject> names = collectSortNameByIds(postman);
        List<String> newTabSelKey = new ArrayList<>(1);
        postman.getPairs().forEach(pair -> {
            ReportTabInfo tabInfo = new ReportTabInfo(postman.getTabKey(pair), names.get(postman.querySortPrimaryPK(pair)).getString("name"), pair.p2, postman.getTemplatePK(pair), this.getLoadReportModelType());
            boolean hasAdd = this.getReportTabInfoManager().addReportTabInfo4List(tabInfo);
            if (hasAdd && newTabSelKey.isEmpty()) {
                newTabSelKey.add(tabInfo.getTabKey());
            }
        });
        this.cacheService.cacheReportTabInfoManager(this.getReportTabInfoManager());
        if (!newTabSelKey.isEmpty()) {
            this.contructReportTab();
            Tab reporttab = (Tab) this.getControl(REPORT_TAB);
            reporttab.activeTab(newTabSelKey.get(0));
        }
        Tab reporttab = (Tab) this.getControl(REPORT_TAB);
        // 激活第一个pair对应的tab
        reporttab.activeTab(postman.getTabKey(postman.getPairs().get(0)));
        if (this.getReportTabInfoManager().getTabCount() == 1) {
            ReportTabInfo info = this.getReportTabInfoManager().getFirstReportTabInfo();
            info.setSelected(true);
            this.cacheService.cacheReportTabInfoManager(this.getReportTabInfoManager());
        }
    }

    private Map<Object, DynamicObject> collectSortNameByIds(AbstractReportPostman postman) {
        // Collects the sort keys of all pairs and loads id, name and number (plus isleaf for
        // entity forms) in one query, keyed by id.
        Map<Object, DynamicObject> nameMap = new HashMap<>(16);
        Set<Object> ids = new HashSet<>(16);
        postman.getPairs().forEach(pair -> ids.add(postman.querySortPrimaryPK(pair)));
        if (!ids.isEmpty()) {
            String tmpl_selector = "id,name,number";
            String entity_selector = "id,name,number,isleaf";
            DynamicObjectCollection templates = QueryServiceHelper.query(postman.getFormEntityNumber(),
                    "bcm_entitymembertree".equals(postman.getFormEntityNumber()) ? entity_selector : tmpl_selector,
                    new QFilter[]{new QFilter("id", "in", ids)});
            for (DynamicObject d : templates) {
                nameMap.put(d.get("id"), d);
            }
        }
        return nameMap;
    }

    private void contructReportTab() {
        // Rebuilds the report tab control from every tab in the manager on each call. It adds a
        // busy tip in zh_CN only, then marks every page closable.
        TabAp tabap = new TabAp();
        tabap.setKey(REPORT_TAB);
        tabap.setName(new LocaleString(REPORT_TAB));
        tabap.setGrow(0);

        List<String> keys = new ArrayList<>(10);
        Iterator<ReportTabInfo> it = this.getReportTabInfoManager().iterator();
        while (it.hasNext()) {
            ReportTabInfo tab = it.next();
            TabPageAp page = new TabPageAp();
            page.setKey(tab.getTabKey());
            page.setName(new LocaleString(tab.getTabName()));
            keys.add(page.getKey());
            tabap.getItems().add(page);
        }
        Map<String, Object> features = tabap.createControl();
        //繁忙提示
        Map<String, Object> busyTips = new HashMap<>(1);
        busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍后...", "RptAdjustOffsetTemplatePlugin_14", "fi-bcm-formplugin", new Object[0]));
        features.put("busyTip", busyTips);

        this.getView().updateControlMetadata(REPORT_TAB, features);
        //关闭tab处理
        Map<String, Object> closeMap = new HashMap<>(16);
        closeMap.put("closable", true);
        keys.forEach(key -> getView().updateControlMetadata(key, closeMap));
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // The event args carry the tab key, and the last remaining tab is kept open.
        if (CMDNAMEKEY.equalsIgnoreCase(e.getEventName())) {
            //只剩一个tab就不允许关闭了，否则会没有报表看了
            if (this.getReportTabInfoManager().getTabCount() == 1) {
                this.getView().showTipNotification(ResManager.loadKDString("最后一个页签无法关闭。", "RptAdjustOffsetTemplatePlugin_15", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            this.closeTab(e.getEventArgs());
        }
    }

    private void closeTab(String key) {
        // Pending entries of the tab are dropped first, then the tab is released from the manager
        // and the cache service and the manager is cached again. If the tab to activate next
        // differs from the selected one, it becomes selected. The client is then told to close the
        // tab, and the entry page receives the new tab list.
        if (key == null || key.isEmpty()) {
            return;
        }

        removeTabCache(key);

        ReportTabManager reportTabManager = this.getReportTabInfoManager();
        reportTabManager.releaseByKey(key);
        //释放内存
        cacheService.release(key);
        cacheService.cacheReportTabInfoManager(reportTabManager);

        //激活最后一个
        String lastTabKey = reportTabManager.getLastTabKey(key);
        if (lastTabKey != null && !lastTabKey.equals(this.getPageCache().get(tabkey_selected))) {
            this.getPageCache().put(tabkey_selected, lastTabKey);
            Tab tab = (Tab) this.getControl(REPORT_TAB);
            tab.activeTab(lastTabKey);
        }
        this.getView().executeClientCommand(CMDNAMEKEY, new Object[]{key});

        CommandParam newCom = new CommandParam("bcm_adjustoffset_template", "bcm_adjustoffset_entry", "addSelectedTap", this.getReportTabInfoManager());
        sendMsg(this.getView(), newCom);
    }

    /**
     * 移除当前页签上的分录填写缓存
     *
     * @param key
     */
    private void removeTabCache(String key) {
        // Keys are collected before removal, because removing while iterating the key set would
        // throw ConcurrentModificationException. A key belongs to the tab when it starts with the
        // tab key.
        LinkedHashMap<String, Map<String, Object>> entryList = getUpdateListFromCache();
        Set<String> keySet = entryList.keySet();
        Set<String> removeKeys = new HashSet<String>(16);
        for (String k : keySet) {
            if (k.startsWith(key)) {
                removeKeys.add(k);
            }
        }
        for (String k : removeKeys) {
            entryList.remove(k);
        }
        if (entryList != null) {
            this.getPageCache().put("updateEntryList", ObjectSerialUtil.toByteSerialized(entryList));
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // For the report tab, the key is cached and the tab is switched and loaded. Clearing
        // linkageEntryIdsMaybe makes updateFloatCellCornerMark read the candidates from the new
        // sheet. For a left tab, the tree for that tab is rebuilt. Both branches notify the entry
        // page.
        String currentTab = tabSelectEvent.getTabKey();
        Tab tab = (Tab) tabSelectEvent.getSource();
        if (REPORT_TAB.equalsIgnoreCase(tab.getKey())) {
            this.getPageCache().put(tabkey_selected, currentTab);
            switchTab(currentTab);
            super.loadReport();
            this.getPageCache().put("linkageEntryIdsMaybe", null);
            if (this.getEffectiveSheet().getCell(1, 1).getUserObject("linkageIdsMay") != null) {
                setLinkageTag();
            }
            //保持与切换模式时行为一致，加载完成锁定沙盘
            String lockStr = this.getPageCache().get(lockCache);
            // afterLoadReport unlocks the sheet at the end of loading, so locking has to come
            // after loadReport here.
            if (StringUtils.isNotEmpty(lockStr) && Boolean.parseBoolean(lockStr)) {
                lockSheet();
            }
            // Formulas are removed after loading and before the marks are recomputed.
            clearFormula();
            // 更新单元格右下角预警
            this.updateFloatCellCornerMark();
        } else {
            this.getPageCache().put("tabSelected", currentTab);
            refreshTree();
        }
        CommandParam newCom = new CommandParam("bcm_adjustoffset_template", "bcm_adjustoffset_entry", "addSelectedTap", this.getReportTabInfoManager());
        sendMsg(this.getView(), newCom);
    }

    // 切换tab页签后 加载联动打标
    private void setLinkageTag() {
        // markMap maps entry id to linkage type and entryid2idMap maps entry id to mapping id;
        // both are filled only for applicable mappings. Each cell's "linkageIds" (entry ids)
        // becomes deduplicated mapping ids stored as "linkIds", and the last applicable entry id
        // picks the mark text. For example, "11,12" with only 12 applicable, in mapping 5 of type
        // 2, gives "linkIds" = "5" and text tag[2].
        Map<String, Integer> markMap = new HashMap<String, Integer>(16);
        Map<String, String> entryid2idMap = new HashMap<String, String>(16);

        // 获取适用的联动单IDs
        String linkageIdsMay = getApplicableLinkageIds((String) this.getEffectiveSheet().getCell(1, 1).getUserObject("linkageIdsMay"), markMap, entryid2idMap);
        if (StringUtils.isEmpty(linkageIdsMay)) {// 若无可用联动则返回
            return;
        }
        List<Map<String, Object>> parameters = new ArrayList<Map<String, Object>>(10);
        this.getEffectiveSheet().iteratorCells(cell -> {
            if (cell.getUserObject("linkageIds") != null) {
                String linkageEntryIds = (String) cell.getUserObject("linkageIds");
                List<String> linkageEntryIdsList = Arrays.asList(linkageEntryIds.split(","));
                Set<String> cellLinkageIds = new HashSet<String>(16);
                String useMarkEntryid = "";
                for (String entryid : linkageEntryIdsList) {
                    if (entryid2idMap.get(entryid) != null) {
                        useMarkEntryid = entryid;
                        cellLinkageIds.add(entryid2idMap.get(entryid));
                    }
                }

                // Joins the set with commas, so set order rather than entry order decides the
                // sequence.
                StringBuilder linkIds = new StringBuilder();
                int i = 0;
                for (String s : cellLinkageIds) {
                    if (i > 0) {
                        linkIds.append(',').append(s);
                    } else {
                        linkIds.append(s);
                    }
                    i++;
                }
                // Cells whose entries are no longer applicable get an empty "linkIds", which the
                // linked template list treats as no linkage and queryLinkageEntry as present.
                cell.setUserObject("linkIds", linkIds.toString());

                if (!StringUtil.isEmptyString(linkIds.toString())) {
                    Map<String, Object> parameter = new HashMap<String, Object>(16);
                    Map<String, Integer> rangedetail = new HashMap<String, Integer>(16);
                    rangedetail.put("r", cell.getRow());
                    rangedetail.put("c", cell.getCol());
                    rangedetail.put("rc", 1);
                    rangedetail.put("cc", 1);
                    parameter.put("range", new Map[]{rangedetail});
                    // 是否显示 true 显示  false 不显示
                    parameter.put("vi", true);
                    // 需要显示的文字
                    parameter.put("text", tag[markMap.get(useMarkEntryid)]);
                    parameter.put("bc", "#5582f3");
                    parameter.put("fc", "white");
                    // 1是左上角，0是右下角
                    parameter.put("pos", new int[]{0});
                    parameters.add(parameter);
                }

            }
        });
        // Marks are sent in one batch, and the menu is shown without the global hide, only when at
        // least one cell got a mark.
        if (parameters.size() > 0) {
            cacheSpreadModel();
            SpreadClientInvoker.invokeMethod(this.getClientViewProxy(), "setCornerMark", "report", parameters.toArray());
            addLinkageMenu(false);
        }
    }

    /**
     * 获取生效的联动单
     *
     * @param linkageEntryIdsMay 可能生效的Entry
     * @param markMap            返回
     * @return
     */
    private String getApplicableLinkageIds(String linkageEntryIdsMay, Map<String, Integer> markMap, Map<String, String> entryid2idMap) {
        // Loads every mapping that has an entry among the candidates and keeps those whose
        // effective periods apply to the chosen year and period. It returns their ids
        // comma-separated in load order, e.g. "5,8", or "" when none apply. When markMap is given,
        // entryid2idMap must be given too.
        StringBuilder linkageIds = new StringBuilder();

        // Each candidate id is converted with LongUtil.toLong.
        List<Long> linkageEntryIdsMaybe = Arrays.stream(linkageEntryIdsMay.split(",")).map(p -> LongUtil.toLong(p)).collect(Collectors.toList());

        long modelid = getModelId();
        long yearid = this.getCommonParam("yearId");
        long periodid = this.getCommonParam("perioId");

        List<Long> yearIdsList = DimensionServiceHelper.getYearIdsByModel(modelid);
        QFilter qf = new QFilter("entryentity.id", "in", linkageEntryIdsMaybe);

        // All fields of bcm_linkagemapping are loaded, so "effective" and "entryentity" are
        // available below.
        DynamicObject[] linkages = BusinessDataServiceHelper.load("bcm_linkagemapping",
                String.join(",", EntityMetadataCache.getDataEntityType("bcm_linkagemapping").getAllFields().keySet()),
                new QFilter[]{qf});
        boolean first = true;
        for (DynamicObject dyn : linkages) {
            DynamicObjectCollection effectives = dyn.getDynamicObjectCollection("effective");
            if (ConvertDifferenceHandle.isApply(yearid, periodid, effectives, yearIdsList)) {
                if (markMap != null) {
                    // 当前联动设置生效的入口设置
                    for (DynamicObject dyentry : dyn.getDynamicObjectCollection("entryentity")) {
                        if (linkageEntryIdsMaybe.contains(dyentry.getLong("id"))) {
                            markMap.put(Long.toString(dyentry.getLong("id")), dyentry.getInt("linkagetype"));
                            entryid2idMap.put(Long.toString(dyentry.getLong("id")), Long.toString(dyn.getLong("id")));
                        }
                    }
                }
                if (first) {
                    linkageIds.append(dyn.getLong("id"));
                    first = false;
                } else {
                    linkageIds.append(',').append(dyn.getLong("id"));
                }
            }
        }

        return linkageIds.toString();
    }

    // 添加右击菜单
    private void addLinkageMenu(boolean ishide) {
        // 菜单添加前端显示名称
        Map<String, Object> tmplParameter = new HashMap<String, Object>(16);
        // Adds two linkage items, both with callback "invokeAction", whose names equal the public
        // methods queryLinkageEntryTemplate and queryLinkageEntry, then sends the hide flag.
        tmplParameter.put("callback", "invokeAction");
        Map<String, Object> tmplItems = new HashMap<String, Object>(16);
        tmplItems.put("name", "queryLinkageEntryTemplate");
        tmplItems.put("text", ResManager.loadKDString("联动模板清单", "RptAdjustOffsetTemplatePlugin_16", "fi-bcm-formplugin", new Object[0]));
        tmplItems.put("workArea", new String[]{"viewport"});

        tmplParameter.put("items", new Map[]{tmplItems});
        SpreadClientInvoker.invokeMethod(this.getClientViewProxy(), "addContextMenuItems", "report", tmplParameter);

        // 菜单添加
        Map<String, Object> parameter = new HashMap<String, Object>(16);
        parameter.put("callback", "invokeAction");
        Map<String, Object> items = new HashMap<String, Object>(16);
        items.put("name", "queryLinkageEntry");
        items.put("text", ResManager.loadKDString("查看联动信息", "RptAdjustOffsetTemplatePlugin_17", "fi-bcm-formplugin", new Object[0]));
        items.put("workArea", new String[]{"viewport"});

        parameter.put("items", new Map[]{items});
        SpreadClientInvoker.invokeMethod(this.getClientViewProxy(), "addContextMenuItems", "report", parameter);

        // 隐藏多余右击菜单
        Map<String, Boolean> param = new HashMap<String, Boolean>(16);
        param.put("isHide", ishide);
        SpreadClientInvoker.invokeMethod(this.getClientViewProxy(), "hideContextMenuItems", "report", param);

        // 未整体隐藏时，逐个隐藏needHide中的菜单
        if (!ishide) {
            Map<String, Object>[] paramsHide = new Map[needHide.length];
            for (int i = 0; i < needHide.length; i++) {
                Map<String, Object> pa = new HashMap<String, Object>(16);
                pa.put("name", needHide[i]);
                pa.put("isHide", true);
                paramsHide[i] = pa;
            }
            SpreadClientInvoker.invokeMethod(this.getClientViewProxy(), "hideContextMenuItems", "report", paramsHide);
        }

    }

    // 点击查看联动模板清单
    public void queryLinkageEntryTemplate() {
        // Reads the mapping ids stored in "linkIds" of the selection start cell. Only target
        // templates present in the cached template tree are offered, labelled by their role, and
        // picking one returns through closedCallBack with querylinktmpl.
        Cell selectedCell = this.getEffectiveSheet().getCell(this.getSelectorStartRow(), this.getSelectorStartCol());
        // 若CELL含有联动信息
        if (StringUtils.isNotEmpty((String) selectedCell.getUserObject("linkIds"))) {

            String linkIds = (String) selectedCell.getUserObject("linkIds");
            Long currentTmplId = getTemplateId();

            @SuppressWarnings("unchecked")
            TreeModel<AbstractTreeNode<?>> treeModel = TreeModel.toTreeModel(this.getPageCache(), cache_treetemplate);
            // 获取生效的目标模板
            Map<Long, String> tmplIds2name = getEffectiveTmpl(currentTmplId, linkIds, treeModel);

            if (tmplIds2name != null && tmplIds2name.size() > 0) {
                ListShowParameter param = new ListShowParameter();
                param.setFormId("bcm_linkagerpttmplquery");
                param.setBillFormId("bcm_linkagerpttmplquery");
                param.setCustomParam("tmplIds2name", tmplIds2name);
                param.setCloseCallBack(new CloseCallBack(this, querylinktmpl));
                param.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(param);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("此单元格不存在符合条件的联动模板",
                        "RptAdjustOffsetTemplatePlugin_18", "fi-bcm-formplugin", new Object[0]));
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("此单元格不存在符合条件的联动模板",
                    "RptAdjustOffsetTemplatePlugin_18", "fi-bcm-formplugin", new Object[0]));
        }
    }

    // 点击查看联动信息
    public void queryLinkageEntry() {
        // Opens the linkage info list for the cell's mapping ids; the cell only needs a non-null
        // "linkIds".
        Cell selectedCell = this.getEffectiveSheet().getCell(this.getSelectorStartRow(), this.getSelectorStartCol());
        // 若CELL含有联动信息
        if (selectedCell.getUserObject("linkIds") != null) {
            String linkIds = (String) selectedCell.getUserObject("linkIds");
            ListShowParameter listparam = new ListShowParameter();
            listparam.setFormId("bcm_showlinkageentry");
            listparam.setBillFormId("bcm_linkagemapping_layout");
            listparam.setCustomParam("modelid", this.getModelId());
            listparam.setCustomParam("linkageIds", linkIds);
            listparam.getOpenStyle().setShowType(ShowType.Modal);
            listparam.setMultiSelect(false);
            this.getView().showForm(listparam);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("此单元格无主附联动信息",
                    "RptAdjustOffsetTemplatePlugin_19", "fi-bcm-formplugin", new Object[0]));
        }
    }

    private Map<Long, String> getEffectiveTmpl(Long currentTmplId, String linkIds, TreeModel<?> treeModel) {
        // linkIds must be non-empty, since each id is parsed with Long.valueOf. A row is kept only
        // when the cached template tree has a node with the same template number, and linkage
        // types are collected per template. The label then replaces the name: type 1, or both 2
        // and 3, gives "source, target"; only 2 gives "target"; anything else gives "source". For
        // example, {2} gives target, {3} gives source, and {2,3} gives source, target.
        Map<Long, String> id2name = new HashMap<>(16);
        String[] linkageIds = linkIds.split(",");
        List<Long> linkageIsList = new ArrayList<Long>(linkageIds.length);
        for (String s : linkageIds) {
            linkageIsList.add(Long.valueOf(s));
        }
        if (linkageIsList.size() > 0) {
            QFilter qf = new QFilter("id", "in", linkageIsList);
            DynamicObjectCollection linkMappingCol = QueryServiceHelper.query("bcm_linkagemapping", "entryentity.template.id,entryentity.template.number, entryentity.template.name, entryentity.linkagetype", new QFilter[]{qf});

            Map<Long, Set<Integer>> id2type = new HashMap<>(16);

            for (DynamicObject dyn : linkMappingCol) {
                Long id = dyn.getLong("entryentity.template.id");
                String number = dyn.getString("entryentity.template.number");

                // 判断模板树中是否包含该模板
                if (treeModel.searchByNodeAttribute(tree -> {
                    TemplateTreeNode orgTreeNode = (TemplateTreeNode) tree;
                    return orgTreeNode.getNumber().equals(number);
                }) != null) {
                    // 判断id是否已经存在
                    Set<Integer> types;
                    if (id2type.get(id) == null) {
                        types = new HashSet<>(16);
                        types.add(dyn.getInt("entryentity.linkagetype"));
                    } else {
                        types = id2type.get(id);
                        types.add(dyn.getInt("entryentity.linkagetype"));
                    }
                    id2type.put(id, types);
                    id2name.put(id, dyn.getString("entryentity.template.name"));
                }
            }

            // 统一根据类型设置值
            for (Map.Entry<Long, String> entry : id2name.entrySet()) {
                Long id = entry.getKey();
                String showname = entry.getValue();
                Set<Integer> types = id2type.get(id);
                if (types.contains(1) || (types.contains(2) && types.contains(3))) {
                    showname = ResManager.loadKDString("源、目标", "RptAdjustOffsetTemplatePlugin_20", "fi-bcm-formplugin", new Object[0]);
                } else if (types.contains(2)) {
                    showname = ResManager.loadKDString("目标", "RptAdjustOffsetTemplatePlugin_21", "fi-bcm-formplugin", new Object[0]);
                } else {
                    showname = ResManager.loadKDString("源", "RptAdjustOffsetTemplatePlugin_22", "fi-bcm-formplugin", new Object[0]);
                }
                id2name.put(id, showname);
            }
        }
        return id2name;
    }

    /**
     * Left empty; report tab selection is handled in tabSelected.
     */
    @Override
    public void reportTabSelected(TabSelectEvent tabSelectEvent) {

    }

    private void reloadCellValue() {
        // Replays the display cache of the selected report tab onto the client and tints those
        // cells light blue, so values typed before a reload reappear. Nothing happens when the tab
        // has no cache.
        IPageCache pageCache = this.getPageCache();
        String spreadTabKey = pageCache.get(tabkey_selected);
        String cacheCell = pageCache.get(cellTabCache);
        Map<String, Map<String, Object>> cellTabMap = null;
        if (StringUtils.isNotEmpty(cacheCell)) {
            cellTabMap = (Map<String, Map<String, Object>>) ObjectSerialUtil.deSerializedBytes(cacheCell);
            Map<String, Object> cellValues = cellTabMap.get(spreadTabKey);
            if (cellValues != null) {
                List<Map<String, Object>> spreadCellValues = new ArrayList<>(cellValues.size());
                List<Map<String, Object>> spreadCellColors = new ArrayList<>(cellValues.size());
                for (Map.Entry<String, Object> entry : cellValues.entrySet()) {
                    String[] key = entry.getKey().split(";");
                    spreadCellValues.add(AdjustModelUtil.packedUpdateCellMap(Integer.parseInt(key[0]), Integer.parseInt(key[1]), entry.getValue()));
                    spreadCellColors.add(AdjustModelUtil.packedUpdateCellBackColorMap(Integer.parseInt(key[0]), Integer.parseInt(key[1]), 1, 1, "#ADD8E6"));
                }
                SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", spreadCellValues);
                SpreadClientInvoker.invokeSetCellStyleMethod(this.getClientViewProxy(), "report", spreadCellColors);

            }
        }
    }

    /**
     * 缓存当前页签的报表模型
     */
    @Override
    protected void cacheCurrentTabModel() {
        // Nothing is cached until getCurrentTabModel has loaded a model. After that, the current
        // spread and template models are stored back through cacheService.
        if (currTabModel == null)
            return;
        if (this.getReportTabInfoManager().getCurrSelectReportTabInfo() != null && this.getSpreadModel() != null) {
            this.getCurrentTabModel().setSpreadModel(this.getSpreadModel());
            this.getCurrentTabModel().setTemplateModel(this.getTemplateModel());
            this.cacheService.cacheReportTabModel(this.getCurrentTabModel());
        }
    }

    @Override
    protected ReportTabModel getCurrentTabModel() {
        // Loaded once per instance for the selected tab, and the page cache is reattached on every
        // call.
        if (currTabModel == null) {
            currTabModel = this.cacheService.getReportTabModel(this.getReportTabInfoManager().getCurrSelectReportTabInfo());
        }
        currTabModel.setPageCache(this.getPageCache());
        return currTabModel;
    }

    @Override
    public void dealMsg(CommandParam com) {
        // With no report opened, "getEntry" replies with an empty "returnEntry". With a report
        // opened, it goes through sendToMainPage, which shows a tip instead of replying when
        // nothing is pending. "getEntryForSave" replies only when there are pending entries.
        if ("getEntry".equals(com.getOperation())) {
            if (this.getPageCache().get("viewDim") != null) {
                sendToMainPage();
            } else {
                // 没有打开过报表，直接返回
                CommandParam newCom = new CommandParam("bcm_adjustoffset_template", "bcm_adjustoffset_entry", "returnEntry", new LinkedHashMap<String, Map<String, Object>>(16));
                sendMsg(this.getView(), newCom);
            }
        } else if ("getEntryForSave".equals(com.getOperation())) {
            if (this.getPageCache().get("viewDim") != null && getUpdateListFromCache().size() > 0) {
                sendToMainPage();
            }
        } else if ("changeCurrency".equals(com.getOperation())) {
            // A currency change only rebuilds the postman.
            setDataToPostMan();
        } else if ("islock".equals(com.getOperation())) {
            Object islock = com.getParam().get(0);
            // 锁定标记以String类型缓存
            this.getPageCache().put(lockCache, islock.toString());
            String oldTab = this.getPageCache().get(tabkey_selected);
            if (StringUtils.isNotEmpty(oldTab)) {
                // The first param must be a Boolean. Unlocking goes through loadReport, since
                // afterLoadReport ends by unlocking the sheet.
                if ((Boolean) islock) {
                    lockSheet();
                } else {
                    loadReport();
                }
            }
        }
    }

    private void lockSheet() {
        // Locks the block from (0,0) spanning the sheet's maximum row and column counts.
        Sheet sheet = getEffectiveSheet();
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), "report");
        invoker.lockCell(0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
    }

    private void sendToMainPage() {
        // 返回缓存前重新构建缓存数据，以单元格实际值为准
        rebuildCellData();
        // When entries exist, they are sent as "returnEntry" and both caches are dropped. Typed
        // values and float members are then erased, and float marks are cleared and recomputed.
        // Otherwise the parent view, which must exist, shows a tip.
        LinkedHashMap<String, Map<String, Object>> entryList = getUpdateListFromCache();
        if (entryList.size() > 0) {
            CommandParam newCom = new CommandParam("bcm_adjustoffset_template", "bcm_adjustoffset_entry", "returnEntry", entryList);
            sendMsg(this.getView(), newCom);
            this.getPageCache().remove("updateEntryList");
            this.getPageCache().remove(cellTabCache);
            // 清除用户视图填写的表格值
            clearTemplateDisplay();
            clearFloatCornerMark();
            this.cacheSpreadModel();
            updateFloatCellCornerMark();

        } else {
            this.getView().getParentView().showTipNotification(ResManager.loadKDString("没有填写任何值。", "RptAdjustOffsetTemplatePlugin_23", "fi-bcm-formplugin", new Object[0]));

        }

    }

    /**
     * 重新构建单元格缓存，以单元格实际为准
     */
    private void rebuildCellData() {

        // Refreshes only cells that already have a pending entry, using their actual values; typed
        // cells absent from the list are not added. A cell whose value no longer parses is
        // removed, and the list is re-serialized after each matching cell.
        LinkedHashMap<String, Map<String, Object>> entryList = getUpdateListFromCache();
        this.getEffectiveSheet().iteratorCells(cell -> {
            // 如果单元格存在数值
            if (cell.isMdDataDomain() && cell.getValue() != null && !cell.hasFormula()) {
                Map<String, Object> entry = buildSingleEntryData(cell);
                String spreadTabKey = this.getPageCache().get(tabkey_selected);
                String key = spreadTabKey + "_" + cell.getRow() + "!" + cell.getCol();

                if (entryList != null && entryList.containsKey(key)) {
                    if (entry.size() > 0) {
                        BigDecimal value = InvestUtils.convertToBigDecimal(entry.get("summoney"));
                        if (value != null) {
                            entry.put("summoney", value);
                            entryList.put(key, entry);
                        } else {
                            entryList.remove(key);
                        }
                    }
                    this.getPageCache().put("updateEntryList",
                            ObjectSerialUtil.toByteSerialized(entryList));
                }
            }
        });

    }

    /**
     * 清除填写数据
     */
    private void clearTemplateDisplay() {
        // Data cells with values are set to null. Float member cells are set to null too and, when
        // they carry KEY_DIM_FLAG, lose their members and get their float text reset. All client
        // updates go in one call.
        List<Map<String, Object>> cellValues = new ArrayList<>(10);
        List<Cell> floatmemberCells = new ArrayList<>(10);
        Sheet valueSheet = this.getEffectiveSheet();
        for (int i = 0; i < valueSheet.getMaxRowCount(); i++) {
            for (int j = 0; j < valueSheet.getMaxColumnCount(); j++) {
                Cell cell = valueSheet.getCell(i, j);
                if (cell.getValue() != null) {
                    if (cell.isMdDataDomain()) {
                        cell.setValue(null);
                        cellValues.add(AdjustModelUtil.packedUpdateCellMap(i, j, null));
                    }
                    if (cell.getUserObject("floatmember") != null && (boolean) cell.getUserObject("floatmember")) {
                        if (cell.getUserObject("KEY_DIM_FLAG") != null) {
                            floatmemberCells.add(cell);
                        }
                        cell.setValue(null);
                        cellValues.add(AdjustModelUtil.packedUpdateCellMap(i, j, null));
                    }

                }
            }
        }
        for (Cell cell : floatmemberCells) {
            cell.clearMembersOfUserObject();
            TemplateFloatUtil.setMsgBack2Cell(this.getModelId(), this.getSpreadModel(), cell.getRow(), cell.getCol(), null, false, true);
        }
        SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", cellValues);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // "Yes" sends the pending entries first. Either answer then drops them and the display
        // cache, reloads the report and tells the entry page about the new org, so "No" discards
        // the typed values.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("addEntry_comfirm".equals(callBackId)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.sendToMainPage();
            }
            this.getPageCache().remove("updateEntryList");
            this.getPageCache().remove(cellTabCache);
            switchTab(getPageCache().get(tabkey_selected));
            loadReport();
            CommandParam newCom = new CommandParam("bcm_adjustoffset_template", "bcm_adjustoffset_entry", "changeOrg", this.getPageCache().get("selectOrgId"));
            sendMsg(this.getView(), newCom);
            // 更新单元格右下角预警
            updateFloatCellCornerMark();
        }
    }

    private LinkedHashMap<String, Map<String, Object>> getUpdateListFromCache() {
        // Never returns null: a missing cache yields a new empty map. LinkedHashMap keeps the
        // entries in insertion order.
        LinkedHashMap<String, Map<String, Object>> updateList = null;
        String obj = this.getPageCache().get("updateEntryList");
        if (obj == null) {
            updateList = new LinkedHashMap<>(16);
        } else {
            updateList = (LinkedHashMap<String, Map<String, Object>>) ObjectSerialUtil.deSerializedBytes(obj);
        }
        return updateList;
    }

    /**
     * 从cell的图层中获取分录数据
     *
     * @param cell
     * @return
     */
    private Map<String, Object> buildSingleEntryData(Cell cell) {
        // Builds an entry from a data cell, where each KEY_DIM_FLAG member maps its dimension
        // number to its member number. For each semicolon-separated field in "f7MapFields" among
        // the listed member fields, the form's current member is added when it is a leaf,
        // overriding a cell member of the same dimension. The audit trail field is never added,
        // and each listed field must hold a member.
        Map<String, Object> map = new HashMap<>(16);
        if (cell.isMdDataDomain() && cell.getUserObject("KEY_DIM_FLAG") != null) {
            List<DimMember> members = (List<DimMember>) cell.getUserObject("KEY_DIM_FLAG");
            for (DimMember mem : members) {
                map.put(mem.getDimension().getNumber(), mem.getNumber());
            }
            String f7MapFields = this.getPageCache().get("f7MapFields");
            if (f7MapFields != null) {
                String[] fields = f7MapFields.split(";");
                for (String field : fields) {
                    if (field.equals("bcm_accountmembertree") || field.equals("bcm_changetypemembertree") || field.equals("bcm_mycompanymembertree")
                            || field.equals("bcm_icmembertree") || field.equals("bcm_audittrialmembertree")
                            || field.contains("bcm_userdefinedmembertree") || field.contains("bcm_rulemembertree")
                            || field.contains("bcm_datasortmembertree")) {
                        DynamicObject fieldDim = (DynamicObject) this.getModel().getValue(field);
                        if (fieldDim.getBoolean("isleaf") && !field.equals("bcm_audittrialmembertree")) {
                            DynamicObject dimension = fieldDim.getDynamicObject("dimension");
                            map.put(dimension.getString("number"), fieldDim.getString("number"));
                        }
                    }
                }
            }
            // The amount is parsed from the cell value's text: "1234.50" gives 1234.50, while a
            // null value or text such as "abc" throws and leaves out "summoney".
            try {
                BigDecimal money = new BigDecimal(cell.getValue().toString());
                map.put("summoney", money);
            } catch (Exception e) {
                // 单元格值不是数值时不记录金额
            }
        }
        return map;
    }

    private void setUpdateColumnBackColor(int rowNumber, int colNumber, int rc, int cc) {
        // Tints rc rows by cc columns from the given cell, using the same light blue that
        // reloadCellValue uses for cached cells.
        Map<String, Object> features = new HashMap<String, Object>(16);
        List<Map<String, Object>> rangeList = new ArrayList<Map<String, Object>>(10);
        Map<String, Object> rangeMap = new HashMap<String, Object>(16);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.R.k(), rowNumber);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.C.k(), colNumber);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.RC.k(), rc);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.CC.k(), cc);
        rangeList.add(rangeMap);
        Map<String, Object> styleMap = new HashMap<String, Object>(16);
        styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), "#ADD8E6");
        features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
        features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);
        SpreadClientInvoker.invokeSetCellStyleMethod(this.getClientViewProxy(), "report", Lists.newArrayList(features));

    }

    @Override
    public void doubleClickLockedCell(int row, int col) {
        // When the sheet is unlocked, "adjustAddEntry" is set to "1" before the base handler runs.
        String lock = getPageCache().get(lockCache);
        if (StringUtils.isNotEmpty(lock) && Boolean.parseBoolean(lock)) {
            this.getView().showTipNotification(ResManager.loadKDString("分录已提交或已审核，不能输入", "RptAdjustOffsetTemplatePlugin_10", "fi-bcm-formplugin", new Object[0]));
        } else {
            this.getPageCache().put("adjustAddEntry", "1");
            super.doubleClickLockedCell(row, col);
        }
    }

    @Override
    protected boolean isAdjust() {
        return true;
    }


    @Override
    protected void afterLoadReport() {
        // Dynamic reports get their float F7 cells and mark points first. The sheet is then
        // unlocked and the cached values are replayed, so typed values survive reloads.
        if (DynamicUtils.isDynamicReport(this.getSpreadModel())) {
            this.setFloatF7Cell();
            MarkSpecialCell.drawMarkPoint(getPageCache(), getView(), getSpreadModel(), "report");
        }
        // 加载后默认解除锁定
        SpreadClientInvoker.invokeUnLockSheetMethod(this.getClientViewProxy(), this.getSpreadKey(),
                Collections.singletonList(this.getEffectiveSheet().getSheetName()));
        // 缓存的数据值加载至单元格
        this.reloadCellValue();

    }

    @Override
    protected Set<Long> getPeriodMemberIds() {
        // Puts a scene member carrying the scenario param's id on the data entity before the base
        // class computes period members.
        DynamicObject scene = BusinessDataServiceHelper.newDynamicObject("bcm_scenemembertree");
        scene.set("id", this.getView().getFormShowParameter().getCustomParam("scenarioId"));
        this.getModel().getDataEntity().set("bcm_scenemembertree", scene);
        return super.getPeriodMemberIds();
    }

    @Override
    protected void afterInitPage() {
        // Common dimension fields whose member entity is not in the template's viewpoint are
        // cleared. The spread model is cached again, then the org, currency and process fields are
        // hidden and the year, period, scenario and audit trail fields are disabled.
        super.afterInitPage();
        DataEntityPropertyCollection props = this.getModel().getDataEntityType().getProperties();
        // 模板视点中没有的维度值则需要剔除
        List<String> excludeProps = Lists.newArrayList("bcm_entitymembertree", "bcm_periodmembertree", "bcm_fymembertree", "bcm_processmembertree", "bcm_scenemembertree", "bcm_currencymembertree");
        excludeProps.forEach(prop -> {
            if (props.containsKey(prop) && !getTemplateModel().getViewPointDimensionEntries().stream().anyMatch(entry -> entry.getDimension().getMemberEntityNumber().equals(prop))) {
                this.getModel().getDataEntity().set(prop, null);
            }
        });
        spread = null;
        this.cacheSpreadModel();
        hideControl();
        lockControl();
    }

    /**
     * 屏蔽禁用控件处理
     */
    private void lockControl() {
        // Each field is touched only if the form has it. Year, period and scenario are filled from
        // the show params, while the audit trail field is only disabled.
        Predicate<String> testControl = name -> this.getModel().getProperty(name) != null;
        if (testControl.test("bcm_fymembertree")) {
            this.getView().setEnable(false, "bcm_fymembertree");
            this.getModel().setValue("bcm_fymembertree", this.getCommonParam("yearId"));
        }
        if (testControl.test("bcm_periodmembertree")) {
            this.getView().setEnable(false, "bcm_periodmembertree");
            this.getModel().setValue("bcm_periodmembertree", this.getCommonParam("perioId"));
        }
        if (testControl.test("bcm_scenemembertree")) {
            this.getView().setEnable(false, "bcm_scenemembertree");
            this.getModel().setValue("bcm_scenemembertree", this.getCommonParam("scenarioId"));
        }
        if (testControl.test("bcm_audittrialmembertree")) {
            this.getView().setEnable(false, "bcm_audittrialmembertree");
        }
    }

    /**
     * 隐藏组织、币种、过程控件，并为组织赋值当前选中组织
     */
    private void hideControl() {
        // The org field is hidden but set to the cached selectOrgId; the currency and process
        // fields are only hidden.
        Predicate<String> testControl = name -> this.getModel().getProperty(name) != null;
        if (testControl.test("bcm_entitymembertree")) {
            this.getView().setVisible(false, "bcm_entitymembertree");
            this.getModel().setValue("bcm_entitymembertree", this.getPageCache().get("selectOrgId"));
        }
        if (testControl.test("bcm_currencymembertree")) {
            this.getView().setVisible(false, "bcm_currencymembertree");

        }
        if (testControl.test("bcm_processmembertree")) {
            this.getView().setVisible(false, "bcm_processmembertree");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Changes to dimension member fields (names starting with "bcm_", except "_id" fields)
        // replace that dimension in the page domain of the spread filter, and an entity member
        // also gets its parent-son number. A null new member is ignored, and changing
        // "showorgtype" rebuilds the tree.
        String key = e.getProperty().getName();
        if (key.startsWith("bcm_") && !key.endsWith("_id")) {// 属于维度表且不是隐藏字段
            DynamicObject member = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (member != null) {
                IDimension dim = ObjectConvertUtils.toIDimension(member.getDynamicObject("dimension"));
                IDimMember m = ObjectConvertUtils.toDimMember(member, dim);
                dim.addMember(m);
                if (DimTypesEnum.ENTITY.getNumber().equals(dim.getNumber())) {
                    IDNumberTreeNode node = MemberReader.findEntityMemberById(this.getModelNumber(), member.getLong("id"));
                    ((DimMember) m).setPar_SonNum(node.getParent_SonNumber());
                }
                this.getSpreadModel().getFilter().changePageDim(dim);
                this.cacheSpreadModel();
            }
        } else if ("showorgtype".equals(key)) {
            this.refreshTree();
        }

    }

    @Override
    protected boolean isReportStyleShow() {
        return false;
    }

    /**
     * 清空spread中的公式
     */
    private void clearFormula() {
        // Removes every formula from the sheet model and sends one batch of null formulas to the
        // client.
        List<Map<String, Object>> formulas = new ArrayList<>(10);
        this.getEffectiveSheet().iteratorCells(cell -> {
            if (cell.hasFormula()) {
                cell.setFormula(null);
                Map<String, Object> formula = new HashMap<>(3);
                formula.put(SpreadProperties.SetFormulaMethod.R.k(), cell.getRow());
                formula.put(SpreadProperties.SetFormulaMethod.C.k(), cell.getCol());
                formula.put(SpreadProperties.SetFormulaMethod.F.k(), null);
                formulas.add(formula);
            }

        });
        SpreadClientInvoker.invokeSetFormulaMethod(this.getClientViewProxy(), "report", formulas);
    }

    @Override
    protected int getCurrencyScale() {
        return 10;
    }

    /**
     * Empty overrides: this plugin makes no spread or float style changes and registers no
     * shortcut keys.
     */
    @Override
    protected void controlSpreadStyle(Map<String, Object> spreadStyle) {
    }

    @Override
    protected void controlFloatStyle(List<String> numbers, RangeModel rangeModel) {
    }

    @Override
    protected void registSpreadShortcutKey() {
    }
}
