/*
 * Edits an adjustment template on top of the adjustment spreadsheet form of RptAdjustOffsetPlugin.
 * The template is held in the field adjusttemplate and stored serialized in the page cache under
 * "adjusttmp_model". The first copy is read from the custom parameter of the same name. Saving
 * runs in steps: btn_save1 calls invokeSaveEvent, which checks number, name and uniqueness and
 * then asks the spread client for its JSON. The client answers through the "invokeAction" callback
 * into actionSave. actionSave copies the form and sheet dimensions into the template, then deletes
 * and re-inserts the record in one transaction. Closing with unsaved changes asks whether to save
 * first.
 */
package kd.fi.bcm.formplugin.adjust.report;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustTemplateModel;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;

public class RptAdjustTemplateNewPlugin extends RptAdjustOffsetPlugin {

    /**
     * Per-request copy of the template model. It is null until getAdjustTemplateModel fills it
     * from the page cache or from the custom parameter.
     */
    private AdjustTemplateModel adjusttemplate;

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // With no adjust model, or when opened with a "read" parameter, the form closes with no
        // prompt and the mutex lock is not released here.
        if (getAdjustModel() == null || getFormCustomParam("read") != null) {
            return;
        }
        // The modify flag is cleared before the confirm dialog, so the close attempt made after
        // answering is not stopped again. This close is cancelled, and the answer comes back under
        // "save_comfirm".
        if (this.isModifyStatus() && !isTrueFlagInCache("close_window")) {
            this.setModifyStatus(false);
            getView().showConfirm(ResManager.loadKDString("分录发生了变化，是否进行保存？", "RptAdjustTemplateNewPlugin_0",
                    "fi-bcm-formplugin", new Object[0]),
                    MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener("save_comfirm", this));
            e.setCancel(true);
            return;
        }
        // The lock is released only when the close goes ahead.
        releaseMutexLock();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The template's dimension entries are copied from the adjust model first. The adjust
        // model is then reset to a new, unsaved entry with id 0, no spread JSON, multiple currency
        // "0" and status SAVE. It is cached before the parent's afterCreateNewData reads it.
        initAdjustTemplate();
        this.getAdjustModel().setSpreadJson(null);
        this.getAdjustModel().setId(0L);
        this.getAdjustModel().setMultiplecurrency("0");
        this.getAdjustModel().setCvtBeforeCurrencyId(0L);
        this.getAdjustModel().setStatus(RptAdjustStatusEnum.SAVE.status());
        // When the caller passes "entrysheet", its string becomes the adjust model's data.
        if (this.getView().getFormShowParameter().getCustomParams().containsKey("entrysheet")) {
            this.getAdjustModel().setData((String) this.getView().getFormShowParameter().getCustomParam("entrysheet"));
        }
        cacheAdjustModel(this.getAdjustModel());
        super.afterCreateNewData(e);
        // The business type comes from the template and cannot be changed here.
        this.getView().setEnable(false, "bussnesstype");

    }

    @Override
    protected void refreshSheetData() {
        refreshSheetDataBySm(getEffectiveSheet());
    }

    @Override
    protected boolean isConmmonF7Hidden() {
        return true;
    }

    @Override
    public void dealMsg(CommandParam com) {
        // Only the "returnEntry" command is handled. Its first parameter is a map of entry field
        // maps keyed by string, which is added to the report.
        if ("returnEntry".equals(com.getOperation())) {
            List<Object> param = com.getParam();
            Map<String, Map<String, Object>> entryList = (Map<String, Map<String, Object>>) param.get(0);
            addEntryToReport(entryList);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            // btn_save1 is handled here without calling super. Every other key goes to the parent
            // handler.
            case "btn_save1":
                invokeSaveEvent(null);
                break;
            default:
                super.itemClick(evt);
                break;
        }
    }

    @Override
    protected void invokeSaveEvent(String saveStatus) {
        // checkActionsave throws instead of returning false. The save itself happens later, when
        // the client sends the spread JSON back and "actionSave" is invoked through the
        // "invokeAction" callback.
        if (checkActionsave()) {
            Map<String, String> params = new HashMap<>(16);
            params.put("callback", "invokeAction");
            params.put("invokemethod", "actionSave");
            SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "adjustreport", params);
        }
    }

    /**
     * 保存校验
     */
    private boolean checkActionsave() {
        Object number = this.getModel().getValue("number");
        // A KDBizException stops the save and shows its message.
        if (number == null) {
            throw new KDBizException(ResManager.loadKDString("编码不能为空。", "RptAdjustTemplateNewPlugin_1",
                    "fi-bcm-formplugin", new Object[0]));
        }
        Object name = this.getModel().getValue("name");
        if (name == null) {
            throw new KDBizException(ResManager.loadKDString("名称不能为空。", "RptAdjustTemplateNewPlugin_2",
                    "fi-bcm-formplugin", new Object[0]));
        }
        // 同一体系下调整模板编码不可重复
        QFBuilder qfBuilder = new QFBuilder("id", "!=", getAdjustTemplateModel().getId());
        // The template's own id is excluded, so re-saving it with its current number passes. For a
        // new template with id 0, any record in the same model that already has this number fails
        // the check.
        qfBuilder.and("model", "=", Long.valueOf(getModelId()));
        qfBuilder.and("number", "=", number);
        if (QueryServiceHelper.exists("bcm_adjusttemplate", qfBuilder.toArray())) {
            throw new KDBizException(ResManager.loadKDString("编码已存在。", "RptAdjustTemplateNewPlugin_3",
                    "fi-bcm-formplugin", new Object[0]));
        }
        return true;
    }

    private void initAdjustTemplate() {
        // Does nothing when no template model is available. Otherwise the template's dimension
        // entries are cleared and refilled from the adjust model, so they mirror the sheet's
        // current dimension layout, and the template is cached again.
        if (getAdjustTemplateModel() != null) {
            getModel().setValue("linkcreatetype", getAdjustModel().getLinkCreateType());
            getAdjustTemplateModel().setOwnerOrg(getAdjustModel().getMergeId());
            getAdjustTemplateModel().getCommDimensionEntries().clear();
            getAdjustTemplateModel().getSpreadDimensionEntries().clear();
            getAdjustModel().getCommDimensionEntries().forEach(p -> adjusttemplate.addCommDimensionEntries(p));
            getAdjustModel().getSpreadDimensionEntries().forEach(p -> adjusttemplate.addSpreadDimensionEntries(p));
            cacheAdjustTemplateModel(adjusttemplate);
        }
    }

    protected void cacheAdjustTemplateModel(AdjustTemplateModel model) {
        // Stored as a byte-serialized string. getAdjustTemplateModel reads it back with
        // deSerializedBytes.
        this.getPageCache().put("adjusttmp_model", toByteSerialized(model));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Any field change marks the form modified, which makes beforeClosed ask whether to save.
        this.setModifyStatus(true);
    }

    protected AdjustTemplateModel getAdjustTemplateModel() {
        // Looks up the field first, then the page cache. On the first request it falls back to the
        // custom parameter, which is deserialized as a "bcm_adjusttemplate" DynamicObject and then
        // cached.
        if (this.adjusttemplate == null) {
            String serial = getPageCache().get("adjusttmp_model");
            if (serial == null) {
                serial = (String) this.getView().getFormShowParameter().getCustomParam("adjusttmp_model");
                // 反序列化
                DynamicObject dy = (DynamicObject) ObjectSerialUtil.deSerializedToDynaObj(
                        "bcm_adjusttemplate", serial);
                adjusttemplate = new AdjustTemplateModel();
                adjusttemplate.loadDynaObj2Model(dy);
                this.cacheAdjustTemplateModel(adjusttemplate);
                // 库中不存在时标记为已修改
                if (!QueryServiceHelper.exists("bcm_adjusttemplate", dy.getLong("id"))) {
                    this.setModifyStatus(true);
                }
            } else {
                adjusttemplate = ((AdjustTemplateModel) deSerializedBytes(serial));
            }
        }
        return adjusttemplate;
    }

    @Override
    protected void setDefaultValue() {
        // KEY_MODEL_ID arrives as a Long. When it is 0, the model field and the cache entry are
        // skipped, but the adjust model still receives the id.
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        Map<String, String> cache = new HashMap<>(16);
        if (modelId != 0) {
            this.getModel().setValue("model", modelId);
            cache.put("KEY_MODEL_ID", String.valueOf(modelId));
        }
        this.getAdjustModel().setModelId(modelId);
        this.getModel().setValue("bussnesstype", getAdjustTemplateModel().getBussnesstype());
        this.getModel().setValue("businesstypetext",
                BusinessTypeEnum.searchByName(getAdjustTemplateModel().getBussnesstype()).getText());
        this.getModel().setValue("name", getAdjustTemplateModel().getName());
        this.getModel().setValue("number", getAdjustTemplateModel().getNumber());
        this.getModel().setValue("journaltype", getAdjustTemplateModel().getJournaltype());
        this.getModel().setValue("description", getAdjustTemplateModel().getDescription());
        this.getModel().setValue("entity", getAdjustTemplateModel().getOwnerOrg());
        // The map is written to the page cache in a single put. It is empty when the model id is
        // 0.
        this.getPageCache().put(cache);
        this.cacheAdjustModel(getAdjustModel());
        this.cacheSpreadModel();
    }

    /**
     * Left empty, so the parent's title logic is not applied to this form.
     */
    @Override
    protected void setTitle() {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void actionSave(String spreadJson) {
        // The form values are copied into the template, and journaltype is parsed as an int.
        // initAdjustTemplate then rebuilds the dimension entries from the sheet.
        getAdjustTemplateModel().setBussnesstype(getAdjustModel().getBussnesstype());
        getAdjustTemplateModel().setJournaltype(Integer.parseInt(getValue("journaltype").toString()));
        getAdjustTemplateModel().setName(getValue("name").toString());
        getAdjustTemplateModel().setNumber(getValue("number").toString());
        this.initAdjustTemplate();
        // The entry ids are zeroed because the old record is deleted below, so every entry is
        // saved as a new row.
        getAdjustTemplateModel().getSpreadDimensionEntries().forEach(p -> p.setId(0L));
        getAdjustTemplateModel().getCommDimensionEntries().forEach(p -> p.setId(0L));
        DynamicObject dy = getAdjustTemplateModel().genDynamicObject();
        // "spreadjson" stores the serialized adjust model and "data" stores the serialized spread
        // model.
        dy.set("spreadjson", toSerialAdjustModel(getAdjustModel()));
        dy.set("data", getSpreadModelSerial());
        // 展开维度成员取与维度编码同编码的成员id
        String modelNum = MemberReader.findModelNumberById(this.getModelId());
        SchemeContext schemeContext = new SchemeContext(getModelId());
        // Each expanded dimension's member id is set to the member whose number equals the
        // dimension number. For example, a dimension numbered X is given the id of member X in
        // this model. The entry id is cleared so it is inserted fresh.
        dy.getDynamicObjectCollection("spreadmembentry").forEach(spread -> {
            Dimension dim = schemeContext.getDimensionById(spread.getLong("spreaddimension"));
            // 调整模板中的维度还是使用维度编码
            spread.set("spreadmembid", MemberReader.findMemberByNumber(modelNum, dim.getNumber(),
                    dim.getNumber()).getId());
            spread.set("id", null);
        });
        // The delete and the save share one transaction. On any failure it is marked for rollback
        // and the error is rethrown as a KDBizException carrying the cause text.
        try (TXHandle tx = TX.required()) {
            try {
                // 调整模板只能保存当前状态,每次都是全部删除再新增
                Long id = getAdjustTemplateModel().getId();
                // An existing id means the old record is deleted and modifier fields are stamped.
                // Otherwise a new global id is generated and stored on the template, so later
                // saves take the delete path.
                if (id != null && id != 0L) {
                    DeleteServiceHelper.delete("bcm_adjusttemplate", new QFilter[]{new QFilter("id", "=", id)});
                    dy.set("modifytime", TimeServiceHelper.now());
                    dy.set("modifier", RequestContext.get().getUserId());
                } else {
                    id = GlobalIdUtil.genGlobalLongId();
                    getAdjustTemplateModel().setId(id);
                    dy.set("id", id);
                    dy.set("createtime", TimeServiceHelper.now());
                    dy.set("creator", RequestContext.get().getUserId());
                }
                SaveServiceHelper.save(new DynamicObject[]{dy});
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                        "RptAdjustTemplateNewPlugin_4", "fi-bcm-formplugin", new Object[0]));
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(ThrowableHelper.toString(e));
            }
        }
        // Reached only after a successful commit. The modified flag is cleared and the cache is
        // refreshed, so the new id survives into later requests.
        this.setModifyStatus(false);
        // 保存完成后更新调整模板模型缓存
        cacheAdjustTemplateModel(getAdjustTemplateModel());
    }

    @Override
    protected void showFromView(String tab, String form) {
        // Shows the "bcm_adjusttemplate_tmp" form inside the given tab container. Its page id
        // comes from the page cache, so the same page is reused.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(tab);
        formShowParameter.setFormId("bcm_adjusttemplate_tmp");
        formShowParameter.setPageId(this.getPageIdAndCache(this.getPageCache(), "bcm_adjusttemplate_tmp", true));
        // The model id comes from the adjust model. The org tab is shown, and "iscross" is passed
        // as true.
        formShowParameter.setCustomParam("KEY_MODEL_ID", getAdjustModel().getModelId());
        formShowParameter.setCustomParam("notshoworgtab", false);
        formShowParameter.setCustomParam("iscross", true);
        getView().showForm(formShowParameter);
    }
}
