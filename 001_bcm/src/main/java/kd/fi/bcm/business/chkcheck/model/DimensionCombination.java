package kd.fi.bcm.business.chkcheck.model;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Members of a model's dimensions (dimension number -> member number), written in the model's dimension
 * order.
 */
public class DimensionCombination extends LinkedHashMap<String, String> {

    private static final long serialVersionUID = 1L;
    private final long modelId;

    public DimensionCombination(long modelId) {
        this.modelId = modelId;
    }

    /** "Dim1:member1|Dim2:member2", in the model's dimension order; dimensions not in the model follow. */
    public String getDimensionCombineStr() {
        Map<String, String> ordered = new LinkedHashMap<>();
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number",
                new QFilter[]{new QFilter("model", "=", modelId)}, "dseq")) {
            String number = dim.getString("number");
            if (containsKey(number)) {
                ordered.put(number, get(number));
            }
        }
        forEach(ordered::putIfAbsent);
        StringBuilder sb = new StringBuilder();
        ordered.forEach((dim, member) -> sb.append(sb.length() == 0 ? "" : "|").append(dim).append(':').append(member));
        return sb.toString();
    }
}
