/*
 * Groups the report templates of one entity with that entity's fetch execution status, last
 * collecting modifier and collect time.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 组织的取数模板
 */
public class DataCollectTemplate {
    private long entityId;
    private String entityNumber;
    private String entityName;
    /**
     * A free string; this class gives it no fixed set of values.
     */
    private String executeStatus;
    private String collectModifier;
    private Date collectTime;
    /**
     * Starts as an empty list, so callers can add through getTemplates right away; setTemplates
     * replaces the reference, and passing null brings back the null that this default avoids.
     */
    private List<ReportTemplate> templates = new ArrayList<>(16);

    public long getEntityId() {
        return entityId;
    }

    public void setEntityId(long entityId) {
        this.entityId = entityId;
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

    public String getExecuteStatus() {
        return executeStatus;
    }

    public void setExecuteStatus(String executeStatus) {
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

    /**
     * Returns the live list, not a copy, so additions made through it show up in this object.
     */
    public List<ReportTemplate> getTemplates() {
        return templates;
    }

    public void setTemplates(List<ReportTemplate> templates) {
        this.templates = templates;
    }
}
