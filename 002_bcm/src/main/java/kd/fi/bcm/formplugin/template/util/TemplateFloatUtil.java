/*
 * Works on the float settings of a template's spread. Each area (PositionInfo) holds base points,
 * and each base point has a member range ("dyna range") that runs horizontally or vertically, plus
 * inner lines placed by an offset within that range. Cell lookups go through
 * getBasePointInfoByRowAndCol, which the area, display pattern and write-back helpers build on.
 * Scope helpers turn the member scopes of inner lines into ids, numbers or a query filter. The
 * other helpers lock cells on the client, gather tips about members that no longer exist, sync
 * area ranges into the template model and fill float placeholders in formulas. Every method is
 * static and the class keeps no state.
 */
package kd.fi.bcm.formplugin.template.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.ColDimensionEntry;
import kd.fi.bcm.business.template.model.RowDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.IDimMember;

/** Helpers of the float settings of a template: finding float areas, base points and inner lines of a cell, member scopes, locks. */
public class TemplateFloatUtil {

    private static final Pattern FLOAT_PARAM = Pattern.compile("@([\\w.]+)");

    /**
     * A single cell such as "B3" is widened to "B3:B3", so RangeModel always receives a start:end
     * pair.
     */
    private static RangeModel range(String range) {
        return new RangeModel(range.contains(":") ? range : range + ":" + range);
    }

    /**
     * Bounds are inclusive on both axes; rows are compared with Y and columns with X. A null or
     * empty range holds no cell, so it is never parsed.
     */
    private static boolean contains(String range, int row, int col) {
        if (range == null || range.isEmpty()) {
            return false;
        }
        RangeModel r = range(range);
        return row >= r.getY_start() && row <= r.getY_end() && col >= r.getX_start() && col <= r.getX_end();
    }

    /** The float base point whose member range holds the cell, else the one whose data part holds it. */
    public static BasePointInfo getBasePointInfoByRowAndCol(SpreadManager sm, int row, int col) {
        // First pass: a cell inside a member range returns that base point, ahead of any data-area
        // match in any area.
        for (PositionInfo ps : sm.getAreaManager().getPostionInfoSet()) {
            for (BasePointInfo bp : ps.getBasePoints()) {
                if (contains(bp.getDynaRange(), row, col)) {
                    return bp;
                }
            }
        }
        // Second pass: inside an area that holds the cell, a horizontal base point matches on
        // column alone and a vertical one on row alone. For example, a horizontal member range
        // over columns 3 to 5 matches any cell of the area in column 4, whatever its row.
        for (PositionInfo ps : sm.getAreaManager().getPostionInfoSet()) {
            if (ps.getAreaRange() != null && ps.isInArea(row, col)) {
                for (BasePointInfo bp : ps.getBasePoints()) {
                    RangeModel dyna = range(bp.getDynaRange());
                    if (bp.isDirectHoriz() ? col >= dyna.getX_start() && col <= dyna.getX_end() : row >= dyna.getY_start() && row <= dyna.getY_end()) {
                        return bp;
                    }
                }
            }
        }
        // Null when no member range holds the cell and no base point of an area holding it spans
        // its row or column.
        return null;
    }

    /** The float area of the base point that holds the cell (see getBasePointInfoByRowAndCol). */
    public static PositionInfo getPositionInfoByRowAndCol(SpreadManager sm, int row, int col) {
        BasePointInfo bp = getBasePointInfoByRowAndCol(sm, row, col);
        if (bp != null) {
            // The area returned is the first one whose base point list contains the found base
            // point (compared with equals).
            for (PositionInfo ps : sm.getAreaManager().getPostionInfoSet()) {
                if (ps.getBasePoints().contains(bp)) {
                    return ps;
                }
            }
        }
        return null;
    }

    /** The area whose float member ranges or data range hold the cell. */
    public static PositionInfo getPositionInfobyMemberCell(SpreadManager sm, int row, int col) {
        PositionInfo ps = getPositionInfoByRowAndCol(sm, row, col);
        // Otherwise this falls back to the area the spread manager reports at the cell, which
        // covers cells of areas that have no matching base point.
        return ps != null ? ps : sm.getInAreaPositionByXY(row, col);
    }

    public static PositionInfo getPositionInfobyCell(SpreadManager sm, String pos) {
        // pos is a cell name such as "B3": pos2Y gives its row and pos2X its column, in the (row,
        // col) order used throughout this class.
        return getPositionInfobyMemberCell(sm, ExcelUtils.pos2Y(pos), ExcelUtils.pos2X(pos));
    }

    /** The inner lines (floating or with a member scope) of the base point range through the member cell. */
    public static BasePointInnerLineInfo[] findInnerInfoFromFolatSetting(SpreadManager sm, int row, int col) {
        List<BasePointInnerLineInfo> result = new ArrayList<>();
        for (PositionInfo ps : sm.getAreaManager().getPostionInfoSet()) {
            for (BasePointInfo bp : ps.getBasePoints()) {
                if (!contains(bp.getDynaRange(), row, col)) {
                    continue;
                }
                RangeModel dyna = range(bp.getDynaRange());
                // Offset of the cell's line inside the range: the row distance from the top for a
                // horizontal base point, otherwise the column distance from the left. For example,
                // horizontal range B5:D7 with the cell on row 6 gives 1.
                int index = bp.isDirectHoriz() ? row - dyna.getY_start() : col - dyna.getX_start();
                for (BasePointInnerLineInfo line : bp.getBasePointInnerLineInfo()) {
                    // Only lines at that offset that float or carry a member scope are kept. Lines
                    // from several base points add up when their ranges overlap the cell.
                    if (line.getOffset() == index && (line.isFloated() || !line.getDynaMembScopes().isEmpty())) {
                        result.add(line);
                    }
                }
            }
        }
        return result.toArray(new BasePointInnerLineInfo[0]);
    }

    public static PositionInfo.FloatMemDisplayPattern findFloatDisplayPattern(SpreadManager sm, int row, int col) {
        BasePointInfo bp = getBasePointInfoByRowAndCol(sm, row, col);
        // The area passed in comes from a second search over the same sets, so it is the area that
        // lists the base point found.
        return bp == null ? null : bp.getFloatMemDisplayPattern(getPositionInfoByRowAndCol(sm, row, col));
    }

    /** The range "A1:B1" of the cells of an inner line inside its base point range; "" when the line has no place. */
    public static String appendLineArea(BasePointInnerLineInfo line, BasePointInfo bp) {
        if (line.getOffset() < 0) {
            return "";
        }
        RangeModel dyna = range(bp.getDynaRange());
        // This reverses the offset computed in findInnerInfoFromFolatSetting. A horizontal line is
        // a row across the range's columns, and a vertical line is a column down its rows. For
        // example, horizontal B5:D7 with offset 2 gives B7:D7.
        if (bp.isDirectHoriz()) {
            int row = dyna.getY_start() + line.getOffset();
            return ExcelUtils.xy2Pos(dyna.getX_start(), row) + ":" + ExcelUtils.xy2Pos(dyna.getX_end(), row);
        }
        int col = dyna.getX_start() + line.getOffset();
        return ExcelUtils.xy2Pos(col, dyna.getY_start()) + ":" + ExcelUtils.xy2Pos(col, dyna.getY_end());
    }

    public static void invokeJsSetF7TypeCellMethod(String range, String startPos, IClientViewProxy proxy, int f7type) {
        Map<String, Object> cell = new HashMap<>(2);
        // The single cell sent to the client spread "report" is the start position, split into its
        // row and column.
        cell.put(SpreadProperties.SetF7TypeCellMethod.R.k(), ExcelUtils.pos2Y(startPos));
        cell.put(SpreadProperties.SetF7TypeCellMethod.C.k(), ExcelUtils.pos2X(startPos));
        List<Map<String, Object>> cells = new ArrayList<>(1);
        cells.add(cell);
        Map<String, Object> features = new HashMap<>(4);
        features.put(SpreadProperties.SetF7TypeCellMethod.RANGE.k(), range);
        features.put(SpreadProperties.SetF7TypeCellMethod.CELL.k(), cells);
        features.put(SpreadProperties.SetF7TypeCellMethod.SELECTTYPE.k(), f7type);
        SpreadClientInvoker.invokeSetF7TypeCellMethod(proxy, "report", features);
    }

    /** Member ids and numbers of a list of member scopes. */
    private static void collectScope(List<DynaMembScopeInfo> scopes, long modelId, Set<Long> ids, Set<String> numbers) {
        for (DynaMembScopeInfo scope : scopes) {
            IDimMember m = scope.getMember();
            // Each scope becomes a range item for its member, carrying the dimension code, id,
            // number, range id, custom flag and model. Every member that matchItems reports is
            // added to both sets, so duplicates across scopes collapse.
            MembRangeItem item = new MembRangeItem(m.getDimension().getUqCode(), m.getId(), m.getNumber(), scope.getRangeId(), scope.isCustom(), modelId);
            item.matchItems(c -> {
                ids.add(c.getId());
                numbers.add(c.getNumber());
            });
        }
    }

    /** The member filter of the scopes of an inner line, or null when the line has no scope (every member of the dimension). */
    public static QFilter getFilterByInnerInfo(BasePointInnerLineInfo line, long modelId, long dimensionId) {
        return getFloatQFilter(modelId, dimensionId, line.getDynaMembScopes(), line.getDimension().getNumber());
    }

    public static QFilter getFloatQFilter(long modelId, long dimensionId, List<DynaMembScopeInfo> scopes, String dimNumber) {
        // Null instead of a filter, so callers have to treat null as "no restriction".
        if (scopes == null || scopes.isEmpty()) {
            return null;
        }
        Set<Long> ids = new HashSet<>();
        // Numbers go into a set that is thrown away; only ids reach the filter.
        collectScope(scopes, modelId, ids, new HashSet<>());
        // The filter is dimension = dimensionId AND id in the collected ids.
        QFilter filter = new QFilter("dimension", "=", dimensionId);
        filter.and(new QFilter("id", "in", ids));
        return filter;
    }

    /** The member numbers in the scopes of an inner line, or null when it has no scope. */
    public static Set<String> getNumbersByInnerInfo(BasePointInnerLineInfo line, long modelId) {
        if (line.getDynaMembScopes().isEmpty()) {
            return null;
        }
        Set<String> numbers = new HashSet<>();
        collectScope(line.getDynaMembScopes(), modelId, new HashSet<>(), numbers);
        return numbers;
    }

    public static List<Long> getMemIdsByCell(Cell cell, long modelId) {
        List<Long> ids = new ArrayList<>();
        if (cell.getMemberFromUserObject() != null) {
            for (IDimMember m : cell.getMemberFromUserObject()) {
                // Null members and members with id 0 are skipped. A cell with no members gives an
                // empty list, never null.
                if (m != null && m.getId() != 0L) {
                    ids.add(m.getId());
                }
            }
        }
        return ids;
    }

    public static void setMsgBack2Cell(long modelId, SpreadManager sm, int row, int col) {
        // The short form rebuilds the text from the cell's members, marks the cell as changed and
        // flags the spread as modified.
        setMsgBack2Cell(modelId, sm, row, col, null, false, true);
    }

    public static void setMsgBack2Cell(long modelId, SpreadManager sm, int row, int col, String msg, boolean silent, boolean changeVal) {
        // The area and base point are looked up from the cell before this delegates to the full
        // form.
        setMsgBack2Cell(modelId, sm, row, col, msg, silent, changeVal, getPositionInfoByRowAndCol(sm, row, col), getBasePointInfoByRowAndCol(sm, row, col));
    }

    /** Writes the member text (msg, or the members of the cell shown in the area's display pattern) back into the cell. */
    public static void setMsgBack2Cell(long modelId, SpreadManager sm, int row, int col, String msg, boolean silent, boolean changeVal, PositionInfo ps, BasePointInfo bp) {
        Cell cell = sm.getBook().getSheet(0).getCell(row, col);
        if (msg == null) {
            PositionInfo.FloatMemDisplayPattern pattern = bp == null ? null : bp.getFloatMemDisplayPattern(ps);
            // The display mode is 0 when there is no pattern, otherwise the pattern's ordinal plus
            // one, so the first pattern gives 1.
            msg = cell.displayDimMsg(pattern == null ? 0 : pattern.ordinal() + 1);
        }
        cell.setValue(msg);
        cell.setChangeVal(changeVal);
        // silent only skips the spread's modified flag; the value and the change flag are set
        // either way.
        if (!silent) {
            sm.setModified(true);
        }
    }

    /** Records a member of a float setting that no longer exists: template number -> float range -> setting kind -> members. */
    public static void collectNotExitMemForFLoat(String floatRange, IDimMember member, String kind, Map<String, Map<String, Map<String, List<IDimMember>>>> notExitMember, String templateNumber) {
        // The nested maps are created on demand, so repeated calls for the same template, range
        // and kind add to one list.
        notExitMember.computeIfAbsent(templateNumber, k -> new HashMap<>()).computeIfAbsent(floatRange, k -> new HashMap<>())
                .computeIfAbsent(kind, k -> new ArrayList<>()).add(member);
    }

    /**
     * Builds one sentence for each range and kind, with member numbers joined by commas, and
     * prefixes each template's sentences with its name when withTemplate is set. An empty map
     * gives "". The order follows HashMap iteration when the map was built by
     * collectNotExitMemForFLoat.
     */
    public static String getTipsForNotExitMember(Map<String, Map<String, Map<String, List<IDimMember>>>> notExitMember, boolean withTemplate) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Map<String, Map<String, List<IDimMember>>>> t : notExitMember.entrySet()) {
            if (withTemplate) {
                sb.append(String.format(ResManager.loadKDString("模板“%s”", "TemplateFloatUtil_0", "fi-bcm-formplugin"), t.getKey()));
            }
            for (Map.Entry<String, Map<String, List<IDimMember>>> r : t.getValue().entrySet()) {
                for (Map.Entry<String, List<IDimMember>> k : r.getValue().entrySet()) {
                    List<String> numbers = new ArrayList<>();
                    for (IDimMember m : k.getValue()) {
                        numbers.add(m.getNumber());
                    }
                    sb.append(String.format(ResManager.loadKDString("浮动区域%1$s的%2$s成员%3$s不存在，已从浮动设置中移除；", "TemplateFloatUtil_1", "fi-bcm-formplugin"),
                            r.getKey(), kindName(k.getKey()), String.join(",", numbers)));
                }
            }
        }
        return sb.toString();
    }

    /**
     * The three known kind keys get a localized label; any other key is shown as it is.
     */
    private static String kindName(String kind) {
        switch (kind) {
            case "floatmemtext":
                return ResManager.loadKDString("浮动范围", "TemplateFloatUtil_2", "fi-bcm-formplugin");
            case "unfloatmem":
                return ResManager.loadKDString("非浮动范围", "TemplateFloatUtil_3", "fi-bcm-formplugin");
            case "newmembas":
                return ResManager.loadKDString("新增成员位置", "TemplateFloatUtil_4", "fi-bcm-formplugin");
            default:
                return kind;
        }
    }

    /** Whether a float can be set on the area: type 2 (rows) needs no other area beside it, type 1 (columns) none above or below it. */
    public static boolean isCanFloatSet(int type, String select, String areaRange, Set<PositionInfo> positions) {
        // areaRange may be a single cell; it is widened like any other range.
        RangeModel area = range(areaRange);
        for (PositionInfo ps : positions) {
            // Areas without a range, and the area itself, are not counted as neighbours.
            if (ps.getAreaRange() == null || ps.getAreaRange().equals(areaRange)) {
                continue;
            }
            RangeModel other = ps.getRange();
            // Two intervals overlap when each starts no later than the other ends. For example,
            // rows 3-6 and 6-9 overlap, while 3-5 and 6-9 do not. Any type other than 2 compares
            // columns.
            boolean overlap = type == 2
                    ? other.getY_start() <= area.getY_end() && other.getY_end() >= area.getY_start()
                    : other.getX_start() <= area.getX_end() && other.getX_end() >= area.getX_start();
            if (overlap) {
                return false;
            }
        }
        return true;
    }

    /** A boolean choice the user saved for the model and application, else the default. */
    public static boolean isTrue(String key, boolean defaultValue, ApplicationTypeEnum app, String modelId) {
        // A missing record, an empty config or a missing key each give the default. Any other
        // value is read by its text, ignoring case, so "TRUE" gives true and "yes" gives false.
        DynamicObject userSelect = UserSelectUtil.getUserSelectById(modelId, "config", app);
        if (userSelect == null) {
            return defaultValue;
        }
        String config = userSelect.getString("config");
        if (config == null || config.isEmpty()) {
            return defaultValue;
        }
        Object v = JSONObject.parseObject(config).get(key);
        return v == null ? defaultValue : Boolean.parseBoolean(v.toString());
    }

    /** A range is no longer modifiable as a member combination once a float is set on it. */
    public static boolean checkIfCanChangeMember(PositionInfo ps, String pos) {
        // Also true when there is no area at all.
        return ps == null || ps.getBasePoints().isEmpty();
    }

    /** The cells ("r", "c") of the float member ranges of the area plus its start cell. */
    public static List<Map<String, Object>> getAbountCells(PositionInfo ps) {
        List<Map<String, Object>> cells = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        List<String> ranges = new ArrayList<>();
        // The start position comes first. A cell covered by several ranges appears once, at its
        // first place, tracked by its "row,col" key. For example, start B5 with member range B5:D5
        // gives three cells, not four.
        ranges.add(ps.getStartPosition());
        for (BasePointInfo bp : ps.getBasePoints()) {
            ranges.add(bp.getDynaRange());
        }
        for (String rg : ranges) {
            RangeModel r = range(rg);
            for (int row = r.getY_start(); row <= r.getY_end(); row++) {
                for (int col = r.getX_start(); col <= r.getX_end(); col++) {
                    if (seen.add(row + "," + col)) {
                        Map<String, Object> cell = new HashMap<>(2);
                        cell.put("r", row);
                        cell.put("c", col);
                        cells.add(cell);
                    }
                }
            }
        }
        return cells;
    }

    /** Removes from the start cell the members of the dimensions laid along the float (columns for a horizontal float, rows else). */
    public static void removeStartPointMem(Cell cell, AreaRangeEntry area, boolean directHoriz) {
        List<IDimMember> members = cell.getMemberFromUserObject();
        if (members == null) {
            return;
        }
        // Dimensions are collected by number, and members are matched to them by their dimension's
        // number; null members stay in the list.
        Set<String> dims = new HashSet<>();
        if (directHoriz) {
            for (ColDimensionEntry e : area.getColDimEntries()) {
                dims.add(e.getDimension().getNumber());
            }
        } else {
            for (RowDimensionEntry e : area.getRowDimEntries()) {
                dims.add(e.getDimension().getNumber());
            }
        }
        members.removeIf(m -> m != null && dims.contains(m.getDimension().getNumber()));
    }

    private static List<Map<String, Object>> lockCells(PositionInfo ps) {
        List<Map<String, Object>> cells = new ArrayList<>();
        for (BasePointInfo bp : ps.getBasePoints()) {
            RangeModel r = range(bp.getDynaRange());
            Map<String, Object> cell = new HashMap<>(4);
            // One lock entry per base point: its top-left row and column plus its row and column
            // counts. For example, B5:D7 gives 3 rows and 3 columns.
            cell.put(SpreadProperties.LockCellMethod.R.k(), r.getY_start());
            cell.put(SpreadProperties.LockCellMethod.C.k(), r.getX_start());
            cell.put(SpreadProperties.LockCellMethod.RC.k(), r.getY_end() - r.getY_start() + 1);
            cell.put(SpreadProperties.LockCellMethod.CC.k(), r.getX_end() - r.getX_start() + 1);
            cells.add(cell);
        }
        return cells;
    }

    /** Unlocks the float member ranges of the former area and locks those of the current one. */
    public static void setFloatAreaCellLock(IFormView view, String spreadKey, PositionInfo current, PositionInfo last) {
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        // The former area is unlocked before the current one is locked, so cells shared by both
        // end up locked. An area without base points sends nothing to the client.
        if (last != null && !lockCells(last).isEmpty()) {
            SpreadClientInvoker.invokeUnLockCellMethod(proxy, spreadKey, lockCells(last));
        }
        if (current != null && !lockCells(current).isEmpty()) {
            SpreadClientInvoker.invokeLockCellMethod(proxy, spreadKey, lockCells(current));
        }
    }

    /** The float data area that holds the cell: "area" (the area range) and "dynarange" (its member range); null when the cell is in none. */
    public static Map<String, String> getFloatAreaforAcct(int row, int col, SpreadManager sm) {
        for (PositionInfo ps : sm.getAreaManager().getPostionInfoSet()) {
            for (BasePointInfo bp : ps.getBasePoints()) {
                // The match is on each base point's data area within its area, not on its member
                // range; the first hit in iteration order is returned.
                RangeModel data = bp.getDataArea(ps);
                if (row >= data.getY_start() && row <= data.getY_end() && col >= data.getX_start() && col <= data.getX_end()) {
                    Map<String, String> result = new HashMap<>(2);
                    result.put("area", ps.getAreaRange());
                    result.put("dynarange", bp.getDynaRange());
                    return result;
                }
            }
        }
        return null;
    }

    /** Carries the current ranges of the spread's areas (moved by inserted or deleted rows/columns) into the template's area entries. */
    public static void setRightFloatModel(SpreadManager sm, TemplateModel template) {
        for (AreaRangeEntry entry : template.getAreaRangeEntries()) {
            for (PositionInfo ps : sm.getAreaManager().getPostionInfoSet()) {
                // An entry matches an area by either the area's original start position or its
                // current one, so an entry already updated still finds its area. The first
                // matching area wins, and entries with no start position are left as they are.
                if (entry.getStartPosition() != null && (entry.getStartPosition().equals(ps.getOriginalStartPosition()) || entry.getStartPosition().equals(ps.getStartPosition()))) {
                    entry.setStartPosition(ps.getStartPosition());
                    entry.setAreaRange(ps.getAreaRange());
                    break;
                }
            }
        }
    }

    /**
     * The formula of a float cell with its float placeholders ("@dim") filled with the cell's members; an
     * empty cell takes the formula of its column (row) in the template line of the float. Empty when there is none.
     */
    public static String fillMemberToFloatFormula(SpreadManager sm, int row, int col, long modelId, long templateId) {
        Cell cell = sm.getBook().getSheet(0).getCell(row, col);
        // The cell's own formula is preferred. The stored template is read only when that formula
        // is blank and the cell lies in a float.
        String formula = cell == null ? null : cell.getFormula();
        BasePointInfo bp = getBasePointInfoByRowAndCol(sm, row, col);
        if ((formula == null || formula.isEmpty()) && bp != null) {
            // Reads the template's saved spread by id. It takes the cell at the float's original
            // member range: a horizontal float keeps the row and uses the range's first column,
            // and a vertical one keeps the column and uses its first row.
            DynamicObject template = QueryServiceHelper.queryOne("bcm_templateentity", "data", new QFilter("id", "=", templateId).toArray());
            SpreadManager templateSm = template == null ? null : JsonSerializerUtil.toSpreadManager(template.getString("data"));
            if (templateSm != null) {
                RangeModel origin = range(bp.getOriginalDynaRange());
                Cell line = bp.isDirectHoriz() ? templateSm.getBook().getSheet(0).getCell(row, origin.getX_start())
                        : templateSm.getBook().getSheet(0).getCell(origin.getY_start(), col);
                formula = line == null ? null : line.getFormula();
            }
        }
        // Formulas without "@" are returned as they are, whether null, empty or plain.
        if (formula == null || formula.isEmpty() || !formula.contains("@")) {
            return formula;
        }
        // Members of the line across the float are gathered first and the cell's own members last,
        // so for a dimension both carry, the cell's member wins.
        Map<String, String> members = new HashMap<>();
        if (bp != null) {
            RangeModel dyna = range(bp.getDynaRange());
            int from = bp.isDirectHoriz() ? dyna.getY_start() : dyna.getX_start();
            int to = bp.isDirectHoriz() ? dyna.getY_end() : dyna.getX_end();
            // Walks the member range along the float: its rows in the cell's column for a
            // horizontal base point, otherwise its columns in the cell's row.
            for (int i = from; i <= to; i++) {
                Cell memberCell = bp.isDirectHoriz() ? sm.getBook().getSheet(0).getCell(i, col) : sm.getBook().getSheet(0).getCell(row, i);
                putMembers(memberCell, members);
            }
        }
        putMembers(cell, members);
        Matcher m = FLOAT_PARAM.matcher(formula);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // Names are looked up in lower case, as putMembers stores them, and an unknown name
            // leaves its placeholder as it is. For example, Entity=E01 turns "@Entity+@Acct" into
            // "E01+@Acct" when no Acct member is known. quoteReplacement keeps any $ or \ in a
            // number literal.
            String number = members.get(m.group(1).toLowerCase(Locale.ENGLISH));
            m.appendReplacement(sb, Matcher.quoteReplacement(number == null ? m.group() : number));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static void putMembers(Cell cell, Map<String, String> members) {
        if (cell == null || cell.getMemberFromUserObject() == null) {
            return;
        }
        for (IDimMember m : cell.getMemberFromUserObject()) {
            if (m != null && m.getDimension() != null) {
                // Keys are lowercased with English rules, so lookups ignore case. A later member
                // of the same dimension overwrites an earlier one.
                members.put(m.getDimension().getNumber().toLowerCase(Locale.ENGLISH), m.getNumber());
            }
        }
    }
}
