package kd.fi.bcm.formplugin.workingpaper;

import kd.bos.util.StringUtils;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.UpgradeWorkPaperTemplateUtil;
import kd.fi.bcm.formplugin.template.util.TemplateScanMemberService;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/** Brings a work-paper template saved in the old form up to the current one. */
public class WorkPaperUpdataService {

    /**
     * Reads the members of the designed sheet into the template (with the old form's area offsets), then
     * rebuilds its report layout and stores it as a current template. False when it has no designed sheet.
     */
    public static boolean updateWorkPaperTemplate(TemplateModel template) {
        if (StringUtils.isEmpty(template.getData())) {
            return false;
        }
        SpreadManager spread = JsonSerializerUtil.toSpreadManager(template.getData());
        new TemplateScanMemberService(spread, template).scan();
        return UpgradeWorkPaperTemplateUtil.upgradeWpTemplate(template);
    }
}
