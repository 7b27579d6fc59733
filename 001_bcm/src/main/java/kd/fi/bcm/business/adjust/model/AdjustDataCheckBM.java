/*
 * Wraps one stored adjustment row as an immutable IAdjustDataModel for the balance check. The
 * constructor copies the amounts, row type, group number and default-currency flag once, and
 * flattens each field in DIM_FIELDS to a member id, so later reads never touch the stored object
 * again.
 */
package kd.fi.bcm.business.adjust.model;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One adjustment row (bcm_rptadjustdata) for the balance check: its amounts, group number and the
 * members of its dimensions by field name.
 */
public class AdjustDataCheckBM implements IAdjustDataModel {

    /**
     * The dimension fields read into the member map; a field missing from this list never gets a
     * key in the map.
     */
    private static final String[] DIM_FIELDS = {"entity", "account", "currency", "merge", "changetype", "intercompany"};

    private final boolean defaultCurrency;
    private final BigDecimal debit;
    private final BigDecimal credit;
    private final BigDecimal cvtbeforedebit;
    private final BigDecimal cvtbeforecredit;
    private final String entryrowtype;
    private final String groumnum;
    private final Map<String, Object> spreadMembEntry = new HashMap<>(8);

    public AdjustDataCheckBM(DynamicObject adjustData) {
        this.defaultCurrency = adjustData.getBoolean("isdefaultcurrency");
        this.debit = adjustData.getBigDecimal("debit");
        this.credit = adjustData.getBigDecimal("credit");
        this.cvtbeforedebit = adjustData.getBigDecimal("cvtbeforedebit");
        this.cvtbeforecredit = adjustData.getBigDecimal("cvtbeforecredit");
        this.entryrowtype = adjustData.getString("entryrowtype");
        this.groumnum = adjustData.getString("groupnum");
        // A field holding a loaded reference contributes its id; a field holding a raw value is
        // parsed from its text, and Long.valueOf throws NumberFormatException if that text is not
        // numeric; a null field adds no key, so readers of the map must expect missing dimensions.
        for (String field : DIM_FIELDS) {
            Object member = adjustData.get(field);
            if (member instanceof DynamicObject) {
                spreadMembEntry.put(field, ((DynamicObject) member).getLong("id"));
            } else if (member != null) {
                spreadMembEntry.put(field, Long.valueOf(member.toString()));
            }
        }
    }

    @Override
    public boolean isdefaultcurrency() {
        return defaultCurrency;
    }

    @Override
    public BigDecimal getDebit() {
        return debit;
    }

    @Override
    public BigDecimal getCredit() {
        return credit;
    }

    @Override
    public BigDecimal getCvtbeforedebit() {
        return cvtbeforedebit;
    }

    @Override
    public BigDecimal getCvtbeforecredit() {
        return cvtbeforecredit;
    }

    @Override
    public String getEntryrowtype() {
        return entryrowtype;
    }

    public String getGroumnum() {
        return groumnum;
    }

    /** Member id by dimension field of the row (entity, account, currency, ...). */
    public Map<String, Object> getSpreadMembEntry() {
        // The map itself is returned, not a copy, so a change made by one caller is seen by every
        // later reader of this row.
        return spreadMembEntry;
    }
}
