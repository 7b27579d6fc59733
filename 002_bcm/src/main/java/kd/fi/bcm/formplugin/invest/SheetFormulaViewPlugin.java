/*
 * Shows a spreadsheet in which formula cells of the first sheet show their formula text as a plain
 * value instead of a computed result. When new data is created, handelTemplate loads the model,
 * collects the formula text of each cell, rewrites the compressed spread JSON from the "json"
 * custom parameter so that those cells hold the text with no formula, and sends it to the client.
 * The UPDATE_VALUE and UPDATE_FORMULA listeners keep edits in the same form: the model stores the
 * formula, and the client gets "=..." as text. Return data from a closed child form is applied as
 * the formula of the selected cell. The spreadManager field is loaded lazily and kept in step with
 * the page cache by cacheSpreadModel.
 */
package kd.fi.bcm.formplugin.invest;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.Base64;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.model.ISpreadModelSupplier;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.util.GZIPUtils;

/**
 * 表单内公式预览插件
 */
public class SheetFormulaViewPlugin extends AbstractTemplateBasePlugin implements ISpreadModelSupplier {

    /**
     * Key of the spread control; every client call in this class targets it.
     */
    private static final String SPREADKEY = "template_spread";
    /**
     * Filled lazily by getSpreadModel and replaced by cacheSpreadModel.
     */
    private SpreadManager spreadManager;

    @Override
    public void initialize() {
        super.initialize();
        addItemClickListeners("toolbarap");
        // Turns a typed value that starts with "=" into a stored formula while the client keeps
        // showing the text.
        registerAfterEvent(EventConstant.ActionName.UPDATE_VALUE, e -> {
            Cell cell = (Cell) e.getSource();
            Object value = cell.getValue();
            String formula = null;
            if (value != null) {
                // Strips \p{C} (control and format characters) so invisible characters cannot
                // defeat the prefix checks; a leading apostrophe before "=" is also dropped, so
                // "'=A1" becomes "=A1".
                formula = value.toString().replaceAll("\\p{C}", "");
                if (formula.startsWith("'=")) {
                    formula = formula.substring(1);
                }
            }
            // For "=SUM(A1)" the model gets value 0 and formula "SUM(A1)", while the client gets
            // the text "=SUM(A1)" with its formula cleared. Numeric values skip this branch and
            // keep any stored formula.
            if (formula != null && !(value instanceof BigDecimal) && formula.startsWith("=")) {
                cell.setValue(BigDecimal.ZERO);
                cell.setFormula(formula.substring(1));
                SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), SPREADKEY);
                invoker.setBatch(true);
                invoker.updataValue(cell.getRow(), cell.getCol(), formula);
                invoker.setFormula(cell.getRow(), cell.getCol(),null);
                invoker.startToInvoke();
            } else if (!(value instanceof BigDecimal)) {
                // Any other non-numeric value, including null, removes the stored formula.
                cell.setFormula(null);
            }
        });
        // Reflects a formula set on the client back as text. An empty or null formula leaves the
        // cell untouched.
        this.registerAfterEvent(EventConstant.ActionName.UPDATE_FORMULA, e -> {
            Cell cell = (Cell) e.getSource();
            String formula = cell.getFormula();
            if (!StringUtils.isEmpty(formula)) {
                cell.setFormula(formula);
                SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), SPREADKEY);
                invoker.setBatch(true);
                invoker.updataValue(cell.getRow(), cell.getCol(), "=" + formula);
                invoker.setFormula(cell.getRow(), cell.getCol(),null);
                invoker.startToInvoke();
            }
        });

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The sheet is rewritten first; the clipboard option is set to 0 and the effective sheet
        // is locked afterwards.
        handelTemplate();
        checkItemAuthForHide("bar_save");
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), SPREADKEY);
        invoker.setWorksheetOptions(SpreadProperties.SetWorkSheetOptions.CLIPBOARDOPTIONS.k(), 0);
        Sheet sheet = getEffectiveSheet();
        SpreadClientInvoker.invokeLockSheetMethod(this.getClientViewProxy(), SPREADKEY, Collections.singletonList(sheet.getSheetName()));

    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Without an "orgid" form parameter the whole toolbar is hidden.
        if(this.getFormCustomParam("orgid")==null){
            this.getView().setVisible(false, "toolbarap" );
        }

        SpreadClientInvoker.invokeHideContextMenuItems(this.getClientViewProxy(), SPREADKEY, MapInitHelper.ofMap("isHide", true));
    }

    private void handelTemplate() {

        SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), SPREADKEY);
        invoker.setBatch(true);
        SpreadManager sm = getSpreadModel();
        Table<Integer, Integer, Object> resultCells = HashBasedTable.create();
        boolean isDebug = DebugServiceHelper.isDebugInvElim();
        // Only sheet 0 of the model is scanned, but the results are applied to every sheet in the
        // JSON below.
        sm.getBook().getSheet(0).iteratorCells(spreadCell -> {

            // A cell counts as changed whenever its user objects contain the "isChanged" key,
            // whatever its value.
            if (!spreadCell.hasFormula() || isChanged(spreadCell))
                return;
            String formula = spreadCell.getFormula();
            // "SUM(A1)" becomes "=SUM(A1)". In debug mode the "formula_process" user object is
            // appended after another "=", but only for formulas that lacked the prefix.
            if (!formula.startsWith("=")) {
                formula = "=" + formula;

                if (isDebug) {
                    formula = formula + "=" + (String) (spreadCell.getUserObject("formula_process"));
                }
            }
            spreadCell.setValue(formula);
            resultCells.put(spreadCell.getRow(), spreadCell.getCol(), formula);
        });
        // skip the "base64" prefix of the spread json
        String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(this.getJson().substring(6))));

        JSONObject obj = JSONObjectUtil.parseObjectOrder(ssjson);
        JSONObject sheets = (JSONObject)obj.get("sheets");
        // Sheets without data or dataTable are skipped. In the others, rows and columns are
        // matched by the string form of their index, so resultCells entry (3,2) updates
        // dataTable["3"]["2"].
        for (Map.Entry<String, Object> entry : sheets.entrySet()) {
            Object value = entry.getValue();
            if (value == null) {
                continue;
            }
            Object data =  ((JSONObject)value).get("data");
            if (data ==null) {
                continue;
            }
            Object datatable = ((JSONObject)data).get("dataTable");
            if (datatable == null) {
                continue;
            }
            Map<Integer, Map<Integer, Object>> resultRowMap = resultCells.rowMap();
            for (Map.Entry<Integer, Map<Integer, Object>> resultRow : resultRowMap.entrySet()) {
                for (Map.Entry<String, Object> row : ((JSONObject)datatable).entrySet()) {
                    if(row==null)
                        continue;
                    if(!row.getKey().equals(String.valueOf(resultRow.getKey())))
                        continue;
                    Map<Integer, Object> resultCVs =resultRowMap.get(resultRow.getKey());
                    for(Map.Entry<Integer, Object> resultCol:resultCVs.entrySet())
                        for(Map.Entry<String, Object> cell:((JSONObject)row.getValue()).entrySet()){
                            if(cell==null)
                                continue;
                            if(cell.getKey().equals(String.valueOf(resultCol.getKey()))){
                                // Only cell entries that are JSON objects are rewritten. Missing
                                // cells and scalar entries stay as they were.
                                if(cell.getValue() instanceof JSONObject) {
                                    ((JSONObject) cell.getValue()).put("formula", null);
                                    ((JSONObject) cell.getValue()).put("value", resultCVs.get(
                                            resultCol.getKey()));
                                } 
                            }
                        }
                }
            }

        }
        String pJson = JSONObject.toJSONString(obj);
        // Reverses the decoding: gzip, Base64, then the "base64" prefix that the client expects.
        String s = new String(Base64.getEncoder().encode(GZIPUtils.compress(pJson)));
        SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getClientViewProxy(),SPREADKEY, "base64"+s);

        invoker.lockAllToolbarItems(true, SpreadProperties.ToolbarItemNamesEnum.DeleteRowAndCol,
                SpreadProperties.ToolbarItemNamesEnum.InsertRowAndCol);
        // Sends the calls queued on this batch invoker, including the toolbar locking.
        invoker.startToInvoke();

    }

    private String getJson() {
        return (String) this.getView().getFormShowParameter().getCustomParam("json");
    }

    private boolean isChanged(Cell cell) {
        // Requires getUserObject() to return a map; a null map would throw here.
        return cell.getUserObject().get("isChanged") != null;
    }

    public void spreadF7Click(int row, int col) {

    }

    public void spreadF7LookUpData(LookUpDataArgs args) {

    }

    @Override
    public SpreadManager getSpreadModel() {
        // The page cache takes priority over the "sm" show parameter, so edits that were cached
        // survive a reload of the plugin.
        if (spreadManager == null) {
            String cacheModel = this.getPageCache().get(ISpreadModelSupplier.KEY_SPREAD_MODEL);
            if (cacheModel == null) {
                spreadManager = JsonSerializerUtil.toSpreadManager( (String)getView().getFormShowParameter().getCustomParam("sm"));
            } else {
                spreadManager = JsonSerializerUtil.toSpreadManager(cacheModel);
            }
        }
        return spreadManager;
    }

    @Override
    public String toSerialSpreadModel(SpreadManager sm) {
        return toByteSerialized(sm);
    }

    @Override
    public void cacheSpreadModel(SpreadManager sm) {
        // A null model is not written to the cache but still clears the field. The next
        // getSpreadModel call then reloads from whatever the cache holds.
        if (sm != null) {
            this.getPageCache().put(ISpreadModelSupplier.KEY_SPREAD_MODEL, JsonSerializerUtil.toJson(sm));
        }
        spreadManager = sm;
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Return data is used through toString as a formula without the leading "=".
        if (evt.getReturnData() == null) {
            return;
        }
        String returndata = evt.getReturnData().toString();
        handleCallBackFormula(returndata);
    }
    private void handleCallBackFormula(String returndata) {
        // Applies the result to the start cell of the current selection on the effective sheet.
        Cell cell = getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol());
        cell.setFormula(returndata);
        // Model value is emptied and the formula is kept. The client first gets the real formula,
        // then the "=" text with an empty formula, so the text is what stays visible.
        cell.setValue("");
        Map<String, Object> formula = new HashMap<>(16);
        formula.put(SpreadProperties.SetFormulaMethod.R.k(), cell.getRow());
        formula.put(SpreadProperties.SetFormulaMethod.C.k(), cell.getCol());
        formula.put(SpreadProperties.SetFormulaMethod.F.k(), returndata);
        SpreadClientInvoker.invokeSetFormulaMethod(this.getClientViewProxy(), SPREADKEY, Lists.newArrayList(formula));
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), SPREADKEY);
        invoker.setBatch(true);
        invoker.updataValue(cell.getRow(), cell.getCol(), "=" + returndata);
        invoker.setFormula(cell.getRow(), cell.getCol(),"");
        invoker.startToInvoke();
        this.cacheSpreadModel();
    }
}
