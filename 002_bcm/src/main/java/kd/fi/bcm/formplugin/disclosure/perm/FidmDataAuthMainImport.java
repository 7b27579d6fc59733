/*
 * Imports data-authorization rows into bcm_auth_info for the fidm model whose id the import
 * options carry under BcmModelId. Before each batch is saved, initData loads several lookups: the
 * model, the permission classes of that model and of the model it points to, the model's existing
 * records keyed by user number, user type and class number, and the users or user groups the batch
 * names. validateBillData checks each row against these lookups and against keys already seen in
 * the file. getDbOld finds a row's existing record by the same key. Update rows only get a new
 * data_auth, and insert rows are built from the looked-up ids.
 */
package kd.fi.bcm.formplugin.disclosure.perm;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.importhelper.AbsCommonImport;

/**
 * 信披数据授权导入
 */
public class FidmDataAuthMainImport extends AbsCommonImport {

    /**
     * Existing records of the current model, keyed by getRepeatKey (for example
     * "u01|bos_user|P1"). It is reloaded on every batch, so it reflects the database as it stands
     * when each batch starts.
     */
    private Map<String, DynamicObject> recordMap;
    /**
     * Permission classes keyed by number. It is built on the first batch and reused afterwards,
     * and a row names a class by this number in its auth column.
     */
    private Map<String, DynamicObject> permClassMap;
    /**
     * The fidm_model record, loaded once per plugin instance. A row's model_number must equal this
     * record's number, and its id goes into every inserted record.
     */
    private DynamicObject model;
    /**
     * Users of the batch keyed by number. It is assigned only when the batch has bos_user rows;
     * otherwise it keeps the map from an earlier batch, or null.
     */
    private Map<String, DynamicObject> userMap;
    /**
     * User groups keyed by number, assigned under the same rule as userMap but for bos_usergroup
     * rows.
     */
    private Map<String, DynamicObject> userGroupMap;
    /**
     * Keys of rows that passed every other check. The set is kept across all batches of this
     * instance, so a key repeated anywhere in the file fails on its second occurrence.
     */
    private final Set<String> repeatKeys = Sets.newHashSetWithExpectedSize(16);
    private static final String BOS_USER = "bos_user";
    private static final String BOS_USER_GROUP = "bos_usergroup";
    private Long modelId;
    /**
     * The only accepted usertype values, matched by exact string equality.
     */
    private final List<String> userTypeList = Lists.newArrayList(BOS_USER, BOS_USER_GROUP);

    /**
     * Points the shared import logic at bcm_auth_info, so entityName is set before
     * getDataAuthFromDb and buildInsertDynamicObject use it.
     */
    @Override
    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        super.setContext(rc, ctx, startArgs);
        this.entityName = "bcm_auth_info";
        return this;
    }

    /**
     * Runs the base preparation first, then loads the lookups. Validation and building dereference
     * model, permClassMap, recordMap and the user maps, so they depend on this having run for the
     * batch.
     */
    @Override
    protected void beforeSave(List<ImportBillData> billDatas, ImportLogger logger) {
        super.beforeSave(billDatas, logger);
        initData(billDatas);
    }

    /**
     * 导入数据预处理
     *
     * @param billDatas 单据数据集合
     */
    private void initData(List<ImportBillData> billDatas) {
        // modelId is read again on every batch, but model and permClassMap are loaded only while
        // they are still null.
        modelId = LongUtil.toLong(ctx.getOption().get("BcmModelId"));
        if (Objects.isNull(model)) {
            model = BusinessDataServiceHelper.loadSingleFromCache(modelId, "fidm_model");
        }
        if (Objects.isNull(permClassMap)) {
            Map<Object, DynamicObject> permissionClass = new LinkedHashMap<>(16);
            permissionClass.putAll(PermClassEntityHelper.getPermissionClass(modelId, "fidmmodel.id"));
            // model.id holds the id of the model this fidm model points to. Its classes are added
            // after the fidm model's own, and a later putAll replaces the value of any map key
            // that is already present.
            Long orimodelId = model.getLong("model.id");
            permissionClass.putAll(PermClassEntityHelper.getPermissionClass(orimodelId));
            // If both sets share a number, the fidm model's own class is kept.
            permClassMap = permissionClass.values().stream()
                    .collect(Collectors.toMap(t -> t.getString("number"), Function.identity(), (a, b) -> a));
        }
        // 查询已有数据，已存在的记录只允许修改数据权限
        this.recordMap = getDataAuthFromDb(modelId);
        // Rows are grouped by their usertype text, so users and user groups are each fetched with
        // one query. A type other than the two accepted ones forms its own group and is never
        // looked up.
        Map<String, List<ImportBillData>> usertypeMap = billDatas.stream().collect(Collectors.groupingBy(t -> ImportHelper.getImportBillProp(t, "usertype").toString()));
        if (!CollectionUtils.isEmpty(usertypeMap.get(BOS_USER))) {
            // 构建用户Map
            this.userMap = this.getUserFromDb(usertypeMap.get(BOS_USER));
        }
        if (!CollectionUtils.isEmpty(usertypeMap.get(BOS_USER_GROUP))) {
            // 构建用户组Map
            this.userGroupMap = this.getUserGroupFromDb(usertypeMap.get(BOS_USER_GROUP));
        }
    }

    /**
     * 获取excel全部用户编码信息
     */
    private Map<String, DynamicObject> getUserFromDb(List<ImportBillData> importBillData) {
        // Collects the distinct users.number values of the rows and loads the bos_user records
        // with those numbers, keyed by number. A number with no match is simply absent, which
        // validation later reports; with no matches at all, an empty map is returned.
        Set<String> numbers = importBillData.stream().map(t -> ImportHelper.getImportBillProp(t, "users.number").toString()).collect(Collectors.toSet());
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(BOS_USER, "id,number,name", new QFilter[]{new QFilter("number", "in", numbers)});
        if (CollectionUtils.isEmpty(map)) {
            return Maps.newHashMapWithExpectedSize(16);
        }
        return map.values().stream().collect(Collectors.toMap(t -> t.getString("number"), Function.identity()));
    }

    /**
     * 获取excel全部用户组编码信息
     */
    private Map<String, DynamicObject> getUserGroupFromDb(List<ImportBillData> importBillData) {
        // Works like getUserFromDb, but queries bos_usergroup.
        Set<String> numbers = importBillData.stream().map(t -> ImportHelper.getImportBillProp(t, "users.number").toString()).collect(Collectors.toSet());
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(BOS_USER_GROUP, "id,number,name", new QFilter[]{new QFilter("number", "in", numbers)});
        if (CollectionUtils.isEmpty(map)) {
            return Maps.newHashMapWithExpectedSize(16);
        }
        return map.values().stream().collect(Collectors.toMap(t -> t.getString("number"), Function.identity()));
    }

    /**
     * Loads every field of all bcm_auth_info records of the model and keys each one by
     * users.number, usertype and authclass.number. If two records share a key, the first one
     * loaded is kept.
     */
    private Map<String, DynamicObject> getDataAuthFromDb(Long modelId) {
        QFilter filter = new QFilter("fidmmodel", "=", modelId);
        Map<Object, DynamicObject> map = BusinessDataServiceHelper
                .loadFromCache(entityName,
                        String.join(",", EntityMetadataCache.getDataEntityType(entityName).getAllFields().keySet()),
                        new QFilter[]{filter});
        if (CollectionUtils.isEmpty(map)) {
            return Collections.emptyMap();
        }
        return map.values().stream().collect(Collectors.toMap(this::getRepeatKey, Function.identity(), (value1, value2) -> value1));
    }

    /**
     * Returns the first failing message, or empty when the row is valid. The order matters: the
     * user lookup runs only after usertype is known to be one of the two accepted types. The key
     * is added to repeatKeys last, so a row rejected by an earlier check does not block a later
     * row with the same key.
     */
    @Override
    protected Optional<String> validateBillData(ImportBillData bill) {
        String number = ImportHelper.getImportBillProp(bill, "model_number").toString();
        if (!Objects.equals(model.getString("number"), number)) {
            return Optional.of(ResManager.loadKDString("不能导入其他体系！",
                    "DataAuthMainImport_1", "fi-bcm-formplugin", new Object[]{}));
        }
        String usersNumber = ImportHelper.getImportBillProp(bill, "users.number").toString();
        if (StringUtils.isEmpty(usersNumber)) {
            return Optional.of(ResManager.loadKDString("用户或用户组.编码不能为空！",
                    "DataAuthMainImport_2", "fi-bcm-formplugin", new Object[]{}));
        }
        // Numbers of up to 36 characters pass; 37 or more fail.
        if (usersNumber.length() > 36) {
            return Optional.of(ResManager.loadKDString("用户编码不能超过36个字符！",
                    "DataAuthMainImport_3", "fi-bcm-formplugin", new Object[0]));
        }
        String username = String.valueOf(ImportHelper.getImportBillProp(bill, "username"));
        if (StringUtils.isEmpty(username)) {
            return Optional.of(ResManager.loadKDString("用户名称不能为空！",
                    "DataAuthMainImport_4", "fi-bcm-formplugin", new Object[]{}));
        }
        String usertype = ImportHelper.getImportBillProp(bill, "usertype").toString();
        if (StringUtils.isEmpty(usertype)) {
            return Optional.of(ResManager.loadKDString("用户类型不能为空！",
                    "DataAuthMainImport_6", "fi-bcm-formplugin", new Object[]{}));
        }
        if (!this.userTypeList.contains(usertype)) {
            return Optional.of(ResManager.loadKDString("用户类型只允许填入bos_user或bos_usergroup！",
                    "DataAuthMainImport_7", "fi-bcm-formplugin", new Object[]{}));
        }
        // Number and name must both match. A row with number u01 whose name differs from the
        // stored name of u01 fails even though u01 exists.
        if (Objects.equals(BOS_USER, usertype)) {
            // 用户编码+用户名称与系统实际数据完全一致
            DynamicObject dynamicObject = this.userMap.get(usersNumber);
            if (Objects.isNull(dynamicObject) || !Objects.equals(dynamicObject.getString("name"), username)) {
                String message = String.format(ResManager.loadKDString("系统中不存在用户编码为%1$s且用户名称为%2$s的用户！",
                        "DataAuthMainImport_8", "fi-bcm-formplugin", new Object[]{}), usersNumber, username);
                return Optional.of(message);
            }
        }
        if (Objects.equals(BOS_USER_GROUP, usertype)) {
            // 用户编码+用户名称与系统实际数据完全一致
            DynamicObject dynamicObject = this.userGroupMap.get(usersNumber);
            if (Objects.isNull(dynamicObject) || !Objects.equals(dynamicObject.getString("name"), username)) {
                String message = String.format(ResManager.loadKDString("系统中不存在用户组编码为%1$s且用户名称为%2$s的用户！",
                        "DataAuthMainImport_9", "fi-bcm-formplugin", new Object[]{}), usersNumber, username);
                return Optional.of(message);
            }
        }
        String auth = ImportHelper.getImportBillProp(bill, "auth").toString();
        if (StringUtils.isEmpty(auth)) {
            return Optional.of(ResManager.loadKDString("权限类不能为空！",
                    "DataAuthMainImport_10", "fi-bcm-formplugin", new Object[]{}));
        }
        // auth must be a number present in permClassMap, so the class may belong to the fidm model
        // or to the model it points to.
        if (Objects.isNull(permClassMap.get(auth))) {
            return Optional.of(ResManager.loadKDString("系统中不存在导入的权限类！",
                    "DataAuthMainImport_11", "fi-bcm-formplugin", new Object[]{}));
        }
        String dataAuth = ImportHelper.getImportBillProp(bill, "data_auth").toString();
        if (StringUtils.isEmpty(dataAuth)) {
            return Optional.of(ResManager.loadKDString("数据权限不能为空！",
                    "DataAuthMainImport_12", "fi-bcm-formplugin", new Object[]{}));
        }
        // Only new-only imports reject a row whose key already exists. In any other import type,
        // such a row passes this check.
        ImportOperateType importType = ImportHelper.getImportType(ctx);
        if (Objects.equals(importType, ImportOperateType.NEW)) {
            Optional<DynamicObject> dbOld = this.getDbOld(bill);
            if (dbOld.isPresent()) {
                return Optional.of(ResManager.loadKDString("本条数据已存在，无法新增。",
                        "DataAuthMainImport_13", "fi-bcm-formplugin", new Object[]{}));
            }
        }
        // Example: if u01|bos_user|P1 appears twice, the first row is added here and the second
        // fails because add returns false.
        String repeatKey = getRepeatKey(bill);
        if (!this.repeatKeys.add(repeatKey)) {
            return Optional.of(ResManager.loadKDString("当前记录在文件中重复。",
                    "DataAuthMainImport_17", "fi-bcm-formplugin", new Object[]{}));
        }
        return Optional.empty();
    }

    /**
     * Takes the existing record stored in each row under existingRecordDy and overwrites only
     * data_auth. users, usertype and authclass stay unchanged, since they form the key that
     * matched this record.
     */
    @Override
    protected DynamicObject[] buildUpdateDynamicObject(List<ImportBillData> billDataList) {
        DynamicObject[] dys = new DynamicObject[billDataList.size()];
        for (int i = 0; i < billDataList.size(); i++) {
            JSONObject data = billDataList.get(i).getData();
            DynamicObject old = (DynamicObject) data.get("existingRecordDy");
            old.set("data_auth", data.getString("data_auth"));
            dys[i] = old;
        }
        return dys;
    }

    /**
     * Builds one new record per row, in row order. users gets the id of the user or user group
     * with the row's number; any type other than bos_user is looked up in userGroupMap, which
     * relies on validation having limited the types. authclass gets the id of the class named by
     * auth, and fidmmodel gets the loaded model's id.
     */
    @Override
    protected DynamicObject[] buildInsertDynamicObject(List<ImportBillData> billDataList) {
        DynamicObject[] dys = new DynamicObject[billDataList.size()];
        for (int i = 0; i < billDataList.size(); i++) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(this.entityName);
            ImportBillData billData = billDataList.get(i);
            dynamicObject.set("id", LongUtil.toLong(ImportHelper.getImportBillProp(billData, "id")));
            String usertype = ImportHelper.getImportBillProp(billData, "usertype").toString();
            long usersId;
            if (usertype.equals(BOS_USER)) {
                DynamicObject user = this.userMap.get(ImportHelper.getImportBillProp(billData, "users.number").toString());
                usersId = user.getLong("id");
            } else {
                DynamicObject userGroup = this.userGroupMap.get(ImportHelper.getImportBillProp(billData, "users.number").toString());
                usersId = userGroup.getLong("id");
            }
            dynamicObject.set("users", usersId);
            dynamicObject.set("usertype", usertype);
            dynamicObject.set("username", ImportHelper.getImportBillProp(billData, "username").toString());
            DynamicObject permClass = this.permClassMap.get(ImportHelper.getImportBillProp(billData, "auth").toString());
            dynamicObject.set("authclass", permClass.getLong("id"));
            dynamicObject.set("fidmmodel", model.getLong("id"));
            dynamicObject.set("data_auth", ImportHelper.getImportBillProp(billData, "data_auth").toString());
            dys[i] = dynamicObject;
        }
        return dys;
    }

    /**
     * A row matches a stored record when its users.number, usertype and auth equal that record's
     * user number, user type and class number.
     */
    @Override
    protected Optional<DynamicObject> getDbOld(ImportBillData rowData) {
        DynamicObject dynamicObject = this.recordMap.get(getRepeatKey(rowData));
        return Optional.ofNullable(dynamicObject);
    }

    private String getRepeatKey(ImportBillData data) {
        String usersNumber = ImportHelper.getImportBillProp(data, "users.number").toString();
        String userType = ImportHelper.getImportBillProp(data, "usertype").toString();
        // 权限类
        String auth = ImportHelper.getImportBillProp(data, "auth").toString();
        // The parts are joined with "|": number u01, type bos_user and class P1 give
        // u01|bos_user|P1. The DynamicObject overload below builds the same shape from a stored
        // record, so the two keys can be compared.
        return new StringJoiner("|").add(usersNumber).add(userType).add(auth).toString();
    }

    private String getRepeatKey(DynamicObject dy) {
        return new StringJoiner("|")
                // 用户编码
                .add(dy.getString("users.number"))
                // 用户类型
                .add(dy.getString("usertype"))
                // 权限类
                .add(dy.getString("authclass.number"))
                .toString();
    }
}
