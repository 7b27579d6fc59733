/*
 * Base form plugin that routes form lifecycle events to the hooks it inherits (bcmInit,
 * bcmProChange, bcmPreOpen, getBcmControl), narrows the model selection list, builds single-member
 * F7 controls and writes operation logs. Dimension keys and their F7 types are read once from the
 * page cache into a field. Each F7 built for them is kept in a case-insensitive control cache, so
 * later requests for the same key reuse it. After item and button clicks the current app id is
 * stored in the thread cache, and the logging methods all tag entries with the current model id.
 */
package kd.fi.bcm.formplugin;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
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
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.util.ModelUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.AppUtil;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.ThreadCacheUtil;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;

import org.apache.commons.collections4.map.CaseInsensitiveMap;

public class AbstractBaseBasicPlugIn extends AbstractBasePlugIn implements BeforeF7SelectListener, BCMBaseFunction,IOperationLog {
    /**
     * Page-cache key for a serialized map that redirects a requested control key to the key used
     * to look up and build its F7.
     */
    protected static final String F7KEY2DIM = "f7Key2Dim";
    /**
     * Controls built in onGetControl; case-insensitive keys mean "Entity" and "entity" resolve to
     * the same entry.
     */
    protected Map<String, Control> cacheControls = new CaseInsensitiveMap<>();
    /**
     * Dimension key to F7 type map, null until getDimKeysFromCache first reads the page cache,
     * then kept for this plugin instance.
     */
    private Map<String, SingleF7TypeEnum> map;

    @Override
    public void registerListener(EventObject e) {
        // The control is cast to BasedataEdit, so a model-sign control of another type would throw
        // ClassCastException; with no such control no listener is added.
        BasedataEdit basedataEdit = (BasedataEdit) this.getControl(getModelSign());
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        this.bcmInit();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        this.bcmProChange(e);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Forms of EPM apps skip bcmPreOpen entirely and are opened with hasRight set to true
        // instead.
        if (!AppUtil.isEpmAppId(e.getFormShowParameter().getAppId())) {
            bcmPreOpen(e);
        } else {
            FormShowParameter fs = ((FormShowParameter) e.getSource());
            fs.setHasRight(true);
        }
    }

    /**
     * Key of the model field; registerListener and beforeF7Select both use it, so subclasses
     * override it when the model field has another key.
     */
    public String getModelSign() {
        return "model";
    }


    /**
     * A null list is treated as empty, and every key gets the same type; for example
     * ["entity","account"] with type T becomes {entity:T, account:T}, and duplicate keys collapse
     * to one entry.
     */
    protected void initSingleMemberF7(List<String> dimkeys, SingleF7TypeEnum f7type) {
        Map<String, SingleF7TypeEnum> f7map = new HashMap<>();
        if (dimkeys == null) {
            dimkeys = new ArrayList<>();
        }
        dimkeys.forEach(dimkey -> f7map.put(dimkey, f7type));
        initSingleMemberF7(f7map);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        this.getBcmControl(e);
        // f7Key may be redirected below, while pagekey keeps the key the form asked for; the F7 is
        // built for both keys and cached under pagekey.
        String f7Key = e.getKey();
        String pagekey = e.getKey();
        // Only keys registered in the dimension map get a single-member F7; other keys are left to
        // getBcmControl or the default control.
        if (getDimKeysFromCache().containsKey(f7Key)) {
            SingleF7TypeEnum type = getDimKeysFromCache().get(f7Key);
            Map<String, String> f7Key2Dim = null;
            // With a mapping {"entity1":"entity"}, a request for "entity1" looks up and builds
            // with "entity"; a missing or empty entry keeps the original key.
            if (StringUtils.isNotEmpty(getPageCache().get(F7KEY2DIM))) {
                f7Key2Dim = (Map<String, String>) deSerializedBytes(getPageCache().get(F7KEY2DIM));
                f7Key = f7Key2Dim != null && StringUtils.isNotEmpty(f7Key2Dim.get(f7Key)) ? f7Key2Dim.get(f7Key) : f7Key;
            }
            Control ctrl = cacheControls.get(f7Key);
            if (ctrl != null) {
                e.setControl(ctrl);
            } else {
                // The select handler is created at each select event and receives every registered
                // dimension key, not just this one.
                BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.getBasedataEditSingleMemberF7(getView(), getModel(), getModelId(), f7Key, pagekey, ev -> getSingleMemberF7Handle(Lists.newArrayList(getDimKeysFromCache().keySet())).beforeSingleMemberF7Select(ev), false, type);
                f7.setDisplayProp("name");
                e.setControl(f7);
                cacheControls.put(pagekey, f7);
            }
        }
    }

    private Map<String, SingleF7TypeEnum> getDimKeysFromCache() {
        // "dimKeyMap2Type" is read only on the first call; an empty value yields an empty map, and
        // later page-cache changes are not seen by this instance.
        if (this.map == null) {
            String searialDimKeys = getPageCache().get("dimKeyMap2Type");
            this.map = StringUtils.isNotEmpty(searialDimKeys) ? (Map<String, SingleF7TypeEnum>) deSerializedBytes(searialDimKeys) : new HashMap(0);
        }
        return this.map;
    }
    /**
     * 主界面权限过滤
     *
     * @param beforeF7SelectEvent beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Only the model field is filtered; the event source is cast to BasedataEdit.
        if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals(getModelSign())) {
            if (StringUtils.isNotEmpty(getModelSign()) && this.getControl(getModelSign()) != null) {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                List<QFilter> qFilterList = ((BasedataEdit) this.getControl(getModelSign())).getQFilters();
                if (qFilterList == null) {
                    qFilterList = new ArrayList<>();
                }
                // The field's existing QFilters are combined with the model filter for the current
                // view, and the result becomes the list filter of the selection form.
                qFilterList.addAll(ModelUtil.getModelFilter(this.getView()));
                showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            }
        }
    }


    @Override
    public AbstractFormPlugin getPlugin() {
        return this;
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // Plugins that are also DynamicPage supply their own entity type through getBcmEntityType
        // instead of the default.
        if (this instanceof DynamicPage) {
           this.getBcmEntityType(e);
        } else {
            super.getEntityType(e);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Runs after the default handling so that code later in this thread can read the current
        // app id.
        ThreadCacheUtil.putCurrentAppId(this.getView());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        ThreadCacheUtil.putCurrentAppId(this.getView());
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Only guide pages whose page id starts with "&guidemain" qualify, and then only when the
        // main view's sub tab shows "tabpageap" and the main view was itself opened from the guide
        // page.
        if (GuidePageUtils.isFromGuide(this.getView()) && this.getView().getPageId().startsWith("&guidemain")) {
            kd.bos.form.container.Tab tab = (kd.bos.form.container.Tab) this.getView().getMainView().getControl("_submaintab_");
            if (tab != null && "tabpageap".equals(tab.getCurrentTab())) {
                IFormView mainView = this.getView().getMainView();
                if (mainView != null && mainView.getFormShowParameter().getCustomParam("from_guide_page") != null) {
                    Map<String, Object> arg = new HashMap<>(16);
                    arg.put("pageId", mainView.getPageId());
                    // Sends a client-side closeWindow action for the main view's page id, so the
                    // main window closes together with this page.
                    mainView.getService(IClientViewProxy.class).addAction("closeWindow", arg);
                }
            }
        }
    }

    @Override
    public String getBizEntityNumber() {
        return this.getModel().getDataEntityType().getName();
    }

    @Override
    public String getBizAppId() {
        return this.getView().getFormShowParameter().getAppId();
    }

    @Override
    public void writeLog(String opName, String opDescriotion) {
        long modelId = getModelId();
        ILogService logService = ServiceFactory.getService(ILogService.class);
        // Log entries carry the current model id and, as the business entity, the name of this
        // form's data entity type.
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, modelId, getBizEntityNumber());
        logService.addLog(logInfo);
    }
    public void writeOperationLog(String opName, String objNumber,String objName,String result){
        // 数据新增,编号为objNumber，名称为objName,新增成功
        writeLog(opName,objNumber + " " + objName + "," + opName + result);
    }

    /**
     * Same as writeLog, except that the entity number comes from the caller, so entries can be
     * filed under another entity.
     */
    public void writeLogWithEntityNumber(String entityNumber, String opName, String opDescriotion) {
        long modelId = getModelId();
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, modelId, entityNumber);
        logService.addLog(logInfo);
    }
    public void writeSuccessLogWithEntityNumber(String entityNumber,String opName, String objNumber){
        // The localized template receives the object number as argument 1 and the operation name
        // as argument 2.
        writeLogWithEntityNumber(entityNumber,opName,String.format(ResManager.loadKDString("编号%1$s，%2$s成功",
                "AbstractBaseBasicPlugIn_1","fi-bcm-formplugin"),objNumber,opName));
    }



    public Object getValue(String key) {
        return getModel().getValue(key);
    }

    public void setValue(String key, Object value) {
        getModel().setValue(key, value);
    }
}
