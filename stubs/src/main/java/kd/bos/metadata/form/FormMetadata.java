// Stand-in for the platform's FormMetadata: a form's design metadata (its number and entity).
package kd.bos.metadata.form;

public class FormMetadata {
    private String key;
    private String entityId;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
}
