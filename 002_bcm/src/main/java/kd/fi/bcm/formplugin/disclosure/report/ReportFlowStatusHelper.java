/*
 * Moves a disclosure report (fidm_report) through its workflow and records each change.
 * updateFlowStatus loads the report and checks that its current status and isarchived codes allow
 * the requested operation. If they do, it stamps the new code with the acting user and time, saves
 * the report, and then calls saveStatusChangeLog to write a row to fidm_fieldchangelog. The
 * archive operations E and F change isarchived; every other code changes status, and the log
 * records whichever field the operation touches. Both methods read the current user from
 * RequestContext, so they must run inside a request whose user id parses as a long.
 */
package kd.fi.bcm.formplugin.disclosure.report;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.Assert;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.disclosure.MyReportStatusEnum;

public class ReportFlowStatusHelper {
    /**
     * The public operation codes are the values accepted as opType; the switch below matches them
     * by their literal letters.
     */
    public static final String OP_COMMIT = "A";
    public static final String OP_UNCOMMIT = "B";
    public static final String OP_AUDIT = "C";
    public static final String OP_UNAUDIT = "D";
    public static final String OP_ARCHIVE = "E";
    public static final String OP_UNARCHIVE = "F";
    public static final String OP_INIT= "G";

      /**
       * Each case accepts only one exact pair of old status and isarchived codes. For example,
       * opType "A" on a report with status "1" and isarchived "5" becomes COMMITED, with submitter
       * and submittime set. The same call on status "2" appends a localized failure message naming
       * the report, and nothing is saved. An opType that matches no case, OP_INIT "G" included,
       * leaves the report unchanged but still saves it and writes the change log.
       */
      public static void updateFlowStatus( Long reportId, String opType, String remark) {
          // Fails fast when the id or the operation code is null; remark may be null, and then the
          // log row simply gets no remark.
          Assert.noNullElements(new Object[]{reportId, opType});
          // The existence check comes before loadSingle, so a missing id produces the localized
          // business error rather than reaching the load.
          if (!QueryServiceHelper.exists("fidm_report", reportId)) {
              throw new KDBizException(ResManager.loadKDString("请选择一行数据。", "DmMyReportListPlugin_1", "fi-bcm-formplugin", new Object[0]));
          }else{
              DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report");
              // Both old codes are captured before any set call, because saveStatusChangeLog needs
              // the pre-change values for its oldvalue column.
              String isarchived = report.getString("isarchived");
              String oldStatus = report.getString("status");
              String name = report.getString("name");
              Date now = new Date();
              long userId = Long.parseLong(RequestContext.get().getUserId());
              // Holds at most one failure message, since each case appends only in its else
              // branch; a non-empty buffer later aborts the save.
              StringBuilder errMsg = new StringBuilder(16);
              switch(opType) {
                  case "E":
                      //report status is AUDITED
                      if ("3".equals(oldStatus) && "5".equals(isarchived)) {
                          // Archiving changes only isarchived and its audit fields; status keeps
                          // its value.
                          report.set("isarchived", MyReportStatusEnum.ARCHIVED.value);
                          report.set("archiver", userId);
                          report.set("archivetime", now);
                      } else {
                          errMsg.append(String.format(ResManager.loadKDString("报告 %s 归档失败，归档只能操作已审核状态且未归档的报告。", "ReportFlowStatusHelper_1", "fi-bcm-formplugin", new Object[0]), name));
                      }
                      break;
                  case "F":
                      // Unarchive requires isarchived "4" instead of "5", with status still "3".
                      if ("3".equals(oldStatus) && "4".equals(isarchived)) {
                          report.set("isarchived", MyReportStatusEnum.UNARCHIVE.value);
                          report.set("cancelarchiver", userId);
                          report.set("cancelarchivetime", now);
                      } else {
                          errMsg.append(String.format(ResManager.loadKDString("报告 %s 反归档失败，反归档只能操作已归档的报告。", "ReportFlowStatusHelper_2", "fi-bcm-formplugin", new Object[0]), name));
                      }
                      break;
                  case "A":
                      if ("1".equals(oldStatus) && "5".equals(isarchived)) {
                          report.set("status", MyReportStatusEnum.COMMITED.value);
                          report.set("submitter", userId);
                          report.set("submittime", now);
                      } else {
                          errMsg.append(String.format(ResManager.loadKDString("报告 %s 提交失败，提交只能操作未提交状态的报告。", "ReportFlowStatusHelper_3", "fi-bcm-formplugin", new Object[0]), name));
                      }
                      break;
                  case "B":
                      // Uncommit and audit share the same precondition (status "2" with isarchived
                      // "5"); they differ only in the target status and in which user and time
                      // fields are stamped.
                      if ("2".equals(oldStatus) && "5".equals(isarchived)) {
                          report.set("status", MyReportStatusEnum.UNCOMMIT.value);
                          report.set("callbacker", userId);
                          report.set("callbacktime", now);
                      } else {
                          errMsg.append(String.format(ResManager.loadKDString("报告 %s 打回失败，打回只能操作已提交状态的报告。", "ReportFlowStatusHelper_4", "fi-bcm-formplugin", new Object[0]), name));
                      }
                      break;
                  case "C":
                      if ("2".equals(oldStatus) && "5".equals(isarchived)) {
                          report.set("status", MyReportStatusEnum.AUDITED.value);
                          report.set("reviewer", userId);
                          report.set("reviewtime", now);
                      } else {
                          errMsg.append(String.format(ResManager.loadKDString("报告 %s 审核失败，审核只能操作已提交状态的报告。", "ReportFlowStatusHelper_5", "fi-bcm-formplugin", new Object[0]), name));
                      }
                      break;
                  case "D":
                      if ("3".equals(oldStatus) && "5".equals(isarchived)) {
                          // Unaudit sets status to COMMITED rather than UNCOMMIT.
                          report.set("status", MyReportStatusEnum.COMMITED.value);
                          report.set("cancelreviewer", userId);
                          report.set("cancelreviewertime", now);
                      } else {
                          errMsg.append(String.format(ResManager.loadKDString("报告 %s 反审核失败，反审核只能操作已审核状态且未归档的报告。", "ReportFlowStatusHelper_6", "fi-bcm-formplugin", new Object[0]), name));
                  }
              }

              // The report is saved before the log is written, and the log reads its newvalue from
              // this same in-memory object, which already carries the new code.
              if (errMsg.length() > 0) {
                  throw new KDBizException(errMsg.toString());
              } else {
                  SaveServiceHelper.save(new DynamicObject[]{report});
                  saveStatusChangeLog(opType, oldStatus, isarchived, report, remark);
              }
          }
      }

    /**
     * Writes one change-log row for the field the operation touched, or two rows for OP_INIT. Old
     * and new codes are stored as the localized display text of the matching MyReportStatusEnum
     * entry. The caller must pass the codes from before the change, and newReport must already
     * hold the new ones.
     */
    public static void saveStatusChangeLog(String opType, String oldStatus, String oldArchivedStatus, DynamicObject newReport, String remark) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("fidm_fieldchangelog");
        log.set("entitykey", newReport.getLong("id"));
        log.set("model", newReport.get("model"));
        log.set("dealuser", Long.parseLong(RequestContext.get().getUserId()));
        log.set("operation", opType);
        log.set("dealtime", new Date());
        if (!StringUtils.isEmpty(remark)) {
            log.set("remark", remark);
        }

        String field = "status";
        // Every code except E and F, OP_INIT included, is logged against status; an empty old code
        // is logged as an empty string instead of being looked up.
        if (!"E".equals(opType) && !"F".equals(opType)) {
            log.set("oldvalue", StringUtils.isEmpty(oldStatus) ? "" : MyReportStatusEnum.getStatusEnumByValue(oldStatus).bridge.loadKDString());
        } else {
            field = "isarchived";
            log.set("oldvalue", StringUtils.isEmpty(oldArchivedStatus) ? "" : MyReportStatusEnum.getStatusEnumByValue(oldArchivedStatus).bridge.loadKDString());
        }

        // newvalue comes from the report's current field value, so this call must follow the set
        // calls in updateFlowStatus.
        log.set("newvalue", MyReportStatusEnum.getStatusEnumByValue(newReport.getString(field)).bridge.loadKDString());
        log.set("dealfieldkey", field);
        // The field name is the entity property's localized display name, not its key.
        log.set("dealfieldname", newReport.getDynamicObjectType().getProperty(field).getDisplayName().getLocaleValue());
        SaveServiceHelper.save(new DynamicObject[]{log});
        // OP_INIT also logs isarchived, in a second row cloned from the first and then given the
        // isarchived old and new values and field name.
        if (OP_INIT.equals(opType)) {
            DynamicObject dynamicObject = (DynamicObject)OrmUtils.clone(log, false, true);
            field = "isarchived";
            dynamicObject.set("oldvalue", StringUtils.isEmpty(oldArchivedStatus) ? "" : MyReportStatusEnum.getStatusEnumByValue(oldArchivedStatus).bridge.loadKDString());
            dynamicObject.set("newvalue", MyReportStatusEnum.getStatusEnumByValue(newReport.getString(field)).bridge.loadKDString());
            dynamicObject.set("dealfieldkey", field);
            dynamicObject.set("dealfieldname", newReport.getDynamicObjectType().getProperty(field).getDisplayName().getLocaleValue());
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }

    }
    
}
