package kd.fi.bcm.common.enums.invest;

import java.util.ArrayList;
import java.util.List;

/** Processes an investment elimination can write to; the index is what the process combo stores. */
public enum InvProcessEnum {
    EJE('1', "EJE", false),
    EOE('2', "EOE", false),
    EOther('3', "EOther", false),
    RAdj('4', "RAdj", true),
    EAdj('5', "EAdj", true),
    ADJ('6', "ADJ", true);

    private final char index;
    private final String number;
    private final boolean adjust;

    InvProcessEnum(char index, String number, boolean adjust) {
        this.index = index;
        this.number = number;
        this.adjust = adjust;
    }

    public String getNumber() {
        return number;
    }

    /** Whether the process is an adjustment process (RAdj, EAdj, ADJ). */
    public boolean isAdjust() {
        return adjust;
    }

    /** The combo value of a process number; '0' for a process that is not offered. */
    public static char getIndex(String number) {
        for (InvProcessEnum e : values()) {
            if (e.number.equals(number)) {
                return e.index;
            }
        }
        return '0';
    }

    /** The process number of a combo value, or null. */
    public static String getNumber(char index) {
        for (InvProcessEnum e : values()) {
            if (e.index == index) {
                return e.number;
            }
        }
        return null;
    }

    public static List<String> getAllNumber() {
        List<String> numbers = new ArrayList<>();
        for (InvProcessEnum e : values()) {
            numbers.add(e.number);
        }
        return numbers;
    }

    /** The adjustment processes. */
    public static List<String> getAllADJNumber() {
        List<String> numbers = new ArrayList<>();
        for (InvProcessEnum e : values()) {
            if (e.adjust) {
                numbers.add(e.number);
            }
        }
        return numbers;
    }
}
