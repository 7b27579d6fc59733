package kd.fi.bcm.common.enums;

/** Data type of a metric. */
public enum MetricDatatypeEnum {
    NUMBER("1"),
    TEXT("2");

    public final String index;

    MetricDatatypeEnum(String index) {
        this.index = index;
    }
}
