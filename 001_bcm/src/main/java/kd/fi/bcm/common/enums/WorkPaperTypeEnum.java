/*
 * Describes the four preset working-paper columns, each with a process number and the same
 * audit-trail and currency numbers. getList picks the columns for a paper kind and getEnumByName
 * finds one by its displayed header. Both walk values() in declaration order, so reordering the
 * constants changes the column order and which match comes first.
 */
package kd.fi.bcm.common.enums;

import java.util.ArrayList;
import java.util.List;

/** Preset columns of a working paper, with the members they read. */
public enum WorkPaperTypeEnum {
    RPTDATA("WP_RPT", new MultiLangEnumBridge("个别报表数", "WorkPaperTypeEnum_0", "fi-bcm-common"), true, "Rpt", "ATTotal", "DC", false, true),
    ADJDATA("WP_ADJ", new MultiLangEnumBridge("调整数", "WorkPaperTypeEnum_1", "fi-bcm-common"), true, "ADJ", "ATTotal", "DC", true, false),
    ELIMDATA("WP_EJE", new MultiLangEnumBridge("抵销数", "WorkPaperTypeEnum_2", "fi-bcm-common"), true, "EJE", "ATTotal", "DC", true, false),
    /**
     * The only column whose displayChild is false; all four share ATTotal and DC.
     */
    MERGEDATA("WP_CS", new MultiLangEnumBridge("合并数", "WorkPaperTypeEnum_3", "fi-bcm-common"), false, "CSTE", "ATTotal", "DC", false, true);

    private final String number;
    private final MultiLangEnumBridge headerName;
    private final boolean displayChild;
    private final String processNum;
    private final String auditTrailNum;
    private final String currencyNum;
    private final boolean loanShow;
    /**
     * Read only by getList; no getter exposes it.
     */
    private final boolean easy;

    WorkPaperTypeEnum(String number, MultiLangEnumBridge headerName, boolean displayChild, String processNum, String auditTrailNum, String currencyNum, boolean loanShow, boolean easy) {
        this.number = number;
        this.headerName = headerName;
        this.displayChild = displayChild;
        this.processNum = processNum;
        this.auditTrailNum = auditTrailNum;
        this.currencyNum = currencyNum;
        this.loanShow = loanShow;
        this.easy = easy;
    }

    public String getNumber() {
        return number;
    }

    public String getHeaderName() {
        // Loads the text on every call rather than caching it.
        return headerName.loadKDString();
    }

    public boolean isDisplayChild() {
        return displayChild;
    }

    public String getProcessNum() {
        return processNum;
    }

    public String getAuditTrailNum() {
        return auditTrailNum;
    }

    public String getCurrencyNum() {
        return currencyNum;
    }

    public boolean isLoanShow() {
        return loanShow;
    }

    /** The preset columns of a working paper of the type (WorkPaperEnum number). */
    public static List<WorkPaperTypeEnum> getList(String type) {
        List<WorkPaperTypeEnum> list = new ArrayList<>();
        for (WorkPaperTypeEnum e : values()) {
            // Easy columns are kept for every kind, and all columns for non-EASY kinds: type
            // "EASY" yields RPTDATA and MERGEDATA, while "USERDEFINED", null or any other string
            // yields all four, in declaration order.
            if (e.easy || !WorkPaperEnum.EASY.getNumber().equals(type)) {
                list.add(e);
            }
        }
        return list;
    }

    /** The preset column with this header, or null. */
    public static WorkPaperTypeEnum getEnumByName(String headerName) {
        for (WorkPaperTypeEnum e : values()) {
            // Matches the loaded header text exactly and case-sensitively; a null or unmatched
            // header returns null.
            if (e.getHeaderName().equals(headerName)) {
                return e;
            }
        }
        return null;
    }
}
