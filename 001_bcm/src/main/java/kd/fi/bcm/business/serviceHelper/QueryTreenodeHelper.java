/*
 * Reads the member-tree nodes of a given entity for one dimension and model, and answers
 * structural questions about them. Nodes are flattened into small string maps with id and
 * parentid, and the descendant and ancestor walks rescan that flat list recursively instead of
 * building an index. Results are appended to a list or set the caller passes in, and that same
 * object is returned. saveEntity copies a node, or a whole subtree, under a new parent as share
 * nodes, and each copy records its source in copyfrom. queryChildNodeCopy later follows copyfrom
 * to find the copies of a node.
 */
package kd.fi.bcm.business.serviceHelper;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * @desc  成员树相关工具类
 *
 */
public class QueryTreenodeHelper {

    /**
     * 公共维度管理
     * @param entityname
     * @param dimensionid
     * @param modelid
     * @return
     */
    public static List<Map<String, String>> getallnode(String entityname ,String dimensionid, String modelid) {
		// Builds one map per node of the given dimension and model. Each map holds id, parentid,
		// member.id, longnumber and copyfrom, all as strings.
		List<Map<String, String>> treeList = new ArrayList<>();
		QFilter qf1 = new QFilter("dimension.id", "=", LongUtil.toLong(dimensionid));
		QFilter qf2 = new QFilter("model.id", "=", LongUtil.toLong(modelid));
		QFilter[] qfs = { qf1, qf2 };

        DynamicObjectCollection dcs = QueryServiceHelper.query("", entityname, "id,parent,member.id,longnumber,copyfrom", qfs,null);
		for (DynamicObject node : dcs) {
			Map<String, String> map = new HashMap<String, String>();
			// String.valueOf turns a null field into the text "null" rather than a null value, so
			// later equals calls on these map values do not fail on null.
			map.put("id", String.valueOf(node.get(0)));
			map.put("parentid", String.valueOf(node.get(1)));
			map.put("member.id", String.valueOf(node.get(2)));
			map.put("longnumber", String.valueOf(node.get("longnumber")));
			map.put("copyfrom", String.valueOf(node.get("copyfrom")));
			treeList.add(map);
		}
		return treeList;
	}

    /**
     * 获取指定模型下的所有树形节点信息
     *
     * @param entityname
     * @param modelid
     * @return
     */
    public static List<Map<String, String>> getallnode(String entityname, String modelid) {
        // Filters only by model, and each map holds only id and parentid. Methods that read
        // member.id from the maps need the three-argument overload instead.
        List<Map<String, String>> treeList = new ArrayList<Map<String, String>>();
        QFilter qf = new QFilter("model.id", "=", LongUtil.toLong(modelid));
        QFilter[] qfs = {qf};
        DynamicObjectCollection dcs = QueryServiceHelper.query("", entityname, "id,parent,member.id", qfs,null);
        for (DynamicObject node : dcs) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("id", String.valueOf(node.get(0)));
            map.put("parentid", String.valueOf(node.get(1)));
            treeList.add(map);
        }
        return treeList;
    }


    /**
     * 获取所有的节点信息
     *
     * @param entityname
     * @param dimensionid
     * @param modelid
     * @return map：id、节点；value：所有的节点信息
     */
    public static Map<String, Map<String, String>> getallnodeAndCopy(String entityname, String dimensionid, String modelid) {
        // Keys each node's map by its id, so queryChildNodeCopy can look up a node and its parent
        // directly instead of scanning the list.
        Map<String, Map<String, String>> treesMap = new HashMap<String, Map<String, String>>();
        QFilter qf1 = new QFilter("dimension.id", "=", LongUtil.toLong(dimensionid));
        QFilter qf2 = new QFilter("model.id", "=", LongUtil.toLong(modelid));
        QFilter[] qfs = {qf1, qf2};
        DynamicObjectCollection dcs = QueryServiceHelper.query("", entityname, "id,parent.id,member.id,copyfrom.id,storagetype", qfs,null);
        for (DynamicObject node : dcs) {
            Map<String, String> map = new HashMap<String, String>();
            String id = node.getString("id");
            map.put("id", id);
            map.put("parentid", node.getString("parent.id"));
            map.put("member.id", node.getString("member.id"));
            map.put("copyfrom", node.getString("copyfrom.id"));
            map.put("storagetype", node.getString("storagetype"));
            treesMap.put(id, map);
        }
        return treesMap;
    }


    /**
     * 递归计算指定节点的所有子节点id
     *
     * @param nodeid
     * @param allnodelist
     * @param treeList
     * @return
     */
    public static List<String> queryChildNodeList(String nodeid, List<String> allnodelist, List<Map<String, String>> treeList) {
        // Walks the tree depth first and appends each child before that child's own descendants
        // (pre-order). For a root R with children A and B, where A has child C, the list becomes
        // A, C, B. The walk only ends if the parent links form a tree, and a null parentid in a
        // map throws here.
        for (Map<String, String> m : treeList) {
            if (m.get("parentid").equals(nodeid)) {
                allnodelist.add(m.get("id"));
                queryChildNodeList(m.get("id"), allnodelist, treeList);
            }
        }
        return allnodelist;
    }

    /**
     * 递归计算指定节点的所有子节点id(包括自己)
     *
     * @param nodeid
     * @param allnodelist
     * @param treeList
     * @return
     */
    public static List<String> queryAllChildNodeList(String nodeid, List<String> allnodelist, List<Map<String, String>> treeList) {
        // Descendants are appended first and the start node last. For the tree above, starting at
        // R gives A, C, B, R.
        queryChildNodeList(nodeid, allnodelist, treeList);
        allnodelist.add(nodeid);

        return allnodelist;
    }
    
    
    /**
     * 计算指定节点的直接子节点id(包括自己)
     *
     * @param nodeid
     * @param allnodelist
     * @param treeList
     * @return
     */
    public static List<String> queryDirectChildNodeList(String nodeid, List<String> allnodelist, List<Map<String, String>> treeList) {
    	
    	// Takes one level only. The direct children are appended in list order, then the node
    	// itself, with no recursion.
    	for (Map<String, String> m : treeList) {
            if (m.get("parentid").equals(nodeid)) {
                allnodelist.add(m.get("id"));
               
            }
        }
    	allnodelist.add(nodeid);

        return allnodelist;
    }

    /**
     * 递归计算指定节点在公共维度里的所有子节点
     *
     * @param nodeid     业务主键ID
     * @param allnodelist
     * @param treeList
     * @return
     */
    public static List<String> queryAllChildNodeMemberList(String nodeid, String entityname, List<String> allnodelist, List<Map<String, String>> treeList) {
        // Recurses into the children before recording the node, so member ids come out in
        // post-order with the start node's member last. Each visited node costs one loadSingle
        // call against entityname.
        for (Map<String, String> m : treeList) {
            if (m.get("parentid").equals(nodeid)) {
                queryAllChildNodeMemberList(m.get("id"), entityname, allnodelist, treeList);
            }
        }
        DynamicObject node = BusinessDataServiceHelper.loadSingle(nodeid, entityname);
        allnodelist.add(node.getString("member.id"));
        return allnodelist;
    }


    /**
     * 递归计算指定节点的所有父节点id
     *
     * @param nodeid
     * @param allparentnodelist
     * @return
     */
    public static List<String> queryAllParentNodeList(String nodeid, String entityname, String dimensionid, String modelid, List<String> allparentnodelist) {
        // Reloads the whole tree from the database on every call and then delegates to the
        // list-based walk.
        List<Map<String, String>> treeList = getallnode(entityname, dimensionid, modelid);
        return queryAllParentNodeList(nodeid, allparentnodelist, treeList);
    }

    /**
     * 递归计算指定节点的所有父节点id
     *
     * @param nodeid
     * @param allparentnodelist
     * @param treeList
     * @return
     */
    public static List<String> queryAllParentNodeList(String nodeid, List<String> allparentnodelist, List<Map<String, String>> treeList) {
        // First finds the parent id of the node. If the node is missing, parentid stays null and
        // the second loop adds nothing.
        String parentid = null;
        for (Map<String, String> m : treeList) {
            if (m.get("id").equals(nodeid)) {
                parentid = m.get("parentid");
                break;
            }
        }
        // Appends the parent, then recurses from it, so the list runs from the nearest parent up
        // to the root. The walk stops at a parentid that matches no node's id.
        for (Map<String, String> n : treeList) {
            if (n.get("id").equals(parentid)) {
                allparentnodelist.add(n.get("id"));

                String id = n.get("id");
                queryAllParentNodeList(id, allparentnodelist, treeList);
            }
        }
        return allparentnodelist;
    }

    /**
     * 查找一个id的所有父节点在公共维度中的id
     *
     * @param nodeid
     * @param entityname
     * @param dimensionid
     * @param modelid
     * @param treeList
     * @param allparentnodelist
     * @return
     */
    public static List<String> queryParentNodeMemberList(String nodeid, String entityname, String dimensionid,
                                                         String modelid, List<Map<String, String>> treeList,
                                                         List<String> allparentnodelist) {
        // A null treeList triggers one query, and that list is passed down the recursion, so
        // deeper levels reuse it. The result holds each ancestor's member.id, nearest first.
        if (treeList == null) {
            treeList = getallnode(entityname, dimensionid, modelid);
        }
        String parentid = null;
        for (Map<String, String> m : treeList) {
            if (m.get("id").equals(nodeid)) {
                parentid = m.get("parentid");
                break;
            }
        }
        for (Map<String, String> n : treeList) {
            if (n.get("id").equals(parentid)) {
                allparentnodelist.add(n.get("member.id"));

                String id = n.get("id");
                queryParentNodeMemberList(id, entityname, dimensionid, modelid, treeList, allparentnodelist);
            }
        }
        return allparentnodelist;
    }

    /**
     * 查找一个id的所有父节点id(包括自己)
     *
     * @param nodeid
     * @param allparentnodelist
     * @return
     */
    public static List<String> queryAllParentNodeMemberList(String nodeid, String entityname, String dimensionid,
                                                            String modelid, List<String> allparentnodelist) {
        // Starts from a fresh list rather than the passed one, then appends the node's own
        // member.id after its ancestors' member ids.
        List<String> pp = queryParentNodeMemberList(nodeid, entityname, dimensionid, modelid, null, new ArrayList<String>());
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(nodeid, entityname);
        pp.add(dy.getString("member.id"));
        return pp;
    }

    /**
     * 查找所有related节点中的共享节点id
     *
     * @param nodeid
     * @param entityname
     * @param dimensionid
     * @param modelid
     * @param allparentnodelist
     * @return
     */
    public static List<String> queryallShareParentNodeList(String nodeid, String entityname, String dimensionid,
                                                           String modelid, List<String> allparentnodelist) {
        List<Map<String, String>> treeList = null;
        if (treeList == null) {
            treeList = getallnode(entityname, dimensionid, modelid);
        }

        // Collects the ancestors of every other node that points to the same member as nodeid or
        // one of nodeid's ancestors. These are the other places where that member appears in the
        // tree.
        List<String> allShareParentNodeList = new ArrayList<String>();
        List<String> parentnode = queryAllParentNodeList(nodeid, allparentnodelist, treeList);

        // parentnode is the caller's allparentnodelist itself, because queryAllParentNodeList
        // returns the list it was given. That is why the ids are copied into par before the clear.
        // The cleared list is then reused as a growing buffer.
        parentnode.add(nodeid);
        List<String> par = new ArrayList<>();
        par.addAll(parentnode);
        parentnode.clear();

        // Issues one query per id in par to read its member.id. get(0) expects the id to exist in
        // entityname.
        for (int i = 0; i < par.size(); i++) {
            String parnode = par.get(i);
            QFilter qf = new QFilter("id", "=", parnode);
            QFilter[] qfs = {qf};
            DynamicObjectCollection dcs = QueryServiceHelper.query("", entityname, "member.id", qfs,null);
            String fnumber = (dcs.get(0)).getString(0);
            for (Map<String, String> m : treeList) {
                // A different node with the same member.id is another occurrence of that member.
                // The node itself is excluded so that its own ancestors are not counted again.
                if (m.get("member.id").equals(fnumber) && !m.get("id").equals(parnode)) {
                    String fid = m.get("id");
                    // The buffer keeps growing across iterations, so subList(start, size) takes
                    // only the ancestors added by this call. Example: with 3 entries already
                    // present and 2 new ancestors added, it takes entries 3 to 4. Duplicates are
                    // kept.
                    int start = allparentnodelist.size();
                    allShareParentNodeList.addAll(queryAllParentNodeList(fid, allparentnodelist, treeList).subList(start, allparentnodelist.size()));
                }
            }
        }
        return allShareParentNodeList;
    }


    /**
     * Set-based form of queryChildNodeList. It skips maps whose parentid is null, and the set
     * drops repeated ids.
     */
    public static Set<String> queryChildNodeSet(String nodeid, Collection<Map<String, String>> treeList, Set<String> allnodelist) {
        for (Map<String, String> m : treeList) {
            if (m.get("parentid") != null && m.get("parentid").equals(nodeid)) {
                allnodelist.add(m.get("id"));
                queryChildNodeSet(m.get("id"), treeList, allnodelist);
            }
        }
        return allnodelist;
    }

    /**
     * 递归计算指定节点的所有子节点id
     *
     * @param nodeid
     * @param treeList
     * @return
     */
    public static Set<String> queryAllChildNodeSet(String nodeid, Collection<Map<String, String>> treeList, Set<String> allnodelist) {
        // Adds the start node itself after its descendants.
        Set<String> set = queryChildNodeSet(nodeid, treeList, allnodelist);
        set.add(nodeid);
        return set;
    }

    /**
     * Makes a fresh copy of each descendant map in pre-order, giving each a new global id as
     * shareid. parentid keeps the source parent's id, and saveEntity later maps it to that
     * parent's shareid.
     */
    public static List<Map<String, String>> queryChildNodeL(String nodeid, List<Map<String, String>> allnodelist, List<Map<String, String>> treeList) {
        for (Map<String, String> m : treeList) {
            if (m.get("parentid").equals(nodeid)) {
                Map<String, String> map = new HashMap<>();
                map.put("id", m.get("id"));
                map.put("parentid", m.get("parentid"));
                // 计算共享节点之间的关系
                map.put("shareid", String.valueOf(DBServiceHelper.genGlobalLongId()));
                allnodelist.add(map);
                queryChildNodeL(m.get("id"), allnodelist, treeList);
            }
        }
        return allnodelist;
    }

    /**
     * Copies the map of nodeid itself. A supplied id becomes its shareid, otherwise a new global
     * id is generated. Every matching map is added, because the loop does not break.
     */
    public static List<Map<String, String>> queryMe(String nodeid, List<Map<String, String>> allnodelist,
                                                    List<Map<String, String>> treeList, String id) {
        for (Map<String, String> m : treeList) {
            if (m.get("id").equals(nodeid)) {
                Map<String, String> map = new HashMap<>();
                map.put("id", m.get("id"));
                map.put("parentid", m.get("parentid"));
                // 计算共享节点之间的关系
                if (id == null) {
                    map.put("shareid", String.valueOf(DBServiceHelper.genGlobalLongId()));
                } else {
                    map.put("shareid", id);
                }
                allnodelist.add(map);
            }
        }
        return allnodelist;
    }

    /**
     * 把树形结点转换成实体对象,同时保存数据
     *
     * @param selectid       被选中节点ID
     * @param parentselectid 目标父节点ID
     * @param entityname     bos实体
     * @param isall          是否同时处理所有子节点
     * @param dimensionid
     * @param modelid
     * @param firstid        被选中节点的新ID，为空时自动生成
     * @return isall为false时返回被选中节点的新ID，否则返回null
     */
    public static String saveEntity(String selectid, String parentselectid, String entityname, Boolean isall,
                                    String dimensionid, String modelid, String firstid) {

        //最终需要入库的临时表
        List<Map<String, String>> allchild = new ArrayList<Map<String, String>>();
        //被选中节点的真实性信息
        List<Map<String, String>> listme = null;
        //整个树
        List<Map<String, String>> treeList = null;
        // treeList is always null at this point, so the tree is always loaded. Its maps carry only
        // id, parentid, member.id, longnumber and copyfrom.
        if (treeList == null) {
            treeList = getallnode(entityname, dimensionid, modelid);
        }
        // With isall the selected node and all its descendants are copied. Without it only the
        // selected node is copied, and listme is kept so its shareid can be returned.
        if (isall) {
            allchild.addAll(queryMe(selectid, new ArrayList<Map<String, String>>(), treeList, firstid));
            allchild.addAll(queryChildNodeL(selectid, new ArrayList<Map<String, String>>(), treeList));
        } else {
            listme = queryMe(selectid, new ArrayList<Map<String, String>>(), treeList, firstid);
            allchild.addAll(listme);
        }

        // If the selected node no longer exists, nothing is saved and null is returned. No OLAP
        // member is created in that case either.
        DynamicObject dynaSelect = QueryServiceHelper.queryOne(entityname, "id,parent", new QFilter("id", "=", selectid).toArray());
        if (null == dynaSelect) {
            return null;
        }
        // The longnumber and level of the selected node's current parent mark the prefix and depth
        // that each copy drops before taking on the target parent's values.
        long selectParent = dynaSelect.getLong("parent");
        DynamicObject dynaselectParent = QueryServiceHelper.queryOne(entityname, "id,longnumber,level", new QFilter("id", "=", selectParent).toArray());

        String slongnumber = dynaselectParent.getString("longnumber");
        int slevel = dynaselectParent.getInt("level");
        DynamicObject dynaparent = BusinessDataServiceHelper.loadSingle(parentselectid, entityname);
        String plongnumber = dynaparent.getString("longnumber");

        String pnumber = dynaparent.getString("number");
        Object csl = null;
        // On the entity member tree, the target parent's cslscheme is carried onto every saved
        // copy.
        boolean isEntity = "bcm_entitymembertree".equals(entityname);
        if (isEntity) {
            csl = dynaparent.get("cslscheme");
        }
        int plevel = dynaparent.getInt("level");

        // 构建待保存的数据包
        List<DynamicObject> listobj = new ArrayList<DynamicObject>();
        // The dimension and model numbers are looked up once, for the entity-dimension check and
        // the OLAP member creation in the loop.
        QFilter dimFilterID = new QFilter("id", "=", Long.valueOf(dimensionid));
        DynamicObject dimension = QueryServiceHelper.queryOne("bcm_dimension", "number", new QFilter[]{dimFilterID});
        QFilter modelFilterID = new QFilter("id", "=", Long.valueOf(modelid));
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "number", new QFilter[]{modelFilterID});

        // Each pass loads the source record, rewrites it as a share node under the target, and
        // adds a clone with the new shareid as its key to listobj. Nothing is written until the
        // loop ends.
        for (Map<String, String> map : allchild) {
            String mid = map.get("id");
            DynamicObject ooo = null;
            // 传入firstid时，被选中节点本身不保存
            if (!(mid.equals(selectid) && firstid != null)) {
                DynamicObject mdyna = BusinessDataServiceHelper.loadSingle(mid, entityname);
                // Swaps the old parent prefix for the target's. Example: old parent "10", node
                // "10.20.30", target parent "50" gives "50.20.30". This relies on every copied
                // longnumber starting with the old parent's longnumber.
                String nlongnumber = plongnumber + mdyna.getString("longnumber").substring(slongnumber.length());
                // Only on the entity dimension, and only for the selected node, a derived member
                // number built from the target parent's number is created in the OLAP model before
                // the save.
                if (DimTypesEnum.ENTITY.getNumber().equals(dimension.getString("number"))) {
                    if (mid.equals(selectid)) {
                        String deriveNum = OlapPresetHelper.getDeriveNum(mdyna, pnumber);
                        OlapServiceHelper.createMember(model.getString("number"), dimension.getString("number"), deriveNum);
                    }
                }
                mdyna.set("longnumber", nlongnumber);
                // Shifts the depth by the level difference between target and old parent. Example:
                // node level 4, old parent level 2, target level 5 gives 7.
                mdyna.set("level", mdyna.getInt("level") + plevel - slevel);
                if (selectid.equals(mid)) {
                    // Only the selected node goes to the end of the target's children. Descendants
                    // keep their dseq among their copied siblings.
                    mdyna.set("dseq", getMaxDSeq(parentselectid, entityname) + 1);
                }
                mdyna.set("storagetype", StorageTypeEnum.SHARE.getOIndex());
                mdyna.set("issysmember", 4);
                Date createTime = TimeServiceHelper.getCurrentSystemTime();
                mdyna.set("modifytime", createTime);
                mdyna.set("createtime", createTime);
                DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
                RequestContext tx = RequestContext.get();
                user.set("id", tx.getUserId());
                mdyna.set("modifier", user);
                // share is 1 when a whole subtree is copied and 0 for a single node.
                if (isall) {
                    mdyna.set("share", 1);
                } else {
                    mdyna.set("share", 0);
                }
                if ("bcm_entitymembertree".equals(entityname)) {
                    // 实体成员树复制特殊处理业务逻辑
                    mdyna.set("isclearorg", "0");
                    mdyna.set("expdate", null);
                }

                // 设置上下级关系
                DynamicObject parent = BusinessDataServiceHelper.newDynamicObject(entityname);

                String pid = null;
                // The selected node hangs under the target parent. Each descendant takes the
                // shareid of its parent's copy in allchild, so the copied subtree keeps its shape.
                // If several maps match, the last one wins.
                if (mid.equals(selectid)) {
                    pid = parentselectid;
                } else {
                    // 在中间找自己的爸爸
                    for (Map<String, String> m1 : allchild) {
                        if (map.get("parentid").equals(m1.get("id"))) {
                            pid = m1.get("shareid");
                        }
                    }
                }
                parent.set("id", pid);
                mdyna.set("parent", parent);
                // Cloning after the changes above, copyfrom links the saved copy back to the
                // loaded source node. queryChildNodeCopy matches copies through this link.
                DynamicObject mdynaclone = (DynamicObject) OrmUtils.clone(mdyna, mdyna.getDataEntityType(), true, false);
                mdyna.set("copyfrom", mdynaclone);
                // The saved object is a second clone whose id becomes the precomputed shareid, so
                // the parent references set on the other copies point at it.
                ooo = (DynamicObject) OrmUtils.clone(mdyna, mdyna.getDataEntityType(), true, true);
                ooo.set("id", map.get("shareid"));
                // 实体成员树特殊处理入库
                if (isEntity) {
                    ooo.set("cslscheme", csl);
                }
                listobj.add(ooo);
            }
        }
        // All copies are saved in one call, using the target parent's object type.
        if (listobj.size() > 0) {
            // 执行树的保存
            BusinessDataServiceHelper.save(dynaparent.getDynamicObjectType(), listobj.toArray());
        }
        // listme is only set when isall is false, so a subtree copy returns null even when nodes
        // were saved.
        if (listme != null && listme.size() > 0) {
            return listme.get(0).get("shareid");
        }
        return null;
    }

    /**
     * 根据父结点返回dseq最大值
     *
     * @param parentselectid
     * @param entityname
     * @return
     */
    public static int getMaxDSeq(String parentselectid, String entityname) {
        // The rows are sorted ascending by dseq, so the last row holds the maximum. If the parent
        // has no children, the result is 0, and the first copy placed there gets dseq 1.
        QFilter fdimenId = new QFilter("parent", "=", LongUtil.toLong(parentselectid));
        QFilter[] filters = {fdimenId};
        DynamicObjectCollection dcs = QueryServiceHelper.query("", entityname, "dseq", filters, "dseq");
        if (dcs != null) {
            if (dcs.size() == 0) {
                return 0;
            }
            return dcs.get(dcs.size() - 1).getInt("dseq");
        }
        return 0;
    }


    /**
     * 查找指定节点的共享/复制节点id(包括自己)
     *
     * @param nodeId
     * @param treesMap
     * @param allnodelist
     * @return
     */
    public static Set<String> queryChildNodeCopy(String nodeId, Map<String, Map<String, String>> treesMap, Set<String> allnodelist) {
        // An unknown nodeId returns an immutable empty set, and the caller's set is left as it
        // was.
        Map<String, String> map = treesMap.get(nodeId);
        if (Objects.isNull(map)) {
            return Collections.emptySet();
        }
        Collection<Map<String, String>> trees = treesMap.values();
        // 共享类型节点
        if (StorageTypeEnum.SHARE.getOIndex().equals(map.get("storagetype"))) {
            for (Map<String, String> tmp : trees) {
                if (map.get("copyfrom").equals(tmp.get("copyfrom"))) {
                    // 找该节点的父节点,看他是否是共享类型,以及他的copyfrom的id,判断是否是共享节点的父节点
                    Map<String, String> otherShareParent = treesMap.get(tmp.get("parentid"));
                    // MessageDigest.isEqual compares the two byte arrays for equal content. Here
                    // it checks that the parent is a share node and that the parent's copyfrom
                    // equals this node's parentid.
                    if (null != otherShareParent
                            && MessageDigest.isEqual(StorageTypeEnum.SHARE.getOIndex().getBytes(),
                                    otherShareParent.get("storagetype").getBytes())
                            && MessageDigest.isEqual(otherShareParent.get("copyfrom").getBytes(),
                                    map.get("parentid").getBytes())) {
                        allnodelist.add(tmp.get("id"));
                    }
                }
            }
        } else {
            // For a node that is not a share node, every node whose copyfrom equals nodeId counts
            // as a copy made from it.
            for (Map<String, String> tmp : trees) {
                if (nodeId.equals(tmp.get("copyfrom"))) {
                    allnodelist.add(tmp.get("id"));
                }
            }
        }
        // The node itself is always added when it is found, so the set holds the node together
        // with its copies.
        allnodelist.add(nodeId);
        return allnodelist;
    }

	/**
	 * Loads full entity objects, not flat maps, with only the listed fields, for one dimension and
	 * model. The model id is passed as a long.
	 */
	public static List<DynamicObject> getAllnodeFormLoad(String entityname, String dimensionid, long modelid) {
		QFilter qf1 = new QFilter("dimension.id", "=", LongUtil.toLong(dimensionid));
		QFilter qf2 = new QFilter("model.id", "=", modelid);
		 
		QFilter[] qfs = { qf1, qf2 };

		DynamicObject[] dcs = BusinessDataServiceHelper.load(entityname, "number,isleaf,parent,longnumber,level,dseq,id,modifytime,modifier", qfs);
		List<DynamicObject> treeList = new ArrayList(dcs.length);
		for (DynamicObject node : dcs) {
			treeList.add(node);
		}
		return treeList;
	}
	
	/**
	 * Collects every descendant object of nodeid. Each recursion level builds its own set and
	 * merges it into the caller's set. Nodes with a null parent.id are skipped.
	 */
	public static Set<DynamicObject> queryChildNodeSet(String nodeid,  List<DynamicObject> treeList ) {
		Set<DynamicObject> dys = new HashSet<>();
	    for (DynamicObject node : treeList) {
	        if (node.getString("parent.id") != null && node.getString("parent.id").equals(nodeid)) {
	        	dys.add( node);
	            dys.addAll(queryChildNodeSet(node.getString("id"),   treeList));
	        }
	    }
	    return dys;
	}
}
