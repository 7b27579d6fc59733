// Stand-in for the platform's EntryGridBindDataListener: what a plug-in hears when an entry grid is filled.
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {
    void entryGridBindData(EntryGridBindDataEvent evt);
}
