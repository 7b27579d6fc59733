/*
 * Carries a client package's version, remark and download URL as strings; ExcelVersionAction fills
 * all three from one queried record.
 */
package kd.fi.bcm.formplugin.excel.dto;

/**
 * Excel 客户端安装包版本信息
 */
public class EpmClientVersion {
    /**
     * Each field is null until set.
     */
    private String version;
    private String remark;
    private String url;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
