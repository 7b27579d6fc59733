package kd.fi.bcm.formplugin.intergration.formula;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.report.ReportShowParameter;

/**
 * Opens, from an account formula, the ledger page it draws on (voucher, general ledger, detail ledger or cash flow
 * report) with the formula's query parameters (and, for the ledgers, the accounts).
 */
public class LinkQueryShowForm {
    private final IFormView view;
    private final String formId;
    private final Map<String, Object> param;
    private final boolean withAccounts;
    private final Collection<Long> accountIds;

    public LinkQueryShowForm(IFormView view, String formId, Map<String, Object> param) {
        this(view, formId, param, false, null);
    }

    public LinkQueryShowForm(IFormView view, String formId, Map<String, Object> param, boolean withAccounts, Collection<Long> accountIds) {
        this.view = view;
        this.formId = formId;
        this.param = param;
        this.withAccounts = withAccounts;
        this.accountIds = accountIds;
    }

    private void fill(FormShowParameter parameter) {
        parameter.setFormId(formId);
        param.forEach(parameter::setCustomParam);
        if (withAccounts && accountIds != null) {
            parameter.setCustomParam("accountIds", new ArrayList<>(accountIds));
        }
        parameter.setCustomParam("fromlinkquery", true);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
    }

    /** Opens the page in a new tab. */
    public void showForm() {
        FormShowParameter parameter = new FormShowParameter();
        fill(parameter);
        view.showForm(parameter);
    }

    /** Opens the page and sends it to the client at once (from a dialog). */
    public void sendFormAction() {
        showForm();
        view.sendFormAction(view);
    }

    /** Opens the cash flow report with the formula's parameters; from a report page the report view is its parent. */
    public ReportShowParameter getCashflowReportShowParameter(boolean fromReport) {
        ReportShowParameter parameter = new ReportShowParameter();
        fill(parameter);
        parameter.setCustomParam("fromreport", fromReport);
        if (fromReport) {
            parameter.setParentPageId(view.getPageId());
        }
        view.showForm(parameter);
        return parameter;
    }
}
