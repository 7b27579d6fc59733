/*
 * Represents one report cell sent to or from Excel: its address, a value of any type, and its
 * member cross as a string.
 */
package kd.fi.bcm.formplugin.excel.dto;

/**
 * 报表单元格
 */
public class ReportCellModel {
    private String address;
    /**
     * Typed as Object, so callers must check the runtime type before they use it.
     */
    private Object value;
    private String memberCross;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getMemberCross() {
        return memberCross;
    }

    public void setMemberCross(String memberCross) {
        this.memberCross = memberCross;
    }
}
