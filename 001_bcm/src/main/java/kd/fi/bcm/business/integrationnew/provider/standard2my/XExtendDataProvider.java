/*
 * Loads rows from an extension table of the standard data model for the entity, currency, year and
 * period chosen in the integration context. The constructor reads the scheme's extension table
 * name and prefixes it with T_DS_. doLoadData maps each context member through
 * singleMapModel.getSrc, falls back to the member itself when a "*" mapping exists, and otherwise
 * stops the load. It then selects the ID columns plus one F-prefixed column for each of the
 * scheme's base entries. Each result row becomes a StdMdRow keyed by column name without the
 * leading F.
 */
package kd.fi.bcm.business.integrationnew.provider.standard2my;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.data.DimensionMsgCache;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.provider.AbstractDataProvider;
import kd.fi.bcm.business.integrationnew.util.SingleMapModel;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * 多维模型的 标准数据模型 扩展报表格式
 */
public class XExtendDataProvider extends AbstractDataProvider {

	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(XExtendDataProvider.class);

	private String table_number;

	private SingleMapModel singleMapModel;

	private DimensionMsgCache dim;

	/**
	 * A "*" source mapping lets an unmapped context member pass through unchanged.
	 */
	private static final String ALL = "*";

	public XExtendDataProvider(IIntegrateContext ctx) {
		super(ctx);
		DynamicObject schemeDy = BusinessDataServiceHelper.loadSingleFromCache(this._ctx.getSchema().p1,
				"bcm_isscheme", "extendsmodel, extendstable");
		// Example: an extendstable of "ABC" gives "T_DS_ABC", which is used both as the FROM table
		// and as the query's data-set name.
		this.table_number = "T_DS_".concat(schemeDy.getString("extendstable"));
		log.info("XExtendDataProvider--table_number:" + table_number);
		dim = new DimensionMsgCache(this._ctx.getModel().p1);
		this.singleMapModel = new SingleMapModel(this._ctx);
	}

	@Override
	protected IDataSet<IRow> doLoadData() {
		this.singleMapModel.buildTar(dim.getDimId(DimTypesEnum.ENTITY.getNumber()));
		this.singleMapModel.buildTar(dim.getDimId(DimTypesEnum.CURRENCY.getNumber()));
		this.singleMapModel.buildTar(dim.getDimId(DimTypesEnum.YEAR.getNumber()));
		this.singleMapModel.buildTar(dim.getDimId(DimTypesEnum.PERIOD.getNumber()));

		Pair<Long, String> orgPair = this.singleMapModel.getSrc(DimTypesEnum.ENTITY.getNumber(),
				this._ctx.getOrg().p2);
		Pair<Long, String> curPair = this.singleMapModel.getSrc(DimTypesEnum.CURRENCY.getNumber(),
				this._ctx.getCurrency().p2);
		Pair<Long, String> fyPair = this.singleMapModel.getSrc(DimTypesEnum.YEAR.getNumber(),
				this._ctx.getFy().p2);
		Pair<Long, String> periodPair = this.singleMapModel.getSrc(DimTypesEnum.PERIOD.getNumber(),
				this._ctx.getPeriod().p2);

		// Each missing mapping is either replaced here or stops the load, so all four pairs are
		// non-null when p2 is read for the SQL parameters.
		orgPair = validateAndSetPair(DimTypesEnum.ENTITY, orgPair, this._ctx.getOrg().p2);
		curPair = validateAndSetPair(DimTypesEnum.CURRENCY, curPair, this._ctx.getCurrency().p2);
		fyPair = validateAndSetPair(DimTypesEnum.YEAR, fyPair, this._ctx.getFy().p2);
		periodPair = validateAndSetPair(DimTypesEnum.PERIOD, periodPair, this._ctx.getPeriod().p2);

		// 执行sql
		String sql = getSql();
		// The order matches the WHERE clause (entity, year, period, currency), even though
		// currency was resolved second.
		Object[] params = new Object[]{orgPair.p2, fyPair.p2, periodPair.p2, curPair.p2};
		return buildResultSet(sql, params);
	}

	/**
	 * A pair that was found is returned as is. For a missing pair, a "*" mapping for the dimension
	 * yields Pair(0L, member), so the query filters on the context member itself. With no wildcard
	 * either, a KDBizException names the dimension and the member.
	 */
	private Pair<Long, String> validateAndSetPair(DimTypesEnum dim, Pair<Long, String> pair, String member) {

		if (pair == null) {
			if (singleMapModel.getSrc(dim.getNumber(), ALL) != null) {
				pair = Pair.onePair(0L, member);
			} else {
				pair = null;
			}

			if (pair == null) {
				throw new KDBizException(String.format(ResManager.loadKDString(
						"集成选择的%1$s[%2$s]没有维护在维度成员映射中。", "StandardMultiDataProvider_5", "fi-bcm-business"),
						dim.getName(), member));
			}

		}
		return pair;
	}

	/**
	 * Example: base entry numbers A and B give "SELECT FID, FSSID, FSOID,FA,FB FROM T_DS_x WHERE
	 * ...", with the trailing comma cut by substring. With no base entries, only the three fixed
	 * columns are selected. Column order follows the value order of the loaded map.
	 */
	private String getSql() {

		Map<Object, DynamicObject> baseentlist = BusinessDataServiceHelper.loadFromCache("bcm_isbaseentlist", "number",
				new QFilter("scheme", "=", this._ctx.getSchema().p1).toArray());

		StringBuilder selector = new StringBuilder();
		selector.append("FID, FSSID, FSOID,");
		baseentlist.values().forEach(entry -> {
			selector.append("F").append(entry.getString("number")).append(",");
		});

		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ").append(selector.substring(0, selector.length() - 1)).append(" FROM ").append(table_number);
		sql.append(" WHERE ").append("FEntity = ? AND FYear = ? AND FPeriod = ? AND FCurrency = ?;");
		return sql.toString();
	}

	/**
	 * Each key is the column name with its first character dropped, so FSSID becomes SSID and FA
	 * becomes A. Values that are null or have empty text are left out, so a reader of the row gets
	 * null for them. Try-with-resources closes the DataSet even if iteration throws.
	 */
	private StdMdDataSet buildResultSet(String sql, Object[] params) {
		StdMdDataSet rowSet = new StdMdDataSet();
		try (DataSet dataSet = DB.queryDataSet(table_number, BCMConstant.DBROUTE, sql, params);) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				StdMdRow mdRow = new StdMdRow();
				for (Field field : dataSet.getRowMeta().getFields()) {
					Object v = row.get(field.getName());
					if (v != null && StringUtils.isNotEmpty(v.toString())) {
						mdRow.put(field.getName().substring(1), v);
					}
				}
				rowSet.addRow(mdRow);
			}
			return rowSet;
		}

	}

}
