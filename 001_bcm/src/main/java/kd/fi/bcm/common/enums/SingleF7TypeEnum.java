package kd.fi.bcm.common.enums;

/** Which members a single-member F7 offers. */
public enum SingleF7TypeEnum {
    COMMON,
    LEAF,
    NOLEAF,
    ROOT,
    CUSTOM,
    DM,
    EXT_DIM;
}
