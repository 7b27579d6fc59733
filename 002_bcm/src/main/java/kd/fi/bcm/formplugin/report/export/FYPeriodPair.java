package kd.fi.bcm.formplugin.report.export;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/** A year and a period to export reports for, with its key "year|period" (their numbers). */
public class FYPeriodPair implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String key;
    private final DynamicObject fy;
    private final DynamicObject period;

    public FYPeriodPair(String key, DynamicObject fy, DynamicObject period) {
        this.key = key;
        this.fy = fy;
        this.period = period;
    }

    public String getKey() {
        return key;
    }

    public DynamicObject getFy() {
        return fy;
    }

    public DynamicObject getPeriod() {
        return period;
    }
}
