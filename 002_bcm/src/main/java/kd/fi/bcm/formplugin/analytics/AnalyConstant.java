/*
 * Holds one shared string constant, "is_modify", the key for a modification flag.
 */
package kd.fi.bcm.formplugin.analytics;

public class AnalyConstant {
	
	/** 是否更改标志 **/
	public static final String IS_MODIFY = "is_modify";
}
