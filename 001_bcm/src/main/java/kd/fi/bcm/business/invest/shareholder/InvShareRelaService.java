/*
 * Static helpers for an invested entity's shareholding relations: loading them, checking them per
 * investment date and deriving the change in share scale.
 * groupCollectBeforeCheckControlAndSumShareScale groups relations by investment day and replays
 * the days in ascending order, keeping the latest record per shareholder. It hands each cumulative
 * snapshot to a callback, a role that buildControlSumAndShareScaleSumThenCheck fits by counting
 * control flags and summing share scales. When no relation had a control flag at all, the largest
 * holders collected along the way are marked as control. The private constructor throws, so the
 * class is never instantiated.
 */
package kd.fi.bcm.business.invest.shareholder;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * desc: 投资对象持股明细关系
 */
public class InvShareRelaService {
    /**
     * Zero-padded year-month-day strings sort in the same order as the dates, which the day
     * grouping relies on.
     */
    public static final String PATTERN_DATE = "yyyy-MM-dd";

    public static DynamicObject[] query(String selectProperties, QFBuilder qfBuilder) {
        return BusinessDataServiceHelper.load("bcm_invsharerela", selectProperties, qfBuilder.toArray());
    }

    /**
     * 以{@code investdate} 分组收集数据，填充{@code iscontrol} 数据
     */
    public static void groupCollectBeforeCheckControlAndSumShareScale(List<DynamicObject> allRelation,
                                                                      BiConsumer<Map<String, DynamicObject>, Pair<String, Set<DynamicObject>>> actionCheck) {
        // 如果全部iscontrol为空，则将持股比例最大的设为控制
        boolean[] allControlIsNull = {true};
        SimpleDateFormat sdf = new SimpleDateFormat(PATTERN_DATE);
        Map<String, List<DynamicObject>> investedDateGroup = allRelation.stream()
                .map(dy -> {
                    // A null iscontrol is written back as "0" before grouping, so every record
                    // carries a value when the callback reads it.
                    boolean controlIsNull = Objects.isNull(dy.get("iscontrol"));
                    // A one-element array lets the lambda update the flag; it stays true only if
                    // every record had a null iscontrol.
                    allControlIsNull[0] = allControlIsNull[0] && controlIsNull;
                    if (controlIsNull) {
                        dy.set("iscontrol", "0");
                    }
                    return dy;
                })
                .collect(Collectors.groupingBy(dy -> sdf.format(dy.getDate("investdate"))));
        // 按照投资时间升序
        Map<String, DynamicObject> shareholderConfigMap = Maps.newHashMap();
        // 按照持股比例最大支配进行比较，找出最大Control
        Set<DynamicObject> change2ControlSet = Sets.newHashSet();
        // String sorting of the day keys gives ascending investment dates.
        investedDateGroup.keySet().stream()
                .sorted()
                .forEach(date -> {
                    // 同一个期间的数据一起执行
                    List<DynamicObject> dynamicObjects = investedDateGroup.get(date);
                    for (DynamicObject dynamicObject : dynamicObjects) {
                        // 希望同一个股东取后面的那条数据
                        shareholderConfigMap.put(getShareholderNumber(dynamicObject), dynamicObject);
                    }
                    // The same map and set go to every call, so the callback sees the cumulative
                    // snapshot and adds to one shared set.
                    actionCheck.accept(shareholderConfigMap, new Pair<>(date, change2ControlSet));
                });

        // The collected largest holders become control only when no record originally had
        // iscontrol; otherwise the "0" defaults stay.
        if (allControlIsNull[0]) {
            change2ControlSet.forEach(dy -> dy.set("iscontrol", "1"));
        }
    }

    /**
     * @return {@code String}: 校验时间点，取最大的投资日期
     */
    public static String getCheckingDate(Map<String, DynamicObject> shareholderConfigMap) {
        // Returns the latest investment day in the snapshot as a string; an empty map throws
        // KDBizException.
        return shareholderConfigMap.entrySet().stream()
                .map(Map.Entry::getValue)
                .map(dy -> dy.getDate("investdate"))
                .max(Date::compareTo)
                .map(date -> new SimpleDateFormat(PATTERN_DATE).format(date))
                .orElseThrow(() -> new KDBizException(ResManager.loadKDString("取当前校验的期末时间失败。", "InvShareRelaImportNewPlugin_27", "fi-bcm-formplugin")));
    }

    /**
     * 执行累加控制和持股与校验，当没有控制关系时，记录持股比例最大的关系
     *
     * @param shareholderConfigMap 股东配置映射
     * @param calculateUtil        计算工具@{@code Pair<p1, p2>}: {@code p1}当前校验日期， {@code p2} 持股比例最大的关系集合
     */
    public static void buildControlSumAndShareScaleSumThenCheck(Map<String, DynamicObject> shareholderConfigMap,
                                                                Pair<String, Set<DynamicObject>> calculateUtil,
                                                                IntConsumer doCheckControlSum, Consumer<BigDecimal> doCheckShareScaleSum) {
        BigDecimal sum = BigDecimal.ZERO;
        int controlSum = 0;
        int hisControlSum = 0;
        DynamicObject maxShareObj = null;
        BigDecimal maxShareScale = BigDecimal.ZERO;
        SimpleDateFormat sdf = new SimpleDateFormat(PATTERN_DATE);
        for (Map.Entry<String, DynamicObject> entry : shareholderConfigMap.entrySet()) {
            DynamicObject dynamicObject = entry.getValue();
            Date date = dynamicObject.getDate("investdate");
            String investedDate = sdf.format(date);
            // hisControlSum counts control flags across the whole snapshot, while controlSum
            // counts only records dated on the check day p1; a control record from an earlier day
            // plus one on p1 gives 1 and 2.
            if (dynamicObject.getBoolean("iscontrol")) {
                hisControlSum++;
                if (calculateUtil.p1.equals(investedDate)) {
                    controlSum++;
                }
            }
            BigDecimal shareScale = dynamicObject.getBigDecimal("sharescale");
            // A strictly greater test keeps the first entry with the top scale in map iteration
            // order; if no scale exceeds zero, no record is chosen.
            if (shareScale.compareTo(maxShareScale) > 0) {
                maxShareObj = dynamicObject;
                maxShareScale = shareScale;
            }
            // Sums every scale in the snapshot; for example, 30 and 45 give 75 for the share-scale
            // check.
            sum = sum.add(shareScale);
        }
        // The control check runs before the share-scale sum check.
        doCheckControlSum.accept(controlSum);
        doCheckShareScaleSum.accept(sum);
        // The largest holder is recorded only when no record in the snapshot is control, so the
        // caller can later promote it.
        if (hisControlSum == 0 && Objects.nonNull(maxShareObj)) {
            calculateUtil.p2.add(maxShareObj);
        }
    }

    /**
     * 获取股东编码
     *
     * @return String
     */
    public static String getShareholderNumber(DynamicObject dy) {
        // Rows of the orgentryentity type keep the shareholder under shareholderid; other rows use
        // shareholder.
        if ("orgentryentity".equals(dy.getDataEntityType().getName())) {
            return dy.getDynamicObject("shareholderid").getString("number");
        }
        return dy.getDynamicObject("shareholder").getString("number");
    }

    public static void calculateChangeScale(List<DynamicObject> doc) {
        // Sorting by investment date before grouping keeps each shareholder's list in ascending
        // date order, because groupingBy preserves encounter order.
        Map<String, List<DynamicObject>> date2dysMap = doc.stream().sorted(Comparator.comparing(dynamicObject -> dynamicObject.getDate("investdate")))
                .collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("shareholder.id")));
        for (Map.Entry<String, List<DynamicObject>> date : date2dysMap.entrySet()) {
            List<DynamicObject> dys = date.getValue();
            BigDecimal nowScale = new BigDecimal(0);
            for (int i = 0; i < dys.size(); i++) {
                BigDecimal curShareScale = dys.get(i).getBigDecimal("sharescale");
                // changescale is the current scale minus the previous one, and the first record's
                // change equals its own scale; for example, 20, 35, 30 give 20, 15, -5.
                dys.get(i).set("changescale", curShareScale.subtract(nowScale));
                nowScale = curShareScale;
            }
        }
    }

    private InvShareRelaService() {
        // Throwing here blocks instantiation, including through reflection.
        throw new IllegalStateException(ResManager.loadKDString("%s类为常量类，无法继承和实例化。", "FormPluginConstant_0", "fi-bcm-business", getClass().getName()));

    }
}
