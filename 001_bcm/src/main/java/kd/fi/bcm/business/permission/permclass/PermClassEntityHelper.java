/*
 * Keeps the link between a model's dimension members and their permission classes, and works out
 * what the current user may do with each class. Each row of bcm_permclass_entity ties one member
 * (entityname plus entityid) in one model to one class. The save helpers create, update or delete
 * that row from a form model or a DynamicObject, and the modelSign argument names the column that
 * holds the model id ("model" or "fidmmodel"). Access levels come from bcm_auth_info rows for the
 * user, for the user's groups and for their ancestor groups, with the lowest code winning: "1"
 * none, "2" read only, "3" read and write. Members are then grouped by that code, and some lookups
 * are memoised in ThreadCache.
 */
package kd.fi.bcm.business.permission.permclass;

import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.log.DataPermLogHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.Permission.UserTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.common.util.StringUtil;

public class PermClassEntityHelper {

    private static final Log LOGGER = LogFactory.getLog(PermClassEntityHelper.class);
    /**
     * Used both as the field name on the calling forms and as the class column of
     * bcm_permclass_entity, so one constant reads the form value and writes the row.
     */
    public static final String PERM_CLASS = "permclass";
    /**
     * Alternative model column name. Passed as modelSign, it switches filters and new rows to this
     * column, and it routes the admin check through isFidmModelAdmin instead of the
     * root-permission check.
     */
    public static final String FIDMMODL = "fidmmodel";

    /**
     * Keys the selector filter on the "model" column.
     */
    public static void setPermClassFilter(BasedataEdit permClass, Object modelId) {
        setPermClassFilter(permClass, modelId, "model");
    }

    /**
     * 设置过滤条件
     *
     * @param permClass 权限类别
     * @param modelId 模型参数
     */
    public static void setPermClassFilter(BasedataEdit permClass, Object modelId,String modelSign) {
        // The listener runs each time the class selector opens, so the admin check and the write
        // set reflect the user's permissions at that moment, not at registration.
        permClass.addBeforeF7SelectListener(v -> {
                    // Every selection is first limited to classes of the given model. The model id
                    // is converted to long because the column is numeric.
                    QFilter filter = new QFilter(modelSign, "=", ConvertUtil.convertObjToLong(modelId));
                    boolean adminUserBol = false;
                    // The admin test depends on the column: "fidmmodel" asks isFidmModelAdmin, and
                    // any other sign checks root permission of the current user on the model.
                    if(StringUtil.equals(FIDMMODL,modelSign)){
                        adminUserBol = MemberPermHelper.isFidmModelAdmin(LongUtil.toLong(modelId));
                    }else{
                        adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), modelId.toString());
                    }
                    // Admins see every class of the model. Other users are cut down to classes on
                    // which they or their groups hold write access.
                    if(!adminUserBol){
                        Set<Long> ids = getWriteDataPermission(modelId.toString(),modelSign);
                        // An empty write set filters on id 0 rather than dropping the id
                        // condition. Dropping it would leave every class of the model selectable.
                        if(CollectionUtils.isEmpty(ids)){
                            filter.and("id","=",0);
                        }else{
                            filter.and("id","in",ids);
                        }
                    }
                    // The filter is appended to the event's custom filters, so it combines with
                    // any other filters already placed there.
                    v.getCustomQFilters().add(filter);
                }
        );
    }

    /**
     * Copies the stored class id into the form's permclass field. Records without a primary key
     * are skipped, because no assignment row can exist for them yet.
     */
    public static void loadPermClass(IDataModel model, Object modelId, boolean isBaseRef) {
        if (model.getDataEntity().getPkValue() != null) {
            DynamicObject permClassDy;
            // With isBaseRef the row is looked up under the member's base member id instead of the
            // record's own id.
            if (isBaseRef) {
                permClassDy =
                        getBasePermissionClassEntity(model, modelId);
            } else {
                permClassDy =
                        getPermissionClassEntity(model, modelId);
            }
            // When no row exists the field is left untouched, so a default already on the form
            // survives.
            if (permClassDy != null) {
                model.setValue(PermClassEntityHelper.PERM_CLASS, permClassDy.get("permclass.id"));
            }
        }
    }


    /**
     * Resolves the base member id of the form record through QueryMemberDetailsHelper, then loads
     * the single row keyed on that id, the model and the entity type name. The result is null when
     * nothing matches.
     */
    private static DynamicObject getBasePermissionClassEntity(IDataModel model, Object modelId) {
        Long baseMemberId = QueryMemberDetailsHelper.getBaseMemberId((Long) model.getDataEntity().getPkValue(), model
                .getDataEntityType()
                .getName());
        QFBuilder qf = new QFBuilder("model", "=", LongUtil.toLong(modelId)).add("entityid", "=", baseMemberId).and("entityname", "=", model
                .getDataEntityType()
                .getName());
        return BusinessDataServiceHelper.loadSingle("bcm_permclass_entity", "permclass.id,entityname,permclass", qf
                .toArray());
    }

    /**
     * Same lookup for callers without a form model. The model id goes into the filter as given,
     * without the long conversion used by the private variant.
     */
    public static DynamicObject getBasePermissionClassEntity(String dataEntityType, Long pkId, Object modelId) {
        Long baseMemberId = QueryMemberDetailsHelper.getBaseMemberId(pkId, dataEntityType);
        QFBuilder qf = new QFBuilder("model", "=", modelId).add("entityid", "=", baseMemberId).and("entityname", "=", dataEntityType);
        return BusinessDataServiceHelper.loadSingle("bcm_permclass_entity", "permclass.id,entityname,permclass",
                qf.toArray());
    }


    /**
     * Upserts or clears the assignment for one member. A null class deletes every row matching
     * member, model and entity type. Otherwise an existing row gets the new class, or a fresh row
     * is created and saved.
     */
    public static void savePermClass(String dataEntityType, Object pkId, Object modelId, Object permClass) {
        if (permClass == null) {
            QFBuilder deleteQf = new QFBuilder("entityid", "=", pkId);
            deleteQf.add("model", "=", modelId).add("entityname", "=", dataEntityType);
            DeleteServiceHelper.delete("bcm_permclass_entity", deleteQf.toArray());
            return;
        }
        // pkId is parsed through its string form, so a value whose text is not a whole number
        // throws NumberFormatException.
        DynamicObject permClassDy = getPermissionClassEntity(dataEntityType, Long.valueOf(pkId.toString()), modelId);
        if (permClassDy == null) {
            permClassDy = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
            permClassDy.set("entityname", dataEntityType);
            permClassDy.set("entityid", pkId);
            permClassDy.set("model", modelId);
        }
        permClassDy.set(PERM_CLASS, permClass);
        SaveServiceHelper.save(new DynamicObject[]{permClassDy});
    }

    /**
     * Saves the class chosen on a form. Members with shared storage keep their assignment on the
     * base member, so the row is found or prepared under the base member id. Other members use
     * their own record id.
     */
    public static void savePermClass(IDataModel model, Object modelId, OperationStatus operationStatus) {
        DynamicObject permDy;
        // storagetype is compared with the SHARE index value. Any other value, including null,
        // takes the non-shared path.
        if (StorageTypeEnum.SHARE.index.equals(model.getValue("storagetype"))) {
            permDy = getBasePermissionClassEntity(model, modelId);
            // The prepared row is not saved here. It is only stored further down if the form
            // carries a class.
            if (permDy == null) {
                permDy = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
                permDy.set("entityname", model.getDataEntityType().getName());
                permDy.set("model", modelId);
                Long baseMemberId = QueryMemberDetailsHelper.getBaseMemberId((Long) model.getDataEntity().getPkValue(), model
                        .getDataEntityType()
                        .getName());
                permDy.set("entityid", baseMemberId);
            }
        } else {
            permDy = getPermissionClassEntity(model, modelId);
        }
        if (model.getValue(PERM_CLASS) != null) {
            // Outside EDIT, or when no row was found or prepared, a new row keyed on the record's
            // own primary key is built. In EDIT with an existing row, that row is updated in
            // place.
            if (operationStatus != OperationStatus.EDIT || permDy == null) {
                permDy = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
                permDy.set("entityname", model.getDataEntityType().getName());
                permDy.set("model", modelId);
                permDy.set("entityid", model.getDataEntity().getPkValue());
            }
            permDy.set(PERM_CLASS, model.getValue(PERM_CLASS));
            SaveServiceHelper.save(new DynamicObject[]{permDy});
        } else if (permDy != null) {
            DeleteServiceHelper.delete(permDy.getDynamicObjectType(), new Object[]{permDy.getPkValue()});
        }
    }


    /**
     * Inserts one new row per id, all carrying the form's current class. Existing rows are not
     * looked up first. Nothing is saved when the form has no class. modelSign names the column
     * that receives modelId.
     */
    public static void saveBatchPermClass(IDataModel model, String entityName, List<Long> ids, Long modelId, String modelSign){
        List<DynamicObject> list = new ArrayList<>(ids.size());
        if (model.getValue(PERM_CLASS) != null) {
            for (Long id : ids) {
                DynamicObject dataEntity = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
                dataEntity.set("entityname", entityName);
                dataEntity.set(modelSign, modelId);
                dataEntity.set("entityid", id);
                dataEntity.set(PERM_CLASS, model.getValue(PERM_CLASS));
                list.add(dataEntity);
            }
            // All rows go to a single save call. The array is sized from ids, which matches the
            // list because one row is added per id.
            SaveServiceHelper.save(list.toArray(new DynamicObject[ids.size()]));
        }
    }

    /**
     * Same upsert-or-delete rule as the form variant, but keyed on an explicit entity name,
     * primary key and model column instead of values read from the form.
     */
    public static void savePermClass(IDataModel model, String entityName, Long pkId, Object modelId, OperationStatus operationStatus,String modelSign) {
        DynamicObject permDy = getPermissionClassEntity(entityName, pkId, modelId,modelSign);
        if (model.getValue(PERM_CLASS) != null) {
            if (operationStatus != OperationStatus.EDIT || permDy == null) {
                permDy = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
                permDy.set("entityname", entityName);
                permDy.set(modelSign, modelId);
                permDy.set("entityid", pkId);
            }
            permDy.set(PERM_CLASS, model.getValue(PERM_CLASS));
            SaveServiceHelper.save(new DynamicObject[]{permDy});
        } else if (permDy != null) {
            DeleteServiceHelper.delete(permDy.getDynamicObjectType(), new Object[]{permDy.getPkValue()});
        }
    }
    /**
     * Uses the "model" column.
     */
    public static void savePermClass(IDataModel model, String entityName, Long pkId, Object modelId, OperationStatus operationStatus) {
        savePermClass(model,entityName,pkId,modelId,operationStatus,"model");
    }


    /**
     * Looks up the row for the form record's own primary key and entity type in the model. The
     * model id is converted to long first.
     */
    public static DynamicObject getPermissionClassEntity(IDataModel model, Object modelId) {
        QFBuilder qf = new QFBuilder("model", "=", LongUtil.toLong(modelId));
        qf.add("entityid", "=", model.getDataEntity().getPkValue())
                .and("entityname", "=", model
                        .getDataEntityType()
                        .getName());
        return BusinessDataServiceHelper.loadSingle("bcm_permclass_entity", "permclass.id,entityname,permclass", qf
                .toArray());
    }

    /**
     * The modelSign column carries the model id, so the same table serves both model kinds.
     */
    public static DynamicObject getPermissionClassEntity(String dataEntityType, Long pkId, Object modelId,String modelSign) {
        QFBuilder qf = new QFBuilder(modelSign, "=", modelId);
        qf.add("entityid", "=", pkId)
                .and("entityname", "=", dataEntityType);
        return BusinessDataServiceHelper.loadSingle("bcm_permclass_entity", "permclass.id,entityname,permclass", qf
                .toArray());
    }
    /**
     * Uses the "model" column.
     */
    public static DynamicObject getPermissionClassEntity(String dataEntityType, Long pkId, Object modelId) {
        return getPermissionClassEntity(dataEntityType,pkId,modelId,"model");
    }
    /**
     * 获取一批成员的权限类别分配信息
     * 根据维度成员和所属模型找到成员和权限类别的对应关系（也就是员工、科目和权限类别的对应关系——员工、科目是维度的成员）
     *
     * @param dataEntityType 成员名字
     * @param memberIds 成员id集合
     * @param modelId 模型id
     * @return 分配信息数组
     */
    public static DynamicObject[] getPermClassList(String dataEntityType, Set<Long> memberIds, Object modelId) {
        // The ThreadCache key joins the model id, the entity type, the JSON form of the id set and
        // a fixed suffix with '_'. Repeated calls in the same thread with equal arguments reuse
        // the first loaded array instead of querying again.
        return (DynamicObject[]) ThreadCache.get(
                Joiner.on('_').join(modelId, dataEntityType, SerializationUtils.toJsonString(memberIds), "batch_get_perm_class"),
                () -> getPermClassListFromDB(dataEntityType, memberIds, modelId));
    }


    /**
     * Loads every assignment row for the given members in one "in" query, including entityid so
     * callers can map rows back to members.
     */
    private static DynamicObject[] getPermClassListFromDB(String dataEntityType, Set<Long> memberIds, Object modelId) {
        QFBuilder qf = new QFBuilder("model", "=", LongUtil.toLong(modelId));
        qf.add("entityid", "in", memberIds).and("entityname", "=", dataEntityType);
        // Only model, entityid and entityname are filtered here; the returned array holds one
        // element per matching row.
        return BusinessDataServiceHelper.load("bcm_permclass_entity", "entityid,permclass.id,entityname,permclass", qf
                .toArray());
    }

    /**
     * 保存权限类别
     *
     * @param dy 保存的实体
     */
    public static void savePermClass(DynamicObject dy, String modelSign) {
        // dy must carry its class in "permclass" and its model as a reference. A null class
        // deletes an existing row. Otherwise the row is updated or created and saved.
        DynamicObject entityObj = getPermissionClassEntity(dy,modelSign);
        if (dy.get("permclass") == null) {
            if (entityObj != null) {
                DeleteServiceHelper.delete(entityObj.getDynamicObjectType(),
                        new Object[]{entityObj.getPkValue()});
            }
            return;
        }
        if (entityObj == null) {
            entityObj = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
            entityObj.set("entityname", dy.getDataEntityType().getName());
            // New rows take the model id from "model.id", so dy's model property must be a
            // reference for this to resolve.
            entityObj.set(modelSign, dy.getLong("model.id"));
            entityObj.set("entityid", dy.getLong("id"));
        }
        entityObj.set("permclass", dy.get("permclass"));
        SaveServiceHelper.save(new DynamicObject[]{entityObj});
    }

    /**
     * Same flow, but a newly created row takes its model id from the argument rather than from dy.
     */
    public static void savePermClass(DynamicObject dy, Long modelId, String modelSign) {
        DynamicObject entityObj = getPermissionClassEntity(dy,modelSign);
        if (dy.get("permclass") == null) {
            if (entityObj != null) {
                DeleteServiceHelper.delete(entityObj.getDynamicObjectType(),
                        new Object[]{entityObj.getPkValue()});
            }
            return;
        }
        if (entityObj == null) {
            entityObj = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
            entityObj.set("entityname", dy.getDataEntityType().getName());
            entityObj.set(modelSign, modelId);
            entityObj.set("entityid", dy.getLong("id"));
        }
        entityObj.set("permclass", dy.get("permclass"));
        SaveServiceHelper.save(new DynamicObject[]{entityObj});
    }

    /**
     * Keys on the "model" column. A newly created row reads the model id with getLong("model").
     */
    public static void savePermClass(DynamicObject dy) {
        DynamicObject entityObj = getPermissionClassEntity(dy);
        if (dy.get("permclass") == null) {
            if (entityObj != null) {
                DeleteServiceHelper.delete(entityObj.getDynamicObjectType(),
                        new Object[]{entityObj.getPkValue()});
            }
            return;
        }
        if (entityObj == null) {
            entityObj = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
            entityObj.set("entityname", dy.getDataEntityType().getName());
            entityObj.set("model", dy.getLong("model"));
            entityObj.set("entityid", dy.getLong("id"));
        }
        entityObj.set("permclass", dy.get("permclass"));
        SaveServiceHelper.save(new DynamicObject[]{entityObj});
    }

    /**
     * Batch version: permDyProp names the field that holds each member's class. All existing rows
     * for the members are fetched in one query, instead of one query per member.
     */
    public static void saveBathPermClass(List<DynamicObject> dys, long modelId, String permDyProp) {
        // Collectors.toMap throws IllegalStateException on duplicate keys, so every entry of dys
        // must have a distinct primary key.
        Map<Object, DynamicObject> map = dys.stream().collect(Collectors.toMap(k -> k.getPkValue(), v -> v));
        DynamicObject[] entitys = getPermissionClassEntitys(dys, modelId);
        // Null is returned only for an empty input list, so nothing is saved in that case.
        if (entitys == null) {
            return;
        }
        // No member has a row yet: a row is inserted for each member that has a class, members
        // without one are skipped, and all inserts go in one save call.
        if (entitys.length == 0) {
            List<DynamicObject> ls = new ArrayList<>(16);
            for (DynamicObject dy : dys) {
                if (dy.get(permDyProp) == null) {
                    continue;
                }
                DynamicObject entityObj = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
                entityObj.set("entityname", dy.getDataEntityType().getName());
                entityObj.set("model", modelId);
                entityObj.set("entityid", dy.getLong("id"));
                entityObj.set("permclass", dy.get(permDyProp));
                ls.add(entityObj);
            }
            SaveServiceHelper.save(ls.toArray(new DynamicObject[0]));
        } else {
            // Each loaded row is matched back to its member. Only members that already have a row
            // are handled in this branch, and members without a row get no new row here.
            List<DynamicObject> toSave = new ArrayList<>(entitys.length);
            for (DynamicObject entityObj : entitys) {
                // The map is keyed by primary key and rows were selected with entityid in those
                // keys, so every loaded row finds its member.
                DynamicObject dy = map.get(entityObj.get("entityid"));
                if (dy.get(permDyProp) == null) {
                    if (entityObj != null) {
                        DeleteServiceHelper.delete(entityObj.getDynamicObjectType(),
                                new Object[]{entityObj.getPkValue()});
                    }
                    // A cleared row is deleted and skipped. The remaining rows are still processed.
                    continue;
                }
                if (entityObj == null) {
                    entityObj = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
                    entityObj.set("entityname", dy.getDataEntityType().getName());
                    entityObj.set("model", modelId);
                    entityObj.set("entityid", dy.getLong("id"));
                }
                entityObj.set("permclass", dy.get(permDyProp));
                toSave.add(entityObj);
            }
            SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Keys on the "model" column through getPermissionClassEntity(dy). A newly created row takes
     * the model id from the argument.
     */
    public static void savePermClass(DynamicObject dy, Long modelId) {
        DynamicObject entityObj = getPermissionClassEntity(dy);
        if (dy.get("permclass") == null) {
            if (entityObj != null) {
                DeleteServiceHelper.delete(entityObj.getDynamicObjectType(),
                        new Object[]{entityObj.getPkValue()});
            }
            return;
        }
        if (entityObj == null) {
            entityObj = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
            entityObj.set("entityname", dy.getDataEntityType().getName());
            entityObj.set("model", modelId);
            entityObj.set("entityid", dy.getLong("id"));
        }
        entityObj.set("permclass", dy.get("permclass"));
        SaveServiceHelper.save(new DynamicObject[]{entityObj});
    }

    /**
     * 保存权限类别,带日志记录
     *
     * @param dy 保存的实体
     */
    public static void savePermClassAndLog(DynamicObject dy, Long modelId, String logObjNumber,
                                           DataPermLogMultiLangEnum logEnum) {
        // Reads the class from the "permclass" field.
        savePermClassAndLog(dy,modelId,logObjNumber,logEnum,PERM_CLASS);
    }

    /**
     * Saves one member's class and writes one data-permission log entry. The operation name
     * records whether the assignment was deleted, added or modified, and a class that did not
     * change produces neither a save nor a log entry.
     */
    public static void savePermClassAndLog(DynamicObject dy, Long modelId, String logObjNumber,
                                           DataPermLogMultiLangEnum logEnum,String permClassSign) {
        String operName = "";
        // The number is read before anything changes, so the log shows the newly chosen class. For
        // a delete it is replaced by the stored class's number below.
        String permClassNumber = dy.getString(permClassSign + ".number");
        DynamicObject entityObj = getPermissionClassEntity(dy);
        // A cleared field with no stored row means there is nothing to undo and nothing to log.
        if (dy.get(permClassSign) == null) {
            if (entityObj == null) {
                return;
            }
            operName = DataPermLogMultiLangEnum.PermCLASS_Distribute_DELETE.getOperateName();
            // On delete, dy no longer names a class, so the log takes the number from the row
            // being removed.
            permClassNumber = entityObj.getString("permclass.number");
            DeleteServiceHelper.delete(entityObj.getDynamicObjectType(),
                    new Object[]{entityObj.getPkValue()});
        } else {
            if (entityObj == null) {
                operName = DataPermLogMultiLangEnum.PermCLASS_Distribute_AddNew.getOperateName();
                entityObj = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
                entityObj.set("entityname", dy.getDataEntityType().getName());
                entityObj.set("model", modelId);
                entityObj.set("entityid", dy.getLong("id"));
            } else {
                // The class id held by dy is compared with the stored row's class id. Equal ids
                // return here, skipping both the save and the log.
                if (DynUtils.getBaseId(dy, permClassSign) == entityObj.getLong("permclass.id")) {
                    // 若修改后权限类别未发生改变 直接跳过 不记录日志
                    return;
                }
                operName = DataPermLogMultiLangEnum.PermCLASS_Distribute_MODIFY.getOperateName();
            }
            // The class value is copied from permClassSign into the row's own "permclass" column.
            entityObj.set("permclass", dy.get(permClassSign));
            SaveServiceHelper.save(new DynamicObject[]{entityObj});
        }
        //新增日志记录
        try {
            // If no number was read, the class is loaded from cache by its id. If that load finds
            // nothing, the log gets an empty number.
            if (StringUtils.isEmpty(permClassNumber)) {
                DynamicObject pmDy = BusinessDataServiceHelper.loadSingleFromCache(DynUtils.getBaseId(dy,permClassSign)
                        ,"bcm_permissionclass");
                permClassNumber = null == pmDy ? "" : pmDy.getString("number");
            }
            // The log text is the enum's operation name, "_", and the member's display value. For
            // example, an operation name "Assign" and member number "1001" give "Assign_1001".
            DynamicObject permLog = DataPermLogHelper.newPermClassDistributeLog(modelId, null, null, null, permClassNumber,
                    logEnum.getOperateName() + "_" + showInfo(dy),
                    operName, logObjNumber);
            DataPermLogHelper.batchInsertDataPermLog(Lists.newArrayList(permLog));
        } catch (Throwable e) {
            LOGGER.error("保存数据权限日志出现异常", e);
        }
    }


    /**
     * Order of preference for the member's display value in log text.
     */
    private static final List<String> showFields = Arrays.asList("shownumber", "number");

    /**
     * Returns the first of "shownumber" or "number" that the entity type defines, falling back to
     * "id".
     */
    private static String showInfo(DynamicObject dy) {
        DataEntityPropertyCollection properties = dy.getDataEntityType().getProperties();
        // Example: a type defining "number" but not "shownumber" shows its number. A type with
        // neither shows its id.
        String showFiled = showFields.stream().filter(e -> properties.containsKey(e)).findFirst().orElseGet(() -> "id");
        return dy.getString(showFiled);
    }

    /**
     * 获取模型下的所有权限类别
     *
     * @param modelId 模型id
     * @return Map<Object, DynamicObject>
     */
    public static Map<Object, DynamicObject> getPermissionClass(Long modelId,String modelSign) {
        // Loads every class of the model through the platform cache, selecting only id, number,
        // modifier, modify time and remark.
        QFBuilder builder = new QFBuilder(modelSign, "=", modelId);
        String selectprop = "id,number,modifier,modifytime,remark";
        return BusinessDataServiceHelper.loadFromCache("bcm_permissionclass", selectprop, builder.toArray());
    }
    /**
     * Filters on "model.id", so the model reference's id is matched.
     */
    public static Map<Object, DynamicObject> getPermissionClass(Long modelId) {
       return getPermissionClass(modelId,"model.id");
    }

    /**
     * 根据实体查询分配关系
     *
     * @param dy 实体
     * @return 对影的分配实体
     */
    public static DynamicObject getPermissionClassEntity(DynamicObject dy) {
        // Uses the "model" column.
        return getPermissionClassEntity(dy,"model");
    }

    public static DynamicObject getPermissionClassEntity(DynamicObject dy,String modelSign) {
        //增加模型id查询条件
        Object modelId = dy.get("model");
        // The model property may hold either a reference or a plain id. A reference is unwrapped
        // to its primary key so the filter compares ids.
        if (modelId instanceof DynamicObject) {
            modelId = dy.getDynamicObject("model").getPkValue();
        }
        // Each row is identified by model, entity type name and member id.
        QFBuilder builder = new QFBuilder(modelSign, "=", modelId);
        builder.add("entityname", "=", dy.getDataEntityType().getName());
        builder.add("entityid", "=", dy.getPkValue());
        return BusinessDataServiceHelper.loadSingle("bcm_permclass_entity", "permclass.id,entityname,permclass", builder.toArray());
    }


    /**
     * Returns null for an empty list. The entity type is read from the first element only, so
     * every element is expected to share one type.
     */
    public static DynamicObject[] getPermissionClassEntitys(List<DynamicObject> dy, long modelId) {
        if (dy.isEmpty()) {
            return null;
        }
        QFBuilder builder = new QFBuilder("model", "=", modelId);
        builder.add("entityname", "=", dy.get(0).getDataEntityType().getName());
        // Member ids come from the primary keys, and entityid is selected so rows can be mapped
        // back to members.
        builder.add("entityid", "in", dy.stream().map(c -> c.getPkValue()).collect(Collectors.toList()));
        return BusinessDataServiceHelper.load("bcm_permclass_entity", "permclass.id,entityname,permclass,entityid", builder.toArray());
    }

    /**
     * 获取不包含查看权限的权限类
     *
     * @return 无查看权限的权限类id
     */
    public static Set<Long> getNoRightDataPermission(String modelId) {
        // Collects the classes on which the current user, or one of the user's groups or their
        // ancestor groups, holds a record with data_auth NO.
        String userid = RequestContext.get().getUserId();
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), modelId);
        // Admins are treated as having every right, so no class is reported.
        if (adminUserBol) {
            //管理员有所有操作权限
            return new HashSet<>(16);
        }

        // Holds ids as strings: the user's groups with all their ancestors, and the user's own id.
        Set<String> users = new HashSet<>();
        QFilter qf = new QFilter("user", "=", userid);
        Map<Object, DynamicObject> groupData = BusinessDataServiceHelper.loadFromCache("bos_usergroupstaff", "usergroup.id", qf
                .toArray());
        // A user belonging to no group skips the group step; only the user's own id is then
        // matched.
        if (groupData.size() != 0) {
            Set<String> temp = new HashSet<>();
            groupData.forEach((k, v) -> {
                temp.add(v.getString("usergroup.id"));
            });

            users.addAll(getRelGroupIds(temp));
        }
        // The user's own id is added after the groups, so direct records are matched alongside
        // group records.
        users.add(userid);
        String selectFields = "authclass";
        QFilter filter1 = new QFilter("model", "=", modelId);
        filter1.and(new QFilter("users", "in", users));
        // Only records with the NO data type are read, so classes granting read or write are left
        // out.
        filter1.and(new QFilter("data_auth", "=", DataTypeEnum.NO.getIndex()));
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bcm_auth_info", selectFields, filter1
                .toArray());
        // A null result yields an empty set. Otherwise each row's authclass reference gives its
        // id, and the set drops duplicates when several users or groups share a class.
        if (dynamicObjects == null) {
            return new HashSet<>(16);
        }

        Set<Long> authClassList = new HashSet<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObject authClass = dynamicObject.getDynamicObject(selectFields);
            Long id = authClass.getLong("id");
            authClassList.add(id);
        }
        return authClassList;

    }

    /**
     * Gathers the classes the current user may write: records for the user or the user's groups
     * with ancestors whose data_auth is WRITEIN, plus the "Default"-numbered class branch.
     */
    public static Set<Long> getWriteDataPermission(String modelId, String modelsign) {
        String userid = RequestContext.get().getUserId();
        Set<String> users = new HashSet<>();
        // The user id string is converted to long because the user column of bos_usergroupstaff is
        // numeric.
        QFilter qf = new QFilter("user", "=", ConvertUtil.convertStrToLong(userid));
        Map<Object, DynamicObject> groupData = BusinessDataServiceHelper.loadFromCache("bos_usergroupstaff", "usergroup.id", qf
                .toArray());
        if (groupData.size() != 0) {
            Set<String> temp = new HashSet<>();
            groupData.forEach((k, v) -> {
                temp.add(v.getString("usergroup.id"));
            });
            users.addAll(getRelGroupIds(temp));
        }
        users.add(userid);
        String selectFields = "authclass.id";
        // The model column comes from modelsign. modelId must parse as a long, or Long.valueOf
        // throws NumberFormatException.
        QFilter filter = new QFilter(modelsign, "=", Long.valueOf(modelId));
        // The ids are converted to Long because the users column is compared as a number. A value
        // that cannot convert raises a KDBizException.
        Set<Long> usersIds = changeUsersIds(users);
        filter.and(new QFilter("users", "in", usersIds));
        filter.and(new QFilter("data_auth", "=", DataTypeEnum.WRITEIN.getIndex()));
        // An or-branch also matches records whose class number is "Default". This branch always
        // filters on the "model" column, whatever modelsign was passed.
        filter.or(new QFilter("authclass.number", "=", "Default").and("model", "=", Long.valueOf(modelId)));
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("bcm_auth_info", selectFields, filter
                .toArray());

        // No matching records give an empty set, which setPermClassFilter turns into a selector
        // that lists nothing.
        if (dynamicObjectMap.size() == 0) {
            return new HashSet<>(16);
        }
        Set<Long> authClassList = new HashSet<>(16);
        // Several records for the same class collapse into one id.
        dynamicObjectMap.forEach((key, value) -> {
            authClassList.add(value.getLong("authclass.id"));
        });

        return authClassList;

    }
    /**
     * Uses the "model" column.
     */
    public static Set<Long> getWriteDataPermission(String modelId) {
        return getWriteDataPermission(modelId,"model");
    }

    /**
     * Same gathering as the write set, but it accepts both WRITEIN and READ, so it returns the
     * classes the user can at least read.
     */
    public static Set<Long> getHasDataPermission(long modelId) {
        String userid = RequestContext.get().getUserId();
        Set<String> users = new HashSet<>();
        QFilter qf = new QFilter("user", "=", LongUtil.toLong(userid));
        Map<Object, DynamicObject> groupData = BusinessDataServiceHelper.loadFromCache("bos_usergroupstaff", "usergroup.id", qf
                .toArray());
        if (groupData.size() != 0) {
            Set<String> temp = new HashSet<>();
            groupData.forEach((k, v) -> {
                temp.add(v.getString("usergroup.id"));
            });
            users.addAll(getRelGroupIds(temp));
        }
        users.add(userid);
        String selectFields = "authclass.id";
        QFilter filter = new QFilter("model", "=", modelId);
        Set<Long> usersIds = changeUsersIds(users);
        filter.and(new QFilter("users", "in", usersIds));
        // Both data types are accepted in one "in" condition.
        filter.and(new QFilter("data_auth", "in", Lists
                .newArrayList(DataTypeEnum.WRITEIN.getIndex(), DataTypeEnum.READ.getIndex())));
        // The same "Default" class branch is added, keyed on the "model" column.
        filter.or(new QFilter("authclass.number", "=", "Default").and("model", "=", Long.valueOf(modelId)));
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("bcm_auth_info", selectFields, filter
                .toArray());

        if (dynamicObjectMap.size() == 0) {
            return new HashSet<>(16);
        }
        Set<Long> authClassList = new HashSet<>(16);
        dynamicObjectMap.forEach((key, value) -> {
            authClassList.add(value.getLong("authclass.id"));
        });

        return authClassList;

    }

    /**
     * 字段类型转换
     *
     * @param users 用户id字符串集合
     * @return 用户id集合
     */
    private static Set<Long> changeUsersIds(Set<String> users) {
        // Converts every id string to Long. Any conversion failure is rethrown as a KDBizException
        // carrying a localized message with the original error text.
        Set<Long> usersIds = new HashSet<>();
        try {
            if (!users.isEmpty()) {
                users.forEach(userId -> {
                    usersIds.add(ConvertUtil.convertStrToLong(userId));
                });
            }
        } catch (Exception e) {
            throw new KDBizException(String.format(ResManager.loadKDString("数据转换异常%s", "PermClassEntityHelper_0", "fi-bcm-business"), e.getMessage()));
        }
        return usersIds;
    }

    /**
     * 计算权限结果
     *
     * @param PermissionClassId 权限类别id
     * @param modelId           模型id
     * @return 权限大小
     */
    public static String getDataPermission(String userid, int usertype, String PermissionClassId, String modelId,String modelSign) {
        // Resolves one class for one user. A direct record with "1" ends the search. Otherwise the
        // lowest code among the direct record and all group records wins. With no record at all
        // the result is "1", no access.
        String selectFields = "data_auth";
        QFilter filter = new QFilter(modelSign, "=", LongUtil.toLong(modelId));
        filter.and(new QFilter("authclass", "=", LongUtil.toLong(PermissionClassId)));
        // The user's own record is filtered by the usertype name that UserTypeEnum maps from the
        // given index.
        filter.and(new QFilter("users", "=", LongUtil.toLong(userid)));
        filter.and(new QFilter("usertype", "=", UserTypeEnum.getUserTypeEnumByIndex(usertype).getName()));
        DynamicObject data = BusinessDataServiceHelper.loadSingle("bcm_auth_info", selectFields, filter
                .toArray());
        // A direct "no access" record cannot be raised by any group, so the group query is
        // skipped.
        if (data != null && "1".equals(data.getString("data_auth"))) {
            return "1";
        }
        String select = "usergroup.id";
        QFilter qf = new QFilter("user", "=", LongUtil.toLong(userid));
        Map<Object, DynamicObject> groupData = BusinessDataServiceHelper.loadFromCache("bos_usergroupstaff", select, qf
                .toArray());
        // With no group membership, the user's own code is returned, or "1" when the user has no
        // record.
        if (groupData.size() == 0) {
            if (null != data) {
                return data.getString("data_auth");
            }
            return "1";
        } else {
            Set<String> groups = new HashSet<>(16);
            groupData.forEach((k, v) -> {
                groups.add(v.getString("usergroup.id"));
            });
            // Groups are widened to all their ancestor groups, so rights granted on a parent group
            // apply.
            Set<String> groupIds = getRelGroupIds(groups);
            Set<Long> groupIds2Long = groupIds.stream().map(s -> LongUtil.toLong(s)).collect(Collectors.toSet());
            QFilter qfs = new QFilter(modelSign, "=", LongUtil.toLong(modelId));
            qfs.and(new QFilter("authclass", "=", LongUtil.toLong(PermissionClassId)));
            qfs.and(new QFilter("users", "in", groupIds2Long));
            // Group records are the ones whose usertype maps from index 0.
            qfs.and(new QFilter("usertype", "=", UserTypeEnum.getUserTypeEnumByIndex(0).getName()));

            Map<Object, DynamicObject> groupDataAuth = BusinessDataServiceHelper.loadFromCache("bcm_auth_info", selectFields, qfs
                    .toArray());
            // No group record for the class falls back the same way as having no groups.
            if (groupDataAuth.size() == 0) {
                if (null != data) {
                    return data.getString("data_auth");
                }
                return "1";
            }
            // Only group records exist: the smallest code among them is returned, parsed as an int
            // for the comparison.
            if (null == data) {
                return (Collections
                        .min(groupDataAuth.values(), Comparator.comparingInt(a -> Integer.parseInt(a
                                .getString("data_auth"))))).getString("data_auth");
            } else {
                // Example: a direct "3" with group records "2" and "3" gives min(3, 2) = 2, so the
                // result is "2", read only.
                int user = data.getInt("data_auth");
                int userGroup = (Collections
                        .min(groupDataAuth.values(), Comparator.comparingInt(a -> Integer.parseInt(a
                                .getString("data_auth"))))).getInt("data_auth");
                return String.valueOf(Integer.min(user, userGroup));
            }
        }
    }
    /**
     * Uses the "model" column.
     */
    public static String getDataPermission(String userid, int usertype, String PermissionClassId, String modelId) {
      return getDataPermission(userid,usertype,PermissionClassId,modelId,"model");
    }

    /**
     * 获取群组及其所有上级群组
     *
     * @return setGroupIds 所有群组ids
     */
    public static Set<String> getRelGroupIds(Set<String> groupData) {
        // Loads the whole group inheritance table on every call (no filter) and builds a
        // parent-to-children map from it.
        HashMap<String, Set<String>> userGroupInhRelation = new HashMap<>(8);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("perm_usrgrp_inh",
                String.join(",", "parent", "children"), null);
        for (DynamicObject object : dynamicObjects) {
            DynamicObject parent = object.getDynamicObject("parent");
            DynamicObject child = object.getDynamicObject("children");
            // Rows whose parent is null are grouped under one fixed key string, so such children
            // still get a parent entry.
            String parentId = parent == null ? "8609760E-EF83-4775-A9FF-CCDEC7C0B689" : parent.getString("id");
            Set<String> childObjects = userGroupInhRelation.computeIfAbsent(parentId, k -> new HashSet<>());
            childObjects.add(child.getString("id"));
            userGroupInhRelation.put(parentId, childObjects);
        }
        Set<String> groupIds = new HashSet<>(16);
        // Each input group contributes itself and all its ancestors. Example: rows A→B and B→C
        // with input {C} give {C, B, A}.
        for (String group : groupData) {
            Set<String> oneGroups = new HashSet<>(16);
            oneGroups.add(group);
            getParentsGroups(userGroupInhRelation, group, oneGroups);
            if (oneGroups.size() > 0) {
                groupIds.addAll(oneGroups);
            }
        }
        return groupIds;
    }

    /**
     * Finds parents by scanning every entry for one whose children include the id. Each parent
     * found is added and then searched upward in turn.
     */
    private static void getParentsGroups(HashMap<String, Set<String>> userGroupInhRelation, String id,
                                         Set<String> oneGroups) {
        userGroupInhRelation.forEach((k, v) -> {
            if (v.contains(id)) {
                oneGroups.add(k);
                getParentsGroups(userGroupInhRelation, k, oneGroups);
            }
        });

    }

    /**
     * 获取当前登录用户对于该实体每个成员的权限
     *
     * @param dataEntityType "bcm_entitymembertree" 等实体名称
     * @param modelId modelId
     * @param userid 用户id
     * @return 返回{"2":[5300409826499253248,5300409826499253248],...}
     */

    public static ArrayListMultimap<String, Long> getPermissionMap(String dataEntityType, String modelId,
                                                                   String userid) {
        // Groups the members of one entity type by the user's access code. The result maps "1",
        // "2" or "3" to the member ids carrying that code.
        ArrayListMultimap<String, Long> multimap = ArrayListMultimap.create();
        Map<Long, String> map = new HashMap<>(16);
        // Reads every assignment row of the entity type in the model through the platform cache.
        QFBuilder qfb = new QFBuilder("model", "=", ConvertUtil.convertObjToLong(modelId))
                .and("entityname", "=", dataEntityType);
        String selectprop = "entityid,permclass.id";
        Map<Object, DynamicObject> permclass = BusinessDataServiceHelper.loadFromCache("bcm_permclass_entity", selectprop, qfb
                .toArray());
        if (!CollectionUtils.isEmpty(permclass)) {
            permclass.values().forEach(object -> {
                long classId = object.getLong("permclass.id");
                // Codes are remembered per class, so getDataPermission runs once per distinct
                // class. Example: five members spread over two classes cost two calls, not five.
                if (map.get(classId) == null) {
                    // usertype index 1 selects the user's direct records.
                    String perm = PermClassEntityHelper.getDataPermission(userid, 1, String.valueOf(classId), modelId);
                    multimap.put(perm, object.getLong("entityid"));
                    map.put(classId, perm);
                } else {
                    String perm = map.get(classId);
                    multimap.put(perm, object.getLong("entityid"));
                }
            });
        }

        return multimap;
    }

    public static ArrayListMultimap<String, Long> getFIDMPermissionMap(String dataEntityType, Long fidmmodelId,
                                                                       Long userid) {
        // Same grouping for the "fidmmodel" column. Model admins skip the permission lookup
        // altogether.
        boolean isModelManager = MemberPermHelper.isFidmModelAdmin(fidmmodelId);
        ArrayListMultimap<String, Long> multimap = ArrayListMultimap.create();
        Map<Long, String> map = new HashMap<>(16);
        QFBuilder qfb = new QFBuilder(FIDMMODL, "=", fidmmodelId)
                .and("entityname", "=", dataEntityType);
        String selectprop = "entityid,permclass.id";
        Map<Object, DynamicObject> permclass = BusinessDataServiceHelper.loadFromCache("bcm_permclass_entity", selectprop, qfb
                .toArray());
        if (!CollectionUtils.isEmpty(permclass)) {
            permclass.values().forEach(object -> {
                long classId = object.getLong("permclass.id");
                if (map.get(classId) == null) {
                    // Admins get "3", read and write, for every assigned member without querying
                    // auth records.
                    String perm = PermClassEnum.READWRITE.getValue();
                    if(!isModelManager){
                        // Non-admins are resolved against the "fidmmodel" column, using the same
                        // per-class memo as getPermissionMap.
                        perm = PermClassEntityHelper.getDataPermission(String.valueOf(userid), 1, String.valueOf(classId), String.valueOf(fidmmodelId),FIDMMODL);
                    }
                    multimap.put(perm, object.getLong("entityid"));
                    map.put(classId, perm);
                } else {
                    String perm = map.get(classId);
                    multimap.put(perm, object.getLong("entityid"));
                }
            });
        }

        return multimap;
    }

    public static String getSingleFIDMPermission(String dataEntityType, Long entityId, Long fidmmodelId,
                                                 Long userid, String modelsign) {
        // Resolves the code for one member. The assignment row is looked up on the modelsign
        // column, and admins get read and write.
        boolean isModelManager = MemberPermHelper.isFidmModelAdmin(fidmmodelId);
        QFBuilder qfb = new QFBuilder(modelsign, "=", ConvertUtil.convertObjToLong(fidmmodelId))
                .and("entityname", "=", dataEntityType)
                .add("entityid", "=", entityId);
        String selectprop = "entityid,permclass.id";
        DynamicObject permclass = BusinessDataServiceHelper.loadSingleFromCache("bcm_permclass_entity", selectprop, qfb
                .toArray());
        long classId = 0l;
        // A member without an assignment row, or a model admin, gets "3".
        if (permclass != null&&!isModelManager) {
            classId = permclass.getLong("permclass.id");
            // The code itself is always computed on the "fidmmodel" column, whatever modelsign was
            // passed.
            return PermClassEntityHelper.getDataPermission(String.valueOf(userid), 1, String.valueOf(classId), String.valueOf(fidmmodelId),FIDMMODL);
        } else {
            return PermClassEnum.READWRITE.getValue();
        }

    }

    /**
     * 判断权限类别是否下发
     *
     * @param classId 权限类id
     * @param modelId 模型id
     * @return 是否存在
     */
    public static boolean checkDistribute(List<Long> classId, Long modelId,String modelSign) {
        // An empty or null class list returns false without querying. Otherwise it asks whether
        // any auth record of the model references one of the classes.
        boolean flag = false;
        if (!CollectionUtils.isEmpty(classId)) {
            QFBuilder qf = new QFBuilder(modelSign, "=", modelId);
            qf.add("authclass", "in", classId);
            flag = QueryServiceHelper.exists("bcm_auth_info", qf.toArray());
        }
        return flag;
    }
    public static boolean checkDistribute(List<Long> classId, Long modelId) {
        return checkDistribute(classId,modelId,"model");
    }

    /**
     * 权限类别是否被引用
     *
     * @param classId -
     * @param modelId -
     * @return true表示已被成员引用
     */
    public static boolean checkIsItReferenced(List<Long> classId, Long modelId,String modelSign) {
        // An empty or null class list returns false without querying. Otherwise it asks whether
        // any member assignment row of the model uses one of the classes.
        boolean flag = false;
        if (!CollectionUtils.isEmpty(classId)) {
            QFBuilder qf = new QFBuilder(modelSign, "=", modelId);
            qf.add("permclass", "in", classId);
            flag = QueryServiceHelper.exists("bcm_permclass_entity", qf.toArray());
        }
        return flag;
    }
    public static boolean checkIsItReferenced(List<Long> classId, Long modelId) {
        return checkIsItReferenced(classId,modelId,"model");
    }


    /**
     * 选择的维度是否有量度审批权限
     *
     * @param userId 此处的id是用户id，没有基础id与版本id的区别
     * @param permissionClassId 权限类别id
     * @param approval 审批维度成员
     * @return 是否有量度审批权限
     */
    public static boolean isAuth(Long userId, Long permissionClassId, String approval) {
        // Decides approval rights for one class and one dimension member. The direct record and
        // the lowest group record are combined, and only codes above "1" grant the right.
        String selectFields = "data_auth";
        QFilter userFilter = new QFilter("users", "=", userId);
        userFilter.and(new QFilter("authclass", "=", permissionClassId));
        // Matches when any of the level1 to level14 columns equals the approval member, so a
        // member on any level qualifies.
        QFilter qfs = new QFilter("level1", "=", approval);
        qfs.or(new QFilter("level1", "=", approval));
        qfs.or(new QFilter("level2", "=", approval));
        qfs.or(new QFilter("level3", "=", approval));
        qfs.or(new QFilter("level4", "=", approval));
        qfs.or(new QFilter("level5", "=", approval));
        qfs.or(new QFilter("level6", "=", approval));
        qfs.or(new QFilter("level7", "=", approval));
        qfs.or(new QFilter("level8", "=", approval));
        qfs.or(new QFilter("level9", "=", approval));
        qfs.or(new QFilter("level10", "=", approval));
        qfs.or(new QFilter("level11", "=", approval));
        qfs.or(new QFilter("level12", "=", approval));
        qfs.or(new QFilter("level13", "=", approval));
        qfs.or(new QFilter("level14", "=", approval));
        userFilter.and(qfs);
        DynamicObject userAuth = BusinessDataServiceHelper.loadSingle("bcm_auth_info", selectFields, userFilter
                .toArray());
        String select = "usergroup";
        QFilter qf = new QFilter("user", "=", userId);
        Map<Object, DynamicObject> groupData = BusinessDataServiceHelper.loadFromCache("bos_usergroupstaff", select, qf
                .toArray());
        // A user without a direct record starts from 1, no access, and can only be raised by group
        // records.
        int value = userAuth == null ? 1 : userAuth.getInt("data_auth");
        // A direct code of 1 denies at once, whatever the groups hold.
        if (userAuth != null && (userAuth.getInt("data_auth") == 1)) {
            return false;
        } else if (null != groupData && !groupData.isEmpty()) {
            Set<String> groups = new HashSet<>(16);
            groupData.forEach((k, v) -> {
                groups.add(v.getString("usergroup.id"));
            });
            Set<String> groupIds = getRelGroupIds(groups);
            // Group ids, widened to ancestors, are converted to longs for the users column.
            QFilter groupQfs = new QFilter("users", "in", LongUtil.toLongList(groupIds));
            groupQfs.and(new QFilter("authclass", "=", permissionClassId));
            groupQfs.and(new QFilter("usertype", "=", UserTypeEnum.getUserTypeEnumByIndex(0).getName()));
            // The same level condition restricts the group records as it did the direct one.
            groupQfs.and(qfs);
            Map<Object, DynamicObject> groupDataAuth = BusinessDataServiceHelper
                    .loadFromCache("bcm_auth_info", selectFields, groupQfs.toArray());
            if (!CollectionUtils.isEmpty(groupDataAuth)) {
                int userGroup = (Collections
                        .min(groupDataAuth.values(), Comparator.comparingInt(a -> Integer.parseInt(a
                                .getString("data_auth"))))).getInt("data_auth");
                // Without a direct record the lowest group code stands alone. With one, the lower
                // of the two wins.
                if (userAuth == null) {
                    value = userGroup;
                } else {
                    value = Integer.min(value, userGroup);
                }
            }
        }
        // Example: a direct 3 with a lowest group code 2 gives 2, so the result is true. No
        // records at all leave 1, so the result is false.
        return value > 1;
    }

    /**
     * 获取模型下对应实体的所有维度成员权限分配信息
     *
     * @param modelId 模型id
     * @param pro 实体名称
     * @return 权限分配信息
     */
    public static DynamicObject[] getTotalDimensionPermissionClass(long modelId, String pro) {
        // Memoised per thread under the model id, the entity type and a fixed suffix, so batch
        // permission checks in one thread load the assignments only once.
        return (DynamicObject[]) ThreadCache.get(
                Joiner.on('_').join(modelId, pro, "model_entity_perm_class"), () -> {
                    QFBuilder qfBuilder = new QFBuilder("model", "=", modelId)
                            .and("entityname", "=", pro);

                    // Only the member id and the class id and number are selected for every row of
                    // the entity type in the model.
                    return BusinessDataServiceHelper.load("bcm_permclass_entity", "entityid, permclass.id, permclass.number", qfBuilder.toArray());
                });

    }

    /**
     * 为excle导入设置权限信息
     *
     * @param pro 实体名称
     * @param memberId 成员id
     * @param modelId 模型id
     * @param permClassNumber 权限类别编码
     */
    public static void savePermClassForExcelInput(String pro, Long memberId, Object modelId, String permClassNumber) {
        /**
         * 根据当前的权限类型编码得到权限类型id
         */
        QFBuilder qf1 = new QFBuilder("model.id", "=", modelId);
        // The class is found by model and number through the cache. An unknown number leaves the
        // member's assignment unchanged and raises no error.
        QFilter qf2 = new QFilter("number", "=", permClassNumber);
        DynamicObject curPermClassId = BusinessDataServiceHelper.loadSingleFromCache("bcm_permissionclass", "number", qf1.add(qf2).toArray());
        if (curPermClassId != null) {
            /**
             * 保存
             */
            DynamicObject permClassExistence = getPermissionClassEntity(pro, memberId, modelId);
            // An existing row has its class replaced by the loaded class; otherwise a new row is
            // created for the member and saved.
            if (permClassExistence != null) {
                permClassExistence.set(PERM_CLASS, curPermClassId);
                SaveServiceHelper.save(new DynamicObject[]{permClassExistence});
            } else {
                DynamicObject newPermClass = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
                newPermClass.set("entityname", pro);
                newPermClass.set("model", modelId);
                newPermClass.set("entityid", memberId);
                newPermClass.set(PERM_CLASS, curPermClassId);
                SaveServiceHelper.save(new DynamicObject[]{newPermClass});
            }
        }
    }

    /**
     * 根据成员id删除权限
     *
     * @param entityIds 成员id
     */
    public static void deleteEntities(List<Long> entityIds, Long modelId) {
        // Removes every assignment row of the listed members in the model, whatever their entity
        // type, and logs how many rows were deleted.
        QFBuilder builder = new QFBuilder("entityid", "in", entityIds);
        builder.and("model", "=", modelId);
        int result = DeleteServiceHelper.delete("bcm_permclass_entity", builder.toArray());
        LOGGER.info("delete permclass_entity: " + result);
    }

    public static ArrayListMultimap<String, Long> getPermissionMapBatch(String dataEntityType, String modelId, String userid) {

        // The rows come from the thread-memoised load, so repeated calls in one thread do not
        // query the assignment table again.
        DynamicObject[] objects = getTotalDimensionPermissionClass(LongUtil.toLong(modelId), dataEntityType);
        // No assignment rows give an empty multimap.
        if (Objects.nonNull(objects) && objects.length > 0) {
            return getPermByPermClassList(modelId, userid, Arrays.asList(objects));
        }

        return ArrayListMultimap.create();

    }

    public static ArrayListMultimap<String, Long> getPermMapBatch(Object modelId, List<DynamicObject> permClass) {
        // Resolves codes for the current user as reported by the request context.
        return getPermByPermClassList(String.valueOf(modelId), String.valueOf(RequestContext.get().getCurrUserId()),permClass);
    }

    private static ArrayListMultimap<String, Long> getPermByPermClassList(String modelId, String userid, List<DynamicObject> permClass) {
        // Distinct class ids for the auth queries. remove(0L) boxes to Long and calls
        // remove(Object), because a long cannot narrow to the int index overload, so it drops the
        // id 0 rather than the first element.
        List<Long> permClassIds = permClass.stream().map(object -> object.getLong("permclass.id")).distinct().collect(Collectors.toList());
        permClassIds.remove(0L);
        ArrayListMultimap<String, Long> multimap = ArrayListMultimap.create();
        // An empty row list returns an empty multimap before any cache or database access.
        if (CollectionUtils.isEmpty(permClass)) {
            return multimap;
        }
        // The thread cache key is built from the model id, the user id, the class ids and the
        // member-to-class pairs.
        List<String> memberClassPairs = permClass.stream()
                .map(object -> object.getLong("entityid") + ":" + object.getLong("permclass.id"))
                .collect(Collectors.toList());
        // The key joins the model id, the user id, the JSON class ids, the member-to-class pairs
        // and a suffix. The multimap built above is filled by the loader only on a cache miss.
        return (ArrayListMultimap<String, Long>)ThreadCache.get(
                Joiner.on('_').join(modelId, userid, SerializationUtils.toJsonString(permClassIds),
                        SerializationUtils.toJsonString(memberClassPairs), "perm_class_db"),
                () ->getPermByPermClassListFromDb(modelId, userid, permClass, permClassIds, multimap));
    }

    /**
     * Replaces one query per class with two bulk queries: direct records and group records for all
     * classes. Each member's code is then computed from those maps.
     */
    private static ArrayListMultimap<String, Long> getPermByPermClassListFromDb(String modelId, String userid, List<DynamicObject> permClass, List<Long> permClassIds, ArrayListMultimap<String, Long> multimap) {
        Map<Long, String> map = new HashMap<>(16);
        final String selectFields = "data_auth,authclass";
        QFilter filter1 = new QFilter("model", "=", Long.parseLong(modelId));
        filter1.and(new QFilter("authclass", "in", permClassIds));
        filter1.and(new QFilter("users", "=", LongUtil.toLong(userid)));
        // usertype index 1 selects direct user records.
        filter1.and(new QFilter("usertype", "=", UserTypeEnum.getUserTypeEnumByIndex(1).getName()));
        Map<Object, DynamicObject> authInfos = BusinessDataServiceHelper.loadFromCache("bcm_auth_info", selectFields, filter1.toArray());
        // Records are grouped by class id so each class's records can be found without another
        // query.
        Map<Long, List<DynamicObject>> authInfoMap = authInfos.values().stream()
                .collect(Collectors.groupingBy(e -> e.getLong("authclass.id")));
        final String select = "usergroup.id";
        QFilter qf = new QFilter("user", "=", LongUtil.toLong(userid));
        Map<Object, DynamicObject> groupData = BusinessDataServiceHelper.loadFromCache("bos_usergroupstaff", select, qf.toArray());
        Set<String> groups = new HashSet<>(16);
        // Group ids are then widened to ancestors, the same way as in getDataPermission.
        groupData.forEach((k, v) -> groups.add(v.getString("usergroup.id")));
        Set<String> groupIds = getRelGroupIds(groups);
        QFilter qfs = new QFilter("model", "=", Long.parseLong(modelId));
        qfs.and(new QFilter("authclass", "in", permClassIds));
        qfs.and(new QFilter("users", "in", LongUtil.toLongList(groupIds)));
        // usertype index 0 selects group records for the same classes.
        qfs.and(new QFilter("usertype", "=", UserTypeEnum.getUserTypeEnumByIndex(0).getName()));
        Map<Object, DynamicObject> groupDataAuth = BusinessDataServiceHelper.loadFromCache("bcm_auth_info", selectFields, qfs.toArray());
        Map<Long, List<DynamicObject>> groupDataAuthMap = groupDataAuth.values().stream()
                .collect(Collectors.groupingBy(e -> e.getLong("authclass.id")));
        // Codes are remembered per class, so the computation runs once per distinct class.
        permClass.forEach(object -> {
            long classId = object.getLong("permclass.id");
            if (map.get(classId) == null) {
                String perm = getDataPermissionBatch(userid, 1, classId, modelId, authInfoMap, groupData, groupDataAuthMap);
                multimap.put(perm, object.getLong("entityid"));
                map.put(classId, perm);
            } else {
                String perm = map.get(classId);
                multimap.put(perm, object.getLong("entityid"));
            }
        });
        return multimap;
    }

    /**
     * 计算权限结果
     *
     * @param PermissionClassId 权限类别id
     * @param modelId           模型id
     * @return 权限大小
     */
    public static String getDataPermissionBatch(String userid, int usertype, Long PermissionClassId, String modelId,
                                                Map<Long, List<DynamicObject>> authInfoMap, Map<Object, DynamicObject> groupData, Map<Long, List<DynamicObject>> groupDataAuthMap) {
        // Applies the rules of getDataPermission to preloaded maps instead of querying. Only the
        // first direct record of a class is used.
        List<DynamicObject> data = authInfoMap.get(PermissionClassId);
        if (data != null && (data.size() > 0) && "1".equals(data.get(0).getString("data_auth"))) {
            return "1";
        }
        // groupData is the user's full group membership. With no membership only the direct record
        // counts, or "1" when there is none.
        if (groupData.size() == 0) {
            if (null != data && data.size() > 0) {
                return data.get(0).getString("data_auth");
            }
            return "1";
        } else {
            List<DynamicObject> groupDataAuth = groupDataAuthMap.get(PermissionClassId);
            // A class with no group record falls back to the direct code, or "1".
            if (groupDataAuth == null || groupDataAuth.size() == 0) {
                if (null != data && data.size() > 0) {
                    return data.get(0).getString("data_auth");
                }
                return "1";
            }
            // With only group records the lowest group code is returned.
            if (null == data || data.size() <= 0) {
                return (Collections
                        .min(groupDataAuth, Comparator.comparingInt(a -> Integer.parseInt(a
                                .getString("data_auth"))))).getString("data_auth");
            } else {
                // Example: a direct "2" with group records "3" gives min(2, 3) = 2, so the result
                // is "2".
                int user = data.get(0).getInt("data_auth");
                int userGroup = (Collections
                        .min(groupDataAuth, Comparator.comparingInt(a -> Integer.parseInt(a
                                .getString("data_auth"))))).getInt("data_auth");
                return String.valueOf(Integer.min(user, userGroup));
            }
        }
    }


    /**
     * Loads the assignment rows of one entity type in the model with the caller's chosen fields
     * and returns them as a mutable list.
     */
    public static List<DynamicObject> getPermClass(String entity, long modelid, String selectPros) {
        QFilter qFilter = new QFilter("model", "=", modelid);
        QFilter qFilter2 = new QFilter("entityname", "=", entity);
        DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_permclass_entity", selectPros,
                new QFilter[]{qFilter, qFilter2});
        return Lists.newArrayList(dys);
    }


    /**
     * Returns the ids of the entity's members in the model that appear in no bucket of the
     * multimap. For a map built from assignment rows, these are the members without any class.
     */
    public static List<Long> filterNoDistributePermMemb(String entityName, long modelId, ArrayListMultimap<String, Long> multimap) {
        final DynamicObject[] doc = BusinessDataServiceHelper.load(entityName,
                "id",
                new QFilter[]{new QFilter("model", "=", modelId)});
        // Each member is checked against the multimap's value collection with contains, which
        // scans all values.
        return Arrays.stream(doc)
                .filter(d -> !multimap.values().contains(d.get("id")))
                .map(m -> m.getLong("id"))
                .collect(Collectors.toList());
    }

    /**
     * True only when the member falls in the "2" read-only bucket. Read-and-write members and
     * unassigned members give false.
     */
    public static boolean isHasReadPerm(String entityName, Long modelId, Long entityId) {
        ArrayListMultimap<String, Long> map = getPermissionMapBatch(entityName, modelId.toString(), RequestContext.get()
                .getUserId());
        List<Long> list = map.get(PermClassEnum.READONLY.value);
        return list.contains(entityId);
    }

    /**
     * True as soon as any listed member is in the "2" read-only bucket.
     */
    public static boolean isHasReadPerm(String entityName, Long modelId, List<Long> entityIds) {
        ArrayListMultimap<String, Long> map = getPermissionMapBatch(entityName, modelId.toString(), RequestContext.get()
                .getUserId());
        // An empty entity list returns false without a match.
        List<Long> list = map.get(PermClassEnum.READONLY.value);
        for (Long id : entityIds) {
            if (list.contains(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when the member is in the "1" bucket. A member with no assignment is in no bucket
     * and gives false.
     */
    public static boolean isNoPerm(String entityName, Long modelId, Long entityId) {
        ArrayListMultimap<String, Long> map = getPermissionMapBatch(entityName, modelId.toString(), RequestContext.get()
                .getUserId());
        List<Long> list = map.get(PermClassEnum.NOPERM.value);
        return list.contains(entityId);
    }

    /**
     * Builds an "org in" filter from the entity-dimension members the user may write. It returns
     * null when the model is in the user's limited model set or when no writable member exists,
     * and callers must handle that null.
     */
    public static QFilter getNoPermMemberFilter(Long modelId) {
        Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
        QFilter filter = null;
        if (!modelIds.contains(modelId)) {
            // The entity dimension of the model is located by its preset number.
            long dimId = MemberReader.getDimensionIdByNum(LongUtil.toLong(modelId), PresetConstant.ENTITY_DIM);
            Set<Long> hasPermIds = MemberPermHelper.getWritePermissionIds("bcm_entitymembertree", dimId, modelId);
            // An empty writable set yields no filter.
            if (hasPermIds.size() > 0) {
                filter = new QFilter("org", "in", hasPermIds);
            }
        }
        return filter;
    }

    /**
     * Codes compare as numbers in the min rules above: a lower code means less access.
     */
    public enum PermClassEnum {
        READWRITE(new MultiLangEnumBridge("读写", "PermClassEntityHelper_1", "fi-bcm-business"), "3"),
        READONLY(new MultiLangEnumBridge("只读", "PermClassEntityHelper_2", "fi-bcm-business"), "2"),
        NOPERM(new MultiLangEnumBridge("无权", "PermClassEntityHelper_3", "fi-bcm-business"), "1"),;

        private String name;
        private String value;
        private MultiLangEnumBridge bridge;

        private PermClassEnum(MultiLangEnumBridge bridge, String value) {
            this.bridge = bridge;
            this.value = value;
        }

        /**
         * Returns the localized label from the bridge, so the text follows the user's language.
         */
        public String getName() {
            return this.bridge.loadKDString();
        }

        public String getValue() {
            return this.value;
        }


        /**
         * Finds the constant whose code equals val. An unknown or null code ends in a
         * RuntimeException naming the value.
         */
        public static PermClassEnum getPermTypeByVal(String val) {
            for (PermClassEnum p : PermClassEnum.values()) {
                if (p.getValue().equals(val)) {
                    return p;
                }
            }
            throw new RuntimeException("error permEnum value : " + val);
        }
    }

}
