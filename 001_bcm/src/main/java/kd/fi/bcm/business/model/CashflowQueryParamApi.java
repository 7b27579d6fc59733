/*
 * Fills a cash flow query through setters and add methods, then flattens it with toMap into an
 * insertion-ordered map, which GlServiceHelper.getCashFlowAmount sends to the ledger service.
 * Unlike the balance query, the cash flow items replace the whole list at once, and the assistant
 * members form one flat map from dimension to member.
 */
package kd.fi.bcm.business.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A cash flow query for the general ledger: book type, organisation, period, currency, the cash flow
 * items, assistant members, the fields selected and grouped by.
 */
public class CashflowQueryParamApi {

    private String bookTypeNumber;
    private String orgNumber;
    private String periodNumber;
    private String currencyNumber;
    /**
     * Starts as an empty mutable list, so toMap sends an empty list when no items were set.
     */
    private List<String> cfitemNumbers = new ArrayList<>();
    private final Map<String, String> assgrp = new LinkedHashMap<>();
    private final List<String> selectors = new ArrayList<>();
    private final List<String> groupBys = new ArrayList<>();

    public void setBookTypeNumber(String bookTypeNumber) {
        this.bookTypeNumber = bookTypeNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public void setPeriodNumber(String periodNumber) {
        this.periodNumber = periodNumber;
    }

    public void setCurrencyNumber(String currencyNumber) {
        this.currencyNumber = currencyNumber;
    }

    public void setCfitemNumbers(String[] cfitemNumbers) {
        // Arrays.asList returns a fixed-size view over the caller's array: later changes to that
        // array show in the query, and add or remove on the list throws. A null array throws
        // NullPointerException here.
        this.cfitemNumbers = Arrays.asList(cfitemNumbers);
    }

    /** An assistant dimension and its member ("" for every member). */
    public void setAssgrp(String dimension, String member) {
        // Setting the same dimension again replaces its member and keeps its first position in the
        // map.
        assgrp.put(dimension, member);
    }

    public void addSelector(String selector) {
        selectors.add(selector);
    }

    public void addGroupBy(String groupBy) {
        groupBys.add(groupBy);
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("booktype", bookTypeNumber);
        map.put("org", orgNumber);
        map.put("period", periodNumber);
        map.put("currency", currencyNumber);
        map.put("cfitem", cfitemNumbers);
        map.put("assgrp", assgrp);
        map.put("selector", selectors);
        map.put("groupBy", groupBys);
        return map;
    }

    @Override
    public String toString() {
        return toMap().toString();
    }
}
