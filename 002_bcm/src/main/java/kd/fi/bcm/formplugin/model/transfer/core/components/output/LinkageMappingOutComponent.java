/*
 * Export component for linkage mappings; its only job is to name the main entities gathered under
 * it, here just the annotated entity.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.output;

import java.util.Collections;
import java.util.List;

import kd.fi.bcm.formplugin.model.transfer.core.AbstractModelOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * 联动映射导出组件
 */
@TransferComponent(entityNumber = "bcm_linkagemapping")
public class LinkageMappingOutComponent extends AbstractModelOutComponent {

    public LinkageMappingOutComponent(TransferContext context) {
        super(context);
    }

    /**
     * Returns an immutable single-element list; callers cannot add entities to it.
     */
    @Override
    public List<String> listRelativeMainEntityNames() {
        return Collections.singletonList("bcm_linkagemapping");
    }
}
