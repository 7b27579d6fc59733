/*
 * Registers the conversion difference entity as the sole main entity of its export component, with
 * no override that adds extra related keys.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.output;

import java.util.Collections;
import java.util.List;

import kd.fi.bcm.formplugin.model.transfer.core.AbstractModelOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

@TransferComponent(entityNumber = "bcm_convertdiffentity")
public class ConvertDiffOutComponent extends AbstractModelOutComponent {

    public ConvertDiffOutComponent(TransferContext context) {
        super(context);
    }

    @Override
    public List<String> listRelativeMainEntityNames() {
        return Collections.singletonList("bcm_convertdiffentity");
    }
}
