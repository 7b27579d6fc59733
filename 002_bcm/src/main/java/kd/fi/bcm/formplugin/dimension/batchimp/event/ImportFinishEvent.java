/*
 * Immutable record of one member's import outcome (status, model and dimension ids, member
 * number), passed to subscribers through ImportEventHelper.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.event;

/**
 * 单个成员导入结束的事件
 */
public class ImportFinishEvent {
    /**
     * FailLogSubscriber acts only on FAIL.
     */
    public enum ImportStatus {
        SUCCESS, FAIL
    }

    private final ImportStatus status;
    private final long modelId;
    private final long dimensionId;
    private final String number;

    public ImportFinishEvent(ImportStatus status, long modelId, long dimensionId, String number) {
        this.status = status;
        this.modelId = modelId;
        this.dimensionId = dimensionId;
        this.number = number;
    }

    public ImportStatus getStatus() {
        return status;
    }

    public long getModelId() {
        return modelId;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public String getNumber() {
        return number;
    }
}
