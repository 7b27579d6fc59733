/*
 * Reads, saves and deletes ad hoc solutions stored as bcm_analyticssoluentry records, converting
 * between those records and the AdHocSolution and AdHocSolutionDimMember objects or the plain maps
 * sent by the caller. A solution's dimension members live in three child collections, coldim,
 * rowdim and pagedim, which map to member types 1, 2 and 4 respectively. Listing, updating and
 * deleting only reach records of the given model whose scope is '0' or that the current user
 * created. After a successful save and after a delete, writeLog records an operation log entry
 * against the same entity.
 */
package kd.fi.bcm.formplugin.excel.action;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.excel.dto.AdHocSolution;
import kd.fi.bcm.formplugin.excel.dto.AdHocSolutionDimMember;
import kd.fi.bcm.formplugin.excel.dto.ExcelApiOutput;
import kd.fi.bcm.formplugin.util.CodeRuleUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * @description 临时方案
 */
public class ExcelAdHocSolutionAction {

    /**
     * @description 方案列表
     */
    public static List<AdHocSolution> getSolutionList(Map<String, Object> param) {
        // The cast means "modelId" must hold a Long; an Integer value throws ClassCastException,
        // and a missing key throws NullPointerException on unboxing.
        long modelId = (Long) param.get("modelId");
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("model_id", "=", modelId));
        // Both filters apply together, so a row must belong to the model and also be either scope
        // '0' or created by the current user.
        qFilters.add(new QFilter("scope", "=", '0').or("createuserid", "=",
                RequestContext.get().getCurrUserId()));

        // Sequence numbers follow query order starting at 1, so the third row returned gets dseq
        // 3.
        int i = 1;
        List<AdHocSolution> solutions = new ArrayList<>(16);
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_analyticssoluentry", "id,solutionnumber,solutionname,turnstatus,scope,explanation", qFilters.toArray(new QFilter[0]), "turnstatus desc,turnstatus desc");
        for (DynamicObject dyObject : doc) {
            AdHocSolution solution = new AdHocSolution();
            solution.setModelId(modelId);
            solution.setId(dyObject.getLong("id"));
            solution.setNumber(dyObject.getString("solutionnumber"));
            solution.setName(dyObject.getString("solutionname"));
            solution.setType(dyObject.getString("turnstatus"));
            solution.setDseq(i++);
            solution.setScope(dyObject.getInt("scope"));
            solution.setExplanation(dyObject.getString("explanation"));
            // Only the key's presence is checked, so a value of false still loads members; each
            // solution then costs one extra loadSingle through getSolutionDimMembers.
            if (param.containsKey("hasDimMembers")) {
                Map<String, Object> p = new HashMap<>(1);
                p.put("solutionId", solution.getId());
                solution.setDimMembers(getSolutionDimMembers(p));
            }
            solutions.add(solution);
        }
        return solutions;
    }

    /**
     * @description 方案的维度值
     */
    public static List<AdHocSolutionDimMember> getSolutionDimMembers(Map<String, Object> param) {
        // Members come back ordered as all column members (type 1), then row members (type 2),
        // then page members (type 4), each carrying the child row's own id and the parent solution
        // id.
        List<AdHocSolutionDimMember> dimMembers = new ArrayList<>(16);
        Long solutionId = LongUtil.toLong(param.get("solutionId"));
        DynamicObject solutionDyobj = BusinessDataServiceHelper.loadSingle(solutionId, "bcm_analyticssoluentry");
        DynamicObjectCollection doc = solutionDyobj.getDynamicObjectCollection("coldim");
        for (DynamicObject dyObject : doc) {
            AdHocSolutionDimMember dimMember = new AdHocSolutionDimMember();
            dimMember.setType(1);
            dimMember.setId(dyObject.getLong("id"));
            dimMember.setSolutionId(solutionId);
            // The dimension id is read from the reference field's _id column, the same value
            // saveSolution writes into both the reference and its _id field.
            dimMember.setDimensionId(dyObject.getLong("columndimid_id"));
            dimMember.setMember(dyObject.getString("columnmenberid"));
            dimMember.setDimensionIndex(dyObject.getLong("colorderindex_id"));
            dimMembers.add(dimMember);
        }

        doc = solutionDyobj.getDynamicObjectCollection("rowdim");
        for (DynamicObject dyObject : doc) {
            AdHocSolutionDimMember dimMember = new AdHocSolutionDimMember();
            dimMember.setType(2);
            dimMember.setId(dyObject.getLong("id"));
            dimMember.setSolutionId(solutionId);
            dimMember.setDimensionId(dyObject.getLong("rowdimid_id"));
            dimMember.setMember(dyObject.getString("rowmenberid"));
            dimMember.setDimensionIndex(dyObject.getLong("roworderindex_id"));
            dimMembers.add(dimMember);
        }

        doc = solutionDyobj.getDynamicObjectCollection("pagedim");
        for (DynamicObject dyObject : doc) {
            AdHocSolutionDimMember dimMember = new AdHocSolutionDimMember();
            dimMember.setType(4);
            dimMember.setId(dyObject.getLong("id"));
            dimMember.setSolutionId(solutionId);
            dimMember.setDimensionId(dyObject.getLong("dimid_id"));
            dimMember.setMember(dyObject.getString("menberid"));
            dimMember.setDimensionIndex(dyObject.getLong("orderindex_id"));
            dimMembers.add(dimMember);
        }
        return dimMembers;
    }

    /**
     * @description 保存方案
     */
    public static ExcelApiOutput saveSolution(Map<String, Object> solution) {
        // Keys here are capitalised, unlike the lowercase keys read by getSolutionList and
        // deleteSolution.
        Long modelId = LongUtil.toLong(solution.get("ModelId"));
        Long solutionId = LongUtil.toLong(solution.get("Id"));
        // Each of Number, Name, Scope and Explanation is converted with toString, so a missing key
        // throws NullPointerException before any lookup runs.
        String solutionNumber = solution.get("Number").toString();
        String solutionName = solution.get("Name").toString();
        // Only the first character is kept, so "0" stores '0', while an empty string throws
        // StringIndexOutOfBoundsException.
        char scope = String.valueOf(solution.get("Scope").toString()).charAt(0);
        String explanation = solution.get("Explanation").toString();

        // Each member map must supply Type as an Integer, plus DimensionId, DimensionIndex and
        // Member; a null Member throws on toString.
        List<Map<String, Object>> allDimMembers = (List<Map<String, Object>>) solution.get("DimMembers");
        if (allDimMembers == null) {
            allDimMembers = new ArrayList<>(0);
        }
        long userId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();
        DynamicObject solutionDyobj;
        // This filter is extended by and() inside whichever branch runs, so the two branches never
        // see each other's conditions.
        QFilter qf = new QFilter("model", "=", modelId);
        // An Id of 0 means a new solution should be created; any other value is treated as an
        // update of that record.
        if (0L == solutionId) {
            qf.and("solutionname", "=", solutionName);
            // Name uniqueness is checked across the whole model, regardless of scope or creator.
            if (QueryServiceHelper.exists("bcm_analyticssoluentry", qf.toArray())) {
                return new ExcelApiOutput(false, ResManager.loadKDString("方案名称已存在。", "AnalyticsSolutionSaveOtherPlugin_6", "fi-bcm-formplugin"));
            } else {
                // The id is generated before the object is built, so the same value is stored and
                // returned to the caller.
                solutionId = GlobalIdUtil.genGlobalLongId();
                if (StringUtil.isEmptyString(solutionNumber)) {
                    // A blank number is replaced by one from the entity's code rule; a non-blank
                    // number supplied by the caller is kept as is.
                    solutionNumber = CodeRuleUtil.getCodeRuleNumber("bcm_analyticssoluentry", "createtime");
                }
                solutionDyobj = BusinessDataServiceHelper.newDynamicObject("bcm_analyticssoluentry");
                solutionDyobj.set("solutionname", solutionName);
                solutionDyobj.set("scope", scope);
                solutionDyobj.set("explanation", explanation);
                solutionDyobj.set("createuserid", userId);
                solutionDyobj.set("createtime", now);
                solutionDyobj.set("updateuserid", userId);
                solutionDyobj.set("updatetime", now);
                // Every newly created solution starts with turnstatus "2".
                solutionDyobj.set("turnstatus", "2");
                solutionDyobj.set("model", modelId);
                solutionDyobj.set("id", solutionId);
                solutionDyobj.set("solutionnumber", solutionNumber);
                DynamicObjectCollection pageDim = solutionDyobj.getDynamicObjectCollection("pagedim");// 页
                DynamicObjectCollection rowdim = solutionDyobj.getDynamicObjectCollection("rowdim");// 行
                DynamicObjectCollection coldim = solutionDyobj.getDynamicObjectCollection("coldim");// 列
                // The (int) cast unboxes Type, so a Long or String type throws; members whose Type
                // is not 1, 2 or 4 are never stored.
                List<Map<String, Object>> pageDimmebs = allDimMembers.stream().filter(x -> (int) x.get("Type") == 4).collect(Collectors.toList());
                for (Map<String, Object> dimMembers : pageDimmebs) {
                    DynamicObject newRow = pageDim.addNew();
                    // Both the reference field and its _id column receive the dimension id.
                    newRow.set("dimid", LongUtil.toLong(dimMembers.get("DimensionId")));
                    newRow.set("dimid_id", LongUtil.toLong(dimMembers.get("DimensionId")));
                    newRow.set("orderindex_id", dimMembers.get("DimensionIndex"));
                    newRow.set("menberid", dimMembers.get("Member").toString());
                }

                List<Map<String, Object>> rowDimmebs = allDimMembers.stream().filter(x -> (int) x.get("Type") == 2).collect(Collectors.toList());
                for (Map<String, Object> dimMembers : rowDimmebs) {
                    DynamicObject newRow = rowdim.addNew();
                    newRow.set("rowdimid", LongUtil.toLong(dimMembers.get("DimensionId")));
                    newRow.set("rowdimid_id", LongUtil.toLong(dimMembers.get("DimensionId")));
                    newRow.set("roworderindex_id", dimMembers.get("DimensionIndex"));
                    newRow.set("rowmenberid", dimMembers.get("Member").toString());
                }

                List<Map<String, Object>> colDimmebs = allDimMembers.stream().filter(x -> (int) x.get("Type") == 1).collect(Collectors.toList());
                for (Map<String, Object> dimMembers : colDimmebs) {
                    DynamicObject newRow = coldim.addNew();
                    newRow.set("columndimid", LongUtil.toLong(dimMembers.get("DimensionId")));
                    newRow.set("columndimid_id", LongUtil.toLong(dimMembers.get("DimensionId")));
                    newRow.set("colorderindex_id", dimMembers.get("DimensionIndex"));
                    newRow.set("columnmenberid", dimMembers.get("Member").toString());
                }
                // Header and all three child collections are persisted in a single save call.
                SaveServiceHelper.save(new DynamicObject[]{solutionDyobj});
            }
        } else {
            qf.and("solutionname", "=", solutionName);
            // Excluding the record itself lets an update keep its current name, while renaming it
            // to another solution's name in the model is refused.
            qf.and("id", "!=", solutionId);
            if (QueryServiceHelper.exists("bcm_analyticssoluentry", qf.toArray())) {
                return new ExcelApiOutput(false, ResManager.loadKDString("方案名称已存在。", "AnalyticsSolutionSaveOtherPlugin_6", "fi-bcm-formplugin"));
            }
            // The record must exist in this model and be visible to the user under the same
            // scope-or-creator rule used for listing.
            QFilter visible = new QFilter("id", "=", solutionId).and("model", "=", modelId)
                    .and(new QFilter("scope", "=", '0').or("createuserid", "=", userId));
            if (!QueryServiceHelper.exists("bcm_analyticssoluentry", visible.toArray())) {
                return new ExcelApiOutput(false, ResManager.loadKDString("当前方案不存在", "AnalyticsSolutionService_0", "fi-bcm-formplugin"));
            }
            // The record is loaded in full so its child collections can be cleared and rebuilt
            // below.
            solutionDyobj = BusinessDataServiceHelper.loadSingle(solutionId, "bcm_analyticssoluentry");
            solutionDyobj.set("updateuserid", userId);
            solutionDyobj.set("updatetime", now);
            // Unlike creation, an empty number is written as given here, with no code-rule number
            // generated.
            solutionDyobj.set("solutionnumber", solutionNumber);
            solutionDyobj.set("solutionname", solutionName);
            solutionDyobj.set("scope", scope);
            solutionDyobj.set("explanation", explanation);
            // Because a missing DimMembers key was turned into an empty list earlier, omitting the
            // key also keeps the stored members.
            if (allDimMembers != null && allDimMembers.size() > 0) {
                // 前端传了维度时才重建页、行、列维度，否则保留原有维度
                DynamicObjectCollection pageDim = solutionDyobj.getDynamicObjectCollection("pagedim");// 页
                // Each collection is cleared before rows are added, so the saved members replace
                // the old set instead of merging with it; a type absent from the input ends up
                // empty.
                pageDim.clear();
                DynamicObjectCollection rowdim = solutionDyobj.getDynamicObjectCollection("rowdim");// 行
                rowdim.clear();
                DynamicObjectCollection coldim = solutionDyobj.getDynamicObjectCollection("coldim");// 列
                coldim.clear();
                List<Map<String, Object>> pageDimMembers = allDimMembers.stream().filter(x -> (int) x.get("Type") == 4).collect(Collectors.toList());
                for (Map<String, Object> dimMembers : pageDimMembers) {
                    DynamicObject newRow = pageDim.addNew();
                    newRow.set("dimid", LongUtil.toLong(dimMembers.get("DimensionId")));
                    newRow.set("dimid_id", LongUtil.toLong(dimMembers.get("DimensionId")));
                    newRow.set("orderindex_id", dimMembers.get("DimensionIndex"));
                    newRow.set("menberid", dimMembers.get("Member").toString());
                }

                List<Map<String, Object>> rowDimMembers = allDimMembers.stream().filter(x -> (int) x.get("Type") == 2).collect(Collectors.toList());
                for (Map<String, Object> dimMembers : rowDimMembers) {
                    DynamicObject newRow = rowdim.addNew();
                    newRow.set("rowdimid", LongUtil.toLong(dimMembers.get("DimensionId")));
                    newRow.set("rowdimid_id", LongUtil.toLong(dimMembers.get("DimensionId")));
                    newRow.set("roworderindex_id", dimMembers.get("DimensionIndex"));
                    newRow.set("rowmenberid", dimMembers.get("Member").toString());
                }

                List<Map<String, Object>> colDimMembers = allDimMembers.stream().filter(x -> (int) x.get("Type") == 1).collect(Collectors.toList());
                for (Map<String, Object> dimMembers : colDimMembers) {
                    DynamicObject newRow = coldim.addNew();
                    newRow.set("columndimid", LongUtil.toLong(dimMembers.get("DimensionId")));
                    newRow.set("columndimid_id", LongUtil.toLong(dimMembers.get("DimensionId")));
                    newRow.set("colorderindex_id", dimMembers.get("DimensionIndex"));
                    newRow.set("columnmenberid", dimMembers.get("Member").toString());
                }
            }
            SaveServiceHelper.save(new DynamicObject[]{solutionDyobj});
        }

        // The log is reached only after a save; the early returns for a duplicate name or an
        // unknown solution write nothing.
        String opName = ResManager.loadKDString("保存方案", "AnalyticsSolutionService_8", "fi-bcm-formplugin");
        String opDescribe = String.format(ResManager.loadKDString("%s保存成功", "AnalyticsSolutionSaveOtherPlugin_5", "fi-bcm-formplugin"), solutionName);
        writeLog(modelId, opName, opDescribe);

        // The returned id is the generated one for a new solution, or the given one for an update.
        return new ExcelApiOutput(solutionId);
    }

    /**
     * @description 删除方案
     */
    public static ExcelApiOutput deleteSolution(Map<String, Object> param) {
        // The primitive cast requires a Long value and throws on null.
        long modelId = (long) param.get("modelId");
        List<Long> solutionIds = (List<Long>) param.get("solutionIds");

        QFilter qFilter1 = new QFilter("model_id", "=", modelId);
        QFilter qFilter2 = new QFilter("id", "in", solutionIds);
        QFilter qFilter3 = new QFilter("scope", "=", '0').or("createuserid", "=", RequestContext.get().getCurrUserId());

        // Only ids that belong to the model and are visible to the user are loaded, so other ids
        // in the list are silently ignored.
        DynamicObject[] dos = BusinessDataServiceHelper.load("bcm_analyticssoluentry", "id,solutionname", new QFilter[]{qFilter1, qFilter2, qFilter3});
        Object[] modelSolutionIds = new Object[dos.length];
        for (int i = 0; i < dos.length; i++) {
            modelSolutionIds[i] = dos[i].getPkValue();
        }
        // When nothing matches, no delete runs and the method still reports success.
        if (modelSolutionIds.length > 0) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_analyticssoluentry"), modelSolutionIds);
        }

        String opName = ResManager.loadKDString("删除方案", "AnalyticsSolutionsListPlugin_9", "fi-bcm-formplugin");
        String description = ResManager.loadKDString("删除成功", "AnalyticsSolutionsListPlugin_5", "fi-bcm-formplugin");
        // One log entry is written per deleted solution, using names read before deletion; e.g.
        // two matched ids give two entries.
        for (DynamicObject dy : dos) {
            String opDescription = String.format("%s%s", dy.getString("solutionname"), description);
            writeLog(modelId, opName, opDescription);
        }

        return new ExcelApiOutput(true);
    }

    /**
     * 记录操作日志
     */
    private static void writeLog(long modelId, String opName, String opDescribe) {
        // The log service is looked up on every call, and the entry is built for the
        // bcm_analyticssoluentry entity together with the model id.
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescribe, modelId, "bcm_analyticssoluentry");
        logService.addLog(logInfo);
    }
}
