/*
 * Maintains year-opening carry settings for one model, scenario and year, in two entries: a main
 * entry with one row per detail period of the scenario, and a special entry with account scopes
 * and before and source periods. New data, or a change to a header field, rebuilds the main entry
 * from the scenario's ordered periods. The rebuild drops adjustment periods the year does not use
 * and keeps the previous scenario and period of rows that already existed. Account scopes are
 * picked in a modal member selector and come back through the close callback as JSON, stored in
 * the row and the page cache. Lookups are filtered by scenario periods and permissions, save is
 * blocked until both entries are complete, seq values are renumbered before save, and a log entry
 * is written after a successful save.
 */
package kd.fi.bcm.formplugin.carry;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.formop.Close;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.data.DimensionMsgCache;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseBasicPlugIn;
import kd.fi.bcm.formplugin.util.DimensionUtil;

/**
 * 年初结转设置
 * 
 *
 */
public class BeginYearCarryPlugin extends AbstractBaseBasicPlugIn {

	/**
	 * Field keys of the header (model, scenario, year, org) and of the main period entry.
	 */
	private final static String modelkey = "model";
	private final static String scenariokey = "scenario";
	private final static String yearkey = "year";
	private final static String orgkey = "orgid";
	private final static String entryentitykey = "entryentity";

	/**
	 * Keys of the main entry's per-row fields, the page-cache keys for the period and scenario
	 * dimension ids, and the special entry's fields; BEFORE_YEAR and SOURCE_YEAR hold the keys of
	 * period lookups, not year fields.
	 */
	private static final String CUR_YEAR = "curyear";
	private static final String  CUR_PERIOD= "curperiod";
	private static final String  LAST_SCENARIO= "lastscenario";
	private static final String  DIM_SCENARIO_ID = "dim_scenario_id";
	private static final String  LAST_YEAR= "lastyear";
	private static final String  LAST_PERIOD= "lastperiod";
	private static final String  DIM_PREIOD_ID = "dim_poeriod_id";
	private static final String  ACCOUNT = "account";
	private static final String  ACCOUNT_SCOPE = "accountscope";
    private static final String  SPECIAL_ENTRY = "specialentry";
    private static final String  BEFORE_YEAR = "beforeperiod";
    private static final String  SOURCE_YEAR = "sourceperiod";


	/**
	 * Loads a localized operation label by resource key, with the given text as the default.
	 */
	private static final String getOperationBeginningOfTheYear() {
		return ResManager.loadKDString("年初结转", "BeginYearCarryPlugin_0", "fi-bcm-formplugin", new Object[0]);
	}

	private static final String getOperationStstusSuccess() {
		return ResManager.loadKDString("成功", "BeginYearCarryPlugin_1", "fi-bcm-formplugin",
				new Object[0]);
	}

	@Override
	public void initialize() {
		super.initialize();
		// The previous-period and previous-scenario lookups sit in the main entry; batch fill is
		// switched off for both.
		BasedataEdit lastperiodBE = (BasedataEdit) this.getControl("lastperiod");
		lastperiodBE.setF7BatchFill(false);

		BasedataEdit lastsceneBE = (BasedataEdit) this.getControl("lastscenario");
		lastsceneBE.setF7BatchFill(false);


	}

	@Override
	public void registerListener(EventObject e) {
		// The plugin registers itself as before-F7 listener on four lookups so beforeF7Select can
		// narrow their lists; the account text field gets a click listener that opens the member
		// selector.
		super.registerListener(e);
		// 工具栏按钮注册点击事件
		this.addItemClickListeners(new String[] { "toolbarap" });

		BasedataEdit lastperiodBE = (BasedataEdit) this.getControl("lastperiod");
		lastperiodBE.addBeforeF7SelectListener(this);
		
		BasedataEdit lastscenario = (BasedataEdit) this.getControl("lastscenario");
		lastscenario.addBeforeF7SelectListener(this);
		
		BasedataEdit beforeYear = (BasedataEdit) this.getControl(BEFORE_YEAR);
		beforeYear.addBeforeF7SelectListener(this);
        BasedataEdit sourceYear = (BasedataEdit) this.getControl(SOURCE_YEAR);
		sourceYear.addBeforeF7SelectListener(this);
        this.addClickListeners(new String[] { ACCOUNT });
		this.addItemClickListeners(new String[] { "advcontoolbarap" });
	}
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// Only the account field is handled; other sources fall through to the base class.
		String key = ((Control) evt.getSource()).getKey();

		if (key.equals(ACCOUNT)) {
			// Row of the special entry the click came from; -1 when no row is current, in which
			// case no cached selection is restored.
			int row = this.getModel().getEntryCurrentRowIndex(SPECIAL_ENTRY);
			// The cached selection is reset first, then refilled from the account scope JSON so
			// the selector opens with the earlier choice.
			this.getView().getPageCache().put(ACCOUNT,  null);
			if (row>=0&&StringUtils.isNotEmpty(this.getModel().getValue(ACCOUNT_SCOPE).toString())) {
				this.getView().getPageCache().put(ACCOUNT, this.getModel().getValue(ACCOUNT_SCOPE).toString());
			}
			FormShowParameter para = new FormShowParameter();
			DimensionMsgCache dmc = new DimensionMsgCache(getModelId());
			para.setFormId("bcm_mulmemberf7base_tem");
			para.getOpenStyle().setShowType(ShowType.Modal);
			this.getPageCache().put("KEY_MODEL_ID", String.valueOf(getModelId()));
			Map<String, Object> params = new HashMap<>(16);
			// The selector is told which dimension to show by the account dimension's sequence
			// number in this model.
			params.put("dimension", String.valueOf(dmc.getSeq(DimTypesEnum.ACCOUNT.getNumber())));
			params.put("sign", key);
			// Only account members of this model that are not exchange-rate accounts are offered;
			// their ids travel in the filter parameter.
			QFBuilder notRate = new QFBuilder("model", "=", getModelId());
			notRate.add("accounttype", "!=", AccountTypeEnum.EXCHANGERATE.index);
			DynamicObjectCollection cols = QueryServiceHelper.query("bcm_accountmembertree", "id", notRate.toArray());
			List<String> ids = cols.stream().map(col -> col.getString("id")).collect(Collectors.toList());
			params.put("filter",ids);
			para.setCustomParams(params);
			para.setCaption(String.format(
					ResManager.loadKDString(
							"%s - 成员选择", "DimDesignerControlPlugin_7", "fi-bcm-formplugin",
							new Object[0]),
					dmc.getName(key)));

			// The action id is the field key, which closedCallBack checks before reading the
			// result.
			CloseCallBack closeCallBack = new CloseCallBack(this, key);
			para.setCloseCallBack(closeCallBack);
			// If the current row's account text is empty, the cached selection is cleared again.
			if (row >= 0 && StringUtils.isEmpty(this.getModel().getValue(ACCOUNT, row).toString())) {
				this.getPageCache().put(ACCOUNT, null);
			}
			getView().showForm(para);
		}
	}
	
	// 选择基础科目的回调
	@Override
	public void closedCallBack(ClosedCallBackEvent cb) {
		// The returned rows are read by column position: 2 number, 3 name, 4 id, 5 scope, 6 parent
		// id.
		super.closedCallBack(cb);
		String key = cb.getActionId();
		if (ACCOUNT.equals(key) && cb.getReturnData() != null) {
			int row = this.getModel().getEntryCurrentRowIndex(SPECIAL_ENTRY);
			DynamicObjectCollection docs = (DynamicObjectCollection) cb.getReturnData();
			StringBuilder sb = new StringBuilder();
			List<Map<String,String>> list = new ArrayList<>(docs.size());
			for (int i = 0; i < docs.size(); i++) {
				Map<String,String> map  = new HashMap<>(16);
				DynamicObject doc = docs.get(i);
				map.put("id", doc.get(4).toString());
				map.put("scope", doc.get(5).toString());
				map.put("number", doc.get(2).toString());
				map.put("name", doc.get(3).toString());
				map.put("pid", doc.get(6).toString());
				// Scope VALUE_10 is written as "number name; ", any other scope as "number name",
				// the localized linking word, the range name, then "; ".
				if (RangeEnum.getRangeByVal(doc.getInt(5)) == RangeEnum.VALUE_10) {
					sb.append(doc.get(2).toString()).append(' ');
					sb.append(doc.get(3).toString()).append(';').append(' ');
				} else {
					sb.append(doc.get(2).toString()).append(' ').append(doc.get(3).toString())
							.append(ResManager.loadKDString("的", "DimConfigControlPlugin_6", "fi-bcm-formplugin", new Object[0]))
							.append(RangeEnum.getRangeByVal(doc.getInt(5)).getName()).append(';').append(' ');
				}
				list.add(map);
			}
			// With two picks the text ends in "; ", and substring drops only the final space, so
			// the stored text ends with ";".
			if (sb.length()>0&&!"null".equals(sb.toString())&&!"".equals(sb.toString())) {
				this.getModel().setValue(key, sb.substring(0, sb.length() - 1),row);
				// The JSON list goes into accountscope of the same row, and the page cache gets
				// the same copy that click puts there on the next open.
				this.getModel().setValue(ACCOUNT_SCOPE, SerializationUtils.toJsonString(list),row);
				this.getPageCache().put(ACCOUNT, SerializationUtils.toJsonString(list));
			}
		}
	}
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// A loaded record with a non-zero id runs the new-data logic again, so the main entry is
		// rebuilt from the scenario's current periods; saved rows keep their previous scenario and
		// period through refreshEntry.
		if (getModel().getValue("id") != null && (Long) getModel().getValue("id") != 0L) {
			afterCreateNewData(e);
		}
		// The account text is only for display, so it is rebuilt for every special row from its
		// accountscope JSON; the counter supplies the row index that setValue needs.
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(SPECIAL_ENTRY);
		int row = 0;
		for (DynamicObject entry : entryEntity) {
			String accounts = entry.getString(ACCOUNT_SCOPE);
			if (StringUtils.isNotEmpty(accounts)) {
				this.getModel().setValue(ACCOUNT, getAccountStr(entry.getString(ACCOUNT_SCOPE)), row);
			}
			row++;
		}
		// These programmatic writes should not count as user edits, so the dirty flag is cleared
		// afterwards.
		this.getModel().setDataChanged(false);
	}

	/**
	 * Turns the stored JSON scope list into the same display text closedCallBack builds.
	 */
	private String getAccountStr(String accounts) {
		StringBuilder sb = new StringBuilder();
		List<Map<String, String>> list = SerializationUtils.fromJsonString(accounts, List.class);
		for (Map<String, String> doc : list) {
			if (RangeEnum.getRangeByVal(Integer.parseInt(doc.get("scope"))) == RangeEnum.VALUE_10) {
				// For VALUE_10 scope the name is read from the current account member by number,
				// so a renamed member shows its new name.
				IDNumberTreeNode node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(getModelId()),
						PresetConstant.ACCOUNT_DIM, doc.get("number"));
				// A member no longer found in the account dimension is left out of the text, not
				// shown with a stale name.
				if(node == IDNumberTreeNode.NotFoundTreeNode) {
					continue;
				}
				sb.append(doc.get("number")).append(' ');
				sb.append(node.getName()).append(';').append(' ');
			} else {
				sb.append(doc.get("number")).append(' ').append(doc.get("name"))
						.append(ResManager.loadKDString("的", "DimConfigControlPlugin_6", "fi-bcm-formplugin", new Object[0]))
						.append(RangeEnum.getRangeByVal(Integer.parseInt(doc.get("scope"))).getName()).append(';')
						.append(' ');
			}
		}
		// An empty list gives ""; otherwise the trailing space is cut, as in closedCallBack.
		return sb.toString().length() > 0 ? sb.substring(0, sb.length() - 1) : "";
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// Model, scenario and year come from the show parameters, so a form opened without them
		// gets an empty main entry.
		Long model = (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		if(null != model && model != 0l) {
			cacheId(model);
		}

		// Maps the previous-scenario and previous-period lookups to their dimension numbers; the
		// map is kept serialized in the page cache.
		Map<String, String> f7Key2Dim = new HashMap<>();
		f7Key2Dim.put(LAST_SCENARIO, DimTypesEnum.SCENARIO.getNumber());
		f7Key2Dim.put(LAST_PERIOD, DimTypesEnum.PERIOD.getNumber());
		this.getPageCache().put("f7Key2Dim", toByteSerialized(f7Key2Dim));

		Long scenario = (Long) this.getView().getFormShowParameter().getCustomParam("scenario");
		Long year = (Long) this.getView().getFormShowParameter().getCustomParam("year");

		getModel().setValue(modelkey, model);
		getModel().setValue(scenariokey, scenario);
		getModel().setValue(yearkey, year);
		refreshEntry(model, scenario, year);

		// The special entry is cleared only for a record without an id; a loaded record keeps its
		// rows.
		if (getModel().getValue("id") == null || ((long) getModel().getValue("id") == 0)) {
			getModel().deleteEntryData(SPECIAL_ENTRY);
		}

	}

	/**
	 * Looks up the period and scenario dimension ids for the model and caches them under their
	 * page keys; propertyChanged calls it again when the model changes.
	 */
	private void cacheId(Long model) {
		String id = QueryDimensionServiceHelper.getDimIdByNumber(DimTypesEnum.PERIOD.getNumber(), String.valueOf(model));
		this.getPageCache().put(DIM_PREIOD_ID, id);
		String scenarioId= QueryDimensionServiceHelper.getDimIdByNumber(DimTypesEnum.SCENARIO.getNumber(), String.valueOf(model));
		this.getPageCache().put(DIM_SCENARIO_ID, scenarioId);
	}
	private void refreshEntry(Long model, Long scenario, Long year) {
		// Any missing or zero key leaves the main entry as it is.
		if (null == model || null == scenario || null == year || model == 0l || scenario == 0l || year == 0l) {
			return;
		}
		QFilter modelQFilter = new QFilter("model", "=", model);
		QFilter scenarioIdQFilter = new QFilter("id", "=", scenario);
		QFilter scenarioQFilter = new QFilter("scenario", "=", scenario);
		QFilter yearQFilter = new QFilter("year", "=", year);
		// The scenario's sceneperiod multi-select lists the period members it uses; their ids
		// bound the rows to build.
		DynamicObject dot = BusinessDataServiceHelper.loadSingle("bcm_scenemembertree", "sceneperiod", new QFilter[] {modelQFilter,scenarioIdQFilter });
		List<Long> ids = new ArrayList<>();
		DynamicObjectCollection scenePeriod = dot.getDynamicObjectCollection("sceneperiod");
		scenePeriod.forEach(p -> ids.add(p.getDynamicObject("fbasedataid").getLong("id")));

		QFilter idsQFilter = new QFilter("id", "in", ids);

		// This load only checks that the model has at least one of those periods; row order comes
		// from getOrderedMembers.
		DynamicObject[] periodCollection =  BusinessDataServiceHelper.load("bcm_periodmembertree", "id",new QFilter[] {modelQFilter,idsQFilter}, "number");
		if (periodCollection.length > 0) {
			// Maps each existing row's current period id to its chosen (previous scenario,
			// previous period), so a rebuild keeps what the user set.
			Map<Long, Pair<DynamicObject,DynamicObject>> periodToSetting= new HashMap<>(16);
			DynamicObjectCollection entryentity = (DynamicObjectCollection) this.getModel().getValue("entryentity");
		    for(DynamicObject carry : entryentity) {
		    	periodToSetting.put(carry.getLong("curperiod.id"), new Pair<DynamicObject,DynamicObject>(carry.getDynamicObject("lastscenario"),carry.getDynamicObject("lastperiod")));
		    }
		    List<DynamicObject> orderPeriods =  DimensionUtil.getOrderedMembers(model, "bcm_periodmembertree", new HashSet<> (ids));

		    String yearNumber = MemberReader.findFyMemberById(MemberReader.findModelNumberById(model), year).getNumber();
		    // Adjustment periods stay only when their useyear text contains this year's number;
		    // ordinary periods always stay.
		    orderPeriods.removeIf(m -> m.getBoolean("isadjust") && !m.getString("useyear").contains(yearNumber));
			insertEntry(orderPeriods,year,scenario,(Long)this.getView().getFormShowParameter().getCustomParam("lastyear"), periodToSetting);
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("不存在明细期间。", "BeginYearCarryPlugin_4", "fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * 清理当年为空的结转数据
	 */
	private boolean queryTheSubtableData(DynamicObjectCollection carryobj) {
		// Gathers carry-map records whose entry has no current year and deletes them; returns true
		// only when records exist and none needed deleting, false when the input is empty or a
		// delete ran.
		if (null != carryobj && carryobj.size() > 0) {
			Set<Long> entryentity = new HashSet<>();
			for (DynamicObject dynamicObject : carryobj) {
				if (dynamicObject.getLong("entryentity.curyear") == 0) {
					entryentity.add(dynamicObject.getLong("id"));
				}
			}
			//清除bcm_carrymap已经不存在的数据
			if (entryentity.size() > 0) {
				QFilter qff1 = new QFilter("id", "in", entryentity);
				QFilter[] filters1 = {qff1};
				DeleteServiceHelper.delete("bcm_carrymap", filters1);
				return false;
			} else {
				return true;
			}
		}
		return false;
	}



	private void insertEntry(List<DynamicObject> periods, Long year, Long scenario, Long lastYear, Map<Long, Pair<DynamicObject,DynamicObject>> periodToSetting) {

		// All rows are dropped and recreated, one per period, in the order of the list given.
		getModel().deleteEntryData("entryentity");
		getModel().batchCreateNewEntryRow("entryentity", periods.size());
		String modelNum = MemberReader.findModelNumberById(getModelId());
		DynamicObject yearEntity =BusinessDataServiceHelper.loadSingle(year, "bcm_fymembertree");
		DynamicObject lastYearEntity =BusinessDataServiceHelper.loadSingle(lastYear, "bcm_fymembertree");
		DynamicObject scenarioEntity = BusinessDataServiceHelper.loadSingle(scenario, "bcm_scenemembertree");			
		// Asks PeriodUtils for a previous period of this year, starting from "Q_Q01" when the
		// scenario number contains "QRpt" and "M_M01" otherwise.
		Optional<String> lastPeriod = PeriodUtils.getLastPeriod(modelNum, MemberReader.findFyMemberById(modelNum, year).getNumber(), scenarioEntity.getString("number").contains("QRpt")? "Q_Q01": "M_M01" , true);
		DynamicObject defaultLastPeriod = null;
		if (lastPeriod.isPresent()) {
			Set<Long> ids= new HashSet<>();
			Map<String,DynamicObject> periodMap = new HashMap<>(16);
			// periodMap maps period number to the scenario's period object, and ids collects the
			// same periods for ordering.
			DynamicObjectCollection scenePeriod = scenarioEntity.getDynamicObjectCollection("sceneperiod");
			scenePeriod.forEach(p -> {periodMap.put(p.getDynamicObject("fbasedataid").getString("number"), p.getDynamicObject("fbasedataid"));ids.add(p.getDynamicObject("fbasedataid").getLong("id"));});

			List<DynamicObject> orderPeriods =  DimensionUtil.getOrderedMembers(getModelId(), "bcm_periodmembertree", new HashSet<> (ids));
			String lastYearNum = lastYearEntity.getString("number");
			// Same adjustment rule as refreshEntry, applied with the previous year's number.
			orderPeriods.removeIf(m -> m.getBoolean("isadjust") && !m.getString("useyear").contains(lastYearNum));
			for (DynamicObject orderPeriod : orderPeriods) {
				if (orderPeriod.getString("number").equals(lastPeriod.get())) {
					defaultLastPeriod = orderPeriod;
				}
			}
			// When no ordered period matches the returned number, the last ordered period is the
			// default; with no result from PeriodUtils the default stays null, and checkSetting
			// then blocks save.
			if(defaultLastPeriod == null && orderPeriods.size() >0) {
				defaultLastPeriod = periodMap.get(orderPeriods.get(orderPeriods.size() -1).getString("number"));
			}

		}
		int i = 0;
		for (DynamicObject period: periods) {
			DynamicObject rowObj = getModel().getEntryRowEntity("entryentity", i);
			long curPeriod = period.getLong("id");
			rowObj.set(CUR_YEAR, yearEntity);
			rowObj.set(CUR_PERIOD, period);
			rowObj.set(LAST_YEAR, lastYearEntity);
			// A period that had a row before keeps its previous scenario and period; a new one
			// gets the current scenario and the default period.
			if (periodToSetting.get(curPeriod) != null) {
				rowObj.set(LAST_PERIOD,periodToSetting.get(curPeriod).p2);
				rowObj.set(LAST_SCENARIO,periodToSetting.get(curPeriod).p1);
			} else {
				rowObj.set(LAST_SCENARIO,scenarioEntity);
				rowObj.set(LAST_PERIOD, defaultLastPeriod);
			}

			i ++;
		}
		// Values were set directly on the row objects, so the grid is refreshed explicitly.
		this.getView().updateView("entryentity");
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// A missing model becomes 0, which refreshEntry treats as absent.
		Long model = defaultIfNull((Object)this.getModel().getValue(modelkey), 0L, v -> ((DynamicObject)v).getLong("id"));
		// A change of previous scenario clears that row's previous period, because the period list
		// depends on the scenario; neither field triggers a rebuild.
		if (e.getProperty().getName().equals(LAST_SCENARIO) || e.getProperty().getName().equals(LAST_PERIOD)) {
			if (e.getProperty().getName().equals(LAST_SCENARIO)) {
				this.getModel().setValue("lastperiod", null, e.getChangeSet()[0].getRowIndex());
			}
			return;
		}
		// Special entry fields are ignored; any other change rebuilds the main entry from the
		// header values.
		if (!Arrays.asList(ACCOUNT, ACCOUNT_SCOPE,SOURCE_YEAR,BEFORE_YEAR).contains(e.getProperty().getName())){
			Long scenario = defaultIfNull((Object)this.getModel().getValue(scenariokey), 0L, v -> ((DynamicObject)v).getLong("id"));
			Long year = defaultIfNull((Object)this.getModel().getValue(yearkey), 0L, v -> ((DynamicObject)v).getLong("id"));
			if (e.getProperty().getName().equals(modelkey)) {
				cacheId(model);
			}
			// The form is switched to add-new and the show parameter is cached again, so the
			// rebuilt rows are handled as new data.
			this.getView().getFormShowParameter().setStatus(OperationStatus.ADDNEW);
			refreshEntry(model, scenario, year);
			this.getView().cacheFormShowParameter();
		}

	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String itemKey = evt.getItemKey();

		// Save is cancelled when checkSetting finds an incomplete row.
		if ("baritesave".equals(itemKey)) {
			if(!checkSetting()) {
                evt.setCancel(true);
			}
			return;
		}
	}
	/**
	 * Both entries are checked separately; each loop stops at its first bad row, so up to two tips
	 * can appear and the result is false if either fails.
	 */
	private boolean checkSetting(){
		boolean res = true;
		DynamicObjectCollection entries = getModel().getEntryEntity(entryentitykey);
		int index = 0;
		for(DynamicObject entry : entries){
			if(entry.get(LAST_SCENARIO) == null) {
				// Messages use 1-based row numbers: the third row, index 2, is reported as 第3行.
				this.getView().showTipNotification(ResManager.loadKDString(String.format("第%s行情景不能为空。", index+1), "BeginYearCarryPlugin_13", "fi-bcm-formplugin", new Object[0]));
				res = false;
				break;
			}
			if(entry.get(LAST_PERIOD) == null) {
				this.getView().showTipNotification(ResManager.loadKDString(String.format("第%s行上年期间不能为空。", index +1), "BeginYearCarryPlugin_14", "fi-bcm-formplugin", new Object[0]));
				res = false;
				break;
			}
			index ++;
		}

		// Each special row needs account text, at least one before period and a source period.
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("specialentry");
        int row = 0;
		for (DynamicObject entry : entryEntity) {
			if (StringUtils.isEmpty(entry.getString("account"))) {
                this.getView().showTipNotification(ResManager.loadKDString(String.format("第%s行科目范围不能为空。", (row+1)), "BeginYearCarryPlugin_15", "fi-bcm-formplugin", new Object[0]));
                res = false;
                break;
			}
            if (CollectionUtils.isEmpty(entry.getDynamicObjectCollection("beforeperiod"))) {
                this.getView().showTipNotification(ResManager.loadKDString(String.format("第%s行年初期间不能为空。", (row+1)), "BeginYearCarryPlugin_16", "fi-bcm-formplugin", new Object[0]));
                res = false;
                break;
			}
            if (Objects.isNull(getModel().getValue("sourceperiod", row))) {
                this.getView().showTipNotification(ResManager.loadKDString(String.format("第%s行来源期间设置不能为空。", (row+1)), "BeginYearCarryPlugin_17", "fi-bcm-formplugin", new Object[0]));
                res = false;
                break;
			}
            row++;
		}
		return res;
	}
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// The item key is read but nothing else happens here beyond the base class.
		evt.getItemKey();
	}

@Override
public void afterDoOperation(AfterDoOperationEventArgs e) {
    super.afterDoOperation(e);
    // Only a successful save writes a log entry; its description joins the localized setting
    // title, the save name and the success name.
    if (e.getSource() instanceof Save && e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
       String des = ResManager.loadKDString("年初结转设置", "BeginYearCarryListPlugin_13", "fi-bcm-formplugin", new Object[0]);
        writeLog(OpItemEnum.SAVE.getName(), des + OpItemEnum.SAVE.getName() + ResultStatusEnum.SUCCESS.getName());
    } else if (e.getSource() instanceof NewEntry) {
        // A new special row defaults its source period to the id of lastperiod, which is read
        // without a row index.
        int index = this.getModel().getEntryCurrentRowIndex(SPECIAL_ENTRY);
        if (this.getModel().getValue("lastperiod") != null)
            this.getModel().setValue(SOURCE_YEAR, ((DynamicObject) this.getModel().getValue("lastperiod")).getLong("id"), index);
    }
}
	/**
	 * Returns the default for null, otherwise applies f; used to turn optional base data into an
	 * id with 0 as fallback.
	 */
	private <R> R defaultIfNull(Object v, R defaultValue,  Function<Object, R> f) {
		Predicate<Object> p = t -> t == null;
		if(p.test(v)) {
			return defaultValue;
		}else {
			return f.apply(v);
		}
	}
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		super.beforeF7Select(e);
		String key  = e.getProperty().getName();
		QFilter qFilter = new QFilter("model", "=", getModelId());
		// The previous-period list is filtered only when the row already has a previous scenario;
		// without one it opens unfiltered.
		if (key.equals(LAST_PERIOD)) {
			if (this.getModel().getValue(LAST_SCENARIO,e.getRow()) != null) {
				setF7Qfilter(e);
			}
		} else if(key.equals(LAST_SCENARIO)) {
            // Scenarios the user is denied are hidden; getPerm returns an empty set for model
            // managers, so they see all.
            Set<Long> perm = getPerm();
            if(!perm.isEmpty()){
                ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
                ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
                listFilterParameter.setFilter(new QFilter("id", "not in", perm));
            }
        } else if (key.equals(BEFORE_YEAR) || key.equals(SOURCE_YEAR)) {
			// Before and source periods are limited to this model and the header scenario's
			// periods; a scenario with none cancels the lookup with a tip.
			List<Long> havePeriods = getPeriods();
			if (havePeriods.size() >0) {
				qFilter.and("id", "in", havePeriods);
				ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
				ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
				listFilterParameter.setFilter(qFilter);
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("已经没有需要设置的期间。", "BeginYearCarryPlugin_10", "fi-bcm-formplugin", new Object[0]));
				e.setCancel(true);
			}

		}
	}

	/**
	 * Limits the previous-period lookup to the row's previous scenario's periods, minus adjustment
	 * periods not used by the row's previous year, sorted by dseq.
	 */
	private void setF7Qfilter(BeforeF7SelectEvent e) {
		List<QFilter> qFilters = new ArrayList<>();
		qFilters.add(new QFilter("model", "=", getModelId()));
		Long scenarioid = ((DynamicObject) this.getModel().getValue(LAST_SCENARIO, e.getRow())).getLong("id");
		QFilter filter1 = new QFilter("id", "=", scenarioid);
		DynamicObject dot = BusinessDataServiceHelper.loadSingle("bcm_scenemembertree", "sceneperiod", new QFilter[] { filter1 });
		List<Long> ids = new ArrayList<>();
		DynamicObjectCollection sceneperiod = dot.getDynamicObjectCollection("sceneperiod");
		sceneperiod.forEach(p -> ids.add(p.getDynamicObject("fbasedataid").getLong("id")));
		// All period members of the model are loaded so each adjustment period can be tested
		// against the previous year.
		DynamicObject[] members = BusinessDataServiceHelper.load("bcm_periodmembertree", "id,isleaf,isadjust,useyear,dseq",
				new QFilter("model.id", "=", getModelId()).toArray(), "level,dseq");
		for (DynamicObject member : members) {
				if (member.getBoolean("isadjust") && !member.getString("useyear").contains((((DynamicObject)this.getModel().getValue(LAST_YEAR, e.getRow())).getString("number")))) {
					// The cast makes remove act on the Long value, not on a list index.
					ids.remove((Long)member.getLong("id"));
				}
		}
		qFilters.add(new QFilter("id", "in", ids)) ;
		ListShowParameter  showParameter = (ListShowParameter) e.getFormShowParameter();
		ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
		listFilterParameter.setQFilters(qFilters);
		listFilterParameter.setOrderBy("dseq");
	}

	/**
	 * Returns the period ids of the header scenario in the order stored in its sceneperiod field.
	 */
	private List<Long> getPeriods() {
        List<Long> ids = new ArrayList<>(10);
        Long scenarioid = ((DynamicObject) getModel().getValue(scenariokey)).getLong("id");
        QFilter filter1 = new QFilter("id", "=", scenarioid);
        DynamicObject dot = BusinessDataServiceHelper.loadSingle("bcm_scenemembertree", "sceneperiod", new QFilter[] { filter1 });
        DynamicObjectCollection sceneperiod = dot.getDynamicObjectCollection("sceneperiod");
        sceneperiod.forEach(item -> ids.add(item.getDynamicObject("fbasedataid").getLong("id")));
        return ids;
    }

    /**
     * Collects the ids of scenario members whose permission entry has the NO key, which
     * beforeF7Select then excludes.
     */
    private Set<Long> getPerm(){
        boolean modelManager = MemberPermHelper.isModelManager(getModelId());
        Set<Long> set = new HashSet<>();
        if (modelManager) {
            return set;
        }
        ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_scenemembertree", String.valueOf(getModelId()), String.valueOf(getUserId()));
        Collection<Map.Entry<String, Long>> entries = map.entries();
        for (Map.Entry<String, Long> entrie : entries) {
            if (DataTypeEnum.NO.getIndex().equals(entrie.getKey())) {
                set.add(entrie.getValue());
            }
        }
        return set;
    }

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Close needs no preparation.
		if(args.getSource() instanceof Close){
			return;
		}
		if(args.getSource() instanceof kd.bos.entity.operate.Save){
			// Both entries get seq values 0, 1, 2 and so on in their current order before saving.
			DynamicObjectCollection entryentity = getModel().getEntryEntity(entryentitykey);
			int index = 0;
			for(DynamicObject object : entryentity){
				object.set("seq", index);
				index ++;
			}
			DynamicObjectCollection specialentry = getModel().getEntryEntity(SPECIAL_ENTRY);
			index = 0;
			for(DynamicObject object : specialentry){
				object.set("seq", index);
				index ++;
			}
		}
	}

	/**
	 * Sends a log entry built from the operation name, description, model id and this form's
	 * entity name to the platform log service.
	 */
	@Override
	public void writeLog(String opName, String opDescriotion) {
		ILogService logService = ServiceFactory.getService(ILogService.class);
		AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, getModelId(), this.getModel().getDataEntityType().getName());
		logService.addLog(logInfo);
	}
}
