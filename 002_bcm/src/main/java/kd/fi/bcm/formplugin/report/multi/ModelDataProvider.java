/*
 * Loads rows of "bcm_templateentity" and turns each into a TemplateModel through
 * loadDynaObj2Model, one by id or many by ids within a model. Nothing is cached, so every call
 * reads the templates afresh.
 */
package kd.fi.bcm.formplugin.report.multi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;

/** Loads templates as template models. */
public class ModelDataProvider {

    private static final String TEMPLATE_ENTITY = "bcm_templateentity";

    /**
     * Only static methods are offered, so no instances are made.
     */
    private ModelDataProvider() {
    }

    public static TemplateModel getTemplateModel(Object templateId) {
        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, TEMPLATE_ENTITY);
        TemplateModel model = new TemplateModel();
        model.loadDynaObj2Model(template);
        return model;
    }

    /** The templates of those ids of the model. */
    public static List<TemplateModel> batchGetTemplateModel(Collection<Long> templateIds, Object modelId) {
        // The model filter limits the result to that model's templates, so ids that are missing or
        // belong to another model give no entry and the list can be shorter than templateIds, in
        // the order the load returns.
        DynamicObject[] templates = BusinessDataServiceHelper.load(TEMPLATE_ENTITY, "*",
                new QFilter[]{new QFilter("id", "in", templateIds), new QFilter("model", "=", modelId)});
        List<TemplateModel> models = new ArrayList<>(templates.length);
        for (DynamicObject template : templates) {
            TemplateModel model = new TemplateModel();
            model.loadDynaObj2Model(template);
            models.add(model);
        }
        return models;
    }
}
