/*
 * Drives the V-formula dialog for business rules on top of VFormulaPlugin, adding a runtime
 * "combo_period" selector for a relative period. initialize sets up the dimension member pickers,
 * addFieldToMemberpanel builds the period combo, and afterCreateNewData hides trees the caller
 * should not use. When the dialog opens, initPageviewPanelValues parses any incoming formula back
 * into picker and combo values. On OK, click reads every picked member plus the period choice and
 * builds two strings, a double-quoted formula and a single-quoted jsFormula. Both are returned to
 * the parent view.
 */
package kd.fi.bcm.formplugin.computing;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.intergration.formula.VFormulaPlugin;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

import org.apache.commons.lang.StringUtils;

public class BizRuleVFormulaPlugin extends VFormulaPlugin {

	/**
	 * Compared with the "radiogroupfield" custom parameter; when equal, the scenario, entity,
	 * process and currency trees and the period combo are hidden. That same parameter also
	 * prefixes both built formulas, as in "2v(".
	 */
	private static final String TARGET="2";
	/**
	 * Each key is paired with SingleF7TypeEnum.LEAF through asMapF7toType, and the resulting map
	 * is handed to initSingleMemberF7.
	 */
	private static final List<String> DIMKEYS = Lists.newArrayList("account", "audittrail", "changetype",
			"internalcompany", "multibook", "scenario" ,"entity","process","currency");

	// values of the "combo_period" selection
	private static final String lastYearEnd = "1";
	private static final String samePeriodLastYear = "2";
	private static final String lastPeriod = "3";
	@Override
	public void initialize() {
		super.initialize();
		

		Map<String, SingleF7TypeEnum> map = new HashMap<>();
		asMapF7toType(DIMKEYS, SingleF7TypeEnum.LEAF, map);
		initSingleMemberF7(map);
		
	}


	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		
		
		String radiogroupfield = (String) this.getFormCustomParam("radiogroupfield");
		// The period and FY trees are always hidden, so the period can only come from the combo.
		getView().setVisible(Boolean.FALSE, new String[] { "bcm_periodmembertree"});
		if(TARGET.equals(radiogroupfield))
			getView().setVisible(Boolean.FALSE,  new String[] { "bcm_scenemembertree", "bcm_entitymembertree", "bcm_processmembertree","bcm_currencymembertree","combo_period" });
		getView().setVisible(Boolean.FALSE, new String[] { "bcm_fymembertree"});
	}

	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without this listener the OK button would not reach click, and no formula would be
		// built.
		this.addClickListeners("btnok");
	}

	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);

		// combo_period is added to the metadata at runtime in addFieldToMemberpanel, so a
		// ComboEdit bound to this view and model is supplied when the view asks for its control.
		if ("combo_period".equals(e.getKey())) {
			ComboEdit edit = new ComboEdit();
			edit.setKey(e.getKey());
			edit.setFieldKey(e.getKey());
			edit.setView(getView());
			edit.setModel(getModel());
			e.setControl(edit);
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String item = ((Control) evt.getSource()).getKey();
		if ("btnok".equals(item)) {
			String radiogroupfield = (String) this.getFormCustomParam("radiogroupfield");
			if (StringUtils.isNotEmpty(radiogroupfield)) {
				// Both buffers start as the parameter plus "v(". Each member adds a parameter and
				// a trailing comma, and the last comma is dropped before closing.
				final StringBuffer formula = new StringBuffer(radiogroupfield).append("v").append('(');
				final StringBuffer jsFormula = new StringBuffer(radiogroupfield).append("v").append('(');
				// The lambda below cannot reassign locals, so atomics act as mutable holders. exit
				// records that something was chosen, periodStr holds the period token, and i
				// counts jsFormula entries so the opening quote is written only once.
				AtomicBoolean exit = new AtomicBoolean(false);
				AtomicReference<String> periodStr = new AtomicReference<String>("");
				AtomicInteger i = new AtomicInteger(0);

				this.getModel().getDataEntity().getDataEntityType().getProperties().forEach(property -> {

					// Member pickers are the "bcm_" properties; their "_id" companions are skipped
					// so each dimension is written once.
					if (property.getName().startsWith("bcm_") && !property.getName().endsWith("_id")) {
						String dimname = property.getName();
						if (this.getModel().getValue(dimname) != null) {
							formula.append(wrapFormulaParam(dimname));
							formula.append(',');
							exit.set(true);
						}
						// formula takes any non-null value, but jsFormula also requires a
						// non-empty string form.
						if (getModel().getValue(dimname) != null && StringUtils.isNotEmpty(getModel().getValue(dimname).toString())){
							if(i.get()==0){
								jsFormula.append("'");
							}
							jsFormula.append(wrapJsFormulaParam(dimname));
							jsFormula.append(',');
							i.getAndIncrement();
						}
					} else if ("combo_period".equals(property.getName())) {
						String choosePeriod = (String)this.getModel().getValue("combo_period");
						// The period token is only stored here and appended after the loop, so it
						// always ends up last whatever the property order. If the period comes
						// first, the quote is opened here and i is bumped so no dimension opens it
						// again.
						if (StringUtils.isNotEmpty(choosePeriod)) {
							if(i.get()==0){
								jsFormula.append("'");
								i.getAndIncrement();
							}
							if(lastYearEnd.equals(choosePeriod)) {
								periodStr.set("getLastYearEnd()" + ",");
							}
							else if(samePeriodLastYear.equals(choosePeriod)) {
								periodStr.set("FY@ctx.FY.lastYear()" + ",");
							}
							else if(lastPeriod.equals(choosePeriod)) {
								periodStr.set("getLastPeriod()" + ",");
							}
							exit.set(true);
						}
					}
				});

				// With no member and no period chosen, the exception stops the handler before
				// close, so the dialog stays open.
				if (!exit.get()) {
					throw new KDBizException(
							ResManager.loadKDString("v公式不能为空", "BizRuleVFormulaPlugin_0", "fi-bcm-formplugin"));
				}
				if(StringUtils.isNotEmpty(periodStr.get())) {
					formula.append(periodStr.get());
					jsFormula.append(periodStr.get());
				}
				// Example: with radiogroupfield "2", one member with short number AC and number
				// 1001, and period "3", formula becomes 2v("AC@1001",getLastPeriod()) and
				// jsFormula becomes 2v('AC@1001,getLastPeriod()').
				formula.deleteCharAt(formula.length() - 1);
				jsFormula.deleteCharAt(jsFormula.length() - 1);
				formula.append(')');
				jsFormula.append("'").append(')');
				Map<String,StringBuffer> formulaData=new HashMap<>(16);
				formulaData.put("formula",formula);
				formulaData.put("jsFormula",jsFormula);
				getView().returnDataToParent(formulaData);
			}
		}
		getView().close();
	}

	private String wrapJsFormulaParam(String dimname) {
		final StringBuilder param = new StringBuilder();
		final DynamicObject dyna = this.getModel().getDataEntity().getDynamicObject(dimname);
		if (dimname.contains("bcm_userdefinedmembertree_")){
			// The +1 skips the underscore after the prefix, so "bcm_userdefinedmembertree_ud1"
			// yields "ud1", which is then resolved to a dimension number.
			String userdefindMember = dimname.substring("bcm_userdefinedmembertree".length() + 1);
			QFBuilder qf = new QFBuilder();
			qf.add("model", "=", getModelId()).add("membermodel","=","bcm_userdefinedmembertree");
			qf.add("number", "=", QueryDimensionServiceHelper.getDimNumberEgnoreCase(userdefindMember, getModelId()));
			final DynamicObject dim = BusinessDataServiceHelper.loadSingleFromCache("bcm_dimension", "id,shortnumber",qf.toArray());
			if (dim!=null){
				param.append(dim.getString("shortnumber"));
			}
		}else {
			final SysDimensionEnum enumInfo = SysDimensionEnum.getEnumByTreeNumber(dimname);
			if (enumInfo != null) {
				param.append(enumInfo.getShortnumber());
			}
		}
		param.append("@");
		param.append(dyna.getString("number"));
		return param.toString();
	}


	/**
	 * Same lookup as wrapJsFormulaParam, but the result is wrapped in double quotes for the stored
	 * formula.
	 */
	private String wrapFormulaParam(String propName) {
		final StringBuilder param = new StringBuilder();
		param.append('"');
		final DynamicObject dyna = this.getModel().getDataEntity().getDynamicObject(propName);
		if (propName.contains("bcm_userdefinedmembertree_")){
			String userdefindMember = propName.substring("bcm_userdefinedmembertree".length() + 1);
			QFBuilder qf = new QFBuilder();
			qf.add("model", "=", getModelId()).add("membermodel","=","bcm_userdefinedmembertree");
			qf.add("number", "=", QueryDimensionServiceHelper.getDimNumberEgnoreCase(userdefindMember, getModelId()));
			final DynamicObject dim = BusinessDataServiceHelper.loadSingleFromCache("bcm_dimension", "id,shortnumber",qf.toArray());
			if (dim!=null){
				param.append(dim.getString("shortnumber"));
			}
		}else {
			final SysDimensionEnum enumInfo = SysDimensionEnum.getEnumByTreeNumber(propName);
			if (enumInfo != null) {
				param.append(enumInfo.getShortnumber());
			}
		}
		param.append("@");
		param.append(dyna.getString("number"));
		param.append('"');
		return param.toString();
	}


	@Override
	public void initPageviewPanelValues() {
		Map<String, String> membValues = new HashMap<>();
		String formula = (String) this.getFormCustomParam("formula");
		if (formula != null) {
			try {
				String periodStr = "";
				// Only the first matching period token is removed, because of the else-if chain.
				// Its value selects the combo entry.
				if (formula.contains("getLastYearEnd()")) {
					periodStr = lastYearEnd;
					formula = formula.replace("getLastYearEnd()", "");
				}
				else if (formula.contains("FY@ctx.FY.lastYear()")) {
					periodStr = samePeriodLastYear;
					formula = formula.replace("FY@ctx.FY.lastYear()", "");
				}
				else if (formula.contains("getLastPeriod()")) {
					formula = formula.replace("getLastPeriod()", "");
					periodStr = lastPeriod;
				}
				// Removing the token leaves a dangling comma, e.g. 2v("AC@1001",getLastPeriod())
				// becomes 2v("AC@1001",) and then 2v("AC@1001").
				if(formula.contains(",)")) {
					formula = formula.replace(",)", ")");
				}
				
				if(StringUtils.isNotEmpty(periodStr)) {
					// Wrapping the write in beginInit/endInit keeps it from firing
					// propertyChanged.
					this.getModel().beginInit();
					this.getModel().setValue("combo_period", periodStr);
					this.getModel().endInit();
					this.getView().updateView("combo_period");
				}
				FunctionExpr expr = (FunctionExpr) ExcelFormulaPaserHelper.parse(formula);
				expr.getParameters().forEach(parameter -> {
					// Each parameter is split at "@" into short number and member number; a
					// repeated short number keeps the last member. A parameter without "@" makes
					// substring fail, which the catch reports as an invalid formula.
					String param = parameter.toString().replaceAll("\"", "");
					int pointIndex = param.indexOf("@");
					String shortNum = param.substring(0, pointIndex);
					String memberNum = param.substring(pointIndex + 1, param.length());
					membValues.put(shortNum, memberNum);
				});

			} catch (Exception e1) {
				throw new KDBizException(
						String.format(ResManager.loadKDString("%s 无效公式", "VFormulaPlugin_0", "fi-bcm-formplugin"), formula));
			}
			membValues.entrySet().forEach(entry -> {
				// Short numbers are matched in lower case against dimMap2Number, where p1 is the
				// dimension number and p2 the member entity; unknown short numbers are skipped
				// silently.
				if (super.dimMap2Number.get(entry.getKey().toLowerCase()) != null) {
					String membEntityNum = super.dimMap2Number.get(entry.getKey().toLowerCase()).p2;
					String dimnum = super.dimMap2Number.get(entry.getKey().toLowerCase()).p1;
					String modelNum = MemberReader.findModelNumberById(getModelId());
					IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(modelNum, dimnum,
							entry.getValue());
					// An id of -1 means the member number was not found. return only ends this
					// lambda call, so the remaining dimensions are still filled.
					if (memberByNumber.getId() == -1) {

						getView().showTipNotification(String.format(ResManager.loadKDString("维度[%1$s]中不存在该成员编码[%2$s]",
								"VFormulaPlugin_1", "fi-bcm-formplugin"), dimnum, entry.getValue()));

						return;
					}
					// A bare object carrying id, name and number is enough to fill the F7 field
					// named by sugarF7Key.
					DynamicObject o = ORM.create().newDynamicObject(membEntityNum);
					o.set("id", memberByNumber.getId());
					o.set("name", memberByNumber.getName());
					o.set("number", memberByNumber.getNumber());
					this.getModel().setValue(sugarF7Key(membEntityNum,
							dimMap2Number.get(entry.getKey().toLowerCase(Locale.ENGLISH)).p1), o);

				}
			});
		}

	}
	
	/**
	 * Adds the period combo to the member fieldset. It offers three items, defaults to "1" (last
	 * year end) and is not required.
	 */
	@Override
	public void addFieldToMemberpanel(FieldsetPanelAp fieldsetpanelap, Style style) {
		super.addFieldToMemberpanel(fieldsetpanelap, style);
		FieldAp f7Field = new FieldAp();
		String key = "combo_period";
		f7Field.setName(new LocaleString(ResManager.loadKDString("期间选择", "InvVFormulaPlugin_0",
			            "fi-bcm-formplugin")));
		f7Field.setKey(key);
		f7Field.setFieldId(key);
		f7Field.setFieldTextAlign("center");
		f7Field.setTextAlign("right");
		f7Field.setAlignSelf("center");
		f7Field.setStyle(style);
		f7Field.setLabelDirection("h");
		ComboField comboField = new ComboField();
		comboField.setKey(key);
		List<ComboItem> comboItems = getOrgDimComboItems();
		comboField.setItems(comboItems);
		String defValue = "1";
		comboField.setDefValue(defValue);
		comboField.setName(new LocaleString(ResManager.loadKDString("期间选择", "InvVFormulaPlugin_0",
			            "fi-bcm-formplugin")));
		comboField.setMustInput(false);
		f7Field.setField(comboField);
		f7Field.setFireUpdEvt(true);
		fieldsetpanelap.setHeight(new LocaleString("100%"));
		fieldsetpanelap.getItems().add(f7Field);
		getView().updateView("combo_period");
	 }

	 /**
	  * Item values "1" to "3" must match lastYearEnd, samePeriodLastYear and lastPeriod, since
	  * click and initPageviewPanelValues compare against those constants.
	  */
	 private List<ComboItem> getOrgDimComboItems() {
		List<ComboItem> comboItems = Lists.newArrayList();
		ComboItem item1 = new ComboItem(Integer.valueOf(1),
					new LocaleString(ResManager.loadKDString("上年期末","VFormulaPlugin_3",
							"fi-bcm-formplugin")), "1");
		ComboItem item2 = new ComboItem(Integer.valueOf(2),
				 new LocaleString(ResManager.loadKDString("上年同期","VFormulaPlugin_4",
							"fi-bcm-formplugin")), "2");
		ComboItem item3 = new ComboItem(Integer.valueOf(3),
				 new LocaleString(ResManager.loadKDString("上期","VFormulaPlugin_5",
							"fi-bcm-formplugin")), "3");
		comboItems.add(item1);
		comboItems.add(item2);
		comboItems.add(item3);
		return comboItems;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		// Only the first change set entry is read. The old value is kept in the page cache under
		// "oldkey", and the new value is written back inside beginInit/endInit so this handler is
		// not triggered again.
		if ("combo_period".equals(propertyName)) {
			String key = (String) e.getChangeSet()[0].getNewValue();
			String oldkey = (String) e.getChangeSet()[0].getOldValue();
			this.getPageCache().put("oldkey", oldkey);
			this.getModel().beginInit();
			this.getModel().setValue("combo_period", key);
			this.getModel().endInit();
			this.getView().updateView("combo_period");
		}
	}
}
