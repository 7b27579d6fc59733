/*
 * Holds the inputs of a push of report data as plain mutable state, with no checks. Each value is
 * set through its setter and read back through its getter, and nothing here derives or validates a
 * value. Lists and maps are stored and returned by reference, so a caller that changes a
 * collection got from a getter changes what every other reader of the context sees. Object fields
 * read as null and the two flags as false until they are set, so readers must allow for a context
 * that is filled only in part.
 */
package kd.fi.bcm.formplugin.intergration.pusheasrpt.ctx;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;

/**
 * What a push of report data to the target ledger works on: the integration context and source dimensions, the
 * source members (model, scheme, scenario, year, period, currency), the cells to push with their parameters, the
 * entity mapping, the parameter members and the target's year, period, period type, report type and currencies.
 */
public class PushRpt2EasContext {
    private IIntegrateContext inteCtx;
    /**
     * Each source member below is a pair of a Long id and a String, kept as the very pair object
     * passed to its setter.
     */
    private Pair<Long, String> model;
    private Pair<Long, String> scheme;
    private Pair<Long, String> scene;
    private Pair<Long, String> year;
    private Pair<Long, String> period;
    private Pair<Long, String> currency;
    /**
     * The dimension list and dimsMap are set apart from each other, and nothing here keeps the two
     * in step.
     */
    private List<String> dimensions;
    private Map<String, Long> dimsMap;
    private Map<String, String> entityMapping;
    /**
     * A nested map with a String key per cell; the inner maps are shared by reference too, so
     * changing one changes the context's data.
     */
    private Map<String, Map<String, String>> cellParams;
    private String seqDimNum;
    private List<TemplateModel> templateModels;
    /**
     * A list of String-to-String maps, one per entry, set and returned as given.
     */
    private List<Map<String, String>> tarIndexParams;
    private List<String> tarCurrencyNumbers;
    /**
     * The target's year, period, period type and report type are plain Strings, unlike the source
     * members' id pairs, so no target id is held here.
     */
    private String tarYear;
    private String tarPeriod;
    private String tarPeriodType;
    private String tarRptType;
    /**
     * Both flags are primitives, so they are false until set and never null.
     */
    private boolean containMyCompany;
    private boolean interExch;
    /**
     * Read through getDim2ParamMap; nothing links it to dimsMap or cellParams.
     */
    private Map<String, String> dim2ParamMap;

    public IIntegrateContext getInteCtx() {
        return inteCtx;
    }

    public void setInteCtx(IIntegrateContext inteCtx) {
        this.inteCtx = inteCtx;
    }

    public Pair<Long, String> getModel() {
        return model;
    }

    public void setModel(Pair<Long, String> model) {
        this.model = model;
    }

    public Pair<Long, String> getScheme() {
        return scheme;
    }

    public void setScheme(Pair<Long, String> scheme) {
        this.scheme = scheme;
    }

    public Pair<Long, String> getScene() {
        return scene;
    }

    public void setScene(Pair<Long, String> scene) {
        this.scene = scene;
    }

    public Pair<Long, String> getYear() {
        return year;
    }

    public void setYear(Pair<Long, String> year) {
        this.year = year;
    }

    public Pair<Long, String> getPeriod() {
        return period;
    }

    public void setPeriod(Pair<Long, String> period) {
        this.period = period;
    }

    public Pair<Long, String> getCurrency() {
        return currency;
    }

    public void setCurrency(Pair<Long, String> currency) {
        this.currency = currency;
    }

    public List<String> getDimensions() {
        return dimensions;
    }

    public void setDimensions(List<String> dimensions) {
        this.dimensions = dimensions;
    }

    public Map<String, Long> getDimsMap() {
        return dimsMap;
    }

    public void setDimsMap(Map<String, Long> dimsMap) {
        this.dimsMap = dimsMap;
    }

    public Map<String, String> getEntityMapping() {
        return entityMapping;
    }

    public void setEntityMapping(Map<String, String> entityMapping) {
        this.entityMapping = entityMapping;
    }

    public Map<String, Map<String, String>> getCellParams() {
        return cellParams;
    }

    /**
     * Replaces the whole map rather than merging into it, so earlier entries are gone unless the
     * new map holds them.
     */
    public void setCellParams(Map<String, Map<String, String>> cellParams) {
        this.cellParams = cellParams;
    }

    public String getSeqDimNum() {
        return seqDimNum;
    }

    public void setSeqDimNum(String seqDimNum) {
        this.seqDimNum = seqDimNum;
    }

    public List<TemplateModel> getTemplateModels() {
        return templateModels;
    }

    public void setTemplateModels(List<TemplateModel> templateModels) {
        this.templateModels = templateModels;
    }

    public List<Map<String, String>> getTarIndexParams() {
        return tarIndexParams;
    }

    public void setTarIndexParams(List<Map<String, String>> tarIndexParams) {
        this.tarIndexParams = tarIndexParams;
    }

    public List<String> getTarCurrencyNumbers() {
        return tarCurrencyNumbers;
    }

    public void setTarCurrencyNumbers(List<String> tarCurrencyNumbers) {
        this.tarCurrencyNumbers = tarCurrencyNumbers;
    }

    public String getTarYear() {
        return tarYear;
    }

    public void setTarYear(String tarYear) {
        this.tarYear = tarYear;
    }

    public String getTarPeriod() {
        return tarPeriod;
    }

    public void setTarPeriod(String tarPeriod) {
        this.tarPeriod = tarPeriod;
    }

    public String getTarPeriodType() {
        return tarPeriodType;
    }

    public void setTarPeriodType(String tarPeriodType) {
        this.tarPeriodType = tarPeriodType;
    }

    public String getTarRptType() {
        return tarRptType;
    }

    public void setTarRptType(String tarRptType) {
        this.tarRptType = tarRptType;
    }

    public boolean isContainMyCompany() {
        return containMyCompany;
    }

    public void setContainMyCompany(boolean containMyCompany) {
        this.containMyCompany = containMyCompany;
    }

    public boolean isInterExch() {
        return interExch;
    }

    public void setInterExch(boolean interExch) {
        this.interExch = interExch;
    }

    /** The member given as parameter per source dimension number. */
    public Map<String, String> getDim2ParamMap() {
        return dim2ParamMap;
    }

    public void setDim2ParamMap(Map<String, String> dim2ParamMap) {
        this.dim2ParamMap = dim2ParamMap;
    }
}
