package kd.fi.bcm.formplugin.adjust.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.dimension.AccountMemberUtil;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;

public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle {

	/**
	 * 校验维度成员是否合法成员，合法时返回该成员，否则记录错误并返回 null
	 */
	private Map<String, Object> resolveMemberMsgByInput(String input, String entitysign, String dimNumber, int row) {
		boolean ischeck = true;
		// Merge-node input is looked up in the entity member tree, because a merge node is itself
		// an organization member.
		List<Map<String, Object>> resultList = batchGetMsgByInput(input, entitysign.equals("bcm_mergenode") ? "bcm_entitymembertree" : entitysign, dimNumber);
		if (resultList == null || resultList.isEmpty()) {
			if ("Account".equals(dimNumber) && StringUtils.isNotEmpty(input)) {
				if (checkAccountcaltype(entitysign, dimNumber, input)) {
					// 计算类成员不可录入；
					getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%s为计算类成员，不可录入。", "AbstractRptAdjustDraftBasePlugin_4", "fi-bcm-formplugin", new Object[0]), input));
					return null;
				}
			}
			getErrorCatcher()
					.collectMsg(row,
							String.format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 无法解析。", "AbstractRptAdjustDraftBasePlugin_5", "fi-bcm-formplugin", new Object[0]),
									dimNumber, input));
			return null;
		}
		// Keeps the first raw match so the messages below can still name the member the user typed
		// after a filter has removed every candidate.
		Map<String, Object> dimmember = resultList.get(0);
		// 根据科目有效性设置（可用成员范围）过滤成员
		resultList = resultList.stream().filter(r -> checkAccountDimVal(row, dimNumber, r.get("number") + "")).collect(Collectors.toList());
		if (resultList.isEmpty()) {
			getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 不符合科目有效性设置。", "AbstractRptAdjustDraftBasePlugin_6", "fi-bcm-formplugin", new Object[0]),
					dimNumber, dimmember.get("number") + "|" + dimmember.get("name")));
			return null;
		}
		// 成员不能是标签类成员
		resultList = resultList.stream().filter(r -> checkDimMemberStoragetype(dimNumber, (String) r.get("number"))).collect(Collectors.toList());
		if (resultList.isEmpty()) {
			getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 不能为标签类成员。", "AbstractRptAdjustDraftBasePlugin_7", "fi-bcm-formplugin", new Object[0]),
					dimNumber, dimmember.get("number") + "|" + dimmember.get("name")));
			return null;
		}
		// 管理员可以维护，非管理员不能维护无写权限和只读成员
		boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(getAdjustModel().getModelId());
		// Users who manage this model skip the write-permission filter. Everyone else keeps only
		// members whose id is in their writable id set.
		if(!modelManage){
			Set<Long> writePermissionIds = MemberPermHelper.getWritePermissionIds(
					DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNumber),
					MemberReader.getDimensionIdByNum(getAdjustModel().getModelId(), dimNumber),
					getAdjustModel().getModelId());
			resultList.removeIf(r -> !writePermissionIds.contains(LongUtil.toLong(r.get("id"))));
			if (resultList.isEmpty()) {
				getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 不能为无权或者只读成员。", "AbstractRptAdjustDraftBasePlugin_8", "fi-bcm-formplugin", new Object[0]),
						dimNumber, dimmember.get("number") + "|" + dimmember.get("name")));
				return null;
			}
		}

		// The first candidate that survives every filter is taken. For related-process entities it
		// may be replaced below by one under the merge node.
		dimmember = resultList.get(0);
		boolean isleaf = (boolean) dimmember.get("isleaf");
		String number = dimmember.get("number").toString();
		if ("bcm_entitymembertree".equals(entitysign)) {
			dimmember = resultList.get(0);
			int orgScopeType = parseOrgScope();
			if ("1".equals(dimmember.get("storagetype"))) {
				getErrorCatcher().collectMsg(row, ResManager.loadKDString("不可选择存储类型为标签的成员。", "AbstractRptAdjustDraftBasePlugin_9", "fi-bcm-formplugin", new Object[0]));
				ischeck = false;
			}
			if (dimmember.get(DimTypesEnum.CURRENCY.getNumber()) == null || dimmember.get("parent") == null) {
				getErrorCatcher().collectMsg(row, ResManager.loadKDString("组织成员的EC或PC无法解析。", "AbstractRptAdjustDraftBasePlugin_10", "fi-bcm-formplugin", new Object[0]));
				ischeck = false;
			}
			if (ischeck) {
				if(OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess())){
					String rowPlongnumber = null;
					// When the merge node sits in the spread, that row's merge-node long number
					// takes precedence over the header entity.
					if(getAdjustModel().isMergeinspread()){
						Integer mergeIndex = createOrGetIndexMap().get("bcm_mergenode");
						rowPlongnumber = (String)getEffectiveSheet().getCell(row,mergeIndex).getUserObject("longnumber");
					}
					String plongnumber = StringUtils.isEmpty(rowPlongnumber) ? ((DynamicObject) getModel()
							.getValue("entity"))
							.getString("longnumber") : rowPlongnumber;
					// The trailing "!" limits the match to descendants. For example, "R!G1!"
					// matches "R!G1!E1" but not the sibling "R!G10!E1".
					String plongnumberS = plongnumber + "!";
					Optional<Map<String, Object>> op = resultList.stream()
							.filter(p -> p.get("longnumber").toString().startsWith(plongnumberS)).findFirst();
					if (op.isPresent()) {
						dimmember = op.get();
						isleaf = (boolean) dimmember.get("isleaf");
					} else {
						ischeck = false;
						getErrorCatcher().collectMsg(row, ResManager.loadKDString("组织节点需为合并节点下的节点。", "AbstractRptAdjustDraftBasePlugin_11", "fi-bcm-formplugin", new Object[0]));
					}
				} else if(orgScopeType == 1){
					// When parseOrgScope returns 1, only non-leaf organization members are
					// accepted.
					ischeck = !isleaf;

					if (!ischeck) {
						getErrorCatcher().collectMsg(row, ResManager.loadKDString("组织节点需为非明细节点", "AbstractRptAdjustDraftBasePlugin_12", "fi-bcm-formplugin", new Object[0]));
					}
				}
			}
		} else if ("bcm_processmembertree".equals(entitysign)) {
			String opentype = (String) getFormCustomParam("opentype");
			AdjustTypeEnum type = AdjustTypeEnum.getAdjustTypeByVal(opentype);
			// The process member must belong to the adjust type given by the opentype parameter.
			// For RPT it is further narrowed by the row's only-detail flag, and a null flag leaves
			// the member accepted.
			if (type.getNumbers().contains(number)) {
				if (type == AdjustTypeEnum.RPT) {
					// 报表录入按是否仅明细限制可录入的过程成员
					Boolean onlyirpt = ifProcessOnlyIRpt(row);
					if (onlyirpt != null) {
						if ((onlyirpt && AdjustTypeEnum.RPTLEAF.getNumbers().contains(number))
								|| (!onlyirpt && AdjustTypeEnum.RPTNOLEAF.getNumbers().contains(number))) {
							ischeck = true;
						} else {
							ischeck = false;
						}
					}
				}
			} else {
				ischeck = false;
			}
		} else if(entitysign.equals("bcm_currencymembertree")){
			// A currency must be a leaf other than DC or EC. No message is collected when this
			// check fails.
			ischeck = isleaf && !number.equalsIgnoreCase("DC") && !number.equalsIgnoreCase("EC");
		} else if(entitysign.equals("bcm_accountmembertree")){
			// 科目需为明细成员
			if(!isleaf){
				ischeck = false;
				getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%s 维度请选择明细成员。", "AbstractRptAdjustDraftBasePlugin_13", "fi-bcm-formplugin", new Object[0]), dimNumber));
			}
			// These account checks set the flag without returning, so one row can report several
			// problems at once.
			if(DrCRDirectEnum.NONE.getOIndex().equals(dimmember.get("drcrdirect"))){
				ischeck = false;
				getErrorCatcher().collectMsg(row, AdjustCheckDimMemValidator.acctDirectTextmessage());
			}
			if ("1".equals(dimmember.get("storagetype"))) {
				ischeck = false;
				getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%s是标签类成员，不可编辑当前借贷方单元格。", "AbstractRptAdjustDraftBasePlugin_14", "fi-bcm-formplugin", new Object[0]), dimmember == null ? "" : dimmember.get("number")));
			}
			if(DataTypeEnum.TXT.index.equals(dimmember.get("datatype")) || DataTypeEnum.DATETP.index.equals(dimmember.get("datatype")) || DataTypeEnum.ENUMTP.index.equals(dimmember.get("datatype"))){
				ischeck = false;
				getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%1$s是%2$s成员，不可生成数据。", "AbstractRptAdjustDraftBasePlugin_15", "fi-bcm-formplugin", new Object[0]), dimmember == null ? "" : dimmember.get("number"),DataTypeEnum.getDataTypeEnumByIndex(dimmember.get("datatype").toString()).getName()));
			}
		} else if ("bcm_mergenode".equals(entitysign)) {

			if (dimmember.get(DimTypesEnum.CURRENCY.getNumber()) == null || dimmember.get("parent") == null) {
				getErrorCatcher().collectMsg(row, ResManager.loadKDString("组织成员的EC或PC无法解析。", "AbstractRptAdjustDraftBasePlugin_10", "fi-bcm-formplugin", new Object[0]));
				ischeck = false;
			}
			// 父级组织需为非明细成员
			if (isleaf) {
				ischeck = false;
				getErrorCatcher().collectMsg(row, ResManager.loadKDString("父级组织维度请选择非明细成员。", "AbstractRptAdjustDraftBasePlugin_16", "fi-bcm-formplugin", new Object[0]));
			}
		} else {
			if(!isleaf) {
				ischeck = false;
				getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%s 维度请选择明细成员。", "AbstractRptAdjustDraftBasePlugin_13", "fi-bcm-formplugin", new Object[0]), dimNumber));

			}
		}
		// Any failed check yields null. The caller relies on the messages already collected for
		// that row.
		return ischeck ? dimmember : null;

	}

	/**
	 * 校验成员的存储类型不是标签类（未找到成员时视为通过）
	 */
	private boolean checkDimMemberStoragetype(String dimNumber, String number) {
		String modelNum = MemberReader.findModelNumberById(getAdjustModel().getModelId());
		IDNumberTreeNode tree = MemberReader.findMemberByNumber(modelNum, dimNumber, number);
		// A member missing from the cache counts as not a label, so it passes.
		return IDNumberTreeNode.NotFoundTreeNode.equals(tree) || !StorageTypeEnum.LABEL.equals(tree.getStorageType());
	}

	/**
	 * 检查科目有效性，校验科目对应维度可选成员范围
	 */
	private boolean checkAccountDimVal(int row, String dimNumber, String memeberNum) {
		Set<String> dimValList = getAccountDimValMapWithRowIndex(row, dimNumber);
		return (dimValList.isEmpty()) || dimValList.contains(memeberNum);
	}

	protected void handleUpdateNoDimensionValueEvent(Cell cell, String entitysign) {
		if(cell == null) {
			return;
		}
		// A null value, groupnum and dseq are always cleared, whatever was entered.
		if(cell.getValue() == null || "groupnum".equals(entitysign) || "dseq".equals(entitysign)) {
			getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), null);
			return;
		}
		Map<String, Integer> indexmap = createOrGetIndexMap();
		String input = cell.getValue().toString();
		if ("description".equals(entitysign)) {
			Cell entryRowTypeCell = getEffectiveSheet().getCell(cell.getRow(), indexmap.get("entryrowtype"));
			// Both the rate-difference and conversion-difference descriptions mark the row's entry
			// row type as "2".
			if (getRateDiffText().equals(input.trim())) {
				getAdjustSheetHandler().setCellValue(entryRowTypeCell.getRow(), entryRowTypeCell.getCol(), "2");
			} else if (getConvertDiffText().equals(input.trim())) {
				getAdjustSheetHandler().setCellValue(entryRowTypeCell.getRow(), entryRowTypeCell.getCol(), "2");
			}
			getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), input);
		}else if(entitysign.startsWith("credit")|| entitysign.startsWith("debit")|| entitysign.startsWith("summoney")||
						entitysign.startsWith("rate")||entitysign.startsWith("cvtbeforecredit") || entitysign.startsWith("cvtbeforedebit") || entitysign.startsWith("cvtbeforesummoney")){
			boolean isValidity = true;
			// 金额类型单元格
			if(cell.getValue()==null) {
				isValidity = false;
			}else {
				// A value that cannot be converted clears the cell and shows a tip. A valid value
				// is stored as a BigDecimal before the currency scale is applied.
				BigDecimal bic = InvestUtils.convertToBigDecimal(cell.getValue());

				if (bic != null) {
					getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), bic);
					handleCurrencyScale(cell);
				} else {
					isValidity = false;
					getView().showTipNotification(ResManager.loadKDString("请填入合法的数值。", "AbstractRptAdjustDraftBasePlugin_17", "fi-bcm-formplugin", new Object[0]));
				}
			}
			if(!isValidity){
				getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), null);
			}
		} else if ("entryrowtype".equals(entitysign)) {
			// Only "1" or "2" is kept. Any other entry row type is cleared.
			if (input.equalsIgnoreCase("1") || input.equalsIgnoreCase("2")) {
			} else {
				getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), null);
			}
		} else if ("entrysource".equals(entitysign)) {
			// The entry source is overwritten, ignoring the input: 4 on a link page, 3 otherwise.
			getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), Integer.toString(isLinkPage()? 4: 3));
		} else if ("ischanged".equals(entitysign)) {
			getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), "1");
		}
	}

	private void deleteCellEntity(int row) {
		// 先清空主体维度值，清空币别维度值
		List<Map<String, Object>> cellValues = new ArrayList<>(10);
		Map<String, Integer> indexmap = createOrGetIndexMap();
		// The Entity column must exist in the index map. The Currency column is optional.
		int column = indexmap.get("Entity");
		Integer currcolumn = indexmap.get("Currency");
		Cell cell = getEffectiveSheet().getCell(row, column);
		// Each cell is reset locally and also queued, so the local sheet and the update sent in
		// one batch stay in step.
		cell.clearAllUserObject();
		cell.setMdDataDomain(false);
		cell.setValue(null);
		cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, column, null));
		if (currcolumn != null) {
			cell = getEffectiveSheet().getCell(row, currcolumn);
			cell.clearAllUserObject();
			cell.setMdDataDomain(false);
			cell.setValue(null);
			cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, currcolumn, null));
		}
		mergeInvokeUpdateValueCommands(cellValues);
	}

	/**
	 * 判断通用维度是否全部设置
	 */
	protected boolean checkIfSpreadCanBeInput(int row) {

		for (CommDimensionEntry com : getAdjustModel().getCommDimensionEntries()) {
			// Row 0 always passes. Any other row is blocked until every common dimension has a
			// member.
			if ((com.getMember() == null && row > 0)) {
				// The tip is shown at most once per dimension number for as long as the thread
				// cache holds the key.
				if (isCanAddTipNotification(com.getNumber())) {
					getView().showTipNotification(String.format("%1$s %2$s,%3$s",
							ResManager.loadKDString("请先给通用维度 ", "AbstractRptAdjustDraftBasePlugin_18", "fi-bcm-formplugin", new Object[0]),
							com.getDimension().getName(), ResManager.loadKDString(" 选择成员。", "AbstractRptAdjustDraftBasePlugin_19", "fi-bcm-formplugin", new Object[0]))
					);
				}
				return false;
			}
		}
		return true;
	}

	private boolean isCanAddTipNotification(String key) {
		// The first call for a key stores it and returns true. Later calls return false while the
		// key exists.
		if (ThreadCache.exists(key)) {
			return false;
		} else {
			ThreadCache.put(key, 1);
			return true;
		}
	}

	/**
	 * 获取某个科目在指定维度下的可选成员编码（基于全局缓存）
	 */
	protected Set<String> getAccountDimValMapWithCache(Long accId, String dimnumber) {
		Set<String> result = new HashSet<>(10);
		Map<String, Set<Long>> accountDimValMap = AccountMemberUtil.getAccountDimValMapWithGlobalCache(accId, getModelId());
		// A missing map or missing dimension entry returns an empty set, which callers treat as
		// unrestricted.
		if (accountDimValMap != null && accountDimValMap.size() > 0 && accountDimValMap.get(dimnumber) != null) {
			accountDimValMap.get(dimnumber).forEach(p -> {
				// Stored member ids are converted to member numbers so they can be compared with
				// the numbers typed in cells.
				IDNumberTreeNode memNode = MemberReader.findMemberById(getModelId(), DimensionServiceHelper.getDimMembEntityNumByDimNum(dimnumber), p);
				result.add(memNode.getNumber());
			});
		}
		return result;
	}

	/**
	 * 按行取该行科目在指定维度下的可选成员编码
	 */
	protected Set<String> getAccountDimValMapWithRowIndex(int row, String dimnumber) {
		// Row 0 and the Account dimension itself have no account restriction.
		if (row != 0 && !"Account".equalsIgnoreCase(dimnumber)) {
			Map<String, Integer> indexMap = createOrGetIndexMap();
			int accountIndex = indexMap.get("Account");
			Cell accountCell = getEffectiveSheet().getCell(row, accountIndex);
			if (accountCell.getUserObject().getMemberFromUserObject() != null && !accountCell.getUserObject().getMemberFromUserObject().isEmpty()) {
				Object membid = accountCell.getUserObject("membid");
				// An account cell with a member but no membid also yields an empty, unrestricted
				// set.
				if (membid != null) {
					return getAccountDimValMapWithCache(Long.valueOf(membid.toString()), dimnumber);
				}
			}
		}
		return new HashSet<>(2);
	}

}
