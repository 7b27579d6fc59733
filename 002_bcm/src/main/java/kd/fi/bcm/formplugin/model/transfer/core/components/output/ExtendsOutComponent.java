/*
 * Gathers the extended model definitions of one model, and their data, for export. Field and
 * dimension definitions are linked to extended models by extmodelid. The extend data tables are
 * linked by the model's shownumber rather than its id, so that number is read first.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.output;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.model.transfer.core.AbstractModelOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

@TransferComponent(entityNumber = "bcm_extendsmodel")
public class ExtendsOutComponent extends AbstractModelOutComponent{

    /**
     * Entity numbers of the two extend data tables.
     */
    protected static final List<String> bigEntity = Arrays.asList("bcm_extenddata","bcm_extenddata_bus");

    public ExtendsOutComponent(TransferContext context) {
        super(context);
    }

    @Override
    public List<String> listRelativeMainEntityNames() {
        return Arrays.asList("bcm_extendsmodel", "bcm_extmodelfield", "bcm_extmodeldim",
                "bcm_extmodelref", "bcm_extenddata", "bcm_extenddata_bus","bcm_extmodelref");
    }

    @Override
    protected Map<EntityName, Set<Object>> fillExtraEntityPks(Set<Object> filterPks,
                                                              Map<EntityName, Set<Object>> basicEntityPks) {
        Map<EntityName, Set<Object>> result = new HashMap<>(8);
        QFilter qf = new QFilter("model", "=", context.getModelId());
        // Ids of the extended models owned by this model; they key the field and dimension lookups
        // below.
        DynamicObjectCollection modelIds = QueryServiceHelper.query("bcm_extendsmodel", "id", qf.toArray());
        Set<Object> extmodelids = modelIds.stream().map(x -> x.get("id")).collect(Collectors.toSet());

        result.put(new EntityName("bcm_extmodelfield"), quickLoadAllPks("bcm_extmodelfield", "extmodelid", extmodelids));
        result.put(new EntityName("bcm_extmodeldim"), quickLoadAllPks("bcm_extmodeldim", "extmodelid", extmodelids));

        QFilter qFilter = new QFilter("id","=", context.getModelId());
        // The data tables store the model's shownumber in modelnumber, so the id from the context
        // is turned into that number first.
        String number = QueryServiceHelper.queryOne("bcm_model", "shownumber", qFilter.toArray()).getString("shownumber");
        // Both data tables are matched on the same single model number.
        result.put(new EntityName("bcm_extenddata"), quickLoadAllPks("bcm_extenddata", "modelnumber", Collections.singleton(number)));
        result.put(new EntityName("bcm_extenddata_bus"), quickLoadAllPks("bcm_extenddata_bus", "modelnumber", Collections.singleton(number)));
        return result;
    }
}
