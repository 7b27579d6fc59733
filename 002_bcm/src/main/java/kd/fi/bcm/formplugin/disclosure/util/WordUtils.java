/*
 * Builds Word document content for disclosure reports with Apache POI. It sizes and inserts charts
 * (pie, bar, line, doughnut, area and combined bar-and-line) from form objects, and fills tables
 * from a report sheet or a grid of strings. The chart methods follow one pattern: set the title
 * and legend, build category and value data sources, create axes where needed, add series,
 * optionally add data labels through the low-level chart XML, then plot. Callers get a chart from
 * getChart first and then pass it to a create method. The table methods clear existing rows with
 * deleteTable before inserting new ones.
 */
package kd.fi.bcm.formplugin.disclosure.util;

import com.alibaba.fastjson.JSONArray;
import com.deepoove.poi.data.RowRenderData;
import com.deepoove.poi.data.Rows;
import com.deepoove.poi.data.style.BorderStyle;
import com.deepoove.poi.policy.TableRenderPolicy;
import com.deepoove.poi.util.TableTools;
import com.deepoove.poi.util.UnitUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bcm.formplugin.disclosure.design.AreaChartForm;
import kd.fi.bcm.formplugin.disclosure.design.BarChartForm;
import kd.fi.bcm.formplugin.disclosure.design.DoughnutChartForm;
import kd.fi.bcm.formplugin.disclosure.design.LineChartForm;
import kd.fi.bcm.formplugin.disclosure.design.LineColumnarChartForm;
import kd.fi.bcm.formplugin.disclosure.design.PieChartForm;
import kd.fi.bcm.formplugin.disclosure.design.ReportSectionForm;
import kd.fi.bcm.formplugin.disclosure.design.TableForm;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.util.Units;
import org.apache.poi.xddf.usermodel.chart.AxisCrossBetween;
import org.apache.poi.xddf.usermodel.chart.AxisCrosses;
import org.apache.poi.xddf.usermodel.chart.AxisPosition;
import org.apache.poi.xddf.usermodel.chart.BarGrouping;
import org.apache.poi.xddf.usermodel.chart.ChartTypes;
import org.apache.poi.xddf.usermodel.chart.XDDFBarChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFCategoryAxis;
import org.apache.poi.xddf.usermodel.chart.XDDFCategoryDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSourcesFactory;
import org.apache.poi.xddf.usermodel.chart.XDDFLineChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFNumericalDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFPieChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFValueAxis;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.TableRowAlign;
import org.apache.poi.xwpf.usermodel.XWPFChart;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTBarSer;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTDLbls;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTHoleSize;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTPlotArea;
import org.openxmlformats.schemas.drawingml.x2006.chart.STDLblPos;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHeight;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth;

public class WordUtils {
    /**
     * Used by the table methods to record row render failures.
     */
    private static final Log log = LogFactory.getLog(WordUtils.class);

    /**
     * Creates a chart anchored at the given run, with its size given in centimetres. A zero width
     * or height falls back to 15 cm by 10 cm. For example, cx=0 and cy=8 gives a 15 x 8 cm chart,
     * and each side is converted to EMU by multiplying by Units.EMU_PER_CENTIMETER.
     */
    public XWPFChart getChart(XWPFRun run, XWPFDocument document, Integer cx, Integer cy) throws IOException, InvalidFormatException {
        if (cx == 0) {
            cx = 15;
        }
        if (cy == 0) {
            cy = 10;
        }
        return document.createChart(run, cx * Units.EMU_PER_CENTIMETER, cy * Units.EMU_PER_CENTIMETER);
    }

    /**
     * Builds a single-series pie chart. The bottom data supplies the slice names and the left data
     * supplies the slice values, so both arrays should have the same length.
     */
    public void createPieChart(XWPFChart chart, PieChartForm pieChartForm) {
        // 图表标题
        chart.setTitleText(pieChartForm.getTitle());
        // 图表标题是否重叠
        chart.setTitleOverlay(false);

        // 设置图例
        LegendStyleUtils.setLegendStyle(chart, pieChartForm.getLegendVisibale(), pieChartForm.getLegendOverlay(),
                LegendStyleUtils.getLegendPosition(pieChartForm.getLegendPosition()));

        // 饼图 string类型的数据
        XDDFCategoryDataSource bottomDataSource = XDDFDataSourcesFactory.fromArray(pieChartForm.getBottomData());
        // 具体数值 Number类型的数据
        XDDFNumericalDataSource<Number> leftDataSource = XDDFDataSourcesFactory.fromArray(pieChartForm.getLeftData());

        // A pie chart has no axes, so both axis arguments are null.
        XDDFPieChartData data = (XDDFPieChartData) chart.createData(ChartTypes.PIE, null, null);
        // Makes each slice a different colour instead of one colour for the whole series.
        data.setVaryColors(true);
        XDDFChartData.Series series = data.addSeries(bottomDataSource, leftDataSource);
        if (StringUtils.isNotEmpty(pieChartForm.getLeftTitle())) {
            // 设置系列名称
            series.setTitle(pieChartForm.getLeftTitle(), null);
        }
        // An empty data label or "0" means no labels. Any other value is passed to
        // STDLblPos.Enum.forString, so it must be a label-position token from the OOXML chart
        // schema.
        if (StringUtils.isNotEmpty(pieChartForm.getDataLabel()) && !"0".equals(pieChartForm.getDataLabel())) {
            // Index 0 is used because this method adds exactly one pie chart with one series.
            // Labels are added to that series before plot writes the chart.
            CTDLbls dLbls = chart.getCTChart().getPlotArea().getPieChartArray(0).getSerArray(0).addNewDLbls();
            // 指示是否将系列名称显示为数据标签的一部分。默认为否
            dLbls.addNewShowSerName().setVal(false);
            // 指示是否将类别名称显示为数据标签的一部分。默认为否
            dLbls.addNewShowCatName().setVal(false);
            // 设置数据标签位置
            dLbls.addNewDLblPos().setVal(STDLblPos.Enum.forString(pieChartForm.getDataLabel()));
        }
        chart.plot(data);
    }

    /**
     * Builds a clustered or stacked bar chart in which each array in tableData is one series
     * across the shared categories. It checks the input shapes before touching the chart and
     * throws when they disagree.
     */
    public void createBarChart(XWPFChart chart, BarChartForm barChartForm) throws Exception {
        // 柱状图底部
        String[] categories = barChartForm.getCategories();
        // 柱状多个颜色数值
        List<Number[]> tableData = barChartForm.getTableData();
        // 颜色名称
        List<String> colorTitles = barChartForm.getColorTitles();
        // 设置图表名称
        String title = barChartForm.getTitle();
        // Each series needs exactly one title. With 3 arrays in tableData, colorTitles must hold 3
        // entries.
        if (colorTitles.size() != tableData.size()) {
            throw new Exception(ResManager.loadKDString("颜色标题个数,必须和数组个数相同。", "WordUtils_0", "fi-bcm-formplugin"));
        }
        // Each series must have one value per category. With categories {"Q1","Q2","Q3"}, every
        // array needs length 3.
        for (Number[] tableDatum : tableData) {
            if (tableDatum.length != categories.length) {
                throw new Exception(ResManager.loadKDString("每个数组的元素个数,必须和", "WordUtils_1", "fi-bcm-formplugin"));
            }
        }

        // 图表标题
        chart.setTitleText(title);
        // 图表标题是否重叠
        chart.setTitleOverlay(false);
        // The embedded data sheet keeps series titles in row 0, categories in column 0 from row 1
        // down, and series in the columns that follow. With 3 categories, the category range
        // covers rows 1 to 3 of column 0, which is A2:A4.
        int numOfPoints = categories.length;
        String categoryDataRange = chart.formatRange(new CellRangeAddress(1, numOfPoints, 0, 0));
        XDDFDataSource<String> categoriesData = XDDFDataSourcesFactory.fromArray(categories, categoryDataRange, 0);
        List<XDDFChartData.Series> seriesList = new ArrayList<>(10);

        XDDFCategoryAxis bottomAxis = chart.createCategoryAxis(AxisPosition.BOTTOM);
        XDDFValueAxis leftAxis = chart.createValueAxis(AxisPosition.LEFT);
        leftAxis.setCrosses(AxisCrosses.AUTO_ZERO);
        leftAxis.setCrossBetween(AxisCrossBetween.BETWEEN);

        if (barChartForm.isAppearAxis()) {
            // 设置X轴和Y轴的名称
            bottomAxis.setTitle(barChartForm.getBottomTitle());
            leftAxis.setTitle(barChartForm.getLeftTitle());
        }

        XDDFChartData data = chart.createData(ChartTypes.BAR, bottomAxis, leftAxis);

        for (int i = 0; i < tableData.size(); i++) {
            // Series i is bound to column i+1, so the first series reads B2:B4 and the second
            // reads C2:C4. This matches the header cell that setTitleInDataSheet writes for the
            // same series.
            XDDFChartData.Series series = data.addSeries(categoriesData, XDDFDataSourcesFactory.fromArray(tableData.get(i), chart.formatRange(new CellRangeAddress(1, numOfPoints, i + 1, i + 1))));
            seriesList.add(series);
        }

        for (int i = 0; i < seriesList.size(); i++) {
            // Each title is written into the data sheet header at column i+1, and the series title
            // references that cell.
            seriesList.get(i).setTitle(colorTitles.get(i), setTitleInDataSheet(chart, colorTitles.get(i), i + 1));
        }

        // Grouping and overlap only apply when there are at least two series to place side by side
        // or stack.
        if (tableData.size() > 1) {

            ((XDDFBarChartData) data).setBarGrouping(barChartForm.getGrouping());

            // Adds an overlap element, with the value taken from the form, to the first bar chart
            // in the plot area, which is the one created above.
            chart.getCTChart().getPlotArea().getBarChartArray(0).addNewOverlap().setVal(barChartForm.getNewOverlap());
        }

        if (StringUtils.isNotEmpty(barChartForm.getDataLabel()) && !"0".equals(barChartForm.getDataLabel())) {
            // Data labels are added to every bar series, unlike the pie chart, which only has one
            // series.
            for (CTBarSer ctBarSer : chart.getCTChart().getPlotArea().getBarChartArray(0).getSerList()) {
                CTDLbls dLbls = ctBarSer.addNewDLbls();
                // 指示是否将系列名称显示为数据标签的一部分。默认为否
                dLbls.addNewShowSerName().setVal(false);
                // 指示是否将类别名称显示为数据标签的一部分。默认为否
                dLbls.addNewShowCatName().setVal(false);
                // 设置数据标签位置
                dLbls.addNewDLblPos().setVal(STDLblPos.Enum.forString(barChartForm.getDataLabel()));
            }
        }

        // 设置柱状的方向
        ((XDDFBarChartData) data).setBarDirection(barChartForm.getDirection());

        // 设置图例
        LegendStyleUtils.setLegendStyle(chart, barChartForm.getLegendVisibale(), barChartForm.getLegendOverlay(),
                LegendStyleUtils.getLegendPosition(barChartForm.getLegendPosition()));

        chart.plot(data);

    }

    /**
     * Builds a line chart with one series per entry in getTitles. getLeftData must supply at least
     * that many value arrays, and all series share the same bottom categories.
     */
    public void createLineChart(XWPFChart chart, LineChartForm lineChartForm) {
        // 图表标题
        chart.setTitleText(lineChartForm.getTitle());
        // 图表标题是否重叠
        chart.setTitleOverlay(false);

        // 设置图例
        LegendStyleUtils.setLegendStyle(chart, lineChartForm.getLegendVisibale(), lineChartForm.getLegendOverlay(),
                LegendStyleUtils.getLegendPosition(lineChartForm.getLegendPosition()));

        XDDFCategoryAxis bottomAxis = chart.createCategoryAxis(AxisPosition.BOTTOM);
        XDDFValueAxis leftAxis = chart.createValueAxis(AxisPosition.LEFT);

        if (lineChartForm.isAppearAxis()) {
            // 设置X轴和Y轴的名称
            bottomAxis.setTitle(lineChartForm.getBottomTitle());
            leftAxis.setTitle(lineChartForm.getLeftTitle());
        }

        // 分类 string类型的数据
        XDDFCategoryDataSource bottomDataSource = XDDFDataSourcesFactory.fromArray(lineChartForm.getBottomData());

        XDDFLineChartData data = (XDDFLineChartData) chart.createData(ChartTypes.LINE, bottomAxis, leftAxis);
        // The vary-colours flag comes from the form here, rather than being fixed to true as in
        // the pie and doughnut charts.
        data.setVaryColors(lineChartForm.getVaryColors());
        // The title list drives the loop, so series i takes its values from getLeftData().get(i)
        // and uses the same smoothing and marker style as the others.
        for (int i = 0; i < lineChartForm.getTitles().size(); i++) {
            XDDFNumericalDataSource<Number> leftDataSource = XDDFDataSourcesFactory.fromArray(lineChartForm.getLeftData().get(i));
            XDDFLineChartData.Series series1 = (XDDFLineChartData.Series) data.addSeries(bottomDataSource, leftDataSource);
            series1.setTitle(lineChartForm.getTitles().get(i), null);
            series1.setSmooth(lineChartForm.getSmooth());
            series1.setMarkerStyle(lineChartForm.getStyle());
        }

        if (StringUtils.isNotEmpty(lineChartForm.getDataLabel()) && !"0".equals(lineChartForm.getDataLabel())) {
            for (int i = 0; i < lineChartForm.getTitles().size(); i++) {
                // Series index i matches the order in which series were added above, so each line
                // gets its own label settings.
                CTDLbls dLbls = chart.getCTChart().getPlotArea().getLineChartArray(0).getSerArray(i).addNewDLbls();
                // 指示是否将系列名称显示为数据标签的一部分。默认为否
                dLbls.addNewShowSerName().setVal(false);
                // 指示是否将类别名称显示为数据标签的一部分。默认为否
                dLbls.addNewShowCatName().setVal(false);
                // 显示数值
                dLbls.addNewShowVal().setVal(true);
                // Values are shown at the position named by the form's data label token.
                dLbls.addNewDLblPos().setVal(STDLblPos.Enum.forString(lineChartForm.getDataLabel()));
            }
        }

        chart.plot(data);

    }

    /**
     * 设置标题到Cell中.
     *
     * @param title  标题.
     * @param column 所在列.
     * @return 坐标索引.
     */
    static CellReference setTitleInDataSheet(XWPFChart chart, String title, int column) throws Exception {
        // Writes a series title into row 0 of the first sheet of the chart's embedded workbook at
        // the given column. The row and cell are created if they are missing, and an existing
        // value is overwritten. The method returns a reference that is absolute in both row and
        // column, so column 2 gives $C$1 qualified by the sheet name. The bar and combined charts
        // pass this reference as the series title source.
        XSSFWorkbook workbook = chart.getWorkbook();
        // Get first sheet (ie where we're going to write the data)
        XSSFSheet sheet = workbook.getSheetAt(0);

        // Ensure the Title Row on the Data Sheet exists
        XSSFRow row = sheet.getRow(0);
        if (row == null) {
            row = sheet.createRow(0);
        }

        // Ensure the specified Cell on the Row exists
        XSSFCell cell = row.getCell(column);
        if (cell == null) {
            cell = row.createCell(column);
        }

        // Set it's value
        cell.setCellValue(title);

        // Tell our caller how to get to the value
        return new CellReference(sheet.getSheetName(), 0, column, true, true);
    }

    /**
     * Builds a single-series doughnut chart with values shown as labels and the hole set to half
     * the ring size.
     */
    public void createDoughnutChart(XWPFChart chart, DoughnutChartForm doughnutChartForm) {

        // 图表标题
        chart.setTitleText(doughnutChartForm.getTitle());

        // 图表标题是否重叠
        chart.setTitleOverlay(false);

        // 设置图例
        LegendStyleUtils.setLegendStyle(chart, doughnutChartForm.getLegendVisibale(), doughnutChartForm.getLegendOverlay(),
                LegendStyleUtils.getLegendPosition(doughnutChartForm.getLegendPosition()));

        // 分类 string类型的数据
        XDDFCategoryDataSource bottomDataSource = XDDFDataSourcesFactory.fromArray(doughnutChartForm.getBottomData());
        // 具体数值 Number类型的数据
        XDDFNumericalDataSource<Number> leftDataSource = XDDFDataSourcesFactory.fromArray(doughnutChartForm.getLeftData());

        // The doughnut data is built over a doughnut chart element inserted at index 0 of the plot
        // area, instead of being created through chart.createData.
        XDDFChartData data = new DoughnutChartData(chart, chart.getCTChart().getPlotArea().insertNewDoughnutChart(0));
        data.setVaryColors(true);
        XDDFChartData.Series series = data.addSeries(bottomDataSource, leftDataSource);
        if (StringUtils.isNotEmpty(doughnutChartForm.getLeftTitle())) {
            // 设置系列名称
            series.setTitle(doughnutChartForm.getLeftTitle(), null);
        }
        // Unlike the pie chart, no label position is set here. The label token only switches the
        // labels on, and values are shown.
        if (StringUtils.isNotEmpty(doughnutChartForm.getDataLabel()) && !"0".equals(doughnutChartForm.getDataLabel())) {
            CTDLbls dLbls = chart.getCTChart().getPlotArea().getDoughnutChartArray(0).getSerArray(0).addNewDLbls();
            // 指示是否将系列名称显示为数据标签的一部分。默认为否
            dLbls.addNewShowSerName().setVal(false);
            // 指示是否将类别名称显示为数据标签的一部分。默认为否
            dLbls.addNewShowCatName().setVal(false);
            // 显示数值
            dLbls.addNewShowVal().setVal(true);
        }

        // 设置内环大小
        CTHoleSize holeSize = chart.getCTChart().getPlotArea().getDoughnutChartArray(0).addNewHoleSize();
        // In the OOXML schema, the hole size is a percentage of the doughnut's diameter, so 50
        // leaves a hole half the diameter.
        holeSize.setVal((short) 50);

        chart.plot(data);

    }

    /**
     * Builds an area chart with one series per entry in getSerieTitles. getLeftData must hold at
     * least that many value arrays, and every series is plotted against the same bottom
     * categories.
     */
    public void createAreaChart(XWPFChart chart, AreaChartForm areaChartForm) {
        // 图表标题
        chart.setTitleText(areaChartForm.getTitle());
        // 图表标题是否重叠
        chart.setTitleOverlay(false);

        // 设置图例
        LegendStyleUtils.setLegendStyle(chart, areaChartForm.getLegendVisibale(), areaChartForm.getLegendOverlay(),
                LegendStyleUtils.getLegendPosition(areaChartForm.getLegendPosition()));

        XDDFCategoryAxis bottomAxis = chart.createCategoryAxis(AxisPosition.BOTTOM);
        XDDFValueAxis leftAxis = chart.createValueAxis(AxisPosition.LEFT);

        if (areaChartForm.isAppearAxis()) {
            // 设置X轴和Y轴的名称
            bottomAxis.setTitle(areaChartForm.getBottomTitle());
            leftAxis.setTitle(areaChartForm.getLeftTitle());
        }

        XDDFChartData data = chart.createData(ChartTypes.AREA, bottomAxis, leftAxis);
        data.setVaryColors(true);

        for (int i = 0; i < areaChartForm.getSerieTitles().size(); i++) {
            // 分类 string类型的数据
            XDDFCategoryDataSource bottomDataSource = XDDFDataSourcesFactory.fromArray(areaChartForm.getBottomData());
            XDDFNumericalDataSource<Number> leftDataSource = XDDFDataSourcesFactory.fromArray(areaChartForm.getLeftData().get(i));
            data.addSeries(bottomDataSource, leftDataSource).setTitle(areaChartForm.getSerieTitles().get(i), null);
        }

        if (StringUtils.isNotEmpty(areaChartForm.getDataLabel()) && !"0".equals(areaChartForm.getDataLabel())) {
            for (int i = 0; i < areaChartForm.getSerieTitles().size(); i++) {
                // Series index i matches the order in which series were added, so every area gets
                // value labels.
                CTDLbls dLbls = chart.getCTChart().getPlotArea().getAreaChartArray(0).getSerArray(i).addNewDLbls();
                // 指示是否将系列名称显示为数据标签的一部分。默认为否
                dLbls.addNewShowSerName().setVal(false);
                // 指示是否将类别名称显示为数据标签的一部分。默认为否
                dLbls.addNewShowCatName().setVal(false);
                // 显示数值
                dLbls.addNewShowVal().setVal(true);
            }
        }
        chart.plot(data);
    }

    /**
     * Replaces the table's rows with the cells of a report sheet. It returns without changing the
     * table when the sheet is null or has no rows. Otherwise it clears the table, sets the table
     * width from the sheet's column sizes when they are available, adds borders, and renders one
     * Word row per report row.
     */
    public void createReportSection(XWPFTable table, ReportSectionForm reportSectionForm) {
        Sheet reportSheet = reportSectionForm.getSheet();
        if (Objects.isNull(reportSheet) || CollectionUtils.isEmpty(reportSheet.getTable())) {
            return;
        }
        deleteTable(table);
        List<List<Cell>> reportTable = reportSheet.getTable();
        reportTable.size();
        // The column count is taken from the first report row and fixes the length of colWidth.
        int colNum = reportTable.get(0).size();
        // 一列默认多少px
        int defColWidth = 100;
        // 一页A4宽度为21厘米，现使边界宽度为：左3.18，右3.18，那么，可用宽度为：14.64，余量给0.01
        double pageWidth_A4_cm = 14.63f;
        // 14.63 cm of usable page width is converted to pixels so it can be compared with the
        // sheet's pixel column sizes.
        int pageWidth_A4 = UnitUtils.cm2Pixel(pageWidth_A4_cm);

        // The sheet map can hold per-column JSON objects under "sheets_columns". When that key is
        // missing, the table width is left as it was.
        JSONArray allCols = (JSONArray) reportSectionForm.getSheetMap().get("sheets_columns");
        int[] colWidth = new int[colNum];

        int totalColWidth = 0;
        if (Objects.nonNull(allCols)) {
            int[] startXY = (int[]) reportSectionForm.getSheetMap().get("sheets_area_start");
            int[] endXY = (int[]) reportSectionForm.getSheetMap().get("sheets_area_end");
            // Element 0 of the start and end arrays gives the first and last column of the report
            // area, and both bounds are inclusive.
            int startCol = startXY[0];
            int endCol = endXY[0];
            int index = 0;
            for (int i = 0; i < allCols.size(); i++) {
                // Only columns inside the area count. Their widths are packed from colWidth[0]
                // upward, so the area is expected to span colNum columns.
                if (startCol <= i && i <= endCol) {
                    int size = defColWidth;
                    // A null JSON entry keeps the default width of 100 px.
                    if (i < allCols.size() && Objects.nonNull(allCols.getJSONObject(i))) {
                        size = allCols.getJSONObject(i).getIntValue("size");
                    }
                    colWidth[index] = size;
                    index++;
                    totalColWidth += size;
                }
            }
            // The rate stays at 1 when the columns are at least as wide as the page. Otherwise the
            // rate is the columns' share of the page, rounded half-up to 4 decimals. For example,
            // 250 px of columns on a 500 px page gives 0.5000.
            BigDecimal adapterRate = new BigDecimal(1);
            if (totalColWidth < pageWidth_A4) {
                // 计算表格适应占比(即宽度/一页宽度) 且保留4位小数
                adapterRate = new BigDecimal(totalColWidth).divide(new BigDecimal(pageWidth_A4), 4, RoundingMode.HALF_UP);
            }
            // The final width in twips is the page width in twips multiplied by the fit rate and
            // by the form's width rate. With a rate of 0.5 and a width rate of 1, the table takes
            // half the usable page.
            BigDecimal realWidth = new BigDecimal(UnitUtils.cm2Twips(pageWidth_A4_cm)).multiply(adapterRate).multiply(reportSectionForm.getWidthrate());
            table.setWidth(realWidth.intValue());
        }
        TableTools.borderTable(table, BorderStyle.DEFAULT);
        // 直接循环渲染
        RowRenderData rowRenderData = null;
        for (int i = 0; i < reportTable.size(); i++) {
            List<Cell> reportTableRow = reportTable.get(i);
            // Rows are inserted at index i into the now-empty table, so the Word row order follows
            // the report row order.
            XWPFTableRow insertNewTableRow = table.insertNewTableRow(i);
            // One empty cell is created for each report cell, so renderRow has a cell to fill for
            // every value.
            reportTableRow.forEach(e -> {
                XWPFTableCell createCell = insertNewTableRow.createCell();
            });
            // Null cell values become empty strings, so the array length always equals the row's
            // cell count.
            String[] cellValues = reportTableRow.stream().map(e -> (Objects.nonNull(e.getValue()) ? e.getValue().toString() : "")).collect(Collectors.toList()).toArray(new String[reportTableRow.size()]);
            rowRenderData = Rows.of(cellValues).create();
            // A failed row is logged and skipped, and the remaining rows are still rendered.
            try {
                TableRenderPolicy.Helper.renderRow(table.getRow(i), rowRenderData);
            } catch (Exception e) {
                log.error("createReportSection renderRow error", e);
            }
        }
    }

    /**
     * Overlays bar series and line series on one shared pair of axes. Each bar series gets its own
     * bar chart and each line series gets its own line chart. In the embedded data sheet, column 0
     * holds the categories, columns 1 to leftData.size() hold the bars, and the line series follow
     * after them. getLeftTitles and getRightTitles must be at least as long as their data lists.
     */
    public void createLineColumnar(XWPFChart chart, LineColumnarChartForm lineColumnarChartForm) throws Exception {
        // 柱状图标题集合
        List<String> details = lineColumnarChartForm.getLeftTitles();
        // 折线标题集合
        List<String> rightTitle = lineColumnarChartForm.getRightTitles();
        // 柱状和折线图公共底部的文字 比如( 1月 2月 3月 ...)
        String[] categories = lineColumnarChartForm.getBottomData();
        // 柱状图数据
        List<Number[]> leftData = lineColumnarChartForm.getLeftData();
        // 折线图数据
        List<Number[]> rightData = lineColumnarChartForm.getRightData();

        // 设置图表名称
        chart.setTitleText(lineColumnarChartForm.getTitle());

        // 图表标题是否重叠
        chart.setTitleOverlay(false);

        // 设置图例
        LegendStyleUtils.setLegendStyle(chart, lineColumnarChartForm.getLegendVisibale(), lineColumnarChartForm.getLegendOverlay(),
                LegendStyleUtils.getLegendPosition(lineColumnarChartForm.getLegendPosition()));

        // The category range is rows 1 to n of column 0, the same layout the bar chart uses.
        int numOfPoints = categories.length;
        String categoryDataRange = chart.formatRange(new CellRangeAddress(1, numOfPoints, 0, 0));
        XDDFDataSource<String> categoriesData = XDDFDataSourcesFactory.fromArray(categories, categoryDataRange, 0);

        // 创建一个共同的x坐标轴
        XDDFCategoryAxis bottomAxis = chart.createCategoryAxis(AxisPosition.BOTTOM);
        // 创建Y轴
        XDDFValueAxis leftAxis = chart.createValueAxis(AxisPosition.LEFT);

        if (lineColumnarChartForm.isAppearAxis()) {
            // 设置X轴和Y轴的名称
            bottomAxis.setTitle(lineColumnarChartForm.getBottomTitle());
            leftAxis.setTitle(lineColumnarChartForm.getLeftTitle());
        }

        // 设置轴位置
        leftAxis.setCrosses(AxisCrosses.AUTO_ZERO);
        leftAxis.setCrossBetween(AxisCrossBetween.BETWEEN);

        //添加柱状图数据
        CTPlotArea plotArea = chart.getCTChart().getPlotArea();
        // Each pass creates a new bar chart, so the i-th bar chart in the plot area belongs to
        // series i.
        for (int i = 0; i < leftData.size(); i++) {
            // 设置柱状图数据系列
            BarGrouping barGrouping = lineColumnarChartForm.getBarGrouping();
            XDDFChartData barData = chart.createData(ChartTypes.BAR, bottomAxis, leftAxis);
            XDDFNumericalDataSource<Number> dataSource = XDDFDataSourcesFactory.fromArray(leftData.get(i), chart.formatRange(new CellRangeAddress(1, numOfPoints, i + 1, i + 1)));
            XDDFChartData.Series series = barData.addSeries(categoriesData, dataSource);
            series.setTitle(details.get(i), setTitleInDataSheet(chart, details.get(i), i + 1));
            ((XDDFBarChartData) barData).setBarDirection(lineColumnarChartForm.getDirection());
            ((XDDFBarChartData) barData).setBarGrouping(barGrouping);
            // An overlap of 100 stacks bars fully on top of each other when grouping is STACKED.
            // The value -20 leaves a gap between bars.
            plotArea.getBarChartArray(i).addNewOverlap().setVal(barGrouping == BarGrouping.STACKED ? (byte) 100 : (byte) -20);
            chart.plot(barData);
        }

        //添加折线图数据
        for (int i = 0; i < rightData.size(); i++) {
            // 设置折线图数据系列
            XDDFChartData lineData = chart.createData(ChartTypes.LINE, bottomAxis, leftAxis);
            // Line series columns come after the bar columns. With 2 bar series, the first line
            // series reads column 3 (D) and its title goes to D1.
            XDDFNumericalDataSource<Number> dataSource = XDDFDataSourcesFactory.fromArray(rightData.get(i), chart.formatRange(new CellRangeAddress(1, numOfPoints, leftData.size() + i + 1, leftData.size() + i + 1)));
            XDDFChartData.Series series = lineData.addSeries(categoriesData, dataSource);
            series.setTitle(rightTitle.get(i), setTitleInDataSheet(chart, rightTitle.get(i), leftData.size() + i + 1));
            chart.plot(lineData);
        }
    }

    /**
     * Replaces the table's rows with a grid of strings, optionally preceded by a merged title row.
     * A null data list leaves the table untouched. The first data row is read whenever a title is
     * set, so a non-null list must hold at least one row in that case.
     */
    public void copyHeaderInsertText(XWPFTable table, TableForm tableForm) {
        List<String[]> tableList = tableForm.getData();
        if (null == tableList) {
            return;
        }
        deleteTable(table);
        int start = 0;
        // With a title, every data row is shifted down by one.
        if (StringUtils.isNotEmpty(tableForm.getTitle())) {
            start = 1;
            XWPFTableRow targetRow = table.insertNewTableRow(0);
            CTHeight ht = targetRow.getCtRow().addNewTrPr().addNewTrHeight();
            // The title row height and the cell widths are the form's height multiplied by 36 and
            // width multiplied by 360.
            ht.setVal(BigInteger.valueOf(tableForm.getHeight() * 36));
            // The title row has as many cells as the first data row. Only cell 0 holds the title
            // text, and the other cells are empty so they can be merged into it.
            String[] titles = new String[tableList.get(0).length];
            for (int j = 0; j < tableList.get(0).length; j++) {
                XWPFTableCell targetCell = targetRow.createCell();
                CTTblWidth cellW = targetCell.getCTTc().addNewTcPr().addNewTcW();
                cellW.setW(BigInteger.valueOf(tableForm.getWidth() * 360));
                if (j == 0) {
                    titles[j] = tableForm.getTitle();
                } else {
                    titles[j] = "";
                }
            }
            try {
                TableRenderPolicy.Helper.renderRow(table.getRow(0), Rows.of(titles).center().create());
                // Merges columns 0 to n-1 of row 0, so the centred title spans the full table
                // width.
                TableTools.mergeCellsHorizonal(table, 0, 0, tableList.get(0).length - 1);
            } catch (Exception e) {
                log.error("copyHeaderInsertText renderRow error", e);
                // Unlike the report section method, a failure in the title row is rethrown as a
                // business exception rather than only logged.
                throw new KDBizException(e, new ErrorCode("", e.getMessage()));
            }
        }
        // The loop index is the table row, and i - start is the data row. With a title and 3 data
        // rows, table rows 1 to 3 are filled from data rows 0 to 2.
        for (int i = start; i < tableList.size() + start; i++) {
            XWPFTableRow targetRow = table.insertNewTableRow(i);
            CTHeight ht = targetRow.getCtRow().addNewTrPr().addNewTrHeight();
            String[] strings = tableList.get(i - start);
            for (int j = 0; j < strings.length; j++) {
                // Cells are appended for each string, so rows with different lengths produce rows
                // with different cell counts.
                XWPFTableCell targetCell = targetRow.addNewTableCell();
                CTTblWidth cellW = targetCell.getCTTc().addNewTcPr().addNewTcW();
                targetCell.setText(strings[j]);
            }
        }
    }

    /**
     * Removes every row of the table. The row count is read once before the loop because the list
     * shrinks as rows are removed.
     */
    public static void deleteTable(XWPFTable table) {
        List<XWPFTableRow> rows = table.getRows();
        int rowLength = rows.size();
        for (int i = 0; i < rowLength; i++) {
            //后面每删除一行就会同步删掉一行，所以每次都删除第1行。
            table.removeRow(0);
        }
    }

    /**
     * Maps 1 to LEFT, 2 to CENTER and 3 to RIGHT, and any other value to CENTER. The chosen name
     * is then matched against the TableRowAlign constants, and CENTER is kept if no name matches.
     */
    public static TableRowAlign tableAlignment(int alignmentVal) {
        TableRowAlign align = TableRowAlign.CENTER;
        String alignment = "CENTER";
        switch (alignmentVal) {
            case 1:
                alignment = "LEFT";
                break;
            case 2:
                alignment = "CENTER";
                break;
            case 3:
                alignment = "RIGHT";
                break;
            default:
                break;
        }
        for (TableRowAlign e : TableRowAlign.values()) {
            if (Objects.equals(e.name(), alignment)) {
                align = e;
            }
        }
        return align;
    }
}
