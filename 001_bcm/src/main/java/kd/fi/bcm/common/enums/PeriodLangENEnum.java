package kd.fi.bcm.common.enums;

/** English names of the months. */
public enum PeriodLangENEnum {
    January(1), February(2), March(3), April(4), May(5), June(6), July(7), August(8), September(9), October(10),
    November(11), December(12);

    private final int index;

    PeriodLangENEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /** The month's name; "" for a number that is no month. */
    public static String getMouthByIndex(int index) {
        for (PeriodLangENEnum e : values()) {
            if (e.index == index) {
                return e.name();
            }
        }
        return "";
    }

    /** "January 5". */
    public static String getMouthDayByIndex(int month, int day) {
        return getMouthByIndex(month) + " " + day;
    }
}
