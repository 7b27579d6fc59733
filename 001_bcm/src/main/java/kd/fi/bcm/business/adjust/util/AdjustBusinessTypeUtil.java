package kd.fi.bcm.business.adjust.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.enums.BusinessTypeEnum;

/**
 * Business types of adjustments: the type an adjustment of a process gets, and the names shown
 * for the types of a model.
 */
public class AdjustBusinessTypeUtil {

    private AdjustBusinessTypeUtil() {
    }

    /**
     * The business type (its name, as entries store it) for a process number (the first one of a ";"-joined list); empty
     * when no business type belongs to the process.
     */
    public static String getBusinessTypeByProcess(String process) {
        if (process == null || process.isEmpty()) {
            return "";
        }
        String first = process.split(";")[0];
        for (BusinessTypeEnum type : BusinessTypeEnum.values()) {
            if (first.equals(type.getProcessNumber())) {
                return type.getName();
            }
        }
        return "";
    }

    /**
     * Business type name to display name: from the model's business type configuration (CM005)
     * when there is one, else from the business types themselves.
     */
    public static Map<String, String> getBizType(long modelId) {
        Map<String, String> bizTypes = new LinkedHashMap<>(16);
        DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache("bcm_adjustbiztypeconfig",
                new QFilter("model", "=", modelId).and("number", "=", "CM005").toArray());
        if (config != null) {
            for (DynamicObject entry : config.getDynamicObjectCollection("entryentity")) {
                BusinessTypeEnum type = BusinessTypeEnum.searchByName(entry.getString("businesstypevalue"));
                if (type != null) {
                    bizTypes.put(type.getName(), entry.getString("showname"));
                }
            }
            return bizTypes;
        }
        for (BusinessTypeEnum type : BusinessTypeEnum.values()) {
            bizTypes.put(type.getName(), type.getText());
        }
        return bizTypes;
    }
}
