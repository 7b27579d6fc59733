/*
 * Imports rows that assign a data-permission value and approval steps to a user or user group
 * under a permission class, saving them as bcm_auth_info records of one model. beforeSave fills
 * in-memory caches (model, permission classes, existing records, the users and groups the batch
 * names, approval steps). validateBillData, getDbOld and the build methods then read those caches,
 * so they depend on initData having run for the batch. Existing and incoming rows are matched by a
 * "users number|user type|class number" key. Insert or update objects get approval-level ids via
 * buildAudit, and afterSaveBatch writes one permission log entry per successful row.
 */
package kd.fi.bcm.formplugin.permissionclass;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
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
import kd.fi.bcm.business.log.DataPermLogHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.util.DataAuthUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.impexport.BillResult;
import kd.fi.bcm.formplugin.importhelper.AbsCommonImport;

public class DataAuthMainImport extends AbsCommonImport {

    /**
     * Existing records of the model keyed by getRepeatKey(DynamicObject); rebuilt on every
     * initData call, so records saved by earlier batches are seen.
     */
    private Map<String, DynamicObject> recordMap;

    /**
     * Permission classes of the model keyed by number; loaded once per instance, and on duplicate
     * numbers the first one wins.
     */
    private Map<String,DynamicObject> permClassMap;

    private DynamicObject model;

    /**
     * Approval steps of the model, loaded once; the last two entries feed level11 and level12, and
     * the ones before them feed level1, level2 and so on.
     */
    private List<DynamicObject> approvalInfo;

    /**
     * Assigned only when a batch has bos_user rows, so it keeps the previous batch's map otherwise
     * and stays null if no such batch has come.
     */
    private Map<String,DynamicObject> userMap;

    private Map<String,DynamicObject> userGroupMap;

    /**
     * Holds the key of every row that passed all earlier checks, across all batches handled by
     * this instance, so duplicates in different batches are also caught.
     */
    private final Set<String> repeatKeys = Sets.newHashSetWithExpectedSize(16);

    private static final String BOS_USER = "bos_user";

    private static final String BOS_USER_GROUP = "bos_usergroup";

    private Long modelId;

    /**
     * The only two values accepted in the usertype column.
     */
    private final List<String> userTypeList = Lists.newArrayList(BOS_USER,BOS_USER_GROUP);

    @Override
    public BatchImportPlugin setContext(final RequestContext rc, final ImportContext ctx, final List<String> startArgs) {
        // The entity name set here is the one used to load existing records and to create new
        // objects.
        super.setContext(rc, ctx, startArgs);
        this.entityName = "bcm_auth_info";
        return this;
    }

    @Override
    protected void beforeSave(final List<ImportBillData> billDatas, final ImportLogger logger) {
        // Caches are loaded after the base step and before any row is validated or built.
        super.beforeSave(billDatas, logger);
        initData(billDatas);
    }


    /**
     * 填充业务所需的基础数据。
     * @param billDatas 待导入的数据。
     */
    private void initData(List<ImportBillData> billDatas) {
        // The model id is re-read from the BcmModelId option on every call, while model,
        // permClassMap and approvalInfo are fetched only on the first call.
        modelId = LongUtil.toLong(this.ctx.getOption().get("BcmModelId"));
        if (Objects.isNull(model)) {
            this.model = BusinessDataServiceHelper.loadSingleFromCache(modelId, "bcm_model");
        }
        // 权限类
        if (Objects.isNull(permClassMap)) {
            Map<Object, DynamicObject> permissionClass = PermClassEntityHelper
                    .getPermissionClass(modelId);
            permClassMap = permissionClass.values().stream()
                    .collect(Collectors.toMap(t->t.getString("number"), Function.identity(), (k1,k2)->k1));
        }
        // 从数据库加载数据权限。
        this.recordMap = this.getDataAuthFromDb(modelId);
        // 加载用户。
        Map<String, List<ImportBillData>> usertypeMap = billDatas
                .stream().collect(Collectors.groupingBy(t ->
                        ImportHelper.getImportBillProp(t,"usertype").toString()));
        // Users are looked up only for numbers that appear in this batch's bos_user rows, keeping
        // the query to one IN filter.
        if (!CollectionUtils.isEmpty(usertypeMap.get(BOS_USER))) {
            userMap = getUserFromDb(usertypeMap.get(BOS_USER));
        }

        if (!CollectionUtils.isEmpty(usertypeMap.get(BOS_USER_GROUP))) {
            userGroupMap = getUserGroupFromDb(usertypeMap.get(BOS_USER_GROUP));
        }

        //从数据库加载审批流。
        if (Objects.isNull(approvalInfo)) {
            DynamicObject[] results = DataAuthUtil.getApprovalInfo(modelId);
            // A null result becomes an empty list, which turns off the custom-level checks and
            // makes buildAudit do nothing.
            if (Objects.isNull(results)) {
                approvalInfo = Lists.newArrayListWithExpectedSize(16);
            } else {
                approvalInfo = Arrays.asList(results);
            }
        }
    }

    /**
     * 从数据库加载用户。
     * @param importBillData 用户类型为用户的导入数据。
     * @return 用户编码和实体的映射。
     */
    private Map<String, DynamicObject> getUserFromDb(List<ImportBillData> importBillData) {
        // Distinct user numbers from the rows go into one IN query; no match yields an empty
        // mutable map, so later lookups return null and validation reports the row.
        Set<String> numbers = importBillData.stream().map(t -> ImportHelper.getImportBillProp(t, "users.number").toString()).collect(Collectors.toSet());
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(BOS_USER, "id,number,name", new QFilter[]{new QFilter("number", "in", numbers)});
        if (CollectionUtils.isEmpty(map)) {
            return Maps.newHashMapWithExpectedSize(16);
        }
        return map.values().stream().collect(Collectors.toMap(t->t.getString("number"),Function.identity()));
    }

    /**
     * 从数据库加载用户组。
     * @param importBillData 用户类型为用户组的导入数据。
     * @return 用户组编码和实体的映射。
     */
    private Map<String, DynamicObject> getUserGroupFromDb(List<ImportBillData> importBillData) {
        Set<String> numbers = importBillData.stream().map(t -> ImportHelper.getImportBillProp(t, "users.number").toString()).collect(Collectors.toSet());
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(BOS_USER_GROUP, "id,number,name", new QFilter[]{new QFilter("number", "in", numbers)});
        if (CollectionUtils.isEmpty(map)) {
            return Maps.newHashMapWithExpectedSize(16);
        }
        return map.values().stream().collect(Collectors.toMap(t->t.getString("number"),Function.identity()));
    }

    /**
     * 从数据库中加载所有的权限
     * @param modelId 模型Id。
     * @return 权限实体。
     */
    private Map<String, DynamicObject> getDataAuthFromDb(Long modelId) {
        // All fields of the entity are loaded so that users.number and authclass.number exist for
        // the repeat key; rows sharing a key keep the first record.
        QFilter  filter= new QFilter("model", "=", modelId) ;
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(entityName,
                String.join(",",EntityMetadataCache.getDataEntityType(entityName).getAllFields().keySet()), new QFilter[]{filter});
        if (CollectionUtils.isEmpty(map)) {
            return Collections.emptyMap();
        }
        return map.values().stream() .collect(Collectors.toMap(this::getRepeatKey, Function.identity(), (value1, value2) -> value1));
    }

    @Override
    protected Optional<String> validateBillData(ImportBillData bill) {
        //Excel的模型编码是否合法。
        String number = ImportHelper.getImportBillProp(bill,"model_number").toString();
        // The model number in the file must equal the showNumber of the model chosen in the import
        // options.
        if (!Objects.equals(this.model.getString("showNumber"),number)) {
            return Optional.of(ResManager.loadKDString("不能导入其他体系！", "DataAuthMainImport_1", "fi-bcm-formplugin"));
        }
        //用户或用户组编码不能为空。
        String usersNumber = ImportHelper.getImportBillProp(bill,"users.number").toString();
        // Checks run in a fixed order and the first failure's message is returned, so one row
        // reports at most one problem.
        if (StringUtils.isEmpty(usersNumber)) {
            return Optional.of(ResManager.loadKDString("用户或用户组.编码不能为空！", "DataAuthMainImport_2", "fi-bcm-formplugin"));
        }else if (usersNumber.length() > 36) {
            return Optional.of(ResManager.loadKDString("用户编码不能超过36个字符！", "DataAuthMainImport_3", "fi-bcm-formplugin"));
        }
        //用户名是否正确。
        String username = ImportHelper.getImportBillProp(bill, "username").toString();
        if (StringUtils.isEmpty(username)) {
            return Optional.of(ResManager.loadKDString("用户名称不能为空！", "DataAuthMainImport_4", "fi-bcm-formplugin"));
        }
        //用户类型是否正常。
        String usertype = ImportHelper.getImportBillProp(bill, "usertype").toString();
        if (StringUtils.isEmpty(usertype)) {
            return Optional.of(ResManager.loadKDString("用户类型不能为空！", "DataAuthMainImport_6", "fi-bcm-formplugin"));
        }
        if (!userTypeList.contains(usertype)) {
            return Optional.of(ResManager.loadKDString("用户类型只允许填入bos_user或bos_usergroup！", "DataAuthMainImport_7", "fi-bcm-formplugin"));
        }

        // A user row passes only if a user with that number exists and its name equals the
        // username column exactly.
        if (Objects.equals(BOS_USER,usertype)) {
            DynamicObject dynamicObject = userMap.get(usersNumber);
            if (Objects.isNull(dynamicObject) || !Objects.equals(dynamicObject.getString("name"),username)) {
                String message = String.format(ResManager.loadKDString("系统中不存在用户编码为%1$s且用户名称为%2$s的用户！", "DataAuthMainImport_8", "fi-bcm-formplugin"),
                        usersNumber, username);
                return Optional.of(message);
            }
        }

        // Group rows are checked the same way against the group map.
        if (Objects.equals(BOS_USER_GROUP,usertype)) {
            DynamicObject dynamicObject = userGroupMap.get(usersNumber);
            if (Objects.isNull(dynamicObject) || !Objects.equals(dynamicObject.getString("name"),username)) {
                String message = String.format(ResManager.loadKDString("系统中不存在用户组编码为%1$s且用户名称为%2$s的用户！", "DataAuthMainImport_9", "fi-bcm-formplugin"),
                        usersNumber, username);
               return Optional.of(message);
            }
        }
        //校验权限类。
        String auth = ImportHelper.getImportBillProp(bill, "auth").toString();
        if (StringUtils.isEmpty(auth)) {
            return Optional.of(ResManager.loadKDString("权限类不能为空！", "DataAuthMainImport_10", "fi-bcm-formplugin"));
        }

        if (Objects.isNull(permClassMap.get(auth))) {
            return Optional.of(ResManager.loadKDString("系统中不存在导入的权限类！", "DataAuthMainImport_11", "fi-bcm-formplugin"));
        }

        //检验数据权限
        String dataAuth = ImportHelper.getImportBillProp(bill, "data_auth").toString();
        if (StringUtils.isEmpty(dataAuth)) {
            return Optional.of(ResManager.loadKDString("数据权限不能为空！", "DataAuthMainImport_12", "fi-bcm-formplugin"));
        }

        ImportOperateType importType = ImportHelper.getImportType(this.ctx);
        // In NEW mode a row whose key already matches a stored record is rejected; other modes let
        // getDbOld supply the record to update.
        if (Objects.equals(importType, ImportOperateType.NEW)) {
            Optional<DynamicObject> dbOld = this.getDbOld(bill);
            if (dbOld.isPresent()) {
                return Optional.of(ResManager.loadKDString("本条数据已存在，无法新增。", "DataAuthMainImport_13", "fi-bcm-formplugin"));
            }
        }

        //审批流校验
        if (!CollectionUtils.isEmpty(approvalInfo)) {
            // With n approval steps, columns level1step to level(n-2)step must be filled; for
            // example, n = 5 requires level1step, level2step and level3step.
            for (int i = 0; i < approvalInfo.size() - 2; i++) {
                String key = "level" + (i + 1) + "step";
                String audit = ImportHelper.getImportBillProp(bill, key).toString();
                if (StringUtils.isEmpty(audit)) {
                    String msg = String.format(ResManager.loadKDString("自定义审批环节%s不能为空。", "DataAuthMainImport_14", "fi-bcm-formplugin"), key);
                    return Optional.of(msg);
                }
            }
        }

        // level11step and level12step are required even when no approval steps are loaded.
        String audit11 = ImportHelper.getImportBillProp(bill, "level11step").toString();
        if (StringUtils.isEmpty(audit11)) {
            return Optional.of(ResManager.loadKDString("提交环节不能为空。", "DataAuthMainImport_15", "fi-bcm-formplugin"));
        }

        String audit12 = ImportHelper.getImportBillProp(bill, "level12step").toString();
        if (StringUtils.isEmpty(audit12)) {
            return Optional.of(ResManager.loadKDString("提交后打回环节不能为空。", "DataAuthMainImport_16", "fi-bcm-formplugin"));
        }

        //判断数据是否在文件中重复。
        String repeatKey = this.getRepeatKey(bill);
        // Set.add returns false for a key already seen, so the first row with a key passes and
        // later ones fail; data_auth is not part of the key, so the same user, type and class with
        // a different value still counts as a repeat.
        if (!repeatKeys.add(repeatKey)) {
            return Optional.of(ResManager.loadKDString("当前记录在文件中重复。", "DataAuthMainImport_17", "fi-bcm-formplugin"));
        }
        return Optional.empty();
    }

    @Override
    protected DynamicObject[] buildUpdateDynamicObject(List<ImportBillData> billDataList) {
        // Each row carries the stored record under existingRecordDy; only data_auth and the
        // approval levels are overwritten, and user, type and class stay as stored.
        DynamicObject[] dys = new DynamicObject[ billDataList.size()];
        for (int i = 0; i < billDataList.size(); i++) {
            JSONObject data = billDataList.get(i).getData();
            DynamicObject old = (DynamicObject) data.get("existingRecordDy");
            old.set("data_auth",data.getString("data_auth"));
            buildAudit(old,data);
            dys[i] = old;
        }
        return dys;
    }

    /**
     * 设置审批流
     */
    private void setAuditValue (DynamicObject dy,String value,String key,Integer index) {
        // Only the exact string "true" stores the id of the step at the given index; any other
        // value, including "false", clears the level field.
        if (Objects.equals(value, "true")) {
            dy.set(key,approvalInfo.get(index).getLong("id"));
        } else {
            dy.set(key,null);
        }
    }

    /**
     * 设置审批流
     */
    private void buildAudit(DynamicObject dy,JSONObject data) {
        // With four steps, level11 gets index 2, level12 gets index 3, level1 gets index 0 and
        // level2 gets index 1; with no steps the levels are left untouched.
        if (CollectionUtils.isEmpty(approvalInfo)) {
            return;
        }
        String level11step = data.get("level11step").toString();
        setAuditValue(dy,level11step,"level11",approvalInfo.size() - 2);
        String level12step = data.get("level12step").toString();
        setAuditValue(dy,level12step,"level12",approvalInfo.size() - 1);
        for (int i = 0; i < approvalInfo.size() - 2; i++) {
            String key = "level" + (i + 1) + "step";
            String auditValue = data.get(key).toString();
            setAuditValue(dy,auditValue,"level" + (i + 1),i);
        }
    }

    @Override
    protected DynamicObject[] buildInsertDynamicObject(List<ImportBillData> billDataList) {
        DynamicObject[] dys = new DynamicObject[billDataList.size()];
        for (int i = 0; i < billDataList.size(); i++) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(this.entityName);
            ImportBillData billData = billDataList.get(i);
            // The record id is taken from the row's id value rather than left to be generated.
            dynamicObject.set("id",LongUtil.toLong(ImportHelper.getImportBillProp(billData,"id")));
            String usertype = ImportHelper.getImportBillProp(billData, "usertype").toString();
            long usersId;
            // Any type other than bos_user is treated as a group, which holds because validation
            // admits only the two values; the map lookups assume validation already confirmed the
            // user or group exists.
            if (usertype.equals(BOS_USER)) {
                DynamicObject user = userMap.get(ImportHelper.getImportBillProp(billData, "users.number").toString());
                usersId = user.getLong("id");
            }else {
                DynamicObject userGroup = userGroupMap.get(ImportHelper.getImportBillProp(billData, "users.number").toString());
                usersId = userGroup.getLong("id");
            }
            dynamicObject.set("users",usersId);
            dynamicObject.set("usertype",usertype);
            dynamicObject.set("username",ImportHelper.getImportBillProp(billData,"username").toString());
            DynamicObject permClass = permClassMap.get(ImportHelper.getImportBillProp(billData, "auth").toString());
            dynamicObject.set("authclass",permClass.getLong("id"));
            dynamicObject.set("model",model.getLong("id"));
            dynamicObject.set("data_auth",ImportHelper.getImportBillProp(billData,"data_auth").toString());
            buildAudit(dynamicObject,billData.getData());
            dys[i] = dynamicObject;
        }
        return dys;
    }

    /**
     * The import's "1" and "3" swap meanings with the log's; for example, imported "3" is logged
     * as "1" and imported "1" as "3", and every other value passes through unchanged.
     */
    private String changeToDataPermLogPermEnum(String permission) {
        //导入：1编辑和其它含义不同，转换为现在日志中的3：编辑
        if (Objects.equals("3", permission)) {
            return "1";
        } else if (Objects.equals("1", permission)) {
            return "3";
        }
        return permission;
    }

    @Override
    protected void afterSaveBatch(List<ImportBillData> validatedBillData, List<BillResult> resultEntries) {
        // Only successful results produce a log entry, and all entries are written in one batch
        // insert, skipped when empty.
        List<DynamicObject> logs = Lists.newArrayListWithCapacity(resultEntries.size());
        resultEntries.forEach(t->{
            if (t.isSucess()) {
                String permission = changeToDataPermLogPermEnum(t.getData().get("data_auth").toString());
                String description = getImportType(t);
                DynamicObject dy = buildDataPermLog(t.getData().get("auth").toString(), description, permission,
                        ((Map)t.getData().get("users")).get("number").toString(), t.getData().get("username").toString());
                logs.add(dy);
            }
        });
        if (!CollectionUtils.isEmpty(logs)) {
            DataPermLogHelper.batchInsertDataPermLog(logs);
        }
    }

    private DynamicObject buildDataPermLog(String permClassNumber,
                                           String description, String permission,String usernumber,String username) {
        // Produces a name such as "【模板导入】数据权限-新增", with the suffix chosen by getImportType.
        StringBuilder operateName = new StringBuilder()
                .append("【").append(ResManager.loadKDString("模板导入", "DataAuthMainImport_18", "fi-bcm-formplugin"))
                .append("】").append(ResManager.loadKDString("数据权限", "DataAuthMainImport_19", "fi-bcm-formplugin"))
                .append("-").append(description);
        return DataPermLogHelper.newDataPermControlLog(modelId, permission,
                permClassNumber,
                operateName.toString(), usernumber , username, this.ctx.getAppId());
    }

    //获取导入的操作类型
    private String getImportType(BillResult t) {
        // A row that carried an existing record is described as a change, any other row as a new
        // one.
        Object record = t.getData().get("existingRecordDy");
        if (Objects.isNull(record)) {
            return ResManager.loadKDString("新增", "DataAuthMainImport_20", "fi-bcm-formplugin");
        } else {
            return ResManager.loadKDString("修改", "DataAuthMainImport_21", "fi-bcm-formplugin");
        }
    }

    @Override
    protected Optional<DynamicObject> getDbOld(ImportBillData rowData) {
        // Rows match stored records only when both overloads of getRepeatKey build the same
        // string.
        DynamicObject dynamicObject = this.recordMap.get(this.getRepeatKey(rowData));
        return Optional.ofNullable(dynamicObject);
    }

    private String getRepeatKey (ImportBillData data) {
        String usersNumber = ImportHelper.getImportBillProp(data, "users.number").toString();
        String userType = ImportHelper.getImportBillProp(data, "usertype").toString();
        String auth = ImportHelper.getImportBillProp(data, "auth").toString();
        // For example, user number u001, type bos_user and class PC01 give "u001|bos_user|PC01".
        return new StringJoiner("|").add(usersNumber).add(userType).add(auth).toString();
    }

    private String getRepeatKey (DynamicObject dy) {
        // Uses the number of the linked permission class, so it lines up with the auth column,
        // which holds class numbers.
        return new StringJoiner("|").add(dy.getString("users.number"))
                .add(dy.getString("usertype"))
                .add(dy.getString("authclass.number"))
                .toString();
    }

}
