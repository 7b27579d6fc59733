// Stand-in for the platform's WebOfficeCheckboxEvent: the document's check boxes, as the editor sends it.
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;

public class WebOfficeCheckboxEvent extends EventObject {
    public WebOfficeCheckboxEvent(Object source) {
        super(source);
    }
}
