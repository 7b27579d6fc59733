/*
 * Builds column-chart series for multi-row data. It reads the legend, x and y field names from the
 * SpecialProperty special map and loads the source rows into a DataSet. It filters the set and
 * sums y per (legend, x) pair. The result holds legend names, x labels and, for each legend, a
 * Number[] aligned with the x list.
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

public class ColumnarCalculate extends AbstractCalculate{

	public ColumnarCalculate(String datasetType, Object sourceData,Object property,Map<String,Object> params) {
		super(datasetType, sourceData, property,params);
	}
	
	public SpecialProperty getProperty(){
		return (SpecialProperty) property;
	}
	
	@Override
	public Map<String, Object> getMultiRow() {
		Map<String, Object> specialMap = getProperty().getSpecialMap();
		String legend = (String) specialMap.get("legend");
		String datax = (String) specialMap.get("x");
		String datay = (String) specialMap.get("y");
		
		
		Map<String, Object> returnData = new HashMap<>();
		List<String>  serieTitles= new ArrayList<>(); 
		List<String> x= new ArrayList<>(); 
		List<Number[]> y= new ArrayList<>();
		DataSet dataSet = CalculateHelper.createAlgoDataSet((List)sourceData,moneyKeys);
		try {
			dataSet = CalculateHelper.whereByFilter(dataSet, filterItems, moneyKeys);
			if(fieldNull(returnData,dataSet,legend,datax,datay)) {
				return returnData;
			}
			Map<String, Number[]> map = new HashMap<>();
			// After this step there is one row per legend and x pair, holding the summed y.
			dataSet = dataSet.groupBy(new String[]{legend, datax}).sum(datay).finish();
			// copy() keeps the grouped set usable for the later passes. The order of x follows the
			// group output.
			dataSet.copy().groupBy(new String[]{datax}).finish().forEach(e -> {
				x.add(e.getString(datax));
			});
			dataSet.copy().groupBy(new String[]{legend}).finish().forEach(e -> {
				serieTitles.add(e.getString(legend));
			
				// Arrays are sized here because x is already complete, so each one has one slot
				// per x label.
				map.put(e.getString(legend), new Number[x.size()]);
			});
			dataSet.forEach(e -> {
				Number[] leftData = map.get(e.getString(legend));
				int index = x.indexOf(e.getString(datax));
				if(index != -1) {
					// For example, with x ["Q1","Q2"] and only the row (A, Q2, 5), A's array
					// becomes [null, 5]. The loop below turns that null into 0.
					leftData[index] =  convertValueToDecimal(e.getString(datay));
				}
			});
		
			serieTitles.forEach(e -> {
				Number[] numbers = map.get(e);
				for (int i = 0; i < numbers.length; i++) {
					if(Objects.isNull(numbers[i])) {
						numbers[i] = BigDecimal.ZERO;
					}
				}
				y.add(numbers);
			});
	
			// Labels come from sourceDataName and are null when names were not collected.
			returnData.put("legend",serieTitles.stream().map(e -> getMemberName(e,legend)).collect(Collectors.toList()));
			returnData.put("x", x.stream().map(e -> getMemberName(e,datax)).collect(Collectors.toList()).toArray(new String[x.size()]));
			returnData.put("y", y);
		}finally {
			dataSet.close();
		}
		// Empty output after filtering still returns legend, x and y, plus errorMsg.
		if(CollectionUtils.isEmpty(serieTitles) || CollectionUtils.isEmpty(x)) {
			setDataNullErrorMsg(returnData);
		}
		return returnData;
	}
}
