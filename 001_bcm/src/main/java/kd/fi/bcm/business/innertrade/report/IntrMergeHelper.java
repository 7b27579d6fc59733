/*
 * Builds intercompany elimination worksheets for an entity and, on the smart-merge path, saves and
 * submits them and turns them into adjustment entries. generateData builds an IntrMergeContext,
 * runs IntrMergeService.generate, and turns any thrown error into a failed IntrMergeResult.
 * generate4SmartMerge works out the entity node, its currency and the templates that apply. Then,
 * for each template inside a required transaction, it rejects a submitted worksheet, calls
 * generateData, saves the report, sets it to reported and generates adjustment info. The first
 * failing template rolls back its transaction and rethrows, so the templates after it are not
 * processed.
 */
package kd.fi.bcm.business.innertrade.report;

import com.google.common.collect.Sets;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.innertrade.adjust.AdjustRecordHelper;
import kd.fi.bcm.business.innertrade.model.IntrMergeContext;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.business.innertrade.model.IntrMergeResult;
import kd.fi.bcm.business.innertrade.model.IntrReportData;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.serviceHelper.OrgCurrencyServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.innertrade.IntrReportStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * @description 内部交易 - 合并 - 通用方法
 */
public class IntrMergeHelper {

    /**
     * Shared by both methods; generateData calls startWatch before the timed info messages and
     * infoEnd.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, IntrMergeHelper.class);

    /**
     * 生成抵消底稿
     * @param param  合并条件、参数
     * @return IntrMergeResult 合并结果
     */
    public static IntrMergeResult generateData(IntrMergeParam param) {
        // Assigned only in the catch block, because a successful try returns early.
        String displayMessage;
        try {
            log.startWatch();
            // 构造合并所需的上下文
            IntrMergeContext ctx = new IntrMergeContext(param);
            log.info(String.format("组织：%s，初始化context耗时", param.getEntity()));
            // 生成抵消底稿的数据
            IntrMergeService service = new IntrMergeService(ctx);
            IntrMergeResult result = service.generate();

            log.info(String.format("组织：%s，生成底稿数据merge方法耗时", param.getEntity()));
            log.infoEnd(String.format("组织：%s，生成底稿数据总耗时", param.getEntity()));
            return result;
        } catch (Throwable t) {
            // The default message is the full throwable text; a KDBizException replaces it with
            // its own message, which is meant for display.
            displayMessage = ThrowableHelper.toString(t);
            log.error(String.format("组织：%s，生成底稿数据发生错误。", param.getEntity()), t);
            if (t instanceof KDBizException) {
                displayMessage = t.getMessage();
            }
        }
        // Reached only after an exception, so callers must check isSuccess rather than expect the
        // error to be thrown.
        return IntrMergeResult.fail(displayMessage);
    }

    /**
     * 智能合并时批量生成底稿
     *
     * @param userId      用户
     * @param modelSimpleItem   模型
     * @param sceneSimpleItem   场景
     * @param yearSimpleItem    年度
     * @param periodSimpleItem  期间
     * @param entitySimpleItem  组织
     */
    public static void generate4SmartMerge(Long userId, SimpleItem modelSimpleItem,
                                           SimpleItem sceneSimpleItem, SimpleItem yearSimpleItem,
                                           SimpleItem periodSimpleItem, SimpleItem entitySimpleItem) {
        // Ids are converted through toString, so an id that is not numeric throws
        // NumberFormatException here.
        Long modelId = Long.valueOf(modelSimpleItem.getId().toString());
        String modelNum = modelSimpleItem.getNumber();
        Long entityId = Long.valueOf(entitySimpleItem.getId().toString());
        // 获取组织成员节点
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelNum, entityId);
        // 末级成员不构造数据
        if (orgNode.isLeaf()) {
            return;
        }
        // 共享成员取其所属组织的ID
        if (orgNode.isShare()) {
            // Later lookups and the orgTupl built below use the resolved source member.
            entityId = orgNode.getCopyfromId();
            orgNode = MemberReader.findEntityMemberById(modelNum, entityId);
        }

        // The model pair carries the number found by MemberReader for this id, while modelNum from
        // the SimpleItem is still used for member lookups and is set on the parameter separately.
        String modelShowlNum = MemberReader.findModelSNumberById(modelId);

        Pair<Long, String> model  = Pair.onePair(modelId, modelShowlNum);
        Pair<Long, String > scene = Pair.onePair(Long.valueOf(sceneSimpleItem.getId()
                .toString()), sceneSimpleItem.getNumber());
        Pair<Long, String> year = Pair.onePair(Long.valueOf(yearSimpleItem.getId()
                .toString()), yearSimpleItem.getNumber());
        Pair<Long, String> period  = Pair.onePair(Long.valueOf(periodSimpleItem.getId()
                .toString()), periodSimpleItem.getNumber());
        // The id here may be the resolved source entity, but the number still comes from the
        // original SimpleItem.
        Pair<Long, String> entity = Pair.onePair(entityId, entitySimpleItem.getNumber());

        // 获取组织本位币
        DynamicObject ecCurrency = OrgCurrencyServiceHelper.getCurrencyDynById(entity.p1, year.p2, period.p1);
        // The currency is looked up with the year number (p2) but the period id (p1).
        Pair<Long, String> currency = Pair.onePair(ecCurrency.getLong("id"), ecCurrency.getString("number"));
        // 获取组织适用的所有模板
        DynamicObject[] tmpls = IntrTemplateHelper.queryVersionTmplByOrgIds(
                model.p1, scene.p1, year.p1, period.p1, Sets.newHashSet(entity.p1));
        // With no applicable templates the method returns quietly and nothing is written.
        if(tmpls == null || tmpls.length <= 0){
            return;
        }

        Tuple<Long, String, String> orgTupl = Tuple.create(orgNode.getId(), orgNode.getNumber(), orgNode.getLongNumber());
        log.info(String.format("组织“%s”运行智能合并，需要运算的模板数量：%s", orgTupl.p2, tmpls.length));
        for (DynamicObject tmpl : tmpls) {
            // Each template runs in its own TX.required scope, and the handle is closed by
            // try-with-resources.
            try (TXHandle tx = TX.required()) {
                try {
                    // 查询模板+期间已有的底稿数据
                    DynamicObject report = IntrReportHelper.getReportBaseInfo(model.p1, tmpl.getLong("id"),
                            entity.p1, scene.p1, year.p1, period.p1, currency.p1);

                    // 如提交数据 则执行打回 产生打回流程
                    if(report != null && IntrReportStatusEnum.REPORTED.value.equals(report.getString("reportstatus"))){
                        log.info(String.format("组织“%s”运行智能合并，由于模板“%s”的底稿状态已提交，自动执行打回底稿提交记录和生成的分录。", orgTupl.p2, tmpl.getString("number")));
                        // The rejection happens inside the template's transaction, so a failure
                        // later in this iteration rolls it back too.
                        IntrReportHelper.updateStatus(userId, report.getLong("id"), IntrReportStatusEnum.REJECTED.value, Boolean.TRUE);
                    }

                    // 构造生成底稿参数
                    IntrMergeParam param = new IntrMergeParam(model, tmpl.getLong("id"), orgTupl, scene, year, period, currency);
                    param.setModelNumber(modelNum);
                    param.setSmartMerge(Boolean.TRUE);
                    // 生成底稿
                    IntrMergeResult result = generateData(param);
                    if (!result.isSuccess()) {
                        log.error(String.format("组织“%s”运行智能合并，模板“%s“生成底稿数据出错，错误信息：%s", orgTupl.p2, tmpl.getString("number"), result.getMessage()));
                        // Turning the failed result into an exception sends it through the catch
                        // block, which marks the rollback.
                        throw new KDBizException(result.getMessage());
                    }
                    IntrReportData rptData = new IntrReportData(userId, tmpl.getLong("id"), model, orgTupl, scene, year, period, currency, " ", " ", result.getTable());
                    // 保存底稿
                    Long rptId = IntrReportHelper.saveReport(rptData);
                    if(report == null){
                        // A first-time worksheet has no existing record, so the saved one is
                        // loaded to get the id and currency.id read below.
                        report = BusinessDataServiceHelper.loadSingleFromCache(rptId, "bcm_intrreportentity", "id,reportstatus,currency.id");
                    }
                    // 提交底稿，并根据模板参数表和底稿的合并规则构造分录数据
                    IntrReportHelper.updateStatus(userId, report.getLong("id"), IntrReportStatusEnum.REPORTED.value, Boolean.TRUE);
                    Map<String, String> adjResult = AdjustRecordHelper.generateAdjustInfo(model.p1, tmpl.getLong("id"),
                            scene.p1, year.p1, period.p1, report.getLong("currency.id"), entity.p1);
                    // Only the code "0" counts as success; any other code, or no code at all
                    // (null), aborts this template.
                    if (!"0".equals(adjResult.get("code"))) {
                        log.error(String.format("组织“%s”运行智能合并，模板“%s“生成分录出错，错误信息：%s", orgTupl.p2, tmpl.getString("number"), adjResult.get("message")));
                        throw new KDBizException(adjResult.get("message"));
                    }
                } catch (Exception e) {
                    // Marking the rollback undoes this template's save and status changes, and
                    // rethrowing stops the loop at this template.
                    tx.markRollback();
                    log.error(String.format("组织“%s”运行智能合并，模板“%s“自动生成数据出错。", orgTupl.p2, tmpl.getString("number")), e);
                    throw e;
                }
            }
        }

    }
}
