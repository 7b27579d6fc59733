/*
 * Shared helpers for the schedule plan runner. logBegin creates and saves one
 * bcm_intelschedule_log record per step, and logSuccess or logFail later stamp end time, status
 * and description on that same saved array. The array returned by logBegin is therefore the handle
 * the other two log methods expect. execPlan hands a manual run of a plan to a background task.
 * sendMessage notifies an entity's receivers over each channel listed in its sendtype.
 */
package kd.fi.bcm.task;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.yzjservicehelper.MessageBcmServiceHelper;
import kd.fi.bcm.common.enums.MessageTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 智能调度辅助类
 */
public class IntelligentScheduleHelper {

    /***
     * @description 记录日志，标记开始时间
     * @param plan，调度方案实体
     * @param execType，执行类型
     * @param operationName，操作名称
     * @return kd.bos.dataentity.entity.DynamicObject[]
     */
    public static DynamicObject[] logBegin(DynamicObject plan, String execType, String operationName) {
        // The record holds model, plan, current user, operation name and type, and begin time. For
        // formula steps the runner later reads its saved id.
        DynamicObject newObj = BusinessDataServiceHelper.newDynamicObject("bcm_intelschedule_log");

        newObj.set("model", plan.getLong("model.id"));
        newObj.set("plan", plan.getLong("id"));
        newObj.set("executor", RequestContext.get().getUserId());
        newObj.set("operationname", operationName);
        newObj.set("execoperation", execType);
        newObj.set("begintime", new Date());

        // Callers keep the array returned by save and pass it to logSuccess or logFail.
        return SaveServiceHelper.save(new DynamicObject[]{newObj});
    }

    /***
     * @description 记录日志，标记执行成功，同时记录消息
     * @param updateObj，日志实体
     * @param desc，描述消息
     * @return void
     */
    public static void logSuccess(DynamicObject[] updateObj, String desc) {

        // A null array, as when logBegin itself threw, is ignored so the failure path does not
        // throw a second time.
        if (updateObj == null) {
            return;
        }
        for (DynamicObject obj : updateObj) {
            obj.set("endtime", new Date());
            // Status 1 marks success. The plan runner reads it back as the string "1" when
            // choosing the message wording.
            obj.set("execstatus", 1);
            obj.set("desc", desc);
        }
        SaveServiceHelper.save(updateObj);

    }

    /***
     * @description 记录日志，标记执行失败/异常，同时记录消息
     * @param updateObj，日志实体
     * @param desc，描述消息
     * @return void
     */
    public static void logFail(DynamicObject[] updateObj, String desc) {

        if (updateObj == null) {
            return;
        }
        for (DynamicObject obj : updateObj) {
            obj.set("endtime", new Date());
            // Status 0 marks failure. The runner matches it against the configured result types
            // before sending a message.
            obj.set("execstatus", 0);
            obj.set("desc", desc);
        }
        SaveServiceHelper.save(updateObj);

    }

    /*** 
     * @description 执行调度方案
     * @param planId, 方案ID
     * @return void     
     */
    public static void execPlan(Long planId) {
        // The caller's language is read here because process reapplies it to the request context
        // of the asynchronous run.
        Lang lang = RequestContext.get().getLang();
        // executeByHand is true, so the plan's end date is not checked for this run.
        BatchProcessHelper.handleAsync(() -> new IntelligentSchedulePlan().process(planId, true, lang));
    }

    public static void sendMessage(DynamicObject plan, String desc) {
        if (plan == null) {
            return;
        }
        // sendtype is a comma-separated list of channel codes. Empty entries, such as the middle
        // one in "a,,b", are skipped in the loop below.
        List<String> sendTypeList = Arrays.asList(plan.getString("sendtype").split(","));
        DynamicObjectCollection receivers = plan.getDynamicObjectCollection("receiver");
        if (receivers.isEmpty() || sendTypeList.isEmpty()) {
            return;
        }
        // Receivers form a multi-select base data collection, and each row's fbasedataid.id is a
        // user id.
        List<Long> receiverList = receivers.stream().map(r -> r.getLong("fbasedataid.id")).collect(Collectors.toList());

        // Phone and email are queried once for all receivers and reused by both the short message
        // branch and the email branch.
        DynamicObjectCollection receiverDyCol = QueryServiceHelper.query("bos_user", "phone,email", new QFBuilder("id", "in", receiverList).toArray());
        for (String sendtype : sendTypeList) {
            if (StringUtil.isEmptyString(sendtype)) {
                continue;
            }
            switch (MessageTypeEnum.searchByType(sendtype)) {
                case MSG_YZJ:
                    // This channel takes the user ids directly, not the queried contact fields.
                    MessageBcmServiceHelper.sendYZJMessage(receiverList, desc);
                    break;
                case MSG_SHORT:
                    MessageBcmServiceHelper.sendShortMessage(receiverDyCol.stream().map(r -> r.getString("phone")).collect(Collectors.toList()), desc);
                    break;
                case MSG_EMAIL:
                    // desc is passed for both text arguments.
                    MessageBcmServiceHelper.sendEmailMessage(
                            receiverDyCol.stream().map(r -> r.getString("email")).collect(Collectors.toList()),
                            desc,
                            desc);
                    break;
                default:
                    break;
            }
        }
    }

}
