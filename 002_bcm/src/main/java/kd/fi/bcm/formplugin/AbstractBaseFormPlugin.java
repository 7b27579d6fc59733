/*
 * Wires the platform's form events into the BCMBaseFunction hooks: bcmInit on initialize,
 * bcmPreOpen before opening and bcmProChange on every field change. onGetControl turns the field
 * keys that initSingleMemberF7 stored in the page cache into single-member F7 controls, building
 * each once and reusing it from cacheControls. Permission checks start from an operation key,
 * which getPerm resolves to an "entity@item" pair. doCheckPermission then throws unless the user
 * holds that item on the current model or has root permission on it. Every log writer ends in
 * writeLogWithEntityNumber, which tags the entry with the current model id.
 */
package kd.fi.bcm.formplugin;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.business.permission.cache.BcmPermSingleModel;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.ModelUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.AppUtil;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.ThreadCacheUtil;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.importhelper.AbsCommonImport;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;

import org.apache.commons.collections4.map.CaseInsensitiveMap;

/**
 * Base of the BCM form plug-ins: the model field's F7 filter, single-member F7 controls built on
 * demand, permission checks by operation key, page-cache flags and operation logs against the
 * current model.
 */
public class AbstractBaseFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, BCMBaseFunction, IOperationLog {
    protected static final Log log = LogFactory.getLog(AbstractBaseFormPlugin.class);
    /**
     * Page-cache key of a serialized map from a page field key to the key its F7 is built for;
     * onGetControl applies it.
     */
    protected static final String F7KEY2DIM = "f7Key2Dim";
    /**
     * Keyed by the field's page key, so each field builds its F7 once. Case-insensitive, so
     * "Entity" and "entity" share one entry.
     */
    protected Map<String, Control> cacheControls = new CaseInsensitiveMap<>();
    /**
     * Decoded copy of the DIM_KEY_MAP_2_TYPE cache entry; null means it still has to be read, and
     * initSingleMemberF7 resets it.
     */
    private Map<String, SingleF7TypeEnum> dimKeyMap;

    @Override
    public AbstractFormPlugin getPlugin() {
        return this;
    }

    @Override
    public void initialize() {
        // The platform's own initialization runs first, then BCM's.
        super.initialize();
        this.bcmInit();
    }

    /** A hyperlink cell clicked; the pages that listen to their hyperlinks handle it. */
    public void hyperLinkClick(HyperLinkClickEvent evt) {
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The plug-in registers for F7 events only when the model sign names a base data field, so
        // beforeF7Select only ever sees that field.
        if (StringUtils.isNotEmpty(getModelSign()) && getView().getControl(getModelSign()) instanceof BasedataEdit) {
            ((BasedataEdit) getView().getControl(getModelSign())).addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Pages of an EPM app skip BCM's pre-open handling and are marked as permitted outright.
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
        setCSLSchemeF7Visiable(e);
    }

    /** The consolidation scheme field shows only in the consolidation app. */
    protected void setCSLSchemeF7Visiable(EventObject e) {
        // Guards pages whose entity has no cslscheme property.
        if (getModel().getDataEntityType().getProperties().containsKey("cslscheme")) {
            getView().setVisible(isCM(), "cslscheme");
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // Dynamic pages get their entity type from BCM; other pages keep the platform's.
        if (this instanceof DynamicPage) {
            this.getBcmEntityType(e);
        } else {
            super.getEntityType(e);
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // getBcmControl sees every key; only keys in the cached dimension map also get a
        // single-member F7.
        this.getBcmControl(e);
        String f7Key = e.getKey();
        // f7Key may be redirected below, while pagekey stays the field's own key, which the
        // control is cached and returned under. For example, with F7KEY2DIM mapping "entity2" to
        // "bcm_entitymembertree", the F7 is built for the entity tree but cached as "entity2".
        String pagekey = e.getKey();
        if (getDimKeysFromCache().containsKey(f7Key)) {
            SingleF7TypeEnum type = getDimKeysFromCache().get(f7Key);
            if (StringUtils.isNotEmpty(getPageCache().get(F7KEY2DIM))) {
                Map<String, String> f7Key2Dim = deSerializedBytes(getPageCache().get(F7KEY2DIM));
                // A missing or empty mapping leaves the page key as the F7 key.
                f7Key = f7Key2Dim != null && StringUtils.isNotEmpty(f7Key2Dim.get(f7Key)) ? f7Key2Dim.get(f7Key) : f7Key;
            }
            Control ctrl = cacheControls.get(pagekey);
            if (ctrl != null) {
                e.setControl(ctrl);
            } else {
                // The select handler receives all cached dimension keys each time a selection
                // starts.
                BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.getBasedataEditSingleMemberF7(getView(), getModel(), getModelId(), f7Key, pagekey,
                        ev -> getSingleMemberF7Handle(Lists.newArrayList(getDimKeysFromCache().keySet())).beforeSingleMemberF7Select(ev), false, type);
                // The hook runs before the control is handed out and cached, so subclasses can
                // adjust each built F7 once.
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

    /** The single-member F7 keys and their types, as {@link #initSingleMemberF7} cached them. */
    protected Map<String, SingleF7TypeEnum> getDimKeysFromCache() {
        if (this.dimKeyMap == null) {
            String serial = getPageCache().get(DIM_KEY_MAP_2_TYPE);
            // An empty cache returns a fresh empty map without storing it. A later
            // initSingleMemberF7 is therefore still picked up on the next call.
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
        // Dropping the decoded copy makes the next getDimKeysFromCache read the map just stored.
        this.dimKeyMap = null;
    }

    /** The model F7 lists only the models of this app the user may see. */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String sign = getModelSign();
        if (StringUtils.isNotEmpty(sign) && evt.getSource() instanceof BasedataEdit && sign.equals(((BasedataEdit) evt.getSource()).getKey())) {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> filters = ((BasedataEdit) evt.getSource()).getQFilters();
            // The field's filters are copied, so adding the model filter leaves the field's own
            // list unchanged.
            filters = filters == null ? new ArrayList<>() : new ArrayList<>(filters);
            filters.addAll(ModelUtil.getModelFilter(getView()));
            // Replaces the list's filter parameter with the field filters plus the model filter.
            showParameter.setListFilterParameter(new ListFilterParameter(filters, null));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // After the platform handles the click, the thread's cached app id is set to this view's.
        ThreadCacheUtil.putCurrentAppId(this.getView());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        ThreadCacheUtil.putCurrentAppId(this.getView());
    }

    public String getModelNumber() {
        return getCurModelNumber();
    }

    /** The page's scenario: its scenario field, else KEY_SCENARIO_ID of the page cache or the form's parameter; 0 when none. */
    public Long getScenarioId() {
        // The scenario field wins when it holds a chosen scenario; the cache and the form
        // parameter are read only otherwise.
        if (getModel().getDataEntityType().getProperties().containsKey("scenario")) {
            Object scenario = getModel().getValue("scenario");
            if (scenario instanceof kd.bos.dataentity.entity.DynamicObject) {
                return ((kd.bos.dataentity.entity.DynamicObject) scenario).getLong("id");
            }
        }
        String scenarioId = getPageCache().get("KEY_SCENARIO_ID");
        if (StringUtils.isEmpty(scenarioId)) {
            Object param = getFormCustomParam("KEY_SCENARIO_ID");
            scenarioId = param == null ? "" : param.toString();
        }
        // With "123" cached the result is 123; with nothing anywhere it is 0. A non-numeric value
        // makes Long.parseLong throw NumberFormatException.
        return StringUtils.isEmpty(scenarioId) ? 0L : Long.parseLong(scenarioId);
    }

    /** Removes the organisations the user has no permission on. */
    protected void delOrgMenberPerm(kd.bos.dataentity.entity.DynamicObjectCollection doc, Object modelId) {
        long model = kd.fi.bcm.common.util.LongUtil.toLong(modelId);
        java.util.Set<Long> noPerm = MemberPermHelper.getNoPermissionIds("bcm_entitymembertree", queryDimensionId(model, "Entity"), model);
        // Removes rows from the caller's collection in place.
        doc.removeIf(org -> noPerm.contains(org.getLong("id")));
    }

    /** The key of the page's period field, which the scenario's period settings are checked on. */
    public String getPeriodLogo() {
        return "period";
    }

    public Object getValue(String key) {
        return getModel().getValue(key);
    }

    /** The key of the F7 field of a dimension's members, e.g. "bcm_userdefinedmembertree_ud1". */
    protected String sugarF7Key(String memberEntityNumber, String dimNumber) {
        return BcmBasePluginUtil.sugarF7Key(memberEntityNumber, dimNumber);
    }

    /** The entity number behind an F7 key: user-defined dimension keys carry their dimension number after it. */
    protected String getEntityNumByF7key(String f7Key) {
        // Every user-defined dimension key maps to the shared member tree entity, whatever
        // dimension it carries.
        return BcmBasePluginUtil.isUserDefineDimension(f7Key) ? "bcm_userdefinedmembertree" : f7Key;
    }

    /** The dimension number a user-defined dimension's F7 key carries after "bcm_userdefinedmembertree_"; null for other keys. */
    protected String splitUserDefineDimNumByF7key(String f7Key) {
        String prefix = "bcm_userdefinedmembertree_";
        // For example, "bcm_userdefinedmembertree_ud1" gives "ud1".
        return f7Key.startsWith(prefix) ? f7Key.substring(prefix.length()) : null;
    }

    public void setValue(String key, Object value) {
        getModel().setValue(key, value);
    }

    public Object getValueOnModel(String key) {
        return getModel().getValue(key);
    }

    public void setValueOnModel(String key, Object value) {
        getModel().setValue(key, value);
    }

    public void cacheTrueOrFalseFlag(String key, boolean flag) {
        // Flags are stored as "true" or "false" strings.
        getPageCache().put(key, String.valueOf(flag));
    }

    public boolean isTrueFlagInCache(String key) {
        // A missing key parses as false.
        return Boolean.parseBoolean(getPageCache().get(key));
    }

    public void removeCache(String key) {
        getPageCache().remove(key);
    }

    public boolean isAddNewStatus() {
        return getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW;
    }

    public boolean isEditStatus() {
        return getView().getFormShowParameter().getStatus() == OperationStatus.EDIT;
    }

    public boolean isViewStatus() {
        return getView().getFormShowParameter().getStatus() == OperationStatus.VIEW;
    }

    /** Hands the data to the parent page, serialized (the parent reads it back with ObjectSerialUtil.deSerializedBytes), and closes this one. */
    public void returnDataToParent(Object data) {
        // The data is handed over before the view closes, so the parent's close callback can read
        // it.
        getView().returnDataToParent(ObjectSerialUtil.toByteSerialized(data));
        getView().close();
    }

    public Object getReturnData(ClosedCallBackEvent e) {
        return e.getReturnData();
    }

    /** Opens the common import form running that import plug-in for the entity. */
    public void invokeOperation(String entityName, String pluginPath, String listName, String callBackId) {
        AbsCommonImport.invokeOperation(entityName, pluginPath, new CloseCallBack(this, callBackId), getModelId(),
                getApplicationType(), getView(), listName);
    }

    public String getPermEntityId() {
        FormShowParameter fs = getView().getFormShowParameter();
        // A list page checks permissions against the bill form it lists, when it has one, rather
        // than against the list entity.
        if (fs instanceof ListShowParameter && StringUtils.isNotEmpty(((ListShowParameter) fs).getBillFormId())) {
            return ((ListShowParameter) fs).getBillFormId();
        }
        return getView().getEntityId();
    }

    /** The entity and permission item ("entity@item") the operation key is checked against, or null. */
    public String[] getPerm(String opkey, String entityId) {
        Map<String, Map<String, String>> permitem = BcmPermSingleModel.getInstance().getPermitem();
        Map<String, String> map = permitem.get(entityId);
        // Falls back to the view's own entity when the given entity has no permission items.
        if (map == null) {
            map = permitem.get(getView().getEntityId());
        }
        String permValue = map == null ? null : map.get(opkey);
        if (permValue == null) {
            return null;
        }
        // For example, "bcm_x@item1" gives ["bcm_x", "item1"]. A value without "@" splits into one
        // part and yields null, which means no check.
        String[] perm = permValue.split("@");
        return perm.length < 2 ? null : perm;
    }

    public String[] getPerm(String opkey) {
        return getPerm(opkey, getPermEntityId());
    }

    public void checkPerm(String opkey) {
        // The op-key and entity hooks run before the lookup, so subclasses can point an operation
        // at another item.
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
        // No permission item means the operation goes ahead unchecked.
        if (perm == null) {
            return;
        }
        doCheckPermission(perm[0], perm[1]);
    }

    protected void doCheckPermission(String entityNum, String permItemId) {
        doCheckPermission(entityNum, permItemId, getModelId(), getApplicationType().appnum);
    }

    /** Refuses the operation unless the user holds the item on the model or administers it. */
    public void doCheckPermission(String entityNum, String permItemId, Long modelId, String appnum) {
        long userId = RequestContext.get().getCurrUserId();
        int result = BcmBasePluginUtil.checkPermission(userId, modelId, appnum, entityNum, permItemId);
        // A result of 0 means the user does not hold the item; root permission on the model
        // overrides that.
        if (result == 0 && !MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId))) {
            throw new KDBizException(ResManager.loadKDString("您没有此操作权限！", "AbstractBaseListPlugin_4", "fi-bcm-formplugin"));
        }
    }

    /** The permission result of each button of the page that has a permission item (1 held, 0 not); buttons without one are left out. */
    public Map<String, Integer> getButtonsPermByPage(String page, String... buttons) {
        Map<String, Integer> result = new HashMap<>(buttons.length);
        long userId = RequestContext.get().getCurrUserId();
        for (String button : buttons) {
            String[] perm = getPerm(button, page);
            if (perm != null) {
                // The model and app are the page's current ones, whichever page is asked about.
                result.put(button, BcmBasePluginUtil.checkPermission(userId, getModelId(), getApplicationType().appnum, perm[0], perm[1]));
            }
        }
        return result;
    }

    public Map<String, Integer> getButtonsPerm(String... buttons) {
        return getButtonsPermByPage(getPermEntityId(), buttons);
    }

    /** Whether the user holds the permission item of the entity on the page's model (or administers the model). */
    public boolean checkOperationPermission(String entityNum, String permItemId) {
        long userId = RequestContext.get().getCurrUserId();
        long modelId = getModelId();
        // Any nonzero result counts as held, as does root permission on the model.
        return BcmBasePluginUtil.checkPermission(userId, modelId, getApplicationType().appnum, entityNum, permItemId) != 0
                || MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId));
    }

    @Override
    public String getBizEntityNumber() {
        // Log entries are filed under the name of the page's data entity.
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
        // The entry is built against the current model id.
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, getModelId(), entityNumber);
        logService.addLog(logInfo);
    }

    public void writeOperationLog(String opName, String objNumber, String objName, String result) {
        // For example, ("Delete", "A01", "Cash", "OK") logs "A01 Cash,DeleteOK".
        writeLog(opName, objNumber + " " + objName + "," + opName + result);
    }

    public void writeOperationLog(String opName, String result) {
        writeLog(opName, opName + result);
    }

    public void writeSuccessLog(String opName, String objNumber) {
        // The localized template puts the object number first and the operation name second.
        writeLog(opName, String.format(ResManager.loadKDString("编号%1$s，%2$s成功", "AbstractBaseBasicPlugIn_1", "fi-bcm-formplugin"), objNumber, opName));
    }

    public void writeFailLog(String opName, String objNumber) {
        writeLog(opName, String.format(ResManager.loadKDString("编号%1$s，%2$s失败", "AbstractBaseFormPlugin_6", "fi-bcm-formplugin"), objNumber, opName));
    }

    public void writeSuccessLogWithEntityNumber(String entityNumber, String opName, String objNumber) {
        writeLogWithEntityNumber(entityNumber, opName, String.format(ResManager.loadKDString("编号%1$s，%2$s成功",
                "AbstractBaseBasicPlugIn_1", "fi-bcm-formplugin"), objNumber, opName));
    }

    /** Hides the controls (the item itself when none given) when the user lacks the item's operation permission. */
    public void checkItemAuthForHide(String itemKey, String... hideKeys) {
        String[] perm = getPerm(itemKey);
        if (perm != null && !checkOperationPermission(perm[0], perm[1])) {
            // With no hide keys given, the item itself is hidden.
            getView().setVisible(false, hideKeys.length == 0 ? new String[]{itemKey} : hideKeys);
        }
    }
}
