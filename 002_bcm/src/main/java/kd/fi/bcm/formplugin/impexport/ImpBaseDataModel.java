package kd.fi.bcm.formplugin.impexport;

import java.util.HashMap;
import java.util.Map;

/** A base data reference read from an import row: its entity, number, the id it resolves to and further properties. */
public class ImpBaseDataModel {
    private String dataEntityNumber;
    private long id;
    private final Map<String, Object> values = new HashMap<>(8);

    public String getDataEntityNumber() {
        return dataEntityNumber;
    }

    public void setDataEntityNumber(String dataEntityNumber) {
        this.dataEntityNumber = dataEntityNumber;
    }

    public String getNumber() {
        return (String) values.get("number");
    }

    public void setNumber(String number) {
        values.put("number", number);
    }

    /** The id found for the number; 0 while none is found. */
    public long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id == null ? 0L : id;
    }

    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    public Object get(String key) {
        return values.get(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }
}
