package kd.fi.bcm.common.enums.dimension;

/** Kinds of fields of a dimension. */
public enum FieldTypeEnum {
    DIM_FIELD(1),
    EXT_FIELD(2);

    private final int type;

    FieldTypeEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
