package kd.fi.bcm.common.bizrule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.QFBuilder;

public class BizRuleServiceHelper {

    /**
     * The rules allotted (bcm_bizrulealloprocess) to the processes in the model, with further
     * conditions added by the caller when given.
     */
    public static Collection<DynamicObject> getBizRule(String modelNumber, Consumer<QFBuilder> condition, String[] processes) {
        QFBuilder qf = new QFBuilder("model", "=", MemberReader.findModelIdByNum(modelNumber));
        qf.add("member.number", "in", Arrays.asList(processes));
        if (condition != null) {
            condition.accept(qf);
        }
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load("bcm_bizrulealloprocess", "id,member,bizrule", qf.toArray())));
    }
}
