/*
 * Applies business status control to the extension areas of a multi-report spreadsheet.
 * statusControl returns early unless some area carries extend info; otherwise it queries statuses
 * first for each area's extension columns and then for each floating dimension's members, merging
 * all results into one map by key. That map drives lockCell, which locks matching columns and rows
 * through a batched client invoker, then the lock of extension source columns by
 * ExtReportViewHandle, and then invisibleCell, which overwrites cells under NoPermControl with
 * asterisks. Each query carries the fixed viewpoint and page members built by
 * getQueryStatusCommonCommandInfo.
 */
package kd.fi.bcm.formplugin.report.style;

import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.bizstatus.BizStatusServer;
import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.bizstatus.model.StatusResult;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin;
import kd.fi.bcm.formplugin.report.extreport.ExtReportViewHandle;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.IDimMember;

public class EXTReportStyleHandle {

	private AbstractMultiReportPlugin plugin;
	/**
	 * The seven status kinds that every query in this class asks for; the list is filled once in
	 * the static block and passed as is to each command.
	 */
	protected static final List<Integer> types =new ArrayList<>(16);
	static {
		types.add(BizStatusAccessFactory.StatusCodeEnum.ReportStatusControl.getCode());
		types.add(BizStatusAccessFactory.StatusCodeEnum.LockInTemplateStyle.getCode());
		types.add(BizStatusAccessFactory.StatusCodeEnum.RootEntity.getCode());
		types.add(BizStatusAccessFactory.StatusCodeEnum.PCControl.getCode());
		types.add(BizStatusAccessFactory.StatusCodeEnum.PeriodManageControl.getCode());
		types.add(BizStatusAccessFactory.StatusCodeEnum.DataFlowControl.getCode());
		types.add(BizStatusAccessFactory.StatusCodeEnum.ExtBizControl.getCode());
	}
	
	public EXTReportStyleHandle(AbstractMultiReportPlugin plugin) {
		this.plugin = plugin;
	}

	public void statusControl() {
		// The loop keeps running after a match; hasExt only records whether at least one area has
		// extend info.
		boolean hasExt = false;
		for(PositionInfo positionInfo :plugin.getSpreadModel().getAreaManager().getPostionInfoSet()) {
			if(positionInfo.getExtendInfo() != null) {
				hasExt = true;
			}
		}
		if(!hasExt) {
			return;
		}
		Sheet sheet = plugin.getSpreadModel().getBook().getSheet(0);
		Map<String,StatusResult> statusResults = new HashMap<>(16);
		//先查询扩展列的状态
		for (PositionInfo positionInfo :plugin.getSpreadModel().getAreaManager().getPostionInfoSet()) {
			QueryStatusCommandInfo extComm = getQueryStatusExtCommandInfo(positionInfo);
			BizStatusContext extCT = new BizStatusContext(extComm);
			statusResults.putAll(BizStatusServer.queryStatus(extCT));
		}
		//再查询浮动维度成员的状态
		for (PositionInfo positionInfo :plugin.getSpreadModel().getAreaManager().getPostionInfoSet()) {
			if(positionInfo.getExtendInfo() != null) {
				for(String floatDimNum : positionInfo.getExtendInfo().getFloatDimNums()) {
					QueryStatusCommandInfo mddComm = getQueryStatusMddCommandInfo(floatDimNum,positionInfo);
					BizStatusContext mddCT = new BizStatusContext(mddComm);
					Map<String,StatusResult> mddStatusResults = BizStatusServer.queryStatus(mddCT);
					statusResults.putAll(mddStatusResults);
				}
			}
		}
		
		
		//剔除不允许操作
		lockCell(sheet,statusResults);
		ExtReportViewHandle viewHandle	= new ExtReportViewHandle(plugin.getClientViewProxy(), plugin.getSpreadKey(), plugin.getView());
		viewHandle.lockExtSourceCols(plugin.getSpreadModel());
		invisibleCell(sheet,statusResults);
	}
	/**
	 * Cross members are the extension columns that are not floating dimensions, each added as its
	 * own one-element list. The key packer joins, with commas, the group number plus member for
	 * each cross dimension; with the single Extends dimension, group G1 and column C2 give G1C2,
	 * the same form that lockCell and invisibleCell look up for columns.
	 */
	private QueryStatusCommandInfo getQueryStatusExtCommandInfo(PositionInfo positionInfo) {
		QueryStatusCommandInfo comm = getQueryStatusCommonCommandInfo();
		// 设置纵向维度数据
		if(positionInfo.getExtendInfo() != null) {
			List<String> extCols = new ArrayList<>(positionInfo.getExtendInfo().getCols());
			extCols.removeAll(positionInfo.getExtendInfo().getFloatDimNums());
			for(String extCol : extCols) {
				comm.addCrossMembers(Lists.newArrayList(extCol));
			}
			//根据扩展表组的编码拿到是否参与合并的标识
			String extGroup = positionInfo.getExtendInfo().getExtGroup();
			QFilter modelQF = new QFilter("model.id","=",plugin.getModelId());
			QFilter numQF 	= new QFilter("number","=",extGroup);
			// The extension structure is found by model and group number, and its
			// participate-in-merge flag is passed to the command; a matching record must exist for
			// the getBoolean call.
			DynamicObject structObj = QueryServiceHelper.queryOne("bcm_structofextend", "isparticipmerge",new QFilter[]{modelQF,numQF});
			comm.setBizGroupInMerge(structObj.getBoolean("isparticipmerge"));
			comm.setKeyPacker(membs ->{
				List<String> list = new ArrayList<>(10);
				comm.getCrossDimensions().forEach(dim -> {
					if(membs.get(dim) != null) {
						list.add(extGroup + membs.get(dim));
					}
				});
				return Joiner.on(',').join(list);
			});
		}
		return comm;
	}
	/**
	 * Page members are put after viewpoint members, so a page member replaces a viewpoint member
	 * of the same dimension. The cross dimensions default to the single Extends entry, which
	 * getQueryStatusMddCommandInfo later replaces.
	 */
	private QueryStatusCommandInfo getQueryStatusCommonCommandInfo() {
		//查询状态维度控制
		QueryStatusCommandInfo comm =new QueryStatusCommandInfo(plugin.getModelNumber());
		//设置固定维度
		Map<String,String> dim2Membs = new HashMap<>(16);
		for (IDimMember member : plugin.getSpreadModel().getFilter().getViewPointDomain().getAllMembers()) {
			dim2Membs.put(member.getDimension().getNumber(), member.getNumber());
		}
		for (IDimMember member : plugin.getSpreadModel().getFilter().getPageDomain().getAllMembers()) {
			dim2Membs.put(member.getDimension().getNumber(), member.getNumber());
		}
		String cyNum = dim2Membs.get(DimTypesEnum.CURRENCY.getNumber());
		String bpNum = dim2Membs.get(DimTypesEnum.PROCESS.getNumber());
		// A currency of DC or EC is replaced by the second element of the pair that
		// TransMemberUtil returns for the current org and process member; any other currency
		// passes through unchanged, and a currency member must be present because equals is called
		// on it.
		if(cyNum.equals("DC") || cyNum.equals("EC")) {//当取本位币的时候得转换币别
			Pair<String,String> pair = TransMemberUtil.transOrgAndCurbyOrgId(plugin.getModelId(),plugin.getCurrentOrgId(), bpNum, cyNum, 0L, 0L);
			dim2Membs.put(DimTypesEnum.CURRENCY.getNumber(), pair.p2);
		}
		for(Map.Entry<String,String> entry : dim2Membs.entrySet()) {
			comm.addFixDimension(entry.getKey(), entry.getValue());
		}
		comm.setBizStatusQueryTypes(types);
		comm.setCrossDimensions(Collections.singletonList("Extends"));
		return comm;
	}

	/**
	 * Scans the area range for cells whose first member belongs to dim and queries those member
	 * numbers, with HashMultimap keeping each number once; if no cell matches, the cross
	 * dimensions become an empty list with no cross members.
	 */
	public QueryStatusCommandInfo getQueryStatusMddCommandInfo(String dim,PositionInfo positionInfo) {
		QueryStatusCommandInfo comm = getQueryStatusCommonCommandInfo();
		Sheet sheet = plugin.getSpreadModel().getBook().getSheet(0);
		// 设置纵向维度数据
		if(positionInfo.getExtendInfo() != null) {
			HashMultimap<String, String> mddDim2Membsets = HashMultimap.create(); 
			// The area range is split at the colon into its two corner positions, each converted
			// to a Point whose y values form the first pair of bounds and x values the second.
			String[] range = positionInfo.getAreaRange().split(":");
			Point start = ExcelUtils.pos2Point(range[0]);
			Point end = ExcelUtils.pos2Point(range[1]);
			sheet.iteratorRangeCells(start.y, end.y, start.x, end.x, cell->{
				if(cell.getMemberFromUserObject() != null 
						&& !cell.getMemberFromUserObject().isEmpty() 
						&& dim.equals(cell.getMemberFromUserObject().get(0).getDimension().getNumber())) {
					mddDim2Membsets.put(cell.getMemberFromUserObject().get(0).getDimension().getNumber(), 
							cell.getMemberFromUserObject().get(0).getNumber());
				}
			});
			//查询动态维度中的数据
			List<String> dims = Lists.newArrayList(mddDim2Membsets.keySet());
			comm.setCrossDimensions(dims);
			for(String mddDim : dims) {
				for(String s : mddDim2Membsets.get(mddDim)) {
					comm.addCrossMembers(Lists.newArrayList(s));
				}
			}
		}
		return comm;
	}
	
	/**
	 * Queues every lock in one batch and sends them all with a single startToInvoke at the end.
	 */
	private void lockCell(Sheet sheet,Map<String,StatusResult> statusResults) {
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), plugin.getSpreadKey());
		invoker.setBatch(true);
		for (PositionInfo positionInfo :plugin.getSpreadModel().getAreaManager().getPostionInfoSet()) {
			if(positionInfo.getExtendInfo() != null) {
				//1:整列锁定有状态控制的扩展列
				int headRow = positionInfo.getFirstRow() - 1;
				for(Cell cell : sheet.getRow(headRow,true)) {
					if(!cell.getEXTColNumber().isEmpty()) {
						if(statusResults.containsKey(positionInfo.getExtendInfo().getExtGroup() + cell.getEXTColNumber())) {
							// The lock starts at the first data row below the header and spans
							// getRowSize rows and one column.
							invoker.lockCell(cell.getRow() + 1, cell.getCol(), positionInfo.getRowSize(),1);
						}
					}
				}
				String[] range = positionInfo.getAreaRange().split(":");
				Point start = ExcelUtils.pos2Point(range[0]);
				Point end = ExcelUtils.pos2Point(range[1]);
				//2:锁定区域内有状态控制的维度成员
				sheet.iteratorRangeCells(start.y, end.y, start.x, end.x, areaCell->{
					if(areaCell.getMemberFromUserObject() != null 
							&& !areaCell.getMemberFromUserObject().isEmpty() 
							&& statusResults.containsKey(positionInfo.getExtendInfo().getExtGroup() + areaCell.getMemberFromUserObject().get(0).getNumber())) {
						invoker.lockCell(areaCell.getRow(), areaCell.getCol(), 1, positionInfo.getColSize());
					}
				});
			}
		}
		invoker.startToInvoke();
	}
	
	/**
	 * Does nothing when no status came back; masking writes the literal ****** and only for
	 * results whose status code is NoPermControl.
	 */
	private void invisibleCell(Sheet sheet,Map<String,StatusResult> statusResults) {
		if(!statusResults.isEmpty()) {
			SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), plugin.getSpreadKey());
			invoker.setBatch(true);
			for (PositionInfo positionInfo :plugin.getSpreadModel().getAreaManager().getPostionInfoSet()) {
				//1:整列屏蔽没权限的扩展列
				int headRow = positionInfo.getFirstRow() - 1;
				for(Cell cell : sheet.getRow(headRow,true)) {
					// This looks up the column number with the group prefix, only for areas with
					// extend info.
					if(positionInfo.getExtendInfo() != null && !cell.getEXTColNumber().isEmpty() && statusResults.containsKey(positionInfo.getExtendInfo().getExtGroup() + cell.getEXTColNumber())) {
						int code = statusResults.get(positionInfo.getExtendInfo().getExtGroup() + cell.getEXTColNumber()).getStatusCode();
						if(BizStatusAccessFactory.StatusCodeEnum.NoPermControl.getCode() == code) {
							// Example: a header at row 4 with getRowSize 3 masks rows 5, 6 and 7
							// of that column.
							for(int i = 0 ;i < positionInfo.getRowSize() ; i++) {
								invoker.updataValue(cell.getRow() + 1 + i, cell.getCol(), "******");
							}
							
						}
					}
				}
				if(positionInfo.getExtendInfo() != null) {
					String[] range = positionInfo.getAreaRange().split(":");
					Point start = ExcelUtils.pos2Point(range[0]);
					Point end = ExcelUtils.pos2Point(range[1]);
					//2:屏蔽区域内没权限的维度成员
					sheet.iteratorRangeCells(start.y, end.y, start.x, end.x, areaCell->{
						if(areaCell.getMemberFromUserObject() != null 
								&& !areaCell.getMemberFromUserObject().isEmpty()) {
							// This lookup uses the bare member number, without the group prefix.
							String number = areaCell.getMemberFromUserObject().get(0).getNumber();
							if(statusResults.containsKey(number)) {
								int statusCode = statusResults.get(number).getStatusCode();
								if(BizStatusAccessFactory.StatusCodeEnum.NoPermControl.getCode() == statusCode) {
									for(int colIndex = 0;colIndex < positionInfo.getColSize(); colIndex++) {
										invoker.updataValue(areaCell.getRow(), areaCell.getCol() + colIndex, "******");
									}
								}
							}
						}
					});
				}
				// Runs once per area, sending that area's queued updates before the next area is
				// scanned.
				invoker.startToInvoke();
			}
		}
	}
}
