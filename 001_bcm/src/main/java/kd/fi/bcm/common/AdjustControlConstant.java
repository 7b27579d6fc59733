/*
 * Tells whether a button needs write permission on the org's data, given a page kind and a button
 * key. It checks the key against one fixed set of button keys for each page kind.
 */
package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Which buttons of the adjustment pages need write permission on the org's data. */
public class AdjustControlConstant {
    public static final String ListPage = "listpage";
    public static final String ReportPage = "reportpage";

    private static final Set<String> LIST_PAGE_BUTTONS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "btn_submit", "btn_cancel_submit", "btn_audit", "btn_back", "btn_ratify", "btn_cancel_ratify", "btn_delete",
            "btn_copy", "btn_continue")));
    private static final Set<String> REPORT_PAGE_BUTTONS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "btn_save", "btn_tempsave", "btn_submit", "btn_cancel_submit", "btn_audit", "btn_back", "btn_ratify",
            "btn_cancel_ratify", "btn_addentry", "btn_adddiffentry", "btn_modifyrate", "btn_recollectdata",
            "btn_createlinkage", "btn_sharesetting", "btn_continue", "btn_copy")));

    /**
     * Any page kind other than the two constants, including null, gives false. Keys are matched
     * exactly, so "btn_save" counts on the report page but not on the list page.
     */
    public static boolean isBtnDataPermControl(String page, String key) {
        if (ListPage.equals(page)) {
            return LIST_PAGE_BUTTONS.contains(key);
        }
        return ReportPage.equals(page) && REPORT_PAGE_BUTTONS.contains(key);
    }
}
