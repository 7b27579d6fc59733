/*
 * Replaces the distribution entity record of one template in a model with a single new record for
 * the given organization member and display text.
 */
package kd.fi.bcm.business.serviceHelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.RangeEnum;

public class DistrubutionRecordHelper {
    public static Object[] saveRecordForTemplateSetting(Long modelid ,  Long templateid, Long orgMemberid, String textname ) {
        QFilter  filter1 = new QFilter("model", "=", modelid);
        QFilter  filter2 = new QFilter("template", "=", templateid);
        QFilter []  qFilters = {filter1, filter2};
        // Existing rows for this model and template are deleted first, so each call leaves only
        // the row it saves.
        DeleteServiceHelper.delete("bcm_distributionentity",qFilters );
        DynamicObject dd = BusinessDataServiceHelper.newDynamicObject("bcm_distributionentity");
        dd.set("model", modelid);
        dd.set("template", templateid);
        dd.set("entity", orgMemberid);
        // The member range is always saved as RangeEnum.VALUE_10.
        dd.set("memrangdecombo", RangeEnum.VALUE_10.getValue());
        dd.set("textname",textname);
        // The method returns whatever SaveServiceHelper.save returns for the one new object.
        return SaveServiceHelper.save(new DynamicObject[] {dd});
    }
}
