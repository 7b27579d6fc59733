package kd.fi.bcm.formplugin;

import kd.bos.form.field.events.BaseDataCustomControllerEvent;

/**
 * An extension the platform asks, for a list or a base data field of the BCM apps, for the extra
 * filters of what it offers.
 */
public abstract class AbstractBCMIndividuationPlugin {

    public void baseDataCustomController(BaseDataCustomControllerEvent event) {
        addCustomF7Filter(event);
    }

    protected abstract void addCustomF7Filter(BaseDataCustomControllerEvent event);
}
