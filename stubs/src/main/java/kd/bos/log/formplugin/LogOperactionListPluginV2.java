// Stand-in for the platform's operation log list plug-in (second version): a list plug-in the application extends.
package kd.bos.log.formplugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;

public class LogOperactionListPluginV2 extends AbstractListPlugin {
    /** The rows checked in the log list. */
    public ListSelectedRowCollection getSelectedRows() {
        return ((ListView) getView()).getSelectedRows();
    }
}
