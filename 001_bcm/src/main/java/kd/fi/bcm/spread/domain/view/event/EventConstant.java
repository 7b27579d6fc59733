package kd.fi.bcm.spread.domain.view.event;

/** The spread actions that plug-ins listen to before and after they happen. */
public class EventConstant {

    public enum ActionName {
        UPDATE_VALUE, UPDATE_MULVALUE, UPDATE_FORMULA, UPDATE_MULFORMULA, CELL_SELECT,
        ADD_ROW, REMOVE_ROW, ADD_COL, REMOVE_COL, INSERT_COPIED_CELL
    }
}
