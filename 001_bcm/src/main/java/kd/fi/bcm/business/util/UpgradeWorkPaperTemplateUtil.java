package kd.fi.bcm.business.util;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.FreeStyleTemplateFinalBuilder;

/**
 * Upgrades work-paper templates saved in the old form: the report layout (rptdata) is built again from
 * the designed sheet, as a save of the template does, and the template no longer counts as old.
 */
public class UpgradeWorkPaperTemplateUtil {

    /** Upgrades every old work-paper template of the model. */
    public static void upgradeWpTemplate(long modelId) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("templatetype", "in", TemplateTypeEnum.getWPTypes());
        for (DynamicObject dy : BusinessDataServiceHelper.load("bcm_templateentity", "id", filter.toArray())) {
            TemplateModel template = TemplateModel.genTemplateModelBy(BusinessDataServiceHelper.loadSingle(dy.getPkValue(), "bcm_templateentity"));
            if (template.isOldTemplate()) {
                upgradeWpTemplate(template);
            }
        }
    }

    /** Upgrades one template; false when it has no designed sheet to build the layout from. */
    public static boolean upgradeWpTemplate(TemplateModel template) {
        if (StringUtils.isEmpty(template.getData())) {
            return false;
        }
        SpreadManager spread = JsonSerializerUtil.toSpreadManager(template.getData());
        new FreeStyleTemplateFinalBuilder(spread, template).doBuildReport(true, false);
        template.setRptData(JsonSerializerUtil.toJson(spread));
        template.setRptSpreadJson(template.getSpreadJson());
        template.setIsOldTemplate(false);
        DynamicObject t = template.genDynamicObject();
        t.set("status", template.getStatus() == null ? '0' : template.getStatus().getStatuValue());
        try (TXHandle tx = TX.required("bcm_template_save")) {
            try {
                BusinessDataWriter.delete(t.getDataEntityType(), new Object[]{t.getPkValue()});
                BusinessDataWriter.save(t.getDataEntityType(), new Object[]{t});
            } catch (Throwable ex) {
                tx.markRollback();
                throw ex;
            }
        }
        TemplateServiceHelper.cacheTemplateWholeModel(template);
        return true;
    }
}
