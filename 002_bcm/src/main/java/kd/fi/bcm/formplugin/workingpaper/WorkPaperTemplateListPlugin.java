/*
 * Drives the list page for working-paper templates of one consolidation model, backed by the
 * bcm_templateentity list control. A model picked in the "model" field is stored in the page cache
 * under KEY_MODEL_ID, and toolbar clicks and field changes need that id before they run. Each list
 * load applies model, template-type and permission filters, and caches the read-only template ids
 * in the page cache. Row clicks and hyperlink clicks read those ids to disable buttons or to open
 * the template process page read-only. The toolbar adds a template through a modal basic-info form
 * and then the process page, and also copies, deletes after confirmation, enables, disables and
 * refreshes, writing an operation log entry per template.
 */
package kd.fi.bcm.formplugin.workingpaper;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.SuperUserCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.fi.bcm.formplugin.util.TemplateUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * Three page-cache keys carry state between events: KEY_MODEL_ID, written by modelChange;
 * "readOnly", a JSON list of template ids written by getPermClassFilter; and "read", set by the
 * hyperlink listener and handed to the process page.
 */
public class WorkPaperTemplateListPlugin extends AbstractBaseListPlugin {


    private static final String BILLLISTAP = "billlistap";
    private static final String billlistap = "billlistap";
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String NUMBER =  "number";
    private static final String STR_MODEL = "model";
    private static final String FOCUS_NODE_ID = "focusnodeid";
    private static final String PROCESS_CLOSED_CALLLBACK = "processClosedCallBack";

    /**
     * These loaders return localized operation labels that are passed as the first argument of
     * writeOperationLog; every call loads the resource again instead of keeping it in a static
     * field.
     */
    private static String getOperationDel(){
        return ResManager.loadKDString("删除","WorkPaperTemplateListPlugin_1",FI_BCM_FORMPLUGIN,new Object[0]);
    }

    private static String getOperationCopy(){
        return ResManager.loadKDString("复制","WorkPaperTemplateListPlugin_2",FI_BCM_FORMPLUGIN,new Object[0]);
    }

    private static String getOperationView(){
        return ResManager.loadKDString("查看","WorkPaperTemplateListPlugin_3",FI_BCM_FORMPLUGIN,new Object[0]);
    }

    private static String getOperationDisadle(){
        return ResManager.loadKDString("禁用","WorkPaperTemplateListPlugin_4",FI_BCM_FORMPLUGIN,new Object[0]);
    }

    private static String getOperationAdle(){
        return ResManager.loadKDString("启用","WorkPaperTemplateListPlugin_5",FI_BCM_FORMPLUGIN,new Object[0]);
    }

    /**
     * The success and failure labels fill the last writeOperationLog argument, so each log row
     * records one template's outcome.
     */
    private static String getOperationStstusSuccess(){
        return ResManager.loadKDString("成功","WorkPaperTemplateListPlugin_6",FI_BCM_FORMPLUGIN,new Object[0]);
    }

    private static String getOperationStstusFail(){
        return ResManager.loadKDString("失败","WorkPaperTemplateListPlugin_7",FI_BCM_FORMPLUGIN,new Object[0]);
    }


    @Override
    public void initialize(){
        super.initialize();

        // The list is bound to the template entity here, and the row-click listener re-evaluates
        // the delete, enable and disable buttons each time the selection changes.
        BillList billList = (BillList)this.getView().getControl("billlistap");
        billList.setBillFormId("bcm_templateentity");
        billList.addListRowClickListener(new ListRowClickListener() {
            public void listRowClick(ListRowClickEvent evt) {
                WorkPaperTemplateListPlugin.this.checkTmpAuth(evt);
            }
        });

    }

    private void checkTmpAuth(ListRowClickEvent evt) {
        // Model managers always get the three buttons enabled. For other users the buttons are
        // disabled as soon as any selected row appears in the cached read-only list, e.g.
        // selecting ids 5 and 9 when "readOnly" holds [9] disables them.
        boolean modelManager = MemberPermHelper.isModelManager(this.getModelId());
        if (!modelManager) {
            ListSelectedRowCollection rows = evt.getListSelectedRowCollection();
            if (this.isReadOnly(rows)) {
                this.getView().setEnable(false, new String[]{"btn_delete", "btn_enable", "btn_disable"});
                return;
            }
        }

        this.getView().setEnable(true, new String[]{"btn_delete", "btn_enable", "btn_disable"});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        BillList billList = (BillList)this.getView().getControl("billlistap");
        // The hyperlink listener decides whether the process page opens read-only, then loads the
        // clicked template and opens it.
        billList.addHyperClickListener(new HyperLinkClickListener() {
            public void hyperLinkClick(HyperLinkClickEvent evt) {
                BillList list = (BillList)evt.getSource();
                String readOnly = WorkPaperTemplateListPlugin.this.getPageCache().get("readOnly");
                if (null != readOnly) {
                    List<Long> onlyRead = SerializationUtils.fromJsonString(WorkPaperTemplateListPlugin.this.getPageCache().get("readOnly"), List.class);
                    // The "read" flag is removed before the check, so a flag left by an earlier
                    // read-only row does not carry over to a writable row. When no read-only list
                    // is cached, the flag is left untouched.
                    if (!StringUtils.isEmpty(WorkPaperTemplateListPlugin.this.getPageCache().get("read"))) {
                        WorkPaperTemplateListPlugin.this.getPageCache().remove("read");
                    }

                    if (onlyRead.contains(list.getFocusRowPkId())) {
                        WorkPaperTemplateListPlugin.this.getPageCache().put("read", "true");
                    }
                }

                // The full template record is loaded by the focused row's primary key, because the
                // process page needs the whole TemplateModel rather than the list row's columns.
                DynamicObject dyna = list.getModel().loadReferenceData(list.getEntityType(), list.getFocusRowPkId());
                WorkPaperTemplateListPlugin.this.handleOpenProcess(dyna);
            }
        });
    }

    /**
     * Returns true when any selected row's primary key is in the cached read-only list. It returns
     * false when no list has been cached or the selection is empty.
     */
    private boolean isReadOnly(ListSelectedRowCollection dys) {
        String readOnly = this.getPageCache().get("readOnly");
        if (null != readOnly) {
            List<Long> onlyRead = SerializationUtils.fromJsonString(this.getPageCache().get("readOnly"), List.class);
            for (ListSelectedRow dy : dys) {
                if (onlyRead.contains(dy.getPrimaryKeyValue())) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default open action is cancelled. A row in the no-permission list raises an error
        // asking for a refresh, because the list may still show a row that has since been blocked;
        // otherwise only a "view" log entry is written, and the page is opened by the hyperlink
        // listener added in registerListener.
        args.setCancel(true);
        BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent)args.getHyperLinkClickEvent();
        ListSelectedRow currentRow = hyperLinkClickEvent.getCurrentRow();
        List<Long> noPermIds = this.getNoPermList();
        if (noPermIds != null && noPermIds.contains(currentRow.getPrimaryKeyValue())) {
            throw new KDBizException(ResManager.loadKDString("该模板已设置无权不能打开，请点击刷新","WorkPaperTemplateListPlugin_24",FI_BCM_FORMPLUGIN,new Object[0]));
        } else {
            this.writeOperationLog(getOperationView(),currentRow.getNumber(),currentRow.getName(),getOperationStstusSuccess());
        }
    }

    private List<Long> getNoPermList() {
        // Super users and users with root permission on the current model get an empty list, so
        // every row can be opened. Other users get the ids stored under key "1" of the permission
        // map.
        boolean superUser = SuperUserCache.isSuperUser(Long.parseLong(RequestContext.get().getUserId()));
        if (!superUser && !MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(this.getModelId()))) {
            ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_templateentity", String.valueOf(this.getModelId()), String.valueOf(this.getUserId()));
            return map.get("1");
        } else {
            return new ArrayList<>();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // When no model can be resolved, the filter "1 != 1" matches no rows, so the list stays
        // empty and a tip is shown instead of listing templates of an unknown model.
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "modelbd");
        if (StringUtils.isEmpty(modelId)) {
            BillList billList = (BillList)this.getView().getControl("billlistap");
            FilterParameter fParameter = billList.getFilterParameter();
            fParameter.getQFilters().add(new QFilter("1", "!=", "1", true));
            billList.setFilterParameter(fParameter);
            this.getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
        } else {
            // Setting the field first keeps the displayed model in step with the page cache that
            // modelChange writes.
            this.getModel().setValue("model", modelId);
            this.modelChange(modelId);
        }

    }

    private void modelChange(String modelid) {
        // The id must reach the page cache before the refresh, because validator, the toolbar
        // actions and the forms opened from this page all read KEY_MODEL_ID from there.
        this.getPageCache().put("KEY_MODEL_ID", modelid);
        this.refreshBill(Long.parseLong(modelid));
    }

    private void refreshBill(long modelid) {
        // The list's filter parameter is replaced with one that keeps only rows of this model with
        // template type "2". The selection is cleared so rows picked under a previous model cannot
        // drive a later copy, delete or status change, and the newest templates are listed first.
        FilterParameter fp = new FilterParameter();
        QFilter filter = new QFilter("model", "=", modelid);
        filter.and("templatetype", "=", "2");
        fp.setFilter(filter);
        BillList billList = (BillList)this.getControl("billlistap");
        billList.setFilterParameter(fp);
        billList.setClearSelection(true);
        billList.setOrderBy("createtime DESC");
        billList.refresh();
    }

    @Override
    protected boolean validator() {
        // Gates propertyChanged and itemClick. It fails with a tip until a model id has been
        // cached, which happens only through modelChange.
        String modelid = this.getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isEmpty(modelid)) {
            this.getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (!this.validator()) {
            return;
        }

        String key = e.getProperty().getName();
        switch (key) {
            case "model":
                String modelId = UserSelectUtil.getF7SelectId(this.getView(), "model");
                // A null selection means the F7 field was cleared, so the previously cached model
                // is written back rather than leaving the page without a model.
                if (modelId == null) {
                    this.getModel().setValue("model", this.getPageCache().get("KEY_MODEL_ID"));
                } else {
                    // Picking the model that is already active returns early, which avoids saving
                    // the user's choice again and reloading the list.
                    if (modelId.equals(this.getPageCache().get("KEY_MODEL_ID"))) {
                        return;
                    }

                    // The user's model choice is saved before the switch, and then modelChange
                    // caches the new id and reloads the list.
                    UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
                    this.modelChange(modelId);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (!this.validator()) {
            return;
        }

        String key = evt.getItemKey();
        // Enable and disable share one handler, which tells them apart by the item key.
        switch (key) {
            case "btn_add":
                this.openFormPage();
                break;
            case "btn_refresh":
                this.refreshBill(this.getModelId());
                break;
            case "btn_delete":
                this.deleteTemplate();
                break;
            case "btn_copy":
                this.copyTemplate();
                break;
            case "btn_enable":
            case "btn_disable":
                this.statusControl(key);
                break;
            default:
                break;
        }
    }

    private void statusControl(String key) {
        BillList billList = (BillList)this.getControl("billlistap");
        ListSelectedRowCollection dys = billList.getSelectedRows();
        // A null or empty selection throws a business error rather than running a status change on
        // nothing.
        if (dys != null && !dys.isEmpty()) {
            OperationResult operationResult = new OperationResult();
            // The bill count is set to the selection size so the result message can report totals
            // against the selected rows.
            operationResult.setBillCount(dys.size());
            // Any key other than btn_enable maps to DISABLE, which is safe here only because
            // itemClick routes just the two keys to this method.
            TemplateModel.TplStatus enable = StringUtil.equals("btn_enable", key) ? TemplateModel.TplStatus.ENABLE : TemplateModel.TplStatus.DISABLE;
            Map<Long, DynamicObject> templateStatus = TemplateUtil.getTemplateStatus(dys.getPrimaryKeyValues());
            // updateReportStatus applies the status and records successful ids in operationResult;
            // the log loop below reads those ids back.
            TemplateUtil.updateReportStatus(enable, templateStatus, operationResult, true, this.getModelId());
            if (!templateStatus.isEmpty()) {
                List<Object> successPkIds = operationResult.getSuccessPkIds();
                String operation = StringUtil.equals("btn_enable", key) ? getOperationAdle() : getOperationDisadle();
                // One log entry is written per template found by getTemplateStatus, marked success
                // when its id is among the success ids and failure otherwise.
                templateStatus.forEach((k, v) -> {
                    this.writeOperationLog(operation,v.getString(NUMBER),v.getString("name"),successPkIds.contains(k) ? getOperationStstusSuccess() : getOperationStstusFail());
                });
            }

            // The result message is shown first, and then the list is reloaded so the status
            // column reflects the change.
            ShowOperationMsgUtil.showOperationResultMulti(operationResult, this.getView());
            this.refreshBill(this.getModelId());
        } else {
            throw new KDBizException(ResManager.loadKDString("请选择具体行。","WorkPaperTemplateListPlugin_8",FI_BCM_FORMPLUGIN,new Object[0]));
        }
    }

    /**
     * Each selected record is turned into a TemplateModel and given new ids for itself and its
     * four entry lists, so the copy shares no primary key with its source. Nothing is saved unless
     * two checks pass: every new number fits 50 characters, and no new number already exists in
     * this model among working-paper template types.
     */
    private void copyTemplate() {
        DynamicObject[] tempObjs = this.getSelectedTempDynaObjs(ResManager.loadKDString("请选择要复制的模板记录。","WorkPaperTemplateListPlugin_11",FI_BCM_FORMPLUGIN,new Object[0]));
        if (tempObjs != null && tempObjs.length > 0) {
            List<DynamicObject> saveObj = new ArrayList<>(tempObjs.length);
            List<String> numberList = new ArrayList<>(tempObjs.length);

            for (DynamicObject obj : tempObjs) {
                TemplateModel model = new TemplateModel();
                model.loadDynaObj2Model(obj);
                // A name longer than 56 characters is cut to 56 before "copy" is appended, capping
                // it at 60. A 70-character name becomes 56 + 4 = 60 characters, and a 10-character
                // name becomes 14.
                model.setName(model.getName().length() > 56 ? model.getName().substring(0, 56) + "copy" : model.getName() + "copy");
                model.setNumber(model.getNumber().length() > 56 ? model.getNumber().substring(0, 56) + "copy" : model.getNumber() + "copy");
                numberList.add(model.getNumber());
                // New global ids for the template and every entry row stop the saved copy from
                // overwriting the source record or its entries.
                model.setId(GlobalIdUtil.genGlobalLongId());
                model.getAreaRangeEntries().forEach((p) -> {
                    p.setId(GlobalIdUtil.genGlobalLongId());
                });
                model.getPageDimensionEntries().forEach((p) -> {
                    p.setId(GlobalIdUtil.genGlobalLongId());
                });
                model.getViewPointDimensionEntries().forEach((p) -> {
                    p.setId(GlobalIdUtil.genGlobalLongId());
                });
                model.getPagePropEntries().forEach((p) -> {
                    p.setId(GlobalIdUtil.genGlobalLongId());
                });
                // A single Date is shared, so the copy's create time and modify time are
                // identical, and the current user is recorded as both creator and modifier.
                Date time = new Date();
                model.setCreatorId(Long.parseLong(RequestContext.get().getUserId()));
                model.setCreateTime(time);
                model.setModifierId(Long.parseLong(RequestContext.get().getUserId()));
                model.setModifyTime(time);
                DynamicObject t = model.genDynamicObject();
                // Each copy gets a freshly generated group id instead of keeping the source's.
                t.set("group", GlobalIdUtil.genGlobalLongId());
                saveObj.add(t);
            }

            // The whole copy is rejected if any new number exceeds 50 characters. A 47-character
            // source number becomes 51 and is rejected, while 46 becomes exactly 50 and passes;
            // any source number over 56 characters becomes 60 and always fails.
            boolean isLarge = numberList.stream().anyMatch((e) -> e.length() > 50);
            if (isLarge) {
                throw new KDBizException(ResManager.loadKDString("所选数据复制时编码超长，请先修改编码。","WorkPaperTemplateListPlugin_12",FI_BCM_FORMPLUGIN,new Object[0]));
            } else {
                // The duplicate check is limited to the current model and the working-paper
                // template types, so equal numbers in other models or other template types do not
                // block the copy.
                QFilter qfnumber = new QFilter(NUMBER, "in", numberList);
                QFilter qfmodel = new QFilter("model", "=", this.getModelId());
                QFilter templatetypeFilter = new QFilter("templatetype", "in", TemplateTypeEnum.getWPTypes());
                DynamicObjectCollection numberCol = QueryServiceHelper.query("bcm_templateentity", NUMBER, new QFilter[]{qfnumber, qfmodel, templatetypeFilter});
                if (numberCol != null && numberCol.size() > 0) {
                    List<String> tip = new ArrayList<>();
                    for (DynamicObject num : numberCol) {
                        tip.add(num.getString(NUMBER));
                    }

                    // When any number collides, every selected record is logged as a failed copy,
                    // not only the colliding ones, and the error lists the numbers that already
                    // exist.
                    for(int i=0;i<tempObjs.length;i++) {
                        this.writeOperationLog(getOperationCopy(),tempObjs[i].getString(NUMBER),tempObjs[i].getString("name"),getOperationStstusFail());
                    }
                    throw new KDBizException(String.format(ResManager.loadKDString("所选数据复制时会产生重复的编码：（%s）请先修改编码","WorkPaperTemplateListPlugin_13",FI_BCM_FORMPLUGIN,new Object[0]), String.join(",", tip)));
                } else {
                    // All copies are saved in one call using the first object's entity type; the
                    // list cannot be empty because at least one record was loaded.
                    BusinessDataWriter.save(saveObj.get(0).getDataEntityType(), saveObj.toArray());
                    this.refreshBill(this.getModelId());


                    for(int i=0;i<tempObjs.length;i++) {
                        this.writeOperationLog(getOperationCopy(),tempObjs[i].getString(NUMBER),tempObjs[i].getString("name"),getOperationStstusSuccess());
                    }

                    this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。","WorkPaperTemplateListPlugin_15",FI_BCM_FORMPLUGIN,new Object[0]));
                }
            }
        }
    }

    /**
     * Returns null when nothing is selected, after showing the given message if it is not empty;
     * otherwise it loads the full records of the selected rows.
     */
    private DynamicObject[] getSelectedTempDynaObjs(String noSelectedMsg) {
        BillList billList = (BillList)this.getView().getControl("billlistap");
        if (billList.getSelectedRows().size() == 0) {
            if (StringUtils.isNotEmpty(noSelectedMsg)) {
                this.getView().showTipNotification(noSelectedMsg);
            }

            return null;
        } else {
            return BusinessDataServiceHelper.load(billList.getSelectedRows().getPrimaryKeyValues(), billList.getEntityType());
        }
    }

    /**
     * Deletion is blocked with a tip when any selected template is enabled. Otherwise a
     * confirmation box is shown, and the real deletion runs in confirmCallBack under the callback
     * id "deletetemplate".
     */
    private void deleteTemplate() {
        BillList billList = (BillList)this.getControl("billlistap");
        ListSelectedRowCollection dys = billList.getSelectedRows();
        if (dys != null && dys.size() != 0) {
            if (this.checkStatus(dys)) {
                this.getView().showTipNotification(ResManager.loadKDString("启用状态的工作底稿模板不允许被删除，只允许删除禁用状态的工作底稿。","WorkPaperTemplateListPlugin_21",FI_BCM_FORMPLUGIN,new Object[0]));
            } else {
                this.getView().showConfirm(ResManager.loadKDString("是否删除？","WorkPaperTemplateListPlugin_16",FI_BCM_FORMPLUGIN,new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deletetemplate", this));
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("请选择具体行。","WorkPaperTemplateListPlugin_8",FI_BCM_FORMPLUGIN,new Object[0]));
        }
    }

    /**
     * Returns true when any selected template's status is "1", which deleteTemplate treats as
     * enabled. A null status map, or one with no such row, gives false.
     */
    private boolean checkStatus(ListSelectedRowCollection dys) {
        Map<Long, DynamicObject> templateStatus = TemplateUtil.getTemplateStatus(dys.getPrimaryKeyValues());
        if (templateStatus == null) {
            return false;
        } else {
            for (Map.Entry<Long, DynamicObject> entry : templateStatus.entrySet()) {
                if ("1".equals(entry.getValue().getString("status"))) {
                    return true;
                }
            }

            return false;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        // The model id is parsed from the page cache before the callback id is checked, so this
        // parse runs for every confirmation handled on this page.
        long modelId = Long.parseLong(this.getPageCache().get("KEY_MODEL_ID"));
        if ("deletetemplate".equals(callBackId) && mbce.getResult().equals(MessageBoxResult.Yes)) {
            BillList billList = (BillList)this.getView().getControl("billlistap");
            // The ids are read from the list's selection at confirmation time, not captured when
            // the box was opened.
            Object[] ids = billList.getSelectedRows().getPrimaryKeyValues();
            QFilter filter = new QFilter("id", "in", ids);
            // Log entries are written from this query before the delete runs, so rows are logged
            // as deleted only if they still existed when the user confirmed.
            DynamicObjectCollection tempCollection=QueryServiceHelper.query("bcm_templateentity","id, number,name",new QFilter[]{filter});
            for(DynamicObject object:tempCollection){
                super.writeOperationLog(getOperationDel(),object.getString(NUMBER),object.getString("name"),getOperationStstusSuccess());
            }
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_templateentity"), ids);
            // After the records are deleted, cached template models for these ids in this model
            // are dropped, then the list is reloaded with the same model id.
            TemplateServiceHelper.removeTemplateModelCacheByIds(modelId, ids);

            this.refreshBill(modelId);
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。","WorkPaperTemplateListPlugin_17",FI_BCM_FORMPLUGIN,new Object[0]));
        }

    }

    private void openFormPage() {
        // A model id of 0 means no model is selected, so the basic-info form is not opened.
        if (this.getModelId() == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择体系。","WorkPaperTemplateListPlugin_22",FI_BCM_FORMPLUGIN,new Object[0]));
        }

        // The catalog is passed with the model's working-paper catalog id and an empty name. The
        // model id is sent under both "modelId" and KEY_MODEL_ID, and the template type is the
        // MERGE_WP catalog number.
        JSONObject catalog = new JSONObject();
        catalog.put("id", this.getWpcatalogId());
        catalog.put("name", "");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_templateentity");
        formShowParameter.setCustomParam("modelId", this.getPageCache().get("KEY_MODEL_ID"));
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
        formShowParameter.setCustomParam("catalog", catalog.toJSONString());
        formShowParameter.setCustomParam("templatetype", TemplateCatalogEnum.MERGE_WP.getNumber());
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("基本信息","WorkPaperTemplateListPlugin_23",FI_BCM_FORMPLUGIN,new Object[0]));
        // The close-callback id "bcm_templateentity" makes closedCallBack open the process page
        // for the template returned by this modal form.
        CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_templateentity");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Loads the catalog of the working-paper catalog type whose number is the MERGE_WP number in
     * the current model, and returns its id.
     */
    private Long getWpcatalogId() {
        QFilter qFilter = new QFilter("model", "=", this.getModelId());
        qFilter.and("catalogtype", "=", Character.valueOf(TemplateCatalogTypeEnum.WPCATALOG.getType())).and("number", "=", TemplateCatalogEnum.MERGE_WP.getNumber());
        DynamicObject wpCatalog = BusinessDataServiceHelper.loadSingle("bcm_templatecatalog", "id", qFilter.toArray());
        return wpCatalog.getLong("id");
    }

    /**
     * Rebuilds a TemplateModel from the loaded record and opens its process page.
     */
    private void handleOpenProcess(DynamicObject dyna) {
        TemplateModel template = this.constructTemplateModel(dyna);
        this.openTemplateProcessPage(template);
    }

    private TemplateModel constructTemplateModel(DynamicObject dyna) {
        TemplateModel template = new TemplateModel();
        template.loadDynaObj2Model(dyna);
        return template;
    }

    private void openTemplateProcessPage(TemplateModel template) {
        IFormView mainPageView = this.getView().getMainView();
        // The page id joins the list page id and the template id, e.g. list page "abc" and
        // template 123 give "abc123", so opening the same template again finds the existing tab
        // and activates it instead of creating a second one.
        String pageId = this.getView().getPageId() + template.getId();
        IFormView parentView = this.getView().getParentView();
        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            // sendFormAction pushes the activation from this view to the client.
            this.getView().sendFormAction(childFormView);
        } else {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bcm_papertmpl_process");
            formShowParameter.setPageId(pageId);
            formShowParameter.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
            formShowParameter.setCustomParam("listPageID", this.getView().getPageId());
            formShowParameter.setCaption(String.format(ResManager.loadKDString("编辑工作底稿模板-%s","WorkPaperTemplateListPlugin_20",FI_BCM_FORMPLUGIN,new Object[0]), template.getName()));
            // The whole template is handed over as a byte-serialized custom parameter together
            // with the model id, this list's page id and the "read" flag set by the hyperlink
            // listener.
            formShowParameter.setCustomParam("template_model", ObjectSerialUtil.toByteSerialized(template));
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
            formShowParameter.setCustomParam("List_entry", Boolean.TRUE);
            // Closing the process page triggers processClosedCallBack, which reloads this list.
            CloseCallBack closeCallBack = new CloseCallBack(this, "processClosedCallBack");
            formShowParameter.setCloseCallBack(closeCallBack);
            formShowParameter.setCustomParam("read", this.getPageCache().get("read"));
            // Without a parent view the form opens from this view. Otherwise the parent becomes
            // its parent page and opens it, and the action is sent to the parent so the new tab
            // appears there.
            if (parentView == null) {
                this.getView().showForm(formShowParameter);
            } else {
                formShowParameter.setParentPageId(parentView.getPageId());
                formShowParameter.setParentFormId(parentView.getEntityId());
                parentView.showForm(formShowParameter);
                this.getView().sendFormAction(parentView);
            }
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId) {
            case "bcm_templateentity":
                // a newly created template opens its process page, then the list is refreshed as well
                if (evt.getReturnData() != null) {
                    // The return data is the serialized TemplateModel string produced by the
                    // basic-info form, and it is restored with the same utility used to serialize
                    // templates for the process page.
                    String tempser = (String)evt.getReturnData();
                    TemplateModel template = (TemplateModel) ObjectSerialUtil.deSerializedBytes(tempser);
                    this.openTemplateProcessPage(template);
                }
            case "processClosedCallBack":
                this.refreshBill(this.getModelId());
                break;
            default:
                break;
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Every list load is limited to the current model and the MSN template type. For users who
        // are neither super users nor root-permitted on the model, the permission-class filter is
        // added as well.
        super.setFilter(e);
        e.getQFilters().add(new QFilter("model", "=", this.getModelId()));
        e.getQFilters().add(new QFilter("templatetype", "=", String.valueOf(TemplateTypeEnum.MSN.getType())));
        boolean superUser = SuperUserCache.isSuperUser(Long.parseLong(RequestContext.get().getUserId()));
        if (!superUser && !MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(this.getModelId()))) {
            QFilter filter = this.getPermClassFilter();
            if (filter != null) {
                e.getQFilters().add(filter);
            }
        }

    }

    // "1" holds templates without permission, "2" holds read-only templates
    private QFilter getPermClassFilter() {
        // Builds the permission filter and, as a side effect, caches the read-only ids that
        // isReadOnly and the hyperlink listener read. It returns null when the user has no
        // forbidden templates, and setFilter then adds nothing.
        QFilter qFilter = null;
        ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_templateentity", String.valueOf(this.getModelId()), String.valueOf(this.getUserId()));
        List<Long> noPermIds = map.get("1");
        if (!CollectionUtils.isEmpty(noPermIds)) {
            qFilter = new QFilter("id", "not in", noPermIds);
        }

        if (map.get("2") != null) {
            // The cache is written during filtering, so "readOnly" reflects the permissions read
            // on the last list load by a user who goes through the permission check.
            this.getPageCache().put("readOnly", SerializationUtils.toJsonString(map.get("2")));
        }

        return qFilter;
    }

    /**
     * Returns the current request's organization id.
     */
    public long getOrgId() {
        return RequestContext.get().getOrgId();
    }

    /**
     * Returns the current time from the time service rather than the local clock.
     */
    public Date getCurrentSysTime() {
        return TimeServiceHelper.now();
    }
}
