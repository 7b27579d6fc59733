/*
 * Builds a dialog that edits a V-style formula whose parameters are quoted
 * "shortnumber.membernumber" pairs, one per dimension of the current model. Initialisation loads
 * the model's dimensions, fills the short-number map, adds one F7 property per dimension to the
 * entity type and lays out a panel with a member field for each. An incoming formula is parsed and
 * its members are loaded into those fields. Each field's enabled, visible, must-input, label and
 * filter settings come from a FormulaTicketer that is deserialised once from a form parameter and
 * cached. On confirm the selected members are validated and joined back into a formula string
 * returned to the parent.
 */
package kd.fi.bcm.formplugin.intergration.formula;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.MemberServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.checkupchk.util.DimMemberQueryUtil;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.intergration.formula.validate.FormulaTicketer;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

public class VFormulaPlugin extends AbstractBaseFormPlugin {

	/**
	 * Lower-case dimension short number -> (dimension number, member entity number)
	 */
	public Map<String, Pair<String, String>> dimMap2Number = new LinkedHashMap<>();

	/**
	 * Cached by getFormulaTicketer on first use; every later call reuses this instance.
	 */
	private FormulaTicketer<DynamicObject> ticketer;

	@Override
	public void initialize() {
		super.initialize();
		bindCtrlMapping(getAllDimensions());
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Order matters: properties must exist before the panel is built, the panel must exist
		// before enable, visible and must-input can be set on its controls, and the short-number
		// map must be filled before the formula values are looked up.
		super.afterCreateNewData(e);
		Collection<DynamicObject> ls = getAllDimensions();
		bindCtrlMapping(ls);
		buildPageViewPanel(ls);
		setEnable();
		setVisible();
		setMustIput();
		initPageviewPanelValues();
		SingleMemberF7Util.cacheModelPrem(this.getPageCache(), this.getModelId(), this.getApplicationType());
	}

	// Adds one F7 property per dimension to the entity type and restricts its lookup to the model's members
	private void bindCtrlMapping(Collection<DynamicObject> ls) {
		// Also called from initialize, so the containsKey check keeps a property from being added
		// twice for the same dimension.
		if (ls != null) {
			MainEntityType mainEntityType = this.getModel().getDataEntityType();
			DataEntityPropertyCollection props = mainEntityType.getProperties();
			ls.forEach(e -> {
				String membEntityNum = e.getString("membermodel");
				String f7Key = sugarF7Key(membEntityNum, e.getString("number"));
				if (!props.containsKey(f7Key)) {
					DataEntityUtils.addBasedataF7ToMainEntity((Container) this.getControl("flexpanelap"), mainEntityType, f7Key.toLowerCase(Locale.ENGLISH), membEntityNum, this.getModel(), this.getView());
				}
				setF7LookUpFilter(membEntityNum, f7Key, e.getString("number"));
			});
		}
	}

	private void setEnable() {
		// Each ticketer entry is keyed by a control key and carries that control's flags; the same
		// keys drive the two methods below.
		FormulaTicketer<DynamicObject> ticketer = getFormulaTicketer();
		ticketer.forEach(e -> {
			this.getView().setEnable(e.getValue().isEnable(), new String[]{e.getKey()});
		});
		this.getView().updateView("membfieldpanel");
	}

	private void setVisible() {
		FormulaTicketer<DynamicObject> ticketer = getFormulaTicketer();
		ticketer.forEach(e -> {
			this.getView().setVisible(e.getValue().isVisable(), new String[]{e.getKey()});
		});
		this.getView().updateView("membfieldpanel");
	}

	private void setMustIput() {
		FormulaTicketer<DynamicObject> ticketer = getFormulaTicketer();
		ticketer.forEach(e -> {
			// The control is cast to BasedataEdit, so every must-input key in the ticketer has to
			// name an F7 control.
			if (e.getValue().isMustInput()) {
				Control ap = this.getView().getControl(e.getKey());
				((BasedataEdit) ap).setMustInput(true);
			}
		});
		this.getView().updateView("membfieldpanel");
	}

	/**
	 * Parses the incoming formula and fills the member fields with its parameters.
	 */
	public void initPageviewPanelValues() {
		// Keyed by short number, so when a formula repeats a short number only its last member
		// survives.
		Map<String, String> membValues = new HashMap<>();
		String formula = (String) getFormCustomParam("formula");
		if (formula != null) {
			// Any failure while parsing or splitting, for example a parameter with no '.', where
			// substring gets index -1 and throws, lands in this catch and is reported as an
			// invalid formula naming the input.
			try {
				FunctionExpr expr = (FunctionExpr) ExcelFormulaPaserHelper.parse(formula);
				expr.getParameters().forEach(e -> {
					// For a parameter written "X.A01", stripping quotes gives X.A01; splitting at
					// the first '.' gives short number X and member number A01, and any later dots
					// stay in the member number.
					String param = e.toString().replaceAll("\"", "");
					int pointIndex = param.indexOf('.');
					String shortNum = param.substring(0, pointIndex);
					String memberNum = param.substring(pointIndex + 1, param.length());
					membValues.put(shortNum, memberNum);
				});
			} catch (Exception e1) {
				throw new KDBizException(String.format(ResManager.loadKDString("%s \u65e0\u6548\u516c\u5f0f", "VFormulaPlugin_0", "fi-bcm-formplugin", new Object[0]), formula));
			}
			// Subclasses can rewrite the parsed pairs here before any lookup runs.
			dealmembValues(membValues);
			membValues.entrySet().forEach(e -> {
				// Short numbers not belonging to this model are skipped; the map keys are
				// lower-cased, so matching ignores case.
				if (dimMap2Number.get(e.getKey().toLowerCase(Locale.ENGLISH)) != null) {
					String membEntityNum = dimMap2Number.get(e.getKey().toLowerCase(Locale.ENGLISH)).p2;
					// The dimension is found by its full number within the current model; its id
					// then limits the member query to that dimension.
					DynamicObject dimdynaObj = QueryServiceHelper.queryOne("bcm_dimension", "id,name", new QFilter[]{new QFilter("number", "=", dimMap2Number.get(e.getKey().toLowerCase(Locale.ENGLISH)).p1), new QFilter("model", "=", getModelId())});
					String value = e.getValue();
					DynamicObject dynaObj;
					// Entity members may be written as parent_number
					if (SysDimensionEnum.Entity.getShortnumber().equalsIgnoreCase(e.getKey()) && value.contains("_")) {
						dynaObj = getEntityByNumber(membEntityNum, dimdynaObj, value);
					} else {
						dynaObj = QueryServiceHelper.queryOne(membEntityNum, "id,name,number", new QFilter[]{new QFilter("number", "=", value), new QFilter("dimension", "=", dimdynaObj.getLong("id"))});
					}
					if (dynaObj == null) {
						this.getView().showTipNotification(String.format(ResManager.loadKDString("\u7ef4\u5ea6[%1$s]\u4e2d\u4e0d\u5b58\u5728\u8be5\u6210\u5458\u7f16\u7801[%2$s]", "VFormulaPlugin_1", "fi-bcm-formplugin", new Object[0]), dimdynaObj.getString("name"), e.getValue()));
						// This return leaves only the current lambda call, so the remaining
						// entries are still processed after the tip is shown.
						return;
					}
					// A fresh object holding just id, name and number is built in the member
					// entity type and set into the F7 property that bindCtrlMapping created for
					// this dimension.
					DynamicObject o = ORM.create().newDynamicObject(membEntityNum);
					o.set("id", dynaObj.getLong("id"));
					o.set("name", dynaObj.get("name"));
					o.set("number", dynaObj.get("number"));
					this.getModel().setValue(sugarF7Key(membEntityNum, dimMap2Number.get(e.getKey().toLowerCase(Locale.ENGLISH)).p1), o);
				}
			});
		}
	}

	/**
	 * Reads "P01_E01" as parent number P01 and member number E01, the same shape
	 * wrapFormulaEntityParam writes, and matches on both, so an entity number that sits under
	 * several parents resolves to one member.
	 */
	private DynamicObject getEntityByNumber(String membEntityNum, DynamicObject dimdynaObj, String value) {
		String[] split = value.split("_");
		value = split[1];
		String pNumber = split[0];
		QFilter qFilter = new QFilter("number", "=", value).and("parent.number", "=", pNumber).and("dimension", "=", dimdynaObj.getLong("id"));
		return QueryServiceHelper.queryOne(membEntityNum, "id,name,number", qFilter.toArray());
	}

	/**
	 * Empty here; being public and non-final, it can be overridden to adjust the parsed
	 * short-number-to-member map before lookup.
	 */
	public void dealmembValues(Map<String, String> membValues) {

	}

	// Builds the panel holding one member F7 field per dimension
	private void buildPageViewPanel(Collection<DynamicObject> ls) {
		FlexPanelAp flex = new FlexPanelAp();
		flex.setKey("memberpanel");
		FieldsetPanelAp fieldsetpanelap = new FieldsetPanelAp();
		fieldsetpanelap.setKey("membfieldpanel");
		flex.getItems().add(fieldsetpanelap);
		// One Style instance, with a 1px top and 15px bottom margin, is shared by the fieldset and
		// every field.
		Style style = new Style();

		Margin margin = new Margin();
		margin.setTop("1px");
		margin.setBottom("15px");

		style.setMargin(margin);
		fieldsetpanelap.setStyle(style);
		fieldsetpanelap.setAlignItems("right");
		FormulaTicketer<DynamicObject> ticketer = getFormulaTicketer();
		Map<String, String> keyToname = new HashMap<>();
		// Tips are keyed by the ticketer value's own key; where that matches a field key, the tip
		// becomes the label instead of the dimension name.
		ticketer.forEach(e -> {
			if (e.getValue().isShowTips()) {
				keyToname.put(e.getValue().getKey(), e.getValue().getTips());
			}
		});
		if (ls != null) {
			ls.forEach(e -> {
				FieldAp f7Field = new FieldAp();
				BasedataField basedata = new BasedataField();
				String key = sugarF7Key(e.getString("membermodel"), e.getString("number"));
				f7Field.setKey(key);
				if (keyToname.get(key) != null) {
					f7Field.setName(new LocaleString(ResManager.loadKDString(keyToname.get(key), "VFormulaPlugin_" + key, "fi-bcm-formplugin", new Object[0])));
				} else {
					f7Field.setName(new LocaleString(e.getString("name")));
				}
				f7Field.setFieldTextAlign("center");
				f7Field.setTextAlign("right");
				f7Field.setAlignSelf("center");
				f7Field.setStyle(style);
				f7Field.setLabelDirection("h");
				f7Field.setQuickAddNew(false);

				basedata.setViewDetail(false);
				basedata.setKey(e.getString("membermodel"));
				basedata.setBaseEntityId(e.getString("membermodel"));
				// Display properties come from the "displayProp" form parameter, defaulting to
				// number and name.
				String displayProp = getFormCustomParam("displayProp") == null ? "number,name" : (String) getFormCustomParam("displayProp");
				basedata.setDisplayProp(displayProp);
				f7Field.setField((Field) basedata);
				fieldsetpanelap.getItems().add(f7Field);
			});
		}
		// The hook runs after all dimension fields are added and before the metadata is sent, so
		// fields added by an override appear after them.
		addFieldToMemberpanel(fieldsetpanelap, style);
		this.getView().updateControlMetadata("memberpanel", flex.createControl());
	}

	/**
	 * Empty here; an override can append extra fields to the fieldset before the panel is
	 * rendered.
	 */
	public void addFieldToMemberpanel(FieldsetPanelAp fieldsetpanelap, Style style) {
	}

	// Supplies the F7 control for each member field, filtered by the ticketer or as a single-member F7
	@Override
	public void onGetControl(OnGetControlArgs e) {
		String ctrlKey = e.getKey();
		// Only dimension F7 keys are handled; the "_id" suffix is excluded so companion id
		// properties are not given a control.
		if (ctrlKey.startsWith("bcm_") && !ctrlKey.endsWith("_id")) {
			AtomicReference<String> sql = new AtomicReference<>();
			getFormulaTicketer().forEach(f -> {
				if (ctrlKey.equals(f.getKey())) {
					sql.set(f.getValue().getFilterString());
				}
			});
			// A non-empty filter string from the ticketer gives a plain BasedataEdit limited by
			// that filter and labelled with name only; otherwise a single-member F7 bound to the
			// dimension is built.
			if (StringUtils.isNotEmpty(sql.get())) {
				BasedataEdit bsEdit = new BasedataEdit();
				bsEdit.setKey(ctrlKey);
				bsEdit.setModel(getModel());
				bsEdit.setView(getView());
				bsEdit.setFieldKey(ctrlKey);
				bsEdit.setDisplayProp("name");
				bsEdit.setQFilter(QFilter.of(sql.get()));
				bsEdit.addBeforeF7SelectListener(this);
				e.setControl(bsEdit);
			} else {
				String entityNum = getEntityNumByF7key(ctrlKey);
				String dimNum = splitUserDefineDimNumByF7key(ctrlKey);

				QFBuilder qf = new QFBuilder();
				qf.add("model", "=", getModelId())
						.add("membermodel", "=", entityNum);
				// A non-null dimension number from the key narrows the lookup to one dimension;
				// otherwise the model and member entity alone select the dimension.
				if (dimNum != null) {
					qf.add("number", "=", QueryDimensionServiceHelper.getDimNumberEgnoreCase(dimNum, getModelId()));
				}
				DynamicObject dim = BusinessDataServiceHelper
						.loadSingleFromCache("bcm_dimension", "id",
								qf.toArray());

				BasedataEditSingleMemberF7 basedataSingleF7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(), this.getModel(), this.getModelId(), dim.getLong("id"), ctrlKey, null, false);
				basedataSingleF7.setDisplayAllFyOrPeriodMemb(true);

				// The entity tree gets different custom data depending on isRPT: a source-page
				// marker in one case and an org scheme flag in the other, kept alongside any
				// custom data already on the F7.
				if (this.isRPT() && "bcm_entitymembertree".equals(ctrlKey)) {
					Map<String, Object> customData = basedataSingleF7.getCustomData();
					if (customData == null) {
						customData = new HashMap<>(16);
					}
					customData.put("sourcePage", "rpt-formula");
					basedataSingleF7.setCustomData(customData);
				}

				else if ("bcm_entitymembertree".equals(ctrlKey)) {
					Map<String, Object> customData = basedataSingleF7.getCustomData();
					if (customData == null) {
						customData = new HashMap<>(16);
					}
					customData.put("orgCslschemeFlag", "1");
					basedataSingleF7.setCustomData(customData);
				}

				// Process members are limited to the descendants of CCTotal and CT
				if ("bcm_processmembertree".equals(entityNum)) {
					basedataSingleF7.setCustomFilter(new QFilter("model", "=", getModelId()).and(new QFilter("id", "in", DimMemberQueryUtil.findDimAllSonMembs(getModelId(), "bcm_processmembertree", Arrays.asList(new String[]{"CCTotal","CT"})))));
				}

				e.setControl(basedataSingleF7);
			}
		}
	}




	/**
	 * Loads the model's dimensions sorted by dseq and, as a side effect, refills dimMap2Number
	 * with lower-cased short number -> (number, member entity).
	 */
	private Collection<DynamicObject> getAllDimensions() {
		Long modelId = getModelId();
		Collection<DynamicObject> ls = BusinessDataServiceHelper.loadFromCache("bcm_dimension",
				"name,id,number,shortnumber,membermodel",
				new QFBuilder().add("model", "=", modelId).toArray(), "dseq asc").values();
		ls.forEach(e -> dimMap2Number.put(e.getString("shortnumber").toLowerCase(Locale.ENGLISH), Pair.onePair(e.getString("number"), e.getString("membermodel"))));
		return ls;
	}

	private void setF7LookUpFilter(String membEntityNum, String f7Key, String dimNumber) {
		BasedataEdit f7 = (BasedataEdit) this.getControl(f7Key);
		// Every base member of the entity is loaded up front; the branches below choose which ids
		// go into the lookup filter.
		DynamicObjectCollection members = MemberServiceHelper.getAllBaseMember(membEntityNum, "id,dimension.number", getModelId());
		List<Object> ids = new ArrayList<>();
		// Process members are limited to the descendants of CCTotal and CT, matching the
		// single-member F7 filter in onGetControl.
		if("bcm_processmembertree".equals(membEntityNum)){
			Set<Object> process    = DimMemberQueryUtil.findDimAllSonMembs(getModelId(), "bcm_processmembertree",Arrays.asList(new String[]{"CCTotal","CT"}));
			ids.addAll(process);
		} else {
			members.forEach(member -> {
				// The user-defined member entity holds several dimensions, so only members of this
				// dimension number are kept; other entities take every member.
				if (membEntityNum.equals("bcm_userdefinedmembertree")) {
					if (dimNumber.equals(member.getString("dimension.number"))) {
						ids.add(member.getLong("id"));
					}
				} else {
					ids.add(member.getLong("id"));
				}
			});
		}
		QFilter filter = new QFilter("id", "in", ids.toArray());
		f7.getQFilters().add(filter);
	}

	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		try {
			// The form gets a clone of the original entity type; CloneNotSupportedException is
			// rethrown unchecked.
			e.setNewEntityType(e.getOriginalEntityType().clone());
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		String oprtId = args.getOperateKey();
		// Only confirm builds a formula; every other operation falls through to close the view.
		if ("confirm".equals(oprtId)) {
			FormulaTicketer<DynamicObject> ticketer = getFormulaTicketer();
			// The function name defaults to "V" when the "formulanumber" parameter is absent.
			String formulanumber = getFormCustomParam("formulanumber") == null ? "V" : (String) getFormCustomParam("formulanumber");
			StringBuffer formula = new StringBuffer(formulanumber).append('(');
			AtomicBoolean exit = new AtomicBoolean(false);
			// Parameters follow property order. Validation runs for every dimension property, even
			// empty ones, and the first non-empty message stops the operation with an exception.
			this.getModel().getDataEntity().getDataEntityType().getProperties().forEach(p -> {
				if (p.getName().startsWith("bcm_") && !p.getName().endsWith("_id")) {
					String msg = ticketer.validate(p.getName(), this.getModel().getDataEntity().getDynamicObject(p.getName()));
					if (StringUtils.isNotEmpty(msg)) {
						throw new KDBizException(msg);
					}
					if (this.getModel().getValue(p.getName()) != null) {
						// The entity member is written with its parent, as "E.P01_E01", so the
						// round trip through getEntityByNumber can tell apart same-numbered
						// members under different parents.
						if("bcm_entitymembertree".equals(p.getName())){
							formula.append(wrapFormulaEntityParam(p.getName()));
						}else{
						formula.append(wrapFormulaParam(p.getName()));
						}
						formula.append(',');
						exit.set(true);
					}
				}
			});
			// With no member selected, the tip is shown and the method returns before the close
			// call, so the dialog stays open.
			if (!exit.get()) {
				this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u81f3\u5c11\u9009\u62e9\u4e00\u4e2a\u6210\u5458\u3002", "VFormulaPlugin_2", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			// Removes the trailing comma: V("X.A01","Y.B02", becomes V("X.A01","Y.B02" before the
			// closing parenthesis.
			formula.deleteCharAt(formula.length() - 1);
			addFormulaParam(formula);
			formula.append(')');
			this.getView().returnDataToParent(formula);
		}
		this.getView().close();
	}

	/**
	 * Empty here; anything an override appends goes straight after the last member parameter and
	 * before ')', so it must supply its own leading comma.
	 */
	public void addFormulaParam(StringBuffer formula) {
	}

	public FormulaTicketer<DynamicObject> getFormulaTicketer() {
		String ticketerStr = (String) getFormCustomParam("FormulaTicketer");
		if (ticketer == null) {
			// The form parameter is read on each call but used only while no ticketer is cached;
			// an empty parameter gives a default FormulaTicketer.
			ticketer = StringUtils.isEmpty(ticketerStr) ? new FormulaTicketer<>() : (FormulaTicketer<DynamicObject>) deSerializedBytes(ticketerStr);
		}
		return ticketer;
	}

	/**
	 * Produces "shortnumber.membernumber" in double quotes, for example "X.A01", using the
	 * member's dimension short number.
	 */
	private String wrapFormulaParam(String propName) {
		StringBuilder param = new StringBuilder();
		param.append('"');
		DynamicObject dyna = this.getModel().getDataEntity().getDynamicObject(propName);
		param.append(dyna.getString("dimension.shortnumber"));
		param.append('.');
		param.append(dyna.getString("number"));
		param.append('"');
		return param.toString();
	}

	private String wrapFormulaEntityParam(String propName) {
		StringBuilder param = new StringBuilder();
		param.append('"');
		DynamicObject dyna = this.getModel().getDataEntity().getDynamicObject(propName);
		param.append(dyna.getString("dimension.shortnumber"));
		param.append('.');
		param.append(dyna.getString("parent.number"));
		param.append("_");
		param.append(dyna.getString("number"));
		param.append('"');
		return param.toString();
	}
}
