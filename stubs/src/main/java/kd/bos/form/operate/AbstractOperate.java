// Stand-in for the platform's AbstractOperate: an operation of a form (its key and type, the view it runs on).
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;

public abstract class AbstractOperate {
    private String operateKey;
    private String operateType;
    private IFormView view;
    private final Map<String, Object> parameter = new HashMap<>();

    /** The operation's parameters. */
    public Map<String, Object> getParameter() {
        return parameter;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}
