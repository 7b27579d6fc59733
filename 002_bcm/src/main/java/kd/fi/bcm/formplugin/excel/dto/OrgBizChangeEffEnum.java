package kd.fi.bcm.formplugin.excel.dto;

/**
 * 组织业务变更的生效时点，按序号传给 Excel 端
 */
public enum OrgBizChangeEffEnum {
    CurrentMonth, NextMonth, NextYear
}
