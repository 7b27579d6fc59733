/*
 * Starts a report calculation or a merge recalculation for one model, scenario, year, period and
 * entity taken from a view's dimension-to-member map, and can open a modal progress form. Both run
 * methods build their FixedItem through getFixedItem and hand it to MergeControlHelper. They then
 * turn the ResultBox into a tip on failure or a success notice.
 */
package kd.fi.bcm.formplugin.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.serviceHelper.MergeControlHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.model.ResultBox;

/**
 * 智能合并重算工具
 */
public class MergeUtil {

	/**
	 * 打开实时计算进度表
	 *
	 * @param ctx  执行上下文（需要自己组装）
	 * @param view 当前表头视图
	 */
	public static void showMergeProgress(ExecuteContext ctx, IFormView view) {
		// Only the ids of model, scenario, year and period are passed to bcm_showprogress; the
		// entity is not among the parameters.
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_showprogress");
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setCustomParam("KEY_MODEL_ID", ctx.getModel().id);
		param.setCustomParam("scenario", ctx.getScenario().id);
		param.setCustomParam("year", ctx.getFy().id);
		param.setCustomParam("period", ctx.getPeriod().id);
		view.showForm(param);
	}


	/**
	 * 合并重算的方法
	 *
	 * @param modelId              模型id
	 * @param dimNumber2MembNumber 当前视图尾部信息
	 * @param view                 当前视图
	 */
	public static void calcAllMergeResult(Long modelId, Map<String, String> dimNumber2MembNumber, IFormView view) {
		// Success here only reports that the merge was started, as the notice tells users to
		// refresh later or check the merge view for the result.
		ResultBox result = MergeControlHelper.execMerge(getFixedItem(modelId, dimNumber2MembNumber), null);
		if (result.isNotSuccess()) {
			view.showTipNotification(result.getMessageText());
		} else {
			view.showSuccessNotification(ResManager.loadKDString("智能合并执行中，稍后可以通过刷新查看数据或者前往智能合并查看执行结果。",
					"MergeUtil_3", "fi-bcm-formplugin"), Integer.valueOf(5000));
		}
	}

	/**
	 * 报表计算的方法
	 *
	 * @param modelId              模型id
	 * @param dimNumber2MembNumber 当前视图尾部信息
	 * @param view                 当前视图
	 */
	public static void calculateResult(Long modelId, Map<String, String> dimNumber2MembNumber, IFormView view) {
		// As with the merge, a successful result only means the calculation is running, and the
		// data shows after a refresh.
		ResultBox result = MergeControlHelper.execCalculate(getFixedItem(modelId, dimNumber2MembNumber), null);
		if (result.isNotSuccess()) {
			view.showTipNotification(result.getMessageText());
		} else {
			view.showSuccessNotification(ResManager.loadKDString("报表计算执行中，稍后可以通过刷新查看数据。",
					"MergeUtil_0", "fi-bcm-formplugin"), Integer.valueOf(5000));
		}
	}

	/**
	 * 根据单据的param组装FixedItem
	 *
	 * @return FixedItem
	 */
	private static FixedItem getFixedItem(Long modelId, Map<String, String> param) {
		// 组织编码可能带有前缀，取最后一个下划线之后的部分作为组织编码
		String orgNumber = param.get("entity");
		// Keys are case sensitive: the map must hold "entity" in lower case and "Scenario", "Year"
		// and "Period" capitalized, and a missing entity key fails at contains. For example
		// "g_x_1001" becomes "1001", and a number without an underscore is used unchanged.
		if (orgNumber.contains("_")) {
			orgNumber = orgNumber.substring(orgNumber.lastIndexOf("_") + 1);
		}
		DynamicObject org = QueryDimensionServiceHelper.getMemberMsgByNumber(modelId, orgNumber, "bcm_entitymembertree");
		DynamicObject scenario = QueryDimensionServiceHelper.getMemberMsgByNumber(modelId, param.get("Scenario"), "bcm_scenemembertree");
		DynamicObject year = QueryDimensionServiceHelper.getMemberMsgByNumber(modelId, param.get("Year"), "bcm_fymembertree");
		DynamicObject period = QueryDimensionServiceHelper.getMemberMsgByNumber(modelId, param.get("Period"), "bcm_periodmembertree");
		// Each lookup must find a member, because its id and number are read without a null check.
		// The argument order is model, scenario, year, period, entity.
		FixedItem fixedItem = FixedItem.newOne(SimpleItem.newOne(modelId, MemberReader.findModelNumberById(modelId)),
				SimpleItem.newOne(Long.valueOf(scenario.getLong("id")), scenario.getString("number")),
				SimpleItem.newOne(Long.valueOf(year.getLong("id")), year.getString("number")),
				SimpleItem.newOne(Long.valueOf(period.getLong("id")), period.getString("number")),
				SimpleItem.newOne(Long.valueOf(org.getLong("id")), org.getString("number")));
		return fixedItem;
	}
}
