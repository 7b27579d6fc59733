package kd.fi.bcm.formplugin.adjust.report;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.DimensionUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.Dimension;
import org.apache.commons.lang3.BooleanUtils;

public class RptAdjustOffsetPlugin extends AbstractRptAdjustDraftBasePlugin implements MainPage {

	public void showVervsionView() {
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_version_view");
		param.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(param);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		tryMutexLock();

	}

	private void tryMutexLock() {
		String mutexLocked = isMutexLocked();
		// A non-empty message means another user holds the lock. Only a tip is shown, and the page
		// still opens.
		if (StringUtils.isNotEmpty(mutexLocked)) {
			getView().showTipNotification(mutexLocked);
		}
	}

	// 新增时按编码规则控制编号字段的显示与可编辑
	private void initCodeRuleData() {
		if (!isAddNew()) {
			return;
		}
		Object isUseCodeRule = getView().getFormShowParameter().getCustomParam("isUseCodeRule");
		// The flag arrives as a string and is parsed with BooleanUtils, so values like "true" or
		// "yes" enable it.
		if (null != isUseCodeRule && BooleanUtils.toBoolean(isUseCodeRule.toString())) {
			Object isAddView = getView().getFormShowParameter().getCustomParam("isAddView");
			Object isModifiable = getView().getFormShowParameter().getCustomParam("isModifiable");
			// showNumber is expected whenever the code rule is on.
			String showNumber = getView().getFormShowParameter().getCustomParam("showNumber").toString();
			getPageCache().put("showNumber", showNumber);
			getPageCache().put("isUseCodeRule", isUseCodeRule.toString());
			// Boolean.FALSE.equals leaves the field unchanged when the parameter is absent. Hiding
			// takes priority over disabling.
			if (Boolean.FALSE.equals(isAddView)) {
				getView().setVisible(false, "number");
			} else if (Boolean.FALSE.equals(isModifiable)) {
				getView().setEnable(false, "number");
			}
		}
	}

	@Override
	public boolean isOpenZoomChange() {
		return true ;
	}


	private void setBtnVisibleStatus(){
	}

	/**
	 * 根据状态判断是否锁定审批之前的网格单元
	 */
	private void loadSpreadTableDataAndLockCol() {
		// Audited-sheet locking applies only to existing documents, not new ones.
		if (!getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
			lockAuditedSheet();
		}
		Map<String, Integer> indexmap = createOrGetIndexMap();
		hideEntryRowTypeColumn(indexmap);
		setCellLockForCvtDiffRow();
		if (isLinkPage()) {
			Sheet sheet = getEffectiveSheet();
			for (int i = 1; i < sheet.getMaxRowCount(); i++) {
				Cell cell = sheet.getCell(i, indexmap.get("entrysource").intValue());
				// On a linked page, every row whose entrysource is not "2", "4" or "6" is locked
				// across all columns.
				if (!(("2").equals(cell.getValue()) || ("4").equals(cell.getValue()) || ("6").equals(cell.getValue()))) {
					// 联查页面禁用行
					SearchHelper.lockOrUnlockCell(getClientViewProxy(), "adjustreport",
							true, i, 0, 1, sheet.getMaxColumnCount());
				}
			}
		}
		restAjustLockCell();
	}

	private void setCellLockForCvtDiffRow() {
		Sheet sheet = getEffectiveSheet();
		int size = getEffectiveSheet().getMaxRowCount();
		Map<String, Integer> indexmap = createOrGetIndexMap();
		Integer entryRowTypeColIndex = indexmap.get("entryrowtype");

		Integer accountColIndex = indexmap.get(DimTypesEnum.ACCOUNT.getNumber());
		Integer changeTypeColIndex = indexmap.get(DimTypesEnum.CHANGETYPE.getNumber());
		Integer interComanyColIndex = indexmap.get(DimTypesEnum.INTERCOMPANY.getNumber());

		List<Integer> useDefinedDimensionColindexs = new ArrayList<Integer>(10);
		for (Map.Entry<String, Integer> entry : indexmap.entrySet()) {
			String  dimNumber= entry.getKey();
			// User-defined dimension columns are those whose member entity is
			// bcm_userdefinedmembertree, excluding non-dimension keys and
			// rate/credit/debit/summoney amount columns.
			if ("bcm_userdefinedmembertree".equals(DimEntityNumEnum.getEntieyNumByNumber(dimNumber)) && ! AdjustModelUtil.NOT_DIMENSION.contains(dimNumber) &&
					!dimNumber.startsWith("rate")  &&
					!dimNumber.startsWith("credit")
					&& !dimNumber.startsWith("debit")
					&& !dimNumber.startsWith("summoney")
			) {
				useDefinedDimensionColindexs.add(entry.getValue());
			}
		}

		List<Map<String, Object>> cells = new ArrayList<>(10);
		for (int i = 1; i < size; i++) {
			Cell entryRowTypeCell = sheet.getCell(i, entryRowTypeColIndex);
			if (entryRowTypeCell.getValue() == null) {
				continue;
			}
			String entryRowType = String.valueOf((Object) entryRowTypeCell.getValue());
			// Row type "1" locks the account and change-type cells. Row type "2" also locks
			// intercompany and every user-defined dimension. Any other value, or null, leaves the
			// row editable.
			if ("1".equals(entryRowType)) {
				getlockCell(i, accountColIndex, cells);
				if (changeTypeColIndex != null) {
					getlockCell(i, changeTypeColIndex, cells);
				}

			} else if ("2".equals(entryRowType)) {

				getlockCell(i, accountColIndex, cells);
				if (changeTypeColIndex != null) {
					getlockCell(i, changeTypeColIndex, cells);
				}
				if (interComanyColIndex != null) {
					getlockCell(i, interComanyColIndex, cells);
				}
				if (useDefinedDimensionColindexs != null && ! useDefinedDimensionColindexs.isEmpty()) {
					for (Integer colIndex : useDefinedDimensionColindexs) {
						getlockCell(i, colIndex, cells);
					}
				}
			}
		}
		// The client lock call is skipped when no cell needs locking.
		if (cells != null && cells.size() > 0) {
			SpreadClientInvoker.invokeLockCellMethod(getClientViewProxy(), "adjustreport", cells);
		}

	}

	protected void showFromView(String tab, String form) {
		FormShowParameter formShowParameter;
		formShowParameter = new FormShowParameter();
		formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
		formShowParameter.getOpenStyle().setTargetKey(tab);
		formShowParameter.setFormId(form);
		formShowParameter.setPageId(getPageIdAndCache(getPageCache(),form,true));
		formShowParameter.setCustomParam("model", getModelId());
		Long mergeid = getAdjustModel().getMergeId();
		// When merging in the spread, the default consolidation org replaces the model's merge id.
		if (getAdjustModel().isMergeinspread()) {
			mergeid = getDefaultCslOrg().getLong("id");
		}
		formShowParameter.setCustomParam("selectOrgId", Long.toString(mergeid));
		Object selectedNodeId = this.getView().getFormShowParameter().getCustomParam("selectedNodeId");
        // For an existing document, the node comes from the first entity cell that has a membid.
        // This replaces the custom parameter, so the result is null if no row has one.
        if(!isAddNew()) {
            Integer maxRow = getEffectiveSheet().getMaxRowCount();
            Integer entityIndex = (Integer) createOrGetIndexMap().get("Entity");
            for (int row = 1; row <= maxRow; row++) {
                Cell cell = getEffectiveSheet().getCell(row, entityIndex);
                selectedNodeId = cell.getUserObject("membid");
                if(selectedNodeId != null) break;
            }
        }
		formShowParameter.setCustomParam("selectedNodeId", selectedNodeId == null ? null : selectedNodeId.toString());
		formShowParameter.setCustomParam("yearId", getAdjustModel().getYearId());
		formShowParameter.setCustomParam("perioId", getAdjustModel().getPeriodId());
		formShowParameter.setCustomParam("scenarioId", getAdjustModel().getScenarioId());
		formShowParameter.setCustomParam("cslscheme", getValue("cslscheme_id"));
		for (CommDimensionEntry com : getAdjustModel().getCommDimensionEntries()) {
            if (com.getDimension().getNumber().equals(DimTypesEnum.CURRENCY.getNumber())){
                formShowParameter.setCustomParam("currencyId", com.getDimension().getNumber());
                break;
			}
		}
		// The opened form is locked when the status is COMMIT or AUDIT.
		formShowParameter.setCustomParam("isLock", RptAdjustStatusEnum.COMMIT.status().equals(getAdjustModel().getStatus()) || RptAdjustStatusEnum.AUDIT.status().equals(getAdjustModel().getStatus()));
		formShowParameter.setCustomParam("bussinessType", getModel().getValue("bussnesstype"));
		formShowParameter.setCustomParam("bussinessTypeName", getValue("businesstypetext"));
		formShowParameter.setCustomParam("mergeinSpread", getAdjustModel().isMergeinspread());
		getView().showForm(formShowParameter);
	}
	@Override
	protected void initPage() {
		initCommonF7();
		buildSpreadData();
		hideContextMenuItems();
	}


	protected void initCommonF7() {
		initPageViewPanel();
		bindCtrlMapping();
		initDefaultFirstMemberFromModel();
	}


	@Override
	protected void buildSpreadData() {
		// A linked page discards the stored spread JSON and data so the sheet is rebuilt from
		// scratch.
		if (isLinkPage()) {
			getAdjustModel().setSpreadJson(null);
			getAdjustModel().setData(null);
			SearchHelper.clearSheet(getEffectiveSheet(), "adjustreport", getClientViewProxy());
		}
		refreshSheetData();
		refreshSheetStyle(this, getAdjustModel(), getSpreadModel(), "adjustreport", null);
		SpreadUtils.updateCellOnUnchangeState(getSpreadModel().getBook(), false);
		SearchHelper.setSpreadBorder(getClientViewProxy(), "adjustreport", 0, 0, getEffectiveSheet().getMaxRowCount(), getEffectiveSheet().getMaxColumnCount(), "#C0C0C0");

		// Pasting from Excel keeps values but not Excel styles.
		SpreadClientInvoker.invokeSetWorkbookOptions(getClientViewProxy(), getSpreadKey(), MapInitHelper.ofMap(SpreadProperties.SetWorkbookOptions.AllowCopyPasteExcelStyle.k(), false));
		// 处理状态
		if (isAddNew()) {
			setProcessValue(getAdjustModel().getProcess());
			setCurrencyValue("RAdj".equals(getAdjustModel().getProcess()));
			setOperationPerm(true);
			setVisible();
			setEnable();
		} else {
			updateOldSheet();
			invokeJsReSetCellMethod();
			refreshSheetPermStyle();
			// Entity currency is refreshed only when operations are permitted.
			if(getOperationPerm()) updateEntityCellCurrency();
		}
		setColumnVisble();
		setMultipleColumnVisble();
		calMoney();
		cacheSpreadModel();
		this.getView().updateView("fieldsetpanelap");
		setLock();
		// The row count is stored after the sheet is fully built, giving later steps a baseline.
		getPageCache().put("oldSheetRowCount", String.valueOf(this.getEffectiveSheet().getMaxRowCount()));
		loadSpreadTableDataAndLockCol();
		// Opening with the "read" parameter locks every cell regardless of permission.
		if(getFormCustomParam("read") != null) lockCell(0, 0, getEffectiveSheet().getMaxRowCount(),getEffectiveSheet().getMaxColumnCount());// 只读打开时锁定全部单元格
		formatCells(getAdjustModel());
		setTitle();
	}

	// 表页刷新
	protected void refreshSheetData() {

		if ("addByTemplate".equals(getView().getFormShowParameter().getCustomParam("loadType"))) {
			refreshSheetDataBySm(getEffectiveSheet());
		} else {
			AdjustModelUtil.buildSpread(this, getAdjustModel(), getSpreadModel(), "adjustreport", isMultipleCurrency());
		}
	}

	protected void refreshSheetDataBySm(Sheet sheet) {
		// Entries must be read from the sheet before it is cleared, because the clear wipes them.
		LinkedHashMap<String, Map<String, Object>> entryList = AdjustModelUtil.transSheetToEntry(sheet, false);
		this.getEffectiveSheet().clear();
		AdjustModelUtil.buildSpreadNoLoadData(this, this.getAdjustSheetHandler(), false);
		// 将list的数据填写到sheeet
		Cell cell = null;
		int row = 0;
		for (Map.Entry<String, Map<String, Object>> entry : entryList.entrySet()) {
			row = Integer.parseInt(entry.getKey());
			for (Map.Entry<String, Object> cellSet : entry.getValue().entrySet()) {
				// Entry keys that have no column in the index map are dropped.
				if (createOrGetIndexMap().get(cellSet.getKey()) != null) {
					cell = getEffectiveSheet().getCell(row, (Integer) createOrGetIndexMap().get(cellSet.getKey()));
					cell.setValue(cellSet.getValue());
					handleUpdateValueEvent(cell);
				}
			}
			// 当行是合并行时，置灰
			if ("2".equals(entry.getValue().getOrDefault("entryrowtype", "0"))) {
				this.getAdjustSheetHandler().setCellColorStyle(row, 1, 0, this.getAdjustSheetHandler().getMaxRow(), "#ffd4aa", 0);
				this.getAdjustSheetHandler().setCellLock(row, 1, 0, this.getAdjustSheetHandler().getMaxRow());
			}
		}
		doAfterSpreadEventHandle(false);
	}
	private void updateEntityCellCurrency() {
		Map<String, Integer> indexMap = createOrGetIndexMap();
		Integer entityCol =  indexMap.get("Entity");
		Integer merageCol =  indexMap.get("bcm_mergenode");
		Cell cell = null;
		Dimension dim = (Dimension) getHeader(entityCol).getDimension(0);
		int maxRow = getEffectiveSheet().getMaxRowCount();
		Map<String, Object> memberMap = null;
		Cell mergeCell = null;
		for(int i = 1; i < maxRow; i++) {
			cell = getEffectiveSheet().getCell(i, entityCol);
			// Only entity cells that already hold a member are refreshed. The entity is looked up
			// by membid, but the merge node by membnumber.
			if(cell.getUserObject("membnumber") != null) {
				memberMap = this.getMemberMsgByInput(cell.getUserObject("membid").toString(),
						"bcm_entitymembertree", "Entity");
				if (memberMap != null) {
					updateDimCell2UserObject(cell, "bcm_entitymembertree", dim, memberMap);
					if (merageCol != null) {
						mergeCell = getEffectiveSheet().getCell(i, merageCol);
						if (mergeCell.getUserObject("membnumber") != null) {
							memberMap = this.getMemberMsgByInput(mergeCell.getUserObject("membnumber").toString(),
									"bcm_mergenode", "Entity");
							updateDimCell2UserObject(mergeCell, "bcm_mergenode", dim, memberMap);
						}
					}
				}
			}
		}


	}


	private void refreshSheetPermStyle() {
		indexMap = null;
		indexMap = createOrGetIndexMap();
		refreshAdjustDataPermStyle();
		boolean hasOperationPerm = true;
		Integer entrySource = indexMap.get("entrysource");
		if (entrySource != null) {
			// Only the first data row's entrysource is read. Appending "" turns a null value into
			// "null" instead of failing.
			hasOperationPerm = !"8".equals(getEffectiveSheet().getCell(1, entrySource).getValue() + "");
		}
		// Operations need all three: entrysource not "8", READWRITE data permission, and the
		// adjust permission class check.
		setOperationPerm(hasOperationPerm && getDataPerm() == PermEnum.READWRITE.getValue() && getAdjustPermClassStyle());
		if (!getOperationPerm()) {
			// Without operation permission, both the whole sheet and the toolbar are locked on the
			// client.
			SpreadClientInvoker.invokeLockSheetMethod(getClientViewProxy(), "adjustreport", Collections.singletonList(getEffectiveSheet().getSheetName()));
			SpreadClientInvoker.invokeLockOrUnlockWholeToolbar(getClientViewProxy(), "adjustreport", true);
		}
		setVisible();
		setEnable();
	}


	private void refreshAdjustDataPermStyle() {
		// Users whose limited model list contains this model get READWRITE without any per-member
		// checks.
		boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(getAdjustModel().getModelId());
		if (modelManage) {
			setDataPerm(PermEnum.READWRITE.getValue());
		} else {
			Set<Integer> bigicmalColSet = getBigicmalColSet();
			int comPerm = checkCommDimDataPermStyle();
			int spreadPerm = PermEnum.READWRITE.getValue();
			List<SpreadDimensionEntry> spreadDims = getAdjustModel().getSpreadDimensionEntries();
			int maxRow = getEffectiveSheet().getMaxRowCount();
			// Rows run from 1 to maxRow inclusive, skipping the header row and empty rows.
			for (int row = 1; row <= maxRow; row++) {
				if (isEmptyRow(row)) {
					continue;
				}
				int finalRow = row;
				// A row becomes NOPERM if the common dimensions are NOPERM or any spread dimension
				// member on that row is NOPERM. Its amount columns are then overwritten with
				// asterisks.
				if (comPerm == PermEnum.NOPERM.getValue() || spreadDims.stream().anyMatch(dim -> checkCellPerm(finalRow, dim.getDimension().getNumber(), PermEnum.NOPERM))) {
					for (int col : bigicmalColSet) {
						getAdjustSheetHandler().setCellValue(row, col, "********************************************************************************", true);
					}
					spreadPerm = PermEnum.NOPERM.getValue();
				} else {
					// spreadPerm only moves away from READWRITE. Once it is READONLY or NOPERM,
					// later readable rows cannot raise it back.
					if (spreadPerm == PermEnum.READWRITE.getValue() && spreadDims.stream().anyMatch(dim -> checkCellPerm(finalRow, dim.getDimension().getNumber(), PermEnum.READONLY))) {
						spreadPerm = PermEnum.READONLY.getValue();
					}
				}
			}
			// The row-level and common-dimension results are merged by taking the larger PermEnum
			// value, so the final data permission is never looser than either input.
			setDataPerm(Math.max(comPerm, spreadPerm));
			getAdjustSheetHandler().invokeCommands(false);

		}
	}

	private Set<Integer> getBigicmalColSet() {
		// A set is returned, so the parallel stream's order does not matter.
		return createOrGetIndexMap().entrySet().parallelStream().filter(indexEntry -> AdjustmentServiceHelper.isBigicmalCol(indexEntry.getKey()))
				.map(indexEntry -> indexEntry.getValue()).collect(Collectors.toSet());
	}

	private boolean checkCellPerm(int row, String dimNum, final PermEnum targetEnum) {
		// A member id missing from the no-perm/read map counts as READWRITE.
		return targetEnum.getValue() == getDimensionNoPermAndRead(dimNum)
				.getOrDefault(LongUtil.toLong((Object) getEffectiveSheet().getCell(row, createOrGetIndexMap().get(dimNum)).getUserObject("membid")), PermEnum.READWRITE.getValue());
	}

	private int checkCommDimDataPermStyle() {
		Map<String, Integer> permMap = new HashMap<>(getAdjustModel().getCommDimensionEntries().size());
		getAdjustModel().getCommDimensionEntries().forEach(com -> {
			if (com.getMember() != null) {
				int dimPerm;
				String key = null;
				// A merge-node entry is checked against the model's merge id, and its placeholder
				// is written to the "entity" field.
				if (com.getNumber().equals("bcm_mergenode")) {
					dimPerm = getDimensionNoPermAndRead(com.getDimension().getNumber())
							.getOrDefault(getAdjustModel().getMergeId(), PermEnum.READWRITE.getValue());
					key = "entity";
				} else {
					dimPerm = getDimensionNoPermAndRead(com.getDimension().getNumber())
							.getOrDefault(com.getMember().getId(), PermEnum.READWRITE.getValue());
					key = sugarF7Key(com.getDimension().getMemberEntityNumber(), com.getDimension().getNumber());
				}
				// Without permission, the field keeps the member id but shows "***" as its number
				// and name.
				if (PermEnum.NOPERM.getValue() == dimPerm) {
					DynamicObject memberDyna = BusinessDataServiceHelper.newDynamicObject(com.getDimension().getMemberEntityNumber());
					memberDyna.set("id", Long.valueOf(com.getMember().getId()));
					memberDyna.set("number", "***");
					memberDyna.set("name", "***");
					getModel().setValue(key, memberDyna);
					permMap.put(key, dimPerm);
				}
			}
		});
		int perm = PermEnum.READWRITE.getValue();
		// permMap only receives NOPERM entries, so this method returns either NOPERM or READWRITE.
		if (permMap.containsValue(PermEnum.NOPERM.getValue())) {
			perm = PermEnum.NOPERM.getValue();
		} else if (permMap.containsValue(PermEnum.READONLY.getValue())) {
			perm = PermEnum.READONLY.getValue();
		}
		return perm;
	}

	@Deprecated
	private Map<Long, Integer> getDimensionMemPerm(String dimNum) {
		// Results are cached per model, dimension and user for the current thread.
		return (Map<Long, Integer>) ThreadCache.get(getAdjustModel().getModelId() + "_" + dimNum + "_" + getUserId(), () -> {
			String entity = DimensionUtil.getDimMembEntityNumByDimNum(dimNum);
			Long dimId = MemberReader.getDimensionIdByNum(getAdjustModel().getModelId(), dimNum);
			return MemberPermHelper.getMemberPermission(entity, dimId, getAdjustModel().getModelId());
		});
	}

	private Map<Long, Integer> getDimensionNoPermAndRead(String dimNum) {
		String entity = DimensionUtil.getDimMembEntityNumByDimNum(dimNum);
		Long dimId = MemberReader.getDimensionIdByNum(getAdjustModel().getModelId(), dimNum);
		return MemberPermHelper.getNoPermAndReadPermission(entity, dimId, getAdjustModel().getModelId());
	}




	// 多币种时控制更多币种按钮及多币种列的显示
	private void setMultipleColumnVisble(){
		// The multi-currency button appears only with multiple currencies and an entry source
		// other than "1" or "3".
		if(isMultipleCurrency() && !"1".equals(adjust.getEntrySource())
				 && !"3".equals(adjust.getEntrySource())){
			setBtnShowMultiCurrency(true);
			setDefaultBtnShowMoreCurrency();
			setMultiCurrencyColumnVisble(false);
		}else {
			setBtnShowMultiCurrency(false);
		}
	}

}
