package kd.fi.bcm.common.auditlog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Which clicks the operation log records: a form belongs to a transaction category, and a model's
 * log setting (bcm_logsetting) switches each category on or off.
 */
public class OpLogHelper {
    /** The cache of the models' log settings; the setting form drops it on save. */
    public static final String CACHE_KEY = "bcm_logsetting-OpLogHelper";
    /** Category (index + 1) -> the number of its switch in the log setting. */
    private static final List<String> CATEGORY_NUMBERS = Arrays.asList(
            "dimensioncreate", "merge", "reportedit", "adjustentry", "collect", "executerule");
    /** Category -> prefixes of the form ids in it. */
    private static final String[][] CATEGORY_FORMS = {
        {"bcm_dimension", "bcm_member", "bcm_entitymember", "bcm_accountmember", "bcm_dim"},
        {"bcm_merge", "bcm_mc"},
        {"bcm_report", "bcm_mytemplate", "bcm_rpt_"},
        {"bcm_rptadjust", "bcm_adjust", "bcm_elim"},
        {"bcm_intergration", "bcm_integration", "bcm_datacollect", "bcm_isscheme"},
        {"bcm_bizrule", "bcm_rule"}};

    /** The category of the form's item (1 to 6), 0 when the form belongs to none. */
    public static int getOpCategory(String sourceKey, String subSourceKey) {
        String form = sourceKey == null ? "" : sourceKey.toLowerCase();
        for (int i = 0; i < CATEGORY_FORMS.length; i++) {
            for (String prefix : CATEGORY_FORMS[i]) {
                if (form.startsWith(prefix)) {
                    return i + 1;
                }
            }
        }
        return 0;
    }

    /** Whether the model logs the category of this form's item. */
    public static boolean checkModelEnable(String modelNumber, String sourceKey, String subSourceKey) {
        int category = getOpCategory(sourceKey, subSourceKey);
        if (category == 0 || modelNumber == null) {
            return false;
        }
        Map<String, Boolean> switches = settings().get(modelNumber);
        return switches != null && Boolean.TRUE.equals(switches.get(CATEGORY_NUMBERS.get(category - 1)));
    }

    /** Model number -> switch number -> on. */
    private static Map<String, Map<String, Boolean>> settings() {
        return GlobalCacheServiceHelper.getCommonCache().getOrLoad(CACHE_KEY, () -> {
            Map<String, Map<String, Boolean>> all = new HashMap<>();
            DynamicObject[] rows = BusinessDataServiceHelper.load("bcm_logsetting",
                    "model,transactionlogsetting.number,transactionlogsetting.isenable", new QFilter[0]);
            for (DynamicObject row : rows) {
                Object model = row.get("model");
                String modelNumber = model instanceof DynamicObject ? ((DynamicObject) model).getString("number")
                        : MemberReader.findModelNumberById(model);
                Map<String, Boolean> switches = new HashMap<>();
                row.getDynamicObjectCollection("transactionlogsetting")
                        .forEach(e -> switches.put(e.getString("number"), e.getBoolean("isenable")));
                all.put(modelNumber, switches);
            }
            return all;
        });
    }
}
