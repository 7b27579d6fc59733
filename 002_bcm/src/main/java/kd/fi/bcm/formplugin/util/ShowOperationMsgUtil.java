package kd.fi.bcm.formplugin.util;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.IFormView;
import kd.bos.util.StringUtils;

/** Shows the outcome of an operation on several reports or rows. */
public class ShowOperationMsgUtil {

    private ShowOperationMsgUtil() {
    }

    public static void showOperationResultMulti(OperationResult result, IFormView view) {
        showOperationResultMulti(result, "", view, null, result.getAllErrorInfo().size());
    }

    public static void showOperationResultMulti(OperationResult result, String title, IFormView view, Object callBack) {
        showOperationResultMulti(result, title, view, callBack, result.getAllErrorInfo().size());
    }

    /**
     * Shows the result with its title (the operation's message when none is given); it counts as
     * failed when any of its rows failed.
     */
    public static void showOperationResultMulti(OperationResult result, String title, IFormView view, Object callBack, int errorCount) {
        if (StringUtils.isNotEmpty(title)) {
            result.setMessage(title);
        } else if (StringUtils.isEmpty(result.getMessage())) {
            result.setMessage(errorCount > 0 ? ResManager.loadKDString("操作完成，部分数据处理失败。", "ShowOperationMsgUtil_0", "fi-bcm-formplugin")
                    : ResManager.loadKDString("操作成功。", "ShowOperationMsgUtil_1", "fi-bcm-formplugin"));
        }
        result.setSuccess(errorCount == 0);
        result.setShowMessage(true);
        view.showOperationResult(result);
    }

    /** Shows the failure messages (one error row each) under the message, or the title when one is given. */
    public static void showOperationResultMulti(List<String> failMsg, String title, IFormView view, String msg) {
        OperationResult result = new OperationResult();
        result.setMessage(msg);
        for (String fail : failMsg) {
            OperateErrorInfo info = new OperateErrorInfo();
            info.setMessage(fail);
            info.setErrorLevel(ErrorLevel.Error.name());
            result.addErrorInfo(info);
        }
        showOperationResultMulti(result, title, view, null, failMsg.size());
    }

    /** Tells which report tabs the status change reached and which it could not (with the reason). */
    public static void showOperationMsg(Collection<Long> reportIds, List<String> notSaveTabName, String showmsg, IFormView view) {
        if (!notSaveTabName.isEmpty()) {
            view.showTipNotification(String.join(",", notSaveTabName) + (showmsg == null ? "" : showmsg));
        } else if (!reportIds.isEmpty()) {
            view.showSuccessNotification(ResManager.loadKDString("操作成功。", "ShowOperationMsgUtil_1", "fi-bcm-formplugin"));
        }
    }

    /**
     * As above, for an operation whose result also lists the tabs that failed their check:
     * reports saved, tabs not in the right status, tabs failing the check.
     */
    public static void showOperationMsg(OperationResult result, Collection<Long> saveReportIds, List<String> notSaveTabName,
            List<String> checkFailTabName, String errmsg, String showmsg, IFormView view) {
        StringBuilder msg = new StringBuilder();
        if (!notSaveTabName.isEmpty()) {
            msg.append(String.join(",", notSaveTabName)).append(showmsg == null ? "" : showmsg);
        }
        if (!checkFailTabName.isEmpty()) {
            if (msg.length() > 0) {
                msg.append("\r\n");
            }
            msg.append(String.join(",", checkFailTabName)).append(errmsg == null ? "" : errmsg);
        }
        if (msg.length() > 0) {
            view.showTipNotification(msg.toString());
        } else if (!saveReportIds.isEmpty() || (result != null && result.isSuccess())) {
            view.showSuccessNotification(ResManager.loadKDString("操作成功。", "ShowOperationMsgUtil_1", "fi-bcm-formplugin"));
        }
    }
}
