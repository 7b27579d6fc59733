// Stand-in for the platform's WebOfficeBookmarkValueEvent: the text under a bookmark, as the editor sends it.
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;

public class WebOfficeBookmarkValueEvent extends EventObject {
    public WebOfficeBookmarkValueEvent(Object source) {
        super(source);
    }
}
