/*
 * Turns each disclosure-report module tag into a poi-tl rendering pair: a render policy registered
 * on the ConfigureBuilder and a data object put into the args map, both keyed by the module name.
 * wordBind parses the module's JSON properties, fetches data through ReportDatasetHelper, and then
 * either reports an error as plain text or hands the data to a create method that fills a chart,
 * table or report-section form. When the template is later rendered, poi-tl passes that form to
 * the policy bound under the same key, and the policy draws it at the placeholder run through
 * WordUtils. For one module, the bind and create calls must therefore use the same key and agree
 * on the form class the policy's generic type expects.
 */
package kd.fi.bcm.formplugin.disclosure.util;

import com.deepoove.poi.config.ConfigureBuilder;
import com.deepoove.poi.policy.AbstractRenderPolicy;
import com.deepoove.poi.render.RenderContext;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.bcm.business.disclosure.calculate.CalculateHelper;
import kd.fi.bcm.business.disclosure.enums.DataPatternEnum;
import kd.fi.bcm.business.disclosure.enums.ModuleEnum;
import kd.fi.bcm.business.disclosure.model.CommonProperty;
import kd.fi.bcm.business.disclosure.model.ModuleProperty;
import kd.fi.bcm.business.disclosure.model.SpecialProperty;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.disclosure.design.AreaChartForm;
import kd.fi.bcm.formplugin.disclosure.design.BarChartForm;
import kd.fi.bcm.formplugin.disclosure.design.ChartForm;
import kd.fi.bcm.formplugin.disclosure.design.DoughnutChartForm;
import kd.fi.bcm.formplugin.disclosure.design.LineChartForm;
import kd.fi.bcm.formplugin.disclosure.design.LineColumnarChartForm;
import kd.fi.bcm.formplugin.disclosure.design.PieChartForm;
import kd.fi.bcm.formplugin.disclosure.design.ReportDatasetHelper;
import kd.fi.bcm.formplugin.disclosure.design.ReportSectionForm;
import kd.fi.bcm.formplugin.disclosure.design.TableForm;
import kd.fi.bcm.spread.domain.view.Sheet;

import org.apache.poi.xddf.usermodel.XDDFColor;
import org.apache.poi.xddf.usermodel.chart.BarDirection;
import org.apache.poi.xddf.usermodel.chart.BarGrouping;
import org.apache.poi.xddf.usermodel.chart.MarkerStyle;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFChart;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.xmlbeans.XmlCursor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd;

public class WordBindUtils {
    /**
     * Only the report-section branch of wordBind logs through this logger.
     */
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(WordBindUtils.class);

    /**
     * Loads the localized month label as a format pattern with one %s slot; the sample forms fill
     * that slot with a month number through String.format.
     */
    private static String getMonth() {
        return ResManager.loadKDString("%s月", "WordBindUtils_0", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * Entry point for one template tag: tagType picks the ModuleEnum, dy supplies the module's
     * name and JSON properties, and report supplies the id and model id used for data lookup.
     * Results leave only through side effects on builder and args. Nothing is bound or put when
     * the properties parse to null, when the common property is missing, or when a non-VAR module
     * has no special property. The key for both the binding and args is the module name read from
     * dy.
     */
    public static void wordBind(DynamicObject report, ConfigureBuilder builder, String tagName, String tagType, Map<String, Object> args, DynamicObject dy) {
        ModuleEnum moduleEnum = ModuleEnum.getModuleByType(tagType);
        String moduleName = dy.getString("module.name");
        // A table of contents needs no data lookup; it gets the styled text policy and a fixed
        // label.
        if (moduleEnum == ModuleEnum.TOC) {
            //目录
            bindToc(builder, moduleName);
            args.put(moduleName, "Table of Contents");
        } else {
            // Everything below depends on the parsed properties; a null result ends the method
            // with no binding and no args entry.
            ModuleProperty property = JacksonUtils.fromJson(dy.getString("module.properties"), ModuleProperty.class);
            if (property != null) {
                SpecialProperty specialProperty = property.getSpecialProperty();
                CommonProperty commonProperty = property.getCommonProperty();
                if (commonProperty != null) {
                    // Proceeds for VAR modules, which may lack a special property, and for any
                    // other module only when a special property exists.
                    if ((moduleEnum == ModuleEnum.VAR || specialProperty != null) || moduleEnum == ModuleEnum.VAR) {
                        if (moduleEnum == ModuleEnum.REPORT_SECTION) {
                            // Any exception while fetching or building the section is logged and
                            // turned into a plain-text error value, so it does not leave wordBind
                            // and the tag still renders.
                            try {
                                Map<String, Object> dataMap = ReportDatasetHelper.getDataByReportSection(report.getLong("id"), commonProperty, specialProperty);
                                // The section policy is bound only after the data check, because
                                // hasDataError binds the same tag to the plain-text policy when
                                // the data map carries an error.
                                if (!hasDataError(builder, moduleName, dataMap, args)) {
                                    bindReportSection(builder, commonProperty.getWidth(), commonProperty.getHeight(), moduleName);
                                    // Report sections read the report-section query result instead
                                    // of the dataset query used by every other module type.
                                    createReportSection(tagName, args, moduleName, dataMap, property);
                                }
                            } catch (Exception e) {
                                logger.error("report_section create error", e);
                                bindSingleValue(builder, moduleName);
                                args.put(moduleName, "report_section create error");
                            }
                        } else {

                            // Both stay empty unless a table module has a table property. They are
                            // put into the data map either way, so createTable always finds both
                            // keys.
                            Set<String> moneySet = new HashSet<>(12);
                            Map<String, String> fieldHeaderMap = new HashMap<>(12);
                            if (moduleEnum == ModuleEnum.TABLE) {
                                if (specialProperty != null && Objects.nonNull(specialProperty.getTableProperty())) {
                                    // Money key set for the report's model and the module's
                                    // dataset; columns in it are treated as the money measure
                                    // rather than as field columns.
                                    Set<String> moneyKeySet = ReportDatasetHelper.getMoneyKeySet(null, report.getLong("model_id"), commonProperty.getDatasetId());
                                    moneySet.addAll(moneyKeySet);
                                    List<Map<String, Object>> tableProperty = specialProperty.getTableProperty();
                                    Map<String, Object> map = new HashMap<>(2); //组装x y .
                                    // Sized to the non-money columns: the loop below skips every
                                    // money key column instead of filling a slot.
                                    String[] fields = new String[(int) tableProperty.stream().filter(e -> !moneyKeySet.contains(e.get("column"))).count()];
                                    int index = 0;
                                    String money = "";
                                    // Walks the configured columns in order. Example: columns a,
                                    // amt, b with amt a money key give fields [a, b] and y "amt".
                                    // With several money columns the last one seen wins, and with
                                    // none y stays the empty string.
                                    for (Map<String, Object> objectMap : tableProperty) {
                                        if (moneyKeySet.contains(objectMap.get("column"))) {
                                            money = (String) objectMap.get("column");
                                            continue;
                                        }
                                        fields[index] = (String) objectMap.get("column");
                                        // Header label for each field column is its column_name,
                                        // or column_default_name when column_name is empty;
                                        // createTable later swaps raw header keys for these
                                        // labels.
                                        fieldHeaderMap.put(objectMap.get("column").toString(),
                                                StringUtils.isEmpty(objectMap.get("column_name").toString())
                                                        ? objectMap.get("column_default_name").toString() : objectMap.get("column_name").toString());
                                        index++;
                                    }
                                    map.put("y", money);
                                    map.put("fields", fields);
                                    // The assembled x/y map rides on specialProperty, which is
                                    // passed to the dataset query next.
                                    specialProperty.setSpecialMap(map);
                                }
                            }

                            // Runs after the table setup, so the specialProperty passed here
                            // already holds the field list and money column.
                            Map<String, Object> dataMap = ReportDatasetHelper.getDataByDataSet(report.getLong("id"), dy, specialProperty, commonProperty);

                            // On error, hasDataError has already bound the tag as plain text and
                            // stored the message, so no chart is created.
                            if (!hasDataError(builder, moduleName, dataMap, args)) {
                                // Entries read only by createTable: the column-to-label map and
                                // the money key set.
                                dataMap.put("tableFieldMap", fieldHeaderMap);
                                dataMap.put("moneySet", moneySet);
                                createChart(builder, moduleEnum, tagName, args, moduleName, dataMap, dy, property);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Second half of the pairing: for each module type it binds the matching render policy and
     * builds the form that policy expects, both under moduleName. Types without a case fall to
     * default and get neither a binding nor an args value. dy is read only in the table case.
     */
    private static void createChart(ConfigureBuilder builder, ModuleEnum moduleEnum, String value, Map<String, Object> args,
                                    String moduleName, Map<String, Object> dataMap, DynamicObject dy, ModuleProperty property) {
        property.getSpecialProperty();
        property.getCommonProperty();
        switch (moduleEnum) {
            case LINE:
                bindLine(builder, moduleName);
                createLine(args, moduleName, dataMap, property);
                break;
            case PIE:
                bindPie(builder, moduleName);
                createPie(args, moduleName, dataMap, property);
                break;
            case VAR:
                bindSingleValue(builder, moduleName);
                // The data map must hold singleValue; without it toString throws a
                // NullPointerException here.
                Object singleValue = dataMap.get("singleValue");
                String singleValueStr = singleValue.toString();

                // Number type "3" renders as a percentage with no currency sign and no grouping; a
                // value that is not a BigDecimal then keeps its plain toString form.
                if (Objects.equals("3", property.getCommonProperty().getNumbertype())) {
                    if (singleValue instanceof BigDecimal) {
                        singleValueStr = convertValueToPercentage((BigDecimal) singleValue, property.getCommonProperty().getDataPattern());
                    }
                } else {
                    // Every other number type scales BigDecimal values by the data pattern's unit
                    // and decimal count before formatting.
                    if (singleValue instanceof BigDecimal) {
                        singleValue = convertValueToDecimal(singleValue.toString(), property.getCommonProperty().getDataPattern());
                        singleValueStr = singleValue.toString();
                    }

                    // In this branch the value must have a numeric text form, whatever its class,
                    // or Double.parseDouble throws.
                    double old = Double.parseDouble(singleValue.toString());
                    // Grouping applies only when the value exceeds 999, so negative values are
                    // never grouped. The default-locale NumberFormat works from the double and
                    // keeps at most three fraction digits.
                    if (old > 999 && property.getCommonProperty().getThousandth()) {
                        NumberFormat df = NumberFormat.getNumberInstance();
                        singleValueStr = df.format(old);
                    }
                    // The currency sign is prefixed whether or not grouping ran. Example: sign "$"
                    // and a scaled 1234.50 give "$1,234.5" in an English locale, since formatting
                    // from the double drops the trailing zero.
                    singleValueStr = property.getCommonProperty().getCurrencysign() + singleValueStr;
                }

                args.put(moduleName, singleValueStr);
                break;
            // The four bar variants share one policy; createBar derives direction and grouping
            // from moduleEnum.
            case STACKED_COLUMNAR:
            case STACKED_BAR:
            case CLUSTERED_COLUMNAR:
            case CLUSTERED_BAR:
                bindBar(builder, moduleName);
                createBar(args, moduleName, dataMap, moduleEnum, property);
                break;
            case LINE_CLUSTERED_COLUMNAR:
            case LINE_STACKED_COLUMNAR:
                bindLineColumnar(builder, moduleName);
                createLineColumnar(args, moduleName, dataMap, moduleEnum, property);
                break;
            case DOUGHNUT:
                bindDoughnut(builder, moduleName);
                createDoughnut(args, moduleName, dataMap, property);
                break;
            case AREA:
                bindArea(builder, moduleName);
                createArea(args, moduleName, dataMap, property);
                break;
            case TABLE:
                // dy's module.name is the same value wordBind already holds as moduleName, so the
                // binding and args keys still match.
                bindTable(builder, dy.getString("module.name"));
                createTable(args, dy.getString("module.name"), dataMap, property);
                break;
            default:
                break;

        }
    }

    /**
     * Multiplies by 100 and rounds to the pattern's decimal count, 2 by default, with rounding
     * mode 4, which is BigDecimal.ROUND_HALF_UP. Example: 0.12345 with two decimals gives 12.345,
     * rounded to "12.35%". The decimal entry must parse as an int.
     */
    private static String convertValueToPercentage(BigDecimal value, Map<String, String> dataPattern) {
        String decimal = null;
        if (!Objects.isNull(dataPattern) && !dataPattern.isEmpty() && !StringUtils.isEmpty(dataPattern.get("decimal"))) {
            decimal = dataPattern.get("decimal");
        } else {
            decimal = "2";
        }

        BigDecimal v = value.multiply(new BigDecimal("100")).setScale(Integer.parseInt(decimal), 4);
        return v.toString() + "%";
    }

    private static BigDecimal convertValueToDecimal(String value, Map<String, String> dataPattern) {
        // A null or empty pattern returns the value unscaled and unrounded. Otherwise a missing
        // unit means YUAN and a missing decimal count means 2, and both the unit's ratio and the
        // decimal count go to CalculateHelper.yuanToOther.
        if (!Objects.isNull(dataPattern) && !dataPattern.isEmpty()) {
            String unit = dataPattern.get("unit");
            DataPatternEnum pattern;
            if (kd.bos.util.StringUtils.isEmpty(unit)) {
                pattern = DataPatternEnum.YUAN;
            } else {
                pattern = DataPatternEnum.getDataPatternByType(unit);
            }

            String decimal = dataPattern.get("decimal");
            if (kd.bos.util.StringUtils.isEmpty(decimal)) {
                decimal = "2";
            }

            return CalculateHelper.yuanToOther(value, pattern.getRatio(), Integer.parseInt(decimal));
        }
        return new BigDecimal(value);
    }


    /**
     * Data helpers report failure through an errorMsg entry, not an exception. On error the tag is
     * bound to the plain-text policy and given "moduleName:message". Callers bind their own policy
     * only when this returns false, so the tag keeps this text policy.
     */
    private static boolean hasDataError(ConfigureBuilder builder, String moduleName, Map<String, Object> dataMap, Map<String, Object> args) {
        if (dataMap.containsKey("errorMsg")) {
            bindSingleValue(builder, moduleName);
            args.put(moduleName, moduleName + ":" + dataMap.get("errorMsg"));
            return true;
        }
        return false;
    }

    /**
     * Builds a TableForm whose first row is the header and whose later rows are the data. It reads
     * the list, tableFieldMap and moneySet entries that wordBind put into the map. Without a table
     * property the method returns before putting anything into args for this name.
     */
    public static void createTable(Map<String, Object> args, String name, Map<String, Object> map, ModuleProperty property) {
        CommonProperty commonProperty = property.getCommonProperty();
        SpecialProperty specialProperty = property.getSpecialProperty();
        List<Map<String, Object>> tableProp = specialProperty.getTableProperty();
        if(Objects.isNull(tableProp)){
            return;
        }
        TableForm tableForm = new TableForm();
        List<String[]> cellData = new LinkedList<>();
        List<Map<String, String>> rows = (List<Map<String, String>>) map.get("list");
        Map<String, String> filedMap = (Map<String, String>) map.get("tableFieldMap");
        Set<String> moneySet = (Set<String>) map.get("moneySet");

        // 以首行数据的key作为列标题
        Set<String> xTitles = new LinkedHashSet<>(rows.get(0).keySet());
        // Column order follows the key order of the first row. rows must not be empty, since
        // get(0) would throw, and keys absent from the first row are dropped from every row.
        List<String> renameTitles = new ArrayList<>(xTitles.size());
        for (String title : xTitles) {
            // The title is matched against the configured column keys; a key with no configured
            // column gets an empty map and keeps its raw name.
            Map<String, Object> prop = tableProp.stream().filter(e -> Objects.equals(title, e.get("column"))).findFirst().orElseGet(() -> Collections.emptyMap());
            if (StringUtils.isNotEmpty((String) prop.get("column_name"))) {
                renameTitles.add((String) prop.get("column_name"));
            } else {
                renameTitles.add(title);
            }
        }
        cellData.add(renameTitles.toArray(new String[xTitles.size()]));

        // Each row is laid out in header order; a key missing from a row leaves a null cell.
        for (Map<String, String> row : rows) {
            String[] cells = new String[xTitles.size()];
            int index = 0;
            for (String xTitle : xTitles) {
                cells[index] = row.get(xTitle);
                index++;
            }
            cellData.add(cells);
        }
        // cellData always holds at least the header row, so this pass always runs, and fields is
        // that header array itself, so edits land in cellData. Any title still equal to a raw
        // field key is replaced by its label. Example: key c1 with empty column_name and
        // column_default_name "Amount" stays "c1" in the first pass and becomes "Amount" here.
        // Money columns are never in tableFieldMap and keep their first-pass title.
        if (!cellData.isEmpty()) {
            String[] fields = cellData.get(0);
            for (int i = 0; i < fields.length; i++) {
                if (!moneySet.contains(fields[i]) && Objects.nonNull(filedMap.get(fields[i]))) {
                    fields[i] = filedMap.get(fields[i]);
                }
            }
        }
        tableForm.setData(cellData);
        tableForm.setStartLine(0);
        tableForm.setAlignment(property.getCommonProperty().getAlignment());
        if (StringUtils.isNotEmpty(commonProperty.getTitle())) {
            tableForm.setTitle(commonProperty.getTitle());
        }
        // A size of 0 means unset; the table then falls back to 15 by 10.
        tableForm.setWidth(commonProperty.getWidth() == 0 ? 15 : commonProperty.getWidth());
        tableForm.setHeight(commonProperty.getHeight() == 0 ? 10 : commonProperty.getHeight());
        args.put(name, tableForm);
    }


    /**
     * The render policy turns the placeholder into a Word table placed just before the
     * placeholder's paragraph, aligned from the form's numeric alignment string.
     */
    private static void bindTable(ConfigureBuilder builder, String tagName) {
        builder.bind(tagName, new AbstractRenderPolicy<TableForm>() {
            @Override
            public void doRender(RenderContext<TableForm> context) throws Exception {
                XWPFRun where = context.getWhere();
                TableForm tableForm = context.getThing();
                XWPFDocument document = where.getDocument();
                XWPFParagraph xwpfParagraph = where.getParagraph();
                xwpfParagraph.setAlignment(ParagraphAlignment.valueOf(Integer.parseInt(tableForm.getAlignment())));
                // A scratch paragraph is inserted before the placeholder's paragraph to give
                // insertNewTbl a cursor. Once the table is in, the scratch paragraph is removed,
                // so only the table remains ahead of the placeholder.
                XmlCursor cursor = xwpfParagraph.getCTP().newCursor();
                XWPFParagraph xwpfParagraph1 = document.insertNewParagraph(cursor);
                XmlCursor cursor1 = xwpfParagraph1.getCTP().newCursor();
                XWPFTable xwpfTable = document.insertNewTbl(cursor1);
                xwpfTable.setTableAlignment(WordUtils.tableAlignment(Integer.parseInt(tableForm.getAlignment())));
                document.removeBodyElement(document.getPosOfParagraph(xwpfParagraph1));
                WordUtils wordUtils = new WordUtils();
                wordUtils.copyHeaderInsertText(xwpfTable, tableForm);
                // Removes the placeholder run once the content is in place; every chart, table and
                // report-section policy in this class ends this way.
                clearPlaceholder(context, false);
            }
        });
    }

    /**
     * Unlike the other chart policies, this one leaves the paragraph alignment as it is and asks
     * for the chart with width and height 0 rather than sizes from the form.
     */
    private static void bindLineColumnar(ConfigureBuilder builder, String tagName) {
        builder.bind(tagName, new AbstractRenderPolicy<LineColumnarChartForm>() {
            @Override
            public void doRender(RenderContext<LineColumnarChartForm> context) throws Exception {
                XWPFRun where = context.getWhere();
                LineColumnarChartForm lineColumnarChartForm = context.getThing();
                XWPFDocument document = where.getDocument();
                WordUtils wordUtils = new WordUtils();
                XWPFChart chart = wordUtils.getChart(where, document, 0, 0);
                wordUtils.createLineColumnar(chart, lineColumnarChartForm);
                clearPlaceholder(context, false);
            }
        });
    }

    /**
     * Columns go to the left-axis data and lines to the right-axis data, each with its own legend
     * list. The map must hold x as a String array and columnar_y and line_y as lists of Number
     * arrays.
     */
    private static void createLineColumnar(Map<String, Object> args, String name, Map<String, Object> map, ModuleEnum moduleEnum, ModuleProperty property) {

        List<String> columnarLegend = (List<String>) map.get("columnar_legend");
        List<String> lineLegend = (List<String>) map.get("line_legend");
        String[] bottomData = (String[]) map.get("x");
        List<Number[]> leftData = (List<Number[]>) map.get("columnar_y");
        List<Number[]> rightData = (List<Number[]>) map.get("line_y");
        LineColumnarChartForm form = new LineColumnarChartForm();
        form.setBottomData(bottomData);
        form.setLeftData(leftData);
        form.setLeftTitles(columnarLegend);
        form.setRightData(rightData);
        form.setRightTitles(lineLegend);
        form.setAppearAxis(property.getCommonProperty().isAppearAxis());
        setChartFormTitle(name, property, form);

        // Columns are always vertical. Grouping is clustered or stacked by module type and is left
        // unset for any other enum value.
        form.setDirection(BarDirection.COL);
        if (moduleEnum == ModuleEnum.LINE_CLUSTERED_COLUMNAR) {
            form.setBarGrouping(BarGrouping.CLUSTERED);
        } else if (moduleEnum == ModuleEnum.LINE_STACKED_COLUMNAR) {
            form.setBarGrouping(BarGrouping.STACKED);
        }
        args.put(name, form);
    }

    /**
     * Axis titles come from the special map's x_name and y_name and are set only when non-empty.
     * The chart title falls back to the module name when the common title is empty. The common
     * property must be non-null.
     */
    private static void setChartFormTitle(String moduleName, ModuleProperty property, ChartForm form) {
        CommonProperty commonProperty = property.getCommonProperty();
        SpecialProperty specialProperty = property.getSpecialProperty();
        Map<String, Object> specialMap = Objects.nonNull(specialProperty) ? specialProperty.getSpecialMap() : null;
        String xName = Objects.nonNull(specialMap) ? (String) specialMap.get("x_name") : null;
        String yName = Objects.nonNull(specialMap) ? (String) specialMap.get("y_name") : null;
        if (StringUtils.isNotEmpty(xName)) {
            form.setBottomTitle(xName);
        }
        if (StringUtils.isNotEmpty(yName)) {
            form.setLeftTitle(yName);
        }
        if (StringUtils.isNotEmpty(commonProperty.getTitle())) {
            form.setTitle(commonProperty.getTitle());
        } else {
            form.setTitle(moduleName);
        }
    }

    /**
     * Pie and doughnut forms take legend_name and detail_name from the special map for the bottom
     * and left titles; the title fallback is the same as for the other charts.
     */
    private static void setPieFormTitle(String moduleName, ModuleProperty property, ChartForm form) {
        CommonProperty commonProperty = property.getCommonProperty();
        SpecialProperty specialProperty = property.getSpecialProperty();
        Map<String, Object> specialMap = Objects.nonNull(specialProperty) ? specialProperty.getSpecialMap() : null;
        String xName = Objects.nonNull(specialMap) ? (String) specialMap.get("legend_name") : null;
        String yName = Objects.nonNull(specialMap) ? (String) specialMap.get("detail_name") : null;
        if (StringUtils.isNotEmpty(xName)) {
            form.setBottomTitle(xName);
        }
        if (StringUtils.isNotEmpty(yName)) {
            form.setLeftTitle(yName);
        }
        if (StringUtils.isNotEmpty(commonProperty.getTitle())) {
            form.setTitle(commonProperty.getTitle());
        } else {
            form.setTitle(moduleName);
        }
    }

    /**
     * Policy for the table-of-contents tag: writes the given text into the placeholder run and
     * styles it with a shaded fill, bold italic 16-point text and a single underline. The run is
     * kept, not cleared.
     */
    private static void bindToc(ConfigureBuilder builder, String tagName) {
        builder.bind(tagName, new AbstractRenderPolicy<String>() {
            @Override
            public void doRender(RenderContext<String> context) throws Exception {
                XWPFRun where = context.getRun();
                CTShd ctShd = where.getCTR().addNewRPr().addNewShd();
                ctShd.setFill("ffff00"); //背景色 yellow
                String thing = context.getThing();
                where.setText(thing, 0);
                where.setBold(true);
                where.setFontSize(16);
                where.setItalic(true);
                where.setUnderline(UnderlinePatterns.SINGLE);
            }
        });
    }

    /**
     * Plain-text policy: overwrites the run's first text slot with the value. It serves VAR values
     * and every error message in this class.
     */
    private static void bindSingleValue(ConfigureBuilder builder, String tagName) {
        builder.bind(tagName, new AbstractRenderPolicy<String>() {
            @Override
            public void doRender(RenderContext<String> context) throws Exception {
                XWPFRun where = context.getRun();
                String thing = context.getThing();
                where.setText(thing, 0);
            }
        });
    }

    /**
     * The chart policies below share one shape. Each aligns the placeholder's paragraph from the
     * form, gets a chart of the form's size at the run through WordUtils, draws the series and
     * clears the placeholder. The run's parent must be an XWPFParagraph, or the cast throws, and
     * the alignment must be an integer string that ParagraphAlignment.valueOf accepts.
     */
    public static void bindLine(ConfigureBuilder builder, String tagName) {
        builder.bind(tagName, new AbstractRenderPolicy<LineChartForm>() {
            @Override
            public void doRender(RenderContext<LineChartForm> context) throws Exception {
                XWPFRun where = context.getWhere();
                LineChartForm lineChartForm = context.getThing();
                XWPFDocument document = where.getDocument();
                ((XWPFParagraph) where.getParent()).setAlignment(ParagraphAlignment.valueOf(Integer.parseInt(lineChartForm.getAlignment())));
                WordUtils wordUtils = new WordUtils();
                XWPFChart chart = wordUtils.getChart(where, document, lineChartForm.getWidth(), lineChartForm.getHeight());
                wordUtils.createLineChart(chart, lineChartForm);
                clearPlaceholder(context, false);
            }
        });
    }

    /**
     * Draws all four bar and column variants from a BarChartForm; direction and grouping are
     * already set on the form.
     */
    public static void bindBar(ConfigureBuilder builder, String tagName) {
        builder.bind(tagName, new AbstractRenderPolicy<BarChartForm>() {
            @Override
            public void doRender(RenderContext<BarChartForm> context) throws Exception {
                XWPFRun where = context.getWhere();
                BarChartForm barChartForm = context.getThing();
                XWPFDocument document = where.getDocument();
                ((XWPFParagraph) where.getParent()).setAlignment(ParagraphAlignment.valueOf(Integer.parseInt(barChartForm.getAlignment())));
                WordUtils wordUtils = new WordUtils();
                XWPFChart chart = wordUtils.getChart(where, document, barChartForm.getWidth(), barChartForm.getHeight());
                wordUtils.createBarChart(chart, barChartForm);
                clearPlaceholder(context, false);
            }
        });
    }

    /**
     * Pie variant of the shared chart policy.
     */
    public static void bindPie(ConfigureBuilder builder, String tagName) {
        builder.bind(tagName, new AbstractRenderPolicy<PieChartForm>() {
            @Override
            public void doRender(RenderContext<PieChartForm> context) throws Exception {
                XWPFRun where = context.getWhere();
                PieChartForm pieChartForm = context.getThing();
                XWPFDocument document = where.getDocument();
                ((XWPFParagraph) where.getParent()).setAlignment(ParagraphAlignment.valueOf(Integer.parseInt(pieChartForm.getAlignment())));
                WordUtils wordUtils = new WordUtils();
                XWPFChart chart = wordUtils.getChart(where, document, pieChartForm.getWidth(), pieChartForm.getHeight());
                wordUtils.createPieChart(chart, pieChartForm);
                clearPlaceholder(context, false);
            }
        });
    }

    /**
     * Pie data: x is a list of labels and y a list of BigDecimal values, copied to arrays in the
     * same order. The special map must carry a legend entry, because toString is called on it
     * directly.
     */
    public static void createPie(Map<String, Object> args, String name, Map<String, Object> map, ModuleProperty property) {
        CommonProperty commonProperty = property.getCommonProperty();
        SpecialProperty specialProperty = property.getSpecialProperty();
        PieChartForm pieChartForm = new PieChartForm(commonProperty.getWidth(), commonProperty.getHeight(), commonProperty.getAlignment());
        pieChartForm.setBottomData(((List<String>) map.get("x")).toArray(new String[0]));
        pieChartForm.setLeftData(((List<BigDecimal>) map.get("y")).toArray(new BigDecimal[0]));
        setPieFormTitle(name, property, pieChartForm);
        pieChartForm.setLegend(specialProperty.getSpecialMap().get("legend").toString());
        pieChartForm.setDataLabel(commonProperty.getDataLabel());
        pieChartForm.setAppearAxis(commonProperty.isAppearAxis());
        LegendStyleUtils.setCommonChartLegendFields(pieChartForm, property);
        args.put(name, pieChartForm);
    }

    /**
     * Builds a fixed two-slice sample pie, 50 and 40, at 15 by 10 with alignment "1" and no data
     * lookup.
     */
    public static void createExamplePie(String value, Map<String, Object> args, String name) {
        PieChartForm pieChartForm = new PieChartForm(15, 10, "1");
        pieChartForm.setTitle(name);
        String[] strings = new String[2];
        Integer[] integers = new Integer[2];
        strings[0] = "Test1";
        integers[0] = 50;
        strings[1] = "Test2";
        integers[1] = 40;
        int i = 0;

        pieChartForm.setBottomData(strings);
        pieChartForm.setLeftData(integers);
        args.put(name, pieChartForm);
    }

    /**
     * A null map selects the sample bar form. In both cases title, size, alignment, data labels,
     * axis display and legend style are then applied from the properties.
     */
    public static void createBar(Map<String, Object> args, String name, Map<String, Object> barMap, ModuleEnum moduleEnum, ModuleProperty property) {
        CommonProperty commonProperty = property.getCommonProperty();
        property.getSpecialProperty();
        BarChartForm barChartForm = new BarChartForm();
        if (barMap == null) {
            barChartForm = getExampleBarForm(moduleEnum);
        } else {
            // Columnar types draw vertical bars; the bar types draw horizontal ones.
            if (moduleEnum == ModuleEnum.CLUSTERED_COLUMNAR || moduleEnum == ModuleEnum.STACKED_COLUMNAR) {
                barChartForm.setDirection(BarDirection.COL);
            } else {
                barChartForm.setDirection(BarDirection.BAR);
            }
            if (moduleEnum == ModuleEnum.STACKED_COLUMNAR || moduleEnum == ModuleEnum.STACKED_BAR) {
                // Overlap 100 lays the series of one category over each other, as stacking needs;
                // -20 leaves a small gap between clustered bars.
                barChartForm.setGrouping(BarGrouping.STACKED);
                barChartForm.setNewOverlap((byte) 100);
            } else {
                barChartForm.setGrouping(BarGrouping.CLUSTERED);
                barChartForm.setNewOverlap((byte) -20);
            }

            // The map must hold x as a String array, y as one Number array per series and legend
            // with one title per series.
            barChartForm.setCategories((String[]) barMap.get("x"));
            barChartForm.setTableData((List<Number[]>) barMap.get("y"));
            barChartForm.setColorTitles((List<String>) barMap.get("legend"));
        }
        setChartFormTitle(name, property, barChartForm);
        barChartForm.setWidth(commonProperty.getWidth());
        barChartForm.setHeight(commonProperty.getHeight());
        barChartForm.setAlignment(commonProperty.getAlignment());
        barChartForm.setDataLabel(commonProperty.getDataLabel());
        barChartForm.setAppearAxis(commonProperty.isAppearAxis());
        LegendStyleUtils.setCommonChartLegendFields(barChartForm, property);
        args.put(name, barChartForm);
    }

    /**
     * Sample bar form: two categories, five series each at 0.3, series titled month 1 to 5 by the
     * localized pattern, and series index 0 given a fixed RGB colour. createBar later overwrites
     * the title set here through setChartFormTitle.
     */
    private static BarChartForm getExampleBarForm(ModuleEnum moduleEnum) {
        BarChartForm barChartForm = new BarChartForm();
        String[] categories = {"money1", "money2"};
        Double[] valuesA = {0.3, 0.3};
        Double[] valuesB = {0.3, 0.3};
        Double[] valuesC = {0.3, 0.3};
        Double[] valuesD = {0.3, 0.3};
        Double[] valuesE = {0.3, 0.3};
        List<Number[]> list = new ArrayList<>(10);
        list.add(valuesA);
        list.add(valuesB);
        list.add(valuesC);
        list.add(valuesD);
        list.add(valuesE);

        barChartForm.setTitle(moduleEnum.getName());
        if (moduleEnum == ModuleEnum.CLUSTERED_COLUMNAR || moduleEnum == ModuleEnum.STACKED_COLUMNAR) {
            barChartForm.setDirection(BarDirection.COL);
        } else {
            barChartForm.setDirection(BarDirection.BAR);
        }
        if (moduleEnum == ModuleEnum.STACKED_COLUMNAR || moduleEnum == ModuleEnum.STACKED_BAR) {
            barChartForm.setGrouping(BarGrouping.STACKED);
            barChartForm.setNewOverlap((byte) 100);
        } else {
            barChartForm.setGrouping(BarGrouping.CLUSTERED);
            barChartForm.setNewOverlap((byte) -20);
        }
        barChartForm.setCategories(categories);
        barChartForm.setTableData(list);
        barChartForm.setColorTitles(Arrays.asList(String.format(getMonth(), "1"), String.format(getMonth(), "2"), String.format(getMonth(), "3"), String.format(getMonth(), "4"), String.format(getMonth(), "5")));

        BarChartForm.ColorCheck colorCheck = new BarChartForm.ColorCheck();
        colorCheck.setXddfColor(XDDFColor.from(new byte[]{0x00, 0x33, (byte) 0xFF}));
        colorCheck.setNum(0);
        barChartForm.getList().add(colorCheck);
        return barChartForm;
    }

    /**
     * A null map selects the sample line form, which keeps its own titles and default size.
     * Otherwise it draws the series from x, y and legend with star markers of size 6, straight
     * segments and vary-colours off. Legend style is applied in both cases.
     */
    public static void createLine(Map<String, Object> args, String name, Map<String, Object> lineMap, ModuleProperty property) {
        LineChartForm lineChartForm = new LineChartForm();
        if (lineMap == null) {
            lineChartForm = getLineChartForm();
        } else {
            CommonProperty commonProperty = property.getCommonProperty();
            lineChartForm.setBottomData((String[]) lineMap.get("x"));
            lineChartForm.setLeftData((List<Number[]>) lineMap.get("y"));
            lineChartForm.setTitles((List<String>) lineMap.get("legend"));

            lineChartForm.setStyle(MarkerStyle.STAR);
            lineChartForm.setMarkerSize((short) 6);
            lineChartForm.setSmooth(false);
            lineChartForm.setVaryColors(false);
            setChartFormTitle(name, property, lineChartForm);
            lineChartForm.setWidth(commonProperty.getWidth());
            lineChartForm.setHeight(commonProperty.getHeight());
            lineChartForm.setAlignment(commonProperty.getAlignment());
            lineChartForm.setDataLabel(commonProperty.getDataLabel());
            lineChartForm.setAppearAxis(commonProperty.isAppearAxis());
        }
        LegendStyleUtils.setCommonChartLegendFields(lineChartForm, property);
        args.put(name, lineChartForm);
    }

    /**
     * Sample line form: four series of three points over the categories month 1, 2 and 4, with
     * localized axis titles.
     */
    private static LineChartForm getLineChartForm() {
        LineChartForm lineChartForm = new LineChartForm();
        lineChartForm.setTitle(ModuleEnum.LINE.getName());
        lineChartForm.setBottomTitle(ResManager.loadKDString("期间", "WordBindUtils_1", "fi-bcm-formplugin", new Object[0]));
        lineChartForm.setLeftTitle(ResManager.loadKDString("元", "WordBindUtils_2", "fi-bcm-formplugin", new Object[0]));
        lineChartForm.setStyle(MarkerStyle.STAR);
        lineChartForm.setMarkerSize((short) 6);
        lineChartForm.setSmooth(false);
        lineChartForm.setVaryColors(false);
        List<Number[]> list = new LinkedList<>();
        List<String> titles = new LinkedList<>();
        list.add(new Integer[]{1000, 800, 2000});
        titles.add("account 1");
        list.add(new Integer[]{200, 800, 2000});
        titles.add("account 2");
        list.add(new Integer[]{100, 900, 2000});
        titles.add("account 3");
        list.add(new Integer[]{400, 400, 2000});
        titles.add("account 4");

        String[] strings = new String[3];
        Integer[] integers = new Integer[3];
        strings[0] = String.format(getMonth(), "1");
        integers[0] = 1000;
        strings[1] = String.format(getMonth(), "2");
        integers[1] = 800;
        strings[2] = String.format(getMonth(), "4");
        integers[2] = 2000;

        lineChartForm.setBottomData(strings);
        lineChartForm.setLeftData(list);
        lineChartForm.setTitles(titles);
        return lineChartForm;
    }

    /**
     * Doughnut variant of the shared chart policy.
     */
    public static void bindDoughnut(ConfigureBuilder builder, String tagName) {
        builder.bind(tagName, new AbstractRenderPolicy<DoughnutChartForm>() {
            @Override
            public void doRender(RenderContext<DoughnutChartForm> context) throws Exception {
                XWPFRun where = context.getWhere();
                DoughnutChartForm doughnutChartForm = context.getThing();
                XWPFDocument document = where.getDocument();
                ((XWPFParagraph) where.getParent()).setAlignment(ParagraphAlignment.valueOf(Integer.parseInt(doughnutChartForm.getAlignment())));
                WordUtils wordUtils = new WordUtils();
                XWPFChart chart = wordUtils.getChart(where, document, doughnutChartForm.getWidth(), doughnutChartForm.getHeight());
                wordUtils.createDoughnutChart(chart, doughnutChartForm);
                clearPlaceholder(context, false);
            }
        });
    }

    /**
     * Same layout as createPie: x labels, y BigDecimal values and a required legend entry in the
     * special map.
     */
    public static void createDoughnut(Map<String, Object> args, String name, Map<String, Object> map, ModuleProperty property) {
        CommonProperty commonProperty = property.getCommonProperty();
        SpecialProperty specialProperty = property.getSpecialProperty();
        DoughnutChartForm doughnutChartForm = new DoughnutChartForm(commonProperty.getWidth(), commonProperty.getHeight(), commonProperty.getAlignment());
        doughnutChartForm.setBottomData(((List<String>) map.get("x")).toArray(new String[0]));
        doughnutChartForm.setLeftData(((List<BigDecimal>) map.get("y")).toArray(new BigDecimal[0]));
        setPieFormTitle(name, property, doughnutChartForm);
        doughnutChartForm.setLegend(specialProperty.getSpecialMap().get("legend").toString());
        doughnutChartForm.setDataLabel(commonProperty.getDataLabel());
        doughnutChartForm.setAppearAxis(commonProperty.isAppearAxis());
        LegendStyleUtils.setCommonChartLegendFields(doughnutChartForm, property);
        args.put(name, doughnutChartForm);
    }

    /**
     * Area variant of the shared chart policy.
     */
    public static void bindArea(ConfigureBuilder builder, String tagName) {
        builder.bind(tagName, new AbstractRenderPolicy<AreaChartForm>() {
            @Override
            public void doRender(RenderContext<AreaChartForm> context) throws Exception {
                XWPFRun where = context.getWhere();
                AreaChartForm areaChartForm = context.getThing();
                XWPFDocument document = where.getDocument();
                ((XWPFParagraph) where.getParent()).setAlignment(ParagraphAlignment.valueOf(Integer.parseInt(areaChartForm.getAlignment())));
                WordUtils wordUtils = new WordUtils();
                XWPFChart chart = wordUtils.getChart(where, document, areaChartForm.getWidth(), areaChartForm.getHeight());
                wordUtils.createAreaChart(chart, areaChartForm);
                clearPlaceholder(context, false);
            }
        });
    }

    /**
     * A null map leaves the tag with no args value even though bindArea has bound it. Series
     * titles come from legend, categories from x as a String array, and values from y.
     */
    public static void createArea(Map<String, Object> args, String name, Map<String, Object> map, ModuleProperty property) {
        if (Objects.isNull(map)) {
            return;
        }
        CommonProperty commonProperty = property.getCommonProperty();
        List<String> serieTitles = (List<String>) map.get("legend");
        String[] bottomData = (String[]) map.get("x");
        List<Number[]> leftData = (List<Number[]>) map.get("y");
        AreaChartForm areaChartForm = new AreaChartForm();
        areaChartForm.setSerieTitles(serieTitles);
        areaChartForm.setBottomData(bottomData);
        areaChartForm.setLeftData(leftData);
        setChartFormTitle(name, property, areaChartForm);
        areaChartForm.setWidth(commonProperty.getWidth());
        areaChartForm.setHeight(commonProperty.getHeight());
        areaChartForm.setAlignment(commonProperty.getAlignment());
        areaChartForm.setDataLabel(commonProperty.getDataLabel());
        areaChartForm.setAppearAxis(commonProperty.isAppearAxis());
        LegendStyleUtils.setCommonChartLegendFields(areaChartForm, property);
        args.put(name, areaChartForm);
    }

    /**
     * Places the report section as a Word table before the placeholder's paragraph, using the same
     * scratch-paragraph insertion as bindTable.
     */
    public static void bindReportSection(ConfigureBuilder builder, int width, int height, String tagName) {
        builder.bind(tagName, new AbstractRenderPolicy<ReportSectionForm>() {
            @Override
            public void doRender(RenderContext<ReportSectionForm> context) throws Exception {
                XWPFRun where = context.getWhere();
                ReportSectionForm reportSectionForm = context.getThing();
                XWPFDocument document = where.getDocument();
                // 获取占位符
                XWPFParagraph xwpfParagraph = where.getParagraph();
                // 在占位符前增加
                XmlCursor cursor = xwpfParagraph.getCTP().newCursor();
                XWPFParagraph xwpfParagraph1 = document.insertNewParagraph(cursor);
                XmlCursor cursor1 = xwpfParagraph1.getCTP().newCursor();
                XWPFTable xwpfTable = document.insertNewTbl(cursor1);
                xwpfTable.setTableAlignment(WordUtils.tableAlignment(Integer.parseInt(reportSectionForm.getAlignment())));
                // 删除临时插入的段落
                document.removeBodyElement(document.getPosOfParagraph(xwpfParagraph1));
                // 填充表格内容
                WordUtils wordUtils = new WordUtils();
                wordUtils.createReportSection(xwpfTable, reportSectionForm);
                clearPlaceholder(context, false);
            }
        });
    }

    /**
     * A missing sheet entry leaves the tag with no args value, though bindReportSection has
     * already bound it. The whole data map is kept as the sheet map beside the sheet, together
     * with alignment, column type and width rate from the common property.
     */
    public static void createReportSection(String value, Map<String, Object> args, String name, Map<String, Object> dataMap, ModuleProperty property) {
        if (Objects.isNull(dataMap.get("sheet"))) {
            return;
        }
        CommonProperty commonProperty = property.getCommonProperty();
        ReportSectionForm reportSectionForm = new ReportSectionForm();
        reportSectionForm.setSheet((Sheet) dataMap.get("sheet"));
        reportSectionForm.setSheetMap(dataMap);
        reportSectionForm.setAlignment(commonProperty.getAlignment());
        reportSectionForm.setColumntype(commonProperty.getColumntype());
        reportSectionForm.setWidthrate(commonProperty.getWidthrate());
        args.put(name, reportSectionForm);
    }
}
