package kd.fi.bcm.formplugin.papertemplate.innertrade.handle;

import kd.fi.bcm.formplugin.papertemplate.innertrade.InnerTradeTemplatePlugin;

/** Sets the inner trade paper page up for one of its view tabs. */
public interface IPaperViewHandle {

    void handleView(InnerTradeTemplatePlugin plugin, String spreadKey);
}
