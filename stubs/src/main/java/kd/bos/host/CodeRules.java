// Stand-in helper: the code rule service; a sequence per entity, recycled numbers are given out again first.
package kd.bos.host;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;

public final class CodeRules implements ICodeRuleService {
    public static final CodeRules INSTANCE = new CodeRules();
    private final Map<String, Long> sequences = new HashMap<>();
    private final Map<String, Deque<String>> recycled = new HashMap<>();

    private CodeRules() {
    }

    @Override
    public CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataEntity, String orgId) {
        return new CodeRuleInfo(entityNumber);
    }

    /**
     * The data entity and orgId are ignored, so each entity number keeps one sequence here, unlike
     * the platform, whose code rules can differ by organization and take segments from the bill's
     * values.
     */
    @Override
    public synchronized String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        Deque<String> back = recycled.get(entityNumber);
        if (back != null && !back.isEmpty()) {
            return back.poll();
        }
        long seq = sequences.merge(entityNumber, 1L, Long::sum);
        return new CodeRuleInfo(entityNumber).format(seq);
    }

    @Override
    public synchronized String[] getBatchNumber(String entityNumber, DynamicObject dataEntity, String orgId, int count) {
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = getNumber(entityNumber, dataEntity, orgId);
        }
        return numbers;
    }

    /** The number getNumber would give next, without taking it. */
    @Override
    public synchronized String readNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        Deque<String> back = recycled.get(entityNumber);
        if (back != null && !back.isEmpty()) {
            return back.peek();
        }
        return new CodeRuleInfo(entityNumber).format(sequences.getOrDefault(entityNumber, 0L) + 1);
    }

    @Override
    public synchronized boolean recycleNumber(CodeRuleInfo codeRule, DynamicObject dataEntity, String number) {
        Deque<String> back = recycled.computeIfAbsent(codeRule.getEntityNumber(), k -> new ArrayDeque<>());
        if (number == null || back.contains(number)) {
            return false;
        }
        back.add(number);
        return true;
    }

    @Override
    public synchronized void recycleBatchNumber(String entityNumber, DynamicObject[] dataEntities, String orgId,
            String[] numbers) {
        for (int i = 0; i < numbers.length; i++) {
            recycleNumber(new CodeRuleInfo(entityNumber), dataEntities[i], numbers[i]);
        }
    }
}
