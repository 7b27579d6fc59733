package kd.fi.bcm.formplugin.dimension;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.predimensionhelper.PreDimensionUtil;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.HWModelParamUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.HWModelTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.dimension.systemintroduction.IntroductionContext;

/**
 * Toolbar, tree and list handler for the dimension member page. Most actions read the selected
 * dimension and member entity from the page cache, so they depend on a dimension having been
 * clicked first.
 */
public class DimensionDisplayList extends AbstractBaseFormPlugin
    implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, TreeNodeQueryListener, SelectRowsEventListener {
    private final static WatchLogger log = BcmLogFactory.getWatchLogInstance(DimensionDisplayList.class);
    /**
     * Page cache key that holds the selected dimension id; isICEntityDimension parses it with
     * Long.valueOf.
     */
    protected static String dimensionCacheKey = "select";
    /**
     * Page cache key that holds the member entity name of the selected dimension, such as
     * "bcm_entitymembertree".
     */
    protected static String memberformCacheKey = "memberformCache";

    /**
     * Member entities that allow Excel import. barimportcc also accepts "bcm_icmembertree" and
     * "bcm_structofextend", which are not in this list.
     */
    private static final List<String> importSupportedList = Arrays.asList(
        "bcm_entitymembertree",
        "bcm_accountmembertree",
        "bcm_changetypemembertree",
        "bcm_userdefinedmembertree",
        "bcm_currencymembertree",
        "bcm_audittrialmembertree",
        "bcm_scenemembertree"
    );

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Every action is blocked when no model is loaded. An empty id and "0" both count as no
        // model.
        if (StringUtils.isEmpty(this.getPageCache().get("KEY_MODEL_ID")) || this.getPageCache().get("KEY_MODEL_ID").equals("0")) {
            this.getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
            return;
        }
        // System import, EG import, cut, paste and import must pass checkCslSchemeOp for the
        // current entity and clicked scheme node before the selection check or any action runs.
        if (Arrays.asList("baritemsysimp", "baritemegimp", "baritemcut", "baritempaste", "barimportcc").contains(key)) {// 系统导入、EG导入、剪切、粘贴
            String entityNumber = getPageCache().get(memberformCacheKey);
            String cslSchemeId = this.getPageCache().get("csltreenodeclick");
            if (!checkCslSchemeOp(entityNumber, cslSchemeId, null)) {
                return;
            }
        }
        List<Long> selectMembers = this.getSelectMembers();
        // Keys outside noControlButtons go through the selection check, and a true result stops
        // the click.
        if (!this.noControlButtons.contains(key) && checkSelectMember(selectMembers, key)) {
            return;
        }

        Boolean isLG = false;
        Boolean isFin = false;
        String dimensionNum = null;
        String errMsg = null;
        Map<String, Object> param = new HashMap<>();
        // The sync inputs are prepared before the switch because the "syncmember" case reads isLG,
        // isFin and param. The dimension comes from the tree's focus node, not from the page
        // cache.
        if ("syncmember".equals(key)) {
            DynamicObject model = (DynamicObject)this.getModel().getValue("model");
            String modelType = HWModelParamUtil.getModelType(model.getLong("id"));
            isLG = modelType.equals(HWModelTypeEnum.LG.getNumber());
            isFin = modelType.equals(HWModelTypeEnum.FIN.getNumber());
            TreeView tv = getControl("treeviewap");
            String dimensionKeyID = tv.getTreeState().getFocusNode().get("id").toString();
            DynamicObject dimension = BusinessDataServiceHelper.loadSingle(dimensionKeyID,
                "bcm_dimension");
            dimensionNum = dimension.getString("number");
            param.put("model", ((DynamicObject)this.getModel().getValue("model")).getString("shownumber"));
            param.put("dimension", dimensionNum);
        }

        switch (key) {
            case "baritemaddsub":// 新增子集
            case "baritemaddlevel": {// 添加同级
                this.addNew(key);
                break;
            }
            case "baritemdel": {// 删除
                this.deleteMember(true);
                break;
            }
            case "baritemaddscheme": { // 添加组织视图或币种换算
                this.addScheme();
                break;
            }
            case "baritemrefresh": {// 刷新
                this.baritemrefresh();
                // The add buttons are re-enabled after a refresh unless the table page is showing.
                if (!"show_table".equals(this.getPageCache().get("pageItem"))) {
                    this.getView().setEnable(true, "baritemaddsub", "baritemaddlevel");
                }
                break;
            }
            case "definedproperty": {// 自定义属性设置
                this.definedproperty();
                break;
            }
            case "baritemsysimp": {// 系统导入
                if (checkIsRate()) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("汇率组织视图不支持系统导入。", "DimensionDisplayList_15", "fi-bcm-formplugin"));
                    break;
                }
                this.systemImport();
                break;
            }
            case "newenumtype": {// 添加枚举
                this.enumEvent();
                break;
            }
            case "baritemcut":
            case "baritempaste":// 剪切和粘贴
                this.memberCutAndPaste(key);
                break;
            case "baritemdowm":
            case "baritemup": {// 上移和下移
                this.downAndUpMember(key);
                break;
            }
            case "baritemaddshare": {// 引用成员共享
                this.addShare();
                break;
            }
            case "datapermission": {// 数据权限
                this.showMemberPermView();
                break;
            }
            case "barimportcc": {// 导入
                if (checkIsRate()) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("汇率组织视图不支持导入。", "DimensionDisplayList_16", "fi-bcm-formplugin"));
                    break;
                }
                this.barimportcc();
                break;
            }
            case "barsycn": {// 维度同步
                sychDimMember();
                break;
            }
            case "barexportcc": {// 导出
                if (checkIsRate()) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("汇率组织视图不支持导出。", "DimensionDisplayList_17", "fi-bcm-formplugin"));
                    break;
                }
                this.barexportcc();
                break;
            }
            case "barorgview": {// 组织视图
                dimensionOrgView();
                break;
            }
            case "baraccview": {// 科目视图
                dimensionAccView();
                break;
            }
            case "baritembatchupdate": {// 批量修改
                jumpToBatchUpdatePage();
                break;
            }
            case "barsycnbymember": {// 动态计算同步
                DynamicObject dim = getSelectDimensionDynamicObject();
                String dimmun = null;
                if (dim != null) {
                    dimmun = dim.getString("number");
                }
                String cmkey = "barsycnbymember";
                DynamicObject memobject;
                // For the intercompany dimension the member comes straight from the bill list, and
                // exactly one row must be selected.
                if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimmun)) {
                    BillList billList = getControl("billlistap");
                    ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                    if (selectedRows.size() != 1) {
                        this.getView().showTipNotification(
                            ResManager.loadKDString("请选择单个节点。", "DimensionDisplayList_18", "fi-bcm-formplugin"));
                        return;
                    }
                    memobject = BusinessDataServiceHelper.loadSingle(selectedRows.get(0).getPrimaryKeyValue(),
                        DimEntityNumEnum.getEntieyNumByNumber(dim.getString("number")), "isleaf,name,number");
                } else {
                    // 获取当前选中维值
                    DynamicObject member = getSelectMember();
                    // With no selected member the id 0 is loaded. Any runtime failure of this load
                    // becomes the "select a member" error and ends the click without a confirm.
                    try {
                        memobject = BusinessDataServiceHelper.loadSingle(member != null ? member.getLong("id") : 0L,
                            DimEntityNumEnum.getEntieyNumByNumber(dim != null ? dim.getString("number") : null),
                            "isleaf,name,number");
                    } catch (RuntimeException r) {
                        String message = ResManager.loadKDString("未查询到成员信息，请选择具体成员！",
                            "DimensionDisplayList_186", "fi-bcm-formplugin");
                        this.getView().showErrorNotification(message);
                        return;
                    }
                }
                // The callback key tells the confirm handler whether the member is a leaf. If
                // nothing was loaded, the key stays "barsycnbymember".
                if (memobject != null) {
                    if (memobject.getBoolean("isleaf")) {
                        cmkey = "barsycnbymemberleaf";
                    } else {
                        cmkey = "barsycnbymember";
                    }
                }
                // The member is shown as number|name, for example "A01|Head office". With no
                // member loaded it reads "null|null".
                String msg = String.format(
                    ResManager.loadKDString("是否同步 %1$s 的动态计算?", "DimensionDisplayList_19", "fi-bcm-formplugin"),
                    (memobject != null ? memobject.getString("number") : null) + "|" + (memobject != null ? memobject.getString(
                        "name") : null));
                this.getView()
                    .showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Wait, new ConfirmCallBackListener(cmkey, this));
                break;
            }
            case "syncmember": {
                // Only LG and FIN models can sync members, and any other model type throws.
                if (isLG || isFin) {
                    // noinspection unchecked
                    errMsg = sysMainMember(isFin, isLG, param);
                    // A non-empty result means the sync partly failed. The failure is logged with
                    // no success message, and the members are refreshed in both cases.
                    if (StringUtils.isNotEmpty(errMsg)) {
                        String log = ResManager.loadKDString("同步成员部分失败", "DimensionDisplayList_21",
                            "fi-bcm-formplugin");
                        OperationLogUtil.writeOperationLog(getView(), getOperationCreateandmodify(), log,
                            getModelId());
                    } else {
                        this.getView().showMessage(
                            ResManager.loadKDString("同步完成", "DimensionDisplayList_22", "fi-bcm-formplugin"));
                        String log = ResManager.loadKDString("同步成员成功", "DimensionDisplayList_23",
                            "fi-bcm-formplugin");
                        OperationLogUtil.writeOperationLog(getView(), getOperationCreateandmodify(), log,
                            getModelId());
                    }
                    refreshMembers();
                } else {
                    throw new KDBizException(
                        ResManager.loadKDString("当前体系不支持该操作。", "DimensionDisplayList_20", "fi-bcm-formplugin"));
                }
                if (StringUtils.isNotEmpty(errMsg)) {
                    // The popup gets at most 10,000 characters, so a 12,000-character error list
                    // shows only its first 10,000.
                    if (errMsg.length() > 10000) {
                        errMsg = errMsg.substring(0, 10000);
                    }
                    FormShowParameter parameter = new FormShowParameter();
                    parameter.setFormId("bcm_popup_windows");
                    parameter.getOpenStyle().setShowType(ShowType.Modal);
                    parameter.setCustomParam("info", errMsg);
                    this.getView().showForm(parameter);
                }
                break;
            }
            case "introducesynchro": {//导入同步
                // The key is stored before the import runs. The list is then refreshed whether or
                // not a dimension was selected.
                this.getPageCache().put("introducesynchro", key);
                this.introduceSynchro();
                this.baritemrefresh();
            }
            break;
            case "lastImportView": {
                showLastImportView();
                break;
            }
            case "showconfig": {
                openShowConfig();
                break;
            }
            case "adddifprocess":{
                PreDimensionUtil.createDifProcess(this.getView(), this.getModelId());
                this.refreshMembers();
                break;
            }


            case "addadjust":{
                //增加调整期按钮点击后
                addAdjustPeriod();
                break;
            }
            default:
        }
    }


    private void showMemberlist() {
    }

    /**
     * 打开最近导入成功查询界面
     */
    private void showLastImportView() {
        IFormView parentView = this.getView();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("dimensionId", getPageCache().get(dimensionCacheKey));
        parameter.setCustomParam("modelId", String.valueOf(this.getModelId()));
        parameter.setCustomParam("entityName", getPageCache().get(memberformCacheKey));
        parameter.setFormId("bcm_lastdimcomplist");
        parameter.setParentFormId(parentView.getFormShowParameter().getFormId());
        parameter.setParentPageId(parentView.getPageId());
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parentView.showForm(parameter);

        // The lookup is logged as successful right after the form is opened.
        writeLog(OpItemEnum.LASTIMPORTVIEW.getName(),
            OpItemEnum.LASTIMPORTVIEW.getName() + OpItemEnum.LOOKUP.getName() + ResultStatusEnum.SUCCESS.getName());
    }

    /**
     * 导入同步
     */
    private void introduceSynchro() {
        DynamicObject dim = getSelectDimensionDynamicObject();
        if (dim != null) {
            String entityName = DimEntityNumEnum.getEntieyNumByNumber(dim.getString("number"));
            IntroductionContext introductionContext = new IntroductionContext(dim.getLong("id"), entityName, this.getModelId());
            introductionContext.doIntroduction();
            //组织视图缓存更新
            String modelNumber = MemberReader.findModelNumberById(this.getModelId());
            // The OLAP member cache for the model and the cached dimension number is cleared after
            // the import, so later reads see the imported members.
            OlapServiceHelper.clearDimMemberCache(modelNumber, this.getPageCache().get("dimensionNum"));
            this.getView().showSuccessNotification(ResManager.loadKDString("同步更新完成。", "DimensionDisplayList_27", "fi-bcm-formplugin"));
        }
    }

    /**
     * The branch order matters. Account goes to addAccountMember under FIN and to createAndUpdate
     * under LG. Entity and Currency use the same call for both model types. Any other dimension
     * throws, so null is returned only when the service itself returns null. Dimension numbers are
     * compared case-sensitively.
     */
    private String sysMainMember(Boolean isFin, Boolean isLG, Map param) {
        //调用IServie服务，根据不同的维度来进行同步
        String dimensionNum = (String)param.get("dimension");
        String errMsg = null;
        if (dimensionNum.equals("Entity")) {// 同步公司实体
            errMsg = (String)DispatchServiceHelper.invokeBizService("fi", "bcm", "DimenMemberSyncMsService",
                "syncEntityMember", new Object[] {param});
        } else if (dimensionNum.equals("Currency")) {
            errMsg = (String)DispatchServiceHelper.invokeBizService("fi", "bcm", "DimenMemberSyncMsService",
                "addCurrencyMember", new Object[] {param});
        } else if (dimensionNum.equals("Account") && isFin) {
            errMsg = (String)DispatchServiceHelper.invokeBizService("fi", "bcm", "DimenMemberSyncMsService",
                "addAccountMember", new Object[] {param});
        } else if (isLG && Arrays.asList("Account", "Custom1").contains(dimensionNum)) {
            errMsg = (String)DispatchServiceHelper.invokeBizService("fi", "bcm", "DimenMemberSyncMsService",
                "createAndUpdate", new Object[] {param});
        } else {
            throw new KDBizException(
                ResManager.loadKDString("当前维度不支持该操作。", "DimensionDisplayList_28", "fi-bcm-formplugin"));
        }
        return errMsg;
    }

    /**
     * True only when the clicked scheme node is the model's "DefaultRateScheme" and either no
     * dimension or Entity is selected. A missing scheme or an unclicked node gives false.
     */
    private boolean checkIsRate() {
        DynamicObject selectDimensionDynamicObject = this.getSelectDimensionDynamicObject();
        if (selectDimensionDynamicObject == null || "Entity".equals(selectDimensionDynamicObject.getString("number"))) {
            String cslSchemeId = this.getPageCache().get("csltreenodeclick");
            QFilter qf = new QFilter("number", "=", "DefaultRateScheme").and("model", "in", this.getModelId());
            DynamicObject dy = QueryServiceHelper.queryOne("bcm_cslscheme", "id,model,number", new QFilter[] {qf});
            if (dy != null && cslSchemeId != null) {
                return dy.getString("id").equals(cslSchemeId);
            }
        }
        return false;
    }


    /**
     * 批量修改页面入口
     */
    private void jumpToBatchUpdatePage() {
        FormShowParameter formShowParameter = new FormShowParameter();

        Map<String, Object> paramsMap = buildParamsMap();
        formShowParameter.setCustomParams(paramsMap);

        formShowParameter.setFormId("eb_memberbatchmodify");
        formShowParameter.setCaption(ResManager.loadKDString("批量修改", "DimensionDisplayList_29", "fi-bcm-formplugin"));
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(formShowParameter);
    }

    private Map<String, Object> buildParamsMap() {
        Map<String, Object> paramsMap = new HashMap<>();
        // The model id is passed as a String, so a missing value becomes "null" rather than being
        // left out.
        paramsMap.put("KEY_MODEL_ID", String.valueOf(this.getModel().getValue("model_id")));

        String dimensionId = this.getPageCache().get(dimensionCacheKey);
        // focusNodeId is added only when a dimension id is cached.
        if (dimensionId != null) {
            paramsMap.put("focusNodeId", dimensionId);
        }
        return paramsMap;
    }

    /**
     * 判断当前选中维度是否为往来组织维度
     */
    private boolean isICEntityDimension() {
        String dimensionID = getPageCache().get(dimensionCacheKey);
        //未选中维度时提示并返回false
        if (null == dimensionID || dimensionID.isEmpty()) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin"));
            return false;
        }
        //查询维度编码
        QFilter fdimenId = new QFilter("id", "=", Long.valueOf(dimensionID));
        QFilter[] filters = new QFilter[] {fdimenId};
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_dimension", "number", filters);
        if (dy != null) {
            String dimNum = dy.getString("number");
            if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNum)) {
                return true;
            }
        }
        return false;
    }

    //导入
    private void barimportcc() {
        // 唤起欲导入维度的excel模版导入窗口
        String entityName = this.getPageCache().get(memberformCacheKey);
        // Without a cached member entity there is nothing to import.
        if (entityName == null || entityName.isEmpty()) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请选择维度", "DimensionDisplayList_32", "fi-bcm-formplugin"));
            return;
        }
        if (importSupportedList.contains(entityName)) {
            this.invokeOperation();
        } else if (entityName.equals("bcm_icmembertree") || entityName.equals("bcm_structofextend")) {
            this.invokeOperation();
        } else {
            this.getView()
                .showTipNotification(ResManager.loadKDString("当前维度不支持导入。", "DimensionDisplayList_34", "fi-bcm-formplugin"));
        }
    }

    /**
     * 导出
     */
    private void barexportcc() {
        String entityName = this.getPageCache().get(memberformCacheKey);
        if (entityName == null || entityName.isEmpty()) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请选择维度", "DimensionDisplayList_32", "fi-bcm-formplugin"));
            return;
        }

        TreeView treeView = this.getControl("treeviewap");
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        // The intercompany tree exports even without a focus node, and every other entity needs
        // one.
        if (entityName.equals("bcm_icmembertree") || !StringUtils.isEmpty(focusNodeId)) {
            // 仅自定义维度按选中节点导出
            if (!entityName.equals("bcm_userdefinedmembertree")) {
                focusNodeId = null;
            }
            exportData(entityName, focusNodeId);
        } else {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请选择报表维度。", "DimensionDisplayList_35", "fi-bcm-formplugin"),
                    3000);
        }
    }
}
