/*
 * Carries the shared state for generating elimination data for one organisation unit in a given
 * model, scenario, year and period. Construction records the current user and time and sorts the
 * model's dimensions into two ordered groups. The common group has one fixed member per record:
 * year, period, scenario, process, and currency unless currency is spread. The other group holds
 * the default spread dimensions, and every remaining dimension counts as user defined. Dimension
 * ids, member ids, company maps, the unit currency and the holding company scheme are loaded on
 * first use or on request and cached in the instance, so later lookups reuse earlier queries.
 */
package kd.fi.bcm.business.invest.elimination.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.business.invest.model.CtrlHoldingCompanyScheme;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ElimTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;

public class GenerateContext extends AbstractContext{

	//维度成员ID集合.
	private Map<String, Long> membMapIds = new HashMap<>();

	//创建或修改时间
	private Date now;
	//抵消单位ID
	private long orgUnitId;
	//抵消单位编码
	private String orgUnitNumber;
	private long userId;

	/**
	 * Maps dimension number to id in the model's order, except that the my-company dimension is
	 * moved in front of the internal company one. initAllDimMap builds it, and the constructor
	 * already triggers that through isExistDim, so it is never null after construction.
	 */
	private Map<String,Long> dimIdMap;

	//本位币
	private String unitCurrencyNum;
	/**
	 * Read together with unitCurrencyNum; the number, not this id, decides whether the currency
	 * still has to be loaded.
	 */
	private long unitCurrencyId;

	/**
	 * Stays 0 unless the cslId constructor is used; getCtrlHoldingCompanyScheme passes it on.
	 */
	private long cslId;

	//数据录入维度
	private Set<String> commDimNumSet = new LinkedHashSet<>();

	//合拼默认维度
	private Set<String> spreadDefaultDimNumSet = new LinkedHashSet<>();

	/**
	 * Maps company number to member id; empty until initMyOrICCompany adds entries.
	 */
	private Map<String,Long> myCompanyMap = new HashMap<>();

	private Map<String,Long> ICCompanyMap = new HashMap<>();

	//自定义维度字段映射
	private Map<String,String> userDefineFieldMapped;

	//投资方关系
	private Map<String,Long> investCompanyMap;

	//控股公司方案
	private CtrlHoldingCompanyScheme ctrlHoldingCompanyScheme;

	/**
	 * Only the sheets constructor sets this; otherwise it stays null.
	 */
	private List<DynamicObject> sheets;

	private Pair<Long,String> detailEntity;

	/**
	 * When set, its p2 is read as a currency member number and overrides the org unit's own
	 * currency in getCommDimMap.
	 */
	private Pair<Long,String> detailEntityCurrency;


	/**
	 * Every constructor delegates to init; this one keeps currency among the common dimensions.
	 */
	public GenerateContext(long modelId, long scenarioId, long fyId, long periodId,long orgUnitId) {
		super(modelId, scenarioId, fyId, periodId);
		init(orgUnitId,false);
	}

	/**
	 * With currencyInSpread true, the currency dimension moves from the common set to the spread
	 * defaults, so getCommDimMap then leaves it out.
	 */
	public GenerateContext(long modelId, long scenarioId, long fyId, long periodId,long orgUnitId,boolean currencyInSpread) {
		super(modelId, scenarioId, fyId, periodId);
		init(orgUnitId,currencyInSpread);
	}

	public GenerateContext(long modelId, long scenarioId, long fyId, long periodId, long orgUnitId, List<DynamicObject> sheets) {
		super(modelId, scenarioId, fyId, periodId);
		this.sheets = sheets;
		init(orgUnitId,false);
	}
	public GenerateContext(long modelId,long scenarioId,long fyId,long periodId,long orgUnitId,long cslId)
	{
		super(modelId, scenarioId, fyId, periodId);
		this.cslId = cslId;
		init(orgUnitId,false);
	}


	/**
	 * Insertion order matters because both sets are LinkedHashSets and getSpreadDefaultDim returns
	 * ids in that order. The isExistDim calls load the whole dimension map during construction.
	 */
	private void init(long orgUnitId,boolean currencyInSpread){
		// The request's user id is held as a string and must parse as a long, otherwise
		// NumberFormatException ends construction.
		this.userId = Long.parseLong(RequestContext.get().getUserId());
		// Taken once, so every record built from this context shares one timestamp.
		this.now = TimeServiceHelper.now();
		this.orgUnitId = orgUnitId;
		commDimNumSet.add(PresetConstant.FY_DIM);
		commDimNumSet.add(PresetConstant.PERIOD_DIM);
		commDimNumSet.add(PresetConstant.SCENE_DIM);
		commDimNumSet.add(PresetConstant.PROCESS_DIM);

		spreadDefaultDimNumSet.add(PresetConstant.ENTITY_DIM);
		spreadDefaultDimNumSet.add(PresetConstant.ACCOUNT_DIM);
		if(currencyInSpread)
		{
			spreadDefaultDimNumSet.add(PresetConstant.CURRENCY_DIM);
		}else{
			commDimNumSet.add(PresetConstant.CURRENCY_DIM);
		}
		// Audit trail and change type are checked through MemberReader, while the remaining
		// optional dimensions are checked against this model's own dimension map.
		if(MemberReader.isExistAuditTrailDimension(getModelId())){
			spreadDefaultDimNumSet.add(PresetConstant.AUDITTRIAL_DIM);
		}
		if(MemberReader.isExistChangeTypeDimension(getModelId())){
			spreadDefaultDimNumSet.add(PresetConstant.CHANGETYPE_DIM);
		}
		// Internal company is added unconditionally, unlike my company, rule and data source.
		spreadDefaultDimNumSet.add(PresetConstant.INTERNALCOMPANY_DIM);
		if(isExistDim(PresetConstant.MYCOMPANY_DIM)){
			spreadDefaultDimNumSet.add(PresetConstant.MYCOMPANY_DIM);
		}
		if(isExistDim(PresetConstant.RULE_DIM)){
			spreadDefaultDimNumSet.add(PresetConstant.RULE_DIM);
		}
		//添加数据源维度
		if(isExistDim(PresetConstant.DATASORT_DIM)) {
			spreadDefaultDimNumSet.add(PresetConstant.DATASORT_DIM);
		}
	}

	/**
	 * Returns dimension id to member id for each common dimension, in this order: year, period,
	 * scenario, process, then currency when present. Year, period and scenario take the ids given
	 * to the constructor; the process and currency members are resolved and cached through
	 * getMembId.
	 */
	public Map<Long,Long> getCommDimMap(){
		Map<Long,Long> map = new LinkedHashMap<>();
		map.put(getDimIdByNumber(PresetConstant.FY_DIM),getFyId());
		map.put(getDimIdByNumber(PresetConstant.PERIOD_DIM),getPeriodId());
		map.put(getDimIdByNumber(PresetConstant.SCENE_DIM), getScenarioId());
		// The process member is EJE for a CM02 model and EOE for any other model.
		if(DimensionServiceHelper.isCM02Model(getModelId())){
			map.put(getDimIdByNumber(PresetConstant.PROCESS_DIM), getMembId("bcm_processmembertree",ElimTypeEnum.EJE.getNumber()));
		}else{
			map.put(getDimIdByNumber(PresetConstant.PROCESS_DIM), getMembId("bcm_processmembertree",ElimTypeEnum.EOE.getNumber()));
		}
		// Present only when currencyInSpread was false. The member number is the detail entity
		// currency's p2 if one was set, otherwise the org unit's currency from getUnitCurrency.
		if(commDimNumSet.contains(PresetConstant.CURRENCY_DIM)){
			map.put(getDimIdByNumber(PresetConstant.CURRENCY_DIM), getMembId("bcm_currencymembertree",detailEntityCurrency!=null?detailEntityCurrency.p2:getUnitCurrency()));
		}
		return map;
	}

	public List<Long> getSpreadDefaultDim(){
		List<Long> list = new ArrayList<>(spreadDefaultDimNumSet.size());
		for(String dim:spreadDefaultDimNumSet){
			list.add(getDimIdByNumber(dim));
		}
		return list;
	}

	/**
	 * Walks dimIdMap in order and keeps the ids of dimensions found in neither the common set nor
	 * the spread default set. For example, a model with two custom dimensions beyond those sets
	 * yields exactly those two ids.
	 */
	public List<Long> getSpreadUserDefineDim(){
		List<Long> list = new ArrayList<>();
		for(Map.Entry<String,Long> entry:dimIdMap.entrySet()){
			if(commDimNumSet.contains(entry.getKey()) || spreadDefaultDimNumSet.contains(entry.getKey())){
				continue;
			}
			list.add(entry.getValue());
		}
		return list;
	}

	/**
	 * Loaded from DimensionServiceHelper on the first call, then reused for the life of the
	 * context.
	 */
	public Map<String,String> getUserDefineDimFieldMapped(){
		if(userDefineFieldMapped == null){
			userDefineFieldMapped = DimensionServiceHelper.getUserDefineDimensionNameAndMapByModel(getModelId(),false);
		}
		return userDefineFieldMapped;
	}

	/**
	 * 生成member信息
	 * @param entityMemNums
	 */
	public void genMemberId(Map<String,Set<String>> entityMemNums){
		// Runs one query per member entity, limited to this model and the given numbers. Cache
		// keys join the entity name directly to the member number. A number with no match leaves
		// no entry, so getMembId will later query it on its own.
		for (Map.Entry<String, Set<String>> entry : entityMemNums.entrySet()) {
			DynamicObjectCollection members = MemberServiceHelper.queryBaseMember(entry.getKey(), "id,number", new QFilter[]{
					new QFilter("number", "in",entry.getValue()),
					new QFilter("model","=",getModelId())
			});
			for(DynamicObject member:members){
				membMapIds.put(entry.getKey()+member.getString("number"),member.getLong("id"));
			}
		}
	}

	/**
	 *
	 * @param entity
	 * @param number
	 * 一定只能查询出一个数据
	 * @return
	 */
	public Long getMembId(String entity,String number){
		// Returns the cached id. On a miss it loads the single member of this model with that
		// number and caches its id; the member must exist, because getLong is called directly on
		// the lookup result.
		return membMapIds.computeIfAbsent(entity+number,k->{
			return MemberServiceHelper.getBaseMember(entity, "id",new QFilter("number","=",number).and("model","=",getModelId())).getLong("id");
		});
	}

	public long getUser() {
		return userId;
	}




	public Date getNowTime() {
		return now;
	}

	public long getOrgUnitId() {
		return orgUnitId;
	}

	public String getOrgUnitNumber(){
		if(orgUnitNumber == null){
			// Read once from the entity member tree cache and kept for later calls.
			orgUnitNumber = BusinessDataServiceHelper.loadSingleFromCache(orgUnitId,"bcm_entitymembertree","number").getString("number");
		}
		return orgUnitNumber;
	}

	/**
	 * Loads the dimension map on first use. The number must be a dimension of the model: a missing
	 * key yields null, and unboxing that null to long throws NullPointerException.
	 */
	public long getDimIdByNumber(String number){
		if(dimIdMap == null){
			initAllDimMap();
		}
		return dimIdMap.get(number);
	}

	/**
	 * Null or empty input does nothing. The same number and model filter runs against the
	 * my-company tree, only when that dimension exists, and always against the internal company
	 * tree. Results are added to the existing maps, and a repeated number overwrites its earlier
	 * id.
	 */
	public void initMyOrICCompany(Set<String> numbers){
		if(numbers==null||numbers.isEmpty()){
			return;
		}
		QFBuilder qf = new QFBuilder();
		qf.add("number","in",numbers);
		qf.add("model","=",getModelId());
		if(isExistDim(PresetConstant.MYCOMPANY_DIM)){
			MemberServiceHelper.queryBaseMember("bcm_mycompanymembertree", "id,number",qf.toArray())
					.forEach(dyna -> myCompanyMap.put(dyna.getString("number"),dyna.getLong("id")));
		}
		MemberServiceHelper.queryBaseMember("bcm_icmembertree", "id,number",qf.toArray())
				.forEach(dyna -> ICCompanyMap.put(dyna.getString("number"),dyna.getLong("id")));
	}

	public Map<String, Long> getMyCompanyMap() {
		return myCompanyMap;
	}

	public Map<String, Long> getICCompanyMap() {
		return ICCompanyMap;
	}

	/**
	 * The Recorder holders let the consumer lambda store the my-company pair and the internal
	 * company position, because a lambda cannot reassign local variables.
	 */
	private void initAllDimMap(){
		Recorder<Pair<String,Long>> myCompany = new Recorder<>(null);
		Recorder<Integer> index = new Recorder<>(0);
		List<Pair<String, Long>> dimList = new ArrayList<>();
		DimensionServiceHelper.getDimensionBymodelOnConsumer(getModelId(), "id,number", d->{
			String number = d.getString("number");
			Long id = d.getLong("id");
			// The my-company dimension is kept out of dimList here and inserted afterwards.
			if(PresetConstant.MYCOMPANY_DIM.equals(number)){
				myCompany.setRecord(Pair.onePair(number,id));
				return;
			}
			if(PresetConstant.INTERNALCOMPANY_DIM.equals(number)){
				index.setRecord(dimList.size());
				dimList.add(Pair.onePair(number,id));
				return;
			}
			dimList.add(Pair.onePair(number,id));
		});
		//我的单位维度放在内部单位维度前面
		if(myCompany.getRecord()!=null){
			// Inserting at the recorded index pushes internal company one place right. Take
			// dimensions FY, Entity, IC, MyCompany, Account: IC is recorded at 2, dimList becomes
			// FY, Entity, IC, Account, and the insert gives FY, Entity, MyCompany, IC, Account.
			// With no internal company the index stays 0 and my company goes first.
			dimList.add(index.getRecord(),myCompany.getRecord());
		}
		dimIdMap = new LinkedHashMap<>(dimList.size());
		for(Pair<String,Long> p:dimList){
			dimIdMap.put(p.p1,p.p2);
		}
	}

	public Map<String,Long> getAllDimMap(){
		if(dimIdMap == null){
			initAllDimMap();
		}
		return dimIdMap;
	}

	public boolean isExistDim(String dimNum){
		return getAllDimMap().containsKey(dimNum);
	}

	/**
	 * A null or empty number counts as not loaded, so initCurrency runs on each call until a
	 * non-empty number is stored, either by initCurrency itself or by setCurrencyInfo.
	 */
	public String getUnitCurrency() {
		if(StringUtils.isEmpty(unitCurrencyNum)){
			initCurrency();
		}
		return unitCurrencyNum;
	}

	public long getUnitCurrencyId(){
		if(StringUtils.isEmpty(unitCurrencyNum)){
			initCurrency();
		}
		return unitCurrencyId;
	}

	/**
	 * Supplies the number and id directly; with a non-empty number the getters skip both database
	 * lookups.
	 */
	public void setCurrencyInfo(String number,long id){
		this.unitCurrencyNum = number;
		this.unitCurrencyId = id;
	}

	/**
	 * Makes two lookups: the org unit's currency number from the entity member tree, then that
	 * number's member id in this model's currency tree.
	 */
	private void initCurrency(){
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgUnitId,"bcm_entitymembertree","currency.number");
		this.unitCurrencyNum = org.getString("currency.number");
		this.unitCurrencyId = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree","id",
				new QFBuilder().add("model","=",getModelId()).add("number","=",this.unitCurrencyNum).toArray()).getLong("id");
	}

	/**
	 * Built once on the first call from the model and cslId, with this context's year and period.
	 */
	public CtrlHoldingCompanyScheme getCtrlHoldingCompanyScheme() {
		if(ctrlHoldingCompanyScheme == null){
			ctrlHoldingCompanyScheme = new CtrlHoldingCompanyScheme(getModelId(),getCslId());
			ctrlHoldingCompanyScheme.setYearId(getFyId());
			ctrlHoldingCompanyScheme.setPeriodId(getPeriodId());
		}
		return ctrlHoldingCompanyScheme;
	}

	public Map<String, Long> getInvestCompanyMap() {
		return investCompanyMap;
	}

	public void setInvestCompanyMap(Map<String, Long> investCompanyMap) {
		this.investCompanyMap = investCompanyMap;
	}

	public Pair<Long, String> getDetailEntity() {
		return detailEntity;
	}

	public void setDetailEntity(Pair<Long, String> detailEntity) {
		this.detailEntity = detailEntity;
	}

	public Pair<Long, String> getDetailEntityCurrency() {
		return detailEntityCurrency;
	}

	public void setDetailEntityCurrency(Pair<Long, String> detailEntityCurrency) {
		this.detailEntityCurrency = detailEntityCurrency;
	}

	public List<DynamicObject> getSheets() {
		return sheets;
	}
	public long getCslId()
	{
		return cslId;
	}
}
