package kd.fi.bcm.business.serviceHelper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Business rule catalogs (bcm_bizrulescatalog) and the model's overall rule switch (bcm_bizruleglobalenable).
 */
public class BizRuleCatalogServiceHelper {

    /** A new catalog for a scenario of the model (not yet saved). */
    public static DynamicObject getNewBizRuleSCatalog(String number, String name, long modelId, long sceneId) {
        DynamicObject catalog = BusinessDataServiceHelper.newDynamicObject("bcm_bizrulescatalog");
        catalog.set("number", number);
        catalog.set("name", name);
        catalog.set("model", modelId);
        catalog.set("scene", sceneId);
        catalog.set("createtime", new Date());
        return catalog;
    }

    /** Gives the model its first switch record (version 1, rules enabled) when it has none. */
    public static void preBizRuleGlobalEnable(long modelId) {
        if (QueryServiceHelper.exists("bcm_bizruleglobalenable", new QFilter("model", "=", modelId).toArray())) {
            return;
        }
        DynamicObject rec = BusinessDataServiceHelper.newDynamicObject("bcm_bizruleglobalenable");
        rec.set("model", modelId);
        rec.set("version", 1);
        rec.set("globalenable", true);
        SaveServiceHelper.save(new DynamicObject[]{rec});
    }
}
