package kd.fi.bcm.formplugin.report;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.PeriodSettingHelper;
import kd.fi.bcm.business.util.ModelUtil;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;

public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList {
	private static final String model = "model";
	private static final String scenario = "scenario";
	private static final String year = "year";
	private static final String period = "period";
	private boolean withoutOrgTree = false;


	private void checkMergeECFlowstatusOfOrg(long modelId, DynamicObject orgDy, DynamicObject sceneDy, DynamicObject yearDy, DynamicObject periodDy, DynamicObject cyDy) {
		// All four members are required before the merge-flow lookup runs.
		if (sceneDy == null || yearDy == null || periodDy == null || cyDy == null) {
			throw new KDBizException(ResManager.loadKDString("情景,财年,期间,币别为必选", "ReportListPlugin_87", "fi-bcm-formplugin", new Object[0]));
		}
		Pair<Long, String> entityPair = Pair.onePair(orgDy.getLong("id"), orgDy.getString("number"));
		Pair<Long, String> scene = Pair.onePair(sceneDy.getLong("id"), sceneDy.getString("number"));
		Pair<Long, String> periodPair = Pair.onePair(periodDy.getLong("id"), periodDy.getString("number"));
		Pair<Long, String> yearPair = Pair.onePair(yearDy.getLong("id"), yearDy.getString("number"));

		// Only this one org is queried, so any returned id means it is blocked for import.
		Set<Long> orgSet = IntegrationUtil.getMergeECFlowstatusOfOrgs(modelId, scene.p1, yearPair.p1, periodPair.p1, new Long[]{entityPair.p1});
		if (orgSet.size() > 0) {
			throw new KDBizException(ResManager.loadKDString("当前组织报表的智能合并默认币流程已提升、已提交或已归档，不能执行导入。", "ReportListPlugin_22", "fi-bcm-formplugin", new Object[0]));
		}
	}


	/**
	 * Users whose limited model list contains this model skip the per-org check. Everyone else
	 * needs write permission on the org in the model's entity dimension.
	 */
	private void checkOrgMemberPerm(Long modelId, Long orgId) {
		Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
		if (modelIds.contains(modelId)) {
			return;
		}
		long orgDimId = DimensionServiceHelper.getIdByNum("bcm_dimension", modelId, DimEntityNumEnum.ENTITY.getNumber());
		Set<Long> writePermissionIds = MemberPermHelper.getWritePermissionIds("bcm_entitymembertree", orgDimId, modelId);
		if (!writePermissionIds.contains(orgId)) {
			throw new KDBizException(ResManager.loadKDString("当前用户无此组织数据写入权限，不能执行导入。", "ReportListPlugin_23", "fi-bcm-formplugin", new Object[0]));
		}
	}


	private void handlePeriodManager(DynamicObject modelDy, DynamicObject orgDy, DynamicObject sceneDy, DynamicObject yearDy, DynamicObject periodDy) {
		// The period status check runs only when model parameter CM012 is on. It uses the org
		// number but the scene, year and period ids.
		boolean periodManage = ConfigServiceHelper.getBoolParam(modelDy.getLong("id"), "CM012");
		if (periodManage) {
			Pair<Long, String> entityPair = Pair.onePair(orgDy.getLong("id"), orgDy.getString("number"));
			Pair<Long, String> scene = Pair.onePair(sceneDy.getLong("id"), sceneDy.getString("number"));
			Pair<Long, String> periodPair = Pair.onePair(periodDy.getLong("id"), periodDy.getString("number"));
			Pair<Long, String> yearPair = Pair.onePair(yearDy.getLong("id"), yearDy.getString("number"));
			boolean dataStatus = PeriodSettingHelper.checkPeriodStatus(modelDy.getLong("id"), entityPair.p2, scene.p1, yearPair.p1, periodPair.p1, "datastatus");
			if (!dataStatus) {
				throw new KDBizException(ResManager.loadKDString("当前组织数据期间未开启或已关闭，无法进行操作。", "ReportListPlugin_24", "fi-bcm-formplugin", new Object[0]));
			}
		}
	}


	@Override
	public Set<Long> unionPermEntityIds() {
		// The result holds at most the one entity node selected in the tree, and is empty when
		// none is selected.
		String entityId = (String) getPageCache().get("entityselectedNodeId");
		if (StringUtils.isEmpty(entityId)) {
			return Collections.emptySet();
		}
		Set<Long> entityIds = new HashSet<>(1);
		entityIds.add(Long.valueOf(entityId));
		return entityIds;
	}


	private void openMultiPeriodReport() {
		if (!checkSelected()) {
			return;
		}
		BasedataEditSingleMemberF7 periodF7 = (BasedataEditSingleMemberF7) getControl("period");
		List<QFilter> qFilters = null;
		// The scenario on the period F7's own model wins, and the form's scenario is the fallback.
		DynamicObject scenarioDy = (DynamicObject) periodF7.getModel().getValue(scenario);
		if (scenarioDy == null) {
			scenarioDy = (DynamicObject) getValue(scenario);
		}
		QFilter filter = DimensionServiceHelper.getFilter(getModelId(), scenarioDy.getLong("id"));
		Set<Long> noPermIds = MemberPermHelper.getNoPermMembers("bcm_periodmembertree", Long.valueOf(getModelId()));
		// A null filter means the scenario has no applicable periods set, so only a tip is shown.
		// Otherwise periods the user lacks permission on are excluded and the current period is
		// preselected.
		if (filter != null) {
			qFilters = new ArrayList<>(10);
			qFilters.add(filter);
			qFilters.add(new QFilter("id", "not in", noPermIds));
			IDataEntityType complexType = ((BasedataProp) periodF7.getProperty()).getComplexType();
			ListShowParameter para = ShowFormHelper.createShowListForm(complexType.getName(), true);
			DynamicObject period = (DynamicObject) getModel().getValue("period");
			para.setSelectedRow(period.get("id"));
			if (qFilters != null && qFilters.size() > 0) {
				para.setListFilterParameter(new ListFilterParameter(qFilters, null));
			}
			para.setHasRight(true);
			para.getOpenStyle().setShowType(ShowType.Modal);
			para.setCloseCallBack(new CloseCallBack(this, "openMultiPeriodReport"));
			getView().showForm((FormShowParameter) para);
		} else {
			getView().showTipNotification(ResManager.loadKDString("请设置情景适用期间。", "ReportListPlugin_17", "fi-bcm-formplugin", new Object[0]));
		}
	}


	private void openOlapDataImportDataPage() {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bcm_dataimport");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		getView().showForm(showParameter);
	}


	public void showMultiBatchExportView(String key) {
		DynamicObject sceneDy = (DynamicObject) getModel().getValue(scenario);
		DynamicObject yearDy = (DynamicObject) getModel().getValue(year);
		DynamicObject periodDy = (DynamicObject) getModel().getValue(period);
		DynamicObject cyDy = (DynamicObject) getModel().getValue("currency");
		if (sceneDy == null) {
			throw new KDBizException(ResManager.loadKDString("请选择情景", "ReportListPlugin_20", "fi-bcm-formplugin", new Object[0]));
		}
		FormShowParameter fm = new FormShowParameter();
		fm.setParentFormId(getView().getFormShowParameter().getFormId());
		// Only "btn_batchprint" opens the print form; every other key opens the export form.
		if ("btn_batchprint".equals(key)) {
			fm.setFormId("bcm_reportlistmultiprint");
		} else {
			fm.setFormId("bcm_reportlistmultiexport");
		}
		fm.setCustomParam("KEY_MODEL_ID", Long.valueOf(getModelId()));
		fm.setCustomParam(scenario, Long.valueOf(sceneDy.getLong("id")));
		// Only the scenario is mandatory. A missing year, period or currency is passed as 0.
		fm.setCustomParam(year, Long.valueOf((yearDy == null) ? 0L : yearDy.getLong("id")));
		fm.setCustomParam(period, Long.valueOf((periodDy == null) ? 0L : periodDy.getLong("id")));
		fm.setCustomParam("currency", Long.valueOf((cyDy == null) ? 0L : cyDy.getLong("id")));
		DynamicObject orgDy = getSelectedEntity();
		DynamicObject[] temps = getSelectTemplates(false);
		if (temps == null) {
			String tempId = (String) getPageCache().get("templateselectedNodeId");
			// The template tree's root node cannot be exported. It is rejected before the org
			// check, and this path returns without opening a form.
			if (tempId != null && tempId.equals("root")) {
				getView().showTipNotification(ResManager.loadKDString("当前不可选择root根节点。", "ReportListPlugin_84", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			// With no template node selected, this sends {0} rather than an empty array.
			fm.setCustomParam("selecttemplate", kd.bos.dataentity.utils.StringUtils.isEmpty(tempId) ? new Long[]{Long.valueOf(0L)} : new Long[]{Long.valueOf(tempId)});
		} else {
			// order the selected templates as the cached primary keys
			Object[] pks = (Object[]) ObjectSerialUtil.deSerializedBytes(getPageCache().get("PKS"));
			DynamicObject[] sortTemps = new DynamicObject[temps.length];
			// Selected template ids must be distinct, since Collectors.toMap throws
			// IllegalStateException on a duplicate key. Lookups use the cached PKS entries, so
			// those must be Long values to match these keys.
			Map<Long, DynamicObject> dyMaps = (Map<Long, DynamicObject>) Arrays.stream(temps).collect(Collectors.toMap(k -> Long.valueOf(k.getLong("id")), v -> v));
			for (int i = 0; i < pks.length; i++) {
				sortTemps[i] = dyMaps.get(pks[i]);
			}
			Long[] ids = (Long[]) DynamicObjectCollectionUtil.getFieldPKArray(sortTemps, "template.id");
			fm.setCustomParam("selecttemplate", (ids == null || ids.length == 0) ? new Long[]{Long.valueOf(0L)} : ids);
		}
		// The org numbered "Entity" is refused, so a concrete org is required.
		if (orgDy != null && orgDy.getString("number").equals("Entity")) {
			throw new KDBizException(ResManager.loadKDString("请选择具体组织", "ReportListPlugin_21", "fi-bcm-formplugin", new Object[0]));
		}
		Long[] ids = (Long[]) DynamicObjectCollectionUtil.getFieldPKArray(temps, "entity.id");
		long orgId = getTabInfo("orgTabInfo").id;
		String orgName = getTabInfo("orgTabInfo").name;
		// The org parameter is chosen in this order: entity ids of the selected rows, then the
		// selected org, then the org tab's id. When the tab name is still the placeholder "组织",
		// the tab fallback becomes 0. For example, with no rows selected, no org and tab id 42,
		// this sends {42}.
		fm.setCustomParam("org", (ids == null || ids.length == 0) ? ((orgDy == null) ? ("组织".equals(orgName) ? new Long[]{Long.valueOf(0L)} : new Long[]{Long.valueOf(orgId)}) : new Long[]{Long.valueOf(orgDy.getLong("id"))}) : ids);
		fm.setStatus(OperationStatus.EDIT);
		fm.setCustomParam("KEY_MODEL_NUMBER", getModelNumber());
		fm.setParentPageId(getView().getPageId());
		fm.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		getView().showForm(fm);
	}


	private void refreshCommonDim() {
		initCslschemeValue(String.valueOf(getModelId()), false);
		// If initialisation leaves no org view set, the user is told to pick one.
		if (getModel().getValue("cslscheme") == null) {
			getView().showTipNotification(ResManager.loadKDString("请先选择组织视图。", "GuideBasePlugin_0", "fi-bcm-formplugin", new Object[0]));
		}
	}


	private void actionCheckUp() {
		Map<Pair<Object, Object>, CheckResultenum> result = checkUpChk(true, false);
		if (result != null) {
			getView().showSuccessNotification(ResManager.loadKDString("勾稽检查完成。", "ReportListPlugin_25", "fi-bcm-formplugin", new Object[0]));
			try {
				Map<Long, List<String>> map = getChklogMessageMap();
				// Only FAIL and SUCCESS results are logged; other states are skipped. The message
				// list is read as org name, number and name at indices 0 to 2.
				result.forEach((k, v) -> {
					if (v.getIndex() == CheckResultenum.FAIL.getIndex() || v.getIndex() == CheckResultenum.SUCCESS.getIndex()) {
						List<String> msgList = map.get(k.p2);
						if (msgList != null) {
							String orgName = msgList.get(0);
							String number = msgList.get(1);
							String name = msgList.get(2);
							if (v.getIndex() == CheckResultenum.FAIL.getIndex()) {
								writeFailLog(ResManager.loadKDString("勾稽检查", "ReportListPlugin_26", "fi-bcm-formplugin", new Object[0]), String.format(ResManager.loadKDString("%1$s %2$s %3$s,勾稽检查失败", "ReportListPlugin_27", "fi-bcm-formplugin", new Object[0]), new Object[]{orgName, number, name}));
							}
							if (v.getIndex() == CheckResultenum.SUCCESS.getIndex()) {
								writeSuccessLog(ResManager.loadKDString("勾稽检查", "ReportListPlugin_26", "fi-bcm-formplugin", new Object[0]), String.format(ResManager.loadKDString("%1$s %2$s %3$s,勾稽检查成功", "ReportListPlugin_28", "fi-bcm-formplugin", new Object[0]), new Object[]{orgName, number, name}));
							}
						}
					}
				});
			} catch (Exception exception) {
			}
		}
		// The list refreshes even when the check returned null and no notification was shown.
		refreshBillList(getF7id(null));
	}


	@Override
	public void writeSuccessLog(String opName, String objNumber) {
		writeLog(opName, objNumber);
	}


	@Override
	public void writeFailLog(String opName, String objNumber) {
		writeLog(opName, objNumber);
	}


	private boolean checkSelected() {
		BillList list = (BillList) getControl("billlistap");
		// Returns false after showing a tip when no list row is selected.
		if (list.getSelectedRows().size() < 1) {
			getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "ReportListPlugin_29", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		return true;
	}


	private Object[] getSelectedPks() {
		BillList list = (BillList) getControl("billlistap");
		return list.getSelectedRows().getPrimaryKeyValues();
	}


	/**
	 * Without the org tree the entity field is used. Otherwise the cached tree selection is
	 * loaded, with id 0 when nothing is selected.
	 */
	private DynamicObject getSelectedEntity() {
		if (this.withoutOrgTree) {
			DynamicObject org = (DynamicObject) getModel().getValue("entity");
			return org;
		}
		String orgId = (String) getPageCache().get("entityselectedNodeId");
		return BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(StringUtils.isNotEmpty(orgId) ? Long.parseLong(orgId) : 0L), "bcm_entitymembertree");
	}


	private void actionCovertAsAllInOne() {
		DynamicObject selectorg = getSelectedEntity();
		// Level 1 is the tree root, which cannot be converted.
		if (selectorg == null || 1 == selectorg.getInt("level")) {
			getView().showTipNotification(ResManager.loadKDString("请先选择根节点外的组织。", "ReportListPlugin_30", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		DynamicObject model = (DynamicObject) getModel().getValue("model");
		DynamicObject scenario = (DynamicObject) getModel().getValue("scenario");
		DynamicObject year = (DynamicObject) getModel().getValue("year");
		DynamicObject period = (DynamicObject) getModel().getValue("period");
		if (model == null || scenario == null || year == null || period == null) {
			getView().showTipNotification(ResManager.loadKDString("请先选择财年期间。", "ReportListPlugin_31", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_reportconvert");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("KEY_MODEL_ID", Long.valueOf(model.getLong("id")));
		formShowParameter.setCustomParam("bcm_scenemembertree", Long.valueOf(scenario.getLong("id")));
		formShowParameter.setCustomParam("bcm_fymembertree", Long.valueOf(year.getLong("id")));
		formShowParameter.setCustomParam("bcm_periodmembertree", Long.valueOf(period.getLong("id")));
		formShowParameter.setCustomParam("bcm_entitymembertree", Long.valueOf(selectorg.getLong("id")));
		// Conversion covers every report of the org, whichever rows are selected.
		String tip = ResManager.loadKDString("折算选中组织的所有报表，与是否选中报表无关。", "ReportListPlugin_32", "fi-bcm-formplugin", new Object[0]);
		formShowParameter.setCustomParam("tip", tip);
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "convert_confirm"));
		getView().showForm(formShowParameter);
	}


	private void actionCopyHis() {
		DynamicObject model = (DynamicObject) getModel().getValue("model");
		DynamicObject year = (DynamicObject) getModel().getValue("year");
		// The first fiscal year has no earlier year to copy from. It is rejected before row
		// selection is checked.
		if (ModelUtil.isFirstYear(model.getLong("id"), year.getLong("id"))) {
			getView().showTipNotification(ResManager.loadKDString("所选财年为当前体系的第一个财年，请选择其他财年后重试。", "ReportListPlugin_34", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		if (!checkSelected()) {
			return;
		}
		Map<String, Object> value = new HashMap<>();
		FormShowParameter param = new FormShowParameter();
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setCaption(ResManager.loadKDString("操作确认", "ReportListPlugin_33", "fi-bcm-formplugin", new Object[0]));
		param.setFormId("bcm_confirm_copyhis");
		// The confirm form receives an empty parameter map.
		param.setCustomParams(value);
		param.setCloseCallBack(new CloseCallBack(this, "bcm_confirm_copyhis"));
		getView().showForm(param);
	}
}
