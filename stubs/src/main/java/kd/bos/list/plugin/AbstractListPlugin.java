// Stand-in for the platform's AbstractListPlugin: a list plug-in's events as empty hooks.
package kd.bos.list.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin implements IListPlugin {
}
