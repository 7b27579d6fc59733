/*
 * Immutable candidate record holding a merge organization's number, tree level and creation time,
 * which CtrlOrgPeekPool ranks by level and newest creation.
 */
package kd.fi.bcm.business.invest.model;

import java.util.Date;

class MergeOrgNode {
    private final String number;
    private final int level;
    private final Date createdate;

    public MergeOrgNode(String number, int level, Date createdate) {
        this.number = number;
        this.level = level;
        this.createdate = createdate;
    }

    public String getNumber() {
        return number;
    }

    public int getLevel() {
        return level;
    }

    public Date getCreatedate() {
        return createdate;
    }
}
