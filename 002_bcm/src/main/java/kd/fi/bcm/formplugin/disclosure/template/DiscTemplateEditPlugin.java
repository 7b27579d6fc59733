package kd.fi.bcm.formplugin.disclosure.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.formplugin.disclosure.report.DmSingleF7ServiceHelper;

/**
 * The disclosure template editor (fidm_template). A new template takes the model and the catalog its list hands it
 * ("modelId", "templateCatalogId"), before the base page looks for its model. Before a save it hands the save
 * operation (DiscTemplateSaveOp) through the thread cache the model's dimension numbers ("dimNumbers": the page's
 * fields named after them are not stored) and the page's default and parameter member rows ("defmembentry",
 * "parammembentry"); after a successful save it returns the template id to its opener and closes.
 */
public class DiscTemplateEditPlugin extends AbstractBaseDMFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        Object modelId = getView().getFormShowParameter().getCustomParam("modelId");
        if (modelId != null) {
            getModel().setValue("model", LongUtil.toLong(modelId));
        }
        Object catalogId = getView().getFormShowParameter().getCustomParam("templateCatalogId");
        if (catalogId != null) {
            getModel().setValue("templatecatalog", LongUtil.toLong(catalogId));
        }
        super.afterCreateNewData(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Save) {
            DynamicObject model = (DynamicObject) getModel().getValue("model");
            Set<String> dimNumbers = new HashSet<>();
            if (model != null) {
                String modelType = model.getString("modeltype");
                if ("1".equals(modelType) || "2".equals(modelType)) {
                    dimNumbers.addAll(DmSingleF7ServiceHelper.getDimSortKey(model.getLong("id"), modelType).values());
                }
            }
            ThreadCache.put("dimNumbers", dimNumbers);
            ThreadCache.put("defmembentry", rows("defmembentry"));
            ThreadCache.put("parammembentry", rows("parammembentry"));
        }
    }

    private List<DynamicObject> rows(String entry) {
        return new ArrayList<>(getModel().getEntryEntity(entry));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if (e.getSource() instanceof Save && e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
            getView().returnDataToParent(LongUtil.toLong(getModel().getDataEntity().getPkValue()));
            getView().close();
        }
    }
}
