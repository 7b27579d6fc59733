package kd.fi.bcm.business.check.entrydetail;

import java.io.Serializable;

/**
 * One member range of a check template entry (a row of detailscope or elimdetailscope): the sign
 * of the dimension it fills, the member or custom property value, and the range scope.
 */
public class CheckTmplEntryDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long entryId;
    private final String sign;
    private final long memberTreeId;
    private final String number;
    private final int scope;
    private final boolean cust;
    private final long dimensionId;
    private final boolean elim;

    public CheckTmplEntryDetail(long entryId, String sign, long memberTreeId, String number, int scope, boolean cust,
            long dimensionId, boolean elim) {
        this.entryId = entryId;
        this.sign = sign;
        this.memberTreeId = memberTreeId;
        this.number = number;
        this.scope = scope;
        this.cust = cust;
        this.dimensionId = dimensionId;
        this.elim = elim;
    }

    public long getEntryId() {
        return entryId;
    }

    public String getSign() {
        return sign;
    }

    public long getMemberTreeId() {
        return memberTreeId;
    }

    public String getNumber() {
        return number;
    }

    public int getScope() {
        return scope;
    }

    /** The member is a custom property value rather than a member of the dimension. */
    public boolean isCust() {
        return cust;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public boolean isElim() {
        return elim;
    }
}
