/*
 * Exports the members of one dimension of a model to an Excel workbook, following an export
 * template. export works out the dimension and has ExportUtil write the header rows. It then hides
 * some columns and loads the members, adding extra fields that depend on the member entity, and
 * writes one row per member. The loaded members pass through setDynValue, which walks them in tree
 * order (or query order when no tree is built), fills derived fields such as offset direction and
 * effective date, and collects them in exportList. Lookup maps for custom properties, permissions,
 * scales, permission classes, shield rules and enum names are built once and handed to
 * getJsonObject for every row. The instance fields arrData, sExtendData and exportList are set
 * during export and read by the private helpers, and exportList is only ever appended to.
 */
package kd.fi.bcm.business.export.strategy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.bos.web.actions.export.ExportWriter;
import kd.bos.web.actions.export.ExportWriterFormat;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.export.strategy.helper.DimShortNumAndFieldMap;
import kd.fi.bcm.business.export.strategy.helper.UserDefinedDimShortNumAndFieldMapCache;
import kd.fi.bcm.business.olap.shield.ShieldRuleBulider;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.upgrade.DimensionTree;
import kd.fi.bcm.common.enums.CurrencyScaleEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * description: 维度成员默认模板导出策略类
 */
public class DimensionMemberExportStrategy implements IExport {

    /**
     * Used only for the info lines that trace the model, dimension and row counts of an export.
     */
    protected static final Log LOG = LogFactory.getLog(DimensionMemberExportStrategy.class);
    /** 成员导出文件前缀 */
    private final String exportPrefix = ResManager.loadKDString("引出数据_", "ExportExecute_0", "fi-bcm-business",
            new Object[0]);
    /**
     * Members loaded with only id, dseq and bizeffdate under the same filters as the row query;
     * getMatchEffDate scans it by id when setting entity effective dates, so it must be loaded
     * before setDynValue runs.
     */
    private DynamicObject[] arrData;
    /** 标识当前导出的成员实体 */
    private String sExtendData;
    /** 账户精度 */
    private static final String ACCOUNTSCALE = "accountscale";
    // 维度成员导出excel需要显示名称而不是编码的维度根节点
    public static final Set<String> ENUM_NEED_NAME = Sets.newHashSet("bcm_accountmembertree",
            "bcm_changetypemembertree","bcm_scenemembertree");

    /**
     * Rows to export, filled by setExportProperties in tree order and read by every later step of
     * export.
     */
    private List<DynamicObject> exportList = new ArrayList<>(10);

    /**
     * 导出维度成员
     **/
    @Override
    public String export(String routeAppId, long template, String formId, String extendData,
                         Map<String, Object> outputParams) throws IOException {

        // modelId is cast straight to Long, so it must be present as a Long; userDimId and
        // cslschemeId are kept as strings and may be null.
        Long modelId = (Long) outputParams.get("modelId");
        String userDimId = outputParams.get("userDimId") == null ? null : outputParams.get("userDimId").toString();
        String cslschemeId = outputParams.get("cslschemeId") == null ? null : outputParams.get("cslschemeId").toString();
        Object selectData = outputParams.get("selectData");
        // An absent selectData becomes an empty list, which later selects the whole-dimension
        // query instead of an id list.
        List<Long> dynamicObjects =  selectData == null ? new ArrayList<>() : (List<Long>) selectData;
        LOG.info(String.format("export_by_template: modelId=%s, userDimId=%s, cslschemeId=%s",modelId, userDimId, cslschemeId));
        // The constant false, used only in the entity-dimension filter that leaves out
        // exchange-rate members.
        boolean isFalse = false;
        // A consolidation scheme id switches the entity query to members of that scheme and of the
        // schemes below it.
        boolean isCMandOrg = !Objects.isNull(cslschemeId);
        // Stored so setDynValue and getMatchEffDate, which take no entity argument, can tell
        // whether the entity dimension is being exported.
        sExtendData = extendData;

        // The dimension id drives the template header: it is parsed from userDimId when given,
        // otherwise read from any one member of the model, and stays 0 when the model has no
        // member in this entity.
        long exportDimensionId =0L;
        if(StringUtils.isNotEmpty(userDimId)){
            exportDimensionId = Long.parseLong(userDimId);
        }else{
            DynamicObject sampleMemberInfo = QueryServiceHelper.queryOne(extendData, "dimension.id dimensionid",
                    new QFilter("model", "=", modelId).toArray());
            if(Objects.nonNull(sampleMemberInfo)){
                exportDimensionId = sampleMemberInfo.getLong("dimensionid");
            }
        }

        // The streaming workbook keeps 50000 rows in memory before older rows go to temporary
        // files, and those temporary files are compressed.
        SXSSFWorkbook wb = new SXSSFWorkbook(50000);
        wb.setCompressTempFiles(true);
        SXSSFSheet sheet = wb.createSheet("sheet1");
        ExportSheetStyle styles = new ExportSheetStyle(wb);
        // 写入标题行
        ExportWriterFormat format = ExportUtil.getExportWriterFormatAndWriteHeadCustomized(wb, sheet, styles,
                routeAppId, formId, template, extendData, modelId, exportDimensionId);
        // 模板不存在，终止导出
        if (format == null) {
            // With no template format the workbook is disposed and closed before returning, so
            // callers must treat null as no file written.
            wb.dispose();
            wb.close();
            return null;
        }
        // 构建隐藏列
        DimShortNumAndFieldMap dimShortNumAndFieldMap = new DimShortNumAndFieldMap(modelId);
        // Must run after the header is written, because setHiddenColumn reads field names from row
        // index 2 of the sheet.
        setHiddenColumn(sheet, dimShortNumAndFieldMap);

        // 导出导入模板存在
        // 数据行开始
        int rowIndex = 3;

        // Base filter: members of the model whose status is C; a userDimId narrows it to that
        // dimension.
        QFilter filterModel = new QFilter("model", "=", modelId);
        QFilter statusFilter = new QFilter("status", "=", "C");
        if (userDimId != null) {
            QFilter dimQf = new QFilter("dimension", "=", ConvertUtil.convertStrToLong(userDimId));
            filterModel.and(dimQf);
        }
        QFilter filterIsChangeRate = new QFilter("isexchangerate", "=", isFalse);
        QFilter[] qFilter;
        // Only the entity dimension excludes exchange-rate members; with a scheme id it also keeps
        // only members of the scheme subtree or the member numbered Entity.
        if ("bcm_entitymembertree".equals(extendData)) {
            if (isCMandOrg) {
                DynamicObject schemeRoot = BusinessDataServiceHelper.loadSingle(cslschemeId, "bcm_cslscheme");
                // Descendant schemes are found by prefix match on longnumber: a root whose
                // longnumber is A matches every scheme whose longnumber starts with A, including
                // the root itself.
                QFilter cslFilter = new QFilter("longnumber", "like", schemeRoot.getString("longnumber") + "%");
                DynamicObject[] schemes = BusinessDataServiceHelper.load("bcm_cslscheme", "id", new QFilter[]{cslFilter, filterModel});
                List<Long> schemeIds = new ArrayList<>(schemes.length);
                // The passed scheme id is added explicitly so it is in the list even if the prefix
                // query does not return it; a non-numeric id throws NumberFormatException here.
                schemeIds.add(Long.parseLong(cslschemeId));
                for (DynamicObject dot : schemes) {
                    schemeIds.add(dot.getLong("id"));
                }
                // Keeps the root member numbered Entity in the loaded set, although
                // setExportProperties leaves it out of the rows.
                QFilter filterCslScheme = new QFilter("cslscheme", "in", schemeIds).or(new QFilter("number", "=", "Entity"));
                qFilter = new QFilter[]{filterModel, filterIsChangeRate, filterCslScheme, statusFilter};
            } else {
                qFilter = new QFilter[] {filterModel, filterIsChangeRate, statusFilter};
            }
        }  else {
            qFilter = new QFilter[] {filterModel, statusFilter};
        }

        // 查询字段
        String selectFields = String.join(",", format.fields) + ",copyfrom,dseq";
        // 账户维度额外字段
        if ("bcm_accountmembertree".equals(extendData) && !selectFields.isEmpty()) {
            // Account members also need the offset part, the peer-account entries (dm_entry,
            // dm_val, dm_dim) and the business change records, which getJsonObject flattens into
            // cell strings.
            selectFields += ", accountpart, dm_entry, dm_val, dm_dim, dm_entry.seq, bizchangerds, bizchangerds.bizeffdate, bizchangerds.bizexpdate";
            // 实体维度额外字段
        } else if ("bcm_entitymembertree".equals(extendData) && !selectFields.isEmpty()) {
            // Entity members need the entity part and the business, name and currency change
            // records, each of which getJsonObject turns into one multi-line cell.
            selectFields += ",entitypart,bizchangerds,bizchangerds.changetype,bizchangerds.bizeffdate,bizchangerds.bizexpdate,"
                    + "namechangerds,namechangerds.namerds,namechangerds.simplenamerds,namechangerds.nameeffdate,namechangerds.nameexpdate,"
                    + "currencychangerds,currencychangerds.currencyrds,currencychangerds.currencyrds.number,currencychangerds.currencyeffdate,currencychangerds.currencyexpdate";
            // cslscheme is appended only when no selected field already contains that text, so the
            // field is never selected twice.
            if (cslschemeId != null && !selectFields.contains("cslscheme")) {
                selectFields += ",cslscheme ";
            }
            // 币种维度额外字段
        } else if ("bcm_currencymembertree".equals(extendData) && !selectFields.isEmpty()) {
            // parent is selected because setExportProperties reads it to leave root members out of
            // the rows.
            selectFields += ",parent";
            // 期间维度额外字段
        } else if ("bcm_periodmembertree".equals(extendData) && !selectFields.isEmpty()) {
            selectFields += ",parent";
            // 会计年维度额外字段
        } else if ("bcm_fymembertree".equals(extendData) && !selectFields.isEmpty()) {
            selectFields += ",parent";
            // 情景维度额外字段
        } else if ("bcm_scenemembertree".equals(extendData) && !selectFields.isEmpty()) {
            selectFields += ",parent";
        }
        DynamicObject [] arrSeq=null;
        // With explicit ids, every filter built above is replaced by the id list, so the model,
        // status and exchange-rate conditions no longer apply.
        if(!dynamicObjects.isEmpty()){
            QFilter qF = new QFilter("id", "in", dynamicObjects);
            qFilter=new QFilter[] {  qF };
            // Selected members are ordered by level then dseq; the whole-dimension path at the
            // else branch orders by parent id then dseq.
            arrSeq = BusinessDataServiceHelper.load(extendData, selectFields, qFilter, " level,dseq");
        }else{
            arrSeq = BusinessDataServiceHelper.load(extendData, selectFields, qFilter, " parent.id,dseq");
        }
        LOG.info(String.format("export_by_template: exportDimensionId=%s, arrSeq size=%s", exportDimensionId, arrSeq.length));
        // 获取待导出成员信息
        arrData = BusinessDataServiceHelper.load(extendData, "id,dseq,bizeffdate", qFilter, " id,dseq");
        // Fills exportList from arrSeq; everything after this reads exportList, not arrSeq.
        setDynValue(arrSeq);
        LOG.info(String.format("export_by_template: init exportList size =%s",exportList.size()));

        // These ids limit the custom property query to the members that will be written.
        List<Long> ids = exportList.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
        // Share members are mapped to the stored member with the same number, so getJsonObject can
        // take the permission class from the stored member.
        Map<Long, Long> shareIdToStorageIdMap = getShareToStorageId(exportList);
        long dimensionId = 0L;
        // The dimension id comes from the first exported member when its entity has a dimension
        // property; it stays 0 for an empty export or an entity without one, and then
        // getIdPropertyMap drops its dimension filter.
        if(!exportList.isEmpty()){
            DynamicObject dynamicObject = exportList.get(0);
            DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
            if(properties.containsKey("dimension"))
                dimensionId = dynamicObject.getLong("dimension_id");
        }
        // Custom properties are read per member id; idPermMap holds permission strings for every
        // member of this entity in the model.
        Map<Long, String> idPropertyMap = getIdPropertyMap(extendData, ids, modelId, dimensionId);
        Map<Long, String> idPermMap = getIdPermMap(extendData, modelId);

        // Both maps start empty so getJsonObject can call get and containsKey without null checks;
        // only scene exports fill currency scales and only account exports fill account scales.
        Map<Long, String> idCurrencyScaleMap = new HashMap<>();
        if ("bcm_scenemembertree".equalsIgnoreCase(extendData)) {
            idCurrencyScaleMap = getIdCurrencyScale(modelId);
        }

        Map<String, Integer> accountScaleMap = new HashMap<>();
        if ("bcm_accountmembertree".equalsIgnoreCase(extendData)) {
            accountScaleMap = CurrencyScaleHandler.getAccountScale(modelId);
        }
        // 返回导出文件名
        String fileName = ExportUtil.genFullFileName(template, extendData, exportPrefix);
        // Caches loaded consolidation schemes by id across rows, so each scheme is loaded at most
        // once per export.
        Map<Long, DynamicObject> schemeParent = new HashMap<>();
        // 缓存成员id和权限类Map
        Map<Long, DynamicObject> id2permClass = null;
        // Period and fiscal-year members skip permission classes; id2permClass then stays null and
        // getJsonObject writes no sectoryclass.
        boolean hasPerm = "bcm_periodmembertree".equalsIgnoreCase(extendData)
                || "bcm_fymembertree".equalsIgnoreCase(extendData);
         if (! hasPerm) {
             id2permClass = getThisDimensionMemberPermClass(modelId, extendData);
         }
        // 缓存维度成员number和id的映射
        Map<String, Object> number2MemberIdMap = new HashMap<>(16);
        // Also fills number2MemberIdMap as a side effect, which getJsonObject uses to resolve
        // share members to their stored member by number.
        Map<Object, String> allRuleStrByMembers = getThisDimensionMemberShieldDim(modelId, dimensionId, extendData, number2MemberIdMap);
        Map<Long, String> enumMap = null;
        // enumMap stays null for other entities, and getJsonObject checks for null before using
        // it.
        if (ENUM_NEED_NAME.contains(extendData))
            enumMap = mapEnum(modelId, exportDimensionId);
        // 逐条解析，写入Excel文件
        for (DynamicObject dyn : exportList) {

            // Builds one JSONObject per member, keyed by the field names that the template format
            // maps to columns.
            JSONObject jsonObject = getJsonObject(extendData, idCurrencyScaleMap, accountScaleMap, idPropertyMap, idPermMap, schemeParent, dyn, dimShortNumAndFieldMap, id2permClass, shareIdToStorageIdMap, allRuleStrByMembers, number2MemberIdMap,enumMap);

            // 判断导出成员类型
            // 如果是自定义成员，映射值 name(名称)、DataKey(数据键) 以对应数据类型
            boolean flag = "bcm_userdefinedmembertree".equals(extendData) && format.properties.containsKey("enumitem");
            // For user-defined members the enumitem column gets DataKey name, so the writer takes
            // the enum item's name; the same map entry is set again on every row.
            if (flag) {
                ((Map) format.properties.get("enumitem")).put("DataKey", "name");
            }
            // rowIndex starts at 3 and is incremented before each write, so the first member is
            // written at row index 4.
            rowIndex += 1;
            ExportWriter.writeData(wb, sheet, styles, jsonObject, rowIndex, format, false, fileName, false);
        }
        // 后处理
        ExportUtil.postWriteSheet(wb, sheet);
        // Clears the static short-number cache once the sheet is written, so a later export builds
        // its own mapping.
        UserDefinedDimShortNumAndFieldMapCache.clear();
        // The value returned by writeFile for the finished workbook is what export returns.
        return ExportUtil.writeFile(wb, fileName);
    }

    /**
     * Export by entity type is not supported here and always returns null.
     */
    @Override
    public String export(MainEntityType mainEntityType, String routeAppId, long importTemplateId, String formId, String entityName, Map<String, Object> outputParams) throws IOException {
        return null;
    }

    /**
     * For each scene member id, builds text listing every model currency in dseq order with the
     * scene's own scale when set and the default otherwise; e.g. currencies CNY and USD with a
     * scene scale of 4 for USD give "CNY:<default>,USD:4".
     */
    private Map<Long, String> getIdCurrencyScale(Long modelId) {
        // 场景币种精度预设
        QFilter sceneFilter = new QFilter("model", "=", modelId);
        DynamicObject[] sceneObjs = BusinessDataServiceHelper.load("bcm_scenemembertree",
                "id,name,number,scaleentry,scaleentry.currency,scaleentry.scale", sceneFilter.toArray());

        // id - currency - scale
        Map<Long, Map<String, Object>> idCurrencyMap = new HashMap<>(16);
        Arrays.stream(sceneObjs).forEach(dyn -> {
            // Per scene, currency number maps to the scale from its scale entries; a repeated
            // currency keeps the later entry.
            Map<String, Object> temp = new LinkedHashMap<>(16);
            dyn.getDynamicObjectCollection("scaleentry")
                    .forEach(e -> temp.put(e.getString("currency.number"), e.getInt("scale")));
            idCurrencyMap.put(dyn.getLong("id"), temp);
        });

        // 币种维度系统预设， 只有币种、精度
        String selectFields = "id,name,number";
        QFilter modelFilter = new QFilter("model", "=", LongUtil.toLong(modelId));
        // The Currency root and the EC, PC and DC members are excluded, so only concrete
        // currencies appear in the text.
        QFilter numberFilter = new QFilter("number", "not in", new String[]{"Currency", "EC", "PC", "DC"});
        DynamicObjectCollection currencyInfoList = QueryServiceHelper.query("bcm_currencymembertree", selectFields, new QFilter[]{modelFilter, numberFilter}, "dseq");
        Map<String, String> curMap = new LinkedHashMap<>();
        if (CollectionUtils.isNotEmpty(currencyInfoList)) {
            for (DynamicObject currencyInfo : currencyInfoList) {
                String number = currencyInfo.getString("number");
                // 币种维度预设没有精度信息，所以默认为2
                curMap.put(number, CurrencyScaleEnum.TWOSCALE.getValue());
            }
        }

        // 如果场景精度预设中没有对应币种，则补齐
        Map<Long, String> idCurrencyScaleMap = new HashMap<>(16);
        idCurrencyMap.forEach((k, v) -> {
            StringBuilder builder = new StringBuilder();
            // Iterates the model currencies, not the scene entries, so scene scales for currencies
            // outside that list are dropped and the order follows currency dseq.
            curMap.forEach((sysNumber, sysScale) -> {
                if (v.containsKey(sysNumber)) {
                    builder.append(sysNumber).append(":").append(v.get(sysNumber)).append(",");
                } else {
                    builder.append(sysNumber).append(":").append(sysScale).append(",");
                }
            });
            // Drops the trailing comma; when the model has no currencies every scene gets an empty
            // string.
            idCurrencyScaleMap.put(k, builder.length() == 0 ? "" : builder.substring(0, builder.length() - 1));
        });
        return idCurrencyScaleMap;
    }

    /**
     * Groups members by number; when a number has both share members and at least one non-share
     * member, each share id maps to the first non-share member's id, and numbers with only one
     * kind get no entry.
     */
    private Map<Long, Long> getShareToStorageId(List<DynamicObject> exportList){
        Map<Long, Long> shareIdToStorageId = new HashMap<>(16);
        Map<String, List<DynamicObject>> sameNumberDys= exportList.stream().collect(Collectors.groupingBy(x -> x.getString("number")));
        for (Map.Entry<String, List<DynamicObject>> stringListEntry : sameNumberDys.entrySet()) {
            List<DynamicObject> sameGroup = stringListEntry.getValue();
            List<DynamicObject> storage = sameGroup.stream().filter(x -> !StorageTypeEnum.SHARE.index.equals(x.getString("storagetype"))).collect(Collectors.toList());
            List<DynamicObject> shares = sameGroup.stream().filter(x -> StorageTypeEnum.SHARE.index.equals(x.getString("storagetype"))).collect(Collectors.toList());
            if(!shares.isEmpty() && !storage.isEmpty()){
                Long storageId = storage.get(0).getLong("id");
                for (DynamicObject share : shares) {
                    shareIdToStorageId.put(share.getLong("id"), storageId);
                }
            }

        }
        return shareIdToStorageId;
    }

    /**
     * 设置需要隐藏的列
     *
     * @param sheet
     * @param dimShortNumAndFieldMap
     */
    private void setHiddenColumn(SXSSFSheet sheet, DimShortNumAndFieldMap dimShortNumAndFieldMap) {
        // A column is hidden when its header field in row index 2 is one of the map's values;
        // every cell below getLastCellNum is read as a string.
        Map<String, String> efStr = dimShortNumAndFieldMap.getShouldHiddenDimShortNumAndFieldMap();
        int num = sheet.getRow(2).getLastCellNum();
        for(int i = 0; i < num; i++) {
            SXSSFCell cell = sheet.getRow(2).getCell(i);
            if(efStr.containsValue(cell.getStringCellValue())){
                sheet.setColumnHidden(i, true);
            }
        }
    }

    /**
     * 对行数据设置其他一些额外属性，如账户方向、生效日期
     *
     * @param dync 需要导出的数据
     */
    private void setDynValue(DynamicObject[] dync) {
        // An empty array leaves exportList empty; otherwise a DimensionTree is built and walked
        // depth-first so rows follow the tree, and array order is used when no tree comes back.
        if (dync.length > 0) {
            DimensionTree<String, DynamicObject> t = DimensionTree.createTreeFromDyn(dync);
            DataEntityPropertyCollection properties = dync[0].getDataEntityType().getProperties();
            // Offset direction is copied only when the entity has both properties; effective date
            // is set only for entity members whose entity has effdate.
            boolean hasAccPart = properties.containsKey("accountpart") && properties.containsKey("isaccountoffset");
            boolean hasEffDate = properties.containsKey("effdate") && sExtendData.equals("bcm_entitymembertree");
            boolean isEntity = sExtendData.equals("bcm_entitymembertree");
            if (t != null) {
                t.dfs(x -> {
                    DynamicObject data = x.getData();
                    setExportProperties(data, hasAccPart, hasEffDate, isEntity);
                });
            } else {
                for (DynamicObject dynamicObject : dync) {
                    setExportProperties(dynamicObject, hasAccPart, hasEffDate, isEntity);
                }
            }
        }
    }

    /**
     * Copies the offset direction and effective date onto the member, then adds it to exportList
     * unless it has no parent or is the Entity member of the entity dimension, so any root member
     * is left out.
     */
    private void setExportProperties(DynamicObject data, boolean hasAccPart, boolean hasEffDate, boolean isEntity) {
        // 账户维度， 处理账户方向名称
        DynamicObject accountpart = hasAccPart ? data.getDynamicObject("accountpart") : null;
        if (accountpart != null) {
            // The direction stored on the account part is copied onto the member, so the template
            // column can read it as a plain member field.
            data.set("isaccountoffset", accountpart.get("isaccountoffset"));
        }
        if(hasEffDate) {
            // 生效日期
            Date dEffDate = getMatchEffDate(data);
            data.set("effdate", dEffDate);
        }
        // 实体维度，剔除默认组织Entity
        // 剔除系统维度根节点, 剔除公共维度根成员
        if ((!isEntity || !"Entity".equals(data.getString("number"))) && data.getDynamicObject("parent") != null) {
            exportList.add(data);
        }
    }

    /**
     * 查询当前维度的成员权限，按成员拼接为权限字符串
     *
     * @param extendData
     * @param modelId
     * @return
     */
    private Map<Long, String> getIdPermMap(String extendData, Long modelId) {
        // 成员-权限-主体类型-主体
        Map<Long, Set<String>> result = new HashMap<>(16);
        // Each permission record becomes "usertype,usernumber,permission" wrapped by its range;
        // e.g. range 20 gives "Child(usertype,number,permission);".
        String selects = "member,usertype,users,username,range,permission,users.id,users.number";
        QFilter filter = new QFilter("model", "=", modelId);
        QFilter filter1 = new QFilter("membertype", "=", extendData);
        DynamicObject[] load = BusinessDataServiceHelper.load("bcm_memberperm", selects, new QFilter[]{filter, filter1});
        for (DynamicObject dyo : load) {
            long member = dyo.getLong("member_id");
            String usertype = dyo.getString("usertype");
            String number = dyo.getString("users.number");
            String permission = dyo.getString("permission");
            StringBuilder tempStr = new StringBuilder();
            tempStr.append(usertype).append(",").append(number).append(",").append(permission);
            // A record whose range code creatRangeStr does not handle yields an empty string and
            // is skipped below.
            tempStr = creatRangeStr(tempStr.toString(), dyo.getString("range"));
            String s = tempStr.toString();
            if (s.length() > 0) {
                // A set per member drops identical permission strings.
                result.computeIfAbsent(member, k -> new HashSet<>(16)).add(s);
            }
        }

        Map<Long, String> r = new HashMap<>(16);
        result.forEach((key, value) -> {
            StringBuilder s1 = new StringBuilder();
            // Joined without a separator because each string already ends with ';'; the HashSet
            // gives no fixed order.
            value.forEach(v -> s1.append(v));
            r.put(key, s1.toString());
        });
        return r;
    }

    /**
     * 批量获取用户自定义属性
     *
     * @param entityName 实体名
     * @param ids
     */
    private Map<Long, String> getIdPropertyMap(String entityName, Collection<Long> ids, long modelId, long dimensionId) {
        // 从自定义属性中取
        Map<Long, String> result = new HashMap<>(16);

        // Property values are limited to the model and, when dimensionId is not 0, to that
        // dimension.
        QFilter qf = new QFilter("model", "=", modelId);
        if(dimensionId != 0L){
            QFilter qf1 = new QFilter("dimension", "=", dimensionId);
            qf = qf.and(qf1);
        }

        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_definedpropertyvalue",
                "id,number,propertyid.number pnumber", new QFilter[]{qf});
        // id,[属性编码，值编码]
        Map<Long, String[]> propIdValueMap = new HashMap<>(16);
        // Maps a property value id to its pair of property number and value number.
        for (DynamicObject dc : dcs) {
            String[] data = new String[2];
            data[0] = dc.getString("pnumber");
            data[1] = dc.getString("number");
            propIdValueMap.put(dc.getLong("id"), data);
        }
        // The ten dpropertyid fields directly follow id, so the loop reads them by position with
        // getLong(1) to getLong(10); reordering this list would shift the values.
        String selectFields = "id,dpropertyid1,dpropertyid2,dpropertyid3,dpropertyid4,dpropertyid5,"
                + "dpropertyid6,dpropertyid7,dpropertyid8,dpropertyid9,dpropertyid10";
        QFilter qfd = new QFilter("id", "in", ids);
        QFilter[] qfsd = new QFilter[]{qfd};
        DynamicObjectCollection dcsd = QueryServiceHelper.query(entityName, selectFields, qfsd);
        for (DynamicObject dyn : dcsd) {
            long id = dyn.getLong("id");
            // Accounttype:VAR;CFType:VAR;City:Beijing;
            StringBuilder sb = new StringBuilder();
            // 不同的属性的对应属性值ID
            for (int propIndex = 1; propIndex <= 10; propIndex++) {
                long propId = dyn.getLong(propIndex);
                // Empty slots (0) and ids with no value record are skipped; a member gets e.g.
                // "City:Beijing;", or an empty string when it has no properties.
                if (propId != 0L) {
                    String[] ss = propIdValueMap.get(propId);
                    if (ss != null) {
                        sb.append(String.format("%s:%s;", ss[0], ss[1]));
                    }
                }
            }
            result.put(id, sb.toString());
        }

        return result;
    }

    /**
     * Maps enum item id to name for the model's dimension, so enum columns can show names instead
     * of codes.
     */
    private static Map<Long, String> mapEnum(long modelId, long dimensionId) {

        QFBuilder qfBuilder =  new QFBuilder();
        qfBuilder.add( "model.id", "=", modelId);
        qfBuilder.add( "dimension.id", "=", dimensionId);
        DynamicObjectCollection enumItems = QueryServiceHelper.query("bcm_enumitem", "id,name", qfBuilder.toArray());
        Map<Long, String> enumValueMap = new HashMap<>(8);
        enumItems.stream().forEach(x -> enumValueMap.put(x.getLong("id"),x.getString("name")));
        return enumValueMap;
    }

    /**
     * Serializes the member to JSON, then adds or overwrites fields for the entity type: enum
     * names, account scale, peer-account and change-record texts, entity change texts, custom
     * properties, currency scale, permissions, permission class and shield rule.
     */
    private JSONObject getJsonObject(String extendData, Map<Long, String> idCurrencyScaleMap,
                                     Map<String, Integer> accountScaleMap, Map<Long, String> idPropertyMap, Map<Long, String> idPermMap,
                                     Map<Long, DynamicObject> schemeParent, DynamicObject dyn,
                                     DimShortNumAndFieldMap dimShortNumAndFieldMap, Map<Long, DynamicObject> id2permClass, Map<Long, Long> shareIdToStorageIdMap, Map<Object, String> allRuleStrByMembers, Map<String, Object> number2MemberIdMap, Map<Long, String> enumMap) {
        // 开始解析
        String f = SerializationUtils.toJsonString(dyn);
        // The JSON copy is what gets written, so changes here never touch the loaded
        // DynamicObject.
        JSONObject jsonObject = (JSONObject) JSON.parse(f);

        // The enum item name is replaced by the one from enumMap for its id; nothing changes when
        // enumMap is null or empty.
        if (ENUM_NEED_NAME.contains(extendData)){
            JSONObject json = jsonObject.getJSONObject("enumitem");
            if(json!=null&&json.getLong("id")!=null&&enumMap != null&&enumMap.size()>0){
                json.put("name",enumMap.get(json.getLong("id")));
                jsonObject.put("enumitem",json);
            }
        }

        // 账户维度这里需要特殊处理
        if ("bcm_accountmembertree".equals(extendData)) {
            jsonObject.put("value", "");

            // Account scale is looked up by member number; a member without one keeps the
            // serialized value.
            if (accountScaleMap.get(dyn.getString("number")) != null) {
                jsonObject.put(ACCOUNTSCALE, accountScaleMap.get(dyn.getString("number")));
            }

            // "[]" means no peer entries. Each non-empty entry's dm_val holds a JSON array of
            // number and scope, turned into text such as "Hierarchy(1002);Descendant(3001)" and
            // written to the column mapped from the entry's dimension short number.
            if (!"[]".equals(jsonObject.get("dm_entry").toString())) {
                JSONArray dmEntryArr = (JSONArray) jsonObject.get("dm_entry");
                if (null != dmEntryArr && !dmEntryArr.isEmpty()) {
                    dmEntryArr.forEach(dmEntry -> {
                        JSONObject dmEntryObject = (JSONObject) dmEntry;
                        if (dmEntryObject.size() != 0) {
                            // 获取当前账户维度”对等科目“子实体的第二个字段数据
                            String tempJson = (String) dmEntryObject.get("dm_val");
                            if (!"".equals(tempJson)) {
                                // 解析JSON字符串为Object数组
                                JSONArray dmvalJsom = JSON.parseArray(tempJson);
                                // Entries whose short number has no column are dropped, and a
                                // later entry for the same column overwrites an earlier one.
                                String str = getCombination(dmvalJsom);
                                JSONObject dmDimObj = (JSONObject) dmEntryObject.get("dm_dim");
                                String shortNumber = (String) dmDimObj.get("shortnumber");
                                String colName = dimShortNumAndFieldMap.getColFieldByDimShortNumber(shortNumber);
                                if (colName != null) {
                                    jsonObject.put(colName, str);
                                }
                            }
                        }
                    });
                }
            }
            // Each business change record becomes "effdate,expdate;" plus a newline, and each date
            // keeps only the part before the first space, which drops the time.
            JSONArray bizChangeRdsEntryArr = (JSONArray) jsonObject.get("bizchangerds");
            if (!"[]".equals(jsonObject.get("bizchangerds").toString())) {
                StringBuilder excelBiz = new StringBuilder();
                if (bizChangeRdsEntryArr != null && !bizChangeRdsEntryArr.isEmpty()) {
                    bizChangeRdsEntryArr.forEach(entry -> {
                        JSONObject bizEntryObject = (JSONObject) entry;
                        if (bizEntryObject.size() != 0) {
                            String bizEffDate = (String) bizEntryObject.get("bizeffdate");
                            String bizExpDate = (String) bizEntryObject.get("bizexpdate");
                            if (!StringUtils.isEmpty(bizEffDate)) {
                                excelBiz.append(bizEffDate.split(" ")[0]);
                                excelBiz.append(",");
                            }
                            if (!StringUtils.isEmpty(bizExpDate)) {
                                excelBiz.append(bizExpDate.split(" ")[0]);
                            }
                            excelBiz.append(";\n");
                        }
                    });
                }
                // The record array is replaced by one string, so the template writes it into a
                // single cell.
                jsonObject.put("bizchangerds", excelBiz.toString());
            }
        }
        if ("bcm_entitymembertree".equals(extendData)) {
            // cslscheme合并范围递归层次
            JSONObject cslscheme = (JSONObject) jsonObject.get("cslscheme");
            // The scheme is loaded once per id through schemeParent, and its parent, serialized
            // with its field order kept, becomes cslschemegroup.
            if (cslscheme != null) {
                jsonObject.put("cslscheme", cslscheme);
                DynamicObject group;
                if (schemeParent.get(cslscheme.getLong("id")) == null) {
                    group = BusinessDataServiceHelper.loadSingle(cslscheme.getLong("id"), "bcm_cslscheme");
                    schemeParent.put(cslscheme.getLong("id"), group);
                } else {
                    group = schemeParent.get(cslscheme.getLong("id"));
                }
                jsonObject.put("cslschemegroup", JSONObjectUtil.parseObjectOrder(
                        SerializationUtils.toJsonString(group.get("parent"))));
            }
            // isouterorg is copied from the entity part only when the member has one.
            DynamicObject entitypart = dyn.getDynamicObject("entitypart");
            if(entitypart != null){
                jsonObject.put("isouterorg", dyn.get("entitypart.isouterorg"));
            }
            JSONArray bizChangeRdsEntryArr = (JSONArray) jsonObject.get("bizchangerds");
            // Each entity change record gives "changetype,effdate,expdate;" plus a newline,
            // leaving out empty parts and keeping only the date before the first space.
            if (!"[]".equals(jsonObject.get("bizchangerds").toString())) {
                StringBuilder excelBiz = new StringBuilder();
                if (bizChangeRdsEntryArr != null && !bizChangeRdsEntryArr.isEmpty()) {
                    bizChangeRdsEntryArr.forEach(entry -> {
                        JSONObject bizEntryObject = (JSONObject) entry;
                        if (bizEntryObject.size() != 0) {
                            String changeType = (String) bizEntryObject.get("changetype");
                            String bizEffDate = (String) bizEntryObject.get("bizeffdate");
                            String bizExpDate = (String) bizEntryObject.get("bizexpdate");
                            if (StringUtils.isNotEmpty(changeType)) {
                                excelBiz.append(changeType).append(",");
                            }
                            if (StringUtils.isNotEmpty(bizEffDate)) {
                                excelBiz.append(bizEffDate.split(" ")[0]).append(",");
                            }
                            if (StringUtils.isNotEmpty(bizExpDate)) {
                                excelBiz.append(bizExpDate.split(" ")[0]);
                            }
                            excelBiz.append(";\n");
                        }
                    });
                }
                jsonObject.put("bizchangerds", excelBiz.toString());
            }
            JSONArray nameChangeRdsEntryArr = (JSONArray) jsonObject.get("namechangerds");
            if (!"[]".equals(jsonObject.get("namechangerds").toString())) {
                StringBuilder excelName = new StringBuilder();
                if (nameChangeRdsEntryArr != null && !nameChangeRdsEntryArr.isEmpty()) {
                    nameChangeRdsEntryArr.forEach(entry -> {
                        JSONObject nameEntryObject = (JSONObject) entry;
                        if (nameEntryObject.size() != 0) {
                            // Name and short name are multilingual objects; the value for the
                            // current language is taken, and a missing value becomes empty.
                            Object nameObj = ((JSONObject) nameEntryObject.get("namerds")).get(Lang.get().name());
                            Object simpleObj = ((JSONObject) nameEntryObject.get("simplenamerds")).get(Lang.get().name());
                            String nameRd = "";
                            if (nameObj != null) {
                                nameRd = nameObj.toString();
                            }
                            String nameEffDate = (String) nameEntryObject.get("nameeffdate");
                            String nameExpDate = (String) nameEntryObject.get("nameexpdate");
                            // Each name record gives "name,shortname,effdate,expdate;" plus a
                            // newline; both name parts are always written, even when empty.
                            excelName.append(nameRd);
                            excelName.append(",");
                            excelName.append(simpleObj == null ? "" : simpleObj);
                            excelName.append(",");
                            if (StringUtils.isNotEmpty(nameEffDate)) {
                                excelName.append(nameEffDate.split(" ")[0]);
                                excelName.append(",");
                            }
                            if (StringUtils.isNotEmpty(nameExpDate)) {
                                excelName.append(nameExpDate.split(" ")[0]);
                            }
                            excelName.append(";\n");
                        }
                    });
                }
                jsonObject.put("namechangerds", excelName.toString());
            }
            JSONArray currencyChangeRdsEntryArr = (JSONArray) jsonObject.get("currencychangerds");
            // Each currency record gives "currency number,effdate,expdate;" plus a newline,
            // leaving out empty parts.
            if (!"[]".equals(jsonObject.get("currencychangerds").toString())) {
                StringBuilder excelCurr = new StringBuilder();
                if (currencyChangeRdsEntryArr != null && currencyChangeRdsEntryArr.size() != 0) {
                    currencyChangeRdsEntryArr.forEach(Entry -> {
                        JSONObject currencyEntryObject = (JSONObject) Entry;
                        if (currencyEntryObject.size() != 0) {
                            String currEffDate = (String) currencyEntryObject.get("currencyeffdate");
                            String currExpDate = (String) currencyEntryObject.get("currencyexpdate");
                            if (currencyEntryObject.get("currencyrds") != null) {
                                String currency = ((JSONObject) currencyEntryObject.get("currencyrds")).getString("number");
                                if (StringUtils.isNotEmpty(currency)) {
                                    excelCurr.append(currency);
                                    excelCurr.append(",");
                                }
                            }
                            if (StringUtils.isNotEmpty(currEffDate)) {
                                excelCurr.append(currEffDate.split(" ")[0]);
                                excelCurr.append(",");
                            }
                            if (StringUtils.isNotEmpty(currExpDate)) {
                                excelCurr.append(currExpDate.split(" ")[0]);
                            }
                            excelCurr.append(";\n");
                        }
                    });
                }
                jsonObject.put("currencychangerds", excelCurr.toString());
            }
        }
        // 处理自定义属性
        String idString = jsonObject.getString("id");
        // The member's custom property text is split into key and value pairs, and each value is
        // put under a column name built from its property number.
        String strings = idPropertyMap.get(Long.valueOf(idString));
        Map<String, String> definedProps = ExportUtil.convertMultiKeyValuePairString(strings);
        if (MapUtils.isNotEmpty(definedProps)) {
            definedProps.forEach((key, value) -> {
                String newColName = ExportUtil.buildDefinedPropertyColumnName(key);
                jsonObject.put(newColName, value);
            });
        }

        // 复合成员使用源 Id
        Integer storagetype = jsonObject.getInteger("storagetype");
        // Members with storagetype 3 take the copyfrom member's id for currency scale and
        // permissions; if copyfrom or its id is missing, the exception is caught and the member's
        // own id is used.
        if (storagetype != null && 3 == storagetype) {
            Map<String, Object> tempMap = (Map<String, Object>) jsonObject.get("copyfrom");
            try {
                // 取不到源成员ID时沿用自身ID
                idString = Long.toString((Long) tempMap.get("id"));
            } catch (Exception e) {
                idString = jsonObject.getString("id");
            }
        }

        // 币种精度设置
        if (idCurrencyScaleMap.containsKey(Long.valueOf(idString))) {
            // Only scene exports fill this map, so for other entities no scaletext is written.
            String currencyScale = idCurrencyScaleMap.get(Long.valueOf(idString));
            if (currencyScale != null) {
                jsonObject.put("scaletext", currencyScale);
            }
        }
        // Permissions are read under idString, which may be the copyfrom id set above.
        String s = idPermMap.get(Long.valueOf(idString));
        if (s != null) {
            jsonObject.put("memberpermissions", s);
        }
        // A share member is resolved through shareIdToStorageIdMap to the stored member with the
        // same number; an unresolved share member keeps its own id.
        if (id2permClass != null) {

            Long memberId = dyn.getLong("id");
            if (StorageTypeEnum.SHARE.index.equals(dyn.getString("storagetype")) && shareIdToStorageIdMap.size() > 0 && shareIdToStorageIdMap.get(memberId) != null) {
                memberId = shareIdToStorageIdMap.get(memberId);
            }

            DynamicObject permClass = id2permClass.get(memberId);
            if (permClass != null)
                jsonObject.put("sectoryclass", permClass.getString("number"));
        }
        // The rule map covers only non-share members, so a share member is looked up by number; a
        // number with no stored member gives no rule.
        if (allRuleStrByMembers != null && !allRuleStrByMembers.isEmpty()) {
            Long memberId = dyn.getLong("id");
            if (StorageTypeEnum.SHARE.index.equals(dyn.getString("storagetype"))) {
                memberId = (Long) number2MemberIdMap.get(dyn.getString("number"));
            }
            String rule = allRuleStrByMembers.get(memberId);
            if (rule != null) {
                jsonObject.put("shielddim", rule);
            }
        }
        return jsonObject;
    }

    /**
     * Wraps value according to the range code: 10 gives "value;", 20 Child, 30 Ichild, 40
     * Descendant, 50 Hierarchy, 60 Sibling, 70 Isibling and 90 Base; any other code gives an empty
     * builder, and a null range throws.
     */
    private StringBuilder creatRangeStr(String value, String range) {
        StringBuilder rangeStr = new StringBuilder();
        switch (range) {
            case "10":
                // 自身
                rangeStr.append(value).append(";");
                break;
            case "20":
                rangeStr.append("Child(").append(value).append(");");
                break;
            case "30":
                rangeStr.append("Ichild(").append(value).append(");");
                break;
            case "40":
                rangeStr.append("Descendant(").append(value).append(");");
                break;
            case "50":
                rangeStr.append("Hierarchy(").append(value).append(");");
                break;
            case "60":
                rangeStr.append("Sibling(").append(value).append(");");
                break;
            case "70":
                rangeStr.append("Isibling(").append(value).append(");");
                break;
            case "90":
                rangeStr.append("Base(").append(value).append(");");
                break;
            default:
                break;
        }
        return rangeStr;
    }

    /**
     * 从账户维度 对等科目(子实表) 中获取需要导出的数据
     *
     * @param dmvalJsom 对等科目的 "dm_val" 字段下的 JSONArray
     * @return 在excel中的数据结构，如："Hierarchy(1002)"、"
     * Hierarchy(1002);Hierarchy(1003)"、"Descendant(3001);Descendant(3002)"
     */
    private String getCombination(JSONArray dmvalJsom) {
        // Joins the wrapped text of each entry and drops the final ';', e.g. 1002 and 1003 with
        // scope 50 give "Hierarchy(1002);Hierarchy(1003)"; null elements are skipped, and an empty
        // result returns null.
        StringBuilder strBu = new StringBuilder();
        dmvalJsom.forEach(o -> {
            if (o == null) {
                return;
            }
            JSONObject dObject = (JSONObject) o;
            // 账户
            String number = (String) dObject.get("number");
            // 组合成员
            String scope = (String) dObject.get("scope");
            // 组装
            strBu.append(creatRangeStr(number, scope));
        });
        // 返回结果
        return strBu.length() == 0 ? null : strBu.substring(0, strBu.length() - 1);
    }

    /**
     * Parses effdate as yyyy-MM-dd, using the current time when it is null, and turns a parse
     * failure into KDBizException.
     */
    private Date getMatchEffDate(DynamicObject data) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date sEffData;
        try {
            sEffData = data.getString("effdate") == null ? new Date() : format.parse(data.getString("effdate"));
        } catch (ParseException e) {
            throw new KDBizException(e.getMessage());
        }

        // 非实体维度直接使用成员自身的生效日期
        if (!sExtendData.equals("bcm_entitymembertree")) {
            return sEffData;
        }
        // 实体维度
        String sInnerFid = data.getString("id");
        // For an entity member the matching arrData record is found by id; if it has business
        // change records, the first record's parsed effective date is returned (current time when
        // null), otherwise the member's own date.
        if (arrData != null) {
            // 遍历实体维度信息
            for (DynamicObject dy : arrData) {
                // 过滤成员
                if (dy.getString("id").equals(sInnerFid)) {
                    // 逐条遍历成员的“业务变更”子实体
                    if (dy.getDynamicObjectCollection("bizchangerds") == null
                            || dy.getDynamicObjectCollection("bizchangerds").isEmpty()) {
                        return sEffData;
                    }
                    for (DynamicObject bizchangerd : dy.getDynamicObjectCollection("bizchangerds")) {
                        try {
                            sEffData = bizchangerd.getString("bizeffdate") == null ? new Date()
                                    : format.parse(bizchangerd.getString("bizeffdate"));
                        } catch (ParseException e) {
                            throw new KDBizException(e.getMessage());
                        }
                        if (sEffData != null) {
                            return sEffData;
                        }
                    }
                }
            }
        }
        return sEffData;
    }


    /**
     * Maps each member id (entityid) to its permission class object; a repeated member id keeps
     * the last class read.
     */
    private Map<Long, DynamicObject> getThisDimensionMemberPermClass(long modelId, String entityName){
        DynamicObject[] allMemberPermClass = PermClassEntityHelper.getTotalDimensionPermissionClass(modelId, entityName);
        Map<Long, DynamicObject> memberId2permClass = new HashMap<>(16);
        for (DynamicObject memberPermClass : allMemberPermClass) {
            memberId2permClass.put(memberPermClass.getLong("entityid"), memberPermClass.getDynamicObject("permclass"));
        }
        return memberId2permClass;
    }

    /**
     * Loads every non-share member of the entity in the model, records number to id in
     * number2MemberIdMap, and gets rule strings for those ids from ShieldRuleBulider; with no
     * members it returns null, which getJsonObject treats as no rules.
     */
    private Map<Object, String> getThisDimensionMemberShieldDim(long modelId, long dimensionId, String entityName, Map<String, Object> number2MemberIdMap) {
        Map<Object, String> allRuleStrByMems = null;
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("storagetype", "!=", StorageTypeEnum.SHARE.index);
        DynamicObjectCollection allData = QueryServiceHelper.query(entityName, "id,number", new QFilter[]{qFilter});
        Set<Object> allMemberIds = new HashSet<>(16);
        for (DynamicObject tmp : allData) {
            Object memberId = tmp.get("id");
            String numberId = tmp.get("number").toString();
            allMemberIds.add(memberId);
            number2MemberIdMap.put(numberId, memberId);
        }
        if (! allMemberIds.isEmpty()) {
            allRuleStrByMems = ShieldRuleBulider.getRuleStrByMemList(dimensionId, allMemberIds);
        }
        return allRuleStrByMems;
    }

}
