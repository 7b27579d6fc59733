/*
 * The import inputs are fixed at construction, and the state the import builds up is changed later
 * through three setters, for the workbook, the template map and the default members. All other
 * values are read-only through getters. The maps passed in are stored by reference, so later
 * changes made by the caller or through a getter are seen by every holder of the context. The
 * start time is taken when the object is built, so elapsed time counts from creation.
 */
package kd.fi.bcm.formplugin.report.excelrptimport;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Workbook;

import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.ImportDataUnitEnum;

/**
 * One import of report data from an Excel file: the file, the import scheme, the dimension members the reports
 * are imported to (id, number; the organisation also whether it is a leaf), the reports to import (template id ->
 * report status) and the state the import builds up (the workbook, the templates by sheet name, default members).
 */
public class ExcelRptImportContext {

    private final String url;
    private final Long scheme;
    private final Pair<Long, String> model;
    private final Pair<Long, String> year;
    private final Pair<Long, String> period;
    private final Pair<Long, String> scene;
    private final Pair<Long, String> currency;
    private final Pair<Long, String> selectCurrecny;
    private final Tuple<Long, String, Boolean> org;
    private final ImportDataUnitEnum dataUnit;
    private final Map<Long, String> all4Import;
    /**
     * The nested map is kept as passed in, without a copy.
     */
    private final Map<String, Map<Integer, Pair<Integer, Integer>>> floatConfig;
    private final Long userId;
    /**
     * This holds milliseconds from System.currentTimeMillis, read once in the constructor.
     */
    private final long startTime;
    /**
     * The workbook stays null until setBook is called, so readers must run after the workbook has
     * been loaded.
     */
    private Workbook book;
    /**
     * The map starts empty rather than null, so callers can add to it through the getter without
     * calling the setter first.
     */
    private Map<String, TemplateModel> templateModelMap = new HashMap<>(16);
    /**
     * Unlike the template map, this has no initial value and is null until setDefaultMembers runs.
     */
    private Map<String, Map<String, String>> defaultMembers;

    public ExcelRptImportContext(String url, Long scheme, Pair<Long, String> model, Pair<Long, String> year,
            Pair<Long, String> period, Pair<Long, String> scene, Pair<Long, String> currency, Pair<Long, String> selectCurrecny,
            Tuple<Long, String, Boolean> org, ImportDataUnitEnum dataUnit, Map<Long, String> all4Import,
            Map<String, Map<Integer, Pair<Integer, Integer>>> floatConfig, Long userId) {
        this.url = url;
        this.scheme = scheme;
        this.model = model;
        this.year = year;
        this.period = period;
        this.scene = scene;
        this.currency = currency;
        this.selectCurrecny = selectCurrecny;
        this.org = org;
        this.dataUnit = dataUnit;
        this.all4Import = all4Import;
        this.floatConfig = floatConfig;
        this.userId = userId;
        // The start time is assigned last, after all inputs are stored.
        this.startTime = System.currentTimeMillis();
    }

    public String getUrl() {
        return url;
    }

    public Long getScheme() {
        return scheme;
    }

    public Pair<Long, String> getModel() {
        return model;
    }

    public Pair<Long, String> getYear() {
        return year;
    }

    public Pair<Long, String> getPeriod() {
        return period;
    }

    public Pair<Long, String> getScene() {
        return scene;
    }

    public Pair<Long, String> getCurrency() {
        return currency;
    }

    public Pair<Long, String> getSelectCurrecny() {
        return selectCurrecny;
    }

    public Tuple<Long, String, Boolean> getOrg() {
        return org;
    }

    public ImportDataUnitEnum getDataUnit() {
        return dataUnit;
    }

    /**
     * The stored map itself is returned, so removing or adding entries here changes what the rest
     * of the import sees.
     */
    public Map<Long, String> getAll4Import() {
        return all4Import;
    }

    public Map<String, Map<Integer, Pair<Integer, Integer>>> getFloatConfig() {
        return floatConfig;
    }

    public Long getUserId() {
        return userId;
    }

    public long getStartTime() {
        return startTime;
    }

    public Workbook getBook() {
        return book;
    }

    public void setBook(Workbook book) {
        this.book = book;
    }

    public Map<String, TemplateModel> getTemplateModelMap() {
        return templateModelMap;
    }

    /**
     * Replacing the map means any map obtained earlier through the getter no longer belongs to the
     * context.
     */
    public void setTemplateModelMap(Map<String, TemplateModel> templateModelMap) {
        this.templateModelMap = templateModelMap;
    }

    public Map<String, Map<String, String>> getDefaultMembers() {
        return defaultMembers;
    }

    public void setDefaultMembers(Map<String, Map<String, String>> defaultMembers) {
        this.defaultMembers = defaultMembers;
    }
}
