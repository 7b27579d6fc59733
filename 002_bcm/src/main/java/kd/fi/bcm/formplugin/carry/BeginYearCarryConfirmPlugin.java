/*
 * Runs a confirmation dialog that carries balances from a chosen last year, scenario and period
 * into the start of the current year. When the form opens, model, currency, scenario, year, period
 * and last year come from the show parameters. Last scenario and last period come from a stored
 * carry mapping, or are worked out when none exists. On OK, the handler gathers templates and
 * organisations, drops organisations whose status flow is submitted, and runs a carry per
 * template. It then copies last period's exchange rates into the current year and period, and
 * writes one log entry per item in the passed log map. The account button opens a member selector;
 * the result is kept as JSON in the page cache and shown as text.
 */
package kd.fi.bcm.formplugin.carry;

import com.google.common.collect.ArrayListMultimap;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.login.utils.JSONUtils;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.carry.CarryServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.data.DimensionMsgCache;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.DimensionUtil;

/**
 * The form model and page cache hold the working values, so the plugin keeps no per-dialog fields
 * of its own.
 */
public class BeginYearCarryConfirmPlugin extends AbstractBaseFormPlugin {
	private static final String model = "model";
	private static final String scenario = "scenario";
	private static final String year = "year";
	private static final String period = "period";
	private static final String lastscenario = "lastscenario";
	private static final String lastyear = "lastyear";
	private static final String lastperiod = "lastperiod";
	private static final String currency = "currency";
	private static final String btn_ok = "btn_ok";
	private static final String ACCOUNT = "account";

	/**
	 * Shared by all instances; here it only records a failure to parse the log map after a carry.
	 */
	protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(BeginYearCarryConfirmPlugin.class);

	/**
	 * Both F7 listeners are needed so that beforeF7Select can narrow the last-period and
	 * last-scenario pickers.
	 */
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners("btn_ok", "account");
		BasedataEdit lastperiodBE = (BasedataEdit) getControl("lastperiod");
		lastperiodBE.addBeforeF7SelectListener(this);
		BasedataEdit lastscenar = (BasedataEdit) getControl("lastscenario");
		lastscenar.addBeforeF7SelectListener(this);
	}

	/**
	 * initEntry fills the fields before setVisible runs, so the panel layout is set on a populated
	 * form.
	 */
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		initEntry();
		setVisible();
	}

	/**
	 * A templateid parameter hides the two panels. A bcm_carrylist parent shows the account field
	 * and also hides the panels; any other parent hides the account field. A parent view is
	 * assumed to exist.
	 */
	private void setVisible() {
		if (getView().getFormShowParameter().getCustomParam("templateid") != null)
			getView().setVisible(Boolean.valueOf(false), new String[] { "flexpanelap8", "flexpanelap9" });
		if ("bcm_carrylist".equals(getView().getParentView().getEntityId())) {
			getView().setVisible(Boolean.valueOf(true), new String[] { "account" });
			getView().setVisible(Boolean.valueOf(false), new String[] { "flexpanelap8", "flexpanelap9" });
			getView().updateView();
		} else {
			getView().setVisible(Boolean.valueOf(false), new String[] { "account" });
		}
	}

	/**
	 * Last period is filtered only once a last scenario is set, because the filter is built from
	 * that scenario's period list. Last scenario hides the scenarios the user has no access to.
	 */
	public void beforeF7Select(BeforeF7SelectEvent event) {
		super.beforeF7Select(event);
		BasedataEdit bs = (BasedataEdit) event.getSource();
		String key = bs.getKey();
		if (key.equals("lastperiod")) {
			if (getModel().getValue("lastscenario", 0) != null) {
				setF7Qfilter(event);
			}
		} else if (key.equals("lastscenario")) {
			Set<Long> perm = getPerm();
			if (!perm.isEmpty()) {
				ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
				ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
				listFilterParameter.setFilter(new QFilter("id", "not in", perm));
			}
		}
	}

	/**
	 * An empty set means nothing is hidden, which is the result for model managers. Otherwise it
	 * collects the scenario member ids whose permission key equals the NO index. For example,
	 * NO→[11,12] and another key→[13] gives {11,12}.
	 */
	private Set<Long> getPerm() {
		boolean modelManager = MemberPermHelper.isModelManager(getModelId());
		Set<Long> set = new HashSet();
		if (modelManager) {
			return set;
		}

		ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_scenemembertree", String.valueOf(getModelId()),
				String.valueOf(getUserId()));
		Collection<Map.Entry<String, Long>> entries = map.entries();
		for (Map.Entry<String, Long> entrie : entries) {
			if (DataTypeEnum.NO.getIndex().equals(entrie.getKey())) {
				set.add(entrie.getValue());
			}
		}

		return set;
	}

	/**
	 * Limits the period picker to periods of the chosen last scenario within this model, sorted by
	 * dseq. Adjustment periods whose useyear does not contain the last year's number are removed.
	 */
	private void setF7Qfilter(BeforeF7SelectEvent e) {
		List<QFilter> qFilters = new ArrayList();
		qFilters.add(new QFilter("model", "=", Long.valueOf(getModelId())));
		// The scenario is read from row 0 and the last year from the event's row, so both must be
		// filled before this runs.
		Long sceneId = ((DynamicObject) getModel().getValue("lastscenario", Integer.valueOf(0))).getLong("id");
		QFilter filter1 = new QFilter("id", "=", sceneId);
		DynamicObject dot = BusinessDataServiceHelper.loadSingle("bcm_scenemembertree", "sceneperiod", new QFilter[] { filter1 });
		List<Long> ids = new ArrayList();
		DynamicObjectCollection sceneperiod = dot.getDynamicObjectCollection("sceneperiod");
		// The scenario's periods are stored as multi-select basedata rows; the period id sits
		// under fbasedataid.
		sceneperiod.forEach(p -> ids.add(Long.valueOf(p.getDynamicObject("fbasedataid").getLong("id"))));
		// Every period member of the model is loaded, but only those flagged isadjust can be
		// removed below.
		DynamicObject[] members = BusinessDataServiceHelper.load("bcm_periodmembertree", "id,isleaf,isadjust,useyear,dseq",
				new QFilter("model.id", "=", Long.valueOf(getModelId())).toArray(), "level,dseq");
		for (DynamicObject member : members) {
			// For example, an adjustment period with useyear "Y2,Y3" is dropped when the last
			// year's number is Y1, and kept when it is Y2.
			if ((member.getBoolean("isadjust"))
					&& (!member.getString("useyear")
							.contains(((DynamicObject) getModel().getValue("lastyear", Integer.valueOf(e.getRow()))).getString("number")))) {
				// Long.valueOf makes this List.remove(Object), which removes the id itself. A bare
				// long would not do this.
				ids.remove(Long.valueOf(member.getLong("id")));
			}
		}
		qFilters.add(new QFilter("id", "in", ids));
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
		listFilterParameter.setQFilters(qFilters);
		listFilterParameter.setOrderBy("dseq");
	}

	/**
	 * A cleared last scenario is put back to its old value. Any real change empties last period,
	 * because the valid periods depend on the scenario.
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		if ("lastscenario".equals(propertyName)) {
			DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
			DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
			if ((newValue == null) && (oldValue != null)) {
				// The restore is wrapped in beginInit/endInit so that setting the value again does
				// not re-enter this handler.
				getModel().beginInit();
				getModel().setValue(e.getProperty().toString(), Long.valueOf(oldValue.getLong("id")));
				getModel().endInit();
				getView().updateView("lastscenario", 0);
				return;
			}
			// Runs for every change to last scenario, including the first assignment from null.
			getModel().setValue("lastperiod", null, Integer.valueOf(0));
			getView().updateView("lastperiod", 0);
		}
	}

	/**
	 * The OK branch runs the carry; the account branch opens the account member selector.
	 */
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if (key.equals("btn_ok")) {
			// Must come first: getParam reads last period's id and number and would fail on an
			// empty field.
			validatorCondition();

			// An empty set stops the carry with a business error saying there are no report
			// records to carry.
			Set<Long> templateIds = getSelectTemplateIds();
			if (templateIds == null || templateIds.isEmpty()) {
				throw new KDBizException(
						ResManager.loadKDString("没有需要年结的报表记录。", "BeginYearCarryConfirmPlugin_0", "fi-bcm-formplugin", new Object[0]));
			}

			// With the default currency (DC), getParam leaves out the currency keys and
			// carryOperation gets a null currency.
			boolean isDC = ((DynamicObject) getModel().getValue("currency")).getString("number").equals(CurrencyEnum.DC.number);
			Map<String, String> paramMap = getParam(isDC);

			// --------------检查组织报表状态
			Map<Long, Set<String>> orgIdNumberMap = getOrgNumbers(paramMap);
			// Merges every organisation's numbers (plain number and parent_number pairs) into one
			// set that is passed to the carry.
			Set<String> orgnumbers = new HashSet(16);
			for (Set<String> numset : orgIdNumberMap.values()) {
				orgnumbers.addAll(numset);
			}
			Long modelId = Long.valueOf(paramMap.get("modelId"));
			Long scenarioId = Long.valueOf(paramMap.get("scenarioId"));
			Long yearId = Long.valueOf(paramMap.get("yearId"));
			Long periodId = Long.valueOf(paramMap.get("periodId"));
			// The status is read for the current scenario, year and period. The map is expected to
			// have an entry for every organisation id.
			Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(modelId, orgIdNumberMap.keySet(), scenarioId, yearId, periodId);
			for (Map.Entry<Long, Set<String>> entry : orgIdNumberMap.entrySet()) {
				McStatus mcStatus = mcStatusMap.get(entry.getKey());
				// A submitted organisation loses all its numbers, so both its plain and
				// parent-qualified forms are skipped.
				if (mcStatus.getFlow().isSubmit()) {
					orgnumbers.removeAll(entry.getValue());
				}
			}
			// 是否仅自己
			String onlyselfOrNot = (String) getModel().getValue("radiogroupfield");
			// When every organisation is excluded: in only-self mode ("1") this is an error; in
			// the other mode a success notice is shown and nothing is carried and no rates are
			// copied.
			if (orgnumbers.size() == 0) {
				if ("1".equals(onlyselfOrNot)) {
					throw new KDBizException(ResManager.loadKDString("当前组织的默认币报表流程状态为“已提交”或“已归档”，不允许年初结转。",
							"BeginYearCarryConfirmPlugin_5", "fi-bcm-formplugin", new Object[0]));
				} else {
					getView().showSuccessNotification(ResManager.loadKDString("年结成功，已跳过智能合并中流程状态为非处理中的组织记录。",
							"BeginYearCarryConfirmPlugin_6", "fi-bcm-formplugin", new Object[0]));
					return;
				}
			}

			// Each template is carried separately with the same organisations. Only the currency
			// argument depends on the mode.
			for (Long templateId : templateIds) {
				if (isDC) {
					carryOperation(templateId, paramMap, orgnumbers, null);
				} else if (CurrencyEnum.EC.number.equals(paramMap.get("currencyNum")) && "1".equals(onlyselfOrNot)) {
					// Returns from the whole handler, so later templates, the rate copy, logging
					// and the notice are also skipped.
					if (orgnumbers.size() != 1)
						return;
					Long orgId = Long.valueOf((String) getView().getFormShowParameter().getCustomParam("orgid"));
					DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "currency.number", new QFilter("id", "=", orgId).toArray());
					if ((org != null) && (org.getString("currency.number") != null))
						carryOperation(templateId, paramMap, orgnumbers, org.getString("currency.number"));
					else
						throw new KDBizException(
								ResManager.loadKDString("组织的默认币为空。", "BeginYearCarryConfirmPlugin_7", "fi-bcm-formplugin", new Object[0]));
				} else {
					// Any other currency is passed by the number the user selected.
					carryOperation(templateId, paramMap, orgnumbers, paramMap.get("currencyNum"));
				}
			}
			// 更新汇率
			QFBuilder qfb = new QFBuilder();
			qfb.add("model", "=", modelId);
			qfb.add("scene", "=", scenarioId);
			qfb.add("fy", "=", LongUtil.toLong(paramMap.get("lastyearId")));
			qfb.add("period", "=", LongUtil.toLong(paramMap.get("lastperiodId")));
			DynamicObjectCollection exchange = QueryServiceHelper.query("bcm_exchagerate",
					String.join(",", EntityMetadataCache.getDataEntityType("bcm_exchagerate").getAllFields().keySet()) + ",id", qfb.toArray());
			// Runs once after all templates are carried. If a template carry throws, no rates are
			// copied.
			updateExchangeData(modelId, scenarioId, yearId, periodId, exchange);

			// The logMap parameter is expected to be a JSON map whose values are lists of org
			// name, number and name, in that order.
			Object logMessageMap = getView().getFormShowParameter().getCustomParams().get("logMap");
			try {
				Map map = JSONUtils.cast(logMessageMap.toString(), Map.class);
				Iterator<Map.Entry<String, ArrayList<Object>>> iterator = map.entrySet().iterator();
				while (iterator.hasNext()) {
					ArrayList<Object> value = iterator.next().getValue();
					String norgName = (String) value.get(0);
					String number = (String) value.get(1);
					String name = (String) value.get(2);
					writeLog(ResManager.loadKDString("年结", "BeginYearCarryConfirmPlugin_1", "fi-bcm-formplugin", new Object[0]),
							String.format(
									ResManager.loadKDString("%1$s %2$s %3$s，年结操作成功", "BeginYearCarryConfirmPlugin_2", "fi-bcm-formplugin", new Object[0]),
									new Object[]{norgName, number, name}));
				}
			} catch (IOException e) {
				// A parse failure is only logged, so the success notice below is still shown.
				logger.error(e);
			}
			// The message differs by mode because the broader mode may have skipped submitted
			// organisations.
			if ("1".equals(onlyselfOrNot))
				getView().showSuccessNotification(ResManager.loadKDString("年结执行成功。", "BeginYearCarryConfirmPlugin_3", "fi-bcm-formplugin", new Object[0]));
			else
				getView().showSuccessNotification(ResManager.loadKDString("年结成功，已跳过智能合并中流程状态为非处理中的组织记录。",
						"BeginYearCarryConfirmPlugin_6", "fi-bcm-formplugin", new Object[0]));
		} else if (ACCOUNT.equals(key)) {
			// Opens a modal multi-member selector on the account dimension. Its close callback
			// uses "account" as the action id, which closedCallBack matches.
			FormShowParameter para = new FormShowParameter();
			DimensionMsgCache dmc = new DimensionMsgCache(getModelId());
			para.setFormId("bcm_mulmemberf7base_tem");
			para.getOpenStyle().setShowType(ShowType.Modal);
			// The model id goes into the page cache before the selector opens.
			getPageCache().put("KEY_MODEL_ID", String.valueOf(getModelId()));
			Map<String, Object> params = new HashMap(16);
			// The selector is given the account dimension's sequence number in this model, not its
			// id.
			params.put("dimension", String.valueOf(dmc.getSeq(DimTypesEnum.ACCOUNT.getNumber())));
			params.put("sign", key);
			para.setCustomParams(params);
			para.setCaption(String.format(
					ResManager.loadKDString("%s - 成员选择", "DimDesignerControlPlugin_7", "fi-bcm-formplugin", new Object[0]), new Object[]{dmc.getName(key)}));
			CloseCallBack closeCallBack = new CloseCallBack(this, key);
			para.setCloseCallBack(closeCallBack);
			// An empty account text clears the cached selection, so an emptied field leaves no
			// stale JSON in the page cache.
			if (StringUtils.isEmpty(getModel().getValue("account", 0).toString())) {
				getPageCache().put("account", null);
			}
			getView().showForm(para);
		}
	}

	/**
	 * Turns the selector's returned rows into display text for the account field and a JSON list
	 * in the page cache.
	 */
	public void closedCallBack(ClosedCallBackEvent cb) {
		super.closedCallBack(cb);
		String key = cb.getActionId();
		if ("account".equals(key)) {
			if (cb.getReturnData() != null) {
				DynamicObjectCollection docs = (DynamicObjectCollection) cb.getReturnData();
				StringBuilder sb = new StringBuilder();
				List<Map<String, String>> list = new ArrayList(docs.size());
				for (int i = 0; i < docs.size(); i++) {
					Map<String, String> map = new HashMap(16);
					DynamicObject doc = docs.get(i);

					// Columns are read by position: 2 is number, 3 is name, 4 is id, 5 is scope, 6
					// is parent id.
					map.put("id", doc.get(4).toString());
					map.put("scope", doc.get(5).toString());
					map.put("number", doc.get(2).toString());
					map.put("name", doc.get(3).toString());
					map.put("pid", doc.get(6).toString());
					// Scope VALUE_10 shows "number name; ". Other scopes add the range name after
					// the name, such as "1001 Cash" plus the range name.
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
				// If nothing was returned, the field and cache are left unchanged.
				if ((sb.length() <= 0) || ("null".equals(sb.toString())) || ("".equals(sb.toString())))
					return;
				// Drops the final space, so "1001 Cash; " is stored as "1001 Cash;".
				getModel().setValue(key, sb.substring(0, sb.length() - 1));
				getPageCache().put("account", SerializationUtils.toJsonString(list));
			}
		}
	}

	/**
	 * Reads the template's sheet and collects the account members of every area whose change-type
	 * members include BFLY or BBOY.
	 */
	private void carryOperation(Long templateid, Map<String, String> paramMap, Set<String> orgs, String currency) {
		Set<String> accounts = new HashSet();

		// Each map in the result is one area of the sheet, keyed by dimension, holding member
		// numbers for change type and account.
		List<Map<String, Set<String>>> scope = SpreadMemUtil
				.analysisMemberFromSheet(SpreadMemUtil.querySpreadManager(templateid), TemplateUtil.getTempModel(templateid),
						new String[]{DimTypesEnum.CHANGETYPE.getNumber(), DimTypesEnum.ACCOUNT.getNumber()});
		scope.forEach(e -> {
			Set<String> cts = (Set) e.get(PresetConstant.CHANGETYPE_DIM);
			if ((cts != null) && ((cts.contains("BFLY")) || (cts.contains("BBOY")))) {
				accounts.addAll((Collection) e.get(PresetConstant.ACCOUNT_DIM));
			}
		});
		// If no area qualifies, the service is not called. The current scenario's number is
		// passed, with last-year and current-year numbers.
		if (accounts.size() > 0)
			CarryServiceHelper.carry(Long.parseLong(paramMap.get("modelId")), paramMap.get("modelNum"),
					paramMap.get("scenarioNum"), paramMap.get("lastyearNum"), paramMap.get("lastperiodNum"),
					paramMap.get("yearNum"), paramMap.get("periodNum"), orgs, accounts, currency);
	}

	/**
	 * A single templateid parameter wins. Otherwise the templates of the report list rows in
	 * carryids are used, with repeats merged. The result is never null.
	 */
	private Set<Long> getSelectTemplateIds() {
		Set<Long> templateids = new HashSet();
		if (getView().getFormShowParameter().getCustomParam("templateid") != null) {
			templateids.add((Long) getView().getFormShowParameter().getCustomParam("templateid"));
		} else {
			List<Long> carryids = (List) getView().getFormShowParameter().getCustomParam("carryids");
			QFilter filter = new QFilter("id", "in", carryids);
			DynamicObjectCollection collection = QueryServiceHelper.query("bcm_reportlistentity", "id, template", new QFilter[] { filter });
			for (DynamicObject col : collection) {
				templateids.add(Long.valueOf(col.getLong("template")));
			}
		}
		return templateids;
	}

	/**
	 * Maps each organisation id to the numbers passed to the carry.
	 */
	private Map<Long, Set<String>> getOrgNumbers(Map<String, String> paramMap) {
		Map<Long, Set<String>> orgIdNumberMap = new HashMap(16);

		String orgid = (String) getView().getFormShowParameter().getCustomParam("orgid");
		String onlyselfOrNot = (String) getModel().getValue("radiogroupfield");
		DynamicObject org = QueryDimensionServiceHelper.getMemMsgById(orgid, "bcm_entitymembertree");
		// In mode "2", for any organisation other than the entity root, it and all its descendants
		// in the same consolidation scheme are taken.
		if ((!DimTypesEnum.ENTITY.getNumber().equals(org.getString("number"))) && (onlyselfOrNot.equals("2"))) {
			QFBuilder qf = new QFBuilder("model", "=", ConvertUtil.convertStrToLong(paramMap.get("modelId")));
			qf.add("cslscheme", "=", Long.valueOf(org.getLong("cslscheme")));
			// The longnumber prefix plus "!" picks descendants, and the equality adds the
			// organisation itself. For example, "G!A" matches "G!A" and "G!A!B".
			qf.add(new QFilter("longnumber", "like", org.getString("longnumber") + "!%").or("longnumber", "=", org.getString("longnumber")));
			DynamicObjectCollection result = QueryServiceHelper.query("bcm_entitymembertree", "id,number,parent.number", qf.toArray());
			result.forEach(e -> {
				Set<String> tempnums1 = new HashSet(2);
				tempnums1.add(e.getString("number"));
				// For example, member B under parent A gives {B, A_B}.
				tempnums1.add(e.getString("parent.number") + "_" + e.getString("number"));
				orgIdNumberMap.put(Long.valueOf(e.getLong("id")), tempnums1);
			});
		} else {
			// In only-self mode, or for the root, only the organisation's own number is used.
			Set<String> tempnums = new HashSet(2);
			tempnums.add(org.getString("number"));
			orgIdNumberMap.put(Long.valueOf(org.getLong("id")), tempnums);
		}
		return orgIdNumberMap;
	}

	/**
	 * Ids and numbers are stored as strings; callers convert them back with Long.valueOf or
	 * parseLong. Scenario, year and both period fields are read from row 0.
	 */
	private Map<String, String> getParam(boolean isDC) {
		Map<String, String> paramMap = new HashMap();
		paramMap.put("modelId", ((DynamicObject) getModel().getValue("model")).getString("id"));
		paramMap.put("modelNum", ((DynamicObject) getModel().getValue("model")).getString("number"));
		paramMap.put("scenarioId", ((DynamicObject) getModel().getValue("scenario", Integer.valueOf(0))).getString("id"));
		paramMap.put("scenarioNum", ((DynamicObject) getModel().getValue("scenario", Integer.valueOf(0))).getString("number"));
		paramMap.put("yearId", ((DynamicObject) getModel().getValue("year", Integer.valueOf(0))).getString("id"));
		paramMap.put("yearNum", ((DynamicObject) getModel().getValue("year", Integer.valueOf(0))).getString("number"));
		paramMap.put("periodId", ((DynamicObject) getModel().getValue("period", Integer.valueOf(0))).getString("id"));
		paramMap.put("periodNum", ((DynamicObject) getModel().getValue("period", Integer.valueOf(0))).getString("number"));
		paramMap.put("lastyearId", ((DynamicObject) getModel().getValue("lastyear", Integer.valueOf(0))).getString("id"));
		paramMap.put("lastyearNum", ((DynamicObject) getModel().getValue("lastyear", Integer.valueOf(0))).getString("number"));
		paramMap.put("lastperiodId", ((DynamicObject) getModel().getValue("lastperiod", Integer.valueOf(0))).getString("id"));
		paramMap.put("lastperiodNum", ((DynamicObject) getModel().getValue("lastperiod", Integer.valueOf(0))).getString("number"));
		// 非默认币时才记录币种
		if (!isDC) {
			paramMap.put("currencyId", ((DynamicObject) getModel().getValue("currency")).getString("id"));
			paramMap.put("currencyNum", ((DynamicObject) getModel().getValue("currency")).getString("number"));
		}
		return paramMap;
	}

	/**
	 * Only last period is required; getParam reads the other fields without a null check.
	 */
	private void validatorCondition() {
		if (getModel().getValue("lastperiod", 0) == null)
			throw new KDBizException(ResManager.loadKDString("请先填写上年期间。", "BeginYearCarryConfirmPlugin_4", "fi-bcm-formplugin", new Object[0]));
	}

	/**
	 * The model comes from KEY_MODEL_ID, while the model number used for period lookups comes from
	 * getModelId().
	 */
	private void initEntry() {
		Long modelid = (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		String modelNum = MemberReader.findModelNumberById(getModelId());

		Long currencyid = (Long) getView().getFormShowParameter().getCustomParam("bcm_currencymembertree");

		getModel().setValue("model", modelid);
		getModel().setValue("currency", currencyid);
		Long sceneid = (Long) getView().getFormShowParameter().getCustomParam("bcm_scenemembertree");
		Long yearid = (Long) getView().getFormShowParameter().getCustomParam("bcm_fymembertree");
		Long periodid = (Long) getView().getFormShowParameter().getCustomParam("bcm_periodmembertree");
		Long lastyearid = (Long) getView().getFormShowParameter().getCustomParam("lastyearid");
		DynamicObject scenarioEntity = BusinessDataServiceHelper.loadSingle(sceneid, "bcm_scenemembertree");
		DynamicObject lastYearEntity = BusinessDataServiceHelper.loadSingle(lastyearid, "bcm_fymembertree");
		getModel().setValue("scenario", sceneid, 0);
		getModel().setValue("year", yearid, 0);
		getModel().setValue("period", periodid, 0);
		getModel().setValue("lastyear", lastyearid, 0);
		QFBuilder builder = new QFBuilder();
		builder.add("model", "=", modelid);
		builder.add("scenario", "=", sceneid);
		builder.add("year", "=", yearid);
		builder.add("entryentity.curperiod", "=", periodid);
		builder.add("entryentity.lastyear", "=", lastyearid);
		// Looks for a stored mapping for this model, scenario, year, current period and last year
		// that names a last scenario and last period.
		DynamicObject dyn = QueryServiceHelper.queryOne("bcm_carrymap", "entryentity.lastscenario, entryentity.lastperiod", builder.toArray());
		// Without a full mapping, last scenario defaults to the current scenario and last period
		// is worked out.
		if ((dyn == null) || (dyn.get("entryentity.lastscenario") == null) || (dyn.get("entryentity.lastperiod") == null)) {
			getModel().setValue("lastscenario", getModel().getValue("scenario"), 0);
			// The first-period number passed depends on the scenario type: Q_Q01 when the scenario
			// number contains QRpt, otherwise M_M01.
			Optional<String> lastPeriod = PeriodUtils.getLastPeriod(modelNum, MemberReader.findFyMemberById(modelNum, yearid).getNumber(),
					scenarioEntity.getString("number").contains("QRpt") ? "Q_Q01" : "M_M01", true);
			DynamicObject defaultLastPeriod = null;
			// If no period is found, last period stays empty and the user must pick one before OK
			// passes validatorCondition.
			if (lastPeriod.isPresent()) {
				Set<Long> ids = new HashSet();
				Map<String, DynamicObject> periodMap = new HashMap(16);
				DynamicObjectCollection scenePeriod = scenarioEntity.getDynamicObjectCollection("sceneperiod");
				// Keys the scenario's own period objects by number, so the fallback below can
				// return one of them.
				scenePeriod.forEach(p -> {
					periodMap.put(p.getDynamicObject("fbasedataid").getString("number"), p.getDynamicObject("fbasedataid"));
					ids.add(Long.valueOf(p.getDynamicObject("fbasedataid").getLong("id")));
				});
				List<DynamicObject> orderPeriods = DimensionUtil.getOrderedMembers(getModelId(), "bcm_periodmembertree", new HashSet(ids));
				String lastYearNum = lastYearEntity.getString("number");
				// Uses the same adjustment-period rule as the last-period picker, so the default
				// is always a period the picker would offer.
				orderPeriods.removeIf(m -> ((m.getBoolean("isadjust")) && (!m.getString("useyear").contains(lastYearNum))));
				// The loop does not break, so the last matching period in order is kept.
				for (DynamicObject orderPeriod : orderPeriods) {
					if (orderPeriod.getString("number").equals(lastPeriod.get())) {
						defaultLastPeriod = orderPeriod;
					}
				}
				// For example, if the computed number is not among the scenario's periods, the
				// last period in order is chosen instead.
				if ((defaultLastPeriod == null) && (orderPeriods.size() > 0)) {
					defaultLastPeriod = periodMap.get(orderPeriods.get(orderPeriods.size() - 1).getString("number"));
				}
			}

			getModel().setValue("lastperiod", defaultLastPeriod, 0);
		} else {
			getModel().setValue("lastscenario", dyn.get("entryentity.lastscenario"), 0);
			getModel().setValue("lastperiod", dyn.get("entryentity.lastperiod"), 0);
		}
		// A preselected account passed in by the caller is restored: JSON into the page cache and
		// its text into the field.
		if (getView().getFormShowParameter().getCustomParam("account") != null) {
			getPageCache().put("account", getView().getFormShowParameter().getCustomParam("account").toString());
			getModel().setValue("account", getView().getFormShowParameter().getCustomParam("accountStr").toString(), 0);
		}
	}

	/**
	 * Writes each last-period rate into the current year and period. An existing rate with the
	 * same model, scene, source and target is updated; otherwise a new one is created with a fresh
	 * global id.
	 */
	private void updateExchangeData(Long modelId, Long scenarioId, Long yearId, Long periodId, DynamicObjectCollection exchange) {
		List<DynamicObject> need2save = new ArrayList();
		List<String> alikefiled = new ArrayList();
		alikefiled.add("entity");
		alikefiled.add("source");
		alikefiled.add("target");
		alikefiled.add("precision");
		alikefiled.add("mutual");
		alikefiled.add("model");
		alikefiled.add("scene");
		alikefiled.add("eseq");

		// 源汇率id -> 目标汇率id，用于重设fromid
		Map<Long, Long> idmap = new HashMap();
		Map<Long, Long> fromids = new HashMap();

		for (DynamicObject dynamicObject : exchange) {
			QFBuilder qfb2 = new QFBuilder();
			qfb2.add("model", "=", modelId);
			qfb2.add("scene", "=", scenarioId);
			qfb2.add("fy", "=", yearId);
			qfb2.add("period", "=", periodId);
			qfb2.add("source", "=", dynamicObject.get("source"));
			qfb2.add("target", "=", dynamicObject.get("target"));

			DynamicObject obj = BusinessDataServiceHelper.loadSingle("bcm_exchagerate", "id", qfb2.toArray());
			if (obj == null) {
				obj = BusinessDataServiceHelper.newDynamicObject("bcm_exchagerate");
				obj.set("id", Long.valueOf(GlobalIdUtil.genGlobalLongId()));
			} else {
				obj = BusinessDataServiceHelper.loadSingle(obj.get("id"), "bcm_exchagerate");
			}
			// Records old id to new id for every rate before any fromid is remapped.
			idmap.put(Long.valueOf(dynamicObject.getLong("id")), Long.valueOf(obj.getLong("id")));

			for (String string : alikefiled) {
				obj.set(string, dynamicObject.get(string));
			}
			// A zero period-end, average or user-defined rate leaves the target's
			// beginning-of-year field unchanged. On an existing record, the old value is kept.
			if (dynamicObject.getBigDecimal("periodend").compareTo(BigDecimal.ZERO) != 0) {
				obj.set("beginyear", dynamicObject.get("periodend"));
			}
			if (dynamicObject.getBigDecimal("average").compareTo(BigDecimal.ZERO) != 0) {
				obj.set("boyaveragerate", dynamicObject.get("average"));
			}
			if (dynamicObject.getBigDecimal("userdefine").compareTo(BigDecimal.ZERO) != 0) {
				obj.set("boyuserdefinedrate", dynamicObject.get("userdefine"));
			}
			if (kd.bos.util.StringUtils.isNotEmpty(dynamicObject.getString("fromid"))) {
				// The fromid is remapped through idmap once every rate in the exchange collection
				// has been copied.
				fromids.put(Long.valueOf(obj.getLong("id")), Long.valueOf(dynamicObject.getLong("fromid")));
			}
			// Set after the field copy so the new record belongs to the current year and period.
			obj.set("fy", yearId);
			obj.set("period", periodId);
			need2save.add(obj);
		}
		// Done after the loop because a referenced rate may come later in the collection. For
		// example, source 5 from 3, copied to 50 and 30, gives 50.fromid=30.
		for (DynamicObject saved : need2save) {
			Long fromid = fromids.get(Long.valueOf(saved.getLong("id")));
			if (fromid != null) {
				saved.set("fromid", idmap.get(fromid));
			}
		}
		// All rates are saved in one call at the end.
		SaveServiceHelper.save(need2save.toArray(new DynamicObject[need2save.size()]));
	}
}
