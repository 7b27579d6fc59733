/*
 * Carries query settings on top of the shared context: the dimension and extension columns to
 * select, and value filters keyed by extension column or dimension; EDResultSet reads the selects
 * to lay out its columns.
 */
package kd.fi.bcm.business.extdata.sql;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;

public class EdQueryComInfo extends EdComInfo {

	private String[] extselects;
	private String[] dimselects;

	private Map<String, Object[]> filter = new HashMap<>();
	private Map<String, String[]> dimFilter = new HashMap<>();

	public EdQueryComInfo(String showNumber, String extGroup, String datamodel) {
		super(showNumber, extGroup, datamodel);
	}

	public Map<String, Object[]> getFilter() {
		// Returns a copy of the map, so callers cannot add or remove filters, though the value
		// arrays are shared.
		return new HashMap<>(filter);
	}

	public Map<String, String[]> getDimFilter() {
		return new HashMap<>(dimFilter);
	}

	public void addFilter(String col, Object... values) {
		// Each column may be filtered once; a second call for it throws.
		if (filter.containsKey(col)) {
			throw new KDBizException("EdCommandInfo filter repeat:" + col);
		}
		filter.put(col, values);
	}

	public void addDimFilter(String col, String... values) {
		if (dimFilter.containsKey(col)) {
			throw new KDBizException("EdCommandInfo dimfilter repeat:" + col);
		}
		dimFilter.put(col, values);
	}

	/**
	 * Replaces the map directly, without the duplicate check of addDimFilter.
	 */
	public void setDimFilter(Map<String, String[]> dimFilter) {
		this.dimFilter = dimFilter;
	}

	public String[] getExtselects() {
		return extselects;
	}
	/**
	 * 1. 获取数据指定列
	 *
	 * @param extselects -目标查询列
	 */
	public void setExtselects(String[] extselects) {
		this.extselects = extselects;
	}

	public String[] getDimselects() {
		return dimselects;
	}

	/**
	 * 2. 维度属性字段指定
	 *
	 * @param dimselects -维度属性字段名
	 */
	public void setDimselects(String[] dimselects) {
		this.dimselects = dimselects;
	}

}
