package kd.fi.bcm.business.util;

import kd.fi.bcm.common.OrgRelaProcessMembPool;

/**
 * Process members: which currency they hold and the member their data is stored on.
 */
public class ProcessUtils {

    /** "PC" for the processes of a merge node (parent currency), "EC" for the others. */
    public static String getCurrenyTag(String processNumber) {
        return OrgRelaProcessMembPool.isRelaProcess(processNumber) ? "PC" : "EC";
    }

    /** The stored process a process stands for: a "*_sum" style alias maps to its base, any other to itself. */
    public static String getRealProcess(String processNumber) {
        int at = processNumber.indexOf('_');
        return at > 0 ? processNumber.substring(0, at) : processNumber;
    }
}
