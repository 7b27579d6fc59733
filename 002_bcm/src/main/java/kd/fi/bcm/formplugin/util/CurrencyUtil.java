/*
 * Currency helpers for an organization member. getDimensionInAllDomain finds a dimension by number
 * in a list. getECCurrencyByOrgId returns the member's own currency. getPCCurrencyByOrgId returns
 * its parent's currency, unless the parent is missing or is the "Entity" root. getTransCurrency
 * maps a rule currency code to one of the two lookups; for "DC" it first resolves the process's
 * currency tag through ProcessUtils.
 */
package kd.fi.bcm.formplugin.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.util.ProcessUtils;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.spread.model.IDimension;

/**
 * 币种帮助类
 *
 */
public class CurrencyUtil {
    /**
     * 从统一维度中获取指定类型的维度
     *
     * @param dimType 展示的维度类型
     * @param list    统一维度集合
     * @return 维度
     */
    public static IDimension getDimensionInAllDomain(DimTypesEnum dimType, List<IDimension> list) {
        for (IDimension dimension : list) {
            // The first dimension whose number equals dimType's number wins; with no match the
            // loop ends and null is returned.
            if (dimType.getNumber().equals(dimension.getNumber())) {
                return dimension;
            }
        }
        return null;
    }

    /**
     * 获取主体的本位币
     * @param orgId 主体id
     * @param modelId
     * @return
     */
    public static DynamicObject getECCurrencyByOrgId(long orgId, long modelId){
        DynamicObject result = null;
        QFilter numberFilter = new QFilter("model","=",modelId);
        numberFilter.and("id","=",orgId);
        DynamicObject[] col = BusinessDataServiceHelper.load("bcm_entitymembertree"
                , "id,number,currency",
                new QFilter[]{numberFilter});
        // Only the first loaded row is used; with no row for this model and id, the result stays
        // null.
        if(col.length >0){
            result = (DynamicObject) col[0].get("currency");
        }
        return result;
    }

    /**
     * 获取主体父级的币种，父级为空或为根节点时取主体自身的币种
     * @param orgId
     * @param modelId
     * @return
     */
    public static DynamicObject getPCCurrencyByOrgId(long orgId, long modelId){
        DynamicObject result = null;
        QFilter numberFilter = new QFilter("model","=",modelId);
        numberFilter.and("id","=",orgId);
        DynamicObject[] col = BusinessDataServiceHelper.load("bcm_entitymembertree"
                , "id,number,parent,currency",
                new QFilter[]{numberFilter});
        if(col.length >0){
            //获取主体的父
            DynamicObject currency_PC = col[0].getDynamicObject("parent");
            // A parent numbered "Entity" counts as the root. For example, an org directly under
            // Entity gets its own currency, while an org under a regional parent gets that
            // parent's currency.
            if(currency_PC != null && !"Entity".equals(currency_PC.getString("number"))){
                result = currency_PC.getDynamicObject("currency");
            }else{
                result = col[0].getDynamicObject("currency");
            }
        }
        return result;
    }

    /**
     *  获取折算后的币种
     * @param currencyNumber 规则指定的币种
     * @param processNumber 当前的接入过程编码
     * @param orgId 主体维度id
     * @param modelId 模型Id
     * @return

     */
    public static DynamicObject getTransCurrency(String currencyNumber,String processNumber,long orgId,long modelId){
        DynamicObject result = null;
        // "DC" is resolved through the process's currency tag: tag "EC" gives the own currency,
        // "PC" gives the parent's, and any other tag leaves null.
        if("DC".equals(currencyNumber)){
            String tag = ProcessUtils.getCurrenyTag(processNumber);
            if("EC".equals(tag)){
                result = getECCurrencyByOrgId(orgId, modelId);
            }else if("PC".equals(tag)){
                result = getPCCurrencyByOrgId(orgId, modelId);
            }
        }else if("EC".equals(currencyNumber)){
            result = getECCurrencyByOrgId(orgId, modelId);
        }else if("PC".equals(currencyNumber)){
            result = getPCCurrencyByOrgId(orgId, modelId);
        }

        // A currency code other than DC, EC or PC returns null.
        return result;
    }

}
