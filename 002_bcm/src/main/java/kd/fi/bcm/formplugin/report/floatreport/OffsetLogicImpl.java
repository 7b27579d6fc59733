/*
 * Removes offsetting float lines from the rows queried for a float area. It collects the
 * fixed-member lists named by the area's offset indexes and the dimensions of the floated lines.
 * It groups the rows by their values in those dimensions and sums the money of each group's rows
 * that match an offset column. Groups that sum to zero are deleted from rows in place, and "cwp"
 * is set in the thread cache when anything was removed.
 */
package kd.fi.bcm.formplugin.report.floatreport;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.fi.bcm.business.sql.MemberGroupKey;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * Offset (elimination) of a consolidation float area: with the offset flag, the float lines whose amounts in
 * the area's offset columns (PositionInfo#getOffsetIndex, indexes of the fixed positions) net to zero are
 * offset and dropped from the rows; "cwp" is put in the thread cache when any line was dropped.
 */
public class OffsetLogicImpl {

    public static void cleanMdData(SpreadManager sm, TemplateModel templateModel, PositionInfo positionInfo,
            BasePointInfo basePointInfo, List<Row> rows, boolean isOffset, long orgId) {
        List<Integer> offsetIndex = positionInfo.getOffsetIndex();
        // Without the offset flag, rows or offset indexes, the rows are left untouched.
        if (!isOffset || rows == null || rows.isEmpty() || offsetIndex == null || offsetIndex.isEmpty()) {
            return;
        }
        List<List<IDimMember>> offsetColumns = new ArrayList<>(offsetIndex.size());
        for (Integer index : offsetIndex) {
            // The members that identify the fixed position at this index; absent or empty lists
            // are skipped, so every list passed to inColumns has at least one member.
            List<IDimMember> members = basePointInfo.getFixMemberPosition().get(index);
            if (members != null && !members.isEmpty()) {
                offsetColumns.add(members);
            }
        }
        List<String> floatDims = new ArrayList<>(4);
        for (BasePointInnerLineInfo line : basePointInfo.getBasePointInnerLineInfo()) {
            if (line.isFloated()) {
                floatDims.add(line.getDimension().getNumber());
            }
        }
        // Nothing to match against or nothing to group by, so no line can be offset.
        if (offsetColumns.isEmpty() || floatDims.isEmpty()) {
            return;
        }
        int[] floatCols = new int[floatDims.size()];
        for (int i = 0; i < floatCols.length; i++) {
            // Column positions are read from the first row and then used for every row.
            floatCols[i] = rows.get(0).getColIndex(floatDims.get(i));
        }
        Map<MemberGroupKey, List<Row>> lines = new LinkedHashMap<>(16);
        for (Row row : rows) {
            // Rows with equal values in all float columns form one line; the LinkedHashMap keeps
            // lines in first-seen order.
            lines.computeIfAbsent(MemberGroupKey.create(floatCols, row), k -> new ArrayList<>(4)).add(row);
        }
        boolean dropped = false;
        for (List<Row> lineRows : lines.values()) {
            BigDecimal sum = BigDecimal.ZERO;
            boolean hit = false;
            for (Row row : lineRows) {
                // Only rows in an offset column count toward the sum; a null money value adds
                // nothing.
                if (inColumns(row, offsetColumns)) {
                    hit = true;
                    BigDecimal money = row.getBigDecimal(FacTabFieldDefEnum.FIELD_MONEY.getField());
                    if (money != null) {
                        sum = sum.add(money);
                    }
                }
            }
            // A line with no row in an offset column is kept even though its sum is zero. Money of
            // 100 and -100 gives 0 and the line is removed, while 100 and -60 gives 40 and it
            // stays; signum also treats 0.00 as zero.
            if (hit && sum.signum() == 0) {
                for (Iterator<Row> it = rows.iterator(); it.hasNext();) {
                    if (lineRows.contains(it.next())) {
                        it.remove();
                    }
                }
                dropped = true;
            }
        }
        if (dropped) {
            // The flag is only ever set here, never cleared.
            ThreadCache.put("cwp", true);
        }
    }

    /**
     * True when, for at least one column, every member's number equals the row's value in that
     * member's dimension column.
     */
    private static boolean inColumns(Row row, List<List<IDimMember>> columns) {
        for (List<IDimMember> members : columns) {
            boolean match = true;
            for (IDimMember member : members) {
                if (!member.getNumber().equals(row.getString(member.getDimension().getNumber()))) {
                    match = false;
                    break;
                }
            }
            if (match) {
                return true;
            }
        }
        return false;
    }
}
