/*
 * Turns each collected value into a new record of the entity named by the "middlelib" custom
 * param, buffering records across all groups and saving them in one batch. beforeOutput empties
 * the buffer, handleGroupResult fills it group by group, and doOutput saves it and reports the
 * record count.
 */
package kd.fi.bcm.business.integrationnew.output;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedTargetItem;
import kd.fi.bcm.business.integrationnew.model.value.IValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;

/**
 * Writes the collected values as rows of the scheme's middle library (custom param "middlelib"):
 * one row per value with the run's organisation, year, period and currency and the target members
 * of its mapped row, by lower-cased dimension number.
 */
public class MiddleLibOutPut extends AbstractOutput {

    private final List<DynamicObject> rows = new ArrayList<>(64);

    public MiddleLibOutPut(IIntegrateContext ctx) {
        super(ctx);
    }

    @Override
    protected void beforeOutput() {
        // Clearing here keeps records from an earlier output call on the same instance from being
        // saved a second time.
        rows.clear();
    }

    @Override
    protected void handleGroupResult(MappedGroup group, Map<MappedRow, ValueList> resultSet) {
        String entity = (String) _ctx.getCustomParam("middlelib");
        group.forEach(row -> {
            ValueList values = resultSet.get(row);
            // A row with no collected values adds nothing, and with no entity configured no record
            // is built for any row.
            if (values == null || entity == null) {
                return;
            }
            for (IValueItem item : values.getValueList()) {
                DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entity);
                dy.set("org", _ctx.getOrg().p2);
                dy.set("year", _ctx.getFy().p2);
                dy.set("period", _ctx.getPeriod().p2);
                dy.set("currency", _ctx.getCurrency().p2);
                for (MappedTargetItem target : row.getTargMapped().values()) {
                    // Each target dimension becomes a field named by its lower-cased number, e.g.
                    // dimension Account fills field account; the ENGLISH locale keeps the
                    // lower-casing independent of the default locale.
                    dy.set(target.getMappedDim().getNumber().toLowerCase(java.util.Locale.ENGLISH), target.getNumber());
                }
                dy.set("value", item.getValue());
                rows.add(dy);
            }
        });
    }

    @Override
    protected void doOutput() {
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
        // Reports how many records were buffered, which is zero when nothing was collected.
        _ctx.putCustomParam("InsertOlapCount", rows.size());
    }
}
