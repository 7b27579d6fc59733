/*
 * Builds the data for a combined bar-and-line chart from the filtered source rows. It first
 * collects the distinct x values, then sums the y field for each legend member and x value twice:
 * once for the bar series and once for the line series. Both series use the same x list, so every
 * Number[] in columnar_y and line_y lines up by index with the returned x array. Member codes
 * become display names only at the end, and the data set is closed in the finally block.
 */
package kd.fi.bcm.business.disclosure.calculate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.fi.bcm.business.disclosure.model.SpecialProperty;

import org.apache.commons.collections4.CollectionUtils;

public class LineColumnarCalculate extends AbstractCalculate {

    public LineColumnarCalculate(String datasetType, Object sourceData, Object property, Map<String, Object> params) {
        super(datasetType, sourceData, property, params);
    }

    public SpecialProperty getProperty() {
        return (SpecialProperty) property;
    }

    /**
     * 获取特殊格式多行取值
     *
     * @return 特殊多行取值
     */
    @Override
    public Map<String, Object> getMultiRow() {
        Map<String, Object> specialMap = this.getProperty().getSpecialMap();
        // The special map supplies four field names: the bar legend, the line legend, the x field
        // and the summed y field. fieldNull checks them against the filtered data set, and when it
        // reports true the method returns returnData as it stands.
        String columnarlegend = (String) specialMap.get("columnarlegend");
        String linelegend = (String) specialMap.get("linelegend");
        String datax = (String) specialMap.get("x");
        String datay = (String) specialMap.get("y");
        Map<String, Object> returnData = new HashMap<>();
        List<String> x = new ArrayList<>();
        List<String> columnarLegend = new ArrayList<>();
        List<String> lineLegend = new ArrayList<>();
        List<Number[]> columnarY = new ArrayList<>();
        List<Number[]> lineY = new ArrayList<>();
        DataSet dataSet = CalculateHelper.createAlgoDataSet((List) sourceData, moneyKeys);
        try {
            dataSet = CalculateHelper.whereByFilter(dataSet, filterItems, moneyKeys);
            if (fieldNull(returnData, dataSet, columnarlegend, linelegend, datax, datay)) {
                return returnData;
            }
            // The grouping runs on a copy, so the filtered data set is still there for the two
            // buildData calls that follow.
            dataSet.copy().groupBy(new String[]{datax}).finish().forEach(e -> x.add(e.getString(datax)));
            buildData(dataSet.copy(), columnarlegend, datax, datay, x, columnarY, columnarLegend);
            // The bar series got a copy, and the line series takes the filtered data set itself,
            // which the finally block then closes.
            buildData(dataSet, linelegend, datax, datay, x, lineY, lineLegend);
            // x still holds raw member values at this point, because buildData looks up indexes by
            // raw value. Only now are those values mapped to names, in the same order.
            returnData.put("x", x.stream().map(e -> getMemberName(e, datax)).collect(Collectors.toList()).toArray(new String[x.size()]));
            returnData.put("columnar_legend", columnarLegend.stream().map(e -> getMemberName(e, columnarlegend)).collect(Collectors.toList()));
            returnData.put("line_legend", lineLegend.stream().map(e -> getMemberName(e, linelegend)).collect(Collectors.toList()));
            returnData.put("columnar_y", columnarY);
            returnData.put("line_y", lineY);
        } finally {
            dataSet.close();
        }
        // If any one list is empty, the no-data message is added. For example, rows that have x
        // values but no line legend values still trigger it, and the arrays already built stay in
        // returnData.
        if (CollectionUtils.isEmpty(x) || CollectionUtils.isEmpty(columnarLegend) || CollectionUtils.isEmpty(lineLegend) || CollectionUtils.isEmpty(columnarY) || CollectionUtils.isEmpty(lineY)) {
            setDataNullErrorMsg(returnData);
        }
        return returnData;
    }

    /**
     * Sums datay for each (legend, x) pair and turns each legend member into one array of values
     * aligned with x. Example: with x = [A, B] and one grouped row (L1, B, 5), L1 starts as [null,
     * null], B sits at index 1 so the array becomes [null, 5], and the empty A slot is then set to
     * BigDecimal.ZERO, giving [0, 5]. Titles and arrays are appended in the same order, so
     * serieTitles at position i names the entry of y at position i.
     */
    private void buildData(DataSet dataSet, String legend, String datax, String datay, List<String> x, List<Number[]> y, List<String> serieTitles) {
        Map<String, Number[]> map = new HashMap<>();
        dataSet = dataSet.groupBy(new String[]{legend, datax}).sum(datay).finish();
        // The titles and empty arrays are created from the distinct legend values before any value
        // is filled in, so each map.get in the next loop finds an array.
        dataSet.copy().groupBy(new String[]{legend}).finish()
                .forEach(e -> {
                    serieTitles.add(e.getString(legend));
                    map.put(e.getString(legend), new Number[x.size()]);
                });
        dataSet.forEach(e -> {
            Number[] leftData = map.get(e.getString(legend));
            int index = x.indexOf(e.getString(datax));
            // A row whose x value is not in x is dropped.
            if (index != -1) {
                leftData[index] = convertValueToDecimal(e.getString(datay));
            }
        });
        serieTitles.forEach(e -> {
            Number[] numbers = map.get(e);
            for (int i = 0; i < numbers.length; i++) {
                if (Objects.isNull(numbers[i])) {
                    numbers[i] = BigDecimal.ZERO;
                }
            }
            y.add(numbers);
        });
    }
}
