/*
 * Lets the user choose one extend model and one of its fields, then returns a Lyv formula built
 * from their numbers, plus a display name, to the parent view. When opened with a "formula" custom
 * param, afterCreateNewData parses it, splits the first parameter on "@" and looks both numbers up
 * within the current model to fill the hidden F7 fields and the visible text. Clicking the text
 * opens the field F7. beforeF7Select prepares that list through the base helper, and
 * closedCallBack applies the returned selection. Confirm checks validate, builds the formula and
 * name, hands them back as a map and closes.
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
 * 上年期末数 function setting plugin
 */
public class LyvFunctionSettingPlugin extends AbstractBaseFormPlugin implements IFunctionSettingPlugin {

	public static final String KEY_MODEL = "extendmodel";
	public static final String KEY_FILED = "extendfield";
	public static final String BTN_CONFIRM = "confirm";
	public static final String KEY_TEXT = "modeltext";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The text field needs a click listener because it is the visible trigger for the hidden
		// field F7.
		this.addClickListeners(BTN_CONFIRM, KEY_TEXT);

		BasedataEdit extendModelF7 = (BasedataEdit) this.getControl(KEY_MODEL);
		BasedataEdit extendFieldF7 = (BasedataEdit) this.getControl(KEY_FILED);
		// Registering this plugin on both F7s routes their list setup through beforeF7Select
		// below.
		extendModelF7.addBeforeF7SelectListener(this);
		extendFieldF7.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// Only an existing formula is loaded; without one the model, field and text start empty.
		if (this.getFormCustomParam("formula") != null) {
			String formula = (String) getFormCustomParam("formula");
			ExpressParser parser = new ExpressParser();
			EncoderService encoder = new EncoderService();
			try {
				Pair<String, List<IFormula>> pair = parser.parse(formula, encoder);
				ParamList paramList = pair.p2.get(0).getParamList();
				// The first parameter is expected as "modelNumber@fieldNumber", so "M1@F1" gives
				// params {"M1", "F1"}.
				String[] params = paramList.get(0).toString().split("@");
				// Both lookups share this filter on the current model id, so numbers resolve only
				// inside that model.
				QFilter filter = new QFilter("model", "=", this.getModelId());
				DynamicObject modelDyn = QueryServiceHelper.queryOne("bcm_extendsmodel", "id,number,name", new QFilter[]{filter, new QFilter("number", "=", params[0])});
				DynamicObject fieldDyn = QueryServiceHelper.queryOne("bcm_structofextend", "id,number,name", new QFilter[]{filter, new QFilter("number", "=", params[1])});
				this.getModel().setValue(KEY_MODEL, modelDyn.getLong("id"));
				this.getModel().setValue(KEY_FILED, fieldDyn.getLong("id"));
				// The text holds the same pair by name instead of number, for example
				// "Sales@Amount".
				this.getModel().setValue(KEY_TEXT, modelDyn.getString("name") + "@" + fieldDyn.getString("name"));
			} catch (Exception ex) {
				// Any failure in parsing, splitting or lookup is only logged, and the form still
				// opens.
				log.error("error", ex);
			}
		}

		// hide the F7 fields, the text field is shown instead
		this.getView().setVisible(false, KEY_MODEL, KEY_FILED);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		// validate checks the text, model and field, which are then read directly and cast.
		if (Objects.equals(BTN_CONFIRM, key) && this.validate()) {
			String modelNumber = ((DynamicObject) this.getValue(KEY_MODEL)).getString("number");
			String fieldNumber = ((DynamicObject) this.getValue(KEY_FILED)).getString("number");
			String modelName = ((DynamicObject) this.getValue(KEY_MODEL)).getString("name");
			String fieldName = ((DynamicObject) this.getValue(KEY_FILED)).getString("name");
			// For model "M1" and field "F1" this gives the Lyv code followed by ("M1@F1"), the
			// shape afterCreateNewData parses back.
			String formula = FormulaEnum.Lyv.getCode() + "(\"" + modelNumber + "@"
					+ fieldNumber + "\")";
			Map<String, String> map =
					Maps.newHashMap();
			map.put("formula", formula);
			map.put("name", String.format("%s(%s@%s)", FormulaEnum.Lyv.getText(), modelName, fieldName));
			this.getView().returnDataToParent(map);
			this.getView().close();
		} else if (Objects.equals(KEY_TEXT, key)) {
			((BasedataEdit) this.getControl(KEY_FILED)).click();
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		super.beforeF7Select(evt);
		ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
		String caption = ResManager.loadKDString("上年期末数设置",
				"LyvFunctionSettingPlugin_1", "fi-bcm-formplugin", new Object[0]);
		// The model, field and text keys are passed so the shared helper works on this form's one
		// triple.
		this.setFormShowParameter(this.getModel(), formShowParameter, KEY_MODEL, caption, KEY_MODEL, KEY_FILED, KEY_TEXT);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		// The F7 result is applied through setExtendValue, keyed by the action id of the list that
		// closed.
		this.setExtendValue(this.getModel(), actionId, e.getReturnData());
	}

	private boolean validate() {
		// The display text, model and field are all checked, since confirm reads the model and field directly.
		if (StringUtils.isEmpty((String) this.getValue("modeltext")) || this.getValue(KEY_MODEL) == null
				|| this.getValue(KEY_FILED) == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请设置“上年期末数”。",
					"LyvFunctionSettingPlugin_2",
					"fi-bcm-formplugin",
					new Object[0]));
			// Returning false keeps the form open after the tip.
			return false;
		} else {
			return true;
		}
	}
}
