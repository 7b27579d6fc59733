/*
 * Holds one organisation and template pair to collect data for, plus the collection record
 * attached later through the setter. Equality and the hash use only the org and template ids, so
 * the org number and the record never affect set or map lookups.
 */
package kd.fi.bcm.business.datacollet;

import java.io.Serializable;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One organisation and template to collect data for, with its data collection record.
 */
public class DataCollectRowModel implements Serializable {

    private static final long serialVersionUID = 1L;
    private final long orgid;
    private final long templateid;
    private final String orgNum;
    /**
     * Not final and not part of equality; it is null until setDataCollect is called.
     */
    private DynamicObject dataCollect;

    public DataCollectRowModel(long orgid, long templateid, String orgNum) {
        this.orgid = orgid;
        this.templateid = templateid;
        this.orgNum = orgNum;
    }

    public long getOrgid() {
        return orgid;
    }

    public long getTemplateid() {
        return templateid;
    }

    public String getOrgNum() {
        return orgNum;
    }

    public DynamicObject getDataCollect() {
        return dataCollect;
    }

    public void setDataCollect(DynamicObject dataCollect) {
        this.dataCollect = dataCollect;
    }

    /**
     * Two rows with the same org id and template id are equal even when their org numbers or
     * records differ.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof DataCollectRowModel && ((DataCollectRowModel) o).orgid == orgid
                && ((DataCollectRowModel) o).templateid == templateid;
    }

    @Override
    public int hashCode() {
        return Objects.hash(orgid, templateid);
    }
}
