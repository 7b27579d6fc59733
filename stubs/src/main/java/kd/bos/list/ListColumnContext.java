// Stand-in for the platform's ListColumnContext: what a list column knows of its list.
package kd.bos.list;

import kd.bos.entity.MainEntityType;

public class ListColumnContext {
    private final MainEntityType entityType;
    private final boolean lookUp;

    public ListColumnContext(MainEntityType entityType, boolean lookUp) {
        this.entityType = entityType;
        this.lookUp = lookUp;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public boolean isLookUp() {
        return lookUp;
    }
}
