// Stand-in for the platform's TreeNodeEvent: the tree node (and its parent) an event concerns.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeEvent extends EventObject {
    private final Object parentNodeId;
    private final Object nodeId;
    private final int rowKey;

    public TreeNodeEvent(Object source, Object parentNodeId, Object nodeId) {
        this(source, parentNodeId, nodeId, -1);
    }

    /** For a tree entry grid, rowKey is the row whose children are meant. */
    public TreeNodeEvent(Object source, Object parentNodeId, Object nodeId, int rowKey) {
        super(source);
        this.parentNodeId = parentNodeId;
        this.nodeId = nodeId;
        this.rowKey = rowKey;
    }

    public Object getParentNodeId() {
        return parentNodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }

    public int getRowKey() {
        return rowKey;
    }
}
