/*
 * Read-only snapshot of one organization's merge state for a model, scenario, year and period,
 * loaded through MergeStatusHelper. The static getters turn loosely typed ids into Long and pass
 * them in the helper's order: model, scenario, year, period, then org. Each accessor wraps one
 * stored code in a Status, adding begin and end times for calculation and conversion, and the
 * Status predicates test that code.
 */
package kd.fi.bcm.business.allinone.model;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import kd.fi.bcm.business.serviceHelper.MergeStatusHelper;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.util.LongUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 合并状态
 */
public class McStatus {
    /**
     * Raw status codes as loaded; each accessor below wraps exactly one of them.
     */
    String ecStatus;
    String pcStatus;
    String ecFlow;
    String pcFlow;
    String convertFlow;
    String archiveStatus;
    Date beginTime;
    Date endTime;

    Date pcBeginTime;
    Date pcEndTime;

    protected McStatus(final String ecStatus, final String pcStatus, final String ecFlow, final String pcFlow,
                       final String convertFlow,
                       final String archiveStatus, final Date beginTime, final Date endTime, final Date pcBeginTime, final Date pcEndTime) {
        this.ecStatus = ecStatus;
        this.pcStatus = pcStatus;
        this.ecFlow = ecFlow;
        this.pcFlow = pcFlow;
        this.convertFlow = convertFlow;
        this.archiveStatus = archiveStatus;
        this.beginTime = beginTime;
        this.endTime = endTime;
        this.pcBeginTime = pcBeginTime;
        this.pcEndTime = pcEndTime;
    }

    @SDKMark(description = "")
    public static McStatus getMcStatus(Object modelId, Object orgId, Object scenarioId, Object yearId, Object periodId) {
        // Arguments are reordered here: org comes last in the helper call.
        return MergeStatusHelper.getMcStatus(LongUtil.toLong(modelId), LongUtil.toLong(scenarioId), LongUtil.toLong(yearId), LongUtil.toLong(periodId), LongUtil.toLong(orgId));
    }

    /**
     * Result is keyed by org id.
     */
    public static Map<Long,McStatus> batchGetMcStatus(Object modelId, Collection<Long> orgIds, Object scenarioId, Object yearId, Object periodId) {
        return MergeStatusHelper.batchGetMcStatus(LongUtil.toLong(modelId), LongUtil.toLong(scenarioId), LongUtil.toLong(yearId), LongUtil.toLong(periodId), orgIds);
    }

    /**
     * Ids are already Long here, so no conversion happens.
     */
    public static Map<String,McStatus> batchGetMcStatus4Periods(Long modelId, Collection<Long> orgIds, Collection<Long> scenarioIds, Collection<Long> yearIds, Collection<Long> periodIds) {
        return MergeStatusHelper.batchGetMcStatus4Periods(modelId, scenarioIds, yearIds, periodIds, orgIds);
    }

    /**
     * 合并状态
     * @return
     */

    public Status getCalculate() {
        return new Status(ecStatus, beginTime, endTime);
    }

    /**
     * 折算状态
     * @return
     */

    public Status getConvert() {
        return new Status(pcStatus, pcBeginTime, pcEndTime);
    }

    /**
     * 合并流程
     * @return
     */

    public Status getFlow() {
        // Flow, conversion-flow and archive statuses carry no times, so getBeginTime and
        // getEndTime return null for them.
        return new Status(ecFlow);
    }

    /**
     * 折算流程
     * @return
     */

    public Status getPcFlow() {
        return new Status(pcFlow);
    }


    /**
     * 变动数折算流程
     * @return
     */

    public Status getConvertFlow() {
        return new Status(convertFlow);
    }

    /**
     * 归档状态
     * @return
     */

    public Status getArchive() {
        return new Status(archiveStatus);
    }


    /**
     * Wraps one code and compares it to fixed single-letter values; several predicates can be true
     * at once.
     */
    public static class Status {
        private final String statusCode;

        Date beginTime;
        Date endTime;

        protected Status(String statusCode) {
            this.statusCode = statusCode;
        }
        protected Status(String statusCode, Date beginTime, Date endTime) {
            this.statusCode = statusCode;
            this.beginTime = beginTime;
            this.endTime = endTime;
        }

        public String getStatus() {
            return statusCode;
        }

        public boolean isNone() {
            return StringUtils.isBlank(statusCode);
        }

        /**
         * 是否待排队
         * @return
         */
        public boolean isPending() {
            return "A".equals(statusCode);
        }
        /**
         * 待执行
         * @return
         */
        public boolean isNeeded() {
            // True for "A", "B" and a blank or null code, so a status with no code counts both as
            // needed and as none.
            return "B".equals(statusCode) || "A".equals(statusCode) || StringUtils.isBlank(statusCode);
        }
        public boolean isSuccess() {
            // Both "C" and "F" count as success.
            return "C".equals(statusCode) || "F".equals(statusCode);
        }
        /**
         * 执行中
         * @return
         */
        public boolean isProcessing() {
            return "Z".equals(statusCode);
        }
        /**
         * 已归档
         * @return
         */
        public boolean isArchive() {
            return "D".equals(statusCode);
        }
        /**
         * 已提交
         * @return
         */
        public boolean isSubmit() {
            // Example: "D" gives isSubmit true while isSuccess is false; "Z" gives neither.
            return isSuccess() || isArchive();
        }

        public Date getBeginTime() {
            return beginTime;
        }

        public Date getEndTime() {
            return endTime;
        }


    }
}
