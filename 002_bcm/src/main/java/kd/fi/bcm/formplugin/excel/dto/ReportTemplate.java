/*
 * Describes one report template for the Excel side. It holds the template's identity, type and
 * usage codes, behaviour flags (auto calculate, save by dimension, read only, status), and its
 * catalog. It also holds its page and filter dimensions, effective and expiry dates, modify time,
 * flow and execute status, and who last collected it and when. Every field is a plain value with a
 * getter and setter, and the class derives nothing.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.Date;
import java.util.List;

/**
 * 报表模板（Excel 端）
 */
public class ReportTemplate {
    private long id;
    private String number;
    private String name;
    /**
     * Both type and usage are primitive ints, so they read 0 until set, and this class does not
     * define what each code means.
     */
    private int templateType;
    private int usage;
    private boolean autoCalculate;
    private boolean saveByDim;
    private boolean readonly;
    private boolean status;
    /**
     * This is boxed, so a template with no catalog set reads null, while the catalog name is kept
     * separately and is not looked up from this id.
     */
    private Long templateCatalogId;
    private String templateCatalogName;
    /**
     * Neither dimension list has an initializer, so both stay null until their setter runs, unlike
     * the template lists in TemplateCatalog and YearCarryTemplate, which start out empty.
     */
    private List<Dimension> pagedimension;
    private List<Dimension> filterDimension;
    /**
     * Nothing here checks that the effective date comes before the expiring date, and either date
     * may be null.
     */
    private Date effectiveDate;
    private Date expiringDate;
    private Date modifyTime;
    /**
     * The flow status is text, while the execute status is a primitive int that reads 0 when
     * unset.
     */
    private String flowStatus;
    private int executeStatus;
    /**
     * The collector and the collect time are set independently of each other, so one can be
     * present without the other.
     */
    private String collectModifier;
    private Date collectTime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getTemplateType() {
        return templateType;
    }

    public void setTemplateType(int templateType) {
        this.templateType = templateType;
    }

    public int getUsage() {
        return usage;
    }

    public void setUsage(int usage) {
        this.usage = usage;
    }

    public boolean isAutoCalculate() {
        return autoCalculate;
    }

    public void setAutoCalculate(boolean autoCalculate) {
        this.autoCalculate = autoCalculate;
    }

    public boolean isSaveByDim() {
        return saveByDim;
    }

    public void setSaveByDim(boolean saveByDim) {
        this.saveByDim = saveByDim;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public Long getTemplateCatalogId() {
        return templateCatalogId;
    }

    public void setTemplateCatalogId(Long templateCatalogId) {
        this.templateCatalogId = templateCatalogId;
    }

    public String getTemplateCatalogName() {
        return templateCatalogName;
    }

    public void setTemplateCatalogName(String templateCatalogName) {
        this.templateCatalogName = templateCatalogName;
    }

    public List<Dimension> getPagedimension() {
        return pagedimension;
    }

    public void setPagedimension(List<Dimension> pagedimension) {
        this.pagedimension = pagedimension;
    }

    public List<Dimension> getFilterDimension() {
        return filterDimension;
    }

    public void setFilterDimension(List<Dimension> filterDimension) {
        this.filterDimension = filterDimension;
    }

    public Date getEffectiveDate() {
        return effectiveDate;
    }

    public void setEffectiveDate(Date effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    public Date getExpiringDate() {
        return expiringDate;
    }

    public void setExpiringDate(Date expiringDate) {
        this.expiringDate = expiringDate;
    }

    /**
     * Returns the held Date itself, so a caller that changes it also changes this template.
     */
    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getFlowStatus() {
        return flowStatus;
    }

    public void setFlowStatus(String flowStatus) {
        this.flowStatus = flowStatus;
    }

    public int getExecuteStatus() {
        return executeStatus;
    }

    public void setExecuteStatus(int executeStatus) {
        this.executeStatus = executeStatus;
    }

    public String getCollectModifier() {
        return collectModifier;
    }

    public void setCollectModifier(String collectModifier) {
        this.collectModifier = collectModifier;
    }

    public Date getCollectTime() {
        return collectTime;
    }

    public void setCollectTime(Date collectTime) {
        this.collectTime = collectTime;
    }
}
