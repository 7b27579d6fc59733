/*
 * Marks merge calculation status and conversion status for the organization, year, period and
 * scenario slices touched by a calculation or a cube save. dataMonitor dispatches on the type of
 * the info object. Aggregation scripts and business rules each yield slices that go through
 * matchDataName to saveMergeControlEntity. Save commands build rows of six dimension values,
 * either from fixed dimensions or from each changed cell's member key, and batchUpdateStatus
 * updates merge status per row, then conversion status for all rows. Aggregation scripts are
 * de-duplicated per thread through a "monitor_cache" set held in ThreadCache.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.MembersKey;
import kd.bos.olap.dataSources.FixedDimension;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.script.AggScriptBuilder;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;

import kotlin.Pair;

/**
 * 数据监控管理
 */
public class DataMonitorServiceHelper {


    /**
     * Year, period and scenario numbers are resolved to member ids within the model found by
     * number. The organization is passed on as a number, not an id.
     */
    private static void saveMergeControlEntity(String org, String year, String period, String scene, String model) {
        long modelId = MemberReader.findModelIdByNum(model);
        Long fyId = MemberReader.findFyMemberByNum(model, year).getId();
        Long periodId = MemberReader.findPeriodMemberByNum(model, period).getId();
        Long scenceId = MemberReader.findScenaMemberByNum(model, scene).getId();
        MergeStatusHelper.updateCalcStatus(modelId, scenceId, fyId, periodId, org);
    }


    public static void dataMonitor(Object info, String model, CellSet cellSets) {
        // While "all_in_one_thread" is present in the thread cache, monitoring is off for the
        // whole thread. Info objects of any other type are ignored.
        if (ThreadCache.exists("all_in_one_thread")) {
            return;
        }

        if (info instanceof AggScriptBuilder) {
            analysisAggScriptScopeBuilder((AggScriptBuilder) info, model);
        } else if (info instanceof BizRuleExecParam) {
            analysisBizRuleExecParam((BizRuleExecParam) info, model);
        } else if (info instanceof SaveCommandInfo) {
            analysisSaveCommandInfo((SaveCommandInfo) info, model, cellSets);
        }
    }

    /**
     * 解析聚合计算脚本的计算范围
     *
     * @param aggScriptScopeBuilder aggScriptScopeBuilder
     * @param model                 model
     */
    private static void analysisAggScriptScopeBuilder(AggScriptBuilder aggScriptScopeBuilder, String model) {
        // 不需要更新数据状态，将不进行数据监控处理
        if (!aggScriptScopeBuilder.isNeedUpdateDataStatus()) {
            return;
        }
        // The map goes from dimension number to scope members. Year, period and scenario take only
        // their first member, while every entity member is processed.
        Map<String, String[]> dimNumToScope = aggScriptScopeBuilder.getScopeAndDimNum();
        // 存在，多成员，可能uuid
        String year = dimNumToScope.get(DimTypesEnum.YEAR.getNumber())[0];
        String period = dimNumToScope.get(DimTypesEnum.PERIOD.getNumber())[0];
        String scene = dimNumToScope.get(DimTypesEnum.SCENARIO.getNumber())[0];
        // 可能组织多选,多选组织可能携带合并方
        String[] orgs = dimNumToScope.get(DimTypesEnum.ENTITY.getNumber());
        // 处理重复数据
        Set<String> cache = (Set<String>) ThreadCache.get("monitor_cache", ()-> new HashSet<>(16));
        for (String org : orgs) {
            // An entity value with exactly one underscore keeps the part before it, so "E01_P1"
            // becomes "E01". A value such as "A_B_C" splits into three parts and is kept whole.
            String[] split = org.split("_");
            if (split.length == 2) {
                org = split[0];
            }
            if (cache != null && cache.add(model + "|" + year + "|" + period + "|" + scene + "|" + org)) {
                matchDataName(model, org, year, period, scene);
            }
        }
    }

    /**
     * Business rules are not de-duplicated. matchDataName drops the call if any of the four values
     * is empty.
     */
    private static void analysisBizRuleExecParam(BizRuleExecParam bizRuleExecParam, String model) {
        String org = bizRuleExecParam.getEntityNumber();
        String year = bizRuleExecParam.getFyNumber();
        String period = bizRuleExecParam.getPeriodNumber();
        String scene = bizRuleExecParam.getScenarioNumber();
        matchDataName(model, org, year, period, scene);
    }

    private static void analysisSaveCommandInfo(SaveCommandInfo info, String model, CellSet cellSets) {
        // 只选择部分维度的话 非选维度会在collections中 fixeddimension不存在
        String org = "";
        String year = "";
        String period = "";
        String scene = "";
        String currency = "";
        // process starts as null, unlike the other values, which start as empty strings.
        String process = null;


        // 固定维度
        for (FixedDimension fixedDimension : info.getFixedDimensions()) {
            String dim = fixedDimension.getName();
            if (DimTypesEnum.ENTITY.getNumber().equals(dim)) {
                org = fixedDimension.getValue();
                continue;
            }
            if (DimTypesEnum.YEAR.getNumber().equals(dim)) {
                year = fixedDimension.getValue();
                continue;
            }
            if (DimTypesEnum.PERIOD.getNumber().equals(dim)) {
                period = fixedDimension.getValue();
                continue;
            }
            if (DimTypesEnum.SCENARIO.getNumber().equals(dim)) {
                scene = fixedDimension.getValue();
                continue;
            }
            if (DimTypesEnum.CURRENCY.getNumber().equals(dim)) {
                currency = fixedDimension.getValue();
                continue;
            }
            if (PresetConstant.PROCESS_DIM.equals(dim)) {
                process = fixedDimension.getValue();
            }
        }
        Set<Map<String, String>> rows = new HashSet<>();

        // check任意不存在
        if (StringUtils.isEmpty(org) || StringUtils.isEmpty(year) || StringUtils.isEmpty(period)
                || StringUtils.isEmpty(scene) || StringUtils.isEmpty(currency) || StringUtils.isEmpty(process)) {
            // If any of the six values is not fixed, it is read from each changed cell instead.
            List<String> crossDims = info.getDimensions();
            int indexOfOrg = -1;
            int indexOfYear = -1;
            int indexOfScene = -1;
            int indexOfPeriod = -1;
            int indexOfProcess = -1;
            int indexOfCurrency = -1;

            // Each index records where a dimension sits in the cross-dimension list. An index
            // stays -1 when the dimension is absent, and the fixed value is then used.
            for (int i = 0; i < crossDims.size(); i++) {
                String dim = crossDims.get(i);
                if (PresetConstant.ENTITY_DIM.equals(dim)) {
                    indexOfOrg = i;
                } else if (PresetConstant.FY_DIM.equals(dim)) {
                    indexOfYear = i;
                } else if (PresetConstant.SCENE_DIM.equals(dim)) {
                    indexOfScene = i;
                } else if (PresetConstant.PERIOD_DIM.equals(dim)) {
                    indexOfPeriod = i;
                } else if (PresetConstant.PROCESS_DIM.equals(dim)) {
                    indexOfProcess = i;
                } else if (PresetConstant.CURRENCY_DIM.equals(dim)) {
                    indexOfCurrency = i;
                }
            }

            // Only entries of the money metric are read. Each cell's MembersKey gives the member
            // number at a dimension's position.
            Iterator<Pair<MembersKey, Object>> cell = cellSets.getMutableMetricEntries(FacTabFieldDefEnum.FIELD_MONEY.getField());
            while (cell.hasNext()) {
                Map<String, String> row = new HashMap<>(6);
                MembersKey membKey = cell.next().getFirst();
                row.put(PresetConstant.ENTITY_DIM, indexOfOrg >= 0 ? membKey.getKey(indexOfOrg) : org);
                row.put(PresetConstant.FY_DIM, indexOfYear >= 0 ? membKey.getKey(indexOfYear) : year);
                row.put(PresetConstant.SCENE_DIM, indexOfScene >= 0 ? membKey.getKey(indexOfScene) : scene);
                row.put(PresetConstant.PERIOD_DIM, indexOfPeriod >= 0 ? membKey.getKey(indexOfPeriod) : period);
                row.put(PresetConstant.PROCESS_DIM, indexOfProcess >= 0 ? membKey.getKey(indexOfProcess) : process);
                row.put(PresetConstant.CURRENCY_DIM, indexOfCurrency >= 0 ? membKey.getKey(indexOfCurrency) : currency);
                // rows is a set of maps, so cells sharing all six values collapse into one row.
                // Example: two cells that differ only in another dimension produce one row.
                rows.add(row);
            }
        } else {
            // When all six values are fixed, exactly one row is produced.
            Map<String, String> row = new HashMap<>(6);
            row.put(PresetConstant.ENTITY_DIM, org);
            row.put(PresetConstant.FY_DIM, year);
            row.put(PresetConstant.SCENE_DIM, scene);
            row.put(PresetConstant.PERIOD_DIM, period);
            row.put(PresetConstant.PROCESS_DIM, process);
            row.put(PresetConstant.CURRENCY_DIM, currency);

            rows.add(row);
        }
        batchUpdateStatus(model, rows);
    }

    // 匹配合并控制实体状态更新
    private static void matchDataName(String model, String org, String year, String period, String scene) {
        // All four values must be non-empty before any status is touched.
        if (StringUtils.isEmpty(org) || StringUtils.isEmpty(year) || StringUtils.isEmpty(period) || StringUtils.isEmpty(scene)) {
            return;
        }
        saveMergeControlEntity(org, year, period, scene, model);
    }


    /**
     * cube is the model number and is used for every member lookup.
     */
    private static void batchUpdateStatus(String cube, Set<Map<String, String>> rows) {

        // for 更新合并状态
        for (Map<String, String> row : rows) {
            String org = row.get(PresetConstant.ENTITY_DIM);
            String year = row.get(PresetConstant.FY_DIM);
            String period = row.get(PresetConstant.PERIOD_DIM);
            String scene = row.get(PresetConstant.SCENE_DIM);
            // Currency and process are not needed for merge status. Rows missing any of the other
            // four are skipped here but still go on to the conversion update.
            if (StringUtils.isNotEmpty(org) && StringUtils.isNotEmpty(year)
                    && StringUtils.isNotEmpty(period) && StringUtils.isNotEmpty(scene)) {
                // Member ids are looked up again for each row.
                Long modelId = MemberReader.findModelIdByNum(cube);
                Long fyId = MemberReader.findFyMemberByNum(cube, year).getId();
                Long periodId = MemberReader.findPeriodMemberByNum(cube, period).getId();
                Long sceneId = MemberReader.findScenaMemberByNum(cube, scene).getId();
                String orgNumber = org;
                // An organization containing any underscore keeps the text before the first one.
                // Example: "A_B_C" becomes "A". This differs from the exactly-two-parts rule used
                // for aggregation scripts.
                if (org.contains("_")) {
                    orgNumber = org.split("_")[0];
                }
                MergeStatusHelper.updateCalcStatus(modelId, sceneId, fyId, periodId, orgNumber);
            }

        }
        // 更新折算状态，报表类过程统一按Rpt处理
        Set<Map<String, String>>  newRows = new HashSet<>(rows.size());

        for (Map<String, String> row : rows) {
            String process = row.get(PresetConstant.PROCESS_DIM);
            // Report-type processes are rewritten to "Rpt" on the same map objects. Rows that
            // become equal after the rewrite collapse in newRows. Example: two rows that differ
            // only in IRpt versus ERpt give one row.
            if ("IRpt".equals(process)
                    || "ERpt".equals(process)
                    || "RAdj".equals(process)
                    || "ERAdj".equals(process)
                    || "Rpt".equals(process)) {
                row.put(PresetConstant.PROCESS_DIM, "Rpt");
            }
            newRows.add(row);
        }


        // Conversion status is updated once for all rows, after every merge-status update.
        ConvertServiceHelper.updateConvertStatusBatch(cube, newRows);
    }
}
