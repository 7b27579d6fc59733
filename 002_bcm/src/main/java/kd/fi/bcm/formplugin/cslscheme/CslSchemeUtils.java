package kd.fi.bcm.formplugin.cslscheme;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.CslSchemeServiceHelper;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.dimension.OrgStoreStatusEnum;
import kd.fi.bcm.common.util.LongUtil;

/** Organisation views (consolidation schemes, bcm_cslscheme): default scheme, status, editing, member pickers. */
public class CslSchemeUtils {
    private static final String SCHEME = "bcm_cslscheme";

    /** Appends the member's name with its range ("name的range" unless the member alone), then a separator. */
    public static void buildPageViewShowName(StringBuilder sb, String name, int scope) {
        RangeEnum.buildScopeShowName(sb, name, scope);
    }

    /** The member picker of a dimension (by its sequence number) of the model, answering to the callback. */
    public static FormShowParameter genDimMultiF7FormShowParameter(long modelId, int dimension, String sign, CloseCallBack callBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_mulmemberf7base_tem");
        Map<String, Object> params = new HashMap<>(4);
        params.put("dimension", String.valueOf(dimension));
        params.put("sign", sign);
        params.put("KEY_MODEL_ID", String.valueOf(modelId));
        parameter.setCustomParams(params);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(callBack);
        return parameter;
    }

    /** Puts the model's default scheme into the view's "cslscheme" field (quietly, without change events, when asked). */
    public static void setDefaultCslSchemeValue(String modelId, boolean quiet, IFormView view) {
        long schemeId = CslSchemeServiceHelper.getRptDefaultSchemeId(LongUtil.toLong(modelId));
        if (schemeId == 0L) {
            return;
        }
        if (quiet) {
            view.getModel().beginInit();
        }
        view.getModel().setValue("cslscheme", schemeId);
        if (quiet) {
            view.getModel().endInit();
        }
    }

    /** Enables or disables the scheme, recording who changed it and when (the current user and now when not given). */
    public static void updateCslSchemeStatus(Long schemeId, boolean enable, Long modifierId, Date modifyTime) {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, SCHEME);
        scheme.set("isenable", enable);
        scheme.set("modifier", modifierId != null ? modifierId : Long.valueOf(RequestContext.get().getUserId()));
        scheme.set("modifytime", modifyTime != null ? modifyTime : new Date());
        SaveServiceHelper.save(new DynamicObject[]{scheme});
    }

    /**
     * First enabling of a scheme: its organisations not yet audited become audited as of the date.
     * Returns the reason it failed, null when done.
     */
    public static String handleEnable(long schemeId, String operator, Date enableDate) {
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bcm_entitymembertree", "id,status,modifytime",
                new QFilter[]{new QFilter("cslscheme", "=", schemeId), new QFilter("status", "!=", OrgStoreStatusEnum.AUDIT.getValue())});
        try {
            for (DynamicObject org : orgs) {
                org.set("status", OrgStoreStatusEnum.AUDIT.getValue());
                org.set("modifytime", enableDate == null ? new Date() : enableDate);
            }
            SaveServiceHelper.save(orgs);
            return null;
        } catch (RuntimeException e) {
            return String.format(ResManager.loadKDString("%1$s启用组织视图失败：%2$s", "CslSchemeUtils_0", "fi-bcm-formplugin", new Object[0]),
                    operator, e.getMessage());
        }
    }

    /** Opens the scheme in its edit page (read-only when only viewing). */
    public static void showCslSchemeEditForm(IFormView view, String schemeId, long modelId, boolean onlyView) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(SCHEME);
        parameter.setPkId(LongUtil.toLong(schemeId));
        parameter.setStatus(onlyView ? OperationStatus.VIEW : OperationStatus.EDIT);
        parameter.setCustomParam("KEY_MODEL_ID", String.valueOf(modelId));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }
}
