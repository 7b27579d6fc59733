package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Searching a member tree shown in a tree entry grid: rows are numbered in tree order (parents before
 * their children) from the given top parent.
 */
public class SearchHelper {

    private static final String TREE_ENTRY = "treeentryentity";

    /** The members in tree order below the top parent. */
    private static List<DynamicObject> treeOrder(DynamicObjectCollection members, long topParent) {
        Map<Long, List<DynamicObject>> children = new HashMap<>();
        for (DynamicObject m : members) {
            children.computeIfAbsent(m.getLong("parent"), k -> new ArrayList<>()).add(m);
        }
        List<DynamicObject> ordered = new ArrayList<>(members.size());
        walk(children, topParent, ordered);
        return ordered;
    }

    private static void walk(Map<Long, List<DynamicObject>> children, long parent, List<DynamicObject> ordered) {
        for (DynamicObject m : children.getOrDefault(parent, new ArrayList<>())) {
            ordered.add(m);
            walk(children, m.getLong("id"), ordered);
        }
    }

    /** Row -> id of the members whose number or name contains the text; allRows gets every row -> id. */
    public static TreeMap<Integer, Long> getSearchItemId(String text, DynamicObjectCollection members, TreeMap<Integer, Long> allRows, long topParent) {
        TreeMap<Integer, Long> hits = new TreeMap<>();
        String key = text == null ? "" : text.toLowerCase(Locale.ENGLISH);
        List<DynamicObject> ordered = treeOrder(members, topParent);
        for (int row = 0; row < ordered.size(); row++) {
            DynamicObject m = ordered.get(row);
            allRows.put(row, m.getLong("id"));
            String number = String.valueOf(m.getString("number")).toLowerCase(Locale.ENGLISH);
            String name = String.valueOf(m.getString("name")).toLowerCase(Locale.ENGLISH);
            if (number.contains(key) || name.contains(key)) {
                hits.put(row, m.getLong("id"));
            }
        }
        return hits;
    }

    /** The ids of the member's parents, nearest first. */
    public static List<String> getOrgParentNodeList(String modelId, String dimensionId, String memberId, String entity) {
        List<String> parents = new ArrayList<>();
        long id = LongUtil.toLong(memberId);
        while (true) {
            DynamicObject m = QueryServiceHelper.queryOne(entity, "parent",
                    new QFilter("id", "=", id).and("dimension", "=", LongUtil.toLong(dimensionId)).toArray());
            if (m == null || m.getLong("parent") == 0L) {
                return parents;
            }
            id = m.getLong("parent");
            parents.add(String.valueOf(id));
        }
    }

    /** Fills the tree entry grid with the members in tree order (their properties, id, pid, isgroupnode); returns the row of the focus member. */
    public static int fillTreeEntryEntityUserSeq(IDataModel model, DynamicObjectCollection members, List<String> properties, String focusId, long topParent) {
        List<DynamicObject> ordered = treeOrder(members, topParent);
        model.beginInit();
        model.batchCreateNewEntryRow(TREE_ENTRY, ordered.size());
        model.endInit();
        int focusRow = 0;
        for (int row = 0; row < ordered.size(); row++) {
            DynamicObject m = ordered.get(row);
            DynamicObject r = model.getEntryRowEntity(TREE_ENTRY, row);
            for (String p : properties) {
                if (m.containsProperty(p)) {
                    r.set(p, m.get(p));
                }
            }
            r.set("id", m.getLong("id"));
            r.set("pid", m.getLong("parent") == topParent ? 0L : m.getLong("parent"));
            r.set("isgroupnode", m.containsProperty("isleaf") && !m.getBoolean("isleaf"));
            if (m.getString("id").equals(focusId)) {
                focusRow = row;
            }
        }
        return focusRow;
    }
}
