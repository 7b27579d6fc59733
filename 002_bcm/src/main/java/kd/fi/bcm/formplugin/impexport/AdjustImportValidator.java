/*
 * Validates one imported adjustment bill at a time and collects per-bill error results. A caller
 * runs start, then validatorSingleHead, validatorBaseDataToHead and validatorBaseDataToBody for
 * the bill's fields, then end. The head must be checked before the body, because the head sets the
 * merge node number that body rows are matched against. Error messages gather in errSet during a
 * bill. The results list, the failed-number list, collectMsgMap and the cached model-admin flag
 * are never reset by start, so they carry across every bill this instance validates.
 */
package kd.fi.bcm.formplugin.impexport;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.adjust.importplugin.AdjustCommonImportPlugin.AdjustBillResult;
import kd.fi.bcm.formplugin.adjust.importplugin.AdjustCommonImportPlugin.AdjustDataImpModel;
import kd.fi.bcm.formplugin.adjust.importplugin.AdjustCommonImportPlugin.AdjustImpModel;

public class AdjustImportValidator {

	/**
	 * Failed bill results, one per bill whose end call found errors; start never clears it.
	 */
	List<AdjustBillResult> results = new ArrayList<>(12);

	/**
	 * A TreeSet keeps the messages sorted and drops exact duplicates, so an identical message
	 * raised twice for a bill is shown once.
	 */
	Set<String> errSet = new TreeSet<>();

	private AdjustImpModel adjustModel;

	private BusinessTypeEnum bussnesstype;

	private boolean isMerge = false;
	private String mergeNumber;
	/**
	 * Maps entity member id to member number for the organisations whose archive status end
	 * checks.
	 */
	private Map<Long, String> orgMap = new HashMap<>();
	private Boolean isModelPerm = null;
	private SchemeContext sctx;
	private List<String> failAdjustNumberList = new ArrayList<>(10);

	/**
	 * Messages registered through addErrorMsg, keyed by data entity number and member id, and
	 * looked up by checkCollector.
	 */
	private Table<String, Long, String> collectMsgMap = HashBasedTable.create();

	public AdjustImportValidator(SchemeContext sctx) {
		super();
		this.sctx = sctx;
	}

	/**
	 * Resets the per-bill state. A missing "bussnesstype" field defaults to "1"; an unknown name
	 * leaves bussnesstype null and isMerge unchanged, and validatorSingleHead reports that case.
	 */
	public void start(AdjustImpModel adjustImpModel) {
		adjustModel = adjustImpModel;
		errSet.clear();
		bussnesstype = BusinessTypeEnum.searchByName(adjustModel.getSingleFields().getOrDefault("bussnesstype", "1").toString());
		if (bussnesstype != null) {
			isMerge = OrgRelaProcessMembPool.isRelaProcess(bussnesstype.getProcessNumber());
		}
		mergeNumber = null;
		orgMap.clear();
	}

	public void validatorSingleHead() {
		// 分录编码
		Object number = adjustModel.getSingleFields().get("number");
		if (number == null) {
			// Row numbers shown to users are 1-based, so start index 4 is reported as row 5.
			errSet.add(ResManager.loadKDString("第%s行分录编码不能为空。", "AdjustImportValidator_11", "fi-bcm-formplugin", adjustModel.getStartIndex() + 1));
		} else if (number.toString().length() > 50) {
			errSet.add(ResManager.loadKDString("第%s行分录编码不符合要求，长度超过50。", "AdjustImportValidator_1", "fi-bcm-formplugin", adjustModel.getStartIndex() + 1));
		}
		// 分录名称
		Object name = adjustModel.getSingleFields().get("name");
		if (name == null) {
			errSet.add(ResManager.loadKDString("第%s行分录名称不能为空。", "AdjustImportValidator_12", "fi-bcm-formplugin", adjustModel.getStartIndex() + 1));
		} else if (name.toString().length() > 255) {
			errSet.add(ResManager.loadKDString("第%s行分录名称不符合要求，长度超过255。", "AdjustImportValidator_2", "fi-bcm-formplugin", adjustModel.getStartIndex() + 1));
		}

		// 业务类型
		if (bussnesstype == null) {
			errSet.add(ResManager.loadKDString("第%s行业务类型不合法。", "AdjustImportValidator_3", "fi-bcm-formplugin", adjustModel.getStartIndex() + 1));
		}

		adjustModel.getAdjustDataImpModels().stream().forEach(e -> {
			checkNumeric("cvtbeforedebit", e);
			checkNumeric("cvtbeforecredit", e);
			checkNumeric("cvtbeforesummoney", e);
			checkNumeric("rate_imp", e);
			checkNumeric("debit_imp", e);
			checkNumeric("credit_imp", e);
			checkNumeric("summoney", e);
		});
	}

	/**
	 * Only String values are parsed. A missing key defaults to 0L and non-string values pass.
	 * "12.5" passes, while "12,5" makes BigDecimal throw and records an error.
	 */
	private boolean checkNumeric(String fieldKey, AdjustDataImpModel adjustDataImpModel) {
		Object val = adjustDataImpModel.getSingleFields().getOrDefault(fieldKey, 0L);
		if (val instanceof String) {
			try {
				new BigDecimal(val.toString());
			} catch (Exception e) {
				errSet.add(String.format(ResManager.loadKDString("第%1$d行%2$s列的%3$s值不能转换成数值。", "AdjustImportValidator_4", "fi-bcm-formplugin"),
						adjustDataImpModel.getIndex() + 1, fieldKey, val));
				return false;
			}
		}
		return true;
	}

	/**
	 * Computed once per instance and then reused for every later bill.
	 */
	private boolean isModelManage() {
		if (isModelPerm == null) {
			// 当前模型是否管理员
			isModelPerm = MemberPermHelper.getLimitedModelListByUser().contains(sctx.getModel());
		}
		return isModelPerm;
	}

	/**
	 * Model administrators pass every check. Other users get the write-permission id set from
	 * ThreadCache, so repeated lookups for the same key in one thread reuse the first result.
	 */
	public boolean checkDimPerm(String entitynumber, Long dimId, Long id) {
		if (!isModelManage()) {
			Set<Long> job2PermSet = (Set<Long>) ThreadCache.get("dim_import" + entitynumber + "_" + id, () -> MemberPermHelper.getWritePermissionIds(entitynumber, dimId, sctx.getModel()));
			return job2PermSet.contains(id);
		} else {
			return true;
		}
	}

	/**
	 * Reports an error when addErrorMsg stored a message whose row key equals this value's data
	 * entity number and whose member id equals this value's id.
	 */
	private boolean checkCollector(int rowIndex, String key, DynaEntityObject value) {
		String msg = collectMsgMap.get(value.getDataEntityNumber(), value.getId());
		if (msg != null) {
			errSet.add(String.format(ResManager.loadKDString("第%1$d行%2$s列的%3$s值%4$s", "AdjustImportValidator_5", "fi-bcm-formplugin"), rowIndex + 1, key, value.getNumber(), msg));
			return false;
		}
		return true;
	}

	public void validatorBaseDataToHead(String key, DynaEntityObject value) {
		// A zero id with a non-empty number means the number did not resolve. A zero id with an
		// empty number falls through to the collector and permission checks.
		if (value.getId() == 0 && StringUtils.isNotEmpty(value.getNumber())) {
			// 有编码而无ID对象，代表为空或不存在
			isNullData(adjustModel.getStartIndex(), key, value.getNumber());
		} else {
			if (!checkCollector(adjustModel.getStartIndex(), key, value)) {
				return;
			}
			if (isModelManage() == false) {
				if ("templatecatalog".equals(key)) {
					// Template catalogs need class write permission; a failure returns before the
					// dimension check and before any merge node is recorded.
					if (!AdjustmentServiceHelper.hasPermClassWriteTCache("bcm_templatecatalog", sctx.getModel() + "", value.getId())) {
						notPermData(adjustModel.getStartIndex(), key, value.getNumber());
						return;
					}
				}
				DynamicObject dim = (DynamicObject) value.get("dimension");
				if (dim != null) {
					if (checkDimPerm(dim.getString("membermodel"), dim.getLong("id"), value.getId()) == false) {
						notPermData(adjustModel.getStartIndex(), key, value.getNumber());
					}
				}
			}

			// The head entity becomes the merge node even when the dimension permission check
			// above failed, because that branch does not return.
			if (value.getDataEntityNumber().equals("bcm_entitymembertree")) {
				mergeNumber = value.getNumber();
				if (isMerge && value.getId() != 0) {
					orgMap.put(value.getId(), mergeNumber);
				}
			}
		}
	}

	private void isNullData(int row, String colkey, String number) {
		errSet.add(String.format(ResManager.loadKDString("第%1$d行%2$s列的%3$s值未填写或不存在。", "AdjustImportValidator_6", "fi-bcm-formplugin"), row + 1, colkey, number));
	}

	private void notPermData(int row, String colkey, String number) {
		errSet.add(String.format(ResManager.loadKDString("第%1$d行%2$s列的%3$s%4$s，请检查权限问题。", "AdjustImportValidator_7", "fi-bcm-formplugin"), row + 1, colkey, number,
				ResManager.loadKDString("无权或只读", "AdjustImportValidator_0", "fi-bcm-formplugin")));
	}

	public void validatorBaseDataToBody(AdjustDataImpModel adjustDataImpModel, String key, ImpBaseDataModel value) {
		// In merge processes each body row's olaporg must be "mergeNumber_child". A child that
		// differs from the row's own entity must exist in the model and be writable.
		if (value.getDataEntityNumber().equals("bcm_entitymembertree") && isMerge) {
			if (mergeNumber != null) {
				String olapOrg = (String) adjustDataImpModel.getSingleFields().get("olaporg");
				if (olapOrg != null) {
					// For example, merge node "A" and olaporg "A_B" give contribution org "B";
					// olaporg "A_", shorter, or not starting with "A_" gives null and an error.
					String prefix = mergeNumber + '_';
					String childorg = olapOrg.length() > prefix.length() && olapOrg.startsWith(prefix) ? olapOrg.substring(prefix.length()) : null;
					if (StringUtils.isEmpty(childorg)) {
						errSet.add(String.format(ResManager.loadKDString("第%1$d行%2$s列入库组织编码%3$s与合并节点%4$s无法匹配，请检查。", "AdjustImportValidator_8", "fi-bcm-formplugin"),
								adjustDataImpModel.getIndex() + 1, key, olapOrg, mergeNumber));
					} else if (!StringUtils.equals(childorg, value.getNumber())) {
						IDNumberTreeNode childNode = MemberReader.findEntityMemberByNum(sctx.getModelNumber(), childorg);
						if (childNode == IDNumberTreeNode.NotFoundTreeNode) {
							errSet.add(String.format(ResManager.loadKDString("第%1$d行%2$s列入库组织编码%3$s的贡献组织%4$s为无效组织，请检查。", "AdjustImportValidator_12", "fi-bcm-formplugin"),
									adjustDataImpModel.getIndex() + 1, key, olapOrg, childorg));
						} else if (checkDimPerm("bcm_entitymembertree", childNode.getDimId(), childNode.getId()) == false) {
							notPermData(adjustDataImpModel.getIndex(), "olaporg", childorg);
						}
					}
				}
			}
		}

		// Unlike the head, any zero id here is reported, even when the number is empty.
		if (value.getId() == 0) {
			// 无ID对象，代表为空或不存在
			isNullData(adjustDataImpModel.getIndex(), key, value.getNumber());
		} else {
			if (!checkCollector(adjustDataImpModel.getIndex(), key, value)) {
				return;
			}
			DynamicObject dim = (DynamicObject) value.get("dimension");
			if (dim != null) {
				if (checkDimPerm(dim.getString("membermodel"), dim.getLong("id"), value.getId()) == false) {
					notPermData(adjustDataImpModel.getIndex(), key, value.getNumber());
				}
				// Outside merge processes every writable or unwritable body entity with a
				// dimension is collected for the archive check; in merge processes only the head
				// entity is.
				if (!isMerge && value.getDataEntityNumber().equals("bcm_entitymembertree")) {
					orgMap.put(value.getId(), value.getNumber());
				}
			}
		}
	}

	public void end() {
		// A merge process needs an entity in the head; without one the bill fails here.
		if (isMerge && mergeNumber == null) {
			isNullData(adjustModel.getStartIndex(), "entity", "");
		}
		// The archive lookup runs only when no other error was found, so an archived organisation
		// is reported only for bills that are otherwise valid.
		if (errSet.isEmpty()) {
			if (!orgMap.isEmpty()) {
				// 检查录入组织是否已归档
				Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(//
						sctx.getModel(), orgMap.keySet(), adjustModel.getBasedatas().get("scenario").getId(),
						adjustModel.getBasedatas().get("year").getId(), adjustModel.getBasedatas().get("period").getId());
				Set<String> isArchiveSet = new HashSet<>(mcStatusMap.size());
				mcStatusMap.forEach((orgid, mc) -> {
					if (mc.getArchive().isArchive()) {
						// Member numbers come from orgMap, so the message lists numbers rather
						// than ids.
						isArchiveSet.add(orgMap.get(orgid));
					}
				});
				if (isArchiveSet.size() > 0) {
					errSet.add(String.format("%1$s%2$s", isArchiveSet.toString(), ResManager.loadKDString("组织在智能合并中已归档。", "AdjustImportValidator_9", "fi-bcm-formplugin")));
				}
			}
		}

		if (!errSet.isEmpty()) {
			// The first line names the bill, and each error follows on its own indented line.
			StringJoiner sj = new StringJoiner("\r\n \t ");
			sj.add(String.format(ResManager.loadKDString("开始导入的分录%s的存在如下异常：", "AdjustImportValidator_9", "fi-bcm-formplugin"), adjustModel.getNumber()));
			errSet.forEach(e -> sj.add(e));
			results.add(addErrorResult(adjustModel, sj.toString()));
			// Recorded so removeFailAdjust can drop this bill before the valid ones are saved.
			failAdjustNumberList.add(adjustModel.getNumber());
		}

	}

	/**
	 * The result carries the bill number, its data index and its raw data, and is marked as
	 * failed.
	 */
	private AdjustBillResult addErrorResult(AdjustImpModel adjustImpModel, String msg) {
		AdjustBillResult result = new AdjustBillResult();
		result.setNumber(adjustImpModel.getNumber());
		result.setIndex(adjustImpModel.getDindex());
		result.setMessage(msg);
		result.setSucess(false);
		result.setData(adjustImpModel.getData());
		return result;
	}

	public List<AdjustBillResult> getFailBillResults() {
		return results;
	}

	public boolean isMerge() {
		return isMerge;
	}

	/**
	 * The key is matched against the data entity number in checkCollector, so callers must pass
	 * that number as rowKey.
	 */
	public void addErrorMsg(String rowKey, Long memberId, String msg) {
		collectMsgMap.put(rowKey, memberId, msg);
	}

	/**
	 * Removes every bill that failed in any earlier end call from the caller's map. Numbers not in
	 * the map are ignored.
	 */
	public void removeFailAdjust(Map<String, AdjustImpModel> num2AdjustModels) {
		failAdjustNumberList.forEach(e -> {
			AdjustImpModel model = num2AdjustModels.remove(e);
		});
	}
}
