package kd.fi.bcm.business.bizstatus.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import kd.fi.bcm.common.Pair;

/**
 * What a business status query asks about: the model, the fixed dimension members, the cross
 * dimensions with one member list per cell, the status codes to check and how a cell is keyed.
 */
public class QueryStatusCommandInfo {

    private final String modelNumber;
    private final Map<String, String> fixDimension = new LinkedHashMap<>(16);
    private final Map<String, Pair<Long, String>> commonDims = new LinkedHashMap<>(8);
    private List<String> crossDimensions = new ArrayList<>(8);
    private final List<List<String>> crossMembers = new ArrayList<>(16);
    private List<Integer> bizStatusQueryTypes = new ArrayList<>(16);
    private Function<Map<String, String>, String> keyPacker;
    private long templateId;
    private long reportId;
    private boolean bizGroupInMerge;

    public QueryStatusCommandInfo(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void addFixDimension(String dimNumber, String memberNumber) {
        fixDimension.put(dimNumber, memberNumber);
    }

    public Map<String, String> getFixDimension() {
        return fixDimension;
    }

    /** A dimension fixed for the whole page, with its member id and number. */
    public void addCommonDims(String dimNumber, Long memberId, String memberNumber) {
        commonDims.put(dimNumber, Pair.onePair(memberId, memberNumber));
    }

    public Map<String, Pair<Long, String>> getCommonDims() {
        return commonDims;
    }

    public List<String> getCrossDimensions() {
        return crossDimensions;
    }

    public void setCrossDimensions(List<String> crossDimensions) {
        this.crossDimensions = crossDimensions;
    }

    /** The members of one cell, in the order of the cross dimensions. */
    public void addCrossMembers(List<String> members) {
        crossMembers.add(members);
    }

    /** The members of the index-th cell: the fixed members with the cell's cross members. */
    public Map<String, String> getCompCrossMembs(int index) {
        Map<String, String> comb = new HashMap<>(fixDimension);
        List<String> members = crossMembers.get(index);
        for (int i = 0; i < crossDimensions.size() && i < members.size(); i++) {
            comb.put(crossDimensions.get(i), members.get(i));
        }
        return comb;
    }

    /** Hands every cell's full member combination to the consumer, in the order added. */
    public void iterateCrossDims(Consumer<Map<String, String>> consumer) {
        for (int i = 0; i < crossMembers.size(); i++) {
            consumer.accept(getCompCrossMembs(i));
        }
    }

    public List<Integer> getBizStatusQueryTypes() {
        return bizStatusQueryTypes;
    }

    /** The status codes to check, in priority order; codes may come as numbers or text. */
    public void setBizStatusQueryTypes(List<?> types) {
        List<Integer> codes = new ArrayList<>(types.size());
        for (Object type : types) {
            codes.add(type instanceof Number ? ((Number) type).intValue() : Integer.parseInt(String.valueOf(type).trim()));
        }
        this.bizStatusQueryTypes = codes;
    }

    public Function<Map<String, String>, String> getKeyPacker() {
        return keyPacker;
    }

    public void setKeyPacker(Function<Map<String, String>, String> keyPacker) {
        this.keyPacker = keyPacker;
    }

    public long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(long templateId) {
        this.templateId = templateId;
    }

    public long getReportId() {
        return reportId;
    }

    public void setReportId(long reportId) {
        this.reportId = reportId;
    }

    public boolean isBizGroupInMerge() {
        return bizGroupInMerge;
    }

    public void setBizGroupInMerge(boolean bizGroupInMerge) {
        this.bizGroupInMerge = bizGroupInMerge;
    }
}
