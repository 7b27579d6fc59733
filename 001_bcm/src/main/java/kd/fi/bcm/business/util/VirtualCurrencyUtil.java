/*
 * Gives the EC and PC members behind an organization's virtual currency columns, and looks up an
 * organization's currency number within a model for a year and period. getVirtualCurr returns two
 * entries, using the organization itself when no parent currency applies.
 */
package kd.fi.bcm.business.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.OrgCurrencyServiceHelper;

public class VirtualCurrencyUtil {
    /**
     * 取虚拟列币种
     * @param orgid
     * @return
     */
    public static List<DynamicObject> getVirtualCurr(Object orgid){
        List<DynamicObject> virtualCurr = new ArrayList<>();
        if(orgid != null){
            // The id goes through toString, so any Number or numeric string is accepted; only the
            // parent and currency fields are loaded from cache.
            DynamicObject currency_EC = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(orgid.toString()), "bcm_entitymembertree", "parent,currency");
            DynamicObject currency_PC = null;
            // Children of the Entity member get no PC member, so the organization fills both
            // entries.
            if(!"Entity".equals(currency_EC.getString("parent.number"))){
                currency_PC = currency_EC.getDynamicObject("parent");
            }
            virtualCurr.add(currency_EC);
            virtualCurr.add(currency_PC == null ? currency_EC: currency_PC);
        }
        return virtualCurr;
    }

    public static String getECNumber(String modelNum, String orgNum, String yearNum, String periodNum) {
        QFilter numQf = new QFilter("number","=",modelNum);
        DynamicObject modelDyn = QueryServiceHelper.queryOne("bcm_model","id,number",new QFilter[]{numQf});
        DynamicObject org = OrgCurrencyServiceHelper.getOrgById(modelDyn.getLong("id"), orgNum, yearNum, periodNum);
        String result = null;
        // Returns null when no organization matches the given year and period.
        if(org!=null){
            result = org.getString("currency.number");
        }
        return result;
    }
}
