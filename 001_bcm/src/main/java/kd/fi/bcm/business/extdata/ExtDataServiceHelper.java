/*
 * Acts as a static entry point for extended data. Query, save and delete calls are passed to
 * EDResultSet or to a new ExtDataSaveService. The existence checks chain lookups across extension
 * tables, going from field links to model ids, then to model numbers, then to data rows, to decide
 * whether members, models or groups are still in use. It also resolves the extension dimension and
 * field numbers linked to a model for formula parsing. Further helpers build per-org exchange
 * rates for numeric columns and do small conversions for numbers and generated field names.
 * Nothing is cached, so every call queries the database.
 */
package kd.fi.bcm.business.extdata;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.query.ExchangeQueryService;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.util.ModelUtil;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 扩展数据服务
 */
public class ExtDataServiceHelper {

    /**
     * 查询扩展数据
     *
     *
     * @param edCommandInfo
     * @return EDResultSet
     */
    public static EDResultSet queryData(EdQueryComInfo edCommandInfo) {
        // populate fills the result set from the query command before it is returned.
        EDResultSet re = new EDResultSet();
        re.populate(edCommandInfo);
        return re;
    }

    /**
     * 扩展数据保存（新增及更新）
     *
     * @param saveComInfo
     * @return void
     */
    public static void saveData(EDSaveComInfo saveComInfo) {
        // A fresh service per call is enough, since ExtDataSaveService has no instance fields.
        ExtDataSaveService extDataSaveService = new ExtDataSaveService();
        extDataSaveService.saveData(saveComInfo);
    }

    /**
     * 根据条件删除扩展数据
     *
     * @param saveComInfo
     * @return int
     */
    public static int deleteDataBySaveInfo(EDSaveComInfo saveComInfo) {
        ExtDataSaveService extDataSaveService = new ExtDataSaveService();
        return extDataSaveService.deleteDataBySaveInfo(saveComInfo);
    }

    public static int deleteDataBySaveInfo(Collection<Long> pkIds, EDSaveComInfo saveComInfo) {
        ExtDataSaveService extDataSaveService = new ExtDataSaveService();
        return extDataSaveService.deleteDataBySaveInfo(pkIds, saveComInfo);
    }


    /**
     * 判断报表模型数据,关联的扩展模型下是否存在扩展数据
     * @param modelNum
     * @param extModelNums
     * @return
     */
    public static Boolean isExtModelExistData(String modelNum, List<String> extModelNums){
        // The common table is checked first, and the business table only when the common table has
        // no row for the report model and any of the given extension model numbers.
        QFBuilder qb = new QFBuilder("modelnumber","=",modelNum).add("datamodel","in",extModelNums);
        return QueryServiceHelper.exists("bcm_extenddata",qb.toArray())||
                QueryServiceHelper.exists("bcm_extenddata_bus",qb.toArray());
    }

    /**
     * 扩展模型是否被引用
     * @param modelid
     * @param extModelIds
     * @return
     */
    public static Boolean isExtModelUsed(long modelid,List<Long> extModelIds){
        // The reference table links report model ids to extension model ids.
        QFBuilder qb = new QFBuilder("model","=",modelid).add("extmodel","in",extModelIds);
        return QueryServiceHelper.exists("bcm_extmodelref",qb.toArray());
    }

    /**
     * 判断数据中是否存在扩展维度或扩展字段的成员,应用与扩展实体，扩展自定义成员树，扩展自定义成员树公式
     * @param modelNum
     * @param extFieldMemIds
     * @return
     */
    public static Boolean isExistDataOfExtMem(String modelNum,List<Long> extFieldMemIds){
        // Chain: structure ids lead to linked extension model ids, those lead to model numbers,
        // and the numbers are then checked for data under the report model.
        QFilter qb = new QFilter("extfield","in",extFieldMemIds);
        //1、根据扩展组下的扩展维度或扩展字段的ids 匹配扩展模型字段关联表的拓展模型id
        DynamicObjectCollection dynamicObject = QueryServiceHelper.query("bcm_extmodelfield", "extmodelid", new QFilter[]{qb});
        //2、根据关联扩展模型id, 获取扩展模型
        List<Long> fieldmapped = dynamicObject.stream().map(x -> x.getLong("extmodelid")).collect(Collectors.toList());
        QFilter qf = new QFilter("id","in",fieldmapped);
        DynamicObjectCollection dys = QueryServiceHelper.query("bcm_extendsmodel", "number", new QFilter[]{qf});
        // 3、根据扩展模型，再判断数据中有无关联该自定义成员的数据
        List<String> number = dys.stream().map(x -> x.getString("number")).collect(Collectors.toList());
        return isExtModelExistData(modelNum,number);
    }

    /**
     * 精细判断数据中是否存在扩展维度或扩展字段的成员,应用与扩展实体，扩展自定义成员树，扩展自定义成员树公式
     * @param modelNumber
     * @param extendsModelNumber
     * @param extFieldMemIds  数据库mumid
     * @param grouptype
     * @return
     */
    public static Boolean isExistDataOfExtMemSpecific(String modelNumber, String extendsModelNumber, List<Long> extFieldMemIds,String grouptype){
        //1 先以id加载出数据   无法获知是员工还是费用自定义成员树,但是可以判断扩展数据表中看看到底是textext 还是numext
        QFBuilder qb = new QFBuilder("id","in",extFieldMemIds);
        // Each structure record's field name prefix chooses the "has data" test: textext for
        // non-empty, numext for non-zero, dateext for not null; the grouptype parameter, not the
        // loaded column, chooses the table, and the first field with data returns true.
        DynamicObject[] extFields = BusinessDataServiceHelper.load("bcm_structofextend",
                "fieldmapped,grouptype", qb.toArray());
        // 2.根据filedmapped动态拼接判断语句
        QFilter mQf = new QFilter("modelnumber","=",modelNumber);
        QFilter nQf = new QFilter("datamodel","=",extendsModelNumber);
        for (DynamicObject extField : extFields) {
            String fieldmapped = extField.getString("fieldmapped");
            QFilter qFilter = null;
            if (fieldmapped.startsWith("textext")){
                qFilter = new QFilter(fieldmapped,"!=","");
            }else if (fieldmapped.startsWith("numext")) {
                qFilter = new QFilter(fieldmapped, "!=", 0);
            }else if(fieldmapped.startsWith("dateext")){
                qFilter = new QFilter(fieldmapped, "is not null", null);
            }
            // 查扩展数据表
            if ("1".equals(grouptype)){
                if (QueryServiceHelper.exists("bcm_extenddata",new QFilter[]{mQf,nQf,qFilter})){
                    return true;
                }
            }else {
                if (QueryServiceHelper.exists("bcm_extenddata_bus",new QFilter[]{mQf,nQf,qFilter})){
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * 精细判断数据中是否存在系统维度或扩展字段的成员,应用与系统维度，扩展自定义成员树，扩展自定义成员树公式
     * @param modelNumber
     * @param extendsModelNumber
     * @param oriDimFieldNums  系统维度编码
     * @param grouptype
     * @return
     */
    public static boolean isExistDataOfDimMemSpecific(String modelNumber, String extendsModelNumber, List<String> oriDimFieldNums,String grouptype){
        // 2.根据filedmapped动态拼接判断语句
        QFilter mQf = new QFilter("modelnumber","=",modelNumber);
        QFilter nQf = new QFilter("datamodel","=",extendsModelNumber);
        // Dimensions of the user-defined member tree look up their data field in bcm_dimension for
        // the model; others use the lowercased dimension number as the column, e.g. "Entity"
        // becomes "entity"; each is tested only for non-empty strings.
        for (String oriDimFieldNum : oriDimFieldNums) {
            QFilter qFilter;
            //2.分为系统自定义成员维度和系统维度 (编码可以是bcm_uermembertree)  如果存的是number, 似乎没有地方能存number与id的对应，所以没有进行id->number的就转
            if ("bcm_userdefinedmembertree".equals(DimEntityNumEnum.getEntieyNumByNumber(oriDimFieldNum))){
                // 2.1 获取实体对应的自定义成员树对应的扩展字段  由于没有存在数据库中的表，所以只能通过动态属性bcm_dimension
                DynamicObject model = ModelUtil.getModel(modelNumber);
                QFilter modelQf = new QFilter("model","=",model.getLong("id"));
                QFilter numberQf = new QFilter("number","=",oriDimFieldNum);
                DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension","fieldmapped", new QFilter[]{modelQf, numberQf});
                qFilter = new QFilter(dim.getString("fieldmapped"),"!=","");
            }else {
                qFilter = new QFilter(oriDimFieldNum.toLowerCase(),"!=","");
            }
            if ("1".equals(grouptype)){
                if (QueryServiceHelper.exists("bcm_extenddata",new QFilter[]{mQf,nQf,qFilter})){
                    return true;
                }
            }else {
                if (QueryServiceHelper.exists("bcm_extenddata_bus",new QFilter[]{mQf,nQf,qFilter})){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 判断报表是否引用该扩展维度或扩展字段的成员
     * @param modelId
     * @param extFieldMemIds
     * @return
     */
    public static Boolean isExistReportQuoteOfExtMem(Long modelId,List<Long> extFieldMemIds){
        QFilter qb = new QFilter("extfield","in",extFieldMemIds);
        //1、根据扩展内容下的扩展维度或扩展字段的ids 匹配扩展模型字段关联表的拓展模型id
        DynamicObjectCollection dynamicObject = QueryServiceHelper.query("bcm_extmodelfield", "extmodelid", new QFilter[]{qb});
        // When no field links exist, the answer is false without querying references.
        if(dynamicObject!=null&&dynamicObject.size()>0){
            //2、根据关联扩展模型id, 获取扩展模型
            List<Long> extmodelid = dynamicObject.stream().map(x -> x.getLong("extmodelid")).collect(Collectors.toList());
            return isExtModelUsed(modelId,extmodelid);
        }else{
            return false;
        }
    }

    /**
     * 上层在公式解析时调用该接口
     *  获取某个扩展模型关联的扩展多维角度的编码
     * @param param
     * @return
     */
    public static List<String> getExtMultiDimselects(ConvertExtParam param) {
        //通过扩展模型number将扩展模型的id过滤出来，
        QFilter qFilter = new QFilter("model", "=", param.getModel().p1).and("number", "=", param.getExtModelNumber());
        // The extension model is found by the report model id (p1) together with the extension
        // model number.
        DynamicObject extendsmodel = BusinessDataServiceHelper.loadSingle("bcm_extendsmodel", "id,number", qFilter.toArray());
        //加载群组关联的扩展角度列表
        QFBuilder qb = new QFBuilder("extmodelid","=",extendsmodel.getLong("id"));
        DynamicObjectCollection extmodeldim = QueryServiceHelper.query("bcm_extmodeldim", "id,dimension.number", qb.toArray());
        // Returns dimension numbers in query order, without removing duplicates.
        return extmodeldim.stream().map(s -> s.getString("dimension.number")).collect(Collectors.toList());
    }

    /**
     * 上层在公式解析时调用该接口
     * 获取某个扩展模型关联的扩展对象
     * @param param
     * @return
     */
    public static List<String> getExtselects(ConvertExtParam param) {
        //通过扩展模型number将扩展模型的id过滤出来，
        QFilter qFilter = new QFilter("model", "=", param.getModel().p1).and("number", "=", param.getExtModelNumber());
        DynamicObject extendsmodel = BusinessDataServiceHelper.loadSingle("bcm_extendsmodel", "id,number", qFilter.toArray());
        //加载群组关联的扩展角度列表
        QFBuilder qb = new QFBuilder("extmodelid","=",extendsmodel.getLong("id"));
        DynamicObjectCollection extmodelfield = QueryServiceHelper.query("bcm_extmodelfield", "id,extfield.number", qb.toArray());
        // Returns the linked extension field numbers in query order.
        return extmodelfield.stream().map(s -> s.getString("extfield.number")).collect(Collectors.toList());
    }

    /**
     * Result: org number maps to column key, which maps to rate; each org's rate converts from
     * that org's currency to the target currency for the given scene, year and period.
     */
    public static Map<String/*org*/,Map<String/*numbers*/,BigDecimal>> getmemberRateMap(ConvertExtParam param) {
        HashMap<String, String> orgCurrencyMap = param.getOrgCurrencyMap();
        Map<String,Map<String,BigDecimal>> orgMemberRateMap = new HashMap<>(orgCurrencyMap.size());
        for (Map.Entry<String, String> org : orgCurrencyMap.entrySet()) {
            final String originCurrency = org.getValue();
            String entitynumber = org.getKey();
            long entityId = DimensionServiceHelper.getIdByNum("bcm_entitymembertree", param.getModel().p1,
                    entitynumber);
            final RateModel rate = ExchangeQueryService.queryExchange(param.getModel().p1,
                    param.getScene().p1, param.getFy().p1, param.getPeriod().p1,
                    entityId, originCurrency, param.getTargetCurrency());
            Map<String, String> numericcols = param.getNumericcols();
            Map<String, BigDecimal> memberRateMap = new HashMap<>(numericcols.size());
            //只有期末和平均汇率，单独领出来放到map里
            Set<String> ratestr = Sets.newHashSet("1","2");
            for (Map.Entry<String, String> member : numericcols.entrySet()) {
                // Columns with an empty or other tag get no entry in the org's map.
                if (StringUtils.isEmpty(member.getValue())||!ratestr.contains(member.getValue())) {
                    continue;
                }
                switch (member.getValue()){
                    case "1":
                        // For non-multiply rates the reciprocal uses 16 decimal places and
                        // rounding mode 4, which is HALF_UP, e.g. a period-end rate of 8 gives
                        // 0.1250000000000000.
                        BigDecimal myrate = rate.isMultiply() ? rate.getPeriodendRate() : BigDecimal.ONE.divide(rate.getPeriodendRate(), 16, 4);
                        memberRateMap.put(member.getKey(),myrate);
                        break;
                    case "2":
                        BigDecimal myrate2 = rate.isMultiply() ? rate.getAverageRate() : BigDecimal.ONE.divide(rate.getAverageRate(), 16, 4);
                        memberRateMap.put(member.getKey(),myrate2);
                        break;
                }
            }
            orgMemberRateMap.put(org.getKey(),memberRateMap);
        }
        return orgMemberRateMap;
    }


    /**
     * Returns null for null, unsupported types or unparsable strings; a String is parsed exactly,
     * so "1.50" keeps scale 2, while other Numbers pass through double, so Float 0.1f becomes
     * 0.10000000149011612.
     */
    public static BigDecimal getBigDecimal(Object value) {
        BigDecimal val = null;
        if (value != null) {
            try {
                if (value instanceof BigDecimal) {
                    val = (BigDecimal) value;
                } else if (value instanceof String) {
                    val = new BigDecimal((String) value);
                } else if (value instanceof BigInteger) {
                    val = new BigDecimal((BigInteger) value);
                } else if (value instanceof Number) {
                    val = BigDecimal.valueOf(((Number) value).doubleValue());
                } else {
                    return null;
                }
            }
            catch (Exception e) {
                return null;
            }
        }
        return val;
    }

    /**
     * Produces prefix1 through prefixnum, e.g. ("numext", 3) gives numext1, numext2, numext3; zero
     * or negative counts give an empty list.
     */
    public static List<String> getSQLFieldArray(String prefix, int num) {
        List<String>res = new ArrayList<>(32);
        if (num == 0) {
            return new ArrayList<>();
        }
        for (int i = 1; i <= num; i++) {
            res.add(prefix + "" + i);
        }
        return res;
    }

    /**
     * 判断扩展组下是否有扩展模型关联
     * @param extGroupId
     * @return
     */
    public static Boolean isExistModelOfExtGroup(Long extGroupId){
        // Returns true if any extension model belongs to the group, using an "in" filter with a
        // single id.
        QFilter qf = new QFilter("extendsgroup","in",extGroupId);
        if (QueryServiceHelper.exists("bcm_extendsmodel",new QFilter[]{qf})) {
            return true;
        }
        return false;
    }
}
