// Stand-in for the platform's SearchClickListener: what a plug-in hears when a filter panel's search is clicked.
package kd.bos.form.control.events;

public interface SearchClickListener {
    void search(SearchClickEvent evt);
}
