/*
 * Holds a tree member's id, number, name and parent id, fixed at construction, plus a property map
 * that callers fill and read by key.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * A member read from a member tree entity, with the extra properties a caller asked for.
 */
public class MemberTreeNode {

    private final long id;
    private final String number;
    private final String name;
    private final long parentId;
    /**
     * Extra properties; getProperty returns null for a key that was never put.
     */
    private final Map<String, Object> properties = new HashMap<>();

    public MemberTreeNode(long id, String number, String name, long parentId) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.parentId = parentId;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public long getParentId() {
        return parentId;
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    /**
     * Adds the map's entries and replaces values under keys already present; a null map changes
     * nothing.
     */
    public void putProperties(Map<String, Object> map) {
        if (map != null) {
            properties.putAll(map);
        }
    }
}
