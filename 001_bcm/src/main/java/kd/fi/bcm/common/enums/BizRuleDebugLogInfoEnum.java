package kd.fi.bcm.common.enums;

/** Level of a business rule debug message. */
public enum BizRuleDebugLogInfoEnum {
    LOG, DEBUG, ERROR
}
