/*
 * Runs the scheduled check of reported data for the organisations in a plan. After a permission
 * check, it reads the plan parameters and expands the stored organisation range JSON into member
 * number/id pairs. It then builds a calculation context from the model, year, period and scenario
 * numbers under the merge process, and hands that context to ChkCheckServiceHelper. The method
 * either returns true or throws.
 */
package kd.fi.bcm.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkSourceEnum;

/**
 * @description  上报校验
 */
public class CheckUpChkOperator extends Operator {

    @Override
    public boolean doOperation(DynamicObject operator, Map<String, Object> paramMap) {
        checkPermission(getModelId(), "bcm_mergecontrollist", "13X5JXHMW=OF");

        DynamicObject paramEntity = getExecParams(operator);
        // This must run before getYearId, getPeriodId and getScenarioId are read below.
        calYearAndPeriod(paramEntity);

        String entityStr = paramEntity.getString(DispatchParamKeyConstant.entity);
        // The result is a set of pairs, so members reached through several overlapping ranges are
        // checked only once.
        Set<Pair<String, Long>> entitySet = getEntitySet(entityStr, getModelId());

        String modelNumber = MemberReader.findModelNumberById(getModelId());
        DynamicObject yearMember = getDynamicObject(getYearId(), "bcm_fymembertree");
        DynamicObject scenarioMember = getDynamicObject(getScenarioId(), "bcm_scenemembertree");
        DynamicObject periodMember = getDynamicObject(getPeriodId(), "bcm_periodmembertree");

        ICalContext ctx = new CalContext(modelNumber,
                ParamConstant.MergeProcess, new ArrayList<>(entitySet),
                yearMember.getString("number"), periodMember.getString("number"),
                scenarioMember.getString("number"));
        ctx.setProperty("chksourcetype", ChkSourceEnum.INTELLIGENT_SCHEDULE);

        try {
            // Any failure is rethrown as a KDBizException that carries only the original message
            // text, not the cause.
            ChkCheckServiceHelper.intelligentScheduleCheck(ctx);
            return true;
        } catch (Exception e) {
            // 抛出异常， 回导异常信息
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 解析组织范围，发布范围json, 切分成具体维度成员
     * @param entityStr
     * @param modelId
     * @return
     */
    private Set<Pair<String, Long>> getEntitySet(String entityStr, Long modelId) {
        Set<Pair<String, Long>> resSet = new HashSet<>();
        // entityStr is read as a JSON array of objects holding "id" and "scope". Each element is
        // expanded over the entity tree with member-permission details, so one element can yield
        // many members.
        JSONArray parseArray = JSONObject.parseArray(entityStr);
        for (Object object : parseArray) {
            JSONObject obj = (JSONObject)object;
            Long id = obj.getLong("id");
            Integer scope = obj.getInteger("scope");
            List<DynamicObject> dyns = QueryMemberDetailsHelper.queryMemberByRange("bcm_entitymembertree", id, scope,
                    modelId.toString(), DetailTypeEnum.MEMBERPERM);
            dyns.forEach(dyn -> {
                resSet.add(Pair.onePair(dyn.getString("number"), dyn.getLong("id")));
            });
        }
        return resSet;
    }
}
