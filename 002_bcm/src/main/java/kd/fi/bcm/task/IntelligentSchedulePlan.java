/*
 * Runs one intelligent schedule plan. Under a distributed lock keyed by plan id, it loads the
 * enabled plan and walks its entries in order, running each through the Operator chosen for its
 * dispatch type. Each entry first saves a log record through IntelligentScheduleHelper, which is
 * then marked success or failure. The previous result is carried in preStatus so each operator can
 * decide whether it may run. Formula steps block until their data collection rows finish, and
 * after each logged entry a message may be sent according to that entry's parameter entity.
 */
package kd.fi.bcm.task;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.enums.DispatchStrategyEnum;
import kd.fi.bcm.common.enums.DispatchTypeEnum;

public class IntelligentSchedulePlan {

    private static final Log logger = LogFactory.getLog(IntelligentSchedulePlan.class);
    /**
     * Key under which a formula step's log record id travels in the parameter map.
     */
    private static final String LOG_ID = "logId";

    /**
     * executeByHand skips the end-date check on the plan. A null lang keeps the current request
     * language.
     */
    public void process(Long planId, boolean executeByHand, Lang lang) {
        if (lang != null) {
            logger.info("this new plan id:" + planId + ";lang:" + lang.getLocale().toString());
            RequestContext.get().setLang(lang);
        }
        // When tryLock returns false, this run only logs an error, so two runs of one plan never
        // overlap. The lock is closed together with the try block.
        try (DLock lock = DLock.create("IntelligentSchedulePlanKey" + planId).fastMode()) {
            if (lock.tryLock()) {
                DynamicObject plan = getIntelligentPlan(planId, executeByHand); //计划实体
                if (plan == null) {
                    logger.error("该方案[{}]已失效或已禁用！", planId);
                    return;
                }
                // Entries run in collection order. Each one carries its operation type, strategy,
                // name, seq and a parameter entity id.
                DynamicObjectCollection entries = (DynamicObjectCollection) plan.get("intelscheduleentry");//计划分录
                if (entries.isEmpty()) {
                    logger.error("该方案[{}]下没有设置执行操作！", planId);
                    return;
                }

                // Result of the last entry that actually ran, false before the first. An entry
                // skipped by checkOperationStatus leaves it unchanged, so the next entry is
                // checked against the last real result.
                boolean preStatus = false;
                Map<String, Object> paramMap = null;
                for (DynamicObject operator : entries) {

                    String execOperation = operator.getString("execoperation");
                    String execStrategy = operator.getString("execstrategy");
                    String operationName = operator.getString("operationname");
                    int seq = operator.getInt("seq");

                    DispatchTypeEnum operationType = DispatchTypeEnum.getDispatchTypeEnum(execOperation);
                    DynamicObject[] logInfo = null;//日志实体：执行状态、执行操作、开始时间、结束时间
                    Operator operatorStrategy = null;

                    try {

                        // 处理开始——记录数据，方便后续取id，取限制条件（这里的限制条件只针对每一个执行操作，比如执行操作是合并，那就只针对合并而言）
                        logInfo = IntelligentScheduleHelper.logBegin(plan, operationType.getValue(), operationName);

                        DispatchStrategyEnum operationStrategy = DispatchStrategyEnum.getDispatchStrategyEnum(execStrategy);
                        operatorStrategy = OperatorStrategy.getStrategy(operationType);
                        // 检测操作是否能执行
                        if (!operatorStrategy.checkOperationStatus(operationStrategy, preStatus, seq)) {
                            IntelligentScheduleHelper.logFail(logInfo, ResManager.loadKDString("前一执行操作状态不满足,本次任务不执行", "IntelligentSchedulePlan_3", "fi-bcm-formplugin", new Object[0]));
                            continue;
                        }

                        // 初始化运行参数
                        operatorStrategy.initParams(plan);
                        // For formula steps the map carries the just-saved log id, which
                        // waitComplete then uses as the data collection group.
                        paramMap = getParamMap(operationType, logInfo);
                        // 执行具体业务操作
                        preStatus = operatorStrategy.doOperation(operator, paramMap);
                        // 异步操作等待完成后再往下执行
                        waitComplete(operationType, paramMap);
                        // 根据反馈更新日志状态
                        String msg = null;
                        Set<String> warningMsg = operatorStrategy.getWarningMsg();
                        if (!warningMsg.isEmpty()) {
                            // Only the first warning in the set's iteration order becomes the log
                            // description.
                            msg = warningMsg.toArray()[0].toString();
                        }
                        if (preStatus) {
                            IntelligentScheduleHelper.logSuccess(logInfo, msg);
                        } else {
                            IntelligentScheduleHelper.logFail(logInfo, msg);
                            logger.info("IntelligentSchedulePlan failmsg: " + msg);
                        }
                    } catch (Exception ex) {
                        // An exception counts as a failed result for the next entry's check.
                        preStatus = false;
                        String errorMsg = ex.getMessage();
                        // For business exceptions the operator's warnings are appended in braces.
                        // For example, message "x" with warnings [a] gives "x{[a]}".
                        if (operatorStrategy != null && ex instanceof KDBizException && operatorStrategy.getWarningMsg().size() > 0) {
                            errorMsg += "{" + operatorStrategy.getWarningMsg().toString() + "}";
                        }
                        // The description is cut to its first 200 characters, after any warnings
                        // are appended.
                        if (errorMsg != null && errorMsg.length() > 200) {
                            errorMsg = errorMsg.substring(0, 200);
                        }
                        IntelligentScheduleHelper.logFail(logInfo, errorMsg);
                        logger.info("IntelligentSchedulePlan errormsg: " + errorMsg);
                        logger.error("调度方案[{}-{}]执行失败,原因为:{}", operationName, operationType.getName(), ex);
                    } finally {
                        // Runs whether the entry succeeded, failed, was skipped or threw, as long
                        // as a log record was saved.
                        if (logInfo != null && logInfo.length > 0) {
                            // Holds the status that logSuccess or logFail set, 1 or 0, read as a
                            // string.
                            String execstatus = logInfo[0].getString("execstatus");//本次执行的状态
                            //根据结果明细发消息（系统消息、邮件、短信）
                            DynamicObject paramEntity = getExecParams(operator);
                            // resulttype lists the statuses that trigger a message. For example,
                            // "0" notifies only on failure, while "0,1" notifies on both.
                            List<String> resulttype = Arrays.asList(paramEntity.getString("resulttype").split(","));
                            if (resulttype.contains(execstatus)) {
                                // The entry's parameter entity, not the plan, supplies sendtype
                                // and receiver here.
                                IntelligentScheduleHelper.sendMessage(paramEntity,
                                                                      String.format(ResManager.loadKDString("【%1s】-【%2s】执行%3s。", "IntelligentSchedulePlan_8",
                                                                                                            "fi-bcm-formplugin", new Object[0]),
                                                                                    operationName, operationType.getName(),
                                                                                    "1".equals(execstatus) ? ResManager.loadKDString("成功", "IntelligentSchedulePlan_9", "fi-bcm-formplugin", new Object[0])
                                                                                              : ResManager.loadKDString("失败", "IntelligentSchedulePlan_10", "fi-bcm-formplugin", new Object[0])));
                            }
                        }
                    }
                }
            } else {
                logger.error("智能调度任务[方案ID:{}]获取分布式锁失败", planId);
            }
        }
    }

    /*** 
     * @description 获取执行操作参数实体
     * @param operator, 执行操作对象
     * @return kd.bos.dataentity.entity.DynamicObject     
     */
    protected DynamicObject getExecParams(DynamicObject operator) {
        // Each entry points to its own bcm_dspparamentity record through execparamid.
        long execParamId = operator.getLong("execparamid");
        return BusinessDataServiceHelper.loadSingle(execParamId, "bcm_dspparamentity");

    }

    /***
     * @description 异步操作，在完成后再往下执行
     * @param operationType，执行类型
     * @param paramMap，运行参数
     * @return void
     */
    private void waitComplete(DispatchTypeEnum operationType, Map<String, Object> paramMap) throws InterruptedException {
        // Only formula steps wait; other types return at once.
        if (operationType == DispatchTypeEnum.FOMULAR) {
            Long logId = (Long) paramMap.get(LOG_ID);

            // 根据参数里的分组id，查询是否存在未完成的数据
            QFilter groupQf = new QFilter("group", "=", logId);
            // Rows in the step's group whose collectstatus is anything other than "3" count as
            // unfinished.
            QFilter statusQf = new QFilter("collectstatus", "!=", "3");
            while (true) {
                // Polled once a minute. The loop ends only when the query returns nothing, and the
                // plan lock stays held while it waits.
                DynamicObject[] load = BusinessDataServiceHelper.load("bcm_datacollect", "id", new QFilter[] {groupQf, statusQf});
                if (load == null || load.length == 0) {
                    break;
                } else {
                    Thread.sleep(60 * 1000L);
                }
            }
        }
    }

    /***
     * @description 根据不同的执行类型，处理存放值
     * @param operationType，执行类型
     * @param logInfo，日志实体
     * @return java.util.Map<java.lang.String, java.lang.Object>
     */
    private Map<String, Object> getParamMap(DispatchTypeEnum operationType, DynamicObject[] logInfo) {
        Map<String, Object> paramMap = new HashMap<>();
        if (operationType == DispatchTypeEnum.FOMULAR) {
            // logInfo comes from logBegin, so index 0 is the saved log record with its id.
            Long logId = logInfo[0].getLong("id");
            paramMap.put(LOG_ID, logId);
        }
        return paramMap;
    }

    /***
     * @description 根据计划ID，获取计划实体
     * @param planId，计划ID
     * @param executeByHand，是否手动执行，手动执行时不用校验结束时间
     * @return kd.bos.dataentity.entity.DynamicObject
     */
    private DynamicObject getIntelligentPlan(Long planId, boolean executeByHand) {
        // Both scheduled and manual runs require isenable = "1".
        QFilter pFilters = QFilter.of("id = ?", new Object[] {planId});
        pFilters.and(QFilter.of("isenable = ?", new Object[] {"1"}));// 方案启动，已启用
        if (!executeByHand) {
            // Scheduled runs also need an end date no earlier than now. An expired plan therefore
            // yields null and process stops.
            pFilters.and(QFilter.of("enddate >= ?", new Object[] {new Date()}));// 结束时间不早于当前时间
        }
        // A null result is handled by process as a disabled or expired plan.
        return BusinessDataServiceHelper.loadSingleFromCache("bcm_intelschedule", pFilters.toArray());
    }
}
