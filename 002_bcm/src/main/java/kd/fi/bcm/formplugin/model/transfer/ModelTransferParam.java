/*
 * Serializable request for exporting, copying within this environment, or copying to a remote one.
 * Instances come only from the three static factories. Each factory fixes transferType and fills
 * just the fields its mode uses, leaving the rest null or false. There are no setters, so a built
 * parameter stays as built.
 */
package kd.fi.bcm.formplugin.model.transfer;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.formplugin.model.transfer.core.ModelTransferType;

/**
 * 体系复制、转移、导出参数
 */
public class ModelTransferParam implements Serializable {
    /**
     * Fixed at 1. Java serialization therefore does not itself reject data written before fields
     * changed.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Primitive, so never null. Every factory sets it.
     */
    private long sourceModelId;
    private ModelTransferType transferType;
    private String targetModelNumber;
    private String targetModelName;
    private boolean isTransferOLAPData;
    /**
     * Kept by reference, not copied, so later changes to the caller's map show through this
     * object.
     */
    private Map<String, Set<Long>> transferEntities;
    private String filterEntityNums;
    private String secretkey;
    private String remoteSiteUrl;
    private String remoteAccountId;
    private String remoteLoginUserMobile;
    private String password;
    private boolean isForceMetaConsistent;

    /**
     * Private, so transferType can only be set alongside the matching fields by a factory.
     */
    private ModelTransferParam(long sourceModelId, ModelTransferType transferType, boolean isTransferOLAPData,
                               Map<String, Set<Long>> transferEntities, String filterEntityNums) {
        this.sourceModelId = sourceModelId;
        this.transferType = transferType;
        this.isTransferOLAPData = isTransferOLAPData;
        this.transferEntities = transferEntities;
        this.filterEntityNums = filterEntityNums;
    }

    /**
     * Export is the only mode that sets secretkey. The target code and name stay null.
     */
    public static ModelTransferParam buildForExport(long modelId, boolean isTransferOLAPData, Map<String, Set<Long>> transferEntities,
                                                    String secretkey, String filterEntityNums) {
        ModelTransferParam param = new ModelTransferParam(modelId, ModelTransferType.EXPORT, isTransferOLAPData, transferEntities, filterEntityNums);
        param.secretkey = secretkey;
        return param;
    }

    /**
     * Sets only the target code and name. The remote fields, secretkey and the force flag stay
     * unset.
     */
    public static ModelTransferParam buildForLocalCopy(long modelId, String targetModelNumber, String targetModelName,
                                                       boolean isTransferOLAPData, Map<String, Set<Long>> transferEntities, String filterEntityNums) {
        ModelTransferParam param = new ModelTransferParam(modelId, ModelTransferType.LOCAL_COPY, isTransferOLAPData, transferEntities, filterEntityNums);
        param.targetModelNumber = targetModelNumber;
        param.targetModelName = targetModelName;
        return param;
    }

    /**
     * The only factory that sets the remote site, account, mobile, password and
     * isForceMetaConsistent. The other modes read the flag as false.
     */
    public static ModelTransferParam buildForRemoteCopy(long modelId, String targetModelNumber, String targetModelName,
                                                        boolean isTransferOLAPData, String remoteSiteUrl, String remoteAccountId,
                                                        String remoteLoginUserMobile, String password, Map<String, Set<Long>> transferEntities,
                                                        boolean isForceMetaConsistent, String filterEntityNums) {
        ModelTransferParam param = new ModelTransferParam(modelId, ModelTransferType.REMOTE_COPY, isTransferOLAPData, transferEntities, filterEntityNums);
        param.targetModelNumber = targetModelNumber;
        param.targetModelName = targetModelName;
        param.remoteSiteUrl = remoteSiteUrl;
        param.remoteAccountId = remoteAccountId;
        param.remoteLoginUserMobile = remoteLoginUserMobile;
        param.password = password;
        param.isForceMetaConsistent = isForceMetaConsistent;
        return param;
    }

    public long getSourceModelId() {
        return sourceModelId;
    }

    public ModelTransferType getTransferType() {
        return transferType;
    }

    public String getTargetModelNumber() {
        return targetModelNumber;
    }

    public String getTargetModelName() {
        return targetModelName;
    }

    /**
     * The accessor is isTransferOLAPData, while the force flag uses getIsForceMetaConsistent, so
     * the two flags follow different naming patterns.
     */
    public boolean isTransferOLAPData() {
        return isTransferOLAPData;
    }

    public Map<String, Set<Long>> getTransferEntities() {
        return transferEntities;
    }

    public String getFilterEntityNums() {
        return filterEntityNums;
    }

    public String getSecretkey() {
        return secretkey;
    }

    public String getRemoteSiteUrl() {
        return remoteSiteUrl;
    }

    public String getRemoteAccountId() {
        return remoteAccountId;
    }

    public String getRemoteLoginUserMobile() {
        return remoteLoginUserMobile;
    }

    public String getPassword() {
        return password;
    }

    public boolean getIsForceMetaConsistent() {
        return isForceMetaConsistent;
    }
}
