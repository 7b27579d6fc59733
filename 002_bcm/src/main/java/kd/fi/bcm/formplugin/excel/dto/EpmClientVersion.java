package kd.fi.bcm.formplugin.excel.dto;

import java.util.Date;

/**
 * Excel 客户端安装包版本信息
 */
public class EpmClientVersion {
    private String version;
    private String url;
    private String description;
    private Date publishDate;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getPublishDate() {
        return publishDate;
    }

    public void setPublishDate(Date publishDate) {
        this.publishDate = publishDate;
    }
}
