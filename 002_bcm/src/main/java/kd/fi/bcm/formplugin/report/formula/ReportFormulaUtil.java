/*
 * Synchronizes spreadsheet formulas across the float (dynamic) areas of a report and answers
 * questions about cells in those areas. copyExcel walks every position with base points, and
 * addExcel takes each base cell's formula on sheet 0. If that formula uses only Excel-evaluable
 * functions, addExcel rewrites its references for each float position and returns the changes as
 * r/c/f maps that copyExcel pushes to the client view. getCellFormula separately looks up an
 * integration rule formula by the cell's dimension and member keys across the org's ancestors.
 * getMemberGroupCell, isFloatAreaCell and isMemberGroup classify cells by area range and by the
 * dimension members they carry.
 */
package kd.fi.bcm.formplugin.report.formula;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.register.FormulaRegister;
import kd.fi.bcm.business.util.IntergrationUtil;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.fel.common.ObjectUtils;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.Domain;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.AreaExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;

import org.apache.commons.collections4.CollectionUtils;

public class ReportFormulaUtil {

    private static final Log LOG = LogFactory.getLog(ReportFormulaUtil.class);

    /**
     * Cache key under which getMemberGroupCell stores its result; being a fixed constant, it does
     * not distinguish one spreadModel from another.
     */
    public static final String MEMBER_GROUP_CELL = "getMemberGroupCells";

    /**
     * Looks up the integration rule formula for the cell's members, searching the org and its parents.
     */
    public static String getCellFormula(Cell cell, long modelId, long orgId, long tmpId) {
        // A null or empty member list yields no formula.
        if (null == cell.getMemberFromUserObject() || cell.getMemberFromUserObject().isEmpty()) {
            return null;
        }
        // Each member contributes its original number, if non-empty, or else its number, plus its
        // dimension number, each followed by '|'. For example, members A1 of Account and E1 of
        // Entity give dimKey "Account|Entity|" and membKey "A1|E1|", which must match the stored
        // keys exactly, order included.
        StringBuilder dimKey = new StringBuilder();
        StringBuilder membKey = new StringBuilder();
        if (cell.getMemberFromUserObject() != null) {
            cell.getMemberFromUserObject().forEach(
                    (m) -> {
                        if (StringUtils.isNotEmpty(((DimMember) m).getOriNumber())) {
                            membKey.append(((DimMember) m).getOriNumber()).append('|');
                        } else {
                            membKey.append(m.getNumber()).append('|');
                        }
                        dimKey.append(m.getDimension().getNumber()).append('|');
                    });
        }
        List<String> orgparent = IntergrationUtil.getOrgParentNodeList(String.valueOf(modelId), String.valueOf(orgId));
        // "0" is added last so that rules stored with org 0 are also matched.
        orgparent.add("0");
        Map<String, DynamicObject> acctmap = new HashMap<>();
        QFilter qf1 = QFilter.of("template= ? and dimkey=? and membkey=?", tmpId, dimKey.toString(), membKey.toString());
        QFilter qf2 = new QFilter("org", "in", orgparent);
        DynamicObjectCollection allRules = QueryServiceHelper.query("bcm_intergration_entity", "id,dimkey,membkey,org.id,floatarea,floatindex,datafrom", new QFilter[]{qf1, qf2});
        Map<String, List<DynamicObject>> org2Rules = IntergrationUtil.classRulesByOrg(allRules);
        // Rules are fed into acctmap org by org in the order of orgparent, so the order of that
        // list decides which rule addRulesObjToMap sees first.
        for (String orgnode : orgparent) {
            List<DynamicObject> rules = org2Rules.get(orgnode);
            if (rules == null) {
                continue;
            }
            for (DynamicObject dot : rules) {
                IntergrationUtil.addRulesObjToMap(acctmap, dot);
            }
        }
        if (acctmap.size() == 0) {
            return null;
        }
        // Only one rule's datafrom is returned: the first value in acctmap's iteration order.
        String formula = acctmap.values().iterator().next().getString("datafrom");
        // The leading "=" is stripped, so "=A1+B1" is returned as "A1+B1".
        if (formula.startsWith("=")) {
            formula = formula.substring(1);
        }
        return formula;

    }

    public static void copyExcel(SpreadManager spreadModel, IClientViewProxy view, String spreadKey) {
        for (PositionInfo positionInfo : spreadModel.getAreaManager().getPostionInfoSet()) {
            if (positionInfo.getBasePoints() == null || positionInfo.getBasePoints().size() <= 0) {
                continue;
            }
            for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {
                // Ranges are "start:end" strings; each end is turned into a Point whose x is the
                // column and y the row.
                String[] range = positionInfo.getAreaRange().split(":");
                String[] floatRange = basePointInfo.getDynaRange().split(":");
                Point start = ExcelUtils.pos2Point(range[0]);
                Point end = ExcelUtils.pos2Point(range[1]);
                Point floatStart = ExcelUtils.pos2Point(floatRange[0]);
                Point floatEnd = ExcelUtils.pos2Point(floatRange[1]);
                // Only the start of the original float range is needed: it is the base position
                // the stored formula was written for.
                String[] originalRange = basePointInfo.getOriginalDynaRange().split(":");
                Point originFloatStart = ExcelUtils.pos2Point(originalRange[0]);
                boolean directHoriz = basePointInfo.isDirectHoriz();

                Sheet sheet = spreadModel.getBook().getSheet(0);
                List<Map> formulas;
                // In a horizontal float the area's rows are iterated and the float runs across
                // columns; in a vertical float the columns are iterated and the float runs down
                // rows.
                if (directHoriz) {
                    formulas = ReportFormulaUtil.addExcel(start.y, end.y, floatStart.x, floatEnd.x, sheet, directHoriz, originFloatStart.x);
                } else {
                    formulas = ReportFormulaUtil.addExcel(start.x, end.x, floatStart.y, floatEnd.y, sheet, directHoriz, originFloatStart.y);
                }
                if (CollectionUtils.isNotEmpty(formulas)) {
                    SpreadClientInvoker.invokeSetFormulaMethod(view, spreadKey, formulas);
                }
            }
        }
    }

    /**
     * j walks the fixed axis from direcStart to direcEnd. The cell at floatStart on that line is
     * the base whose formula is copied to positions floatStart+1..floatEnd. The result holds one
     * map per cell whose formula was changed, in the format collectCellFormula builds.
     */
    private static List<Map> addExcel(int direcStart, int direcEnd, int floatStart, int floatEnd, Sheet sheet, boolean directHoriz, int originStart) {
        List<String> excelNotSupportFormulas = FormulaRegister.getExcelNotSupportFormulas();
        List<Map> formulas = new ArrayList<>(16);
        for (int j = direcStart; j <= direcEnd; j++) {
            int row;
            int col;
            Cell cell = directHoriz ? sheet.getCell(j, floatStart) : sheet.getCell(floatStart, j);
            AtomicBoolean onlyExcel = new AtomicBoolean(true);
            if (cell.hasFormula()) {
                Expression ex = null;
                try {
                    // A saved originFormula is preferred over the displayed formula, so repeated
                    // runs start from the formula as written for the original position and shifts
                    // do not pile up.
                    Object originFormula = cell.getUserObject("originFormula");
                    String formula = originFormula == null ? cell.getFormula()
                            : originFormula.toString();
                    ex = ExcelFormulaPaserHelper.parse(formula);
                    isOnlyExcel(excelNotSupportFormulas, onlyExcel, ex);
                } catch (Exception e) {
                    // Any parse or check failure aborts the whole run as a business exception.
                    throw new KDBizException("formula parse error: " + e);
                }

                // Formulas calling a function from the not-supported list are left as they are and
                // not copied.
                if (onlyExcel.get()) {
                    AtomicBoolean hasRef = new AtomicBoolean(false);
                    List<ReferenceExpr> refParamList = new ArrayList<>();
                    List<AreaExpr> areaParamList = new ArrayList<>();
                    // The collected nodes belong to the parsed tree, so shifting them changes what
                    // ex.toString() returns.
                    ExcelFormulaPaserHelper.walk(ex, exp -> collectRefParam(exp, refParamList, areaParamList, hasRef));
                    // insert is how far the float area moved from its original start. For example,
                    // an original start of 3 and a current start of 5 give insert 2, so every
                    // reference is moved two steps along the float axis.
                    int insert = floatStart - originStart;
                    if (insert != 0) {
                        // the float area moved: shift the base cell's references by the offset
                        cell.setUserObject("originFormula", ex.toString());
                        shiftingFormula(directHoriz, refParamList, areaParamList, insert);
                        if (ObjectUtils.notEqual(ex.toString(), cell.getFormula())) {
                            collectCellFormula(ex, cell.getRow(), cell.getCol(), formulas);
                            cell.setFormula(ex.toString());
                        }
                    }

                    // The shift of 1 is applied to the same nodes on each pass, so it accumulates.
                    // With floatStart 5 and floatEnd 7, position 6 gets references one step past
                    // the base and position 7 two steps past it. Formulas without references are
                    // copied unchanged.
                    for (int i = floatStart + 1; i <= floatEnd; i++) {
                        if (hasRef.get()) {
                            shiftingFormula(directHoriz, refParamList, areaParamList, 1);
                        }

                        if (directHoriz) {
                            row = j;
                            col = i;
                        } else {
                            row = i;
                            col = j;
                        }

                        // A cell is written only when it has no formula or a different one.
                        // get_dim_attr formulas are set in the model but not sent to the client.
                        if (!sheet.getCell(row, col).hasFormula() || !ObjectUtils.equals(ex.toString(), sheet.getCell(row, col).getFormula())) {
                            sheet.getCell(row, col).setFormula(ex.toString());
                            if (!ex.toString().toLowerCase(Locale.ENGLISH).startsWith("get_dim_attr")) {
                                collectCellFormula(ex, row, col, formulas);
                            }
                        }
                    }
                }
            }

        }

        return formulas;
    }

    /**
     * Builds one entry for the client: "r" is the row, "c" the column and "f" the formula text.
     */
    private static void collectCellFormula(Expression ex, int row, int col, List<Map> formulas) {
        Map<String, Object> formula = new HashMap<>();
        formula.put("r", row);
        formula.put("c", col);
        formula.put("f", ex.toString());
        formulas.add(formula);
    }

    /**
     * Adds insert to column indexes for horizontal floats and to row indexes for vertical ones.
     * Both ends of an area reference are moved, so its size is kept.
     */
    private static void shiftingFormula(boolean directHoriz, List<ReferenceExpr> refParamList, List<AreaExpr> areaParamList, int insert) {
        if (refParamList.size() > 0) {
            for (ReferenceExpr referenceExpr : refParamList) {
                if (directHoriz) {
                    int col = referenceExpr.getCol() + insert;
                    referenceExpr.setCol(col);
                } else {
                    int row = referenceExpr.getRow() + insert;
                    referenceExpr.setRow(row);
                }
            }
        }
        if (areaParamList.size() > 0) {
            for (AreaExpr areaExpr : areaParamList) {
                if (directHoriz) {
                    int start_col = areaExpr.getStart_col() + insert;
                    int end_col = areaExpr.getEnd_col() + insert;
                    areaExpr.setStart_col(start_col);
                    areaExpr.setEnd_col(end_col);
                } else {
                    int start_row = areaExpr.getStart_row() + insert;
                    int end_row = areaExpr.getEnd_row() + insert;
                    areaExpr.setStart_row(start_row);
                    areaExpr.setEnd_row(end_row);
                }
            }
        }
    }

    /**
     * Sets onlyExcel to false once any function in the tree is on the not-supported list and does
     * not start with get_dim_attr. After that, the guard skips later nodes, so the flag never
     * returns to true. Non-function nodes leave it unchanged. The caller passes a flag that starts
     * at true.
     */
    public static void isOnlyExcel(List<String> excelNotSupportFormulas, AtomicBoolean onlyExcel, Expression ex) {
        ExcelFormulaPaserHelper.walk(ex, exp -> {
            if (onlyExcel.get() && exp instanceof FunctionExpr) {
                // Function names are lower-cased with the English locale before matching.
                onlyExcel.set(((FunctionExpr) exp).getFuncionName().toLowerCase(Locale.ENGLISH).startsWith("get_dim_attr")
                        || !excelNotSupportFormulas.contains(((FunctionExpr) exp).getFuncionName().toLowerCase(Locale.ENGLISH))
                        || exp instanceof ReferenceExpr);
            }
        });
    }

    /**
     * Collects single-cell and area references found during the walk, and sets hasRef if there is
     * at least one.
     */
    private static void collectRefParam(Expression ex, List<ReferenceExpr> refParamList, List<AreaExpr> areaParamList, AtomicBoolean hasRef) {
        if (ex instanceof ReferenceExpr) {
            refParamList.add((ReferenceExpr) ex);
            hasRef.set(true);
        } else if (ex instanceof AreaExpr) {
            areaParamList.add((AreaExpr) ex);
            hasRef.set(true);
        }
    }

    /**
     * Returns the get_dim_attr cells in each float that carry members for every dimension of their
     * area's opposite header. The list is built once per thread under MEMBER_GROUP_CELL.
     */
    public static List<Cell> getMemberGroupCell(SpreadManager spreadModel) {

        return ThreadCache.get(MEMBER_GROUP_CELL, () ->{
            List<Cell> resultList = new ArrayList<>(16);
            for (PositionInfo positionInfo : spreadModel.getAreaManager().getPostionInfoSet()) {
                if (positionInfo.getBasePoints() == null || positionInfo.getBasePoints().size() <= 0) {
                    continue;
                }
                Map<String, String> rowDim = new HashMap<>(16);
                Map<String, String> colDim = new HashMap<>(16);
                // The column and row domains of the position are flattened into dimension-number
                // to member-number maps; a null domain leaves its map empty.
                genTuples(spreadModel.getAreaManager().getColDimDomain(positionInfo), colDim);
                genTuples(spreadModel.getAreaManager().getRowDimDoman(positionInfo), rowDim);
                for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {
                    String[] range = positionInfo.getAreaRange().split(":");
                    String[] floatRange = basePointInfo.getDynaRange().split(":");
                    Point start = ExcelUtils.pos2Point(range[0]);
                    Point end = ExcelUtils.pos2Point(range[1]);
                    Point floatStart = ExcelUtils.pos2Point(floatRange[0]);
                    Point floatEnd = ExcelUtils.pos2Point(floatRange[1]);
                    boolean directHoriz = basePointInfo.isDirectHoriz();

                    int startR = start.y;
                    int startC = start.x;
                    int endR = end.y;
                    int endC = end.x;

                    // Only the float axis is narrowed to the float range; the other axis keeps the
                    // area's bounds.
                    if (directHoriz) {
                        startC = floatStart.x;
                        endC = floatEnd.x;
                    } else {
                        startR = floatStart.y;
                        endR = floatEnd.y;
                    }
                    Sheet sheet = spreadModel.getBook().getSheet(0);
                    // Only the first float column (horizontal) or first float row (vertical) is
                    // checked. Horizontal cells are compared against the row dimensions, vertical
                    // cells against the column dimensions.
                    if (directHoriz) {
                        for (int j = startR; j <= endR; j++) {
                            Cell cell = sheet.getCell(j, startC);
                            checkCellMemberGroup(resultList, rowDim, cell);
                        }
                    } else {
                        for (int j = startC; j <= endC; j++) {
                            Cell cell = sheet.getCell(startR, j);
                            checkCellMemberGroup(resultList, colDim, cell);
                        }
                    }
                }
            }
            return resultList;
        });

    }

    private static void checkCellMemberGroup(List<Cell> resultList, Map<String, String> rowDim, Cell cell) {
        // Cells must have a formula starting with get_dim_attr and must not be in an md data
        // domain before their members are checked.
        if (cell.hasFormula() && cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("get_dim_attr") && !cell.isMdDataDomain()) {
            boolean isMemberGroup = isMemberGroup(rowDim, cell);
            if (isMemberGroup) {
                resultList.add(cell);
            }
        }
    }

    /**
     * True when the cell falls within the area range of any position that has base points.
     * Positions without base points are ignored, so cells in them give false.
     */
    public static boolean isFloatAreaCell(SpreadManager spreadModel, Cell cell) {
        boolean isFloatAreaCell = false;
        for (PositionInfo positionInfo : spreadModel.getAreaManager().getPostionInfoSet()) {
            if (positionInfo.getBasePoints() == null || positionInfo.getBasePoints().size() <= 0) {
                continue;
            }
            String areaRang = positionInfo.getAreaRange();
            // Point takes the column first and the row second.
            Point cellPoint = new Point(cell.getCol(), cell.getRow());
            if (ExcelUtils.isWithInScope(areaRang, cellPoint.toString())) {
                return true;
            }
        }
        return isFloatAreaCell;
    }

    /**
     * A cell is a member group when it has a non-null member for every given dimension.
     */
    private static boolean isMemberGroup(Map<String, String> dims, Cell cell) {
        // The result starts as true, so an empty dims map makes any cell with a non-null member
        // list a member group.
        boolean isMemberGroup = true;
        Map<String, String> dimMp = new HashMap<>(16);
        if (cell.getMemberFromUserObject() != null) {
            for (IDimMember dimMember : cell.getMemberFromUserObject()) {
                // If two members share a dimension, the later one's number replaces the earlier
                // one's.
                dimMp.put(dimMember.getDimension().getNumber(), dimMember.getNumber());
            }
            for (Map.Entry<String, String> dim : dims.entrySet()) {
                if (!dimMp.containsKey(dim.getKey())) {
                    isMemberGroup = false;
                    continue;
                }
                if (dimMp.get(dim.getKey()) == null) {
                    isMemberGroup = false;
                }
            }
        } else {
            // A cell without a member list is never a member group.
            isMemberGroup = false;
        }
        return isMemberGroup;
    }

    /**
     * Records each non-null member's number under its dimension number; when two members share a
     * dimension, the later one wins.
     */
    private static void genTuples(Domain domain, Map<String, String> mapViewPoint) {
        if (domain == null) {
            return;
        }
        for (IDimMember m : domain.getAllMembers()) {
            if (m != null) {
                mapViewPoint.put(m.getDimension().getNumber(), m.getNumber());
            }
        }
    }
}
