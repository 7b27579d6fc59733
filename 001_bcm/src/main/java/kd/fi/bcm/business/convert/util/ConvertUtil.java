/*
 * Picks an exchange rate for currency translation and applies it. The rate comes from a RateModel
 * and depends on the account's translation method and the change type's change way. A rate can
 * also be chained across a multi-level currency path, with each hop's model cached in the
 * conversion context. Begin-year and prior-period lookups throw CvtExchangeException when a rate
 * is missing or zero. Small helpers convert strings and objects to Long sets. The last two methods
 * read bcm_convertstatus, or mark its records finished, updated or newly created per data row.
 */
package kd.fi.bcm.business.convert.util;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.business.convert.query.ExchangeQueryService;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.exception.CvtExchangeException;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ChangewayEnum;
import kd.fi.bcm.common.enums.ConvertStatusEnum;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 汇率取值的工具类
 */
public class ConvertUtil {

    /**
     * Rate used for the ONE translation method. It is non-zero, so it always passes the zero-rate
     * check in the lookup methods.
     */
    private static final BigDecimal ONE           = new BigDecimal("1.000");
    /**
     * 汇率取值
     *
     * @param oriVal            参与折算的原始数据
     * @param ctx               折算上下文
     * @param cvtCurrency       折算对象货币
     * @param account           科目编码
     * @param changeType        变动类型编号
     * @param isCurrentRate     是否使用本期汇率
     * @param row               折算要素坐标
     */
    public static BigDecimal convert(BigDecimal oriVal, ICvtContext ctx, String cvtCurrency, String account, String changeType, boolean isCurrentRate, Row row) {
        //汇率获取,如果使用上期汇率,则convert方法需传false,使用本期汇率传true
        RateModel rm = isCurrentRate ? ctx.getRateModel(cvtCurrency) : ctx.getPreRateModel(cvtCurrency);
        // The context is non-null here, so getRate reads the account method and change way from it
        // and ignores the map argument.
        BigDecimal rate = getRate(ctx, rm, account, changeType, null);
        BigDecimal result;
        // The model decides the direction and the scale, with HALF_UP rounding in both branches.
        // Example with precision 2 and rate 6.5: multiplying 100 gives 650.00, and dividing 100
        // gives 15.3846…, rounded to 15.38.
        if (rm.isMultiply()) {
            //相乘
            result = oriVal.multiply(rate).setScale(rm.getPrecision(), RoundingMode.HALF_UP);
        } else {
            //相除
            result = oriVal.divide(rate, rm.getPrecision(), RoundingMode.HALF_UP);
        }
        return result;
    }

    public static BigDecimal convertByPathRate(BigDecimal oriVal, ICvtContext ctx, Pair<String, Map<String, Pair<Long, String>>> path, String cvtCurrency,  String account,  String changeType, boolean isCurrentRate, Row row) {
        //汇率获取,如果使用上期汇率,则需传false,使用本期汇率传true
        BigDecimal rate = getConvertPathRate(ctx,path,cvtCurrency,account,changeType,isCurrentRate);
       // Unlike convert, the product is not rounded to a model precision, so its scale is the sum
       // of the two operands' scales.
       return oriVal.multiply(rate);
    }

    /**
     * 返回折算路径上各段汇率累计后的总汇率
     * @param ctx
     * @param path
     * @param account
     * @param changeType
     * @return
     */
    public static BigDecimal getConvertPathRate(ICvtContext ctx,Pair<String, Map<String, Pair<Long, String>>> path, String cvtCurrency, String account,  String changeType, boolean isCurrentRate){
        //1.缓存上下文中获取路径上每个对应数据
        Map<String, RateModel> cvtPathMap = getCvtPathMap(ctx);
        // path.p1 holds node keys joined by "!", and path.p2 maps each key to a pair of org id and
        // currency number.
        List<String> cvtPath = Arrays.asList(path.p1.split("!"));
        // After the reversal, index i is always the lower node and i+1 its upper node, so each hop
        // converts from the child's currency into the parent's.
        Collections.reverse(cvtPath); //转换为从下级币别，到上级币别的顺序
        List<RateModel> ratePathModels = new ArrayList<>(10);
        // A path of n nodes gives n-1 hops; a single-node path yields no models, so the total rate
        // stays 1.
        int size = cvtPath.size();
        //2.记录路径上相邻两级币别不同时的汇率模型
        for (int i = 0; i < size - 1; i++) {
            String srcCurrencyNum = path.p2.get(cvtPath.get(i)).p2;
            String cvtCurrencyNum = path.p2.get(cvtPath.get(i + 1)).p2;
            // Hops where both nodes share a currency contribute no factor, so a path kept in one
            // currency gives rate 1.
            if (!srcCurrencyNum.equals(cvtCurrencyNum)) {
                Long orgId = path.p2.get(cvtPath.get(i)).p1;
                // Rate models are cached in the context under the lower node's org id followed by
                // the two currency numbers and the period choice. Later paths through the same hop
                // and period reuse the model without querying again.
                ratePathModels.add(cvtPathMap.computeIfAbsent(orgId + srcCurrencyNum + cvtCurrencyNum + isCurrentRate,
                    k -> ExchangeQueryService.queryExchangeByGiven(ctx, orgId, isCurrentRate, cvtCurrencyNum, srcCurrencyNum)));
            }
        }
        //3.获取各段汇率, 计算折算汇率
        BigDecimal rate = new BigDecimal("1.000000");
        // Factors compose in hop order; dividing models divide at scale 15, HALF_UP. Example: a
        // multiply hop at 2 then a divide hop at 4 gives 1×2 = 2, then 2/4 = 0.500000000000000.
        for (RateModel m : ratePathModels){
            BigDecimal tmp = getRate(ctx,m,account,changeType,null);
            rate = m.isMultiply() ? rate.multiply(tmp) : rate.divide(tmp,15,RoundingMode.HALF_UP);
        }
        // getRate rejects null and zero per hop, so the product is non-zero whenever at least one
        // hop exists.
        return rate;
    }

    /**
     * Stores the map lazily in the context under a fixed key, so every call with the same context
     * shares one cache of path rate models.
     */
    public static  Map<String, RateModel> getCvtPathMap(ICvtContext ctx){
        String columnStore = "Checking_CTX_CvtPathRate";
        Map<String, RateModel> cvtPathMap = (Map<String, RateModel>) ctx.get(columnStore);
        if (cvtPathMap == null){
            cvtPathMap = new HashMap<>(16);
            ctx.put(columnStore,cvtPathMap);
        }
        return cvtPathMap;
    }


    /**
     * 汇率获取
     *
     * @param ctx               折算上下文
     * @param rm                汇率模型
     * @param acctNum           被计算科目的编号
     * @param chgTypeNum        被计算的变动类型编号
     * @param acctTypeAndChangeWayMap  ctx为空时使用的科目折算方式及变动类型变动方式
     *
     * @return 返回取得的汇率
     */
    public static  BigDecimal getRate(ICvtContext ctx, RateModel rm, String acctNum, String chgTypeNum, Map acctTypeAndChangeWayMap) {
        // Method lookup first, then choose a rate field by method and change way, then reject a
        // missing or zero rate; msg carries the rate name for that error.
        BigDecimal rate = null;
        ChangewayEnum cw = null;
        ExchangeEnum exc = null;
        String msg = null;
        // A non-null context takes precedence. The map is read only without a context and should
        // hold "ChangeType" as a change-type-to-ChangewayEnum map and "Account" as an
        // account-to-ExchangeEnum map. Entries of any other type are ignored and leave the value
        // null.
        if (ctx != null) {
            cw = ctx.getChangeWayOfChangeType(chgTypeNum);
            exc = ctx.getCvtExchangeOfAccount(acctNum);
        } else if (acctTypeAndChangeWayMap != null) {
            if (acctTypeAndChangeWayMap.get("ChangeType") instanceof Map && ((Map) acctTypeAndChangeWayMap.get("ChangeType")).get(chgTypeNum) instanceof ChangewayEnum) {
                cw = (ChangewayEnum) ((Map) acctTypeAndChangeWayMap.get("ChangeType")).get(chgTypeNum);
            }
            if (acctTypeAndChangeWayMap.get("Account") instanceof Map && ((Map) acctTypeAndChangeWayMap.get("Account")).get(acctNum) instanceof ExchangeEnum) {
                exc = (ExchangeEnum) ((Map) acctTypeAndChangeWayMap.get("Account")).get(acctNum);
            }
        }
        // By default the error names the method itself; the begin-year branches below replace it
        // with the specific rate name.
        if (exc != null) {
            msg = exc.getName();
        }

        // The "BOP" change type is always treated as End, whatever change way the context
        // configures for it.
        if ("BOP".equals(chgTypeNum)) {
            cw = ChangewayEnum.End;
        }
        // Under TERMINAL or AVERAGE, a change way other than the four listed leaves the rate null,
        // which fails at the final check with the method's name.
        if (ExchangeEnum.TERMINAL == exc) {
            //如果折算方式是期末汇率，则End、CREATE、THIS类变动按期末汇率，年初调整按年初汇率
            if (ChangewayEnum.End == cw || ChangewayEnum.CREATE == cw || ChangewayEnum.THIS == cw) {
                rate = rm.getPeriodendRate();
            } else if (ChangewayEnum.EARLYYEARADJUST == cw) {
                rate = rm.getBeginyearRate();
                msg = ResManager.loadKDString("年初汇率", "ConvertUtil_0","fi-bcm-business");
            }
        } else if (ExchangeEnum.AVERAGE == exc) {
            //如果折算方式是平均汇率，则End、CREATE、THIS类变动按平均汇率，年初调整按年初平均汇率
            if (ChangewayEnum.End == cw || ChangewayEnum.CREATE == cw || ChangewayEnum.THIS == cw) {
                rate = rm.getAverageRate();
            } else if (ChangewayEnum.EARLYYEARADJUST == cw) {
                rate = rm.getBeginyearAvgRate();
                msg = ResManager.loadKDString("年初平均汇率", "ConvertUtil_3","fi-bcm-business");
            }
        } else if (ExchangeEnum.CUSTOM == exc) {
            //如果折算方式是自定义汇率,则年初调整按年初自定义汇率，其它按自定义汇率
            if (ChangewayEnum.EARLYYEARADJUST == cw) {
                // Only EARLYYEARADJUST uses the begin-year custom rate; every other change way,
                // including null, gets the user-defined rate.
                rate = rm.getBeginyearUfRate();
                msg = ResManager.loadKDString("年初自定义汇率", "ConvertUtil_4","fi-bcm-business");
            } else {
                rate = rm.getUserdefineRate();
            }
        } else if (ExchangeEnum.ONE == exc) {
            rate = ONE;
        } else if (exc != null && Objects.nonNull(rm.getRateByNumber(exc.name()))) {
            rate = rm.getRateByNumber(exc.name());
        } else if (exc != null) {
            // Reached only when the named lookup above returned null, so this ends in the
            // unsupported-method exception.
            if (Objects.nonNull(rm.getRateByNumber(exc.name()))) {
                rate = rm.getRateByNumber(exc.name());
            } else {
                throw new CvtExchangeException(String.format(ResManager.loadKDString("取汇率时，遇到未支持科目[%1$s]设置的[%2$s]折算方式的折算。", "ConvertUtil_1","fi-bcm-business"), acctNum, exc.getName()));
            }
        }
        // A null method skips every branch and fails here with a null message. The zero check also
        // keeps the divisions in convert and getConvertPathRate from dividing by zero.
        if (rate == null || rate.compareTo(BCMConstant.Zero) == 0) {
            throw new CvtExchangeException(String.format(ResManager.loadKDString("不存在%s!", "ConvertUtil_2","fi-bcm-business"), msg));
        }
        return rate;
    }

    /**
     * Always reads the current-period rate model and ignores change ways, returning the begin-year
     * variant of the account's method.
     */
    public static  BigDecimal getBeginYearRate(ICvtContext ctx, String acctNum, String cvtCurrency) {
        RateModel rm = ctx.getRateModel(cvtCurrency);
        BigDecimal rate = null;
        ExchangeEnum exc = ctx.getCvtExchangeOfAccount(acctNum);
        String msg = exc.getName();
        // Unlike getRate, methods outside TERMINAL, AVERAGE, CUSTOM and ONE are not looked up by
        // name; they throw at once.
        if (ExchangeEnum.TERMINAL == exc) {
            rate = rm.getBeginyearRate();
            msg = ResManager.loadKDString("年初汇率", "ConvertUtil_0","fi-bcm-business");
        } else if (ExchangeEnum.AVERAGE == exc) {
            rate = rm.getBeginyearAvgRate();
            msg = ResManager.loadKDString("年初平均汇率", "ConvertUtil_3","fi-bcm-business");
        } else if (ExchangeEnum.CUSTOM == exc) {
            rate = rm.getBeginyearUfRate();
            msg = ResManager.loadKDString("年初自定义汇率", "ConvertUtil_4","fi-bcm-business");
        } else if (ExchangeEnum.ONE == exc) {
            rate = ONE;
        } else {
            throw new CvtExchangeException(String.format(ResManager.loadKDString("取年初汇率时，遇到未支持科目[%1$s]设置的[%2$s]折算方式的折算。", "ConvertUtil_5","fi-bcm-business"), acctNum, exc.getName()));
        }
        if (rate == null || rate.compareTo(BCMConstant.Zero) == 0) {
            throw new CvtExchangeException(String.format(ResManager.loadKDString("不存在%s!", "ConvertUtil_2","fi-bcm-business"), msg));
        }
        return rate;
    }


    /**
     * Reads the previous period's rate model and returns the period-end rate of the account's
     * method for use as an opening value.
     */
    public static BigDecimal getPrePeriodEndPeriodRate(ICvtContext ctx, String acctNum, String cvtCurrency) {
        RateModel rm = ctx.getPreRateModel(cvtCurrency);
        BigDecimal rate = null;
        ExchangeEnum exc = ctx.getCvtExchangeOfAccount(acctNum);
        String msg = exc.getName();
        // Each method maps to its plain field in the prior model: TERMINAL to period-end, AVERAGE
        // to average, CUSTOM to user-defined.
        if (ExchangeEnum.TERMINAL == exc) {
            rate = rm.getPeriodendRate();
            msg = ResManager.loadKDString("上期期末汇率", "ConvertUtil_6","fi-bcm-business");
        } else if (ExchangeEnum.AVERAGE == exc) {
            rate = rm.getAverageRate();
            msg = ResManager.loadKDString("上期期末平均汇率", "ConvertUtil_7","fi-bcm-business");
        } else if (ExchangeEnum.CUSTOM == exc) {
            rate = rm.getUserdefineRate();
            msg = ResManager.loadKDString("上期期末自定义汇率", "ConvertUtil_8","fi-bcm-business");
        } else if (ExchangeEnum.ONE == exc) {
            rate = ONE;
        } else {
            throw new CvtExchangeException(String.format(ResManager.loadKDString("取上期期末汇率时，遇到未支持科目[%1$s]设置的[%2$s]折算方式的折算。", "ConvertUtil_9","fi-bcm-business"), acctNum, exc.getName()));
        }
        if (rate == null || rate.compareTo(BCMConstant.Zero) == 0) {
            throw new CvtExchangeException(String.format(ResManager.loadKDString("不存在%s!", "ConvertUtil_2","fi-bcm-business"), msg));
        }
        return rate;
    }


    /**
     * 拷贝String arr
     *
     * @param src
     * @return
     */
    public static String[] copyArr(String[] src) {
        // Shallow copy: the array is new, but its String elements are shared with src.
        String[] copy = new String[src.length];
        System.arraycopy(src, 0, copy, 0, src.length);
        return copy;
    }


    /**
     * Null maps to 0L and strings are parsed, so non-numeric or empty text throws
     * NumberFormatException. Any other value must already be a Long, or the cast throws
     * ClassCastException.
     */
    public static Long convertObjToLong(Object obj) {
        if (obj == null) {
            return 0L;
        }
        if (obj instanceof String) {
            return Long.valueOf((String) obj);
        } else {
            return (Long) obj;
        }
    }

    /**
     * 拷贝String集合到Long set
     *
     * @param list
     * @return
     */
    public static Set<Long> convertListToLong(Collection<String> list) {
        // Duplicate numbers collapse in the set, and a null element throws NumberFormatException
        // from Long.valueOf.
        Set<Long> result = new HashSet<Long>(list.size());
        for (String s : list) {
            result.add(Long.valueOf(s));
        }
        return result;
    }

    /**
     * 拷贝Object集合到Long set
     *
     * @param list
     * @return
     */
    public static Set<Long> convertObjsToLongs(Collection<Object> list) {
        // Null elements become 0L through convertObjToLong, so several nulls add a single 0.
        Set<Long> result = new HashSet<Long>(list.size());
        for (Object s : list) {
            result.add(convertObjToLong(s));
        }
        return result;
    }

    /**
     * 拷贝Object数组到Long set，跳过空值
     *
     * @param array
     * @return
     */
    public static Set<Long> convertArrayToLong(Object[] array) {
        Set<Long> result = new HashSet<Long>(array.length);
        for (Object s : array) {
            // Unlike the collection variants, null and empty-text entries are dropped instead of
            // becoming 0L.
            if (s != null && StringUtils.isNotEmpty(s.toString())) {
                result.add(convertObjToLong(s));
            }
        }
        return result;
    }

    /**
     * 字符串转换为Long
     *
     * @param str
     * @return
     */
    public static Long convertStrToLong(String str) {
        // Null yields 0L, while empty or non-numeric text throws NumberFormatException.
        if (str == null) {
            return 0L;
        }
        return Long.valueOf(str);
    }

    /**
     * 拷贝String集合到Long set
     *
     * @param list
     * @return
     */
    public static Set<Long> convertObjsToLongArray(Collection<String> list) {
        // Same conversion as convertObjsToLongs, applied to strings, so a null element becomes 0L.
        Set<Long> result = new HashSet<>(list.size());
        for (Object s : list) {
            result.add(convertObjToLong(s));
        }
        return result;
    }

    /**
     * 拷贝Object数组到String set
     *
     * @param list
     * @return
     */
    public static Set<String> convertLongListToStringList(Object[] list) {
        Set<String> result = new HashSet<>(list.length);
        for (Object s : list) {
            // String concatenation turns a null element into the text "null" rather than skipping
            // it.
            result.add("" + s);
        }
        return result;
    }


    /**
     * @param model：模型编号
     * @param scene：场景编号
     * @param year：年度编号
     * @param period：期间编号
     * @param entity：数据的实体编号
     * @param currency：数据的币别编号
     * @param process：数据的任务编号
     * @param cvtCurrency：对应的折算币,即被折算币的编号
     * @return
     */
    public static boolean isConvertFinish(String model, String scene, String year, String period,
                            String entity, String currency, String process, String cvtCurrency) {
        // Each dimension number is resolved to its member id. A number missing from the model
        // makes the lookup return null, and the getId call then throws.
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", MemberReader.findModelIdByNum(model));
        qf.add("scene", "=", MemberReader.findScenaMemberByNum(model, scene).getId());
        qf.add("year", "=", MemberReader.findFyMemberByNum(model, year).getId());
        qf.add("period", "=", MemberReader.findPeriodMemberByNum(model, period).getId());
        qf.add("currency", "=", MemberReader.findCurrencyMemberByNum(model, currency).getId());
        qf.add("process", "=", MemberReader.findProcessMemberByNum(model, process).getId());
        qf.add("entity", "=", MemberReader.findEntityMemberByNum(model, entity).getId());
        // orgwithparent is matched against the entity number exactly as passed in, with no parent
        // prefix added here.
        qf.add("orgwithparent", "=", entity);
        qf.add("cvtcurrency", "=", MemberReader.findCurrencyMemberByNum(model, cvtCurrency).getId());
        DynamicObject status = QueryServiceHelper.queryOne("bcm_convertstatus", "status", qf.toArray());
        // True only when a status record exists and its status equals FINISH; no record counts as
        // not finished.
        return status != null && status.getInt("status") == ConvertStatusEnum.FINISH.getIndex();
    }


    /**
     * 批量更新折算状态
     *
     * @param cube          模型编号
     * @param rows          数据写入行
     * @param cvtCurrency   目标币
     */
    public static void updateConvertStatusBatch(String cube, Set<Map<String, String>> rows, String cvtCurrency) {
        // When the thread cache holds this flag, the method returns at once and writes no status.
        if (ThreadCache.exists("all_in_one_thread")){
            return;
        }

        // With a target currency, the method marks rows finished or creates their status records.
        // With null, it marks existing records as updated.
        boolean isCvt  = cvtCurrency != null;
        // Gathers member ids per dimension key across all rows. The query then filters each
        // dimension with "in", which returns every combination of the collected values, so exact
        // rows are matched afterwards through existMap.
        Map<String, Set<Long>> filters = new HashMap<>();
        for (Map<String, String> row : rows) {
            for (Map.Entry<String, String> entry : row.entrySet()) {
                String dim = entry.getKey();
                String member = entry.getValue();
                Set<Long> members = filters.computeIfAbsent(entry.getKey(), k -> new HashSet<>());
                IDNumberTreeNode node = MemberReader.findMemberByNumber(cube, dim, member);
                members.add(node.getId());
            }
        }

        Long modelId = MemberReader.findModelIdByNum(cube);
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", modelId);
        filters.forEach((k, v) -> {
            String field;
            // The scene dimension key maps to the "scene" field; every other key is used as the
            // field name unchanged.
            if (PresetConstant.SCENE_DIM.equals(k)) {
                field = "scene";
            } else {
                field = k;
            }
            qf.add(field, "in", v);
        });

        if (isCvt) {
            qf.add("cvtcurrency", "=", MemberReader.findCurrencyMemberByNum(cube, cvtCurrency).getId());
        }

        List<DynamicObject> listToUpdate = new ArrayList<>(10);
        List<DynamicObject> listToAdd = new ArrayList<>(10);
        DynamicObject[] dos = BusinessDataServiceHelper.load("bcm_convertstatus",
                "scene.id, scene.number, year.id, year.number, period.id, period.number, entity.id, entity.number, currency.id, currency.number, process.id, process.number, cvtcurrency.id, cvtcurrency.number, status, modifier, modifytime",
                qf.toArray());

        // Each loaded record is keyed by a map of its six dimension numbers. Input rows must carry
        // exactly these keys and values for existMap.get to find them, since map equality compares
        // whole maps.
        Multimap<Map<String, String>, DynamicObject> existMap = HashMultimap.create();
        for (DynamicObject dyn : dos) {
            Map<String, String> row = new HashMap<>();
            row.put(PresetConstant.SCENE_DIM, dyn.getString("scene.number"));
            row.put(PresetConstant.FY_DIM, dyn.getString("year.number"));
            row.put(PresetConstant.PERIOD_DIM, dyn.getString("period.number"));
            String entityNumber = dyn.getString("entity.number");
            // For ADJ records, an entity number without "_" gets its parent's number prefixed, so
            // it matches the row form. Example: entity E1 under parent G1 becomes "G1_E1".
            if ("ADJ".equals(dyn.getString("process.number"))){
                if (!entityNumber.contains("_")) {
                    //取父级编码
                    String parentNumber = MemberReader.findEntityMemberById(cube, dyn.getLong("entity.id")).getParent().getNumber();
                    entityNumber = parentNumber + "_" + entityNumber;
                }else {
                    entityNumber = dyn.getString("entity.number");
                }
            }else {
                entityNumber = dyn.getString("entity.number");
            }
            row.put(PresetConstant.ENTITY_DIM, entityNumber);
            row.put(PresetConstant.CURRENCY_DIM, dyn.getString("currency.number"));
            row.put(PresetConstant.PROCESS_DIM, dyn.getString("process.number"));
            existMap.put(row, dyn);
        }

        if (isCvt) {
            for (Map<String, String> row : rows) {
                // Rows already in the target currency need no translation status and are skipped.
                if (Objects.equals(row.get(PresetConstant.CURRENCY_DIM), cvtCurrency)) {
                    continue;
                }
                Collection<DynamicObject> existDyn = existMap.get(row);
                // Rows with matching records are marked FINISH; rows without a match get a new
                // record instead.
                if (existDyn != null && !existDyn.isEmpty()) {
                    for (DynamicObject dynamicObject : existDyn) {
                        dynamicObject.set("status", ConvertStatusEnum.FINISH.getIndex());
                        dynamicObject.set("modifier", RequestContext.get().getUserId());
                        dynamicObject.set("modifytime", TimeServiceHelper.now());
                        listToUpdate.add(dynamicObject);
                    }
                } else {
                    DynamicObject info = BusinessDataServiceHelper.newDynamicObject("bcm_convertstatus");
                    info.set("id", GlobalIdUtil.genGlobalLongId());
                    info.set("model", modelId);
                    info.set("scene", MemberReader.findScenaMemberByNum(cube, row.get(PresetConstant.SCENE_DIM)).getId());
                    info.set("year", MemberReader.findFyMemberByNum(cube, row.get(PresetConstant.FY_DIM)).getId());
                    info.set("period", MemberReader.findPeriodMemberByNum(cube, row.get(PresetConstant.PERIOD_DIM)).getId());
                    info.set("currency", MemberReader.findCurrencyMemberByNum(cube, row.get(PresetConstant.CURRENCY_DIM)).getId());
                    info.set("cvtcurrency", MemberReader.findCurrencyMemberByNum(cube, cvtCurrency).getId());
                    // The entity id is looked up with the row's entity number as given, while
                    // orgwithparent below gets the ADJ parent prefix.
                    info.set("entity", MemberReader.findEntityMemberByNum(cube, row.get(PresetConstant.ENTITY_DIM)).getId());
                    info.set("process", MemberReader.findProcessMemberByNum(cube, row.get(PresetConstant.PROCESS_DIM)).getId());
                    String orgwithParent = row.get(PresetConstant.ENTITY_DIM);
                    if ("ADJ".equals(row.get(PresetConstant.PROCESS_DIM))){
                        String entity = row.get(PresetConstant.ENTITY_DIM);
                        if (!entity.contains("_")) {
                            //取父级编码
                            String parentNumber = MemberReader.findEntityMemberByNum(cube, entity).getParent().getNumber();
                            orgwithParent = parentNumber+"_"+entity;
                        }
                    }
                    info.set("orgwithparent",orgwithParent);
                    info.set("status", ConvertStatusEnum.FINISH.getIndex());
                    info.set("modifier", RequestContext.get().getUserId());
                    info.set("modifytime", TimeServiceHelper.now());
                    listToAdd.add(info);
                }
            }
        } else {
            // 非折算币，将已存在的折算状态置为已更新
            for (Map<String, String> row : rows) {
                // cvtCurrency is null in this branch, so only rows whose currency is also null are
                // skipped.
                if (Objects.equals(row.get(PresetConstant.CURRENCY_DIM), cvtCurrency)) {
                    continue;
                }
                Collection<DynamicObject> existDyn = existMap.get(row);
                // No record is created here; a row with no stored status is left untouched, and
                // matching records become UPDATED.
                if (existDyn != null) {
                    for (DynamicObject dynamicObject : existDyn) {
                        dynamicObject.set("status", ConvertStatusEnum.UPDATED.getIndex());
                        dynamicObject.set("modifier", RequestContext.get().getUserId());
                        dynamicObject.set("modifytime", TimeServiceHelper.now());
                        listToUpdate.add(dynamicObject);
                    }
                }
            }
        }

        // Changed records go through update and new ones through save; both run only when their
        // list is non-empty.
        if (listToUpdate.size() > 0) {
            SaveServiceHelper.update(listToUpdate.toArray(new DynamicObject[]{}));
        }
        if (listToAdd.size() > 0) {
            SaveServiceHelper.save(listToAdd.toArray(new DynamicObject[]{}));
        }
    }

}
