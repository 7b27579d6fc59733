// Stand-in for the platform's PageRowCacheUtils: drops the row cache of a list page (its bill lists re-read their rows).
package kd.bos.list.query;

import kd.bos.host.Host;
import kd.bos.list.BillList;
import kd.bos.mvc.base.BaseView;

public final class PageRowCacheUtils {
    private PageRowCacheUtils() {
    }

    public static void clearPageRowcache(String pageId) {
        BaseView view = Host.view(pageId);
        if (view != null) {
            view.getControls().values().stream().filter(c -> c instanceof BillList)
                    .forEach(c -> ((BillList) c).clearData());
        }
    }
}
