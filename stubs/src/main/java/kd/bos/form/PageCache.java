// Stand-in for the platform's PageCache: a page's string cache, kept in process per page id.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PageCache implements IPageCache {
    private static final Map<String, Map<String, String>> PAGES = new ConcurrentHashMap<>();
    private final String pageId;

    public PageCache(String pageId) {
        this.pageId = pageId;
    }

    private Map<String, String> map() {
        return PAGES.computeIfAbsent(pageId, k -> new ConcurrentHashMap<>());
    }

    public String getPageId() {
        return pageId;
    }

    @Override
    public String get(String key) {
        return map().get(key);
    }

    @Override
    public void put(String key, String value) {
        if (value == null) {
            map().remove(key);
        } else {
            map().put(key, value);
        }
    }

    @Override
    public void put(Map<String, String> values) {
        values.forEach(this::put);
    }

    @Override
    public void remove(String key) {
        map().remove(key);
    }

    @Override
    public Map<String, String> getAll() {
        return new LinkedHashMap<>(map());
    }

    /** Drops the cache of a closed page. */
    public static void release(String pageId) {
        PAGES.remove(pageId);
    }
}
