package kd.fi.bcm.formplugin.disclosure.dataconfig;

/**
 * Type codes of a dataset's columns: L (model found) or R, then B (epm dimension) or C and D for dimensions,
 * E then M (number) or T (text) for extension model fields; DM is the default measure.
 */
public enum FidmDataTypeEnum {
    LBD("LBD"), LCD("LCD"), RBD("RBD"), RCD("RCD"), LEM("LEM"), LET("LET"), REM("REM"), RET("RET"), DM("DM");

    private final String type;

    FidmDataTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
