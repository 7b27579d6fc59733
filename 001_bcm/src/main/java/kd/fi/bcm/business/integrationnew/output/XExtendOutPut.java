/*
 * Writes an integration run's mapped results into extended-data records, replacing what an earlier
 * run wrote for the same scope. beforeOutput must run first: it loads the extends model named by
 * the context's "extendModelId" parameter, picks the target entity, and reads the model's show
 * number. doOutput then reads the AuditTrail and Scenario target defaults and, in one transaction,
 * deletes matching old records and saves new ones. saveData drops rows missing required fields and
 * converts numeric fields to BigDecimal. When any field has a unique check, it merges rows with
 * equal non-numeric values by summing their numbers.
 */
package kd.fi.bcm.business.integrationnew.output;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDefaultVal;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.value.IValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;

public class XExtendOutPut extends AbstractOutput {

    /**
     * Default target entity; beforeOutput switches it for transaction-type groups, so the delete
     * and the save always hit the same entity.
     */
    private String extendDataEntity = "bcm_extenddata";
    /**
     * Set in beforeOutput; doOutput, saveData and removeOldData all read it, so they fail if
     * beforeOutput has not run.
     */
    private ExtendsModel extendsModel;
    private String modelNumber;
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(XExtendOutPut.class);

    public XExtendOutPut(IIntegrateContext ctx) {
        super(ctx);
    }

    @Override
    protected void beforeOutput() {
        super.beforeOutput();
        Long extendModelId = (Long)_ctx.getCustomParam("extendModelId");
        extendsModel = new ExtendsModel(extendModelId);
        if (ExtendDimGroupType.TRANSACTION.getIndex().equals(extendsModel.getExtendsGroupType())) {
            extendDataEntity = "bcm_extenddata_bus";
        }
        modelNumber = BusinessDataServiceHelper.loadSingleFromCache(_ctx.getModel().p1, "bcm_model",
                "shownumber").getString("shownumber");
    }

    /**
     * Left empty: nothing is written per group, and doOutput writes the whole result set at once.
     */
    @Override
    protected void handleGroupResult(MappedGroup group, Map<MappedRow, ValueList> resultSet) {
    }

    @Override
    protected void doOutput() {
        Map<MappedRow, ValueList> resultSet = _ctx.getResult();
        // A null or empty result skips both the delete and the save, so existing data stays
        // untouched.
        if (resultSet != null && resultSet.size() > 0) {
            //目标默认值中的审计线索和情景维度的值
            Map<String, String> trgDefValues = new HashMap<>(2);
            // Only the first default value of each dimension is used, stored under the lowercased
            // key ("audittrail" or "scenario"); the same key serves as a delete filter field and
            // as a property name on new records.
            _ctx.getTargetDefaultValsMap().values().forEach(t -> {
                String dimNumber = t.getDimItem().getNumber();
                if("AuditTrail".equals(dimNumber) || "Scenario".equals(dimNumber)){
                    trgDefValues.put(dimNumber.toLowerCase(Locale.ENGLISH), ((MappedDefaultVal) t.getDefVals().get(0)).getNumber());
                }
            });
            StringBuilder errMsg = new StringBuilder();
            // Delete and save share one transaction, so a failed save rolls the delete back and
            // old data is not lost; the error is rethrown only after the transaction has closed.
            try (TXHandle tx = TX.required()) {
                try {
                    //删除原有值
                    removeOldData(trgDefValues);
                    //保存数据
                    saveData(resultSet,  trgDefValues);
                } catch (Exception ex) {
                    tx.markRollback();
                    errMsg.append(ex.getMessage());
                    log.error("error" + ex.getMessage());
                }
            }
            if (errMsg.length() > 0) {
                throw new KDBizException(errMsg.toString());
            }
        }
    }

    private void saveData(Map<MappedRow, ValueList> resultSet, Map<String, String> trgDefValues) {
        // Only fields listed in the model's field entries are copied from each value item; any
        // other properties are dropped.
        Map<String,Boolean> field2IsNecessary = new HashMap<>(2);
        // A single unique-checked field turns on merging for the whole batch.
        Boolean isUnique = Boolean.FALSE;
        for(FieldEntry entry: extendsModel.getFieldEntry()){
            field2IsNecessary.put(entry.getNumber(), entry.getIsNecessary());
            if(entry.getUniqueCheck()){
                isUnique = Boolean.TRUE;
            }
        }
        Set<String> isNumericalValue = getIsNumericalValue();

        Collection<Map<String, Object>> datas = new ArrayList<>(8);

        for(ValueList valueList : resultSet.values()){
            for(IValueItem valueItem: valueList.getValueList()){
                Map<String, Object> value = new HashMap<>();
                boolean pass = true;
                for(Map.Entry<String, Boolean> entry: field2IsNecessary.entrySet()){
                    String fieldNumber = entry.getKey();
                    Object fieldValue = valueItem.getProperty(fieldNumber);
                    //必填字段为空时，该行数据无效
                    if(entry.getValue() && (fieldValue == null || StringUtils.isBlank(fieldValue + "")) ){
                        pass = false;
                        break;
                    }
                    if(isNumericalValue.contains(fieldNumber)){
                        // A missing numeric value becomes zero, so the later summing never meets a
                        // null.
                        if(fieldValue == null){
                            value.put(fieldNumber, BigDecimal.ZERO);
                            continue;
                        }
                        try{
                            // For example "12.50" becomes 12.50, while "abc" throws and aborts the
                            // entire save, which rolls back the transaction in doOutput.
                            value.put(fieldNumber, new BigDecimal(fieldValue + ""));
                            continue;
                        }catch (Exception e){
                            throw new KDBizException(String.format(ResManager.loadKDString("集成源字段[%s]的值不是数值类型，请与拓展成员的数据类型一致，或者修改拓展成员的数据类型。",
                                    "XExtendOutPut_0", "fi-bcm-business", new Object[0]), fieldNumber));
                        }
                    }
                    value.put(fieldNumber, fieldValue);
                }
                if(pass){
                    datas.add(value);
                }
            }
        }

        if(isUnique){
            Map<String, Map<String, Object>> uniqueKey2Value = new HashMap<>(4);
            for(Map<String, Object> data : datas){
                // The key joins every non-numeric value with "|", e.g. "X|Y|"; rows sharing it are
                // merged, so amounts 10 and 5 end as one row with 15.
                StringBuilder sb = new StringBuilder();
                for(Map.Entry<String, Object> entry : data.entrySet()){
                    //维度字段的值拼接为唯一性校验值
                    if(!isNumericalValue.contains(entry.getKey())){
                        sb.append(entry.getValue()).append("|");
                    }
                }
                String uniqueKey = sb.toString();
                if(uniqueKey2Value.containsKey(uniqueKey)){
                    Map<String, Object> existValue = uniqueKey2Value.get(uniqueKey);
                    for(Map.Entry<String, Object> entry : data.entrySet()){
                        //数值型字段合并
                        if(isNumericalValue.contains(entry.getKey())){
                            // Mutates the first row kept for this key; the casts hold because
                            // numeric fields were converted to BigDecimal above.
                            existValue.put(entry.getKey(), ((BigDecimal)existValue.get(entry.getKey())).add((BigDecimal)entry.getValue()));
                        }
                    }
                }else{
                    uniqueKey2Value.put(uniqueKey, data);
                }
            }
            datas = uniqueKey2Value.values();
        }

        //用户自定义拓展成员：number-mapped
        Map<String, String> userDefDim2Mapped = DimensionServiceHelper.getUserDefineDimensionNameAndMapByModel(_ctx.getModel().p1, false);
        //系统拓展成员：number-mapped
        Map<String, String> extField2Mapped = extendsModel.getExtFieldEntry().stream().collect(Collectors.toMap(e -> e.getExtField().getNumber(),
                v -> v.getExtField().getMapped()));
        List<DynamicObject> dynamicObjectList=new ArrayList<>(datas.size());
        //创建动态实体对象并赋值
        for (Map<String, Object> data : datas) {
            DynamicObject extendData = BusinessDataServiceHelper.newDynamicObject(extendDataEntity);
            //模型编码
            extendData.set("modelnumber", modelNumber);
            //数据模型
            extendData.set("datamodel", extendsModel.getNumber());
            //拓展模型管理组
            extendData.set("extendsgroup", extendsModel.getExtendsGroupNumber());
            //公司
            extendData.set("org", _ctx.getOrg().p2);
            //业务单元
            extendData.set("entity", _ctx.getOrg().p2);
            //会计年度和期间
            extendData.set("year", _ctx.getFy().p2);
            extendData.set("period", _ctx.getPeriod().p2);
            //币种
            extendData.set("currency", _ctx.getCurrency().p2);
            //财务流程
            extendData.set("process", "IRpt");
            //其他维度
            trgDefValues.forEach((key, v) -> {
                extendData.set(key, v);
            });
            // The property name is resolved in order: user-defined dimension mapping, then system
            // extension field mapping, else the lowercased field number (e.g. "Amount" becomes
            // "amount").
            data.forEach((key, v) -> {
                if(userDefDim2Mapped.containsKey(key)){
                    extendData.set(userDefDim2Mapped.get(key), v);
                }else if(extField2Mapped.containsKey(key)){
                    extendData.set(extField2Mapped.get(key), v);
                }else{
                    extendData.set(key.toLowerCase(Locale.ENGLISH), v);
                }
            });
            dynamicObjectList.add(extendData);
        }
        // Stores the number of records actually saved, counted after filtering and merging, in the
        // context.
        _ctx.putCustomParam("InsertOlapCount", dynamicObjectList.size());
        SaveServiceHelper.save(dynamicObjectList.toArray(new DynamicObject[0]));
    }

    /**
     * Returns the field numbers treated as numeric: those typed currency, non-currency, proportion
     * or default. Enum fields take the data type of their enum item; an enum field without an item
     * falls back to text and so stays non-numeric.
     */
    private Set<String> getIsNumericalValue() {
        //拓展字段及其数据类型
        Map<String, String> fieldNumber2DataType = new HashMap<>(4);
        extendsModel.getExtFieldEntry().forEach(e -> fieldNumber2DataType.put(e.getExtField().getNumber(),
                e.getExtField().getDataType()));
        //枚举型字段
        List<String> enumFields = new ArrayList<>(4);
        for(Map.Entry<String, String> entry: fieldNumber2DataType.entrySet()){
            if(entry.getValue().equals(DataTypeEnum.ENUMTP.getOIndex())){
                enumFields.add(entry.getKey());
            }
        }
        if(!enumFields.isEmpty()){
            //获取枚举型字段对应的数值类型字段类型
            QFilter qfEnumFieldDataType = new QFilter("model", "=", _ctx.getModel().p1);
            qfEnumFieldDataType.and("number", "in", enumFields);
            // Looks up the structures of this model whose numbers are the enum fields found above.
            Map<Object, DynamicObject> enumFieldDataType = BusinessDataServiceHelper.loadFromCache("bcm_structofextend", "number, enumitem",
                qfEnumFieldDataType.toArray());
            enumFieldDataType.values().forEach(e -> {
                DynamicObject enumitem = e.getDynamicObject("enumitem");
                String field = e.getString("number");
                if(enumitem != null){
                    fieldNumber2DataType.put(field, enumitem.getString("datatype"));
                }else{
                    fieldNumber2DataType.put(field, DataTypeEnum.TXT.getOIndex());
                }
            });
        }

        Set<String> isNumericalValue = new HashSet<>(4);
        fieldNumber2DataType.forEach((k, v) -> {
            if(v.equals(DataTypeEnum.CURRENCY.getOIndex()) ||
                v.equals(DataTypeEnum.UNCURRENCY.getOIndex()) ||
                v.equals(DataTypeEnum.PROPORTION.getOIndex()) ||
                v.equals(DataTypeEnum.DEFAULT.getOIndex())){
                isNumericalValue.add(k);
            }
        });
        return isNumericalValue;
    }

    /**
     * Deletes records matching the model number, data model, org, year, period, currency and
     * process written by saveData, so a rerun replaces the earlier output for that scope.
     */
    private void removeOldData(Map<String, String> trgDefValues) {
        QFBuilder qf = new QFBuilder();
        //模型编码
        qf.add("modelnumber", "=", modelNumber);
        //数据模型
        qf.add("datamodel", "=", extendsModel.getNumber());
        //公司
        qf.add("org", "=", _ctx.getOrg().p2);
        //会计年度
        qf.add("year", "=", _ctx.getFy().p2);
        //会计期间
        qf.add("period", "=", _ctx.getPeriod().p2);
        //货币
        qf.add("currency", "=", _ctx.getCurrency().p2);
        //财务流程
        qf.add("process", "=", "IRpt");
        //其他维度
        trgDefValues.forEach((k,v)->{
            qf.add(k,"=",v);
        });

        DeleteServiceHelper.delete(extendDataEntity, qf.toArray());
    }
}
