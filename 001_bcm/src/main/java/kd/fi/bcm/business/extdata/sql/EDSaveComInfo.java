/*
 * Collects rows to save for extended data. Each row holds the extension values first, checked
 * against cols and converted by the field type they map to, and then the dimension values. New
 * rows go to the values list, rows keyed by an existing id go to updateValues, and both go to
 * allValues. setCols, and setDims whenever dimension values are passed, must be called before
 * adding rows.
 */
package kd.fi.bcm.business.extdata.sql;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.extdata.sql.exception.EDSaveException;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

public class EDSaveComInfo extends EdComInfo {

	/**
	 * Put into a date cell whose text fails to parse, instead of throwing.
	 */
	public static int dateError = -1;
	/**
	 * Decimal places for numeric extension values, rounded half up.
	 */
	private int scale = 15;
	public final static String NUM_PREX = "num";
	private String[] cols;
	private String[] dims;
	private List<Object[]> values = new ArrayList<>();
	private Map<Long, Object[]> updateValues = new HashMap<>(16);

	//所有数据，包括新增和更新的行
	private List<Object[]> allValues = new ArrayList<>();

	/**
	 * 数校固定多维度
	 */
	private Map<String, String> fixDim = new HashMap<>();
	
	public EDSaveComInfo(String modelNumer, String extGroup, String datamodel) {
		super(modelNumer, extGroup, datamodel);
	}

	public String[] getCols() {
		return cols;
	}

	public void setCols(String[] cols) {
		this.cols = cols;
	}

	public String[] getDims() {
		return dims;
	}

	/**
	 * 设置有值的维度
	 */
	public void setDims(String[] dims) {
		this.dims = dims;
	}

	public void addfixedDimension(String dim, String value) {
		fixDim.put(dim, value);
	}
	public void setFixDim(Map<String, String> fixDim) {
		this.fixDim = fixDim;
	}
	
	public Map<String, String> getfixedDimension() {
		return fixDim;
	}

	public Object[] addValue(Object[] value, String[] dimValues) {
		if (checkSize(value, dimValues) && checkValue(value)) {
			// Example: two extension values and three dimension values give a five-element row,
			// with extension values at 0–1 and dimension values at 2–4.
			int valueLength = dimValues == null ? value.length : value.length + dimValues.length;
			Object[] allva = new Object[valueLength];
			System.arraycopy(value, 0, allva, 0, value.length);
			if (dimValues != null && valueLength > value.length) {
				System.arraycopy(dimValues, 0, allva, value.length, dimValues.length);
			}

			// The same array instance lands in both lists.
			if (values.add(allva)) {
				allValues.add(allva);
				return allva;
			}
		}
		return null;
	}
	/**
	 * Builds the same row as addValue without storing it in any list.
	 */
	public Object[] getRowValue(Object[] value, String[] dimValues) {
		if (checkSize(value, dimValues) && checkValue(value)) {
			int valueLength = dimValues == null ? value.length : value.length + dimValues.length;
			Object[] allva = new Object[valueLength];
			System.arraycopy(value, 0, allva, 0, value.length);
			if (dimValues != null && valueLength > value.length) {
				System.arraycopy(dimValues, 0, allva, value.length, dimValues.length);
			}
			
			return allva;
		}
		return null;
	}

	public List<Object[]> getValue() {
		return values;
	}

	private boolean checkSize(Object[] value, String[] dimValues) {
		// Each check throws instead of returning false, so the callers only ever see true.
		if (value == null || value.length != cols.length) {
			throw new EDSaveException(ResManager.loadKDString("缺少扩展维参数", "EDSaveComInfo_0", "fi-bcm-business", new Object[0]));
		}else if(dimValues!=null&& dimValues.length!=dims.length) {
			throw new EDSaveException(ResManager.loadKDString("缺少多维参数", "EDSaveComInfo_1", "fi-bcm-business", new Object[0]));
		}
		return true;
	}

	private boolean checkValue(Object[] values) {
		if (this.cols == null) {
			throw new EDSaveException(" extend cols is null");
		}
		// Pairs the i-th value with the i-th entry in the map's iteration order.
		Map<String, String> fieldMappedForCols = this.getFieldMappedForCols(this.cols);
		Object[] mappeds = fieldMappedForCols.values().toArray();
		Object[] mappedKey = fieldMappedForCols.keySet().toArray();

		for (int i = 0; i < values.length; i++) {
			Object value = values[i];
			String mapped = (String) mappeds[i];
			// Converts the caller's array in place: nulls and real Date values are left alone,
			// other date values are parsed, text fields become strings and numeric fields become
			// BigDecimals, e.g. "1.5" becomes 1.500000000000000; an unparsable number becomes null
			// and any other field type throws.
			if (value == null || mapped.contains("dateext") && value instanceof Date) {
				continue;
			}
			else if (mapped.contains("dateext")) {
				try {
		            Date date = DateTimeUtils.parseStrDate(value.toString());
					values[i] = date;
				} catch (Exception e) {
					values[i] = dateError;
				}
			}
			else if (mapped.contains("textext")) {
				values[i] = value.toString();
			}
			else if (mapped.contains("numext")) {
				try {
					values[i] = new BigDecimal(value.toString()).setScale(scale, BigDecimal.ROUND_HALF_UP);
				} catch (Exception e) {
					values[i] = null;
				}
			} else {
				throw new EDSaveException(mappedKey[i] + ": " + value + " error data type");
			}
		}
		return true;
	}
	public void putUpdateValues(long id, Object[] value, String[] dimValues) {
		Object[] row = getRowValue(value, dimValues);
		// Updated rows also join allValues, which then holds new and updated rows in call order.
		allValues.add(row);
		updateValues.put(id,row);
	}

	public Map<Long, Object[]> getUpdateValues() {
		return updateValues;
	}


	public void setUpdateValues(Map<Long, Object[]> updateValues) {
		this.updateValues = updateValues;
	}

	public List<Object[]> getAllValues() {
		return allValues;
	}
}
