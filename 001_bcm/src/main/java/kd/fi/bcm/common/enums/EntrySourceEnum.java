package kd.fi.bcm.common.enums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Source of an adjustment entry row, as stored in entrysource. */
public enum EntrySourceEnum {
    RULECREATE(1),
    MANUALLINKAGECREATE(2),
    CHECKAUTOCREATE(3),
    CHECKLINKAGECREATE(4),
    INVAUTOCREATE(5),
    INVLINKAGECREATE(6);

    private final int value;

    EntrySourceEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** Values of the linkage sources. */
    public static List<Integer> getLinkList() {
        return Arrays.asList(MANUALLINKAGECREATE.value, CHECKLINKAGECREATE.value, INVLINKAGECREATE.value);
    }

    public static List<String> getLinkListToString() {
        List<String> list = new ArrayList<>();
        getLinkList().forEach(v -> list.add(String.valueOf(v)));
        return list;
    }
}
