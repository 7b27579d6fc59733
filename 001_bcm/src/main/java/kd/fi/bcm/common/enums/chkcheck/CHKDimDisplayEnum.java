/*
 * Chooses whether a check shows formula dimensions (1) or report item dimensions (2).
 */
package kd.fi.bcm.common.enums.chkcheck;

/** Which dimensions a check shows. */
public enum CHKDimDisplayEnum {
    FormulaDim(1),
    Reportitemdim(2);

    private final int index;

    CHKDimDisplayEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
