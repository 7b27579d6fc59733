/*
 * Holds the settings and the run state of one batch report export, which a background task
 * deserializes and then drives. Settings come in through the public getter/setter pairs, and
 * ExportServiceConstructor copies these by reflection. Fields without such a pair (the sheet-name
 * multimap, the file context, the style cache, the file maps and the file list) are reached only
 * by subclasses or by code in this package. After deserialization, initService has to run before
 * any export method, because it recreates the transient style cache and the per-run collections
 * and derives the number format from scale. Subclasses supply the four export steps: sheets, Excel
 * files, INI files and the zip.
 */
package kd.fi.bcm.formplugin.report;

import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;

import com.google.common.collect.HashMultimap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.export.FloatAreaInfo;
import kd.fi.bcm.formplugin.report.export.SheetInfo;
import kd.fi.bcm.formplugin.report.export.TempReportInfo;

/**
 * A batch export of reports: the settings chosen on the export page (copied in by ExportServiceConstructor and
 * serialized into the export job) and the state of one run. Subclasses write the sheets and files.
 */
public abstract class ReportMultiExportService implements Serializable, Cloneable {
    /**
     * Must stay fixed so that a service serialized on the export page can still be read back by
     * the task; an incompatible change to the fields breaks that read.
     */
    private static final long serialVersionUID = 1L;
    protected static final Log log = LogFactory.getLog(ReportMultiExportService.class);

    /**
     * The files and sheets of the run; the task builds it after deserialization and sets it before
     * any export call.
     */
    protected TempReportInfo tempReportInfo;
    protected Set<String> numbers;
    /**
     * Several values per sheet-name key, and HashMultimap keeps a repeated key/value pair only
     * once; initService replaces it with an empty one.
     */
    protected HashMultimap<String, String> sheetName2Name = HashMultimap.create();
    /**
     * Travels with the serialized service, but initService replaces it, so each run starts with
     * both flags false.
     */
    protected FileContext fileContext = new FileContext();
    /**
     * Transient, so it is null after deserialization until initService puts an empty map here.
     */
    protected transient Map<Integer, XSSFCellStyle> stylesByWB = new HashMap<>(16);
    /**
     * Transient, so it is null after deserialization; the task sets one after initService, and it
     * receives each progress value.
     */
    protected transient Consumer<Integer> taskConsumer;
    /**
     * An atomic counter of finished sheets, so it can be bumped from several threads; initService
     * resets it to a new counter at 0.
     */
    protected AtomicInteger completeSheet = new AtomicInteger(0);
    protected Map<String, Object> jsonChange = new HashMap<>(16);

    protected long modelId;
    protected String cube;
    protected boolean isCsl;
    protected boolean isReport;
    protected boolean isFloat;
    protected boolean isSaveByDim;
    protected boolean hasTopSort;
    protected boolean unweave;
    protected boolean isJQExport;
    protected boolean exportINI;
    protected boolean packDownload;
    protected boolean keepSomeSetting;
    /**
     * Decimal places of exported numbers; initService turns it into newscaleStr, e.g. 2 gives
     * ".00", and 0 or less gives "".
     */
    protected int scale;
    protected String scaleStr;
    protected String newscaleStr = "";
    protected int viewDataunit;
    /**
     * Defaults to ONE, but setDivisor accepts null; initService restores ONE in that case.
     */
    protected BigDecimal divisor = BigDecimal.ONE;
    protected String excelfiletype;
    protected String filetype;
    protected String rptType;
    protected String sourcestyle;
    protected String fileruleStr;
    protected String sheetruleStr;
    protected String zipFileName;
    protected String fileAddress;
    protected long schemeId;
    /**
     * Boxed, while its setter takes a primitive long. ExportServiceConstructor still pairs them
     * because box(long) is Long, and a null value from the getter is skipped rather than passed to
     * the long parameter.
     */
    protected Long isSchemeId;
    protected ExportPageSourceEnum pageSourceEnum = ExportPageSourceEnum.DEFAULT;
    protected DynamicObject audittrial;
    protected DynamicObject process;
    protected DynamicObject cyObj_view;
    protected DynamicObject scene_view;
    protected DynamicObject startYear;
    protected DynamicObject startPeriod;
    protected DynamicObject endYear;
    protected DynamicObject endPeriod;
    protected DynamicObjectCollection tempDoc;
    protected DynamicObjectCollection orgDoc;
    /**
     * The collections start non-null so that getters on a fresh service return empty ones, but
     * their setters store whatever is passed, null included.
     */
    protected List<FYPeriodPair> fyPeriodPairs = new ArrayList<>(16);
    protected Map<String, DynamicObject> auditMap = new HashMap<>(16);
    protected Map<String, DynamicObject> processMap = new HashMap<>(16);
    protected Map<String, DynamicObject> cyNumber2Dy = new HashMap<>(16);
    protected List<String> reportStatus = new ArrayList<>(16);
    protected List<String> mcStatus = new ArrayList<>(16);
    protected List<Long> unExportOrgs = new ArrayList<>(16);
    protected List<String> rNumbers = new ArrayList<>(16);
    protected Map<String, Map<String, String>> jqOrgMappingsingleMap = new HashMap<>(16);
    protected Map<String, String> rptNum2Defined = new HashMap<>(16);
    protected Map<String, List<FloatAreaInfo>> nexusMap = new HashMap<>(16);
    /**
     * Has no getter or setter, so ExportServiceConstructor shares it between two services by
     * reference. initService replaces it, which cuts any sharing made before that call.
     */
    protected HashMap<String, String> fileNm2UrlMap = new HashMap<>(16);
    /**
     * The task fills it with "orgId@year@period" to file name; initService does not reset it.
     */
    protected Map<String, String> fileNm2OrgMap = new HashMap<>(16);
    /**
     * Reset by initService and returned by the task as "fileList".
     */
    protected List<String> fileList = new ArrayList<>(16);

    protected ReportMultiExportService() {
    }

    protected ReportMultiExportService(TempReportInfo tempReportInfo) {
        this.tempReportInfo = tempReportInfo;
    }

    /** Readies a (deserialized) service for a run: fresh per-run state and the number format of the chosen scale. */
    public void initService() {
        // New objects rather than cleared ones, so anything handed out earlier (for example a
        // counter shared through setCompleteSheet) no longer links to this run.
        sheetName2Name = HashMultimap.create();
        fileContext = new FileContext();
        stylesByWB = new HashMap<>(16);
        completeSheet = new AtomicInteger(0);
        fileNm2UrlMap = new HashMap<>(16);
        fileList = new ArrayList<>(16);
        StringBuilder sb = new StringBuilder();
        // Example: scale 3 appends "." and then three "0" characters, giving ".000"; scale 0 or a
        // negative scale leaves newscaleStr empty.
        if (scale > 0) {
            sb.append('.');
            for (int i = 0; i < scale; i++) {
                sb.append('0');
            }
        }
        newscaleStr = sb.toString();
        // Covers a divisor nulled by setDivisor or by a reflective copy of a null source value.
        if (divisor == null) {
            divisor = BigDecimal.ONE;
        }
    }

    /** Adds one sheet, from its spread JSON and cell values, to the file's workbook. */
    public abstract void addSheet2JSONWorkBook(SheetInfo sheetInfo, String spreadjson,
            Pair<List<Map<String, Object>>, List<Map<String, Object>>> cellValues, OutputStream out, SXSSFWorkbook allSheetBook);

    /** Exports every file of the run; returns the download urls. */
    public abstract List<String> doExport_Excels();

    /** Writes the INI files of the run; returns their urls. */
    public abstract List<String> doMultiExport_IniFile() throws UnsupportedEncodingException;

    /** Packs the run's files into a zip named fileNm (or the zip file name); returns its url. */
    public abstract List<String> zipFiles(String fileNm);

    /**
     * Object.clone is shallow, so the copy shares every map, list, counter and DynamicObject with
     * the original, transient fields included.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public TempReportInfo getTempReportInfo() {
        return tempReportInfo;
    }

    public void setTempReportInfo(TempReportInfo tempReportInfo) {
        this.tempReportInfo = tempReportInfo;
    }

    public Consumer<Integer> getTaskConsumer() {
        return taskConsumer;
    }

    /**
     * Both accessors are public, so a reflective copy between services hands the same consumer to
     * the target as well.
     */
    public void setTaskConsumer(Consumer<Integer> taskConsumer) {
        this.taskConsumer = taskConsumer;
    }

    public AtomicInteger getCompleteSheet() {
        return completeSheet;
    }

    /**
     * Stores the given counter itself, so two services set with the same counter count into one
     * total.
     */
    public void setCompleteSheet(AtomicInteger completeSheet) {
        this.completeSheet = completeSheet;
    }

    public Map<String, Object> getJsonChange() {
        return jsonChange;
    }

    /**
     * Null is replaced by an empty map, so getJsonChange never returns null.
     */
    public void setJsonChange(Map<String, Object> jsonChange) {
        this.jsonChange = jsonChange == null ? new HashMap<>(16) : jsonChange;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public String getCube() {
        return cube;
    }

    public void setCube(String cube) {
        this.cube = cube;
    }

    /**
     * The reflective copier derives the property "Csl" from this name and finds setCsl; the same
     * holds for the other is-getters below.
     */
    public boolean isCsl() {
        return isCsl;
    }

    public void setCsl(boolean csl) {
        this.isCsl = csl;
    }

    public boolean isReport() {
        return isReport;
    }

    public void setReport(boolean report) {
        this.isReport = report;
    }

    public boolean isFloat() {
        return isFloat;
    }

    public void setFloat(boolean isFloat) {
        this.isFloat = isFloat;
    }

    public boolean isSaveByDim() {
        return isSaveByDim;
    }

    public void setSaveByDim(boolean saveByDim) {
        this.isSaveByDim = saveByDim;
    }

    public boolean isUnweave() {
        return unweave;
    }

    public void setUnweave(boolean unweave) {
        this.unweave = unweave;
    }

    public boolean isJQExport() {
        return isJQExport;
    }

    public void setJQExport(boolean jqExport) {
        this.isJQExport = jqExport;
    }

    public boolean isExportINI() {
        return exportINI;
    }

    public void setExportINI(boolean exportINI) {
        this.exportINI = exportINI;
    }

    public boolean isPackDownload() {
        return packDownload;
    }

    public void setPackDownload(boolean packDownload) {
        this.packDownload = packDownload;
    }

    public boolean isKeepSomeSetting() {
        return keepSomeSetting;
    }

    public void setKeepSomeSetting(boolean keepSomeSetting) {
        this.keepSomeSetting = keepSomeSetting;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public String getScaleStr() {
        return scaleStr;
    }

    public void setScaleStr(String scaleStr) {
        this.scaleStr = scaleStr;
    }

    public int getViewDataunit() {
        return viewDataunit;
    }

    public void setViewDataunit(int viewDataunit) {
        this.viewDataunit = viewDataunit;
    }

    public BigDecimal getDivisor() {
        return divisor;
    }

    /**
     * Null is accepted here; initService turns it back into ONE.
     */
    public void setDivisor(BigDecimal divisor) {
        this.divisor = divisor;
    }

    public String getExcelfiletype() {
        return excelfiletype;
    }

    public void setExcelfiletype(String excelfiletype) {
        this.excelfiletype = excelfiletype;
    }

    public String getFiletype() {
        return filetype;
    }

    public void setFiletype(String filetype) {
        this.filetype = filetype;
    }

    public String getRptType() {
        return rptType;
    }

    public void setRptType(String rptType) {
        this.rptType = rptType;
    }

    public String getSourcestyle() {
        return sourcestyle;
    }

    public void setSourcestyle(String sourcestyle) {
        this.sourcestyle = sourcestyle;
    }

    public String getFileruleStr() {
        return fileruleStr;
    }

    public void setFileruleStr(String fileruleStr) {
        this.fileruleStr = fileruleStr;
    }

    public String getSheetruleStr() {
        return sheetruleStr;
    }

    public void setSheetruleStr(String sheetruleStr) {
        this.sheetruleStr = sheetruleStr;
    }

    public String getZipFileName() {
        return zipFileName;
    }

    public void setZipFileName(String zipFileName) {
        this.zipFileName = zipFileName;
    }

    public String getFileAddress() {
        return fileAddress;
    }

    public void setFileAddress(String fileAddress) {
        this.fileAddress = fileAddress;
    }

    public long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(long schemeId) {
        this.schemeId = schemeId;
    }

    public Long getIsSchemeId() {
        return isSchemeId;
    }

    public void setIsSchemeId(long isSchemeId) {
        this.isSchemeId = isSchemeId;
    }

    public ExportPageSourceEnum getPageSourceEnum() {
        return pageSourceEnum;
    }

    public void setPageSourceEnum(ExportPageSourceEnum pageSourceEnum) {
        this.pageSourceEnum = pageSourceEnum;
    }

    public DynamicObject getAudittrial() {
        return audittrial;
    }

    public void setAudittrial(DynamicObject audittrial) {
        this.audittrial = audittrial;
    }

    public DynamicObject getProcess() {
        return process;
    }

    public void setProcess(DynamicObject process) {
        this.process = process;
    }

    public DynamicObject getCyObj_view() {
        return cyObj_view;
    }

    public void setCyObj_view(DynamicObject cyObj_view) {
        this.cyObj_view = cyObj_view;
    }

    public DynamicObject getScene_view() {
        return scene_view;
    }

    public void setScene_view(DynamicObject scene_view) {
        this.scene_view = scene_view;
    }

    public DynamicObject getStartYear() {
        return startYear;
    }

    public void setStartYear(DynamicObject startYear) {
        this.startYear = startYear;
    }

    public DynamicObject getStartPeriod() {
        return startPeriod;
    }

    public void setStartPeriod(DynamicObject startPeriod) {
        this.startPeriod = startPeriod;
    }

    public DynamicObject getEndYear() {
        return endYear;
    }

    public void setEndYear(DynamicObject endYear) {
        this.endYear = endYear;
    }

    public DynamicObject getEndPeriod() {
        return endPeriod;
    }

    public void setEndPeriod(DynamicObject endPeriod) {
        this.endPeriod = endPeriod;
    }

    public DynamicObjectCollection getTempDoc() {
        return tempDoc;
    }

    public void setTempDoc(DynamicObjectCollection tempDoc) {
        this.tempDoc = tempDoc;
    }

    public DynamicObjectCollection getOrgDoc() {
        return orgDoc;
    }

    public void setOrgDoc(DynamicObjectCollection orgDoc) {
        this.orgDoc = orgDoc;
    }

    public List<FYPeriodPair> getFyPeriodPairs() {
        return fyPeriodPairs;
    }

    public void setFyPeriodPairs(List<FYPeriodPair> fyPeriodPairs) {
        this.fyPeriodPairs = fyPeriodPairs;
    }

    public Map<String, DynamicObject> getAuditMap() {
        return auditMap;
    }

    public void setAuditMap(Map<String, DynamicObject> auditMap) {
        this.auditMap = auditMap;
    }

    public Map<String, DynamicObject> getProcessMap() {
        return processMap;
    }

    public void setProcessMap(Map<String, DynamicObject> processMap) {
        this.processMap = processMap;
    }

    public Map<String, DynamicObject> getCyNumber2Dy() {
        return cyNumber2Dy;
    }

    public void setCyNumber2Dy(Map<String, DynamicObject> cyNumber2Dy) {
        this.cyNumber2Dy = cyNumber2Dy;
    }

    public List<String> getReportStatus() {
        return reportStatus;
    }

    public void setReportStatus(List<String> reportStatus) {
        this.reportStatus = reportStatus;
    }

    public List<String> getMcStatus() {
        return mcStatus;
    }

    public void setMcStatus(List<String> mcStatus) {
        this.mcStatus = mcStatus;
    }

    public List<Long> getUnExportOrgs() {
        return unExportOrgs;
    }

    public void setUnExportOrgs(List<Long> unExportOrgs) {
        this.unExportOrgs = unExportOrgs;
    }

    /**
     * The copier derives the property "rNumbers" from this name, which matches setrNumbers.
     */
    public List<String> getrNumbers() {
        return rNumbers;
    }

    public void setrNumbers(List<String> rNumbers) {
        this.rNumbers = rNumbers;
    }

    /**
     * Keyed by org number, then by rule code; ReportMultiExportTask reads it for the enterprise
     * code, report type code and company name rule values.
     */
    public Map<String, Map<String, String>> getJqOrgMappingsingleMap() {
        return jqOrgMappingsingleMap;
    }

    public void seJqOrgMappingsingleMap(Map<String, Map<String, String>> jqOrgMappingsingleMap) {
        this.jqOrgMappingsingleMap = jqOrgMappingsingleMap;
    }
}
