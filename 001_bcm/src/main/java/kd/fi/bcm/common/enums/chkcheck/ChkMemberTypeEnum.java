/*
 * Tells whether a check member is a dimension member ("1") or a property ("2").
 */
package kd.fi.bcm.common.enums.chkcheck;

/** Kinds of check members. */
public enum ChkMemberTypeEnum {
    DIMENSION("1"),
    PROPERTY("2");

    private final String memberType;

    ChkMemberTypeEnum(String memberType) {
        this.memberType = memberType;
    }

    public String getMemberType() {
        return memberType;
    }
}
