/*
 * Single-method contract of an Excel-client request handler whose execute returns the response
 * object.
 */
package kd.fi.bcm.formplugin.excel;

/**
 * Excel 端请求的处理动作
 */
public interface IExcelAction {
    Object execute();
}
