/*
 * Form plugin for editing scene dimension members. It keeps a per-currency decimal-scale list in
 * the page cache and mirrors it as "name:scale" text in scaletext; clicking that text opens a
 * modal scale dialog whose result replaces the cache, the text and the scaleentry rows. When the
 * data type calls for it, a combo of the dimension's enum items is built, and its 1-based keys are
 * mapped back to item ids through a serialized map in the page cache. Removing scene periods that
 * already hold OLAP data needs confirmation; if the user declines, the old selection is restored
 * from the cache. Permission classes are loaded with the member and saved after a successful save.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.enums.CurrencyScaleEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.dimensionnew.prpertychangeaction.PropertyChangeTips;

public class SceneMemberEdit extends DimensionMemberBaseEdit{

	/**
	 * Page-cache key for the serialized map from combo key ("1", "2", ...) to enum item id.
	 */
	private static final String INDEXTOIDS = "indexToIds";
	/**
	 * Filled only by getValueItemIdMap from the page cache, so each reader calls that method
	 * first.
	 */
	private Map<String, Long> indexToIds;
	/**
	 * Key of the scale summary field; it is also the click target and the close-callback action id
	 * for the scale dialog.
	 */
	private static String ctl_scale = "scaletext";
	private static String ctl_scaleentry = "scaleentry";
	/**
	 * Page-cache key for the JSON list of currency maps (id, name, number, scale); the same string
	 * is passed to the scale dialog as "sign".
	 */
	private static String CURRENCYCACHEKEY = "CURRENCYSCALECACHEKEY";

	/**
	 * Seeds the cache once per page. Every currency member of the model gets scale 2, and the text
	 * is built from each name plus CurrencyScaleEnum.TWOSCALE's value. When the model has no
	 * currencies, nothing is cached.
	 */
	private void initCacheCurrencyInfo() {
		// 利用缓存记录修改的币种精度
		if (this.getPageCache().get(CURRENCYCACHEKEY) == null) {
			String modeId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
			DynamicObjectCollection currencyInfoList = getCurrencyInfoList(modeId);
			if (currencyInfoList != null && currencyInfoList.size() > 0) {
				List<Map<String, Object>> list = new ArrayList<>();
				String name;
				String number;
				StringBuilder sb = new StringBuilder();
				for (DynamicObject currencyInfo : currencyInfoList) {
					Map<String, Object> currrencyMap = new HashMap<>();
					Long id = currencyInfo.getLong("id");
					name = currencyInfo.getString("name");
					number = currencyInfo.getString("number");
					currrencyMap.put("id", id);
					currrencyMap.put("name", name);
					currrencyMap.put("number", number);
					currrencyMap.put("scale", 2);

					// The map stores the raw integer 2, while the text shows the enum's display
					// value for the same default.
					sb.append(name).append(':').append(CurrencyScaleEnum.TWOSCALE.getValue()).append(',');
					list.add(currrencyMap);
				}
				String result = sb.toString();
				if (list.size() > 0) {
					this.getPageCache().put(CURRENCYCACHEKEY, SerializationUtils.toJsonString(list));
					// Cuts the trailing comma; the list is non-empty here, so result has at least
					// one character.
					this.getModel().setValue(ctl_scale, result.substring(0, result.length() - 1));
				}
			}
		}
	}
	
	/**
	 * Overlays this member's saved scaleentry rows onto the cached list, matching by currency
	 * number. It must run after initCacheCurrencyInfo, because it does nothing without the cache.
	 * Example: cache CNY(2), USD(2) and saved USD→"4" gives USD scale "4" while CNY keeps 2.
	 */
	private void initCacheScale() {
		// 利用缓存记录修改的币种精度
		if (this.getPageCache().get(CURRENCYCACHEKEY) != null) {
			String modeId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
			String id = (String) this.getView().getFormShowParameter().getCustomParam("id");
			DynamicObjectCollection scaleInfoList = getScaleEntryList(modeId, id);
			if(scaleInfoList == null || scaleInfoList.size() == 0) {
				return;
			}
			List<Map<String, String>> rows = (List<Map<String, String>>)SerializationUtils.fromJsonString(this.getPageCache().get(CURRENCYCACHEKEY), List.class);
			HashMap<String, String> scaleMap = new HashMap<>();
			for (DynamicObject scaleInfo : scaleInfoList) {
				String number = scaleInfo.getString("number");
				String scale = scaleInfo.getString("scale");
				// If a currency number appears twice, the first row in dseq order wins.
				scaleMap.putIfAbsent(number, scale);
			}
			StringBuilder sb = new StringBuilder();
			for (Map<String, String> row : rows) {
				String name = row.get("name");
				String number = row.get("number");
				Object value = scaleMap.get(number);
				if(value != null) {
					String valueStr = value.toString();
					row.put("scale", valueStr);
					
				    sb.append(name).append(':').append(CurrencyScaleEnum.value(valueStr).getValue()).append(',');
					
				} else {
				
				    // Currencies with no saved row keep their cached scale.
				    Object cachedScale = ((Map<?, ?>) row).get("scale");
				    // The value is read through a raw Map because the seeded integer 2 need not
				    // come back as a String after the JSON round trip; String.valueOf turns it
				    // into text for CurrencyScaleEnum.value.
				    sb.append(name).append(':').append(CurrencyScaleEnum.value(String.valueOf(cachedScale)).getValue()).append(',');
				}
			}
			String result = sb.toString();
			// The result is non-empty whenever the cached list has rows, so the substring cannot
			// fail.
			if(!result.isEmpty()) {
				this.getPageCache().put(CURRENCYCACHEKEY, SerializationUtils.toJsonString(rows));
				this.getModel().setValue(ctl_scale, result.substring(0, result.length() - 1));
			}
		}
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		PropertyChangeTips.afterOpenPage(this.getModel(), this.getView());
	}
	
	/**
	 * Lists the model's currency members minus the four excluded numbers, ordered by dseq, so the
	 * cached list and the summary text follow that order.
	 */
	private DynamicObjectCollection getCurrencyInfoList(String modeId) {
		final String selectFields = "id,name,number";
		QFilter modelFilter = new QFilter("model", "=", LongUtil.toLong(modeId));
		 QFilter numberFilter = new QFilter("number", "not in", new String[]{"Currency", "EC", "PC", "DC"});
		return QueryServiceHelper.query("bcm_currencymembertree", selectFields,
				new QFilter[]{modelFilter, numberFilter}, "dseq");
	}
	
	/**
	 * Reads one scene member's scale entry rows, aliasing the currency columns to
	 * id/name/number/scale so initCacheScale can key them by number.
	 */
	private DynamicObjectCollection getScaleEntryList(String modeId, String id) {
		final String selectFields = "scaleentry.currency.id as id,scaleentry.currency.name as name,scaleentry.currency.number as number,scaleentry.scale as scale";
		QFilter modelFilter = new QFilter("model", "=", LongUtil.toLong(modeId));
		QFilter idFilter = new QFilter("id", "=", LongUtil.toLong(id));
	    QFilter numberFilter = new QFilter("scaleentry.currency.number", "not in", new String[]{"Currency", "EC", "PC"});
		return QueryServiceHelper.query("bcm_scenemembertree", selectFields,
				new QFilter[]{modelFilter, idFilter, numberFilter}, "dseq");
	}

	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without this registration, click would never receive clicks on the scale text.
		this.addClickListeners(ctl_scale);
		// Limits the permclass selector to the model taken from the form's KEY_MODEL_ID parameter.
		PermClassEntityHelper.setPermClassFilter((BasedataEdit) getControl("permclass"),
				this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if (ctl_scale.equals(key)) {
			// Opens the scale dialog modally; the close callback routes its returned rows to
			// closedCallBack.
			FormShowParameter para = new FormShowParameter();
			para.setFormId("bcm_scene_currencyscale");
			para.getOpenStyle().setShowType(ShowType.Modal);
			Map<String, Object> params = new HashMap<>();
			params.put("sign", CURRENCYCACHEKEY);
			para.setCustomParams(params);
			CloseCallBack closeCallBack = new CloseCallBack(this, key);
			para.setCloseCallBack(closeCallBack);
			this.getView().showForm(para);
		}
	}
	
	
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		if(evt.getReturnData() == null) {
			return;
		}
		// Only a DynamicObjectCollection result is handled; any other return type is ignored.
		if (evt.getReturnData() instanceof DynamicObjectCollection) {
			DynamicObjectCollection doc = (DynamicObjectCollection) evt.getReturnData();
			if (doc != null) {
				StringBuilder sb = new StringBuilder();
				List<Map<String, String>> list = new ArrayList<>(doc.size());
				for (int i = 0; i < doc.size(); i++) {
					Map<String, String> map = new HashMap<>();
					// Each returned row must carry non-null currencyid, currencynum, currencyname
					// and cbscale, because each is read with toString.
					String id = doc.get(i).get("currencyid").toString();
					String num = doc.get(i).get("currencynum").toString();
					String name = doc.get(i).get("currencyname").toString();
					String scale = doc.get(i).get("cbscale").toString();
					map.put("id", id);
					map.put("number", num);
					map.put("name", name);
					map.put("scale", scale);

					sb.append(name).append(':').append(CurrencyScaleEnum.value(scale).getValue()).append(',');
					list.add(map);
				}
				// An empty result leaves the cache, the text and the entry rows as they were.
				if (list.size() > 0) {
					this.getPageCache().put(CURRENCYCACHEKEY, SerializationUtils.toJsonString(list));
					String result = sb.toString();
					this.getModel().setValue(ctl_scale, result.substring(0, result.length() - 1));
				}
				
				IDataModel model = this.getModel();
				if (list.size() > 0) {
					// Old rows are removed only when replacements exist, so saved scales are never
					// wiped by an empty return.
					model.deleteEntryData(ctl_scaleentry);
				}
				
				for (int i = 0; i < list.size(); i++) {
					Map map = list.get(i);
					Long id = Long.valueOf(map.get("id").toString());
					// The entry's currency field is set with a full DynamicObject, so each row
					// loads its currency member by id, one load per row.
					DynamicObject currency =  BusinessDataServiceHelper.loadSingle(id, "bcm_currencymembertree");
					int row = model.createNewEntryRow(ctl_scaleentry);
					model.setValue("currency", currency, row);
					model.setValue("scale", map.get("scale"), row);
				}
			}
		}
	}
	
	@Override
	protected String getModelType() {
		return "bcm_scenemember";
	}

	@Override
	protected String getTreeModelType() {
		return "bcm_scenemembertree";
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		// Permission classes are saved after a successful save, using the form status to decide how
		// they are stored.
		if (!"save".equals(e.getOperateKey()) || e.getOperationResult() == null || !e.getOperationResult().isSuccess()) {
			return;
		}
		// Passes the form status so the helper can tell a new member from an edited one.
		PermClassEntityHelper.savePermClass(this.getModel(),
				this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"),
				this.getView().getFormShowParameter().getStatus());

	}
	
	@Override
	public void initialize() {
		super.initialize();
		initF7Filters();
	}
	
	/**
	 * Restricts the sceneperiod selector to leaf periods of the model, excluding CurrentPeriod and
	 * LastPeriod. It is skipped when the form has no model id.
	 */
	private void initF7Filters() {
		String modeId = (String)this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		if(modeId == null) {
			return;
		}
		QFilter modelFilter = new QFilter("model", "=", LongUtil.toLong(modeId));
		modelFilter.and("isleaf", "=", true);
		modelFilter.and(new QFilter("number", "not in",  Arrays.asList("CurrentPeriod", "LastPeriod")));
		MulBasedataEdit periodMulF7 = (MulBasedataEdit) getControl("sceneperiod");
		List<QFilter> filterList = new ArrayList<>(1);
		filterList.add(modelFilter);
		periodMulF7.setQFilters(filterList);
		// On every open, the selector's list filter is rebuilt with its existing QFilters and
		// ordered by dseq.
		periodMulF7.addBeforeF7SelectListener(evt ->{
			ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
			ListFilterParameter filterParameter = parameter.getListFilterParameter();
			parameter.setListFilterParameter( new ListFilterParameter(filterParameter.getQFilters(), "dseq"));
		});
		
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		
		// A new member has no saved scales, so only the default scale-2 cache is seeded here.
		initCacheCurrencyInfo();
		
		getView().setEnable(false, new String[]{"value"});
		getView().setVisible(false, new String[]{"value"});
		// When "open" is given, "map" must hold a Base64-serialized map; its enablehisrec,
		// dchangetype and value entries are copied into the model.
		if(this.getView().getFormShowParameter().getCustomParam("open") != null) {
			Map<String,Object> temp = (Map<String,Object>)SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("map"));
			this.getModel().setValue("enablehisrec",temp.get("enablehisrec"));
			this.getModel().setValue("dchangetype",temp.get("dchangetype"));
			this.getModel().setValue("value",temp.get("value"));
		}
		
		IDataModel iDataModel = this.getModel();
		// Clears the flag last, so the defaults and the copied values don't count as edits.
		iDataModel.setDataChanged(false);
	}
	
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		
		// The order matters: the default cache must exist before initCacheScale can overlay the
		// saved scales.
		initCacheCurrencyInfo();
		initCacheScale();
		getView().setVisible(false, new String[]{"value"});
		
		String storagetypecurrency = (String) getView().getFormShowParameter().getCustomParam("isstorage");
		String dataType = (String) getModel().getValue("datatype");
		
		////---------------枚举值----------------------//
		if(DataTypeEnum.ENUMTP.index.equals(dataType)){
			initEnumValueCtrl();
		}
		////---------------枚举值 end----------------------//
		
		if(ResManager.loadKDString("共享", "SceneMemberEdit_0", "fi-bcm-formplugin", new Object[0]).equals(storagetypecurrency)){
			getView().setEnable(false, new String[]{"name"});
			getView().setEnable(false, new String[]{"number"});
			getView().setEnable(false, new String[]{"storagetype"});
			getView().setEnable(false, new String[]{"description"});
			getView().setEnable(false, new String[]{"enablehisrec"});
			getView().setEnable(false, new String[]{"dchangetype"});
		}	
		
		String appId = getView().getFormShowParameter().getAppId();		   
		if("eb".equals(appId)){
			getView().setVisible(false, new String[]{"dchangetype"});
		}
		IDataModel iDataModel = this.getModel();
		
		if(getModel().getValue("enumitem") != null) {
			// A saved enumitem id of 0 makes setValueItem disable the value combo.
			long enumitem = ((DynamicObject)getModel().getValue("enumitem")).getLong("id");
			setValueItem(enumitem);
		}
		iDataModel.setDataChanged(false);
		String dataTypeValue = (String) getModel().getValue("datatype");
		setAggoprtStatus(dataTypeValue);
		
		// Shared storage is passed to the helper, and the permclass field is then locked for
		// shared members.
		PermClassEntityHelper.loadPermClass(this.getModel(),
				this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"),
				StorageTypeEnum.SHARE.index.equals(this.getModel().getValue("storagetype")));
		if(StorageTypeEnum.SHARE.index.equals(this.getModel().getValue("storagetype"))) {
			getView().setEnable(false, new String[]{"permclass"});
		}
	}
	
	/**
	 * Rebuilds the combo and its key map, then selects the key whose id equals the saved enumitem.
	 * Example: items A(101) and B(102) get keys "1" and "2", so id 102 sets value "2". The Long is
	 * unboxed, so the comparison is numeric.
	 */
	private void setValueItem(long value){
		if(value != 0){
			initEnumValueCtrl();
			getValueItemIdMap();
			Iterator<Entry<String,Long>> it = indexToIds.entrySet().iterator();
			while(it.hasNext()){
				Entry<String,Long> entry=it.next();
				if(value == entry.getValue()){
					getModel().setValue("value",entry.getKey());
				}
			}
		}else{
			getView().setEnable(false, new String[]{"value"});
		}
	}
	/**
	 * 枚举项初始化
	 */
	private void initEnumValueCtrl(){
		// Lists the bcm_enumitem rows of the dimension given by the dimensionId parameter. Keys
		// start at "1" and follow query order, and indexToIds maps each key to its item id. The
		// map is cached even when empty, which replaces any older map.
		getView().setEnable(true, new String[]{"value"});
		getView().setVisible(true, new String[]{"value"});
		
		String dimensionId = (String) this.getView().getFormShowParameter().getCustomParam("dimensionId");
    	
		QFilter filter = new QFilter("dimension","=",LongUtil.toLong(dimensionId));
		QFilter[] filters = new QFilter[] { filter };
    	
    	DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_enumitem","id,name",filters);
    	Map<String,Long> indexToIds = new HashMap<String,Long>();
    	if (dcs != null && dcs.size() > 0){
	    	int i = 1;
	    	ComboEdit comboEdit = (ComboEdit) this.getControl("value");
			comboEdit.setMustInput(true);
			
	    	List<ComboItem> items = new ArrayList<ComboItem>();
	    	for (DynamicObject dy : dcs) {
				String name = dy.get("name").toString();
				items.add(new ComboItem(new LocaleString(name), String.valueOf(i)));
				indexToIds.put(String.valueOf(i), dy.getLong("id"));
				i++;
			}
	    	comboEdit.setComboItems(items);
    	}
    	this.getPageCache().put(INDEXTOIDS, ObjectSerialUtil.toByteSerialized(indexToIds));
	}
	
	/**
	 * If the cache holds no map, the field keeps its previous value, which may be null.
	 */
	private void getValueItemIdMap(){
		if (getPageCache().get(INDEXTOIDS) != null){
			indexToIds = (Map<String,Long>)ObjectSerialUtil.deSerializedBytes(getPageCache().get(INDEXTOIDS));
		}
	}

	@Override
	public void beforePropertyChanged(PropertyChangedArgs e) {
		super.beforePropertyChanged(e);
		String propName = e.getProperty().getName();
		//维度类型修改，记录下修改前的数据
		if ("datatype".equals(propName)) {
			// Keeps the value as it was before the change under the page-cache key "datatype".
			String oldvalue = (String) this.getModel().getValue("datatype");
			this.getPageCache().put("datatype", oldvalue);
		}
	}
	
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		if (propName == null || propName.length() == 0) {
			return;
		}
		switch (propName) {
		case "value":
			// Maps the chosen combo key to its enum item id; a key that is not in the map sets
			// enumitem to null.
			if(getModel().getValue("value") != null){
				getValueItemIdMap();
				getModel().setValue("enumitem",indexToIds.get(getModel().getValue("value")));
			}
			break;
		case "datatype":
			String dataTypeValue = (String) getModel().getValue("datatype");
			setAggoprtStatus(dataTypeValue);
			// For "6", the combo is filled as in initEnumValueCtrl and the first item is
			// preselected. If the dimension has no enum items, a tip is shown and datatype is set
			// back to the old value from the change set.
			if(dataTypeValue.equals("6")){
				String dimensionId = (String) this.getView().getFormShowParameter().getCustomParam("dimensionId");
		    	
				QFilter filter = new QFilter("dimension","=",LongUtil.toLong(dimensionId));
				QFilter[] filters = new QFilter[] { filter };
		    	
		    	DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_enumitem","id,name",filters);
		    	Map<String,Long> indexToIds = new HashMap<String,Long>();
		    	if (dcs != null && dcs.size() > 0){
			    	int i = 1;
			    	ComboEdit comboEdit = (ComboEdit) this.getControl("value");
					comboEdit.setMustInput(true);
			    	List<ComboItem> items = new ArrayList<ComboItem>();
			    	for (DynamicObject dynamicObject : dcs) {
						String name = dynamicObject.get("name").toString();
						items.add(new ComboItem(new LocaleString(name), String.valueOf(i)));
						indexToIds.put(String.valueOf(i), dynamicObject.getLong("id"));
						i++;
					}
			    	comboEdit.setComboItems(items);
			    	this.getPageCache().put(INDEXTOIDS, ObjectSerialUtil.toByteSerialized(indexToIds));
			    	getView().setEnable(true, new String[]{"value"});
					getView().setVisible(true, new String[]{"value"});
					getModel().setValue("value", "1");
					getValueItemIdMap();
					getModel().setValue("enumitem",indexToIds.get("1"));
		    	}else{
		    		getView().showTipNotification(ResManager.loadKDString("当前维度不存在任何枚举，请先维护枚举。", "SceneMemberEdit_1", "fi-bcm-formplugin", new Object[0]), 3000);
		    		ChangeData[] dataArray = e.getChangeSet();
		    		for (ChangeData changeData : dataArray) {
		    			getModel().setValue("datatype", changeData.getOldValue());
					}
		    		return;
		    	}
			}else{
				// The clearing is wrapped in beginInit/endInit, so value and enumitem are emptied
				// without the usual change handling.
				this.getModel().beginInit();
		            getModel().setValue("value","");
		            getModel().setValue("enumitem","");;
		        this.getModel().endInit();
		        ComboEdit comboEdit = (ComboEdit) this.getControl("value");
				comboEdit.setMustInput(false);
				getView().setEnable(false, new String[]{"value"});
				setAggoprtStatus(dataTypeValue);
			}
			break;
		case "sceneperiod":
		    // Only the first change-set entry is examined. Period numbers are compared between the
		    // old and new selections.
		    DynamicObjectCollection oldVal = (DynamicObjectCollection) e.getChangeSet()[0].getOldValue();
		    DynamicObjectCollection newVal = (DynamicObjectCollection) e.getChangeSet()[0].getNewValue();
		    Set<String> oldPeriods = oldVal.stream().map(n-> ((DynamicObject) n.get("fbasedataid")).getString("number")).collect(Collectors.toSet());
		    Set<String> newPeriods = newVal.stream().map(n-> ((DynamicObject) n.get("fbasedataid")).getString("number")).collect(Collectors.toSet());
		    // Example: old {P1,P2,P3} and new {P1} give deletePeriods {P2,P3}. If only P3 has OLAP
		    // data, the prompt lists "P3".
		    Set<String> deletePeriods = oldPeriods.stream().filter(o->!newPeriods.contains(o)).collect(Collectors.toSet());
		    StringBuilder numbers = new StringBuilder();
		    String modelNumber = ((DynamicObject)getModel().getValue("model")).getString("number");
		    deletePeriods.forEach(d->{
		    	// Makes one OLAP lookup per removed period, under the model's number and the
		    	// "Period" dimension.
		    	if(OlapServiceHelper.hasOlapData(modelNumber, Lists.newArrayList(d), "Period")) {
                   if(numbers.length()>0) numbers.append(",");
                   numbers.append(d);
                }	
		    });
		    if(numbers.length()>0) {
		    	// The old selection is cached so that confirmCallBack can restore it if the user
		    	// declines.
		    	String json = ObjectSerialUtil.toByteSerialized(oldVal);
		    	this.getPageCache().put("scenePeriodOldValue", json);
		    	this.getView().showConfirm(String.format(ResManager.loadKDString("期间成员%s存在多维数据，请确定是否需要取消？", "SceneMemberEdit_2", "fi-bcm-formplugin", new Object[0]), numbers.toString()),
		            MessageBoxOptions.YesNo, 
		            new ConfirmCallBackListener("sceneperiod", this));
		    }
		    break;
		default:
			break;
		}
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		String callBackId = event.getCallBackId();
		if("sceneperiod".equals(callBackId)) {
			// Any answer other than Yes restores the cached selection. The restore runs inside
			// beginInit/endInit, so it does not trigger the period check again, and the control is
			// then refreshed.
			if (MessageBoxResult.Yes.getValue() != event.getResult().getValue()) {
				
			    String serial = this.getPageCache().get("scenePeriodOldValue");
			    DynamicObjectCollection oldVal = (DynamicObjectCollection)ObjectSerialUtil.deSerializedBytes(serial);
			    getModel().beginInit();
			    getModel().setValue("sceneperiod", oldVal);
			    getModel().endInit();
			    getView().updateView("sceneperiod");
			}
		}
	}
	
}
