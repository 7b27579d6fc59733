package kd.fi.bcm.formplugin.dataquery;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * The cube query result page (bcm_query_result) that OlapQueryDataPlugin opens in its result container: it reads
 * the cube of the model it is handed ("model", the model number) for the dimensions in "dimensionKey", each
 * limited to the members picked for it (the "number=name" params; none picked: every member), and lists one
 * entry row a cell: the member of each dimension and the amount. The column names, which are also the rows'
 * property keys, are cached under "colNames" for the query page's export.
 */
public class SqlQueryResultPlugin extends AbstractBaseFormPlugin {

    private static final String ENTRY = "entryentity";

    @SuppressWarnings("unchecked")
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        List<String> dims = (List<String>) params.get("dimensionKey");
        SQLBuilder sql = new SQLBuilder((String) params.get("model"));
        sql.addSelectField(dims.toArray(new String[0]));
        String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
        sql.addMeasures(measure);
        sql.setExcludeDynaData(Boolean.TRUE.equals(params.get("excludeDynaData")));
        for (Map.Entry<String, Object> param : params.entrySet()) {
            String dim = param.getKey().split("=")[0];
            if (param.getKey().contains("=") && dims.contains(dim) && !((List<Object>) param.getValue()).isEmpty()) {
                sql.addFilter(dim, ((List<Object>) param.getValue()).stream().map(String::valueOf).toArray(String[]::new));
            }
        }
        List<String> colNames = new ArrayList<>(dims);
        colNames.add(measure);
        MDResultSet rs = OlapServiceHelper.queryData(sql);
        TableValueSetter values = new TableValueSetter(new String[0]);
        int row = 0;
        while (rs.next()) {
            for (String col : colNames) {
                Object v = rs.getOriginalValue(col);
                values.set(col, v == null ? null : String.valueOf(v), row);
            }
            row++;
        }
        getModel().deleteEntryData(ENTRY);
        if (row > 0) {
            ((AbstractFormDataModel) getModel()).batchCreateNewEntryRow(ENTRY, values);
        }
        getPageCache().put("colNames", ObjectSerialUtil.toByteSerialized(colNames));
    }
}
