package kd.fi.bcm.formplugin.adjust.report;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.LinkageDataCollector;
import kd.fi.bcm.business.adjust.operation.AdjustFlowCancelOperation;
import kd.fi.bcm.business.adjust.operation.AdjustFlowOperation;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;

public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin
		implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle {
	/**
	 * Status values "a" to "i" in this list lock the sheet in lockAuditedSheet, the same as
	 * statuses "3", "4" and "5".
	 */
	protected static final List<String> interseq = Arrays.asList("a", "b", "c", "d", "e", "f", "g", "h", "i");

	private void flowStatusOperation(AdjustOperTypeEnum operTypeEnum, RptAdjustStatusEnum statusEnum,
			boolean isCancelOpertaion) {
		// The flow only runs if the entry still exists in bcm_rptadjust. If it is gone, nothing is
		// shown and nothing changes.
		long id = getAdjustModel().getId();
		DynamicObject one = getRptAdjustById(id);
		if (one != null) {
			AdjustFlowOperation adSubOp = isCancelOpertaion
					? new AdjustFlowCancelOperation(getModelId(), Collections.singletonList(id), operTypeEnum)
					: new AdjustFlowOperation(getModelId(), Collections.singletonList(id), operTypeEnum);
			adSubOp.excute();
			OperationResult operationResult = adSubOp.getOperationResult();
			String msg = null;
			// Success means the operation returned no error info. On failure only the first
			// error's message is shown.
			if (operationResult.getAllErrorInfo().size() <= 0) {
				setDisplayContent(statusEnum.text());
				getAdjustModel().setStatus(statusEnum.status());
				if (operTypeEnum == AdjustOperTypeEnum.AUDITOPERATION) {
					getAdjustModel().setReviewerId(getUserId());
					getAdjustModel().setReviewTime(TimeServiceHelper.now());
				} else if (operTypeEnum == AdjustOperTypeEnum.RATIFYOPERATION) {
					getAdjustModel().setRatifierId(getUserId());
					getAdjustModel().setRatifyTime(TimeServiceHelper.now());
					afterRatify();
				} else if (operTypeEnum == AdjustOperTypeEnum.BACKOPERATION) {
					getAdjustModel().setCallBackerId(getUserId());
					getAdjustModel().setCallBackTime   (TimeServiceHelper.now());
					afterBack();
				} else if (operTypeEnum == AdjustOperTypeEnum.CANCELCOMITOPERATION) {
					// This runs after the status was set to statusEnum above, so cancelling a
					// submit always leaves the model in SAVE.
					getAdjustModel().setStatus(RptAdjustStatusEnum.SAVE.status());
					getAdjustModel().setCancelSubmitterId(getUserId());
					getAdjustModel().setCancelSubmitTime(TimeServiceHelper.now());
					setDisplayContent(RptAdjustStatusEnum.SAVE.text());
				} else if (operTypeEnum == AdjustOperTypeEnum.CANCELRATIFYOPERATION) {
					// Likewise, cancelling a ratify always leaves the model in COMMIT, whatever
					// statusEnum was passed.
					getAdjustModel().setStatus(RptAdjustStatusEnum.COMMIT.status());
					setDisplayContent(RptAdjustStatusEnum.COMMIT.text());
				}
				getAdjustModel().setModifierId(getUserId());// 当前操作人
				getAdjustModel().setModifyTime(TimeServiceHelper.now());// 当前操作时间
				// The model is cached only after all status and user fields are set, so the page
				// cache holds the new status.
				cacheAdjustModel(adjust);
				writeOperationLogForConsole(operTypeEnum.getName(), true);
				// The lock is recomputed here because it depends on the status that was just
				// changed.
				lockAuditedSheet();

				getView().showSuccessNotification(String.format(
						ResManager.loadKDString("%s成功。", "AbstractRptAdjustDraftBasePlugin_38",
								"fi-bcm-formplugin", new Object[0]), statusEnum.text()));
			} else {
				String error = ((OperateErrorInfo) operationResult.getAllErrorInfo().get(0)).getMessage();
				writeOperationLogForConsole(operTypeEnum.getName(), false);
				getView().showErrorNotification(String.format(
						ResManager.loadKDString("%s失败:", "AbstractRptAdjustDraftBasePlugin_39",
								"fi-bcm-formplugin", new Object[0]), operTypeEnum.getName())
						.concat(error == null ? "" : error));
			}
		}
	}

	protected List<Integer> getEffectRows() {
		// An empty cache gives a new mutable list. Otherwise the list is read back from the
		// serialized page cache.
		String cache = getPageCache().get("effectRow");
		if (StringUtils.isEmpty(cache)) {
			return new ArrayList<Integer>(10);
		}
		return (List) deSerializedBytes(cache);
	}

	// 检查
	private boolean beforeActionCheck(String key, OperationResult operationResult) {
		// With no adjust model loaded, every action is allowed.
		if (getAdjustModel() == null) {
			return true;
		}
		// 检查该分录是否被删除
		boolean isExist = QueryServiceHelper.exists("bcm_rptadjust", getAdjustModel().getId());
		// Refreshing the style is allowed on a deleted entry. New unsaved entries pass this check
		// too.
		if ((!"btn_refresh_style".equals(key)) && (!isAddNew()) && (!isExist)) {
			getView().showTipNotification(ResManager.loadKDString("该分录已经被删除或不存在，请退出或重新进入。",
					"AbstractRptAdjustDraftBasePlugin_40", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		// Reaching here with no saved record means the entry is new and unsaved, so a linkage
		// cannot be built from it yet.
		if ((!isExist) && (("btn_createlinkage".equals(key)) || ("btn_createlinkage2".equals(key)))) {
			getView().showTipNotification(ResManager.loadKDString("请先保存该分录。", "AbstractRptAdjustDraftBasePlugin_41",
					"fi-bcm-formplugin", new Object[0]));
			return false;
		}
		// 检查联动分录是否已提交或已审核
		if (("btn_createlinkage".equals(key)) || ("btn_createlinkage2".equals(key))) {
			if ((checkLinkPageStatus(RptAdjustStatusEnum.COMMIT))
					|| (checkLinkPageStatus(RptAdjustStatusEnum.AUDIT))) {
				getView().showTipNotification(ResManager.loadKDString("联动分录已提交/已审核，不能重新生成联动分录。",
						"AbstractRptAdjustDraftBasePlugin_42", "fi-bcm-formplugin", new Object[0]));
				return false;
			} else if (isModifyStatus()) {
				getView().showTipNotification(ResManager.loadKDString("分录有了修改，请先保存。",
						"AbstractRptAdjustDraftBasePlugin_43", "fi-bcm-formplugin", new Object[0]));
				return false;
			}
		} else if (("btn_adddiffentry".equals(key)) && (isModifyStatus())) {
			getView().showTipNotification(ResManager.loadKDString("分录有了修改，请先保存。",
					"AbstractRptAdjustDraftBasePlugin_43", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		return true;
	}

	private boolean checkLinkPageStatus(RptAdjustStatusEnum status) {
		DynamicObject adjust = BusinessDataServiceHelper.loadSingle(Long.valueOf(getAdjustModel().getId()),
				"bcm_rptadjust");
		// A linkage entry (source or shared) is checked on its own status. Other entries are
		// checked on the entry in linkagelinksource.
		boolean isLinkageHeader = (adjust.getString("entrysource")
				.equals(ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue()))
				|| (adjust.getString("entrysource").equals(ElimHeaderSourceEnum.SHARE_LINKAGE.getValue()));

		long sourceAdjustId = adjust.getLong("linkagelinksource");
		// Under CM017, an entry with no linkage source never blocks.
		if ((sourceAdjustId == 0L) && (isCM017())) {
			return false;
		}
		if ((!isLinkageHeader) && (sourceAdjustId != 0L)) {
			adjust = QueryServiceHelper.queryOne("bcm_rptadjust", "number,name,status",
					new QFBuilder("id", "=", Long.valueOf(sourceAdjustId)).toArray());
		}
		// If the referenced entry is not found, the query gives null and the check passes as not
		// matching.
		return (adjust != null) && (adjust.getString("status").equals(status.status()));
	}

	protected boolean isModifyStatus() {
		// The flag lives in the page cache as "1". A missing key means unmodified.
		return "1".equals(getPageCache().get("modifyStatus"));
	}

	protected void setModifyStatus(boolean isModifyStatus) {
		if (isModifyStatus) {
			getPageCache().put("modifyStatus", "1");
		} else {
			getPageCache().remove("modifyStatus");
		}
	}

	protected boolean isCommonAdjust() {
		return AdjustLinkCreateEnum.COMMONADJUST.getStatus().equals(getAdjustModel().getLinkCreateType());
	}

	private void doRebuildLinkage(boolean isKeepModified) {
		AdjustModel model = getAdjustModel();
		// Common adjustments have no linkage to rebuild.
		if (isCommonAdjust()) {
			return;
		}
		LinkageMappingService linkageMappingService = new LinkageMappingService(
				Long.valueOf(getModelId()), Long.valueOf(model.getYearId()), Long.valueOf(model.getScenarioId()), Long.valueOf(model.getPeriodId()),
				Sets.newHashSet(Long.valueOf(model.getId())), Boolean.valueOf(isKeepModified));
		LinkageDataCollector linkageDataCollector = linkageMappingService.rebuildLinkage();
		model.setModifyStatus("0");
		// The rebuild map may hold no linkage for this entry. The source id then becomes 0.
		model.setLinkagelinksourceId(
				((Long) linkageDataCollector.getSourceId2LinkageIdMap().getOrDefault(Long.valueOf(model.getId()), Long.valueOf(0L))).longValue());
		if (!linkageDataCollector.createLinkageIsOk(model.getId())) {
			getView().showTipNotification(ResManager.loadKDString(
					"生成的联动分录有维度成员不完整，请在联动分录界面查看。", "AbstractRptAdjustDraftBasePlugin_44",
					"fi-bcm-formplugin", new Object[0]), Integer.valueOf(5000));
		} else {
			getView().showSuccessNotification(ResManager.loadKDString(
					"执行生成联动分录完成。", "AbstractRptAdjustDraftBasePlugin_45", "fi-bcm-formplugin",
					new Object[0]));
		}
		cacheAdjustModel(model);
		// Only the link page shows the rebuilt linkage rows, so only it reloads the spread.
		if (isLinkPage()) {
			refreshSpreadData();
		}
		writeLog(ResManager.loadKDString("生成联动分录", "AbstractRptAdjustDraftBasePlugin_30",
				"fi-bcm-formplugin", new Object[0]), ResManager.loadKDString(
						"执行成功，已忽略提交、审核状态的分录。", "AbstractRptAdjustDraftBasePlugin_46",
						"fi-bcm-formplugin", new Object[0]));
	}

	protected void refreshSpreadData() {
		if (!QueryServiceHelper.exists("bcm_rptadjust", getAdjustModel().getId())) {
			getView().showTipNotification(ResManager.loadKDString("分录已经被删除或者还未保存，请检查状态。",
					"AbstractRptAdjustDraftBasePlugin_47", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// The client sheet, the cached spread model and the spread field are all dropped first.
		// This makes buildSpreadData rebuild from the freshly queried spreadjson and data, not
		// from stale cache.
		SearchHelper.clearSheet(getEffectiveSheet(), "adjustreport", getClientViewProxy());
		getPageCache().remove(KEY_SPREAD_MODEL);
		spread = null;
		QFilter qfilter = new QFilter("model", "=", getModelId());
		qfilter.and("id", "=", getAdjustModel().getId());
		DynamicObject newAdjust = QueryServiceHelper.queryOne("bcm_rptadjust", "status,spreadjson,data",
				new QFilter[]{qfilter});
		String statusText = null;
		String status = newAdjust.getString("status");
		statusText = RptAdjustStatusEnum.getStatusEnumBy(newAdjust.getString("status")).text();
		setDisplayContent(statusText);
		getAdjustModel().setStatus(status);
		getAdjustModel().setSpreadJson(newAdjust.getString("spreadjson"));
		getAdjustModel().setData(newAdjust.getString("data"));
		buildSpreadData();
		setModifyStatus(false);
		getPageCache().remove("sortFlag");
		cacheAdjustModel(adjust);
		setEnable();
	}

	private void clearGroupNum(List<Integer> list) {
		Map<String, Integer> indexmap = createOrGetIndexMap();
		// The index map must hold a "groupnum" column. A missing key fails on unboxing.
		int groupCol = ((Integer) indexmap.get("groupnum")).intValue();
		Sheet sheet = getEffectiveSheet();
		List<Map<String, Object>> cellValues = new ArrayList(list.size());
		for (Integer rowIndex : list) {
			int i = rowIndex.intValue();
			Cell cell = sheet.getCell(i, groupCol);
			// Each cell is cleared in the server sheet and also pushed to the client, then the
			// spread is re-cached so all three agree.
			cell.setValue(null);
			cellValues.add(AdjustModelUtil.packedUpdateCellMap(i, groupCol, null));
		}
		SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "adjustreport", cellValues);
		cacheSpreadModel();
		getView().showSuccessNotification(ResManager.loadKDString("清除分组完成。",
				"AbstractRptAdjustDraftBasePlugin_48", "fi-bcm-formplugin", new Object[0]));
	}

	private int getMaxGroupNum() {
		Map<String, Integer> indexmap = createOrGetIndexMap();
		int groupCol = ((Integer) indexmap.get("groupnum")).intValue();
		int maxGroupNum = 0;
		Sheet sheet = getEffectiveSheet();
		// Row 0 is not scanned. Only values of the form "G" plus digits count, so "G3" and "G12"
		// give 13. An empty sheet gives 1.
		for (int i = 1; i < sheet.getMaxRowCount(); i++) {
			Cell cell = sheet.getCell(i, groupCol);
			if (cell.getValue() != null) {
				String groupNumStr = cell.getValue().toString();
				int groupNum = 0;
				if (groupNumStr.startsWith("G")) {
					String temp = groupNumStr.substring(1);
					groupNum = temp.matches("^[0-9]+$") ? Integer.parseInt(temp) : 0;
					if (groupNum > maxGroupNum) {
						maxGroupNum = groupNum;
					}
				}
			}
		}
		return maxGroupNum + 1;
	}

	private boolean checkBalance(List<Integer> effectRow, List<Map<String, Object>> cellValues) {
		// Link pages skip the balance check and leave cellValues untouched.
		if (isLinkPage()) {
			return true;
		}
		boolean result = true;
		Map<String, Integer> indexmap = createOrGetIndexMap();
		int groupNumIndex = ((Integer) indexmap.get("groupnum")).intValue();
		int debtorIndex = ((Integer) indexmap.get("debit")).intValue();
		int lenderIndex = ((Integer) indexmap.get("credit")).intValue();
		int beforeDebitIndex = ((Integer) indexmap.get("cvtbeforedebit")).intValue();
		int beforeCreditIndex = ((Integer) indexmap.get("cvtbeforecredit")).intValue();
		int size = effectRow.size();
		Sheet effectiveSheet = getEffectiveSheet();
		boolean isBanlance = false;
		BigDecimal debtor = new BigDecimal(0);
		BigDecimal lender = new BigDecimal(0);
		// 加入平衡检查配置表
		BigDecimal configBalance = ConfigServiceHelper.getAdjustBalance(getAdjustModel().getModelId());
		// Single-currency, unconverted entries sum the debit/credit columns. All others sum the
		// pre-conversion columns.
		boolean isSingleCurrency = ("0".equalsIgnoreCase(getAdjustModel().getMultiplecurrency())) && (!isConvert());
		for (int i = 0; i < size; i++) {
			// Subclasses can exclude rows here. The default counts every row.
			boolean isCalcCurrentRow = isCalcCurrentRow(indexmap, effectiveSheet, ((Integer) effectRow.get(i)).intValue());
			if (!isCalcCurrentRow) {
				continue;
			}
			Cell debit = effectiveSheet.getCell(((Integer) effectRow.get(i)).intValue(),
					isSingleCurrency ? debtorIndex : beforeDebitIndex);
			Cell credit = effectiveSheet.getCell(((Integer) effectRow.get(i)).intValue(),
					isSingleCurrency ? lenderIndex : beforeCreditIndex);
			// Only BigDecimal cell values count. A row adds its debit if it has one, otherwise its
			// credit.
			if ((debit.getValue() instanceof BigDecimal)) {
				debtor = debtor.add((BigDecimal) debit.getValue());
			} else if ((credit.getValue() instanceof BigDecimal)) {
				lender = lender.add((BigDecimal) credit.getValue());
			}
		}
		// compareTo ignores scale, so a difference of 0.00 equals a configured balance of 0. Any
		// other difference must equal the configured value exactly.
		if (debtor.subtract(lender).abs().compareTo(configBalance) == 0) {
			isBanlance = true;
		}
		if (!isBanlance) {
			// balancetype must be set on the form, since its value is converted with toString.
			String balanceType = getModel().getValue("balancetype").toString();
			dealBanlanceError(groupNumIndex, effectRow, effectiveSheet, cellValues, false, balanceType);
			result = false;
		}
		return result;
	}

	/**
	 * Hook that decides whether a row takes part in the balance sum.
	 */
	protected boolean isCalcCurrentRow(Map<String, Integer> indexmap, Sheet effectiveSheet, int rowIndex) {
		// default:判断全部
		return true;
	}

	/**
	 * Hook that runs only after a successful call-back.
	 */
	protected void afterBack() {

	}

	/**
	 * Hook that runs only after a successful ratify.
	 */
	protected void afterRatify() {

	}

	protected void lockAuditedSheet() {
		hideContextMenuItems();
		if ((getAdjustModel() != null) && (RptAdjustStatusEnum.COMMIT.status().equals(getAdjustModel().getStatus()))
				&& (RptAdjustStatusEnum.RATIFY.status().equals(getAdjustModel().getStatus()))
				&& (RptAdjustStatusEnum.AUDIT.status().equals(getAdjustModel().getStatus()))) {
			SpreadClientInvoker.invokeLockSheetMethod(getClientViewProxy(), "adjustreport",
					Collections.singletonList(getEffectiveSheet().getSheetName()));
		}
		AdjustModel adm = getAdjustModel();
		if (adm != null) {
			String status = adm.getStatus();
			// Any other status unlocks the sheet only when the user has operation permission.
			// Fixed cells are then locked again.
			if (("3".equals(status)) || ("4".equals(status)) || ("5".equals(status)) || (interseq.contains(status))) {
				SpreadClientInvoker.invokeLockSheetMethod(getClientViewProxy(), "adjustreport",
						Collections.singletonList(getEffectiveSheet().getSheetName()));
			} else if (getOperationPerm()) {
				SpreadClientInvoker.invokeUnLockSheetMethod(getClientViewProxy(), "adjustreport",
						Collections.singletonList(getEffectiveSheet().getSheetName()));
				restAjustLockCell();
			} else {
				hideContextMenuItems();
			}
		}
	}

	protected void restAjustLockCell() {
		Map<String, Integer> indexMap = createOrGetIndexMap();
		Integer currIndex = (Integer) indexMap.get("Currency");
		// The currency column is locked from row 1 down unless the process is "RAdj".
		if ((currIndex != null) && (!"RAdj".equals(getAdjustModel().getProcess()))) {
			lockCell(1, currIndex.intValue(), getEffectiveSheet().getMaxRowCount(), 1);
		}
		// Row 0 is locked across all columns.
		SearchHelper.lockOrUnlockCell(getClientViewProxy(), "adjustreport", true, 0, 0, 1,
				getEffectiveSheet().getMaxColumnCount());
		Integer calculatecontentIndex = (Integer) indexMap.get("calculatecontent");
		if (calculatecontentIndex != null) {
			SearchHelper.lockOrUnlockCell(getClientViewProxy(), "adjustreport", true, 1, calculatecontentIndex.intValue(),
					getEffectiveSheet().getMaxRowCount(), 1);
			// The calculatecontent column is always locked. Its visibility follows
			// isDebugInvElim().
			SpreadEasyInvoker.setColumnVisble(getClientViewProxy(), getSpreadKey(), new int[]{calculatecontentIndex.intValue()},
					DebugServiceHelper.isDebugInvElim());
		}
	}
}
