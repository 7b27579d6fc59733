// Stand-in for the platform's IClientViewProxy: the actions a view sends to its client.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String action, Object param);

    void removeAction(String action);

    void invokeControlMethod(String key, String method, Object... args);

    /** The client-side state of a control: its shown value ("value", else "text"). */
    Object getViewState(String key);

    /** The client-side metadata state of a control; "st" holds a combo's items as [value, caption] lists. */
    Object getControlMetaState(String key);
}
