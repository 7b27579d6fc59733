/*
 * Builds an Mf formula with four parameters: a dvalue chosen from a combo, then three
 * "model@field" pairs kept in hidden F7 fields for the member, f- and by- groups.
 * afterCreateNewData first loads the combo items from the enum values of the INTR_001 structure.
 * It then either parses an existing "formula" custom param back into all seven values or fills
 * defaults for the member pair from the "purchaser" param. Each visible text opens its group's
 * field F7. beforeF7Select picks the group's keys and passes a "seller" or "purchaser" model id as
 * a list filter. Confirm validates every value, builds the formula, returns it to the parent and
 * closes.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.FormulaEnum;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.spread.formula.EncoderService;

/**
 * 对账function setting plugin
 */
public class MfFunctionSettingPlugin extends AbstractBaseFormPlugin implements IFunctionSettingPlugin {


	public static final String KEY_VALUE = "dvalue";
	public static final String KEY_MODEL = "extendmodel";
	public static final String KEY_FILED = "extendfield";
	public static final String KEY_FMODEL = "fextendmodel";
	public static final String KEY_FFILED = "fextendfield";
	public static final String KEY_BYMODEL = "byextendmodel";
	public static final String KEY_BYFILED = "byextendfield";
	public static final String BTN_CONFIRM = "confirm";
	public static final String KEY_TEXT = "modeltext";
	public static final String KEY_FTEXT = "fmodeltext";
	public static final String KEY_BYTEXT = "bymodeltext";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Each of the three text fields is clickable and opens the hidden field F7 of its own
		// group.
		this.addClickListeners(BTN_CONFIRM, KEY_TEXT, KEY_FTEXT, KEY_BYTEXT);

		BasedataEdit extendModelF7 = (BasedataEdit) this.getControl(KEY_MODEL);
		BasedataEdit extendFieldF7 = (BasedataEdit) this.getControl(KEY_FILED);
		extendModelF7.addBeforeF7SelectListener(this);
		extendFieldF7.addBeforeF7SelectListener(this);

		BasedataEdit fExtendModelF7 = (BasedataEdit) this.getControl(KEY_FMODEL);
		BasedataEdit fExtendFieldF7 = (BasedataEdit) this.getControl(KEY_FFILED);
		fExtendModelF7.addBeforeF7SelectListener(this);
		fExtendFieldF7.addBeforeF7SelectListener(this);

		BasedataEdit byExtendModelF7 = (BasedataEdit) this.getControl(KEY_BYMODEL);
		BasedataEdit byExtendFieldF7 = (BasedataEdit) this.getControl(KEY_BYFILED);
		byExtendModelF7.addBeforeF7SelectListener(this);
		byExtendFieldF7.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The combo items are loaded before any dvalue from the formula is written into the combo.
		initValue();

		if (this.getFormCustomParam("formula") != null) {
			String formulaText = (String) getFormCustomParam("formula");
			ExpressParser parser = new ExpressParser();
			EncoderService encoder = new EncoderService();
			try {
				Pair<String, List<IFormula>> pair = parser.parse(formulaText, encoder);
				ParamList paramList = pair.p2.get(0).getParamList();
				// Parameter order: index 0 is the dvalue, and indexes 1 to 3 are the member, f-
				// and by- pairs, matching the string built in click.
				String dValue = paramList.get(0).toString();
				String[] params = paramList.get(1).toString().split("@");
				// One filter on the current model id is shared by all six lookups.
				QFilter filter = new QFilter("model", "=", this.getModelId());
				DynamicObject modelDyn = QueryServiceHelper.queryOne("bcm_extendsmodel", "id,number,name", new QFilter[]{filter, new QFilter("number", "=", params[0])});
				DynamicObject fieldDyn = QueryServiceHelper.queryOne("bcm_structofextend", "id,number,name", new QFilter[]{filter, new QFilter("number", "=", params[1])});

				String[] fParams = paramList.get(2).toString().split("@");
				DynamicObject fModelDyn = QueryServiceHelper.queryOne("bcm_extendsmodel", "id,number,name", new QFilter[]{filter, new QFilter("number", "=", fParams[0])});
				DynamicObject fFieldDyn = QueryServiceHelper.queryOne("bcm_structofextend", "id,number,name", new QFilter[]{filter, new QFilter("number", "=", fParams[1])});

				String[] byParams = paramList.get(3).toString().split("@");
				DynamicObject byModelDyn = QueryServiceHelper.queryOne("bcm_extendsmodel", "id,number,name", new QFilter[]{filter, new QFilter("number", "=", byParams[0])});
				DynamicObject byFieldDyn = QueryServiceHelper.queryOne("bcm_structofextend", "id,number,name", new QFilter[]{filter, new QFilter("number", "=", byParams[1])});

				// Every query finishes before the first setValue, so a parse or lookup failure
				// leaves the form fully unset rather than half filled.
				this.getModel().setValue(KEY_VALUE, dValue);
				this.getModel().setValue(KEY_MODEL, modelDyn.getLong("id"));
				this.getModel().setValue(KEY_FILED, fieldDyn.getLong("id"));
				this.getModel().setValue(KEY_FMODEL, fModelDyn.getLong("id"));
				this.getModel().setValue(KEY_FFILED, fFieldDyn.getLong("id"));
				this.getModel().setValue(KEY_BYMODEL, byModelDyn.getLong("id"));
				this.getModel().setValue(KEY_BYFILED, byFieldDyn.getLong("id"));
				this.getModel().setValue(KEY_TEXT, modelDyn.getString("name") + "@" + fieldDyn.getString("name"));
				this.getModel().setValue(KEY_FTEXT, fModelDyn.getString("name") + "@" + fFieldDyn.getString("name"));
				this.getModel().setValue(KEY_BYTEXT, byModelDyn.getString("name") + "@" + byFieldDyn.getString("name"));
			} catch (Exception ex) {
				log.error("error", ex);
			}
		} else {
			// 默认选中
			setDefaultValue();
		}

		// hide the F7 fields and the member model text
		this.getView().setVisible(false, KEY_MODEL, KEY_FILED, KEY_FMODEL, KEY_FFILED, KEY_BYMODEL, KEY_BYFILED, KEY_TEXT);
		// disable confirm when the caller forbids modification
		if (Objects.equals(getFormCustomParam("noModify"), "true")) {
			// Only the exact string "true" disables confirm, leaving the values viewable but not
			// returnable.
			this.getView().setEnable(false, BTN_CONFIRM);
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if (Objects.equals(BTN_CONFIRM, key) && this.validate()) {
			try {
				String dValue = (String) this.getValue(KEY_VALUE);
				String modelNumber = ((DynamicObject) this.getValue(KEY_MODEL)).getString("number");
				String fieldNumber = ((DynamicObject) this.getValue(KEY_FILED)).getString("number");
				String fModelNumber = ((DynamicObject) this.getValue(KEY_FMODEL)).getString("number");
				String fFieldNumber = ((DynamicObject) this.getValue(KEY_FFILED)).getString("number");
				String byModelNumber = ((DynamicObject) this.getValue(KEY_BYMODEL)).getString("number");
				String byFieldNumber = ((DynamicObject) this.getValue(KEY_BYFILED)).getString("number");
				// For dvalue "D1" and pairs M1@F1, M2@F2 and M3@F3 this gives the Mf code followed
				// by ("D1","M1@F1","M2@F2","M3@F3").
				String formula = FormulaEnum.Mf.getCode() + "(\"" + dValue + "\",\"" + modelNumber
						+ "@" + fieldNumber + "\",\"" + fModelNumber + "@" + fFieldNumber + "\",\"" +
						byModelNumber + "@" + byFieldNumber + "\")";
				Map<String, String> map =
						Maps.newHashMap();
				map.put("formula", formula);
				// The display name shows only the dvalue, not the three pairs.
				map.put("name", String.format("%s(%s)", FormulaEnum.Mf.getText(), dValue));
				this.getView().returnDataToParent(map);
				this.getView().close();
			} catch (Exception ex) {
				// On any failure the form stays open and a tip is shown.
				log.error("error", ex);
				this.getView().showTipNotification(ResManager.loadKDString("对账设置异常。",
						"MfFunctionSettingPlugin_4",
						"fi-bcm-formplugin",
						new Object[0]));
			}
		} else if (Objects.equals(KEY_TEXT, key)) {
			((BasedataEdit) this.getControl(KEY_FILED)).click();
		} else if (Objects.equals(KEY_FTEXT, key)) {
			((BasedataEdit) this.getControl(KEY_FFILED)).click();
		} else if (Objects.equals(KEY_BYTEXT, key)) {
			((BasedataEdit) this.getControl(KEY_BYFILED)).click();
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		super.beforeF7Select(evt);
		// The property name tells which group opened the F7; the model and field F7 of a group map
		// to the same key triple.
		String key = evt.getProperty().getName();
		ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
		Long filterModelId = null;
		String keyModel = null;
		String keyField = null;
		String keyText = null;
		if (Objects.equals(key, KEY_MODEL) || Objects.equals(key, KEY_FILED)) {
			keyModel = KEY_MODEL;
			keyField = KEY_FILED;
			keyText = KEY_TEXT;
		} else if (Objects.equals(key, KEY_FMODEL) || Objects.equals(key, KEY_FFILED)) {
			keyModel = KEY_FMODEL;
			keyField = KEY_FFILED;
			keyText = KEY_FTEXT;
			// 过滤数据，如果以及创建，则使用已有数据，否则获取所有数据
			Long seller = (Long) getFormCustomParam("seller");
			if (Objects.nonNull(seller)) {
				filterModelId = seller;
			}
		} else if (Objects.equals(key, KEY_BYMODEL) || Objects.equals(key, KEY_BYFILED)) {
			keyModel = KEY_BYMODEL;
			keyField = KEY_BYFILED;
			keyText = KEY_BYTEXT;
			Long purchaser = (Long) getFormCustomParam("purchaser");
			if (Objects.nonNull(purchaser)) {
				filterModelId = purchaser;
			}
		}

		// filterModelId stays null for the member group, or when the seller or purchaser param is
		// missing, and is passed to the list in every case.
		formShowParameter.setCustomParam("filterModelId", filterModelId);
		// Unlike the Lyv form, no caption is passed here.
		this.setFormShowParameter(this.getModel(), formShowParameter, KEY_MODEL, null, keyModel, keyField, keyText);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		this.setExtendValue(this.getModel(), actionId, e.getReturnData());
	}

	private boolean validate() {
		// The checks run in order (dvalue, member, f-, by-), so only the first missing group's tip
		// is shown.
		if (Objects.isNull(this.getValue(KEY_VALUE))) {
			this.getView().showTipNotification(ResManager.loadKDString("请设置“差额项业务类型”。",
					"MfFunctionSettingPlugin_0",
					"fi-bcm-formplugin",
					new Object[0]));
			return false;
		} else if (Objects.isNull(this.getValue(KEY_MODEL)) || Objects.isNull(this.getValue(KEY_FILED))) {
			this.getView().showTipNotification(ResManager.loadKDString("请设置“成员业务模型”。",
					"MfFunctionSettingPlugin_1",
					"fi-bcm-formplugin",
					new Object[0]));
			return false;
		} else if (Objects.isNull(this.getValue(KEY_FMODEL)) || Objects.isNull(this.getValue(KEY_FFILED))) {
			this.getView().showTipNotification(ResManager.loadKDString("请设置“销售方对账成员”。",
					"MfFunctionSettingPlugin_2",
					"fi-bcm-formplugin",
					new Object[0]));
			return false;
		} else if (Objects.isNull(this.getValue(KEY_BYMODEL)) || Objects.isNull(this.getValue(KEY_BYFILED))) {
			this.getView().showTipNotification(ResManager.loadKDString("请设置“采购方对账成员”。",
					"MfFunctionSettingPlugin_3",
					"fi-bcm-formplugin",
					new Object[0]));
			return false;
		} else {
			return true;
		}
	}


	private void setDefaultValue(){
		// The member model defaults to the purchaser param; when that param is absent, null is
		// set.
		Long extendModelId = (Long) getFormCustomParam("purchaser");
		this.getModel().setValue(KEY_MODEL, extendModelId);

		QFilter fieldFilter = new QFilter("extmodelid", "=", extendModelId);

		DynamicObjectCollection fieldCol = QueryServiceHelper.query("bcm_extmodelfield", "extfield", new QFilter[]{fieldFilter});
		// Collects the ids of fields linked to that extend model through bcm_extmodelfield.
		Set<Long> fields = fieldCol.stream().map(f -> f.getLong("extfield")).collect(Collectors.toSet());

		// The default field must belong to the KEY_MODEL_ID model, be one of the linked fields,
		// have status "C" and number "INTR_001"; only the first match is used.
		QFilter filter = new QFilter("model", "=", getFormCustomParam("KEY_MODEL_ID"));
		filter.and("id", "in", fields);
		filter.and("status", "=", "C");
		filter.and("number", "=", "INTR_001");
		DynamicObjectCollection fieldList = QueryServiceHelper.query("bcm_structofextend", "id,number,name", new QFilter[]{filter});
		String fieldName = "";
		if (fieldList.size() > 0) {
			DynamicObject dyn = fieldList.get(0);
			this.getModel().setValue(KEY_FILED, dyn.getLong("id"));
			fieldName = dyn.getString("name");
		}
		String modelName = "";
		// The model name is read back from the model, so it is empty when no purchaser model was
		// set.
		DynamicObject modelDyn = (DynamicObject) this.getValue(KEY_MODEL);
		if (Objects.nonNull(modelDyn)) {
			modelName = modelDyn.getString("name");
		}
		// Missing parts leave empty names around "@", for example "Sales@" when no field matched.
		this.getModel().setValue(KEY_TEXT, modelName + "@" + fieldName);
	}

	private void initValue(){
		// This is the same structure lookup as setDefaultValue, but without the linked-field
		// restriction.
		QFilter filter = new QFilter("model", "=", getFormCustomParam("KEY_MODEL_ID"));
		filter.and("status", "=", "C");
		filter.and("number", "=", "INTR_001");
		DynamicObjectCollection fieldList = QueryServiceHelper.query("bcm_structofextend", "id,number,name,enumitem", new QFilter[]{filter});
		// With no matching field, the combo keeps the items it already had.
		if (0 == fieldList.size()) {
			return;
		}

		String enumitemId = fieldList.get(0).getString("enumitem");
		// enumitem is read as a string and parsed to a long; this runs outside any catch in
		// afterCreateNewData, so a parse failure propagates.
		QFilter enumFilter = new QFilter("enumitemid", "=", Long.parseLong(enumitemId));
		DynamicObjectCollection enumvalueList = QueryServiceHelper.query("bcm_enumvalue", "id,enumvalue,name", new QFilter[]{enumFilter});

		ComboEdit comboEdit = (ComboEdit) this.getControl("dvalue");
		List<ComboItem> data = new ArrayList<>(enumvalueList.size());
		for (DynamicObject obj : enumvalueList) {
			String enumvalue = obj.getString("enumvalue");
			// Each enum value is both caption and value, so dvalue holds the raw enumvalue that
			// click writes as the first formula parameter.
			data.add(new ComboItem(new LocaleString(enumvalue), enumvalue));
		}

		comboEdit.setComboItems(data);
	}
}
