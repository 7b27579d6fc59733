/*
 * Export component for report templates, grouping templates with catalogs, reports, page
 * selections, custom report data settings and paper templates.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.output;

import java.util.Arrays;
import java.util.List;

import kd.fi.bcm.formplugin.model.transfer.core.AbstractModelOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * 报表模板导出组件
 */
@TransferComponent(entityNumber = "bcm_templateentity")
public class TemplateOutComponent extends AbstractModelOutComponent {

    public TemplateOutComponent(TransferContext context) {
        super(context);
    }

    /**
     * Six entity numbers in a fixed-size list; adding or removing one throws.
     */
    @Override
    public List<String> listRelativeMainEntityNames() {
        return Arrays.asList("bcm_templateentity", "bcm_templatecatalog", "bcm_reportentity", "bcm_pageselect", "bcm_reportdata_custseting", "bcm_papertemplate");
    }
}
