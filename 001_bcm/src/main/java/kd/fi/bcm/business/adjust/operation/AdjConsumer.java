package kd.fi.bcm.business.adjust.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Receives one adjustment header with its data rows.
 */
@FunctionalInterface
public interface AdjConsumer {

    void accept(DynamicObject adjust, List<DynamicObject> adjustDatas);
}
