/*
 * Builds a SheetTabModel for one tab by reading a single bcm_invlimsheetentity row by report id;
 * SheetCacheService.queryAndCache calls it and then caches the result. Only REPORT tabs are
 * queried. Other tab types, or an id with no matching row, still produce a model, but its model
 * id, status, name and spreadsheet content are all null.
 */
package kd.fi.bcm.formplugin.invest.multi;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * @Description bcm_invlimsheetentity 数据查询
 **/
public class SheetDataProvider {
	public static final String SPREADJSON = "spreadjson";
	public static final String DATA = "data";

	/**
	 * load: 分析表，模型，整个模型（作用域）缓存起来 <br/>
	 */
	public SheetTabModel query4Cache(SheetTabInfo tab, IPageCache cache) {

		SheetTabModel item = new SheetTabModel(tab.getTabKey(), cache);

		String spreadSerial = null;
		String spreadJson = null;
		String modelid = null;
		String status = null;
		String name = null;
		// Non-report tabs skip the query, so every value passed to the model below stays null.
		if (SheetModelTypeEnum.REPORT == tab.getModelType()) {
			try (DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_invlimsheetentity", "spreadjson,data,model,from,name", new QFilter("id", "=",
					ConvertUtil.convertObjToLong(tab.getReportId())).toArray(), null)) {
				// Only the first row is read, so a second row with the same id would be ignored.
				if (ds.hasNext()) {
					Row row = ds.next();
					spreadSerial = row.getString(DATA);
					spreadJson = row.getString(SPREADJSON);
					modelid = row.getString("model");
					status = row.getString("from");
					name = row.getString("name");
					// The serialized data column is parsed into a SpreadManager, and
					// dealSpreadJson uses it to rework the spreadjson text before it reaches the
					// model.
					SpreadManager sm = JsonSerializerUtil.toSpreadManager(spreadSerial);
					spreadJson = TempFormulaUtil.dealSpreadJson(sm, spreadJson);
				}
			}

		}
		item.setModelid(modelid);
		item.setStatus(status);
		item.setName(name);
		// Both strings go to the model even when null, so callers always get a model back.
		item.initReportTabModel(spreadJson, spreadSerial, true);
		return item;
	}
}
