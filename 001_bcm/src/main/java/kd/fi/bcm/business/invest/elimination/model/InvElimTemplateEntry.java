/*
 * Each line is built only through one of the two static factories, which differ only in which rule
 * text they pass to load. load copies the stored line's fields once; afterwards the object is read
 * through its getters. Account, change type, audit trail and the two extra dimensions are optional
 * references, and missing ones leave zero, null or no map entry.
 */
package kd.fi.bcm.business.invest.elimination.model;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.invest.InvDataFromEnum;

/**
 * One line of an investment elimination template (invelimtplentry): the account, change type and
 * audit trail it books to, its side (dc 0 debit, 1 credit), the formula of its amount, whether it
 * balances the entry or is a section line, and where my company and the internal company come
 * from.
 */
public class InvElimTemplateEntry {

    private long entryId;
    private int seq;
    private String ruleExpression;
    private String description;
    private int dc;
    private boolean balanceLine;
    private boolean section;
    private boolean fillInvestCompany;
    private long acctId;
    private String acct;
    private int drcrdirect;
    private long changeTypeId;
    private long audittrailId;
    private InvDataFromEnum mycompany = InvDataFromEnum.FromNone;
    private InvDataFromEnum icCompany = InvDataFromEnum.FromNone;
    private final Map<String, Pair<Long, String>> otherDimSetting = new HashMap<>(4);

    /**
     * Private, so instances come only from the factories.
     */
    private InvElimTemplateEntry() {
    }

    public static InvElimTemplateEntry load2Model(DynamicObject entry) {
        InvElimTemplateEntry model = new InvElimTemplateEntry();
        // A template line's amount formula is always ruleexpr.
        model.load(entry, entry.getString("ruleexpr"));
        return model;
    }

    /** A line of an investment sheet's elimination setting; its amount comes from the sheet formula. */
    public static InvElimTemplateEntry load2ModelFromSheetSet(DynamicObject entry) {
        InvElimTemplateEntry model = new InvElimTemplateEntry();
        // ruleexprsource wins only when the property exists and is non-null; otherwise ruleexpr is
        // used.
        String rule = entry.containsProperty("ruleexprsource") && entry.getString("ruleexprsource") != null
                ? entry.getString("ruleexprsource") : entry.getString("ruleexpr");
        model.load(entry, rule);
        return model;
    }

    private void load(DynamicObject entry, String rule) {
        this.entryId = entry.getLong("id");
        this.seq = entry.getInt("seq");
        this.ruleExpression = rule;
        this.description = entry.getString("description");
        this.dc = entry.getInt("dc");
        this.balanceLine = entry.getBoolean("isbalanceline");
        this.section = entry.getBoolean("issection");
        this.fillInvestCompany = entry.getBoolean("isfillinvestcompany");
        DynamicObject account = entry.getDynamicObject("account");
        // Without an account, acctId and drcrdirect stay 0 and acct stays null.
        if (account != null) {
            this.acctId = account.getLong("id");
            this.acct = account.getString("number");
            this.drcrdirect = account.getInt("drcrdirect");
        }
        // A missing change type or audit trail reads as id 0.
        this.changeTypeId = idOf(entry, "changetype");
        this.audittrailId = idOf(entry, "audittrail");
        this.mycompany = dataFrom(entry.getString("mycompany"));
        this.icCompany = dataFrom(entry.getString("intercompany"));
        // multigaap and datasort are stored under the preset dimension numbers, and only when set.
        putDim(entry, "multigaap", PresetConstant.RULE_DIM);
        putDim(entry, "datasort", PresetConstant.DATASORT_DIM);
    }

    private static long idOf(DynamicObject entry, String field) {
        DynamicObject member = entry.getDynamicObject(field);
        return member == null ? 0L : member.getLong("id");
    }

    private void putDim(DynamicObject entry, String field, String dimNumber) {
        DynamicObject member = entry.getDynamicObject(field);
        if (member != null) {
            otherDimSetting.put(dimNumber, Pair.onePair(member.getLong("id"), member.getString("number")));
        }
    }

    /** The stored source code: 0 none, 1 the holding company, 2 the investee. */
    private static InvDataFromEnum dataFrom(String code) {
        // Blank or null codes read as FromNone.
        if (code == null || code.trim().isEmpty()) {
            return InvDataFromEnum.FromNone;
        }
        // A non-numeric code makes parseInt throw NumberFormatException. An out-of-range number
        // maps to FromNone; "2" maps to values()[2].
        int index = Integer.parseInt(code.trim());
        return index >= 0 && index < InvDataFromEnum.values().length ? InvDataFromEnum.values()[index] : InvDataFromEnum.FromNone;
    }

    public long getEntryId() {
        return entryId;
    }

    public int getSeq() {
        return seq;
    }

    public String getRuleExpression() {
        return ruleExpression;
    }

    public String getDescription() {
        return description;
    }

    public int getDc() {
        return dc;
    }

    public boolean isBalanceLine() {
        return balanceLine;
    }

    public boolean isSection() {
        return section;
    }

    public boolean isFillInvestCompany() {
        return fillInvestCompany;
    }

    public long getAcctId() {
        return acctId;
    }

    public String getAcct() {
        return acct;
    }

    /** The account's balance direction: 1 debit, 2 credit. */
    public int getDrcrdirect() {
        return drcrdirect;
    }

    public long getChangeTypeId() {
        return changeTypeId;
    }

    public long getAudittrailId() {
        return audittrailId;
    }

    public InvDataFromEnum getMycompany() {
        return mycompany;
    }

    public InvDataFromEnum getIcCompany() {
        return icCompany;
    }

    /** Other dimensions the line fixes: dimension number to (member id, number). */
    public Map<String, Pair<Long, String>> getOtherDimSetting() {
        // The live map is returned, so a caller's changes alter this line.
        return otherDimSetting;
    }
}
