package kd.fi.bcm.formplugin.checkupchk;

import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * 分摊校验公式
 */
public class CheckAllocationFormPlugin extends AbstractBaseFormPlugin {

}
