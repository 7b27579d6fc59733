/*
 * Sets which buttons are visible on the adjustment list, adjustment and adjustment template pages.
 * Visibility depends on the adjustment's status or the template's enabled flag, the user's
 * operation permission, and whether the ratify step is on as reported by
 * ConfigServiceHelper.isHwApp. With ratify, an adjustment goes commit, ratify, audit; without it,
 * commit goes straight to audit. Every button on the adjustment and template pages also needs
 * operationPerm.
 */
package kd.fi.bcm.business.adjust.controller;

import java.util.Arrays;

import kd.bos.form.IFormView;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.RptAdjustTemplateModel;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;

/**
 * Shows the buttons of the adjustment pages that the status of the adjustment or template and the
 * user's permission allow. The ratify step exists only where the application runs with it.
 */
public class AdjustShowStyleController {

    /**
     * These buttons are shown or hidden together, by whether the adjustment may still be edited.
     */
    private static final String[] EDIT_BUTTONS = {"btn_save", "btn_tempsave", "btn_addentry", "btn_adddiffentry",
            "btn_group", "btn_cleargroup", "btn_clearallgroup", "btn_autogroup", "btn_inputmode", "btn_recollectdata",
            "btn_modifyrate", "btn_cvtcurrencyset"};

    private static final String[] TEMPLATE_EDIT_BUTTONS = {"btn_save", "btn_addentry", "btn_group", "btn_cleargroup",
            "btn_clearallgroup", "btn_layout"};

    private AdjustShowStyleController() {
    }

    /** The list page: ratify buttons only with the ratify step. */
    public static void refreshListShowStyle(IFormView view, long modelId) {
        boolean ratify = ConfigServiceHelper.isHwApp();
        view.setVisible(ratify, "btn_ratify", "btn_cancel_ratify");
    }

    /** The adjustment page: edit, flow and template buttons by status and permission. */
    public static void refreshSpreadShowStyle(IFormView view, boolean operationPerm, boolean isLinkPage, AdjustModel adjust) {
        RptAdjustStatusEnum status = adjust == null ? null : RptAdjustStatusEnum.getStatusEnumBy(adjust.getStatus());
        boolean ratify = ConfigServiceHelper.isHwApp();
        // A null adjustment, such as a new page, is editable with permission; otherwise only
        // temp-saved, saved, sent-back or submit-cancelled adjustments are editable.
        boolean editable = operationPerm && (status == null || is(status, RptAdjustStatusEnum.TEMPSAVE,
                RptAdjustStatusEnum.SAVE, RptAdjustStatusEnum.BACK, RptAdjustStatusEnum.CANCEL_COMMIT));
        view.setVisible(editable, EDIT_BUTTONS);
        // A temp-saved or new adjustment cannot be submitted yet.
        view.setVisible(operationPerm && is(status, RptAdjustStatusEnum.SAVE, RptAdjustStatusEnum.BACK,
                RptAdjustStatusEnum.CANCEL_COMMIT), "btn_submit");
        view.setVisible(operationPerm && is(status, RptAdjustStatusEnum.COMMIT), "btn_cancel_submit");
        view.setVisible(operationPerm && ratify && is(status, RptAdjustStatusEnum.COMMIT, RptAdjustStatusEnum.CANCEL_RATIFY), "btn_ratify");
        view.setVisible(operationPerm && ratify && is(status, RptAdjustStatusEnum.RATIFY), "btn_cancel_ratify");
        // With ratify on, audit follows ratify; otherwise it follows commit. For example, with
        // ratify on and status COMMIT, only the ratify and cancel-submit buttons of the flow show.
        view.setVisible(operationPerm && (ratify ? is(status, RptAdjustStatusEnum.RATIFY) : is(status, RptAdjustStatusEnum.COMMIT)), "btn_audit");
        // Send-back is offered after audit, and after commit only when there is no ratify step.
        view.setVisible(operationPerm && (is(status, RptAdjustStatusEnum.AUDIT) || (!ratify && is(status, RptAdjustStatusEnum.COMMIT))), "btn_back");
        // Save-as-template depends only on permission and the page not being opened by a link.
        view.setVisible(operationPerm && !isLinkPage, "btn_saveastmp");
    }

    /** The adjustment template page: editing only while the template is disabled ("0"). */
    public static void refreshPaperTemplateEditStyle(IFormView view, boolean operationPerm, RptAdjustTemplateModel template) {
        // A null template counts as disabled, so its edit and enable buttons show with permission.
        boolean disabled = template == null || "0".equals(template.getStatus());
        view.setVisible(operationPerm && disabled, TEMPLATE_EDIT_BUTTONS);
        view.setVisible(operationPerm && disabled, "btn_enable");
        view.setVisible(operationPerm && !disabled, "btn_disable");
    }

    private static boolean is(RptAdjustStatusEnum status, RptAdjustStatusEnum... statuses) {
        // A null status matches nothing, so a new adjustment shows none of the flow buttons.
        return status != null && Arrays.asList(statuses).contains(status);
    }
}
