package kd.fi.bcm.business.export.strategy.helper;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The peer-member columns of an account export for one model: each of the model's dimensions (by short
 * number) has the column "dm_" + short number; the columns of dimensions the model lacks are hidden.
 */
public class DimShortNumAndFieldMap {

    private final Map<String, String> modelColumns = new LinkedHashMap<>();

    public DimShortNumAndFieldMap(Long modelId) {
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "shortnumber",
                new QFilter[]{new QFilter("model", "=", modelId)}, "dseq")) {
            String shortNumber = dim.getString("shortnumber");
            if (shortNumber != null && !shortNumber.isEmpty()) {
                modelColumns.put(shortNumber, toField(shortNumber));
            }
        }
    }

    static String toField(String shortNumber) {
        return "dm_" + shortNumber.toLowerCase(Locale.ENGLISH);
    }

    /** The column of the dimension of that short number, or null when the model has no such dimension. */
    public String getColFieldByDimShortNumber(String shortNumber) {
        return modelColumns.get(shortNumber);
    }

    /** Short number -> column, of the template's peer columns whose dimension the model lacks. */
    public Map<String, String> getShouldHiddenDimShortNumAndFieldMap() {
        Map<String, String> hidden = new LinkedHashMap<>(UserDefinedDimShortNumAndFieldMapCache.get());
        modelColumns.keySet().forEach(hidden::remove);
        return hidden;
    }
}
