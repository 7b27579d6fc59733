/*
 * Walks a parsed spreadsheet formula tree and lets registered handlers rewrite its data
 * references. Four handlers are registered at class load, keyed by getName. walkExpress recurses
 * through binary and unary operators, sends each reference to the handler under "REF", and sends
 * each function to the handler whose name matches; unmatched functions are left as they are. The
 * same context and calc line reach every handler call.
 */
package kd.fi.bcm.business.invest.sheet.formula;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.business.invest.sheet.formula.handler.AbstractFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.EspFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.PFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.RefFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.VFormulaHandler;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;
import kd.fi.bcm.spread.formula.expr.UnaryOperationExpr;

public class InvestFormulaParseHelper {

    /**
     * Filled only in the static block. A handler whose name repeats an earlier one replaces it.
     */
    private static final Map<String, AbstractFormulaHandler> registerFormulaHandler = new HashMap<>(4);

    static {
        registerFormulaHandler(new EspFormulaHandler());
        registerFormulaHandler(new VFormulaHandler());
        registerFormulaHandler(new PFormulaHandler());
        registerFormulaHandler(new RefFormulaHandler());
    }

    private InvestFormulaParseHelper() {
        throw new IllegalStateException("Utility class");
    }

    private static void registerFormulaHandler(AbstractFormulaHandler formulaHandler) {
        registerFormulaHandler.put(formulaHandler.getName(), formulaHandler);
    }

    /**
     * 递归遍历表达式，将引用及已注册的函数交给对应的处理器处理
     */
    public static Expression walkExpress(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        if (expr instanceof BinaryOperationExpr) {
            ((BinaryOperationExpr) expr).setLeft(walkExpress(ctx, ((BinaryOperationExpr) expr).getLeft(), line));
            ((BinaryOperationExpr) expr).setRight(walkExpress(ctx, ((BinaryOperationExpr) expr).getRight(), line));
        } else if (expr instanceof UnaryOperationExpr) {
            ((UnaryOperationExpr) expr).setOperand(walkExpress(ctx, ((UnaryOperationExpr) expr).getOperand(), line));
        } else if (expr instanceof ReferenceExpr) {
            // The handler is looked up under "REF" and cast to RefFormulaHandler, so that
            // handler's getName has to return "REF" for this branch to work.
            expr = ((RefFormulaHandler) registerFormulaHandler.get("REF")).dealFormula(ctx, expr, line);
        } else if (expr instanceof FunctionExpr) {
            // The lookup uses the exact function name as the key. Function arguments are not
            // walked here; only the matched handler sees them.
            AbstractFormulaHandler formulaHandler = registerFormulaHandler.get(((FunctionExpr) expr).getFuncionName());
            if (formulaHandler != null) {
                expr = formulaHandler.dealFormula(ctx, expr, line);
            }
        }
        // The root node itself may be replaced, so callers must use the returned expression.
        return expr;
    }
}
