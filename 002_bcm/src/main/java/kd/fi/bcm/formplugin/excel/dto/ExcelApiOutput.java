/*
 * Wraps an Excel-side call result as a success flag, a message and any data object, with
 * constructors for the common shapes.
 */
package kd.fi.bcm.formplugin.excel.dto;

/**
 * Excel 接口返回：是否成功、提示及数据
 */
public class ExcelApiOutput {
    private boolean success;
    private String message;
    private Object data;

    /**
     * Leaves success false, and message and data null.
     */
    public ExcelApiOutput() {
    }

    public ExcelApiOutput(boolean success) {
        this.success = success;
    }

    public ExcelApiOutput(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    /**
     * Java picks this constructor for a boxed Boolean, because the boolean one needs unboxing: new
     * ExcelApiOutput(Boolean.FALSE) gives success true with data FALSE.
     */
    public ExcelApiOutput(Object data) {
        this.success = true;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
