// Stand-in for the platform's ImportBillData: one bill read from an import file (its data and the rows it came from).
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {
    private final JSONObject data;
    private final int startIndex;
    private final int endIndex;
    private boolean sucess = true;
    private String message;
    private ImportEntityMapping entityMapping = new ImportEntityMapping();

    public ImportEntityMapping getEntityMapping() {
        return entityMapping;
    }

    public void setEntityMapping(ImportEntityMapping entityMapping) {
        this.entityMapping = entityMapping;
    }

    public ImportBillData(JSONObject data, int startIndex, int endIndex) {
        this.data = data;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public JSONObject getData() {
        return data;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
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
}
