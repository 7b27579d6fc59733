/*
 * Tells whether the current form's application is one of the budget-related application types.
 */
package kd.fi.bcm.business.util;

import kd.bos.form.IFormView;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * 应用工具类
 */
public class ApplicationUtils {

    /**
     * 判断当前应用是否包含预算应用
     *
     * @param view 视图
     * @return true 包含 | false 不包含
     */
    public static boolean hasBudget(IFormView view) {
        boolean re = false;
        // A null view has no application to check, so the answer is false.
        if (view == null) {
            return re;
        }
        ApplicationTypeEnum app = ModelUtil.queryApp(view);
        // True for exactly six types: EB, BGBD, BGMD, BGM, BGC and WF; any other type gives false.
        if (ApplicationTypeEnum.EB == app || ApplicationTypeEnum.BGBD == app || ApplicationTypeEnum.BGMD == app || ApplicationTypeEnum.BGM == app || ApplicationTypeEnum.BGC == app || ApplicationTypeEnum.WF == app) {
            re = true;
        }
        return re;
    }
}
