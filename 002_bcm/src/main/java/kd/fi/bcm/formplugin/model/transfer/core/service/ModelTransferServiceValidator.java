/*
 * Pre-transfer checks built from the transfer type, target model number and source service
 * version. Each check returns its own ModelCheckInfo, which carries no error when the check
 * passes, so callers can run the checks separately and combine the results.
 */
package kd.fi.bcm.formplugin.model.transfer.core.service;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.model.transfer.core.ModelCheckInfo;
import kd.fi.bcm.formplugin.model.transfer.core.ModelTransferType;
import kd.fi.bcm.formplugin.model.transfer.core.TransferServiceVersionInfo;

/**
 * 体系转移前校验：目标体系编码是否已存在、服务版本是否一致
 */
public class ModelTransferServiceValidator {
    /**
     * Resource project name used to load the localized messages.
     */
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

    private final ModelTransferType transferType;

    private final String targetModelNumber;

    /** 来源服务版本，为空时视为与当前一致 */
    private final String sourceServiceVersion;

    public ModelTransferServiceValidator(ModelTransferType transferType, String targetModelNumber, String sourceServiceVersion) {
        this.transferType = transferType;
        this.targetModelNumber = targetModelNumber;
        this.sourceServiceVersion = sourceServiceVersion;
    }

    /** 复制或导入时目标体系编码已存在则报错 */
    public ModelCheckInfo validateRepeatModel() {
        ModelCheckInfo checkInfo = new ModelCheckInfo();
        // Every type except EXPORT is checked; a null target number skips the lookup. Uniqueness
        // is tested against shownumber, not number.
        if (transferType != ModelTransferType.EXPORT && targetModelNumber != null
                && QueryServiceHelper.exists("bcm_model", new QFilter("shownumber", "=", targetModelNumber).toArray())) {
            checkInfo.addError(String.format(ResManager.loadKDString("体系编码%s已存在。", "ModelTransferServiceValidator_0", FI_BCM_FORMPLUGIN), targetModelNumber));
        }
        return checkInfo;
    }

    /** 来源服务版本与当前实现版本不一致则报错 */
    public ModelCheckInfo validateRepeatVersion() {
        ModelCheckInfo checkInfo = new ModelCheckInfo();
        if (sourceServiceVersion != null) {
            // The current version is read from the TransferServiceVersionInfo annotation on
            // ModelTransferServiceImpl.
            double current = ModelTransferServiceImpl.class.getAnnotation(TransferServiceVersionInfo.class).version();
            // The source version is parsed as a double and compared exactly: "1.0" against 1.0
            // passes, while "1.1" against 1.0 adds an error. A non-numeric string makes
            // parseDouble throw NumberFormatException.
            if (Double.parseDouble(sourceServiceVersion) != current) {
                checkInfo.addError(String.format(ResManager.loadKDString("来源服务版本%1$s与当前版本%2$s不一致。", "ModelTransferServiceValidator_1", FI_BCM_FORMPLUGIN), sourceServiceVersion, current));
            }
        }
        return checkInfo;
    }
}
