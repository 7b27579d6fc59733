/*
 * Form plugin for disclosure (FIDM) models. It resolves the current disclosure model id from the
 * thread cache, the form's model field, the page cache, a custom parameter or the user's
 * selection, and then resolves the source model that the disclosure model is linked to. When no
 * valid id is found it asks the user to open model management, and it stores a resolved id in the
 * page cache. Permission and admin checks use the FIDM application, and two helpers turn custom
 * parameters into a "readonly" flag.
 */
package kd.fi.bcm.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.LongUtil;

public  class AbstractBaseDMFormPlugin extends AbstractBaseFormPlugin {
    /**
     * Custom-parameter key whose value "2" makes checkReportPerm return "readonly".
     */
    protected static final String REPORTPERM="reportperm";
    public DynamicObject getDMModel() {
        return getDiscModel();
    }

    public Long getDMModelId() {
        Object id = getDiscModelId();
        return  LongUtil.toLong(id);
    }
    Long getDiscModelId() {
        // The "getModelId" thread-cache entry is shared by any code in the same thread. A nonzero
        // id is stored, so later calls skip loadModelId, but 0 is never stored and is resolved
        // again on each call.
        Object model = ThreadCache.get("getModelId");
        if (model != null) {
            return LongUtil.toLong(model);
        } else {
            long modelid = this.loadModelId();
            if (modelid != 0L) {
                ThreadCache.put("getModelId", modelid);
            }
            return modelid;
        }
    }
    /**
     * 获取披露体系关联的源体系，未关联源体系时返回披露体系本身
     */
    DynamicObject getDiscModel() {
        Long id = getDiscModelId();
        // The model type decides the result: "1" or "3" loads the linked model as bcm_model, "2"
        // loads it as epm_model, and other types return the disclosure model itself. An id with no
        // record returns null.
        DynamicObject dmmodel = BusinessDataServiceHelper.loadSingleFromCache(id, "fidm_model");
        if (Objects.isNull(dmmodel)) {
            return null;
        } else if (!Objects.equals("1", dmmodel.getString("modeltype")) && !Objects.equals("3", dmmodel.getString("modeltype"))) {
            if (Objects.equals("2", dmmodel.getString("modeltype"))) {
                // When the link is empty, the user sees a tip and the disclosure model itself is
                // returned rather than null.
                if (Objects.isNull(dmmodel.get("model"))) {
                    getView().showTipNotification(ResManager.loadKDString("此披露体系关联的源体系已被删除。", "DiscModelListPlugin_17", "fi-bcm-formplugin"));
                    return dmmodel;
                } else {
                    return BusinessDataServiceHelper.loadSingle(dmmodel.getLong("model.id"), "epm_model");
                }
            } else {
                return dmmodel;
            }
        } else if (Objects.isNull(dmmodel.get("model"))) {
            getView().showTipNotification(ResManager.loadKDString("此披露体系关联的源体系已被删除。", "DiscModelListPlugin_17", "fi-bcm-formplugin"));
            return dmmodel;
        } else {
            return BusinessDataServiceHelper.loadSingle(dmmodel.getLong("model.id"), "bcm_model");
        }
    }

    @Override
    public Long loadModelId() {
        // A DynamicObject in the form's "model" field wins. Otherwise the id comes from the page
        // cache, then the "dmmodelid" custom parameter, and then, if still empty or "0", the user
        // selection's "dmmodel" value.
        if (getPlugin().getView().getModel().getDataEntityType().getProperties().containsKey("model")){
            Object model = getPlugin().getView().getModel().getValue("model");
            if (model instanceof DynamicObject){
                return ((DynamicObject) model).getLong("id");
            }
        }
        String modelId = getPlugin().getPageCache().get("dmmodelid");
        if (StringUtils.isEmpty(modelId)) {
            modelId = getFormCustomParam("dmmodelid") == null ? "" : getFormCustomParam("dmmodelid").toString();
        }
        if (StringUtils.isEmpty(modelId) || "0".equals(modelId)) {
            DynamicObject userselect = getUserSelect();
            if (Objects.nonNull(userselect)) {
                modelId = userselect.getString("dmmodel");
            }
        }
        // An empty value gives 0, but "0" passes through Long.parseLong to 0 as well; a
        // non-numeric value would throw NumberFormatException.
        if(StringUtils.isEmpty(modelId)){
            return 0l;
        }
        return Long.parseLong(modelId);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object id = getDiscModelId();
        // The prompt is skipped on the fidm_model list itself and on the fidm_modelguide form.
        // Otherwise, confirming runs the "settingmodel" branch of confirmCallBack.
        if (!LongUtil.isvalidLong(id) && !"fidm_model".equals(getView().getFormShowParameter().getCustomParam("billFormId")) && !"fidm_modelguide".equals(getView().getFormShowParameter().getFormId())) {
            getView().showConfirm(ResManager.loadKDString("您未选中一个默认的体系，需您在体系管理功能菜单进行设置，点击确定按钮进入体系管理功能", "AbstractBaseListPlugin_13", "fi-bcm-formplugin"), MessageBoxOptions.OK, new ConfirmCallBackListener("settingmodel", this));
        }
        // Storing the id in the page cache lets later loadModelId calls find it before looking at
        // custom parameters or the user selection.
        if (LongUtil.isvalidLong(this.getDMModelId())) {
            this.getPageCache().put("dmmodelid", String.valueOf(this.getDMModelId()));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Binding here only sets the visibility of the CSL scheme F7 through the parent helper.
        super.setCSLSchemeF7Visiable(e);
    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case "settingmodel":
                // Opens the fidm_model list in a new main tab and passes on this form's
                // ServiceAppId, then closes the current form.
                ListShowParameter lShowParameter = new ListShowParameter();
                lShowParameter.setBillFormId("fidm_model");
                Map<String, Object> parameter = new HashMap<>();
                lShowParameter.setCustomParams(parameter);
                lShowParameter.setCustomParam("billFormId", "fidm_model");
                lShowParameter.setCustomParam("ServiceAppId", getView().getFormShowParameter().getServiceAppId());
                lShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(lShowParameter);
                getView().invokeOperation("close");
                break;
            default:
                break;
        }
    }

    @Override
    public boolean isFIDM() {
        return true;
    }

    @Override
    public String getModelNumber() {
        long modelId = getModelId();
        // A model id of 0 yields an empty number; otherwise the number is read from the fidm_model
        // record with the disclosure model id.
        if (modelId == 0) {
            return "";
        }
        DynamicObject model = BusinessDataServiceHelper.loadSingle(getDiscModelId(), "fidm_model");
        return model.getString("number");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Routes changes straight to bcmProChange.
        super.bcmProChange(e);
    }

    /**
     * 获取当前体系
     * @return
     */
    @Override
    public String getCurModelNumber() {
        long modelId = getModelId();
        if (modelId == 0) {
            return "";
        }
        DynamicObject model = BusinessDataServiceHelper.loadSingle(getDiscModelId(), "fidm_model");
        return model.getString("number");
    }

    @Override
    public void checkPerm(String opkey) {
        String[]perm = getPerm(opkey,getPermEntityId());
        // A null permission pair means the operation needs no check. Otherwise both entries are
        // checked against the disclosure model id under the FIDM application number.
        if(perm==null){
            return;
        }
        doCheckPermission(perm[0],perm[1],getDiscModelId(),ApplicationTypeEnum.FIDM.appnum);
    }
    @Override
    public boolean isCurModelAdmin(Long modelId) {
      // Admin rights are looked up through the FIDM-specific helper rather than the general one.
      return MemberPermHelper.isFidmModelAdmin(modelId);
    }
    protected String checkReportPerm() {
        // Only the string "2" yields "readonly"; a custom parameter that is not a String would
        // throw ClassCastException.
        String perm =  (String) getView().getFormShowParameter().getCustomParam(REPORTPERM);
        String msg = "";
        if ("2".equals(perm)) {
            msg = "readonly";
        }
        return msg;
    }
    protected String checkModulePerm() {
        String msg = "";
        String isModuleOnlyRead =  (String) getView().getFormShowParameter().getCustomParam("isModelOnlyRead");
        // Only the exact string "true" in "isModelOnlyRead" yields "readonly"; any other value or
        // no value gives "".
        if ("true".equals(isModuleOnlyRead)) {
            msg = "readonly";
        }
        return msg;
    }

    protected Object getFormCustomParam(FormShowParameter showParameter, String key) {
        // Reads from the given show parameter rather than from this view's own parameter.
        return showParameter.getCustomParam(key);
    }
}
