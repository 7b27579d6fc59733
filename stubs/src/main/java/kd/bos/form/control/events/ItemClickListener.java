// Stand-in for the platform's ItemClickListener: what a plug-in hears when a toolbar/menu item is clicked.
package kd.bos.form.control.events;

public interface ItemClickListener {
    default void beforeItemClick(BeforeItemClickEvent evt) {
    }

    default void itemClick(ItemClickEvent evt) {
    }
}
