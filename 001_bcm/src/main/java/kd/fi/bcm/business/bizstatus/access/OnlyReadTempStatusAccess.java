/*
 * Locks every cell when the query's template is flagged read-only. doPrePareData reads the
 * template's isonlyread flag once, and doCheckSingle returns that flag for each combination. A
 * zero template id or a missing template row leaves lockAll false.
 */
package kd.fi.bcm.business.bizstatus.access;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;

/**
 * 只读版：模板为只读时所有单元格锁定
 */
public class OnlyReadTempStatusAccess extends AbstractBizStatusAccess {

    private boolean lockAll;

    public OnlyReadTempStatusAccess(BizStatusContext ctx) {
        super(ctx);
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.OnlyReadTemplate.getCode();
    }

    @Override
    protected void doPrePareData() {
        long templateId = _ctx.getQueryCommandInfo().getTemplateId();
        if (templateId == 0L) {
            return;
        }
        DynamicObject template = QueryServiceHelper.queryOne("bcm_templateentity", "id,isonlyread",
                new QFilter("id", "=", templateId).toArray());
        lockAll = template != null && template.getBoolean("isonlyread");
        if (lockAll) {
            // stopPreData is reached only when every cell is already known to be locked.
            stopPreData();
        }
    }

    @Override
    protected boolean doCheckSingle(Map<String, String> comb) {
        return lockAll;
    }
}
