/*
 * Gathers drill-through source information per report cell and later publishes or reads it back.
 * Each cell gets a search key built from its dimension members: first the 13 preset dimensions in
 * a fixed order, then the model's custom dimensions mapped from the fields dim1..dim6. That string
 * is hashed. Callers repeatedly call saveCellDataTemp, which creates or merges entries in the
 * in-memory dataFromMap, and then call saveCellDataPremanent to publish all entries over MQ in
 * batches of 1000. queryDataTraceFrom rebuilds the same key and reads the stored record from
 * bcm_isdatatrace_from. The constructor first loads the model's dimension numbers and
 * field-to-dimension mapping, which every key build relies on.
 */
package kd.fi.bcm.business.integrationnew.service;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.model.DataTraceFromItem;
import kd.fi.bcm.business.integrationnew.model.DataTraceInfo;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.integration.ComputeOprtEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.mq.MQCommonPublisher;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 穿透查询取数特有信息服务
 * 
 *
 */
public class DataTrace2FromService {

    /**
     * 数据来源集合长度
     */
    private final static int dataLength = 1000;

    /**
     * 维度顺序和个数构成
     */
    private final static LinkedList<String> preDimensionList = new LinkedList<>();
    /**
     * Field names whose model dimension numbers are looked up through pair.p2. A name the model
     * does not map is skipped in the key.
     */
    private final static LinkedList<String> userDimensionList = new LinkedList<>();
    static {
        preDimensionList.add(SysDimensionEnum.Entity.getNumber());
        preDimensionList.add(SysDimensionEnum.Account.getNumber());
        preDimensionList.add(SysDimensionEnum.Scenario.getNumber());
        preDimensionList.add(SysDimensionEnum.Year.getNumber());
        preDimensionList.add(SysDimensionEnum.Period.getNumber());
        preDimensionList.add(SysDimensionEnum.Process.getNumber());
        preDimensionList.add(SysDimensionEnum.Currency.getNumber());
        preDimensionList.add(SysDimensionEnum.AuditTrail.getNumber());
        preDimensionList.add(SysDimensionEnum.ChangeType.getNumber());
        preDimensionList.add(SysDimensionEnum.MyCompany.getNumber());
        preDimensionList.add(SysDimensionEnum.InternalCompany.getNumber());
        preDimensionList.add(SysDimensionEnum.MultiGAAP.getNumber());
        preDimensionList.add(SysDimensionEnum.DataSort.getNumber());
        userDimensionList.add("dim1");
        userDimensionList.add("dim2");
        userDimensionList.add("dim3");
        userDimensionList.add("dim4");
        userDimensionList.add("dim5");
        userDimensionList.add("dim6");
    }
    /**
     * One entry per search key, kept only in memory until saveCellDataPremanent publishes it.
     * Saving the same key again replaces the entry (type 1) or merges into it (type 2).
     */
    private Map<String, DataTraceInfo> dataFromMap = new HashMap<>();
    private Long modelId = 0l;

    /**
     * p1=所有维度编码 p2=key为字段名、value为维度编码的映射
     */
    private Pair<Set<String>, Map<String, String>> pair;
    private final static Log log = LogFactory.getLog(DataTrace2FromService.class);

    public DataTrace2FromService(Long modelId) {
        super();
        this.modelId = modelId;
        // Loads the dimension configuration once per instance. The null checks in the public
        // methods reload it if it has been cleared.
        this.pair = getDimensionPair(modelId);
    }

    /**
     * Type 1 builds a fresh record and overwrites any earlier one for the key. Type 2 merges into
     * it. Any other type stores null under the key. The method returns true in every case.
     */
    public boolean saveCellDataTemp(Map<String, String> dimension, DataTraceFrom dataFrom, int type) {
        if(pair == null) {
            pair = getDimensionPair(modelId);
        }
        Pair<String, Pair<String, String>> searchKeyPair = getSearchKey(pair, dimension);
        DataTraceInfo dti = null;
        if(type == 1){//新增
            dti = getNewDataTraceInfo(searchKeyPair, dataFrom);
        } else if(type == 2) {//合并
            dti = getMergeDataTraceInfo(searchKeyPair, dataFrom);
        }
        dataFromMap.put(searchKeyPair.p1, dti);
        return true;
    }

    private DataTraceInfo getMergeDataTraceInfo(Pair<String, Pair<String, String>> searchKeyPair, DataTraceFrom dataFrom) {
        DataTraceInfo dti = dataFromMap.get(searchKeyPair.p1);
        // The incoming D is bracketed before the null check, so the first entry saved by a merge
        // is bracketed too. For example, "a" becomes "[a]".
        dataFrom.setD("["+dataFrom.getD()+"]");
        if(dti == null) {
            return getNewDataTraceInfo(searchKeyPair, dataFrom);
        }
        DataTraceFrom dtf = dti.getDtf();
        String mOld = dtf.getM();
        String mNew = dataFrom.getM();
        try {
            // When both M values parse as numbers they are summed, for example "100" and "-30"
            // give "70". Otherwise the two strings are joined with the plus symbol.
            BigDecimal bigMOld = new BigDecimal(mOld);
            BigDecimal bigMNew = new BigDecimal(mNew);
            dtf.setM(bigMOld.add(bigMNew).toString());
        }catch (NumberFormatException e) {
            dtf.setM(dtf.getM() + ComputeOprtEnum.PLUS.getSymbol() + dataFrom.getM());
        }
        String symbol = dataFrom.getSymbol();
        if(StringUtils.isEmpty(symbol)) {
            symbol = ComputeOprtEnum.PLUS.getSymbol();
        }
        // D values are chained with the incoming symbol, defaulting to plus when it is empty.
        // Example: "[a]" plus "[b]" gives "[a]+[b]".
        dtf.setD(dtf.getD() + symbol + dataFrom.getD());
        List<DataTraceFromItem> df = dtf.getDf();
        // Incoming sequence numbers are shifted past the existing maximum so they stay distinct.
        // Example: an existing max of 3 turns incoming 1 and 2 into 4 and 5. The incoming items
        // are modified and then appended.
        int maxSeq = getMaxSeq(df);
        for(DataTraceFromItem dataTraceFromItem : dataFrom.getDf()) {
            dataTraceFromItem.setS(dataTraceFromItem.getS() + maxSeq);
            df.add(dataTraceFromItem);
        }
        return dti;
    }

    /**
     * Returns 0 for an empty list, so items are then appended unshifted.
     */
    private int getMaxSeq(List<DataTraceFromItem> df) {
        int maxSeq = 0;
        Integer curSeq = 0;
        for(DataTraceFromItem dataTraceFromItem : df) {
            curSeq = dataTraceFromItem.getS();
            if(curSeq > maxSeq) {
                maxSeq = curSeq;
            }
        }
        return maxSeq;
    }

    private DataTraceInfo getNewDataTraceInfo(Pair<String, Pair<String, String>> searchKeyPair, DataTraceFrom dataFrom) {
        DataTraceInfo dti = new DataTraceInfo();
        dti.setModelId(modelId);
        dti.setSearchKey(searchKeyPair.p1);
        dti.setYear(searchKeyPair.p2.p1);
        dti.setPeriod(searchKeyPair.p2.p2);
        dti.setUpdateDate(new Date());
        // Needs a current RequestContext for the modifier id.
        long userId = RequestContext.get().getCurrUserId();
        dti.setModifierId(userId);
        String symbol = dataFrom.getSymbol();
        // Only the subtract symbol is prefixed onto D; plus and empty symbols leave D unchanged.
        // This changes the caller's dataFrom object.
        if(ComputeOprtEnum.SUBTRACT.getSymbol().equals(symbol)) {
            dataFrom.setD(symbol + dataFrom.getD());
        }
        dti.setDtf(dataFrom);
        return dti;
    }

    /**
     * 获取查询的key及年和期间
     * @param pair 维度配置信息
     * @param dimension 数据信息
     */
    private Pair<String, Pair<String, String>> getSearchKey(Pair<Set<String>, Map<String, String>> pair, Map<String, String> dimension) {
        // Preset values are appended before user values. The year and period picked up while
        // appending the preset values are returned together with the hashed key.
        StringBuilder sb = new StringBuilder();
        Pair<String, String> yearPeriod = getPreSb(sb, pair, dimension);
        getUserSb(sb, pair, dimension);
        String searchKey = getSearchKeyByStr(sb.toString());
        return Pair.onePair(searchKey, yearPeriod);
    }

    /**
     * 获取searchKey
     * @param searchKey 散列前string
     */
    private String getSearchKeyByStr(String searchKey) {
        // Key is the decimal hashCode, which may start with "-", followed by the MD5 of the same
        // string. The hash alone would allow collisions between different cells.
        return searchKey.hashCode() + StringUtils.stringToMD5(searchKey);
    }

    public boolean saveCellDataPremanent() {
        // The map is not cleared here, so a second call republishes every entry gathered so far.
        log.info("DataTrace2FromService saveCellData: " + modelId + " size: " + dataFromMap.size());
        // The values are copied into a list and consumed in chunks of dataLength. Each chunk is
        // sent as one JSON message tagged with the model id.
        BatchProcessHelper.batchConsume(new ArrayList<>(dataFromMap.values()), dataLength, dataFromTempList -> {
            MQCommonPublisher.publishDataTraceInfo(JSON.toJSONString(dataFromTempList), modelId);
        });
        return true;
    }

    /**
     * 查询数据源信息
     * @param dimension 数据信息
     */
    public DataTraceFrom queryDataTraceFrom(Map<String, String> dimension) {
        if(pair == null) {
            pair = getDimensionPair(modelId);
        }
        Pair<String, Pair<String, String>> searchKeyPair = getSearchKey(pair, dimension);
        QFBuilder builder = new QFBuilder("model", "=", modelId);
        builder.add("searchkey", "=", searchKeyPair.p1);
        // The lookup matches on both model and search key, and reads only the datafrom JSON
        // column.
        DynamicObject data = QueryServiceHelper.queryOne("bcm_isdatatrace_from", "datafrom", builder.toArray());
        if(data != null) {
            return JacksonUtils.fromJson(data.getString("datafrom"), DataTraceFrom.class);
        }
        //如果没有查到再查另一个过程
        String process = dimension.get("Process");
        if("IRpt".equals(process)) {//无数据时自动查一下企业过程
            dimension.put("Process", "EIRpt");
        }else if("EIRpt".equals(process)) {//无数据时自动查一下合并过程
            dimension.put("Process", "IRpt");
        }else {
            return null;
        }
        searchKeyPair = getSearchKey(pair, dimension);
        builder = new QFBuilder("model", "=", modelId);
        builder.add("searchkey", "=", searchKeyPair.p1);
        data = QueryServiceHelper.queryOne("bcm_isdatatrace_from", "datafrom", builder.toArray());
        if(data != null) {
            return JacksonUtils.fromJson(data.getString("datafrom"), DataTraceFrom.class);
        }
        return null;
    }

    /**
     * Appends the member of each mapped custom dimension in dim1..dim6 order. It throws when the
     * cell lacks a member for a dimension the model defines. The none-company member under dim1 is
     * left out of the key.
     */
    private void getUserSb(StringBuilder sb, Pair<Set<String>, Map<String, String>> pair, Map<String, String> dimension) {
        String dim = null;
        String number = null;
        for(int i = 0; i < userDimensionList.size(); i++) {
            dim =  userDimensionList.get(i);
            number = pair.p2.get(dim);
            if(number != null) {//维度存在
                if(pair.p1.contains(number) && !dimension.containsKey(number)) {//维度缺失数据
                    throw new KDBizException(String.format(ResManager.loadKDString("维度%s缺失参数", "SheetMappingPlugin_9", "fi-bcm-formplugin"), number));
                }
                if("dim1".equals(dim) && "c1None".equals(number)) {//公司维度noneCompany，不算在searchKey里
                }else {
                    sb.append(dimension.get(number));
                }
            }
        }
    }

    /**
     * Appends each preset dimension's member, and throws if the model defines that dimension but
     * the cell omits it. A preset dimension the model lacks is appended as the text "null",
     * because StringBuilder appends a null String that way.
     */
    private Pair<String, String> getPreSb(StringBuilder sb, Pair<Set<String>, Map<String, String>> pair, Map<String, String> dimension) {
        String number = null;
        String year = null;
        String period = null;
        for(int i = 0; i < preDimensionList.size(); i++) {
            number = preDimensionList.get(i);
            if(pair.p1.contains(number) && !dimension.containsKey(number)) {//维度缺失数据
                throw new KDBizException(String.format(ResManager.loadKDString("维度%s缺失参数", "SheetMappingPlugin_9", "fi-bcm-formplugin"), number));
            }
            sb.append(dimension.get(number));
            if(SysDimensionEnum.Year.getNumber().equals(number)) {
                year = dimension.get(number);
            }
            if(SysDimensionEnum.Period.getNumber().equals(number)) {
                period = dimension.get(number);
            }
        }
        return Pair.onePair(year, period);
    }

    /**
     * 查询所有维度，获取所有维度编码及字段名和对应维度编码的映射关系
     */
    private Pair<Set<String>, Map<String, String>> getDimensionPair(long modelId){
        // Loads number and fieldmapped for each dimension of the model through the cache. When two
        // dimensions share a fieldmapped value, the one iterated last wins in the map.
        QFilter qf = new QFilter("model", "=", modelId);
        Map<Object, DynamicObject> dimension =
                BusinessDataServiceHelper.loadFromCache("bcm_dimension", "number,fieldmapped"
                        , new QFilter[]{qf});
        String number = null;
        String dim = null;
        Set<String> numberSet = new HashSet<>(dimension.size());
        Map<String, String> dimMap = new HashMap<>(dimension.size());
        for(Map.Entry<Object , DynamicObject> entry : dimension.entrySet()){
            number = entry.getValue().getString("number");
            numberSet.add(number);
            dim = entry.getValue().getString("fieldmapped");
            dimMap.put(dim, number);
        }
        return Pair.onePair(numberSet, dimMap);
    }

}
