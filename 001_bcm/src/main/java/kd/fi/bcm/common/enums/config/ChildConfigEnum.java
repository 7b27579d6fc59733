/*
 * Lists child settings under a model setting number, with the business-type value each stores, and
 * filters them by that number.
 */
package kd.fi.bcm.common.enums.config;

import java.util.ArrayList;
import java.util.List;

/** Child settings of a model setting. */
public enum ChildConfigEnum {
    CHECKAUTOCREATE("CM003", "1"),
    INVAUTOCREATE("CM003", "2");

    private final String configNumber;
    private final String businesstypevalue;

    ChildConfigEnum(String configNumber, String businesstypevalue) {
        this.configNumber = configNumber;
        this.businesstypevalue = businesstypevalue;
    }

    public String getBusinesstypevalue() {
        return businesstypevalue;
    }

    /**
     * Both entries belong to "CM003", which returns them in declaration order; any other number,
     * or null, gives a new empty list, never null.
     */
    public static List<ChildConfigEnum> getValuesByConfigNumber(String configNumber) {
        List<ChildConfigEnum> list = new ArrayList<>();
        for (ChildConfigEnum e : values()) {
            if (e.configNumber.equals(configNumber)) {
                list.add(e);
            }
        }
        return list;
    }
}
