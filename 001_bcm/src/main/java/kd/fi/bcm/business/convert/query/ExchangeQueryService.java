/*
 * Resolves the currency conversion rates that apply to one organisation, scenario, year and
 * period. The public entry points first turn their inputs into year and period ids and numbers.
 * For the previous period they step back one period, and from the first period also one year.
 * queryExchangeImpl then asks queryOrgRate which rate scheme the organisation uses and asks
 * queryExchangeRate for the matching rate row. A row that points to another row through fromid is
 * read through that row and flagged as the inverse direction. queryOrgRate keeps its result per
 * thread in ThreadCache, so repeated lookups within one thread reuse it.
 */
package kd.fi.bcm.business.convert.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.convertor.ConvertDifferenceHandle;
import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.business.exception.CvtExchangeException;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.common.enums.DChangeTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 汇率查询服务
 */
public class ExchangeQueryService {

	private static final String[] rateColumns4Olap = {"beginyear", "boyaveragerate", "boyuserdefinedrate", "periodend",
			"average", "userdefine"};

	private static final String[] rateColumns = { "boyaveragerate", "beginyear", "periodend", "average", "userdefine",
			"boyuserdefinedrate", "userdefinedrate1", "userdefinedrate2", "userdefinedrate3",
			"userdefinedrate4","userdefinedrate5", "userdefinedrate6", "userdefinedrate7", "userdefinedrate8",
			"userdefinedrate9",	"userdefinedrate10", "boyuserdefinedrate1", "boyuserdefinedrate2", "boyuserdefinedrate3",
			"boyuserdefinedrate4", "boyuserdefinedrate5", "boyuserdefinedrate6", "boyuserdefinedrate7", "boyuserdefinedrate8",
			"boyuserdefinedrate9", "boyuserdefinedrate10"};


	/**
	 * Entity member number whose id queryOrgRate uses as the rate scheme when neither a special
	 * rate scheme nor a base formula applies.
	 */
	private final static String RatePreset = "RatePreset";

    /**
     * 查询汇率
     *
     * @param modelId         体系
     * @param scenarioId      取数场景
     * @param yearId          取数年度
     * @param periodId        取数期间
     * @param orgId           组织
     * @param srcCurrencyNum  源货币
     * @param cvtCurrencyNum  换算货币
     */
    public static RateModel queryExchange(long modelId, long scenarioId, long yearId, long periodId, long orgId, String srcCurrencyNum, String cvtCurrencyNum) {
		// The year and period numbers only feed the error text raised when no rate row is found;
		// the lookup itself runs on the ids.
		String fyNum = BusinessDataServiceHelper.loadSingleFromCache(yearId, "bcm_fymembertree", "number").getString("number");
		String periodNum = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bcm_periodmembertree", "number").getString("number");
		return queryExchangeImpl(modelId, scenarioId, yearId, periodId, orgId, srcCurrencyNum, cvtCurrencyNum, fyNum, periodNum);
	}

	/**
	 * @param isCurrentPeriod : true 当前期间汇率， false 上期汇率
	 * @param srcCurrencyNum : 源货币
	 * @param cvtCurrencyNum : 换算货币
	 */
	public static RateModel queryExchangeByGiven(ICvtContext ctx, long orgId, boolean isCurrentPeriod, String cvtCurrencyNum, String srcCurrencyNum) {
    	// periodId stays 0 until one of the branches below sets it; the year and period numbers
    	// start from the conversion context and are replaced when stepping back.
    	long scenarioId = ctx.getScenarioVo().id, yearId = ctx.getCvtYearVo().id, periodId = 0L, modelId = ctx.getModelVo().id;
		String periodNum = ctx.getCvtPeriodVo().number;
		String fyNum = ctx.getCvtYearVo().number;
    	if(isCurrentPeriod) {
    		periodId = ctx.getCvtPeriodVo().id;
		}
    	else {//上期
			String modelNumber = ctx.getModelVo().number;
    		// The previous period is looked up by number within the model; an absent result means
    		// there is no earlier period, and the conversion stops with a business error.
    		Optional<String> lastPeriod =  PeriodUtils.getLastPeriod(modelNumber, fyNum, periodNum,true);
			if (!lastPeriod.isPresent()) {
				throw new KDBizException(String.format(ResManager.loadKDString("当前财年[%1$s]-期间[%2$s]找不到上期成员。", "CvtContext_1", "fi-bcm-business", new Object[0]), ctx.getCvtYearVo().number, ctx.getCvtPeriodVo().number));
			}
			// The previous period's id and number are read back from this model's period
			// dimension, so both the rate query and any error message refer to the previous
			// period.
			DynamicObject periodDyna = BusinessDataServiceHelper.loadSingleFromCache("bcm_periodmembertree", "id,number", new QFBuilder().add("model", "=", modelId).add("number", "=", lastPeriod.get()).toArray());
			periodId = periodDyna.getLong("id");
			periodNum = periodDyna.getString("number");

			// The first-period test checks the current period, not the previous one: from the
			// first period, the previous period lies in the prior fiscal year, so yearId and fyNum
			// move back one year too.
			if(PeriodUtils.isFirstPeriod(modelNumber, ctx.getCvtPeriodVo().number)) {//第一期取上一年度
				Optional<String> optYear = PeriodUtils.getLastYear(ctx.getModelVo().number,ctx.getCvtYearVo().number);
				if(!optYear.isPresent())
					throw new KDBizException(String.format(ResManager.loadKDString("获取当前年[%1$s]的上一年第[%2$s]期汇率时，找不到年成员。", "ExchangeQueryService_0", "fi-bcm-business", new Object[0]), ctx.getCvtYearVo().number, ctx.getPrePeriod()));
				DynamicObject fyDyna = BusinessDataServiceHelper.loadSingleFromCache("bcm_fymembertree", "id,number", new QFBuilder().add("model", "=", modelId).add("number", "=", optYear.get()).toArray());
				yearId = fyDyna.getLong("id");
				fyNum = fyDyna.getString("number");
			}
		}
		return queryExchangeImpl(modelId, scenarioId, yearId, periodId, orgId, srcCurrencyNum, cvtCurrencyNum, fyNum, periodNum);
	}

	/**
	 * isCurrentPeriod : true 当前期间汇率， false 上期汇率
	 */
	public static RateModel queryExchange(ICvtContext ctx, boolean isCurrentPeriod, String cvtCurrencyNum) {
    	return queryExchangeByGiven(ctx, ctx.getCvtOrgVo().id, isCurrentPeriod, cvtCurrencyNum, ctx.getSrcCurrencyVo().number);
    }

	/**
	 * 查询汇率核心实现
	 */
	private static RateModel queryExchangeImpl(long modelId, long scenarioId, long yearId, long periodId, long orgId, String srcCurrencyNum, String cvtCurrencyNum, String fyNum, String periodNum) {

		// The scheme id selects whose rate table is read; queryOrgRate either returns a filled
		// scheme or throws, so the rate query always has an entity id.
		long orgRateId = (long) queryOrgRate(modelId, orgId, scenarioId, yearId, periodId).get("exchangerate");
		DynamicObject ratedot = queryExchangeRate(modelId, scenarioId, yearId, periodId, orgRateId, srcCurrencyNum, cvtCurrencyNum);
		if(ratedot != null){
			DynamicObject rightObj = null;
			Long fromid = ratedot.getLong("fromid");
			boolean isMultiply;
			// A fromid of 0 marks a row entered in the requested direction. Any other value points
			// to the row it was derived from, whose figures are used with isMultiply false so
			// consumers know they belong to the opposite direction.
			if (fromid == 0L){
				//正向汇率
				rightObj = ratedot;
				isMultiply = true;
			}else {
				//反向汇率
				isMultiply = false;
				QFilter qfilterid = new QFilter("id","=",fromid);
				// The referenced row is read by id alone, with no model, period or currency
				// filter; if it does not exist, the rate data is reported as erroneous.
				rightObj = QueryServiceHelper.queryOne("bcm_exchagerate",getSelectFields(), new QFilter[]{qfilterid});
				if (rightObj == null){
					throw new CvtExchangeException(ResManager.loadKDString("汇率数据有误", "ExchangeQueryService_1", "fi-bcm-business", new Object[0]));
				}
			}

			// The map holds 26 entries: six named rates plus ten user-defined and ten
			// beginning-of-year user-defined rates. Keys are what RateModel.getRateByNumber looks
			// up, e.g. key UserdefinedRate3 carries column userdefinedrate3.
			Map<String, BigDecimal> rateMap = new HashMap<>(26);
			rateMap.put("BOYRate", rightObj.getBigDecimal("beginyear"));
			rateMap.put("BOYAverageRate", rightObj.getBigDecimal("boyaveragerate"));
			rateMap.put("BOYUserdefinedRate", rightObj.getBigDecimal("boyuserdefinedrate"));
			rateMap.put("ClosingRate", rightObj.getBigDecimal("periodend"));
			rateMap.put("AverageRate", rightObj.getBigDecimal("average"));
			rateMap.put("UserdefinedRate", rightObj.getBigDecimal("userdefine"));
			for(int i = 1; i <= 10; i++) {
				rateMap.put("BOYUserdefinedRate" + i, rightObj.getBigDecimal("boyuserdefinedrate" + i));
				rateMap.put("UserdefinedRate" + i, rightObj.getBigDecimal("userdefinedrate" + i));
			}
			// The six named rates are also passed separately; precision and entity number come
			// from the row the values were read from, which for an inverse row is the referenced
			// row.
			RateModel ratemodel = new RateModel(rightObj.getBigDecimal("beginyear"), rightObj.getBigDecimal("boyaveragerate"),
					 rightObj.getBigDecimal("boyuserdefinedrate"),rightObj.getBigDecimal("periodend"),
					rightObj.getBigDecimal("average"), rightObj.getBigDecimal("userdefine"), rateMap, isMultiply,
					rightObj.getInt("precision"), rightObj.getString("entity.number"));
			return ratemodel;
		}
		// Reached only when no rate row matches; the message names the year, period and currency
		// pair using the numbers resolved by the caller.
		throw new CvtExchangeException(String.format(ResManager.loadKDString("请维护[%1$s]年[%2$s]期(%3$s->%4$s)的汇率。", "ExchangeQueryService_4", "fi-bcm-business", new Object[0]), fyNum, periodNum, srcCurrencyNum, cvtCurrencyNum));
	}

    /**
     * One column list serves both rate reads, so the forward row and a referenced row expose the
     * same fields to queryExchangeImpl.
     */
    private static String getSelectFields(){
        return "beginyear,periodend,average,userdefine,boyaveragerate,boyuserdefinedrate,fromid,precision,entity.number,userdefinedrate1,"
                + "userdefinedrate2,userdefinedrate3,userdefinedrate4,userdefinedrate5,userdefinedrate6,userdefinedrate7,userdefinedrate8,"
                +"userdefinedrate9,userdefinedrate10,"
                + "boyuserdefinedrate1,boyuserdefinedrate2,boyuserdefinedrate3,boyuserdefinedrate4,boyuserdefinedrate5,"
                +"boyuserdefinedrate6,boyuserdefinedrate7,boyuserdefinedrate8,boyuserdefinedrate9,boyuserdefinedrate10,"
                +"entity,model,scene,fy,period,triangle";
    }
    
	
	/**
	 * Loads at most one rate row for the exact model, scenario, year, period, rate-scheme entity
	 * and source/target currency numbers; queryExchangeImpl treats a null result as a missing
	 * rate.
	 */
	public static DynamicObject queryExchangeRate(long modelid, long scenarioid, long yearid, long periodid, long orgRateId, String srcCurrencyNum, String cvtCurrencyNum) {

		QFilter modelqfilter = new QFilter("model", "=", modelid);
		QFilter scenarioqfilter = new QFilter("scene", "=", scenarioid);
		QFilter yearfilter = new QFilter("fy", "=", yearid);
		QFilter periodfilter = new QFilter("period", "=", periodid);
		QFilter cvtorgfilter = new QFilter("entity", "=", orgRateId);
		QFilter srcCurrencyfilter = new QFilter("source.number", "=", srcCurrencyNum);
		QFilter cvtCurrencyfilter = new QFilter("target.number", "=", cvtCurrencyNum);

		String selectFields = getSelectFields();

		QFilter[] queryqfilter = new QFilter[] { modelqfilter, scenarioqfilter, yearfilter, periodfilter, cvtorgfilter,srcCurrencyfilter,cvtCurrencyfilter};
		DynamicObject ratedot = BusinessDataServiceHelper.loadSingleFromCache("bcm_exchagerate", selectFields, queryqfilter);
		
		return ratedot;
	}

    /**
	 * 查询组织换算方案，先查找汇率方案设置，未设置再查找基础汇率方案
	 */
	public static Map<String, Object> queryOrgRate(Long modelId, Long orgId, Long scenarioId, Long yearId, Long periodId) {
    	// The cache key leaves out the model id, so within one thread, lookups for the same org,
    	// scenario, year and period share one result.
    	String key = "rateScheme|" + orgId.toString() +"|"+ scenarioId.toString() + "|" + yearId.toString() + "|" + periodId.toString();
    	Map<String, Object> rateScheme = (Map<String, Object>) ThreadCache.get(key);
    	// An empty cached map is not reused. The map is cached before it is filled, so if an
    	// earlier call threw, its empty map stays cached and the next call recomputes.
    	if(rateScheme != null && !rateScheme.isEmpty()){
    		return rateScheme;
		}
    	DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bcm_entitymembertree", "number, level");
    	boolean isLevel2 = org.getInt("level")  ==2;
    	String orgNumber = org.getString("number");

		rateScheme = new HashMap<String, Object>(16);
    	// Caching the map before filling it means the entries added by the return branches below
    	// become visible through the cached reference without a second put.
    	ThreadCache.put(key, rateScheme);
    	
    	QFilter modelQfilter = new QFilter("model", "=", modelId);
    	QFilter status = new QFilter("status", "=", "1");
    	
    	// Special rate schemes with status 1 for the model are ordered by executionorder
    	// descending, e.g. orders 9, 5 and 2 are checked in that sequence, and the first one that
    	// applies wins.
    	List<DynamicObject> specialrates = new ArrayList<>(10);
    	BusinessDataServiceHelper.loadFromCache("bcm_specialrate", new QFilter[] {status, modelQfilter}).values().stream()
    	.sorted(new Comparator<DynamicObject>() {

			@Override
			public int compare(DynamicObject dy1, DynamicObject dy2) {
				return dy2.getBigDecimal("executionorder").compareTo(dy1.getBigDecimal("executionorder"));
			}
		})
    	.forEach(rate -> specialrates.add(rate));
    	
    	if(specialrates.size()  >  0) {

    		List<Long> yearIdsList = DimensionServiceHelper.getYearIdsByModel(modelId);
        	for(DynamicObject rate : specialrates) {
        		DynamicObjectCollection effectives = rate.getDynamicObjectCollection("effective");
        		// A scheme is skipped when it is bound to a different scenario or when its
        		// effective ranges do not cover this year and period; a scheme with no scenario
        		// applies to every scenario.
        		if((rate.getDynamicObject("scenario") != null && rate.getDynamicObject("scenario").getLong("id") != scenarioId) 
        				|| !ConvertDifferenceHandle.isApply(yearId, periodId, effectives, yearIdsList)){
        			continue;
        		}
        		
        		DynamicObjectCollection entryentity = rate.getDynamicObjectCollection("entryentity");
        		// A scheme without member rows applies to every organisation, so it is taken at
        		// once.
        		if(entryentity.isEmpty()) {
        			rateScheme.put("exchangerate", rate.getDynamicObject("exchangerate").getLong("id"));
					// Level-2 organisations never auto-convert, whatever the scheme says; every
					// branch below repeats the same rule.
					rateScheme.put("isautoconvert", isLevel2 ? false : rate.getBoolean("isautoconvert"));
        			return rateScheme;
        		}
        		for(DynamicObject member : entryentity) {
					boolean isCustom = member.getDynamicObject("propertyid") != null;
					Set<String> temp = new HashSet<String>(16);
					// Each member row expands into the set of member numbers its range covers;
					// isCustom is true when the row names a property, and the organisation matches
					// by its number.
					new MembRangeItem(member.getDynamicObject("dimension").getString("membermodel"),
							member.getLong("memberid"), null,
							RangeEnum.getRangeByVal(member.getInt("membbound")), isCustom,
							modelId).matchItems(c -> temp.add(c.number));

					if(temp.contains(orgNumber)) {
                		rateScheme.put("exchangerate", rate.getDynamicObject("exchangerate").getLong("id"));
						rateScheme.put("isautoconvert", isLevel2 ? false : rate.getBoolean("isautoconvert"));
                		return rateScheme;
					}
				}
			}
		}

		//基础汇率方案
		QFilter scenarioQfilter = new QFilter("scenario", "=", 0);
		// First fallback: the model's base conversion formula with scenario 0, used when no
		// special scheme matched.
		DynamicObject baseFormula = BusinessDataServiceHelper.loadSingleFromCache("bcm_basecvtformula", "exchangerate.id, isautoconvert", new QFilter[] {modelQfilter, scenarioQfilter});
		if(baseFormula != null){
			rateScheme.put("exchangerate", baseFormula.getLong("exchangerate.id"));
			rateScheme.put("isautoconvert", isLevel2 ? false : baseFormula.getBoolean("isautoconvert"));
			return rateScheme;
		}

		//RatePreset组织
		QFilter orgNumberQfilter = new QFilter("number", "=", RatePreset);
		// Last fallback: the entity member numbered RatePreset. Its own member id serves as the
		// rate scheme id, and auto-convert is on except for level-2 organisations.
		DynamicObject presetorg = BusinessDataServiceHelper.loadSingleFromCache("bcm_entitymembertree", "id, name, number", new QFilter[] {modelQfilter, orgNumberQfilter});
		if(presetorg != null){
			rateScheme.put("exchangerate", presetorg.getLong("id"));
			rateScheme.put("isautoconvert", isLevel2 ? Boolean.FALSE : Boolean.TRUE);
			return rateScheme;
		}

		// Reached only when none of the three sources yields a scheme; the cached map then stays
		// empty.
		throw new CvtExchangeException(ResManager.loadKDString("找不到通用汇率方案。", "ExchangeQueryService_3", "fi-bcm-business", new Object[0]));
	}

	/**
	 * 查询场景的变动类型
	 */
	public static DChangeTypeEnum queryScenarioInputChangType(ICvtContext ctx) {
		// Reads the dchangetype of the context's scenario and maps it through
		// DChangeTypeEnum.valueof.
		DynamicObject dyna = BusinessDataServiceHelper.loadSingleFromCache("bcm_scenemembertree", "dchangetype"  ,
						new QFBuilder().add("id", "=", ctx.getScenarioVo().id)
						.toArray());
		return DChangeTypeEnum.valueof(dyna.getString("dchangetype"));
	}
}
