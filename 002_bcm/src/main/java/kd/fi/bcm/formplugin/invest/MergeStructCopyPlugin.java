/*
 * Dialog that lets the user pick a target fiscal year and period for a copy, with model and
 * scenario prefilled from the caller. On confirm, it checks that both are chosen and that they
 * differ from the source year and period passed in by the caller. It then returns the chosen ids,
 * names and copy options to the parent view and closes.
 */
package kd.fi.bcm.formplugin.invest;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class MergeStructCopyPlugin extends AbstractBaseFormPlugin {

	/**
	 * Year and period are set up in initialize as single-member pickers of the LEAF type.
	 */
	private static final List<String> dimKeys = Arrays.asList("year", "period");

	@Override
	public void initialize() {
		super.initialize();
		// 初始化维度成员控件值
		Map<String, SingleF7TypeEnum> map = new HashMap<>();
		asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
		initSingleMemberF7(map);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 注册点击事件
		addClickListeners("btn_ok");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The caller's custom parameters supply model and scenario here, and the source year and
		// period compared in click.
		FormShowParameter params = this.getView().getFormShowParameter();
		// 设置体系和情景默认值
		IDataModel dataModel = this.getModel();
		dataModel.setValue("model", params.getCustomParam("model"));
		dataModel.setValue("scenario", params.getCustomParam("scenario"));
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		// 复制按钮点击事件
		if ("btn_ok".equals(key)) {
			IDataModel model = this.getModel();
			DynamicObject yearDyn = (DynamicObject) model.getValue("year");
			DynamicObject periodDyn = (DynamicObject) model.getValue("period");
			if (yearDyn == null || periodDyn == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择目标财年和期间。",
						"MergeStructCopyPlugin_1", "fi-bcm-formplugin"));
				return;
			}
			FormShowParameter params = this.getView().getFormShowParameter();
			IFormView view = this.getView();
			// The copy is refused only when both year and period equal the source; for example,
			// source year 10 period 3 with target year 10 period 4 is allowed.
			if (yearDyn.getLong("id") == (Long) params.getCustomParam("year")
					&& periodDyn.getLong("id") == (Long) params.getCustomParam("period")) {
				view.showTipNotification(ResManager.loadKDString("目标财年期间不能与源财年期间一致。",
						"MergeStructCopyPlugin_0", "fi-bcm-formplugin"));
			} else {
				// The parent receives the ids and display names of the target year and period,
				// plus the four copy options read from the form as they stand.
				Map<String, Object> returnData = new HashMap<>();
				returnData.put("yearId", yearDyn.getLong("id"));
				returnData.put("yearName", yearDyn.getLocaleString("name").getLocaleValue());
				returnData.put("periodId", periodDyn.getLong("id"));
				returnData.put("periodName", periodDyn.getLocaleString("name").getLocaleValue());
				returnData.put("copyway", model.getValue("copyway"));
				returnData.put("mergenode", model.getValue("mergenode"));
				returnData.put("mergestruct", model.getValue("mergestruct"));
				returnData.put("investref", model.getValue("investref"));
				view.returnDataToParent(returnData);
				view.close();
			}
		}
	}

}
