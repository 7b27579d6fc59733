// Stand-in for the platform's orm Assert: argument checks; see HOST.md "Data".
package kd.bos.orm.util;

public final class Assert {
    private Assert() {
    }

    public static void noNullElements(Object[] array) {
        noNullElements(array, "the array must not contain null elements");
    }

    public static void noNullElements(Object[] array, String message) {
        if (array != null) {
            for (Object o : array) {
                if (o == null) {
                    throw new IllegalArgumentException(message);
                }
            }
        }
    }
}
