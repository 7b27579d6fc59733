// Stand-in for the platform's AbstractListPlugin: a list plug-in's events as empty hooks.
package kd.bos.list.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.ListHyperLinkClickEvent;

public abstract class AbstractListPlugin extends AbstractFormPlugin implements IListPlugin {
    /** A hyperlink cell of a list clicked, for plug-ins that hand it on from the list's listener. */
    public void hyperLinkClick(ListHyperLinkClickEvent e) {
    }
}
