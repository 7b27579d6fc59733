package kd.fi.bcm.formplugin.pageinteraction;

import kd.bos.form.IFormView;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/** A page whose controls are built at run time from a {@link Page} kept in its page cache. */
public interface DynamicPage extends PageInteraction {

    String DYNAMIC_PAGE = "dynamic_page";

    default Page getPage(IFormView view) {
        String serial = view.getPageCache().get(DYNAMIC_PAGE);
        return serial == null ? null : ObjectSerialUtil.deSerializedBytes(serial);
    }

    default void setPage(IFormView view, Page page) {
        view.getPageCache().put(DYNAMIC_PAGE, ObjectSerialUtil.toByteSerialized(page));
    }

    /** Keeps the page; with updateView, also places its controls on the view. */
    default void setPage(IFormView view, Page page, boolean updateView) {
        setPage(view, page);
        if (updateView) {
            page.updatePage(view);
        }
    }
}
