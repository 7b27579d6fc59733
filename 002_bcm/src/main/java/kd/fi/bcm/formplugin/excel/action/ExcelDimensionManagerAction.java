/*
 * Supplies dimension field metadata and member rows to an Excel client, reading every input from
 * the parameter map given to the constructor. Each public method first finds the dimension by
 * model id and dimension number to learn which member entity holds its members; two of them also
 * fall back to the extended-dimension table. Field descriptions are marked visible and ordered by
 * the show list from getProperties. The two member queries return each member as a field-to-value
 * map, with reference, multilingual and collection values turned into display text.
 */
package kd.fi.bcm.formplugin.excel.action;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.DimShowPropertyEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.excel.AbstractExcelAction;
import kd.fi.bcm.formplugin.excel.dto.ComboItem;
import kd.fi.bcm.formplugin.excel.dto.DimMetaField;
import kd.fi.bcm.spread.common.util.StringUtil;

public class ExcelDimensionManagerAction extends AbstractExcelAction{

    protected WatchLogger log= BcmLogFactory.getWatchLogInstance(this.getClass());
    /**
     * Keys read later from param: modelId and dimensionNumber for every method, and queryFields,
     * schemeId, parentId, longNumber and expandLevel for the member queries.
     */
    public ExcelDimensionManagerAction(Map<String, Object> param) {
        super(param);
    }

    /**
     * 获取维度所有显示字段（维度成员表、模型中心、系统表）
     */
    public List<DimMetaField> getDimProperties(){
        // modelId and dimensionNumber must both be present; a missing dimensionNumber fails at
        // toString.
        long modelId=LongUtil.toLong(param.get("modelId"));
        String dimensionNumber= param.get("dimensionNumber").toString();

        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("model_id", "=", modelId));
        qFilters.add(new QFilter("number", "=",dimensionNumber));
        // Regular dimensions name the entity that stores their members in membermodel.
        DynamicObject dimData = QueryServiceHelper.queryOne("bcm_dimension",
                "id,membermodel,issysdimension", qFilters.toArray(new QFilter[0]));
        String memberModel="";
        if(null!=dimData){
            memberModel=dimData.getString("membermodel");
        }else {
            //查看维度类型是 扩展维度时
            dimData = QueryServiceHelper.queryOne("bcm_dimension_ext",
                    "id", qFilters.toArray(new QFilter[0]));
            if (null != dimData) {
                // Extended dimensions have no membermodel column here, so their members are always
                // described from the fixed bcm_structofextend entity.
                memberModel = "bcm_structofextend";
            }
        }
        // Neither table matched the model and number, so there is no entity to describe and the
        // caller gets an empty list.
        if (StringUtil.isEmptyString(memberModel)) {
            return new ArrayList<DimMetaField>();
        }
        IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(memberModel);

        // 系统维度设置显示字段时使用的是成员显示中心维的字段
        List<String> showField=getProperties(memberModel,"cm");

        List<DimMetaField> result = new ArrayList<>();
        // 数据获取
        for (IDataEntityProperty p : dataEntityType.getProperties()) {
            // One entry is produced per property of the member entity, visible or not, so the
            // client receives the full field list.
            DimMetaField field = new DimMetaField();
            // Falls back to the internal property name when the property has no display name.
            if(null == p.getDisplayName()) {
                field.setDisplayName(p.getName());
            } else {
                field.setDisplayName(p.getDisplayName().getLocaleValue());
            }
            // The show list names the parent by the path parent.name while the entity property is
            // just parent, so that pair is matched explicitly; fields outside the list keep
            // DimMetaField's default visibility and sequence.
            if(showField.contains(p.getName())||(showField.contains("parent.name")&&p.getName().equals("parent"))){
                field.setVisible(true);
                //设置一个顺序值，按照维度中心设置的顺序排序
                int index = showField.indexOf(p.getName());
                // Example: with showField [number, name, parent.name], number gets 0 and parent
                // gets 2, because parent itself is absent and the lookup falls back to
                // parent.name.
                if (index < 0) {
                    index = showField.indexOf("parent.name");
                }
                field.setSequ(index);
            }
            field.setName(p.getName());
            field.setEnableNull(p.isEnableNull());
            field.setReadonly(p.getReadOnly());
            // 记录一下当前字段的名称字段
            if (p instanceof BasedataProp) {
                // Reference fields carry the property of the referenced record that should be
                // shown instead of its id.
                field.setDisplayProp(((BasedataProp) p).getDisplayProp());
            }
            // 记录一下当前字段的下拉列表
            if (p instanceof ComboProp) {
                // 获取下拉列表
                List<ComboItem> items = new ArrayList<>();
                ((ComboProp) p).getComboItems().forEach(x -> {
                    ComboItem item = new ComboItem();
                    // Each combo option keeps its stored value and its text in the current locale.
                    item.setText(x.getName().getLocaleValue());
                    item.setValue(x.getValue());
                    items.add(item);
                });
                field.setComboItems(items);
            }

            result.add(field);
        }
        return result;
    }

    /**
     * 按层级懒加载基础维度的成员数据
     */
    public List<Map<String, Object>> getMemberDataByFieldLazy(){
        long modelId=LongUtil.toLong(param.get("modelId"));
        String dimensionNumber= param.get("dimensionNumber").toString();
        //需要查询的字段
        List<String> fields=new ArrayList<>();
        // queryFields, when given, must be a List of String property names; when absent or empty,
        // all properties of the member entity are queried below.
        if(param.containsKey("queryFields")) {
            fields.addAll((List<String>)param.get("queryFields"));
        }

        List<QFilter> qFiltersDim = new ArrayList<>(2);
        qFiltersDim.add(new QFilter("model_id", "=", modelId));
        qFiltersDim.add(new QFilter("number", "=",dimensionNumber));
        DynamicObject dimData = QueryServiceHelper.queryOne("bcm_dimension",
                "id,membermodel,issysdimension", qFiltersDim.toArray(new QFilter[0]));
        // DimensionId stays 0 when neither table matches, and the check below treats that as not
        // found.
        long DimensionId = 0L;
        String memberModel="";
        if(null!=dimData){
            DimensionId=dimData.getLong("id");
            memberModel=dimData.getString("membermodel");
        }else{
            //查看维度类型是 扩展维度时
            dimData=QueryServiceHelper.queryOne("bcm_dimension_ext",
                    "id", qFiltersDim.toArray(new QFilter[0]));
            if(null!=dimData) {
                DimensionId = dimData.getLong("id");
                memberModel="bcm_structofextend";
            }
        }
        if(0L==DimensionId){
            return new ArrayList<>();
        }

        List<QFilter> qFiltersMember= new ArrayList<>();
        qFiltersMember.add(new QFilter("model_id", "=", modelId));
        QFilter qcd=new QFilter("dimension", "=", DimensionId);
        qFiltersMember.add(qcd);
        // The scheme filter applies only to the entity dimension, and only when the caller passes
        // schemeId.
        if (param.containsKey("schemeId")&&dimensionNumber.equals(PresetConstant.ENTITY_DIM)) {  // 根据方案 过滤合并单位
            qFiltersMember.add(new QFilter("cslscheme.id", "=", LongUtil.toLong(param.get("schemeId"))));
        }
        // Members with status A are left out of every lazy load.
        qFiltersMember.add(new QFilter("status", "!=", "A"));
        if(param.containsKey("parentId")){
            long parentId=LongUtil.toLong(param.get("parentId"));
            String longNumber=param.get("longNumber").toString();
            // A parentId also requires longNumber and expandLevel, and expandLevel must be boxed
            // as an Integer for this cast to succeed.
            switch ((int)param.get("expandLevel")){

                //懒加载 扩展一层
                case 1:
                    // Lazy expansion returns only the direct children of the clicked node.
                    qFiltersMember.add(new QFilter("parent.id", "=", parentId));
                    break;

                //柔性展现 扩展所有子
                case 2:
                    // Prefix match on longNumber and its "!" separator returns every descendant
                    // of the parent and no sibling whose number only begins the same way; the
                    // inequality leaves out the parent row itself.
                    qFiltersMember.add(new QFilter("longNumber", "!=", longNumber));
                    qFiltersMember.add(new QFilter("longNumber", "like", longNumber+"!%"));
                    break;

                //柔性展现 扩展所有叶子
                case 3:
                    qFiltersMember.add(new QFilter("longNumber", "!=", longNumber));
                    // Example: for longNumber A!B the pattern A!B!% matches A!B!C and A!B!C!D, and
                    // of those only the rows flagged as leaves pass.
                    qFiltersMember.add(new QFilter("longNumber", "like", longNumber+"!%"));
                    qFiltersMember.add(new QFilter("isLeaf", "=", "1"));
                    break;

                // Any other expandLevel behaves like level 1.
                default:
                    qFiltersMember.add(new QFilter("parent.id", "=", parentId));
                break;
            }
        }else{
            // Without a parent, the first load returns only the top two levels of the tree.
            qFiltersMember.add(new QFilter("level", "in", Arrays.asList(1,2)));
        }
        // 如果没有传字段，则默认所有字段都查出来
        if(fields.isEmpty()){
            // memberModel is always set here, because a non-zero DimensionId is only assigned
            // together with it.
            IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(memberModel);
            dataEntityType.getProperties().forEach(x -> {
                fields.add(x.getName());
            });
        }
        // 数据获取
        DynamicObjectCollection memberData=QueryServiceHelper.query(this.getClass().getName(),memberModel,
                String.join(",", fields.stream().distinct().collect(Collectors.toList())),
                qFiltersMember .toArray(new QFilter[0]), "id desc");

        // The result keeps the query's descending id order.
        List<Map<String, Object>> result =new ArrayList<>(10);
        //获取每个集合内元素
        for (DynamicObject dyobj : memberData) {
            Map<String, Object> map= new HashMap<>();
            // 成员各字段内容添加
            for (String field : fields) {
                // Duplicate names in fields are dropped from the query but still looped here,
                // which only rewrites the same key with the same value.
                Object valueObj = dyobj.get(field);
                if (valueObj instanceof DynamicObject) {
                    IDataEntityType entityType = ((DynamicObject) dyobj.get(field)).getDataEntityType();
                    //如果是基础数据类型
                    if (entityType instanceof RefEntityType) {
                        // For base data, the map holds the referenced record's name in the current
                        // locale, falling back to its plain string value; with no name property it
                        // holds an empty string.
                        String nameProperty = ((RefEntityType) entityType).getNameProperty();
                        if (null == nameProperty || "".equals(nameProperty)) {
                            map.put(field, "");
                        } else{
                            String translater = ((DynamicObject) valueObj).getLocaleString(nameProperty).getLocaleValue();
                            if (StringUtils.isEmpty(translater)) {
                                translater = ((DynamicObject) valueObj).getString(nameProperty);
                            }
                            map.put(field, translater);
                        }
                    }
                    //如果是多语言类型
                    else if (valueObj instanceof OrmLocaleValue) {
                        // Multilingual text falls back to the zh_CN value when the current locale
                        // has none.
                        if (StringUtils.isEmpty(((OrmLocaleValue) valueObj).getLocaleValue())) {
                            map.put(field, ((OrmLocaleValue) valueObj).getLocaleValue_zh_CN());
                        } else {
                            map.put(field, ((OrmLocaleValue) valueObj).getLocaleValue());
                        }
                    } else{
                        map.put(field,"");
                    }
                // 其他
                } else {
                    // 多语言类型
                    if (valueObj instanceof OrmLocaleValue) {
                        // Same zh_CN fallback for multilingual values stored directly on the
                        // member.
                        if (StringUtils.isEmpty(((OrmLocaleValue) valueObj).getLocaleValue())) {
                            map.put(field, ((OrmLocaleValue) valueObj).getLocaleValue_zh_CN());
                        } else {
                            map.put(field, ((OrmLocaleValue) valueObj).getLocaleValue());
                        }
                    } else if (valueObj instanceof DynamicObjectCollection) {
                        //成员字段为集合类型的直接过
                        map.put(field, "");
                    } else {
                        // 如果有类型问题，可以再增加
                        map.put(field, dyobj.get(field));
                    }
                }
            }
            result.add(map);
        }
        return result;
    }

    /**
     * 刷新基础维度的成员数据
     */
    public List<Map<String, Object>> getMemberDataByField(){
        long modelId=LongUtil.toLong(param.get("modelId"));
        String dimensionNumber= param.get("dimensionNumber").toString();
        //需要查询的字段
        List<String> fields=new ArrayList<>();
        if(param.containsKey("queryFields")) {
            fields.addAll((List<String>)param.get("queryFields"));
        }
        List<QFilter> qFiltersDim = new ArrayList<>(2);
        qFiltersDim.add(new QFilter("model_id", "=", modelId));
        qFiltersDim.add(new QFilter("number", "=",dimensionNumber));

        DynamicObject dimData = QueryServiceHelper.queryOne("bcm_dimension",
                "id,membermodel,issysdimension", qFiltersDim.toArray(new QFilter[0]));
        // Unlike the lazy load, only the regular dimension table is consulted, so an extended
        // dimension yields an empty list here.
        if(null==dimData){
            return new ArrayList<>();
        }
        // No status, level or parent filter is added, so every member matching the model,
        // dimension and scheme is returned in one call.
        List<QFilter> qFiltersMember= new ArrayList<>();
        qFiltersMember.add(new QFilter("model_id", "=", modelId));

        // System dimensions skip the dimension_id filter, so their members are selected by model
        // and optional scheme alone.
        if(!dimData.getBoolean("issysdimension")) {
            qFiltersMember.add(new QFilter("dimension_id", "=", dimData.getLong("id")));
        }
        if (param.containsKey("schemeId")&&dimensionNumber.equals(PresetConstant.ENTITY_DIM)) {  // 根据方案 过滤合并单位
            qFiltersMember.add(new QFilter("cslscheme.id", "=", LongUtil.toLong(param.get("schemeId"))));
        }

        // 如果没有传字段，则默认所有字段都查出来
        if(fields.isEmpty()){
            // membermodel comes from the dimension row found above, which is known to be non-null
            // at this point.
            IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(dimData.getString("membermodel"));
            dataEntityType.getProperties().forEach(x -> {
                fields.add(x.getName());
            });
        }
        // 数据获取
        DynamicObject[] memberData=BusinessDataServiceHelper.load(dimData.getString("membermodel"),
                String.join(",", fields) ,
                qFiltersMember .toArray(new QFilter[0]), "id desc");
        // Values are converted by the same rules as the lazy load: reference names, multilingual
        // fallback to zh_CN, empty text for collections, raw values otherwise.
        List<Map<String, Object>> result =new ArrayList<>(10);
        //获取每个集合内元素
        for (DynamicObject dyobj : memberData) {
            Map<String, Object> map= new HashMap<>();
            // 成员各字段内容添加
            for (String field : fields) {
                Object valueObj = dyobj.get(field);
                if (valueObj instanceof DynamicObject) {
                    IDataEntityType entityType = ((DynamicObject) dyobj.get(field)).getDataEntityType();
                    //如果是基础数据类型
                    if (entityType instanceof RefEntityType) {
                        String nameProperty = ((RefEntityType) entityType).getNameProperty();
                        if (null == nameProperty || "".equals(nameProperty)) {
                            map.put(field, "");
                        } else{
                            String translater = ((DynamicObject) valueObj).getLocaleString(nameProperty).getLocaleValue();
                            if (StringUtils.isEmpty(translater)) {
                                translater = ((DynamicObject) valueObj).getString(nameProperty);
                            }
                            map.put(field, translater);
                        }
                    }
                    //如果是多语言类型
                    else if (valueObj instanceof OrmLocaleValue) {
                        if (StringUtils.isEmpty(((OrmLocaleValue) valueObj).getLocaleValue())) {
                            map.put(field, ((OrmLocaleValue) valueObj).getLocaleValue_zh_CN());
                        } else {
                            map.put(field, ((OrmLocaleValue) valueObj).getLocaleValue());
                        }
                    } else{
                        map.put(field,"");
                    }
                    // 其他
                } else {
                    // 多语言类型
                    if (valueObj instanceof OrmLocaleValue) {
                        if (StringUtils.isEmpty(((OrmLocaleValue) valueObj).getLocaleValue())) {
                            map.put(field, ((OrmLocaleValue) valueObj).getLocaleValue_zh_CN());
                        } else {
                            map.put(field, ((OrmLocaleValue) valueObj).getLocaleValue());
                        }
                    } else if (valueObj instanceof DynamicObjectCollection) {
                        //成员字段为集合类型的直接过
                        map.put(field, "");
                    } else {
                        // 如果有类型问题，可以再增加
                        map.put(field, dyobj.get(field));
                    }
                }
            }
            result.add(map);
        }
        return result;
    }

    /**
     * Builds the list of field names shown for a member entity under the given application sign;
     * getDimProperties uses list positions as display order, so the enum's fields come first in
     * their own order.
     */
    private List<String> getProperties(String memberentityid, String appId) {

        DimShowPropertyEnum showpro = DimShowPropertyEnum.getEnumBySign(memberentityid, appId);
        // Copied into an ArrayList because the list returned by Arrays.asList has a fixed size and
        // fields are appended below.
        List<String> properties = new ArrayList<>(Arrays.asList(showpro.getShowlist()));
        // Only the enum entry whose name matches the DataType dimension number, ignoring case,
        // also shows cycle.
        if(SysDimensionEnum.DataType.getNumber().equalsIgnoreCase(showpro.name().toLowerCase(Locale.ENGLISH))){
            properties.add("cycle");
        }
        // These audit and tree fields are appended for every entity, so they are marked visible
        // wherever the member entity defines them, after the enum's own fields.
        properties.add("memberid");
        properties.add("longnumber");
        properties.add("nodetype");
        properties.add("creator");
        properties.add("createtime");
        return properties;

    }
}
