package kd.fi.bcm.common;

public class ThreadCacheConstant {
    /** Thread cache key of the report data selection scheme objects. */
    public static final String RDSCOBJ = "rdscobj";
}
