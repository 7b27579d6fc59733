package kd.fi.bcm.business.adjust.model;

import java.io.Serializable;

/**
 * Options of the batch save of adjustments.
 */
public class AdjustDataSaveParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Recreate the currency and rate difference rows. */
    private final boolean autoCreateRiff;
    /** Submit the adjustments after saving. */
    private final boolean autoSubmit;
    /** Keep the modified flag of the adjustments. */
    private final boolean keepMotify;
    /** Rebuild the linkage mapping of the adjustments. */
    private final boolean rebuildLinkMap;
    /** Renumber groups and row sequences. */
    private final boolean resetGmSeq;

    public AdjustDataSaveParam(boolean autoCreateRiff, boolean autoSubmit, boolean keepMotify, boolean rebuildLinkMap,
            boolean resetGmSeq) {
        this.autoCreateRiff = autoCreateRiff;
        this.autoSubmit = autoSubmit;
        this.keepMotify = keepMotify;
        this.rebuildLinkMap = rebuildLinkMap;
        this.resetGmSeq = resetGmSeq;
    }

    public boolean isAutoCreateRiff() {
        return autoCreateRiff;
    }

    public boolean isAutoSubmit() {
        return autoSubmit;
    }

    public boolean isKeepMotify() {
        return keepMotify;
    }

    public boolean isRebuildLinkMap() {
        return rebuildLinkMap;
    }

    public boolean isResetGmSeq() {
        return resetGmSeq;
    }
}
