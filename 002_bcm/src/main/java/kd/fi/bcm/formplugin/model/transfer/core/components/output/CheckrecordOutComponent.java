/*
 * Names the check template entities, including their catalog and assignment entries, that form the
 * check template part of a model export; there is no override here that adds extra related keys.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.output;

import java.util.Arrays;
import java.util.List;

import kd.fi.bcm.formplugin.model.transfer.core.AbstractModelOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

@TransferComponent(entityNumber = "bcm_checktmpl")
public class CheckrecordOutComponent extends AbstractModelOutComponent{


    public CheckrecordOutComponent(TransferContext context) {
        super(context);
    }

    @Override
    public List<String> listRelativeMainEntityNames() {
        return Arrays.asList("bcm_checktmplcatalog","bcm_checktmplassignentry", "bcm_checktmpl");
    }

}
