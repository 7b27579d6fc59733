/*
 * Bundles a trace number, a trace info string and the list of trace source items into one result.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.List;
import kd.fi.bcm.business.integrationnew.model.DataTraceFromItem;

/**
 * 数据追溯结果
 */
public class DataTraceResult {
    private String traceNum;
    private String tractInfo;
    /**
     * Null until setDataTraceFromList is called; the getter hands back the stored list itself.
     */
    private List<DataTraceFromItem> dataTraceFromList;

    public String getTraceNum() {
        return traceNum;
    }

    public void setTraceNum(String traceNum) {
        this.traceNum = traceNum;
    }

    public String getTractInfo() {
        return tractInfo;
    }

    public void setTractInfo(String tractInfo) {
        this.tractInfo = tractInfo;
    }

    public List<DataTraceFromItem> getDataTraceFromList() {
        return dataTraceFromList;
    }

    public void setDataTraceFromList(List<DataTraceFromItem> dataTraceFromList) {
        this.dataTraceFromList = dataTraceFromList;
    }
}
