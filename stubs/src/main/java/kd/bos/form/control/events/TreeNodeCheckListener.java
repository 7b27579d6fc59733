// Stand-in for the platform's TreeNodeCheckListener: what a plug-in hears when a tree node is checked.
package kd.bos.form.control.events;

public interface TreeNodeCheckListener {
    void treeNodeCheck(TreeNodeCheckEvent evt);
}
