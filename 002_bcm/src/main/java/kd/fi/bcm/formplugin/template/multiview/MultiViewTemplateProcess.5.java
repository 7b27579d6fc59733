package kd.fi.bcm.formplugin.template.multiview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.ICommunicateBtwForm;
import kd.fi.bcm.formplugin.template.multiview.handle.ViewSwitchers;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

public class MultiViewTemplateProcess extends AbstractTemplateBasePlugin implements IAfterEventHandle, ICommunicateBtwForm, MainPage {

	/**
	 * Clear, restore and modify are refused when the selection lies in an extended data area. The
	 * client selection is re-sent at the end so the same range stays selected after the view
	 * refresh.
	 */
	private void handleCrossViewItemClickEvent(String itemKey) {
		SpreadSelector spreadSelector = getSpreadSelector();
		if (isExtDataAreaRanage(spreadSelector.getRangePosition())
				&& Arrays.asList("btn_clearcross", "btn_restorecross",
				"btn_modifycross").contains(itemKey)) {
			throw new KDBizException(ResManager.loadKDString("所选单元格在拓展数据区域内，不支持修改成员组合。",
					"MultiViewTemplateProcess_101", "fi-bcm-formplugin", new Object[0]));
		}
		Map<String, Object> params = new HashMap<>();
		params.put(SpreadProperties.FieldInsertMethod.R.k(), spreadSelector.getStartRow());
		params.put(SpreadProperties.FieldInsertMethod.C.k(), spreadSelector.getStartCol());
		// Row and column counts are inclusive. For example, rows 3 to 5 give a count of 3.
		params.put(SpreadProperties.FieldInsertMethod.RC.k(), spreadSelector.getEndRow() - spreadSelector.getStartRow() + 1);
		params.put(SpreadProperties.FieldInsertMethod.CC.k(), spreadSelector.getEndCol() - spreadSelector.getStartCol() + 1);
		switch (itemKey) {
		case "btn_clearcross":
			checkIsInDynaScopeModify(); // 不能有动态范围
			handleDimCrossSetting(true);
			break;
		case "btn_restorecross":
			checkIsInDynaScopeModify(); // 不能有动态范围
			handleDimCrossSetting(false);
			break;
		case "btn_modifycross":
			boolean can = TemplateFloatUtil.checkIfCanChangeMember(
					TemplateFloatUtil.getPositionInfobyCell(this.getSpreadModel(),spreadSelector.getStartPosition()),
					spreadSelector.getStartPosition());
			if(!can) {
				this.getView().showTipNotification(ResManager.loadKDString("当前范围设置了浮动，不允许修改组合。",
						"MultiViewTemplateProcess_16", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			handleModifyCrossSetting();
			break;
		default:
			break;
		}
		// This is also reached for unknown item keys. It is skipped only when modify is blocked by
		// a float, because that path returns early.
		SpreadClientInvoker.invokeSetSelectionsMethod(getClientViewProxy(), "template_spread", params);
	}

	/**
	 * 选中动态范围的交叉范围，不支持交叉设置
	 */
	private void checkIsInDynaScopeModify() {
		checkSelectedPositionOnArea();
		// pos2XY gives [column, row], so index 1 is passed as the row bounds and index 0 as the
		// column bounds.
		String[] area = getSelectorRect().split(":");
		int[] startXY = ExcelUtils.pos2XY(area[0]);
		int[] endXY = ExcelUtils.pos2XY(area[1]);
		List<PositionInfo> poss = getOverlapPositions(getSelectorRect());
		poss.forEach(pos -> {
			if(pos.getBasePoints().isEmpty()) {
				return;
			}
			pos.getBasePoints().forEach(bp -> {
				String[] dynaRange = bp.getDynaRange().split(":");
				int[] fromXY = ExcelUtils.pos2XY(dynaRange[0]);
				int[] toXY = ExcelUtils.pos2XY(dynaRange[1]);
				// Every selected cell is tested against every base point of every overlapping
				// area.
				this.getEffectiveSheet().iteratorRangeCells(startXY[1], endXY[1], startXY[0], endXY[0], true, cell -> {
					String position = ExcelUtils.xy2Pos(cell.getCol(), cell.getRow());
					// Only cells inside this area's range count. Selected cells outside it never
					// trigger the error.
					if (ExcelUtils.isOverlap(pos.getAreaRange(), String.join(":", position, position))) {
						boolean isInnerRange = false;
						// For horizontal expansion only the column must fall in the dynamic range,
						// and the row is ignored. For vertical expansion it is the reverse.
						if (bp.isDirectHoriz()) {  // 横向扩展，按列判断
							if(cell.getCol() >= fromXY[0] && cell.getCol() <= toXY[0]) {
								isInnerRange = true;
							}
						} else { // 纵向扩展  按行判断
							if(cell.getRow() >= fromXY[1] && cell.getRow() <= toXY[1]) {
								isInnerRange = true;
							}
						}
						// The first matching cell throws and aborts the whole operation, so no
						// cross setting is changed.
						if(isInnerRange) {
							throw new KDBizException(ResManager.loadKDString("选中范围包含浮动单元格，不可执行该操作。",
									"MultiViewTemplateProcess_19", "fi-bcm-formplugin", new Object[0]));

						}
					}
				});
			});
		});
	}

	/**
	 * 确认后删除区域的关联设置信息，如浮动 交叉设置
	 */
	private void handleDeleteAreaEvent() {
		// This only asks for confirmation. The deletion runs in confirmCallBack under the id
		// "deletearea_comfirm", which must match exactly.
		checkSelectedPositionOnArea();
		PositionInfo pos = getOverlapPosition(getSelectorRect());
		getView().showConfirm(
				String.format(ResManager.loadKDString(
						"是否确定删除数据区域%s？如确认将删除该区域内所有维度成员相关设置信息。", "MultiViewTemplateProcess_21", "fi-bcm-formplugin", new Object[0]),
						pos.getAreaRange()),
				MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deletearea_comfirm", this));
	}

	/**
	 * 实际删除动作执行方法 删除区域收集的信息和区域内的单元格信息
	 */
	private void deleteAreaRelaSetting() {
		// The area is looked up again from the selection as it is when the dialog is confirmed.
		PositionInfo pos = getOverlapPosition(getSelectorRect());
		// 移除area时，删除拓展区域的Colheader
		if(pos.getExtendInfo() != null) {
			// The extension header is cleared while the position still holds its range and
			// extension info, before the area is removed.
			setExtDataModelToSpread(pos, false, true);
			cleanExtColHeader(pos);
		}
		// The area is removed from both the spread model and the template model so the two stay in
		// step.
		this.getSpreadModel().getAreaManager().removeArea(pos);
		this.getTemplateModel().getAreaRangeEntries().remove(this.getTemplateModel().findAreaByArea(pos.getAreaRange()));
		cleanCrossCellInfo(pos.getAreaRange()); // 删除区域内的单元格信息
		// Both models are cached only after all changes, so the refreshed view reads the final
		// state.
		cacheSpreadModel();
		cacheTemplateModel();
		// 重新刷新当前视图
		ViewSwitchers vs = new ViewSwitchers();
		Tab reporttab = this.getControl("tab_view");
		vs.switchView(reporttab.getCurrentTab(), this, "template_spread", true);
		this.getView()
				.showSuccessNotification(String.format(ResManager.loadKDString("成功删除区域%s", "MultiViewTemplateProcess_22", "fi-bcm-formplugin", new Object[0]),
						pos.getAreaRange()));
		// 删除缓存信息
		this.getPageCache().remove("diminfo");
	}

	/**
	 * 判断选择区域是否有数据区域
	 */
	private void checkSelectedPositionOnArea() {
		PositionInfo pos = getOverlapPosition(getSelectorRect());
		if (pos == null) {
			throw new KDBizException(
					ResManager.loadKDString("请选择数据区域内的单元格进行该操作。", "MultiViewTemplateProcess_23", "fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * 修改单元格交叉设置
	 */
	private void handleModifyCrossSetting() {
		// 所选单元格不在数据区域内时提示
		String[] entityNums = findEntityNumBySpecifiedArea(this.getSpreadSelector().getStartPosition());
		// A null result means the start cell is in no data area.
		if(entityNums == null) {
			throw new KDBizException(
					String.format(ResManager.loadKDString("所选单元格%s未在任何数据区域内。", "MultiViewTemplateProcess_24", "fi-bcm-formplugin", new Object[0]),
							this.getSpreadSelector().getStartPosition()));
		}
		openFormPage("bcm_template_membsetlist", "modifyCrossCellF7");
	}


	/**
	 * 解除或恢复所选单元格的交叉关系
	 */
	private void handleDimCrossSetting(boolean isClear) {
		checkSelectedPositionOnArea();
		PositionInfo pos = getOverlapPosition(getSelectorRect(), false);
		if (pos == null) {
			throw new KDBizException(
					String.format(ResManager.loadKDString("所选单元格%s未在任何数据区域内。", "MultiViewTemplateProcess_24", "fi-bcm-formplugin", new Object[0]),
							this.getSpreadSelector().getStartPosition()));
		}
		// Only the start position of the selection is tested against the area range.
		if (!ExcelUtils.isWithInScope(pos.getAreaRange(), this.getSpreadSelector().getStartPosition())
				) { // 判断开始位置在数据区域内
			throw new KDBizException(
					String.format(ResManager.loadKDString("选择区域%1$s部分单元格在数据区域%2$s之外。", "MultiViewTemplateProcess_25", "fi-bcm-formplugin", new Object[0]),
							getSelectorRect(), pos.getAreaRange()));
		}
		String[] splitArr = getSelectorRect().split(":");
		int[] startXY = ExcelUtils.pos2XY(splitArr[0]);
		int[] endXY = ExcelUtils.pos2XY(splitArr[1]);
		this.getEffectiveSheet().iteratorRangeCells(startXY[1], endXY[1], startXY[0], endXY[0], true, cell -> {
			// Restore sets not_cross to false. Both paths drop edit_cross.
			cell.setUserObject("not_cross", isClear);
			cell.removeUserObject("edit_cross");
			// Clearing also drops the member combination, the value and the data-domain flag.
			// Restore leaves these for the cross view to rebuild.
			if(isClear) {
				cell.removeUserObject("cross_nums");
				cell.removeUserObject("cross_name");
				cell.setMdDataDomain(false);
				cell.setValue(null);
			}
		});
		ViewSwitchers vs = new ViewSwitchers();
		vs.switchView("tab_cross", this, "template_spread", true);
		cacheSpreadModel();
	}

	/**
	 * 打开浮动设置
	 */
	private void openFloatSetting() {
		// 打开浮动设置弹窗
		String select = getSpreadSelector().getRect();
		// 获得映射的业务范围
		PositionInfo ps0 = getMappingFloatPosition(select);
		// The popup receives the checked position, not the raw mapped one.
		PositionInfo ps = checkAreaSetting(ps0, true);
		FormShowParameter formShowParameter = new FormShowParameter();
		TemplateModel template = getTemplateModel();
		formShowParameter.setFormId("bcm_template_floatsetting");
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
		// The current sheet is written into the template before it is serialized, so the popup
		// sees unsaved edits.
		template.setData(this.getSpreadModelSerial());
		List<String> filterDimList = new ArrayList<String>(16);
		// 获取视图过滤维度信息发送给弹窗作为可选浮动维度
		template.getFilterDimensionEntries().forEach(filterDimensionEntry -> {
			filterDimList.add(filterDimensionEntry.getDimension().getNumber());
		});
		formShowParameter.setCustomParam("FilterDimensions", filterDimList);
		formShowParameter.setCustomParam(KEY_TEMPLATE_MODEL, this.getTemplateModelSerial());
		formShowParameter.setCustomParam("ps", toByteSerialized(ps));
		formShowParameter.setCustomParam("select", select);
		formShowParameter.setCaption(ResManager.loadKDString("浮动设置", "MultiViewTemplateProcess_26", "fi-bcm-formplugin", new Object[0]));
		formShowParameter.setPageId(getPageIdAndCache(this.getPageCache(), "bcm_template_floatsetting"));
		CloseCallBack closeCallBack = new CloseCallBack(this, "callBack4FloatSetting");
		formShowParameter.setCloseCallBack(closeCallBack);
		this.getPageCache().put("pageId", formShowParameter.getPageId());
		this.getView().showForm(formShowParameter);
		// The visible controls stay disabled while the float popup is open.
		this.getView().setEnable(false, getVisibleCtrlKeys());
	}

	protected void handleSaveEvent() {
		// Saving runs only from the style tab. Otherwise the style tab is activated and "dosave"
		// records that a save is pending.
		if("tab_style".equals(this.getPageCache().get("tab_current_key"))) {
			invokeSaveEvent();
		} else {
			Tab reporttab = this.getControl("tab_view");
			reporttab.activeTab("tab_style");
			cacheTrueOrFalseFlag("dosave", true);
		}
	}

	private void invokeSaveEvent() {
		Map<String, String> params = new HashMap<>();
		params.put("callback", "invokeAction");
		params.put("invokemethod", "actionSave");
		// The client returns the spread JSON and calls back invokeAction with actionSave, which
		// does the actual save.
		SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "template_spread", params);
	}

	/**
	 * 弹窗交互信息回传
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		String key = e.getCallBackId();
		switch (key) {
			case "deletearea_comfirm":
				if (e.getResult().equals(MessageBoxResult.Yes)) {
					deleteAreaRelaSetting();
				}
				break;
			case "save_comfirm":
				// The close flag and the formula-editor cache are handled whatever the answer is.
				cacheTrueOrFalseFlag("close_window", true); // 标记关闭页面
				this.getPageCache().remove("formulaedit");// 清除公式编辑器缓存
				if (e.getResult().equals(MessageBoxResult.Yes)) {
					// The save permission is checked before saving. Answering no closes without
					// saving.
					checkPerm("btn_save");
					handleSaveEvent();
				} else {
					this.getView().close();
				}
				break;
			case "resetarea_comfirm":
				if (e.getResult().equals(MessageBoxResult.Yes)) {
					// Reset removes the old area but keeps its cell contents, then reopens area
					// setup.
					PositionInfo pos = getOverlapPosition(getSelectorRect());
					// 移除area时，删除拓展区域的ColHeader
					if(pos.getExtendInfo() != null) {
						setExtDataModelToSpread(pos, false, true);
						cleanExtColHeader(pos);
					}
					this.getSpreadModel().getAreaManager().removeArea(pos);
					this.getTemplateModel().getAreaRangeEntries().remove(
							this.getTemplateModel().findAreaByArea(pos.getAreaRange()));
					cacheSpreadModel();
					cacheTemplateModel();
					openFloat("area");
				}
				break;
			// This is the same removal as a reset, but it then opens extended data model
			// selection.
			case "resetextarea_comfirm":
				if (e.getResult().equals(MessageBoxResult.Yes)) {
					PositionInfo pos = getOverlapPosition(getSelectorRect());
					// 移除area时，删除拓展区域的ColHeader
					if (pos.getExtendInfo() != null) {
						setExtDataModelToSpread(pos, false, true);
						cleanExtColHeader(pos);
					}
					this.getSpreadModel().getAreaManager().removeArea(pos);
					this.getTemplateModel().getAreaRangeEntries().remove(this.getTemplateModel()
							.findAreaByArea(pos.getAreaRange()));
					cacheSpreadModel();
					cacheTemplateModel();
					openFormPage("bcm_extdatamodel_select", "callBack4ExtendAreaSetting");
				}
				break;
			case "exitorgtemplate_comfirm":
				if (e.getResult().equals(MessageBoxResult.Yes)) {
					this.getPageCache().put("isSaveEntry", Boolean.TRUE.toString());
					this.handleSaveEvent();
				}
				break;
			case "recoverOrgTemplate_comfirm":
				// Cancel does nothing. Yes saves with the recover flag, and any other answer saves
				// without it.
				if (e.getResult().equals(MessageBoxResult.Cancel)) {
					break;
				}
				if (e.getResult().equals(MessageBoxResult.Yes)) {
					this.getPageCache().put("recoverOrgTemplate", Boolean.TRUE.toString());
				}
				this.handleSaveEvent();
				break;
			default:
				break;
		}
	}

	/**
	 * 数据区域设置事件处理方法
	 */
	private void handleAreaSettingEvent() {
		// "areasetting" records the outcome as "false" or "true" in the page cache.
		if (this.getSpreadSelector() == null) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请先选择单元格范围，再进行设置。", "MultiViewTemplateProcess_28", "fi-bcm-formplugin", new Object[0]));
			this.getPageCache().put("areasetting", "false");
		} else {
			List<AreaRangeEntry> entries = this.getTemplateModel().findOverlapAreaByAreas(getSelectorRect());
			// If two or more existing areas overlap the selection, they are all removed and
			// replaced by one area built from the selection.
			boolean isMoreOne = entries.size() > 1;

			if (isMoreOne) {
				// 移除所有重叠区域，合并为一个新区域
				entries.forEach(area -> {
					PositionInfo ps = new PositionInfo(area.getStartPosition(),
							area.getAreaRange());
					ps = this.getSpreadModel().getAreaManager().findPositionInfo(area.getStartPosition(),
							area.getAreaRange());
					// The template entry is removed even when the spread model has no matching
					// position.
					if (ps != null) {
						this.getSpreadModel().getAreaManager().removeArea(ps);
						// Cells of each merged area are wiped, so their cross settings do not
						// survive the merge.
						cleanCrossCellInfo(ps.getAreaRange());
					}
					this.getTemplateModel().getAreaRangeEntries().remove(area);
				});
				// addArea2TemplateModel does not add the entry to the list. The caller adds it
				// here and at the single-area path.
				AreaRangeEntry newArea = addArea2TemplateModel();
				PositionInfo newps = new PositionInfo(newArea.getStartPosition(), newArea.getAreaRange());
				newps.setSplit(true);
				this.getSpreadModel().getAreaManager().addArea(newps, null, null);
				this.getTemplateModel().getAreaRangeEntries().add(newArea);
			} else {
				PositionInfo ps = getOverlapPosition(getSelectorRect());
				if (ps == null) {
					AreaRangeEntry areaEntry = addArea2TemplateModel();
					this.getTemplateModel().getAreaRangeEntries().add(areaEntry);
					// 新增区域时，将区域新增到spreadModel中
					PositionInfo newps = new PositionInfo(areaEntry.getStartPosition(), areaEntry.getAreaRange());
					newps.setSplit(true);
					this.getSpreadModel().getAreaManager().addArea(newps, null, null);
				} else { // 重设已有区域
					// An existing area is reset in place instead of being replaced.
					String area = getSelectorRect();
					int[] startPosXY = ExcelUtils.pos2XY(getSpreadSelector().getStartPosition());
					SpreadUtils.cleanCellInfoBySpecifiedArea(this.getEffectiveSheet(), area, cell -> {
						// 重新设置区域不是开始位置 但与之前的区域属性交集仍然是数据设置，清空设置
						if ((cell.getRow() != startPosXY[1] && cell.getCol() != startPosXY[0]
								&& ExcelUtils.isOverlap(getSelectorRect(), String.join(":", cell.getExcelAxis(), cell.getExcelAxis())))
								|| (boolean) cell.getUserObject("not_cross", false)) {
							cell.clearAllUserObject();
							cell.setValue(null);
							cell.setMdDataDomain(false);
						}
					});
					// Base points are dropped, so float settings on the old area do not carry
					// over.
					ps.getBasePoints().clear();
					ps.setStartPosition(this.getSpreadSelector().getStartPosition());
					ps.setAreaRange(area);
					ps.setSplit(true);
					// The template entry gets the same start and range as the position so both
					// models agree.
					AreaRangeEntry areaEntry = entries.get(0);
					areaEntry.setStartPosition(this.getSpreadSelector().getStartPosition());
					areaEntry.setAreaRange(getSelectorRect());
				}
			}
			cacheSpreadModel();
			cacheTemplateModel();
			this.getView()
					.showSuccessNotification(String.format(ResManager.loadKDString("数据开始位置[%s]设置成功。", "MultiViewTemplateProcess_29", "fi-bcm-formplugin", new Object[0]),
							this.getSpreadSelector().getStartPosition()));
			this.getPageCache().put("areasetting", "true");
		}
	}

	/**
	 * 清除区域开始位置上一行的拓展列头
	 */
	private void cleanExtColHeader(PositionInfo ps) {
		ExtendInfo extendInfo = ps.getExtendInfo();
		if(extendInfo == null) {
			return;
		}
		String areaRange = ps.getAreaRange();
		Point startPoint = ExcelUtils.pos2Point(areaRange.split(":")[0]);
		Point endPoint = ExcelUtils.pos2Point(areaRange.split(":")[1]);
		// x is the column and y is the row. For example, area B3:D5 clears cells B2, C2 and D2.
		for (int i = startPoint.x; i <= endPoint.x; i++) {  // 列
			Cell cell = this.getEffectiveSheet().getCell(startPoint.y - 1, i);  // 需要在startPoint的上一行
			cell.removeUserObject("ext_col");
			cell.setValue(null);
		}
	}

	/**
	 * 清除交叉设置的结果信息
	 */
	private void cleanCrossCellInfo(String area) {
		SpreadUtils.cleanCellInfoBySpecifiedArea(this.getEffectiveSheet(), area, cell -> {
			cell.setValue(null);
			cell.setMdDataDomain(false);
			cell.clearAllUserObject();
		});
	}

	private AreaRangeEntry addArea2TemplateModel() {
		// The entry is built from the current selection only.
		AreaRangeEntry area = new AreaRangeEntry(this.getTemplateModel());
		area.setAreaRange(getSpreadSelector().getRect());
		area.setStartPosition(getSpreadSelector().getStartPosition());
		return area;
	}

	/**
	 * 所选范围不与任何区域重叠时返回true，否则提示并返回false
	 */
	private boolean checkDataPositionSettingCondition2() {
		// Only the presence of an overlap matters here, not which area overlaps.
		AreaRangeEntry e = getOverlapAreaRange(this.getSpreadSelector().getRect());
		boolean isOverlap = false;
		if (e != null) {
			isOverlap = true;
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择区域外的单元格后重试。", "MultiViewTemplateProcess_31", "fi-bcm-formplugin", new Object[0]));
		}
		return !isOverlap;
	}

}
