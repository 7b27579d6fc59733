package kd.fi.bcm.formplugin;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.fi.bcm.business.serviceHelper.CslSchemeServiceHelper;
import kd.fi.bcm.business.serviceHelper.ModelServiceHelper;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.permission.cache.BcmPermSingleModel;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.util.ModelUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.AppUtil;
import kd.fi.bcm.common.enums.CslSchemeEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThreadCacheUtil;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.importhelper.AbsCommonImport;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.collections4.map.CaseInsensitiveMap;

/**
 * Base of the BCM list plug-ins: the model and dimension F7s of the list's filter panel, the
 * user's last selection, permission checks by operation key and operation logs against the
 * current model.
 */
public class AbstractBaseListPlugin extends AbstractListPlugin implements BeforeF7SelectListener, BCMBaseFunction, IOperationLog {
    protected static final Log log = LogFactory.getLog(AbstractBaseListPlugin.class);
    protected static final String F7KEY2DIM = "f7Key2Dim";
    protected static final String BILL_LIST = "billlistap";
    protected Map<String, Control> cacheControls = new CaseInsensitiveMap<>();
    private Map<String, SingleF7TypeEnum> dimKeyMap;
    /** Whether refreshBillByUserSelect fills the dimension fields from the user's last selection. */
    private boolean isInitF7BySelected = true;

    @Override
    public AbstractFormPlugin getPlugin() {
        return this;
    }

    @Override
    public void initialize() {
        super.initialize();
        this.bcmInit();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        if (StringUtils.isNotEmpty(getModelSign()) && getView().getControl(getModelSign()) instanceof BasedataEdit) {
            ((BasedataEdit) getView().getControl(getModelSign())).addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        if (!AppUtil.isEpmAppId(e.getFormShowParameter().getAppId())) {
            bcmPreOpen(e);
        } else {
            e.getFormShowParameter().setHasRight(true);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        this.bcmProChange(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setCSLScheme(e);
    }

    /** The consolidation scheme field shows only in the consolidation app. */
    protected void setCSLScheme(EventObject e) {
        if (getModel().getDataEntityType().getProperties().containsKey("cslscheme")) {
            getView().setVisible(isCM(), "cslscheme");
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        if (this instanceof DynamicPage) {
            this.getBcmEntityType(e);
        } else {
            super.getEntityType(e);
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        this.getBcmControl(e);
        String f7Key = e.getKey();
        String pagekey = e.getKey();
        if (getDimKeysFromCache().containsKey(f7Key)) {
            SingleF7TypeEnum type = getDimKeysFromCache().get(f7Key);
            if (StringUtils.isNotEmpty(getPageCache().get(F7KEY2DIM))) {
                Map<String, String> f7Key2Dim = deSerializedBytes(getPageCache().get(F7KEY2DIM));
                f7Key = f7Key2Dim != null && StringUtils.isNotEmpty(f7Key2Dim.get(f7Key)) ? f7Key2Dim.get(f7Key) : f7Key;
            }
            Control ctrl = cacheControls.get(pagekey);
            if (ctrl != null) {
                e.setControl(ctrl);
            } else {
                BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.getBasedataEditSingleMemberF7(getView(), getModel(), getModelId(), f7Key, pagekey,
                        ev -> getSingleMemberF7Handle(Lists.newArrayList(getDimKeysFromCache().keySet())).beforeSingleMemberF7Select(ev), false, type);
                initBasedataEditSingleMemberF7(pagekey, f7);
                e.setControl(f7);
                cacheControls.put(pagekey, f7);
            }
        }
    }

    /** Sets up a single-member F7 the page builds for a field; it shows the members' names. */
    protected void initBasedataEditSingleMemberF7(String f7Key, BasedataEditSingleMemberF7 f7) {
        f7.setDisplayProp("name");
    }

    /** The custom data a page hands to the named F7; none by default. */
    protected Map<String, Object> getF7CustomData(String f7Key) {
        return null;
    }

    /** Whether the list's filter fields are single-member F7s that {@link #setSingleF7Filter} narrows. */
    public boolean isSingleF7() {
        return false;
    }

    /** Narrows a single-member F7 of the list to the members of the model the user may use. */
    public void setSingleF7Filter(BasedataEditSingleMemberF7 bdEdit) {
        if (bdEdit.getDimId() != null && bdEdit.getEntity() != null) {
            bdEdit.getQFilters().add(SingleMemberF7Util.getPermissonFilter(bdEdit.getEntity(), bdEdit.getDimId(), getModelId()));
        }
    }

    @Override
    public SingleMemberF7Util.ISingleMemberF7Handle getSingleMemberF7Handle(List<String> dimKeys) {
        SingleMemberF7Util.ISingleMemberF7Handle handle = BCMBaseFunction.super.getSingleMemberF7Handle(dimKeys);
        if (!isSingleF7()) {
            return handle;
        }
        return evt -> {
            handle.beforeSingleMemberF7Select(evt);
            if (evt.getSource() instanceof BasedataEditSingleMemberF7) {
                setSingleF7Filter((BasedataEditSingleMemberF7) evt.getSource());
            }
        };
    }

    /** The organisations whose permissions the list's operations are checked on: the one chosen in its entity field. */
    public Set<Long> unionPermEntityIds() {
        Set<Long> ids = new java.util.HashSet<>(1);
        if (getModel().getDataEntityType().getProperties().containsKey("entity") && getModel().getValue("entity") instanceof DynamicObject) {
            ids.add(((DynamicObject) getModel().getValue("entity")).getLong("id"));
        }
        return ids;
    }

    protected Map<String, SingleF7TypeEnum> getDimKeysFromCache() {
        if (this.dimKeyMap == null) {
            String serial = getPageCache().get(DIM_KEY_MAP_2_TYPE);
            if (StringUtils.isEmpty(serial)) {
                return new HashMap<>(0);
            }
            this.dimKeyMap = deSerializedBytes(serial);
        }
        return this.dimKeyMap;
    }

    @Override
    public void initSingleMemberF7(Map<String, SingleF7TypeEnum> dimKeyMap2Type) {
        BCMBaseFunction.super.initSingleMemberF7(dimKeyMap2Type);
        this.dimKeyMap = null;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String sign = getModelSign();
        if (StringUtils.isNotEmpty(sign) && evt.getSource() instanceof BasedataEdit && sign.equals(((BasedataEdit) evt.getSource()).getKey())) {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> filters = ((BasedataEdit) evt.getSource()).getQFilters();
            filters = filters == null ? new ArrayList<>() : new ArrayList<>(filters);
            filters.addAll(ModelUtil.getModelFilter(getView()));
            showParameter.setListFilterParameter(new ListFilterParameter(filters, null));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        ThreadCacheUtil.putCurrentAppId(this.getView());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        ThreadCacheUtil.putCurrentAppId(this.getView());
    }

    /** The key of the F7 field of a dimension's members, e.g. "bcm_userdefinedmembertree_ud1". */
    protected String sugarF7Key(String memberEntityNumber, String dimNumber) {
        return BcmBasePluginUtil.sugarF7Key(memberEntityNumber, dimNumber);
    }

    public Object getValue(String key) {
        return getModel().getValue(key);
    }

    public void setValue(String key, Object value) {
        getModel().setValue(key, value);
    }

    /** Override to check the page's state before an action or a changed field; the list accepts it as it is. */
    protected boolean validator() {
        return true;
    }

    public boolean isModelManager(Long modelId) {
        return MemberPermHelper.isModelManager(modelId);
    }

    /**
     * Fills the list's filter fields from the user's last selection on the model the page opens
     * with: members that no longer exist, that the user may not use or (with isOnlyLeaf) that are
     * parents are left empty.
     */
    protected void refreshBillByUserSelect(List<String> dimKeys, Boolean isOnlyLeaf) {
        if (GuidePageUtils.refreshBillByUserSelect4List(dimKeys, this.getView())) {
            return;
        }
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), getModelSign());
        if (!isInitF7BySelected && getModel().getValue(getModelSign()) instanceof DynamicObject) {
            modelId = ((DynamicObject) getModel().getValue(getModelSign())).getString("id");
        }
        if (StringUtils.isEmpty(modelId)) {
            this.getPageCache().put(KEY_MODEL_ID, null);
            this.getView().showTipNotification(ResManager.loadKDString("没有体系可以使用。", "AbstractBaseListPlugin_3", "fi-bcm-formplugin"));
            return;
        }
        this.getModel().setValue(getModelSign(), modelId);
        this.getPageCache().put(KEY_MODEL_ID, modelId);
        SingleMemberF7Util.cacheModelPrem(this.getPageCache(), Long.valueOf(modelId), this.getApplicationType());
        if (!isInitF7BySelected) {
            return;
        }
        List<String> dimensions = new ArrayList<>();
        for (String key : dimKeys) {
            dimensions.add(UserSelectUtil.getDimensionByKey(key));
            dimensions.add(UserSelectUtil.getDimensionByKey(key) + ".membermodel");
            dimensions.add(key + ".isleaf");
        }
        DynamicObject userSelect = UserSelectUtil.getUserSelectDynamicObject(UserSelectUtil.buildOtherSelectFileds(dimensions), getApplicationType());
        if (userSelect == null || !modelId.equals(userSelect.getString("model"))) {
            return;
        }
        this.getModel().beginInit();
        for (String key : dimKeys) {
            long memberId = userSelect.getLong(key);
            SysDimensionEnum dim = SysDimensionEnum.getEnumByLowerCaseNumber(key);
            if (memberId == 0L || dim == null || !QueryServiceHelper.exists(dim.getMemberTreefrom(),
                    new QFilter[]{new QFilter("model", "=", Long.valueOf(modelId)), new QFilter("id", "=", memberId)})) {
                continue;
            }
            Map<Long, Integer> permissionMap = SingleMemberF7Util.getAndCacheDimPrem(this.getPageCache(), key,
                    userSelect.getString(UserSelectUtil.getDimensionByKey(key) + ".membermodel"),
                    userSelect.getLong(UserSelectUtil.getDimensionByKey(key)), modelId);
            Integer perm = permissionMap.get(memberId);
            if (perm == null || PermEnum.NOPERM.getValue() == perm.intValue()) {
                continue;
            }
            if (Boolean.TRUE.equals(isOnlyLeaf) && !userSelect.getBoolean(key + ".isleaf")) {
                continue;
            }
            this.getModel().setValue(key, memberId);
        }
        this.getModel().endInit();
        getView().updateView();
    }

    /** The model changed: it becomes the page's and the user's model, and the dimension fields are emptied. */
    protected void propertyChangedModelUse(List<String> dimKeys) {
        DynamicObject model = (DynamicObject) getModel().getValue(getModelSign());
        String modelId = model == null ? null : model.getString("id");
        boolean modelChanged = !java.util.Objects.equals(modelId, getPageCache().get(KEY_MODEL_ID));
        getPageCache().put(KEY_MODEL_ID, modelId);
        if (!modelChanged) {
            // The fields stay, but the user's rights on the model are still what the pickers check.
            if (modelId != null) {
                SingleMemberF7Util.cacheModelPrem(getPageCache(), Long.valueOf(modelId), getApplicationType());
            }
            return;
        }
        getModel().beginInit();
        for (String key : dimKeys) {
            getModel().setValue(key, null);
        }
        getModel().endInit();
        getView().updateView();
        if (modelId != null) {
            UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
            SingleMemberF7Util.cacheModelPrem(getPageCache(), Long.valueOf(modelId), getApplicationType());
        }
    }

    /**
     * Sets the consolidation scheme field: on opening, the user's last scheme of the model when it
     * still exists; otherwise the model's default scheme, else its first by level.
     */
    protected void initCslschemeValue(String modelId, boolean isModelChange) {
        if (!getModel().getDataEntityType().getProperties().containsKey("cslscheme") || StringUtils.isEmpty(modelId)) {
            return;
        }
        QFilter filter = new QFilter("model", "=", Long.valueOf(modelId));
        filter.and("nodetype", "=", "1");
        DynamicObjectCollection schemes = QueryServiceHelper.query("bcm_cslscheme", "id,number", new QFilter[]{filter}, "level");
        if (schemes.isEmpty()) {
            getModel().setValue("cslscheme", null);
            return;
        }
        if (!isModelChange) {
            DynamicObject userSelect = UserSelectUtil.getUserSelectById(modelId, "cslscheme", getApplicationType());
            long userScheme = userSelect == null ? 0L : userSelect.getLong("cslscheme");
            for (DynamicObject scheme : schemes) {
                if (scheme.getLong("id") == userScheme) {
                    getModel().setValue("cslscheme", userScheme);
                    return;
                }
            }
        }
        for (DynamicObject scheme : schemes) {
            if (CslSchemeEnum.Default.getNumber().equals(scheme.getString("number"))) {
                getModel().setValue("cslscheme", scheme.getLong("id"));
                return;
            }
        }
        getModel().setValue("cslscheme", schemes.get(0).getLong("id"));
    }

    /** The organisation members of the model, in tree order. */
    protected DynamicObjectCollection getOrgDynamicObjectCollection(Object modelId) {
        return QueryServiceHelper.query("bcm_entitymembertree", "id,number,name,parent,parent_id,longnumber,level,isleaf,storagetype,dseq",
                new QFilter[]{new QFilter("model", "=", LongUtil.toLong(modelId))}, "level,dseq");
    }

    /**
     * The organisation members of the model that meet the builder's conditions, in the page's
     * consolidation scheme when one is chosen, as valid in the page's year and period when both are chosen.
     */
    protected DynamicObjectCollection getCustomOrgDynamicObjectCollection(Long modelId, QFBuilder builder) {
        CslSchemeServiceHelper.QueryOrgParam param = CslSchemeServiceHelper.QueryOrgParam.of("model", modelId);
        param.setBuilder(builder);
        Map<String, Object> fields = new HashMap<>(4);
        for (String key : new String[]{"cslscheme", "year", "period"}) {
            if (getModel().getDataEntityType().getProperties().containsKey(key)) {
                fields.put(key, getModel().getValue(key));
            }
        }
        if (fields.get("cslscheme") instanceof DynamicObject) {
            DynamicObject scheme = (DynamicObject) fields.get("cslscheme");
            param.setCslScheme(org.apache.commons.lang3.tuple.Pair.of(scheme.getLong("id"), scheme.getString("number")));
        }
        if (fields.get("year") instanceof DynamicObject && fields.get("period") instanceof DynamicObject) {
            param.setYearNum(((DynamicObject) fields.get("year")).getString("number"));
            param.setPeriodId(String.valueOf(((DynamicObject) fields.get("period")).getLong("id")));
        }
        return CslSchemeServiceHelper.getOrgDynamicObjectCollection(param);
    }

    /** Removes the organisations the user has no permission on; their permissions stay in the page cache ("permMap"). */
    protected void delOrgMenberPerm(DynamicObjectCollection doc, Object modelId) {
        long dimensionId = queryDimensionId(LongUtil.toLong(modelId), "Entity");
        Map<String, Integer> permMap = new HashMap<>();
        MemberPermHelper.getMemberPermission("bcm_entitymembertree", dimensionId, LongUtil.toLong(modelId))
                .forEach((id, perm) -> permMap.put(String.valueOf(id), perm));
        getPageCache().put("permMap", SerializationUtils.toJsonString(permMap));
        Set<Long> noPerm = MemberPermHelper.getNoPermissionIds("bcm_entitymembertree", dimensionId, LongUtil.toLong(modelId));
        doc.removeIf(org -> noPerm.contains(org.getLong("id")));
    }

    /** Exports the rows of the entity through its import template as an Excel file the client downloads. */
    public void exportData(String entityName, QFilter[] qFilters, String filename) {
        exportData(entityName, qFilters, filename, null);
    }

    /** The same, through the template of that number when one is given, else the entity's own import template. */
    protected void exportData(String entityName, QFilter[] qFilters, String filename, String templateNumber) {
        if (qFilters.length == 0) {
            return;
        }
        if (StringUtils.isEmpty(filename)) {
            filename = ResManager.loadKDString("导出数据", "AbstractBaseListPlugin_9", "fi-bcm-formplugin");
        }
        QFilter template = StringUtils.isEmpty(templateNumber) ? new QFilter("bizobject.number", "=", entityName)
                : new QFilter("number", "=", templateNumber);
        QFilter[] filters = {template, new QFilter("templatetype", "=", "IMPT").or(new QFilter("templatetype", "is null", null))};
        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("bos_importtemplate", filters, "", 2);
        if (pkIds.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请检查导出模板是否存在。", "AbstractBaseListPlugin_10", "fi-bcm-formplugin"));
        }
        DynamicObject[] dys = BusinessDataServiceHelper.loadFromCache(entityName, qFilters).values().toArray(new DynamicObject[0]);
        String url;
        try {
            url = ExportUtil.export(dys, pkIds.get(0), getView().getFormShowParameter().getServiceAppId(), entityName, filename + ".xlsx");
        } catch (java.io.IOException e) {
            throw new KDBizException(e.getMessage());
        }
        if (StringUtils.isNotEmpty(url)) {
            this.getClientViewProxy().addAction("download", url);
        }
    }

    public void invokeOperation(String entityName, String pluginPath, String listName, String callBackId) {
        AbsCommonImport.invokeOperation(entityName, pluginPath, new CloseCallBack(this, callBackId), getModelId(),
                getApplicationType(), getView(), listName);
    }

    public String getPermEntityId() {
        FormShowParameter fs = getView().getFormShowParameter();
        if (fs instanceof ListShowParameter && StringUtils.isNotEmpty(((ListShowParameter) fs).getBillFormId())) {
            return ((ListShowParameter) fs).getBillFormId();
        }
        return getView().getEntityId();
    }

    public String[] getPerm(String opkey, String entityId) {
        Map<String, Map<String, String>> permitem = BcmPermSingleModel.getInstance().getPermitem();
        Map<String, String> map = permitem.get(entityId);
        if (map == null) {
            map = permitem.get(getView().getEntityId());
        }
        String permValue = map == null ? null : map.get(opkey);
        if (permValue == null) {
            return null;
        }
        String[] perm = permValue.split("@");
        return perm.length < 2 ? null : perm;
    }

    public String[] getPerm(String opkey) {
        return getPerm(opkey, getPermEntityId());
    }

    public void checkPerm(String opkey) {
        checkPerm(getPermOpKey(opkey), getPermEntity(getPermEntityId()));
    }

    /** The entity whose permissions guard this page's operations; the page's own by default. */
    public String getPermEntity(String entityId) {
        return entityId;
    }

    /** The operation key whose permission an operation needs; its own by default. */
    public String getPermOpKey(String opKey) {
        return opKey;
    }

    public void checkPerm(String opkey, String entityId) {
        String[] perm = getPerm(opkey, entityId);
        if (perm == null) {
            return;
        }
        doCheckPermission(perm[0], perm[1]);
    }

    protected void doCheckPermission(String entityNum, String permItemId) {
        doCheckPermission(entityNum, permItemId, getModelId(), getApplicationType().appnum);
    }

    public void doCheckPermission(String entityNum, String permItemId, Long modelId, String appnum) {
        long userId = RequestContext.get().getCurrUserId();
        int result = BcmBasePluginUtil.checkPermission(userId, modelId, appnum, entityNum, permItemId);
        if (result == 0 && !MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId))) {
            throw new KDBizException(ResManager.loadKDString("您没有此操作权限！", "AbstractBaseListPlugin_4", "fi-bcm-formplugin"));
        }
    }

    @Override
    public String getBizEntityNumber() {
        FormShowParameter fs = getView().getFormShowParameter();
        if (fs instanceof ListShowParameter && StringUtils.isNotEmpty(((ListShowParameter) fs).getBillFormId())) {
            return ((ListShowParameter) fs).getBillFormId();
        }
        return this.getModel().getDataEntityType().getName();
    }

    @Override
    public String getBizAppId() {
        return this.getView().getFormShowParameter().getAppId();
    }

    @Override
    public void writeLog(String opName, String opDescriotion) {
        writeLogWithEntityNumber(getBizEntityNumber(), opName, opDescriotion);
    }

    public void writeLogWithEntityNumber(String entityNumber, String opName, String opDescriotion) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, getModelId(), entityNumber);
        logService.addLog(logInfo);
    }

    public void writeOperationLog(String opName, String objNumber, String objName, String result) {
        writeLog(opName, objNumber + " " + objName + "," + opName + result);
    }

    public void writeOperationLog(String opName, String result) {
        writeLog(opName, opName + result);
    }

    public void writeSuccessLog(String opName, String objNumber) {
        writeLog(opName, String.format(ResManager.loadKDString("编号%1$s，%2$s成功", "AbstractBaseBasicPlugIn_1", "fi-bcm-formplugin"), objNumber, opName));
    }

    public void writeFailLog(String opName, String objNumber) {
        writeLog(opName, String.format(ResManager.loadKDString("编号%1$s，%2$s失败", "AbstractBaseFormPlugin_6", "fi-bcm-formplugin"), objNumber, opName));
    }

    public void writeSuccessLogWithEntityNumber(String entityNumber, String opName, String objNumber) {
        writeLogWithEntityNumber(entityNumber, opName, String.format(ResManager.loadKDString("编号%1$s，%2$s成功",
                "AbstractBaseBasicPlugIn_1", "fi-bcm-formplugin"), objNumber, opName));
    }

    /** Whether refreshBillByUserSelect fills the dimension fields from the user's last selection (it does by default). */
    public void setIsInitF7BySelected(boolean isInitF7BySelected) {
        this.isInitF7BySelected = isInitF7BySelected;
    }

    /** Hides the controls (the item itself when none given) when the user lacks the item's operation permission. */
    public void checkItemAuthForHide(String itemKey, String... hideKeys) {
        String[] perm = getPerm(itemKey);
        if (perm == null) {
            return;
        }
        long userId = RequestContext.get().getCurrUserId();
        if (BcmBasePluginUtil.checkPermission(userId, getModelId(), getApplicationType().appnum, perm[0], perm[1]) == 0
                && !MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(getModelId()))) {
            getView().setVisible(false, hideKeys.length == 0 ? new String[]{itemKey} : hideKeys);
        }
    }

    /** Whether the current model belongs to the consolidation application. */
    public boolean isCMModel() {
        return ApplicationTypeEnum.CM == ModelServiceHelper.getModelApp(getModelId());
    }

    /**
     * Keeps the page's consolidation scheme to one the user may use: a scheme that no longer
     * exists or is outside the user's schemes is replaced by the model's default one.
     */
    public void checkGradeOrgScheme() {
        if (!getModel().getDataEntityType().getProperties().containsKey("cslscheme") || getModelId() == 0L) {
            return;
        }
        Object scheme = getModel().getValue("cslscheme");
        Long schemeId = scheme instanceof DynamicObject ? ((DynamicObject) scheme).getLong("id") : null;
        Set<Long> allowed = CslSchemeServiceHelper.getCurrUserHavePermCslSchemeIdNotRateScheme(String.valueOf(getModelId()), true);
        if (schemeId == null || !allowed.contains(schemeId)) {
            initCslschemeValue(String.valueOf(getModelId()), true);
        }
    }

    /** The group of the rows this list page wrote to bcm_reportlist: one id per page, kept in its cache. */
    public long gainGroupId() {
        String groupId = getPageCache().get("groupid");
        if (StringUtils.isEmpty(groupId)) {
            groupId = String.valueOf(DB.genGlobalLongId());
            getPageCache().put("groupid", groupId);
        }
        return Long.parseLong(groupId);
    }

    /** Keeps the organisation rows the tree was built from in the page cache. */
    public void cacheTree(DynamicObjectCollection doc) {
        Map<String, String> names = new HashMap<>(doc.size());
        for (DynamicObject org : doc) {
            names.put(org.getString("id"), org.getString("name"));
        }
        getPageCache().put("treeCacheMap", ObjectSerialUtil.toByteSerialized(names));
    }

    /** The user's permission on each organisation of the model (org id -> PermEnum value), kept in the page cache. */
    @SuppressWarnings("unchecked")
    public Map<String, Integer> getPermMapFromCache() {
        String cached = getPageCache().get("permMap");
        if (cached != null) {
            return (Map<String, Integer>) SerializationUtils.fromJsonString(cached, Map.class);
        }
        Map<String, Integer> permMap = new HashMap<>();
        long modelId = getModelId();
        if (modelId != 0L) {
            Map<Long, Integer> perms = MemberPermHelper.getMemberPermission("bcm_entitymembertree", queryDimensionId(modelId, "Entity"), modelId);
            perms.forEach((id, perm) -> permMap.put(String.valueOf(id), perm));
        }
        getPageCache().put("permMap", SerializationUtils.toJsonString(permMap));
        return permMap;
    }

    /**
     * The organisations of the model under its Entity root, in the given scheme (the page's, else
     * the model's default, when null); those the user has no permission on go to need2RemoveNodes
     * under "noPermNodeIds".
     */
    public List<IDNumberTreeNode> getOrgNodes(long modelId, Long cslSchemeId, Map<String, List<Long>> need2RemoveNodes) {
        List<IDNumberTreeNode> orgs = new ArrayList<>();
        IDNumberTreeNode root = getEntityRoot(modelId);
        if (root == null || root.getChildren() == null) {
            return orgs;
        }
        Long schemeId = cslSchemeId == null ? getOrgSchemeId(modelId) : cslSchemeId;
        List<IDNumberTreeNode> stack = new ArrayList<>();
        for (IDNumberTreeNode child : root.getChildren()) {
            if (schemeId.equals(child.getProperty("cslscheme.id"))) {
                stack.add(child);
            }
        }
        while (!stack.isEmpty()) {
            IDNumberTreeNode node = stack.remove(stack.size() - 1);
            orgs.add(node);
            if (node.getChildren() != null) {
                stack.addAll(node.getChildren());
            }
        }
        Set<Long> noPerm = MemberPermHelper.getNoPermissionIds("bcm_entitymembertree", queryDimensionId(modelId, "Entity"), modelId);
        List<Long> noPermIds = need2RemoveNodes.computeIfAbsent("noPermNodeIds", k -> new ArrayList<>());
        for (IDNumberTreeNode org : orgs) {
            if (noPerm.contains(org.getId())) {
                noPermIds.add(org.getId());
            }
        }
        return orgs;
    }

    /**
     * The model's Entity root member; where the model stores none (its organisations start at the top, parent 0),
     * a root node (id 0) above those top organisations. A reading of the callers.
     */
    private IDNumberTreeNode getEntityRoot(long modelId) {
        String modelNumber = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode root = MemberReader.findEntityMemberByNum(modelNumber, "Entity");
        if (root != null && root != IDNumberTreeNode.NotFoundTreeNode) {
            return root;
        }
        IDNumberTreeNode top = new IDNumberTreeNode(0L, "Entity", "Entity");
        for (IDNumberTreeNode org : MemberReader.getAllNodeByDimNum("Entity", modelNumber)) {
            if (org.getParent() == null) {
                top.addChild(org);
            }
        }
        return top;
    }

    /** The organisation tree of the model's Entity root; null when the user may see none of orgNodes. */
    public OrgTreeNode createRootOrgTreeNode(long modelId, Map<String, List<Long>> need2RemoveNodes, List<IDNumberTreeNode> orgNodes,
            String showType, boolean isCsl, boolean isOpened) {
        List<Long> noPerm = need2RemoveNodes.getOrDefault("noPermNodeIds", new ArrayList<>());
        if (orgNodes.stream().allMatch(org -> noPerm.contains(org.getId()))) {
            return null;
        }
        IDNumberTreeNode root = getEntityRoot(modelId);
        return TreeBuilder.createOrgTreeNode(modelId, false, need2RemoveNodes, root, showType, getOrgSchemeId(modelId), isCsl, isOpened);
    }

    /** The organisation tree the user may see in the page's scheme; null when there is none. Its permissions stay in the page cache ("permMap"). */
    public OrgTreeNode initOrgTree(long modelId, String showType, boolean isCsl, boolean isOpened) {
        Map<String, List<Long>> need2RemoveNodes = new HashMap<>();
        List<IDNumberTreeNode> orgNodes = getOrgNodes(modelId, null, need2RemoveNodes);
        Map<String, Integer> permMap = new HashMap<>();
        MemberPermHelper.getMemberPermission("bcm_entitymembertree", queryDimensionId(modelId, "Entity"), modelId)
                .forEach((id, perm) -> permMap.put(String.valueOf(id), perm));
        getPageCache().put("permMap", SerializationUtils.toJsonString(permMap));
        return createRootOrgTreeNode(modelId, need2RemoveNodes, orgNodes, showType, isCsl, isOpened);
    }

    private Long getOrgSchemeId(long modelId) {
        if (getModel().getDataEntityType().getProperties().containsKey("cslscheme")
                && getModel().getValue("cslscheme") instanceof DynamicObject) {
            return ((DynamicObject) getModel().getValue("cslscheme")).getLong("id");
        }
        return CslSchemeServiceHelper.getRptDefaultSchemeId(modelId);
    }

    /** The list's rows with their multi-language texts read in the user's language (the store holds them as plain text). */
    public static class LangListDataProvider extends ListDataProvider {
    }
}
