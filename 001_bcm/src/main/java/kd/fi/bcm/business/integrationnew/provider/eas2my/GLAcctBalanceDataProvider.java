/*
 * Reads ledger account balances for one source set and balance type, taking the table from the
 * system version and filtering by the resolved organisation, period, currency and account scopes.
 * It then looks up currency and organisation numbers for the soid values in the balance rows and
 * joins them in. The result holds each dimension under its scope's mapped column, plus one column
 * per matched change-type member number. Only mapped rows with exactly two source items take part.
 */
package kd.fi.bcm.business.integrationnew.provider.eas2my;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * description: c 会计系统_总账余额 导入 数据提供
 *
 */
public class GLAcctBalanceDataProvider extends AbstractGLBalanceDataProvider {

	public GLAcctBalanceDataProvider(IIntegrateContext ctx) {
		super(ctx);
	}

	/**
	 * Version 800 reads ds_accountbalance; any other value, including none, reads
	 * ds_accountbalance_5l.
	 */
	private String getAccountBalance(){
		if("800".equals(_ctx.getCustomParam(SYSTEM_VERSION))){
			return "ds_accountbalance";
		}else{
			return "ds_accountbalance_5l";
		}
	}

	@Override
	protected DataSet queryDataSet() {
		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("ssid", "=", _ctx.getCustomParam(SYSTEM_SSID)));
		builder.add(new QFilter("baltype", "=", _ctx.getCustomParam(BAL_TYPE).toString()));
		// Each add call throws if its scope is missing; organisation and currency filter on soid
		// values, while period and account filter on member numbers.
		DimensionScope dimOrgScope = addOrgFilter(builder);
		DimensionScope dimPeriodScope = addPeriodFilter(builder);
		DimensionScope dimCurrencyScope = addCurrencyFilter(builder);
		DimensionScope dimAccountScope = addAccountFilter(builder);
		List<String> selectors = new ArrayList<>();
		selectors.add("account");
		selectors.add("currency as currencyid");
		selectors.add("orgunit as orgunitid");
		selectors.add("period");
		// Change-type member numbers are used as column names of the balance table, so each
		// matched change type adds one selected column; with no change-type scope, none is added.
		DimensionScope dimChangeTypeScope = dimensionScopeMap.get("ds_changetype");
		Set<String> srcchangettypes = null;
		if (Objects.nonNull(dimChangeTypeScope)) {
			srcchangettypes = dimChangeTypeScope.result;
		}else{
			srcchangettypes = new HashSet<>();
		}

		selectors.addAll(srcchangettypes);

		IntegrationUtil.debugSql(log, getAccountBalance(), builder, selectors);

		DataSet ds = QueryServiceHelper.queryDataSet(getAlgoKey(), getAccountBalance(), String.join(",", selectors), builder.toArray(), null);
		builder.clear();
		builder.add(new QFilter("ssid", "=", _ctx.getCustomParam(SYSTEM_SSID)));
		// Maps the matched currency numbers back to their soid values so the balance rows'
		// currency ids can be joined to numbers; the organisation query below does the same.
		builder.add("number", "in", dimCurrencyScope.result);
		List<String> currencySelectors = new ArrayList<>();
		currencySelectors.add("soid as currencySoid");
		currencySelectors.add("number as currencyNum");
		DataSet currencyDs = QueryServiceHelper.queryDataSet(getAlgoKey(),"ds_currency", String.join(",", currencySelectors), builder.toArray(), null);
		builder.clear();
		builder.add(new QFilter("ssid", "=", _ctx.getCustomParam(SYSTEM_SSID)));
		builder.add("number", "in", dimOrgScope.result);
		List<String> orgunitSelectors = new ArrayList<>();
		orgunitSelectors.add("soid as orgunitSoid");
		orgunitSelectors.add("number as orgunitNum");
		DataSet orgunitDs = QueryServiceHelper.queryDataSet(getAlgoKey(),"ds_orgunit", String.join(",", orgunitSelectors), builder.toArray(), null);
		List<String> actCnySelectors = new ArrayList<>();
		actCnySelectors.add("account");
		actCnySelectors.add("currencyid");
		actCnySelectors.add("orgunitid");
		actCnySelectors.add("period");
		actCnySelectors.addAll(srcchangettypes);
		actCnySelectors.add("currencySoid");
		actCnySelectors.add("currencyNum");
		List<String> allSelectors = new ArrayList<>();
		// Final columns are renamed to each scope's field, so rows come out keyed by the mapped
		// column names.
		allSelectors.add("currencyNum as "+dimCurrencyScope.field);
		allSelectors.add("orgunitNum as "+dimOrgScope.field);
		allSelectors.add("account as "+dimAccountScope.field);
		allSelectors.add("period as "+dimPeriodScope.field);
		allSelectors.addAll(srcchangettypes);
		// Joins currency on its soid, then organisation on its soid, keeping numbers in place of
		// ids.
		DataSet resultDs = ds.join(currencyDs)
				.on("currencyid", "currencySoid")
				.select(actCnySelectors.toArray(new String[0]))
				.finish()
				.join(orgunitDs)
				.on("orgunitid", "orgunitSoid")
				.select(allSelectors.toArray(new String[0]))
				.finish()
				;
		return resultDs;
	}

	private DimensionScope addAccountFilter(QFBuilder builder) {
		DimensionScope dimAccountScope = dimensionScopeMap.get("ds_account");

		checkIfNull(dimAccountScope, "ds_account");
		builder.add(dimAccountScope.getNumberQFilter());
		return dimAccountScope;
	}

	private DimensionScope addCurrencyFilter(QFBuilder builder) {
		DimensionScope dimCurrencyScope = dimensionScopeMap.get("ds_currency");

		checkIfNull(dimCurrencyScope, "ds_currency");
		builder.add(dimCurrencyScope.getQFilter());
		return dimCurrencyScope;
	}

	private DimensionScope addPeriodFilter(QFBuilder builder) {
		DimensionScope dimPeriodScope = dimensionScopeMap.get("ds_period");
		checkIfNull(dimPeriodScope, "ds_period");
		builder.add(dimPeriodScope.getNumberQFilter());
		return dimPeriodScope;
	}

	private DimensionScope addOrgFilter(QFBuilder builder) {
		DimensionScope dimOrgScope = dimensionScopeMap.get("ds_orgunit");

		checkIfNull(dimOrgScope, "ds_orgunit");
		builder.add(dimOrgScope.getQFilter());
		return dimOrgScope;
	}

	@Override
	protected List<MappedGroup> getMappedGroup() {
		List<MappedGroup> combineMappedGroup = _ctx.getCombineMappedGroup();
		List<MappedGroup> result = new ArrayList<>();
		if (Objects.isNull(combineMappedGroup) || combineMappedGroup.size() <= 0) {
			return result;
		}
		combineMappedGroup.forEach(group -> {
			MappedGroup gtemp = new MappedGroup();
			group.forEach(row -> {
				if (row.getSrcMapped().size() == 2) {
					gtemp.addMappedRow(row);
				}
			});
			if (gtemp.rowSize() > 0) {
				result.add(gtemp);
			}
		});
		return result;
	}

}
