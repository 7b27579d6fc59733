package kd.fi.bcm.common.enums.workpaper;

/** How a working paper shows members. */
public enum DimensionMemberDisplayTypeEnum {
    NUMBER,
    NAME,
    NUMBERANDNAME,
    SIMPLE,
    NUMBERANDSIMPLE;
}
