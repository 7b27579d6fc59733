// Stand-in for the platform's SearchEnterListener: what a plug-in hears when text is entered in a search box.
package kd.bos.form.control.events;

public interface SearchEnterListener {
    void search(SearchEnterEvent evt);
}
