/*
 * Serializable holder for one translation run of extended data. The constructor fixes the extends
 * group, the extends model number and the entity, fy, period and scene pairs. The rest, model
 * included, is filled through setters afterwards. A reader sees null for anything not yet set,
 * except the maps, which start empty.
 */
package kd.fi.bcm.business.extdata;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.Pair;

/**
 * What translating the extended data of one extends model needs: the model, extends group and page
 * members, the source and target currency, the columns and their table fields, the organisations with
 * their currency and the rate of each numeric column.
 */
public class ConvertExtParam implements Serializable {

    /**
     * A fixed version id, so serialized instances are matched to this class by it rather than by a
     * computed one.
     */
    private static final long serialVersionUID = 1L;
    private final String extGroup;
    private final String extModelNumber;
    /**
     * Unlike the other constructor pairs, model is not final and can be replaced through setModel.
     */
    private Pair<Long, String> model;
    /**
     * entity, fy, period and scene cannot change after construction; a different page needs a new
     * instance.
     */
    private final Pair<Long, String> entity;
    private final Pair<Long, String> fy;
    private final Pair<Long, String> period;
    private final Pair<Long, String> scene;
    /**
     * Starts as an empty map; setDimFilter replaces the map outright and keeps a null passed in as
     * it is.
     */
    private Map<String, String[]> dimFilter = new HashMap<>();
    /**
     * cols, dimselects, both currencies, extGroupType and audittrail start as null until set.
     */
    private List<String> cols;
    private String[] dimselects;
    private String originCurrency;
    private String targetCurrency;
    private Map<String, String> fieldMappedForCols = new HashMap<>();
    private Map<String, String> fieldMappedForDims = new HashMap<>();
    /**
     * Defaults to false.
     */
    private boolean bizGroupIfMerge;
    private String extGroupType;
    /**
     * Declared as HashMap, so setOrgCurrencyMap accepts only that class or its subclasses.
     */
    private HashMap<String, String> orgCurrencyMap = new HashMap<>();
    private Map<String, String> numericcols = new HashMap<>();
    /**
     * Two levels keyed by String, with BigDecimal rates inside; starts empty.
     */
    private Map<String, Map<String, BigDecimal>> memberRateMap = new HashMap<>();
    private String audittrail;

    /**
     * Stores the values as given, with no null checks or copies.
     */
    public ConvertExtParam(String extGroup, String extModelNumber, Pair<Long, String> model, Pair<Long, String> entity,
            Pair<Long, String> fy, Pair<Long, String> period, Pair<Long, String> scene) {
        this.extGroup = extGroup;
        this.extModelNumber = extModelNumber;
        this.model = model;
        this.entity = entity;
        this.fy = fy;
        this.period = period;
        this.scene = scene;
    }

    public String getExtGroup() {
        return extGroup;
    }

    public String getExtModelNumber() {
        return extModelNumber;
    }

    public Pair<Long, String> getModel() {
        return model;
    }

    public void setModel(Pair<Long, String> model) {
        this.model = model;
    }

    public Pair<Long, String> getEntity() {
        return entity;
    }

    public Pair<Long, String> getFy() {
        return fy;
    }

    public Pair<Long, String> getPeriod() {
        return period;
    }

    public Pair<Long, String> getScene() {
        return scene;
    }

    /**
     * This getter and the other map getters return the held map itself, not a copy. Changes made
     * through them alter this parameter for every holder.
     */
    public Map<String, String[]> getDimFilter() {
        return dimFilter;
    }

    public void setDimFilter(Map<String, String[]> dimFilter) {
        this.dimFilter = dimFilter;
    }

    public List<String> getCols() {
        return cols;
    }

    public void setCols(List<String> cols) {
        this.cols = cols;
    }

    /**
     * The array itself is returned, so a caller can change its elements.
     */
    public String[] getDimselects() {
        return dimselects;
    }

    public void setDimselects(String[] dimselects) {
        this.dimselects = dimselects;
    }

    public String getOriginCurrency() {
        return originCurrency;
    }

    public void setOriginCurrency(String originCurrency) {
        this.originCurrency = originCurrency;
    }

    public String getTargetCurrency() {
        return targetCurrency;
    }

    public void setTargetCurrency(String targetCurrency) {
        this.targetCurrency = targetCurrency;
    }

    public Map<String, String> getFieldMappedForCols() {
        return fieldMappedForCols;
    }

    public void setFieldMappedForCols(Map<String, String> fieldMappedForCols) {
        this.fieldMappedForCols = fieldMappedForCols;
    }

    public Map<String, String> getFieldMappedForDims() {
        return fieldMappedForDims;
    }

    public void setFieldMappedForDims(Map<String, String> fieldMappedForDims) {
        this.fieldMappedForDims = fieldMappedForDims;
    }

    public boolean isBizGroupIfMerge() {
        return bizGroupIfMerge;
    }

    public void setBizGroupIfMerge(boolean bizGroupIfMerge) {
        this.bizGroupIfMerge = bizGroupIfMerge;
    }

    public String getExtGroupType() {
        return extGroupType;
    }

    public void setExtGroupType(String extGroupType) {
        this.extGroupType = extGroupType;
    }

    public HashMap<String, String> getOrgCurrencyMap() {
        return orgCurrencyMap;
    }

    public void setOrgCurrencyMap(HashMap<String, String> orgCurrencyMap) {
        this.orgCurrencyMap = orgCurrencyMap;
    }

    public Map<String, String> getNumericcols() {
        return numericcols;
    }

    public void setNumericcols(Map<String, String> numericcols) {
        this.numericcols = numericcols;
    }

    public Map<String, Map<String, BigDecimal>> getMemberRateMap() {
        return memberRateMap;
    }

    public void setMemberRateMap(Map<String, Map<String, BigDecimal>> memberRateMap) {
        this.memberRateMap = memberRateMap;
    }

    public String getAudittrail() {
        return audittrail;
    }

    public void setAudittrail(String audittrail) {
        this.audittrail = audittrail;
    }
}
