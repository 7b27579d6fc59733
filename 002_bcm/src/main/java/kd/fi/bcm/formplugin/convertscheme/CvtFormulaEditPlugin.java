/*
 * Backs a modal editor for conversion formulas, shown in a custom text control and kept as tokens
 * whose real formula text sits in the page cache under random "signs". Combo selections
 * (conversion factor, exchange rate, previous-period rate) become CVT tokens through addFactor.
 * The f(x) event and the rights combo open V, inv or esp sub-forms, and closedCallBack caches each
 * returned formula and display name under a sign. Confirm sets an "issave" flag and asks the
 * control for its text, so the following "getText" event validates the formula, turns it into raw
 * text plus a readable name version and returns both to the parent; without the flag, "getText"
 * only refreshes the display. setComboBox must run first, because EXCHANGE_INFO in the page cache
 * is read later by propertyChanged and transFormula.
 */
package kd.fi.bcm.formplugin.convertscheme;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.FormulaEnum;
import kd.fi.bcm.business.formula.model.FormulaPoolManager;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.ExpressionServiceHelper;
import kd.fi.bcm.business.serviceHelper.FormulaServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.CvtFactorEnum4Edit;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.invest.HolderTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.checkupchk.util.CheckedFormulaUtil;
import kd.fi.bcm.formplugin.intergration.formula.validate.FTicket;
import kd.fi.bcm.formplugin.intergration.formula.validate.FormulaTicketer;
import kd.fi.bcm.formplugin.intergration.formula.validate.IValidate;
import kd.fi.bcm.formplugin.intergration.formula.validate.NotNullValidate;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.spread.formula.EncoderService;

import org.apache.commons.lang.RandomStringUtils;

public class CvtFormulaEditPlugin extends AbstractBaseFormPlugin implements DynamicPage {
	
	/**
	 * Used only to log name-translation failures in closedCallBack.
	 */
	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(CvtFormulaEditPlugin.class);   	
	/**
	 * Prefix of the signs that addFactor creates for combo-based CVT tokens.
	 */
	public static final String CVTFORMULACV = "cvtformulacb";
	private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
	private static final String FORMULA_SETTING_TXT="formulasettingtext";
	private static final String FORMULA="formula";
	private static final String EXCHANGE = "exchange";
	private static final String PRE_EXCHANGE = "preexchange";
	/**
	 * Page-cache key for the serialized map from exchange-rate account number to name, written by
	 * setComboBox.
	 */
	private static final String EXCHANGE_INFO = "exchangeInfo";
	private static final String CVT_FACTOR = "cvtfactor";
	
	@Override
	public void initialize() {
		super.initialize();
		// Mappings are bound only when the page interface supplies a page for this view.
		if (getPage(getView()) != null) {
			getPage(getView()).bindCtrlMapping(getView());
		}
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Of these keys, only "confirm" has its own branch in click below.
		this.addClickListeners("btn_del","btn_+","btn_-","btn_*","btn_/","btn_(","btn_)","btn_v");
		this.addClickListeners("confirm");
         
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.setComboBox(); //设置折算系数、汇率选择框内容
		// Combo items and EXCHANGE_INFO are set up before any existing formula is loaded into the
		// control.
		this.buildEditPage();
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		// The value is read from the model, not the event, and null returns at once; this covers
		// the reset at the end of this method, which sets the field back to null.
		Object newValue = this.getModel().getValue(key);
		
		if (newValue == null) {
			return;
		}
		String number = String.valueOf(newValue);
		if (key.equals(CVT_FACTOR)) {
			// A factor numbered, say, F1 becomes the token CVT("cvtfactor@F1"), displayed with the
			// enum name.
			String name = CvtFactorEnum4Edit.getCvtFactorEnum4EditByNumber(number).getName();
			addFactor(key, name, number);
			 
		}else if (key.equals(EXCHANGE) || key.equals(PRE_EXCHANGE)) {
			@SuppressWarnings("unchecked")
			Map<String,String> exchangeInfo = (Map<String,String>)ObjectSerialUtil.deSerializedBytes(getPageCache().get(EXCHANGE_INFO));
			// Previous-period items carry the number "pre" plus the account number (see
			// setComboBox), so the first "pre" is stripped to find the rate name, which is then
			// wrapped in the localized previous-period label.
			String name = key.startsWith("pre")?String.format(ResManager.loadKDString("上期%s", "CvtFormulaEditPlugin_0", FI_BCM_FORMPLUGIN, new Object[0]),exchangeInfo.get(number.replaceFirst("pre", ""))):exchangeInfo.get(number);
			addFactor(key, name, number);
		}else if (key.equals("rights")) {
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
			
			if ("inv".equals(number)) {
				formShowParameter.setFormId("bcm_invfunctionset");
				CloseCallBack closeCallBack = new CloseCallBack(this, "invformulacb");
				formShowParameter.setCloseCallBack(closeCallBack);
			}else if ("esp".equals(number)) {
				formShowParameter.setFormId("bcm_espfunctionset");
				CloseCallBack closeCallBack = new CloseCallBack(this, "espformulacb");
				formShowParameter.setCloseCallBack(closeCallBack);
			}
			getView().showForm(formShowParameter);
		}
		
		// Resets the combo so the same item can be picked again for another token.
		this.getModel().setValue(key, null);
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control)evt.getSource()).getKey();
		// The flag makes the "getText" reply to packGetText validate and return the formula
		// instead of just refreshing the display.
		if (key.equals("confirm")) {
			getPageCache().put("issave", "true");
			CustomControl custom = getView().getControl(FORMULA_SETTING_TXT);
			custom.setData(CheckedFormulaUtil.packGetText());
		}
		 
	}
	@Override
	public void customEvent(CustomEventArgs eventArgs) {
		switch(eventArgs.getEventName()) {
		// An empty argument opens a new V formula filled with defaults; otherwise the argument is
		// an existing sign, and the formula cached under it is reopened for editing.
		case "f(x)":
		    String key = eventArgs.getEventArgs();
		    if (StringUtils.isEmpty(key)) {
		        VFormula v = buildDefaultFormula();
		        showVPanel("formula_fx_", null, v.toString());
		    } else if (key.startsWith("formula_fx_")) {
		        showVPanel("formula_fx_", key, getPageCache().get(key));
		    } else if (key.startsWith("invformulacb")) {
		        showVPanel("invformulacb", key, getPageCache().get(key));
		    } else if (key.startsWith("espformulacb")) {
		        showVPanel("espformulacb", key, getPageCache().get(key));
			}
		    break;
		case "getText":
			String text = eventArgs.getEventArgs();
			// The flag is removed before validation, so the next getText only refreshes even if
			// this one throws.
			if(getPageCache().get("issave") != null) {
				getPageCache().remove("issave");
				boolean startWithEq = false;
				// Line breaks and Unicode control characters (\p{C}) are removed before the empty
				// check and parsing.
				text = text.replaceAll("\n", "");
				text = text.replaceAll("\\p{C}", "");
				if (StringUtils.isEmpty(text)) {
					this.getView().showTipNotification(ResManager.loadKDString("请填写折算公式", "CvtFormulaEditPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]));
					break;
				}
				// A leading "=" is accepted but dropped, and the parent view shows a notice after
				// the result is returned.
				if(text.startsWith("=")){
					text = text.replaceFirst("=", "");
					startWithEq = true;
				}
				
				if(ChkCheckServiceHelper.isChinese(text)) {
					throw new KDBizException(ResManager.loadKDString("公式中不能包含中文和中文字符。请检查公式。","CvtFormulaEditPlugin_2",FI_BCM_FORMPLUGIN));
				}
				
				// Signs are replaced by their cached formula text; element 0 is the builder
				// holding the left, comparison and right parts, and element 1 is the string passed
				// to checkCanExcecuteDiff.
				Object[] resultList = CheckedFormulaUtil.changeVFuntionToNumber(text, getPageCache());
				String exepr = CheckedFormulaUtil.getFormulaFromObjectResult(resultList);
				FormulaPoolManager poolMng=ChkCheckServiceHelper.getPoolMng(exepr);
				// An expression that yields no formulas in the pool is rejected.
				if(!poolMng.iterator().hasNext()){
					throw new KDBizException(ResManager.loadKDString("请检查折算公式。", "CvtFormulaEditPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]));
				}
				CheckedFormulaUtil.FormulaBulider formulas = (CheckedFormulaUtil.FormulaBulider)resultList[0];
				CheckedFormulaUtil.checkCanExcecuteDiff((String)resultList[1], formulas.getCompsb().toString(), false);
				// Joins left, comparison and right, then gets the raw formula paired with its
				// readable form.
				Pair<String,String> result = getFormula(formulas);
				returnDataToParent(result);
				if(startWithEq){
					this.getView().getParentView().showTipNotification(ResManager.loadKDString("无需写入=等号。","CvtFormulaEditPlugin_4",FI_BCM_FORMPLUGIN));
				}
				this.getView().close();
			}else{ 
				// Refresh path: signs in the text are rebuilt from the page cache and sent back as
				// an updateText operation.
				CustomControl custom = getView().getControl(FORMULA_SETTING_TXT);
				String newtext = FormulaServiceHelper.rebuildFormula(text, getPageCache());
	    		JSONObject data = new JSONObject();
	    		data.put("operate", "updateText");
	    		data.put("data", newtext);
	    		custom.setData(data);
			}
		}
	}
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		// New tokens (action ids exactly "formulacb", "invformulacb" or "espformulacb") get a
		// fresh sign and add text; an existing sign as the action id is reused and the control is
		// asked to resend its text.
		String key = e.getActionId();
		CustomControl custom = getView().getControl(FORMULA_SETTING_TXT);
		Object data = e.getReturnData();
		// A closed sub-form with no return data leaves the cache and the text unchanged.
		if (data == null) {
			return;
		}
		String formula = "";
		String sign = "";
		Object packGetText = CheckedFormulaUtil.packGetText();
		Map<String,String> dataCache = Maps.newHashMap();
		
		if("formulacb".equals(key)) {
			formula = data.toString();
			sign = getComboSign("formula_fx_");
			dataCache.put(sign, formula);
			//获取vformula名称用spread显示
			try {
				// If translation fails, the error is only logged, no text is added, and the
				// formula is still cached by the puts at the end.
				String returnData = InvestServiceHelper.translateInvformla(formula,getModelId());
				dataCache.put(sign+"name", returnData);
				custom.setData(FormulaServiceHelper.packAddText(sign, returnData));
			} catch (Exception e1) {
				log.error("error", e1);
			}
		}else if(key.startsWith("formula_fx_")){
			formula = data.toString();
			sign = key;
			//获取vformula名称用spread显示
			try {
				// Here a failed translation puts neither entry into dataCache, but the final put
				// still stores the formula under the key.
				String vFormulaName = InvestServiceHelper.translateInvformla(formula,getModelId());
				dataCache.put(key, formula);
				dataCache.put(key+"name", vFormulaName);
			} catch (Exception e1) {
				log.error("error", e1);
			}
			custom.setData(packGetText);
		} else if(key.equals("invformulacb") || key.equals("espformulacb")){
			sign = getComboSign(key);
			// Inv and esp forms return a HashMap with "formula" and "name" entries.
			formula = ((HashMap)data).get("formula").toString();
			String invFormulaName = ((HashMap)data).get("name").toString();
			dataCache.put(sign, formula);
			dataCache.put(sign+"name", invFormulaName);
			custom.setData(FormulaServiceHelper.packAddText(sign, invFormulaName));
		} else if(key.startsWith("invformulacb") || key.startsWith("espformulacb")){
			sign = key;
			formula = ((HashMap)data).get("formula").toString();
			String invFormulaName = ((HashMap)data).get("name").toString();
			dataCache.put(sign, formula);
			dataCache.put(sign+"name", invFormulaName);
			custom.setData(packGetText);
		}
		
		// The map is merged first, and then the sign-to-formula entry is written directly, so the
		// formula is kept even when its name could not be translated.
		getPageCache().put(dataCache);
		getPageCache().put(sign, formula);
	}
	/**
	 * The builder's three parts joined in order form the full formula, such as left, then ">",
	 * then right.
	 */
	private Pair<String,String> getFormula(CheckedFormulaUtil.FormulaBulider formulas){
		String formula = 
				formulas.getLeftsb().toString()+
				formulas.getCompsb().toString()+
				formulas.getRigntsb().toString();
		return this.transFormula(formula);
	}
	
	private  void setComboBox() {
		ComboEdit cvtFactor = (ComboEdit)this.getControl(CVT_FACTOR);
		List<ComboItem> factors =new ArrayList<ComboItem>(10);
		// Factor items come from the enum's current-usage set, with the enum number as each item's
		// value.
		for(CvtFactorEnum4Edit factor :CvtFactorEnum4Edit.getCurrentUsage()){
			factors.add(new ComboItem(new LocaleString(factor.getName()), factor.getNumber()));
		}
		cvtFactor.setComboItems(factors);
		
		ComboEdit exchange =(ComboEdit)this.getControl(EXCHANGE);
		ComboEdit preExchange =(ComboEdit)this.getControl(PRE_EXCHANGE);
		List<ComboItem> items = new ArrayList<ComboItem>();
		List<ComboItem> preItems = new ArrayList<ComboItem>();
		
		// Exchange rates are account members under parent "ExchangeRate" in the current model,
		// ordered by dseq.
		QFilter qFilter = new QFilter("model", "=", getModelId());
		qFilter.and("parent.number", "=", "ExchangeRate");
		Map<String,String> exchangeInfo = new HashMap<>();
		DynamicObjectCollection cols = QueryServiceHelper.query("bcm_accountmembertree", "name,number", new QFilter[]{qFilter}, "dseq");
		for(DynamicObject dot : cols){
			String name = dot.getString("name");
			String number = dot.getString("number");
			items.add(new ComboItem(new LocaleString(name), number));
			// Each rate gives two items: for number ER1 named Avg, the exchange item is (Avg, ER1)
			// and the previous-period item is (localized previous Avg, preER1).
			preItems.add(new ComboItem(new LocaleString(String.format(ResManager.loadKDString("上期%s", "CvtFormulaEditPlugin_0", FI_BCM_FORMPLUGIN, new Object[0]),name)), "pre"+number));
			exchangeInfo.put(number,name);
		}
		exchange.setComboItems(items);
		preExchange.setComboItems(preItems);
		// Stored serialized so later requests can map numbers back to names.
		getPageCache().put(EXCHANGE_INFO, ObjectSerialUtil.toByteSerialized(exchangeInfo));
	}
	
	private void buildEditPage(){
		// The parent passes any existing formula as the "formula" custom parameter; null means the
		// editor starts empty.
		String formula = (String) getView().getFormShowParameter().getCustomParam(FORMULA);
		if(formula!=null){
			CustomControl custom = getView().getControl(FORMULA_SETTING_TXT);
			custom.setData(this.packFormula(formula));
		}
		
	}
	
	private void addFactor(String key,String value,String number){
		CustomControl custom = getView().getControl(FORMULA_SETTING_TXT);
		// The sign is "cvtformulacb" plus five random characters, and the CVT text, for example
		// CVT("exchange@ER1"), is cached under it while the control shows only the non-editable
		// name.
		String sign = this.getComboSign(CVTFORMULACV);
		number = "CVT(\"" + key +"@"+number+"\")";
		getPageCache().put(sign, number);
		custom.setData(CheckedFormulaUtil.packAddTextNoEdit(sign, value));
	}
	
	private String getComboSign(String type){
		// Five random alphanumerics, lowercased; nothing checks for a clash with an existing sign.
		return type+RandomStringUtils.randomAlphanumeric(5).toLowerCase(Locale.ENGLISH);
	};
	
	/**
	 * Returns the raw formula paired with a readable version in which every parsed function is
	 * replaced by its display name.
	 */
	private Pair<String,String> transFormula(String formula){
		ExpressParser parser = new ExpressParser();
		EncoderService coder = new EncoderService();
		StringBuilder chinese = new StringBuilder();
		try {
			@SuppressWarnings("unchecked")
			Map<String,String> exchangeInfo = (Map<String,String>)ObjectSerialUtil.deSerializedBytes(getPageCache().get(EXCHANGE_INFO));
			// p1 is the parsed expression and p2 the functions in order; the loop treats uppercase
			// letters in p1 as function placeholders.
			Pair<String, List<IFormula>> pair = parser.parse(formula, coder);
			int flag = 0;
			for (int i = 0; i < pair.p1.length(); i++) {
				if (pair.p1.charAt(i) >= 'A' && pair.p1.charAt(i)<='Z') {
					// An uppercase letter appends a name only where checkFactorComplete is true,
					// and then flag moves to the next function in p2; other uppercase letters are
					// dropped, and every other character is copied as is.
					if(ExpressionServiceHelper.checkFactorComplete(i,pair.p1)){
						chinese.append(this.transToChinese(pair.p2.get(flag),exchangeInfo));
						flag++;
					}
				} else {
					chinese.append(pair.p1.charAt(i));
				}
			}
		} catch (Exception e) {
			throw new KDBizException(ResManager.loadKDString("请检查折算公式",
					"CvtFormulaEditPlugin_5", FI_BCM_FORMPLUGIN, new Object[0]));
		}
		return Pair.onePair(formula, chinese.toString());
	}
	
	private String transToChinese(IFormula f,Map<String,String> exchangeInfo){
		StringBuilder chinaName = new StringBuilder();
		if(f.getName().equals("CVT")){
			// A CVT argument has the form "key@number", as built by addFactor, so index 0 picks
			// the combo kind and index 1 the item.
			String number[] = f.getParamList().get(0).toString().split("@");
			if(number[0].equals(CVT_FACTOR)){
				chinaName.append(CvtFactorEnum4Edit.getCvtFactorEnum4EditByNumber(number[1]).getName());
			}else if(number[0].equals(EXCHANGE)||number[0].equals(PRE_EXCHANGE)){
				chinaName.append(number[1].startsWith("pre")?String.format(ResManager.loadKDString("上期%s", "CvtFormulaEditPlugin_0", FI_BCM_FORMPLUGIN, new Object[0]),exchangeInfo.get(number[1].replaceFirst("pre", ""))):exchangeInfo.get(number[1]));
			}else if(number[0].equals("rights")){
				chinaName.append(ResManager.loadKDString("等效持股比例", "CvtFormulaEditPlugin_6", FI_BCM_FORMPLUGIN, new Object[0]));
			}
		
		}else if(f.getName().equals(FormulaEnum.Inv.name())){
			// Inv parameters 1 and 2 are account and change-type numbers, shown as "account
			// name|change type name".
			String aNumber = f.getParamList().get(1).toString();
			String ctNumber = f.getParamList().get(2).toString();
			
			DynamicObject account = DimensionServiceHelper.queryMemberNameByNumber("bcm_accountmembertree", getModelId(), aNumber);
			DynamicObject changeType = DimensionServiceHelper.queryMemberNameByNumber("bcm_changetypemembertree", getModelId(), ctNumber);
			
			chinaName.append(account.getString("name"));
			chinaName.append('|');
			chinaName.append(changeType.getString("name"));
		}else if(f.getName().equals(FormulaEnum.Esp.name())){
			// Esp parameter 1 is a holder-type number, shown by its enum name.
			String numberType = f.getParamList().get(1).toString();
			chinaName.append(HolderTypeEnum.getNameByNumber(numberType));
		} else if(f.getName().equals("V")){
			
			// V formulas are translated by the check-formula service with the account and
			// changetype dimensions; a function matching none of the branches contributes an empty
			// string.
			String oldValue = f.toString();
			chinaName.append(ChkFormulaServiceHelper.translateChkformla(oldValue, getModelId(),1,"account;changetype"));
			
		}
		
		return chinaName.toString();
	}
	
	/**
	 * V函数
	 **/
	private VFormula buildDefaultFormula() {
		// Builds a V formula with one default member per dimension of the model, for example a
		// non-system dimension P1 becomes "P1.P1None".
		VFormula v = new VFormula();
		v.initParam(new ParamList());
		QFilter qf = new QFilter("model.id", "=", getModelId());
		QFilter[] qfs = new QFilter[1];
		qfs[0] = qf;
		String selectFields = "id,name,number,shortnumber,"
				+ "issysdimension";
		DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_dimension", selectFields, qfs);
		
		for(DynamicObject dim : dcs){
			String shortnumber = dim.getString("shortnumber");
			boolean issysdimension = dim.getBoolean("issysdimension");
			if(DimTypesEnum.CURRENCY.getShortNumber().equals(shortnumber)){
				ParamItem pi = new ParamItem(DimTypesEnum.CURRENCY.getShortNumber()+"."+"EC");
				v.getParamList().add(pi);
			}
			// The audit-trail default is added only when isExistAuditTrailDimension is true;
			// otherwise that dimension goes on through the chain below.
			if(isExistAuditTrailDimension() && DimTypesEnum.AUDITTRIAL.getShortNumber().equals(shortnumber)){
				ParamItem pi = new ParamItem(DimTypesEnum.AUDITTRIAL.getShortNumber()+"."+"ATTotal");
				v.getParamList().add(pi);
			}else if(DimTypesEnum.INTERCOMPANY.getShortNumber().equals(shortnumber)){
				ParamItem pi = new ParamItem(DimTypesEnum.INTERCOMPANY.getShortNumber()+"."+"ICNone");
				v.getParamList().add(pi);
			}else if(DimTypesEnum.MYCOMPANY.getShortNumber().equals(shortnumber)){
				ParamItem pi = new ParamItem(DimTypesEnum.MYCOMPANY.getShortNumber()+"."+"MCNone");
				v.getParamList().add(pi);
			}else if(DimTypesEnum.MULTIGAAP.getShortNumber().equals(shortnumber)){
				ParamItem pi = new ParamItem(DimTypesEnum.MULTIGAAP.getShortNumber()+"."+"PRCGAAP");
				v.getParamList().add(pi);
			}else if(DimTypesEnum.DATASORT.getShortNumber().equals(shortnumber)){
				ParamItem pi = new ParamItem(DimTypesEnum.DATASORT.getShortNumber()+"."+"Actual");
				v.getParamList().add(pi);
			} else if(!issysdimension) {
				ParamItem pi = new ParamItem(shortnumber + "." + shortnumber + "None");
				v.getParamList().add(pi);
			}
		}
		return v;
	}
	
	/**
	 * f(x)打开
	 */
	private void showVPanel(String type, String key, Object param) {
		// Form choice: a null key or a formula_fx_ key opens bcm_vformula, an invformulacb key
		// opens bcm_invfunctionset, and any other key opens bcm_espfunctionset.
		FormShowParameter formShowParameter = new FormShowParameter();
		CloseCallBack closeCallBack;
		if(key == null || key.startsWith("formula_fx_")) {
			formShowParameter.setFormId("bcm_vformula");
			if(key != null) {
				closeCallBack = new CloseCallBack(this, key);
			} else {
				// A new V formula calls back under "formulacb", which closedCallBack treats as a
				// request for a fresh sign.
				closeCallBack = new CloseCallBack(this, "formulacb");
			}
		} else if(key.startsWith("invformulacb")){
			formShowParameter.setFormId("bcm_invfunctionset");
			closeCallBack = new CloseCallBack(this, key);
		} else {
			formShowParameter.setFormId("bcm_espfunctionset");
			closeCallBack = new CloseCallBack(this, key);
		}
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
		FormulaTicketer<DynamicObject> ticketer = buildTicketer();
		// The sub-form receives the model id, the serialized ticketer and the formula text being
		// edited.
		formShowParameter.setCustomParam("FormulaTicketer", toByteSerialized(ticketer));
		formShowParameter.setCustomParam(FORMULA, param);
		
		formShowParameter.setCloseCallBack(closeCallBack);
		getView().showForm(formShowParameter);
	}
	
	private FormulaTicketer buildTicketer() {
		// Adds one ticket per model dimension: entity dimensions with no validator, and period,
		// year, scenario and process dimensions with no validator but both flags true.
		FormulaTicketer<DynamicObject> ticketer = new FormulaTicketer<>();
		IValidate<DynamicObject> notnull = IValidate.build(NotNullValidate.class);
		DynamicObjectCollection alldims = QueryDimensionServiceHelper.getDimensionBaseInfos(getModelId());
		for (DynamicObject obj : alldims) {
			String entity = obj.getString("membermodel");
			String number = obj.getString("number");
			String name = obj.getString("name");
			if ("bcm_entitymembertree".equals(entity)) {
				ticketer.addTicket(entity, new FTicket<DynamicObject>(entity, name, null, false, false));
			} else if ("bcm_periodmembertree".equals(entity) ||
					"bcm_fymembertree".equals(entity) ||
					"bcm_scenemembertree".equals(entity) ||
					"bcm_processmembertree".equals(entity)) {
				ticketer.addTicket(entity,
						new FTicket<DynamicObject>(entity, name, null, true, true));
			} else {
				// All other dimensions are keyed by sugarF7Key of entity and number and get the
				// not-null validator.
				String sign = sugarF7Key(entity, number);
				ticketer.addTicket(sign, new FTicket<DynamicObject>(entity, name, notnull, true, true));
			}
		}
		return ticketer;
	}

	
	private Object packFormula(String formula){
		// Only the first '>', '<' or '=' is used as the split point; for "A>B" the left "A" and
		// right "B" are each analysed and rejoined around ">".
		int index = -1;
		for(int i = 0 ;i < formula.length();i++){
			char c = formula.charAt(i);
			if(c=='>'||c=='<'||c=='='){
				index = i;
				break;
			}
		}
		JSONObject data = new JSONObject();
		if(index == -1){
			// Without a comparison, the whole formula is analysed as one side.
			data.put("data", FormulaServiceHelper.analyFullFormula(formula,getPageCache(),getModelId()));
			
		}else{
			String left = FormulaServiceHelper.analyFullFormula(formula.substring(0,index),getPageCache(),getModelId());
			String right = FormulaServiceHelper.analyFullFormula(formula.substring(index+1),getPageCache(),getModelId());
			String compare = String.valueOf(formula.charAt(index));
			data.put("data", left+compare+right);
		}
		data.put("operate", "updateText");
		// The text is sent as an updateText operation with the extra "ishide" flag set to "1".
		data.put("ishide", "1");
		return data;
	}
}
