/*
 * Immutable value naming one field of one record: entity, field name and record primary key.
 * toString prints them in a compact path form.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

/**
 * 定位一条记录的某个字段：实体、字段名及记录主键，用于主键交换时的错误提示
 */
public class RecordLocator {
    private final EntityName entityName;

    private final String propName;

    private final Object recordPk;

    public RecordLocator(EntityName entityName, String propName, Object recordPk) {
        this.entityName = entityName;
        this.propName = propName;
        this.recordPk = recordPk;
    }

    public EntityName getEntityName() {
        return entityName;
    }

    public String getPropName() {
        return propName;
    }

    public Object getRecordPk() {
        return recordPk;
    }

    @Override
    public String toString() {
        // Example: record 100, field model gives "E[100].model", where E is whatever EntityName's
        // toString prints.
        return String.format("%s[%s].%s", entityName, recordPk, propName);
    }
}
