/*
 * Finds, for a control organization number, the merge organization that holds it within one
 * consolidation scheme. searchCtrlHoldingCompany takes the pool for that control organization from
 * getCtrlPeekConfigSetting, reads the model's relation setting to pick a ranking rule, and asks
 * the pool for its chosen merge number. The pool map is built once per instance from a cache keyed
 * only by the scheme id, not by year or period. setYearId and setPeriodId therefore only take
 * effect if called before the first lookup.
 */
package kd.fi.bcm.business.invest.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 按合并方案查找控制单位对应的控股合并单位
 */
public class CtrlHoldingCompanyScheme {

    // region 字段定义
    private final AdjustOperationContext ctx;
    /**
     * Consolidation scheme id; it scopes the tree query, the peek-setting query and the cache key.
     */
    private final long cslscheme;
    private Long yearId;
    private Long periodId;
    /**
     * Lazily filled by getCtrlPeekConfigSetting, keyed by control organization number.
     */
    private Map<String, CtrlOrgPeekPool> ctrl2MergePoolMap = null;
    /**
     * Per-instance memo from control organization number to chosen merge organization number.
     */
    private final Map<String, String> holdingCompanyMap = new HashMap<>(16);
    // endregion


    public CtrlHoldingCompanyScheme(Long modelId, Long cslscheme) {
        this.ctx = new AdjustOperationContext(modelId);
        this.cslscheme = cslscheme;
    }

    public String searchCtrlHoldingCompany(String ctrlOrg) {
        return holdingCompanyMap.computeIfAbsent(ctrlOrg, r -> {
            CtrlOrgPeekPool merge2peekPool = this.getCtrlPeekConfigSetting().get(ctrlOrg);
            // The control org has no members in this scheme; computeIfAbsent records no mapping
            // for a null result, so a later call for the same org checks again.
            if (merge2peekPool == null) {
                return null;
            }
            // The relation setting is read once per thread for each model number and shared by all
            // lookups on that thread.
            DynamicObject config = (DynamicObject) ThreadCache.get(this.ctx.getModelNum() + "_CtrlHoldingCompanyPeekSetting", () ->
                    BusinessDataServiceHelper.loadSingleFromCache("bcm_invrelationset", new QFBuilder("model", "=", this.ctx.getModelId()).toArray())
            );
            // A missing setting or a false totalscore ranks candidates by newest creation time
            // only; true ranks by level first.
            return merge2peekPool.findLegitimacyMergeOrg((config != null && config.getBoolean("totalscore")));
        });
    }

    /**
     * 获取查看配置数据，数据是按对应的控制单位进行分组的
     *
     * @return {@code Map<控制单位编码, ctrl2MergePool>}
     */
    public Map<String, CtrlOrgPeekPool> getCtrlPeekConfigSetting() {
        if (this.ctrl2MergePoolMap == null) {
            // 同一个方案下共用缓存
            this.ctrl2MergePoolMap = ctx.getUsetObjectFromCache(this.cslscheme + "_CtrlPeekConfigSetting", () -> {
                Map<String, CtrlOrgPeekPool> result = new HashMap<>();
                // 查询合并体系中设置了控制单位的组织
                QFBuilder ctrlOrgQb = new QFBuilder("model", "=", ctx.getModelId());
                // Only tree members with a non-zero control org take part, so every member loaded
                // belongs to some pool.
                ctrlOrgQb.add("cslscheme", "=", cslscheme).add("ctrlorg", "!=", 0L);
                List<DynamicObject> orgCols = new ArrayList<>(BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", "longnumber,id,parent.number,number,ctrlorg.number,level,createtime",
                        ctrlOrgQb.toArray()).values());
                // Version filtering runs only when both year and period are set; otherwise all
                // loaded members stay candidates.
                if (this.yearId != null && this.periodId != null) {
                    // 过滤掉未生效的成员，不然有些未生效的成员就被判定为非法成员。
                    EntityVersioningUtil.filterVersionOrgTree(orgCols, this.ctx.getModelId(), this.yearId, this.periodId);
                }

                for (DynamicObject org : orgCols) {
                    // Members are grouped under their control org number; addMergeOrgNode
                    // registers each one with peek set to false.
                    CtrlOrgPeekPool tempCtrlOrgPeekPool = result.computeIfAbsent(org.getString("ctrlorg.number"), r -> CtrlOrgPeekPool.getInstance());
                    tempCtrlOrgPeekPool.addMergeOrgNode(org);
                }
                // 读取查看配置，只更新池中已有的合并单位
                QFBuilder configQb = new QFBuilder("cslscheme", "=", cslscheme);
                // try-with-resources closes the DataSet even if a row callback throws.
                try (DataSet dataSet = QueryServiceHelper.queryDataSet("bcm_ctrlorgsetting", "bcm_ctrlorgsetting", "ctrlorg,mergeorg,ispeek",
                        configQb.toArray(), null)) {
                    dataSet.forEachRemaining(config -> {
                        CtrlOrgPeekPool ctrlOrgPeekPool = result.get(config.getString("ctrlorg"));
                        // Settings for merge orgs not already in the pool are ignored, so the
                        // candidates stay limited to tree members.
                        if (ctrlOrgPeekPool != null && ctrlOrgPeekPool.containMergeNum(config.getString("mergeorg"))) {
                            ctrlOrgPeekPool.setMergeIsPeek(config.getString("mergeorg"), config.getBoolean("ispeek"));
                        }
                    });
                }
                return result;
            });
        }
        return this.ctrl2MergePoolMap;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public void setYearId(Long yearId) {
        this.yearId = yearId;
    }
}
