package kd.fi.bcm.formplugin.adjust.report;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustCheckStatusEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;

public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin
		implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle {

	/**
	 * Returns true only when every amount, rate and pre-conversion cell of the row is null. Once a
	 * check fails, isCheck stays false, because every later test also requires isCheck. An empty
	 * string is not null, so it counts as a value.
	 */
	protected boolean isEmpty4Value(int rowIndex) {
		Boolean isCheck = true;
		Sheet effectiveSheet = getEffectiveSheet();
		Map<String, Integer> indexmap = createOrGetIndexMap();
		int indexDebit = indexmap.get("debit");
		int indexCredit = indexmap.get("credit");
		int indexSummoney = indexmap.get("summoney");
		int indexRate = indexmap.get("rate");
		int indexbeforeDebit = indexmap.get("cvtbeforedebit");
		int indexbeforeCredit = indexmap.get("cvtbeforecredit");
		int indexbeforeSummoney = indexmap.get("cvtbeforesummoney");
		Cell debit = effectiveSheet.getCell(rowIndex, indexDebit);
		Cell credit = effectiveSheet.getCell(rowIndex, indexCredit);
		Cell summeryCell = effectiveSheet.getCell(rowIndex, indexSummoney);
		Cell rateCell = effectiveSheet.getCell(rowIndex, indexRate);

		Cell beforeDebitCell = effectiveSheet.getCell(rowIndex, indexbeforeDebit);
		Cell beforeCreditCell = effectiveSheet.getCell(rowIndex, indexbeforeCredit);
		Cell beforeSummoneyCell = effectiveSheet.getCell(rowIndex, indexbeforeSummoney);

		if (isCheck && beforeDebitCell.getValue() == null && beforeCreditCell.getValue() == null
				&& beforeSummoneyCell.getValue() == null && debit.getValue() == null && credit.getValue() == null
				&& summeryCell.getValue() == null && rateCell.getValue() == null) {
			isCheck = true;
		} else {
			isCheck = false;
		}
		// Currency columns are looked up only when their summoney_ key exists. From then on
		// credit_, debit_ and rate_ for the same currency must also be in the index map, or
		// unboxing the missing index throws.
		if (isMultiCurrencySave()) {
			List<DimMember> multipleCurrency = getMultipleCurrency(false);
			for (DimMember dimMember : multipleCurrency) {
				String key = "summoney_" + dimMember.getNumber();
				if (!indexmap.containsKey(key)) {
					continue;
				}
				int colIndex = indexmap.get("summoney_" + dimMember.getNumber());
				Cell debit4MulCur = effectiveSheet.getCell(rowIndex, colIndex);
				colIndex = indexmap.get("credit_" + dimMember.getNumber());
				Cell credit4MulCur = effectiveSheet.getCell(rowIndex, colIndex);
				colIndex = indexmap.get("debit_" + dimMember.getNumber());
				Cell summeryCell4MulCur = effectiveSheet.getCell(rowIndex, colIndex);
				colIndex = indexmap.get("rate_" + dimMember.getNumber());
				Cell rateCell4MulCur = effectiveSheet.getCell(rowIndex, colIndex);
				if (isCheck && credit4MulCur.getValue() == null
						&& debit4MulCur.getValue() == null && summeryCell4MulCur.getValue() == null
						&& rateCell4MulCur.getValue() == null && beforeDebitCell.getValue() == null
						&& beforeCreditCell.getValue() == null && beforeSummoneyCell.getValue() == null
						&& debit.getValue() == null && credit.getValue() == null && summeryCell.getValue() == null
						&& rateCell.getValue() == null) {
					isCheck = true;
				} else {
					isCheck = false;
				}
			}
		}
		return isCheck;
	}

	public void actionTempSave(String spreadJson) {
		AdjustModel model = getAdjustModel();
		// An id of 0 marks a new adjustment. An id is assigned before any row is built so that
		// every data row can reference it.
		if (model.getId() == 0L) {
			model.setId(GlobalIdUtil.genGlobalLongId());
		}
		long adjustid = model.getId();

		DynamicObject datetmp = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
		model.setModelId(((DynamicObject) this.getModel().getValue("model")).getLong("id"));
		datetmp.set("model", model.getModelId());
		datetmp.set("adjust", adjustid);
		String opentype = (String) this.getFormCustomParam("opentype");
		AdjustTypeEnum type = AdjustTypeEnum.getAdjustTypeByVal(opentype);
		for (CommDimensionEntry com : model.getCommDimensionEntries()) {
			// A common dimension without a member stops the save before anything is written. The
			// message asks for the merge node only when the entity is empty on a non-RPT
			// adjustment.
			if (com.getMember() == null) {
				if (getModel().getValue("entity") == null && type != AdjustTypeEnum.RPT) {
					getErrorCatcher().collectMsg(-1, ResManager.loadKDString("请选择合并节点", "AbstractRptAdjustDraftBasePlugin_60", "fi-bcm-formplugin", new Object[0]));
				} else {
					getErrorCatcher().collectMsg(-1, String.format("%1$s%2$s%3$s", ResManager.loadKDString("请选择", "AbstractRptAdjustDraftBasePlugin_61", "fi-bcm-formplugin", new Object[0]), com.getDimension().getName(), ResManager.loadKDString("成员", "AbstractRptAdjustDraftBasePlugin_62", "fi-bcm-formplugin", new Object[0])));
				}
				afterCollectError();
				return;
			}
			if (com.getDimension().getNumber().equals(DimTypesEnum.YEAR.getNumber())) {
				model.setYearId(com.getMember().getId());
				datetmp.set("year", model.getYearId());
			} else if (com.getDimension().getNumber().equals(DimTypesEnum.PERIOD.getNumber())) {
				model.setPeriodId(com.getMember().getId());
				datetmp.set("period", model.getPeriodId());
			} else if (com.getDimension().getNumber().equals(DimTypesEnum.SCENARIO.getNumber())) {
				model.setScenarioId(com.getMember().getId());
				datetmp.set("scenario", model.getScenarioId());
			} else if (com.getDimension().getNumber().equals(DimTypesEnum.AUDITTRIAL.getNumber())) {
				model.setAudittrail(com.getMember().getId());
				datetmp.set("audittrail", model.getAudittrail());
			}else if (com.getDimension().getNumber().equals(DimTypesEnum.PROCESS.getNumber())) {
				// The process is kept as a member number on the model but as a member id on the
				// data row.
				model.setProcess(com.getMember().getNumber());
				datetmp.set("process", com.getMember().getId());
			} else if (com.getDimension().getNumber().equals(DimTypesEnum.ENTITY.getNumber()) ) {
				// Field names are the lower-cased dimension numbers. Locale.ENGLISH keeps the case
				// mapping independent of the server locale.
				datetmp.set(com.getDimension().getNumber().toLowerCase(Locale.ENGLISH), com.getMember().getId());
			} else {
				if(com.getDimension().getMemberEntityNumber().equals("bcm_userdefinedmembertree")) {
					String field = getFiledNameByNumber(model.getModelId(),com.getDimension().getNumber());
					datetmp.set(field,com.getMember().getId());
				}
				else {
					datetmp.set(com.getDimension().getNumber().toLowerCase(Locale.ENGLISH), com.getMember().getId());
				}
			}
		}
		// These form values are dereferenced with toString and must be non-null. balancetype and
		// journaltype must also parse as integers.
		model.setNumber(getModel().getValue("number").toString());
		model.setName(getModel().getValue("name").toString());
		model.setBalancetype(Integer.parseInt(getModel().getValue("balancetype").toString()));
		model.setJournaltype(Integer.parseInt(getModel().getValue("journaltype").toString()));
		model.setInputMode(getModel().getValue("inputmode").toString());
		model.setDescription(getModel().getValue("description").toString());
		model.setStatus(RptAdjustStatusEnum.TEMPSAVE.status());
		model.setCheckStatus(RptAdjustCheckStatusEnum.NOTCHECKED.getStatus());
		model.setIsContinuous("");
		model.setBussnesstype(getModel().getValue("bussnesstype").toString());
		model.setUpdatecycle(getModel().getValue("updatecycle").toString());
		model.setEntrySource((String) getModel().getValue("entrysource"));
		// The old entries are deleted below, so entry ids are reset to 0 and the entries are saved
		// as new rows.
		model.getSpreadDimensionEntries().forEach(p -> p.setId(0));
		model.getCommDimensionEntries().forEach(p -> p.setId(0));
		model.setMultiplecurrency("0");
		if (!isLinkPage()) {
			model.setData(getSpreadModelSerial());
			model.setSpreadJson(spreadJson);
		}

		// The model is cached before the rows are collected, because row collection reads
		// getAdjustModel().
		cacheAdjustModel(model);

		List<DynamicObject> datalist = getData2SaveNoCheck(datetmp);
		
		DynamicObject t = model.genDynamicObject();
		
		// The stored header is loaded before it is deleted. Fields the form does not edit, such as
		// continuity, extend, source type and share entries, are then carried over to the new
		// header.
		boolean isExist = QueryServiceHelper.exists("bcm_rptadjust", adjustid);
		DynamicObject adjust = isExist ? BusinessDataServiceHelper.loadSingle(adjustid, "bcm_rptadjust") : null;


		try (TXHandle tx = TX.required()) {
			try {

				if (adjust != null) {
					t.set("iscontinuous", adjust.get("iscontinuous"));
					t.set("extend", adjust.get("extend"));
					t.set("extendfrom", adjust.get("extendfrom"));
					t.set("sourcetype", adjust.get("sourcetype"));
					t.set("entrysource", adjust.get("entrysource"));
					t.set("allshareorg", adjust.get("allshareorg"));
					t.set("linkagelinksource", adjust.getLong("linkagelinksource"));
					DynamicObjectCollection shareEntry = adjust.getDynamicObjectCollection("shareentry");
					DynamicObjectCollection newEntry = t.getDynamicObjectCollection("shareentry");
					shareEntry.forEach(s -> {
						DynamicObject addNew = newEntry.addNew();
						addNew.set("shareorg", s.get("shareorg.id"));
						addNew.set("shareadjust", s.get("shareadjust.id"));
					});
				}
				t.set("templatecatalog", getModel().getValue("templatecatalog_id"));

				QFBuilder qf = new QFBuilder();
				qf.add("model", "=", model.getModelId());
				qf.add("adjust", "=", adjustid);
				
				// Each page deletes only its own entry sources: the link page deletes 2, 4 and 6,
				// the other page deletes 1, 3, 5 and 7. Rows written by the other page survive
				// this save.
				if(isLinkPage()) {
					t.set("sourcetype", ElimRptAdjSourceTypeEnum.LINK.getValue());
					qf.add("entrysource", "in", new String[]{"2","4","6"});
				}
				else {
					// The manual source type is applied only when no source type was carried over
					// from the stored header.
					if (t.get("sourcetype") == null) {
						t.set("sourcetype", ElimRptAdjSourceTypeEnum.MANUAL.getValue());
					}
					qf.add("entrysource", "in", new String[]{"1","3","5","7"});
				}

				// 删除原来数据
				DeleteServiceHelper.delete(t.getDataEntityType(), new Object[] {adjustid});
				DeleteServiceHelper.delete("bcm_rptadjustdata", qf.toArray());

				setModifyStatus(false);
				// 保存单据头信息
				SaveServiceHelper.save(t.getDataEntityType(), new DynamicObject[] {t});
				// The permission class is set after the header save because savePermClassAndLog
				// reads it from the "permission" field of the saved object.
				t.set("permission", getModel().getValue("permclass"));
				PermClassEntityHelper.savePermClassAndLog(t, Long.valueOf(this.getModelId()), getBizAppId(), DataPermLogMultiLangEnum.PermCLASS_RPT_ADJUST, "permission");

				// 保存单据体信息
				if (datalist != null && datalist.size() > 0) {

					SaveServiceHelper.save(datetmp.getDataEntityType(), datalist.toArray());

				}
				this.removeCache("showNumber");

			} catch (Exception e) {
				tx.markRollback();
				throw new KDBizException(ThrowableHelper.toString(e));
			}
		}
		setModifyStatus(false);
		getView().showSuccessNotification(
				ResManager.loadKDString("暂存成功。", "AbstractRptAdjustDraftBasePlugin_63",
						"fi-bcm-formplugin", new Object[0]));

	}

	private List<DynamicObject> getData2SaveNoCheck(DynamicObject datetmp) {
		Map<String, Integer> indexmap = createOrGetIndexMap();
		int indexSeq = indexmap.get("dseq").intValue();
		int indexEntryRowType = indexmap.get("entryrowtype").intValue();
		int indexEntrySource = indexmap.get("entrysource").intValue();

		List<DynamicObject> datalist = new ArrayList<DynamicObject>();
		Sheet effectiveSheet = getEffectiveSheet();
		int maxRow = effectiveSheet.getMaxRowCount();
		AdjustModel model = getAdjustModel();
		// Row 0 is never read. The loop runs from 1 through maxRow inclusive.
		for (int row = 1; row <= maxRow; row++) {
			if (isEmptyRow(row) || isSeparateRow(effectiveSheet, row)) {
				continue;
			}
			// A null entry source or row type is treated as "0".
			String entrySource = effectiveSheet.getCell(row, indexEntrySource).getValue() == null ? "0"
					: effectiveSheet.getCell(row, indexEntrySource).getValue().toString();
			String entryRowType = effectiveSheet.getCell(row, indexEntryRowType).getValue() == null ? "0"
					: effectiveSheet.getCell(row, indexEntryRowType).getValue().toString();

			// 关联底稿调整的非数据分区行不保存
			if (isLinkPage() && effectiveSheet.getCell(row, indexSeq).getValue() != null
					&& !effectiveSheet.getCell(row, indexSeq).getValue().toString().contains("-")) {
				// On the link page, a row whose dseq has no "-" is kept only if its row type is
				// "2" and its source is "4". Rows with a null dseq are kept.
				if (!"2".equals(entryRowType) || !"4".equals(entrySource)) {
					continue;
				}
			}

			Cell cell = null;
			DynamicObject newDy = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");

			copyDyObject(datetmp, newDy);

			boolean isUse = true;
			for (SpreadDimensionEntry sp : getAdjustModel().getSpreadDimensionEntries()) {
				String sign = sp.getDimension().getMemberEntityNumber();
				int col = indexmap.get(sp.getDimension().getNumber()).intValue();
				cell = effectiveSheet.getCell(row, col);
				// A dimension cell containing "=" or "--" drops the whole row from the save.
				if (cell.getValue() != null && !StringUtils.isEmpty(cell.getValue().toString())
						&& (cell.getValue().toString().contains("=") || cell.getValue().toString().contains("--"))) {
					isUse = false;
					break;
				}
				// A dimension column with no member keeps the header value copied from datetmp.
				if (cell.getMemberFromUserObject() == null) {
					continue;
				}
				IDimMember mem = (IDimMember) cell.getMemberFromUserObject().get(0);
				Long memId = (Long) cell.getUserObject("membid");
				if ("bcm_userdefinedmembertree".equals(sign)) {
					newDy.set(sp.getDimension().getFieldmapped(), memId);
				} else if ("bcm_entitymembertree".equals(sign)) {
					newDy.set(mem.getDimension().getNumber().toLowerCase(Locale.ENGLISH), memId);
					// The merge node comes from its own column when that column exists, otherwise
					// from the model's merge id.
					Integer mergeNode = indexmap.get("bcm_mergenode");
					if(mergeNode!=null) {
						Cell mergeCell = getEffectiveSheet().getCell(row, mergeNode);
						newDy.set("merge", mergeCell.getUserObject("membid"));
					}else {
						newDy.set("merge", getAdjustModel().getMergeId());
					}
					
				} else {
					newDy.set(mem.getDimension().getNumber().toLowerCase(Locale.ENGLISH), memId);
				}
				if (("bcm_processmembertree").equals(sign)) {
					if (StringUtils.isEmpty(model.getProcess())) {
						model.setProcess(mem.getNumber());
					} else {
						// Process numbers are collected as a ";"-joined list, e.g. "P1" then "P2"
						// gives "P1;P2". The test is a substring match, so "P1" is not added once
						// "P10" is present.
						if (!model.getProcess().contains(mem.getNumber()))
							model.setProcess(model.getProcess() + ";" + mem.getNumber());
					}
				}

			}
			if (isUse) {
				
				Map<String, Object> defaultCurrMap = getDefaultCurrByRowIndex(row);
				String currid = (String) resloveRowCurrency(row, defaultCurrMap.get("number").toString()).p1;
				// The currency resolved for the row wins. The row's default currency id is used
				// only when the resolved id is empty.
				newDy.set(DimTypesEnum.CURRENCY.getNumber().toLowerCase(Locale.ENGLISH),
						StringUtils.isEmpty(currid) ? defaultCurrMap.get("id") : currid);
				
				newDy.set("isdefaultcurrency", "1");// 按币原录默认币
				cell = effectiveSheet.getCell(row, indexmap.get("cvtbeforedebit").intValue());
				// Empty amount cells are stored as 0.
				newDy.set("cvtbeforedebit", cell.getValue() == null ? 0 : cell.getValue());
				cell = effectiveSheet.getCell(row, indexmap.get("cvtbeforecredit").intValue());
				newDy.set("cvtbeforecredit", cell.getValue() == null ? 0 : cell.getValue());
				cell = effectiveSheet.getCell(row, indexmap.get("cvtbeforesummoney").intValue());
				newDy.set("cvtbeforesummoney", cell.getValue() == null ? 0 : cell.getValue());
				dealDefaultCurrencyAmountAndRate(indexmap, effectiveSheet, newDy, row);
				cell = effectiveSheet.getCell(row, indexmap.get("dseq").intValue());
				newDy.set("dseq", cell.getValue());
				cell = effectiveSheet.getCell(row, indexmap.get("description").intValue());
				newDy.set("description", cell.getValue());
				cell = effectiveSheet.getCell(row, indexmap.get("groupnum").intValue());
				newDy.set("groupnum", cell.getValue());
				cell = effectiveSheet.getCell(row, indexmap.get("entrysource").intValue());
				// A missing entry source becomes 4 on the link page and 3 otherwise. Both values
				// fall inside that page's delete filter, so the next temp save replaces these
				// rows.
				newDy.set("entrysource", cell.getValue() == null ? (isLinkPage() ? 4 : 3) : cell.getValue());
				cell = effectiveSheet.getCell(row, indexmap.get("entryrowtype").intValue());
				newDy.set("entryrowtype", cell.getValue() == null ? null : cell.getValue());
				cell = effectiveSheet.getCell(row, indexmap.get("ischanged").intValue());
				newDy.set("ischanged", cell.getValue() == null ? "0" :  cell.getValue());
				cell = effectiveSheet.getCell(row, indexmap.get("linksource").intValue());
				newDy.set("linksource", cell.getValue() == null ? Long.valueOf(0) : cell.getValue());
				AdjustOperationHelper.fillAdjustDataOfOlapOrg(
						MemberReader.findModelNumberById(model.getModelId()), adjust.getProcess(), newDy);
				datalist.add(newDy);
			}
		}
		return datalist;
	}

	public void setVisible() {
	}

}
