package kd.fi.bcm.business.dimension.basedata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * The members picked in the multi-member selector.
 */
public class MultiF7Results {

    private final List<MultiF7Result> list = new ArrayList<>();

    /** The picks the selector returned (rows with id, number, name, scope and pid). */
    public static MultiF7Results buildParam(DynamicObjectCollection rows) {
        MultiF7Results results = new MultiF7Results();
        for (DynamicObject row : rows) {
            MultiF7Result r = new MultiF7Result();
            r.setId(row.getLong("id"));
            r.setName(row.getString("name"));
            r.setNumber(row.getString("number"));
            r.setScope(row.getInt("scope"));
            if (row.containsProperty("pid")) {
                r.setPid(row.getLong("pid"));
            }
            results.list.add(r);
        }
        return results;
    }

    public List<MultiF7Result> getList() {
        return list;
    }

    /** The picks as maps (id, pid, name, number, scope), for keeping as JSON. */
    public List<Map<String, Object>> toList() {
        List<Map<String, Object>> maps = new ArrayList<>(list.size());
        for (MultiF7Result r : list) {
            Map<String, Object> m = new HashMap<>();
            m.put("id", r.getId());
            m.put("pid", r.getPid());
            m.put("name", r.getName());
            m.put("number", r.getNumber());
            m.put("scope", r.getScope());
            maps.add(m);
        }
        return maps;
    }

    /** The names of the picks, separated by ";". */
    public String getShowText() {
        StringBuilder sb = new StringBuilder();
        for (MultiF7Result r : list) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(r.getName());
        }
        return sb.toString();
    }
}
