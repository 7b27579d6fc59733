// Stand-in for the platform's code rule helper: the stand-in's code rule service.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.CodeRules;

public final class CodeRuleServiceHelper {
    private CodeRuleServiceHelper() {
    }

    public static String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        return CodeRules.INSTANCE.getNumber(entityNumber, dataEntity, orgId);
    }

    public static String[] getBatchNumber(String entityNumber, DynamicObject dataEntity, String orgId, int count) {
        return CodeRules.INSTANCE.getBatchNumber(entityNumber, dataEntity, orgId, count);
    }
}
