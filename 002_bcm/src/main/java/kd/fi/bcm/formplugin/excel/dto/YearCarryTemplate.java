/*
 * Groups one organisation and scenario with the status and content of its year-end carry and the
 * report templates that take part in it. The template list starts empty, so callers can add to
 * getTemplates() directly, while every other field stays null until it is set.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * 组织的年结模板
 */
public class YearCarryTemplate {
    /**
     * The ids are boxed, so an unset organisation or scenario reads null, and unboxing it without
     * a check throws.
     */
    private Long orgId;
    private String orgNumber;
    private String orgName;
    private Long scenarioId;
    private String scenarioName;
    /**
     * Status and content are free text, and this class fixes no values for them.
     */
    private String carryStatus;
    private String carryContent;
    /**
     * Created with room for 16 entries, and the getter returns this same list object.
     */
    private List<ReportTemplate> templates = new ArrayList<>(16);

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public Long getScenarioId() {
        return scenarioId;
    }

    public void setScenarioId(Long scenarioId) {
        this.scenarioId = scenarioId;
    }

    public String getScenarioName() {
        return scenarioName;
    }

    public void setScenarioName(String scenarioName) {
        this.scenarioName = scenarioName;
    }

    public String getCarryStatus() {
        return carryStatus;
    }

    public void setCarryStatus(String carryStatus) {
        this.carryStatus = carryStatus;
    }

    public String getCarryContent() {
        return carryContent;
    }

    public void setCarryContent(String carryContent) {
        this.carryContent = carryContent;
    }

    public List<ReportTemplate> getTemplates() {
        return templates;
    }

    public void setTemplates(List<ReportTemplate> templates) {
        this.templates = templates;
    }
}
