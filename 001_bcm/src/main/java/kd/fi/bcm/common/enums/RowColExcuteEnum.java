package kd.fi.bcm.common.enums;

/** Row and column operations on a sheet, with the spread client method that performs each. */
public enum RowColExcuteEnum {
    INSERTROW("insertRow"),
    INSERTCOL("insertCol"),
    DELETEROW("deleteRow"),
    DELETECOL("deleteCol");

    private final String method;

    RowColExcuteEnum(String method) {
        this.method = method;
    }

    /** Name of the spread control method invoked on the client for this operation. */
    public String getMethod() {
        return method;
    }

    public static RowColExcuteEnum getByMethod(String method) {
        for (RowColExcuteEnum e : values()) {
            if (e.method.equals(method)) {
                return e;
            }
        }
        return null;
    }
}
