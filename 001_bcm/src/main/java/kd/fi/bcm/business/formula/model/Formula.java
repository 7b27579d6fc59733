/*
 * Holds one function call: its name, its parameters, a code set by the parser, and either the
 * computed value or an exception. Calculators write the value or the exception, and hasException
 * tells which happened.
 */
package kd.fi.bcm.business.formula.model;

import java.io.Serializable;

import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;

/**
 * Base of the function models: the name the expression used, the parameters and the result.
 */
public class Formula implements IFormula, Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String uuid;
    private ParamList paramList = new ParamList();
    private Object value;
    private Exception exception;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public ParamList getParamList() {
        return paramList;
    }

    public void setParamList(ParamList paramList) {
        this.paramList = paramList;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public Exception getException() {
        return exception;
    }

    @Override
    public void setException(Exception e) {
        this.exception = e;
    }

    @Override
    public void setExceptionMsg(String msg) {
        // A message alone is wrapped in an IllegalArgumentException, so callers read it through
        // getException like any other failure.
        this.exception = new IllegalArgumentException(msg);
    }

    @Override
    public boolean hasException() {
        return exception != null;
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    @Override
    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public boolean isExcelSupport() {
        return false;
    }

    @Override
    public void fillBack(Object value) {
        // Filling back a result is the same as setting the value.
        setValue(value);
    }

    /** The parameter at the index as text, "" when there is none. */
    public String getParam(int index) {
        // A parameter whose parsed value is null counts as absent, as does an index past the end.
        return index < paramList.size() && paramList.get(index).getParam() != null ? paramList.get(index).toString() : "";
    }

    @Override
    public String toString() {
        // Parameters print by their written text, joined by commas without spaces: the name ACCT
        // with texts a and "b" gives ACCT(a,"b"), and a null name prints as "" before the
        // parenthesis.
        StringBuilder sb = new StringBuilder(getName() == null ? "" : getName()).append('(');
        for (int i = 0; i < paramList.size(); i++) {
            ParamItem item = paramList.get(i);
            sb.append(i > 0 ? "," : "").append(item.getText());
        }
        return sb.append(')').toString();
    }
}
