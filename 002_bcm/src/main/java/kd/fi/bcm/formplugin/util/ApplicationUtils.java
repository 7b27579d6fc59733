/*
 * Tells whether the form's application, found by ModelUtil.queryApp, is one of six listed
 * ApplicationTypeEnum values; a null view gives false without a lookup.
 */
package kd.fi.bcm.formplugin.util;

import kd.bos.form.IFormView;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * 应用一些工具类
 */
public class ApplicationUtils {

	public static boolean hasBudget(IFormView view) {
		boolean re = false;
		if (view == null) {
			return re;
		}
		ApplicationTypeEnum app = ModelUtil.queryApp(view);
		if (ApplicationTypeEnum.EB == app || ApplicationTypeEnum.BGBD == app || ApplicationTypeEnum.BGMD == app
				|| ApplicationTypeEnum.BGM == app || ApplicationTypeEnum.BGC == app|| ApplicationTypeEnum.WF == app) {
			re = true;
		}
		return re;
	}
	

}
