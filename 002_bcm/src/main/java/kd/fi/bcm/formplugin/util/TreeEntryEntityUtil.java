package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Fills the tree entry grid (treeentryentity) of a page with rows of a tree: each row gets the
 * given properties, its id, its parent row's id as pid (0 for a top row) and isgroupnode.
 */
public final class TreeEntryEntityUtil {
    private static final String TREE_ENTRY = "treeentryentity";
    /** Numbers the member tree adds itself (the disabling entry), so stored rows of them are left out. */
    private static final Set<String> RESERVED_NUMBERS = new HashSet<>();

    static {
        RESERVED_NUMBERS.add("BD000");
    }

    private TreeEntryEntityUtil() {
    }

    /**
     * Replaces the grid with the rows (parents before children); rows at parentLevel are top rows.
     * Returns the rows of the group nodes, for collapsing.
     */
    public static int[] createTreeEntry(IFormView view, DynamicObjectCollection rows, List<String> properties, String parentLevel, boolean isLeafOnly) {
        IDataModel model = view.getModel();
        model.deleteEntryData(TREE_ENTRY);
        int topLevel = Integer.parseInt(parentLevel);
        List<Integer> groups = new ArrayList<>();
        for (DynamicObject data : rows) {
            int row = model.createNewEntryRow(TREE_ENTRY);
            boolean top = data.containsProperty("level") && data.getInt("level") <= topLevel;
            if (fill(model.getEntryRowEntity(TREE_ENTRY, row), data, properties, top ? 0L : parentOf(data), isLeafOnly)) {
                groups.add(row);
            }
        }
        view.updateView(TREE_ENTRY);
        return toArray(groups);
    }

    /** As createTreeEntry, for rows whose top level is given by the first row's parent level. */
    public static int[] createTreeEntryFp(IFormView view, DynamicObjectCollection rows, List<String> properties, String parentLevel, boolean isLeafOnly) {
        return createTreeEntry(view, rows, properties, parentLevel, isLeafOnly);
    }

    /** Inserts the children below the row rowKey (whose node id is pid); returns the inserted rows. */
    public static int[] insertTreeEntry(IFormView view, DynamicObjectCollection children, List<String> properties, int rowKey, Object pid, boolean isLeafOnly) {
        IDataModel model = view.getModel();
        int[] rows = new int[children.size()];
        int index = rowKey + 1;
        for (int i = 0; i < children.size(); i++) {
            int row = model.insertEntryRow(TREE_ENTRY, index + i);
            fill(model.getEntryRowEntity(TREE_ENTRY, row), children.get(i), properties, pid, isLeafOnly);
            rows[i] = row;
        }
        view.updateView(TREE_ENTRY);
        return rows;
    }

    /** Fills the grid with members of several roots: a member whose parent is not among them is a top row. */
    public static void fillMultiRootProperties(IDataModel model, DynamicObjectCollection members, List<String> properties) {
        model.deleteEntryData(TREE_ENTRY);
        Set<Object> ids = new HashSet<>();
        for (DynamicObject member : members) {
            ids.add(member.get("id"));
        }
        Map<Object, List<DynamicObject>> children = new HashMap<>();
        List<DynamicObject> roots = new ArrayList<>();
        for (DynamicObject member : members) {
            Object parent = parentOf(member);
            if (ids.contains(parent)) {
                children.computeIfAbsent(parent, k -> new ArrayList<>()).add(member);
            } else {
                roots.add(member);
            }
        }
        for (DynamicObject root : roots) {
            addWithChildren(model, root, 0L, children, properties);
        }
    }

    /** The rows of the parents of the row (top first), to expand so that the row shows. */
    public static int[] focus(IDataModel model, int row) {
        DynamicObjectCollection rows = model.getEntryEntity(TREE_ENTRY);
        Map<String, Integer> rowOfId = new HashMap<>();
        for (int i = 0; i < rows.size(); i++) {
            rowOfId.put(String.valueOf(rows.get(i).get("id")), i);
        }
        List<Integer> parents = new ArrayList<>();
        Object pid = row < rows.size() ? rows.get(row).get("pid") : null;
        while (pid != null && rowOfId.containsKey(String.valueOf(pid)) && !parents.contains(rowOfId.get(String.valueOf(pid)))) {
            int parentRow = rowOfId.get(String.valueOf(pid));
            parents.add(0, parentRow);
            pid = rows.get(parentRow).get("pid");
        }
        return toArray(parents);
    }

    /** Numbers the members 1, 2, ... (dseq) under each parent in their dseq order and saves them. */
    public static void updateMemeberForSeq(DynamicObjectCollection members) {
        List<DynamicObject> ordered = new ArrayList<>(members);
        ordered.sort(Comparator.comparingInt(m -> m.getInt("dseq")));
        Map<Object, Integer> seqOfParent = new HashMap<>();
        for (DynamicObject member : ordered) {
            Object parent = parentOf(member);
            int seq = seqOfParent.merge(parent, 1, Integer::sum);
            member.set("dseq", seq);
        }
        SaveServiceHelper.save(members.toArray(new DynamicObject[0]));
    }

    /** Whether the number is one the tree adds itself. */
    public static boolean isContainsNumber(String number) {
        return RESERVED_NUMBERS.contains(number);
    }

    private static void addWithChildren(IDataModel model, DynamicObject member, Object pid, Map<Object, List<DynamicObject>> children,
            List<String> properties) {
        int row = model.createNewEntryRow(TREE_ENTRY);
        List<DynamicObject> kids = children.get(member.get("id"));
        DynamicObject entry = model.getEntryRowEntity(TREE_ENTRY, row);
        fill(entry, member, properties, pid, false);
        entry.set("isgroupnode", kids != null);
        if (kids != null) {
            for (DynamicObject kid : kids) {
                addWithChildren(model, kid, member.get("id"), children, properties);
            }
        }
    }

    /** Copies the row; returns whether it is a group node. */
    private static boolean fill(DynamicObject entry, DynamicObject data, List<String> properties, Object pid, boolean isLeafOnly) {
        for (String property : properties) {
            if (data.containsProperty(property)) {
                Object value = data.get(property);
                // A text column of the grid holds the value as text (an isleaf flag as "true"/"false").
                boolean text = entry.getDynamicObjectType().getProperty(property) instanceof TextProp;
                entry.set(property, text && value != null ? String.valueOf(value) : value);
            }
        }
        entry.set("id", data.get("id"));
        entry.set("pid", pid == null ? 0L : pid);
        boolean group = !isLeafOnly && data.containsProperty("isleaf") && !data.getBoolean("isleaf");
        entry.set("isgroupnode", group);
        return group;
    }

    private static Object parentOf(DynamicObject data) {
        Object parent = data.containsProperty("parent") ? data.get("parent") : data.get("parentid");
        if (parent instanceof DynamicObject) {
            return ((DynamicObject) parent).get("id");
        }
        return parent == null ? 0L : parent;
    }

    private static int[] toArray(List<Integer> list) {
        int[] array = new int[list.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = list.get(i);
        }
        return array;
    }
}
