/*
 * Runs an integration scheme that writes into an extension data table. The constructor loads the
 * scheme's extension fields, its single-dimension mapping records, the model's dimensions and each
 * member's leaf flag. execute then loads source rows through XExtendDataProvider, matches each row
 * against the ordered mapped rows, and hands the results to XExtendOutPut. match first tests a row
 * against a mapped row's own source items, then resolves the source dimensions that row doesn't
 * cover through matchSingleMemMap, where the highest-priority matching record picks the target
 * member. Per-row state such as matched and break travels through the context's custom parameters,
 * and forcheck gathers target members that are missing or not leaves.
 */
package kd.fi.bcm.business.integrationnew.service;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.filter.FilterFactory;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedTargetItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.integrationnew.output.IOutput;
import kd.fi.bcm.business.integrationnew.output.XExtendOutPut;
import kd.fi.bcm.business.integrationnew.provider.IDataProvider;
import kd.fi.bcm.business.integrationnew.provider.standard2my.StdMdDataSet;
import kd.fi.bcm.business.integrationnew.provider.standard2my.XExtendDataProvider;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;
import kd.fi.bcm.common.enums.integration.MapScopeEnum;
import kd.fi.bcm.common.enums.integration.ValueItemPriorityEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;

public class XExtendIntegrationService extends AbstractIntegrateService {

    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, XExtendIntegrationService.class);

    /**
     * Extension field numbers of the scheme's extension model, filled in the constructor; match
     * copies these fields from every source row.
     */
    List<String> extendFields = new ArrayList<>();

    /**
     * Filled in the constructor; match uses it to rename a row field key to the source dimension's
     * number.
     */
    protected Map<String, String> mapkey;
    /**
     * dimmapid mapped to its bcm_issinglemap records, filled at construction and extended lazily
     * in match for ids not loaded yet.
     */
    protected Map<Long,List<DynamicObject>> singleMap ;

    /**
     * base 维度
     */
    protected List<String> dimNumber = new ArrayList<>(10);

    /**
     * 无需考虑维度映射的维度
     */
    protected Set<String> preNumber = new HashSet<>(10);

    /**
     * Context parameter key telling execute whether the current source row produced any value
     * item.
     */
    protected static final String MATCHED = "matched";

    /**
     * Wildcard member number: as a source it accepts any non-empty value, as a target it copies
     * the source value.
     */
    protected static final String ALL = "*";

    /**
     * Target member number that excludes the row from the result; match compares it
     * case-insensitively.
     */
    protected static final String IGNORE = "IGNORE";

    /**
     * Check results: the row key is a dimension number, the column is TARMEMBERNOTEXIST or
     * TARMEMBERNOTLEAF, and the value is the set of member numbers found.
     */
    protected Table<String, String, Set<String>> forcheck = HashBasedTable.create();

    protected static final String TARMEMBERNOTEXIST = "tarMemberNotExist";
    protected static final String TARMEMBERNOTLEAF = "tarMemberNotLeaf";

    protected static final String CHECKRESULT = "checkresult";

    /**
     * dimNumber+memberNumber+isLeaf
     */
    protected Map<String, Map<String,Boolean>> memberCollection;

    /**
     * 收集所有源维度的key,维度映射与singleMap用到
     */
    protected List<String> allSourceKey = new ArrayList<>();

    /**
     * 维度编码到小写编码
     */
    protected Map<String,String> lowerKeyMap;

    /**
     * 待匹配的映射行，源映射为空的行排在最后
     */
    protected List<MappedRow> notHighPriorityMappedRows = new ArrayList<>();

    protected static int srcAccountNotExist_priority = -2;
    /**
     * Fields read from bcm_issinglemap; the entry fields feed buildSourceMapped and targmembnumber
     * supplies the target member.
     */
    protected String selectField = "dseq,dimmapid,scope,targmembid,targmembnumber,targmembname,srcmembnumber,srcmembname,"+
            "issinglemapentry.seq,issinglemapentry.srcdim,issinglemapentry.srcmembid,issinglemapentry.srcmemnumber";
    /**
     * Non-system dimensions of the model, ordered by dseq, from which initDimNumber builds
     * dimNumber.
     */
    DynamicObjectCollection userdefinedDims;


    /**
     * The initialisation order matters: initDimNumber needs userdefinedDims, initLowerKeyMap reads
     * memberCollection, and initAllSourceKey relies on preNumber being filled first.
     */
    public XExtendIntegrationService(IIntegrateContext ctx) {
        super(ctx);
        // The scheme record whose id is the schema's p1 supplies the extension model id.
        DynamicObject extendsmodel = BusinessDataServiceHelper.loadSingleFromCache(ctx.getSchema().p1,
                "bcm_isscheme", "extendsmodel.id");
        long extendModelId = extendsmodel.getLong("extendsmodel.id");
        // Extension field rows are queried ordered by sequence, and their field numbers are
        // collected in the order of the returned values.
        BusinessDataServiceHelper
                .loadFromCache("bcm_extmodelfield",
                        "extfield.number",
                        new QFilter("extmodelid", "=", extendModelId).toArray(), "sequence")
                .values().forEach(f -> extendFields.add(f.getString("extfield.number")));
        // Makes the extension model id available through the context's custom parameters.
        ctx.putCustomParam("extendModelId", extendModelId);

        initPreNumber();
        mapkey = new HashMap<>(16);
        // Only relations of mapped type 1 are recorded, from the lower-cased target dimension
        // number to the source dimension number. For example, a target Account fed from a source
        // XAcct gives the entry account to XAcct, so match reads the row field XAcct instead of
        // account.
        ctx.getMappedRelation().getSingleMappedRelationPair().values().forEach(v ->
        {
            if (v.getMappedType() == 1){
                mapkey.put(v.getTargetDimItem().getDimItem().getNumber().toLowerCase(Locale.ENGLISH), v.getSourceDimItem().getDimItem().getNumber());
            }
        });

        initSingleMap();

        // 自定义维度
        this.userdefinedDims = QueryServiceHelper.query("bcm_dimension", "id,name,fieldmapped,membermodel,number,dseq",
                new QFBuilder().add("model", "=", _ctx.getModel().p1).add("issysdimension", "=", "0").toArray(), "dseq");

        // Must run after userdefinedDims is queried; initLowerKeyMap must run after
        // initMemberCollection.
        initDimNumber();
        initMemberCollection();
        initAllSourceKey();
        initLowerKeyMap();
    }

    private void initLowerKeyMap() {
        // Maps each dimension number that has a member map to its English-locale lower-case form,
        // e.g. Account to account; match uses it to turn a dimension number into a row field name.
        lowerKeyMap = new HashMap<>();
        memberCollection.keySet().forEach(dim -> {
            String s = lowerKeyMap.put(dim, dim.toLowerCase(Locale.ENGLISH));
        });
    }

    private void initPreNumber() {
        // 无需维度映射的预置维度
        preNumber.add(DimEntityNumEnum.ENTITY.getNumber());
        preNumber.add(DimEntityNumEnum.YEAR.getNumber());
        preNumber.add(DimEntityNumEnum.PERIOD.getNumber());
        preNumber.add(DimEntityNumEnum.CURRENCY.getNumber());
    }

    private void initDimNumber() {
        // The list is filled only once. User-defined numbers come first in dseq order, followed by
        // nine preset dimensions. In match, only single-mapping target dimensions found in this
        // list are evaluated.
        if (dimNumber.isEmpty()) {
            //获取用户自定义维度
            dimNumber = userdefinedDims.stream().map(d -> d.getString("number")).collect(Collectors.toList());
            //添加预制维度
            dimNumber.add(DimEntityNumEnum.INTERCOMPANY.getNumber());
            dimNumber.add(DimEntityNumEnum.CHANGETYPE.getNumber());
            dimNumber.add(DimEntityNumEnum.ACCOUNT.getNumber());
            dimNumber.add(DimEntityNumEnum.PROCESS.getNumber());
            dimNumber.add(DimEntityNumEnum.AUDITTRIAL.getNumber());
            dimNumber.add(DimEntityNumEnum.DATASORT.getNumber());
            dimNumber.add(DimEntityNumEnum.SCENARIO.getNumber());
            dimNumber.add(DimEntityNumEnum.MULTIGAAP.getNumber());
            dimNumber.add(DimEntityNumEnum.MYCOMPANY.getNumber());
        }
    }

    private void initAllSourceKey() {
        //科目、自定义维度以及 bcm_isbaseentlist中的所有源维度
        Map<Long, MappedDimItem> sourceDimMap = _ctx.getMappedRelation().getMultiDimRelaionPair().getSourceDimMap();
        Set<String> hasNumber = new HashSet<>(16);
        for (Map.Entry<Long, MappedDimItem> map : sourceDimMap.entrySet()) {
            hasNumber.add(map.getValue().getNumber());
        }
        Collection<DimMappedRelation.SingleDimRelationPair> values = _ctx.getMappedRelation().getSingleMappedRelationPair().values();
        QFilter schemeQf = new QFilter("scheme", "=", _ctx.getSchema().p1);
        for (DimMappedRelation.SingleDimRelationPair singleDimRelationPair : values) {
            String srcNumber = singleDimRelationPair.getSourceDimItem().getDimItem().getNumber();
            // A type-1 single relation whose source dimension is neither already known nor a
            // preset dimension is looked up in bcm_isbaseentlist for this scheme. Each record
            // found becomes a source dimension item keyed by its id and carrying its entitynumber.
            if (singleDimRelationPair.getMappedType() == 1 && !hasNumber.contains(srcNumber) && !preNumber.contains(srcNumber)) {
                QFilter numberQf = new QFilter("number", "=", srcNumber);
                Map<Object, DynamicObject>  baseMap = BusinessDataServiceHelper.loadFromCache("bcm_isbaseentlist", new QFilter[]{schemeQf, numberQf});
                for (Map.Entry<Object, DynamicObject> map : baseMap.entrySet()) {
                    Long baseId = (Long) map.getKey();
                    DynamicObject baseDy = map.getValue();
                    MappedDimItem mdi = new MappedDimItem(baseId, srcNumber, srcNumber, baseDy.getString("entitynumber"));
                    // Entries are put into the map returned by getSourceDimMap, so the loop below
                    // includes them in allSourceKey.
                    sourceDimMap.put(baseId, mdi);
                }
            }
        }
        // allSourceKey gets the mapped key of every source dimension in the map; match takes its
        // symmetric difference with a mapped row's keys.
        for (Map.Entry<Long, MappedDimItem> aSource : sourceDimMap.entrySet()) {
            allSourceKey.add(aSource.getValue().getMappedKey());
        }
    }

    private void initMemberCollection() {
        memberCollection = new HashMap<>(16);
        // Builds a map from dimension number to a map of member number and isLeaf, covering every
        // dimension of the model and reading nodes with the model's p2. When a member number
        // repeats, the flag of the last node read is kept.
        List<String> dimNumbs = DimensionServiceHelper.getDimensionNumListByModel(_ctx.getModel().p1);
        dimNumbs.forEach(number -> {
            Map<String,Boolean> members = new HashMap<>(16);
            MemberReader.getAllNodeByDimNum(number,_ctx.getModel().p2).forEach(node -> {
                Boolean b = members.put(node.getNumber(),node.isLeaf());
            });
            memberCollection.put(number,members);
        });
    }

    private void initSingleMap(){
        // Every single mapping record of the scheme is loaded once, ordered by entry seq, and
        // grouped by dimmapid with load order kept. The order matters because matchSingleMemMap
        // keeps the first matching record for each priority.
        singleMap = new HashMap<>(16);
        QFilter filter = new QFilter("schemeid", "=",_ctx.getSchema().p1);
        DynamicObject[] col = BusinessDataServiceHelper.load("bcm_issinglemap", selectField, new QFilter[]{filter}, "issinglemapentry.seq");
        for (DynamicObject dot : col) {
            Long id = dot.getLong("dimmapid");
            singleMap.computeIfAbsent(id,k -> new ArrayList<>(10));
            List<DynamicObject> objs = singleMap.get(id);
            objs.add(dot);
        }
    }

    @Override
    public void execute() {
        // Each phase is timed: appendSpendTimeMessage appends the time since the previous phase,
        // and the joined text is stored under spendTimeMessage at the end.
        log.startWatch();
        StringBuilder spendTimeMessage = new StringBuilder();
        StopWatch sw = new StopWatch();
        sw.start();

        // Must run before matching: it builds notHighPriorityMappedRows, which the loop below
        // iterates.
        beforeExecute();

        log.info(String.format(ResManager.loadKDString("集成方案[%s]预处理耗时", "MiddleLibIntegrationService_0", "fi-bcm-business", new Object[0]), _ctx.getSchema().p2));
        appendSpendTimeMessage(sw, spendTimeMessage, ResManager.loadKDString("预处理耗时:", "MiddleLibIntegrationService_10", "fi-bcm-business", new Object[0]));
        // 主数据
        IDataSet<IRow> ds = _provider.loadData();

        // The size is read through a cast, so the provider has to return a StdMdDataSet.
        log.info(String.format(ResManager.loadKDString("集成方案[%s]查询数据耗时,源数据条数为%s", "MiddleLibIntegrationService_1", "fi-bcm-business", new Object[0]), _ctx.getSchema().p2, ((StdMdDataSet) ds).getSize()));
        appendSpendTimeMessage(sw, spendTimeMessage, ResManager.loadKDString("查询数据耗时:", "MiddleLibIntegrationService_11", "fi-bcm-business", new Object[0]));


        // 根据规则筛选过滤并缓存
        ds.forEach(row -> {
            // MATCHED is reset for each source row; match sets it to true only when it adds a
            // value item.
            _ctx.putCustomParam(MATCHED, false);
            for (MappedRow mrow : this.notHighPriorityMappedRows) {
                match(row, mrow);
                // A non-null break parameter set during matching stops trying further mapped rows
                // for this source row. It is cleared so the next row starts fresh. Without it, one
                // source row can be added to several mapped rows.
                if (_ctx.getCustomParam("break") != null) {
                    _ctx.putCustomParam("break", null);
                    break;
                }
            }
            // A row that was only ignored, or that was missing a target member, is also counted as
            // not matched, because match leaves MATCHED false in both cases.
            if (!(boolean) _ctx.getCustomParam(MATCHED)) {
                countNotMatchNum();
            }
        });
        log.info(String.format(ResManager.loadKDString("集成方案[%s]匹配过程耗时", "MiddleLibIntegrationService_2", "fi-bcm-business", new Object[0]), _ctx.getSchema().p2));
        appendSpendTimeMessage(sw, spendTimeMessage, ResManager.loadKDString("匹配过程耗时:", "MiddleLibIntegrationService_12", "fi-bcm-business", new Object[0]));

        // 批量保存
        _output.output();

        log.info(String.format(ResManager.loadKDString("集成方案[%s]输出到拓展数据表耗时", "MiddleLibIntegrationService_4", "fi-bcm-business", new Object[0]), _ctx.getSchema().p2));
        appendSpendTimeMessage(sw, spendTimeMessage, ResManager.loadKDString("输出到拓展数据表耗时:", "MiddleLibIntegrationService_13", "fi-bcm-business", new Object[0]));

        afterExecute();

        sw.stop();
        _ctx.putCustomParam("spendTimeMessage", spendTimeMessage.toString());
    }

    private void appendSpendTimeMessage(StopWatch sw, StringBuilder sb, String message) {
        // Split, record, then reset and restart, so each message holds only its own phase's time.
        // For example, a two-second query phase appends the query label, the split text for about
        // two seconds, and a semicolon.
        sw.split();
        sb.append(message).append(sw.toSplitString()).append(';');
        sw.reset();
        sw.start();
    }


    private void countNotMatchNum() {
        // The counter is created as 1 when the parameter is absent and incremented otherwise, e.g.
        // absent to 1, then 1 to 2.
        _ctx.putCustomParam("check_countNotMatchNum", _ctx.getCustomParam("check_countNotMatchNum") == null ? 1 : ((int) _ctx.getCustomParam("check_countNotMatchNum")) + 1);
    }

    @Override
    public void match(IRow r, MappedRow mappedRow) {
        ValueItem valueItem = new ValueItem();
        Map<String,Boolean> flagMap = new HashMap<>(3);
        flagMap.put("isIgnore",false);
        flagMap.put("targetMemberExist",true);

        for (MappedSourceItem src : mappedRow.getSrcMapped().values()) {
            // 根据源维度获取到目标维度
            String upperKey = _ctx.getMappedRelation().getSingeDimRelationByDimId(src.getMappedDim().getId()).getTargetDimItem().getDimItem().getNumber();

            // The row field name is the lower-cased target number, swapped for the source
            // dimension number when mapkey holds a type-1 relation for it.
            String key = lowerKeyMap.get(upperKey);
            if (this.mapkey.containsKey(key)) {
                key = mapkey.get(key);
            }
            String v = (String) r.get(key);

            // An empty or absent field value means this mapped row cannot match.
            if (StringUtils.isEmpty(v)) {
                return;
            }

            // A source member of * accepts any non-empty value; otherwise the filter that
            // FilterFactory picks for this source item decides.
            if (!ALL.equals(src.getNumber())) {
                if (!FilterFactory.getFilter(src, _ctx).isMatched(src, v, _ctx)) {
                    return;
                }
            }

            // 根据目标维度获取到目标成员，进行赋值
            String targetMemNum = mappedRow.getTargMapped().get(upperKey).getNumber();

            // An IGNORE target still lets the remaining checks run, but the row is not added at
            // the end.
            if (IGNORE.equalsIgnoreCase(targetMemNum)) {
                // 忽略
                flagMap.put("isIgnore",true);
            } else if (ALL.equals(targetMemNum)) {
                // 直接使用源维度成员的编码
                IDNumberTreeNode m = MemberReader.findMemberByIgnorCaseNumber(_ctx.getModel().p2, upperKey, v);
                if (m != null) {
                    collectNotLeafMember(upperKey, m.getNumber());
                } else {
                    //收集目标成员不存在
                    flagMap.put("targetMemberExist",false);
                    collectNotExistMember(upperKey, v);
                }
                valueItem.setProperty(upperKey, m == null ? v : m.getNumber());
            } else {
                // A fixed target member is only checked here for being a non-leaf.
                collectNotLeafMember(upperKey, targetMemNum);
            }

        }
        //单家集团映射规则
        //过滤出来但没映射到源维度的单家集团
        int allSourceSize = _ctx.getMappedRelation().getMultiDimRelaionPair().getSourceDimMap().size();
        if (allSourceSize > mappedRow.getSrcMapped().size()) {
            List<String> mappedRowKey = new ArrayList<>(10);
            for (MappedSourceItem src : mappedRow.getSrcMapped().values()) {
                mappedRowKey.add(src.getMappedDim().getMappedKey());
            }
            Collection<?> c = CollectionUtils.disjunction(allSourceKey, mappedRowKey);
            for (Object key : c) {
                // Finds single relations whose source dimension has this key; each of their target
                // dimensions listed in dimNumber must resolve through its single mapping records.
                for (Map.Entry<MappedDimItem, Map<MappedDimItem, DimMappedRelation.SingleDimRelationPair>> rowKey : _ctx.getMappedRelation().getSingleMappedRelationPair().rowMap().entrySet()) {
                    if (key.equals(rowKey.getKey().getMappedKey())) {
                        for (Map.Entry<MappedDimItem, DimMappedRelation.SingleDimRelationPair> dim : rowKey.getValue().entrySet()) {
                            if (dimNumber.contains(dim.getKey().getMappedKey())) {
                                String dimKey = lowerKeyMap.get(dim.getKey().getMappedKey());
                                if (null != mapkey.get(dimKey)) {
                                    //若存在映射取原字段
                                    dimKey = mapkey.get(dimKey);
                                }
                                // A null field value for such a dimension makes the whole mapped
                                // row fail.
                                if (null != r.get(dimKey)) {
                                    List<DynamicObject> issinglemap = singleMap.get(dim.getValue().getDimMappedId());
                                    // Records missing from singleMap are loaded for this dimmapid
                                    // and cached, so each id is queried at most once.
                                    if (null == issinglemap ){
                                        QFilter qf1 = new QFilter("schemeid", "=",_ctx.getSchema().p1).and(new QFilter("dimmapid", "in", dim.getValue().getDimMappedId()));
                                        DynamicObject[] temp = BusinessDataServiceHelper.load("bcm_issinglemap", selectField, new QFilter[]{qf1}, "issinglemapentry.seq");
                                        issinglemap = new ArrayList<>(temp.length);
                                        Collections.addAll(issinglemap, temp);
                                        singleMap.put(dim.getValue().getDimMappedId(),issinglemap);
                                    }
                                    //单家集团映射规则
                                    if (!matchSingleMemMap(dimKey,issinglemap, r, valueItem, dim, flagMap)) return;
                                } else {
                                    return;
                                }
                            }

                        }
                    }
                }
            }
        }
        // Only rows that are neither ignored nor missing a target member are recorded; the
        // ValueList is created the first time each mapped row needs it.
        if (!flagMap.get("isIgnore") && flagMap.get("targetMemberExist")){
            _ctx.putCustomParam(MATCHED, true);

            // 根据row找到对应的ValueList，如果不存在，直接新建
            ValueList vl = _ctx.getResult().computeIfAbsent(mappedRow, k -> new ValueList());

            //扩展字段赋值
            for (String fieldNumber : extendFields) {
                valueItem.setProperty(fieldNumber, r.get(fieldNumber));
            }

            vl.addValue(valueItem);
        }
    }

    /**
     * Records target members that exist in the dimension but are not leaves, and skips unknown
     * members whose flag is null. upperKey must be a dimension number held in memberCollection.
     * Sets are created on first use and kept across all rows, so repeated members collapse into
     * one entry.
     */
    protected void collectNotLeafMember(String upperKey, String memberNumber) {
        Boolean isleaf = memberCollection.get(upperKey).get(memberNumber);
        if (isleaf != null && !isleaf) {
            Set<String> set = forcheck.get(upperKey, TARMEMBERNOTLEAF) == null ? new HashSet<>(16) : forcheck.get(upperKey, TARMEMBERNOTLEAF);
            set.add(memberNumber);
            forcheck.put(upperKey, TARMEMBERNOTLEAF, set);
        }
    }

    /**
     * Records, per dimension, the source values for which no target member was found.
     */
    protected void collectNotExistMember(String upperKey, String v) {
        Set<String> set = forcheck.get(upperKey, TARMEMBERNOTEXIST) == null ? new HashSet<>(16) : forcheck.get(upperKey, TARMEMBERNOTEXIST);
        set.add(v);
        forcheck.put(upperKey, TARMEMBERNOTEXIST, set);
    }

    /**
     * Chooses the target member for one dimension from its single mapping records, writes it onto
     * valueItem and returns true. It returns false when the field value is empty or no record
     * matches.
     */
    protected boolean matchSingleMemMap(String dimKey, List<DynamicObject> issinglemap,
                                        IRow r, ValueItem valueItem,
                                        Map.Entry<MappedDimItem, DimMappedRelation.SingleDimRelationPair> dim,
                                        Map<String, Boolean> flagMap) {
        boolean matchSingle = false;
        Map<Integer, String> tempTargetMap = new HashMap<>(16);
        String v = (String) r.get(dimKey);
        for (DynamicObject isObject : issinglemap) {
            int scope = isObject.getInt("scope");
            MappedSourceItem sourceItem = null;
            // The entry lines of one record are merged into a single source item. A record without
            // entry lines leaves sourceItem null and then accepts any non-empty value.
            for (DynamicObject srcDyn : isObject.getDynamicObjectCollection("issinglemapentry")) {
                if (sourceItem == null) {
                    sourceItem = this.buildSourceMapped(srcDyn, scope);
                } else {
                    sourceItem.mergeSourceItem(this.buildSourceMapped(srcDyn, scope));
                }
            }
            // 根据不同的范围类型设定优先级
            int isPriority = 0;
            // A scope other than the four handled here keeps priority 0.
            if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.EQUALS) {
                // 定值类型需要进一步判断是来自于源的*还是来自确确实实的定值
                isPriority = (sourceItem != null && ALL.equals(sourceItem.getNumber()))
                        ? ValueItemPriorityEnum.LOW.getValue()
                        : ValueItemPriorityEnum.HIGH.getValue();
            } else if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.RANGE) {
                isPriority = ValueItemPriorityEnum.BETWEEN.getValue();
            } else if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.INCLUDE) {
                isPriority = ValueItemPriorityEnum.IN.getValue();
            } else if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.LIKE) {
                isPriority = ValueItemPriorityEnum.LIKE.getValue();
            }
            // Only the first matching record for each priority is kept, in list order; later
            // records with that priority are not checked.
            if (tempTargetMap.get(isPriority) == null) {
                // Because tempTargetMap starts empty, the first record always reaches this test,
                // so an empty value makes the method return false.
                if (StringUtils.isEmpty(v)) {
                    return false;
                }

                if (sourceItem != null) {
                    if (!ALL.equals(sourceItem.getNumber())) {
                        if (!FilterFactory.getFilter(sourceItem, _ctx).isMatched(sourceItem, v, _ctx)) {
                            continue;
                        }
                    }
                }


                // 根据目标维度获取到目标成员，进行赋值
                String targetMemNum = isObject.getString("targmembnumber");

                if (IGNORE.equalsIgnoreCase(targetMemNum)) {
                    // 忽略
                    tempTargetMap.put(isPriority, IGNORE);
                } else if (ALL.equals(targetMemNum)) {
                    // 直接使用源维度成员的编码
                    IDNumberTreeNode m = MemberReader.findMemberByIgnorCaseNumber(_ctx.getModel().p2, dim.getKey().getNumber(), v);
                    if (m != null) {
                        tempTargetMap.put(isPriority, m.getNumber());
                    } else {
                        //成员不存在时存为空字符串
                        tempTargetMap.put(isPriority, "");
                    }
                } else {
                    //直接将目标维度存入temp
                    tempTargetMap.put(isPriority, targetMemNum);
                }
            }
        }
        if (tempTargetMap.size() > 0) {
            //tempTargetMap根据key排序取value
            String targetNumber = tempTargetMap.entrySet().stream().max(Map.Entry.comparingByKey()).get().getValue();
            // An empty result means the * lookup failed, so the row is marked as missing a target
            // member and the source value is recorded.
            if ("".equals(targetNumber)) {
                flagMap.put("targetMemberExist", false);
                collectNotExistMember(dim.getKey().getNumber(), v);
            } else if (IGNORE.equals(targetNumber)) {
                flagMap.put("isIgnore", true);
            }
            // The chosen number, including IGNORE or an empty string, is written to the value item
            // under the dimension number.
            valueItem.setProperty(dim.getKey().getNumber(), targetNumber);
            collectNotLeafMember(dim.getKey().getNumber(), targetNumber);
            matchSingle = true;
        }
        return matchSingle;
    }

    @Override
    protected void afterExecute() {
    }

    /**
     * Turns one single-mapping entry line into a source item, resolving its source dimension
     * through the context and carrying the parent record's scope.
     */
    private MappedSourceItem buildSourceMapped(DynamicObject srcEntry, int mainscope) {
        String membNum = srcEntry.getString("srcmemnumber");
        long membId = srcEntry.getLong("srcmembid");
        long dimId = srcEntry.getLong("srcdim");
        int seq = srcEntry.getInt("seq");
        return new MappedSourceItem(membId, membNum, this._ctx.getMappedDimItemById(dimId), seq, mainscope, false, false);

    }

    @Override
    public List<MappedGroup> getServiceMappedGroup() {
        List<MappedGroup> combineMappedGroup = this._ctx.getCombineMappedGroup();
        //如果没有数据也给它数据
        if (combineMappedGroup.size() == 0) {
            // The placeholder row has no source items, so beforeExecute puts it last and match
            // resolves it only through single mapping rules.
            MappedGroup mg = new MappedGroup();
            combineMappedGroup.add(mg);
            MappedRow mr = new MappedRow(false, false);
            mg.addMappedRow(mr);
        }

        Table<MappedDimItem, MappedDimItem, DimMappedRelation.SingleDimRelationPair> singleMappedRelationPair = this._ctx.getMappedRelation().getSingleMappedRelationPair();
        Collection<DimMappedRelation.SingleDimRelationPair> values = singleMappedRelationPair.values();
        for (DimMappedRelation.SingleDimRelationPair singleDimRelationPair : values) {
            String dimTempNumber = singleDimRelationPair.getTargetDimItem().getDimItem().getNumber();
            // The mapped type is compared with the numeric form of the SINGLE code.
            if (Integer.parseInt(DimMappTypeEnum.SINGLE.getCode()) == singleDimRelationPair.getMappedType() && !this.preNumber.contains(dimTempNumber)) {
                //结果行缺少该目标维度时补充*目标成员
                for (MappedGroup mg : combineMappedGroup) {
                    for (MappedRow mappedRow : mg) {
                        // A * target makes match copy the source value for this dimension. The
                        // dimension id comes from the model's p1, and its member form comes from
                        // its bcm_dimension record.
                        if (mappedRow.getTargMapped().get(dimTempNumber) == null) {
                            long dimensionId = MemberReader.getDimensionIdByNum(_ctx.getModel().p1, dimTempNumber);
                            DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache(dimensionId, "bcm_dimension");
                            String memberform = dimension.getString("memberform");
                            MappedDimItem mdi = new MappedDimItem(dimensionId, dimTempNumber, dimTempNumber, memberform);
                            MappedTargetItem mti = new MappedTargetItem(0L, ALL, mdi);
                            mappedRow.addMappedTargetItem(mti);
                        }
                    }
                }
            }
        }
        return combineMappedGroup;
    }

    @Override
    protected IDataProvider<IDataSet<IRow>> getDataProvider() {
        return new XExtendDataProvider(_ctx);
    }

    @Override
    protected IOutput getOutput() {
        return new XExtendOutPut(_ctx);
    }

    @Override
    protected void beforeExecute() {
        // Runs the parent setup first, then fails with a business exception when there are no
        // groups.
        super.beforeExecute();
        // 源映射为空的行排在最后
        List<MappedGroup> serviceMappedGroup = this.getServiceMappedGroup();
        if (null == serviceMappedGroup || serviceMappedGroup.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("组合映射为空", "MiddleLibIntegrationService_15", "fi-bcm-business", new Object[0]));
        }

        // Rows with source items go first in their original order; rows without any follow.
        List<MappedRow> srcIsEmpty = new ArrayList<>();
        serviceMappedGroup.forEach(g -> g.forEach(row -> {
            if (row.getSrcMapped().size() == 0) {
                srcIsEmpty.add(row);
            } else {
                this.notHighPriorityMappedRows.add(row);
            }
        }));
        // Rows without source conditions are tried last, so when a break is set, rows with
        // explicit source conditions get the first chance.
        this.notHighPriorityMappedRows.addAll(srcIsEmpty);
    }
}
