/*
 * Sets the permission class of each inserted or overridden member from its import row: the
 * permclass number is resolved to an id within the import model and saved through
 * PermClassEntityHelper. Rows without a permclass column are left alone.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.handlers;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.OverrideResultEntry;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.PersistEntry;

/**
 * 导入文件带权限类（permclass）列时，保存成员的权限类
 */
public class PermClassImportHandler implements IDimensionImportHandler {
    private final DimensionImportContext context;

    public PermClassImportHandler(DimensionImportContext context) {
        this.context = context;
    }

    @Override
    public void postInsert(List<PersistEntry> persistEntries) {
        for (PersistEntry entry : persistEntries) {
            savePermClass(entry.getBillWrap().getBill(), entry.getMemberTreeDy());
        }
    }

    @Override
    public void postOverride(List<OverrideResultEntry> overrideEntries) {
        for (OverrideResultEntry entry : overrideEntries) {
            savePermClass(entry.getBillWrap().getBill(), entry.getOverridDy());
        }
    }

    private void savePermClass(ImportBillData bill, DynamicObject member) {
        // Without a permclass key, the member's permission class is not touched.
        if (!bill.getData().containsKey("permclass")) {
            return;
        }
        long modelId = context.getImportModel().getLong("id");
        // The value must be present, since toString is called on it.
        String number = ImportHelper.getImportBillProp(bill, "permclass.number").toString();
        Object permClassId = null;
        // An empty number saves a null class id for the member.
        if (!number.isEmpty()) {
            DynamicObject permClass = QueryServiceHelper.queryOne("bcm_permissionclass", "id",
                    new QFilter("model", "=", modelId).and("number", "=", number).toArray());
            // A number unknown in the model skips the member without a log entry.
            if (permClass == null) {
                return;
            }
            permClassId = permClass.getLong("id");
        }
        PermClassEntityHelper.savePermClass(context.getEntityName(), member.getLong("id"), modelId, permClassId);
    }
}
