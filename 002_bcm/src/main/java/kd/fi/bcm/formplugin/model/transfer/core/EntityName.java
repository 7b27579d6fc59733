/*
 * Value type naming either a main entity or an entry within it. It converts to and from the text
 * identifier "main#entry", and compares by both parts.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

import java.util.Objects;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 实体名称：主实体编码，及分录时的分录标识（主实体的分录标识即主实体编码）
 */
public class EntityName {
    private static final String ENTRY_SEPARATOR = "#";

    private final String mainEntityName;

    private final String entryName;

    public EntityName(String mainEntityName) {
        this(mainEntityName, null);
    }

    public EntityName(String mainEntityName, String entryName) {
        this.mainEntityName = mainEntityName;
        // An empty or null entry name becomes the main name. A main entity therefore has entryName
        // equal to mainEntityName, and isBillEntry is false.
        this.entryName = StringUtils.isEmpty(entryName) ? mainEntityName : entryName;
    }

    /** 由 buildIdentifier 生成的标识解析 */
    public static EntityName parseFrom(String identifier) {
        // Splits at the first "#", so "bill#entryentity" gives main "bill" and entry
        // "entryentity". Text without "#" is a main entity.
        int index = identifier.indexOf(ENTRY_SEPARATOR);
        if (index < 0) {
            return new EntityName(identifier);
        }
        return new EntityName(identifier.substring(0, index), identifier.substring(index + ENTRY_SEPARATOR.length()));
    }

    public String buildIdentifier() {
        // Only entries get the separator, so parseFrom(buildIdentifier()) rebuilds an equal name.
        return isBillEntry() ? mainEntityName + ENTRY_SEPARATOR + entryName : mainEntityName;
    }

    public String getMainEntityName() {
        return mainEntityName;
    }

    public String getEntryName() {
        return entryName;
    }

    public boolean isBillEntry() {
        return !Objects.equals(mainEntityName, entryName);
    }

    /** 分录所属单据的实体名称 */
    public EntityName getParentEntityName() {
        // Keeps only the main name. For a main entity, this returns a name equal to itself.
        return new EntityName(mainEntityName);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EntityName)) {
            return false;
        }
        EntityName that = (EntityName) o;
        return Objects.equals(mainEntityName, that.mainEntityName) && Objects.equals(entryName, that.entryName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mainEntityName, entryName);
    }

    @Override
    public String toString() {
        return buildIdentifier();
    }
}
