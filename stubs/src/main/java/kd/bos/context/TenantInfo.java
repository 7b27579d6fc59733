// Stand-in for the platform's tenant description: the tenant of the start's settings.
package kd.bos.context;

public class TenantInfo {
    private final String id;
    private final String name;

    public TenantInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
