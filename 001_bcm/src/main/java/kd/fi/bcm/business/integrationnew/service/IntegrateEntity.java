/*
 * Carries the parameters of one integration run: model, scenario, year, period and currency as
 * id-number pairs, the organization-scheme pairs to process, the rate currencies, a scheduled-run
 * flag and free-form custom parameters. A caller fills it through the setters and add methods
 * before handing it on, as the helper that submits collection tasks does. getOrgs and getSchemes
 * derive de-duplicated id sets from the pair list.
 */
package kd.fi.bcm.business.integrationnew.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.fi.bcm.common.Pair;

/**
 * 集成工作流实体对象
 */
public class IntegrateEntity {
	/**
	 * 财务模型
	 */
	private Pair<Long, String> model;

	/**
	 * 场景
	 */
	private Pair<Long, String> scene;

	/**
	 * 年
	 */
	private Pair<Long, String> year;

	/**
     * 期间
     */
	private Pair<Long, String> period;

	/**
	 * 币种
	 */
	private Pair<Long, String> currency;

	/**
     * 是否由计划任务发起
     */
	private Boolean isFromSchedule = false;

	/**
	 * 取数币
	 */
	private List<Pair<Long, String>> currency4Rate = new ArrayList<>();

	/**
	 * Untyped bag for run options, such as the entry-integration flag or an error message read
	 * after execution.
	 */
	private Map<String, Object> customParams = new HashMap<>();

	/**
	 * 组织-方案对
	 */
	private List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairs = new ArrayList<>();

	/**
	 * Each call appends a pair with no duplicate check, so the same organization and scheme can
	 * appear more than once.
	 */
	public void addOrgSchemePair(Long orgId, String orgNum, Long schemeId, String schemeNum) {
		this.orgSchemePairs.add(Pair.<Pair<Long, String>, Pair<Long, String>>onePair(Pair.onePair(orgId, orgNum),
				Pair.onePair(schemeId, schemeNum)));
	}
	
	public void setOrgSchemePairs(List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairs){
      this.orgSchemePairs=orgSchemePairs;
    }

	/**
	 * Returns the live list, so changes made by the caller alter this entity.
	 */
	public List<Pair<Pair<Long, String>, Pair<Long, String>>> getOrgSchemePairs() {
		return this.orgSchemePairs;

	}

	/**
	 * Appends to the same list getCurrency4Rate returns; nothing clears it.
	 */
	public void addRateOrgSchemeCurrencyPair(Long currencyId, String currencyNum) {
		this.currency4Rate.add(Pair.<Long, String>onePair(currencyId, currencyNum));
	}

	public List<Pair<Long, String>> getCurrency4Rate() {
		return this.currency4Rate;
	}

	public Pair<Long, String> getModel() {
		return model;
	}

	public void setModel(Long id, String number) {
		this.model = Pair.onePair(id, number);
	}

	public Pair<Long, String> getScene() {
		return scene;
	}

	public void setScene(Long id, String number) {
		this.scene = Pair.onePair(id, number);
	}

	public Pair<Long, String> getYear() {
		return year;
	}

	public void setYear(Long id, String number) {
		this.year = Pair.onePair(id,number);
	}

	public Pair<Long, String> getPeriod() {
		return period;
	}

	public void setPeriod(Long id, String number) {
		this.period = Pair.onePair(id,number);
	}

	public Pair<Long, String> getCurrency() {
		return currency;
	}

	public void setCurrency(Long id, String number) {
		this.currency = Pair.onePair(id,number);
	}

	/**
	 * Uses only the ids (p1 of the organization pair), so repeated pairs collapse to one entry;
	 * getSchemes does the same for schemes.
	 */
	public Set<Long> getOrgs() {
		return this.orgSchemePairs.stream().map(x -> x.p1.p1).collect(Collectors.toSet());
	}

	public Set<Long> getSchemes() {
		return this.orgSchemePairs.stream().map(x -> x.p2.p1).collect(Collectors.toSet());
	}

	public void setScene(Pair<Long, String> scene) {
		this.scene = scene;
	}

	public void setYear(Pair<Long, String> year) {
		this.year = year;
	}

	public void setPeriod(Pair<Long, String> period) {
		this.period = period;
	}

	public void setCurrency(Pair<Long, String> currency) {
		this.currency = currency;
	}

	public Boolean getIsFromSchedule() {
		return isFromSchedule;
	}

	public void setIsFromSchedule(Boolean isFromSchedule) {
		this.isFromSchedule = isFromSchedule;
	}

	/**
	 * The cast is unchecked: the caller picks T, and a mismatched type only fails where the
	 * returned value is used; a missing key returns null.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getCustomParam(String key) {
		return (T) this.customParams.get(key);
	}

	public <T> void putCustomParam(String key, T val) {
		this.customParams.put(key, val);
	}
	
}
