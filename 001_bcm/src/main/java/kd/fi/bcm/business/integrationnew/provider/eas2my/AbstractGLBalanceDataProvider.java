/*
 * Turns the context's head members (organisation, currency, fiscal year with period) and the
 * source side of each mapped row from getMappedGroup into one DimensionScope per source entity,
 * then resolves every scope against its entity within the source set before any balance is read.
 * doLoadData runs the subclass's queryDataSet, which reads those resolved scopes, and copies each
 * result row into a GLBalanceDataSetImpl as a column-to-value map. beforeLoadData must run first,
 * and the scope map is dropped once loading ends.
 */
package kd.fi.bcm.business.integrationnew.provider.eas2my;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integration.IntegrationServiceHelper;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedMembItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;
import kd.fi.bcm.business.integrationnew.provider.AbstractDataProvider;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.enums.integration.MapScopeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * description: 会计系统_总账余额 导入 数据提供抽象类
 *
 */
public abstract class AbstractGLBalanceDataProvider extends AbstractDataProvider {
	/**
	 * Custom-parameter keys for the source system version, the source set id matched against each
	 * table's ssid column, and the balance type.
	 */
	public static final String SYSTEM_VERSION = "SYSTEM_VERSION";
	public static final String SYSTEM_SSID = "SYSTEM_SSID";
	public static final String BAL_TYPE = "BalType";
	protected static WatchLogger log;
	/**
	 * Maps a source entity name to its scope; built in beforeLoadData and set to null when
	 * doLoadData ends.
	 */
	protected Map<String, DimensionScope> dimensionScopeMap;

	public AbstractGLBalanceDataProvider(IIntegrateContext ctx) {
		super(ctx);
		log = BcmLogFactory.getWatchLogInstance(IntegrationServiceHelper.class);
	}

	@Override
	protected void beforeLoadData() {
		super.beforeLoadData();
		dimensionScopeMap = new HashMap<>();
		initDimensionScope();

	}

	@Override
	protected IDataSet<IRow> doLoadData() {
		GLBalanceDataSetImpl dataSet = new GLBalanceDataSetImpl();
		// The map is empty when getMappedGroup gave no groups, and then nothing is queried.
		if (dimensionScopeMap.size() <= 0) {
			return dataSet;
		}

		try (DataSet queryAccountDataSet = queryDataSet()) {
			trans2DataSet(dataSet, queryAccountDataSet);
		} catch (Exception e) {
			log.error(e);
			throw new RuntimeException(e);
		} finally {
			// Cleared even on failure, so a second load without beforeLoadData fails on the size
			// check.
			dimensionScopeMap = null;
		}

		return dataSet;
	}

	private void trans2DataSet(GLBalanceDataSetImpl dataSet, DataSet queryDataSet) {
		RowMeta rowMeta = queryDataSet.getRowMeta();
		Field[] fields = rowMeta.getFields();
		Iterator<Row> iterator = queryDataSet.iterator();

		// Every query row is added through newRow on the one element taken from the data set's own
		// iterator.
		GLBalanceRowImpl row = (GLBalanceRowImpl) dataSet.iterator().next();
		while (iterator.hasNext()) {
			Row next = iterator.next();
			Map<String, Object> fieldsMap = new HashMap<>(fields.length);
			for (Field field : fields) {
				String fieldName = field.getName();
				fieldsMap.put(fieldName, next.get(fieldName));
			}

			row.newRow(fieldsMap);

		}

	}

	/**
	 * Throws a localized error naming the dimension whose scope is missing.
	 */
	protected void checkIfNull(Object o, String value) {
		if (Objects.isNull(o)) {
			throw new RuntimeException(
					String.format(ResManager.loadKDString("成员映射中未映射%s: 不能为空", "AbstractGLBalanceDataProvider_0", "fi-bcm-business", new Object[0]), value));
		}
	}

	private void initDimensionScope() {
		List<MappedGroup> mappedGroup = getMappedGroup();

		if (mappedGroup.size() <= 0) {
			return;
		}
		initHeadScope();
		for (MappedGroup group : mappedGroup) {
			group.forEach(v -> handleCommon(v));
		}

		// Resolves each scope now, because getQFilter runs the member query and fills the number
		// filter and result sets that queryDataSet reads.
		dimensionScopeMap.values().forEach(v -> v.getQFilter());
	}

	protected abstract List<MappedGroup> getMappedGroup();

	private void initHeadScope() {
		Long orgId = _ctx.getOrg().p1;
		Long currencyId = _ctx.getCurrency().p1;
		Long scemeId = _ctx.getSchema().p1;
		long baseorgid = TreeStructureServiceHelper.getEntityBaseMemberId(orgId);
		//1. extract common-related mapped members.
		Map<Long, Set<String>> idNumbers = IntegrationUtil.queryCommonMemMapping(scemeId, baseorgid, currencyId, _ctx.getFy().p1, _ctx.getPeriod().p1);
		// Head members count as exact numbers for ds_orgunit and ds_currency.
		addHeadMem(baseorgid, idNumbers, "orgunit", "ds_orgunit");
		addHeadMem(currencyId, idNumbers, "currency", "ds_currency");
		handleHeadPeriod(idNumbers);
	}

	/**
	 * Adds the mapped fiscal year and period, joined as one period number, to the period scope.
	 */
	private void handleHeadPeriod(Map<Long, Set<String>> idNumbers) {
		DimensionScope dimensionScope = dimensionScopeMap.get("ds_period");
		Set<String> fyNumbers = idNumbers.get(_ctx.getFy().p1);
		Set<String> periodNumbers = idNumbers.get(_ctx.getPeriod().p1);
		if (Objects.isNull(periodNumbers) || Objects.isNull(fyNumbers)) {
			return;
		}

		if (Objects.isNull(dimensionScope)) {
			dimensionScope = new DimensionScope();
			dimensionScopeMap.put("ds_period", dimensionScope);
			dimensionScope.setEntityName("ds_period");
			dimensionScope.setField("period");
		}
		// Uses the first element of each set and pads a one-character period, so year number Y and
		// period 3 give Y03.
		String periodNum = periodNumbers.toArray(new String[0])[0];
		periodNum = periodNum.length() == 1 ? "0" + periodNum : periodNum;
		dimensionScope.equalSet.add(fyNumbers.toArray()[0] + "" + periodNum);

	}

	/**
	 * Adds the numbers mapped to the id, if there are any, as exact numbers of the named entity's
	 * scope, creating the scope with its column if needed; also used for currency.
	 */
	private void addHeadMem(Long orgId, Map<Long, Set<String>> idNumbers, String field, String entityNumb) {
		Set<String> orgNumbers = idNumbers.get(orgId);
		if (Objects.nonNull(orgNumbers)) {
			DimensionScope dimensionScope = dimensionScopeMap.get(entityNumb);
			if (Objects.isNull(dimensionScope)) {
				dimensionScope = new DimensionScope();
				dimensionScopeMap.put(entityNumb, dimensionScope);
				dimensionScope.setEntityName(entityNumb);
				dimensionScope.setField(field);
			}
			dimensionScope.equalSet.addAll(orgNumbers);
		}
	}

	/**
	 * Each source item goes to the scope of its mapped entity, created on first use with the
	 * mapped key as its column, so one entity's items from all rows share a scope.
	 */
	private void handleCommon(MappedRow row) {
		Iterator<Map.Entry<String, MappedSourceItem>> srcMappediterator = row.srcMappediterator();
		while (srcMappediterator.hasNext()) {
			Map.Entry<String, MappedSourceItem> next = srcMappediterator.next();
			MappedSourceItem sourceItem = next.getValue();
			MappedDimItem mappedDim = sourceItem.getMappedDim();
			String entityNumb = mappedDim.getEntityNumb();
			DimensionScope dimensionScope = dimensionScopeMap.get(entityNumb);
			if (Objects.isNull(dimensionScope)) {
				dimensionScope = new DimensionScope();
				dimensionScopeMap.put(entityNumb, dimensionScope);
				dimensionScope.setEntityName(entityNumb);
				dimensionScope.setField(mappedDim.getMappedKey());
			}

			dimensionScope.addFilterNumber(sourceItem);

		}
	}

	/**
	 * The algorithm key passed to the query service is the concrete class name.
	 */
	protected String getAlgoKey() {
		return getClass().getName();
	}

	/**
	 * Runs the balance query after all scopes are resolved; doLoadData closes the result.
	 */
	protected abstract DataSet queryDataSet();

	/**
	 * Collects one entity's selected source numbers by exact value, list, range or prefix, and
	 * resolves them into filters on its column, one by soid and one by number.
	 */
	protected class DimensionScope {
		protected Set<String> equalSet;
		protected Set<String> inSet;
		protected Set<String> betweenSet;
		protected Set<String> likeSet;
		protected String entityName;
		protected String field;
		protected QFilter filter;
		protected QFilter numberFilter;
		protected Set<String> idResult;
		protected Set<String> result;

		public DimensionScope() {
			equalSet = new HashSet<>();
			inSet = new HashSet<>();
			betweenSet = new HashSet<>();
			likeSet = new HashSet<>();
			entityName = "";
			field = "";
			idResult = new HashSet<>();
			result = new HashSet<>();
		}

		public QFilter getNumberQFilter() {
			return numberFilter;
		}

		/**
		 * Built once and cached, so numbers added later are ignored.
		 */
		public QFilter getQFilter() {
			if (filter == null) {
				QFBuilder qfBuilder = new QFBuilder();
				qfBuilder.add("ssid", "=", _ctx.getCustomParam(SYSTEM_SSID));

				// Starts always false and ORs each rule on, so a scope with no numbers matches no
				// member.
				QFilter betweenFilter = QFilter.of("1<>1");
				// Exact numbers join the list, so handleQueryResult treats them as list members.
				inSet.addAll(equalSet);
				if (inSet.size() > 0) {
					betweenFilter.or(new QFilter("number", "in", inSet));
				}
				String small = null;
				String big = null;
				String tmp = null;
				for (String s : betweenSet) {
					// Ranges are stored as lower:upper, and reversed bounds are swapped, so
					// 200:100 becomes 100 to 200, compared as strings.
					String[] arr = s.split(String.valueOf(':'));
					small = arr[0];
					big = arr[1];
					if (small.compareTo(big) > 0) {
						tmp = small;
						small = big;
						big = tmp;
					}
					betweenFilter.or(new QFilter("number", ">=", small).and("number", "<=", big));
				}
				for (String s : likeSet) {
					betweenFilter.or("number", "like", s + "%");
				}

				qfBuilder.add(betweenFilter);

				try (DataSet query = QueryServiceHelper.queryDataSet(getClass().getName(), entityName, "soid, number", qfBuilder.toArray(), null)) {

					query.forEach(dataRow -> {
						handleQueryResult(dataRow, result, idResult, inSet, betweenSet, likeSet);
					});

				}
				// filter holds the matched soid values and numberFilter the matched numbers; a
				// subclass picks the one its balance column holds.
				filter = new QFilter(field, "in", idResult);
				this.numberFilter = new QFilter(field, "in", result);
			}
			return filter;

		}

		private void handleQueryResult(Row row, Set<String> result, Set<String> idResult, Set<String> inSet, Set<String> betweenSet, Set<String> likeSet) {
			String number = row.getString("number");

			// Without ranges the query is already exact, so every row is kept.
			if (betweenSet.size() <= 0) {
				idResult.add(row.getString("soid"));
				result.add(number);
				return;
			}

			if (inSet.contains(number)) {
				idResult.add(row.getString("soid"));
				result.add(number);
				return;
			}
			for (String temp : likeSet) {
				if (number.startsWith(temp)) {
					idResult.add(row.getString("soid"));
					result.add(number);
					return;
				}
			}
			String small = null;
			String big = null;
			String tmp = null;
			for (String temp : betweenSet) {
				String[] arr = temp.split(String.valueOf(':'));
				small = arr[0];
				big = arr[1];
				if (small.compareTo(big) > 0) {
					tmp = small;
					small = big;
					big = tmp;
				}
				if (small.compareTo(number) <= 0 && big.compareTo(number) >= 0) {
					// The string range also admits deeper members: for 1001:1002, 1001.01 sorts
					// between the bounds but has two dot-separated parts against one, so it is
					// dropped.
					if (small.split("\\.").length == number.split("\\.").length) {
						idResult.add(row.getString("soid"));
						result.add(number);
					}
				}
			}

		}

		public void setEntityName(String entityName) {
			this.entityName = entityName;
		}

		public void setField(String field) {
			this.field = field;
		}

		/**
		 * The scope index picks the set: one exact number, a range from the first to the last
		 * sorted scope item, all scope item numbers as a list, or a prefix; other scopes add
		 * nothing.
		 */
		public void addFilterNumber(MappedSourceItem sourceItem) {
			MapScopeEnum sc = MapScopeEnum.getEnumByindex(sourceItem.getScope());
			switch (sc) {
				case EQUALS:
					equalSet.add(sourceItem.getNumber());
					break;
				case RANGE:
					SortedSet<MappedSourceItem> scopeItems = sourceItem.getScopeSourceItems();
					betweenSet.add(scopeItems.first().getNumber() + ':' + scopeItems.last().getNumber());
					break;
				case INCLUDE:
					inSet.addAll(sourceItem.getScopeSourceItems().stream().map(MappedMembItem::getNumber).collect(Collectors.toSet()));
					break;
				case LIKE:
					likeSet.add(sourceItem.getNumber());
					break;
				default:
					break;
			}
		}

	}
}
