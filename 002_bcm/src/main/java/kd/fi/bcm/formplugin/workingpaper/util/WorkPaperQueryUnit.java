/*
 * Builds and keeps up the work paper view on the first sheet of the spread manager.
 * initSpreadManagerForWp expands the template's columns into laid-out columns, resizes the sheet,
 * writes headers and cell members, and caches the laid columns. dealDisplayType and
 * handleDebitCreditColum read that cached list back, so they act on columns only after a layout
 * has run. Each public method edits the server sheet and sends the same cell values to the client
 * in one batch of row, column and value maps.
 */
package kd.fi.bcm.formplugin.workingpaper.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.bcm.business.serviceHelper.MemberTreeNode;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.workpaper.DimensionMemberDisplayTypeEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.workingpaper.model.Column;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.dynamic.event.AdjustRangeEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * Lays out a work paper for the report's organisation and keeps its display. The template's columns
 * (sheet user object "column_list") are spread over the sheet from the first area's start column: a column
 * that shows children takes one sheet column for the organisation and one per child organisation, a
 * debit/credit column takes two sheet columns per organisation. The laid-out columns go to the page cache
 * ("column_list"), with the fold labels of the column groups ("pluscell"), which the page reads back.
 */
public class WorkPaperQueryUnit {
    /**
     * One key for two stores: on the sheet it holds the template's columns, in the page cache the
     * laid-out columns.
     */
    private static final String COLUMN_LIST = "column_list";
    private static final String PLUS_CELL = "pluscell";
    /** Sheet columns of the last layout; the client gets the template's sheet again on each load, the cached sheet does not. */
    private static final String LAID_WIDTH = "wp_laid_width";
    /**
     * Values of a laid column's debit/credit marker; a column that is not split into a pair
     * carries null.
     */
    private static final String DEBIT = "0";
    private static final String CREDIT = "1";

    private final AbstractMultiReportPlugin plugin;
    private final String spreadKey;
    private TemplateModel template;
    private SpreadManager sm;

    public WorkPaperQueryUnit(AbstractMultiReportPlugin plugin, String spreadKey, TemplateModel template, SpreadManager sm) {
        this.plugin = plugin;
        this.spreadKey = spreadKey;
        this.template = template;
        this.sm = sm;
    }

    public TemplateModel getTemplate() {
        return template;
    }

    public SpreadManager getSm() {
        return sm;
    }

    /** Lays out the template's columns for the report's organisation, with the members of every data cell. */
    public void initSpreadManagerForWp() {
        Sheet sheet = sm.getBook().getSheet(0);
        Object serial = sheet.getUserObject(COLUMN_LIST);
        // With no column list or no area there is nothing to lay out; getStart and the row lookups
        // read area 0, so this check must come first.
        if (serial == null || template.getAreaRangeEntries().isEmpty()) {
            return;
        }
        List<Column> columns = (List<Column>) SerializationUtils.deSerializeFromBase64((String) serial);
        Point start = getStart();
        String modelNumber = plugin.getModelNumber();
        String orgNumber = String.valueOf(plugin.getCurrentReportCommonParam("number").get(DimTypesEnum.ENTITY));
        IDNumberTreeNode org = MemberReader.findEntityMemberByNum(modelNumber, orgNumber);

        List<Column> laid = new ArrayList<>();
        int templateWidth = 0;
        for (Column col : columns) {
            boolean loan = Boolean.TRUE.equals(col.getLoanShow());
            templateWidth += loan ? 2 : 1;
            List<Member> orgs = new ArrayList<>();
            // The first entry is the column's own organisation member, possibly null; the report
            // entity's children follow it only when the entity member was found.
            orgs.add(col.getOrg() == null ? null : col.getOrg().p2);
            if (Boolean.TRUE.equals(col.getDisplayChild()) && org != null) {
                for (IDNumberTreeNode child : org.getChildren()) {
                    orgs.add(toMember(child));
                }
            }
            for (Member o : orgs) {
                // The first entry, and any null member, keeps the template header; each child
                // entry takes the child's name, so a child-showing column over children E1 and E2
                // is headed header, E1, E2.
                String header = o == null || orgs.get(0) == o ? col.getHeaderName() : o.getName();
                // A debit/credit column yields a debit then a credit column per organisation with
                // the same header; headerText adds the suffix later.
                if (loan) {
                    laid.add(layColumn(col, header, o, DEBIT));
                    laid.add(layColumn(col, header, o, CREDIT));
                } else {
                    laid.add(layColumn(col, header, o, null));
                }
            }
        }
        // The cached sheet still holds the columns the last layout inserted, so they are taken out
        // first. For example, with a template width of 4 and a last width of 6, two columns are
        // removed from start.x + 4.
        Object lastWidth = sheet.getUserObject(LAID_WIDTH);
        if (lastWidth != null) {
            removeColumns(start.x + templateWidth, (Integer) lastWidth - templateWidth);
        }
        // Example: A plain, B debit/credit, and C showing two children give a template width of 1
        // + 2 + 1 = 4 and a laid size of 1 + 2 + 3 = 6, so two columns are inserted. The laid size
        // never falls below the width, so with no expansion the count is zero and nothing is
        // inserted.
        insertColumns(start.x + templateWidth, laid.size() - templateWidth);
        // Kept for the next layout's removal step above.
        sheet.putUserObject(LAID_WIDTH, laid.size());

        List<Integer> dataRows = getDataRows(sheet, start);
        List<Map<String, Object>> values = new ArrayList<>();
        // Laid column i goes to sheet column start.x + i, so colIndex is reset here from the list
        // position.
        for (int i = 0; i < laid.size(); i++) {
            Column col = laid.get(i);
            int x = start.x + i;
            col.setColIndex(x);
            // Headers live in the row just above the area's start row.
            Cell head = sheet.getCell(start.y - 1, x);
            head.setValue(headerText(col));
            values.add(updateCellMap(start.y - 1, x, head.getValue()));
            for (int r : dataRows) {
                Cell cell = sheet.getCell(r, x);
                // Members are cleared first so a repeated layout does not add a second set; row
                // members go in before the column's own.
                cell.clearMembersOfUserObject();
                cell.addDims2UserObject(getRowMembers(sheet, r, start.x));
                addColumnMembers(cell, col);
                // The cell is marked as multidimensional data only when its column has no formula.
                cell.setMdDataDomain(!col.hasFormula());
            }
        }
        List<Map<String, Object>> plusCell = new ArrayList<>();
        for (int i = 0; i < laid.size(); i++) {
            Column col = laid.get(i);
            // A run of adjacent columns with the same number forms a group; first marks its head
            // and group marks that a follower exists. For example, numbers A, B, B, C, C, C mark
            // heads at positions 1 and 3, and the lone A gets no label.
            boolean first = i == 0 || !laid.get(i - 1).getNumber().equals(col.getNumber());
            boolean group = i + 1 < laid.size() && laid.get(i + 1).getNumber().equals(col.getNumber());
            if (first && group) {
                // The header written above gets a leading minus and is sent again; plusCell maps
                // the column index, as a string, to that label.
                String label = "-" + sheet.getCell(start.y - 1, col.getColIndex()).getValue();
                sheet.getCell(start.y - 1, col.getColIndex()).setValue(label);
                values.add(updateCellMap(start.y - 1, col.getColIndex(), label));
                Map<String, Object> plus = new HashMap<>(2);
                plus.put(String.valueOf(col.getColIndex()), label);
                plusCell.add(plus);
            }
        }
        // Cached after colIndex and headers are set, since the other methods take positions and
        // headers from it.
        plugin.getPageCache().put(COLUMN_LIST, SerializationUtils.serializeToBase64(laid));
        plugin.getPageCache().put(PLUS_CELL, SerializationUtils.toJsonString(plusCell));
        SpreadClientInvoker.invokeUpdataValueMethod(plugin.getClientViewProxy(), spreadKey, values);
    }

    /**
     * Shows the row members (isOrg false: number, name or both) or the organisations of the child columns
     * (isOrg true, from orgCache by organisation id: number, name, short name or number with one of them).
     */
    public void dealDisplayType(DimensionMemberDisplayTypeEnum displayType, boolean isOrg, Map<Long, MemberTreeNode> orgCache) {
        Sheet sheet = sm.getBook().getSheet(0);
        // getStart reads area 0, so nothing is done without an area.
        if (template.getAreaRangeEntries().isEmpty()) {
            return;
        }
        Point start = getStart();
        List<Map<String, Object>> values = new ArrayList<>();
        if (isOrg) {
            // When no layout has been cached, the list is empty, no header changes, and an empty
            // list is cached.
            List<Column> laid = getLaidColumns();
            String groupNumber = null;
            // inGroup is the position inside a run of same-number columns, starting again at zero
            // when the number changes.
            int inGroup = 0;
            for (Column col : laid) {
                inGroup = col.getNumber().equals(groupNumber) ? inGroup + 1 : 0;
                groupNumber = col.getNumber();
                // Columns with no organisation member keep their header.
                if (col.getOrg() == null || col.getOrg().p2 == null) {
                    continue;
                }
                // At the head of a child-showing group, the entries for the column's own
                // organisation keep the template header: two entries for debit/credit, one
                // otherwise. For example, a debit/credit column with two children lays positions 0
                // to 5, and only 2 to 5 change. Columns that do not show children are relabelled
                // whenever their member is found.
                if (Boolean.TRUE.equals(col.getDisplayChild()) && inGroup < (Boolean.TRUE.equals(col.getLoanShow()) ? 2 : 1)) {
                    continue;
                }
                // Looked up by member id; an organisation missing from orgCache leaves the header
                // as it is.
                MemberTreeNode node = orgCache.get(col.getOrg().p2.getId());
                if (node == null) {
                    continue;
                }
                // The new text replaces the stored header name, and headerText adds the debit or
                // credit suffix again.
                col.setHeaderName(label(displayType, node.getNumber(), node.getName(), (String) node.getProperty("simplename")));
                Cell head = sheet.getCell(start.y - 1, col.getColIndex());
                head.setValue(headerText(col));
                values.add(updateCellMap(start.y - 1, col.getColIndex(), head.getValue()));
            }
            // Written back so later reads of the page cache see the new header names.
            plugin.getPageCache().put(COLUMN_LIST, SerializationUtils.serializeToBase64(laid));
        } else {
            // Each row-dimension cell of each data row is relabelled from the first member it
            // holds.
            int rowDims = template.getAreaRangeEntries().get(0).getRowDimEntries().size();
            for (int r : getDataRows(sheet, start)) {
                for (int c = start.x - rowDims; c < start.x; c++) {
                    Cell cell = sheet.getCell(r, c);
                    List<IDimMember> members = cell.getMemberFromUserObject();
                    if (members == null || members.isEmpty()) {
                        continue;
                    }
                    IDimMember m = members.get(0);
                    String name = m.getName();
                    // A member without a name takes it from the model's member with the same
                    // dimension and number, and keeps it so the next call skips the lookup.
                    if (name == null || name.isEmpty()) {
                        name = MemberReader.findMemberByNumber(plugin.getModelNumber(), m.getDimension().getNumber(), m.getNumber()).getName();
                        m.setName(name);
                    }
                    cell.setValue(label(displayType, m.getNumber(), name, m.getSimpleName()));
                    values.add(updateCellMap(r, c, cell.getValue()));
                }
            }
        }
        SpreadClientInvoker.invokeUpdataValueMethod(plugin.getClientViewProxy(), spreadKey, values);
    }

    /**
     * Splits the amount of each debit/credit column pair: the debit column keeps a positive amount, the
     * credit column shows a negative amount as positive; the other column of the pair is left empty.
     */
    public void handleDebitCreditColum() {
        if (template.getAreaRangeEntries().isEmpty()) {
            return;
        }
        Sheet sheet = sm.getBook().getSheet(0);
        Point start = getStart();
        List<Integer> dataRows = getDataRows(sheet, start);
        List<Map<String, Object>> values = new ArrayList<>();
        for (Column col : getLaidColumns()) {
            // Columns not split into a pair are left untouched.
            if (col.getDebitCredit() == null) {
                continue;
            }
            boolean debit = DEBIT.equals(col.getDebitCredit());
            for (int r : dataRows) {
                Cell cell = sheet.getCell(r, col.getColIndex());
                Object value = cell.getValue();
                // Cells without a number, such as empty or text cells, are kept as they are.
                if (!(value instanceof Number)) {
                    continue;
                }
                // Built from the string form, so a double 0.1 becomes the decimal 0.1 rather than
                // its binary expansion.
                BigDecimal amount = new BigDecimal(value.toString());
                // Example: 50 stays 50 in the debit column and is cleared in the credit column,
                // while -50 is cleared in the debit column and shows as 50 in the credit column.
                // Zero is cleared in both.
                BigDecimal shown = debit ? (amount.signum() > 0 ? amount : null) : (amount.signum() < 0 ? amount.negate() : null);
                cell.setValue(shown);
                values.add(updateCellMap(r, col.getColIndex(), shown));
            }
        }
        SpreadClientInvoker.invokeUpdataValueMethod(plugin.getClientViewProxy(), spreadKey, values);
    }

    /**
     * Start cell of the first area; the rest of the class uses x as the column and y as the row.
     */
    private Point getStart() {
        return ExcelUtils.pos2Point(template.getAreaRangeEntries().get(0).getStartPosition());
    }

    /**
     * Returns the last layout's columns, or a new empty list when none are cached.
     */
    private List<Column> getLaidColumns() {
        String cache = plugin.getPageCache().get(COLUMN_LIST);
        return cache == null ? new ArrayList<>() : (List<Column>) SerializationUtils.deSerializeFromBase64(cache);
    }

    /**
     * Copies the template column for one organisation and side. colIndex is copied but reset by
     * the layout loop, and the org pair keeps the template's dimension with the given member.
     */
    private static Column layColumn(Column col, String header, Member org, String debitCredit) {
        Column c = new Column(col.getNumber(), header, col.getColIndex(), col.getDisplayChild(), col.getFormula(), col.getLoanShow());
        c.setUseDefault(col.isUseDefault());
        c.setDebitCredit(debitCredit);
        c.setOrg(Pair.onePair(col.getOrg() == null ? null : col.getOrg().p1, org));
        c.setProcess(col.getProcess());
        c.setAuditTrial(col.getAuditTrial());
        c.setCurrency(col.getCurrency());
        return c;
    }

    /**
     * Only id, number and name are taken from the tree node.
     */
    private static Member toMember(IDNumberTreeNode node) {
        Member m = new Member();
        m.setId(node.getId());
        m.setNumber(node.getNumber());
        m.setName(node.getName());
        return m;
    }

    /**
     * Adds the localised debit or credit suffix to split columns; other columns show the header
     * name unchanged.
     */
    private static String headerText(Column col) {
        if (DEBIT.equals(col.getDebitCredit())) {
            return String.format(ResManager.loadKDString("%s借方", "WorkPaperTemplatePlugin_30", "fi-bcm-formplugin", new Object[0]), col.getHeaderName());
        }
        if (CREDIT.equals(col.getDebitCredit())) {
            return String.format(ResManager.loadKDString("%s贷方", "WorkPaperTemplatePlugin_31", "fi-bcm-formplugin", new Object[0]), col.getHeaderName());
        }
        return col.getHeaderName();
    }

    /**
     * Any display type not listed falls to the default and shows the name.
     */
    private static String label(DimensionMemberDisplayTypeEnum type, String number, String name, String simpleName) {
        switch (type) {
            case NUMBER:
                return number;
            case NUMBERANDNAME:
                return number + " " + name;
            case SIMPLE:
                return simpleName;
            case NUMBERANDSIMPLE:
                return number + " " + simpleName;
            default:
                return name;
        }
    }

    /** Inserts count sheet columns at col, on the sheet, in the client and in the sheet's areas. */
    private void insertColumns(int col, int count) {
        // A count of zero or less inserts nothing.
        if (count <= 0) {
            return;
        }
        Sheet sheet = sm.getBook().getSheet(0);
        List<Integer> cols = new ArrayList<>(count);
        // Each insertion at the same index pushes the earlier ones right, so the new columns end
        // up at col to col + count - 1, the indexes sent to the client.
        for (int i = 0; i < count; i++) {
            sheet.insertColumn(col);
            cols.add(col + i);
        }
        LinkedHashMap<String, Object> map = new LinkedHashMap<>(2);
        map.put("data", cols);
        SpreadClientInvoker.invokeInsertCol(plugin.getClientViewProxy(), spreadKey, map);
        // The areas' position info is shifted by count from col, so the ranges keep covering their
        // cells.
        AdjustRangeEvent adjust = new AdjustRangeEvent(col, 1, count);
        sm.getAreaManager().getPostionInfoSet().forEach(pos -> pos.adjustRange(adjust));
    }

    /** Takes the columns a former layout inserted out of the cached sheet and its areas again. */
    private void removeColumns(int col, int count) {
        if (count <= 0) {
            return;
        }
        Sheet sheet = sm.getBook().getSheet(0);
        // Each deletion at col pulls the next column into col, so count deletions remove col to
        // col + count - 1; the client is not called.
        for (int i = 0; i < count; i++) {
            sheet.delColumn(col);
        }
        AdjustRangeEvent adjust = new AdjustRangeEvent(col, 1, -count);
        sm.getAreaManager().getPostionInfoSet().forEach(pos -> pos.adjustRange(adjust));
    }

    /** The rows below the header whose row-dimension cells (left of the first area) hold members. */
    private List<Integer> getDataRows(Sheet sheet, Point start) {
        // The row-dimension cells are the rowDims columns just left of the area start.
        int rowDims = template.getAreaRangeEntries().get(0).getRowDimEntries().size();
        List<Integer> rows = new ArrayList<>();
        // Scans to the sheet's last row; a row is added once, at its first row-dimension cell that
        // holds a member.
        for (int r = start.y; r < sheet.getMaxRowCount(); r++) {
            for (int c = start.x - rowDims; c < start.x; c++) {
                List<IDimMember> members = sheet.getCell(r, c).getMemberFromUserObject();
                if (members != null && !members.isEmpty()) {
                    rows.add(r);
                    break;
                }
            }
        }
        return rows;
    }

    /**
     * Takes the first member of each row-dimension cell from left to right; cells without members
     * are skipped, so the list may be shorter than rowDims.
     */
    private List<IDimMember> getRowMembers(Sheet sheet, int r, int startX) {
        int rowDims = template.getAreaRangeEntries().get(0).getRowDimEntries().size();
        List<IDimMember> members = new ArrayList<>();
        for (int c = startX - rowDims; c < startX; c++) {
            List<IDimMember> cellMembers = sheet.getCell(r, c).getMemberFromUserObject();
            if (cellMembers != null && !cellMembers.isEmpty()) {
                members.add(cellMembers.get(0));
            }
        }
        return members;
    }

    /** The column's own entity (a child organisation), process, audit trail and currency; the rest come from the report. */
    private static void addColumnMembers(Cell cell, Column col) {
        // The entity is added only for a column with an organisation member, using the entity
        // dimension number when the pair has no dimension.
        if (col.getOrg() != null && col.getOrg().p2 != null) {
            cell.addDim2UserObject(toDimMember(col.getOrg(), DimTypesEnum.ENTITY.getNumber()));
        }
        // Process, audit trail and currency are each added only when their pair holds a member.
        for (Pair<kd.fi.bcm.business.template.model.Dimension, Member> pair : new Pair[]{col.getProcess(), col.getAuditTrial(), col.getCurrency()}) {
            if (pair != null && pair.p2 != null) {
                cell.addDim2UserObject(toDimMember(pair, null));
            }
        }
    }

    private static DimMember toDimMember(Pair<kd.fi.bcm.business.template.model.Dimension, Member> pair, String dimNumber) {
        kd.fi.bcm.business.template.model.Dimension d = pair.p1;
        // A missing template dimension is replaced by one whose name and number are both
        // dimNumber.
        Dimension dimension = d == null ? new Dimension(dimNumber, dimNumber, null) : new Dimension(d.getName(), d.getNumber(), null);
        DimMember member = new DimMember(pair.p2.getName(), pair.p2.getNumber(), null, dimension);
        member.setId(pair.p2.getId());
        return member;
    }

    /**
     * One cell update for the client: row, column and value under the keys of the update-value
     * call.
     */
    private static Map<String, Object> updateCellMap(int r, int c, Object value) {
        Map<String, Object> map = new HashMap<>(4);
        map.put(SpreadProperties.UpdataValueMethod.R.k(), r);
        map.put(SpreadProperties.UpdataValueMethod.C.k(), c);
        map.put(SpreadProperties.UpdataValueMethod.V.k(), value);
        return map;
    }
}
