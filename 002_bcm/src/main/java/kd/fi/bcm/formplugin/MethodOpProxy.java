/*
 * Runs a supplied operation and then, when an operation item is set, files one operation log whose
 * description is the item followed by a loaded success or failure text. Instances are immutable
 * and built through createInstance. A model number, if given, is resolved to a model id for the
 * log, and an app id, if given, replaces the log's business app. The operation always runs before
 * any logging, so an exception from it propagates and no log is written.
 */
package kd.fi.bcm.formplugin;

import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.model.ResultBox;

/**
 * Runs an operation of a page on a model and writes its operation log (named by the operation
 * item) with the outcome; an operation without an item is run without a log.
 */
public class MethodOpProxy {
    private final String appId;
    private final String modelNum;
    private final Class<?> caller;
    private final String opItem;

    private MethodOpProxy(String appId, String modelNum, Class<?> caller, String opItem) {
        this.appId = appId;
        this.modelNum = modelNum;
        this.caller = caller;
        this.opItem = opItem;
    }

    public static MethodOpProxy createInstance(String appId, String modelNum, Class<?> caller, String opItem) {
        return new MethodOpProxy(appId, modelNum, caller, opItem);
    }

    public ResultBox executeWithResult(Supplier<ResultBox> operation) {
        ResultBox result = operation.get();
        if (StringUtils.isNotEmpty(opItem)) {
            String status = result.isSuccess() ? ResManager.loadKDString("成功", "MethodOpProxy_0", "fi-bcm-formplugin")
                    : ResManager.loadKDString("失败", "MethodOpProxy_1", "fi-bcm-formplugin");
            // An empty model number logs no model id and skips the lookup.
            Long modelId = StringUtils.isEmpty(modelNum) ? null : MemberReader.findModelIdByNum(modelNum);
            AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opItem, opItem + status, modelId, caller.getSimpleName());
            if (StringUtils.isNotEmpty(appId)) {
                logInfo.setBizAppID(appId);
            }
            ServiceFactory.getService(ILogService.class).addLog(logInfo);
        }
        return result;
    }
}
