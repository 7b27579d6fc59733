/*
 * Evaluates formulas whose variables are single-value dataset numbers. initDataSet creates an
 * engine whose resolver first checks cached values in valuemap. It then fetches a dataset whose
 * number is in singleMap through DataSetService and caches the result; any other name yields zero.
 * addWaitCals queues key-to-formula pairs, and calMultiDataSet evaluates them into resultCals.
 * getExpressionNeeds and checkFormulaTextwhenCal load a model's single-value datasets and walk the
 * parsed formula tree, one to collect the ids used and the other to reject unknown numbers.
 */
package kd.fi.bcm.business.disclosure.calculate;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.convert.convertor.calculate.CalculateEngine;
import kd.fi.bcm.business.disclosure.DataSetService;
import kd.fi.bcm.business.disclosure.util.DataSetTurnFormulaUtil;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.fel.parser.FelNode;
import kd.fi.bcm.fel.parser.VarAstNode;

/**
 * <h1>数据集计算帮助类</h1>
 *
 */
public class DataSetCalculateHelper {

    private CalculateEngine engine;
    /**
     * Cache of resolved variable values; clear() empties only this map.
     */
    private Map<String, Object> valuemap = new HashMap<>(16);
    private Map<Long, String> singleMap = new HashMap<>(16);
    /**
     * Formulas keyed by result key. resultCals uses the same keys, persists across calls and is
     * returned as is.
     */
    private Map<String, String> waitCals = new HashMap<>(16);
    private Map<String, Object> resultCals = new HashMap<>(16);

    public void initDataSet(Map<String, Object> params, DataSetService dataSetService, Map<String, String> dimDefaultMembers) {
        engine = CalculateEngine.engine(number -> {
            if (valuemap.containsKey(number)) {
                return valuemap.get(number);
            } else {
                if (singleMap.containsValue(number)) {
                    // The fetched value must be a BigDecimal, or the cast below throws
                    // ClassCastException.
                    Long datasetId = getDatasetIdByNumber(number);
                    Object sourceData = dataSetService.getDataByDataSet(datasetId, params, false, dimDefaultMembers);
                    addValue(number, (BigDecimal) sourceData);
                    return sourceData;
                } else {
                    return BigDecimal.ZERO;
                }
            }
        });
    }

    public Map<String, Object> calMultiDataSet() {
        for (Map.Entry<String, String> entry : waitCals.entrySet()) {
            // initDataSet must run first so the engine exists. checkFormulaTextwhenCal swaps in a
            // resolver that returns "", so calling it afterwards changes what these formulas
            // resolve to.
            Object value = engine.calculate(entry.getValue());
            resultCals.put(entry.getKey(), value);
        }
        return resultCals;
    }

    public void addValue(String key, BigDecimal value) {
        valuemap.put(key, value);
    }

    public void addWaitCals(Map<String, String> waitCals) {
        this.waitCals.putAll(waitCals);
    }

    public void addValue(Map<String, Object> valueMap) {
        valuemap.putAll(valueMap);
    }

    /**
     * 根据单值编号获取单值id
     *
     * @param number 单值编号
     * @return 单值ID
     */
    private Long getDatasetIdByNumber(String number) {
        // When several ids share a number, the first one met in HashMap iteration order wins. No
        // match gives 0L.
        List<Long> list = singleMap.entrySet().stream().filter(s -> Objects.equals(s.getValue(), number)).map(s -> s.getKey()).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(list)) {
            return 0L;
        }
        return list.get(0);
    }

    public void clear() {
        valuemap.clear();
    }

    /**
     * 获取公式中需要的数据集ID
     */
    public Map<Long, String> getExpressionNeeds(String formulatext, Long discmodel,
                                                CalculateService service, boolean isWithName, Map<String, Object> params) {
        // Selects datasets of the given disclosure model with type "1", the single-value code.
        QFilter qf = new QFilter("dataset.discmodel", "=", discmodel).and("dataset.type", "=", "1");
        DynamicObject[] singleds = BusinessDataServiceHelper.load("fidm_dataset_single",
                String.join(",", EntityMetadataCache.getDataEntityType("fidm_dataset_single").getAllFields().keySet()),
                new QFilter[]{qf});
        Map<Long, String> idnumbermaps = new HashMap<>(singleds.length);
        Map<String, Long> numberidmaps = new HashMap<>(singleds.length);
        Map<Long, String> idexpmaps = new HashMap<>(singleds.length);
        Set<Long> resultdatasetids = new HashSet<>(16);
        DataSetTurnFormulaUtil util = new DataSetTurnFormulaUtil();
        Arrays.stream(singleds).forEach(s -> {
            idnumbermaps.put(s.getLong("dataset.id"), s.getString("dataset.number"));
            numberidmaps.put(s.getString("dataset.number"), s.getLong("dataset.id"));
            idexpmaps.put(s.getLong("dataset.id"), util.getSingleFormulaType(s.getDynamicObject("dataset"), isWithName, params));
        });
        // The result maps each id used as a formula variable to its number. For "A+B*2", where
        // only A is a single-value number, it returns {idOfA: "A"}.
        resultdatasetids.addAll(getAllVars(formulatext, service, numberidmaps));
        return idnumbermaps.entrySet().stream().filter(s -> resultdatasetids.contains(s.getKey()))
                .collect(Collectors.toMap(s -> s.getKey(), s -> s.getValue()));
    }

    /**
     * 计算检查编码
     */
    public void checkFormulaTextwhenCal(String formulatext, Long discmodel) {
        QFilter qf = new QFilter("dataset.discmodel", "=", discmodel).and("dataset.type", "=", "1");
        DynamicObject[] singleds = BusinessDataServiceHelper.load("fidm_dataset_single",
                String.join(",", EntityMetadataCache.getDataEntityType("fidm_dataset_single").getAllFields().keySet()),
                new QFilter[]{qf});
        Map<String, Long> numberidmaps = new HashMap<>(singleds.length);
        Arrays.stream(singleds).forEach(s -> {
            numberidmaps.put(s.getString("dataset.number"), s.getLong("dataset.id"));
        });
        engine = CalculateEngine.engine(name -> {
            return "";
        });
        checkAllVars(formulatext, numberidmaps);
    }

    private void checkAllVars(String expression, Map<String, Long> numberidmaps) {
        FelNode node = engine.parse(expression);
        checkVarsFormNode(node, numberidmaps);
    }

    /**
     * Recurses depth-first over every child node.
     */
    private void checkVarsFormNode(FelNode node, Map<String, Long> numberidmaps) {
        if (Objects.isNull(node)) {
            return;
        }
        if (node instanceof VarAstNode) {
            if (!numberidmaps.containsKey(node.getText())) {
                throw new KDBizException(String.format(ResManager.loadKDString("单值编码%s不存在请重新输入。",
                        "DataSetCalcluateHelper_0", "fi-bcm-business"), node.getText()));
            }
        }
        if (Objects.nonNull(node.getChildren())) {
            for (FelNode s : node.getChildren()) {
                checkVarsFormNode(s, numberidmaps);
            }
        }
    }

    private Set<Long> getAllVars(String expression, CalculateService service, Map<String, Long> numberidmaps) {
        // Parses with the CalculateService engine, so it works without initDataSet.
        FelNode node = service.getCalculateEngine().getBigfel().parse(expression);
        Set<Long> result = new HashSet<>(16);
        return getVarsFormNode(node, numberidmaps, result);
    }

    private Set<Long> getVarsFormNode(FelNode node, Map<String, Long> numberidmaps, Set<Long> result) {
        if (!Objects.isNull(node)) {
            if (node instanceof VarAstNode) {
                if (numberidmaps.containsKey(node.getText())) {
                    result.add(numberidmaps.get(node.getText()));
                }
            }
        }
        if (!Objects.isNull(node)) {
            if (!Objects.isNull(node.getChildren())) {
                for (FelNode s : node.getChildren()) {
                    // The same result set is passed down and added to itself, so each id appears
                    // only once.
                    result.addAll(getVarsFormNode(s, numberidmaps, result));
                }
            }
        }
        return result;
    }
}
