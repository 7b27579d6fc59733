/*
 * Export component for data permissions, grouping permission classes with the authorization info
 * entity.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.output;

import java.util.Arrays;
import java.util.List;

import kd.fi.bcm.formplugin.model.transfer.core.AbstractModelOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * 数据权限导出组件
 */
@TransferComponent(entityNumber = "bcm_permclass_entity")
public class DataPermOutComponent extends AbstractModelOutComponent {

    public DataPermOutComponent(TransferContext context) {
        super(context);
    }

    /**
     * Fixed-size list from Arrays.asList; adding or removing an element throws.
     */
    @Override
    public List<String> listRelativeMainEntityNames() {
        return Arrays.asList("bcm_permclass_entity", "bcm_auth_info");
    }
}
