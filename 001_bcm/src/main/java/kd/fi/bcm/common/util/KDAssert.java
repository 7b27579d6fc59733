package kd.fi.bcm.common.util;

import java.util.function.Supplier;

/** Throws the supplied exception when a condition does not hold. */
public class KDAssert {

    public static void assertTrue(boolean condition, Supplier<? extends RuntimeException> exception) {
        if (!condition) {
            throw exception.get();
        }
    }

    public static void assertFalse(boolean condition, Supplier<? extends RuntimeException> exception) {
        assertTrue(!condition, exception);
    }
}
