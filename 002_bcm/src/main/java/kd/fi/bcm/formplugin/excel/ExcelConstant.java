/*
 * Shared string keys naming the Excel method, its parameters and gzip flag.
 */
package kd.fi.bcm.formplugin.excel;

public class ExcelConstant {
	public static final String METHOD_NAME = "method";
	public static final String PARAM = "param";
	public static final String ISGZIP = "isGzip";
}
