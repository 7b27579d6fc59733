// Stand-in for the platform's WebOfficeIsFieldReviseEvent: whether a field was revised, as the editor sends it.
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;

public class WebOfficeIsFieldReviseEvent extends EventObject {
    public WebOfficeIsFieldReviseEvent(Object source) {
        super(source);
    }
}
