/*
 * Each elimination kind has an integer value 1 to 6 and a process number equal to its constant
 * name. The two getEnum overloads look a kind up by either key and return null when nothing
 * matches.
 */
package kd.fi.bcm.common.enums;

/** Kinds of elimination, by value and process number. */
public enum ElimTypeEnum {
    EJE(1, "EJE"),
    EOE(2, "EOE"),
    EIT(3, "EIT"),
    EICA(4, "EICA"),
    ECF(5, "ECF"),
    EOther(6, "EOther");

    private final int value;
    private final String number;

    ElimTypeEnum(int value, String number) {
        this.value = value;
        this.number = number;
    }

    public int getValue() {
        return value;
    }

    public String getNumber() {
        return number;
    }

    public static ElimTypeEnum getEnum(int value) {
        for (ElimTypeEnum e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        // Codes outside 1 to 6, such as 0, give null.
        return null;
    }

    /** The kind with this process number, e.g. "EJE". */
    public static ElimTypeEnum getEnum(String number) {
        // Case-sensitive: "eje" gives null while "EJE" gives EJE.
        for (ElimTypeEnum e : values()) {
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }
}
