// Stand-in for the platform's code rule service: gives out, reads and takes back entity numbers.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {
    CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataEntity, String orgId);

    String getNumber(String entityNumber, DynamicObject dataEntity, String orgId);

    String[] getBatchNumber(String entityNumber, DynamicObject dataEntity, String orgId, int count);

    String readNumber(String entityNumber, DynamicObject dataEntity, String orgId);

    boolean recycleNumber(CodeRuleInfo codeRule, DynamicObject dataEntity, String number);

    void recycleBatchNumber(String entityNumber, DynamicObject[] dataEntities, String orgId, String[] numbers);
}
