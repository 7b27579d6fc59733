/*
 * One fact-table column, FIELD_MONEY, whose column name "fmoney" is returned by getField.
 */
package kd.fi.bcm.common.enums;

/** Columns of the fact tables. */
public enum FacTabFieldDefEnum {
    FIELD_MONEY("fmoney");

    private final String field;

    FacTabFieldDefEnum(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }
}
