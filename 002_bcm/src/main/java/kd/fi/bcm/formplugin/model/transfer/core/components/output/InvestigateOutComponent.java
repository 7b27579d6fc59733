/*
 * Export component for investment data, grouping change cases with the change status and sheet
 * template entry entities.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.output;

import java.util.Arrays;
import java.util.List;

import kd.fi.bcm.formplugin.model.transfer.core.AbstractModelOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * 投资导出组件
 */
@TransferComponent(entityNumber = "bcm_invchangecase")
public class InvestigateOutComponent extends AbstractModelOutComponent {

    public InvestigateOutComponent(TransferContext context) {
        super(context);
    }

    /**
     * Three entity numbers in a fixed-size list; adding or removing one throws.
     */
    @Override
    public List<String> listRelativeMainEntityNames() {
        return Arrays.asList("bcm_invchangecase", "bcm_invchangestatus", "bcm_invsheetttplentrys");
    }
}
