/*
 * Builds a read-only spreadsheet view of a template in which each formula cell on the first sheet
 * shows its formula text, and opens collection-log details for a selected formula cell. When the
 * form is created, the spread model is taken from the page cache or from the "sm" custom
 * parameter. The compressed spread JSON from the "json" parameter is patched to match, sent back
 * to the client, and the sheet and toolbar are locked. The "bar_collectlog" toolbar item checks
 * collection records for the current model, template, org, period, year and scenario, then shows
 * the selected cell's formula and errors in a modal "bcm_collectloginfo" form.
 */
package kd.fi.bcm.formplugin.template.multiview;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.MyTemplateUtil;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.model.ISpreadModelSupplier;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.util.GZIPUtils;

public class TemplateFormulaLogViewPlugin extends AbstractTemplateBasePlugin implements ISpreadModelSupplier {
    /**
     * Key of the spread control that every client call in this plugin targets.
     */
    private static final String SPREADKEY = "template_spread";
    /**
     * Spread model for this plugin instance, loaded lazily by getSpreadModel and replaced by
     * cacheSpreadModel.
     */
    private SpreadManager spreadManager;

    @Override
    public void initialize() {
        super.initialize();
        // Registers the "toolbarap" toolbar so its clicks reach itemClick.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The template is rendered once, when new data is created, not on each bind.
        handelTemplate();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Hides the spread's context menu items on every bind, so the menu stays hidden after a
        // refresh.
        SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), SPREADKEY
                , MapInitHelper.ofMap("isHide", true));
    }

    private void handelTemplate() {
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), SPREADKEY);
        // Batch mode queues the invoker's client calls until startToInvoke runs further down.
        invoker.setBatch(true);
        SpreadManager sm = getSpreadModel();
        Table<Integer, Integer, Object> resultCells = HashBasedTable.create();
        // Collects the formula cells of sheet 0 into a row/column table and prefixes "=" where it
        // is missing. For example, a cell at row 2, column 5 holding "SUM(A1)" is stored at (2,5)
        // as "=SUM(A1)". The same text becomes the cell's value in the server-side model.
        sm.getBook().getSheet(0).iteratorCells(cell -> {
            if (cell.hasFormula()) {
                String formula = cell.getFormula();
                if (!formula.startsWith("=")) {
                    formula = "=" + formula;
                }
                cell.setValue(formula);
                resultCells.put(cell.getRow(), cell.getCol(), formula);
            }
        });
        // Drops the first six characters of the "json" parameter, the same length as the "base64"
        // prefix added back when the result is sent. The rest is Base64-decoded, un-gzipped and
        // read as UTF-8 text.
        String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(getJson().substring(6))), StandardCharsets.UTF_8);

        // Parsed with key order kept, so the JSON written back keeps its original order of sheets,
        // rows and cells.
        JSONObject obj = JSONObjectUtil.parseObjectOrder(ssjson);
        JSONObject sheets =(JSONObject) obj.get("sheets");

        String formulaSheetName = sm.getBook().getSheet(0).getSheetName();
        // show each formula cell's formula text on sheet 0 as its value instead of evaluating it
        for (Map.Entry<String, Object> entry : sheets.entrySet()) {
            Object value = entry.getValue();
            // Sheets in the JSON are keyed by name, so only the entry whose name equals sheet 0's
            // name is patched.
            if (value == null || !entry.getKey().equals(formulaSheetName)) {
                continue;
            }
            Object data = ((JSONObject)value).get("data");
            if (data == null) {
                continue;
            }
            Object datatable = ((JSONObject)data).get("dataTable");
            if (datatable == null) {
                continue;
            }
            // The JSON dataTable keys rows and columns by their index as a string, so a table row
            // 2 matches key "2" and column 5 matches key "5". Cell (2,5) then gets a null
            // "formula" and the value "=SUM(A1)".
            Map<Integer,Map<Integer,Object>> resultRowMap = resultCells.rowMap();
            for(Map.Entry<Integer,Map<Integer,Object>> resultRow : resultRowMap.entrySet()){

                for (Map.Entry<String,Object> row : ((JSONObject)datatable).entrySet()) {
                    if( row != null && row.getKey().equals(String.valueOf(resultRow.getKey()))){

                        Map<Integer,Object> resultCVs = resultRowMap.get(resultRow.getKey());

                        for (Map.Entry<Integer,Object> resultCol : resultCVs.entrySet()){

                            for (Map.Entry<String,Object> cell : ((JSONObject)row.getValue()).entrySet()) {
                                // Only cells already present in the JSON as objects are changed; a
                                // formula cell with no matching JSON entry is not added.
                                if ( cell != null && cell.getKey().equals(String.valueOf(resultCol.getKey())) && cell.getValue() instanceof JSONObject){
                                    ((JSONObject)cell.getValue()).put("formula",null);
                                    ((JSONObject)cell.getValue()).put("value",resultCVs.get(resultCol.getKey()));
                                }
                            }
                        }

                    }
                }
            }
        }

        String pJson = JSONObject.toJSONString(obj);
        // Re-compresses and Base64-encodes the patched JSON, reversing the decoding above, and
        // sends it with the "base64" prefix.
        String s = new String(Base64.getEncoder().encode(GZIPUtils.compress(pJson)));
        SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), SPREADKEY,"base64"+s);

        // Queues the toolbar lock, listing the delete and insert row/column items. It is sent when
        // startToInvoke runs on the next line.
        invoker.lockAllToolbarItems(true,
                SpreadProperties.ToolbarItemNamesEnum.DeleteRowAndCol, SpreadProperties.ToolbarItemNamesEnum.InsertRowAndCol);

        invoker.startToInvoke();
        // These direct calls bypass the batched invoker and lock the whole toolbar, close it and
        // protect the effective sheet.
        SpreadClientInvoker.invokeLockOrUnlockWholeToolbar(getClientViewProxy(),SPREADKEY, true);
        SpreadClientInvoker.invokeCloseToolBar(getClientViewProxy(), SPREADKEY);
        Sheet sheet = getEffectiveSheet();
        SpreadClientInvoker.invokeLockSheetMethod(getClientViewProxy(),SPREADKEY, Collections.singletonList(sheet.getSheetName()));
        // These custom parameters are cast straight to Long, so the caller must pass them as Long
        // values.
        Long periodId = (Long) this.getView().getFormShowParameter().getCustomParam("periodId");
        Long yearId = (Long) this.getView().getFormShowParameter().getCustomParam("yearId");
        Long scenarioId = (Long) this.getView().getFormShowParameter().getCustomParam("scenarioId");
        Long templateId = (Long)this.getView().getFormShowParameter().getCustomParam("templateId");
        DynamicObject orgTemplate = MyTemplateUtil.getOwnOrgTemplate(getTemplateModel(), getOrgMemId());
        // Error colouring runs only when the model's "isSupportNewMytemplate" parameter is true
        // and the org has no own template or that template's "data" is empty.
        if (ConfigServiceHelper.getBoolParam(getModelId(), "isSupportNewMytemplate")
                && (orgTemplate == null || StringUtils.isEmpty(orgTemplate.getString("data")))) {
            TempFormulaUtil.markErrorColor(getModelId(), getSpreadModel(), getClientViewProxy(), SPREADKEY
                    , templateId, getOrgMemId(),periodId,yearId,scenarioId);
        }

    }



    private String getJson() {
        return (String)this.getView().getFormShowParameter().getCustomParam("json");
    }


    /**
     * The page cache takes precedence over the "sm" parameter, so a model stored by
     * cacheSpreadModel in an earlier request is the one reloaded. The "sm" parameter is only the
     * first-load source.
     */
    public SpreadManager getSpreadModel() {
        if (spreadManager == null) {
            String cacheModel = this.getPageCache().get(ISpreadModelSupplier.KEY_SPREAD_MODEL);
            if (cacheModel == null) {
                spreadManager =
                        JsonSerializerUtil.toSpreadManager((String)this.getView().getFormShowParameter().getCustomParam("sm"));
            }
            else {
                spreadManager = JsonSerializerUtil.toSpreadManager(cacheModel);
            }
        }
        return spreadManager;
    }

    @Override
    public String toSerialSpreadModel(SpreadManager sm) {
        // Serialization is delegated to the inherited toByteSerialized.
        return toByteSerialized(sm);
    }

    public void cacheSpreadModel(SpreadManager sm) {
        // A null model clears the field but leaves the cached JSON in place. The next
        // getSpreadModel call therefore reloads the last cached model.
        if (sm != null) {
            this.getPageCache().put(ISpreadModelSupplier.KEY_SPREAD_MODEL, JsonSerializerUtil.toJson(sm));
        }
        this.spreadManager = sm;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "bar_collectlog" :
                // This filter is built from the same form parameters used when the view was
                // opened. It is reused below, with "cellid" added, to query the per-cell log.
                QFilter qFilter = new QFilter("model", "=", getModelId());
                qFilter.and("template","=",this.getView().getFormShowParameter().getCustomParam("templateId"));
                qFilter.and("org","=",getOrgMemId());
                qFilter.and("period","=",this.getView().getFormShowParameter().getCustomParam("periodId"));
                qFilter.and("fy","=",this.getView().getFormShowParameter().getCustomParam("yearId"));
                qFilter.and("scenario","=",this.getView().getFormShowParameter().getCustomParam("scenarioId"));
                // Without any collection record for this combination, no log can exist, and the
                // user is told to collect data first.
                Boolean isExist = QueryServiceHelper.exists("bcm_datacollect", qFilter.toArray());
                if (isExist){
                    Sheet sheet = getEffectiveSheet();
                    SpreadSelector selector = getSpreadSelector();
                    // These are the span of the selection minus one. A single cell selected at row
                    // 4 gives 4 - 4 = 0, while a negative value means no valid selection.
                    final int selectRow = selector.getEndRow() - selector.getStartRow();
                    final int selectCol = selector.getEndCol() - selector.getStartCol();
                    int rowNumber = selector.getStartRow();
                    int colNumber = selector.getStartCol();
                    Cell selectCell =  sheet.getCell(rowNumber,colNumber);
                    if (selectRow < 0 || selectCol < 0 || rowNumber < 0) {
                        this.getView()
                                .showTipNotification(ResManager.loadKDString("请选择一个有效单元格。", "TemplateFormulaLogViewPlugin_5", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                    if (selectCell.getFormula() == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前单元格无公式，请重新选择。", "TemplateFormulaLogViewPlugin_4", "fi-bcm-formplugin", new Object[0]));
                        return;
                    } else {
                        // The cell's "cid" user-object entry is the id that links it to log rows
                        // ("cellid") and formula rows ("cell").
                        Object cellId = selectCell.getUserObject().get("cid");
                        qFilter.and("cellid","=",cellId);
                        DynamicObject[] cellerrors = BusinessDataServiceHelper.load("bcm_datacollectlog","error,datafrom,cellid",qFilter.toArray());
                        FormShowParameter parameter = new FormShowParameter();
                        parameter.setFormId("bcm_collectloginfo");
                        parameter.getOpenStyle().setShowType(ShowType.Modal);
                        parameter.setShowTitle(true);
                        // Title built from the selected cell's position, passed as column then
                        // row.
                        parameter.setCustomParam("title",ExcelUtils.xy2Pos(selectCell.getCol(),selectCell.getRow()));
                        parameter.setCustomParam("formula",selectCell.getFormula());
                        if (cellerrors != null && cellerrors.length > 0) {
                            // The log stores the formula used at collection time in "datafrom". A
                            // leading "=" is stripped before it is compared with the cell's
                            // current formula.
                            String formula = cellerrors[0].getString("datafrom");
                            if (formula.startsWith("=")) {
                                formula = formula.substring(1);
                            }
                            QFilter qf = new QFilter("model", "=", getModelId());
                            qf.and("template","=",this.getView().getFormShowParameter().getCustomParam("templateId"));
                            qf.and("cell","=",cellId);
                            qf.and(new QFilter("orgnumber","=","").or("orgnumber","=",this.getView().getFormShowParameter().getCustomParam("orgNumber")));
                            DynamicObject[] cellformulas = BusinessDataServiceHelper.load("bcm_cellformula","formula, cell",qf.toArray());
                            // When the logged formula differs from the current one and more than
                            // one formula record matches the cell, the info warns that the formula
                            // changed and data must be collected again. It lists the earlier
                            // formula and its error. Otherwise only the logged error is shown. The
                            // records counted are those with an empty org number or the
                            // "orgNumber" parameter.
                            if (!formula.equals(selectCell.getFormula()) && cellformulas.length > 1){
                                StringBuilder info = new StringBuilder();
                                info.append(ResManager.loadKDString("当前公式为已修改公式，需重新取数。", "TemplateFormulaLogViewPlugin_0", "fi-bcm-formplugin", new Object[0]));
                                info.append('\n');
                                info.append(ResManager.loadKDString("前公式为:%s", "TemplateFormulaLogViewPlugin_1", "fi-bcm-formplugin", new Object[]{cellerrors[0].getString("datafrom")}));
                                info.append('\n');
                                info.append(ResManager.loadKDString("取数错误日志为:%s", "TemplateFormulaLogViewPlugin_2", "fi-bcm-formplugin", new Object[]{cellerrors[0].getString("error")}));
                                parameter.setCustomParam("info", info.toString());
                            }else{
                                parameter.setCustomParam("info", cellerrors[0].getString("error"));
                            }
                        }else{
                            QFilter qf = new QFilter("model", "=", getModelId());
                            qf.and("org","=",this.getOrgMemId());
                            // With no log row for this cell, the query takes the org's general log
                            // rows instead. These are rows with template 0 or the current template
                            // and a "datafrom" of a single space.
                            qf.and(new QFilter("template","=",0).or("template","=",this.getView().getFormShowParameter().getCustomParam("templateId")));
                            qf.and("datafrom","="," ");
                            DynamicObject[] cellErrors = BusinessDataServiceHelper.load("bcm_datacollectlog","error,collecttime",qf.toArray());
                            if (cellErrors!=null && cellErrors.length > 0){
                                StringBuilder info = new StringBuilder();
                                for (int i=0;i< cellErrors.length; i++ ){
                                    // Numbers each entry from 1. Each line reads like
                                    // "1、<collecttime>:<error>", one per log row.
                                    info.append(i+1).append("、").append(cellErrors[i].getString("collecttime")).append(":").append(cellErrors[i].getString("error"));
                                    info.append('\n');
                                }
                                parameter.setCustomParam("info", info.toString());
                            }else{
                                // No matching rows at all is reported as a successful collection
                                // for the cell.
                                parameter.setCustomParam("info", ResManager.loadKDString("当前单元格公式取数成功。","TemplateFormulaLogViewPlugin_3", "fi-bcm-formplugin", new Object[0]));
                            }
                        }
                        getView().showForm(parameter);
                    }
                }else {
                    this.getView().showTipNotification(ResManager.loadKDString("无日志信息，可以公式取数后重试。", "TemplateFormulaLogViewPlugin_6", "fi-bcm-formplugin", new Object[0]));
                }
                break;
            default:
                break;
        }
    }
    private long getOrgMemId() {
        // The "orgId" custom parameter must be a numeric String. Long.parseLong throws
        // NumberFormatException otherwise, and the cast fails for a non-String value.
        return Long.parseLong((String) this.getFormCustomParam("orgId"));
    }


}
