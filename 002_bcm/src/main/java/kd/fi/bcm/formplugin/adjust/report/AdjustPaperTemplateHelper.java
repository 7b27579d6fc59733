/*
 * Checks a value typed into a cell of the adjustment paper template sheet and pushes every cell it
 * blanks back to the client spread in one update call. The kind of a column comes from the
 * "entitysign" user object of its header cell in row 0, and indexmap gives the positions of the
 * "debit" and "credit" columns. The method answers false for columns that take no amounts and for
 * input that is not a number.
 */
package kd.fi.bcm.formplugin.adjust.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

/** Checks of the adjustment paper template sheet, whose amount columns are debit and credit. */
public class AdjustPaperTemplateHelper {

    /**
     * Only static helpers here, so no instance is made.
     */
    private AdjustPaperTemplateHelper() {
    }

    /**
     * Checks an amount typed into the template: only the debit and credit columns take amounts. An amount
     * clears the other side of its row; a value out of the amount limits or not a number is rolled back.
     */
    public static boolean checkInputValueValid(Cell selectCell, Map<String, Integer> indexmap, Sheet sheet, String spreadKey,
            IClientViewProxy view, IFormView formView) {
        int row = selectCell.getRow();
        int col = selectCell.getCol();
        // A column whose header cell has no sign is not an entry column, so the edit is refused.
        Object sign = sheet.getCell(0, col).getUserObject("entitysign");
        if (sign == null) {
            return false;
        }
        // A cleared cell passes before the sign check, so deleting the content of any signed
        // column returns true and sends nothing.
        if (selectCell.getValue() == null) {
            return true;
        }
        String entitySign = sign.toString();
        if (!entitySign.startsWith("debit") && !entitySign.startsWith("credit")) {
            return false;
        }
        List<Map<String, Object>> cellValues = new ArrayList<>(2);
        Integer debit = indexmap.get("debit");
        Integer credit = indexmap.get("credit");
        // An entry row holds one side only: typing into the debit column clears credit on that
        // row, and the reverse. Other columns whose sign merely starts with debit or credit do not
        // clear anything.
        if (debit != null && credit != null && (col == debit || col == credit)) {
            int otherCol = col == debit ? credit : debit;
            // The opposite cell is blanked and sent only when it holds a value.
            if (sheet.getCell(row, otherCol).getValue() != null) {
                sheet.getCell(row, otherCol).setValue(null);
                cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, otherCol, null));
            }
        }
        boolean valid = true;
        try {
            // A value that cannot be converted throws and lands in the catch below, which blanks
            // the cell and returns false.
            BigDecimal money = InvestUtils.convertToBigDecimal(selectCell.getValue());
            // Precision counts all digits and scale counts the digits after the point, so 1234.567
            // has precision 7 and scale 3. A value over either limit is blanked, but the method
            // still returns true.
            if (money != null && (money.precision() > AdjustOffsetHelper.MONEY_PRECISION || money.scale() > AdjustOffsetHelper.MONEY_SCALE)) {
                formView.showTipNotification(String.format(ResManager.loadKDString("金额的位数限制为（%1$s,%2$s）,输入的金额不满足该格式，请重新输入。",
                        "AdjustOffsetHelper_0", "fi-bcm-formplugin", new Object[0]), AdjustOffsetHelper.MONEY_PRECISION, AdjustOffsetHelper.MONEY_SCALE));
                selectCell.setValue(null);
                cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, col, null));
            }
        } catch (Exception e) {
            formView.showTipNotification(ResManager.loadKDString("请填入合法的数值。", "AdjustOffsetHelper_1", "fi-bcm-formplugin", new Object[0]));
            selectCell.setValue(null);
            cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, col, null));
            valid = false;
        }
        // At most two cells, the opposite side and this one, go to the client in one call, and
        // only when something was blanked.
        if (!cellValues.isEmpty()) {
            SpreadClientInvoker.invokeUpdataValueMethod(view, spreadKey, cellValues);
        }
        return valid;
    }
}
