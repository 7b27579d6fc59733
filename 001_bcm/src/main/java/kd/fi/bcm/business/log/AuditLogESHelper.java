/*
 * Searches operate audit logs kept in Elasticsearch in two stages and turns the hits into pageable
 * AuditLogBill records. A summary index is searched first by operate time, user and transaction
 * type (through the formId field), and its event ids then limit a second search of the data index,
 * which also filters on dimension member numbers and applies paging. Member numbers in the data
 * hits are resolved against the model's member trees, and user ids from the summary hits against
 * bos_user. A static initializer fills the shared lookup maps and request options that every
 * search reads. AuditLogQueryParam, built by its nested Builder, carries all filter values into
 * the query builders.
 */
package kd.fi.bcm.business.log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Page;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.auditlog.AuditLogBill;
import kd.fi.bcm.common.auditlog.AuditLogESIndexStrategy;
import kd.fi.bcm.common.auditlog.ESClient;
import kd.fi.bcm.common.auditlog.ESDateUtils;
import kd.fi.bcm.common.auditlog.LogESHelper;
import kd.fi.bcm.common.auditlog.LogTransactionType;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.fel.common.ArrayUtils;

import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.HttpAsyncResponseConsumerFactory;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

/**
 * description: the static helper for querying the operate audit logs stored in the ES database
 **/
public class AuditLogESHelper {

    private static final Log LOG = LogFactory.getLog(AuditLogESHelper.class);
    public static final String FIELD_FORMID = "formId";

    /**
     * Field names in the data index documents; the dimension names also serve as keys of
     * dataMappingDimensionToMainEntityType and as the terms-query field names in
     * buildAuditDataSearch.
     */
    public static final String EVENT_ID = "eventId";
    public static final String ENTITY = "Entity";
    public static final String ACCOUNT = "Account";
    public static final String YEAR = "Year";
    public static final String PERIOD = "Period";
    public static final String SCENARIO = "Scenario";
    public static final String PROCESS = "Process";
    public static final String CURRENCY = "Currency";
    public static final String AUDITTRIAL = "AuditTrail";
    public static final String CHANGETYPE = "ChangeType";
    public static final String INTERNALCOMPANY = "InternalCompany";
    public static final String MULTIGAAP = "MultiGAAP";
    public static final String MYCOMPANY = "MyCompany";
    public static final String DATASORT = "DataSort";

    //the date timestamp field recorded by the auditlog
    private static final String DATA_INDEX_DATE_FIELD = "created";
    /**
     * Used both as the member field read from loaded DynamicObjects and as the query field name
     * for member and dimension lookups.
     */
    private static final String NUMBER = "number";

    private static final String NAME = "name";

    /**
     * Currency codes that switch buildAuditDataSearch into per-process translation through
     * buildCurrencyConditionGroup instead of a plain currency terms filter.
     */
    private static final Set<String> SPECIAL_CURRENCY = new HashSet<>(Arrays.asList("EC", "DC", "PC"));

    /**
     * callers should not modify the returned <code>SPECIAL_CURRENCY</code>
     */
    public static Set<String> getSpecialCurrency() {
        // Returns the shared mutable set itself, so adding to it would change which currencies
        // buildAuditDataSearch and buildCurrencyConditionGroup treat as special.
        return SPECIAL_CURRENCY;
    }

    /**
     * Maps the ERpt, EIRpt and ERAdj process numbers to Rpt, IRpt and RAdj; mapSpecialProcess
     * leaves numbers not in this map unchanged.
     */
    protected final static Map<String, String> PROCESS_NUMBER_CONVERT_MAP = new HashMap<>(3);
    /**
     * Built once in the static block and passed to every search made through doQuery.
     */
    protected static RequestOptions DEFAULT_REQUEST_OPTIONS = null;
    /**
     * Transaction types keyed by their key; buildAuditSummarySearch looks up the requested
     * transaction tag here.
     */
    private static Map<String, LogTransactionType> transactionLogTypes;
    /**
     * Maps a formId (or a type key when that type lists no meta entities) to the type's display
     * name; convertAuditLogToBill reads it through the summary doc's formId.
     */
    private static Map<String, String> metaEntityTransactionTypeMap;
    /**
     * Fixed system dimension name to member-tree entity; any dimension name missing here is
     * handled by mapMemberNumberToID as a user-defined dimension.
     */
    private static Map<String, String> dataMappingDimensionToMainEntityType;

    static {
        // A query for ERpt is turned into a query for Rpt, and so on; this is applied to process
        // filters before they reach Elasticsearch.
        PROCESS_NUMBER_CONVERT_MAP.put("ERpt", "Rpt");
        PROCESS_NUMBER_CONVERT_MAP.put("EIRpt", "IRpt");
        PROCESS_NUMBER_CONVERT_MAP.put("ERAdj", "RAdj");

        //declares the request option
        RequestOptions.Builder builder = RequestOptions.DEFAULT.toBuilder();
        // 1024 * 1024 * 1024 bytes is a 1 GiB limit on how much of a response body the client may
        // buffer in heap, so large result pages can be read in one response.
        builder.setHttpAsyncResponseConsumerFactory(
                new org.elasticsearch.client.HttpAsyncResponseConsumerFactory.HeapBufferedResponseConsumerFactory(1024 * 1024 * 1024));
        DEFAULT_REQUEST_OPTIONS = builder.build();

        //Deserialize all metadata for transaction log types,for decide the transaciton type according to the formId of the audit data index
        transactionLogTypes = null;
        metaEntityTransactionTypeMap = new HashMap<>(16);
        // The configuration JSON is parsed once per class load; a parse failure or error here
        // leaves the class unusable, because static initializers that throw make every later use
        // fail.
        String json = LogESHelper.getTransactionLogTypeConfigurationJson();

        List<LogTransactionType> typeList = JacksonUtils.fromJson(json,
                new TypeReference<List<LogTransactionType>>() {
                }
        );
        // Collectors.toMap throws IllegalStateException if two types share the same key, which
        // would abort class loading.
        transactionLogTypes = typeList.stream().collect(Collectors.toMap(x -> x.getKey(), x -> x));
        // A type with meta entities maps each listed formId to its show name; a type without them
        // maps its own key instead. When two types list the same formId, the later put in HashMap
        // iteration order wins.
        transactionLogTypes.values().forEach(x -> {
            if (!CollectionUtils.isEmpty(x.getMetaEntities())) {
                x.getMetaEntities().forEach(t -> String.valueOf(metaEntityTransactionTypeMap.put(t, x.getShowName())));
            } else if (StringUtils.isNotEmpty(x.getKey())) {
                metaEntityTransactionTypeMap.put(x.getKey(), x.getShowName());
            }
        });

        //the map for the system specified dimension to the member entity type for the data audit log query result
        dataMappingDimensionToMainEntityType = new HashMap<>(10);
        dataMappingDimensionToMainEntityType.put(ENTITY, "bcm_entitymembertree");
        dataMappingDimensionToMainEntityType.put(ACCOUNT, "bcm_accountmembertree");
        dataMappingDimensionToMainEntityType.put(SCENARIO, "bcm_scenemembertree");
        dataMappingDimensionToMainEntityType.put(YEAR, "bcm_fymembertree");
        dataMappingDimensionToMainEntityType.put(PERIOD, "bcm_periodmembertree");
        dataMappingDimensionToMainEntityType.put(PROCESS, "bcm_processmembertree");
        dataMappingDimensionToMainEntityType.put(CURRENCY, "bcm_currencymembertree");
        dataMappingDimensionToMainEntityType.put(AUDITTRIAL, "bcm_audittrialmembertree");
        dataMappingDimensionToMainEntityType.put(CHANGETYPE, "bcm_changetypemembertree");
        dataMappingDimensionToMainEntityType.put(INTERNALCOMPANY, "bcm_icmembertree");
        dataMappingDimensionToMainEntityType.put(MYCOMPANY, "bcm_mycompanymembertree");
        dataMappingDimensionToMainEntityType.put(DATASORT, "bcm_datasortmembertree");
        dataMappingDimensionToMainEntityType.put(MULTIGAAP, "bcm_rulemembertree");
    }


    /**
     * 根据相应条件从ES中查询审计日志
     */
    public static Page<AuditLogBill> search(long modelId, AuditLogQueryParam queryParam, Integer page, Integer pageSize) {
        // Page and pageSize are also used to compute the data search offset, so neither may be
        // null.
        if (queryParam == null) {
            throw new IllegalArgumentException("param 'queryParam' is null");
        }

        if (page == null) {
            throw new IllegalArgumentException("param 'page' is null");
        }

        if (pageSize == null) {
            throw new IllegalArgumentException("param 'pageSize' is null");
        }

        // The model number is the cube id from which both index names are derived.
        DynamicObject modelDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_model", "id,number", new QFilter("id", "=", modelId).toArray());
        String modelCubeId = modelDy.getString("number");

        long summarySearchTick = System.currentTimeMillis();
        // The summary search only needs event ids, so it gets a short 3-second timeout; the data
        // search below gets 10 seconds.
        SearchSourceBuilder summarySearchBuilder = buildAuditSummarySearch(queryParam, pageSize);
        summarySearchBuilder.timeout(TimeValue.timeValueSeconds(3));

        // The index name comes from the model number, the index type and the query time range, as
        // decided by AuditLogESIndexStrategy.
        SearchHits summaryHits = doQuery(
                AuditLogESIndexStrategy.decideSearchIndexName(modelCubeId, AuditLogESIndexStrategy.AuditLogIndexType.summary,
                        queryParam.getStartTime(), queryParam.getEndTime()),
                summarySearchBuilder);
        LOG.info("audit_log_search_summary cost time: " + (System.currentTimeMillis() - summarySearchTick));

        // No matching summary means no event to look up, so the data index is not queried and an
        // empty page with total 0 is returned.
        if (summaryHits.getTotalHits() == 0) {
            return new Page<>(page, pageSize, 0);
        }
        List<Map<String, Object>> summaryDocs = convertHits(summaryHits.getHits());

        //collect all the filter event id
        Map<String, Map<String, Object>> eventIdSummaryDocDict = new LinkedHashMap<>(1000);
        // Caps the number of event ids passed to the terms filter at 100000 regardless of how many
        // summary docs came back.
        int maxCount = 100000;
        for (Map<String, Object> x : summaryDocs.subList(0, Math.min(summaryDocs.size(), maxCount))) {
            eventIdSummaryDocDict.put((String) x.get(EVENT_ID), x);
        }
        LOG.info("audit_log_search_summary all event ids: {}", String.join(",", eventIdSummaryDocDict.keySet()));

        //search the audit data by the event ids fetched from the summary log index
        long dataSearchTick = System.currentTimeMillis();
        // The event ids collected above become a terms filter, so only data documents belonging to
        // those summary events are returned.
        SearchSourceBuilder dataSearchBuilder = buildAuditDataSearch(eventIdSummaryDocDict.keySet(), queryParam);
        // Paging is applied only here: for page 3 and pageSize 20 the data search starts at offset
        // (3 - 1) * 20 = 40 and returns up to 20 hits, while the summary search always takes its
        // first pageSize hits.
        dataSearchBuilder.from((page - 1) * pageSize);
        dataSearchBuilder.size(pageSize);
        dataSearchBuilder.timeout(TimeValue.timeValueSeconds(10));

        SearchHits dataHits = doQuery(
                AuditLogESIndexStrategy.decideSearchIndexName(modelCubeId, AuditLogESIndexStrategy.AuditLogIndexType.data,
                        queryParam.getStartTime(), queryParam.getEndTime()),
                dataSearchBuilder);
        LOG.info("audit_log_search_summary cost time: " + (System.currentTimeMillis() - dataSearchTick));

        // Summary hits can exist while no data document passes the dimension filters; that also
        // yields an empty page.
        if (dataHits.getTotalHits() == 0) {
            return new Page<>(page, pageSize, 0);
        }

        long s = System.currentTimeMillis();
        // The id from the loaded model row is passed on, not the modelId argument, so member
        // lookups use the same model that named the indices.
        List<AuditLogBill> billList = convertAuditLogToBill(modelDy.getLong("id"), dataHits.getHits(), eventIdSummaryDocDict);
        LOG.info("audit_log_search_convert cost time:" + (System.currentTimeMillis() - s));

        // The page total is the data search's hit count, not the summary count.
        Page<AuditLogBill> pageResult = new Page<>(page, pageSize, dataHits.getTotalHits());
        pageResult.setRecords(billList);
        return pageResult;
    }

    //list the custom dimension numbers for the specified model order by display sequence
    private static List<String> listCustomDimensionNumbers(long modelId) {
        // Only non-system dimensions of the model are returned, ordered by dseq, and
        // convertAuditLogToBill maps the first six of them to the C1 to C6 slots in that order.
        DynamicObjectCollection customDimensions = QueryServiceHelper.query("bcm_dimension",
                NUMBER,
                new QFilter[]{new QFilter("model", "=", modelId),
                        new QFilter("issysdimension", "=", "0")},
                "dseq asc");

        return customDimensions.stream().map(x -> x.getString(NUMBER)).collect(Collectors.toList());
    }

    /**
     * Runs one search on the named index and returns its hits; an IOException is logged with the
     * index and query and rethrown as KDBizException with the ES client error code.
     */
    private static SearchHits doQuery(String indexName, SearchSourceBuilder sourceBuilder) {
        try {
            SearchRequest request = new SearchRequest(indexName);
            request.source(sourceBuilder);

            //申明忽略索引不存在错误,忽略查询包含*，但是*结果是关闭的索引
            request.indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN);
            SearchResponse search = ESClient.getESClient().search(request, DEFAULT_REQUEST_OPTIONS);
            return search.getHits();
        } catch (IOException e) {
            LOG.error(String.format("failed to execute ES query, index: %s, queryBuilder: %s", indexName, sourceBuilder.toString()), e);
            throw new KDBizException(ESClient.getErrorCode(), e);
        }
    }

    /**
     * Builds the summary-index query: time range, optional user, optional transaction type, sorted
     * by operateTime and limited to pageSize hits from offset 0.
     */
    private static SearchSourceBuilder buildAuditSummarySearch(AuditLogQueryParam qp, int pageSize) {
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        BoolQueryBuilder conditionBuilder = QueryBuilders.boolQuery();

        //declare the time range
        RangeQueryBuilder rangeQueryBuilder = new RangeQueryBuilder("operateTime");
        rangeQueryBuilder.from(ESDateUtils.formatUTCDateFormat(qp.getStartTime()));
        rangeQueryBuilder.to(ESDateUtils.formatUTCDateFormat(qp.getEndTime()));
        conditionBuilder.filter(rangeQueryBuilder);

        if (Objects.nonNull(qp.getUserId())) {
            // Without a user id the summary search covers all users.
            conditionBuilder.must(QueryBuilders.termQuery("userId", qp.getUserId()));
        }

        //add the transaction type condition
        if (StringUtils.isNotEmpty(qp.getTransactionTag())) {
            // A tag whose type lists meta entities filters formId to those entities directly.
            LogTransactionType transactionType = transactionLogTypes.get(qp.getTransactionTag());
            if (!CollectionUtils.isEmpty(transactionType.getMetaEntities())) {
                conditionBuilder.must(QueryBuilders.termsQuery("formId", transactionType.getMetaEntities()));
            } else {
                // A tag whose type lists no meta entities is matched by exclusion: every formId of
                // every other type is forbidden. For example, tag X with other types A [f1, f2]
                // and B [f3] gives mustNot formId in [f1, f2, f3].
                List<String> antiEntities = new ArrayList<>(10);
                transactionLogTypes.entrySet().stream().
                        filter(x -> !(qp.getTransactionTag().equalsIgnoreCase(x.getKey()))).
                        forEach(x -> antiEntities.addAll(x.getValue().getMetaEntities()));
                conditionBuilder.mustNot(QueryBuilders.termsQuery("formId", antiEntities));
            }
        }

        // The nested class's private field is read directly; descending (newest first) is the
        // default.
        searchSourceBuilder.sort("operateTime", qp.isSortByTimeAsc ? SortOrder.ASC : SortOrder.DESC);
        searchSourceBuilder.query(conditionBuilder);
        searchSourceBuilder.from(0);
        searchSourceBuilder.size(pageSize);
        return searchSourceBuilder;
    }

    /**
     * Builds the data-index query: time range on the created field, the event-id filter, and one
     * terms filter per non-empty dimension set; empty dimension sets add no condition.
     */
    private static SearchSourceBuilder buildAuditDataSearch(Set<String> filterEventIds, AuditLogQueryParam qp) {
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        BoolQueryBuilder conditionBuilder = QueryBuilders.boolQuery();

        //declares the time range
        RangeQueryBuilder rangeQueryBuilder = new RangeQueryBuilder(DATA_INDEX_DATE_FIELD);
        rangeQueryBuilder.from(ESDateUtils.formatUTCDateFormat(qp.getStartTime()));
        rangeQueryBuilder.to(ESDateUtils.formatUTCDateFormat(qp.getEndTime()));
        conditionBuilder.filter(rangeQueryBuilder);

        if (!CollectionUtils.isEmpty(filterEventIds)) {
            conditionBuilder.must(QueryBuilders.termsQuery(EVENT_ID, filterEventIds));
        }

        if (!CollectionUtils.isEmpty(qp.getAccountDims())) {
            conditionBuilder.must(QueryBuilders.termsQuery(ACCOUNT, qp.getAccountDims()));
        }

        if (!CollectionUtils.isEmpty(qp.getScenarioDims())) {
            conditionBuilder.must(QueryBuilders.termsQuery(SCENARIO, qp.getScenarioDims()));
        }

        if (!CollectionUtils.isEmpty(qp.getYearDims())) {
            conditionBuilder.must(QueryBuilders.termsQuery(YEAR, qp.getYearDims()));
        }

        if (!CollectionUtils.isEmpty(qp.getPeriodDims())) {
            conditionBuilder.must(QueryBuilders.termsQuery(PERIOD, qp.getPeriodDims()));
        }

        // The plain path is taken when no currency is given or none of the given currencies is EC,
        // DC or PC; entity, process and currency are then filtered independently.
        if (CollectionUtils.isEmpty(qp.getCurrencyDims()) || !CollectionUtils.containsAny(qp.getCurrencyDims(), SPECIAL_CURRENCY)) {
            if (!CollectionUtils.isEmpty(qp.getEntityDims())) {
                conditionBuilder.must(QueryBuilders.termsQuery(ENTITY, qp.getEntityDims()));
            }

            if (!CollectionUtils.isEmpty(qp.getProcessDims())) {
                // Process numbers are mapped first, so a filter of {ERpt, Adj} is sent as {Rpt,
                // Adj}.
                conditionBuilder.must(QueryBuilders.termsQuery(PROCESS, mapSpecialProcess(qp.getProcessDims())));
            }

            if (!CollectionUtils.isEmpty(qp.getCurrencyDims())) {
                conditionBuilder.must(QueryBuilders.termsQuery(CURRENCY, qp.getCurrencyDims()));
            }
        } else {
            // The special-currency path needs exactly one entity, because that entity is the base
            // for translating each special currency per process.
            if(qp.getEntityDims().size() != 1){
                throw new IllegalArgumentException("only one entity is specified if the currency include 'EC', or 'DC'");
            }

            if(CollectionUtils.isEmpty(qp.getProcessDims())){
                throw new IllegalArgumentException("the process dimension must be specified if the currency include 'EC', or 'DC'");
            }

            // Only the first (and only) entity is passed on; the processes are passed unmapped
            // because the translation takes the original process numbers.
            List<CurrencyConditionGrp> currencyConGrp = buildCurrencyConditionGroup(qp.getModelId(),
                    qp.getEntityDims().iterator().next(),
                    qp.getProcessDims(),
                    qp.getCurrencyDims());

            if(!currencyConGrp.isEmpty()) {
                // Each group is an AND of entity, process and currency, and the groups are joined
                // with should; as this bool holds only should clauses, Elasticsearch requires at
                // least one group to match. For example, currencies {EC, USD} and processes {Rpt}
                // give two groups: the chosen entity with USD, and the translated entity and
                // currency for EC under Rpt.
                BoolQueryBuilder currencyQueryBuilder = QueryBuilders.boolQuery();
                for (CurrencyConditionGrp currencyConditionGrp : currencyConGrp) {
                    BoolQueryBuilder oneGrpCondition = QueryBuilders.boolQuery();
                    oneGrpCondition.must(QueryBuilders.termsQuery(ENTITY, currencyConditionGrp.getEntityNum()));
                    oneGrpCondition.must(QueryBuilders.termsQuery(PROCESS, currencyConditionGrp.getProcessNums()));
                    oneGrpCondition.must(QueryBuilders.termsQuery(CURRENCY, currencyConditionGrp.getCurrencyNums()));
                    currencyQueryBuilder.should(oneGrpCondition);
                }

                conditionBuilder.must(currencyQueryBuilder);
            }
        }

        if (!CollectionUtils.isEmpty(qp.getAuditTrailDims())) {
            conditionBuilder.must(QueryBuilders.termsQuery(AUDITTRIAL, qp.getAuditTrailDims()));
        }

        if (!CollectionUtils.isEmpty(qp.getChangeTypeDims())) {
            conditionBuilder.must(QueryBuilders.termsQuery(CHANGETYPE, qp.getChangeTypeDims()));
        }

        if (!CollectionUtils.isEmpty(qp.getInternalCompanyDims())) {
            conditionBuilder.must(QueryBuilders.termsQuery(INTERNALCOMPANY, qp.getInternalCompanyDims()));
        }

        if (!CollectionUtils.isEmpty(qp.getDataSortDims())) {
            conditionBuilder.must(QueryBuilders.termsQuery(DATASORT, qp.getDataSortDims()));
        }

        if (!CollectionUtils.isEmpty(qp.getMultiGAAPDims())) {
            conditionBuilder.must(QueryBuilders.termsQuery(MULTIGAAP, qp.getMultiGAAPDims()));
        }

        if (!CollectionUtils.isEmpty(qp.getMyCompanyDims())) {
            conditionBuilder.must(QueryBuilders.termsQuery(MYCOMPANY, qp.getMyCompanyDims()));
        }

        // Each custom filter key is used directly as the document field name, and an entry with an
        // empty set is skipped.
        if (!CollectionUtils.isEmpty(qp.getCustomDefinedFilters())) {
            for (Map.Entry<String, Set<String>> custEntry : qp.getCustomDefinedFilters().entrySet()) {
                Set<String> custDims = custEntry.getValue();
                if (!CollectionUtils.isEmpty(custDims)) {
                    conditionBuilder.must(QueryBuilders.termsQuery(custEntry.getKey(), custDims));
                }
            }
        }

        // Sorting is on the created timestamp of the data document, in the same direction as the
        // summary search.
        searchSourceBuilder.sort(DATA_INDEX_DATE_FIELD, qp.isSortByTimeAsc ? SortOrder.ASC : SortOrder.DESC);
        searchSourceBuilder.query(conditionBuilder);
        // The query text can be long, so it is built only when debug logging is on.
        if(LOG.isDebugEnabled()) {
            LOG.debug("audit_log_query condition:" + conditionBuilder.toString());
        }

        return searchSourceBuilder;
    }

    /**
     * according the input entityNumber, processNumber, currencyNumber. list the special condition group
     */
    private static List<CurrencyConditionGrp> buildCurrencyConditionGroup(long modelId,
                                                                          String entityNumber,
                                                                          Set<String> processNumbers,
                                                                          Set<String> currencyNumbers){

        if(StringUtils.isEmpty(entityNumber)){
            throw new IllegalArgumentException("param entityNumber is empty");
        }

        if(CollectionUtils.isEmpty(processNumbers)){
            throw new IllegalArgumentException("param processNumbers can not be empty");
        }

        if(CollectionUtils.isEmpty(currencyNumbers)){
            throw new IllegalArgumentException("param currencyNumbers can not be empty");
        }


        // Holds at most one group for all ordinary currencies plus one group for each special
        // currency and process pair.
        List<CurrencyConditionGrp> result = new ArrayList<>(8);

        // The entity's tree node supplies the id that the currency translation needs; the entity
        // is found by number within the model resolved from modelId.
        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode entityTreeNode = MemberReader.findEntityMemberByNum(modelNum, entityNumber);

        //add the nonspecial group
        Set<String> nonSpecialCurs = currencyNumbers.stream().filter(x -> !SPECIAL_CURRENCY.contains(x)).collect(Collectors.toSet());
        if(!nonSpecialCurs.isEmpty()){
            result.add(new CurrencyConditionGrp(entityNumber, mapSpecialProcess(processNumbers), nonSpecialCurs));
        }

        // Each special currency is translated once per process: with {EC, DC} and processes {ERpt,
        // Rpt}, four calls are made, giving four single-process groups.
        Set<String> specialCurs = currencyNumbers.stream().filter(x -> SPECIAL_CURRENCY.contains(x)).collect(Collectors.toSet());

        for (String specialCur : specialCurs) {
            for (String process : processNumbers) {
                // The returned pair holds the entity number to filter on as p1 and the currency
                // number as p2, both of which may differ from the inputs for a given process.
                Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(modelId, entityTreeNode.getId(), process, specialCur,0l,0l);
                String newEntity = pair.p1;
                String newCurrency = pair.p2;

                // The group's process is the mapped one, so ERpt becomes Rpt here while the
                // translation above received ERpt.
                result.add(new CurrencyConditionGrp(newEntity, Collections.singleton(mapSpecialProcess(process)), Collections.singleton(newCurrency)));
            }
        }

        return result;
    }

    /**
     * One OR branch of the special-currency filter: the listed entity, processes and currencies
     * must all match together.
     */
    private static class CurrencyConditionGrp {
        private String entityNum;
        private Set<String> processNums;
        private Set<String> currencyNums;

        public CurrencyConditionGrp(String entityNum, Set<String> processNums, Set<String> currencyNums) {
            this.entityNum = entityNum;
            this.processNums = processNums;
            this.currencyNums = currencyNums;
        }

        public String getEntityNum() {
            return entityNum;
        }

        public Set<String> getProcessNums() {
            return processNums;
        }

        public Set<String> getCurrencyNums() {
            return currencyNums;
        }
    }

    /**
     * Filter values for one search, filled from a Builder; each set and the custom filter map are
     * stored as the same references the Builder holds, not copies.
     */
    public static class AuditLogQueryParam {
        private final Long modelId;
        private final Long userId;

        private final Date startTime;

        private final Date endTime;

        private final String transactionTag;

        private final Set<String> entityDims;

        private final Set<String> accountDims;

        private final Set<String> scenarioDims;

        private final Set<String> yearDims;

        private final Set<String> periodDims;

        private final Set<String> processDims;

        private final Set<String> currencyDims;

        private final Set<String> auditTrailDims;

        private final Set<String> changeTypeDims;

        private final Set<String> internalCompanyDims;

        private final Set<String> dataSortDims;

        private final Set<String> multiGAAPDims;

        private final Set<String> myCompanyDims;

        private final Map<String, Set<String>> customDefinedFilters;

        /**
         * Read directly by the outer class's query builders to pick the sort order.
         */
        private boolean isSortByTimeAsc = false;

        public Long getModelId() {
            return modelId;
        }

        public Long getUserId() {
            return userId;
        }

        public Date getStartTime() {
            return startTime;
        }

        public Date getEndTime() {
            return endTime;
        }

        public String getTransactionTag() {
            return transactionTag;
        }

        public Set<String> getEntityDims() {
            return entityDims;
        }

        public Set<String> getAccountDims() {
            return accountDims;
        }

        public Set<String> getScenarioDims() {
            return scenarioDims;
        }

        public Set<String> getYearDims() {
            return yearDims;
        }

        public Set<String> getPeriodDims() {
            return periodDims;
        }

        public Set<String> getProcessDims() {
            return processDims;
        }

        public Set<String> getCurrencyDims() {
            return currencyDims;
        }

        public Set<String> getAuditTrailDims() {
            return auditTrailDims;
        }

        public Set<String> getChangeTypeDims() {
            return changeTypeDims;
        }

        public Set<String> getInternalCompanyDims() {
            return internalCompanyDims;
        }

        public Set<String> getDataSortDims() {
            return dataSortDims;
        }

        public Set<String> getMultiGAAPDims() {
            return multiGAAPDims;
        }

        public Set<String> getMyCompanyDims() {
            return myCompanyDims;
        }

        public boolean isSortByTimeAsc() {
            return isSortByTimeAsc;
        }

        public Map<String, Set<String>> getCustomDefinedFilters() {
            return customDefinedFilters;
        }

        /**
         * Copies every Builder field; modelId is widened from the Builder's primitive long to Long
         * here.
         */
        private AuditLogQueryParam(Builder builder) {
            modelId = builder.modelId;
            userId = builder.userId;
            startTime = builder.startTime;
            endTime = builder.endTime;
            transactionTag = builder.transactionTag;
            entityDims = builder.entityDims;
            accountDims = builder.accountDims;
            scenarioDims = builder.scenarioDims;
            yearDims = builder.yearDims;
            periodDims = builder.periodDims;
            processDims = builder.processDims;
            currencyDims = builder.currencyDims;
            auditTrailDims = builder.auditTrailDims;
            changeTypeDims = builder.changeTypeDims;
            internalCompanyDims = builder.internalCompanyDims;
            dataSortDims = builder.dataSortDims;
            multiGAAPDims = builder.multiGAAPDims;
            myCompanyDims = builder.myCompanyDims;
            customDefinedFilters = builder.customDefinedFilters;
            isSortByTimeAsc = builder.isSortByTimeAsc;
        }

        /**
         * Collects the mandatory model id and time range in its constructor and every optional
         * filter through chained setters.
         */
        public static class Builder {
            private long modelId;

            private Long userId;

            private Date startTime;

            private Date endTime;

            private String transactionTag;

            private Set<String> entityDims;

            private Set<String> accountDims;

            private Set<String> scenarioDims;

            private Set<String> yearDims;

            private Set<String> periodDims;

            private Set<String> processDims;

            private Set<String> currencyDims;

            private Set<String> auditTrailDims;

            private Set<String> changeTypeDims;

            private Set<String> internalCompanyDims;

            private Set<String> dataSortDims;

            private Set<String> multiGAAPDims;

            private Set<String> myCompanyDims;

            /**
             * Created eagerly so addCustomDims never meets a null map; the same map instance is
             * shared with every param built from this Builder.
             */
            private Map<String, Set<String>> customDefinedFilters = new HashMap<>(2);

            private boolean isSortByTimeAsc = false;

            public Builder(long modelId, Date startTime, Date endTime) {
                // Any model id of 0 or below is rejected, although the message mentions only 0.
                if (modelId <= 0) {
                    throw new IllegalArgumentException("param modelId is 0");
                }

                if (Objects.isNull(startTime)) {
                    throw new IllegalArgumentException("param startTime is null");
                }

                if (Objects.isNull(endTime)) {
                    throw new IllegalArgumentException("param endTime is null");
                }

                this.modelId = modelId;
                this.startTime = startTime;
                this.endTime = endTime;
            }

            /**
             * Can be called more than once; all results share this Builder's sets and custom
             * filter map, so later changes to them show through.
             */
            public AuditLogQueryParam build() {
                return new AuditLogQueryParam(this);
            }

            public Builder setUserId(Long userId) {
                this.userId = userId;
                return this;
            }

            public Builder setTransactionTag(String transactionTag) {
                this.transactionTag = transactionTag;
                return this;
            }

            public Builder setEntityDims(Set<String> entityDims) {
                this.entityDims = entityDims;
                return this;
            }

            public Builder setAccountDims(Set<String> accountDims) {
                this.accountDims = accountDims;
                return this;
            }

            public Builder setScenarioDims(Set<String> scenarioDims) {
                this.scenarioDims = scenarioDims;
                return this;
            }

            public Builder setYearDims(Set<String> yearDims) {
                this.yearDims = yearDims;
                return this;
            }

            public Builder setPeriodDims(Set<String> periodDims) {
                this.periodDims = periodDims;
                return this;
            }

            public Builder setProcessDims(Set<String> processDims) {
                this.processDims = processDims;
                return this;
            }

            public Builder setCurrencyDims(Set<String> currencyDims) {
                this.currencyDims = currencyDims;
                return this;
            }

            public Builder setAuditTrailDims(Set<String> auditTrailDims) {
                this.auditTrailDims = auditTrailDims;
                return this;
            }

            public Builder setChangeTypeDims(Set<String> changeTypeDims) {
                this.changeTypeDims = changeTypeDims;
                return this;
            }

            public Builder setInternalCompanyDims(Set<String> internalCompanyDims) {
                this.internalCompanyDims = internalCompanyDims;
                return this;
            }

            public Builder setDataSortDims(Set<String> dataSortDims) {
                this.dataSortDims = dataSortDims;
                return this;
            }

            public Builder setMultiGAAPDims(Set<String> multiGAAPDims) {
                this.multiGAAPDims = multiGAAPDims;
                return this;
            }

            public Builder setMyCompanyDims(Set<String> myCompanyDims) {
                this.myCompanyDims = myCompanyDims;
                return this;
            }

            /**
             * The name becomes an Elasticsearch field name in the data query; calling again with
             * the same name replaces the earlier set.
             */
            public Builder addCustomDims(String customDimName, Set<String> internalCompanyDims) {
                customDefinedFilters.put(customDimName, internalCompanyDims);
                return this;
            }

            public Builder setIsSortByTimeAsc(boolean isSortByTimeAsc) {
                this.isSortByTimeAsc = isSortByTimeAsc;
                return this;
            }
        }
    }


    /**
     * convert the hit instaces to a Map instance
     */
    public static List<Map<String, Object>> convertHits(SearchHit[] hits) {
        // Null or empty input yields an empty list; otherwise each hit's _source JSON becomes one
        // map, in hit order, and any parse failure aborts the whole conversion with
        // KDBizException.
        if (ArrayUtils.isEmpty(hits)) {
            return Collections.emptyList();
        }

        ObjectMapper objectMapper = SerializationUtils.getObjectMapper2();
        return Arrays.stream(hits)
                .map(hit -> {
                    try {
                        return objectMapper.readValue(
                                hit.getSourceAsString(),
                                new TypeReference<Map<String, Object>>() {
                                });
                    } catch (IOException e) {
                        throw new KDBizException(ESClient.getErrorCode(), "failed to parse string to map:" + hit.getSourceAsString());
                    }
                })
                .collect(Collectors.toList());
    }

    /**
     * conver the data fetch from ES document to List<AuditLogBill>
     */
    private static List<AuditLogBill> convertAuditLogToBill(long modelId, SearchHit[] hits, Map<String, Map<String, Object>> eventIdSummaryDocDict) {
        // Member lookups are done once per dimension for the whole page, then each document is
        // matched in memory, instead of one query per document.
        List<Map<String, Object>> dataDocs = convertHits(hits);

        //map the entity numbers in the data logs to the entity members
        Map<Object, DynamicObject> entityNumberIdMap = mapMemberNumberToID(dataDocs, ENTITY, modelId);

        //convert the othe relates basedata dimension
        Map<Object, DynamicObject> accountNumberIdMap = mapMemberNumberToID(dataDocs, ACCOUNT, modelId);
        Map<Object, DynamicObject> scenarioNumberIdMap = mapMemberNumberToID(dataDocs, SCENARIO, modelId);
        Map<Object, DynamicObject> yearNumberIdMap = mapMemberNumberToID(dataDocs, YEAR, modelId);
        Map<Object, DynamicObject> periodNumberIdMap = mapMemberNumberToID(dataDocs, PERIOD, modelId);
        Map<Object, DynamicObject> processNumberIdMap = mapMemberNumberToID(dataDocs, PROCESS, modelId);
        Map<Object, DynamicObject> currencyNumberIdMap = mapMemberNumberToID(dataDocs, CURRENCY, modelId);
        Map<Object, DynamicObject> auditTrailNumberIdMap = mapMemberNumberToID(dataDocs, AUDITTRIAL, modelId);
        Map<Object, DynamicObject> changeTypeNumberIdMap = mapMemberNumberToID(dataDocs, CHANGETYPE, modelId);
        Map<Object, DynamicObject> internalCompanyNumberIdMap = mapMemberNumberToID(dataDocs, INTERNALCOMPANY, modelId);
        Map<Object, DynamicObject> multiGAAPNumberIdMap = mapMemberNumberToID(dataDocs, MULTIGAAP, modelId);
        Map<Object, DynamicObject> myCompanyNumberIdMap = mapMemberNumberToID(dataDocs, MYCOMPANY, modelId);
        Map<Object, DynamicObject> dataSortNumberIdMap = mapMemberNumberToID(dataDocs, DATASORT, modelId);

        // Each custom dimension gets its own number-to-member map, keyed by the dimension number.
        List<String> custDimNums = listCustomDimensionNumbers(modelId);
        Map<String, Map<Object, DynamicObject>> customDimsionNumberIdMap = new HashMap<>(custDimNums.size());
        for (String custDim : custDimNums) {
            Map<Object, DynamicObject> oneNumberIdMap = mapMemberNumberToID(dataDocs, custDim, modelId);
            customDimsionNumberIdMap.put(custDim, oneNumberIdMap);
        }

        //batch fetch all the use dynamic object instance
        Set<Long> userIds = eventIdSummaryDocDict.values().
                stream().
                map(x -> x.get("userId")).
                filter(x -> StringUtils.isNotEmpty((String) x)).
                map(x -> Long.parseLong((String) x)).
                collect(Collectors.toSet());

        // Loads all users in one call; the lookup below uses the same parsed Long as key.
        Map<Object, DynamicObject> userCache = BusinessDataServiceHelper.loadFromCache(userIds.toArray(new Long[0]), "bos_user");

        // Per-document logging of raw audit data is enabled only when this system property is set
        // to true.
        boolean isShowAuditLogData = Boolean.parseBoolean(System.getProperty("fi.bcm.auditlog.islog", "false"));

        return dataDocs.stream().map(x -> {
            AuditLogBill logBill = new AuditLogBill();
            String eventId = (String) x.get(EVENT_ID);
            if (isShowAuditLogData) {
                LOG.info("audit_log_search_log: eventId:{} {}", eventId, JacksonUtils.toJson(x));
            }
            logBill.setEventId(eventId);
            // The value is taken from the parsed _source map, so it is set only if the document
            // source itself holds an _id field.
            logBill.setDataDocId(x.get("_id"));
            Map<String, Object> summaryDoc = eventIdSummaryDocDict.get(eventId);
            if (Objects.nonNull(summaryDoc)) {
                logBill.setTraceId((String) summaryDoc.get("traceId"));
                String userId = (String) summaryDoc.get("userId");
                if (StringUtils.isNotEmpty(userId)) {
                    logBill.setUserDy(userCache.get(Long.parseLong(userId)));
                }
                logBill.setIp((String) summaryDoc.get("ip"));
                logBill.setOperateType((String) summaryDoc.get("operateType"));
                // A formId with no entry in the transaction type map falls back to the show name
                // registered under biz_rule.
                logBill.setTransactionType(metaEntityTransactionTypeMap.getOrDefault(summaryDoc.get("formId"), metaEntityTransactionTypeMap.get("biz_rule")));
                if (Objects.isNull(logBill.getUserDy())) {
                    LOG.info("audit_log_search_blank summary: {}", JacksonUtils.toJson(summaryDoc));
                }
            } else {
                LOG.info("audit_log_search_without_summary: eventID[{}], is involved into filter event ids: {}", eventId, eventIdSummaryDocDict.containsKey(eventId));
            }

            // A date that cannot be parsed is logged and left null, so one bad document does not
            // fail the whole page.
            try {
                logBill.setOperateTime(ESDateUtils.parseUTCDate(x.get(DATA_INDEX_DATE_FIELD)));
            } catch (Exception e) {
                LOG.error("failed_to_parse_es_dat_formate: " + x.get(DATA_INDEX_DATE_FIELD), e);
                logBill.setOperateTime(null);
            }

            // Only the entity dimension uses the underscore fallback match in
            // tolerateRetrieveMember.
            logBill.setEntityDy(tolerateRetrieveMember(entityNumberIdMap, x.get(ENTITY), true));
            logBill.setAccountDy(tolerateRetrieveMember(accountNumberIdMap, x.get(ACCOUNT)));
            logBill.setScenarioDy(tolerateRetrieveMember(scenarioNumberIdMap, x.get(SCENARIO)));
            logBill.setYearDy(tolerateRetrieveMember(yearNumberIdMap, x.get(YEAR)));
            logBill.setPeriodDy(tolerateRetrieveMember(periodNumberIdMap, x.get(PERIOD)));
            logBill.setProcessDy(tolerateRetrieveMember(processNumberIdMap, x.get(PROCESS)));
            logBill.setCurrencyDy(tolerateRetrieveMember(currencyNumberIdMap, x.get(CURRENCY)));
            logBill.setAuditTrailDy(tolerateRetrieveMember(auditTrailNumberIdMap, x.get(AUDITTRIAL)));
            logBill.setChangeTypeDy(tolerateRetrieveMember(changeTypeNumberIdMap, x.get(CHANGETYPE)));
            logBill.setInternalCompanyDy(tolerateRetrieveMember(internalCompanyNumberIdMap, x.get(INTERNALCOMPANY)));
            logBill.setDataSortDy(tolerateRetrieveMember(dataSortNumberIdMap, x.get(DATASORT)));
            logBill.setMultiGAAPDy(tolerateRetrieveMember(multiGAAPNumberIdMap, x.get(MULTIGAAP)));
            logBill.setMyCompanyDy(tolerateRetrieveMember(myCompanyNumberIdMap, x.get(MYCOMPANY)));

            // A missing old or new value is shown as an empty string; any other value is turned
            // into text with String.valueOf.
            logBill.setOldValue(Objects.isNull(x.get("oldValue")) ? "" : String.valueOf(x.get("oldValue")));
            logBill.setNewValue(Objects.isNull(x.get("newValue")) ? "" : String.valueOf(x.get("newValue")));
            logBill.setTypeChange(x.get("typeChange"));

            // The custom dimension slots are filled by position: with seven custom dimensions, the
            // first six go to C1 to C6 and the seventh is not shown.
            if (custDimNums.size() > 0) {
                String firstCustDimNum = custDimNums.get(0);
                logBill.setC1Dy(tolerateRetrieveMember(customDimsionNumberIdMap.get(firstCustDimNum), x.get(firstCustDimNum)));
            }

            if (custDimNums.size() > 1) {
                String secondCustDim = custDimNums.get(1);
                logBill.setC2Dy(tolerateRetrieveMember(customDimsionNumberIdMap.get(secondCustDim), x.get(secondCustDim)));
            }

            if (custDimNums.size() > 2) {
                String thirdCustDimNum = custDimNums.get(2);
                logBill.setC3Dy(tolerateRetrieveMember(customDimsionNumberIdMap.get(thirdCustDimNum), x.get(thirdCustDimNum)));
            }

            if (custDimNums.size() > 3) {
                String fourthCustDimNum = custDimNums.get(3);
                logBill.setC4Dy(tolerateRetrieveMember(customDimsionNumberIdMap.get(fourthCustDimNum), x.get(fourthCustDimNum)));
            }

            if (custDimNums.size() > 4) {
                String fifthCustDimNum = custDimNums.get(4);
                logBill.setC5Dy(tolerateRetrieveMember(customDimsionNumberIdMap.get(fifthCustDimNum), x.get(fifthCustDimNum)));
            }

            if (custDimNums.size() > 5) {
                String sixCustDimNum = custDimNums.get(5);
                logBill.setC6Dy(tolerateRetrieveMember(customDimsionNumberIdMap.get(sixCustDimNum), x.get(sixCustDimNum)));
            }

            return logBill;
        }).collect(Collectors.toList());
    }


    /**
     * If the member is available in the index data,then return value based on the inputed member number
     * Or else, create a dummy DynamicObject instance for frontend rendering
     */
    private static DynamicObject tolerateRetrieveMember(Map<Object, DynamicObject> indexData, Object memberNumber) {
        // Non-entity dimensions match member numbers exactly only.
        return tolerateRetrieveMember(indexData, memberNumber, false);
    }

    /**
     * for the entity dimension, also matches the part of the member number after the first underscore
     */
    private static DynamicObject tolerateRetrieveMember(Map<Object, DynamicObject> indexData, Object memberNumber, boolean isEntityDimension) {
        // An empty map returns null rather than a placeholder, because getNewDynamic needs an
        // existing member to copy its type from.
        if (indexData.values().isEmpty()) {
            return null;
        }
        // First pass: exact match of the loaded member's number against the document value.
        for (Map.Entry<Object, DynamicObject> entry : indexData.entrySet()) {
            DynamicObject dynamicObject = entry.getValue();
            String number = dynamicObject.getString(NUMBER);
            if (StringUtils.isNotEmpty(number) && number.equals(memberNumber)) {
                return dynamicObject;
            }
        }
        // Second pass, entity only: the text after the first underscore is compared, so ABC_E01
        // matches member E01 and A_B_C matches member B_C.
        for (Map.Entry<Object, DynamicObject> entry : indexData.entrySet()) {
            if (isEntityDimension && Objects.nonNull(memberNumber) && memberNumber.toString().contains("_")) {
                DynamicObject dynamicObject = entry.getValue();
                String number = dynamicObject.getString(NUMBER);
                String memberNumberStr = memberNumber.toString();
                String finalMemberNumberStr = memberNumberStr.substring(memberNumberStr.indexOf("_") + 1);

                if (StringUtils.isNotEmpty(number) && number.equals(finalMemberNumberStr)) {
                    return dynamicObject;
                }
            }
        }
        // With no match, a placeholder member with the document's number and a blank name is
        // returned so the row can still be rendered.
        return getNewDynamic(indexData, memberNumber);
    }

    /**
     * create a simple dynamic object for the frontend display
     */
    private static DynamicObject getNewDynamic(Map<Object, DynamicObject> indexData, Object memberNumber) {
        // The first loaded member only supplies the entity type; the new instance is not stored
        // anywhere.
        DynamicObject sample = indexData.values().iterator().next();
        DynamicObject newDy = sample.getDynamicObjectType().createInstance();
        newDy.set(NUMBER, memberNumber);
        newDy.set("name", "");
        return newDy;
    }


    /**
     * load the members of the target dimension referenced by the audit data documents
     */
    private static Map<Object, DynamicObject> mapMemberNumberToID(List<Map<String, Object>> auditDataDocs, String targetDimensionKey, long modelId) {
        // Any key missing from the fixed dimension map is treated as a custom dimension, whose
        // members live in the user-defined member tree filtered by dimension id.
        boolean isCustomDimension = !dataMappingDimensionToMainEntityType.containsKey(targetDimensionKey);
        String mainEntity = isCustomDimension ? "bcm_userdefinedmembertree" : dataMappingDimensionToMainEntityType.get(targetDimensionKey);

        // Documents lacking the dimension field are skipped; the value is cast to String, and an
        // empty set returns an empty map without querying.
        Set<String> entityNumbers = auditDataDocs.stream().filter(x -> x.containsKey(targetDimensionKey)).map(x -> ((String) x.get(targetDimensionKey))).collect(Collectors.toSet());
        if (entityNumbers.isEmpty()) {
            return Collections.emptyMap();
        }

        List<QFilter> memberFilters = new ArrayList<>(4);
        memberFilters.add(new QFilter("model", "=", modelId));
        // With 100 or more distinct numbers the number filter is left out, so all non-shared
        // members of the model in that tree are loaded and matching is done in memory by
        // tolerateRetrieveMember.
        if (entityNumbers.size() < 100) {
            memberFilters.add(new QFilter("number", "in", entityNumbers));
        }
        // Members with shared storage type are excluded, so each number resolves to its non-shared
        // member.
        memberFilters.add(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.index));

        if (isCustomDimension) {
            // Inside this branch isCustomDimension is true, so the dimension is looked up with
            // issysdimension equal to 0.
            DynamicObject customDimension = QueryServiceHelper.queryOne("bcm_dimension",
                    "id",
                    new QFilter[]{
                            new QFilter("model", "=", modelId),
                            new QFilter(NUMBER, "=", targetDimensionKey),
                            new QFilter("issysdimension", "=", isCustomDimension ? "0" : "1")});
            memberFilters.add(new QFilter("dimension", "=", customDimension.getLong("id")));
        }
        // The map keys are those returned by loadFromCache, and callers search its values by
        // number rather than by key.
        return BusinessDataServiceHelper.loadFromCache(mainEntity, "id,number,name", memberFilters.toArray(new QFilter[0]));
    }

    //mapping the number of ERpt,EIRpt,ERAdj to Rpt,IRpt,RAdj
    private final static Set<String> mapSpecialProcess(Set<String> processNumbers) {
        if (CollectionUtils.isEmpty(processNumbers)) {
            return Collections.emptySet();
        }

        return processNumbers.stream().map(x -> PROCESS_NUMBER_CONVERT_MAP.getOrDefault(x, x)).collect(Collectors.toSet());
    }

    /**
     * Single-value form used when one translated group is built per process.
     */
    private final static String mapSpecialProcess(String processNumber) {
        return PROCESS_NUMBER_CONVERT_MAP.getOrDefault(processNumber, processNumber);
    }
}
