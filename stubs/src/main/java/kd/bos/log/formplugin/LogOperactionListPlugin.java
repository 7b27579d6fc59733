// Stand-in for the platform's operation log list plug-in: a list plug-in the application extends.
package kd.bos.log.formplugin;

import kd.bos.list.plugin.AbstractListPlugin;

public class LogOperactionListPlugin extends AbstractListPlugin {
}
