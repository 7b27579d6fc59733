package kd.fi.bcm.common.enums.config;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/** Model and global settings, by the number they are stored under. */
public enum ConfigEnum {
    CM005("CM005", new MultiLangEnumBridge("CM005", "ConfigEnum_0", "fi-bcm-common"), new MultiLangEnumBridge("", "ConfigEnum_1", "fi-bcm-common"), null),
    CM006("CM006", new MultiLangEnumBridge("CM006", "ConfigEnum_2", "fi-bcm-common"), new MultiLangEnumBridge("", "ConfigEnum_3", "fi-bcm-common"), null),
    CM012("CM012", new MultiLangEnumBridge("CM012", "ConfigEnum_4", "fi-bcm-common"), new MultiLangEnumBridge("", "ConfigEnum_5", "fi-bcm-common"), null),
    CM015("CM015", new MultiLangEnumBridge("CM015", "ConfigEnum_6", "fi-bcm-common"), new MultiLangEnumBridge("", "ConfigEnum_7", "fi-bcm-common"), null),
    CM018("CM018", new MultiLangEnumBridge("CM018", "ConfigEnum_8", "fi-bcm-common"), new MultiLangEnumBridge("", "ConfigEnum_9", "fi-bcm-common"), null),
    CM021("CM021", new MultiLangEnumBridge("CM021", "ConfigEnum_10", "fi-bcm-common"), new MultiLangEnumBridge("", "ConfigEnum_11", "fi-bcm-common"), null),
    CM025("CM025", new MultiLangEnumBridge("CM025", "ConfigEnum_12", "fi-bcm-common"), new MultiLangEnumBridge("", "ConfigEnum_13", "fi-bcm-common"), null),
    CM033("CM033", new MultiLangEnumBridge("CM033", "ConfigEnum_14", "fi-bcm-common"), new MultiLangEnumBridge("", "ConfigEnum_15", "fi-bcm-common"), null),
    CHECKAUTOCREATE("CHECKAUTOCREATE", new MultiLangEnumBridge("对账自动生成调整", "ConfigEnum_16", "fi-bcm-common"), new MultiLangEnumBridge("", "ConfigEnum_17", "fi-bcm-common"), null),
    INVAUTOCREATE("INVAUTOCREATE", new MultiLangEnumBridge("投资自动生成抵销", "ConfigEnum_18", "fi-bcm-common"), new MultiLangEnumBridge("", "ConfigEnum_19", "fi-bcm-common"), null),
    IS_SUPPORT_NEWLINK("IS_SUPPORT_NEWLINK", new MultiLangEnumBridge("支持新联动", "ConfigEnum_20", "fi-bcm-common"), new MultiLangEnumBridge("", "ConfigEnum_21", "fi-bcm-common"), null),
    IS_SILENTMEM("IS_SILENTMEM", new MultiLangEnumBridge("静默成员", "ConfigEnum_22", "fi-bcm-common"), new MultiLangEnumBridge("", "ConfigEnum_23", "fi-bcm-common"), null),
    IS_OPEN_DATATRACE("IS_OPEN_DATATRACE", new MultiLangEnumBridge("开启数据追溯", "ConfigEnum_24", "fi-bcm-common"), new MultiLangEnumBridge("", "ConfigEnum_25", "fi-bcm-common"), null),
    IS_OPENMQCAL("IS_OPENMQCAL", new MultiLangEnumBridge("开启消息计算", "ConfigEnum_26", "fi-bcm-common"), new MultiLangEnumBridge("", "ConfigEnum_27", "fi-bcm-common"), null),
    IS_OPEN_BATCH_CAL("IS_OPEN_BATCH_CAL", new MultiLangEnumBridge("开启批量计算", "ConfigEnum_28", "fi-bcm-common"), new MultiLangEnumBridge("", "ConfigEnum_29", "fi-bcm-common"), null);

    private final String number;
    private final MultiLangEnumBridge name;
    private final MultiLangEnumBridge description;
    private final String form;

    ConfigEnum(String number, MultiLangEnumBridge name, MultiLangEnumBridge description, String form) {
        this.number = number;
        this.name = name;
        this.description = description;
        this.form = form;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getDescription() {
        return description.loadKDString();
    }

    public String getForm() {
        return form;
    }

    public static ConfigEnum getConfigDataByNumber(String number) {
        for (ConfigEnum e : values()) {
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }
}
