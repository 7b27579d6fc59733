package kd.fi.bcm.business.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of members used as a map key: equal when the members are equal, in order.
 */
public class MemberGroupKey {

    private final List<Object> members;

    private MemberGroupKey(List<Object> members) {
        this.members = members;
    }

    public static MemberGroupKey create(List<Object> members) {
        return new MemberGroupKey(new ArrayList<>(members));
    }

    /** The members of the row at the given column positions. */
    public static MemberGroupKey create(int[] colIndexes, Row row) {
        List<Object> members = new ArrayList<>(colIndexes.length);
        for (int i : colIndexes) {
            members.add(row.getValue(i));
        }
        return new MemberGroupKey(members);
    }

    public Object getValue(int index) {
        return members.get(index);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MemberGroupKey && members.equals(((MemberGroupKey) o).members);
    }

    @Override
    public int hashCode() {
        return members.hashCode();
    }

    @Override
    public String toString() {
        return members.toString();
    }
}
