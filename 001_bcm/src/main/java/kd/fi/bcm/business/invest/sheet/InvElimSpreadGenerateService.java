/*
 * Builds investment elimination adjustments from stored spreadsheet sheets instead of from formula
 * calculation. The base class's generate() drives the run. buildInvElimTemplateModel loads each
 * sheet's spread JSON, its template, the account cell layout and the template entries for the
 * active processes. It attaches the JSON, layout and orientation to each template model as
 * properties. calculateExpression reads those properties through collectInvElimValueBySheet and
 * turns every entry and relation pair into a rounded CalcLine in calcPool. deleteOldData removes
 * earlier audited sheet-sourced adjustments, and genInvElimHeadDyna tags new heads with the
 * template they came from.
 */
package kd.fi.bcm.business.invest.sheet;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.invest.elimination.AbstractInvElimGenerateService;
import kd.fi.bcm.business.invest.elimination.model.CalcLine;
import kd.fi.bcm.business.invest.elimination.model.InvElimTemplateEntry;
import kd.fi.bcm.business.invest.elimination.model.InvElimTemplateModel;
import kd.fi.bcm.business.invest.elimination.model.RelaModel;
import kd.fi.bcm.business.scale.CurrencyScaleHandler;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

public class InvElimSpreadGenerateService extends AbstractInvElimGenerateService {

	public InvElimSpreadGenerateService(Long modelId, Long scenarioId, Long fyId, Long periodId, Long unitId) {
		super(modelId, scenarioId, fyId, periodId, unitId);
	}

	/**
	 * The sheets passed here narrow the run to those sheet rows; each must carry "template.id" and
	 * "data".
	 */
	public InvElimSpreadGenerateService(Long modelId, Long scenarioId, Long fyId, Long periodId, Long unitId,
			List<DynamicObject> sheets) {
		super(modelId, scenarioId, fyId, periodId, unitId, sheets);
	}

	/**
	 * 生成
	 */
	public static Pair<Integer, Set<Long>> generate(Long modelId, Long scenarioId, Long fyId, Long periodId,
			Long unitId) {
		// Built without sheets, so every sheet of the unit in this model, scenario, year and
		// period is queried.
		InvElimSpreadGenerateService inv = new InvElimSpreadGenerateService(modelId, scenarioId, fyId, periodId, unitId);
		return inv.generate();
	}

	@Override
	protected boolean buildInvElimTemplateModel() {
		// Keyed by template id, so when two sheets share a template the later one's data replaces
		// the earlier.
		Map<Long,String> tmp2spread = new HashMap<Long,String>(16);
		QFBuilder tempQF = new QFBuilder("model", "=", ctx.getModelId());
		tempQF.add("scenario", "=", ctx.getScenarioId());
		tempQF.add("year", "=", ctx.getFyId());
		tempQF.add("period", "=", ctx.getPeriodId());
		tempQF.add("entity.number", "=", ctx.getOrgUnitNumber());
		// With no explicit sheets the sheet entity is queried by context; otherwise the supplied
		// sheet objects are used as they are.
		if(null == ctx.getSheets() || ctx.getSheets().size() == 0) {
			try (DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_invlimsheetentity", "data,template",
					tempQF.toArray(), null);) {
				ds.forEachRemaining(p->{tmp2spread.put(p.getLong("template"), p.getString("data"));});
			}
		}else {
			ctx.getSheets().forEach(p->{tmp2spread.put(p.getLong("template.id"), p.getString("data"));});
		}
		Map<Object, DynamicObject> tempDyMap = BusinessDataServiceHelper.loadFromCache(tmp2spread.keySet().toArray(), "bcm_papertemplate");
		Table<Long, String, Integer> accountPos = HashBasedTable.create();
		tempQF = new QFBuilder("template", "in", tmp2spread.keySet());
		// Each layout row maps an account (extdimid) to a cell position. For a flow-row template
		// the x part is kept and later read as a column index; otherwise y is kept and read as a
		// row index.
		try (DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_invsheetacclayout", "template,position,extdimid",
				tempQF.toArray(), null);) {
			ds.forEachRemaining(p->{
				Point point = ExcelUtils.pos2Point(p.getString("position"));
				accountPos.put(p.getLong("template"), p.getString("extdimid"), isFlowRow(tempDyMap.get(p.getLong("template")).getString("spreadtype"))?point.x:point.y);
			});
		}
		tempQF = new QFBuilder("sheettemplate", "in", tmp2spread.keySet());
		List<String> processes = getProcesses();
		Map<Object, DynamicObject> sheetMap = BusinessDataServiceHelper.loadFromCache("bcm_invsheetttplentrys",tempQF.toArray());
		sheetMap.forEach((id, dy) -> {
			String entryProcess = dy.getString("process.number");
			// Only entries whose process number is non-blank and belongs to getProcesses() become
			// template models; the rest are ignored.
			if (!StringUtils.isBlank(entryProcess) && processes.contains(entryProcess)) {
				DynamicObject tmpDy = tempDyMap.get(dy.getLong("sheettemplate.id"));
				InvElimTemplateModel model = InvElimTemplateModel.trans2ModelFromSheetSet(dy);
				model.setRelaType(InvRelaTypeEnum.valueof(tmpDy.getString("invrelationtype")));
				model.setProperty("isFlowRow",isFlowRow(tmpDy.getString("spreadtype")));
				model.setProperty("data", tmp2spread.get(dy.getLong("sheettemplate.id")));
				// Passes only this template's account-to-position row of the layout table.
				model.setProperty("accountPos", accountPos.row(dy.getLong("sheettemplate.id")));
				model.setProperty("templateid", tmpDy.getLong("id"));
				model.setProperty("tempstatus", tmpDy.getString("status"));
				templates.add(model);
				adjLog.addCount();
			}
		});
		adjLog.update();
		// Returns true when no template qualified, which signals there is nothing to generate.
		return templates.isEmpty();
	}
	
	private boolean isFlowRow(String spreadtype) {
		// A spreadtype of "2", compared case-insensitively, selects the flow-row layout; any other
		// value, including null, selects the transposed layout.
		return "2".equalsIgnoreCase(spreadtype);
	}


	@Override
	protected void initCalService() {
	}


	@Override
	protected void calculateExpression() {
		// Holds per-account scales that take priority over the currency precision below.
		Map<String, Integer> accountScale = CurrencyScaleHandler.getAccountScale(ctx.getModelId());
		calcPool = LinkedHashMultimap.create();
        int precision = this.getCurrencyPrecision();
        Table<String, String,Object> calValueTable = null;
		for (InvElimTemplateModel template : templates) {
			calValueTable = collectInvElimValueBySheet(template);
			// A template with no sheet values produces no lines and keeps its temporary
			// properties.
			if(calValueTable == null || calValueTable.isEmpty()) {
				continue;
			}else {
				for (RelaModel relaModel : relaTypeAndModelMap.get(template.getRelaType().getType())) {
					for (InvElimTemplateEntry entry : template.getEntries()) {
						CalcLine line = new CalcLine();
						line.entryId = entry.getEntryId();
						line.relaModel = relaModel;
						line.relaType = template.getRelaType();
						line.entry = entry;
						line.seq = entry.getSeq();
						// Looks up the sheet value by rule expression and holder/investee key; a
						// missing pair yields null, which becomes zero further down.
						Object value = calValueTable.get(entry.getRuleExpression(),packRelaKey(relaModel.holdCompanyNum, relaModel.invCompanyNum));
						// A cell holding an Exception object counts as zero rather than stopping
						// the run.
						if(value instanceof Exception) {
							value = BigDecimal.ZERO;
						}
						line.value = InvestUtils.convertToBigDecimal(value);
						String accountNumber = line.getEntry().getAcct();
						// 科目精度优先，未设置时使用币种精度
						int scale = precision;
	                    if (accountScale.get(accountNumber) != null) {
	                        scale = accountScale.get(accountNumber);
	                    }
	                    // Rounds half-up to the chosen scale, e.g. 12.345 with scale 2 becomes
	                    // 12.35.
	                    line.value = line.value != null
	                            ? line.value.setScale(scale, RoundingMode.HALF_UP)
	                            : BigDecimal.ZERO;
						calcPool.put(template.getTemplateId(), line);
					}
				}
				// The bulky spread JSON and layout are only needed for reading values, so they are
				// dropped once this template's lines are pooled.
				template.clearProperty("data");
				template.clearProperty("isFlowRow");
				template.clearProperty("accountPos");
			}
			
		}
	}

	/**
	 * Returns a table of rule expression by holder/investee key to cell value, or null when any of
	 * the three properties is absent. Entries without a mapped position contribute nothing. A
	 * later cell with the same key overwrites an earlier one.
	 */
	public Table<String,String,Object> collectInvElimValueBySheet(InvElimTemplateModel templateModel) {
		String spreadjson = (String) templateModel.getProperty("data");
		Boolean isFlowRow = (Boolean) templateModel.getProperty("isFlowRow");
		Map<String,Integer> accountPos = (Map<String, Integer>) templateModel.getProperty("accountPos");
		if(spreadjson != null && isFlowRow != null && accountPos != null) {
			Table<String,String,Object> result = HashBasedTable.create();
			SpreadManager sm = JsonSerializerUtil.toSpreadManager(spreadjson);
			Sheet sheet = sm.getBook().getSheet(0);
			// Cells at or before startRow/startCol are header cells and are skipped; the holder
			// and investee numbers sit in the two lines right after them.
			int startRow = (int) sheet.getUserObject("startRow");
			int startCol = (int) sheet.getUserObject("startCol");
			templateModel.getEntries().forEach(p->{
				Integer position = accountPos.get(p.getRuleExpression());
				if(position!=null) {
					if(isFlowRow) {
						// Flow-row layout: walks the account's column. With startRow 2 and
						// startCol 0, a value at row 5 takes its holder from cell (5,1) and its
						// investee from cell (5,2).
						sheet.getCol(position).forEach(cell->{
							if(cell.getRow() > startRow && cell.getValue()!=null) {
								String holder = (String) sheet.getCell(cell.getRow(), 1 + startCol).getUserObject("number");
								String invest = (String) sheet.getCell(cell.getRow(), 2 + startCol).getUserObject("number");
								result.put(p.getRuleExpression(),packRelaKey(holder, invest), cell.getValue());
							}
						});
					}else {
						// Transposed layout: walks the account's row and reads the holder and
						// investee from rows startRow+1 and startRow+2 of the same column.
						sheet.getRow(position).forEach(cell->{
							if(cell.getCol() > startCol && cell.getValue()!=null) {
								String holder = (String) sheet.getCell(1 + startRow, cell.getCol()).getUserObject("number");
								String invest = (String) sheet.getCell(2 + startRow, cell.getCol()).getUserObject("number");
								result.put(p.getRuleExpression(),packRelaKey(holder, invest), cell.getValue());
							}
						});
					}
				}
			});
			return result;
		}
		return null;
	}
	


	@Override
	protected DynamicObject genInvElimHeadDyna(InvElimTemplateModel template) {
		DynamicObject elim = super.genInvElimHeadDyna(template);
		elim.set("sourcetype", ElimRptAdjSourceTypeEnum.SHEETINV.getValue() + "");
		// extend stores the template id, which deleteOldData later matches on. extendfrom reads
		// like "T01(U1)" for template number T01 and org unit U1.
		elim.set("extend", template.getProperty("templateid"));
		elim.set("extendfrom", template.getNumber()+"("+ctx.getOrgUnitNumber()+")");
		return elim;
	}


	@Override
	protected void deleteOldData() {
		QFBuilder tempQF = new QFBuilder("model", "=", ctx.getModelId());
		tempQF.add("scenario", "=", ctx.getScenarioId());
		tempQF.add("year", "=", ctx.getFyId());
		tempQF.add("period", "=", ctx.getPeriodId());
		tempQF.add("entity.number", "=", ctx.getOrgUnitNumber());
		tempQF.add("sourcetype", "=", ElimRptAdjSourceTypeEnum.SHEETINV.getValue() + "");
		tempQF.add("status", "=", RptAdjustStatusEnum.AUDIT.status());
		tempQF.add("process", "in", getProcesses());
		List<Object> pks = new ArrayList<>(16);
		getProcesses();
		if(null == ctx.getSheets() || ctx.getSheets().size() == 0) {
			try (DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_rptadjust", "id,extend", tempQF.toArray(),
					null);) {
				ds.forEachRemaining(p->pks.add(p.getLong("id")));
			}
		}else {
			// With explicit sheets, the deletion is further narrowed to adjustments whose extend
			// equals one of those sheets' template ids.
			List<Long> temppks = new ArrayList<>();
			ctx.getSheets().forEach(template->temppks.add(template.getLong("template.id")));
			tempQF.add("extend", "in", temppks);
			DynamicObjectCollection entryInfos=QueryServiceHelper.query("bcm_rptadjust", "id,sourcetype,status", tempQF.toArray());
			entryInfos.forEach(entry->{
				// With explicit sheets, rows are additionally narrowed by extend, and still
				// checked for sourcetype and audit status.
				if(entry.getInt("sourcetype")==ElimRptAdjSourceTypeEnum.SHEETINV.getValue() &&entry.getString("status").equals(RptAdjustStatusEnum.AUDIT.status())) {
					pks.add(entry.getLong("id")); 
				}
			});
		}
		deleteOldEntry(pks);
	}

	/**
	 * Runs inside a required transaction; any failure marks it for rollback and is rethrown, so
	 * partial deletes are not committed. An empty list does nothing.
	 */
	private void deleteOldEntry(List<Object> pks) {
		try(TXHandle tx = TX.required();){
				try {
					if(!pks.isEmpty()) {
						// The sync call receives the ids as Longs and runs before the data rows
						// and heads are deleted.
						AdjustCheckServiceHelper.doSysToMdd(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(),pks.parallelStream().map(LongUtil::toLong).collect(Collectors.toList()), false);
						// Detail rows are deleted before their heads, both matched by the same
						// ids.
						BusinessDataWriter.delete("bcm_rptadjustdata",new QFilter[] {new QFilter("adjust.id", "in",pks)});
						BusinessDataWriter.delete("bcm_rptadjust",new QFilter[] {new QFilter("id", "in",pks)});
					}
				}catch(Exception e){
		    		tx.markRollback();
		    		throw e;
		    	}
		}
	}


	@Override
	protected void saveData() {
		super.saveData();
	}


	@Override
	protected boolean isUsedSheetTemplate() {
		return true;
	}

	/**
	 * Returns this so it can be chained with the currency setter before generate().
	 */
	public InvElimSpreadGenerateService setDetailEntity(Pair<Long, String> detailEntity) {
		ctx.setDetailEntity(detailEntity);
		return this;
	}
	
	public InvElimSpreadGenerateService setDetailEntityCurrency(Pair<Long, String> detailEntityCurrency) {
		ctx.setDetailEntityCurrency(detailEntityCurrency);
		return this;
	}
}
