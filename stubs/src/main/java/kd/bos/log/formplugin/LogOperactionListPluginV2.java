// Stand-in for the platform's operation log list plug-in (second version): a list plug-in the application extends.
package kd.bos.log.formplugin;

import kd.bos.list.plugin.AbstractListPlugin;

public class LogOperactionListPluginV2 extends AbstractListPlugin {
}
