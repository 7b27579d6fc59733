/*
 * Serializable bundle of what a remote import needs. It holds the target code and name, the data
 * file address, the request id, the source service version, the flags, the cypher and the data
 * source id. ModelTransferHelper.executeRemoteImportModel posts it as the JSON body of the import
 * call, so the accessor names here shape that request.
 */
package kd.fi.bcm.formplugin.model.transfer;

import java.io.Serializable;

/**
 * 体系导入参数（远程复制时传给目标环境）
 */
public class ModelImportParam implements Serializable {
    /**
     * Fixed at 1. Java serialization therefore does not itself reject data written before fields
     * were added or removed.
     */
    private static final long serialVersionUID = 1L;

    private String targetModelNumber;
    private String targetModelName;
    private String dataURL;
    private String requestSerializeID;
    private String sourceServiceVersion;
    /**
     * Its accessors are getIsForceMetaConsistent and setIsForceMetaConsistent rather than isX.
     * Renaming them changes the property name that getter-based mapping sees.
     */
    private boolean isForceMetaConsistent;
    private String cypher;
    /**
     * Boxed Long, so it can be null when no data source is given, unlike the primitive flags,
     * which default to false.
     */
    private Long dataSourceId;
    private boolean unitTestFlag;

    public String getTargetModelNumber() {
        return targetModelNumber;
    }

    public void setTargetModelNumber(String targetModelNumber) {
        this.targetModelNumber = targetModelNumber;
    }

    public String getTargetModelName() {
        return targetModelName;
    }

    public void setTargetModelName(String targetModelName) {
        this.targetModelName = targetModelName;
    }

    public String getDataURL() {
        return dataURL;
    }

    public void setDataURL(String dataURL) {
        this.dataURL = dataURL;
    }

    public String getRequestSerializeID() {
        return requestSerializeID;
    }

    public void setRequestSerializeID(String requestSerializeID) {
        this.requestSerializeID = requestSerializeID;
    }

    public String getSourceServiceVersion() {
        return sourceServiceVersion;
    }

    public void setSourceServiceVersion(String sourceServiceVersion) {
        this.sourceServiceVersion = sourceServiceVersion;
    }

    public boolean getIsForceMetaConsistent() {
        return isForceMetaConsistent;
    }

    public void setIsForceMetaConsistent(boolean isForceMetaConsistent) {
        this.isForceMetaConsistent = isForceMetaConsistent;
    }

    public String getCypher() {
        return cypher;
    }

    public void setCypher(String cypher) {
        this.cypher = cypher;
    }

    public Long getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(Long dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public boolean getUnitTestFlag() {
        return unitTestFlag;
    }

    public void setUnitTestFlag(boolean unitTestFlag) {
        this.unitTestFlag = unitTestFlag;
    }
}
