/*
 * Static helpers for adjustment entries: they copy a DynamicObject, check that adjustment rows
 * balance debit against credit, and fill the olaporg field of an adjustment record. The balance
 * check has two steps. checkAdjustDataBalance first groups the default-currency row of each table
 * cell by group number or by entity id. checkAllGroupBalance then sums each group's debit and
 * credit and compares the gap with the model's configured threshold. No state is kept between
 * calls.
 */
package kd.fi.bcm.business.adjust.util;

import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustDataCheckBM;
import kd.fi.bcm.business.adjust.model.IAdjustDataModel;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.DynUtils;

/**
 * @Description: 抵销辅助类
 */
public class AdjustOperationHelper {

    /**
     * 浅拷贝传入Dynamic对象里数据，获取新的Dynamic对象
     *
     * @param entry
     * @return
     */
    public static DynamicObject copyDynamicObject(DynamicObject entry, boolean isOrmCopy) {
        // With isOrmCopy the ORM clone is used. Otherwise a new object of the same entity name is
        // created and each field of the type is set from the source's value under the same key.
        if(isOrmCopy){
            return (DynamicObject) OrmUtils.clone(entry,entry.getDataEntityType(),true,true);
        }
        DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(entry.getDynamicObjectType().getName());
        // This cast needs a basedata entity type; any other dynamic type throws ClassCastException
        // here.
        BasedataEntityType entType = (BasedataEntityType)entry.getDynamicObjectType();
        Iterator iterator = entType.getFields().keySet().iterator();
        while (iterator.hasNext()) {
            String field = (String)iterator.next();
            copy.set(field, entry.get(field));
        }
        return copy;
    }

    /**
     * 调用内存合计金额模型校验所有分录借贷是否相等
     * @param model,balanceType
     * @param adjustDatas
     * @return 是否借贷平衡
     */
    public static boolean checkAdjustDataBalance(long model,String balanceType,Table<String, String, List<IAdjustDataModel>> adjustDatas, long cvtbeforecurrency, boolean isMultipleCurrency){
        boolean isSuccess = true;
        // A null table, or balance type "2", skips the check and reports the data as balanced.
        if (Objects.isNull(adjustDatas) || "2".equals(balanceType)) {
            return isSuccess;
        }
        Map<String,List<IAdjustDataModel>> balanceGroup = balanceGroupBy(balanceType,adjustDatas);
        isSuccess = checkAllGroupBalance(model,balanceGroup, cvtbeforecurrency, isMultipleCurrency);
        return isSuccess;
    }

    /**
     * 抵销数据按组号或主体合并
     * @param balanceType
     * @param adjustDatas
     * @return
     */
    private static Map<String,List<IAdjustDataModel>> balanceGroupBy(String balanceType,Table<String, String, List<IAdjustDataModel>> adjustDatas) {
        Map<String,List<IAdjustDataModel>> group = new HashMap<>(16);
        for (Table.Cell<String, String,  List<IAdjustDataModel>> cell : adjustDatas.cellSet()) {
            // 取默认币种分录行的相关字段
            AdjustDataCheckBM defaultDataCheckBM = (AdjustDataCheckBM) cell.getValue().stream().filter(p -> p.isdefaultcurrency()).findFirst().get();
            String key;
            // Type "1" groups by group number, with empty numbers sharing "noGroupNum". Any other
            // type groups by entity id, with null or 0 sharing "noOrgNum". For example, two cells
            // with group "G1" land in one list.
            if ("1".equals(balanceType)) {
                key = defaultDataCheckBM.getGroumnum();
                if (StringUtils.isEmpty(key)) {
                    key = "noGroupNum";
                }
            } else {
                if (defaultDataCheckBM.getSpreadMembEntry().get("entity") == null || (Long)defaultDataCheckBM.getSpreadMembEntry().get("entity") == 0L) {
                    key = "noOrgNum";
                } else {
                    key = Long.toString((Long)defaultDataCheckBM.getSpreadMembEntry().get("entity"));
                }
            }
            setGroupMap(key,defaultDataCheckBM,group);
        }
        return group;
    }

    /**
     * Appends the row to the list under the key, creating the list the first time the key appears.
     */
    private static void setGroupMap(String groumnum,AdjustDataCheckBM defaultDataCheckBM,Map<String,List<IAdjustDataModel>> group) {
        if(group.get(groumnum) == null){
            group.put(groumnum,new ArrayList<>(10));
        }
        group.get(groumnum).add(defaultDataCheckBM);
    }

    private static boolean checkAllGroupBalance(long model,Map<String,List<IAdjustDataModel>> balanceGroup, long cvtbeforecurrency, boolean isMultipleCurrency) {
        // 不开启多币种 && 不转为单一币种
        boolean isSingleCurrency = !isMultipleCurrency && cvtbeforecurrency == 0L;
        BigDecimal configBalance = ConfigServiceHelper.getAdjustBalance(model);
        for (List<IAdjustDataModel> groupnum : balanceGroup.values()) {
            BigDecimal debtor = BigDecimal.ZERO;
            BigDecimal lender = BigDecimal.ZERO;
            for (IAdjustDataModel iAdjustDataModel : groupnum) {

                // 判断是否是计算行
                if (!isCalcCurrentRow(iAdjustDataModel, isMultipleCurrency)) {
                    continue;
                }

                // Plain debit and credit are used only when multiple currency is off and there is
                // no convert-before currency; otherwise the convert-before amounts are summed.
                BigDecimal debit = isSingleCurrency ? iAdjustDataModel.getDebit() : iAdjustDataModel.getCvtbeforedebit();
                BigDecimal credit = isSingleCurrency ? iAdjustDataModel.getCredit() : iAdjustDataModel.getCvtbeforecredit();
                // A row adds to one side only. When its debit is non-zero, its credit is ignored
                // even if that is also non-zero.
                if (!isBigDecimalEmpty(debit)) {
                    // 根据传入币种处理借方、贷方的合计
                    debtor = debtor.add(debit);
                } else if (!isBigDecimalEmpty(credit)) {
                    // 根据传入币种处理借方、贷方的合计
                    lender = lender.add(credit);
                }
            }
            // 对比每组里的借方贷方合计是否超出配置的平衡阀值
            if (debtor.subtract(lender).abs().compareTo(configBalance) > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断BigDecimal是否为空值
     * @param col 对应的列
     * @return 是/否的结果
     */
    public static boolean isBigDecimalEmpty(BigDecimal col) {
        // compareTo ignores scale, so 0.00 counts as empty just like null and 0.
        return col == null || BigDecimal.ZERO.compareTo(col) == 0;
    }

    /**
     * 判断是否是用于借贷平衡计算的行 <br>
     * 如果开启多币种则认为entryrowtype为空的行才为借贷平衡计算的行
     * @param iAdjustDataModel 行
     * @return 是/否的结果
     */
    public static boolean isCalcCurrentRow(IAdjustDataModel iAdjustDataModel, boolean isMultipleCurrency) {
        // When multiple currency is off, every row counts.
        return !isMultipleCurrency || kd.bos.dataentity.utils.StringUtils.isBlank(iAdjustDataModel.getEntryrowtype());
    }

    /**
     * 补充合并组织字段值，如果合并组织是上级，需要取其下直接的子级组织编码
     *
     * @param modelnum
     * @param process
     * @param adjustData
     */
    public static void fillAdjustDataOfOlapOrg(String modelnum, String process, DynamicObject adjustData) {

        Long entityId = DynUtils.getBaseId(adjustData, "entity");
        // With no entity (id 0), olaporg is left unchanged.
        if (entityId == 0L) {
            return;
        }
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelnum, entityId);
        String olapOrg = orgNode.getNumber();
        // For a related process, the entity number is replaced by what getParentDirectChild
        // returns for the merge member's number and the entity's long number.
        if (OrgRelaProcessMembPool.isRelaProcess(process)) {

            IDNumberTreeNode mergeNode = MemberReader.findEntityMemberById(modelnum, DynUtils.getBaseId(adjustData, "merge"));

            olapOrg = AdjustCheckServiceHelper.getParentDirectChild(mergeNode.getNumber(), orgNode.getLongNumber());
        }

        adjustData.set("olaporg", olapOrg);
    }
}
