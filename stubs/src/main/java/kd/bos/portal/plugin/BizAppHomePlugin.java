// Stand-in for the platform's BizAppHomePlugin: an application home page plug-in that renders the navigation menus.
package kd.bos.portal.plugin;

import com.alibaba.fastjson.JSONArray;

import kd.bos.form.plugin.AbstractFormPlugin;

public class BizAppHomePlugin extends AbstractFormPlugin {
    /** Shows the navigation menus (and the analysis menus) on the home page. */
    public void renderNavigation(JSONArray menuItems, JSONArray appQing) {
        getView().getPageCache().put("navigation", menuItems == null ? "[]" : menuItems.toJSONString());
        getView().getPageCache().put("navigationQing", appQing == null ? "[]" : appQing.toJSONString());
    }
}
