package kd.fi.bcm.formplugin.report.export;

import java.io.Serializable;

/** A file produced by an export: its name (without suffix) and its download url. */
public class FileInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String fileName;
    private String url;

    public FileInfo(String fileName, String url) {
        this.fileName = fileName;
        this.url = url;
    }

    public String getFileName() {
        return fileName;
    }

    public String getUrl() {
        return url;
    }
}
