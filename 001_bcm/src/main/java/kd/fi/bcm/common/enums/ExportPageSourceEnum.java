package kd.fi.bcm.common.enums;

/** Where an export of pages comes from. */
public enum ExportPageSourceEnum {
    DEFAULT(0),
    WORKPAPER(1),
    RPA(2);

    private final int index;

    ExportPageSourceEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
