/*
 * Names the sources of adjustment rows by integer code 1 to 6, each with a multilingual label. The
 * even codes are the linkage sources; getLinkList gives them as integers and getLinkListToString
 * converts the same codes to strings.
 */
package kd.fi.bcm.common.enums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Source of an adjustment entry row, as stored in entrysource (linkage rows: 2, 4, 6). */
public enum EntrySourceEnum {
    RULECREATE(1, new MultiLangEnumBridge("规则生成", "EntrySourceEnum_0", "fi-bcm-common")),
    MANUALLINKAGECREATE(2, new MultiLangEnumBridge("手工联动生成", "EntrySourceEnum_1", "fi-bcm-common")),
    CHECKAUTOCREATE(3, new MultiLangEnumBridge("对账自动生成", "EntrySourceEnum_2", "fi-bcm-common")),
    CHECKLINKAGECREATE(4, new MultiLangEnumBridge("对账联动生成", "EntrySourceEnum_3", "fi-bcm-common")),
    INVAUTOCREATE(5, new MultiLangEnumBridge("投资自动生成", "EntrySourceEnum_4", "fi-bcm-common")),
    INVLINKAGECREATE(6, new MultiLangEnumBridge("投资联动生成", "EntrySourceEnum_5", "fi-bcm-common"));

    private final int value;
    private final MultiLangEnumBridge name;

    EntrySourceEnum(int value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name.loadKDString();
    }

    /** Values of the linkage sources. */
    public static List<Integer> getLinkList() {
        // Arrays.asList returns a fixed-size list, so callers cannot add or remove entries.
        return Arrays.asList(MANUALLINKAGECREATE.value, CHECKLINKAGECREATE.value, INVLINKAGECREATE.value);
    }

    public static List<String> getLinkListToString() {
        List<String> list = new ArrayList<>();
        // Builds a new growable list, e.g. ["2", "4", "6"], in the same order as getLinkList.
        getLinkList().forEach(v -> list.add(String.valueOf(v)));
        return list;
    }
}
