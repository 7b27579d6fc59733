/*
 * Locks the cells whose members match a cell marked locked in the query's template. doPrePareData
 * parses the template's stored spreadsheet once, walks the cells of its first sheet, and records a
 * map of dimension number to member number for each locked cell that carries members.
 * doCheckSingle then reports a combination as locked when it holds every pair of some recorded
 * map. A zero template id, a missing template row or empty data leaves the list empty, so nothing
 * is locked.
 */
package kd.fi.bcm.business.bizstatus.access;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * 模板内设置锁定：模板中标为锁定（locked）的单元格，其成员组合锁定
 */
public class LockInTempStyleStatusAccess extends AbstractBizStatusAccess {

    /** Dimension number to member number of every locked template cell. */
    private final List<Map<String, String>> lockedCombs = new ArrayList<>(16);

    public LockInTempStyleStatusAccess(BizStatusContext ctx) {
        super(ctx);
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.LockInTemplateStyle.getCode();
    }

    @Override
    protected void doPrePareData() {
        long templateId = _ctx.getQueryCommandInfo().getTemplateId();
        if (templateId == 0L) {
            return;
        }
        DynamicObject template = QueryServiceHelper.queryOne("bcm_templateentity", "id,data",
                new QFilter("id", "=", templateId).toArray());
        if (template == null || template.getString("data") == null) {
            return;
        }
        SpreadManager sm = JsonSerializerUtil.toSpreadManager(template.getString("data"));
        sm.getBook().getSheet(0).iteratorCells(cell -> {
            // Only a locked user object equal to Boolean.TRUE counts, and a missing flag reads as
            // false.
            if (Boolean.TRUE.equals(cell.getUserObject("locked", false)) && cell.getMemberFromUserObject() != null) {
                Map<String, String> comb = new HashMap<>(8);
                // If two members have the same dimension, the later one overwrites the earlier.
                for (IDimMember member : cell.getMemberFromUserObject()) {
                    comb.put(member.getDimension().getNumber(), member.getNumber());
                }
                lockedCombs.add(comb);
            }
        });
    }

    @Override
    protected boolean doCheckSingle(Map<String, String> comb) {
        for (Map<String, String> locked : lockedCombs) {
            // Extra dimensions in comb are ignored; for example, locked {Account: A1, Entity: E1}
            // matches {Account: A1, Entity: E1, Year: FY1} but not {Account: A1, Entity: E2}.
            // Empty maps are skipped, because allMatch on an empty map is true and would lock
            // every cell.
            if (!locked.isEmpty() && locked.entrySet().stream().allMatch(e -> e.getValue().equals(comb.get(e.getKey())))) {
                return true;
            }
        }
        return false;
    }
}
