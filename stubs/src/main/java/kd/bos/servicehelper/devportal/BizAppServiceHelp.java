// Stand-in for the platform's business application helper: the apps are the store's bos_devportal_bizapp rows.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class BizAppServiceHelp {
    private BizAppServiceHelp() {
    }

    public static DynamicObjectCollection getAllBizApps() {
        return QueryServiceHelper.query("bos_devportal_bizapp", "id, number, name, parentid, masterid", new QFilter[0]);
    }
}
