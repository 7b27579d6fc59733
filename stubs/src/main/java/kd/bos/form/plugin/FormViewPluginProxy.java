// Stand-in for the platform's FormViewPluginProxy: a view's plug-ins, as a service the view holds; the callbacks go through it.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IConfirmCallBack;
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

    /**
     * A child form closed: the plug-in of the class named in its close callback hears it (this request's instance:
     * the one that opened the child went with its request).
     */
    public void fireClosedCallBack(CloseCallBack callBack, ClosedCallBackEvent e) {
        for (IFormPlugin p : new ArrayList<>(getPlugIns())) {
            if (p.getClass().getName().equals(callBack.getClassName())) {
                p.closedCallBack(e);
            }
        }
    }

    /**
     * A confirmation was answered: the plug-in of its listener's class hears it (this request's instance; a listener
     * that is no plug-in of the form hears it itself), or every plug-in when it names none.
     */
    public void fireConfirmedCallBack(ConfirmCallBackListener listener, MessageBoxClosedEvent e) {
        if (listener != null && listener.getPlugin() != null) {
            IConfirmCallBack target = listener.getPlugin();
            for (IFormPlugin p : getPlugIns()) {
                if (p.getClass() == target.getClass()) {
                    target = p;
                    break;
                }
            }
            target.confirmCallBack(e);
            return;
        }
        for (IFormPlugin p : new ArrayList<>(getPlugIns())) {
            p.confirmCallBack(e);
        }
    }
}
