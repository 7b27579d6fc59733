/*
 * Tells whether a model has been upgraded by checking whether its currency member tree holds a
 * member numbered with the DC currency code, and lists every model id that has one. isInWhiteList
 * decides whether a form may open, checking only forms whose ids start with "bcm" against a fixed
 * list.
 */
package kd.fi.bcm.business.util;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.util.QFBuilder;

public class UpgradeStatusUtil {

    /**
     * Form ids starting with "bcm" that isInWhiteList accepts; ids with any other prefix do not
     * need to be listed.
     */
    public static List<String> WHITE_LIST = Lists.newArrayList("bcm_apphome",
                                                                "bcm_upgrademanage",
                                                                 "bcm_card_myvalue",
                                                                 "bcm_upgradelog",
                                                                 "bcm_singlemember_rate",
                                                                 "bcm_datasourceedit",
                                                                 "bcm_modelperm",
                                                                 "bcm_modelolap_recordpage",
                                                                 "bcm_modelcopyandtransfer",
                                                                 "bcm_model_upload",
                                                                 "bcm_query_mainpage", "bcm_query_result");

    /**
     * 是否升级
     *
     * @param modelId
     * @return
     */
    public static Boolean isModelUpgraded(long modelId) {
        // Filters on both the model and the DC number, so one matching member anywhere in that
        // model's currency tree is enough.
        QFBuilder qb = new QFBuilder("model", "=", modelId);
        qb.add("number", "=", CurrencyEnum.DC.getNumber());
        return QueryServiceHelper.exists("bcm_currencymembertree", qb.toArray());
    }

    public static Set<Object> getUpgradesModelIds() {
        QFBuilder qb = new QFBuilder("number", "=", CurrencyEnum.DC.getNumber());
        // Every currency member numbered DC across all models is read, and its distinct model
        // values are collected.
        DynamicObjectCollection records = QueryServiceHelper.query("bcm_currencymembertree", "id,number,model", qb.toArray());
        return DynamicObjectCollectionUtil.getFieldSet(records, "model");
    }

    public static boolean isInWhiteList(FormShowParameter fs) {
        String formId = fs.getFormId();
        // A generic list form shows some bill, so the bill's form id is checked, taken from
        // ListShowParameter or else from the "billFormId" custom parameter.
        if ("bos_list".equals(formId)) {
            if (fs instanceof ListShowParameter) {
                formId = ((ListShowParameter) fs).getBillFormId();
            } else {
                formId = ((String) fs.getCustomParam("billFormId"));
            }
        }
        // A null, empty or non-"bcm" form id is allowed without consulting the list.
        if (StringUtils.isNotEmpty(formId) && formId.startsWith("bcm")) {
            return WHITE_LIST.contains(formId);
        }

        return true;
    }

}
