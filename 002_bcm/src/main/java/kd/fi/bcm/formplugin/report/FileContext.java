package kd.fi.bcm.formplugin.report;

import java.io.Serializable;

/** Per-file state of one export run: whether the current sheet has float areas and whether values are saved by dimension. */
public class FileContext implements Serializable {
    private static final long serialVersionUID = 1L;
    public boolean isFloat;
    public boolean isSaveByDim;
}
