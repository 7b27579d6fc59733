/*
 * Set arithmetic on ids.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.HashSet;
import java.util.Set;

/**
 * Operations on sets of ids.
 */
public class MusterServiceHelper {

    public static Set<Long> intersectionLong(Set<Long> a, Set<Long> b) {
        // Works on a copy of a, so neither input changes: {1,2,3} and {2,3,4} give {2,3}.
        Set<Long> result = new HashSet<>(a);
        result.retainAll(b);
        return result;
    }
}
