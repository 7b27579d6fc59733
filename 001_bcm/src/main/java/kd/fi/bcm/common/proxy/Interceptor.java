/*
 * Wraps a target so that an ITransationHandle hears of each call before it and after it.
 * afterTransation runs only when the call returns normally, because a throw from the target skips
 * it. For a plug-in proxy, only the closed and confirmed callbacks are observed, and they run on
 * the superclass rather than on the target.
 */
package kd.fi.bcm.common.proxy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.FormViewPluginProxy;

/**
 * Makes a proxy that calls the handle before and after each call. A view's plug-in proxy becomes a
 * new plug-in proxy of its own (with no plug-ins yet) whose event methods are wrapped; any other
 * object is proxied through the interfaces it implements, each call going to the object.
 */
public class Interceptor {
    private final Object target;
    private final ITransationHandle handle;

    public Interceptor(Object target, ITransationHandle handle) {
        this.target = target;
        this.handle = handle;
    }

    /**
     * Resolves the public FormViewPluginProxy method to hand to the handle; the lookup runs again
     * on every event, and a missing name or signature becomes an IllegalStateException.
     */
    private static Method method(String name, Class<?>... types) {
        try {
            return FormViewPluginProxy.class.getMethod(name, types);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    public Object createProxy() {
        if (target instanceof FormViewPluginProxy) {
            return new FormViewPluginProxy() {
                @Override
                public void fireClosedCallBack(CloseCallBack callBack, ClosedCallBackEvent e) {
                    Method m = method("fireClosedCallBack", CloseCallBack.class, ClosedCallBackEvent.class);
                    Object[] args = {callBack, e};
                    handle.beforeTransation(m, args);
                    super.fireClosedCallBack(callBack, e);
                    handle.afterTransation(m, args);
                }

                @Override
                public void fireConfirmedCallBack(ConfirmCallBackListener listener, MessageBoxClosedEvent e) {
                    Method m = method("fireConfirmedCallBack", ConfirmCallBackListener.class, MessageBoxClosedEvent.class);
                    Object[] args = {listener, e};
                    handle.beforeTransation(m, args);
                    super.fireConfirmedCallBack(listener, e);
                    handle.afterTransation(m, args);
                }
            };
        }
        // getInterfaces lists only the interfaces the target's own class declares, not those of
        // its superclasses. A class with none yields a proxy with only Object's methods, and their
        // equals, hashCode and toString also pass through the handle.
        Class<?>[] interfaces = target.getClass().getInterfaces();
        // For a method with no arguments, args is null, and the handle receives that null.
        return Proxy.newProxyInstance(target.getClass().getClassLoader(), interfaces, (proxy, m, args) -> {
            handle.beforeTransation(m, args);
            try {
                Object result = m.invoke(target, args);
                handle.afterTransation(m, args);
                return result;
            } catch (InvocationTargetException e) {
                // Rethrows what the target threw instead of the reflection wrapper, so callers see
                // the same exception as a direct call; afterTransation is not run.
                throw e.getCause();
            }
        });
    }
}
