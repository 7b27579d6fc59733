/*
 * Builds pie chart data. After filtering, rows are grouped by the legend field and the detail
 * field is summed. The result is two parallel lists, x with member names and y with sums, where x
 * at position i labels y at position i. Both lists are placed in returnData up front, so every
 * early return still carries them.
 */
package kd.fi.bcm.business.disclosure.calculate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.fi.bcm.business.disclosure.model.SpecialProperty;

import org.apache.commons.collections4.CollectionUtils;

/**
 * description: 饼图数据取值特殊处理
 *
 */
public class PieCalculate extends AbstractCalculate {

    public PieCalculate(String datasetType, Object sourceData, Object property, Map<String, Object> params) {
        super(datasetType, sourceData, property, params);
    }

    public SpecialProperty getProperty() {
        return (SpecialProperty) property;
    }

    /**
     * 特殊格式多行取值
     *
     * @return 特殊多行取值
     */
    @Override
    public Map<String, Object> getMultiRow() {
        Map<String, Object> specialMap = this.getProperty().getSpecialMap();
        Map<String, Object> returnData = new HashMap<>();
        List<String> x = new ArrayList<>();
        List<BigDecimal> y = new ArrayList<>();
        returnData.put("x", x);
        returnData.put("y", y);
        DataSet dataSet = CalculateHelper.createAlgoDataSet((List) sourceData, moneyKeys);
        try {
            dataSet = CalculateHelper.whereByFilter(dataSet, filterItems, moneyKeys);
            // If the legend or detail key is missing, the method returns before calling toString
            // on a null value. A true result from fieldNull also returns early, with x and y still
            // empty.
            if (specialMap.get("legend") == null || specialMap.get("detail") == null || fieldNull(returnData, dataSet, specialMap.get("legend").toString(), specialMap.get("detail").toString())) {
                return returnData;
            }
            dataSet.groupBy(new String[]{(String) specialMap.get("legend")}).sum((String) specialMap.get("detail"))
                    .finish()
                    .forEach(e -> {
                        // Here getMemberName receives the whole grouped row together with the
                        // legend field name, not a single string value.
                        x.add(getMemberName(e, (String) specialMap.get("legend")));
                        y.add(convertValueToDecimal(e.getString((String) specialMap.get("detail"))));
                    });
        } finally {
            dataSet.close();
        }

        // Only x is checked, because x and y are filled in the same step and always have equal
        // sizes.
        if (CollectionUtils.isEmpty(x)) {
            setDataNullErrorMsg(returnData);
        }
        return returnData;
    }
}
