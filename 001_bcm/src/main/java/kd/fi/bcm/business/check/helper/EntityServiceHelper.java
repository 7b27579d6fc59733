/*
 * Resolves entity-dimension data for a check context by querying the entity, internal-company and
 * my-company member trees of the context's model. batchQueryCommonParent finds, for each pair of
 * counterpart organisations, the deepest common parent that still consolidates both: it looks up
 * their long numbers, pairs them up, rejects paths that cross a no-merge parent-child link, and
 * maps the winning long number back to an id and number. The context supplies the scope entity,
 * the no-merge set and the "entityVersion" set of valid long numbers. The number-to-id caches are
 * written back into the context's number-id mapping for later lookups.
 */
package kd.fi.bcm.business.check.helper;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.check.ICheckContext;
import kd.fi.bcm.business.check.model.key.EntityKey;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * description: 组织servicehelper
 *
 */
public class EntityServiceHelper {

    /**
     * 获取原始组织id
     * 组织有变更，获取到本模型原始组织
     *
     * @param dynaObj 组织
     */
    public static Long getBaseEntityId(DynamicObject dynaObj) {
        // The copyfrom.id link is followed when set, so a changed organisation resolves to the one
        // it was copied from in this model. A null or zero link falls back to the object's own id.
        Long copyfrom = dynaObj.getLong("copyfrom.id");
        if (copyfrom == null || copyfrom == 0) {
            copyfrom = dynaObj.getLong("id");
        }
        return copyfrom;
    }

    /**
     * 批量查询抵消组织共同父组织
     */
    public static Map<EntityKey, Pair<Long, String>> batchQueryCommonParent(ICheckContext ctx, Set<EntityKey> entityKey) {
        // Takes the scope from the context: the model id, year, period id, the current entity's
        // long number (third element) and whether the check runs at company level.
        CheckParam checkParam = ctx.getCheckParam();
        return EntityServiceHelper.batchQueryCommonParent(ctx,
                ctx.getModel().p1, checkParam.getYear(), checkParam.getPeriod().p1, ctx.getEntity().p3, ctx.isCompany(), entityKey);
    }

    /**
     * 批量查询抵消组织共同父组织
     */
    private static Map<EntityKey, Pair<Long, String>> batchQueryCommonParent(ICheckContext ctx, Long modelId,
                                                                             Pair<Long, String> year, Long periodId,
                                                                             String entityLongNum, boolean isCompany,
                                                                             Set<EntityKey> abSet) {
        // Both sides of each key are looked up in one query, and duplicate numbers are collapsed
        // by the set.
        Set<String> numberSet = new HashSet<>(16);
        abSet.forEach(e -> {
            numberSet.add(e.getMycompany());
            numberSet.add(e.getCompany());
        });
        // A number can sit under several parents, so each number maps to every (id, long number)
        // it has within scope.
        Multimap<String, Pair<Long, String>> longNumberMap = batchQueryLongNumber(ctx, modelId,
                year.p2, periodId, isCompany, entityLongNum, numberSet);
        // At company level any common parent is acceptable; otherwise the parent must equal the
        // current entity's long number.
        String expectPLongNum = isCompany ? null : entityLongNum;
        Set<String> noMergeNumbers = ctx.getNoMerge();
        Map<EntityKey, String> longNumMap = new HashMap<>(16);
        abSet.forEach(e -> {
            Collection<Pair<Long, String>> ln1 = longNumberMap.get(e.getMycompany());
            Collection<Pair<Long, String>> ln2 = longNumberMap.get(e.getCompany());
            if (ln1 != null && ln2 != null) {
                String parentLongNum = getParentByNoMerge(ctx, expectPLongNum, ln1, ln2, noMergeNumbers);
                if (!isCompany) {
                    if (entityLongNum.equals(parentLongNum)) {
                        longNumMap.put(e, parentLongNum);
                    }
                } else if (parentLongNum != null) {
                    longNumMap.put(e, parentLongNum);
                }
            }
        });
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and("longnumber", "in", longNumMap.values());
        // One query turns the chosen long numbers back into (id, number) pairs. A key whose long
        // number is not found maps to null in the result.
        DynamicObjectCollection orgDynColl = QueryServiceHelper.query("bcm_entitymembertree",
                "id,number,longnumber", qf.toArray());
        Map<String, Pair<Long, String>> pairMap = new HashMap<>(16);
        for (DynamicObject orgDyn : orgDynColl) {
            pairMap.put(orgDyn.getString("longnumber"), Pair.onePair(orgDyn.getLong("id"), orgDyn.getString("number")));
        }
        Map<EntityKey, Pair<Long, String>> resultMap = new HashMap<>(16);
        for (Map.Entry<EntityKey, String> entry : longNumMap.entrySet()) {
            resultMap.put(entry.getKey(), pairMap.get(entry.getValue()));
        }
        return resultMap;
    }

    /**
     * 通过不合并获取抵消组织
     */
    private static String getParentByNoMerge(ICheckContext ctx, String parentLongNum,
                                             Collection<Pair<Long, String>> myOrgLongNums,
                                             Collection<Pair<Long, String>> opOrgLongNums, Set<String> noMergeNumbers) {
        // Maps each candidate common parent to the my-side organisation that produced it; when
        // several pairs give the same parent, the last pair wins.
        Map<String, Pair<Long, String>> parentMap = new HashMap<>();
        if (myOrgLongNums.size() > 0 && opOrgLongNums.size() > 0) {
            for (Pair<Long, String> myOrg : myOrgLongNums) {
                // An organisation whose own last parent-child link is in the no-merge set cannot
                // take part from either side.
                if (isNoMerge(noMergeNumbers, myOrg.p2)) {
                    continue;
                }
                for (Pair<Long, String> opOrg : opOrgLongNums) {
                    if (isNoMerge(noMergeNumbers, opOrg.p2)) {
                        continue;
                    }
                    String mergeParentOrg = getMergeParentOrg(noMergeNumbers, parentLongNum, myOrg.p2, opOrg.p2);
                    if (mergeParentOrg != null) {
                        parentMap.put(mergeParentOrg, myOrg);
                    }
                }
            }
        }
        String parent = null;
        // A candidate with more '!' segments replaces the current one. With equal segment counts
        // the lexicographically smaller of the two is kept.
        for (String number : parentMap.keySet()) {
            if (parent == null) {
                parent = number;
            } else if (number.split("!").length > parent.split("!").length) {
                parent = number;
            } else if (number.split("!").length == parent.split("!").length) {
                parent = number.compareTo(parent) < 0 ? number : parent;
            }
        }
        // Besides returning the parent, this caches the my-side organisation's own number (last
        // path segment) and id under the entity dimension. The context must already hold a map for
        // that dimension.
        if (StringUtils.isNotEmpty(parent)) {
            Pair<Long, String> org = parentMap.get(parent);
            String orgNumber = org.p2.substring(org.p2.lastIndexOf('!') + 1);
            ctx.getNumberIdMapped().get(PresetConstant.ENTITY_DIM).put(orgNumber, org.p1);
        }
        return parent;
    }

    private static boolean isNoMerge(Set<String> noMergeNumbers, String longNumber) {
        // Precondition: the long number has at least two segments, since the check uses its last
        // "parent!child" link.
        String[] split = longNumber.split("!");
        return (noMergeNumbers.contains(split[split.length - 2] + "!" + split[split.length - 1]));
    }

    private static String getMergeParentOrg(Set<String> noMergeNumbers, String parentLongNum,
                                            String longNum1, String longNum2) {
        // Example: "Entity!G!A" and "Entity!G!B" share "Entity!G". If one path is a prefix of the
        // other, e.g. "Entity!G!A" and "Entity!G!A!C", the shared tail "A" is dropped so the
        // parent lies strictly above both.
        String[] split1 = longNum1.split("!");
        String[] split2 = longNum2.split("!");
        int length = Math.min(split2.length, split1.length);
        List<String> comParent = new ArrayList<>(length - 1);
        int i = 0;
        for (; i < length; i++) {
            if (!split1[i].equals(split2[i])) {
                break;
            }
            comParent.add(split1[i]);
        }
        // i is the common-prefix length before any removal; the link checks below start from that
        // depth.
        i = comParent.size();
        if (length == i && i > 1) {
            comParent.remove(comParent.size() - 1);
        }
        String parent = String.join("!", comParent);
        // Every link below the common prefix on the first path must be mergeable. On the second
        // path its final link is skipped here because the caller already checked it with
        // isNoMerge.
        for (int j = i; j < split1.length; j++) {
            if (noMergeNumbers.contains(split1[j - 1] + "!" + split1[j])) {
                return null;
            }
        }
        for (int j = i; j < split2.length - 1; j++) {
            if (noMergeNumbers.contains(split2[j - 1] + "!" + split2[j])) {
                return null;
            }
        }
        return parent;
    }

    /**
     * 批量查询长编码
     */
    private static Multimap<String, Pair<Long, String>> batchQueryLongNumber(ICheckContext ctx, Long modelId,
                                                                             String yearNum, Long periodId,
                                                                             boolean isCompany, String entityLongNum,
                                                                             Set<String> numberSet) {
        // Excludes exchange-rate members and limits the search to the subtree of the current
        // entity, or to its second-level ancestor at company level.
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        builder.add("number", "in", numberSet);
        builder.add("isexchangerate", "=", false);
        if (isCompany) {
            builder.add("longnumber", "like", getSecondLongNumber(entityLongNum) + "!%");
        } else {
            builder.add("longnumber", "like", entityLongNum + "!%");
        }
        DynamicObjectCollection col = QueryServiceHelper.query("bcm_entitymembertree",
                "id, number, longnumber", builder.toArray());
        // Only rows whose long number is listed in the context's "entityVersion" property are
        // kept. If that property is absent the set is empty and every row is removed.
        Set<String> entityVersion = ctx.getProperty("entityVersion") == null ? new HashSet<>(): (Set<String>) ctx.getProperty("entityVersion");
        col.removeIf(e -> !entityVersion.contains(e.getString("longnumber")));
        // HashMultimap stores each (id, long number) pair once per number.
        Multimap<String, Pair<Long, String>> result = HashMultimap.create();
        for (DynamicObject d : col) {
            result.put(d.getString("number"), Pair.onePair(d.getLong("id"), d.getString("longnumber")));
        }
        return result;
    }

    /**
     * 获取第二层级长编码
     */
    public static String getSecondLongNumber(String longnumber) {
        // Example: "Entity!G!A" gives "Entity!G". A single-segment input gives the literal
        // "Entity".
        String[] arr = longnumber.split("!");
        if (arr.length >= 2) {
            return arr[0] + "!" + arr[1];
        }
        return "Entity";
    }

    /**
     * 查询并缓存内部公司id number
     * 内部公司id value
     */
    public static void queryAndCacheICCompany(ICheckContext ctx, Set<String> numbers) {
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", ctx.getModel().p1);
        builder.add("number", "in", numbers);
        // Members with the shared storage type are excluded, so each number is expected to resolve
        // to one stored member.
        builder.add("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex());
        List<DynamicObject> doc = new ArrayList<>(BusinessDataServiceHelper.loadFromCache("bcm_icmembertree",
                "id, number",
                builder.toArray()).values());
        Map<String, Long> number2id = new HashMap<>(16);
        doc.forEach(e -> number2id.put(e.getString("number"), e.getLong("id")));
        // This replaces any map already cached for the internal-company dimension. If a number
        // occurs more than once, the row put last wins.
        ctx.getNumberIdMapped().put(PresetConstant.INTERNALCOMPANY_DIM, number2id);
    }

    /**
     * 查询并且缓存按照number缓存id
     * 组织
     */
    public static void queryAndCacheMyCompany(ICheckContext ctx, Set<String> numbers) {
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", ctx.getModel().p1);
        builder.add("number", "in", numbers);
        builder.add("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex());
        List<DynamicObject> doc = new ArrayList<>(BusinessDataServiceHelper.loadFromCache("bcm_mycompanymembertree",
                "id, number",
                builder.toArray()).values());
        Map<String, Long> number2id = new HashMap<>(16);
        doc.forEach(e -> number2id.put(e.getString("number"), e.getLong("id")));
        // Same as the internal-company cache, but written under the my-company dimension.
        ctx.getNumberIdMapped().put(PresetConstant.MYCOMPANY_DIM, number2id);
    }

    /**
     * 转换为有父级的组织
     *
     * @param ctx      检查上下文
     * @param entities 组织编码
     * @return 转换后的父子级组织编码多维
     */
    public static String[] trans2WithParentEntity(ICheckContext ctx, String... entities) {
        // Duplicates in the arguments are merged. The array follows the HashSet's iteration order,
        // so its order is not fixed.
        Set<String> numbers = new HashSet<>();
        numbers.addAll(Arrays.asList(entities));
        return trans2WithParentEntity(ctx, numbers).toArray(new String[0]);
    }

    public static Set<String> trans2WithParentEntity(ICheckContext ctx, Set<String> entities) {
        return trans2WithParentEntity(ctx, entities, false);
    }

    public static Set<String> trans2WithParentEntity(ICheckContext ctx, Set<String> entities, boolean incloudShare) {

        QFBuilder qf = new QFBuilder();
        qf.add("number", "in", entities);
        qf.add("model.id", "=", ctx.getModel().p1);
        // The search covers the current entity and everything below it; at company level the scope
        // is its second-level ancestor instead.
        String longNumber = ctx.getEntity().p3;
        if (ctx.isCompany()) {
            longNumber = EntityServiceHelper.getSecondLongNumber(ctx.getEntity().p3);
        }
        qf.add(new QFilter("longnumber", "like", longNumber + "!%").or("longnumber", "=", longNumber));
        Set<String> relaEntities = new HashSet<>(entities.size());
        Set<String> noMergeSet = ctx.getNoMerge();
        LinkedHashMultimap<String, String> multimap = LinkedHashMultimap.create();
        // Rows are ordered with the highest level value first, which decides the parent kept when
        // shared members are not included.
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_entitymembertree", "id,number, parent.number,longnumber",
                qf.toArray(), "level desc");
        Set<String> entityVersion = ctx.getProperty("entityVersion") == null ? new HashSet<>(): (Set<String>) ctx.getProperty("entityVersion");
        doc.forEach(e -> {
            // A row is dropped when its parent-to-child link is in the no-merge set or its long
            // number is not in the "entityVersion" set.
            if ((CollectionUtils.isEmpty(noMergeSet) || !noMergeSet.contains(
                    e.getString("parent.number") + "!" + e.getString("number"))) && entityVersion.contains(e.getString("longnumber"))) {
                multimap.put(e.getString("number"), e.getString("parent.number"));
            }
        });
        // Each result has the form "parent_number". Example: A under G and H gives "G_A" and "H_A"
        // when shared members are included, and otherwise only the parent from the first row
        // returned for A.
        multimap.asMap().forEach((k, v) -> {
            if (incloudShare) {
                v.forEach(e -> relaEntities.add(e + "_" + k));
            } else {
                relaEntities.add(v.iterator().next() + "_" + k);
            }
        });
        return relaEntities;
    }

}
