// Stand-in for the platform's DispatchServiceHelper: calls a named service of another application, if one is registered in this process, else the platform's own service of that name.
package kd.bos.web;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    private DispatchServiceHelper() {
    }

    /** Registers the object that answers for a service of an application. */
    public static void register(String appId, String serviceName, Object service) {
        SERVICES.put(appId + "/" + serviceName, service);
    }

    private static Object invoke(String appId, String serviceName, String methodName, Object... args) {
        Object service = SERVICES.get(appId + "/" + serviceName);
        if (service == null) {
            // the platform's own services, deployed in every application (kd.bos.service.<name>Impl)
            try {
                service = Class.forName("kd.bos.service." + serviceName + "Impl").getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                service = null;
            }
        }
        if (service == null) {
            throw new IllegalStateException("service " + serviceName + " of application " + appId + " is not deployed in this host");
        }
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(service, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(serviceName + "." + methodName, e);
                }
            }
        }
        throw new IllegalStateException("service " + serviceName + " has no method " + methodName + "/" + args.length);
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        return invoke(appId, serviceName, methodName, args);
    }

    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... args) {
        return invoke(appId, serviceName, methodName, args);
    }

    public static Object invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object... args) {
        return invoke(appId, serviceName, methodName, args);
    }
}
