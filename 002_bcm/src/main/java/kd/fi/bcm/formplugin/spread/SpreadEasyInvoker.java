package kd.fi.bcm.formplugin.spread;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

/** Short forms of the commands to the client spread: showing or hiding rows and columns, formula cells. */
public class SpreadEasyInvoker {

    private SpreadEasyInvoker() {
    }

    public static void setColumnVisble(IClientViewProxy proxy, String spreadKey, int[] cols, boolean visible) {
        Map<String, Object> param = new HashMap<>(4);
        param.put(SpreadProperties.SetColumnsVisible.COLS.k(), cols);
        param.put(SpreadProperties.SetColumnsVisible.VALUE.k(), visible);
        proxy.invokeControlMethod(spreadKey, SpreadProperties.SetColumnsVisible.SETCOLUMNSVISIBLE.k(), param);
    }

    public static void setRowsVisble(IClientViewProxy proxy, String spreadKey, int[] rows, boolean visible) {
        Map<String, Object> param = new HashMap<>(4);
        param.put("rows", rows);
        param.put(SpreadProperties.SetColumnsVisible.VALUE.k(), visible);
        proxy.invokeControlMethod(spreadKey, "setRowsVisible", param);
    }

    /** A formula cell as the client's setFormula takes it. */
    public static Map<String, Object> packedFormulaCellMap(int r, int c, String formula) {
        Map<String, Object> map = new HashMap<>(4);
        map.put(SpreadProperties.SetFormulaMethod.R.k(), r);
        map.put(SpreadProperties.SetFormulaMethod.C.k(), c);
        map.put(SpreadProperties.SetFormulaMethod.F.k(), formula);
        return map;
    }
}
