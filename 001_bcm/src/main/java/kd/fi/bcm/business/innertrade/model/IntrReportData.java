/*
 * Carries one inner-trade working paper to be saved as plain fields. The full constructor sets
 * every field except reportId, which only setReportId sets. The empty constructor leaves every
 * field at its default so that callers can fill it through setters.
 */
package kd.fi.bcm.business.innertrade.model;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;

/**
 * An inner-trade working paper to save: who saves it, its template and page members (model, entity,
 * scenario, year, period, currency), its sheet (spread json and model) and its table data.
 */
public class IntrReportData {

    /**
     * A primitive long, so it is 0 until set.
     */
    private long actionUserId;
    /**
     * Starts null. Neither constructor sets it, and this class offers only a setter for it.
     */
    private Long reportId;
    private Long templateId;
    /**
     * Each page member is a Pair of a Long and a String. What the String holds is decided by the
     * caller.
     */
    private Pair<Long, String> model;
    /**
     * The entity alone is a Tuple of a Long and two Strings, not a Pair like the other members.
     */
    private Tuple<Long, String, String> entity;
    private Pair<Long, String> scenario;
    private Pair<Long, String> year;
    private Pair<Long, String> period;
    private Pair<Long, String> currency;
    /**
     * The sheet is kept as two raw strings, and this class does not parse or check them.
     */
    private String spreadJson;
    private String spreadManager;
    /**
     * The table is held by reference, so later changes to the IntrTable show through this object.
     */
    private IntrTable table;

    /**
     * Leaves every reference null and actionUserId at 0 until setters run.
     */
    public IntrReportData() {
    }

    /**
     * Stores each argument as given, with no null checks and no copies.
     */
    public IntrReportData(long actionUserId, Long templateId, Pair<Long, String> model, Tuple<Long, String, String> entity,
            Pair<Long, String> scenario, Pair<Long, String> year, Pair<Long, String> period, Pair<Long, String> currency,
            String spreadJson, String spreadManager, IntrTable table) {
        this.actionUserId = actionUserId;
        this.templateId = templateId;
        this.model = model;
        this.entity = entity;
        this.scenario = scenario;
        this.year = year;
        this.period = period;
        this.currency = currency;
        this.spreadJson = spreadJson;
        this.spreadManager = spreadManager;
        this.table = table;
    }

    public long getActionUserId() {
        return actionUserId;
    }

    public void setActionUserId(long actionUserId) {
        this.actionUserId = actionUserId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Pair<Long, String> getModel() {
        return model;
    }

    public void setModel(Pair<Long, String> model) {
        this.model = model;
    }

    public Tuple<Long, String, String> getEntity() {
        return entity;
    }

    public void setEntity(Tuple<Long, String, String> entity) {
        this.entity = entity;
    }

    public Pair<Long, String> getScenario() {
        return scenario;
    }

    public void setScenario(Pair<Long, String> scenario) {
        this.scenario = scenario;
    }

    public Pair<Long, String> getYear() {
        return year;
    }

    public void setYear(Pair<Long, String> year) {
        this.year = year;
    }

    public Pair<Long, String> getPeriod() {
        return period;
    }

    public void setPeriod(Pair<Long, String> period) {
        this.period = period;
    }

    public Pair<Long, String> getCurrency() {
        return currency;
    }

    public void setCurrency(Pair<Long, String> currency) {
        this.currency = currency;
    }

    public String getSpreadJson() {
        return spreadJson;
    }

    public void setSpreadJson(String spreadJson) {
        this.spreadJson = spreadJson;
    }

    public String getSpreadManager() {
        return spreadManager;
    }

    public void setSpreadManager(String spreadManager) {
        this.spreadManager = spreadManager;
    }

    public IntrTable getTable() {
        return table;
    }

    public void setTable(IntrTable table) {
        this.table = table;
    }
}
