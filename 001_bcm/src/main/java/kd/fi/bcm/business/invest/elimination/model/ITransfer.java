package kd.fi.bcm.business.invest.elimination.model;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A model filled from its stored object.
 */
public interface ITransfer {

    void trans2Model(DynamicObject dyna);
}
