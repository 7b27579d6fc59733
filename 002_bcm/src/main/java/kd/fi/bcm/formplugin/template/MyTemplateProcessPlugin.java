/*
 * Drives the form where one organization's own copy of a consolidation report template is viewed
 * and saved, with the organization member id taken from the form parameter orgid. On creation,
 * updateSpread chooses the sheet source: the organization's saved record, or the base template
 * entity when that record is missing or empty. It sends that sheet's JSON to the client and caches
 * it as the spread model, after which refreshAcctFormula may overlay collected formulas. Saving
 * takes two steps: handleSaveEvent asks the client for its spread JSON, and the reply lands in
 * actionSave, which validates formulas, syncs locked cells and writes the results. The restore
 * button deletes the organization's records in one transaction and reloads. When the model flag
 * isSupportNewMytemplate is on and the organization record has no data, formulas are written as
 * bcm_cellformula rows keyed by org number instead of into that record.
 */
package kd.fi.bcm.formplugin.template;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.CommonSqlMsgUtil;
import kd.fi.bcm.business.util.MyTemplateUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.ArrayUtils;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.multiview.MultiViewTemplateProcess;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.formplugin.template.multiview.validators.TemplateVerification;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.datacollect.SpecialCalLogic;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

public class MyTemplateProcessPlugin extends MultiViewTemplateProcess {

    /**
     * Resource project passed to every ResManager.loadKDString call in this class.
     */
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

    /**
     * Field name of the template reference on bcm_intergration_entity, bcm_orgrpttemplate and
     * bcm_cellformula, shared by the restore filter for all three deletes.
     */
    private static final String TEMPLATE = "template";

    /**
     * Form custom parameter holding the organization member id; it is read as a Long and passed on
     * as a String to the formula view.
     */
    private static final String ORG_ID = "orgid";

    /**
     * Version field of bcm_orgrpttemplate, which holds the template version times 100 plus a
     * sequence; see getOrgTemplate.
     */
    private static final String VERSION = "version";

    /**
     * Toolbar key of the restore button, reused as the confirm callback id so confirmCallBack can
     * route the answer back to the restore logic.
     */
    private static final String BTN_RESTACCT_FORMULA = "btn_restacctformula";

    /**
     * Localized operation labels below feed the operation log title and message text.
     */
    private static String getOperationReset() {
        return ResManager.loadKDString("还原", "MyTemplateProcessPlugin_0", FI_BCM_FORMPLUGIN, new Object[0]);
    }

    private static String getOperationSaveNew() {
        return ResManager.loadKDString("新增保存", "MyTemplateProcessPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]);
    }

    private static String getOperationSave() {
        return ResManager.loadKDString("保存", "MyTemplateProcessPlugin_2", FI_BCM_FORMPLUGIN, new Object[0]);
    }

    private static String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "MyTemplateProcessPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Design-time buttons are disabled and the report parameter button hidden, so this form
        // only adjusts an organization's copy of the sheet.
        this.getView().setEnable(false, "btn_dimsetting", "btn_areasetting", "btn_membsetting", "btn_more", "btn_membmatch",
                "btn_floatposition", "btn_import", "btn_baseinfo", "btn_weaveinfo", "btn_stylesetting", "btn_preview");
        this.getView().setVisible(false, "btn_rptparam");

        // Loads the sheet into the client and the cache before anything below reads
        // getSpreadModel.
        refreshAcctFormula();

        cacheTrueOrFalseFlag("close_window", true);

        // For dimension-saved templates, the row and column insert and delete toolbar items are
        // locked and their context menu entries hidden, so the grid shape cannot change.
        if (template.isSaveByDim()) {
            invokeSpreadMenuItems(getClientViewProxy(),getSpreadKey(), true);

        }

        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), "template_spread");
        invoker.setWorksheetOptions(SpreadProperties.SetWorkSheetOptions.CLIPBOARDOPTIONS.k(), 0);

        long modelId = this.getModelId();
        long templateId = this.template.getId();
        long orgId = this.getOrgMemId();
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("template", "=", templateId);
        qFilter.and("org", "=", orgId);
        // Only the data column is read; the branch below runs when the new-style flag is on and
        // the organization has no stored sheet data, whether the row is missing or its data is
        // empty.
        DynamicObject data = QueryServiceHelper.queryOne("bcm_orgrpttemplate", "data", qFilter.toArray());
        if (ConfigServiceHelper.getBoolParam(modelId, "isSupportNewMytemplate")&&(data==null|| StringUtil.isEmptyString(data.getString("data")))) {
            SpreadManager dataSpreadManager = JsonSerializerUtil.toSpreadManager(this.getTemplateModel().getData());
            // addSpreadManageCellId runs on both the base template data and the current spread
            // model; a non-empty result causes the matching JSON column to be written back to the
            // template entity.
            DynamicObject[] cellByTemplateData = addSpreadManageCellId(dataSpreadManager, templateId);
            this.spread = this.getSpreadModel();
            DynamicObject[] cellFormulas = addSpreadManageCellId(spread, templateId);
            DynamicObject tem = BusinessDataServiceHelper.loadSingleFromCache(templateId, "bcm_templateentity");
            if (cellByTemplateData.length > 0) {
                tem.set("data", JsonSerializerUtil.toJson(dataSpreadManager));
            }
            if (cellFormulas.length > 0) {
                tem.set("rptdata", JsonSerializerUtil.toJson(spread));
                // Only the records built from the spread model are saved here; indexing the first
                // element is reached only when the array is non-empty.
                BusinessDataWriter.save (cellFormulas[0].getDataEntityType(), cellFormulas);
            }

            if (cellByTemplateData.length > 0 || cellFormulas.length > 0) {
                // The template entity is written once, after either or both columns may have been
                // set.
                BusinessDataWriter.update(tem.getDataEntityType(), new Object[]{tem});
            }
            // Each cell returned by replaceFormulaFromCell for this model, template and
            // organization is sent to the client grid as a row, column and formula entry; the
            // model is then cached.
            List<Cell> cells = SpecialCalLogic.replaceFormulaFromCell(this.spread,this.template.getModelId(), this.template.getId(),orgId,false);
            List<Map<String, Object>> formulapas = new ArrayList<>(cells.size());
            for (Cell cell : cells) {
                Map<String, Object> cellFormula = TempFormulaUtil.createCellFormula(cell.getRow(), cell.getCol(), cell.getFormula());
                formulapas.add(cellFormula);
            }
            SpreadClientInvoker.invokeSetFormulaMethod(this.getClientViewProxy(),"template_spread",formulapas);
            this.cacheSpreadModel(this.spread);
            // In this mode the whole toolbar is locked as well.
            SpreadClientInvoker.invokeLockToolbarItems(getClientViewProxy(), getSpreadKey(), MapInitHelper.ofMap(SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), true));

        }
        SpreadClientInvoker.invokeHideContextMenuItems(this.getClientViewProxy(), "template_spread", MapInitHelper.ofMap("isHide", false));

    }

    /**
     * 互斥锁的键由模板 id 与主体 id 组成，使不同主体下的锁相互独立。
     *
     * @return
     */
    @Override
    public String getMutexKey() {
        return getTemplateModel().getId() + getOrgMemId() + "";
    }


    /**
     * Sends two client calls: one locks or unlocks the DeleteRowAndCol and InsertRowAndCol toolbar
     * items, the other hides or shows the six row and column delete and insert context menu
     * entries. lockinfo drives both the lock and the hide flags, so false would restore them.
     */
    private static void invokeSpreadMenuItems(IClientViewProxy view, String spreadKey, boolean lockinfo) {
        List<Map<String, Object>> toolbarItems = new ArrayList<>(10);
        toolbarItems.add(MapInitHelper.ofMap(SpreadProperties.LockToolbarItemsMethod.NAME.k(), SpreadProperties.ToolbarItemNamesEnum.DeleteRowAndCol, SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), lockinfo));
        toolbarItems.add(MapInitHelper.ofMap(SpreadProperties.LockToolbarItemsMethod.NAME.k(), SpreadProperties.ToolbarItemNamesEnum.InsertRowAndCol, SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), lockinfo));
        SpreadClientInvoker.invokeLockToolbarItems(view, spreadKey, toolbarItems);

        List<Map<String, Object>> MenuItems = new ArrayList<>(10);
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.deleteColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.deleteRows, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertRows, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertColMany, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),lockinfo));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertRowMany, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),lockinfo));
        SpreadClientInvoker.invokeHideContextMenuItems(view, spreadKey, MenuItems);
    }

    /**
     * Restore only asks for confirmation here; the deletion runs in confirmCallBack when the
     * answer arrives under the same callback id.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case BTN_RESTACCT_FORMULA:
                this.getView().showConfirm(ResManager.loadKDString("是否还原取数公式,还原后将使用报表模板最新版本的取数公式？", "MyTemplateProcessPlugin_4", FI_BCM_FORMPLUGIN, new Object[]{}), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BTN_RESTACCT_FORMULA, this));
                break;
            default:
        }
    }

    /**
     * Opens the formula view as a modal child of this page, passing as custom parameters the
     * current spread model serialized to JSON, the caller's json, the template id, the org id as a
     * string and the model id.
     */
    @Override
    public void showFormulaView(String json) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_tempformula_view");
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("sm", JsonSerializerUtil.toJson(this.getSpreadModel()));
        formShowParameter.setCustomParam("json", json);
        formShowParameter.setCustomParam("templateId", this.getTemplateModel().getId());
        formShowParameter.setCustomParam(ORG_ID, String.valueOf(this.getOrgMemId()));
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        this.getView().showForm(formShowParameter);

    }

    /**
     * Reloads the sheet through updateSpread. Only when the template saves by dimension and no
     * organization record existed are formulas collected for this organization and applied.
     * TempFormulaUtil returns a row-by-column table; its merged data entry replaces this.spread,
     * and every table cell is pushed to the client as a formula.
     */
    protected void refreshAcctFormula() {
        boolean flag = updateSpread();
        if (this.getTemplateModel().isSaveByDim() && !flag) {
            Table table = TempFormulaUtil.collectFormulas(this.template, this.getSpreadModel(), (Long) this.getFormCustomParam(ORG_ID));
            // A null table means there is nothing to apply, so the model cached by updateSpread
            // stays.
            if (table != null) {
                Map<String, String> managerAndSpreadJson = TempFormulaUtil.dealSpreadManagerAndSpreadJson(table, this.getSpreadModel(), this.template.getRptSpreadJson());
                this.spread = JsonSerializerUtil.toSpreadManager(managerAndSpreadJson.get("data"));
                Map<Integer,Map<Integer, Object>> resultRowMap = table.rowMap();
                List<Map<String, Object>> formulapas = new ArrayList<>(table.size());
                for (Map.Entry<Integer,Map<Integer, Object>> resultRow : resultRowMap.entrySet()) {
                    Map<Integer, Object> resultCVs = resultRowMap.get(resultRow.getKey());
                    for (Map.Entry<Integer,Object> resultCol : resultCVs.entrySet()) {
                        // Values that print as the text "null" are sent as a null formula. For
                        // example, an entry at row 3, column 5 holding null clears that cell's
                        // formula, while any other value is sent as its string form.
                        formulapas.add(TempFormulaUtil.createCellFormula(resultRow.getKey(), resultCol.getKey(),
                                resultCol.getValue().toString().equals("null")?null:resultCol.getValue().toString()));
                    }
                }
                SpreadClientInvoker.invokeSetFormulaMethod(this.getClientViewProxy(),"template_spread",formulapas);
                // Caches the merged model so later reads of getSpreadModel see the applied
                // formulas.
                this.cacheSpreadModel(this.spread);
            }
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // checkPerm runs for any callback answered with Yes, before the answer is routed by
        // callback id.
        if (MessageBoxResult.Yes.equals(e.getResult())) {
            checkPerm(e.getCallBackId());
        }
        String callBackId = e.getCallBackId();
        switch (callBackId) {
            case BTN_RESTACCT_FORMULA:
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    // The deletes and the reload share one transaction; any Throwable marks it for
                    // rollback and is rethrown, so a failure in the org-number lookup or the
                    // reload keeps the deleted records in place.
                    try (TXHandle tx = TX.required()) {
                        try {
                            QFilter qf1 = new QFilter(TEMPLATE, "=", this.getTemplateModel().getId());
                            QFilter qf2 = new QFilter("org", "=", this.getOrgMemId());
                            // Removes the integration entries and the organization's own template
                            // records for this template and organization.
                            DeleteServiceHelper.delete("bcm_intergration_entity", new QFilter[]{qf1, qf2});
                            DeleteServiceHelper.delete("bcm_orgrpttemplate", new QFilter[]{qf1, qf2});

                            QFilter delFilter = new QFilter("model","=",this.getModelId());

                            // bcm_cellformula rows are keyed by org number, so the number is
                            // resolved from the model number and the org member id; delFilter adds
                            // model and orgnumber to the template filter.
                            String orgNumber = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(this.getModelId()), this.getOrgMemId()).getNumber();

                            delFilter.and("orgnumber","=",orgNumber);
                            DeleteServiceHelper.delete("bcm_cellformula", new QFilter[]{qf1,delFilter});

                            // Reloads the sheet after the deletes, then notifies the user and logs
                            // the template number and name followed by the reset and success
                            // labels.
                            refreshAcctFormula();
                            getView().showSuccessNotification(ResManager.loadKDString("还原模板成功。", "MyTemplateProcessPlugin_5", FI_BCM_FORMPLUGIN, new Object[]{}));
                            String log = String.format("%s %s,%s%s", getTemplateModel().getNumber(), getTemplateModel().getName(), getOperationReset(),getOperationStstusSuccess());
                            OperationLogUtil.writeOperationLog(getOperationReset(), log, this.getModelId(), "bcm_mytemplatemulview");
                        } catch (Throwable e11) {
                            tx.markRollback();
                            throw e11;
                        }
                    }
                }
                break;
            default:
                // Every callback id other than restore goes to the base class.
                super.confirmCallBack(e);
                break;
        }
    }

    /**
     * Chooses the sheet source, sends its spreadjson to the client and makes its data the cached
     * spread model; it returns false only when the organization had no own template record. With
     * no record, the base template entity's spreadjson and rptdata (read as data) are used. With a
     * record whose data is empty, the base entity is also used, but replaceFormulaFromCell runs on
     * its data for this organization before it is serialized. Otherwise the record's own data and
     * spreadjson are used.
     */
    private boolean updateSpread() {
        DynamicObject orgTmp = MyTemplateUtil.getOwnOrgTemplate(this.getTemplateModel(), this.getOrgMemId());
        boolean flag = true;
        QFilter qf = new QFilter("id", "=", this.getTemplateModel().getId()).and("model", "=", this.getModelId());

        String data=" ";
        if (orgTmp == null) {
            flag = false;
            orgTmp = QueryServiceHelper.queryOne("bcm_templateentity", "spreadjson,rptdata data", new QFilter[]{qf});
            data = orgTmp.getString("data");
        }else {
            if (StringUtil.isEmptyString(orgTmp.getString("data"))) {
                orgTmp = QueryServiceHelper.queryOne("bcm_templateentity", "spreadjson,rptdata data", new QFilter[]{qf});
                SpreadManager spreadManager =JsonSerializerUtil.toSpreadManager(orgTmp.getString("data"));
                SpecialCalLogic.replaceFormulaFromCell(spreadManager, this.getModelId(), this.template.getId(), this.getOrgMemId(),false);
                data = JsonSerializerUtil.toJson(spreadManager);
            }else {
                data = orgTmp.getString("data");
            }
        }
        String spreadjson = orgTmp.getString("spreadjson");
        // Ensures the sent string starts with base64: for example, "abc" becomes "base64abc",
        // while an already prefixed string is sent unchanged.
        if (!spreadjson.startsWith("base64")) {
            spreadjson = "base64" + spreadjson;
        }
        SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getClientViewProxy(),"template_spread",spreadjson);
        if (ConfigServiceHelper.getBoolParam(this.getModelId(), "isSupportNewMytemplate")){
            // markColor needs the organization member's number, found through its base member id
            // in the entity member tree.
            IDNumberTreeNode orgMember = MemberReader.findMemberById(this.getModelId(),"bcm_entitymembertree", TreeStructureServiceHelper.getEntityBaseMemberId(getOrgMemId()));
            TempFormulaUtil.markColor(this.getModelId(),this.getSpreadModel(),this.getClientViewProxy(),"template_spread",this.getTemplateModel().getId(),orgMember.getNumber());
        }
        // Clears this.spread and stores the chosen data under KEY_SPREAD_MODEL before
        // cacheSpreadModel() runs; markColor above ran before this swap.
        this.spread = null;
        this.getPageCache().put(KEY_SPREAD_MODEL, data);
        this.cacheSpreadModel();
        return flag;
    }

    @Override
    protected void initSpreadListener() {
        super.initSpreadListener();
        // Templates not flagged as old also show dimension cross information for each selected
        // cell, in addition to the base listeners.
        if (!this.getTemplateModel().isOldTemplate()) {
            this.registerAfterEvent(EventConstant.ActionName.CELL_SELECT,e->{
                displaySelectCellDimCrossInfoUsedByTemplate();
            });

        }
    }

    @Override
    protected void handleSaveEvent() {
        //1.判断是否按维度取数保存
        if (this.getTemplateModel().isSaveByDim()) {
            //2.模板没有数据时不处理
            if (this.getTemplateModel().getData() == null) {
                return;
            }
            DynamicObject orgTemplate = MyTemplateUtil.getOwnOrgTemplate(this.template, this.getOrgMemId());
            String data = orgTemplate != null && !StringUtil.isEmptyString(orgTemplate.getString("data"))?orgTemplate.getString("data"):this.getTemplateModel().getData();
            SpreadManager templateManager = JsonSerializerUtil.toSpreadManager(data);
            if(ConfigServiceHelper.getBoolParam(this.getModelId(), "isSupportNewMytemplate")&&orgTemplate != null && StringUtil.isEmptyString(orgTemplate.getString("data"))) {
                SpecialCalLogic.replaceFormulaFromCell(templateManager, this.getModelId(), this.template.getId(), this.getOrgMemId(), false);
            }
            // The current spread model is cached again before the save continues through
            // invokeSaveEvent.
            this.cacheSpreadModel(this.getSpreadModel());
        }
        invokeSaveEvent();
    }

    /**
     * Asks the client for the sheet JSON; the callback and invokemethod params name invokeAction
     * and actionSave, so the reply is routed to actionSave with that JSON.
     */
    private void invokeSaveEvent() {
        Map<String, String> params = new HashMap<>(16);
        params.put("callback", "invokeAction");
        params.put("invokemethod", "actionSave");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(),"template_spread",params);
    }
    /**
     * Unboxes the orgid parameter; it must be a Long, and a missing value throws
     * NullPointerException on unboxing.
     */
    private long getOrgMemId() {
        return (Long) this.getFormCustomParam(ORG_ID);
    }


    /**
     * Walks every sheet of the client JSON and hands each sheet's data.dataTable to
     * setTemplateLockedCellStatus. The JSON must contain sheets, and each sheet must have data
     * with a dataTable, or a NullPointerException follows; the assert only checks parsing when
     * assertions are enabled.
     */
    @SuppressWarnings("unchecked")
    public void syncLockToModel(String spreadJson) {

        /* 同步锁定信息 start */
        JSONObject object = toJsonObject(spreadJson);
        assert object != null;
        JSONObject sheets = (JSONObject) object.get("sheets");
        getTemplateModel().getName();
        for (Map.Entry<String, Object> entry : sheets.entrySet()) {
            String k = entry.getKey();
            JSONObject sheet = (JSONObject) entry.getValue();
            JSONObject data = (JSONObject) sheet.get("data");
            JSONObject dataTable = (JSONObject) data.get("dataTable");
            setTemplateLockedCellStatus(dataTable);
        }
        /* 同步锁定信息 end */
    }


    /**
     * Runs with the JSON returned by the client after handleSaveEvent. Formulas are first
     * validated against that JSON, then the filter is cleared, lock state is synced, and
     * getOrgTemplate loads or creates the organization record for the current version.
     */
    @Override
    public void actionSave(String spreadJson) {
        long modelId = this.getModelId();
        long templateId = this.template.getId();
        long orgId = this.getOrgMemId();
        //1.校验取数公式
        new TemplateVerification(this,"template_spread").syncFormulasBySample(spreadJson);
        this.getSpreadModel().setFilter(null);
        //2.同步模板校验好的单元格属性（锁定）入库
        syncLockToModel(spreadJson);
        TemplateModel template = this.getTemplateModel();
        /* 获取内容数据 start */
        DynamicObject orgTemplate = getOrgTemplate(templateId, orgId);
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("template", "=", templateId);
        qFilter.and("org", "=", this.getOrgMemId());
        DynamicObject data = QueryServiceHelper.queryOne("bcm_orgrpttemplate", "data", qFilter.toArray());
        // New-style path: taken when the model flag is on and the organization's
        // bcm_orgrpttemplate row, queried without a version filter, has no data.
        if (ConfigServiceHelper.getBoolParam(modelId, "isSupportNewMytemplate") && (data == null || StringUtil.isEmptyString(data.getString("data")))) {
            String orgNumber = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(modelId), orgId).getNumber();

            SpreadManager sm1 = this.getSpreadModel();

            // getAllCellFormulas returns the template entity to update plus two record arrays,
            // under the keys template, myCellFormulas and cellFormulas.
            Map<String, Object> resultMap= TempFormulaUtil.getAllCellFormulas( this.getSpreadModel(), templateId, orgNumber, this.getModelId());

            this.cacheSpreadModel(sm1);


            QFilter delFilter = new QFilter("model", "=", modelId);
            delFilter.and("template", "=", templateId);
            delFilter.and("orgnumber", "=", orgNumber);
            DynamicObject originTem =  (DynamicObject)resultMap.get("template");
            DynamicObject[] myCellFormulas = (DynamicObject[])resultMap.get("myCellFormulas");
            DynamicObject[] cellFormulas = (DynamicObject[])resultMap.get("cellFormulas") ;
            // All writes share one transaction; a failure marks it for rollback and is rethrown as
            // KDBizException carrying the printed error. Existing rows for this model, template
            // and org number are deleted only when new organization rows exist, so an empty result
            // keeps the old ones.
            try(TXHandle tx = TX.required()) {
                try {
                    BusinessDataWriter.update(originTem.getDataEntityType(), new Object[]{originTem});
                    if (!ArrayUtils.isEmpty(myCellFormulas)) {
                        BusinessDataWriter.delete("bcm_cellformula",delFilter.toArray());
                        BusinessDataWriter.save(myCellFormulas[0].getDataEntityType(), myCellFormulas);

                    }
                    if (!ArrayUtils.isEmpty(cellFormulas)) {
                        BusinessDataWriter.save(cellFormulas[0].getDataEntityType(), cellFormulas);

                    }
                }
                catch (Exception e1){
                    tx.markRollback();
                    throw new KDBizException(ThrowableHelper.printError(e1));
                }
            }
            // Drops the cached template model for this id, so later reads load the updated
            // template entity.
            TemplateServiceHelper.removeTemplateModelCacheByIds(modelId,new Object[]{templateId});
        }else {
            // On the other path, the organization record takes the client JSON and the serialized
            // spread model.
            String serial = JsonSerializerUtil.toJson(this.getSpreadModel());
            orgTemplate.set("spreadjson", spreadJson);
            orgTemplate.set("data", serial);
        }

        // The organization record is saved on both paths; on the new-style path its spreadjson and
        // data stay as loaded or, for a new record, unset.
        SaveServiceHelper.save(new DynamicObject[]{orgTemplate});

        /* 写入日志 start */
        Object isNew = this.getFormCustomParam("isNew");
        if (null != isNew) {
            writeOperationLog(getOperationSaveNew(), template.getNumber(), template.getName(), getOperationStstusSuccess());
        } else {
            writeOperationLog(getOperationSave(), template.getNumber(), template.getName(), getOperationStstusSuccess());
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "MyTemplateProcessPlugin_6", FI_BCM_FORMPLUGIN, new Object[0]));

        // Cell colors are reapplied after the save, using the organization member's number.
        if (ConfigServiceHelper.getBoolParam(this.getModelId(), "isSupportNewMytemplate")){
            IDNumberTreeNode orgMember = MemberReader.findMemberById(modelId,"bcm_entitymembertree", TreeStructureServiceHelper.getEntityBaseMemberId(getOrgMemId()));
            TempFormulaUtil.markColor(modelId,this.getSpreadModel(),this.getClientViewProxy(),"template_spread",this.getTemplateModel().getId(),orgMember.getNumber());
        }
    }

    /**
     * Loads the newest organization record within the current template version, or builds a new
     * one. For template version 3 the filter keeps versions 301 through 399 and, sorted
     * descending, takes the highest; a new record gets 301. The lookup reads this.template and
     * getOrgMemId, while templateId and orgId are used only for a new record.
     */
    private DynamicObject getOrgTemplate(long templateId, long orgId) {
        DynamicObject orgTemplate;
        int version = this.template.getVersionNumber().intValue();
        QFilter versionfilter = new QFilter(VERSION, ">", version * 100)
                .and(VERSION, "<", (version + 1) * 100);
        QFilter filter = new QFilter("template", "=", this.template.getId())
                .and("org", "=", this.getOrgMemId());
        DynamicObject[] docs = BusinessDataServiceHelper.load("bcm_orgrpttemplate",
                "spreadjson,data,modifier,modifytime,creator,createtime,isorgrpt",
                new QFilter[]{filter, versionfilter}, "version desc");

        if (docs.length > 0) {
            orgTemplate = docs[0];
            // For an existing record, modification info is stamped, and creation info too when
            // creator is null or "0".
            CommonSqlMsgUtil.modifi(orgTemplate);
            if (orgTemplate.get("creator") == null || orgTemplate.get("creator") == "0") {
                CommonSqlMsgUtil.create(orgTemplate);
            }
        } else {
            orgTemplate = BusinessDataServiceHelper.newDynamicObject("bcm_orgrpttemplate");
            orgTemplate.set("model", getModelId());
            orgTemplate.set("template", templateId);
            orgTemplate.set("org", orgId);
            orgTemplate.set(VERSION, version * 100 + 1);
            orgTemplate.set("status", 1);
            CommonSqlMsgUtil.create(orgTemplate);
        }
        // isorgrpt is set to 1 on both loaded and new records; only the listed fields are loaded.
        orgTemplate.set("isorgrpt", 1);
        return orgTemplate;
    }


    /**
     * Member selection is refused in this form: both the F7 click and its lookup only show a tip
     * pointing to the base template, replacing the base handling.
     */
    @Override
    public void spreadF7Click(int row, int col) {
        this.getView().showTipNotification(ResManager.loadKDString("不允许个性化修改成员，请到基础模板中修改。", "MyTemplateProcessPlugin_7", FI_BCM_FORMPLUGIN, new Object[0]));
    }

    @Override
    public void spreadF7LookUpData(LookUpDataArgs args) {
        this.getView().showTipNotification(ResManager.loadKDString("不允许个性化修改成员，请到基础模板中修改。", "MyTemplateProcessPlugin_7", FI_BCM_FORMPLUGIN, new Object[0]));
    }


}
