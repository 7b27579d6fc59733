/*
 * Static helpers for the module repository: they check whether a module number exists or a module
 * is still referenced, create a module record from a parameter map, and read catalogs and modules
 * into plain maps. The methods share only constant entity and table names, so each call queries or
 * saves on its own. getModuleList returns catalog rows first, then module rows, all with the same
 * keys (id, name, number, parent, type, moduleType). A caller can build a tree from them by
 * matching each row's parent to another row's id.
 */
package kd.fi.bcm.formplugin.disclosure.module;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.ResultSetHandler;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.disclosure.Enums.AppCatalogTypeEnum;

import org.apache.commons.collections.CollectionUtils;

/**
 * 报告模块构造帮助类
 */
public class ModuleServiceHelper {

    /**
     * Passed as the second argument to PermClassEntityHelper.savePermClass once a module is saved.
     */
    private static final String FIDMMODEL = "fidmmodel";
    private static final String ENTITY_NAME_MODULE="fidm_modulerepository";
    private static final String T_CHAPTERMODULE_ENTITY="t_fidm_chaptermodule";

    /**
     * 判定模块编码是否存在
     * @param modelId
     * @param moudelNumber
     * @param bizAppid
     * @return Boolean
     * */
    public static boolean isExsistMoudleNumber(Long modelId, String moudelNumber, String bizAppid) {
        // The scope value comes from the catalog type that AppCatalogTypeEnum resolves for
        // bizAppid, so the same number may exist once per model and scope.
        return QueryServiceHelper.exists(ENTITY_NAME_MODULE, new QFilter("model", "=", modelId).and("number", "=", moudelNumber).and("scope", "=", AppCatalogTypeEnum.getCatalogByAppId(bizAppid).getType()).toArray());
    }

    /**
     * 判定模块是否被章节引用
     * @param moduleId
     * @return Boolean
     * */
    public static boolean isEntityReferenced(Long moduleId){
        // Limit 1 means the query returns at most one id, which is enough to know whether any
        // chapter link row points at this module.
        String sql = "select fid from " + T_CHAPTERMODULE_ENTITY + " where fmoduleid = " + moduleId + " limit 1";
        Set<Long> fids = DB.query(BCMConstant.DBROUTE, sql, new ResultSetHandler<Set<Long>>() {
            @Override
            public Set<Long> handle(ResultSet rs) throws Exception {
                Set<Long> set = new HashSet<>(12);
                while (rs.next()) {
                    set.add(rs.getLong("fid"));
                }
                return set;
            }
        });
        // True when at least one link row was found, for example a single row with fmoduleid equal
        // to moduleId.
        return !CollectionUtils.isEmpty(fids);
    }

    /**
     * 判定模块是否被应用
     * @param moduleIds
     * @return Boolean
     * */
    public static boolean isModuleReferenced(List<Long> moduleIds) {
        // Looks for module records whose copyfrom field holds any of the given ids, meaning
        // another module was copied from one of them.
        return QueryServiceHelper.exists(ENTITY_NAME_MODULE, new QFilter("copyfrom", "in", moduleIds).toArray());
    }

    /**
     * 构造模块
     *
     * @param modelId, params, bizAppid
     */
    public static void saveModuleToRepositoryList(Long modelId, Map<String, Object> params, String bizAppid) {
        // Text fields are copied from params as they are; the template, catalog and dataset ids go
        // through LongUtil.toLong.
        DynamicObject module = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME_MODULE);
        module.set("model", modelId);
        module.set("number", params.get("number"));
        module.set("name", params.get("name"));
        module.set("type", params.get("type"));
        module.set("description", params.get("description"));
        module.set("template", LongUtil.toLong(params.get("templateId")));
        module.set("catalog", LongUtil.toLong(params.get("catalog")));
        // Creator and modifier are both the current user, because the record is new.
        module.set("modifier", RequestContext.get().getCurrUserId());
        module.set("creator", RequestContext.get().getCurrUserId());
        // Scope and comefrom both take the same catalog type, which is resolved from bizAppid.
        module.set("scope", AppCatalogTypeEnum.getCatalogByAppId(bizAppid).getType());
        module.set("status", "1");
        module.set("applytype", "1");
        module.set("comefrom", AppCatalogTypeEnum.getCatalogByAppId(bizAppid).getType());
        module.set("datasetid", LongUtil.toLong(params.get("datasetId")));
        // Permclass is set only when permclassId is present; otherwise the field keeps its
        // default.
        if (params.get("permclassId") != null) {
            module.set("permclass", LongUtil.toLong(params.get("permclassId")));
        }
        module.set("properties", params.get("propertiesStr"));
        // The module is saved first, then the same object is handed to the permission class
        // helper.
        SaveServiceHelper.save(new DynamicObject[]{module});
        PermClassEntityHelper.savePermClass(module, FIDMMODEL);
    }

    /**
     * 获取模块列表（目录和模块）
     *
     * @param dmModelId
     * @return List<Map<String, Object>>
     */
    public static List<Map<String, Object>> getModuleList(Long dmModelId) {
        List<Map<String, Object>> result = new ArrayList<>();
        String catalogFields = "id,name,number,parent,catalogtype";
        QFBuilder catalogBuilder = new QFBuilder("model", "=", dmModelId);
        catalogBuilder.add("catalogtype", "in", Arrays.asList("0", "2"));
        // Only catalogs of type "0" or "2" are read, sorted by level and then sequence, so parents
        // tend to come before their children.
        DynamicObjectCollection catalogs = QueryServiceHelper.query("fidm_modulecatalog", catalogFields, catalogBuilder.toArray(), "level,sequence");
        // With no catalogs, the module query is skipped as well, so the result stays empty.
        if (CollectionUtils.isEmpty(catalogs)) {
            return result;
        }
        for (DynamicObject catalogDy : catalogs) {
            Map<String, Object> catalog = new HashMap<>(6);
            catalog.put("id", catalogDy.getString("id"));
            catalog.put("name", catalogDy.getString("name"));
            catalog.put("number", catalogDy.getString("number"));
            catalog.put("parent", catalogDy.getString("parent"));
            // Catalog rows get an empty type and moduleType "0"; module rows below use moduleType
            // "1".
            catalog.put("type", "");
            catalog.put("moduleType", "0");
            result.add(catalog);
        }
        //添加模块
        String moduleFields  = "id,name,number,catalog.id,type";
        QFBuilder moduleBuilder = new QFBuilder("model", "=", dmModelId).add("status", "=", "1");
        // Scope is fixed at "2" here, not resolved from an app id as it is when saving; status
        // must also be "1".
        moduleBuilder.add("scope", "=", "2");
        DynamicObjectCollection modules = QueryServiceHelper.query(ENTITY_NAME_MODULE, moduleFields, moduleBuilder.toArray());
        for (DynamicObject moduleDy : modules) {
            Map<String, Object> module = new HashMap<>(6);
            module.put("id", moduleDy.getString("id"));
            module.put("name", moduleDy.getString("name"));
            module.put("number", moduleDy.getString("number"));
            // A module's parent is its catalog id, which matches the id of a catalog row added
            // above.
            module.put("parent", moduleDy.getString("catalog.id"));
            module.put("type", moduleDy.getString("type"));
            module.put("moduleType", "1");
            result.add(module);
        }
        return result;
    }

    /**
     * 获取模块详情
     *
     * @param dmModelId, moduleId
     * @return Map<String, Object>
     */
    public static Map<String, Object> getModule(Long dmModelId, Long moduleId) {
        String moduleFields  = "id,name,number,catalog.id,type,properties";
        QFBuilder moduleBuilder = new QFBuilder("model", "=", dmModelId).add("id", "=", moduleId);
        moduleBuilder.add("scope", "=", "2");
        // queryOne filters by model, id and scope "2"; if no record matches, the method returns
        // null instead of a map.
        DynamicObject moduleDy = QueryServiceHelper.queryOne(ENTITY_NAME_MODULE, moduleFields, moduleBuilder.toArray());
        Map<String, Object> module = null;
        if (Objects.nonNull(moduleDy)) {
            module = new HashMap<>(6);
            module.put("id", moduleDy.getString("id"));
            module.put("name", moduleDy.getString("name"));
            module.put("number", moduleDy.getString("number"));
            module.put("parent", moduleDy.getString("catalog.id"));
            module.put("type", moduleDy.getString("type"));
            module.put("properties", moduleDy.getString("properties"));
        }
        return module;
    }
}
