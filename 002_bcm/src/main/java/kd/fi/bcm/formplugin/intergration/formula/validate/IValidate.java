package kd.fi.bcm.formplugin.intergration.formula.validate;

import java.io.Serializable;

/** Checks the value given for a formula parameter; returns the message of the fault, or null when it is fine. */
public interface IValidate<T> extends Serializable {

    String validate(FTicket<T> ticket, T value);

    @SuppressWarnings("unchecked")
    static <T> IValidate<T> build(Class<? extends IValidate> clazz) {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(clazz.getName(), e);
        }
    }
}
