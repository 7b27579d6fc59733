/*
 * Resolves a cell reference inside an investment sheet formula. The reference is first shifted by
 * the line's offset along the flow direction, and then the referenced cell decides the outcome. If
 * that cell is not yet marked completed, the line is flagged to wait and a source/target pair is
 * queued in the context. If it holds a formula that still needs calculation, that formula is
 * substituted, and it is walked against the current line when it has a processed form. Otherwise
 * the reference itself is kept, and positions that need no further calculation are recorded in the
 * context's no-need set.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;

public class RefFormulaHandler extends AbstractFormulaHandler{

	@Override
	public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {

		// 当前的坐标系
		String srcPos =  ExcelUtils.xy2Pos(line.getCol(), line.getRow());
		
		//表达内的坐标系
		ReferenceExpr newRef = (ReferenceExpr)expr;
		
		// Only the coordinate along the flow direction moves: rows for row flow, columns
		// otherwise, and absolute parts are left as they are.
		if (ctx.isFlowRow() && newRef.isRowRel()) {
			newRef.setRow(newRef.row + line.getOffset());
		}
		
		if (!ctx.isFlowRow() && newRef.isColRel()) {
			newRef.setCol(newRef.col + line.getOffset());
		}
		
		// 记录是否包含相对引用
		if (newRef.isColRel() || newRef.isRowRel()) {
			line.setHasRelativeCell(true);
		}
		
		// Both parts are marked relative only after the offset has been applied and recorded on
		// the line.
		newRef.setRowRel(true);
		newRef.setColRel(true);

		// refcell
		Cell refCell = ctx.getCell(newRef.row, newRef.col);

		//被引用 优先取加工后
		boolean isInDataArea = refCell.getUserObject().containsKey("formula_process");

		// The start anchors are read from the book's first sheet, whichever sheet is current.
		int startRow = (int)ctx.getSheet().getBook().getSheet(0).getUserObject("startRow");
		int startCol = (int)ctx.getSheet().getBook().getSheet(0).getUserObject("startCol");

		//1. 被引用的公式还没执行完 
		//2. 被引用的不是公式或者是不需要计算的公式
		//3. 被引用的是公式但需要计算
		if(!refCell.getUserObject().containsKey("completedstr")) {
			
			// The target line copies this line but points at the referenced cell and has no rule
			// expression. The shifted reference itself is returned unchanged.
			line.setNeedwaiting(true);
			InvCalcLine tarCalcLine = line.copy();

			tarCalcLine.setCol(refCell.getCol());
			tarCalcLine.setRow(refCell.getRow());
			tarCalcLine.setRuleExpr(null);

			ctx.addExrToWaitingPool(srcPos,
					ExcelUtils.xy2Pos(refCell.getCol(), refCell.getRow()),
					line.copy(),
					tarCalcLine);
			
		} else {
			
			if(refCell.hasFormula() && !ctx.getNoNeedCalRefSet().contains(ExcelUtils.xy2Pos(refCell.getCol(), refCell.getRow()))) {
				//被引用是信息域内公式
				if(isInDataArea) {
					//转换offSet、维度、领用位置，然后后续处理流程跟普通单元格一样
					InvCalcLine refLine = line.copy();
					//直接取当前初始公式单元格的维度对应单元格内容
					Long holderId = 0L;
					Long investId = 0L;
					// Holder and invest ids come from the first and second cells after the start
					// anchor. For row flow they are read from this line's row, otherwise from this
					// line's column, so the processed formula is walked with the current line's
					// members.
					if(ctx.isFlowRow()) {
						//横向计算
						holderId = (Long) ctx.getCell(refLine.getRow(), 1 + startCol).getUserObject("id");
						investId = (Long) ctx.getCell(refLine.getRow(), 2 + startCol).getUserObject("id");
					}else {
						//纵向计算
						holderId = (Long) ctx.getCell(1 + startRow, refLine.getCol()).getUserObject("id");
						investId = (Long) ctx.getCell(2 + startRow, refLine.getCol()).getUserObject("id");
					}
					refLine.setHolderId(holderId);
					refLine.setInvestId(investId);
					refLine.setInvest(MemberReader.findEntityMemberById(ctx.getModelNum(), refLine.getInvestId()).getNumber());
					refLine.setHolder(MemberReader.findMemberById(ctx.getModelNum(),"bcm_icmembertree",refLine.getHolderId()).getNumber());
					String originalFormual = (String) refCell.getUserObject("formula_process");
					expr = walkExpress(ctx, parseFormula(originalFormual), refLine);
				}else{
					// A formula outside the data area is parsed but not walked.
					expr = parseFormula(refCell.getFormula());
					ctx.getNoNeedCalRefSet().add(ExcelUtils.xy2Pos(line.getCol(), line.getRow()));
				}
			}
			else {
				// 不是公式或者不需要计算的Ref公式,则不需要做其他处理
				expr = newRef;
				ctx.getNoNeedCalRefSet().add(ExcelUtils.xy2Pos(line.getCol(), line.getRow()));
			}

		}
		
		// 更新等候队列内的 srcexor
		if (ctx.getWaitingFormulaQueue().containsKey(srcPos)) {
			ctx.getWaitingFormulaQueue().put(srcPos, line.copy());
		}

		return expr;
	}

	@Override
	public String getName() {
		return "REF";
	}

}
