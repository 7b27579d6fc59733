package kd.fi.bcm.business.serviceHelper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * bcm_error_log 错误日志帮助类
 *
 */
public class ErrorLogServiceHelper {

	private final static String BCM_ERROR_LOG = "bcm_error_log";
	private final static Log logger = LogFactory.getLog(ErrorLogServiceHelper.class);

	private ErrorLogServiceHelper() {
		// no instances
	}

	/**
	 * save to {@link #BCM_ERROR_LOG 错误日志} (insert) , in an independent transaction
	 * 
	 * @param modelId bcm model
	 * @param bizType business type
	 * @param command command
	 * @param message message
	 */
	public static void saveErrorLog(Long modelId, String bizType, String command, String message) {
		StringBuilder text = new StringBuilder();
		// The stored text is "command:<command>\nmessage:<message>". A null part is written as
		// "null".
		text.append("command:").append(command).append("\n");
		text.append("message:").append(message);
		saveErrorLog(modelId, bizType, text.toString());
	}

	/**
	 * save to {@link #BCM_ERROR_LOG 错误日志} (insert) , in an independent transaction
	 * 
	 * @param modelId bcm model
	 * @param bizType business type
	 * @param message message
	 */
	public static void saveErrorLog(Long modelId, String bizType, String message) {
		// requiresNew gives the log row its own transaction, so it commits or rolls back
		// separately from the caller. A failed save is only logged and rolled back here. The
		// caller never receives the exception.
		try (TXHandle tx = TX.requiresNew(BCM_ERROR_LOG);) {
			try {
				DynamicObject errorLog = BusinessDataServiceHelper.newDynamicObject(BCM_ERROR_LOG);
				errorLog.set("model", modelId);
				errorLog.set("biztype", bizType);
				errorLog.set("traceid", RequestContext.get().getTraceId());
				errorLog.set("message", message);
				errorLog.set("creator", RequestContext.get().getCurrUserId());
				errorLog.set("createtime", TimeServiceHelper.now());
				SaveServiceHelper.save(new DynamicObject[] {errorLog});
			} catch (Exception ex) {
				logger.error(ex);
				tx.markRollback();
			}
		}
	}
}
