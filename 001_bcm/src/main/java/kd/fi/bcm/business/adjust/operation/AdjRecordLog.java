/*
 * Keeps the counters and messages of one adjustment-operation run and writes them to a log record.
 * Counters are atomic and the message lists are copy-on-write, so several threads can report at
 * once, while update is synchronized. Count and status start from the record given to loadRecord,
 * and nothing is written before a record is loaded. Most calls save only now and then, while
 * setStatus, startLog, endLog and update() always save.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.adjust.AdjustOperationStatusEnum;

public class AdjRecordLog {
    private DynamicObject record;
    private String specicalLogSign = "";
    /**
     * Number of non-forced updates since the last save.
     */
    private final AtomicInteger index = new AtomicInteger(0);
    private final AtomicInteger count = new AtomicInteger(0);
    private final AtomicInteger successConut = new AtomicInteger(0);
    private int status;

    private final List<String> errorMsgs = new CopyOnWriteArrayList<>();
    private final List<String> warningMsgs = new CopyOnWriteArrayList<>();

    public AtomicInteger getSuccessConut() {
        return this.successConut;
    }

    public void loadRecord(DynamicObject record) {
        this.record = record;
        this.count.set(record.getInt("count"));
        this.status = record.getInt("status");
    }

    public void loadRecord(DynamicObject record, String specicalLogSign) {
        this.loadRecord(record);
        if (specicalLogSign != null)
            this.specicalLogSign = specicalLogSign;
    }

    public DynamicObject getRecord() {
        return record;
    }

    public void addSuccessCount() {
        this.successConut.incrementAndGet();
        update(false);
    }

    public void setCount(int count) {
        this.count.set(count);
        update(false);
    }

    public void addCount() {
        this.count.incrementAndGet();
        update(false);
    }

    public int getCount() {
        return this.count.get();
    }

    public void setSuccessConut(int successConut) {
        this.successConut.set(successConut);
        update(false);
    }

    public void addErrorMsg(String errorMsg) {
        this.errorMsgs.add("/**ERROR**/" + errorMsg);
        update(false);
    }

    public void addWarningMsg(String errorMsg) {
        this.warningMsgs.add(errorMsg);
        update(false);
    }

    public void setStatus(int status) {
        this.status = status;
        update(true);
    }

    /**
     * setStatus already saves, so starting the log writes the record twice.
     */
    public void startLog() {
        setStatus(AdjustOperationStatusEnum.STARTSTATUS.getStatus());
        update(true);
    }

    /**
     * Ends as success only when no error message was added; warnings do not count.
     */
    public void endLog() {
        setStatus(errorMsgs.isEmpty() ? AdjustOperationStatusEnum.SUCCESSSTATUS.getStatus() : AdjustOperationStatusEnum.ERRORSTATUS.getStatus());
        update(true);
    }

    public void update() {
        update(true);
    }

    /**
     * A non-forced call saves only when index reaches min(50, successCount × 0.1). With 100
     * successes the limit is 10, so every tenth call saves; with 1000 it is 50; with 0 every call
     * saves. A success or error status stores count minus successes as the error count, and any
     * other status stores the number of error messages. failedlog is the special sign followed by
     * warnings, then errors, joined by semicolons. The record is pushed to the helper's cache and
     * saved, and then index resets.
     */
    private synchronized void update(boolean autoUpdate) {
        int successCountCopy = this.successConut.get();
        if (record == null || (!autoUpdate && index.incrementAndGet() < Math.min(50, successCountCopy * 0.1)))
            return;
        int countCopy = this.count.get();
        this.record.set("status", status);
        this.record.set("count", countCopy);
        this.record.set("successcount", successCountCopy);
        if (AdjustOperationStatusEnum.SUCCESSSTATUS.getStatus() == status || AdjustOperationStatusEnum.ERRORSTATUS.getStatus() == status) {
            this.record.set("errorcount", countCopy - successCountCopy);
        } else
            this.record.set("errorcount", errorMsgs.size());
        List<String> msgList = new ArrayList<>(warningMsgs);
        msgList.addAll(errorMsgs);
        this.record.set("failedlog", specicalLogSign.concat(String.join(";", msgList)));
        AdjustOperationThreadHelper.updateAdjLogCache(record);
        SaveServiceHelper.update(this.record);
        this.index.set(0);
    }

    /**
     * Bills counted but not successful, whether or not an error message was recorded for them.
     */
    public int getFailedCount() {
        return this.count.get() - this.successConut.get();
    }
}
