// Stand-in for the platform's EntityMetadataCache: entity types, one per entity number, from the store; see HOST.md "Data".
package kd.bos.entity;

import kd.bos.host.Store;

public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entity) {
        return Store.type(entity);
    }

    /** The entity type limited to the named properties: here the whole type, which carries them. */
    public static MainEntityType getSubDataEntityType(String entity, java.util.Collection<String> properties) {
        return Store.type(entity);
    }
}
