/*
 * Maps member storage types to the stored codes "0" to "5" and turns a code back into a type.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/** Storage type of a member, as stored in its storagetype field. */
public enum StorageTypeEnum {
    DEFAULT("0", "默认"),
    LABEL("1", "标签"),
    STORAGE("2", "存储"),
    SHARE("3", "共享"),
    UNSHARE("4", "不共享"),
    DYNAMIC("5", "动态");

    public final String index;
    private final String name;

    StorageTypeEnum(String index, String name) {
        this.index = index;
        this.name = name;
    }

    public String getOIndex() {
        return index;
    }

    /**
     * Builds the resource id from the code, for example "StorageTypeEnum_3" for SHARE, with the
     * Chinese text as the default.
     */
    public String getName() {
        return ResManager.loadKDString(name, "StorageTypeEnum_" + index, "fi-bcm-common");
    }

    public static boolean isShare(String index) {
        return SHARE.index.equals(index);
    }

    /**
     * An unknown or null code falls back to DEFAULT instead of null.
     */
    public static StorageTypeEnum stringToStorageType(String index) {
        for (StorageTypeEnum e : values()) {
            if (e.index.equals(index)) {
                return e;
            }
        }
        return DEFAULT;
    }
}
