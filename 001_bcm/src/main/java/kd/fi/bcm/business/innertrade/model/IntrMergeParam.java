/*
 * Carries the inputs of one inner-trade merge run: model, template id, entity, scenario, year,
 * period and currency, mostly as id and text pairs, plus a model number and a smart-merge flag.
 * IntrMergeContext reads it while it is being built. It compares the currency's second element
 * with the EC and DC numbers, and passes year and period to its currency, version and
 * merge-control lookups. The constructor sets only the seven core values; modelNumber and
 * isSmartMerge are set separately.
 */
package kd.fi.bcm.business.innertrade.model;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;

/**
 * @Description 合并内部交易参数
 */
public class IntrMergeParam {

    private Pair<Long, String> model;
    /**
     * 内部交易模板ID
     */
    private Long templateId;

    /**
     * p1 is the id and p2 appears in error messages. p3 is the long number whose ! segments
     * IntrMergeContext matches against.
     */
    private Tuple<Long, String, String> entity;

    private Pair<Long, String> scenario;

    private Pair<Long, String> year;

    private Pair<Long, String> period;

    private Pair<Long, String> currency;

    /**
     * Not set by the constructor, so it stays null until setModelNumber is called.
     */
    private String modelNumber;

    /**
     * Defaults to false; only the setter changes it.
     */
    private boolean isSmartMerge = Boolean.FALSE;

    public IntrMergeParam(Pair<Long, String> model, Long templateId, Tuple<Long, String, String> entity, Pair<Long, String> scenario, Pair<Long, String> year, Pair<Long, String> period, Pair<Long, String> currency) {
        this.model = model;
        this.templateId = templateId;
        this.entity = entity;
        this.scenario = scenario;
        this.year = year;
        this.period = period;
        this.currency = currency;
    }

    public Pair<Long, String> getModel() {
        return model;
    }

    public void setModel(Pair<Long, String> model) {
        this.model = model;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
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

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public boolean isSmartMerge() {
        return isSmartMerge;
    }

    public void setSmartMerge(boolean smartMerge) {
        isSmartMerge = smartMerge;
    }
}
