package kd.fi.bcm.formplugin.pageinteraction;

import kd.bos.form.IPageCache;

/** A page that opens sub pages and exchanges messages with them. */
public interface MainPage extends PageInteraction {

    /**
     * The page id the sub form of that id opens with: a new one each time (the sub form is shown anew, with the
     * parameters handed now), kept in the main page's cache as the sub page messages reach.
     */
    default String getPageIdAndCache(IPageCache pageCache, String formId) {
        return getPageIdAndCache(pageCache, formId, true);
    }

    /** As above; with renew, the sub form gets a new page id (a new page) instead of the kept one. */
    default String getPageIdAndCache(IPageCache pageCache, String formId, boolean renew) {
        String pageId = pageCache.get(formId + PAGE_ID_SUFFIX);
        if (pageId == null || renew) {
            pageId = formId + "_" + java.util.UUID.randomUUID().toString().replace("-", "");
            pageCache.put(formId + PAGE_ID_SUFFIX, pageId);
        }
        return pageId;
    }
}
