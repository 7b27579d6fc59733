/*
 * Turns the filtered source rows into table rows. It groups by the configured field array and sums
 * the configured detail field, giving one map per group that holds the sum as text and each
 * grouped field as its member name. The list goes into returnData before it is filled, so every
 * early return still carries a "list" entry, empty at that point.
 */
package kd.fi.bcm.business.disclosure.calculate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.fi.bcm.business.disclosure.model.SpecialProperty;

import org.apache.commons.collections4.CollectionUtils;

public class ListCalculate extends AbstractCalculate {

    public ListCalculate(String datasetType, Object sourceData, Object property, Map<String, Object> params) {
        super(datasetType, sourceData, property, params);
    }

    /**
     * 获取运行时参数
     *
     * @return SpecialProperty
     */
    public SpecialProperty getProperty() {
        return (SpecialProperty) property;
    }

    /**
     * 获取多行数据
     *
     * @return Map<String, Object>
     */
    @Override
    public Map<String, Object> getMultiRow() {
        Map<String, Object> specialMap = this.getProperty().getSpecialMap();
        Map<String, Object> returnData = new HashMap<>();
        List<Map<String, String>> list = new ArrayList<>();
        returnData.put("list", list);
        String detail = (String) specialMap.get("y");
        String[] fields = (String[]) specialMap.get("fields");
        DataSet dataSet = CalculateHelper.createAlgoDataSet((List) sourceData, moneyKeys);
        try {
            dataSet = CalculateHelper.whereByFilter(dataSet, filterItems, moneyKeys);
            // Both the detail field and the field array are checked. If either check fails,
            // returnData comes back with the empty list.
            if (fieldNull(returnData, dataSet, detail) || fieldNull(returnData, dataSet, fields)) {
                return returnData;
            }

            dataSet.groupBy(fields).sum(detail).finish().forEach(e -> {
                Map<String, String> row = new HashMap<>(fields.length);
                // The summed value passes through convertValueToDecimal and is stored as that
                // number's string, keyed by the detail field name.
                row.put(detail, convertValueToDecimal(e.getString(detail)).toString());
                for (String field : fields) {
                    row.put(field, getMemberName(e.getString(field), field));
                }
                list.add(row);
            });
        } finally {
            dataSet.close();
        }
        // When filtering and grouping leave no groups, the no-data message is added next to the
        // empty list.
        if (CollectionUtils.isEmpty(list)) {
            setDataNullErrorMsg(returnData);
        }
        return returnData;
    }
}
