/*
 * Collects the outcome of linkage generation and writes it back. Callers fill the source-to-linked
 * id map, the per-source permission flags, the generated rows and the history rows to keep.
 * saveLinkageData then deletes the old linkage rows of permitted sources and of their linked
 * adjustments, creates any linked adjustment header that does not exist yet, and saves the
 * generated rows of those adjustments together with the kept history rows.
 */
package kd.fi.bcm.business.adjust.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingServiceHelper;

/**
 * The result of generating linkage rows: the source to linked adjustment ids, whether each source
 * adjustment may get its linkage rows, the rows generated and the modified history rows kept.
 */
public class LinkageDataCollector {

    /**
     * Entry source values of the rows that saveLinkageData deletes before saving the new ones;
     * rows with other values are left alone.
     */
    private static final String[] LINKAGE_SOURCES = {"2", "4", "6"};

    private Map<Long, Long> sourceId2LinkageIdMap = new HashMap<>(16);
    private final Map<Long, Boolean> adjustIds = new HashMap<>(16);
    private final List<DynamicObject> createLinkageDatas = new ArrayList<>(16);
    /**
     * Starts empty because saveLinkageData reads its length and streams it even when nothing was
     * set.
     */
    private DynamicObject[] retainHistoryLinkDatas = new DynamicObject[0];
    private OperationResult operationResult = new OperationResult();

    public Map<Long, Long> getSourceId2LinkageIdMap() {
        return sourceId2LinkageIdMap;
    }

    public void setSourceId2LinkageIdMap(Map<Long, Long> sourceId2LinkageIdMap) {
        this.sourceId2LinkageIdMap = sourceId2LinkageIdMap;
    }

    /** Source adjustment id to whether its linkage rows may be generated. */
    public Map<Long, Boolean> getAdjustIds() {
        return adjustIds;
    }

    public void putAdjustId(long adjustId, boolean createLinkageIsOk) {
        adjustIds.put(adjustId, createLinkageIsOk);
    }

    public boolean createLinkageIsOk(long adjustId) {
        // For example, after putAdjustId(5, false), source 5 is skipped, while a source 6 that was
        // never recorded is processed.
        return adjustIds.getOrDefault(adjustId, Boolean.TRUE);
    }

    public List<DynamicObject> getCreateLinkageDatas() {
        return createLinkageDatas;
    }

    public void setRetainHistoryLinkDatas(DynamicObject[] retainHistoryLinkDatas) {
        this.retainHistoryLinkDatas = retainHistoryLinkDatas;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    /**
     * Replaces the linkage rows of every source that may get them: its old linkage rows (on the
     * source and on its linked adjustment) are deleted except the kept history rows, missing
     * linked headers are created, and the generated and kept rows are saved.
     */
    public void saveLinkageData() {
        Set<Long> okSources = new HashSet<>(16);
        Set<Long> targetIds = new HashSet<>(16);
        // For example, {10→20, 11→0} with 11 flagged false gives okSources {10} and targetIds {10,
        // 20}; a null or zero linked id is never added.
        sourceId2LinkageIdMap.forEach((source, linkage) -> {
            if (createLinkageIsOk(source)) {
                okSources.add(source);
                targetIds.add(source);
                if (linkage != null && linkage != 0L) {
                    targetIds.add(linkage);
                }
            }
        });
        // With no permitted source, nothing is deleted, created or saved, not even the kept
        // history rows.
        if (targetIds.isEmpty()) {
            return;
        }
        Set<Long> retainIds = new HashSet<>(retainHistoryLinkDatas.length);
        Arrays.stream(retainHistoryLinkDatas).forEach(d -> retainIds.add(d.getLong("id")));
        QFilter oldRows = new QFilter("adjust", "in", targetIds).and("entrysource", "in", LINKAGE_SOURCES);
        // Kept history rows are excluded from the delete, so they stay stored and are saved again
        // below with their current values.
        if (!retainIds.isEmpty()) {
            oldRows.and("id", "not in", retainIds);
        }
        DeleteServiceHelper.delete("bcm_rptadjustdata", oldRows.toArray());
        // Headers are created after the delete and before the rows are saved, so the rows of a new
        // linked adjustment are saved with their header already in place.
        createMissingLinkageHeads(okSources);
        List<DynamicObject> toSave = new ArrayList<>(createLinkageDatas.size() + retainHistoryLinkDatas.length);
        for (DynamicObject data : createLinkageDatas) {
            // A generated row is saved only if its adjust field, read either as an id or as a
            // reference's id, is one of the targets; rows of sources that are not permitted are
            // dropped.
            if (targetIds.contains(data.getLong("adjust")) || targetIds.contains(data.getLong("adjust.id"))) {
                toSave.add(data);
            }
        }
        toSave.addAll(Arrays.asList(retainHistoryLinkDatas));
        if (!toSave.isEmpty()) {
            SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        }
    }

    private void createMissingLinkageHeads(Set<Long> okSources) {
        Map<Long, Long> missing = new HashMap<>(8);
        for (Long source : okSources) {
            Long linkage = sourceId2LinkageIdMap.get(source);
            // Only permitted sources whose linked id is non-zero and has no bcm_rptadjust record
            // need a header; this takes one exists query per source with a linked id.
            if (linkage != null && linkage != 0L && !QueryServiceHelper.exists("bcm_rptadjust", linkage)) {
                missing.put(source, linkage);
            }
        }
        if (missing.isEmpty()) {
            return;
        }
        DynamicObject[] sources = BusinessDataServiceHelper.load("bcm_rptadjust", "*",
                new QFilter("id", "in", missing.keySet()).toArray());
        List<DynamicObject> heads = new ArrayList<>(sources.length);
        for (DynamicObject source : sources) {
            long linkageId = missing.get(source.getLong("id"));
            DynamicObject head = LinkageMappingServiceHelper.createNewLinkAdjust(source);
            head.set("status", source.getString("status"));
            // The header takes the linked id that was already chosen, so generated rows pointing
            // at that id attach to it; it also copies the source's status.
            head.set("id", linkageId);
            head.set("linkagelinksource", source.getLong("id"));
            // The link is written in both directions, and the sources are updated only after the
            // headers are saved.
            source.set("linkagelinksource", linkageId);
            heads.add(head);
        }
        SaveServiceHelper.save(heads.toArray(new DynamicObject[0]));
        SaveServiceHelper.update(sources);
    }
}
