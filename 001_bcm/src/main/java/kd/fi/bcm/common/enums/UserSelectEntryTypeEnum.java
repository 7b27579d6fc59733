/*
 * Maps each kind of selection row to an Integer code from 0 to 3.
 */
package kd.fi.bcm.common.enums;

/** Kinds of rows of a user's selection, as stored in type. */
public enum UserSelectEntryTypeEnum {
    DIMENSION(0),
    MEMBER(1),
    TEMPLATE(2),
    OTHER(3);

    private final Integer type;

    UserSelectEntryTypeEnum(Integer type) {
        this.type = type;
    }

    public Integer getType() {
        return type;
    }

    /**
     * Unboxes each stored code for the comparison; an unknown code falls back to OTHER, so 7 gives
     * OTHER.
     */
    public static UserSelectEntryTypeEnum getUserSelectEntryTypeEnumByType(int type) {
        for (UserSelectEntryTypeEnum e : values()) {
            if (e.type == type) {
                return e;
            }
        }
        return OTHER;
    }
}
