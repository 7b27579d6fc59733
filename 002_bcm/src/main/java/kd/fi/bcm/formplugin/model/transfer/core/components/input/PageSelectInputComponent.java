/*
 * Writes page selection rows (bcm_pageselect). After the shared handling, the member field of
 * header rows is switched from the source member id to the new id through replaceMemberIdProp, but
 * only when that field holds a plain value instead of a basedata reference.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * 页面维选择入库组件：member 存的是成员 id（成员实体另行记录），按主键对照换成新成员 id
 */
@TransferComponent(entityNumber = "bcm_pageselect")
public class PageSelectInputComponent extends CommonBillInputComponent {
    /**
     * Property key looked up in the entity type and rewritten on each row.
     */
    private static final String MEMBER = "member";

    public PageSelectInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    @Override
    public void updateEntityNonPKProps() {
        super.updateEntityNonPKProps();
        IDataEntityProperty memberProp = entityType.getProperties().get(MEMBER);
        // Entry rows, entity types lacking a member property, and member properties that are
        // BasedataProp are all left to the base handling alone.
        if (!entityName.isBillEntry() && memberProp != null && !(memberProp instanceof BasedataProp)) {
            iteratorBatchProcess(x -> replaceMemberIdProp(x, MEMBER));
        }
    }
}
