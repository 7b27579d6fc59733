package kd.fi.bcm.common.oplog;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;

/** A plug-in whose toolbar clicks the operation log may record. */
public interface IWatchableItemClickPlugin {

    String getCurModelNumber();

    /** The form the plug-in belongs to. */
    String getSourceKey();

    void beforeItemClick(BeforeItemClickEvent evt);

    void itemClick(ItemClickEvent evt);
}
