// Stand-in for the platform's EntityMetadata: an entity's design metadata (its number and fields).
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.entity.commonfield.Field;

public class EntityMetadata {
    private String key;
    private final List<Field<?>> items = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<Field<?>> getItems() {
        return items;
    }
}
