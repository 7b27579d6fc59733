/*
 * Names the tasks of a cycle table by their stored code; ONLYREJECT, stored as "1", is the only
 * one.
 */
package kd.fi.bcm.common.enums.template;

/** Tasks of a cycle table. */
public enum CycleTableTaskEnum {
    ONLYREJECT("1");

    private final String code;

    CycleTableTaskEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
