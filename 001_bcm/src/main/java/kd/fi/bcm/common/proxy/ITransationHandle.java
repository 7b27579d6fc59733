package kd.fi.bcm.common.proxy;

import java.lang.reflect.Method;

/** Called around each call of a proxied object's methods. */
public interface ITransationHandle {

    void beforeTransation(Method method, Object[] args);

    void afterTransation(Method method, Object[] args);
}
