/*
 * Loads ledger balance rows through a GLBalanceDataProvider, matches each row against the scheme's
 * mapping rows, and hands the collected values to an OlapOutput. beforeExecute builds lookup
 * tables from scheme data: source dimension names, single-dimension relations, single member
 * mappings, default source members, every source key, and a split of mapping rows into account
 * high-priority rows and the rest. execute then tries every high-priority row on each ledger row
 * and falls back to the other rows only when none matched. match reports back through the
 * context's custom params "matched", "priority" and "break", and it reads the tables built
 * earlier, so the init steps must run before any call to match.
 */
package kd.fi.bcm.business.integrationnew.service;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.filter.FilterFactory;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.model.DataTraceFromItem;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.integrationnew.output.IOutput;
import kd.fi.bcm.business.integrationnew.output.OlapOutput;
import kd.fi.bcm.business.integrationnew.provider.IDataProvider;
import kd.fi.bcm.business.integrationnew.provider.eas2my.GLBalanceDataProvider;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.integration.ComputeOprtEnum;
import kd.fi.bcm.common.enums.integration.MapScopeEnum;
import kd.fi.bcm.common.enums.integration.ValueItemPriorityEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Integrates general ledger balance data.
 */
public class GLBalanceIntegrateService extends AbstractIntegrateService {
    /**
     * Base entity number to name, filled by initSrcInfo and read only when building trace text.
     */
    private final Map<String, String> srcNumNameMap = new HashMap<>(16);
    /**
     * Target dimension number to its "None" default member, used when a ledger row carries no
     * member for an unmapped source dimension.
     */
    private final Map<String, String> targetDimMemberMap = new HashMap<>(16);
    /**
     * Single member mapping records, grouped by the number of the source dimension in each
     * record's first entry.
     */
    private Map<String, DynamicObjectCollection> singleMap;
    private final List<String> allSourceKey = new ArrayList<>();
    /**
     * Source dimension number to target dimension number, built only from dimension maps whose
     * mappedtype is 1.
     */
    private Map<String, String> singleDimMap;
    /**
     * Source dimension number to its allowed default members; a ledger row whose assist member is
     * not in the list is rejected.
     */
    private Map<String, List<String>> srcDefaultMap;
    /**
     * Entity, period and currency shown in every trace; match copies it per call so each call adds
     * its own members.
     */
    private Map<String, String> commonSrcInfo;

    /**
     * Mapping rows with an AccountView EQUALS item of priority 999, keyed by that account number;
     * execute walks all values and never looks up by key.
     */
    private final Multimap<String, MappedRow> accountHighPriority = ArrayListMultimap.create();
    private final List<MappedRow> notHighPriorityMappedRows = new ArrayList<>();

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(GLBalanceIntegrateService.class);

    private static final String MATCHED = "matched";
    private static final String ALL = "*";

    private static final String IGNORE = "IGNORE";

    /**
     * Priority a match keeps when its mapping row has no AccountView source item.
     */
    private static final int srcAccountNotExist_priority = -2;


    public GLBalanceIntegrateService(IIntegrateContext ctx) {
        super(ctx);
    }

    @Override
    public List<MappedGroup> getServiceMappedGroup() {
        // The ChangeType number is rewritten in place to its lowercased text before the first "|",
        // e.g. "BeginBalance|x" becomes "beginbalance"; match later uses that text as the key that
        // reads the amount from a ledger row, and a second call leaves it unchanged.
        List<MappedGroup> groups = _ctx.getCombineMappedGroup();
        groups.forEach(
                g -> g.forEach(row -> {
                    MappedSourceItem fetchType = row.getSrcMapped().get("ChangeType");
                    String number = fetchType.getNumber().split("\\|")[0].toLowerCase(Locale.ENGLISH);
                    fetchType.setNumber(number);
                })
        );

        return groups;
    }

    @Override
    protected void beforeExecute() {
        // initSrcInfo must run before initTargetDimMemberMap, because the latter walks
        // singleDimMap; initPriorityList calls getServiceMappedGroup and so normalizes the
        // ChangeType numbers.
        super.beforeExecute();
        initSrcInfo();
        initSrcDefaultMap();
        initTargetDimMemberMap();
        initAllSourceKey();
        initPriorityList();
    }

    @Override
    public void execute() {
        log.startWatch();
        beforeExecute();
        log.info(String.format("集成方案[%s]预处理耗时", _ctx.getSchema().p2));
        // Each row is an IRow holding the book type, account number, change type amounts and an
        // "assgrp" map of assist dimensions.
        IDataSet<IRow> ds = _provider.loadData();
        // Built here rather than in beforeExecute; it only needs the context's mapped org, period
        // and currency.
        initCommonSrcInfo();
        log.info(String.format("集成方案[%s]查询总账数据耗时", _ctx.getSchema().p2));
        ds.forEach(row -> {
            // Both flags are reset for every ledger row, so the priority of a previous row never
            // cuts off matches for this one.
            _ctx.putCustomParam(MATCHED, false);
            _ctx.putCustomParam("priority", null);
            Collection<MappedRow> accountHigh = accountHighPriority.values();
            // Every high-priority row is tried with no early exit; they all carry priority 999, so
            // the priority check in match never stops them against each other.
            if (accountHigh != null && accountHigh.size() > 0) {
                for (MappedRow maprow : accountHigh) {
                    match(row, maprow);
                }
            }

            // The ordinary rows are tried in list order; match sets "break" once a later matching
            // row has a priority different from the first match, and the flag is cleared before
            // leaving the loop.
            if (!(Boolean) _ctx.getCustomParam(MATCHED)) {
                for (MappedRow mrow : notHighPriorityMappedRows) {
                    match(row, mrow);
                    if (_ctx.getCustomParam("break") != null) {
                        _ctx.putCustomParam("break", null);
                        break;
                    }

                }
            }

        });
        log.info(String.format("集成方案[%s]匹配过程耗时", _ctx.getSchema().p2));
        _output.output();
        log.info(String.format("集成方案[%s]输出耗时", _ctx.getSchema().p2));
        afterExecute();
    }

    private void initCommonSrcInfo() {
        commonSrcInfo = new HashMap<>();
        commonSrcInfo.put("Entity", _ctx.getMapOrg().p2);
        commonSrcInfo.put("Period", _ctx.getMapPeriod().p2);
        // A localized label is used when the mapped currency number is empty.
        commonSrcInfo.put("Currency",
                StringUtils.isEmpty(_ctx.getMapCurrency().p2) ? ResManager.loadKDString("综合本位币", "GLBalanceIntegrateService_0", "fi-bcm-business", new Object[0]) : _ctx.getMapCurrency().p2);
    }

    @Override
    protected IDataProvider<IDataSet<IRow>> getDataProvider() {
        return new GLBalanceDataProvider(_ctx);
    }

    @Override
    protected IOutput getOutput() {
        return new OlapOutput(_ctx);
    }

    /**
     * Walks the mapping row's source items against the ledger row, then resolves source dimensions
     * the row does not map, then checks default member lists; any early return means the mapping
     * row does not apply and nothing is recorded. Target members gather in a ValueItem, and the
     * source members gather in srcInfo for the trace.
     */
    @Override
    public void match(IRow realRow, MappedRow mappedRow) {
        String fetchType = null;
        Map<String, Map<String, String>> assgrp = (Map<String, Map<String, String>>) realRow.get("assgrp");
        Map<String, Boolean> flagMap = new HashMap<>(3);
        flagMap.put("isIgnore", false);
        flagMap.put("targetMemberExist", true);
        ValueItem valueItem = new ValueItem();
        int priority = srcAccountNotExist_priority;
        Map<String, String> srcInfo = new HashMap<>(this.commonSrcInfo);
        for (MappedSourceItem src : mappedRow.getSrcMapped().values()) {
            String mappedKey = src.getMappedDim().getMappedKey();
            String value = null;
            // special deal for booktype、changetype、accountview
            if ("AccountBookType".equalsIgnoreCase(mappedKey)) {
                value = (String) realRow.get("booktype");
            } else if ("ChangeType".equalsIgnoreCase(mappedKey)) {
                fetchType = src.getNumber();
                // A ledger row with no amount under this change type cannot match this mapping
                // row.
                if (realRow.get(fetchType) == null) {
                    return;
                }
                value = fetchType;
            } else if ("AccountView".equals(mappedKey)) {
                value = (String) realRow.get("accountnumber");
                priority = src.getPriority();
            } else if (assgrp != null && assgrp.containsKey(mappedKey) ) {
                // The assist dimension key is present but holds no member, so this row cannot
                // match.
                if (assgrp.get(mappedKey) == null) {
                    return;
                }
                value = assgrp.get(mappedKey).get("number");
            }

            // A null value means the source key was found in no part of the ledger row; then no
            // filter runs, but the target member is still resolved below.
            if (value != null) {
                if (ALL.equals(src.getNumber())
                        || FilterFactory.getFilter(src, _ctx).isMatched(src, value, _ctx)) {
                    srcInfo.put(mappedKey, value);
                } else {
                    return;
                }
            }
            DimMappedRelation.SingleDimRelationPair singlePair = _ctx.getMappedRelation().getSingeDimRelationByDimId(src.getMappedDim().getId());
            // For a single-dimension relation the target member comes from the mapping row: IGNORE
            // only flags the value to be dropped, while "*" looks up a model member with the same
            // number ignoring case and falls back to the raw value, marking the target as missing.
            if (singlePair != null) {
                String targetDimension = singlePair.getTargetDimItem().getDimItem().getNumber();
                String targetMember = mappedRow.getTargMapped().get(targetDimension).getNumber();
                if (IGNORE.equalsIgnoreCase(targetMember)) {
                    flagMap.put("isIgnore", true);
                    continue;
                }
                if (ALL.equals(targetMember)) {
                    IDNumberTreeNode m = MemberReader.findMemberByIgnorCaseNumber(_ctx.getModel().p2, targetDimension, value);
                    if (m == null) {
                        flagMap.put("targetMemberExist", false);
                    }
                    valueItem.setProperty(targetDimension, m == null ? value : m.getNumber());
                } else {
                    valueItem.setProperty(targetDimension, targetMember);
                }
            }
        }

        // source dims not mapped in this row are resolved via single member mappings or default members
        int allSourceSize = allSourceKey.size();
        // Runs only when the scheme has more source keys than this mapping row maps.
        // CollectionUtils.disjunction gives the symmetric difference, e.g. all keys [A, B, C]
        // against row keys [A, B] gives [C].
        if (allSourceSize > mappedRow.getSrcMapped().size()) {
            List<String> mappedRowKey = new ArrayList<>(10);
            for (MappedSourceItem src : mappedRow.getSrcMapped().values()) {
                mappedRowKey.add(src.getMappedDim().getMappedKey());
            }
            Collection<String> emptySrc = CollectionUtils.disjunction(allSourceKey, mappedRowKey);
            for (String srcDim : emptySrc) {
                String targetDimension = singleDimMap.get(srcDim);
                // the source dim may have no single-dimension mapping to a target dimension
                boolean existTarget = singleDimMap.containsKey(srcDim);
                String srcMember = null;
                if (assgrp != null && assgrp.containsKey(srcDim) ){
                    if (assgrp.get(srcDim) != null) {
                        srcMember = assgrp.get(srcDim).get("number");
                    } else {
                        // set default member
                        if (existTarget && valueItem.getProperty(targetDimension) == null) {
                            valueItem.setProperty(targetDimension, targetDimMemberMap.get(targetDimension));
                        }
                    }
                } else {
                    // set default member
                    if (existTarget && valueItem.getProperty(targetDimension) == null) {
                        valueItem.setProperty(targetDimension, targetDimMemberMap.get(targetDimension));
                    }
                }

                // No member, so the trace records null for this dimension and no single member
                // mapping is tried.
                if (srcMember == null) {
                    srcInfo.put(srcDim, null);
                    continue;
                }
                DynamicObjectCollection col = singleMap.getOrDefault(srcDim, new DynamicObjectCollection());
                if (existTarget){
                    // With no single member mapping record the collection is empty,
                    // matchSingleMemMap returns false, and the whole mapping row is rejected.
                    if (!matchSingleMemMap(srcMember, col, valueItem, targetDimension, flagMap)){
                        // single map has no match
                        return;
                    }
                }

                srcInfo.put(srcDim, srcMember);
            }
        }
        // Default member lists only constrain assist dimensions not already placed in srcInfo;
        // e.g. with allowed [X, Y], a ledger member Z, or an empty assist entry, rejects the
        // mapping row.
        for (Map.Entry<String, List<String>> entry : srcDefaultMap.entrySet()) {
            String key = entry.getKey();
            if (srcInfo.containsKey(key) || assgrp == null || !assgrp.containsKey(key)  ) {
                continue;
            }
            if (assgrp.get(key) != null) {
                String srcMember = assgrp.get(key).get("number");
                if (entry.getValue().contains(srcMember)) {
                    srcInfo.put(key, srcMember);
                } else {
                    return;
                }
            } else {
                return;
            }
        }
        // The row counts as matched here even if the priority check below then stops it, which is
        // what keeps execute from falling back to the ordinary rows.
        _ctx.putCustomParam(MATCHED, true);
        // The first match for a ledger row fixes the priority; e.g. a first match at priority 5
        // followed by a matching row at 3 sets "break" and the second row adds no value.
        if (_ctx.getCustomParam("priority") != null
                && priority != (int) _ctx.getCustomParam("priority")) {
            _ctx.putCustomParam("break", true);
            return;
        }
        _ctx.putCustomParam("priority", priority);
        // without break, put value in resultMap
        ValueList vl = _ctx.getResult().computeIfAbsent(mappedRow, k -> new ValueList());
        // The amount is parsed from the text form of the ledger value under the normalized change
        // type and negated when the mapping row says so.
        BigDecimal amount = new BigDecimal(realRow.get(fetchType).toString());
        if (mappedRow.isNegate()) {
            valueItem.setValue(amount.negate());
        } else {
            valueItem.setValue(amount);
        }
        // A value is kept only if no dimension resolved to IGNORE and every "*" target found a
        // model member; the trace then holds a single item with the unnegated amount and the sign
        // as a symbol.
        if (!flagMap.get("isIgnore") && flagMap.get("targetMemberExist")) {
            vl.addValue(valueItem);
            if (isOpenTrace) {
                String detail = getDataTraceDetail(srcInfo);
                DataTraceFrom dataTraceFrom = new DataTraceFrom();
                dataTraceFrom.setM(valueItem.getValue().toString());
                dataTraceFrom.setD(detail);
                String symbol = (mappedRow.isNegate()) ? ComputeOprtEnum.SUBTRACT.getSymbol() : ComputeOprtEnum.PLUS.getSymbol();
                dataTraceFrom.setSymbol(symbol);
                List<DataTraceFromItem> ld = new ArrayList<>();
                dataTraceFrom.setDf(ld);
                DataTraceFromItem dci = new DataTraceFromItem();
                dci.setS(1);
                dci.setD(detail);
                dci.setV(amount.toString());
                ld.add(dci);
                valueItem.setDataTraceFrom(dataTraceFrom);
            }
        }
    }

    /**
     * Joins srcInfo as "key|name：value" items separated by "，" and drops the trailing separator;
     * e.g. {Entity: E1} with name "Org" gives "Entity|Org：E1". A key with no entry in
     * srcNumNameMap appends "null", and HashMap order decides item order.
     */
    private String getDataTraceDetail(Map<String, String> srcInfo) {
        StringBuilder sb = new StringBuilder();
        srcInfo.forEach((k, v) -> {
            sb.append(k).append("|").append(srcNumNameMap.get(k)).append("：").append(v);
            sb.append("，");
        });
        if (sb.length() != 0) {
            return sb.substring(0, sb.length() - 1);
        } else {
            return sb.toString();
        }
    }


    /**
     * Each single map record's entries are merged into one source item, and the record gets a rank
     * from its scope: EQUALS ranks LOW when its number is "*" and HIGH otherwise, RANGE, INCLUDE
     * and LIKE have their own ranks, and any other scope ranks 0. Per rank only the first record
     * that matches is kept, and the highest rank key wins. It returns false when no record
     * matched, which makes match reject the row.
     */
    private boolean matchSingleMemMap(String srcMember, List<DynamicObject> issinglemap, ValueItem valueItem, String targetDim, Map<String, Boolean> flagMap) {
        boolean matchSingle = false;
        Map<Integer, String> tempTargetMap = new HashMap<>(16);
        for (DynamicObject isObject : issinglemap) {
            int scope = isObject.getInt("scope");
            DynamicObjectCollection issinglemapentry = isObject.getDynamicObjectCollection("issinglemapentry");
            MappedSourceItem sourceItem = null;

            for (DynamicObject srcDyn : issinglemapentry) {
                if (sourceItem == null) {
                    sourceItem = buildSourceMapped(srcDyn, scope);
                } else {
                    sourceItem.mergeSourceItem(buildSourceMapped(srcDyn, scope));
                }
            }
            int isPriority = 0;
            if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.EQUALS) {
                isPriority = ((sourceItem != null) && ALL.equals(sourceItem.getNumber())) ? ValueItemPriorityEnum.LOW.getValue() : ValueItemPriorityEnum.HIGH.getValue();
            } else if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.RANGE) {
                isPriority = ValueItemPriorityEnum.BETWEEN.getValue();
            } else if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.INCLUDE) {
                isPriority = ValueItemPriorityEnum.IN.getValue();
            } else if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.LIKE) {
                isPriority = ValueItemPriorityEnum.LIKE.getValue();
            }
            if (tempTargetMap.get(isPriority) == null) {
                // An empty source member fails the whole mapping as soon as a record of a rank not
                // yet filled is reached.
                if (StringUtils.isEmpty(srcMember)) {
                    return false;
                }
                if (sourceItem == null || ALL.equals(sourceItem.getNumber())
                        || FilterFactory.getFilter(sourceItem, _ctx).isMatched(sourceItem, srcMember, _ctx)) {
                    String targetMemNum = isObject.getString("targmembnumber");
                    if (IGNORE.equalsIgnoreCase(targetMemNum)) {
                        tempTargetMap.put(isPriority, IGNORE);
                        // IGNORE is stored like a member number; if it wins, the caller's isIgnore
                        // flag is set.
                        continue;
                    }
                    if (ALL.equals(targetMemNum)) {
                        IDNumberTreeNode m = MemberReader.findMemberByIgnorCaseNumber(_ctx.getModel().p2, targetDim, srcMember);
                        if (m != null) {
                            tempTargetMap.put(isPriority, m.getNumber());
                        } else {
                            // An empty string stands for a "*" mapping that found no model member;
                            // if it wins, targetMemberExist is set to false.
                            tempTargetMap.put(isPriority, "");
                        }
                    } else {
                        tempTargetMap.put(isPriority, targetMemNum);
                    }
                }
            }
        }
        if (tempTargetMap.size() > 0) {
            String targetNumber = tempTargetMap.entrySet().stream().max(Map.Entry.comparingByKey()).get().getValue();
            if ("".equals(targetNumber)) {
                flagMap.put("targetMemberExist", false);
            } else if (IGNORE.equals(targetNumber)) {
                flagMap.put("isIgnore", true);
            }
            valueItem.setProperty(targetDim, targetNumber);
            matchSingle = true;
        }
        return matchSingle;
    }

    /**
     * Builds a source item from one single map entry, with the record's scope passed in as the
     * item's scope.
     */
    private MappedSourceItem buildSourceMapped(DynamicObject srcEntry, int mainscope) {
        String membNum = srcEntry.getString("srcmemnumber");
        long membId = srcEntry.getLong("srcmembid");
        long dimId = srcEntry.getLong("srcdim");
        int seq = srcEntry.getInt("seq");
        return new MappedSourceItem(membId, membNum, _ctx.getMappedDimItemById(dimId), seq, mainscope, false, false);
    }

    /**
     * Each lookup uses the first entry of its record's source or target collection, so records
     * with several entries are keyed by their first one only.
     */
    private void initSrcInfo() {
        QFilter filter = new QFilter("scheme", "=", _ctx.getSchema().p1);
        DynamicObject[] baseents = BusinessDataServiceHelper.load("bcm_isbaseentlist", "id,number,name", new QFilter[]{filter});
        Map<Long, String> baseentMap = new HashMap<>(16);
        for (DynamicObject ent : baseents) {
            baseentMap.put(ent.getLong("id"), ent.getString("number"));
            srcNumNameMap.put(ent.getString("number"), ent.getString("name"));
        }

        DynamicObject[] dimMap = BusinessDataServiceHelper.load("bcm_isdimmap", "mappedtype,isdimmapsrcentry.srcdimension, isdimmaptargentry.tagdimension", new QFilter[]{filter});
        singleDimMap = new HashMap<>();
        for (DynamicObject dot : dimMap) {
            if (dot.getInt("mappedtype") == 1) {
                long targetId = dot.getDynamicObjectCollection("isdimmaptargentry").get(0).getLong("tagdimension_id");
                long srcId = dot.getDynamicObjectCollection("isdimmapsrcentry").get(0).getLong("srcdimension_id");
                singleDimMap.put(baseentMap.get(srcId), MemberReader.getDimensionNumById(targetId));
            }
        }

        filter = new QFilter("schemeid", "=", _ctx.getSchema().p1);
        DynamicObject[] allSingleMap = BusinessDataServiceHelper.load("bcm_issinglemap",
                "scope,dimmapid,targmembnumber,srcmembnumber,"
                        + "issinglemapentry.srcdim,issinglemapentry.srcmemnumber,issinglemapentry.srcmembid,issinglemapentry.seq"
                , new QFilter[]{filter});

        singleMap = new HashMap<>();
        for (DynamicObject e : allSingleMap) {
            Long srcDimId = e.getDynamicObjectCollection("issinglemapentry").get(0).getLong("srcdim");
            String srcDimNum = baseentMap.get(srcDimId);

            singleMap.computeIfAbsent(srcDimNum, k -> new DynamicObjectCollection());
            DynamicObjectCollection col = singleMap.get(srcDimNum);
            col.add(e);
        }
    }

    /**
     * Only source dimensions that IntegrationUtil.getAsstInSingle returns, compared ignoring case,
     * get a default: InternalCompany maps to "ICNone", any other target to its short number plus
     * "None", e.g. short number "C1" gives "C1None".
     */
    private void initTargetDimMemberMap() {
        // number:shortnumber
        QFilter filter = new QFilter("model", "=", _ctx.getModel().p1);
        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "id,number,shortnumber", new QFilter[]{filter});
        Map<String, String> number2Short = new HashMap<>();
        dims.forEach(e -> {
            String s = number2Short.put(e.getString("number"), e.getString("shortnumber"));
        });
        Set<String> asstNums = IntegrationUtil.getAsstInSingle(_ctx);
        singleDimMap.forEach((src, target) -> {
            if (asstNums.stream().anyMatch(p -> p.equalsIgnoreCase(src))
            ) {
                if (target.equals("InternalCompany")) {
                    targetDimMemberMap.put(target, "ICNone");
                } else {
                    targetDimMemberMap.put(target, number2Short.get(target) + "None");
                }
            }
        });
    }


    /**
     * Dimension items sharing a number pool their default members into one list.
     */
    private void initSrcDefaultMap() {
        srcDefaultMap = new HashMap<>();
        _ctx.getSourceDefaultValsMap().values().forEach(e -> {
            String key = e.getDimItem().getNumber();
            srcDefaultMap.computeIfAbsent(key, p -> new ArrayList<>());
            List<String> members = srcDefaultMap.get(key);
            e.getDefVals().forEach(p -> members.add(p.getNumber()));
        });
    }

    /**
     * Keys are appended to a list that is never cleared, in the order of the multi-dimension
     * source map.
     */
    private void initAllSourceKey() {
        for (Map.Entry<Long, MappedDimItem> aSource : _ctx.getMappedRelation().getMultiDimRelaionPair().getSourceDimMap().entrySet()) {
            allSourceKey.add(aSource.getValue().getMappedKey());
        }
    }


    /**
     * A row goes to accountHighPriority when one of its AccountView items, matched by dimension
     * number, has EQUALS scope and priority 999; every other row keeps its order in
     * notHighPriorityMappedRows.
     */
    private void initPriorityList() {
        List<MappedGroup> serviceMappedGroup = getServiceMappedGroup();
        if (null == serviceMappedGroup || serviceMappedGroup.size() == 0) {
            return;
        }
        serviceMappedGroup.forEach(g -> {
            g.forEach(row -> {
                boolean accountHigh = false;
                for (MappedSourceItem src : row.getSrcMapped().values()) {
                    if ("AccountView".equals(src.getMappedDim().getNumber())
                            && MapScopeEnum.EQUALS == MapScopeEnum.getEnumByindex(src.getScope())
                            && src.getPriority() == 999) {
                        accountHighPriority.put(src.getNumber(), row);
                        accountHigh = true;
                        break;
                    }
                }
                if (!accountHigh) {
                    notHighPriorityMappedRows.add(row);
                }
            });

        });
    }

}
