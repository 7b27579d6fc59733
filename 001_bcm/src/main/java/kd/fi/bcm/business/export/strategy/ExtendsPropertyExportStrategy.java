package kd.fi.bcm.business.export.strategy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Exports the members of an extension dimension (the member entity given as extendData) of a model: those
 * under the chosen node (userDimId) or the selected ones (selectData).
 */
public class ExtendsPropertyExportStrategy extends AbstractQueryExport {

    @Override
    protected DynamicObject[] queryRows(String extendData, Map<String, Object> outputParams) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("model", "=", outputParams.get("modelId")));
        Object selected = outputParams.get("selectData");
        if (selected instanceof Collection && !((Collection<?>) selected).isEmpty()) {
            filters.add(new QFilter("id", "in", selected));
        } else if (outputParams.get("userDimId") != null) {
            Object node = outputParams.get("userDimId");
            filters.add(new QFilter("group", "=", Long.valueOf(node.toString())).or(new QFilter("parent", "=", Long.valueOf(node.toString()))));
        }
        return BusinessDataServiceHelper.load(extendData, "id,number,name,model,group,parent", filters.toArray(new QFilter[0]));
    }
}
