// Stand-in for the platform's IDataEntityProperty: a named property that reads and writes an entity's value; see HOST.md "Data".
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty extends IMetadata {
    Class<?> getPropertyType();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    IDataEntityType getParent();

    String getAlias();

    boolean isDbIgnore();

    boolean isEnableNull();

    boolean getReadOnly();

    kd.bos.dataentity.entity.LocaleString getDisplayName();
}
