package kd.fi.bcm.formplugin.template.multiview;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PositionTypeEnum;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.ICommunicateBtwForm;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.formplugin.util.RegexUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.event.AdjustRangeEvent;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

public class MultiViewTemplateProcess extends AbstractTemplateBasePlugin implements IAfterEventHandle, ICommunicateBtwForm, MainPage {

	private void copyCellsTo(AskExcuteInfo info) {
		// Only the insert-copied-cell action copies anything, and always as a single range.
		if (EventConstant.ActionName.INSERT_COPIED_CELL == info.getActionname()) {
			Map<String, Object> data = new HashMap<>(10);
			List<Map<String, Object>> rangeList = new ArrayList<>(10);
			rangeList.add(adjustRange(info));
			data.put(SpreadProperties.CopyCellsToMethod.RANGE.k(), rangeList);
			data.put(SpreadProperties.CopyCellsToMethod.SI.k(), 0);
			data.put(SpreadProperties.CopyCellsToMethod.TYPE.k(), 0);
			SpreadClientInvoker.invokecopyCellsToMethod(getClientViewProxy(), "template_spread", data);
		}
	}

	/**
	 * Mutates the info's own map. When the insertion index is at or before the copy source, the
	 * source is pushed back by the number of inserted lines. Example: copying from row 5 after
	 * inserting 2 rows at row 3 reads from row 7. The operation data must not be empty.
	 */
	private Map<String, Object> adjustRange(AskExcuteInfo info) {
		Map<String, Object> operationDataMap = info.getOperationDataMap();
		operationDataMap.remove("area");
		List<Integer> operationdata = info.getOperationdata();
		int fromRow = (int) operationDataMap.get(SpreadProperties.CopyCellsToMethod.FROMROW.k());
		int fromCol = (int) operationDataMap.get(SpreadProperties.CopyCellsToMethod.FROMCOL.k());
		if (0 == info.getOperation() && operationdata.get(0) <= fromRow) {
			operationDataMap.put(SpreadProperties.CopyCellsToMethod.FROMROW.k(), fromRow + operationdata.size());
		} else if (operationdata.get(0) <= fromCol) {
			operationDataMap.put(SpreadProperties.CopyCellsToMethod.FROMCOL.k(), fromCol + operationdata.size());
		}
		return operationDataMap;
	}
	
	/**
	 * After a row or column removal, an inner-line offset that reaches past the dynamic range
	 * resets to 0. Example: a range with 3 rows and offset 3 becomes 0. Direct 1 counts rows, any
	 * other value counts columns.
	 */
	private void uodateOffset(final NotifyEvent notifyEvent) {
		if (notifyEvent.getActionName() == EventConstant.ActionName.REMOVE_COL || notifyEvent.getActionName() == EventConstant.ActionName.REMOVE_ROW) {
			for (final PositionInfo p : getSpreadModel().getAreaManager().getPostionInfoSet()) {
				for (final BasePointInfo basePointInfo : p.getBasePoints()) {
					List<String> rows = (List) SpreadAreaUtil.getRow(basePointInfo.getDynaRange());
					List<String> cols = (List) SpreadAreaUtil.getCol(basePointInfo.getDynaRange());
					for (final BasePointInnerLineInfo basePointInnerLineInfo : basePointInfo.getBasePointInnerLineInfo()) {
						if (basePointInfo.getDirect() == 1) {
							if (rows.size() <= basePointInnerLineInfo.getOffset()) {
								basePointInnerLineInfo.setOffset(0);
							}
						} else {
							if (cols.size() <= basePointInnerLineInfo.getOffset()) {
								basePointInnerLineInfo.setOffset(0);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Asks the client for all formulas; the client calls back updateFormula through invokeAction.
	 */
	private void updateFrontFormulaToData() {
		Map<String, String> params = new HashMap<String, String>();
		params.put(SpreadProperties.SetUpdateFrontFormula.SI.k(), "0");
		params.put(SpreadProperties.SetUpdateFrontFormula.OPTIONS.k(), "all");
		params.put(SpreadProperties.SetUpdateFrontFormula.CALLBACK.k(), "invokeAction");
		params.put(SpreadProperties.SetUpdateFrontFormula.INVOKEMETHOD.k(), "updateFormula");
		SpreadClientInvoker.invokeGetFormulaMethod(getClientViewProxy(), "template_spread", params);
	}

	/**
	 * 更新公式至后台
	 *
	 * @param formulaJson
	 */
	public void updateFormula(Object formulaJson) {
		// Input is a compressed JSON array of row, column and formula entries. Non-string or empty
		// input is ignored.
		if (formulaJson instanceof String && StringUtils.isNotEmpty(formulaJson.toString())) {
			JSONArray objArray = JSON.parseArray(ObjectSerialUtil.uncompress(formulaJson.toString()));
			Sheet sheet = getSpreadModel().getBook().getSheet(0);
			for (int i = 0; i < objArray.size(); i++) {
				JSONObject json = objArray.getJSONObject(i);
				int r = json.getIntValue(SpreadProperties.SetUpdateFrontFormula.R.k());
				int c = json.getIntValue(SpreadProperties.SetUpdateFrontFormula.C.k());
				String f = json.getString(SpreadProperties.SetUpdateFrontFormula.F.k());
				sheet.getCell(r, c).setFormula(f);
			}
			// The model is cached again so the written formulas are kept.
			cacheSpreadModel();
		}
	}

	/**
	 * Each index in the operation list is applied to every area in turn. Start and end points are
	 * read before pos.adjustRange, so the range checks below use the area's bounds from before the
	 * shift.
	 */
	private void adjustPosition(AskExcuteInfo info) {
		final boolean isDelete = info.getMethod() == RowColExcuteEnum.DELETECOL || info.getMethod() == RowColExcuteEnum.DELETEROW;
		final List<Integer> list = info.getOperationdata();
		final AtomicInteger count = new AtomicInteger(1);
		final AtomicBoolean flag = new AtomicBoolean(Boolean.FALSE);
		list.forEach(dealdata -> {
			AdjustRangeEvent adjust = new AdjustRangeEvent(dealdata, info.getOperation(), isDelete ? -1 : 1);
			if(info.isUndo()) {
				adjust.setUndo(true);
			}
			getTemplateModel().getAreaRangeEntries().forEach(areaRangeEntry -> {
				PositionInfo pos = getSpreadModel().getAreaManager().findPositionInfo(areaRangeEntry.getStartPosition(),
						areaRangeEntry.getAreaRange());
				if (pos != null) {
					final Point startPoint = ExcelUtils.pos2Point(pos.getStartPosition());
					final Point endPoint = ExcelUtils.pos2Point(pos.getAreaRange().split(":")[1]);
					pos.adjustRange(adjust);
					areaRangeEntry.setAreaRange(pos.getAreaRange());
					areaRangeEntry.setStartPosition(pos.getStartPosition());
					// When undoing, an index equal to the area's first row or column skips the
					// member correction.
					boolean isUndoFirstRC = info.isUndo() && (info.getOperation() == 0 ? startPoint.y == dealdata : startPoint.x == dealdata);
					if(!isUndoFirstRC && !isDelete && (info.getOperation() == 0 ? startPoint.y == dealdata : startPoint.x == dealdata)) {
						// count starts at 1 and rises once per index, so user objects are
						// corrected only on the last index, with offset equal to the list size.
						// Example: inserting three rows at an area's start row corrects once,
						// reading the cells three rows below the start.
						if(list.size() == count.get()) {
							correctCellUserObject(pos, info.getOperation(), areaRangeEntry, count.get());
						}
					}
					if (info.getOperation() == 0 ? (dealdata >= startPoint.y && dealdata <= endPoint.y) : (dealdata >= startPoint.x && dealdata <= endPoint.x)) {
						flag.set(Boolean.TRUE);
					}
				}
			});
			count.incrementAndGet();
		});
		// The tip is shown once after all indexes, if any index fell within an area's row span
		// (operation 0) or column span.
		if (flag.get()) {
			this.getView().showTipNotification(ResManager.loadKDString("数据区域已经变动，需维护维度及成员。", "MultiViewTemplateProcess_75", "fi-bcm-formplugin", new Object[0]));
		}
	}

	private void deleteExtColField(PositionInfo pos, int colIndex) {
		final String[] splitArr = pos.getAreaRange().split(":");
		int startcol = ExcelUtils.pos2X(splitArr[0]);
		int startrow = ExcelUtils.pos2Y(splitArr[0]);
		int endcol = ExcelUtils.pos2X(splitArr[1]);
		if (startcol <= colIndex && endcol >= colIndex) {
			final ExtendInfo extendInfo = pos.getExtendInfo();
			if (extendInfo != null) {
				// The ext_col marker is read from the row just above the area.
				Cell cell = this.getEffectiveSheet().getCell(startrow - 1, colIndex);
				if (cell.getUserObject("ext_col") != null) {
					final String colNumber = (String) cell.getUserObject("ext_col");
					// The entity dimension is not a column field; it only switches off showing the
					// data source org.
					if (DimTypesEnum.ENTITY.getNumber().equals(colNumber)) {
						extendInfo.setShowDataSourceOrg(false);
					} else {
						extendInfo.removeColField(colNumber);
					}
					pos.setExtendInfos(extendInfo);
				}
			}
		}
	}

	/**
	 * 调整完区域，移除该区域下的数据
	 */
	public void correctCellUserObject(PositionInfo pos, int operation, AreaRangeEntry areaRangeEntry, int offset) {
		final Point endPoint = ExcelUtils.pos2Point(pos.getAreaRange().split(":")[1]);
		final Point point = ExcelUtils.pos2Point(pos.getAreaRange().split(":")[0]);
		final boolean dealRow = operation == 0;
		List<String> dimNumbers = getDimNumber(areaRangeEntry, dealRow);
		// 从右至左进行校验，避免校验不通过的单元格移出并且无法校验后面的
		int end = dealRow ? endPoint.x : endPoint.y;
		int start = dealRow ? point.x : point.y;
		for (int i = end; i >= start; i--) {
			Cell cell = dealRow ? this.getEffectiveSheet().getCell(point.y + offset, i) : this.getEffectiveSheet().getCell(i, point.x + offset);
			List<DimMember> userObject = (List<DimMember>) cell.getUserObject("KEY_DIM_FLAG");
			if (userObject != null) {
				List<DimMember> dimMembers = new ArrayList<>(10);
				// Only the area's first cell keeps the members of the dimensions listed for that
				// direction; its other members move to the start cell. Every other cell hands over
				// all its members.
				if ((dealRow && i == point.x) || (i == point.y && !dealRow)) {
					Iterator<DimMember> iterator = userObject.iterator();
					while (iterator.hasNext()) {
						DimMember dimMember = iterator.next();
						if (!dimNumbers.contains(dimMember.getDimension().getNumber())) {
							dimMembers.add(dimMember);
							iterator.remove();
						}
					}
				} else {
					//克隆内存中的数据
					dimMembers = cloneDimMemberList(userObject);
					//模型上移除
					cell.clearMembersOfUserObject();
				}
				cell.setValue((Object)null);
				// Members always land on the area's start row (or column), and the shifted cell's
				// value is cleared.
				Cell cell1 = dealRow ? this.getEffectiveSheet().getCell(point.y, i) : this.getEffectiveSheet().getCell(i, point.x);
				cell1.setUserObject("KEY_DIM_FLAG", dimMembers);
			}
		}
	}

	/**
	 * 处理输入内容改变事件
	 */
	private void handleUpdateValueEvent(Cell cell) {
		// Members are cleared first, so a rejected input leaves the cell with no dimension
		// members.
		cell.clearMembersOfUserObject();
		String input = cell.getValue() == null ? "" : cell.getValue().toString();
		boolean isOnRowOrColSetting = isOnRowOrColSetting(cell.getRow(), cell.getCol());
		String[] membArrs = RegexUtils.resolveInput(input);
		boolean isValidate = true;
		if (isOnRowOrColSetting) {
			String[] entitys = findEntityNumFromTemplateModel(cell.getRow(), cell.getCol());
			String[] dimNums = getDimensionNumberOnRowOrColDim(cell.getRow(), cell.getCol());
			// The multi-dimension form needs as many entries as entity tables, and the input must
			// match the pattern.
			if (entitys.length > 0 && membArrs.length > 0 && entitys.length == membArrs.length && StringUtils.isNotEmpty(input) && RegexUtils.isMatches(input)) {
				// 1、校验维度是否正确
				Map<String, String> cellMap = new HashMap<String, String>(16);
				Map<String, String> numMapName = MemberReader.getDimNumberMapNameById(getTemplateModel().getModelId());
				Collection<String> allDimNames = numMapName.values();
				// Entries are keyed by the dimension name before "!". A repeated name keeps only
				// its last entry.
				for (String m : membArrs) {
					String[] tmp = m.split("!");
					cellMap.put(tmp[0], m);
				}
				// 维度名称不正确，直接不合法(名称不是当前模型下维度)
				for (Map.Entry<String, String> cMap : cellMap.entrySet()) {
					if (!allDimNames.contains(cMap.getKey())) {
						isValidate = false;
						break;
					}
				}
				if (isValidate) {
					// 维度顺序不对的情形要考虑(维度不丢，但是顺序变了)--》改为按照维度编码顺序
					int idx = 0;
					String[] tmp = new String[membArrs.length];
					for (String dimNum : dimNums) {
						tmp[idx++] = cellMap.get(numMapName.get(dimNum));
					}
					membArrs = tmp;
					idx = 0;
					// 2、校验成员是否正确
					for (String entity : entitys) {
						String combine = membArrs[idx++];
						String[] prop = combine.split("!");
						// Each entry must split into exactly one "!" part and one "|" part:
						// dimension name, then member name and number.
						if (prop.length != 2) {
							isValidate = false;
							break;
						}
						String[] membArr = prop[1].split("\\|");
						if (membArr.length != 2) {
							isValidate = false;
							break;
						}
						isValidate = buildDimMemberGroup(
								() -> new QFilter("name", "=", prop[0]).and(getQFilterByModelID()),
								() -> new QFilter("number", "=", membArr[1]).and("name", "=", membArr[0])
										.and(getQFilterByModelID()), entity, cell);
						if (!isValidate) {
							break;
						}
					}
				}
			} else if (entitys.length == 1 && StringUtils.isNotEmpty(input) && !RegexUtils.isMatches(input)) {
				isValidate = buildDimMemberGroup(
						() -> new QFilter("number", "=", dimNums[0]).and(getQFilterByModelID()),
						() -> new QFilter("name", "=", input)
								.or(new QFilter("number", "=", input)).and(getQFilterByModelID()), entitys[0],
						cell);
				mergeInvokeUpdateValueCommands(Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(), cell.displayDimMsg())));
			} else {
				isValidate = false;
			}
		}
		// 非法的
		if (!isValidate) {
			mergeInvokeUpdateValueCommands(Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(), null)));
			cell.setValue((Object)null);
		} else if (isOnRowOrColSetting && membArrs.length > 0) {
			// 处理 cell.getValue()，始终是合法的，但是可能带空格或当前环境环境语言的维度名称
			StringBuilder sb = new StringBuilder("[");
			int len = membArrs.length;
			sb.append(membArrs[0]);
			for (int i = 1; i < len; i++) {
				sb.append(";");
				sb.append(membArrs[i]);
			}
			sb.append("]");
			mergeInvokeUpdateValueCommands(Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(), sb.toString())));
			cell.setValue(sb.toString());
		}
	}

	/**
	 * 组装维度成员并展示维度值
	 */
	private boolean buildDimMemberGroup(Supplier<QFilter> dimFilter, Supplier<QFilter> membFilter, String entityNum,
			Cell cell) {
		boolean isValidate = true;
		// 获取维度
		DynamicObject[] dimDyna = BusinessDataServiceHelper.load("bcm_dimension", "id,number,name",
				new QFilter[] { dimFilter.get() });
		QFilter filtdetail = null;
		// Succeeds only when exactly one dimension and exactly one member are found. Zero or
		// several matches fail and clear the cell's members.
		if (dimDyna != null && dimDyna.length == 1) {
			// Exchange-rate members are left out only for the entity member tree.
			if ("bcm_entitymembertree".equals(entityNum)) {
				filtdetail = new QFilter("isexchangerate", "!=", "1");
			}
			DynamicObject[] membDyna = BusinessDataServiceHelper.load(entityNum, "id,number,name",
					new QFilter[] { membFilter.get()
							.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex())),
							new QFilter("dimension.id", "=", dimDyna[0].get("id")), filtdetail });
			if (membDyna != null && membDyna.length == 1) {
				IDimension dim = ObjectConvertUtils.toIDimension(dimDyna[0]);
				IDimMember memb = ObjectConvertUtils.toDimMember(membDyna[0], dim);
				cell.addDim2UserObject(memb);
			} else {
				isValidate = false;
				cell.clearMembersOfUserObject();
			}
		} else {
			isValidate = false;
			cell.clearMembersOfUserObject();
		}
		return isValidate;
	}
	
	/**
	 * 获取行列上的维度，根据入参位置判断，cross、row、列
	 */
	private String[] getDimensionNumberOnRowOrColDim(int r, int c) {
		// Builds a one-cell range so the overlapping area can be found for a single cell.
		String tarArea = ExcelUtils.xy2Pos(c, r) + ":" + ExcelUtils.xy2Pos(c, r);
		List<String> dimNums = new ArrayList<>();
		PositionTypeEnum positionType = judgeDimOnSelectCellPositionType(r, c);
		AreaRangeEntry areaRange = getOverlapAreaRange(tarArea);
		if (areaRange != null) {
			// A cross cell returns row dimensions then column dimensions. No overlapping area, or
			// any other position type, gives an empty array.
			switch (positionType) {
			case ONCROSS:
				areaRange.getRowDimEntries().forEach(e -> dimNums.add(e.getDimension().getNumber()));
				areaRange.getColDimEntries().forEach(e -> dimNums.add(e.getDimension().getNumber()));
				break;
			case ONROW:
				areaRange.getRowDimEntries().forEach(e -> dimNums.add(e.getDimension().getNumber()));
				break;
			case ONCOL:
				areaRange.getColDimEntries().forEach(e -> dimNums.add(e.getDimension().getNumber()));
				break;
			default:
				break;
			}
		}
		return dimNums.toArray(new String[0]);
	}

	@Override
	protected void registSpreadShortcutKey() {
		super.registSpreadShortcutKey();
		// Each shortcut names a public method of this class that the client calls back.
		SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), "template_spread",
				"syncFormulas", "R", true, true, true);
		SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), "template_spread",
				"lookBackgroundConfig", "C", true, true, true);
		SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), "template_spread",
				"showDiff", "Z", true, true, true);
	}
	
	/**
	 * 展示樣式差異
	 */
	public void showDiff() {
		Map<String, String> params = new HashMap<String, String>(16);
		params.put("callback", "invokeAction");
		params.put("invokemethod", "showDiff");
		SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "template_spread", params);
	}

	/**
	 * 差异表
	 *
	 */
	public void showDiff(String json) {
		List<Map<String, Object>> maps = new ArrayList<>(16);
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_celldifference");
		param.setCustomParam("celldifference", ObjectSerialUtil.toByteSerialized(maps));
		// The template and spread models are passed only when the template is saved by dimension.
		if (getTemplateModel().isSaveByDim()) {
			param.setCustomParam("template_model", ObjectSerialUtil.toByteSerialized(getTemplateModel()));
			param.setCustomParam("KEY_SPREAD_MODEL", ObjectSerialUtil.toByteSerialized(getSpreadModel()));
		}
		// The close callback uses the form id as its action id.
		param.setCloseCallBack(new CloseCallBack(this, "bcm_celldifference"));
		param.getOpenStyle().setShowType(ShowType.Floating);
		getView().showForm(param);
	}
}
