// Stand-in for the platform's OLAP cell key: the member numbers of a cell, one per dimension in order; see HOST.md.
package kd.bos.olap.common;

import java.util.Arrays;

import kd.bos.olap.metadata.StringMetadataBuilder;

public class MembersKey {
    private final String[] keys;

    public MembersKey(Object[] members, StringMetadataBuilder builder) {
        keys = new String[members.length];
        for (int i = 0; i < members.length; i++) {
            keys[i] = builder.build(members[i]);
        }
    }

    public int getCount() {
        return keys.length;
    }

    public String get(int index) {
        return keys[index];
    }

    public String getKey(int index) {
        return keys[index];
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MembersKey && Arrays.equals(keys, ((MembersKey) o).keys);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(keys);
    }

    @Override
    public String toString() {
        return Arrays.toString(keys);
    }
}
