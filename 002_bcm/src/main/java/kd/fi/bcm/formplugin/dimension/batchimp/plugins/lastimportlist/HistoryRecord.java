/*
 * Holds one import run's model id, dimension id, dimension name, user id, file name and time, all
 * as strings behind plain getters and setters. Equality and hash code use the same five fields and
 * leave dimensionName out. Two records that differ only in dimension name are therefore equal and
 * collapse into one entry in a hash-based set or map.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.plugins.lastimportlist;

import java.util.Objects;

/**
 * 一次试运行导入的记录：体系、维度、用户、文件及时间
 */
public class HistoryRecord {
    private String modelId;
    private String dimensionId;
    private String dimensionName;
    private String userId;
    private String fileName;
    /**
     * Kept as text, so equality compares the exact string: "2024-1-1" and "2024-01-01" would count
     * as different records.
     */
    private String time;

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(String dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getDimensionName() {
        return dimensionName;
    }

    public void setDimensionName(String dimensionName) {
        this.dimensionName = dimensionName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof HistoryRecord)) {
            return false;
        }
        HistoryRecord that = (HistoryRecord) o;
        // dimensionName is deliberately absent here and in hashCode, which keeps equals and
        // hashCode consistent with each other.
        return Objects.equals(modelId, that.modelId) && Objects.equals(dimensionId, that.dimensionId)
                && Objects.equals(userId, that.userId) && Objects.equals(fileName, that.fileName) && Objects.equals(time, that.time);
    }

    @Override
    public int hashCode() {
        return Objects.hash(modelId, dimensionId, userId, fileName, time);
    }
}
