package kd.fi.bcm.business.bizstatus.model;

import java.io.Serializable;

/**
 * The status found for one cell key: the code of the access that claimed it and its color.
 */
public class StatusResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The lock color of the report pages. */
    public static final String DEFAULT_COLOR = "#C5D9F1";

    private final String key;
    private final int statusCode;
    private String color = DEFAULT_COLOR;

    public StatusResult(String key, int statusCode) {
        this.key = key;
        this.statusCode = statusCode;
    }

    public String getKey() {
        return key;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
