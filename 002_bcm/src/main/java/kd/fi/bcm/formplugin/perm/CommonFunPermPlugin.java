/*
 * Records function-permission grants and revocations for the user in the "user" field. The user's
 * direct grants are read from perm_userperm, grouped by the org id column aliased modelid into
 * '@'-joined strings, and kept as a JSON snapshot in the page cache. writeFunPermLog re-queries,
 * compares the result with that snapshot per org and per item, and batch-inserts one log row per
 * difference. The snapshot is rebuilt when the user changes, and on row click or client callback
 * if the cache is empty. Subclasses supply the entity name, the allowed app ids and the
 * app-number-to-id lookup.
 */
package kd.fi.bcm.formplugin.perm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.log.FunctionPermLogHelper;
import kd.fi.bcm.common.enums.log.FunctionPermLogMultiLangEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

import org.apache.commons.collections.CollectionUtils;

public abstract class CommonFunPermPlugin extends AbstractBaseFormPlugin implements RowClickEventListener, BeforeF7SelectListener {

    protected static final String ORG_LIST = "orglist";
    protected static final String ORG_ID = "org_id";
    /**
     * Page-cache key for the snapshot: a JSON map from org id to that org's list of '@'-joined
     * permission strings.
     */
    private static final String BEFORESAVE_ORGSPERMITEMS = "beforeSaveUserOrgsPermItems";

    public void initialize() {
        super.initialize();
        // Registering this plugin as row-click listener on the org grid and as before-F7 listener
        // on the user field is what makes entryRowClick and beforeF7Select fire.
        EntryGrid eg = (EntryGrid) this.getControl(ORG_LIST);
        eg.addRowClickListener(this);
        this.addItemClickListeners("tbmain");
        this.addClickListeners("btn_addnode");
        BasedataEdit user = (BasedataEdit) this.getControl("user");
        user.addBeforeF7SelectListener(this);
    }

    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        String appId = e.getFormShowParameter().getAppId();
        String entity = e.getFormShowParameter().getFormId();
        // The model scope derived from app id and form id is passed to the opened form as the
        // custom parameter FormShowParam_dimensionObjIds.
        String modelScope = ModelPermCommon.getModelScop(appId, entity);
        e.getFormShowParameter().getCustomParams().put("FormShowParam_dimensionObjIds", modelScope);
        e.setCancel(false);
    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("user".equals(e.getProperty().getName())) {
            DynamicObject user = (DynamicObject) this.getModel().getValue("user");
            if (user != null) {
                long uid = user.getLong("id");
                // Save is enabled only when the chosen user differs from getUserId(); choosing
                // oneself leaves the save button as it was.
                if (uid != getUserId()) {
                    this.getView().setEnable(true, new String[]{"baritem_save"});
                }
            }
            // The old snapshot is removed first, so that if the re-query fails and nothing is
            // cached, writeFunPermLog stops early instead of comparing against the previous user's
            // grants.
            clearPermCache();
            //用新选用户的组织权限点刷新保存前缓存
            this.setDefaultUserOrgsPermCache();
        }
    }


    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        // A negative row index means no real row was clicked, so nothing is done.
        if (evt.getRow() < 0) {
            return;
        }
        //保存前缓存为空时重新初始化
        if (StringUtils.isEmpty(getPageCache().get(BEFORESAVE_ORGSPERMITEMS))) {
            this.setDefaultUserOrgsPermCache();
        }
    }

    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Marks the F7 user selection form as having rights before it opens.
        e.getFormShowParameter().setHasRight(true);
    }


    public void clientCallBack(ClientCallBackEvent e) {
        log.info("FunctionPermLogHelper-clientCallBack 异步方法正在执行");
        //保存前缓存为空时重新初始化
        if (StringUtils.isEmpty(getPageCache().get(BEFORESAVE_ORGSPERMITEMS))) {
            this.setDefaultUserOrgsPermCache();
        }
    }

    /**
     * 保存组织授权日志：
     * 对比缓存中的保存前权限点与保存后查库得到的权限点，记录新增和删除的权限点，
     * 有日志写入时以保存后的数据刷新缓存
     */
    protected void writeFunPermLog() {
        DynamicObject user = (DynamicObject) getModel().getValue("user");
        if (user == null) {
            log.info("FunctionPermLogHelper-user == null 当前页面的用户为空--异常");
            return;
        }
        // The snapshot must exist; without it there is nothing to compare with and no log is
        // written.
        String initAllPermItems = this.getPageCache().get(BEFORESAVE_ORGSPERMITEMS);
        if (StringUtils.isEmpty(initAllPermItems)) {
            log.info("FunctionPermLogHelper-writeFunPermLog()-initAllPermItems == null (BEFORESAVE_ORGSPERMITEMS)初始化查库失败！");
            return;
        }
        // 保存前的列表
        Map<String, List<String>> beforeSaveOrgPermItems = (Map<String, List<String>>) SerializationUtils.fromJsonString(initAllPermItems, Map.class);
        Map<String, List<String>> beforeSaveOrgPermItemsBAK = (Map<String, List<String>>) SerializationUtils.fromJsonString(initAllPermItems, Map.class);
        Map<String, List<String>> beforeSaveOrgPermItemsBAK1 = (Map<String, List<String>>) SerializationUtils.fromJsonString(initAllPermItems, Map.class);

        // 保存后的列表
        Map<String, List<String>> afterSaveOrgPermItems = getAfterSaveOrgPermItems();
        if (afterSaveOrgPermItems == null) {
            log.info("FunctionPermLogHelper-writeFunPermLog()-afterSaveOrgPermItems == null 保存后查库失败！");
            return;
        }
        String afterSaveOrgPermItemsJsonStr = SerializationUtils.toJsonString(afterSaveOrgPermItems);
        Map<String, List<String>> afterSaveOrgPermItemsBAK = (Map<String, List<String>>) SerializationUtils.fromJsonString(afterSaveOrgPermItemsJsonStr, Map.class);

        // 获取变更的列表
        //仅保存前有的组织为删除，仅保存后有的组织为新增，两者都有的组织留在BAK中
        beforeSaveOrgPermItems.keySet().removeAll(afterSaveOrgPermItems.keySet());
        afterSaveOrgPermItems.keySet().removeAll(beforeSaveOrgPermItemsBAK.keySet());
        beforeSaveOrgPermItemsBAK.keySet().removeAll(beforeSaveOrgPermItems.keySet());
        beforeSaveOrgPermItemsBAK1.keySet().removeAll(beforeSaveOrgPermItems.keySet());
        afterSaveOrgPermItemsBAK.keySet().removeAll(afterSaveOrgPermItems.keySet());

        //两者都有的组织：分别取出删除和新增的权限点
        for (Map.Entry<String, List<String>> entry : beforeSaveOrgPermItemsBAK.entrySet()) {
            // Shared org B: [b1] minus [b1,b2] leaves [] revoked. The keys match, so get never
            // returns null.
            entry.getValue().removeAll(afterSaveOrgPermItemsBAK.get(entry.getKey()));
        }

        for (Map.Entry<String, List<String>> entry : afterSaveOrgPermItemsBAK.entrySet()) {
            // B: [b1,b2] minus [b1] leaves [b2] granted. BAK1 is needed here because the loop
            // above has already emptied the lists in BAK.
            entry.getValue().removeAll(beforeSaveOrgPermItemsBAK1.get(entry.getKey()));
        }
        ArrayList<DynamicObject> logs = new ArrayList<>();
        // Whole-org revocations and per-item revocations use type 1; whole-org and per-item grants
        // use type 0.
        addPermLogs(beforeSaveOrgPermItems, logs, 1);

        addPermLogs(afterSaveOrgPermItems, logs, 0);

        addPermLogs(beforeSaveOrgPermItemsBAK, logs, 1);

        addPermLogs(afterSaveOrgPermItemsBAK, logs, 0);
        if (logs.size() > 0) {
            // The cache is updated before the insert, so a failed insert still moves the baseline,
            // and the next call does not log the same changes again.
            this.getPageCache().put(BEFORESAVE_ORGSPERMITEMS, afterSaveOrgPermItemsJsonStr);
            try {
                FunctionPermLogHelper.batchInsertFunctionPermLog(logs);
            } catch (Exception e) {
                log.error(e);
                log.info("FunctionPermLogHelper.batchInsertFunctionPermLog 执行异常");
            }
        }
    }

    /**
     * Maps the app number, the last '@' field of a permission string, to the app id stored on each
     * log row.
     */
    protected abstract String getAppIdByAppNum(String appNum);

    /**
     * 增加或删除的权限点日志
     *
     * @param userFuncPermModels 组织id对应的权限点数据(单组织为多个权限点)
     * @param logs               日志列表
     * @param logType            1 为删除，0 为新增
     */
    private void addPermLogs(Map<String, List<String>> userFuncPermModels, List<DynamicObject> logs, int logType) {
        // Only a map with no orgs stops here. An org with an empty list, such as B:[] above,
        // passes but adds no rows.
        if (userFuncPermModels.values().isEmpty()) {
            return;
        }
        // The user is read again here; writeFunPermLog has already returned if it was null.
        DynamicObject dy = (DynamicObject) this.getModel().getValue("user");
        String usernumber = dy.getString("number");
        String username = dy.getString("name");

        String operationName = FunctionPermLogMultiLangEnum.DIRECT_Distribute.getOperateName();
        if (logType == 1) {
            operationName = FunctionPermLogMultiLangEnum.DIRECT_DelDistribute.getOperateName();
        }

        //权限点格式：模型id@用户id@实体编码@权限点id@实体名称@权限点名称@应用编码
        for (Map.Entry<String, List<String>> entry : userFuncPermModels.entrySet()) {
            List<String> permItemsList = entry.getValue();
            for (String permItem : permItemsList) {
                // Fields 4 and 5 are the entity name and permission item name, following the order
                // built in getPermItemsMap. They are null when the string is shorter, and the app
                // number is always taken from the last field.
                String[] permItems = permItem.split("@");
                String entityname = permItems.length < 5 ? null : permItems[4];
                String permitemname = permItems.length < 6 ? null : permItems[5];
                String appnum = permItems[permItems.length - 1];
                String appId = getAppIdByAppNum(appnum);
                // The map key is the org id string, so a non-numeric key would throw
                // NumberFormatException here.
                DynamicObject funcLog = FunctionPermLogHelper.newFunctionPermLog(Long.parseLong(entry.getKey()), usernumber, username, entityname, permitemname, "", operationName, appId);
                logs.add(funcLog);
            }
        }
    }

    /**
     * 以当前用户查库结果初始化保存前缓存
     */
    private void setDefaultUserOrgsPermCache() {
        // A null result means the query threw; the cache is then left as it was.
        Map<String, List<String>> afterSaveMap = getAfterSaveOrgPermItems();
        if (afterSaveMap == null) {
            return;
        }
        this.getPageCache().put(BEFORESAVE_ORGSPERMITEMS, SerializationUtils.toJsonString(afterSaveMap));
    }

    /**
     * Returns null only when the query threw. No user, or no grants, gives an empty map instead.
     */
    private Map<String, List<String>> getAfterSaveOrgPermItems() {
        DynamicObjectCollection orgsAllPermItems = getUserOrgsAllPermItems();
        if (orgsAllPermItems == null) {
            return null;
        }
        Map<String, List<String>> afterSaveMap = getPermItemsMap(orgsAllPermItems);

        return afterSaveMap;
    }

    /**
     * 按组织分组的权限点
     *
     * @param initAllPermItem 查库得到的权限点
     * @return 【模型id:（模型id@用户id@实体编码@权限点id@实体名称@权限点名称@应用编码），...】
     */
    private Map<String, List<String>> getPermItemsMap(DynamicObjectCollection initAllPermItem) {
        if (CollectionUtils.isEmpty(initAllPermItem)) {
            return Collections.emptyMap();
        }
        // Rows are grouped by modelid. Each row becomes, for example,
        // "m@u@e@p@EntName@ItemName@app", and the field order is what addPermLogs indexes into.
        Map<String, List<DynamicObject>> modelMap = initAllPermItem.stream().collect(Collectors.groupingBy(t -> t.getString("modelid")));
        Set<String> keySet = modelMap.keySet();
        Map<String, List<String>> permMaps = new HashMap<>(keySet.size());
        for (Map.Entry<String, List<DynamicObject>> entry : modelMap.entrySet()) {
            List<String> collect = entry.getValue().stream().map(t -> t.getString("modelid") + "@" + t.getString("userid") + "@" + t.getString("entitynumber") + "@" + t.getString("permitemid") + "@" + t.getString("entityname") + "@" + t.getString("permitemname") + "@" + t.getString("appnum")).collect(Collectors.toList());
            permMaps.put(entry.getKey(), collect);
        }
        return permMaps;
    }

    protected abstract String getEntityName();

    protected abstract List<String> getAppIds();

    /**
     * @return 当前用户在各组织上的直接授权权限点
     */
    private DynamicObjectCollection getUserOrgsAllPermItems() {
        // Only direct grants count: dimtype equal to the subclass entity name, bizapp in the
        // subclass app ids, and the selected user's id.
        QFilter directPermFilter = new QFilter("dimtype", "=", getEntityName());
        directPermFilter.and("entryentity.bizapp", "in", getAppIds());
        DynamicObject user = (DynamicObject) this.getModel().getValue("user");
        if (user == null) {
            // With no user an empty collection is returned, not null, so an empty snapshot is
            // cached rather than skipped.
            return new DynamicObjectCollection();
        }

        directPermFilter.and("user.id", "=", user.getLong("id"));

        String userPermSelectFields = "id,org.id as modelid,user.id as userid,user.name as username,user.number as usernumber,entryentity.entitytype.name as entityname,entryentity.permitem.name as permitemname,entryentity.entitytype.number as entitynumber,entryentity.permitem.id as permitemid,entryentity.bizapp as appnum";

        DataSet perm_userperm = null;
        DataSet queriedPerm = null;

        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();

        try {
            queriedPerm = QueryServiceHelper.queryDataSet(this.getClass().getName(), "perm_userperm", userPermSelectFields, new QFilter[]{directPermFilter}, "");
            // distinct drops duplicate rows so the same item is not listed twice under one org.
            perm_userperm = queriedPerm.distinct();
            ORMImpl orm = new ORMImpl();
            //数据库返回结果
            dynamicObjects = orm.toPlainDynamicObjectCollection(perm_userperm);

        } catch (Exception e) {
            // A failed query is logged and yields null, so it is not taken for a user with no
            // grants.
            log.info("FunctionPermLogHelper-DataSet perm_userperm 执行查库异常");
            return null;
        } finally {
            // Both datasets are closed in finally, also when the query threw and null is returned.
            if (perm_userperm != null) {
                perm_userperm.close();
            }
            if (queriedPerm != null) {
                queriedPerm.close();
            }
        }

        return dynamicObjects;
    }

    private void clearPermCache() {
        this.getPageCache().remove(BEFORESAVE_ORGSPERMITEMS);
    }
}
