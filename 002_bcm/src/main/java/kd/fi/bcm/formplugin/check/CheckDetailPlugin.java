/*
 * Renders the check records whose ids arrive in the form's "id" custom parameter as a spreadsheet
 * report, and runs the toolbar actions on it. Each record becomes a block of grouped entry rows
 * followed by a subtotal row, and a grand total row closes the report. Creation caches the model
 * id and precision setting, then refreshSpread clears the sheet and buildSpreadAndData writes
 * headers, values, spans, styles and locks through one batched SpreadEasyInvoker that is flushed
 * at the end. The build tags cells with user objects such as record id and number, billId, money,
 * littleSum, dimcombine and checkRecordId. Saving remarks, difference processing, un-confirming,
 * drill-down and opening adjustments read these tags back from the current selection.
 */
package kd.fi.bcm.formplugin.check;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.allinone.util.AllInOneUtils;
import kd.fi.bcm.business.check.helper.CheckRecordHelper;
import kd.fi.bcm.business.check.helper.EntityServiceHelper;
import kd.fi.bcm.business.linkquery.LinkQueryUtil;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.enums.CheckStatusEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;
import kd.fi.bcm.common.enums.DiffTypeEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.intergration.formula.FormulaLinkShowForm;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.UserObject;

import org.apache.commons.lang3.StringUtils;

public class CheckDetailPlugin
		extends AbstractTemplateBasePlugin
		implements DynamicPage {

	/**
	 * Key of the spreadsheet control that every client call and SpreadEasyInvoker in this class
	 * targets.
	 */
	private static final String spreadKey = "report";
	// 初始化行数
	private static final int initRowCount = 100;

	private static final String KEY_YEAR_ID = "KEY_YEAR_ID";
	private static final String KEY_PERIOD_ID = "KEY_PERIOD_ID";
	/**
	 * Column keys, compared after any my_ or op_ prefix is stripped, whose cells receive a "money"
	 * tag during the build and are summed into the subtotal and grand total rows.
	 */
	private static final Set<String> sumCol;
	/**
	 * Dimension columns that, when shown in the report, make up the key mergeDataByColumnConfig
	 * uses to collapse entries into one row; entryaccount is keyed on both debit and credit
	 * account ids.
	 */
	private static final Set<String> defaultGroupDims;
	private static final Set<String> twoPointCol;
	/**
	 * Two styles that alternate between consecutive groups inside one record, chosen by group
	 * index modulo 2.
	 */
	private static final List<Map<String, Object>> GROUP_STYLE;
	/**
	 * Style for each record's subtotal row.
	 */
	private static final Map<String, Object> SUBTOTAL_STYLE;
	/**
	 * Style for the single grand total row at the bottom.
	 */
	private static final Map<String, Object> TOTAL_STYLE;

	static {
		sumCol = Sets.newHashSet("entryecmoney", "entrycvtmoney", "entrydebit", "entrycredit", "entryelimmoney", "entrydebelimval", "entrycreelimval");
		defaultGroupDims = Sets.newHashSet("entryaccount", "entryaudittrail", "entrychangetype", "entrydim1", "entrydim2", "entrydim3", "entrydim4", "entrydim5", "entrydim6");
		// 按精度格式化的金额列
		twoPointCol = Sets.newHashSet("entryecmoney", "entrycvtmoney", "entrydebit", "entrycredit", "entryelimmoney", "entrydebelimval", "entrycreelimval", "my_entryecmoney", "my_entrycvtmoney", "my_entrydebit", "my_entrycredit", "my_entryelimmoney", "my_entrydebelimval", "my_entrycreelimval", "op_entryecmoney", "op_entrycvtmoney", "op_entrydebit", "op_entrycredit", "op_entryelimmoney", "op_entrydebelimval", "op_entrycreelimval", "cvtdifmoney", "entryocmoney", "my_entryocmoney", "op_entryocmoney");
		GROUP_STYLE = Lists.newArrayList(CheckHelper.getColorStyleMap("4"), CheckHelper.getColorStyleMap("5"));
		SUBTOTAL_STYLE = CheckHelper.getColorStyleMap("3");
		TOTAL_STYLE = CheckHelper.getColorStyleMap("6");
	}


	/**
	 * Used both when fetching ids in display order and for each page of record headers, so blocks
	 * appear by template number, then entity long number, then my entity number and opposite
	 * entity number.
	 */
	public static final String ORDER_BY = "checktmpl.number asc,entity.longnumber asc,myentity.number asc,oppositeentity.number asc";

	/**
	 * Number of record headers fetched per query; entries are still fetched one record at a time.
	 */
	private static final int PAGE_SIZE = 100;

	private static final String RECORD_SELECT_FIELDS = "id,number,model.id,checktmpl.id,checktmpl.name,checktmpl.number,entity.id,entity.number,entity.name,entity.longnumber,myentity.id,myentity.number,myentity.name, oppositeentity.id,oppositeentity.number,oppositeentity.name,cvtdifmoney, adjustnumber, diffmode, status, isautoelim, modifier.name, modifytime, mark";
	/**
	 * Each entry field is aliased to its bare name so entry rows read like flat entry objects; seq
	 * is included so entries can be sorted back into their stored order.
	 */
	private static final String ENTRY_SELECT_FIELDS = "entryentity.id as entryid,entryentity.entrydebitaccout.id as entrydebitaccout.id,entryentity.entrydebitaccout.number as entrydebitaccout.number,entryentity.entrydebitaccout.name as entrydebitaccout.name,entryentity.entrymyaccount.id as entrymyaccount.id,entryentity.entrycreditaccout.id as entrycreditaccout.id,entryentity.entrycreditaccout.number as entrycreditaccout.number,entryentity.entrycreditaccout.name as entrycreditaccout.name,entryentity.entrydebit as entrydebit,entryentity.entrycredit as entrycredit,entryentity.entrydebelimval as entrydebelimval,entryentity.entrycreelimval as entrycreelimval,entryentity.entryaudittrail.id as entryaudittrail.id,entryentity.entryaudittrail.number as entryaudittrail.number,entryentity.entryaudittrail.name as entryaudittrail.name,entryentity.entrychangetype.id as entrychangetype.id,entryentity.entrychangetype.number as entrychangetype.number,entryentity.entrychangetype.name as entrychangetype.name,entryentity.entrydim1.id as entrydim1.id,entryentity.entrydim1.number as entrydim1.number,entryentity.entrydim1.name as entrydim1.name,entryentity.entrydim2.id as entrydim2.id,entryentity.entrydim2.number as entrydim2.number,entryentity.entrydim2.name as entrydim2.name,entryentity.entrydim3.id as entrydim3.id,entryentity.entrydim3.number as entrydim3.number,entryentity.entrydim3.name as entrydim3.name,entryentity.entrydim4.id as entrydim4.id,entryentity.entrydim4.number as entrydim4.number,entryentity.entrydim4.name as entrydim4.name,entryentity.entrydim5.id as entrydim5.id,entryentity.entrydim5.number as entrydim5.number,entryentity.entrydim5.name as entrydim5.name,entryentity.entrydim6.id as entrydim6.id,entryentity.entrydim6.number as entrydim6.number,entryentity.entrydim6.name as entrydim6.name,entryentity.entrycompany.id as entrycompany.id,entryentity.entrycompany.number as entrycompany.number,entryentity.entrycompany.name as entrycompany.name,entryentity.entryprocess.id as entryprocess.id,entryentity.entryprocess.number as entryprocess.number,entryentity.entryprocess.name as entryprocess.name,entryentity.entrymultigaap.id as entrymultigaap.id,entryentity.entrymultigaap.number as entrymultigaap.number,entryentity.entrymultigaap.name as entrymultigaap.name,entryentity.entrydatasort.id as entrydatasort.id,entryentity.entrydatasort.number as entrydatasort.number,entryentity.entrydatasort.name as entrydatasort.name,entryentity.entryscene.id as entryscene.id,entryentity.entryscene.number as entryscene.number,entryentity.entryscene.name as entryscene.name,entryentity.entryyear.id as entryyear.id,entryentity.entryyear.number as entryyear.number,entryentity.entryyear.name as entryyear.name,entryentity.entryperiod.id as entryperiod.id,entryentity.entryperiod.number as entryperiod.number,entryentity.entryperiod.name as entryperiod.name,entryentity.entrymycompany.id as entrymycompany.id,entryentity.entrymycompany.number as entrymycompany.number,entryentity.entrymycompany.name as entrymycompany.name,entryentity.entryorg.id as entryorg.id,entryentity.entryorg.number as entryorg.number,entryentity.entryorg.name as entryorg.name, entryentity.entrydiffmode as entrydiffmode,entryentity.entrymyecmoney as entrymyecmoney,entryentity.entryopecmoney as entryopecmoney,entryentity.entrymycvtpath as entrymycvtpath,entryentity.entryopcvtpath as entryopcvtpath,entryentity.entryocmoney as entryocmoney,entryentity.entrymycvtmoney as entrymycvtmoney,entryentity.entryopcvtmoney as entryopcvtmoney,entryentity.difftype as difftype,entryentity.seq as seq";
	
	@Override
	public void afterCreateNewData(EventObject e) {
		// The "model" custom parameter must be present and a Long, since it is cast and unboxed
		// here.
		super.afterCreateNewData(e);
		long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
		// The model id is cached before the scale setting is read and before the sheet is built.
		this.getPageCache().put("KEY_MODEL_ID", modelId + "");
		// The raw precision string is cached so formatValue can read it later through
		// getUserDefineScale without another config lookup.
		this.getPageCache().put("checkScale", ConfigServiceHelper.getStringParam(this.getModelId(), "checkScale"));
		this.refreshSpread();
	}

	@Override
	public String getSpreadKey() {
		return spreadKey;
	}

	private void refreshSpread() {
		// The sheet is cleared first so both the refresh button and the rebuild after
		// un-confirming start from an empty grid.
		Sheet sheet = this.getEffectiveSheet();
		SearchHelper.clearSheet(sheet, spreadKey, this.getClientViewProxy());
		List<Long> ids = (List) this.getView().getFormShowParameter().getCustomParam("id");
		// With no ids the method stops after clearing, which leaves an empty sheet and no cached
		// model update.
		if (CollectionUtils.isEmpty(ids))  return; 
		this.buildSpreadAndData(sheet, ids);
		// Runs after the build, so the cell user objects written during it are part of what gets
		// cached.
		this.cacheSpreadModel();
		String createType = (String) this.getView().getFormShowParameter().getCustomParam("createtype");
		// 对账生成的记录隐藏差异处理和反确认按钮
		if (CheckCreateTypeEnum.CHECK_CREATE.value.equals(createType)) {
			// Records whose create type is the check-created value get no difference-processing or
			// un-confirm button.
			this.getView().setVisible(false, new String[]{"btn_diffprocess", "btn_unaudit"});
		} 
	}

	@Override
	public void initialize() {
		super.initialize();
		// Without this registration the toolbar clicks would never reach itemClick.
		this.addItemClickListeners("toolbarap");
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registers the cell-edit handler that keeps remark cells in step.
		this.initSpreadListener();
	}
 
	private void initSpreadListener() {
		// After any cell edit, the whole sheet is scanned for cells carrying the same billId as
		// the edited cell; only remark cells carry billId, and a record's remark column is spanned
		// across all its rows. Example: a record spanning three rows has three cells with one
		// billId, so editing one writes the same text to all three. Cells without billId are
		// skipped, so editing an amount cell changes nothing here.
		this.registerAfterEvent(EventConstant.ActionName.UPDATE_VALUE, event -> {
			Cell cell = (Cell) event.getSource();
			Sheet sheet = this.getEffectiveSheet();
			sheet.iteratorRangeCells(0, sheet.getMaxRowCount(), 0, sheet.getMaxColumnCount(), e -> {
				if (null != cell.getUserObject().get("billId")
						&& null != e.getUserObject().get("billId")
						&& cell.getUserObject().get("billId").equals(e.getUserObject().get("billId"))) {
					String mark = cell.getValue() == null ? "" : cell.getValue().toString();
					// A remark over 100 characters shows an error and removes the edit flag from
					// the edited cell so saveData ignores it; the return only leaves this cell's
					// callback, so the check runs again for every matching cell.
					if (mark.length() > 100) { this.getView().showErrorNotification(ResManager.loadKDString("\u5907\u6ce8\u957f\u5ea6\u4e0d\u80fd\u8d85\u8fc7100\u3002", "CheckDetailPlugin_0", "fi-bcm-formplugin", new Object[0])); cell.removeUserObject("UPDATE_VALUE"); return; } 
					// The flag goes on the edited cell only; saveData finds changes by this flag,
					// so copies in other rows are written without being flagged.
					cell.setUserObject("UPDATE_VALUE", true);
					e.setValue(mark);
				}
			});
		});
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// Dispatches toolbar buttons by item key; unknown keys do nothing.
		switch (key) {
			case "btn_save":
				this.saveData();
				break;
			case "btn_diffprocess":
				this.actionDiffProcess();
				break;
			case "btn_refresh":
				this.refreshSpread();
				break;
			case "btn_unaudit":
				this.actionUnAudit();
				break;
			case "btn_linkquery":
				this.linkQuery();
				break;
			case "btn_export":
				this.actionExport();
				break;
			default:
				break;
		}

	}

	@Override
	public String getBizAppId() {
		// Returns the id of the "cm" app, or an empty string when that app's metadata cannot be
		// found.
		String appId = "";
		AppInfo appInfo = AppMetadataCache.getAppInfo("cm");
		if (null != appInfo) {
			appId = appInfo.getId();
		}

		return appId;
	}
 
	/**
	 * Collects the distinct record id and number pairs under the current selection, read from the
	 * checkRecord_id and checkRecord_number tags set by setCellRecordInfo. The result is a set, so
	 * a record whose rows are all selected appears once.
	 */
	private Set<Pair<Long, String>> getCurrentPageSelect() {
		Set<Pair<Long, String>> selectedInfo = new HashSet(16);
		Sheet sheet = this.getEffectiveSheet();
		List<Map<String, Integer>> selections = this.getSpreadSelector().getSelections();
		if (CollectionUtils.isEmpty(selections)) {
			// With no selection list, the selector's single rectangle is used with inclusive start
			// and end rows and columns.
			for (int row = this.getSpreadSelector().getStartRow(); row <= this.getSpreadSelector().getEndRow(); ++row) {
				for (int col = this.getSpreadSelector().getStartCol(); col <= this.getSpreadSelector().getEndCol(); ++col) {
					// Negative indices are skipped so no cell lookup happens outside the grid.
					if (col >= 0 && row >= 0) {
						Cell cell = sheet.getCell(row, col);
						// Cells without both tags, such as headers and the grand total row, add
						// nothing.
						if (cell.getUserObject("checkRecord_id") != null && cell.getUserObject("checkRecord_number") != null) {
							Pair<Long, String> pair = Pair.onePair((Long) cell.getUserObject("checkRecord_id"), (String) cell.getUserObject("checkRecord_number"));
							selectedInfo.add(pair);
						}
					}
				}
			}
		} else {
			// Each selection is walked from its start for rowCount rows and colCount columns, so
			// the end bound here is exclusive.
			for (  Map<String, Integer> selection : selections) {
				for (int row = selection.get("row"); row < selection.get("row") + selection.get("rowCount"); ++row) {
					for (int col = selection.get("col"); col < selection.get("col") + selection.get("colCount"); ++col) {
						if (col >= 0 && row >= 0) {
							Cell cell = sheet.getCell(row, col);
							if (cell.getUserObject("checkRecord_id") != null && cell.getUserObject("checkRecord_number") != null) {
								Pair<Long, String> pair = Pair.onePair((Long) cell.getUserObject("checkRecord_id"), (String) cell.getUserObject("checkRecord_number"));
								selectedInfo.add(pair);
							}
						}
					}
				}
			}
		}
		return selectedInfo;
	}

	/**
	 * Writes edited remarks back to their records. Cells are found by the UPDATE_VALUE flag the
	 * edit listener sets, and each flag is cleared so a later save does not send the same change
	 * again. Several flagged cells of one record collapse into one map entry, and the last cell
	 * visited wins.
	 */
	private void saveData() {
		Set<Long> billIds = new HashSet(10);
		  Map<Long, String> updateMap = new HashMap(10);
		  Sheet effectiveSheet = this.getEffectiveSheet();
		effectiveSheet.iteratorRangeCells(0, effectiveSheet.getMaxRowCount(), 0, effectiveSheet.getMaxColumnCount(), e -> {
			if (null != e.getUserObject().get("billId") && e.getUserObject("UPDATE_VALUE") != null) {
				// billId is stored as a string on the cell and parsed to Long here so it matches
				// the id values of the loaded records.
				Long billId = Long.valueOf(e.getUserObject().get("billId").toString());
				billIds.add(billId);
				updateMap.put(billId, null == e.getValue() ? "" : e.getValue().toString());
				e.removeUserObject("UPDATE_VALUE");
			}
			 
		});
		// Full records are loaded because the collected changes are applied to them and then
		// saved.
		DynamicObject[] billList = BusinessDataServiceHelper.load(billIds.toArray(), MetadataServiceHelper.getDataEntityType("bcm_checkrecord"));
		Arrays.stream(billList).forEach(dn -> {
			// Only records present in the map are changed; the modifier comes from the current
			// request's user id.
			if (updateMap.containsKey(dn.get("id"))) {
				dn.set("mark", updateMap.get(dn.get("id")));
				dn.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
				dn.set("modifytime", TimeServiceHelper.now());
			}
			 
		});
		// With nothing flagged the id array is empty, and the save call and success notice still
		// run.
		SaveServiceHelper.save(billList);
		this.getView().showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f\u3002", "CheckDetailPlugin_1", "fi-bcm-formplugin", new Object[0]));
		this.writeLog(OpItemEnum.SAVE.getName(), ResManager.loadKDString("\u4fdd\u5b58\u5bf9\u8d26\u62a5\u544a\u5907\u6ce8\u6210\u529f", "CheckDetailPlugin_37", "fi-bcm-formplugin", new Object[0]));
	}

	/**
	 * Drill-down for the top-left selected cell. Only entryecmoney and entryocmoney cells carry a
	 * dimcombine map, built from the members of every entry merged into that row. Each dimension
	 * must hold exactly one member; the entity dimension is also passed with its ids under the
	 * same key plus "Id". LinkQueryUtil turns the parameters into link data, and
	 * FormulaLinkShowForm opens it.
	 */
	public void linkQuery() {
		//校验权限
		super.checkPerm("btn_linkquery", this.getView().getEntityId());
		SpreadSelector selector = this.getSpreadSelector();
		int rowNumber = selector.getStartRow();
		int colNumber = selector.getStartCol();
		Sheet sheet = this.getEffectiveSheet();
		Cell cell = sheet.getCell(rowNumber, colNumber);
		UserObject userObject = cell.getUserObject();
		if (userObject != null && userObject.containsKey("dimcombine")) {
			Map<String, Set<Pair<Long, String>>> dimcombine = (Map) userObject.get("dimcombine");
			Map<String, String> param = new HashMap(dimcombine.size());
			for (Entry<String, Set<Pair<Long, String>>> kv : dimcombine.entrySet()) {
				String value = kv.getValue().stream().map(item -> item.p2).collect(Collectors.joining(","));
				// A row merged from entries with different members in some dimension cannot point
				// at one data cell, so the drill stops with a failure log and a tip naming the
				// dimension and its values.
				if (kv.getValue().size() > 1) {
					String message = String.format(ResManager.loadKDString("\u5f53\u524d\u5355\u5143\u683c\u7684\u7ef4\u5ea6\uff1a%1$s\uff0c\u5b58\u5728\u6709\u591a\u4e2a\u503c\uff1a%2$s\uff0c\u4e0d\u80fd\u8fdb\u884c\u6570\u636e\u8ffd\u6eaf\u3002", "CheckDetailPlugin_32", "fi-bcm-formplugin", new Object[0]), kv.getKey(), value);
					this.linkQueryLog(message,Boolean.FALSE);
					this.getView().showTipNotification(message);
					return;
				}
				param.put(kv.getKey(), value);
				if (PresetConstant.ENTITY_DIM.equals(kv.getKey())) {
					param.put(kv.getKey() + "Id", kv.getValue().stream().map(item -> item.p1.toString()).collect(Collectors.joining(",")));
				}
			}
			Map<String, Object> linkParam = LinkQueryUtil.getLinkParam(this.getModelId(), param, null);
			// A null result means no link data could be built from the combination; that is logged
			// as a failure and shown as a tip.
			if (linkParam == null) {
				this.linkQueryLog(param,Boolean.FALSE);
				this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u5355\u5143\u683c\u627e\u4e0d\u5230\u7ef4\u5ea6\u7ec4\u5408\u4fe1\u606f\uff0c\u4e0d\u80fd\u8fdb\u884c\u6570\u636e\u8ffd\u6eaf\u3002", "CheckDetailPlugin_33", "fi-bcm-formplugin", new Object[0]));
				return;
			}  
            this.linkQueryLog(param,Boolean.TRUE);
			new FormulaLinkShowForm(this.getView(), linkParam, true).showForm();
		} else {
			String message = ResManager.loadKDString("\u5f53\u524d\u5355\u5143\u683c\u4e0d\u80fd\u8fdb\u884c\u6570\u636e\u8ffd\u6eaf\u3002", "CheckDetailPlugin_31", "fi-bcm-formplugin", new Object[0]);
			this.linkQueryLog(message,Boolean.FALSE);
			this.getView().showTipNotification(message);
		}

	}

	private void linkQueryLog( Object param,boolean isSuccess ) {
		// Picks the success or failure template and fills it with the given object, which is
		// either the message text or the parameter map's string form.
		String desc = isSuccess?ResManager.loadKDString( "%s\u8054\u67e5\u6210\u529f", "CheckDetailPlugin_35", "fi-bcm-formplugin", new Object[0] ):ResManager.loadKDString( "%s\u8054\u67e5\u5931\u8d25", "CheckDetailPlugin_36", "fi-bcm-formplugin", new Object[0] );
		this.writeLog(ResManager.loadKDString("\u8054\u67e5", "CheckDetailPlugin_30", "fi-bcm-formplugin", new Object[0]),
				String.format(desc, param));
	}

	/**
	 * Builds the whole report in one batch. setBatch queues the invoker's calls until
	 * startToInvoke at the end. The sheet first receives an empty 100 by 40 layout, then the
	 * header built by CheckHelper from the model and create type returns a map from column key to
	 * column index. That map drives every later step: widths, body rows, two frozen header rows,
	 * locking, and number formats.
	 */
	private void buildSpreadAndData(Sheet sheet, List<Long> ids) {

		SpreadEasyInvoker spreadEasyInvoker = new SpreadEasyInvoker(this.getClientViewProxy(), spreadKey);
		spreadEasyInvoker.setBatch(true);
		spreadEasyInvoker.addContextMenuItem("linkQuery", ResManager.loadKDString("\u8054\u67e5", "CheckDetailPlugin_30", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"});
		String json = AdjustModelUtil.getEmptyJson(100, 40);

		SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getClientViewProxy(), spreadKey, json);
		SpreadClientInvoker.invokeCloseToolBar(this.getClientViewProxy(), spreadKey);
		long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
		String createType = (String) this.getView().getFormShowParameter().getCustomParam("createtype");
		// Column layout depends on both the model and whether the records were created by a check,
		// so the same records can show different columns.
		Map<Integer, Pair<String, String>> indexSignConfig = CheckHelper.getColumnConfig(modelId, createType);
		// Returns column key to column index for the columns actually shown; later steps use null
		// lookups in it to tell whether a column is absent.
		Map<String, Integer> signIndexConfig = CheckHelper.buildTableHead(modelId, sheet, indexSignConfig, spreadEasyInvoker);
		this.setColumnWidth(signIndexConfig, 100, spreadEasyInvoker);
		this.buildDetailReport(sheet, ids, signIndexConfig, spreadEasyInvoker);
		spreadEasyInvoker.setFrozenSheet(2, 0, 0, 0, "gray", 0);
		// Every cell is locked first and then only the remark column below the header is unlocked,
		// which makes remarks the only editable cells.
		SearchHelper.lockOrUnlockCell(this.getClientViewProxy(), spreadKey, true, 0, 0, sheet.getMaxRowCount() + 1, sheet.getMaxColumnCount());
		// The unlock is skipped when no remark column is configured.
		if(signIndexConfig.get("mark")!=null)  SearchHelper.lockOrUnlockCell(this.getClientViewProxy(), spreadKey, false, 2, signIndexConfig.get("mark"), sheet.getMaxRowCount() - 1, 1); 
		this.formatValue(sheet, signIndexConfig, spreadEasyInvoker);
		// Sends all queued calls to the client; anything queued after this would not be sent with
		// this batch.
		spreadEasyInvoker.startToInvoke();

	}

	/**
	 * 追加行数
	 *
	 * @param sheet
	 * @param needtotalrows
	 * @param currentRow
	 */
	private void appendRows(Sheet sheet, int needtotalrows, int currentRow) {
		// 追加超过配置的行数，额外追加行数
		if (needtotalrows > sheet.getMaxRowCount()) {
			// Appends only the shortfall at the given row. Example: a sheet with 100 rows and 130
			// needed gets 30 more rows; when 100 or fewer are needed nothing is appended.
			SpreadClientInvoker.appendRows(this.getClientViewProxy(), spreadKey, currentRow, needtotalrows - sheet.getMaxRowCount());
		}
	}

	private void formatValue(Sheet sheet, Map<String, Integer> signIndexConfig, SpreadEasyInvoker spreadEasyInvoker) {
		// Collects the indices of shown amount columns, including my_ and op_ variants; when none
		// is shown no format is sent.
		Set<Integer> cols = signIndexConfig.entrySet().stream().filter(e -> twoPointCol.contains(e.getKey())).map(e -> e.getValue()).collect(Collectors.toSet());
		if (cols.size() > 0) {
			Integer scale = getUserDefineScale();
			if (scale == null) {
				// A missing or out-of-range precision setting falls back to two decimals.
				scale = 2;
			}
			Map<String, Object> styleMap = new HashMap(16);
			// The pattern is "#,##0" plus a point and one zero per decimal place. Example: scale 3
			// gives "#,##0.000"; scale 0 gives "#,##0" with no point.
			StringBuilder sb = new StringBuilder("#,##0");
			if ( scale>0) {
				sb.append(".");
			}

			for(   Integer i = 0; i < scale; i = i + 1 ) {
				sb.append("0");
			}

			styleMap.put(SpreadProperties.SetCellStyleMethod.FORMAT.k(), sb.toString());
			styleMap.put(SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(), 1);
			List<Map<String, Object>> rangeList = new ArrayList(16);
			// Each amount column gets one range starting at body row 2 and covering
			// sheet.getMaxRowCount() rows.
			cols.forEach(colIndex -> this.addToRangMap(rangeList, 2, colIndex, sheet.getMaxRowCount(), 1));
			spreadEasyInvoker.setStyle(rangeList, styleMap);
		}

	}

	/**
	 * 设置列宽
	 *
	 * @param signIndexConfig
	 * @param width
	 */
	private void setColumnWidth(Map<String, Integer> signIndexConfig, int width, SpreadEasyInvoker spreadEasyInvoker) {
		 // Every shown column gets the same width; the header keys themselves are not used.
		 for (Integer col : signIndexConfig.values()) {
			spreadEasyInvoker.setColumnsWidth(col, width);
		}
	}

	/**
	 * Treats an entry as a difference item when both debit and credit compare equal to zero.
	 * compareTo is used so 0.00 and 0 both count. Example: debit 0.00 and credit 0 give true,
	 * debit 5 gives false. Elimination values are not checked.
	 */
	private boolean isDiffitem(DynamicObject entry) {
		BigDecimal debit = entry.getBigDecimal("entrydebit");
		BigDecimal credit = entry.getBigDecimal("entrycredit");
		return BigDecimal.ZERO.compareTo(debit) == 0 && BigDecimal.ZERO.compareTo(credit) == 0;
	}

	/**
	 * Two passes over the records. The first loads and groups entries per record and counts rows
	 * so the sheet can be grown once. The second writes cell values and tags, spans and ranges,
	 * then a subtotal row per record. A grand total row and the queued styles close the report. If
	 * any id no longer exists, only an error is shown and no body is written.
	 */
	private void buildDetailReport(Sheet sheet, List<Long> idList, Map<String, Integer> signIndexConfig, SpreadEasyInvoker spreadEasyInvoker) {
		List<Integer> littleSumRowIndex = new ArrayList(16);
		// Record-level columns spanned over all rows of a record. Without the original-currency
		// option the difference amount and diff mode are spanned per record too; with it they are
		// spanned per group instead.
		List<String> needMergeColumn = Lists.newArrayList("adjustnumber", "status", "isautoelim", "modifier", "modifytime", "mark");
		if (!CheckHelper.isOpenOC(this.getModelId())) {
			needMergeColumn.add("cvtdifmoney");
			needMergeColumn.add("diffmode");
		}
		// Columns spanned over one group's rows, applied only when the original-currency option is
		// on.
		List<String> gourpNeedMergeColumn = Lists.newArrayList("cvtdifmoney", "difftype", "diffmode");
		// Maps each record id to its template's check config and single-dc flag, which
		// packageRowData and calculateGroupDiff use.
		Map<Long, DynamicObject> tmplMap = (Map) QueryServiceHelper.query("bcm_checkrecord", "id,checktmpl.checkconfig,checktmpl.issingledc", new QFilter[]{new QFilter("id", "in", idList)}).stream().collect(Collectors.toMap(e -> e.getLong("id"), v -> v));

		// Currency member numbered "OC" in the model, put into the drill combination of
		// original-currency amount cells.
		IDNumberTreeNode ocNode = MemberReader.findCurrencyMemberByNum(MemberReader.findModelNumberById(this.getModelId()), "OC");
		// Non-system dimensions of the model in dseq order; getDimCombine reads each entry's value
		// through "entry" plus the dimension's fieldmapped.
		DynamicObjectCollection userDefineDims = QueryServiceHelper.query("bcm_dimension", "id, number, shortnumber, fieldmapped, issysdimension", (new QFBuilder()).add("model", "=", this.getModelId()).add("issysdimension", "=", false).toArray(), "dseq");
		List<Map<String, Object>> rangeList = new ArrayList(16);
		// Body rows start at index 2 below the two header rows; allRow counts the rows needed in
		// total.
		int row = 2;
		int allRow = row;

		List<List<Map<String, Object>>> groupRangeList = Lists.newArrayList(new List[]{new ArrayList(16), new ArrayList(16)});
		List<Map<String, Object>> subTotalRangeList = new ArrayList(16);
		List<Map<String, Object>> totalRangeList = new ArrayList(16);
		// Ids are re-queried in ORDER_BY order; a size different from the input means some record
		// was deleted, which sends the method to the error branch.
		List<Long> idOrderBy = (List) QueryServiceHelper.query("bcm_checkrecord", "id", new QFilter[]{new QFilter("id", "in", idList)}, ORDER_BY).stream().map(item -> item.getLong("id")).collect(Collectors.toList());
		if (idOrderBy != null && idOrderBy.size() == idList.size()) {
			List<FourTuple<DynamicObject, Boolean, List<String>, List<GroupData>>> allGroupData = new ArrayList(idOrderBy.size());
			// Example: 250 ids give three pages covering index ranges 0 to 100, 100 to 200 and 200
			// to 250.
			int pages = this.getPages(idOrderBy.size(), PAGE_SIZE);

			for(   int index = 0; index < pages; index = index + 1 ) {
				int toIndex = (index + 1) * PAGE_SIZE;
				toIndex = Math.min(toIndex, idOrderBy.size());
				 List<Long> subList = idOrderBy.subList(index * PAGE_SIZE, toIndex);
				// Each page of headers is fetched in the same order, so blocks follow ORDER_BY
				// both across and within pages.
				DynamicObjectCollection checkrecords = QueryServiceHelper.query("bcm_checkrecord", "id,number,model.id,checktmpl.id,checktmpl.name,checktmpl.number,entity.id,entity.number,entity.name,entity.longnumber,myentity.id,myentity.number,myentity.name, oppositeentity.id,oppositeentity.number,oppositeentity.name,cvtdifmoney, adjustnumber, diffmode, status, isautoelim, modifier.name, modifytime, mark", new QFilter[]{new QFilter("id", "in", subList)}, ORDER_BY);
				for (DynamicObject checkrecord : checkrecords) {
					//多取一个seq，方便排序
					DynamicObjectCollection entryentity = QueryServiceHelper.query("bcm_checkrecord", "entryentity.id as entryid,entryentity.entrydebitaccout.id as entrydebitaccout.id,entryentity.entrydebitaccout.number as entrydebitaccout.number,entryentity.entrydebitaccout.name as entrydebitaccout.name,entryentity.entrymyaccount.id as entrymyaccount.id,entryentity.entrycreditaccout.id as entrycreditaccout.id,entryentity.entrycreditaccout.number as entrycreditaccout.number,entryentity.entrycreditaccout.name as entrycreditaccout.name,entryentity.entrydebit as entrydebit,entryentity.entrycredit as entrycredit,entryentity.entrydebelimval as entrydebelimval,entryentity.entrycreelimval as entrycreelimval,entryentity.entryaudittrail.id as entryaudittrail.id,entryentity.entryaudittrail.number as entryaudittrail.number,entryentity.entryaudittrail.name as entryaudittrail.name,entryentity.entrychangetype.id as entrychangetype.id,entryentity.entrychangetype.number as entrychangetype.number,entryentity.entrychangetype.name as entrychangetype.name,entryentity.entrydim1.id as entrydim1.id,entryentity.entrydim1.number as entrydim1.number,entryentity.entrydim1.name as entrydim1.name,entryentity.entrydim2.id as entrydim2.id,entryentity.entrydim2.number as entrydim2.number,entryentity.entrydim2.name as entrydim2.name,entryentity.entrydim3.id as entrydim3.id,entryentity.entrydim3.number as entrydim3.number,entryentity.entrydim3.name as entrydim3.name,entryentity.entrydim4.id as entrydim4.id,entryentity.entrydim4.number as entrydim4.number,entryentity.entrydim4.name as entrydim4.name,entryentity.entrydim5.id as entrydim5.id,entryentity.entrydim5.number as entrydim5.number,entryentity.entrydim5.name as entrydim5.name,entryentity.entrydim6.id as entrydim6.id,entryentity.entrydim6.number as entrydim6.number,entryentity.entrydim6.name as entrydim6.name,entryentity.entrycompany.id as entrycompany.id,entryentity.entrycompany.number as entrycompany.number,entryentity.entrycompany.name as entrycompany.name,entryentity.entryprocess.id as entryprocess.id,entryentity.entryprocess.number as entryprocess.number,entryentity.entryprocess.name as entryprocess.name,entryentity.entrymultigaap.id as entrymultigaap.id,entryentity.entrymultigaap.number as entrymultigaap.number,entryentity.entrymultigaap.name as entrymultigaap.name,entryentity.entrydatasort.id as entrydatasort.id,entryentity.entrydatasort.number as entrydatasort.number,entryentity.entrydatasort.name as entrydatasort.name,entryentity.entryscene.id as entryscene.id,entryentity.entryscene.number as entryscene.number,entryentity.entryscene.name as entryscene.name,entryentity.entryyear.id as entryyear.id,entryentity.entryyear.number as entryyear.number,entryentity.entryyear.name as entryyear.name,entryentity.entryperiod.id as entryperiod.id,entryentity.entryperiod.number as entryperiod.number,entryentity.entryperiod.name as entryperiod.name,entryentity.entrymycompany.id as entrymycompany.id,entryentity.entrymycompany.number as entrymycompany.number,entryentity.entrymycompany.name as entrymycompany.name,entryentity.entryorg.id as entryorg.id,entryentity.entryorg.number as entryorg.number,entryentity.entryorg.name as entryorg.name, entryentity.entrydiffmode as entrydiffmode,entryentity.entrymyecmoney as entrymyecmoney,entryentity.entryopecmoney as entryopecmoney,entryentity.entrymycvtpath as entrymycvtpath,entryentity.entryopcvtpath as entryopcvtpath,entryentity.entryocmoney as entryocmoney,entryentity.entrymycvtmoney as entrymycvtmoney,entryentity.entryopcvtmoney as entryopcvtmoney,entryentity.difftype as difftype,entryentity.seq as seq", new QFilter[]{new QFilter("id", "=", checkrecord.getLong("id"))});
					//未展示抵销金额列时过滤掉差异项
					if (signIndexConfig.get("entryelimmoney") == null && signIndexConfig.get("my_entryelimmoney") == null && signIndexConfig.get("entrydebelimval") == null && signIndexConfig.get("my_entrydebelimval") == null) {
						// Because isDiffitem looks only at debit and credit, an entry with zero
						// debit and credit is dropped here even when its elimination values are
						// not zero.
						entryentity.removeIf(e -> this.isDiffitem(e));
					}
					// Sorted by seq before grouping; packageRowData sorts again after merging.
					entryentity.sort(Comparator.comparing(e -> e.getInt("seq")));
					boolean isMyOp = false;
					List<String> headKeys;
					// The presence of a my_entryaccount column switches to the paired my and
					// opposite layout, whose head keys also include myentity and oppositeentity.
					if (signIndexConfig.get("my_entryaccount") != null) {
						isMyOp = true;
						headKeys = Arrays.asList("checktmpl", "entity", "myentity", "oppositeentity", "cvtdifmoney", "adjustnumber", "diffmode", "status", "isautoelim", "modifier", "modifytime", "mark");
					} else {
						headKeys = Arrays.asList("checktmpl", "entity", "cvtdifmoney", "adjustnumber", "diffmode", "status", "isautoelim", "modifier", "modifytime", "mark");
					}

					List<GroupData> groupDataList = this.packageRowData(entryentity, checkrecord, tmplMap, signIndexConfig, isMyOp, userDefineDims);
					// Rows for a record are the sum of its groups' row counts, plus one for the
					// subtotal. Example: groups of 2 and 3 rows add 6 to allRow.
					int size = groupDataList.stream().mapToInt(e -> e.getData().size()).sum();
					allRow = allRow + size + 1;

					allGroupData.add(new FourTuple(checkrecord, isMyOp, headKeys, groupDataList));
				}
			}


			// The extra one covers the grand total row. Example: two records of 5 and 3 rows give
			// allRow 2 + 6 + 4 = 12, so 13 rows are needed and the 100-row layout needs no append.
			appendRows(sheet, allRow + 1, row);


			for (FourTuple<DynamicObject, Boolean, List<String>, List<GroupData>> dataItem : allGroupData) {
				DynamicObject checkrecord = dataItem.item1;
				boolean isMyOp = dataItem.item2;
				List<String> headKeys = (List) dataItem.item3;
				List<GroupData> groupDataList = (List) dataItem.item4;

				// Offset of the current group within the record's block.
				int lineCount = 0;
				for (  int groupIndex = 0; groupIndex < groupDataList.size(); ++groupIndex) {
					 GroupData groupData = groupDataList.get(groupIndex);
					 // The casts below treat each element as a pair of my and opposite entries in
					 // the paired layout, and as a single entry otherwise.
					 List data = groupData.getData();
					 Map<Long, Map<String, Set<Pair<Long, String>>>> dimCombineMap = groupData.getDimCombineMap();
					for (int i = 0; i < data.size(); ++i) {
						for (Entry<String, Integer> entry : signIndexConfig.entrySet()) {
							String key = entry.getKey();
							boolean isOp = false;
							// A prefixed key selects the side and the base column. Example:
							// "op_entrydebit" gives isOp true and key "entrydebit";
							// "my_entrydebit" gives isOp false. Keys without an underscore are
							// read as they stand.
							if (key.contains("_")) {
								String[] s = key.split("_");
								isOp = "op".equals(s[0]);
								key = s[1];
							}
							Integer col = entry.getValue();
							 Cell cell = sheet.getCell(row + lineCount + i, col);
							 DynamicObject entryData;
							if (isMyOp) {
								  Pair<DynamicObject, DynamicObject> pair = (Pair) data.get(i);
								entryData = isOp ? pair.p2 : pair.p1;
								// When the chosen side has no entry on this row, diff mode and
								// diff type are taken from the other side so those columns are not
								// blank. Example: a group with 2 my entries and 1 opposite entry
								// shows the my entry's diff type on the second row of the opposite
								// columns.
								if (("diffmode".equals(key) || "difftype".equals(key)) && entryData == null) {
									entryData = !isOp ? pair.p2 : pair.p1;
								}
							} else {
								entryData = (DynamicObject) data.get(i);
							}

							 Object cellValue = this.getCellShowValue(key, checkrecord, entryData, headKeys, groupData);
							//未启用原币时差额只在首行显示
							if (!CheckHelper.isOpenOC(this.getModelId()) && (i > 0 || lineCount > 0) && "cvtdifmoney".equals(key)) {
								// Without the original-currency option the difference amount is
								// written only on a record's first row, and the spanned cell shows
								// it; the cells skipped here also get no other tags.
								continue;
							}

							spreadEasyInvoker.updataValue(row + lineCount + i, col, cellValue);
							// The drill combination is keyed by the merged row's entryid, which
							// mergeDataByColumnConfig recorded for the first entry of each merged
							// set.
							if (entryData != null && "entryecmoney".equals(key)) {
								Map<String, Set<Pair<Long, String>>> dimCombine = (Map) dimCombineMap.get(entryData.getLong("entryid"));
								if (dimCombine != null) {
									cell.setUserObject("dimcombine", dimCombine);
								}
							}

							if (entryData != null && "entryocmoney".equals(key)) {
								Map<String, Set<Pair<Long, String>>> dimCombine = (Map) dimCombineMap.get(entryData.getLong("entryid"));
								if (dimCombine != null) {
									// The map is copied before the currency dimension is replaced
									// by the OC member, so the ecmoney cell of the same row keeps
									// its own currency members.
									Map<String, Set<Pair<Long, String>>> dimCombineNew = new HashMap(dimCombine);
									dimCombineNew.put(PresetConstant.CURRENCY_DIM, Sets.newHashSet(new Pair[]{Pair.onePair(ocNode.getId(), ocNode.getNumber())}));
									cell.setUserObject("dimcombine", dimCombineNew);
								}
							}

							// Difference-adjustment cells are queued for a hyperlink to
							// openDataEntry and tagged with the record id it reads.
							if ("adjustnumber".equalsIgnoreCase(key)) {
								this.addToRangMap(rangeList, row + lineCount + i, col, 1, 1);
								cell.setUserObject("checkRecordId", checkrecord.getLong("id"));
							}

							// The money tag feeds the subtotal. Converted, elimination and ecmoney
							// values are negated when isDc returns false for the row's debit
							// account, or for its credit account when no debit account is set.
							// Example: a shown 50 is stored as -50. Other amount columns store the
							// shown value.
							if (sumCol.contains(key) && entryData != null) {
								boolean dc = CheckRecordHelper.isDc(checkrecord.getLong("model.id"), entryData.getLong("entrydebitaccout.id") != 0L ? entryData.getLong("entrydebitaccout.id") : entryData.getLong("entrycreditaccout.id"));
								if (!"entryecmoney".equals(key) && !"entrycvtmoney".equals(key) && !"entryelimmoney".equals(key)) {
									cell.setUserObject("money", cellValue);
								} else {
									cell.setUserObject("money", dc ? cellValue : ((BigDecimal) cellValue).negate());
								}
							}

							if ("mark".equalsIgnoreCase(key)) {
								 // billId links all remark cells of a record for the edit listener
								 // and saveData; the value is also set on the server-side cell so
								 // later reads see it.
								 cell.setUserObject("billId", checkrecord.getString("id"));
								cell.setValue(cellValue);
							}
						}
					}

					if (CheckHelper.isOpenOC(this.getModelId())) {
						for (String sign : gourpNeedMergeColumn)
							if (signIndexConfig.get(sign) != null) spreadEasyInvoker.setSpan( row + lineCount, signIndexConfig.get(sign), data.size(), 1);
					}
					// Group backgrounds alternate. Example: groups 0, 1 and 2 get styles 0, 1 and
					// 0; each range spans all shown columns.
					this.addToRangMap(groupRangeList.get(groupIndex % 2), row + lineCount, 0, data.size(), signIndexConfig.size());
					lineCount = lineCount + data.size();
				}

				// Record-level columns are spanned over all of the record's detail rows, without
				// the subtotal row.
				for (String sign : needMergeColumn) {
					if (signIndexConfig.get(sign) != null) {
						spreadEasyInvoker.setSpan(row, signIndexConfig.get(sign), lineCount, 1);
					}
				}
				// The subtotal label sits in the template column and spans two columns.
				spreadEasyInvoker.updataValue(row + lineCount, signIndexConfig.get("checktmpl"), ResManager.loadKDString("\u5408\u8ba1", "CheckDetailPlugin_2", "fi-bcm-formplugin", new Object[0]));
				spreadEasyInvoker.setSpan(row + lineCount, signIndexConfig.get("checktmpl"), 1, 2);
				// The subtotal's difference amount is the record header value, tagged littleSum so
				// the grand total can add it.
				spreadEasyInvoker.updataValue(row + lineCount, signIndexConfig.get("cvtdifmoney"), checkrecord.getBigDecimal("cvtdifmoney"));
				sheet.getCell(row + lineCount, signIndexConfig.get("cvtdifmoney")).setUserObject("littleSum", checkrecord.getBigDecimal("cvtdifmoney"));
				littleSumRowIndex.add(row + lineCount);
				// For each summed column, the money tags of the record's detail rows are added;
				// cells without a tag count as zero. Example: tags 100 and -30 plus one untagged
				// cell give a subtotal of 70, which is written and tagged littleSum.
				for (Entry<String, Integer> entry : signIndexConfig.entrySet()) {
					String sign = entry.getKey();
					String key = sign.contains("_") ? sign.split("_")[1] : sign;
					if (sumCol.contains(key)) {
						BigDecimal sum = new BigDecimal(0);

						for(   int i = row; i < row + lineCount; ++i) {
							Cell moneyCell =  sheet.getCell(i, entry.getValue());
							BigDecimal money = moneyCell.getUserObject("money", BigDecimal.ZERO);
							sum = sum.add(money);
						}

						spreadEasyInvoker.updataValue(row + lineCount, entry.getValue(), sum);
						sheet.getCell(row + lineCount, entry.getValue()).setUserObject("littleSum", sum);
					}
				}
				// setCellRecordInfo also tags the subtotal row, so selecting it selects the record
				// for the toolbar actions.
				this.addToRangMap(subTotalRangeList, row + lineCount, 0, 1, signIndexConfig.size());
				this.setCellRecordInfo(row, row + lineCount, signIndexConfig.size(), sheet, checkrecord);
				// 该条对账记录的数据写入完成，后面紧跟下一条
				row = row + lineCount + 1;
			}

			// The grand total row follows the last subtotal; its sums come only from littleSum
			// tags on subtotal rows, so detail rows are never counted twice.
			spreadEasyInvoker.updataValue(row, signIndexConfig.get("checktmpl"), ResManager.loadKDString("\u603b\u8ba1", "CheckDetailPlugin_34", "fi-bcm-formplugin", new Object[0]));
			spreadEasyInvoker.setSpan(row, signIndexConfig.get("checktmpl"), 1, 2);
			this.addToRangMap(totalRangeList, row, 0, 1, signIndexConfig.size());
			for (Entry<String, Integer> entry : signIndexConfig.entrySet()) {
				String sign = entry.getKey();
				String key = sign.contains("_") ? sign.split("_")[1] : sign;
				if (sumCol.contains(key)) {
					BigDecimal sum =  new BigDecimal(0);

					for (Integer r : littleSumRowIndex) {
						Cell moneyCell =  sheet.getCell(r, entry.getValue());
						BigDecimal money = moneyCell.getUserObject("littleSum", BigDecimal.ZERO);
						sum = sum.add(money);
					}

					spreadEasyInvoker.updataValue(row, entry.getValue(), sum);
				}
			}
			 // The grand total difference amount adds the subtotal rows' difference amounts in the
			 // same way.
			 BigDecimal diffSum = new BigDecimal(0);
			for (  Integer r : littleSumRowIndex) {
				Cell moneyCell =  sheet.getCell(r, signIndexConfig.get("cvtdifmoney"));
				BigDecimal money = moneyCell.getUserObject("littleSum", BigDecimal.ZERO);
				diffSum = diffSum.add(money);
			}
			spreadEasyInvoker.updataValue(row, signIndexConfig.get("cvtdifmoney"), diffSum);
			// Moves past the total row so the styling ranges below include it.
			++row;

			// Styles, hyperlinks, alignment, borders and the row filter are queued only now, when
			// the final row count is known.
			spreadEasyInvoker.setStyle((List) groupRangeList.get(0), (Map) GROUP_STYLE.get(0));
			spreadEasyInvoker.setStyle((List) groupRangeList.get(1), (Map) GROUP_STYLE.get(1));
			spreadEasyInvoker.setStyle(subTotalRangeList, SUBTOTAL_STYLE);
			spreadEasyInvoker.setStyle(totalRangeList, TOTAL_STYLE);
			spreadEasyInvoker.setHyperLinkCellSimple(rangeList, "openDataEntry");
			CheckHelper.setSpreadCenter(2, 0, row, signIndexConfig.size(), false, true, spreadEasyInvoker);
			this.setSpreadCenterRight(2, row, signIndexConfig, spreadEasyInvoker);
			CheckHelper.setSpreadBorder(0, 0, row, signIndexConfig.size(), spreadEasyInvoker);
			this.setSpreadFilter(2, 0, row, signIndexConfig.size());
		} else {
			// Reached when some requested records no longer exist; the sheet stays empty apart
			// from the header.
			this.getView().showErrorNotification(ResManager.loadKDString("\u5bf9\u8d26\u8bb0\u5f55\u5df2\u88ab\u5220\u9664\uff0c\u8bf7\u5237\u65b0\u5bf9\u8d26\u7ba1\u7406\u4e3b\u9875\u540e\u91cd\u65b0\u6253\u5f00\u3002", "CheckDetailPlugin_17", "fi-bcm-formplugin", new Object[0]));
		}

	}

	/**
	 * Appends one range of start row, start column, row count and column count; the same key set
	 * serves hyperlink, style and span ranges in this class.
	 */
	public void addToRangMap(List<Map<String, Object>> rangeList, int r, int c, int rc, int cc) {
		 Map<String, Object> rangeMap = new HashMap();
		rangeMap.put(SpreadProperties.setHyperLinkCellMethod.R.k(), r);
		rangeMap.put(SpreadProperties.setHyperLinkCellMethod.C.k(), c);
		rangeMap.put(SpreadProperties.setHyperLinkCellMethod.RC.k(), rc);
		rangeMap.put(SpreadProperties.setHyperLinkCellMethod.CC.k(), cc);
		rangeList.add(rangeMap);
	}


	/**
	 * Ceiling division with a minimum of one page. Example: 0 or 99 give 1, 100 gives 1, 101 gives
	 * 2.
	 */
	public int getPages(int totalSize, int pageSize) {
		if (totalSize < 1) return 1;

		if (totalSize < pageSize) return 1;


		return totalSize % pageSize == 0 ? totalSize / pageSize : totalSize / pageSize + 1;
	}

	/**
	 * rowEnd is inclusive, so the record's subtotal row is tagged too; columns run from 0 to
	 * colSize - 1.
	 */
	private void setCellRecordInfo(int rowStart, int rowEnd, int colSize, Sheet sheet, DynamicObject checkrecord) {
		for (int i = rowStart; i <= rowEnd; ++i) {
			for (int j = 0; j < colSize; ++j) {
				Cell cell = sheet.getCell(i, j);
				cell.setUserObject("checkRecord_id", checkrecord.getLong("id"));
				cell.setUserObject("checkRecord_number", checkrecord.getString("number"));
			}
		}

	}

	/**
	 * Splits one record's entries into groups and orders their rows. The group key joins the
	 * members picked by digits in the template's check config: digits 1 to 6 select entrydim1 to
	 * entrydim6 and 7 selects the audit trail. Example: a config containing "2" and "7" keys by
	 * the dim2 number followed by the audit trail number. Within a group, entries whose company
	 * number equals the record's opposite entity number land in the true bucket, which is handled
	 * as the my list.
	 */
	private List<GroupData> packageRowData(DynamicObjectCollection entryentity, DynamicObject checkRecord, Map<Long, DynamicObject> tmplMap, Map<String, Integer> signIndexConfig, Boolean isMyop, DynamicObjectCollection userDefineDims) {

		// 对方单位编码，用于区分本方与对方分录
		 String opNumber = checkRecord.getString("oppositeentity.number");
		DynamicObject checkTmpl = tmplMap.get(checkRecord.getLong("id"));
		// A missing template gives an empty config, so every entry gets an empty key and the
		// record forms a single group.
		String checkconfig = checkTmpl == null ? "" : checkTmpl.getString("checktmpl.checkconfig");

		List<GroupData> result = new ArrayList(16);

		Map<String, Map<Boolean, List<DynamicObject>>> collect = (Map) entryentity.stream().collect(Collectors.groupingBy(e -> (checkconfig.indexOf("1") >= 0 ? e.getString("entrydim1.number") : "") + (checkconfig.indexOf("2") >= 0 ? e.getString("entrydim2.number") : "") + (checkconfig.indexOf("3") >= 0 ? e.getString("entrydim3.number") : "") + (checkconfig.indexOf("4") >= 0 ? e.getString("entrydim4.number") : "") + (checkconfig.indexOf("5") >= 0 ? e.getString("entrydim5.number") : "") + (checkconfig.indexOf("6") >= 0 ? e.getString("entrydim6.number") : "") + (checkconfig.indexOf("7") >= 0 ? e.getString("entryaudittrail.number") : ""), Collectors.groupingBy(e -> e.getString("entrycompany.number").equals(opNumber))));

		// A TreeMap orders groups by key ascending, so group order and the alternating styles are
		// stable between refreshes.
		Map<String, Map<Boolean, List<DynamicObject>>> sortedMap = new TreeMap<>(String::compareTo);
		sortedMap.putAll(collect);

		sortedMap.forEach((groupKey, m) -> {
			Map<Long, Map<String, Set<Pair<Long, String>>>> dimCombineMap = new HashMap(16);
			List<Pair<DynamicObject, DynamicObject>> myopData = new ArrayList(16);
			// A missing side becomes an empty list, so pairing and sorting below still work.
			List<DynamicObject> my = (List) m.get(true) == null ? new ArrayList(1) : (List) m.get(true);
			List<DynamicObject> op = (List) m.get(false) == null ? new ArrayList(1) : (List) m.get(false);
			// Both sides share one dimCombineMap, so it holds the drill combination of every
			// merged row in the group.
			my = this.mergeDataByColumnConfig(my, signIndexConfig, dimCombineMap, userDefineDims);
			op = this.mergeDataByColumnConfig(op, signIndexConfig, dimCombineMap, userDefineDims);
			op.sort(Comparator.comparing(e -> e.getInt("seq")));
			my.sort(Comparator.comparing(e -> e.getInt("seq")));
			// Pairs are formed by index after sorting by seq; the shorter side is padded with
			// null. Example: 2 my rows and 1 opposite row give pairs (my1, op1) and (my2, null).
			for(   int i = 0; i < Math.max(my.size(), op.size()); ++i) {
				Pair p = Pair.onePair(i < my.size() ? my.get(i) : null, i < op.size() ? op.get(i) : null);
				myopData.add(p);
			}

			List<DynamicObject> allData = new ArrayList(16);

			// Difference items are removed from both sides after pairing, so the paired layout
			// still contains them while the flat layout places them last.
			List<DynamicObject> myDiffitem = (List) my.stream().filter(e -> this.isDiffitem(e)).collect(Collectors.toList());
			my.removeAll(myDiffitem);
			List<DynamicObject> opDiffitem = (List) op.stream().filter(e -> this.isDiffitem(e)).collect(Collectors.toList());
			op.removeAll(opDiffitem);
			 // An entry counts as a debit entry when it has a non-zero debit account id.
			 Map<Boolean, List<DynamicObject>> mydcGroup = (Map) my.stream().collect(Collectors.groupingBy(e -> e.getLong("entrydebitaccout.id") != 0L));
			 Map<Boolean, List<DynamicObject>> opdcGroup = (Map) op.stream().collect(Collectors.groupingBy(e -> e.getLong("entrydebitaccout.id") != 0L));
			 List<DynamicObject> myD = (List) mydcGroup.get(true) == null ? new ArrayList(1) : (List) mydcGroup.get(true);
			 List<DynamicObject> myC = (List) mydcGroup.get(false) == null ? new ArrayList(1) : (List) mydcGroup.get(false);
			 List<DynamicObject> opD = (List) opdcGroup.get(true) == null ? new ArrayList(1) : (List) opdcGroup.get(true);
			 List<DynamicObject> opC = (List) opdcGroup.get(false) == null ? new ArrayList(1) : (List) opdcGroup.get(false);
			myD.sort(Comparator.comparing(e -> e.getInt("seq")));
			myC.sort(Comparator.comparing(e -> e.getInt("seq")));
			opD.sort(Comparator.comparing(e -> e.getInt("seq")));
			opC.sort(Comparator.comparing(e -> e.getInt("seq")));

			// Flat layout order is my debit, opposite credit, my credit, opposite debit, then the
			// difference items. Example: my debit A, my credit B and opposite credit C give A, C,
			// B.
			allData.addAll(myD);
			allData.addAll(opC);
			allData.addAll(myC);
			allData.addAll(opD);
			allData.addAll(myDiffitem);
			allData.addAll(opDiffitem);
			 // The group difference is computed from the lists without difference items.
			 BigDecimal groupDiff = this.calculateGroupDiff(my, op, checkTmpl);
			GroupData groupData = new GroupData(myopData, allData, groupDiff, isMyop, dimCombineMap);
			result.add(groupData);
		});
		return result;
	}

	/**
	 * Adds credit minus debit for each non-difference entry on each side, treating null as zero.
	 * In both branches the result equals the my sum plus the opposite sum. Example: my 100 and
	 * opposite -100 give 0 when single-dc; otherwise the opposite sum becomes 100 and 100 - 100 is
	 * also 0.
	 */
	private BigDecimal calculateGroupDiff(List<DynamicObject> my, List<DynamicObject> op, DynamicObject checkTmpl) {
		 Boolean issingledc = checkTmpl.getBoolean("checktmpl.issingledc");
		BigDecimal abSum = BigDecimal.ZERO;
		BigDecimal baSum = BigDecimal.ZERO;


		for (DynamicObject dy : my) {
			if (this.isDiffitem(dy))  continue; 

			BigDecimal entrycredit = dy.getBigDecimal("entrycredit") == null ? BigDecimal.ZERO : dy.getBigDecimal("entrycredit");
			BigDecimal entrydebit = dy.getBigDecimal("entrydebit") == null ? BigDecimal.ZERO : dy.getBigDecimal("entrydebit");
			abSum = abSum.add(entrycredit.subtract(entrydebit));
		}

		for (DynamicObject dy : op) {
			if (this.isDiffitem(dy)) {
				continue;
			}

			BigDecimal entrycredit = dy.getBigDecimal("entrycredit") == null ? BigDecimal.ZERO : dy.getBigDecimal("entrycredit");
			BigDecimal entrydebit = dy.getBigDecimal("entrydebit") == null ? BigDecimal.ZERO : dy.getBigDecimal("entrydebit");
			baSum = baSum.add(entrycredit.subtract(entrydebit));
		}

		baSum = issingledc ? baSum : baSum.negate();
		return issingledc ? abSum.add(baSum) : abSum.subtract(baSum);
	}

	/**
	 * Collapses entries that share the same members in the shown default dimensions into one row.
	 * Difference items are taken out of the caller's list and passed through unmerged. The first
	 * entry of each set is changed in place: its eight amount fields become the set's sums. Its
	 * entryid is mapped to the combined members of every entry in the set. Example: two entries
	 * with the same account, debits 30 and 20, become one row with debit 50.
	 */
	private List<DynamicObject> mergeDataByColumnConfig(List<DynamicObject> dynamicObjects, Map<String, Integer> signIndexConfig, Map<Long, Map<String, Set<Pair<Long, String>>>> dimCombineMap, DynamicObjectCollection userDefineDims) {
		List<DynamicObject> result = new ArrayList(16);
		if (!CollectionUtils.isEmpty(dynamicObjects)) {
			List<DynamicObject> diffitems = (List) dynamicObjects.stream().filter(e -> this.isDiffitem(e)).collect(Collectors.toList());
			dynamicObjects.removeAll(diffitems);
			result.addAll(diffitems);
			// Shown column keys are reduced to their base names, so a my_ or op_ dimension column
			// counts as shown.
			Set<String> signSet = (Set) signIndexConfig.keySet().stream().map(e -> e.contains("_") ? e.split("_")[1] : e).collect(Collectors.toSet());
			Set<String> realGroupDims = new HashSet(16);
			signSet.forEach(e -> {
				if (defaultGroupDims.contains(e)) {
					realGroupDims.add(e);
				}

			});
			// When no default dimension is shown, every entry gets an empty key and all
			// non-difference entries on the side merge into one row.
			Map<String, List<DynamicObject>> groupedMap = (Map) dynamicObjects.stream().collect(Collectors.groupingBy(e -> {
				StringBuilder key = new StringBuilder();
				realGroupDims.forEach(dim -> {
					if ("entryaccount".equalsIgnoreCase(dim)) {
						// The account part joins the debit and credit account id strings with no
						// separator.
						key.append(StringUtils.isEmpty(e.getString("entrydebitaccout.id")) ? "" : e.getString("entrydebitaccout.id")).append(StringUtils.isEmpty(e.getString("entrycreditaccout.id")) ? "" : e.getString("entrycreditaccout.id"));
					} else {
						key.append(StringUtils.isEmpty(e.getString(dim + ".id")) ? "" : e.getString(dim + ".id"));
					}

				});
				return key.toString();
			}));
			groupedMap.forEach((k, l) -> {
				if (!CollectionUtils.isEmpty(l)) {
					DynamicObject dy = l.get(0);
					dy.set("entrymyecmoney", l.stream().map(e -> e.getBigDecimal("entrymyecmoney") == null ? BigDecimal.ZERO : e.getBigDecimal("entrymyecmoney")).reduce(BigDecimal.ZERO, BigDecimal::add));
					dy.set("entryopecmoney", l.stream().map(e -> e.getBigDecimal("entryopecmoney") == null ? BigDecimal.ZERO : e.getBigDecimal("entryopecmoney")).reduce(BigDecimal.ZERO, BigDecimal::add));
					dy.set("entrymycvtmoney", l.stream().map(e -> e.getBigDecimal("entrymycvtmoney") == null ? BigDecimal.ZERO : e.getBigDecimal("entrymycvtmoney")).reduce(BigDecimal.ZERO, BigDecimal::add));
					dy.set("entryopcvtmoney", l.stream().map(e -> e.getBigDecimal("entryopcvtmoney") == null ? BigDecimal.ZERO : e.getBigDecimal("entryopcvtmoney")).reduce(BigDecimal.ZERO, BigDecimal::add));
					dy.set("entrydebit", l.stream().map(e -> e.getBigDecimal("entrydebit") == null ? BigDecimal.ZERO : e.getBigDecimal("entrydebit")).reduce(BigDecimal.ZERO, BigDecimal::add));
					dy.set("entrycredit", l.stream().map(e -> e.getBigDecimal("entrycredit") == null ? BigDecimal.ZERO : e.getBigDecimal("entrycredit")).reduce(BigDecimal.ZERO, BigDecimal::add));
					dy.set("entrydebelimval", l.stream().map(e -> e.getBigDecimal("entrydebelimval") == null ? BigDecimal.ZERO : e.getBigDecimal("entrydebelimval")).reduce(BigDecimal.ZERO, BigDecimal::add));
					dy.set("entrycreelimval", l.stream().map(e -> e.getBigDecimal("entrycreelimval") == null ? BigDecimal.ZERO : e.getBigDecimal("entrycreelimval")).reduce(BigDecimal.ZERO, BigDecimal::add));
					// The combination covers all entries merged into the row; linkQuery refuses a
					// drill when it holds more than one member for any dimension.
					dimCombineMap.put(dy.getLong("entryid"), this.getDimCombine(l, userDefineDims));
					result.add(dy);
				}
			});
		}
		return result;
	}

	/**
	 * Builds the dimension to member-set map for a merged row by adding each entry's members for
	 * the preset dimensions and for every user-defined dimension. The account comes from the debit
	 * account when its number is not blank, otherwise from the credit account. The outer loop
	 * returns right after the inner loop ends, so the entries are walked once.
	 */
	private Map<String, Set<Pair<Long, String>>> getDimCombine(List<DynamicObject> entrys, DynamicObjectCollection userDefineDims) {
		Map<String, Set<Pair<Long, String>>> result = new HashMap(16);
		String modelNumber = MemberReader.findModelNumberById(this.getModelId());
		Iterator<DynamicObject> entryIterator = entrys.iterator();

		while(true) {
			while(entryIterator.hasNext()) {
				DynamicObject entry = entryIterator.next();
				this.addTtoResult(result, PresetConstant.ENTITY_DIM, this.getIdNumber(entry, "entryorg"), null);
				this.addTtoResult(result, PresetConstant.MYCOMPANY_DIM, this.getIdNumber(entry, "entrymycompany"), (IDNumberTreeNode) null);
				this.addTtoResult(result, PresetConstant.INTERNALCOMPANY_DIM, this.getIdNumber(entry, "entrycompany"), (IDNumberTreeNode) null);
				String account = "entrydebitaccout";
				String accountNumber = entry.getString("entrydebitaccout.number");
				if (StringUtils.isBlank(accountNumber)) {
					account = "entrycreditaccout";
				}

				this.addTtoResult(result, PresetConstant.ACCOUNT_DIM, this.getIdNumber(entry, account), (IDNumberTreeNode) null);
				this.addTtoResult(result, PresetConstant.SCENE_DIM, this.getIdNumber(entry, "entryscene"), (IDNumberTreeNode) null);
				this.addTtoResult(result, PresetConstant.FY_DIM, this.getIdNumber(entry, "entryyear"), (IDNumberTreeNode) null);
				this.addTtoResult(result, PresetConstant.PERIOD_DIM, this.getIdNumber(entry, "entryperiod"), (IDNumberTreeNode) null);
				// The currency is the first segment of the conversion path split on "->",
				// preferring the my path and falling back to the opposite path. Example: "A -> B"
				// yields "A", which is looked up as a currency member of the model.
				String cvtpath = entry.getString("entrymycvtpath");
				if (StringUtils.isBlank(cvtpath)) {
					cvtpath = entry.getString("entryopcvtpath");
				}

				if (StringUtils.isNotBlank(cvtpath)) {
					String[] strArry = cvtpath.split("->");
					if (strArry.length >= 1) {
						String currencyNum = StringUtils.trim(strArry[0]);
						IDNumberTreeNode currencyMember = MemberReader.findCurrencyMemberByNum(modelNumber, currencyNum);
						// A currency number not found as a member gives a null node, which
						// addTtoResult ignores.
						this.addTtoResult(result, PresetConstant.CURRENCY_DIM, (Pair) null, currencyMember);
					}
				}

				this.addTtoResult(result, PresetConstant.PROCESS_DIM, this.getIdNumber(entry, "entryprocess"), (IDNumberTreeNode) null);
				this.addTtoResult(result, PresetConstant.AUDITTRIAL_DIM, this.getIdNumber(entry, "entryaudittrail"), (IDNumberTreeNode) null);
				this.addTtoResult(result, PresetConstant.CHANGETYPE_DIM, this.getIdNumber(entry, "entrychangetype"), (IDNumberTreeNode) null);
				this.addTtoResult(result, PresetConstant.RULE_DIM, this.getIdNumber(entry, "entrymultigaap"), (IDNumberTreeNode) null);
				this.addTtoResult(result, PresetConstant.DATASORT_DIM, this.getIdNumber(entry, "entrydatasort"), (IDNumberTreeNode) null);
				Iterator<DynamicObject> dimIterator = userDefineDims.iterator();

				while(dimIterator.hasNext()) {
					DynamicObject dim = dimIterator.next();
					// User-defined dimensions are read through "entry" plus their mapped field
					// name and recorded under the dimension number.
					String property = "entry" + dim.getString("fieldmapped");
					this.addTtoResult(result, dim.getString("number"), this.getIdNumber(entry, property), (IDNumberTreeNode) null);
				}
			}

			return result;
		}
	}

	private Pair<Long, String> getIdNumber(DynamicObject entry, String field) {
		// Builds the pair as id first, number second from the field's id and number columns.
		return Pair.onePair(entry.getLong(field + ".id"), entry.getString(field + ".number"));
	}

	/**
	 * Adds one member to a dimension's set, creating the set on first use. The set removes
	 * duplicates, so a member repeated across merged entries is counted once. When the pair is
	 * null or has a null number and no node is given, nothing is added.
	 */
	private void addTtoResult(Map<String, Set<Pair<Long, String>>> result, String dimKey, Pair<Long, String> pair, IDNumberTreeNode treeNode) {
		if ((pair == null || pair.p2 == null) && treeNode == null) {
			return;
		}
		Set<Pair<Long, String>> dimValueSet = (Set<Pair<Long, String>>) result.computeIfAbsent(dimKey, k -> new HashSet(16));
		if (pair != null) {
			dimValueSet.add(pair);
		} else {
			dimValueSet.add(Pair.onePair(treeNode.getId(), treeNode.getNumber()));
		}
	}

	/**
	 * Returns the display value of one cell. Keys in headKeys are read from the record header, and
	 * all other keys from the entry, with null meaning a blank cell. Entity-like values follow the
	 * showstyle custom parameter: "number", "name" or "numbername" shows number, name, or "number
	 * - name"; any other style gives an empty string.
	 */
	private Object getCellShowValue(String key, DynamicObject head, DynamicObject item, List<String> headKeys, GroupData groupData) {
		String showStyle = (String) this.getView().getFormShowParameter().getCustomParam("showstyle");
		if (headKeys.contains(key)) {
			if (!"myentity".equals(key) && !"oppositeentity".equals(key) && !"entity".equals(key) && !"checktmpl".equals(key)) {
				if ("diffmode".equalsIgnoreCase(key)) {
					// An entry-level diff mode that is non-blank and not "0" wins; otherwise the
					// header's diff mode is shown, or an empty string when that is empty too.
					return item != null && StringUtils.isNotBlank(item.getString("entrydiffmode")) && !"0".equals(item.getString("entrydiffmode")) ? DiffModeEnum.getEnum(item.getInt("entrydiffmode")).getName() : (StringUtils.isNotEmpty(head.getString(key)) ? DiffModeEnum.getEnum(head.getInt(key)).getName() : "");
				} else if ("status".equalsIgnoreCase(key)) {
					return StringUtils.isNotEmpty(head.getString(key)) ? CheckStatusEnum.getEnum(head.getInt(key)).getName() : "";
				} else if ("isautoelim".equalsIgnoreCase(key)) {
					// The auto-elimination flag is shown as one of two symbols.
					return head.getBoolean(key) ? "\u221a" : "\u00d7";
				} else if ("modifier".equalsIgnoreCase(key)) {
					return head.getString(key + ".name");
				} else if ("modifytime".equalsIgnoreCase(key)) {
					Date date = head.getDate(key);
					return DateTimeUtils.format(date);
				} else if ("cvtdifmoney".equalsIgnoreCase(key)) {
					// With the original-currency option the group difference from
					// calculateGroupDiff is shown; otherwise the header amount.
					return CheckHelper.isOpenOC(this.getModelId()) ? groupData.getGroupDiff() : head.getBigDecimal(key);
				} else {
					return head.getString(key);
				}
			} else {
				String val = "";
				if ("number".equals(showStyle)) {
					val = head.getString(key + ".number");
				} else if ("name".equals(showStyle)) {
					val = head.getString(key + ".name");
				} else if ("numbername".equals(showStyle)) {
					val = head.getString(key + ".number") + " - " + head.getString(key + ".name");
				}

				return val;
			}
		} else if (item == null) {
			// A null entry, such as the padded side of a pair, yields a blank cell.
			return null;
		} else {
			 boolean isDebit = item.getLong("entrydebitaccout.id") != 0L;
			 // isDc is asked about the debit account when one is set, otherwise about the credit
			 // account, and decides the sign of the derived amounts below.
			 boolean dc = CheckRecordHelper.isDc(head.getLong("model.id"), isDebit ? item.getLong("entrydebitaccout.id") : item.getLong("entrycreditaccout.id"));
			 // The ecmoney amount and conversion path come from the my fields when the entry has a
			 // non-zero my account id, otherwise from the opposite fields.
			 boolean isMy = item.getLong("entrymyaccount.id") != 0L;
			 BigDecimal entrydebit = item.getBigDecimal("entrydebit") == null ? BigDecimal.ZERO : item.getBigDecimal("entrydebit");
			 BigDecimal entrycredit = item.getBigDecimal("entrycredit") == null ? BigDecimal.ZERO : item.getBigDecimal("entrycredit");
			 BigDecimal entrydebelimval = item.getBigDecimal("entrydebelimval") == null ? BigDecimal.ZERO : item.getBigDecimal("entrydebelimval");
			 BigDecimal entrycreelimval = item.getBigDecimal("entrycreelimval") == null ? BigDecimal.ZERO : item.getBigDecimal("entrycreelimval");
			if (!"entryaudittrail".equals(key) && !"entrychangetype".equals(key) && !key.startsWith("entrydim")) {
				if ("entryaccount".equals(key)) {
					return isDebit ? item.getString("entrydebitaccout.name") : item.getString("entrycreditaccout.name");
				} else if (!"myentity".equals(key) && !"oppositeentity".equals(key)) {
					if ("entryecmoney".equalsIgnoreCase(key)) {
						return item.getBigDecimal(isMy ? "entrymyecmoney" : "entryopecmoney");
					} else if ("entrycvtpath".equalsIgnoreCase(key)) {
						return item.getString(isMy ? "entrymycvtpath" : "entryopcvtpath");
					} else if ("entrycvtmoney".equalsIgnoreCase(key)) {
						// Example: debit 0 and credit 80 give 80 when isDc is true and -80 when it
						// is false.
						return dc ? entrycredit.subtract(entrydebit) : entrydebit.subtract(entrycredit);
					} else if ("entryelimmoney".equalsIgnoreCase(key)) {
						// Elimination is debit elimination minus credit elimination when isDc is
						// true, and the reverse otherwise.
						return dc ? entrydebelimval.subtract(entrycreelimval) : entrycreelimval.subtract(entrydebelimval);
					} else if (!"entrydebit".equalsIgnoreCase(key) && !"entrycredit".equalsIgnoreCase(key) && !"entrydebelimval".equalsIgnoreCase(key) && !"entrycreelimval".equalsIgnoreCase(key) && !"entryocmoney".equalsIgnoreCase(key)) {
						// A diff type of 0 shows as an empty string; other non-amount entry keys
						// are shown as strings.
						return "difftype".equalsIgnoreCase(key) ? (item.getInt(key) != 0 ? DiffTypeEnum.getEnum(item.getInt(key)).getName() : "") : item.getString(key);
					} else {
						return item.getBigDecimal(key);
					}
				} else {
					// The my entity column shows the entry's my company, or its organization when
					// the my company number is null; the opposite entity column shows the entry's
					// company.
					key = !"oppositeentity".equals(key) ? (item.get("entrymycompany.number") != null ? "entrymycompany" : "entryorg") : "entrycompany";
					String val = "";
					if ("number".equals(showStyle)) {
						val = item.getString(key + ".number");
					} else if ("name".equals(showStyle)) {
						val = item.getString(key + ".name");
					} else if ("numbername".equals(showStyle)) {
						val = item.getString(key + ".number") + " - " + item.getString(key + ".name");
					}

					return val;
				}
			} else {
				// Audit trail, change type and custom dimension columns show the member name.
				return item.getString(key + ".name");
			}
		}
	}


	/**
	 * Parses the cached precision string. Only 0 to 10 inclusive is accepted; values outside that
	 * range, blank input and parse failures return null, so formatValue uses 2. Example: "3" gives
	 * 3 and "12" gives null. A parse failure is also logged.
	 */
	private Integer getUserDefineScale() {
		String scaleStr =  this.getPageCache().get("checkScale");
		if (StringUtils.isNotBlank(scaleStr)) {
			try {
				int scale = Integer.parseInt(kd.bos.util.StringUtils.trim(scaleStr));
				if (scale >= 0 & scale <= 10) return scale;
				else  return null; 
			} catch (Exception e) {
				log.error("\u83b7\u53d6\u7528\u6237\u81ea\u5b9a\u4e49\u7684\u7cbe\u5ea6\u51fa\u73b0\u5f02\u5e38\u3002", e);
				return null;
			}
		} else {
			return null;
		}

	}

	/**
	 * Sends the row filter straight to the client through SpreadClientInvoker instead of the
	 * batched invoker.
	 */
	void setSpreadFilter(int r, int c, int rc, int cc) {
		Map<String, Object> range = new HashMap(16);
		range.put(SpreadProperties.SetCellStyleMethod.R.k(), r);
		range.put(SpreadProperties.SetCellStyleMethod.C.k(), c);
		range.put(SpreadProperties.SetCellStyleMethod.RC.k(), rc);
		range.put(SpreadProperties.SetCellStyleMethod.CC.k(), cc);
		SpreadClientInvoker.invokeSetRowFilterMethod(this.getClientViewProxy(), spreadKey, Lists.newArrayList(new Map[]{range}));
	}

	private void setSpreadCenterRight(int rowStart, int rowEnd, Map<String, Integer> signIndexConfig, SpreadEasyInvoker spreadEasyInvoker) {
		// Amount columns, matched by base key so my_ and op_ variants are included, get the
		// non-centered style map from CheckHelper.
		Set<String> numberCols = Sets.newHashSet("entryocmoney", "entryecmoney", "entrycvtmoney", "entrydebit", "entrycredit", "entryelimmoney", "entrydebelimval", "entrycreelimval", "cvtdifmoney");
		List<Map<String, Object>> rangeList = new ArrayList(16);
		Map<String, Object> styleMap = CheckHelper.getCenterStyleMap(false, false);

		for (Entry<String, Integer> entry : signIndexConfig.entrySet()) {
			String key = entry.getKey();

			  if (key.contains("_"))  key = key.split("_")[1]; 
			 if (numberCols.contains(key)) this.addToRangMap(rangeList, rowStart, entry.getValue(), rowEnd, 1); 
		}
		spreadEasyInvoker.setStyle(rangeList, styleMap);
	}
	//打开对账记录对应的调整分录
	public void openDataEntry() {
		// Hyperlink handler for difference-adjustment cells. It reads the checkRecordId tag of the
		// top-left selected cell and loads the record. It then finds the adjustment with the same
		// model, scenario, year, period and number, and opens it through CheckHelper. When either
		// query finds nothing, nothing happens and nothing is logged.
		Cell cell = this.getEffectiveSheet().getCell(this.getSpreadSelector().getStartRow(), this.getSpreadSelector().getStartCol());
		 DynamicObject checkRecord = QueryServiceHelper.queryOne("bcm_checkrecord", "id,number,model.id,scene.id,year.id,period.id,adjustnumber", new QFilter[]{new QFilter("id", "=", cell.getUserObject().get("checkRecordId"))});
		if (checkRecord != null) {
			 DynamicObject object = QueryServiceHelper.queryOne("bcm_rptadjust", "id", new QFilter[]{new QFilter("model", "=", checkRecord.getLong("model.id")), new QFilter("scenario", "=", checkRecord.getLong("scene.id")), new QFilter("year", "=", checkRecord.getLong("year.id")), new QFilter("period", "=", checkRecord.getLong("period.id")), new QFilter("number", "=", checkRecord.getString("adjustNumber"))});
			if (object != null) {
				CheckHelper.openAdjustPage(checkRecord.getLong("model.id"), object.getLong("id"), this);
				this.writeLog(ResManager.loadKDString("\u67e5\u770b", "CheckMainPagePlugin_0", "fi-bcm-formplugin", new Object[0]), ResManager.loadKDString("\u67e5\u770b\u5bf9\u8d26\u5206\u5f55\u6210\u529f", "CheckMainPagePlugin_87", "fi-bcm-formplugin", new Object[0]));
			}
		}

	}

    private void actionDiffProcess() {
		// Selection gives record id and number pairs; an empty selection shows an error.
		Set<Pair<Long, String>> selectedInfo = this.getCurrentPageSelect();
		if (selectedInfo.size() > 0) {
			 long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
			List<Long> idList = (List) selectedInfo.stream().map(e -> e.p1).collect(Collectors.toList());
			List<String> numberList = (List) selectedInfo.stream().map(e -> e.p2).collect(Collectors.toList());
			// Record id as a string mapped to its number, passed to the opened page as groupNums.
			Map<String, String> m = (Map) selectedInfo.stream().collect(Collectors.toMap(e -> e.p1.toString(), e -> e.p2));
			 // When the model uses period management, the page opens only if isStatusAllOpen
			 // accepts every selected id.
			 boolean periodManage = ConfigServiceHelper.getBoolParam(modelId, "CM012");
			if (!periodManage
				|| idList.size() <= 0
				|| CheckHelper.isStatusAllOpen(idList, this, modelId)
			) {
				if (idList != null && idList.size() > 0) {
					// 过滤出来已经被删除的对账记录
					List<Object> ids = new ArrayList(idList.size());
					Map<Long, Integer> perms = new HashMap(idList.size());
					// Re-querying detects records deleted since the report was built; any
					// shortfall throws instead of opening the page.
					DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_checkrecord", "id,diffmode,entity,entity.number,scene.id,year.id,period.id",
						new QFilter[]{new QFilter("id", "in", idList)});
					dynamicObjects.forEach(e -> {
						ids.add(e.get("id"));
						// Each record's permission comes from getOrgMemberPerm for its entity id
						// and is passed on to the opened page.
						perms.put(e.getLong("id"), this.getOrgMemberPerm(e.getString("entity")));
					});
					if (ids.size() != idList.size()) {
						throw new KDBizException(ResManager.loadKDString("\u5bf9\u8d26\u8bb0\u5f55\u5df2\u5220\u9664\uff0c\u8bf7\u5237\u65b0\u540e\u91cd\u8bd5\u3002", "CheckMainPagePlugin_37", "fi-bcm-formplugin", new Object[0]));
					} else {
						// 是否已经打开过了这张差异对账记录的处理界面
						IFormView mainPageView = this.getView().getMainView();
						IFormView parentView = this.getView().getParentView();
						 // The page id joins this page's id with the first selected record id, so
						 // a second request for the same first record reactivates the open tab
						 // instead of opening another.
						 String pageId = this.getView().getPageId() + idList.get(0);
						if (mainPageView != null && mainPageView.getView(pageId) != null && parentView != null) {
							 IFormView childFormView = mainPageView.getView(pageId);
							childFormView.activate();
							this.getView().sendFormAction(childFormView);
						} else {
							mainPageView = mainPageView == null ? this.getView() : mainPageView;
							// 差异处理界面
							FormShowParameter param = new FormShowParameter();
							param.setFormId("bcm_checkbalance");
							param.setPageId(pageId);
							param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
							param.getOpenStyle().setTargetKey("_submaintab_");
							param.setCustomParam("KEY_MODEL_ID", modelId);
							// Scenario, year and period are taken from the first record returned,
							// and the parent long number is derived from that record's entity.
							param.setCustomParam("KEY_SCENARIO_ID", dynamicObjects.get(0).getLong("scene.id"));
							param.setCustomParam("KEY_YEAR_ID", dynamicObjects.get(0).getLong("year.id"));
							param.setCustomParam("KEY_PERIOD_ID", dynamicObjects.get(0).getLong("period.id"));
							param.setCustomParam("checkParam", this.getFormCustomParam("checkParam"));
							param.setCustomParam("rows", idList);
							param.setCustomParam("perms", perms);
							param.setCustomParam("groupNums", m);
							param.setCustomParam("parentLongNumber", EntityServiceHelper.getSecondLongNumber(TreeStructureServiceHelper.getLongNumber("bcm_entitymembertree", dynamicObjects.get(0).getLong("entity"))));
							param.setCaption(ResManager.loadKDString("\u5bf9\u8d26\u5dee\u5f02\u5904\u7406", "CheckMainPagePlugin_38", "fi-bcm-formplugin", new Object[0]));
							// The new tab is opened from the parent view when there is one,
							// otherwise from this view.
							if (parentView == null) {
								this.getView().showForm(param);
								this.getView().sendFormAction(mainPageView);
							} else {
								parentView.showForm(param);
								this.getView().sendFormAction(parentView);
							}

						}
					}
				}
			}
		} else {
			this.getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u8981\u5904\u7406\u7684\u6570\u636e\u3002", "CheckDetailPlugin_22", "fi-bcm-formplugin", new Object[0]));
		}

	}

    /**
     * Reverts confirmed records to unconfirmed. Record details are collected first for logging.
     * After the period and all-in-one checks, any read-only entity aborts the whole action with an
     * exception. Records are then sorted into the ones to revert and the ones refused for a
     * reason. Refusal reasons are shown together, and every selected record is logged as success
     * or failure.
     */
    private void actionUnAudit() {
		Set<Pair<Long, String>> selectedInfo = this.getCurrentPageSelect();
		if (!selectedInfo.isEmpty()) {
			 long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
			 List<Long> idList = selectedInfo.stream().map(e -> e.p1).collect(Collectors.toList());
			 DynamicObjectCollection dos = QueryServiceHelper.query("bcm_checkrecord", "id,number,myentity.name,checktmpl.name, status, diffmode, isautoelim,entity.id,entity.number,entity.name,checktmpl.number,checktmpl.isenable", new QFilter[]{new QFilter("id", "in", idList)});
			if (null != dos && !dos.isEmpty()) {
				HashMap<String, ArrayList<Object>> map = new HashMap(16);
				Iterator<DynamicObject> logIterator = dos.iterator();

				while(logIterator.hasNext()) {
					DynamicObject dynamicObject = logIterator.next();
					ArrayList<Object> list = new ArrayList(10);
					list.add(dynamicObject.getString("myentity.name"));
					list.add(dynamicObject.getString("number"));
					list.add(dynamicObject.getString("checktmpl.name"));
					map.put(dynamicObject.getString("id"), list);
				}

				 boolean periodManage = ConfigServiceHelper.getBoolParam(modelId, "CM012");
				// With period management on, all selected records must pass isStatusAllOpen,
				// otherwise nothing further happens.
				if (!periodManage || CheckHelper.isStatusAllOpen(idList, this, modelId)) {
					// Throws when any involved entity's all-in-one flow is submitted, before any
					// data changes.
					this.checkAllInOneStatus(dos);
					Iterator<DynamicObject> permIterator = dos.iterator();

					while(permIterator.hasNext()) {
						DynamicObject dy = permIterator.next();
						if (PermEnum.READONLY.getValue() == getOrgMemberPerm(dy.getString("entity.id")).intValue()) {
							throw new KDBizException(String.format(ResManager.loadKDString("\u5f53\u524d\u7528\u6237\u5bf9\u7ec4\u7ec7 %s \u4e3a\u53ea\u8bfb\u6743\u9650\uff0c\u64cd\u4f5c\u5931\u8d25\u3002", "CheckMainPagePlugin_74", "fi-bcm-formplugin", new Object[0]), dy.getString("entity.number")));
						}
					}

					List<Long> newIds = new ArrayList(10);
					List<String> errIds = new ArrayList(10);
					List<String> isNotManualList = new ArrayList(10);
					List<String> isUnConfirmedList = new ArrayList(10);
					HashMultimap<String, DynamicObject> disableTmpls = HashMultimap.create();
					Iterator<DynamicObject> statusIterator = dos.iterator();

					while(statusIterator.hasNext()) {
						DynamicObject d = statusIterator.next();
						// Auto-eliminated records whose diff mode is not 3 are refused as not
						// manual; confirmed records (status 2) are reverted only when their
						// template is enabled; status 1 records are refused as unconfirmed.
						// Records with any other status land in no list and are logged with the
						// success text.
						if (d.getInt("diffmode") != 3 && d.getBoolean("isautoelim")) {
							isNotManualList.add(d.getString("number"));
							errIds.add(d.getString("id"));
						} else if (d.getInt("status") == 2) {
							if (d.getBoolean("checktmpl.isenable")) {
								newIds.add(d.getLong("id"));
							} else {
								disableTmpls.put(d.getString("checktmpl.number"), d);
								errIds.add(d.getString("id"));
							}
						} else if (d.getInt("status") == 1) {
							isUnConfirmedList.add(d.getString("number"));
							errIds.add(d.getString("id"));
						}
					}

					Object[] col;
					Object d;
					if (newIds.size() > 0) {
						DynamicObject rec = BusinessDataServiceHelper.newDynamicObject("bcm_checkrecord");
						col = BusinessDataServiceHelper.load((Object[]) newIds.toArray(new Long[0]), rec.getDataEntityType());
						Object[] records = col;
						int recordCount = col.length;

						for (int recordIndex = 0; recordIndex < recordCount; ++recordIndex) {
							d = records[recordIndex];
							DynamicObject recDyn = (DynamicObject) d;
							// Each reverted record gets status 1, auto-elim true, diff mode 3 and
							// a blank adjustment number, and all its entries get diff mode 3.
							recDyn.set("status", 1);
							recDyn.set("isautoelim", Boolean.TRUE);
							recDyn.set("diffmode", 3);
							recDyn.set("adjustnumber", " ");
							recDyn.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
							recDyn.set("modifytime", TimeServiceHelper.now());
							DynamicObjectCollection dynamicObjects = recDyn.getDynamicObjectCollection("entryentity");
							if (dynamicObjects != null && dynamicObjects.size() > 0) {
								dynamicObjects.forEach(e -> e.set("entrydiffmode", 3));
							}
						}

						List<Long> adjustids = new ArrayList(10);
						// The records' adjustments are passed to AdjustmentServiceHelper.sycToMDD
						// while they still exist; the records are saved, and the adjustment data
						// and headers are then deleted by check record.
						DynamicObjectCollection docAdjust = QueryServiceHelper.query("bcm_rptadjust", "id", new QFilter[]{new QFilter("checkrecord", "in", newIds)});
						docAdjust.forEach(e -> adjustids.add(e.getLong("id")));
						AdjustmentServiceHelper.sycToMDD(new OperationResult(), adjustids, false, AdjustTypeEnum.ELIM);
						BusinessDataWriter.save(rec.getDynamicObjectType(), col);
						BusinessDataWriter.delete("bcm_rptadjustdata", new QFilter[]{new QFilter("adjust.checkrecord", "in", newIds)});
						BusinessDataWriter.delete("bcm_rptadjust", new QFilter[]{new QFilter("checkrecord", "in", newIds)});
						// The report is rebuilt so the reverted records show their new values.
						this.refreshSpread();
					}

					StringBuilder msg = new StringBuilder();
					if (isNotManualList.size() > 0) {
						msg.append(ResManager.loadKDString("\u7f16\u53f7\u4e3a", "CheckMainPagePlugin_28", "fi-bcm-formplugin", new Object[0])).append(String.join(", ", isNotManualList)).append(ResManager.loadKDString("\u7684\u5bf9\u8d26\u8bb0\u5f55\u4e0d\u662f\u624b\u5de5\u786e\u8ba4\u65b9\u5f0f\uff0c\u4e0d\u5141\u8bb8\u53cd\u786e\u8ba4\u3002", "CheckMainPagePlugin_29", "fi-bcm-formplugin", new Object[0]));
					}

					if (isUnConfirmedList.size() > 0) {
						// Reasons are joined with "; " only when a reason is already present.
						msg.append(msg.length() > 0 ? "; " : "");
						msg.append(ResManager.loadKDString("\u7f16\u53f7\u4e3a", "CheckMainPagePlugin_28", "fi-bcm-formplugin", new Object[0])).append(String.join(", ", isUnConfirmedList)).append(ResManager.loadKDString("\u7684\u5bf9\u8d26\u8bb0\u5f55\u72b6\u6001\u4e3a\u672a\u786e\u8ba4\uff0c\u4e0d\u5141\u8bb8\u53cd\u786e\u8ba4\u3002", "CheckMainPagePlugin_30", "fi-bcm-formplugin", new Object[0]));
					}

					if (disableTmpls.size() > 0) {
						msg.append(msg.length() > 0 ? "; " : "");
						msg.append(String.format(ResManager.loadKDString("\u5bf9\u8d26\u6a21\u677f %s \u4e3a\u7981\u7528\u72b6\u6001\uff0c\u5bf9\u5e94\u7684\u5bf9\u8d26\u8bb0\u5f55\u4e0d\u5141\u8bb8\u53cd\u786e\u8ba4\u3002", "CheckMainPagePlugin_82", "fi-bcm-formplugin", new Object[0]), String.join(",", disableTmpls.keySet())));
					}

					if (msg.length() > 0) {
						// Any refusal turns the result into a tip, even when other records were
						// reverted.
						this.getView().showTipNotification( msg.toString());
					} else {
						this.getView().showSuccessNotification(ResManager.loadKDString("\u53cd\u786e\u8ba4\u6210\u529f\u3002", "CheckMainPagePlugin_33", "fi-bcm-formplugin", new Object[0]));
					}

					Iterator<Entry<String, ArrayList<Object>>> mapIterator = map.entrySet().iterator();

					while (mapIterator.hasNext()) {
						Map.Entry<String, ArrayList<Object>> entry = mapIterator.next();
						ArrayList<Object> value = entry.getValue();
						String org = (String) value.get(0);
						String number = (String) value.get(1);
						String name = (String) value.get(2);
						// Records in errIds are logged as failures; all others, including ones
						// that were not changed, are logged as successes.
						if (errIds.contains(entry.getKey())) {
							this.writeLog(ResManager.loadKDString("\u53cd\u786e\u8ba4", "CheckMainPagePlugin_31", "fi-bcm-formplugin", new Object[0]), org + " " + number + " " + name + " " + ResManager.loadKDString("\u53cd\u786e\u8ba4\u5931\u8d25\u3002", "CheckMainPagePlugin_32", "fi-bcm-formplugin", new Object[0]));
						} else {
							this.writeLog(ResManager.loadKDString("\u53cd\u786e\u8ba4", "CheckMainPagePlugin_31", "fi-bcm-formplugin", new Object[0]), org + " " + number + " " + name + " " + ResManager.loadKDString("\u53cd\u786e\u8ba4\u6210\u529f\u3002", "CheckMainPagePlugin_33", "fi-bcm-formplugin", new Object[0]));
						}
					}

				}
			} else {
				throw new KDBizException(ResManager.loadKDString("\u9009\u4e2d\u8bb0\u5f55\u5df2\u5220\u9664\uff0c\u8bf7\u5237\u65b0", "CheckMainPagePlugin_27", "fi-bcm-formplugin", new Object[0]));
			}
		} else {
			this.getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u8981\u5904\u7406\u7684\u6570\u636e\u3002", "CheckDetailPlugin_22", "fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * Exports the client sheet to an Excel file after confirming that every requested id still
	 * exists; otherwise an error is shown. An exception during export is logged as a failed export
	 * instead of being thrown.
	 */
	private void actionExport() {
		 List<Long> ids = (List) this.getView().getFormShowParameter().getCustomParam("id");
		 DynamicObjectCollection dos = QueryServiceHelper.query( "bcm_checkrecord", "id,number,myentity.name,checktmpl.name, status, diffmode, isautoelim,entity.id,entity.number", new QFilter[]{new QFilter("id", "in", ids)} );
		if (!CollectionUtils.isEmpty(dos) && dos.size() == ids.size()) {

			try {
				Map<String, Object> map2 = new HashMap( 16 );
				map2.put( SpreadProperties.ExportExcelFileMethod.FILENAME.k(), ResManager.loadKDString( "明细对账报告", "CheckDetailPlugin_21", "fi-bcm-formplugin", new Object[0] ) );

				SpreadClientInvoker.invokeExportExcelFileMethod( this.getClientViewProxy(), spreadKey, map2 );
				this.writeLog( ResManager.loadKDString( "导出", "CheckMainPagePlugin_44", "fi-bcm-formplugin", new Object[0] ), ResManager.loadKDString( "导出明细对账报告成功。", "CheckMainPagePlugin_85", "fi-bcm-formplugin", new Object[0] ) );
			} catch (Exception e) {
				this.writeLog( ResManager.loadKDString( "导出", "CheckMainPagePlugin_44", "fi-bcm-formplugin", new Object[0] ), ResManager.loadKDString( "导出明细对账报告失败。", "CheckMainPagePlugin_86", "fi-bcm-formplugin", new Object[0] ) );
				log.error( ThrowableHelper.toString( e ) );
			}
		} else { this.getView().showErrorNotification(ResManager.loadKDString("\u5bf9\u8d26\u8bb0\u5f55\u5df2\u88ab\u5220\u9664\uff0c\u8bf7\u5237\u65b0\u5bf9\u8d26\u7ba1\u7406\u4e3b\u9875\u540e\u91cd\u65b0\u6253\u5f00\u3002", "CheckDetailPlugin_17", "fi-bcm-formplugin", new Object[0])); } 
	}

	/**
	 * Returns the JSON map from the KEY_PERMCLASSORG parameter, or an empty map when it is absent
	 * or empty.
	 */
	private Map<String, String> getAllOrgClassPermMap() {
		String s = (String) this.getView().getFormShowParameter().getCustomParam("KEY_PERMCLASSORG");
		if (StringUtils.isNotEmpty(s)) { return SerializationUtils.fromJsonString(s, Map.class); }
		 return new HashMap();
	}

	/**
	 * Returns the JSON map from the KEY_PERMMAP parameter, or null when it is absent.
	 */
	private Map<String, Integer> getCachePermMap() {
		String permMap = (String) this.getView().getFormShowParameter().getCustomParam("KEY_PERMMAP");
		if (permMap == null) { return null; }
		 return SerializationUtils.fromJsonString(permMap, Map.class);
	}

	/**
	 * Resolves a member's permission. A root user always gets read-write, and a member missing
	 * from the permission map gets no permission. Read-only becomes no permission when the
	 * member's class permission is no permission. Read-write becomes no permission or read-only
	 * when the class permission is no permission or read-only. Example: read-write with a
	 * read-only class gives read-only.
	 */
	private Integer getOrgMemberPerm(String memId) {
		String s = (String) this.getView().getFormShowParameter().getCustomParam("KEY_ISROOT");
		if (Boolean.parseBoolean(s)) { return PermEnum.READWRITE.getValue(); }
		 Map<String, Integer> permMap = this.getCachePermMap();
		Integer permNum = null;
		if (permMap != null) { permNum = permMap.get(memId); }
		if (permNum != null) {
			 Map<String, String> allOrgClassPermMap = this.getAllOrgClassPermMap();
			if (PermEnum.READONLY.getValue() == permNum.intValue() && PermClassEntityHelper.PermClassEnum.NOPERM.getValue().equals(allOrgClassPermMap.get(memId))) { return PermEnum.NOPERM.getValue(); }
			if (PermEnum.READWRITE.getValue() == permNum.intValue()) {
				if (PermClassEntityHelper.PermClassEnum.NOPERM.getValue().equals(allOrgClassPermMap.get(memId))) {
					return PermEnum.NOPERM.getValue();
				} else if (PermClassEntityHelper.PermClassEnum.READONLY.getValue().equals(allOrgClassPermMap.get(memId))) {
					return PermEnum.READONLY.getValue();
				}
			}
			return permNum;
		} else { return PermEnum.NOPERM.getValue(); }
	}

	/**
	 * Reads model, scenario, year and period from the KEY_ custom parameters, which must be
	 * present and parse as longs. It then asks AllInOneUtils for each distinct entity number's
	 * submission state and throws on the first submitted one, naming it with the first name found
	 * for that number.
	 */
	private void checkAllInOneStatus(DynamicObjectCollection dos) {
		 Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		 Long model = Long.valueOf(customParams.get("KEY_MODEL_ID").toString());
		 Long scenario = Long.valueOf(customParams.get("KEY_SCENARIO_ID").toString());
		 Long year = Long.valueOf(customParams.get("KEY_YEAR_ID").toString());
		 Long period = Long.valueOf(customParams.get("KEY_PERIOD_ID").toString());
		 Map<String, String> nameMap = (Map) dos.stream().collect(Collectors.toMap(e -> e.getString("entity.number"), e -> e.getString("entity.name"), (k1, k2) -> {
			return k1;
		}));
		 Map<String, Boolean> orgStatus = AllInOneUtils.isSubmittedBatch(model, (Collection) dos.stream().map(e -> e.getString("entity.number")).collect(Collectors.toSet()), scenario, year, period);
		Iterator<Entry<String, Boolean>> statusIterator = orgStatus.entrySet().iterator();

		while (statusIterator.hasNext()) {
			 Entry<String, Boolean> entry = statusIterator.next();
			if (entry.getValue()) {
				throw new KDBizException(String.format(ResManager.loadKDString("\u5408\u5e76\u8282\u70b9 %1$s %2$S \u667a\u80fd\u5408\u5e76\u9ed8\u8ba4\u5e01\u6d41\u7a0b\u72b6\u6001\u5df2\u63d0\u4ea4\uff0c\u4e0d\u5141\u8bb8\u64cd\u4f5c\u5bf9\u8d26\u5206\u5f55\u6570\u636e\u3002", "CheckMainPagePlugin_80", "fi-bcm-formplugin", new Object[0]), entry.getKey(), nameMap.get(entry.getKey())));
			}
		}

	}

	
}
