/*
 * Gathers one entity's EC record, PC record, convert records and tree node, and works out a
 * combined McStatus once, in the constructor. The getters return the stored references, and the
 * status is never recomputed, so later edits to these records do not reach getMergeStatus.
 */
package kd.fi.bcm.business.allinone.model;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

public class MergeData {

    public MergeData(DynamicObject ecDyn,
            DynamicObject pcDyn,
            List<DynamicObject> allConvertData,
            IDNumberTreeNode orgNode) {
        this.orgNode = orgNode;
        this.ecData = ecDyn;
        this.pcData = pcDyn;
        this.allConvertData = allConvertData;
        String convertStatus = "";
        // allConvertData must be non-null; an empty list gives "". "C" is checked first, so flow
        // statuses [B, C] give "C".
        boolean isAny = allConvertData.stream().anyMatch(o -> "C".equals(o.getString("flowstatus")));
        if (isAny) {
            convertStatus = "C";
        }
        else {
            isAny = allConvertData.stream().anyMatch(o -> "B".equals(o.getString("flowstatus")));
            convertStatus = isAny ? "B" : "";
        }
        String pcStatus;
        // The parent test comes before the PC record, so a node whose parent number is "Entity"
        // gets "A" even when a PC record exists; orgNode must be non-null.
        if (orgNode.getParent() != null && "Entity".equals(orgNode.getParent().getNumber())) {
            pcStatus = "A";
        }
        else if (pcData != null) {
            pcStatus = pcData.getString("calculatestatus");
        }
        else {
            pcStatus = "B";
        }
        // When the EC record is missing, its calculate status falls back to "B" and its other
        // fields to null.
        this.mergeStatus = new McStatus(
                ecData == null ? "B" : ecData.getString("calculatestatus"),
                pcStatus,
                ecData == null ? null : ecData.getString("flowstatus"),
                pcData == null ? null : pcData.getString("flowstatus"),
                convertStatus,
                ecData == null ? null : ecData.getString("archivestatus"),
                ecData == null ? null : ecData.getDate("begintime"),
                ecData == null ? null : ecData.getDate("endtime"),
                pcData == null ? null : pcData.getDate("begintime"),
                pcData == null ? null : pcData.getDate("endtime"));
    }

    IDNumberTreeNode orgNode;
    DynamicObject ecData;
    DynamicObject pcData;
    List<DynamicObject> allConvertData;
    McStatus mergeStatus;

    public DynamicObject getEcData() {
        return this.ecData;
    }

    public DynamicObject getPcData() {
        return this.pcData;
    }

    public List<DynamicObject> getAllConvertData() {
        return this.allConvertData;
    }

    public McStatus getMergeStatus() {
        return this.mergeStatus;
    }

    public IDNumberTreeNode getOrgNode() {
        return orgNode;
    }
}
