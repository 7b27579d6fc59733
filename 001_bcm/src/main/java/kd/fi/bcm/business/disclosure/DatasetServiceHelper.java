/*
 * Resolves default values of disclosure variables and adds member names to the rows of
 * dimension-member query results. The two queryDatasetsVariable overloads load variable records
 * and map each variable number to its default value. They load those records either through the
 * dataset-variable links or directly by model, and when a variable holds a dimension member they
 * look up that member's number. menberWithName collects the distinct member numbers of each
 * dimension and maps each dimension to its member tree entity with getDimMembEntityNumByDimNum. It
 * then runs one name query per dimension and lets replaceValues rewrite each value as
 * "number;name", while menberWithoutName strips the name part again. getmenberNameMap does the
 * same per-dimension name lookup for a model identified by number.
 */
package kd.fi.bcm.business.disclosure;

import com.google.common.collect.HashMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections.map.MultiKeyMap;

/**
 * 与数据集相关的业务帮助类
 *
 */
public class DatasetServiceHelper {


    /**
     * 通过获取数据集中关联的变量获取变量的默认值
     *
     * @param datasetIds
     * @return key:value --- number:defaultvalue
     */
    public Map<String, Object> queryDatasetsVariable(Collection<Long> datasetIds) {
        // A null or empty id collection returns an empty mutable map without any query.
        if (CollectionUtils.isEmpty(datasetIds)) {
            return new HashMap<>();
        }
        QFilter qFilter = new QFilter("dataset", "in", datasetIds);
        //查询数据集关联变量对象
        DynamicObject[] entrys = BusinessDataServiceHelper.load("fidm_dataset_variable", "variable", qFilter.toArray());
        // When no link rows are found, control falls through to the empty map returned at the end.
        if (entrys != null && entrys.length > 0) {
            List<Long> varIds = new ArrayList<>(entrys.length);
            for (DynamicObject entry : entrys) {
                // The variable reference is read through its dotted id path, and the same id can
                // appear several times when several datasets link one variable.
                varIds.add(entry.getLong("variable.id"));
            }
            QFilter filter = new QFilter("id", "in", varIds);
            // Only the fields read below are loaded: the number becomes the map key and the
            // default value the map value.
            DynamicObject[] dyns = BusinessDataServiceHelper.load("fidm_disc_variable", "number,name,valuetype,defaultvalue,dimmembertype", filter.toArray());
            Map<String, Object> numbermap = new HashMap<>();
            Arrays.stream(dyns).forEach(s -> {
                Object value = null;
                switch (s.getString("valuetype")) {
                    case "4":
                        //维度成员类型：取默认成员的编号
                        if (Objects.nonNull(s.get("dimmembertype")) && Objects.nonNull(s.get("defaultvalue"))) {
                            String entity = s.getString("dimmembertype");
                            String defaultvalue = s.getString("defaultvalue");
                            // For member variables defaultvalue holds a record id as text, and
                            // dimmembertype names the entity to load it from; e.g. defaultvalue
                            // "1001" loads record 1001 from that entity, and the stored value
                            // becomes its number.
                            DynamicObject mem = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(defaultvalue), entity);
                            // If no member record is found, value stays null, but the variable
                            // number is still added to the map.
                            if (Objects.nonNull(mem)) {
                                value = mem.getString("number");
                            }
                        }
                        break;
                    // Every other value type keeps the raw defaultvalue text, or null when it is
                    // unset.
                    default:
                        //按字符串处理
                        if (Objects.nonNull(s.get("defaultvalue"))) {
                            value = s.getString("defaultvalue");
                        }
                }
                // The first variable seen for a number wins and later ones with the same number
                // are ignored, and a null value still takes the key.
                if (!numbermap.containsKey(s.getString("number"))) {
                    numbermap.put(s.getString("number"), value);
                }
            });
            return numbermap;
        }
        return new HashMap<>();

    }

    /**
     * Resolves defaults in the same way as the collection overload, but selects every variable of
     * the given model directly rather than through dataset links.
     */
    public Map<String, Object> queryDatasetsVariable(Long modelId) {
        // An id that LongUtil.isvalidLong rejects returns an empty map without any query.
        if (!LongUtil.isvalidLong(modelId)) {
            return new HashMap<>();
        }
        QFilter filter = new QFilter("model", "=", modelId);
        DynamicObject[] dyns = BusinessDataServiceHelper.load("fidm_disc_variable", "number,name,valuetype,defaultvalue,dimmembertype", filter.toArray());
        Map<String, Object> numbermap = new HashMap<>();
        Arrays.stream(dyns).forEach(s -> {
            Object value = null;
            switch (s.getString("valuetype")) {
                case "4":
                    //维度成员类型：取默认成员的编号
                    if (Objects.nonNull(s.get("dimmembertype")) && Objects.nonNull(s.get("defaultvalue"))) {
                        String entity = s.getString("dimmembertype");
                        String defaultvalue = s.getString("defaultvalue");
                        DynamicObject mem = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(defaultvalue), entity);
                        if (Objects.nonNull(mem)) {
                            value = mem.getString("number");
                        }
                    }
                    break;
                default:
                    //按字符串处理
                    if (Objects.nonNull(s.get("defaultvalue"))) {
                        value = s.getString("defaultvalue");
                    }
            }
            // As in the other overload, the first variable with a given number keeps the key.
            if (!numbermap.containsKey(s.getString("number"))) {
                numbermap.put(s.getString("number"), value);
            }
        });
        return numbermap;
    }

    /**
     **通过维度编号获取维度成员实体编号
     *
     * @param dimNum
     * @param isbcm
     */
    public static String getDimMembEntityNumByDimNum(String dimNum, Boolean isbcm) {
        // The dimension number is matched ignoring case, and isbcm picks between the bcm and epm
        // member entities; a null dimNum throws NullPointerException here.
        switch (dimNum.toLowerCase(Locale.ENGLISH)) {
            case "entity":
                if (isbcm) {
                    return "bcm_entitymembertree";
                }
                return "epm_entitymembertree";
            case "account":
                if (isbcm) {
                    return "bcm_accountmembertree";
                }
                return "epm_accountmembertree";
            case "year":
                if (isbcm) {
                    return "bcm_fymembertree";
                }
                return "epm_yearmembertree";
            case "period":
                if (isbcm) {
                    return "bcm_periodmembertree";
                }
                return "epm_periodmembertree";
            case "scenario":
                if (isbcm) {
                    return "bcm_scenemembertree";
                }
                return "epm_scenemembertree";
            case "process":
                if (isbcm) {
                    return "bcm_processmembertree";
                }
                return "epm_processmembertree";
            case "currency":
                if (isbcm) {
                    return "bcm_currencymembertree";
                }
                return "epm_currencymembertree";
            case "audittrail":
                if (isbcm) {
                    return "bcm_audittrialmembertree";
                }
                return "epm_audittrialmembertree";
            case "changetype":
                if (isbcm) {
                    return "bcm_changetypemembertree";
                }
                return "epm_changetypemembertree";
            case "internalcompany":
                if (isbcm) {
                    return "bcm_icmembertree";
                }
                return "epm_icmembertree";
            // multigaap, datasort, mycompany, extends and bperiod return the same entity whatever
            // isbcm is.
            case "multigaap":
                return "bcm_rulemembertree";
            case "version":
                if (isbcm) {
                    return "bcm_eb_versionmembertree";
                }
                return "epm_versionmembertree";
            case "datatype":
                if (isbcm) {
                    return "eb_datetypemembertree";
                }
                return "epm_datatypemembertree";
            case "datasort":
                return "bcm_datasortmembertree";
            case "mycompany":
                return "bcm_mycompanymembertree";
            case "metric":
                if (isbcm) {
                    return "epm_metricmembertree";
                }
                return "eb_metricmembertree";
            case "extends":
                return "bcm_structofextend";
            case "bperiod":
                return "epm_bperiodmembertree";
            // Any dimension number not listed above maps to the user-defined member tree of the
            // chosen family.
            default:
                if (isbcm) {
                    return "bcm_userdefinedmembertree";
                }
                return "epm_userdefinedmembertree";
        }
    }

    /**
     * 在剔除重复成员后，将维度成员编号和维度成员名称一起查询出来
     *
     * @param originresult
     * @return 返回[{"entity":"income1;收入调整表"} , {"year":"2021;2021年度"}]
     */
    public static List<Map<String, Object>> menberWithName(List<Map<String, Object>> originresult, Long modelId, Boolean isbcm, Long extendsmodelid) {
        // A null input list returns an empty list; an empty list produces no member queries and
        // returns an empty list.
        if (Objects.isNull(originresult)) {
            return new ArrayList<>();
        }
        // Maps extension field number to field name for the given extension model, and stays empty
        // when extendsmodelid is invalid, so every non-amount key is then treated as a dimension.
        HashMap<String, String> fiedNumbers = new HashMap<>(8);
        if (LongUtil.isvalidLong(extendsmodelid)) {
            QFilter fieldFilter = new QFilter("extmodelid", "=", extendsmodelid);
            DynamicObjectCollection fieldCols = QueryServiceHelper.query("bcm_extmodelfield", "extfield,extfield.number,extfield.name", new QFilter[]{fieldFilter});
            fieldCols.forEach(s -> fiedNumbers.put(s.getString("extfield.number"), s.getString("extfield.name")));
        }

        HashMultimap<String, String> dim2MembMap = HashMultimap.create();
        //将所有的维度-----成员收集在一起，同时剔除重叠的成员
        // key为维度编号， value为维度成员编号，
        originresult.stream().flatMap(m -> m.entrySet().stream()).forEach(
                s -> {
                    // The amount keys money and fmoney, in any case, are skipped, and so is any
                    // key whose upper-cased form is an extension field number; a null value is
                    // collected as an empty string.
                    if (!"money".equals(s.getKey().toLowerCase(Locale.ENGLISH)) && !"fmoney".equals(s.getKey().toLowerCase(Locale.ENGLISH)) && !fiedNumbers.containsKey(s.getKey().toUpperCase(Locale.ENGLISH))) {
                        // HashMultimap keeps only one copy of each dimension/member pair, so each
                        // member number is queried once however many rows repeat it.
                        dim2MembMap.put(s.getKey(), Objects.isNull(s.getValue()) ? "" : s.getValue().toString());
                    }
                }
        );
        Map<String, Collection<String>> dim2members = dim2MembMap.asMap();
        MultiKeyMap map = new MultiKeyMap();
        //1.遍历每一个维度
        dim2members.forEach((key, value) -> {
            // Each row key is taken as a dimension number to choose the member tree entity to
            // query.
            String entity = getDimMembEntityNumByDimNum(key, isbcm);
            //需要先获取维度，再从维度获取具体的成员
            DynamicObject dim = QueryDimensionServiceHelper.getDMDimByNumber(key, modelId, isbcm ? "bcm_dimension" : "epm_dimension");
            //在来源实体中查出这个成员的名称
            QFBuilder qf = new QFBuilder("number", "in", value);
            // Limiting the query to this model's dimension record keeps a member number shared by
            // another dimension or model from matching.
            qf.and("dimension", "=", dim.getLong("id"));
            qf.and("model", "=", modelId);
            // Members not found in the entity get no entry in map, and replaceValues then shows
            // their name as null.
            DynamicObjectCollection allmembers = QueryServiceHelper.query(entity, "id,number,name", qf.toArray());
            allmembers.forEach(
                    s -> {
                        //维度----成员----名称
                        map.put(key, s.getString("number"), s.getString("name"));
                    }
            );
        });
        //第二步，再次遍历
        return replaceValues(originresult, map, fiedNumbers);
    }

    /**
     * Reverses the formatting of menberWithName: every non-amount value whose text contains ';'
     * keeps only the part before the first ';', so both "income1;Income" and "income1;null" become
     * "income1".
     */
    public static List<Map<String, Object>> menberWithoutName(List<Map<String, Object>> originresult) {
        List<Map<String, Object>> result = new ArrayList<>(originresult.size());
        for (Map<String, Object> data : originresult) {
            // 这样写可以保证顺序
            Map<String, Object> map = new LinkedHashMap<>(data.size());
            data.forEach((key, value) -> {
                if (!"money".equals(key.toLowerCase(Locale.ENGLISH)) && !"fmoney".equals(key.toLowerCase(Locale.ENGLISH)) && value.toString().contains(";")) {
                    String[] splited = value.toString().split(";");
                    map.put(key, splited[0]);
                } else {
                    map.put(key, value);
                }
            });
            result.add(map);
        }
        return result;
    }

    /**
     * 将编号和名称一起放在map内
     *
     * @param originresult
     * @param map          KEY 维度编号   VALUE 维度成员编号 VALUE2 成员名称
     * @param fiedNumbers
     */
    private static List<Map<String, Object>> replaceValues(List<Map<String, Object>> originresult, MultiKeyMap map, HashMap<String, String> fiedNumbers) {

        // Builds new row maps, leaving the input rows unchanged.
        List<Map<String, Object>> result = new ArrayList<>(originresult.size());

        for (Map<String, Object> temp : originresult) {
            Map<String, Object> replacedData = new LinkedHashMap<>(temp.size());
            temp.forEach((key, value) -> {
                // money and fmoney values are copied unchanged, without a name suffix.
                if (!"money".equals(key.toLowerCase(Locale.ENGLISH)) && !"fmoney".equals(key.toLowerCase(Locale.ENGLISH))) {
                    if (fiedNumbers.containsKey(key.toUpperCase(Locale.ENGLISH))) {
                        // Extension fields get the field name from fiedNumbers, which is the same
                        // for every row, e.g. "A01;Field name".
                        replacedData.put(key, value + ";" + fiedNumbers.get(key.toUpperCase(Locale.ENGLISH)));
                    } else {
                        // Other keys look up the name by the pair (dimension, value), and a pair
                        // with no entry concatenates as the text null, e.g. "income1;null".
                        replacedData.put(key, value + ";" + map.get(key, value));
                    }
                } else {
                    replacedData.put(key, value);
                }
            });
            result.add(replacedData);
        }
        return result;
    }



    /**
     * 批量获取维度成员的名字
     *
     * @param dim2MembMap
     * @param modelNum
     */
    public static MultiKeyMap getmenberNameMap(HashMultimap<String, String> dim2MembMap, String modelNum) {
        // Unlike menberWithName, this finds the model by number in bcm_model and always uses the
        // bcm dimension and member entities.
        Map<String, Collection<String>> dim2members = dim2MembMap.asMap();
        MultiKeyMap map = new MultiKeyMap();
        QFilter modelqf = new QFilter("number","=",modelNum);
        // The loaded model's id filters both the dimension lookup and the member query in each
        // round of the loop.
        DynamicObject model = BusinessDataServiceHelper.loadSingle("bcm_model","id,number",modelqf.toArray());
        for (Map.Entry<String, Collection<String>> data : dim2members.entrySet()) {
            String entity = getDimMembEntityNumByDimNum(data.getKey(), true);
            //需要先获取维度，再从维度获取具体的成员
            DynamicObject dim = QueryDimensionServiceHelper.getDMDimByNumber(data.getKey(), model.getLong("id"), "bcm_dimension");
            //在来源实体中查出这个成员的名称
            QFBuilder qf = new QFBuilder("number", "in", data.getValue());
            qf.and("dimension", "=", dim.getLong("id"));
            qf.and("model", "=", model.getLong("id"));
            DynamicObjectCollection allmembers = QueryServiceHelper.query(entity, "id,number,name", qf.toArray());
            allmembers.forEach(
                    s -> {
                        //维度----成员----名称
                        map.put(data.getKey(), s.getString("number"), s.getString("name"));
                    }
            );
        }
        // Keys are (dimension number, member number) and values are member names, the same shape
        // replaceValues reads.
        return map;

    }
}
