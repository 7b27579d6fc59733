package kd.fi.bcm.formplugin.report;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.fi.bcm.business.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.util.CheckValueUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.extreport.ExtReportModelHandle;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * Report plugin that registers spread before/after handlers for formulas, value edits, row/column
 * changes and cell selection.
 */
public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab,
	BeforeF7SelectListener {
	// 浮动区域单元格对应的维度成员
	private Map<String, Map<String, Map<String, String>>> result = new HashMap<String, Map<String, Map<String, String>>>(
			8);

	/**
	 * Replaced on every batch update.
	 */
	private Map<String, Set<String>> inScopeMember;
	private HashMap<String, DataTypeAcctCacheInfo> dataTypeMap = new HashMap<>(16);
	// 币种精度
	private int currencyScale = 2;

	private List<Object> isShowTip = new ArrayList<>();

	private boolean isSyncSaveUpdate = false;

	private long modelId = 0L;

	protected void initSpreadListener() {
		registerBeforeEvent(EventConstant.ActionName.UPDATE_FORMULA, e -> {

			Cell cell = (Cell) e.getSource();
			// Locked data cells may not hold formulas. The formula is cleared on the client by
			// sending a null formula for the cell.
			if (cell.isMdDataDomain() && cell.getUserObject().containsKey("locked")
					&& Boolean.parseBoolean(cell.getUserObject().get("locked").toString())) {

				getView().showTipNotification(ResManager.loadKDString("数据填报区域不可设置公式！", "AbstractMultiReportPlugin_2",
						"fi-bcm-formplugin", new Object[0]));

				// 清除前端单元格上的公式
				Map<String, Object> formula = new HashMap<String, Object>(3);
				formula.put(SpreadProperties.SetFormulaMethod.R.k(), cell.getRow());
				formula.put(SpreadProperties.SetFormulaMethod.C.k(), cell.getCol());
				formula.put(SpreadProperties.SetFormulaMethod.F.k(), null);
				SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), "report",
						Lists.newArrayList(formula));
				e.setCancel(true);
			}
			setModified(true);
		});

		// 批量更新值前校验权限并处理浮动成员
		registerBeforeEvent(EventConstant.ActionName.UPDATE_MULVALUE, e -> {
			// 先判断是否含有只读或无权限单元格
			SpreadPostDataInfo data = (SpreadPostDataInfo) e.getParam();
			// The whole batch is rejected when any target cell is read-only or lacks permission.
			// The client values are restored inside the check.
			if(isHasReadOrNoPerm(data)){
				e.setCancel(true);
				getView().showTipNotification(ResManager.loadKDString("当前用户无此数据权限。","CslReportProcessPlugin_24", "fi-bcm-formplugin",new Object[0]));
				return;
			}
			dataTypeMap = FloatLogicImpl.getAllDataType(getPageCache(), getSpreadModel(), getTemplateModel());
			currencyScale = getCurrencyScale();
			// The first posted cell decides the area and base point for the whole batch, and an
			// empty value list fails here.
			int firstr = Integer.parseInt(((LinkedHashMap) data.getValues().get(0)).get("r").toString());
			int firstc = Integer.parseInt(((LinkedHashMap) data.getValues().get(0)).get("c").toString());

			PositionInfo ps = getSpreadModel().getInAreaPositionByXY(firstr, firstc);
			// 得到所有在范围内且选中的维度的值
			inScopeMember = new HashMap<>(16);
			// && binds tighter than ||, so this is either a dynamic template not in sync mode, or
			// a fixed template whose first cell lies in an extended area.
			if (TemplateTypeEnum.DYNA.getType() == getTemplateModel().getTemplateType()
					&& getPageCache().get("syncSpreadJsData2SpreadModel") == null
					|| TemplateTypeEnum.FIX.getType() == getTemplateModel().getTemplateType() && (ps != null
					&& ps.getExtendInfo() != null)) {
				// 得到基准区域的信息
				BasePointInfo refBasePointInfo = TemplateFloatUtil.getBasePointInfoByRowAndCol(getSpreadModel(), firstr,
						firstc);

				//分析报表循环列点粘贴事件
				if (ps != null && ps.getExtendInfo() != null) {
					List<LinkedHashMap<String, Object>> clearvalues = ExtReportModelHandle.pasteExtFloatMember(getModelId(),spread, e);
					//回写前端单元格值
					SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(),"report", clearvalues);

					result = FloatLogicImpl.getMemObjMapByCells(
							FloatLogicImpl.getCellDynaDimValues(data.getValues(), ps, getSpreadModel()), ps,
							getTemplateModel(), false);
				} else {
					ps = TemplateFloatUtil.getPositionInfoByRowAndCol(getSpreadModel(), firstr, firstc);
					result = FloatLogicImpl.getMemObjMapByCells(
							FloatLogicImpl.getCellDynaDimValues(data.getValues(), refBasePointInfo, ps),
							getTemplateModel());
					// Only this branch fills the in-scope members. The other paths leave the map
					// empty for this batch.
					inScopeMember = FloatLogicImpl.getInScopeMember(refBasePointInfo, getModelId());
					// 非静默模式下才校验浮动成员
					if (!ConfigServiceHelper
							.getGlobalBoolParam(ConfigEnum.IS_SILENTMEM.getNumber())) {
						// isNoTipFloatMem 为 true 时不提示，直接校验并保存成员
						if (ConfigServiceHelper.getGlobalBoolParam("isNoTipFloatMem")) {
							FloatLogicImpl.checkAndsaveMember(this, getSelectorRect(), getSpreadModel(), e,
									getPageCache(), result, inScopeMember);
						} else {//否则提示
							FloatLogicImpl.pasteFloat(this, getSelectorRect(), getSpreadModel(), e,
									getPageCache(), result, inScopeMember);
						}
					}
				}
			} else {
				result = FloatLogicImpl.getMemObjMapByCells(
						FloatLogicImpl.getCellDynaDimValues(data.getValues(), ps, getSpreadModel()), ps,
						getTemplateModel(), false);

			}

			// The cache key is removed so a later batch is not treated as a sync save unless the
			// key is set again.
			if (getPageCache().get("syncSpreadJsData2SpreadModel") != null) {
				isSyncSaveUpdate = true;
				getPageCache().remove("syncSpreadJsData2SpreadModel");
			}

			// Keeps the last posted value per cell, and a null value removes the cell so that get
			// returns null for it.
			Table<Integer, Integer, Object> tables = HashBasedTable.create();
			data.getValues().forEach(c -> {
				if (c.get("v") != null) {
					tables.put((Integer) c.get("r"), (Integer) c.get("c"), c.get("v"));
				} else {
					tables.remove(c.get("r"), c.get("c"));
				}
			});

			// ps may be reassigned in the branch above, so it is wrapped in a Recorder to be read
			// inside the lambda below.
			Recorder<PositionInfo> psRecord = new Recorder<>(ps);
			List<LinkedHashMap<String, Object>> clearvalues = new ArrayList<>(16);
			// 判断是否有值被修改
			final boolean isModified = data.getValues().stream().anyMatch(map -> {
				int row = (Integer) map.get("r");
				int col = (Integer) map.get("c");

				Cell c = getEffectiveSheet().getCell(row, col);

				Object updatevalue = tables.get(row, col);
				if (!c.isMdDataDomain() && c.hasFormula()) {
					//非数据区域的公式单元格不处理
					return false;
				}
				if (c.isMdDataDomain() && c.hasFormula() && TempFormulaUtil.checkIsOnlyExcel(c.getFormula())) {
					//只含Excel公式的单元格不处理
					return false;
				}
				int dataunit = (Integer) getEffectiveSheet().getUserObject("dataunit");
				//数值和币种类型按数据单位换算后与原值比较
				if (c.isMdDataDomain()) {
					DataTypeEnum datatype = getCellDataType(c);
					if (datatype == DataTypeEnum.DEFAULT || datatype == DataTypeEnum.CURRENCY) {
						if (updatevalue instanceof BigDecimal) {
							// The posted value is scaled by 10^dataunit before rounding, e.g. 1.5
							// with dataunit 3 becomes 1500. compareTo ignores scale, so 1500.00
							// equals 1500.
							BigDecimal bigDecimal = ((BigDecimal) updatevalue)
									.multiply(new BigDecimal(10).pow(dataunit));

							//根据不同精度策略处理
							updatevalue = CurrencyScaleHandler.handleByScaleEnum(bigDecimal, currencyScale);
							if (c.getValue() instanceof BigDecimal) {
								return ((BigDecimal) updatevalue).compareTo((BigDecimal) c.getValue()) != 0;
							}
						}
					} else if (DataTypeEnum.PROPORTION == datatype) {
						// 比例类型保留15位小数
						if (updatevalue instanceof BigDecimal) {
							BigDecimal bigDecimal = (BigDecimal) updatevalue;
							// Proportions are rounded half-up to 15 decimals before comparing,
							// e.g. 0.1234567890123456 becomes 0.123456789012346.
							updatevalue = bigDecimal.setScale(15, BigDecimal.ROUND_HALF_UP);

							if (c.getValue() instanceof BigDecimal) {
								return ((BigDecimal) updatevalue).compareTo((BigDecimal) c.getValue()) != 0;
							}
						}
					}
				} else if (psRecord.getRecord() != null && psRecord.getRecord().getExtendInfo() != null) {
					//分析报表枚举列粘贴不在枚举项内的值时清空
					DataTypeEnum datatype = getCellDataType(c);
					if (datatype == DataTypeEnum.ENUMTP) {
						String headCol = getSpreadModel().getExtHeadCol2(c.getRow(),c.getCol());
						List<Object> enumItems = CellEventService.getExtColEnumItems(modelId, psRecord.getRecord().getExtendInfo().getExtGroup(), headCol);
						if(!enumItems.contains(updatevalue)){
							LinkedHashMap<String,Object> cellMap = new LinkedHashMap<>(4);
							cellMap.put("r",row);
							cellMap.put("c",col);
							cellMap.put("v",null);
							clearvalues.add(cellMap);
							tables.remove(row,col);
						}
					}
				}

				SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(),"report",clearvalues);
				// Values not settled above are compared after the same 10^dataunit scaling. Other
				// values use plain object comparison.
				if (updatevalue instanceof BigDecimal && c.getValue() instanceof BigDecimal) {
					BigDecimal result = ((BigDecimal) updatevalue).multiply(new BigDecimal(10).pow(dataunit));
					return result.compareTo((BigDecimal) c.getValue()) != 0;
				} else {
					return !CheckValueUtil.compareObject(c.getValue(), updatevalue);
				}
			});
			if (isModified) {
				setModified(true);
			}

		});
		// 更新单元格值前按数据单位换算
		registerBeforeEvent(EventConstant.ActionName.UPDATE_VALUE, (e) -> {
			Variant data = ((Cell) e.getSource()).getCellData().getData();
			Cell cell = (Cell) e.getSource();
			// 校验浮动成员的数据权限，无权限则不可修改
			if (checkChangeFloatF7ByPerm(cell)) {
				e.setCancel(true);
				throw new KDBizException(ResManager.loadKDString("当前用户无此数据权限。","CslReportProcessPlugin_24", "fi-bcm-formplugin",new Object[0]));
			}
			// The stored value is in base units, and the displayed value is stored / 10^dataunit.
			// With dataunit 2, a stored 12300 shows as 123: entering 123 cancels the update, and
			// entering 124 stores 12400.
			if (e.getParam() instanceof Number) {
				if (!getTemplateModel().isSaveByDim()
						|| getTemplateModel().isSaveByDim() && isChangeUnitType(cell)) {
					int dataunit = (Integer) getEffectiveSheet().getUserObject("dataunit");
					Variant right = Variant.getTenPow(dataunit);
					Variant newData = data.isNumber() ? new Variant(data).divide(right) : data;
					if (newData.equals(new Variant((Object) e.getParam()))) {
						e.setCancel(true);
					} else {
						e.setCheckParam(new Variant((Object) e.getParam()).multiply(right).toBigDecimal());
					}
				}
			}
			handleUpdateValueBeforeEvent(e);

		});

		registerBeforeEvent(EventConstant.ActionName.ADD_COL, (e) -> checkRowColCanDeal(e));
		registerBeforeEvent(EventConstant.ActionName.REMOVE_COL, (e) -> checkRowColCanDeal(e));
		registerBeforeEvent(EventConstant.ActionName.ADD_ROW, (e) -> checkRowColCanDeal(e));
		registerBeforeEvent(EventConstant.ActionName.REMOVE_ROW, (e) -> checkRowColCanDeal(e));

		registerAfterEvent(EventConstant.ActionName.UPDATE_VALUE, (e) -> {
			Cell cell = (Cell) e.getSource();
			// 枚举值转为数值，日期值转为OADate格式
			DataTypeEnum datatype = getCellDataType(cell);

			if (datatype == DataTypeEnum.ENUMTP) {
				try {
					// A value that does not parse as a number is left unchanged.
					BigDecimal value = new BigDecimal(cell.getValue().toString());
					cell.setValue(value);
				} catch (Exception ex) {

				}
			} else if (datatype == DataTypeEnum.DATETP && cell.getValue() != null) {
				String dateStr = cell.getValue().toString();
				try {
					// On a parse failure the original string is written back by the finally block.
					Date date = DateTimeUtils.parseStrDate(dateStr);
					dateStr = DateTimeUtils.convertToOADate(date);
				} catch (ParseException ex) {

				} finally {
					cell.setValue(dateStr);
				}
			}
			// Currency precision applies only to plain values of the default type, never to
			// formula results.
			if (datatype == DataTypeEnum.DEFAULT && !cell.hasFormula()) {
				//根据币种选择精度处理
				handleCurrencyScale(cell);
			}

			// Updates coming from a sync save skip update handling and floating-member tips.
			if (!isSyncSaveUpdate) {
				handleUpdateValueEvent(cell);
				int isShowTipSize = isShowTip.size();
				FloatLogicImpl.showTip(this, getSpreadModel(), cell, isShowTip);
				// The second tip shows only when the tip list goes from empty to one entry.
				if(isShowTipSize == 0 && isShowTip.size() == 1){
					//只在首次出现时提示一次
					FloatLogicImpl.showTip2(this);
				}
			}
			rptAdjustOffsetTemplateUpdateValue(cell);
		});

		registerAfterEvent(EventConstant.ActionName.UPDATE_MULVALUE, e -> {
			// 得到所有选择单元格的维度值
			List<String> numbers = new ArrayList<>(16);
			// Collects member numbers from changed non-data cells, and these decide whether
			// floating styles are refreshed.
			getEffectiveSheet().iteratorCells(c -> {
				if (!c.isMdDataDomain() && c.isChangeVal() && c.getMemberFromUserObject() != null) {
					for (IDimMember m : c.getMemberFromUserObject()) {
						if (m != null) {
							numbers.add(m.getNumber());
						}
					}
				}
			});
			// 按维度保存模式下控制浮动区域样式
			if (getTemplateModel().isSaveByDim()) {
				if (getSpreadModel().getAreaManager().getPostionInfoSet().stream()
						.anyMatch(ps -> ps.isFloatPosition()) && !numbers.isEmpty()) {
					List<LinkedHashMap<String, Object>> linkedHashMaps = ((SpreadPostDataInfo) e.getSource())
							.getValues();
					List<RangeModel> rs = FloatLogicImpl.getRangeByCommands(getSpreadModel(),
							linkedHashMaps.stream().collect(Collectors.toList()));

					// Ranges are collected into a set so that duplicates are styled once.
					for (RangeModel rangeModel : rs.stream().collect(Collectors.toSet())) {
						controlFloatStyle(numbers, rangeModel);
					}
				}
			}
		});

		// 添加列
		registerAfterEvent(EventConstant.ActionName.ADD_COL, (e) -> {
			AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
			adjustPositonInfo(excuteinfo);

			updateFrontFormulaToData();

		});
		// 添加行
		registerAfterEvent(EventConstant.ActionName.ADD_ROW, (e) -> {
			AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
			adjustPositonInfo(excuteinfo);
			updateFrontFormulaToData();
		});
		// 删除列
		registerAfterEvent(EventConstant.ActionName.REMOVE_COL, (e) -> {
			AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
			adjustPositonInfo(excuteinfo);
			updateFrontFormulaToData();
		});
		// 删除行
		registerAfterEvent(EventConstant.ActionName.REMOVE_ROW, (e) -> {
			AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
			adjustPositonInfo(excuteinfo);
			updateFrontFormulaToData();
		});

		registerAfterEvent(EventConstant.ActionName.CELL_SELECT, (e) -> {
			if (noEntity()) {
				return;
			}
			if (getReportTabInfoManager().getCurrSelectReportTabInfo() == null) {
				return;
			}
			// 按维度保存模式下根据选中区域锁定或解锁菜单项
			if (getTemplateModel().isSaveByDim()) {
				if (isPC()) {
					SpreadClientInvoker.invokeLockOrHideSpreadMenuItems(getClientViewProxy(), "report");
				} else {
					boolean clickOnExtArea = isClickOnExtArea((SpreadPostDataInfo) e.getSource());
					if (clickOnExtArea) {
						// clickOnExtArea is true here, so false is passed.
						LockOrUnlockSpreadItems( !clickOnExtArea);
					} else {
						LockOrUnlockSpreadItems(!isClickOnFloatArea((SpreadPostDataInfo) e.getSource()));
					}
				}
			}

			Cell cell = getEffectiveSheet().getCell(getSpreadSelector().getStartRow(),
					getSpreadSelector().getStartCol());
			// 刷新状态栏
			setReportStausBar(e);
			// 检查批注
			if (cell.getUserObject("needseq") == null) {
				chkNote(e);
			}
		});

	}

	/**
	 * 判断是否含有只读或无权限的样式数据单元格
	 * @param data
	 * @return 是否含有只读或无权限的样式数据单元格
	 */
	private boolean isHasReadOrNoPerm(SpreadPostDataInfo data){
		List<Map<String,Object>> encryptCells = new ArrayList<>();
		Recorder<Boolean> isHasReadOrNoPerm = new Recorder<>(false);
		// The lambda returns true for restricted cells. The Recorder carries the result out
		// because the return value of allMatch is not used.
		data.getValues().stream().allMatch(map -> {
			int rowIndex = (Integer) map.get("r");
			int colIndex = (Integer) map.get("c");
			Cell cell = getEffectiveSheet().getCell(rowIndex, colIndex);
			if(cell.isFloatMember()){
				boolean isRCHasReadOrNoPerm = false;
				// isHorizon() == 2 is the horizontal layout, where a floating member's row is
				// checked. Otherwise its column is checked.
				if (getSpreadModel().isHorizon() == 2) {	// 横
					List<Cell> row = getEffectiveSheet().getRow(cell.getRow());
					if (row != null) {
						isRCHasReadOrNoPerm = row.stream()
								.anyMatch(rc -> rc.getUserObject("p") != null || rc.getUserObject("r") != null);
					}
				} else {	// 纵
					List<Cell> col = getEffectiveSheet().getCol(cell.getCol());
					if (col != null) {
						isRCHasReadOrNoPerm = col.stream()
								.anyMatch(rc -> rc.getUserObject("p") != null || rc.getUserObject("r") != null);
					}
				}
				if(isRCHasReadOrNoPerm){
					Map<String,Object> valMap = new HashMap<>(8);
					valMap.put(SpreadProperties.UpdataValueMethod.R.k(),cell.getRow());
					valMap.put(SpreadProperties.UpdataValueMethod.C.k(),cell.getCol());
					valMap.put(SpreadProperties.UpdataValueMethod.V.k(),cell.getValue());
					encryptCells.add(valMap);
					isHasReadOrNoPerm.setRecord(isRCHasReadOrNoPerm);
					return isRCHasReadOrNoPerm;
				}
			}else if (cell.isMdDataDomain() && (cell.getUserObject("p") != null || cell.getUserObject("r") != null)) {
				Map<String,Object> valMap = new HashMap<>(8);
				valMap.put(SpreadProperties.UpdataValueMethod.R.k(),cell.getRow());
				valMap.put(SpreadProperties.UpdataValueMethod.C.k(),cell.getCol());
				// Formula cells get no value and are not sent back. Cells marked r resend their
				// real value, and the others are masked.
				if(!cell.hasFormula()){
					if(cell.getUserObject("r") != null){
						valMap.put(SpreadProperties.UpdataValueMethod.V.k(),cell.getValue());
					}else {
						valMap.put(SpreadProperties.UpdataValueMethod.V.k(),"******");
					}
				}
				if(valMap.containsKey("v")) {
					encryptCells.add(valMap);
				}
				isHasReadOrNoPerm.setRecord(true);
				return true;
			}
			return false;
		});
		// Pushes the original or masked values back so the client discards the rejected edit.
		if(!encryptCells.isEmpty()) {
			SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), getSpreadKey(), encryptCells);
		}
		return isHasReadOrNoPerm.getRecord();
	}

	/**
	 * 判断操作行列时是否存在含有只读或无权限的样式数据单元格
	 * @param rowCol 行号或列号
	 * @return 是否存在只读或无权限单元格
	 */
	private boolean checkDelRowColByPerm(int rowCol){
		// rowCol is a row index in horizontal layout and a column index otherwise. The result is
		// true if any cell there carries p or r.
		boolean ishasNoPermOrRead = false;
		if (getSpreadModel().isHorizon() == 2) {	// 横
			List<Cell> row = getEffectiveSheet().getRow(rowCol);
			if (row != null) {
				ishasNoPermOrRead = row.stream().anyMatch(rc -> rc.getUserObject("p") != null || rc.getUserObject("r") != null);
			}
		} else {	// 纵
			List<Cell> col = getEffectiveSheet().getCol(rowCol);
			if (col != null) {
				ishasNoPermOrRead = col.stream().anyMatch(rc -> rc.getUserObject("p") != null || rc.getUserObject("r") != null);
			}
		}
		return ishasNoPermOrRead;
	}


}
