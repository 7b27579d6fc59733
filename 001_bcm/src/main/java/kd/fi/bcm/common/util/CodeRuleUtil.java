package kd.fi.bcm.common.util;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Numbers from the code rule of an entity, for an object whose property holds the given value. */
public class CodeRuleUtil {

    private static DynamicObject sample(String entityNumber, String property, String value) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entityNumber);
        if (property != null) {
            dy.set(property, value);
        }
        return dy;
    }

    public static String getCodeRuleNumber(String entityNumber, String property, String value) {
        ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
        return service.getNumber(entityNumber, sample(entityNumber, property, value), null);
    }

    /** Gives back a number that was drawn but not used. */
    public static boolean recycleCodeRuleNumber(String entityNumber, String property, String value, String number) {
        ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
        DynamicObject dy = sample(entityNumber, property, value);
        CodeRuleInfo rule = service.getCodeRule(entityNumber, dy, null);
        return service.recycleNumber(rule, dy, number);
    }
}
