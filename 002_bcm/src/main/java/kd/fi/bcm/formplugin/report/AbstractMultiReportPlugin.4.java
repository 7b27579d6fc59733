package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.formplugin.report.extreport.ExtReportViewHandle;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.util.MarkSpecialCell;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.event.AdjustRangeEvent;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {

    /**
     * A mutable holder, since the lambdas below cannot assign a captured local.
     */
    private static class ClickOnFloatRecord {

        private Boolean ison = false;

    }
    
    /**
     * Runs only for templates saved by dimension. Order matters: a click on the plain area is
     * refused first, then extension rows skip all float checks and model caching.
     */
    private void checkRowColCanDeal(NotifyEvent e) {
    	if(!getTemplateModel().isSaveByDim()) {
    		return;
    	}
		AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
		if(checkMultiClickOnOtherArea(e, excuteinfo)) {
			return;
		}
		// The operation indices are tested as rows here, even for column operations.
		if(isInExtAreaRecord(excuteinfo.getOperationdata())) {
			// 拓展区域操作时，不需要校验，只缓存要删除的表。不必更新基点信息
			cacheDeleteEXTIDs(excuteinfo);
			return;
		}
		if(checkFloatAddOrDelRC(e,excuteinfo)) {
			return;
		}
    	// update spreadModel
    	cacheSpreadModel();
    }

    private boolean checkMultiClickOnOtherArea(NotifyEvent e, AskExcuteInfo excuteinfo) {
    	// With no float position, matching runs as vertical.
    	Object direct = isDirectHoriz();
    	// 获取点击操作的浮动基点关联
		List<MatchBaseInfo> matchbaseinfos = this.matchBasePositonWithOperationdata(direct == null ? false : (boolean)direct, excuteinfo);
		if(RowColExcuteEnum.DELETECOL == excuteinfo.getMethod() || RowColExcuteEnum.DELETEROW == excuteinfo.getMethod()) {
			for (MatchBaseInfo match : matchbaseinfos) {
				// Cancels when an entry has a position but neither a base point nor extension
				// info.
				if(match.getBasepoint() == null && match.getPositioninfo() != null && match.getPositioninfo().getExtendInfo() == null) {
					// 点击了非浮动非拓展区域
					getView().showTipNotification(ResManager.loadKDString("非浮动、拓展区域不能操作行列。", "AbstractMultiReportPlugin_829", "fi-bcm-formplugin", new Object[0]));
					e.setCancel(true);
					return true;
				}
			}
		}
		return false;
	}

	private void cacheDeleteEXTIDs(AskExcuteInfo excuteinfo) {
    	if(excuteinfo.getMethod() == RowColExcuteEnum.DELETEROW) {
    		// 整体删除行事件，记录deleted 扩展区域表ID
        	Sheet sheet = getEffectiveSheet();
    		// A row covered by both the single and the batch data, or by overlapping extension
    		// areas, is added more than once.
    		List<Integer> deleteRows = new ArrayList<Integer>(16);
    		for (PositionInfo pos : this.getSpreadModel().getAreaManager()
    				.getPostionInfoSet()) {
    			
    			if(pos.getExtendInfo() == null) continue;
    			RangeModel rangeModel = new RangeModel(pos.getAreaRange());
    			// 找到扩展区域范围内行范围范围
    			// 遍历要删除的行
    			excuteinfo.getOperationdata().forEach(p->{
    				if(rangeModel.getY_start() <= p && rangeModel.getY_end() >= p) {
    					deleteRows.add(p);
    				}
    			});
    			excuteinfo.getBatchOperationData().forEach(p->{
    				for (int i = 0; i < p.getSize(); i++) {
    					int row = p.getOprtPosition() + i;
						if(rangeModel.getY_start() <= row && rangeModel.getY_end() >= row) {
	    					deleteRows.add(row);
						}
					}
    			});
    		}

    		// "delExts" collects extension row ids across events; each new event appends to the
    		// stored list.
    		String str = this.getPageCache().get("delExts");
    		List<Long> delRowIds;
    		if(!StringUtils.isEmpty(str)) {
    			delRowIds = SerializationUtils.fromJsonString(str, List.class);
    		}else {
    			delRowIds = new ArrayList<Long>(16);
    		}
    		// 遍历要删除的行范围，每行选择一个单元格获取主键、
    		for (Integer deleteRow : deleteRows) {
    			// One id per row: the first cell whose EXTROWPKID is not 0. Rows with no such cell
    			// add nothing.
    			List<Cell> cells = sheet.getRow(deleteRow, false);
    			for (Cell cell : cells) {
					if(cell.getEXTROWPKID() !=0) {
						delRowIds.add(cell.getEXTROWPKID());
						break;
					}
				}
			}
    		
    		this.getPageCache().put("delExts", SerializationUtils.toJsonString(delRowIds));
    	}
    	
	}

	private boolean checkFloatAddOrDelRC(NotifyEvent e,AskExcuteInfo excuteinfo) {
		// 浮动相关事件，直接调用校验前，需要判断模板是否设置过浮动
		// 判断当前是纵向还是横向
		if(this.isDirectHoriz() == null) {
			getView().showTipNotification(ResManager.loadKDString("表格没有设置浮动。", "AbstractMultiReportPlugin_15", "fi-bcm-formplugin", new Object[0]));
			e.setCancel(true);
			return true;
		}
		// Safe to unbox, since null was handled above.
		boolean direct = this.isDirectHoriz();
		// Operation 0 means rows and 1 means columns.
		if(direct && excuteinfo.getOperation() == 0) {
				getView().showTipNotification(ResManager.loadKDString("横向罗列区域不能操作行。", "AbstractMultiReportPlugin_10", "fi-bcm-formplugin", new Object[0]));
				e.setCancel(true);
				return true;
		}
		if(!direct && excuteinfo.getOperation() == 1) {
				getView().showTipNotification(ResManager.loadKDString("纵向罗列区域不能操作列。", "AbstractMultiReportPlugin_11", "fi-bcm-formplugin", new Object[0]));
				e.setCancel(true);
				return true;
		}
		// 取操作行列的范围，和基点行列进行比较，有相交则归入对应基点
		List<MatchBaseInfo> matchbaseinfos = this.matchBasePositonWithOperationdata(direct, excuteinfo);
		if(RowColExcuteEnum.DELETECOL == excuteinfo.getMethod() || RowColExcuteEnum.DELETEROW == excuteinfo.getMethod()) {
			matchbaseinfos.forEach(match1->{
				if(match1.getBasepoint() == null) {
					return;
				}
				
				// Returning here skips only this base point; the loop goes on with the others even
				// though the event is already cancelled.
				if(match1.isOnlyOneRowCol) {
					// 系统不允许删除只有一行/列的浮动区域
					getView().showTipNotification(String.format(ResManager.loadKDString("范围为%s的区域只有一行或者一列，不允许删除。",
							"AbstractMultiReportPlugin_12", "fi-bcm-formplugin", new Object[0]),match1.getBasepoint().getDynaRange()));
					e.setCancel(true);
					getSpreadModel().getAreaManager().getDynaDelVal().clear();
					return;
				}
				
				match1.getRowOrcols().forEach(rowcol->{
					if(checkDelRowColByPerm(rowcol)) {
						e.setCancel(true);
						// The "tipshow" flag limits the permission tip to one per base point. It
						// is cleared after each one.
						if(ThreadCache.get("tipshow") == null) {
							ThreadCache.put("tipshow", 1);
							getView().showTipNotification(ResManager.loadKDString("当前用户无此数据权限。", "CslReportProcessPlugin_24", "fi-bcm-formplugin", new Object[0]));
						}
						return;
					}
				});
				ThreadCache.remove("tipshow");
				
				// deleteOlapData receives the whole match and runs once per matched row/column.
				match1.getRowOrcols().forEach(rowcol->{
					this.deleteOlapData(match1);
				});
				
				
			});
		}
		
		// 调节插入的点
		if(RowColExcuteEnum.INSERTCOL == excuteinfo.getMethod() || RowColExcuteEnum.INSERTROW == excuteinfo.getMethod()) {
			for (MatchBaseInfo match : matchbaseinfos) {
				if(match.getBasepoint() != null) {
					this.adjustInsertIndex(excuteinfo, match.getBasepoint().getDynaRange());
				}
			}
		}
		
		
		// 判断删除的行或者列是否包含浮动区域的最后一行/列
		if(RowColExcuteEnum.DELETEROW == excuteinfo.getMethod() || RowColExcuteEnum.DELETECOL == excuteinfo.getMethod()) {
			for (MatchBaseInfo match : matchbaseinfos) {
				if(match.getBasepoint() != null) {
					String range = match.getBasepoint().getDynaRange();
					String[] split = range.split(":");
					// The end cell is the part after ':' in the range. Its column is used when the
					// page cache says horizontal, its row otherwise.
					int endindex = FloatLogicImpl.isDirectHoriz(this.getPageCache()) ? ExcelUtils.pos2X(split[1]) : ExcelUtils.pos2Y(split[1]);
					if(excuteinfo.getOperationdata().contains(endindex)) {
						getView().showTipNotification(ResManager.loadKDString("请不要删除浮动最后一行/列。", "AbstractMultiReportPlugin_14", "fi-bcm-formplugin", new Object[0]));
						e.setCancel(true);
						return true;
					}
				}
			}
		}
		return false;
	}

    private void adjustInsertIndex(AskExcuteInfo excuteinfo, String range) {
		if(RowColExcuteEnum.DELETECOL == excuteinfo.getMethod() || RowColExcuteEnum.DELETEROW == excuteinfo.getMethod()) {
			return;
		}
		String startPoint = range.split(":")[0];
		int start = RowColExcuteEnum.INSERTCOL == excuteinfo.getMethod() ? ExcelUtils.pos2X(startPoint) : ExcelUtils.pos2Y(startPoint);
		// A single insert at the first row/column of a float range is moved one step down, so it
		// lands inside the range and not above it. For a range starting at A5, an insert at
		// pos2Y("A5") becomes that index plus one.
		if(excuteinfo.getOperationdata().size() == 1 && excuteinfo.getOperationdata().get(0) == start) {
			excuteinfo.getOperationdata().clear();
			excuteinfo.getOperationdata().add(start+1);
		}
	}

	@SuppressWarnings("unchecked")
	private List<MatchBaseInfo> matchBasePositonWithOperationdata(boolean direct, AskExcuteInfo excuteinfo) {
		// Works on a deep copy made by serializing and deserializing, because the overload below
		// removes each matched index from the list it gets; the indices in excuteinfo stay
		// untouched.
		List<Integer> operationdata = (List<Integer>) ObjectSerialUtil
				.deSerializedBytes(ObjectSerialUtil.toByteSerialized(excuteinfo.getOperationdata()));
		return this.matchBasePositonWithOperationdata(direct, operationdata);
	}

	/**
	 * Each index is claimed by the first base point or extension area whose range holds it, and is
	 * then removed so later areas never see it. Whatever is left goes into a final entry with null
	 * position and base point, which stands for the plain area. The list is also put in
	 * ThreadCache so adjustPositonInfo can reuse it in the same thread.
	 */
	private List<MatchBaseInfo> matchBasePositonWithOperationdata(boolean direct, List<Integer> operationdata) {
		List<MatchBaseInfo> matchbaseinfos;
		matchbaseinfos = new ArrayList<>();
		for (PositionInfo position : this.getSpreadModel().getAreaManager()
				.getPostionInfoSet()) {
			position.getBasePoints().forEach(basepoint->{
				MatchBaseInfo matchbaseinfo = new MatchBaseInfo(position, basepoint, new ArrayList<Integer>());
				RangeModel rangemodel = SpreadAreaUtil.getRangModel(basepoint.getDynaRange());
				Iterator<Integer> dataiterator = operationdata.iterator();
				while(dataiterator.hasNext()) {
					Integer data = dataiterator.next();
					if(direct) {
						if(data >= rangemodel.getX_start() && data <= rangemodel.getX_end()) {
							matchbaseinfo.getRowOrcols().add(data);
							dataiterator.remove();
						}
						// The one-row/column flag is set only while indices are still left to
						// test, so with an empty list it stays false.
						if(rangemodel.getX_start() == rangemodel.getX_end()) {
							matchbaseinfo.setOnlyOneRowCol(true);
						}
					}else {
						if(data >= rangemodel.getY_start() && data <= rangemodel.getY_end()) {
							matchbaseinfo.getRowOrcols().add(data);
							dataiterator.remove();
						}
						if(rangemodel.getY_start() == rangemodel.getY_end()) {
							matchbaseinfo.setOnlyOneRowCol(true);
						}
					}
				}
				if(matchbaseinfo.getRowOrcols().size() > 0) {
					matchbaseinfos.add(matchbaseinfo);
				}
			});
			
			// 判断是否有拓展区域
			if(position.getExtendInfo() != null) {
				RangeModel rangemodel = SpreadAreaUtil.getRangModel(position.getAreaRange());
				MatchBaseInfo matchBaseInfo = new MatchBaseInfo(position, new ArrayList<Integer>());
				Iterator<Integer> it = operationdata.iterator();
				while(it.hasNext()) {
					Integer data = it.next();
					// Extension areas are matched on rows only, whatever the float direction.
					if(data >= rangemodel.getY_start() && data <= rangemodel.getY_end()) {
						matchBaseInfo.getRowOrcols().add(data);
						it.remove();
					}
					if(rangemodel.getY_start() == rangemodel.getY_end()) {
						matchBaseInfo.setOnlyOneRowCol(true);
					}
				}
				// Unlike base-point entries, an extension-area entry is added even when it matched
				// nothing.
				matchbaseinfos.add(matchBaseInfo);
			}
			
		}
		// 收集非浮动或者拓展区域的删除记录
		MatchBaseInfo matchBaseInfo = new MatchBaseInfo(null, null, operationdata);
		matchbaseinfos.add(matchBaseInfo);
		ThreadCache.put("matchbaseinfowithrowcol", matchbaseinfos);
		return matchbaseinfos;
	}

	/**
	 * The direction comes from the first base point of the first float position. Null means the
	 * sheet has no float position.
	 */
	private Boolean isDirectHoriz() {
		for (PositionInfo position : this.getSpreadModel().getAreaManager()
				.getPostionInfoSet()) {
			if(position.isFloatPosition()) {
				return position.getBasePoints().get(0).isDirectHoriz();
			}
		}
		return null;	
	}

    private boolean isClickOnFloatArea(SpreadPostDataInfo spreadPostDataInfo) {
        List<Integer> selrows = spreadPostDataInfo.getSelRows();
        List<Integer> selcols = spreadPostDataInfo.getSelCols();
        ClickOnFloatRecord record = new ClickOnFloatRecord();
        getSpreadModel().getAreaManager().getPostionInfoSet().forEach(position->{
        	position.getBasePoints().forEach(basepoint->{
                RangeModel rangemodel = SpreadAreaUtil.getRangModel(basepoint.getDynaRange());
                if(basepoint.isDirectHoriz()) {
                	// Horizontal base points check every selected column, while vertical ones stop
                	// at the first row hit; both give the same result.
                	Iterator<Integer> coliterator = selcols.iterator();
                	while(coliterator.hasNext()) {
                		Integer it = coliterator.next();
                		if(it < rangemodel.getX_start() || it> rangemodel.getX_end()) {
                			continue;
                		}
                		record.ison = true;
                	}
                	return;
                }
                Iterator<Integer> rowiterator = selrows.iterator();
                while(rowiterator.hasNext()) {
                	Integer it = rowiterator.next();
            		if(it < rangemodel.getY_start() || it> rangemodel.getY_end()) {
            			continue;
            		}
            		record.ison = true;
            		break;
                }
			});
        });
		return record.ison;
        
    }

    private boolean isClickOnExtArea(SpreadPostDataInfo spreadPostDataInfo) {
        List<Integer> selrows = spreadPostDataInfo.getSelRows();
        boolean record = isInExtAreaRecord(selrows);
		return record;
		
    }
    
	private boolean isInExtAreaRecord(List<Integer> selrows) {
		ClickOnFloatRecord record = new ClickOnFloatRecord();
		getSpreadModel().getAreaManager().getPostionInfoSet().forEach(position->{
			if(position.getExtendInfo() == null) {
				return;
			}
	        RangeModel rangemodel = SpreadAreaUtil.getRangModel(position.getAreaRange());
	        Iterator<Integer> rowiterator = selrows.iterator();
	        while(rowiterator.hasNext()) {
	        	Integer it = rowiterator.next();
	    		if(it < rangemodel.getY_start() || it> rangemodel.getY_end()) {
	    			continue;
	    		}
	    		record.ison = true;
	    		break;
	        }
		});
		return record.ison;
	}

    private void LockOrUnlockSpreadItems(boolean lock) {
    	SpreadClientInvoker.invokeSpreadToolBarItems((IClientViewProxy)getView().getService(IClientViewProxy.class), "report", lock);
    }

    private void returndatatoView(AskExcuteInfo excuteinfo) {
    	SpreadBasePlugin.updateRowAndCol2View(getClientViewProxy(), "report", excuteinfo);
		
	}

    @SuppressWarnings("unchecked")
    private void adjustPositonInfo(AskExcuteInfo excuteinfo) {
    	// Reuses the list built during validation in this thread. Without it, the list is rebuilt
    	// with operation 1 taken as horizontal.
    	List<MatchBaseInfo> matchbaseinfos = (List<MatchBaseInfo>) ThreadCache.get("matchbaseinfowithrowcol", ()->{
    		boolean isdirectHoriz = excuteinfo.getOperation() == 1 ? true : false;
    		return this.matchBasePositonWithOperationdata(isdirectHoriz, excuteinfo);
    	});
    	// Marks are cleared before the ranges shift and set again afterwards, so they follow the
    	// new ranges.
    	matchbaseinfos.forEach(matchbaseinfo->{
    		BasePointInfo currentbasepositinfo = matchbaseinfo.getBasepoint();
    		if(currentbasepositinfo != null) {
    			MarkSpecialCell.markSpecialCells(currentbasepositinfo, false, getView(), "report");
    		}
    	});
    	
		for (PositionInfo posInfo : this.getSpreadModel().getAreaManager().getPostionInfoSet()) {
			if(posInfo.getExtendInfo() != null) {
				MarkSpecialCell.markSpecialCells(posInfo, false, getView(), "report");
			}
		}
    	
    	this.returndatatoView(excuteinfo);
		boolean deleteOrAdd = excuteinfo.getMethod() == RowColExcuteEnum.DELETECOL || excuteinfo.getMethod() == RowColExcuteEnum.DELETEROW ? true : false;
		excuteinfo.getOperationdata().forEach(dealdata->{
			// Each single index shifts every position by one: -1 for deletes, +1 for inserts.
			AdjustRangeEvent adjust = new AdjustRangeEvent(dealdata, excuteinfo.getOperation(), deleteOrAdd ? -1 : +1);
			adjust.setCheck(excuteinfo.isCheck());
			this.getSpreadModel().getAreaManager().getPostionInfoSet().forEach(pos->{
				pos.adjustRange(adjust);
			});
		});	
		
		excuteinfo.getBatchOperationData().forEach(dealdata->{
			// A batch entry shifts by its size, so deleting 3 rows at one position gives -3.
			AdjustRangeEvent adjust = new AdjustRangeEvent(dealdata.getOprtPosition(), excuteinfo.getOperation(), dealdata.getSize() * (deleteOrAdd ? -1 : +1));
			adjust.setCheck(excuteinfo.isCheck());
			this.getSpreadModel().getAreaManager().getPostionInfoSet().forEach(pos->{
				pos.adjustRange(adjust);
			});
		});		
		
		matchbaseinfos.forEach(matchbaseinfo->{
    		BasePointInfo currentbasepositinfo = matchbaseinfo.getBasepoint();
    		if(currentbasepositinfo != null) {
        		// F7 cells are set again only after inserts, since new rows or columns need them.
        		if(!deleteOrAdd) {
        			this.setF7CellByBaseInfo(currentbasepositinfo);
        		}
    			MarkSpecialCell.markSpecialCells(currentbasepositinfo, true, getView(), "report");
    		}
    	});
		
		for (PositionInfo posInfo : this.getSpreadModel().getAreaManager().getPostionInfoSet()) {
			if(posInfo.getExtendInfo() != null) {
				MarkSpecialCell.markSpecialCells(posInfo, true, getView(), "report");
			}
		}
    	
		
		// 寻找单位
		this.findPositionOfUnit(excuteinfo.getOperation()+1);
		
		ExtReportViewHandle viewHandle = new ExtReportViewHandle(getClientViewProxy(), "report", getView());
		viewHandle.lockExtSourceCols(this.getSpreadModel());
    }

    private void updateFrontFormulaToData() {
		Map<String, String> params = new HashMap<>(4);
		// The client returns the formulas through invokeAction to updateFormula below.
		params.put(SpreadProperties.SetUpdateFrontFormula.SI.k(), "0");
		params.put(SpreadProperties.SetUpdateFrontFormula.OPTIONS.k(), "all");
		params.put(SpreadProperties.SetUpdateFrontFormula.CALLBACK.k(), "invokeAction");
		params.put(SpreadProperties.SetUpdateFrontFormula.INVOKEMETHOD.k(), "updateFormula");
		SpreadClientInvoker.invokeGetFormulaMethod(getClientViewProxy(), "report", params);
	}
	
    /**
     * Takes a compressed JSON array of {r, c, f} entries and writes each formula into sheet 0.
     * Input that is not a string, or is empty, is ignored.
     */
    public void updateFormula(Object formulaJson) {
    	if (formulaJson instanceof String && StringUtils.isNotEmpty(formulaJson.toString())) {
    		JSONArray objArray = JSONObject.parseArray(ObjectSerialUtil.uncompress(formulaJson.toString()));
    		Sheet sheet = getSpreadModel().getBook().getSheet(0);
    		for (int i = 0; i < objArray.size(); i++) {
    			JSONObject json = objArray.getJSONObject(i);
    			int r = json.getIntValue(SpreadProperties.SetUpdateFrontFormula.R.k());
    			int c = json.getIntValue(SpreadProperties.SetUpdateFrontFormula.C.k());
    			String f = json.getString(SpreadProperties.SetUpdateFrontFormula.F.k());
    			sheet.getCell(r, c).setFormula(f);
    		}
    		this.cacheSpreadModel();
    	}
    }

}
