/*
 * Logs function-permission changes made to a role. Before each operation it saves the role's
 * current permission rows, read through perm_roleperm and t_perm_rolepermdetial as
 * "entityTypeId|permItemId" strings, into the page cache. writePermLogs re-reads them, compares
 * the old and new lists, and batch-inserts one log per removed or added item, naming items through
 * a perm_permitem id-to-name map cached at initialize. It also keeps the nodeMap$tree_funcpermOld
 * tree cache and writes app logs tagged with the subclass page number.
 */
package kd.fi.bcm.formplugin.perm;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.formplugin.plugin.RoleEditNewPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.log.FunctionPermLogHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.log.FunctionPermLogMultiLangEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.IOperationLog;

public abstract class CommonRoleEditPlugin extends RoleEditNewPlugin implements IOperationLog {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(RoleEditPlugin.class);

    private static final String NUMBER = "number";
    private static final String NAME = "name";
    /**
     * Page-cache key for the JSON map from permission item id to name, built once per page.
     */
    private static final String PERMITEMMAP_CACHE = "permItemMap";
    private static final String nodeMapTreeOldCache = "nodeMap$tree_funcpermOld";
    private static final String currentNodeMapTreeCache = "nodeMap$tree_funcperm";
    /**
     * Page-cache key for the JSON list of "entity|item" strings captured in beforeDoOperation.
     */
    private static final String PERM_CACHE_LIST = "role_perm_cache_list";
    //功能权限角色模型id
    private static Long RoleModelId = 17299999999L;

    @Override
    public void initialize() {
        super.initialize();
        // The name map is loaded only when the page cache does not already hold it.
        if (StringUtils.isEmpty(getPageCache().get(PERMITEMMAP_CACHE))) {
            initPermKeys();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setVisible(false, "baritem_org2usrgrp");
    }

    /**
     * 切换角色初始化缓存
     */
    @Override
    protected void initializeDataPermCache() {
        super.initializeDataPermCache();
        // Runs after the parent has set up its caches, so the tree cache that setPermCache copies
        // from is already in place.
        setPermCache();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // A snapshot is taken before every operation, not only save, so writePermLogs always
        // compares against the most recent one.
        getPageCache().put(PERM_CACHE_LIST, SerializationUtils.toJsonString(this.getRolePermission()));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
    }

    protected void writePermLogs() {
        String usernumber = getModel().getValue(NUMBER).toString();
        String username = getModel().getValue(NAME).toString();
        if (StringUtils.isEmpty(usernumber) || StringUtils.isEmpty(username)) {
            return;
        }
        String permItemMapString = getPageCache().get(PERMITEMMAP_CACHE);
        // Without the item name map no logs are written.
        if (permItemMapString == null) {
            return;
        }
        Map<String, String> permItemMap = (Map<String, String>) SerializationUtils.fromJsonString(permItemMapString, Map.class);
        //[实体id|权限项 ...]
        List<String> nodeMapOld = (List<String>) SerializationUtils.fromJsonString(getPageCache().get(PERM_CACHE_LIST), List.class);
        List<String> nodeMapNew = getRolePermission();
        // 复制出新集合，保留原始数据
//        nodeMapOldTemp 保留保存前原始数据
        List<String> nodeMapOldTemp = Lists.newArrayListWithCapacity(nodeMapOld.size());
        Collections.addAll(nodeMapOldTemp, new String[nodeMapOld.size()]);
        Collections.copy(nodeMapOldTemp, nodeMapOld);
//       addMapNewTemp 为新增的节点
        List<String> addMapNewTemp = Lists.newArrayListWithCapacity(nodeMapNew.size());
        Collections.addAll(addMapNewTemp, new String[nodeMapNew.size()]);
        Collections.copy(addMapNewTemp, nodeMapNew);
        // Example: old [E1|p1, E1|p2], new [E1|p2, E2|p3]. nodeMapOld becomes [E1|p1] (removed)
        // and addMapNewTemp becomes [E2|p3] (added).
        nodeMapOld.removeAll(nodeMapNew);
        addMapNewTemp.removeAll(nodeMapOldTemp);
        ArrayList<DynamicObject> logs = new ArrayList<>();
        if (nodeMapOld.size() > 0) {
            // Type 0 logs removals; type 1 logs additions.
            setLogs(logs, usernumber, username, permItemMap, nodeMapOld, 0);
        }

        if (addMapNewTemp.size() > 0) {
            setLogs(logs, usernumber, username, permItemMap, addMapNewTemp, 1);
        }

        if (logs.size() > 0) {
            try {
                //批量记录
                FunctionPermLogHelper.batchInsertFunctionPermLog(logs);
                //每次刷新缓存以页面新值为准
                clearPermCache();
                // The new list becomes the snapshot so the next call compares from this state. If
                // the insert throws KDException, the old snapshot stays.
                setPermCache();
                getPageCache().put(PERM_CACHE_LIST, SerializationUtils.toJsonString(nodeMapNew));
            } catch (KDException e) {
                log.error(e);
            }

        }
    }

    private List<String> getRolePermission() {
        String roleId = (String) this.getModel().getDataEntity().getPkValue();
        //获取perm_roleperm（角色权限表）
        DynamicObject role = BusinessDataServiceHelper.loadSingleFromCache("perm_roleperm", new QFilter[]{new QFilter("roleid", "=", roleId)});

        if (Objects.isNull(role)) {
            // If the role has no perm_roleperm record, the list is empty, so every item in the old
            // snapshot counts as removed.
            return Collections.EMPTY_LIST;
        }
        String fid = role.getString("id");
        //获取t_perm_rolepermdetial(角色权限详情表)
        return DB.query(DBRoute.permission, String.format("select fpermitemid,fentitytypeid from t_perm_rolepermdetial  where fid = '%s'", fid), rs ->
                {
                    List<String> res = Lists.newArrayListWithCapacity(100);
                    while (rs.next()) {
                        res.add((rs.getString("fentitytypeid")) + "|" + rs.getString("fpermitemid"));
                    }
                    return res;
                }

        );
    }

    private void setLogs(ArrayList<DynamicObject> logs, String usernumber, String username, Map<String, String> permItemMap, List<String> nodeMap, int operatType) {
        String appId = this.getView().getFormShowParameter().getAppId();

        //根据实体编码取实体名称
        for (String permitem : nodeMap) {
            String entityNumber = getPermEntity(permitem);
            String permNumber = getPermItem(permitem);
            // The display name is looked up from metadata by the entity part before '|'.
            String entityName = MetadataServiceHelper.getDataEntityType(entityNumber).getDisplayName().getLocaleValue();
            String opration = FunctionPermLogMultiLangEnum.RoleEite_DelDistribute.getOperateName();
            if (operatType == 1) {
                opration = FunctionPermLogMultiLangEnum.RoleEite_Distribute.getOperateName();
            }
            // The item name comes from the cached map by item id; an id missing from the map gives
            // null.
            DynamicObject funcPermLog = FunctionPermLogHelper.newFunctionPermLog(RoleModelId, usernumber, username, entityName, permItemMap.get(permNumber), "", opration, appId);
            logs.add(funcPermLog);
        }
    }

    /**
     * 只需要清除修改前缓存
     */
    private void clearPermCache() {
        getPageCache().remove(nodeMapTreeOldCache);
    }


    /**
     * 设置权限（角色）修改前缓存：首次打开时置为空，否则取当前权限树缓存
     */
    private void setPermCache() {
        String pageId = this.getView().getPageId();
        //对比页面的pageid是不是打开的终端的pageid
        if (pageId != null && !pageId.contains(getPageNumber()) && StringUtils.isEmpty(getPageCache().get("isHavCreated")) && getPageCache().get(nodeMapTreeOldCache) == null) {
            getPageCache().put(nodeMapTreeOldCache, "{}");
            getPageCache().put("isHavCreated", "1");
            return;
        }
        //旧值为空时取当前值
        if (getPageCache().get(nodeMapTreeOldCache) == null && getPageCache().get(currentNodeMapTreeCache) != null) {
            getPageCache().put(nodeMapTreeOldCache, getPageCache().get(currentNodeMapTreeCache));
        }
    }

    private String getPermEntity(String permItemString) {
        return permItemString.split("\\|")[0];
    }

    private String getPermItem(String permItemString) {
        String[] first = permItemString.split("\\|");
        // Takes the text after '|' up to the first '@', e.g. "E1|p1@x" gives "p1".
        return first[1].split("@")[0];
    }

    private void initPermKeys() {
        if (StringUtils.isEmpty(getPageCache().get(PERMITEMMAP_CACHE))) {
            HashMap<String, String> map1 = new HashMap<>(1500);
            // The map is keyed by each loaded object's id and holds its name.
            BusinessDataServiceHelper.loadFromCache("perm_permitem", "number,name", new QFilter[0]).values().stream().forEach(k -> map1.put(k.getString("id"), k.getString("name")));
            getPageCache().put(PERMITEMMAP_CACHE, SerializationUtils.toJsonString(map1));
        }
    }

    @Override
    public String getBizEntityNumber() {
        // Null here means buildLogInfo in writeLog receives a null entity number.
        return null;
    }

    @Override
    public String getBizAppId() {
        return this.getView().getFormShowParameter().getAppId();
    }

    protected abstract String getPageNumber();

    @Override
    public void writeLog(String opName, String opDescriotion) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, null, this.getBizEntityNumber());
        // The log's business object id is the subclass page number.
        logInfo.setBizObjID(getPageNumber());
        logService.addLog(logInfo);
    }

}
