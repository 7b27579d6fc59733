/*
 * Three adjustment data sources with string codes "1" to "3", read through getOIndex; no reverse
 * lookup exists.
 */
package kd.fi.bcm.common.enums;

/** Source of adjustment data. */
public enum DataSourceEnum {
    REPORTENTRY("1"),
    ENTRYADJUSTMENT("2"),
    TABLEADJUSTMENT("3");

    private final String index;

    DataSourceEnum(String index) {
        this.index = index;
    }

    public String getOIndex() {
        return index;
    }
}
