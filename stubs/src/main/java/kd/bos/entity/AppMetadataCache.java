// Stand-in for the platform's AppMetadataCache: applications, read from the store's bos_devportal_bizapp rows; see HOST.md "Data".
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.Store;
import kd.bos.host.Values;

public final class AppMetadataCache {
    static final String APP_ENTITY = "bos_devportal_bizapp";

    private AppMetadataCache() {
    }

    /** The application with that number or id; null when the store holds none. */
    public static AppInfo getAppInfo(String appNumberOrId) {
        for (DynamicObject app : Store.all(APP_ENTITY)) {
            if (appNumberOrId != null && (appNumberOrId.equalsIgnoreCase(app.getString("number"))
                    || appNumberOrId.equals(Values.toStr(app.getPkValue())))) {
                AppInfo info = new AppInfo();
                info.setId(Values.toStr(app.getPkValue()));
                info.setNumber(app.getString("number"));
                info.setName(new LocaleString(app.getString("name")));
                info.setCloudId(app.getString("bizcloud.id"));
                info.setHomeNum(app.getString("homenum"));
                return info;
            }
        }
        return null;
    }
}
