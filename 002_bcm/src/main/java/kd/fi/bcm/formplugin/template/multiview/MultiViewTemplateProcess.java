package kd.fi.bcm.formplugin.template.multiview;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.ICommunicateBtwForm;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.multiview.handle.ViewSwitchers;
import kd.fi.bcm.formplugin.template.multiview.validators.TemplateVerification;
import kd.fi.bcm.formplugin.template.util.TemplateExtendModelRefUtil;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.util.MarkSpecialCell;
import kd.fi.bcm.formplugin.util.TemplateDimSettingUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.domain.view.event.EventConstant.ActionName;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.model.StatusBarModel;

public class MultiViewTemplateProcess extends AbstractTemplateBasePlugin implements IAfterEventHandle, ICommunicateBtwForm, MainPage {


	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(MultiViewTemplateProcess.class);
	private static final String PAGEID = "pageId";
	protected static final String TAB_VIEW = "tab_view";
	protected static final String MAPPOS = "mapposforeb";
	private static final String convert2scenarioid = "convert2scenarioid";
	private static final String convert2scenarionumber = "convert2scenarionumber";
	private static final String DIM_CACHE_KEY = "diminfo";
	private static final String PAGECACHE_OLD_MUTEX_KEY = "pageCache_oldMutexKey";
	private static final String PAGECACHE_LOCKED = "pageCache_locked";
	private static final String sfr = "sfr";
	private static final String sfc = "sfc";

	private static String getOperationSave() {
		return ResManager.loadKDString("新增保存", "MultiViewTemplateProcess_1", "fi-bcm-formplugin", new Object[0]);
	}

	@Override
	public void initialize() {
		super.initialize();
		dealOldHistoryTemplate();

		// Controls are bound unless the thread cache holds an "unbind" entry.
		if (ThreadCache.get("unbind") == null) {
			bindCtrlMapping();
		}

		getView().setVisible(false, new String[]{"btn_stylefill"});
		getView().setVisible(false, new String[]{"btn_yearvar"});
		if (BlackListUtils.hasFeatureInCm("CMTra")) {
			getView().setVisible(false, new String[]{"tab_formula"});
		}
		if (BlackListUtils.hasFeatureInCm("CMMerge")) {
			getView().setVisible(false, new String[]{"btn_extdatacalsetting", "btn_extendareasetting"});
		}
	}

	private void dealOldHistoryTemplate() {
		TemplateModel template = getTemplateModel();
		if (!template.isSaveByDim()) {
			// This counts list entries, not distinct numbers, so a dimension present in two lists
			// is counted twice here but only once in oldDimNumber.
			int oldDimSize = template.getPageDimensionEntries().size() + template.getPagePropEntries().size() + template.getViewPointDimensionEntries().size();
			Set<String> oldDimNumber = new HashSet<>(16);
			template.getPageDimensionEntries().forEach(dim -> {
				oldDimNumber.add(dim.getDimension().getNumber());
			});
			template.getViewPointDimensionEntries().forEach(dim -> {
				oldDimNumber.add(dim.getDimension().getNumber());
			});
			template.getPagePropEntries().forEach(dim -> {
				oldDimNumber.add(dim.getDimension().getNumber());
			});
			int dimSize = MemberReader.getDimNumberMapNameById(template.getModelId()).size();
			// A template not saved by dimension is left untouched only when the model has exactly
			// two more dimensions than the counted entries and neither Account nor ChangeType is
			// among them. In every other case defaults are reapplied, written back into the
			// template and the template is recached.
			if (!(dimSize - oldDimSize == 2 && !oldDimNumber.contains(DimTypesEnum.ACCOUNT.getNumber()) && !oldDimNumber.contains(DimTypesEnum.CHANGETYPE.getNumber()))) {
				getPageCache().remove("allPoint");
				TemplateDimSettingUtil.setDefaultValue(this, template, getView(), false);
				TemplateDimSettingUtil.fillBack2TemplateModel(this, template, false);
				cacheTemplateModel(template);
			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners("toolbarap");

		Tab reporttab = getControl(TAB_VIEW);
		reporttab.addTabSelectListener(this::reportTabSelected);
		initSpreadListener();
	}

	protected void reportTabSelected(TabSelectEvent evt) {
		String tabKey = evt.getTabKey();
		// With a converted scenario cached, the formula tab shows the "4formula" variant of the
		// scenario control and every other tab shows the plain one.
		if (this.getPageCache().get(convert2scenarioid) != null) {
			String scenarioKey = this.getPageCache().get("scenariof7key");
			if ("tab_formula".equals(tabKey)) {
				this.getView().setVisible(true, new String[]{(scenarioKey + "4formula")});
				this.getView().setVisible(false, new String[]{scenarioKey});
			} else {
				this.getView().setVisible(false, new String[]{(scenarioKey + "4formula")});
				this.getView().setVisible(true, new String[]{scenarioKey});
			}
		}
		// On the style tab the switch is deferred. Float positions are cached, then the client is
		// asked for its spread JSON, and syncroStyle2Model performs the switch when that JSON
		// comes back through invokeAction.
		if ("tab_style".equals(getCurrentViewTab())) {
			MarkSpecialCell.cacheOldFloat(getPageCache(), getSpreadModel());

			Map<String, String> params = new HashMap<String, String>();
			params.put("callback", "invokeAction");
			params.put("invokemethod", "syncroStyle2Model");
			SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "template_spread", params);
		} else {
			new ViewSwitchers().switchView(tabKey, this, "template_spread", false);
			// The dosave flag triggers a save right after a direct switch, and below it suppresses
			// clearing the data area.
			if (isTrueFlagInCache("dosave")) {
				this.invokeSaveEvent();
			}
		}

		// The member tab's status bar is reset with an empty model.
		if (isIncludeViewsOnCurrView("tab_memb")) {
			StatusBarModel statusBarModel = new StatusBarModel();
			SpreadClientInvoker.invokeSetDisplayContent(getClientViewProxy(), "template_spread", statusBarModel);
		}
		if (isIncludeViewsOnCurrView("tab_style")) {
			setViewSpreadJs();
			if (!(isTrueFlagInCache("dosave"))) {
				new TemplateVerification(this, "template_spread").clearValueOfDataArea(null);
			}
		}
		// Removed whichever branch ran, so dosave applies to a single tab selection only.
		this.getPageCache().remove("dosave");
		mutexControl();
	}

	/**
	 * Callback target of the invokeAction request in reportTabSelected. The JSON is stored and
	 * cached before switching, so the new view is built from the latest styles.
	 */
	public void syncroStyle2Model(String spreadJson) {
		getTemplateModel().setSpreadJson(spreadJson);
		cacheTemplateModel();
		Tab reporttab = getControl(TAB_VIEW);
		new ViewSwitchers().switchView(reporttab.getCurrentTab(), this, "template_spread", false);
		mutexControl();
	}

	protected void initSpreadListener() {
		registerBeforeEvent(ActionName.UPDATE_VALUE, e -> {
			if (isIncludeViewsOnCurrView("tab_style")) {
				Cell cell = (Cell) e.getSource();
				Object result = e.getParam();

				// 激活禁止填写数值
				if ((new TemplateVerification(this, "template_spread").isOnDataAreaRange(cell.getRow(), cell.getCol()) && null != result && !cell.hasFormula()) || new TemplateVerification(this, "template_spread").isExtDataAreaRanage(cell.getRow(), cell.getCol())) {
					cell.setValue(null);
					SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "template_spread", Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(), null)));
					e.setCancel(true);// 取消补录
					// The flag lets the UPDATE_MULVALUE handler show one tip per batch instead of
					// one per cell.
					getPageCache().put("update_value_fail", "true");
				}
			}
		});
		registerAfterEvent(ActionName.UPDATE_VALUE, e -> {
			Cell cell = (Cell) e.getSource();
			if (isIncludeViewsOnCurrView("tab_memb")) {
				handleUpdateValueEvent(cell);
			}
			// On the style tab, emptying a cell also drops its formula.
			if (isIncludeViewsOnCurrView("tab_style") && (cell.getValue() == null || StringUtils.isEmpty(cell.getValue().toString()))) {
				cell.setFormula(null);
			}
		});
		registerAfterEvent(ActionName.UPDATE_MULVALUE, e -> {
			if (getPageCache().get("update_value_fail") != null) {
				this.getView().showTipNotification(ResManager.loadKDString("报表模板中数据区域不可填写数值！", "MultiViewTemplateProcess_4", "fi-bcm-formplugin", new Object[0]));
				getPageCache().remove("update_value_fail");
			}
		});


		registerAfterEvent(ActionName.CELL_SELECT, e -> {
			sendMsg();
			if (isIncludeViewsOnCurrView("tab_style", "tab_cross")) {
				showdiplayCellDimMember();
			}
		});
		registerBeforeEvent(ActionName.UPDATE_FORMULA, e -> {
			Cell cell = (Cell) e.getSource();
			// Formulas are never allowed in an extension data area. Returning here skips the
			// dimension combination check and the c_f mark.
			if (new TemplateVerification(this, "template_spread").isExtDataAreaRanage(cell.getRow(), cell.getCol())) {
				cell.setFormula(null);
				SpreadClientInvoker.invokeSetFormulaMethod(this.getClientViewProxy(), "template_spread", Lists.newArrayList(packedSetFormulaCellMap(cell.getRow(), cell.getCol(), null)));
				e.setCancel(true);
				getPageCache().put("update_formula_fail", "true");
				return;
			}
			String value = cell.getFormula();
			if (StringUtils.isEmpty(value)) {
				// When the cell has no formula yet, the incoming event parameter is checked
				// instead.
				value = String.valueOf((Object) e.getParam());
			}
			if (StringUtils.isNotEmpty(value)) {
				String msg = checkCanAddFormula(cell.getRow(), cell.getCol());
				if (StringUtils.isNotEmpty(msg)) {
					getPageCache().put("set_formula_fail", "true");
					SpreadClientInvoker.invokeSetFormulaMethod(this.getClientViewProxy(), "template_spread", Lists.newArrayList(packedSetFormulaCellMap(cell.getRow(), cell.getCol(), null)));
					e.setCancel(true);
				}
			}
			cell.getUserObject().put("c_f", true);
		});
		registerAfterEvent(ActionName.UPDATE_MULFORMULA, e -> {
			if (getPageCache().get("update_formula_fail") != null) {
				this.getView().showTipNotification(ResManager.loadKDString("报表模板中拓展数据区域不可填写公式。", "MultiViewTemplateProcess_91", "fi-bcm-formplugin", new Object[0]));
				getPageCache().remove("update_formula_fail");
			} else if (getPageCache().get("set_formula_fail") != null) {
				this.getView().showTipNotification(ResManager.loadKDString("单元格维度组合不可填写公式。", "MultiViewTemplateProcess_99", "fi-bcm-formplugin", new Object[0]));
				getPageCache().remove("set_formula_fail");
			}
		});
		// Before-handlers can cancel a row or column change. After-handlers, including the one for
		// pasting copied cells, realign positions, floats and extension ranges.
		registerBeforeEvent(ActionName.ADD_ROW, this::operationCheck);
		registerBeforeEvent(ActionName.REMOVE_ROW, this::operationCheck);
		registerBeforeEvent(ActionName.ADD_COL, this::operationCheck);
		registerBeforeEvent(ActionName.REMOVE_COL, this::operationCheck);

		registerAfterEvent(ActionName.ADD_ROW, this::invokeAddOrRemove);
		registerAfterEvent(ActionName.REMOVE_ROW, this::invokeAddOrRemove);
		registerAfterEvent(ActionName.ADD_COL, this::invokeAddOrRemove);
		registerAfterEvent(ActionName.REMOVE_COL, this::invokeAddOrRemove);
		registerAfterEvent(ActionName.INSERT_COPIED_CELL, this::invokeAddOrRemove);
	}

	public boolean isIncludeViewsOnCurrView(String... views) {
		Tab reporttab = getControl(TAB_VIEW);
		String currView = reporttab.getCurrentTab();
		for (String view : views) {
			if (currView.equals(view)) {
				return true;
			}
		}
		return false;
	}

	private void operationCheck(NotifyEvent notifyEvent) {
		// Float positions are cached before the change so later handlers can compare against them.
		MarkSpecialCell.cacheOldFloat(getPageCache(), getSpreadModel());
		AskExcuteInfo info = (AskExcuteInfo) notifyEvent.getSource();
		// Before columns are deleted, the extension field columns at each deleted index are
		// removed from every area.
		if (info.getOperation() == 1 && info.getMethod() == RowColExcuteEnum.DELETECOL) {
			Set<PositionInfo> postionInfoSet = getSpreadModel().getAreaManager().getPostionInfoSet();
			if (!postionInfoSet.isEmpty()) {
				List<Integer> operationdata = info.getOperationdata();
				postionInfoSet.forEach(ps -> {
					if (ps != null) {
						operationdata.forEach(index -> deleteExtColField(ps, index));
					}
				});
			}
		} else if (info.getOperation() == 0 && info.getMethod() == RowColExcuteEnum.DELETEROW && isNotAllowDeleteRow(info)) {
			notifyEvent.setCancel(true);
			this.getView().showTipNotification(ResManager.loadKDString("删行失败，拓展数据区域至少保留两行", "MultiViewTemplateProcess_87", "fi-bcm-formplugin", new Object[0]));
			return;
		}
	}

	private boolean isNotAllowDeleteRow(AskExcuteInfo info) {
		Set<PositionInfo> postionInfoSet = getSpreadModel().getAreaManager().getPostionInfoSet();
		if (postionInfoSet.isEmpty()) {
			return false;
		}
		return postionInfoSet.stream().anyMatch(positionInfo -> {
			return positionInfo.getExtendInfo() != null && isDoExtAreaRange(positionInfo, info.getOperationdata(), true);
		});
	}

	private boolean isDoExtAreaRange(PositionInfo ps, List<Integer> operationdata, boolean isDoRow) {
		if (isDoRow) {
			String[] rows = ExcelUtils.calRowAxisSerial(ps.getAreaRange());
			int count = 0;
			for (String row : rows) {
				if (operationdata.contains(Integer.parseInt(row) - 1)) {
					count++;
				}
			}
			// Row strings are parsed and lowered by one to match the indices in operationdata.
			// Deletion is refused when fewer than two rows of the area would remain. For rows "3"
			// to "6", deleting indices 3 and 4 leaves 2 rows and is allowed; deleting 3, 4 and 5
			// leaves 1 row and is refused.
			return rows.length - count < 2;
		} else {
			String[] split = ps.getAreaRange().split(":");
			int minCol = ExcelUtils.pos2X(split[0]);
			int maxCol = ExcelUtils.pos2X(split[1]);
			// 大于等于扩展数据区域的列范围，不允许删除
			return minCol <= operationdata.get(0) && maxCol >= operationdata.get(operationdata.size() - 1);
		}
	}

	private void invokeAddOrRemove(NotifyEvent notifyEvent) {
		MarkSpecialCell.cacheOldFloat(getPageCache(), getSpreadModel());
		AskExcuteInfo info = (AskExcuteInfo) notifyEvent.getSource();
		boolean isSupportUndo = ConfigServiceHelper.getBoolParam(getModelId(), "isSupportUndo");
		// 扩展属性区域取消支持增删行列撤销
		boolean isMatchArea = true;
		for (PositionInfo positionInfo : getSpreadModel().getAreaManager().getPostionInfoSet()) {
			if (RowColExcuteEnum.DELETECOL == info.getMethod() || RowColExcuteEnum.INSERTCOL == info.getMethod()) {
				isMatchArea = SpreadAreaUtil.matchColsInArea(info.getOperationdata(), positionInfo);
			} else if (RowColExcuteEnum.DELETEROW == info.getMethod() || RowColExcuteEnum.INSERTROW == info.getMethod()) {
				isMatchArea = SpreadAreaUtil.matchRowsInArea(info.getOperationdata(), positionInfo);
			}
			if (isMatchArea) {
				break;
			}
		}

		// 老模板不支持撤销相关的操作指令
		if (!getTemplateModel().isSaveByDim()) {
			isMatchArea = false;
		}
		// Both branches send the same map to the client. Only this branch sets the undo flag
		// first, so isUndo is true in the map. Nothing is sent when the operation is already an
		// undo.
		if (isSupportUndo && !info.isUndo() && !isMatchArea) {
			info.setUndo(true);
			LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
			map.put("status", true);
			map.put("data", info.getOperationdata());
			map.put("isUndo", info.isUndo());
			// 高级能力增加是否进行样式复制参数
			if (ActionName.INSERT_COPIED_CELL == info.getActionname()) {
				map.put("copyStyle", false);
			}
			((IClientViewProxy) getView().getService(IClientViewProxy.class)).invokeControlMethod("template_spread", info.getMethod().getMethod(), new Object[]{map});
		} else if (!info.isUndo()) {
			LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
			map.put("status", true);
			map.put("data", info.getOperationdata());
			map.put("isUndo", info.isUndo());
			if (ActionName.INSERT_COPIED_CELL == info.getActionname()) {
				map.put("copyStyle", false);
			}
			((IClientViewProxy) getView().getService(IClientViewProxy.class)).invokeControlMethod("template_spread", info.getMethod().getMethod(), new Object[]{map});
		}
		// 调整位置
		adjustPosition(info);
		// 调整浮动格
		TemplateFloatUtil.setRightFloatModel(getSpreadModel(), getTemplateModel());
		// 调整拓展范围
		adjustExtRange();
		// 刷新模型
		cacheTemplateModel();
		// Marks are cleared before redrawing so marks at the old positions do not remain.
		MarkSpecialCell.clearAreaMarkPoint(getSpreadModel(), getView(), "template_spread");
		MarkSpecialCell.drawMarkPoint(getPageCache(), getView(), getSpreadModel(), "template_spread");
		updateFrontFormulaToData();

		// 偏离位移
		uodateOffset(notifyEvent);
		copyCellsTo(info);
	}

	/**
	 * Extension areas are dropped from the spread's area set when their data model has no fields,
	 * or when their columns name none of its fields. Their range entries are also removed from the
	 * template.
	 */
	private void adjustExtRange() {
		Set<PositionInfo> postionInfoSet = getSpreadModel().getAreaManager().getPostionInfoSet();
		if (postionInfoSet.isEmpty()) {
			return;
		}
		// 如果拓展数据没有维度明细行，则需要让其从模型面板删除
		if (postionInfoSet.stream().anyMatch(ps -> ps.getExtendInfo() != null)) {
			Map<String, Long> allExtendDataModel = TemplateExtendModelRefUtil.getAllExtendDataModel(getModelId());
			Set<PositionInfo> removeList = new HashSet<>(16);
			postionInfoSet.forEach(ps -> {
				ExtendInfo extendInfo = ps.getExtendInfo();
				if (extendInfo != null) {
					String extModelNumber = extendInfo.getExtModelNumber();
					ExtendsModel extendsModel = new ExtendsModel().getExtendsModel(allExtendDataModel.get(extModelNumber));
					List<ExtFieldEntry> extFieldEntry = extendsModel.getExtFieldEntry();
					if (extFieldEntry.isEmpty()) {
						removeList.add(ps);
						return;
					}
					List<String> cols = extendInfo.getCols();
					if (cols == null || cols.isEmpty() || cols.stream().noneMatch(col -> extFieldEntry.stream().anyMatch(extField -> extField.getExtField().getNumber().equals(col)))) {
						removeList.add(ps);
					}
				}
			});
			getSpreadModel().getAreaManager().getPostionInfoSet().removeAll(removeList);

			List<AreaRangeEntry> removetmplist = new ArrayList<>(16);
			getTemplateModel().getAreaRangeEntries().forEach(areaRangeEntry -> {
				removeList.forEach(postionInfo -> {
					setExtDataModelToSpread(postionInfo, false, true);
					// Range entries are matched to removed areas by equal range strings.
					if (postionInfo.getAreaRange().equals(areaRangeEntry.getAreaRange())) {
						removetmplist.add(areaRangeEntry);
					}
				});
			});
			getTemplateModel().getAreaRangeEntries().removeAll(removetmplist);
		}
	}
}
