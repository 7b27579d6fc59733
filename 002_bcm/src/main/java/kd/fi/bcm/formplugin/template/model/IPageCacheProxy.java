/*
 * Buffers the writes and removals of a request in memory, so they reach the wrapped page cache
 * together. Reads look at pending writes first, then at pending removals, and only then at the
 * wrapped cache. pushCache applies removals and writes to the wrapped cache and empties both
 * buffers. Reads and writes are also counted per key for a JSON report.
 */
package kd.fi.bcm.formplugin.template.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.form.IPageCache;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/** A page cache that buffers the writes of a request and hands them to the page's cache when pushed. */
public interface IPageCacheProxy extends IPageCache {

    /** Writes the buffered changes to the page's cache. */
    void pushCache();

    class PageCacheProxy implements IPageCacheProxy {
        private final IPageCache original;
        /**
         * Pending writes kept in insertion order, so pushCache passes them on in the order they
         * were put. A key is never both here and in removed, since put and remove each take it out
         * of the other set.
         */
        private final Map<String, String> changed = new LinkedHashMap<>();
        private final Set<String> removed = new HashSet<>();
        private final Map<String, Integer> reads = new HashMap<>();
        private final Map<String, Integer> writes = new HashMap<>();

        public PageCacheProxy(IPageCache original) {
            this.original = original;
        }

        public IPageCache getProxy() {
            return this;
        }

        public IPageCache getOriginalPageCache() {
            return original;
        }

        @Override
        public String get(String key) {
            reads.merge(key, 1, Integer::sum);
            if (changed.containsKey(key)) {
                return changed.get(key);
            }
            // A key removed through the proxy reads as null, even though the wrapped cache still
            // holds it until the push.
            return removed.contains(key) ? null : original.get(key);
        }

        @Override
        public void put(String key, String value) {
            writes.merge(key, 1, Integer::sum);
            removed.remove(key);
            changed.put(key, value);
        }

        @Override
        public void put(Map<String, String> values) {
            values.forEach(this::put);
        }

        @Override
        public void remove(String key) {
            changed.remove(key);
            removed.add(key);
        }

        @Override
        public Map<String, String> getAll() {
            // Starts from a copy of the wrapped cache, drops removed keys, then lets pending
            // writes win. For example, original {a=1,b=2} with removed {b} and changed {a=3} gives
            // {a=3}.
            Map<String, String> all = new HashMap<>(original.getAll());
            removed.forEach(all::remove);
            all.putAll(changed);
            return all;
        }

        @Override
        public void pushCache() {
            removed.forEach(original::remove);
            changed.forEach(original::put);
            removed.clear();
            changed.clear();
        }

        /** How often each key was read and written through this proxy. */
        public String toJsonMonitor() {
            Map<String, Object> monitor = new HashMap<>(4);
            monitor.put("read", reads);
            monitor.put("write", writes);
            monitor.put("pending", changed.keySet());
            return ObjectSerialUtil.toJson(monitor);
        }
    }
}
