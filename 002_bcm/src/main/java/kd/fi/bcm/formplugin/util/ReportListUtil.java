package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.tree.TreeBuilder;

/** The rows and trees the report lists show: catalogs, templates and organisations. */
public class ReportListUtil {

    private ReportListUtil() {
    }

    /** All fields of the rows of the entity that pass the filters, in that order. */
    public static DynamicObjectCollection getCollection(String entityNumber, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.query(entityNumber, "*", filters, orderBy);
    }

    /** The organisation members (shared ones too) the sharing tree shows, with their parents. */
    public static DynamicObjectCollection getOrgCollectionForShare(String entityNumber, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.query(entityNumber,
                "id,number,name,parent,longnumber,level,isleaf,storagetype,dseq,model", filters, orderBy);
    }

    /**
     * The filter a page was given as a JSON array of conditions, each {"property", "cp", "value"};
     * all of them must hold.
     */
    public static QFilter fromJsonArrayToQFilter(JSONArray conditions) {
        QFilter filter = null;
        for (int i = 0; i < conditions.size(); i++) {
            JSONObject c = conditions.getJSONObject(i);
            QFilter one = new QFilter(c.getString("property"), c.getString("cp"), c.get("value"));
            filter = filter == null ? one : filter.and(one);
        }
        return filter;
    }

    /** The organisation rows as plain maps (id, pid, number, name, longnumber, isleaf, storagetype). */
    public static List<Map<String, String>> getTreeList(DynamicObjectCollection orgs) {
        List<Map<String, String>> list = new ArrayList<>(orgs.size());
        for (DynamicObject org : orgs) {
            Map<String, String> map = new HashMap<>(8);
            map.put("id", org.getString("id"));
            map.put("pid", org.getString("parent"));
            map.put("number", org.getString("number"));
            map.put("name", org.getString("name"));
            map.put("longnumber", org.getString("longnumber"));
            map.put("isleaf", org.getString("isleaf"));
            map.put("storagetype", org.getString("storagetype"));
            list.add(map);
        }
        return list;
    }

    /**
     * The tree of the organisation rows of {@link #getTreeList}, the node texts as the show type
     * says (see {@link TreeBuilder#formatDisplayName}); with onlyParent, leaves are left out.
     */
    public static TreeNode getTree(List<Map<String, String>> rows, String showType, boolean onlyParent) {
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        for (Map<String, String> row : rows) {
            if (onlyParent && "true".equalsIgnoreCase(row.get("isleaf"))) {
                continue;
            }
            TreeNode node = new TreeNode(row.get("pid"), row.get("id"),
                    TreeBuilder.formatDisplayName(showType, row.get("name"), row.get("number"), null));
            node.setData(row.get("number"));
            nodes.put(row.get("id"), node);
        }
        TreeNode root = null;
        for (TreeNode node : nodes.values()) {
            TreeNode parent = nodes.get(node.getParentid());
            if (parent != null) {
                parent.addChild(node);
            } else if (root == null) {
                root = node;
                root.setIsOpened(true);
            }
        }
        return root == null ? new TreeNode() : root;
    }

    /**
     * Adds to the parent node the catalogs under the catalog of that id, each with its own
     * catalogs and then its templates; returns the parent node.
     */
    public static TreeNode getTemplateTree(DynamicObjectCollection catalogs, DynamicObjectCollection templates,
            List<TreeNode> added, String parentId, TreeNode parentNode) {
        if ("0".equals(parentId)) {
            parentNode.setId(parentId);
            parentNode.setIsOpened(true);
        }
        for (DynamicObject catalog : catalogs) {
            if (!parentId.equals(catalog.getString("parent"))) {
                continue;
            }
            TreeNode node = new TreeNode(parentId, catalog.getString("id"), catalog.getString("name"));
            added.add(node);
            parentNode.addChild(node);
            getTemplateTree(catalogs, templates, added, catalog.getString("id"), node);
            for (DynamicObject template : templates) {
                if (catalog.getString("id").equals(template.getString("templatecatalog"))) {
                    TreeNode t = new TreeNode(node.getId(), template.getString("id"),
                            template.getString("number") + " " + template.getString("name"));
                    added.add(t);
                    node.addChild(t);
                }
            }
        }
        return parentNode;
    }
}
