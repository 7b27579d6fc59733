/*
 * Supplies the rows for exporting data permission records, always limited to the model given in
 * outputParams.
 */
package kd.fi.bcm.business.disclosure.perm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.export.strategy.AbstractQueryExport;

/**
 * Exports the data permissions (bcm_auth_info) of a disclosure model, or the selected ones (idList).
 */
public class FIDMAuthExportStrategy extends AbstractQueryExport {

    @Override
    protected DynamicObject[] queryRows(String extendData, Map<String, Object> outputParams) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("fidmmodel", "=", outputParams.get("modelId")));
        Object ids = outputParams.get("idList");
        // A missing idList, one that is not a Collection, or an empty one exports every permission
        // of the model; otherwise only the listed ids within the model.
        if (ids instanceof Collection && !((Collection<?>) ids).isEmpty()) {
            filters.add(new QFilter("id", "in", ids));
        }
        return BusinessDataServiceHelper.load("bcm_auth_info", "id,fidmmodel,authclass,users,usertype,data_auth", filters.toArray(new QFilter[0]));
    }
}
