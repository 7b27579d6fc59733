package kd.fi.bcm.business.page.model.util;

import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.PageBasicInfo;

/**
 * Applies a drop to a dynamic page: the source element moves into the target area, or before the target element.
 */
public class BulidPageUtil {

    /** False when the source is not an element of the page or its area would be left empty. */
    public static boolean rebuildPage(Page page, String dropMessage) {
        String[] msg = DragUtil.translateMessage(dropMessage);
        PageBasicInfo target = page.seaechSign(msg[0]);
        PageBasicInfo found = page.seaechSign(msg[1]);
        if (!(found instanceof Element) || target == null) {
            return false;
        }
        Element source = (Element) found;
        Area sourceArea = source.getArea();
        Area targetArea = target instanceof Area ? (Area) target : ((Element) target).getArea();
        if (sourceArea != targetArea && sourceArea.getElementListList().size() == 1) {
            return false;
        }
        if (target == source) {
            return true;
        }
        sourceArea.removeElememt(source.getSign());
        if (target instanceof Area) {
            targetArea.addElement(source);
        } else {
            int i = targetArea.getElementListList().indexOf(target);
            source.setArea(targetArea);
            targetArea.getElementListList().add(i, source);
        }
        return true;
    }
}
