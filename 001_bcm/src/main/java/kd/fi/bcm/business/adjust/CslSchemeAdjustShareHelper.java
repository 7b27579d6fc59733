/*
 * Copies audited source adjustments to other organisations of the consolidation scheme and undoes
 * those copies when they are sent back. For each source id, createShareEntry loads the source
 * header and its bcm_rptadjustdata rows. It clones them once per target organisation into a new
 * share with fresh ids, then records the organisation and share as a row of the source's
 * shareentry. An organisation that already has a share is skipped, or with isCover its old share
 * is cleared through AdjustClearOperation and replaced. handleShareEntry clears the given shares
 * and prunes the matching rows and the allshareorg text of their sources.
 */
package kd.fi.bcm.business.adjust;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import com.google.common.collect.Multimap;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustClearOperation;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Shares audited source adjustments with other organisations of the consolidation scheme: each
 * share is a copy of the source owned by the share organisation, recorded in the source's
 * shareentry (shareorg, shareadjust).
 */
public class CslSchemeAdjustShareHelper {

    /**
     * Source adjustment id to the ids of the organisations it is shared with; one source may map
     * to several organisations.
     */
    private final Multimap<Long, Long> commonSettingOrgs;
    private final boolean isCover;
    private final boolean syncToMdd;
    private final Map<String, Object> paramMap;
    private final AdjRecordLog adjLog;

    public CslSchemeAdjustShareHelper(Multimap<Long, Long> commonSettingOrgs, boolean isCover, boolean syncToMdd,
            Map<String, Object> paramMap, AdjRecordLog adjLog) {
        this.commonSettingOrgs = commonSettingOrgs;
        this.isCover = isCover;
        this.syncToMdd = syncToMdd;
        this.paramMap = paramMap;
        this.adjLog = adjLog;
    }

    /**
     * Creates the shares of every source for its share organisations. An organisation that already
     * holds a share of the source keeps it unless cover is set, in which case the old share is
     * cleared and created anew.
     */
    public OperationResult createShareEntry(Map<String, Object> param) {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        // The model, scenario, year and period ids in param are used only to build the clear
        // operation for replaced shares.
        long modelId = LongUtil.toLong(param.get("model"));
        long scene = LongUtil.toLong(param.get("scenario"));
        long year = LongUtil.toLong(param.get("year"));
        long period = LongUtil.toLong(param.get("period"));
        CloneUtils cloneUtils = new CloneUtils(true, true);
        List<Long> shareIds = new ArrayList<>(10);
        // A single CloneUtils is reused for every header and row clone in this run.
        for (Long srcId : new ArrayList<>(commonSettingOrgs.keySet())) {
            DynamicObject src = BusinessDataServiceHelper.loadSingle(srcId, "bcm_rptadjust");
            DynamicObject[] srcDatas = BusinessDataServiceHelper.load("bcm_rptadjustdata", "*",
                    new QFilter("adjust", "=", srcId).toArray());
            DynamicObjectCollection shareEntry = src.getDynamicObjectCollection("shareentry");
            List<Long> toClear = new ArrayList<>(4);
            List<DynamicObject> toSave = new ArrayList<>(16);
            for (Long orgId : commonSettingOrgs.get(srcId)) {
                // Rows without a shareorg are never treated as the target organisation's existing
                // share.
                DynamicObject existRow = shareEntry.stream()
                        .filter(row -> row.getDynamicObject("shareorg") != null && row.getDynamicObject("shareorg").getLong("id") == orgId)
                        .findFirst().orElse(null);
                if (existRow != null) {
                    // Without cover, the organisation keeps its old share: no new share is created
                    // and nothing is added to shareIds.
                    if (!isCover) {
                        continue;
                    }
                    DynamicObject oldShare = existRow.getDynamicObject("shareadjust");
                    if (oldShare != null) {
                        toClear.add(oldShare.getLong("id"));
                    }
                    // The old row is removed so that the row added below is the only one for this
                    // organisation. Its share is cleared after all organisations of the source are
                    // handled.
                    shareEntry.remove(existRow);
                }
                DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bcm_entitymembertree");
                DynamicObject share = createShare(cloneUtils, src, org);
                toSave.add(share);
                // Each data row is cloned with a new id and pointed at the share. For example, 3
                // organisations and 5 data rows give 3 shares and 15 cloned rows to save.
                for (DynamicObject data : srcDatas) {
                    DynamicObject dataClone = (DynamicObject) cloneUtils.clone(data.getDataEntityType(), data);
                    dataClone.set("id", GlobalIdUtil.genGlobalLongId());
                    dataClone.set("adjust", share);
                    toSave.add(dataClone);
                }
                DynamicObject row = shareEntry.addNew();
                row.set("shareorg", org);
                row.set("shareadjust", share);
                shareIds.add(share.getLong("id"));
            }
            // Replaced shares of one source are cleared together, with autoBack on and the check
            // off.
            if (!toClear.isEmpty()) {
                AdjustClearOperation clearOperation = new AdjustClearOperation(modelId, scene, year, period, toClear);
                clearOperation.setAutoBack(Boolean.TRUE);
                clearOperation.setCheck(Boolean.FALSE);
                clearOperation.excute();
            }
            StringJoiner allShareOrg = new StringJoiner(",");
            // Joins the shareorg numbers of all remaining rows in entry order, for example "A,B".
            // An empty entry is stored as a single space, the same value a new share gets.
            shareEntry.forEach(row -> allShareOrg.add(row.getDynamicObject("shareorg").getString("number")));
            src.set("allshareorg", allShareOrg.length() == 0 ? " " : allShareOrg.toString());
            // toSave holds each share header followed by its own cloned rows, and they are saved
            // one object at a time in that order.
            for (DynamicObject dy : toSave) {
                SaveServiceHelper.save(new DynamicObject[] {dy});
            }
            // The source is saved after its shares, with the rebuilt shareentry and allshareorg.
            SaveServiceHelper.save(new DynamicObject[] {src});
            // A source counts as a success even if every organisation was skipped.
            result.addSuccessPkId(srcId);
        }
        // Only newly created shares are synced, in one call after all sources are processed.
        if (syncToMdd && !shareIds.isEmpty()) {
            AdjustmentServiceHelper.sycToMDD(new OperationResult(), shareIds, true, null);
        }
        if (adjLog != null) {
            // The logged count is the number of processed sources, not the number of shares.
            adjLog.setSuccessConut(result.getSuccessPkIds().size());
        }
        return result;
    }

    /**
     * The share starts as a full clone of the source. It gets a new id, an empty shareentry,
     * allshareorg set to a space, share source markers and the target as belongorg. Its number is
     * the source number joined to the organisation number, for example "ADJ1-ORG2".
     */
    private DynamicObject createShare(CloneUtils cloneUtils, DynamicObject src, DynamicObject org) {
        DynamicObject share = (DynamicObject) cloneUtils.clone(src.getDataEntityType(), src);
        share.set("id", GlobalIdUtil.genGlobalLongId());
        share.getDynamicObjectCollection("shareentry").clear();
        share.set("allshareorg", " ");
        share.set("entrysource", ElimHeaderSourceEnum.SHARE.getValue());
        share.set("sourcetype", ElimRptAdjSourceTypeEnum.SHARE.getValue());
        share.set("belongorg", org);
        share.set("number", src.getString("number") + "-" + org.getString("number"));
        // For a process that OrgRelaProcessMembPool reports as organisation-related, the share is
        // also booked on the target organisation: both its entity and any entity common member are
        // set to it.
        boolean relaProcess = OrgRelaProcessMembPool.isRelaProcess(src.getString("process"));
        if (relaProcess) {
            share.set("entity", org);
        }
        for (DynamicObject commemb : share.getDynamicObjectCollection("commembentry")) {
            // Child entry ids are nulled in both entries so they are not saved under the source's
            // entry ids.
            commemb.set("id", null);
            if (relaProcess && DimTypesEnum.ENTITY.getNumber().equals(commemb.getString("comdimension.number"))) {
                commemb.set("commembid", org.getLong("id"));
            }
        }
        for (DynamicObject spread : share.getDynamicObjectCollection("spreadmembentry")) {
            spread.set("id", null);
        }
        return share;
    }

    /**
     * Sending sources back takes their shares with them: the shares are cleared and the sources'
     * share rows removed.
     */
    public static void handleShareEntry(long modelId, long scene, long year, long period, Map<Long, DynamicObject> share2SrcMap) {
        // share2SrcMap maps each share id to its source adjustment; a null or empty map does
        // nothing.
        if (share2SrcMap == null || share2SrcMap.isEmpty()) {
            return;
        }
        List<Long> sharePks = new ArrayList<>(share2SrcMap.keySet());
        // The source ids are distinct, so several shares of one source load that source once.
        Object[] srcIds = share2SrcMap.values().stream().map(dy -> dy.getLong("id")).distinct().toArray();
        DynamicObject[] sources = BusinessDataServiceHelper.load("bcm_rptadjust", "allshareorg,shareentry.shareadjust,shareentry.shareorg",
                new QFilter("id", "in", Arrays.asList(srcIds)).toArray());
        // The shares are cleared before the sources' entries are edited, with autoBack on and the
        // check off.
        AdjustClearOperation clearOperation = new AdjustClearOperation(modelId, scene, year, period, sharePks);
        clearOperation.setAutoBack(Boolean.TRUE);
        clearOperation.setCheck(Boolean.FALSE);
        clearOperation.excute();
        for (DynamicObject source : sources) {
            DynamicObjectCollection shareEntry = source.getDynamicObjectCollection("shareentry");
            // Only rows whose share is among the cleared ids are removed; the other organisations'
            // rows stay.
            shareEntry.removeIf(row -> row.getDynamicObject("shareadjust") != null
                    && sharePks.contains(row.getDynamicObject("shareadjust").getLong("id")));
            StringJoiner allShareOrg = new StringJoiner(",");
            shareEntry.forEach(row -> {
                if (row.getDynamicObject("shareorg") != null) {
                    allShareOrg.add(row.getDynamicObject("shareorg").getString("number"));
                }
            });
            // allshareorg is rebuilt from the remaining organisations, or set to a single space
            // when none remain.
            source.set("allshareorg", allShareOrg.length() == 0 ? " " : allShareOrg.toString());
        }
        // All changed sources are saved in one batch.
        SaveServiceHelper.save(sources);
    }
}
