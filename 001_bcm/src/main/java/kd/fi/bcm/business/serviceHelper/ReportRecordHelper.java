/*
 * Deletes or resets report records inside a transaction and reports the outcome. The batch method
 * reads list rows by id and sorts each one into delete, reset or fail, based on its status and on
 * whether a formula fetch is running for it. It then syncs task status for the reports to delete,
 * deletes them, and clears the stored data of the reports to reset through resteData. Finally it
 * writes success and failure operation logs and fills an OperationResult. The single-report method
 * deletes one report unless a list row marks it complete or committed, and returns a count
 * summary.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.ReportStatusEnum;

public class ReportRecordHelper {

    /**
     * 删除多个报表状态
     */
    public static OperationResult delReportRecord(Object[] delKeys, IFormView view) {
        // These counters are set inside the transaction and read after it; all ends up as the
        // number of keys passed in, not the number of rows found.
        int all = 0;
        int success = 0;
        int fail = 0;
        OperationResult operationResult = new OperationResult();
        // The inner catch marks this transaction for rollback, so deletes and resets done before
        // an exception are not kept.
        try (TXHandle tx = TX.required()){
            try {
                QFilter filter = new QFilter("id","in", delKeys);
                String selectFields = "id,report,template,reportstatus,model,fyear,period,scene,entity";
                // Rows are matched by list row id, while the deletes and resets below act on each
                // row's linked report id.
                DynamicObjectCollection doc = QueryServiceHelper.query("bcm_reportlistentity", selectFields, new QFilter[]{filter});
                List<Long> canDelIds = new ArrayList<>();
                List<Long> resetdataIDs = new ArrayList<>(10);
                List<Long> delIdsLog = new ArrayList<>(10);
                List<Long> failIdsLog = new ArrayList<>(10);
                List failIdsList = new ArrayList(10);
                doc.forEach(row->{
                    // A row in weaving or back status is deleted unless a formula fetch is
                    // executing for the same template, model, entity, scene, year and period; a
                    // row in any other status is not deleted but has its report data reset.
                    if (ReportStatusEnum.WEAVING.status().equals(row.getString("reportstatus"))||ReportStatusEnum.BACK.status().equals(row.getString("reportstatus"))) {
                        // An executing row is only recorded here; it gets its own error message
                        // further down.
                        if (ReportServiceHelper.checkIsExcute(row.getLong("template"), row.getLong("model"), row.getLong("entity"), row.getLong("scene"),row.getLong("fyear"),row.getLong("period"))){
                            failIdsLog.add(row.getLong("id"));
                        } else{
                            canDelIds.add(row.getLong("report"));
                            delIdsLog.add(row.getLong("id"));
                        }
                    }else {
                        resetdataIDs.add(row.getLong("report"));
                        delIdsLog.add(row.getLong("id"));
                    }
                });
                // Task status is synchronized before the reports are deleted, within the same
                // transaction.
                MyTaskStatusHelper.synchronizeTaskStatusForPK(canDelIds.toArray(), true);
                QFilter qFilter = new QFilter("id","in", delIdsLog);
                DynamicObject[] sucessData = BusinessDataServiceHelper.load("bcm_reportlistentity",
                        "entity.name,template.number,template.name,model.id",
                        new QFilter[]{qFilter});

                // Any key not recorded as handled, whether its row was executing or no row matched
                // it, is logged as a failure.
                for (Object delKey : delKeys) {
                    if(!delIdsLog.contains(delKey)){
                        failIdsList.add(delKey);
                    }
                }
                QFilter qf = new QFilter("id","in", failIdsList);
                DynamicObject[] failData = BusinessDataServiceHelper.load("bcm_reportlistentity",
                        "entity.name,template.number,template.name,model.id",
                        new QFilter[]{qf});
                // Only reports whose rows passed both the status check and the execution check are
                // deleted.
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_reportentity"), canDelIds.toArray());
                resteData(resetdataIDs);
                all = delKeys.length;
                // Example: three keys, one weaving and idle, one complete, one weaving with a
                // running fetch, give one delete and one reset, so success is 2 and fail is 1.
                success = canDelIds.size() +resetdataIDs.size();
                fail = all - success;
                // modelId ends up as the model of the last successful row. It stays 0 when
                // nothing succeeded.
                Long modelId = 0l;
                List<String> sucessLogList = new ArrayList<>(sucessData.length);
                for (DynamicObject sucessDatum : sucessData) {
                    Object org = sucessDatum.get("entity.name");
                    Object number = sucessDatum.get("template.number");
                    Object name = sucessDatum.get("template.name");
                    modelId = sucessDatum.getLong("model.id");
                    sucessLogList.add(String.format(ResManager.loadKDString("%1$s %2$s %3$s,重置状态成功", "ReportRecordHelper_4", "fi-bcm-formplugin", new Object[0]), org.toString(), number.toString(), name.toString()));

                }
                if(sucessLogList.size()!=0){
                    OperationLogUtil.batchWriteOperationLog(view,
                            ResManager.loadKDString("重置状态", "ReportListPlugin_137", "fi-bcm-formplugin", new Object[0]),
                            sucessLogList, modelId);
                }

                List<String> failLogList = new ArrayList<>(failData.length);
                // As with modelId, the failure log is written under the model of the last failed
                // row.
                Long failModelId = 0l;
                for (DynamicObject failDataum : failData) {
                    Object org = failDataum.get("entity.name");
                    Object number = failDataum.get("template.number");
                    Object name = failDataum.get("template.name");
                    failModelId = failDataum.getLong("model.id");
                    // Only rows skipped because a fetch was executing are added to the result's
                    // errors; other failures are recorded in the operation log only.
                    if (failIdsLog.contains(failDataum.getLong("id"))){
                        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                        operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%1$s %2$s %3$s在公式取数菜单中处于执行中状态,重置状态失败", "ReportRecordHelper_5", "fi-bcm-business", new Object[0]), org.toString(), number.toString(), name.toString()));
                        operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                        operationResult.addErrorInfo(operateErrorInfo);
                        failLogList.add(String.format(ResManager.loadKDString("%1$s %2$s %3$s在公式取数菜单中处于执行中状态,重置状态失败", "ReportRecordHelper_5", "fi-bcm-business", new Object[0]), org.toString(), number.toString(), name.toString()));
                    }else {
                        failLogList.add(String.format(ResManager.loadKDString("%1$s %2$s %3$s,重置状态失败", "ReportRecordHelper_3", "fi-bcm-business", new Object[0]), org.toString(), number.toString(), name.toString()));
                    }
                }
                if (failLogList.size() != 0) {
                    OperationLogUtil.batchWriteOperationLog(view,
                            ResManager.loadKDString("重置状态", "ReportListPlugin_137", "fi-bcm-formplugin", new Object[0]),
                            failLogList, failModelId);
                }
            } catch (Throwable throwable) {
                // On any exception the caller gets just the exception message as an error, with no
                // success ids and no bill count.
                tx.markRollback();
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setMessage(throwable.getMessage());
                operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                operationResult.addErrorInfo(operateErrorInfo);
                return operationResult;
            }
        }
        // The success entries are the indexes 0 to success-1, not the deleted record ids, so
        // callers can count them but cannot map them back to records.
        for (int i = 0; i <success; i++) {
            operationResult.addSuccessPkId(i);
        }
        // The bill count is the number of keys requested, including keys that matched no row.
        operationResult.setBillCount(all);
        return  operationResult;
    }

    /**
     * Clears the data and spreadjson fields of the given reports and saves them in one batch; an
     * empty list makes no query.
     */
    private static void resteData(List<Long> resetdataIDs){
        if (resetdataIDs.isEmpty()) return;
        DynamicObject[] docs = BusinessDataServiceHelper.load("bcm_reportentity", "data,spreadjson", new QFilter[]{new QFilter("id","in",resetdataIDs)});
        if(docs!=null && docs.length>0){
            for (DynamicObject obj:docs){
                obj.set("data",null);
                obj.set("spreadjson",null);
            }
            // The whole batch is saved with the type of the first loaded object, because all of
            // them come from the same entity.
            BusinessDataWriter.save(docs[0].getDynamicObjectType(),docs);
        }
    }

    /**
     * 报表删除方法，删除报表数据，已完成或已报送状态的报表不删除
     */
    public static  String delReportRecord (Long reportId){
        int all = 0;
        int success = 0;
        int fail =0;
        try (TXHandle tx = TX.required()) {
            try {
                QFilter filter = new QFilter("report","=", reportId);
                String selectFields = "report, reportstatus";
                DynamicObjectCollection doc = QueryServiceHelper.query("bcm_reportlistentity", selectFields, new QFilter[]{filter});
                List<Long> canDelIds = new ArrayList<>();
                // The report starts as deletable and is dropped below if any list row marks it
                // complete or committed; with no list rows at all it is deleted.
                canDelIds.add(reportId);
                doc.forEach(row->{
                    //判断单据中是否有完成或已经报送状态单据。
                    if(ReportStatusEnum.COMPLETE.status().equals(row.getString("reportstatus"))|| ReportStatusEnum.COMMIT.status().equals(row.getString("reportstatus"))){
                        canDelIds.remove(row.getLong("report"));
                    }
                });
                // When the report was kept, sync and delete both receive an empty array.
                MyTaskStatusHelper.synchronizeTaskStatusForPK(canDelIds.toArray(),true);
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_reportentity"),canDelIds.toArray());
                // Example: a report with one complete row gives total 1, success 0, fail 1.
                all = 1;
                success = canDelIds.size();
                fail = all - success;
            }catch (Throwable throwable){
                tx.markRollback();
                // On failure the caller receives the exception message in place of the summary.
                return  throwable.getMessage();
            }
        }
        // Returns the localized total, success and failure counts.
        return String.format(ResManager.loadKDString("共%1$s张单据，成功%2$s张，失败%3$s张", "ReportRecordHelper_0", "fi-bcm-business", new Object[0]), all, success, fail);
    }
}
