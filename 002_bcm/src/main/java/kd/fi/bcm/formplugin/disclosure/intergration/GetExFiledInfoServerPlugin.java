/*
 * Serves a web API that reads extension-model data for a financial model, returning chosen
 * dimension and extension-field columns with optional filter, grouping, ordering, top and asc. A
 * request is first checked by validateParam, which returns the first error message or empty.
 * buildSQL then maps each requested name to a dimension or extension field and fills an
 * ExtSQLBuilder with select fields, measures, filters, group-by and order-by. The rows from
 * DataSetExtService are passed through DatasetServiceHelper.menberWithName before being returned.
 * The model and extension model are loaded again in each step by the same show number and number.
 */
package kd.fi.bcm.formplugin.disclosure.intergration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.ExtDimensionHelper;
import kd.fi.bcm.business.disclosure.DataSetExtService;
import kd.fi.bcm.business.disclosure.DatasetServiceHelper;
import kd.fi.bcm.business.extdata.ExtFieldMappedService;
import kd.fi.bcm.business.sql.ExtSQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * @description 利用扩展维度查询扩展字段
 *
 * 报文格式： 
 * { 
 *    "modelnumber": "财务模型编码",  
 *    "extnumber": "扩展实体编码",
 *    "filed": "待查维度字段和扩展字段,以逗号分割",
 *    "filter": "过滤条件" ,
 *    "groupby": "多级Value分组",
 *    "orderby": "多级Value排序"
 *  }
 * 过滤条件： { 
 *    "维度1": ["成员1","成员2"],
 *    "维度2": ["成员2","成员3"]
 *  }
 */
public class GetExFiledInfoServerPlugin extends AbstractBillWebApiPlugin {

    private static final Log log = LogFactory.getLog(GetExFiledInfoServerPlugin.class);

    private static String SPLIT_STR = "#@#";
    private static final String MODELNUMBER = "modelnumber";
    private static final String CUBE = "cube";
    private static final String EXTNUMBER = "extnumber";
    private static final String SHOWNUMBER = "shownumber";
    private static final String FILTER = "filter";
    private static final String EXTMODELID = "extmodelid";
    private static final String FILED = "filed";
    private static final String NUMBER = "number";
    /**
     * EXTFNUMBER is "extfield.number", the column read from bcm_extmodelfield query rows, and
     * SELECTSTR selects the field reference plus that number.
     */
    private static final String EXTFNUMBER = "extfield." + NUMBER;
    private static final String SELECTSTR = "extfield," + EXTFNUMBER;

    @Override
    public String getVersion() {
        return "1.1";
    }


    @Override
    public ApiResult doCustomService(WebApiContext ctx) {
        // The web context's request body is handed to the map overload, which can also be called
        // directly with a parameter map.
        return doCustomService(ctx.getData());
    }

    public ApiResult doCustomService(Map<String, Object> params) {
        log.info("into GetExFiledInfoServerPlugin " + JacksonUtils.toJson(params));
        // Validation must run first: buildSQL and the lookups below reload the model and extension
        // model without null checks, relying on validateParam having found them.
        Optional<String> paraValidator = validateParam(params);
        if (paraValidator.isPresent()) {
            // Every validation failure is reported with the same code "000001" and the message
            // from validateParam.
            return ApiResult.fail(paraValidator.get(), "000001");
        }
        DataSetExtService extService = new DataSetExtService();
        ExtSQLBuilder sql = buildSQL(params, extService);
        List<Map<String, Object>> resultlist = extService.queryMultiData(sql);
        String modelnumber = (String) params.get(MODELNUMBER);
        QFilter qf = new QFilter(SHOWNUMBER, "=", modelnumber);
        DynamicObject model = BusinessDataServiceHelper.loadSingle("bcm_model", "id,number,shownumber", new QFilter[] {qf});

        DynamicObject extmodel =
                BusinessDataServiceHelper.loadSingle("bcm_extendsmodel", "id,number,extendsgroup", new QFBuilder().add(NUMBER, "=", params.get(EXTNUMBER))
                        .and("model", "=", Long.valueOf(model.getLong("id"))).toArray());
        // The returned list replaces the raw query rows; it gets the model id, true, and the
        // extension model id.
        resultlist = DatasetServiceHelper.menberWithName(resultlist, model.getLong("id"), true, extmodel.getLong("id"));
        return ApiResult.success(resultlist);
    }

    /**
     * Checks run in a fixed order: modelnumber is given and matches a model's show number,
     * extnumber is given and names an extension model of that model, every filter member exists,
     * filed is given, and each filed item is known. Only the first failure is reported.
     */
    private Optional<String> validateParam(Map<String, Object> params) {

        DynamicObject model = null;
        DynamicObject extmodel = null;
        if (Objects.isNull(params.get(MODELNUMBER))) {
            return Optional.of("param modelnumber is required.");
        }
        String modelnumber = (String) params.get(MODELNUMBER);
        QFilter qf = new QFilter(SHOWNUMBER, "=", modelnumber);
        model = BusinessDataServiceHelper.loadSingle("bcm_model", "id,number,shownumber", new QFilter[] {qf});
        if (Objects.isNull(model)) {
            return Optional.of("the modelshownumber " + modelnumber + "is not exsit.");
        }
        // Maps each dimension short number to its full number for the model's number.
        Map<String, String> shortNumber2Num = MemberReader.getDimensionShortNumber2NumberMap(model.getString(NUMBER));
        if (Objects.isNull(params.get(EXTNUMBER))) {
            return Optional.of("param extnumber is required.");
        }
        String extnumber = (String) params.get(EXTNUMBER);
        extmodel = BusinessDataServiceHelper.loadSingle("bcm_extendsmodel", "id,number,extendsgroup", new QFBuilder().add(NUMBER, "=", extnumber)
                .and("model", "=", Long.valueOf(model.getLong("id"))).toArray());
        if (Objects.isNull(extmodel)) {
            return Optional.of("the extnumber of " + extnumber + "is not exsit.");
        }

        Map<String, Collection<String>> filter = new HashMap<>(1);
        if (Objects.nonNull(params.get(FILTER))) {
            // The filter is expected as dimension number to a collection of member numbers.
            filter = (Map<String, Collection<String>>) params.get(FILTER);
            for (Map.Entry<String, Collection<String>> item : filter.entrySet()) {
                Collection<String> dim2MemArr = item.getValue();
                for (String membernumber : dim2MemArr) {
                    IDNumberTreeNode member = MemberReader.findMemberByNumber(model.getString(NUMBER), item.getKey(), membernumber);
                    // NotFoundTreeNode is the sentinel for a missing member, so it is treated like
                    // null.
                    if (Objects.isNull(member) || member == IDNumberTreeNode.NotFoundTreeNode) {
                        return Optional.of(membernumber + " in " + item.getKey() + " not exist");
                    }
                }
            }
        }
        QFilter fieldFilter = new QFilter(EXTMODELID, "=", Long.valueOf(extmodel.getLong("id")));
        DynamicObjectCollection fieldCols =
                QueryServiceHelper.query("bcm_extmodelfield", SELECTSTR, new QFilter[] {fieldFilter});
        // Collects the extension field numbers configured for this extension model.
        Set<String> fiedNumbers = fieldCols.stream().map(s -> s.getString(EXTFNUMBER)).collect(Collectors.toSet());

        if (Objects.isNull(params.get(FILED))) {
            return Optional.of("param filed is required.");
        }
        String filed = (String) params.get(FILED);
        String[] filed2MemArr = filed.split(",");
        for (String item : filed2MemArr) {
            // Each comma-separated item is upper-cased and accepted if it is a dimension short
            // number, a dimension full number or an extension field number.
            if (!shortNumber2Num.containsKey(item.toUpperCase(Locale.ENGLISH))
                    && !shortNumber2Num.containsValue(item.toUpperCase(Locale.ENGLISH))
                    && !fiedNumbers.contains(item.toUpperCase(Locale.ENGLISH))) {
                return Optional.of(" ExtMember or dimemsion " + item + "\" not found");
            }
        }

        return Optional.empty();
    }

    private ExtSQLBuilder buildSQL(Map<String, Object> params, DataSetExtService extService) {
        String modelnumber = (String) params.get(MODELNUMBER);
        String extnumber = (String) params.get(EXTNUMBER);
        List<String> extfiled = new ArrayList<>(8);
        List<String> dimfiled = new ArrayList<>(8);
        String filed = (String) params.get(FILED);
        String groupby = (String) params.get("groupby");
        String orderby = (String) params.get("orderby");
        Map<String, List<String>> filter = new HashMap<>(1);
        if (Objects.nonNull(params.get(FILTER))) {
            filter = (Map<String, List<String>>) params.get(FILTER);
        }
        QFilter qf = new QFilter(SHOWNUMBER, "=", modelnumber);
        DynamicObject model = BusinessDataServiceHelper.loadSingle("bcm_model", "id,number,shownumber", new QFilter[] {qf});
        DynamicObject extmodel =
                BusinessDataServiceHelper.loadSingle("bcm_extendsmodel", "id,number,extendsgroup", new QFBuilder().add(NUMBER, "=", extnumber)
                        .and("model", "=", Long.valueOf(model.getLong("id"))).toArray());

        // The extension group is found from the extension model's extendsgroup number, and its
        // number and type decide the field mapping and data entity.
        DynamicObject groupObj = ExtDimensionHelper.getExtGroupByNumber(model.getLong("id"), extmodel.getString("extendsgroup.number"));

        Map<String, String> shortNumber2Num = MemberReader.getDimensionShortNumber2NumberMap(model.getString(NUMBER));
        String cube = model.getString(NUMBER);
        String extNumber = extmodel.getString(NUMBER);

        QFilter fieldFilter = new QFilter(EXTMODELID, "=", Long.valueOf(extmodel.getLong("id")));
        DynamicObjectCollection fieldCols =
                QueryServiceHelper.query("bcm_extmodelfield", SELECTSTR, new QFilter[] {fieldFilter});
        Set<String> fiedNumbers = fieldCols.stream().map(s -> s.getString(EXTFNUMBER)).collect(Collectors.toSet());
        ExtFieldMappedService mapService = new ExtFieldMappedService(model.getLong("id"), groupObj.getString(NUMBER));
        Set<String> userdifinenumbers = extService.getUserDimNumbers(model.getLong("id"));
        Map<String, String> userdefinedims = mapService.getDimsFieldMapped(userdifinenumbers.toArray(new String[0]));
        // A COMMON group type reads bcm_extenddata; any other type reads bcm_extenddata_bus.
        String extendEntity =
                ExtendDimGroupType.COMMON.getIndex().equals(groupObj.getString("grouptype")) ? "bcm_extenddata" : "bcm_extenddata_bus";
        // Inverts the short-number map with lower-cased full numbers as keys; for short "AB" and
        // full "XYZ", "xyz" maps back to "AB".
        Map<String, String> shortmapsToCol = new HashMap<>(shortNumber2Num.size());
        shortNumber2Num.entrySet().stream().forEach(s -> {
            shortmapsToCol.put(s.getValue().toLowerCase(Locale.ENGLISH), s.getKey());
        });

        String[] filed2MemArr = filed.split(",");
        // A short number is kept as is; an exact full number is turned into its short number;
        // otherwise an extension field number is kept upper-cased. Items matching none are
        // dropped.
        for (String item : filed2MemArr) {
            if (shortNumber2Num.containsKey(item)) {
                dimfiled.add(item);
            } else if (shortNumber2Num.containsValue(item)) {
                dimfiled.add(shortmapsToCol.get(item.toLowerCase(Locale.ENGLISH)));
            } else if (fiedNumbers.contains(item.toUpperCase(Locale.ENGLISH))) {
                extfiled.add(item.toUpperCase(Locale.ENGLISH));
            }
        }
        Map<String, String> fieldMappedForCols = mapService.getColsFieldMapped(extfiled.toArray(new String[0]));
        Map<String, String> fieldMappedForTypes = extService.getColsTypeMapped(extfiled.toArray(new String[0]), model.getLong("id"), groupObj.getString(NUMBER));
        // The mapped columns are split by their type into "cal" and "uncal" groups: cal columns
        // become measures, and uncal columns are added to group-by below.
        Map<String, String> fieldcals = extService.getFieldsByType(fieldMappedForCols, fieldMappedForTypes, "cal");
        Map<String, String> fielduncals = extService.getFieldsByType(fieldMappedForCols, fieldMappedForTypes, "uncal");

        ExtSQLBuilder sql = new ExtSQLBuilder(cube);
        sql.setEntityname(extendEntity);
        sql.setExtmodelnumber(extNumber);
        sql.setModelnumber(modelnumber);
        sql.setFieldMappedForCols(fieldMappedForCols);
        sql.setMultiRow(new Pair<>(dimfiled.toArray(new String[0]), extfiled.toArray(new String[0])));
        sql.setShortmapsToCol(shortmapsToCol);
        sql.setShortnumbermaps(shortNumber2Num);
        sql.setFieldMappedForDims(userdefinedims);
        sql.addMeasures(fieldcals.values().toArray(new String[0]));
        sql.addSelectField(fieldMappedForCols.values().toArray(new String[0]));

        for (Map.Entry<String, List<String>> dimFilter : filter.entrySet()) {
            String left = dimFilter.getKey();
            // Keys of user-defined dimensions are replaced by their mapped field before the filter
            // is added; other keys are used unchanged.
            if (userdefinedims.containsKey(dimFilter.getKey())) {
                left = userdefinedims.get(left);
            }
            sql.addFilter(left, dimFilter.getValue().toArray(new String[0]));
        }
        if (StringUtils.isNotEmpty(groupby)) {
            sql.addGroupby(getValidateMembers(groupby, shortNumber2Num, userdefinedims, cube, extnumber));
            // Group-by entries that are dimension full numbers are also selected, so grouped
            // dimension values appear in the result.
            Arrays.stream(sql.getGroupby()).filter(shortNumber2Num::containsValue).forEach(s -> sql.addSelectField(new String[] {s}));
        }
        if (fielduncals.size() > 0) {
            sql.addGroupby(fielduncals.values().toArray(new String[0]));
        }
        if (StringUtils.isNotEmpty(orderby)) {
            sql.addOrderby(getValidateMembers(orderby, shortNumber2Num, userdefinedims, cube, extnumber));
        }
        // Dimension columns are selected by their user-defined mapped field if present, else by
        // their full number.
        dimfiled.forEach(s -> {
            if (userdefinedims.containsKey(s)) {
                sql.addSelectField(new String[] {userdefinedims.get(s)});
            } else {
                sql.addSelectField(new String[] {shortNumber2Num.get(s)});
            }
        });

        // top/asc 为可选参数，未传时不能按 "null" 解析
        String top = params.get("top") == null ? "" : String.valueOf(params.get("top"));
        // Top is applied only when it is given and is not "0"; a non-numeric value makes
        // Integer.parseInt throw.
        if (StringUtils.isNotEmpty(top) && !"0".equals(top)) {
            sql.setTop(Integer.parseInt(top));
        }
        String asc = params.get("asc") == null ? "" : String.valueOf(params.get("asc"));
        if (StringUtils.isNotEmpty(asc)) {
            // Asc defaults to 1 when it is not supplied.
            sql.setAsc(Integer.parseInt(asc));
        } else {
            sql.setAsc(1);
        }

        return sql;
    }

    /**
     * Turns a comma-separated group-by or order-by string into column names, skipping empty items.
     * Given a short number "AB" mapped to "XYZ", the string "AB,,f1" yields "XYZ", then "F1" if
     * the extension model has field F1. Items matching nothing are silently dropped.
     */
    private String[] getValidateMembers(String by, Map<String, String> shortNumber2Num,
            Map<String, String> userdefinedims, String cube, String extnumber) {
        List<String> list = new ArrayList<>(8);
        if (StringUtils.isEmpty(by)) {
            return list.toArray(new String[0]);
        }
        String[] dim2MemArr = by.split(",");
        // The extension model is found here by its number together with the model's number, which
        // buildSQL passes as cube.
        QFilter extmodelFilter = new QFilter("number", "=", extnumber).and("model.number", "=", cube);
        DynamicObject extmodel = QueryServiceHelper.queryOne("bcm_extendsmodel", "id", new QFilter[] {extmodelFilter});
        for (String item : dim2MemArr) {
            if (StringUtils.isEmpty(item)) {
                continue;
            }
            if (shortNumber2Num.containsKey(item)) {
                list.add(shortNumber2Num.get(item));
            } else if (userdefinedims.containsKey(item)) {
                list.add(userdefinedims.get(item));
            } else {
                QFilter fieldFilter =
                        new QFilter(EXTMODELID, "=", Long.valueOf(extmodel.getLong("id"))).and("extfield." + NUMBER, "=", item.toUpperCase(Locale.ENGLISH));
                DynamicObject fieldCol =
                        QueryServiceHelper.queryOne("bcm_extmodelfield", SELECTSTR, new QFilter[] {fieldFilter});
                if (Objects.isNull(fieldCol)) {
                    continue;
                }
                list.add(item.toUpperCase(Locale.ENGLISH));
            }
        }
        return list.toArray(new String[0]);
    }



}
