// Stand-in for the platform's IListPlugin: the events a list form hands to its plug-ins.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeExportFileEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickListener;

public interface IListPlugin extends IFormPlugin, ListRowClickListener {
    default void setFilter(SetFilterEvent e) {
    }

    default void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    default void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    default void beforePackageData(BeforePackageDataEvent e) {
    }

    default void packageData(PackageDataEvent e) {
    }

    default void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    default void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    /** A field of the list's filter panel opens its selection list; the plug-in may set its filters. */
    default void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    default void beforeExportFile(BeforeExportFileEvent e) {
    }

    default void afterExportFile(ExportFileEvent e) {
    }
}
