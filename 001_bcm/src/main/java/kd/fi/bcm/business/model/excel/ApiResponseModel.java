package kd.fi.bcm.business.model.excel;

/**
 * The answer of an API call: whether it succeeded and the data it gives back.
 */
public class ApiResponseModel {

    private boolean success = true;
    private String backData;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getBackData() {
        return backData;
    }

    public void setBackData(String backData) {
        this.backData = backData;
    }
}
