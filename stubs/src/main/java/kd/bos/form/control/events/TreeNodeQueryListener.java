// Stand-in for the platform's TreeNodeQueryListener: asked for a node's children when it is expanded.
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {
    default void queryTreeNodeChildren(TreeNodeEvent evt) {
    }
}
