// Stand-in for the platform's SummaryResult: the total of one list column.
package kd.bos.entity.list;

import java.math.BigDecimal;

public class SummaryResult {
    private final String fieldName;
    private final BigDecimal value;
    private final NumberPrecision numberPrecision = new NumberPrecision();

    public SummaryResult(String fieldName, BigDecimal value) {
        this.fieldName = fieldName;
        this.value = value;
    }

    public String getFieldName() {
        return fieldName;
    }

    public BigDecimal getValue() {
        return value;
    }

    public NumberPrecision getNumberPrecision() {
        return numberPrecision;
    }
}
