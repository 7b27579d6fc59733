// Stand-in for the platform's FormViewPluginProxy: a view's plug-ins, as a service the view holds; the callbacks go through it.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;

public class FormViewPluginProxy {
    private final List<IFormPlugin> plugins = new ArrayList<>();

    public List<IFormPlugin> getPlugIns() {
        return plugins;
    }

    public void registerPlugIn(IFormPlugin plugin) {
        plugins.add(plugin);
    }

    public void registerPlugins(List<IFormPlugin> list) {
        for (IFormPlugin p : new ArrayList<>(list)) {
            if (!plugins.contains(p)) {
                plugins.add(p);
            }
        }
    }

    /** A child form closed: the plug-in named in its close callback (by instance, else by class name) hears it. */
    public void fireClosedCallBack(CloseCallBack callBack, ClosedCallBackEvent e) {
        for (IFormPlugin p : new ArrayList<>(getPlugIns())) {
            if (callBack.getPlugin() != null ? p == callBack.getPlugin() : p.getClass().getName().equals(callBack.getClassName())) {
                p.closedCallBack(e);
            }
        }
    }

    /** A confirmation was answered: its listener's plug-in hears it, or every plug-in when it names none. */
    public void fireConfirmedCallBack(ConfirmCallBackListener listener, MessageBoxClosedEvent e) {
        if (listener != null && listener.getPlugin() != null) {
            listener.getPlugin().confirmCallBack(e);
            return;
        }
        for (IFormPlugin p : new ArrayList<>(getPlugIns())) {
            p.confirmCallBack(e);
        }
    }
}
