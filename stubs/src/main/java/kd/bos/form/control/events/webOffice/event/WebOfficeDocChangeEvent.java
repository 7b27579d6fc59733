// Stand-in for the platform's WebOfficeDocChangeEvent: whether the document was changed, as the editor sends it.
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;

public class WebOfficeDocChangeEvent extends EventObject {
    private final boolean changed;

    public WebOfficeDocChangeEvent(Object source, boolean changed) {
        super(source);
        this.changed = changed;
    }

    public boolean isChanged() {
        return changed;
    }
}
