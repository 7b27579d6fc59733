/*
 * Records one change of an organisation's name within a model. It holds the ids of the model,
 * organisation and entry, a sequence number, the new full and short names, and the dates the name
 * takes effect and expires. All fields are boxed or objects, so each reads null until it is set.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.Date;

/**
 * 组织名称变更记录
 */
public class OrgNameChangeRecord {
    private Long modelId;
    private Long orgId;
    private Long entryId;
    private Integer seq;
    private String name;
    private String simpleName;
    /**
     * Nothing here checks that effdate falls before expdate, and either one may be null.
     */
    private Date effdate;
    private Date expdate;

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSimpleName() {
        return simpleName;
    }

    public void setSimpleName(String simpleName) {
        this.simpleName = simpleName;
    }

    public Date getEffdate() {
        return effdate;
    }

    public void setEffdate(Date effdate) {
        this.effdate = effdate;
    }

    /**
     * Returns the held Date itself, so changing it changes this record too.
     */
    public Date getExpdate() {
        return expdate;
    }

    public void setExpdate(Date expdate) {
        this.expdate = expdate;
    }
}
