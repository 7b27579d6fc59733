/*
 * Imports currency records, reusing any target currency with the same number instead of creating a
 * new one. updatePk assigns keys and fills existingPks with the reused ids. saveData then drops
 * those records before the base save, so it only filters correctly after updatePk has run on the
 * same instance.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.RecordLocator;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * 币别入库组件：币别为系统公共基础资料，目标环境已有同编码币别时沿用其主键且不再保存
 */
@TransferComponent(entityNumber = "bd_currency")
public class CurrencyInputComponent extends CommonBillInputComponent {
    /**
     * Target-side ids of currencies matched by number. updatePk fills this set and saveData reads
     * it.
     */
    private final Set<Object> existingPks = new HashSet<>(16);

    public CurrencyInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    @Override
    public void updatePk() {
        ISimpleProperty pkProperty = entityType.getPrimaryKey();
        iteratorBatchProcess(e -> {
            Object oldPk = e.get(pkProperty);
            // Entry rows never query and always take the new-key path; bills look up a target
            // currency by number.
            DynamicObject existing = entityName.isBillEntry() ? null : QueryServiceHelper.queryOne("bd_currency", "id",
                    new QFilter("number", "=", e.getString("number")).toArray());
            if (existing != null) {
                // Records the old-to-existing key pair in the shared exchanger and puts the
                // existing id on the record.
                pkExchanger.put(entityName, oldPk.toString(), existing.getString("id"));
                e.set(pkProperty, existing.get("id"));
                existingPks.add(existing.get("id"));
            } else {
                // With no match, the exchanger supplies the new key; the locator identifies this
                // record in any error.
                e.set(pkProperty, pkExchanger.getNewPK(new RecordLocator(entityName, pkProperty.getName(), oldPk),
                        Optional.of(entityName), oldPk.toString(), true));
            }
        });
    }

    @Override
    public void saveData() {
        // Compares the keys already replaced by updatePk, so reused currencies are not saved
        // again.
        billOrEntries.removeIf(x -> existingPks.contains(x.getValue().getPkValue()));
        super.saveData();
    }
}
