// Stand-in for the platform's WebOfficeBookmarkEvent: the document's bookmarks, as the editor sends it.
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;

public class WebOfficeBookmarkEvent extends EventObject {
    public WebOfficeBookmarkEvent(Object source) {
        super(source);
    }
}
