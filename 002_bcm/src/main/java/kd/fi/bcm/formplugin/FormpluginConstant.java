package kd.fi.bcm.formplugin;

/**
 * 表单插件常量
 *
 * @Title {@link FormpluginConstant}
 */
public class FormpluginConstant {

	/**
	 * 系统类型
	 */
	public static final String SYSTEM_TYPE = "fi-bcm-formplugin";
}
