/*
 * Collects the parts of a general-ledger balance query through setters and add methods, then
 * flattens them with toMap into an insertion-ordered map, which GlServiceHelper.getBalance sends
 * as the service's only argument. The account map and the selector and group-by lists are created
 * once and only grow. toMap therefore puts those same collections into its result, not copies, so
 * accounts or fields added after toMap also show in a map built earlier. Fields never set go out
 * as null, and the PL flag goes out as false.
 */
package kd.fi.bcm.business.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A balance query for the general ledger: book type, organisation, period, currency, account table,
 * the accounts with their assistant groups, the fields selected and grouped by.
 */
public class BalanceQueryParamApi {

    private String bookTypeNumber;
    private String orgNumber;
    private String periodNumber;
    private String currencyNumber;
    private String accountTableNumber;
    private boolean substractPL;
    /**
     * A raw map whose contents are not checked here; it goes into the query as given, or as null
     * when never set.
     */
    @SuppressWarnings("rawtypes")
    private Map comassist;
    /**
     * Keyed by account in insertion order; adding the same account again replaces its assistant
     * map rather than merging the two.
     */
    private final Map<String, Map<String, String>> accountAssgrp = new LinkedHashMap<>();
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

    public void setAccountTableNumber(String accountTableNumber) {
        this.accountTableNumber = accountTableNumber;
    }

    public void setSubstractPL(boolean substractPL) {
        this.substractPL = substractPL;
    }

    @SuppressWarnings("rawtypes")
    public void setComassist(Map comassist) {
        this.comassist = comassist;
    }

    /** An account with the assistant members it is queried by. */
    public void addAccountAssgrp(String account, Map<String, String> assgrp) {
        // A null assgrp is stored as null for that account, with no check.
        accountAssgrp.put(account, assgrp);
    }

    /**
     * Returns the live map, so a caller can read or change the accounts in place.
     */
    public Map<String, Map<String, String>> getAccountAssgrp() {
        return accountAssgrp;
    }

    public void addSelector(String selector) {
        selectors.add(selector);
    }

    public void addGroupBy(String groupBy) {
        groupBys.add(groupBy);
    }

    /** The query as the ledger service takes it. */
    public Map<String, Object> toMap() {
        // A LinkedHashMap keeps keys in the order they are put, so toString lists booktype first
        // and groupBy last.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("booktype", bookTypeNumber);
        map.put("org", orgNumber);
        map.put("period", periodNumber);
        map.put("currency", currencyNumber);
        map.put("accounttable", accountTableNumber);
        // Autoboxed to Boolean; it is false when setSubstractPL was never called.
        map.put("substractPL", substractPL);
        map.put("comassist", comassist);
        map.put("accountAssgrp", accountAssgrp);
        map.put("selector", selectors);
        map.put("groupBy", groupBys);
        return map;
    }

    @Override
    public String toString() {
        // Builds a fresh outer map through toMap on each call, so the text always shows the
        // current values.
        return toMap().toString();
    }
}
