package kd.fi.bcm.formplugin;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.util.ModelUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.ThreadCacheUtil;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * The helpers every BCM page shares: its model, its application, its custom parameters, the
 * single-member F7 set-up and the serialisation of page-cache values. Implementors hand in the
 * plug-in they are.
 */
public interface BCMBaseFunction {

    String KEY_MODEL_ID = "KEY_MODEL_ID";
    String DIM_KEY_MAP_2_TYPE = "dimKeyMap2Type";

    AbstractFormPlugin getPlugin();

    default IFormView getPluginView() {
        return getPlugin().getView();
    }

    default String getModelSign() {
        return "model";
    }

    /** Model field, then page cache, then the form's parameter (KEY_MODEL_ID, else the model field's name), then the user's last selection. */
    default Long loadModelId() {
        IFormView view = getPluginView();
        String sign = getModelSign();
        if (StringUtils.isNotEmpty(sign) && view.getModel().getDataEntityType().getProperties().containsKey(sign)) {
            Object model = view.getModel().getValue(sign);
            if (model instanceof DynamicObject) {
                return ((DynamicObject) model).getLong("id");
            }
        }
        String modelId = view.getPageCache().get(KEY_MODEL_ID);
        if (StringUtils.isEmpty(modelId)) {
            Object param = getFormCustomParam(KEY_MODEL_ID);
            if (param == null && StringUtils.isNotEmpty(sign)) {
                // many openers hand the model id under the model field's name ("model")
                param = getFormCustomParam(sign);
            }
            modelId = param == null ? "" : param.toString();
        }
        if (StringUtils.isEmpty(modelId) || "0".equals(modelId)) {
            DynamicObject userselect = getUserSelect();
            if (userselect != null) {
                modelId = userselect.getString("model");
            }
        }
        if (StringUtils.isEmpty(modelId)) {
            return 0L;
        }
        return Long.parseLong(modelId);
    }

    default long getModelId() {
        Long modelId = loadModelId();
        return modelId == null ? 0L : modelId;
    }

    default String getCurModelNumber() {
        long modelId = getModelId();
        return modelId == 0L ? "" : MemberReader.findModelNumberById(modelId);
    }

    default <T> T getFormCustomParam(String key) {
        return getPluginView().getFormShowParameter().getCustomParam(key);
    }

    default <T> T getFormCustomParam(String key, T defaultValue) {
        T value = getFormCustomParam(key);
        return value == null ? defaultValue : value;
    }

    default void setFormCustomParam(String key, Object value) {
        getPluginView().getFormShowParameter().setCustomParam(key, value);
    }

    default String toByteSerialized(Object obj) {
        return ObjectSerialUtil.toByteSerialized(obj);
    }

    default <T> T deSerializedBytes(String serial) {
        return ObjectSerialUtil.deSerializedBytes(serial);
    }

    default long getUserId() {
        return RequestContext.get().getCurrUserId();
    }

    default long getOrgId() {
        return RequestContext.get().getOrgId();
    }

    default DynamicObject getUserSelect() {
        return UserSelectServiceHelper.getUserSelectDynamicObject(String.valueOf(getUserId()),
                UserSelectServiceHelper.defaultFileds, getApplicationType());
    }

    default ApplicationTypeEnum getApplicationType() {
        return ModelUtil.queryApp(getPluginView());
    }

    default boolean isRPT() {
        return ApplicationTypeEnum.RPT == getApplicationType();
    }

    default boolean isCM() {
        return ApplicationTypeEnum.CM == getApplicationType();
    }

    default boolean isFIDM() {
        return ApplicationTypeEnum.FIDM == getApplicationType();
    }

    default boolean isEPM() {
        FormShowParameter fs = getPluginView().getFormShowParameter();
        return fs.getAppId() != null && kd.fi.bcm.common.AppUtil.isEpmAppId(fs.getAppId());
    }

    default boolean isCurModelAdmin(Long modelId) {
        return MemberPermHelper.isModelManager(modelId);
    }

    default boolean isExistChangeTypeDimension() {
        return isExistChangeTypeDimension(getModelId());
    }

    default boolean isExistChangeTypeDimension(Object modelId) {
        return MemberReader.isExistChangeTypeDimension(modelId);
    }

    default boolean isExistAuditTrailDimension() {
        return isExistAuditTrailDimension(getModelId());
    }

    default boolean isExistAuditTrailDimension(Object modelId) {
        return MemberReader.isExistAuditTrailDimension(modelId);
    }

    /** The id of the model's dimension of that number, 0 when the model has none. */
    default long queryDimensionId(Object modelId, String dimNumber) {
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "id",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", dimNumber)});
        return dim == null ? 0L : dim.getLong("id");
    }

    /** Whether the period of the organisation is open for that status field (e.g. "datastatus"). */
    default boolean checkPeriodStatus(long modelId, String orgNumber, long scenarioId, long yearId, long periodId, String statusField) {
        return PeriodSettingHelper.checkPeriodStatus(modelId, orgNumber, scenarioId, yearId, periodId, statusField);
    }

    /**
     * Keeps the value now in the field of that key as the user's choice on this model; a field an opening page left
     * empty keeps what the page set on the selection UserSelectUtil.getUserSelectAfterCreateNewData handed it.
     */
    default void savetUserSelectWhenOtherChange(String key, UserSelectModel userSelectModel) {
        Object value = getPluginView().getModel().getValue(key);
        String id = value instanceof DynamicObject ? ((DynamicObject) value).getString("id") : (value == null ? "" : value.toString());
        UserSelectModel handed = ThreadCache.get(UserSelectUtil.KEY_HANDED_SELECT + getPluginView().getPageId());
        if (id.isEmpty() && handed != null) {
            userSelectModel = handed;
        }
        userSelectModel.setModel(String.valueOf(getModelId()));
        userSelectModel.setModifier(String.valueOf(getUserId()));
        userSelectModel.setApplication(getApplicationType());
        if (userSelectModel != handed) switch (key) {
            case "entity":
                userSelectModel.setOrg(id);
                break;
            case "scenario":
                userSelectModel.setScene(id);
                break;
            case "year":
                userSelectModel.setYear(id);
                break;
            case "period":
                userSelectModel.setPeriod(id);
                break;
            case "currency":
                userSelectModel.setCurrency(id);
                break;
            case "cslscheme":
                userSelectModel.setCslScheme(id);
                break;
            default:
                break;
        }
        UserSelectServiceHelper.saveUserSelect(userSelectModel);
    }

    default void saveUserChangedCslscheme(DynamicObject cslscheme) {
        UserSelectModel userSelectModel = new UserSelectModel();
        userSelectModel.setModel(String.valueOf(getModelId()));
        userSelectModel.setModifier(String.valueOf(getUserId()));
        userSelectModel.setApplication(getApplicationType());
        userSelectModel.setCslScheme(cslscheme == null ? "" : cslscheme.getString("id"));
        UserSelectServiceHelper.saveUserSelect(userSelectModel);
    }

    default Boolean propertyChangedDimUse(String key, DynamicObject newValue) {
        return propertyChangedDimUse(key, newValue, false, false);
    }

    /**
     * A dimension field changed: a member the user may not use (or, with isOnlyLeaf, a parent
     * member) is refused and the field cleared, with a tip when asked; an accepted one is kept as
     * the user's choice. Returns whether the member was accepted.
     */
    default Boolean propertyChangedDimUse(String key, DynamicObject newValue, boolean showTip, boolean isOnlyLeaf) {
        IFormView view = getPluginView();
        if (view.getPageCache().get("modelPrem") == null && getModelId() != 0L) {
            SingleMemberF7Util.cacheModelPrem(view.getPageCache(), getModelId(), getApplicationType());
        }
        Boolean accepted = SingleMemberF7Util.isSureReturn(view.getPageCache(), key, newValue, isOnlyLeaf);
        if (!accepted) {
            view.getModel().beginInit();
            view.getModel().setValue(key, null);
            view.getModel().endInit();
            view.updateView(key);
            if (showTip) {
                view.showTipNotification(ResManager.loadKDString("没有该成员的权限或该成员不可选。", "AbstractBaseListPlugin_14", "fi-bcm-formplugin"));
            }
            return false;
        }
        savetUserSelectWhenOtherChange(key, new UserSelectModel());
        return true;
    }

    /** The user's permission on the organisation member of the model (read-write when none is set). */
    default int memberPermOfOrg(String orgId) {
        if (orgId == null || orgId.isEmpty()) {
            return PermEnum.NOPERM.getValue();
        }
        long modelId = getModelId();
        if (MemberPermHelper.isModelManager(modelId)) {
            return PermEnum.READWRITE.getValue();
        }
        Map<Long, Integer> permMap = MemberPermHelper.getMemberPermission("bcm_entitymembertree", queryDimensionId(modelId, "Entity"), modelId);
        return permMap.getOrDefault(Long.valueOf(orgId), PermEnum.READWRITE.getValue());
    }

    /** Whether the user may see the organisation (read or write). */
    default boolean checkOrgMemberIsReadWrite(String orgId) {
        return memberPermOfOrg(orgId) != PermEnum.NOPERM.getValue();
    }

    default boolean checkOrgMemberIsOnlyRead(String orgId) {
        return memberPermOfOrg(orgId) == PermEnum.READONLY.getValue();
    }

    /** The organisation a shared organisation member stands for (the member itself when it is not shared). */
    default long getEntityBaseMemberId(Object orgId) {
        return TreeStructureServiceHelper.getEntityBaseMemberId(LongUtil.toLong(orgId));
    }

    default Map<Long, Long> getEntityBaseMemberIds(Collection<Long> orgIds) {
        return TreeStructureServiceHelper.getEntityBaseMemberIds(orgIds);
    }

    default IClientViewProxy getClientViewProxy() {
        return getPluginView().getService(IClientViewProxy.class);
    }

    /** Remembers which field keys are single-member F7s of which type; onGetControl builds them. */
    default void initSingleMemberF7(Map<String, SingleF7TypeEnum> dimKeyMap2Type) {
        getPluginView().getPageCache().put(DIM_KEY_MAP_2_TYPE, toByteSerialized(dimKeyMap2Type));
    }

    default void asMapF7toType(List<String> dimKeys, SingleF7TypeEnum type, Map<String, SingleF7TypeEnum> map) {
        for (String key : dimKeys) {
            map.put(key, type);
        }
    }

    /** The plug-in itself when it handles the F7 selection, else a handle that asks for the model first. */
    default SingleMemberF7Util.ISingleMemberF7Handle getSingleMemberF7Handle(List<String> dimKeys) {
        if (getPlugin() instanceof SingleMemberF7Util.ISingleMemberF7Handle) {
            return (SingleMemberF7Util.ISingleMemberF7Handle) getPlugin();
        }
        return e -> {
            if (getModelId() == 0L) {
                throw new KDBizException(ResManager.loadKDString("请先选择体系。", "PageDimMemSetPlugin_2", "fi-bcm-formplugin"));
            }
        };
    }

    default void bcmInit() {
        ThreadCacheUtil.putCurrentAppId(getPluginView());
    }

    /** A form opened without an app id runs in the app of the page that opened it. */
    default void bcmPreOpen(PreOpenFormEventArgs e) {
        FormShowParameter fs = e.getFormShowParameter();
        String appId = ThreadCacheUtil.getCurrentAppId();
        if (StringUtils.isEmpty(fs.getAppId()) && StringUtils.isNotEmpty(appId)) {
            fs.setAppId(appId);
        }
    }

    default void bcmProChange(PropertyChangedArgs e) {
        BcmBasePluginUtil.propertyChanged(getPlugin(), e);
    }

    /** A dynamic page's controls are the elements of its page. */
    default void getBcmControl(OnGetControlArgs e) {
        if (getPlugin() instanceof DynamicPage) {
            IFormView view = getPluginView();
            Page page = ((DynamicPage) getPlugin()).getPage(view);
            Element element = page == null ? null : page.findElementBySign(e.getKey());
            if (element != null) {
                e.setControl(element.getControl(view));
            }
        }
    }

    /** A dynamic page adds fields at run time, so it works on its own copy of the entity type. */
    default void getBcmEntityType(GetEntityTypeEventArgs e) {
        try {
            e.setNewEntityType(e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new KDBizException(ex.getMessage());
        }
    }

    default Object getValue(String key) {
        return getPlugin().getView().getModel().getValue(key);
    }
}
