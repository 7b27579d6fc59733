/*
 * Resolves a class by name and searches it, then its superclasses, for a declared method whose
 * name, argument count and argument types fit. It makes that method accessible, so non-public
 * methods work too, and calls it. A static method runs without an instance; otherwise a new
 * instance is made through the no-argument constructor. Failures come back as unchecked
 * exceptions.
 */
package kd.fi.bcm.common.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/** Calls a method named by its class and name. */
public class InvokeUtils {

    public static Object invokeStaticMethod(String className, String methodName, Object[] args) {
        return invoke(className, methodName, args, true);
    }

    /** Calls the method on the class (static) or on a new instance of it. */
    public static Object invoke(String className, String methodName, Object[] args, boolean staticOnly) {
        try {
            Class<?> clazz = Class.forName(className);
            Method method = findMethod(clazz, methodName, args);
            Object target = Modifier.isStatic(method.getModifiers()) || staticOnly ? null : clazz.getDeclaredConstructor().newInstance();
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // A runtime exception thrown by the called method is rethrown unchanged; a checked
            // exception or an error is wrapped in IllegalStateException.
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Method findMethod(Class<?> clazz, String name, Object[] args) throws NoSuchMethodException {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // The first fitting method in declaration order wins, with no ranking between
                // overloads.
                if (m.getName().equals(name) && m.getParameterCount() == args.length && accepts(m.getParameterTypes(), args)) {
                    return m;
                }
            }
        }
        throw new NoSuchMethodException(clazz.getName() + "." + name);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            // A null argument fits any parameter type; primitive parameters are compared through
            // their wrapper, since arguments arrive boxed.
            if (args[i] != null && !wrap(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> wrap(Class<?> t) {
        if (!t.isPrimitive()) {
            return t;
        }
        if (t == long.class) {
            return Long.class;
        }
        if (t == int.class) {
            return Integer.class;
        }
        if (t == boolean.class) {
            return Boolean.class;
        }
        if (t == double.class) {
            return Double.class;
        }
        if (t == char.class) {
            return Character.class;
        }
        if (t == byte.class) {
            return Byte.class;
        }
        if (t == short.class) {
            return Short.class;
        }
        // float is the only primitive parameter type left at this point.
        return Float.class;
    }
}
