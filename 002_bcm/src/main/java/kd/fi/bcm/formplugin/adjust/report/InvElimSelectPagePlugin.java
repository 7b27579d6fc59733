/*
 * Shows a picker of completed investment elimination templates for one model and scenario, next to
 * a currency field, and hands the chosen template ids and currency back to the form that opened
 * it. afterCreateNewData reads the model, scenario, org, year, period and templateIds custom
 * parameters. It defaults the currency to the org's currency and loads one grid row per template.
 * afterBindData then preselects rows, and itemClick on btn_ok validates the choice and returns it
 * before closing.
 */
package kd.fi.bcm.formplugin.adjust.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.OrgCurrencyServiceHelper;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * 投资抵销模板选择
 */
public class InvElimSelectPagePlugin extends AbstractBaseFormPlugin {

		@Override
		public void initialize() {
				// Registers the currency field as a single-member picker that is limited to leaf
				// members.
				Map<String,SingleF7TypeEnum> map = new HashMap<>(16);
			  asMapF7toType(Collections.singletonList("currency"),SingleF7TypeEnum.LEAF,map);
				this.initSingleMemberF7(map);
		}

		@Override
		public void registerListener(EventObject eventObject) {
				super.registerListener(eventObject);
				addItemClickListeners("toolbarap");
		}

		@Override
		public void afterCreateNewData(EventObject e) {
				super.afterCreateNewData(e);
				FormShowParameter formShowParameter = this.getView().getFormShowParameter();
				Long modelId = (Long)formShowParameter.getCustomParam("model");
				// The model id is stored in the page cache as text under KEY_MODEL_ID, so a
				// missing model parameter is stored as the string "null".
				this.getPageCache().put("KEY_MODEL_ID", "" + modelId);
				Long scenarioId = (Long)formShowParameter.getCustomParam("scenario");
				Long orgId = (Long)formShowParameter.getCustomParam("orgId");
				Long yearId = (Long)formShowParameter.getCustomParam("yearId");
				Long periodId = (Long)formShowParameter.getCustomParam("periodId");
				// Defaults the currency to the org's currency for the given year and period. The
				// field stays empty if the helper returns null.
				DynamicObject cur = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(orgId, yearId, periodId);
				IDataModel model = getModel();
				if (cur != null) model.setValue("currency", cur.getLong("id"));
				List<Long> templateIds = (List<Long>)formShowParameter.getCustomParam("templateIds");
				// Rows are loaded only when model, scenario and templateIds are all present. The
				// query filters by model, scenario and billstatus C, not by the passed ids, so
				// here templateIds only gates loading; it drives preselection later.
				if (modelId != null && scenarioId != null && templateIds != null) {
						QFilter filter = QFilter.of("model = ? and scenario = ? and billstatus = ?", modelId, scenarioId, "C");
						DynamicObjectCollection query = QueryServiceHelper.query("bcm_invelimtemplate", "id, name, billno, invrelatype", filter.toArray());
						if (query.size() > 0) {
								// Creates all rows in one batch and then fills them by index, so
								// grid row i mirrors query row i.
								model.batchCreateNewEntryRow("entryentity", query.size());
								for (int i = 0; i < query.size(); i++) {
										DynamicObject t = query.get(i);
										model.setValue("id", t.getLong("id"), i);
										model.setValue("name", t.getString("name"), i);
										model.setValue("billno", t.getString("billno"), i);
										model.setValue("invrelatype", t.getString("invrelatype"), i);
								}
						}
				}
		}

		@Override
		public void afterBindData(EventObject e) {
				FormShowParameter formShowParameter = this.getView().getFormShowParameter();
				List<Long> templateIds = (List<Long>) formShowParameter.getCustomParam("templateIds");
				// With template ids, only rows whose id is in the list are selected, and focus
				// goes to the first match; otherwise every row is selected. Example: ids [5,9]
				// against rows with ids 9, 3, 5 selects rows 0 and 2.
				if (templateIds != null && !templateIds.isEmpty()) {
						IDataModel model = this.getModel();
						int rowCount = model.getEntryRowCount("entryentity");
						EntryGrid entity = getControl("entryentity");
						int[] indexs = new int[templateIds.size()];
						int index = 0;
						for (int i = 0; i < rowCount; i++) {
								if (templateIds.contains(model.getValue("id", i))) {
										indexs[index++]=i;
								}
						}
						// Trims the index array to the matches found. Nothing is selected when no
						// row matched.
						if (index > 0) entity.selectRows(Arrays.copyOf(indexs, index), indexs[0]);
				} else {
						int rowCount = this.getModel().getEntryRowCount("entryentity");
						EntryGrid entity = getControl("entryentity");
						int[] indexs = new int[rowCount];
						for (int i = 0; i < rowCount; i++) indexs[i] = i;
						if (rowCount > 0) entity.selectRows(indexs, indexs[0]);
				}
		}

		@Override
		public void itemClick(ItemClickEvent evt) {
				super.itemClick(evt);
				String itemKey = evt.getItemKey();
				// Any other toolbar item skips this block and just closes the form without
				// returning data.
				if ("btn_ok".equals(itemKey)) {
						EntryGrid entity = getControl("entryentity");
						int[] selectRows = entity.getSelectRows();
						int rowCount = selectRows.length;
						// Both validation checks return early and leave the form open, so the user
						// can correct the selection.
						if (rowCount <= 0) {
								this.getView().showTipNotification(ResManager.loadKDString("请选择模板", "InvElimSelectPagePlugin_0", "fi-bcm-formplugin", new Object[0]));
								return ;
						}

						final IDataModel model = this.getModel();
						Object currency = model.getValue("currency");
						if (currency == null) {
								this.getView().showTipNotification(ResManager.loadKDString("请选择币别", "InvElimSelectPagePlugin_1", "fi-bcm-formplugin", new Object[0]));
								return ;
						}
						// Collects the template id of each selected row, in selection order.
						final List<Long> tempIds = new ArrayList<>(selectRows.length);
						for (int rowIndex : selectRows) {
								tempIds.add((Long) model.getValue("id", rowIndex));
						}
						final Map<String, Object> returnData = new HashMap<>(16);
						returnData.put("tempIds", tempIds);
						// The parent receives the currency as both its id and its number, read
						// from the selected currency member object.
						returnData.put("currency", ((DynamicObject) currency).getLong("id"));
						returnData.put("currencyNumb", ((DynamicObject) currency).getString("number"));
						getView().returnDataToParent(returnData);
				}
				// Reached by btn_ok after a successful return, and by every other toolbar item.
				this.getView().close();
		}

}
