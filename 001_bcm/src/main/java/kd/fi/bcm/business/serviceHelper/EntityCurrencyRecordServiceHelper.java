/*
 * Back-fills currency history for entity tree members that have no currency change record yet.
 * Each one gets a single first record, dated from its first name-change effective date and holding
 * its current currency. Members are loaded and saved one id prefix at a time.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

public class EntityCurrencyRecordServiceHelper {
    public static void addCurencyRecordToHisEntity() {
        String userId = RequestContext.get().getUserId();
        Date nowDate = TimeServiceHelper.now();

        QFBuilder qf = new QFBuilder();
        // Only members with no currency-change rows are loaded, together with the name-change row
        // whose seq is 1.
        QFilter qFilter = new QFilter("currencychangerds.id", QCP.is_null, null);
        QFilter sqlFilter = new QFilter("namechangerds.seq", QCP.equals, 1);
        // Ids are split by their first two digits, 10 through 99, so each load and save handles
        // one slice. An id whose text starts with anything else, such as a single-digit id, falls
        // in no slice.
        for(int i = 10;i<=99;i++) {
            qf.clear();
            qf.add(qFilter);
            qf.add(sqlFilter);
            qf.add("id", QCP.like, i + "%");

            //查询出每个组织的币别历史，如果没有则添加
            DynamicObject[] orgs = BusinessDataServiceHelper.load("bcm_entitymembertree",
                    "id,namechangerds.nameeffdate,currency,currencychangerds.seq," +
                            "currencychangerds.id, currencychangerds.currencyeffdate," +
                            "currencychangerds.currencymodifier,currencychangerds.currencymodifytime,currencychangerds.currencyrds", qf.toArray());
            for (DynamicObject org:orgs){
                DynamicObjectCollection currencychangerds = (DynamicObjectCollection)org.get("currencychangerds");
                DynamicObjectCollection namechangerds = (DynamicObjectCollection)org.get("namechangerds");
                if(currencychangerds.isEmpty()){
                    DynamicObject currencychange = new DynamicObject(currencychangerds.getDynamicObjectType());
                    // The new record takes its effective date from the first name-change row and
                    // is numbered seq 1.
                    currencychange.set("currencyeffdate",namechangerds.get(0).get("nameeffdate"));
                    currencychange.set("currencymodifier",userId);
                    currencychange.set("currencymodifytime",nowDate);
                    currencychange.set("currencyrds",org.get("currency"));
                    currencychange.set("seq",1);
                    currencychangerds.add(currencychange);
                }
            }

            // Saving each slice before the next load keeps only one slice of members in memory at
            // a time.
            SaveServiceHelper.save(orgs);
        }
    }
}
