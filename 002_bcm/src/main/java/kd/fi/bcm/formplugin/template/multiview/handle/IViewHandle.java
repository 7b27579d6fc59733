package kd.fi.bcm.formplugin.template.multiview.handle;

import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;

/** Sets the template design page up for one of its view tabs (style, members, cross). */
public interface IViewHandle {

    void handleView(AbstractTemplateBasePlugin plugin, String spreadKey);
}
