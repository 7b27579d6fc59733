/*
 * Holds, per base data type, the set of dimension assignments configured for it. addEntry groups
 * entries by type and keeps them in insertion order within a type, dropping any entry equal to one
 * already present. The class and its entries are Serializable, so the whole map of sets serializes
 * together.
 */
package kd.fi.bcm.formplugin.eventcenter;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** A model's assignment of base data types to dimensions: per base data type, the dimensions (and schemes, members) it fills. */
public class BaseDataConfig implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Keyed by base data type. Being a HashMap, it does not keep the order in which types were
     * added.
     */
    private final Map<String, Set<ConfigEntry>> typeDim = new HashMap<>(16);

    public void addEntry(String baseDataType, ConfigEntry entry) {
        // The set for a type is created on its first entry. An entry equal in all four fields to
        // an existing one is not added again.
        typeDim.computeIfAbsent(baseDataType, k -> new LinkedHashSet<>()).add(entry);
    }

    /** The base data types assigned. */
    public Set<String> getBaseDataType() {
        // A live view of the map's keys: removing a type here removes its entries as well.
        return typeDim.keySet();
    }

    /**
     * The internal map itself is returned, so changes through it change this config.
     */
    public Map<String, Set<ConfigEntry>> getTypeDim() {
        return typeDim;
    }

    /** One assignment: base data type, dimension id, classification scheme id and member. */
    public static class ConfigEntry implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String number;
        private final Long dimension;
        private final Long cslscheme;
        private final String member;

        public ConfigEntry(String number, Long dimension, Long cslscheme, String member) {
            this.number = number;
            this.dimension = dimension;
            this.cslscheme = cslscheme;
            this.member = member;
        }

        public String getNumber() {
            return number;
        }

        public Long getDimension() {
            return dimension;
        }

        public Long getCslscheme() {
            return cslscheme;
        }

        public String getMember() {
            return member;
        }

        /**
         * Equality compares all four fields, with null equal to null. hashCode uses the same
         * fields, which the LinkedHashSet relies on to drop duplicates.
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ConfigEntry)) {
                return false;
            }
            ConfigEntry e = (ConfigEntry) o;
            return Objects.equals(number, e.number) && Objects.equals(dimension, e.dimension)
                    && Objects.equals(cslscheme, e.cslscheme) && Objects.equals(member, e.member);
        }

        @Override
        public int hashCode() {
            return Objects.hash(number, dimension, cslscheme, member);
        }
    }
}
