/*
 * Locks every cell of the queried report when the report's status is complete or committed.
 * doPrePareData reads the status once, and doCheckSingle returns that result for each combination.
 */
package kd.fi.bcm.business.bizstatus.access;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.common.enums.ReportStatusEnum;

/**
 * 报表状态控制：编制完成或已提交的报表所有单元格锁定
 */
public class ReportStatusControlStatusAccess extends AbstractBizStatusAccess {

    private boolean lockAll;

    public ReportStatusControlStatusAccess(BizStatusContext ctx) {
        super(ctx);
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.ReportStatusControl.getCode();
    }

    @Override
    protected void doPrePareData() {
        long reportId = _ctx.getQueryCommandInfo().getReportId();
        // A zero report id means no report is queried, so lockAll stays false.
        if (reportId == 0L) {
            return;
        }
        DynamicObject report = QueryServiceHelper.queryOne("bcm_reportentity", "id,reportstatus",
                new QFilter("id", "=", reportId).toArray());
        // A missing report row also leaves lockAll false.
        if (report != null) {
            String status = report.getString("reportstatus");
            lockAll = ReportStatusEnum.COMPLETE.status().equals(status) || ReportStatusEnum.COMMIT.status().equals(status);
        }
        if (lockAll) {
            stopPreData();
        }
    }

    @Override
    protected boolean doCheckSingle(Map<String, String> comb) {
        return lockAll;
    }
}
