package kd.fi.bcm.business.invest.orgchart;

/**
 * Options of the organisation chart of the investment structure.
 */
public class ChartDataConst {

    private ChartDataConst() {
    }

    /** How the chart control takes the data: drawn anew or updated in place. */
    public enum InitType {
        init, update;

        /** The type of that name; init when none. */
        public static InitType getInitTypeByName(String name) {
            for (InitType type : values()) {
                if (type.name().equals(name)) {
                    return type;
                }
            }
            return init;
        }
    }

    /** Whether the minority shareholdings are shown. */
    public enum MinShareHolding {
        show, hide;

        /** The option of that name; show when none. */
        public static MinShareHolding getMinShareHoldingByName(String name) {
            for (MinShareHolding option : values()) {
                if (option.name().equals(name)) {
                    return option;
                }
            }
            return show;
        }
    }
}
