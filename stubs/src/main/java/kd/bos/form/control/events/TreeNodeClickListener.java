// Stand-in for the platform's TreeNodeClickListener: what a plug-in hears when a tree node is clicked.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
    default void treeNodeClick(TreeNodeEvent evt) {
    }
}
