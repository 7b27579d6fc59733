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

public class InvRelationSearchPlugin extends AbstractInvShareBasePlugin implements BeforeF7SelectListener, TabSelectListener, TreeNodeClickListener, IRefreshList, RowClickEventListener {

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

    private static final String CHECK_TYPE_FOR_DELETE = "处置且已跨财年";

    private static final String SYSTEM_TYPE = "fi-bcm-formplugin";


    private String getMsgUnique() {
        return ResManager.loadKDString("请检查投资单位+被投资单位组合是否唯一！", "InvRelationSearchPlugin_33", SYSTEM_TYPE,
                new Object[0]);
    }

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
     * Config is reloaded only when a model is set; the list is rebuilt either way.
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

    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        // Scenario, year and period F7s allow only leaf members.
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        this.getView().addCustomControls(new String[]{"shareholder6", "shareholder7", "shareholder8", "shareholder1",
                "shareholder2", "shareholder3", "shareholder4", "shareholder5"});
        this.initSingleMemberF7(map);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), MODEL);
        // Without a model nothing else is initialised, including button visibility.
        if (StringUtils.isEmpty(modelId)) {
            return;
        }
        this.getModel().setValue(MODEL, modelId);
        this.refreshBillByUserSelect(dimKeys, false);
        this.initParentParam();
        String orgid = (String) this.getFormCustomParam("orgId");
        if (orgid != null) {
            this.getPageCache().put(PARENT_ORG, orgid);
        }
        // A model id passed by the opening form takes precedence over the user-selected one for
        // the scheme, cache, config and tree below.
        String pModelid = (String) this.getFormCustomParam("modelId");
        if (pModelid != null) {
            modelId = pModelid;
        }
        this.initCslschemeValue(modelId, false);
        this.getPageCache().put("KEY_MODEL_ID", modelId);
        if (!StringUtils.isEmpty(modelId)) {
            this.initConfig(modelId);
            this.refreshTree(modelId);
            if (orgid == null) {
                orgid = this.getPageCache().get("nodeSelected");
            }
            // Starts as a filter that never matches ("1" != 1), so the list stays empty unless an
            // org is known from the form parameter or the cached tree node.
            QFilter qf = new QFilter("1", "!=", 1);
            if (orgid != null) {
                // A non-empty org id is mapped through getEntityBaseMemberId before filtering on
                // orgunit; an empty string is passed through as-is rather than parsed, since
                // Long.parseLong would throw on it.
                qf = new QFilter("orgunit", "=", StringUtils.isNotEmpty(orgid)
                        ? Long.valueOf(getEntityBaseMemberId(Long.valueOf(Long.parseLong(orgid))))
                        : orgid);
            }
            this.refreshBillList(qf);
            this.setFilter();
        } else {
            // Reached only when the "modelId" custom parameter is an empty string, because an
            // empty user-selected model already returned above.
            getView().setEnable(false, new String[]{"copymergestruct"});
        }
        checkGradeOrgScheme();
        // Buttons are shown only for an org the user can both read and write; with no org,
        // visibility is left as it was.
        if (!StringUtil.isEmptyString(orgid)) {
            if (checkOrgMemberIsReadWrite(orgid) && !checkOrgMemberIsOnlyRead(orgid)) {
                setBtnVisible(true);
            } else {
                setBtnVisible(false);
            }
        }
        // Clears the dirty flag set by the value changes above, so the first tree click does not
        // prompt about unsaved data.
        setDataChanged(false);
        // Exactly one of the two toolbars is visible, depending on isHwApp.
        getView().setVisible(ConfigServiceHelper.isHwApp(), new String[]{"bar_invrelation"});
        getView().setVisible(!ConfigServiceHelper.isHwApp(), new String[]{"set_invrelation"});
        if (BlackListUtils.hasFeatureInCm("CMCSTE")) {
            getView().setVisible(false, new String[]{MERGE_FIELD});
        }
    }

    /**
     * Only parameters supplied by the opening form overwrite the header fields; missing ones keep
     * the user-selection values.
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

    /**
     * Keys with no control on this form are skipped, so the same key list works across layouts.
     */
    private void addBeforeF7SelectListeners(String... keys) {
        Arrays.stream(keys).filter(p -> this.getView().getControl(p) != null).forEach(p -> ((BasedataEdit) this.getView().getControl(p)).addBeforeF7SelectListener(this));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String key = beforeF7SelectEvent.getProperty().getName();
        // Investee F7: limited to the current model, the consolidation scheme, non-exchange-rate
        // members and members the user is not denied.
        if (key.startsWith("investeecompany")) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl(this.getModelSign())).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(10);
            }
            qFilterList.add(new QFilter(MODEL, "=", Long.valueOf(getModelId())));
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
            Set<Long> perm = getPerm();
            // "not in" is added only when something is denied, so an empty set leaves the list
            // unrestricted.
            if (!perm.isEmpty()) qFilterList.add(new QFilter("id","not in", perm));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        } else if (key.equals("mergemethod")) {
            List<QFilter> qFilterList = new ArrayList<>(10);
            qFilterList.add(new QFilter(MODEL, "=", Long.valueOf(getModelId())));
            // Merge method F7 offers only leaf members of the current model.
            qFilterList.add(new QFilter("isleaf", "=", true));
            beforeF7SelectEvent.setCustomQFilters(qFilterList);
        }
    }

    /**
     * Returns ids of entity members whose permission entry is the NO type. Model managers always
     * get an empty set, so nothing is excluded for them.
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
     * A node without read/write permission is still cached as selected, but the list is cleared
     * with a never-true filter and editing is hidden.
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
           DynamicObjectCollection org = QueryServiceHelper.query("bcm_entitymembertree",
                "cslscheme", new QFBuilder("id", "=", Long.valueOf(selectedNodeId)).toArray());

         // Cached for the investee F7, which uses it when the form has no scheme value.
         if(!org.isEmpty()){
             getPageCache().put("selectorg_cslscheme", ((DynamicObject) org.get(0)).getString("cslscheme"));
         }

        // focus returns false only when there are unsaved changes and a different node was
        // clicked; the user is then asked to confirm via the "treeNodeClickTip" callback.
        if (this.focus(selectedNodeId)) {
            return;
        }
            this.getView().showConfirm(ResManager.loadKDString("有未保存的数据，是否继续操作",
                    "InvRelationSearchPlugin_6", SYSTEM_TYPE, new Object[0]), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("treeNodeClickTip", this));
            this.getPageCache().put("isModelChange", "1");
    }

    /**
     * The new node is written to the cache before the comparison, so the cached node has already
     * changed even when the confirm dialog is shown.
     */
    private boolean focus(String selectedNodeId) {
        String oldNodeId = this.getPageCache().get("nodeSelected");
        this.getPageCache().put("nodeSelected", selectedNodeId);
        // A blank node refreshes by tab key and counts as handled, skipping the permission and
        // dirty checks.
        if (StringUtils.isBlank(selectedNodeId)) {
            this.refreshBillListByTabKey(selectedNodeId);
            return true;
        }
        if (checkOrgMemberIsOnlyRead(selectedNodeId)) {
            UserSelectServiceHelper.setEntity(getUserId(), getModelId(), selectedNodeId);
            setBtnVisible(false);
        } else {
            setBtnVisible(true);
        }
        if ((this.getDataChanged() || this.getModel().getDataChanged()) && !selectedNodeId.equals(oldNodeId)) {
            return false;
        }
        this.gotoNode();
        return true;
    }

    /**
     * Toggles the save, import/export and per-entry add/delete/link buttons for all eight entries,
     * and enables or disables the advconap panels to match.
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
     * Builds the custom shareholder1 to shareholder8 controls registered in initialize. Splitting
     * "shareholder3" on "shareholder" gives ["", "3"], so the control binds to entry
     * "entryentity3".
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
            // Allowed members: anything under ICOEntity, or members under ICEntity whose number
            // matches a non-shared entity member of the model. ICNone is always excluded.
            QFilter qFilter1 = new QFilter("longnumber", "like", "InternalCompany!ICTotal!ICOEntity!%");
            QFilter qFilter2 = new QFilter(NUMBER, "in", getOrgLeafBaseMemberNumbers());
            qFilter2.and("longnumber", "like", "InternalCompany!ICTotal!ICEntity!%");
            qFilter1.or(qFilter2);
            bsEdit.setQFilter(new QFilter(MODEL, "=", Long.valueOf(getModelId())));
            bsEdit.getQFilters().add(new QFilter(NUMBER, "!=", "ICNone"));
            bsEdit.getQFilters().add(qFilter1);
            Map<String, Object> number = new HashMap<>(16);
            bsEdit.setCustomData(number);
            e.setControl(bsEdit);
        }
    }

    /**
     * Numbers of the model's entity members whose storage type is not SHARE; the set is empty if
     * the model has none.
     */
    private Set<String> getOrgLeafBaseMemberNumbers() {
        QFBuilder qfBuilder = new QFBuilder(MODEL, "=", Long.valueOf(getModelId()));
        qfBuilder.and("storagetype", "!=", StorageTypeEnum.SHARE);
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_entitymembertree", NUMBER, qfBuilder.toArray());
        Set<String> numbers = Sets.newHashSet();
        for (DynamicObject dy : doc) {
            numbers.add(dy.getString(NUMBER));
        }
        return numbers;
    }


}
