/*
 * Keeps the per-organization exchange-rate conversion scheme records (bcm_convertscheme) and their
 * ordered conversion path rows (bcm_convertpath) for a model, scene, year and period. The main
 * flow is checkAndCopyConvertScheme. When the current period has no scheme for an org, it finds
 * the org's scheme in the preceding configured period and clones it together with its paths. If
 * none exists, it builds a default scheme and two path rows, and either way the rows are saved
 * inside one transaction. Path readers turn a scheme's path rows into currency members, replacing
 * the EC and PC placeholders with the currency of the org and of its parent via getBCMCurrency.
 * The remaining helpers key records by org id, drop orgs without permission, derive an org's
 * automatic EC-to-PC path, and load the base conversion formula with fallbacks.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.query.BaseConvertFormula;
import kd.fi.bcm.business.convert.query.ExchangeQueryService;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.enums.ConvertFormulaEnum;
import kd.fi.bcm.common.enums.ConvertPathTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

public class ConvertSchemeServiceHelper {


	/**
	 * 获取体系下配置的已经启用汇率折算的记录。
	 * @param orgid 为0 时返回模型下的所有组织记录
	 */
	public static DynamicObject[] getExitConvertSchemeRecord(long modelid,long senceid,long yearid,long periodid,long orgid){
		// Loading every field of the entity lets copyConvertDataToDB clone these records whole.
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add("model.id", "=", modelid);
		qfBuilder.add("scene.id", "=", senceid);
		qfBuilder.add("year.id", "=", yearid);
		qfBuilder.add("period.id", "=", periodid);

		if(orgid !=0){
			qfBuilder.add("org.id", "=", orgid);
		}

		return BusinessDataServiceHelper.load("bcm_convertscheme",
				String.join(",", EntityMetadataCache.getDataEntityType("bcm_convertscheme").getAllFields().keySet()),qfBuilder.toArray());
	}

	/**
	 * 判断是否已经启用汇率折算。
	 */
	public static boolean isExitConvertSchemeRecord(long modelid, long sceneid){
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add("model.id", "=", modelid);
		qfBuilder.add("scene.id", "=", sceneid);

		// Only model and scene are matched, so a record in any year or period makes this true.
		return QueryServiceHelper.exists("bcm_convertscheme", qfBuilder.toArray());
	}

	/**
	 *  获取组织启用汇率折算的最近一次体系配置
	 */
	public static DynamicObject[] getLastExitConvertSchemeRecord(Set<Long> orgids,long seneceid,String periodNum){

		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add("org.id", "in", orgids);
		qfBuilder.add("scene.id", "=", seneceid);
		// The period number comes from getLastperiod, so this matches the configured period just
		// before periodNum. The load is capped at orgids.size() rows and sorted by year number
		// then scene number descending, so for a single org the record from the highest year
		// number is returned.
		qfBuilder.add("period.number", "=", getLastperiod(orgids,periodNum));

		// 机构不能为空
		if(orgids.size()==0){
			// Returns null rather than an empty array; checkAndCopyConvertScheme treats both the
			// same way.
			return null;
		}
		return BusinessDataServiceHelper.load("bcm_convertscheme",
				String.join(",", EntityMetadataCache.getDataEntityType("bcm_convertscheme").getAllFields().keySet()),qfBuilder.toArray(),
				"year.number desc,scene.number desc",orgids.size());

	}

	/**
	 * 在指定机构已配置的期间代码中，按升序取传入期间的前一个期间代码；
	 * 若传入期间排在最前，则返回传入期间本身。
	 *
	 * @param periodNum 期间代码
	 * @return 上一期的期间代码
	 */
	public static String getLastperiod(Set<Long> orgids,String periodNum){
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add("org.id", "in", orgids);

		// Only org is filtered here, so period numbers from every scene and year of these orgs are
		// collected.
		DynamicObjectCollection dcs=QueryServiceHelper.query("bcm_convertscheme", "period.number", qfBuilder.toArray());
		List<String> nums = new ArrayList<>();

		if(dcs !=null){

			// Configured numbers are de-duplicated before periodNum is appended, so periodNum may
			// appear twice while each configured number appears once.
			Set<String> numSet = new HashSet<String>();
			for(DynamicObject dc: dcs){
				numSet.add(dc.getString("period.number"));
			}
			nums.addAll(numSet);
		}

		nums.add(periodNum);

		//升序
		Collections.sort(nums, new Comparator<String>(){

			@Override
			public int compare(String o1, String o2) {
				return o1.compareTo(o2);
			}
		});

		// indexOf finds the first copy of periodNum. With configured {M01, M03} and periodNum M04,
		// the sorted list is [M01, M03, M04], the index is 2 and M03 is returned. With periodNum
		// M01 the list is [M01, M01, M03], the index is 0 and M01 itself is returned.
		int index =nums.indexOf(periodNum) == 0 ? nums.indexOf(periodNum) : nums.indexOf(periodNum)-1;

		return nums.get(index);
	}


	/**
	 * 把汇率折算数据转换成map结构，
	 * key为组织ID，value为汇率折算记录DynamicObject
	 */
	public static Map<Long,DynamicObject> mapConvertSchemeRecord(DynamicObject[] dys){
		// Null input gives null output. If two records share an org id, the later one in the array
		// wins.
		if(dys ==null){
			return null;
		}
		Map<Long,DynamicObject> exitRecordMap = new HashMap<>(dys.length);
		for(DynamicObject dy:dys){
			exitRecordMap.put(dy.getLong("org.id"), dy);
		}

		return exitRecordMap;
	}



	/**
	 * 构建OrgId 与 对应机构dynamicobject映射
	 */
	public static Map<Long,DynamicObject> mapOrgIdToDys(DynamicObjectCollection dys) {
		Map<Long,DynamicObject> map = new HashMap<>();
		// Keys are the rows' own ids; a duplicate id keeps the last row.
		for(DynamicObject dy:dys){
			map.put(dy.getLong("id"), dy);
		}
		return map;
	}


	/**
	 * 从上期拷贝数据到生成折算数据到DB
	 */
	public static void copyConvertDataToDB(DynamicObject[] dys,long yearid,long periodid){
		List<DynamicObject> schemeList = new ArrayList<>(dys.length);
		List<DynamicObject> pathList = new ArrayList<>(dys.length);
		// Maps each old scheme id to its clone, so the copied path rows can be re-pointed at the
		// new scheme objects.
		Map<Long, DynamicObject> pathToOldScheme = new HashMap<>(dys.length);

		DynamicObject year = BusinessDataServiceHelper.loadSingleFromCache("bcm_fymembertree", new QFilter[]{new QFilter("id", "=", yearid) });
		DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache("bcm_periodmembertree", new QFilter[]{new QFilter("id", "=", periodid) });

		//处理主要体系数据
		for (DynamicObject dy : dys) {
			// The clone gets a fresh global id, so saving it inserts a new record and leaves the
			// source period's record untouched.
			DynamicObject newDy = (DynamicObject) OrmUtils.clone(dy,false,true);
			long newid = DBServiceHelper.genGlobalLongId();
			newDy.set("id", newid);
			// Only year and period are replaced; org, scene, rates and formulas carry over from
			// the source period.
			newDy.set("year", year);
			newDy.set("period", period);
			assemSystemField(newDy);

			pathToOldScheme.put(dy.getLong("id"), newDy);
			schemeList.add(newDy);
		}

		//处理体系转换路径
		DynamicObject[] dyObjs = getConvertPath(pathToOldScheme.keySet());
		for (DynamicObject dyObj : dyObjs) {
			DynamicObject newDy = (DynamicObject) OrmUtils.clone(dyObj,false,true);
			// Each path row finds its new parent through the old scheme id it referenced.
			newDy.set("convertscheme", pathToOldScheme.get(dyObj.getLong("convertscheme.id")));
			newDy.set("id",DBServiceHelper.genGlobalLongId());
			pathList.add(newDy);
		}


		// Schemes and paths are saved in one required transaction. Any failure marks it for
		// rollback and is rethrown as KDBizException with the original message, and the handle is
		// always closed.
		TXHandle tx =TX.required();
		try{
			SaveServiceHelper.save(schemeList.toArray(new DynamicObject[]{}));
			SaveServiceHelper.save(pathList.toArray(new DynamicObject[]{}));
		}catch(Exception e){
			tx.markRollback();
			throw new KDBizException(e.getMessage());
		}finally{
			if(tx !=null){
				tx.close();
			}
		}

	}

	/**
	 * 生成体系和转换路径默认数据
	 */
	public static DynamicObject[] copyDefaultConvertData(DynamicObject org,long rateId,long senceId,long yearId,long periodId,long masterCurrencyId,
			long defaultCY){
		// The returned array is ordered [scheme, path seq 1, path seq 2];
		// checkAndCopyConvertScheme splits it by these positions.
		DynamicObject newDy = BusinessDataServiceHelper.newDynamicObject("bcm_convertscheme");

		DynamicObject pathDy1 = BusinessDataServiceHelper.newDynamicObject("bcm_convertpath");
		DynamicObject pathDy2 = BusinessDataServiceHelper.newDynamicObject("bcm_convertpath");
		long newDyid = DBServiceHelper.genGlobalLongId();
		newDy.set("id", newDyid);

		pathDy1.set("id",DBServiceHelper.genGlobalLongId());
		pathDy2.set("id",DBServiceHelper.genGlobalLongId());

		assemDefaultConvertScheme(newDy,org,rateId,senceId,yearId,periodId,defaultCY);
		// Path seq 1 always uses defaultCY, and only seq 2 depends on the org level.
		assemDefaultConvertPath(pathDy1,newDy,1,defaultCY);
		// 二级组织路径为EC!EC，其余组织路径为EC!MC
		if(org.getInt("level")==2){
			// Level-2 orgs get defaultCY in both slots. As checkAndCopyConvertScheme calls it,
			// that is the EC member twice.
			assemDefaultConvertPath(pathDy2,newDy,2,defaultCY);
			newDy.set("convertcypath", "EC!EC");
		}else{
			assemDefaultConvertPath(pathDy2,newDy,2,masterCurrencyId);
			newDy.set("convertcypath", "EC!MC");
		}

		return new DynamicObject[]{newDy,pathDy1,pathDy2};
	}

	/**
	 *  二级组织:不折算
	 *  其余组织:自动直接折算
	 */
	public static void assemDefaultConvertScheme(DynamicObject covertScheme,DynamicObject org,long rateId,
			long senceId,long yearId,long periodId,long defaultCY){
		// Copies the org's number, names and currency number as text onto the scheme, then sets
		// the rate org, dimension ids and the first option of each formula enum.
		boolean isTrue=true;
		boolean isFalse = false;
		covertScheme.set("orgnumber",org.getString("number"));
		covertScheme.set("orgname",org.getString("name"));
		covertScheme.set("orgsimplename",org.getString("simplename"));
		covertScheme.set("currency",org.getString("currency.number"));
		// Level-2 orgs get no automatic conversion and path type NONE; every other level gets
		// automatic DIRECT conversion.
		if(org.getInt("level")==2){
			covertScheme.set("isautoconvert",isFalse);
			covertScheme.set("convertpath", ConvertPathTypeEnum.NONE.getIndex());
		}else{
			covertScheme.set("isautoconvert",isTrue);
			covertScheme.set("convertpath", ConvertPathTypeEnum.DIRECT.getIndex());
		}
		covertScheme.set("exchangerate", rateId);
		covertScheme.set("model", org.get("model"));
		covertScheme.set("scene", senceId);
		covertScheme.set("year", yearId);
		covertScheme.set("period", periodId);
		covertScheme.set("org", org.getLong("id"));
		covertScheme.set("defaultcy", defaultCY);
		covertScheme.set("balance", ConvertFormulaEnum.BALANCE1.index);
		covertScheme.set("profitloss", ConvertFormulaEnum.PROFITLOSS1.index);
		covertScheme.set("rights", ConvertFormulaEnum.RIGHTS1.index);
		assemSystemField(covertScheme);

	}


	/**
	 *装配系统字段，修改人、修改时间等
	 */
	private static void assemSystemField(DynamicObject covertScheme) {
		// The modifier is a new bos_user object that carries only the id of the current request's
		// user, and the modify time is the service's current time.
		RequestContext tx = RequestContext.get();
		DynamicObject user =  BusinessDataServiceHelper.newDynamicObject("bos_user");
		user.set("id", tx.getUserId());
		covertScheme.set("modifier",user);
		covertScheme.set("modifytime",TimeServiceHelper.now());
	}

	/**
	 * 汇率折算路径默认数据
	 */
	public static void assemDefaultConvertPath(DynamicObject covertPath,DynamicObject covertScheme,int seq,long defaultCY){
		// The scheme is set as an object, not an id, so a path built before its scheme is saved
		// still points at it.
		covertPath.set("convertscheme", covertScheme);
		covertPath.set("currency", defaultCY);
		covertPath.set("dseq", seq);
	}

	/**
	 * 查询体系下的折算路径。
	 */
	public static DynamicObject[] getConvertPath(Set<Long> ids) {
		QFBuilder qfBuilder =new QFBuilder();
		qfBuilder.add("convertscheme.id", "in",ids);
		// All path fields are loaded so that copyConvertDataToDB can clone the rows whole.
		return BusinessDataServiceHelper.load("bcm_convertpath",
				String.join(",", EntityMetadataCache.getDataEntityType("bcm_convertpath").getAllFields().keySet()),qfBuilder.toArray());
	}

	/**
	 * Returns scheme id mapped to the list of currency members along its path in dseq order. A row
	 * numbered EC becomes the org's own currency and a row numbered PC becomes the parent org's
	 * currency; any other row keeps its stored currency.
	 */
	public static Map<Long, List<DynamicObject>> getConvertSchemePath(Set<Long> ids,Object sceneId,Object fyId,Object periodId) {
		QFBuilder qfBuilder =new QFBuilder();
		qfBuilder.add("id", "in", ids);
		qfBuilder.add("scene", "=",sceneId);
		qfBuilder.add("year", "=", fyId);
		qfBuilder.add("period","=",periodId);

		DynamicObject[] dyschemes=BusinessDataServiceHelper.load("bcm_convertscheme", "id,org.id,org.currency,org.currency.number,org.parent.id,model.id", qfBuilder.toArray());

		Map<Long,String> schemeOrgs = new HashMap<>();
		Map<Long,DynamicObject> orgCurrencys = new HashMap<>();
		if(dyschemes.length >0){
			Set<Long> orgids = new HashSet<>(dyschemes.length*2);
			for(DynamicObject dyscheme:dyschemes){
				// Packs org id and parent id as "orgId||parentId". The split below uses the
				// escaped regex \|\|, so "101||100" yields index 0 = 101 (EC) and index 1 = 100
				// (PC).
				schemeOrgs.put(dyscheme.getLong("id"), dyscheme.getLong("org.id")+"||"+dyscheme.getLong("org.parent.id"));//切分的时候注意特殊字符的处理
				orgids.add(dyscheme.getLong("org.id"));
				orgids.add(dyscheme.getLong("org.parent.id"));
			}
			// One getBCMCurrency call resolves currencies for both orgs and parents across all
			// schemes.
			orgCurrencys.putAll(getBCMCurrency(orgids));
		}


		qfBuilder =new QFBuilder();
		qfBuilder.add("convertscheme.id", "in",ids);

		// Ordering by dseq ascending makes each list follow the path's sequence order.
		DynamicObject[] dys= BusinessDataServiceHelper.load("bcm_convertpath",
				"convertscheme.id,currency.id,currency.number",qfBuilder.toArray(),"dseq asc");
		Map<Long,List<DynamicObject>> map = new HashMap<>();
		if(dys.length >0){
			for (DynamicObject dy : dys) {
				long convertSchemeId = dy.getLong("convertscheme.id");
				// The first row of a scheme creates its list, and later rows append to it.
				if(map.get(convertSchemeId) !=null){

					if("EC".equals(dy.getString("currency.number"))){
						map.get(convertSchemeId).add(orgCurrencys.get(Long.valueOf(schemeOrgs.get(convertSchemeId).split("\\|\\|")[0])));
					}else if("PC".equals(dy.getString("currency.number"))){
						map.get(convertSchemeId).add(orgCurrencys.get(Long.valueOf(schemeOrgs.get(convertSchemeId).split("\\|\\|")[1])));
					}else{
						map.get(convertSchemeId).add(dy.getDynamicObject("currency"));
					}

				}else{
					List<DynamicObject> ls = new ArrayList<DynamicObject>();
					if("EC".equals(dy.getString("currency.number"))){
						ls.add(orgCurrencys.get(Long.valueOf(schemeOrgs.get(convertSchemeId).split("\\|\\|")[0])));
					}else if("PC".equals(dy.getString("currency.number"))){
						ls.add(orgCurrencys.get(Long.valueOf(schemeOrgs.get(convertSchemeId).split("\\|\\|")[1])));
					}else{
						ls.add(dy.getDynamicObject("currency"));
					}
					map.put(convertSchemeId, ls);
				}
			}
	     }

		return map;
   }

	/**
	 * 查询当前记录贯穿路径记录
	 */
	public static List<DynamicObject> getConvertSchemePath(long id) {
		QFBuilder qfBuilder =new QFBuilder();
		qfBuilder.add("id", "=", id);

		// This single-scheme variant applies the same EC/PC substitution, reading org and parent
		// ids straight from the loaded scheme.
		DynamicObject dyscheme=BusinessDataServiceHelper.loadSingle(id,
				"bcm_convertscheme", "id,org.id,org.currency,org.currency.number,org.parent.id");
		Map<Long,DynamicObject> orgCurrencys = new HashMap<>();
		if(dyscheme !=null){
			Set<Long> orgids = new HashSet<>();
			orgids.add(dyscheme.getLong("org.id"));
			orgids.add(dyscheme.getLong("org.parent.id"));
			orgCurrencys.putAll(getBCMCurrency(orgids));
		}
		qfBuilder =new QFBuilder();
		qfBuilder.add("convertscheme.id", "=", id);

		DynamicObject[] dys= BusinessDataServiceHelper.load("bcm_convertpath",
				"convertscheme.id,currency.id,currency.number",qfBuilder.toArray(),"dseq asc");
		List<DynamicObject> ls = new ArrayList<DynamicObject>();
		if(dys.length >0){


			for (DynamicObject dy : dys) {
				if("EC".equals(dy.getString("currency.number"))){
					ls.add(orgCurrencys.get(dyscheme.getLong("org.id")));
				}else if("PC".equals(dy.getString("currency.number"))){
					ls.add(orgCurrencys.get(dyscheme.getLong("org.parent.id")));
				}else{
					ls.add(dy.getDynamicObject("currency"));
				}
			}
	     }

		return ls;
   }

	public static Map<Long, DynamicObject> getBCMCurrency(Set<Long> orgids){
		QFBuilder qBuilder = new QFBuilder();
		qBuilder.add("id", "in", orgids);

		// Two lookups: org to currency number, then currency number to the model's currency
		// member.
		DynamicObject[] orgs = BusinessDataServiceHelper.load("bcm_entitymembertree", "id,currency.number,model.id",qBuilder.toArray());

		Set<String> currencyNum = new HashSet<>(orgs.length);
		Map<Long,String> orgIdToCYNum = new HashMap<>(orgs.length);
		for (DynamicObject org : orgs) {
			currencyNum.add(org.getString("currency.number"));
			orgIdToCYNum.put(org.getLong("id"), org.getString("currency.number"));
		}

		qBuilder = new QFBuilder();
		qBuilder.add("number", "in", currencyNum);
		// The currency members are filtered by the model of the first loaded org, so all orgids
		// are expected to share one model.
		qBuilder.add("model.id", "in", orgs[0].getLong("model.id"));
		DynamicObject[] currecys = BusinessDataServiceHelper.load("bcm_currencymembertree", "id,number",qBuilder.toArray());
		Map<String,DynamicObject> numToCY = new HashMap<>(currecys.length);
		for (DynamicObject currecy : currecys) {
			numToCY.put(currecy.getString("number"), currecy);
		}

		Map<Long, DynamicObject> orgCurrencys = new HashMap<>(orgIdToCYNum.size());
		for (Map.Entry<Long, String> entry : orgIdToCYNum.entrySet()) {
			// An org whose currency number has no matching member maps to null.
			orgCurrencys.put(entry.getKey(), numToCY.get(entry.getValue())) ;
		}
		return orgCurrencys;
	}

	/**
	 * 获取数据对象集合中的id构造成为Id的Set集合
	 */
	public static Set<Long> getIds(DynamicObjectCollection dys){
		Set<Long> ids = new HashSet<>();
		dys.forEach(dy -> ids.add(dy.getLong("id")));
		return ids;
	}

	/**
	 * 获取有权限的机构，移除没有权限的机构
	 */
	public static Set<Long> getHasPermOrgs(Set<Long> allIds, long modelId) {
		// Removes the no-permission members from the caller's own set and returns that same set,
		// so the argument is changed.
		Set<Long> noPermOrgs = MemberPermHelper.getNoPermMembers("bcm_entitymembertree", modelId);
		allIds.removeAll(noPermOrgs);
		return allIds;
	}

	/**
	 * 获取模型下标记为汇率的组织
	 */
	public static DynamicObject getDefaultRateDynamicObject(long modelId) {
		boolean isTrue=true;
		QFBuilder qfBuilder =new QFBuilder();
		qfBuilder.add("model.id", "=", modelId);
		qfBuilder.add("isexchangerate", "=", isTrue);

		// Returns id, number and name of one org flagged isexchangerate in the model; the default
		// scheme uses its id as the rate source.
		return QueryServiceHelper.queryOne("bcm_entitymembertree", "id,number,name", qfBuilder.toArray());
	}

	/**
	 * 获取当前期间下组织的自动折算路径
	 */
	public static PairList<Long, String> getOrgConvertPath(Object modelId,Object sceneId,Object orgId,Object fyId,Long periodId){
		// Ids arrive as Objects and are parsed through toString. The isautoconvert flag is read
		// from the rate record for this model, org, scene, year and period.
		Long orgid=Long.valueOf(orgId.toString());
		Long fyid=Long.valueOf(fyId.toString());
		Long periodid=Long.valueOf(periodId.toString());

		boolean isautoconvert = (Boolean)ExchangeQueryService.queryOrgRate(Long.parseLong(modelId.toString()), Long.parseLong(orgId.toString()),
				Long.parseLong(sceneId.toString()), Long.parseLong(fyId.toString()), periodid).get("isautoconvert");
		
		return getOrgConvertPath(modelId,orgid,fyid,periodid,isautoconvert);
	
	}


	public static PairList<Long, String> getOrgConvertPath(Object modelId,Long orgId,Long yearId,Long periodId,boolean isautoconvert){
		// Builds the pair list EC then PC only when auto conversion is on and the parent's
		// currency differs from the org's. For example, org CNY under a USD parent gives [(CNY id,
		// "CNY"), (USD id, "USD")].
		PairList<Long, String> path = new PairList();
		if(isautoconvert){
			DynamicObject org=OrgCurrencyServiceHelper.getOrgModelAndCurrency(orgId, yearId, periodId);

			DynamicObject currencyEC = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree",new QFBuilder()
					.add("model","=", LongUtil.toLong(modelId ))
					.add("number","=", org.getString("currency.number"))
					.toArray());
			path.addPair(currencyEC.getLong("id"), currencyEC.getString("number"));
			DynamicObject perant= OrgCurrencyServiceHelper.getParentOrgModelAndCurrency(orgId, yearId, periodId);
			// A parent without a currency number leaves only the EC pair, which is then cleared
			// below.
			if(perant.getString("currency.number")!=null) {
				DynamicObject currencyPC = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree",new QFBuilder()
						.add("model","=", LongUtil.toLong(modelId ))
						.add("number","=",perant.getString("currency.number"))
						.toArray());
				// An equal currency means nothing needs converting, so control falls through to
				// the cleared result.
				if(!currencyEC.getString("number").equals(currencyPC.getString("number"))) {
					path.addPair(currencyPC.getLong("id"), currencyPC.getString("number"));
					return path;
				}
			}
		}
		// Every path other than the early return above ends here with the list cleared.
		path.toList().clear();
		return path;
	}

	public static void checkAndCopyConvertScheme(long orgId,long sceneId,long yearId,long periodId,String periodNum,long modelId){
		// Uses the org-specific query, since orgId is nonzero here.
		DynamicObject[] dys = getExitConvertSchemeRecord(modelId,sceneId,yearId,periodId,orgId);

		// 当期尚无记录时才生成
		if(dys ==null || dys.length ==0){

			Set<Long> orgIds = new HashSet<>();
			orgIds.add(orgId);
			// 获取上期数据
			DynamicObject[] lastTimeDys =getLastExitConvertSchemeRecord(orgIds,sceneId,periodNum);

			if(lastTimeDys ==null || lastTimeDys.length==0){
				DynamicObject org = OrgCurrencyServiceHelper.getOrgById(orgId, yearId, periodId);
				long defaultCYId = DimensionServiceHelper.getIdByNum("bcm_currencymembertree", modelId, "EC");
				long masterCYId = 0;

				// Orgs directly under the root member "Entity" use EC for the second path slot;
				// every other org uses PC.
				if (!"Entity".equals(org.getString("parent.number"))) {
					masterCYId = DimensionServiceHelper.getIdByNum("bcm_currencymembertree", modelId, "PC");
				} else {
					masterCYId = DimensionServiceHelper.getIdByNum("bcm_currencymembertree", modelId, "EC");
				}
				// The rate source is the model's org flagged as exchange rate.
				long rateId=getDefaultRateDynamicObject(modelId).getLong("id");
				DynamicObject[] defaultDys =copyDefaultConvertData(org,rateId,sceneId,yearId,periodId,masterCYId,defaultCYId);
				// Splits the array by the order copyDefaultConvertData returns: index 0 is the
				// scheme, 1 and 2 are the paths.
				DynamicObject[] defaultPathDys ={defaultDys[1],defaultDys[2]};
				DynamicObject[] defaultSchemeDys ={defaultDys[0]};
				// Paths and scheme are saved in one transaction, so a failure rolls back both and
				// is rethrown as KDBizException.
				TXHandle tx =TX.required();
				try{
					SaveServiceHelper.save(defaultPathDys);
					SaveServiceHelper.save(defaultSchemeDys);
				}catch(Exception e){
					tx.markRollback();
					throw new KDBizException(e.getMessage());
				}finally{
					if(tx !=null){
						tx.close();
					}
				}
			}else{
				// Clones last period's scheme and its paths into this year and period.
				copyConvertDataToDB(lastTimeDys,yearId,periodId);
			}
		}
	}



	public static BaseConvertFormula getBaseConvertFormula(long modelId,long scenarioId){

		// Looks up the formula for model and scenario. If none is found and scenarioId is nonzero,
		// it retries with scenario 0, and if still none is found it returns BaseConvertFormula's
		// defaults for the model.
		QFBuilder builder = new QFBuilder();
		builder.add("model", "=", modelId);
		builder.add("scenario", "=", scenarioId);
		DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache("bcm_basecvtformula",
				"id, balance, profitloss, rights, convertmodel, convertaudittrial, cvtdiffaudittrial", builder.toArray());
		if (object == null && scenarioId != 0) {
			builder = new QFBuilder();
			builder.add("model", "=", modelId);
			builder.add("scenario", "=", 0);
			object = BusinessDataServiceHelper.loadSingleFromCache("bcm_basecvtformula",
					"id, balance, profitloss, rights, convertmodel, convertaudittrial, cvtdiffaudittrial", builder.toArray());
		}

		if (object != null) {
			BaseConvertFormula bcf = new BaseConvertFormula();
			bcf.setBalance(object.getInt("balance"));
			bcf.setProfitloss(object.getInt("profitloss"));
			bcf.setRights(object.getInt("rights"));
			// An audit trial for conversion is set only when convertmodel is "1". It is the
			// configured member, or otherwise EntityInput, but only when a non-shared member with
			// that number exists in the model.
			if (object.getString("convertmodel").equals("1")) {
				if (object.getDynamicObject("convertAudittrial") != null) {
					bcf.setConvertAudittrial(object.getDynamicObject("convertAudittrial").getString("number"));
				} else {
					QFBuilder qf = new QFBuilder("model", "=", modelId);
					qf.add("number", "=", "EntityInput");
					qf.add("storagetype", "!=", StorageTypeEnum.SHARE.index);
					if (QueryServiceHelper.exists("bcm_audittrialmembertree", qf.toArray())) {
						bcf.setConvertAudittrial("EntityInput");
					}
				}
			}
			// The conversion-difference audit trial is resolved whatever the convertmodel. It is
			// the configured member, or otherwise TraDif, but only when a non-shared member with
			// that number exists.
			if (object.getDynamicObject("cvtdiffaudittrial") != null) {
				bcf.setCvtDiffAudittrial(object.getDynamicObject("cvtdiffaudittrial").getString("number"));
			} else {
				QFBuilder qf = new QFBuilder("model", "=", modelId);
				qf.add("number", "=", "TraDif");
				qf.add("storagetype", "!=", StorageTypeEnum.SHARE.index);
				if (QueryServiceHelper.exists("bcm_audittrialmembertree", qf.toArray())) {
					bcf.setCvtDiffAudittrial("TraDif");
				}
			}

			return bcf;
		}

		return BaseConvertFormula.getDefaultValue(modelId);

	}
}
