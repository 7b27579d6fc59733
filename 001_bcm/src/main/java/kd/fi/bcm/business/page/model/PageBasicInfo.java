package kd.fi.bcm.business.page.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A part of a dynamic page (page, area or element): its key (sign), caption and the properties the
 * form metadata of the control takes.
 */
public abstract class PageBasicInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String sign;
    private String name;
    protected final Map<String, Object> props = new LinkedHashMap<>();

    protected PageBasicInfo(String sign, String name) {
        this.sign = sign;
        this.name = name;
    }

    public String getSign() {
        return sign;
    }

    public String getName() {
        return name;
    }

    /** A new caption (a label shows it as its text). */
    public void setName(String name) {
        this.name = name;
    }

    /** The control metadata of this part: key, caption and properties. */
    public Map<String, Object> toMetadata() {
        Map<String, Object> meta = new LinkedHashMap<>(props);
        meta.put("id", sign);
        meta.put("key", sign);
        meta.put("name", name);
        return meta;
    }
}
