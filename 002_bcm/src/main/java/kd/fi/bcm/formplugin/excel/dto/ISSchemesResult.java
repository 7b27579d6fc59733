/*
 * Records the outcome of running one integration scheme for one entity. It holds the scheme's
 * number and name, the entity's number and name, a status and message kept as free text, and the
 * time of the run. All of these are plain fields with getters and setters and no checks.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.Date;

/**
 * 集成取数方案执行结果
 */
public class ISSchemesResult {
    private long id;
    private String schemeNumber;
    private String schemeName;
    private String entityNumber;
    private String entityName;
    /**
     * Plain text with no fixed set of values in this class, so callers decide which strings count
     * as success or failure.
     */
    private String status;
    private String message;
    private Date executeTime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSchemeNumber() {
        return schemeNumber;
    }

    public void setSchemeNumber(String schemeNumber) {
        this.schemeNumber = schemeNumber;
    }

    public String getSchemeName() {
        return schemeName;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Returns the held Date itself rather than a copy.
     */
    public Date getExecuteTime() {
        return executeTime;
    }

    public void setExecuteTime(Date executeTime) {
        this.executeTime = executeTime;
    }
}
