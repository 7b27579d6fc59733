// Stand-in for the platform's WebOfficeBookmarkCheckEvent: the result of a bookmark check, as the editor sends it.
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;

public class WebOfficeBookmarkCheckEvent extends EventObject {
    public WebOfficeBookmarkCheckEvent(Object source) {
        super(source);
    }
}
