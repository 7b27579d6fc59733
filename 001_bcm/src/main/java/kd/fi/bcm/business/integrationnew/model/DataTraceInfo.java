/*
 * A serializable record that ties one traced cell of a model, found by search key, year and
 * period, to its source breakdown, along with an update date and a modifier id. It only holds
 * values set by callers.
 */
package kd.fi.bcm.business.integrationnew.model;

import java.io.Serializable;

/**
 * The trace of one cell of a model (by search key, year and period) with its sources.
 */
public class DataTraceInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed types, so any field never set reads as null.
     */
    private Long modelId;
    private String searchKey;
    private String year;
    private String period;
    /**
     * The Date is stored and returned as the same object, so changing it after setting alters this
     * record.
     */
    private java.util.Date updateDate;
    private Long modifierId;
    private DataTraceFrom dtf;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getSearchKey() {
        return searchKey;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public java.util.Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(java.util.Date updateDate) {
        this.updateDate = updateDate;
    }

    public Long getModifierId() {
        return modifierId;
    }

    public void setModifierId(Long modifierId) {
        this.modifierId = modifierId;
    }

    public DataTraceFrom getDtf() {
        return dtf;
    }

    /**
     * Keeps the breakdown object itself, so later edits to it show through this record.
     */
    public void setDtf(DataTraceFrom dtf) {
        this.dtf = dtf;
    }
}
