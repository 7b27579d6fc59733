/*
 * Export component for task settings, grouping task catalogs with the task list entity.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.output;

import java.util.Arrays;
import java.util.List;

import kd.fi.bcm.formplugin.model.transfer.core.AbstractModelOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * 任务设置导出组件
 */
@TransferComponent(entityNumber = "bcm_taskcatalog")
public class TaskSettingOutComponent extends AbstractModelOutComponent {

    public TaskSettingOutComponent(TransferContext context) {
        super(context);
    }

    /**
     * Fixed-size list from Arrays.asList; adding or removing an element throws.
     */
    @Override
    public List<String> listRelativeMainEntityNames() {
        return Arrays.asList("bcm_taskcatalog", "bcm_tasklist");
    }
}
