package kd.fi.bcm.formplugin.dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.AccountMemberUtil;
import kd.fi.bcm.business.serviceHelper.CslSchemeServiceHelper;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.util.ModelUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.dimension.action.DimemberBaseAction;
import kd.fi.bcm.formplugin.dimension.factory.DimensionFactory;

/**
 * Form plugin for the dimension member list. It checks whether members can be added or deleted and
 * opens the member form.
 */
public class DimensionDisplayList extends AbstractBaseFormPlugin implements BeforeF7SelectListener, ClickListener,
        HyperLinkClickListener, TreeNodeQueryListener,SelectRowsEventListener {
    /**
     * Page cache and callback keys. The dimension key holds the selected dimension id, and the
     * member form key holds the member entity number.
     */
    protected static String dimenMemRefreshKey = "memresearch";
    protected static String dimensionCacheKey = "select";
    protected static String memberformCacheKey = "memberformCache";

    private boolean inveLimTemplateRef(Set<String> list,String entityNum,String modelId){
        Map<String,String> dimKeys = new HashMap<>(16);
        dimKeys.put("Account","account");
        dimKeys.put("ChangeType","changetype");
        dimKeys.put("DataSort","datasource");
        dimKeys.put("MultiGAAP","multigaap");
        dimKeys.put("AuditTrail","audittrail");
        Map<String,String> userdefineMap2Nums = new HashMap<>();
        userdefineMap2Nums.put("dim1","userdefine1");
        userdefineMap2Nums.put("dim2","userdefine2");
        userdefineMap2Nums.put("dim3","userdefine3");
        userdefineMap2Nums.put("dim4","userdefine4");
        userdefineMap2Nums.put("dim5","userdefine5");
        userdefineMap2Nums.put("dim6","userdefine6");
        List<String> userDefineds = DimensionServiceHelper.getUserDefineDimensionNumListByModel(this.getModelId());
        Map<String, String> numMapped = DimensionServiceHelper.getDimensionNumMapped(this.getModelId());
        // Each user-defined dimension number is mapped through its internal dimN slot to its
        // userdefineN column. A dimension with no mapped slot gets a null column and is treated as
        // unreferenced.
        for (int i = 1; i <= userDefineds.size(); i++) {
            String userDefinedNumber = userDefineds.get(i - 1);
            dimKeys.put(userDefinedNumber, userdefineMap2Nums.get(numMapped.get(userDefinedNumber)));
        }
        // A dimension with no column in the template entry can never be referenced by an
        // elimination template.
        if(dimKeys.get(entityNum) == null){
            return false;
        }else {
            QFBuilder range = new QFBuilder();
            range.and("model","=",LongUtil.toLong(modelId));
            // Matches any template entry of this model whose column for the dimension holds one of
            // the given member ids.
            range.and("invelimtplentry." + dimKeys.get(entityNum),"in",ConvertUtil.convertListToLong(list));
            return QueryServiceHelper.exists("bcm_invelimtemplate",range.toArray()) ? true : false;
        }
    }

    private boolean haveStorageMember(List<String> memberNums){
        // An empty or null list never has storage members, so no query is made.
        if(CollectionUtils.isEmpty(memberNums)){
            return false;
        }
        QFBuilder range = new QFBuilder("model", "=", Long.valueOf(this.getModelId()));
        range.and("storagetype","=","3");
        range.and("number","in",memberNums);
        // The entity queried is the member form held in the page cache. Only members of this model
        // whose storage type is 3 match.
        return QueryServiceHelper.exists(this.getPageCache().get(memberformCacheKey), range.toArray());
    }


    /**
     * 校验当前删除的成员是否被汇率引用
     * 
     * @param memberIds
     * @return 被汇率引用返回 true，否则 false
     */
    private boolean checkExchangerateDelMemb(Set<String> memberIds, String dimensonNum, String modelId) {
        // 如果 维度不为为以下 四个维度，不应该存在引用
        List<String> dimensions = Arrays.asList("Year", "Period", "Currency", "Scenario");
        // Exchange rates refer only to Year, Period, Currency and Scenario members, so other
        // dimensions skip the query.
        if (!dimensions.contains(dimensonNum)) {
            return  false;
        }
        QFilter qModel = new QFilter("model", "=", Long.parseLong(modelId));
        QFilter qSourceId = new QFilter("source", "in", ConvertUtil.convertListToLong(memberIds));
        QFilter qTargetId = new QFilter("target", "in", ConvertUtil.convertListToLong(memberIds));
        // A member counts as referenced whether it appears as the source or as the target of a
        // rate.
        if (QueryServiceHelper.queryOne("bcm_exchagerate", "id", new QFilter[] {qModel, qSourceId}) != null
            || QueryServiceHelper.queryOne("bcm_exchagerate", "id", new QFilter[] {qModel, qTargetId}) != null) {
            return true;
        }
        return false;
    }

    /**
     * 校验是否可以删除 当前删除的成员 被控制组织引用
     *
     * @param list
     * @return 被引用返回false 否则true
     */
    private boolean checkOrgReffedByCtlOrg(Set<String> list,String entityNum,String modelId){
        // Only Entity members can be control orgs; for any other dimension deletion is always
        // allowed.
        if("Entity".equals(entityNum)){
            Set<Long> ids = ConvertUtil.convertListToLong(list);
            TreeView treeView = this.getControl("cslschemetree");
            // The scheme is taken from the node focused in the scheme tree.
            Long schemeId = ConvertUtil.convertStrToLong(treeView.getTreeState().getFocusNodeId());
            QFilter[] filters = {
                    new QFilter("model","=", Long.valueOf(modelId)),
                    new QFilter("id","not in",ids),
                    new QFilter("cslscheme","=",schemeId)};
            Set<Long> ctrOrgs = new HashSet<>();
            DataSet ds = QueryServiceHelper.queryDataSet("checkOrgReffedByCtlOrg","bcm_entitymembertree","ctrlorg",filters,null);
            try {
                for (Row d : ds) {
                    Long ctrlorg = d.getLong("ctrlorg");
                    // A control org value of zero means the member has none, so it is not
                    // collected.
                    if (0 != ctrlorg.longValue()) {
                        ctrOrgs.add(ctrlorg);
                    }
                }
            } finally {
                // Closes the data set even when reading rows fails.
                if (ds != null) { ds.close(); }
            }
            // Keeps only control orgs that are themselves being deleted; an empty result means
            // none of them is still used as a control org, so deletion may proceed.
            ctrOrgs.retainAll(ids);
            return ctrOrgs.isEmpty();
        }
        return true;
    }

    /**
     * 校验是否可以删除 当前删除的成员 被维度隐藏引用
     * 
     * @param memberIds
     * @return 被引用返回false 否则true
     */
    private boolean checkUserDefinedDelMemb(Set<String> memberIds, Long modelId) {
        String selectFields = "id,number,membermodel,ishide,hidedefaults";
        QFilter qHideDefaults = new QFilter("hidedefaults", "in", ConvertUtil.convertListToLong(memberIds).toArray());
        QFilter qModel = new QFilter("model", "=", modelId);
        QFilter[] qFilters = {qModel,qHideDefaults};
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_dimension", selectFields, qFilters);
        if(null != dynamicObject){
            if ("bcm_userdefinedmembertree".equals(dynamicObject.getString("membermodel")) ) {
                boolean isHide = (boolean) dynamicObject.get("ishide");
                Object hideDefaults = dynamicObject.get("hidedefaults");
                // Only the first dimension found whose hidden default is among the members is
                // checked, and it blocks deletion only if its member model is the user-defined
                // member tree and it is hidden.
                if (isHide && hideDefaults != "0") {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 校验是否可以删除 当前删除的成员 被报表数据预设引用
     *
     * @param memberIds
     * @return 引用 true
     */
    private boolean checkReportDefaultPageSetting(String entityName, Set<String> memberIds, Long modelId) {
        QFilter qModel = new QFilter("model", "=", modelId);
        DynamicObject[] schemes = BusinessDataServiceHelper.load("bcm_reportdata_custseting", "detail.dimension,detail.dimensionmember",
                new QFilter[]{qModel});
        Set<String> quotesIds = new HashSet<>(16);
        // With no preset settings in the model nothing can be referenced.
        if (schemes.length > 0) {

            for (DynamicObject scheme : schemes) {
                DynamicObjectCollection details = scheme.getDynamicObjectCollection("detail");
                for (final DynamicObject detail : details) {
                    final DynamicObject dimension = detail.getDynamicObject("dimension");
                    // Only details whose dimension uses the given member form are collected;
                    // member ids are compared as strings.
                    if (dimension != null && entityName.equals(dimension.getString("memberform"))) {
                        final String memberId = detail.getString("dimensionmember");
                        quotesIds.add(memberId);
                    }
                }
            }
            Set<String> intersectionSet = new HashSet<>(16);
            intersectionSet.addAll(memberIds);
            intersectionSet.retainAll(quotesIds);
            return intersectionSet.size() > 0;
        }
        return false;

    }

    private void olapDataDelete() {
    }


    /**
     * 组织视图的校验
     *
     * @param entityNumber
     * @param cslSchemeId
     * @param cslSchemeConsumer
     * @return 校验是否通过
     */
    private boolean checkCslSchemeOp(String entityNumber, String cslSchemeId, Consumer<DynamicObject> cslSchemeConsumer) {
        // The check applies only to the entity member tree in the CM app; in every other case it
        // passes.
        if (isCM() && "bcm_entitymembertree".equals(entityNumber)) {
            if (cslSchemeId == null) {
                getView().showTipNotification(
                        ResManager.loadKDString("请选择组织视图。", "DimensionDisplayList_78", "fi-bcm-formplugin", new Object[0]));
                return false;
            } else if (!QueryServiceHelper.exists("bcm_cslscheme", cslSchemeId)) {
                getView().showTipNotification(
                        ResManager.loadKDString("该组织视图已经不存在，请刷新或重新打开维度管理。", "DimensionDisplayList_76",
                                "fi-bcm-formplugin", new Object[0]));
                return false;
            } else {
                DynamicObject cslScheme = BusinessDataServiceHelper.loadSingle(cslSchemeId, "bcm_cslscheme");
                // A scheme node whose node type is not 1 cannot be used, and the user is asked to
                // pick a view.
                if (cslScheme.getInt("nodetype") != 1) {
                    getView().showTipNotification(
                            ResManager.loadKDString("请选择组织视图。", "DimensionDisplayList_78", "fi-bcm-formplugin", new Object[0]));
                    return false;
                }
                if (cslSchemeConsumer != null) {
                    // A business exception from the extra check is shown as a tip and fails the
                    // check instead of propagating.
                    try {
                        cslSchemeConsumer.accept(cslScheme);
                    } catch (KDBizException ex) {
                        getView().showTipNotification(ex.getMessage());
                        return false;
                    }

                }
            }

        }
        return true;
    }

    private void addNew(String key) {
        // Members cannot be added under an exchange-rate scheme.
        if (checkIsRate()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("汇率组织视图不可新增成员。", "DimensionDisplayList_43", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        String selectMemberId = null;
        List<Long> selectMembers = getSelectMembers();
        if (!CollectionUtils.isEmpty(selectMembers)) {
            // Only the first selected member is used as the anchor for the new member.
            selectMemberId = selectMembers.get(0).toString();
        }
        String entityNumber = getPageCache().get(memberformCacheKey);
        String cslSchemeId = getPageCache().get("csltreenodeclick");
        // 选中成员和操作键可由组织视图校验改写
        String[] exchangeTemp = {selectMemberId, key};
        // A true result means the scheme check has already handled the request and the add must
        // stop; otherwise it may have rewritten the array slots, which are read back below.
        if (addNewCheckCslScheme(entityNumber, cslSchemeId, exchangeTemp)) {
            return;
        }
        selectMemberId = exchangeTemp[0];
        key = exchangeTemp[1];
        if(StringUtils.isEmpty(selectMemberId)){
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        String dimensionID = getPageCache().get(dimensionCacheKey);
        if (key.equals("baritemaddsub")) {
            this.checkCtrlOrgNumber(dimensionID, selectMemberId);
        }
        // 校验当前成员是否允许新增下级或平级
        if (!AccountMemberUtil.allowAddNew(key, selectMemberId, getPageCache().get("KEY_MODEL_ID"))) {
            String message = "baritemaddsub".equals(key)
                    ? ResManager.loadKDString("当前维度成员不可新增下级。", "DimensionDisplayList_79",
                            "fi-bcm-formplugin", new Object[0])
                    : ResManager.loadKDString("当前维度成员不可新增平级。", "DimensionDisplayList_80",
                            "fi-bcm-formplugin", new Object[0]);
            this.getView().showTipNotification(message);
            return;
        }
        String selectFields = "name,number,memberform,membermodel,model.id";
        QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(dimensionID));
        QFilter[] filters = {fdimenId};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), "bcm_dimension",
                selectFields, filters, "");
        // The dimension must resolve to exactly one record; otherwise the add silently stops.
        if (dcs == null || dcs.size() != 1) {
            return;
        }
        final String dimensionNumber = dcs.get(0).getString("number");
        final String dimensionName = dcs.get(0).getString("name");
        final String entityId = dcs.get(0).getString("membermodel");
        final String modelId = dcs.get(0).getString("model.id");
        this.DeleteSearchCache();
        TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl("treeentryentity");
        int selectIndex = 0;
        int[] selectIndexs = treeEntry.getSelectRows();
        if (selectIndexs != null && selectIndexs.length > 0) {
            // With several rows selected, the last one decides the position.
            selectIndex = selectIndexs[selectIndexs.length - 1];
        }
        // Row 0 is taken as the organisation root, and adding a sibling to it is refused. With no
        // selected row the index also stays 0, so a sibling add is refused then too.
        if ("Entity".equals(dimensionNumber) && selectIndex == 0
                && "baritemaddlevel".equals(key)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("组织根成员不能重复添加，请选中其它成员！", "DimensionDisplayList_81",
                            "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if("baritemaddsub".equals(key) && !CollectionUtils.isEmpty(selectMembers)){
           List<String> memberNums = new ArrayList<String>(10);
            QFilter qcf = new QFilter("id", "in", LongUtil.toLong(selectMemberId));
            DynamicObjectCollection data = QueryServiceHelper.query(entityNumber, "isleaf,number,name,storagetype",
                    new QFilter[] { qcf });
            if(data != null && !data.isEmpty()){
                data.forEach(oneData -> { memberNums.add(oneData.getString("number"));});
                // A leaf that already has multi-dimensional data cannot get children, because its
                // data sits on what would become a non-detail member.
                if(data.get(0).getBoolean("isleaf") && this.checkHasDataB4DelMemb(memberNums, dimensionNumber)){
                    this.getView().showTipNotification(
                            ResManager.loadKDString("该维度成员已存在多维数据并且为明细成员，新增下级失败。", "DimensionDisplayList_82",
                                    "fi-bcm-formplugin", new Object[0]));
                    return;
                }
            }
        }
        DimemberBaseAction action = DimensionFactory.getDimesionMemberAction("", dimensionNumber, entityId, key);
        action.setAppId(this.getView().getFormShowParameter().getAppId());
        String message = action.checkOpen(selectMemberId);
        if (!StringUtils.isEmpty(message)) {
            this.getView().showTipNotification(message);
            return;
        }
        // In the EB app, ChangeType members cannot be added when the model has that dimension.
        if (MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(modelId))
                && "ChangeType".equals(dimensionNumber)
                && ApplicationTypeEnum.EB == ModelUtil.queryApp(this.getView())) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("该维度不能新增成员。", "DimensionDisplayList_83", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(entityId);
        showParameter.setCustomParam("id", selectMemberId);
        showParameter.setCustomParam("dimensionName", dimensionName);
        showParameter.setCustomParam("entityId", entityId);
        showParameter.setCustomParam("KEY_MODEL_ID", modelId);
        showParameter.setCustomParam("actionName", key);
        showParameter.setCustomParam("dimensionId", dimensionID);
        showParameter.setCustomParam("pageid", getView().getPageId());
        if ((isCM()||isRPT()) && "bcm_entitymembertree".equals(entityNumber)) {
            if(isRPT()){
                // In the RPT app the model's default scheme replaces the clicked tree node, so the
                // form always receives a scheme for entity members.
                cslSchemeId = String.valueOf(CslSchemeServiceHelper.getRptDefaultSchemeId(Long.parseLong(modelId)));
            }
            showParameter.setCustomParam("cslscheme", cslSchemeId);
        }
        showParameter.setCaption(String.format(
                ResManager.loadKDString("%s成员", "DimensionDisplayList_84", "fi-bcm-formplugin", new Object[0]),
                dimensionName));
        selectFields = "level,number,issysmember,isleaf";
        fdimenId = new QFilter("id", "=", LongUtil.toLong(selectMemberId));
        filters = new QFilter[] { fdimenId };
        dcs = QueryServiceHelper.query(this.getClass().getName(), entityId, selectFields, filters, "");
        // If the selected member cannot be read back as exactly one row, the form still opens, but
        // without the extra add check and without a level parameter.
        if (dcs != null && dcs.size() == 1) {
            DimemberBaseAction daction = new DimemberBaseAction("", "", getPageCache().get(memberformCacheKey), "",
                    getPageCache().get("KEY_MODEL_ID"));
            message = daction.checkAddEnable(dcs.get(0).getString("number"), modelId, dimensionNumber,
                    entityId, key, dcs.get(0).getString("issysmember"), false);
            // For AuditTrail in the CM app, the general add check is overridden. Only a preset
            // leaf member blocks adding a child; every other case is allowed.
            if ("AuditTrail".equals(dimensionNumber) && this.isCM()) {
                if (key.equals("baritemaddsub") && dcs.get(0).getBoolean("isleaf")
                        && dcs.get(0).getBoolean("issysmember")) {
                    message = ResManager.loadKDString("该审计线索成员为预置明细成员,不可新增下级。", "DimensionDisplayList_85",
                            "fi-bcm-formplugin", new Object[0]);
                } else {
                    message = "";
                }
            }
            if (!StringUtils.isEmpty(message)) {
                this.getView().showTipNotification(message);
                return;
            }
            // The new member's level comes from the selected one: if the selected member is at
            // level 3, a child gets level 4 and a sibling gets level 3.
            int level = dcs.get(0).getInt("level");
            if ("baritemaddsub".equals(key)) {
                showParameter.setCustomParam("level", String.valueOf(level + 1));
            } else if ("baritemaddlevel".equals(key)) {
                showParameter.setCustomParam("level", String.valueOf(level));
            }
        }
        showParameter.setCustomParam("opType", "new");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getOpenStyle().setTargetKey("_submaintab_");
        // The member form reports back under the refresh key when it closes.
        CloseCallBack closeCallBack = new CloseCallBack(this, dimenMemRefreshKey);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);

    }
}
