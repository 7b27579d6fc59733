package kd.fi.bcm.common.enums;

/**
 * Status of a data collection record. READY is code 5, as the collect tree reads it
 * (DataCollectedNewPlugin.fillExecuteStatus: case 5, counted as executing).
 */
public enum DataCollectRecordEnum {
    READY('5', "5"),
    TOEXCUTE('1', "1"),
    EXCUTING('2', "2"),
    EXECUTED('3', "3"),
    BREAK('4', "4");

    public final char index;
    public final String value;

    DataCollectRecordEnum(char index, String value) {
        this.index = index;
        this.value = value;
    }

    public char getIndex() {
        return index;
    }

    public String getValue() {
        return value;
    }
}
