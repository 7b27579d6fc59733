/*
 * Supports adding and editing an account member. The parent is picked through a hidden base-data
 * selector, and the account type and exchange-rate drop-downs are rebuilt, including user-defined
 * rate members read from the model. The user builds a formula of bracketed account or cash-flow
 * item numbers joined by operators, and a copy with names is kept for display. Rows in the
 * business change table are checked by date, and a page-cache flag "hasbizrow" allows only one
 * unsaved added row. The permission class is loaded after data load and saved only after a
 * successful save.
 */
package kd.fi.bcm.formplugin.accountmember;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimensionnew.AccountMemberEdit;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

public class AccountMemberAddPlugin extends AccountMemberEdit implements RowClickEventListener {

	private final static String KEY_ITEMSETTING = "itemsetting";
	private final static String KEY_BTNFILLFORMULA = "btnfillformula";
	private final static String KEY_BTNFILLCASHFLOW = "btnfillcashflow";
	private final static String KEY_ACCTFORMULA = "acctformula";
	private final static String KEY_STARTACCTID = "startacctid";
	private final static String KEY_ACCTFORMULATXT = "acctformulatxt";
	private final static String KEY_CASHFLOWID = "cashflowid";
	private final static String KEY_ACCTTABLEID = "accttableid";
	private final static String KEY_DATARESOURCE = "dataresource";
	private final static String KEY_BTNCLEARFORCASH = "btnclearforcash";
	private final static String KEY_BTNCLEAR = "btnclear";
	private final static String KEY_BTNADD = "btnadd";
	private final static String KEY_BTNSUBTRACT = "btnsubtract";
	private final static String KEY_ACCOUNTTYPE = "accounttype";

	/**
	 * Account type values 1, 2, 3 and 10 (asset, liability, equity, profit and loss in the type
	 * drop-down) that setItemSetting maps to data source "0".
	 */
	private final static String[] acctArrary = new String[] { "1", "2", "3", "10" };

	@Override
	public void initialize() {
		super.initialize();
		getView().setVisible(false, KEY_ITEMSETTING);
		BasedataEdit basedatafield = (BasedataEdit) this.getControl("basedatafield");
		// The selector opened from openAccountSingleF7 writes the chosen row's name and primary
		// key into parentname and parent, then refreshes the view so the name shows.
		basedatafield.addAfterF7SelectListener(afterF7SelectEvent -> {
					getModel().setValue("parentname", afterF7SelectEvent.getListSelectedRow().getName());
					getModel().setValue("parent", afterF7SelectEvent.getListSelectedRow().getPrimaryKeyValue());
					getView().updateView();
				}
		);
	}

	@Override
	public void afterLoadData(final EventObject e) {
		super.afterLoadData(e);
		// hiddenControl runs first because it rebuilds the account type items that setItemSetting
		// reads. setItemSetting may change dataresource, which the two calls after it read to set
		// visibility and the formula text.
		hiddenControl();
		setItemSetting();
		setVisibleBydataSourceValue();
		setAcctFormulaTxtValue();
		// The last argument says whether the member uses shared storage; a shared member's
		// permission class is shown but locked.
		PermClassEntityHelper.loadPermClass(getModel(), getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"),
				StorageTypeEnum.SHARE.index.equals(getModel().getValue("storagetype")));
		if (StorageTypeEnum.SHARE.index.equals(getModel().getValue("storagetype"))) {
			getView().setEnable(false, "permclass");
		}

	}

	/**
	 * Loads members of the current model that sit directly under ExchangeRate and whose number
	 * starts with UserdefinedRate, leaving out the two preset numbers, sorted by number. Returns
	 * null when no model is set.
	 */
	private DynamicObject[] getUserdefinedrateAccount() {
		Object model = this.getModel().getValue("model");
		if (model != null) {
			String modelId = ((DynamicObject) model).getString("id");
			if (modelId != null) {
				QFilter modelFilter = new QFilter("model", "=", LongUtil.toLong(modelId));
				List<String> notInNumber = Lists.newArrayList("UserdefinedRate", "BOYUserdefinedRate");
				QFilter notPresetf = new QFilter("number", "not in", notInNumber);
				QFilter numf = new QFilter("number", "like", "UserdefinedRate%");
				QFilter pnumf = new QFilter("parent.number", "=", "ExchangeRate");
				DynamicObject[] defineDyc = BusinessDataServiceHelper
						.load("bcm_accountmembertree", "id,name,number", new QFilter[] { modelFilter, notPresetf, numf, pnumf }, "number");
				return defineDyc;
			}
		}
		return null;
	}

	@Override
	public void afterCreateNewData(final EventObject e) {
		super.afterCreateNewData(e);
		// A new record only gets its controls hidden and drop-downs reloaded; the formula and
		// item-setting steps run on data load and on property changes.
		hiddenControl();
	}

	@Override
	public void beforeDoOperation(final BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		final DynamicObjectCollection records = this.getModel().getEntryEntity("bizchangerds");
		// A lone change row with no effective date counts as an empty placeholder and is removed
		// before the operation runs. If there are two or more rows, none are removed.
		if (records.size() == 1) {
			if (records.get(0).getDate("bizeffdate") == null) {
				records.clear();
			}
		}
		// Save is cancelled with a tip when the parent name is empty, because the parent can only
		// be set through the selector.
		if (e.getSource() instanceof Save && StringUtils.isEmpty(getModel().getValue("parentname").toString())) {
			// 校验科目父级是否为空
			e.setCancel(true);
			this.getView().showTipNotification(ResManager.loadKDString("父级名称不能为空。","AccountMemberAddPlugin_0",
					"fi-bcm-formplugin",new Object[0]));
		}
	}

	@Override
	public void afterDoOperation(final AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		// Any finished operation clears the pending-row flag, so "addrow" may add a business
		// change row again.
		this.getPageCache().remove("hasbizrow");
		// The permission class is stored only when the save operation reports success, using the
		// form's current status.
		if ("save".equals(e.getOperateKey()) && e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
			PermClassEntityHelper.savePermClass(getModel(), getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"), getView().getFormShowParameter().getStatus());
		}

	}

	@Override
	public void registerListener(final EventObject e) {
		super.registerListener(e);
		addItemClickListeners("orgchangetoolbarap");
		addClickListeners(KEY_BTNFILLFORMULA, KEY_BTNFILLCASHFLOW, KEY_BTNCLEAR, KEY_BTNCLEARFORCASH, KEY_BTNADD,
				KEY_BTNSUBTRACT, KEY_STARTACCTID);
		// Clicking the parent name field opens the parent selector, not a text edit.
		addClickListeners("parentname");
		PermClassEntityHelper.setPermClassFilter((BasedataEdit) this.getControl("permclass"), this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));

	}

	@Override
	public void click(final EventObject evt) {
		super.click(evt);
		final Control source = (Control) evt.getSource();
		switch (source.getKey()) {
		case "btnfillformula":
			fillAcctFormula(KEY_STARTACCTID);
			break;
		case "btnfillcashflow":
			fillAcctFormula(KEY_CASHFLOWID);
			break;
		case "btnclearforcash":
		// Both clear buttons empty the same formula field, whichever panel (balance or cash flow)
		// is showing.
		case "btnclear":
			getModel().setValue(KEY_ACCTFORMULA, "");
			break;
		case "btnadd":
			fillOperator("+");
			break;
		case "btnsubtract":
			fillOperator("-");
			break;
		case "parentname":
			openAccountSingleF7();
			break;
		default:
			break;
		}
	}

	private void openAccountSingleF7() {
		BasedataEdit basedatafield = (BasedataEdit) this.getControl("basedatafield");
		// Limits parent candidates to the model passed in the KEY_MODEL_ID parameter and excludes
		// storage type "3". click() then opens the selector from code.
		QFilter filter = new QFilter("model", "=", ConvertUtil.convertObjToLong(this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"))).and("storagetype", "!=", "3");
		basedatafield.setQFilter(filter);
		basedatafield.click();
	}

	/*
	 * 起始科目下方f7过滤科目表数据源
	 */
	@Override
	public void beforeF7Select(final BeforeF7SelectEvent event) {
		super.beforeF7Select(event);
		final String fieldKey = event.getProperty().getName();
		// The start-account selector lists only accounts of the chosen account table. With no
		// table chosen, no filter is added.
		if (fieldKey.equals("startacctid")) {
			final DynamicObject dyc = (DynamicObject) this.getModel().getValue("accttableid");
			if (dyc != null) {
				ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
				showParameter.getListFilterParameter().setFilter(new QFilter("accounttable", "=", dyc.getLong("id")));
			}
		}
	}

	@Override
	public void itemClick(final ItemClickEvent evt) {
		// The current number is put in the page cache before the parent handler runs, so it holds
		// the value from before the click.
		this.getPageCache().put("lastNumber", this.getModel().getValue("number").toString());
		super.itemClick(evt);
		accountChangeRdControl(evt);
	}

	@Override
	public void entryRowClick(final RowClickEvent evt) {
	}

	@Override
	public void closedCallBack(final ClosedCallBackEvent event) {
		super.closedCallBack(event);
	}

	/*
	 * 字段值改变时触发，刷新公式显示并校验业务变更日期
	 */
	@Override
	public void propertyChanged(final PropertyChangedArgs e) {
		super.propertyChanged(e);
		final String key = e.getProperty().getName();
		// Visibility is refreshed on every field change, not only when the data source changes.
		this.setVisibleBydataSourceValue();
		switch (key) {
		case KEY_DATARESOURCE:
			setAcctFormulaTxtValue();
			break;
		case KEY_ACCTFORMULA:
			setAcctFormulaTxtValue();
			break;
		case "accounttype":
			setItemSetting();
			break;
		case "accttableid":
			// Changing the account table empties the formula, because its numbers are resolved
			// against the table id in getAcctFormulaTxt.
			clearFormula();
			break;
		default:
			break;
		}
		if ("bizeffdate".equals(key)) {
			checkDate("bizchangerds", "bizeffdate", "bizexpdate");
		} else if ("bizexpdate".equals(key)) {
			// The expiry date must be strictly later than the effective date of the same row. A
			// failing value only shows a tip and is kept in the field.
			final DynamicObjectCollection records = this.getModel().getEntryEntity("bizchangerds");
			records.get(0).set("modelid", this.getModel().getValue("model"));
			final int idx = this.getModel().getEntryCurrentRowIndex("bizchangerds");
			final Date effDate = records.get(idx).getDate("bizeffdate");
			if (effDate == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先填写生效日期","AccountMemberAddPlugin_1",
						"fi-bcm-formplugin",new Object[0]));
				return;
			}
			final Date toChangeDate = records.get(idx).getDate("bizexpdate");
			if (toChangeDate != null && toChangeDate.compareTo(effDate) <= 0) {
				this.getView().showTipNotification(ResManager.loadKDString("注意失效日期必须大于生效日期","AccountMemberAddPlugin_2",
						"fi-bcm-formplugin",new Object[0]));
			}
		}
	}

	/**
	 * 变更记录的生效日期检查
	 * 
	 * @param tableName
	 * @param effdate
	 * @param expdate
	 * @return boolean
	 */
	private boolean checkDate(final String tableName, final String effdate, final String expdate) {
		// Checks the current row against the row above it. Row 0, or an index below 0 (taken as
		// 0), only gets the model stamped and passes.
		int currentRowIndex = this.getModel().getEntryCurrentRowIndex(tableName);
		final DynamicObjectCollection records = this.getModel().getEntryEntity(tableName);
		if (records.size() == 0) {
			return true;
		}

		records.get(0).set("modelid", this.getModel().getValue("model"));
		currentRowIndex = currentRowIndex < 0 ? 0 : currentRowIndex;

		Date toChangeDate = records.get(currentRowIndex).getDate(effdate);
		if (currentRowIndex > 0) {
			final DynamicObject beforeData = records.get(currentRowIndex - 1);
			final Date effDateBefore = beforeData.getDate(effdate);
			final Date expDateBefore = beforeData.getDate(expdate);

			// The new effective date must be later than both the previous row's expiry and its
			// effective date, and the previous row must have an effective date.
			if (toChangeDate != null && expDateBefore != null && toChangeDate.compareTo(expDateBefore) <= 0) {
				this.getView().showTipNotification(ResManager.loadKDString(
						"要更改记录的生效日期必须晚于上一条记录的失效日期", "AccountMemberAddPlugin_3", "fi-bcm-formplugin",
						new Object[0]));
				return false;
			}
			if (effDateBefore == null) {
				this.getView().showTipNotification(ResManager.loadKDString(
						"请填写生效日期", "AccountMemberAddPlugin_4", "fi-bcm-formplugin",
						new Object[0]));
				return false;
			}
			if (toChangeDate != null && toChangeDate.compareTo(effDateBefore) <= 0) {
				this.getView().showTipNotification(ResManager.loadKDString(
						"要更改记录的生效日期必须晚于上一条记录的失效日期", "AccountMemberAddPlugin_3", "fi-bcm-formplugin",
						new Object[0]));
				return false;
			}
			// If the previous row has no expiry, it is set to the day before the new effective
			// date. For example, when the new row starts on day D, the previous row ends on D
			// minus one day.
			final Object beforRowExpValue = this.getModel().getValue(expdate, currentRowIndex - 1);
			if (toChangeDate != null) {
				if (beforRowExpValue == null) {
					this.getModel().setValue(expdate, DateTimeUtils.getDayBefore(toChangeDate), currentRowIndex - 1);
				}
			}
		}
		return true;
	}

	/*
	 * 科目类型下拉框值和汇率下拉框值重新加载
	 */
	private void reloadPullDownList() {
		final ComboEdit edit = (ComboEdit) this.getControl("accounttype");
		// The item values 1, 2, 3, 10, 7, 8, 9 and 11 are the account type codes; setItemSetting
		// relies on 7 and on acctArrary.
		final List<ComboItem> items = new ArrayList<>(10);
		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("资产","AccountMemberAddPlugin_5",
				"fi-bcm-formplugin",new Object[0])), "1"));
		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("负债","AccountMemberAddPlugin_6",
				"fi-bcm-formplugin",new Object[0])), "2"));
		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("权益","AccountMemberAddPlugin_7",
				"fi-bcm-formplugin",new Object[0])), "3"));
		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("损益","AccountMemberAddPlugin_8",
				"fi-bcm-formplugin",new Object[0])), "10"));
		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("现金流量","AccountMemberAddPlugin_9",
				"fi-bcm-formplugin",new Object[0])), "7"));
		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("汇率类","AccountMemberAddPlugin_10",
				"fi-bcm-formplugin",new Object[0])), "8"));
		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("非财务类","AccountMemberAddPlugin_11",
				"fi-bcm-formplugin",new Object[0])), "9"));
		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("其他","AccountMemberAddPlugin_12",
				"fi-bcm-formplugin",new Object[0])), "11"));
		edit.setComboItems(items);

		// 本币折算汇率
		final ComboEdit exchangeEdit = (ComboEdit) this.getControl("exchange");
		final ComboEdit entryRate_edit = (ComboEdit) this.getControl("entryrate");
		final List<ComboItem> exchangeItems = new ArrayList<>(10);
		exchangeItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("期末汇率","AccountMemberAddPlugin_13",
				"fi-bcm-formplugin",new Object[0])), ExchangeEnum.TERMINAL.index));
		exchangeItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("平均汇率","AccountMemberAddPlugin_14",
				"fi-bcm-formplugin",new Object[0])), ExchangeEnum.AVERAGE.index));
		exchangeItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("自定义汇率","AccountMemberAddPlugin_15",
				"fi-bcm-formplugin",new Object[0])), ExchangeEnum.CUSTOM.index));
		exchangeItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("不折算","AccountMemberAddPlugin_17",
				"fi-bcm-formplugin",new Object[0])), ExchangeEnum.NONE.index));

		// Each user-defined rate member becomes an extra choice, with its number as the value,
		// after the four fixed rate kinds.
		final DynamicObject[] userdefinedrateAccount = getUserdefinedrateAccount();
		if (userdefinedrateAccount != null) {
			for (final DynamicObject account : userdefinedrateAccount) {
				exchangeItems
						.add(new ComboItem(new LocaleString(account.getString("name")), account.getString("number")));
			}
		}
		exchangeEdit.setComboItems(exchangeItems);

		// 入账汇率下拉框不含“不折算”
		final List<ComboItem> items_entryRate = new ArrayList<>(10);
		items_entryRate.addAll(exchangeItems);
		// Index 3 is the "no translation" item because it is the fourth item added above.
		// Reordering the list would remove a different choice.
		items_entryRate.remove(3);
		entryRate_edit.setComboItems(items_entryRate);
		// A blank entry rate defaults to the closing (terminal) rate, which stays in the list
		// after the removal.
		if (StringUtils.isBlank((String) this.getModel().getValue("entryrate"))) {
			this.getModel().setValue("entryrate", ExchangeEnum.TERMINAL.index);
		}
	}

	/**
	 * 隐藏测算指标和维度范围
	 */

	private void hiddenControl() {
		// 隐藏测算指标和维度范围按钮
		this.getView().setVisible(false, "selmetric");
		this.getView().setVisible(false, "dimensionrange");
		this.getView().setEnable(false, "selmetric");
		this.getView().setEnable(false, "dimensionrange");
		// Runs on both load and new data, so the drop-downs are rebuilt for every record shown.
		reloadPullDownList();
	}

	/**
	 * 清除公式
	 */
	private void clearFormula() {
		getModel().setValue(KEY_ACCTFORMULA, "");
	}

	/**
	 * 来源是余额和现金流显示不同控件
	 * 
	 */
	private void setVisibleBydataSourceValue() {
		final String panelAcct = "panelacct";
		final String panelCash = "panelcash";
		final String dataResource = (String) getModel().getValue(KEY_DATARESOURCE);
		// With no data source, both panels and the account table are hidden and the formula is
		// locked. "0" shows the balance panel and table, and "1" shows the cash-flow panel.
		if (StringUtils.isBlank(dataResource)) {
			getView().setVisible(false, KEY_ACCTTABLEID, panelCash, panelAcct);
			getView().setEnable(false, KEY_ACCTFORMULA);
			return;
		}
		getView().setVisible("0".equals(dataResource), panelAcct, KEY_ACCTTABLEID);
		getView().setVisible("1".equals(dataResource), panelCash);
		getView().setEnable(true, KEY_ACCTFORMULA);
	}

	/**
	 * 编辑公式
	 * 
	 * @param itemKey
	 */
	private void fillAcctFormula(final String itemKey) {
		// Appends the chosen item's number in brackets and clears the selector so the next item
		// can be picked. For example, "[1001]+" plus a pick of 1002 gives "[1001]+[1002]". No
		// operator is inserted.
		final DynamicObject dyc = (DynamicObject) getModel().getValue(itemKey);
		if (dyc != null) {
			final String oldAcctFormula = getModel().getValue(KEY_ACCTFORMULA) == null ? "" : getModel().getValue(KEY_ACCTFORMULA).toString();
			final String number = dyc.getString("number");
			getModel().setValue(KEY_ACCTFORMULA, oldAcctFormula + "[" + number + "]");
			getModel().setValue(itemKey, null);
		}
	}

	/**
	 * 设置公式
	 */
	private void setAcctFormulaTxtValue() {
		// Returns without change when there is no data source. A missing account table is passed
		// as id 0.
		final String formula = getModel().getValue(KEY_ACCTFORMULA).toString();
		String dataSource;
		if (getModel().getValue(KEY_DATARESOURCE) == null) {
			return;
		}
		dataSource = getModel().getValue(KEY_DATARESOURCE).toString();
		final DynamicObject dyAcctTable = (DynamicObject) getModel().getValue(KEY_ACCTTABLEID);
		final Long acctTableId = dyAcctTable == null ? 0L : dyAcctTable.getLong("id");
		final Pair<String, String> acctFormulaTxt = getAcctFormulaTxt(formula, dataSource, acctTableId);
		// Writes the name form for display and the normalised number form back as the stored
		// formula.
		getModel().setValue(KEY_ACCTFORMULATXT, acctFormulaTxt.p2);
		getModel().setValue(KEY_ACCTFORMULA, acctFormulaTxt.p1);
	}

	/**
	 * 公式转换显示名称，但数据库存储的是编码
	 * 
	 * @param formula
	 * @param dataSource
	 * @param acctTableId
	 * @return Pair<String, String>
	 */
	private Pair<String, String> getAcctFormulaTxt(String formula, final String dataSource, final Long acctTableId) {
		String formulaTxt = formula;
		// The lookaround pattern takes the shortest text between each '[' and ']'. The map keys
		// are the trimmed numbers, and the values are the text as written.
		final Map<String, String> numMap = regexMatchTrim(formula, "(?<=\\[)(.*?)(?=\\])");
		if (!numMap.isEmpty()) {
			DynamicObject[] dyc = null;
			final QFilter numf = new QFilter("number", "in", numMap.keySet().toArray(new String[0]));
			// Source "0" looks numbers up in accounts of the chosen table, and "1" in cash-flow
			// items. For any other value nothing is looked up, so the text keeps its numbers.
			if (dataSource.equals("0")) {
				final QFilter acctTablef = new QFilter("accounttable.id", "=", acctTableId);
				dyc = BusinessDataServiceHelper.load("bd_accountview",
						"number,name", new QFilter[] { numf, acctTablef });
			} else if (dataSource.equals("1")) {
				dyc = BusinessDataServiceHelper.load("gl_cashflowitem", "number,name", new QFilter[] { numf });
			}
			if (dyc != null) {
				for (final DynamicObject item : dyc) {
					final String originNumber = String.format("[%s]", numMap.get(item.getString("number")));
					// Each number found is replaced by its name. Numbers with no match stay as
					// numbers in the display text.
					formulaTxt = formulaTxt.replace(originNumber, String.format("[%s]", item.getString("name")));
				}
			}
			// Brackets with spaces are rewritten to the trimmed number. For example, "[ 1001
			// ]+[1002]" becomes "[1001]+[1002]", and the text becomes "[Cash]+[Bank]" if both
			// names are found.
			for (final Map.Entry<String, String> item : numMap.entrySet()) {
				formula = formula.replace(String.format("[%s]", item.getValue()), String.format("[%s]", item.getKey()));
			}
		}
		return Pair.onePair(formula.trim(), formulaTxt.trim());
	}

	/**
	 * 在公式末尾追加运算符
	 * 
	 * @param operator
	 */
	private void fillOperator(final String operator) {
		final String formula = getModel().getValue(KEY_ACCTFORMULA).toString();
		// An operator is added only after existing content, so a formula never starts with '+' or
		// '-'.
		getModel().setValue(KEY_ACCTFORMULA, formula.isEmpty() ? "" : formula + operator);
	}

	/**
	 * 来源为科目编辑和现金流量方式
	 */
	private void setItemSetting() {
		final String type = getModel().getValue(KEY_ACCOUNTTYPE).toString();
		// Cash flow type 7 selects source "1", and the balance types in acctArrary select "0".
		// Other types leave the data source as it is.
		if (type.equals("7")) {
			getModel().setValue(KEY_DATARESOURCE, "1");
		} else if (Arrays.asList(acctArrary).contains(type)) {
			getModel().setValue(KEY_DATARESOURCE, "0");
		}
		getView().setVisible(false, KEY_ITEMSETTING);
	}

	/*
	 * 正则表达式匹配
	 */
	private static Map<String, String> regexMatchTrim(final String source, final String pattern) {
		final Map<String, String> result = new HashMap<>();
		final Matcher matcher = Pattern.compile(pattern).matcher(source);
		while (matcher.find()) {
			// When two bracketed texts trim to the same number, the later one's raw form replaces
			// the earlier one in the map.
			result.put(matcher.group().trim(), matcher.group());
		}
		return result;
	}

	/*
	 * 账户变更历史单据
	 */
	private void accountChangeRdControl(final ItemClickEvent evt) {
		final IPageCache pageCache = getPageCache();
		final String key = evt.getItemKey();
		final Tab changeTab = this.getControl("changetab");
		final String currentTab = changeTab.getCurrentTab();
		// Adding and deleting rows is handled here only on the business change tab.
		if ("addrow".equals(key)) {
			if ("bizchangerdstab".equals(currentTab)) {
				// A second row cannot be added while one added row is still pending; the flag is
				// cleared by deleting it or by finishing an operation.
				if (pageCache.get("hasbizrow") != null && "true".equals(pageCache.get("hasbizrow"))) {
					this.getView().showTipNotification(
							ResManager.loadKDString("您有一条新增的业务变更记录未处理，请先填写并保存。",
									"AccountMemberAddPlugin_18", "fi-bcm-formplugin", new Object[0]));
					return;
				}
				this.getModel().createNewEntryRow("bizchangerds");
				pageCache.put("hasbizrow", "true");
			}
		} else if ("deleterow".equals(key) && "bizchangerdstab".equals(currentTab)) {
			// Delete removes the last row, not the selected one, and does nothing when the table
			// is empty.
			final int bizRowCount = this.getModel().getEntryRowCount("bizchangerds");
			if (bizRowCount - 1 >= 0) {
				this.getModel().deleteEntryRow("bizchangerds", bizRowCount - 1);
				pageCache.put("hasbizrow", "false");
			}
		}
	}
}
