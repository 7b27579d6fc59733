package kd.fi.bcm.common.enums;

/** Where a selection lies against a floating area. */
public enum SpreadSelectTypeEnum {
    LEFT_BOTTOM,
    RIGHT_TOP;
}
