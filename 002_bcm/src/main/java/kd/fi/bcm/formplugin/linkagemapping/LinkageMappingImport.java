/*
 * Validates and imports linkage mapping records into the "bcm_linkagemapping" entity, one record
 * per imported row. beforeImportData resolves the model by show number and checks every entry row:
 * its dimension members, group number, weight and operator. It then checks the scenario and the
 * effective-date rows, replacing JSON member references in the row with loaded DynamicObjects as
 * it goes. The resolved model id, scenario id and effective-date rows are kept in instance fields,
 * so importData must follow beforeImportData for the same row on the same instance. importData
 * then adds, overrides or overrides-or-adds the record inside a transaction, keyed by model and
 * number.
 */
package kd.fi.bcm.formplugin.linkagemapping;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger.ImportLog;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * 校验导入模板数据合法性
 */
public class LinkageMappingImport implements IImportPlugin {

    /**
     * Resource project passed to every ResManager lookup, so all localized messages come from one
     * bundle.
     */
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String NUMBER = "number";
	private static final String MODEL ="model";
	private static final String ACCOUNT="account";
	private static final String MY_COMPANY="mycompany";

    private static Log log = LogFactory.getLog(LinkageMappingImport.class);

    /**
     * Effective-date rows that passed checkeffectivedate, each a map of applytype, yearscope and
     * the resolved year and period members; buildEffectiveData copies them into the saved record.
     */
    private  List<Map<String, Object>> effectivedate;
    private String entityName = "bcm_linkagemapping";

    /**
     * Set by invalidate once the model is found; every member lookup and the uniqueness filter in
     * getUniqueFilters filter on it, so it must be set before either runs.
     */
    private Long modelId = 0L;

    /**
     * Id of the scenario resolved during validation, written to the record's scenario field by
     * buildDyn.
     */
    private Long scenId = 0L;

    /**
     * The existing record found by deleteRepeatData; buildDyn keeps its creator and create time.
     */
    private DynamicObject repeatData;

    /**
     * Any exception thrown while validating, such as a failed cast or number parse, becomes a log
     * entry holding the exception text, and the row is rejected instead of aborting the import.
     */
    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {

		try {
			return invalidate(data, importlogs);
		} catch (Exception e) {

			importlogs.add(new ImportLog(printError(e)));
			return false;
		}

	}

    private String printError(Throwable t) {
        return ThrowableHelper.toString(t);
    }

    private boolean invalidate(Map<String, Object> data, List<ImportLog> importlogs) {
        String number = (String)data.get(NUMBER);
        String name = (String)data.get("name");
        // checkStrLenth treats null as too long, so a missing number or name is also rejected with
        // this length message.
        if (checkStrLenth(number, 50) || checkStrLenth(name, 50)) {
            importlogs.add(new ImportLog("名称或编码不能超过50个字符"));
            return false;
        }
        JSONObject modelJson = (JSONObject)data.get(MODEL);
        if (modelJson == null || modelJson.isEmpty()) {
            String msg = ResManager.loadKDString("体系不能为空！", "LinkageMappingImport_0", FI_BCM_FORMPLUGIN, new Object[0]);
            importlogs.add(new ImportLog(msg));
            return false;
        }
        // The model is matched on its show number, not its number; see getModelData.
        DynamicObject model = getModelData(data);
        if (model == null) {
            String msg = ResManager.loadKDString("系统中不存在导入的体系编码", "LinkageMappingImport_1", FI_BCM_FORMPLUGIN, new Object[0]);
            importlogs.add(new ImportLog(msg));
            return false;
        }
        // Must be set here, before any member lookup, because getCheckDimensionMemberCache filters
        // members by modelId.
        modelId = model.getLong("id");
        List<Map<String, Object>> entryentityJson = (List<Map<String, Object>>) data.get("entryentity");
        // groupNums holds the distinct group numbers across all rows, and grpWeightMap holds the
        // summed target weights of each group.
        Set<Integer> groupNums =  new HashSet<Integer>(20);
        Map<Integer, Integer> grpWeightMap = new HashMap<>();
        //校验成员
        Map<String, Map<String, DynamicObject>> checkDimensionMemberCache =  new HashMap<>();
        for (Map<String, Object> entryJson : entryentityJson) {
            Map<String, Object> dataJson = entryJson;
            // A missing group name, or one longer than 10 characters, rejects the whole import
            // row.
            if (dataJson.get("groupname") == null || ((String)dataJson.get("groupname")).length() > 10) {
                importlogs.add(new ImportLog("组名应在1-10个字符以内"));
                return false;
            }
            DynamicObject account =  getCheckDimensionMemberCache(checkDimensionMemberCache, entryentityJson, entryJson, ACCOUNT);
            if (account == null) {
                importlogs.add(new ImportLog("科目成员在系统中不存在"));
                return false;
            }
            if (!account.getBoolean("isleaf")) {
                importlogs.add(new ImportLog(ResManager.loadResFormat("科目成员必须是明细节点", "LinkageMappingImport_0", FI_BCM_FORMPLUGIN,
                        new Object[0])));
                return false;
            }
            // The JSON reference is replaced by the loaded member, because buildEntryentityData
            // later casts these entries straight to DynamicObject.
            dataJson.put(ACCOUNT, account);
            // Change type is checked only when the model has that dimension. It must then exist
            // and be a leaf, like the account.
            if (MemberReader.isExistChangeTypeDimension(modelId)) {
                DynamicObject changeType =       getCheckDimensionMemberCache(checkDimensionMemberCache, entryentityJson, entryJson, "changetype");
                if (changeType == null) {
                    importlogs.add(new ImportLog(ResManager.loadResFormat("变动类型成员在系统中不存在", "LinkageMappingImport_0", FI_BCM_FORMPLUGIN, new Object[0])));
                    return false;
                }
                if (!changeType.getBoolean("isleaf")) {
                    importlogs.add(new ImportLog(ResManager.loadResFormat("变动类型成员必须是明细节点", "LinkageMappingImport_0", FI_BCM_FORMPLUGIN, new Object[0])));
                    return false;
                }
                 dataJson.put("changetype", changeType);
            }
            // My-company members are required only when the model has a dimension numbered
            // "MyCompany". No leaf check is made, since buildEntryentityData picks the range from
            // isleaf.
            if(QueryServiceHelper
                .exists("bcm_dimension", new QFilter(MODEL, QCP.equals, modelId).and("number", QCP.equals, "MyCompany").toArray())) {
                DynamicObject myCompany =   getCheckDimensionMemberCache(checkDimensionMemberCache, entryentityJson, entryJson, MY_COMPANY);
                if (myCompany == null) {
                    importlogs.add(new ImportLog(ResManager.loadResFormat("我方组织成员在系统中不存在", "LinkageMappingImport_0", FI_BCM_FORMPLUGIN, new Object[0])));
                    return false;
                }
                dataJson.put(MY_COMPANY, myCompany);
            }

            // The intercompany member is required for every row, whatever the model. Non-leaf
            // members are allowed.
            DynamicObject icCompany =      getCheckDimensionMemberCache(checkDimensionMemberCache, entryentityJson, entryJson, "intercompany");
            if (icCompany == null) {
                importlogs.add(new ImportLog(ResManager.loadResFormat("往来组织成员在系统中不存在", "LinkageMappingImport_0", FI_BCM_FORMPLUGIN, new Object[0])));
                return false;
            }
            dataJson.put("intercompany",  icCompany);
            //审计线索
            if(MemberReader.isExistAuditTrailDimension(modelId)) {
                DynamicObject att =  getCheckDimensionMemberCache(checkDimensionMemberCache, entryentityJson, entryJson, "audittrial");
                if(att==null) {
                    importlogs.add(new ImportLog(ResManager.loadResFormat("审计线索成员在系统中不存在", "LinkageMappingImport_0", FI_BCM_FORMPLUGIN, new Object[0])));
                    return false;
                }
                dataJson.put("audittrial", att);
            }

            // A user-defined member may be absent only when no number was supplied. The resolved
            // value, possibly null, overwrites the JSON entry, so buildEntryentityData sees either
            // a member or null.
            for (int i = 1; i<=6; i++) {
                DynamicObject userdefine = getCheckDimensionMemberCache(checkDimensionMemberCache, entryentityJson, entryJson,"userdefined"+i);
                JSONObject userdefinedJson = (JSONObject)dataJson.get("userdefined"+i);
                if (ObjectUtils.isEmpty(userdefine) && userdefinedJson!=null && !ObjectUtils.isEmpty(userdefinedJson.getString(NUMBER))) {
                   importlogs.add(new ImportLog(ResManager.loadResFormat("自定义维度"+i+"编码不存在", "LinkageMappingImport_0", FI_BCM_FORMPLUGIN, new Object[0])));
                   return false;
                }
                dataJson.put("userdefined"+i, userdefine);
            }
            // A non-numeric group number throws here, and beforeImportData logs it as an error.
            Integer grpnum = Integer.parseInt(dataJson.get("groupnum").toString());
            if (grpnum < 1 || grpnum > 10) {
                importlogs.add(new ImportLog(ResManager.loadResFormat("分组编码不正确，编码只能是1-10的数字。", "LinkageMappingImport_15", FI_BCM_FORMPLUGIN, new Object[0])));
                return false;
            }
            Integer weight = Integer.parseInt(dataJson.get("weight").toString());
            String linkagetype = (String)dataJson.get("linkagetype");
            // Rows of linkage type "3" have weight and operator cleared and add no weight to their
            // group. Every other row needs a weight from 1 to 100 and a non-empty operator.
            if ("3".equals(linkagetype)) {
                dataJson.put("weight", null);
                dataJson.put("operator", null);
            } else {
                if (weight < 1 || weight > 100) {
                    importlogs.add(new ImportLog("联动类型为“目标”,权重需要填写数值1-100"));
                    return false;
                }
                if (ObjectUtils.isEmpty(dataJson.get("operator"))) {
                    importlogs.add(new ImportLog("联动类型为“目标”,影响不能为空"));
                    return false;
                }
            }
            // For type "3" the current sum is kept, and it stays null if no other row has been
            // seen yet. Example: group 1 with weights 60 and 40 sums to 100; group 2 holding only
            // type "3" rows maps to null.
            grpWeightMap.compute(grpnum, (k, v) -> ("3".equals(linkagetype)) ? v : Integer.valueOf(v == null ? weight : weight + v));
            groupNums.add(grpnum);
        }
        // The rows must span at least two distinct group numbers; ten rows all in group 1 fail.
        if (groupNums.size() < 2) {
            importlogs.add(new ImportLog("至少需要两组数据"));
            return false;
        }
        //判断权重是否等于100
        for (Map.Entry<Integer, Integer> entry : grpWeightMap.entrySet()) {
            Integer value = entry.getValue();
            // Groups whose sum is null, meaning only type "3" rows, are skipped. Any other group
            // must total exactly 100, so 60+30 fails for that group.
            if (value != null && value != 100) {
                Integer key = entry.getKey();
                importlogs.add(new ImportLog("组" + key + "目标权重和不等于100"));
                return false;
            }
        }

        // The scenario is read from the header, not the entries. Passing null for the row list
        // makes the lookup load only this one number.
        DynamicObject scen = getCheckDimensionMemberCache(checkDimensionMemberCache, null, data, "scenario");
        if (scen == null) {
            String msg = ResManager.loadKDString("系统中不存在导入的情景编码", "LinkageMappingImport_2", FI_BCM_FORMPLUGIN, new Object[0]);
            importlogs.add(new ImportLog(msg));
            return false;
        }
        scenId = scen.getLong("id");
        // An empty string means the effective-date rows are valid; anything else is the message to
        // log.
        String msg = checkeffectivedate(data);
        if (StringUtils.isNotEmpty(msg)) {
            importlogs.add(new ImportLog(msg));
            return false;
        }

        checkDimensionMemberCache.clear();
        return true;
    }



	/**
     * 校验添加有效日期组
     */
    private String checkeffectivedate(Map<String, Object> data) {
         // Reset on each call, so rows collected for an earlier import row are not reused for this
         // one.
         effectivedate=new ArrayList<>();
        JSONArray effectiveJson = (JSONArray)data.get("effective");
        if (effectiveJson != null) {

            // Loads the year and period members named in all effective rows up front, each keyed
            // by number, so the loop below only reads from maps.
            Map<String, DynamicObject> effectiveyearCache = getCache("bcm_fymembertree", effectiveJson, "effectiveyear", modelId);
            Map<String, DynamicObject> effectiveperiodCache = getCache("bcm_periodmembertree", effectiveJson, "effectiveperiod", modelId);

            for (Object entryJson : effectiveJson) {
                //循环判断子表数据
                Map<String, Object> effectivedateMap=new HashMap<>();
                Object applytype = ((JSONObject)entryJson).get("applytype");
                Object yearscope = ((JSONObject)entryJson).get("yearscope");
                // A row with neither applytype nor yearscope counts as blank and is skipped. A row
                // with only one of the two is rejected.
                if(ObjectUtils.isEmpty(applytype) && ObjectUtils.isEmpty(yearscope)){
                    continue;
                }
                if (ObjectUtils.isEmpty(applytype) || ObjectUtils.isEmpty(yearscope)) {
                  return   ResManager.loadKDString("分组名称，财年范围不能为空", "LinkageMappingImport_3", FI_BCM_FORMPLUGIN, new Object[0]);
                }
                effectivedateMap.put("applytype",applytype);
                effectivedateMap.put("yearscope",yearscope);
                JSONObject yearJson = (JSONObject)(((JSONObject)entryJson).get("effectiveyear"));
                JSONObject periodJson = (JSONObject)(((JSONObject)entryJson).get("effectiveperiod"));
                DynamicObject year = null;
                DynamicObject period = null;
                // Year and period are each optional, but a number that is given must exist in this
                // model.
                if (yearJson != null) {
                    year = effectiveyearCache.get(yearJson.getString(NUMBER));
                    if (year == null) {
                        return ResManager.loadResFormat(ResManager.loadKDString("财年编码不存在", "LinkageMappingImport_4", FI_BCM_FORMPLUGIN,
                            new Object[0]), "LinkageMappingImport_4", FI_BCM_FORMPLUGIN, new Object[0]);
                    }
                    effectivedateMap.put("effectiveyear",year);
                }
                if (periodJson != null) {
                    period = effectiveperiodCache.get(periodJson.getString(NUMBER));
                    if (period == null) {
                       return ResManager.loadResFormat(ResManager.loadKDString("期间编码不存在", "LinkageMappingImport_5", FI_BCM_FORMPLUGIN, new Object[0]),
                            "LinkageMappingImport_5", FI_BCM_FORMPLUGIN, new Object[0]);
                    }
                    effectivedateMap.put("effectiveperiod",period);
                }
                // At least one of year or period must be present. For example, a row with
                // applytype and yearscope but neither member is rejected.
                if(ObjectUtils.isEmpty(year) && ObjectUtils.isEmpty(period)){
                    return ResManager.loadKDString("财年期间不能都为空", "LinkageMappingImport_6", FI_BCM_FORMPLUGIN, new Object[0]);
                }
                // Only rows that passed every check are kept for buildEffectiveData.
                effectivedate.add(effectivedateMap);
            }
        }
        return "";
    }

    /**
     * 校验导入的维度成员是否存在
     */
    @Deprecated
    private DynamicObject checkDimensionMember(Map<String, Object> data, String dimensionnumber) {
        // Looks up one member by model and number, first mapping the entry field names
        // "intercompany" and "audittrial" to the dimension numbers used to find the member entity.
        JSONObject scenJson = (JSONObject)data.get(dimensionnumber);
        if (scenJson != null && !scenJson.isEmpty()) {
           switch(dimensionnumber) {
			case "intercompany":
				dimensionnumber= "InternalCompany";
				break;
			case "audittrial":
				dimensionnumber= "audittrail";
				break;
			default:
				break;
			}
            String entity = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimensionnumber);
            String select = "id,isleaf,name,number" + ("bcm_userdefinedmembertree".equalsIgnoreCase(entity) ? ",dimension" : "");
            return BusinessDataServiceHelper.loadSingleFromCache(entity, select,
                new QFilter(MODEL, QCP.equals, modelId).and(NUMBER, QCP.equals, scenJson.get(NUMBER)).toArray());
        }
        return null;
    }
    
    /**
     * Returns null when data is empty or the field is absent. If the field was loaded before, the
     * member comes from the cache, and a number not found then also yields null.
     */
    private DynamicObject getCheckDimensionMemberCache(Map<String, Map<String, DynamicObject>> checkDimensionMemberCache,
        List<Map<String, Object>> entryentityJson, Map<String, Object> data,
        String dimensionnumber) {
      if (!MapUtils.isNotEmpty(data) || data.get(dimensionnumber) == null) {
        return null;
      }
      JSONObject scenJson = (JSONObject) data.get(dimensionnumber);
      String key = scenJson.getString(NUMBER);
      if (checkDimensionMemberCache.containsKey(dimensionnumber)) {
        Map<String, DynamicObject> dyMap = checkDimensionMemberCache.get(dimensionnumber);
        return dyMap.get(key);
      } else {
        Set<Object> numberSet = new HashSet<>();
        // For the header lookup only this number is queried. For entries, the numbers of every row
        // that holds this field as a JSON object are queried together.
        if (entryentityJson == null) {
          numberSet.add(key);
        } else {
          String finalDimensionnumber = dimensionnumber;
          numberSet = entryentityJson.stream().filter(r -> r.get(finalDimensionnumber) instanceof JSONObject)
              .map(r -> ((JSONObject) r.get(finalDimensionnumber)).get(NUMBER)).collect(Collectors.toSet());
        }
        // The original field name is kept, because dimensionnumber is rewritten below; it serves
        // as the cache key and supplies the "dimN" mapping.
        String dimenNumberKey = dimensionnumber;
        switch (dimensionnumber) {
          case "intercompany":
            dimensionnumber = "InternalCompany";
            break;
          case "audittrial":
            dimensionnumber = "audittrail";
            break;
          default:
            break;
        }
        String entity = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimensionnumber);
        // The dimension column is loaded only for user-defined members, because
        // buildEntryentityData shows their dimension's name.
        String select = "id,isleaf,name,number" + ("bcm_userdefinedmembertree".equalsIgnoreCase(entity) ? ",dimension" : "");
        QFilter filter = new QFilter(MODEL, QCP.equals, modelId).and(NUMBER, QCP.in, numberSet);
        // User-defined members are looked up in the dimension mapped to this field ("dim3" for
        // userdefined3), as several user-defined dimensions may share a member number.
        if ("bcm_userdefinedmembertree".equalsIgnoreCase(entity)) {
            filter.and("dimension.fieldmapped", QCP.equals, dimenNumberKey.replace("userdefined", "dim"));
        }
        DynamicObject[] dyArray = BusinessDataServiceHelper.load(entity, select, filter.toArray());
        Map<String, DynamicObject> collect =
            Arrays.stream(dyArray).collect(Collectors.toMap(r -> r.getString(NUMBER), (r -> r)));
        checkDimensionMemberCache.put(dimenNumberKey, collect);
        return collect.get(key);
      }

    }

    /**
     * Returns true when the value is invalid: null, or longer than the limit.
     */
    private boolean checkStrLenth(String name, int length) {
        if (name == null) {
            return true;
        }
        return name.length() > length;
    }

    /**
     * Unknown import types return an empty list and add no log entry.
     */
    @Override
    public List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        String action = (String)option.get("importtype");
        switch (action) {
            case "overridenew":
                return overridenew(data, option, importlogs);
            case "override":
                return override(data, option, importlogs);
            case "new":
                return addNew(data, option, importlogs);
            default:
                return new ArrayList<>();
        }
    }

    private List<Object> addNew(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        List<Object> success = new ArrayList<>();
        // The existence check by model and number runs before the transaction is opened.
        DynamicObjectCollection temp = QueryServiceHelper.query(entityName, "id", getUniqueFilters(data)
        );
        // 同一个事务操作
        try (TXHandle tx = TX.required()) {
            // Any failure marks the transaction for rollback, then rethrows, so no partial save is
            // kept.
            try {
                // An existing record with the same model and number blocks adding; a log entry is
                // written and nothing is saved.
                if (temp != null && !temp.isEmpty()) {
                    String msg = ResManager.loadKDString("本条数据已存在，无法新增", "LinkageMappingImport_7", FI_BCM_FORMPLUGIN,
                            new Object[0]);
                    importlogs.add(new ImportLog(msg));
                    return success;
                } else {
                    // 新增
                    DynamicObject dyn = buildDyn(data, option, importlogs, false);
                    // The id of the saved record is returned as the import result.
                    DynamicObject[] sucessIds = SaveServiceHelper.save(new DynamicObject[] {dyn});
                    success.add(sucessIds[0].get("id"));
                }
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
        return success;
    }

    private List<Object> override(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        List<Object> success = new ArrayList<>();
        try (TXHandle tx = TX.required()) {
            try {
                // The existing record is deleted and the rebuilt one saved in the same
                // transaction, so a failure during build or save also restores the deleted record.
                if (deleteRepeatData(data)) {
                    // 覆盖
                    DynamicObject dyn = buildDyn(data, option, importlogs, true);
                    DynamicObject[] sucessIds = SaveServiceHelper.save(new DynamicObject[] {dyn});
                    success.add(sucessIds[0].get("id"));
                } else {
                    String msg = ResManager.loadKDString("本条数据不存在，覆盖失败", "LinkageMappingImport_8", FI_BCM_FORMPLUGIN,
                            new Object[0]);
                    importlogs.add(new ImportLog(msg));
                    return success;
                }
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
        return success;
    }

    private List<Object> overridenew(Map<String, Object> data, Map<String, Object> option,
        List<ImportLog> importlogs) {
        List<Object> success = new ArrayList<>();
        try (TXHandle tx = TX.required()) {
            try {
                // 覆盖新增
                boolean isModify = deleteRepeatData(data);
                DynamicObject dyn = buildDyn(data, option, importlogs, isModify);
                DynamicObject[] sucessIds = SaveServiceHelper.save(new DynamicObject[] {dyn});
                success.add(sucessIds[0].get("id"));
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
        return success;
    }

    /**
     * Loads one matching record, then deletes all records matching the same filters. repeatData is
     * set even when nothing is found, so a record from an earlier row is never carried over.
     */
    public boolean deleteRepeatData(Map<String, Object> data) {
        QFilter[] filters = getUniqueFilters(data);
        DynamicObject createData = BusinessDataServiceHelper.loadSingle(entityName, "id,creator,createtime", filters);
        repeatData = createData;
        if (createData != null) {
            DeleteServiceHelper.delete(entityName, filters);
            return true;
        }
        return false;
    }

    /**
     * A record is identified by model and number only. modelId must already have been set by
     * validation.
     */
    private QFilter[] getUniqueFilters(Map<String, Object> data) {
        QFilter modelFilter = new QFilter(MODEL, QCP.equals, modelId);
        QFilter nameQf = new QFilter(NUMBER, QCP.equals, data.get(NUMBER));
        return new QFilter[] {modelFilter, nameQf};
    }

    /**
     * The record is always built as a new object with entries and effective rows filled from the
     * validated data, never edited in place.
     */
    private DynamicObject buildDyn(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs,
        boolean isModify) {
        DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject(entityName);
        Object name = data.get("name");
        // 以下代码是为了处理多语言
        if (name instanceof Map) {
            dyn.set("name", LocaleString.fromMap((Map<String, String>)name).toString().trim());
        } else {
            dyn.set("name", name.toString().trim());
        }

        dyn.set(NUMBER, data.get(NUMBER));
        dyn.set(MODEL, modelId);
        // A missing status defaults to 0.
        dyn.set("status", data.get("status") == null ? 0 : data.get("status"));
        dyn.set("description", data.get("description"));
        dyn.set("scenario", scenId);
        buildEntryentityData(data, dyn);
        buildEffectiveData(data, dyn);
        // Creator and create time come from the deleted record only in modify mode, and only when
        // one was found.
        if (isModify && repeatData != null) {
            dyn.set("creator", repeatData.get("creator"));
            dyn.set("createtime", repeatData.get("createtime"));
        }
        // 根据当前用户信息更新实体修改人和修改时间
        dyn.set("modifier", Long.valueOf(RequestContext.get().getUserId()));
        dyn.set("modifytime", TimeServiceHelper.now());
        return dyn;
    }

    /**
     * 按编码批量加载分录中引用的基础资料
     */
    private Map<String, DynamicObject> getCache(String entityName, JSONArray entryentityJson, String entryKey,
        Long modelId) {
        Map<String, DynamicObject> resultMap = new HashMap<>();
        Set queryParam = new HashSet<>();
        for (Object entryJson : entryentityJson) {
            JSONObject dataJson = (JSONObject)entryJson;
            JSONObject jsonObject = (JSONObject)(dataJson.get(entryKey));
            if (jsonObject != null) {
                queryParam.add(jsonObject.getString(NUMBER));
            }
        }
        if (CollectionUtils.isNotEmpty(queryParam)) {
            QFilter q = new QFilter("number", QCP.in, queryParam);
            QFilter f = new QFilter(MODEL, QCP.equals, modelId);
            // loadFromCache returns members keyed by id, so they are re-keyed by number for the
            // callers' lookups.
            Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(entityName, "id,number",
                new QFilter[] {q, f});
            if (map != null) {
                Collection<DynamicObject> values = map.values();
                resultMap = values.stream().collect(Collectors.toMap(r -> r.getString(NUMBER), r -> r));
            }
        }
        return resultMap;
    }

    private void buildEntryentityData(Map<String, Object> data, DynamicObject dyn) {
        DynamicObjectCollection entry = dyn.getDynamicObjectCollection("entryentity");
        // The entries are the same objects invalidate modified, so the member fields already hold
        // loaded DynamicObjects. Without validation the casts below would fail.
        JSONArray entryentityJson = (JSONArray)data.get("entryentity");
        if(entryentityJson == null) {
			return;
		}
        Map<String, DynamicObject> tempCache = getCache("bcm_templateentity", entryentityJson, "template", modelId);
        for (Object entryJson : entryentityJson) {
            DynamicObject newEntryObj = entry.addNew();
            JSONObject dataJson = (JSONObject)entryJson;
            List<String> dimShows = new ArrayList<>(10);
            JSONObject templateJson = (JSONObject)dataJson.get("template");
            if (templateJson != null) {
                String number = templateJson.getString(NUMBER);
                DynamicObject template = tempCache.get(number);
                // An unknown template number throws, and the enclosing transaction in the import
                // methods rolls back.
                if (template == null) {
                    throw new KDBizException(ResManager.loadResFormat(ResManager.loadKDString("模板编码不存在", "LinkageMappingImport_9", FI_BCM_FORMPLUGIN,
                            new Object[0]), "LinkageMappingImport_3", FI_BCM_FORMPLUGIN, new Object[0]));
                }
                newEntryObj.set("template", template);
            }
            newEntryObj.set("groupnum", dataJson.get("groupnum"));
            newEntryObj.set("groupname", dataJson.get("groupname"));
            newEntryObj.set("linkagetype", dataJson.get("linkagetype"));
            newEntryObj.set("weight", dataJson.getInteger("weight"));
            newEntryObj.set("operator", dataJson.get("operator"));

            // Account range is fixed at 10, since validation only accepts leaf accounts. Change
            // type below follows the same rule.
            newEntryObj.set("accountrange", 10);
            DynamicObject account = (DynamicObject)dataJson.get(ACCOUNT);
            newEntryObj.set(ACCOUNT, account);
            String rangeText = getRangeText(account);
            // Each display fragment has the form 【label！member name + range text】 followed by a
            // space. A leaf account named Cash gives 【<account label>！Cash】.
            String dimShow = "【" + ResManager.loadResFormat(ResManager.loadKDString("科目", "LinkageMappingImport_10", FI_BCM_FORMPLUGIN,
                new Object[0]), "LinkageMappingImport_9", FI_BCM_FORMPLUGIN, new Object[0]) + "！" + account.get("name")
                + rangeText + "】 ";
            dimShows.add(dimShow);
            if (MemberReader.isExistChangeTypeDimension(modelId)) {
                newEntryObj.set("changetyperange", 10);
                DynamicObject changetype = (DynamicObject)dataJson.get("changetype");
                newEntryObj.set("changetype", changetype);
                rangeText = getRangeText(changetype);
                dimShow = "【" + ResManager.loadResFormat(ResManager.loadKDString("变动类型", "LinkageMappingImport_11", FI_BCM_FORMPLUGIN,
                    new Object[0]), "LinkageMappingImport_10", FI_BCM_FORMPLUGIN, new Object[0]) + "！" + changetype.get("name")
                    + rangeText + "】 ";
                dimShows.add(dimShow);
            }
            // My company is present only when validation resolved it, that is, when the model has
            // the MyCompany dimension.
            if (!ObjectUtils.isEmpty(dataJson.get(MY_COMPANY))) {
                DynamicObject mycompany = (DynamicObject)dataJson.get(MY_COMPANY);
                newEntryObj.set(MY_COMPANY, mycompany);
                rangeText = getRangeText(mycompany);
                dimShow = "【" + ResManager.loadResFormat(ResManager.loadKDString("我方组织", "LinkageMappingImport_12", FI_BCM_FORMPLUGIN,
                    new Object[0]), "LinkageMappingImport_11", FI_BCM_FORMPLUGIN, new Object[0]) + "！" + mycompany.get("name")
                    + rangeText + "】 ";
                dimShows.add(dimShow);
                // Range 10 is stored for a leaf member and 90 for a non-leaf member, whose display
                // text then gets the all-descendants suffix.
                newEntryObj.set("mycompanyrange", mycompany.getBoolean("isleaf") ? 10 : 90);
            }
            DynamicObject intercompany = (DynamicObject)dataJson.get("intercompany");
            newEntryObj.set("intercompany", intercompany);
            rangeText = getRangeText(intercompany);
            dimShow = "【"
                + ResManager.loadResFormat(ResManager.loadKDString("往来组织", "LinkageMappingImport_13", FI_BCM_FORMPLUGIN, new Object[0]),
                    "LinkageMappingImport_12", FI_BCM_FORMPLUGIN, new Object[0])
                + "！" + intercompany.get("name") + rangeText + "】 ";
            dimShows.add(dimShow);
            newEntryObj.set("intercompanyrange", intercompany.getBoolean("isleaf") ? 10 : 90);
            // Audit trail is null when the model has no audit trail dimension, and then it is left
            // out of both the entry and the display text.
            DynamicObject att = (DynamicObject)dataJson.get("audittrial");
            if (att != null) {
                newEntryObj.set("audittrial", att);
                rangeText = getRangeText(att);
                dimShow = "【" + ResManager.loadResFormat(ResManager.loadKDString("审计线索", "LinkageMappingImport_13", FI_BCM_FORMPLUGIN,
                    new Object[0]), "LinkageMappingImport_12", FI_BCM_FORMPLUGIN, new Object[0]) + "！" + att.get("name")
                    + rangeText + "】 ";
                dimShows.add(dimShow);
            }
            for (int i = 1; i<=6; i++) {
                DynamicObject userdfine = (DynamicObject)dataJson.get("userdefined"+i);
                if (userdfine != null) {
                    newEntryObj.set("userdefined"+i, userdfine);
                    newEntryObj.set("userdefinedrange"+i, userdfine.getBoolean("isleaf") ? 10 : 90);
                    // A user-defined member is labelled with its dimension's name, which comes
                    // from the extra dimension column selected during lookup.
                    dimShows.add("【" + userdfine.getString("dimension.name") + "！" + userdfine.get("name")
                        + getRangeText(userdfine) + "】 ");
                }
            }
            
            StringBuilder sb = new StringBuilder();
            // Non-blank fragments are joined in order; each fragment already ends with its own
            // space as the separator.
            for (int i = 0; i<dimShows.size(); i++) {
                if (!StringUtils.isBlank(dimShows.get(i))) {   
                    sb.append(dimShows.get(i));
                }
            }
            newEntryObj.set("dimshow", sb.toString());
            // Every entry row gets sequence 1.
            newEntryObj.set("seq", 1);
        }
    }

    private String getRangeText(DynamicObject member) {
        // Reads isleaf through its string form. A leaf gives no suffix, and a non-leaf adds the
        // localized all-descendants text.
        boolean isleaf = Boolean.parseBoolean(member.get("isleaf").toString());
        String rangeText = isleaf ? ""
            : ResManager.loadKDString("的所有下级明细成员", "LinkageMappingImport_14", FI_BCM_FORMPLUGIN, new Object[0]);
        return rangeText;
    }

    /**
     * Adds one effective row per validated map. An empty yearscope would default to 2, though
     * validation already rejects rows without yearscope.
     */
    private void buildEffectiveData(Map<String, Object> data, DynamicObject dyn) {
        DynamicObjectCollection entry = dyn.getDynamicObjectCollection("effective");
        
        effectivedate.stream().forEach(p -> {
            DynamicObject newEntryObj = entry.addNew();
            newEntryObj.set("applytype", p.get("applytype"));
            DynamicObject year = (DynamicObject)p.get("effectiveyear");
            newEntryObj.set("effectiveyear", year);
            newEntryObj.set("yearscope",ObjectUtils.isEmpty(p.get("yearscope")) ? 2
            : p.get("yearscope"));
            DynamicObject period = (DynamicObject)p.get("effectiveperiod");
            newEntryObj.set("effectiveperiod", period);
        });
    }



    /**
     * Matches the model on its shownumber field and returns null when none is found.
     */
    private DynamicObject getModelData(Map<String, Object> data) {
        JSONObject modelJson = (JSONObject)data.get(MODEL);
        String number = (String)modelJson.get("shownumber");
        QFilter numberFilter = new QFilter("shownumber", QCP.equals, number);
        DynamicObject model =
            BusinessDataServiceHelper.loadSingle("bcm_model", "id", new QFilter[] {numberFilter});
        if (null != model) {
            return model;
        } else {
            return null;
        }
    }
}
