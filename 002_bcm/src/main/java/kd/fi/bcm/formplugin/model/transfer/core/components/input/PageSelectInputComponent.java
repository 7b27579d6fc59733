package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.List;

import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * 页面维选择入库组件
 */
@TransferComponent(entityNumber = "bcm_pageselect")
public class PageSelectInputComponent extends CommonBillInputComponent {

    public PageSelectInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }
}
