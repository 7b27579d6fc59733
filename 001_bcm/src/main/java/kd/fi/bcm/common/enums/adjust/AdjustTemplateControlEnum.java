/*
 * Names the controls of an adjustment template by number; only the business-type control is
 * defined.
 */
package kd.fi.bcm.common.enums.adjust;

import java.util.ArrayList;
import java.util.List;

/** Controls of an adjustment template. */
public enum AdjustTemplateControlEnum {
    BUSSINESS_TYPE("bussnesstype");

    private final String number;

    AdjustTemplateControlEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Builds a new mutable list on each call, here holding just "bussnesstype".
     */
    public static List<String> getNumbers() {
        List<String> numbers = new ArrayList<>();
        for (AdjustTemplateControlEnum e : values()) {
            numbers.add(e.number);
        }
        return numbers;
    }
}
