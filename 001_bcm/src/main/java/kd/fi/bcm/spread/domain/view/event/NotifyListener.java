/*
 * Single-method callback that is handed a NotifyEvent for each notification.
 */
package kd.fi.bcm.spread.domain.view.event;

public interface NotifyListener {

    void doNotify(NotifyEvent event);
}
