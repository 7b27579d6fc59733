package kd.fi.bcm.formplugin.workingpaper;

import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * List plug-in of working papers.
 */
public class WorkPaperListPlugin extends AbstractBaseListPlugin {
}
