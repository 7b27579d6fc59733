/*
 * Loads a model's dimensions once, in the constructor, and serves their id, name and sequence by
 * dimension number from memory. An unknown number throws an exception instead of returning a
 * default.
 */
package kd.fi.bcm.business.dimension.data;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The dimensions of a model by number (id, name, order), read once.
 */
public class DimensionMsgCache {

    private final Map<String, DynamicObject> dims = new HashMap<>();

    public DimensionMsgCache(Long modelId) {
        // If two rows share a number, the one read last is kept.
        for (DynamicObject d : QueryServiceHelper.query("bcm_dimension", "id,number,name,dseq", new QFilter("model", "=", modelId).toArray())) {
            dims.put(d.getString("number"), d);
        }
    }

    /**
     * Shared by the three getters, so each reports a missing dimension with the same exception and
     * its number.
     */
    private DynamicObject dim(String number) {
        DynamicObject d = dims.get(number);
        if (d == null) {
            throw new IllegalArgumentException("dimension not in the model: " + number);
        }
        return d;
    }

    public long getDimId(String number) {
        return dim(number).getLong("id");
    }

    public String getName(String number) {
        return dim(number).getString("name");
    }

    public int getSeq(String number) {
        return dim(number).getInt("dseq");
    }
}
