/*
 * Lists the four transfer kinds: local copy, remote copy, export and import. Each carries a fixed
 * code string from "1" to "4".
 */
package kd.fi.bcm.formplugin.model.transfer.core;

/**
 * 体系转移类型，code 记入转移日志的操作类型
 */
public enum ModelTransferType {
    LOCAL_COPY("1"), REMOTE_COPY("2"), EXPORT("3"), IMPORT("4");

    private final String code;

    ModelTransferType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
