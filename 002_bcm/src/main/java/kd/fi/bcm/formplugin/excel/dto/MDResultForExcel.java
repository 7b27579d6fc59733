/*
 * Carries one multi-dimensional query result to Excel as text: where it goes, its metadata and its
 * rows, each kept as a string.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.List;

/**
 * 多维查询结果（位置、元数据、行）
 */
public class MDResultForExcel {
    private String position;
    private String metaData;
    private List<String> rows;

    public MDResultForExcel() {
    }

    /**
     * Stores all three values as given, and the rows list is kept by reference rather than copied.
     */
    public MDResultForExcel(String position, String metaData, List<String> rows) {
        this.position = position;
        this.metaData = metaData;
        this.rows = rows;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getMetaData() {
        return metaData;
    }

    public void setMetaData(String metaData) {
        this.metaData = metaData;
    }

    public List<String> getRows() {
        return rows;
    }

    public void setRows(List<String> rows) {
        this.rows = rows;
    }
}
