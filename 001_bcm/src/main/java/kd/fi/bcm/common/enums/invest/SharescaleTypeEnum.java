/*
 * Codes share scales as "1" direct or "2" indirect, read via getIndex(); nothing maps a code back.
 */
package kd.fi.bcm.common.enums.invest;

/** Kinds of share scales. */
public enum SharescaleTypeEnum {
    direct("1"),
    indirect("2");

    private final String index;

    SharescaleTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
