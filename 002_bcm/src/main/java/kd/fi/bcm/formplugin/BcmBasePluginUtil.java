/*
 * Static helpers shared by form plugins, none of which keeps state. propertyChanged clears a
 * period that no longer fits a newly chosen scenario or year on the plugin's own view and model.
 * checkPermission chooses the isolation dimension for a permission check. sugarF7Key builds a
 * lower-case key that includes the dimension number only for user-defined member trees.
 */
package kd.fi.bcm.formplugin;

import java.util.Locale;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.common.util.PeriodUtils;

/**
 * description: bcm base plugin util
 *
 * @Title {@link BcmBasePluginUtil}
 */
public class BcmBasePluginUtil {
    /**
     * Compared with appId in checkPermission to switch the isolation dimension from bcm_model to
     * fidm_model.
     */
    private static final String FIDM_APP_ID = "2IFNVZ0SS0W4";

    public static void propertyChanged(AbstractFormPlugin plugin, PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Acts only when the changed field now holds a record, so clearing scenario or year leaves
        // the period untouched.
        if ("scenario".equals(propertyName) && plugin.getView().getModel().getValue("scenario") instanceof DynamicObject){
            // 场景改变时，若期间有值则进行校验，若无效则清空。
            if (plugin.getView().getModel().getDataEntityType().getProperties().containsKey("period") && plugin.getView().getModel().getValue("period") instanceof DynamicObject){
                DynamicObject sceneObj = (DynamicObject)plugin.getView().getModel().getValue("scenario");
                DynamicObject periodObj = (DynamicObject)plugin.getView().getModel().getValue("period");
                if (null == periodObj || null == sceneObj) {return;}
                long sceneId = sceneObj.getLong("id");
                long periodId = periodObj.getLong("id");

                QFilter idFilter = new QFilter("id", QCP.equals, sceneId);
                QFilter filter = new QFilter("sceneperiod.fbasedataid", QCP.equals, periodId);

                // The period is kept only if the scenario's sceneperiod collection contains it.
                // Otherwise the period is set to null and the field is redrawn.
                if (!QueryServiceHelper.exists("bcm_scenemembertree", new QFilter[]{idFilter, filter})) {
                    plugin.getView().getModel().getDataEntity().set("period",null);
                    plugin.getView().updateView("period");
                }
            }

        }else if ("year".equals(propertyName) && plugin.getView().getModel().getValue("year") instanceof DynamicObject){
            // 年度改变时，若期间有值则进行校验，若无效则清空
            if (plugin.getView().getModel().getDataEntityType().getProperties().containsKey("period") && plugin.getView().getModel().getValue("period") instanceof DynamicObject){
                DynamicObject yearObj = (DynamicObject)plugin.getView().getModel().getValue("year");
                DynamicObject periodObj = (DynamicObject)plugin.getView().getModel().getValue("period");
                if (null == yearObj || null == periodObj) {return;}
                String periodNum = periodObj.getString("number");
                // 是否期间、日期区间
                if (!periodNum.startsWith("M_M")
                    || PeriodUtils.isStandardMonthPeriod(periodNum)){
                    return;
                }
                long periodId = periodObj.getLong("id");
                String yearNum = yearObj.getString("number");

                // The pattern matches useyear text containing the year number, for example year
                // FY1 gives %FY1%. If no period with this id passes the filters, the period is
                // cleared.
                QFilter filter = new QFilter("useyear", QCP.like, "%"+yearNum+"%");
                filter.and(new QFilter("isadjust", QCP.equals, "1"));
                filter.or(new QFilter("isadjust", QCP.not_equals, "1"));
                QFilter idFilter = new QFilter("id", QCP.equals, periodId);
                if (!QueryServiceHelper.exists("bcm_periodmembertree", new QFilter[]{filter,idFilter})) {
                    plugin.getView().getModel().getDataEntity().set("period",null);
                    plugin.getView().updateView("period");
                }
            }
        }
    }

    /**
     * 按维度对象 ID 校验权限
     * @Param [userId, dimObjId, appId, entityNum, permItemId]
     * @Return int
     */
    public static int checkPermission(long userId, long dimObjId, String appId, String entityNum, String permItemId) {
        String isGalaxySystem = System.getProperty("isGalaxySystem");
        int permResult;
        // When the system property isGalaxySystem is true, ignoring case, the check runs on
        // bos_org with object id 0 and dimObjId is not used.
        if (isGalaxySystem != null && isGalaxySystem.equalsIgnoreCase("true")) {
            // 苍穹环境下以bos_org作为隔离维度进行校验
            permResult = PermissionServiceHelper.checkPermission(userId, "bos_org", 0L, appId, entityNum, permItemId);
        }else {
            String permIsoDimType = "bcm_model";
            if (Objects.equals(FIDM_APP_ID,appId)) {
                permIsoDimType = "fidm_model";
            }
            // The int result of PermissionServiceHelper is returned unchanged.
            permResult = PermissionServiceHelper.checkPermission(userId, permIsoDimType, dimObjId, appId, entityNum, permItemId);
        }
        return permResult;
    }

    public static String sugarF7Key(String memberEntityNumber, String dimNumber) {
        // For example, bcm_userdefinedmembertree with dimension UD1 gives
        // bcm_userdefinedmembertree_ud1, while bcm_entitymembertree stays bcm_entitymembertree.
        // Locale.ENGLISH keeps the lowercasing independent of the default locale.
        return (isUserDefineDimension(memberEntityNumber) ?
                memberEntityNumber + "_" + dimNumber : memberEntityNumber)
                .toLowerCase(Locale.ENGLISH);
    }

    /**
     * 是否自定义维度
     */
    public static boolean isUserDefineDimension(String memberEntityNumber) {
        // A prefix match, so any entity number beginning with bcm_userdefinedmembertree counts. A
        // null argument throws NullPointerException.
        return memberEntityNumber.startsWith("bcm_userdefinedmembertree");
    }
}
