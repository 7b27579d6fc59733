/*
 * Builds a streamed Excel workbook that lists check records from bcm_checkrecord with their entry
 * rows. Callers must call initService first, which creates the sheet, font, number format and cell
 * styles, and then exportDetail. exportDetail writes a two-row header from the model's column
 * config and pages through the record ids in ORDER_BY order. Each record's entries are merged,
 * grouped by the check template's dimensions and written in alternating fills, followed by a
 * merged subtotal row, and a grand total row closes the sheet. The totals are summed from amounts
 * kept in the userObject side map, keyed by row and column, rather than read back from cells.
 * allRecord and completeRecod expose progress while the export runs.
 */
package kd.fi.bcm.formplugin.check;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.awt.Color;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.check.helper.CheckRecordHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.CheckStatusEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;
import kd.fi.bcm.common.enums.DiffTypeEnum;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;

/**
 * Each instance holds one workbook and one sheet and keeps a running row pointer, so it supports a
 * single export; a second exportDetail call would write into the same sheet again.
 */
public class CheckDetailExport {

    /**
     * Point size applied to the one shared font in initService, so every style that uses
     * commonStyle gets this size.
     */
    public static final int FONT_SIZE = 9;

    /**
     * Font family set on the shared font in initService.
     */
    public static final String FONT_NAME = "宋体";

    /**
     * Number of record ids loaded per page in buildDetailReport; 250 ids give pages of 100, 100
     * and 50.
     */
    public static final int PAGE_SIZE = 100;

    /**
     * SXSSF row access window of 50000: once more rows than this have been created, the oldest are
     * flushed to a temporary file and getRow can no longer reach them.
     */
    private SXSSFWorkbook wb = new SXSSFWorkbook(50000);

    /**
     * Created in initService and shared by every cell style through commonStyle, so it must exist
     * before any style is built.
     */
    private Font font = null;

    /**
     * Single output sheet, created in initService; it stays null until then.
     */
    private SXSSFSheet sheet = null;

    /**
     * Side store of per-cell values such as signed money, subtotals and header keys, read back
     * when subtotal and total rows are summed.
     */
    private UserObject userObject = new UserObject();

    /**
     * Model whose column config, free dimensions and open-check setting (CheckHelper.isOpenOC)
     * shape the export.
     */
    private Long modelId;

    /**
     * Record ids to export; their count becomes allRecord and sets the page bounds.
     */
    private List<Long> ids;

    /**
     * Passed to CheckHelper.getColumnConfig together with modelId to choose the column layout.
     */
    private String createType;

    /**
     * Label mode for entity and template cells: "number", "name" or "numbername" (number, a dash,
     * then name). Any other value prints an empty string.
     */
    private String showStyle;

    /**
     * Decimal places in the numeric cell format; initService replaces null with 2.
     */
    private Integer userScale;

    /**
     * Style for both header rows, built in initService.
     */
    private XSSFCellStyle headStyle = null;

    /**
     * Index 0 comes from getTextStyle type 1 and index 1 from type 2; groups pick one by parity so
     * neighbouring groups get different fills.
     */
    private XSSFCellStyle[] textStyle = null;

    /**
     * Numeric counterpart of textStyle with the same index-by-group-parity rule, using the
     * dataFormate format.
     */
    private XSSFCellStyle[] numStyle = null;

    /**
     * Index 0 is the right-aligned numeric subtotal style, index 1 the centred text subtotal
     * style.
     */
    private XSSFCellStyle[] subtotalStyle = null;

    /**
     * Same layout as subtotalStyle, used on the final total row.
     */
    private XSSFCellStyle[] totalStyle = null;

    /**
     * Workbook format index built in initService from userScale and shared by every numeric style;
     * styles must be created after it is set.
     */
    private Short dataFormate = null;

    /**
     * Total number of records to export, set from ids.size() in initService and used as the page
     * bound.
     */
    private Integer allRecord = 0;

    /**
     * Count of records fully written, subtotal row included; it rises inside the page loop and can
     * be read through getCompleteRecod.
     */
    private Integer completeRecod = 0;

    /**
     * Border colour applied by commonStyle; initService sets it before any style is built.
     */
    private XSSFColor borderColor = null;

    /**
     * Amount column keys that get a per-record subtotal and a grand total. Prefixed keys such as
     * my_entrydebit match after the prefix is removed.
     */
    private static final List<String> sumCol =
        Arrays.asList("entryecmoney", "entrycvtmoney", "entrydebit", "entrycredit", "entryelimmoney",
            "entrydebelimval", "entrycreelimval");

    /**
     * Candidate merge keys for mergeDataByColumnConfig; only those that also appear in the column
     * config take part in the merge key.
     */
    private static final List<String> defaultGroupDims = Arrays.asList("entryaccount", "entryaudittrail",
        "entrychangetype", "entrydim1", "entrydim2", "entrydim3", "entrydim4", "entrydim5", "entrydim6");

    /**
     * Column keys whose values are written as numeric cells with numStyle; every other key is
     * written as text.
     */
    private static final Set<String> twoPointCol = Sets.newHashSet("entryecmoney", "entrycvtmoney", "entrydebit",
        "entrycredit", "entryelimmoney", "entrydebelimval", "entrycreelimval", "my_entryecmoney", "my_entrycvtmoney",
        "my_entrydebit", "my_entrycredit", "my_entryelimmoney", "my_entrydebelimval", "my_entrycreelimval",
        "op_entryecmoney", "op_entrycvtmoney", "op_entrydebit", "op_entrycredit", "op_entryelimmoney",
        "op_entrydebelimval", "op_entrycreelimval", "cvtdifmoney", "entryocmoney", "my_entryocmoney", "op_entryocmoney");

    /**
     * Columns merged vertically over each group's rows, but only when the model has open-check on.
     */
    public static final List<String> GOURP_NEED_MERGE_COLUMN = Lists.newArrayList("cvtdifmoney", "difftype", "diffmode");

    /**
     * Shared sort order for the id query and the per-page record query, so the pages follow one
     * global order.
     */
    public static final String ORDER_BY = "checktmpl.number asc,entity.longnumber asc,myentity.number asc,oppositeentity.number asc";

    /**
     * Keys read from the record head, not from an entry, when the paired my/opposite layout is
     * active. This set includes myentity and oppositeentity.
     */
    public static final Set<String> MY_OP = Sets.newHashSet("checktmpl", "entity", "myentity", "oppositeentity",
        "cvtdifmoney", "adjustnumber", "diffmode", "status", "isautoelim", "modifier", "modifytime", "mark");// 多空

    /**
     * Keys read from the record head in the one-entry-per-row layout. myentity and oppositeentity
     * are not in this set, so in this layout they come from each entry.
     */
    public static final Set<String> MULTI_ROW = Sets.newHashSet("checktmpl", "entity", "cvtdifmoney", "adjustnumber",
        "diffmode", "status", "isautoelim", "modifier", "modifytime", "mark");// 多行

    /**
     * Columns whose header cell spans rows 0 and 1. buildTableHead copies this set and adds the
     * model's free-dimension fields to the copy.
     */
    public static final Set<String> HEADER_1 =
        Sets.newHashSet("checktmpl", "entity", "entryaccount", "entryaudittrail", "entrychangetype", "adjustnumber",
            "diffmode", "difftype", "status", "modifier", "modifytime", "mark", "isautoelim");

    /**
     * Amount columns grouped under a currency caption in header row 0.
     */
    public static final Set<String> HEADER_2 =
        Sets.newHashSet("entryecmoney", "entrycvtpath", "entrycvtmoney", "entrydebit", "entrycredit", "entryocmoney");

    /**
     * Amount columns grouped under an elimination caption in header row 0.
     */
    public static final Set<String> HEADER_3 =
        Sets.newHashSet("entryelimmoney", "entrydebelimval", "entrycreelimval");

    /**
     * Column width in POI units of 1/256 of a character, so 3840 is about 15 characters; 7680 and
     * 10240 in COL_WIDTH_MAP are about 30 and 40.
     */
    private static final int DEFAULT_WIDTH = 3840;

    /**
     * Wider columns for template and entity labels; any key not listed here uses DEFAULT_WIDTH.
     */
    private static final Map<String, Integer> COL_WIDTH_MAP = ImmutableMap.of("checktmpl", 7680, "entity", 10240,
        "myentity", 10240, "oppositeentity", 10240);

    /**
     * Head fields of a check record. The dotted names such as entity.longnumber become the keys
     * read through head.getString.
     */
    private static final String RECORD_SELECT_FIELDS =
        "id,number,model.id,checktmpl.id,checktmpl.name,checktmpl.number,entity.id,entity.number,entity.name,entity.longnumber,myentity.id,myentity.number,myentity.name,"
            + " oppositeentity.id,oppositeentity.number,oppositeentity.name,cvtdifmoney, adjustnumber, diffmode, status, isautoelim, modifier.name, modifytime, mark";

    /**
     * Entry fields flattened to one row per entry, with aliases that remove the entryentity prefix
     * so getCellShowValue can read keys such as "entrydebitaccout.id" directly. seq gives the sort
     * order.
     */
    private static final String ENTRY_SELECT_FIELDS =
        "entryentity.entrydebitaccout.id as entrydebitaccout.id,entryentity.entrydebitaccout.number as entrydebitaccout.number,entryentity.entrydebitaccout.name as entrydebitaccout.name,entryentity.entrymyaccount.id as entrymyaccount.id,"
            + "entryentity.entrycreditaccout.id as entrycreditaccout.id,entryentity.entrycreditaccout.number as entrycreditaccout.number,entryentity.entrycreditaccout.name as entrycreditaccout.name,"
            + "entryentity.entrydebit as entrydebit,entryentity.entrycredit as entrycredit,entryentity.entrydebelimval as entrydebelimval,"
            + "entryentity.entrycreelimval as entrycreelimval,entryentity.entryaudittrail.id as entryaudittrail.id,entryentity.entryaudittrail.number as entryaudittrail.number,"
            + "entryentity.entryaudittrail.name as entryaudittrail.name,entryentity.entrychangetype.id as entrychangetype.id,entryentity.entrychangetype.number as entrychangetype.number,"
            + "entryentity.entrychangetype.name as entrychangetype.name,entryentity.entrydim1.id as entrydim1.id,entryentity.entrydim1.number as entrydim1.number,entryentity.entrydim1.name as entrydim1.name,"
            + "entryentity.entrydim2.id as entrydim2.id,entryentity.entrydim2.number as entrydim2.number,entryentity.entrydim2.name as entrydim2.name,entryentity.entrydim3.id as entrydim3.id,entryentity.entrydim3.number as entrydim3.number,"
            + "entryentity.entrydim3.name as entrydim3.name,entryentity.entrydim4.id as entrydim4.id,entryentity.entrydim4.number as entrydim4.number,entryentity.entrydim4.name as entrydim4.name,"
            + "entryentity.entrydim5.id as entrydim5.id,entryentity.entrydim5.number as entrydim5.number,entryentity.entrydim5.name as entrydim5.name,entryentity.entrydim6.id as entrydim6.id,entryentity.entrydim6.number as entrydim6.number,entryentity.entrydim6.name as entrydim6.name,"
            + "entryentity.entrycompany.id as entrycompany.id,entryentity.entrycompany.number as entrycompany.number,entryentity.entrycompany.name as entrycompany.name,entryentity.entrymycompany.id as entrymycompany.id,"
            + "entryentity.entrymycompany.number as entrymycompany.number,entryentity.entrymycompany.name as entrymycompany.name,entryentity.entryorg.id as entryorg.id,entryentity.entryorg.number as entryorg.number,entryentity.entryorg.name as entryorg.name, entryentity.entrydiffmode as entrydiffmode,"
            + "entryentity.entrymyecmoney as entrymyecmoney,entryentity.entryopecmoney as entryopecmoney,entryentity.entrymycvtpath as entrymycvtpath,entryentity.entryopcvtpath as entryopcvtpath,entryentity.entryocmoney as entryocmoney,entryentity.entrymycvtmoney as entrymycvtmoney,"
            + "entryentity.entryopcvtmoney as entryopcvtmoney,entryentity.difftype as difftype,entryentity.seq as seq";

    /**
     * Only stores the arguments; nothing is built until initService runs.
     */
    public CheckDetailExport(Long modelId, List<Long> ids, String createType, String showStyle, Integer userScale) {
        super();
        this.modelId = modelId;
        this.ids = ids;
        this.createType = createType;
        this.showStyle = showStyle;
        this.userScale = userScale;
    }

    /**
     * Must run before exportDetail, because it creates every object that later code dereferences.
     * The colour and font are set before the styles, since commonStyle reads both.
     */
    public void initService() {
        if (userScale == null) {
            userScale = 2; // 默认两位小数输出到excel
        }
        // Builds the Excel number format from userScale: 2 gives "#,##0.00" and 0 gives "#,##0",
        // with no trailing dot.
        StringBuilder sb = new StringBuilder("#,##0");
        if (userScale > 0) {
            sb.append(".");
        }
        for (Integer i = 0; i < userScale; i++) {
            sb.append("0");
        }
        // Registers the format string with the workbook and keeps its index for the numeric
        // styles.
        dataFormate = wb.createDataFormat().getFormat(sb.toString());
        borderColor = getXSSFColor("c0c0c0");
        font = wb.createFont();
        font.setFontHeightInPoints((short)FONT_SIZE);
        font.setFontName(FONT_NAME);
        // With CREATE_NULL_AS_BLANK, getCell on a missing cell returns a new blank cell. Later
        // code relies on this when it styles or fills cells it never created, as in addRowStyle
        // and header row 0.
        wb.setMissingCellPolicy(Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
        sheet = wb.createSheet("sheet1");
        // Freezes the two header rows so they stay visible while scrolling.
        sheet.createFreezePane(0, 2, 0, 2);
        headStyle = getHeadCellStyle(wb);
        // Two fill variants per kind, alternated by group index when data rows are written.
        textStyle = new XSSFCellStyle[] {getTextStyle(wb, 1), getTextStyle(wb, 2)};
        numStyle = new XSSFCellStyle[] {getNumStyle(wb, 1), getNumStyle(wb, 2)};
        subtotalStyle = new XSSFCellStyle[] {getSubtotalStyle(wb, "num"), getSubtotalStyle(wb, "text")};
        totalStyle = new XSSFCellStyle[] {getTotalStyle(wb, "num"), getTotalStyle(wb, "text")};
        // Fixes the page bound before exportDetail runs.
        allRecord = ids.size();
    }

    public SXSSFWorkbook exportDetail() {
        // indexSignConfig maps a column index to a pair of (column key, display name);
        // buildTableHead turns it into the reverse map, key to column index.
        Map<Integer, Pair<String, String>> indexSignConfig = CheckHelper.getColumnConfig(modelId, createType);
        Map<String, Integer> signIndexConfig = buildTableHead(modelId, indexSignConfig);
        // Data rows start at row 2, right below the header rows written by buildTableHead.
        buildDetailReport(signIndexConfig);
        // The filter sits on header row 1 and spans columns 0 to size-1, so it assumes the
        // configured columns are numbered contiguously from zero.
        sheet.setAutoFilter(new CellRangeAddress(1, 1, 0, signIndexConfig.size() - 1));
        for (Map.Entry<String, Integer> item : signIndexConfig.entrySet()) {
            // Width is looked up by the full column key, so prefixed keys such as my_entity fall
            // back to DEFAULT_WIDTH.
            sheet.setColumnWidth(item.getValue(), COL_WIDTH_MAP.getOrDefault(item.getKey(), DEFAULT_WIDTH));
        }
        return wb;
    }

    private void buildDetailReport(Map<String, Integer> signIndexConfig) {
        // Row indexes of every subtotal row; the grand total sums the littleSum values stored at
        // these rows.
        List<Integer> littleSumRowIndex = new ArrayList<>(16);
        // Columns merged vertically over all rows of one record.
        List<String> needMergeColumn =
            Lists.newArrayList("adjustnumber", "status", "isautoelim", "modifier", "modifytime", "mark");
        // With open-check off, the difference and diff-mode columns are also merged over the whole
        // record; with it on, GOURP_NEED_MERGE_COLUMN merges them per group instead.
        if (!CheckHelper.isOpenOC(modelId)) {
            needMergeColumn.add("cvtdifmoney");
            needMergeColumn.add("diffmode");
        }
        // Record id mapped to its template's check config and single-dc flag, read by
        // packageRowData for grouping and by calculateGroupDiff.
        Map<Long, DynamicObject> tmplMap = QueryServiceHelper
            .query("bcm_checkrecord", "id,checktmpl.checkconfig,checktmpl.issingledc",
                new QFilter[] {new QFilter("id", "in", ids)})
            .stream().collect(Collectors.toMap(e -> e.getLong("id"), v -> v));
        // One-element array so the page lambda can move the next free row forward; it starts at 2
        // because rows 0 and 1 hold the header.
        int[] groupRowIndex = {2};
        // Ids in ORDER_BY order, so each page slice follows the same global order as the sheet.
        List<Long> idOrderBy = QueryServiceHelper
            .query("bcm_checkrecord", "id", new QFilter[] {new QFilter("id", "in", ids)}, ORDER_BY).stream()
            .map(item -> item.getLong("id")).collect(Collectors.toList());
        BatchProcessHelper.pageConsume(allRecord, PAGE_SIZE, index -> {
            // Index is used as a zero-based page number; the end is clamped to allRecord, so with
            // 250 ids page 2 covers 200 to 249.
            int toIndex = (index + 1) * PAGE_SIZE;
            toIndex = toIndex > allRecord ? allRecord : toIndex;
            List<Long> subList = idOrderBy.subList(index * PAGE_SIZE, toIndex);
            // Fetches this page's heads, sorted by ORDER_BY again, because the "in" filter alone
            // does not keep the slice order.
            DynamicObjectCollection checkrecords = QueryServiceHelper.query("bcm_checkrecord", RECORD_SELECT_FIELDS,
                new QFilter[] {new QFilter("id", "in", subList)}, ORDER_BY);
            for (DynamicObject checkrecord : checkrecords) {
                // One query per record returns that record's entries, one flat row each.
                DynamicObjectCollection entryentity = QueryServiceHelper.query("bcm_checkrecord", ENTRY_SELECT_FIELDS,
                    new QFilter[] {new QFilter("id", "=", checkrecord.getLong("id"))});
                // When none of the elimination columns are configured, in plain or my_ form,
                // entries whose debit and credit are both zero are dropped before grouping.
                if (signIndexConfig.get("entryelimmoney") == null && signIndexConfig.get("my_entryelimmoney") == null
                    && signIndexConfig.get("entrydebelimval") == null
                    && signIndexConfig.get("my_entrydebelimval") == null) {
                    entryentity.removeIf(e -> isDiffitem(e));
                }
                // Sorts by seq so later stable sorts and merges start from the entry order.
                entryentity.sort(Comparator.comparing(e -> e.getInt("seq")));

                boolean isMyOp = false;
                Set<String> headKeys;
                // A my_entryaccount column switches to the paired layout, where each sheet row
                // shows one my-side entry next to one opposite-side entry.
                if (signIndexConfig.get("my_entryaccount") != null) {
                    // 多空行
                    isMyOp = true;
                    headKeys = MY_OP;// 多空
                } else {
                    headKeys = MULTI_ROW;// 多行
                }
                List<GroupData> groupDataList =
                    packageRowData(entryentity, checkrecord, tmplMap, signIndexConfig, isMyOp);
                // Rows already written for this record; each group starts at groupRowIndex[0] plus
                // this count.
                int lineCount = 0;
                for (int groupIdx = 0; groupIdx < groupDataList.size(); groupIdx++) {
                    GroupData groupData = groupDataList.get(groupIdx);
                    List data = groupData.getData();
                    // Group 0 uses style index 0, group 1 index 1, group 2 index 0 again, so
                    // neighbouring groups alternate fills.
                    int colorIndex = groupIdx % 2;
                    // 分组内数据
                    for (int i = 0; i < data.size(); i++) {
                        // Absolute sheet row: record start, plus the rows of earlier groups, plus
                        // the position inside this group.
                        int rowIndex = groupRowIndex[0] + lineCount + i;
                        SXSSFRow dataRow = sheet.createRow(rowIndex);
                        for (Map.Entry<String, Integer> colEntry : signIndexConfig.entrySet()) {
                            String colKey = colEntry.getKey();
                            // 区分本方对方字段
                            boolean isOp = false;
                            // Splits a prefixed key: "op_entrydebit" gives isOp true and colKey
                            // "entrydebit", while "my_entrydebit" gives isOp false. Only the part
                            // after the first underscore is kept.
                            if (colKey.contains("_")) {
                                String[] parts = colKey.split("_");
                                isOp = "op".equals(parts[0]);
                                colKey = parts[1];
                            }
                            Integer col = colEntry.getValue();
                            // Returns a blank cell for columns not yet written, because of the
                            // workbook's missing-cell policy.
                            Cell dataCell = dataRow.getCell(col);
                            DynamicObject entryData;
                            // The casts rule the data shape: in the paired layout each element is
                            // a Pair with the my entry in p1 and the opposite entry in p2, either
                            // possibly null; otherwise each element is one entry.
                            if (isMyOp) {
                                // 拼行独有字段
                                Pair<DynamicObject, DynamicObject> pair = (Pair<DynamicObject, DynamicObject>)data.get(i);
                                // 差异方式/差异类型在当前方为空时取另一方
                                entryData = isOp ? pair.p2 : pair.p1;
                                // If one side of a pair is missing, diffmode and difftype are
                                // taken from the other side so the cell is not left empty.
                                if (("diffmode".equals(colKey) || "difftype".equals(colKey)) && entryData == null) {
                                    entryData = !isOp ? pair.p2 : pair.p1;
                                }
                            } else {
                                // 如果是多行的情况下，那就只有一条分录数据
                                entryData = (DynamicObject)data.get(i);
                            }
                            // Head keys (MY_OP or MULTI_ROW) read from the record and the rest
                            // from entryData; a null entryData yields null for entry keys.
                            Object cellValue =
                                getCellShowValue(modelId, colKey, checkrecord, entryData, headKeys, groupData, showStyle);
                            // 如果关闭了分组对账，多行的内容合并成一行，分录差异字段只显示第一行
                            if (!CheckHelper.isOpenOC(modelId) && (i > 0 || lineCount > 0) && "cvtdifmoney".equals(colKey)) {
                                // With open-check off, only the record's very first row gets the
                                // difference cell, because the record-level merge covers the rest.
                                // This also skips styling and money storage for those cells.
                                continue;
                            }
                            // Numeric columns get a double value; a null value leaves the cell
                            // blank but it still receives the row's style.
                            if (twoPointCol.contains(colKey)) {
                                if (cellValue != null) {
                                    dataCell.setCellValue(((BigDecimal)cellValue).doubleValue());
                                }
                                dataCell.setCellStyle(numStyle[colorIndex]);
                            } else {
                                if (cellValue != null) {
                                    dataCell.setCellValue(cellValue.toString());
                                }
                                dataCell.setCellStyle(textStyle[colorIndex]);
                            }
                            // Stores each amount for the subtotal in userObject, not in the cell.
                            // The account is the debit account if it has a nonzero id, else the
                            // credit account.
                            if (sumCol.contains(colKey) && entryData != null) {
                                boolean dc = CheckRecordHelper.isDc(checkrecord.getLong("model.id"), entryData.getLong("entrydebitaccout.id") != 0
                                    ? entryData.getLong("entrydebitaccout.id") : entryData.getLong("entrycreditaccout.id"));
                                if ("entryecmoney".equals(colKey) || "entrycvtmoney".equals(colKey)
                                    || "entryelimmoney".equals(colKey)) {
                                    // For ecmoney, cvtmoney and elimmoney the stored value is
                                    // negated when isDc is false, so a shown 100 adds -100 to the
                                    // subtotal; the other amounts are stored as shown.
                                    userObject.put(rowIndex, col, "money", dc ? cellValue : ((BigDecimal)cellValue).negate());
                                } else {
                                    userObject.put(rowIndex, col, "money", cellValue);
                                }
                            }
                        }
                    }
                    // 分组级别合并
                    if (CheckHelper.isOpenOC(modelId)) {
                        // Merges the group's rows in each listed column; a one-row group is
                        // skipped by mergeCell, since the range is a single cell.
                        for (String groupSign : GOURP_NEED_MERGE_COLUMN) {
                            if (signIndexConfig.get(groupSign) != null) {
                                mergeCell(groupRowIndex[0] + lineCount, groupRowIndex[0] + lineCount + data.size() - 1,
                                    signIndexConfig.get(groupSign), signIndexConfig.get(groupSign));
                            }
                        }
                    }
                    // Moves the group offset forward so the next group starts right after this
                    // one.
                    lineCount += data.size();
                }
                // 单据级别合并
                for (String mergeSign : needMergeColumn) {
                    // Record-level vertical merge, only done when the record produced at least one
                    // row.
                    if (signIndexConfig.get(mergeSign) != null && lineCount > 0) {
                        mergeCell(groupRowIndex[0], groupRowIndex[0] + lineCount - 1, signIndexConfig.get(mergeSign),
                            signIndexConfig.get(mergeSign));
                    }
                }
                // 单据小计
                Integer checktmplIndex = signIndexConfig.get("checktmpl");
                // The subtotal row sits directly after the record's last data row; with start 2
                // and three data rows it is row 5.
                Row subTotalRow = getOrCreateRow(groupRowIndex[0] + lineCount);
                // Text subtotal style is laid across every column first, and the numeric cells
                // below override it.
                addRowStyle(subTotalRow, 0, signIndexConfig.size(), subtotalStyle[1]);
                Cell subTotalText = subTotalRow.getCell(checktmplIndex);
                subTotalText
                    .setCellValue(ResManager.loadKDString("合计", "CheckDetailPlugin_2", "fi-bcm-formplugin", new Object[0]));
                // The label spans the template column and the one to its right.
                mergeCell(groupRowIndex[0] + lineCount, groupRowIndex[0] + lineCount, checktmplIndex, checktmplIndex + 1);
                Cell subTotalNum = subTotalRow.getCell(signIndexConfig.get("cvtdifmoney"));
                // The record's difference subtotal is its stored head cvtdifmoney, not a sum of
                // rows, and it is kept as littleSum for the grand total.
                subTotalNum.setCellValue(checkrecord.getBigDecimal("cvtdifmoney").doubleValue());
                subTotalNum.setCellStyle(subtotalStyle[0]);
                userObject.put(groupRowIndex[0] + lineCount, signIndexConfig.get("cvtdifmoney"), "littleSum",
                    checkrecord.getBigDecimal("cvtdifmoney"));
                littleSumRowIndex.add(groupRowIndex[0] + lineCount);
                // Sums each amount column over this record's data rows from the stored "money"
                // values; cells never stored count as zero. Rows holding 100 and -40 give a
                // subtotal of 60.
                for (Map.Entry<String, Integer> entry1 : signIndexConfig.entrySet()) {
                    String sign1 = entry1.getKey();
                    String key1 = sign1.contains("_") ? sign1.split("_")[1] : sign1;
                    if (sumCol.contains(key1)) {
                        BigDecimal sumValue = new BigDecimal(0);
                        // 取出其中的数值进行求和
                        for (int i = groupRowIndex[0]; i < groupRowIndex[0] + lineCount; i++) {
                            BigDecimal moneyValue =
                                userObject.get(i, entry1.getValue(), "money", BigDecimal.ZERO);
                            sumValue = sumValue.add(moneyValue);
                        }
                        Cell sumCell = subTotalRow.getCell(entry1.getValue());
                        sumCell.setCellStyle(subtotalStyle[0]);
                        sumCell.setCellValue(sumValue.doubleValue());
                        userObject.put(groupRowIndex[0] + lineCount, entry1.getValue(), "littleSum", sumValue);
                    }
                }
                // The next record starts after the subtotal row: start 2 with lineCount 3 fills
                // rows 2 to 4, puts the subtotal on row 5 and moves the pointer to 6.
                groupRowIndex[0] = groupRowIndex[0] + lineCount + 1;
                // Progress counter, raised only after a record and its subtotal are complete.
                completeRecod++;
            }
        });
        // 增加总计
        Row totalRow = getOrCreateRow(groupRowIndex[0]);
        // The total row follows the last subtotal; with no records it lands on row 2.
        addRowStyle(totalRow, 0, signIndexConfig.size(), totalStyle[1]);
        Cell totalText = totalRow.getCell(signIndexConfig.get("checktmpl"));
        totalText.setCellValue(ResManager.loadKDString("总计", "CheckDetailPlugin_34", "fi-bcm-formplugin", new Object[0]));
        totalText.setCellStyle(totalStyle[1]);
        mergeCell(groupRowIndex[0], groupRowIndex[0], signIndexConfig.get("checktmpl"), signIndexConfig.get("checktmpl") + 1);
        // 计算金额字段的单据小计列和
        for (Map.Entry<String, Integer> entry : signIndexConfig.entrySet()) {
            // For each amount column, the grand total adds only the subtotal values at
            // littleSumRowIndex, so data rows are not counted twice.
            String sign = entry.getKey();
            String key = sign.contains("_") ? sign.split("_")[1] : sign;
            if (sumCol.contains(key)) {
                BigDecimal sum = new BigDecimal(0);
                for (Integer rowIdx : littleSumRowIndex) {
                    BigDecimal money = userObject.get(rowIdx, entry.getValue(), "littleSum", BigDecimal.ZERO);
                    sum = sum.add(money);
                }
                Cell cell = totalRow.getCell(entry.getValue());
                cell.setCellValue(sum.doubleValue());
                cell.setCellStyle(totalStyle[0]);
            }
        }
        // 计算金额字段的分录差异列和
        BigDecimal diffSum = new BigDecimal(0);
        // The total difference adds each record's head cvtdifmoney stored at its subtotal row.
        for (Integer rowIdx : littleSumRowIndex) {
            BigDecimal money =
                userObject.get(rowIdx, signIndexConfig.get("cvtdifmoney"), "littleSum", BigDecimal.ZERO);
            diffSum = diffSum.add(money);
        }
        Cell cvtdifmoneyCell = totalRow.getCell(signIndexConfig.get("cvtdifmoney"));
        cvtdifmoneyCell.setCellValue(diffSum.doubleValue());
        cvtdifmoneyCell.setCellStyle(totalStyle[0]);
        // Moves the shared row pointer past the total row.
        groupRowIndex[0] = groupRowIndex[0] + 1;
    }

    /**
     * Styles columns startCell to colSize-1 of the row; it relies on getCell returning blank cells
     * for columns never written.
     */
    private void addRowStyle(Row row, int startCell, int colSize, CellStyle style) {
        for (int i = startCell; i < colSize; i++) {
            row.getCell(i).setCellStyle(style);
        }
    }

    /**
     * POI rejects a merged region of one cell, so that case is skipped. The unsafe variant does
     * not check for overlap with existing regions, so callers must not pass overlapping ranges.
     */
    private void mergeCell(int firstRow, int lastRow, int firstCol, int lastCol) {
        if (firstRow == lastRow && firstCol == lastCol) {
            return;
        }
        sheet.addMergedRegionUnsafe(new CellRangeAddress(firstRow, lastRow, firstCol, lastCol));
    }

    /**
     * Reuses a row if it is still in memory and creates it otherwise.
     */
    private Row getOrCreateRow(int rowIndex) {
        SXSSFRow row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        return row;
    }

    /**
     * True when debit and credit both compare equal to zero, so 0.00 counts as zero as well. Such
     * entries are filtered, pulled out, or placed last by the callers.
     */
    private boolean isDiffitem(DynamicObject entry) {
        BigDecimal debit = entry.getBigDecimal("entrydebit");
        BigDecimal credit = entry.getBigDecimal("entrycredit");
        return BigDecimal.ZERO.compareTo(debit) == 0 && BigDecimal.ZERO.compareTo(credit) == 0;
    }

    /**
     * 构建表头数据，返回字段标识到列号的对应关系
     */
    public Map<String, Integer> buildTableHead(Long modelId, Map<Integer, Pair<String, String>> indexSignConfig) {
        // LinkedHashMap keeps the column-config order, which later loops and the autofilter width
        // follow.
        Map<String, Integer> signIndexConfig = new LinkedHashMap<>(16);
        // Row 0 holds the group captions and row 1 the column names.
        SXSSFRow row = sheet.createRow(0);
        SXSSFRow row1 = sheet.createRow(1);
        for (Map.Entry<Integer, Pair<String, String>> entry : indexSignConfig.entrySet()) {
            int columnIndex = entry.getKey();
            String colName = indexSignConfig.get(columnIndex).p2;
            // Some names are replaced by a match on the key text, so my_ and op_ variants of these
            // columns get the same replacement.
            if (entry.getValue().p1.contains("entrycvtmoney")) {
                colName = ResManager.loadKDString("对账金额", "CheckDetailPlugin_3", "fi-bcm-formplugin", new Object[0]);
            } else if (entry.getValue().p1.contains("entryelimmoney")) {
                colName = ResManager.loadKDString("抵销金额", "CheckDetailPlugin_4", "fi-bcm-formplugin", new Object[0]);
            } else if (entry.getValue().p1.contains("myentity")) {
                colName = ResManager.loadKDString("组织/我方组织", "CheckDetailPlugin_5", "fi-bcm-formplugin", new Object[0]);
            } else if (entry.getValue().p1.contains("oppositeentity")) {
                colName = ResManager.loadKDString("往来组织", "CheckDetailPlugin_6", "fi-bcm-formplugin", new Object[0]);
            }
            Cell cell = row1.createCell(columnIndex);
            cell.setCellValue(colName);
            cell.setCellStyle(headStyle);
            // Keeps the column's key and name pair on its header cell in the side store.
            userObject.put(1, columnIndex, "key", indexSignConfig.get(columnIndex));
            // Builds the reverse map from column key to column index that every later step uses.
            signIndexConfig.put(indexSignConfig.get(columnIndex).p1, columnIndex);
        }
        Set<String> header1 = HEADER_1;
        // Copies the set because the shared static HEADER_1 must not gain this model's dimensions.
        header1 = new HashSet<>(header1); // 转成可变的Set
        // 如果字段mapping到自由维的话,需要增加到处列头中来，如果不在当前模型中的话是没有那个字段的
        QFilter modelFilter = new QFilter("model", "=", modelId);
        QFilter sysDimFilter = new QFilter("issysdimension", "=", "0");
        DynamicObjectCollection dimensionCollection =
            QueryServiceHelper.query("bcm_dimension", "id,name,number,fieldmapped", new QFilter[] {modelFilter, sysDimFilter}, "fieldmapped");
        for (DynamicObject dynamicObject : dimensionCollection) {
            header1.add("entry" + dynamicObject.getString("fieldmapped"));
        }
        Set<String> header2 = HEADER_2;
        Set<String> header3 = HEADER_3;
        List<Integer> ourCurrencyCols = new ArrayList<>(16);
        List<Integer> ourElimCols = new ArrayList<>(16);
        List<Integer> oppCurrencyCols = new ArrayList<>(16);
        List<Integer> oppElimCols = new ArrayList<>(16);
        // 合并首行
        for (Map.Entry<String, Integer> entry : signIndexConfig.entrySet()) {
            // Prefixed keys are compared by their part after the first underscore.
            String key = entry.getKey();
            if (key.contains("_")) {
                String[] parts = key.split("_");
                key = parts[1];
            }
            // 普通纵向合并列
            Cell firstRowwCell = row.getCell(entry.getValue());
            // Styles the row-0 cell of every column, so columns without a caption still get header
            // borders and fill.
            firstRowwCell.setCellStyle(headStyle);
            // Columns in header1 show their name in row 0 and merge rows 0 and 1 vertically.
            if (header1.contains(key)) {
                Cell cell = firstRowwCell;
                cell.setCellStyle(headStyle);
                cell.setCellValue(indexSignConfig.get(entry.getValue()).p2);
                mergeCell(0, 1, entry.getValue(), entry.getValue());
            }
            // Entity columns get a side caption in row 0 above their row-1 name.
            if ("myentity".equalsIgnoreCase(key)) {
                firstRowwCell.setCellValue(ResManager.loadKDString("本方单位", "CheckDetailPlugin_7", "fi-bcm-formplugin", new Object[0]));
            } else if ("oppositeentity".equalsIgnoreCase(key)) {
                firstRowwCell.setCellValue(ResManager.loadKDString("对方单位", "CheckDetailPlugin_8", "fi-bcm-formplugin", new Object[0]));
            } else if ("cvtdifmoney".equalsIgnoreCase(key)) {
                firstRowwCell.setCellValue(ResManager.loadKDString("对账差异", "CheckDetailPlugin_9", "fi-bcm-formplugin", new Object[0]));
                // The difference column also has its row-1 name replaced.
                Cell cell = row1.getCell(entry.getValue());
                cell.setCellStyle(headStyle);
                cell.setCellValue(ResManager.loadKDString("对账金额", "CheckDetailPlugin_10", "fi-bcm-formplugin", new Object[0]));
            }
            // 对账货币合并列
            if (header2.contains(key)) {
                // Sorts amount columns by side, opposite (op_ prefix) or our own, for the captions
                // written below.
                if (entry.getKey().startsWith("op_")) {
                    oppCurrencyCols.add(entry.getValue());
                } else {
                    ourCurrencyCols.add(entry.getValue());
                }
                // 抵销货币合并列
            } else if (header3.contains(key)) {
                // Same split for elimination columns.
                if (entry.getKey().startsWith("op_")) {
                    oppElimCols.add(entry.getValue());
                } else {
                    ourElimCols.add(entry.getValue());
                }
            }
        }
        // If any opposite-side amount column exists, each side gets its own caption; otherwise one
        // shared caption is written per group.
        if (!CollectionUtils.isEmpty(oppCurrencyCols) || !CollectionUtils.isEmpty(oppElimCols)) {
            if (!CollectionUtils.isEmpty(ourCurrencyCols)) {
                // The caption goes on the leftmost column and is merged only when the columns are
                // contiguous: 5, 6, 7 merge 5 to 7, while 5 and 7 leave the caption on 5 alone.
                Integer minValue = getMinValueFromList(ourCurrencyCols);
                row.getCell(minValue).setCellValue(
                    ResManager.loadKDString("本方对账货币", "CheckDetailPlugin_13", "fi-bcm-formplugin", new Object[0]));
                if (isAdjacentList(ourCurrencyCols)) {
                    mergeCell(0, 0, minValue, minValue + ourCurrencyCols.size() - 1);
                }
            }
            if (!CollectionUtils.isEmpty(ourElimCols)) {
                Integer minValue = getMinValueFromList(ourElimCols);
                row.getCell(minValue).setCellValue(
                    ResManager.loadKDString("本方抵销货币", "CheckDetailPlugin_14", "fi-bcm-formplugin", new Object[0]));
                if (isAdjacentList(ourElimCols)) {
                    mergeCell(0, 0, minValue, minValue + ourElimCols.size() - 1);
                }
            }
            if (!CollectionUtils.isEmpty(oppCurrencyCols)) {
                Integer minValue = getMinValueFromList(oppCurrencyCols);
                row.getCell(minValue).setCellValue(
                    ResManager.loadKDString("对方对账货币", "CheckDetailPlugin_15", "fi-bcm-formplugin", new Object[0]));
                if (isAdjacentList(oppCurrencyCols)) {
                    mergeCell(0, 0, minValue, minValue + oppCurrencyCols.size() - 1);
                }
            }
            if (!CollectionUtils.isEmpty(oppElimCols)) {
                Integer minValue = getMinValueFromList(oppElimCols);
                row.getCell(minValue).setCellValue(
                    ResManager.loadKDString("对方抵销货币", "CheckDetailPlugin_16", "fi-bcm-formplugin", new Object[0]));
                if (isAdjacentList(oppElimCols)) {
                    mergeCell(0, 0, minValue, minValue + oppElimCols.size() - 1);
                }
            }
        } else {
            if (!CollectionUtils.isEmpty(ourCurrencyCols)) {
                Integer minValue = getMinValueFromList(ourCurrencyCols);
                row.getCell(minValue)
                    .setCellValue(ResManager.loadKDString("对账货币", "CheckDetailPlugin_11", "fi-bcm-formplugin", new Object[0]));
                if (isAdjacentList(ourCurrencyCols)) {
                    mergeCell(0, 0, minValue, minValue + ourCurrencyCols.size() - 1);
                }
            }
            if (!CollectionUtils.isEmpty(ourElimCols)) {
                Integer minValue = getMinValueFromList(ourElimCols);
                row.getCell(minValue)
                    .setCellValue(ResManager.loadKDString("抵销货币", "CheckDetailPlugin_12", "fi-bcm-formplugin", new Object[0]));
                if (isAdjacentList(ourElimCols)) {
                    mergeCell(0, 0, minValue, minValue + ourElimCols.size() - 1);
                }
            }
        }
        return signIndexConfig;
    }

    private List<GroupData> packageRowData(DynamicObjectCollection entryentity, DynamicObject checkRecord,
        Map<Long, DynamicObject> tmplMap, Map<String, Integer> signIndexConfig, Boolean isMyop) {
        // Entries whose entrycompany number equals the record's opposite-entity number are
        // collected under true and used as the my list below; all others form the op list.
        String opNumber = checkRecord.getString("oppositeentity.number");// 用于分组比较
        DynamicObject checkTmpl = tmplMap.get(checkRecord.getLong("id"));
        // With no template row the config is empty, every group key is "", and all entries fall
        // into one group.
        String checkconfig = checkTmpl == null ? "" : checkTmpl.getString("checktmpl.checkconfig");
        List<GroupData> result = new ArrayList<>(16);
        // The group key joins the numbers of the dimensions whose digit appears in checkconfig; a
        // config containing 1 and 7 gives dim1 number plus audit-trail number. A null number adds
        // the text "null".
        Map<String, Map<Boolean, List<DynamicObject>>> collect = entryentity.stream()
            .collect(Collectors.groupingBy(
                e -> (checkconfig.indexOf("1") >= 0 ? e.getString("entrydim1.number") : "")
                    + (checkconfig.indexOf("2") >= 0 ? e.getString("entrydim2.number") : "")
                    + (checkconfig.indexOf("3") >= 0 ? e.getString("entrydim3.number") : "")
                    + (checkconfig.indexOf("4") >= 0 ? e.getString("entrydim4.number") : "")
                    + (checkconfig.indexOf("5") >= 0 ? e.getString("entrydim5.number") : "")
                    + (checkconfig.indexOf("6") >= 0 ? e.getString("entrydim6.number") : "")
                    + (checkconfig.indexOf("7") >= 0 ? e.getString("entryaudittrail.number") : ""),
                Collectors.groupingBy(e -> e.getString("entrycompany.number").equals(opNumber))));
        // TreeMap orders the groups by key, so groups appear in lexicographic key order.
        Map<String, Map<Boolean, List<DynamicObject>>> sortedMap = new TreeMap<>(String::compareTo);
        sortedMap.putAll(collect);
        sortedMap.forEach((groupKey, sideMap) -> {
            List<Pair<DynamicObject, DynamicObject>> myopData = new ArrayList<>(16);
            // A side with no entries gets an empty list, so the merge and pairing steps below run
            // the same way.
            List<DynamicObject> my = sideMap.get(true) == null ? new ArrayList<>(1) : sideMap.get(true);
            List<DynamicObject> op = sideMap.get(false) == null ? new ArrayList<>(1) : sideMap.get(false);

            // 根据明细配置合并临时分录表本方/对方数据行，分错误/差异/借/贷
            my = mergeDataByColumnConfig(my, signIndexConfig);
            // Merges rows that share the configured dimensions and sums their amounts; this is
            // done for each side on its own.
            op = mergeDataByColumnConfig(op, signIndexConfig);

            op.sort(Comparator.comparing(e -> e.getInt("seq")));
            my.sort(Comparator.comparing(e -> e.getInt("seq")));// 序列进行排序
            // Pairs the i-th my row with the i-th op row and fills the shorter side with null: 3
            // my rows and 1 op row give 3 pairs, the last two with a null opposite.
            for (int i = 0; i < Math.max(my.size(), op.size()); i++) {
                Pair pair = Pair.onePair(i < my.size() ? my.get(i) : null, i < op.size() ? op.get(i) : null);
                myopData.add(pair);
            }

            List<DynamicObject> allData = new ArrayList<>(16);
            // Zero-amount entries are taken out before the debit/credit split and added back at
            // the end.
            List<DynamicObject> myDiffitem = my.stream().filter(e -> isDiffitem(e)).collect(Collectors.toList());
            my.removeAll(myDiffitem);
            List<DynamicObject> opDiffitem = op.stream().filter(e -> isDiffitem(e)).collect(Collectors.toList());
            op.removeAll(opDiffitem);
            // An entry with a nonzero debit-account id counts as debit (true); all others count as
            // credit.
            Map<Boolean, List<DynamicObject>> mydcGroup =
                my.stream().collect(Collectors.groupingBy(e -> e.getLong("entrydebitaccout.id") == 0 ? false : true));
            Map<Boolean, List<DynamicObject>> opdcGroup =
                op.stream().collect(Collectors.groupingBy(e -> e.getLong("entrydebitaccout.id") == 0 ? false : true));
            List<DynamicObject> myD = mydcGroup.get(true) == null ? new ArrayList<>(1) : mydcGroup.get(true);
            List<DynamicObject> myC = mydcGroup.get(false) == null ? new ArrayList<>(1) : mydcGroup.get(false);
            List<DynamicObject> opD = opdcGroup.get(true) == null ? new ArrayList<>(1) : opdcGroup.get(true);
            List<DynamicObject> opC = opdcGroup.get(false) == null ? new ArrayList<>(1) : opdcGroup.get(false);
            myD.sort(Comparator.comparing(e -> e.getInt("seq")));// 序列进行排序
            myC.sort(Comparator.comparing(e -> e.getInt("seq")));// 序列进行排序
            opD.sort(Comparator.comparing(e -> e.getInt("seq")));// 序列进行排序
            opC.sort(Comparator.comparing(e -> e.getInt("seq")));// 序列进行排序
            // 按照各自分组内的顺序，先借后贷展示
            allData.addAll(myD);
            // Order for the one-entry-per-row layout: my debit, op credit, my credit, op debit,
            // each sorted by seq.
            allData.addAll(opC);
            allData.addAll(myC);
            allData.addAll(opD);
            // 如果是错误数据，抽取到最后，借贷都为0（科目为空也为0）
            allData.addAll(myDiffitem);
            // Zero-amount entries come last, my side first.
            allData.addAll(opDiffitem);
            // The group difference is computed only from the non-zero entries that remain in my
            // and op.
            BigDecimal groupDiff = calculateGroupDiff(my, op, checkTmpl);
            GroupData groupData = new GroupData(myopData, allData, groupDiff, isMyop, null);
            result.add(groupData);
        });
        return result;
    }

    private Object getCellShowValue(Long modelId, String key, DynamicObject head, DynamicObject item, Set<String> headKeys,
        GroupData groupData, String showStyle) {
        // Head keys come from the record; every other key is worked out from the entry.
        if (headKeys.contains(key)) {
            // Template and entity labels follow showStyle; "numbername" joins number and name with
            // " - ".
            if ("myentity".equals(key) || "oppositeentity".equals(key) || "entity".equals(key) || "checktmpl".equals(key)) {
                String val = "";
                if ("number".equals(showStyle)) {
                    val = head.getString(key + ".number");
                } else if ("name".equals(showStyle)) {
                    val = head.getString(key + ".name");
                } else if ("numbername".equals(showStyle)) {
                    val = head.getString(key + ".number") + " - " + head.getString(key + ".name");
                }
                return val;
            } else if ("diffmode".equalsIgnoreCase(key)) {
                if (item != null && StringUtils.isNotBlank(item.getString("entrydiffmode"))
                    && !"0".equals(item.getString("entrydiffmode"))) {
                    // A non-blank, non-"0" diff mode on the entry wins; otherwise the head's mode
                    // is used, and if that is empty too the cell gets "".
                    return DiffModeEnum.getEnum(item.getInt("entrydiffmode")).getName();
                } else if (StringUtils.isNotEmpty(head.getString(key))) {
                    return DiffModeEnum.getEnum(head.getInt(key)).getName();
                } else {
                    return "";
                }
            } else if ("status".equalsIgnoreCase(key)) {
                if (StringUtils.isNotEmpty(head.getString(key))) {
                    return CheckStatusEnum.getEnum(head.getInt(key)).getName();
                } else {
                    return "";
                }
            } else if ("isautoelim".equalsIgnoreCase(key)) {
                // The automatic-elimination flag is shown as one of two fixed marks.
                return head.getBoolean(key) ? "√" : "×";
            } else if ("modifier".equalsIgnoreCase(key)) {
                return head.getString(key + ".name");
            } else if ("modifytime".equalsIgnoreCase(key)) {
                Date date = head.getDate(key);
                return DateTimeUtils.format(date);
            } else if ("cvtdifmoney".equalsIgnoreCase(key)) {
                // With open-check on, the difference comes from the group (calculateGroupDiff);
                // otherwise it is the record's total.
                if (CheckHelper.isOpenOC(modelId)) {
                    return groupData.getGroupDiff();
                } else {
                    return head.getBigDecimal(key);
                }
            } else {
                return head.getString(key);
            }
        } else {
            // A missing side in a paired row leaves all its entry cells blank.
            if (item == null) {
                return null;
            }
            // An entry is on the debit side when its debit account id is nonzero; the direction
            // flag dc is looked up for that account, or for the credit account otherwise.
            boolean isDebit = item.getLong("entrydebitaccout.id") != 0;
            boolean dc = CheckRecordHelper.isDc(head.getLong("model.id"), isDebit ? item.getLong("entrydebitaccout.id") : item.getLong("entrycreditaccout.id"));
            // An entry belongs to our side when its entrymyaccount id is nonzero; this chooses
            // between the my and op amount fields.
            boolean isMy = item.getLong("entrymyaccount.id") != 0;
            BigDecimal entrydebit = item.getBigDecimal("entrydebit") == null ? BigDecimal.ZERO : item.getBigDecimal("entrydebit");
            BigDecimal entrycredit = item.getBigDecimal("entrycredit") == null ? BigDecimal.ZERO : item.getBigDecimal("entrycredit");
            BigDecimal entrydebelimval =
                item.getBigDecimal("entrydebelimval") == null ? BigDecimal.ZERO : item.getBigDecimal("entrydebelimval");
            BigDecimal entrycreelimval =
                item.getBigDecimal("entrycreelimval") == null ? BigDecimal.ZERO : item.getBigDecimal("entrycreelimval");
            // Dimension columns show the member name whatever showStyle is.
            if ("entryaudittrail".equals(key) || "entrychangetype".equals(key) || key.startsWith("entrydim")) {
                return item.getString(key + ".name");
            } else if ("entryaccount".equals(key)) {
                // One account column shows the debit account name for debit entries and the credit
                // account name for the rest.
                return isDebit ? item.getString("entrydebitaccout.name") : item.getString("entrycreditaccout.name");
            } else if ("myentity".equals(key) || "oppositeentity".equals(key)) {
                // In the one-entry-per-row layout, entity columns come from the entry: opposite
                // uses entrycompany, and my uses entrymycompany when its number is present, else
                // entryorg.
                key = "oppositeentity".equals(key) ? "entrycompany" : item.get("entrymycompany.number") != null ? "entrymycompany" : "entryorg";
                String val = "";
                if ("number".equals(showStyle)) {
                    val = item.getString(key + ".number");
                } else if ("name".equals(showStyle)) {
                    val = item.getString(key + ".name");
                } else if ("numbername".equals(showStyle)) {
                    val = item.getString(key + ".number") + " - " + item.getString(key + ".name");
                }
                return val;
            } else if ("entryecmoney".equalsIgnoreCase(key)) {
                // Local-currency amount taken from our side or the opposite side according to
                // isMy.
                return item.getBigDecimal(isMy ? "entrymyecmoney" : "entryopecmoney");
            } else if ("entrycvtpath".equalsIgnoreCase(key)) {
                return item.getString(isMy ? "entrymycvtpath" : "entryopcvtpath");
            } else if ("entrycvtmoney".equalsIgnoreCase(key)) {
                // With debit 100 and credit 30, dc true gives -70 and dc false gives 70; null
                // amounts count as zero.
                return dc ? entrycredit.subtract(entrydebit) : entrydebit.subtract(entrycredit);
            } else if ("entryelimmoney".equalsIgnoreCase(key)) {
                // Same sign rule as cvtmoney, but debit elimination minus credit elimination when
                // dc is true.
                return dc ? entrydebelimval.subtract(entrycreelimval) : entrycreelimval.subtract(entrydebelimval);
            } else if ("entrydebit".equalsIgnoreCase(key) || "entrycredit".equalsIgnoreCase(key)
                || "entrydebelimval".equalsIgnoreCase(key) || "entrycreelimval".equalsIgnoreCase(key)
                || "entryocmoney".equalsIgnoreCase(key)) {
                // These amounts are shown as stored, without sign changes.
                return item.getBigDecimal(key);
            } else if ("difftype".equalsIgnoreCase(key)) {
                // Type code 0 shows as empty; other codes show the DiffTypeEnum name.
                return item.getInt(key) != 0 ? DiffTypeEnum.getEnum(item.getInt(key)).getName() : "";
            } else {
                return item.getString(key);
            }
        }
    }

    /**
     * 根据明细配置合并临时分录表本方/对方数据行，分错误/差异/借/贷
     */
    private List<DynamicObject> mergeDataByColumnConfig(List<DynamicObject> dynamicObjects,
        Map<String, Integer> signIndexConfig) {
        // Zero-amount entries go first and are not merged. They are also removed from the input
        // list, so the caller's list is changed.
        List<DynamicObject> result = new ArrayList<>(16);
        if (!CollectionUtils.isEmpty(dynamicObjects)) {
            List<DynamicObject> diffitems =
                dynamicObjects.stream().filter(e -> isDiffitem(e)).collect(Collectors.toList());
            dynamicObjects.removeAll(diffitems);
            result.addAll(diffitems);

            Set<String> signSet =
                signIndexConfig.keySet().stream().map(e -> e.contains("_") ? e.split("_")[1] : e).collect(Collectors.toSet());
            Set<String> realGroupDims = new HashSet<>(16);
            signSet.forEach(e -> {
                if (defaultGroupDims.contains(e)) {
                    realGroupDims.add(e);
                }
            });
            // The merge key joins the ids of the configured dimensions, with account as debit id
            // plus credit id. With none configured, every non-zero entry shares the key "" and
            // merges into one row.
            Map<String, List<DynamicObject>> groupedMap = dynamicObjects.stream().collect(Collectors.groupingBy(e -> {
                StringBuilder key = new StringBuilder();
                realGroupDims.forEach(dim -> {
                    if ("entryaccount".equalsIgnoreCase(dim)) {
                        key.append(StringUtils.isEmpty(e.getString("entrydebitaccout.id")) ? ""
                            : e.getString("entrydebitaccout.id"))
                            .append(StringUtils.isEmpty(e.getString("entrycreditaccout.id")) ? ""
                                : e.getString("entrycreditaccout.id"));
                    } else {
                        key.append(StringUtils.isEmpty(e.getString(dim + ".id")) ? "" : e.getString(dim + ".id"));
                    }
                });
                return key.toString();
            }));
            groupedMap.forEach((groupKey, group) -> {
                if (!CollectionUtils.isEmpty(group)) {
                    DynamicObject dy = group.get(0);
                    // The first entry of each group is changed in place to hold the group's sums,
                    // and its seq, accounts and names stay. Two rows with debit 100 and 50 become
                    // one row with 150.
                    dy.set("entrymyecmoney", group.stream()
                        .map(e -> e.getBigDecimal("entrymyecmoney") == null ? BigDecimal.ZERO : e.getBigDecimal("entrymyecmoney"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add));
                    dy.set("entryopecmoney", group.stream()
                        .map(e -> e.getBigDecimal("entryopecmoney") == null ? BigDecimal.ZERO : e.getBigDecimal("entryopecmoney"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add));
                    dy.set("entryocmoney", group.stream()
                        .map(e -> e.getBigDecimal("entryocmoney") == null ? BigDecimal.ZERO : e.getBigDecimal("entryocmoney"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add));
                    // 对账转换本方
                    dy.set("entrymycvtmoney", group.stream()
                        .map(e -> e.getBigDecimal("entrymycvtmoney") == null ? BigDecimal.ZERO : e.getBigDecimal("entrymycvtmoney"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add));
                    // 对账转换对方
                    dy.set("entryopcvtmoney", group.stream()
                        .map(e -> e.getBigDecimal("entryopcvtmoney") == null ? BigDecimal.ZERO : e.getBigDecimal("entryopcvtmoney"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add));
                    // 借方
                    dy.set("entrydebit", group.stream()
                        .map(e -> e.getBigDecimal("entrydebit") == null ? BigDecimal.ZERO : e.getBigDecimal("entrydebit"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add));
                    // 贷方
                    dy.set("entrycredit", group.stream()
                        .map(e -> e.getBigDecimal("entrycredit") == null ? BigDecimal.ZERO : e.getBigDecimal("entrycredit"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add));
                    // 借方抵销金额（货币）
                    dy.set("entrydebelimval",
                        group.stream()
                            .map(e -> e.getBigDecimal("entrydebelimval") == null ? BigDecimal.ZERO
                                : e.getBigDecimal("entrydebelimval"))
                            .reduce(BigDecimal.ZERO, BigDecimal::add));
                    // 贷方抵销金额（货币）
                    dy.set("entrycreelimval",
                        group.stream()
                            .map(e -> e.getBigDecimal("entrycreelimval") == null ? BigDecimal.ZERO
                                : e.getBigDecimal("entrycreelimval"))
                            .reduce(BigDecimal.ZERO, BigDecimal::add));
                    // Groups come out in hash-map order; callers sort by seq afterwards.
                    result.add(dy);
                }
            });

        }
        return result;
    }

    /**
     * Sums credit minus debit over each side, skipping zero-amount entries and treating nulls as
     * zero, then combines the two sums according to the template's single-dc flag.
     */
    private BigDecimal calculateGroupDiff(List<DynamicObject> my, List<DynamicObject> op, DynamicObject checkTmpl) {
        // Needs the template row from tmplMap for this record.
        Boolean issingledc = checkTmpl.getBoolean("checktmpl.issingledc");
        BigDecimal abSum = BigDecimal.ZERO;
        BigDecimal baSum = BigDecimal.ZERO;
        // abSum is our side's total; with credits 80 and debits 30 it is 50.
        for (DynamicObject dy : my) {
            if (isDiffitem(dy)) {
                continue;
            }
            BigDecimal entrycredit = dy.getBigDecimal("entrycredit") == null ? BigDecimal.ZERO : dy.getBigDecimal("entrycredit");
            BigDecimal entrydebit = dy.getBigDecimal("entrydebit") == null ? BigDecimal.ZERO : dy.getBigDecimal("entrydebit");
            abSum = abSum.add(entrycredit.subtract(entrydebit));
        }
        for (DynamicObject dy : op) {
            if (isDiffitem(dy)) {
                continue;
            }
            BigDecimal entrycredit = dy.getBigDecimal("entrycredit") == null ? BigDecimal.ZERO : dy.getBigDecimal("entrycredit");
            BigDecimal entrydebit = dy.getBigDecimal("entrydebit") == null ? BigDecimal.ZERO : dy.getBigDecimal("entrydebit");
            baSum = baSum.add(entrycredit.subtract(entrydebit));
        }
        // With single-dc set the two sums are added, so abSum 50 and baSum -30 give 20.
        baSum = issingledc ? baSum : baSum.negate();
        return issingledc ? abSum.add(baSum) : abSum.subtract(baSum);
    }

    private XSSFCellStyle getHeadCellStyle(SXSSFWorkbook wb) {
        // Styles are created on the backing XSSFWorkbook so they are XSSFCellStyle and accept
        // XSSFColor fills.
        XSSFCellStyle headStyle = wb.getXSSFWorkbook().createCellStyle();
        commonStyle(headStyle);
        headStyle.setAlignment(HorizontalAlignment.CENTER);
        headStyle.setFillForegroundColor(getXSSFColor("dfdfdf"));
        return headStyle;
    }

    /**
     * "num" gives a right-aligned style with the shared number format; any other type gives a
     * centred, wrapped text style.
     */
    private XSSFCellStyle getTotalStyle(SXSSFWorkbook wb, String type) {
        XSSFCellStyle style = wb.getXSSFWorkbook().createCellStyle();
        commonStyle(style);
        if ("num".equals(type)) {
            style.setAlignment(HorizontalAlignment.RIGHT);
            style.setDataFormat(dataFormate);
        } else {
            style.setAlignment(HorizontalAlignment.CENTER);
            style.setWrapText(true);
        }
        style.setFillForegroundColor(getXSSFColor("c2c2c2"));
        return style;
    }

    /**
     * Same split as getTotalStyle, with its own fill colour.
     */
    private XSSFCellStyle getSubtotalStyle(SXSSFWorkbook wb, String type) {
        XSSFCellStyle style = wb.getXSSFWorkbook().createCellStyle();
        commonStyle(style);
        if ("num".equals(type)) {
            style.setAlignment(HorizontalAlignment.RIGHT);
            style.setDataFormat(dataFormate);
        } else {
            style.setAlignment(HorizontalAlignment.CENTER);
            style.setWrapText(true);
        }
        style.setFillForegroundColor(getXSSFColor("d9d9d9"));
        return style;
    }

    /**
     * Type 1 and any other value pick the two fills that alternate by group.
     */
    private XSSFCellStyle getNumStyle(SXSSFWorkbook wb, int type) {
        XSSFCellStyle style = wb.getXSSFWorkbook().createCellStyle();
        commonStyle(style);
        style.setAlignment(HorizontalAlignment.RIGHT);
        style.setDataFormat(dataFormate);
        if (type == 1) {
            style.setFillForegroundColor(getXSSFColor("ffffff"));
        } else {
            style.setFillForegroundColor(getXSSFColor("d9e1f2"));
        }
        return style;
    }

    /**
     * Text cells are centred both ways and wrap, so long labels in merged cells stay readable.
     */
    private XSSFCellStyle getTextStyle(SXSSFWorkbook wb, int type) {
        XSSFCellStyle style = wb.getXSSFWorkbook().createCellStyle();
        commonStyle(style);
        style.setAlignment(HorizontalAlignment.CENTER);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        style.setWrapText(true);
        if (type == 1) {
            style.setFillForegroundColor(getXSSFColor("ffffff"));
        } else {
            style.setFillForegroundColor(getXSSFColor("d9e1f2"));
        }
        return style;
    }

    /**
     * Thin borders in borderColor, the shared font and a solid fill pattern, which Excel needs
     * before the foreground colour shows. Locking only has effect on a protected sheet.
     */
    private void commonStyle(XSSFCellStyle style) {
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
        style.setBottomBorderColor(borderColor);
        style.setTopBorderColor(borderColor);
        style.setLeftBorderColor(borderColor);
        style.setRightBorderColor(borderColor);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        style.setFont(font);
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        style.setLocked(true);
    }

    /**
     * Contiguous when max - min + 1 equals the size: 4, 5, 6 give 3 and pass, while 4 and 6 give 3
     * against a size of 2. It assumes distinct values, which holds for column indexes.
     */
    private boolean isAdjacentList(List<Integer> l1) {
        return getMaxValueFromList(l1) - getMinValueFromList(l1) + 1 == l1.size();
    }

    /**
     * An empty list yields 0, but callers check for emptiness first.
     */
    private Integer getMinValueFromList(List<Integer> list) {
        Optional<Integer> min = list.stream().min(Integer::compareTo);
        if (min.isPresent()) {
            return min.get();
        } else {
            return 0;
        }
    }

    private Integer getMaxValueFromList(List<Integer> list) {
        Optional<Integer> max = list.stream().max(Integer::compareTo);
        if (max.isPresent()) {
            return max.get();
        } else {
            return 0;
        }
    }

    /**
     * Expects exactly six hex digits without '#', read as two-digit pairs: "102030" gives red 16,
     * green 32 and blue 48.
     */
    private XSSFColor getXSSFColor(String colorHex) {
        int r = Integer.parseInt(colorHex.substring(0, 2), 16);
        int g = Integer.parseInt(colorHex.substring(2, 4), 16);
        int b = Integer.parseInt(colorHex.substring(4, 6), 16);
        return new XSSFColor(new Color(r, g, b), new DefaultIndexedColorMap());
    }

    /**
     * Record count fixed by initService, for progress display.
     */
    public Integer getAllRecord() {
        return allRecord;
    }

    /**
     * Records written so far; it rises during exportDetail.
     */
    public Integer getCompleteRecod() {
        return completeRecod;
    }

    /**
     * Per-cell bag of named values keyed by "row_col". The keys used are "money" on data cells,
     * "littleSum" on subtotal cells and "key" on header cells.
     */
    static class UserObject {
        private Map<String, Map<String, Object>> dataMap = new HashMap<>(16);

        /**
         * Creates the cell's inner map on first use; putting the same name again replaces the old
         * value.
         */
        public void put(int row, int col, String strKey, Object value) {
            String dataKey = createKey(row, col);
            Map<String, Object> map = dataMap.get(dataKey);
            if (map == null) {
                map = new HashMap<>(16);
                dataMap.put(dataKey, map);
            }
            map.put(strKey, value);
        }

        /**
         * Returns null when the cell or name is absent.
         */
        public <T> T get(int row, int col, String strKey) {
            return get(row, col, strKey, null);
        }

        /**
         * The value is cast unchecked to the caller's type, so a mismatch fails at the caller; an
         * absent cell or a null value returns defaultValue.
         */
        public <T> T get(int row, int col, String strKey, T defaultValue) {
            Map<String, Object> map = dataMap.get(createKey(row, col));
            if (map != null) {
                Object value = map.get(strKey);
                if (value != null) {
                    return (T)value;
                } else {
                    return defaultValue;
                }
            } else {
                return defaultValue;
            }
        }

        /**
         * Row 12, column 3 gives "12_3"; the separator keeps (1, 23) and (12, 3) apart.
         */
        private String createKey(int row, int col) {
            return row + "_" + col;
        }
    }
}
