package kd.fi.bcm.common.enums;

/** Row and column operations on a sheet. */
public enum RowColExcuteEnum {
    INSERTROW,
    INSERTCOL,
    DELETEROW,
    DELETECOL;
}
