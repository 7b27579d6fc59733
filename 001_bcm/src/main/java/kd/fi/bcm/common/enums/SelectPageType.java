/*
 * Holds a single page selection kind, FLOAT, whose label is loaded again on each getName call.
 */
package kd.fi.bcm.common.enums;

/** Kinds of page selection. */
public enum SelectPageType {
    FLOAT(new MultiLangEnumBridge("浮动", "SelectPageType_0", "fi-bcm-common"));

    private final MultiLangEnumBridge name;

    SelectPageType(MultiLangEnumBridge name) {
        this.name = name;
    }

    public String getName() {
        return name.loadKDString();
    }
}
