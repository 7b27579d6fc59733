/*
 * Imports bcm_extenddata records with the common bill logic. It then stamps the target model's
 * show number into modelnumber on bill rows, after the base class has updated the other non-key
 * fields.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * 扩展数据入库组件：数据按体系编码（modelnumber）关联体系，改为目标体系编码
 */
@TransferComponent(entityNumber = "bcm_extenddata")
public class ExtendDataInputComponent extends CommonBillInputComponent {

    public ExtendDataInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    @Override
    public void updateEntityNonPKProps() {
        super.updateEntityNonPKProps();
        // When the context gives no show number, the source modelnumber is kept.
        String showNumber = transferContext.getTargetModelShowNumber();
        // The base update runs first, so this value wins over anything it set; entry rows are
        // skipped.
        if (!entityName.isBillEntry() && StringUtils.isNotEmpty(showNumber)) {
            iteratorBatchProcess(x -> x.set("modelnumber", showNumber));
        }
    }
}
