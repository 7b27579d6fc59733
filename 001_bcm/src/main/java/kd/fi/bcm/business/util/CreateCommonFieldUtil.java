package kd.fi.bcm.business.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Common fields of a dimension's member selection: a pick held by its member number alone (a query plan
 * keeps such picks as numbers joined by ';' in its commonfield column and tells them by an id shorter
 * than four characters). A common field stands for every member of the dimension in the model that
 * carries its number.
 */
public class CreateCommonFieldUtil {

    private static final int COMMON_FIELD_ID_LENGTH = 4;

    private CreateCommonFieldUtil() {
    }

    /** Whether the picked ids hold a common field. */
    public static boolean isCommonField(Set<Long> memberIds) {
        return memberIds != null && memberIds.stream().anyMatch(CreateCommonFieldUtil::isCommonFieldId);
    }

    /** The picked ids with each common field replaced by the members it stands for. */
    public static Set<Long> getAllMembByCommonField(String entity, Set<Long> memberIds, long modelId) {
        Set<Long> result = new HashSet<>(16);
        Set<Long> commonIds = new HashSet<>(16);
        for (Long id : memberIds) {
            (isCommonFieldId(id) ? commonIds : result).add(id);
        }
        if (!commonIds.isEmpty()) {
            QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("id", "in", commonIds));
            Set<String> numbers = QueryServiceHelper.query(entity, "number", filter.toArray()).stream()
                    .map(row -> row.getString("number")).collect(Collectors.toSet());
            result.addAll(queryIdsByNumbers(entity, numbers, modelId));
        }
        return result;
    }

    /** The members that the common fields ("n1;n2") stand for. */
    public static Set<Long> analysisCommonFiled(String entity, String commonField, long modelId) {
        Set<String> numbers = Arrays.stream(commonField.split(";")).map(String::trim)
                .filter(number -> !number.isEmpty()).collect(Collectors.toSet());
        return queryIdsByNumbers(entity, numbers, modelId);
    }

    /**
     * Adds the shown row of a common field to the rows of its F7 key: its number and the name of a member
     * carrying it (the number when none does), a single-member scope, no property and the placeholder id "0".
     */
    public static void buildF7SaveData(String entity, String number, Map<String, List<Map<String, String>>> f7datas, String key) {
        DynamicObject member = QueryServiceHelper.queryOne(entity, "name", new QFilter("number", "=", number).toArray());
        Map<String, String> map = new HashMap<>(8);
        map.put("id", "0");
        map.put("scope", "10");
        map.put("number", number);
        map.put("name", member == null ? number : member.getString("name"));
        map.put("pid", "");
        f7datas.computeIfAbsent(key, k -> new ArrayList<>(10)).add(map);
    }

    private static boolean isCommonFieldId(Long id) {
        return id != null && String.valueOf(id).length() < COMMON_FIELD_ID_LENGTH;
    }

    private static Set<Long> queryIdsByNumbers(String entity, Set<String> numbers, long modelId) {
        Set<Long> ids = new HashSet<>(16);
        if (numbers.isEmpty()) {
            return ids;
        }
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("number", "in", numbers));
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", filter.toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
