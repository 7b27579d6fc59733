package kd.fi.bcm.formplugin.pageinteraction;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;

/**
 * What main pages, sub pages and dynamic pages share: messages delivered to the plug-ins of the
 * receiving page, a sub page found by the page id its main page keeps for it.
 */
public interface PageInteraction {

    String PAGE_ID_SUFFIX = "_pageid";

    /** Receives a message sent with {@link #sendMsg}; pages that receive none keep this hook empty. */
    default void dealMsg(CommandParam com) {
    }

    default IPageCache getPageCache(IFormView view) {
        return view.getPageCache();
    }

    /**
     * Sends the message to the receiving form: the sub page opened from this view under that form id,
     * or the parent page (also when no receiver is named), or a sub page of the parent (a sibling), or this view itself.
     */
    default void sendMsg(IFormView view, CommandParam com) {
        IFormView target = null;
        String receiver = com.getReceiver();
        if (receiver == null) {
            target = view.getParentView();
        } else if (receiver.equals(view.getFormId())) {
            target = view;
        } else {
            String pageId = view.getPageCache().get(receiver + PAGE_ID_SUFFIX);
            if (pageId != null) {
                target = view.getView(pageId);
            }
            IFormView parent = view.getParentView();
            if (target == null && parent != null && receiver.equals(parent.getFormId())) {
                target = parent;
            }
            String siblingId = target == null && parent != null ? parent.getPageCache().get(receiver + PAGE_ID_SUFFIX) : null;
            if (siblingId != null) {
                target = parent.getView(siblingId);
            }
        }
        if (target == null) {
            return;
        }
        FormViewPluginProxy proxy = target.getService(FormViewPluginProxy.class);
        if (proxy == null) {
            return;
        }
        List<IFormPlugin> plugins = new ArrayList<>(proxy.getPlugIns());
        for (IFormPlugin plugin : plugins) {
            if (plugin instanceof PageInteraction) {
                ((PageInteraction) plugin).dealMsg(com);
            }
        }
    }
}
