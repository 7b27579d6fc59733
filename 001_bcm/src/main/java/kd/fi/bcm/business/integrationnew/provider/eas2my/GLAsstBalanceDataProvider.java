/*
 * Builds the assist-balance dataset by querying one balance table and joining it with the currency
 * and organisation tables, so that internal ids become numbers. The balance query is filtered by
 * the context's SYSTEM_SSID and BalType parameters and by the org, period, currency and account
 * dimension scopes. Any change-type scope adds its own columns. The two joins then rename the
 * remaining columns to each scope's field name. getMappedGroup passes on only those mapped rows
 * whose source side does not have exactly two dimensions.
 */
package kd.fi.bcm.business.integrationnew.provider.eas2my;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * @description: 总账核算项目余额 数据提供
 */
public class GLAsstBalanceDataProvider extends AbstractGLBalanceDataProvider {

	public GLAsstBalanceDataProvider(IIntegrateContext ctx) {
		super(ctx);
	}

	/**
	 * Picks the source balance table: "ds_assistbalance" when the SYSTEM_VERSION parameter equals
	 * "800", otherwise "ds_assistbalance_5f".
	 */
	private String getAsstBalance() {
		if ("800".equals(_ctx.getCustomParam("SYSTEM_VERSION"))) {
			return "ds_assistbalance";
		} else {
			return "ds_assistbalance_5f";
		}
	}

	@Override
	protected DataSet queryDataSet() {

		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("ssid", QCP.equals, _ctx.getCustomParam("SYSTEM_SSID")));
		builder.add(new QFilter("baltype", QCP.equals, _ctx.getCustomParam("BalType").toString()));

		// 获得querDs指定的维度
		DimensionScope dimOrgScope = this.addOrgFilter(builder);
		DimensionScope dimPeriodScope = this.addPeriodFilter(builder);
		DimensionScope dimCurrencyScope = this.addCurrencyFilter(builder);
		DimensionScope dimAccountScope = this.addAccountFilter(builder);

		List<String> selectors = new ArrayList<>();
		selectors.add("account");// 科目
		selectors.add("currency as currencyid");// 币别
		selectors.add("orgunit as orgunitid");// 公司
		selectors.add("period");// 期间
		selectors.add("assistgrpid");// 核算项目组合

		// The change-type scope is optional; without it no change-type columns are selected or
		// carried through the joins. Its result entries are used directly as column names.
		DimensionScope dimChangeTypeScope = dimensionScopeMap.get("ds_changetype");
		Set<String> srcchangettypes = null;
		if (dimChangeTypeScope != null) {
			srcchangettypes = dimChangeTypeScope.result;
		} else {
			srcchangettypes = new HashSet<>();
		}
		selectors.addAll(srcchangettypes);

		IntegrationUtil.debugSql(log, this.getAsstBalance(), builder, selectors);

		DataSet ds = QueryServiceHelper.queryDataSet(getAlgoKey(), this.getAsstBalance(),
				String.join(",", selectors), builder.toArray(), null);// 余额表

		// The builder is cleared and reused, so the balance filters must not leak into the
		// currency lookup; only ssid and the currency numbers in the scope apply.
		builder.clear();
		builder.add(new QFilter("ssid", QCP.equals, _ctx.getCustomParam("SYSTEM_SSID")));
		builder.add("number", QCP.in, dimCurrencyScope.result);

		List<String> currencySelectors = new ArrayList<>();
		currencySelectors.add("soid as currencySoid");
		currencySelectors.add("number as currencyNum");
		DataSet currencyDs = QueryServiceHelper.queryDataSet(getAlgoKey(), "ds_currency",
				String.join(",", currencySelectors), builder.toArray(), null);// 币别根表

		// The same reset is repeated for the organisation lookup, which is limited to the org
		// numbers in the org scope.
		builder.clear();
		builder.add(new QFilter("ssid", QCP.equals, _ctx.getCustomParam("SYSTEM_SSID")));
		builder.add("number", QCP.in, dimOrgScope.result);

		List<String> orgunitSelectors = new ArrayList<>();
		orgunitSelectors.add("soid as orgunitSoid");
		orgunitSelectors.add("number as orgunitNum");
		DataSet orgunitDs = QueryServiceHelper.queryDataSet(getAlgoKey(), "ds_orgunit",
				String.join(",", orgunitSelectors), builder.toArray(), null);// 组织根表

		/// 对三张表进行Join-----------------------------
		List<String> actCnySelectors = new ArrayList<>();
		actCnySelectors.add("account");
		actCnySelectors.add("currencyid");
		actCnySelectors.add("orgunitid");
		actCnySelectors.add("period");
		actCnySelectors.add("assistgrpid");
		actCnySelectors.add("currencySoid");
		actCnySelectors.add("currencyNum");
		actCnySelectors.addAll(srcchangettypes);

		List<String> allSelectors = new ArrayList<>();//设置最终需要的根表字段及使用的维度
		allSelectors.add("currencyNum as " + dimCurrencyScope.field);
		allSelectors.add("orgunitNum as " + dimOrgScope.field);
		allSelectors.add("account as " + dimAccountScope.field);
		allSelectors.add("period as " + dimPeriodScope.field);
		allSelectors.add("assistgrpid");
		allSelectors.addAll(srcchangettypes);

		// The first join matches the balance row's currencyid to currencySoid and keeps
		// actCnySelectors. The second join matches orgunitid to orgunitSoid and emits
		// allSelectors, where currency, org, account and period are renamed to the scope fields.
		DataSet resultDs = ds.join(currencyDs).on("currencyid", "currencySoid")
			.select(actCnySelectors.toArray(new String[0])).finish().join(orgunitDs).on("orgunitid", "orgunitSoid")
			.select(allSelectors.toArray(new String[0])).finish();

		return resultDs;

	}

	/**
	 * Account and period use the scope's number filter, while currency and org below use its plain
	 * filter. Each helper passes the scope to checkIfNull under its key before touching it.
	 */
	private DimensionScope addAccountFilter(QFBuilder builder) {
		DimensionScope dimAccountScope = this.dimensionScopeMap.get("ds_account");
		checkIfNull(dimAccountScope, "ds_account");
		builder.add(dimAccountScope.getNumberQFilter());
		return dimAccountScope;
	}

	private DimensionScope addCurrencyFilter(QFBuilder builder) {
		DimensionScope dimCurrencyScope = this.dimensionScopeMap.get("ds_currency");
		checkIfNull(dimCurrencyScope, "ds_currency");
		builder.add(dimCurrencyScope.getQFilter());
		return dimCurrencyScope;
	}

	private DimensionScope addPeriodFilter(QFBuilder builder) {
		DimensionScope dimPeriodScope = this.dimensionScopeMap.get("ds_period");
		checkIfNull(dimPeriodScope, "ds_period");
		builder.add(dimPeriodScope.getNumberQFilter());
		return dimPeriodScope;
	}

	private DimensionScope addOrgFilter(QFBuilder builder) {
		DimensionScope dimOrgScope = this.dimensionScopeMap.get("ds_orgunit");
		checkIfNull(dimOrgScope, "ds_orgunit");
		builder.add(dimOrgScope.getQFilter());
		return dimOrgScope;
	}

	/**
	 * Returns an empty list when the context has no combined groups. Any group left with no rows
	 * after the filter is dropped rather than returned empty.
	 */
	@Override
	protected List<MappedGroup> getMappedGroup() {

		List<MappedGroup> combineMappedGroup = this._ctx.getCombineMappedGroup();
		List<MappedGroup> result = new ArrayList<>();
		if (combineMappedGroup != null && combineMappedGroup.size() > 0) {
			combineMappedGroup.forEach(group -> {
				MappedGroup gtemp = new MappedGroup();
				group.forEach(row -> {
					if (row.getSrcMapped().size() != 2) {// 只保留源头维度数量不为2的映射行
						gtemp.addMappedRow(row);
					}
				});
				if (gtemp.rowSize() > 0) {
					result.add(gtemp);
				}
			});
		}

		return result;
	}

}
