/*
 * Background task that runs a merge: it rebuilds the ExecuteContext serialized in params "ctx" and
 * dispatches it to CslServiceDispatcher when it has template ids. It then feeds back 100% with the
 * org name, the merged template numbers and the refused ones; success is true only when none were
 * refused.
 */
package kd.fi.bcm.formplugin.report.merge;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.bcm.business.allinone.dispatch.CslServiceDispatcher;
import kd.fi.bcm.business.allinone.model.ExecuteContext;

/** Runs the merge of ReportMergeTaskHelper for the picked templates and feeds back orgName, successTmp, success and number. */
public class ReportMergeTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        feedbackProgress(0, "dealing...", null);
        ExecuteContext ctx = ExecuteContext.cast2Self((String) params.get("ctx"));
        // The dispatcher gets an empty scope map instead of null.
        if (ctx.getTmpscope() == null) {
            ctx.setTmpscope(new HashMap<>(0));
        }
        // When every picked report was refused, nothing is dispatched and only the feedback is
        // sent.
        if (!ctx.getTempids().isEmpty()) {
            new CslServiceDispatcher().dispatchService(ctx);
        }
        List<?> refused = (List<?>) params.get("number");
        Map<String, Object> data = new HashMap<>(8);
        data.put("orgName", params.get("orgName"));
        data.put("successTmp", params.get("successTmp"));
        data.put("number", refused);
        data.put("success", refused.isEmpty());
        feedbackProgress(100, "done", data);
    }
}
