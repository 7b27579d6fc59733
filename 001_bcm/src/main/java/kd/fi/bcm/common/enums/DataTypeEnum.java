/*
 * Maps the stored datatype codes "0" to "6" to constants with multilingual labels.
 * getDataTypeEnumByIndex turns a stored code back into a constant and falls back to DEFAULT, while
 * getCode gives the same code as an int.
 */
package kd.fi.bcm.common.enums;

/** Data type of an account or cell, as stored in datatype. */
public enum DataTypeEnum {
    DEFAULT("0", new MultiLangEnumBridge("默认", "DataTypeEnum_0", "fi-bcm-common")),
    CURRENCY("1", new MultiLangEnumBridge("货币", "DataTypeEnum_1", "fi-bcm-common")),
    UNCURRENCY("2", new MultiLangEnumBridge("非货币", "DataTypeEnum_2", "fi-bcm-common")),
    TXT("3", new MultiLangEnumBridge("文本", "DataTypeEnum_3", "fi-bcm-common")),
    DATETP("4", new MultiLangEnumBridge("日期", "DataTypeEnum_4", "fi-bcm-common")),
    PROPORTION("5", new MultiLangEnumBridge("百分比", "DataTypeEnum_5", "fi-bcm-common")),
    ENUMTP("6", new MultiLangEnumBridge("枚举", "DataTypeEnum_6", "fi-bcm-common"));

    public final String index;
    public final MultiLangEnumBridge name;

    DataTypeEnum(String index, MultiLangEnumBridge name) {
        this.index = index;
        this.name = name;
    }

    public String getOIndex() {
        return index;
    }

    public String getName() {
        return name.loadKDString();
    }

    /** The index as a number. */
    public int getCode() {
        // Parses the fixed digit strings of the constants, so it cannot throw here; e.g. TXT gives
        // 3.
        return Integer.parseInt(index);
    }

    public static DataTypeEnum getDataTypeEnumByIndex(String index) {
        for (DataTypeEnum e : values()) {
            if (e.index.equals(index)) {
                return e;
            }
        }
        // Unknown codes and null read as DEFAULT, e.g. "7" yields DEFAULT.
        return DEFAULT;
    }
}
