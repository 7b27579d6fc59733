package kd.fi.bcm.formplugin.convertdifference;

import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/** Plug-in of the conversion difference main page (bcm_convertdiffmainpage); its list logs under this class. */
public class ConvertDiffMainPagePlugin extends AbstractBaseFormPlugin {
}
