/*
 * Builds, caches and searches a per-application tree of permission items, and loads the
 * permission-class and authorization rows tied to models and users. getUnionPermId fetches the
 * tree through getTreeNodeForCache. On a cache miss, that method builds the tree from three
 * sources: permission-tree rows (getPermTrees), cloud/app rows read by SQL (getCloudNodes via
 * getAppName) and an app-name map (getAllAppIdNameMap). bcmUnionPermId then walks the tree
 * depth-first to find a leaf whose data row matches a pair of entity number and permission item
 * id. getPermClassId and getUserAllPermission are independent queries keyed by model id.
 */
package kd.fi.bcm.formplugin.perm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.jetbrains.annotations.NotNull;

public class UnionPermCommon {

    /**
     * Throws so the class can never be instantiated, even by reflection; all members are static.
     */
    private UnionPermCommon() {
        throw new IllegalStateException(ResManager.loadKDString("%s类为常量类，无法继承和实例化。", "FormPluginConstant_0", "fi-bcm-formplugin",
                new Object[]{"UnionPermCommon"}));
    }
    /**
     * Expects perm[0] to be an entity number and perm[1] a permission item id; returns null when
     * no leaf in the cached tree for that application matches both.
     */
    public static Long getUnionPermId(String[] perm, ApplicationTypeEnum applicationTypeEnum) {
        TreeNode tree = getTreeNodeForCache(applicationTypeEnum);
        return bcmUnionPermId(tree, perm);
    }

    /**
     * Only leaf nodes carry their permission DynamicObject as data, so a node with other data is
     * searched through its children and the first non-null match wins.
     */
    private static Long bcmUnionPermId(TreeNode treeNode, String[] perm) {
        Object data = treeNode.getData();
        if (data instanceof DynamicObject) {
            DynamicObject dyData = (DynamicObject) data;
            // A leaf matches only when both its entitynumber and its permitemid equal the
            // requested pair; a leaf that fails the test returns null, so the search moves on to
            // its siblings.
            if (StringUtil.equals(perm[0], (String) dyData.get("entitynumber")) && StringUtil.equals(perm[1], (String) dyData.get("permitemid"))) {
                return (Long) dyData.get("id");
            }
        } else {
            List<TreeNode> children = treeNode.getChildren();
            for (TreeNode child : children) {
                Long unionPermId = bcmUnionPermId(child, perm);
                if (unionPermId != null) {
                    return unionPermId;
                }
            }
        }
        return null;
    }

    /**
     * 按照模型id 和实体id 获取 实体组id
     */
    public static DynamicObject[] getPermClassId(String entityName, Long modelId, Set<Long> entityIds) {
        // Filters on the model, on entity ids in the given set and on the entity name, and selects
        // only permclass.id.
        QFBuilder range = new QFBuilder("model", "=", LongUtil.toLong(modelId))
                .add("entityid", "in", entityIds)
                .and("entityname", "=", entityName);
        DynamicObject[] permClassEntities = BusinessDataServiceHelper.load("bcm_permclass_entity", new StringJoiner(".")
                .add("permclass")
                .add("id").toString(), range.toArray());
        // A null or empty load result becomes an empty array, so callers can iterate the result
        // without a null check.
        if (permClassEntities == null || permClassEntities.length == 0) {
            permClassEntities = new DynamicObject[0];
        }
        return permClassEntities;
    }

    /**
     * 创建QFBuilder
     * 按照模型id 和实体id 获取 实体组id
     */
    public static DynamicObject[] getPermClassId(String entityName, Long modelId, Set<Long> entityIds,String bizAppId) {
        // Builds the same model, entity-id and entity-name filter and the same permclass.id
        // selection as the three-argument overload.
        QFBuilder range = new QFBuilder("model", "=", LongUtil.toLong(modelId))
                .add("entityid", "in", entityIds)
                .and("entityname", "=", entityName);
        String permClassEntity = "bcm_permclass_entity";

        DynamicObject[] permClassEntities = BusinessDataServiceHelper.load(permClassEntity, new StringJoiner(".")
                .add("permclass")
                .add("id").toString(), range.toArray());
        if (permClassEntities == null || permClassEntities.length == 0) {
            permClassEntities = new DynamicObject[0];
        }
        return permClassEntities;
    }

    /**
     * 获取用户所有数据权限信息
     *
     * @param permClassId 权限组id
     * @param modelId     模型id
     * @param userId      用户id
     */
    public static DynamicObject[] getUserAllPermission(Long permClassId, Long modelId, Long userId) {

        // Users with root permission on the model get an empty array, so an empty result means
        // either a root-permission user or a user with no authorization rows.
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId));
        if (adminUserBol) {
            // 超级管理员跳过权限获取
            return new DynamicObject[0];
        }
        // 获取用户组
        Set<String> users = new HashSet<>();
        QFilter qf = new QFilter("user", "=", userId);
        // Reads the user's group memberships from the cache-backed loader; the collected group ids
        // are expanded by PermClassEntityHelper.getRelGroupIds before they are added to the
        // subject set.
        Map<Object, DynamicObject> groupData = BusinessDataServiceHelper.loadFromCache("bos_usergroupstaff",
                "usergroup.id", qf.toArray());
        if (groupData.size() != 0) {
            Set<String> temp = new HashSet<>();
            groupData.forEach((k, v) -> {
                        temp.add(v.getString("usergroup.id"));
                    }
            );
            users.addAll(PermClassEntityHelper.getRelGroupIds(temp));
        }
        // 解析当前用户信息
        users.add(String.valueOf(userId));
        Long[] allUser = new Long[users.size()];
        int i = 0;
        for (String user : users) {
            // Each entry is parsed with Long.valueOf, so every group id returned must be a numeric
            // string.
            allUser[i++] = Long.valueOf(user);
        }

        StringJoiner selectFieldsJoiner = new StringJoiner(",")
                .add("id")
                .add("users")
                .add(new StringJoiner(".").add("entryentity").add("unionpermid").toString())
                .add(new StringJoiner(".").add("entryentity").add("ischeck").toString());
        // Restricts the rows to the given model, to any of the collected user or group ids in the
        // users field and to the given permission class.
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("users", "in", allUser));
        filter.and(new QFilter(new StringJoiner(".")
                .add("authclass")
                .add("id")
                .toString(), "=", permClassId));
        //获取所有用户所有数据权限信息
        DynamicObject[] userPermClassEntityOs = BusinessDataServiceHelper.load("bcm_auth_info",
                selectFieldsJoiner.toString(), filter.toArray());
        return userPermClassEntityOs;
    }

    //从缓存中获取数据
    public static TreeNode getTreeNodeForCache(ApplicationTypeEnum applicationTypeEnum) {

        // The cache key is the permission-tree entity name plus the application number, so each
        // application caches one tree, and the loader below runs only on a miss. Node texts are
        // resolved in the request language of the call that builds the tree.
        return GlobalCacheServiceHelper
                .getOrLoadFromCommonCache(BcmUnionPermPlugin.BcmUnionPermTree.getEntityName() + applicationTypeEnum.getAppnum(), () -> {
                    TreeNode root = createRoot();
                    DynamicObject[] permTrees = UnionPermCommon.getPermTrees(applicationTypeEnum);
                    // Without permission rows the tree holds only the root node, with no cloud or
                    // app nodes.
                    if (permTrees == null || permTrees.length == 0) {
                        return root;
                    }

                    List<CloudNode> rows = getCloudNodes(applicationTypeEnum);
                    Map<String, String> allAppIdNameMap = getAllAppIdNameMap();
                    // Each row becomes a cloud node under the root and an app node under that
                    // cloud; because the rows are sorted by cloud sequence, clouds appear in
                    // ascending cloud_seq order.
                    for (CloudNode row : rows) {
                        String cloudId = row.getCloudId();
                        String appId = row.getAppId();

                        TreeNode cloudNode = new TreeNode("root#tree", cloudId, row.getCloudName(), true);
                        cloudNode.setIsOpened(true);
                        root.addChild(cloudNode);

                        String appName = allAppIdNameMap.get(appId);
                        TreeNode appNode = new TreeNode(cloudId, appId, appName, true);
                        appNode.setIsOpened(true);
                        cloudNode.addChild(appNode);

                        // The map is created fresh for each row, so every app node gets its own
                        // group nodes and leaves built from the same permission rows.
                        Map<String, TreeNode> nodeMap = new HashMap<>();
                        for (DynamicObject perm : permTrees) {
                            String parentNodeId = perm.getString("entitynumber");
                            ILocaleString localeString = perm.getLocaleString("nodename");
                            String nodeName = localeString.get(RequestContext.get().getLang().name());
                            // A row with permitemid "0" describes a group: it names the group node
                            // keyed by its entitynumber and opens it. Any other row becomes a leaf
                            // whose parent is the group with the same entitynumber, created on
                            // demand if its "0" row has not been seen yet.
                            if ("0".equals(perm.getString("permitemid"))) {
                                //在nodeMap中查找节点
                                TreeNode treeNode = getTreeNodeById(nodeMap, parentNodeId);
                                treeNode.setText(nodeName);
                                treeNode.setIsOpened(true);
                            } else {
                                TreeNode newNode = new TreeNode(parentNodeId, perm.getString("id"),
                                        nodeName, perm);
                                TreeNode parentNode = getTreeNodeById(nodeMap, parentNodeId);
                                parentNode.addChild(newNode);
                            }
                        }
                        nodeMap.forEach((parentNodeId, parentNode) -> {
                            // Only groups that have children and have been opened are attached
                            // under the app node, with their parent id reset to the app id.
                            if (parentNode.getChildren() != null && parentNode.getIsOpened()) {
                                parentNode.setParentid(appNode.getId());
                                appNode.addChild(parentNode);
                            }
                        });
                    }
                    return root;
                });
    }

    @NotNull
    private static TreeNode getTreeNodeById(Map<String, TreeNode> nodeMap, String id) {
        // Creates a placeholder group node the first time an id is seen; its text is filled in
        // later by the matching "0" row.
        return nodeMap.computeIfAbsent(id, key -> new TreeNode(null, id, null, true));
    }


    /**
     * 按应用获取权限树节点
     */
    public static DynamicObject[] getPermTrees(ApplicationTypeEnum applicationTypeEnum) {
        StringJoiner selectFieldJoiner = new StringJoiner(",")
                .add("id")
                .add("permitemid")
                .add("entitynumber")
                .add("nodename");
        // 创建QFBuilder
        QFBuilder qfBuilder = new QFBuilder().add(new QFilter("appnumber","=",applicationTypeEnum.getAppnum()));
        // Loads id, permitemid, entitynumber and nodename for every permission-tree row whose
        // appnumber equals the application's number.
        return BusinessDataServiceHelper.load(BcmUnionPermPlugin.BcmUnionPermTree.getEntityName(), selectFieldJoiner.toString(),
                qfBuilder.toArray());
    }

    /**
     * 按照模块获取节点信息
     *
     * @param applicationTypeEnum
     */
    private static List<CloudNode>  getCloudNodes(ApplicationTypeEnum applicationTypeEnum) {
        DataSet appDataSet = getAppName(applicationTypeEnum.getAppnum());
        List<CloudNode> rows = new ArrayList<CloudNode>(8);
        // The DataSet is closed in finally, so it is released even if reading a row throws.
        try {
            while (appDataSet.hasNext()) {
                Row row = appDataSet.next();
                CloudNode cloudNode = new CloudNode(
                        row.getString("cloud_id"),
                        row.getString("cloud_name"),
                        row.getInteger("cloud_seq"),
                        row.getString("app_id"),
                        row.getString("app_number"));
                rows.add(cloudNode);
            }
        } finally {
            appDataSet.close();
        }
        // Sorts ascending by cloud_seq through CloudNode.compareTo.
        Collections.sort(rows);
        return rows;
    }


    private static TreeNode createRoot() {
        String roleName = ResManager.loadKDString("功能权限", "UnionPermCommon_0", "fi-bcm-formplugin", new Object[0]);
        return new TreeNode("", "root#tree", roleName, true);
    }

    /**
     * Selects the cloud id, localized cloud name, cloud sequence, app id and app number for the
     * app with the given number. It requires deploy status '2' and skips any app whose own id or
     * master id appears in the runtime table flagged as an all-user app; the two parameters bind,
     * in order, the locale and the app number.
     */
    private static DataSet getAppName(String app) {
        String langStr = RequestContext.get().getLang().name();
        StringBuilder sb = new StringBuilder(1400)
                .append("select cloudl.fid cloud_id, cloudl.fname cloud_name, cloud.fseq cloud_seq, ")
                .append(" app.FID app_id, app.fnumber app_number ")
                .append(" from t_meta_bizapp app ")
                .append(" INNER JOIN t_meta_bizcloud cloud ON (cloud.FID = app.FBIZCLOUDID) ")
                .append(" INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = cloud.FID AND cloudl.FLOCALEID = ?)")
                .append(" WHERE NOT EXISTS (SELECT 1 FROM t_meta_appruntime appr ")
                .append(" WHERE (app.fid = appr.fid OR app.fmasterid = appr.fid) AND appr.falluserapp = '1')")
                .append(" AND app.fdeploystatus = '2' ").append(" and app.fnumber = ? ");
        return DB.queryDataSet("kd.fi.bcm.common.cache.business.UnionPermTree.getAppName", DBRoute.meta, sb.toString(),
                new Object[]{langStr, app});
    }

    private static Map<String,String> getAllAppIdNameMap(){
        DynamicObjectCollection allBizApps = BizAppServiceHelp.getAllBizApps();
        if(null == allBizApps || allBizApps.isEmpty()){
            return new HashMap<>(1);
        }
        // Collects every parent id, so any app that is the parent of another app can be left out
        // of the map.
        List<String> allParentIds = allBizApps.stream()
                .map(dobj -> dobj.getString("parentid"))
                .collect(Collectors.toList());

        Map<String, String> map = new HashMap<>(allBizApps.size());
        allBizApps.stream()
                .filter(x -> !allParentIds.contains(x.getString("id")))
                .forEach(dobj -> {
                    String id = dobj.getString("id");
                    String name = dobj.getString("name");
                    String masterId = dobj.getString("masterid");
                    // The name is keyed by masterid when one is set and by id otherwise. For
                    // example, app B with id 20 and masterid 10 is stored under "10".
                    if(StringUtils.isEmpty(masterId)){
                        map.put(id, name);
                    } else {
                        map.put(masterId,name);
                    }
                });
        return  map;
    }

    



    /**
     * 应用树 内部节点
     */
    static class CloudNode implements Comparable<CloudNode> {
        private String cloudId;
        private String cloudName;
        private Integer cloudSeq;
        private String appId;
        private String appNumber;

        CloudNode(String cloudId, String cloudName, Integer cloudSeq, String appId, String appNumber) {
            this.cloudId = cloudId;
            this.cloudName = cloudName;
            this.cloudSeq = cloudSeq;
            this.appId = appId;
            this.appNumber = appNumber;
        }

        @Override
        public int compareTo(CloudNode o) {
            // Orders by cloud sequence ascending, e.g. 3 against 5 gives -2; both sequences are
            // unboxed, so neither may be null.
            return this.cloudSeq - o.getCloudSeq();
        }

        public String getCloudId() {
            return cloudId;
        }

        public String getCloudName() {
            return cloudName;
        }

        public Integer getCloudSeq() {
            return cloudSeq;
        }

        public String getAppId() {
            return appId;
        }

        public String getAppNumber() {
            return appNumber;
        }
    }

}
