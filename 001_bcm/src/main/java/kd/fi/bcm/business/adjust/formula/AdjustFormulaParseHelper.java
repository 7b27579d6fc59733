/*
 * Rewrites formulas of common adjustment templates in place for one calculation line. walkExpress
 * descends through binary and unary operator nodes, hands each operand to a handler and stores
 * what the handler returns. parseExpress uses it to find V functions and rebuild their arguments.
 * Given dimension.member arguments have their year and period resolved against the run, nested
 * expressions are parsed recursively, and the list is refilled in the scheme's dimension order.
 * Dimensions without an argument get a default member for the line's organisation.
 */
package kd.fi.bcm.business.adjust.formula;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import kd.fi.bcm.business.adjust.model.CalcLine;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;
import kd.fi.bcm.spread.formula.expr.UnaryOperationExpr;

/**
 * Parses the formulas of common adjustment templates: walks an expression and completes the V
 * functions of a template line for the organisation the line is calculated for.
 */
public class AdjustFormulaParseHelper {

    private AdjustFormulaParseHelper() {
    }

    /**
     * Walks the operator tree and replaces every operand (reference, function, constant) by what
     * handler returns for it. Function arguments are left to the handler.
     */
    public static Expression walkExpress(Expression expr, Function<Expression, Expression> handler) {
        // Operator nodes are changed in place and returned as they are, so the caller's tree is
        // modified.
        if (expr instanceof BinaryOperationExpr) {
            BinaryOperationExpr binary = (BinaryOperationExpr) expr;
            binary.setLeft(walkExpress(binary.getLeft(), handler));
            binary.setRight(walkExpress(binary.getRight(), handler));
            return binary;
        }
        if (expr instanceof UnaryOperationExpr) {
            UnaryOperationExpr unary = (UnaryOperationExpr) expr;
            unary.setOperand(walkExpress(unary.getOperand(), handler));
            return unary;
        }
        // A null operand stays null without calling the handler.
        return expr == null ? null : handler.apply(expr);
    }

    /**
     * Completes every V function of the line's formula: its dimension.member arguments are put in
     * the scheme's dimension order, year and period are resolved against the run's year and
     * period, and a dimension without an argument takes its default for the line's organisation.
     */
    public static Expression parseExpress(AdjustOperationContext ctx, Expression expr, CalcLine line) {
        return walkExpress(expr, operand -> {
            // The name match ignores case; any other function is returned unchanged and its
            // arguments are not visited.
            if (operand instanceof FunctionExpr && "V".equalsIgnoreCase(((FunctionExpr) operand).getFuncionName())) {
                completeVFunction(ctx, (FunctionExpr) operand, line);
            }
            return operand;
        });
    }

    private static void completeVFunction(AdjustOperationContext ctx, FunctionExpr func, CalcLine line) {
        List<Object> params = func.getParameters();
        // Keyed by dimension short number; a dimension given twice keeps the later argument.
        Map<String, Object> given = new LinkedHashMap<>(16);
        for (Object param : params) {
            if (param instanceof StringExpr) {
                // Quotes and outer spaces are removed, so "\"Ab.X1\"" becomes Ab.X1 with dimension
                // key Ab.
                String text = clean(((StringExpr) param).getValue());
                int dot = text.indexOf('.');
                // Text without a dot, or starting with one, is dropped from the rebuilt list.
                if (dot > 0) {
                    String dim = text.substring(0, dot);
                    given.put(dim, pack(dim, resolveMember(ctx, dim, text.substring(dot + 1))));
                }
            } else if (param instanceof Expression) {
                // A nested expression is rewritten for the same line and kept under its text up to
                // the first dot, or under its whole text.
                Expression sub = parseExpress(ctx, (Expression) param, line);
                String text = clean(param.toString());
                int dot = text.indexOf('.');
                given.put(dot > 0 ? text.substring(0, dot) : text, sub);
            }
        }
        // The arguments are rebuilt in place in the scheme's dimension order. A given argument
        // whose key matches no dimension short number is dropped.
        params.clear();
        // The organisation is looked up once, by the line's org id, for the entity and currency
        // defaults.
        IDNumberTreeNode org = MemberReader.findEntityMemberById(ctx.getModelNum(), line.getOrgId());
        for (Dimension dim : ctx.getSctx().getDimensions()) {
            String shortNum = dim.getShortnum();
            if (given.containsKey(shortNum)) {
                params.add(given.get(shortNum));
            } else {
                String member = defaultMember(ctx, shortNum, org);
                // A dimension with no default gets no argument at all.
                if (member != null) {
                    params.add(pack(shortNum, member));
                }
            }
        }
    }

    private static String resolveMember(AdjustOperationContext ctx, String dimShortNum, String member) {
        if (DimTypesEnum.PERIOD.getShortNumber().equals(dimShortNum)) {
            // The period argument is translated relative to the run's period; if no period
            // results, the run's period is used. The year branch below works the same way against
            // the run's year.
            Optional<String> period = PeriodUtils.trans2SpecificPeriod(ctx.getModelNum(), ctx.getPeriodNum(), member, true);
            return period.orElse(ctx.getPeriodNum());
        }
        if (DimTypesEnum.YEAR.getShortNumber().equals(dimShortNum)) {
            Optional<String> year = PeriodUtils.trans2SpecificFy(ctx.getModelNum(), ctx.getFyNum(), member);
            return year.orElse(ctx.getFyNum());
        }
        return member;
    }

    private static String defaultMember(AdjustOperationContext ctx, String dimShortNum, IDNumberTreeNode org) {
        // A short number that maps to no known dimension type gets no default.
        DimTypesEnum dimType = DimTypesEnum.getDimTypesEnumByShowNumber(dimShortNum);
        if (dimType == null) {
            return null;
        }
        switch (dimType) {
            case ENTITY:
                // The entity default is the line's organisation, and the currency default is that
                // organisation's currency.
                return org.getNumber();
            case CURRENCY:
                return org.getCurrency();
            case YEAR:
                return ctx.getFyNum();
            case PERIOD:
                return ctx.getPeriodNum();
            case SCENARIO:
                return ctx.getScenariodNum();
            case PROCESS:
                return "Rpt";
            case DATASORT:
                return "Actual";
            case INTERCOMPANY:
                return "ICNone";
            case MULTIGAAP:
                return "PRCGAAP";
            case AUDITTRIAL:
                return "EntityInput";
            default:
                return null;
        }
    }

    private static String clean(String text) {
        return text == null ? "" : text.trim().replace("\"", "");
    }

    private static StringExpr pack(String dim, String member) {
        // Builds the argument text "dimension.member", for example "Ab.X1".
        return new StringExpr(dim + '.' + member);
    }
}
