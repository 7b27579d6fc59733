package kd.fi.bcm.common.enums;

/** Kinds of models in hardware view. */
public enum HWModelTypeEnum {
    FIN("FIN"),
    LG("LG");

    private final String number;

    HWModelTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
