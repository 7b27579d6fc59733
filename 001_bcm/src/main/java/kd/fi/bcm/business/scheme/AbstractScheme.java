package kd.fi.bcm.business.scheme;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * A scheme of a model (carry-forward, rate conversion, report data selection, ...): its number, name and
 * sequence, and its details per dimension, whose key and value types each kind of scheme fixes.
 */
public abstract class AbstractScheme implements Serializable {

    private static final long serialVersionUID = 1L;
    private long model;
    private String number;
    private String name;
    private boolean isSys;
    private String schemeType;
    private int seq;
    @SuppressWarnings("rawtypes")
    protected Map schemeDetails = new HashMap<>();

    protected AbstractScheme(long model, String number, String name, boolean isSys, String schemeType) {
        this.model = model;
        this.number = number;
        this.name = name;
        this.isSys = isSys;
        this.schemeType = schemeType;
    }

    /** Fills the details from the stored detail rows. */
    protected abstract void initSchemeDetails(DynamicObjectCollection schemedetailDys);

    /** The scheme as an object of its entity. */
    public abstract DynamicObject toDy(SchemeContext schemeContext);

    @SuppressWarnings("unchecked")
    public <K, V> Map<K, V> getSchemeDetails() {
        return schemeDetails;
    }

    public void setSchemeDetails(Map<?, ?> schemeDetails) {
        this.schemeDetails = schemeDetails;
    }

    /** The id held in a reference field, whether stored as an object or as an id. */
    protected long transformDimid(DynamicObject dy, String field) {
        Object v = dy.get(field);
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getLong("id");
        }
        return v == null || v.toString().isEmpty() ? 0L : Long.parseLong(v.toString());
    }

    public long getModel() {
        return model;
    }

    public void setModel(long model) {
        this.model = model;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public boolean isSys() {
        return isSys;
    }

    public String getSchemeType() {
        return schemeType;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}
