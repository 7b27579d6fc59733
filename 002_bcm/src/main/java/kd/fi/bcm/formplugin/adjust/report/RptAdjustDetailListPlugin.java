/*
 * Turns the adjustment-bill list into a detail list with one row per adjustment data entry.
 * initialize binds the list control to the bcm_rptadjust_dt form. beforeCreateListColumns keeps
 * the sequence column visible. afterCreateNewData copies the opening parameters into the filter
 * fields and picks the display mode. That mode is kept in the page cache as "display_flag", set by
 * setDisplay_Flag or itemclickEvent, and must be set before the list refreshes, because
 * beforePackageData reads it to decide whether linked entries are loaded.
 */
package kd.fi.bcm.formplugin.adjust.report;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 调整单-明细列表
 *
 */
public class RptAdjustDetailListPlugin extends RptAdjustdListPlugin {


	@Override
	public void initialize() {
		super.initialize();
		BillList billList = (BillList) this.getView().getControl("billlistap");
		billList.addCreateListColumnsListener(this::beforeCreateListColumns);
		if (billList != null) {
			billList.setBillFormId("bcm_rptadjust_dt");
		}
	}

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs e) {
		// Runs while the "isnewopen" parameter is still present, so the first build after opening
		// only shows a tip.
		rebuildUserConfig("bcm_rptadjust_dt");
		// Once this removal is cached, any later rebuild on the bcm_rptadjust_list_dt form that
		// finds the column hidden throws instead of showing a tip.
		this.getView().getFormShowParameter().getCustomParams().remove("isnewopen");
		this.getView().cacheFormShowParameter();
		super.beforeCreateListColumns(e);
		BillList billList = (BillList) this.getView().getControl("billlistap");
		billList.getView();

	}

	/**
	 * 序号列被用户隐藏时，恢复其显示并保存用户列表设置
	 *
	 */
	public void rebuildUserConfig(String entityForm) {
		// Reads the user's saved column layout for the form, a JSON array of column entries that
		// each carry listFieldKey and visible.
		String setting = UserConfigServiceHelper.getSetting(Long.parseLong(RequestContext.get().getUserId()),entityForm);
		if (!StringUtils.isEmpty(setting)) {
			JSONArray array  = JSONObject.parseArray(setting);
			for (Object o : array) {
				// Only the "dseq" column marked visible = 0 is switched back on, to 63, and the
				// layout is saved before any exception is thrown, so the restore survives the
				// error.
				if ("dseq".equals(((JSONObject) o).getString("listFieldKey")) && ((JSONObject) o).getInteger("visible") == 0){
					((JSONObject) o).put("visible", 63);
					UserConfigServiceHelper.setSetting(Long.parseLong(RequestContext.get().getUserId()),entityForm,array.toJSONString());
					if (this.getView().getFormShowParameter().getFormId().equals("bcm_rptadjust_list_dt")) {
						if (this.getView().getFormShowParameter().getCustomParam("isnewopen") == null) {
							throw new KDBizException(ResManager.loadKDString("请不要隐藏详细分列第一列：序号。", "RptAdjustDetailListPlugin_0", "fi-bcm-formplugin", new Object[0]));
						}
					}
					getView().showTipNotification(ResManager.loadKDString("请不要隐藏详细分列第一列：序号。", "RptAdjustDetailListPlugin_0", "fi-bcm-formplugin", new Object[0]));
				}
			}
			// Writes the layout back again after the loop, even when no column was changed.
			UserConfigServiceHelper.setSetting(Long.parseLong(RequestContext.get().getUserId()), entityForm, array.toJSONString());
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
		String key = (String) map.get("key");
		this.setDisplay_Flag(key);
		// A parameter passed as an Integer is treated as "no value" (0). For example, orgId = 0
		// skips the caching below, while a Long 123 stores "123" as selectedNodeId.
		long orgId = map.get("orgId") instanceof Integer ? 0 : (Long)map.get("orgId");
		if (orgId != 0L) {
			this.getPageCache().put("selectedNodeId", String.valueOf(orgId));
			this.getView().getFormShowParameter().setCustomParam("selectedOrgid", String.valueOf(orgId));
		}
		// Unlike the other ids, the model id is cast straight to Long, so the caller must pass it
		// as a Long.
		long modelId = (Long) map.get("KEY_MODEL_ID");
		long cslschemeId = map.get("cslscheme") instanceof Integer ? 0 : (Long)map.get("cslscheme");
		long scenarioId = map.get("scenario") instanceof Integer ? 0 : (Long)map.get("scenario");
		long yearId = map.get("year") instanceof Integer ? 0 : (Long)map.get("year");
		long periodId = map.get("period") instanceof Integer ? 0 : (Long)map.get("period");
		getModel().setValue("model", modelId);
		getModel().setValue("cslscheme", cslschemeId);
		getModel().setValue("scenario", scenarioId);
		getModel().setValue("year", yearId);
		getModel().setValue("period", periodId);
		setIsInitF7BySelected(false);
		refreshBillByUserSelect(dimKeys, false);
		initCslschemeValue(String.valueOf(this.getModelId()), false);
		// Reads the value set above or one the caller supplied. When it is present, the cslscheme
		// set earlier is replaced by the scheme of that entity in bcm_entitymembertree.
		String selectedOrgid = getFormCustomParam("selectedOrgid");
		if (!StringUtil.isEmptyString(selectedOrgid)) {
			this.getPageCache().put("selectedNodeId", selectedOrgid);
			this.getModel().setValue("cslscheme", QueryServiceHelper
					.queryOne("bcm_entitymembertree", "cslscheme", new QFilter[] {new QFilter("id", "=", LongUtil.toLong(selectedOrgid))}).get("cslscheme"));
			UserSelectServiceHelper.setEntity(this.getUserId(), this.getModelId(), selectedOrgid);
		}
		super.afterCreateNewData(e);
		try {
			// Any exception while toggling columns is swallowed, so the form still opens.
			// mycompany is first shown and then reset by whether the model has that dimension.
			this.getView().setVisible(true, new String[] {"dseq","sumary", "org", "account", "changetype", "mycompany", "icorg",  "debit", "credit", "extendfrom"});
			this.getView().setVisible(false, new String[] {"allshareorg"});
			this.getView().setVisible(DimensionServiceHelper.existsMyCompanyDim(this.getModelId()), new String[] {"mycompany"});
			this.getView().setVisible(DimensionServiceHelper.existsMGMultiGAAPDim(this.getModelId()), new String[] {"multigaap"});
			this.getView().updateView("billlistap");
		} catch (Exception e2) {
		}
		// Refreshes the list in the mode named by the opening key. A key other than the two detail
		// buttons only leaves the earlier flag in place.
		itemclickEvent(key);

	}


	@Override
	public void itemClick(ItemClickEvent evt) {

		String itemKey = evt.getItemKey();

		// 明细式按钮单独处理，其余交给父类
		if ("btn_detailed".equals(itemKey) || "btn_detail_link".equals(itemKey)) {
			itemclickEvent(itemKey);
		} else {
			super.itemClick(evt);
		}
	}

	/**
	 * 明细式按钮点击事件
	 */
	public void  itemclickEvent(String itemKey) {

		switch (itemKey) {
			case "btn_detailed":
				// 明细式
				this.getPageCache().put("display_flag", "detail");
				// The flag is stored before refreshBillList, so beforePackageData filters with the
				// new mode.
				this.refreshBillList();
				setDataHandleName(ResManager.loadKDString("明细式", "RptAdjustDetailListPlugin_1", "fi-bcm-formplugin", new Object[0]));
				break;
			case "btn_detail_link":
				// 明细式（含联动）
				this.getPageCache().put("display_flag", "detail_link");
				this.refreshBillList();
				setDataHandleName(ResManager.loadKDString("明细式（含联动）", "RptAdjustDetailListPlugin_2", "fi-bcm-formplugin", new Object[0]));
				break;
		}

	}

	/**
	 * 按打开参数设置显示方式
	 */
	public void setDisplay_Flag(String key) {

		// Only stores the flag and does not refresh the list; afterCreateNewData calls it before
		// the list loads.
		switch (key) {
			case "btn_detailed":
				this.getPageCache().put("display_flag", "detail");
				break;
			case "btn_detail_link":
				this.getPageCache().put("display_flag", "detail_link");
				break;
		}

	}

	@Override
	public void beforePackageData(BeforePackageDataEvent e) {
		super.beforePackageData(e);
		// Expands rows only when the page entity carries the adjustdata.id property. Otherwise the
		// page is left as the parent built it.
		if (e.getPageData().size() > 0 && e.getPageData().get(0).getDataEntityType().getProperties().containsKey("adjustdata.id")) {
			Set<Long> adjustIds = e.getPageData().stream().map(pageDatum -> pageDatum.getLong("id")).collect(Collectors.toSet());
			// 查询单据的明细数据
			QFBuilder adjustDataQF = new QFBuilder("model", "=", getModelId());
			adjustDataQF.add("adjust", "in", adjustIds);
			// Only default-currency entries are loaded.
			adjustDataQF.and(new QFilter("isdefaultcurrency", "=", "1"));
			if (!"detail_link".equals(getPageCache().get("display_flag"))) {
				// The plain "detail" mode drops entries whose entrysource is 2, 4 or 6. Only
				// "detail_link" keeps them.
				adjustDataQF.add("entrysource", "not in", new String[]{"2", "4", "6"});
			}
			String queryFields = String.join(",", EntityMetadataCache.getDataEntityType("bcm_rptadjustdata").getAllFields().keySet());
			EntityMetadataCache.getDataEntityType("bcm_rptadjustdata").getProperties();
			// Loads every field of the detail entity and groups the entries by their bill id, for
			// lookup per bill in the loop below.
			Map<Long, List<DynamicObject>> data = Arrays.stream(
					BusinessDataServiceHelper.load("bcm_rptadjustdata", queryFields, adjustDataQF.toArray())).collect(Collectors.groupingBy(adjustDatum -> adjustDatum.getLong("adjust.id")));
			DynamicObjectCollection doccopy = new DynamicObjectCollection();
			SchemeContext sctx = new SchemeContext(this.getModelId());
			Map<String, Set<Long>> permMap = Maps.newHashMap();
			boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(getModelId());
			// For users whose model is not in the limited model list, it maps each dimension's
			// mapped field name to the member ids the user has no permission for. Otherwise the
			// map stays empty and every entry counts as permitted.
			if (!modelManage) {
				sctx.getDimensions().forEach(dim -> permMap.put(dim.getFieldmapped(),
						MemberPermHelper.getNoPermissionIds(dim.getMembermodel(), dim.getId(), getModelId())));
			}
			//预取场景的默认折算规则
			QFilter modelFilter = new QFilter("model", "=", this.getModelId());
			DynamicObject scene =(DynamicObject) this.getValue("scenario");
			QFilter scenarioFilter = new QFilter("number", "=", scene == null ? null : scene.getString("number"));
			QueryServiceHelper.query("bcm_scenemembertree", "scaleentry.currency.number as currencynum,scaleentry.scale as scale",
					new QFilter[] {modelFilter , scenarioFilter});

			// The page is rebuilt from clones, so a bill with no matching entries disappears from
			// the list instead of showing an empty row.
			for (DynamicObject adjustBill : e.getPageData()) {
				List<DynamicObject> adjustDatas = data.get(adjustBill.getLong("id"));
				if (adjustDatas == null || adjustDatas.isEmpty()) {
					continue;
				}
				for (DynamicObject adjustData : adjustDatas) {
					boolean hasPerm = true;
					if (needChangePerm(permMap, adjustData)) {
						hasPerm = false;
					}
					// 映射字段到单据字段
					DynamicObject objectcopy = (DynamicObject) OrmUtils.clone(adjustBill, false, false);
					objectcopy.set("adjustdata.id", adjustData.get("id").toString());
					objectcopy.set("adjustdata.dseq", adjustData.get("dseq").toString());
					if (isContainField("adjustdata.debit")) {
						// BigDecimal.equals also compares scale, so only a zero held at scale 10
						// is blanked. For example, 0E-10 shows empty, while 150.5000000000 is
						// shown. Without permission the amount is always blanked.
						if (hasPerm && !BigDecimal.ZERO.setScale(10).equals(adjustData.getBigDecimal("debit"))) {
							objectcopy.set("adjustdata.debit", adjustData.getBigDecimal("debit"));
						} else {
							objectcopy.set("adjustdata.debit", null);
						}
					}
					if (isContainField("adjustdata.credit")) {
						if (hasPerm && !BigDecimal.ZERO.setScale(10).equals(adjustData.getBigDecimal("credit"))) {
							objectcopy.set("adjustdata.credit", adjustData.getBigDecimal("credit"));
						} else {
							objectcopy.set("adjustdata.credit", null);
						}
					}
					if (isContainField("adjustdata.sumary")) {
						objectcopy.set("adjustdata.sumary", hasPerm ? adjustData.get("description") : null);
					}
					// The merge column is filled only for processes that OrgRelaProcessMembPool
					// recognises. When the entry has no merge member, the bill's entity is shown
					// instead.
					if (isContainField("adjustdata.merge") && OrgRelaProcessMembPool.isRelaProcess(adjustData.getString("process.number"))) {
						if(adjustData.get("merge.name") == null) {
							objectcopy.set("adjustdata.merge", superDimShowValue(adjustData.get("adjust.entity")));
						}
						else {
							objectcopy.set("adjustdata.merge", superDimShowValue(adjustData.get("merge")));
						}
					}
					if (isContainField("adjustdata.org")) {
						objectcopy.set("adjustdata.org", superDimShowValue(adjustData.get("entity")));
					}
					if (isContainField("adjustdata.account")) {
						objectcopy.set("adjustdata.account", superDimShowValue(adjustData.get("account")));
					}
					// The change-type column is filled only when the model defines that dimension,
					// even if the list has the field.
					if (MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(getModelId()))
							&& this.isContainField("adjustdata.changetype")) {
						objectcopy.set("adjustdata.changetype", superDimShowValue(adjustData.get("changetype")));
					}
					if (isContainField("adjustdata.mycompany")) {
						objectcopy.set("adjustdata.mycompany", superDimShowValue(adjustData.get("mycompany")));
					}
					if (isContainField("adjustdata.dim1")) {
						objectcopy.set("adjustdata.dim1", superDimShowValue(adjustData.get("dim1")));
					}
					if (isContainField("adjustdata.dim2")) {
						objectcopy.set("adjustdata.dim2", superDimShowValue(adjustData.get("dim2")));
					}
					if (isContainField("adjustdata.dim3")) {
						objectcopy.set("adjustdata.dim3", superDimShowValue(adjustData.get("dim3")));
					}
					if (isContainField("adjustdata.dim4")) {
						objectcopy.set("adjustdata.dim4", superDimShowValue(adjustData.get("dim4")));
					}
					if (isContainField("adjustdata.dim5")) {
						objectcopy.set("adjustdata.dim5", superDimShowValue(adjustData.get("dim5")));
					}
					if (isContainField("adjustdata.dim6")) {
						objectcopy.set("adjustdata.dim6", superDimShowValue(adjustData.get("dim6")));
					}
					if (isContainField("adjustdata.icorg")) {
						objectcopy.set("adjustdata.icorg", superDimShowValue(adjustData.get("internalcompany")));
					}
					if (isContainField("adjustdata.multigaap")) {
						objectcopy.set("adjustdata.multigaap", superDimShowValue(adjustData.get("multigaap")));
					}
					doccopy.add(objectcopy);
				}
			}
			// Replaces the page contents in place, so the list renders the expanded rows instead
			// of the bills.
			e.getPageData().clear();
			e.getPageData().addAll(doccopy);
		}

	}



	//是否需要改写权限 true=需要，否则不要
	private boolean needChangePerm(Map<String, Set<Long>> permMap, DynamicObject adjustData) {
		for (Map.Entry<String, Set<Long>> entry : permMap.entrySet()) {
			// Converts the entry's member for the mapped field name into an id that can be
			// compared with the no-permission set.
			long id = AdjustmentServiceHelper.transformDimid(adjustData, entry.getKey());
			if (entry.getValue() != null && entry.getValue().contains(id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Formats a member as "number | name", for example "A01 | Sales". Any value that is not a
	 * DynamicObject, including null, gives null, which leaves the cell empty.
	 */
	private String superDimShowValue(Object dimMem) {
		if (dimMem instanceof DynamicObject) {
			DynamicObject dim = (DynamicObject) dimMem;
			return String.format("%s | %s", dim.getString("number"), dim.getString("name"));
		}
		return null;
	}


}
