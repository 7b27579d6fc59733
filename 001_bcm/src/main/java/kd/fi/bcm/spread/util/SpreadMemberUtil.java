package kd.fi.bcm.spread.util;

import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.IDimMember;

/** Members a spread holds in its common (view point and page) dimensions. */
public class SpreadMemberUtil {

    /** The number of the spread's view point or page member of the dimension, or null when it has none. */
    public static String getDimNumberBySm(SpreadManager sm, DimTypesEnum dimType) {
        FilterView filter = sm.getFilter();
        if (filter == null) {
            return null;
        }
        for (IDimMember m : filter.getViewPointDomain().getAllMembers()) {
            if (m != null && dimType.getNumber().equals(m.getDimension().getNumber())) {
                return m.getNumber();
            }
        }
        for (IDimMember m : filter.getPageDomain().getAllMembers()) {
            if (m != null && dimType.getNumber().equals(m.getDimension().getNumber())) {
                return m.getNumber();
            }
        }
        return null;
    }
}
