/*
 * Resolves the current disclosure model for disclosure list forms and plugs that id into the base
 * list plugin's lifecycle, permission, admin and export hooks. loadModelId walks a chain of
 * sources for the id. getDiscModelId stores any non-zero result in the thread cache under
 * getModelId, and getDiscModel, getDMModel, getCurModelNumber and checkPerm build on it. When no
 * valid id is found after new data is created, the user is asked to set a default model.
 * confirmCallBack answers that prompt by opening the fidm_model list and closing the current view.
 */
package kd.fi.bcm.formplugin;

import static kd.fi.bcm.formplugin.FormpluginConstant.SYSTEM_TYPE;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * 披露体系 列表插件抽象类
 * 主要提供体系相关方法封装
 *
 * @Title {@link AbstractBaseDMListPlugin}
 */
public abstract class AbstractBaseDMListPlugin extends AbstractBaseListPlugin {
    /**
     * 方法上引出披露体系对应的模型对象
     *
     * @return {@link DynamicObject} 模型对象 （可能是披露体系本身，也可能是其关联的源体系）
     */
    public DynamicObject getDMModel() {
        // Delegates to getDiscModel, so the result can be a bcm_model or epm_model record instead
        // of the fidm_model record itself, or null when nothing loads for the id.
        return this.getDiscModel();
    }

    /**
     * 方法上，获取披露体系Id
     *
     * @return {@link Long} 披露体系Id
     */
    public Long getDMModelId() {
        Object id = this.getDiscModelId();
        return LongUtil.toLong(id);
    }


    /**
     * 获取披露体系Id，非0时缓存到线程缓存
     *
     * @return {@link Long} 披露体系Id
     */
    protected Long getDiscModelId() {
        // Only non-zero ids are cached, so while no model can be found every call repeats
        // loadModelId and its lookups. Once an id is cached, later calls return it without
        // checking the page cache or form values again.
        Object model = ThreadCache.get("getModelId");
        if (model != null) {
            return LongUtil.toLong(model);
        }
        long modelid = loadModelId();
        if (modelid != 0L) {
            ThreadCache.put("getModelId", modelid);
        }
        return modelid;
    }

    /**
     * 方法获取披露体系关联的源体系对象
     *
     * @return {@link DynamicObject} 源体系对象，源体系不存在时返回披露体系对象
     */
    DynamicObject getDiscModel() {
        Long id = this.getDiscModelId();
        // A null here is returned straight to callers, with no tip shown.
        DynamicObject dmmodel = BusinessDataServiceHelper.loadSingleFromCache(id, "fidm_model");
        if (Objects.isNull(dmmodel)) {
            return null;
        }
        // modeltype 1 and 3 point at a bcm_model source and 2 at an epm_model source. Any other
        // type returns the disclosure record itself, as does a missing source reference after the
        // tip is shown.
        if (Objects.equals("1", dmmodel.getString("modeltype")) || Objects.equals("3", dmmodel.getString("modeltype"))) {
            if (Objects.isNull(dmmodel.get("model"))) {
                this.getView().showTipNotification(ResManager.loadKDString("此披露体系关联的源体系已被删除。", "DiscModelListPlugin_17", SYSTEM_TYPE, new Object[0]));
                return dmmodel;
            } else {
                // The source model is read with loadSingle rather than from the cache, keyed by
                // the referenced model's id.
                return BusinessDataServiceHelper.loadSingle(dmmodel.getLong("model.id"), "bcm_model");
            }
        } else if (Objects.equals("2", dmmodel.getString("modeltype"))) {
            if (Objects.isNull(dmmodel.get("model"))) {
                this.getView().showTipNotification(ResManager.loadKDString("此披露体系关联的源体系已被删除。", "DiscModelListPlugin_17", SYSTEM_TYPE, new Object[0]));
                return dmmodel;
            } else {
                return BusinessDataServiceHelper.loadSingle(dmmodel.getLong("model.id"), "epm_model");
            }
        }
        return dmmodel;
    }

    @Override
    public Long loadModelId() {
        //如果是单据体，这里得到的是一个DynamicObject，不固定
        if (getPlugin().getView().getModel().getDataEntityType().getProperties().containsKey("model")) {
            Object model = getPlugin().getView().getModel().getValue("model");
            // When the form's model field holds a string instead of a record, this check fails and
            // the lookup falls through to the cache and parameters.
            if (model instanceof DynamicObject) { //特殊表单，表头模型是字符串类型
                return ((DynamicObject) model).getLong("id");
            }
        }
        String modelId = getPlugin().getPageCache().get("dmmodelid");
        if (StringUtils.isEmpty(modelId)) {
            modelId = getFormCustomParam("dmmodelid") == null ? "" : getFormCustomParam("dmmodelid").toString();
        }
        // The string 0 counts as unset here, so a stored 0 still falls back to the user selection.
        // If there is no selection, 0 is parsed below and returned.
        if (StringUtils.isEmpty(modelId) || "0".equals(modelId)) {
            DynamicObject userselect = getUserSelect();
            if (Objects.nonNull(userselect)) {
                modelId = userselect.getString("dmmodel");
            }
        }
        if (StringUtils.isEmpty(modelId)) {
            return 0L;
        }
        // Non-numeric text from any source makes parseLong throw NumberFormatException.
        return Long.parseLong(modelId);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object id = this.getDiscModelId();
        // The prompt is skipped when the list was opened for fidm_model or the form is
        // fidm_modelguide. Its callback id settingmodel is handled in confirmCallBack.
        if (!LongUtil.isvalidLong(id) && !"fidm_model".equals(getView().getFormShowParameter().getCustomParam("billFormId")) && !"fidm_modelguide".equals(getView().getFormShowParameter().getFormId())) {
            getView().showConfirm(ResManager.loadKDString("您未选中一个默认的体系，需您在体系管理功能菜单进行设置，点击确定按钮进入体系管理功能", "AbstractBaseListPlugin_13", SYSTEM_TYPE, new Object[0]), MessageBoxOptions.OK, new ConfirmCallBackListener("settingmodel", this));
        }
        if (LongUtil.isvalidLong(this.getDMModelId())) {
            // Storing the id under dmmodelid lets later loadModelId calls on this page find it
            // before the custom parameter or user selection.
            getPageCache().put("dmmodelid", String.valueOf(this.getDMModelId()));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.setCSLScheme(e);
    }

    /**
     * 方法 确认弹出框回调方法
     * 用于打开体系管理进行默认体系设置
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case "settingmodel":
                // Opens the fidm_model list in a new main tab, passing on this view's service app
                // id, then closes the current view.
                ListShowParameter lShowParameter = new ListShowParameter();
                lShowParameter.setBillFormId("fidm_model");
                Map<String, Object> parameter = new HashMap<>();
                lShowParameter.setCustomParams(parameter);
                lShowParameter.setCustomParam("billFormId", "fidm_model");
                lShowParameter.setCustomParam("ServiceAppId", getView().getFormShowParameter().getServiceAppId());
                lShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(lShowParameter);
                getView().invokeOperation("close");


        }

    }

    @Override
    public String getCurModelNumber() {
        // Returns an empty string when getModelId yields 0. Otherwise the number comes from the
        // fidm_model row for getDiscModelId, not from the source model that getDiscModel would
        // return.
        long modelId = getModelId();
        if (modelId == 0L){
            return "";
        }
        DynamicObject model = BusinessDataServiceHelper.loadSingle(this.getDiscModelId(), "fidm_model");
        return model.getString("number");
    }

    @Override
    public boolean isFIDM() {
        return true;
    }

    @Override
    public void checkPerm(String opkey) {
        // A null pair from getPerm means the operation needs no check. Otherwise perm[0] and
        // perm[1] are checked against the disclosure model id under the FIDM application.
        String[] perm = this.getPerm(opkey);
        if (perm == null) {
            return;
        }
        this.doCheckPermission(perm[0], perm[1], this.getDiscModelId(), ApplicationTypeEnum.FIDM.appnum);
    }

    @Override
    public boolean isCurModelAdmin(Long modelId) {
        return MemberPermHelper.isFidmModelAdmin(modelId);
    }


    @Override
    public void exportData(String entityName, QFilter[] qFilters, String filename) {
        // An empty filter array exports nothing and returns silently.
        if (qFilters.length == 0) {
            return;
        }
        if (StringUtils.isEmpty(filename)) {
            filename = ResManager.loadKDString("导出数据", "AbstractBaseListPlugin_9", SYSTEM_TYPE, new Object[0]);
        }

        // The template is found by number, for example entity fidm_item gives fidm_item_FIDM_IMPT,
        // with template type IMPT or empty. At most two keys are read and the first is used.
        String entityNameImp = entityName + "_FIDM_IMPT";

        QFilter[] filters = {new QFilter("number", QCP.equals, entityNameImp), new QFilter("templatetype", QCP.equals, "IMPT").or(new QFilter("templatetype", QCP.is_null, null))};
        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("export", "bos_importtemplate", filters, "", 2);
        try {
            FormView formView = (FormView) this.getView();
            String routeAppId = formView.getFormShowParameter().getServiceAppId();
            DynamicObject[] dys = BusinessDataServiceHelper.loadFromCache(entityName, qFilters).values().toArray(new DynamicObject[0]);
            // If no template matched, pkIds.get(0) throws inside the try and is reported as the
            // business error asking to check the export template. A blank url adds no download
            // action.
            String url = ExportUtil.export(dys, pkIds.get(0), routeAppId, entityName, filename + ".xlsx");
            if (StringUtils.isNotEmpty(url))
                this.getClientViewProxy().addAction("download", url);
        } catch (Exception e) {
            log.info(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
            throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("请检查导出模板是否存在。", "AbstractBaseListPlugin_10", SYSTEM_TYPE, new Object[0])), new Object[0]);
        }
    }

}
