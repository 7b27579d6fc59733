/*
 * Carries one row or column insert or delete as an immutable position, operation code and signed
 * offset. Two mutable flags, check and undo, start false and change only through their setters.
 */
package kd.fi.bcm.spread.domain.view.builder.dynamic.event;

/** Rows (operation 0) or columns (operation 1) inserted (offSet > 0) or deleted (offSet < 0) at a position, from 0. */
public class AdjustRangeEvent {

    private final int position;
    private final int operation;
    private final int offSet;
    /**
     * This class never reads either flag itself; they are switches for whoever handles the event.
     */
    private boolean check;
    private boolean undo;

    public AdjustRangeEvent(int position, int operation, int offSet) {
        this.position = position;
        this.operation = operation;
        this.offSet = offSet;
    }

    public int getPosition() {
        return position;
    }

    public int getOperation() {
        return operation;
    }

    public int getOffSet() {
        return offSet;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public boolean isUndo() {
        return undo;
    }

    public void setUndo(boolean undo) {
        this.undo = undo;
    }
}
