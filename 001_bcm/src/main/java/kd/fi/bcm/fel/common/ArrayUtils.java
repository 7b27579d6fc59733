/*
 * True for a null array as for one with no elements.
 */
package kd.fi.bcm.fel.common;

public class ArrayUtils {

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
