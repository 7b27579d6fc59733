package kd.fi.bcm.business.report.cache;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

/**
 * A page cache for code that runs without a form page (no plug-in): a plain map.
 */
public class NoPluginCache implements IPageCache {

    private final Map<String, String> values = new HashMap<>();

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void put(Map<String, String> values) {
        this.values.putAll(values);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public Map<String, String> getAll() {
        return values;
    }
}
