package kd.fi.bcm.common.enums.dimension;

/** Variables that stand for a member: the current one, or none of the process dimension. */
public enum SystemVarsEnum {
    CURRENT("-1", "Current"),
    PR_NONE("-2", "PRNone");

    private final String id;
    private final String number;

    SystemVarsEnum(String id, String number) {
        this.id = id;
        this.number = number;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    /** Whether the id is one of these variables. */
    public static boolean isSystemVars(Object id) {
        String s = String.valueOf(id);
        for (SystemVarsEnum e : values()) {
            if (e.id.equals(s)) {
                return true;
            }
        }
        return false;
    }
}
