/*
 * Scheduled task that refreshes the OLAP organization-number upgrade status of one model for every
 * combination of year, scenario and period. It reads these from params under modelId, yearIds,
 * periodIds and scenarioIds. It reports progress while it runs and ends by sending a custom-data
 * map with success and message. Any exception is caught, logged and turned into success false with
 * the throwable's text, so the task does not rethrow.
 */
package kd.fi.bcm.business.adjust.task;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.common.util.ThrowableHelper;

public class AdjustOlapOrgUpGradleTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(AdjustOlapOrgUpGradleTask.class);
    private static final String LOADING_MESSAGE = "dealing...";

    @Override
    public MessageHandler getMessageHandle() {
        return super.getMessageHandle();
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // 定时任务进度反馈
        this.feedbackProgress(Integer.valueOf(0), LOADING_MESSAGE, null);
        // Stop is checked here and again inside the try, but not between iterations of the loop
        // below.
        if (isStop()) {
            this.stop();
        }
        String message = null;
        Boolean success = true;
        try {
            if (this.isStop()) {
                this.stop();
            }
            Long modelId = (Long) params.get("modelId");
            Collection<Long> yearIds = (Collection)params.get("yearIds");
            Collection<Long> periodIds = (Collection)params.get("periodIds");
            Collection<Long> scenarioIds = (Collection)params.get("scenarioIds");
            // If any of the three collections is null or empty, no update runs and the result is
            // success true with a null message.
            if (!CollectionUtils.isEmpty(yearIds) && !CollectionUtils.isEmpty(periodIds)
                    && !CollectionUtils.isEmpty(scenarioIds)) {
                int totalSize = yearIds.size() * periodIds.size() * scenarioIds.size();
                int processed = 0;
                for (Long yearId : yearIds) {
                    for (Long scenarioId : scenarioIds) {
                        for (Long periodId : periodIds) {
                            processed += 1;
                            AdjustCheckServiceHelper.updateOlapOrgNumUpStatus(modelId, scenarioId, yearId, periodId);
                            // Uses integer division. For example, 2 years, 3 scenarios and 4
                            // periods give totalSize 24, so after the sixth update progress is
                            // 6*100/24 = 25.
                            this.feedbackProgress(Integer.valueOf(processed * 100 / totalSize), LOADING_MESSAGE, null);
                        }
                    }
                }
            }
        } catch (Exception e) {
            message = ThrowableHelper.toString(e);
            success = false;
            logger.error(e);
        }
        Map<String, Object> result = new HashMap<>(3);
        result.put("success", success);
        result.put("message", message);
        // Sent whether or not an exception occurred; message stays null when nothing failed.
        this.feedbackCustomdata(result);
    }
}
