/*
 * Regenerates linkage entries (bcm_rptadjustdata) from the source entries of a set of report
 * adjustments (bcm_rptadjust) sharing one model, year, scenario and period. The shared
 * source2LinkageMap ties each source adjustment to a separate linked adjustment head, or 0 for
 * none, and is loaded lazily from the stored heads. resetHistoryLinkageAdjustData reshapes stored
 * data to match the model's CM017 parameter: it splits linked entries onto their own heads or
 * merges them back onto the sources. getPreGenerateLinkageAdjustData matches source entries
 * against linkage configurations, builds new entries into a LinkageDataCollector and drops those
 * that fail the warning validators. rebuildLinkage then saves them and converts their amounts.
 */
package kd.fi.bcm.business.adjust.link;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.convert.AdjustConvertService;
import kd.fi.bcm.business.adjust.model.LinkageDataCollector;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AbstractValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckPermValidator;
import kd.fi.bcm.business.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.LinkageTypeEnum;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;

public class LinkageMappingService {
    /**
     * System dimensions are only checked when their number is in this set; initLinkageBaseData
     * always adds non-system dimensions to the check list.
     */
    private static final Set<String> toCheckDimSet = Sets.newHashSet("Account", "AuditTrail", "ChangeType",
            "InternalCompany", "MyCompany");
    /**
     * Translates an adjustment-entry field name into the field name used on linkage configuration
     * entries, so "internalcompany" on a source entry is compared with "intercompany" on a
     * configuration entry; names not listed are looked up unchanged through getOrDefault.
     */
    private final Map<String, String> fieldLinkMap = new HashMap() {{
        put("internalcompany", "intercompany");
        put("audittrail", "audittrial");
        put("dim1", "userdefined1");
        put("dim2", "userdefined2");
        put("dim3", "userdefined3");
        put("dim4", "userdefined4");
        put("dim5", "userdefined5");
        put("dim6", "userdefined6");
    }};
    private final Long modelId;
    private final Long periodId;
    private final Long yearId;
    private final Long scenarioId;
    /**
     * Read from the model's CM017 parameter. When true, linked entries sit under their own linked
     * head; when false, they sit on the source adjustment. setCM017 can override it.
     */
    private boolean isCM017;
    /**
     * When true, stored linkage entries flagged ischanged = "1" are kept, and configuration
     * entries that already have such an entry are not generated again.
     */
    private final boolean isKeepModified;
    /**
     * Key is the source adjustment ID, value is the linked head ID, where 0 means no linked head.
     * The same instance is handed to the collector, so later changes to it are visible there too.
     */
    private final Map<Long, Long> source2LinkageMap = new HashMap<>(16);
    private final Collection<Long> adjustIdSet;
    /**
     * Written as entrysource on every generated entry and appended to its description;
     * MANUALLINKAGECREATE also turns on the per-adjustment createLinkageIsOk check.
     */
    private EntrySourceEnum entryType = EntrySourceEnum.MANUALLINKAGECREATE;
    /**
     * Stays null until initLinkageBaseData runs; getAudittrialLinkageJournal and
     * createLinkageAdjustData read it, so they need that call first.
     */
    private SchemeContext sctx = null;
    private final List<Dimension> toCheckDimensionList = new ArrayList<>(16);
    /**
     * Cached on first lookup by getAudittrialLinkageJournal.
     */
    private IDNumberTreeNode audittrialLinkageJournal;
    /**
     * Runs the permission and dimension-member validators on generated entries; both are
     * registered as warning-only.
     */
    private final AdjustValidatorExecute<Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>>> linkValidatorExecute;

    /**
     * isKeepModified is unboxed on assignment, so passing null throws a NullPointerException.
     */
    public LinkageMappingService(Long modelId, Long yearId, Long scenarioId, Long periodId, Collection<Long> adjustIds, Boolean isKeepModified) {
        this.isKeepModified = isKeepModified;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.modelId = modelId;
        this.isCM017 = ConfigServiceHelper.getBoolParam(modelId, "CM017");
        this.adjustIdSet = adjustIds;
        // 调整验证服务
        this.linkValidatorExecute = new AdjustValidatorExecute<>(new AdjustOperationContext(modelId));
        this.linkValidatorExecute.addOnlyWarningValidator(new AdjustCheckPermValidator());
        this.linkValidatorExecute.addOnlyWarningValidator(new AdjustCheckDimMemValidator());
    }

    /**
     * Never keeps modified data. A null entryType leaves the MANUALLINKAGECREATE default in place.
     */
    public LinkageMappingService(Long modelId, Long yearId, Long scenarioId, Long periodId, Collection<Long> adjustIds, EntrySourceEnum entryType) {
        this(modelId, yearId, scenarioId, periodId, adjustIds, false);
        if (entryType != null) {
            this.entryType = entryType;
        }
    }

    /**
     * Keeps modified linkage data and uses the default entry type.
     */
    public LinkageMappingService(Long modelId, Long yearId, Long scenarioId, Long periodId, Collection<Long> adjustIds) {
        this(modelId, yearId, scenarioId, periodId, adjustIds, true);
    }

    public static LinkageMappingService newObject(Collection<Long> adjustIds) {
        return newObject(adjustIds, EntrySourceEnum.MANUALLINKAGECREATE);
    }

    /**
     * 基于调整获取实例
     *
     * @param adjust     调整对象
     * @param entryType  调整录入来源
     */
    public static LinkageMappingService newObject(DynamicObject adjust, EntrySourceEnum entryType) {
        // With a null adjust, every context ID stays 0 and the ID list is empty.
        Long scenarioId = 0L, yearId = 0L, periodId = 0L, modelId = 0L;
        List<Long> list = new ArrayList<>(1);
        if (adjust != null) {
            scenarioId = DynUtils.getBaseId(adjust, "scenario");
            yearId = DynUtils.getBaseId(adjust, "year");
            periodId = DynUtils.getBaseId(adjust, "period");
            modelId = DynUtils.getBaseId(adjust, "model");
            list.add(adjust.getLong("id"));
        }
        return new LinkageMappingService(modelId, yearId, scenarioId, periodId, list, entryType);
    }

    /**
     * 基于调整ID获取实例
     *
     * @param adjustIds 调整ID
     * @param entryType 调整录入来源
     */
    public static LinkageMappingService newObject(Collection<Long> adjustIds, EntrySourceEnum entryType) {
        Long scenarioId = 0L, yearId = 0L, periodId = 0L, modelId = 0L;
        // Model, year, scenario and period for the whole ID set come from the single record
        // loadSingle returns. If no record is found, they all stay 0.
        DynamicObject adjust = BusinessDataServiceHelper.loadSingle("bcm_rptadjust",
                "id,year,scenario,period,model", new QFilter("id", "in", adjustIds).toArray());
        if (adjust != null) {
            scenarioId = DynUtils.getBaseId(adjust, "scenario");
            yearId = DynUtils.getBaseId(adjust, "year");
            periodId = DynUtils.getBaseId(adjust, "period");
            modelId = DynUtils.getBaseId(adjust, "model");
        }
        return new LinkageMappingService(modelId, yearId, scenarioId, periodId, adjustIds, entryType);
    }

    /**
     * Fills source2LinkageMap only while it is empty, so repeated calls reuse the first load. A
     * linked head (source- or share-linkage entry source) stores its source ID in
     * linkagelinksource, so the pair is flipped. For example, source 100 pointing to 200 and
     * linked head 200 pointing back to 100 both yield 100 → 200.
     */
    private void resetLinkageSourceAdjust() {
        if (source2LinkageMap.isEmpty()) {
            QFilter qf = new QFilter("id", "in", adjustIdSet);
            DynamicObject[] adjusts = BusinessDataServiceHelper.load("bcm_rptadjust", "id,entrysource,linkagelinksource", qf.toArray());
            if (adjusts != null && adjusts.length > 0) {
                for (DynamicObject adjust : adjusts) {
                    if (adjust.getString("entrysource").equals(ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue())
                            || adjust.getString("entrysource").equals(ElimHeaderSourceEnum.SHARE_LINKAGE.getValue())) {
                        source2LinkageMap.put(adjust.getLong("linkagelinksource"), adjust.getLong("id"));
                    } else {
                        source2LinkageMap.put(adjust.getLong("id"), adjust.getLong("linkagelinksource"));
                    }
                }
            }
        }
    }

    /**
     * Returns the shared map after reshaping; in merge mode every value has been reset to 0.
     */
    public Map<Long, Long> resetHistoryLinkageAdjustData() {
        resetLinkageSourceAdjust();

        if (this.isCM017) {
            splitToLinkageAndSource();
        } else {
            mergeLinkageAndSource();
        }
        return this.source2LinkageMap;
    }

    /**
     * 合并分拆切换
     */
    private void mergeLinkageAndSource() {
        // Moves entries from linked heads back onto their source adjustments, clears the sources'
        // pointers, deletes the linked heads and sets every map value to 0.
        if (this.source2LinkageMap.isEmpty()) {
            return;
        }
        // A value of 0 means the source has no linked head, so it is left out.
        Set<Long> linkageIds = this.source2LinkageMap.values().stream().filter(e -> e != 0).collect(Collectors.toSet());
        if (linkageIds.isEmpty()) {
            return;
        }

        // Full source heads are loaded here so their linkagelinksource can be cleared and saved
        // below.
        DynamicObject[] srcAdjusts = BusinessDataServiceHelper.load(source2LinkageMap.keySet().toArray(), EntityMetadataCache.getDataEntityType("bcm_rptadjust"));
        // 查出所有的联动调整分录，改为自身调整id.
        DynamicObject[] linkageAdjustDatas = queryLinkageAdjustData(modelId, linkageIds);
        if (linkageAdjustDatas.length > 0) {
            // Each linked entry is re-pointed to the source whose map value equals its current
            // head; the Long and long comparison is numeric after unboxing.
            this.source2LinkageMap.forEach((adjustId, linkageId) -> {
                if (linkageId != 0) {
                    for (DynamicObject data : linkageAdjustDatas) {
                        if (linkageId == data.getLong("adjust.id")) {
                            data.set("adjust", adjustId);
                        }
                    }
                }
            });
            SaveServiceHelper.update(linkageAdjustDatas);
        }
        // 源调整置为自身关联的ID为0.
        Arrays.stream(srcAdjusts).forEach(e -> e.set("linkagelinksource", 0L));
        SaveServiceHelper.update(srcAdjusts);

        // The linked heads are removed by the map's values. This must run after the entries were
        // moved, otherwise they would still reference deleted heads.
        DeleteServiceHelper.delete(srcAdjusts[0].getDataEntityType(), this.source2LinkageMap.values().toArray());
        // Only values are replaced on existing keys, so iterating the key set while calling put
        // does not change the map's structure.
        this.source2LinkageMap.keySet().stream().forEach(k -> {
            Long l = this.source2LinkageMap.put(k, 0L);
        });

    }


    /**
     * Loads only the adjust field of entries with entry source 2, 4 or 6 under the given heads,
     * which is enough to re-point them.
     */
    private static DynamicObject[] queryLinkageAdjustData(Long modelId, Set<Long> linkageIds) {
        QFBuilder linkBuiler = new QFBuilder();
        linkBuiler.add("model", "=", modelId);
        linkBuiler.add("adjust", "in", linkageIds);
        linkBuiler.add("entrysource", "in", new String[]{"2", "4", "6"});
        return BusinessDataServiceHelper.load("bcm_rptadjustdata", "adjust", linkBuiler.toArray(), "adjust");
    }


    private void splitToLinkageAndSource() {
        this.splitHistoryToLinkageAndSource();
    }


    /**
     * Moves source entries of entry source 2, 4 or 6 onto a linked head per source, generating a
     * new head ID where none is mapped. It also rebuilds heads whose recorded ID no longer exists.
     */
    private void splitHistoryToLinkageAndSource() {
        Map<Long, Long> newSourceId2LinkageIdMap = Maps.newHashMap();
        List<Long> linkageIds = this.source2LinkageMap.values().stream().filter(linkageId -> linkageId != 0).collect(Collectors.toList());
        // 获取已经被删除的联动调整ID
        if (!linkageIds.isEmpty()) {
            // If fewer IDs come back than were asked for, removeAll leaves only the vanished head
            // IDs. Their pairs are queued so the heads are recreated under the same ID.
            List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bcm_rptadjust", new QFilter("id", "in", linkageIds).toArray(), null, -1);
            if (ids.size() != linkageIds.size()) {
                linkageIds.removeAll(ids);
                for (Map.Entry<Long, Long> entry : this.source2LinkageMap.entrySet()) {
                    if (entry.getValue() != 0 && linkageIds.contains(entry.getValue())) {
                        newSourceId2LinkageIdMap.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }

        QFBuilder linkBuilder = new QFBuilder();
        linkBuilder.add("model", "=", this.modelId);
        linkBuilder.add("adjust", "in", this.source2LinkageMap.keySet());
        linkBuilder.add("entrysource", "in", new String[]{"2", "4", "6"});
        // These are entries still stored directly under the source adjustments.
        DynamicObject[] adjustdatas = BusinessDataServiceHelper.load("bcm_rptadjustdata", "id,adjust", linkBuilder.toArray());
        if (adjustdatas != null && adjustdatas.length > 0) {
            for (DynamicObject adjustdata : adjustdatas) {
                Long linkageAdjustId = this.source2LinkageMap.get(adjustdata.getLong("adjust.id"));
                // A missing or 0 link gets a fresh global ID, recorded both in the shared map and
                // in the set of heads to create.
                if (linkageAdjustId == null || linkageAdjustId == 0) {
                    linkageAdjustId = GlobalIdUtil.genGlobalLongId();
                    this.source2LinkageMap.put(adjustdata.getLong("adjust.id"), linkageAdjustId);
                    newSourceId2LinkageIdMap.put(adjustdata.getLong("adjust.id"), linkageAdjustId);
                }
                // Entries are saved against head IDs that may not exist yet; createLinkageHead
                // saves those heads right after.
                adjustdata.set("adjust", linkageAdjustId);
            }
            SaveServiceHelper.update(adjustdatas);
        }
        if (!newSourceId2LinkageIdMap.isEmpty()) {
            createLinkageHead(newSourceId2LinkageIdMap);
        }
    }

    /**
     * For each queued source, builds a new head from it with LinkageMappingServiceHelper, copying
     * its status. The new head takes the queued ID and points back to the source, and the source
     * is given the forward pointer; sources are updated before the new heads are saved.
     */
    private void createLinkageHead(Map<Long, Long> newSourceId2LinkageIdMap) {
        DynamicObject[] sourceAdjusts = BusinessDataServiceHelper.load(newSourceId2LinkageIdMap.keySet().toArray(), EntityMetadataCache.getDataEntityType("bcm_rptadjust"));
        List<DynamicObject> linkageAdjustHeadList = new ArrayList<>();
        Arrays.stream(sourceAdjusts).forEach(sourceAdjust -> {
            Long newlinkageId = newSourceId2LinkageIdMap.get(sourceAdjust.getLong("id"));
            if (newlinkageId != 0) {
                DynamicObject newLinkAdjust = LinkageMappingServiceHelper.createNewLinkAdjust(sourceAdjust);
                newLinkAdjust.set("status", sourceAdjust.getString("status"));
                newLinkAdjust.set("id", newlinkageId);
                newLinkAdjust.set("linkagelinksource", sourceAdjust.getLong("id"));
                linkageAdjustHeadList.add(newLinkAdjust);
            }
            sourceAdjust.set("linkagelinksource", newlinkageId);
        });
        SaveServiceHelper.update(sourceAdjusts);
        if (!linkageAdjustHeadList.isEmpty()) {
            SaveServiceHelper.save(linkageAdjustHeadList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Builds the scheme context and the list of dimensions compared between source entries and
     * configuration entries: every non-system dimension plus the system ones named in
     * toCheckDimSet.
     */
    private void initLinkageBaseData() {
        this.sctx = new SchemeContext(modelId);
        for (Dimension dim : this.sctx.getDimensions()) {
            if (dim.isIssys() && !toCheckDimSet.contains(dim.getNumber())) {
                continue;
            }
            this.toCheckDimensionList.add(dim);
        }
    }

    /**
     * Returns linksource → list of groupnum + dseq strings for the retained modified entries.
     * Those entries are moved to the head matching the current mode, and their source adjustments
     * are flagged true in the collector. Returns an empty map when isKeepModified is false.
     */
    private Map<String, List<String>> dealKeepModifiedLinkageData(LinkageDataCollector linkageDataCollector) {
        Map<String, List<String>> linkAdjustMap = new HashMap<>(16);
        if (isKeepModified) {
            Set<Long> sourceIds = source2LinkageMap.keySet();
            Collection<Long> linkageAdjustIds = source2LinkageMap.values();
            // Retained entries may sit under either the source or the linked head, depending on
            // the mode in which they were created, so both sets of IDs are searched.
            HashSet<Long> t = new HashSet<>(sourceIds);
            t.addAll(linkageAdjustIds);
            DynamicObject[] linkAdjustDataKeepModified = getLinkAdjustDataKeepModified(t);
            // Reverse lookup from linked head to source, skipping unlinked sources.
            Map<Long, Long> linkage2SourceMap = new HashMap<>();
            // 转换了下key,value值而已.
            source2LinkageMap.forEach((k, v) -> {
                if (v != 0) {
                    linkage2SourceMap.put(v, k);
                }

            });
            for (DynamicObject linkageData : linkAdjustDataKeepModified) {
                long adjustId = linkageData.getLong("adjust.id");
                // In CM017 mode, entries found under a source are moved to its linked head, and
                // the flag is always keyed by the source adjustment ID.
                if (this.isCM017) {
                    if (sourceIds.contains(adjustId)) {
                        linkageData.set("adjust.id", source2LinkageMap.get(adjustId));
                        linkageDataCollector.getAdjustIds().put(adjustId, true);
                    } else {
                        linkageDataCollector.getAdjustIds().put(linkage2SourceMap.get(adjustId), true);
                    }
                } else {
                    // Without CM017, entries under a linked head are moved back to the source, and
                    // the flag is keyed by the resulting adjust ID.
                    if (linkageAdjustIds.contains(adjustId)) {
                        linkageData.set("adjust.id", linkage2SourceMap.get(adjustId));
                    }
                    linkageDataCollector.getAdjustIds().put(linkageData.getLong("adjust.id"), true);
                }
                if (linkAdjustMap.get(linkageData.getString("linksource") + "") == null) {
                    linkAdjustMap.put(linkageData.getString("linksource"), new ArrayList<>(10));
                }
                // 联动来源，联动组次+顺序位
                linkAdjustMap.get(linkageData.getString("linksource")).add(linkageData.getString("groupnum") + linkageData.getString("dseq"));
            }
            linkageDataCollector.setRetainHistoryLinkDatas(linkAdjustDataKeepModified);
        }
        return linkAdjustMap;
    }

    private boolean isZero(DynamicObject adjustData) {
        if (BigDecimal.ZERO.compareTo(adjustData.getBigDecimal("debit")) == 0
                && BigDecimal.ZERO.compareTo(adjustData.getBigDecimal("credit")) == 0) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Order matters here. In CM017 mode, sources without a head get an ID first so new entries
     * land there. Keep-modified handling then runs while the links are still known. Without CM017,
     * links are cleared afterwards so new entries land on the source itself.
     */
    public LinkageDataCollector getPreGenerateLinkageAdjustData() {
        resetLinkageSourceAdjust();
        LinkageDataCollector linkageDataCollector = new LinkageDataCollector();
        linkageDataCollector.setSourceId2LinkageIdMap(source2LinkageMap);
        if (isCM017) {
            for (Map.Entry<Long, Long> entry : source2LinkageMap.entrySet()) {
                // Replacing values of existing keys during iteration does not structurally modify
                // the HashMap, so the loop does not fail.
                if (entry.getValue() == 0) {
                    source2LinkageMap.put(entry.getKey(), GlobalIdUtil.genGlobalLongId());
                }
            }
        }
        // k 联动来源，v 联动组次+顺序位
        Map<String, List<String>> linkAdjustMap = dealKeepModifiedLinkageData(linkageDataCollector);

        // 未启用CM017时，清空关联的联动调整ID
        if (!isCM017) {
            for (Map.Entry<Long, Long> entry : source2LinkageMap.entrySet()) {
                if (entry.getValue() != 0) {
                    source2LinkageMap.put(entry.getKey(), 0L);
                }
            }
        }

        // Source entries are those with entry source 1, 3, 5 or 7 under the source adjustments,
        // loaded through the cache.
        QFBuilder qf = new QFBuilder();
        qf.add("adjust", "in", source2LinkageMap.keySet());
        qf.add("entrysource", "in", new String[]{"1", "3", "5", "7"});
        Map<Object, DynamicObject> sourceDatas = BusinessDataServiceHelper.loadFromCache("bcm_rptadjustdata",
                "merge,audittrail,id,adjust,model,scenario,year,period,process,entity,currency,multigaap,datasort," +
                        "checkrecordentry,entryrowtype,isdefaultcurrency,groupnum,dseq,description,account," +
                        "changetype,audittrail,internalcompany,mycompany,dim1,dim2,dim3,dim4,dim5,dim6,debit," +
                        "credit,rate,entrysource,ischanged,linksource,olaporg,summoney", qf.toArray());
        LinkageMappingPool linkageMappingPool = new LinkageMappingPool(modelId, scenarioId, yearId, periodId);
        // The pool reads the linkage configurations relevant to the loaded source entries; it is
        // built after the map reshaping, although it only takes the context IDs.
        linkageMappingPool.initAdjustLinkageConfig(sourceDatas.values());
        // 当前联动都未配置, 直接返回
        if (linkageMappingPool.nonLinkageConfig()) {
            return linkageDataCollector;
        }

        // 源分录ID:联动来源分录ID
        Map<Long, List<Long>> mappingRelaMap = new TreeMap<>();
        // Fills sctx and the dimension list needed by findLinkageSourceAndGroupNum and
        // createLinkageAdjustData below.
        initLinkageBaseData();
        // Scratch object reused across all entries; each checked dimension field is reset to null
        // before it is resolved, so values never carry over.
        DynamicObject tempEntry = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
        for (DynamicObject sourcedata : sourceDatas.values()) {
            // 金额为0则跳过
            if (isZero(sourcedata)) {
                continue;
            }
            // 默认可生成联动
            boolean createLinkageIsOk = linkageDataCollector.getAdjustIds().getOrDefault(DynUtils.getBaseId(sourcedata, "adjust"), true);
            List<DynamicObject> needLinkageConfigs = linkageMappingPool.getNeedLinkageConfig(sourcedata);
            //如果取不到联动配置，直接跳到下一条处理。
            if (needLinkageConfigs.isEmpty()) {
                continue;
            }
            // Counts the target entries considered for this source entry across all its
            // configurations; it feeds the dseq suffix of each generated entry.
            int seq = 0;
            for (DynamicObject linkageData : needLinkageConfigs) {
                // Null when no non-target entry of this configuration matches the source entry on
                // every checked dimension; the configuration is then skipped.
                Pair<Long, String> linkageSourceGroupNum = findLinkageSourceAndGroupNum(linkageData, sourcedata);
                if (linkageSourceGroupNum == null) {
                    continue;
                }
                List<Long> mappingIdList = mappingRelaMap.computeIfAbsent(sourcedata.getLong("id"), k -> new ArrayList<>(10));
                mappingIdList.add(linkageSourceGroupNum.p1);

                for (DynamicObject entry : linkageData.getDynamicObjectCollection("entryentity")) {
                    boolean isModifify;
                    if (isKeepModified) {
                        // ischanged,不删除，去除重复判断。来源ID+来源顺序位
                        String num = sourcedata.getString("groupnum") + sourcedata.getString("dseq");
                        List<String> groupnumList = linkAdjustMap.get(entry.getString("id"));
                        // For example, source groupnum "1" and dseq "2" give num "12", and a
                        // retained "12-01" under this configuration entry matches "12-", so it
                        // counts as modified.
                        isModifify = groupnumList != null && groupnumList.stream().anyMatch(p -> p.startsWith(num + "-"));
                    } else {
                        isModifify = false;
                    }
                    // 跳过匹配到的来源组次及来源类型的分录
                    if (!linkageSourceGroupNum.p2.equals(entry.getString("groupnum"))
                            && !LinkageTypeEnum.SOURCE.getIndex().equals(entry.getString("linkagetype"))) {
                        // Per dimension: a configuration member that is not found falls back to
                        // LinkageJournal for AuditTrail, then to the source member. A leaf
                        // configuration member is used as is. A non-leaf one containing the source
                        // member yields the source member. Otherwise the field stays null, and
                        // manual creation ANDs the flag with isModifify.
                        for (Dimension dim : this.toCheckDimensionList) {
                            tempEntry.set(dim.getFieldmapped(), null);
                            IDNumberTreeNode srcMemNode = MemberReader.findMemberById(this.modelId, dim.getMembermodel(), DynUtils.getBaseId(sourcedata, dim.getFieldmapped()));
                            IDNumberTreeNode targetMemNode = MemberReader.findMemberById(this.modelId, dim.getMembermodel(), DynUtils.getBaseId(entry, fieldLinkMap.getOrDefault(dim.getFieldmapped(), dim.getFieldmapped())));
                            if (IDNumberTreeNode.NotFoundTreeNode == targetMemNode) {
                                // 如果找不到审计认定，设置为联动分录
                                if ("AuditTrail".equals(dim.getNumber())) {
                                    targetMemNode = getAudittrialLinkageJournal();
                                }
                                // 如果还是没找到，则使用源调整数据。
                                if (IDNumberTreeNode.NotFoundTreeNode == targetMemNode) {

                                    targetMemNode = srcMemNode;
                                }
                                tempEntry.set(dim.getFieldmapped(), targetMemNode.getId());
                                continue;
                            }
                            // 目标为明细成员
                            if (targetMemNode.isLeaf()) {
                                tempEntry.set(dim.getFieldmapped(), targetMemNode.getId());
                                continue;
                            }
                            // 源成员属于目标成员范围，则使用被关联方数据
                            if (LinkageMappingServiceHelper.checkIsMatch(targetMemNode, srcMemNode, true)) {
                                tempEntry.set(dim.getFieldmapped(), srcMemNode.getId());
                                continue;
                            }
                            // 手工联动创建全部无修改数据，才继续生成
                            if (entryType == EntrySourceEnum.MANUALLINKAGECREATE) {
                                // For example, an unmodified entry whose non-leaf target does not
                                // cover the source member sets the flag to false for the whole
                                // source adjustment.
                                createLinkageIsOk = isModifify && createLinkageIsOk;
                            }
                        }
                        // Stored against the source adjustment even when its entries land on a
                        // linked head.
                        linkageDataCollector.putAdjustId(DynUtils.getBaseId(sourcedata, "adjust"), createLinkageIsOk);
                        // Modified entries are already kept in the collector as retained data, so
                        // no duplicate is built.
                        if (!isModifify) {
                            DynamicObject linkageAdjustData = createLinkageAdjustData(entry, sourcedata, seq, tempEntry);
                            linkageDataCollector.getCreateLinkageDatas().add(linkageAdjustData);
                        }
                        // seq also advances for skipped modified entries, so regenerated entries
                        // keep the dseq positions they would have had.
                        seq++;
                    }
                }
            }
        }
        // 校验联动分录，剔除校验不通过的数据
        validatorCheck(linkageDataCollector);
        return linkageDataCollector;
    }

    /**
     * 校验联动分录，剔除校验不通过的数据
     * @param linkageDataCollector  联动集合
     */
    private void validatorCheck(LinkageDataCollector linkageDataCollector) {
        // 分组：key源头调整，v：联动分录集合
        Map<Long, List<DynamicObject>> newLinkMap = linkageDataCollector.getCreateLinkageDatas().stream()
                .collect(Collectors.groupingBy(p -> linkageDataCollector.getSourceId2LinkageIdMap().entrySet().stream()
                        .filter(entry -> entry.getValue() == p.getLong("adjust"))
                        .map(Map.Entry::getKey)
                        .findFirst()
                        .orElseGet(() -> p.getLong("adjust"))));
        // 源头调整数据
        Map<Object, DynamicObject> adjustMap = BusinessDataServiceHelper.loadFromCache(newLinkMap.keySet().toArray(), EntityMetadataCache.getDataEntityType("bcm_rptadjust"));

        // All validators are warning-only; their error entry IDs from every validator are
        // collected and those entries are removed from the collector before the result is
        // recorded.
        this.linkValidatorExecute.excute(Pair.onePair(new ArrayList<>(adjustMap.values()), newLinkMap));
        Set<Long> errorDetailPkSet = new HashSet<>();
        this.linkValidatorExecute.getValidators().forEach(val -> errorDetailPkSet.addAll(((AbstractValidator) val).getErrorDetailPkSet()));
        linkageDataCollector.getCreateLinkageDatas().removeIf(p -> errorDetailPkSet.contains(p.getLong("id")));
        linkageDataCollector.setOperationResult(this.linkValidatorExecute.getValidateResult());
    }

    /**
     * Saving must come before convert, because convert reloads the linkage entries from storage
     * rather than using the collector's objects.
     */
    public LinkageDataCollector rebuildLinkage() {
        LinkageDataCollector linkageModel = getPreGenerateLinkageAdjustData();
        linkageModel.saveLinkageData();
        convert(linkageModel);
        return linkageModel;
    }

    /**
     * 转换联动调整分录的金额
     *
     * @param collector 联动调整模型
     */
    private void convert(LinkageDataCollector collector) {
        Map<Long, Long> sourceId2LinkageIdMap = collector.getSourceId2LinkageIdMap();
        // Linkage entries can sit under either the source or the linked head, so both sets of IDs
        // are queried.
        Set<Long> sets = new HashSet<>(sourceId2LinkageIdMap.keySet());
        sets.addAll(sourceId2LinkageIdMap.values());

        // Every field of the entity is loaded, because the converted rows are saved back in full.
        DynamicObject[] rptadjustdatas = BusinessDataServiceHelper.load("bcm_rptadjustdata",
                String.join(",", EntityMetadataCache.getDataEntityType("bcm_rptadjustdata").getAllFields().keySet()),
                new QFilter[]{new QFilter("adjust", "in", sets), new QFilter("entrySource", "in", EntrySourceEnum.getLinkListToString())},
                null);
        if (rptadjustdatas != null && rptadjustdatas.length > 0) {
            // Amounts are converted in one batch for the whole context, then all rows are saved
            // together.
            AdjustConvertService convertor = new AdjustConvertService(modelId, scenarioId, yearId, periodId);
            List<DynamicObject> rptadjustdataList = Arrays.stream(rptadjustdatas).collect(Collectors.toList());
            convertor.batchConvert(rptadjustdataList);
            SaveServiceHelper.save(rptadjustdatas);
        }
    }

    /**
     * 获取匹配的联动来源分录. p1代表来源分录id，p2代表来源组次
     *
     * @param linkageEntryData 关联服务数据
     * @param adjustData       调整数据
     * @return 关联关系
     */
    private Pair<Long, String> findLinkageSourceAndGroupNum(DynamicObject linkageEntryData, DynamicObject adjustData) {
        // Scans the configuration's non-target entries in order and returns the first whose
        // members match the adjustment entry on every checked dimension. The comparison passes
        // false to checkIsMatch, whereas target resolution passes true.
        Long sourceId = null;
        String groupNum = null;
        for (DynamicObject entry : linkageEntryData.getDynamicObjectCollection("entryentity")) {
            if (LinkageTypeEnum.TARGET.getIndex().equals(entry.getString("linkagetype"))) {
                continue;
            }
            // 检查是否维度匹配
            boolean isPass = true;
            for (Dimension dim : this.toCheckDimensionList) {
                if (!LinkageMappingServiceHelper.checkIsMatch(
                        MemberReader.findMemberById(this.modelId, dim.getMembermodel(), DynUtils.getBaseId(entry,
                                fieldLinkMap.getOrDefault(dim.getFieldmapped(), dim.getFieldmapped()))),
                        MemberReader.findMemberById(this.modelId, dim.getMembermodel(), DynUtils.getBaseId(adjustData, dim.getFieldmapped())), false)) {
                    isPass = false;
                    break;
                }
            }
            if (isPass) {
                sourceId = entry.getLong("id");
                groupNum = entry.getString("groupnum");
                break;
            }
        }
        // Also returns null when the matching entry itself has a null groupnum.
        if (groupNum == null) {
            return null;
        }
        return Pair.onePair(sourceId, groupNum);
    }

    /**
     * Looks up the LinkageJournal member of the AuditTrail dimension once and caches it; it uses
     * sctx, so initLinkageBaseData must have run.
     */
    public IDNumberTreeNode getAudittrialLinkageJournal() {
        if (this.audittrialLinkageJournal == null) {
            this.audittrialLinkageJournal = MemberReader.findMemberByNumber(sctx.getModelNumber(), "AuditTrail", "LinkageJournal");
        }
        return this.audittrialLinkageJournal;
    }

    /**
     * 创建联动分录
     *
     * @param entry            映射关联方分录表体信息
     * @param sourceAdjustData 源调整分录数据，实际是需要被关联方的分录
     * @param seq              映射关联方分录表体序号
     * @param tempEntry        已确定的校验维度成员
     * @return 联动调整分录数据
     */
    private DynamicObject createLinkageAdjustData(DynamicObject entry, DynamicObject sourceAdjustData, int seq, DynamicObject tempEntry) {
        long sourceAdjustId = DynUtils.getBaseId(sourceAdjustData, "adjust");
        DynamicObject adjustData = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
        // The entry goes under the linked head when one is mapped to a nonzero ID, otherwise under
        // the source adjustment itself; in non-CM017 mode every value is 0 at this point.
        adjustData.set("adjust", this.source2LinkageMap.getOrDefault(sourceAdjustId, 0L) == 0 ? sourceAdjustId : this.source2LinkageMap.get(sourceAdjustId));
        adjustData.set("id", GlobalIdUtil.genGlobalLongId());
        adjustData.set("groupnum", sourceAdjustData.getString("groupnum"));
        // Two-digit suffix from seq + 1: source dseq "3" with seq 0 gives "3-01", seq 8 gives
        // "3-09", and seq 9 gives "3-10".
        adjustData.set("dseq", sourceAdjustData.getString("dseq") + "-" + (seq < 9 ? "0" + (seq + 1) : (seq + 1)));
        String description = sourceAdjustData.getString("description");
        String tempname = entry.getString("template.name") == null ? "" : entry.getString("template.name");
        if (StringUtils.isEmpty(description)) {
            adjustData.set("description", tempname.concat(ResManager.loadKDString("联动分录", "LinkageMappingServiceHelper_6", "fi-bcm-business")));
        } else {
            adjustData.set("description", description + tempname + entryType.getName());
        }
        // Checked dimensions take the members resolved into tempEntry; all other dimensions are
        // copied from the source entry.
        for (Dimension dim : sctx.getDimensions()) {
            if (this.toCheckDimensionList.contains(dim)) {
                // 如果当前维度命中，则选取映射关联方的维度.
                adjustData.set(dim.getFieldmapped(), DynUtils.getBaseId(tempEntry, dim.getFieldmapped()));
            } else {
                adjustData.set(dim.getFieldmapped(), DynUtils.getBaseId(sourceAdjustData, dim.getFieldmapped()));
            }

        }
        adjustData.set("merge", DynUtils.getBaseId(sourceAdjustData, "merge"));
        adjustData.set("olaporg", sourceAdjustData.getString("olaporg"));
        adjustData.set("entrysource", entryType.getValue());
        adjustData.set("model", this.modelId);
        adjustData.set("checkrecordentry", DynUtils.getBaseId(sourceAdjustData, "checkrecordentry"));
        adjustData.set("differ", 0d);
        adjustData.set("isdefaultcurrency", sourceAdjustData.getString("isdefaultcurrency"));
        adjustData.set("entryrowtype", StringUtils.isNotEmpty(sourceAdjustData.getString("entryrowtype")) ? sourceAdjustData.getString("entryrowtype") : "0");
        // 联动来源为映射关联方分录ID
        adjustData.set("linksource", entry.getLong("id"));
        adjustData.set("ischanged", "0");
        // Operator "2" flips the sign, and weight is a percentage. For example, debit 200 with
        // weight 50 and operator "2" gives 200 × 0.5 × -1 = -100. Dividing by 100 always
        // terminates, so no rounding mode is needed.
        BigDecimal operator = new BigDecimal(entry.getString("operator").equals("2") ? -1 : 1);
        BigDecimal weight = new BigDecimal(entry.getInt("weight")).divide(new BigDecimal(100));
        String modelNum = MemberReader.findModelNumberById(modelId);
        adjustData.set("debit", sourceAdjustData.getBigDecimal("debit").multiply(weight).multiply(operator));
        adjustData.set("credit", sourceAdjustData.getBigDecimal("credit").multiply(weight).multiply(operator));
        // The balance uses the debit/credit direction of the configuration entry's account, not
        // the source entry's.
        adjustData.set("summoney", handleBalance(entry.getInt("account.drcrdirect"), adjustData.getBigDecimal("debit"),
                adjustData.getBigDecimal("credit")));
        BigDecimal rateValue = sourceAdjustData.getBigDecimal("rate");
        // 判断汇率是否是0
        if (BigDecimal.ZERO.compareTo(rateValue) == 0) {
            int scale = CurrencyScaleHandler.getNewCurrencyScale(modelId,
                    MemberReader.findScenaMemberById(modelNum, scenarioId).getNumber(),
                    MemberReader.findCurrencyMemberById(modelNum, DynUtils.getBaseId(adjustData, "currency")).getNumber(),
                    MemberReader.findMemberById(modelNum, "bcm_accountmembertree", DynUtils.getBaseId(adjustData, "account")).getNumber());
            adjustData.set("debit", adjustData.getBigDecimal("debit").setScale(scale, RoundingMode.HALF_UP));
            adjustData.set("credit", adjustData.getBigDecimal("credit").setScale(scale, RoundingMode.HALF_UP));
            adjustData.set("summoney", adjustData.getBigDecimal("summoney").setScale(scale, RoundingMode.HALF_UP));
        } else {
            adjustData.set("rate", rateValue);
            adjustData.set("cvtbeforedebit", adjustData.getBigDecimal("debit").divide(rateValue, 4));
            adjustData.set("cvtbeforecredit", adjustData.getBigDecimal("credit").divide(rateValue, 4));
            adjustData.set("cvtbeforesummoney", adjustData.getBigDecimal("summoney").divide(rateValue, 4));
        }
        DynamicObjectCollection dyc = adjustData.getDynamicObjectCollection("entryentity");
        // One child row records which configuration entry produced this linkage entry.
        DynamicObject addNew = dyc.addNew();
        addNew.set("mappingentry", entry.getLong("id"));
        return adjustData;
    }

    /**
     * 处理金额
     *
     * @param acctDC 账户借贷方向
     * @param debit  借方
     * @param credit 贷方
     * @return 余额
     */
    private static BigDecimal handleBalance(int acctDC, BigDecimal debit, BigDecimal credit) {
        // A debit that is null or zero counts as no debit input, and credit is used instead.
        boolean isInputDebit = debit != null && debit.compareTo(BigDecimal.ZERO) != 0;
        // Direction 0 or 1 returns debit, or the negated credit. For example, debit 0 and credit
        // 80 give -80; for any other direction, a debit of 50 gives -50.
        if (acctDC == 1 || acctDC == 0) {
            return isInputDebit ? debit : credit.negate();
        }
        return isInputDebit ? debit.negate() : credit;

    }

    /**
     * 获取保留的联动数据
     *
     * @param adjustIds 调整ID
     * @return 联动数据
     */
    public DynamicObject[] getLinkAdjustDataKeepModified(Set<Long> adjustIds) {
        // Only linkage entries (entry source 2, 4 or 6) flagged ischanged = "1" are returned;
        // these are the ones keep-modified mode preserves.
        QFBuilder linkBuilder = new QFBuilder();
        linkBuilder.add("adjust", "in", adjustIds);
        linkBuilder.add("ischanged", "=", "1");
        linkBuilder.add("entrysource", "in", new String[]{"2", "4", "6"});
        return BusinessDataServiceHelper.load("bcm_rptadjustdata",
                "merge,audittrail,id,adjust,model,scenario,year,period,process,entity,currency,multigaap,datasort," +
                        "checkrecordentry,entryrowtype,isdefaultcurrency,groupnum,dseq,description,account," +
                        "changetype,audittrail,internalcompany,mycompany,dim1,dim2,dim3,dim4,dim5,dim6,debit," +
                        "credit,rate,entrysource,ischanged,linksource,olaporg,summoney",
                linkBuilder.toArray());
    }

    /**
     * Only affects calls made after it; the constructor already read the model parameter.
     */
    public void setCM017(boolean isCM017) {
        this.isCM017 = isCM017;
    }
}
