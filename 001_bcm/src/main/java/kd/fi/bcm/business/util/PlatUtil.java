/*
 * Helpers over the platform context: one reads the current operation method, and two run a
 * consumer inside a transaction handle that is marked for rollback if the consumer throws.
 */
package kd.fi.bcm.business.util;

import java.util.function.Consumer;

import kd.bos.context.OperationContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * @Description 平台相关的工具类
 */
public class PlatUtil {

    public static String getOpMethod() {
        return OperationContext.get().getOpMethod();
    }

    /**
     * Runs the consumer in a new transaction. Any exception marks rollback and is raised as a
     * KDException with code TXException and the original message. The outer catch wraps that
     * exception once more.
     */
    public static void executeWithTX(Consumer<TXHandle> consumer) {
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                consumer.accept(txHandle);
            } catch (Exception ex) {
                txHandle.markRollback();
                throw new KDException(new ErrorCode("TXException", ex.getMessage()));
            }
        } catch (Exception ex) {
            throw new KDException(new ErrorCode("TXException", ex.getMessage()));
        }
    }

    /**
     * TX.required joins a current transaction or starts one. A failure marks rollback and is
     * rethrown unchanged.
     */
    public static void executeWithTXNew(Consumer<TXHandle> consumer) {
        try (TXHandle txHandle = TX.required()) {
            try {
                consumer.accept(txHandle);
            } catch (Exception ex) {
                txHandle.markRollback();
                throw ex;
            }
        } catch (Exception ex) {
            throw ex;
        }
    }
}
