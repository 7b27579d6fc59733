package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** Processes whose data is kept per parent-child pair of orgs (entity "parent_child"). */
public class OrgRelaProcessMembPool {
    private static final Set<String> POOL = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
            "CS", "CSTE", "EJE", "EJET", "EOE", "EIT", "EICA", "ECF", "EOther")));

    public static Set<String> getRelaProcessMembPool() {
        return POOL;
    }

    public static boolean isRelaProcess(String process) {
        return POOL.contains(process);
    }
}
