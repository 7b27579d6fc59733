/*
 * Reads an adjustment template's first sheet and turns each data row into a CommonTemplateEntry
 * that holds its dimension members, debit/credit direction and either an amount or a formula.
 * loadDynaObj2Model first lets the parent load the record and builds spreadManager from the
 * record's data JSON. It then calls collectSpreadDataFromTemplate while getData() is still set,
 * and only afterwards clears the spread JSON, data and timestamps. Column positions come from
 * createOrGetIndexMap, which reads the header row, and isEmptRow decides which body rows to skip.
 * mergeNode and orgScope are only held for callers; the parsing here does not read them.
 */
package kd.fi.bcm.business.adjust.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * entries and spreadManager stay null until loadDynaObj2Model has run.
 */
public class CommonAdjustTemplateModel extends RptAdjustTemplateModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private IDNumberTreeNode mergeNode;

    private Set<Long> orgScope;
    private List<CommonTemplateEntry> entries;
    private SpreadManager spreadManager;

    @Override
    public void loadDynaObj2Model(DynamicObject dyna) {
        super.loadDynaObj2Model(dyna);
        spreadManager = JsonSerializerUtil.toSpreadManager((String) dyna.get("data"));
        // Must run before setData(null) below, because the rows are deserialized from getData().
        collectSpreadDataFromTemplate();
        // Once parsing is done, only entries and spreadManager carry the sheet content.
        setSpreadJson(null);
        setData(null);
        setModifyTime(null);
        setCreateTime(null);
    }

    private void collectSpreadDataFromTemplate() {
        entries = new ArrayList<>();
        // Rows are parsed from this deserialized getData() copy, not from the spreadManager field
        // built from the JSON.
        SpreadManager spreadManager1 = (SpreadManager) ObjectSerialUtil.deSerializedBytesAdjust(this.getData());
        Sheet sheet = spreadManager1.getBook().getSheet(0);
        Map<String, Integer> orGetIndexMap = createOrGetIndexMap(sheet);
        Collection<Integer> values = orGetIndexMap.values();
        // values is a live view of the map, so removing the Entity index also removes the Entity
        // entry from orGetIndexMap. The Entity column is therefore neither checked for emptiness
        // nor copied into rowData.
        if (orGetIndexMap.containsKey("Entity")) {
            values.remove(orGetIndexMap.get("Entity"));
        }
        int maxRow = sheet.getMaxRowCount();
        boolean isHasDimData = Boolean.FALSE;
        // Rows run from 1 up to but not including maxRow, because row 0 is the header.
        for (int row_index = 1; row_index < maxRow; row_index++) {
            // Reset for each row. A row is kept only if at least one of its cells carries a bcm_
            // entity sign, so rows holding only amounts or plain text are dropped.
            isHasDimData = Boolean.FALSE;
            if (!isEmptRow(sheet, row_index, values)) {
                CommonTemplateEntry commonTemplateEntry = new CommonTemplateEntry();
                for (Entry<String, Integer> entry : orGetIndexMap.entrySet()) {
                    Cell cell = sheet.getCell(row_index, entry.getValue());
                    // Example: a debit column at index 3 holding 100 gives dc
                    // BORROW_PLUS_lOAN_MINUS and value 100. If both debit and credit hold data,
                    // whichever the HashMap visits last overwrites dc, the flags, the value and
                    // the formula.
                    if("debit".equals(entry.getKey())||"credit".equals(entry.getKey())){
                        if(cell!=null && (cell.getValue()!=null || cell.hasFormula())){
                            commonTemplateEntry.setDc("debit".equals(entry.getKey())?DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS:DrCRDirectEnum.BORROW_MINUS_lOAN_PLUS);
                            // The balance-line flag is true only when the cell's isBlanceLine user
                            // object equals the string 1.
                            commonTemplateEntry.setBalanceLine("1".equals(cell.getUserObject("isBlanceLine")));
                            commonTemplateEntry.setHasFormula(cell.hasFormula());
                            if(commonTemplateEntry.isHasFormula()){
                                commonTemplateEntry.setOrginFormula(cell.getFormula());
                            }else{
                                commonTemplateEntry.setValue(InvestUtils.convertToBigDecimal(cell.getValue()));
                            }
                        }
                    }else{
                        // Dimension cells store the member id from the membid user object. Any
                        // other non-null cell stores its raw value under its header key.
                        if(cell!=null && cell.getUserObject("entitysign","").startsWith("bcm_")){
                            commonTemplateEntry.getRowData().put(entry.getKey(), cell.getUserObject("membid"));
                            isHasDimData = Boolean.TRUE;
                        }else{
                            if(cell!=null){
                                commonTemplateEntry.getRowData().put(entry.getKey(), cell.getValue());
                            }
                        }
                    }
                }
                if(isHasDimData){
                    entries.add(commonTemplateEntry);
                }
            }
        }
    }

    /**
     * True only when every listed column is blank or holds text containing = or --. A blank cell
     * has no value or an empty one, no member in its user object and no formula. An empty column
     * collection also yields true.
     */
    private static boolean isEmptRow(Sheet sheet, Integer row, Collection<Integer> cols) {
        return cols.stream().allMatch(col -> {
            Cell cell = sheet.getCell(row, col);
            if ((cell.getValue() == null || StringUtils.isEmpty(cell.getValue().toString()))
                    && cell.getMemberFromUserObject() == null && !cell.hasFormula()) {
                return true;
            } else if (cell.getValue() != null &&
                    (cell.getValue().toString().contains("=")
                            || cell.getValue().toString().contains("--"))) {
                return true;
            }
            return false;
        });
    }

    /**
     * Maps header keys in row 0 to column indexes. A sign starting with bcm_, other than
     * bcm_mergenode, is keyed by the number of the cell's first dimension; any other sign, such as
     * debit or credit, is keyed by the sign itself. Columns with no sign are skipped, and a later
     * column with the same key replaces an earlier one.
     */
    public static Map<String, Integer> createOrGetIndexMap(Sheet effectiveSheet) {
        Map<String, Integer> indexMap = new HashMap<String, Integer>(16);
        for (int i = 0; i < effectiveSheet.getMaxColumnCount(); i++) {
            Cell cell = effectiveSheet.getCell(0, i);
            if (cell == null || cell.getUserObject("entitysign") == null)
                continue;
            String sign = (String) cell.getUserObject("entitysign");
            if (StringUtils.isNotEmpty(sign) && sign.startsWith("bcm_")
                    && !"bcm_mergenode".equals(sign)) {
                indexMap.put(cell.getDimension(0).getNumber(), i);
            } else {
                indexMap.put(sign, i);
            }
        }
        return indexMap;
    }

    public Set<Long> getOrgScope() {
        return orgScope;
    }

    public void setOrgScope(Set<Long> orgScope) {
        this.orgScope = orgScope;
    }

    public List<CommonTemplateEntry> getEntries() {
        return entries;
    }

    @Override
    public String getProcess() {
        return super.getProcess();
    }

    public void setMergeNode(IDNumberTreeNode mergeNode) {
        this.mergeNode = mergeNode;
    }

    public IDNumberTreeNode getMergeNode() {
        return mergeNode;
    }

    public SpreadManager getSpreadManager() {
        return spreadManager;
    }
}
