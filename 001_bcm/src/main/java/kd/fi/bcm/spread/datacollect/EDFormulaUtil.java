/*
 * Writes and evaluates the formula columns of the sheet's extended areas, then clears any error
 * values the evaluation produced. calExtFormula visits each position area that has calculate
 * infos. For each one, packFormula writes a formula into every row of the area's calculate
 * columns. The method then builds a calculation context from the spread manager's members and
 * calculates the first sheet. Configured formulas name columns through EDC("name") calls, and
 * paserFormula turns each call into a reference to the same row, using header names that getColMap
 * reads. The dimension-number maps are filled once per call and shared by all later areas.
 */
package kd.fi.bcm.spread.datacollect;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.CalculateInfo;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.IEditableExpressionHandler;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;
import kd.fi.bcm.spread.util.SpreadMemberUtil;

public class EDFormulaUtil {
    private static final Log LOGGER = LogFactory.getLog(EDFormulaUtil.class);
    public static String EDC = "EDC";
    public static String CURRYEAR = "currYear";
    public static String CURRPERIOD = "currPeriod";

    /**
     * 计算动态列公式
     */
    public static void calExtFormula(String modelNum, SpreadManager sm) {
        Map<String, String> dimNumMap = new HashMap();//一次缓存 所有的 维度简单编码和编码
        // Keys are lowercase dimension numbers; each value is the number of the first member that
        // the page or viewpoint filter holds for that dimension.
        Map<String, String> dim2Number = new HashMap();//维度对应的成员编码
        for (PositionInfo po : sm.getAreaManager().getPostionInfoSet()) {
            // Areas with no extend info or no calculate infos keep their cells untouched.
            if (po.getExtendInfo() == null || po.getExtendInfo().getCalculateInfos() == null) {
                continue;
            }
            List<CalculateInfo> calculateInfos = po.getExtendInfo().getCalculateInfos();
            RangeModel rm = new RangeModel(po.getAreaRange());
            // The first sheet is used for every area.
            Sheet sheet = sm.getBook().getSheet(0);
            // Formulas must be written before calculateSheet runs so that the calculation
            // evaluates them.
            packFormula(calculateInfos, rm, sheet);
            ICalContext ctx = getCalCtx(modelNum, sm);
            // The area range travels to the calculation as the RANGE property of a context built
            // fresh for each area.
            ctx.setProperty(ReportCalculateHelper.RANGE, rm);
            // The query runs only while the map is still empty, so normally only for the first
            // area.
            if (dimNumMap.isEmpty()) {
                QueryServiceHelper.query("bcm_dimension", "number,shortnumber,dseq,issysdimension", new QFBuilder()
                    .add("model.number", "=", modelNum).toArray()).forEach(e -> {
                    dimNumMap.put(e.getString("shortnumber"), e.getString("number"));
                });
            }
            if (dim2Number.isEmpty()) {
                sm.getFilter().getPageDomain().getDimensions().forEach(d -> {
                    dim2Number.put(d.getNumber().toLowerCase(), d.getMembers().get(0).getNumber());
                });
                // Viewpoint dimensions are put after page dimensions, so a dimension found in both
                // keeps its viewpoint member.
                sm.getFilter().getViewPointDomain().getDimensions().forEach(d -> {
                    dim2Number.put(d.getNumber().toLowerCase(), d.getMembers().get(0).getNumber());
                });

            }
            //替换掉固定的公式 如果有的话
            SpecialCalLogic.fixVFormulaHandle(ctx, dimNumMap, dim2Number);
            // Each returned string is a cell position that ExcelUtils splits into row and column.
            List<String> cals = ReportCalculateHelper.calculateSheet(sheet, ctx);
            for (String cal : cals) {
                Cell cell = sheet.getCell(ExcelUtils.pos2Y(cal), ExcelUtils.pos2X(cal));
                if (cell.getValue() instanceof Exception) {
                    cell.setValue(null);//强制消除异常提示，不需要向用户报出来。
                }
            }

        }

    }


    /**
     * For every row of the area and every calculate info, writes the rewritten formula into the
     * calculate column, or clears that cell's formula when no other mapped column in the row has a
     * value. Example: area rows 5 to 7, calculate column "c" at index 4, other columns at 2 and 3;
     * row 6 with both blank gets a null formula.
     */
    private static void packFormula(List<CalculateInfo> calculateInfos, RangeModel rm, Sheet sheet) {
        Map<String, Integer> map = getColMap(rm, sheet);
        for (int row = rm.getY_start(); row <= rm.getY_end(); row++) {
            for (CalculateInfo cal : calculateInfos) {
                // Lowercased to match the keys that getColMap stores.
                int col = map.get(cal.getCalcol().toLowerCase());
                if (checkRowNeedCal(sheet, row, col, map.values())) {
                    // The lambda needs an effectively final copy of the loop row.
                    int finalRow = row;
                    // A formula that fails to parse comes back as null, which also clears the
                    // cell.
                    String formula = paserFormula(cal.getFormula(), (colnum) -> {
                        ReferenceExpr r = new ReferenceExpr();
                        r.setRow(finalRow);
                        r.setCol(map.get(colnum.toLowerCase()));
                        return r;
                    });
                    sheet.getCell(row, col).setFormula(formula);
                } else {
                    sheet.getCell(row, col).setFormula(null);
                }

            }
        }
    }

    /**
     * Returns true at the first other mapped column whose value has non-empty text. The current
     * column is skipped, so a value already sitting in it does not keep its own formula. Other
     * calculate columns count like data columns.
     */
    private static boolean checkRowNeedCal(Sheet sheet, int row, int curCol, Collection<Integer> cols) {
        for (int col : cols) {
            if (col == curCol) {
                continue;
            }
            Object value = sheet.getCell(row, col).getValue();
            if (value != null && StringUtils.isNotEmpty(value.toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Member numbers for entity, year, period, scenario and currency are read from the spread
     * manager.
     */
    private static ICalContext getCalCtx(String modelNum, SpreadManager sm) {
        return new CalContext(modelNum, SpreadMemberUtil.getDimNumberBySm(sm, DimTypesEnum.ENTITY), SpreadMemberUtil.getDimNumberBySm(sm, DimTypesEnum.YEAR)
            , SpreadMemberUtil.getDimNumberBySm(sm, DimTypesEnum.PERIOD), SpreadMemberUtil.getDimNumberBySm(sm, DimTypesEnum.SCENARIO),
            SpreadMemberUtil.getDimNumberBySm(sm, DimTypesEnum.CURRENCY));
    }

    /**
     * Headers sit in the row just above the area's first row. Each header cell with an ext column
     * number maps that number, lowercased, to its column index. Example: an area starting at row 3
     * reads row 2.
     */
    private static Map<String, Integer> getColMap(RangeModel rm, Sheet sheet) {
        int startRowIndex = rm.getY_start();
        int headerCol = startRowIndex - 1;
        Map<String, Integer> map = new HashMap<>();
        for (int col = rm.getX_start(); col <= rm.getX_end(); col++) {
            Cell cell = sheet.getCell(headerCol, col);
            if (cell.getEXTColNumber() != null) {
                map.put(cell.getEXTColNumber().toLowerCase(), col);
            }
        }
        return map;
    }

    /**
     * Parses the text, then walks the tree and replaces every EDC call (any letter case) with the
     * expression that custom builds from its first argument. That argument must be a string
     * literal because of the cast. Example: EDC("amount")*2 on row 7 becomes a reference to row 7
     * in the column mapped to "amount". A parse failure is logged at info level and gives null.
     */
    private static String paserFormula(String formula, Function<String, Expression> custom) {
        Expression expression = null;
        try {
            expression = ExcelFormulaPaserHelper.parse(formula);
        } catch (Exception e) {
            LOGGER.info(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 10));
            return null;
        }
        expression = ExcelFormulaPaserHelper.walk(expression, (IEditableExpressionHandler) expr -> {
            if (expr instanceof FunctionExpr) {
                if (((FunctionExpr) expr).getFuncionName().equalsIgnoreCase(EDC)) {
                    return custom.apply(((StringExpr) ((FunctionExpr) expr).getParameters().get(0)).getValue());
                }
            }
            return expr;
        });
        return expression.toString();
    }
}
