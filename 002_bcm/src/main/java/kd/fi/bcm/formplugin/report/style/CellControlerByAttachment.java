/*
 * controlStyle reads the dimension strings of notes that have at least one file, then builds a
 * string for each data cell. It builds that string in the model's dimension order, from the page
 * and viewpoint members overlaid by the cell's own members, and matches by plain string equality.
 * Matching cells get a marker in the server spread model, and their positions go to the client
 * spread in a single style call. Call setRangeModel first to limit the cells checked.
 */
package kd.fi.bcm.formplugin.report.style;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * Marks the data cells of the report (in the range, else the whole sheet) that carry a cell attachment: a
 * bcm_chknoteinfo of attachment type "1" whose dimensionstr is the cell's dimension combination
 * (DimensionCombination form "Dim:member|..."), with files in bcm_chkattachment. Marked cells get the user
 * object "attachment" and a back colour; other cells lose the mark.
 */
public class CellControlerByAttachment {

    private static final String ATTACHMENT = "attachment";
    private static final String MARK_COLOR = "#FFF2CC";
    private final AbstractMultiReportPlugin plugin;
    /**
     * When this is null, controlStyle walks the whole first sheet.
     */
    private RangeModel rangeModel;

    public CellControlerByAttachment(AbstractMultiReportPlugin plugin) {
        this.plugin = plugin;
    }

    public void setRangeModel(RangeModel rangeModel) {
        this.rangeModel = rangeModel;
    }

    public void controlStyle() {
        long modelId = plugin.getModelId();
        // This is queried once per call, so each cell lookup is a set test, not a query.
        Set<String> attached = getAttachedDimensionStrs(modelId);
        List<String> dimOrder = new ArrayList<>(16);
        // Ordering by dseq fixes the order combineStr writes; a cell matches only if its stored
        // dimensionstr uses the same order.
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number",
                new QFilter[]{new QFilter("model", "=", modelId)}, "dseq")) {
            dimOrder.add(dim.getString("number"));
        }
        Map<String, String> common = new HashMap<>(16);
        List<IDimMember> commonMembers = new ArrayList<>(plugin.getSpreadModel().getFilter().getPageDomain().getAllMembers());
        // Viewpoint members are put after page members, so a dimension found in both keeps its
        // viewpoint member.
        commonMembers.addAll(plugin.getSpreadModel().getFilter().getViewPointDomain().getAllMembers());
        for (IDimMember m : commonMembers) {
            common.put(m.getDimension().getNumber(), m.getNumber());
        }
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), plugin.getSpreadKey());
        List<Map<String, Object>> ranges = new ArrayList<>(16);
        Sheet sheet = plugin.getSpreadModel().getBook().getSheet(0);
        java.util.function.Consumer<Cell> mark = cell -> {
            // Cells outside the data domain are skipped and keep any marker they already had.
            if (!cell.isMdDataDomain()) {
                return;
            }
            // The map is copied per cell so one cell's members never leak into the next; a cell's
            // own member overrides the shared member of its dimension.
            Map<String, String> members = new HashMap<>(common);
            for (IDimMember m : cell.getMemberFromUserObject()) {
                members.put(m.getDimension().getNumber(), m.getNumber());
            }
            if (attached.contains(combineStr(dimOrder, members))) {
                cell.setUserObject(ATTACHMENT, 1);
                // This adds a 1×1 range at the cell; all ranges are styled together after the
                // walk.
                ranges.add(invoker.packedStyleCellMap(cell.getRow(), cell.getCol(), 1, 1, null));
            } else {
                cell.removeUserObject(ATTACHMENT);
            }
        };
        if (rangeModel != null) {
            sheet.iteratorRangeCells(rangeModel, mark);
        } else {
            sheet.iteratorRangeCells(0, sheet.getMaxRowCount() - 1, 0, sheet.getMaxColumnCount() - 1, false, mark);
        }
        // The client call is skipped when no cell matched.
        if (!ranges.isEmpty()) {
            Map<String, Object> style = new HashMap<>(2);
            style.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), MARK_COLOR);
            invoker.setStyle(ranges, style);
        }
    }

    private static Set<String> getAttachedDimensionStrs(long modelId) {
        Set<String> result = new HashSet<>(16);
        Map<Long, String> notes = new HashMap<>(16);
        // Maps note id to dimensionstr. Notes without any bcm_chkattachment row never reach the
        // result.
        for (DynamicObject note : QueryServiceHelper.query("bcm_chknoteinfo", "id,dimensionstr", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("attachmenttype", "=", "1")})) {
            notes.put(note.getLong("id"), note.getString("dimensionstr"));
        }
        // Returning here avoids an "in" query with an empty id set.
        if (notes.isEmpty()) {
            return result;
        }
        for (DynamicObject att : QueryServiceHelper.query("bcm_chkattachment", "noteinfo",
                new QFilter[]{new QFilter("noteinfo", "in", notes.keySet())})) {
            result.add(notes.get(att.getLong("noteinfo")));
        }
        return result;
    }

    /**
     * Dimensions in dimOrder come first, then leftover ones in HashMap order. For example, order
     * [Entity, Account] with {Account=A1, Entity=E1} gives "Entity:E1|Account:A1".
     */
    private static String combineStr(List<String> dimOrder, Map<String, String> members) {
        Map<String, String> ordered = new LinkedHashMap<>(16);
        for (String dim : dimOrder) {
            if (members.containsKey(dim)) {
                ordered.put(dim, members.get(dim));
            }
        }
        members.forEach(ordered::putIfAbsent);
        StringBuilder sb = new StringBuilder();
        ordered.forEach((dim, member) -> sb.append(sb.length() == 0 ? "" : "|").append(dim).append(':').append(member));
        return sb.toString();
    }
}
