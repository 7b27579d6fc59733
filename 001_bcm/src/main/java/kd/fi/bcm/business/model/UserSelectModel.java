/*
 * Holds a user's form selections: a string for each dimension and setting, the application type, a
 * config map, a list of entry rows and four flags. Each is read and written through its getter and
 * setter with no checks or conversion. Only the entry list starts non-null, as an empty list; the
 * other references stay null and the flags stay false until set. Setters store what they are
 * given, so passing null to setUserSelectEntryModel makes its getter return null.
 */
package kd.fi.bcm.business.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * What a user last selected on a form (bcm_userselect): model, organisation, scenario, year, period and the rest.
 */
public class UserSelectModel {

    /**
     * All string fields are kept exactly as set; no format, emptiness or consistency between them
     * is checked.
     */
    private String id;
    private String model;
    private String org;
    private String currency;
    private String modifier;
    private String period;
    private String scene;
    private String year;
    private String version;
    private String formid;
    private String cslScheme;
    private String dmmodel;
    /**
     * Null until setApplication is called, so readers must allow for a missing type.
     */
    private ApplicationTypeEnum application;
    /**
     * Null until set; the setter keeps the caller's map, so later changes to that map show here.
     */
    private Map<String, Object> config;
    /**
     * Starts as an empty mutable ArrayList; the getter returns the live list, so callers can add
     * rows to it directly.
     */
    private List<UserSelectEntryModel> userSelectEntryModel = new ArrayList<>();
    /**
     * The four flags default to false.
     */
    private boolean onlyModel;
    private boolean summury;
    private boolean adjustListType;
    private boolean sPConfig;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getModifier() {
        return modifier;
    }

    public void setModifier(String modifier) {
        this.modifier = modifier;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public String getScene() {
        return scene;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getFormid() {
        return formid;
    }

    public void setFormid(String formid) {
        this.formid = formid;
    }

    public String getCslScheme() {
        return cslScheme;
    }

    public void setCslScheme(String cslScheme) {
        this.cslScheme = cslScheme;
    }

    public String getDmmodel() {
        return dmmodel;
    }

    public void setDmmodel(String dmmodel) {
        this.dmmodel = dmmodel;
    }

    public ApplicationTypeEnum getApplication() {
        return application;
    }

    public void setApplication(ApplicationTypeEnum application) {
        this.application = application;
    }

    public Map<String, Object> getConfig() {
        return config;
    }

    public void setConfig(Map<String, Object> config) {
        this.config = config;
    }

    public List<UserSelectEntryModel> getUserSelectEntryModel() {
        return userSelectEntryModel;
    }

    public void setUserSelectEntryModel(List<UserSelectEntryModel> userSelectEntryModel) {
        this.userSelectEntryModel = userSelectEntryModel;
    }

    public boolean isOnlyModel() {
        return onlyModel;
    }

    public void setOnlyModel(boolean onlyModel) {
        this.onlyModel = onlyModel;
    }

    /**
     * The setter for this flag is named setIsSummury, not setSummury; callers and any reflective
     * mapping must use that name.
     */
    public boolean isSummury() {
        return summury;
    }

    public void setIsSummury(boolean summury) {
        this.summury = summury;
    }

    public boolean isAdjustListType() {
        return adjustListType;
    }

    public void setAdjustListType(boolean adjustListType) {
        this.adjustListType = adjustListType;
    }

    public boolean isSPConfig() {
        return sPConfig;
    }

    /**
     * The setter keeps the field's lowercase-first name behind the SPConfig accessor pair.
     */
    public void setSPConfig(boolean sPConfig) {
        this.sPConfig = sPConfig;
    }
}
