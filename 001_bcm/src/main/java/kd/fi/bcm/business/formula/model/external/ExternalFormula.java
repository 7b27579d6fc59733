package kd.fi.bcm.business.formula.model.external;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.param.ParamItem;

/**
 * A function registered from outside (an external formula service): its parameters go to the service as text.
 */
public class ExternalFormula extends Formula implements IFormatParam {

    private static final long serialVersionUID = 1L;

    private String logMsg;

    /** The parameters as text, in order. */
    @Override
    public List<Object> formatParam() {
        List<Object> params = new ArrayList<>(getParamList().size());
        for (ParamItem item : getParamList()) {
            params.add(item.toString());
        }
        return params;
    }


    public void setLogMsg(String logMsg) {
        this.logMsg = logMsg;
    }
}
