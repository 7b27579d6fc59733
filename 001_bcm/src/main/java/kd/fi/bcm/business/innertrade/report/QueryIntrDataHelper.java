/*
 * Reads inner-trade ("INTR") extension data and the field definitions that describe its columns,
 * driven by a paper template and a merge parameter. queryIntrDataByParam checks the parameter,
 * takes the merge-node data model number from the template, builds the column list (common fields,
 * then the template's fields in sequence order), resolves the currency and loads the matching
 * bcm_extenddata_bus records into an IntrTable. queryIntrDataConvertName runs that query and then
 * turns organisation numbers into number/name pairs. The field helpers read bcm_structofextend
 * rows and map each one through convertIntrField, which also loads the enum values.
 * queryRowDataByCellValue rebuilds the same record filter from an edited row of cells to find the
 * id of the stored record.
 */
package kd.fi.bcm.business.innertrade.report;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.enumvalue.EnumItemServiceHelper;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.business.innertrade.model.IntrRow;
import kd.fi.bcm.business.innertrade.model.IntrTable;
import kd.fi.bcm.business.serviceHelper.OrgCurrencyServiceHelper;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.domain.Cell;

import org.apache.commons.collections4.CollectionUtils;

public class QueryIntrDataHelper {

    /**
     * Selector values for queryDataModel: 0 picks the seller model, 1 the purchaser model, and any
     * other value, such as 2, the merge-node model.
     */
    public static final int sellerType = 0;
    public static final int purchaserType = 1;
    public static final int mergenodeType = 2 ;


    /**
     * Changes the row data maps in place: the raw entity and internalcompany values become a Pair
     * of the original number and its display name, read from the model that getModelNumber
     * returns. A null table or a table with no rows is returned unchanged.
     */
    public static IntrTable queryIntrDataConvertName(IntrMergeParam param){
        IntrTable table = queryIntrDataByParam(param);
        if (table != null && CollectionUtils.isNotEmpty(table.getRows())){
            for (IntrRow row : table.getRows()){
                Map<String,Object> item = row.getData();
                Object orgNum = item.get("entity");
                item.put("entity" ,Pair.onePair(orgNum, getOrgName(param.getModelNumber() ,orgNum)));
                Object icNum = item.get("internalcompany");
                item.put("internalcompany" ,Pair.onePair(icNum, getOrgName(param.getModelNumber() ,icNum)));
            }
        }
        return table ;
    }

    /**
     * A null number or the NotFoundTreeNode sentinel both give an empty name, so a missing
     * organisation shows as blank and does not throw.
     */
    private static Object getOrgName( String modelNumber , Object orgNum){
        if (orgNum == null){
            return "";
        }
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(modelNumber , orgNum.toString());
        if (IDNumberTreeNode.NotFoundTreeNode.equals(orgNode)){
            return "";
        } else {
            return orgNode.getName();
        }
    }

    /**
     * 查询集团数据 根据筛选条件
     * @param param
     * @return IntrTable
     */
    public static IntrTable queryIntrDataByParam(IntrMergeParam param) {
        // Stays null only when the merge field list is empty; an invalid parameter throws instead.
        IntrTable intrTable = null ;
        if (checkParam(param)) {
            String dataModelNum = queryDataModel(param , mergenodeType);
            List<IntrField> head = queryMergeFields(param.getTemplateId());
            if (head.size() > 0) {
                String currency = param.getCurrency().p2 ;
                // When the requested currency is the EC or DC enum number, it is replaced by the
                // number of the currency that OrgCurrencyServiceHelper returns for the entity,
                // year and period p1 values. The p2 values are what the record filters compare
                // against.
                if (CurrencyEnum.EC.getNumber().equals(param.getCurrency().p2) || CurrencyEnum.DC.getNumber().equals(param.getCurrency().p2)){
                    currency = OrgCurrencyServiceHelper.getCurrencyDynById(param.getEntity().p1 ,param.getYear().p1 ,param.getPeriod().p1).getString("number");
                }
                // Filters on the model, data model, org, scenario, year, period and currency
                // numbers. queryMergeData sorts the records by id, so the table rows come back in
                // a stable order.
                DynamicObject[] buses = queryMergeData(param.getModel().p2, dataModelNum, param.getEntity().p2, param.getScenario().p2, param.getYear().p2, param.getPeriod().p2 , currency);

                intrTable = new IntrTable(head, buses);
            }
            return intrTable ;
        } else {
            // The message is built from the parameter's string form, so the caller can see which
            // parameter was rejected.
            throw new KDBizException(String.format(ResManager.loadKDString("参数有误：%s", "QueryIntrDataService_01",  "fi-bcm-business",  new Object[0]), param));
        }
    }


    /**
     * 查询内部交易数据所有列表
     * @return DynamicObject[]
     */
    public static DynamicObject[] querySellerOrBuyerData(String modelNum ,String dataModelNum, String scenarioNum, String yearNum
            , String periodNum, String currencyNum ,Set<String> orgNums) {
        // Restricting both entity and internalcompany to the same set keeps only trades where both
        // sides belong to the given organisations. The process must also be one of the
        // SELLER_BUYER_DATA_PROCESS values.
        QFBuilder qb = new QFBuilder();
        qb.add("modelnumber", "=", modelNum);
        qb.add("datamodel", "=", dataModelNum);
        qb.add("scenario", "=", scenarioNum);
        qb.add("year", "=", yearNum);
        qb.add("period", "=", periodNum);
        qb.add("entity", "in", orgNums);
        qb.add("internalcompany", "in", orgNums);
        qb.add("extendsgroup", "=" ,"INTR");
        qb.add("process", "in" ,IntrConstant.SELLER_BUYER_DATA_PROCESS);
        // Every field declared in the entity metadata is loaded, so the returned objects carry all
        // columns.
        Set<String> fields = (EntityMetadataCache.getDataEntityType("bcm_extenddata_bus")).getAllFields().keySet();
        return BusinessDataServiceHelper.load("bcm_extenddata_bus", String.join(",", fields), qb.toArray());
    }


    /**
     * 查询集团数据
     * @return DynamicObject[]
     */
    public static DynamicObject[] queryMergeData(String modelNum ,String dataModelNum, String entityNum, String scenarioNum, String yearNum, String periodNum ,String currencyNum) {
        QFBuilder qb = new QFBuilder();
        qb.add("modelnumber", "=", modelNum);
        qb.add("datamodel", "=", dataModelNum);
        qb.add("org", "=", entityNum);
        qb.add("scenario", "=", scenarioNum);
        qb.add("year", "=", yearNum);
        qb.add("period", "=", periodNum);
        qb.add("currency", "=", currencyNum);
        qb.add("extendsgroup", "=" ,"INTR");
        // Merge-node records are told apart from seller and buyer records by a process value that
        // is a single space, not by an empty string.
        qb.add("process", "=" ," ");
        Set<String> fields = (EntityMetadataCache.getDataEntityType("bcm_extenddata_bus")).getAllFields().keySet();
        return BusinessDataServiceHelper.load("bcm_extenddata_bus", String.join(",", fields), qb.toArray(), "id asc");
    }



    /**
     * 根据交易卖方模板查询交易卖方模板字段信息
     * @return List<IntrField>
     */
    public static List<IntrField> querySellerFields(Long templateId) {
        // Only seller.id is read from the template; that id is the extension model whose fields
        // are returned.
        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId ,"bcm_papertemplate" ,"seller.id");
        return queryBuyerOrSellerFields(template.getLong("seller.id"));
    }

    /**
     * 根据交易买方模板查询交易买方模板字段信息
     * @return List<IntrField>
     */
    public static List<IntrField> queryBuyerFields(Long templateId) {
        // Same as querySellerFields, but follows the purchaser extension model.
        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId ,"bcm_papertemplate" ,"purchaser.id");
        return queryBuyerOrSellerFields(template.getLong("purchaser.id"));
    }

    /**
     * 根据交易模板ID查询交易买方 或者卖方对多字段信息
     * @param extModleId
     * @return List<IntrField>
     */
    public static List<IntrField> queryBuyerOrSellerFields(Long extModleId) {
        // The result always starts with IntrField.COMMON_FIELDS. A null or zero model id, which is
        // what getLong gives for an unset reference, returns only those common fields.
        List<IntrField> result = new ArrayList<>(16);
        result.addAll(IntrField.COMMON_FIELDS);
        if (extModleId == null || extModleId.equals(0l) ){
            return result;
        }

        String selectFields = "id,extfield.id";
        DynamicObjectCollection fieldDocs = QueryServiceHelper.query("bcm_extmodelfield", selectFields, new QFilter[]{new QFilter("extmodelid", "=", extModleId)});
        // Collecting into a set removes repeated field ids. The extension fields then follow the
        // order of the bcm_structofextend query, not the order in the model.
        Set<Long> fieldIds = fieldDocs.stream().map(item -> item.getLong("extfield.id")).collect(Collectors.toSet());
        result.addAll(queryIntrFieldByIds(fieldIds));
        return result;
    }

    /**
     * 根据交易模板ID 查询对应集团对账字段信息
     * @param templateId
     * @return List<IntrField>
     */
    public static List<IntrField> queryMergeFields(Long templateId) {
        // The result starts with the common fields, then has one entry for each template field row
        // whose extension field exists, in papertemplatefield.seq order.
        List<IntrField> result = new ArrayList<>(16);
        result.addAll(IntrField.COMMON_FIELDS);

        String selectFields = "id," +
                "seller.id,purchaser.id," +
                "papertemplatefield.extmodelfield.extfield.id," +
                "papertemplatefield.formula," +
                "papertemplatefield.executeseq," +
                "papertemplatefield.ismerge";
        // The template query returns one flattened row for each template field entry, sorted by
        // sequence, so the loop below keeps the template's column order.
        DynamicObjectCollection mergeFieldList = QueryServiceHelper.query("bcm_papertemplate", selectFields, new QFilter[]{new QFilter("id", "=", templateId)},
                "papertemplatefield.seq asc");
        Set<Long> fieldIds = mergeFieldList.stream().map(item -> item.getLong("papertemplatefield.extmodelfield.extfield.id")).collect(Collectors.toSet());
        // The definitions are fetched in one batch and keyed by id, so each template row finds its
        // definition without another query.
        Map<Long ,IntrField> mergeFieldMap = queryIntrFieldByIds(fieldIds).stream().collect(Collectors.toMap(IntrField::getId ,item -> item));
        for(DynamicObject doc : mergeFieldList){
            // If a row's field id matches no definition, get returns null and the row is skipped.
            // A template with no field entries gives such a row.
            IntrField field = mergeFieldMap.get(doc.getLong("papertemplatefield.extmodelfield.extfield.id"));
            if (field != null ){
                field.setFormula(doc.getString("papertemplatefield.formula"));
                field.setFormulaSeq(doc.getInt("papertemplatefield.executeseq"));
                // ismerge marks the field as a join key, which the read-only rule below uses.
                field.setJoinKey(doc.getBoolean("papertemplatefield.ismerge"));
                // 关联字段、公式字段、INTR_000 与 INTR_001 字段不可编辑
                if (field.isJoinKey() || !StringUtils.isBlank(field.getFormula())
                        || "INTR_000".equals(field.getNumber()) || "INTR_001".equals(field.getNumber())){
                    field.setReadOnly(true);
                }
                result.add(field);
            }
        }
        return result;
    }

    /**
     * 根据字段ID 查询交易字段信息
     * @param fieldIds
     * @return
     */
    public static List<IntrField> queryIntrFieldByIds(Set<Long> fieldIds) {
        List<IntrField> result = new ArrayList<>(16);
        String selectFields = "id,number,name,fieldmapped,datatype,exchange,enumitem.id";
        // Returns one converted field for each definition found. Ids with no matching row are
        // simply absent, and a null or empty result gives an empty list.
        DynamicObjectCollection fileds  = QueryServiceHelper.query("bcm_structofextend", selectFields, new QFilter[]{new QFilter("id", "in", fieldIds)});
        if (fileds != null && fileds.size() > 0 ){
            for(DynamicObject filed : fileds){
                result.add(convertIntrField(filed));
            }
        }
        return result;
    }

    /**
     * 根据模型获取、编码获取
     * @param modelId
     * @param fieldNums
     * @return
     */
    public static List<IntrField> queryIntrFieldByNumbers(Long modelId ,Set<String> fieldNums) {
        List<IntrField> result = new ArrayList<>(16);
        String selectFields = "id,number,name,fieldmapped,datatype,exchange,enumitem.id";
        // Same conversion as queryIntrFieldByIds, but looks fields up by number inside one model.
        DynamicObjectCollection fileds  = QueryServiceHelper.query("bcm_structofextend", selectFields, new QFilter[]{new QFilter("number", "in", fieldNums) ,new QFilter("model", "=", modelId)});
        if (fileds != null && fileds.size() > 0 ){
            for(DynamicObject filed : fileds){
                result.add(convertIntrField(filed));
            }
        }
        return result;
    }



    /**
     * 查询多源模型
     * @param param
     * @param type
     * @return
     */
    private static String queryDataModel(IntrMergeParam param , int type) {
        // The template must belong to the model with id p1. Otherwise queryOne finds nothing and
        // the method returns null.
        QFilter qFilter = new QFilter("model", "=", param.getModel().p1);
        qFilter.and("id", "=", param.getTemplateId());
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_papertemplate",  "id,seller.number,purchaser.number,mergenode.number", new QFilter[]{qFilter});
        if (dynamicObject != null) {
            // For example, type 1 returns purchaser.number, and mergenodeType (2) falls through to
            // mergenode.number.
            return type == sellerType ? dynamicObject.getString("seller.number") : (type==purchaserType ? dynamicObject.getString("purchaser.number") : dynamicObject.getString("mergenode.number"));
        }
        return null;
    }


    /**
     * 将数据库查询出来的字段转换为交易字段值
     * @param field
     * @return IntrField
     */
    private static IntrField convertIntrField(DynamicObject field) {
        if (field != null) {
            List<Object> enumList = null;

            // An enumitem.id of 0 means the field is not an enum, and enumList stays null.
            if (field.getLong("enumitem.id") != 0L){
                DynamicObjectCollection enumItems = EnumItemServiceHelper.queryEnumValue( Sets.newHashSet(field.getLong("enumitem.id")));
                if (enumItems != null){
                    // Values are sorted by their string form, so "9", "10", "A" come out as "10",
                    // "9", "A", in lexical order, not numeric order.
                    enumList = enumItems.stream().map(item -> (Object)item.get("enumvalue")).sorted(Comparator.comparing(Object::toString)).collect(Collectors.toList());
                }
            }

            IntrField intrField = new IntrField(field.getLong("id") ,field.getString("number") ,field.getString("name") ,
                    field.getString("fieldmapped"), field.getString("datatype") ,enumList ,field.getString("exchange"));
            return intrField;
        }
        // Callers add this result to lists directly, so a null input becomes a null element.
        return null;
    }

    private static boolean checkParam(IntrMergeParam param) {

        // Only checks that each part of the parameter is non-null; the p1 and p2 halves inside the
        // pairs are not checked.
        if (param != null && param.getEntity() != null && param.getCurrency() != null &&
                param.getModel() != null && param.getPeriod() != null && param.getYear() != null
                && param.getScenario() != null && param.getTemplateId() != null){
            return true;
        }
        return false;
    }

    /**
     * 根据交易对账模板查询共享字段
     * @return List<IntrField>
     */
    public static List<IntrField> queryInnerTplShareFieldByTemplateId(long templateId){
        // seller and purchaser are read as extension model ids. A missing template gives an empty
        // list, not an exception.
        DynamicObject template = QueryServiceHelper.queryOne("bcm_papertemplate", "id,seller,purchaser", new QFilter("id", "=", templateId).toArray());
        if (template != null) {
            return queryInnerTplShareFieldBySellerIdAndPurchaserId(template.getLong("seller"), template.getLong("purchaser"));
        }
        return new ArrayList<>();
    }

    /**
     * 根据卖方与买方模型查询共享字段
     * @return List<IntrField>
     */
    public static List<IntrField> queryInnerTplShareFieldBySellerIdAndPurchaserId(long sellerId, long purchaserId){
        List<IntrField> result = new ArrayList<>(10);
        // If the seller and purchaser ids are equal, the set holds a single id. Every row then
        // goes to the seller list, the purchaser list stays empty, and no shared fields are
        // returned.
        Set<Long> extModelIdSet = new HashSet<>();
        extModelIdSet.add(sellerId);
        extModelIdSet.add(purchaserId);

        String selectFields = "id,extmodelid,extfield";
        DynamicObjectCollection extModelFields = QueryServiceHelper.query("bcm_extmodelfield", selectFields, new QFilter("extmodelid", "in", extModelIdSet).toArray());

        if (extModelFields.size () > 0){
            List<Long> sellerFieldId = new ArrayList<>(10);
            List<Long> purchaserFieldId = new ArrayList<>(10);
            for (DynamicObject extModelField : extModelFields){
                // Any row that does not belong to the seller model is counted as a purchaser
                // field.
                if (sellerId == extModelField.getLong("extmodelid")){
                    sellerFieldId.add(extModelField.getLong("extfield"));
                }else {
                    purchaserFieldId.add(extModelField.getLong("extfield"));
                }
            }

            // 查询共享字段
            sellerFieldId.retainAll(purchaserFieldId);
            selectFields = "id,number,name,fieldmapped,datatype,exchange,enumitem.id";
            DynamicObjectCollection fields = QueryServiceHelper.query("bcm_structofextend", selectFields, new QFilter("id", "in", sellerFieldId).toArray());
            if(fields != null && fields.size() > 0 ){
                for(DynamicObject filed : fields){
                    result.add(convertIntrField(filed));
                }
            }
        }
        return result;
    }


    /**
     * 调整后数据匹配原有数据
     *
     * @param param
     * @param row
     * @param fieldIndexMap
     */
    public static DynamicObject queryRowDataByCellValue(IntrMergeParam param, List<Cell> row , Map<String ,Integer> fieldIndexMap) {
        // Rebuilds the same base filter as queryMergeData, leaving out the process condition, and
        // narrows it with one condition for each usable cell. The result is the id of a matching
        // stored record, or null when nothing matches.
        if (checkParam(param)) {
            try {
                String dataModelNum = queryDataModel(param, mergenodeType);

                List<IntrField> heads = queryMergeFields(param.getTemplateId());
                if (heads.size() <= 0) {
                    return null;
                }
                String currency = param.getCurrency().p2 ;
                if (CurrencyEnum.EC.getNumber().equals(param.getCurrency().p2) || CurrencyEnum.DC.getNumber().equals(param.getCurrency().p2)){
                    currency = OrgCurrencyServiceHelper.getCurrencyDynById(param.getEntity().p1 ,param.getYear().p1 ,param.getPeriod().p1).getString("number");
                }

                QFBuilder qb = new QFBuilder();
                qb.add("modelnumber", "=", param.getModel().p2);
                qb.add("datamodel", "=", dataModelNum);
                qb.add("org", "=", param.getEntity().p2);
                qb.add("scenario", "=", param.getScenario().p2);
                qb.add("year", "=", param.getYear().p2);
                qb.add("period", "=", param.getPeriod().p2);
                qb.add("currency", "=", currency);
                qb.add("extendsgroup", "=" ,"INTR");

                for (int i = 0; i < heads.size(); i++) {
                    IntrField head = heads.get(i);
                    // fieldIndexMap must map every head number to a cell index. A missing key
                    // unboxes null and throws, and the catch below rethrows that as a query
                    // failure.
                    Cell cell = row.get(fieldIndexMap.get(head.getNumber()));
                    // A cell adds a condition only when its value is non-null, not an empty
                    // string, and not of a date or proportion type.
                    if (cell.getValue() != null && !StringUtils.isEmpty(cell.getValue().toString()) &&
                            !DataTypeEnum.DATETP.getOIndex().equals(head.getDataType()) &&
                            !DataTypeEnum.PROPORTION.getOIndex().equals(head.getDataType())
                    ) {
                        // Organisation columns are matched by the "number" user object of the
                        // cell, not by the cell value.
                        if ("entity".equals(head.getNumber()) || "internalcompany".equals(head.getNumber())) {
                            qb.add(head.getBoundField(), "=", cell.getUserObject("number"));
                        } else {
                            // Numeric data types whose cell holds a BigDecimal are compared as
                            // numbers; every other value is compared as its string form.
                            if (IntrConstant.DB_DIGITAL_DATA_TYPE.contains(head.getDataType()) && cell.getValue() instanceof  BigDecimal){
                                qb.add(head.getBoundField(), "=", cell.getValue());
                            }else{
                                qb.add(head.getBoundField(), "=", cell.getValue().toString());
                            }
                        }
                    }
                }
                return QueryServiceHelper.queryOne("bcm_extenddata_bus", "id", qb.toArray());
            } catch (Exception e) {
                // Every exception, including a KDBizException from the lookups above, is wrapped
                // again. Only its message is kept; the original cause is not attached.
                throw new KDBizException(String.format(ResManager.loadKDString("查询失败：%s", "QueryIntrDataService_02", "fi-bcm-business", new Object[0]), e.getMessage()));
            }
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("参数有误：%s", "QueryIntrDataService_01", "fi-bcm-business", new Object[0]), param));
        }
    }


}
