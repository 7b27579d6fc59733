package kd.fi.bcm.formplugin.report;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.common.OlapEnhancementHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.formplugin.report.formula.ReportFormulaUtil;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.spread.datacollect.OrgDCContext;
import kd.fi.bcm.spread.datacollect.ReportCalculateHelper;
import kd.fi.bcm.spread.datacollect.SpecialCalLogic;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab,
		BeforeF7SelectListener {
	private boolean inAllClean;
	/**
	 * 检查维度类型
	 */
	private static DimTypesEnum[] CHECKDIMTYPS = { DimTypesEnum.CHANGETYPE, DimTypesEnum.INTERCOMPANY,
			DimTypesEnum.DATASORT, DimTypesEnum.MYCOMPANY, DimTypesEnum.MULTIGAAP };

	private List<String> dimensionsList = new ArrayList<>();
	private List<String> rowAndCellList = new ArrayList<>();
	private long modelId = 0L;

	/**
	 * 清除公式与基础数据
	 */
	public void clearCellFormula() {
		String status = this.getCurrentReportStatus();
		ReportStatusEnum cs = ReportStatusEnum.getStatusEnumBy(status);
		boolean isOnlyRead = isOnlyRead();
		// Finished, committed, closed-period, EC-submitted or read-only reports are left untouched
		// and show no tip.
		if (cs == ReportStatusEnum.COMPLETE || cs == ReportStatusEnum.COMMIT || checkPeriodCanNotSave()
				|| checkECSubmitStatus() || isOnlyRead || this.getTemplateModel().getIsOnlyRead()) {
			return;
		}

		Sheet sheet = this.getEffectiveSheet();
		SpreadSelector selector = this.getSpreadSelector();
		List<Map<String, Integer>> selections = selector.getSelections();

		List<Map<String, Object>> cellValues = new ArrayList<>(16);
		// 仅删除公式配置表样配置的公式列表
		List<Map<String, Object>> cellFormulas = this.JudgeNeedClearFormula(sheet, selector, selections, cellValues);

		// When nothing is cleared, the model keeps its modified state and the client gets no call.
		if (cellFormulas.size() > 0) {
			SpreadClientInvoker.invokeSetFormulaMethod(this.getClientViewProxy(), "report", cellFormulas);
			if (cellValues.size() > 0) {
				SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report",
						cellValues);
			}
			this.setModified(true);
			cacheSpreadModel();
			this.setReportStausBar(null);
		}
	}

	/**
	 * 联查日志
	 */
	public void cellHistoryDataTrace() {
		Sheet sheet = this.getEffectiveSheet();

		List<Map<String, Object>> selectDimCell = new ArrayList<>(16);

		HashMap<String, Object> initMap = new HashMap<>(16);
		int col = this.getSelectorStartCol();
		int row = this.getSelectorStartRow();
		Cell cell = sheet.getCell(row, col);
		// Only a data-domain cell that has a value and member flags qualifies. A failed read
		// leaves selectDimCell empty, so the tip below is shown instead of the form.
		if (cell.getValue() != null && cell.getUserObject("KEY_DIM_FLAG") != null && cell.isMdDataDomain()) {
			try {
				Map<String, Object> map = new HashMap<>(16);
				List<DimMember> dims = (List<DimMember>) cell.getUserObject("KEY_DIM_FLAG");
				for (DimMember mem : dims) {
					map.put(mem.getDimension().getNumber(), mem.getNumber());
				}

				map.put("cellValue", cell.getValue());
				selectDimCell.add(map);
			} catch (Exception e) {
			}

		}

		// This runs before the empty check, so its list entries are added even when the form does
		// not open.
		Map<String, DimMember> domainMap = getDomainMaps(cell);

		initMap.put("domainMap", domainMap);

		if (selectDimCell.isEmpty()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择有效的单元格。", "AbstractMultiReportPlugin_5", "fi-bcm-formplugin"));
			return;
		}
		List<ComboItem> items = getShortcutSelectItems();
		// Only this entity passes the caption of the selected shortcut, in the current locale.
		if ("bcm_cslreportprocess".equals(this.getView().getEntityId())) {
			Object shortcutSelectValue = this.getModel().getValue("shortcut_select");

			for (ComboItem item : items) {
				if (item.getValue().equals(shortcutSelectValue)) {
					initMap.put("shortcut_select", item.getCaption().getLocaleValue());

				}
			}
		}
		FormShowParameter showParameter = new FormShowParameter();

		showParameter.setCustomParam("modelid", this.getModelId());
		showParameter.setCustomParam("initMap", initMap);
		showParameter.setCustomParam("dimensionsList", dimensionsList);
		showParameter.setCustomParam("rowAndCellList", rowAndCellList);
		// 设置打开的页面
		showParameter.setFormId("bcm_rowhistorydata_log");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		String bizEntityNumber = this.getEntityNumber();
		if (StringUtils.isNotEmpty(bizEntityNumber)) {
			this.writeOpLog(OpItemEnum.CELLHISTORYDATATRACE.getName(), ResultStatusEnum.SUCCESS.getName(),
					bizEntityNumber);
		}
		this.getView().showForm(showParameter);

	}

	/**
	 * Maps each tree-model key to one member for the history-log form. HashMap.put overwrites, so
	 * page members win over viewpoint members, viewpoint members win over the cell's dimensions,
	 * and the cell's own members from KEY_DIM_FLAG override all of them. Keys are also appended to
	 * dimensionsList and rowAndCellList.
	 */
	public Map<String, DimMember> getDomainMaps(Cell selectCell) {

		Map<String, DimMember> domainMap = new HashMap<>(16);
		List<IDimension> dimensions = new ArrayList<>(10);
		dimensions.addAll(selectCell.getDimensions());
		dimensions.addAll(getSpreadModel().getFilter().getViewPointDomain().getDimensions());
		dimensions.addAll(getSpreadModel().getFilter().getPageDomain().getDimensions());
		for (IDimension dimension : dimensions) {
			// Dimensions with no members are skipped, and only the first member is used.
			if (dimension.getMembers() == null || dimension.getMembers().size() == 0) {
				continue;
			}
			String number = dimension.getNumber();
			String memberTreemodelByNumber = SysDimensionEnum.getMemberTreemodelByNumber(number);
			if ("bcm_userdefinedmembertree".equals(memberTreemodelByNumber)) {
				// All user-defined dimensions share one tree model, so the lowercased dimension
				// number is appended to keep their keys apart. For example, UD1 becomes
				// "bcm_userdefinedmembertree_ud1".
				domainMap.put(
						memberTreemodelByNumber + "_" + number.toLowerCase(Locale.ENGLISH),
						(DimMember) dimension.getMembers().get(0));
				dimensionsList.add(
						memberTreemodelByNumber + "_" + number.toLowerCase(Locale.ENGLISH));
			} else {
				domainMap.put(memberTreemodelByNumber,
						(DimMember) dimension.getMembers().get(0));
				dimensionsList.add(memberTreemodelByNumber);
			}
		}

		String modelNumber = getModelNumber();
		Map<String, Map<String, String>> map = new HashMap<>(16);
		QFilter qFilter = new QFilter("model", "=", this.getModelId());
		// Loads number-to-name pairs for every dimension of the model, so each of the cell's
		// members can be given its display name below.
		DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "number", new QFilter[] {qFilter});
		for (DynamicObject dim : dims) {
			Collection<IDNumberTreeNode> nodes = MemberReader.getAllNodeByDimNum(dim.getString("number"), modelNumber);

			Map<String, String> numMap = new HashMap<>(16);
			for (IDNumberTreeNode node : nodes) {
				numMap.put(node.getNumber(), node.getName());
			}

			map.put(dim.getString("number"), numMap);
		}
		List<IDimMember> dimMembers = (List<IDimMember>) selectCell.getUserObject("KEY_DIM_FLAG");
		// Without cell members, the map holds only the domain members, no names are set and
		// rowAndCellList is not extended.
		if (dimMembers == null || dimMembers.isEmpty()) {
			return domainMap;
		}
		dimMembers.forEach((dimMember) -> {
			String number1 = dimMember.getDimension().getNumber();
			String memberTreemodelByNumber1 = SysDimensionEnum.getMemberTreemodelByNumber(number1);
			// Every dimension number in the cell's member list must belong to this model, or
			// map.get returns null and this throws. A member number without a node gets a null
			// name, and the rename changes the cell's own member objects.
			dimMember.setName(map.get(number1).get(dimMember.getNumber()));
			if ("bcm_userdefinedmembertree".equals(memberTreemodelByNumber1)) {
				domainMap.put(
						memberTreemodelByNumber1 + "_" + number1.toLowerCase(Locale.ENGLISH),
						(DimMember) dimMember);
				rowAndCellList.add(
						memberTreemodelByNumber1 + "_" + number1.toLowerCase(Locale.ENGLISH));
			} else {
				domainMap.put(memberTreemodelByNumber1,
						(DimMember) dimMember);
				rowAndCellList.add(memberTreemodelByNumber1);
			}

		});
		return domainMap;
	}

	protected void afterLoadReport() {
		// 普通报表暂不处理
	}

	/**
	 * 工作底稿模板处理
	 */
	protected void afterLoadReport4WorkPaper() {
	}

	private void hideContextMenuItem() {
		// 自定义屏蔽右键菜单
		List<Map<String, Object>> menuItems = new ArrayList<>(10);
		menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
				SpreadProperties.ContextMenuItemNamesEnum.filter, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
				SpreadProperties.ContextMenuItemNamesEnum.sort, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		// Hiding and unhiding rows or columns is blocked only for dimension-saved templates.
		// Filter and sort are always hidden.
		if (this.getTemplateModel().isSaveByDim()) {
			menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
					SpreadProperties.ContextMenuItemNamesEnum.hideRows, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
			menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
					SpreadProperties.ContextMenuItemNamesEnum.unhideRows, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
			menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
					SpreadProperties.ContextMenuItemNamesEnum.hideColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
			menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
					SpreadProperties.ContextMenuItemNamesEnum.unhideColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		}

		// 如果没有开启审计日志,屏蔽联查日志右键
		if (!OlapEnhancementHelper.isCubeEnableAudit(this.getModelNumber())) {
			menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
					SpreadProperties.ContextMenuItemNamesEnum.cellHistoryDataTrace, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		}
		SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), "report", menuItems);
	}

	protected boolean isReportStyleShow() {
		return true;
	}

	@Override
	protected void refreshReport() {
		// 没有实体，则不进行后续操作
		if (noEntity()) {
			return;
		}
		this.refreshClientRptValue();
		this.transPeriodOrFy2SpecificValue();
		this.transOrgEcValue();

		super.refreshReport();

		// 复制扩展EXCEL数据
		ReportFormulaUtil.copyExcel(getSpreadModel(),
				(IClientViewProxy) this.getView().getService(IClientViewProxy.class), "report");
		// 取合并项单元格
		ReportFormulaUtil.getMemberGroupCell(getSpreadModel());
		// 替换newrptinfo公式
		calculateNewrptinfoFormulas();
		// Values filled in by the load and the NEWRPTINFO calculation are not user edits, so the
		// report is marked unmodified last.
		this.setModified(false);
	}

	/**
	 * 自动取数
	 */
	protected void autoCalculate() {
		long modelId = this.getModelId();
		long dimensionId = this.queryDimensionId(modelId, DimTypesEnum.ENTITY.getNumber());
		Object id = this.getCurrentReportCommonParam("id").get(DimTypesEnum.ENTITY);
		// Without permission on the entity, the method returns with no tip and without setting the
		// refresh-list flag.
		Boolean result =
				MemberPermHelper.checkMemberHasperm(DimEntityNumEnum.ENTITY.getEntityNum(), LongUtil.toLong(id), modelId, dimensionId);
		if (!result) {
			return;
		}
		if (inAllClean || isWorkPaperTemplate()) {
			return;
		}
		if (this.checkPeriodCanNotSave()) {
			this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。",
					"AbstractMultiReportPlugin_52", "fi-bcm-formplugin"));
			return;
		}

		// 合并节点不执行自动取数
		if (!(ConfigServiceHelper.getBoolParam(modelId, "isConInput")
				&& ConfigServiceHelper.getBoolParam(modelId, "isConInputWithOutDim")
				|| !getTemplateModel().isSaveByDim() || isLeafNodeOfEntity())) {
			return;
		}
		if (checkECSubmitStatus()) {
			return;
		}

		if (!getTemplateModel().isAutoCalculate() || !checkAtIsEntityInput() || !checkAtCurrency() || !checkAtProcess()
				|| !checkAtUserDefine() || !checkDimType(CHECKDIMTYPS)) {
			return;
		}

		boolean isSaveByDim = this.getTemplateModel().isSaveByDim();
		String status = this.getCurrentReportStatus();
		ReportStatusEnum cs = ReportStatusEnum.getStatusEnumBy(status);
		if (isCSTE() || isView() || isCWPPortProcess()) {
			return;
		}
		if (ReportStatusEnum.COMPLETE == cs || ReportStatusEnum.COMMIT == cs) {
			return;
		}
		// Staged formula values and auto-collect exclude each other, so the tip tells the user to
		// run formula collection by hand. It stays visible for 5000 ms.
		boolean isCalStaging = ConfigServiceHelper.getBoolParam(getModelId(), "isCalStaging");
		if (isCalStaging) {
			this.getView().showTipNotification(ResManager.loadKDString(
					"同时开启暂存公式取数的值和打开报表自动取数参数，需手工执行公式取数。",
					"AbstractMultiReportPlugin_831", "fi-bcm-formplugin"), 5000);
			return;
		}
		OrgDCContext value = doDataCollect();
		if (value != null) {
			if (isSaveByDim) {
				execBizRule();
			}
			// Passes the counts joined by "!", for example "12!3" for 12 succeeded and 3 failed.
			showCalculateTips(value.getSuccessacctSum() + "!" + value.getFailacctSum());
			// 刷新下客户端的对象缓存
			this.refreshClientRptValue();
			// Dimension-saved templates push only the configured values. Other templates push
			// every value and then save the spread JSON, since their data lives in it.
			if (isSaveByDim) {
				List<Map<String, Object>> values = getEffectiveSheet().createClientValuesConfig();
				SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", values);
				hadleUnitChangeEvent(values);
			} else {
				List<Map<String, Object>> values = getEffectiveSheet().createClientValues_All();
				SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", values);
				hadleUnitChangeEvent(values);
			}
			if (!isSaveByDim) {
				this.invokeSaveSpreadJsonAfterCalculate();
			}
		}
		// Runs even when collection returned null.
		setRefreshListFlag();
	}

	/**
	 * 按维度保存的合并节点报表不可执行公式取数，给出提示
	 */
	private boolean isBydimAndNotLeaf() {
		// Shows the tip and returns true only when both consolidation-input parameters are off,
		// the template saves by dimension and the entity is not a leaf.
		if (!ConfigServiceHelper.getBoolParam(getModelId(), "isConInput")
				&& !ConfigServiceHelper.getBoolParam(modelId, "isConInputWithOutDim")) {
			if (getTemplateModel().isSaveByDim() && !isLeafNodeOfEntity()) {
				this.getView().showTipNotification(ResManager.loadKDString("合并节点的报表不可执行公式取数。",
						"AbstractMultiReportPlugin_71", "fi-bcm-formplugin"));
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * 新报表取数
	 */
	protected void calculateNewrptinfoFormulas() {
		Map<String, String> dim2Num = getMapViewPoint();
		Map<DimTypesEnum, Object> numbers = this.getCurrentReportCommonParam("number");
		String orgnum = numbers.get(DimTypesEnum.ENTITY).toString();
		String cur = dim2Num.get(DimTypesEnum.CURRENCY.getNumber());
		// The viewpoint currency is replaced with a concrete one before building the context, and
		// dim2Num is updated to match.
		cur = this.getConcreteCY(cur);
		dim2Num.put(DimTypesEnum.CURRENCY.getNumber(), cur);

		ICalContext ctx =
				new CalContext(this.getModelNumber(), orgnum, numbers.get(DimTypesEnum.YEAR).toString(),
						numbers.get(DimTypesEnum.PERIOD).toString(),
						numbers.get(DimTypesEnum.SCENARIO).toString(), cur);
		ctx.setProperty("templateId", this.getTemplateId());

		// 数值公式
		Map<String, String> errorMsg = new HashMap<>(16);
		Map<String, String> errorformulas = new HashMap<>(16);

		Map<String, String> cowRolnumbers = new HashMap<>();

		// 每行每列按成员转公式
		SpecialCalLogic.fixGetAttrFormulaHandle(ctx, getSpreadModel(), cowRolnumbers);

		// The predicate runs once per cell and refills cowRolnumbers for that cell. The map passed
		// to fixGetAttrFormulaHandle is the same instance, so its contents always belong to the
		// cell being checked.
		List<String> cellAxis = ReportCalculateHelper.calculateSheet(this.getEffectiveSheet(), ctx, cell -> {
			return checkNewrptOrGetAttr(dim2Num, cowRolnumbers, cell);
		}, error -> {
			errorMsg.put(error.getDims(), error.getError());
			errorformulas.put(error.getDims(), error.getFormula());
		});
		if (!cellAxis.isEmpty()) {
			cellAxis.forEach(axis -> {
				Point p = ExcelUtils.pos2Point(axis);
				// getCell takes the row first, so the point's y comes before its x.
				Cell c = this.getEffectiveSheet().getCell(p.y, p.x);
				Object v = c.getValue();
				// A failed formula leaves an Exception as the cell value. It is recorded under the
				// cell's axis and the value is cleared, so the exception is never shown as data.
				if (v instanceof Exception) {
					errorMsg.put(axis, DataCollectUtil.getErrorMsg((Exception) v));
					errorformulas.put(axis, c.getFormula());
					c.setValue(null);
				}

				// 标记GET_DIM_ATTR公式单元格的值已变更
				if (c.getFormula().toLowerCase(Locale.ENGLISH).startsWith("get_dim_attr")) {
					c.setChangeVal(true);
				}
			});
		}
	}

	private Map<String, String> getCurrenShortDimMap(Map<DimTypesEnum, Object> numbers, String cur) {
		Map<String, String> dim2Num = numbers.entrySet().stream().collect(Collectors
				.toMap(e -> e.getKey().getShortNumber(), e -> e.getValue().toString()));
		dim2Num.put(DimTypesEnum.CURRENCY.getShortNumber(), cur);
		return dim2Num;
	}

	@SuppressWarnings("unused")
	private Map<String, String> getCurrenDimMap(Map<DimTypesEnum, Object> numbers, String cur) {
		Map<String, String> dim2Num = numbers.entrySet().stream()
				.collect(Collectors.toMap(e -> e.getKey().getNumber(), e -> e.getValue().toString()));
		dim2Num.put(DimTypesEnum.CURRENCY.getNumber(), cur);
		return dim2Num;
	}

	private Boolean checkNewrptOrGetAttr(Map<String, String> dim2num, Map<String, String> cowRolnumbers, Cell cell) {
		// The prefix match ignores case. NEWRPTINFO cells are always calculated, and any other
		// formula except GET_DIM_ATTR is never calculated here.
		if (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("newrptinfo")) {
			return true;
		}
		if (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("get_dim_attr")) {
			String process = SpreadMemUtil.getMemFromFilter(this.getSpreadModel(),
					DimTypesEnum.PROCESS.getNumber());
			boolean isFloatAreaCell = ReportFormulaUtil.isFloatAreaCell(this.getSpreadModel(), cell);
			// 浮动区域，基于流程过滤生成公式
			if (isFloatAreaCell && process != null && !"EIRpt".equals(process) && !"IRpt".equals(process)) {
				return false;
			}
			// 浮动区域，没有设置文本公式，不生成get_dim_attr公式
			if (isFloatAreaCell && !cell.isMdDataDomain()) {
				return false;
			}
			// 绑定了非文本性质的控件单元格，不按成员批量生成get_dim_attr公式
			if (cell.isMdDataDomain() && getCellDataType(cell) != DataTypeEnum.TXT) {
				return false;
			}

			// 取合并项单元格
			List<Cell> cellList = ReportFormulaUtil.getMemberGroupCell(getSpreadModel());
			if (cellList.contains(cell)) {
				return false;
			}

			// Starts from the viewpoint numbers; for data-domain cells, the cell's own members
			// then replace the entry of the same dimension.
			cowRolnumbers.clear();
			cowRolnumbers.putAll(dim2num);
			if (cell.isMdDataDomain()) {
				for (IDimMember mem : cell.getMemberFromUserObject()) {
					cowRolnumbers.put(mem.getDimension().getNumber(), mem.getNumber());
				}
			}
			return true;
		}
		return false;
	}
}
