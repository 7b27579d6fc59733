package kd.fi.bcm.business.page.model.util;

import kd.bos.form.IFormView;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;

/**
 * Drag and drop on a dynamic page: the drop message and the draggable controls.
 */
public class DragUtil {

    /** The keys of a drop message ["target","source"]: target first, then source. */
    public static String[] translateMessage(String text) {
        String body = text.trim();
        if (body.startsWith("[") && body.endsWith("]")) {
            body = body.substring(1, body.length() - 1);
        }
        String[] msg = body.split(",");
        for (int i = 0; i < msg.length; i++) {
            msg[i] = msg[i].trim().replace("\"", "");
        }
        return msg;
    }

    /** Lets every area take drops and every element be dragged. */
    public static void allDrag(IFormView view, Page page) {
        for (Area area : page.getAreaList()) {
            view.getControl(area.getSign()).setDroppable(true);
            for (Element e : area.getElementListList()) {
                view.getControl(e.getSign()).setDraggable(true);
            }
        }
    }
}
