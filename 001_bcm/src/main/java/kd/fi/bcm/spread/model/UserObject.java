package kd.fi.bcm.spread.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** The free properties a cell or sheet carries; the members of a data cell sit under {@link #MEMBERS}. */
public class UserObject extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;
    public static final String MEMBERS = "KEY_DIM_FLAG";

    public Object getUserObject(String key) {
        return get(key);
    }

    public void setUserObject(String key, Object value) {
        put(key, value);
    }

    @SuppressWarnings("unchecked")
    public List<IDimMember> getMemberFromUserObject() {
        return (List<IDimMember>) get(MEMBERS);
    }

    @SuppressWarnings("unchecked")
    public List<IDimMember> getOrCreateMembers() {
        return (List<IDimMember>) computeIfAbsent(MEMBERS, k -> new ArrayList<IDimMember>());
    }
}
