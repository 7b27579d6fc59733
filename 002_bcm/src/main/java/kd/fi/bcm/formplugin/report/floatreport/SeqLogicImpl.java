/*
 * Assigns sequence members to the lines of float areas. The constructors record the dimension
 * number of the first inner line flagged seq, either from one base point or from the first base
 * point in the spread manager that has one. The pool of sequence members is the set of children,
 * ordered by number, of the model's user-defined member flagged isseq. fillBackSeq walks each
 * float area that has a seq line and gives every filled line without a "seqobject" the next child
 * not yet used in that area. Only the spread-manager constructors set sm, modelId and
 * isDirectHoriz; the BasePointInfo constructor sets dimnumber alone.
 */
package kd.fi.bcm.formplugin.report.floatreport;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * Sequence lines of float areas: the cells of a sequence line carry a child of the model's sequence
 * parent member (user object "seqobject").
 */
public class SeqLogicImpl {

    /**
     * Entity queried for both the sequence parent and its children.
     */
    private static final String ENTITY = "bcm_userdefinedmembertree";
    /**
     * Cell user object key on a line's first cell holding the line's sequence IDimMember.
     */
    private static final String SEQOBJECT = "seqobject";

    private SpreadManager sm;
    private long modelId;
    /**
     * When true, each index along the area is a column and a line's cells are reached by row
     * offsets from Y_start; when false, rows and columns swap.
     */
    private boolean isDirectHoriz;
    private String dimnumber;

    public SeqLogicImpl(BasePointInfo basePoint) {
        this.dimnumber = findSeqDim(basePoint);
    }

    public SeqLogicImpl(SpreadManager sm, long modelId, boolean isDirectHoriz, String orgNumber) {
        this(sm, modelId, isDirectHoriz);
    }

    public SeqLogicImpl(SpreadManager sm, long modelId, boolean isDirectHoriz) {
        this.sm = sm;
        this.modelId = modelId;
        this.isDirectHoriz = isDirectHoriz;
        // The search stops at the first base point with a seq line; dimnumber stays null when
        // there is none.
        for (PositionInfo ps : sm.getAreaManager().getPostionInfoSet()) {
            for (BasePointInfo bp : ps.getBasePoints()) {
                String dim = findSeqDim(bp);
                if (dim != null) {
                    this.dimnumber = dim;
                    return;
                }
            }
        }
    }

    private static String findSeqDim(BasePointInfo basePoint) {
        for (BasePointInnerLineInfo line : basePoint.getBasePointInnerLineInfo()) {
            if (line.isSeq()) {
                return line.getDimension().getNumber();
            }
        }
        return null;
    }

    public String getDimnumber() {
        return dimnumber;
    }

    /** The model's sequence parent: the one user-defined member flagged isseq. */
    public static DimMember getParentSeqMem(long modelId) {
        // Takes the single row of the model flagged isseq, and its dimension name and number, to
        // build the parent member.
        DynamicObject obj = QueryServiceHelper.queryOne(ENTITY, "id,number,name,dimension.number,dimension.name",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("isseq", "=", true)});
        Dimension dim = new Dimension(obj.getString("dimension.name"), obj.getString("dimension.number"), ENTITY);
        DimMember mem = new DimMember(obj.getString("name"), obj.getString("number"), null, dim);
        mem.setId(obj.getLong("id"));
        return mem;
    }

    /** The numbers of the sequence members (the children of the sequence parent), in number order. */
    public List<String> getSeqnumbers() {
        List<String> numbers = new ArrayList<>(10);
        // Each call queries the parent and then its children.
        for (DynamicObject child : querySeqMembers(getParentSeqMem(modelId))) {
            numbers.add(child.getString("number"));
        }
        return numbers;
    }

    private DynamicObjectCollection querySeqMembers(DimMember parent) {
        // Ordering by number fixes the order in which fillBackSeq hands out children.
        return QueryServiceHelper.query(ENTITY, "id,number,name",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("parent", "=", parent.getId())}, "number");
    }

    /**
     * Gives each filled float line without a sequence member the next sequence member not yet used in
     * its area. Returns false when the sequence members run out.
     */
    public boolean fillBackSeq() {
        // Children are queried once and shared by all areas, while the used set below is per area,
        // so the same child can be given to lines in different areas.
        DimMember parent = getParentSeqMem(modelId);
        DynamicObjectCollection children = querySeqMembers(parent);
        Sheet sheet = sm.getBook().getSheet(0);
        for (PositionInfo ps : sm.getAreaManager().getPostionInfoSet()) {
            if (!ps.isFloatPosition()) {
                continue;
            }
            for (BasePointInfo bp : ps.getBasePoints()) {
                if (findSeqDim(bp) == null) {
                    continue;
                }
                RangeModel range = SpreadAreaUtil.getRangModel(bp.getDynaRange());
                // A horizontal area is walked over its columns X_start..X_end, and a vertical one
                // over its rows Y_start..Y_end.
                int start = isDirectHoriz ? range.getX_start() : range.getY_start();
                int end = isDirectHoriz ? range.getX_end() : range.getY_end();
                Set<String> used = new HashSet<>();
                List<Cell> toFill = new ArrayList<>(10);
                for (int i = start; i <= end; i++) {
                    Cell seqCell = lineCell(sheet, range, 0, i);
                    Object seq = seqCell.getUserObject(SEQOBJECT);
                    if (seq != null) {
                        used.add(((IDimMember) seq).getNumber());
                    } else if (isFilled(sheet, range, bp, i)) {
                        toFill.add(seqCell);
                    }
                }
                // The search restarts at 0 for each area and skips children already used there.
                // With children [S1, S2, S3], S2 used and two lines to fill, the lines get S1 and
                // S3; a third line makes the method return false.
                int next = 0;
                for (Cell cell : toFill) {
                    while (next < children.size() && used.contains(children.get(next).getString("number"))) {
                        next++;
                    }
                    if (next >= children.size()) {
                        // Cells filled before this point keep the members they were given.
                        return false;
                    }
                    DynamicObject child = children.get(next++);
                    // The new member takes the parent's dimension.
                    DimMember mem = new DimMember(child.getString("name"), child.getString("number"), null, parent.getDimension());
                    mem.setId(child.getLong("id"));
                    cell.setUserObject(SEQOBJECT, mem);
                }
            }
        }
        return true;
    }

    /** A sequence line's member sits on the line's first cell (offset 0). */
    private Cell lineCell(Sheet sheet, RangeModel range, int offset, int index) {
        // Horizontal: row Y_start+offset, column index. Vertical: row index, column
        // X_start+offset.
        return isDirectHoriz ? sheet.getCell(range.getY_start() + offset, index)
                : sheet.getCell(index, range.getX_start() + offset);
    }

    private boolean isFilled(Sheet sheet, RangeModel range, BasePointInfo bp, int index) {
        for (BasePointInnerLineInfo line : bp.getBasePointInnerLineInfo()) {
            // Sequence and hidden lines are not counted as content, so only other floated lines
            // make a line count as filled.
            if (line.isFloated() && !line.isSeq() && !line.isIshide()) {
                List<IDimMember> mems = lineCell(sheet, range, line.getOffset(), index).getMemberFromUserObject();
                if (mems != null && !mems.isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }
}
