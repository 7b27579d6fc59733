package kd.fi.bcm.spread.domain.view.event;

/** What a listener of a spread action gets: the action's name, its source (cell, range, ...) and parameter; a before-listener may cancel it or replace the parameter. */
public class NotifyEvent {

    private final String name;
    private final Object source;
    private final Object param;
    private boolean cancel;
    private Object checkParam;

    public NotifyEvent(String name, Object source, Object param) {
        this.name = name;
        this.source = source;
        this.param = param;
    }

    /** The action whose name this event carries, or null when the name is no action. */
    public EventConstant.ActionName getActionName() {
        for (EventConstant.ActionName a : EventConstant.ActionName.values()) {
            if (a.name().equals(name)) {
                return a;
            }
        }
        return null;
    }

    public Object getSource() {
        return source;
    }

    public Object getParam() {
        return param;
    }

    /** The parameter as a before-listener replaced it (e.g. a value scaled back to base units), or null. */
    public Object getCheckParam() {
        return checkParam;
    }

    public void setCheckParam(Object checkParam) {
        this.checkParam = checkParam;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
