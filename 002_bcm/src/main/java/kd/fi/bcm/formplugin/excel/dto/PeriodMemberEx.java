/*
 * Holds the effective and expiry month and day of one period member within a model, together with
 * its modify time. The four month and day parts are separate ints with no range checks, so 0 means
 * unset and values such as 13 or 32 are stored as given.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.Date;

/**
 * 期间成员的起止月日
 */
public class PeriodMemberEx {
    /**
     * The id is a primitive long that reads 0 when unset, while modelId is boxed and reads null.
     */
    private long id;
    private Long modelId;
    private int effmonth;
    private int effday;
    private int expmonth;
    private int expday;
    private Date modifytime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public int getEffmonth() {
        return effmonth;
    }

    public void setEffmonth(int effmonth) {
        this.effmonth = effmonth;
    }

    public int getEffday() {
        return effday;
    }

    public void setEffday(int effday) {
        this.effday = effday;
    }

    public int getExpmonth() {
        return expmonth;
    }

    public void setExpmonth(int expmonth) {
        this.expmonth = expmonth;
    }

    public int getExpday() {
        return expday;
    }

    public void setExpday(int expday) {
        this.expday = expday;
    }

    /**
     * Returns the held Date itself rather than a copy.
     */
    public Date getModifytime() {
        return modifytime;
    }

    public void setModifytime(Date modifytime) {
        this.modifytime = modifytime;
    }
}
