/*
 * Protects cells of an analytics spreadsheet by their business status. It builds one status query
 * from the page dimensions and from the member combinations stored on data-domain cells, then runs
 * it through BizStatusServer. The result map is looked up with each cell's "dimMember" string, so
 * locks, colors and masking only apply where those keys match. statusControl first locks or
 * unlocks the whole data area by the CM008 parameter, then resets colors, locks controlled cells
 * and masks no-permission values. UnitDataControl only masks, and getLockMsg queries a single cell
 * to explain its lock.
 */
package kd.fi.bcm.formplugin.analytics;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizstatus.BizStatusServer;
import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.bizstatus.model.StatusResult;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.CellColorRange;
import kd.fi.bcm.common.util.CellColorRangeUtils;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsDimMemService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsSolutionService;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections4.CollectionUtils;

public class AnalyticsSolutionStyleHandle {

	/**
	 * Source of the model, view, page cache, spread model and client proxy used by every method
	 * here.
	 */
	private AnalyticsSolutionDataPlugin plugin;

	/**
	 * Full list of status codes queried when CM008 allows saving data.
	 */
	protected static final List<Integer> types = new ArrayList<>(16);
	/**
	 * Holds only NoPermControl, queried when saving is disabled, so values are hidden but no other
	 * status is checked.
	 */
	protected static final List<Integer> typeNoPerm = new ArrayList<>(16);

	static {
		//这个状态优先校验做管控用
		typeNoPerm.add(BizStatusAccessFactory.StatusCodeEnum.NoPermControl.getCode());

		types.add(BizStatusAccessFactory.StatusCodeEnum.RootEntity.getCode());
		types.add(BizStatusAccessFactory.StatusCodeEnum.ValidCrossControl.getCode());
		types.add(BizStatusAccessFactory.StatusCodeEnum.NoPermControl.getCode());
		types.add(BizStatusAccessFactory.StatusCodeEnum.MemberSelfControl.getCode());
		types.add(BizStatusAccessFactory.StatusCodeEnum.ValidCalAccControl.getCode());
		types.add(BizStatusAccessFactory.StatusCodeEnum.InnerLogicGenerate.getCode());
		types.add(BizStatusAccessFactory.StatusCodeEnum.PCControl.getCode());
		// 业务流程状态
		types.add(BizStatusAccessFactory.StatusCodeEnum.BLFYControl.getCode());
		types.add(BizStatusAccessFactory.StatusCodeEnum.InitPeriodControl.getCode());
		// 期间管理状态
		types.add(BizStatusAccessFactory.StatusCodeEnum.PeriodManageControl.getCode());
		types.add(BizStatusAccessFactory.StatusCodeEnum.InputMemberControl.getCode());
		types.add(BizStatusAccessFactory.StatusCodeEnum.DataFlowControl.getCode());
		// 协同管控
		types.add(BizStatusAccessFactory.StatusCodeEnum.PermissionControl.getCode());
	}

	public AnalyticsSolutionStyleHandle(AnalyticsSolutionDataPlugin plugin) {
		this.plugin = plugin;
	}

	/**
	 * 设置电子表格的状态控制
	 */
	public void statusControl() {
		// Only the first sheet is handled.
		Sheet sheet = plugin.getSpreadModel().getBook().getSheet(0);
		boolean canSaveData = ConfigServiceHelper.getBoolParam(plugin.getModelId(), "CM008");

		int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(plugin.getView(), plugin.getPageCache());
		int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(plugin.getView(), plugin.getPageCache());
		// The data area starts below colDimSize header rows and right of rowDimSize header
		// columns. For example, 20 rows with 2 column-dimension rows leave 18 data rows starting
		// at row index 2.
		int dataRowCount = sheet.getMaxRowCount() - colDimSize;
		int dataColCount = sheet.getMaxColumnCount() - rowDimSize;

		// 先按参数整体解锁或锁定数据区域，查询完状态后再锁定被控单元格
		SpreadEasyInvoker ssi = new SpreadEasyInvoker(plugin.getClientViewProxy(), plugin.getSpreadKey());
		// This bulk lock or unlock stays in effect if the status query below fails.
		if (canSaveData) {
			ssi.unlockCell(colDimSize, rowDimSize, dataRowCount, dataColCount);
		} else {
			ssi.lockCell(colDimSize, rowDimSize, dataRowCount, dataColCount);

			// 锁定情况下设置数据区域背景色
			setColorForDataDoMain(sheet, "#C5D9F1");
		}

		try {

			// canSaveData picks the query types: all entries of types, or only typeNoPerm.
			QueryStatusCommandInfo commInfo = getQueryStatusCommandInfo(canSaveData);
			BizStatusContext context = new BizStatusContext(commInfo);

			// 业务状态查询结果
			Map<String, StatusResult> statusMap = BizStatusServer.queryStatus(context);

			// 锁定单元格前，先清除数据区域原有的颜色
			initColorBeforeLock(sheet);

			// Runs after the white reset, so status colors are not cleared by it.
			lockCell(sheet, statusMap);

			//做完锁定后隐藏无权限单元格的值
			invisibleCell(sheet, statusMap);

			// 解锁后依旧变成淡色
			if (!canSaveData) {
				// Repaints the whole data area after lockCell, so the per-status colors set there
				// are covered when saving is off.
				setColorForDataDoMain(sheet, "#C5D9F1");
			}
		} catch (Exception e) {
			// Any failure in the query or client calls is shown as a tip instead of propagating.
			plugin.getView().showTipNotification(String.format(ResManager.loadKDString("流程状态控出错%s", "AnalyticsSolutionStyleHandle_0", "fi-bcm-formplugin", new Object[0]),
					ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 10)));
		}
	}


	/**
	 * 专门为单位分析表服务 只要控制看不见就可以 不需要锁定也不用变色
	 */
	public void UnitDataControl() {
		// Unit analysis only hides values: no lock, no recoloring.
		Sheet sheet = plugin.getSpreadModel().getBook().getSheet(0);

		QueryStatusCommandInfo commInfo = getQueryStatusCommandInfo(false);
		BizStatusContext context = new BizStatusContext(commInfo);
		Map<String, StatusResult> statusMap = BizStatusServer.queryStatus(context);

		invisibleCell(sheet, statusMap);
	}

	/**
	 * 从整个电子表格收集交叉成员构建查询命令
	 *
	 * @param canSaveData
	 * @return
	 */
	private QueryStatusCommandInfo getQueryStatusCommandInfo(boolean canSaveData) {
		return getQueryStatusCommandInfo(null, canSaveData);
	}

	/**
	 * With detailCell set, cross members come from that cell alone. Otherwise every cell of the
	 * first sheet is scanned.
	 */
	private QueryStatusCommandInfo getQueryStatusCommandInfo(Cell detailCell, boolean canSaveData) {

		Sheet sheet = plugin.getSpreadModel().getBook().getSheet(0);

		QueryStatusCommandInfo commInfo = new QueryStatusCommandInfo(plugin.getModelNumber());
		// Saving enabled means the full status check.
		if (canSaveData) {// 为true走完整的校验
			commInfo.setBizStatusQueryTypes(types);
		} else {// 为false 只看权限和根节点不控制
			// 单独校验权限
			long userId = (RequestContext.get().getCurrUserId());
			boolean orgAdmin = MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(plugin.getModelId()));

			// A user with root permission on the model gets null instead of a query when saving is
			// disabled.
			if (orgAdmin){
				// 如果锁定参数不启用的情况下，管理员不需要管控
				return null;
			}
			commInfo.setBizStatusQueryTypes(typeNoPerm);
		}

		Map<String, Pair<Long, String>> pageDimParam = plugin.getPageDimParam();
		pageDimParam.forEach((k, v) -> {

			// The currency page member is skipped when the plugin adds currency, because currency
			// is then appended as a cross dimension below.
			if(!(plugin.isNeedAddCurrency() && DimTypesEnum.CURRENCY.getNumber().equals(k))) {
				commInfo.addFixDimension(k, v.p2);
			}

		});

		List<String> rowColDims = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(plugin.getView(), plugin.getPageCache());

		if(plugin.isNeedAddCurrency()) {
			rowColDims.add(DimTypesEnum.CURRENCY.getNumber());
		}
		commInfo.setCrossDimensions(rowColDims);


		if(detailCell != null) {
			addCrossMembersByCell(commInfo, detailCell);
		}else{
			// 循环从单元格获取交叉成员
			sheet.iteratorCells(cell -> addCrossMembersByCell(commInfo, cell));
		}

		// Joins the members in cross-dimension order, skipping dimensions with no member. With
		// dims [entity, account, currency] and members {entity:E1, account:A1} the key is "E1,A1".
		// Lookups in lockCell and invisibleCell assume this matches the cell's "dimMember" text.
		commInfo.setKeyPacker(members -> {
			List<String> list = new ArrayList<>(10);
			commInfo.getCrossDimensions().forEach(dim -> {
				if (members.get(dim) != null)
					list.add(members.get(dim));
			});
			return Joiner.on(',').join(list);
		});
		return commInfo;
	}



	/**
	 * Only data-domain cells with a "dimMember" and no "notcomb" marker contribute. A value
	 * "E1,A1,CNY" adds the three members as one combination.
	 */
	private void addCrossMembersByCell(QueryStatusCommandInfo commInfo , Cell cell) {
		// 只有行列成员组合和交叉成员才会设置为第三个参数，使用数据域的并且有第三成员的才需要锁定
		if (cell.isMdDataDomain() && cell.getUserObject("dimMember") != null && cell.getUserObject("notcomb") == null) {
			// 成员编码
			String colDimMem = cell.getUserObject("dimMember").toString();
			String[] colDimMems = colDimMem.split(",");

			commInfo.addCrossMembers(Arrays.asList(colDimMems));
		}
	}

	/**
	 * 锁定分析表中被控的单元格
	 *
	 * @param sheet          电子表格
	 * @param statusMap      状态结果
	 */
	private void lockCell(Sheet sheet, Map<String, StatusResult> statusMap) {
		// Batch mode collects every lock and style call and sends them together at startToInvoke.
		SpreadEasyInvoker ssi = new SpreadEasyInvoker(plugin.getClientViewProxy(), plugin.getSpreadKey());
		// 开启批处理模式
		ssi.setBatch(true);
		Map<String, List<String>> colorLockMap = new HashMap<>(16);
		// 循环单元格，锁定出被控的
		sheet.iteratorCells(cell -> {
			// 只有行列成员组合和交叉成员才会设置为第三个参数，使用数据域的并且有第三成员的才需要锁定
			if (cell.isMdDataDomain() && cell.getUserObject("dimMember") != null) {
				// 成员编码
				String colDimMem = cell.getUserObject("dimMember").toString();

				// 判断是否需要锁定单元格
				if (statusMap.containsKey(colDimMem)) {
					// Unlike addCrossMembersByCell, this does not check "notcomb", so any
					// data-domain cell whose key is in the map is locked. Cells not in the map
					// keep the bulk state set in statusControl.
					ssi.lockCell(cell.getRow(), cell.getCol(), 1, 1);

					//收集颜色值与相应的单元格
					CellColorRangeUtils.addColorLockCell(colorLockMap, statusMap.get(colDimMem).getColor(), cell.getRow(), cell.getCol());
				}
			}
		});
		// Colors are applied only after all cells are gathered, so cells of the same color can be
		// merged into ranges first.
		colorLockMergeCell(ssi, colorLockMap);
		ssi.startToInvoke();
	}

	/**
	 * Keeps only NoPermControl results and overwrites matching cells' displayed values with
	 * asterisks. An empty map, or one without such entries, sends nothing.
	 */
	private void invisibleCell(Sheet sheet, Map<String, StatusResult> statusMap) {
		if (!statusMap.isEmpty()) {
			Map<String, StatusResult> noPermMap = new HashMap<>(16);
			for (Map.Entry<String, StatusResult> entry : statusMap.entrySet()) {
				if (entry.getValue().getStatusCode() == BizStatusAccessFactory.StatusCodeEnum.NoPermControl.getCode()) {
					noPermMap.put(entry.getKey(), entry.getValue());
				}
			}
			if (!noPermMap.isEmpty()) {
				SpreadEasyInvoker ssi = new SpreadEasyInvoker(plugin.getClientViewProxy(), plugin.getSpreadKey());
				// 开启批处理模式
				ssi.setBatch(true);
				sheet.iteratorCells(cell -> {
					if (cell.isMdDataDomain() && cell.getUserObject("dimMember") != null) {
						String colDimMem = cell.getUserObject("dimMember").toString();
						if (noPermMap.containsKey(colDimMem)) {
							ssi.updataValue(cell.getRow(), cell.getCol(), "******");
						}
					}
				});
				ssi.startToInvoke();
			}
		}
	}

	/**
	 * 颜色锁住单元格合并相同的颜色区域
	 * @param colorLockMap
	 */
	private void colorLockMergeCell(SpreadEasyInvoker ssi, Map<String, List<String>> colorLockMap) {
		// Each color's cell list is merged into rectangular ranges, and each range is sent as one
		// style call on the shared batch invoker.
		if (MapUtils.isNotEmpty(colorLockMap)) {
			List<String> sameColorCellList = null;
			List<CellColorRange> colorCellLockList;
			for (Map.Entry<String, List<String>> colorEntry : colorLockMap.entrySet()) {
				sameColorCellList = colorEntry.getValue();
				if (CollectionUtils.isNotEmpty(sameColorCellList)) {
					//合并相同的颜色区域
					colorCellLockList = CellColorRangeUtils.mergeCell(sameColorCellList);
					//一次下发请求
					colorLockInvoke(colorCellLockList, colorEntry.getKey(), ssi);
				}
			}
		}
	}

	/**
	 * One style map holding the background color is reused for every range of that color.
	 */
	private void colorLockInvoke(List<CellColorRange> colorCellLockList, String color, SpreadEasyInvoker ssi) {
		Map<String, Object> styleMap = new HashMap<>(16);
		styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), color);
		for (CellColorRange cellRange : colorCellLockList) {
			ssi.setStyle(cellRange.getR(), cellRange.getC(), cellRange.getRc(), cellRange.getCc(), styleMap);
		}
	}

	/**
	 * 设置电子表格数据域颜色
	 * @param sheet
	 */
	private void setColorForDataDoMain(Sheet sheet, String color) {
		// The colored block starts at the first data-domain cell and spans the sheet's row and
		// column counts minus the header sizes. If no data-domain cell exists, nothing is sent.
		SpreadEasyInvoker ssi = new SpreadEasyInvoker(plugin.getClientViewProxy(), plugin.getSpreadKey());
		Map<String, Object> styleMap = new HashMap<>(16);
		styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), color);

		Cell cell = this.getFirstCellForDataDomain(sheet);
		int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(plugin.getView(), plugin.getPageCache());
		int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(plugin.getView(), plugin.getPageCache());

		if(cell != null) {
			ssi.setStyle(cell.getRow(), cell.getCol(), sheet.getMaxRowCount() - colDimSize, sheet.getMaxColumnCount() - rowDimSize, styleMap);
			ssi.startToInvoke();
		}
	}

	/**
	 * 默认刷新前的颜色，清除原有的颜色
	 */
	private void initColorBeforeLock(Sheet sheet) {
		String initColor = "#FFFFFF";

		setColorForDataDoMain(sheet, initColor);
	}

	/**
	 * 找到电子表格第一个数据域的单元格
	 * @param sheet 电子表格
	 * @return Cell 单元格
	 */
	private Cell getFirstCellForDataDomain(Sheet sheet){
		// Scans row by row, left to right, and skips null slots.
		List<List<Cell>> list = sheet.getTable();
		for(List<Cell> row:list){
			for(Cell cell : row){
				if(cell != null && cell.isMdDataDomain()){
					return cell;
				}
			}
		}
		return null;
	}

	/**
	 * Defaults to a message pointing at the save-data parameter. When CM008 is on, it queries only
	 * this cell and uses the status code of the first entry the map's iterator returns. An empty
	 * message from BizStatusServer, or any exception, keeps the default.
	 */
	public String getLockMsg(Cell cell){
		boolean canSaveData = ConfigServiceHelper.getBoolParam(plugin.getModelId(), "CM008");
		String lockMsg = ResManager.loadKDString("单元格已被锁定，请检查多维保存数据参数是否开启。", "AnalyticsSolutionStyleHandle_1", "fi-bcm-formplugin", new Object[]{});
		if(canSaveData){
			QueryStatusCommandInfo commInfo = getQueryStatusCommandInfo(cell,true);
			BizStatusContext context = new BizStatusContext(commInfo);
			try {
				Map<String, StatusResult> statusMap = BizStatusServer.queryStatus(context);
				if(!statusMap.isEmpty()){
					int code = statusMap.values().iterator().next().getStatusCode();
					String msg = BizStatusServer.getLockMsg(context, code);
					if(StringUtils.isNotEmpty(msg)){
						lockMsg = msg;
					}
				}
			}catch (Exception e){
				return lockMsg;
			}

		}
		return lockMsg;
	}

}
