/*
 * Edit form for one node of the fidm_modulecatalog tree. New nodes take their model, parent and
 * catalog type from the form's custom parameters, plus the next free sequence under that parent.
 * Saving a node that has a parent goes through the normal Save, marked with status C. Editing the
 * root node cancels the operation and saves only a few fields directly through saveRootNode. After
 * either path, the permission class is stored, the saved id is returned to the caller and the form
 * closes.
 */
package kd.fi.bcm.formplugin.disclosure.module;

import java.util.ArrayList;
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
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 模块目录层级||新增
 */
public class ModuleCatalogEditPlugin extends AbstractBasePlugIn {
    private static final String MODEL = "model";
    private static final String PARENT = "parent";
    private static final String SEQUENCE = "sequence";
    private static final String ENTITY_NAME = "fidm_modulecatalog";
    private static final String FIDMMODEL = "fidmmodel";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //设置权限分类过滤
        PermClassEntityHelper.setPermClassFilter((BasedataEdit) this.getControl("permclass"), LongUtil.toLong(getModelId()), FIDMMODEL);
    }

    @Override
    public void afterLoadData(EventObject e) {
        // The permission class is loaded into the model and the changed flag is cleared
        // afterwards, so this load does not count as a user edit.
        PermClassEntityHelper.loadPermClass(getModel(), getModelId(), false);
        getModel().setDataChanged(false);
        Object parentNode = getModel().getValue(PARENT);
        // A node with no parent is the root, whose name cannot be edited.
        if (Objects.isNull(parentNode)) {
            getView().setEnable(false, "name");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        Object objModel = map.get(MODEL);
        Object objParent = map.get(PARENT);
        Object catcalogType = map.get("catcalogType");
        this.getModel().setValue(MODEL, objModel);
        this.getModel().setValue("catalogtype", catcalogType);
        this.getModel().setValue(PARENT, objParent);
        // Both model and parent custom parameters must be present and numeric, because toString
        // and Long.valueOf are applied to them.
        int seq = getCurNodeSequence(map.get(MODEL).toString(), map.get(PARENT).toString());
        this.getModel().setValue(SEQUENCE, seq);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object parentNode = getModel().getValue(PARENT);
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // Only the root node opened in edit status takes this path. The dirty flag is cleared, the
        // standard operation is cancelled, and the save is done by hand.
        if (Objects.isNull(parentNode) && Objects.nonNull(status) && status == OperationStatus.EDIT) {
            getModel().setDataChanged(false);
            args.setCancel(true);
            saveRootNode();
            return;
        }
        // Any Save of a non-root node marks the record with status C before it is written.
        if (args.getSource() instanceof Save) {
            this.getModel().setValue("status", "C");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess();
        OperationStatus status = getView().getFormShowParameter().getStatus();
        List<Object> ids = e.getOperationResult().getSuccessPkIds();
        Object number = getModel().getValue("number");
        Object nameobj = getModel().getValue("name");
        if (e.getSource() instanceof Save) {
            if (isSuccess) {
                // Uses the first successful primary key as the catalog id and the view's status,
                // so add and edit are both passed to the permission helper.
                PermClassEntityHelper.savePermClass(getModel(), ENTITY_NAME, LongUtil.toLong(ids.get(0)), LongUtil.toLong(getModelId()), status, FIDMMODEL);
                getView().returnDataToParent(ids);
                getView().close();
            }
        }
    }

    /**
     * 保存根目录
     */
    private void saveRootNode() {
        // Only instruction, status and permclass are copied from the form onto the cached record,
        // so other edits on the root form are not saved.
        DynamicObject catalog = BusinessDataServiceHelper.loadSingleFromCache(getModel().getValue("id"), getCatalogEntity());
        catalog.set("instruction", getModel().getValue("instruction"));
        catalog.set("status", "C");
        catalog.set("permclass",getModel().getValue("permclass"));
        SaveServiceHelper.save(new DynamicObject[]{catalog});
        // The permission class is always stored with EDIT status here, because the root record
        // already exists.
        PermClassEntityHelper.savePermClass(getModel(), ENTITY_NAME, LongUtil.toLong(getModel().getValue("id")), LongUtil.toLong(getModelId()), OperationStatus.EDIT, FIDMMODEL);
        List<Object> ids = new ArrayList<>(10);
        ids.add(getModel().getValue("id"));
        getView().returnDataToParent(ids);
        getView().close();
    }

    /**
     * 获取当前体系和父级下的下一个序号（最大序号加一）
     */
    private int getCurNodeSequence(String modelId, String parentId) {
        QFilter model = new QFilter(MODEL, "=", Long.valueOf(modelId));
        QFilter parent = new QFilter(PARENT, "=", Long.valueOf(parentId));
        QFilter[] filters = new QFilter[]{model, parent};
        // Sorting the sequences in descending order puts the largest one first, so only the first
        // row is read.
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), getCatalogEntity(), SEQUENCE, filters, SEQUENCE + " desc");
        if (dcs != null && dcs.size() > 0) {
            DynamicObject dyMaxSeq = dcs.iterator().next();
            String strSeq = dyMaxSeq.getString(SEQUENCE);
            // An empty sequence counts as 0, giving 1. If the siblings hold 1, 2 and 5, the query
            // returns 5 first and the new node gets 6.
            return (strSeq.isEmpty() ? 0 : Integer.parseInt(strSeq)) + 1;
        } else {
            // A parent with no children yet starts its numbering at 1.
            return 1;
        }
    }

    private String getCatalogEntity() {
        return "fidm_modulecatalog";
    }

    private Object getModelId() {
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        return map.get(MODEL);
    }

    /**
     * True only when the type custom parameter is exactly "add".
     */
    private boolean isAdd() {
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        return map.get("type") != null && map.get("type").toString().equals("add");
    }
}
