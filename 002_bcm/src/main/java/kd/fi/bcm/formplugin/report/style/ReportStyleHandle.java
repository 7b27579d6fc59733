/*
 * Works out which cells of the report's first sheet are locked, masked or flagged read-only, and
 * explains why one cell is locked. statusControl first gathers cells locked by the template style
 * or holding LastYear/LastPeriod members. When a range is set, or the template saves by dimension
 * and has a common position, it builds a QueryStatusCommandInfo from view-point, page and
 * common-filter members plus each cell's cross members. It then asks BizStatusServer for statuses
 * keyed by "dim|member;" strings and matches them back to cells using the same key format. Lock
 * and unlock calls are batched on a SpreadEasyInvoker and sent together. getLockMsg checks the
 * same rules, in priority order, for a single cell.
 */
package kd.fi.bcm.formplugin.report.style;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizstatus.BizStatusServer;
import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.bizstatus.model.StatusResult;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.util.TemplateUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;

public class ReportStyleHandle {
	private AbstractMultiReportPlugin plugin;

	private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(ReportStyleHandle.class);

	/**
	 * Status codes queried in normal mode; initQueryStatusCommandInfo picks this list when
	 * isNoPerm is false. Both static lists are filled once in the static block below.
	 */
	protected static final List<Integer> inUseType = new ArrayList<>(16);

	/**
	 * Status codes queried when isNoPerm is true: NoPermControl alone, so only masking is
	 * resolved.
	 */
	protected static final List<Integer> typeNoPerm = new ArrayList<>(16);

	static {
		typeNoPerm.add(BizStatusAccessFactory.StatusCodeEnum.NoPermControl.getCode());
		// 只读模版
		inUseType.add(BizStatusAccessFactory.StatusCodeEnum.OnlyReadTemplate.getCode());
		inUseType.add(BizStatusAccessFactory.StatusCodeEnum.ReportStatusControl.getCode());
		inUseType.add(BizStatusAccessFactory.StatusCodeEnum.RootEntity.getCode());
		inUseType.add(BizStatusAccessFactory.StatusCodeEnum.ValidCrossControl.getCode());
		inUseType.add(BizStatusAccessFactory.StatusCodeEnum.NoPermControl.getCode());
		inUseType.add(BizStatusAccessFactory.StatusCodeEnum.MemberSelfControl.getCode());
		inUseType.add(BizStatusAccessFactory.StatusCodeEnum.ValidCalAccControl.getCode());
		// 内部逻辑生成
		inUseType.add(BizStatusAccessFactory.StatusCodeEnum.InnerLogicGenerate.getCode());
		// pc控制
		inUseType.add(BizStatusAccessFactory.StatusCodeEnum.PCControl.getCode());
		// 报表模态控制
		inUseType.add(BizStatusAccessFactory.StatusCodeEnum.BLFYControl.getCode());
		// 初始周期控制
		inUseType.add(BizStatusAccessFactory.StatusCodeEnum.InitPeriodControl.getCode());
		// 允许使用月份
		inUseType.add(BizStatusAccessFactory.StatusCodeEnum.PeriodManageControl.getCode());
		// 录入成员
		inUseType.add(BizStatusAccessFactory.StatusCodeEnum.InputMemberControl.getCode());
		// 流程控制
		inUseType.add(BizStatusAccessFactory.StatusCodeEnum.DataFlowControl.getCode());

		// 录入成员权限
		inUseType.add(BizStatusAccessFactory.StatusCodeEnum.PermissionControl.getCode());
	}

	public ReportStyleHandle(AbstractMultiReportPlugin plugin) {
		this.plugin = plugin;
	}

	/**
	 * Optional sheet rectangle passed to every iteratorRangeCells call; it must be set before
	 * statusControl. When non-null it also forces the status query and limits the unlock in
	 * statusControl to this rectangle.
	 */
	private RangeModel rangeModel;

	public RangeModel getRangeModel() {
		return rangeModel;
	}

	public void setRangeModel(RangeModel rangeModel) {
		this.rangeModel = rangeModel;
	}

	/**
	 * Returns the map of lock descriptors keyed "row:Rcol:C". In normal mode lockCell adds
	 * status-based locks to this same map, so the caller gets template, special-member and status
	 * locks together.
	 */
	public Map<String, Map<String, Object>> statusControl(boolean isNoPerm) {
		LOG.startWatch();
		Sheet sheet = plugin.getSpreadModel().getBook().getSheet(0);
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), plugin.getSpreadKey());
		invoker.setBatch(true);
		// 区分出通过模版样式设置锁定的
		Map<String, Map<String, Object>> cellsMap = this.lockCellByTemplateStyle(sheet);
		// The status query runs only when there is a range, or when the template saves by
		// dimension and the spread model has a common position; otherwise only template-style and
		// special-member locks apply.
		if (this.rangeModel != null
				|| (plugin.getTemplateModel().isSaveByDim() && plugin.getSpreadModel().getCommonPositionInfo() != null)) {
			QueryStatusCommandInfo commandInfo = initQueryStatusCommandInfo(isNoPerm);
			BizStatusContext statusContext = new BizStatusContext(commandInfo);
			Map<String, StatusResult> statusMap = BizStatusServer.queryStatus(statusContext);
			List<String> crossDimensions = commandInfo.getCrossDimensions();
			// 不可见，只读锁定，customParm
			invisibleCell(sheet, statusMap, invoker, crossDimensions);
			// 额外附件控制不显示
			CellControlerByAttachment attchController = new CellControlerByAttachment(plugin);
			attchController.setRangeModel(this.rangeModel);
			attchController.controlStyle();
			// 无权限不控制锁定
			if (!isNoPerm) {
				// The Y values are passed as the row arguments and the X values as the column
				// arguments, with inclusive ends. For example, Y_start 2 and Y_end 5 unlock 4
				// rows. This clears old locks before the new set is applied.
				if (rangeModel != null) {
					// 先解锁当前区域再锁定，去除可能的锁定
					invoker.unlockCell(rangeModel.getY_start(), rangeModel.getX_start(),
							rangeModel.getY_end() - rangeModel.getY_start() + 1,
							rangeModel.getX_end() - rangeModel.getX_start() + 1);
				} else {
					// 先解锁再锁定，去除原有锁定
					invoker.unlockCell(0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
				}
				// lockCell mutates cellsMap in place, so the returned map also holds the
				// status-based locks.
				List<Map<String, Object>> cells = lockCell(statusMap, sheet, cellsMap, crossDimensions);
				if (!cells.isEmpty()) {
					invoker.lockCell(cells);
				}
			}
		} else {
			// Without a status query, the template-style and special-member locks are sent with no
			// prior unlock.
			invoker.lockCell(cellsMap.values().stream().collect(Collectors.toList()));
		}
		// Every batched update, unlock and lock is sent to the client in this single call, so it
		// must come after all invoker calls.
		invoker.startToInvoke();
		if (this.rangeModel == null) {
			EXTReportStyleHandle handle = new EXTReportStyleHandle(plugin);
			handle.statusControl();
		}
		LOG.info(String.format("报表锁定ReportStyleHandle[%s]执行耗时", "statusControl"));
		return cellsMap;
	}

	/**
	 * Builds the lookup key in the order of crossDimNumber, skipping dimensions the cell lacks.
	 * With cross dimensions [A, B] and members A=a1, C=c1, the result is "A|a1;". The format must
	 * equal the key packer set in initQueryStatusCommandInfo, or statusMap lookups miss. If two
	 * members share a dimension, the later one wins.
	 */
	private String getCrossMemberKey(List<IDimMember> userObject, List<String> crossDimNumber) {
		StringBuilder crossKey = new StringBuilder();
		Map<String, String> tempMap = new HashMap<>(16);
		userObject.forEach(dimMb -> {
			tempMap.put(dimMb.getDimension().getNumber(), dimMb.getNumber());
		});
		crossDimNumber.forEach(item -> {
			if (tempMap.get(item) != null) {
				crossKey.append(item).append('|').append(tempMap.get(item)).append(";");
			}
		});
		return crossKey.toString();
	}

	/**
	 * 处理不可见方法
	 *
	 * @param sheet
	 * @param statusMap      不可见需要清空数据，加外观锁定遮掩
	 * @param invoker
	 * @param crossDimNumber
	 */
	private void invisibleCell(Sheet sheet, Map<String, StatusResult> statusMap, SpreadEasyInvoker invoker,
			List<String> crossDimNumber) {
		if (!statusMap.isEmpty()) {
			Map<String, StatusResult> noPermMap = new HashMap<>(16);
			Map<String, StatusResult> onlyReadPermMap = new HashMap<>(16);
			for (Map.Entry<String, StatusResult> entry : statusMap.entrySet()) {
				// Only two status codes are split out here. NoPermControl masks a cell and
				// PeriodManageControl marks it read-only; other codes are handled only by
				// lockCell.
				if (entry.getValue().getStatusCode() == BizStatusAccessFactory.StatusCodeEnum.NoPermControl.getCode()) {
					// 不可见的需要清空单元格数据
					noPermMap.put(entry.getKey(), entry.getValue());
				} else if (entry.getValue().getStatusCode() == BizStatusAccessFactory.StatusCodeEnum.PeriodManageControl.getCode()) {
					onlyReadPermMap.put(entry.getKey(), entry.getValue());
				}
			}

			sheet.iteratorRangeCells(this.rangeModel, cell -> {
				if (cell.isMdDataDomain()) {
					String crossMemberKey = getCrossMemberKey(cell.getMemberFromUserObject(), crossDimNumber);
					if (noPermMap.containsKey(crossMemberKey)) {
						// A masked cell shows "******" and gets user object p=1. r is removed so p
						// and r never coexist on a cell; a cell matching neither status has both
						// flags cleared.
						invoker.updataValue(cell.getRow(), cell.getCol(), "******");
						cell.setUserObject("p", 1);
						cell.removeUserObject("r");
					} else if (onlyReadPermMap.containsKey(crossMemberKey)) {
						cell.setUserObject("r", 1);
						cell.removeUserObject("p");
					} else {
						cell.removeUserObject("r");
						cell.removeUserObject("p");
					}
				}
			});
		}
	}

	/**
	 * Cells whose user object has locked=true are always locked. Multidimensional data cells are
	 * locked only when the page/view members lack the year or the period and the cell holds a
	 * LastYear or LastPeriod member.
	 */
	private Map<String, Map<String, Object>> lockCellByTemplateStyle(Sheet sheet) {
		Map<String, Map<String, Object>> cellsMap = new HashMap<>(16);
		Map<String, Pair<Long, String>> pageViewMember = plugin.getPageViewMember();
		boolean isNeedCheck = !pageViewMember.containsKey(DimTypesEnum.YEAR.getNumber())
				|| !pageViewMember.containsKey(DimTypesEnum.PERIOD.getNumber());
		sheet.iteratorRangeCells(this.rangeModel, cell -> {
			if (cell.getUserObject() != null && cell.getUserObject("locked", false)) {
				cellsMap.putAll(createLockMap(cell));
			} else if (cell.isMdDataDomain() && isNeedCheck) {
				if (hasSpecialMember(cell)) {
					cellsMap.putAll(createLockMap(cell));
				}
			}
		});
		return cellsMap;
	}

	/**
	 * Casts each member to DimMember to read its original number. It is true when the year
	 * dimension holds LastYear or the period dimension holds LastPeriod.
	 */
	private boolean hasSpecialMember(Cell cell) {
		boolean hasSpecialMember = false;
		for (IDimMember m : cell.getMemberFromUserObject()) {
			String dNumber = m.getDimension().getNumber();
			if ((PresetConstant.FY_DIM.equals(dNumber) && "LastYear".equals(((DimMember) m).getOriNumber()))
					|| (PresetConstant.PERIOD_DIM.equals(dNumber)
							&& "LastPeriod".equals(((DimMember) m).getOriNumber()))) {
				hasSpecialMember = true;
			}
		}
		return hasSpecialMember;
	}

	/**
	 * Describes a 1x1 lock at the cell's row and column, keyed for example "row:3col:4" for row 3,
	 * column 4. lockCell builds the same key to avoid locking a cell twice.
	 */
	private Map<String, Map<String, Object>> createLockMap(Cell cell) {
		Map<String, Map<String, Object>> maps = new HashMap<>(16);
		String keyMap = "row:" + cell.getRow() + "col:" + cell.getCol();
		Map<String, Object> map = new HashMap<>(16);
		map.put(SpreadProperties.UnlockCellMethod.R.k(), cell.getRow());
		map.put(SpreadProperties.UnlockCellMethod.C.k(), cell.getCol());
		map.put(SpreadProperties.UnlockCellMethod.RC.k(), 1);
		map.put(SpreadProperties.UnlockCellMethod.CC.k(), 1);
		maps.put(keyMap, map);
		return maps;
	}

	private QueryStatusCommandInfo initQueryStatusCommandInfo(boolean isNoPerm) {
		return initQueryStatusCommandInfo(null, isNoPerm);
	}

	/**
	 * 对公司特殊处理
	 *
	 * @param member
	 */
	private String getMemberNumber(IDimMember member) {
		// Entity members use their Par_SonNum when it is present, so the status query sees the
		// parent/child number instead of the bare number.
		String dimNumber = member.getDimension().getNumber();
		if (DimTypesEnum.ENTITY.getNumber().equals(dimNumber) && member.getPar_SonNum() != null) {
			return member.getPar_SonNum();
		}
		return member.getNumber();
	}

	/**
	 * 查询参数初始化
	 */
	private QueryStatusCommandInfo initQueryStatusCommandInfo(Cell cell, boolean isNoPerm) {
		// With a null cell, cross members are collected from every data cell in the range; with a
		// cell given, only from that one.
		final QueryStatusCommandInfo queryStatusCommandInfo = new QueryStatusCommandInfo(plugin.getModelNumber());
		// 固定维度 查询
		Map<String, String> dim2Membs = new HashMap<>(16);
		for (IDimMember member : plugin.getSpreadModel().getFilter().getViewPointDomain().getAllMembers()) {
			dim2Membs.put(member.getDimension().getNumber(), getMemberNumber(member));
		}
		// Page members are written after view-point members, so a page member replaces a
		// view-point member of the same dimension.
		for (IDimMember member : plugin.getSpreadModel().getFilter().getPageDomain().getAllMembers()) {
			dim2Membs.put(member.getDimension().getNumber(), getMemberNumber(member));
		}
		String cyNum = dim2Membs.get(DimTypesEnum.CURRENCY.getNumber());
		String bpNum = dim2Membs.get(DimTypesEnum.PROCESS.getNumber());
		// 外币情景，把单位外币转成外币币种
		if (cyNum != null && bpNum != null && (cyNum.equals("DC") || cyNum.equals("EC"))) {
			// When the currency is DC or EC and a process member exists, the pair from
			// TransMemberUtil replaces the currency with its p2 value, which is a currency code.
			Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(plugin.getModelId(),
					plugin.getCurrentOrgId(), bpNum, cyNum, 0L, 0L);
			// 币种存的是编码
			dim2Membs.put(DimTypesEnum.CURRENCY.getNumber(), pair.p2);
		}
		for (Map.Entry<String, String> entry : dim2Membs.entrySet()) {
			queryStatusCommandInfo.addFixDimension(entry.getKey(), entry.getValue());
		}
		// 交叉维度 查询
		List<String> crossDimensions = getcrossDimensionNumber();
		queryStatusCommandInfo.setCrossDimensions(crossDimensions);
		if (cell != null) {
			if (cell.isMdDataDomain()) {
				queryStatusCommandInfo.addCrossMembers(getCrossMembersByCell(cell, crossDimensions));
			}
		} else {
			// One cross-member list is added per multidimensional data cell, aligned with
			// crossDimensions.
			plugin.getSpreadModel().getBook().getSheet(0).iteratorRangeCells(this.rangeModel, singeleCell -> {
				if (singeleCell.isMdDataDomain()) {
					queryStatusCommandInfo.addCrossMembers(getCrossMembersByCell(singeleCell, crossDimensions));
				}
			});
		}

		queryStatusCommandInfo.setBizStatusQueryTypes(isNoPerm ? ReportStyleHandle.typeNoPerm : ReportStyleHandle.inUseType);

		// Receives a dimension-to-member map for a result and returns "dim|member;" segments in
		// crossDimensions order, matching getCrossMemberKey, so results can be found by cell.
		queryStatusCommandInfo.setKeyPacker(membs -> {

			final StringBuilder sb = new StringBuilder();
			crossDimensions.forEach(dim -> {
				if (membs.get(dim) != null) {

					sb.append(dim).append('|').append(membs.get(dim)).append(";");
				}
			});
			return sb.toString();
		});
		// 必须设置
		ReportTabInfo reportTabInfo = plugin.getCurrentReportTabInfo();
		Object reportId = reportTabInfo.getReportId();
		// A report not yet saved has no id, so 0 is sent instead of null.
		if (reportId == null) {
			reportId = 0L;
		}
		queryStatusCommandInfo.setReportId(LongUtil.toLong(reportId));
		queryStatusCommandInfo.setTemplateId(LongUtil.toLong(reportTabInfo.getTemplateId()));
		addCommonDimensions(queryStatusCommandInfo);
		return queryStatusCommandInfo;
	}

	/**
	 * Parses the common filter JSON, whose entry values are objects with "number" and "id". Each
	 * entry's tree key maps to a dimension number; for an entity with a parent, the member number
	 * becomes parent_child, for example P1_E1.
	 */
	private void addCommonDimensions(QueryStatusCommandInfo queryStatusCommandInfo) {
		String commonFilterDimensionInfo = plugin.getCommonFilterDimensionInfo();
		JSONObject dims = new JSONObject();
		if (StringUtils.isNotEmpty(commonFilterDimensionInfo)) {
			dims = JSONObject.parseObject(commonFilterDimensionInfo);
		}
		// An empty or absent filter string leaves dims as an empty object, so no common dimension
		// is added.
		for (Map.Entry<String, Object> entry : dims.entrySet()) {
			String dimNumber = "";
			JSONObject item = (JSONObject) entry.getValue();
			String key = entry.getKey();
			String memNumber = item.getString("number");
			Long id = item.getLong("id");
			switch (key) {
			case "bcm_entitymembertree": {
				IDNumberTreeNode numberTreeNode = MemberReader.findEntityMemberById(plugin.getModelNumber(), id);
				if (numberTreeNode.getParent() != null) {
					memNumber = numberTreeNode.getParent().getNumber() + "_" + numberTreeNode.getNumber();
				}
				dimNumber = DimTypesEnum.ENTITY.getNumber();
			}
				break;
			case "bcm_scenemembertree":
				dimNumber = DimTypesEnum.SCENARIO.getNumber();
				break;
			case "bcm_fymembertree":
				dimNumber = DimTypesEnum.YEAR.getNumber();
				break;
			case "bcm_periodmembertree":
				dimNumber = DimTypesEnum.PERIOD.getNumber();
				break;
			case "bcm_currencymembertree":
				dimNumber = DimTypesEnum.CURRENCY.getNumber();
				break;
			}
			queryStatusCommandInfo.addCommonDims(dimNumber, id, memNumber);
		}
	}

	/**
	 * Without a common area range the cross dimensions are an empty list, so every cross key is ""
	 * and getCrossMembersByCell returns empty lists.
	 */
	private List<String> getcrossDimensionNumber() {
		Pair<AreaRangeEntry, List<String>> pair = TemplateUtil.getCommonAreaRangeEntry(plugin.getTemplateModel());
		return pair == null ? new ArrayList<>(16) : pair.p2;
	}

	/**
	 * Positions follow crossDimensions, and a dimension missing on the cell gives a null entry.
	 * Plain member numbers are used here, not the entity Par_SonNum from getMemberNumber.
	 */
	private List<String> getCrossMembersByCell(Cell cell, List<String> crossDimensions) {
		List<String> rowOrColDimNumber = new ArrayList<>(16);
		if (cell.isMdDataDomain()) {
			Map<String, String> map = new HashMap<>(16);
			cell.getMemberFromUserObject().forEach(iDimMember -> {
				map.put(iDimMember.getDimension().getNumber(), iDimMember.getNumber());
			});
			crossDimensions.forEach(dimNumber -> {
				rowOrColDimNumber.add(map.get(dimNumber));
			});
		}
		return rowOrColDimNumber;
	}

	/**
	 * Adds a lock for each data cell whose cross key appears in statusMap, whatever the status
	 * code, unless the cell is already in cellsMap. It returns all descriptors, including the
	 * template ones.
	 */
	private List<Map<String, Object>> lockCell(Map<String, StatusResult> statusMap, Sheet sheet,
			Map<String, Map<String, Object>> cellsMap, List<String> crossDimensions) {
		if (!statusMap.isEmpty()) {
			sheet.iteratorRangeCells(this.rangeModel, cell -> {
				if (cell.isMdDataDomain()) {
					List<IDimMember> memberFromUserObject = cell.getMemberFromUserObject();
					if (!memberFromUserObject.isEmpty()) {
						String crossMemberKey = getCrossMemberKey(memberFromUserObject, crossDimensions);
						String keyMap = "row:" + cell.getRow() + "col:" + cell.getCol();
						// Any returned status counts as locked here; the status types were already
						// filtered by inUseType or typeNoPerm in the query.
						if (statusMap.containsKey(crossMemberKey) && !cellsMap.containsKey(keyMap)) {
							cellsMap.putAll(createLockMap(cell));
						}

					}
				}
			});
		}
		if (cellsMap.values().isEmpty()) {
			return new ArrayList<>(16);
		} else {
			return cellsMap.values().stream().collect(Collectors.toList());
		}
	}

	/**
	 * Checks in order: template-style lock, read-only template, committed or completed report,
	 * LastYear/LastPeriod member, then a single-cell status query. The first match gives the
	 * message, and an empty string means no reason was found.
	 */
	public String getLockMsg(Cell cell, boolean isNoPerm) {
		String lockMsg = "";
		if (cell.getUserObject("locked", false)) {
			return ResManager.loadKDString("模板内设置锁定。", "BizStatusServer_3", "fi-bcm-business", new Object[0]);
		} else if (isOnlyReadTempStatus()) {
			return ResManager.loadKDString("只读状态锁定。", "BizStatusServer_2", "fi-bcm-business", new Object[0]);
		} else if (isCommitOrCompleteForReport()) {
			return ResManager.loadKDString("报表状态控制锁定。", "BizStatusServer_4", "fi-bcm-business", new Object[0]);
		} else if (cell.isMdDataDomain()) {
			Map<String, Pair<Long, String>> pageViewMember = plugin.getPageViewMember();
			boolean isNeedCheck = !pageViewMember.containsKey(DimTypesEnum.YEAR.getNumber())
					|| !pageViewMember.containsKey(DimTypesEnum.PERIOD.getNumber());
			if (isNeedCheck && hasSpecialMember(cell)) {
				lockMsg = ResManager.loadKDString("特殊财年期间上年上期锁定。", "BizStatusServer_20", "fi-bcm-business",
						new Object[0]);
			}
			if (StringUtils.isEmpty(lockMsg)) {
				QueryStatusCommandInfo commandInfo = initQueryStatusCommandInfo(cell, isNoPerm);
				BizStatusContext statusContext = new BizStatusContext(commandInfo);
				Map<String, StatusResult> statusMap = BizStatusServer.queryStatus(statusContext);
				if (!statusMap.isEmpty()) {
					// Only the first returned status's code is used to build the message.
					int statusCode = statusMap.values().iterator().next().getStatusCode();
					lockMsg = BizStatusServer.getLockMsg(statusContext, statusCode);
				}
			}
		}
		return lockMsg;
	}

	/**
	 * 判断报表所用模板只读状态
	 */
	private boolean isOnlyReadTempStatus() {
		// 必须设置
		ReportTabInfo reportTabInfo = plugin.getCurrentReportTabInfo();
		// True when the template record in bcm_templateentity has isonlyread set to "1".
		Long templateId = LongUtil.toLong(reportTabInfo.getTemplateId());
		QFilter templateFilter = new QFilter("id", "=", templateId);
		templateFilter.and("isonlyread", "=", "1");
		return QueryServiceHelper.exists("bcm_templateentity", templateFilter.toArray());
	}

	/**
	 * 判断模板关联的报表是否处于提交或完成状态
	 */
	public boolean isCommitOrCompleteForReport() {
		ReportTabInfo reportTabInfo = plugin.getCurrentReportTabInfo();
		Object reportId = reportTabInfo.getReportId();
		// A null report id, or a 0 stored as a Long, means the report is not saved, so it cannot
		// be committed.
		if (reportId == null || reportId.equals(0L)) {
			return false;
		}
		QFilter filter = new QFilter("id", "=", LongUtil.toLong(reportId));
		// True only when the report record's status is COMPLETE or COMMIT.
		filter.and("reportstatus", "in",
				Arrays.asList(ReportStatusEnum.COMPLETE.status(), ReportStatusEnum.COMMIT.status()));
		return QueryServiceHelper.exists("bcm_reportentity", filter.toArray());
	}
}
