/*
 * Describes one area of a template sheet. It holds the area's current start and range as
 * cell-address text, the same two values as first set, its float base points, its repeating blocks
 * and its display settings. The geometry queries parse areaRange on every call, so they follow the
 * latest text. adjustRange keeps the start, the range and each base point's float range in step
 * when rows or columns are inserted or deleted. The original start and range are left unchanged by
 * that.
 */
package kd.fi.bcm.spread.domain.view.builder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.event.AdjustRangeEvent;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.model.IDimension;

/** One area of a template: its start and range (e.g. "B3", "B3:F9"), its float base points and settings. */
public class PositionInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum FloatMemDisplayPattern {
        NAME, NAMEANDNUMBER, NUMBER;

        /**
         * Indexes are 1-based by declaration order (NAME 1, NAMEANDNUMBER 2, NUMBER 3), so
         * reordering the constants changes the indexes.
         */
        public int getIndex() {
            return ordinal() + 1;
        }
    }

    public enum FloatConfigSetting {
        TOTAL, PART;

        public int getIndex() {
            return ordinal() + 1;
        }
    }

    public enum FloatSummaryWay {
        SUPPORT, NONSUPPORT
    }

    public enum FloatOrgRange {
        LEAF, DIRECT
    }

    private String startPosition;
    private String areaRange;
    /**
     * These are set together with the current values only by the two-argument constructor or by
     * their own setters. adjustRange never touches them, so they keep the area as first laid out.
     */
    private String originalStartPosition;
    private String originalAreaRange;
    private List<BasePointInfo> basePoints = new ArrayList<>();
    private List<CircularInfo> circularInfos = new ArrayList<>();
    private ExtendInfo extendInfo;
    private FloatConfigSetting floatConfigSetting;
    private FloatMemDisplayPattern floatMemDisplayPattern;
    private FloatSummaryWay floatSummaryWay;
    private FloatOrgRange floatOrgRange;
    private List<Integer> offsetIndex;
    /**
     * Stays -1 until a caller sets it.
     */
    private int orgMemColIndex = -1;
    private Boolean showFloatMember;
    private Boolean showFolatNullOrZero;
    private Boolean showFolatText;
    private boolean split;
    private IDimension varDimension;

    public PositionInfo() {
    }

    public PositionInfo(String startPosition, String areaRange) {
        this.startPosition = startPosition;
        this.areaRange = areaRange;
        this.originalStartPosition = startPosition;
        this.originalAreaRange = areaRange;
    }

    public String getStartPosition() {
        return startPosition;
    }

    public void setStartPosition(String startPosition) {
        this.startPosition = startPosition;
    }

    public String getAreaRange() {
        return areaRange;
    }

    public void setAreaRange(String areaRange) {
        this.areaRange = areaRange;
    }

    public String getOriginalStartPosition() {
        return originalStartPosition;
    }

    public void setOriginalStartPosition(String originalStartPosition) {
        this.originalStartPosition = originalStartPosition;
    }

    public String getOriginalAreaRange() {
        return originalAreaRange;
    }

    public void setOriginalAreaRange(String originalAreaRange) {
        this.originalAreaRange = originalAreaRange;
    }

    /** The dimension whose member the page chooses for this area (a variable area), or null. */
    public IDimension getVarDimension() {
        return varDimension;
    }

    public void setVarDimension(IDimension varDimension) {
        this.varDimension = varDimension;
    }

    /**
     * A new RangeModel is parsed on each call. A change to areaRange is therefore seen by the next
     * query, and changes made to the returned model are not written back.
     */
    public RangeModel getRange() {
        return new RangeModel(areaRange);
    }

    /** The first row (from 0) of the area. */
    public int getFirstRow() {
        // Reads the row of the text before the colon, so a single address without a colon works as
        // well.
        return ExcelUtils.pos2Y(areaRange.split(":")[0]);
    }

    public int getRowSize() {
        return getRange().getRowSize();
    }

    public int getColSize() {
        return getRange().getColSize();
    }

    /**
     * All four bounds are inclusive.
     */
    public boolean isInArea(int row, int col) {
        RangeModel r = getRange();
        return row >= r.getY_start() && row <= r.getY_end() && col >= r.getX_start() && col <= r.getX_end();
    }

    public List<BasePointInfo> getBasePoints() {
        return basePoints;
    }

    public void setBasePoints(List<BasePointInfo> basePoints) {
        // Null becomes an empty list, so isFloatPosition and adjustRange can iterate without a
        // null check.
        this.basePoints = basePoints == null ? new ArrayList<>() : basePoints;
    }

    public boolean isFloatPosition() {
        // One base point is enough for the area to count as floating.
        return !basePoints.isEmpty();
    }

    public List<CircularInfo> getCircularInfos() {
        return circularInfos;
    }

    public ExtendInfo getExtendInfo() {
        return extendInfo;
    }

    public void setExtendInfos(ExtendInfo extendInfo) {
        this.extendInfo = extendInfo;
    }

    /** The area's float config setting; as a whole (TOTAL) when none is set. */
    public FloatConfigSetting getFloatConfigSetting() {
        return floatConfigSetting == null ? FloatConfigSetting.TOTAL : floatConfigSetting;
    }

    public void setFloatConfigSetting(FloatConfigSetting floatConfigSetting) {
        this.floatConfigSetting = floatConfigSetting;
    }

    public FloatMemDisplayPattern getFloatMemDisplayPattern() {
        return floatMemDisplayPattern;
    }

    public void setFloatMemDisplayPattern(FloatMemDisplayPattern floatMemDisplayPattern) {
        this.floatMemDisplayPattern = floatMemDisplayPattern;
    }

    public FloatSummaryWay getFloatSummaryWay() {
        return floatSummaryWay;
    }

    public void setFloatSummaryWay(FloatSummaryWay floatSummaryWay) {
        this.floatSummaryWay = floatSummaryWay;
    }

    public FloatOrgRange getFloatOrgRange() {
        return floatOrgRange;
    }

    public void setFloatOrgRange(FloatOrgRange floatOrgRange) {
        this.floatOrgRange = floatOrgRange;
    }

    public List<Integer> getOffsetIndex() {
        return offsetIndex;
    }

    public void setOffsetIndex(List<Integer> offsetIndex) {
        this.offsetIndex = offsetIndex;
    }

    public int getOrgMemColIndex() {
        return orgMemColIndex;
    }

    public void setOrgMemColIndex(int orgMemColIndex) {
        this.orgMemColIndex = orgMemColIndex;
    }

    /** Whether the float members are all shown; not when none is set. */
    public Boolean getShowFloatMember() {
        return showFloatMember == null ? Boolean.FALSE : showFloatMember;
    }

    public void setShowFloatMember(Boolean showFloatMember) {
        this.showFloatMember = showFloatMember;
    }

    public Boolean getShowFolatNullOrZero() {
        return showFolatNullOrZero;
    }

    public void setShowFolatNullOrZero(Boolean showFolatNullOrZero) {
        this.showFolatNullOrZero = showFolatNullOrZero;
    }

    public Boolean getShowFolatText() {
        return showFolatText;
    }

    public void setShowFolatText(Boolean showFolatText) {
        this.showFolatText = showFolatText;
    }

    public boolean isSplit() {
        return split;
    }

    public void setSplit(boolean split) {
        this.split = split;
    }

    /** Moves the area, its start and its base points over rows or columns inserted or deleted before or inside it. */
    public void adjustRange(AdjustRangeEvent e) {
        // The null checks let an area made with the no-argument constructor be adjusted without
        // failing.
        if (startPosition != null) {
            startPosition = shift(startPosition, e, true);
        }
        if (areaRange != null) {
            areaRange = shiftRange(areaRange, e);
        }
        // Base points are moved by the same event so that their float ranges follow the moved
        // area.
        for (BasePointInfo bp : basePoints) {
            if (bp.getDynaRange() != null) {
                bp.setDynaRange(shiftRange(bp.getDynaRange(), e));
            }
        }
    }

    private static String shiftRange(String range, AdjustRangeEvent e) {
        String[] parts = range.split(":");
        // Text without a colon is shifted as a single start. In a pair, the first address is
        // shifted as a start and the second as an end, so an insert at the area's first row grows
        // the area instead of moving it.
        return parts.length < 2 ? shift(parts[0], e, true) : shift(parts[0], e, true) + ":" + shift(parts[1], e, false);
    }

    /** A start at the insert position stays (the area grows); an end at it moves. */
    private static String shift(String pos, AdjustRangeEvent e, boolean isStart) {
        int x = ExcelUtils.pos2X(pos);
        int y = ExcelUtils.pos2Y(pos);
        // Operation 1 shifts the column index; any other operation shifts the row index.
        int v = e.getOperation() == 1 ? x : y;
        int p = e.getPosition();
        int off = e.getOffSet();
        if (off > 0) {
            // An insert moves a start only when it lies past p, and an end when it lies at or past
            // p. For example, inserting 2 rows at row 4 leaves a start at row 4 in place but moves
            // an end at row 4 to row 6.
            if (isStart ? v > p : v >= p) {
                v += off;
            }
        } else if (off < 0) {
            int lastDeleted = p - off - 1;
            if (v > lastDeleted) {
                v += off;
            } else if (v >= p) {
                v = isStart ? p : Math.max(p - 1, 0);
            }
        }
        return e.getOperation() == 1 ? ExcelUtils.xy2Pos(v, y) : ExcelUtils.xy2Pos(x, v);
    }

    @Override
    public String toString() {
        // The text form is only the range, and it is null when none is set.
        return areaRange;
    }
}
