package kd.fi.bcm.formplugin.computing;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Business rule side effects on the model's merge control status.
 */
public class BizRuleHelper {

    /**
     * A changed rule set makes the model's calculated organisations (calculatestatus "C") wait for
     * calculation again ("B"); rows whose flow is already committed (flowstatus "C") keep their state.
     */
    public static void updateCalculateStatus(String modelId) {
        if (modelId == null || modelId.isEmpty()) {
            return;
        }
        QFilter qf = new QFilter("model", "=", Long.valueOf(modelId)).and(new QFilter("calculatestatus", "=", "C"));
        DynamicObject[] rows = BusinessDataServiceHelper.load("bcm_mergecontrolstatus", "id,calculatestatus,flowstatus", qf.toArray());
        List<DynamicObject> changed = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            if (!"C".equals(row.getString("flowstatus"))) {
                row.set("calculatestatus", "B");
                changed.add(row);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.update(changed.toArray(new DynamicObject[0]));
        }
    }
}
