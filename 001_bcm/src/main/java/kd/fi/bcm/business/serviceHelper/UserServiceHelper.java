/*
 * Looks up a user's name in bos_user through the cached single-record load, converting the given
 * id to a long first.
 */
package kd.fi.bcm.business.serviceHelper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;

public class UserServiceHelper {

    public static String getUsernameByUserid(Object userid){
        QFilter filter = new QFilter("id", "=", ConvertUtil.convertObjToLong(userid));
        return BusinessDataServiceHelper.loadSingleFromCache("bos_user", "name", new QFilter[]{filter}).getString("name");
    }

}
