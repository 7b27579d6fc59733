package kd.fi.bcm.common.enums;

/** Which members a single-member F7 offers. */
public enum SingleF7TypeEnum {
    COMMON("common"),
    LEAF("leaf"),
    NOLEAF("noleaf"),
    ROOT("root"),
    CUSTOM("custom"),
    DM("dm"),
    EXT_DIM("extdim");

    private final String type;

    SingleF7TypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
