/*
 * Lists the investment elimination template entities for export. It also adds the investment sheet
 * account layout rows that point at this model's extended dimension structure records.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.output;

import java.util.Arrays;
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

@TransferComponent(entityNumber = "bcm_invelimtemplate")
public class InvelimtemplateOutComponent extends AbstractModelOutComponent{

    public InvelimtemplateOutComponent(TransferContext context) {
        super(context);
    }

    @Override
    public List<String> listRelativeMainEntityNames() {
        return Arrays.asList("bcm_invelimtemplate", "bcm_papertemplate", "bcm_papertemplatecatalog", "bcm_adjsetting",
                "bcm_templateassignrecord", "bcm_invsheetacclayout", "bcm_invsheetttplentrys");
    }

    @Override
    protected Map<EntityName, Set<Object>> fillExtraEntityPks(Set<Object> filterPks, Map<EntityName, Set<Object>> basicEntityPks) {
        Map<EntityName, Set<Object>> result = new HashMap<>(8);
        // Every bcm_structofextend record of the model is taken, not only the ones used by the
        // exported templates.
        QFilter qf = new QFilter("model.id", "=", context.getModelId());
        DynamicObjectCollection extMemIds = QueryServiceHelper.query("bcm_structofextend", "id", qf.toArray());
        Set<Object> ids = extMemIds.stream().map(x -> x.get("id")).collect(Collectors.toSet());
        // This extra set picks up only the layout rows whose extdimid is one of those structure
        // ids.
        result.put(new EntityName("bcm_invsheetacclayout"), quickLoadAllPks("bcm_invsheetacclayout", "extdimid", ids));
        return result;
    }
}
