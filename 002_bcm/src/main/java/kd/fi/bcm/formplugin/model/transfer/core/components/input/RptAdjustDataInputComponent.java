/*
 * Adds member-id remapping for the report adjustment bill's entry rows to the common bill import
 * flow. After the inherited non-key property update, rows of the entry named entryentity have
 * their mappingentry member reference handed to replaceMemberIdProp.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.List;

import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

@TransferComponent(entityNumber = "bcm_rptadjustdata")
public class RptAdjustDataInputComponent extends CommonBillInputComponent{

    public RptAdjustDataInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    @Override
    public void updateEntityNonPKProps() {
        super.updateEntityNonPKProps();
        // Only rows of that one entry get this extra step; the bill head and rows of any other
        // entry stop after the inherited update.
        if(entityName.isBillEntry() && "entryentity".equals(entityName.getEntryName())){
            iteratorBatchProcess(entity -> {
                replaceMemberIdProp(entity, "mappingentry");
            });
        }

    }
}
