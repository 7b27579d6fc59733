package kd.fi.bcm.formplugin.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Tab;

/** The report processing page with tabs of reports and the check, annotation and attachment panels beside them. */
public class CHKMultiTabReportProcessPlugin extends AbstractMultiReportPlugin {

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
