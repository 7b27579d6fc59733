/*
 * Carries one data collection launch: the model, scenario, year and period passed to the
 * superclass, a multimap of org ids to selected template ids, option flags, currency, group and
 * the id of the user who built it. It is Serializable so the whole context can travel as bytes
 * through a message queue and be narrowed to one org on the other side.
 */
package kd.fi.bcm.spread.datacollect;

import com.google.common.collect.Multimap;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.business.model.SimpleItem;

/**
 * 数据征集信息，采集去发起采集的 任务集合
 * 
 *
 */
public class DCContext extends AbstractContext implements Serializable{
	private static final long serialVersionUID = 1L;

	/**
	 * Keys are org ids and values are template ids, so one org can carry several templates and the
	 * key set is the set of orgs to process.
	 */
	private Multimap<Long, Long> map;
	
	/** 是否排序 */
	private boolean isSort=false;
	/** 是否重新征集 */
	private boolean isReCollect = true;
	
	/** 保存结果集 */
	private Map<String,Object> result;
	
	private boolean hasDim = true;
	
	private String currency;
	
	/** 按组织记录用户实际选择的行id */
	private Multimap<Long, Long> realSelectRow;
	
	private String userId;
	
	/**
	 * Starts at 0 when no group is set; the value is copied onto every saved collect row and onto
	 * the summary record.
	 */
	private Long group = 0L;
	
	public DCContext(SimpleItem model, SimpleItem scenario, SimpleItem fy,
			SimpleItem period, Multimap<Long, Long> map) {
		super(model, scenario, fy, period);
		this.map = map;
		// Read once from the current request, so the value captured at construction stays in the
		// object after it is serialized.
		userId = RequestContext.get().getUserId();
	}
	
	/** 组织下勾选的征集任务ids **/
	public Multimap<Long, Long> getMap() {
		return map;
	}

	public boolean isReCollect() {
		return isReCollect;
	}

	public boolean isSort() {
		return isSort;
	}

	public void setReCollect(boolean isReCollect) {
		this.isReCollect = isReCollect;
	}

	public void setSort(boolean isSort) {
		this.isSort = isSort;
	}

	public Map<String,Object> getResult() {
		// Created on first call, so callers get a non-null map and every later call shares that
		// same instance.
		if(result==null)
			result=new HashMap<String, Object>();
		return result;
	}

	public boolean isHasDim() {
		return hasDim;
	}

	public void setHasDim(boolean hasDim) {
		this.hasDim = hasDim;
	}
	
	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getCurrency() {
		return currency;
	}

	public Multimap<Long, Long> getRealSelectRow() {
		return realSelectRow;
	}
	
	public void setRealSelectRow(Multimap<Long, Long> realSelectRow) {
		this.realSelectRow = realSelectRow;
	}

	public String getUserId() {
		return userId;
	}

	public Long getGroup() {
		return group;
	}

	public void setGroup(Long group) {
		this.group = group;
	}
	
}
