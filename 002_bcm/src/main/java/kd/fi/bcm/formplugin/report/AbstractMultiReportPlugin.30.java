package kd.fi.bcm.formplugin.report;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatLogicImpl;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.model.SpreadDataModel;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.util.DimensionUtil;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.FloatDimInfo;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * @description: 增减页签插件基类
 */
public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {

	/**
	 * deleteFloat fills this with cells to clear instead of deleting their lines.
	 */
	private List<Cell> needToClearCell = new ArrayList<>();

	// 整个模板数据范围内的单元格对应的数据类型
	private HashMap<String, DataTypeAcctCacheInfo> dataTypeMap = new HashMap<>(16);
	// 受到行列或者插入删除的影响的枚举映射的单元格下标
	private List<Integer> updateenumindex;

	@Override
	protected void invokeSpreadUpdateValueMethod(List<Map<String, Object>> cellValues) {
		SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", cellValues);
	}

	/** 当前分录 组织上下文 */
	@Override
	protected Pair<Long, String> getCurrentOrgInfo() {
		Map<DimTypesEnum, Object> idmap = getCurrentReportCommonParam("id");
		Map<DimTypesEnum, Object> nmmap = getCurrentReportCommonParam("number");
		// Both maps must hold an ENTITY entry, and its id must parse as a long.
		return Pair.onePair(Long.valueOf(idmap.get(DimTypesEnum.ENTITY).toString()), nmmap.get(DimTypesEnum.ENTITY).toString());
	}

	/** 当前分录的主体 模型上下文 */
	public long getCurrentOrgId() {
		Map<DimTypesEnum, Object> idmap = getCurrentReportCommonParam("id");
		return Long.parseLong(idmap.get(DimTypesEnum.ENTITY).toString());
	}

	/** 获取完整的组织权限集 */
	@Override
	public Set<Long> unionPermEntityIds() {
		// The permission set holds only the current entry's organisation.
		Set<Long> entityIds = new HashSet<>();
        Pair<Long, String> currentOrgInfo = getCurrentOrgInfo();
        entityIds.add(currentOrgInfo.p1);
		return entityIds;
	}

	@Override
	protected Pair<Long, String> getRealOrgInfo() {
		return super.getRealOrgInfo();
	}

	protected void buildBlankPanel(String viewId) {
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		// The "cellF7" callback key routes the selection back to this plugin when the F7 form
		// closes.
		evt.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, "cellF7"));
	}


	private List<String> dealCellF7CallBack(Object result, boolean byrowkey) {
		List<String> numbers = new ArrayList<String>(10);
		int insertcol = getSelectorStartCol();
		int insertrow = getSelectorStartRow();
		// A cached paste index replaces the row for a horizontal float or the column for a
		// vertical one. It is removed here so it applies to one callback only.
		String pasteindex = getPageCache().get("pasteindex");
		if (pasteindex != null) {
			if (FloatLogicImpl.isDirectHoriz(getPageCache())) {
				insertrow = Integer.parseInt(pasteindex);
			} else {
				insertcol = Integer.parseInt(pasteindex);
			}
			getPageCache().remove("pasteindex");
		}

		BasePointInnerLineInfo[] innerInfo = TemplateFloatUtil.findInnerInfoFromFolatSetting(getSpreadModel(), insertrow, insertcol);
		// The pattern, base point and position come from the selector start cell, not from the
		// insertion point a cached paste index may have moved.
		PositionInfo.FloatMemDisplayPattern pattern = TemplateFloatUtil.findFloatDisplayPattern(getSpreadModel(), getSelectorStartRow(), getSelectorStartCol());
		// 0 means the float cell has no display pattern, so any real pattern is shifted up by one;
		// the first pattern constant becomes 1.
		int ordinal = pattern == null ? 0 : pattern.ordinal() + 1;
		BasePointInfo baseinfo = TemplateFloatUtil.getBasePointInfoByRowAndCol(getSpreadModel(), getSelectorStartRow(), getSelectorStartCol());
		PositionInfo ps = TemplateFloatUtil.getPositionInfobyMemberCell(getSpreadModel(), getSelectorStartRow(), getSelectorStartCol());

		List<Map<String, Object>> cellValues = new ArrayList<>();

		// A single selection arrives as one object; wrapping its memberid in a collection lets one
		// path handle both cases.
		if (result instanceof DynamicObject)// 单选
		{
			ListSelectedRowCollection rows = new ListSelectedRowCollection();
			rows.add(new ListSelectedRow(((DynamicObject) result).get("memberid")));
			result = rows;
		}

		if (result instanceof ListSelectedRowCollection) {
			ListSelectedRowCollection coll = (ListSelectedRowCollection) result;
			List<IDimMember> members = new ArrayList<>(10);

			// An empty selection returns null rather than an empty list, and neither caches the
			// model nor updates the client.
			if (coll.size() == 0) {
				return null;
			}

			if (innerInfo.length == 1) {
				BasePointInnerLineInfo info = innerInfo[0];
				int startindex;
				if (baseinfo.isDirectHoriz()) {
					startindex = getSelectorStartCol();
				} else {
					startindex = getSelectorStartRow();
				}

				// The selector line already exists, so only the extra selections need new lines;
				// selecting 3 members inserts 2.
				if (coll.size() > 1) {
					insertRank(startindex, coll.size() - 1, baseinfo.getDynaRange(), baseinfo.isDirectHoriz());
				}

				DynamicObject dimendion = QueryServiceHelper.queryOne("bcm_dimension", "name,number",
						new QFilter[] { new QFilter("model", "=", Long.valueOf(getModelId())), new QFilter("number", "=", info.getDimension().getNumber()) });

				Map<Long, DynamicObject> resultMap = FloatLogicImpl.getDyObjMapByid(coll, info.getDimension().getNumber());
				for (int i = 0; i < coll.size(); i++) {

					String idkey = coll.get(i).getPrimaryKeyValue() + "";
					// A selected row whose key is "0" gets no member and leaves its target line
					// untouched.
					if ("0".equals(idkey)) {
						continue;
					}
					members.clear();
					int row = insertrow;
					int col = insertcol;

					// With byrowkey each selected row's key is the target index; otherwise members
					// fill consecutive lines from the insertion point.
					if (baseinfo.isDirectHoriz()) {
						if (byrowkey) {
							col = coll.get(i).getRowKey();
						} else {
							col = col + i;
						}
					} else {
						if (byrowkey) {
							row = coll.get(i).getRowKey();
						} else {
							row = row + i;
						}
					}
					Cell cell = getEffectiveSheet().getCell(row, col);
					List<IDimMember> memberFromUserObject = cell.getMemberFromUserObject();
					// The returned list holds the member numbers the cell had before they are
					// overwritten below.
					if (memberFromUserObject != null) {
						for (IDimMember m : memberFromUserObject) {
							if (m != null) {
								numbers.add(m.getNumber());
							}
						}
					}
					// With these defaults needUpdata is false, so the returned list stays empty.
					// The call's effect is registering the old member combinations as deleted in
					// the area manager.
					collectNeedToClearCell(baseinfo.isDirectHoriz(), ps, getSelectorStartRow(), getSelectorStartCol());
					IDimension dimension = ObjectConvertUtils.toIDimension(dimendion);
					cell.clearMembersOfUserObject();
					DynamicObject dynaObj = resultMap.get(coll.get(i).getPrimaryKeyValue());
					IDimMember member = ObjectConvertUtils.toDimMember(dynaObj, dimension);
					members.add(member);

					cell.addDims2UserObject(members);
					collectupdateCellValues(row, col, ordinal, cellValues);
					cacheOrgNum();
					TemplateFloatUtil.setMsgBack2Cell(getModelId(), getSpreadModel(), row, col, null, false, true);
					updateenumindex = FloatLogicImpl.addToUpdateEnumindex(cell.getRow(), cell.getCol(), getPageCache(), updateenumindex);
					dynaObj.getBoolean("isleaf");

				}
			} else {
				// Each inner dimension is paired with the selection at the same position, and the
				// results are merged into the single selector cell.
				for (int i = 0; i < innerInfo.length; i++) {
					// The first query reads the member's dimension fields; the second reads the
					// member's own id, name and number.
					DynamicObject dynaObj = QueryServiceHelper.queryOne(DimensionUtil.getDimMembEntityNumByDimNum(innerInfo[i].getDimension().getNumber()), "dimension.id,dimension.name,dimension.number",
							new QFilter[] { new QFilter("id", "=", coll.get(i).getPrimaryKeyValue()) });
					IDimension dimension = ObjectConvertUtils.toIDimension(dynaObj);
					dynaObj = QueryServiceHelper.queryOne(DimensionUtil.getDimMembEntityNumByDimNum(innerInfo[i].getDimension().getNumber()), "id,name,number",
							new QFilter[] { new QFilter("id", "=", coll.get(i).getPrimaryKeyValue()) });
					IDimMember member = ObjectConvertUtils.toDimMember(dynaObj, dimension);
					members.add(member);
				}
				if (!members.isEmpty()) {
					this.getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol()).clearMembersOfUserObject();
					this.getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol()).addDims2UserObject(members);
					this.invokeJsupdateCellValues(getSelectorStartRow(), getSelectorStartCol(), ordinal);
					TemplateFloatUtil.setMsgBack2Cell(getModelId(), getSpreadModel(), getSelectorStartRow(), getSelectorStartCol());
					updateenumindex = FloatLogicImpl.addToUpdateEnumindex(getSelectorStartRow(), getSelectorStartCol(), getPageCache(), updateenumindex);
				}
			}

		}
		// The model is cached before the client is refreshed, so the server state matches what the
		// sheet shows.
		cacheSpreadModel();
		SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", Lists.newArrayList(cellValues));
		return numbers;
	}

	private List<String> dealExtCellF7CallBack(Object result, boolean byrowkey) {
		List<String> numbers = new ArrayList<String>(10);
		int insertcol = getSelectorStartCol();
		int insertrow = getSelectorStartRow();
		String pasteindex = getPageCache().get("pasteindex");
		// Outside any area the result is an empty list, not null.
		PositionInfo posInfo = getSpreadModel().getInAreaPositionByXY(insertrow, insertcol);
		if (posInfo == null) {

			return numbers;
		}
		// In an extend area a cached paste index always replaces the column and is then removed.
		// Outside an extend area it stays cached.
		if (posInfo != null && posInfo.getExtendInfo() != null) {
			if (pasteindex != null) {
				insertcol = Integer.parseInt(pasteindex);
				getPageCache().remove("pasteindex");
			}
		}

		posInfo = getSpreadModel().getInAreaPositionByXY(insertrow, insertcol);
		if (posInfo.getExtendInfo() != null) {
			String dimNumber = getExtColNumber(insertrow, insertcol);
			// Only the float dimension whose number matches the target column's dimension is
			// filled.
			for (FloatDimInfo floatdim : posInfo.getExtendInfo().getFloatdims()) {
				if (!floatdim.getDimension().getNumber().equals(dimNumber)) {
					continue;
				}

				PositionInfo.FloatMemDisplayPattern pattern = floatdim.getFloatMemDisplayPattern();
				int ordinal = pattern == null ? 0 : pattern.ordinal() + 1;
				List<Map<String, Object>> cellValues = new ArrayList<>();

				if (result instanceof DynamicObject)// 单选
				{
					ListSelectedRowCollection rows = new ListSelectedRowCollection();
					rows.add(new ListSelectedRow(((DynamicObject) result).get("memberid")));
					result = rows;
				}

				if (result instanceof ListSelectedRowCollection) {
					ListSelectedRowCollection coll = (ListSelectedRowCollection) result;
					List<IDimMember> members = new ArrayList<>(10);

					if (coll.size() == 0) {
						return null;
					}

					int startindex = getSelectorStartRow();

					if (coll.size() > 1) {
						// Extend areas always grow downward from the selector row.
						insertRank(startindex, coll.size() - 1, posInfo.getAreaRange(), false);
					}

					DynamicObject dimendion = QueryServiceHelper.queryOne("bcm_dimension", "name,number",
							new QFilter[] { new QFilter("model", "=", Long.valueOf(getModelId())), new QFilter("number", "=", dimNumber) });

					Map<Long, DynamicObject> resultMap = FloatLogicImpl.getDyObjMapByid(coll, dimNumber);
					for (int i = 0; i < coll.size(); i++) {

						String idkey = coll.get(i).getPrimaryKeyValue() + "";
						if ("0".equals(idkey)) {
							continue;
						}
						members.clear();
						int row = insertrow;
						int col = insertcol;

						if (byrowkey) {
							row = coll.get(i).getRowKey();
						} else {
							row = row + i;
						}

						Cell cell = getEffectiveSheet().getCell(row, col);
						List<IDimMember> memberFromUserObject = cell.getMemberFromUserObject();
						if (memberFromUserObject != null) {
							for (IDimMember m : memberFromUserObject) {
								if (m != null) {
									numbers.add(m.getNumber());
								}
							}
						}
						IDimension dimension = ObjectConvertUtils.toIDimension(dimendion);
						cell.clearMembersOfUserObject();
						DynamicObject dynaObj = resultMap.get(coll.get(i).getPrimaryKeyValue());
						IDimMember member = ObjectConvertUtils.toDimMember(dynaObj, dimension);
						members.add(member);

						cell.addDims2UserObject(members);
						collectupdateCellValues(row, col, ordinal, cellValues);
						cacheOrgNum();
						TemplateFloatUtil.setMsgBack2Cell(getModelId(), getSpreadModel(), row, col, null, false, true);
						updateenumindex = FloatLogicImpl.addToUpdateEnumindex(cell.getRow(), cell.getCol(), getPageCache(), updateenumindex);
					}
				}
				cacheSpreadModel();
				SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", Lists.newArrayList(cellValues));
			}

		}
		return numbers;
	}

	/**
	 * 收集需要清理的cell
	 * 
	 * @param isH
	 * @param ps
	 * @param r
	 * @param c
	 */
	private List<Map<String, Object>> collectNeedToClearCell(boolean isH, PositionInfo ps, int r, int c) {
		return collectNeedToClearCell(isH, ps, r, c, true, true, false);
	}

	/**
	 * 收集需要清理的cell
	 * 
	 * @param isH      是否横向
	 * @param ps       范围
	 * @param r        行
	 * @param c        列
	 * @param isClearMd 是否清理maddom类型的单元格
	 * @param checkType 是否验证 cell的数据类型
	 * @param needUpdata 是否更新前端
	 * @return
	 */
	private List<Map<String, Object>> collectNeedToClearCell(boolean isH, PositionInfo ps, int r, int c, boolean isClearMd, boolean checkType, boolean needUpdata) {

		if (checkType && dataTypeMap == null) {
			dataTypeMap = FloatLogicImpl.getAllDataType(getPageCache(), getSpreadModel(), getTemplateModel());
		}

		String datarange = ps.getAreaRange();
		List<Map<String, Object>> cellValues = new ArrayList<>();
		// A horizontal float keeps column c and walks every row of the area; a vertical one keeps
		// row r and walks every column.
		int rc = isH ? c : r;// 根据横向还是纵向决定是哪个索引是固定的
		if (isH) {
			int startrow = ExcelUtils.pos2Y(datarange.split(":")[0]);
			int endrow = ExcelUtils.pos2Y(datarange.split(":")[1]);
			for (int j = startrow; j <= endrow; j++) {
				Cell cell = this.getEffectiveSheet().getCell(j, rc);
				collectNeedToClearCellLogic(ps, isClearMd, checkType, needUpdata, cellValues, cell);

			} // for j
		} else {
			int startcol = ExcelUtils.pos2X(datarange.split(":")[0]);
			int endcol = ExcelUtils.pos2X(datarange.split(":")[1]);
			for (int j = startcol; j <= endcol; j++) {
				Cell cell = this.getEffectiveSheet().getCell(rc, j);

				collectNeedToClearCellLogic(ps, isClearMd, checkType, needUpdata, cellValues, cell);
			} // endfor j
		}
		return cellValues;
	}

	private void collectNeedToClearCellLogic(PositionInfo ps, boolean isClearMd, boolean checkType, boolean needUpdata, List<Map<String, Object>> cellValues, Cell cell) {
		if (cell.isMdDataDomain()) {
			// Cells carrying "needseq" keep their member combination; for the others it is sorted
			// by dimension and recorded as a deleted row of the area.
			if (isClearMd && cell.getUserObject("needseq") == null) {
				Map<String, String> mem2dim = new HashMap<String, String>(16);
				cell.getMemberFromUserObject().forEach(member -> mem2dim.put(member.getDimension().getNumber(), member.getNumber()));
				cell.setChangeVal(true);
				List<String> newmems = FloatLogicImpl.sortMemByDim(getSpreadModel(), mem2dim, ps);
				this.getSpreadModel().getAreaManager().putDynaDelVal(ps, newmems.toArray(new String[newmems.size()]), null);
			}

			if (checkType) {

				DataTypeEnum typeEnum = getCellDataType(cell);
				// Text and date cells, and cells already holding a number, keep their value.
				if (DataTypeEnum.TXT == typeEnum || DataTypeEnum.DATETP == typeEnum) {
					return;
				}
				if (cell.getVariant().isNumeric()) {
					return;
				}

			}
			// Only on request is the value nulled, both in the model and in the client update
			// list.
			if (needUpdata) {
				cellValues.add(packedUpdateCellMap(cell.getRow(), cell.getCol(), null));
				cell.setValue(null);
				cell.setChangeVal(false);
			}

		}
	}

	public void deleteFloat() {
		// When the process dimension is in the filter and its member number is CSTE, no float line
		// is deleted.
		if (FloatLogicImpl.checkDiminFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber())) {
			DynamicObject process = (DynamicObject) this.getModel().getValue(sugarF7Key("bcm_processmembertree", DimTypesEnum.PROCESS.getNumber()));
			if (process.getString("number").equals("CSTE")) {
				return;
			}
		}
		SpreadManager spread = this.getSpreadModel();
		for (PositionInfo positionInfo : spread.getAreaManager().getPostionInfoSet()) {
			if (positionInfo.getBasePoints() != null && positionInfo.getBasePoints().size() > 0) {
				for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {
					String range = basePointInfo.getDynaRange();

					// The outer index runs along the float direction and the inner index across
					// it, in 0-based sheet coordinates.
					int outtartindex = basePointInfo.isDirectHoriz() ? ExcelUtils.pos2X(range.split(":")[0]) : ExcelUtils.pos2Y(range.split(":")[0]);
					int outendindex = basePointInfo.isDirectHoriz() ? ExcelUtils.pos2X(range.split(":")[1]) : ExcelUtils.pos2Y(range.split(":")[1]);
					int innertartindex = basePointInfo.isDirectHoriz() ? ExcelUtils.pos2Y(range.split(":")[0]) : ExcelUtils.pos2X(range.split(":")[0]);
					int innerendindex = basePointInfo.isDirectHoriz() ? ExcelUtils.pos2Y(range.split(":")[1]) : ExcelUtils.pos2X(range.split(":")[1]);

					int rangesize = outendindex - outtartindex;
					List<Integer> deledata = new ArrayList<>();
					for (int i = outtartindex; i <= outendindex; i++) {
						for (int j = innertartindex; j <= innerendindex; j++) {
							Cell cell = basePointInfo.isDirectHoriz() ? spread.getBook().getSheet(0).getCell(j, i) : spread.getBook().getSheet(0).getCell(i, j);
							List<IDimMember> mems = cell.getMemberFromUserObject();
							if (mems != null && mems.size() > 0) {
								// At most rangesize - 1 lines with members are queued for
								// deletion; any later ones are only cleared. For range rows 5 to
								// 9, rangesize is 4, so three lines are deleted and the rest
								// cleared.
								if (deledata.size() + 1 >= rangesize) {
									needToClearCell.add(cell);
								} else {
									deledata.add(i);
								}
								// One member-bearing cell is enough to classify the whole line.
								break;
							}
						}
					}
					// Queued cells are cleared before rows or columns are removed, while their
					// positions are still valid.
					dealClearFloatMem(true);

					// Type 1 with DELETECOL is for horizontal floats; type 0 with DELETEROW is for
					// vertical ones.
					AskExcuteInfo excuteinfo = basePointInfo.isDirectHoriz() ? new AskExcuteInfo(1, RowColExcuteEnum.DELETECOL, deledata)
							: new AskExcuteInfo(0, RowColExcuteEnum.DELETEROW, deledata);
					excuteinfo.setCheck(true);
					this.adjustInsertIndex(excuteinfo, range);
					SpreadDataModel.adjustSheet(excuteinfo, getSpreadModel());
					adjustPositonInfo(excuteinfo);
				}
			}
		}
	}

	@Override
	protected void autoFloat() {
		AutoFloatLogicImpl impl = new AutoFloatLogicImpl(this);
		impl.setRelaMembSupplier(this.getOrgRelaMembSupplier());
		impl.setPeriodSupplier((IRelaMembSupplier) getPeriodRelaMembSupplier());
		impl.autoFloat(isCsl(), isBase64Model(), getCurrentOrgInfo().p2);
		// Follow-up processing runs only when an "Offset" entry is present in the thread cache.
		if (ThreadCache.get("Offset") != null) {
			afterDealFloatData();
		}
		cacheSpreadModel();

	}

	@Override
	protected void checkDimensionMembers() {
	}

	public void adjustSheetModelAndJs(AskExcuteInfo excuteinfo) {
		SpreadDataModel.adjustSheet(excuteinfo, getSpreadModel());
		adjustPositonInfo(excuteinfo);
	}

	protected void afterDealFloatData() {
	}
}
