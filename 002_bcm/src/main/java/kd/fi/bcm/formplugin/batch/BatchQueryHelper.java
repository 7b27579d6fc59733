package kd.fi.bcm.formplugin.batch;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

/** Gathers query items per key, then runs one query per key and hands each result with its key to a consumer. */
public class BatchQueryHelper<K, V, R> {
    private final Map<K, Set<V>> items = new LinkedHashMap<>();

    public void addQueryItem(K key, V value) {
        items.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(value);
    }

    public void doQuery(IQuery<K, V, R> query, BiConsumer<R, K> consumer) {
        for (Map.Entry<K, Set<V>> e : items.entrySet()) {
            consumer.accept(query.query(e.getKey(), e.getValue()), e.getKey());
        }
    }
}
