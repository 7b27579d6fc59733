package kd.fi.bcm.common.enums;

/** Template dimensions. */
public enum TemplateDimEnum {
    View;
}
