/*
 * Groups one enum per client spread method; each constant holds the exact string key sent to the
 * client, read back through k(). The last two enums hold no key, so the only string they can
 * supply is name(). A method name and its parameter keys often share one enum: SetCellStyleMethod,
 * for instance, holds "setCellStyle" beside keys such as "backColor" and "hAlign", and a caller
 * builds a parameter map by calling k() on each constant it needs. Keys are case-sensitive, and
 * several differ from their constant names, so payloads need k() rather than name().
 */
package kd.fi.bcm.spread.domain.view.js;

/** The names of the client spread's methods and of the keys of their parameters. */
public class SpreadProperties {

    public enum AutoFitColumns {
        C("c");

        private final String key;

        AutoFitColumns(String key) {
            this.key = key;
        }

        /**
         * Returns the stored key unchanged; every keyed enum below repeats this accessor.
         */
        public String k() {
            return key;
        }
    }

    public enum AutoFitRows {
        R("r");

        private final String key;

        AutoFitRows(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * Both keys are the constant names in lowercase.
     */
    public enum CallBackActionMethod {
        CALLBACK("callback"), INVOKEMETHOD("invokemethod");

        private final String key;

        CallBackActionMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * Four keys, each its constant name in lowercase. FieldInsertMethod, LockCellMethod,
     * ResetCellMethod, SetCellStyleMethod, SetF7TypeCellMethod, UnlockCellMethod and
     * setHyperLinkCellMethod hold the same four keys, so those methods take these parameters under
     * identical names.
     */
    public enum ClearCellsStyleMethod {
        R("r"), C("c"), RC("rc"), CC("cc");

        private final String key;

        ClearCellsStyleMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * Keys are camel case ("fromRow", "fromCol"), so lowercasing the constant names would not
     * produce them.
     */
    public enum CopyCellsToMethod {
        SI("si"), FROMROW("fromRow"), FROMCOL("fromCol"), RANGE("range"), TYPE("type");

        private final String key;

        CopyCellsToMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    public enum ExportExcelFileMethod {
        FILENAME("fileName");

        private final String key;

        ExportExcelFileMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    public enum FieldInsertMethod {
        R("r"), C("c"), RC("rc"), CC("cc");

        private final String key;

        FieldInsertMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * ISHIDE holds the camel-case key "isHide", which differs from its name in case.
     */
    public enum HideContextMenuItemsMethod {
        NAME("name"), ISHIDE("isHide");

        private final String key;

        HideContextMenuItemsMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * The LOACKCELL constant holds the method name "lockCell"; the other four hold the shared
     * parameter keys.
     */
    public enum LockCellMethod {
        LOACKCELL("lockCell"), R("r"), C("c"), RC("rc"), CC("cc");

        private final String key;

        LockCellMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * A name key plus the camel-case key "isLock", in the same shape as
     * HideContextMenuItemsMethod.
     */
    public enum LockToolbarItemsMethod {
        ISLOCK("isLock"), NAME("name");

        private final String key;

        LockToolbarItemsMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * DESCRIPTIONIFNO holds "descriptionInfo" and RETURENTYPE holds "returnType", so constants
     * must be matched by key, not by name.
     */
    public enum RegisterCustomFormulaMethod {
        NAME("name"), FORMULANAME("formulaName"), ARGSNUM("argsNum"), DESCRIPTION("description"), DESCRIPTIONIFNO("descriptionInfo"), PARAMETERS("parameters"), RETURENTYPE("returnType");

        private final String key;

        RegisterCustomFormulaMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * RESETCELL holds the method name, and RANGE adds a "range" key beside the four shared cell
     * keys.
     */
    public enum ResetCellMethod {
        RESETCELL("resetCell"), R("r"), C("c"), RC("rc"), CC("cc"), RANGE("range");

        private final String key;

        ResetCellMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * The largest key set: the method name, the four shared keys, "range", "style", "data", "ti"
     * and the style properties. HORIZONTALALIGN and DIRECTIONALIGN hold the short keys "hAlign"
     * and "vAlign", and WW holds "wordWrap".
     */
    public enum SetCellStyleMethod {
        SETCELLSTYLE("setCellStyle"), R("r"), C("c"), RC("rc"), CC("cc"), RANGE("range"), STYLE("style"), DATA("data"), TI("ti"), BACKCOLOR("backColor"), FORECOLOR("foreColor"), FORMAT("format"), HORIZONTALALIGN("hAlign"), DIRECTIONALIGN("vAlign"), WW("wordWrap"), BORDER("border"), BORDERCOLOR("borderColor"), BORDERSTYLE("borderStyle");

        private final String key;

        SetCellStyleMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * Here the method-name constant comes last; declaration order has no effect on what k()
     * returns.
     */
    public enum SetColumnsVisible {
        COLS("cols"), VALUE("value"), SETCOLUMNSVISIBLE("setColumnsVisible");

        private final String key;

        SetColumnsVisible(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * Holds only the method name; this enum defines no parameter keys.
     */
    public enum SetColumnsWidthMethod {
        SETCOLUMNSWIDTH("setColumnsWidth");

        private final String key;

        SetColumnsWidthMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * The method name, the four shared keys, and keys for range, cell, select type, display style
     * and lock-clickable, all camel case where multi-word.
     */
    public enum SetF7TypeCellMethod {
        SETF7TYPECELL("setF7TypeCell"), R("r"), C("c"), RC("rc"), CC("cc"), RANGE("range"), CELL("cell"), SELECTTYPE("selectType"), DISPLAYSTYLE("displayStyle"), LOCKCLICKABLE("lockClickable");

        private final String key;

        SetF7TypeCellMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * isUndo is the only constant spelt in lower camel case here, and its key equals its name.
     */
    public enum SetFormulaMethod {
        R("r"), C("c"), F("f"), isUndo("isUndo");

        private final String key;

        SetFormulaMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * Each of the three keys is its constant name in lowercase.
     */
    public enum SetFrozenSheetMethod {
        R("r"), C("c"), FLC("flc");

        private final String key;

        SetFrozenSheetMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * ROWHEIGHT holds the camel-case key "rowHeight".
     */
    public enum SetSheetDefaultsMethod {
        SI("si"), SETTING("setting"), ROWHEIGHT("rowHeight");

        private final String key;

        SetSheetDefaultsMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * Holds only the method name "setSpan".
     */
    public enum SetSpanMethod {
        SETSPAN("setSpan");

        private final String key;

        SetSpanMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * Shares the keys "callback" and "invokemethod" with CallBackActionMethod, so both enums
     * produce identical strings for those two parameters.
     */
    public enum SetUpdateFrontFormula {
        SI("si"), OPTIONS("options"), CALLBACK("callback"), INVOKEMETHOD("invokemethod"), R("r"), C("c"), F("f");

        private final String key;

        SetUpdateFrontFormula(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * The single key "clipBoardOptions" has a capital B, and that exact case is what reaches the
     * client.
     */
    public enum SetWorkSheetOptions {
        CLIPBOARDOPTIONS("clipBoardOptions");

        private final String key;

        SetWorkSheetOptions(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * The constant names differ in case, but both keys start in lower case, so for the first
     * constant k() and name() differ.
     */
    public enum SetWorkbookOptions {
        AllowCopyPasteExcelStyle("allowCopyPasteExcelStyle"), allowExtendPasteRange("allowExtendPasteRange");

        private final String key;

        SetWorkbookOptions(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    public enum UnlockCellMethod {
        R("r"), C("c"), RC("rc"), CC("cc");

        private final String key;

        UnlockCellMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * Three keys, each its constant name in lowercase.
     */
    public enum UpdataValueMethod {
        R("r"), C("c"), V("v");

        private final String key;

        UpdataValueMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * Has the only lower-case enum name here, but it is used like the others through k().
     */
    public enum setHyperLinkCellMethod {
        R("r"), C("c"), RC("rc"), CC("cc");

        private final String key;

        setHyperLinkCellMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * Carries no key, so a constant's only string is its name(); renaming a constant changes that
     * string.
     */
    public enum ContextMenuItemNamesEnum {
        cellHistoryDataTrace, clearContents, colHeaderinsertCutCells, copy, cut, deleteColumns, deleteRows, filter, hideColumns, hideRows, insertColMany, insertColumns, insertComment, insertCopiedCol, insertCopiedRow, insertRowMany, insertRows, pasteAll, pasteFormatting, pasteFormula, pasteFormulaFormatting, pasteOptions, pasteValues, pasteValuesFormatting, richText, rowHeaderinsertCutCells, sort, unhideColumns, unhideRows
    }

    /**
     * Also keyless; these constant names are upper camel case, unlike the lower camel names in the
     * enum above.
     */
    public enum ToolbarItemNamesEnum {
        DeleteRowAndCol, ForeAndBackColor, InsertRowAndCol, LockCells
    }
}
