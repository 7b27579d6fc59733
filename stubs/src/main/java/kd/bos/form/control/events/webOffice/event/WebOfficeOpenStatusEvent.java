// Stand-in for the platform's WebOfficeOpenStatusEvent: the document's open status, as the editor sends it.
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;

public class WebOfficeOpenStatusEvent extends EventObject {
    public WebOfficeOpenStatusEvent(Object source) {
        super(source);
    }
}
