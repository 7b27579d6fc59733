package kd.fi.bcm.formplugin.AppHome;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

/**
 * The note on an app's latest menu upgrade, shown once to each user on the home page.
 * Guessed storage (no file shows it): upgrades in bcm_menuupgrade (apptype, description, createtime);
 * the id of the upgrade last shown to a user is kept in the user's setting "bcm_menuupgrade_" + app type.
 */
public class BcmMenuUpgradeHelper {

    private static final String ENTITY = "bcm_menuupgrade";

    private BcmMenuUpgradeHelper() {
    }

    /** The description of the app's latest menu upgrade when the user has not been shown it yet (then marked shown), else "". */
    public static String getMenuUpgradeDescription(long userId, String appType) {
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "id,description",
                new QFilter[]{new QFilter("apptype", "=", appType)}, "createtime desc", 1);
        if (rows.isEmpty()) {
            return "";
        }
        String upgradeId = rows.get(0).getString("id");
        String key = ENTITY + "_" + appType;
        if (upgradeId.equals(UserConfigServiceHelper.getSetting(userId, key))) {
            return "";
        }
        UserConfigServiceHelper.setSetting(userId, key, upgradeId);
        return rows.get(0).getString("description");
    }
}
