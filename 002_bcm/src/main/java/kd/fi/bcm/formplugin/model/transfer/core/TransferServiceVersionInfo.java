/*
 * Runtime annotation that records the version of a transfer service implementation as a double.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 体系转移服务实现的版本
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TransferServiceVersionInfo {
    /**
     * Read reflectively by ModelTransferServiceHelper, so the RUNTIME retention is required.
     */
    double version();
}
