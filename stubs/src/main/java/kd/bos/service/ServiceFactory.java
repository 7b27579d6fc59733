// Stand-in for the platform's service locator: the stand-in's services by interface or by name.
package kd.bos.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.host.CodeRules;
import kd.bos.host.AppLogs;
import kd.bos.log.api.ILogService;

public final class ServiceFactory {
    private static final Map<String, Object> SERVICES = new HashMap<>();

    static {
        // Only these two services exist, keyed by simple interface name; the platform has many
        // more.
        SERVICES.put(ICodeRuleService.class.getSimpleName(), CodeRules.INSTANCE);
        SERVICES.put(ILogService.class.getSimpleName(), AppLogs.INSTANCE);
    }

    private ServiceFactory() {
    }

    public static Object getService(String name) {
        Object service = SERVICES.get(name);
        if (service == null) {
            throw new IllegalArgumentException("no such service: " + name);
        }
        return service;
    }

    public static <T> T getService(Class<T> type) {
        return type.cast(getService(type.getSimpleName()));
    }
}
