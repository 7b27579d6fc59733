/*
 * Lists adjustment template business types, each with its stored name, a numeric index, the
 * process it writes to and a localized text. searchByName resolves either form of key, so callers
 * can pass a stored name or an index and get the same constant.
 */
package kd.fi.bcm.common.enums;

/** Business type of an adjustment template (stored in bussnesstype by name) and the process it writes to. */
public enum BusinessTypeEnum {
    RADJ("RADJ", "1", "RAdj", new MultiLangEnumBridge("报表调整", "BusinessTypeEnum_0", "fi-bcm-common")),
    EADJ("EADJ", "2", "EAdj", new MultiLangEnumBridge("合并调整", "BusinessTypeEnum_1", "fi-bcm-common")),
    PADJ("PADJ", "3", "PAdj", new MultiLangEnumBridge("权益调整", "BusinessTypeEnum_2", "fi-bcm-common")),
    /**
     * RPTADJUSTSELFLEVEL and ADJUSTSELFLEVEL both write to ADJ, and ADJUSTOFFSETLEVEL and
     * OFFSETSELFLEVEL both write to EJE, so a process number does not identify a type uniquely.
     */
    RPTADJUSTSELFLEVEL("RPTADJUSTSELFLEVEL", "4", "ADJ", new MultiLangEnumBridge("本级报表调整", "BusinessTypeEnum_3", "fi-bcm-common")),
    ADJUSTSELFLEVEL("ADJUSTSELFLEVEL", "5", "ADJ", new MultiLangEnumBridge("本级调整", "BusinessTypeEnum_4", "fi-bcm-common")),
    ADJUSTSUBLEVEL("ADJUSTSUBLEVEL", "6", "CADJ", new MultiLangEnumBridge("下级调整", "BusinessTypeEnum_5", "fi-bcm-common")),
    ADJUSTLAYERLEVEL("ADJUSTLAYERLEVEL", "7", "TADJ", new MultiLangEnumBridge("分层调整", "BusinessTypeEnum_6", "fi-bcm-common")),
    ADJUSTCROSSLEVEL("ADJUSTCROSSLEVEL", "8", "CCADJ", new MultiLangEnumBridge("跨级调整", "BusinessTypeEnum_7", "fi-bcm-common")),
    ADJUSTOFFSETLEVEL("ADJUSTOFFSETLEVEL", "9", "EJE", new MultiLangEnumBridge("调整抵销", "BusinessTypeEnum_8", "fi-bcm-common")),
    OFFSETSELFLEVEL("OFFSETSELFLEVEL", "10", "EJE", new MultiLangEnumBridge("本级抵销", "BusinessTypeEnum_9", "fi-bcm-common")),
    OFFSETEOE("OFFSETEOE", "11", "EOE", new MultiLangEnumBridge("权益抵销", "BusinessTypeEnum_10", "fi-bcm-common")),
    OFFSETEIT("OFFSETEIT", "12", "EIT", new MultiLangEnumBridge("内部交易抵销", "BusinessTypeEnum_11", "fi-bcm-common")),
    OFFSETEICA("OFFSETEICA", "13", "EICA", new MultiLangEnumBridge("往来抵销", "BusinessTypeEnum_12", "fi-bcm-common")),
    OFFSETECF("OFFSETECF", "14", "ECF", new MultiLangEnumBridge("现金流抵销", "BusinessTypeEnum_13", "fi-bcm-common")),
    /**
     * OFFSETEOther mixes case in its name, and searchByName compares exactly, so "OFFSETEOTHER"
     * would not match it.
     */
    OFFSETEOther("OFFSETEOther", "15", "EOther", new MultiLangEnumBridge("其他抵销", "BusinessTypeEnum_14", "fi-bcm-common"));

    private final String name;
    private final String index;
    private final String processNumber;
    private final MultiLangEnumBridge text;

    BusinessTypeEnum(String name, String index, String processNumber, MultiLangEnumBridge text) {
        this.name = name;
        this.index = index;
        this.processNumber = processNumber;
        this.text = text;
    }

    /**
     * Returns the stored name, not the localized text; getText gives the display form.
     */
    public String getName() {
        return name;
    }

    public String getIndex() {
        return index;
    }

    public String getProcessNumber() {
        return processNumber;
    }

    public String getText() {
        return text.loadKDString();
    }

    /** By name, or by index (an import without a business type defaults to the index "1"). */
    public static BusinessTypeEnum searchByName(String name) {
        for (BusinessTypeEnum e : values()) {
            if (e.name.equals(name) || e.index.equals(name)) {
                return e;
            }
        }
        return null;
    }
}
