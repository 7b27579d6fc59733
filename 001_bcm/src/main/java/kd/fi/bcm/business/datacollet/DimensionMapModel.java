package kd.fi.bcm.business.datacollet;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.PresetConstant;

/**
 * The mapping of a model's dimensions to the other side's (ledger) dimensions for data collection
 * (bcm_dimensionmapnew: dimension, dimensionmap, isfloat): fixed mappings and those of float formulas.
 */
public class DimensionMapModel {

    /** Own dimension number -> other dimension number, of the fixed mappings. */
    private final Map<String, String> fixed = new LinkedHashMap<>();
    /** Own dimension number -> other dimension number, of the float mappings. */
    private final Map<String, String> floating = new LinkedHashMap<>();

    public DimensionMapModel(long modelId) {
        for (DynamicObject row : QueryServiceHelper.query("bcm_dimensionmapnew", "dimension.number,dimensionmap.number,isfloat",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            (row.getBoolean("isfloat") ? floating : fixed).put(row.getString("dimension.number"), row.getString("dimensionmap.number"));
        }
    }

    /**
     * The other side's members for the report's common members, as JSON {other dimension: member}, for
     * the fixed mappings of the dimensions the report has a member of.
     */
    public String getCommonDimen(Map<String, String> commonMembers) {
        JSONObject json = new JSONObject(new LinkedHashMap<>());
        if (commonMembers != null) {
            fixed.forEach((own, other) -> {
                if (commonMembers.containsKey(own)) {
                    json.put(other, commonMembers.get(own));
                }
            });
        }
        return json.isEmpty() ? null : json.toJSONString();
    }

    /** Whether the organisation is mapped to another dimension, so the ledger is not asked by organisation. */
    public boolean isReplaceOrg() {
        return fixed.containsKey(PresetConstant.ENTITY_DIM);
    }

    /** Other dimension number -> own dimension number, of the float mappings. */
    public Map<String, String> getDimMapKeyAsOther() {
        Map<String, String> map = new LinkedHashMap<>();
        floating.forEach((own, other) -> map.put(other, own));
        return map;
    }
}
