/*
 * Base class for component data calculations. The constructor unpacks a params map into fields and
 * then resolves source model info from dmmodelId. calculate() dispatches on datasetType "1", "2"
 * or "3" to three hooks that subclasses override; here each hook returns an empty map. The
 * multi-row path first rejects missing source data. When names are wanted, it also rewrites each
 * "number;name" cell to its number and records the name before getMultiRow runs. Helpers report
 * problems by putting "errorMsg" into the caller's result map, and convertValueToDecimal scales
 * amounts per dataPattern.
 */
package kd.fi.bcm.business.disclosure.calculate;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.disclosure.enums.DataPatternEnum;
import kd.fi.bcm.business.disclosure.model.DatasetFilterItem;
import kd.fi.bcm.common.Tuple;

import org.apache.commons.collections4.CollectionUtils;

public class AbstractCalculate implements ICalculate{

	private static final Log log = LogFactory.getLog(AbstractCalculate.class);
	protected String datasetType;
	protected Object sourceData;
	protected Object property;
	protected Set<String> moneyKeys;
	protected List<DatasetFilterItem> filterItems;
	protected Long dmmodelId;
	protected String  modelType;
	protected DynamicObject sourceModelDyn;
	/**
	 * Key is dimension number + "_" + member number and value is the display name.
	 * initSourceDataName fills it and getMemberName reads it.
	 */
	protected Map<String,String> sourceDataName = new HashMap<>();
	protected Boolean isWithName;
	/**
	 * Only the "unit" and "decimal" keys are read, by convertValueToDecimal.
	 */
	protected Map<String, String> dataPattern;
	
	
	public AbstractCalculate() {
		super();
	}

	/**
	 * A key missing from params leaves its field null, and a value of the wrong type makes its
	 * cast throw. initSourceModelInfo runs last because it needs dmmodelId already set.
	 */
	public AbstractCalculate(String datasetType, Object sourceData, Object property,Map<String,Object> params) {
		super();
		this.datasetType = datasetType;
		this.sourceData = sourceData;
		this.property = property;
		this.moneyKeys = (Set<String>)params.get("moneyKeys");
		this.filterItems = (List<DatasetFilterItem>)params.get("filterItems");
		this.dmmodelId = (Long)params.get("dmmodelId");
		this.isWithName = (Boolean)params.get("isWithName");
		this.dataPattern = (Map<String, String>)params.get("dataPattern");
		initSourceModelInfo(); 
	}

	/**
	 * An unrecognized datasetType returns null, and a null datasetType makes the string switch
	 * throw NullPointerException.
	 */
	public Map<String, Object> calculate() {
		Map<String, Object> returnData = null;
		switch (datasetType) {
		case "1":
			returnData = getSingleValue();
			break;
		case "2":
			// Null, or a List with no elements, counts as empty; any other non-null object is
			// passed on.
			if(!Objects.isNull(sourceData) && !(sourceData instanceof List && CollectionUtils.isEmpty((List<?>)sourceData))) {
				// isWithName must be non-null here, because unboxing a null Boolean throws.
				if(isWithName) {
					// Must precede getMultiRow, since it replaces each "number;name" cell with the
					// bare number that later grouping and lookups use.
					initSourceDataName();
				}
				returnData = getMultiRow();
			}else {
				String errorMsg = ResManager.loadKDString("组件数据计算异常，多行数据结果为空", "AbstractCalculate_2", "fi-bcm-business");
				log.error(errorMsg + ":" + sourceData);
				returnData = new HashMap<>();
				returnData.put("errorMsg", errorMsg);
				return returnData;
			}
			
			break;
		case "3":
			returnData = getMultiValue();
			break;
		default:
			break;
		}
		
		return returnData;
	}

	
	
	protected Map<String, Object> getSingleValue() {
		return Collections.emptyMap();
	}

	protected Map<String, Object> getMultiRow() {
		return Collections.emptyMap();
	}

	protected Map<String, Object> getMultiValue() {
		return Collections.emptyMap();
	}
	
	private void initSourceModelInfo() {
		
		// With no model id, sourceModelDyn and modelType stay null.
		if(Objects.isNull(dmmodelId)) {
			return;
		}
		Tuple<String, Long, String> sourcePair = MemberHelper.getSourceModelId(dmmodelId);
		sourceModelDyn = MemberHelper.getSourceModelInfo(sourcePair);
		// A null pair gives modelType "" while sourceModelDyn still takes whatever
		// getSourceModelInfo returns for null.
		modelType = Objects.nonNull(sourcePair) ? sourcePair.p3 : "";
	}

	protected String getMemberName(Row row, String dimensionNumber) {
		return getMemberName(row.getString(dimensionNumber), dimensionNumber);
	}

	/**
	 * Returns null when no name was recorded, for example when isWithName was false.
	 */
	protected String getMemberName(String memberNumber, String dimensionNumber) {
		return sourceDataName.get(dimensionNumber + "_" + memberNumber);
	}

	/**
	 * Returns true on the first problem, which is either a row meta with no fields or the first
	 * listed field it cannot find, and sets errorMsg in returnData. Any later fields are not
	 * checked.
	 */
	protected boolean fieldNull(Map<String, Object> returnData,DataSet dataSet, String... fields) {
		String errorMsg = ResManager.loadKDString("组件数据计算异常，列数据RowMeta为空", "AbstractCalculate_0", "fi-bcm-business");
		if(dataSet.getRowMeta().getFieldCount() == 0) {
			log.error(errorMsg + ": rowmeta_fields[{},{},{}...] is null, oneline=" + getOneline(),fields);
			returnData.put("errorMsg", errorMsg);
			return true;
		}
		boolean result = false;
		for (String field : fields) {
			if(dataSet.getRowMeta().getField(field, false) == null) {
				log.error(errorMsg + ": rowmeta_field[{}] is null, rowmeta={}, oneline={}",field, dataSet.getRowMeta().getFields(), getOneline());
				returnData.put("errorMsg", errorMsg);
				result = true;
				break;
			}
		}

		return result;
	}
	
	@SuppressWarnings("unchecked")
	private Map<String, Object> getOneline() {
		// Used only for log context; it expects sourceData to be a List of maps and returns null
		// for an empty one.
		List<Map<String, Object>> list = (List<Map<String, Object>>) sourceData;
		return CollectionUtils.isNotEmpty(list) ? list.get(0) : null;
	}
	
	/**
	 * 过滤及分组求和结果数据为空时，返回自定义错误提示
	 */
	protected void setDataNullErrorMsg(Map<String, Object> returnData) {
		log.error("组件数据计算异常，过滤及分组求和结果数据为空");
		String errorMsg = ResManager.loadKDString("组件数据计算异常，过滤及分组求和结果数据为空", "AbstractCalculate_1", "fi-bcm-business");
		returnData.put("errorMsg", errorMsg);
	}
	
	/**
	 * Each non-null cell is split on ';'. For example, key "account" with "1001;Cash" leaves
	 * "1001" in the row and maps "account_1001" to "Cash". A cell without ';' gets name "". Money
	 * columns are stripped the same way but never recorded.
	 */
	private void initSourceDataName() {
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> sourceDataConvert = (List<Map<String, Object>>) sourceData;
		if(CollectionUtils.isEmpty(sourceDataConvert)) {
			return;
		}
		
		for (Map<String, Object> e : sourceDataConvert) {
			String[] value;
			String name;
			for (Map.Entry<String, Object> entry : e.entrySet()) {
				String key = entry.getKey();
				Object valueObj = entry.getValue();
				 if(Objects.isNull(valueObj)) {
					 continue;
				 }
				 if(valueObj instanceof String) {
					 value = ((String)valueObj).split(";");
				 }else {
					 value = valueObj.toString().split(";");
				 }
				 
				 name = value.length > 1 ? value[1] : "";
				e.put(key, value[0]);
				if(!moneyKeys.contains(key)) {
					sourceDataName.put(key + "_" + value[0], 	
							name);
				}
			}
		}
	}
	
	protected String convertValue(String value) {
		return null;
	}
	
	/**
	 * With no dataPattern, the string is parsed as is. Otherwise unit defaults to YUAN and decimal
	 * to "2". With a unit ratio of 1000 and decimal 2, "12345.678" becomes 12.345678 and rounds
	 * half-up to 12.35.
	 */
	protected BigDecimal convertValueToDecimal(String value) {
		if(Objects.isNull(dataPattern) || dataPattern.isEmpty()) {
			return new BigDecimal(value);
		}
		
		String unit = dataPattern.get("unit");
		DataPatternEnum pattern;
		if(StringUtils.isEmpty(unit)) {
			pattern =  DataPatternEnum.YUAN;
		}else {
			pattern =  DataPatternEnum.getDataPatternByType(unit);
		}
		
		String decimal = dataPattern.get("decimal");
		if(StringUtils.isEmpty(decimal)) {
			decimal = "2";
		}
		
		return CalculateHelper.yuanToOther(value, pattern.getRatio(), Integer.parseInt(decimal));
		
	}
	
}
