// Stand-in for the platform's ListCardView: the card view of a bill list.
package kd.bos.list;

import kd.bos.form.control.Control;

public class ListCardView extends Control {
    private boolean defaultView;

    public boolean isDefaultView() {
        return defaultView;
    }

    public void setDefaultView(boolean defaultView) {
        this.defaultView = defaultView;
        putClientState("defaultView", defaultView);
    }
}
