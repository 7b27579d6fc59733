package kd.fi.bcm.formplugin.report.export;

import java.io.Serializable;

/** One float area of an exported sheet: the rows it has in the template and the rows the organisation's data fills. */
public class FloatAreaInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final int orgFloatRowCount;
    private final int floatRowCount;

    public FloatAreaInfo(int orgFloatRowCount, int floatRowCount) {
        this.orgFloatRowCount = orgFloatRowCount;
        this.floatRowCount = floatRowCount;
    }

    public int getOrgFloatRowCount() {
        return orgFloatRowCount;
    }

    public int getFloatRowCount() {
        return floatRowCount;
    }
}
