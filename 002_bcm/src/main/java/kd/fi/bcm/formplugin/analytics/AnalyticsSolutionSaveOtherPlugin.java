/*
 * Backs a dialog that saves an analytics solution (entity bcm_analyticssoluentry) for the current
 * model, either updating it in place in EDIT status or writing a cloned copy in ADDNEW status.
 * When the form opens, it reads the model id and solution id from the custom parameters. It loads
 * the solution from the database by id, or deserializes it from the "solutionSerial" parameter,
 * and copies its fields into the form. Choosing scope "2" shows the permission-class field and
 * makes it required. The catalog lookup is replaced by a modal tree form whose close callback
 * fills the field. Saving checks the inputs and name uniqueness, writes the entity and its
 * permission class, and in ADDNEW hands the new id and a serialized copy back to the parent view.
 */
package kd.fi.bcm.formplugin.analytics;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.CodeRuleUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

public class AnalyticsSolutionSaveOtherPlugin extends AbstractBaseFormPlugin {

    /**
     * Control and field keys used with the view and model; "catalog" is both a basedata field
     * value and a click/F7 source.
     */
    private static final String BTN_CANCEL = "btn_cancel";
    private static final String BTN_SAVE = "btn_save";
    private static final String BTN_CATALOG = "catalog";
    private static final String SCOPE = "scope";
    /**
     * Scope value meaning the solution's visibility is governed by a permission class; it drives
     * the permclass field's visibility and the required check on save.
     */
    private static final String SCOPE_BY_PERM_CLASS = "2";
    private static final String PERM_CLASS = "permclass";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The catalog control may be absent from the form, hence the null check before adding the
        // F7 listener that routes lookups to beforeF7Select.
        BasedataEdit basedataEdit = (BasedataEdit) this.getControl(BTN_CATALOG);
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
        this.addClickListeners(BTN_CANCEL, BTN_SAVE, BTN_CATALOG);
        // Passes the current model id when configuring the permclass lookup filter.
        PermClassEntityHelper.setPermClassFilter((BasedataEdit) this.getControl(PERM_CLASS), this.getModelId());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> param = getView().getFormShowParameter().getCustomParams();
        // The "model" custom parameter must be present, because toString on a missing value throws
        // a NullPointerException.
        String modelId = param.get("model").toString();
        getPageCache().put("KEY_MODEL_ID", modelId);
        OperationStatus status = getView().getFormShowParameter().getStatus();
        boolean editFlag = OperationStatus.EDIT == status;
        Object solutionId = param.get("solutionId");
        if (solutionId != null && editFlag) {
            SearchHelper.setObjectCache(getView(), "solutionId", solutionId);
        }
        // In EDIT status the solution id (possibly null) is cached so that
        // getCurrentAnalyticsSolution can choose between a database load and deserialization.
        if (editFlag) {
            SearchHelper.setObjectCache(getView(), "solutionId", param.get("solutionId"));
            DynamicObject solution = getCurrentAnalyticsSolution();
            if (solution != null) {
                this.getModel().setValue("solutionname", solution.getString("solutionname"));
                this.getModel().setValue("scope", solution.getString("scope"));
                this.getModel().setValue("explanation", solution.getString("explanation"));
                this.getModel().setValue(BTN_CATALOG, solution.get(BTN_CATALOG));
                // Runs after scope has been set on the model, because setPermClassValue reads
                // scope from the model to decide whether to look up a class.
                setPermClassValue(solution);
                setEnableFields(solution.getString("solutionname"));
            }
            setVisibleByIsHwApp();
        }
        // Applies permclass visibility in every status, using whatever scope the model holds at
        // this point.
        setPermClassVisibleStatus(SCOPE_BY_PERM_CLASS.equals(getValue(SCOPE)));
        getView().setVisible(false, BTN_CATALOG);
    }
    /**
     * Locks name and scope when the solution's name equals the localized default-solution text; a
     * null name would throw here.
     */
    private void setEnableFields(String solutionname) {
        if (solutionname.equals(ResManager.loadKDString("默认方案", "AnalyticsSolutionSaveOtherPlugin_12", "fi-bcm-formplugin"))) {
            getView().setEnable(false, "solutionname", "scope");
        }
    }

    /**
     * Hides the catalog field unless ConfigServiceHelper reports an HW app.
     */
    private void setVisibleByIsHwApp() {
        boolean isHwApp = ConfigServiceHelper.isHwApp();
        if (!isHwApp) {
            getView().setVisible(Boolean.FALSE, BTN_CATALOG);
        }
    }

    /**
     * Only for scope "2", fetches the permission class linked to this solution id within the
     * model; if none exists, the permclass field stays empty.
     */
    private void setPermClassValue(DynamicObject solution) {
        if (SCOPE_BY_PERM_CLASS.equals(getValue(SCOPE))) {
            DynamicObject permClass = PermClassEntityHelper.getPermissionClassEntity("bcm_analyticssoluentry",
                    solution.getLong("id"), this.getModelId());
            if (permClass != null) {
                this.getModel().setValue(PERM_CLASS, permClass.getLong("permclass.id"));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String changePropertyName = e.getProperty().getName();
        if (SCOPE.equals(changePropertyName)) {
            if (SCOPE_BY_PERM_CLASS.equals(getValue(SCOPE))) {
                setPermClassVisibleStatus(true);
            } else {
                setPermClassVisibleStatus(false);
                // Clears the hidden permclass value when scope leaves "2", so that no class chosen
                // earlier stays in the model for later saving.
                getModel().setValue(PERM_CLASS, null);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Only the save button is acted on here; other click keys fall through to the superclass.
        if (BTN_SAVE.equals(key)) {
            saveOrUpdateInfo();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        if (BTN_CATALOG.equals(key)) {
            // Cancels the standard basedata lookup and opens the catalog tree modally instead; the
            // callback id matches the case handled in closedCallBack.
            beforeF7SelectEvent.setCancel(true);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_filelistentitytree");
            showParameter.setCaption(ResManager.loadKDString("分类", "AnalyticsSolutionSaveOtherPlugin_8", "fi-bcm-formplugin"));
            showParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_filelistentitytree");
            showParameter.setCloseCallBack(closeCallBack);
            getView().showForm(showParameter);
        }
        super.beforeF7Select(beforeF7SelectEvent);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        switch (actionId) {
            case "bcm_filelistentitytree":
				Map<String, Object> result = (Map<String, Object>) evt.getReturnData();
				// A null return means the tree form closed without a selection, so the field is
				// left unchanged.
				if (result == null) {
                    return;
                }
                // The returned "id" is parsed to a long and loaded as a bcm_templatecatalog
                // object, e.g. {"id": 1234} sets catalog to template catalog 1234.
                long catalogId = Long.parseLong(result.get("id").toString());
                DynamicObject dy = BusinessDataServiceHelper.loadSingle(catalogId, "bcm_templatecatalog");
                this.getModel().setValue(BTN_CATALOG, dy);
                break;
            default:
                break;
        }
    }

    private DynamicObject getCurrentAnalyticsSolution() {
        DynamicObject solution;
        // The cache must hold a Long for this cast to work. A positive id loads the stored
        // solution; otherwise the parent's serialized solution from the "solutionSerial" parameter
        // is used.
        Long solutionId = (Long) SearchHelper.getObjectCache(this.getView(), "solutionId");
        if (solutionId != null && solutionId > 0) {
            solution = BusinessDataServiceHelper.loadSingle(solutionId, "bcm_analyticssoluentry");
        } else {
            String solutionSerial = (String) getFormCustomParam("solutionSerial");
            solution = (DynamicObject) deSerializedBytes(solutionSerial);
        }
        return solution;
    }

    private void saveOrUpdateInfo() {
        String solutionName = (String) this.getModel().getValue("solutionname");
        // Validation order: non-empty name, then a permission class when scope is "2", then name
        // uniqueness; each failure shows a tip and saves nothing.
        if (StringUtil.isEmptyString(solutionName)) {
            this.getView().showTipNotification(ResManager.loadKDString("方案名称不能为空", "AnalyticsSolutionSaveOtherPlugin_0", "fi-bcm-formplugin"));
            return;
        }
        String scope = (String) this.getModel().getValue(SCOPE);
        if (StringUtil.equals(SCOPE_BY_PERM_CLASS, scope) && getValue(PERM_CLASS) == null) {
            this.getView().showTipNotification(ResManager.loadKDString("权限类不能为空。", "AnalyticsSolutionSaveOtherPlugin_11", "fi-bcm-formplugin"));
            return;
        }

        String opName = "";
        OperationStatus status = getView().getFormShowParameter().getStatus();
        DynamicObject solution = getCurrentAnalyticsSolution();
        // The solution must be non-null here, since its id is read for the uniqueness check; the
        // id only affects the EDIT query.
        if(!validataBeforeSave(status, solutionName, solution.getLong("id"))){
            return;
        }
        if (OperationStatus.EDIT == status) {
            // EDIT writes the form values onto the loaded solution and updates it. The permission
            // class is then saved against the solution's primary key and entity name.
            solution.set("updateuserid", this.getUserId());
            solution.set("updatetime", TimeServiceHelper.now());
            solution.set("solutionname", solutionName);
            solution.set("scope", this.getModel().getValue(SCOPE));
            solution.set("explanation", this.getModel().getValue("explanation"));
            solution.set(BTN_CATALOG, this.getModel().getValue(BTN_CATALOG));
            SaveServiceHelper.update(solution);
            PermClassEntityHelper.savePermClass(this.getModel(), solution.getDataEntityType().getExtendName(), (Long) solution.getPkValue(),
                    this.getModelId(), status);
            opName = ResManager.loadKDString("编辑方案", "AnalyticsSolutionSaveOtherPlugin_1", "fi-bcm-formplugin");
        } else if (OperationStatus.ADDNEW == status) {
            final Date now = TimeServiceHelper.now();
            CloneUtils cloneUtils = new CloneUtils(true, true);
            // The copy gets a fresh global id so that saving inserts a new row rather than
            // overwriting the source solution.
            DynamicObject newSolution = (DynamicObject) cloneUtils.clone(solution.getDataEntityType(), solution);
            newSolution.set("id", GlobalIdUtil.genGlobalLongId());
            newSolution.set("createtime", now);
            newSolution.set("updatetime", now);
            newSolution.set("createuserid", this.getUserId());
            newSolution.set("updateuserid", this.getUserId());
            newSolution.set("solutionnumber", CodeRuleUtil.getCodeRuleNumber("bcm_analyticssoluentry", "createtime"));
            // The same text is stored under all three locales, so the name reads the same in each
            // language.
            LocaleString ls_solutionName = new LocaleString();
            ls_solutionName.put("zh_CN", solutionName);
            ls_solutionName.put("en_US", solutionName);
            ls_solutionName.put("zh_TW", solutionName);
            newSolution.set("solutionname", ls_solutionName);
            newSolution.set("turnstatus", 0);
            // A null scope defaults to "1"; otherwise the first character of its text is stored,
            // e.g. "2" becomes the char '2'.
            newSolution.set("scope", this.getModel().getValue(SCOPE) == null ? "1" : this.getModel().getValue(SCOPE).toString().charAt(0));
            newSolution.set("explanation", this.getModel().getValue("explanation"));
            newSolution.set(BTN_CATALOG, this.getModel().getValue(BTN_CATALOG));
            // Page-dimension entries have their dimension reference replaced by its id. The member
            // comes from pageDimValueMap keyed by that id, e.g. dim 101 mapped to 5001 gives
            // menberid 5001, and an unmapped dim gives null. The map must be present whenever
            // pagedim has entries.
            DynamicObjectCollection pageDim = newSolution.getDynamicObjectCollection("pagedim");
            Map<Long, Object> dimValueMap = (Map<Long, Object>) this.getView().getFormShowParameter().getCustomParam("pageDimValueMap");
            for (DynamicObject dynamic : pageDim) {
                long dimId = dynamic.getDynamicObject("dimid").getLong("id");
                dynamic.set("dimid",dimId);
                dynamic.set("dimid_id", dimId);
                dynamic.set("orderindex_id", dynamic.getInt("orderindex"));
                Long memberId = (Long) dimValueMap.get(dimId);
                if (memberId == null) {
                    dynamic.set("menberid", null);
                } else {
                    dynamic.set("menberid", memberId);
                }
            }
            // Row and column entries are flattened to ids in the same way, but carry no member
            // values.
            DynamicObjectCollection rowDim = newSolution.getDynamicObjectCollection("rowdim");
            for (DynamicObject dim : rowDim) {
                long dimId = dim.getDynamicObject("rowdimid").getLong("id");
                dim.set("rowdimid", dimId);
                dim.set("rowdimid_id", dimId);
                dim.set("roworderindex_id", dim.getInt("roworderindex"));
            }
            DynamicObjectCollection coldim = newSolution.getDynamicObjectCollection("coldim");
            for (DynamicObject dim : coldim) {
                long dimId = dim.getDynamicObject("columndimid").getLong("id");
                dim.set("columndimid", dimId);
                dim.set("columndimid_id", dimId);
                dim.set("colorderindex_id", dim.getInt("colorderindex"));
            }
            SaveServiceHelper.save(new DynamicObject[]{newSolution});
            // A permission class is saved for the new solution only when one was chosen.
            if (getValue(PERM_CLASS) != null) {
                PermClassEntityHelper.savePermClass(this.getModel(), newSolution.getDataEntityType().getExtendName(), (Long) newSolution.getPkValue(),
                        this.getModelId(), status);
            }
            String itemKey = (String) this.getView().getFormShowParameter().getCustomParam("ItemKey");
            // Opened from "btn_saveother" the log names a save-as; any other item key logs it as a
            // new solution.
            opName = StringUtil.equals("btn_saveother", itemKey) ? ResManager.loadKDString("方案另存为", "AnalyticsSolutionSaveOtherPlugin_2", "fi-bcm-formplugin"): ResManager.loadKDString("新增方案", "AnalyticsSolutionSaveOtherPlugin_3", "fi-bcm-formplugin");
            // Returns the new id to the parent and stores the model and serialized copy in the
            // parent's show parameters before closing this dialog.
            this.getView().returnDataToParent(newSolution.getLong("id"));
            this.getView().getParentView().getFormShowParameter().setCustomParam("model", this.getModelId());
            this.getView().getParentView().getFormShowParameter().setCustomParam("solutionSerial", toByteSerialized(newSolution));
            this.getView().close();
        }
        // opName stays empty when the status is neither EDIT nor ADDNEW, and then no log is
        // written.
        if (!StringUtil.isEmptyString(opName)) {
            String opDescribe = String.format(ResManager.loadKDString("%s保存成功", "AnalyticsSolutionSaveOtherPlugin_5", "fi-bcm-formplugin"), solutionName);
            writeLog(opName, opDescribe);
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AnalyticsSolutionSaveOtherPlugin_10", "fi-bcm-formplugin"));

    }

    private void setPermClassVisibleStatus(boolean flag) {
        this.getView().setVisible(flag, PERM_CLASS);
    }
    
    /**
     * Names must be unique within the model. In EDIT the solution's own id is excluded, so keeping
     * the name "Q1" passes unless another solution is already named "Q1". ADDNEW rejects any
     * existing match, and other statuses skip the check.
     */
    private boolean validataBeforeSave(OperationStatus opStatus, String solutionName, Long solutionId) {
        QFilter qf = new QFilter("model", "=", this.getModelId());
        if (opStatus == OperationStatus.EDIT) {
            qf.and("solutionname", "=", solutionName);
            qf.and("id", "!=", solutionId);
            if (QueryServiceHelper.exists("bcm_analyticssoluentry", qf.toArray())) {
                this.getView().showTipNotification(ResManager.loadKDString("方案名称已存在。", "AnalyticsSolutionSaveOtherPlugin_6", "fi-bcm-formplugin"));
                return false;
            }
        }else if(opStatus == OperationStatus.ADDNEW){
            qf.and("solutionname", "=", solutionName);
            if (QueryServiceHelper.exists("bcm_analyticssoluentry", qf.toArray())) {
                this.getView().showTipNotification(ResManager.loadKDString("方案名称已存在。", "AnalyticsSolutionSaveOtherPlugin_6", "fi-bcm-formplugin"));
                return false;
            }
        }
        return true;
    }
}
