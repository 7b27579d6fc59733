/*
 * Export component for exchange rates, grouping the rate table with the conversion difference,
 * conversion setting and special rate entities.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.output;

import java.util.Arrays;
import java.util.List;

import kd.fi.bcm.formplugin.model.transfer.core.AbstractModelOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * 汇率导出组件
 */
@TransferComponent(entityNumber = "bcm_exchagerate")
public class ExchangeOutComponent extends AbstractModelOutComponent {

    public ExchangeOutComponent(TransferContext context) {
        super(context);
    }

    /**
     * Four entity numbers in a fixed-size list; adding or removing one throws.
     */
    @Override
    public List<String> listRelativeMainEntityNames() {
        return Arrays.asList("bcm_exchagerate", "bcm_ratecvtdiff", "bcm_ratecvtset", "bcm_specialrate");
    }
}
