/*
 * Static helpers that turn integration mapping relations into query filters or member lists. Each
 * relation is Equal, In, Between or Like over source member numbers. combineFilter groups a
 * relation's members in a map keyed by relation number, and parseRelation2QFilter later reads that
 * map, so both must agree on the keys and on the "first:second" text used for ranges.
 * batchQuerySrc groups and queries in one pass for a single dimension. descartesString expands
 * per-dimension value lists into every combination, and debugSql renders a filter set as SQL text
 * for the log.
 */
package kd.fi.bcm.business.integration.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integration.model.IIntegrationContext;
import kd.fi.bcm.business.integration.model.RelationModel;
import kd.fi.bcm.common.enums.integration.RelationEnum;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

public class IntegrationUtil {

    /**
     * Collects the distinct soid values of ds_orgunit rows that belong to the context's source
     * system and whose number matches a relation on the given dimension. Relations for other
     * dimensions are ignored. Results follow query row order, with repeats dropped.
     */
    public static List<String> batchQuerySrc(IIntegrationContext ctx, String dim, List<RelationModel> relations) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("ssid", "=", ctx.getSrcsys().p1);
        // 对不同种关系的映射进行归类
        Set<String> equalSet = new HashSet<String>();
        Set<String> inSet = new HashSet<String>();
        Set<String> betweenSet = new HashSet<String>();
        Set<String> likeSet = new HashSet<String>();
        for (RelationModel m : relations) {
            if (!dim.equals(m.getDim())) {
                continue;
            }
            final List<String> srcMembers = m.getSrcMembers();
            switch (m.getRelation()) {
            case Equal: equalSet.addAll(srcMembers); break;
            case In: inSet.addAll(srcMembers); break;
            // Between keeps both bounds as one "first:second" string so the set can hold it; the
            // loop below splits it back on ':'.
            case Between: betweenSet.add(srcMembers.get(0) + ':' + srcMembers.get(1)); break;
            case Like: likeSet.addAll(srcMembers); break;
            default: break;
            }
        }
        int filters = 0;
        inSet.addAll(equalSet);
        if (inSet.size() > 0) {
            qfBuilder.and("number", "in", inSet);
            filters++;
        }
        // 带区间范围的比较要防止前后顺序写反
        String small = null;
        String big = null;
        String tmp = null;
        for (final String s : betweenSet) {
            String[] arr = s.split(String.valueOf(':'));
            small = arr[0];
            big = arr[1];
            // String.compareTo is lexicographic, not numeric: bounds "9" and "10" are swapped to
            // small "10" and big "9", because '9' sorts after '1'.
            if (small.compareTo(big) > 0) {
                tmp = small;
                small = big;
                big = tmp;
            }
            qfBuilder.or(new QFilter("number", ">=", small).and("number", "<=", big));
            filters++;
        }
        for (final String s : likeSet) {
            // Like here matches by prefix only: member "10" becomes "10%", so "101" matches but
            // "210" does not.
            qfBuilder.or("number", "like", s + "%");
            filters++;
        }
        List<String> result = new ArrayList<String>();
        // The count leaves out the ssid condition, so when no relation applies the method returns
        // an empty list without querying the source system's org units.
        if (filters == 0) {
            return result;
        }
        QueryServiceHelper.query("ds_orgunit", "soid, number", qfBuilder.toArray(), null).forEach(e -> {
            final String value = e.getString("soid");
            if (!result.contains(value)) {
                result.add(value);
            }
        });
        return result;
    }
    
    /**
     * Builds up to three filters from a map filled by combineFilter: one in-list for Equal and In
     * together, one OR chain of ranges for Between, and one OR chain of contains-matches for Like.
     * A null map yields an empty list, and the caller decides how the returned filters are
     * combined.
     */
    public static List<QFilter> parseRelation2QFilter(Map<String, Set<String>> combineMap, String property) {
        List<QFilter> qfilters = new ArrayList<>();
        if (combineMap != null) {
            // 合并equal和in为QFilter(property,"in",values)
            Set<String> inSet = new HashSet<String>();
            if (combineMap.get(RelationEnum.Equal.getNumber()) != null) {
                inSet.addAll(combineMap.get(RelationEnum.Equal.getNumber()));
            }
            if (combineMap.get(RelationEnum.In.getNumber()) != null) {
                inSet.addAll(combineMap.get(RelationEnum.In.getNumber()));
            }
            if (inSet.size() > 0) {
                qfilters.add(new QFilter(property,"in",inSet));
            }

            //between 转为QFilter(property,"<=",big).and(property,">=",small)
            if (combineMap.get(RelationEnum.Between.getNumber()) != null) {
                // Each entry must be a "first:second" string, as combineFilter writes it.
                Set<String> betweenSet = combineMap.get(RelationEnum.Between.getNumber());
                QFilter f = null;
                String small, big;
                // 带区间范围的比较要防止前后顺序写反
                for (final String e : betweenSet) {
                    String[] pair = e.split(String.valueOf(':'));
                    small = pair[0];
                    big = pair[1];
                    if (small.compareTo(big) > 0) {
                        String tmp = big;
                        big = small;
                        small = tmp;
                    }
                    // The first range starts the chain and later ranges are OR-ed onto it, so one
                    // filter covers every range. For example, "B:A" and "C:D" give (<=B and >=A)
                    // or (<=D and >=C).
                    if (f == null) {
                        f = new QFilter(property,"<=",big).and(property,">=",small);
                        continue;
                    }
                    f.or(new QFilter(property,"<=",big).and(property,">=",small));
                }
                qfilters.add(f);
            }
            //like 转为QFilter(property,"like","%value%")
            if (combineMap.get(RelationEnum.Like.getNumber()) != null) {
                Set<String> likeSet = combineMap.get(RelationEnum.Like.getNumber());
                QFilter f = null;
                for (final String e : likeSet) {
                    if (f == null) {
                        // Unlike batchQuerySrc, Like here wraps the value on both sides, so "10"
                        // matches "210" as well as "101".
                        f = new QFilter(property,"like","%" +e+ "%");
                        continue;
                    }
                    f.or(new QFilter(property,"like","%" +e+ "%"));
                }
                qfilters.add(f);

            }
        }
        return qfilters;
    }

    /**
     * Resolves one relation to concrete member numbers. Equal and In return the relation's own
     * members. Between and Like need allMembers and give an empty list when it is null, as a null
     * relation does.
     */
    public static List<String> parseMember(List<String> allMembers, RelationModel m) {
        List<String> result = new ArrayList<String>();
        if (m != null) {
            List<String> srcMembers = m.getSrcMembers();
            switch (m.getRelation()) {
                case Equal:
                   result.addAll(srcMembers);
                    break;
                case In:
                    result.addAll(srcMembers);
                    break;
                case Between:
                  if(allMembers != null){
                      String small, big;
                      small = srcMembers.get(0);
                      big = srcMembers.get(1);
                      // 带区间范围的比较要防止前后顺序写反
                      if (small.compareTo(big) > 0) {
                          String temp = small;
                          small = big;
                          big = temp;
                      }
                      // Between works by list position: with allMembers [A1, A2, A3, A4] and
                      // bounds A3 and A1, the swap gives A1..A3, which is indices 0..2, so the
                      // result is A1, A2, A3. If a bound is missing from allMembers, or list order
                      // disagrees with lexicographic order, nothing is returned.
                      int start = allMembers.indexOf(small),end = allMembers.indexOf(big);
                      if(start==-1 || end == -1 || end < start){
                          break;
                      }
                      //前闭后闭
                        for(int i = start; i <= end ; i++){
                            result.add(allMembers.get(i));
                        }
                  }
                    break;
                case Like:
                    if(allMembers != null){
                        // Only the first source member is used, and it may match anywhere in a
                        // number, so "02" selects both "0201" and "1020".
                        String item = srcMembers.get(0);
                        for(String number: allMembers){
                            if(number.indexOf(item)>=0){
                                result.add(number);
                            }
                        }
                    }
                    break;
                default:break;
            }
        }
        return result;
    }
    /**
     * Adds one relation's members to combineMap under its relation number and creates the set on
     * first use. Repeated calls over several relations build the map that parseRelation2QFilter
     * reads. Between adds a single "first:second" entry instead of two members.
     */
    public static void combineFilter(RelationModel m, Map<String, Set<String>> combineMap) {
        if (m == null) {
            return;
        }
        if (combineMap == null) {
            combineMap = new HashMap<>();
        }
        Set<String> value = combineMap.get(m.getRelation().getNumber());
        if (value == null) {
            value = new HashSet<String>();
            combineMap.put(m.getRelation().getNumber(), value);
        }
        final List<String> srcMembers = m.getSrcMembers();
        switch (m.getRelation()) {
        case Equal: value.addAll(srcMembers); break;
        case In: value.addAll(srcMembers); break;
        case Between: value.add(srcMembers.get(0) + ':' + srcMembers.get(1)); break;
        case Like: value.addAll(srcMembers); break;
        default: break;

        }
    }

    /**
     * Returns the relation's own members for Equal and In; every other case, including a null
     * relation, gives an empty list.
     */
    public static List<String> parseMember(RelationModel m, QFilter inFilter, QFilter likeFilter,QFilter betweenFilter) {
        List<String> result = new ArrayList<String>();
        if (m != null) {
            List<String> srcMembers = m.getSrcMembers();
            switch (m.getRelation()) {
                case Equal:
                    result.addAll(srcMembers);
                    break;
                case In:
                    result.addAll(srcMembers);
                    break;
                case Between:
                    break;
                case Like:
                    break;
                default:break;
            }
        }
        return result;
    }

    /**
     * Maps a dimension number to the entity holding its member tree. Any name not listed falls
     * through to bcm_userdefinedmembertree. A null dimNum throws NullPointerException, as any
     * string switch does.
     */
    public static String getDimMembEntityNumByDimNum(String dimNum) {
        switch (dimNum) {
            case "Entity": return "bcm_entitymembertree";
            case "Account": return "bcm_accountmembertree";
            case "Year": return "bcm_fymembertree";
            case "Period": return "bcm_periodmembertree";
            case "Scenario": return "bcm_scenemembertree";
            case "Process": return "bcm_processmembertree";
            case "Currency": return "bcm_currencymembertree";
            case "AuditTrail": return "bcm_audittrialmembertree";
            case "ChangeType": return "bcm_changetypemembertree";
            case "InternalCompany": return "bcm_icmembertree";
            case "MultiGAAP": return "bcm_rulemembertree";
            case "DataType": return "eb_datetypemembertree";
            case "DataSort": return "bcm_datasortmembertree";
            case "MyCompany": return "bcm_mycompanymembertree";
            default: return "bcm_userdefinedmembertree";
        }
    }
    
    /**
     * 把映射的条件对象模型转换为QFBuilder
     */
    private static QFBuilder addQFilter(QFBuilder builder,
                                        String property,
                                        RelationEnum relation,
                                        String srcdim,
                                        Object value) {
        if (builder == null) {
            builder = new QFBuilder();
        }
        // 是否需要添加上前缀
        if (null != srcdim) {
            ((List<String>)value).forEach(e -> e = srcdim + ":" + e);
        }
        // Equal and Like take a single value through getItem, so a list contributes only its first
        // element.
        if (relation == RelationEnum.Equal) {
            builder.add(property, "=", getItem(value));
        } else if (relation == RelationEnum.In) {
            builder.add(property, "in", new HashSet<String>((List<String>) value));
        } else if (relation == RelationEnum.Between) {
            // 带区间范围的比较要防止前后顺序写反
            List<String> two = (List<String>) value;
            String small = two.get(0);
            String big = two.get(1);
            if (small.compareTo(big) > 0) {
                String temp = small;
                small = big;
                big = temp;
            }
            // Between becomes two conditions on the same property, bounding the range on both
            // sides after the lexicographic swap.
            builder.add(property, "<=", big);
            builder.add(property, ">=", small);
        } else if (relation == RelationEnum.Like) {
            builder.add(property, "like", getItem(value) + "%");
        }
        return builder;
    }

    /**
     * Returns a String unchanged, the first element of a List, or toString of anything else, and
     * null gives an empty string. An empty List throws IndexOutOfBoundsException.
     */
    private static String getItem(Object value) {
        if (value instanceof String) {
            return value.toString();
        } else if (value instanceof List) {
            return ((List<String>)value).get(0);
        }
        return value == null ? "" : value.toString();
    }

    /**
     * Same as the private overload with no source-dimension argument. A null builder is replaced
     * by a new one, which is returned.
     */
    public static QFBuilder addQFilter(QFBuilder builder,
                                       String property,
                                       RelationEnum relation,
                                       Object value) {
        return addQFilter(builder, property, relation, null, value);
    }

    /**
     * True only when the map holds the String "1" under isInterExch. A missing key counts as "0",
     * and a non-String value such as Integer 1 never equals "1".
     */
    public static boolean isInterExch(Map<String, Object> param) {
        return param.getOrDefault("isInterExch", "0").equals("1");
    }
    
    /**
     * Appends to result every combination that takes one value from each list in dimvalue,
     * starting from curList at index layer, so layer 0 with an empty curList gives the full
     * product. Empty lists are skipped instead of emptying the product: [[a, b], [], [x]] gives
     * [a, x] and [b, x]. If the last list is empty, curList itself is added, and an empty dimvalue
     * adds nothing.
     */
    public static void descartesString(List<List<String>> dimvalue,
                                       List<List<String>> result,
                                       int layer,
                                       List<String> curList) {
        // 大于一个集合时，第一个集合为空，第二个集合不为空，则只添加第二个
        if (layer < dimvalue.size() - 1) {
            if (dimvalue.get(layer).size() == 0) {
                descartesString(dimvalue, result, layer + 1, curList);
            } else {
                for (int i = 0; i < dimvalue.get(layer).size(); i++) {
                    // dimvalue值，第layer个集合的第i个元素
                    List<String> list = new ArrayList<>(curList);
                    // curList某一条记录的内容值
                    list.add(dimvalue.get(layer).get(i));
                    descartesString(dimvalue, result, layer + 1, list);
                }
            }
            // 只有一个集合时，如果这个集合不为空，则遍历然后添加，如果为空，直接添加
        } else if (layer == dimvalue.size() - 1) {
            if (dimvalue.get(layer).size() == 0) {
                result.add(curList);
            } else {
                for (int i = 0; i < dimvalue.get(layer).size(); i++) {
                    // Each combination gets its own copy, so no two results share a list.
                    List<String> list = new ArrayList<>(curList);
                    list.add(dimvalue.get(layer).get(i));
                    result.add(list);
                }
            }
        }
    }

    /**
     * In debug mode only, logs at error level an approximate SELECT for the table and filters,
     * with each filter's property name replaced by the field alias from the entity metadata.
     * Filters whose property matches no field are left out of the WHERE text. Any failure while
     * building the text is logged instead of thrown.
     */
    public static void debugSql(WatchLogger log, String table, QFBuilder builder, List<String> selectors) {
        if (!DebugServiceHelper.isDebugModel()) {
            return;
        }
        log.resetWatch();
        try {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(table);
            DataEntityPropertyCollection dataEntityPropertyCollection = dynamicObject.getDataEntityType().getProperties();
            List<String> wheres = new ArrayList<>(builder.size());
            for (QFilter filter : builder.toArray()) {
                for (final IDataEntityProperty prop : dataEntityPropertyCollection) {
                    String name = prop.getName();
                    String alias = prop.getAlias();
                    if (filter.getProperty().equalsIgnoreCase(name)) {
                        // String.replace swaps every occurrence of the name in the filter's text,
                        // not only where the property is named.
                        wheres.add(filter.toString().replace(name, alias));
                        break;
                    }
                }
            }
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ").append(String.join(", ", selectors)).append('\n');
            sql.append("  FROM ").append(table).append('\n');
            sql.append(" WHERE ").append(String.join(" AND ", wheres)).append('\n');
            log.error(sql.insert(0, "--Integration debugSql--\n").toString());
        } catch (Throwable t) {
            log.error("--Integration debugSql--\n" + ThrowableHelper.toString(t));
        }
    }
    
}
