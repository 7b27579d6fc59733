/*
 * Maps a member's value source to the chars '0' to '3'; NULL is a constant, not Java null.
 */
package kd.fi.bcm.common.enums.dimension;

/** Where a member's value comes from. */
public enum DataFromEnum {
    NULL('0'),
    LSP_ENDBALANCE('1'),
    LSP_CURRENTPERIOD('2'),
    LSP_YTD('3');

    private final char value;

    DataFromEnum(char value) {
        this.value = value;
    }

    public char getValue() {
        return value;
    }
}
