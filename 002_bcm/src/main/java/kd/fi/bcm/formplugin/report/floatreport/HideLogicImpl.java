package kd.fi.bcm.formplugin.report.floatreport;

import java.util.Iterator;
import java.util.List;

import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * Hidden float lines: a hidden dimension takes the member number of the dimension named by its
 * numberfrom. The member number is kept on the line's first cell (user object "hidemember").
 */
public class HideLogicImpl {

    private static final String HIDEMEMBER = "hidemember";

    /** Drops the rows whose hidden dimension member differs from the member of its numberfrom dimension. */
    public static void filterRows(List<Row> rows, BasePointInfo basePointInfo, SpreadManager sm, long modelId, long orgId) {
        if (rows == null || rows.isEmpty()) {
            return;
        }
        for (BasePointInnerLineInfo line : basePointInfo.getBasePointInnerLineInfo()) {
            if (!line.isIshide() || line.getNumberfrom() == null) {
                continue;
            }
            String hideDim = line.getDimension().getNumber();
            for (Iterator<Row> it = rows.iterator(); it.hasNext(); ) {
                Row row = it.next();
                String hideNum = row.getString(hideDim);
                if (hideNum != null && !hideNum.equals(row.getString(line.getNumberfrom()))) {
                    it.remove();
                }
            }
        }
    }

    /** Keeps the hidden line's member number on the given first cell of the float line. */
    public static void fixHideMember(SpreadManager sm, Cell cell, BasePointInfo basePointInfo, String numbernum) {
        if (hideLine(basePointInfo) != null) {
            cell.setUserObject(HIDEMEMBER, numbernum);
        }
    }

    /**
     * Puts the hidden member of the cell's float line into the members of a data cell. Where the line
     * holds none yet, its number is taken from the cell's member of the numberfrom dimension and, when
     * record is true, kept on the line.
     */
    public static void checkAndFixHideMember(long modelId, SpreadManager sm, Cell cell, boolean record) {
        if (cell == null || !cell.isMdDataDomain() || cell.getMemberFromUserObject() == null) {
            return;
        }
        for (PositionInfo ps : sm.getAreaManager().getPostionInfoSet()) {
            if (!ps.isFloatPosition()) {
                continue;
            }
            for (BasePointInfo bp : ps.getBasePoints()) {
                BasePointInnerLineInfo line = hideLine(bp);
                if (line == null) {
                    continue;
                }
                RangeModel range = SpreadAreaUtil.getRangModel(bp.getDynaRange());
                int r = cell.getRow();
                int c = cell.getCol();
                boolean horiz = bp.isDirectHoriz();
                if (horiz ? c < range.getX_start() || c > range.getX_end() : r < range.getY_start() || r > range.getY_end()) {
                    continue;
                }
                Cell first = horiz ? sm.getBook().getSheet(0).getCell(range.getY_start(), c)
                        : sm.getBook().getSheet(0).getCell(r, range.getX_start());
                String hideNum = (String) first.getUserObject(HIDEMEMBER);
                if (hideNum == null) {
                    hideNum = cell.getMemberFromUserObjectDimNumbers().get(line.getNumberfrom());
                    if (hideNum == null) {
                        return;
                    }
                    if (record) {
                        first.setUserObject(HIDEMEMBER, hideNum);
                    }
                }
                IDNumberTreeNode node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId),
                        line.getDimension().getNumber(), hideNum);
                if (node == null) {
                    return;
                }
                DimMember hide = new DimMember(node.getName(), node.getNumber(), null, line.getDimension());
                hide.setId(node.getId());
                String dim = line.getDimension().getNumber();
                List<IDimMember> members = cell.getMemberFromUserObject();
                members.removeIf(m -> m != null && m.getDimension() != null && dim.equals(m.getDimension().getNumber()));
                members.add(hide);
                cell.resetCachedMemberList();
                return;
            }
        }
    }

    private static BasePointInnerLineInfo hideLine(BasePointInfo basePointInfo) {
        for (BasePointInnerLineInfo line : basePointInfo.getBasePointInnerLineInfo()) {
            if (line.isIshide()) {
                return line;
            }
        }
        return null;
    }
}
