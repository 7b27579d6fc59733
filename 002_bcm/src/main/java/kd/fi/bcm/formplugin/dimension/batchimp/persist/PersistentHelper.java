/*
 * Builds the comma-separated field list used when loading members: every field of the entity for
 * override modes, or only a fixed set of hierarchy fields for new imports.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.persist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;

/**
 * 成员加载字段
 */
public class PersistentHelper {
    private static final List<String> NEW_IMPORT_FIELDS = Arrays.asList("id", "number", "name", "parent", "longnumber", "level",
            "isleaf", "dseq", "storagetype", "aggoprt", "copyfrom", "cslscheme", "isindependentorg");

    private PersistentHelper() {
    }

    /**
     * 加载成员的字段：新增导入只需层级信息；覆盖导入时成员会被改写后整体保存，取全部字段
     */
    public static String selectFields(String entityName, ImportOperateType importType) {
        List<String> fields = new ArrayList<>(32);
        for (IDataEntityProperty prop : EntityMetadataCache.getDataEntityType(entityName).getProperties()) {
            // Entry properties are skipped, but multi-select base data properties count as fields.
            boolean isField = !(prop instanceof EntryProp) || prop instanceof MulBasedataProp;
            // NEW keeps only names in the fixed list that the entity actually has; OVERRIDE and
            // OVERRIDENEW keep every field.
            if (isField && (importType != ImportOperateType.NEW || NEW_IMPORT_FIELDS.contains(prop.getName()))) {
                fields.add(prop.getName());
            }
        }
        // id is put first if the entity did not list it, so loaded members always carry their
        // primary key.
        if (!fields.contains("id")) {
            fields.add(0, "id");
        }
        return String.join(",", fields);
    }
}
