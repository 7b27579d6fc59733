/*
 * Lists the positions a chart can give its data labels, each with the number that is stored and a
 * localized name; getComboItem turns a chosen set of positions into dropdown items, always led by
 * the "none" item.
 */
package kd.fi.bcm.business.disclosure.enums;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * Where a chart shows its data labels; the number is the label position name a chart document takes
 * ("0" shows none).
 */
public enum DatalabelEnum {
    NULL("0", new MultiLangEnumBridge("无", "DatalabelEnum_0", "fi-bcm-business")),
    DISPLAY("bestFit", new MultiLangEnumBridge("显示", "DatalabelEnum_1", "fi-bcm-business")),
    CTR("ctr", new MultiLangEnumBridge("居中", "DatalabelEnum_2", "fi-bcm-business")),
    INEND("inEnd", new MultiLangEnumBridge("数据标签内", "DatalabelEnum_3", "fi-bcm-business")),
    OUTEND("outEnd", new MultiLangEnumBridge("数据标签外", "DatalabelEnum_4", "fi-bcm-business")),
    INBASE("inBase", new MultiLangEnumBridge("轴内侧", "DatalabelEnum_5", "fi-bcm-business")),
    L("l", new MultiLangEnumBridge("靠左", "DatalabelEnum_6", "fi-bcm-business")),
    R("r", new MultiLangEnumBridge("靠右", "DatalabelEnum_7", "fi-bcm-business")),
    T("t", new MultiLangEnumBridge("靠上", "DatalabelEnum_8", "fi-bcm-business")),
    B("b", new MultiLangEnumBridge("靠下", "DatalabelEnum_9", "fi-bcm-business"));

    /**
     * Stored as the combo item's value and in the chart document.
     */
    private final String number;
    private final MultiLangEnumBridge name;

    DatalabelEnum(String number, MultiLangEnumBridge name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    /**
     * The localized text is resolved on each call, so it follows the current language.
     */
    public String getName() {
        return name.loadKDString();
    }

    /** The combo items of "none" and the given positions. */
    public static List<ComboItem> getComboItem(DatalabelEnum[] labels) {
        // One slot more than the given positions, for the leading "none" item.
        List<ComboItem> items = new ArrayList<>(labels.length + 1);
        items.add(new ComboItem(new LocaleString(NULL.getName()), NULL.number));
        // An empty array gives a list holding only "none"; passing NULL in the array lists it
        // twice.
        for (DatalabelEnum label : labels) {
            items.add(new ComboItem(new LocaleString(label.getName()), label.number));
        }
        return items;
    }
}
