// Stand-in for the platform's cache loader: makes a value missing from a cache.
package kd.bos.cache;

@FunctionalInterface
public interface CacheLoader<T> {
    T load();
}
