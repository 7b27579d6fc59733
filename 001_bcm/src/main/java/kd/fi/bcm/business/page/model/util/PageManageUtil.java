package kd.fi.bcm.business.page.model.util;

import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.Page;

/**
 * Finding parts of a dynamic page.
 */
public class PageManageUtil {

    /** The area marked with the sign, null when the page has none. */
    public static Area findAreaByUserDefindSign(Page page, String sign) {
        for (Area area : page.getAreaList()) {
            if (sign.equals(area.getUserDefindSign())) {
                return area;
            }
        }
        return null;
    }
}
