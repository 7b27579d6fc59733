/*
 * Keeps one record as a key-to-value map. put adds columns, get looks them up and returns null
 * when a key is absent, and toString prints the map. The map constructor keeps the given map by
 * reference.
 */
package kd.fi.bcm.business.integrationnew.provider.standard2my;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.business.integrationnew.model.dataset.IRow;

public class StdMdRow implements IRow {

    private Map<String, Object> kvMap;

    public StdMdRow() {
        kvMap = new HashMap<>();
    }

    public StdMdRow(Map<String, Object> kvMap) {
        this.kvMap = kvMap;
    }

    public void put(String k, Object v){
        kvMap.put(k, v);
    }

    @Override
    public <T> T get(String mappedKey) {
        return (T) kvMap.get(mappedKey);
    }

    @Override
    public String toString() {
        return kvMap.toString();
    }
}
