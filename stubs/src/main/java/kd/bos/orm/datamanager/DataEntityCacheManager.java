// Stand-in for the platform's DataEntityCacheManager: the store keeps no entity cache apart from its data; see HOST.md "Data".
package kd.bos.orm.datamanager;

public class DataEntityCacheManager {
    private final String name;

    public DataEntityCacheManager(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Nothing is cached apart from the stored data, so there is nothing to drop. */
    public void removeByPrimaryKey(Object... pks) {
    }
}
