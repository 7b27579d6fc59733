/*
 * Fills an investment sheet template with one set of formulas per investment relation, then
 * evaluates the sheet. autoFloatFormula stores the sheet, layout direction and merge org on the
 * shared InvestFormulaContext. It then inserts one extra row or column per relation beyond the
 * first, writes three dimension header cells for each relation, and rewrites each template cell's
 * formula through dealFormulaCell. Formulas parked in the context's waiting pools are resolved
 * afterwards, with dependencies handled first. calculateSpreadManagerFormulas builds a calculation
 * context from the same InvestFormulaContext and passes the first sheet to ReportCalculateHelper,
 * whose per-cell callback strips the markers this class writes.
 */
package kd.fi.bcm.business.invest.sheet.formula;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.datacollect.ReportCalculateHelper;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;

public class InvestSpreadFormulaHandler {

	/**
	 * User-object key set to 1 on each cell this class writes: dimension headers, formula cells
	 * and completed waiting cells.
	 */
	public static final String COMPLETEDSTR = "completedstr";

	/**
	 * User-object key holding the formula text that was passed to dealFormulaCell, stored next to
	 * the rewritten formula.
	 */
	public static final String FORMULA_PROCESS = "formula_process";

	public static final String ORIGINAL_FORMULA = "formula_process";

	/**
	 * Mutable context shared by every method here: the merge org, sheet, layout flag and waiting
	 * pools set by one call are read by the next.
	 */
	private final InvestFormulaContext ctx;

	public InvestSpreadFormulaHandler(InvestFormulaContext ctx) {
		this.ctx = ctx;
	}

	/**
	 * 计算整表公式
	 *
	 * @param orgId
	 * @return 返回计算结果信息
	 */
	public List<String> calculateSpreadManagerFormulas(Long orgId, SpreadManager sm) {

		Sheet sheet = sm.getBook().getSheet(0);
		// orgId is stored on the context before queryMergeOrg is called for the entity number and
		// currency.
		ctx.setMergeOrgId(orgId);
		CalContext calContext = new InvestCalContext(ctx.getModelNum(), ctx.queryMergeOrg().getNumber(), ctx.getFyNum(),
				ctx.getPeriodNum(), ctx.getScenariodNum(), ctx.queryMergeOrg().getCurrency());
		// The same ids are exposed under several property names; model and modelId both carry the
		// model id.
		calContext.setProperty("cslscheme", ctx.getCslschemeId());
		calContext.setProperty("model", ctx.getModelId());
		calContext.setProperty("modelId", ctx.getModelId());
		calContext.setProperty("yearId", ctx.getFyId());
		calContext.setProperty("periodId", ctx.getPeriodId());
		calContext.setProperty("scenarioId", ctx.getScenarioId());
		calContext.setProperty("orgId", orgId);
		calContext.setProperty("orgUnitNumber",
				MemberReader.findEntityMemberById(ctx.getModelNum(), orgId).getNumber());

		// The callback strips this class's markers from each cell it receives. It returns false
		// only when the cell's value is an InvalidParamException and the cell is not flagged
		// isChanged=false. For example, an error cell with isChanged "true" or no flag gives
		// false, and one with "false" gives true.
		return ReportCalculateHelper.calculateSheet(sheet, calContext, cell -> {
			cell.removeUserObject(COMPLETEDSTR);
			cell.removeUserObject(FORMULA_PROCESS);
			return (cell.getUserObject().containsKey("isChanged")
					&& !Boolean.parseBoolean(cell.getUserObject().get("isChanged").toString()))
					|| !(cell.getValue() instanceof InvalidParamException);
		});

	}

	/**
	 * The first sheet's startRow and startCol user objects must hold integers, since they are
	 * unboxed by cast. In row layout, formulas start one row below startRow and three columns
	 * right of startCol; the three columns in between hold the headers. Column layout mirrors this
	 * with three header rows. Example: startRow 4 and startCol 1 in row mode give formulas from
	 * row 5, column 4, with headers in columns 1 to 3.
	 */
	public void autoFloatFormula(SpreadManager sm, Long orgId, List<DynamicObject> relas, String spreadType) {
		ctx.setSheet(sm);
		ctx.setFlowRow(InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_ROW.getCode().equals(spreadType));
		ctx.setMergeOrgId(orgId);
		getEffectiveSheet().getUserObject().put("inv_relation_count", relas.size());
		int startRow = (int) getEffectiveSheet().getUserObject("startRow");
		int startCol = (int) getEffectiveSheet().getUserObject("startCol");
		if (ctx.isFlowRow())
			autoFloatFormulaRow(startRow + 1, startCol + 3, getEffectiveSheet().getMaxColumnCount(), relas);
		else
			autoFloatFormulaCol(startRow + 3, startCol + 1, getEffectiveSheet().getMaxRowCount(), relas);
		// The dependency pass only runs when parsing parked formulas in the waiting pool.
		if (ctx.getExrWaitingParserPool().size() > 0)
			dealWaitingAreaFormulas();
	}

	/**
	 * Resolves every parked area, starting a fresh visited set for each top-level key, then
	 * empties both pools so a later call starts clean.
	 */
	private void dealWaitingAreaFormulas() {
		Map<String, Collection<String>> waitingQueue = ctx.getExrWaitingParserPool();
		if (waitingQueue.size() > 0) {
			// Iterates a copy of the keys because the recursion removes entries from the same map.
			new HashSet<>(waitingQueue.keySet()).forEach(waitArea -> {
				Set<String> path = new HashSet<>();
				dealWaitingAreaFormula(waitArea, waitingQueue, path);
			});
			ctx.getExrWaitingParserPool().clear();
			ctx.getWaitingFormulaQueue().clear();
		}

	}

	/**
	 * Depth-first: the areas this one waits on are handled first and dropped from the pool, then
	 * this area's stored line is written. The visited set stops cycles, so an area reached twice
	 * in one walk is handled only once.
	 */
	private void dealWaitingAreaFormula(String waitArea, Map<String, Collection<String>> waitingQueue,
			Set<String> path) {
		Collection<String> monitoringAreas = waitingQueue.get(waitArea);
		if (path.contains(waitArea)) {
			return;
		}
		path.add(waitArea);
		if (monitoringAreas != null) {
			monitoringAreas.forEach(p -> {
				dealWaitingAreaFormula(p, waitingQueue, path);
				ctx.getExrWaitingParserPool().remove(p);
			});
		}
		InvCalcLine cal = ctx.getWaitingFormulaQueue().get(waitArea);
		// A line with no rule expression has nothing to write, so its cell is only marked
		// completed.
		if (Objects.isNull(cal.getRuleExpr())) {
			Cell cell = getEffectiveSheet().getCell(cal.getRow(), cal.getCol());
			cell.getUserObject().put(COMPLETEDSTR, 1);
			return;
		}
		// Re-enters dealFormulaCell with the stored rule expression as the formula text.
		dealFormulaCell(ctx, cal, cal.getRuleExpr());
	}

	/**
	 * Column layout gives each relation its own column, starting at startCol. The template formula
	 * for each row is always read from startCol, which is the first relation's column.
	 */
	private void autoFloatFormulaCol(int startRow, int startCol, int maxFlowCount, List<DynamicObject> relas) {
		// With n relations, n-1 columns are inserted after the template column; with one relation
		// the sheet is left as is.
		if(relas.size() > 1)
			getEffectiveSheet().insertRangeCols(0, maxFlowCount, startCol + 1, relas.size() - 1);
		//填充公式
		maxFlowCount -= 3;
		// The loop covers maxFlowCount minus the three header rows, counting from startRow. One
		// InvCalcLine is reused for all rows and relations; its offset selects the relation's
		// column and is reset after each row.
		InvCalcLine cal = new InvCalcLine();
		for(int flowcount=0; flowcount < maxFlowCount;flowcount++){
			String formula = getEffectiveSheet().getCell(startRow+flowcount, startCol).getFormula();
			Object cellValue = getEffectiveSheet().getCell(startRow+flowcount, startCol).getValue();
			String value = cellValue == null ? "" : String.valueOf(cellValue);
			// A cell without a formula falls back to its value as text; a BigDecimal is rounded to
			// two decimals, so 12.345 becomes "12.35".
			if(cellValue instanceof BigDecimal) {
				value = String.format("%.2f",cellValue);
			}
			// Cleared for each row so that the first relation's parse decides whether the later
			// relations must re-parse.
			cal.setHasRelativeCell(false);
			for(DynamicObject rela:relas){
				int offset = cal.getOffset();
				//赋值维度值
				if(flowcount == 0){
					// Header cells are written only on the first row pass: the merge org, the
					// shareholder as InternalCompany and the investee as Entity.
					dealDimensionCellValue(startRow - 3, startCol+offset, "Entity",ctx.getMergeOrgId());
					dealDimensionCellValue(startRow - 2, startCol+offset, "InternalCompany",rela.getLong("shareholder.id"));
					dealDimensionCellValue(startRow - 1, startCol+offset, "Entity",rela.getLong("investeecompany.id"));
				}
				//公式
				if(StringUtils.isNotEmpty(formula) || StringUtils.isNotEmpty(value)){
					// Cells with neither formula nor value are skipped, but the offset still
					// advances so the columns stay aligned.
					cal.setHolder(rela.getString("shareholder.number"));
					cal.setInvest(rela.getString("investeecompany.number"));
					cal.setHolderId(rela.getLong("shareholder.id"));
					cal.setInvestId(rela.getLong("investeecompany.id"));
					// Per-relation period overrides are cleared so nothing carries over from the
					// previous relation.
					cal.setLaspPeriod4Esp(null);
					cal.setLastPeriod4V(null);
					cal.setRow(startRow+flowcount);
					cal.setCol(startCol+offset);
					cal.setNeedwaiting(false);
					dealFormulaCell(ctx, cal, StringUtils.isNotEmpty(formula) ? formula : value);
				}
				cal.incrementOffset();
			}
			cal.resetOffSet();
		}
	}

	/**
	 * Row-layout mirror of autoFloatFormulaCol: relations take successive rows from startRow, and
	 * each template cell is read from startRow, one column per step.
	 */
	private void autoFloatFormulaRow(int startRow, int startCol, int maxFlowCount,
			List<DynamicObject> relas) {
		// Inserts n-1 rows after the template row for n relations.
		if(relas.size() > 1)
			getEffectiveSheet().insertRangeRows(0, maxFlowCount, startRow + 1, relas.size() - 1);
		//填充公式
		maxFlowCount -= 3;
		InvCalcLine cal = new InvCalcLine();
		for(int flowcount=0; flowcount < maxFlowCount; flowcount++) {
			String formula = getEffectiveSheet().getCell(startRow, startCol+flowcount).getFormula();
			Object valueDecimal = getEffectiveSheet().getCell(startRow, startCol+flowcount).getValue();
			String value = valueDecimal == null ? "" : String.valueOf(valueDecimal);
			if(valueDecimal instanceof BigDecimal){
				value = String.format("%.2f",valueDecimal);
			}
			// Both flags are reset for each template column; needwaiting is reset again for each
			// relation below.
			cal.setHasRelativeCell(false);
			cal.setNeedwaiting(false);
			for(DynamicObject rela:relas){
				int offset = cal.getOffset();
				//赋值维度值
				if(flowcount == 0){
					// Columns startCol-3 to startCol-1 of each relation's row receive the merge
					// org, shareholder and investee.
					dealDimensionCellValue(startRow + offset, startCol-3, "Entity", ctx.getMergeOrgId());
					dealDimensionCellValue(startRow + offset, startCol-2, "InternalCompany", rela.getLong("shareholder.id"));
					dealDimensionCellValue(startRow + offset, startCol-1, "Entity", rela.getLong("investeecompany.id"));
				}
				//公式
				if(StringUtils.isNotEmpty(formula) || StringUtils.isNotEmpty(value)){
					cal.setHolder(rela.getString("shareholder.number"));
					cal.setInvest(rela.getString("investeecompany.number"));
					cal.setHolderId(rela.getLong("shareholder.id"));
					cal.setInvestId(rela.getLong("investeecompany.id"));
					cal.setLaspPeriod4Esp(null);
					cal.setLastPeriod4V(null);
					cal.setRow(startRow + offset);
					cal.setCol(startCol + flowcount);
					cal.setNeedwaiting(false);
					dealFormulaCell(ctx, cal, StringUtils.isNotEmpty(formula) ? formula : value);
				}
				cal.incrementOffset();
			}
			cal.resetOffSet();
		}
	}

	/**
	 * 解析公式并写入单元格
	 *
	 * @param cal
	 * @param formula
	 */
	private void dealFormulaCell(InvestFormulaContext ctx, InvCalcLine cal, String formula) {

		// Parsing runs only for the first relation (offset 0), or when the line is marked relative
		// or waiting. Otherwise the rule expression parsed for the first relation is reused
		// unchanged. A formula that sets hasRelativeCell during its first parse is therefore
		// re-parsed for every relation; any other formula is parsed once and copied across.
		if (cal.getOffset().intValue() == 0 || cal.hasRelativeCell() || cal.needwaiting()) {
			try {
				// The raw text is stored first, so an empty parse result leaves the formula
				// written unchanged.
				cal.setRuleExpr(formula);
				Expression expr = ExcelFormulaPaserHelper.parse(formula);
				if (!ObjectUtils.isEmpty(expr)) {
					expr = InvestFormulaParseHelper.walkExpress(ctx, expr, cal);
					cal.setRuleExpr(expr.toString());
				}
			} catch (Exception e) {
				// A parse failure becomes the localized error text, which is then written as the
				// cell formula.
				cal.setRuleExpr(String.format(getErrorMsg(), formula, ThrowableHelper.toString(e)));
			}
		}
		// Waiting lines are not written here. For the others, the input text goes to
		// FORMULA_PROCESS next to the rewritten formula.
		if (!cal.needwaiting()) {
			Cell cell = getEffectiveSheet().getCell(cal.getRow(), cal.getCol());
			cell.setFormula(cal.getRuleExpr());
			cell.getUserObject().put(FORMULA_PROCESS, formula);
			cell.getUserObject().put(COMPLETEDSTR, 1);
		}
	}

	private String getErrorMsg() {
		return ResManager.loadKDString("公式%1$s解析失败,失败原因：%2$s", "InvestSpreadFormulaHandler_0",
				"fi-bcm-formplugin");
	}

	/**
	 * Writes a member's number into a header cell, with its number, id and name as user objects.
	 * If the id is not found in the dimension's entity, the cell is left untouched.
	 */
	private void dealDimensionCellValue(int r,int c,String dimNum,Long memId) {
		IDNumberTreeNode memTree = MemberReader.findMemberById(ctx.getModelNum(), MemberReader.getEntityNumberByDim(ctx.getModelNum(), dimNum), memId);
		if(!IDNumberTreeNode.NotFoundTreeNode.equals(memTree)){
			Cell cell = getEffectiveSheet().getCell(r, c);
			cell.setValue(memTree.getNumber());
			cell.setUserObject("number", memTree.getNumber());
			cell.setUserObject("id",memId);
			cell.setUserObject("name",memTree.getName());
			cell.getUserObject().put(COMPLETEDSTR, 1);
		}
	}

	/**
	 * Returns the first sheet of the SpreadManager stored on the context; valid only after
	 * ctx.setSheet, which autoFloatFormula calls first.
	 */
	private Sheet getEffectiveSheet() {
		return ctx.getSheet().getBook().getSheet(0);
	}
}
