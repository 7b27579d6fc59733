/*
 * Checks each disclosure template being saved. A blank number gets an error and skips the lookup.
 * Otherwise fidm_template is queried for another record of the same model with that number, and a
 * match gets a formatted error naming the number.
 */
package kd.fi.bcm.formplugin.disclosure.template;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** A disclosure template to save needs a number that no other template of its model has. */
public class DiscTemplateSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (DynamicObject template : getDataEntities()) {
            String number = template.getString("number");
            if (StringUtils.isBlank(number)) {
                addErrorMessage(template, ResManager.loadKDString("请填写编码。", "DiscTemplateSaveValidator_0", "fi-bcm-formplugin", new Object[0]));
                continue;
            }
            QFilter filter = new QFilter("number", "=", number);
            filter.and(new QFilter("model", "=", template.getLong("model.id")));
            // Leaving out the template's own id keeps an already stored template that is saved
            // again with an unchanged number from matching itself as a duplicate.
            filter.and(new QFilter("id", "!=", template.getLong("id")));
            if (QueryServiceHelper.exists("fidm_template", filter.toArray())) {
                addErrorMessage(template, String.format(ResManager.loadKDString("编码%s已存在。", "DiscTemplateSaveValidator_1", "fi-bcm-formplugin", new Object[0]), number));
            }
        }
    }
}
