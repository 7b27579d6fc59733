package kd.fi.bcm.formplugin.report;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Copies the export settings from one object to another: each public getter (getX()/isX()) of the source whose
 * value the target's public setX(..) accepts is called and its value set on the target. The source is the export
 * page, or, between two services, the first; two services also share the source's file name -> url map, which the
 * per-file services fill and the zip reads.
 */
public class ExportServiceConstructor {

    private ExportServiceConstructor() {
    }

    /**
     * Copies a's settings to b; an export page handed second (ReportMultiExportPlugin: buildService(service, this))
     * is the source and the service the target.
     */
    public static void buildService(Object a, Object b) {
        Object source = b instanceof ReportMultiExportService ? a : b;
        Object target = source == a ? b : a;
        for (Method getter : source.getClass().getMethods()) {
            if (getter.getParameterCount() != 0 || getter.getDeclaringClass() == Object.class) {
                continue;
            }
            String name = getter.getName();
            String property;
            if (name.startsWith("get") && name.length() > 3) {
                property = name.substring(3);
            } else if (name.startsWith("is") && name.length() > 2) {
                property = name.substring(2);
            } else {
                continue;
            }
            Method setter = findSetter(target.getClass(), "set" + property, getter.getReturnType());
            if (setter == null) {
                continue;
            }
            try {
                Object value = getter.invoke(source);
                if (value == null && setter.getParameterTypes()[0].isPrimitive()) {
                    continue;
                }
                setter.invoke(target, value);
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new IllegalStateException("copy of export setting " + property + " failed", e);
            }
        }
        if (source instanceof ReportMultiExportService && target instanceof ReportMultiExportService) {
            // the target fills the source's map of written files (it has no getter or setter to copy)
            ((ReportMultiExportService) target).fileNm2UrlMap = ((ReportMultiExportService) source).fileNm2UrlMap;
        }
    }

    private static Method findSetter(Class<?> type, String name, Class<?> valueType) {
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == 1 && accepts(m.getParameterTypes()[0], valueType)) {
                return m;
            }
        }
        return null;
    }

    private static boolean accepts(Class<?> param, Class<?> value) {
        if (param.isAssignableFrom(value)) {
            return true;
        }
        return box(param) == box(value);
    }

    private static Class<?> box(Class<?> c) {
        if (!c.isPrimitive()) {
            return c;
        }
        if (c == boolean.class) return Boolean.class;
        if (c == int.class) return Integer.class;
        if (c == long.class) return Long.class;
        if (c == double.class) return Double.class;
        if (c == float.class) return Float.class;
        if (c == short.class) return Short.class;
        if (c == byte.class) return Byte.class;
        if (c == char.class) return Character.class;
        return Void.class;
    }
}
