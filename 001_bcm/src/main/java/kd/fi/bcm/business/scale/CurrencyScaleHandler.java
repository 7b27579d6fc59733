/*
 * Rounds the money measure of cells about to be saved to an OLAP cube. handle resolves the model
 * and builds an ordered list of Scenario, Account, ChangeType and the model's user-defined
 * dimensions. It loads the data types of their members, and for each numeric money cell the first
 * typed member decides whether the cell is a currency amount. Currency cells are rounded to the
 * account's scale when the account has one, otherwise to the scale set on the scenario member for
 * the cell's currency (default 2), and written back into the same CellSet. Other cells, and cells
 * in a TCF process member, at most have BigDecimal values trimmed to 15 decimals.
 */
package kd.fi.bcm.business.scale;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.MembersKey;
import kd.bos.olap.dataSources.FixedDimension;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyScaleEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.util.DataTypeCacheUtil;
import kd.fi.bcm.common.util.QFBuilder;

import kotlin.Pair;

public class CurrencyScaleHandler {
    /**
     * Scale returned by getCurrencyScale when the scenario has no scale entry for the currency, or
     * the entry's scale is empty.
     */
    public static final int DEF_CURRENCY_SCALE = 2;
    /**
     * Sentinel passed to handleCurrency when the cell's account has no scale, telling it to fall
     * back to the scenario and currency scale.
     */
    public static final int DISABLE_ACCOUNT_SCALE = -5;
    /**
     * Dimensions checked first, in this order, when getDimCellDataType picks a cell's data type;
     * getHandleCurrenFlag always loads types for them.
     */
    private static final List<String> preSetDimensions = Collections.unmodifiableList(Arrays.asList(
            "Scenario","Account","ChangeType"));

    public static void handle(DynamicObject currencyTree,String currencyNumber) {
    }

    /**
     * Returns the numbers of process members in the given model whose long number starts with
     * Process!TCF. The result is held in the global cache under one key per cube, so the query
     * runs only when that node is not cached yet. Lists.transform gives a view that maps each
     * loaded object to its number on access.
     */
    private static List<String> getAllTcfChildMember(String cubeCatalog) {
        return GlobalCacheServiceHelper.getOrLoadNode("getAllTcfChild" + cubeCatalog,
                () -> {
                    QFilter tcfFilter = new QFilter("longnumber","like","Process!TCF%");
                    QFilter modelFilter = new QFilter("model.number", "=", cubeCatalog);
                    Map<Object, DynamicObject> dimObj = BusinessDataServiceHelper.loadFromCache(
                            "bcm_processmembertree", "number", new QFilter[]{tcfFilter,modelFilter});
                    return Lists.transform(new ArrayList<>(dimObj.values()), dyna -> dyna.getString("number"));
                });
    }


    /**
     * Account and Process must each be either a fixed dimension or a key dimension, or
     * getMemberInfoPair throws KDBizException. Currency and Scenario are resolved only for cells
     * judged to be currency amounts.
     */
    public static void handle(SaveCommandInfo info, CellSet cellSets, String cubeCatalog) {
        Map<String,DataTypeEnum> dataTypeCache = new HashMap<>();
        List<String> dims = info.getDimensions();
        List<FixedDimension> fixedDimensions = info.getFixedDimensions();
        List<String> userDefined = null;

        // Collects the model's dimensions that use the user-defined member tree, in dseq order, so
        // they follow the preset dimensions in dimlist and are consulted in that order.
        userDefined = new ArrayList<>();
        // A bcm_model with this number is needed; its id scopes the dimension, data type and
        // account scale lookups.
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model","id",new QFBuilder("number","=",cubeCatalog).toArray());
        long modelId = model.getLong("id");
        QFilter qFilter = new QFilter("model", "=", modelId);
        DynamicObjectCollection col = QueryServiceHelper
                .query("bcm_dimension", "number", new QFilter[]{qFilter}, "dseq");
        for (DynamicObject dot : col) {
            if (ChkCheckServiceHelper.getDimMembEntityNumByDimNum(dot.getString("number"))
                    .equals("bcm_userdefinedmembertree")) {
                userDefined.add(dot.getString("number"));
            }
        }
        // Order matters: getDimCellDataType returns the type of the first dimension here whose
        // current member has one, so Scenario outranks Account, then ChangeType, then user-defined
        // dimensions.
        List<String> dimlist = new ArrayList<>();
        dimlist.addAll(CurrencyScaleHandler.preSetDimensions);
        dimlist.addAll(userDefined);


        // Replaces the empty map above with the types of every preset or user-defined dimension
        // found among the fixed and key dimensions.
        dataTypeCache = getHandleCurrenFlag(modelId, dims, fixedDimensions);

        // Fixed dimensions have one member for the whole save, so they are put in once; key
        // dimensions are overwritten for each cell in the loop below.
        Map<String,String> cellDim = new HashMap<>(16);
        for (FixedDimension fixedDimension : fixedDimensions) {
            cellDim.put(fixedDimension.getName(), fixedDimension.getValue());
        }

        String fMoney = FacTabFieldDefEnum.FIELD_MONEY.getField();
        // A first pass over every money cell gathers its account member, so account scales are
        // read once for the whole set instead of per cell.
        Iterator<Pair<MembersKey, Object>> accountIterator = cellSets.getMetricEntries(fMoney);
        List<String> accountNumberList = new ArrayList<>(16);
        while (accountIterator.hasNext()) {
            MembersKey key = accountIterator.next().getFirst();
            String accountMember = getMemberNumberByKey("Account", key, info);
            accountNumberList.add(accountMember);
        }

        // Accounts without a stored scale map to null here, which is why the lookup below keeps
        // the DISABLE_ACCOUNT_SCALE default for them.
        Map<String, Integer> accountMap = CurrencyScaleHandler.getAccountScale(modelId, accountNumberList);
        for (String measure : info.getMeasures()) {
            if (!measure.equals(fMoney)) {
                continue;
            }
            Iterator<Pair<MembersKey, Object>> it = cellSets.getMetricEntries(fMoney);
            // Index -1 means Process is fixed and its member is the pair's second value; otherwise
            // the member sits at that position in each cell's key.
            Pair<Integer, String> processPair = getMemberInfoPair("Process", info);
            int processIndex = processPair.getFirst();
            List<String> tcfNumbers = getAllTcfChildMember(cubeCatalog);

            // Holds the scenario and currency scale per scenario and currency for the rest of this
            // save, so each pair is queried once.
            Map<String, Integer> scaleCache = new HashMap<>(16);
            while (it.hasNext()) {

                Pair<MembersKey, Object> entry = it.next();
                Object value = entry.getSecond();
                // Null and non-numeric values are left untouched.
                if (!(value instanceof Number)) {
                    continue;
                }
                MembersKey key = entry.getFirst();
                // Key positions line up with info.getDimensions(), so position i holds the member
                // of dims.get(i).
                for(int i=0;i<dims.size();i++)
                    cellDim.put(dims.get(i),key.get(i).toString());
                // 处理精度
                String processMember = null;
                if(processIndex == -1){
                    processMember = processPair.getSecond();
                }
                else {
                    processMember = key.getKey(processIndex);
                }
                // 判断机制择为金额则处理精度

                DataTypeEnum dimCellDataType = getDimCellDataType(dataTypeCache,cellDim, dimlist);

                // A cell is rounded to a currency scale only if its process is not a TCF member
                // and its first typed dimension member is CURRENCY. Because getDimCellDataType
                // falls back to CURRENCY, a cell with no typed members is treated as a currency
                // amount.
                if (tcfNumbers.contains(processMember)|| dimCellDataType == null || DataTypeEnum.CURRENCY != dimCellDataType) {
                    // For these cells, when the type code is 0, 2 or 5, a BigDecimal with more
                    // than 15 decimals is rounded half-up to 15; for example a value of scale 18
                    // becomes scale 15. Values with 15 or fewer decimals are not rewritten.
                    if(dimCellDataType != null&&Arrays.asList(0, 2, 5).contains(dimCellDataType.getCode())) {
                        if(value instanceof BigDecimal) {
                            BigDecimal bigDecimal = (BigDecimal) value;
                            if(bigDecimal.scale()>15){
                                value = bigDecimal.setScale(15, RoundingMode.HALF_UP);
                                cellSets.set(getCoordinates(key), fMoney, value);
                            }
                        }
                    }
                    continue;
                }

                // Reached only for currency cells, so a missing Currency or Scenario dimension
                // fails the save only when such a cell exists.
                String currencyMember = getMemberNumberByKey("Currency", key, info);
                String scenarioMember = getMemberNumberByKey("Scenario", key, info);
                String accountMember = getMemberNumberByKey("Account", key, info);

                // An account scale, when present, takes precedence over the scenario and currency
                // scale inside handleCurrency.
                int accountScale = DISABLE_ACCOUNT_SCALE;
                if (accountMap.get(accountMember) != null) {
                    accountScale = accountMap.get(accountMember);
                }
                handleCurrency(cubeCatalog, cellSets, fMoney, new Pair<>(scenarioMember ,currencyMember), entry,
                        scaleCache, accountScale);
            }
        }
    }

    /**
     * 取得预置维度和自定义维度成员的数据类型
     */
    private static Map<String,DataTypeEnum> getHandleCurrenFlag(Long modelId,List<String> dims,List<FixedDimension> fixedDimensions) {
        // Loads types only for preset dimensions and for dimensions whose member tree is the
        // user-defined one; other dimensions add nothing. Each loaded map is merged with putAll,
        // so a key loaded twice keeps the later value. Callers look the result up by dimension,
        // underscore, member number.
        Map<String, DataTypeEnum> dataTypeCache = new HashMap<>();
        for (String dim : dims) {
            // 收集预置维度和自定义维度成员的数据类型
            if (!preSetDimensions.contains(dim)) {
                if(ChkCheckServiceHelper.getDimMembEntityNumByDimNum(dim)
                        .equals("bcm_userdefinedmembertree")) {
                    Map<String, DataTypeEnum> dataTypeMap = DataTypeCacheUtil
                            .autowireCacheInfo(modelId, DimEntityNumEnum.getEntieyNumByNumber(dim), dim);
                    dataTypeCache.putAll(dataTypeMap);
                }
            } else {
                Map<String, DataTypeEnum> dataTypeMap = DataTypeCacheUtil
                        .autowireCacheInfo(modelId, DimEntityNumEnum.getEntieyNumByNumber(dim), dim);
                dataTypeCache.putAll(dataTypeMap);
            }
        }
        // Fixed dimensions are treated the same way as key dimensions, since a cell's data type
        // may come from either.
        for(FixedDimension dim:fixedDimensions){
            // 收集预置维度和自定义维度成员的数据类型
            if (!preSetDimensions.contains(dim.getName())) {
                if(ChkCheckServiceHelper.getDimMembEntityNumByDimNum(dim.getName())
                        .equals("bcm_userdefinedmembertree")) {
                    Map<String, DataTypeEnum> dataTypeMap = DataTypeCacheUtil
                            .autowireCacheInfo(modelId, DimEntityNumEnum.getEntieyNumByNumber(dim.getName()), dim.getName());
                    dataTypeCache.putAll(dataTypeMap);
                }
            } else {
                Map<String, DataTypeEnum> dataTypeMap = DataTypeCacheUtil
                        .autowireCacheInfo(modelId, DimEntityNumEnum.getEntieyNumByNumber(dim.getName()), dim.getName());
                    dataTypeCache.putAll(dataTypeMap);
            }
        }
        return dataTypeCache;
    }

    /**
     * 处理维值成员属性
     * @param dataTypeCache 维值的属性哈希
     * @param cellDim 当前维值表
     * @param dimlists 需要处理的维度集合
     * @return true 处理，false不处理
     */
    private static boolean hanleDimCellDataType(Map<String, DataTypeEnum> dataTypeCache, Map<String, String> cellDim,
                                                List<String> dimlists) {
        for (String dim:dimlists) {
            DataTypeEnum dataTypeEnum = dataTypeCache.get(dim+"_"+cellDim.get(dim));
            if ("Scenario".equals(dim)) {
                if(DataTypeEnum.CURRENCY == dataTypeEnum) {
                    return true;
                } else if (dataTypeEnum != null) {
                    return false;
                }
            }
            if ("Account".equals(dim)) {
                if(DataTypeEnum.CURRENCY == dataTypeEnum) {
                    return true;
                } else if (dataTypeEnum != null) {
                    return false;
                }
            }
            if ("ChangeType".equals(dim)) {
                if(DataTypeEnum.CURRENCY == dataTypeEnum) {
                    return true;
                } else if (dataTypeEnum != null) {
                    return false;
                }
            }
            if(ChkCheckServiceHelper.getDimMembEntityNumByDimNum(dim)
                    .equals("bcm_userdefinedmembertree")) {
                if(DataTypeEnum.CURRENCY == dataTypeEnum) {
                    return true;
                } else if (dataTypeEnum != null) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * 获取单元格的属性
     * @param dimlists 只取最先遇到的
     */
    private static DataTypeEnum getDimCellDataType(Map<String, DataTypeEnum> dataTypeCache, Map<String, String> cellDim,
                                                List<String> dimlists) {
        // Walks dimlists in order and returns the type cached under dim_member for the first
        // dimension that has one, provided that dimension is preset or user-defined. For example,
        // if the Scenario member is typed and the Account member is not, the Scenario type wins;
        // if neither is typed, ChangeType and then user-defined dimensions are tried. With no
        // typed member the cell counts as CURRENCY.
        for (String dim:dimlists) {
            DataTypeEnum dataTypeEnum = dataTypeCache.get(dim+"_"+cellDim.get(dim));
            if(dataTypeEnum != null) {
                if ("Scenario".equals(dim)
                        || "Account".equals(dim)
                        || "ChangeType".equals(dim)) {
                    return dataTypeEnum;
                }
                if(ChkCheckServiceHelper.getDimMembEntityNumByDimNum(dim)
                        .equals("bcm_userdefinedmembertree")) {
                    return dataTypeEnum;
                }
            }
        }
        return DataTypeEnum.CURRENCY;
    }


    /**
     * Only trims: each BigDecimal money value with more than 15 decimals is rounded half-up to 15
     * and written back. Other numeric types, and values with 15 or fewer decimals, are unchanged.
     * Unlike handle, it ignores data types, accounts and currencies.
     */
    public static void handleToOlapScale(SaveCommandInfo info, CellSet cellSets) {
        String fMoney = FacTabFieldDefEnum.FIELD_MONEY.getField();
        for (String measure : info.getMeasures()) {
            if (!measure.equals(fMoney)) {
                continue;
            }
            Iterator<Pair<MembersKey, Object>> it = cellSets.getMetricEntries(fMoney);
            while (it.hasNext()) {
                Pair<MembersKey, Object> entry = it.next();
                MembersKey key = entry.getFirst();
                Object value = entry.getSecond();
                if(value instanceof BigDecimal) {
                    BigDecimal bigDecimal = (BigDecimal) value;
                    if(bigDecimal.scale()>15){
                        value = bigDecimal.setScale(15, RoundingMode.HALF_UP);
                        cellSets.set(getCoordinates(key), fMoney, value);
                    }
                }
            }
        }
    }

    /**
     * Resolves a dimension's member for one cell: the fixed value when the dimension is fixed,
     * otherwise the key component at the dimension's position. Throws KDBizException through
     * getMemberInfoPair when the dimension is in neither list.
     */
    private static String getMemberNumberByKey(String dimKey, MembersKey key, SaveCommandInfo info) {
        Pair<Integer, String> pair = getMemberInfoPair(dimKey, info);
        int index = pair.getFirst();
        String member = null;
        if (index == -1) {
            member = pair.getSecond();
        } else {
            member = key.getKey(index);
        }
        return member;
    }

    /**
     * Chooses the scale, rounds the value and writes it back at the same coordinates. The cache
     * key joins scenario and currency with no separator. A number that is not a BigDecimal is
     * converted through its string form, so a Double 0.1 becomes exactly 0.1 rather than its
     * binary expansion.
     */
    public static void handleCurrency(String cubecatalog, CellSet cellSets, String fMoney, Pair<String, String> pair,
            Pair<MembersKey, Object> entry, Map<String, Integer> scaleCache, int accountScale) {
        String combinaKey = pair.getFirst() + pair.getSecond();
        Integer scale = scaleCache.get(combinaKey);

        // An account scale is used as is and never cached; the cache is filled only on the
        // scenario and currency path.
        if (accountScale != DISABLE_ACCOUNT_SCALE) {
            scale = accountScale;
        } else if (scale == null) {
            scale = getCurrencyScale(pair, cubecatalog);
            scaleCache.put(combinaKey, scale);
        }
        MembersKey key = entry.getFirst();
        Object value = entry.getSecond();
        BigDecimal result = value instanceof BigDecimal ? (BigDecimal) value: new BigDecimal(value.toString());

        result = handleByScaleEnum(result,scale);

        cellSets.set(getCoordinates(key), fMoney, result);
    }

    /**
     * Maps the numeric scale to a CurrencyScaleEnum and rounds half-up. Unit constants round to a
     * power of ten: with unit 3, 12345.6 is divided to 12.3456, rounded to 12, and multiplied back
     * to 12000. Decimal constants call setScale with the scale itself, so 2 turns 1.005 into 1.01.
     * Any other constant returns the value unchanged.
     */
    public static BigDecimal handleByScaleEnum(BigDecimal value, Integer scale) {
        CurrencyScaleEnum scaleEnum = CurrencyScaleEnum.value(scale.toString());
        // Only the magnitude of the enum's value is used as the power of ten.
        int unit = Math.abs(Integer.parseInt(scaleEnum.value));
        switch (scaleEnum) {
            case TENTHOUSAND:
            case THOUSAND:
            case HUNDRED:
            case TEN:
            case ONE:
                // divide returns scale 0 and TEN.pow has scale 0, so the product written back also
                // has scale 0.
                BigDecimal tenNum = BigDecimal.TEN.pow(unit);
                value = value.divide(tenNum,0,RoundingMode.HALF_UP);
                value = value.multiply(tenNum);
                break;
            case ONESCALE:
            case TWOSCALE:
            case THIRDSCALE:
            case FOURSCALE:
            case FIVESCALE:
            case SIXSCALE:
            case SEVENSCALE:
            case EIGHTSCALE:
            case NINESCALE:
            case TENSCALE:
            case ELEVENSCALE:
            case TWELVESCALE:
            case THIRTYSCALE:
            case FOURTYSCALE:
            case FIFTYSCALE:
                value = value.setScale(scale,RoundingMode.HALF_UP);
                break;
        }
        return value;
    }

    /**
     * Copies each component of the key, in order, into the coordinate array that CellSet.set
     * expects.
     */
    private static String[] getCoordinates(MembersKey key) {
        int count = key.getCount();
        String[] coordinates = new String[count];
        for (int i = 0; i < count; i++) {
            coordinates[i] = key.getKey(i);
        }
        return coordinates;
    }

    /**
     * Queries the scenario member of the given model together with its scale entry for the
     * currency. With no matching row, or an empty scale, it returns DEF_CURRENCY_SCALE. Nothing is
     * cached here, so handle keeps its own per-save cache.
     */
    public static Integer getCurrencyScale(Pair<String,String> pair, String cubeNumber) {
        String scenario = pair.getFirst();
        String currency = pair.getSecond();
        String selectFields = "scaleentry.scale as scale";
        QFilter modelFilter = new QFilter("model.number", "=", cubeNumber);
        QFilter scenarioFilter = new QFilter("number", "=", scenario);
        QFilter currencyFilter = new QFilter("scaleentry.currency.number", "=", currency);

        QFilter[] filters = new QFilter[]{modelFilter, scenarioFilter, currencyFilter};
        DynamicObject dimObj = QueryServiceHelper.queryOne("bcm_scenemembertree", selectFields,
                filters);
        if (dimObj == null || dimObj.get("scale") == null) {
            return DEF_CURRENCY_SCALE;
        } else {
            return dimObj.getInt("scale");
        }
    }

    /**
     * Same lookup as the pair version, but memoized in ThreadCache under scenario_currency_cube,
     * so later calls on the same thread for that triple reuse the first result.
     */
    public static Integer getCurrencyScale(String scenario, String currency, String cubeNumber) {
        return ThreadCache.get(scenario+"_"+currency+"_"+cubeNumber,()->{
            String selectFields = "scaleentry.scale as scale";
            QFilter modelFilter = new QFilter("model.number", "=", cubeNumber);
            QFilter scenarioFilter = new QFilter("number", "=", scenario);
            QFilter currencyFilter = new QFilter("scaleentry.currency.number", "=", currency);

            QFilter[] filters = new QFilter[]{modelFilter, scenarioFilter, currencyFilter};
            DynamicObject dimObj = QueryServiceHelper.queryOne("bcm_scenemembertree", selectFields,
                    filters);
            if (dimObj == null || dimObj.get("scale") == null) {
                return DEF_CURRENCY_SCALE;
            } else {
                return dimObj.getInt("scale");
            }
        });
    }

    /**
     * Turns the common Pair's p1 and p2 into scenario and currency and delegates to the uncached
     * lookup.
     */
    public static Integer getCurrencyScaleAdapter(kd.fi.bcm.common.Pair<String, String> pair, String cubeNumber) {
        return getCurrencyScale(new Pair<String, String>(pair.p1, pair.p2), cubeNumber);
    }


    /**
     * Fixed dimensions are searched first and answer with index -1 and the fixed member; otherwise
     * the answer is the dimension's index in the key list with an empty string. A dimension named
     * in both lists resolves as fixed. If it is in neither, a KDBizException with a localized
     * message naming the dimension stops the save.
     */
    private static Pair<Integer, String> getMemberInfoPair(String dimension, SaveCommandInfo info) {
        List<FixedDimension> fixedDimensions = info.getFixedDimensions();
        List<String> dimensions = info.getDimensions();
        for (int i = 0; i < fixedDimensions.size(); i++) {
            FixedDimension dim = fixedDimensions.get(i);
            if (dim.getName().equals(dimension)) {
                return new Pair<>(-1, dim.getValue());
            }
        }
        for (int i = 0; i < dimensions.size(); i++) {
            String dim = dimensions.get(i);
            if (dim.equals(dimension)) {
                return new Pair<>(i, "");
            }
        }
        throw new KDBizException(
                String.format(ResManager.loadKDString("保存数据失败，处理精度时未获取到相关维度成员：%s", "CurrencyScaleHandler_0", "fi-bcm-business", new Object[0]), dimension));
    }

    /**
     * 得到指定科目集合的精度。
     */
    public static Map<String, Integer> getAccountScale(long modelId, Collection<String> accountNumberList) {
        // Each requested account becomes a key, with null as its value when the model has no scale
        // for it; duplicate account numbers collapse into one entry.
        Map<String, Integer> accountMap = CurrencyScaleHandler.getAccountScale(modelId);
        Map<String, Integer> accountMapinlist = new HashMap<>(accountNumberList.size());
        for (String account : accountNumberList) {
            accountMapinlist.put(account, accountMap.get(account));
        }
        return accountMapinlist;
    }

    /**
     * 获取所有的科目精度。
     */
    public static Map<String, Integer> getAccountScale(long modelId) {
        // Loads all account scales of the model once per thread, under accountScale plus the model
        // id. If an account number appears in several rows, the last row read wins.
        return ThreadCache.get("accountScale"+modelId,()->{
            String selectField = "accountnumber,scale";
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add(new QFilter("model", "=", modelId));
            DynamicObjectCollection accountList = QueryServiceHelper.query("bcm_accountscale", selectField, qfBuilder.toArray());
            Map<String, Integer> accountMap = new HashMap<>(accountList.size());
            for (DynamicObject account : accountList) {
                accountMap.put(account.getString("accountnumber"), account.getInt("scale"));
            }
            return accountMap;
        });
    }

    /**
     * 获取科目精度
     */
    public static Integer getNewCurrencyScale(long modelId,String scenario,String currency,String accNum) {

        // The account scale wins when present; otherwise the model's scenario and currency scale
        // is used. Because getOrDefault's argument is evaluated first, the model number and
        // currency scale are looked up even when the account has a scale.
        Map<String, Integer> accScaleMap = CurrencyScaleHandler.getAccountScale(modelId);
        return accScaleMap.getOrDefault(accNum,
                CurrencyScaleHandler.getCurrencyScale(scenario, currency, MemberReader.findModelNumberById(modelId)));

    }
}
