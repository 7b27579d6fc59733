/*
 * Edits a single GEV formula that references one field of an extended model. On creation, an
 * existing formula passed as the formula parameter is parsed back into model and field references
 * plus a model@field display text, while the model and field pickers stay hidden. Clicking the
 * text opens the field picker, whose result closedCallBack applies through setExtendValue. Confirm
 * validates the selection, rebuilds the formula from the chosen numbers and returns it to the
 * parent with a readable name.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.FormulaEnum;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.spread.formula.EncoderService;

/**
 * 取简单类型成员数值公式编辑
 *
 */
public class GevFunctionSettingPlugin extends AbstractBaseFormPlugin implements IFunctionSettingPlugin{

	public static final String KEY_MODEL = "extendmodel";
	public static final String KEY_FILED = "extendfield";
	public static final String BTN_CONFIRM = "confirm";
	public static final String KEY_TEXT = "modeltext";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		addClickListeners(BTN_CONFIRM, KEY_TEXT);
		BasedataEdit extendModelF7 = (BasedataEdit) this.getControl(KEY_MODEL);
		BasedataEdit extendFieldF7 = (BasedataEdit) this.getControl(KEY_FILED);
		// Both pickers route their list opening through beforeF7Select.
		extendModelF7.addBeforeF7SelectListener(this);
		extendFieldF7.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// 非默认公式首次加载时，需要自动带出扩展模型和其关联数据模型的值
		if (getFormCustomParam("formula") != null) {

			String formula = (String) getFormCustomParam("formula");

			// 非注册的默认公式时，在表单初始化后将值设置至模型中
			ExpressParser parser = new ExpressParser();
			EncoderService encoder = new EncoderService();
			try {
				// Only the first formula and its first parameter are read, and that parameter is
				// split at @, so M01@F01 gives model number M01 and field number F01.
				Pair<String, List<IFormula>> pair = parser.parse(formula, encoder);
				// 只有一个公式
				ParamList paramList = pair.p2.get(0).getParamList();
				// 0：取数代码 1：取数成员
				String[] params = paramList.get(0).toString().split("@");

				// 根据代码取id
				QFilter filter = new QFilter("model", "=", getModelId());

				DynamicObject modelDyn = QueryServiceHelper.queryOne("bcm_extendsmodel", "id,number,name",
						new QFilter[]{filter,
								new QFilter("number", "=", params[0])});

				DynamicObject fieldDyn = QueryServiceHelper.queryOne("bcm_structofextend", "id,number,name",
						new QFilter[]{filter,
								new QFilter("number", "=", params[1])});

				// If either lookup finds nothing, the null record makes this step fail; that
				// exception, like a parse error or a parameter without @, is only logged and the
				// form opens empty.
				getModel().setValue(KEY_MODEL, modelDyn.getLong("id"));
				getModel().setValue(KEY_FILED, fieldDyn.getLong("id"));
				getModel().setValue(KEY_TEXT, modelDyn.getString("name") + "@" + fieldDyn.getString("name"));
			} catch (Exception ex) {
				log.error("error", ex);
			}
		}
		// 将扩展模型和成员隐藏起来
		getView().setVisible(false, KEY_MODEL, KEY_FILED);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		 if (Objects.equals(BTN_CONFIRM, key)) {
			// 校验模型合法性
			if (validate()) {
				// Numbers build the formula and names build the display text: model M01 named
				// Sales and field F01 named Amount give the GEV code followed by ("M01@F01"), and
				// the GEV text followed by (Sales@Amount).
				String modelNumber = ((DynamicObject) getValue(KEY_MODEL)).getString("number");
				String fieldNumber = ((DynamicObject) getValue(KEY_FILED)).getString("number");

				String modelName = ((DynamicObject) getValue(KEY_MODEL)).getString("name");
				String fieldName = ((DynamicObject) getValue(KEY_FILED)).getString("name");

				// 组成公式 GEV("模型编码@成员编码")
				String formula = FormulaEnum.Gev.getCode() + "(\"" + modelNumber + "@" + fieldNumber + "\")";

				// 处理为合适的返回结果
				Map<String, String> map = Maps.newHashMap();
				map.put("formula", formula);
				map.put("name", String.format("%s(%s@%s)", FormulaEnum.Gev.getText(), modelName, fieldName));
				// The map with keys formula and name is returned to the parent as a plain map,
				// then the form closes.
				getView().returnDataToParent(map);
				getView().close();
			}
		} else if(Objects.equals(KEY_TEXT,key)){
			((BasedataEdit) getControl(KEY_FILED)).click();
		}
	 }

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		super.beforeF7Select(evt);
		ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();

		// The event's show parameter is cast to ListShowParameter, and both pickers pass through
		// the same setFormShowParameter call with fixed keys.
		setFormShowParameter(this.getModel(),listShowParameter,
				KEY_MODEL,null,
				KEY_MODEL,KEY_FILED, KEY_TEXT);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		// Each closed callback, whatever its action id, is passed to setExtendValue together with
		// its return data.
		setExtendValue(this.getModel(),actionId,e.getReturnData());
	}

	/**
	 * 校验合法性
	 */
	private boolean validate() {
		// The display text, model and field are all checked, since confirm reads the model and field directly.
		if (StringUtils.isEmpty((String) getValue(KEY_TEXT)) || getValue(KEY_MODEL) == null
				|| getValue(KEY_FILED) == null) {
			String msg = ResManager.loadKDString("请设置“取数成员”。",
					"GevFunctionSettingPlugin_1", "fi-bcm-formplugin", new Object[0]);
			getView().showTipNotification(msg);
			return false;
		}
		return true;
	}
}
