/*
 * Maps a stored org's save, submit and audit status to the letters "A" to "C".
 */
package kd.fi.bcm.common.enums.dimension;

/** Status of a stored org. */
public enum OrgStoreStatusEnum {
    SAVE("A"),
    SUBMIT("B"),
    AUDIT("C");

    private final String value;

    OrgStoreStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
