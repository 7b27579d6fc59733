/*
 * Lists adjustment kinds, each holding a stored value code, the process numbers it writes to and a
 * localized name; getAdjustTypeByVal maps a stored code back to its kind.
 */
package kd.fi.bcm.common.enums;

import java.util.Arrays;
import java.util.List;

/** Kind of adjustment by the processes it writes to. */
public enum AdjustTypeEnum {
    RPT("1", Arrays.asList("RAdj"), new MultiLangEnumBridge("报表调整", "AdjustTypeEnum_0", "fi-bcm-common")),
    ELIM("2", Arrays.asList("EAdj", "EJE", "EOE", "EIT", "EICA", "ECF", "EOther"), new MultiLangEnumBridge("合并抵销", "AdjustTypeEnum_1", "fi-bcm-common")),
    ADJUST("3", Arrays.asList("ADJ"), new MultiLangEnumBridge("调整", "AdjustTypeEnum_2", "fi-bcm-common")),
    ERPT("4", Arrays.asList("ERAdj"), new MultiLangEnumBridge("本位币报表调整", "AdjustTypeEnum_3", "fi-bcm-common")),
    RPTLEAF("5", Arrays.asList("RAdj"), new MultiLangEnumBridge("明细报表调整", "AdjustTypeEnum_4", "fi-bcm-common")),
    /**
     * RPTNOLEAF writes to both RAdj and EAdj, while RPT and RPTLEAF share the single process RAdj,
     * so a process number alone does not identify the kind.
     */
    RPTNOLEAF("6", Arrays.asList("RAdj", "EAdj"), new MultiLangEnumBridge("非明细报表调整", "AdjustTypeEnum_5", "fi-bcm-common"));

    private final String value;
    private final List<String> numbers;
    private final MultiLangEnumBridge name;

    AdjustTypeEnum(String value, List<String> numbers, MultiLangEnumBridge name) {
        this.value = value;
        this.numbers = numbers;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public List<String> getNumbers() {
        return numbers;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * Scans on value, e.g. "3" gives ADJUST; an unknown or null value returns null rather than a
     * default kind.
     */
    public static AdjustTypeEnum getAdjustTypeByVal(String value) {
        for (AdjustTypeEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
