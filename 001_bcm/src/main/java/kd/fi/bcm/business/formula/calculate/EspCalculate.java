/*
 * Resolves equity-ratio formulas by loading investment-relation rows for the context's scenario,
 * year and period, plus those named in the formulas' parameters. Each row adds one or two ratios
 * to kvMap. The key is relation type, holder type and the row's scenario, year, period,
 * shareholder and investee, joined by '#'. Each formula is then filled with the value under its
 * own key. A map cache kept on the context under "espKvMapCache" and keyed by the filter text lets
 * later calls reuse a map without querying. initFormula marks every formula that does not have
 * exactly seven parameters as failing.
 */
package kd.fi.bcm.business.formula.calculate;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.EspFormula;
import kd.fi.bcm.common.cache.LocalCacheHelper;
import kd.fi.bcm.common.enums.invest.HolderTypeEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

public class EspCalculate extends AbstractCalculate<EspFormula> {
	
	/**
	 * Holds the ratios for the current call, keyed as built in putValue. It can be replaced by a
	 * map taken from the context cache.
	 */
	private Map<String, BigDecimal> kvMap = new HashMap<>();
	
	private static final String SELECT_FIELDS = "scenario.number, year.number, period.number, invrelatype,shareholder.number , investeecompany.number,equvscale,confirmscale,minconfirmscale";

	@Override
	protected void execCalculate(List<EspFormula> formulas) {
		
		// Both builders are reused to avoid new strings per row. fixKeys holds the row part of the
		// key and is cleared after each row; sb holds the full key and is cleared inside putValue.
		StringBuilder sb = new StringBuilder();
		StringBuilder fixKeys = new StringBuilder();
		
		// 合并所有公式的查询条件
		Set<String> scenarioNumbers = Sets.newHashSet();
		Set<String> yearNumbers = Sets.newHashSet();
		Set<String> periodNumbers = Sets.newHashSet();
		
		scenarioNumbers.add(_ctx.getScenario());
		yearNumbers.add(_ctx.getYear());
		periodNumbers.add(_ctx.getPeriod());
		
		// Parameters 2, 3 and 4 are read as scenario, year and period, so formulas with fewer than
		// five parameters add nothing and only the context's own values are queried.
		originalFormulas.forEach(f -> {
			if (f.getParamList().size() < 5) {
				return;
			}
			scenarioNumbers.add(f.getParamList().get(2).toString());
			yearNumbers.add(f.getParamList().get(3).toString());
			periodNumbers.add(f.getParamList().get(4).toString());
		});
		
		QFBuilder qf = new QFBuilder()
				.add(new QFilter("model.number", "=", _ctx.getCubeNumber()))
				.add("scenario.number", "in", scenarioNumbers)
				.add("year.number", "in", yearNumbers)
				.add("period.number", "in", periodNumbers);
				
		// The org unit filter is added only when the context carries "orgUnitNumber", so the same
		// formulas give a different cache key per org unit.
		if(_ctx.getProperty("orgUnitNumber") != null) {
			qf.add("orgunit.number", "=", _ctx.getProperty("orgUnitNumber"));
		}
		
		qf.add("isdelete" , "=" , "0");
		
		// The key is the filter's text, so two calls with the same scenarios, years, periods and
		// org unit share one cached map.
		String key = "EspCalculate|execCalculate|" + qf.toString();
		Map<String, Map<String, BigDecimal>> kvMapCache = (Map<String, Map<String, BigDecimal>>) _ctx.getProperty( "espKvMapCache");
		// On a hit the cached map is used and the query is skipped. On a miss the still-empty
		// kvMap is stored first and then filled in place below, so the cache entry holds the
		// finished values once this call ends.
		if (Objects.nonNull(kvMapCache)) {
			if (kvMapCache.containsKey(key)) {
				kvMap = kvMapCache.get(key);
				formulas.forEach(e -> e.fillBack((kvMap.get(e.getKey()))));
				return;
			} else {
				kvMapCache.put(key, kvMap);
			}
		}

		// A collection already held in the local cache under the same key is used; only when none
		// is there is bcm_invrelation queried.
		DynamicObjectCollection invColl = LocalCacheHelper.get(key, DynamicObjectCollection.class);
		if (invColl == null) {
			invColl = QueryServiceHelper.query("bcm_invrelation", SELECT_FIELDS, qf.toArray());
		} 
			
		invColl.forEach(e->{
			
			fixKeys.append(e.getString("scenario.number")).append('#')
				.append(e.getString("year.number")).append('#')
				.append(e.getString("period.number")).append('#')
				.append(e.getString("shareholder.number")).append('#')
				.append(e.getString("investeecompany.number"));
			
			// Indirect, direct and multi relations write two entries, confirmscale and
			// minconfirmscale, each under its own holder type. Min, same-level and the three
			// custom types write only minconfirmscale, under holder type little. Rows of any other
			// type add nothing.
			if (e.getString("invrelatype").equals(InvRelaTypeEnum.INDirectRelaType.getType())) {
				putValue(fixKeys, sb , InvRelaTypeEnum.INDirectRelaType , HolderTypeEnum.equivalentAdd,"confirmscale" , e);
				putValue(fixKeys, sb , InvRelaTypeEnum.INDirectRelaType , HolderTypeEnum.littleAdd , "minconfirmscale", e);
			}
			
			else if (e.getString("invrelatype").equals(InvRelaTypeEnum.DirectRelaType.getType())) {
				putValue(fixKeys, sb , InvRelaTypeEnum.DirectRelaType , HolderTypeEnum.direct , "confirmscale" , e);
				putValue(fixKeys, sb , InvRelaTypeEnum.DirectRelaType , HolderTypeEnum.little , "minconfirmscale" , e);
			}
			
			else if (e.getString("invrelatype").equals(InvRelaTypeEnum.MultiRelaType.getType())) {
				putValue(fixKeys, sb , InvRelaTypeEnum.MultiRelaType , HolderTypeEnum.equivalentMulti , "confirmscale", e);
				putValue(fixKeys, sb , InvRelaTypeEnum.MultiRelaType , HolderTypeEnum.littleMulti , "minconfirmscale" , e);
			}
			else if (e.getString("invrelatype").equals(InvRelaTypeEnum.MinRelaType.getType())) {
				putValue(fixKeys, sb , InvRelaTypeEnum.MinRelaType , HolderTypeEnum.little , "minconfirmscale" ,  e);
			}
			
			else if (e.getString("invrelatype").equals(InvRelaTypeEnum.SameLevelRelaType.getType())) {
				putValue(fixKeys, sb , InvRelaTypeEnum.SameLevelRelaType , HolderTypeEnum.little , "minconfirmscale",  e);
			}
			
			// 自定义关联关系1
			else if (e.getString("invrelatype").equals(InvRelaTypeEnum.CustomRelaType1.getType())) {
				putValue(fixKeys, sb , InvRelaTypeEnum.CustomRelaType1 , HolderTypeEnum.little , "minconfirmscale"  , e);
			}
			
			// 自定义关联关系2
			else if (e.getString("invrelatype").equals(InvRelaTypeEnum.CustomRelaType2.getType())) {
				putValue(fixKeys, sb , InvRelaTypeEnum.CustomRelaType2 , HolderTypeEnum.little , "minconfirmscale"  , e);
			}
			
			// 自定义关联关系3
			else if (e.getString("invrelatype").equals(InvRelaTypeEnum.CustomRelaType3.getType())) {
				putValue(fixKeys, sb , InvRelaTypeEnum.CustomRelaType3 , HolderTypeEnum.little , "minconfirmscale"  , e);
			}
			
			// Resets the row part so the next row's key does not carry this row's values.
			fixKeys.setLength(0);
		});
		
		// A formula whose key has no entry is filled with null.
		formulas.forEach(e -> e.fillBack((kvMap.get(e.getKey()))));
	}
	
	/**
	 * Builds the key as type#holder#fixKeys and stores the field divided by 100. For example,
	 * scenario S1, year Y1, period P1, shareholder A and investee B with confirmscale 60 give
	 * "<type>#<holder>#S1#Y1#P1#A#B" mapped to 0.6.
	 */
	private void putValue(StringBuilder fixKeys , StringBuilder sb, InvRelaTypeEnum relaType , HolderTypeEnum numbType , String rateField , DynamicObject e) {
		sb.append(relaType.getType()).append('#').append(numbType.getNumber()).append('#').append(fixKeys);
		String key = sb.toString();
		kvMap.put(key, e.getBigDecimal(rateField).divide(new BigDecimal(100)));
		sb.setLength(0);
	}

	@Override
	protected void initFormula() {
		originalFormulas.forEach(f-> {
			if (f.hasException() || f.getParamList().size() == 7) {
				return;
			}
			f.setException(new InvalidParamException(String.format(
					ResManager.loadKDString("公式[%1$s]需要%2$d个参数，只提供了%3$d个.", "EspCalculate_1", "fi-bcm-business", new Object[0]),
					f.toString(), 7, f.getParamList().size())));
		});
	}
}
