/*
 * Base for the query form plugins that keeps the description of one result page in the page cache
 * and opens or closes that page from it. getQueryDataTabManger loads the manager lazily from the
 * cache, callers change it, and cacheQueryDataTabManger writes it back; a change that is not
 * written back never reaches the cache. resetOlapPage closes the shown result page, forgets the
 * tab and stores the emptied manager. Concrete subclasses must be in this package, since setMsg is
 * package-private.
 */
package kd.fi.bcm.formplugin.dataquery;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;

// Base of the query forms: keeps the query result tab (shown in advconap1) and query state in the page cache.
public abstract class MainQueryPlugin extends AbstractBaseFormPlugin implements DynamicPage {
    /**
     * Page-cache key of the byte-serialized manager, read by getQueryDataTabManger and written by
     * cacheQueryDataTabManger.
     */
    private static final String TAB_MANAGER_KEY = "queryDataTabManger";
    /**
     * Set in initialize, so autoInCache and getQueryDataTabManger need initialize to have run
     * first.
     */
    protected IPageCache queryDataTabMangerCache;
    /**
     * Loaded once per plugin instance; after changing it, call cacheQueryDataTabManger or the
     * cached copy stays stale.
     */
    private QueryDataTabManager queryDataTabManger;

    @Override
    public void initialize() {
        super.initialize();
        queryDataTabMangerCache = getPageCache();
    }

    abstract void setMsg(String msg);

    protected boolean isHideSql() {
        // Boolean.parseBoolean counts only a case-insensitive "true", so "TRUE" gives true while
        // "1", "yes" or a missing parameter give false.
        Object hide = getFormCustomParam("hidesql");
        return hide != null && Boolean.parseBoolean(hide.toString());
    }

    protected void autoInCache(String key, Object value) {
        // Values are stored as ObjectSerialUtil's byte-serialized string, so they must be read
        // back with deSerializedBytes, as getQueryDataTabManger does.
        queryDataTabMangerCache.put(key, ObjectSerialUtil.toByteSerialized(value));
    }

    protected QueryDataTabManager getQueryDataTabManger() {
        if (queryDataTabManger == null) {
            // No cached entry yet means a new manager with no tab; it is not stored until
            // cacheQueryDataTabManger runs.
            String serial = queryDataTabMangerCache.get(TAB_MANAGER_KEY);
            queryDataTabManger = serial == null ? new QueryDataTabManager() : ObjectSerialUtil.deSerializedBytes(serial);
        }
        return queryDataTabManger;
    }

    protected void cacheQueryDataTabManger() {
        autoInCache(TAB_MANAGER_KEY, getQueryDataTabManger());
    }

    public void resetOlapPage() {
        getQueryDataTabManger().resetOlapExcute(getView());
        // Stores the cleared manager so a later load does not bring back the closed tab.
        cacheQueryDataTabManger();
    }

    /**
     * Serializable description of one result page: its page id, caption and the custom parameters
     * it opens with.
     */
    public static class QueryDataTab implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String tabKey;
        private final String caption;
        private final HashMap<String, Object> params;

        QueryDataTab(String tabKey, String caption, Map<String, Object> params) {
            this.tabKey = tabKey;
            this.caption = caption;
            // Copied, so the caller's later changes do not reach the tab, and the field is a
            // HashMap whatever Map the caller passes.
            this.params = new HashMap<>(params);
        }

        public String getTabKey() {
            return tabKey;
        }
    }

    public static class QueryDataTabManager implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * At most one tab at a time; null when no result page is recorded.
         */
        private QueryDataTab queryDataTabs;

        public QueryDataTab getQueryDataTabs() {
            return queryDataTabs;
        }

        public void resetOlapExcute(IFormView view) {
            // Does nothing without a tab; otherwise the shown page is looked up by the tab key,
            // which showTabView used as its page id.
            if (queryDataTabs != null) {
                IFormView resultView = view.getView(queryDataTabs.getTabKey());
                if (resultView != null) {
                    resultView.close();
                }
                // Cleared even when the page was already gone, so the manager always ends with no
                // tab.
                queryDataTabs = null;
            }
        }

        public QueryDataTabManager addOlapQueryDataTabInfo(String tabKey, String caption, Map<String, Object> params) {
            // Replaces any earlier tab without closing its page, so that page stays open unless
            // resetOlapExcute ran first; returns this for chaining into showTabView.
            queryDataTabs = new QueryDataTab(tabKey, caption, params);
            return this;
        }

        public void showTabView(IFormView view) {
            // Needs a tab from addOlapQueryDataTabInfo first: queryDataTabs is read without a null
            // check.
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bcm_query_result");
            parameter.setPageId(queryDataTabs.tabKey);
            parameter.setCaption(queryDataTabs.caption);
            // A fresh copy, so the show parameter and the cached tab do not share one map.
            parameter.setCustomParams(new HashMap<>(queryDataTabs.params));
            // Opens the bcm_query_result form embedded in the advconap1 container of the given
            // view instead of as a separate window.
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            parameter.getOpenStyle().setTargetKey("advconap1");
            view.showForm(parameter);
        }
    }
}
