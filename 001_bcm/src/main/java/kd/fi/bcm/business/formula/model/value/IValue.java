package kd.fi.bcm.business.formula.model.value;

/**
 * A value a variable of an expression resolves to.
 */
public interface IValue {

    Object ofValue();

    boolean isNotExist();

    boolean isNumber();

    boolean isNull();

    boolean isExcepton();
}
