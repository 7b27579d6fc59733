/*
 * Expands the circular panels of a spread sheet into one repeated block per member of the chosen
 * loop dimension. The constructor takes the layout direction from the first area that has circular
 * info. autoCircular walks the areas in sorted order; for each panel it queries members, inserts
 * rows through the plugin, sets spans and fills names and members through setDimenMember. Cell
 * value changes are gathered in cellValues and sent to the client in one call at the end, after
 * the inserted-row map and the spread model are cached.
 */
package kd.fi.bcm.formplugin.invest.multi.circular;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.invest.AbstractMultiSheetPlugin;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.CircularInfo;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * @Description 自动轮询逻辑具体实现类
 **/
public class AutoCircularLogicImpl {
	private AbstractMultiSheetPlugin plugin;
	private SpreadManager sm;
	private IDataModel model;
	/**
	 * 循环维度自动列举时,在后端更新缓存时,暂时不更新到前端,事先缓存下来,在结束后统一更新
	 **/
	private List<Map<String, Object>> cellValues;
	// 是否按列方式布局
	private boolean isCol;
	/**
	 * First sheet of the book; every cell read and write here goes to it.
	 */
	private Sheet sheet;

	private static final String FIRST_INSERT = "firstInsert";
	/**
	 * Page cache key whose value names the loop dimension entity that is also read as a field of
	 * the data model.
	 */
	private static final String VARDIM = "vardimension";
	/**
	 * Page cache key for the JSON map of insertion row to inserted count.
	 */
	private static final String INSERT_ROW = "insertRow";

	public AutoCircularLogicImpl(AbstractMultiSheetPlugin plugin, IDataModel model) {
		this.plugin = plugin;
		this.sm = plugin.getSpreadModel();
		this.model = model;
		this.sheet = sm.getBook().getSheet(0);
		// 判断是否是按列式布局
		for (PositionInfo info : sm.getAreaManager().getPostionInfoSet()) {
			if (!info.getCircularInfos().isEmpty()) {
				this.isCol = info.getCircularInfos().get(0).isDirectHoriz();
				break;
			}
		}
	}

	/**
	 * 自动轮询逻辑处理
	 */
	public void autoCircular() {
		String vardim = plugin.getPageCache().get(VARDIM);
		// Nothing happens unless a loop dimension is named in the page cache and a member is
		// selected for it in the model.
		if (vardim == null || model.getValue(vardim) == null) {
			return;
		}
		// Batch mode collects span changes until startToInvoke at the end.
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), plugin.getSpreadKey());
		// 批量操作单元格
		invoker.setBatch(true);
		// 用于封装前端回传的值,前端更新
		cellValues = new ArrayList<>();
		// 插入位置:插入行数
		LinkedHashMap<Integer, Integer> insertRow = new LinkedHashMap<>();
		// 将区域信息排序以后一一处理
		for (PositionInfo ps : FloatLogicImpl.sortPositionInfo(sm.getAreaManager().getPostionInfoSet(), isCol)) {
			// 没有轮询信息的区域跳过
			if (ps.getCircularInfos().isEmpty()) {
				continue;
			}
			// 在循环维度上取值
			DynamicObject dot = (DynamicObject) model.getValue(vardim);
			RangeModel rangeModel = new RangeModel(ps.getAreaRange());
			// 每次插入一轮询面板前累计偏移量
			int offset = 0;
			for (CircularInfo circularInfo : ps.getCircularInfos()) {
				// 根据用户选择的单个循环维度的范围来动态过滤成员信息
				List<DynamicObject> vardims = QueryMemberDetailsHelper.queryMemberByRange(vardim, dot.getLong("id"),
						Integer.parseInt(circularInfo.getRange()), String.valueOf(plugin.getModelId()), DetailTypeEnum.OTHERS);

				// 维度是组织且不包含管控组织
				if (vardim.equals("bcm_entitymembertree") && !circularInfo.isIncludeCtrlOrg()) {
					List<Long> ids = new ArrayList<>(10);
					for (DynamicObject org : vardims) {
						ids.add(org.getLong("id"));
					}
					QFilter filter = new QFilter("id", "in", ids);
					vardims = QueryServiceHelper.query("bcm_entitymembertree", "id,name,number,ctrlorg", new QFilter[] { filter });
					List<Long> ctrlOrgs = new ArrayList<>();
					for (DynamicObject org : vardims) {
						if (org.getLong("ctrlorg") != 0L) {
							ctrlOrgs.add(org.getLong("ctrlorg"));
						}
					}
					//去除管控组织
					Iterator<DynamicObject> it = vardims.iterator();
					while (it.hasNext()) {
						Long id = it.next().getLong("id");
						if (ctrlOrgs.contains(id)) {
							it.remove();
						}
					}
				}

				// 列举的维度成员个数
				int size = vardims.size();
				// 轮询面板自身的行数
				int selfCount = circularInfo.getEndIndex() - circularInfo.getStartIndex() + 1;
				// 回行为起始行,轮询面板结束行的下一行位置
				int start = (isCol ? rangeModel.getX_start() : rangeModel.getY_start()) + circularInfo.getEndIndex() + offset;
				// 插入新增行
				plugin.insertRank(start, selfCount * (size - 1) - 1, null, isCol);
				// 要合并的列
				List<Integer> merges = circularInfo.getMergeIndexs();
				// 轮询面板纵向布局时,起始行取插入后对应行的值与成员
				if (!isCol) {
					// Row start takes value, members and data-domain flag from row start +
					// selfCount*(size-1), e.g. 8 + 4 = 12, across columns 0 to X_end.
					Consumer<Cell> consumer = (cell) -> {
						Cell temp = sheet.getCell(start + selfCount * (size - 1), cell.getCol());
						cell.setValue(temp.getValue());
						cell.setUserObject("KEY_DIM_FLAG", getMembers(temp.getMemberFromUserObject(), vardim));
						cell.setMdDataDomain(temp.isMdDataDomain());
					};
					sheet.iteratorRangeCells(start,start,0,rangeModel.getX_end(),true, consumer);
					for (Integer index : merges) {
						for (int i = 0; i < size; i++) {
							// Each merge column is spanned selfCount rows per block; with Y_start
							// 5, startIndex 2 and selfCount 2 the blocks begin at rows 7, 9 and
							// 11.
							invoker.setSpan(offset + rangeModel.getY_start() + circularInfo.getStartIndex() + i * selfCount, rangeModel.getX_start() + index, selfCount, 1);
						}
					}
				}
				// 为行轮询面板时设置维度成员
				setDimenMember(rangeModel, circularInfo, offset, selfCount, vardims, vardim);
				// A later panel with the same start row overwrites the earlier count.
				insertRow.put(start, selfCount * (size - 1) - 1);
				// 需要将上一个区域的插入行数设置为下一个区域插入行数的偏移量
				offset += selfCount * (size - 1);
			}
		}

		plugin.getPageCache().put(INSERT_ROW, SerializationUtils.toJsonString(insertRow));
		// 设置完维度成员后更新缓存
		plugin.cacheSpreadModel(sm);
		// 更新前端
		SpreadClientInvoker.invokeUpdataValueMethod(plugin.getClientViewProxy(), plugin.getSpreadKey(), cellValues);
		// Sends the span changes batched above.
		invoker.startToInvoke();
	}

	/**
	 * 设置维度成员
	 */
	private void setDimenMember(RangeModel rangeModel, CircularInfo circularInfo, int offset, int selfCount, List<DynamicObject> vardims, String vardim) {
		// Recorder holders let the lambda below update these counters: count tracks rows of the
		// current block, dimIndex the member in use, so with selfCount 2 and members A, B, C the
		// start column reads A, A, B, B, C, C.
		Recorder<Integer> count = new Recorder<>(0);
		Recorder<Integer> dimIndex = new Recorder<>(0);
		int size = vardims.size();
		// In column layout all bounds stay 0 and the consumer changes nothing.
		int startRow = isCol ? 0 : rangeModel.getY_start() + circularInfo.getStartIndex() + offset;
		int endRow = isCol ? 0 : rangeModel.getY_start() + circularInfo.getEndIndex() + offset + selfCount * (size - 1);
		int startCol = isCol ? 0 : rangeModel.getX_start() + circularInfo.getOffset();
		int endCol = isCol ? 0 : rangeModel.getX_end();
		Consumer<Cell> consumer = cell -> {
			if (!isCol) {
				// 表示列举的起始列
				if (cell.getCol() == startCol) {
					if (count.getRecord() >= selfCount) {
						dimIndex.setRecord(dimIndex.getRecord() + 1);
						count.setRecord(0);
					}
					count.setRecord(count.getRecord() + 1);
					// 设置维度成员
					cell.setValue(vardims.get(dimIndex.getRecord()).getString("name"));
					cellValues.add(plugin.packedUpdateCellMap(cell.getRow(), cell.getCol(), vardims.get(dimIndex.getRecord()).getString("name")));
				} else if (cell.getCol() < rangeModel.getX_start()) {
					// 区域左侧的空单元格沿用上一轮的值
					if (cell.getRow() >= rangeModel.getY_start() + selfCount) {
						Object value = sheet.getCell(cell.getRow() - selfCount, cell.getCol()).getValue();
						if (value != null && cell.getValue() == null) {
							cell.setValue(value);
							cellValues.add(plugin.packedUpdateCellMap(cell.getRow(), cell.getCol(), value));
						}
					}
				} else if (cell.getCol() > startCol) {
					// Cells right of the start column with members get the loop member's number
					// changed in place; cells without members rebuild them from the cell one block
					// above with the loop member swapped.
					List<IDimMember> members = cell.getMemberFromUserObject();
					// 新增行拥有完整的维度成员
					if (members != null && !members.isEmpty()) {
						for (IDimMember member : members) {
							if (DimEntityNumEnum.getEntieyNumByNumber(member.getDimension().getNumber()).equals(vardim)) {
								member.setNumber(vardims.get(dimIndex.getRecord()).getString("number"));
								break;
							}
						}
					} else {
						members = sheet.getCell(cell.getRow() - selfCount, cell.getCol()).getMemberFromUserObject();
						// 若上一次列举存在维度成员则,从原来的成员中动态设置需要更新的维度的新成员信息
						if (members != null && !members.isEmpty()) {
							cell.clearMembersOfUserObject();
							cell.addDims2UserObject(getMembers(members, vardim, vardims, dimIndex.getRecord()));
							cell.setMdDataDomain(true);
						}
					}
				}
			}
		};
		// Iteration starts at column 0, so the cells left of the area are also visited.
		sheet.iteratorRangeCells(startRow,endRow,0,endCol,true, consumer);
	}

	/**
	 * 复制成员列表,循环维度上的成员替换为指定序号的循环维度成员
	 *
	 * @param members 原成员列表
	 * @param vardim  循环维度实体
	 * @param vardims 循环维度成员列表
	 * @param index   循环维度成员序号
	 */
	private List<IDimMember> getMembers(List<IDimMember> members, String vardim, List<DynamicObject> vardims, int index) {
		// Returns a new list in which non-loop members are the same objects and the loop member is
		// a new DimMember carrying the number of vardims at index.
		List<IDimMember> result = new ArrayList<>();
		for (IDimMember member : members) {
			if (DimEntityNumEnum.getEntieyNumByNumber(member.getDimension().getNumber()).equals(vardim)) {
				result.add(new DimMember(member.getName(), vardims.get(index).getString("number"), null, member.getDimension()));
			} else {
				result.add(member);
			}
		}
		return result;
	}

	/**
	 * 复制成员列表,循环维度上的成员按名称和编码重新创建
	 */
	private List<IDimMember> getMembers(List<IDimMember> members, String vardim) {
		// A null list gives null; otherwise the loop member is rebuilt with its own name and
		// number, so the target cell gets its own instance while other members are shared.
		if (members == null) {
			return null;
		}
		List<IDimMember> result = new ArrayList<>();
		for (IDimMember member : members) {
			if (DimEntityNumEnum.getEntieyNumByNumber(member.getDimension().getNumber()).equals(vardim)) {
				result.add(new DimMember(member.getName(), member.getNumber(), null, member.getDimension()));
			} else {
				result.add(member);
			}
		}
		return result;
	}
}
