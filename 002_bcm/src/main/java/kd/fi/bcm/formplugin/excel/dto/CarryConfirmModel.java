/*
 * Carries two sets of scenario, year and period, each given as id, number and name: the first nine
 * fields describe the current point and the nine last-prefixed fields describe the earlier one.
 * The class only stores values. It neither derives the last group from the current one nor checks
 * that the two differ, so whoever builds it must fill both groups.
 */
package kd.fi.bcm.formplugin.excel.dto;

/**
 * 年结确认：本期及上年期末的情景、年、期间
 */
public class CarryConfirmModel {
    /**
     * Ids are boxed Long, so an id that was never filled reads as null rather than 0.
     */
    private Long scenarioId;
    /**
     * Number and name sit beside each id; nothing here keeps the three consistent with one
     * another.
     */
    private String scenarioNumber;
    private String scenarioName;
    /**
     * Year and period are separate fields, and nothing checks that the period belongs to the year.
     */
    private Long yearId;
    private String yearNumber;
    private String yearName;
    private Long periodId;
    private String periodNumber;
    private String periodName;
    /**
     * The last-prefixed fields mirror the current ones one for one, in the same id, number, name
     * order.
     */
    private Long lastScenarioId;
    private String lastScenarioNumber;
    private String lastScenarioName;
    private Long lastYearId;
    private String lastYearNumber;
    private String lastYearName;
    /**
     * The earlier period is independent of its year too, since lastPeriodId is not tied to
     * lastYearId.
     */
    private Long lastPeriodId;
    private String lastPeriodNumber;
    private String lastPeriodName;

    public Long getScenarioId() {
        return scenarioId;
    }

    public void setScenarioId(Long scenarioId) {
        this.scenarioId = scenarioId;
    }

    public String getScenarioNumber() {
        return scenarioNumber;
    }

    public void setScenarioNumber(String scenarioNumber) {
        this.scenarioNumber = scenarioNumber;
    }

    public String getScenarioName() {
        return scenarioName;
    }

    public void setScenarioName(String scenarioName) {
        this.scenarioName = scenarioName;
    }

    public Long getYearId() {
        return yearId;
    }

    public void setYearId(Long yearId) {
        this.yearId = yearId;
    }

    public String getYearNumber() {
        return yearNumber;
    }

    public void setYearNumber(String yearNumber) {
        this.yearNumber = yearNumber;
    }

    public String getYearName() {
        return yearName;
    }

    public void setYearName(String yearName) {
        this.yearName = yearName;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public String getPeriodNumber() {
        return periodNumber;
    }

    public void setPeriodNumber(String periodNumber) {
        this.periodNumber = periodNumber;
    }

    public String getPeriodName() {
        return periodName;
    }

    public void setPeriodName(String periodName) {
        this.periodName = periodName;
    }

    /**
     * These accessors only read and write their own field; none falls back from a last field to
     * the current one or the reverse.
     */
    public Long getLastScenarioId() {
        return lastScenarioId;
    }

    public void setLastScenarioId(Long lastScenarioId) {
        this.lastScenarioId = lastScenarioId;
    }

    public String getLastScenarioNumber() {
        return lastScenarioNumber;
    }

    public void setLastScenarioNumber(String lastScenarioNumber) {
        this.lastScenarioNumber = lastScenarioNumber;
    }

    public String getLastScenarioName() {
        return lastScenarioName;
    }

    public void setLastScenarioName(String lastScenarioName) {
        this.lastScenarioName = lastScenarioName;
    }

    public Long getLastYearId() {
        return lastYearId;
    }

    public void setLastYearId(Long lastYearId) {
        this.lastYearId = lastYearId;
    }

    public String getLastYearNumber() {
        return lastYearNumber;
    }

    public void setLastYearNumber(String lastYearNumber) {
        this.lastYearNumber = lastYearNumber;
    }

    public String getLastYearName() {
        return lastYearName;
    }

    public void setLastYearName(String lastYearName) {
        this.lastYearName = lastYearName;
    }

    public Long getLastPeriodId() {
        return lastPeriodId;
    }

    public void setLastPeriodId(Long lastPeriodId) {
        this.lastPeriodId = lastPeriodId;
    }

    public String getLastPeriodNumber() {
        return lastPeriodNumber;
    }

    public void setLastPeriodNumber(String lastPeriodNumber) {
        this.lastPeriodNumber = lastPeriodNumber;
    }

    public String getLastPeriodName() {
        return lastPeriodName;
    }

    public void setLastPeriodName(String lastPeriodName) {
        this.lastPeriodName = lastPeriodName;
    }
}
