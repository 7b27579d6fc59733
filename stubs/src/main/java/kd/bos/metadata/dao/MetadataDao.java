// Stand-in for the platform's MetadataDao: form and entity metadata, from the host's form registry (ids are the numbers).
package kd.bos.metadata.dao;

import kd.bos.host.FormSpec;
import kd.bos.host.Host;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public final class MetadataDao {
    private MetadataDao() {
    }

    /** The registry keys metadata by number, so a number is its own id. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        if (category == MetaCategory.Form) {
            FormSpec spec = Host.spec(id);
            FormMetadata form = new FormMetadata();
            form.setKey(spec.getFormId());
            form.setEntityId(spec.getEntityId());
            return form;
        }
        EntityMetadata entity = new EntityMetadata();
        entity.setKey(id);
        return entity;
    }
}
