/*
 * Validates and imports rows that set the merge data source of one organization for a model,
 * scenario, fiscal year and period in bcm_mergesetentity. For each row, beforeImportData resolves
 * the model, scenario, year, period and organization from their numbers into instance fields. It
 * then rejects the row if the organization's merge node is already submitted or archived, or if
 * the user has no permission on it, collecting messages in a shared buffer. importData then looks
 * up an existing record with those keys and saves the source through MergeControlHelper inside a
 * transaction. Rejections and import results are both written to the operation log.
 */
package kd.fi.bcm.formplugin.invest;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger.ImportLog;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.MergeControlHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.IOperationLog;

/**
 * The row fields below are overwritten by the validators on every row, so beforeImportData has to
 * run before importData for the same row; the two permission maps persist across rows as caches.
 */
public class MergeNodeImportPlugin implements IImportPlugin, IOperationLog {

    private static final String NUMBER = "number";
    private static final String SHOWNUMBER = "shownumber";
    private static final String MODEL = "model";
    private static final String SCENA = "scenario";
    private static final String PERIOD = "period";
    private static final String YEAR = "year";
    private static final String ORGNUMBER = "org.number";
    private static final String ORG = "org";
    public static final String BCM_FORMPLUGIN = "fi-bcm-formplugin";
    /**
     * Resolved ids of the current row, set by the matching validator; each keeps the previous
     * row's value until its validator succeeds again.
     */
    private Long model;
    private Long scenario;
    private Long year;
    private Long period;
    /**
     * Record found by isExist for the current row, or null; saveData creates a new one when it is
     * null.
     */
    private DynamicObject mergeSetObj;
    private String orgNumb;
    /**
     * Id of the organization member itself; used by the permission check, the submit-state check
     * and as the key of the map saved by saveData.
     */
    private Long orgId;
    /**
     * Id of the member this organization was copied from, or its own id when it has none; used as
     * the org value when finding or creating the record.
     */
    private Long orgbaseId;
    /**
     * Internal model number resolved from the show number; the scenario, year, period and entity
     * lookups all search within it.
     */
    private String modelnumber;
    private List<Object> emptyList = new ArrayList<>();
    /**
     * Member permissions per model id, filled on the first check for that model and reused by
     * later rows.
     */
    Map<Long, Map<Long, Integer>> modelPermissions = new HashMap<>();
    /**
     * Holds the user's limited model list under the single key rootPerm, so it is fetched once per
     * plugin instance.
     */
    Map<String, Set<Long>> rootModelIds = new HashMap<>();
    private static final String BIZAPPID = "cm";
    private String getOperationStstusFail() {
        return ResManager.loadKDString("失败", "MergeStructImportPlugin_2", BCM_FORMPLUGIN);
    }

    private String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "MergeStructImportPlugin_1", BCM_FORMPLUGIN);
    }

    private String getOperationImport() {
        return ResManager.loadKDString("导入", "MergeStructImportPlugin_0", BCM_FORMPLUGIN);
    }

    /**
     * Collects validation messages for the current row; beforeImportData copies it into the import
     * log and empties it when a row is rejected.
     */
    private StringBuffer errorMessage = new StringBuffer();

    @Override
    public void init(Map<String, Object> importParams) {
        IImportPlugin.super.init(importParams);
    }

    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        // Short-circuit order matters: the required-field checks set model and orgId, which the
        // submit and permission checks read, and only the first failing check adds a message.
        if (checkRequiredParams(data)&&checkMergeNoSubmit(data)&&checkEntityPerm(data)) {
            return  true;
        }
        importlogs.add(new ImportLog(errorMessage.toString()));
        // Clearing here keeps this row's messages out of the next row's log entry.
        errorMessage.delete(0, errorMessage.length());
        writeOperationLog(getOperationImport(), getOperationStstusFail());
        return false;
    }

    @Override
    public List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        // A null result from a failed save is passed straight back to the framework.
        List list = overrideNew(data, option, importlogs);
        // Any entry in importlogs, including the one saveData adds on an exception, records the
        // import as failed in the operation log.
        if (importlogs.size() > 0) {
            writeOperationLog(getOperationImport(), getOperationStstusFail());
        } else {
            writeOperationLog(getOperationImport(), getOperationStstusSuccess());
        }
        return list;
    }

    private boolean isExist(Map<String, Object> data) {
        String selectField = "id,org,model,scenario,year,period,modifier,modifytime,mergedatasource";
        // Assigns the field as a side effect, so each call also clears a record left over from the
        // previous row when none matches.
        mergeSetObj = BusinessDataServiceHelper.loadSingle("bcm_mergesetentity", selectField, getUniqueFilters(data));
        if (mergeSetObj != null)
            return true;
        return false;
    }

    private List<Object> addNew(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        if (isExist(data)) {
            importlogs.add(new ImportLog(String.format(ResManager.loadKDString("本条组织为[%s]的数据已存在,不支持新增！", "MergeNodeImportPlugin_3", BCM_FORMPLUGIN), orgNumb)));
            return emptyList;
        }
        return saveData(data, importlogs);
    }

    private List<Object> override(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        if (!isExist(data)) {
            importlogs.add(new ImportLog(String.format(ResManager.loadKDString("本条组织为[%s]的数据不存在,不支持覆盖！", "MergeNodeImportPlugin_4", BCM_FORMPLUGIN), orgNumb)));
            return emptyList;
        }
        return saveData(data, importlogs);
    }

    private List<Object> overrideNew(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        // Called only for its effect on mergeSetObj: a match is updated, otherwise saveData builds
        // a new record, so one row can either add or overwrite.
        isExist(data);
        return saveData(data, importlogs);
    }


    private List<Object> saveData(Map<String, Object> data, List<ImportLog> importlogs) {
        List<Object> success = new ArrayList<>();
        // A new record takes the row's model, scenario, year, period and base organization id; an
        // existing one keeps its own.
        if (mergeSetObj == null) {
            mergeSetObj = BusinessDataServiceHelper.newDynamicObject("bcm_mergesetentity");
            mergeSetObj.set(MODEL, model);
            mergeSetObj.set(SCENA, scenario);
            mergeSetObj.set(YEAR, year);
            mergeSetObj.set(PERIOD, period);
            mergeSetObj.set(ORG, orgbaseId);
        }
        // The source, current user and current time are set on both new and existing records.
        mergeSetObj.set("mergedatasource", data.get("mergedatasource"));
        mergeSetObj.set("modifier", RequestContext.get().getUserId());
        mergeSetObj.set("modifytime", TimeServiceHelper.now());
        Map<Long, String> dataMap = new HashMap<>();
        // Example: orgId 101 with source value S gives the map {101=S}, the single entry passed to
        // saveMergeDataSet.
        dataMap.put(orgId, (String) data.get("mergedatasource"));
        // The save runs inside a transaction handle; on failure markRollback marks it to be rolled
        // back when the handle closes.
        try (TXHandle tx = TX.required()) {
            try {
                Object[] successIds = null;
                successIds = MergeControlHelper.saveMergeDataSet(model, scenario, year, period, dataMap);
                // The returned id is the first saved object's id when the helper returns objects,
                // otherwise the org id of mergeSetObj.
                if (successIds.length > 0) {
                    success.add(((DynamicObject) successIds[0]).get("id"));
                } else {
                    success.add(mergeSetObj.get("org.id"));
                }
            } catch (Exception ex) {
                // The exception message becomes the row's import log entry, and null is returned
                // instead of a list.
                importlogs.add(new ImportLog(ex.getMessage()));
                tx.markRollback();
                return null;
            }
        }
        return success;
    }


    /**
     * Matches on all five keys, with org compared against orgbaseId rather than orgId.
     */
    private QFilter[] getUniqueFilters(Map<String, Object> data) {
        QFilter qf = new QFilter(MODEL, "=", model);
        qf.and(SCENA, "=", scenario);
        qf.and(YEAR, "=", year);
        qf.and(PERIOD, "=", period);
        qf.and(ORG, "=", orgbaseId);
        return new QFilter[]{qf};
    }

    private boolean checkRequiredParams(Map<String, Object> data) {
        // Validators run left to right and stop at the first failure; validateModel leads because
        // the others look members up by modelnumber, and volidateEntity sets the org ids used by
        // the later checks.
        return validateModel(data) && volidateScenario(data) && volidateYear(data)
                && volidatePeriod(data) && volidateEntity(data)&&volidateMergeSet(data);
    }
    private boolean checkEntityPerm(Map<String, Object> data) {
        if (!checkOrgMemberIsReadWrite(String.valueOf(orgId))) {
            errorMessage.append(
                    ResManager.loadKDString("组织无权操作！", "MergeNodeImportPlugin_0", BCM_FORMPLUGIN));
            return false;
        }
        return true;
    }

    private boolean checkOrgMemberIsReadWrite(String orgId) {
        // The limited model list is computed only on the first call and then served from the map.
        Set<Long> rootPerm=rootModelIds.computeIfAbsent("rootPerm",k->MemberPermHelper.getLimitedModelListByUser());
        long dimensionId = MemberReader.getDimensionIdByNum(model,PresetConstant.ENTITY_DIM);
        // The entity dimension's member permissions are loaded once per model and cached.
        Map<Long,Integer> memberPermissions =modelPermissions.computeIfAbsent(model, k->
                MemberPermHelper.getMemberPermission("bcm_entitymembertree",
                        dimensionId, model));
        // A model in the user's limited model list passes for every organization.
        if(rootPerm.contains(Long.valueOf(model.toString()))){
            return true;
        }
        // Otherwise only an explicit NOPERM entry for the organization denies it; an organization
        // with no entry in the map is allowed.
        Integer permNum =memberPermissions.get(LongUtil.toLong(orgId));
        if(permNum!=null&& PermEnum.NOPERM.getValue()== permNum.intValue()){
            return false;
        }
        return true;
    }

    private boolean checkMergeNoSubmit(Map<String, Object> data) {
        // The helper is asked about the single orgId; any entry it returns means the node is
        // submitted or archived, and the row is rejected.
        Map<Long,McStatus>  mcStatusMap = InvestServiceHelper.filterSubmitNode(model,scenario,year,period, Sets.newHashSet(orgId));
        if(mcStatusMap!=null&&mcStatusMap.size()>0){
            errorMessage.append(
                    ResManager.loadKDString("智能合并节点状态已提交或已归档。", "MergeNodeImportPlugin_1", BCM_FORMPLUGIN));
            return false;
        }
        return true;
    }

    private boolean volidateMergeSet(Map<String, Object> data) {
        boolean result = true;
        String mergedatasource = (String) data.get("mergedatasource");
        // isBlank treats null, empty and whitespace-only values as missing.
        if (StringUtils.isBlank(mergedatasource)) {
                    errorMessage.append(
                            ResManager.loadKDString("合并数据来源不能为空！", "MergeNodeImportPlugin_2", BCM_FORMPLUGIN));
                    result = false;
        }
        return result;
    }

    private boolean volidateEntity(Map<String, Object> data) {
        boolean result = true;
       if(data.get(ORG)==null){
           errorMessage.append(
                   ResManager.loadKDString("组织编码不能为空！", "MergeStructImportPlugin_7", BCM_FORMPLUGIN));
           result = false;
       }else{
           // The organization cell arrives as a JSON object; its number is trimmed before the
           // lookup.
           String orgnumb = (String) ((JSONObject) data.get(ORG)).get("number");
           orgNumb=orgnumb.trim();
           IDNumberTreeNode entityMember = MemberReader.findEntityMemberByNum(modelnumber, orgNumb);
           if (IDNumberTreeNode.NotFoundTreeNode.equals(entityMember)) {
                       errorMessage.append(
                               ResManager.loadKDString("当前体系组织编码[", "MergeStructImportPlugin_19", BCM_FORMPLUGIN)).append(orgNumb)
                               .append(ResManager.loadKDString("]不存在！", "MergeStructImportPlugin_15", BCM_FORMPLUGIN));
                       result = false;
           }else{
               // Example: a member with id 101 copied from member 55 gives orgbaseId 55 and orgId
               // 101; with copyfromId null or 0, both are 101.
               orgbaseId = entityMember.getCopyfromId()!=null&&entityMember.getCopyfromId() != 0l  ? entityMember.getCopyfromId() : entityMember.getId();
               orgId=entityMember.getId();
           }
       }
        return result;
    }
    private boolean volidatePeriod(Map<String, Object> data) {
        boolean result = true;
       if(data.get(PERIOD)==null){
           errorMessage.append(ResManager.loadKDString("期间不能为空！", "MergeStructImportPlugin_26", BCM_FORMPLUGIN));
           result = false;
       }else {
           JSONObject periodJson = (JSONObject) data.get(PERIOD);
           String periodnum = (String) periodJson.get(NUMBER);
           // The period is found by number within the current model; on success, period holds the
           // member id.
           IDNumberTreeNode periodMember = MemberReader.findPeriodMemberByNum(modelnumber, periodnum);
           if (IDNumberTreeNode.NotFoundTreeNode.equals(periodMember)) {
               errorMessage.append(ResManager.loadKDString("期间[", "MergeStructImportPlugin_18", BCM_FORMPLUGIN)).append(periodnum)
                       .append(ResManager.loadKDString("]不存在！", "MergeStructImportPlugin_15", BCM_FORMPLUGIN));
               result = false;
           }else{
               period = periodMember.getId();
           }
       }
        return result;
    }

    private boolean volidateYear(Map<String, Object> data) {
        boolean result = true;
        if(data.get(YEAR)==null){
            errorMessage.append(ResManager.loadKDString("财年不能为空！", "MergeStructImportPlugin_23", BCM_FORMPLUGIN));
            result = false;
        }else {
            JSONObject yearJson = (JSONObject) data.get(YEAR);
            String yearnum = (String) yearJson.get(NUMBER);
            // Same pattern as the period lookup, filling year with the fiscal-year member id.
            IDNumberTreeNode fyMember = MemberReader.findFyMemberByNum(modelnumber, yearnum);
            if (IDNumberTreeNode.NotFoundTreeNode.equals(fyMember)) {
                errorMessage.append(ResManager.loadKDString("财年[", "MergeStructImportPlugin_17", BCM_FORMPLUGIN)).append(yearnum)
                        .append(ResManager.loadKDString("]不存在！", "MergeStructImportPlugin_15", BCM_FORMPLUGIN));
                result = false;
            }else {
                year = fyMember.getId();
            }
        }
        return result;
    }

    private boolean volidateScenario(Map<String, Object> data) {
        boolean result = true;
        if(data.get(SCENA)==null){
            errorMessage.append(ResManager.loadKDString("情景不能为空！", "MergeStructImportPlugin_22", BCM_FORMPLUGIN));
            result = false;
        }else {
            JSONObject scenarioJson = (JSONObject) data.get(SCENA);
            String scenarionum = (String) scenarioJson.get(NUMBER);
            // Same pattern again, filling scenario with the scenario member id.
            IDNumberTreeNode scenaMember = MemberReader.findScenaMemberByNum(modelnumber, scenarionum);
            if (IDNumberTreeNode.NotFoundTreeNode.equals(scenaMember)) {
                errorMessage.append(ResManager.loadKDString("情景[", "MergeStructImportPlugin_16", BCM_FORMPLUGIN)).append(scenarionum)
                        .append(ResManager.loadKDString("]不存在！", "MergeStructImportPlugin_15", BCM_FORMPLUGIN));
                result = false;
            }else {
                scenario = scenaMember.getId();
            }
        }
        return result;
    }

    private boolean validateModel(Map<String, Object> data) {
        boolean result = true;
        if(data.get(MODEL)==null){
            errorMessage.append(ResManager.loadKDString("体系不能为空！", "MergeStructImportPlugin_25", BCM_FORMPLUGIN));
            result = false;
        }else {
            JSONObject modelJson = (JSONObject) data.get(MODEL);
            // The model cell is matched by its show number, which is first mapped to the internal
            // model number and then to the model id.
            String shownumber = (String) modelJson.get(SHOWNUMBER);
            try {
                modelnumber = MemberReader.findModelNumberByShowNum(shownumber);
                model = MemberReader.findModelIdByNum(modelnumber);
            } catch (Exception e) {
                errorMessage.append(ResManager.loadKDString("体系[", "MergeStructImportPlugin_14", BCM_FORMPLUGIN)).append(shownumber)
                        .append(ResManager.loadKDString("]不存在！", "MergeStructImportPlugin_15", BCM_FORMPLUGIN));
                return false;
            }
        }
        return result;
    }

    public void writeOperationLog(String opName, String result) {
        // The description is the operation name followed by the result, for example the import
        // label plus the failure label.
        writeLog(opName,opName+result);
    }

    @Override
    public String getBizEntityNumber() {
        return null;
    }

    @Override
    public String getBizAppId() {
        return null;
    }

    @Override
    public void writeLog(String opName, String opDescriotion) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        // The model id is null only when no row has resolved a model yet; otherwise the current or
        // last resolved model is logged.
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName,
                opDescriotion,model==null?null:model,"bcm_invrelation_search");
        logService.addLog(logInfo);
    }
}
