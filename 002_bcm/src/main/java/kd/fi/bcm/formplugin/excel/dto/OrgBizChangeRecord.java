/*
 * Records one business change of an organisation within a model. It holds the ids of the model,
 * organisation and entry, a sequence number, the change type, the effective and expiry dates, an
 * effect type and a change direction. Every field is a plain value with a getter and setter and no
 * checks.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.Date;

/**
 * 组织业务变更记录
 */
public class OrgBizChangeRecord {
    /**
     * The boxed Long and Integer fields read null until set, so unboxing them without a check can
     * throw.
     */
    private Long modelId;
    private Long orgId;
    private Long entryId;
    private Integer seq;
    private String changeType;
    private Date effdate;
    private Date expdate;
    /**
     * Unlike the boxed fields around it, this is a primitive int, so it can never be null and
     * reads 0 until set.
     */
    private int effType;
    private Integer changeDirect;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public String getChangeType() {
        return changeType;
    }

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }

    /**
     * Both dates are returned as the held objects themselves, not copies.
     */
    public Date getEffdate() {
        return effdate;
    }

    public void setEffdate(Date effdate) {
        this.effdate = effdate;
    }

    public Date getExpdate() {
        return expdate;
    }

    public void setExpdate(Date expdate) {
        this.expdate = expdate;
    }

    public int getEffType() {
        return effType;
    }

    public void setEffType(int effType) {
        this.effType = effType;
    }

    public Integer getChangeDirect() {
        return changeDirect;
    }

    public void setChangeDirect(Integer changeDirect) {
        this.changeDirect = changeDirect;
    }
}
