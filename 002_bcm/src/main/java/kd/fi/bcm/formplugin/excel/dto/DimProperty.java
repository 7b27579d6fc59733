package kd.fi.bcm.formplugin.excel.dto;

/**
 * 维度属性
 */
public class DimProperty extends AbstractDimProperty {

}
