package kd.fi.bcm.formplugin.invest;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.database.DimSingleBasedataedit;
import kd.fi.bcm.formplugin.database.LTreeRListEdit;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import java.math.BigDecimal;
import java.security.MessageDigest;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.shareholder.ShareHoldingCalcService;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.util.FormShowUtil;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.Collections;
import java.util.StringJoiner;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.util.WatchLoggerUtil;
import kd.fi.bcm.common.util.KDAssert;
import kd.fi.bcm.formplugin.util.InvRelaTypeConfigUtil;
import org.jetbrains.annotations.NotNull;
import com.google.common.collect.HashMultimap;
import java.util.Date;
import java.util.stream.Stream;
import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.MergeControlHelper;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.UserUtils;
import java.util.Iterator;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.dimension.OrgStoreStatusEnum;
import kd.fi.bcm.common.enums.invest.InvCopyWayEnum;
import org.apache.commons.beanutils.ConvertUtils;
import java.util.Objects;
import kd.bos.entity.EntryType;
import kd.fi.bcm.formplugin.batch.BatchInsertService;
import kd.fi.bcm.formplugin.batch.IValuesWrapper;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Optional;
import java.util.Queue;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.container.AdvContainer;
import kd.fi.bcm.business.serviceHelper.OrgServiceHelper;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;

public class InvRelationSearchPlugin extends AbstractInvShareBasePlugin implements BeforeF7SelectListener, TabSelectListener, TreeNodeClickListener, IRefreshList, RowClickEventListener {

    /**
     * Header fields bound to leaf-only single-member F7 pickers in initialize; propertyChanged
     * also saves the user's choice for these keys and passes a copy of the list to
     * propertyChangedModelUse.
     */
    private static final List<String> dimKeys = Lists.newArrayList("scenario", "year", "period");

    private static final String MODEL = "model";

    private static final String NUMBER = "number";

    private static final String SCENARIO = "scenario";

    private static final String PERIOD = "period";

    private static final String YEAR = "year";

    private static final String MERGEENTRY_ENTITY = "mergeentry";
    private static final String MERGE_FIELD = "mergedatasource";
    private static final String CHANGEDORG_KEY = "changedOrgMerge";
    private static final String TWOSPACE = "  ";

    private static final String PARENT_ORG = "parentOrg";

    /**
     * Passed to ResManager as the default text of resource InvRelationSearchPlugin_32 and compared
     * with the business-change text that getBizchangetype produces, so fillMergeStructInfo can
     * hide rows carrying that label unless invalid entities are shown.
     */
    private static final String CHECK_TYPE_FOR_DELETE = "处置且已跨财年";

    /**
     * Resource project name passed to every ResManager.loadKDString call that uses this constant;
     * several later calls repeat the same literal instead.
     */
    private static final String SYSTEM_TYPE = "fi-bcm-formplugin";


    /**
     * Uniqueness message thrown by dataValidator with code ValidateCode.UNIQUE when a
     * shareholder/investee pair repeats inside one relation grid.
     */
    private String getMsgUnique() {
        return ResManager.loadKDString("请检查投资单位+被投资单位组合是否唯一！", "InvRelationSearchPlugin_33", SYSTEM_TYPE,
                new Object[0]);
    }

    /**
     * msgJoin goes in as the ResManager format argument; dataValidator passes the joined
     * per-company messages with a leading newline so they start on their own line.
     */
    private String getMsgIndependent(String msgJoin) {
        return ResManager.loadKDString("投资公司和被投资公司必须为独立法人公司！%s", "InvRelationSearchPlugin_34", SYSTEM_TYPE,
                new Object[] { msgJoin });
    }

    private String getMsgShareholderNotFind(String typeName) {
        return ResManager.loadKDString("%s的投资单位找不到维度组织编码", "InvRelationSearchPlugin_44", SYSTEM_TYPE,
                new Object[] { typeName });
    }

    private String getMsgInvCompanyNotFind(String typeName) {
        return ResManager.loadKDString("%s的被投资单位找不到维度组织编码", "InvRelationSearchPlugin_45", SYSTEM_TYPE,
                new Object[] { typeName });
    }

    /**
     * Loads the template with positional placeholders first, then fills them with String.format;
     * the relation type name comes first and the company name second.
     */
    private String getMsgIndependentInvCompany(String typeName, String companyName) {
        return String.format(ResManager.loadKDString("%1$s的被投资单位%2$s不为独立法人公司", "InvRelationSearchPlugin_46", SYSTEM_TYPE,
                new Object[0]), typeName, companyName);
    }

    private String getMsgIndependentShareholder(String typeName, String name) {
        return String.format(ResManager.loadKDString("%1$s的投资单位%2$s不为独立法人公司", "InvRelationSearchPlugin_47", SYSTEM_TYPE,
                new Object[0]), typeName, name);
    }

    private String getMsgDataChanged() {
        return ResManager.loadKDString("数据已过期，可能其他用户已修改数据，请刷新重试", "InvRelationSearchPlugin_48", SYSTEM_TYPE,
                new Object[0]);
    }

    private String getOperationSave() {
        return ResManager.loadKDString("保存", "InvRelationSearchPlugin_0", SYSTEM_TYPE, new Object[0]);
    }

    private String getOperationView() {
        return ResManager.loadKDString("查看", "InvRelationSearchPlugin_1", SYSTEM_TYPE, new Object[0]);
    }

    private String getOperationExportEquityTranslation() {
        return ResManager.loadKDString("导出(股权架构)", "InvRelationSearchPlugin_2", SYSTEM_TYPE, new Object[0]);
    }

    private String getOperationVrecalculateEquity() {
        return ResManager.loadKDString("重算股权", "InvRelationSearchPlugin_3", SYSTEM_TYPE, new Object[0]);
    }

    private static String getOperationCopy() {
        return ResManager.loadKDString("从其他期间复制", "InvRelationSearchPlugin_37", SYSTEM_TYPE, new Object[0]);
    }

    @Override
    public void refreshList() {
    }

    /**
     * Re-reads the relation-type settings for the current model, so panel visibility and the
     * custom panel titles follow any settings change, then rebuilds the tree and grids;
     * btn_refresh calls it directly or after the user confirms that unsaved edits may be dropped.
     */
    private void refreshPage() {
        DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
        if (model != null) {
            String modelId = model.getString("id");
            this.initConfig(modelId);
        }
        this.rebuildList();
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
    }


    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
    }

    /**
     * Registers scenario, year and period as leaf-only single-member F7s, and declares the eight
     * shareholder fields as custom controls so onGetControl can supply a LTreeRListEdit for each
     * of them.
     */
    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        this.getView().addCustomControls(new String[]{"shareholder6", "shareholder7", "shareholder8", "shareholder1",
                "shareholder2", "shareholder3", "shareholder4", "shareholder5"});
        this.initSingleMemberF7(map);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Without a model id resolved from the user's earlier choice the page stays empty; none of
        // the tree or grid loading below runs.
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), MODEL);
        if (StringUtils.isEmpty(modelId)) {
            return;
        }
        this.getModel().setValue(MODEL, modelId);
        this.refreshBillByUserSelect(dimKeys, false);
        // Custom parameters from the calling page take precedence over the remembered selection
        // for model, scenario, year and period.
        this.initParentParam();
        String orgid = (String) this.getFormCustomParam("orgId");
        if (orgid != null) {
            // Kept under PARENT_ORG so findCacheNode focuses this organization once when the tree
            // is first built; getParentPageOrg removes the key after reading it.
            this.getPageCache().put(PARENT_ORG, orgid);
        }
        String pModelid = (String) this.getFormCustomParam("modelId");
        if (pModelid != null) {
            modelId = pModelid;
        }
        // The consolidation scheme is initialised for the caller's model id when one was passed,
        // otherwise for the remembered one.
        this.initCslschemeValue(modelId, false);
        this.getPageCache().put("KEY_MODEL_ID", modelId);
        if (!StringUtils.isEmpty(modelId)) {
            this.initConfig(modelId);
            this.refreshTree(modelId);
            if (orgid == null) {
                orgid = this.getPageCache().get("nodeSelected");
            }
            // A condition that can never hold; when no organization is known the grids are loaded
            // empty rather than with every organization's relations.
            QFilter qf = new QFilter("1", "!=", 1);
            if (orgid != null) {
                // The node id is mapped through getEntityBaseMemberId before filtering on orgunit;
                // an empty id string is passed through unchanged as the filter value.
                qf = new QFilter("orgunit", "=", StringUtils.isNotEmpty(orgid)
                        ? Long.valueOf(getEntityBaseMemberId(Long.valueOf(Long.parseLong(orgid))))
                        : orgid);
            }
            this.refreshBillList(qf);
            this.setFilter();
        } else {
            // With no model there is no tree node to copy a merge structure for, so the copy
            // button is disabled.
            getView().setEnable(false, new String[]{"copymergestruct"});
        }
        checkGradeOrgScheme();
        if (!StringUtil.isEmptyString(orgid)) {
            // Editing buttons appear only when the member is readable-writable and not read-only;
            // in every other case they are hidden.
            if (checkOrgMemberIsReadWrite(orgid) && !checkOrgMemberIsOnlyRead(orgid)) {
                setBtnVisible(true);
            } else {
                setBtnVisible(false);
            }
        }
        // Loading the grids is not a user edit, so the dirty flag set during loading is cleared
        // before the page is shown.
        setDataChanged(false);
        // Exactly one of the two relation-settings buttons is visible, chosen by
        // ConfigServiceHelper.isHwApp; itemClick opens the same settings form for both.
        getView().setVisible(ConfigServiceHelper.isHwApp(), new String[]{"bar_invrelation"});
        getView().setVisible(!ConfigServiceHelper.isHwApp(), new String[]{"set_invrelation"});
        // When the CMCSTE feature is listed, the merge data source field is hidden.
        if (BlackListUtils.hasFeatureInCm("CMCSTE")) {
            getView().setVisible(false, new String[]{MERGE_FIELD});
        }
    }

    /**
     * Copies each non-null caller parameter into the matching header field; parameters that are
     * absent leave the current value in place.
     */
    private void initParentParam(){
        String pModelid = (String) this.getFormCustomParam("modelId");
        String pSceneid = (String) this.getFormCustomParam("sceneId");
        String pYearid = (String) this.getFormCustomParam("yearId");
        String pPeriodid = (String) this.getFormCustomParam("periodId");
        if (pModelid != null) {
            this.getModel().setValue(MODEL, pModelid);
        }
        if (pSceneid != null) {
            this.getModel().setValue(SCENARIO, pSceneid);
        }
        if (pYearid != null) {
            this.getModel().setValue(YEAR, pYearid);
        }
        if (pPeriodid != null) {
            this.getModel().setValue(PERIOD, pPeriodid);
        }
    }

    /**
     * Wires click handlers for the search buttons, item-click handlers for the grid toolbars, and
     * before-F7 handlers for the header dimensions, the eight investee fields and the merge method
     * field.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        String[] btns = new String[]{"searchbefore", "searchnext"};
        this.addClickListeners(btns);
        String[] tbars = new String[]{"advcontoolbarap", "advcontoolbarap1", "advcontoolbarap11", "advcontoolbarap2", "advcontoolbarap3",
                "advcontoolbarap4", "advcontoolbarap5", "advcontoolbarap6", "advcontoolbarap8"};
        this.addItemClickListeners(tbars);
        String[] ctrls = new String[]{SCENARIO, YEAR, PERIOD, "investeecompany1", "investeecompany2", "investeecompany3",
                "investeecompany4", "investeecompany5", "investeecompany6", "investeecompany7", "investeecompany8", "mergemethod"};
        this.addBeforeF7SelectListeners(ctrls);
    }

    private void addBeforeF7SelectListeners(String... keys) {
        // Keys that have no control on this view are skipped, so the key list may name fields the
        // form does not contain.
        Arrays.stream(keys).filter(p -> this.getView().getControl(p) != null).forEach(p -> ((BasedataEdit) this.getView().getControl(p)).addBeforeF7SelectListener(this));
    }

    /**
     * Narrows F7 lookups before they open. Investee pickers are limited to the current model, the
     * consolidation scheme, members that are not exchange-rate members, and members the user is
     * not barred from. Merge method pickers are limited to leaf members of the model.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String key = beforeF7SelectEvent.getProperty().getName();
        if (key.startsWith("investeecompany")) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl(this.getModelSign())).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(10);
            }
            qFilterList.add(new QFilter(MODEL, "=", Long.valueOf(getModelId())));
            // The scheme picked in the header wins; otherwise the scheme of the tree node last
            // clicked is used, as cached by treeNodeClick, and a cached "0" adds no scheme filter.
            DynamicObject dyn = (DynamicObject) this.getModel().getValue("cslscheme");
            if (dyn != null) {
                qFilterList.add(new QFilter("cslscheme", "=", Long.valueOf(dyn.getLong("id"))));
            } else if (this.getPageCache().get("selectorg_cslscheme")!=null) {
                String cslscheme = this.getPageCache().get("selectorg_cslscheme");
                if (!cslscheme.equals("0")) {
                    qFilterList.add(new QFilter("cslscheme", "=", Long.valueOf(cslscheme)));
                }
            }
            qFilterList.add(new QFilter("isexchangerate", "=", "0"));
            // An empty set (a model manager, or no entries denied) adds no exclusion at all.
            Set<Long> perm = getPerm();
            if (!perm.isEmpty()) qFilterList.add(new QFilter("id","not in", perm));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        } else if (key.equals("mergemethod")) {
            List<QFilter> qFilterList = new ArrayList<>(10);
            qFilterList.add(new QFilter(MODEL, "=", Long.valueOf(getModelId())));
            qFilterList.add(new QFilter("isleaf", "=", true));
            beforeF7SelectEvent.setCustomQFilters(qFilterList);
        }
    }

    /**
     * Returns the ids of entity members the current user has the "no permission" data type on.
     * Model managers get an empty set; for everyone else each entry of the permission map whose
     * key equals DataTypeEnum.NO's index contributes its member id.
     */
    private Set<Long> getPerm() {
        boolean modelManager = MemberPermHelper.isModelManager(getModelId());
        Set<Long> set = new HashSet<>();
        if (modelManager) return set;
        ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_entitymembertree", String.valueOf(getModelId()), String.valueOf(getUserId()));
        Collection<Map.Entry<String, Long>> entries = map.entries();
        for (Map.Entry<String, Long> entrie : entries) {
            if (DataTypeEnum.NO.getIndex().equals(entrie.getKey())) set.add(entrie.getValue());
        }
        return set;
    }

    /**
     * Handles a click on an organization in the tree. Without read-write rights on the member the
     * node is still recorded, but the buttons are hidden, the grids are emptied and a tip is
     * shown. Otherwise the node's consolidation scheme is cached for the investee F7 filter and
     * focus decides whether the page can switch right away.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String selectedNodeId = (String) evt.getNodeId();
        // 检查成员的读写权限
        if (!checkOrgMemberIsReadWrite(selectedNodeId)) {
            setBtnVisible(false);
            this.getPageCache().put("nodeSelected", selectedNodeId);
            this.refreshBillList(new QFilter("1", "=", 0));
            this.getView().showTipNotification(ResManager.loadKDString("您没有当前操作对应的成员权限，请重新选择。", "InvRelationSearchPlugin_36", SYSTEM_TYPE, new Object[0]));
            return;
        }
           // One query per click; the first row's cslscheme is cached as a string and read back by
           // beforeF7Select.
           DynamicObjectCollection org = QueryServiceHelper.query("bcm_entitymembertree",
                "cslscheme", new QFBuilder("id", "=", Long.valueOf(selectedNodeId)).toArray());

         if(!org.isEmpty()){
             getPageCache().put("selectorg_cslscheme", org.get(0).getString("cslscheme"));
         }

        // focus returns false only when unsaved edits exist and a different node was clicked; in
        // that case the user is asked to confirm and confirmCallBack ("treeNodeClickTip") finishes
        // or reverts the switch.
        if (this.focus(selectedNodeId)) {
            return;
        }
            this.getView().showConfirm(ResManager.loadKDString("有未保存的数据，是否继续操作",
                    "InvRelationSearchPlugin_6", SYSTEM_TYPE, new Object[0]), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("treeNodeClickTip", this));
            this.getPageCache().put("isModelChange", "1");
    }

    /**
     * Records the new node as nodeSelected before checking for unsaved edits, while keeping the
     * old id for the comparison. A blank id reloads the grids with an empty org filter. Otherwise
     * the choice is saved as the user's entity and the buttons are toggled by read-only status.
     * When either the page dirty flag or the model's own change flag is set and the node differs,
     * it returns false without loading. Otherwise gotoNode loads the node and true is returned.
     */
    private boolean focus(String selectedNodeId) {
        String oldNodeId = this.getPageCache().get("nodeSelected");
        this.getPageCache().put("nodeSelected", selectedNodeId);
        if (StringUtils.isBlank(selectedNodeId)) {
            this.refreshBillListByTabKey(selectedNodeId);
            return true;
        }
        UserSelectServiceHelper.setEntity(getUserId(), getModelId(), selectedNodeId);
        if (checkOrgMemberIsOnlyRead(selectedNodeId)) {
            setBtnVisible(false);
        } else {
            setBtnVisible(true);
        }
        // Re-selecting the same node never triggers the prompt, even with unsaved edits; gotoNode
        // then reloads the grids from the database.
        if ((this.getDataChanged() || this.getModel().getDataChanged()) && !selectedNodeId.equals(oldNodeId)) {
            return false;
        }
        this.gotoNode();
        return true;
    }

    /**
     * Hides or shows every editing button on the page (save, recalculate, import/export, merge
     * method, copy, and per-grid add, delete and link-template), and enables or disables the ten
     * panel containers, so a read-only user can see the data but has no edit controls.
     */
    private void setBtnVisible(boolean visible) {
        getView().setVisible(visible, new String[]{"btn_save", "btn_recalculate", "btn_import1", "btn_export1",
                "btn_mergemethod", "btn_copydata", "addentry1",
                "delentry1", "btn_linktemp1", "addentry2", "delentry2", "btn_linktemp2", "addentry3", "delentry3",
                "btn_linktemp3", "addentry4", "delentry4", "btn_linktemp4", "addentry5", "delentry5", "btn_linktemp5",
                "addentry6", "delentry6", "btn_linktemp6", "addentry7", "delentry7", "btn_linktemp7", "addentry8",
                "delentry8", "btn_linktemp8"});
        getView().setEnable(visible, new String[]{"advconap", "advconap1", "advconap2", "advconap3",
                "advconap4", "advconap5", "advconap6", "advconap7", "advconap8", "advconap9"});

    }

    /**
     * Supplies the control for any "shareholderN" field: a LTreeRListEdit over bcm_icmembertree,
     * bound to grid entryentityN. Example: key "shareholder3" split on "shareholder" yields ["",
     * "3"], so index is "3" and the entry key is "entryentity3".
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        if (key.startsWith("shareholder")) {
            String[] shareholders = key.split("shareholder");
            String index = shareholders[1];
            DimSingleBasedataedit bsEdit = new LTreeRListEdit();
            bsEdit.setF7title(ResManager.loadKDString("成员选择", "InvRelationSearchPlugin_7", SYSTEM_TYPE, new Object[0]));
            bsEdit.setModelId(getModelId());
            bsEdit.setEntity("bcm_icmembertree");
            bsEdit.setF7Name(key);
            bsEdit.setKey(key);
            bsEdit.setModel(this.getModel());
            bsEdit.setView(this.getView());
            bsEdit.setEntryKey("entryentity" + index);
            bsEdit.setDisplayProp("name");
            bsEdit.setFieldKey(key);
            bsEdit.setEditSearchProp(NUMBER);
            // The lookup accepts ICOEntity members, or ICEntity members whose number is also a
            // non-shared entity member of the model; the OR is built by attaching qFilter2,
            // already ANDed with its longnumber condition, to qFilter1.
            QFilter qFilter1 = new QFilter("longnumber", "like", "InternalCompany!ICTotal!ICOEntity!%");
            QFilter qFilter2 = new QFilter(NUMBER, "in", getOrgLeafBaseMemberNumbers());
            qFilter2.and("longnumber", "like", "InternalCompany!ICTotal!ICEntity!%");
            qFilter1.or(qFilter2);
            bsEdit.setQFilter(new QFilter(MODEL, "=", Long.valueOf(getModelId())));
            // Besides the model filter set just above, the ICNone member is always excluded from
            // the list.
            bsEdit.getQFilters().add(new QFilter(NUMBER, "!=", "ICNone"));
            bsEdit.getQFilters().add(qFilter1);
            Map<String, Object> number = new HashMap<>(16);
            bsEdit.setCustomData(number);
            e.setControl(bsEdit);
        }
    }

    /**
     * Returns the numbers of every bcm_entitymembertree row in the model whose storagetype is not
     * SHARE; no leaf condition is applied, so parent members are included as well.
     */
    private Set<String> getOrgLeafBaseMemberNumbers() {
        QFBuilder qfBuilder = new QFBuilder(MODEL, "=", Long.valueOf(getModelId()));
        qfBuilder.and("storagetype", "!=", StorageTypeEnum.SHARE.index);
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_entitymembertree", NUMBER, qfBuilder.toArray());
        Set<String> numbers = Sets.newHashSet();
        for (DynamicObject dy : doc) {
            numbers.add(dy.getString(NUMBER));
        }
        return numbers;
    }


	/**
	 * Applies the relation-type settings of the model to the panels. The query returns one row per
	 * invrelationdefine entry with the header flags repeated, so the first row decides the five
	 * standard panels and the cached showinvalidentity value. Each row's custom definition then
	 * renames and shows or hides panels 6 to 8. With no settings row, the panels keep their
	 * current visibility.
	 */
	protected void initConfig(String modelId) {
		DynamicObjectCollection config = QueryServiceHelper.query("bcm_invrelationset",
				"directeown,indireownsum,indireownmul,inshareeown,intrashareeown,showinvalidentity,invrelationdefine.defineeown,invrelationdefine.name,invrelationdefine.isselected",
				new QFilter("model","=",LongUtil.toLong(modelId)).toArray());
		if(config != null && !config.isEmpty()){
			boolean directeown = config.get(0).getBoolean("directeown");
			boolean indireownsum = config.get(0).getBoolean("indireownsum");
			boolean indireownmul = config.get(0).getBoolean("indireownmul");
			boolean inshareeown = config.get(0).getBoolean("inshareeown");
			boolean intrashareeown = config.get(0).getBoolean("intrashareeown");
			boolean showinvalidentity = config.get(0).getBoolean("showinvalidentity");
			// Cached as a string; exportStructData and fillMergeStructInfo treat a blank value as
			// false.
			getPageCache().put("showinvalidentity", String.valueOf(showinvalidentity));
			this.getView().setVisible(directeown, "advconap2");
			this.getView().setVisible(indireownsum, "advconap1");
			this.getView().setVisible(indireownmul, "advconap3");
			this.getView().setVisible(inshareeown, "advconap5");
			this.getView().setVisible(intrashareeown, "advconap4");
		}
		if(config != null){
			for(DynamicObject dy : config){
				String name = dy.getString("invrelationdefine.name");
				String defineeown = dy.getString("invrelationdefine.defineeown");
				boolean isselected = dy.getBoolean("invrelationdefine.isselected");
				// MessageDigest.isEqual compares the two byte arrays element by element, so each
				// branch matches exactly one of defineeown1, defineeown2 and defineeown3.
				if (MessageDigest.isEqual("defineeown1".getBytes(), defineeown.getBytes())) {
					Map<String, Object> map = new HashMap<>(16);
					map.put("text", new LocaleString(name));
					this.getView().updateControlMetadata("advconap6", map);
					this.getView().setVisible(isselected, "advconap6");
				} else if (MessageDigest.isEqual("defineeown2".getBytes(), defineeown.getBytes())) {
					Map<String, Object> map = new HashMap<>(16);
					map.put("text", new LocaleString(name));
					this.getView().updateControlMetadata("advconap7", map);
					this.getView().setVisible(isselected, "advconap7");
				} else if (MessageDigest.isEqual("defineeown3".getBytes(), defineeown.getBytes())) {
					Map<String, Object> map = new HashMap<>(16);
					map.put("text", new LocaleString(name));
					this.getView().updateControlMetadata("advconap8", map);
					this.getView().setVisible(isselected, "advconap8");
				}
			}
		}
		// The panel metadata changed above, such as the caption text, is only sent to the client
		// when the views are updated.
		this.getView().updateView("advconap6");
		this.getView().updateView("advconap7");
		this.getView().updateView("advconap8");
	}

	/**
	 * Narrows the F7 lists of the three custom relation grids; it only runs when KEY_MODEL_ID is
	 * cached. Shareholders must be leaf members of the model. Investees must be leaf members, or
	 * non-leaf members flagged as independent organizations, and never the root member Entity.
	 */
	private void setFilter() {
		String modelId = getPageCache().get("KEY_MODEL_ID");
		if (modelId != null) {
			BasedataEdit shareholder6 = (BasedataEdit) this.getControl("shareholder6");
			BasedataEdit shareholder7 = (BasedataEdit) this.getControl("shareholder7");
			BasedataEdit shareholder8 = (BasedataEdit) this.getControl("shareholder8");
			BasedataEdit investeecompany6 = (BasedataEdit) this.getControl("investeecompany6");
			BasedataEdit investeecompany7 = (BasedataEdit) this.getControl("investeecompany7");
			BasedataEdit investeecompany8 = (BasedataEdit) this.getControl("investeecompany8");
			shareholder6.setQFilter(new QFilter("model", "=", modelId).and("isleaf", "=", true));
			shareholder7.setQFilter(new QFilter("model", "=", modelId).and("isleaf", "=", true));
			shareholder8.setQFilter(new QFilter("model", "=", modelId).and("isleaf", "=", true));
			QFilter qf = new QFilter("model", "=", Long.valueOf(getModelId()));
			
			QFilter isleafQf = new QFilter("isleaf", "=", "1");
			// Built as isleaf = 1 OR (isleaf != 1 AND isindependentorg = 1) and then ANDed onto
			// the model filter.
			isleafQf.or(new QFilter("isleaf", "!=", "1").and(new QFilter("isindependentorg","=","1")));
			qf.and(isleafQf);
			
			qf.and(new QFilter("longnumber", "!=", "Entity"));
			investeecompany6.setQFilter(qf);
			investeecompany7.setQFilter(qf);
			investeecompany8.setQFilter(qf);
		}
	}
    /**
     * Loads the grids for the node in nodeSelected and maintains "selectorgs", a serialized
     * most-recent-last history of visited nodes. Example: history [A, B] and a visit to A gives
     * [B, A]. The last entry is what confirmCallBack and findCacheNode use to restore focus. An
     * empty id logs a failed view and empties the grids; otherwise a successful view is logged and
     * the grids are reloaded.
     */
    private void gotoNode() {
    	String selectedNodeId = getPageCache().get("nodeSelected");
    	getPageCache().put("nodeSelected",selectedNodeId);
    	List<String> selectnodes = new ArrayList<>(10);
		if(getPageCache().get("selectorgs") != null){
			selectnodes = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("selectorgs"));
		}
		// A node that is already in the history is moved to the end instead of being added twice,
		// so the list holds each node only once.
		if(!selectnodes.contains(selectedNodeId)){
			selectnodes.add(selectedNodeId);
		}else{
			selectnodes.remove(selectedNodeId);
			selectnodes.add(selectedNodeId);
		}
		getPageCache().put("selectorgs", ObjectSerialUtil.toByteSerialized(selectnodes));
    	if (selectedNodeId.isEmpty()) {
    		this.writeOperationLog(getOperationView(), getOperationStstusFail());
    		this.refreshBillList(new QFilter("1", "=", "0"));
    		return;
		} else {
			this.writeOperationLog(getOperationView(),getOperationStstusSuccess());
			refreshBillListByTabKey(selectedNodeId);
		}
    	
	}
	/**
	 * Resumes the actions that were paused for confirmation, choosing the branch by callback id.
	 */
	@Override
	public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		Object resultObj = messageBoxClosedEvent.getResult();
		if ("treeNodeClickTip".equals(callBackId)) {
			// Any result other than Yes cancels the tree switch. focus has already stored the
			// clicked node in nodeSelected, but gotoNode did not run, so the last history entry is
			// still the node shown before the click; focus and nodeSelected are moved back to it.
			if (messageBoxClosedEvent.getResult() != MessageBoxResult.Yes) {
				TreeView tree = this.getControl("tree_org");
				String selectnode = null;
				if(getPageCache().get("selectorgs") != null){
					List<String> selects = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("selectorgs"));
					selectnode = selects.get(selects.size() - 1);
				}
				// A bare node carrying only the id. Unless a parent-page org is pending,
				// findCacheNode sees that its id equals the last history entry, skips the search
				// and returns a TreeNode with parent "0" and that id.
				AbstractTreeNode<Object> root = (AbstractTreeNode) new OrgTreeNode(selectnode, "");
				TreeNode fouRoot = findCacheNode(root);
				tree.focusNode(fouRoot);
				getPageCache().put("nodeSelected", selectnode);
				return;
			}
            // On confirmation the pending value caches are dropped so refillChangeValue does not
            // re-apply edits made on the old node, and the dirty flag is cleared before loading
            // the node stored by focus.
            getPageCache().put("valueCacheMap", null);
			getPageCache().put("usedInvRuleCacheMap", null);
			this.setDataChanged(false);
			gotoNode();
		} else if ("propertyChangedTip".equals(callBackId)) {
			// Confirmed header change: the panel settings are reloaded if the model changed,
			// pending caches and the dirty flag are cleared, and the deferred doDimChange runs for
			// the stored key.
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				if (getPageCache().get("ischangeModel") != null)
					initConfig(getModelIdCache());
				getPageCache().put("valueCacheMap", null);
				getPageCache().put("usedInvRuleCacheMap", null);
				getPageCache().put("ischangeModel", null);
				this.setDataChanged(false);
				doDimChange(getPageCache().get("doDimChangeKey"));
			} else {
				String json = getPageCache().get("doDimChangeOldValue");
				String key = getPageCache().get("doDimChangeKey");
				// Cancelled header change: the old value serialized by propertyChanged is written
				// back. "refillData" makes the next propertyChanged return early, so the restore
				// is not treated as a new user change.
				DynamicObject dy = (DynamicObject) deSerializedBytes(json);
				getPageCache().put("refillData", "1");
				getModel().setValue(key, dy.get("id"));			
				if(dimKeys.contains(key)) {
					savetUserSelectWhenOtherChange(key, new UserSelectModel());
				}
				// Changing the scenario also reverts the period to the value cached in
				// oldPeriodCache, which propertyChanged saved before the scenario change was
				// applied.
				if ("scenario".equals(key)) {
					String periodCache = getPageCache().get("oldPeriodCache");
					DynamicObject period = (DynamicObject) deSerializedBytes(periodCache);
					getPageCache().put("refillData", "1");
					getModel().setValue("period", period.get("id"));
					getPageCache().put("oldPeriodCache", null);
					savetUserSelectWhenOtherChange("period", new UserSelectModel());
				}
				if ("cslscheme".equals(key)) {
					saveUserChangedCslscheme(dy);
				}
				if("model".equals(key)) {
					propertyChangedModelUse(dimKeys);
				}
			}
		} else if ("exitTip".equals(callBackId)) {
			// Closing only happens on Yes; any other answer leaves the page and its unsaved edits
			// as they are.
			if (messageBoxClosedEvent.getResult() != MessageBoxResult.Yes) {
				return;
			}
			this.getView().close();
		}else if("refreshPage".equals(callBackId)){
			// The refresh button's prompt drops the pending caches and the dirty flag before
			// refreshPage reloads from the database.
			if(resultObj == MessageBoxResult.Yes){
				getPageCache().put("valueCacheMap", null);
				getPageCache().put("usedInvRuleCacheMap", null);
				this.setDataChanged(false);
				refreshPage();
			}
		}
	}

	/**
	 * 监控属性的变换
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Before the framework processes a scenario change on a dirty page, the current period is
		// serialized, so a cancelled confirmation can restore it.
		String propertyName = e.getProperty().getName();
		if("scenario".equals(propertyName) && this.getDataChanged()){
			Object oldValue = this.getValue("period");
			if(oldValue != null){
				String json = toByteSerialized(oldValue);
				this.getPageCache().put("oldPeriodCache", json);
			}
		}
		super.propertyChanged(e);
		// One-shot guard set by confirmCallBack when it writes an old value back; the flag is
		// consumed here and nothing else is done for that event.
		if (getPageCache().get("refillData") != null) {
			getPageCache().put("refillData", null);
			return;
		}
		// Dimension fields. A clean page applies the change at once. A dirty page stores the key
		// and the old value and asks first, and nothing is reloaded until the user answers. When
		// the old value is null no prompt is shown and no reload happens.
		if("model".equals(propertyName)
				|| "scenario".equals(propertyName)
				|| "year".equals(propertyName)
				|| "period".equals(propertyName)
				|| "cslscheme".equals(propertyName)
				 ){
			ChangeData[] data = e.getChangeSet();
			DynamicObject oldValue = (DynamicObject) data[0].getOldValue();
			DynamicObject newValue = (DynamicObject) data[0].getNewValue();
			propertyChangedModelUse(new ArrayList<>(dimKeys));
			if(dimKeys.contains(propertyName)) {
				savetUserSelectWhenOtherChange(propertyName, new UserSelectModel());
			}
			if("cslscheme".equals(propertyName)) {
				saveUserChangedCslscheme((DynamicObject) e.getChangeSet()[0].getNewValue());
			}
			// For a model change, the panel settings of the new model are read before doDimChange
			// reloads the tree and grids.
			if(!getDataChanged()){
				if("model".equals(propertyName) && newValue != null){
					initConfig(String.valueOf(newValue.getLong("id")));
					propertyChangedModelUse(dimKeys);
				}
				doDimChange(propertyName);
				return;
			}else{
				if(oldValue != null){
					String json = toByteSerialized(oldValue);
					this.getPageCache().put("doDimChangeKey", propertyName);
					this.getPageCache().put("doDimChangeOldValue", json);
					if("model".equals(propertyName)){
						getPageCache().put("ischangeModel", "1"); 
					}
					this.getView().showConfirm(ResManager.loadKDString("有未保存的数据，是否继续操作", "InvRelationSearchPlugin_6", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("propertyChangedTip", this));
				}
			}
		}else if("showorgtype".equals(propertyName)){
			// The organization tree display type is cached for buildLeftTree, and the tree is
			// rebuilt for the cached model id.
			String showType = (String) this.getModel().getValue("showorgtype");
			this.getPageCache().put("showorgtype", showType);
			String modelId = this.getPageCache().get("KEY_MODEL_ID");
			this.refreshTree(modelId);
		}else if(propertyName != null && (propertyName.startsWith("confirmscale") || propertyName.startsWith("minconfirmscale"))){//持股比例
			// Percentage edits keep the complementary field in step through changeScale and mark
			// the page dirty.
			changeScale(propertyName);
			this.setDataChanged(true);
			return;
		}else if(propertyName != null && (propertyName.startsWith("isusedinvrule") || propertyName.startsWith("isconfirmed") || propertyName.startsWith("equvscale"))){//表格的选择
			this.setDataChanged(true);
			return;
		}else if(propertyName != null && (propertyName.startsWith("shareholder"))){
			// The suffix after "shareholder" names the relation grid, so the same row's investee
			// field is read for the comparison. Example: "shareholder4" gives index 4, which pairs
			// with "investeecompany4".
			int index = Integer.parseInt(propertyName.substring("shareholder".length()));
			DynamicObject shareholder = (DynamicObject) this.getModel().getValue(propertyName,e.getChangeSet()[0].getRowIndex());
			DynamicObject investeecompany = (DynamicObject) this.getModel().getValue("investeecompany" + index,e.getChangeSet()[0].getRowIndex());
			// Numbers are compared ignoring case; a match throws KDBizException, which rejects the
			// edit with a message.
			if(shareholder != null && investeecompany != null && shareholder.getString("number").equalsIgnoreCase(investeecompany.getString("number"))){
				throw new KDBizException(ResManager.loadKDString("投资公司和被投资公司不能相同。","InvRelationSearchPlugin_8", "fi-bcm-formplugin", new Object[0]));
			}
			this.setDataChanged(true);
			return;
		}else if(propertyName != null && (propertyName.startsWith("investeecompany"))){
			int index = Integer.parseInt(propertyName.substring("investeecompany".length()));
			DynamicObject investeecompany = (DynamicObject) this.getModel().getValue(propertyName,e.getChangeSet()[0].getRowIndex());
			DynamicObject shareholder = (DynamicObject) this.getModel().getValue("shareholder" + index,e.getChangeSet()[0].getRowIndex());
			if(shareholder != null && investeecompany != null && shareholder.getString("number").equalsIgnoreCase(investeecompany.getString("number"))){
				throw new KDBizException(ResManager.loadKDString("投资公司和被投资公司不能相同。","InvRelationSearchPlugin_8", "fi-bcm-formplugin", new Object[0]));
			}
			this.setDataChanged(true);
			return;
		}else if(propertyName != null && (propertyName.startsWith("linktemptxt"))){
			// Linked-template text changes set the model's own change flag rather than the page
			// flag; focus and btn_exit check both flags.
			this.getModel().setDataChanged(true);
			return;
		}else if("mergedatasource".equals(propertyName)) {
			// Merge data source edits are recorded per organization through cacheOrgMerge, taking
			// the org id from the single mergeentry row, so saveMergeDataSet can write them on
			// save.
			Object newMergeSource = e.getChangeSet()[0].getNewValue();
			DynamicObject mergeEntryData = this.getModel().getEntryRowEntity("mergeentry", 0);
			String orgid = mergeEntryData.getString("orgid");
			cacheOrgMerge(orgid, newMergeSource == null ? null : newMergeSource.toString());
			this.setDataChanged(true);
			return;
		}else if("ismerge".equals(propertyName) || "mergemethod".equals(propertyName) 
				|| "userdefined1".equals(propertyName) || "userdefined2".equals(propertyName) || "userdefined3".equals(propertyName)) {
			this.setDataChanged(true);
			return;
		}
	}
	
	/**
	 * Reads the pending merge-source map stored as JSON under "changedOrgMerge" ("{}" when
	 * absent). When both arguments are non-null, the map is replaced by the single pair {orgid:
	 * val} and stored, so only the latest edit is kept. With null arguments, as saveMergeDataSet
	 * calls it, the stored map is just returned. Any parse or write exception yields null, which
	 * saveMergeDataSet treats as nothing to save.
	 */
	private Map<String, String> cacheOrgMerge(String orgid, String val){
		String mergeStr = this.getPageCache().get("changedOrgMerge");
		try {
			if(mergeStr == null) mergeStr = "{}";
			Map<String,String> mergeMap = JSONUtils.cast(mergeStr, Map.class);
			if(orgid != null && val != null) {
				// 只存最后一次的修改。
				mergeMap = new HashMap<>();
				mergeMap.put(orgid, val);
				this.getPageCache().put("changedOrgMerge", JSONUtils.toString(mergeMap));
			}
			return mergeMap;
		}catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * The page-level dirty flag is "1" when set; putting null removes the entry, which
	 * getDataChanged reads as false.
	 */
	private void setDataChanged(boolean flag) {
		this.getPageCache().put("dataChange", flag ? "1" : null);
	}
	
	private boolean getDataChanged() {
		return this.getPageCache().get("dataChange") != null;
	}

	/**
	 * 根据选择不同的维度，加载数据
	 */
	private void doDimChange(String propertyName) {
		String modelId = null;
		if ("model".equals(propertyName)) {
			Object value = this.getModel().getValue("model");
			if (value != null) {
				modelId = ((DynamicObject) value).getString("id");
				this.getPageCache().put("KEY_MODEL_ID", modelId);
				initCslschemeValue(modelId, false);
			} else if (value == null) {
				this.getPageCache().put("KEY_MODEL_ID", null);
			}
		} 
		rebuildList();
	}

	/**
	 * 处理持股比例变化
	 */
	private void changeScale(String propertyName) {
		if("confirmscale4".equals(propertyName) || "confirmscale5".equals(propertyName)) {
			return;
		}
		String[] split = null;
		if(propertyName.startsWith("confirmscale")) {
			// Splitting on the prefix leaves the grid number in the second element;
			// "confirmscale3" gives ["", "3"].
			split = propertyName.split("confirmscale");
		}else if (propertyName.startsWith("minconfirmscale")) {
			split = propertyName.split("minconfirmscale");
		}else if("equvscale2".equals(propertyName)) {
			split = propertyName.split("equvscale");
		}else {
			return;
		}
		String key = split[1];
		EntryGrid entryGridControl = (EntryGrid)this.getView().getControl("entryentity" + key);
		int[] selectRows = entryGridControl.getSelectRows();
		if(selectRows.length == 0) return;
		this.setDataChanged(true);
		BigDecimal value = BigDecimal.ZERO;
		// Min-scale edits in the three custom grids only mark the page dirty.
		if("minconfirmscale6".equals(propertyName) 
				|| "minconfirmscale7".equals(propertyName) 
				|| "minconfirmscale8".equals(propertyName)) {
			return;
		}else if(propertyName.startsWith("confirmscale")){
			value = (BigDecimal) this.getModel().getValue("confirmscale"+ key,selectRows[0]);
			BigDecimal subtract = BigDecimal.valueOf(100).subtract(value);
			this.getModel().setValue("minconfirmscale" + key, subtract, selectRows[0]);
		}else if (propertyName.equalsIgnoreCase("equvscale2")) {
			value = (BigDecimal) this.getModel().getValue("equvscale2",selectRows[0]);
			BigDecimal subtract = BigDecimal.valueOf(100).subtract(value);
			this.getModel().setValue("minconfirmscale2", subtract, selectRows[0]);
		}
	}

    /**
     * 计算股权关系
     *
     */
    private boolean calculateShareRela(int calcType, int calcRange, boolean checkCtrlOrgSetting) {
        String model = getPageCache().get("KEY_MODEL_ID");
        Long scenario = ((Long) this.getModel().getValue("scenario_id"));
        Long year = ((Long) this.getModel().getValue("year_id"));
        Long period = ((Long) this.getModel().getValue("period_id"));
        if (StringUtils.isEmpty(model) || scenario == 0 || year == 0 || period == 0) {
            if (calcType != 3) {
                this.getView().showTipNotification(ResManager.loadKDString("体系，情景，财年，期间不能为空。", "InvRelationSearchPlugin_11", "fi-bcm-formplugin", new Object[0]));
                return false;
            }
            return true;
        }
        String selectedNodeId = this.getPageCache().get("nodeSelected");
        // The tree model cached by initTree under "cache_treeentity" is what seekAllChildren
        // walks.
        TreeModel<? extends AbstractTreeNode<Object>> treeModel = TreeModel.toTreeModel(this.getPageCache(), "cache_treeentity");
        Set<String> orgShareNodes = new HashSet<>(16);
        Set<Long> orgNodes = new HashSet<>(16);
        if(calcRange == 3) {
            orgShareNodes = treeModel
                    .seekAllChildren(selectedNodeId, p -> StringUtils.isNotEmpty(p.getId()) && StorageTypeEnum.isShare(((OrgTreeNode) p).getStoragetype()))
                    .stream().map(t -> (((OrgTreeNode) t).getNumber())).collect(Collectors.toSet());

            orgNodes = treeModel
                    .seekAllChildren(selectedNodeId, p -> StringUtils.isNotEmpty(p.getId()) && !StorageTypeEnum.isShare(((OrgTreeNode) p).getStoragetype()))
                    .stream().map(t -> (LongUtil.toLong(t.getId()))).collect(Collectors.toSet());
            // Shared members are resolved to storage ids with InvestServiceHelper.selectStorageIds
            // and merged into the same set of organization ids.
            orgNodes.addAll(InvestServiceHelper.selectStorageIds(orgShareNodes,this.getModelId()));
        }else {
            orgShareNodes = treeModel
                    .seekAllChildren(selectedNodeId, p -> p.getId().equals(selectedNodeId) && StorageTypeEnum.isShare(((OrgTreeNode) p).getStoragetype()))
                    .stream().map(t -> (((OrgTreeNode) t).getNumber())).collect(Collectors.toSet());

            orgNodes = treeModel
                    .seekAllChildren(selectedNodeId, p -> p.getId().equals(selectedNodeId) && !StorageTypeEnum.isShare(((OrgTreeNode) p).getStoragetype()))
                    .stream().map(t -> (LongUtil.toLong(t.getId()))).collect(Collectors.toSet());
            orgNodes.addAll(InvestServiceHelper.selectStorageIds(orgShareNodes,this.getModelId()));
        }


        //控股公司设置为0
        if (checkCtrlOrgSetting && StringUtils.isNotEmpty(selectedNodeId) &&
                QueryServiceHelper.exists("bcm_entitymembertree",
                        QFilter.of("id = ?", Long.valueOf(selectedNodeId))
                                .and("ctrlorg", "=", Long.valueOf(0L))
                                .toArray())) {
            this.getView().showTipNotification(ResManager.loadKDString("当前组织未设置控股公司。", "InvRelationSearchPlugin_10", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        try {
            if (selectedNodeId != null) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(selectedNodeId), "bcm_entitymembertree", "number");
                String parentNumber = dynamicObject.getString("number");
                ShareHoldingCalcService service = new ShareHoldingCalcService((Long.parseLong(model)), scenario, year, period, parentNumber)
                        .setCalcType(calcType)
                        .setCalcRange(calcRange)
                        .setOrgUnitIdLists(orgNodes.stream().map(t -> String.valueOf(t))
                                .collect(Collectors.toList()));
                service.calcShareHolding(this);
            }
        } catch (Throwable e) {
            this.getView().showErrorNotification(ThrowableHelper.toString(e));
            return false;
        }
        return true;
    }

    /**
     * Dispatches the toolbar buttons by item key. Saving runs in this order: proportion and
     * relation validation, a merge-source lock check, relations, merge data source, merge
     * structure, then a rebuild of the page. A failed validation stops before anything is written.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();

        if ("btn_save".equals(itemKey)) {
            if(!validatorProportion()){
                return;
            }
            // When the org's merge status is already submitted, the pending merge-source edit is
            // discarded by reloading the merge row, and nothing at all is saved.
            if(validatorMergeData()){
                this.getModel().deleteEntryData("mergeentry");
                loadMergeData();
                this.getView().showTipNotification(ResManager.loadKDString("该组织的默认币已提交或已归档，不能修改合并数据来源。", "MergeDataSetListPlugin_3", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            saveData();
            saveMergeDataSet();
            saveMergeStructInfo();
            rebuildList();
            getModel().setDataChanged(false);
        } else if ("btn_refresh".equals(itemKey)) {
            if (this.getDataChanged()) {
                String msg = ResManager.loadKDString("有未保存的数据，是否继续操作", "InvRelationSearchPlugin_6", "fi-bcm-formplugin", new Object[0]);
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("refreshPage", this));
            } else {
                refreshPage();
            }
        } else if ("btn_recalculate".equals(itemKey)) {
            String selectedNodeId = this.getPageCache().get("nodeSelected");
            TreeModel<? extends AbstractTreeNode<Object>> treeModel = TreeModel.toTreeModel(this.getPageCache(), "cache_treeentity");
            // Recalculation needs a concrete organization; the tree root and an empty selection
            // are rejected before the dialog opens.
            if(null == selectedNodeId || StringUtils.isEmpty(selectedNodeId) || treeModel.getRoot().getId().equals(selectedNodeId)){
                this.getView().showTipNotification(ResManager.loadKDString("请选择重算的组织。", "InvRelationSearchPlugin_42", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_recalculateform");
            showParameter.setCloseCallBack(new CloseCallBack(this,"bcm_recalculateform"));
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            // The recalculation dialog returns calcType and calcRange, which closedCallBack reads
            // under the "bcm_recalculateform" action id.
            FormShowUtil.openDynamicPage(this.getView(),"bcm_recalculateform",null,new CloseCallBack(this,"bcm_recalculateform"));
        }else if ("btn_mergemethod".equals(itemKey)) {
            if(null == this.getModel().getValue("model")){
                this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "InvRelationSearchPlugin_57", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("model", getModelId());
            FormShowUtil.openDynamicPage(this.getView(), "bcm_methodsetting", paramMap, new CloseCallBack(this, "bcm_methodsetting"));
        } else if ("btn_import".equals(itemKey)) {
            String str = ResManager.loadKDString("股权关系查询", "InvRelationSearchPlugin_13", "fi-bcm-formplugin", new Object[0]);
            // Import runs through the parent helper; its "importdataback" callback makes
            // closedCallBack rebuild the list.
            super.invokeOperation("bcm_invrelation", "kd.fi.bcm.formplugin.invest.InvRelationSearchImportPlugin",str,"importdataback");
        } else if ("btn_export".equals(itemKey)) {
            // Export uses getQFilter, which limits rows to the organizations currently in the tree
            // and to the enabled relation types.
            super.exportData("bcm_invrelation", getQFilter());
        }else if ("structimport".equals(itemKey)) {
            String str = ResManager.loadKDString("合并架构信息", "InvRelationSearchPlugin_18", "fi-bcm-formplugin", new Object[0]);
            super.invokeOperation("bcm_mergestructinfo", "kd.fi.bcm.formplugin.invest.MergeStructImportPlugin", str, "importdataback");
        } else if ("structexport".equals(itemKey)) {
            String title = ResManager.loadKDString("合并架构信息导出", "InvRelationSearchPlugin_52", "fi-bcm-formplugin", new Object[0]);
            // The export dialog's answer comes back as "structexport_confirm"; closedCallBack
            // treats the value "2" as exporting all descendants.
            FormShowUtil.openDynamicPage(this.getView(), title, "bcm_mergeinfoexport", null, new CloseCallBack(this, "structexport_confirm"));
        }else if ("nodeimport".equals(itemKey)) {
            String str = ResManager.loadKDString("合并节点信息", "InvRelationSearchPlugin_50", "fi-bcm-formplugin", new Object[0]);
            super.invokeOperation("bcm_mergesetentity", "kd.fi.bcm.formplugin.invest.MergeNodeImportPlugin", str, "importdataback");
        } else if ("nodeexport".equals(itemKey)) {
            String title = ResManager.loadKDString("合并节点信息导出", "InvRelationSearchPlugin_51", "fi-bcm-formplugin", new Object[0]);
            FormShowUtil.openDynamicPage(this.getView(), title, "bcm_mergeinfoexport", null, new CloseCallBack(this, "nodeexport_confirm"));
        } else if ("btn_exit".equals(itemKey)) {
            if (!this.getDataChanged() && !getModel().getDataChanged()) {
                this.getView().close();
            } else {
                this.getView().showConfirm(ResManager.loadKDString("有未保存的数据，是否继续操作", "InvRelationSearchPlugin_6", "fi-bcm-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("exitTip", this));
            }
        } else if (itemKey.startsWith("addentry")) {
            // checkDim throws when a header dimension is empty, so no row is added.
            checkDim();
            addRow(itemKey);
        } else if (itemKey.startsWith("btn_linktemp")) {
            openTempList(itemKey);
        } else if ("btn_copydata".equals(itemKey)) {
            // Same dimension guard as adding rows; the copy dialog gets the target model,
            // scenario, year and period, and its result is handled by handleCopyAllData.
            checkDim();
            DynamicObject dyYear = (DynamicObject) this.getModel().getValue("year");
            DynamicObject dyPeriod = (DynamicObject) this.getModel().getValue("period");
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_mergestructcopy");
            String title = String.format(ResManager.loadKDString("从其他期间复制到%1$s%2$s", "InvRelationSearchPlugin_14",
                    "fi-bcm-formplugin", new Object[0]), dyYear.getString("name"), dyPeriod.getString("name"));
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("model", getModelId());
            paramMap.put("scenario", (Long) this.getModel().getValue("scenario_id"));
            paramMap.put("year", (Long) this.getModel().getValue("year_id"));
            paramMap.put("period", (Long) this.getModel().getValue("period_id"));
            FormShowUtil.openDynamicPage(this.getView(), title, "bcm_mergestructcopy", paramMap, new CloseCallBack(this, "bcm_mergestructcopy"));
        } else if (itemKey.startsWith("showdelete")) {
            // The suffix after "showdelete" is the relation type passed to openDeleteList.
            openDeleteList(itemKey);
        } else if ("bar_invrelation".equals(itemKey)) {
            openInvRelation();
        } else if ("set_invrelation".equals(itemKey)) {
            openInvRelation();
        }
    }

    /**
     * 验证 是否能修改合并数据来源
     */
    private boolean validatorMergeData(){
        if(this.getPageCache().get("changedOrgMerge") == null){
            return Boolean.FALSE;
        }
        String modelId = this.getPageCache().get("KEY_MODEL_ID");
        DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        if(scenario != null && year!=null && period !=null && modelId != null){
            // The org id comes from the single row loadMergeData creates in mergeentry.
            DynamicObject mergeEntryData = getModel().getEntryRowEntity("mergeentry", 0);
            String orgid = mergeEntryData.getString("orgid");
            McStatus mcStatus =  McStatus.getMcStatus(LongUtil.toLong(modelId),LongUtil.toLong(orgid)
                    ,scenario.getPkValue(),year.getPkValue(),period.getPkValue());
            return mcStatus.getFlow().isSubmit();
        }
        return Boolean.FALSE;
    }

    /**
     * Opens a modal list of relations marked deleted for the selected org's number and one
     * relation type in the current dimensions. Example: item "showdelete2" lists deleted rows
     * whose invrelatype is "2". It returns silently when no node is selected or the member cannot
     * be found in MemberReader.
     */
    private void openDeleteList(String itemKey) {
        String invrelationType = itemKey.replace("showdelete", "");
        String orgId = this.getPageCache().get("nodeSelected");
        if (StringUtils.isEmpty(orgId)) {
            return;
        }
        IDNumberTreeNode orgTree = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(Long.valueOf(this.getModelId())), Long.valueOf(Long.parseLong(orgId)));
        if (orgTree.equals(IDNumberTreeNode.NotFoundTreeNode)) {
            return;
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("bcm_invrelation");
        QFilter dimQFilter = getDimFilter(false);

        // The dimension filter is extended in place with the org number, the relation type and the
        // deleted flag.
        dimQFilter.and("orgunit.number", "=", orgTree.getNumber());
        dimQFilter.and("invrelatype", "=", invrelationType);
        dimQFilter.and("isdelete", "=", "1");
        showParameter.getListFilterParameter().setFilter(dimQFilter);
        //设置弹窗高度和宽度
        StyleCss css = new StyleCss();
        css.setHeight("500px");
        css.setWidth("800px");
        showParameter.setCaption(ResManager.loadKDString("已删除列表", "InvRelationSearchPlugin_41", "fi-bcm-formplugin", new Object[0]));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getOpenStyle().setInlineStyleCss(css);
        getView().showForm(showParameter);
    }

    /**
     * Builds one bcm_mergesetentity row per organization and exports it. The selected org always
     * comes first. With exportType "2", its non-leaf descendants the user can read and write are
     * added, after version filtering for the year and period. Each row carries the saved
     * mergedatasource for its org, or "1" when none is saved.
     */
    private void exportNodeData(String exportType){
        //查询条件
        String selectedNodeId = this.getPageCache().get("nodeSelected");
        Long selectedOrgId = LongUtil.toLong(selectedNodeId);
        if(!StringUtil.isEmptyString(selectedNodeId) && checkValue() ){
            DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache(selectedOrgId, "bcm_entitymembertree");
            String parentNumber = parent.getString("number");
            String parentLongNumber = parent.getString("longnumber");
            Set<String> orgNumbers = new HashSet<>();
            List<DynamicObject> allorgs = new ArrayList<>();
            IDataModel dataModel = getModel();
            DynamicObject model = (DynamicObject) dataModel.getValue("model");
            DynamicObject year = (DynamicObject) dataModel.getValue("year");
            DynamicObject scenario = (DynamicObject) dataModel.getValue("scenario");
            DynamicObject period =  (DynamicObject) dataModel.getValue("period");

            orgNumbers.add(parentNumber);
            allorgs.add(parent);

            if("2".equals(exportType)){
                QFBuilder unitOrgQf = new QFBuilder("model", "=", Long.valueOf(getModelId()));
                unitOrgQf.add("isleaf", "=", Boolean.valueOf(false));
                unitOrgQf.add("longnumber", "like", parentLongNumber + "!%");
                Collection<DynamicObject> unitOrgs = BusinessDataServiceHelper
                        .loadFromCache("bcm_entitymembertree", "id,number", unitOrgQf.toArray()).values();
                allorgs.addAll(unitOrgs.stream()
                        .filter(org -> checkOrgMemberIsReadWrite(String.valueOf(org.get("id"))))
                        .collect(Collectors.toList()));
                String yearNum = ((DynamicObject) this.getModel().getValue("year"))
                        .getString("number");
                EntityVersioningUtil.filterVersionOrgTree(allorgs, Long.valueOf(model.getLong("id")), yearNum,
                        Long.valueOf(period.getLong("id")), getOrgChangeRecords(allorgs));
                Set<String> numbers = allorgs.stream().map(dy -> (String) dy.get("number"))
                        .collect(Collectors.toSet());
                orgNumbers.addAll(numbers);
            }

            // Numbers are resolved to storage ids, so saved settings are found for shared members
            // too.
            Set<Long> orgIds = InvestServiceHelper.selectStorageIds(orgNumbers,this.getModelId());
            String mergedatasource = "1";
            QFBuilder qf = new QFBuilder("org", "in", orgIds);
            qf.add("model", "=", model.getPkValue());
            qf.and("scenario", "=", scenario.getPkValue());
            qf.and("year", "=", year.getPkValue());
            qf.and("period", "=", period.getPkValue());
            DynamicObject[] mergeobj = BusinessDataServiceHelper.load("bcm_mergesetentity",
                    "org, mergedatasource, modifier, modifytime", qf.toArray());

            // Saved rows are keyed by org number; if two rows share a number the first is kept.
            Map<String, DynamicObject> mcMap = Arrays.stream(mergeobj).
                    collect(Collectors.toMap(m ->  (String) m.getDynamicObject("org").get("number"), t -> t, (t,o) ->t));

            DynamicObject[] resultDy = new DynamicObject[allorgs.size()];
            // An AtomicInteger serves as the write position because a local int cannot be changed
            // inside the lambda; rows keep the order of allorgs.
            AtomicInteger index = new AtomicInteger();
            allorgs.stream().forEach(org ->{
                String number = (String) org.get("number");
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_mergesetentity");
                dynamicObject.set("model", model);
                dynamicObject.set("scenario", scenario);
                dynamicObject.set("year", year);
                dynamicObject.set("period", period);
                dynamicObject.set("org", org);
                if(mcMap.containsKey(number)){
                    dynamicObject.set("mergedatasource", mcMap.get(number).getString("mergedatasource"));
                }else{
                    dynamicObject.set("mergedatasource", mergedatasource);
                }
                resultDy[index.get()] = dynamicObject;
                index.getAndIncrement();
            });
            exportAndLog(resultDy, "bcm_mergesetentity");
        }else{
            this.getView().showTipNotification(ResManager.loadKDString("组织或筛选条件不能为空！", "InvRelationSearchPlugin_15", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Validation error carrying one of the ValidateCode values; dataValidator and DBOrgMissCheck
     * throw it and validatorProportion shows its message as a tip.
     */
    static class ValidateException extends RuntimeException {
        private int code;
        private String message;

        ValidateException(int code, String message) {
            super(message);
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return code;
        }

        @Override
        public String getMessage() {
            return message;
        }
    }

    /**
     * Exports merge structure rows: the selected org first, then its direct children in the
     * consolidation scheme (members that are not exchange-rate members). With allchild, a
     * longnumber condition is ORed in so that descendants at every depth are included. Orgs that
     * are invalid for the period are removed unless showinvalidentity is set. Names follow the
     * fiscal year and period, and saved ismerge, merge method and custom fields are copied per
     * "parentnumber|orgnumber" key.
     */
    private void exportStructData(boolean allchild) {
        String selectedNodeId = getPageCache().get("nodeSelected");
        Long selectedOrgId = LongUtil.toLong(selectedNodeId);
        Long modelid = LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID"));
        if(StringUtil.isEmptyString(selectedNodeId) || !this.checkValue()) {
            this.getView().showTipNotification(ResManager.loadKDString("组织或筛选条件不能为空！", "InvRelationSearchPlugin_15", "fi-bcm-formplugin", new Object[0]));
        } else {
            IDataModel dataModel = this.getModel();
            DynamicObject model = (DynamicObject)dataModel.getValue("model");
            DynamicObject year = (DynamicObject)dataModel.getValue("year");
            DynamicObject scenario = (DynamicObject)dataModel.getValue("scenario");
            DynamicObject period = (DynamicObject)dataModel.getValue("period");
            DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache(selectedOrgId, "bcm_entitymembertree");
            String parentNumber = parent.getString("number");
            String selectStr = "id, name, number, bizchangerds.changetype, bizchangerds.bizeffdate, currencychangerds.currencyrds, currencychangerds.currencyeffdate, currencychangerds.currencyexpdate,longnumber,level,parent";
            QFBuilder qf = new QFBuilder("isexchangerate", "=", Boolean.valueOf(false));
            if(this.getModel().getValue("cslscheme") != null) {
                qf.add("cslscheme", "=", Long.valueOf(((DynamicObject)dataModel.getValue("cslscheme")).getLong("id")));
            }

            qf.add("parent", "=", selectedOrgId);
            if(allchild) {
                QFBuilder allqf = new QFBuilder("longnumber", "like", parent.getString("longnumber") + "!%");
                allqf.and("model", "=", modelid);
                qf.or(allqf);
            }

            // Sorting by longnumber and then level keeps each subtree together, so the indented
            // export reads as a tree.
            DynamicObject[] orgs = BusinessDataServiceHelper.load("bcm_entitymembertree", selectStr, qf.toArray(), "longnumber,level");
            if(orgs.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("没有查询到组织子级数据！", "InvRelationSearchPlugin_16", "fi-bcm-formplugin", new Object[0]));
            } else {
                List<String> orgnumblst = Arrays.stream(orgs).map((t) -> {
                    return t.getString("number");
                }).collect(Collectors.toList());
                List<DynamicObject> allorgs = Arrays.stream(orgs).collect(Collectors.toList());
                String showinvalidentity = this.getPageCache().get("showinvalidentity");
                boolean showFlag = StringUtils.isBlank(showinvalidentity)?false:Boolean.parseBoolean(showinvalidentity);
                if(!showFlag) {
                    String yearNum = ((DynamicObject)this.getModel().getValue("year")).getString("number");
                    EntityVersioningUtil.filterVersionOrgTree(allorgs, Long.valueOf(model.getLong("id")), yearNum, Long.valueOf(period.getLong("id")), getOrgChangeRecords(allorgs));
                }

                List<String> orgnumbers = allorgs.stream().map((o) -> {
                    return o.getString("number");
                }).collect(Collectors.toList());
                Map<String, String> orgNameByFYAndPeriod = EntityVersioningUtil.getOrgNameByFYAndPeriod(model.getString("number"), orgnumbers, year.getString("number"), period.getString("number"));
                // The parent is inserted after version filtering and name lookup, so it always
                // appears, and it appears first.
                allorgs.add(0, parent);
                String selectField = "orgpnumber, orgnumber,orgname,orgchangetype,currency, ismerge, mergemethod, userdefined1, userdefined2, userdefined3";
                QFilter dqf = this.getDimFilter(false);
                QFilter sqf = new QFilter("orgpnumber", "=", parentNumber);
                sqf.or("orgnumber", "=", parentNumber);
                if(allchild) {
                    sqf.or("orgnumber", "in", orgnumblst);
                }

                sqf.and(dqf);
                DynamicObject[] msis = BusinessDataServiceHelper.load("bcm_mergestructinfo", selectField, sqf.toArray());
                DynamicObjectType entityType = BusinessDataServiceHelper.newDynamicObject("bcm_mergestructinfo").getDynamicObjectType();
                Map<String, DynamicObject> mcMap = Arrays.stream(msis).collect(Collectors.toMap((m) -> {
                    return m.getString("orgpnumber") + "|" + m.getString("orgnumber");
                }, (t) -> {
                    return t;
                }, (t, o) -> {
                    return t;
                }));
                int sz = allorgs.size();
                DynamicObject[] results = new DynamicObject[sz];
                int plevel = parent.getInt("level");

                for(int i = 0; i < sz; ++i) {
                    String onumber = allorgs.get(i).getString("number");
                    String opnumber = allorgs.get(i).getString("parent.number");
                    String orgname = orgNameByFYAndPeriod.get(onumber);
                    String oname = !StringUtils.isBlank(orgname)?orgname:allorgs.get(i).getString("name");
                    int level = allorgs.get(i).getInt("level");
                    DynamicObject rowobj = new DynamicObject(entityType);
                    String key = opnumber + "|" + onumber;
                    if(mcMap.containsKey(key)) {
                        DynamicObject msi = mcMap.get(key);
                        rowobj.set("ismerge", msi.get("ismerge"));
                        rowobj.set("mergemethod", msi.get("mergemethod"));
                        rowobj.set("userdefined1", msi.get("userdefined1"));
                        rowobj.set("userdefined2", msi.get("userdefined2"));
                        rowobj.set("userdefined3", msi.get("userdefined3"));
                    }

                    // indent number and name by the depth below the selected org
                    StringBuilder pre = new StringBuilder();

                    // Two spaces per level below the selected org. Example: parent level 2 and
                    // child level 4 give a four-space prefix; the parent row itself gets none.
                    for(int j = 0; j < level - plevel; ++j) {
                        pre.append("  ");
                    }

                    rowobj.set("orgnumber", pre.append(onumber).toString());
                    // Removes the number just appended and keeps the indent for the name. Example:
                    // "  E01" minus the three characters of "E01" leaves "  ", and then the name
                    // is appended.
                    pre.delete(pre.length() - onumber.length(), pre.length());
                    rowobj.set("orgname", pre.append(oname).toString());
                    rowobj.set("orgpnumber", opnumber);
                    rowobj.set("model", model);
                    rowobj.set("scenario", scenario);
                    rowobj.set("year", year);
                    rowobj.set("period", period);
                    results[i] = rowobj;
                }

                this.exportAndLog(results, "bcm_mergestructinfo");
            }
        }
    }

    /**
     * ExportUtil returns a download address; when it is non-empty, the client receives a download
     * action and a success log entry is written. An empty address does nothing. Any exception is
     * shown as a tip and logged as a failure.
     */
    private void exportAndLog(DynamicObject[] results, String entityName) {
        try {
            String routeAppId = this.getView().getFormShowParameter().getServiceAppId();
            String url = ExportUtil.export(results, routeAppId, entityName);
            if(StringUtils.isNotEmpty(url)) {
                this.getClientViewProxy().addAction("download", url);
                this.writeOperationLog(this.getOperationExportEquityTranslation(), this.getOperationStstusSuccess());
            }
        } catch (Exception e) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("导出失败：%s", "InvRelationSearchPlugin_17", "fi-bcm-formplugin", new Object[0]), new Object[]{e.getMessage()}));
            this.writeOperationLog(this.getOperationExportEquityTranslation(), this.getOperationStstusFail());
        }

    }

    /**
     * Checks each grid row by row (see validateRowData), then runs dataValidator across all eight
     * grids. For grids 1 to 3 the two percentages of a row must add up to at most 100; for the
     * others, only the min scale is checked. Example: confirmscale1 70 and minconfirmscale1 40
     * give 110, which fails with the "sum above 100%" tip.
     */
    public boolean validatorProportion() {
        DynamicObjectCollection direct = this.getModel().getEntryEntity("entryentity2");
        DynamicObjectCollection direct_add = this.getModel().getEntryEntity("entryentity1");
        DynamicObjectCollection direct_multi = this.getModel().getEntryEntity("entryentity3");
        DynamicObjectCollection union_SameLv = this.getModel().getEntryEntity("entryentity5");
        DynamicObjectCollection crossLv = this.getModel().getEntryEntity("entryentity4");
        DynamicObjectCollection custom1 = this.getModel().getEntryEntity("entryentity6");
        DynamicObjectCollection custom2 = this.getModel().getEntryEntity("entryentity7");
        DynamicObjectCollection custom3 = this.getModel().getEntryEntity("entryentity8");
        boolean isSave1 = this.validateRowData(direct, "entryentity2", "confirmscale2", "minconfirmscale2");
        boolean isSave2 = this.validateRowData(direct_add, "entryentity1", "confirmscale1", "minconfirmscale1");
        boolean isSave3 = this.validateRowData(direct_multi, "entryentity3", "confirmscale3", "minconfirmscale3");
        boolean isSave4 = this.validateRowData(union_SameLv, "entryentity5", "minconfirmscale5");
        boolean isSave5 = this.validateRowData(crossLv, "entryentity4", "minconfirmscale4");
        boolean isSave6 = this.validateRowData(custom1, "entryentity6", "minconfirmscale6");
        boolean isSave7 = this.validateRowData(custom2, "entryentity7", "minconfirmscale7");
        boolean isSave8 = this.validateRowData(custom3, "entryentity8", "minconfirmscale8");
        if(isSave1 && isSave2 && isSave3 && isSave4 && isSave5 && isSave6 && isSave7 && isSave8) {
            try {
                // ValidateException is turned into a tip and false; the save is abandoned before
                // anything is written.
                this.dataValidator(new DynamicObjectCollection[]{direct, direct_add, direct_multi, union_SameLv, crossLv, custom1, custom2, custom3});
            } catch (ValidateException e) {
                this.getView().showTipNotification(e.getMessage());
                return Boolean.valueOf(false);
            }

            return Boolean.valueOf(true);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("持股比例总和不能大于100%", "InvRelationSearchPlugin_19", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
    }

    /**
     * Returns false on the first row whose listed fields add up to more than 100, after clearing
     * the grid selection and selecting that row; an empty or null collection passes. Values are
     * read with getLong, so the comparison is made on those long values.
     */
    private boolean validateRowData(DynamicObjectCollection doc, String entity, String... keys) {
        if(doc != null && !doc.isEmpty()) {
            EntryGrid entryGrid = (EntryGrid)this.getView().getControl(entity);
            entryGrid.selectRows(-1);

            for(int i = 0; i < doc.size(); ++i) {
                DynamicObject dy = doc.get(i);
                long sum = 0L;

                for(String key : keys) {
                    sum += dy.getLong(key);
                }

                // select the first row whose proportions add up to more than 100
                if(sum > 100L) {
                    entryGrid.selectRows(i);
                    entryGrid.selectRows(i, true);
                    return false;
                }
            }

            return true;
        } else {
            return true;
        }
    }

    /**
     * Checks all grids before saving and throws ValidateException with the first failing code in
     * this order: incomplete rows (5), duplicate pairs (1), saved relations whose members are
     * missing (4), non-independent companies (3). DBOrgMissCheck can raise code 2 while rows are
     * scanned. Investee independence is read from the loaded member, while shareholder
     * independence needs a query of storage members by number.
     */
    private void dataValidator(DynamicObjectCollection... entrys) {
        boolean isUnique = true;
        Set<String> shareholderNums = new HashSet<>();
        List<String> nonIndependentMsg = new ArrayList<>();
        List<String> notFindOrgMsg = new ArrayList<>();
        Map<String, String> shareholderType = new HashMap<>(16);
        String splt = "-->";
        Map<String, String> invRelation = InvRelaTypeConfigUtil.getInvrelatype(this.getModelId());
        StringJoiner msg = new StringJoiner("\n");

        for(DynamicObjectCollection entry : entrys) {
            if(!entry.isEmpty()) {
                // the last character of the third property name is the relation type
                String name = entry.getDynamicObjectType().getProperties().get(2).getName();
                String type = name.substring(name.length() - 1);
                String typeName = invRelation.get(type);
                Set<String> uniqSet = new HashSet<>();
                int count = 0;

                for(DynamicObject dyn : entry) {
                    DynamicObject shareholder = dyn.getDynamicObject("shareholder" + type);
                    DynamicObject invCompany = dyn.getDynamicObject("investeecompany" + type);
                    Long pk = Long.valueOf(dyn.getLong("invrelation" + type + "_id"));
                    if(invCompany != null && shareholder != null) {
                        // Once a duplicate pair is found anywhere, isUnique stays false and no
                        // later grid is checked for duplicates.
                        if(isUnique) {
                            String shareholderNumber = shareholder.getString("number");
                            String invCompanyNumber = invCompany.getString("number");
                            String key = shareholderNumber + splt + invCompanyNumber;
                            // The key joins the two numbers with "-->"; Set.add returns false for
                            // a pair already seen in the same grid.
                            if(!uniqSet.add(key)) {
                                isUnique = false;
                            }
                        }

                        String shareholderNum = shareholder.getString("number");
                        shareholderNums.add(shareholderNum);
                        // If a shareholder appears in several grids, the last grid's type is the
                        // one named in its independence message.
                        shareholderType.put(shareholderNum, type);
                        boolean isDep = invCompany.getBoolean("isindependentorg");
                        if(!isDep) {
                            String companyName = invCompany.getString("name");
                            nonIndependentMsg.add(this.getMsgIndependentInvCompany(typeName, companyName));
                            WatchLoggerUtil.debug(log, "---bcm--invest--independentorg--" + invCompany.getString("number"));
                        }
                        continue;
                    }

                    // A row missing either member is checked against the database when it already
                    // has a saved relation id; a row with id 0 only adds to the incomplete-row
                    // count for its type.
                    notFindOrgMsg.addAll(this.DBOrgMissCheck(pk, invRelation));
                    if(pk.longValue() == 0L) {
                        ++count;
                    }
                }

                if(count > 0) {
                    String errMsg = ResManager.loadKDString("%1$s 类型下，[%2$s]条数据存在投资单位或被投资单位为空，请检查！", "InvRelationSearchPlugin_43", "fi-bcm-formplugin", new Object[0]);
                    msg.add(String.format(errMsg, new Object[]{typeName, Integer.valueOf(count)}));
                }
            }
        }

        // Any collected per-type count message raises code NULL_ROW through the supplier, before
        // the other checks run.
        KDAssert.assertTrue(msg.length() == 0, () -> {
            return new ValidateException(5, msg.toString());
        });
        if(!isUnique) {
            throw new ValidateException(1, this.getMsgUnique());
        } else {
            String notFindOrgMsgString = this.msgListToString(notFindOrgMsg);
            if(notFindOrgMsgString.length() > 0) {
                throw new ValidateException(4, notFindOrgMsgString);
            } else {
                // Only storage members that are not independent are returned, so each result is a
                // shareholder to report.
                QFBuilder qfBuilder = new QFBuilder("model", "=", Long.valueOf(this.getModelId()));
                qfBuilder.add("number", "in", shareholderNums);
                qfBuilder.add("storagetype", "=", StorageTypeEnum.STORAGE.index);
                qfBuilder.add("isindependentorg", "=", Boolean.valueOf(false));
                DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree", "number,name", qfBuilder.toArray());
                StringBuilder nonIndependentOrgNum = new StringBuilder();

                for(DynamicObject org : orgs) {
                    String number = org.getString("number");
                    nonIndependentOrgNum.append(number);
                    String name = org.getString("name");
                    String type = shareholderType.get(number);
                    String typeName = invRelation.get(type);
                    nonIndependentMsg.add(this.getMsgIndependentShareholder(typeName, name));
                }

                if(nonIndependentOrgNum.length() != 0) {
                    WatchLoggerUtil.debug(log, "---bcm--shareholder--independentorg--" + nonIndependentOrgNum);
                }

                String nonIndependentMsgString = this.msgListToString(nonIndependentMsg);
                if(nonIndependentMsgString.length() > 0) {
                    throw new ValidateException(3, this.getMsgIndependent('\n' + nonIndependentMsgString));
                }
            }
        }
    }

    /**
     * Joins messages with newlines. An empty list gives "", and more than three messages give the
     * first three plus a line with an ellipsis. Example: five messages give four lines.
     */
    @NotNull
    private String msgListToString(List<String> msgList) {
        if(msgList.size() == 0) {
            return "";
        } else {
            StringJoiner msgJoin = new StringJoiner("\n");
            // only the first three messages are shown, followed by an ellipsis
            if(msgList.size() > 3) {
                for(int i = 0; i < 3; ++i) {
                    String msg = msgList.get(i);
                    msgJoin.add(msg);
                }

                msgJoin.add("…");
                return msgJoin.toString();
            } else {
                for(String msg : msgList) {
                    msgJoin.add(msg);
                }

                return msgJoin.toString();
            }
        }
    }

    /**
     * Verifies a saved relation that has an empty member on the page. Id 0 (a new row) gives no
     * messages. A relation that is no longer present and undeleted throws DATA_CHANGED, since the
     * page is out of date. Otherwise one message is added per missing shareholder or investee
     * reference, named by relation type.
     */
    private List<String> DBOrgMissCheck(Long investId, Map<String, String> invRelation) {
        if(investId.longValue() == 0L) {
            return Collections.emptyList();
        } else {
            List<String> msg = new ArrayList<>();
            QFilter pkQf = new QFilter("id", "=", investId);
            QFilter qf = new QFilter("isdelete", "=", "0");
            QFilter[] qfs = new QFilter[]{pkQf, qf};
            DynamicObject dy = BusinessDataServiceHelper.loadSingle("bcm_invrelation", "id,shareholder,investeecompany,invrelatype", qfs);
            if(dy == null) {
                throw new ValidateException(2, this.getMsgDataChanged());
            } else {
                DynamicObject shareholder = dy.getDynamicObject("shareholder");
                DynamicObject investCompany = dy.getDynamicObject("investeecompany");
                String invRelationType = dy.getString("invrelatype");
                String typeName = invRelation.get(invRelationType);
                if(shareholder == null) {
                    msg.add(this.getMsgShareholderNotFind(typeName));
                    WatchLoggerUtil.debug(log, "---bcm--shareholder--miss--" + investId);
                }

                if(investCompany == null) {
                    msg.add(this.getMsgInvCompanyNotFind(typeName));
                    WatchLoggerUtil.debug(log, "---bcm--investeecompany--miss--" + investId);
                }

                return msg;
            }
        }
    }

    /**
     * Opens the template picker for the selected rows of one grid; the grid number is the suffix
     * after "btn_linktemp". Templates already linked on those rows are preselected, as a JSON
     * array of {"id": ...} built from each row's ";"-separated id string. Selected rows and the
     * grid key are cached so closedCallBack can write the choice back.
     */
    private void openTempList(String itemKey) {
        String[] strs = itemKey.split("btn_linktemp");
        String key = strs[1];
        EntryGrid eg = (EntryGrid)this.getControl("entryentity" + key);
        int[] selectRows = eg.getSelectRows();
        if(selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一行分录。", "InvRelationSearchPlugin_20", "fi-bcm-formplugin", new Object[0]));
        } else {
            JSONArray ja = new JSONArray();

            for(int i : selectRows) {
                String ids = (String)this.getModel().getValue("linktempid" + key, i);
                if(StringUtils.isNotEmpty(ids)) {
                    // Example: "11;12" gives two preselected ids, 11 and 12.
                    String[] split = ids.split(";");

                    for(String id : split) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("id", id);
                        ja.add(jsonObject);
                    }
                }
            }

            this.getPageCache().put("linkTempSelectRows", toByteSerialized(selectRows));
            this.getPageCache().put("linkTempSelectKey", key);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_invtemplist");
            if(!ja.isEmpty()) {
                showParameter.setCustomParam("value", ja);
            }

            showParameter.setCloseCallBack(new CloseCallBack(this, "bcm_invtemplist"));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The picker is given the model, relation type, year, period and organization, plus
            // the consolidation scheme and scenario when they are set.
            showParameter.setCustomParam("model", Long.valueOf(this.getModelId()));
            showParameter.setCustomParam("invrelatype", key);
            showParameter.setCustomParam("yearId", Long.valueOf(((DynamicObject)this.getModel().getValue("year")).getLong("id")));
            showParameter.setCustomParam("periodId", Long.valueOf(((DynamicObject)this.getModel().getValue("period")).getLong("id")));
            showParameter.setCustomParam("orgId", this.getPageCache().get("nodeSelected"));
            DynamicObject dyn = (DynamicObject)this.getModel().getValue("cslscheme");
            if(dyn != null) {
                showParameter.setCustomParam("cslscheme", Long.valueOf(dyn.getLong("id")));
            }

            DynamicObject scenario = (DynamicObject)this.getModel().getValue("scenario");
            if(scenario != null) {
                showParameter.setCustomParam("scenario", Long.valueOf(scenario.getLong("id")));
            }

            this.getView().showForm(showParameter);
        }

    }

    // region 方法

    private void openInvRelation() {
        // Opens the model's relation-type settings in a new main tab; the page id is this page's
        // id followed by the model id, so it is fixed for a given page and model.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_invrelation_set");
        showParameter.setPageId(getView().getPageId() + getModelId());
        showParameter.setCustomParam("modelId", getModelId());
        showParameter.setHasRight(true);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(showParameter);
    }

    /**
     * Example: item key "addentry3" adds an empty row to "entryentity3".
     */
    private void addRow(String itemKey) {
        getModel().createNewEntryRow(itemKey.replace("addentry", "entryentity"));
    }

    /**
     * Throws KDBizException when model, scenario, year or period is empty, which aborts the
     * calling button handler.
     */
    private void checkDim() {
        Object model = getModel().getValue("model");
        Object scenario = getModel().getValue("scenario");
        Object year = getModel().getValue("year");
        Object period = getModel().getValue("period");
        if (model == null || scenario == null || year == null || period == null) {
            throw new KDBizException(ResManager.loadKDString("体系，情景，财年，期间不能为空", "InvRelationSearchPlugin_21", "fi-bcm-formplugin", new Object[0]));
        }

    }

    /**
     * 保存数据
     */
    private void saveData() {
        // The relation writes run in a required transaction. On any error a failure log is
        // written, the transaction is marked for rollback and the error is rethrown, so itemClick
        // does not reach the merge saves. The dirty flag is cleared only after success.
        try (TXHandle tx = TX.required()) {
            try {
                handleCustomEntry();
                writeOperationLog(getOperationSave(), getOperationStstusSuccess());
                getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "InvRelationSearchPlugin_22", "fi-bcm-formplugin", new Object[0]));
            } catch (Throwable e) {
                writeOperationLog(getOperationSave(), getOperationStstusFail());
                tx.markRollback();
                throw e;
            }
        }
        setDataChanged(false);

    }

    /**
     * 保存合并关系
     */
    private void saveMergeDataSet() {
        String model = getPageCache().get("KEY_MODEL_ID");
        DynamicObject scenario = (DynamicObject) getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) getModel().getValue("year");
        DynamicObject period = (DynamicObject) getModel().getValue("period");
        if (scenario == null || year == null || period == null) {
            return;
        }
        Map<String, String> mergeMap = cacheOrgMerge(null, null);
        if (mergeMap != null && !mergeMap.isEmpty()) {
            //key转为Long
            Map<Long, String> map = mergeMap.entrySet().stream().collect(Collectors.toMap(t -> Long.valueOf(t.getKey()), Map.Entry::getValue));
            MergeControlHelper.saveMergeDataSet(LongUtil.toLong(model), LongUtil.toLong(scenario.getPkValue()), LongUtil.toLong(year.getPkValue()),
                    LongUtil.toLong(period.getPkValue()), map);
        }
        getPageCache().remove("changedOrgMerge");
    }

    /**
     * 合并节点是否需要合并相关，合并方法以及自定义三字段的保存 - bcm_mergestructinfo
     */
    private void saveMergeStructInfo() {
        if (!checkValue()) {
            return;
        }
        IPageCache pageCache = getPageCache();
        String selectedNodeId = pageCache.get("nodeSelected");
        if (StringUtil.isEmptyString(selectedNodeId) || !checkValue()) {
            return;
        }

        DynamicObject model = (DynamicObject) getModel().getValue("model");
        DynamicObject scenario = (DynamicObject) getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) getModel().getValue("year");
        DynamicObject period = (DynamicObject) getModel().getValue("period");
        DynamicObject parentOrg = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(selectedNodeId), "bcm_entitymembertree", "number,longnumber");
        String parentNumber = parentOrg.getString("number");


        QFilter qcf = getDimFilter(false);
        qcf.and("orgpnumber", "=", parentNumber);
        DeleteServiceHelper.delete("bcm_mergestructinfo", qcf.toArray());

        DynamicObjectCollection entryColl = getModel().getEntryEntity("mergestruct");
        List<DynamicObject> list = new ArrayList<>(10);

        Date now = new Date();
        Long modifier = UserUtils.getUserId();
        for (DynamicObject en : entryColl) {
            DynamicObject msi = new DynamicObject(EntityMetadataCache.getDataEntityType("bcm_mergestructinfo"));
            msi.set("orgnumber", en.get("mergeorgnumber"));
            msi.set("orgpnumber", parentNumber);
            msi.set("ismerge", en.get("ismerge"));
            msi.set("mergemethod", en.get("mergemethod"));
            msi.set("userdefined1", en.get("userdefined1"));
            msi.set("userdefined2", en.get("userdefined2"));
            msi.set("userdefined3", en.get("userdefined3"));
            msi.set("modifier", modifier);
            msi.set("modifytime", now);
            msi.set("model", model);
            msi.set("scenario", scenario);
            msi.set("year", year);
            msi.set("period", period);
            list.add(msi);
        }

        SaveServiceHelper.save(list.toArray(new DynamicObject[]{}));
    }

    /**
     * 保存分录中的投资关系
     */
    private void handleCustomEntry() {
        String modelstr = getPageCache().get("KEY_MODEL_ID");
        Long modelid = LongUtil.toLong(modelstr);
        String orgId = getPageCache().get("nodeSelected");
        if (StringUtils.isEmpty(orgId)) {
            return;
        }
        // The org is reloaded by its base member id within the model; its number is what the saved
        // rows are matched on.
        DynamicObject orgDy = BusinessDataServiceHelper.loadSingle("bcm_entitymembertree", "id,name,number",
                new QFilter("id", "=", getEntityBaseMemberId(Long.parseLong(orgId))).and("model", "=", modelid).toArray());
        QFilter dimQFilter = getDimFilter(false);
        dimQFilter.and("orgunit.number", "=", orgDy.getString("number"));


        DynamicObject scenario = (DynamicObject) getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) getModel().getValue("year");
        DynamicObject period = (DynamicObject) getModel().getValue("period");
        if (scenario == null || year == null || period == null) {
            return;
        }

        final HashMultimap<Integer, String> newInvrelas = HashMultimap.create();
        DynamicObject modelDy = BusinessDataServiceHelper.loadSingle(modelid, "bcm_model");
        List<DynamicObject> list = new ArrayList<DynamicObject>(10);


        /*
         * newInvrelas: 页面中前5类投资关系（股东!被投资单位）
         * relas: 分录原投资关系id - 新建的投资关系
         * 数据库中前5类投资关系若不在newInvrelas中，则标记为删除，其余的直接删除后重新保存
         */
        Map<Long, DynamicObject> relas = new HashMap<>(16);
        for (int i = 1; i <= 8; i++) {
            DynamicObjectCollection entryColl = getModel().getEntryEntity("entryentity" + i);
            for (DynamicObject en : entryColl) {
                DynamicObject shareholder = en.getDynamicObject("shareholder" + i);
                DynamicObject investeecompany = en.getDynamicObject("investeecompany" + i);

                // Fully empty rows are ignored; a row with only one side filled aborts the whole
                // save with a "required fields" error.
                if (shareholder == null || investeecompany == null) {
                    if (shareholder == null && investeecompany == null) {
                        continue;
                    }
                    throw new KDBizException(ResManager.loadKDString("请填写完整必录项", "InvRelationSearchPlugin_23", "fi-bcm-formplugin", new Object[0]));
                }
                DynamicObject dy = new DynamicObject(EntityMetadataCache.getDataEntityType("bcm_invrelation"));
                // Only types 1 to 5 are tracked by pair; types 6 to 8 have no soft-delete history
                // and are always cleared and rewritten.
                if (i < 6) {
                    newInvrelas.put(i, String.format("%s!%s", shareholder.getString("number"), investeecompany.getString("number")));
                }

                dy.set("orgunit", orgDy);

                String tempIds = en.getString("linktempid" + i);
                if (!kd.bos.dataentity.utils.StringUtils.isEmpty(tempIds)) {
                    String[] split = tempIds.split(";");
                    DynamicObjectCollection coll = dy.getDynamicObjectCollection("invelimtemplate");
                    // Linked template ids are stored as "id;id;"; only templates found in the same
                    // model are attached.
                    DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_invelimtemplatebase", "fbasedataid,id,name,number", new QFilter("id", "in", LongUtil.toLongList(Arrays.asList(split))).and("model", "=", modelid).toArray());
                    for (DynamicObject dy1 : dys) {
                        DynamicObject obj = new DynamicObject(coll.getDynamicObjectType());
                        obj.set("fbasedataid", dy1.getLong("id"));
                        coll.add(obj);
                    }
                    dy.set("invelimtemplate", coll);
                }
                dy.set("scenario", scenario);
                dy.set("year", year);
                dy.set("period", period);
                dy.set("model", modelDy);
                dy.set("shareholder", shareholder);
                dy.set("investeecompany", investeecompany);
                if (null == investeecompany) {
                    writeOperationLog(getOperationSave(), String.format(ResManager.loadKDString("数据异常：%s", "InvRelationSearchPlugin_58", "fi-bcm-formplugin", new Object[0]), modelDy.getLong("id")));
                }
                dy.set("invrelatype", i);
                dy.set("creator", RequestContext.get().getUserId());
                dy.set("createtime", new Date());
                dy.set("modifier", RequestContext.get().getUserId());
                dy.set("modifytime", new Date());

                BigDecimal confirmscale = new BigDecimal(0);
                BigDecimal minconfirmscale = new BigDecimal(0);
                BigDecimal equvscale = new BigDecimal(0);
                boolean isusedinvrule = false;
                boolean isconfirmed = false;
                // Each type stores its percentages differently. Types 1 and 3 copy the three
                // scales. Type 2 also keeps the two flags. Types 4 and 5 copy the min scale into
                // confirmscale. Types 6 to 8 derive the rest from confirmscale. Example: type 7
                // with confirmscale 30 saves minconfirmscale 70 and equvscale 30.
                switch (i) {
                    case 1:
                    case 3:
                        confirmscale = en.getBigDecimal("confirmscale" + i);
                        minconfirmscale = en.getBigDecimal("minconfirmscale" + i);
                        equvscale = en.getBigDecimal("equvscale" + i);
                        break;
                    case 2:
                        minconfirmscale = en.getBigDecimal("minconfirmscale" + i);
                        equvscale = en.getBigDecimal("equvscale" + i);
                        confirmscale = en.getBigDecimal("confirmscale" + i);
                        isusedinvrule = en.getBoolean("isusedinvrule" + i);
                        isconfirmed = en.getBoolean("isconfirmed" + i);
                        break;
                    case 4:
                    case 5:
                        equvscale = en.getBigDecimal("equvscale" + i);
                        minconfirmscale = en.getBigDecimal("minconfirmscale" + i);
                        confirmscale = minconfirmscale;
                        break;
                    default:
                        confirmscale = en.getBigDecimal("confirmscale" + i);
                        minconfirmscale = BigDecimal.valueOf(100L).subtract(en.getBigDecimal("confirmscale" + i));
                        equvscale = confirmscale;
                        break;
                }
                dy.set("confirmscale", confirmscale);
                dy.set("minconfirmscale", minconfirmscale);
                dy.set("equvscale", equvscale);
                dy.set("isusedinvrule", isusedinvrule);
                dy.set("isconfirmed", isconfirmed);

                list.add(dy);

                // Maps the old relation id to its replacement so an edited row can be flagged as
                // modified. Every new row shares key 0, so only the last new row stays under it,
                // and no saved id is 0.
                relas.put(en.getDynamicObject("invrelation" + i) == null ? 0L : en.getDynamicObject("invrelation" + i).getLong("id"), dy);
            }
        }

        CheckAddRows(list);
        Set<Long> toDeleteRelas = new HashSet<>(16);
        Set<Long> toClearRelas = new HashSet<>(16);
        DataSet ds = QueryServiceHelper.queryDataSet("bcm_invrelation", "bcm_invrelation", "id,invrelatype,isdelete,shareholder.number,investeecompany.number",
                dimQFilter.toArray(), null);
        try {
            ds.forEachRemaining(row -> {
                Integer invrelatype = row.getInteger("invrelatype");
                // Rows with no type, a custom type, or a pair still on the page are cleared
                // physically, since their replacement is in list.
                if (invrelatype == null || invrelatype > 5 || newInvrelas.containsEntry(invrelatype, String.format("%s!%s", row.getString("shareholder.number"),
                        row.getString("investeecompany.number")))) {
                    toClearRelas.add(row.getLong("id"));
                } else {
                    // A pair that was removed from the page is marked deleted once; rows already
                    // marked deleted are left untouched.
                    if (!row.getBoolean("isdelete")) {
                        toDeleteRelas.add(row.getLong("id"));
                    }
                }
            });
            if (toDeleteRelas.size() > 0) {
                DynamicObject[] toDeleteDatas = BusinessDataServiceHelper.load(toDeleteRelas.toArray(), BusinessDataServiceHelper.newDynamicObject("bcm_invrelation").getDynamicObjectType());
                Arrays.stream(toDeleteDatas).forEach(p -> {
                    // When the soft-deleted row had been shown on the page, the row was edited
                    // into a different pair, so both the old row and its replacement are flagged.
                    // Example: relation 101 changed from A!B to A!C is soft-deleted with
                    // ismodified "1", and the new A!C row gets "1" too.
                    if (relas.containsKey(p.getLong("id"))) {
                        relas.get(p.getLong("id")).set("ismodified", "1");
                        p.set("ismodified", "1");
                    }
                    p.set("isdelete", "1");
                    list.add(p);
                });
            }
            if (toClearRelas.size() > 0) {
                DeleteServiceHelper.delete("bcm_invrelation", new QFilter[]{new QFilter("id", "in", toClearRelas)});
            }
            // New rows and soft-deleted rows are saved in a single call; the DataSet is closed in
            // every case.
            SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
    }

    /**
     * 投资占比数据大于100%的提醒
     */
    private void chkInvesteeDataNotice(DynamicObject[] datas) {
        StringBuilder msg = new StringBuilder();
        BigDecimal maxpercent = new BigDecimal("100");
        String errormsg = ResManager.loadKDString("%1$s 类型下，被投资单位[ %2$s ]持股之和大于100%%，请检查！", "InvRelationSearchPlugin_35", "fi-bcm-formplugin", new Object[0]);
        Map<String, List<DynamicObject>> typeGrpMap = Stream.of(datas).collect(Collectors.groupingBy(t -> t.getString("invrelatype")));
        typeGrpMap.forEach((k, v) -> {
            String field = getChkField(k);
            Map<String, BigDecimal> itemGrpMap = v.stream().collect(Collectors.toMap(t -> t.getString("investeecompany.number"), t -> t.getBigDecimal(field),
                    (v1, v2) -> v1.add(v2)
            ));
            String typeName = InvRelaTypeEnum.valueof(k).getDesc();
            itemGrpMap.entrySet().stream().filter(t -> maxpercent.compareTo(t.getValue()) < 0).forEach(t -> {
                msg.append(String.format(errormsg, typeName, t.getKey())).append("\n");
            });
        });
        if (msg.length() > 0) {
            getView().showTipNotification(msg.toString());
        }
    }

    /**
     * 投资占比数据大于100%的提醒,用于检查数据检查字段
     */
    private String getChkField(String type) {
        String field = "confirmscale";
        if ("2".equals(type)) {
            field = "equvscale";
        }
        if ("4".equals(type) || "5".equals(type)) {
            field = "minconfirmscale";
        }
        return field;
    }

    /**
     * 前置校验:
     * 1.新增行group 类型
     * 2.检查相同被投资单位在直接持股的比例之和不能超过100%
     */
    private void CheckAddRows(List<DynamicObject> list) {
        Map<String, List<DynamicObject>> invRelaType2dysMap = list.stream().collect(Collectors.groupingBy(dy -> dy.getString("invrelatype")));
        List<DynamicObject> directRelas = invRelaType2dysMap.get(InvRelaTypeEnum.DirectRelaType.getType());
        checkDirectRelas(directRelas);
    }

    /**
     * 检查相同被投资单位在直接持股的比例之和不能超过100%
     */
    private void checkDirectRelas(List<DynamicObject> directRelas) {
        if (null == directRelas || directRelas.isEmpty()) {
            return;
        }

        Map<String, List<DynamicObject>> invCompany2dysMap = directRelas.stream().collect(Collectors.groupingBy(dy1 -> dy1.getString("investeecompany.number")));
        for (List<DynamicObject> dys : invCompany2dysMap.values()) {
            BigDecimal sum = new BigDecimal("0");
            for (DynamicObject dy : dys) {
                sum = sum.add(dy.getBigDecimal("confirmscale"));
                if (sum.compareTo(new BigDecimal("100")) > 0) {
                    throw new KDBizException(ResManager.loadKDString("【直接持股】相同被投资单位的直接持股比例之和不能超过100%。", "InvRelationSearchPlugin_24", "fi-bcm-formplugin", new Object[0]));
                }
            }
        }
    }


    /**
     * True only when model, year, scenario and period all have a value.
     */
    private boolean checkValue() {
        IDataModel dataModel = getModel();
        if (dataModel.getValue("model") == null || dataModel.getValue("year") == null || dataModel.getValue("scenario") == null || dataModel.getValue("period") == null) {
            return false;
        }
        return true;
    }

    // endregion
	
	
	private QFilter[] getQFilter() {
        final QFilter modelFilter = new QFilter("model", "=", Long.parseLong(this.getModelIdCache()));
        final String temp = getPageCache().get("delOrgMenberPerm");
        if (temp == null) {
            getView().showTipNotification(
                    ResManager.loadKDString("\u7ec4\u7ec7\u5217\u8868\u4e0d\u80fd\u4e3a\u7a7a\u3002", "InvRelationSearchPlugin_25", "fi-bcm-formplugin", new Object[0]));
            return new QFilter[0];
        }
        final List<String> delOrgMenberPerm =
                (List<String>) ObjectSerialUtil.deSerializedBytes(temp);
        final QFilter scenarioFilter = new QFilter("scenario", "=", getModel().getValue("scenario_id"));
        final QFilter yearFilter = new QFilter("year", "=", getModel().getValue("year_id"));
        final QFilter periodFilter = new QFilter("period", "=", getModel().getValue("period_id"));
        final QFilter shareholderFilter = new QFilter("isdelete", "=", "0");
        Set<Long> newDelOrgMenberPerm = getSaveMemIds(ConvertUtil.convertObjsToLongArray(delOrgMenberPerm));
        final QFilter orgUnitFilter = new QFilter("orgunit", "in", newDelOrgMenberPerm);
        final DynamicObject inshareSetDy = BusinessDataServiceHelper.loadSingle("bcm_invrelationset",
                "directeown,indireownsum,indireownmul,inshareeown,intrashareeown,invrelationdefine,invrelationdefine.defineeown,invrelationdefine.isselected",
                new QFilter[]{modelFilter});
        if (inshareSetDy != null) {
            final Set<String> invrelaTypeSet = new HashSet<String>();
            if (inshareSetDy.getBoolean("directeown")) {
                invrelaTypeSet.add(InvRelaTypeEnum.DirectRelaType.getType());
            }
            if (inshareSetDy.getBoolean("indireownsum")) {
                invrelaTypeSet.add(InvRelaTypeEnum.INDirectRelaType.getType());
            }
            if (inshareSetDy.getBoolean("indireownmul")) {
                invrelaTypeSet.add(InvRelaTypeEnum.MultiRelaType.getType());
            }
            if (inshareSetDy.getBoolean("inshareeown")) {
                invrelaTypeSet.add(InvRelaTypeEnum.SameLevelRelaType.getType());
            }
            if (inshareSetDy.getBoolean("intrashareeown")) {
                invrelaTypeSet.add(InvRelaTypeEnum.MinRelaType.getType());
            }
            final DynamicObjectCollection invrelationDefine = inshareSetDy.getDynamicObjectCollection("invrelationdefine");
            for (final DynamicObject customType : invrelationDefine) {
                if (customType.getBoolean("isselected")) {
                    if ("defineeown1".equals(customType.getString("defineeown"))) {
                        invrelaTypeSet.add(InvRelaTypeEnum.CustomRelaType1.getType());
                    } else if ("defineeown2".equals(customType.getString("defineeown"))) {
                        invrelaTypeSet.add(InvRelaTypeEnum.CustomRelaType2.getType());
                    } else if ("defineeown3".equals(customType.getString("defineeown"))) {
                        invrelaTypeSet.add(InvRelaTypeEnum.CustomRelaType3.getType());
                    }
                }
            }
            // With no settings row, or no type enabled, the filter places no limit on relation
            // type.
            if (invrelaTypeSet.size() > 0) {
                shareholderFilter.and("invrelatype", "in", invrelaTypeSet);
            }
        }
        return new QFilter[]{modelFilter, scenarioFilter, yearFilter, periodFilter, shareholderFilter, orgUnitFilter};
    }
	
	/**
	 * Maps member ids to member numbers, then to the ids of members in the current model with
	 * those numbers whose storagetype is "2" and whose status is audited. The result is empty when
	 * no input id is found or no member matches.
	 */
	private Set<Long> getSaveMemIds(Set<Long> selectOrgRanges) {
        //按编码查找同模型下存储类型为2且已审核的组织ID
        Set<Long> newOrgSet =new HashSet<>(selectOrgRanges.size());
        DynamicObject[] load = BusinessDataServiceHelper.load( "bcm_entitymembertree",
                "number", new QFilter[]{new QFilter("id", "in", selectOrgRanges)});
        if(load != null && load.length!=0){
            Set<String> newOrgNumSet =new HashSet<>(load.length);
            for (DynamicObject dynamicObject : load) {
                newOrgNumSet.add(dynamicObject.getString("number"));
            }
            QFilter qFilter = new QFilter("model", "=",getModelId());
            qFilter.and("number", "in", newOrgNumSet);
            qFilter.and("storagetype", "=", "2");
            qFilter.and("status", "=", OrgStoreStatusEnum.AUDIT.getValue());
            DynamicObject[] orgs = BusinessDataServiceHelper.load( "bcm_entitymembertree",
                    "id", new QFilter[]{qFilter});
            if(orgs != null && orgs.length!=0){
                for (DynamicObject dynamicObject : orgs) {
                    newOrgSet.add(dynamicObject.getLong("id"));
                }
                return newOrgSet;
            }
            return newOrgSet;
        }
        return newOrgSet;

    }
	
	/**
	 * Rebuilds the tree for the current model and re-focuses the node chosen by initTree; the
	 * template cache is dropped first and the page dirty flag is cleared at the end. Because
	 * initTree stores the focused id as nodeSelected, focus sees the same node and reloads the
	 * grids without a prompt.
	 */
	private void rebuildList() {
        this.getPageCache().remove("tempCacheMap");
        final DynamicObject modelObj = (DynamicObject)this.getModel().getValue("model");
        if (modelObj != null) {
            final String modelId = modelObj.getString("id");
            if (!StringUtils.isEmpty(modelId)) {
                this.refreshTree(modelId);
                final String selectedNodeId = this.getPageCache().get("nodeSelected");
                this.focus(selectedNodeId);
            }
        }
        setDataChanged(false);
    }
	

	
	/**
     * 关闭后回调
     *
     * @param evt
     */
    @Override
    public void closedCallBack(final ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if (StringUtils.equalsIgnoreCase(evt.getActionId(), "bcm_recalculateform")) {
            final Object returnData = evt.getReturnData();
            if (returnData == null) {
                return;
            }
            // The recalculation dialog returns a map whose calcType and calcRange values are
            // parsed as integers.
            final HashMap radios = (HashMap) returnData;
            // A false result from reCalInv (missing dimensions, no control org, or a calculation
            // error) is logged as a failed recalculation and the page is left as it is.
            if (!this.reCalInv(Integer.parseInt(radios.get("calcType").toString()),
                    Integer.parseInt(radios.get("calcRange").toString()))) {
            	 //记录重算日志
            	writeOperationLog(getOperationVrecalculateEquity(),getOperationStstusFail());
                return;
            }
            this.rebuildList();
            this.getPageCache().remove("tempCacheMap");
            //记录重算日志
           	writeOperationLog(getOperationVrecalculateEquity(),getOperationStstusSuccess());
            this.getView().showSuccessNotification(ResManager.loadKDString("\u91cd\u7b97\u80a1\u6743\u6210\u529f\u3002", "InvRelationSearchPlugin_26", "fi-bcm-formplugin", new Object[0]));
        }else if(StringUtils.equalsIgnoreCase(evt.getActionId(),"bcm_invtemplist")){
        	List returnData = (List)evt.getReturnData();
        	List<Long> list = new ArrayList<Long>(10);
        	if(returnData == null) {
        		this.getPageCache().remove("tempCachemap");
        		return;
        	}else {
        		// 组装逻辑
        		for (Object row : returnData) {
        			Object primaryKeyValue = ((ListSelectedRow)row).getPrimaryKeyValue();
        			list.add((Long)primaryKeyValue);
        		}
        		
        		String selectKey = this.getPageCache().get("linkTempSelectKey");
        		
        		DynamicObject[] load = BusinessDataServiceHelper.load("bcm_invelimtemplatebase", "id,name",new QFilter("id", "in", list).toArray());
        		StringJoiner nameSb = new StringJoiner(",");
        		// Builds the stored form of the ids, each followed by ';'. Example: templates 11
        		// and 12 give "11;12;", and their names are joined with commas for display.
        		StringBuilder idSb = new StringBuilder();
        		for (DynamicObject dy : load) {
					nameSb.add(dy.getString("name"));
					idSb.append(dy.getLong("id")).append(';');
				}
        	
        		String json = this.getPageCache().get("linkTempSelectRows");
        		
        		int[] selectRows = (int[])deSerializedBytes(json);
        		// The same templates are written to every row that was selected when the picker
        		// opened, using the row indexes cached by openTempList.
        		for (int i : selectRows) {
        			this.getModel().setValue("linktemptxt"+selectKey, nameSb.toString(),i);
					this.getModel().setValue("linktempid"+selectKey, idSb.toString(),i);
				}
        		// 6,7,8分类不写入模板缓存
        		if (!"6".equals(selectKey) && !"7".equals(selectKey) && !"8".equals(selectKey)) {
        			handleTempCache(selectKey, idSb.toString(), selectRows);
        		}
        		
        		// The grid is refreshed and the page marked dirty; the links are only saved by
        		// btn_save.
        		this.getView().updateView("entryentity"+selectKey);
        		setDataChanged(true);
        	}
        }
        else if (StringUtils.equalsIgnoreCase(evt.getActionId(), "bcm_mergestructcopy")) {
            this.handleCopyAllData((Map)evt.getReturnData());
        }else if ("structexport_confirm".equals(evt.getActionId())) {
            final Object data = evt.getReturnData();
            if (data != null) {
                // "2" from the export dialog means all descendants; any other non-null value
                // exports only direct children.
                this.exportStructData("2".equals(data));
            }
        }else if ("nodeexport_confirm".equals(evt.getActionId())) {
            final Object data = evt.getReturnData();
            if (data != null) {
                this.exportNodeData((String)data);
            }
        }else if("importdataback".equals(evt.getActionId())) {
        	rebuildList();
        }
    }
    
    /**
     * Runs the period copy through InvestServiceHelper.PeriodCopy. A blank header means success. A
     * header with a false status means the source year and period had no data. A header with a
     * true status is shown in a confirm box with its detail and logged as a failure. The copy is
     * then logged and the page rebuilt.
     */
    private void handleCopyAllData(final Map returnData) {
        if (returnData == null) {
            return;
        }
        final String selectedNodeId = this.getPageCache().get("nodeSelected");
       final DynamicObject selectedNode = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(selectedNodeId), "bcm_entitymembertree", "name, number, longnumber");
        final Long mode = this.getModelId();
        final DynamicObject scenario = (DynamicObject)this.getModel().getValue("scenario");
        final DynamicObject year = (DynamicObject)this.getModel().getValue("year");
        final DynamicObject period = (DynamicObject)this.getModel().getValue("period");
        final String copyway = (String)returnData.get("copyway");
        
        final Tuple<Boolean, String,String> tuple = InvestServiceHelper.PeriodCopy(returnData, selectedNode, mode, scenario.getLong("id"), year.getLong("id"), period.getLong("id"));
        final Boolean resultStatus = tuple.p1;
        final String header = tuple.p2;
        final String detail = tuple.p3;
        
        String logStatus = "";
        if(StringUtils.isBlank(header)) {
        	 this.getView().showSuccessNotification(ResManager.loadKDString("\u590d\u5236\u6210\u529f\u3002", "InvRelationSearchPlugin_28", "fi-bcm-formplugin", new Object[0]));
        	 logStatus = getOperationStstusSuccess();
        }else {
        	 if (!resultStatus) {
                 this.getView().showTipNotification(
                         ResManager.loadKDString("\u6240\u9009\u590d\u5236\u81ea\u7684\u8d22\u5e74\u671f\u95f4\u672a\u8bbe\u7f6e\u6570\u636e\u3002", "InvRelationSearchPlugin_27", "fi-bcm-formplugin", new Object[0]));
                 logStatus = getOperationStstusFail();
             }else {
            	 this.getView().showConfirm(header, detail, MessageBoxOptions.None, ConfirmTypes.Default,null);
            	 logStatus = getOperationStstusFail();
             }
        }
        final String yearNameFrom = (String)returnData.get("yearName");
        final String periodNameFrom = (String)returnData.get("periodName");
        final String periodNameTo = period.getLocaleString("name").getLocaleValue();
        final String yearNameTo = year.getLocaleString("name").getLocaleValue();
        final String orgName = selectedNode.getLocaleString("name").getLocaleValue();
        writeCopyLog(copyway,yearNameFrom,periodNameFrom, periodNameTo,yearNameTo, orgName,logStatus);
        this.rebuildList();
    }

    /**
     * Writes one log line: the bracketed org name, the "from" word with the copy way's
     * description, the source year and period, the "copy to" word with the target year and period,
     * then the status. The copy way key must map through InvCopyWayEnum.getCopyWayEnumBy.
     */
    private void writeCopyLog( String copyway,String yearNameFrom, String periodNameFrom, String periodNameTo,String yearNameTo, String orgName,String status){
    	final  String from = ResManager.loadKDString("\u4ece", "InvRelationSearchPlugin_39","fi-bcm-formplugin",new Object[0]);
    	final  String copyTo = ResManager.loadKDString("\u590d\u5236\u5230", "InvRelationSearchPlugin_38","fi-bcm-formplugin",new Object[0]);  	
    	final String	log=	String.format("[%s]%s%s,%s%s%s%s%s,%s",orgName,from,InvCopyWayEnum.getCopyWayEnumBy(copyway).desc(),yearNameFrom,periodNameFrom,copyTo,yearNameTo,periodNameTo,status);
    	writeLog(getOperationCopy(), log);
    }
    
    /**
     * Records the linked template id string per saved relation id for the selected rows, merged
     * into the serialized "tempCacheMap". Rows without a saved relation are skipped. When nothing
     * can be read back from the cache, a new map is started.
     */
    private void handleTempCache(String selectKey,String sb,int[] selectRows) {
		// 获取缓存的模版映射
		 String json = this.getPageCache().get("tempCacheMap");
		Map<Long,String> map = null;
		if ((map = (Map<Long,String>)deSerializedBytes(json)) == null) {
			map = new HashMap<Long,String>(16);
		}
		for (int i : selectRows) {
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity" + selectKey);
			DynamicObject invrelation = entryEntity.get(i).getDynamicObject("invrelation" + selectKey);
			if (invrelation != null) {
				map.put(invrelation.getLong("id"), sb);
			}
		}
		//缓存修改数据
		this.getPageCache().put("tempCacheMap",toByteSerialized(map));
	}
	
    /**
     * Re-applies pending grid values held in four page cache maps keyed by relation id, after the
     * grids have been reloaded: confirm scales for grids 1 and 3, min scales for grid 2, and the
     * two grid-2 flags. When none of the maps is present nothing is changed; otherwise all eight
     * grids are refreshed.
     */
    private void refillChangeValue() {
    	
    	String json = getPageCache().get("valueCacheMap");
    	String json2 = this.getPageCache().get("usedInvRuleCacheMap");
    	String json3 = this.getPageCache().get("confirmedCacheMap");
    	String json5 = this.getPageCache().get("minValueCacheMap");
    	Map<Long, BigDecimal> valueMap = null;
    	Map<Long, BigDecimal> minValueMap = null;
    	Map<Long,Boolean> usedInvRuleMap = null;
    	Map<Long,Boolean> confirmedMap = null;
    	if(json != null) {
			valueMap = (Map<Long,BigDecimal>)deSerializedBytes(json);
    	}
    	if(json2 != null) {
    		usedInvRuleMap =  (Map<Long,Boolean>)deSerializedBytes(json2);
    	}
    	if(json3 != null) {
    		confirmedMap =  (Map<Long,Boolean>)deSerializedBytes(json3);
    	}
    	
    	if( json5 != null) {
    		minValueMap = (Map<Long, BigDecimal>)deSerializedBytes(json5);
    	}
    	
    	// 四个变量都为null，直接return出去
    	if(valueMap == null && usedInvRuleMap == null && confirmedMap == null  && minValueMap == null) {
    		return;
    	}
   	
    	if(valueMap != null) {
    		this.resetBigDecimal(valueMap);
    	}
    	
    	if(minValueMap != null) {
    		this.resetMinBigDecimal(minValueMap);
    	}

    	// 使用影响力规则，控制按钮
    	if(usedInvRuleMap != null) {
    		resetButton(usedInvRuleMap, "isusedinvrule2");
    	}
    	// 已确认，控制按钮
    	if(confirmedMap != null) {
    		resetButton(confirmedMap, "isconfirmed2");
    	}
			
		
    	this.getView().updateView("entryentity1");
    	this.getView().updateView("entryentity2");
    	this.getView().updateView("entryentity3");
    	this.getView().updateView("entryentity4");
    	this.getView().updateView("entryentity5");
    	this.getView().updateView("entryentity6");
    	this.getView().updateView("entryentity7");
    	this.getView().updateView("entryentity8");
	}

	/**
	 * Writes each cached min scale into the grid-2 row whose relation id matches. seq is 1-based,
	 * so the row index is seq minus 1. Matched entries are removed from the local map, which is
	 * not stored back.
	 */
	private void resetMinBigDecimal(Map<Long, BigDecimal> minValueMap) {
		for (Iterator<Map.Entry<Long, BigDecimal>> it = minValueMap.entrySet().iterator(); it.hasNext();){
	        Map.Entry<Long,BigDecimal> en = it.next();
	        Long id = en.getKey();
	        BigDecimal value = en.getValue();
	 
	        DynamicObjectCollection entryEntity1 = this.getModel().getEntryEntity("entryentity2");
	        for (DynamicObject dy : entryEntity1) {
				DynamicObject inv = (DynamicObject)dy.get("invrelation2");
				int index = (int)dy.get("seq");
				Long invId = inv.getLong("id");
				if(invId.equals(id)) {
					this.getModel().setValue("minconfirmscale2", value, index-1);
					// 移除已处理的项
					it.remove();
					break;
				}
			}
		}
	}
	
	/**
	 * Turns a stored id string into display names. String.split drops trailing empty strings, so
	 * "11;12;" becomes ["11", "12"], which ConvertUtils converts to Long values before the
	 * templates are loaded and their names joined with commas.
	 */
	private String getTempNameFromId(String idStr) {
		String[] split = idStr.split(";");
		Long[] convert = (Long[])ConvertUtils.convert(split,Long.class);
    	DynamicObject[] load = BusinessDataServiceHelper.load(convert,EntityMetadataCache.getDataEntityType("bcm_invelimtemplatebase"));
		StringJoiner sb = new StringJoiner(",");
    	for (DynamicObject dy : load) {
			sb.add(dy.getString("name"));
		}
    	return sb.toString();
	}

	/**
	 * For each cached confirm scale, the grid-1 row with the matching relation id is searched
	 * first, then grid 3; the row gets the value and its complement. Example: 35 is written with
	 * minconfirmscale 65.
	 */
	private void resetBigDecimal(Map<Long,BigDecimal> valueMap) {
		for (Iterator<Map.Entry<Long, BigDecimal>> it = valueMap.entrySet().iterator(); it.hasNext();){
	        Map.Entry<Long,BigDecimal> en = it.next();
	        Long id = en.getKey();
	        BigDecimal value = en.getValue();
	 
	        DynamicObjectCollection entryEntity1 = this.getModel().getEntryEntity("entryentity1");
	        
	        DynamicObjectCollection entryEntity3 = this.getModel().getEntryEntity("entryentity3");
	        boolean flag = false;
	        for (DynamicObject dy : entryEntity1) {
	        	DynamicObject inv = (DynamicObject)dy.get("invrelation1");
	        	int index = (int)dy.get("seq");
	        	Long invId = inv.getLong("id");
	        	if(invId.equals(id)) {
	        		this.getModel().setValue("confirmscale1", value,index-1);
	        		this.getModel().setValue("minconfirmscale1", BigDecimal.valueOf(100).subtract(value), index-1);
	        		it.remove();
	        		flag = true;
	        		break;
	        	}
	        }
	        if(!flag) {
	        	for (DynamicObject dy : entryEntity3) {
	            	DynamicObject inv = (DynamicObject)dy.get("invrelation3");
	            	int index = (int)dy.get("seq");
	            	Long invId = inv.getLong("id");
	            	if(invId.equals(id)) {
	            		this.getModel().setValue("confirmscale3", value,index-1);
	            		this.getModel().setValue("minconfirmscale3", BigDecimal.valueOf(100).subtract(value), index-1);
	            		it.remove();
	            		break;
	            	}
	    		}
	        }
		}
	}

	/**
	 * Writes a cached boolean into the named field of the grid-2 row whose relation id matches,
	 * using seq minus 1 as the row index.
	 */
	private void resetButton(Map<Long,Boolean> map,String key) {
		for (Iterator<Map.Entry<Long, Boolean>> it2 = map.entrySet().iterator(); it2.hasNext();){
	        Map.Entry<Long,Boolean> en = it2.next();
	        Long id = en.getKey();
	        boolean usedInvRule = en.getValue();

	        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity2");
	        for (DynamicObject dy : entryEntity) {
	        	DynamicObject inv = (DynamicObject)dy.get("invrelation2");
	        	int index = (int)dy.get("seq");
	        	Long invId = inv.getLong("id");
	        	if(invId.equals(id)) {
	        		this.getModel().setValue(key, usedInvRule,index-1);
	        		it2.remove();
	        		break;
	        	}
	        }
		}
	}

	/**
	 * Recalculation from the dialog always requires the selected org to have a control
	 * organization.
	 */
	private boolean reCalInv(final int calcType, final int calcRange) {
        return this.calculateShareRela(calcType, calcRange, true);
    }
	
	/**
	 * Loads undeleted relations for the org's base member id; a blank id is passed through as the
	 * filter value. Cached pending values are then applied again on top of the fresh rows.
	 */
	private void refreshBillListByTabKey(String orgId) {
		final QFilter qf = new QFilter("orgunit", "=", StringUtils.isNotEmpty(orgId) ?
				getEntityBaseMemberId(Long.valueOf(Long.parseLong(orgId))) : orgId);
        qf.and("isdelete", "=", "0");
        this.refreshBillList(qf);
        // 刷新活页数据
        refillChangeValue();
	}
	
	/**
	 * A null model id clears the tree and the cached organization list that the export filter
	 * depends on.
	 */
	private void refreshTree(final String modelid) {
        if (modelid != null) {
            this.buildLeftTree(Long.valueOf(modelid));
        }
        else {
            final TreeView tree = (TreeView)this.getControl("tree_org");
            tree.deleteAllNodes();
            this.getPageCache().remove("delOrgMenberPerm");
        }
    }

    /**
     * 刷新账单列表
     */
    private void refreshBillList(QFilter qf) {
        getModel().deleteEntryData("entryentity1");
        getModel().deleteEntryData("entryentity2");
        getModel().deleteEntryData("entryentity3");
        getModel().deleteEntryData("entryentity4");
        getModel().deleteEntryData("entryentity5");
        getModel().deleteEntryData("entryentity6");
        getModel().deleteEntryData("entryentity7");
        getModel().deleteEntryData("entryentity8");
        getModel().deleteEntryData("mergeentry");

        DynamicObject[] collection = getInvData(qf);
        changeNameByFyandPeriod(collection);

        genEntity(collection);
        chkInvesteeDataNotice(collection);
        loadMergeData();
        fillMergeStructInfo();
        this.setDataChanged(false);
        this.getModel().setDataChanged(false);
    }

    /**
     * 根据会计年度期间展示投资关系列表,名字展示对应期间的名称
     *
     * @param collection 数据
     */
    private void changeNameByFyandPeriod(DynamicObject[] collection) {
        DynamicObject year = (DynamicObject) getModel().getValue("year");
        DynamicObject period = (DynamicObject) getModel().getValue("period");
        if (year == null || period == null) {
            return;
        }
        List<String> numbers = new ArrayList<>();
        Arrays.stream(collection).forEach(e -> {
            DynamicObject shareholder = (DynamicObject) e.get("shareholder");
            DynamicObject investeecompany = (DynamicObject) e.get("investeecompany");
            if (shareholder != null && investeecompany != null) {
                numbers.add(((DynamicObject) e.get("shareholder")).getString("number"));
                numbers.add(((DynamicObject) e.get("investeecompany")).getString("number"));
            }
        });

        String selectedNodeId = getPageCache().get("nodeSelected");
        if (StringUtils.isEmpty(selectedNodeId)) {
            return;
        }
        DynamicObject unitOrg = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(selectedNodeId),
                "bcm_entitymembertree", "number,longnumber, storagetype, copyfrom.storagetype");

        // Only members under the selected org's longnumber are checked for version validity, so
        // diseffids holds the matching numbers that are not effective in the period.
        QFBuilder qf = new QFBuilder();
        qf.add(new QFilter("number", "in", numbers));
        qf.add(new QFilter("model", "=", Long.valueOf(getModelId())));
        qf.add("longnumber", "like", unitOrg.getString("longnumber") + "!%");

        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_entitymembertree",
                "id,number,longnumber,parent", qf.toArray());

        Set<Long> ids = dynamicObjects.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        EntityVersioningUtil.filterVersionOrgTree(dynamicObjects, getModelId(), year.getLong("id"), period.getLong("id"));
        Set<Long> effids = dynamicObjects.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        Sets.SetView<Long> diseffids = Sets.difference(ids, effids);

        String modelNumber = MemberReader.findModelNumberById(getModelIdCache());
        Map<String, String> orgNameByFYAndPeriod = EntityVersioningUtil.getOrgNameByFYAndPeriod(modelNumber, numbers,
                year.getString("number"), period.getString("number"));
        // One suffixed name per number is kept, so the same number shows the same text on every
        // row.
        Map<String, String> invalidOrgName = new HashMap<>(16);
        Arrays.stream(collection).forEach(coll -> {
            DynamicObject shareholder = (DynamicObject) coll.get("shareholder");
            DynamicObject investeecompany = (DynamicObject) coll.get("investeecompany");
            if (shareholder != null && investeecompany != null) {
                String shareholdernumber = shareholder.getString("number");
                String investeecompanynumber = investeecompany.getString("number");
                String shareholderName = orgNameByFYAndPeriod.get(shareholdernumber);
                String investeecompanyName = orgNameByFYAndPeriod.get(investeecompanynumber);
                if (StringUtils.isBlank(shareholderName)) {
                    shareholderName = invalidOrgName.get(shareholdernumber);
                    if (StringUtils.isBlank(shareholderName)) {
                        shareholderName = String.format(ResManager.loadKDString("%s(当前期间已失效)", "InvRelationSearchPlugin_55", "fi-bcm-formplugin"), coll.getString("shareholder.name"));
                        invalidOrgName.put(shareholdernumber, shareholderName);
                    }
                }
                if (StringUtils.isBlank(investeecompanyName) || diseffids.contains(investeecompany.getLong("id"))) {
                    investeecompanyName = invalidOrgName.get(investeecompanynumber);
                    if (StringUtils.isBlank(investeecompanyName)) {
                        investeecompanyName = String.format(ResManager.loadKDString("%s(当前期间已失效)", "InvRelationSearchPlugin_55", "fi-bcm-formplugin"), coll.getString("investeecompany.name"));
                        invalidOrgName.put(investeecompanynumber, investeecompanyName);
                    }
                }

                String msg = ResManager.loadKDString("(当前期间已失效)", "InvRelationSearchPlugin_56", "fi-bcm-formplugin");
                if (!shareholder.getString("name").contains(msg)) {
                    shareholder.set("name", shareholderName);
                }

                if (!investeecompany.getString("name").contains(msg)) {
                    investeecompany.set("name", investeecompanyName);
                }
            }
        });
    }

    /**
     * 加载合并工作表1
     */
    private void loadMergeData() {
        String orgid = this.getPageCache().get("nodeSelected");
        if (orgid == null || !checkOrgMemberIsReadWrite(orgid)) {
            return;
        }
        DynamicObject orgobj = BusinessDataServiceHelper.loadSingle(orgid, "bcm_entitymembertree");
        if (orgobj != null) {
            String model = getPageCache().get("KEY_MODEL_ID");
            DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
            DynamicObject year = (DynamicObject) this.getModel().getValue("year");
            DynamicObject period = (DynamicObject) this.getModel().getValue("period");
            if (scenario == null || year == null || period == null) {
                return;
            }

            // 当前组织、上级组织及控制组织
            ArrayList<String> orgs = new ArrayList<>();
            orgs.add(orgobj.getString("number"));
            orgs.add(orgobj.getString("parent.number"));
            orgs.add(orgobj.getString("ctrlorg.number"));

            // 获取组织名称
            Map<String, String> orgNameByFYAndPeriod = EntityVersioningUtil.getOrgNameByFYAndPeriod(((DynamicObject) orgobj.get("model"))
                    .getString("number"), orgs, year.getString("number"), period.getString("number"));
            this.getModel().createNewEntryRow("mergeentry");

            DynamicObject entryentity = this.getModel().getEntryRowEntity("mergeentry", 0);
            // The org id is resolved by number through MemberReader for the cached model;
            // loadMergeData, validatorMergeData and the mergedatasource edit handler use this
            // value.
            entryentity.set("orgid", MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(Long.valueOf(model)), orgobj.getString("number")).getId());
            entryentity.set("orgnumber", orgobj.get("number"));
            entryentity.set("orgname", orgNameByFYAndPeriod.get(orgobj.get("number")));
            entryentity.set("parentorgnumber", orgobj.get("parent.number"));
            entryentity.set("parentorgname", orgNameByFYAndPeriod.get(orgobj.get("parent.number")));
            entryentity.set("ctrlorgnumber", orgobj.get("ctrlorg.number"));
            entryentity.set("ctrlorgname", orgNameByFYAndPeriod.get(orgobj.get("ctrlorg.number")));

            Object mergedatasource = "1";
            QFBuilder qf = new QFBuilder("org", "=", entryentity.getLong("orgid"));
            qf.add("model", "=", LongUtil.toLong(model));
            qf.and("scenario", "=", scenario.getPkValue());
            qf.and("year", "=", year.getPkValue());
            qf.and("period", "=", period.getPkValue());
            DynamicObject mergeobj = BusinessDataServiceHelper.loadSingle("bcm_mergesetentity",
                    "org, mergedatasource, modifier, modifytime", qf.toArray());
            if (mergeobj != null) {
                mergedatasource = mergeobj.get("mergedatasource");
                entryentity.set("modifier", mergeobj.get("modifier"));
                entryentity.set("modifytime", mergeobj.get("modifytime"));
            }

            entryentity.set("mergedatasource", mergedatasource);

            // A fresh load drops any pending merge-source edit, so saving afterwards writes
            // nothing for it.
            this.getPageCache().remove("changedOrgMerge");

            this.getView().updateView("mergeentry");
        }
    }

    /**
     * 填充合并工作表2数据
     * 批量插入
     */
    private void fillMergeStructInfo() {
        // 先删除,在加载数据
        this.getModel().deleteEntryData("mergestruct");

        IPageCache pageCache = this.getPageCache();
        String selectedNodeId = pageCache.get("nodeSelected");
        if (StringUtil.isEmptyString(selectedNodeId)
                || !checkOrgMemberIsReadWrite(selectedNodeId) || !checkValue())
        {
            this.getView().setEnable(false, "copymergestruct");
            return;
        }

        this.getView().setEnable(true, "copymergestruct");

        DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(selectedNodeId),
                "bcm_entitymembertree", "number, storagetype, copyfrom.storagetype");

        // load父节点信息
        String parentNumber = parent.getString("number");
        String parentStoragetype = parent.getString("storagetype");
        // For a shared member, the storage type of the member it was copied from decides whether
        // new rows default ismerge to false.
        if (parentStoragetype.equals(StorageTypeEnum.SHARE.getOIndex())) {
            parentStoragetype = parent.getString("copyfrom.storagetype");
        }

        // 查询子节点列表
        String selectStr = "id, name, number,longnumber, bizchangerds.changetype, "
                + "bizchangerds.bizeffdate, currencychangerds.currencyrds, "
                + "currencychangerds.currencyeffdate, currencychangerds.currencyexpdate";
        QFBuilder qf = new QFBuilder("parent", "=", Long.parseLong(selectedNodeId));
        qf.add("isexchangerate", "=", false);
        if (this.getModel().getValue("cslscheme") != null) {
            qf.add("cslscheme", "=", ((DynamicObject) this.getModel().getValue("cslscheme")).getLong("id"));
        }
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bcm_entitymembertree", selectStr,
                qf.toArray(), "dseq");

        List<DynamicObject> orgFilterList = new ArrayList<>(Arrays.asList(orgs));
        List<DynamicObject> orgSourceList = new ArrayList<>(Arrays.asList(orgs));

        // 判断是否展示无效组织
        String showinvalidentity = this.getPageCache().get("showinvalidentity");
        boolean showFlag = StringUtils.isBlank(showinvalidentity) ? false : Boolean.parseBoolean(showinvalidentity);

        // 计算展示的有效组织
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        if (year == null || period == null) {
            return;
        }
        String yearNum = year.getString("number");
        String perodNum = period.getString("number");
        EntityVersioningUtil.filterVersionOrgTree(orgFilterList,
                Long.valueOf(Long.parseLong(pageCache.get("KEY_MODEL_ID"))), yearNum,
                Long.valueOf(period.getLong("id")), getOrgChangeRecords(orgFilterList));

        // orgFilterList is always version-filtered; it is displayed unless showinvalidentity is
        // set, and then serves only to find which rows to disable.
        List<DynamicObject> orgList = !showFlag ? orgFilterList : orgSourceList;
        List<String> orgnumbers = new ArrayList<>();
        if (orgList.size() > 0) {
            orgList.stream().forEach(org -> orgnumbers.add(org.getString("number")));
            String modelNumber = MemberReader.findModelNumberById(getModelIdCache());
            Map<String, String> orgNameByFYAndPeriod = EntityVersioningUtil.getOrgNameByFYAndPeriod(modelNumber, orgnumbers, yearNum,
                    perodNum);
            // 将数据插入到动态实体
            EntryType entityType = (EntryType) getModel().getDataEntityType().getAllEntities().get("mergestruct");
            DynamicObjectCollection result = new DynamicObjectCollection(entityType, this);
            // 查询父节点的合并工作表2数据
            QFilter qcf = this.getDimFilter(false);
            qcf.and("orgpnumber", "=", parentNumber);
            DynamicObjectCollection msis = QueryServiceHelper.query("bcm_mergestructinfo",
                    "orgpnumber, orgnumber,orglnumber, "
                            + "ismerge, mergemethod.id, userdefined1, userdefined2, "
                            + "userdefined3",
                    new QFilter[] { qcf });

            // 将查询结果,根据父节点和组织编号组成map
            Map<String, DynamicObject> mcMap = new HashMap<>(16);
            for (DynamicObject msi : msis) {
                String key = msi.getString("orgpnumber") + "|" + msi.getString("orgnumber");
                mcMap.put(key, msi);
            }

            // 查询当前期间的首尾日期
            DynamicObject modelDo = EntityVersioningUtil.getModelFilter(getPageCache().get("KEY_MODEL_ID"));
            DynamicObject periodDo = EntityVersioningUtil.getPeriodFilter(period.getLong("id"));
            Date firstDate = EntityVersioningUtil.getFilterDay(true, modelDo, yearNum, periodDo);
            Date lastDate = EntityVersioningUtil.getFilterDay(false, modelDo, yearNum, periodDo);
            // Without period start and end dates no business change or currency can be judged, so
            // the grid stays empty.
            if (firstDate == null || lastDate == null) {
                return;
            }

            for (DynamicObject org : orgList) {
                String key = parentNumber + "|" + org.getString("number");
                DynamicObject rowObj = new DynamicObject(entityType);
                DynamicObjectCollection bizchangerds = org.getDynamicObjectCollection("bizchangerds");
                String bizchangetypetext = null;
                // The last record giving a non-null result wins. An org with no qualifying record
                // gets no row, nor does a "disposed and crossed fiscal year" org when invalid
                // entities are hidden.
                for (DynamicObject bizrd : bizchangerds) {
                    String temporaryChangeType = getBizchangetype(firstDate, lastDate, bizrd, yearNum);
                    if (temporaryChangeType != null) {
                        bizchangetypetext = temporaryChangeType;
                    }
                }

                // 组织最终的业务变动类型,如果是处置且已跨财年且不展示无效组织，不添加进list
                if (bizchangetypetext == null || (!showFlag && bizchangetypetext.equals(ResManager.loadKDString(CHECK_TYPE_FOR_DELETE, "InvRelationSearchPlugin_32", "fi-bcm-formplugin", new Object[0])))) {
                    continue;
                }
                rowObj.set("orgbizchangetype", bizchangetypetext);
                if (mcMap.containsKey(key)) {
                    DynamicObject msi = mcMap.get(key);
                    rowObj.set("ismerge", msi.get("ismerge"));
                    rowObj.set("mergemethod", msi.get("mergemethod.id"));
                    rowObj.set("userdefined1", msi.get("userdefined1"));
                    rowObj.set("userdefined2", msi.get("userdefined2"));
                    rowObj.set("userdefined3", msi.get("userdefined3"));
                } else {
                    // With no saved settings, a child of a label-type parent defaults to not
                    // merged; otherwise the field keeps its default.
                    if (parentStoragetype.equals(StorageTypeEnum.LABEL.getOIndex())) {
                        rowObj.set("ismerge", false);
                    }
                }
                rowObj.set("mergeorgnumber", org.get("number"));
                Object orgName = orgNameByFYAndPeriod.get(org.get("number"));
                rowObj.set("mergeorgname", StringUtils.isBlank(orgName) ? org.get("name") : orgName);

                String currency = null;
                DynamicObjectCollection currencychangerds = org.getDynamicObjectCollection("currencychangerds");
                for (DynamicObject currencyrd : currencychangerds) {
                    // 组织的币别变更是依据期末日期来判断的
                    if (currencyrd.getDate("currencyeffdate").getTime() > lastDate.getTime()) {
                        continue;
                    }
                    if ((currencyrd.getDate("currencyexpdate") != null
                            && currencyrd.getDate("currencyexpdate").getTime() < lastDate.getTime())) {
                        continue;
                    }
                    DynamicObject currencyrds = currencyrd.getDynamicObject("currencyrds");
                    // A matching record without a currency aborts the whole fill after
                    // checkCurrency has moved focus back to the previous node.
                    if (checkCurrency(orgName, currencyrds)) {
                        return;
                    }
                    currency = currencyrds.getString("name");
                }

                rowObj.set("orgcurrency", currency);
                result.add(rowObj);
            }

            List<String> properties = Arrays.asList("mergeorgnumber", "mergeorgname", "orglnumber",
                    "orgcurrency", "ismerge", "orgbizchangetype", "mergemethod", "userdefined1",
                    "userdefined2", "userdefined3");
            BatchInsertService<DynamicObject> bs = new BatchInsertService<>("mergestruct", properties.toArray(new String[0]));
            // Values are supplied in the same order as the properties list given to
            // BatchInsertService.
            bs.batchCreateNewEntryRow(this.getView(), result, new IValuesWrapper<DynamicObject>() {
                @Override
                public Object[] wrapped(DynamicObject mcData) {
                    List<Object> mcRowData = new ArrayList<>(10);
                    properties.forEach(p -> mcRowData.add(mcData.get(p)));
                    return mcRowData.toArray();
                }
            });

            if (showFlag) {
                AtomicInteger index = new AtomicInteger(0);
                List<String> numbers = orgFilterList.stream().map(o -> o.getString("number")).collect(Collectors.toList());
                result.stream().forEach(org -> {
                    if (!numbers.contains(org.getString("mergeorgnumber"))) {
                        // index tracks the row position in result, which matches the inserted row
                        // order, so only rows of orgs missing from the filtered list are disabled.
                        this.getView().setEnable(false, index.get(), properties.toArray(new String[0]));
                    }
                    index.getAndIncrement();
                });
            }
        }
    }

    /**
     * Returns false when a currency is present. Otherwise it moves the tree back one step in the
     * selection history: with more than one entry, the previous node is focused and loaded, and
     * the last entry is removed and the history stored. It then shows an error naming the org and
     * returns true.
     */
    private boolean checkCurrency(Object orgName, DynamicObject currencyrds) {

        if (Objects.nonNull(currencyrds)) {
            return Boolean.FALSE;
        }

        if (getPageCache().get("selectorgs") != null) {
            List<String> selectNodes = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("selectorgs"));
            String lastNode = selectNodes.get(selectNodes.size() - 1);
            if (selectNodes.size() > 1) {
                String upNode = selectNodes.get(selectNodes.size() - 2);
                getPageCache().put("nodeSelected", upNode);
                focus(upNode);
                TreeView tree = getControl("tree_org");
                tree.focusNode(new TreeNode("", upNode, ""));
            }
            selectNodes.remove(lastNode);

            getPageCache().put("selectorgs", ObjectSerialUtil.toByteSerialized(selectNodes));
        }

        this.getView().showErrorNotification(ResManager.loadKDString("组织[%s]币别变更记录币别有误，请到系统设置维度中修正。",
                "InvRelationSearchPlugin_49", "fi-bcm-formplugin", orgName));
        return Boolean.TRUE;
    }

    /**
     * Loads business and name change records for the given orgs, sorted by dseq and record
     * sequence, in the form EntityVersioningUtil.filterVersionOrgTree takes.
     */
    public static DynamicObjectCollection getOrgChangeRecords(List<DynamicObject> orgs) {
        Set<Long> set = new HashSet<Long>(orgs.size());
        for (int i = 0; i < orgs.size(); i++)
            set.add(orgs.get(i).getLong("id"));
        QFilter qcs = new QFilter("id", "in", set.toArray());
        return QueryServiceHelper.query("bcm_entitymembertree", "id,name,number,isleaf,longNumber,"
                        + "bizchangerds.changetype, bizchangerds.bizeffdate, bizchangerds.bizexpdate, "
                        + "namechangerds.namerds,namechangerds.nameeffdate,namechangerds.nameexpdate",
                new QFilter[] { qcs }, "dseq, bizchangerds.seq, namechangerds.seq");
    }

    /**
     * Classifies one business change record against the period. A record effective after the
     * period's last day returns null and is ignored. One effective inside the period returns the
     * model's text for its change type. An earlier disposal record compares the fiscal year with
     * the record's calendar year; any other earlier record returns "no change".
     */
    private String getBizchangetype(Date firstdata, Date lastdata, DynamicObject bizrd, String yearnum) {
        String bizchangetypetext = null;
        Boolean result = checkOrgbizchangetype(bizrd);
        if (lastdata.getTime() < bizrd.getDate("bizeffdate").getTime()) {
            return null;
        }
        if (firstdata.getTime() <= bizrd.getDate("bizeffdate").getTime() && lastdata.getTime() >= bizrd.getDate("bizeffdate").getTime()) {
            String modelId = getPageCache().get("KEY_MODEL_ID");
            bizchangetypetext = OrgServiceHelper.getEnumTextByValue(bizrd.getString("changetype"),
                    Optional.ofNullable(modelId).map(model -> Long.valueOf(model)).orElseGet(() -> 0L));
        } else {

            if (result) {
                Calendar c = Calendar.getInstance();
                c.setTime(bizrd.getDate("bizeffdate"));
                int biz_y = c.get(Calendar.YEAR);
                // Drops the first two characters of the year number and parses the rest. Example:
                // for a year number of the form XX2025 with a disposal effective in 2023, 2025 is
                // greater than 2023, so the crossed-fiscal-year label is returned; for XX2023 the
                // "previously disposed" label is returned.
                int year = Integer.parseInt(yearnum.substring(2));
                if (year <= biz_y) {
                    bizchangetypetext = ResManager.loadKDString("以前期间已处置", "InvRelationSearchPlugin_31", "fi-bcm-formplugin", new Object[0]);
                } else {
                    bizchangetypetext = ResManager.loadKDString("处置且已跨财年", "InvRelationSearchPlugin_32", "fi-bcm-formplugin", new Object[0]);
                }
            } else {
                bizchangetypetext = ResManager.loadKDString("无变更", "InvRelationSearchPlugin_29", "fi-bcm-formplugin",  new Object[0]);
            }
        }
        return bizchangetypetext;
    }

    /**
     * True only for the liquidation disposal and same-control disposal change types, resolved for
     * the cached model, or model 0 when no model is cached.
     */
    private Boolean checkOrgbizchangetype(DynamicObject bizrd) {
        String modelId = getPageCache().get("KEY_MODEL_ID");
        String value = OrgServiceHelper.getEnumValueByValue(bizrd.getString("changetype"), Optional.ofNullable(modelId).map(model -> Long.valueOf(model)).orElseGet(() -> 0L));
        if (value != null) {
            if (value.equals(OrgBizChangeTypeEnum.liquidationDisposal.getValue()) || value.equals(OrgBizChangeTypeEnum.sameControlDisposal.getValue())) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Loads relations matching the current dimensions and the given extra filter, and strips the
     * "invalid in current period" suffix from loaded names. changeNameByFyandPeriod then applies
     * the suffix afresh. Example: "E01 name" followed by the suffix becomes "E01 name".
     */
    private DynamicObject[] getInvData(QFilter qf) {
        QFilter filter = getDimFilter(false);
        if (qf != null) {
            filter.and(qf);
        }
        QFilter[] qfs = {filter};
        DynamicObject[] collection = BusinessDataServiceHelper.load("bcm_invrelation",
                "id,shareholder,investeecompany,equvscale,confirmscale,invrelatype,minconfirmscale,isusedinvrule,isconfirmed,invelimtemplate", qfs);
        String msg = ResManager.loadKDString("(当前期间已失效)", "InvRelationSearchPlugin_56", "fi-bcm-formplugin", new Object[0]);
        Arrays.stream(collection).forEach(col -> {
            String shareholderName = col.getString("shareholder.name");
            String investeecompanyName = col.getString("investeecompany.name");
            if (!StringUtils.isEmpty(shareholderName) && shareholderName.contains(msg)) {
                col.set("shareholder.name", shareholderName.substring(0, shareholderName.indexOf(msg)));
            }
            if (!StringUtils.isEmpty(investeecompanyName) && investeecompanyName.contains(msg)) {
                col.set("investeecompany.name", investeecompanyName.substring(0, investeecompanyName.indexOf(msg)));
            }
        });
        return collection;
    }

    /**
     * Builds the model, scenario, year and period filter. With isQueryLastPeriod, years up to the
     * current one and periods before the current one are matched; in a first period (M_M01, M_Q1,
     * HF_HF1) no period condition is built, so that mode matches nothing. This page calls it only
     * with false, which matches the exact ids.
     */
    private QFilter getDimFilter(boolean isQueryLastPeriod) {
        String model = getPageCache().get("KEY_MODEL_ID");
        DynamicObject scenario = (DynamicObject) getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) getModel().getValue("year");
        DynamicObject period = (DynamicObject) getModel().getValue("period");
        QFilter filter = new QFilter("model", "=", LongUtil.toLong(model));
        QFilter scenari = null;
        QFilter qyear = null;
        QFilter qperiod = null;
        if (scenario != null) {
            scenari = new QFilter("scenario", "=", scenario.get("id"));
        }
        if (isQueryLastPeriod) {
            if (year != null) {
                qyear = new QFilter("year.number", "<=", year.getString("number"));
            }
            if (period != null && !period.getString("number").equals("M_M01")
                    && !period.getString("number").equals("M_Q1")
                    && !period.getString("number").equals("HF_HF1")) {
                qperiod = new QFilter("period.number", "<", period.getString("number"));
            }
        } else {
            if (year != null) {
                qyear = new QFilter("year", "=", year.get("id"));
            }
            if (period != null) {
                qperiod = new QFilter("period", "=", period.get("id"));
            }
        }
        filter.and(scenari).and(qyear).and(qperiod);
        // Match nothing when any dimension condition is missing
        if (scenari == null || qyear == null || qperiod == null) {
            filter.and("1", "!=", 1);
        }
        return filter;
    }

    /**
     * Collapses all eight relation panels, appends each loaded relation to the grid of its type,
     * then expands only the panels that received rows. Each counter is the next row index in its
     * grid, which requires the grids to be empty beforehand, as refreshBillList ensures.
     */
    private void genEntity(DynamicObject[] collection) {
        int indirect = 0;
        int direct = 0;
        int multi = 0;
        int min = 0;
        int samelevel = 0;
        int relatype1 = 0;
        int relatype2 = 0;
        int relatype3 = 0;
        AdvContainer advContainer1 = this.getControl("advconap1");
        AdvContainer advContainer2 = this.getControl("advconap2");
        AdvContainer advContainer3 = this.getControl("advconap3");
        AdvContainer advContainer4 = this.getControl("advconap4");
        AdvContainer advContainer5 = this.getControl("advconap5");
        AdvContainer advContainer6 = this.getControl("advconap6");
        AdvContainer advContainer7 = this.getControl("advconap7");
        AdvContainer advContainer8 = this.getControl("advconap8");
        advContainer1.setCollapse(true);
        advContainer2.setCollapse(true);
        advContainer3.setCollapse(true);
        advContainer4.setCollapse(true);
        advContainer5.setCollapse(true);
        advContainer6.setCollapse(true);
        advContainer7.setCollapse(true);
        advContainer8.setCollapse(true);
        for (DynamicObject dy : collection) {
            String invrelatype = dy.getString("invrelatype");
            if (InvRelaTypeEnum.INDirectRelaType.getType().equals(invrelatype)) {
                fillData(InvRelaTypeEnum.INDirectRelaType.getType(), dy, indirect++);
            } else if (InvRelaTypeEnum.DirectRelaType.getType().equals(invrelatype)) {
                fillData(InvRelaTypeEnum.DirectRelaType.getType(), dy, direct++);
            } else if (InvRelaTypeEnum.MultiRelaType.getType().equals(invrelatype)) {
                fillData(InvRelaTypeEnum.MultiRelaType.getType(), dy, multi++);
            } else if (InvRelaTypeEnum.MinRelaType.getType().equals(invrelatype)) {
                fillData(InvRelaTypeEnum.MinRelaType.getType(), dy, min++);
            } else if (InvRelaTypeEnum.SameLevelRelaType.getType().equals(invrelatype)) {
                fillData(InvRelaTypeEnum.SameLevelRelaType.getType(), dy, samelevel++);
            } else if (InvRelaTypeEnum.CustomRelaType1.getType().equals(invrelatype)) {
                fillData(InvRelaTypeEnum.CustomRelaType1.getType(), dy, relatype1++);
            } else if (InvRelaTypeEnum.CustomRelaType2.getType().equals(invrelatype)) {
                fillData(InvRelaTypeEnum.CustomRelaType2.getType(), dy, relatype2++);
            } else if (InvRelaTypeEnum.CustomRelaType3.getType().equals(invrelatype)) {
                fillData(InvRelaTypeEnum.CustomRelaType3.getType(), dy, relatype3++);
            }

        }
        if (indirect > 0) {
            advContainer1.setCollapse(false);
        }
        if (direct > 0) {
            advContainer2.setCollapse(false);
        }
        if (multi > 0) {
            advContainer3.setCollapse(false);
        }
        if (min > 0) {
            advContainer4.setCollapse(false);
        }
        if (samelevel > 0) {
            advContainer5.setCollapse(false);
        }
        if (relatype1 > 0) {
            advContainer6.setCollapse(false);
        }
        if (relatype2 > 0) {
            advContainer7.setCollapse(false);
        }
        if (relatype3 > 0) {
            advContainer8.setCollapse(false);
        }
        this.getView().updateView("entryentity1");
        this.getView().updateView("entryentity2");
        this.getView().updateView("entryentity3");
        this.getView().updateView("entryentity4");
        this.getView().updateView("entryentity5");
        this.getView().updateView("entryentity6");
        this.getView().updateView("entryentity7");
        this.getView().updateView("entryentity8");
    }

    /**
     * Appends one row to grid entryentityN and copies the relation reference, both members and the
     * percentages N stores. Custom types above 5 store confirmscale and show 100 minus it as the
     * min scale. The linked templates are looked up one by one: names are joined with commas and
     * ids written as "id;", and templates no longer found are skipped.
     */
    private void fillData(String entryKey, DynamicObject dy, int rowindex) {
        getModel().createNewEntryRow("entryentity" + entryKey);
        DynamicObject entryentity = getModel().getEntryRowEntity("entryentity" + entryKey, rowindex);
        int key = Integer.parseInt(entryKey);
        entryentity.set("invrelation" + entryKey, dy);
        entryentity.set("shareholder" + entryKey, dy.getDynamicObject("shareholder"));
        entryentity.set("investeecompany" + entryKey, dy.getDynamicObject("investeecompany"));
        if (key > 5) {
            entryentity.set("confirmscale" + entryKey, dy.getBigDecimal("confirmscale"));
            // Example: confirmscale 30 shows 70 in minconfirmscale.
            entryentity.set("minconfirmscale" + entryKey, BigDecimal.valueOf(100).subtract(dy.getBigDecimal("confirmscale")));
        } else {
            if (InvRelaTypeEnum.INDirectRelaType.getType().equals(entryKey) || InvRelaTypeEnum.MultiRelaType.getType().equals(entryKey)) {
                BigDecimal confirmscale = dy.getBigDecimal("confirmscale");
                entryentity.set("confirmscale" + entryKey, confirmscale);
                entryentity.set("minconfirmscale" + entryKey, dy.getBigDecimal("minconfirmscale"));
                entryentity.set("equvscale" + entryKey, dy.getBigDecimal("equvscale"));
            } else {
                if (InvRelaTypeEnum.DirectRelaType.getType().equals(entryKey)) {
                    boolean isusedinvrule = dy.getBoolean("isusedinvrule");
                    boolean isconfirmed = dy.getBoolean("isconfirmed");
                    entryentity.set("isusedinvrule"+2, isusedinvrule);
                    entryentity.set("isconfirmed"+2, isconfirmed);
                    entryentity.set("minconfirmscale" + entryKey, dy.getBigDecimal("minconfirmscale"));
                    entryentity.set("equvscale" + entryKey, dy.getBigDecimal("equvscale"));
                    entryentity.set("confirmscale" + entryKey, dy.getBigDecimal("confirmscale"));
                } else {
                    entryentity.set("equvscale" + entryKey, dy.getBigDecimal("equvscale"));
                    entryentity.set("minconfirmscale" + entryKey, dy.getBigDecimal("minconfirmscale"));
                }
            }
        }
        DynamicObjectCollection coll = dy.getDynamicObjectCollection("invelimtemplate");
        StringJoiner nameSb = new StringJoiner(",");
        StringBuilder idSb = new StringBuilder();
        if (coll.size() > 0) {
            coll.forEach(e -> {
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_invelimtemplatebase",
                        "name", new QFilter("id", "=", e.getLong("fbasedataid_id")).toArray());
                if (!ObjectUtils.isEmpty(dynamicObject)) {
                    nameSb.add(dynamicObject.getString("name"));
                    idSb.append(e.getLong("fbasedataid_id")).append(';');
                }
            });
        }
        entryentity.set("linktemptxt" + entryKey, nameSb.toString());
        entryentity.set("linktempid" + entryKey, idSb.toString());
    }

    /**
     * Builds the left tree from the non-leaf orgs of the model for the current dimensions; an
     * empty result clears the tree and the cached organization list.
     */
    private void buildLeftTree(Long modelid) {
        DynamicObjectCollection rootNodecollection = getTreeListORM(modelid);
        if (rootNodecollection == null || rootNodecollection.size() == 0) {
            TreeView tree = this.getControl("tree_org");
            tree.deleteAllNodes();
            getPageCache().remove("delOrgMenberPerm");
        } else {
            String showType = getPageCache().get("showorgtype");
            AbstractTreeNode<Object> root = null;
            root = new OrgTreeNode("root", ResManager.loadKDString("全部", "InvRelationSearchPlugin_30", "fi-bcm-formplugin", new Object[0]));
            root = TreeBuilder.getOrgCslTree(rootNodecollection, showType, false);
            root = (OrgTreeNode) TreeBuilder.setOpen(root);
            root.SetIsOpened(true);
            initTree(root);
        }
    }

    /**
     * Shows the tree, focuses the node chosen by findCacheNode and stores its id as nodeSelected,
     * expands the ancestors of the history nodes, and caches the tree model for recalculation. A
     * root without children returns before any node is selected or cached.
     */
    private void initTree(AbstractTreeNode<Object> root) {
        TreeView tree = this.getControl("tree_org");
        if (root != null) {
            TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel(root);
            treemodel.buildEntryTree(tree);
            if (root.getChildren() == null) {
                return;
            }
            TreeNode selectnode = findCacheNode(root);
            tree.focusNode(selectnode);
            getPageCache().put("nodeSelected", selectnode.getId());
            expandAllSelected(treemodel, tree);
            treemodel.ache2page(this.getPageCache(), "cache_treeentity");
        }
    }

    /**
     * Chooses the node to focus. A pending parent-page org wins, once. Next comes the last history
     * entry, or, with no history, the org remembered for the user by GuidePageUtils. That id is
     * searched breadth-first from the root; if it equals the root or is not found, the root is
     * used with parent "0".
     */
    private TreeNode findCacheNode(AbstractTreeNode<Object> root) {
        DynamicObject org = this.getParentPageOrg();
        if (org != null) {
            return new TreeNode(
                    org.getString("parent"), org.getString("id"), org.getString("name"));
        }
        String selectnode = GuidePageUtils.getUserSelectOrg(this.getView(), this.getUserId(), this.getModelId(), true, false);
        if (getPageCache().get("selectorgs") != null) {
            List<String> selects = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("selectorgs"));
            selectnode = selects.get(selects.size() - 1);
        }
        if (selectnode != null && !selectnode.equals(root.getId())) {
            Queue<ITreeNode<Object>> queue = new LinkedList<>();
            queue.add(root);
            while (!queue.isEmpty()) {
                ITreeNode<Object> node = queue.poll();
                if (node.getId().equals(selectnode)) {
                    return new TreeNode(
                            node.getParent().getId(), node.getId(), "");
                }
                List<ITreeNode<Object>> children = node.getChildren();
                if (children.size() != 0) {
                    for (ITreeNode<Object> child : children) {
                        queue.add(child);
                    }
                }
            }
        }
        return new TreeNode("0", root.getId(), root.getName());
    }

    /**
     * Reads and removes the "parentOrg" key, so later rebuilds fall back to the selection history.
     */
    private DynamicObject getParentPageOrg() {
        String orgid = getPageCache().get("parentOrg");
        if (orgid == null) return null;
        getPageCache().remove("parentOrg");
        QFilter qf = new QFilter("id", "=", LongUtil.toLong(orgid));
        return QueryServiceHelper.queryOne("bcm_entitymembertree", "id,name,number,parent", qf.toArray());
    }

    /**
     * Returns the tree's non-leaf orgs when all four header values are set, or null otherwise.
     * delOrgMenberPerm is applied to the rows, and their ids are cached as "delOrgMenberPerm" for
     * the export filter. When the result is empty, the previously cached list is left as it was.
     */
    private DynamicObjectCollection getTreeListORM(Long modelid){
        if(!checkValue()){
            return null;
        }
        DynamicObjectCollection doc = null;
        if (this.getModel().getValue("year") != null && this.getModel().getValue("period") != null) {
            QFBuilder builder = new QFBuilder();
            builder.add("isleaf", "!=", true);

            doc = getCustomOrgDynamicObjectCollection(modelid,builder);
            if (doc != null) {
                delOrgMenberPerm(doc, modelid);
                if (doc.size() > 0) {
                    this.getPageCache().put("delOrgMenberPerm", ObjectSerialUtil.toByteSerialized(toList(doc, "id")));
                }
            }else {
                this.getPageCache().remove("delOrgMenberPerm");
            }
        } else {
            this.getPageCache().remove("delOrgMenberPerm");
        }
        return doc;
    }

    public String getModelIdCache(){
        return getPageCache().get("KEY_MODEL_ID");
    }

    /**
     * Collects the named property of each row as a string, in row order.
     */
    private List<String> toList(DynamicObjectCollection docs, String param){
        List<String> temp = new ArrayList<>(10);
        for (DynamicObject doc : docs) {
            temp.add(doc.getString(param));
        }
        return temp;
    }

    /**
     * Expands the tree path to every node in the selection history plus the current node. For each
     * node found in the model it walks up through parent ids and expands each ancestor until the
     * root's id is reached. Nodes not found, and the root itself, are skipped.
     */
    private void expandAllSelected(TreeModel<AbstractTreeNode<Object>> treemodel, TreeView treeView) {
        List<String> selects = new ArrayList<>(10);
        if (getPageCache().get("selectorgs") != null) {
            selects = (List<String>)ObjectSerialUtil.deSerializedBytes(getPageCache().get("selectorgs"));
        }
        if (!StringUtil.isEmptyString(getPageCache().get("nodeSelected"))) {
            selects.add(getPageCache().get("nodeSelected"));
        }
        OrgTreeNode root = (OrgTreeNode) treemodel.getRoot();
        for (String nodeid : selects) {
            OrgTreeNode node = (OrgTreeNode) treemodel.searchByNodeId(nodeid);
            String parentid;
            if (node != null && node.getId() != null && !node.getId().equals(root.getId())) {
                for (parentid = node.getParent().getId(); !parentid.equals(root.getId()); parentid = node.getParent().getId()) {
                    treeView.expand(parentid);
                    node = (OrgTreeNode) node.getParent();
                }
            }
        }
    }

    /**
     * Codes carried by ValidateException; they match the literal codes thrown in dataValidator and
     * DBOrgMissCheck.
     */
    static class ValidateCode{

        public static final int UNIQUE = 1;
        public static final int DATA_CHANGED = 2;
        public static final int INDEPENDENT = 3;
        public static final int ORG_NOT_FOUND = 4;
        public static final int NULL_ROW = 5;
    }
}
