/*
 * Shows a pick list of values for a rule-check condition and returns the user's choice to the
 * calling form. When new data is created, the condition passed by the caller decides the rows.
 * They are five fixed arithmetic operators, three or five fixed storage types, or the
 * custom-property value tree queried for a dimension. The row indexes matching the caller's
 * current value are saved as JSON in the page cache, and afterBindData reads them back to
 * preselect rows once the grid is bound. The OK button returns the name and number of the chosen
 * row or rows to the parent and closes the form.
 */
package kd.fi.bcm.formplugin.computing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.RuleCheckConditionEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;

public class BizRuleCheckValuePlugin extends AbstractFormPlugin {

	private static final String CONDITION = "condition";
	private static final String BTN_OK = "btn_ok";
	private static final String NUMBER = "number";
	private static final String NAME = "name";
	private static final String DESCRIPTION = "description";
	private static final String ENTRY_ENTITY = "treeentryentity";

	private static final String DIM_ID = "dimId";
	private static final String VALUE = "value";

	/**
	 * Page-cache key for a JSON list of row indexes to preselect; written at the end of
	 * buildEntryData and read in afterBindData.
	 */
	private static final String SELECT = "selects";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Of the form's controls, only the OK button is registered here, so click only acts on
		// that key.
		this.addClickListeners(BTN_OK);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The caller must pass a condition param, since toString is called on it directly;
		// buildEntryData reads the same param again.
		String condition = getView().getFormShowParameter().getCustomParam(CONDITION).toString();
		this.getModel().setValue(CONDITION, condition);// 根据类型，显示不同的描述和说明
		buildEntryData();
	}

	// 先给分录加数据
	private void buildEntryData() {
		// Rebuilds the entry grid from the show parameters. select holds one row index for
		// single-value lookups, and selects holds several indexes when the caller passes a
		// comma-separated value in multi mode.
		String condition = getView().getFormShowParameter().getCustomParam(CONDITION).toString();
		String entityNum = (String) getView().getFormShowParameter().getCustomParam("entity");
		String value = (String) getView().getFormShowParameter().getCustomParam(VALUE);
		String isMulti = (String) getView().getFormShowParameter().getCustomParam("multi");
		int select = -1;
		List<Integer> selects = new ArrayList<>();

		// Existing rows are cleared first, so the batch-created rows start at index 0 and the loop
		// counter matches each row's index.
		this.getModel().deleteEntryData(ENTRY_ENTITY);
		DynamicObjectCollection entities = this.getModel().getEntryEntity(ENTRY_ENTITY);
		TreeEntryGrid treeEntry = this.getControl(ENTRY_ENTITY);
		int row = 0;
		if (RuleCheckConditionEnum.AGG_ORPT.getVal().equals(condition)) {
			// Operator mode: five flat rows with ids 1 to 5 and pid 0, numbered + - * / ~ in that
			// order.
			row = 5;
			this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, row);
			int in = 0;
			for (DynamicObject entity : entities) {
				entity.set("id", in + 1);
				entity.set("pid", 0);
				switch (in) {
				case 0:
					entity.set("number", "+");
					entity.set(NAME, new LocaleString(ResManager.loadKDString("加", "BizRuleCheckValuePlugin_0", "fi-bcm-formplugin", new Object[0])));
					select = "+".equals(value) ? in : select;
					break;
				case 1:
					entity.set("number", "-");
					entity.set(NAME, new LocaleString(ResManager.loadKDString("减", "BizRuleCheckValuePlugin_1", "fi-bcm-formplugin", new Object[0])));
					break;
				case 2:
					entity.set("number", "*");
					entity.set(NAME, new LocaleString(ResManager.loadKDString("乘", "BizRuleCheckValuePlugin_2", "fi-bcm-formplugin", new Object[0])));
					break;
				case 3:
					entity.set("number", "/");
					entity.set(NAME, new LocaleString(ResManager.loadKDString("除", "BizRuleCheckValuePlugin_3", "fi-bcm-formplugin", new Object[0])));
					break;
				case 4:
					entity.set("number", "~");
					entity.set(NAME, new LocaleString(ResManager.loadKDString("忽略", "BizRuleCheckValuePlugin_4", "fi-bcm-formplugin", new Object[0])));
					break;
				default:
					break;
				}
				// Each row's number is compared with the caller's value, so a value of "*" ends
				// the loop with select = 2.
				if (entity.get(NUMBER).equals(value)) {
					select = in;
				}
				in++;
			}
		} else if (RuleCheckConditionEnum.STORAGE_TYPE.getVal().equals(condition)) {

			// Scenario member trees get three storage types (label, storage, unshare); other
			// dimensions get all five, adding share and dynamic.
			row = SysDimensionEnum.Scenario.getMemberTreemodel().equals(entityNum) ? 3 : 5;
			this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, row);
			int in = 0;
			for (DynamicObject entity : entities) {
				if (SysDimensionEnum.Scenario.getMemberTreemodel().equals(entityNum) && in > 2) {
					break;
				}

				// Ids count from 1 with pid 0, so every storage row sits at the top level like the
				// operator rows.
				entity.set("id", in + 1);
				entity.set("pid", 0);
				switch (in) {
				case 0:
					entity.set("number", "LABEL");
					entity.set(NAME, new LocaleString(ResManager.loadKDString("标签", "BizRuleCheckValuePlugin_5", "fi-bcm-formplugin", new Object[0])));
					break;
				case 1:
					entity.set("number", "STORAGE");
					entity.set(NAME, new LocaleString(ResManager.loadKDString("存储", "BizRuleCheckValuePlugin_6", "fi-bcm-formplugin", new Object[0])));
					break;
				case 2:
					entity.set("number", "UNSHARE");
					entity.set(NAME, new LocaleString(ResManager.loadKDString("不共享", "BizRuleCheckValuePlugin_7", "fi-bcm-formplugin", new Object[0])));
					break;
				case 3:
					entity.set("number", "SHARE");
					entity.set(NAME, new LocaleString(ResManager.loadKDString("共享", "BizRuleCheckValuePlugin_8", "fi-bcm-formplugin", new Object[0])));
					break;
				case 4:
					entity.set("number", "DYNAMIC");
					entity.set(NAME, new LocaleString(ResManager.loadKDString("动态计算", "BizRuleCheckValuePlugin_9", "fi-bcm-formplugin", new Object[0])));
					break;
				default:
					break;
				}
				if (entity.get(NUMBER).equals(value)) {
					select = in;
				}
				in++;
			}
		} else {

			// In multi mode the value is split on commas, so "A,B" gives {A, B} and every row
			// whose number is in the set is collected.
			Set<String> numSet = new HashSet<>();
			if(StringUtils.isNotEmpty(isMulti)) {
				String[] split = value.split(",");
				numSet.addAll(Arrays.asList(split));
			}	
			
			// 创建成员表
			List<Long> propertyIds = new ArrayList<Long>();
			String selectFields = "id";
			QFilter dimensionFilter = new QFilter("dimension", "=", this.getView().getFormShowParameter().getCustomParam(DIM_ID));
			QFilter[] filters;
			// When the properties param is literally "properties", all defined properties of the
			// dimension are used; otherwise only the one whose number equals that param.
			if ("properties".equals(getView().getFormShowParameter().getCustomParam("properties"))) {
				// 自定义属性
				filters = new QFilter[] { dimensionFilter };
			} else {
				filters = new QFilter[] { dimensionFilter, new QFilter("number", "=", getView().getFormShowParameter().getCustomParam("properties")) };
			}
			DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), "bcm_definedproperty", selectFields, filters, null);
			dcs.forEach(dc -> {
				propertyIds.add(dc.getLong("id"));
			});

			// 动态创建成员记录
			if (propertyIds.size() > 0) {
				String selectMemberFields = "id,id as pkid,number,name,parentid,parentid as parent,dseq";
				// Values of all matched properties are read, with id and parentid also returned
				// under the aliases pkid and parent for the tree fill.
				DynamicObjectCollection members = QueryServiceHelper.query("bcm_definedpropertyvalue", selectMemberFields, new QFilter("propertyid", "in", propertyIds).toArray());
				if (members.size() > 0) {
					List<String> properties = new ArrayList<String>();
					properties.add(NUMBER);
					properties.add(NAME);
					properties.add("pkid");
					TreeEntryEntityUtil.fillMultiRootProperties(this.getModel(), members, properties);
					// The view is refreshed and the tree expanded before the rows are scanned for
					// the caller's value.
					getView().updateView();
					treeEntry.setCollapse(false);
					this.getModel().getEntryEntity(ENTRY_ENTITY);
					int index = 0;
					for (DynamicObject entity : entities) {
						// With a multi set, every matching row index is kept; otherwise the scan
						// stops at the first row whose number equals the value.
						if (numSet.size() > 0) {
							if (numSet.contains(entity.get(NUMBER))) {
								selects.add(index);
							}
						} else {
							if (entity.get(NUMBER).equals(value)) {
								select = index;
								break;
							}
						}
						index++;
					}
				}
			}
		}

		// Both writes use the same cache key, so multi indexes replace a single index. Nothing is
		// cached when no row matches, which keeps the list read in afterBindData non-empty.
		if (select > -1) {
			getPageCache().put(SELECT, ObjectSerialUtil.toJson(Collections.singletonList((select))));
		}
		if (selects.size() > 0) {
			getPageCache().put(SELECT, ObjectSerialUtil.toJson(selects));
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();

		if (BTN_OK.equals(key)) {
			// The form id decides the return shape. bcm_checkvalue_multi returns a list of
			// name/number maps for all selected rows, and bcm_checkvalue returns one map for the
			// current row.
			String formId = this.getView().getFormShowParameter().getFormId();
			if (formId.equals("bcm_checkvalue_multi")) {
				TreeEntryGrid control = (TreeEntryGrid) this.getControl(ENTRY_ENTITY);
				int[] selectRows = control.getSelectRows();
				List<Map<String, String>> list = new ArrayList<>(selectRows.length);
				for (int row : selectRows) {
					// Row 0 is refused with a tip and the form stays open. A selection such as
					// rows 0 and 3 is rejected as a whole, and nothing is returned.
					if (row == 0) {
						getView().showTipNotification(
								ResManager.loadKDString("自定义属性值不能为根节点。", "BizRuleCheckValuePlugin_10", "fi-bcm-formplugin", new Object[0]));
						return;
					}
					Map<String, String> map = new HashMap<String, String>(2);
					map.put(NAME, this.getModel().getValue(NAME, row).toString());
					map.put(NUMBER, this.getModel().getValue(NUMBER, row).toString());
					list.add(map);
				}
				this.getView().returnDataToParent(list);
			} else if (formId.equals("bcm_checkvalue")) {
				// Single mode uses the current row rather than the selection set.
				int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
				if (rowIndex == 0) {
					getView().showTipNotification(
							ResManager.loadKDString("自定义属性值不能为根节点。", "BizRuleCheckValuePlugin_10", "fi-bcm-formplugin", new Object[0]));
					return;
				} else if (rowIndex >= 0) {
					Map<String, String> map = new HashMap<String, String>(2);
					map.put(NAME, this.getModel().getValue(NAME, rowIndex).toString());
					map.put(NUMBER, this.getModel().getValue(NUMBER, rowIndex).toString());
					this.getView().returnDataToParent(map);
				}
			}
			this.getView().close();
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Runs after the grid is bound, so the rows built in buildEntryData exist when they are
		// selected.
		if (this.getPageCache().get(SELECT) != null) {
			TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl(ENTRY_ENTITY);
			// The cached JSON list is copied into an int array, and its first index also becomes
			// the focused row.
			List<Integer> selects = (List<Integer>) ObjectSerialUtil.parseObject(this.getPageCache().get(SELECT), List.class);
			int[] rows = new int[selects.size()];
			for (int i = 0; i < selects.size(); i++) {
				rows[i] = selects.get(i);
			}
			treeEntry.selectRows(rows, rows[0]);
		}
	}

}
