package kd.fi.bcm.business.formula.model;

import kd.fi.bcm.business.formula.param.ParamList;

/**
 * A function call found in an expression: its name, parameters and, once calculated, its value or exception.
 */
public interface IFormula {

    String getName();

    ParamList getParamList();

    Object getValue();

    void setValue(Object value);

    Exception getException();

    void setException(Exception e);

    void setExceptionMsg(String msg);

    boolean hasException();

    /** The variable the function stands as in the parsed expression. */
    String getUUID();

    void setUUID(String uuid);

    boolean isExcelSupport();

    /** Takes the value a calculator read for the function. */
    void fillBack(Object value);
}
