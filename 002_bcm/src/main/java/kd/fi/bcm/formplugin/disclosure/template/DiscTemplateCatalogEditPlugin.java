/*
 * Edit form for a disclosure template catalog node of entity fidm_tmplcatalog. For a new node it
 * copies the model, parent and catalog type from the caller's custom parameters and numbers the
 * node one past its highest sibling. Saving marks the record with status C. After a validated save
 * the form stores the permission class, returns the saved ids to the parent and closes. The model
 * id always comes from the custom parameter "model", which also scopes the permission class
 * picker.
 */
package kd.fi.bcm.formplugin.disclosure.template;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 披露模板项目编辑插件
 */
public class DiscTemplateCatalogEditPlugin extends AbstractBasePlugIn {

    private static final String MODEL = "model";
    private static final String PARENT = "parent";
    private static final String SEQUENCE = "sequence";
    /**
     * Key naming the disclosure system for the permission class helpers.
     */
    private static final String FIDMMODEL = "fidmmodel";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        PermClassEntityHelper.setPermClassFilter((BasedataEdit) getControl("permclass"), this.getModelId(), FIDMMODEL);
    }

    @Override
    public void afterLoadData(EventObject e) {
        // The changed flag is cleared after the permission class is loaded into the model, so
        // loading alone does not count as an unsaved edit.
        PermClassEntityHelper.loadPermClass(this.getModel(),this.getModelId(),false);
        this.getModel().setDataChanged(false);
        Object parentNode = this.getModel().getValue(PARENT);
        // A node with no parent is a root, and its name stays read-only.
        if (Objects.isNull(parentNode)) {
            this.getView().setEnable(Boolean.FALSE, new String[] {"name"});
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

    /**
     * 新增节点时在此处设置模型、父节点、目录类型和序号
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
        Object objModel = map.get(MODEL);
        Object objParent = map.get(PARENT);
        Object catcalogType = map.get("catcalogType");
        this.getModel().setValue(MODEL, objModel);
        this.getModel().setValue("catalogtype", catcalogType);
        this.getModel().setValue(PARENT, objParent);
        // The custom parameters "model" and "parent" must both be present and numeric: toString
        // fails on a missing one, and getCurNodeSequence parses both as long.
        int seq = getCurNodeSequence(map.get(MODEL).toString(), map.get(PARENT).toString());
        this.getModel().setValue(SEQUENCE, seq);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Save) {
            // Setting the status before the operation runs means the saved row carries C.
            this.getModel().setValue("status", "C");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        boolean issuccess = e.getOperationResult().getValidateResult().isSuccess();
        OperationStatus status = getView().getFormShowParameter().getStatus();
        List<Object> ids = e.getOperationResult().getSuccessPkIds();
        Object number = this.getModel().getValue("number");
        Object name = this.getModel().getValue("name");
        // The permission class is saved only after a validated save that produced at least one id;
        // the first id is used, together with the form's open status.
        if (e.getSource() instanceof Save && issuccess && ids != null && !ids.isEmpty()) {
            PermClassEntityHelper.savePermClass(this.getModel(), "fidm_tmplcatalog", LongUtil.toLong(ids.get(0)), LongUtil.toLong(getModelId()),status,FIDMMODEL);
            getView().returnDataToParent(ids);
            getView().close();
        }
    }

    /**
     * 按当前父节点下子节点的最大序号计算新节点序号
     *
     */
    private int getCurNodeSequence(String modelId, String parentId) {
        // Siblings under the same model and parent are read sorted by sequence descending, so the
        // first row holds the highest value. For example, siblings 1, 2 and 5 give 6, and no
        // siblings give 1.
        QFilter model = new QFilter(MODEL, "=", Long.valueOf(modelId));
        QFilter parent = new QFilter(PARENT, "=", Long.valueOf(parentId));
        QFilter[] filters = new QFilter[] {model, parent};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), this.getCATALOGEntity(),
            SEQUENCE, filters, "sequence desc");
        if (dcs != null && dcs.size() > 0) {
            DynamicObject dyMaxSeq = dcs.iterator().next();
            String strSeq = dyMaxSeq.getString(SEQUENCE);
            // An empty stored sequence counts as 0, so that sibling yields 1.
            return (strSeq.isEmpty() ? 0 : Integer.parseInt(strSeq)) + 1;
        }
        return 1;
    }

    private String getCATALOGEntity() {
        return "fidm_tmplcatalog";
    }

    /**
     * Returns the raw "model" custom parameter, which is null when the caller did not pass one.
     */
    private Object getModelId() {
        Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
        return map.get(MODEL);
    }

    /**
     * True only when the custom parameter "type" is exactly "add".
     */
    private boolean isAdd() {
        Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
        return map.get("type") != null && map.get("type").toString().equals("add");
    }

}
