/*
 * Loads a model's check display settings with their type and selected dimensions, either the
 * single record for one type or all records.
 */
package kd.fi.bcm.business.util.chkcheck;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CHKDimDisplayUtil {

    public static DynamicObject getCHKDisplaySettingDy(long modelId,int type) {

        QFilter qFilter1 = new QFilter("model", "=",modelId);
        qFilter1.and(new QFilter("type","=",type));
        // Both the model and type filters must match, and only one record is loaded.
        DynamicObject displayDy = BusinessDataServiceHelper.loadSingle("bcm_chkdisplaysetting",
                "type,selectdims",
                new QFilter[]{qFilter1});
        return displayDy;
    }
    public static DynamicObject[] getCHKDisplaySettingDy(long modelId) {

        QFilter qFilter1 = new QFilter("model", "=", modelId);
        // No type filter here, so the settings of every type for the model come back as an array.
        DynamicObject[] displayDys = BusinessDataServiceHelper.load("bcm_chkdisplaysetting",
                "type,selectdims",
                new QFilter[]{qFilter1});
        return displayDys;
    }
}
