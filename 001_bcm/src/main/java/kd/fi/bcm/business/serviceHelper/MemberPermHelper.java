/*
 * Answers permission questions for the current user, or a given one: which models they may
 * administer and what access they have to single dimension members. Member-level work goes to a
 * new MemberPermSpreadLogic on each call. Model access is read here from bcm_modelperm
 * (epm_modelperm for BGMD), whose entries list users and user groups. A user matches an entry
 * directly or through any group from UserDistributeServiceHelper. Model admins skip member checks
 * in getPermByMemberIds and the check methods. Several lookups are memoised in ThreadCache, so
 * later calls in the same thread reuse the first answer.
 */
package kd.fi.bcm.business.serviceHelper;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.ICache;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.util.ParamCheck;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * Stateless holder of static helpers; each call creates whatever helper objects it needs, so
 * nothing is shared between calls except the thread and global caches it reads.
 */
public class MemberPermHelper {
    /**
     * Role numbers looked up in bcm_perm_role by isManager: the BCM one for the CM application,
     * the RPT one for the RPT application.
     */
    public final static String ROLEADMINBCM = "Role-Admin_bcm";
    public final static String ROLEADMINRPT = "Role-Admin_rpt";
    /**
     * Field names used in queries on dimension member entities.
     */
    public final static String NUMBER = "number";
    public final static String ID = "id";


    /**
     * Delegates to MemberPermSpreadLogic with only a dimension id; the model is not passed here.
     */
    public static Set<Long> getNoPermMembers(Object dimensionId) {
        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();
        return mp.getNoPermtMembers(dimensionId);
    }

    /**
      * @Description 获取被成员级权限控制的成员
      * @param dimensionType
      * @param modelId
      * @return
    */
    public static Set<Long> getNoPermMembers(String dimensionType, Object modelId)  {
        // Takes the dimension type as given and passes it straight on, while getNoPermMemberNums
        // first converts its type to an entity name.
        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();
        return mp.getNoPermtMembers(dimensionType, modelId);
    }
    
    /**
    * @Description 获取被成员级权限控制的成员编码
    * @param dimensionType
    * @param modelId
    * @return
    */
   public static Set<String> getNoPermMemberNums(String dimensionType, Object modelId)  {
       // The dimension type is turned into its member entity name through DimEntityNumEnum both
       // for the id lookup and for the number query, so ids and numbers come from the same entity.
       Set<Long> ids = getNoPermMembers(DimEntityNumEnum.getEntieyNumByNumber(dimensionType), modelId);
       QFilter idFilter = new QFilter(ID, "in", ids);
       DynamicObjectCollection doc = QueryServiceHelper.query(DimEntityNumEnum.getEntieyNumByNumber(dimensionType), NUMBER, new QFilter[]{idFilter});
       // Collected into a set, so two members sharing a number show up once.
       return doc.stream().map(d -> d.getString(NUMBER)).collect(Collectors.toSet());
   }

    /**
      * @Description 获取被设置为只读的成员
      * @param dimensionType
      * @param modelId
      * @return
    */

    public static Set<Long> getNoPermReadOnlyMembers(String dimensionType, Object modelId) {
        // Pure delegation; the returned set is whatever the spread logic builds for read-only
        // members.
        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();
        return mp.getNoPermtReanOnlyMembers(dimensionType, modelId);
    }

    public static Set<Long> getNoPermMembersIds(String dimensionType, Object modelId) {
        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();
        return mp.getNoPermtMembersIds(dimensionType, modelId);
    }

    /**
     * 获取合并方案成员权限
     * @param entityName
     * @param modelid
     * @param queryNodes
     * @return
     */
    public static Map<Long, Integer> getCslSchemePermission(String entityName, Long modelid, DynamicObjectCollection queryNodes) {
        // Passes the caller's already queried scheme nodes through, so the spread logic works on
        // that collection rather than loading its own.
        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();
        return mp.getCslMemberPermission(entityName, modelid, queryNodes);
    }
    
    public static Map<Long, Integer> getMemberPermission(String entityName, long dimensionId, Object modelid) {
        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();
        // Asks for every PermEnum value at once for the current user, then flattens the
        // value-to-members map into a member-to-value map.
        return permMapTransform(mp.getCommonPermissions(entityName, dimensionId, modelid, Arrays.asList(PermEnum.values()), RequestContext.get().getCurrUserId()));
    }

    // 以成员为key的权限map
    private static Map<Long, Integer> permMapTransform(Map<Integer, Set<Long>> commonPermissions) {
        // Inverts {permission value -> member ids} into {member id -> permission value}; for
        // example {1:{10,11}, 2:{12}} becomes {10:1, 11:1, 12:2}.
        Map<Long, Integer> map = Maps.newHashMap();
        for (Map.Entry<Integer, Set<Long>> entry : commonPermissions.entrySet()) {
            Set<Long> memberIds = entry.getValue();
            // Empty or null member sets are skipped, so a permission with no members adds nothing.
            if (!CollectionUtils.isEmpty(memberIds)) {
                memberIds.forEach(t -> {
                    // If a member appears under two permission values, whichever entry is visited
                    // later overwrites the earlier one.
                    map.put(t, entry.getKey());
                });
            }
        }
        return map;
    }
    
    public static Map<Long, Integer> getMemberPermission(String entityName, long dimensionId, Object modelid,Long loginuserId) {
        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();
        // Same as the overload above but for an explicit user id instead of the one in the request
        // context.
        return permMapTransform(mp.getCommonPermissions(entityName, dimensionId, modelid, Arrays.asList(PermEnum.values()), loginuserId));
    }

    /**
     * @Description 获取当前维度的默认权限值
     * @param dimensionId
     */
    public static int getDefaultPermValue(long dimensionId) {
        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();
        // Delegates; the meaning of the returned int is defined by the spread logic.
        return mp.getDefaultPermValue(dimensionId);
    }

    /**
     * @apiNote 获取成员是否可见
     * @param memberId 成员ID
     * @param permMap 成员权限Map
     * @param relationMap 成员结构
     */
    public static boolean memberCanShow(Object memberId, Map<Long, Integer> permMap, Map<Long, List<Long>> relationMap) {
        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();
        // Visibility uses both the permission map and the parent-child relation, so a caller must
        // pass maps built for the same dimension.
        return mp.memberCanShow(memberId, permMap, relationMap);
    }
    
    
    public static Map<Long, List<Long>> BuildPCRelation(DynamicObjectCollection doc) {
        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();
       // Builds a parent to children id map from queried member rows; the list-of-maps overload
       // below does the same from tree data.
       return mp.BuildPCRelation(doc);
    }
    
    public static Map<Long, List<Long>> BuildPCRelation(List<Map<String, String>> treeList) {
        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();
       return mp.BuildPCRelation(treeList);
    }
    
    public static Map<Long, List<Long>> getPCRelationByEntity(String entityName, Object dimensionId) {
        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();
       // Loads the members of the given entity and dimension itself instead of taking rows from
       // the caller.
       return mp.getPCRelationByEntity(entityName, dimensionId);
    }

    /**
     * 为控件添加有权限的模型列表过滤器
     *
     * @param filterField
     * @param control
     */
    public static void addModelPermFilter(String filterField, BasedataEdit control) {
        // Appends to the control's existing filter list, so earlier filters stay in force; the
        // filter uses the application-free model list.
        control.getQFilters().add(getModelPermFilter(filterField));
    }

    /**
     * 通过成员获取权限
     *
     * @param entityName
     * @param modelId
     * @param memberId
     * @param dimensionId
     * @return
     */
    public static PermEnum getPermByMemberId(String entityName, Object modelId, long memberId, long dimensionId) {
        // Wraps the single id in a set and picks its entry from the batch result; the value is
        // what that map holds for the id.
        return getPermByMemberIds(entityName, modelId, Sets.newHashSet(memberId), dimensionId).get(memberId);
    }


    /**
     * 通过成员列表获取权限map
     *
     * @param entityName
     * @param modelId
     * @param memberIds
     * @param dimensionId
     * @return
     */
    public static Map<Long, PermEnum> getPermByMemberIds(String entityName, Object modelId, Set<Long> memberIds, long dimensionId) {
        // Validation runs before the admin check, so blank entity names, null model ids and empty
        // id sets are rejected even for admins.
        checkParam(entityName, modelId, dimensionId, memberIds);
        // The admin answer is cached per thread under a key of model, user and check_admin, so
        // repeated checks in one request hit the database once.
        boolean isAdmin = ifUserHasRootPermByModel(RequestContext.get().getCurrUserId(), String.valueOf(modelId));
        if (isAdmin){
            // A model admin gets READWRITE on every requested member without consulting
            // member-level settings; e.g. ids {5,6} give {5:READWRITE, 6:READWRITE}.
            Map<Long, PermEnum> map = Maps.newHashMapWithExpectedSize(memberIds.size());
            for (Long memberId : memberIds) {
                map.put(memberId,PermEnum.READWRITE);
            }
            return map;
        }
        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();
        return mp.getPermByMemberIds(entityName, modelId, memberIds, dimensionId);
    }


    public static Set<Long> getNoPermissionIds(String entityName, long dimensionId, Object modelId) {
        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();
        // Only NOPERM is requested, and the result is the set stored under that permission's value
        // key in the returned map.
        return mp.getCommonPermissions(entityName, dimensionId, modelId, Collections.singletonList(PermEnum.NOPERM), RequestContext.get().getCurrUserId())
                .get(PermEnum.NOPERM.getValue());
    }

    public static Set<Long> getReadPermissionIds(String entityName, long dimensionId, Object modelId) {
        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();
        // Same pattern as getNoPermissionIds, but only READONLY members are requested and
        // returned.
        return mp.getCommonPermissions(entityName, dimensionId, modelId, Collections.singletonList(PermEnum.READONLY), RequestContext.get().getCurrUserId())
                .get(PermEnum.READONLY.getValue());
    }

    public static Set<Long> getWritePermissionIds(String entityName, long dimensionId, Object modelId) {
        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();
        // Same pattern again for READWRITE; read-only members are not included.
        return mp.getCommonPermissions(entityName, dimensionId, modelId, Collections.singletonList(PermEnum.READWRITE), RequestContext.get().getCurrUserId())
                .get(PermEnum.READWRITE.getValue());
    }

    /**
     * 获取成员权限map
     **/
    public static Map<Long, Integer> getReadAndWritePermission(String entityName, long dimensionId, Object modelId) {
        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();
        // Requests both readable levels and returns them as a member-to-value map; members with no
        // permission do not appear at all.
        Map<Integer, Set<Long>> commonPermissions = mp.getCommonPermissions(entityName, dimensionId, modelId, Arrays.asList(PermEnum.READONLY, PermEnum.READWRITE), RequestContext.get().getCurrUserId());
        return permMapTransform(commonPermissions);
    }


    /**
     * 获取成员权限map
     **/
    public static Map<Long, Integer> getNoPermAndReadPermission(String entityName, long dimensionId, Object modelId) {
        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();
        // Mirror of the method above for NOPERM and READONLY, so members with write access are
        // absent from the map.
        Map<Integer, Set<Long>> commonPermissions = mp.getCommonPermissions(entityName, dimensionId, modelId, Arrays.asList(PermEnum.NOPERM,PermEnum.READONLY), RequestContext.get().getCurrUserId());
        return permMapTransform(commonPermissions);
    }

    public static Set<Long> getReadAndWritePermissionIds(String entityName, long dimensionId, Object modelId) {
        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();
        Map<Integer, Set<Long>> commonPermissions = mp.getCommonPermissions(entityName, dimensionId, modelId, Arrays.asList(PermEnum.READONLY, PermEnum.READWRITE), RequestContext.get().getCurrUserId());
        // Same query as getReadAndWritePermission but merged into one id set, dropping the level.
        return permMapTransformSet(commonPermissions);
    }

    private static Set<Long> permMapTransformSet(Map<Integer, Set<Long>> commonPermissions) {
        // Unions every set in the map; each value must be non-null, since addAll throws on a null
        // collection.
        Set<Long> returnSet = Sets.newHashSet();
        for (Set<Long> value : commonPermissions.values()) {
            returnSet.addAll(value);
        }
        return returnSet;
    }

    /**
     * 参数校验
     *
     * @param entityName
     * @param modelId
     * @param dimensionId
     * @param memberIds
     */
    private static void checkParam(String entityName, Object modelId, Long dimensionId, Set<Long> memberIds) {
        // The order matters only for which failure is reported first; all four arguments must pass
        // before any permission query runs.
        ParamCheck.checkNotBlank(entityName);
        ParamCheck.checkNotNull(modelId);
        ParamCheck.checkNotNull(dimensionId);
        ParamCheck.checkNotEmpty(memberIds);
    }

    /**
     * 根据字段名生成有权限的模型过滤条件
     *
     * @param filterField
     * @return
     */
    public static QFilter getModelPermFilter(String filterField) {
        // Uses the model list for all applications and no manager check, e.g. it yields "field in
        // {101, 102}" for a user holding entries on those two models.
        return new QFilter(filterField, "in", getLimitedModelListByUser());
    }



    public static void clearPermCache(CacheTypeEnum cacheEnum, Set<String> keys) {
        // Each key is treated as a prefix, so one key can drop many entries; an empty key set
        // changes nothing.
        ICache cache = GlobalCacheServiceHelper.getCache(cacheEnum);
        for (String key : keys) {
            cache.invalidateStartsWithKey(key);
        }

    }


    /**
     * 根据字段名生成有权限的模型过滤条件 适配过滤所有管理员、普通用户
     *
     * @param filterField
     * @param formId
     * @param application
     * @return kd.bos.orm.query.QFilter
     */

    public static QFilter getModelPermFilter(String filterField, String formId, ApplicationTypeEnum application) {
        // Only the two model-permission manager forms turn the manager check on; every other form
        // id, including null, keeps it off.
        if ("bcm_modelperm_manager".equals(formId) || "report_modelperm_manager".equals(formId)) {
            return new QFilter(filterField, "in", getLimitedModelListByUser(application,true));
        } else {
            return new QFilter(filterField, "in", getLimitedModelListByUser(application,false));
        }

    }

    /**
     *
     * 封装报表，协同等模块查询筛选条件
     *
     * @param filter                  过滤条件
     * @return qFilters 过滤条件
     */
    private static QFilter[] getRptModelQFilter(QFilter filter) {
        // Wraps the single filter in the array form QueryServiceHelper takes.
        return new QFilter[]{filter};
    }

    /**
     * 获取当前用户有权限的模型ID列表
     *
     * @return
     */
    public static Set<Long> getLimitedModelListByUser() {
        // A null application means no report-type filter and no manager check, so models of every
        // application are returned.
        return getLimitedModelListByUser(null);
    }

    /**
     * 获取当前用户有权限的指定应用模型ID列表
     */
    public static Set<Long> getLimitedModelListByUser(ApplicationTypeEnum application) {
        return getLimitedModelListByUser(application, false);
    }

    /**
     * 获取当前用户有权限的指定应用模型ID列表
     *
     * @param formId
     * @param application
     * @return 模型ID集合
     */
    public static Set<Long> getLimitedModelListByUser(String formId, ApplicationTypeEnum application) {
        // Same form-id rule as getModelPermFilter: only the two manager forms enable the manager
        // check.
        if ("bcm_modelperm_manager".equals(formId) || "report_modelperm_manager".equals(formId)) {
            return getLimitedModelListByUser(application,true);
        } else {
            return getLimitedModelListByUser(application,false);
        }

    }

    /**
      * @Description 获取当前用户有权限的指定应用模型ID列表
      * @param application
      * @return
    */
    public static Set<Long> getLimitedModelListByUser(ApplicationTypeEnum application, Boolean ifCheckManager) {
        RequestContext tx = RequestContext.get();
        long userId = Long.parseLong(tx.getUserId());
        // Results are cached per thread under "limit_model_" + user id + application, e.g.
        // "limit_model_7RPT", or "limit_model_7null" when no application is given, with "_manager"
        // appended when the manager check is on. Later calls in the same thread reuse the set
        // without querying again.
        return (Set<Long>) ThreadCache.get("limit_model_" + userId + application + (Boolean.TRUE.equals(ifCheckManager) ? "_manager" : ""), () -> {
            // Runs only on a cache miss for this key; the set it returns is what later calls in
            // the thread get back.
            Set<Long> modelIds = new HashSet<>();
            Set<Long> groupIds = UserDistributeServiceHelper.queryAllGroupByUserId(userId);
            // The user's own id is added to its group ids, because modelperm entries can name
            // either a user or a group.
            groupIds.add(userId);
            QFilter filter = new QFilter("modelpermentry.eusers", "in", groupIds.toArray());
            if (application != null) {
                // The manager check is applied only when an application is given; with a null
                // application ifCheckManager has no effect.
                filter = getIsManagerQFilter(application, ifCheckManager, filter);
                // 报表的过滤条件 为 应用类型为报表、报表驾驶舱、公共数据库
                if (application == ApplicationTypeEnum.RPT) {
                    // Report-type conditions are added after the manager filter, so even a manager
                    // sees only models of the matching report types.
                    filter.and(new QFilter("model.reporttype", "in", new String[]{ApplicationTypeEnum.RPT.index, ApplicationTypeEnum.CM.index, ApplicationTypeEnum.PUB.index}));
                } else if (application == ApplicationTypeEnum.BGBD) {
                    // 预算表单不按应用类型过滤
                } else {
                    filter.and(new QFilter("model.reporttype", "=", application.index));
                }
            }

            QFilter[] filters = getRptModelQFilter(filter);

            String entityname = "bcm_modelperm";
            // BGMD reads its model permissions from a different entity; every other application,
            // and null, uses bcm_modelperm.
            if (application == ApplicationTypeEnum.BGMD) {
                entityname = "epm_modelperm";
            }

            DynamicObjectCollection dys = QueryServiceHelper.query(entityname, "model.id", filters);
            if (!CollectionUtils.isEmpty(dys)) {
                // Rows whose model id is 0 are dropped, so entries without a linked model never
                // reach callers.
                modelIds = dys.stream().filter(dy -> !(dy.getLong("model.id") == 0)).map(dy -> dy.getLong("model.id")).collect(Collectors.toSet());
            }
            return modelIds;
        });
    }

    public static QFilter getIsManagerQFilter(ApplicationTypeEnum application, Boolean ifCheckManager , QFilter filter){
        // Null or false leaves the caller's filter untouched.
        if (ifCheckManager != null && ifCheckManager) {
            if (MemberPermHelper.isManager(application)) {
                // For a manager the user-membership condition is replaced, not narrowed: any entry
                // with a non-zero user matches, so every model that has any assigned admin
                // qualifies.
                filter = new QFilter("modelpermentry.eusers", "!=", 0L);
            }
        }
        return filter;
    }

    /**
     * Returns false for any form other than the two manager forms, without querying roles.
     */
    public static boolean isManager(ApplicationTypeEnum application, String formId) {
        if ("bcm_modelperm_manager".equals(formId) || "report_modelperm_manager".equals(formId)) {
            return isManager(application);
        }
        return false;
    }


    public static boolean isManager(ApplicationTypeEnum application) {
        DynamicObject managerRole = null;
        // 角色信息
        if (ApplicationTypeEnum.CM.equals(application)) {
            // Only CM and RPT have a manager role; any other application leaves managerRole null
            // and the method returns false.
            managerRole = BusinessDataServiceHelper.loadSingle("bcm_perm_role", "id,enable,bizdomain", new QFilter("number", "=", ROLEADMINBCM).and("enable", "=", true).toArray());
        } else if (ApplicationTypeEnum.RPT.equals(application)) {
            managerRole = BusinessDataServiceHelper.loadSingle("bcm_perm_role", "id,enable,bizdomain", new QFilter("number", "=", ROLEADMINRPT).and("enable", "=", true).toArray());
        }
        if (managerRole == null) {
            return false;
        }
        // 只查询启用的管理员角色，角色未启用时不视为管理员
        RequestContext tx = RequestContext.get();
        // The user id string from the request context must parse as a long, otherwise parseLong
        // throws.
        long userId = Long.parseLong(tx.getUserId());
        // 获取当前用户是否是角色管理员
        String id = managerRole.getString("id");
        if (StringUtils.isNotEmpty(id)) {
            // The user counts as manager only when a perm_userrole row links this exact user to
            // the enabled role; membership through a group is not checked here.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("perm_userrole", "user", new QFilter("role", "=", id).and(new QFilter("user", "=", userId)).toArray());
            if (dynamicObjects != null && dynamicObjects.length > 0) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }


    /**
     * 获取当前用户有权限的指定应用模型ID列表，完全隔离财务云与BCM数据，根据应用类型过滤
     *
     * @param application
     * @return
     */
    public static Set<Long> getLimitedCompleteIsolationModelListByUser(ApplicationTypeEnum application) {
        // Differs from getLimitedModelListByUser in its report-type rules and in having no manager
        // check or zero-id filter; it is cached under its own isolate_model_ key.
        RequestContext tx = RequestContext.get();
        long userId = Long.parseLong(tx.getUserId());
        return (Set<Long>) ThreadCache.get("isolate_model_" + userId + application, () -> {
            Set<Long> modelIds = new HashSet<>();
            Set<Long> groupIds = UserDistributeServiceHelper.queryAllGroupByUserId(userId);
            groupIds.add(userId);
            QFilter filter = new QFilter("modelpermentry.eusers", "in", groupIds.toArray());
            if (application != null) {
                // 报表的过滤条件 为 应用类型为报表、公共数据库
                if (application == ApplicationTypeEnum.RPT) {
                    // Unlike the non-isolated list, RPT here excludes the CM report type, allowing
                    // only RPT and PUB models.
                    filter.and(new QFilter("model.reporttype", "in", new String[]{ApplicationTypeEnum.RPT.index, ApplicationTypeEnum.PUB.index}));
                } else if (application == ApplicationTypeEnum.BGBD) {
                    // 预算表单的过滤条件 为 应用类型为预算系统、费用系统
                    filter.and(new QFilter("model.reporttype", "=", ApplicationTypeEnum.EB.index).or("model.reporttype", "=", ApplicationTypeEnum.BGMD.index));
                } else {
                    filter.and(new QFilter("model.reporttype", "=", application.index));
                }
            }
            QFilter[] filters = getRptModelQFilter(filter);
            DynamicObjectCollection dys = QueryServiceHelper.query("bcm_modelperm", "model.id", filters);
            if (!CollectionUtils.isEmpty(dys)) {
                // Model ids are taken as returned; rows with model id 0 are not filtered out here.
                modelIds = dys.stream().map(dy -> dy.getLong("model.id")).collect(Collectors.toSet());
            }
            return modelIds;
        });
    }


    /**
     * 获取指定用户某一类型的有权限的模型ID列表
     *
     * @return
     */

    public static Set<Long> getLimitedModelListByUser(ApplicationTypeEnum application, String userId) {
        // Works for any user id passed as a string and is not cached, so each call queries again.
        RequestContext.get();
        Set<Long> modelIds = new HashSet<>();
        // Removes the usergroup entry from the thread cache before resolving groups for the given
        // user.
        ThreadCache.remove("usergroup");
        Set<Long> groupIds = UserDistributeServiceHelper.queryAllGroupByUserId(Long.parseLong(userId));
        groupIds.add(Long.valueOf(userId));
        QFilter filter = new QFilter("modelpermentry.eusers", "in", groupIds.toArray());
        if (application != null) {
            // 报表的过滤条件 为 应用类型为报表、报表驾驶舱、公共数据库
            if (application == ApplicationTypeEnum.RPT) {
                // Same report-type rules as the isolated variant, except that RPT also admits CM
                // models.
                filter.and(new QFilter("model.reporttype", "in", new String[]{ApplicationTypeEnum.RPT.index, ApplicationTypeEnum.CM.index, ApplicationTypeEnum.PUB.index}));
            } else if (application == ApplicationTypeEnum.BGBD) {
                //预算表单的过滤条件 为 应用类型为预算系统、费用系统
                QFilter bgbd = new QFilter("model.reporttype", "=", ApplicationTypeEnum.EB.index);
                // The two report types are combined with OR before being ANDed to the user filter,
                // so a model matches if either type applies.
                bgbd.or("model.reporttype", "=", ApplicationTypeEnum.BGMD.index);
                filter.and(bgbd);
            } else {
                filter.and(new QFilter("model.reporttype", "=", application.index));
            }
        }
        QFilter[] filters = getRptModelQFilter(filter);
        // Reads the model reference field directly; ids of 0 are kept in the result.
        QueryServiceHelper.query("bcm_modelperm", "model", filters).forEach(p -> {
            modelIds.add(p.getLong("model"));
        });
        return modelIds;
    }


    /**
     * 是否是当前模型的管理员
     *
     * @param modelId
     * @return
     */
    public static boolean isModelManager(Long modelId) {
        // Checks against the all-application model list of the current user, so an entry for any
        // application makes this true.
        Set<Long> ids = MemberPermHelper.getLimitedModelListByUser();
        return ids.contains(modelId);
    }

    /**
     * @return java.lang.String
     * 使用说明：生成唯一键的方式
     **/
    public static String genUniqueLongKey(Long... strings) {
        // Joins the values with commas, e.g. (3L, 15L, 7L) gives "3,15,7". At least one value is
        // required, because strings[0] is read unconditionally.
        StringBuilder key = new StringBuilder();
        key.append(strings[0]);
        for (int i = 1; i < strings.length; i++) {
            key.append(',');
            // A null element is written as the text null by StringBuilder.
            key.append(strings[i]);
        }
        return key.toString();
    }


    public static boolean ifUserHasRootPermByModel(long userId, String modelId) {
        // The key is model-user-check_admin, e.g. "42-7-check_admin"; a true or false result is
        // cached, so a permission change is not seen again in the same thread.
        return (boolean) ThreadCache.get(Joiner.on('-').join(modelId, userId, "check_admin"), () -> {
            return ifUserHasRootPermByModelFromDb(userId, modelId);
        });
    }

    private static boolean ifUserHasRootPermByModelFromDb(long userId, String modelId) {
        // When the system property isGalaxySystem is "true" (any case), nobody is a model admin
        // and no query is made.
        String isGalaxySystem = System.getProperty("isGalaxySystem");
        if (isGalaxySystem != null && isGalaxySystem.equalsIgnoreCase("true")) {
            return false;
        }
        // The user's own id is added to its groups, so a direct user entry and a group entry both
        // count.
        Set<Long> groupIds = UserDistributeServiceHelper.queryAllGroupByUserId(userId);
        groupIds.add(userId);
        QFilter filter1 = new QFilter("model", "=", ConvertUtil.convertStrToLong(modelId));
        // All permission entries of the model are scanned, and the first one naming the user or
        // one of the user's groups returns true.
        try (DataSet ds = QueryServiceHelper.queryDataSet("MemberPermHelper.ifUserHasRootPermByModel", "bcm_modelperm",
                "id,modelpermentry.eusers.id", new QFilter[]{filter1}, null)) {
            for (Row row : ds) {
                if (groupIds.contains(row.getLong("modelpermentry.eusers.id"))) {
                    return true;
                }
            }
            return false;
        }
    }

    public static Set<Long> getManagersByModel(Long modelId) {
        // Entry ids are added as listed, group ids included, and then the staff of each group are
        // added as well.
        Set<Long> userIds = new HashSet<>(); //所有用户
        Set<Long> userGroup = new HashSet<>(); //用户组
        QueryServiceHelper.query("bcm_modelperm", "modelpermentry.eusers as user,modelpermentry.etype as usertype",
                new QFilter[]{new QFilter("model", "=", modelId)}).forEach(obj -> {
            userIds.add(obj.getLong("user"));
            // Any entry type other than bos_user is treated as a group whose staff must be
            // expanded.
            if (!obj.getString("usertype").equals("bos_user")) {
                userGroup.add(obj.getLong("user"));
            }

        });
        // The staff query runs only when at least one group entry exists.
        if (!userGroup.isEmpty()) {
            QueryServiceHelper.query("bos_usergroupstaff", "user", new QFilter[]{new QFilter("usergroup", "in", userGroup)})
                    .forEach(obj -> {
                        userIds.add(obj.getLong("user"));
                    });
        }
        return userIds;
    }


    /**
     * @param pid
     * @param entityId
     * @param modelId
     * @param dimensionId
     * @return void
     * 功能说明: 如果启用了CM021且存在非根节点的父级，则按父级成员的权限校验，否则按成员自身的权限校验；
     **/
    @SDKMark(description = "")
    public static void checkEntityMemberPerm(long pid, long entityId, long modelId,long dimensionId) {
        // CM021 is read per model and decides whether a non-root parent's permission governs the
        // check.
        boolean boolParam = ConfigServiceHelper.getBoolParam(modelId, ConfigEnum.CM021.getNumber());
        DynamicObject  parentDy = null;
        // A pid of 0 means no parent, so the entity itself is checked.
        if (pid != 0L) {
            parentDy = BusinessDataServiceHelper.loadSingle(pid,DimEntityNumEnum.ENTITY.getEntityNum());
        }
        // 父级存在且不是维度根节点，并启用了CM021时，校验父级权限
        if (parentDy != null && !DimEntityNumEnum.ENTITY.getNumber().equals(parentDy.getString("number")) && boolParam) {
           MemberPermHelper.checkMemberPerm(DimEntityNumEnum.ENTITY.getEntityNum(), pid, modelId,dimensionId);
        } else {
            MemberPermHelper.checkMemberPerm(DimEntityNumEnum.ENTITY.getEntityNum(), entityId, modelId,dimensionId);
        }
    }

    public static void checkMemberPerm(String entityName, long entityId, long modelId,long dimensionId) {
        RequestContext tx = RequestContext.get();
        // Model admins pass at once; the answer comes from the per-thread admin cache.
        boolean isModelPerm = ifUserHasRootPermByModel(Long.parseLong(tx.getUserId()), String.valueOf(modelId));
        if (isModelPerm){
            return;
        }
        PermEnum permByMemberId = MemberPermHelper.getPermByMemberId(entityName, modelId, entityId, dimensionId);
        // Only READWRITE passes; READONLY and NOPERM raise a business exception with the localised
        // message.
        if (PermEnum.READWRITE.getValue() != permByMemberId.getValue()) {
            throw new KDBizException(ResManager.loadKDString("您没有此操作权限！","MemberPermHelper_0","fi-bcm-business", new Object[0]));
        }
    }
    
    

    public static Boolean checkMemberHasperm(String entityName, long entityId, long modelId,long dimensionId) {
        RequestContext tx = RequestContext.get();
        // Same decision as checkMemberPerm, but it returns false instead of throwing.
        boolean isModelPerm = ifUserHasRootPermByModel(Long.parseLong(tx.getUserId()), String.valueOf(modelId));
        if (isModelPerm){
            return true;
        }
        PermEnum permByMemberId = MemberPermHelper.getPermByMemberId(entityName, modelId, entityId, dimensionId);
        if (PermEnum.READWRITE.getValue() != permByMemberId.getValue()) {
            return false;
        }
        return true;
    }
    
    
    /**
      * @Description 判断用户是否是某个模型的管理员
    */
    public static boolean isModelAdmin(Long modelId) {
        // Same test as isModelManager: membership of the model in the current user's
        // all-application model list.
        Set<Long> modelIds = getLimitedModelListByUser();
        return modelIds.contains(modelId);
    }

    /**
      * @Description 判断用户是否是某个模型的管理员 FIDM模型
      */
    public static boolean isFidmModelAdmin(Long modelId) {
        // Builds the user-or-group filter inline rather than using the cached model lists, so each
        // call queries again.
        long userId = RequestContext.get().getCurrUserId();
        Set<Long> groupIds = UserDistributeServiceHelper.queryAllGroupByUserId(userId);
        groupIds.add(userId);
        QFilter userFilter = new QFilter("modelpermentry.eusers", "in", groupIds.toArray());
        // Matches on the fidmmodel reference rather than model, so only FIDM model permissions are
        // considered.
        QFilter modelFilter = new QFilter("fidmmodel.id", "=", modelId);
        MemberPermSpreadLogic memberPermSpreadLogic = new MemberPermSpreadLogic();
        return memberPermSpreadLogic.getFidmModelAdmin(new QFilter[]{userFilter, modelFilter}).size() > 0;
    }

    public static Set<Long> getFidmModelAdmin() {
        long userId = RequestContext.get().getCurrUserId();
        Set<Long> groupIds = UserDistributeServiceHelper.queryAllGroupByUserId(userId);
        groupIds.add(userId);
        QFilter userFilter = new QFilter("modelpermentry.eusers", "in", groupIds.toArray());
        MemberPermSpreadLogic memberPermSpreadLogic = new MemberPermSpreadLogic();
        // Rows whose fidmmodel id is 0 are dropped before the ids are collected.
        return memberPermSpreadLogic.getFidmModelAdmin(new QFilter[]{userFilter}).stream().filter(t-> t.getLong("fidmmodel.id") !=0).map(t-> t.getLong("fidmmodel.id")).collect(Collectors.toSet());
    }

    public static DynamicObject[] getFidmModelAdmin(Set<Long> modelIds) {
        MemberPermSpreadLogic memberPermSpreadLogic = new MemberPermSpreadLogic();
        // Returns the raw permission rows for the given models, with no filter on the current
        // user.
        return memberPermSpreadLogic.getFidmModelAdmin(modelIds);
    }
}
