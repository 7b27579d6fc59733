package kd.fi.bcm.spread.domain.view.event;

/** A page told once a spread action and its listeners are done. */
public interface IAfterEventHandle {

    void afterSpreadEventHandle(EventConstant.ActionName actionName);
}
