/*
 * Records the result of importing one bill: its row index, number, id, success flag, message and
 * the bill's data. toMap turns this record into one row of the import's answer.
 */
package kd.fi.bcm.formplugin.impexport;

import java.util.HashMap;
import java.util.Map;

/** The outcome of importing one bill: its row index, number, id, success and message, and the bill's data. */
public class BillResult {
    /**
     * Primitive fields read 0 or false until set, so a result that was never filled in looks like
     * a failure with id 0.
     */
    private int index;
    private String number;
    private long id;
    private boolean sucess;
    private String message;
    private Map<String, Object> data;

    public BillResult() {
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isSucess() {
        return sucess;
    }

    public void setSucess(boolean sucess) {
        this.sucess = sucess;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    /** The result as a row of the import's answer. */
    public Map<String, Object> toMap() {
        // Each call builds a new map, and the data map is put in by reference rather than copied.
        Map<String, Object> map = new HashMap<>(8);
        map.put("index", index);
        map.put("number", number);
        map.put("id", id);
        // The key is spelled "sucess" to match the field, so readers of the map must use that same
        // spelling.
        map.put("sucess", sucess);
        map.put("message", message);
        map.put("data", data);
        return map;
    }
}
