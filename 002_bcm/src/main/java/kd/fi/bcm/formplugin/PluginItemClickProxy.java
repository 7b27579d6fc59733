/*
 * Wraps an IWatchableItemClickPlugin as an ItemClickListener so its button clicks can be recorded
 * in the operation log. Each before-click and click becomes an OpItemClickEvent, which isMonitor
 * checks against the plugin's current model number and source key. When an event is monitored, the
 * plugin's own handler is bracketed by OpLogJoinPoint start and end calls. Proxies compare equal
 * when they wrap equal plugins.
 */
package kd.fi.bcm.formplugin;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bcm.common.auditlog.OpLogHelper;
import kd.fi.bcm.common.oplog.IBcmEventProxy;
import kd.fi.bcm.common.oplog.IWatchableEvent;
import kd.fi.bcm.common.oplog.IWatchableItemClickPlugin;

/**
 * @Description: 面板按钮点击事件代理类
 */

public class PluginItemClickProxy implements IBcmEventProxy<PluginItemClickProxy.OpItemClickEvent>,ItemClickListener {
    private final static Log LOG = LogFactory.getLog(PluginItemClickProxy.class);
    private final IWatchableItemClickPlugin sourcePlugin;

    public static class OpItemClickEvent implements IWatchableEvent {
        private String id;
        private String subSourceKey;
        private boolean isCanceled;

        /**
         * The cancel flag is copied when the event is built. In beforeItemClick that happens
         * before the wrapped plugin runs, so a cancel it sets later is not reflected here.
         */
        public OpItemClickEvent(BeforeItemClickEvent evt) {
            this.id = evt.getSource().toString();
            this.subSourceKey = evt.getItemKey();
            this.isCanceled = evt.isCancel();
        }

        public OpItemClickEvent(ItemClickEvent eventMeta) {
            this.id = eventMeta.getSource().toString();
            this.subSourceKey = eventMeta.getItemKey();
            // A click event is always recorded as not canceled.
            this.isCanceled = false;
        }

        @Override
        public String getId() {
            return this.id;
        }

        @Override
        public String getSubSourceKey() {
            return this.subSourceKey;
        }

        @Override
        public boolean isCanceled() {
            return this.isCanceled;
        }
    }
    public PluginItemClickProxy(IWatchableItemClickPlugin plugin) {
        this.sourcePlugin = plugin;
    }
    @Override
    public IWatchableItemClickPlugin getWatchInstance() {
        return this.sourcePlugin;
    }

    @Override
    public boolean isMonitor(PluginItemClickProxy.OpItemClickEvent eventMeta){
        // Whether to log depends on OpLogHelper.checkModelEnable for the model number, source key
        // and clicked item key. Skipped events are written to the info log.
        boolean isCare = OpLogHelper.checkModelEnable(this.getWatchInstance().getCurModelNumber(), this.getWatchInstance().getSourceKey(), eventMeta.getSubSourceKey());
        if(!isCare){
            LOG.info(String.format("ignore op_log_event: %s[%s]",this.getWatchInstance().getSourceKey(), eventMeta.getSubSourceKey()));
        }
        return isCare;
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        OpItemClickEvent opItemClickEvent = new OpItemClickEvent(evt);
        boolean isMonitor = isMonitor(opItemClickEvent);
        if (isMonitor) {
            // The operation category is looked up only for monitored events and is handed to the
            // join point as the event starts.
            int opCategory = OpLogHelper.getOpCategory(this.getWatchInstance().getSourceKey(), opItemClickEvent.getSubSourceKey());
            OpLogJoinPoint.startBeforeEvent(this, opItemClickEvent, opCategory);
        }
        try {
            this.sourcePlugin.beforeItemClick(evt);
            if (isMonitor) {
                // The end call gets null on success or the caught exception, which is then
                // rethrown so the failure still reaches the caller. Throwables that are not
                // Exceptions skip the end call.
                OpLogJoinPoint.endBeforeEvent(this, opItemClickEvent, null);
            }
        } catch (Exception e) {
            if (isMonitor) {
                OpLogJoinPoint.endBeforeEvent(this, opItemClickEvent, e);
            }
            throw e;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        OpItemClickEvent opItemClickEvent = new OpItemClickEvent(evt);
        // Same bracketing as beforeItemClick, but through startEvent and endEvent.
        boolean isMonitor = isMonitor(opItemClickEvent);
        if (isMonitor) {
            int opCategory = OpLogHelper.getOpCategory(this.getWatchInstance().getSourceKey(), opItemClickEvent.getSubSourceKey());
            OpLogJoinPoint.startEvent(this, opItemClickEvent, opCategory);
        }
        try {
            this.sourcePlugin.itemClick(evt);
            if (isMonitor) {
                OpLogJoinPoint.endEvent(this, opItemClickEvent, null);
            }
        } catch (Exception e) {
            if (isMonitor) {
                OpLogJoinPoint.endEvent(this, opItemClickEvent, e);
            }
            throw e;
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hashCode both follow the wrapped plugin.
        if(!(obj instanceof PluginItemClickProxy)) {
            return false;
        }
        PluginItemClickProxy p = (PluginItemClickProxy) obj;
        return this.sourcePlugin.equals(p.sourcePlugin);
    }

    @Override
    public int hashCode() {
        return this.sourcePlugin == null ? 0 : this.sourcePlugin.hashCode();
    }

}
