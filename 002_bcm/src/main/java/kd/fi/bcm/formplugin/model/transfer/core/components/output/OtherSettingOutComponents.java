/*
 * Export component for miscellaneous settings, grouping the annual account entity with the
 * analytics solution data entity.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.output;

import java.util.Arrays;
import java.util.List;

import kd.fi.bcm.formplugin.model.transfer.core.AbstractModelOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * 其他设置导出组件
 */
@TransferComponent(entityNumber = "bcm_annualaccount")
public class OtherSettingOutComponents extends AbstractModelOutComponent {

    public OtherSettingOutComponents(TransferContext context) {
        super(context);
    }

    /**
     * Fixed-size list from Arrays.asList; adding or removing an element throws.
     */
    @Override
    public List<String> listRelativeMainEntityNames() {
        return Arrays.asList("bcm_annualaccount", "bcm_analyticssolutiondata");
    }
}
