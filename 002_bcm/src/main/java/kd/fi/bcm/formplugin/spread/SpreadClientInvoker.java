/*
 * Static one-line wrappers that each send a command with a fixed name string to the spread control
 * of a client view, found under the given key. Every wrapper passes its arguments straight to
 * invokeMethod, which is the only code here that calls the IClientViewProxy. Nothing is kept
 * between calls, and each command goes out at once with no batching. The client control receives
 * the name strings exactly as written here, spelling and case included, so they must match its
 * method names that way.
 */
package kd.fi.bcm.formplugin.spread;

import kd.bos.form.IClientViewProxy;

/**
 * Sends commands to the client spread control of a view: each method calls the control's
 * method of the same name (without "invoke" and "Method") with the given arguments.
 */
public class SpreadClientInvoker {

    /**
     * All members are static, so no instance is ever made outside this class.
     */
    private SpreadClientInvoker() {
    }

    /** Calls the named method of the spread control under that key. */
    public static void invokeMethod(IClientViewProxy proxy, String methodName, String spreadKey, Object... args) {
        // The proxy takes the control key first and the method name second, the reverse of this
        // method's own parameter order. Passing the two swapped into invokeMethod would address a
        // control named after the method.
        proxy.invokeControlMethod(spreadKey, methodName, args);
    }

    /**
     * This wrapper, clearCellsStyle and updateSheetValue have no invoke prefix but send their
     * command through the same path as the rest.
     */
    public static void appendRows(IClientViewProxy proxy, String spreadKey, Object... args) {
        invokeMethod(proxy, "appendRows", spreadKey, args);
    }

    public static void clearCellsStyle(IClientViewProxy proxy, String spreadKey, Object... args) {
        invokeMethod(proxy, "clearCellsStyle", spreadKey, args);
    }

    public static void invokeAddSheets(IClientViewProxy proxy, String spreadKey, Object... args) {
        invokeMethod(proxy, "addSheets", spreadKey, args);
    }

    public static void invokeAppendCols(IClientViewProxy proxy, String spreadKey, Object... args) {
        invokeMethod(proxy, "appendCols", spreadKey, args);
    }

    public static void invokeAutoFitColumns(IClientViewProxy proxy, String spreadKey, Object... args) {
        invokeMethod(proxy, "autoFitColumns", spreadKey, args);
    }

    public static void invokeAutoFitRows(IClientViewProxy proxy, String spreadKey, Object... args) {
        invokeMethod(proxy, "autoFitRows", spreadKey, args);
    }

    /**
     * Sends "callBack" with whatever arguments the caller gives. Every wrapper here is void, so
     * any reply from the client never comes back through this call.
     */
    public static void invokeCallBack(IClientViewProxy proxy, String spreadKey, Object... args) {
        invokeMethod(proxy, "callBack", spreadKey, args);
    }

    public static void invokeCloseToolBar(IClientViewProxy proxy, String spreadKey, Object... args) {
        invokeMethod(proxy, "closeToolBar", spreadKey, args);
    }

    public static void invokeDelCol(IClientViewProxy proxy, String spreadKey, Object... args) {
        invokeMethod(proxy, "delCol", spreadKey, args);
    }

    public static void invokeDelRow(IClientViewProxy proxy, String spreadKey, Object... args) {
        invokeMethod(proxy, "delRow", spreadKey, args);
    }

    public static void invokeDeleteSheets(IClientViewProxy proxy, String spreadKey, Object... args) {
        invokeMethod(proxy, "deleteSheets", spreadKey, args);
    }

    public static void invokeExportExcelFileMethod(IClientViewProxy proxy, String spreadKey, Object... args) {
        invokeMethod(proxy, "exportExcelFile", spreadKey, args);
    }

    /**
     * The command reads a formula, but the wrapper only sends the request. Whatever the client
     * produces is not handed back here.
     */
    public static void invokeGetFormulaMethod(IClientViewProxy proxy, String spreadKey, Object... args) {
        invokeMethod(proxy, "getFormula", spreadKey, args);
    }

    public static void invokeGetRangeStylesMethod(IClientViewProxy proxy, String spreadKey, Object... args) {
        invokeMethod(proxy, "getRangeStyles", spreadKey, args);
    }

    /**
     * As with getFormula, only the request goes out and no JSON is returned by this call.
     */
    public static void invokeGetSpreadJsonMethod(IClientViewProxy proxy, String spreadKey, Object... args) {
        invokeMethod(proxy, "getSpreadJson", spreadKey, args);
    }

    public static void invokeHideContextMenuItems(IClientViewProxy proxy, String spreadKey, Object... args) {
        invokeMethod(proxy, "hideContextMenuItems", spreadKey, args);
    }

    public static void invokeHideZeroMethod(IClientViewProxy proxy, String spreadKey, Object... args) {
        invokeMethod(proxy, "hideZero", spreadKey, args);
    }

    public static void invokeInsertCol(IClientViewProxy proxy, String spreadKey, Object... args) {
        invokeMethod(proxy, "insertCol", spreadKey, args);
    }

    public static void invokeInsertRow(IClientViewProxy proxy, String spreadKey, Object... args) {
        invokeMethod(proxy, "insertRow", spreadKey, args);
    }

    /**
     * Pairs with invokeUnLockCellMethod, which sends "unLockCell". Neither wrapper checks its
     * arguments, so their shape is set only by the caller.
     */
    public static void invokeLockCellMethod(IClientViewProxy proxy, String spreadKey, Object... args) {
        invokeMethod(proxy, "lockCell", spreadKey, args);
    }

    public static void invokeLockLockCells(IClientViewProxy proxy, String spreadKey, Object... args) {
        invokeMethod(proxy, "lockLockCells", spreadKey, args);
    }

    /**
     * Its counterpart is invokeUnLockOrShowSpreadMenuItems, which sends
     * "unLockOrShowSpreadMenuItems" through the same path.
     */
    public static void invokeLockOrHideSpreadMenuItems(IClientViewProxy proxy, String spreadKey, Object... args) {
        invokeMethod(proxy, "lockOrHideSpreadMenuItems", spreadKey, args);
    }

    public static void invokeLockOrUnlockWholeToolbar(IClientViewProxy proxy, String spreadKey, Object... args) {
        invokeMethod(proxy, "lockOrUnlockWholeToolbar", spreadKey, args);
    }

    /**
     * invokeUnLockSheetMethod sends "unLockSheet", with a capital L, as the matching command.
     */
    public static void invokeLockSheetMethod(IClientViewProxy proxy, String spreadKey, Object... args) {
        invokeMethod(proxy, "lockSheet", spreadKey, args);
    }

    public static void invokeLockSwitchViewAndUploadFile(IClientViewProxy proxy, String spreadKey, Object... args) {
        invokeMethod(proxy, "lockSwitchViewAndUploadFile", spreadKey, args);
    }

    public static void invokeLockToolbarItems(IClientViewProxy proxy, String spreadKey, Object... args) {
        invokeMethod(proxy, "lockToolbarItems", spreadKey, args);
    }

    public static void invokeRegistShortcutKey(IClientViewProxy proxy, String spreadKey, Object... args) {
        invokeMethod(proxy, "registShortcutKey", spreadKey, args);
    }

    public static void invokeRegisterCustomFormulaMethod(IClientViewProxy proxy, String spreadKey, Object... args) {
        invokeMethod(proxy, "registerCustomFormula", spreadKey, args);
    }

    public static void invokeResetCellMethod(IClientViewProxy proxy, String spreadKey, Object... args) {
        invokeMethod(proxy, "resetCell", spreadKey, args);
    }

    public static void invokeSetCellStyleMethod(IClientViewProxy proxy, String spreadKey, Object... args) {
        invokeMethod(proxy, "setCellStyle", spreadKey, args);
    }

    /**
     * The name goes out exactly as "setColumsWidth". SpreadEasyInvoker.setColumnsWidth sends
     * "setColumnsWidth", so the two reach client methods with different names.
     */
    public static void invokeSetColumsWidthMethod(IClientViewProxy proxy, String spreadKey, Object... args) {
        invokeMethod(proxy, "setColumsWidth", spreadKey, args);
    }

    public static void invokeSetDisplayCenterText(IClientViewProxy proxy, String spreadKey, Object... args) {
        invokeMethod(proxy, "setDisplayCenterText", spreadKey, args);
    }

    public static void invokeSetDisplayContent(IClientViewProxy proxy, String spreadKey, Object... args) {
        invokeMethod(proxy, "setDisplayContent", spreadKey, args);
    }

    public static void invokeSetF7TypeCellMethod(IClientViewProxy proxy, String spreadKey, Object... args) {
        invokeMethod(proxy, "setF7TypeCell", spreadKey, args);
    }

    public static void invokeSetFormulaMethod(IClientViewProxy proxy, String spreadKey, Object... args) {
        invokeMethod(proxy, "setFormula", spreadKey, args);
    }

    public static void invokeSetFrozenSheetMethod(IClientViewProxy proxy, String spreadKey, Object... args) {
        invokeMethod(proxy, "setFrozenSheet", spreadKey, args);
    }

    public static void invokeSetRowFilterMethod(IClientViewProxy proxy, String spreadKey, Object... args) {
        invokeMethod(proxy, "setRowFilter", spreadKey, args);
    }

    public static void invokeSetRowsHeightMethod(IClientViewProxy proxy, String spreadKey, Object... args) {
        invokeMethod(proxy, "setRowsHeight", spreadKey, args);
    }

    public static void invokeSetSelectionsMethod(IClientViewProxy proxy, String spreadKey, Object... args) {
        invokeMethod(proxy, "setSelections", spreadKey, args);
    }

    public static void invokeSetSheetDefaultsMethod(IClientViewProxy proxy, String spreadKey, Object... args) {
        invokeMethod(proxy, "setSheetDefaults", spreadKey, args);
    }

    public static void invokeSetSheetNameMethod(IClientViewProxy proxy, String spreadKey, Object... args) {
        invokeMethod(proxy, "setSheetName", spreadKey, args);
    }

    /**
     * The arguments are forwarded unchanged, so any JSON must already be in the form the client
     * takes before it is passed here.
     */
    public static void invokeSetSpreadJsonMethod(IClientViewProxy proxy, String spreadKey, Object... args) {
        invokeMethod(proxy, "setSpreadJson", spreadKey, args);
    }

    public static void invokeSetWorkbookOptions(IClientViewProxy proxy, String spreadKey, Object... args) {
        invokeMethod(proxy, "setWorkbookOptions", spreadKey, args);
    }

    public static void invokeSpreadToolBarItems(IClientViewProxy proxy, String spreadKey, Object... args) {
        invokeMethod(proxy, "spreadToolBarItems", spreadKey, args);
    }

    public static void invokeUnLockCellMethod(IClientViewProxy proxy, String spreadKey, Object... args) {
        invokeMethod(proxy, "unLockCell", spreadKey, args);
    }

    public static void invokeUnLockOrShowSpreadMenuItems(IClientViewProxy proxy, String spreadKey, Object... args) {
        invokeMethod(proxy, "unLockOrShowSpreadMenuItems", spreadKey, args);
    }

    public static void invokeUnLockSheetMethod(IClientViewProxy proxy, String spreadKey, Object... args) {
        invokeMethod(proxy, "unLockSheet", spreadKey, args);
    }

    /**
     * Sends "updataValue" as spelled. SpreadEasyInvoker.updataValue and
     * syncSpreadJsData2SpreadModel send the same name with a list of cell maps.
     */
    public static void invokeUpdataValueMethod(IClientViewProxy proxy, String spreadKey, Object... args) {
        invokeMethod(proxy, "updataValue", spreadKey, args);
    }

    public static void invokeZoomSetChange(IClientViewProxy proxy, String spreadKey, Object... args) {
        invokeMethod(proxy, "zoomSetChange", spreadKey, args);
    }

    /**
     * The lowercase c after invoke exists only in the Java name; the client receives
     * "copyCellsTo".
     */
    public static void invokecopyCellsToMethod(IClientViewProxy proxy, String spreadKey, Object... args) {
        invokeMethod(proxy, "copyCellsTo", spreadKey, args);
    }

    /**
     * "updateSheetValue" is a different command name from the "updataValue" sent by
     * invokeUpdataValueMethod, so the two calls cannot stand in for each other.
     */
    public static void updateSheetValue(IClientViewProxy proxy, String spreadKey, Object... args) {
        invokeMethod(proxy, "updateSheetValue", spreadKey, args);
    }
}
