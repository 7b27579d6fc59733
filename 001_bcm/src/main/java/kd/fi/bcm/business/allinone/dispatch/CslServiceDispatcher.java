/*
 * Runs a consolidation over an organization tree, with the organization in an ExecuteContext as
 * the top node. dispatchService builds that node and its direct children, then either runs one
 * step for a single combination or walks the tree in multiOrgCsl. In the walk, leaf children go to
 * the remote consolidation service and subtrees recurse on a unit thread pool; after both finish,
 * each subtree is sent again with isCsl set, and only then does the node run its own unit step.
 * Failures in any thread are logged and written to the shared progress record under one lock.
 */
package kd.fi.bcm.business.allinone.dispatch;

import java.util.Date;
import java.util.concurrent.CountDownLatch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.csl.DetailOrgCslExecuteService;
import kd.fi.bcm.business.allinone.service.csl.UnitOrgCslExecuteService;
import kd.fi.bcm.business.allinone.service.thread.JVMShutdownHook;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.msservice.MsServiceHelper;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * 服务分发实现类
 */
public class CslServiceDispatcher implements IServiceDispatcher {

    private static final Log log = LogFactory.getLog(CslServiceDispatcher.class);

    /**
     * Static, so every dispatcher, including those created for recursion, serializes its
     * read-modify-save of the progress record; without it two failing threads could load the same
     * record and one appended log would be lost.
     */
    private static final Object PROGRESS_LOCK = new Object();

    @Override
    public void dispatchService(ExecuteContext ctx) {
        // Only the entry context registers with the shutdown hook; contexts made by copyContext
        // keep isEntryCtx false, so nested dispatches do not register again.
        if (ctx.isEntryCtx()) {
            JVMShutdownHook.monitorProgress(ctx.getProgressId());
        }
        OrgNode node = OrgNode.genOrgNode(ctx.getOrg().id, ctx.getModel().id, ctx.getFy().number, ctx.getPeriod().id, ctx.getScenario().id);
        node.extendDirectChildren(ctx.getModel().id, ctx.getFy().number, ctx.getPeriod().id, ctx.getScenario().id);
        if(ctx.isSingleCalc()){//单组合计算
            // A leaf that is not the entity root runs the detail step in this thread; the root or
            // a node with children is handed whole to the consolidation service as JSON.
            if(node.isLeaf() && !isRootNode(node)){//调用单组合单计算步骤
                new DetailOrgCslExecuteService(node).executeService(ctx);
            }else{
                MsServiceHelper.invokeCslService(ctx.toString(), node.toString());
            }
        }else{
            multiOrgCsl(node, ctx);
        }
    }

    private void multiOrgCsl(OrgNode node, ExecuteContext ctx){
        if(node.isLeaf() && !isRootNode(node)){//调用单组合单计算步骤
            new DetailOrgCslExecuteService(node).executeService(ctx);
        }else{

            // One count per direct child, and each task counts down in finally, so await returns
            // even when a child fails; with no children the count is zero and await returns at
            // once.
            CountDownLatch latch = new CountDownLatch(node.getChildren().size());


            node.getChildren().forEach(child -> {
                child.extendDirectChildren(ctx.getModel().id, ctx.getFy().number, ctx.getPeriod().id, ctx.getScenario().id);
                // Leaves go straight to the service on the general pool; subtrees recurse on the
                // unit pool and finish their own consolidation before this level continues.
                if(child.isLeaf()){
                    ThreadPoolService.runInThread(() -> {
                        try {
                            MsServiceHelper.invokeCslService(copyContext(ctx, child).toString(), child.toString());
                        } catch (Exception e1) {
                            handleFailed(e1, ctx);
                            return;
                        }finally {
                            latch.countDown();
                        }
                    });
                }else{
                    ThreadPoolService.runInThread4Unit(() -> {
                        try {
                            new CslServiceDispatcher().dispatchService(copyContext(ctx, child));;
                        } catch (Exception e1) {
                            handleFailed(e1, ctx);
                            return;
                        }finally {
                            latch.countDown();
                        }
                    });
                }

            });

            try {
                latch.await();

                // Second phase: with children A (leaf) and B (subtree), the first latch waited for
                // 2 tasks; here the count is 1, so only B is sent again with isCsl true and latch2
                // waits for that one call.
                Recorder<Integer> unitOrgSize = new Recorder<>(0);
                node.getChildren().forEach(c -> {
                    if(!c.isLeaf()){
                        unitOrgSize.setRecord(unitOrgSize.getRecord() + 1);
                    }
                });
                CountDownLatch latch2 = new CountDownLatch(unitOrgSize.getRecord());
                if(unitOrgSize.getRecord() != 0){
                    node.getChildren().forEach(c -> {
                        if(!c.isLeaf()) {
                            ThreadPoolService.runInThread4Unit(() -> {
                                try {
                                    ExecuteContext newctx = copyContext(ctx, c);
                                    newctx.setCsl(true);
                                    MsServiceHelper.invokeCslService(newctx.toString(), c.toString());
                                } catch (Exception e1) {
                                    handleFailed(e1, ctx);
                                    return;
                                }finally {
                                    latch2.countDown();
                                }
                            });
                        }
                    });
                }
                latch2.await();

                // isCsl is cleared on this level's own context before the unit step, unlike the
                // second-phase child contexts; the entity root never runs a unit step.
                if(!isRootNode(node)){//调用单位组织单计算步骤
                    ctx.setCsl(false);
                    new UnitOrgCslExecuteService(node).executeService(ctx);
                }
            } catch (InterruptedException e) {
                // An interrupt during either wait is recorded as a failure and skips the unit
                // step.
                handleFailed(e, ctx);
            }

        }
    }

    private void handleFailed(Exception e, ExecuteContext ctx) {
        // 保存进度记录
        saveProcessRecord(e, ctx);
        log.warn("--bcm--allinone error-----"+e);
    }

    /**
     * A progressId of 0 means there is no progress record, so nothing is saved; otherwise the
     * error text is appended to failedlog, status becomes 3 and the end time is stamped.
     */
    private void saveProcessRecord(Exception e, ExecuteContext ctx) {
        Long progressId = ctx.getProgressId();
        if (progressId == 0) {
            return;
        }
        synchronized (PROGRESS_LOCK) {
        DynamicObject updateObj = BusinessDataServiceHelper.loadSingle(progressId, "bcm_mergeprogressentity");
        updateObj.set("failedlog",
                updateObj.getString("failedlog") + "\n CslServiceDispatcher error:" + ThrowableHelper.toString(e)
        );
        updateObj.set("fstatus", 3);
        updateObj.set("endtime", new Date());
        SaveServiceHelper.save(new DynamicObject[] { updateObj });
        }
    }

    private boolean isRootNode(OrgNode node){
        return DimTypesEnum.ENTITY.getNumber().equals(node.getNumber());
    }

    private ExecuteContext copyContext(ExecuteContext ctx, OrgNode org){
        // The constructor carries only model, fiscal year, period, scenario and force flag, with
        // the child as org; isSingleCalc, isEntryCtx and isCsl start false, and custom params,
        // user and paths are not carried over.
        ExecuteContext executeContext = new ExecuteContext(ctx.getModel(), SimpleItem.newOne(org.getId(), org.getNumber()), ctx.getFy(), ctx.getPeriod(), ctx.getScenario(), ctx.isForceExec());
        executeContext.setCslInOne(true);
        syncroCommSetting2New(ctx, executeContext);
        return executeContext;
    }

    /**
     * The copied progress id lets failures in nested levels update the same progress record.
     */
    private void syncroCommSetting2New(ExecuteContext oldCtx, ExecuteContext newCtx) {
        newCtx.setTempids(oldCtx.getTempids());
        newCtx.setFromRpt(oldCtx.isFromRpt());
        newCtx.setTmpscope(oldCtx.getTmpscope());
        newCtx.setSkipCheck(oldCtx.isSkipCheck());
        newCtx.setSkipEcRule(oldCtx.isSkipEcRule());
        newCtx.setSkipPcRule(oldCtx.isSkipPcRule());
        newCtx.setProgressId(oldCtx.getProgressId());
        newCtx.setSkipGenInvElim(oldCtx.isSkipGenInvElim());
        newCtx.setSkipGenCommPaperElim(oldCtx.isSkipGenCommPaperElim());
        newCtx.setSkipIntrElim(oldCtx.isSkipIntrElim());
    }
}
