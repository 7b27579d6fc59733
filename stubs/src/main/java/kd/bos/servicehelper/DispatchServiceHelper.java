// Stand-in for the platform's DispatchServiceHelper: calls a named service's method on the class that implements it in this process; see HOST.md "Services".
package kd.bos.servicehelper;

import java.lang.reflect.Method;

/**
 * The service is found by class name in this same process, using reflection. The first public
 * method with the given name and argument count runs on a fresh instance. The platform, by
 * contrast, dispatches the call to the named app's service.
 */
public final class DispatchServiceHelper {
    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        return invoke(new String[] {"kd." + cloudId + "." + appId + ".servicehelper." + serviceName + "Impl",
            "kd." + cloudId + "." + appId + ".mservice." + serviceName + "Impl",
            "kd." + cloudId + "." + appId + ".service." + serviceName + "Impl"}, serviceName, methodName, params);
    }

    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... params) {
        return invoke(new String[] {"kd.bos." + appId + ".service." + serviceName + "Impl"}, serviceName, methodName, params);
    }

    public static Object invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object... params) {
        return invoke(new String[] {"kd.bos.service." + serviceName + "Impl"}, serviceName, methodName, params);
    }

    /** The service runs where a class of the conventional name is present; otherwise it is not in this process. */
    private static Object invoke(String[] classNames, String serviceName, String methodName, Object[] params) {
        for (String className : classNames) {
            Class<?> type;
            try {
                type = Class.forName(className);
            } catch (ClassNotFoundException e) {
                continue;
            }
            try {
                Object service = type.getDeclaredConstructor().newInstance();
                for (Method m : type.getMethods()) {
                    if (m.getName().equals(methodName) && m.getParameterCount() == (params == null ? 0 : params.length)) {
                        return m.invoke(service, params);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(serviceName + "." + methodName + " failed", e);
            }
        }
        throw new IllegalStateException("service " + serviceName + " is not deployed in this process");
    }
}
