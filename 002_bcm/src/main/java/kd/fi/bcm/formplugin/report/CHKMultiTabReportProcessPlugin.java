package kd.fi.bcm.formplugin.report;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Tab;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;

/** The report processing page with tabs of reports and the check, annotation and attachment panels beside them. */
public class CHKMultiTabReportProcessPlugin extends AbstractMultiReportPlugin {

    /**
     * Builds the report tabs from the serialized postman the opener hands in ("reportpostman"); a page opened
     * without one (the task page bcm_executetask from the task card) starts with no tabs.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if (isMockCreateNewData()) {
            return;
        }
        String postmanSerial = (String) getFormCustomParam("reportpostman");
        if (StringUtils.isEmpty(postmanSerial)) {
            return;
        }
        AbstractReportPostman postman = (AbstractReportPostman) ObjectSerialUtil.deSerializedBytes(postmanSerial);
        initReportTabEnv(postman);
    }

    /** The base currency of the organisation in that year and period. */
    protected DynamicObject getCurrencyDynaByOrgId(Long orgId, long yearId, long periodId) {
        return getCurrencyDynaObjByOrgId(orgId, yearId, periodId);
    }

    /** Brings the attachment panel of the report to the front. */
    protected void showAttachmentPanel() {
        Tab tab = getControl("annotatetab");
        if (tab != null) {
            tab.activeTab("attachment");
            tab.selectTab("attachment");
        }
        getView().setVisible(true, "attachmentpanelap");
    }
}
