/*
 * Copies balances from a source year and period into a target year and period of an OLAP cube as
 * carried-forward data. The ten-argument carry first clears CWP and AutoCWP audit-trail cells at
 * the target for non-rate accounts. It then copies those accounts (from EndingBalance into BFLY
 * when the model has a change-type dimension) and runs an aggregation script whose change-type
 * target is BBOY. Finally it copies the closing, user-defined and average rate accounts into their
 * BOY accounts for entities flagged as exchange-rate entities. Every dimension that is not
 * otherwise filtered is pinned to its leaf members through a per-call cache shared by the two
 * filter helpers. The CarryContext overload instead fills each change-type member from the prior
 * fiscal year according to its data-from setting.
 */
package kd.fi.bcm.business.carry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.script.AggScriptBuilder;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.SysMembConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.dimension.DataFromEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 结转处理类
 * 1、年初数
 */
public class CarryServiceHelper {
    /**
     * Change-type member numbers kept as a public constant; the list includes the BBOY and BFLY
     * members that carry writes to.
     */
    public static final List<String> CT_DATAFROMISNULL = Arrays.asList("BBOY", "BBOY01","BBOY02","BBOY03","BBOY04", "BFLY", "BOP");
    /**
     * 结转及其动态打开年初数和累计等计算脚本
     *
     * @param cube    立方体
     * @param tarFyNum 财年目标结转值
     * @param tarPerNum 期间目标结转值
     * @param fyNum    财年源值
     * @param perNum   期间源值
     * @param accountNums 科目
     * @param orgnumbers 单位
     * @param currency 币种
     */
    public static void carry(long modelid, String cube, String scenario, String fyNum, String perNum,
    		String tarFyNum, String tarPerNum, Set<String> orgnumbers, Set<String> accountNums, String currency) {
    	// Per-call cache of leaf member numbers keyed by dimension number, filled by
    	// getLeafDimMems, so the non-rate and rate passes query each dimension only once.
    	Map<String, List<String>> cacheMap = new HashMap<>();
    	// A null account set means no carry scheme was passed: every non-rate leaf account is
    	// copied, and all three rate accounts are carried in the rate pass.
    	boolean hasScope = accountNums != null;
        CarryInfo info = getComCarryInfo(cube, scenario, orgnumbers);
        Set<String> exchangerateNums = new HashSet<>();
        String[] numbers;
        if (hasScope) {//有传入方案
	        QFilter modelFilter = new QFilter("model", "=", modelid);
	        QFilter accountFilter = new QFilter("number", "in", accountNums);
	        DynamicObjectCollection cols = QueryServiceHelper.query("bcm_accountmembertree",
	        		"number,accounttype", new QFilter[]{modelFilter, accountFilter});
	    	Set<String> normalNums = new HashSet<>();
	    	for (DynamicObject dyn : cols) {
	    		// Requested accounts that have no account type go into neither set, so they are
	    		// never carried.
	    		if (dyn.getString("accounttype") == null) {
	    			continue;
	    		}
	    		if (dyn.getString("accounttype").equals(AccountTypeEnum.EXCHANGERATE.index)) {
	    			exchangerateNums.add(dyn.getString("number"));
	    		} else {
	    			normalNums.add(dyn.getString("number"));
	    		}
	    	}
	    	// Only non-rate accounts go through the balance copy; the requested rate accounts are
	    	// handled by the rate pass below.
	    	numbers = normalNums.toArray(new String[0]);
        } else {
        	numbers = getAccount(modelid);
        }
        // An empty list of non-rate accounts ends the whole carry here only when no exchange-rate
        // accounts were requested either.
        if (numbers.length == 0 && exchangerateNums.isEmpty()) {
        	return;
        }
        if (numbers.length > 0) {
        	// Clears the CWP and AutoCWP audit-trail cells at the target before the copy, and only
        	// when there are accounts to copy.
        	doDeleteCWP(modelid, cube, tarFyNum, tarPerNum, orgnumbers, numbers, currency);
        }
        // Dimension numbers of the model in dseq order; used to pin each dimension not otherwise
        // filtered to its leaf members.
        List<String> allDims = getDimensions(modelid);
        if (numbers != null && numbers.length > 0) {
        	info.addFilter(DimTypesEnum.ACCOUNT.getNumber(), numbers);
        	info.prepareRun();
            boolean existChangeTypeDimension = MemberReader.isExistChangeTypeDimension(modelid);
            PairList<String, String> targPairList = PairList.newWithParam(DimTypesEnum.YEAR.getNumber(), tarFyNum);
            targPairList.addPair(DimTypesEnum.PERIOD.getNumber(), tarPerNum);
            // With a change-type dimension, the target is BFLY and the source is EndingBalance;
            // without one, change type is left out of both sides.
            if (existChangeTypeDimension) {
                targPairList.addPair(DimTypesEnum.CHANGETYPE.getNumber(), "BFLY");
            }
            PairList<String, String> srcPairList = PairList.newWithParam(DimTypesEnum.YEAR.getNumber(), fyNum);
            srcPairList.addPair(DimTypesEnum.PERIOD.getNumber(), perNum);
            if (existChangeTypeDimension) {
                srcPairList.addPair(DimTypesEnum.CHANGETYPE.getNumber(), "EndingBalance");
            }
            if (currency != null) {
            	targPairList.addPair(DimTypesEnum.CURRENCY.getNumber(), currency);
            	srcPairList.addPair(DimTypesEnum.CURRENCY.getNumber(), currency);
            }
            // Filtered dimensions, plus change type, year and period, are excluded from the leaf
            // filter because the expression pairs set or filter them.
            Set<String> filterDims = new HashSet<>(info.getFilter().keySet());
            filterDims.add(DimTypesEnum.CHANGETYPE.getNumber());
            filterDims.add(DimTypesEnum.YEAR.getNumber());
            filterDims.add(DimTypesEnum.PERIOD.getNumber());
            addLeafFilter(info, allDims, filterDims, cacheMap, modelid);
            // One expression maps the target coordinates to the source coordinates; runVExpress
            // then executes the expressions held by info.
            info.addOneRunExpress(targPairList, srcPairList);
            info.runVExpress();
            PairList<String, String> aggDims = new PairList();
            Set<String> exDims = new HashSet<>();
            // Scenario, year, period and, when present, change type get explicit scopes or an
            // aggregate target, so they are kept out of the leaf scopes added by addAggFilter.
            if(existChangeTypeDimension) {
                exDims.add(PresetConstant.CHANGETYPE_DIM);
            }
            exDims.add(DimTypesEnum.SCENARIO.getNumber());
            exDims.add(DimTypesEnum.YEAR.getNumber());
            exDims.add(DimTypesEnum.PERIOD.getNumber());
            if (existChangeTypeDimension) {
                // The aggregation script's target member for the change-type dimension is BBOY.
                aggDims.addPair(PresetConstant.CHANGETYPE_DIM, "BBOY");
            }
            AggScriptBuilder agg = new AggScriptBuilder("carryYear", aggDims);
            agg.addDimensionScope(DimTypesEnum.SCENARIO.getNumber(), scenario);
            agg.addDimensionScope(DimTypesEnum.YEAR.getNumber(), tarFyNum);
            agg.addDimensionScope(DimTypesEnum.PERIOD.getNumber(), tarPerNum);
            // Without a currency, the currency dimension is not excluded, so addAggFilter scopes
            // it to every leaf currency member.
            if (currency != null) {
            	agg.addDimensionScope(DimTypesEnum.CURRENCY.getNumber(), currency);
                exDims.add(DimTypesEnum.CURRENCY.getNumber());
            }
            // Entity is scoped only for a non-empty set; otherwise addAggFilter pins it to every
            // leaf entity.
            if (orgnumbers != null && orgnumbers.size() > 0) {
            	agg.addDimensionScope(DimTypesEnum.ENTITY.getNumber(), orgnumbers.toArray(new String[0]));
                exDims.add(DimTypesEnum.ENTITY.getNumber());
            }
            addAggFilter(agg, allDims, exDims, cacheMap, modelid);
            OlapServiceHelper.excuteAggScript(cube, agg);
        }

        // Maps each source rate account to the BOY rate account it is copied into. A scheme that
        // names rate accounts carries only those among BOYRate, BOYUserdefinedRate and
        // BOYAverageRate; any other call, including a scheme with no rate accounts, carries all
        // three.
        Map<String, String> carrymap = new HashMap<>();
        if (hasScope && exchangerateNums.size() != 0) {//有传入方案并且包含汇率科目
        	if (exchangerateNums.contains("BOYRate"))
        		carrymap.put("ClosingRate", "BOYRate");
        	if (exchangerateNums.contains("BOYUserdefinedRate"))
        		carrymap.put("UserdefinedRate", "BOYUserdefinedRate");
        	if (exchangerateNums.contains("BOYAverageRate"))
        		carrymap.put("AverageRate", "BOYAverageRate");
        	if (carrymap.isEmpty()) {//汇率科目集合为空，不执行汇率结转
        		return;
        	}
        } else {//无传入方案或不包含汇率科目，执行全汇率结转
        	carrymap.put("ClosingRate", "BOYRate");
        	carrymap.put("UserdefinedRate", "BOYUserdefinedRate");
        	carrymap.put("AverageRate", "BOYAverageRate");
        }
        
        Set<String> exchangeScheme = new HashSet<>();
        // Entities flagged isexchangerate form the entity scope of the rate pass; the org set
        // passed in is not used here.
        QueryServiceHelper.query("bcm_entitymembertree", "number", new QFBuilder("model", "=", modelid)
                .add("isexchangerate", "=", "1").toArray()).forEach(o -> exchangeScheme.add(o.getString("number")));
        // A fresh CarryInfo replaces the account-filtered one, so the rate pass starts from only
        // the scenario filter and the exchange-rate entity filter.
        info = getComCarryInfo(cube, scenario, exchangeScheme);
        info.prepareRun();
        // All rate expressions are added first and are executed together by the single runVExpress
        // at the end.
        for (Map.Entry<String, String> entry : carrymap.entrySet()) {
            PairList<String, String> targPairList = PairList.newWithParam(DimTypesEnum.ACCOUNT.getNumber(), entry.getValue());
            targPairList.addPair(DimTypesEnum.YEAR.getNumber(), tarFyNum);
            targPairList.addPair(DimTypesEnum.PERIOD.getNumber(), tarPerNum);
            PairList<String, String> srcPairList = PairList.newWithParam(DimTypesEnum.ACCOUNT.getNumber(), entry.getKey());
            srcPairList.addPair(DimTypesEnum.YEAR.getNumber(), fyNum);
            srcPairList.addPair(DimTypesEnum.PERIOD.getNumber(), perNum);
            if (currency != null) {
            	targPairList.addPair(DimTypesEnum.CURRENCY.getNumber(), currency);
            	srcPairList.addPair(DimTypesEnum.CURRENCY.getNumber(), currency);
            }
            info.addOneRunExpress(targPairList, srcPairList);
        }
        // Account, year and period are set by the expressions, so they and the existing filters
        // are excluded from the leaf filter; currency is excluded only when one is given.
        Set<String> exDims = new HashSet<>(info.getFilter().keySet());
        exDims.add(DimTypesEnum.ACCOUNT.getNumber());
        exDims.add(DimTypesEnum.YEAR.getNumber());
        exDims.add(DimTypesEnum.PERIOD.getNumber());
        if (currency != null)
        	exDims.add(DimTypesEnum.CURRENCY.getNumber());
        addLeafFilter(info, allDims, exDims, cacheMap, modelid);
        info.runVExpress();
    }

    /**
     * Scopes each dimension in allDims that is not in exDims to its leaf members; a dimension with
     * no leaf members gets an empty scope.
     */
    private static void addAggFilter(AggScriptBuilder agg, List<String> allDims,  Set<String> exDims, Map<String, List<String>> cacheMap, long modelid) {
    	for (String dim : allDims) {
    		if (exDims.contains(dim)) continue;
    		List<String> nums = getLeafDimMems(cacheMap, dim, modelid);
    		agg.addDimensionScope(dim, nums.toArray(new String[0]));
    	}
    }
    
    /**
     * Applies the same leaf pinning as addAggFilter, but as CarryInfo filters; excludeDims must
     * hold every dimension the caller filters or sets explicitly.
     */
    private static void addLeafFilter(CarryInfo info, List<String> allDims, Set<String> excludeDims,
                                      Map<String, List<String>> cacheMap, long modelid) {
    	for (String dim : allDims) {
    		if (excludeDims.contains(dim)) continue;
    		List<String> nums = getLeafDimMems(cacheMap, dim, modelid);
    		info.addFilter(dim, nums.toArray(new String[0]));
    	}
    }
    
    /**
     * Loads the leaf member numbers of one dimension for the model from that dimension's member
     * entity and caches them in cacheMap. An empty result is cached too, so it is not queried
     * again in the same call.
     */
    private static List<String> getLeafDimMems(Map<String, List<String>> cacheMap, String dim, long modelid) {
    	List<String> res = cacheMap.computeIfAbsent(dim, key -> {
    		String dimMemberNum = DimensionServiceHelper.getDimMembEntityNumByDimNum(key);
        	QFilter[] filters = new QFilter[] {new QFilter("isleaf", "=", "1"),
					new QFilter("dimension.number", "=", dim), new QFilter("model", "=", modelid)};
			List<String> list = new ArrayList<>(20);
			// Try-with-resources closes the DataSet once all numbers have been read.
			try (DataSet ds = QueryServiceHelper.queryDataSet("addLeafFilter", dimMemberNum, "number", filters, null);) {
				for (Row d : ds) {
					list.add(d.getString("number"));
				}
			}
			return list;
    	});
    	return res;
    }
    
    /**
     * 结转及其动态打开年初数和累计等计算脚本
     *
     * @param cube    立方体
     * @param tarFyNum 财年目标结转值
     * @param tarPerNum 期间目标结转值
     * @param fyNum    财年源值
     * @param perNum   期间源值
     * @param orgnumbers 单位
     */
    public static void carry(final long modelid, final String cube, String scenario, final String fyNum, final String perNum,
                             String tarFyNum, String tarPerNum, Set<String> orgnumbers) {
        // Carries with no account scheme and no currency: all non-rate leaf accounts, all three
        // rate accounts, and every leaf currency member in both passes.
        carry(modelid, cube, scenario, fyNum, perNum, tarFyNum, tarPerNum, orgnumbers, null, null);
    }
    
    /**
     * Fills change-type members of the context year from the previous fiscal year. Returns without
     * doing anything when the context is not available.
     */
    public static void carry(CarryContext ctx) {
        boolean isFalse = false;
        if (!ctx.isAvailable()) {
            return;
        }
        CarryInfo info = getComCarryInfo(ctx.getModel().p2, ctx.getScene().p2, ctx.getOrgs());
        // Accounts, period and the optional currency are fixed as filters, so the expressions
        // below vary only change type and year.
        info.addFilter(PresetConstant.ACCOUNT_DIM, ctx.getAccounts().toArray(new String[0]));
        info.addFilter(PresetConstant.PERIOD_DIM, ctx.getPeriod().p2);
        if(ctx.getCurrency()!=null)
        	info.addFilter(PresetConstant.CURRENCY_DIM, ctx.getCurrency().p2);
        info.prepareRun();
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", ctx.getModel().p1);
        // Only non-merge change types whose datafrom is set are candidates; a non-null changetypes
        // list narrows them further by number.
        qf.add("ismerge", "=", Boolean.valueOf(isFalse));
        qf.add("datafrom", "!=", Character.valueOf(DataFromEnum.NULL.getValue()));
        if (ctx.getChangetypes() != null) {
            qf.add("number", "in", ctx.getChangetypes());
        }
        DynamicObjectCollection col = QueryServiceHelper.query("bcm_changetypemembertree", "id, number, datafrom", qf.toArray());
        // Source year for every expression; it is null when the year is not FY followed by digits.
        String lastYear = getLastYear(ctx.getYear().p2);
        MemberReader.isExistChangeTypeDimension(ctx.getModel().p1.longValue());
        col.forEach((DynamicObject e) -> {
    		String datafrom = e.getString("datafrom");
    		String number = e.getString("number");
    		String fromNumber = null;
            if (MemberReader.isExistChangeTypeDimension(ctx.getModel().p1.longValue())) {
            	// datafrom chooses the source change type in the previous year: LSP_YTD reads YTD,
            	// LSP_CURRENTPERIOD reads CurrentPeriod, and LSP_ENDBALANCE reads EndingBalance.
            	// Any other value, or a model without a change-type dimension, leaves fromNumber
            	// null, and the member is skipped.
            	if (datafrom.equals(String.valueOf(DataFromEnum.LSP_YTD.getValue()))) {
            		fromNumber = "YTD";
            	} else if (datafrom.equals(String.valueOf(DataFromEnum.LSP_CURRENTPERIOD.getValue()))) {
            		fromNumber = "CurrentPeriod";
            	} else if (datafrom.equals(String.valueOf(DataFromEnum.LSP_ENDBALANCE.getValue()))) {
            		fromNumber = "EndingBalance";
            	}
            }
    		if (fromNumber != null) {
    			info.addOneRunExpress(PairList.newWithParam(PresetConstant.CHANGETYPE_DIM, number)
    					.addPair(PresetConstant.FY_DIM, ctx.getYear().p2),
    					PairList.newWithParam(PresetConstant.CHANGETYPE_DIM, fromNumber)
    					.addPair(PresetConstant.FY_DIM, lastYear));
	    		// runVExpress is called once for each mapped change type, right after its
	    		// expression is added, rather than once after the loop.
	    		info.runVExpress();
    		}
    	});
    }

    /**
     * Strips the FY prefix and subtracts one, so "FY10" gives "FY9", and no zero padding is kept.
     * Null or a value without the FY prefix gives null; a non-numeric suffix makes parseInt throw
     * NumberFormatException.
     */
    private static String getLastYear(String year) {
        if ((year == null) || (!year.startsWith("FY")))
            return null;
        year = year.substring(2);
        return "FY" + (Integer.parseInt(year) - 1);
    }

    /**
     * 获取通用的结转对象，滤镜默认Scen,entity
     *
     * @param cube      立方体
     * @param scenario    场景
     * @param orgnumbers 单位
     * @return 结转对象
     */
    private static CarryInfo getComCarryInfo(String cube, String scenario, Collection<String> orgnumbers) {
        // Every carry starts from the scenario filter; the entity filter is added only for a
        // non-empty collection, so a null or empty one leaves entity unfiltered here.
        CarryInfo info = new CarryInfo(cube);
        info.addFilter(PresetConstant.SCENE_DIM, scenario);
        if (orgnumbers != null && orgnumbers.size() > 0) {
            info.addFilter(PresetConstant.ENTITY_DIM, orgnumbers.toArray(new String[orgnumbers.size()]));
        }
        return info;
    }

    /**
     * Numbers of all leaf accounts of the model except exchange-rate accounts; returns null only
     * when the query result is null.
     */
    private static String[] getAccount(long modelid) {
        QFBuilder qb = new QFBuilder();
        qb.add("accounttype", "!=", AccountTypeEnum.EXCHANGERATE.index);
        qb.add("model", "=", modelid);
        qb.add("isleaf", "=", Boolean.valueOf(true));

        DynamicObjectCollection cols = QueryServiceHelper.query("bcm_accountmembertree", "number", qb.toArray());
        List<String> list = new ArrayList<>();
        if (cols != null) {
            cols.forEach(c -> list.add(c.getString("number")));
            return list.toArray(new String[0]);
        }
        return null;
    }

    /**
     * Clears money values at the target year and period (the BFLY change type when present) for
     * the given accounts, entities and currency, limited to the CWP and AutoCWP audit-trail
     * members.
     */
    private static void doDeleteCWP(final long modelid, final String cube, final String tarFyNum, final String tarPerNum,
                                    final Set<String> orgnumbers, final String[] accountNums, final String currency) {

        final DynamicObjectCollection audittirals = QueryServiceHelper.query("bcm_audittrialmembertree", "id, number", new QFBuilder()
                .add("model", "=", Long.valueOf(modelid))
                .add("number", "in", new String[]{"CWP", "AutoCWP"}).toArray(), "dseq");
        // When neither CWP nor AutoCWP exists in the model, nothing is cleared, even if the model
        // has no audit-trail dimension.
        if (audittirals == null || audittirals.size() <= 0) {
            return;
        }
       
        final String[] audittiralsNum = new String[audittirals.size()];
        int num=0;
        for (DynamicObject audittiral : audittirals) {
        	audittiralsNum[num] = (audittiral.getString("number"));
        	num++;
        }
        
        final SQLBuilder sql = new SQLBuilder(cube);
        sql.addFilter(DimTypesEnum.YEAR.getNumber(), tarFyNum);
        sql.addFilter(DimTypesEnum.PERIOD.getNumber(), tarPerNum);
        if (MemberReader.isExistChangeTypeDimension(modelid)) {
            sql.addFilter(DimTypesEnum.CHANGETYPE.getNumber(), "BFLY");
        }
        sql.addFilter(DimTypesEnum.ACCOUNT.getNumber(), accountNums);
        if (orgnumbers != null) {
            sql.addFilter(DimTypesEnum.ENTITY.getNumber(), orgnumbers.toArray(new String[0]));
        }
        if (MemberReader.isExistAuditTrailDimension(modelid)) {
            sql.addFilter(DimTypesEnum.AUDITTRIAL.getNumber(), audittiralsNum);
        }
        if (currency != null)
        	sql.addFilter(DimTypesEnum.CURRENCY.getNumber(), currency);
        // Selecting every dimension makes each result key a full cell coordinate in this same
        // order, and the split below relies on that order.
        final String[] dimKeys = getDimensions(modelid).toArray(new String[0]);
        sql.addSelectField(dimKeys);
        MDResultSet rs = OlapServiceHelper.queryData(sql);
        Map<String, Object> map = new HashMap<>(16);
        final String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
        SaveCommandInfo sinfo = new SaveCommandInfo();
        sinfo.setMeasures(new String[] {measure});
        sinfo.setDimensions(dimKeys);
        CellSet cellSets = new CellSet(dimKeys, new String[]{measure});
        // Only the map from the first row read is used; with no result, nothing is added and the
        // save below receives an empty cell set.
        if ((rs != null) && (rs.next())) {
            map.putAll(rs.asMap());
        }
        // Position of the currency dimension in dimKeys; it stays 0 when the model has no currency
        // dimension, so the first dimension's member is tested instead.
        int currencyIndex = 0;
        for (int i = 0; i < dimKeys.length; i++) {
        	if (DimTypesEnum.CURRENCY.getNumber().equals(dimKeys[i])) {
        		currencyIndex = i;
        		break;
        	}
        }
        for (String key : map.keySet()) {
            // Keys are member numbers joined by "|" in dimKeys order; for example, "A|B|C" with
            // currency at index 2 tests "C".
            final String temp[] = key.split("\\|");
            if (SysMembConstant.CurrencyVariable.contains(temp[currencyIndex])) {//默认币种相关维度不能删除
            	continue;
            }
            // Each remaining coordinate is put into the cell set with a null money value.
            cellSets.set(temp, measure, null);
        }
        // The cell set and sinfo share the same dimension and measure order, both built from
        // dimKeys.
        OlapServiceHelper.saveData(sinfo, cellSets, cube, false);
    }

    /**
     * Dimension numbers of the model ordered by dseq; this order fixes the coordinate layout that
     * doDeleteCWP selects and splits.
     */
    private static List<String> getDimensions(final long modelid) {
        final DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "number", new QFBuilder().add("model", "=", Long.valueOf(modelid)).
                toArray(), "dseq");
        List<String> list = new ArrayList<>(dims.size());
        for (DynamicObject dim : dims) {
            list.add(dim.getString("number"));
        }
        return list;
    }
}
