package kd.fi.bcm.formplugin.template.multiview;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PositionTypeEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.ICommunicateBtwForm;
import kd.fi.bcm.formplugin.template.multiview.handle.ViewSwitchers;
import kd.fi.bcm.formplugin.util.TemplateDimSettingUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.PrintLogger;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;

public class MultiViewTemplateProcess extends AbstractTemplateBasePlugin implements IAfterEventHandle, ICommunicateBtwForm, MainPage {

	/**
	 * Decides whether an extension area may be placed. With a null ps the candidate is the single
	 * column at the selector start, 11 rows tall; for example, a start at row y = 4 checks rows 4
	 * to 14.
	 */
	private boolean checkAreaForExt(PositionInfo ps) {
		int minRow, maxRow;
		String areRange;
		if (null == ps) {
			String startPosition = getSpreadSelector().getStartPosition();
			Point point = ExcelUtils.pos2Point(startPosition);
			minRow = point.y;
			maxRow = point.y + 10;
			int maxCol = point.x;
			areRange = startPosition + ":" + ExcelUtils.xy2Pos(maxCol, maxRow);
		} else {
			areRange = ps.getAreaRange();
			String[] split = areRange.split(":");
			minRow = ExcelUtils.pos2Y(split[0]);
			maxRow = ExcelUtils.pos2Y(split[1]);
		}

		Set<PositionInfo> postionInfoSet = getSpreadModel().getAreaManager().getPostionInfoSet();
		// With no areas defined yet, there is nothing to collide with.
		if (postionInfoSet.isEmpty()) {
			return true;
		}

		// A range identical to an existing area counts as re-saving that area, not adding a new
		// one.
		if (null != ps &&  postionInfoSet.stream().anyMatch(pos -> ps.getAreaRange().equals(pos.getAreaRange()))) {
			return true;
		}

		for (PositionInfo positionInfo : postionInfoSet) {

			// Reaching the area this extension was edited from accepts at once, so areas later in
			// the set are not checked.
			if (null != ps && positionInfo.getAreaRange().equals(ps.getOriginalAreaRange()) && positionInfo.getExtendInfo() != null)
				return true;

			// Overlap is tested before the row-band test so that overlapping areas get the more
			// specific message.
			if (ExcelUtils.isOverlap(positionInfo.getAreaRange(), areRange)) {
				getView().showTipNotification(ResManager.loadKDString("数据区域存在重叠，不允许设置扩展数据区域。", "MultiViewTemplateProcess_83", "fi-bcm-formplugin", new Object[0]));
				return false;
			}

			String[] arr = positionInfo.getAreaRange().split(":");
			Point psstartPoint = ExcelUtils.pos2Point(arr[0]);
			Point psendPoint = ExcelUtils.pos2Point(arr[1]);

			// Any existing area sharing even one row with the candidate blocks it, whatever the
			// columns.
			if (minRow <= psendPoint.y && maxRow >= psstartPoint.y) {
				getView().showTipNotification(ResManager.loadKDString("拓展区域的左边或者右边已经存在数据区域，不允许设置拓展数据区域。", "MultiViewTemplateProcess_93", "fi-bcm-formplugin", new Object[0]));
				return false;

			}

			List<BasePointInfo> basePoints = positionInfo.getBasePoints();
			if (!basePoints.isEmpty()) {
				for (BasePointInfo basePointInfo : basePoints) {
					// A single column-floating base point in any area rejects the extension.
					if (basePointInfo.isDirectHoriz()) {
						getView().showTipNotification(ResManager.loadKDString("当前模板存在列浮动，不允许设置扩展数据区域。", "MultiViewTemplateProcess_84", "fi-bcm-formplugin", new Object[0]));
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Returns "col", "row" or "" (no lock). The result is only non-empty when the selector sits on
	 * the area's start cell and a base point's dynamic range begins in that same column or row.
	 */
	private String getLockType(PositionInfo posInfo) {
		// 根据返回值确定锁维度的类型
		String lock = "";
		if (ExcelUtils.xy2Pos(getSelectorStartCol(), getSelectorStartRow()).equals(posInfo.getStartPosition())) {
			int sx = ExcelUtils.pos2X(posInfo.getStartPosition().split(":")[0]);
			int sy = ExcelUtils.pos2Y(posInfo.getStartPosition().split(":")[0]);
			for (BasePointInfo b : posInfo.getBasePoints()) {
				if (b.isDirectHoriz()) {
					int x = ExcelUtils.pos2X(b.getDynaRange().split(":")[0]);
					if (x == sx) {
						lock = "col";
						break;
					}
				} else {
					int y = ExcelUtils.pos2Y(b.getDynaRange().split(":")[0]);
					if (y == sy) {
						lock = "row";
						break;
					}
				}
			}
		}
		return lock;
	}

	private String getLockDim() {
		// Reads the "vardim" marker from the first sheet at the selector start; null when the cell
		// carries none.
		Cell cell = getSpreadModel().getBook().getSheet(0).getCell(getSelectorStartRow(), getSelectorStartCol());
		if (cell.getUserObject("vardim") != null)
			return (String) cell.getUserObject("vardim");
		return null;

	}

	/**
	 * True once any area has row dimension entries.
	 */
	private boolean hasSplit() {
		for (AreaRangeEntry entry : getTemplateModel().getAreaRangeEntries()) {
			if (entry.getRowDimEntries() != null && entry.getRowDimEntries().size() > 0)
				return true;
		}
		return false;
	}


	/**
	 * 找到点击的单元格所属的维度信息,并返回单元格类型
	 */
	private PositionTypeEnum judgeDimOnSelectCellPositionType(int r, int c) {
		// The start cell of an area is ONCROSS, the rest of its start column is ONROW, and every
		// other cell is ONCOL. Areas are tried in entry order and the first containing one wins.
		for (AreaRangeEntry entry : getTemplateModel().getAreaRangeEntries()) {
			String position = ExcelUtils.xy2Pos(c, r);
			PositionInfo spreadPositionInfo = getSpreadModel().getAreaManager().findPositionInfo(entry.getStartPosition(), entry.getAreaRange());
			String spreadArea = spreadPositionInfo.getAreaRange();

			if (ExcelUtils.isWithInScope(spreadArea, position)) {
				int[] xy = ExcelUtils.pos2XY(spreadPositionInfo.getStartPosition());
				if (c == xy[0] && r == xy[1]) {
					return PositionTypeEnum.ONCROSS;
				} else if (c == xy[0]) {
					return PositionTypeEnum.ONROW;
				} else {
					return PositionTypeEnum.ONCOL;
				}
			}
		}
		// Reached only when no area contains the clicked cell.
		throw new KDBizException(ResManager.loadKDString("找不到对应的维度信息!", "MultiViewTemplateProcess_53", "fi-bcm-formplugin", new Object[0]));
	}

	private boolean isMockCreateNewData = false;

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		switch (actionId) {
		case "areafloat":
			getPageCache().put("pageId", null);
			getView().setEnable(true, getVisibleCtrlKeys());
			break;
		case "callBack4DimSetting":
			cacheReturnTemplateSerial(closedCallBackEvent);
			if (closedCallBackEvent.getReturnData() != null) {
				changePageViewDim();
			}
			break;
		case "callBack4MembSetting":
			cacheReturnTemplateSerial(closedCallBackEvent);
			if (closedCallBackEvent.getReturnData() != null) {
				// When members changed, the area's base points and cross-cell info are dropped and
				// it is flagged as split before the view reloads.
				boolean isChange = getTemplateModel().containsKey("isChange") ? (Boolean) getTemplateModel().get("isChange") : false;
				if(isChange){
					PositionInfo ps = getOverlapPosition(getSelectorRect());
					ps.getBasePoints().clear();
					cleanCrossCellInfo(ps.getAreaRange());
					ps.setSplit(true);
				}
				// 重新加载页面
				ViewSwitchers switchers = new ViewSwitchers();
				switchers.switchView("tab_memb", this, "template_spread", true);
				cacheSpreadModel();
				PrintLogger.outputLogFile(getEffectiveSheet());
			}
			break;
		case "callBack4BaseSetting":
			// Read before cacheReturnTemplateSerial replaces the model, so the old and new
			// save-by-dim modes can be compared.
			boolean oldDim = getTemplateModel().isSaveByDim();
			cacheReturnTemplateSerial(closedCallBackEvent);
			if (getTemplateModel().isSaveByDim()) {
				getView().setVisible(true, new String[] { "tab_view" });
			} else {
				getView().setVisible(false, new String[] { "tab_view" });
				// 所选模板方式变化后,原数据清空
				TemplateDimSettingUtil.setDefaultValue(this, getTemplateModel(), this.getView(), false);
				TemplateDimSettingUtil.fillBack2TemplateModel(this, getTemplateModel(), false);
				if (getTemplateModel().getAreaRangeEntries().size() > 0) {
					getTemplateModel().getAreaRangeEntries().clear();
					// Extension header rows are cleared while the position set still holds their
					// areas; clearing the set first would leave those header cells behind.
					getSpreadModel().getAreaManager().getPostionInfoSet().forEach(posInfo ->{
						if (posInfo.getExtendInfo() != null) {
							setExtDataModelToSpread(posInfo, false, true);
						}
					});
					getSpreadModel().getAreaManager().getPostionInfoSet().clear();
					cacheSpreadModel();
				}

				// Only a switch away from save-by-dim syncs the spread JSON back.
				if (getTemplateModel().getSpreadJson() != null && oldDim) {
					String json = getTemplateModel().getSpreadJson();
					doSyncValueAndMember(json);
				}
				cacheTemplateModel(getTemplateModel());
				TemplateModel template = getTemplateModel();
				if (getTemplateModel().isSaveByDim() != oldDim) {
					template.getViewPointDimensionEntries().clear();
					template.getPagePropEntries().clear();
					template.getPageDimensionEntries().clear();
					getPageCache().remove("allPoint");
					clearProps();
					TemplateDimSettingUtil.setDefaultValue(this, template, this.getView(), false);
					TemplateDimSettingUtil.fillBack2TemplateModel(this, template, false);

					changePageViewDim();
				}
			}
			break;
		case "cellF7":
			handleCellF7ReturnValues(closedCallBackEvent, false);
			cacheSpreadModel();
			break;
		case "modifyCrossCellF7":
			handleCellF7ReturnValues(closedCallBackEvent, true);
			cacheSpreadModel();
			break;
		case "callBackweaveinfo":
			handleCallBackWeaveInfo(closedCallBackEvent);
			break;
		case "callBack4BaseweaveSetting":
			cacheReturnTemplateSerial(closedCallBackEvent);
			break;
		case "setFormula":
			if (closedCallBackEvent.getReturnData() != null) {
				handleCallBackFormula(closedCallBackEvent.getReturnData().toString());
			}
			break;
		case "selectFormula":
			if (closedCallBackEvent.getReturnData() != null) {
				handleCallBackFormula(closedCallBackEvent.getReturnData().toString());
			}
			break;
		case "callBack4FloatSetting":
			if (closedCallBackEvent.getReturnData() != null && String.class.isAssignableFrom(closedCallBackEvent.getReturnData().getClass())) {
				String meassage = (String) closedCallBackEvent.getReturnData();
				if (StringUtils.isNotEmpty(meassage)) {
					getView().showTipNotification(String.format(ResManager.loadKDString("%s未设置浮动成员范围", "MultiViewTemplateProcess_97", "fi-bcm-formplugin", new Object[0]), meassage));
				}
			}
			getPageCache().put("pageId", null);
			getView().setEnable(true, getVisibleCtrlKeys());
			break;
		case "callBack4paramSetting":
			if (closedCallBackEvent.getReturnData() != null) {
				Map<String, Object> map = (Map<String, Object>) closedCallBackEvent.getReturnData();
				getTemplateModel().setAccountreclass((String) map.get("accountreclass"));
				getTemplateModel().setAutoCalculate((Boolean) map.get("isautocalculate"));
				getTemplateModel().setAllowaddic((Boolean) map.get("isallowaddic"));
				getTemplateModel().setIsCheckStatus((Boolean) map.get("ischeckstatus"));
				getTemplateModel().setUnCheckEntity((String) map.get("uncheckentity"));
				// Captured before the setter below overwrites it, so a change can be flagged in
				// the page cache.
				boolean oldDefault = getTemplateModel().getIsDefaultHasAuth();
				if (oldDefault != Boolean.parseBoolean(map.get("isdefaulthasauth").toString())) {
					getPageCache().put("isChangeDefault",Boolean.TRUE.toString());
				}
				getTemplateModel().setIsDefaultHasAuth((Boolean) map.get("isdefaulthasauth"));
				cacheTemplateModel();
			}
			break;
		case "bcm_sync_template":
			Integer returnData = (Integer) closedCallBackEvent.getReturnData();
			if (null == returnData)
				return;

			switch (returnData) {
			case 2:
				Map<String, String> valueParams = new HashMap<>();
				valueParams.put("callback", "invokeAction");
				valueParams.put("invokemethod", "doSyncValueAndMember");
				SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "template_spread", valueParams);
				break;
			case 1:
				Map<String, String> params = new HashMap<>(16);
				params.put("callback", "invokeAction");
				params.put("invokemethod", "doSyncFormulasBySample");
				SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "template_spread", params);
				break;

			case 3:
				// Falls through to default, which only breaks.
				doSyncByModel();

			default:
				break;
			}
			getView().setEnable(true, getVisibleCtrlKeys());
			break;
		case "callBack4ExtendAreaSetting":
			getView().setEnable(true, getVisibleCtrlKeys());
			break;
		case "callBack4ExtendMembSetting":
			if (closedCallBackEvent.getReturnData() != null) {
				PositionInfo positionInfo = (PositionInfo) closedCallBackEvent.getReturnData();

				// A rejected area returns here, skipping the caches and destory().
				if (!checkAreaForExt(positionInfo)) {
					return;
				}

				// The original start and range identify the area being edited. Its template
				// entries are repointed and its old header row is cleared before the range is
				// overwritten.
				PositionInfo oldInfo = getSpreadModel().getAreaManager().findPositionInfo(positionInfo.getOriginalStartPosition(), positionInfo.getOriginalAreaRange());
				if (null != oldInfo) {
					getTemplateModel().getAreaRangeEntries().forEach(entry -> {
						if (entry.getAreaRange().equals(oldInfo.getAreaRange()) && entry.getStartPosition().equals(oldInfo.getStartPosition())) {
							entry.setStartPosition(positionInfo.getStartPosition());
							entry.setAreaRange(positionInfo.getAreaRange());
						}
					});

					setExtDataModelToSpread(oldInfo, false, true);
					oldInfo.setAreaRange(positionInfo.getAreaRange());
					oldInfo.setExtendInfos(positionInfo.getExtendInfo());
				} else {
					getSpreadModel().getAreaManager().addArea(positionInfo, null, null);
					AreaRangeEntry areaRangeEntry = new AreaRangeEntry(getTemplateModel());
					areaRangeEntry.setAreaRange(positionInfo.getAreaRange());
					areaRangeEntry.setStartPosition(positionInfo.getStartPosition());
					getTemplateModel().getAreaRangeEntries().add(areaRangeEntry);
				}
				// Writes the header row for the new or moved range and marks its corner tags.
				setExtDataModelToSpread(positionInfo, true, false);
				cacheSpreadModel();
				cacheTemplateModel();
			}
			break;

		case "callBack4ExtDataCalSetting":
			if (closedCallBackEvent.getReturnData() != null) {
				PositionInfo positionInfo = (PositionInfo) closedCallBackEvent.getReturnData();

				PositionInfo info = getSpreadModel().getAreaManager().searchStorePositionInfo(positionInfo.getAreaRange());
				info.getExtendInfo().setCalculateInfos(positionInfo.getExtendInfo().getCalculateInfos());
				cacheSpreadModel();
			}
			break;

		case "component_confirm":
			if (closedCallBackEvent.getReturnData() != null && "true".equals(closedCallBackEvent.getReturnData())) {
				getView().showSuccessNotification(ResManager.loadKDString("组件保存成功", "MultiViewTemplateProcess_98", "fi-bcm-formplugin", new Object[0]));
			}

			break;

		default:
			break;
		}
		destory();
	}

	/**
	 * Fills or clears the header row directly above the area and tags its start and end cells on
	 * the client. With isClean every header cell is set to null; otherwise cells are filled only
	 * when columns change.
	 */
	private void setExtDataModelToSpread(PositionInfo positionInfo, boolean isNeedMark, boolean isClean) {
		String areaRange = positionInfo.getAreaRange();
		Point startPoint = ExcelUtils.pos2Point(areaRange.split(":")[0]);
		Point endPoint = ExcelUtils.pos2Point(areaRange.split(":")[1]);


		ExtendInfo extendInfo = positionInfo.getExtendInfo();
		if (null == extendInfo) {
			return;
		}

		int row = startPoint.y - 1;

		// An area starting at row index 0 has no row above it, so nothing is written, tagged or
		// flagged.
		if (row < 0) {
			return;
		}
		int count = 0;

		boolean showDataSourceOrg = extendInfo.isShowDataSourceOrg();


		List<Map<String, Object>> cellValues = new ArrayList<>(16);
		Map<String, String> map = getExtModelForNumber(extendInfo.getExtModelNumber());

		for (int i = startPoint.x; i <= endPoint.x; i++) {

			Cell cell = getEffectiveSheet().getCell(row, i);
			if (isClean) {
				cellValues.add(packedUpdateCellMap(row, i, null));
				cell.setValue(null);
			} else {
				// The entity name takes only the first header cell; clearing the local flag makes
				// later columns take extension columns.
				if (showDataSourceOrg && extendInfo.isColChange()) {
					cellValues.add(packedUpdateCellMap(row, i, DimTypesEnum.ENTITY.getName()));
					cell.setValue(DimTypesEnum.ENTITY.getName());
					showDataSourceOrg = false;
				} else if (extendInfo.isColChange()) {
					// Columns are consumed in order. An area 4 cells wide with the entity shown
					// needs at least 3 entries in getCols().
					cellValues.add(packedUpdateCellMap(row, i, map.get(extendInfo.getCols().get(count))));
					cell.setValue(map.get(extendInfo.getCols().get(count)));
					count++;
				}
			}

		}
		// The start and end tags are sent even when no values changed.
		Map<String, Object> startFeatures = new HashMap<>();
		startFeatures.put("r", startPoint.y);
		startFeatures.put("c", startPoint.x);
		startFeatures.put("st", isNeedMark);
		startFeatures.put("pos", Lists.newArrayList(0));
		SpreadClientInvoker.invokeMethod(getClientViewProxy(), "setCellTag", "template_spread", Lists.newArrayList(startFeatures));

		Map<String, Object> endFeatures = new HashMap<>();
		endFeatures.put("r", endPoint.y);
		endFeatures.put("c", endPoint.x);
		endFeatures.put("st", isNeedMark);
		endFeatures.put("pos", Lists.newArrayList(2));
		SpreadClientInvoker.invokeMethod(getClientViewProxy(), "setCellTag", "template_spread", Lists.newArrayList(endFeatures));

		if (!cellValues.isEmpty()) {
			SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "template_spread", cellValues);

			// Updates accumulate across calls in a serialized list on the sheet, clears included,
			// so earlier entries are never removed here.
			Object userObject = getEffectiveSheet().getUserObject("ext_memberviewhandle_updatevalues");
			List<Map<String, Object>> mapList;
			if (null != userObject) {
				mapList = (List<Map<String, Object>>) ObjectSerialUtil.deSerializedBytes(userObject.toString());
			} else {
				mapList = new ArrayList<>(16);
			}

			mapList.addAll(cellValues);

			getEffectiveSheet().putUserObject("ext_memberviewhandle_updatevalues", ObjectSerialUtil.toByteSerialized(mapList));
		}
		setCellFlag(extendInfo, startPoint.y - 1, startPoint.x, isClean);
	}
}
