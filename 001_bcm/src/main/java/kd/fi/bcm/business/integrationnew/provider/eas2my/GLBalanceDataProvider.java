/*
 * Loads general-ledger balances through GlServiceHelper for each source account book type named in
 * the mapping rows, and turns them into rows of one shared StdMdDataSet. beforeLoadData must run
 * first: it builds the single-dimension map model and the assist-item sets that doLoadData reads.
 * doLoadData maps the selected org, year, period and currency to source values and stores them in
 * the context. For each book type it then loads the book, rebuilds the account maps and fills two
 * query parameters, one with and one without profit-and-loss subtraction. It sends the non-empty
 * ones to the service. collectData parses each JSON reply, derives amounts from the account
 * direction and appends the rows.
 */
package kd.fi.bcm.business.integrationnew.provider.eas2my;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.dimension.data.DimensionMsgCache;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.filter.FilterFactory;
import kd.fi.bcm.business.integrationnew.filter.IFilter;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;
import kd.fi.bcm.business.integrationnew.provider.AbstractDataProvider;
import kd.fi.bcm.business.integrationnew.provider.standard2my.StdMdDataSet;
import kd.fi.bcm.business.integrationnew.provider.standard2my.StdMdRow;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.integrationnew.util.SingleMapModel;
import kd.fi.bcm.business.model.BalanceQueryParamApi;
import kd.fi.bcm.business.model.GlServiceHelper;
import kd.fi.bcm.business.util.IntergrationUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class GLBalanceDataProvider extends AbstractDataProvider {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(GLBalanceDataProvider.class);
    /**
     * These twelve balance fields are added as selectors to every query; collectData reads the
     * local debit, credit, year and end amounts from the reply.
     */
    private static final Set<String> fetchtype = new HashSet<>(Arrays.asList(
        "yeardebitqty",
        "debitqty",
        "creditqty",
        "yeardebitlocal",
        "beginqty",
        "yearcreditlocal",
        "endqty",
        "creditlocal",
        "yearcreditqty",
        "debitlocal",
        "beginlocal",
        "endlocal"));
    private static final String ORGID = "orgid";
    private static final String ORGNUMBER = "orgnumber";
    private static final String COMASSIST = "comassist";
    private static final String ALL = "*";
    private static final String IGNORE = "IGNORE";
    /**
     * 会计科目编码与其核算项目编码
     */
    private Map<String, Set<String>> accountNumMap;
    /**
     * 会计科目方向
     */
    private Map<String, Integer> accountDcMap;
    /**
     * 单维映射模型
     */
    private SingleMapModel singleMapModel;
    /**
     * 在ctx的单维映射表中定义了的核算项目
     */
    private Set<String> asstInSingle;
    /**
     * 在源头核算结构中定义的核算项目
     */
    private Set<String> asstInDef;
    /**
     * 集成一次的所有组合都查找一遍
     */
    private StdMdDataSet dataSet;

    public GLBalanceDataProvider(IIntegrateContext ctx) {
        super(ctx);
    }

    /**
     * Registers entity, currency, year and period as mapping targets so the later getSrc lookups
     * in getGLPeriodNum and getSrcCurrency can resolve source members.
     */
    @Override
    protected void beforeLoadData() {
        //维度成员映射
        DimensionMsgCache dimCache = new DimensionMsgCache(_ctx.getModel().p1);
        singleMapModel = new SingleMapModel(_ctx);
        singleMapModel.buildTar(dimCache.getDimId(DimTypesEnum.ENTITY.getNumber()));
        singleMapModel.buildTar(dimCache.getDimId(DimTypesEnum.CURRENCY.getNumber()));
        singleMapModel.buildTar(dimCache.getDimId(DimTypesEnum.YEAR.getNumber()));
        singleMapModel.buildTar(dimCache.getDimId(DimTypesEnum.PERIOD.getNumber()));
        asstInSingle = IntegrationUtil.getAsstInSingle(_ctx);
        asstInDef = IntegrationUtil.getAsstInSrcDef(_ctx);

        dataSet = new StdMdDataSet();
    }

    @Override
    protected IDataSet<IRow> doLoadData() {
        // The source org map supplies orgid and orgnumber, and optionally comassist, which
        // buildQueryParam passes on.
        Map<String, Object> srcOrgMap = IntegrationUtil.getSrcOrgProfitCenter(_ctx, singleMapModel);
        Pair<Long, String> srcOrg = Pair.onePair((Long)srcOrgMap.get(ORGID), (String)srcOrgMap.get(ORGNUMBER));
        String GLPeriod = getGLPeriodNum();
        String srcCurrency = getSrcCurrency();
        //将映射后的组织、期间、币别放入上下文
        setMessage2ctx(srcOrg, GLPeriod, srcCurrency);
        Set<String> bookTypes = getAllBookTypes();
        for (String bookType : bookTypes) {
            DynamicObject book = getAccountBook(srcOrg.p2, bookType);
            // The account maps are replaced for each book type, so collectData, called later in
            // the same iteration, always sees the accounts of the current book's account table.
            buildAccountMap(srcOrg.p1, book.getLong("accounttable.id"), book.getString("periodType.number"), GLPeriod);
            //不考虑损益结转
            BalanceQueryParamApi noSubParam =
                buildQueryParam(false, bookType, srcOrg.p2, srcOrgMap, srcCurrency, GLPeriod, book.getString(
                    "accounttable.number"));
            //考虑损益结转
            BalanceQueryParamApi subParam =
                buildQueryParam(true, bookType, srcOrg.p2, srcOrgMap, srcCurrency, GLPeriod, book.getString(
                    "accounttable.number"));
            // Rows mapped to another book type are skipped. Change types SY and SL (any case) go
            // to the query with profit-and-loss subtraction; all others go to the plain query.
            _ctx.getCombineMappedGroup().forEach(e -> e.forEach(mappedRow -> {
                if (!bookType.equals((mappedRow.getSrcMapped().get("AccountBookType")).getNumber()))
                    return;
                String fetchType = (mappedRow.getSrcMapped().get("ChangeType")).getNumber();
                boolean needSub = "SY".equalsIgnoreCase(fetchType) || "SL".equalsIgnoreCase(fetchType);
                MappedSourceItem srcAccount = (mappedRow.getSrcMapped().get("AccountView"));
                Set<String> queryAccount = getQueryAccount(srcAccount);
                for (String account : queryAccount) {
                    // The lookup is never null here, because getQueryAccount returns only keys of
                    // accountNumMap.
                    Set<String> asstNumSet = this.accountNumMap.get(account);
                    /**
                     * 映射行组合中使用的核算项目
                     */
                    Set<String> asstInCombo = IntegrationUtil.getAsstInCombo(mappedRow);
                    //取源头核算项目的值，只保留该科目挂有的核算项目
                    Set<String> allAsst = IntegrationUtil.getAsstInAll(asstInCombo, asstInSingle, asstInDef);
                    // Narrows the assist items in use to those the account actually carries. If
                    // the account has none, the account is still added, with an empty group.
                    allAsst.retainAll(asstNumSet);
                    //去重
                    Map<String, String> assGroup = new HashMap<>();
                    allAsst.forEach(num -> {
                        String s = assGroup.put(num, null);
                    });
                    if (needSub) {
                        subParam.addAccountAssgrp(account, assGroup);
                        assGroup.keySet().forEach(subParam::addGroupBy);
                    } else {
                        noSubParam.addAccountAssgrp(account, assGroup);
                        assGroup.keySet().forEach(noSubParam::addGroupBy);
                    }
                }
            }));
            // The balance service is called only when at least one account was added, so a book
            // type whose rows matched no accounts issues no query.
            if (!noSubParam.getAccountAssgrp().isEmpty()) {
                Map<String, Object> noSubResult = GlServiceHelper.getBalance(noSubParam);
                collectData((String)noSubResult.get("getData"), false, bookType);
                log.info("GLBalanceDataProvider noSubParam: " + noSubParam.toString());
                log.info("GLBalanceDataProvider noSubResult: " + noSubResult.get("getData"));
            }
            if (!subParam.getAccountAssgrp().isEmpty()) {
                Map<String, Object> subResult = GlServiceHelper.getBalance(subParam);
                collectData((String)subResult.get("getData"), true, bookType);
                log.info("GLBalanceDataProvider subParam: " + subParam.toString());
                log.info("GLBalanceDataProvider subResult: " + subResult.get("getData"));
            }
        }
        return dataSet;
    }

    /**
     * 将映射后的组织、期间、币别放入上下文
     * 
     * @param srcOrg 源头组织
     * @param GLPeriod 源头期间
     * @param srcCurrency 源头币别
     */
    private void setMessage2ctx(Pair<Long, String> srcOrg, String GLPeriod, String srcCurrency) {
        // Only numbers are known for the mapped period and currency, so 0L is stored as their id.
        _ctx.setMapOrg(srcOrg);
        _ctx.setMapPeriod(Pair.onePair(0L, GLPeriod));
        _ctx.setMapCurrency(Pair.onePair(0L, srcCurrency));
    }

    /**
     * 获得源头核算组织在指定账簿类型下的会计账簿
     *
     * @param org 核算组织
     * @param bookType 账簿类型
     * @return 账簿
     */
    private DynamicObject getAccountBook(String org, String bookType) {
        QFilter orgFilter = new QFilter("org.number", QCP.equals, org);
        QFilter bookFilter = new QFilter("bookstype.number", "=", bookType);
        String accountBookEntity = IntergrationUtil.getAccountBookMetadataNumber();
        DynamicObject book = BusinessDataServiceHelper.loadSingleFromCache(accountBookEntity,
            "accounttable.number,accounttable.id,periodType.number",
            new QFilter[] {orgFilter, bookFilter});
        if (book == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("未查询到核算组织[%1$s]与账簿类型[%2$s]对应的会计账簿",
                "GLBalanceDataProvider_5", "fi-bcm-business", new Object[0]), org,
                bookType));
        }
        return book;
    }

    /**
     * @param isSub true 有损益结转功能
     * @param bookType 账簿类型
     * @param org 源头组织
     * @param srcOrgMap 源头组织信息
     * @param currency 币别
     * @param period 期间
     * @param accountTable 科目表
     * @return 余额查询参数
     */
    private BalanceQueryParamApi buildQueryParam(boolean isSub, String bookType, String org,
        Map<String, Object> srcOrgMap, String currency, String period, String accountTable) {
        // Grouping by account number under the alias accountnumber is what lets collectData look
        // up each row's direction in accountDcMap.
        BalanceQueryParamApi param = new BalanceQueryParamApi();
        param.setBookTypeNumber(bookType);
        param.addGroupBy("account.number accountnumber");
        param.setOrgNumber(org);
        if (srcOrgMap.get(COMASSIST) != null) {
            param.setComassist((Map)srcOrgMap.get(COMASSIST));
        }
        param.setCurrencyNumber(currency);
        param.setPeriodNumber(period);
        param.setAccountTableNumber(accountTable);
        fetchtype.forEach(param::addSelector);
        param.setSubstractPL(isSub);
        return param;
    }

    /**
     * 获得映射行对应的源头会计科目
     *
     * @param srcAccount 源头会计科目映射项
     * @return 需要查询的会计科目编码
     */
    private Set<String> getQueryAccount(MappedSourceItem srcAccount) {
        //若源头会计科目为 * 则该映射行下面的所有会计科目均需要去查数
        if (ALL.equals(srcAccount.getNumber())) {
            return accountNumMap.keySet();
        } else {
            Set<String> result = new HashSet<>();
            IFilter<String> filter = FilterFactory.getFilter(srcAccount, _ctx);
            accountNumMap.keySet().forEach(e -> {
                if (filter.isMatched(srcAccount, e, _ctx)) {
                    result.add(e);
                }
            });
            return result;
        }

    }

    /**
     * A null reply adds nothing. Direction dc scales the movements: with debit 100, credit 30 and
     * dc 1, sy is 70, while dc -1 gives -70. The year movement sl is computed the same way.
     * Subtracting queries store sy and sl. Plain queries store them as fs and lj, plus cy as
     * endlocal minus sl, e.g. 500 - 120 = 380. Every row also gets its book type.
     */
    private void collectData(String glData, boolean isSub, String bookType) {
        if (glData == null) {
            return;
        }
        List<Map<String, Object>> dataList;
        try {
            dataList = (List<Map<String, Object>>)JSONUtils.cast(glData, List.class);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        dataList.forEach(data -> {
            String accountNum = data.get("accountnumber").toString();
            BigDecimal dc = new BigDecimal(accountDcMap.get(accountNum));
            BigDecimal debitLocal = new BigDecimal(data.get("debitlocal").toString());
            BigDecimal creditLocal = new BigDecimal(data.get("creditlocal").toString());
            BigDecimal yearDebitLocal = new BigDecimal(data.get("yeardebitlocal").toString());
            BigDecimal yearCreditLocal = new BigDecimal(data.get("yearcreditlocal").toString());
            BigDecimal sy = debitLocal.subtract(creditLocal).multiply(dc);
            BigDecimal sl = yearDebitLocal.subtract(yearCreditLocal).multiply(dc);
            if (isSub) {
                data.put("sy", sy);
                data.put("sl", sl);
            } else {
                BigDecimal endLocal = new BigDecimal(data.get("endlocal").toString());
                BigDecimal cy = endLocal.subtract(sl);
                data.put("fs", sy);
                data.put("lj", sl);
                data.put("cy", cy);
            }
            data.put("booktype", bookType);
            StdMdRow row = new StdMdRow(data);
            dataSet.addRow(row);
        });
    }

    /**
     * 获得所有映射表对应的源头账簿类型
     *
     * @return 账簿类型编码
     */
    private Set<String> getAllBookTypes() {
        // Rows without an AccountBookType item are skipped, and the set removes duplicates, so
        // each book is queried once.
        Set<String> result = new HashSet<>();
        _ctx.getCombineMappedGroup().forEach(e -> e.forEach(row -> {
            MappedSourceItem bookType = row.getSrcMapped().get("AccountBookType");
            if (bookType != null) {
                result.add(bookType.getNumber());
            }
        }));
        return result;
    }

    /**
     * 根据单维映射获得源头过账期间编码（年份加期间）
     *
     * @return 源头期间编码
     */
    private String getGLPeriodNum() {
        // Year: a mapped source year keeps its first four characters; with only a "*" mapping the
        // selected year is cut from index 2, e.g. "FY2023" gives "2023". With neither mapping an
        // error is thrown.
        String srcYear;
        Pair<Long, String> fyPair = singleMapModel.getSrc(DimTypesEnum.YEAR.getNumber(), _ctx.getFy().p2);
        if (fyPair == null) {
            if (singleMapModel.getSrc(DimTypesEnum.YEAR.getNumber(), ALL) == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("集成选择的财年[%s]没有维护在维度成员映射中",
                    "GLBalanceDataProvider_1", "fi-bcm-business", new Object[0]), _ctx.getFy().p2));
            }
            //映射为 * 时直接截取所选财年
            srcYear = _ctx.getFy().p2.substring(2);
        } else {
            srcYear = fyPair.p2.substring(0, 4);
        }

        // Period: a mapped source period drops its first four characters, e.g. "202303" gives
        // "03"; with only "*" the selected period is cut from index 3. The result joins year and
        // period, here "202303".
        String srcPeriod;
        Pair<Long, String> periodPair =
            singleMapModel.getSrc(DimTypesEnum.PERIOD.getNumber(), _ctx.getPeriod().p2);
        if (periodPair == null) {
            if (singleMapModel.getSrc(DimTypesEnum.PERIOD.getNumber(), ALL) == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("集成选择的期间[%s]没有维护在维度成员映射中",
                    "GLBalanceDataProvider_2", "fi-bcm-business", new Object[0]), _ctx.getPeriod().p2));
            }
            //映射为 * 时直接截取所选期间
            srcPeriod = _ctx.getPeriod().p2.substring(3);
        } else {
            srcPeriod = periodPair.p2.substring(4);
        }
        return srcYear + srcPeriod;
    }

    /**
     * 根据单维映射获得源头币别，未维护映射时返回空串
     *
     * @return 源头币别编码
     */
    private String getSrcCurrency() {
        // A mapped source currency wins, a "*" mapping passes the selected currency number
        // through, and without either mapping the result is an empty string rather than an error.
        Pair<Long, String> currencyPair =
            singleMapModel.getSrc(DimTypesEnum.CURRENCY.getNumber(), _ctx.getCurrency().p2);
        String srcCurrency;
        if (currencyPair == null) {
            if (singleMapModel.getSrc(DimTypesEnum.CURRENCY.getNumber(), ALL) == null) {
                srcCurrency = "";
            } else {
                srcCurrency = _ctx.getCurrency().p2;
            }
        } else {
            srcCurrency = currencyPair.p2;
        }
        return srcCurrency;
    }

    /**
     * 从bd_accountview中构造后续用到的会计科目映射关系
     *
     * @param orgId 源头组织
     * @param accountTableId 科目表id
     * @param periodType 期间类型
     * @param GLPeriod 过账期间
     */
    private void buildAccountMap(Long orgId, Long accountTableId, String periodType, String GLPeriod) {
        // The source period is looked up by period type and number, and its end date then selects
        // the accounts valid at that date (start date no later, end date no earlier).
        QFilter periodf1 = new QFilter("periodtype.number", QCP.equals, periodType);
        QFilter periodf2 = new QFilter("number", QCP.equals, GLPeriod);
        DynamicObject truePeriod = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "id,begindate,enddate",
            new QFilter[] {periodf1, periodf2});
        if (truePeriod == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("未查询到会计期间类型[%1$s]下的源期间[%2$s]",
                "GLBalanceDataProvider_4", "fi-bcm-business", new Object[0]), periodType,
                GLPeriod));
        }

        // The base-data filter limits accounts to those visible to the source org, further
        // restricted to the book's account table.
        QFilter qfilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
        qfilter.and("accounttable", "=", accountTableId);
        qfilter.and(new QFilter("startdate", "<=", truePeriod.getDate("enddate")));
        qfilter.and(new QFilter("enddate", ">=", truePeriod.getDate("enddate")));
        DynamicObject[] accountColl = BusinessDataServiceHelper.load("bd_accountview",
            "number,dc,checkitementry,"
                + " checkitementry.asstactitem, checkitementry.asstactitem.number",
            new QFilter[] {qfilter});

        // Both maps are newly created on each call, so accounts from a previous book type never
        // remain; each account maps to the numbers of its assist items and to its dc value.
        accountNumMap = new HashMap(16);
        accountDcMap = new HashMap(16);
        for (DynamicObject account : accountColl) {
            String number = account.getString("number");
            Set<String> asstNumSet = new HashSet<>();
            account.getDynamicObjectCollection("checkitementry")
                .forEach(e -> asstNumSet.add(e.getString("asstactitem.number")));
            accountNumMap.put(number, asstNumSet);
            accountDcMap.put(number, account.getInt("dc"));
        }
    }

}
