package kd.fi.bcm.formplugin.impexport;

import java.util.LinkedHashMap;
import java.util.Map;

/** One imported bill or row: its plain fields and its base data references, by field key. */
public abstract class AbstractImpModel {
    protected final Map<String, Object> singleFields = new LinkedHashMap<>(16);
    protected final Map<String, ImpBaseDataModel> basedatas = new LinkedHashMap<>(16);

    public Map<String, Object> getSingleFields() {
        return singleFields;
    }

    public void putSingeFields(String key, Object value) {
        singleFields.put(key, value);
    }

    public Map<String, ImpBaseDataModel> getBasedatas() {
        return basedatas;
    }

    public void putBaseDatas(String key, ImpBaseDataModel value) {
        basedatas.put(key, value);
    }
}
