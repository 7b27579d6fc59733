/*
 * Exposes the transfer service version, read at runtime from the TransferServiceVersionInfo
 * annotation on ModelTransferServiceImpl.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

import kd.fi.bcm.formplugin.model.transfer.core.service.ModelTransferServiceImpl;

/**
 * 体系转移服务信息
 */
public class ModelTransferServiceHelper {
    private ModelTransferServiceHelper() {
    }

    /** 当前服务实现的版本，取自其 TransferServiceVersionInfo 注解 */
    public static double getCurrentServiceVersion() {
        // If that class loses the annotation, getAnnotation returns null and this line throws
        // NullPointerException.
        return ModelTransferServiceImpl.class.getAnnotation(TransferServiceVersionInfo.class).version();
    }
}
