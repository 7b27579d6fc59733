/*
 * Loads the scenario members of one model whose numbers are in the list and collects, for each
 * scenario number, the ids of the rows referenced by its sceneperiod entry, in entry order.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The periods a scenario allows (its sceneperiod entry).
 */
public class ScenePeriodServiceHelper {

    /** Scenario number -> ids of its periods, for the scenarios of the model. */
    public static Map<String, List<Long>> getScenePeriodByModel(Long modelId, List<String> sceneNumbers) {
        Map<String, List<Long>> result = new HashMap<>();
        QFilter filter = new QFilter("model", "=", modelId).and("number", "in", sceneNumbers);
        for (DynamicObject scene : BusinessDataServiceHelper.load("bcm_scenemembertree", "number,sceneperiod", filter.toArray())) {
            List<Long> ids = new ArrayList<>();
            for (DynamicObject p : scene.getDynamicObjectCollection("sceneperiod")) {
                // Each entry row points to its period through the base data reference fbasedataid,
                // so the id is read from that referenced object.
                ids.add(p.getDynamicObject("fbasedataid").getLong("id"));
            }
            result.put(scene.getString("number"), ids);
        }
        return result;
    }
}
