package kd.fi.bcm.formplugin.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.list.column.TemplateTextItem;
import kd.fi.bcm.formplugin.checkupchk.util.NumberQuantileValueUtil;

/**
 * Shows a check report row's left or right side: its full formula and result, and the formula with
 * each calculated part replaced by its value.
 */
public class FormulaAnalyseUtil {

    private static boolean isLeft(String fieldKey) {
        return fieldKey != null && fieldKey.startsWith("left");
    }

    /** The side's result text, empty when there is none. */
    public static String getResult(PackageDataEvent e, String fieldKey) {
        String result = e.getRowData().getString(isLeft(fieldKey) ? "leftresult" : "rightresult");
        return result == null ? "" : result;
    }

    /** The side's full formula, empty when there is none. */
    public static String getFullFormula(PackageDataEvent e, String fieldKey) {
        String formula = e.getRowData().getString(isLeft(fieldKey) ? "fulllformula" : "fullrformula");
        return formula == null ? "" : formula;
    }

    /**
     * Fills the template from the row's result map (a JSON object of formula part -> value): each part
     * found in the side's formula becomes a placeholder whose text is its value; with no part found,
     * the template is the whole result.
     */
    public static void packageFormulaResult(PackageDataEvent e, List<Map<String, Object>> data, String result,
            String resultMap, String fieldKey, TemplateTextItem templateTextItem) {
        String tem = getFullFormula(e, fieldKey);
        JSONObject parts = JSON.parseObject(resultMap, Feature.OrderedField);
        int n = 0;
        for (Map.Entry<String, Object> part : parts.entrySet()) {
            if (part.getKey().isEmpty() || !tem.contains(part.getKey())) {
                continue;
            }
            String key = "@" + (++n) + "@";
            tem = tem.replace(part.getKey(), "{" + key + "}");
            Map<String, Object> map = new HashMap<>();
            map.put("key", key);
            map.put("id", e.getRowData().getLong("id"));
            map.put("text", part.getValue() == null ? result : NumberQuantileValueUtil.change2QuantileValue(String.valueOf(part.getValue())));
            data.add(map);
        }
        templateTextItem.setTem(n == 0 ? result : tem);
    }
}
