// Stand-in for the platform's ListUserConfig: a user's settings of a list (rows per page), kept in process.
package kd.bos.mvc.list;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ListUserConfig {
    /** list (bill form id; a form's list without one: null) -> rows per page */
    private static final Map<String, Integer> PAGE_ROWS = Collections.synchronizedMap(new HashMap<>());
    private String billFormId;
    private int pageRows = 20;

    /** The stored settings of the list, or null when the user stored none. */
    public static ListUserConfig retrieve(String billFormId) {
        Integer rows = PAGE_ROWS.get(billFormId);
        if (rows == null) {
            return null;
        }
        ListUserConfig config = new ListUserConfig();
        config.billFormId = billFormId;
        config.pageRows = rows;
        return config;
    }

    public int getPageRows() {
        return pageRows;
    }

    public void setPageRows(int pageRows) {
        this.pageRows = pageRows;
    }

    public void store(String billFormId) {
        this.billFormId = billFormId;
        PAGE_ROWS.put(billFormId, pageRows);
    }

    public String getBillFormId() {
        return billFormId;
    }
}
