/*
 * Pairs each collection status with an int code and a label, turns a stored code back into a
 * constant with getEnum, and has getName() ask the bridge for the label on every call.
 */
package kd.fi.bcm.common.enums.integration;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/** Status of a data collection. */
public enum CollectStatusEnum {
    /**
     * Codes run 0 to 6 and each label key ends in the same number, e.g. ISCFAIL is 6 with key
     * CollectStatusEnum_6.
     */
    READY(0, new MultiLangEnumBridge("待采集", "CollectStatusEnum_0", "fi-bcm-common")),
    RUNNING(1, new MultiLangEnumBridge("采集中", "CollectStatusEnum_1", "fi-bcm-common")),
    SUCCESS(2, new MultiLangEnumBridge("成功", "CollectStatusEnum_2", "fi-bcm-common")),
    FAIL(3, new MultiLangEnumBridge("失败", "CollectStatusEnum_3", "fi-bcm-common")),
    ISCREADY(4, new MultiLangEnumBridge("集成待处理", "CollectStatusEnum_4", "fi-bcm-common")),
    ISCPROCESS(5, new MultiLangEnumBridge("集成处理中", "CollectStatusEnum_5", "fi-bcm-common")),
    ISCFAIL(6, new MultiLangEnumBridge("集成失败", "CollectStatusEnum_6", "fi-bcm-common"));

    private final int value;
    private final MultiLangEnumBridge name;

    CollectStatusEnum(int value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * Scans values() in order; any code outside 0 to 6, such as -1 or 7, returns READY rather than
     * null.
     */
    public static CollectStatusEnum getEnum(int value) {
        for (CollectStatusEnum e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        return READY;
    }
}
