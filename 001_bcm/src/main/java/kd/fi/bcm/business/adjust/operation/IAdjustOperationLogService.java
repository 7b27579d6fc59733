/*
 * Writes one operation-log line per adjustment document after an operation, marking each document
 * as failed or succeeded. Implementers supply the year and period ids whose names go into every
 * line. Failed documents are found by matching error texts against document numbers; any exception
 * is only sent to the watch log.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;

public interface IAdjustOperationLogService {

    public abstract long getYear();

    public abstract long getPeriod();

    default void writeOperationLog(OperationResult operationResult, long modelId, Collection<Long> pkids, String operationText) {
        try {
            List<OperateErrorInfo> errorList = operationResult.getAllErrorInfo();
            List<String> errNumbers = new ArrayList<>(10);
            for (OperateErrorInfo operateErrorInfo : errorList) {
                // The document number is taken as the text before the first ':' of each error. An
                // error without ':' makes substring throw, which the catch turns into a watch-log
                // entry, and no operation log is written.
                String number = operateErrorInfo.toString().substring(0, operateErrorInfo.toString().indexOf(':'));
                if (!errNumbers.contains(number)) {
                    errNumbers.add(number);
                }
            }
            QFilter qFilter = new QFilter("id", "in", pkids);
            String modelNumber = MemberReader.findModelNumberById(modelId);
            // Builds the format: number, org name, year name, period name, a comma, operationText,
            // then the status. For example, "N1 OrgA FY P1,Copy" followed by the success or
            // failure name.
            String msgFormat = "%s %s ".concat(MemberReader.findFyMemberById(modelNumber, getYear()).getName())
                    .concat(" ").concat(MemberReader.findPeriodMemberById(modelNumber, getPeriod()).getName())
                    .concat(",").concat(operationText).concat("%s");
            List<String> opDescriotions = new ArrayList<>(10);
            QueryServiceHelper.query("bcm_rptadjust", "number,entity.name,process", new QFilter[]{qFilter}).forEach(dy -> {
                boolean isErr = errNumbers.contains(dy.getString("number"));
                String tips = isErr ? ResultStatusEnum.FAIL.getName() : ResultStatusEnum.SUCCESS.getName();
                String orgName = "";
                // The org name is filled only for related processes; otherwise it stays empty and
                // leaves a double space.
                if (OrgRelaProcessMembPool.isRelaProcess(dy.getString("process"))) {
                    orgName = dy.getString("entity.name");
                }
                opDescriotions.add(String.format(msgFormat, dy.getString("number"), orgName, tips));
            });
            OperationLogUtil.batchWriteOperationLog(operationText, opDescriotions, modelId, "bcm_rptadjust_list");
        } catch (Exception e) {
            BcmLogFactory.getWatchLogInstance(true, getClass()).error(e);
        }
    }
}
