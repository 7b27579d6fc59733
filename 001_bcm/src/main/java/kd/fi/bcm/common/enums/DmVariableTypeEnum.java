/*
 * Two variable kinds with string codes, "1" for DIM and "2" for NUM, read through getIndex.
 */
package kd.fi.bcm.common.enums;

/** Kind of a model variable. */
public enum DmVariableTypeEnum {
    DIM("1"),
    NUM("2");

    private final String index;

    DmVariableTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
