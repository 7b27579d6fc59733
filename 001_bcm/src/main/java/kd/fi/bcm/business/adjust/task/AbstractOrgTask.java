/*
 * Base for per-organization work in an adjustment batch. It holds the operation context, batch
 * parameters, organization tree node and shared result log. Subclasses implement excute and call
 * its helpers from there: a keyed distributed lock, a cache lookup handed to the context, and the
 * organization's member permission.
 */
package kd.fi.bcm.business.adjust.task;

import java.util.function.Consumer;

import kd.bos.dlock.DLock;
import kd.fi.bcm.business.adjust.model.AdjustBatchCreateParam;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.encrypt.Encrypt;
import kd.fi.bcm.common.encrypt.EncryptFactory;

public abstract class AbstractOrgTask {

    protected static final Encrypt encrypt = EncryptFactory.getInstance("Encrypt_Five");

    /**
     * The product is 36000, passed to DLock.tryLock as the limit on how long to try for the lock.
     */
    private static final Long lockTime = 10 * 60 * 60L;

    private final AdjustOperationContext ctx;

    private final AdjustBatchCreateParam param;

    private final IDNumberTreeNode orgNode;

    private final AdjRecordLog log;

    public AbstractOrgTask(AdjustOperationContext ctx, AdjustBatchCreateParam param, IDNumberTreeNode orgNode, AdjRecordLog log) {
        this.ctx = ctx;
        this.param = param;
        this.orgNode = orgNode;
        this.log = log;
    }

    protected AdjustOperationContext getCtx() {
        return ctx;
    }

    protected AdjustBatchCreateParam getParam() {
        return param;
    }

    protected IDNumberTreeNode getOrgNode() {
        return orgNode;
    }

    protected AdjRecordLog getLog() {
        return log;
    }

    /**
     * The lock name is the key after encrypt.ecode, while func receives the raw key. If the lock
     * is not gained within lockTime, func is skipped and the caller gets no signal. unlock runs in
     * finally either way, and try-with-resources closes the lock.
     */
    protected void tryLock(String key, Consumer<String> func) {
        try (DLock lock = DLock.create(encrypt.ecode(key))) {
            try {
                if (lock.tryLock(lockTime)) {
                    func.accept(key);
                }
            } finally {
                lock.unlock();
            }
        }
    }

    protected <T> T getUsetObjectFromCache(String key, GlobalCacheServiceHelper.ILoader<T> loader) {
        return ctx.getUsetObjectFromCache(key, loader);
    }

    /**
     * Looks up the permission of orgId as a member of the "Entity" dimension in the context's
     * model. Callers compare the returned int with PermEnum values.
     */
    protected int getOrgPerm(Long orgId) {
        return MemberPermHelper.getPermByMemberId(DimensionServiceHelper.getDimMembEntityNumByDimNum("Entity"),
                                           getCtx().getModelId(), orgId, MemberReader.getDimensionIdByNum(getCtx().getModelId(), "Entity")).getValue();
    }


    public abstract void excute();
}
