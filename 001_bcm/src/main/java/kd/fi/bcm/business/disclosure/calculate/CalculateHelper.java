/*
 * Static helpers for the component calculators. calInstance builds the calculator class tied to a
 * module type by reflection, passing the options every AbstractCalculate constructor expects.
 * createAlgoDataSet turns rows held as maps into an algo DataSet, with amount columns typed
 * BigDecimal. whereByFilter narrows that set with one where clause per filter item. yuanToOther
 * divides an amount by a unit ratio and rounds. Calculators use them in that order: build the set,
 * filter it, then scale values through convertValueToDecimal.
 */
package kd.fi.bcm.business.disclosure.calculate;

import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.disclosure.enums.ModuleEnum;
import kd.fi.bcm.business.disclosure.model.CommonProperty;
import kd.fi.bcm.business.disclosure.model.DatasetFilterItem;

import org.apache.commons.collections4.CollectionUtils;

public class CalculateHelper {

    /**
     * These three codes are the cases of the switch in AbstractCalculate.calculate.
     */
    public static final String DATASETTYPE_SINGLE = "1";
    public static final String DATASETTYPE_MULTIROW = "2";
    public static final String DATASETTYPE_MULTI = "3";
    public static final String ERROR_MSG = "errorMsg";
    public static final String SINGLE_VALUE = "singleValue";
    
    /**
     * The params keys set here are the ones the AbstractCalculate constructor reads. Any exception
     * while building the params or constructing the object surfaces as a single KDBizException
     * with a fixed message.
     */
    public static ICalculate calInstance(Long dmmodelId, String moduleType, String datasetType, Object sourceData, Object property, CommonProperty commonProperty, Set<String> moneyKeys, Boolean isWithName) {
        AbstractCalculate calculateObj = null;
        try {
        	 Map<String,Object> params = new HashMap<>();
        	 params.put("filterItems", commonProperty.getDatasetFilterItems());
        	 params.put("moneyKeys", moneyKeys);
        	 params.put("dmmodelId", dmmodelId);
        	 params.put("isWithName", isWithName);
        	 params.put("dataPattern", commonProperty.getDataPattern());
        	 
            ModuleEnum moduleEnum = ModuleEnum.getModuleByType(moduleType);
            // Class.getConstructors returns no particular order, so each calculator class is
            // expected to expose exactly one public constructor taking (String, Object, Object,
            // Map).
            Constructor constructor = moduleEnum.getCalculateClass().getConstructors()[0];
            calculateObj =(AbstractCalculate) constructor.newInstance(datasetType, sourceData,property,params);
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("创建可视化对象实例失败。", "CalculateHelper_0", "fi-bcm-business"));
        }
        return calculateObj;
    }

    /**
     * 从结果集创造algoDataSet数据集
     *
     * @param numberKeys 金额维度
     */
    public static DataSet createAlgoDataSet(List<Map<String, Object>> data, Set<String> numberKeys) {
        // Columns and their order come from the first row's keys. A key present only in later rows
        // is dropped, and a key missing from a later row gives null in that row.
        List<String> columnList = null;
        if (!CollectionUtils.isEmpty(data)) {
            columnList = new ArrayList(data.get(0).keySet());
        } else {
            columnList = new ArrayList();
        }
        List<DataType> typeList = new ArrayList<>(columnList.size());
        for (String column : columnList) {
            // For example, numberKeys {"amount"} with row {"account":"1001","amount":5} gives a
            // String column "account" and a BigDecimal column "amount".
            if (Objects.nonNull(numberKeys) && numberKeys.contains(column)) {
                typeList.add(DataType.BigDecimalType);
            } else {
                typeList.add(DataType.StringType);
            }
        }
        // data must be non-null here. An empty list yields a dataset with no columns and no rows.
        Collection coll = new ArrayList(data.size());
        for (Map<String, Object> map : data) {
            Object[] tempData = new Object[columnList.size()];
            for (int i = 0; i < columnList.size(); i++) {
                tempData[i] = map.get(columnList.get(i));
            }
            coll.add(tempData);
        }
        String[] columns = columnList.toArray(new String[columnList.size()]);
        DataType[] dataTypes = typeList.toArray(new DataType[typeList.size()]);
        RowMeta rowMeta = RowMetaFactory.createRowMeta(columns, dataTypes);
        CollectionInput inputs = new CollectionInput(rowMeta, coll);
        return Algo.create(CalculateHelper.class.getName()).createDataSet(new Input[]{inputs});
    }

    /**
     * 按数据集过滤条件过滤数据
     * @param numberKeys 金额维度
     */
    @Deprecated
    public static DataSet whereByFilter(DataSet dataSet, DynamicObjectCollection datasetfilter, Set<String> numberKeys) {
        if (CollectionUtils.isEmpty(datasetfilter)) {
            return dataSet;
        } else {
            for (DynamicObject filter : datasetfilter) {
                String filterName = filter.getString("dimensionnumber");
                String filterValue = filter.getString("membernumber");
                String condition = filter.getString("condition");
                String value = filter.getString("value");

                String realValue = null;
                if (Objects.nonNull(numberKeys) && numberKeys.contains(filterName)) {
                    realValue = value;
                } else {
                    realValue = "'" + filterValue + "'";
                }
                if (Objects.equals("is null", condition) || Objects.equals("is not null", condition)) {
                    realValue = "";
                }
                dataSet = dataSet.where(filterName + condition + realValue);
            }
        }
        return dataSet;
    }

	/**
	 * 按数据集过滤条件过滤数据
	 * @param numberKeys 金额维度
	 */
	public static DataSet whereByFilter(DataSet dataSet, List<DatasetFilterItem> datasetfilter, Set<String> numberKeys) {
		if (CollectionUtils.isEmpty(datasetfilter)) {
			return dataSet;
		} else {
			for (DatasetFilterItem filter : datasetfilter) {
				String filterName = filter.getDimensionNumber();
				String filterValue = filter.getMemberNumber();
				String condition = filter.getCondition();
				String value = filter.getValue();

				String realValue = null;
				if (Objects.nonNull(numberKeys) && numberKeys.contains(filterName)) {
					realValue = value;
				} else {
					realValue = "'" + filterValue + "'";
				}
				if (Objects.equals("is null", condition) || Objects.equals("is not null", condition)) {
					realValue = "";
				}
				dataSet = dataSet.where(filterName + condition + realValue);
			}
		}
		return dataSet;
	}

    /**
     * A null amount gives zero at the requested scale. divide has no MathContext, so a quotient
     * that does not terminate throws ArithmeticException, for example 1 divided by ratio 3. Ratio
     * 0 throws too.
     */
    public static BigDecimal yuanToOther(BigDecimal amount, int ratio, int scale) {
        if (amount == null) {
            return BigDecimal.ZERO.setScale(scale);
        }
        BigDecimal result = amount.divide(new BigDecimal(ratio));
        result = result.setScale(scale, BigDecimal.ROUND_HALF_UP);
        return result;
    }

    /**
     * An empty string gives zero at scale, and a non-numeric string makes the BigDecimal
     * constructor throw NumberFormatException.
     */
    public static BigDecimal yuanToOther(String amount, int ratio, int scale) {
        if (StringUtils.isEmpty(amount)) {
            return BigDecimal.ZERO.setScale(scale);
        }
        return yuanToOther(new BigDecimal(amount), ratio, scale);
    }
}
