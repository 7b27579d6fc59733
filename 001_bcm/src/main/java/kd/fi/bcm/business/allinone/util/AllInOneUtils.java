/*
 * Static helpers for consolidation lookups: the set of account numbers that take part in merging
 * (read from the application cache or the account member tree), clearing that cache entry,
 * merge-flagged change-type numbers, turning value objects into an id/number pair, and submission
 * checks for organizations. The query-based helpers all go through queryMembers.
 */
package kd.fi.bcm.business.allinone.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.QFBuilder;

public final class AllInOneUtils {

    /**
     * The model id is appended to this prefix, so each model has its own cache entry, and the
     * getter and removeCslAccountCache must build the key the same way.
     */
    public static final String KEY_CSL_ACCOUNT_SET = "KEY_CSL_ACCOUNT_SET_";

    public static Set<String> getOrSetCslAccountFromCache(Object modelId) {
        Set<String> acctSet = AppCacheServiceHelper.get(KEY_CSL_ACCOUNT_SET + modelId, HashSet.class);
        // On a cache miss, the numbers of this model's account members with isparticipmerge = 1
        // are queried and returned; an empty set comes back if none match.
        if (acctSet == null) {
            Set<String> acctNums = new HashSet<>();
            queryMembers("bcm_accountmembertree", "number",
                    new QFBuilder().add("model", "=", modelId).add("isparticipmerge", "=", "1"),
                    dyna -> acctNums.add(dyna.getString("number")));
            acctSet = acctNums;
        }
        return acctSet;
    }

    public static void queryMembers(String entityName, String selector, QFBuilder filters, Consumer<DynamicObject> consumer) {
        // Each result row is handed to the consumer in turn, so callers collect values through
        // side effects in their lambda.
        QueryServiceHelper.query(entityName, selector, filters.toArray()).forEach(consumer::accept);
    }

    public static void removeCslAccountCache(Object modelId) {
        AppCacheServiceHelper.remove(KEY_CSL_ACCOUNT_SET + modelId);
    }

    public static String[] getDefaultHandleChangeType(Object modelId) {
        boolean isTrue = true;
        List<String> numbers = new ArrayList<>();
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", modelId);
        qf.add("ismerge", "=", isTrue);
        // Only members of the model whose ismerge flag is true are read; with no matches the
        // result is an empty array, not null.
        queryMembers("bcm_changetypemembertree", "number", qf, dyna -> numbers.add(dyna.getString("number")));
        return numbers.toArray(new String[0]);
    }


    public static Pair<Long, String> transformDo(Object vo) {
        if (vo instanceof SimpleVo) {
            SimpleVo svo = (SimpleVo) vo;
            return Pair.onePair(svo.id, svo.number);
        } else if (vo instanceof SimpleItem) {
            SimpleItem svo = (SimpleItem) vo;
            // The SimpleItem id is converted through its string form, so it must print as a valid
            // long or Long.valueOf throws NumberFormatException.
            return Pair.onePair(Long.valueOf(svo.id.toString()), svo.number);
        }

        // Any other type raises KDBizException, while a null vo fails both instanceof tests and
        // throws NullPointerException at vo.getClass().
        throw new KDBizException(String.format("not support transform object, class %s", vo.getClass().getName()));
    }

    public static boolean isSubmitted(Long modelId, String orgNumber, Long sceneId, Long yearId, Long periodId) {
        // Unboxing is safe because isSubmittedBatch puts an entry for every requested number.
        return isSubmittedBatch(modelId, Collections.singleton(orgNumber), sceneId, yearId, periodId).get(orgNumber);
    }

    public static Map<String, Boolean> isSubmittedBatch(Long modelId, Collection<String> orgNumbers, Object sceneId, Object yearId, Object periodId) {
        Map<String, Set<Long>> orgNumbIdMap = new HashMap<>(orgNumbers.size());
        QFBuilder qf = new QFBuilder();
        qf.add("model.id", "=", modelId);
        qf.add("number", "in", orgNumbers);
        BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", "id, number", qf.toArray()).forEach((k, v) -> {
            Long id = v.getLong("id");
            String number = v.getString("number");
            Set<Long> ids = orgNumbIdMap.get(number);
            if (ids == null) {
                ids = new HashSet<>(4);
                orgNumbIdMap.put(number, ids);
            }
            ids.add(id);
        });
        Map<String, Boolean> result = new HashMap<>(orgNumbers.size());
        // Every requested number starts as false, so numbers not found in the model stay false;
        // asking for A and B where only A has a member whose flow is submitted yields {A=true,
        // B=false}.
        orgNumbers.forEach(e -> result.put(e, Boolean.FALSE));
        orgNumbIdMap.forEach((k, v) -> {
            Map<Long, McStatus> mc = McStatus.batchGetMcStatus(modelId, v, sceneId, yearId, periodId);
            for (Map.Entry<Long, McStatus> m : mc.entrySet()) {
                if (m.getValue().getFlow().isSubmit()) {
                    result.put(k, Boolean.TRUE);
                    break;
                }
            }
        });
        return result;
    }

}
