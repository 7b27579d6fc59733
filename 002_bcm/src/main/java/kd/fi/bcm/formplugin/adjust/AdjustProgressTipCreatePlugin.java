/*
 * Fills the listresults entry grid of a result tip form from the log, status and operationtype
 * parameters passed by the opener. The log is split on semicolons, and each piece becomes one row
 * with a status text, the operation type's name and the cleaned message. When the trimmed status
 * is 1, every row is marked not executed. Otherwise, a row containing the error marker is marked
 * failed, with the marker removed, and any other row is marked successful.
 */
package kd.fi.bcm.formplugin.adjust;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

public class AdjustProgressTipCreatePlugin extends AbstractBaseListPlugin {
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String log = (String) this.getView().getFormShowParameter().getCustomParam("log");
        Object status = this.getView().getFormShowParameter().getCustomParam("status");

        // The status parameter must be a String, since it is cast; it is trimmed before it is
        // compared with 1.
        String trim = ((String) status).trim();
        AdjustOperTypeEnum oper = AdjustOperTypeEnum.getEnumByValue(
                Integer.parseInt(this.getView().getFormShowParameter().getCustomParam("operationtype").toString()));
        // String.split drops trailing empty pieces, so a log of only semicolons yields no rows; a
        // null log throws.
        String[] logStrs = log.split(";");
        if (logStrs.length > 0) {
            // Rows are created first, then the setValue calls are bracketed by beginInit and
            // endInit.
            this.getModel().batchCreateNewEntryRow("listresults", logStrs.length);
            this.getModel().beginInit();
            String curLogStr = null;
            String sucess = ResManager.loadKDString("成功", "ISBasedataBatchListPlugin_1", FI_BCM_FORMPLUGIN);
            String faild = ResManager.loadKDString("失败", "ISBasedataBatchListPlugin_2", FI_BCM_FORMPLUGIN);
            String running = ResManager.loadKDString("未执行", "AdjustProgressTipCreatePlugin_1", FI_BCM_FORMPLUGIN);
            String statusMsg = "";
            // The prefix is the enum name in angle brackets, and it is stripped only from the
            // start of a piece.
            String warning = String.format("<%s>", ErrorLevel.Warning.name());
            for (int i = 0; i < logStrs.length; i++) {
                curLogStr = logStrs[i];
                if (StringUtils.isNotEmpty(curLogStr) && curLogStr.startsWith(warning)) {
                    curLogStr = curLogStr.substring(warning.length());
                }
                if (StringUtils.isNotEmpty(curLogStr)) {
                    // Removes the exception class name wherever it appears in the message text.
                    curLogStr = curLogStr.replaceAll("kd\\.bos\\.exception\\.KDException", "");
                }
                if (trim.equals("1")) {
                    statusMsg = running;
                } else {
                    if (curLogStr.contains("/**ERROR**/")) {
                        statusMsg = faild;
                        curLogStr = curLogStr.replace("/**ERROR**/", "");
                    } else {
                        statusMsg = sucess;
                    }
                }
                this.getModel().setValue("status", statusMsg, i);
                this.getModel().setValue("name", oper.getName(), i);
                this.getModel().setValue("detailrunmsg", curLogStr, i);
            }
            this.getModel().endInit();
        }
    }
}
