// Stand-in for the platform's answer which dimension objects (e.g. models) a user has a permission on.
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class HasPermDimObjResult {
    private final boolean allDimObjPerm;
    private final List<Long> hasPermDimObjs;

    public HasPermDimObjResult(boolean allDimObjPerm, Collection<Long> hasPermDimObjs) {
        this.allDimObjPerm = allDimObjPerm;
        this.hasPermDimObjs = new ArrayList<>(hasPermDimObjs);
    }

    public boolean hasAllDimObjPerm() {
        return allDimObjPerm;
    }

    public List<Long> getHasPermDimObjs() {
        return hasPermDimObjs;
    }
}
