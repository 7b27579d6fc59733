/*
 * Holds one unit for imported amounts, DEFUALT, whose int code is 0.
 */
package kd.fi.bcm.common.enums;

/** Unit of imported amounts. */
public enum ImportDataUnitEnum {
    DEFUALT(0);

    private final int value;

    ImportDataUnitEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
