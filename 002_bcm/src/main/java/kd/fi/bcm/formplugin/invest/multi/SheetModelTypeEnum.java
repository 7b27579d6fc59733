package kd.fi.bcm.formplugin.invest.multi;

/** What a tab of the investment elimination sheet page shows: a saved sheet (bcm_invlimsheetentity) or a template. */
public enum SheetModelTypeEnum {
    REPORT, TEMPLATE
}
