/*
 * Validates a formula data-collection selection, a multimap from organization id to template ids,
 * before collection runs. check resolves each organization's entity member and base id, and drops
 * templates whose page dimensions are incompletely selected. It then runs the period, flow,
 * collect-status, report-status and currency checks in that order. The period, flow and currency
 * checks stop the run by throwing KDBizException, which check turns into an unsuccessful
 * ApiResponseModel carrying the message. Template pruning, the collect-status check and the
 * report-status check instead remove org/template pairs from the caller's multimap, so the caller
 * is left with a narrowed selection.
 */
package kd.fi.bcm.formplugin.util;

import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.convert.query.ExchangeQueryService;
import kd.fi.bcm.business.model.excel.ApiResponseModel;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.spread.common.util.StringUtil;

public class DataCollectCheckUtils {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DataCollectCheckUtils.class);

    /**
     * 公式取数校验服务
     *
     * @param modelNum
     * @param modelId
     * @param scenarioId
     * @param yearId
     * @param periodId
     * @param dataCollectRowsByOrg
     */
    public static ApiResponseModel check(String modelNum, Long modelId, Long scenarioId, Long yearId, Long periodId, Multimap<Long, Long> dataCollectRowsByOrg) {
        log.startWatch();
        // The model built here is also the final result, so an empty selection returns at once
        // with its localized message and no later step runs.
        ApiResponseModel reslut = isEmptySelect(dataCollectRowsByOrg);
        if (!reslut.isSuccess()) {
            return reslut;
        }
        Map<Long, Long> baseOrgIds = new HashMap<>(16);
        Map<Long, String> orgIdAndNameMap = new HashMap<>(16);
        Map<Long, String> orgIdAndNum = new HashMap<>(16);
        Map<Long, Map<Long, Map<String, String>>> comMemMapsMaps = new HashMap<>(16);
        // The loop iterates over a copy of the keys because removeTemplateWithNllDim removes
        // entries from the multimap, which would change a live key view under the iterator.
        Set<Long> orgSet = new HashSet<>(dataCollectRowsByOrg.keySet());
        for (Long orgId : orgSet) {
            // initOrgParams must run first, because initTemplateParam reads the entity number it
            // stores in orgIdAndNum.
            initOrgParams(orgId, modelNum, baseOrgIds, orgIdAndNameMap, orgIdAndNum);
            initTemplateParam(modelNum, modelId, dataCollectRowsByOrg, orgIdAndNum, comMemMapsMaps, orgId);
        }
        try {
            // The order matters: checkCollectStatus and checkByReportStatus remove pairs from
            // dataCollectRowsByOrg, and checkCurrency only inspects the templates that are still
            // left.
            checkPeriodStatus(modelId, scenarioId, yearId, periodId, orgIdAndNum.values());
            checkMcStatus(modelNum, modelId, scenarioId, yearId, periodId, orgIdAndNameMap, baseOrgIds.values());
            checkCollectStatus(modelId, scenarioId, yearId, periodId, dataCollectRowsByOrg);
            checkByReportStatus(modelNum, modelId, scenarioId, yearId, periodId, baseOrgIds, dataCollectRowsByOrg, comMemMapsMaps);
            checkCurrency(modelNum, modelId, scenarioId, yearId, periodId, dataCollectRowsByOrg, baseOrgIds.values(), orgIdAndNameMap);
        } catch (Exception e) {
            reslut.setSuccess(false);
            reslut.setBackData(e.getMessage());
            log.error("datacollect check error :" + e);
        }
        log.info("datacollect check-->spantime");
        return reslut;
    }

    private static void initTemplateParam(String modelNum, Long modelId, Multimap<Long, Long> dataCollectRowsByOrg, Map<Long, String> orgIdAndNum, Map<Long, Map<Long, Map<String, String>>> comMemMapsMaps, Long orgId) {
        // A separate list is pruned together with the multimap, so collectPageSelect only receives
        // templates that passed the null-dimension filter.
        List<Long> templateIds = new ArrayList<>(dataCollectRowsByOrg.get(orgId));
        //过滤组合切分维度为空的情况
        removeTemplateWithNllDim(templateIds, orgId, modelId, modelNum, dataCollectRowsByOrg);
        //entity number ,comMemMaps 包含币种number，其他维度member number
        Map<Long, Map<String, String>> comMemMaps = kd.fi.bcm.business.util.DataCollectUtil.collectPageSelect(modelNum, orgIdAndNum.get(orgId), templateIds);
        // Stored per organization as template id to a map of dimension number to member number,
        // which checkByReportStatus reads for the currency member.
        comMemMapsMaps.put(orgId, comMemMaps);
    }

    private static ApiResponseModel isEmptySelect(Multimap<Long, Long> dataCollectRowsByOrg) {
        ApiResponseModel reslut = new ApiResponseModel();
        // size counts org/template pairs, so a multimap holding only keys with no values cannot
        // occur here; any pair at all passes.
        if (dataCollectRowsByOrg.size() == 0) {
            reslut.setSuccess(false);
            reslut.setBackData(ResManager.loadKDString("无可用的组织模板,不能执行公式取数。", "DataCollectCheckUtils_2", "fi-bcm-formplugin", new Object[0]));
        }
        return reslut;
    }

    private static Map<Long,Long> getRightTemplateId(Long modelId,Long yearId,Long periodId,Multimap<Long, Long> dataCollectRowsByOrg){
        Set<Long> templates = dataCollectRowsByOrg.values().stream().distinct().collect(Collectors.toSet());
        return kd.fi.bcm.business.util.TemplateUtil.getRightTplIdByVersioned(modelId,yearId,periodId,templates);
    }

    private static void initOrgParams(Long orgId, String modelNum, Map<Long, Long> baseOrgIds, Map<Long, String> orgIdAndNameMap, Map<Long, String> orgIdAndNum) {
        IDNumberTreeNode entity = MemberReader.findEntityMemberById(modelNum, orgId);
        Long copyfromId = entity.getCopyfromId();
        // A copyfromId of 0 means the entity was not copied, so it is its own base: for example id
        // 42 with copyfromId 0 gives base 42, and copyfromId 7 gives base 7.
        Long baseId = copyfromId == 0 ? entity.getId() : copyfromId;
        baseOrgIds.put(orgId, baseId);
        // Names are keyed by base id because the flow and currency checks report organizations by
        // their base ids.
        orgIdAndNameMap.put(baseId, entity.getName());
        orgIdAndNum.put(orgId, entity.getNumber());
    }

    private static void checkMcStatus(String modelNum, Long modelId, Long scenarioId, Long yearId, Long periodId, Map<Long, String> orgIdAndNameMap, Collection<Long> baseOrgIds) {
        // Flow status is read in one batch for the base organizations, not for the selected
        // copies.
        Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(modelId, baseOrgIds, scenarioId, yearId, periodId);
        List<String> orgNameList = new ArrayList<>(16);
        for (Map.Entry<Long, McStatus> entry : mcStatusMap.entrySet()) {
            if (entry.getValue().getFlow().isSubmit()) {
                orgNameList.add(orgIdAndNameMap.get(entry.getKey()));
            }
        }
        if (orgNameList.size() > 0) {
            // Every submitted organization is listed, comma-joined, in a single message rather
            // than failing on the first one.
            throw new KDBizException(String.format(ResManager.loadKDString("%s组织已经提交或者归档，不允许进行公式取数。", "DataCollectCheckUtils_3", "fi-bcm-formplugin", new Object[0]), String.join(",", orgNameList)));
        }
    }

    private static void checkPeriodStatus(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<String> orgNums) {
        // The check only runs when the model's boolean parameter CM012 is on; otherwise every
        // period passes.
        boolean isEnable = ConfigServiceHelper.getBoolParam(modelId, "CM012");
        if (isEnable) {
            List<String> orgNumList = new ArrayList<>(16);
            orgNumList.addAll(orgNums);
            // Only period rows whose datastatus equals "A" count as present for an organization.
            QFilter[] qFilters = getQFilter(modelId, orgNums, scenarioId, yearId, periodId, "datastatus");
            DynamicObjectCollection doc = QueryServiceHelper.query("bcm_periodmanageentity", "id, orgnumber, datastatus, entrystatus", qFilters);
            // If fewer rows come back than organizations were asked for, each organization found
            // is removed, so the leftovers are those without such a row. For example, asking for
            // A01, A02 and A03 and getting rows for A01 and A03 leaves [A02] in the message.
            if (doc.size() < orgNumList.size()) {
                for (DynamicObject periodDyn : doc) {
                    String orgNumber = periodDyn.getString("orgnumber");
                    orgNumList.remove(orgNumber);
                }
                if (orgNumList.size() > 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString("%s期间数据期间已关闭或未开启，无法进行操作。", "DataCollectCheckUtils_4", "fi-bcm-formplugin", new Object[0]), orgNumList));
                }
            }
        }
    }

    /**
     * 公式取数-基于汇率表的组织，校验所使用的模板的币种是否是组织的折算币种，如果一致，则抛出异常给前端
     */
    private static void checkCurrency(String modelNum, Long modelId, Long scenarioId, Long yearId, Long periodId, Multimap<Long, Long> dataCollectRowsByOrg, Collection<Long> baseOrgIds, Map<Long, String> orgIdAndNameMap) {
        Set<Long> templateIds = dataCollectRowsByOrg.values().stream().distinct().collect(Collectors.toSet());
        // The keys are organizations with at least one selected template whose currency page
        // selection is neither EC, DC nor the organization's own currency.
        Map<Long, Set<Long>> orgAndTemplates = getOrgIdAndNotEc(modelNum, baseOrgIds, templateIds);
        List<String> orgNameList = new ArrayList<>(16);
        //判断组织是否基于汇率表
        for (Long id : orgAndTemplates.keySet()) {
            // Only those organizations are looked up in the rate settings; an organization is
            // rejected when its isautoconvert flag is true.
            boolean isAutoConvert = (boolean) ExchangeQueryService.queryOrgRate(modelId, id, scenarioId, yearId, periodId)
                    .get("isautoconvert");
            if (isAutoConvert) {
                orgNameList.add(orgIdAndNameMap.get(id));
            }
        }
        if (orgNameList.size() > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s组织,折算币不能执行公式取数。", "DataCollectCheckUtils_1", "fi-bcm-formplugin", new Object[0]), String.join(",", orgNameList)));
        }
    }

    /**
     * The six filters are passed together as the query filters, so a row has to satisfy all of
     * them.
     */
    private static QFilter[] getQFilter(Long model, Collection<String> orgNums, Long scenario, Long year, Long period, String statusField) {
        QFilter qfModel = new QFilter("model", "=", model);
        QFilter qfOrg = new QFilter("orgnumber", "in", orgNums);
        QFilter qfScenario = new QFilter("scenario", "=", scenario);
        QFilter qfYear = new QFilter("year", "=", year);
        QFilter qfPeriod = new QFilter("period", "=", period);
        QFilter qfStatus = new QFilter(statusField, "=", "A");
        return new QFilter[]{qfModel, qfOrg, qfScenario, qfYear, qfPeriod, qfStatus};
    }

    /**
     * 表单的组织维度，币种维度都不是本位币且不是‘汇率’，统计基于汇率表的组织
     *
     * @param cube
     * @param orgIds
     * @return
     */
    public static Map<Long, Set<Long>> getOrgIdAndNotEc(String cube, Collection<Long> orgIds, Set<Long> templatIds) {
        // EC and DC are looked up as currency members of the given cube so they can be excluded by
        // id below.
        Long dcId = MemberReader.findCurrencyMemberByNum(cube, "DC").getId();
        Long ecId = MemberReader.findCurrencyMemberByNum(cube, "EC").getId();
        QFilter filter = new QFilter("template", "in", templatIds);
        filter.and("dimension.number", "=", "Currency").and("org", "in", orgIds).and("member", "not in", new long[]{ecId, dcId});
        // The result is keyed by primary key, with one row per stored currency page selection.
        Map<Object, DynamicObject> pageSelects = BusinessDataServiceHelper.loadFromCache("bcm_pageselect", "org, template, member", new QFilter[]{filter});
        //批量获取组织基本币
        List<Long> orgs = pageSelects.values().stream().map(e -> e.getLong("org.id")).distinct().collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", orgs);
        // The organizations' own currencies are read in one query as id to currency number, and
        // are compared member by member below.
        Map<Long, String> orgAndCurrency = QueryServiceHelper.query("bcm_entitymembertree", "id, currency.number", qFilter.toArray()).stream()
                .collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getString("currency.number")));
        Map<Long, Set<Long>> orgAndTemplates = new HashMap<>();
        for (DynamicObject pageSelect : pageSelects.values()) {
            Long currencyMemberId = pageSelect.getLong("member");
            Long org = pageSelect.getLong("org.id");
            // A row is kept only when its currency member differs from the organization's own
            // currency. For example, an organization in CNY with USD selected is kept, while one
            // with CNY selected is skipped.
            if (!currencyMemberId.equals(MemberReader.findCurrencyMemberByNum(cube, orgAndCurrency.get(org)).getId())) {
                Long orgId = pageSelect.getLong("org.id");
                // Templates are grouped per organization, and the set absorbs repeats of the same
                // template.
                if (orgAndTemplates.containsKey(orgId)) {
                    orgAndTemplates.get(orgId).add(pageSelect.getLong("template.id"));
                } else {
                    Set<Long> templates = new HashSet<>();
                    templates.add(pageSelect.getLong("template.id"));
                    orgAndTemplates.put(orgId, templates);
                }
            }
        }
        return orgAndTemplates;
    }

    /**
     * 校验 公式取数选择的各个组织  表容器 中 已经提交和完成状态的数据 是否选进来了
     *
     * @param cube
     * @param modelId
     * @param scenarioId
     * @param yearId
     * @param periodId
     * @param baseOrgIds
     * @param dataCollectRowsByOrg
     * @param comMemMapsMaps
     */
    private static void checkByReportStatus(String cube, Long modelId, Long scenarioId, Long yearId, Long periodId, Map<Long, Long> baseOrgIds, Multimap<Long, Long> dataCollectRowsByOrg, Map<Long, Map<Long, Map<String, String>>> comMemMapsMaps) {
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", modelId));
        builder.add(new QFilter("scene", "=", scenarioId));
        builder.add(new QFilter("fyear", "=", yearId));
        builder.add(new QFilter("period", "=", periodId));
        // Only reports in the commit or complete status are looked for, since those pairs must not
        // be collected into again.
        builder.add(new QFilter("reportstatus", "in", new String[]{ReportStatusEnum.COMMIT.status(), ReportStatusEnum.COMPLETE.status()}));

        //根据org维度成员、Template维度成员和currency维度成员过滤
        QFBuilder orgbuilder = new QFBuilder();
        // One branch is built for each selected org/template pair: the template, the
        // organization's base entity and the currency the report would be stored in.
        for (Long entityId : dataCollectRowsByOrg.keySet()) {
            Collection<Long> templateIds = dataCollectRowsByOrg.get(entityId);
            Long baseId = baseOrgIds.get(entityId);
            for (Long templateId : templateIds) {
                QFilter temp = new QFilter("template", "=", templateId);
                temp.and(new QFilter("entity", "=", baseId));
                //默认EC，模板指定了币种时取模板币种
                Map<String, String> orgTempMap = comMemMapsMaps.get(entityId).get(templateId);
                // EC is the default unless the template's page selection fixes a currency number,
                // in which case that number is used.
                String curNum = "EC";
                if (!StringUtil.isEmptyString(orgTempMap.get(DimTypesEnum.CURRENCY.getNumber()))) {
                    curNum = orgTempMap.get(DimTypesEnum.CURRENCY.getNumber());
                }
                // p2 of the returned pair supplies the currency number that the report's currency
                // must match.
                Pair<String, String> msg = TransMemberUtil.transOrgAndCurbyOrgId(cube, entityId, "EIRpt", curNum, 0L, 0L);
                temp.and(new QFilter("currency.number", "=", msg.p2));
                // Each pair is added as an OR branch, and the whole group is then ANDed with the
                // model, scenario, year, period and status filters.
                orgbuilder.or_null(temp);
            }
        }
        builder.and(orgbuilder);
        DynamicObjectCollection col = QueryServiceHelper.query("bcm_reportentity", "entity,template,reportstatus", builder.toArray());
        // Reports are stored against base entities, so a matching report removes its template from
        // every selected organization that shares that base id.
        for (DynamicObject dot : col) {
            for (Map.Entry<Long, Long> orgEntry : baseOrgIds.entrySet()) {
                if (orgEntry.getValue().equals(dot.getLong("entity"))) {
                    dataCollectRowsByOrg.remove(orgEntry.getKey(), dot.getLong("template"));
                }
            }
        }
    }


    /**
     * 过滤组合切分维度为空的情况
     */
    private static void removeTemplateWithNllDim(List<Long> templateIds, Long orgid, Long modelId, String modelNum, Multimap<Long, Long> dataCollectRowsByOrg) {
        // The iterator's remove keeps the local list in step with the removal from the multimap.
        Iterator<Long> iterator = templateIds.iterator();
        while (iterator.hasNext()) {
            Long tmpId = iterator.next();
            if (isExistNullDimMemb(tmpId, orgid, modelId, modelNum)) {
                dataCollectRowsByOrg.remove(orgid, tmpId);
                iterator.remove();
            }
        }
    }

    /**
     * p1 counts the page dimensions and properties that need a member, and p2 counts the entries
     * in the default member string. With p1 equal to 0 nothing is required, so the template is
     * kept. With stored selections, the template is dropped when their count differs from p1, for
     * example p1 3 with 2 stored. With no stored selections, it is dropped when p2 differs from
     * p1.
     */
    private static boolean isExistNullDimMemb(Long tmpId, Long orgid, Long modelId, String modelNum) {
        int pageselect = DataCollectUtil.getPageSelectNum(modelId, tmpId, orgid);
        // The counts depend only on the template, so they are cached per template id and reused
        // for each organization that selects the same template.
        Pair<Integer, Integer> pair = (Pair<Integer, Integer>) ThreadCache.get("pagedimcount" + tmpId, () -> getPageViewCount(tmpId, modelNum));
        if (pair.p1 == 0) {
            return false;
        } else if (pageselect > 0) {
            return pair.p1 != pageselect;
        } else if (!pair.p2.equals(pair.p1)) {
            return true;
        }
        return false;
    }

    /**
     * These four member entities are left out of the page-dimension counts, so they never make a
     * template look incomplete.
     */
    private static Set<String> excludeDims = Sets.newHashSet("bcm_entitymembertree", "bcm_fymembertree", "bcm_periodmembertree", "bcm_scenemembertree");

    private static Pair<Integer, Integer> getPageViewCount(Long tmpId, String modelNum) {
        TemplateModel t = ModelDataProvider.getTemplateModel(tmpId);
        if (!t.isSaveByDim()) {
            // Templates not saved by dimension return 0 required members, which isExistNullDimMemb
            // treats as complete.
            return Pair.onePair(0, 0);
        }
        String pagedimStr = DataCollectUtil.getTemplatePageDimDefaultMembInfo(t, excludeDims, Maps.newHashMap(), modelNum);
        AtomicInteger count = new AtomicInteger();
        t.getPageDimensionEntries().forEach(p -> {
            if (!excludeDims.contains(p.getDimension().getMemberEntityNumber())) {
                count.getAndIncrement();
            }
        });
        t.getPagePropEntries().forEach(p -> {
            if (!excludeDims.contains(p.getDimension().getMemberEntityNumber())) {
                count.getAndIncrement();
            }
        });
        // The default member string is counted by its comma-separated parts, so "a,b,c" gives 3,
        // and an empty string still gives 1.
        return Pair.onePair(count.get(), pagedimStr.split(",").length);
    }

    /**
     * Records that are executing or ready remove their org/template pairs, so work already queued
     * or running is not started again.
     */
    private static void checkCollectStatus(Long modelId, Long scenarioId, Long yearId, Long periodId, Multimap<Long, Long> dataCollectRowsByOrg) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", modelId);
        qfBuilder.add("scenario", "=", scenarioId);
        qfBuilder.add("fy", "=", yearId);
        qfBuilder.add("period", "=", periodId);
        qfBuilder.add("org.id", "in", dataCollectRowsByOrg.keySet());
        // Organizations and templates are filtered independently, so a record may pair an
        // organization with another organization's template; removing a pair the multimap does not
        // hold leaves it unchanged.
        qfBuilder.add("template.id", "in", dataCollectRowsByOrg.values());
        qfBuilder.add("collectstatus", "in", Arrays.asList(DataCollectRecordEnum.EXCUTING.index, DataCollectRecordEnum.READY.index));
        DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_datacollect", "org,template,collectstatus", qfBuilder.toArray());
        for (DynamicObject dy : dys) {
            dataCollectRowsByOrg.remove(dy.getLong("org.id"), dy.getLong("template.id"));
        }
    }

}
