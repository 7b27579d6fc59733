package kd.fi.bcm.formplugin.adjust.report;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.operation.AdjustFlowCancelOperation;
import kd.fi.bcm.business.adjust.operation.AdjustFlowOperation;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

/**
 * Base plugin for draft-style adjustment entries. It handles the spread F7 fill-back, context-menu
 * limits by status, closing with a save prompt and lock release, and the toolbar actions.
 */
public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin
		implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle {

	// 这些状态均按已审核显示
	protected static final List<String> interseq = Arrays.asList("a", "b", "c", "d", "e", "f", "g", "h", "i");

	public void spreadF7Click(int row, int col) {
		
	}

	public void spreadF7LookUpData(LookUpDataArgs args) {
		
	}


	protected void spreadF7LookUpDataFilter(QFilter treeFilter, LookUpDataArgs args) {
		
	}

	public void setSpreadF7Item(F7ItemFillBackArgs arg) {
		int row = arg.getR();
		int col = arg.getC();
		Sheet sheet = getEffectiveSheet();
		Cell cell = sheet.getCell(row, col);
		// Write the chosen number before raising the update event, so handlers and the extension
		// hook see the new value.
		cell.setValue(arg.getNumber());
		handleUpdateValueEvent(cell);
		afterSetSpreadF7Item(cell);
		// Runs after the extension hook, so changes made there are included.
		this.doAfterSpreadEventHandle(false);
	}

	/**
	 * 设置后自定义扩展处理
	 * 
	 * @param cell
	 */
	protected void afterSetSpreadF7Item(Cell cell) {
	}

	/**
	 * 新建数据后重置模型并设置状态显示
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// Clear the cached entry and spread before the parent rebuilds the data, so the new page
		// does not reuse the previous model.
		adjust = null;
		spread = null;// 重置
		super.afterCreateNewData(e); 

		cacheSpreadModel();
		// A value already in the page cache wins over the form parameter. It is written back, even
		// when null, so later reads only use the cache.
		String maxgroup = getPageCache().get("maxgroup");
		if (maxgroup == null) {
			maxgroup = getFormCustomParam("maxgroup") == null ? null : getFormCustomParam("maxgroup").toString();
		}
		getPageCache().put("maxgroup", maxgroup);
		if (getAdjustModel() == null)
			return;

		// Statuses listed in interseq show as audited. Every other status is looked up through
		// RptAdjustStatusEnum.
		if (interseq.contains(getAdjustModel().getStatus())) {
			setDisplayContent(RptAdjustStatusEnum.AUDIT.text());
		} else {
			setDisplayContent(RptAdjustStatusEnum.getStatusEnumBy(getAdjustModel().getStatus()).text());
		}
	}

	/**
	 * Hides paste variants, column edits and rich text in every status. Row operations are hidden
	 * only for committed, ratified and audited entries.
	 */
	protected void hideContextMenuItems() {
		List<Map<String, Object>> MenuItems = new ArrayList<>(10);
		MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
				SpreadProperties.ContextMenuItemNamesEnum.pasteAll, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
				SpreadProperties.ContextMenuItemNamesEnum.pasteFormatting, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
				SpreadProperties.ContextMenuItemNamesEnum.pasteFormula, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
				SpreadProperties.ContextMenuItemNamesEnum.pasteOptions, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
				SpreadProperties.ContextMenuItemNamesEnum.pasteValues, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
				SpreadProperties.ContextMenuItemNamesEnum.insertColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));//插入列
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
				SpreadProperties.ContextMenuItemNamesEnum.deleteColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));//删除列
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
				SpreadProperties.ContextMenuItemNamesEnum.pasteValuesFormatting, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));//值和格式
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
				SpreadProperties.ContextMenuItemNamesEnum.pasteFormulaFormatting, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));//公式和格式
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
				SpreadProperties.ContextMenuItemNamesEnum.insertColMany, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));//插入复制列
		MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
				SpreadProperties.ContextMenuItemNamesEnum.richText, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));//富文本

		// Committed, ratified and audited entries also lose row insert, row delete and paste-all
		// in the context menu.
		if (getAdjustModel() != null && (RptAdjustStatusEnum.COMMIT.status().equals(getAdjustModel().getStatus())
				|| RptAdjustStatusEnum.RATIFY.status().equals(getAdjustModel().getStatus())
				|| RptAdjustStatusEnum.AUDIT.status().equals(getAdjustModel().getStatus()))) {// 已提交、已审批、已审核状态下隐藏行操作
			MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
					SpreadProperties.ContextMenuItemNamesEnum.insertRows, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
			MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
					SpreadProperties.ContextMenuItemNamesEnum.pasteAll, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
			MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
					SpreadProperties.ContextMenuItemNamesEnum.deleteRows, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		}

		SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), getSpreadKey(), MenuItems); // 右键栏
		SpreadClientInvoker.invokeSpreadToolBarItems(getView().getService(IClientViewProxy.class), "adjustreport", true); // 状态栏
		// Stop pastes from growing the sheet range and from bringing in Excel styles.
		SpreadClientInvoker.invokeSetWorkbookOptions(getClientViewProxy(), getSpreadKey(), MapInitHelper.ofMap(SpreadProperties.SetWorkbookOptions.allowExtendPasteRange.k(), false));
		SpreadClientInvoker.invokeSetWorkbookOptions(getClientViewProxy(), getSpreadKey(), MapInitHelper.ofMap(SpreadProperties.SetWorkbookOptions.AllowCopyPasteExcelStyle.k(), false));
	}


	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		AdjustModel adjustModel = getAdjustModel();
		if (adjustModel == null) {
			return;
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		if(getAdjustModel() == null){
			return;
		}
		if(isModifyStatus()){
			// A missing "btn_save" entry in the button permissions counts as allowed (default 1).
			boolean hasSavePerm = getOperationPerm()&& ((int) getButtonsPerm("btn_save").getOrDefault("btn_save",1)==1);
			// Only returned, saved and temp-saved entries can still be saved. In any other status
			// the page closes without asking and the lock is released.
			boolean statusCanSave = Arrays.asList(RptAdjustStatusEnum.BACK.status(),RptAdjustStatusEnum.SAVE.status(),RptAdjustStatusEnum.TEMPSAVE.status()).contains(getAdjustModel().getStatus());
			if(hasSavePerm && statusCanSave){
				// 分录发生了变化，是否进行保存？
				getView().showConfirm(ResManager.loadKDString("分录发生了变化，是否进行保存？", "AbstractRptAdjustDraftBasePlugin_20", "fi-bcm-formplugin", new Object[]{}), MessageBoxOptions.YesNo, new ConfirmCallBackListener("save_comfirm", this));
				// Cancel the close so the page stays open while the save prompt is shown. The lock
				// is kept here, and the "save_comfirm" callback decides what happens next.
				e.setCancel(true);
			} else {
				releaseMutexLock();
			}
		} else {
			releaseMutexLock();
		}
	}

	@Override
	public void pageRelease(EventObject e) {
		// The lock is also released on page release, so it is freed even when beforeClosed is not
		// reached. The owner check keeps a second release harmless.
		releaseMutexLock();
	}

	protected void releaseMutexLock() {
		if (getAdjustModel() == null) {
			return;
		}
		String number = getAdjustModel().getId() + "";
		if (StringUtils.isNotEmpty(number)) {
			// 仅释放当前用户持有的锁
			Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(number, "bcm_rptadjust",
					"adjustdata");
			// Release the lock only when the current user holds it. A lock held by another user on
			// the same record stays in place.
			if (lockInfo != null && lockInfo.get("userid").equals(RequestContext.getOrCreate().getUserId())) {
				MutexServiceHelper.release(number, "bcm_rptadjust", "adjustdata");
			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("toolbarap");
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		OperationResult operationResult = new OperationResult();
		// 操作前相关校验，校验不通过不允许进行操作
		if (!beforeActionCheck(key, operationResult)) {
			if (operationResult.getAllErrorInfo().size() > 0) {
				ShowOperationMsgUtil.showOperationResultMulti(operationResult, "", getView(), null);
			}
			return;
		}

		List<Long> pks = new ArrayList<>(10);
		if ("btn_tempsave".equals(key)) {
			if(isMultiCurrencySave()){
				invokeSaveEvent(RptAdjustStatusEnum.TEMPSAVE.number());
			}else{
				Map<String, String> params = new HashMap<>(16);
				params.put("callback", "invokeAction");
				params.put("invokemethod", "actionTempSave");
				SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "adjustreport", params);
			}
		} else if ("btn_save".equals(key)) {
			invokeSaveEvent(RptAdjustStatusEnum.SAVE.number());
			cacheAdjustModel(adjust);
		} else if ("btn_submit".equals(key)) {
			invokeSaveEvent(RptAdjustStatusEnum.COMMIT.number());
		} else if ("btn_cancel_submit".equals(key)) {
			flowStatusOperation(AdjustOperTypeEnum.CANCELCOMITOPERATION, RptAdjustStatusEnum.CANCEL_COMMIT, true);
		} else if ("btn_cancel_ratify".equals(key)) {
			flowStatusOperation(AdjustOperTypeEnum.CANCELRATIFYOPERATION, RptAdjustStatusEnum.CANCEL_RATIFY, true);
			setEnable();
			setVisible();
		} else if ("btn_ratify".equals(key)) {
			flowStatusOperation(AdjustOperTypeEnum.RATIFYOPERATION, RptAdjustStatusEnum.RATIFY, false);
		} else if ("btn_audit".equals(key)) {
			AdjustModel adjustModel = getAdjustModel();
			long id = adjustModel.getId();
			pks.add(id);
			audit(operationResult, pks);
		} else if ("btn_back".equals(key)) {
			long id = getAdjustModel().getId();
			DynamicObject one = getRptAdjustById(id);
			// If the record can no longer be found, the return does nothing and shows no message.
			if(one != null){
				AdjustFlowOperation adSubOp = new AdjustFlowCancelOperation(getModelId(), Collections.singletonList(id),
						AdjustOperTypeEnum.BACKOPERATION);
				// The flow operation does not open a mutex of its own. This page's lock is managed
				// through releaseMutexLock.
				adSubOp.setOpenMutex(false);
				adSubOp.excute();
				operationResult = adSubOp.getOperationResult();
				if (operationResult.isSuccess()) {
					pks.add(id);
					// 更新分录模型
					getAdjustModel().setStatus(RptAdjustStatusEnum.BACK.status());
					getAdjustModel().setCallBackerId(getUserId());
					getAdjustModel().setCallBackTime(TimeServiceHelper.now());
					cacheAdjustModel(adjust);
					writeOperationLogForConsole(AdjustOperTypeEnum.BACKOPERATION.getName(), true);
					setDisplayContent(RptAdjustStatusEnum.BACK.text());
					lockAuditedSheet();
					afterBack();
					getView().showSuccessNotification(ResManager.loadKDString("已打回。", "AbstractRptAdjustDraftBasePlugin_23", "fi-bcm-formplugin", new Object[]{}));
				} else {
					// The failure text joins the result message with the first error detail, if
					// there is one.
					String error = operationResult.getMessage() == null ? "" : operationResult.getMessage();
					if (!operationResult.getAllErrorInfo().isEmpty()) {
						error += ((OperateErrorInfo) operationResult.getAllErrorInfo().get(0)).getMessage();
					}
					writeOperationLogForConsole(AdjustOperTypeEnum.BACKOPERATION.getName(), false);
					getView().showErrorNotification(ResManager.loadKDString("打回失败：", "AbstractRptAdjustDraftBasePlugin_25", "fi-bcm-formplugin", new Object[]{}).concat(error));
				}
			}
		} else if ("btn_export".equals(key)) {
			Map<String, Object> map = new HashMap<>(16);
			String name = getAdjustModel().getName();
			getModel().getValue("number");
			if (StringUtils.isEmpty(name)) {
				name = ResManager.loadKDString("底稿式分录", "AbstractRptAdjustDraftBasePlugin_26", "fi-bcm-formplugin", new Object[]{});
			}
			map.put(SpreadProperties.ExportExcelFileMethod.FILENAME.k(), name);
			SpreadClientInvoker.invokeExportExcelFileMethod(getClientViewProxy(), "adjustreport", map);
			writeOperationLogForConsole(ResManager.loadKDString("导出", "AbstractRptAdjustDraftBasePlugin_27", "fi-bcm-formplugin", new Object[]{}), true);
		} else if ("btn_viewlinkage".equals(key)) {//查看联动分录
			actionViewLinkage();
		} else if ("btn_viewadjust".equals(key)) {//查看数据来源
			actionViewSourcePage();
		} else if ("btn_createlinkage".equals(key) || "btn_createlinkage2".equals(key)) {
			// A linked page, or an entry that already has linkage, first shows a confirm dialog
			// whose caption reads update or create. The result comes back through the
			// "confirm_creatlinkage" close callback. Otherwise linkage is rebuilt straight away.
			if (isLinkPage() || hasLinkage()) {
				FormShowParameter parameter = new FormShowParameter();
				parameter.setCloseCallBack(new CloseCallBack(this, "confirm_creatlinkage"));
				parameter.setFormId("bcm_confirm_creatlinkage");
				parameter.setCaption(isLinkPage() ? ResManager.loadKDString("更新联动分录", "AbstractRptAdjustDraftBasePlugin_29", "fi-bcm-formplugin", new Object[]{}) : ResManager.loadKDString("生成联动分录", "AbstractRptAdjustDraftBasePlugin_30", "fi-bcm-formplugin", new Object[]{}));
				parameter.getOpenStyle().setShowType(ShowType.Modal);
				getView().showForm(parameter);
			} else {
				doRebuildLinkage(false);
			}
		} else if ("btn_group".equals(key)) {//分组
			// Row 0 and empty rows never get a group number.
			List<Integer> rowList = getSelectRows().stream().filter(rowIndex -> rowIndex > 0 && !isEmptyRow(rowIndex)).collect(Collectors.toList());
			if (rowList.size() > 0) {
				int groupMaxNum = getMaxGroupNum();
				Map<String, Integer> indexmap = createOrGetIndexMap();
				int groupCol = indexmap.get("groupnum");
				Sheet sheet = getEffectiveSheet();
				List<Map<String, Object>> cellValues = new ArrayList<>(10);
				// Every selected row gets the same label built from getMaxGroupNum. For example, 3
				// gives "G3".
				setGroupCellValue(rowList, groupCol, sheet, cellValues, "G" + groupMaxNum);
				// Push the values to the client, then re-cache the server spread model so both
				// sides hold the same groups.
				SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "adjustreport", cellValues);
				cacheSpreadModel();
				getView().showSuccessNotification(ResManager.loadKDString("分组设置完成。", "AbstractRptAdjustDraftBasePlugin_31", "fi-bcm-formplugin", new Object[]{}));
			} else {
				getView().showTipNotification(ResManager.loadKDString("请选择数据。", "AbstractRptAdjustDraftBasePlugin_32", "fi-bcm-formplugin", new Object[]{}));
			}
		} else if ("btn_autogroup".equals(key)) {//自动分组
			boolean setSeq = setSeq();
			if (setSeq) {
				// Rows to check are read from the page-cache entry "effectRow".
				List<Integer> effectRow = (List<Integer>) deSerializedBytes(getPageCache().get("effectRow"));
				boolean isSuccess = checkBalanceAndGroupingForSave(effectRow, Integer.toString(getAdjustModel().getBalancetype()));
				if(isSuccess) {
					getView().showSuccessNotification(ResManager.loadKDString("分组完成。", "AbstractRptAdjustDraftBasePlugin_33", "fi-bcm-formplugin", new Object[]{}));
				}
			}
			// Collected errors are handled whether or not the sequence was set.
			afterCollectError();
		} else if ("btn_cleargroup".equals(key)) {//清空分组
			List<Integer> list = getSelectRows();
			clearGroupNum(list);
		} else if ("btn_clearallgroup".equals(key)) {//清空全部分组
			// Covers rows 1 to maxRowCount-1 and skips row 0. For example, 5 rows give rows 1 to
			// 4.
			List<Integer> list = new ArrayList<>(getEffectiveSheet().getMaxRowCount());
			for (int i = 1; i < getEffectiveSheet().getMaxRowCount(); i++) {
				list.add(i);
			}
			clearGroupNum(list);
		} else if ("btn_normal_to_period".equals(key) || "btn_normal_to_year".equals(key) || ("btn_continue_to_normal".equals(key))) {
			changeJournalType(key);
		}
		// Refresh button states after every handled key.
		setEnable();
	}

}
