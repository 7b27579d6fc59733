/*
 * Carries one formula-fetch execution record as plain strings: the entity name, the template
 * classification, code and name, the cell position and formula, who ran it and when, and the
 * failure message.
 */
package kd.fi.bcm.formplugin.excel.dto;

/**
 * 公式取数执行信息
 */
public class CalculateMessage {
    /**
     * Every field is a String and defaults to null; nothing here formats or validates, so whoever
     * fills the object supplies ready-made text.
     */
    private String entityName;
    private String templateClassify;
    private String templateCode;
    private String templateName;
    private String cellPostion;
    private String formula;
    private String excuteUser;
    /**
     * The time is held as text, not as a Date, so its format is whatever the filler wrote.
     */
    private String excuteTime;
    private String failedMessage;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getTemplateClassify() {
        return templateClassify;
    }

    public void setTemplateClassify(String templateClassify) {
        this.templateClassify = templateClassify;
    }

    public String getTemplateCode() {
        return templateCode;
    }

    public void setTemplateCode(String templateCode) {
        this.templateCode = templateCode;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    /**
     * cellPostion, excuteUser and excuteTime keep these spellings in their accessors; bean tools
     * read property names from those methods, so renaming one renames its property.
     */
    public String getCellPostion() {
        return cellPostion;
    }

    public void setCellPostion(String cellPostion) {
        this.cellPostion = cellPostion;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public String getExcuteUser() {
        return excuteUser;
    }

    public void setExcuteUser(String excuteUser) {
        this.excuteUser = excuteUser;
    }

    public String getExcuteTime() {
        return excuteTime;
    }

    public void setExcuteTime(String excuteTime) {
        this.excuteTime = excuteTime;
    }

    public String getFailedMessage() {
        return failedMessage;
    }

    public void setFailedMessage(String failedMessage) {
        this.failedMessage = failedMessage;
    }
}
