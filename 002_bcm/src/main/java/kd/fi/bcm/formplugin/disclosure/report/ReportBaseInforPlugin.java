/*
 * Backs a dialog that edits a disclosure report's name and permission class. On open, it warns
 * when the caller passed reportperm "2", then fills in the name, the template name and the current
 * permission class, using the report id and model id from the show parameters. The OK button
 * repeats the permission check, saves the name to fidm_report, saves the permission class and
 * returns "success" to the caller.
 */
package kd.fi.bcm.formplugin.disclosure.report;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 报告基本信息编辑插件
 */
public class ReportBaseInforPlugin extends AbstractBaseFormPlugin {

    private static final String btn_save = "btnok";

    private static final String report_id="report_id";

    private static final String PERMCLASS = "permclass";

    private static final String FIDMMODEL = "fidmmodel";

    /**
     * Show-parameter key whose value "2" means read-only access; checkReportPerm turns that value
     * into a non-empty message.
     */
    protected static final String REPORTPERM = "reportperm";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(btn_save);
        BasedataEdit permclass = this.getControl(PERMCLASS);
        // Restricts the permission-class picker by the disclosure model id from the show
        // parameters, matched under the fidmmodel field.
        PermClassEntityHelper.setPermClassFilter(permclass, this.getDMModelId(), FIDMMODEL);
    }



    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Read-only access only produces a warning at this point; the page is still filled so the
        // report can be viewed, and saving is blocked in click.
        if (!StringUtil.isEmptyString(checkReportPerm())) {
            this.getView().showTipNotification(ResManager.loadKDString("您没有该报告的读写权限。", "ReportEditPlgin_15", "fi-bcm-formplugin", new Object[0]));
        }
        this.initPage();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if (btn_save.equals(key)) {
            if (!StringUtil.isEmptyString(checkReportPerm())) {
                this.getView().showTipNotification(ResManager.loadKDString("您没有该报告的读写权限。", "ReportEditPlgin_15", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            this.saveReportInfor();
        }
    }


    /**
     * A null or empty name is ignored without a message, so nothing is saved and the dialog stays
     * open.
     */
    private void saveReportInfor(){
        Object nameValue = this.getModel().getValue("report_name");
        String report_name = nameValue == null ? "" : nameValue.toString();

        if (StringUtils.isNotEmpty(report_name)){
            Long rportId = this.getRportId();
            try {
                // Only the name property is loaded, and it is the only one set before saving.
                DynamicObject report = BusinessDataServiceHelper.loadSingle(rportId, "fidm_report", "name");
                report.set("name", report_name);
                SaveServiceHelper.save(report.getDynamicObjectType(), new Object[]{report});
                // The parent receives "success" and the dialog closes only if both the name and
                // the permission class were saved. Any exception is logged and shown to the user,
                // and the dialog stays open.
                savePermClass();
                returnDataToParent("success");
                this.getView().close();
            } catch (Exception e1) {
                log.error(e1);
                this.getView().showErrorNotification(e1.getMessage() != null ? e1.getMessage() : e1.toString());
            }
        }
    }

    private void initPage(){

        Long rportId = this.getRportId();
        DynamicObject report = BusinessDataServiceHelper.loadSingle(rportId, "fidm_report", "name,template");
        String template_name = report.getString("template.name");
        String report_name = report.getString("name");
        this.getModel().setValue("report_templatename", template_name);
        this.getModel().setValue("report_name", report_name);
        // Runs after the name fields are set, so that the permission-class field shows the stored
        // link for this report.
        this.setPermClass();
    }

    /**
     * Looks up the link row matching this model, this report id and the fidm_report entity. When
     * no row exists, the field keeps its current value.
     */
    private void setPermClass() {
        QFBuilder permClassEntityFilter = new QFBuilder();
        permClassEntityFilter.add(new QFilter(FIDMMODEL, "=", this.getDMModelId()));
        permClassEntityFilter.add(new QFilter("entityid", "=", this.getRportId()));
        permClassEntityFilter.add(new QFilter("entityname", "=", "fidm_report"));
        String selectField = "permclass";
        DynamicObject permClassEntity = QueryServiceHelper.queryOne("bcm_permclass_entity", selectField, permClassEntityFilter.toArray());
        if (permClassEntity != null) {
            Long permClassId = permClassEntity.getLong(PERMCLASS);
            this.getModel().setValue(PERMCLASS, permClassId);
        }
    }

    private void savePermClass() {
        PermClassEntityHelper.savePermClass(this.getModel(), "fidm_report", this.getRportId(), this.getDMModelId(), OperationStatus.EDIT, FIDMMODEL);
    }


    /**
     * The report_id custom parameter must be a Long; any other type fails the cast.
     */
    public Long getRportId() {
        return (Long)this.getFormCustomParam(report_id);
    }

    /**
     * The modelId show parameter must be a Long; any other type fails the cast.
     */
    public Long getDMModelId() {
        return (Long)this.getView().getFormShowParameter().getCustomParam("modelId");
    }

    /**
     * Returns "readonly" when reportperm is "2", and an empty string for any other value or when
     * the parameter is absent. Callers treat any non-empty result as having no write access.
     */
    protected String checkReportPerm() {
        String perm = (String)this.getView().getFormShowParameter().getCustomParam(REPORTPERM);
        String msg = "";
        if ("2".equals(perm)) {
            msg = "readonly";
        }

        return msg;
    }



}
